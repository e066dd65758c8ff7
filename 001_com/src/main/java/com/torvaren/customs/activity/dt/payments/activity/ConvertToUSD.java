/*
 * Converts the payments picked in the "cfCPCiid" parameter to currency code "840" and stores each
 * changed one. A payment with mode "3800" whose sub currencyCode is "840" gets its paymentSum
 * recomputed as basis times rate. Any other payment with a sum in a different currency has its sum
 * divided by the declaration's USD rate. The rest are left as they are.
 */
package com.torvaren.customs.activity.dt.payments.activity;

import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

public class ConvertToUSD implements Activity {

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        ctx.getTypeFactory();
        Form form = (Form) ctx.getSessionObject("_form");
        Instance instance = form.getInstance();

        String[] iid = param.getParameterValues("cfCPCiid");

        if (iid != null) {
            Instance decl = (Instance) Util.get(instance, "declaration");
            Double usd = (Double) Util.get(decl, "currencyExchangeUSD.currency");
            // A rate of zero or below skips every id. The rate must be present, since a null
            // Double fails on unboxing.
            if (usd > 0) {
                // Ids are looked up in the value type of the instance's "payments" attribute. A
                // non-numeric id throws NumberFormatException, and payments handled before it stay
                // stored.
                Type type = getType(instance, "payments");
                for (int i = 0; i < iid.length; i++) {
                    long id = Long.parseLong(iid[i]);
                    Instance payment = type.getInstance(id);
                    String curr = (String) Util.get(payment, "PaymentCurrencyCode.code");
                    Double summ = (Double) Util.get(payment, "paymentSum");
                    String mode = (String) Util.get(payment, "mode.code");
                    String subCurr = (String) Util.get(payment, "sub.currencyCode");
                    if (mode != null && subCurr != null && mode.equals("3800") && subCurr.equals("840")) {
                        Double rate = (Double) Util.get(payment, "rate");
                        // Both factors go in as their decimal text, and the product is rounded
                        // half up to the declaration's default currency scale. For example, basis
                        // 1000 at rate 0.055 with scale 2 gives 55.00.
                        BigDecimal res = BigDecimal.valueOf(((Double) Util.get(payment, "basis")).doubleValue())
                                .multiply(new BigDecimal(rate + ""))
                                .setScale(CurrencyUtil.getDefaultCurrencyScale(decl), RoundingMode.HALF_UP);
                        Util.set(payment, res.doubleValue(), "paymentSum");
                        Util.set(payment, "840", "PaymentCurrencyCode.code");
                        payment.store();
                    } else if (summ != null && !"840".equals(curr)) {
                        // new BigDecimal(double) takes the exact binary value, and MathUtil.divide
                        // gives the quotient 2 decimals: a sum of 9000 at USD rate 90 gives
                        // 100.00. A null currency also counts as not "840".
                        BigDecimal res = MathUtil.divide(new BigDecimal(summ.doubleValue()),
                                new BigDecimal(usd.doubleValue()), 2);
                        Util.set(payment, res.doubleValue(), "paymentSum");
                        Util.set(payment, "840", "PaymentCurrencyCode.code");
                        payment.store();
                    }
                }
            }
        }
    }

    private Type getType(Instance ware, String name) {
        Type wareType = ware.getType();
        Attribute attr = wareType.getAttribute(name);
        return attr.getValueType();
    }
}
