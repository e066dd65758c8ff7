/*
 * Fills in a ware's payment row from the rate classifier once the ware's form has been
 * synchronised. createJSON runs the standard synchronisation, calls compute on the form's instance
 * only when exactly one instance was synchronised, and then has the client reload the work frame.
 * compute finds or creates the payment row for code 9120 or 9130. It adds a zero second row when a
 * 07010 or 07011 document is presented, then looks up rates by transport category, standard and
 * rate date. It picks coef1, coef2 or coef3 from the whole years between utAutoDateIssue and the
 * rate date, using the two private Calendar-based age checks.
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
import java.util.GregorianCalendar;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class ComputePayments extends SynchronizeControl {

	@Override
	protected void createJSON(Collection<Instance> col, Parameters param, String name) throws Exception {
		super.createJSON(col, param, name);
		// With zero or several synchronised instances no payment is computed, but the reload below
		// is still queued.
		if (col.size() == 1) {
			Form form = (Form) current.getSessionObject("_form");
			compute(current, form.getInstance());
		}
		definition.addRunAfter("getTop().work.workInside.location.reload(true)");
	}

	public static void compute(Context ctx, Instance ware) {
		TypeFactory fac = ctx.getTypeFactory();
		Instance decl = (Instance) Util.get(ware, "declaration");
		Date rateDate = null;
		// The rate date comes from applyRateDate only for a КС correction; every other declaration
		// uses declarationDate.
		if ("КС".equals(Util.get(decl, "CorrectionKind"))) {
			rateDate = (Date) Util.get(decl, "applyRateDate");
		} else {
			rateDate = (Date) Util.get(decl, "declarationDate");
		}
		// Returning here leaves the payments collection untouched: no row is created and nothing
		// is stored.
		if (Util.isEmptyOrNull(ware, "transpCategory.code") || Util.isEmptyOrNull(ware, "UTRate.standard")) {
			return;
		}

		boolean isFL = Util.instanceOf(ware, "DTUSFLWare") || Util.instanceOf(ware, "DTEDUSFLWare");
		Instance payment = null;
		Instance secondPayment = null;
		String paymentCode = isFL ? "9120" : "9130";
		Collection<Instance> pays = (Collection<Instance>) Util.get(ware, "payments");
		// The first matching row without УМ becomes payment; every matching УМ row overwrites
		// secondPayment, so the last one found is kept.
		for (Instance pay : pays) {
			if (paymentCode.equals(Util.get(pay, "mode.code"))) {
				// A row marked УМ is the zero second row of an earlier run and is reused as such.
				if ("УМ".equals(Util.get(pay, "featureCode.code"))) {
					secondPayment = pay;
				} else if (payment == null) {
					payment = pay;
				}
			}
		}

		// The created row is added to payments at once. secondPayment is a separate instance
		// and is added only when an 07010 or 07011 document is present.
		if (payment == null) {
			Type paymentType = fac.getType("DTUSCustomPaymentsCalculation");
			payment = paymentType.newInstance();
			Util.set(payment, paymentCode, "mode.code");
			pays.add(payment);
		}
		if (secondPayment == null) {
			secondPayment = fac.getType("DTUSCustomPaymentsCalculation").newInstance();
		}

		boolean is07 = false;
		Collection<Instance> presentedDoc = (Collection<Instance>) Util.get(ware, "DTPresentedDocument");
		for (Instance doc : presentedDoc) {
			if ("07010".equals(Util.get(doc, "PrDocumentModeCode.code")) || "07011".equals(Util.get(doc, "PrDocumentModeCode.code"))) {
				is07 = true;
				// The contains check keeps a reused УМ row from being added to payments a second
				// time.
				if (!pays.contains(secondPayment)) {
					pays.add(secondPayment);
				}
				break;
			}
		}

		// Both branches set group 7 and the default currency for the rate date; only the feature
		// code differs, and only the 07 branch fills the second row.
		if (!is07) {
			Util.set(payment, new Short((short) 7), "groupPayment");
			Util.set(payment, CurrencyUtil.getDefaultCurrencyCode(rateDate), "PaymentCurrencyCode.code");
			Util.set(payment, "ИУ", "featureCode.code");
		} else {
			Util.set(payment, new Short((short) 7), "groupPayment");
			Util.set(payment, CurrencyUtil.getDefaultCurrencyCode(rateDate), "PaymentCurrencyCode.code");
			Util.set(payment, "УН", "featureCode.code");

			Util.set(secondPayment, new Short((short) 7), "groupPayment");
			Util.set(secondPayment, CurrencyUtil.getDefaultCurrencyCode(rateDate), "PaymentCurrencyCode.code");
			Util.set(secondPayment, "УМ", "featureCode.code");
			Double zero = 0.0;
			Util.set(secondPayment, zero, "paymentSum");
			Util.set(secondPayment, paymentCode, "mode.code");
		}

		String category = (String) Util.get(ware, "transpCategory.code");
		String standard = (String) Util.get(ware, "UTRate.standard");
		Type type = fac.getType("USRatesClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, category, "categoryCode");
		Util.set(ex, standard, "standard");
		Util.set(ex, rateDate, "onDate");
		Util.set(ex, rateDate, "offDate");
		// The probe has onDate and offDate both set to the rate date. The number of rows returned
		// selects the branch below: one row, two rows, or any other count, which leaves paymentSum
		// untouched.
		Collection<Instance> rates = ((PredictableType) type).filterByExample("OnOffEquals", ex).getInstances();

		Date issueDate = (Date) Util.get(ware, "utAutoDateIssue");
		Double weight = (Double) Util.get(ware, "exciseQuantity");
		Double paymentSum = null;

		if (rates.size() == 1) {
			Instance utRate = rates.iterator().next();
			// Before the fixed cutoff there are three age bands (coef1, coef2, coef3); from the
			// cutoff on there are two. A null rateDate falls to the else branch, where the inner
			// check sets nothing.
			if (rateDate != null && rateDate.before(new GregorianCalendar(2024, 2, 31).getTime())) {
				if (!Util.isEmptyOrNull(ware, "utAutoDateIssue") && (rateDate != null)) {
					if (isThreeYearsOrLess(issueDate, rateDate)) {
						paymentSum = (Double) Util.get(utRate, "coef1");
					} else if (isSevenYearsOrLess(issueDate, rateDate)) {
						paymentSum = (Double) Util.get(utRate, "coef2");
					} else {
						paymentSum = (Double) Util.get(utRate, "coef3");
					}
					Util.set(payment, paymentSum, "paymentSum");
				}
			} else {
				if (!Util.isEmptyOrNull(ware, "utAutoDateIssue") && (rateDate != null)) {
					if (isThreeYearsOrLess(issueDate, rateDate)) {
						paymentSum = (Double) Util.get(utRate, "coef1");
					} else {
						paymentSum = (Double) Util.get(utRate, "coef2");
					}
					Util.set(payment, paymentSum, "paymentSum");
				}
			}
		} else if (rates.size() == 2) {
			// A null exciseQuantity skips the whole choice, so the row's sum is not touched.
			if (weight != null) {
				// the rate row is chosen by the excise quantity
				for (Instance utRate : rates) {
					// For example, weight 3.0 takes the row whose coefficLess3 is 6534, and weight
					// 2.5 takes the row whose coef1 is 4083.7.
					if (weight > 2.5) {
						if (((Double) Util.get(utRate, "coefficLess3")) == 6534) {
							if (!Util.isEmptyOrNull(ware, "utAutoDateIssue") && (rateDate != null)) {
								if (isThreeYearsOrLess(issueDate, rateDate)) {
									paymentSum = (Double) Util.get(utRate, "coef1");
								} else if (isSevenYearsOrLess(issueDate, rateDate)) {
									paymentSum = (Double) Util.get(utRate, "coef2");
								} else {
									paymentSum = (Double) Util.get(utRate, "coef3");
								}
								break;
							}
						}
					} else if (weight <= 2.5) {
						if (((Double) Util.get(utRate, "coef1")) == 4083.7) {
							if (!Util.isEmptyOrNull(ware, "utAutoDateIssue") && (rateDate != null)) {
								if (isThreeYearsOrLess(issueDate, rateDate)) {
									paymentSum = (Double) Util.get(utRate, "coef1");
								} else if (isSevenYearsOrLess(issueDate, rateDate)) {
									paymentSum = (Double) Util.get(utRate, "coef2");
								} else {
									paymentSum = (Double) Util.get(utRate, "coef3");
								}
								break;
							}
						}
					}
				}
				// If no row matched or the issue date is empty, paymentSum is still null here and
				// null is what gets passed to Util.set.
				Util.set(payment, paymentSum, "paymentSum");
			}
		}
		// Only payment is stored here; secondPayment has been added to payments but store is not
		// called on it.
		payment.store();
	}

	/**
	 * Counts whole years from date1 to date2, minus one when date2 falls earlier in the year than
	 * date1. For example, three calendar years apart with date1 one day later in the month gives
	 * 2, so the result is true; on the exact anniversary the count is 3, so it is false.
	 */
	private static boolean isThreeYearsOrLess(Date date1, Date date2) {
		Calendar cal1 = getCalendar(date1);
		Calendar cal2 = getCalendar(date2);
		int diff = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR);
		if (cal1.get(Calendar.MONTH) > cal2.get(Calendar.MONTH) ||
			(cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.DATE) > cal2.get(Calendar.DATE))) {
			diff--;
		}
		if (diff < 3) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unlike the three-year check, the day test uses >=, so on the exact anniversary the year is
	 * not yet counted. Seven calendar years apart on the same month and day gives 6 and returns
	 * true.
	 */
	private static boolean isSevenYearsOrLess(Date date1, Date date2) {
		Calendar cal1 = getCalendar(date1);
		Calendar cal2 = getCalendar(date2);
		int diff = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR);
		if (cal1.get(Calendar.MONTH) > cal2.get(Calendar.MONTH) ||
			(cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.DATE) >= cal2.get(Calendar.DATE))) {
			diff--;
		}
		if (diff < 7) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the default time zone, so the year, month and day compared above depend on it.
	 */
	private static Calendar getCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
}
