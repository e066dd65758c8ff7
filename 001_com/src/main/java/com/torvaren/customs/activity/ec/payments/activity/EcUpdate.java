/*
 * Recalculates the customer payments of a ware after the user edits the form. process applies the
 * request to the declaration and ware forms, turns the request parameters into an UpdateState and
 * decides whether the payments must be reinitialised. The InitializerII kept under "_initializer_"
 * then produces the new CustomerPayments, which replaces the old one in the CommonPayment. The
 * context field is set at the start of process and read by setUnitExciseCode, so that lookup works
 * only during or after a process call.
 */
package com.torvaren.customs.activity.ec.payments.activity;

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

public class EcUpdate implements Activity, PaymentConstants, PaymentInstance {

    private Context context = null;

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        context = ctx;
        Form decForm = (Form) ctx.getParent().getSessionObject("_form");
        Instance dec = decForm.getInstance();
        // The declaration is updated through a new form bound to the same instance under the name
        // "declaration".
        Form f = new Form(decForm.getInstance().getType(), dec, "declaration");
        f.update(param);
        CommonPayment common = (CommonPayment) ctx.getSessionObject("_payments_");
        List<Message> list = common.getMessages();
        // The shared message list is emptied in place, so earlier messages don't carry over into
        // this update.
        list.clear();
        CustomerPayments pay = common.getCustomerPayments();
        common.setPaymentTypeName(getPaymentInstanceName());
        boolean isUnitExciseSame = updateWare(pay, param);
        UpdateState state = makeUpdateState(param);
        // The previous paid flags come from the old UpdateState when one exists, otherwise from
        // the CustomerPayments defaults. They must be read before setUpdateState replaces the old
        // state.
        boolean isPaidSpecial = pay.getUpdateState() != null && pay.getUpdateState().isSpecialPaid() || pay.getUpdateState() == null && pay.isSpecialPaidDefault();
        boolean isPaidSpecial2 = pay.getUpdateState() != null && pay.getUpdateState().isSpecial2Paid() || pay.getUpdateState() == null && pay.isSpecial2PaidDefault();
        pay.setUpdateState(state);
        // Reinitialisation is requested when special or special2 turns from unpaid to paid, or
        // when the excise unit changed. Example: no old state, isSpecialPaidDefault false and no
        // "is_special" parameter give isInit true.
        boolean isInit = !isPaidSpecial && state.isSpecialPaid()
                || !isPaidSpecial2 && state.isSpecial2Paid()
                || !isUnitExciseSame;
        InitializerII in = (InitializerII) ctx.getSessionObject("_initializer_");
        pay = in.update(state, isInit);
        common.setCustomerPayments(pay);
    }

    /**
     * Each id is parsed as a Long, and a missing or non-numeric value raises
     * NumberFormatException, which leaves that id unset. Duty and its feature share one try, as do
     * excise and its feature, so a bad "duty" also skips "dutyFeature".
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
        // Each flag is the inverse of its parameter's presence: a present "is_special" means not
        // paid and an absent one means paid. The base flags follow the same rule.
        if (param.getParameterValue("is_special") != null) {
            obj.setSpecialPaid(false);
        } else {
            obj.setSpecialPaid(true);
        }
        if (param.getParameterValue("is_special2") != null) {
            obj.setSpecial2Paid(false);
        } else {
            obj.setSpecial2Paid(true);
        }
        if (param.getParameterValue("is_base") != null) {
            obj.setBase(false);
        } else {
            obj.setBase(true);
        }
        if (param.getParameterValue("is_base2") != null) {
            obj.setBase2(false);
        } else {
            obj.setBase2(true);
        }
        if (param.getParameterValue("is_baseDuty") != null) {
            obj.setBaseDuty(false);
        } else {
            obj.setBaseDuty(true);
        }
        if (param.getParameterValue("is_baseExcise") != null) {
            obj.setBaseExcise(false);
        } else {
            obj.setBaseExcise(true);
        }
        return obj;
    }

    public String getPaymentInstanceName() {
        return "ECCustomPaymentsCalculation";
    }

    /**
     * Null-safe equality: two nulls are equal, and one null against a value is unequal.
     */
    private boolean compare(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null) return true;
        return obj1 == null ? obj2.equals(obj1) : obj1.equals(obj2);
    }

    /**
     * Returns true when unitExcise.short reads the same before and after the form update, with
     * both null counting as the same. On a change, the matching unit code is looked up for the
     * ware.
     */
    private boolean updateWare(CustomerPayments pay, Parameters param) {
        Form form = pay.getWareForm();
        Instance ware = form.getInstance();
        String p1 = (String) Util.get(ware, "privilege1.code");
        String p2 = (String) Util.get(ware, "privilege2.code");
        String p3 = (String) Util.get(ware, "privilege3.code");
        String p4 = (String) Util.get(ware, "privilege4.code");
        String unitExciseOld = (String) Util.get(ware, "unitExcise.short");
        // Old values must be read before this call, since the form writes into the same ware
        // instance.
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
        if (!res) setUnitExciseCode(ware);
        return res;
    }

    private void setUnitExciseCode(Instance ware) {
        // Finds UnitClassifier entries whose short name equals the ware's new one. The example
        // uses the declaration date as both onDate and offDate and leaves code null.
        Type type = context.getTypeFactory().getType("UnitClassifier");
        Instance ex = type.newInstance();
        String alpha = (String) Util.get(ware, "unitExcise.short");
        Date declDate = (Date) Util.get(ware, "declaration.declarationDate");
        Util.set(ex, alpha, "short");
        Util.set(ex, null, "code");
        Util.set(ex, declDate, "onDate");
        Util.set(ex, declDate, "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("Equals", ex).getInstances();
        // unitExcise.code is set only on a single match; no match or several matches leave it
        // unchanged.
        if (col.size() == 1) {
            String code = (String) Util.get(col.iterator().next(), "code");
            Util.set(ware, code, "unitExcise.code");
        }
    }

}
