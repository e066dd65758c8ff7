/*
 * Recomputes the automatic transport payment of a ware. createJSON runs the inherited handling,
 * calls compute only when exactly one instance came back, and always adds a reload script. compute
 * picks the rate date, finds or creates the ware's payment with the mode code for its kind, and
 * fills in its fixed group, currency and feature code. It then looks up USRatesClassifier rates by
 * category and standard at that date and chooses the sum by rate count, weight and vehicle age.
 */
package com.torvaren.customs.controls.us;

import com.torvaren.customs.controls.SynchronizeControl;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class ComputePayments extends SynchronizeControl {
	@Override
	protected void createJSON(Collection<Instance> col, Parameters param,
			String name) throws Exception {
		
		super.createJSON(col, param, name);
		
		// ----== пересчитываем автоматически платежи
		if (col.size() == 1) {
			Form f = (Form) current.getSessionObject("_form");
			compute(current, f.getInstance());
		}
		definition.addRunAfter("getTop().work.workInside.location.reload(true)");
	}
	
	public static void compute(Context ctx, Instance ware) {		
		
		TypeFactory fac = ctx.getTypeFactory();
		Instance decl = (Instance) Util.get(ware, "declaration");
		
		Date rateDate = null;  // Дата для применения тарифов
		//Либо дата "Декларации", либо "Дата регистрации или вступления в силу" 
		if ("КС".equals(Util.get(decl,"CorrectionKind"))) {
			rateDate = (Date)Util.get(decl,"applyRateDate");
		} else {  
			rateDate = (Date)Util.get(decl,"declarationDate");
		}
		
		// ----== если не заполнены определенные поля – выходим
		if (Util.isEmptyOrNull(ware, "transpCategory.code") || Util.isEmptyOrNull(ware, "UTRate.standard")) {
			return;
		}
		
		// ----== определяем какой платеж нужно - для физлица или обычный
		boolean isFL = (Util.instanceOf(ware, "DTUSFLWare") || Util.instanceOf(ware, "DTEDUSFLWare")); 
		Instance payment = null;
		// DTUSFLWare and DTEDUSFLWare wares use mode 9120 and all others use 9130; the first
		// existing payment with that mode is reused.
		String paymentCode = isFL ? "9120" : "9130";
		Collection<Instance> pays = (Collection<Instance>) Util.get(ware, "payments");
		
		for (Instance pay:pays) {
			if (paymentCode.equals(Util.get(pay, "mode.code"))) {
				payment = pay;
				break;
			}
		}
		// ----== если автоплатежа нет, создадим его
		if (payment == null) {
			Type paymentType = fac.getType("DTUSCustomPaymentsCalculation");
			payment = paymentType.newInstance();
			Util.set(payment, paymentCode, "mode.code");
			// A new payment joins the ware's payments collection before its fields are set.
			pays.add(payment);
		}
		Util.set(payment, new Short((short) 7), "groupPayment");
		Util.set(payment, CurrencyUtil.getDefaultCurrencyCode(rateDate), "PaymentCurrencyCode.code");		
		Util.set(payment, "ИУ", "featureCode.code");		
		
		String category = (String) Util.get(ware, "transpCategory.code");		
		String standard = (String) Util.get(ware, "UTRate.standard");		
		
		Type type = fac.getType("USRatesClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, category, "categoryCode");
		Util.set(ex, standard, "standard");		
		Util.set(ex, rateDate, "onDate");
		Util.set(ex, rateDate, "offDate");		
		
		Collection<Instance> rates = ((PredictableType)type).filterByExample("OnOffEquals", ex).getInstances();
		//Дата выпуска автомобиля
		Date issueDate = (Date)Util.get(ware, "utAutoDateIssue");
		Double weight = (Double)Util.get(ware, "exciseQuantity");
		Double paymentSum = null;
		// ----== ставка одна
		if (rates.size() == 1) {
			Instance utRate = rates.iterator().next();
			// With one rate, the sum is set only when both the issue date and the rate date exist;
			// otherwise the payment keeps its earlier sum.
			if (!Util.isEmptyOrNull(ware, "utAutoDateIssue") && rateDate != null) {
				if (isThreeYearsOrLess(issueDate, rateDate)) {				
					paymentSum = (Double) Util.get(utRate, "coefficLess3");
				} else {
					paymentSum = (Double) Util.get(utRate, "coefficMore3");							
				}
				Util.set(payment, paymentSum, "paymentSum");
			}
		// ----== ставок две
		} else if (rates.size() == 2 && weight != null) {
			// ----== ищем нужную ставку по весу
			for (Instance utRate:rates) {
				// ----== вес больше 2.5
				if (weight > 2.5 && (Double)Util.get(utRate, "coefficLess3") == 6534) {
					if (!Util.isEmptyOrNull(ware, "utAutoDateIssue") && rateDate != null) 
						if (isThreeYearsOrLess(issueDate, rateDate)) {				
							paymentSum = (Double) Util.get(utRate, "coefficLess3");
						} else {
							paymentSum = (Double) Util.get(utRate, "coefficMore3");							
						}					
					break;
				// ----== вес не больше 2.5
				} else if (weight <= 2.5 && (Double)Util.get(utRate, "coefficLess3") == 4083.7) { 
					if (!Util.isEmptyOrNull(ware, "utAutoDateIssue") && rateDate != null) 
						if (isThreeYearsOrLess(issueDate, rateDate)) {				
							paymentSum = (Double) Util.get(utRate, "coefficLess3");
						} else {
							paymentSum = (Double) Util.get(utRate, "coefficMore3");							
						}
					break;
				} 
					
			}
			// Here the sum is written even when it stayed null, for example with no issue date or
			// no matching rate, which clears any earlier sum.
			Util.set(payment, paymentSum, "paymentSum");				
		} 
			
		// Once past the early return, the payment is stored whatever the rate count, even when
		// only the fixed fields changed.
		payment.store();		
	}
	/**
	 * Counts full years from date1 to date2, less one when date2 falls on or before date1's month
	 * and day. For example, 2020-05-10 to 2023-05-10 gives 3 minus 1 = 2, so true, while
	 * 2020-05-10 to 2023-05-11 gives 3, so false.
	 */
	private static boolean isThreeYearsOrLess(Date date1, Date date2) {
		Calendar cal1 = getCalendar(date1);
		Calendar cal2 = getCalendar(date2);
		int diff = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR);
		if (cal1.get(Calendar.MONTH) > cal2.get(Calendar.MONTH) ||
			(cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.DAY_OF_MONTH) >= cal2.get(Calendar.DAY_OF_MONTH))) {
			diff--;
		}
		if (diff < 3)
			return true;		
		return false;
	}

	private static Calendar getCalendar(Date date) {
		// Calendar.getInstance uses the default time zone and locale, so year, month and day are
		// read in that zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
}
