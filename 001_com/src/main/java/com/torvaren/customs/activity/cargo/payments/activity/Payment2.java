/*
 * Handles the duties choice. It applies the request parameters to the declaration form held by the
 * session CommonPayment, and selects the chosen common sub-duty together with its feature and
 * payment type. It then starts an InitializerII for the first ware and stores it as
 * "_initializer_". The payment state records ware index 0 and the ware count, which are used to
 * page through the wares.
 */
package com.torvaren.customs.activity.cargo.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

/**
 * p ActivityIII for data preparing by select a commodity of goods
 */
public class Payment2 implements Activity, PaymentConstants, PaymentInstance {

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
		// session
		Session session = (Session) req.getSession().getAttribute(
				"hibernate_session");
		CommonPayment pay = (CommonPayment) ctx
				.getSessionObject("_payments_");

		// Declaration
		Form decForm = pay.getDeclarationForm();
		decForm.update(p);
		// selected duties
		String d = p.getParameterValue("duties");
		defineCommon(pay, d);

		// ware
		Collection<Instance> col = (Collection<Instance>) Util.get(decForm
				.getInstance(), "wares");
		// Only the first ware is taken; with an empty wares collection, ware stays null and is
		// passed on as null.
		Instance ware = null;
		for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
			ware = it.next();
			break;
		}

		pay.setPaymentTypeName(getPaymentInstanceName());
		InitializerII i = new InitializerII(session, ctx.getTypeFactory(),
				ware, pay);
		i.init();
		// restore runs after init, but its result is not kept here, whereas Payment3 stores it as
		// the customer payments.
		i.restore();
		pay.setWareIndex(0);
		pay.setWareSize(col.size());
		ctx.putSessionObject("_initializer_", i);
	}

	public String getPaymentInstanceName() {
		return "Payment";
	}

	/**
	 * Selects the common sub-duties with id = d together with its feature and
	 * payment type
	 * 
	 * @param pay
	 * @param d
	 */
	protected void defineCommon(CommonPayment pay, String d) {
		// d must parse as a long; a null or non-numeric value throws NumberFormatException.
		Long id = new Long(d);
		Instance fe = null, sub = null, s = null;
		Collection<Instance> fes = pay.getCommonFeatures();
		Iterator<Instance> its = fes.iterator();

		Collection<Instance> subs = pay.getCommonSubs();
		Iterator<Instance> it = subs.iterator();
		while (it.hasNext()) {
			sub = it.next();
			// Features are matched to subs by position, since Payment1 adds them in pairs. fe is
			// reset on each pass, so once the feature list runs out, the sub is paired with null.
			fe = null;
			if (its.hasNext())
				fe = its.next();

			// The matching sub is copied into a new instance of its own type, and the feature and
			// payment type are set from it. If no sub matches, nothing is set.
			if (sub.id().equals(id)) {
				s = Util.copy(sub, sub.getType().newInstance());
				pay.setCommonFeature(fe);
				pay.setCommonSubDuties(s);
				pay.setCommonPaymentType(pay.findPaymentType(s));
				break;
			}
		}
	}
}
