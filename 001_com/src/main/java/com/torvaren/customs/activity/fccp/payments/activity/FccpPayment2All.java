/*
 * Recomputes FCCP payments for every ware on the declaration form and saves them. process updates
 * the form from the request and installs default common classifiers. computeAllDefaultPayments
 * then runs once per ware: InitializerII restores the ware's customer payments, and defineSum
 * fills each new payment's dtBasis and beforeSum from the ware's stored payments before
 * ComputeSubstraction runs. The ware's old payments are then cleared in memory and in the
 * database, and FccpSave runs. The fields currentContext and common carry the context and the
 * session payment object between these methods, so process must run first.
 */
package com.torvaren.customs.activity.fccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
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
import org.configurator.TypeFactory;
import org.hibernate.Session;

public class FccpPayment2All implements Activity, PaymentConstants, FccpPaymentConstants {
	
	/**
	 * Set by process and again by computeAllDefaultPayments; defineCommon reads the type factory
	 * from it, so it must be set before defineCommon runs.
	 */
	private Context currentContext = null;
	private final Logger log = Logger.getLogger(this.getClass());
	/**
	 * Reloaded from the session for each ware; defineSum adds its warnings to this object's
	 * messages, so it must be non-null whenever defineSum runs.
	 */
	private CommonPayment common;
	

	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		currentContext = ctx;
		
		// The Hibernate session is taken from the HTTP session attribute "hibernate_session";
		// clearPaymentByWare uses its JDBC connection for the delete.
		Session session = (Session)request.getSession().getAttribute("hibernate_session");
		
		CommonPayment pay = (CommonPayment)ctx.getSessionObject("_payments_");
		pay.getMessages().clear();
//		compute commonPayment

		Form decForm = pay.getDeclarationForm();
		// The form is updated before defineCommon because defineCommon reads dutiesCurrency.code
		// and dutiesCost from the form instance; the wares are also read after the update.
		decForm.update(param);
		String d = param.getParameterValue("duties");
		defineCommon(pay, d);
		// Every element of this collection is processed by computeAllDefaultPayments; an empty
		// collection leaves the initializer null.
		Collection<Instance> col = (Collection<Instance>)Util.get(decForm.getInstance(), "wares");

		pay.setPaymentTypeName(getPaymentInstanceName());
		computeAllDefaultPayments(ctx, session, col, pay, mapping, request, response, param);
		
	}

	private void computeAllDefaultPayments(Context ctx, Session session,
			Collection<Instance> col, CommonPayment pay, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response, Parameters param) throws UJSException {

		currentContext = ctx;
		Instance ware = null;
		Iterator<Instance> it = col.iterator();
		Map<Integer, Boolean> simpleMap = new HashMap<Integer, Boolean>();
		InitializerII init = null;
		int index = 0;
		while (it.hasNext()) {
			
			ware = it.next();

			init = new InitializerII(session, ctx.getTypeFactory(), ware, pay);
			init.init();
			pay.setCustomerPayments(init.restore());
			
			// setWareIndex receives the zero-based position, but after the increment index is
			// one-based: the first ware sees index 1, which is when messages are cleared.
			pay.setWareIndex(index++);
			pay.setWareSize(col.size());
			// Looked up again on each pass; when it is null the beforeSum step is skipped for this
			// ware, and the delete and save still run.
			common = (CommonPayment)ctx.getSessionObject("_payments_");
			if (common != null) {
				if (index == 1)
					common.getMessages().clear();
				CustomerPayments paym = common.getCustomerPayments();
				if (paym != null) {
					Instance pWare = paym.getWare();
					Collection<Instance> payments = (Collection<Instance>)Util.get(pWare, "payments");
					// Each of the seven payment groups is handled the same way against the ware's
					// stored payments; a group that is null is skipped.
					Payment p = paym.getDuties();
					if (p != null) {
						List<Instance> list = p.getPayments();
						compute(payments, list);
					}
					p = paym.getDuty();
					if (p != null) {
						List<Instance> list = p.getPayments();
						compute(payments, list);
					}
					p = paym.getExcise();
					if (p != null) {
						List<Instance> list = p.getPayments();
						compute(payments, list);
					}
					p = paym.getTax();
					if (p != null) {
						List<Instance> list = p.getPayments();
						compute(payments, list);
					}
					p = paym.getSpecial();
					if (p != null) {
						List<Instance> list = p.getPayments();
						compute(payments, list);
					}
					p = paym.getSpecial2();
					if (p != null) {
						List<Instance> list = p.getPayments();
						compute(payments, list);
					}
					p = paym.getWarranty();
					if (p != null) {
						List<Instance> list = p.getPayments();
						compute(payments, list);
					}
				}
			}		
			// Old payments are cleared in memory, then in the database, before FccpSave writes the
			// new ones. A failure here is logged and passed on to the caller.
			try {
				removePay(ware);
				clearPaymentByWare(session, ware);
				new FccpSave().process(ctx, mapping, request, response, param);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new UJSException(e.getMessage(), e);
			}
			
			// Keyed by the one-based index, so three wares give keys 1, 2 and 3, each holding
			// whether that ware's restored payments are simple.
			simpleMap.put(index, pay.getCustomerPayments().isSimple());
		}
		// Only the initializer of the last ware is kept in the session, and with no wares it is
		// null.
		ctx.putSessionObject("_initializer_", init);
		ctx.putSessionObject("simple_map", simpleMap);
	}

	/**
	 * Deletes the ware's payment rows through the JDBC connection of the given Hibernate session;
	 * a failure is logged and rethrown as UJSException.
	 */
	private void clearPaymentByWare(Session session, Instance ware) throws UJSException {
		Connection connection = null;
		Statement st = null;
		
		try {
			connection = session.connection();
			log.info("DELETE from TcFccpPayments where ware = ?");
			st = connection.createStatement();
			// Removes every row whose ware column equals the ware's id, and logs how many rows
			// were deleted.
			int executeUpdate = st.executeUpdate("DELETE from TcFccpPayments where ware="+ware.id());
			log.info(Integer.toString(executeUpdate)+" records deleted");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Failures are rethrown to the caller.
			throw new UJSException("Невозможно удалить записи из таблицы TcFccpPayments по ware", e);
		} catch (Error e) {
			// Errors are rethrown unchanged, so only Exceptions are wrapped in UJSException.
			throw e;
		}finally{
			// Only the statement is closed here; the connection from session.connection() is not
			// closed in this method. A failure to close is logged and not rethrown.
			try {
				if (st != null)
					st.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Удаляем все платежи для указанной ware 
	 * @param parent
	 */
	private void removePay(Instance parent){
		Collection<Instance> payments = (Collection<Instance>)Util.get(parent, "payments");
		if (payments != null){
			// Removing through the iterator empties the ware's own payments collection; a ware
			// without a payments collection is left as it is.
			Iterator<Instance> it_pay = payments.iterator();
			while(it_pay.hasNext()){
				it_pay.next();
				it_pay.remove();
			}
		}
	}
	
	/**
	 * Builds three default classifier instances (feature, sub-nomenclature and payment type) and
	 * installs each both as the only entry of its common list and as the selected value.
	 */
	protected void defineCommon(CommonPayment pay, String d) {

		TypeFactory fac = currentContext.getTypeFactory();
		Instance fe = fac.getType("Feature1Classifier").newInstance();
		Util.set(fe, "0", "code");
		Util.set(fe, new Float(1), "factor");
		Util.set(fe, "ОСОБЕННОСТИ ИСЧИСЛЕНИЯ ТАМОЖЕННЫХ СБОРОВ ЗА ТАМОЖЕННОЕ ОФОРМЛЕНИЕ ОТСУТСТВУЮТ", "longDesc");
		Util.set(fe, "1", "section");
		
		List<Instance> list = new ArrayList<Instance>();
		list.add(fe);
		pay.setCommonFeatures(list);
		pay.setCommonFeature(fe);
		
		Instance sub = fac.getType("SubNomenclatureClassifier").newInstance();
		Util.set(sub, "", "longDesc");
		Util.set(sub, new Short((short) 2), "specificType");
		Instance dec = pay.getDeclarationForm().getInstance();
		Util.set(sub, Util.get(dec, "dutiesCurrency.code"), "currencyCode");
		// dutiesCost becomes the sub-nomenclature factor as a Float, e.g. 12.5 gives 12.5f; a null
		// cost gives 0.
		Double dc = (Double)Util.get(dec, "dutiesCost"); 
		Util.set(sub, dc == null ? new Float(0) : new Float(dc.doubleValue()), 
				"factor");
		list = new ArrayList<Instance>();
		list.add(sub);
		pay.setCommonSubs(list);
		pay.setCommonSubDuties(sub);
		
		Instance pt = fac.getType("PaymentsTypeClassifier").newInstance();
		Util.set(pt, "Размеры таможенных сборов за таможенное оформление товаров  "
				+"и транспортных средств, перемещаемых через таможенную границу Республики Беларусь", "longDesc");
		Util.set(pt, new Short((short)1), "paymentType");
		Util.set(pt, "1010", "paymentCode");
		Util.set(pt, "0", "feature");
		list = new ArrayList<Instance>();
		list.add(pt);
		pay.setCommonPaymentTypes(list);
		pay.setCommonPaymentType(pt);
	}

	/**
	 * For each new payment in order, beforeSum and dtBasis are filled first, then
	 * ComputeSubstraction computes that payment; the list size is passed on so a single-payment
	 * list skips the specificType match.
	 */
	private void compute(Collection<Instance> payments, List<Instance> list) {
		if (list != null && list.size() != 0) {
			for (int i = 0; i < list.size(); i++) {
				Instance in = list.get(i);
				defineSum(payments, in, list.size());
				ComputeSubstraction.compute(in);
			}
		}
	}

	/**
	 * определяем дату начала для платежа на основании существующих ранее в collection для тех же 
	 * mode и feature вычисляем сумму предшествующего платежа, если сумма задана, то не вычисляем ничего
	 * @param col коллекция платежей ware
	 * @param newIn новый платеж, у которого нет даты начала, но надо ее найти
	 */
	private void defineSum(Collection<Instance> col, Instance newIn, int newPaymentsListSize){
		// The new payment must have a mode code, because code.equals is called on it for every
		// stored payment.
		String code = (String)Util.get(newIn, "mode.code");
		String sp = (String)Util.get(newIn, "featureCode.code");
		Short spec = (Short)Util.get(newIn, "specificType");
		Double bsumNew = (Double)Util.get(newIn, "beforeSum");
		if(bsumNew != null) return;
		List<Double> list = new ArrayList<Double>();
		for(Instance in: col){
			String c = (String)Util.get(in, "mode.code");
			String sp1 = (String)Util.get(in, "featureCode.code");
			Short spec1 = (Short)Util.get(in, "specificType");
			// A stored payment matches when mode code and a non-null feature code are equal, and
			// the specificType values are equal, either one is null, or the new list holds one
			// payment.
			if(code.equals(c) && sp != null && sp.equals(sp1) &&
					(newPaymentsListSize == 1 || spec1 == null || spec == null || spec.equals(spec1))){
				// dtBasis is copied from every match, so when several payments match, the last one
				// in iteration order wins.
				Util.set(newIn, Util.get(in, "dtBasis"), "dtBasis");
				Double bsumOld = (Double)Util.get(in, "beforeSum");
				// bsumNew is null here after the early return, so each match adds its beforeSum,
				// null values included.
				if(bsumNew == null) list.add(bsumOld);
			}
		}
		
		// Only the first entry is tested for null. Matches with beforeSum null and 150.0 give
		// [null, 150.0], which falls to the "not set" message; [150.0] sets 150.0; [100.0, 200.0]
		// asks for manual entry.
		if(list.size() != 0 && list.get(0) != null){
			if(list.size() == 1){
				Util.set(newIn, list.get(0), "beforeSum");
				if(list.get(0).doubleValue() == 0){
					Message m = new Message(MessageFormat.format(
							"Для платежа с кодом {0} предшествующая сумма платежа = 0.", new Object[]{code}), 0);
					common.getMessages().add(m);
				}
			}else{
				Message m = new Message(MessageFormat.format(
						"Для платежа с кодом {0} требуется определить предшествующую сумму вручную и пересчитать.", 
						new Object[]{code}), 0);
				common.getMessages().add(m);
			}
		}else{
			Message m = new Message(MessageFormat.format(
					"Для платежа с кодом {0} не задана предшествующая сумма платежа.", 
					new Object[]{code}), 0);
				common.getMessages().add(m);
		}
	}

	/**
	 * Returns the FCCP payment type name, which process stores on the payment object before
	 * computing.
	 */
	public String getPaymentInstanceName() {
		return FCCP_PAYMENT_TYPE_NAME;
	}
}
