/*
 * Computes an ad valorem excise for one ware. compute builds a payment whose basis is the ware's
 * customs cost plus the first two payments already held by the duty calculation, so duties must be
 * computed before this class runs. The rate is the sub-nomenclature percentage, scaled by the
 * current excise feature's factor when there is one, and the sum is basis times rate over 100.
 * computeSum later redoes the sum from the stored basis and rate.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;

import java.math.BigDecimal;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class Excise1 extends AbstractPayment {

  /**
   * Declaration; consulted only for the default currency scale used when rounding sums.
   */
  private Instance dec = null;

  private Instance ware = null;

  public Excise1(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt,
      String payCode) {
    super(fac, pay, sub, pt);
    this.dec = dec;
    this.ware = ware;
    setPaymentCode(payCode);
  }

  public List<Instance> compute() {
    Type payment = getTypeFactory().getType(getCustomerPayment().getPaymentTypeName());
    Instance excise = payment.newInstance();
    addPayment(excise);
    setFeatureAlpha(pay.getFeatureAlphaExcise());
    setModeCode(excise);

    // A missing customs cost counts as zero, so the basis then consists of the duty sums alone.
    Double cost = (Double) Util.get(ware, "customCost");
    if (cost == null) {
      cost = new Double(0);
    }
    Double psum = new Double(0);
    Double psumD = defineTermDuty1();
    Double psumD1 = defineTermDuty2();

    // Example: cost 1000, first duty 100 and no second duty give a basis of 1100.
    BigDecimal res =
        new BigDecimal(cost.doubleValue()).add(new BigDecimal(psum.doubleValue())).add(
            new BigDecimal(psumD.doubleValue())).add(new BigDecimal(psumD1.toString()));
    Util.set(excise, new Double(res.doubleValue()), "basis");

    Float per = (Float) Util.get(getSubNomenclature(), "percentValue");

    Feature fePay = getCustomerPayment().getCurrentExciseFeature();
    if (fePay != null) {
      Instance feIn = fePay.getFeature();
      String s = (String) Util.get(feIn, "code");
      Float factor = (Float) Util.get(feIn, "factor");
      // A zero or absent factor leaves the rate unchanged; otherwise rate 20 with factor 0.5
      // becomes 10.
      if (factor != null && factor.floatValue() != 0) {
        BigDecimal d = new BigDecimal(per.toString()).multiply(new BigDecimal(factor.toString()));
        per = new Float(d.floatValue());

      }
    }
    // Converting through the string keeps the float's short decimal form, so 0.1f is stored as 0.1
    // rather than as its widened binary value.
    Util.set(excise, new Double(per.toString()), "rate");
    Util.set(excise, "%", "unit");

    // Basis 1100 at rate 20 yields 220, which is then rounded half up to the declaration's
    // currency scale.
    res = res.multiply(new BigDecimal(per.toString())).divide(new BigDecimal(100));
    res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
    Util.set(excise, new Double(res.doubleValue()), "paymentSum");

    // For excise feature alpha УН a second, zero-sum payment is appended with feature code УМ and
    // no exemption; its basis, rate, unit and currency are cleared.
    if ("УН".equals(pay.getFeatureAlphaExcise())) {
      Instance duty2 = payment.newInstance();
      addPayment(duty2);
      setModeCode(duty2);
      Util.set(duty2, null, "basis");
      Util.set(duty2, null, "currency.code");
      Util.set(duty2, null, "rate");
      Util.set(duty2, null, "unit");
      Util.set(duty2, 0d, "paymentSum");
      Util.set(duty2, null, "rateTNVEDQualifierCode.code");
      Util.set(duty2, "УМ", "featureCode.code");
      Util.set(duty2, false, "exemption");
    }

    return getPayments();
  }

  private Double defineTermDuties() {
    if (pay.getDuties() == null || pay.getDuties().getPayments().size() == 0) {
      return new Double(0);
    }
    Instance duties = pay.getDuties().getPayments().get(0);
    Boolean ex = (Boolean) Util.get(duties, "exemption");
    boolean tmp = pay.getConditionExcise()[0];
    if (!tmp && ex) {
      return new Double(0);
    }
    return (Double) Util.get(duties, "paymentSum");
  }

  /**
   * Returns the first duty payment's sum, or zero when there is no duty or when the first excise
   * condition flag is false and that payment is exempt.
   */
  private Double defineTermDuty1() {
    if (pay.getDuty() == null || pay.getDuty().getPayments().size() == 0) {
      return new Double(0);
    }
    Instance duty = pay.getDuty().getPayments().get(0);
    Boolean ex = (Boolean) Util.get(duty, "exemption");
    boolean tmp = pay.getConditionExcise()[0];
    if (!tmp && ex) {
      return new Double(0);
    }
    return (Double) Util.get(duty, "paymentSum");
  }

  /**
   * Applies the same rule as defineTermDuty1 to the second duty payment, and gives zero when fewer
   * than two exist.
   */
  private Double defineTermDuty2() {
    if (pay.getDuty() == null) {
      return new Double(0);
    }
    if (pay.getDuty().getPayments().size() < 2) {
      return new Double(0);
    }
    Instance duty1 = pay.getDuty().getPayments().get(1); // second duty payment
    Boolean ex = (Boolean) Util.get(duty1, "exemption");
    boolean tmp = pay.getConditionExcise()[0];
    if (!tmp && ex) {
      return new Double(0);
    }
    return (Double) Util.get(duty1, "paymentSum");
  }

  /**
   * Recomputes only the first payment's sum from its stored basis and rate, leaving any appended
   * zero-sum payment untouched.
   */
  public void computeSum() {
    Double basis = (Double) Util.get(getPayments().get(0), "basis");
    Double per = (Double) Util.get(getPayments().get(0), "rate");

    BigDecimal res = new BigDecimal(basis.toString()).multiply(new BigDecimal(per.toString())).divide(
        new BigDecimal(100));

    res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
    Util.set(getPayments().get(0), new Double(res.doubleValue()), "paymentSum");
  }

  public Feature getFeature() {
    return getCustomerPayment().getCurrentExciseFeature();
  }

  public String getPrefix() {
    return "excise1";
  }

  public short getGroupPayment() {
    return 2;
  }

  public short getSpecificType() {
    return 1;
  }
}
