/*
 * Combines two duty calculations for a ware without choosing between them. compute runs Duty1 and
 * then Duty2 on the same inputs, then appends all Duty1 records followed by all Duty2 records,
 * each with its source's specific type. Both calculations are kept in pay1 and pay2, so computeSum
 * can recompute them in the same order.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;

import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;

public class Duty4 extends AbstractPayment {

	private Instance dec = null;
	private Instance ware = null;
	
	/**
	 * Set by compute or the setters; computeSum needs both to be non-null.
	 */
	private Payment pay1 = null;
	private Payment pay2 = null;

	private Boolean epi = false;
	private boolean checkProcessing = false;
	private CommonPayment common = null;
	
	public Duty4(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt) {
		super(fac, pay, sub, pt);
		this.dec = dec;
		this.ware = ware;
	}

	public Duty4(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt, boolean checkProcessing, CommonPayment common) {
		this(fac, pay, dec, ware, sub, pt);
		this.checkProcessing = checkProcessing;
		this.common = common;
	}

	/**
	 * Stores the flag so that both inner calculations are run through their epi variant.
	 */
	public List<Instance> compute(Boolean isEpi) {
		epi = isEpi;
		return compute();
	}

	@Override
	public List<Instance> compute() {
		
		Duty1 duty1 = new Duty1(getTypeFactory(), getCustomerPayment(), dec, ware, getSubNomenclature(), getPaymentType(), checkProcessing, common); 
		
		if (epi) {
			duty1.compute(epi);
		} else {
			duty1.compute();
		}

		Duty2 duty2 = new Duty2(getTypeFactory(), getCustomerPayment(), dec, ware, getSubNomenclature(), getPaymentType(), checkProcessing, common); 
		
		if (epi) {
			duty2.compute(epi);
		} else {
			duty2.compute();
		}

		// Unlike Duty3 and Duty6, no sums are compared; the result holds both sets of records,
		// with Duty1's first.
		for (Instance pay : duty1.getPayments()) {
			addPayment(pay, duty1.getSpecificType());
		}
		
		for (Instance pay : duty2.getPayments()) {
			addPayment(pay, duty2.getSpecificType());
		}

		this.pay1 = duty1;
		this.pay2 = duty2;
		
		return getPayments();
	}

	@Override
	public void computeSum() {

		// Delegates in the same order the records were appended.
		pay1.computeSum();
		pay2.computeSum();
		
	}

	@Override
	public Feature getFeature() {
		return getCustomerPayment().getCurrentDutyFeature();
	}

	@Override
	public String getPrefix() {
		return "duty4";
	}

	@Override
	public short getGroupPayment() {
		return 1;
	}

	@Override
	public short getSpecificType() {
		return 4;
	}

	public Payment getEmbeddedPayment1() {
		return this.pay1;
	}
	
	public void setEmbeddedPayment1(Payment p) {
		this.pay1 = p;
	}

	public Payment getEmbeddedPayment2() {
		return this.pay2;
	}
	
	public void setEmbeddedPayment2(Payment p) {
		this.pay2 = p;
	}
	
	public Boolean getEpi() {
		return epi;
	}

	public void setEpi(Boolean epi) {
		this.epi = epi;
	}

}
