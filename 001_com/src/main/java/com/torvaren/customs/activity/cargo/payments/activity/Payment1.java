/*
 * Builds the shared payment state for a declaration. It loads the payment type classifier entries
 * with paymentType 1 that are valid on the global date, and wraps the parent's declaration form
 * instance in a CommonPayment. For each type, a DutiesInitializer is asked for a sub-duty and its
 * feature. The result is stored in the session as "_payments_", which Payment2 and Payment3 read
 * afterwards.
 */
package com.torvaren.customs.activity.cargo.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.initializer.DutiesInitializer;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

/**
 * p ActivityIII for data preparing by select a commodity of goods
 */
public class Payment1 implements Activity, PaymentConstants {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvaren.ujs.engine.Activity#process(com.torvaren.ujs.engine.Context,
	 *      org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, com.torvaren.customs.util.Parameters)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void process(Context ctx, ActionMapping map, HttpServletRequest req,
			HttpServletResponse resp, Parameters p) throws Exception {
		// date
		Date globalDate = Util.getGlobalDate(req);

		// session
		Session session = (Session) req.getSession().getAttribute(
				"hibernate_session");

		TypeFactory fac = ctx.getTypeFactory();

		// query
		PredictableType type = (PredictableType) fac
				.getType("PaymentsTypeClassifier");
		type.setPageSize(-1);
		Instance in = type.newInstance();
		Util.set(in, new Short((short) 1), "paymentType");
		Util.set(in, globalDate, "onDate");
		Util.set(in, globalDate, "offDate");
		Collection<Instance> col = type.filterByExample("OnOff", in)
				.getInstances();

		Form decForm = (Form) ctx.getParent().getSessionObject("_form");
		Instance dec = decForm.getInstance();
		Date date = (Date) Util.get(dec, "declarationDate");
		date = (date == null ? Util.getCurrentDate() : date);

		CommonPayment common = new CommonPayment(dec);
		common.setCommonPaymentTypes(col);

		DutiesInitializer di = null;
		// Only types whose initializer returns a sub-duty add anything, and each sub is added
		// together with its feature. The two lists therefore stay in step, and
		// Payment2.defineCommon pairs them by position.
		for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
			Instance paymentType =  it.next();
			// Each initializer gets the Hibernate session taken from the HTTP session, the type
			// factory, the declaration and one payment type.
			di = new DutiesInitializer(session, fac, dec, paymentType);

			Instance sub = di.init();
			if (sub != null) {
				common.addCommonSub(sub);
				common.addCommonFeature(di.getFeature());
			}
		}

		ctx.putSessionObject("_payments_", common);
	}
}
