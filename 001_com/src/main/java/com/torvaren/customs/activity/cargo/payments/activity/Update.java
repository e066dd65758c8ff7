/*
 * Recalculates payments after the user edits the declaration or ware. process applies the request
 * to a declaration form and to the ware form, then clears earlier messages. It builds an
 * UpdateState from the submitted selection ids and hands it to the session InitializerII, whose
 * result replaces the CustomerPayments in the session CommonPayment. makeUpdateState parses the
 * ids in separate try blocks, so a missing or non-numeric value leaves only its own block unset.
 */
package com.torvaren.customs.activity.cargo.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.UpdateState;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class Update implements Activity, PaymentConstants, PaymentInstance {

	/**
	 * Needs "_form" in the parent context's session, plus "_payments_" and "_initializer_" in this
	 * one. The payment type name and the ware values are set on the shared objects before
	 * in.update runs.
	 */
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param)
			throws Exception {
		Form decForm = (Form) ctx.getParent().getSessionObject("_form");
		Instance dec = decForm.getInstance();
		// A new Form named "declaration" over the same declaration instance takes the request
		// values for the declaration fields.
		Form f = new Form(decForm.getInstance().getType(), dec, "declaration");
		f.update(param);
		CommonPayment common = (CommonPayment) ctx.getSessionObject("_payments_");
		List<Message> list = common.getMessages();
		list.clear();
		CustomerPayments pay = common.getCustomerPayments();
		common.setPaymentTypeName(getPaymentInstanceName());
		updateWare(pay, param);
		UpdateState state = makeUpdateState(param);
		InitializerII in = (InitializerII) ctx.getSessionObject("_initializer_");
		pay = in.update(state);
		common.setCustomerPayments(pay);
	}

	private UpdateState makeUpdateState(Parameters param) {
		UpdateState obj = new UpdateState();
		// Duty and its feature share one try block. If "duty" fails to parse, dutyFeature is
		// skipped as well; if only dutyFeature fails, the duty id stays set. A null parameter also
		// ends in NumberFormatException, so an absent field is skipped the same way.
		try {
			obj.setDutyId(new Long(param.getParameterValue("duty")));
			obj.setDutyFeatureId(new Long(param.getParameterValue("dutyFeature")));
		} catch (NumberFormatException e) {
			// do nothing
		}
		try {
			// Excise follows the same rule: a bad excise id also leaves exciseFeature unset.
			obj.setExciseId(new Long(param.getParameterValue("excise")));
			obj.setExciseFeatureId(new Long(param.getParameterValue("exciseFeature")));
		} catch (NumberFormatException e) {
			// do nothing
		}
		try {
			obj.setTaxId(new Long(param.getParameterValue("tax")));
		} catch (NumberFormatException e) {
			// do nothing
		}
		try {
			// Unlike duty and excise, the tax feature has its own block, so it is set even when
			// "tax" is absent.
			obj.setTaxFeatureId(new Long(param.getParameterValue("taxFeature")));
		} catch (NumberFormatException e) {
			// do nothing
		}
		try {
			obj.setWarrantyId(new Long(param.getParameterValue("warranty")));
		} catch (NumberFormatException e) {
			// do nothing
		}
		try {
			obj.setSpecialId(new Long(param.getParameterValue("special")));
		} catch (NumberFormatException e) {
			// do nothing
		}
		try {
			obj.setSpecial2Id(new Long(param.getParameterValue("special2")));
		} catch (NumberFormatException e) {
			// do nothing
		}
		return obj;
	}

	/**
	 * process stores this name into CommonPayment. The method is public and not final, so a
	 * subclass can return another name.
	 */
	public String getPaymentInstanceName(){
		return "Payment";
	}
	
	/**
	 * Equality that allows nulls. It returns true when both values are null or obj1 equals obj2.
	 * When obj1 is null and obj2 is not, obj2.equals(null) gives false.
	 */
	private boolean compare(Object obj1, Object obj2) {
		if (obj1 == null && obj2 == null) {
			return true;
		}
		return obj1 == null ? obj2.equals(obj1) : obj1.equals(obj2);
	}

	/**
	 * Reads the four privilege codes before and after the form update and returns true only when
	 * all four are unchanged. For example, privilege2 going from null to a code makes the result
	 * false. Using &= still evaluates every compare.
	 */
	private boolean updateWare(CustomerPayments pay, Parameters param) {
		Form form = pay.getWareForm();
		Instance ware = form.getInstance();
		String privilege1 = (String) Util.get(ware, "privilege1.code");
		String privilege2 = (String) Util.get(ware, "privilege2.code");
		String privilege3 = (String) Util.get(ware, "privilege3.code");
		String privilege4 = (String) Util.get(ware, "privilege4.code");
		form.update(param);
		String newPrivilege1 = (String) Util.get(ware, "privilege1.code");
		String newPrivilege2 = (String) Util.get(ware, "privilege2.code");
		String newPrivilege3 = (String) Util.get(ware, "privilege3.code");
		String newPrivilege4 = (String) Util.get(ware, "privilege4.code");
		boolean result = compare(privilege1, newPrivilege1);
		result &= compare(privilege2, newPrivilege2);
		result &= compare(privilege3, newPrivilege3);
		result &= compare(privilege4, newPrivilege4);
		return result;
	}
}
