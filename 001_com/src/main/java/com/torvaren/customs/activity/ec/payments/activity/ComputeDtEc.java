/*
 * Recomputes advance payment rows for an express-control declaration. For each individual waybill
 * it drops the existing "ecWaybillPayments" rows. When the waybill's customs cost or gross weight
 * exceeds its limit, it adds a 6010 row and a fixed 1070 row. The per-waybill amounts are summed
 * into two declaration-level "ECCalculationDetails" rows, which replace the declaration's previous
 * "calculationDetalis". The declaration form is read from the context two levels up, and the
 * resulting collection is published as "_form" in this context's session. Nothing is recomputed
 * when the declaration has no EUR exchange rate.
 */
package com.torvaren.customs.activity.ec.payments.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;

public class ComputeDtEc implements Activity {
	/**
	 * Per-waybill cost threshold, multiplied by the EUR exchange rate before it is compared with
	 * customCost.
	 */
	private final BigDecimal limitOfCurrencyAmount  = new BigDecimal(1000); // 1000 Euro
	private final BigDecimal limitWeight = new BigDecimal(31); // 31 кг
	/**
	 * Percent applied to the cost excess; the calculation multiplies it by 0.01.
	 */
	private final BigDecimal fixedRateForCost = new BigDecimal(15); // 15 % и не менее 2 евро с 1 кг веса
	/**
	 * Euros per kilogram of excess weight, multiplied by the EUR rate so the weight-based sum
	 * comes out in the same currency as the cost-based one.
	 */
	private final BigDecimal fixedRateForWeight = new BigDecimal(2); // 15 % и не менее 2 евро с 1 кг веса
	
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		
		// The declaration form is held in the grandparent context's session, not in this one,
		// whose "_form" is overwritten at the end.
		Form decForm = (Form) ctx.getParent().getParent().getSessionObject("_form");
		Instance declaration = decForm.getInstance();
		
		Collection<Instance> individualWaybills = Util.getCollection(declaration, "individualWaybill");
		Collection<Instance> calculationDetalis = Util.getCollection(declaration, "calculationDetalis");

		TypeFactory factory = TypeFactory.newInstance();
		// курс в Евро
		Double euroExchangeRate = (Double) Util.get(declaration, "currencyExchangeEUR.currency");
		// Without a EUR rate neither the cost threshold nor the weight charge can be converted, so
		// all existing rows stay untouched and the form just wraps the current collection.
		if (euroExchangeRate != null) {
			// Example: a rate of 90.0 gives limitCost = 1000 × 90.0 = 90000.0. The rate goes
			// through its String form so the BigDecimal holds the digits as printed, not the
			// binary double.
			BigDecimal limitCost = this.limitOfCurrencyAmount.multiply(new BigDecimal(euroExchangeRate.toString()));// в рублях
			BigDecimal zero = BigDecimal.ZERO;
			
			// sortIndex is not changed inside the waybill loop, so every waybill row is stored
			// with 1.
			short sortIndex = 1;
			if (individualWaybills != null && !individualWaybills.isEmpty()) {
				// суммы к оплате по всей декларации
				BigDecimal paymentSumForDeclaration = BigDecimal.ZERO;
				
				// просчитываем авансовые платежи по каждой накладной
				BigDecimal sumForDeclaration1070 = BigDecimal.ZERO;
				for (Instance waybill : individualWaybills) {
					Collection<Instance> calculationDetalisFromWaybill = Util.getCollection(waybill, "ecWaybillPayments");
					
					// удаление авансовых платежей по накладной, если такие имеются
					if (calculationDetalisFromWaybill != null && !calculationDetalisFromWaybill.isEmpty()) {
						// Old rows are deleted before the null checks below. A waybill that is
						// then skipped (no cost, no weight, or within both limits) ends up with no
						// payment rows at all.
						for (Iterator<Instance> iter = calculationDetalisFromWaybill.iterator(); iter.hasNext();) {
							Instance in = iter.next();
							in.delete();
						}
						// delete() is called on each old row, and clear() then drops them from the
						// waybill's collection so only the new rows remain.
						calculationDetalisFromWaybill.clear();
					}
					
					Double customCost = (Double) Util.get(waybill, "customCost");// таможенная стоимость
					if (customCost == null) {
						continue;
					}
					
					Double grossWeight = (Double) Util.get(waybill, "grossWeight");// вес брутто
					if (grossWeight == null) {
						continue;
					}
					
					// Both bases are rounded to 2 decimals, half-up, and a value of zero or below
					// means that limit is not exceeded. Example: customCost 100000.0 against
					// 90000.0 gives 10000.00, and grossWeight 40.0 gives 40 − 31 = 9.00.
					BigDecimal baseFromCost = (new BigDecimal(customCost.toString())).subtract(limitCost).setScale(2, BigDecimal.ROUND_HALF_UP);
					BigDecimal baseFromWeight = (new BigDecimal(grossWeight.toString())).subtract(limitWeight).setScale(2, BigDecimal.ROUND_HALF_UP);
					// A waybill is charged only when at least one base is positive; a base exactly
					// at the limit counts as not exceeded.
					if (baseFromCost.compareTo(zero) <= 0 && baseFromWeight.compareTo(zero) <= 0) {
						// наложение платежей не потребуется
						continue;
					}
					
					// вычесляем сумму платежа по разнице от таможенной стоимости
					BigDecimal paymentSumFromCost = baseFromCost
							.multiply(this.fixedRateForCost)
							.multiply(new BigDecimal("0.01"))
							.setScale(2, BigDecimal.ROUND_HALF_UP);
					
					// вычесляем сумму платежа по разнице от веса брутто
					BigDecimal paymentSumFromWeight = baseFromWeight
							.multiply(this.fixedRateForWeight)
							.multiply(new BigDecimal(euroExchangeRate.toString()))
							.setScale(2, BigDecimal.ROUND_HALF_UP);
					
					Instance waybillPayments6010 = factory.getType("ECWaybillPayments").newInstance();
					Util.set(waybillPayments6010, sortIndex, "sortIndex");
					Util.set(waybillPayments6010, "6010", "mode.code");
					Util.set(waybillPayments6010, "933", "currency.code"); // Руб.
					Util.set(waybillPayments6010, "933", "PaymentCurrencyCode.code"); // Руб.
					// если сумма платежа по разнице от таможенной стоимости
					// не меньше, чем по разнице от веса брутто, то платеж
					// считается как 15 % от превышения таможенной стоимости,
					// иначе как 2 евро с 1 кг превышения веса брутто
					if (paymentSumFromCost.compareTo(paymentSumFromWeight) >= 0) {
						Util.set(waybillPayments6010, paymentSumFromCost.doubleValue(), "paymentSum");
						paymentSumForDeclaration = paymentSumForDeclaration.add(paymentSumFromCost);
						Util.set(waybillPayments6010, baseFromCost.doubleValue(), "basis");
						Util.set(waybillPayments6010, new Double(15), "rate");
						Util.set(waybillPayments6010, "%", "unit");
						Util.set(waybillPayments6010, "933", "currency.code");
						Util.set(waybillPayments6010, "", "unitAdd.code");
						Util.set(waybillPayments6010, "", "unitAdd.short");
						
					} else {
						Util.set(waybillPayments6010, paymentSumFromWeight.doubleValue(), "paymentSum");
						paymentSumForDeclaration = paymentSumForDeclaration.add(paymentSumFromWeight);
						Util.set(waybillPayments6010, baseFromWeight.doubleValue(), "basis");
						Util.set(waybillPayments6010, new Double(2), "rate");
						Util.set(waybillPayments6010, "*", "unit");
						Util.set(waybillPayments6010, "166", "unitAdd.code");
						Util.set(waybillPayments6010, "КГ", "unitAdd.short");
						// The weight branch blanks the currency code set above and fills the
						// additional unit fields, while the cost branch keeps 933 and blanks them.
						Util.set(waybillPayments6010, "", "currency.code");
					}

					// 1070
					Instance waybillPayments1070 = factory.getType("ECWaybillPayments").newInstance();
					Util.set(waybillPayments1070, sortIndex, "sortIndex");
					Util.set(waybillPayments1070, "1070", "mode.code");
					Util.set(waybillPayments1070, "933", "currency.code"); // Руб.
					Util.set(waybillPayments1070, "933", "PaymentCurrencyCode.code"); // Руб.
					// Every charged waybill gets a fixed 1070 amount of 10 whatever its cost or
					// weight, so the declaration's 1070 total is 10 × the number of charged
					// waybills.
					Util.set(waybillPayments1070, new Double(10), "paymentSum");
					sumForDeclaration1070 = sumForDeclaration1070.add(new BigDecimal(10));
					Util.set(waybillPayments1070, "*", "unit");
					Util.set(waybillPayments1070, new Double(10), "rate");
					
					// The new rows go into the same collection that was emptied above, so they now
					// belong to this waybill.
					calculationDetalisFromWaybill.add(waybillPayments6010);
					calculationDetalisFromWaybill.add(waybillPayments1070);
				}
				
				// удаление авансовых платежей по декларации, если такие имеются
				if (calculationDetalis != null && !calculationDetalis.isEmpty()) {
					// Declaration-level rows are removed only here, on the path with a EUR rate
					// and at least one waybill; on the other paths they stay as they were.
					for (Iterator<Instance> iter = calculationDetalis.iterator(); iter.hasNext();) {
						Instance calculationDetali = iter.next();
						calculationDetali.delete();
					}
					calculationDetalis.clear();
				}
				
				// When no waybill was charged, the declaration is left with no calculation rows at
				// all.
				if (paymentSumForDeclaration.compareTo(BigDecimal.ZERO) > 0) {
					// 6010
					Instance calculationDetail = factory.getType("ECCalculationDetails").newInstance();
					Util.set(calculationDetail, paymentSumForDeclaration.doubleValue(), "sum");
					Util.set(calculationDetail, "6010", "payment.code");
					Util.set(calculationDetail, "933", "currency.code");
					Util.set(calculationDetail, sortIndex, "sortIndex");
					calculationDetalis.add(calculationDetail);
					
					// 1070
					Instance calculationDetail1070 = factory.getType("ECCalculationDetails").newInstance();
					Util.set(calculationDetail1070, sumForDeclaration1070.doubleValue(), "sum");
					Util.set(calculationDetail1070, "1070", "payment.code");
					Util.set(calculationDetail1070, "933", "currency.code");
					// The post-increment stores 1, the same sortIndex as the 6010 row.
					Util.set(calculationDetail1070, sortIndex++, "sortIndex");
					calculationDetalis.add(calculationDetail1070);
				}
			}
		}
		
		// Runs on every path and wraps whatever calculationDetalis holds now: the freshly built
		// rows, or the untouched ones when there is no rate or no waybill.
		CollectionForm form = new CollectionForm(calculationDetalis, factory.getType("ECCalculationDetails"));
		ctx.putSessionObject("_form", form);
	}
}
