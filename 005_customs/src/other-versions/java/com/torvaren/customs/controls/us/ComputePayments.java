/*
 * Recomputes one utilization-fee payment line on a goods item, saves it, and then reloads the
 * page. createJSON calls compute only when exactly one record is selected, passing the form
 * instance from the session; the reload script is queued either way. compute picks the rate date,
 * finds or creates the payment, looks up the matching rate row and sets the sum from one of two
 * coefficients chosen by isThreeYearsOrLess.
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

  protected void createJSON(Collection<Instance> col, Parameters param, String definitionName) throws Exception {
    super.createJSON( col, param, definitionName);
    if ( col.size() == 1 ) {
      Form f = (Form) current.getSessionObject("_form");
      compute(current, f.getInstance());
    }
  	definition.addRunAfter("getTop().work.workInside.location.reload(true)");
	}

  public static void compute(Context ctx, Instance ware) {
    TypeFactory fac = ctx.getTypeFactory();
		Instance decl = (Instance) Util.get(ware, "declaration");
		Date rateDate = null;
		if ("КС".equals((String) Util.get(decl, "CorrectionKind"))) {
			rateDate = (Date) Util.get(decl, "applyRateDate");
		} else {
			rateDate = (Date) Util.get(decl, "declarationDate");
		}
    // Without a category or a standard no rate can be looked up, so the method returns before
    // touching the payments.
    if (Util.isEmptyOrNull(ware, "transpCategory.code") || Util.isEmptyOrNull(ware, "UTRate.standard")) {
      return;
    }
		boolean isFL = Util.instanceOf(ware, "DTUSFLWare") || Util.instanceOf(ware, "DTEDUSFLWare");
		Instance payment = null;
    String paymentCode = isFL ? "9120" : "9130";
		Collection<Instance> pays = (Collection<Instance>) Util.get(ware, "payments");
		// The first payment with a matching mode code is reused; a new one is added only when none
		// matches, so repeated runs do not add duplicates.
		for (Instance pay : pays) {
			if (paymentCode.equals((String) Util.get(pay, "mode.code"))) {
				payment = pay;
				break;
			}
		}
		if (payment == null) {
			Type paymentType = fac.getType("DTUSCustomPaymentsCalculation");
      payment = paymentType.newInstance();
			Util.set(payment, paymentCode, "mode.code");
			pays.add(payment);
		}
    Util.set(payment, new Short((short) 7), "groupPayment");
		Util.set(payment, CurrencyUtil.getDefaultCurrencyCode((Date) rateDate), "PaymentCurrencyCode.code");
		Util.set(payment, "ИУ", "featureCode.code");
		String category = (String) Util.get(ware, "transpCategory.code");
		String standard = (String) Util.get(ware, "UTRate.standard");

		Type type = fac.getType("USRatesClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, category, "categoryCode");
		Util.set(ex, standard, "standard");
		
		Util.set(ex, rateDate, "onDate");	
		Util.set(ex, rateDate, "offDate");
		// Both date bounds of the example hold the same rate date, and the result is used only if
		// it has exactly one row.
		Collection<Instance> rates = ((PredictableType) type)
				.filterByExample("OnOffEquals", ex).getInstances();

		if (rates.size() == 1) {

			Instance utRate = rates.iterator().next();
			Double paymentSum = null;
			// With no unique rate, no issue date or no rate date, paymentSum keeps its old value,
			// yet the payment is still stored below.
			if (!Util.isEmptyOrNull(ware, "utAutoDateIssue") && rateDate != null) {
				Date issueDate = (Date) Util.get(ware, "utAutoDateIssue");
				if (isThreeYearsOrLess(issueDate, rateDate)) {
					paymentSum = (Double) Util.get(utRate, "coefficLess3");
				} else {
					paymentSum = (Double) Util.get(utRate, "coefficMore3");
				}
				Util.set(payment, paymentSum, "paymentSum");
			}
		}
		payment.store();

  }

  private static boolean isThreeYearsOrLess(Date date1, Date date2) {

		Calendar start = getCalendar(date1);
		Calendar end = getCalendar(date2);
		int diff = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);

		// Drops one year when the end's month and day have not passed the start's. Equal days
		// count too, so an issue on the same month and day three years earlier gives 3-1=2 and
		// returns true, while an issue one day earlier than that gives 3 and returns false.
		if (start.get(Calendar.MONTH) > end.get(Calendar.MONTH)
				|| (start.get(Calendar.MONTH) == end.get(Calendar.MONTH) && start
						.get(Calendar.DAY_OF_MONTH) >= end
						.get(Calendar.DAY_OF_MONTH))) {
			diff--;
		}

		if (diff < 3) {
			return true;
		}

		return false;
	}

	private static Calendar getCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}


}
