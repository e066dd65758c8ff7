/*
 * Calculates a single fixed duty for a declaration. compute creates one payment whose rate is the
 * subnomenclature factor, in the subnomenclature's currency, and whose sum is that factor
 * converted by defineSum; when the duties feature code is УН it also adds a zero companion
 * payment. computeSum can then spread the first payment's rate evenly over the declaration's
 * wares. Currency conversion and classifier lookup are overridden here to use declaration-date
 * data only.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.PaymentUtil;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.collection.PageableCollection;
import org.configurator.collection.PageableIterator;
import org.configurator.type.PredictableType;

public class Duties1 extends AbstractPayment {

	/**
	 * Declaration used for the currency lookup, the default currency and the ware count.
	 */
	private Instance dec = null;
	/**
	 * Wrapped by getFeature, so addPayment tags every payment with it.
	 */
	private Instance currFeature = null;

	//конструктор одной расчетной формы
	public Duties1(TypeFactory fac, CustomerPayments pay, Instance dec, Instance sub, Instance currFeature,  Instance pt) {
		super(fac, pay, sub, pt);
		this.dec = dec;
		this.currFeature = currFeature;
	}

	public List<Instance> compute() {
		Type payment = getTypeFactory().getType(getCustomerPayment().getPaymentTypeName());
		Instance duties = payment.newInstance();

		addPayment(duties);
		// Runs before any second payment is added, so only the main duty gets the feature code
		// from pay; the companion sets its own.
		setFeatureAlpha(pay.getFeatureAlphaDuties());
		setModeCode(duties);
		Float factor = (Float)Util.get(getSubNomenclature(), "factor");
		Util.set(duties, new Double(factor.toString()), "rate");

		String rateCurrency = (String)Util.get(getSubNomenclature(), "currencyCode");
		Util.set(duties, rateCurrency, "currency.code");
		Instance currIn = getInstance(getTypeFactory(), "CurrencyClassifier", rateCurrency, dec);
		String unit = PaymentUtil.defineCurrencyName(currIn);
		Util.set(duties, unit, "unit");

		Util.set(duties, null, "basis");

		// The sum is the whole factor converted, e.g. factor 100 at a conversion rate of 90 gives
		// 9000 before currency scaling.
		BigDecimal res = new BigDecimal(factor.toString());

		Double am = defineSum(res, rateCurrency, CurrencyUtil.getDefaultCurrencyCode(dec));

		Util.set(duties, am, "paymentSum");

		// For УН, a second payment with no basis, rate or currency and a zero sum is added, with
		// feature code УМ and no exemption.
		if("УН".equals(pay.getFeatureAlphaDuties())) {
			Instance duty2 = payment.newInstance();
			addPayment(duty2);
			setModeCode(duty2);
			Util.set(duty2, null, "basis");
			Util.set(duty2, null, "currency.code");
			Util.set(duty2, null, "rate");
			Util.set(duty2, null, "unit");
			Util.set(duty2, 0.0, "paymentSum");
			Util.set(duty2, null, "rateTNVEDQualifierCode.code");
			Util.set(duty2, "УМ", "featureCode.code");
			Util.set(duty2, false, "exemption");
		}

		return this.getPayments();
	}

	// распределяет ставку поровну между товарами декларации
	public void computeSum() {
		// Needs compute to have run, since the rate and the currency are read from the first
		// registered payment.
		Double factor = (Double)Util.get(this.getPayments().get(0), "rate");

		Collection col = (Collection)Util.get(dec, "wares");
		int count = col.size();
		BigDecimal big = new BigDecimal(factor.toString());
		BigDecimal div = new BigDecimal(count+"");
		// E.g. a rate of 100 over 3 wares gives 33.333... under MathUtil.MATH_CONTEXT, before
		// defineSum converts and rounds it.
		BigDecimal res = big.divide(div, MathUtil.MATH_CONTEXT);

		String rateCurrency = (String)Util.get(this.getPayments().get(0), "currency.code");

		Double am = defineSum(res, rateCurrency, CurrencyUtil.getDefaultCurrencyCode(dec));
		Util.set(this.getPayments().get(0), am, "paymentSum");
	}

	@Override
	public Feature getFeature() {
		return new Feature(null, null, currFeature);
	}

	public String getPrefix() {
		return "duties1";
	}

	public short getGroupPayment() {
		return 0;
	}

	public short getSpecificType() {
		return 2;
	}

	@Override
	protected Double defineSum(BigDecimal res, String rateCurrency, String sumCurrency) {
		Double rate = new Double(1.0d);
		if("978".equals(rateCurrency)) {
			rate = pay.getEurOnDeclDate();
		}
		if("840".equals(rateCurrency)) {
			rate = pay.getUsd();
		}
		res = res.multiply(new BigDecimal(rate.toString()));
		res = res.setScale(CurrencyUtil.getCurrencyScale(sumCurrency), BigDecimal.ROUND_HALF_UP);

		return new Double(res.doubleValue());
	}

	@Override
	protected Instance getInstance(TypeFactory fac, String name, String code, Instance decParam) {
		// Unlike the base version, this always uses declarationDate and ignores applyRateDate.
		Date globalDate = (Date)Util.get(decParam, "declarationDate");

		PredictableType type = (PredictableType)fac.getType(name);
		type.setPageSize(1);

		Instance in = type.newInstance();
		Util.set(in, code, "code");
		Util.set(in, globalDate, "onDate");
		Util.set(in, globalDate, "offDate");
		PageableCollection<Instance> col =  ((PageableCollection)type.filterByExample("OnOff", in).getInstances());

		PageableIterator<Instance> ins =  col.iterator();
		return ins.next();
	}

}
