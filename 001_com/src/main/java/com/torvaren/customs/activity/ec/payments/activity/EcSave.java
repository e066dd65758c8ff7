/*
 * Saves the edited payment groups of a ware. process applies the request to the ware form, then
 * store writes each group into the payment collections of the ware and of its individual waybill,
 * and renumbers them. Each group has a numeric type that is matched against a payment's
 * groupPayment, and payments without a groupPayment are handled by every group's pass. Stale
 * entries are removed and deleted, while kept ones get currency codes and a refreshed sub and
 * feature before being stored.
 */
package com.torvaren.customs.activity.ec.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.activity.dt.payments.activity.PaymentsComparable;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class EcSave implements Activity, PaymentConstants {

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        CommonPayment common = (CommonPayment) ctx.getSessionObject("_payments_");
        CustomerPayments pay = common.getCustomerPayments();
        updateWare(pay, param);
        store(pay, param);
    }

    public static void store(CustomerPayments pay, Parameters param) {
        // Groups map to types 0 duties, 1 duty, 3 tax, 4 special and 6 special2; only the duty
        // group passes isRemove true. Sorting runs last so the numbering covers all groups.
        store(pay.getWare(), pay.getDuties(), param, 0);
        store(pay.getWare(), pay.getDuty(), param, 1, true);
        store(pay.getWare(), pay.getTax(), param, 3);
        store(pay.getWare(), pay.getSpecial(), param, 4);
        store(pay.getWare(), pay.getSpecial2(), param, 6);
        sortPayments(pay.getWare());
    }

    private static void store(Instance ware, Payment p, Parameters param, int type) {
        store(ware, p, param, type, false);
    }

    private static void store(Instance ware, Payment p, Parameters param, int type, boolean isRemove) {
        // The declaration supplies the default currency code, and the individual waybill holds the
        // second collection that mirrors the ware's payments.
        Instance dec = (Instance) Util.get(ware, "declaration");
    	Instance individualWaybill = (Instance) Util.get(ware, "individualWaybill");
    	
    	// A missing group removes every ware payment of that type, or with no type, from both
    	// collections.
    	if (p == null) {
            deleteByType(individualWaybill, ware, type);
            return;
        }
        // The group is updated from the request before its list is read, so the list reflects the
        // submitted values.
        p.update(param);
        List<Instance> list = p.getPayments();
        Collection<Instance> warePayments = (Collection<Instance>) Util.get(ware, "payments");
        Collection<Instance> individualWaybillPayments = (Collection<Instance>) Util.get(individualWaybill, "payments");
        Iterator<Instance> it = warePayments.iterator();
        while (it.hasNext()) {
            Instance in = it.next();
            // A ware payment is dropped when it is absent from the group's list and either has no
            // groupPayment or has this group's type; payments of other groups survive.
            if (!list.contains(in)
                    && (Util.get(in, "groupPayment") == null
                    || type == ((Short) Util.get(in, "groupPayment")).shortValue())) {
                it.remove();
                in.delete();
                individualWaybillPayments.remove(in);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            Instance in = list.get(i);
            // A skipped entry is neither added nor stored. If it already sat in the ware's
            // payments, the loop above kept it, because it is in the list.
            if (isRemove(in, isRemove)) continue;
            if (!warePayments.contains(in)) warePayments.add(in);
            if (!individualWaybillPayments.contains(in)) individualWaybillPayments.add(in);
            String modeCode = (String) Util.get(in, "mode.code");
            Boolean isBelarus = Util.get(ware, "country.code") != null
                    && "112".equals(Util.get(ware, "country.code"));
            // PaymentCurrencyCode is "840" only for mode "3800" when the ware's country code is
            // not "112"; every other case uses the declaration's default currency.
            if (modeCode != null
                    && "3800".equals(modeCode)
                    && !isBelarus) {
                Util.set(in,
                        "840",
                        "PaymentCurrencyCode.code");
            } else {
                Util.set(in,
                        CurrencyUtil.getDefaultCurrencyCode(dec),
                        "PaymentCurrencyCode.code");
            }
            // TaxBaseCurrencyCode is set only when basis is non-null and non-zero; otherwise any
            // existing value stays.
            if (!MathUtil.isNullOrZero((Double) Util.get(in, "basis"))) {
                Util.set(in,
                        CurrencyUtil.getDefaultCurrencyCode(dec),
                        "TaxBaseCurrencyCode.code");
            }
            Instance sub = (Instance) Util.get(in, "sub");
            // A saved sub is replaced by a fresh instance fetched by its id, and an unsaved one
            // (no id) is cleared before the payment is stored. The feature below follows the same
            // rule.
            if (sub != null
                    && sub.id() != null) {
                sub = sub.getType().getInstance(sub.id());
                Util.set(in, sub, "sub");
            } else if (sub != null
                    && sub.id() == null) {
                Util.set(in, null, "sub");
            }
            Instance f = (Instance) Util.get(in, "feature");
            if (f != null
                    && f.id() != null) {
                f = f.getType().getInstance(f.id());
                Util.set(in, f, "feature");
            } else if (f != null
                    && f.id() == null) {
                Util.set(in, null, "feature");
            }
            in.store();
        }
    }

    private static boolean isRemove(Instance in, boolean isRemove) {
        // An "ИУ" payment with a non-zero paymentSum is always kept, even when isRemove is set.
        if (Util.isEquals(in, "featureCode.code", "ИУ")
                && Util.get(in, "paymentSum") != null
                && ((Double) Util.get(in, "paymentSum")).doubleValue() != 0) {
            return false;
        }
        
        // With isRemove set, a payment whose rate is null or zero is skipped unless its feature
        // code is "УМ"; for example, rate 0 with feature "УМ" is kept.
        if (isRemove && (Util.get(in, "rate") == null 
                            || ((Double) Util.get(in, "rate")).doubleValue() == 0)
                         && !"УМ".equals(Util.get(in, "featureCode.code"))) {
            return true;
        }
        
        return false;
    }

    private static void deleteByType(Instance individualWaybill, Instance ware, int type) {
        Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
        Collection<Instance> cc = (Collection<Instance>) Util.get(individualWaybill, "payments");
        Iterator<Instance> it = col.iterator();
        while (it.hasNext()) {
            Instance in = it.next();
            // Entries of another group are skipped, while entries with no groupPayment are removed
            // by any group's pass.
            if (Util.get(in, "groupPayment") != null
                    && type != ((Short) Util.get(in, "groupPayment")).shortValue()) {
                continue;
            }
            it.remove();
            in.delete();
            cc.remove(in);
        }
    }

    private void updateWare(CustomerPayments pay, Parameters param) {
        Form form = pay.getWareForm();
        // The CustomerPayments and its ware form must be present here.
        form.update(param);
    }

    private static void sortPayments(Instance ware) {
        Collection<Instance> col = (Collection<Instance>) Util.get(ware, "payments");
        if (col == null) return;
        List<Instance> list = new ArrayList<Instance>();
        list.addAll(col);
		Collections.sort(list, new PaymentsComparable());
        // Indexes start at 1 in the order set by PaymentsComparable, and the sorted list then
        // replaces the ware's payments collection.
        Short ind = (short) 1;
        for (Instance in : list) {
            Util.set(in, ind++, "sortIndex");
        }
        Util.set(ware, list, "payments");
    }

}
