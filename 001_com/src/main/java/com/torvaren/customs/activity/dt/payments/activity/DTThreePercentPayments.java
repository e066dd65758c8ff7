/*
 * Adds 3% surcharge payments to the wares of the session form's declaration and rebuilds its
 * calculationDetalis totals. For each ware, qualifying payments get a feature code. Unless month2
 * is 34, each also gets a new 3% copy that is added to the ware's payments and the declaration's
 * payments. Non-exempt amounts are summed per mode code into map. Existing details either are
 * deleted or are summed into mapB. For each mode in map, a detail holding the map total minus the
 * mapB total is then added when it is positive.
 */
package com.torvaren.customs.activity.dt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Расчет дополнительных 3-х % сборов по платежам товаров декларации
 * и формирование по ним записей calculationDetalis декларации.
 */

public class DTThreePercentPayments implements Activity, PaymentConstants {
	
	/**
	 * Per-mode surcharge totals; being a TreeMap, the new detail records are created in ascending
	 * mode-code order.
	 */
	private final Map<String, Double> map = new TreeMap<String, Double>();
	/**
	 * Per-mode sums of the existing calculationDetalis records that are kept.
	 */
	private final Map<String, Double> mapB = new HashMap<String, Double>();

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		String month1Str = param.getParameterValue("month1");
		String month2Str = param.getParameterValue("month2");
		String rateUseDateStr = param.getParameterValue("rateUseDate");
		String numberDaysStr = param.getParameterValue("numberDays");
		String numberStagesStr = param.getParameterValue("numberStages");
		Form form = (Form) ctx.getSessionObject("_form");
		Instance dec = form.getInstance();
		
		try {
			Integer month1 = Integer.parseInt(month1Str);
			Integer month2 = Integer.parseInt(month2Str);
			// Only 1 <= month1 <= month2 <= 34 is processed; anything else returns with nothing
			// changed. Non-numeric month values reach the NumberFormatException handler at the
			// end.
			if (month2 < month1 || month2 > 34 || month1 < 1) {
				return;
			}

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			Date rateUseDate = null;
			Integer numberDays = null;
			Integer numberStages = null;
			
			// An unparsable date, day count or stage count stays null and is written as null into
			// the new payments.
			try {
				rateUseDate = dateFormat.parse(rateUseDateStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				numberDays = Integer.parseInt(numberDaysStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				numberStages = Integer.parseInt(numberStagesStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Collection<Instance> wares = (Collection<Instance>)Util.get(dec, "wares");
			Collection<Instance> declPayments = (Collection<Instance>)Util.get(dec, "payments");
			for(Instance ware: wares) {
				
				Collection<Instance> payments = (Collection<Instance>) Util.get(ware, "payments");
				
				List<Instance> list = new LinkedList<Instance>();
				
				for (Instance payment: payments) {

					// Existing 3% entries that carry numberMonths are not used as a base for
					// another surcharge.
					if(new Double("3").equals(Util.get(payment, "rate")) && "%".equals(Util.get(payment, "unit")) && !Util.isEmptyOrNull(payment, "numberMonths")) {  //3-х % сборы
						continue;
					}
					Double basis = (Double) Util.get(payment, "paymentSum");
					if(!"1010".equals(Util.get(payment, "mode.code")) && basis != null && basis > 0) {
						
						String modeCode = (String) Util.get(payment, "mode.code");
						if(!modeCode.endsWith("0")) {
							continue;
						}
						
						
						BigDecimal res = null;
						
						// With month2 of 34, the payment is marked "ВУ", its whole paymentSum
						// counts, and no new payment is created.
						if(month2 == 34) {
							
							Util.set(payment, "ВУ", "featureCode.code");
							res = BigDecimal.valueOf((Double) Util.get(payment, "paymentSum"));
						} else {
							
							Util.set(payment, "УР", "featureCode.code");
							// Amount is basis*3*month2/100 at the default currency scale. Example:
							// basis 200 and month2 5 give 3000/100 = 30.
							res = BigDecimal.valueOf(basis).multiply(new BigDecimal(3)).multiply(new BigDecimal(month2));
							res = MathUtil.divide(res, new BigDecimal(100), CurrencyUtil.getDefaultCurrencyScale(dec));
							
							//создаем новый платеж					
							Instance newPayment = payment.getType().newInstance();
							Util.copyWithoutRef(payment, newPayment);
							// Only an explicit false exemption gives "ВВ"; a null or true
							// exemption gives "УН".
							if(Util.get(payment, "exemption") != null && (Boolean)Util.get(payment, "exemption") == false) {
								Util.set(newPayment, "ВВ", "featureCode.code");
							} else {
								Util.set(newPayment, "УН", "featureCode.code");
							}
							Util.set(newPayment, new Double("3"), "rate");
							Util.set(newPayment, "%", "unit");
							Util.set(newPayment, "x", "rate2");
							Util.set(newPayment, basis, "basis");
							Util.set(newPayment, res.doubleValue(), "paymentSum");
							Util.set(newPayment, numberDays, "numberDays");
							Util.set(newPayment, numberStages, "numberStages");
							Util.set(newPayment, month2, "numberMonths");
							Util.set(newPayment, rateUseDate, "rateUseDate");
							
							list.add(newPayment);
						}
												
						// Exempt payments still get their codes and surcharge but are left out of
						// the totals.
						if(Util.get(payment, "exemption") != null && (Boolean)Util.get(payment, "exemption")) {
							continue;
						}
						
						// Totals add up across wares. Example: surcharges of 30 and 12 for mode
						// "2010" give 42.
						if(map.containsKey(modeCode)) {
							
							BigDecimal temp = BigDecimal.valueOf(map.get(modeCode)).add(res);
							map.remove(modeCode);
							map.put(modeCode, temp.doubleValue());
						} else {
							map.put(modeCode, res.doubleValue());
						}
					}
				}
				
				// New payments are added after the inner loop, because adding during the for-each
				// over payments would break its iterator.
				payments.addAll(list);
				declPayments.addAll(list);
				
				//sort
				sortPayments(ware);
			}
			
			Collection<Instance> gB = (Collection<Instance>)Util.get(dec, "calculationDetalis");
			List<Instance> removeGB = new LinkedList<Instance>();
			for(Instance in : gB) {
				
				String modeCode = (String) Util.get(in, "payment.code");
				
				// When month1 is 1, details for modes being recalculated are removed. Otherwise
				// their sums go to mapB, so only the difference is added. Example: map 42 and an
				// existing 30 with month1 2 give a new detail of 12.
				if(month1 == 1 && map.containsKey(modeCode)) {
					removeGB.add(in);
				} else {
					Double sum = (Double) Util.get(in, "sum");
					if(sum == null) {
						continue;
					}
								
					BigDecimal res = BigDecimal.valueOf(sum);
					if(mapB.containsKey(modeCode)) {
						BigDecimal temp = BigDecimal.valueOf(mapB.get(modeCode)).add(res);
						mapB.remove(modeCode);
						mapB.put(modeCode, temp.doubleValue());
					} else {
						mapB.put(modeCode, res.doubleValue());
					}
				}
			}
			
			
			// Removal waits until after the loop over gB so that the collection is not changed
			// while it is iterated; delete also removes the instance itself.
			for(Instance in: removeGB) {
				gB.remove(in);
				in.delete();
			}
			
			//формируем новые записи
			Type gBType = Util.getAttributeType(dec.getType(), "calculationDetalis");
			for(String modeCode :map.keySet()){
				
				BigDecimal temp;
				if(mapB.containsKey(modeCode)) {
					temp = BigDecimal.valueOf(map.get(modeCode)).subtract(BigDecimal.valueOf(mapB.get(modeCode)));
				} else {
					temp = BigDecimal.valueOf(map.get(modeCode));
				}
				
				// Zero or negative differences create no record.
				if(temp.doubleValue() > 0) {
					Instance in = gBType.newInstance();
					Util.set(in, modeCode, "payment.code");
					Util.set(in, temp.doubleValue(), "sum");
					Util.set(in, CurrencyUtil.getDefaultCurrencyCode(dec), "currency.code");					
					Util.set(in, Format.c(Util.get(dec, "declarant.code")), "unp.code");
					// The sortIndex continues after the last entry, at the current size plus 1.
					Util.set(in, (short) (gB.size()+1), "sortIndex");
					gB.add(in);
				}				
			}
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}		
	}
	
	/**
	 * Sorts the ware's payments with PaymentsComparable, renumbers sortIndex from 1 in that order,
	 * and sets the sorted list back as the ware's payments.
	 */
	private void sortPayments(Instance ware) {
		Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
		if(col == null) {
			return;
		}
		List<Instance> list = new ArrayList<Instance>();
		list.addAll(col);
		Collections.sort(list, new PaymentsComparable());
		Short ind = 1;
		for (Instance in: list) {
			Util.set(in, ind++, "sortIndex");
		}
		Util.set(ware, list, "payments");
	}
}
