/*
 * Computes an ad valorem special duty. The ware's customs cost is the basis, and the rate is the
 * sub-nomenclature percentage scaled by the current duty feature's factor. The sum is basis times
 * rate over 100, rounded to the declaration's currency scale. compute builds the single payment
 * instance, and computeSum repeats the arithmetic from the stored basis and rate. Special and
 * Special2 create this class for specificType 1.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;

import java.math.BigDecimal;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class SpecialDuty1 extends AbstractPayment implements Payment {

  private Instance dec = null;

  private Instance ware = null;

  public SpecialDuty1(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt) {
    super(fac, pay, sub, pt);
    this.dec = dec;
    this.ware = ware;
  }

  public List<Instance> compute() {
    Type payment = getTypeFactory().getType(getCustomerPayment().getPaymentTypeName());
    Instance duty = payment.newInstance();
    addPayment(duty);

    // Fixes the feature alpha to ИУ rather than taking it from the customer payments.
    setFeatureAlpha("ИУ");
    setModeCode(duty);

    Double cost = (Double) Util.get(ware, "customCost");

    if (cost == null) {
      cost = new Double(0);
    }

    Util.set(duty, cost, "basis");

    Float per = (Float) Util.get(getSubNomenclature(), "percentValue");

    Feature fePay = getCustomerPayment().getCurrentDutyFeature();

    if (fePay != null) {
      Instance feIn = fePay.getFeature();
      String s = (String) Util.get(feIn, "code");
      Float factor = (Float) Util.get(feIn, "factor");
      // Only a present, non-zero factor scales the rate; for example, rate 15 with factor 2
      // becomes 30.
      if (factor != null && factor.floatValue() != 0) {
        BigDecimal d = new BigDecimal(per.toString()).multiply(new BigDecimal(factor.toString()));
        per = new Float(d.floatValue());

      }
    }

    Util.set(duty, new Double(per.toString()), "rate");
    Util.set(duty, "%", "unit");

    BigDecimal big = new BigDecimal(cost.toString());
    BigDecimal num = new BigDecimal(per.toString());
    BigDecimal div = new BigDecimal(100);

    // The rate is divided by 100 first under MathUtil.MATH_CONTEXT; cost 500 at rate 15 gives 500
    // × 0.15 = 75, which is then rounded half up.
    BigDecimal res = big.multiply(num.divide(div, MathUtil.MATH_CONTEXT));

    res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);

    Util.set(duty, new Double(res.doubleValue()), "paymentSum");
    return getPayments();
  }

  public void computeSum() {
    // Reads the values that compute stored, so an edited basis or rate changes the recomputed sum.
    Double cost = (Double) Util.get(getPayments().get(0), "basis");
    Double per = (Double) Util.get(getPayments().get(0), "rate");

    BigDecimal big = new BigDecimal(cost.toString());
    BigDecimal num = new BigDecimal(per.toString());
    BigDecimal div = new BigDecimal(100);
    BigDecimal res = big.multiply(num.divide(div, MathUtil.MATH_CONTEXT));
    res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);

    Util.set(getPayments().get(0), new Double(res.doubleValue()), "paymentSum");
  }

  public Feature getFeature() {
    return getCustomerPayment().getCurrentDutyFeature();
  }

  public String getPrefix() {
    return "special1";
  }

  public short getGroupPayment() {
    return 4;
  }

  public short getSpecificType() {
    return 1;
  }

}
