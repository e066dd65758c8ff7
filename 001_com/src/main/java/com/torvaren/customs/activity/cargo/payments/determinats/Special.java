/*
 * Wraps a special duty calculation chosen by the sub-nomenclature's specificType. compute creates
 * the matching SpecialDuty1, 2, 3, 4 or 6, runs it, and adopts its first payment instance and, if
 * present, its second, each tagged with its own specificType. The chosen calculator is kept as the
 * embedded payment, and computeSum and update are forwarded to it. The current special feature is
 * saved before the nested compute and restored afterwards.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;

import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;

public class Special extends AbstractPayment {

  private Instance dec = null;

  private Instance ware = null;

  /**
   * Embedded calculator, built in compute or replaced through setEmbeddedPayment1.
   */
  private Payment pay = null;

  private CommonPayment common = null;

  /**
   * Type read from the sub-nomenclature in compute; it stays -1 until compute or setSpecificType
   * assigns it.
   */
  private short specificType = -1;

  public Special(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt,
      CommonPayment common) {
    super(fac, pay, sub, pt);
    this.dec = dec;
    this.ware = ware;
    this.common = common;
  }

  public List<Instance> compute() {
    // The assignment records the type for getSpecificType while selecting the calculator; types 1,
    // 2, 3, 4 and 6 have cases.
    switch (specificType = (Short) Util.get(getSubNomenclature(), "specificType")) {
      case 1:
        pay =
            new SpecialDuty1(getTypeFactory(), getCustomerPayment(), dec, ware, getSubNomenclature(), getPaymentType());

        break;
      case 2:
        pay =
            new SpecialDuty2(getTypeFactory(), getCustomerPayment(), dec, ware, getSubNomenclature(), getPaymentType(),
                common);

        break;
      case 3:
        pay =
            new SpecialDuty3(getTypeFactory(), getCustomerPayment(), dec, ware, getSubNomenclature(), getPaymentType(),
                common);

        break;
      case 4:
        pay =
            new SpecialDuty4(getTypeFactory(), getCustomerPayment(), dec, ware, getSubNomenclature(), getPaymentType(),
                common);

        break;
      case 6:
        pay =
            new SpecialDuty6(getTypeFactory(), getCustomerPayment(), dec, ware, getSubNomenclature(), getPaymentType(),
                common);

        break;
      default:
        break;
    }
    Feature f = getCustomerPayment().getCurrentSpecialFeature();
    getCustomerPayment().setCurrentSpecialFeature(getCustomerPayment().getCurrentSpecialFeature());

    pay.compute();
    // The nested calculator's first payment is adopted, and its own specificType decides how
    // addPayment files it.
    Instance in = pay.getPayments().get(0);
    Short t = (Short) Util.get(in, "specificType");

    addPayment(in, t.shortValue());

    if (pay.getPayments().size() > 1) {
      in = pay.getPayments().get(1);
      t = (Short) Util.get(in, "specificType");
      addPayment(in, t.shortValue());
    }

    // Restores the feature saved before the nested compute, so callers see the same current
    // special feature afterwards.
    getCustomerPayment().setCurrentSpecialFeature(f);

    return getPayments();
  }

  public void computeSum() {
    pay.computeSum();
  }

  @Override
  public void update(Parameters param) {
    if (pay != null) {
      pay.update(param);
    }
    super.update(param);
  }

  public Feature getFeature() {
    return getCustomerPayment().getCurrentSpecialFeature();
  }

  public String getPrefix() {
    return "special";
  }

  public short getGroupPayment() {
    return 4;
  }

  public short getSpecificType() {
    return specificType;
  }

  public Payment getEmbeddedPayment1() {
    return pay;
  }

  public void setEmbeddedPayment1(Payment p) {
    this.pay = p;
  }

  @Override
  public void setSpecificType(short type) {
    specificType = type;
  }
}
