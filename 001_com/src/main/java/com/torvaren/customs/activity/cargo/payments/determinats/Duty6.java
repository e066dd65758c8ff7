/*
 * Keeps the smaller of two duty calculations for a ware. It runs Duty1 and Duty2 on the same
 * inputs, compares the paymentSum of the first record each produced, and takes over every record
 * of the winner with the winner's specific type. The winner is kept in pay, so computeSum
 * delegates to it.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.Util;

import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;

public class Duty6 extends AbstractPayment {

	private Instance dec = null;
	private Instance ware = null;
	
	/**
	 * Holds the chosen calculation. It is a Payment, unlike the CustomerPayments constructor
	 * argument of the same name, and the loop variables named pay in compute are Instances that
	 * hide it.
	 */
	private Payment pay = null;
	
	/**
	 * This class has no compute(Boolean), so epi is set only through setEpi before compute.
	 */
	private Boolean epi = false;
	private boolean checkProcessing = false;
	private CommonPayment common = null;
	
	public Duty6(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt) {
		super(fac, pay, sub, pt);
		this.dec = dec;
		this.ware = ware;
	}
	
	public Duty6(TypeFactory fac, CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt, boolean checkProcessing, CommonPayment common) {
		this(fac, pay, dec, ware, sub, pt);
		this.checkProcessing = checkProcessing;
		this.common = common;
	}

	@Override
	public List<Instance> compute() {
		Duty1 duty1 = new Duty1(getTypeFactory(), getCustomerPayment(), dec, ware, getSubNomenclature(), getPaymentType(), checkProcessing, common); 
		
		if (epi) {
			duty1.compute(epi);
		} else {
			duty1.compute();
		}

		Double d1 = (Double)Util.get(duty1.getPayments().get(0), "paymentSum");
		
		Duty2 duty2 = new Duty2(getTypeFactory(), getCustomerPayment(), dec, ware, getSubNomenclature(), getPaymentType(), checkProcessing, common); 
		
		if (epi) {
			duty2.compute(epi);
		} else {
			duty2.compute();
		}

		Double d2 = (Double)Util.get(duty2.getPayments().get(0), "paymentSum");
		
		// Ties keep Duty1. Sums of 120.5 and 98.0 give Duty2's records, while 98.0 and 120.5 give
		// Duty1's.
		if (d1 > d2) {
			
			for (Instance pay : duty2.getPayments()) {
				addPayment(pay, duty2.getSpecificType());
			}
			
			this.pay = duty2;
			
		} else {
			
			for (Instance pay : duty1.getPayments()) {
				addPayment(pay, duty1.getSpecificType());
			}
			
			this.pay = duty1;
			
		}
		
		return getPayments();
	}

	/**
	 * pay is set only by compute or setEmbeddedPayment1, so one of them must run first.
	 */
	@Override
	public void computeSum() {
		pay.computeSum();
	}

	@Override
	public Feature getFeature() {
		return getCustomerPayment().getCurrentDutyFeature();
	}

	@Override
	public String getPrefix() {
		return "duty6";
	}

	@Override
	public short getGroupPayment() {
		return 1;
	}

	@Override
	public short getSpecificType() {
		return 6;
	}
	
	public Payment getEmbeddedPayment1() {
		return this.pay;
	}
	
	public void setEmbeddedPayment1(Payment p) {
		this.pay = p;
	}

	public Boolean getEpi() {
		return epi;
	}

	public void setEpi(Boolean epi) {
		this.epi = epi;
	}

}
