/*
 * Produces an excise payment for goods placed under customs transit. compute only creates an empty
 * instance of the customer's payment type, registers it and sets the excise feature alpha.
 * computeSum later reads basis and rate back from that instance and writes the resulting
 * paymentSum into it. The basis and rate fields therefore have to be filled in between the two
 * calls, because computeSum calls toString on both.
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

/**
 * АКЦИЗЫ, уплачиваемые при помещении иностранных товаров при таможенной процедуре таможенного транзита. 
 * 
 */
public class TransitExcise extends AbstractPayment {

	// декларация
	private Instance dec = null;

	// товар
	private Instance ware = null;
	
	// сумма платежа
	private BigDecimal paymentSum = null;
		
	private String description = null;

	/**
	 * Конструктор
	 * @param fac фабрика типов
	 * @param pay расчетные данные
	 * @param dec декларация
	 * @param ware товар
	 * @param paymentSum сумма платежа
	 */
	public TransitExcise(TypeFactory fac, CustomerPayments pay, 
			Instance dec, Instance ware, BigDecimal paymentSum, String description) {
		super(fac, pay, null, null);
		this.dec = dec;
		this.ware = ware;
		this.paymentSum = paymentSum;
		this.description = description;
	}

	@Override
	public List<Instance> compute() {
		Type payment = getTypeFactory().getType(getCustomerPayment().getPaymentTypeName());
		// платеж 
		Instance transitExcise = payment.newInstance();
		addPayment(transitExcise);
		
		setFeatureAlpha(pay.getFeatureAlphaExcise());
		
		return getPayments();
	}

	@Override
	public void computeSum() {
		
		Double basis = (Double) Util.get(getPayments().get(0), "basis");
		Double per = (Double) Util.get(getPayments().get(0), "rate");
		// The rate is treated as a percentage: basis 1234.5 at rate 3 gives 3703.5 / 100 = 37.035.
		// Dividing by 100 always terminates, so divide needs no rounding mode here.
		BigDecimal res = new BigDecimal(basis.toString()).multiply(new BigDecimal(per.toString())).divide(new BigDecimal(100));
		//проверить округление
		res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(this.dec), BigDecimal.ROUND_HALF_UP);
		Util.set(getPayments().get(0), new Double(res.doubleValue()), "paymentSum");
		
	}

	@Override
	public Feature getFeature() {
		return getCustomerPayment().getCurrentExciseFeature();
	}

	@Override
	public String getPrefix() {
		return "transitExcise";
	}


	@Override
	public short getGroupPayment() {
		return 2;
	}

	@Override
	public short getSpecificType() {
		return 1;
	}
}
