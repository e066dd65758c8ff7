package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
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

/**
 * Специальная пошлина по специфической ставке.
 * 
 */
public class SpecialDuty2 extends AbstractPayment {

	// декларация
	private Instance dec = null;

	// товар
	private Instance ware = null;
		
	// Общие исчисления платежей
	CommonPayment common = null;
 
	/**
	 * Конструктор
	 * @param fac фабрика типов
	 * @param pay расчетные данные
	 * @param dec декларация
	 * @param ware товар
	 * @param sub номенклатура
	 * @param pt тип платежа
	 */
	public SpecialDuty2(TypeFactory fac, CustomerPayments pay, 
			Instance dec, Instance ware, Instance sub, Instance pt,
			CommonPayment common) {
		super(fac, pay, sub, pt);
		this.dec = dec;
		this.ware = ware;
		this.common = common;
	}

	@Override
	public List<Instance> compute() {
		//Расчитывает по спецификации основе			
		Type payment = getTypeFactory().getType(getCustomerPayment().getPaymentTypeName());
		// платеж 
		Instance duty = payment.newInstance();
		// The payment is registered before its fields are set, so it sits at index 0 of
		// getPayments(), which computeSum reads back.
		addPayment(duty);
		
		setFeatureAlpha("ИУ");
		setModeCode(duty);

		// определить базу, ставку и валюту базы исходя из единицы измерения и специфической ставки
		String unitCode = (String)Util.get(getSubNomenclature(), "unitCode");
		// единица измерения
		Instance un = getInstance(getTypeFactory(), "UnitClassifier", unitCode, dec); 		
		
		// defineAmount returns two quantities: the basis stored on the payment, and the result
		// amount that is actually multiplied by the rate here.
		Amount amObj = defineAmount(dec, ware, un, common);
		double resBasis = amObj.getAmount();
		double amount = amObj.getResultAmount();
		Util.set(duty, new Double(resBasis), "basis");					
		Float factor = (Float)Util.get(getSubNomenclature(), "factor");
		//Проверяем, нужно ли учитывать коэффициент
		Feature fePay = getCustomerPayment().getCurrentDutyFeature();
		if (fePay != null)
		{
			Instance feIn = fePay.getFeature();
			Float factorFe = (Float)Util.get(feIn, "factor");
			// A missing or zero feature factor leaves the nomenclature rate unchanged rather than
			// zeroing it.
			if (factorFe != null && factorFe.floatValue() != 0)
			{
				// Multiplying BigDecimals built from strings keeps decimal digits exact before
				// narrowing back to Float; e.g. 0.1 × 3 gives 0.3 rather than a binary
				// approximation.
				BigDecimal d = (new BigDecimal(factor.toString()));
				d = d.multiply(new BigDecimal(factorFe.toString()));
				factor = new Float(d.floatValue());								
			}
		}
		// The stored rate already includes the feature factor, so computeSum, which reads it back,
		// must not apply the factor again.
		Util.set(duty, new Double(factor.toString()), "rate");
		String rateCurrency = (String)Util.get(getSubNomenclature(), "currencyCode");
		Util.set(duty, rateCurrency, "currency.code");		
		//добавляем в поле "Единица валюты" 
		Instance currIn = getInstance(getTypeFactory(),"CurrencyClassifier", rateCurrency, dec);
		String unit = PaymentUtil.defineCurrencyName(currIn);							
		Util.set(duty, unit, "unit");
		
		//получим общу сумму
		BigDecimal res = (new BigDecimal(factor.toString())).multiply(new BigDecimal(new Double(amount).toString()));
		//если валюта отличается от базовой, нужно перевести
		Double am = defineSum(res, rateCurrency, CurrencyUtil.getDefaultCurrencyCode(dec));
		// The sum is rate times result amount, converted from the rate currency into the
		// declaration's default currency; e.g. rate 2.5 × 40 units = 100 in the rate currency
		// before conversion.
		Util.set(duty, am, "paymentSum");
		
		Util.set(duty, unitCode, "rateTNVEDQualifierCode.code");
		return getPayments();
	}

	@Override
	public void computeSum() {
		//сумма платежа расчитывается по базе и ставки						
		Double amount = (Double)Util.get(getPayments().get(0), "basis");
		// For unit 251 the basis is divided by 0.75 here, as in defineAmount.
		if ("251".equalsIgnoreCase((String)Util.get(getPayments().get(0), "rateTNVEDQualifierCode.code")) && amount != null) {
			BigDecimal d = MathUtil.divideAsIs(new BigDecimal(amount + ""), new BigDecimal("0.75"));
			amount = new Double(d.setScale(d.compareTo(new BigDecimal("0.01")) >= 0 ? 2 : 4, BigDecimal.ROUND_HALF_UP).doubleValue());
		}
		// Recomputes from the stored basis, not from the result amount used in compute, so edited
		// basis or rate values on the payment take effect here.
		Double factor = (Double)Util.get(getPayments().get(0), "rate");
		//получим общу сумму
		BigDecimal res = (new BigDecimal(factor.toString())).multiply(new BigDecimal(String.valueOf(amount)));
		String rateCurrency = (String)Util.get(getPayments().get(0), "currency.code");
		//если валюта отличается от базовой, нужно перевести
		Double am = defineSum(res, rateCurrency, CurrencyUtil.getDefaultCurrencyCode(dec));
		Util.set(getPayments().get(0), am, "paymentSum");
	}

	@Override
	public Feature getFeature() {
		return getCustomerPayment().getCurrentDutyFeature();
	}

	@Override
	public String getPrefix() {
		return "special2";
	}


	@Override
	public short getGroupPayment() {
		return 4;
	}

	@Override
	public short getSpecificType() {
		return 2;
	}
}
