/*
 * Recalculates the current ware's payments after the user edits the declaration, the ware or the
 * payment choices. process applies the request to a declaration form built over the parent
 * context's "_form" instance, clears the messages, and updates the ware form while noting whether
 * the excise unit changed. It then builds an UpdateState from the request and has the session's
 * "_initializer_" rebuild CustomerPayments. A full re-init is forced when the special or second
 * special payment newly becomes paid, or when the excise unit changed. The context field is set at
 * the start of process, and setUnitExciseCode depends on it.
 */
package com.torvaren.customs.activity.epi.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.activity.PaymentInstance;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.UpdateState;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public class EpiUpdate implements Activity, PaymentConstants, PaymentInstance {

	/**
	 * Set on every call to process and read by setUnitExciseCode to reach the type factory.
	 */
	private Context context = null;

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		context = ctx;
		// из сессионных атрибутов
		Form decForm = (Form) ctx.getParent().getSessionObject("_form");
		Instance dec = decForm.getInstance();
		//updater
		Form f = new Form(decForm.getInstance().getType(), dec, "declaration");
		f.update(param);

		CommonPayment common = (CommonPayment) ctx.getSessionObject("_payments_");
		List<Message> list = common.getMessages();
		list.clear();
		CustomerPayments pay = common.getCustomerPayments();

		common.setPaymentTypeName(getPaymentInstanceName());
		boolean isUnitExciseSame = updateWare(pay, param);
		UpdateState state = makeUpdateState(param);

		// The previous paid flags come from the last UpdateState when there is one, otherwise from
		// the CustomerPayments defaults. They must be read before setUpdateState replaces that
		// state.
		boolean isPaidSpecial = (pay.getUpdateState() != null && pay.getUpdateState().isSpecialPaid()) || (pay.getUpdateState() == null && pay.isSpecialPaidDefault());
		boolean isPaidSpecial2 = (pay.getUpdateState() != null && pay.getUpdateState().isSpecial2Paid()) || (pay.getUpdateState() == null && pay.isSpecial2PaidDefault());
		pay.setUpdateState(state);
		// Example: the previous special flag was false and the new state says paid, so isInit is
		// true. If both flags were already paid and the excise unit is unchanged, isInit is false.
		boolean isInit = (!isPaidSpecial && state.isSpecialPaid()) || (!isPaidSpecial2 && state.isSpecial2Paid()) || !isUnitExciseSame;
		InitializerII in = (InitializerII) ctx.getSessionObject("_initializer_");
		pay = in.update(state, isInit);
		common.setCustomerPayments(pay);
	}

	/**
	 * Each id is parsed on its own, so a missing or non-numeric value leaves only that id unset.
	 * Duty and its feature share one try block: a bad "duty" skips "dutyFeature", while a bad
	 * "dutyFeature" keeps the parsed duty. Excise and its feature behave the same way.
	 */
	private UpdateState makeUpdateState(Parameters param) {
		UpdateState obj = new UpdateState();
		try {
			obj.setDutyId(new Long(param.getParameterValue("duty")));
			obj.setDutyFeatureId(new Long(param.getParameterValue("dutyFeature")));
		} catch (NumberFormatException e) {
		}
		try {
			obj.setExciseId(new Long(param.getParameterValue("excise")));
			obj.setExciseFeatureId(new Long(param.getParameterValue("exciseFeature")));
		} catch (NumberFormatException e) {
		}
		try {
			obj.setTaxId(new Long(param.getParameterValue("tax")));
		} catch (NumberFormatException e) {
		}
		try {
			obj.setTaxFeatureId(new Long(param.getParameterValue("taxFeature")));
		} catch (NumberFormatException e) {
		}
		try {
			obj.setWarrantyId(new Long(param.getParameterValue("warranty")));
		} catch (NumberFormatException e) {
		}
		try {
			obj.setSpecialId(new Long(param.getParameterValue("special")));
		} catch (NumberFormatException e) {
		}
		try {
			obj.setSpecial2Id(new Long(param.getParameterValue("special2")));
		} catch (NumberFormatException e) {
		}
		// These flags are inverted: if the parameter is present with any value, the flag is false;
		// if it is absent, the flag is true. For example, is_special=on gives specialPaid false.
		if(param.getParameterValue("is_special") != null){
			obj.setSpecialPaid(false);
		}else {
			obj.setSpecialPaid(true);
		}
		if(param.getParameterValue("is_special2") != null){
			obj.setSpecial2Paid(false);
		}else {
			obj.setSpecial2Paid(true);
		}
		if(param.getParameterValue("is_base") != null){
			obj.setBase(false);
		} else {
			obj.setBase(true);
		}
		if(param.getParameterValue("is_base2") != null){
			obj.setBase2(false);
		} else {
			obj.setBase2(true);
		}
		if(param.getParameterValue("is_baseDuty") != null){
			obj.setBaseDuty(false);
		} else {
			obj.setBaseDuty(true);
		}
		if(param.getParameterValue("is_baseExcise") != null){
			obj.setBaseExcise(false);
		} else {
			obj.setBaseExcise(true);
		}
		return obj;
	}

	public String getPaymentInstanceName() {
		return "EpiCustomPaymentsCalculation";
	}

	/**
	 * Returns true when both are null. When only obj1 is null, the result is obj2.equals(null).
	 */
	private boolean compare(Object obj1, Object obj2) {
		if (obj1 == null && obj2 == null) {
			return true;
		}
		return obj1 == null ? obj2.equals(obj1) : obj1.equals(obj2);
	}

	/**
	 * Reads the excise unit short name before and after form.update. It returns true when the two
	 * are equal. On a change, it looks up the new unit code.
	 */
	private boolean updateWare(CustomerPayments pay, Parameters param) {
		Form form = pay.getWareForm();
		Instance ware = form.getInstance();

		String p1 = (String) Util.get(ware, "privilege1.code");
		String p2 = (String) Util.get(ware, "privilege2.code");
		String p3 = (String) Util.get(ware, "privilege3.code");
		String p4 = (String) Util.get(ware, "privilege4.code");
		String unitExciseOld = (String) Util.get(ware, "unitExcise.short");
		form.update(param);
		String p_1 = (String) Util.get(ware, "privilege1.code");
		String p_2 = (String) Util.get(ware, "privilege2.code");
		String p_3 = (String) Util.get(ware, "privilege3.code");
		String p_4 = (String) Util.get(ware, "privilege4.code");
		String unitExciseNew = (String) Util.get(ware, "unitExcise.short");
		boolean tmp = compare(p1, p_1);
		tmp = tmp && compare(p2, p_2);
		tmp = tmp && compare(p3, p_3);
		tmp = tmp && compare(p4, p_4);
		boolean res = compare(unitExciseOld, unitExciseNew);
		if (!res) {
			setUnitExciseCode(ware);
		}
		return res;
	}

	/**
	 * Builds an example UnitClassifier from the ware's excise short name, with code null and the
	 * declaration date as both onDate and offDate, and filters the type with "Equals". The code is
	 * written to the ware only when exactly one classifier matches. Zero or several matches leave
	 * unitExcise.code unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void setUnitExciseCode(Instance ware) {
		Type type = context.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		String alpha = (String) Util.get(ware, "unitExcise.short");
		Date declDate = ((Date) Util.get(ware, "declaration.declarationDate"));
		Util.set(ex, alpha, "short");
		Util.set(ex, null, "code");
		Util.set(ex, declDate, "onDate");
		Util.set(ex, declDate, "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("Equals", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			Util.set(ware, code, "unitExcise.code");
		}
	}

}
