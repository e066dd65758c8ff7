/*
 * Computes a customs security (warranty) payment by handing the work to one of the ordinary duty
 * calculators. compute picks Duty1, Duty2, Duty3, Duty4 or Duty6 from the sub-nomenclature's
 * specificType. It runs that calculator while the shared CustomerPayments temporarily reports the
 * warranty feature as the current duty feature, then takes over up to two of its payment
 * instances. computeSum and update forward to the chosen calculator, so compute has to run before
 * either of them.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;

import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;

/**
 * Платеж таможенное обеспечение. 
 * 
 */
public class Warranty extends AbstractPayment {

	// декларация
	private Instance dec = null;

	// товар
	private Instance ware = null;
	
	private Payment pay = null;
	
	/**
	 * Holds -1 until compute reads the sub-nomenclature or setSpecificType assigns a value;
	 * getSpecificType returns it.
	 */
	private short specificType = 	-1;

	/**
	 * Конструктор
	 * @param fac фабрика типов
	 * @param pay расчетные данные
	 * @param dec декларация
	 * @param ware товар
	 * @param sub номенклатура
	 * @param pt тип платежа
	 */
	public Warranty(TypeFactory fac, CustomerPayments pay, 
			Instance dec, Instance ware, Instance sub, Instance pt) {
		super(fac, pay, sub, pt);
		this.dec = dec;
		this.ware = ware;
	}

	@Override
	public List<Instance> compute() {
		
		specificType = (Short)Util.get(this.getSubNomenclature(), "specificType");
		
		// Only the values 1, 2, 3, 4 and 6 select a calculator; any other value leaves pay as it
		// was.
		switch (specificType) {
		case 1:
			pay = new Duty1(this.getTypeFactory(), this.getCustomerPayment(), dec, ware, this.getSubNomenclature(), this.getPaymentType());
			break;
		case 2:
			pay = new Duty2(this.getTypeFactory(), this.getCustomerPayment(), dec, ware, this.getSubNomenclature(), this.getPaymentType());
			break;
		case 3:
			pay = new Duty3(this.getTypeFactory(), this.getCustomerPayment(), dec, ware, this.getSubNomenclature(), this.getPaymentType());
			break;
		case 4:
			pay = new Duty4(this.getTypeFactory(), this.getCustomerPayment(), dec, ware, this.getSubNomenclature(), this.getPaymentType());
			break;
		case 6:
			pay = new Duty6(this.getTypeFactory(), this.getCustomerPayment(), dec, ware, this.getSubNomenclature(), this.getPaymentType());
			break;
		}
		
		// на время расчета признак пошлины подменяется признаком обеспечения
		Feature f = this.getCustomerPayment().getCurrentDutyFeature();
		// Swapping the shared feature makes pay.compute see the warranty feature wherever it asks
		// for the current duty feature; the original feature is restored after the instances are
		// copied.
		getCustomerPayment().setCurrentDutyFeature(this.getCustomerPayment().getCurrentWarrantyFeature());
		pay.compute();
		
		Instance in = pay.getPayments().get(0);
		// Each instance is recorded under the specificType stored on the instance itself, not
		// under the value read from the sub-nomenclature; only the first two instances are copied.
		Short t = (Short)Util.get(in, "specificType");
		addPayment(in, t.shortValue());
		if (pay.getPayments().size() > 1)
		{
			in = pay.getPayments().get(1);
			t = (Short)Util.get(in, "specificType");
			addPayment(in, t.shortValue());
		}
		getCustomerPayment().setCurrentDutyFeature(f);
		
		return getPayments();
	}

	@Override
	public void computeSum() {
		pay.computeSum();
	}

	@Override
	public void update(Parameters param)
	{
		// The embedded calculator receives the parameters before this wrapper's own base-class
		// update runs.
		pay.update(param);
		super.update(param);
	}
	
	@Override
	public Feature getFeature() {
		return getCustomerPayment().getCurrentWarrantyFeature();
	}

	@Override
	public String getPrefix() {
		return "warranty";
	}


	@Override
	public short getGroupPayment() {
		return 5;
	}

	@Override
	public short getSpecificType() {
		return specificType;
	}

	public Payment getEmbeddedPayment1() {
		return pay;
	}

	public void setEmbeddedPayment1(Payment p) {
		pay = p;
	}

	@Override
	public void setSpecificType(short type){
		specificType = type;
	}
}
