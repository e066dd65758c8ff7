/*
 * Builds and prices surcharge records for customs declarations. fillSurcharges splits each
 * selected ware's deferred payments into periods bounded by refinancing-rate changes and
 * calculated payment dates, and computeSurcharge prices a period as rate × basis × days / 36000.
 * defineRefRate and getRefRateChanges query the RefinancingRateClassifier type through its "OnOff"
 * filter by example. applySurchargeDate moves the start date of every surcharge and recomputes
 * those that already have an end date.
 */
package com.torvaren.customs.utils;

import static com.torvaren.customs.util.Util.addDays;
import static com.torvaren.customs.util.Util.get;
import static com.torvaren.customs.util.Util.getDaysCountBetweenTwoDates;
import static com.torvaren.customs.util.Util.isEmptyOrNull;
import static com.torvaren.customs.util.Util.isEquals;
import static com.torvaren.customs.util.Util.set;

import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class SurchargeUtil {
	
	//нарачисление
	public static void fillSurcharges(Context ctx, Instance from, Instance to, Set<Short> selectedWares) { 
		Collection<Instance> waresFrom = (Collection) get(from, "wares");
		Collection<Instance> waresTo = (Collection) get(to, "wares");
		Collection<Instance> calculationDetails = (Collection) get(from, "calculationDetalis");
		Collection<Instance> surchargesTo = get(to, "surcharges") == null ? new ArrayList() : ((Collection)get(to, "surcharges"));
		Type surchargesType = ctx.getTypeFactory().getType("DTSurcharges");
		
		Map<String, BigDecimal> basisSumByAllWares = new HashMap();//сумма по полю basis из paymnets в разрезе сипов
		Map<String, BigDecimal> paySumByAllWares = new HashMap();//сумма по полю paymentSum из paymnets в разрезе сип
		Map<String, Map<Date, BigDecimal>> calcDetails = new LinkedHashMap();//payment code -> date -> sum
		
		Date dateC = (Date)get(from, "dateC");
		if (dateC == null)
			return;
		// surchargeDate is dateC plus one day and is set on the target even when the checks below
		// return early; with no dateC nothing is changed.
		Date surchargeDate = addDays(dateC, 1);
		set(to, surchargeDate, "surchargeDate");
		
		if (waresFrom == null || waresFrom.size() < 1 || waresTo == null || waresTo.size() < 1 ||
				calculationDetails == null || calculationDetails.size() < 1)
			return;

		Short index = 1;
		//runs through all wares and count all surcharge with one type of payment across all wares
		for(Instance w : waresFrom){
			Collection<Instance> currPayments = (Collection) Util.get(w, "payments");			
			if (currPayments == null)
				continue;
			for(Instance currPay: currPayments){
				String paymentCode = (String)get(currPay, "mode.code");
				
				// Per payment mode, paid amounts (УР) and deferred bases (ВВ) are summed across
				// all wares. Two wares with ВВ bases 100 and 300 under mode 2010 give 2010 → 400.
				if (isEquals(currPay, "featureCode.code", "УР") && get(currPay, "paymentSum") != null){ // УЖЕ уплачено
					BigDecimal summ = new BigDecimal(get(currPay, "paymentSum")+"");
					if (paySumByAllWares.containsKey(paymentCode))
						summ = summ.add(paySumByAllWares.get(paymentCode));
					paySumByAllWares.put(paymentCode, summ);
				}
				if (isEquals(currPay, "featureCode.code", "ВВ") && get(currPay, "basis") != null){
					BigDecimal summ = new BigDecimal(get(currPay, "basis")+"");
					if (basisSumByAllWares.containsKey(paymentCode))
						summ = summ.add(basisSumByAllWares.get(paymentCode));
					basisSumByAllWares.put(paymentCode, summ);
				}
			}
		}
		
		//filling payments records
		for (Instance in : calculationDetails){
			String paymentCode = (String)get(in, "payment.code");
			Date paymentDate = (Date)get(in, "docDate");
			BigDecimal summ = new BigDecimal(get(in, "sum") + "");
			
			// Details with the same payment code and date are merged, so 50 and 30 on one date
			// become 80.
			if (calcDetails.containsKey(paymentCode) ) {
				Map<Date, BigDecimal> payments = calcDetails.get(paymentCode);
				if (payments.containsKey(paymentDate))
					summ = summ.add(payments.get(paymentDate));
				payments.put(paymentDate, summ);
			}else{
				Map<Date, BigDecimal> payments = new LinkedHashMap();
				payments.put(paymentDate, summ);
				calcDetails.put(paymentCode, payments);
			}
		}
		
		Iterator<Instance> itWaresTo = waresTo.iterator();
		
		for (Instance ware : waresFrom) {
			if (!selectedWares.contains(get(ware, "wareIndex")))
				continue;
			// Target wares are consumed in order, one per selected source ware, so waresTo must
			// list them in the same order and be at least as many as the selected wares.
			Instance wareTo = itWaresTo.next();
			Collection<Instance> payments = (Collection<Instance>) get(ware, "payments");
			if (payments == null || payments.size() < 1)
				continue;
				
			for (Instance pay : payments) {
				String mode = (String) get(pay, "mode.code") == null ? "" : (String)get(pay, "mode.code"); // payment method

				// Only deferred (ВВ) payments get surcharges, and mode 1010 is excluded.
				if (isEquals(pay, "featureCode.code", "ВВ") && !"1010".equals(mode)) {

					// A surcharged mode without calculation details uses an empty map.
					Map<Date, BigDecimal> calcPayments = calcDetails.containsKey(mode) ? calcDetails.get(mode) : new LinkedHashMap<Date, BigDecimal>();
					// Period end dates are the rate changes up to tempImportDate plus calculated
					// payment dates after surchargeDate, without duplicates and sorted.
					List<Date> dates = getRefRateChanges(ctx.getTypeFactory(), surchargeDate, (Date)get(to, "tempImportDate"));
					for (Date date :calcPayments.keySet())
						if (date.after(surchargeDate) && !dates.contains(date))//distinct values
							dates.add(date);
					Collections.sort(dates);
					
					// With surchargeDate 2 March and end dates 10 and 20 March, the periods are
					// 2–10 and 11–20 March, and the final record runs from 21 March to
					// tempImportDate.
					Date startDate = surchargeDate;
					for (Date endDate : dates){
						Instance surcharge = surchargesType.newInstance();
						set(surcharge, wareTo, "ware");
						set(surcharge, index++, "sortIndex");
						set(surcharge, mode, "mode.code");
						set(surcharge, getSurchargeMode(mode), "resultMode.code");
						set(surcharge, startDate, "startDate");
						set(surcharge, endDate, "endDate");
						Double payBasis = (Double)get(pay, "basis");
						if (payBasis == null)
							payBasis = 0.0;
						// The period basis is the mode's paid total less the calculated payments
						// up to endDate, scaled by this ware's share of the mode's total ВВ basis.
						// For example, (1000 − 200) × 100 / 400 = 200. With no total, or a zero
						// total, basis is not set on the record.
						BigDecimal basis = getPaydSum(paySumByAllWares.get(mode), calcPayments, dateC, endDate);
						basis = basis.multiply(new BigDecimal(payBasis+""));
						
						BigDecimal sumOfBasis = basisSumByAllWares.get(mode);
						if (sumOfBasis != null && sumOfBasis.compareTo(BigDecimal.ZERO) != 0){
							basis = basis.divide(sumOfBasis, CurrencyUtil.getDefaultCurrencyScale(from), BigDecimal.ROUND_HALF_UP);
							set(surcharge, basis.doubleValue(), "basis");						
						}
						
						computeSurcharge(ctx, from, surcharge);
						surchargesTo.add(surcharge);
						surcharge.store();
						startDate = addDays(endDate, 1);
					}
					
					//последняя с конечной датой изменения курса
					Instance surcharge = surchargesType.newInstance();
					set(surcharge, wareTo, "ware");
					set(surcharge, index++, "sortIndex");
					set(surcharge, mode, "mode.code");
					set(surcharge, getSurchargeMode(mode), "resultMode.code");
					set(surcharge, startDate, "startDate");
					set(surcharge, get(to, "tempImportDate"), "endDate");
					set(surcharge, 
							new BigDecimal((get(pay, "basis") == null ? 0.0 : get(pay, "basis"))+"")
							.subtract(
									new BigDecimal((get(pay, "paymentSum") == null ? 0.0 : get(pay, "paymentSum"))+""))
									.doubleValue(), "basis");
					// The final period's basis is this payment's basis minus its paymentSum, with
					// nulls taken as 0, so 500 − 120 gives 380.
					computeSurcharge(ctx, from, surcharge);
					surchargesTo.add(surcharge);
					surcharge.store();
				}
			}
		}
	}
	
	//return mode for the calculated surcharge for given payment mode
	private static String getSurchargeMode(String paymentMode) {
		// A four-character mode keeps its first three characters and ends in 3, so "2010" gives
		// "2013"; any other length gives null.
		if (paymentMode.length() == 4)
			return paymentMode.substring(0, 3) + "3";
		else
			return null;
	}
	
	//вычисляет сумму ts с учетом рассчитанных платежей и вычетом их
	private static BigDecimal getPaydSum(BigDecimal basis, Map<Date, BigDecimal> calcPayments, Date outDate, Date paymentDate) {
		// Subtracts each calculated payment dated on or before outDate, or strictly before
		// paymentDate. Basis 1000 with 200 on 5 March and 300 on 15 March, outDate 1 March and
		// paymentDate 10 March, gives 800. A null outDate returns the basis unchanged.
		BigDecimal out = basis;
		if (out == null)
			out = new BigDecimal("0.0");
		if (outDate == null)
			return out;
		
		for (Date calcPaymentDate : calcPayments.keySet()) {
			if (outDate.after(calcPaymentDate) || outDate.equals(calcPaymentDate) || paymentDate.after(calcPaymentDate))
				out = out.subtract(calcPayments.get(calcPaymentDate));
		}
		
		return out;
	}

	public static void applySurchargeDate(Context ctx, Instance decl, Date surchargeDate) {
		set(decl, surchargeDate, "surchargeDate");
		
		Collection<Instance> surcharges = ((Collection)get(decl, "surcharges"));
		if (surcharges == null)
			return;
		for (Instance surcharge : surcharges) {
			set(surcharge, surchargeDate, "startDate");
			// Surcharges without an end date keep their old days, rate and sum.
			if (!isEmptyOrNull(surcharge, "endDate"))
				computeSurcharge(ctx, decl, surcharge);
		}
	}
	
	public static void computeSurcharge(Context ctx, Instance decl, Instance surcharge) {
		TypeFactory typeFactory = ctx.getTypeFactory();
		
		Date startDate = (Date) get(surcharge, "startDate");
		Date endDate = (Date) get(surcharge, "endDate");
		
		if (startDate == null || endDate == null)
			return;

		// Negative spans are clamped to 0 days.
		Integer numberDays = getDaysCountBetweenTwoDates(endDate, startDate);
		if (numberDays < 0)
			numberDays = 0;
		set(surcharge, numberDays, "numberDays");
		
		// Only the rate in force on startDate is used, which is why fillSurcharges cuts periods at
		// rate changes.
		Float rate = defineRefRate(typeFactory, startDate);		
		set(surcharge, rate, "rate");
		
		Double basis = (Double) get(surcharge, "basis");
		
		// Without a rate or basis the record keeps its earlier paymentSum, though rate and days
		// are already updated.
		if (rate == null || basis == null || numberDays == null) 
			return;
		
		BigDecimal res = new BigDecimal(rate+"");
		res = res.multiply(new BigDecimal(basis+""));
		res = res.multiply(new BigDecimal(numberDays+""));

		// Rate 12, basis 1000 and 30 days give 12 × 1000 × 30 / 36000 = 10, rounded to the
		// declaration's currency scale.
		res = MathUtil.divide(res, new BigDecimal("36000"), CurrencyUtil.getDefaultCurrencyScale(decl));
			
		set(surcharge, res.doubleValue(), "paymentSum");
	}
	
	//searching rate
	public static Float defineRefRate(TypeFactory fac, Date date) { 
		Type typeRef = fac.getType("RefinancingRateClassifier");
		Instance curr = typeRef.newInstance();
		
		Date convDate = date;
		
		// Both bounds of the example are the same date, so the filter looks for the classifier row
		// covering that day.
		Util.set(curr, convDate, "onDate");
		Util.set(curr, convDate, "offDate");
		
		Collection col = ((PredictableType)typeRef).filterByExample("OnOff", curr).getInstances();
		// No match, or several matches, gives null rather than picking one.
		if (col.size() != 1) 
            return null;

		Instance refRate = (Instance)col.iterator().next();
		
		return (Float) get(refRate, "rate");
	}
	
	//список дат, в которые меняется REFRATE из указанного периода
	public static List<Date> getRefRateChanges(TypeFactory fac, Date startDate, Date endDate) {
		List<Date> result = new ArrayList<Date>();
		
		// With either bound null, the result is an empty list; it is a mutable ArrayList that
		// fillSurcharges appends to.
		if (startDate == null || endDate == null)
			return result;
		
		Type typeRef = fac.getType("RefinancingRateClassifier");
		
		Instance curr = typeRef.newInstance();
		// The bounds are crossed, offDate = startDate and onDate = endDate, to select the rows
		// overlapping the period.
		Util.set(curr, startDate, "offDate");
		Util.set(curr, endDate, "onDate");
		
		Collection<Instance> col = ((PredictableType)typeRef).filterByExample("OnOff", curr).getInstances();
		
		for (Instance refRate:col) {
			Date refRateDate = (Date) get(refRate, "offDate");
			// A row's offDate counts as a change date only when it falls before endDate.
			if (refRateDate.before(endDate))
				result.add(refRateDate);
		}
		
		return result;
	}
}
