/*
 * Builds a table that compares, for each payment code and currency code, what the declaration's
 * wares require to be paid with what its calculation details record as paid, and sends it to the
 * client as a script. control updates the session form from the request, calls compute, and
 * renders one HTML row per Difference. compute reads the form from the parent context's session
 * rather than ctx's own, totals the required sums through getPayments, and then adds matching
 * calculation detail sums to each row. The rows come back sorted by payment code.
 */
package com.torvaren.customs.activity.control;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.common.payments.Difference;
import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Tuple;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public class CheckBActivityControl implements Control, PaymentConstants {

    /**
     * Orders rows by payment code, ignoring case, with a null Difference or a null code sorting
     * first. Rows that share a payment code compare equal, and Collections.sort is stable, so they
     * keep the unspecified order in which they came out of the HashMap.
     */
    static class DifferenceComparator implements Comparator<Difference> {
        @Override
        public int compare(Difference o1, Difference o2) {
            if (o1 == null) return o2 == null ? 0 : -1;
            if (o2 == null) return 1;
            String code0 = o1.getPaymentCode();
            String code1 = o2.getPaymentCode();
            if (code0 == null) return code1 == null ? 0 : -1;
            if (code1 == null) return 1;
            return code0.compareToIgnoreCase(code1);
        }
    }
    
    @Override
    public JSONDefinition control(Context ctx,
            ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
            Parameters param) throws Exception {
        Form form = (Form) ctx.getSessionObject("_form");
        form.update(param);
        JSONDefinition def = new JSONDefinition();
        StringBuffer b = new StringBuffer(4000);
        // The whole table becomes the single-quoted string argument of one _setResidue call, so
        // the script is valid only while the formatted cell values contain no unescaped quote.
        b.append("getTop().work.workInside._setResidue('");
        b.append("<table cellpadding=0 cellspacing=0 border=0 width=100% class=bor>")
        .append("<tr class=whtd align=center><td>№</td><td>Код платежа</td><td>Код валюты</td><td>Итого к оплате</td><td>Оплачено</td><td>Остаток</td></tr>");
        List<Difference> list = compute(ctx);
        // Row numbers shown in the first column start at 1, in sorted order.
        int index = 1;
        for (Difference d : list) {
            b.append("<tr><td>").append(index++).append("</td>")
            .append("<td>").append(Format.c(d.getPaymentCode())).append("</td>")
            .append("<td>").append(Format.c(d.getCurrencyCode())).append("</td>")
            .append("<td>").append(Format.cc(d.getMustPaid())).append("</td>")
            .append("<td>").append(Format.cc(d.getPaidSum())).append("</td>")
            .append("<td>").append(Format.cc(d.getResidue())).append("</td></tr>");
        }
        b.append("</table>')");
        List<String> funcs = new ArrayList<String>();
        funcs.add(b.toString());
        // The script goes to the client as a one-element list that runs before anything else in
        // the definition.
        def.setRunBefore(funcs);
        return def;
    }
 
    /**
     * Returns one Difference per (payment code, currency code) key found in the wares' payments. A
     * payment code that appears only in calculation details produces no row.
     */
    public static List<Difference> compute(Context ctx) {
        List<Difference> list = new ArrayList<Difference>();
        Form form = (Form) ctx.getParent().getSessionObject("_form");
        Instance decl = form.getInstance();
        Map<Tuple<String, String>, BigDecimal> mapPayments = getPayments(decl);
        Collection<Instance> calcs = Util.getCollection(decl, "calculationDetalis");
        for (Tuple<String, String> key : mapPayments.keySet()) {
            // The required total is passed to the Difference as a double taken from the BigDecimal
            // sum.
            Difference diff = new Difference(key.getItem1(), key.getItem2(), mapPayments.get(key).doubleValue());
            // Calculation details are matched by payment code only, so when two keys share a
            // payment code, each of their Differences is given the same detail sums, together with
            // that detail's currency code.
            for (Instance calc : calcs) {
                if (!key.getItem1().equals(Util.get(calc, "payment.code"))) continue;
                Double sum = (Double) Util.get(calc, "sum");
                if (sum == null) continue;
                String paymentCode = (String) Util.get(calc, "payment.code");
                // For payment code 3050, sums in the two listed currencies are recorded under
                // currency 933. Every other currency is recorded under its own code.
                if ("3050".equals(paymentCode)) {
                    String currencyCode = (String) Util.get(calc, "currency.code");
                    if (!"840".equals(currencyCode) && !"978".equals(currencyCode)) {
                        diff.addPaidSum((String) Util.get(calc, "currency.code"), sum);
                        continue;
                    }
                    // USD/EUR amounts are converted to currency 933 at the rate of the document date
                    Date docDate = (Date) Util.get(calc, "docDate");
                    BigDecimal currencyValue = getCurrencyValueByDate(ctx, currencyCode, docDate);
                    if (currencyValue != null) {
                        // The double is converted exactly and then rounded half up to 2 places.
                        // For example, 100 at a rate of 3.2567 gives 325.67. If no rate is found,
                        // the unconverted sum is still recorded under 933.
                        sum = currencyValue.multiply(new BigDecimal(sum.doubleValue())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    }
                    diff.addPaidSum("933", sum);
                    continue;
                }
                diff.addPaidSum((String) Util.get(calc, "currency.code"), sum);
            }
            list.add(diff);
        }
        Collections.sort(list, new DifferenceComparator());
        return list;
    } 

    private static BigDecimal getCurrencyValueByDate(Context ctx, String currencyCode, Date date) {
        return Util.getCurrencyValueByDate(ctx, currencyCode, date);
    }
    
    /**
     * Sums paymentSum per (mode.code, PaymentCurrencyCode.code) across all wares. Payments with an
     * empty code or currency, a null or zero sum, or a feature code other than the two listed are
     * skipped.
     */
    private static Map<Tuple<String, String>, BigDecimal> getPayments(Instance decl) {
        Map<Tuple<String, String>, BigDecimal> result = new HashMap<Tuple<String,String>, BigDecimal>();
        Collection<Instance> wares = Util.getCollection(decl, "wares");
        for (Instance ware : wares) {
            Collection<Instance> payments = Util.getCollection(ware, "payments");
            if (payments == null) continue;
            for (Instance payment : payments) {
                String code = (String) Util.get(payment, "mode.code");
                String currencyCode = (String) Util.get(payment, "PaymentCurrencyCode.code");
                String featureCode = (String) Util.get(payment, "featureCode.code");
                Double sum = (Double) Util.get(payment, "paymentSum");
                if (StringUtil.isNullOrEmpty(code) || StringUtil.isNullOrEmpty(currencyCode)) continue;
                if (MathUtil.isNullOrZero(sum)) continue;
                if (!("ИУ".equals(featureCode) || "УМ".equals(featureCode))) continue;
                Tuple<String, String> key = new Tuple<String, String>(code, currencyCode); 
                BigDecimal sumCode = result.get(key);
                if (sumCode == null) {
                    sumCode = BigDecimal.ZERO;
                }
                // BigDecimal.valueOf uses the double's shortest decimal form, so adding 0.1 and
                // 0.2 gives exactly 0.3 rather than 0.30000000000000004.
                sumCode = sumCode.add(BigDecimal.valueOf(sum.doubleValue()));
                result.put(key, sumCode);
            }
        }
        return result;
    }

}
