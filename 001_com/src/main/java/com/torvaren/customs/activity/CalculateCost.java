/*
 * Recomputes per-ware statistical costs for the declaration in the session form, stores them, and
 * reports the outcome as a JSON status in the session object "result". process walks every ware
 * with a liability date and currency code. For each, it looks up the ware's currency rate and the
 * code "840" rate through getCurrency and passes both to calculate, and the results are summed
 * into declaration totals. When DealFeature.code is "55", it also converts each ware's invoice
 * cost into code "933" (BYN) and rewrites the ware's currency. Dates with no usable rate are
 * collected, and checkDates turns them into the error message.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class CalculateCost implements Activity {

    private static Logger log = Logger.getLogger(Load.class);

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
            Parameters param) throws Exception {

        // Clears any error message left in the session by an earlier run.
        ctx.removeSessionObject("errorMessage");

        Form form = (Form) ctx.getSessionObject("_form");
        Instance declaration = form.getInstance();
        // Declarations whose type name contains "Periodic" are left untouched and get no result
        // object in the session.
        if (declaration.getType().getName().contains("Periodic")) {
            return;
        }
        JSONObject result = new JSONObject();
        // Status "0" is what callers see when there are no wares. The same object is put in the
        // session now and changed later, so later status changes need no second put.
        result.getValue().put("status", new JSONString("" + "0"));
        ctx.putSessionObject("result", result);
        Collection<Instance> wares = (Collection<Instance>) (Util.get(declaration, "wares"));
        HashSet<Date> emptyCurrencyDates = new HashSet<Date>();
        ArrayList<Short> waresWithoutCurrencyCode = new ArrayList<Short>();
        if (wares != null && wares.size() > 0) {
            Object dealFeature = Util.get(declaration, "DealFeature.code");
            String dealFeatureCode = dealFeature != null ? dealFeature.toString() : null;
            Double declarationStatisticalCost = new Double(0);
            Double declarationTotalCost = new Double(0);
            // Deal feature "55" takes the branch that also converts invoice costs and the
            // declaration total into BYN; otherwise only statistical costs are set.
            if (dealFeatureCode != null && dealFeatureCode.equals("55")) {
                for (Instance ware : wares) {
                    Date date = (Date) (Util.get(ware, "liabilityDate"));
                    String code = (String) (Util.get(ware, "currencyCode.code"));
                    if (code != null && date != null) {
                        Double invoiceCurrency = getCurrency(ctx.getTypeFactory(), date, code);
                        Double usdCurrency = getCurrency(ctx.getTypeFactory(), date, "840");
                        Double invoiceCost = (Double) Util.get(ware, "invoiceCost");
                        // getCurrency returns 0 when no classifier row matches. So a missing rate,
                        // or a null or zero invoice cost, only records the date and leaves the
                        // ware's costs as they were.
                        if (invoiceCost == null || invoiceCost == 0 || invoiceCurrency == 0 || usdCurrency == 0) {
                            // The size is checked before adding, so at most six distinct dates are
                            // kept.
                            if (emptyCurrencyDates.size() <= 5) {
                                emptyCurrencyDates.add(date);
                            }
                        } else {
                            // Example: an invoice cost of 100 in a currency with rate 3.2 gives
                            // 320.00. A cost that rounds to 0.00 is raised to 0.01, so no
                            // converted ware ends at zero.
                            BigDecimal bynWareInvoiceCost = new BigDecimal(invoiceCost.doubleValue());
                            if (!code.equals("933")) {
                                bynWareInvoiceCost = bynWareInvoiceCost.multiply(new BigDecimal(invoiceCurrency.doubleValue()));
                            }
                            bynWareInvoiceCost = bynWareInvoiceCost.setScale(2, BigDecimal.ROUND_HALF_UP);
                            if (bynWareInvoiceCost.compareTo(new BigDecimal("0.00")) == 0) {
                                bynWareInvoiceCost = new BigDecimal("0.01");
                            }
                            Double wareInvoiceCost = calculate(invoiceCost, invoiceCurrency, usdCurrency, code);
                            declarationStatisticalCost = declarationStatisticalCost + wareInvoiceCost;
                            declarationTotalCost = declarationTotalCost + bynWareInvoiceCost.doubleValue();
                            // The ware is switched to BYN after conversion, so a second run takes
                            // the "933" path with rate 1 and leaves invoiceCost unchanged.
                            Util.set(ware, "933", "currencyCode.code");
                            Util.set(ware, "BYN", "currencyCode.alpha3");
                            Util.set(ware, bynWareInvoiceCost.doubleValue(), "invoiceCost");
                            Util.set(ware, wareInvoiceCost, "statisticalCost");
                            Util.set(ware, usdCurrency, "currencyExchangeUSD");
                        }
                    } else {
                        // The size is checked before adding, so at most 11 ware indices are kept.
                        if (waresWithoutCurrencyCode.size() <= 10) {
                            waresWithoutCurrencyCode.add((Short) (Util.get(ware, "wareIndex")));
                        }
                    }
                    // Every ware is stored, including those skipped for missing data.
                    ware.store();
                }
            } else {
                for (Instance ware : wares) {
                    Date date = (Date) (Util.get(ware, "liabilityDate"));
                    String code = (String) (Util.get(ware, "currencyCode.code"));
                    if (code != null && date != null) {
                        Double invoiceCurrency = getCurrency(ctx.getTypeFactory(), date, code);
                        Double usdCurrency = getCurrency(ctx.getTypeFactory(), date, "840");
                        Double invoiceCost = (Double) Util.get(ware, "invoiceCost");
                        if (invoiceCost == null || invoiceCost == 0 || invoiceCurrency == 0 || usdCurrency == 0) {
                            if (emptyCurrencyDates.size() <= 5) {
                                emptyCurrencyDates.add(date);
                            }
                        } else {
                            Double wareInvoiceCost = calculate(invoiceCost, invoiceCurrency, usdCurrency, code);
                            declarationStatisticalCost = declarationStatisticalCost + wareInvoiceCost;
                            Util.set(ware, wareInvoiceCost, "statisticalCost");
                            Util.set(ware, usdCurrency, "currencyExchangeUSD");
                        }

                    } else {
                        if (waresWithoutCurrencyCode.size() <= 10) {
                            waresWithoutCurrencyCode.add((Short) (Util.get(ware, "wareIndex")));
                        }
                    }
                    ware.store();
                }
            }
            // Totals are rounded to 2 places half-up and written only when nonzero. A run where
            // every ware was skipped therefore leaves the declaration's earlier totals in place.
            if (declarationStatisticalCost != 0) {
                BigDecimal temp = new BigDecimal(declarationStatisticalCost.doubleValue());
                temp = temp.setScale(2, BigDecimal.ROUND_HALF_UP);
                declarationStatisticalCost = temp.doubleValue();
                Util.set(declaration, declarationStatisticalCost, "commonStatisticalCost");
            }
            // declarationTotalCost stays 0 outside the "55" branch, so totalCost and the
            // declaration currency are set only there.
            if (declarationTotalCost != 0) {
                BigDecimal temp = new BigDecimal(declarationTotalCost.doubleValue());
                temp = temp.setScale(2, BigDecimal.ROUND_HALF_UP);
                declarationTotalCost = temp.doubleValue();
                Util.set(declaration, declarationTotalCost, "totalCost");
                Util.set(declaration, "933", "currency.code");
                Util.set(declaration, "BYN", "currency.alpha3");
            }
            declaration.store();
            String errorMessage = "";
            if (emptyCurrencyDates.size() > 0) {
                errorMessage = errorMessage + checkDates(emptyCurrencyDates);
            }

            // Status "4" carries the sorted list of dates with missing rates; otherwise status "2"
            // marks success.
            if (!"".equals(errorMessage) && errorMessage.length() > 0) {
                result.getValue().put("status", new JSONString("" + "4"));
                result.getValue().put("errorMessage", new JSONString(errorMessage));
            } else {
                result.getValue().put("status", new JSONString("" + "2"));
            }
        }
    }

    /**
     * Converts the invoice cost to BYN unless it is already in "933", rounds it and the second
     * rate to 6 places, and divides, rounding up at 8 places. The quotient is then rounded to 2
     * places half-up with a floor of 0.01. Example: 100 at rate 3.2 is 320.000000; divided by a
     * rate of 3.0 it is 106.66666667, giving 106.67.
     */
    private Double calculate(Double inputInvoiceCost, Double inputInvoiceCurrency, Double inputUsdCurrency,
            String inputInvoiceCode) {
        BigDecimal invoiceCost = new BigDecimal(inputInvoiceCost.doubleValue());
        BigDecimal wareCurrency = new BigDecimal(inputInvoiceCurrency.doubleValue());
        BigDecimal usdCurrency = new BigDecimal(inputUsdCurrency.doubleValue());
        BigDecimal tempInvoiceCost = new BigDecimal(0);
        BigDecimal result = new BigDecimal(0);
        if (!inputInvoiceCode.equals("933")) {
            tempInvoiceCost = invoiceCost.multiply(wareCurrency);
        } else {
            tempInvoiceCost = invoiceCost;
        }
        // Rounding to 6 places strips the long binary expansion that new BigDecimal(double) keeps
        // from the product and the rate.
        tempInvoiceCost = tempInvoiceCost.setScale(6, BigDecimal.ROUND_HALF_UP);
        usdCurrency = usdCurrency.setScale(6, BigDecimal.ROUND_HALF_UP);
        result = tempInvoiceCost.divide(usdCurrency, 8, java.math.RoundingMode.CEILING);
        result = result.setScale(2, BigDecimal.ROUND_HALF_UP);
        if (result.compareTo(new BigDecimal("0.00")) == 0) {
            result = new BigDecimal("0.01");
        }

        return result.doubleValue();
    }

    private Double getCurrency(TypeFactory fac, Date date, String code) {
        // Code "933" is the base currency here, so its rate is 1 with no lookup.
        if (code.equals("933")) {
            return new Double(1);
        }
        Type type = fac.getType("CurrencyExchangeClassifier");
        // Classifier rates are per temp units, so the result is divided by it. For example, 3.5
        // per 100 units gives 0.035 per unit.
        int temp = CurrencyUtil.getCurrencyExchangeQuantityByDigitCode(code, date);
        Instance ex = type.newInstance();
        Util.set(ex, date, "onDate");
        Util.set(ex, date, "offDate");
        Util.set(ex, code, "code");
        Double result = new Double(0);
        // The example instance matches on code, with onDate and offDate both set to the given
        // date, through the OnOffSpecial filter. If several rows match, the last one iterated
        // wins; if none match, the rate stays 0.
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOffSpecial", ex).getInstances();
        for (Instance currency : col) {
            result = (Double) (Util.get(currency, "currency"));
        }
        result = result / temp;
        return result;
    }

    private String checkDates(HashSet<Date> emptyCurrencyDates) {
        // Builds the message from a fixed header line followed by one line per date. Dates are
        // sorted ascending by epoch milliseconds and formatted as dd MMM yyyy in the default
        // locale.
        String output = "Не найдены курсы валют на даты:\n";
        Iterator iterator = emptyCurrencyDates.iterator();
        ArrayList<Long> tempSortArray = new ArrayList<Long>();
        while (iterator.hasNext()) {
            Date date = (Date) iterator.next();
            tempSortArray.add(date.getTime());

        }
        Collections.sort(tempSortArray);
        for (long date : tempSortArray) {

            DateFormat df = new SimpleDateFormat("dd MMM yyyy");
            String formattedDate = df.format(new Date(date));
            output = output + formattedDate + "\n";
        }
        return output;
    }
}
