/*
 * Recomputes the payments of every ware in the declaration held by the session's "_payments_"
 * CommonPayment, then saves each ware. process updates the declaration form from the request,
 * picks the common duty entry named by the "duties" parameter, and passes the wares to
 * computeAllDefaultPayments. For each ware, a KdtInitializerII restores the customer payments into
 * the shared CommonPayment. defineSum then fills each new payment's dtBasis and preceding sum from
 * the ware's existing payments. After that the old payments are dropped from the ware and from the
 * DTPayments table, and KdtSave runs. Calculation messages collect on the shared CommonPayment.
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
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.sql.Connection;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class KdtPayment2All implements Activity, PaymentConstants,
		PaymentInstance {

	private Context currentContext = null;

	private final Logger log = Logger.getLogger(getClass());

	/**
	 * The session's CommonPayment, fetched again for each ware in computeAllDefaultPayments and
	 * read by computeAll and defineSum; computeAll returns at once while it is null.
	 */
	private CommonPayment common;

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		currentContext = ctx;

		Session session = (Session) request.getSession().getAttribute(
				"hibernate_session");

		CommonPayment pay = (CommonPayment) ctx
				.getSessionObject("_payments_");

		// Messages from an earlier run are cleared so that only this calculation's warnings
		// remain.
		pay.getMessages().clear();

		Form decForm = pay.getDeclarationForm();
		// The form is updated from the request first, so the wares read below carry the request's
		// values.
		decForm.update(param);

		String d = param.getParameterValue("duties");

		// The duties value must parse as a long; a missing or non-numeric value makes defineCommon
		// throw NumberFormatException.
		defineCommon(pay, d);

		Collection<Instance> col = (Collection<Instance>) Util.get(decForm
				.getInstance(), "wares");

		pay.setPaymentTypeName(getPaymentInstanceName());

		computeAllDefaultPayments(ctx, session, col, pay, mapping, request,
				response, param);
	}

	private void computeAllDefaultPayments(Context ctx, Session session,
			Collection<Instance> col, CommonPayment pay, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws UJSException {
		this.currentContext = ctx;

		Instance ware;
		Iterator<Instance> it = col.iterator();
		// Keys are one-based ware positions: index is incremented before the put, so the first
		// ware is stored under 1.
		Map<Integer, Boolean> simpleMap = new HashMap<Integer, Boolean>();
		KdtInitializerII init = null;

		int index = 0;
		while (it.hasNext()) {
			ware = it.next();

			init = new KdtInitializerII(session, ctx.getTypeFactory(), ware,
					pay);
			init.init();
			// Each ware gets its own initializer, and its restored payments replace the previous
			// ware's in the shared CommonPayment, which computeAll reads through the common field.
			pay.setCustomerPayments(init.restore());
			pay.setWareIndex(index++);
			pay.setWareSize(col.size());
			common = (CommonPayment) ctx.getSessionObject("_payments_");
			common.getMessages().clear();

			// computeAll must run before removePay: defineSum looks up preceding sums in the
			// ware's existing payments, and removePay then empties that collection.
			computeAll();

			// A failure while clearing or saving one ware is printed and stops the processing
			// of the remaining wares.
			try {
				removePay(ware);
				clearPaymentByWare(session, ware);
				new KdtSave().process(ctx, mapping, request, response, param);

			} catch (Exception e) {
				e.printStackTrace();
				throw new UJSException(e.getMessage(), e);
			}

			simpleMap.put(index, pay.getCustomerPayments().isSimple());

		}
		// Only the last ware's initializer stays in the session; with no wares it is null.
		ctx.putSessionObject("_initializer_", init);
		ctx.putSessionObject("simple_map", simpleMap);
	}

	/**
	 * Deletes this ware's rows from DTPayments through the Hibernate session's JDBC connection.
	 * Any failure is logged and rethrown as UJSException. The statement is closed in finally, and
	 * the connection is not closed here.
	 */
	private void clearPaymentByWare(Session session, Instance ware)
			throws UJSException {
		Connection connection = null;
		Statement st = null;

		
		try {
			connection = session.connection();
			log.info("DELETE from DTPayments where ware = ?");
			st = connection.createStatement();
			int d = st.executeUpdate("DELETE from DTPayments where ware="+ware.id());
			log.info(Integer.toString(d) + " records deleted");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new UJSException("Невозможно удалить записи из таблицы DTPayments по ware", e);
		} finally {
			try {
				if(st!=null) {
					st.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Empties the ware's payments collection in place through its iterator, so the same collection
	 * object is kept; a ware with no payments is left alone.
	 */
	@SuppressWarnings("unchecked")
	private void removePay(Instance parent) {
		Collection<Instance> payments = (Collection<Instance>) Util.get(parent,
				"payments");
		if (payments != null) {
			Iterator<Instance> it_pay = payments.iterator();
			while (it_pay.hasNext()) {
				it_pay.next();
				it_pay.remove();
			}
		}
	}

	public String getPaymentInstanceName() {
		return "KDTCustomPaymentsCalculation";
	}

	/**
	 * Walks the common subs and common features in step, so each sub is paired with the feature at
	 * the same position, or with null if the feature list is shorter. On the first sub whose id
	 * equals the parsed duties id, a copy of that sub becomes the sub duties and its payment type
	 * is looked up. If no sub matches, nothing is set.
	 */
	protected void defineCommon(CommonPayment pay, String d) {

		Long id = new Long(d);
		Collection<Instance> fes = pay.getCommonFeatures();

		Iterator<Instance> its = fes.iterator();
		Collection<Instance> subs = pay.getCommonSubs();
		Iterator<Instance> it = subs.iterator();
		Instance sub;
		Instance fe;
		Instance s;

		while (it.hasNext()) {
			sub = it.next();
			fe = null;
			if (its.hasNext()) fe = its.next();
			if(!sub.id().equals(id)) continue;
			
			s = Util.copy(sub, sub.getType().newInstance());
			pay.setCommonFeature(fe);
			pay.setCommonSubDuties(s);
			pay.setCommonPaymentType(pay.findPaymentType(s));

			break;
		}
	}

	/**
	 * Runs compute for each payment group in a fixed order: duties, duty, excise, tax, special,
	 * special2, warranty. Absent groups are skipped, and every group looks up preceding sums in
	 * the same payments of the ware held by the customer payments.
	 */
	@SuppressWarnings("unchecked")
	private void computeAll() {
		if (common == null) return;

		CustomerPayments paym = common.getCustomerPayments();
		if (paym == null) return;

		Instance pWare = paym.getWare();
		Collection<Instance> payments = (Collection<Instance>) Util.get(pWare,
				"payments");
		List<Instance> list;

		Payment p = paym.getDuties();
		if (p != null) {
			list = p.getPayments();
			compute(payments, list);
		}

		p = paym.getDuty();
		if (p != null) {
			list = p.getPayments();
			compute(payments, list);
		}

		p = paym.getExcise();
		if (p != null) {
			list = p.getPayments();
			compute(payments, list);
		}

		p = paym.getTax();
		if (p != null) {
			list = p.getPayments();
			compute(payments, list);
		}

		p = paym.getSpecial();
		if (p != null) {
			list = p.getPayments();
			compute(payments, list);
		}

		p = paym.getSpecial2();
		if (p != null) {
			list = p.getPayments();
			compute(payments, list);
		}

		p = paym.getWarranty();
		if (p != null) {
			list = p.getPayments();
			compute(payments, list);
		}
	}

	/**
	 * Each new payment gets its preceding sum filled before ComputeSubstraction.compute uses it.
	 * The list size is passed so that defineSum ignores specificType when the group holds a single
	 * payment.
	 */
	private void compute(Collection<Instance> payments, List<Instance> list) {
		Instance in;
		if (list == null || list.size() == 0) return;

		for (int i = 0; i < list.size(); i++) {
			in = list.get(i);
			defineSum(payments, in, list.size());
			ComputeSubstraction.compute(in);
		}
	}

	/**
	 * Заполняет dtBasis и предшествующую сумму нового платежа из платежей
	 * товара с тем же кодом режима, признаком платежа и specificType.
	 * 
	 * Если в списке новых платежей один платёж, specificType не сравнивается.
	 */
	private void defineSum(Collection<Instance> col, Instance newIn,
			int newPaymentsListSize) {
		String code = (String) Util.get(newIn, "mode.code");
		String sp = (String) Util.get(newIn, "featureCode.code");
		Short spec = (Short) Util.get(newIn, "specificType");
		Double bsum = null;

		String c;
		Short s1;

		Double bsum1 = (Double) Util.get(newIn, "beforeSum");

		// A preceding sum already on the new payment is kept as it is: no lookup is done and no
		// message is added.
		if (bsum1 != null) return;

		List<Double> list = new ArrayList<Double>();

		for (Iterator<Instance> iterator = col.iterator(); iterator.hasNext();) {
			Instance in = iterator.next();

			c = (String) Util.get(in, "mode.code");
			String sp1 = (String) Util.get(in, "featureCode.code");
			s1 = (Short) Util.get(in, "specificType");

			if(!code.equals(c) || !isEqualsFeatureCodes(sp, sp1)) continue;
			
			if (newPaymentsListSize == 1 || s1 == null || spec == null
					|| spec.equals(s1)) {
				// dtBasis is overwritten by every matching payment, so the last match in iteration
				// order wins.
				Util.set(newIn, Util.get(in, "dtBasis"), "dtBasis");
				bsum = (Double) Util.get(in, "beforeSum");

				if (bsum1 == null) {
					// A null preceding sum is added as well; it only matters when it is the first
					// entry, as checked below.
					list.add(bsum);
				}
			}

		}
		// Example: one match with beforeSum 250.0 sets 250.0 with no message; one match with 0.0
		// sets it and warns; two matches, such as 250.0 and 300.0, set nothing and ask for manual
		// entry; no match, or a null first entry, warns that the sum is missing.
		if (list.size() == 0 || list.get(0) == null) {
			Message m = new Message(MessageFormat.format(
					"Для платежа с кодом {0} не задана предшествующая сумма платежа.",
					code), 0);
			common.getMessages().add(m);
		} else if (list.size() == 1) {
			Util.set(newIn, list.get(0), "beforeSum");
			if (list.get(0).doubleValue() == 0) {
				Message m = new Message(MessageFormat.format(
						"Для платежа с кодом {0} предшествующая сумма платежа = 0.",
						code), 0);
				common.getMessages().add(m);
			}
		} else {
			Message m = new Message(
					MessageFormat
							.format(
									"Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.",
									code), 0);
			common.getMessages().add(m);
		}
	}

	/**
	 * True when the codes are equal, or when one is "ИУ" and the other is contained in the literal
	 * on its side: "УМ" for the second argument, "УМ, УН" for the first. A null on either side
	 * never matches.
	 */
	private boolean isEqualsFeatureCodes(String code1, String code2) {
		if(code1 == null || code2 == null) return false;
		if(code1.equals(code2) || ("ИУ".equals(code1) && "УМ".contains(code2)) ||
				("ИУ".equals(code2) && "УМ, УН".contains(code1))) return true;
		return false;
	}
}
