/*
 * Static helpers for customs payment computation. getInstance fetches one reference record by code
 * for the declaration's rate date, and defineCurrencyName turns a currency record into a short
 * label. computeSubstractions walks each payment group of a CommonPayment's customer payments. For
 * every payment without a before-sum, it copies the basis and before-sum from a matching payment
 * already on the ware, then hands the payment to ComputeSubstraction.compute. Cases it cannot
 * settle become Message entries on the CommonPayment.
 */
package com.torvaren.customs.activity.cargo.payments;

import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.common.payments.ComputeSubstraction;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.collection.PageableCollection;
import org.configurator.collection.PageableIterator;
import org.configurator.type.PredictableType;

public class PaymentUtil extends Util implements PaymentConstants {

	public static Instance getInstance(TypeFactory fac, String name, String code, Instance dec)
	{
		// The apply-rate date wins when set; the declaration date is used only when it is absent.
		Date globalDate = (Date) get(dec, "applyRateDate");
		if (globalDate == null)
			globalDate = (Date) get(dec, "declarationDate");

		PredictableType type = (PredictableType) fac.getType(name);
		type.setPageSize(1);
		
		// The example sets onDate and offDate to the same date and goes to the filter named OnOff;
		// only the first result is read, hence a page size of one.
		Instance in = type.newInstance();
		set(in, code, "code");
		set(in, globalDate, "onDate");
		set(in, globalDate, "offDate");
		PageableCollection<Instance> col = (PageableCollection<Instance>) type.filterByExample("OnOff", in).getInstances();
		PageableIterator<Instance> ins = col.iterator();
		return ins.next();
	}
	
	public static String defineCurrencyName(Instance curr) {
		String code = (String) get(curr, "code");
		// Checks run in order: the two fixed codes first, then any code CurrencyUtil treats as
		// default, then 643; anything else falls back to the record's name.
		if ("978".equalsIgnoreCase(code))
			return "ЕВРО";
		if ("840".equalsIgnoreCase(code))
			return "ДОЛЛ";
		if (CurrencyUtil.isDefaultCurrency(code))
			return "РУБ.";
		if ("643".equals(code))
			return "РФ РУБ";
		return (String) get(curr, "name");
	}

	/**
	 * Does nothing for a null CommonPayment or null customer payments. Groups run in a fixed order
	 * (duties, duty, excise, tax, special, special2, warranty) against the same ware payments, so
	 * messages follow that order; null groups are skipped.
	 */
	public static void computeSubstractions(CommonPayment common) {
		if (common != null) {
			CustomerPayments paym = common.getCustomerPayments();
			if (paym != null) {
				Instance pWare = paym.getWare();
				Collection<Instance> payments = (Collection<Instance>) get(pWare, "payments");
				Payment p = paym.getDuties();
				if (p != null) {
					List<Instance> list = p.getPayments();
					computeSubstraction(common, payments, list);
				}
				p = paym.getDuty();
				if (p != null) {
					List<Instance> list = p.getPayments();
					computeSubstraction(common, payments, list);
				}
				p = paym.getExcise();
				if (p != null) {
					List<Instance> list = p.getPayments();
					computeSubstraction(common, payments, list);
				}
				p = paym.getTax();
				if (p != null) {
					List<Instance> list = p.getPayments();
					computeSubstraction(common, payments, list);
				}
				p = paym.getSpecial();
				if (p != null) {
					List<Instance> list = p.getPayments();
					computeSubstraction(common, payments, list);
				}
				p = paym.getSpecial2();
				if (p != null) {
					List<Instance> list = p.getPayments();
					computeSubstraction(common, payments, list);
				}
				p = paym.getWarranty();
				if (p != null) {
					List<Instance> list = p.getPayments();
					computeSubstraction(common, payments, list);
				}
			}
		}
	}

	private static void computeSubstraction(CommonPayment common, Collection<Instance> payments, List<Instance> list) {
		// Each before-sum is settled before ComputeSubstraction.compute runs on the same instance;
		// the group size lets a one-payment group ignore specific type.
		if (list == null || list.size() == 0)
			return;
		for (int i = 0; i < list.size(); i++) {
			Instance in = list.get(i);
			defineSubstractionSum(common, payments, in, list.size());
			ComputeSubstraction.compute(in);
		}
	}

	private static void defineSubstractionSum(CommonPayment common, Collection<Instance> col, Instance newIn, int newPaymentsListSize) {
		// A before-sum already set, for example by hand, is kept and no search happens.
		Double bsumNew = (Double) get(newIn, "beforeSum");
		if (bsumNew != null) {
			return;
		} else {
			String code = (String) get(newIn, "mode.code");  
			String sp = (String) get(newIn, "featureCode.code");
			Short spec = (Short) get(newIn, "specificType");
			Instance oldIn = null;
			Instance hiddenIn = null;
			for (Instance in : col) {
				String c = (String) get(in, "mode.code");
				String sp1 = (String) get(in, "featureCode.code");
				Short spec1 = (Short) get(in, "specificType");
				// A match needs an equal mode code, related feature codes, and an equal specific
				// type unless the group has one payment or either side lacks one; the new payment
				// must have a mode code.
				if (code.equals(c) && isEqualsFeatureCodes(sp, sp1) && 
						(newPaymentsListSize == 1 || spec1 == null || spec == null || spec.equals(spec1))) {
					// Hidden and visible matches are tracked apart, and a second of either kind
					// stops with a message, leaving the payment unset. For example, one hidden and
					// one visible match use the hidden one.
					if (Boolean.TRUE.equals(get(in, "isHidden"))) {
						if (hiddenIn == null) {
							hiddenIn = in;
							continue;
						}
						Message m = new Message(MessageFormat.format("Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.", code), 0);
						common.getMessages().add(m);
						return;
					}
					if (oldIn == null) {
						oldIn = in;
						continue;
					} else {
						Message m = new Message(MessageFormat.format("Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.", code), 0);
						common.getMessages().add(m);
						return;
					}
				}
			}
			// A hidden match gives its basis and paymentSum; a visible one gives its dtBasis and
			// beforeSum. The value is stored even when null or zero, each with a message.
			if (hiddenIn != null) {
				set(newIn, get(hiddenIn, "basis"), "dtBasis");
				Double bsumOld = (Double) get(hiddenIn, "paymentSum");
				set(newIn, bsumOld, "beforeSum");
				if (bsumOld == null) {
					Message m = new Message(MessageFormat.format("Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.", code), 0);
					common.getMessages().add(m);
				} else if (bsumOld.doubleValue() == 0) {
					Message m = new Message(MessageFormat.format("Для платежа с кодом {0} предшествующая сумма платежа = 0.", code), 0);
					common.getMessages().add(m);
				}
				return;
			} else if (oldIn != null) {
				set(newIn, get(oldIn, "dtBasis"), "dtBasis");
				Double bsumOld = (Double) get(oldIn, "beforeSum");
				set(newIn, bsumOld, "beforeSum");
				if (bsumOld == null) {
					Message m = new Message(MessageFormat.format("Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.", code), 0);
					common.getMessages().add(m);
				} else if (bsumOld.doubleValue() == 0) {
					Message m = new Message(MessageFormat.format("Для платежа с кодом {0} предшествующая сумма платежа = 0.", code), 0);
					common.getMessages().add(m);
				}
				return;
			} else {
				Message m = new Message(MessageFormat.format("Для платежа с кодом {0} не задана предшествующая сумма платежа.", code), 0);
				common.getMessages().add(m);
				return;
			}
		}
	}
	
	/**
	 * Null never matches. Otherwise, when code1 is ИУ, code2 must lie within УМ; when code2 is ИУ,
	 * code1 must lie within "УМ, УН". So (УН, ИУ) matches but (ИУ, УН) does not.
	 */
	private static boolean isEqualsFeatureCodes(String code1, String code2) {
		if (code1 == null || code2 == null)
			return false;
		if (code1.equals(code2) || "ИУ".equals(code1) && "УМ".contains(code2) || "ИУ".equals(code2) && "УМ, УН".contains(code1))
			return true;
		return false;
	}
}
