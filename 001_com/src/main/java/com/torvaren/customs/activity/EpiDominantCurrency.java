/*
 * Converts the invoice costs of all wares in a consignment to the currency with digit code 978
 * (alpha3 EUR), then recomputes each ware and writes rounded consignment totals. process finds the
 * consignment from the form and reads the declaration date used for every rate lookup.
 * recalcToDominantCurrency first asks getDominantCurrencyExchange for the currency with the
 * largest summed value, and a null result stops everything. Otherwise each ware is converted
 * through recalc, or left as it is when already in 978. Wares, the consignment and its totals are
 * stored as they change.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.controls.CurrencyExchange;
import com.torvaren.customs.controls.TSCompute45EPIControl;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class EpiDominantCurrency implements Activity {
    public EpiDominantCurrency() {
    }

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        Form form = (Form)ctx.getSessionObject("_form");
        String typeName = param.getParameterValue("typeName");
        // The Hibernate session is read from the HTTP session and handed to TSCompute45EPIControl
        // for each ware.
        Session session = (Session)request.getSession().getAttribute("hibernate_session");
        Instance in = form.getInstance();
        // The form holds either a single ware, when typeName is "wares", or the consignment
        // itself. Both paths end at the instance that owns the "wares" collection.
        Instance decl = "wares".equals(typeName) ? (Instance)Util.get(in, "wareConsignment") : in;
        Date date = (Date)Util.get((Instance)Util.get(decl, "declaration"), "declarationDate");
        Collection<Instance> wares = (Collection)Util.get(decl, "wares");
        // The outcome is printed; the form receives no result. A failure ends the request with its
        // error, and its transaction is rolled back.
        if(recalcToDominantCurrency(session, ctx, wares, date)) {
            System.out.println("Recalc completed successfully");
        } else {
            System.out.println("Error during recalc currencies operation");
        }
    }

    /**
     * Returns false when no dominant exchange is found, as with an empty ware list. A step that
     * throws passes its exception on, so the request fails and its transaction is rolled back.
     */
    public static boolean recalcToDominantCurrency(Session session, Context ctx, Collection<Instance> wares, Date date) throws Exception {
        // The exchange found here only decides whether conversion runs. The target below is always
        // 978, whatever code the found exchange has.
        Instance DOMINANT = getDominantCurrencyExchange(ctx, wares, date);
        if(DOMINANT == null) {
            return false;
        } else {
            try {
                // The target rate and scale are fetched once for the declaration date and reused
                // for every ware.
                Double dominantCurrency = Double.valueOf(Util.getCurrencyValueByDate(ctx, "978", date).doubleValue());
                Integer dominantScale = Util.getCurrencyScaleByDate(ctx, "978", date);
                Instance dec = null;
                Double totalCost = Double.valueOf(0.0D);
                Double totalCustomCost = Double.valueOf(0.0D);
                Iterator wareIterator = wares.iterator();

                // The outer loop runs once: after the inner loop has gone over all wares, it
                // returns.
                while(true) {
                    while(wareIterator.hasNext()) {
                        Instance ware = (Instance)wareIterator.next();
                        // The consignment is taken from the first ware and switched to the target
                        // currency before any ware is converted. It is stored now, and again with
                        // the totals at the end.
                        if(dec == null) {
                            dec = (Instance)Util.get(ware, "wareConsignment");
                            Util.set(dec, "978", "currency.code");
                            Util.set(dec, "EUR", "currency.alpha3");
                            Util.set(dec, dominantCurrency, "currencyExchange.currency");
                            Util.set(dec, dominantScale, "currencyRatio");
                            dec.store();
                        }

                        String code = (String)Util.get(ware, "currencyCode.code");
                        // When the contract sum or its currency is missing, both are filled from
                        // the ware's current currency and invoice cost. This happens before
                        // conversion, so contractSum keeps the amount in the original currency.
                        if(IsEmptyProcedures.isEmptyOrNull(ware, "contractSum") || IsEmptyProcedures.isEmptyOrNull(ware, "contractCurrency.alpha3")) {
                            Util.set(ware, Util.get(ware, "currencyCode.alpha3"), "contractCurrency.alpha3");
                            Util.set(ware, Util.get(ware, "invoiceCost"), "contractSum");
                        }

                        // Wares already in 978 skip conversion but are still recomputed and
                        // counted in the totals. A null invoiceCost or customCost counts as 0.
                        if(code.equals("978")) {
                            TSCompute45EPIControl.compute(ctx, session, new Form(ware.getType(), ware));
                            totalCost = doubleSum(totalCost, (Util.get(ware, "invoiceCost") != null?(Double)Util.get(ware, "invoiceCost"):Double.valueOf(0.0D)));
                            totalCustomCost = doubleSum(totalCustomCost, (Util.get(ware, "customCost") != null?(Double)Util.get(ware, "customCost"):Double.valueOf(0.0D)));
                        } else {
                            // Other wares use the exchange for their own code on the same date.
                            // recalc converts invoiceCost and sets the code; alpha3 is then set to
                            // EUR and the ware stored before recomputation, so the totals add
                            // converted values.
                            Instance exchangeCurr = CurrencyExchange.find(ctx, code, date);
                            recalc(ware, exchangeCurr, dominantCurrency, date, "978", dominantScale);
                            Util.set(ware, "EUR", "currencyCode.alpha3");
                            ware.store();
                            TSCompute45EPIControl.compute(ctx, session, new Form(ware.getType(), ware));
                            totalCost = doubleSum(totalCost, (Util.get(ware, "invoiceCost") != null?(Double)Util.get(ware, "invoiceCost"):Double.valueOf(0.0D)));
                            totalCustomCost = doubleSum(totalCustomCost, (Util.get(ware, "customCost") != null?(Double)Util.get(ware, "customCost"):Double.valueOf(0.0D)));
                        }
                    }

                    // Totals are rounded half-up to 2 decimals before being written to the
                    // consignment's totalCost and customCost.
                    totalCost = setScale(totalCost, 2);
                    totalCustomCost = setScale(totalCustomCost, 2);
                    Util.set(dec, totalCost, "totalCost");
                    Util.set(dec, totalCustomCost, "customCost");
                    dec.store();
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Finds the exchange record for the currency that carries the greatest value across the wares,
     * or null for an empty list. When contractSum and contractCurrency.alpha3 are both filled, a
     * ware contributes its contractSum under the classifier code for that alpha3. Otherwise it
     * contributes its invoiceCost under currencyCode.code. getSumToRB turns each amount into rate
     * * amount / scale, and the results are summed per code.
     */
    public static Instance getDominantCurrencyExchange(Context ctx, Collection<Instance> wares, Date date) {
        Instance result = null;
        if(wares.isEmpty()) {
            return result;
        } else {
            HashMap map = new HashMap();
            Double rbCost = Double.valueOf(0.0D);
            Iterator wareIterator = wares.iterator();

            while(wareIterator.hasNext()) {
                Instance ware = (Instance)wareIterator.next();
                String wareCode = "";
                Boolean isContractSumNotEmpty = Boolean.valueOf(false);
                if(!IsEmptyProcedures.isEmptyOrNull(ware, "contractSum") && !IsEmptyProcedures.isEmptyOrNull(ware, "contractCurrency.alpha3")) {
                    wareCode = getCurrencyCode(ctx, (String)Util.get(ware, "contractCurrency.alpha3"), date);
                    isContractSumNotEmpty = Boolean.valueOf(true);
                } else {
                    wareCode = (String)Util.get(ware, "currencyCode.code");
                }

                rbCost = getSumToRB(ctx, ware, wareCode, date, isContractSumNotEmpty);
                if(map.containsKey(wareCode)) {
                    // Sums are added through BigDecimal values built from the doubles, then turned
                    // back into a Double.
                    BigDecimal sum = new BigDecimal(((Double)map.get(wareCode)).doubleValue());
                    sum = sum.add(new BigDecimal(rbCost.doubleValue()));
                    map.put(wareCode, Double.valueOf(sum.doubleValue()));
                } else {
                    map.put(wareCode, rbCost);
                }
            }

            // The search starts at the first key in HashMap order and replaces it only on a
            // strictly greater sum, so among equal sums the winner depends on that order. For
            // example, sums 250 and 240 pick the code with 250, while 240 and 240 keep whichever
            // key the map yields first.
            String code = (String)map.keySet().iterator().next();
            Iterator keyIterator = map.keySet().iterator();

            while(keyIterator.hasNext()) {
                String key = (String)keyIterator.next();
                if(((Double)map.get(key)).doubleValue() > ((Double)map.get(code)).doubleValue()) {
                    code = new String(key);
                }
            }

            result = CurrencyExchange.find(ctx, code, date);
            return result;
        }
    }

    /**
     * Values one ware as rate * amount / scale, where the amount is contractSum when isContractSum
     * is true and invoiceCost otherwise. For example, rate 2.5 per 100 units and amount 1000 give
     * 2.5 * 1000 / 100 = 25. A scale of null or 0 falls back to the classifier quantity for the
     * exchange's code and ondate.
     */
    private static Double getSumToRB(Context ctx, Instance ware, String code, Date date, Boolean isContractSum) {
        Instance curr = CurrencyExchange.find(ctx, code, date);
        Integer scale = (Integer)Util.get(curr, "scale");
        if(scale == null || scale.intValue() == 0) {
            scale = CurrencyUtil.getCurrencyExchangeQuantityByDigitCode((String)Util.get(curr, "code"), (Date)Util.get(curr, "ondate"));
        }

        BigDecimal a = new BigDecimal(((Double)Util.get(curr, "currency")).doubleValue());
        BigDecimal b;
        if(!isContractSum.booleanValue()) {
            b = new BigDecimal(((Double)Util.get(ware, "invoiceCost")).doubleValue());
        } else {
            b = new BigDecimal(((Double)Util.get(ware, "contractSum")).doubleValue());
        }

        BigDecimal c = a.multiply(b);
        c = MathUtil.divideAsIs(c, new BigDecimal("" + scale));
        return Double.valueOf(c.doubleValue());
    }

    /**
     * Converts invoiceCost to the dominant currency as cost * rate / scale * dominantScale /
     * dominantRate, rounded to 2 decimals. For example, 500 at 2.0 per 1 with dominant 3.0 per 1
     * gives 333.33. A scale of null or 0 falls back to the classifier quantity.
     */
    private static void recalc(Instance ware, Instance exchangeCurr, Double domCurrency, Date date, String domCode, Integer dominantScale) {
        BigDecimal dominantCurrency = new BigDecimal(domCurrency.doubleValue());
        BigDecimal currency = new BigDecimal(((Double)Util.get(exchangeCurr, "currency")).doubleValue());
        // A missing target scale falls back to the classifier quantity for the target code on the
        // declaration date. A missing source scale instead uses the exchange record's own code and
        // ondate.
        if(dominantScale == null) {
            dominantScale = CurrencyUtil.getCurrencyExchangeQuantityByDigitCode(domCode, date);
        }

        Integer scale = (Integer)Util.get(exchangeCurr, "scale");
        if(scale == null || scale.intValue() == 0) {
            scale = CurrencyUtil.getCurrencyExchangeQuantityByDigitCode((String)Util.get(exchangeCurr, "code"), (Date)Util.get(exchangeCurr, "ondate"));
        }

        BigDecimal cost = new BigDecimal(((Double)Util.get(ware, "invoiceCost")).doubleValue());
        cost = cost.multiply(currency);
        cost = MathUtil.divideAsIs(cost, new BigDecimal("" + scale));
        cost = cost.multiply(new BigDecimal("" + dominantScale));
        cost = MathUtil.divide(cost, dominantCurrency, 2);
        Util.set(ware, Double.valueOf(cost.doubleValue()), "invoiceCost");
        // Only the digit code is switched here; the caller sets alpha3 to EUR afterwards.
        Util.set(ware, domCode, "currencyCode.code");
        ware.store();
    }

    /**
     * Looks up the alpha3 for a digit code in CurrencyClassifier through the OnOff2 example
     * filter, with the date set as both onDate and offDate. The first match's alpha3 is returned,
     * or an empty string when nothing matches or alpha3 is null.
     */
    public static String getCurrencyAlpha3(Context ctx, String code, Date date) {
        Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
        Instance ex = type.newInstance();
        Util.set(ex, code, "code");
        Util.set(ex, date, "onDate");
        Util.set(ex, date, "offDate");
        String result = "";
        Collection col = ((PredictableType)type).filterByExample("OnOff2", ex).getInstances();
        if(col.size() != 0) {
            Instance curr = (Instance)col.iterator().next();
            if(Util.get(curr, "alpha3") != null) {
                result = (String)Util.get(curr, "alpha3");
            }
        }

        return result;
    }

    /**
     * Works in the reverse direction of getCurrencyAlpha3, from alpha3 to digit code through the
     * OnOff filter. An empty result becomes the ware's map key in getDominantCurrencyExchange, so
     * unmatched contract currencies are grouped under the empty code.
     */
    public static String getCurrencyCode(Context ctx, String alpha3, Date date) {
        Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
        Instance ex = type.newInstance();
        Util.set(ex, alpha3, "alpha3");
        Util.set(ex, date, "onDate");
        Util.set(ex, date, "offDate");
        String result = "";
        Collection col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
        if(col.size() != 0) {
            Instance curr = (Instance)col.iterator().next();
            if(Util.get(curr, "code") != null) {
                result = (String)Util.get(curr, "code");
            }
        }

        return result;
    }

    /**
     * Adds two Doubles through BigDecimal; both must be non-null.
     */
    private static Double doubleSum(Double a, Double b) {
        return Double.valueOf((new BigDecimal(a.doubleValue())).add(new BigDecimal(b.doubleValue())).doubleValue());
    }

    /**
     * Rounds half-up to the given number of decimals. For example, 2.5 rounded to 0 decimals gives
     * 3.0.
     */
    private static Double setScale(Double a, int scale) {
        return Double.valueOf((new BigDecimal(a.doubleValue())).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue());
    }
}
