/*
 * Computes a special duty as the larger of an ad valorem amount and a specific amount. compute
 * runs a SpecialDuty1 and a SpecialDuty2 calculator on the same declaration, ware,
 * sub-nomenclature and payment type. It compares the paymentSum that each one writes into its
 * first payment instance, then takes over the winner's instance and calculator. The winner is kept
 * in a field so that computeSum recalculates only that one, so compute has to run before
 * computeSum.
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

/**
 * Специальная пошлина по максимуму (Адвалоным и специфическим ставкам).
 * 
 */
public class SpecialDuty3 extends AbstractPayment {

	// декларация
	private Instance dec = null;

	// товар
	private Instance ware = null;
		
	// платеж
	private Payment pay = null;
	
	// Общие исчисления платежей
	private CommonPayment common = null;
 
	/**
	 * Конструктор
	 * @param fac фабрика типов
	 * @param pay расчетные данные
	 * @param dec декларация
	 * @param ware товар
	 * @param sub номенклатура
	 * @param pt тип платежа
	 */
	public SpecialDuty3(TypeFactory fac, CustomerPayments pay, 
			Instance dec, Instance ware, Instance sub, Instance pt,
			CommonPayment common) {
		super(fac, pay, sub, pt);
		this.dec = dec;
		this.ware = ware;
		this.common = common;
	}

	@Override
	public List<Instance> compute() {
		//Расчитывает по Адвалорной ставке
		SpecialDuty1 duty1 = new SpecialDuty1(this.getTypeFactory(), this.getCustomerPayment(), dec, ware, this.getSubNomenclature(), this.getPaymentType());
		duty1.compute();
		// The comparison below unboxes both sums, so each calculator must have stored a
		// paymentSum.
		Double d1 = (Double)Util.get(duty1.getPayments().get(0), "paymentSum");
			//Расчитывает по специфической ставке
		SpecialDuty2 duty2 = new SpecialDuty2(this.getTypeFactory(), this.getCustomerPayment(), dec, ware, this.getSubNomenclature(), this.getPaymentType(), common);
		duty2.compute();
		Double d2 = (Double)Util.get(duty2.getPayments().get(0), "paymentSum");
			//выбор максимума
		if (d1 < d2)
		{
			// The specific sum wins only when it is strictly greater: with 150.0 ad valorem and
			// 200.0 specific, the specific instance is recorded under SpecialDuty2's specific type
			// 2, and a tie takes the ad valorem branch below.
			addPayment(duty2.getPayments().get(0), duty2.getSpecificType());
			pay = duty2;
			return duty2.getPayments();
		}
		addPayment(duty1.getPayments().get(0), duty1.getSpecificType());
		pay = duty1;
		return duty1.getPayments();
	}

	@Override
	public void computeSum() {
		// Recalculates only the calculator that compute chose; pay is null until compute or
		// setEmbeddedPayment1 assigns it.
		pay.computeSum();
	}

	@Override
	public Feature getFeature() {
		return getCustomerPayment().getCurrentDutyFeature();
	}

	@Override
	public String getPrefix() {
		return "special3";
	}


	@Override
	public short getGroupPayment() {
		return 4;
	}

	@Override
	public short getSpecificType() {
		return 3;
	}

	public Payment getEmbeddedPayment1() {
		return pay;
	}

	public void setEmbeddedPayment1(Payment p) {
		pay = p;
	}
}
