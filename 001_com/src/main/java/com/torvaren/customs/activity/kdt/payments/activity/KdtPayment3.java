/*
 * Recomputes the payments of a single ware, chosen by the zero-based itemIndex request parameter,
 * from the declaration held by the session's "_payments_" CommonPayment. A KdtInitializerII
 * restores that ware's customer payments into the shared CommonPayment and is kept in the session
 * as "_initializer_". computeAll then fills each new payment's dtBasis and preceding sum from the
 * ware's existing payments and runs ComputeSubstraction on it. The form is not updated from the
 * request, and nothing is deleted or saved here.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.activity.PaymentInstance;
import com.torvaren.customs.activity.cargo.payments.initializer.KdtInitializerII;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.common.payments.ComputeSubstraction;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class KdtPayment3 implements Activity, PaymentConstants, PaymentInstance {

	/**
	 * Set just before computeAll runs; computeAll returns at once while it is null.
	 */
	private CommonPayment common;

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		
		Session session = (Session) request.getSession().getAttribute(
				"hibernate_session");

		String ind = param.getParameterValue("itemIndex");
		int index = 0;

		// A missing or non-numeric itemIndex leaves index at 0, so the first ware is used.
		try {
			index = Integer.parseInt(ind);
		} catch (NumberFormatException e) {
			// при некорректном индексе берётся первый товар
		}
		
		CommonPayment pay = (CommonPayment) ctx
				.getSessionObject("_payments_");

		pay.getMessages().clear();

		Form decForm = pay.getDeclarationForm();
		
		Collection<Instance> col = (Collection<Instance>) Util.get(decForm
				.getInstance(), "wares");

		Iterator<Instance> it = col.iterator();
		int i = 0;

		Instance ware = null;

		// Example: itemIndex "2" stops at the third ware. An index past the end leaves ware null,
		// and that null is handed to the initializer.
		while (it.hasNext()) {
			Instance tmp = it.next();
			if (i == index) {
				ware = tmp;
				break;
			}
			i++;
		}

		pay.setPaymentTypeName( getPaymentInstanceName() );

		
		KdtInitializerII init = new KdtInitializerII(session, ctx
				.getTypeFactory(), ware, pay);
		init.init();


		
		pay.setCustomerPayments(init.restore());
		pay.setWareIndex( index );
		pay.setWareSize(col.size());
		
		ctx.putSessionObject("_initializer_", init);
		// common is read after the customer payments are restored, so computeAll sees this ware's
		// payments.
		common = (CommonPayment) ctx.getSessionObject("_payments_");
		common.getMessages().clear();

		computeAll();
	}

	public String getPaymentInstanceName() {
		return "KDTCustomPaymentsCalculation";
	}

	/**
	 * Runs compute for the groups duties, duty, excise, tax, special, special2 and warranty in
	 * that order, skipping absent ones. All groups read preceding sums from the same payments
	 * collection of the restored ware.
	 */
	@SuppressWarnings("unchecked")
	private void computeAll() {
		if (common == null) return;
		
		CustomerPayments pay = common.getCustomerPayments();
		if(pay == null) return;
		Instance ware = pay.getWare();
		Collection<Instance> payments = (Collection<Instance>) Util.get(ware, "payments");
		List<Instance> list;
		Payment p = pay.getDuties();
		if(p != null) {
			list = p.getPayments();
			compute(payments, list);
		}
		p = pay.getDuty();
		if(p != null) {
			list = p.getPayments();
			compute(payments, list);
		}
		p = pay.getExcise();
		if(p != null) {
			list = p.getPayments();
			compute(payments, list);
		}
		p = pay.getTax();
		if(p != null) {
			list = p.getPayments();
			compute(payments, list);
		}
		p = pay.getSpecial();
		if(p != null) {
			list = p.getPayments();
			compute(payments, list);
		}
		p = pay.getSpecial2();
		if(p != null) {
			list = p.getPayments();
			compute(payments, list);
		}
		p = pay.getWarranty();
		if(p != null) {
			list = p.getPayments();
			compute(payments, list);
		}
	}
	
	/**
	 * The preceding sum is filled before ComputeSubstraction.compute runs on each payment. Passing
	 * the list size lets defineSum skip the specificType check for a single-payment group.
	 */
	private void compute(Collection<Instance> payments, List<Instance> list) {
		Instance in;
		if(list == null || list.size() == 0) return;
		for (int i = 0; i < list.size(); i++) {
			in = list.get(i);
			defineSum(payments, in, list.size());
			ComputeSubstraction.compute( in );
		}
	}

	/**
	 * Заполняет dtBasis и предшествующую сумму нового платежа из платежей
	 * товара с тем же кодом режима, признаком платежа и specificType.
	 * 
	 * Если в списке новых платежей один платёж, specificType не сравнивается.
	 */
	private void defineSum(Collection<Instance> col, Instance newIn, int newPaymentsListSize) {
		String code = (String) Util.get(newIn, "mode.code");
		String sp = (String) Util.get(newIn, "featureCode.code");
		Short spec = (Short) Util.get(newIn, "specificType");
		Double bsum = null;

		String c;
		Short s1;

		Double bsum1 = (Double) Util.get(newIn, "beforeSum");

		// A preceding sum already present is kept, and no lookup or message happens.
		if (bsum1 != null) return;

		List<Double> list = new ArrayList<Double>();

		for (Iterator<Instance> iterator = col.iterator(); iterator.hasNext();) {
			Instance in = iterator.next();

			c = (String) Util.get(in, "mode.code");
			String sp1 = (String) Util.get(in, "featureCode.code");
			s1 = (Short) Util.get(in, "specificType");

			if(!code.equals(c) || !isEqualsFeatureCodes(sp, sp1)) continue;
			if (newPaymentsListSize == 1 || s1 == null || spec == null || spec.equals(s1)) {
				// dtBasis is taken from every matching payment in turn, so the last match wins
				// even when its beforeSum is null.
				Util.set(newIn, Util.get(in, "dtBasis"), "dtBasis");
				bsum = (Double) Util.get(in, "beforeSum");
				// Null preceding sums are skipped, so a candidate without one is not counted in
				// the checks below.
				if (bsum1 == null && bsum!=null) {
					list.add(bsum);
				}
			}
		}
		// Example: matches with beforeSum null and 250.0 give one entry, and 250.0 is set; 0.0 is
		// set with a warning; two non-null sums set nothing and ask for manual entry.
		if (list.size() == 0) { 
			Message m = new Message(MessageFormat.format("Для платежа с кодом {0} не задана предшествующая сумма платежа.", code), 0);
			common.getMessages().add(m);
		} 
		else if (list.size() == 1) {
			Util.set(newIn, list.get(0), "beforeSum");
			if(list.get(0).doubleValue() == 0) {
				Message m = new Message(MessageFormat.format("Для платежа с кодом {0} предшествующая сумма платежа = 0.", code), 0);
				common.getMessages().add(m);
			}
		} else {
			Message m = new Message(MessageFormat.format(
							"Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.", code), 0);
			common.getMessages().add(m);
		}
	}

	/**
	 * True when the codes are equal, or when one is "ИУ" and the other is contained in the literal
	 * on its side ("УМ" for the second argument, "УМ, УН" for the first); a null never matches.
	 */
	private boolean isEqualsFeatureCodes(String code1, String code2) {
		if(code1 == null || code2 == null) return false;
		if(code1.equals(code2) || ("ИУ".equals(code1) && "УМ".contains(code2)) ||
				("ИУ".equals(code2) && "УМ, УН".contains(code1))) return true;
		return false;
	}
}
