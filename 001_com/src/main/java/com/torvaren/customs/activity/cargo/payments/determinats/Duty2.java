/*
 * Builds the specific-rate duty records for one ware. The rate from the sub-nomenclature is
 * multiplied by a quantity from defineAmount and converted by defineSum into the declaration's
 * default currency. compute adds records only when the customer payment has a current duty
 * feature, and appends them through addPayment in a fixed order: an exemption record for feature
 * code 2, the main record, an optional processing-share record, then an optional trailer record.
 * computeSum later recomputes the sum of the first record from its stored basis and rate. The epi,
 * checkProcessing and common fields are set before compute and steer the quantity, the processing
 * branch and the warnings.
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
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class Duty2 extends AbstractPayment {

	/**
	 * Declaration and ware read for classifier lookups and for the country, privilege and mode
	 * checks; dec also supplies the default currency code and scale.
	 */
	private Instance dec = null;
	private Instance ware = null;
	
	/**
	 * Passed to defineAmount; compute(Boolean) or setEpi sets it before the calculation runs.
	 */
	private Boolean epi = false;
	/**
	 * When true, compute may add a processing-share record for wares with main mode 40 after
	 * preceding mode 21.
	 */
	private boolean checkProcessing = false;
	/**
	 * Receives the zero processing cost warning; when null, that warning is skipped.
	 */
	private CommonPayment common = null;
	
	public Duty2(TypeFactory fac,CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt) {
		super(fac, pay, sub, pt);
		this.dec = dec;
		this.ware = ware;
	}

	/**
	 * Full constructor used by the combining classes; the short one leaves checkProcessing false
	 * and common null.
	 */
	public Duty2(TypeFactory fac,CustomerPayments pay, Instance dec, Instance ware, Instance sub, Instance pt, boolean checkProcessing, CommonPayment common) {
		this(fac, pay, dec, ware, sub, pt);
		this.checkProcessing = checkProcessing;
		this.common = common; 
	}

	/**
	 * Stores the flag in epi, so later plain compute calls reuse it.
	 */
	public List<Instance> compute(Boolean isEpi){
		epi = isEpi;
		return this.compute();
	}
	
	@Override
	public List<Instance> compute() {

		Type payment = getTypeFactory().getType(getCustomerPayment().getPaymentTypeName());
		
		// The unit code selects the UnitClassifier entry and is stored as the rate qualifier of
		// the main record.
		String unitCode = (String) Util.get(getSubNomenclature(), "unitCode");
		Instance un = getInstance(getTypeFactory(), "UnitClassifier", unitCode, dec);
		
		// getAmount is the basis written to each record, while getResultAmount is the quantity the
		// rate is multiplied by.
		Amount amObj = defineAmount(dec, ware, un, common, epi);
		
		double resBasis = amObj.getAmount();
		double amount = amObj.getResultAmount();
		
		String rateCurrency = (String) Util.get(getSubNomenclature(), "currencyCode");
		Instance currIn = getInstance(getTypeFactory(), "CurrencyClassifier", rateCurrency, dec);
		String unit = PaymentUtil.defineCurrencyName(currIn);
		
		// vt and ir both require a DTWare or KDTWare ware; vt pairs privilege code ВТ with country
		// VN, and ir pairs ИР with IR.
		boolean vt = (Util.instanceOf(ware, "DTWare") || Util.instanceOf(ware, "KDTWare")) && "ВТ".equals(Util.get(ware, "privilege2.code")) && "VN".equals(Util.get(ware, "country.alpha2"));
		boolean ir = (Util.instanceOf(ware, "DTWare") || Util.instanceOf(ware, "KDTWare")) && "ИР".equals(Util.get(ware, "privilege2.code")) && "IR".equals(Util.get(ware, "country.alpha2"));
		
		// Feature code for the main record; it is replaced by УМ when the exemption record for
		// feature code 2 is written.
		String fAlpha = pay.getFeatureAlphaDuty();
		
		Float factor = (Float) Util.get(getSubNomenclature(), "factor");

		Feature fe = getCustomerPayment().getCurrentDutyFeature();
		
		// Without a current duty feature nothing is added, and the list from getPayments is
		// returned as it stands.
		if (fe != null) {
			
			Instance feIn = fe.getFeature();
			String cf = (String) Util.get(feIn, "code");
			
			Instance duty2 = null;
			
			// Feature code 2 adds an exemption record first, so it sits at index 0 and is the
			// record that computeSum and the Duty3 and Duty6 comparisons read. Its rate is the
			// sub-nomenclature factor before the feature factor below is applied.
			if ("2".equals(cf)) {
				duty2 = payment.newInstance();
				
				addPayment(duty2);
				
				setModeCode(duty2);
				Util.set(duty2, new Double(resBasis), "basis");
				Util.set(duty2, rateCurrency, "currency.code");
				Util.set(duty2, new Double(factor.toString()), "rate");
				Util.set(duty2, unit, "unit");
				
				// Both operands go through their string form, so a Float such as 0.3f enters as
				// exactly 0.3 rather than its binary value.
				BigDecimal res = new BigDecimal(factor.toString()).multiply(new BigDecimal("" + amount));
				Double am = defineSum(res, rateCurrency, CurrencyUtil.getDefaultCurrencyCode(dec));
				Util.set(duty2, am, "paymentSum");
				Util.set(duty2, unitCode, "rateTNVEDQualifierCode.code");
				
				Util.set(duty2, "УН", "featureCode.code");
				Util.set(duty2, true, "exemption");
				fAlpha = "УМ"; 
			}
			
			Float factorFe = (Float) Util.get(feIn, "factor");
			
			// A nonzero feature factor scales the rate: factor 0.5 with feature factor 0.8 gives
			// 0.4. A null or zero feature factor leaves the rate unchanged.
			if (factorFe != null && factorFe.floatValue() != 0f) {
				BigDecimal d = new BigDecimal(factor.toString()).multiply(new BigDecimal(factorFe.toString()));
				factor = new Float(d.floatValue());
			}
			
			Instance duty759492 = null;
			Instance duty2316420 = null;
			// For ir, scans the duty collection form for entries of payment types 759492 and
			// 2316420; when a type appears more than once, the last one wins.
			if (ir) {
				CollectionForm cfDuty = pay.getCollectionFormDuty();
				while (cfDuty.hasNext()) {
		 			cfDuty.next();
		 			Instance dutyPay = cfDuty.getInstance();
		 			String paymentTypeCode = (String) Util.get(dutyPay, "paymentTypeCode");
		 			if ("759492".equals(paymentTypeCode)) {
		 				duty759492 = dutyPay;	
		 			} else if ("2316420".equals(paymentTypeCode)) {
		 				duty2316420 = dutyPay;
	 				}
		 		}
			}
			
			Instance duty = payment.newInstance();
			
			addPayment(duty);
			
			Util.set(duty, fAlpha, "featureCode.code");
			
			setModeCode(duty);
			Util.set(duty, new Double(resBasis), "basis");
			Util.set(duty, rateCurrency, "currency.code");
			
			if (ir) {
				// For ir, the main record takes its rate from the 759492 entry, replacing the
				// feature-adjusted factor.
				factor = (Float) Util.get(duty759492, "factor");
			}
			
			Util.set(duty, new Double(factor.toString()), "rate");
			Util.set(duty, unit, "unit");
			
			// Worked case: rate 0.4 and quantity 250 give 100.0 before any currency conversion.
			BigDecimal res = new BigDecimal(factor.toString()).multiply(new BigDecimal("" + amount));
			
			String modeCode = (String) Util.get(duty, "mode.code");
			Boolean isBelarus = ((Util.get(ware, "country.code") != null) && ("112".equals(Util.get(ware, "country.code"))));
			//В белорусских иностранцев тоже есть режим 3800, но сумма у них высчитывается не в валюте платежа.
			if (modeCode != null && ("3800".equals(modeCode)) && (!isBelarus)) {
				
				// For rate currency 840 the product is only rounded half-up to two places, so
				// 36.005 becomes 36.01. Any other currency is first converted by defineSum into
				// the default currency and then divided by pay.getUsd() to two places.
				// PaymentCurrencyCode is set to 840 either way.
				Double am3800 = "840".equals(rateCurrency) ? new Double(res.setScale(2, RoundingMode.HALF_UP).doubleValue()) : new Double(MathUtil.divide(new BigDecimal(defineSum(res, rateCurrency, CurrencyUtil.getDefaultCurrencyCode(dec)).toString()), new BigDecimal(pay.getUsd().toString()), 2).doubleValue());
				Util.set(duty, am3800, "paymentSum");
				Util.set(duty, "840", "PaymentCurrencyCode.code");
			
			} else {
				
				// Other modes, and Belarusian wares in 3800, get the sum from defineSum in the
				// declaration's default currency.
				Double am = defineSum(res, rateCurrency, CurrencyUtil.getDefaultCurrencyCode(dec));
				
				Util.set(duty, am, "paymentSum");
				
			}
			
			Util.set(duty, unitCode, "rateTNVEDQualifierCode.code");
			
			if (checkProcessing) {
				// Only the 40-after-21 mode pair adds the processing-share record; duty2 is null
				// here unless feature code 2 created it.
				if (Util.isEquals(ware, "MainCustomsModeCode.code", "40") && Util.isEquals(ware, "PrecedingCustomsModeCode.code", "21")) {
					addDutyForProcessing(payment, duty, duty2);
				}
			}
			
			if (vt) {
				Util.set(duty, true, "exemption");				
			}
			
			// Adds a trailer record with a zero sum and feature УМ, only for feature alpha УН when
			// neither feature code 2 nor ir applies. It is marked as an exemption only through vt.
			// pay.getFeatureAlphaDuty() is read afresh, so the УМ substitution above does not
			// affect this test.
			if ("УН".equals(pay.getFeatureAlphaDuty()) && (!"2".equals(cf)) && !ir) {
				Instance dutyLast = payment.newInstance();
				addPayment(dutyLast);
				setModeCode(dutyLast);
				Util.set(dutyLast, null, "basis");
				Short gp = 1;
				Util.set(dutyLast, gp, "groupPayment");
				Util.set(dutyLast, null, "currency.code");
				Util.set(dutyLast, null, "rate");
				Util.set(dutyLast, null, "unit");
				Util.set(dutyLast, 0d, "paymentSum");
				Util.set(dutyLast, null, "rateTNVEDQualifierCode.code");
				
				Util.set(dutyLast, "УМ", "featureCode.code");				
				Util.set(dutyLast, false, "exemption");
				
				if (vt) {
					Util.set(dutyLast, true, "exemption");
				}
			}
			
			// The ir trailer reuses the basis and quantity but takes currency, rate and unit code
			// from the 2316420 entry, overwriting the locals used for the main record.
			if (ir) {
				Instance dutyLast = payment.newInstance();
				
				rateCurrency = (String) Util.get(duty2316420, "currencyCode");
				currIn = getInstance(getTypeFactory(), "CurrencyClassifier", rateCurrency, dec);
				factor = (Float) Util.get(duty2316420, "factor");
				unit = PaymentUtil.defineCurrencyName(currIn);
				res = new BigDecimal(factor.toString()).multiply(new BigDecimal("" + amount));
				Double am = defineSum(res, rateCurrency, CurrencyUtil.getDefaultCurrencyCode(dec));
				
				unitCode = (String) Util.get(duty2316420, "unitCode");
				
				addPayment(dutyLast);
				Util.set(dutyLast, "УМ", "featureCode.code");
				
				setModeCode(dutyLast);
				Util.set(dutyLast, new Double(resBasis), "basis");
				Util.set(dutyLast, rateCurrency, "currency.code");
				Util.set(dutyLast, new Double(factor.toString()), "rate");
				Util.set(dutyLast, unit, "unit");
				Util.set(dutyLast, am, "paymentSum");
				Util.set(dutyLast, unitCode, "rateTNVEDQualifierCode.code");

			}
		}
		
		return getPayments();
	}

	/**
	 * Recomputes paymentSum of the first record only, from the basis, rate and currency stored on
	 * it, so changes to those fields are reflected in the sum.
	 */
	@Override
	public void computeSum() {
		
		Double amount = (Double) Util.get(getPayments().get(0), "basis");
		// For unit 251 the basis is divided by 0.75 here, as in defineAmount.
		if ("251".equalsIgnoreCase((String) Util.get(getPayments().get(0), "rateTNVEDQualifierCode.code")) && amount != null) {
			BigDecimal d = MathUtil.divideAsIs(new BigDecimal(amount + ""), new BigDecimal("0.75"));
			// The quotient keeps two decimals when it is at least 0.01 and four below that: basis
			// 3 gives 4.00, and basis 0.006 gives 0.0080.
			amount = new Double(d.setScale(d.compareTo(new BigDecimal("0.01")) >= 0 ? 2 : 4, BigDecimal.ROUND_HALF_UP).doubleValue());
		}
		Double factor = (Double) Util.get(getPayments().get(0), "rate");
		
		BigDecimal res = new BigDecimal(factor.toString()).multiply(new BigDecimal(""+amount));
		
		String rateCurrency = (String) Util.get(getPayments().get(0), "currency.code");
		
		Double am = defineSum(res, rateCurrency, CurrencyUtil.getDefaultCurrencyCode(dec));
		Util.set(getPayments().get(0), am, "paymentSum");
	}

	@Override
	public Feature getFeature() {
		return getCustomerPayment().getCurrentDutyFeature();
	}

	@Override
	public String getPrefix() {
		return "duty2";
	}

	@Override
	public short getGroupPayment() {
		return 1;
	}

	/**
	 * Duty3, Duty4 and Duty6 pass this value to addPayment when they take over these records.
	 */
	@Override
	public short getSpecificType() {
		return 2;
	}

	public Boolean getEpi() {
		return epi;
	}

	public void setEpi(Boolean epi) {
		this.epi = epi;
	}
	
	/**
	 * Adds a record holding the duty scaled by the share of processing cost in the customs cost,
	 * or adds a warning when that processing cost is zero.
	 */
	private void addDutyForProcessing(Type payment, Instance duty, Instance duty2) {
		
		Double g44sum = getProcessingGoodsCost(ware);
		Double cost = (Double) Util.get(ware, "customCost");
		// A missing customs cost counts as zero, which skips the new record.
		if (cost == null) {
			cost = 0.0;
		}
		
		//если поле 44 не пустое и текущая стоимость валюта не нулевая
		if (g44sum > 0 && cost > 0) {
			
			// The share is kept to six places. A processing cost of 2000 over a customs cost of
			// 10000 gives 0.200000, so a duty of 1500 becomes 300 after rounding to the default
			// currency scale.
			BigDecimal rate = MathUtil.divide(new BigDecimal(g44sum.doubleValue()), new BigDecimal(cost.doubleValue()), 6);
			
			BigDecimal paymentSum = new BigDecimal(((Double) Util.get(duty, "paymentSum")).doubleValue());
			paymentSum = paymentSum.multiply(rate);
			paymentSum = paymentSum.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
			
			Instance dutyNew = payment.newInstance();
			
			addPayment(dutyNew);
			
			Util.set(dutyNew, Util.get(duty, "mode.code"), "mode.code");
			Util.set(dutyNew, null, "basis");
			Short gp = 1;
			Util.set(dutyNew, gp, "groupPayment");
			Util.set(dutyNew, null, "currency.code");
			Util.set(dutyNew, new Double(rate.doubleValue()), "rate");
			Util.set(dutyNew, null, "unit");
			Util.set(dutyNew, new Double(paymentSum.doubleValue()), "paymentSum");
			Util.set(dutyNew, null, "rateTNVEDQualifierCode.code");
			
			setSpAndExemption4021(duty, duty2, dutyNew);
			
		} else if (common != null && g44sum.doubleValue() == 0) {
			// The warning names the ware index; the loop below adds it only when no existing
			// message has the same text.
			String strMessage = new StringBuilder("Товар № ").append((Object) Util.get(ware, "wareIndex")).append(". В графе 37 указаны значения 40-21, но стоимость операций переработки не указана или равна нулю.").toString(); 
			boolean messageExists = false;
			List<Message> lm = common.getMessages();
			if (lm != null) {
				for(Message m : lm) {
					if (strMessage.equals(m.getMessage())) {
						messageExists = true;
					}
				}
			}
			if (!messageExists) {
				common.addMessage(new Message(strMessage, 0));
			}
		}
	}
}
