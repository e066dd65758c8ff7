/*
 * Computes a specific excise charged per unit of the ware. compute resolves the rate's unit and
 * uses defineAmount to pick a matching quantity from the ware. It multiplies that quantity by the
 * sub-nomenclature rate, scaled by the excise feature factor when there is one, and passes the
 * product to defineSum with the rate's currency. The basis, rate, currency and unit code are
 * stored on the payment so computeSum can redo the sum from them. When no ware quantity fits the
 * unit, a message goes to the shared CommonPayment and the amount is zero.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.PaymentUtil;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;

import java.math.BigDecimal;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class Excise2 extends AbstractPayment {

  private Instance dec = null;

  private Instance ware = null;

  /**
   * Collects user-visible messages; when it is null, a missing unit still yields a zero amount but
   * no message is recorded.
   */
  private CommonPayment common = null;

  public Excise2(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt,
      String payCode, CommonPayment common) {
    super(fac, pay, sub, pt);
    this.dec = dec;
    this.ware = ware;
    setPaymentCode(payCode);
    this.common = common;
  }

  public List<Instance> compute() {
    Type payment = getTypeFactory().getType(getCustomerPayment().getPaymentTypeName());
    Instance excise = payment.newInstance();
    addPayment(excise);
    setFeatureAlpha(pay.getFeatureAlphaExcise());

    setModeCode(excise);

    // Unit code of the rate, resolved through the unit classifier so defineAmount can compare both
    // its code and its short name with the ware's units.
    String unitCode = (String) Util.get(getSubNomenclature(), "unitCode");
    Instance un = getInstance(getTypeFactory(), "UnitClassifier", unitCode, dec);

    // The basis and the result amount differ only for unit 251, where the result is the basis
    // divided by 0.75.
    Amount amObj = defineAmount(dec, ware, un, common);
    double resBasis = amObj.getAmount();
    double amount = amObj.getResultAmount();

    Util.set(excise, new Double(resBasis), "basis");

    // The specific rate, which is scaled by the excise feature's factor only when that factor is
    // present and non-zero.
    Float factor = (Float) Util.get(getSubNomenclature(), "factor");

    Feature fePay = getCustomerPayment().getCurrentExciseFeature();

    if (fePay != null) {
      Instance feIn = fePay.getFeature();
      Float factorFe = (Float) Util.get(feIn, "factor");

      if (factorFe != null && factorFe.floatValue() != 0) {
        BigDecimal d = new BigDecimal(factor.toString()).multiply(new BigDecimal(factorFe.toString()));
        factor = new Float(d.floatValue());

      }
    }

    Util.set(excise, new Double(factor.toString()), "rate");

    // валюта ставки
    String rateCurrency = (String) Util.get(getSubNomenclature(), "currencyCode");
    Util.set(excise, rateCurrency, "currency.code");

    Instance currIn = getInstance(getTypeFactory(), "CurrencyClassifier", rateCurrency, dec);
    String unit = PaymentUtil.defineCurrencyName(currIn);
    Util.set(excise, unit, "unit");

    // Rate times result amount is expressed in the rate's currency; it is handed to defineSum
    // together with the declaration's default currency code.
    BigDecimal res = new BigDecimal(factor.toString()).multiply(new BigDecimal(amount + ""));
    Double am = defineSum(res, rateCurrency, CurrencyUtil.getDefaultCurrencyCode(dec));
    Util.set(excise, am, "paymentSum");

    // Stores the unit code so that computeSum can recognise unit 251 without the sub-nomenclature.
    Util.set(excise, unitCode, "rateTNVEDQualifierCode.code");

    // As in Excise1, feature alpha УН appends a cleared zero-sum payment with feature code УМ.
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

  /**
   * Uses the stored basis rather than the result amount. For unit 251 the basis is divided by 0.75
   * here, as in defineAmount.
   */
  public void computeSum() {
    Double amount = (Double) Util.get(getPayments().get(0), "basis");
    String unitCode = (String) Util.get(getPayments().get(0), "rateTNVEDQualifierCode.code");
    if ("251".equalsIgnoreCase(unitCode) && amount != null) {
      BigDecimal d = MathUtil.divideAsIs(new BigDecimal(amount + ""), new BigDecimal("0.75"));
      if (d.compareTo(new BigDecimal("0.01")) >= 0) {
        d = d.setScale(2, BigDecimal.ROUND_HALF_UP);
      } else {
        d = d.setScale(4, BigDecimal.ROUND_HALF_UP);
      }
      amount = new Double(d.doubleValue());
    }

    // Rate and currency come from the stored payment, so any edits to them take effect here.
    Double factor = (Double) Util.get(getPayments().get(0), "rate");

    BigDecimal res = new BigDecimal(factor.toString()).multiply(new BigDecimal(amount + ""));
    String rateCurrency = (String) Util.get(getPayments().get(0), "currency.code");

    Double am = defineSum(res, rateCurrency, CurrencyUtil.getDefaultCurrencyCode(dec));
    Util.set(getPayments().get(0), am, "paymentSum");
  }

  @Override
  protected Amount defineAmount(Instance dec, Instance ware, Instance unit, CommonPayment common) {

    String code = (String) Util.get(unit, "code");
    String sh = (String) Util.get(unit, "short");

    String wareUnitShort = (String) Util.get(ware, "unitExcise.short");
    if (sh.equalsIgnoreCase(wareUnitShort)) {
      Double d = (Double) Util.get(ware, "exciseQuantity");
      if (d != null && d.doubleValue() > 0) {
        return new Amount(d, d);
      }
    }

    String wareUnitCode = (String) Util.get(ware, "unitAdd.code");

    if (code.equals(wareUnitCode)) {
      Double d = (Double) Util.get(ware, "unitAmount");
      if (d != null && d.doubleValue() > 0) {
        return new Amount(d, d);
      }
    }

    wareUnitShort = (String) Util.get(ware, "unitDue.short");
    if (sh.equalsIgnoreCase(wareUnitShort)) {
      Double d = (Double) Util.get(ware, "dueQuantity");
      if (d != null && d.doubleValue() > 0) {
        return new Amount(d, d);
      }
    }

    // Example: a net weight of 12.345 becomes 12.35, and 0.00456 becomes 0.0046.
    if ("166".equals(code)) {
      Double d = (Double) Util.get(ware, "netWeight");
      if (d != null && d.doubleValue() > 0) {
        // very small weights keep four decimal places instead of two
        BigDecimal bd = null;
        if (d.doubleValue() >= 0.01) {
          bd = new BigDecimal(d + "").setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
          bd = new BigDecimal(d + "").setScale(4, BigDecimal.ROUND_HALF_UP);
        }

        return new Amount(bd.doubleValue(), bd.doubleValue());
      }
    }

    wareUnitShort = (String) Util.get(ware, "unit.short");
    if (sh.equalsIgnoreCase(wareUnitShort)) {
      Double d = (Double) Util.get(ware, "quantity");
      if (d != null && d.doubleValue() > 0) {
        return new Amount(d, d);
      }
    }
    // Example: an amount of 150 keeps 150 as the basis and gives a result amount of 200.00.
    if ("251".equalsIgnoreCase(code)) {
      double am = defineAmountHP(ware);

      // the basis keeps the raw amount, the result amount is divided by 0.75
      BigDecimal d = new BigDecimal(am + "");

      d = MathUtil.divideAsIs(d, new BigDecimal("0.75"));
      if (d.compareTo(new BigDecimal("0.01")) >= 0) {
        d = d.setScale(2, BigDecimal.ROUND_HALF_UP);
      } else {
        d = d.setScale(4, BigDecimal.ROUND_HALF_UP);
      }
      return new Amount(am, d.doubleValue());
    }

    // When no unit matched, a message naming the ware index, payment mode code and required unit
    // is queued and both amounts are zero, so the basis is zero.
    if (common != null) {
      common.addMessage(new Message("Товар № " + Util.get(ware, "wareIndex")
          + ". Для кода вида платежа " + getModeCode(dec) + " для основы начисления должна быть указана единица измерения "
          + code + " ( " + sh + " ) в графе 31.", 0));
    }

    return new Amount(0.0, 0.0);
  }

  public Feature getFeature() {
    return getCustomerPayment().getCurrentExciseFeature();
  }

  public String getPrefix() {
    return "excise2";
  }

  public short getGroupPayment() {
    return 2;
  }

  public short getSpecificType() {
    return 2;
  }

}
