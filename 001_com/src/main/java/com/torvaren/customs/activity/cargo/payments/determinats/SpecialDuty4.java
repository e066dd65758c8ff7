/*
 * Computes a combined special duty that charges both an ad valorem amount and a specific amount.
 * compute runs a SpecialDuty1 calculator and then a SpecialDuty2 calculator on the same inputs. It
 * records the first payment instance of each in this object's list, under that calculator's own
 * specific type, and keeps both calculators. computeSum then recalculates the two in the same
 * order, so compute has to run first.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;

import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;

/**
 * Специальная пошлина по комбинированной ставке (Адвалоная и специфическая ставки).
 * 
 */
public class SpecialDuty4 extends AbstractPayment {

	// декларация
	private Instance dec = null;

	// товар
	private Instance ware = null;
		
	// платеж
	private Payment pay1 = null;
	private Payment pay2 = null;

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
	public SpecialDuty4(TypeFactory fac, CustomerPayments pay, 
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
			//Расчитывает по специфической ставке
		SpecialDuty2 duty2 = new SpecialDuty2(this.getTypeFactory(), this.getCustomerPayment(), dec, ware, this.getSubNomenclature(), this.getPaymentType(), common);
		duty2.compute();
		// The order of adding sets the order of the returned list: the ad valorem instance comes
		// first and the specific one, under specific type 2, comes second.
		addPayment(duty1.getPayments().get(0), duty1.getSpecificType());
		addPayment(duty2.getPayments().get(0), duty2.getSpecificType());
		pay1 = duty1;
		pay2 = duty2;
		return this.getPayments();
	}

	@Override
	public void computeSum() {
		// Each embedded calculator writes its own paymentSum into its own instance; pay1 and pay2
		// stay null until compute or the setters assign them.
		pay1.computeSum();
		pay2.computeSum();
	}

	@Override
	public Feature getFeature() {
		return getCustomerPayment().getCurrentDutyFeature();
	}

	@Override
	public String getPrefix() {
		return "special4";
	}


	@Override
	public short getGroupPayment() {
		return 4;
	}

	@Override
	public short getSpecificType() {
		return 4;
	}

	/**
	 * These accessors let the embedded calculators be replaced, which changes the objects that
	 * computeSum recalculates.
	 */
	public Payment getEmbeddedPayment1() {
		return pay1;
	}

	public void setEmbeddedPayment1(Payment p) {
		pay1 = p;
	}

	public Payment getEmbeddedPayment2() {
		return pay2;
	}

	public void setEmbeddedPayment2(Payment p) {
		pay2 = p;
	}
}
