/*
 * Turns payment records into calculation-detail rows in the collection passed to the constructor.
 * compute gathers payments either from every individual waybill of the declaration or from a
 * single waybill. It sorts each non-hidden payment into a group by groupPayment or mode.code and
 * buckets the payments by mode.code. It then writes a row for the main duty and one summed row per
 * code in each group. specificCompute reshapes the rows for prior declarations, and rows whose sum
 * is null or zero are dropped.
 */
package com.torvaren.customs.activity.ec.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.common.payments.PaymentUtils;
import com.torvaren.customs.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class ComputeB implements PaymentConstants {
    /**
     * Holds the last group-0 payment seen; the single main-duty row is built from this payment
     * alone.
     */
    protected Instance                   duties   = null;
    /**
     * Each map keys payment lists by mode.code. LinkedHashMap keeps first-seen order, which
     * becomes the order in which rows are added to cal.
     */
    protected Map<String, List<Instance>>      duty     = new LinkedHashMap<String, List<Instance>>();
    /**
     * Group-1 payments whose currency code is "840" are collected here instead of in duty, so they
     * are summed into a separate row.
     */
    protected Map<String, List<Instance>>      dutyUSD  = new LinkedHashMap<String, List<Instance>>();
    protected Map<String, List<Instance>>      excise   = new LinkedHashMap<String, List<Instance>>();
    protected Map<String, List<Instance>>      tax      = new LinkedHashMap<String, List<Instance>>();
    protected Map<String, List<Instance>>      warranty = new LinkedHashMap<String, List<Instance>>();
    protected Map<String, List<Instance>>      special  = new LinkedHashMap<String, List<Instance>>();
    protected Map<String, List<Instance>>      special2 = new LinkedHashMap<String, List<Instance>>();
    protected Map<String, List<Instance>>      utilizationTax = new LinkedHashMap<String, List<Instance>>();
    protected Instance                   dec = null;
    protected TypeFactory                fac = null;
    /**
     * Null means declaration level: payments come from every waybill, and the row type comes from
     * the declaration.
     */
    private   Instance                   individualWaybill = null;
    
    /**
     * The caller's collection. Rows are added to it and removed from it in place, and compute
     * returns this same collection.
     */
    protected Collection<Instance> cal = null;

    public ComputeB(TypeFactory fac,
                    Instance decl,
                    Collection<Instance> cal,
                    Instance individualWaybill) {
        this.fac = fac;
        this.dec = decl;
        this.cal = cal;
        this.individualWaybill = individualWaybill;
    }
    
    public Collection<Instance> compute() {
        return compute(false);
    }
    
    public Collection<Instance> compute(boolean considerFeature) {
        Instance payment;
        Short gr;
        Collection<Instance> col = new ArrayList<Instance>();
        //add payments from all waybills in declaration
        if(individualWaybill==null) {
          Collection<Instance> colWaybill = Util.getCollection(dec, "individualWaybill");
          if(colWaybill!=null) {
            for(Instance waybill: colWaybill) {
              Collection<Instance> payments = Util.getCollection(waybill, "payments");
              if( payments!=null ) {
                  for(Instance pay: payments) {
                      col.add(pay);
                  }
              }
          }
        }
        }
        //add payments from current waybill only
        else {
          // A waybill without a payments collection is treated as an empty list.
          col = Util.getCollection(individualWaybill, "payments");
          if (col == null) col = new ArrayList<Instance>();
        }
        for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
            payment = it.next();
            // Hidden payments are skipped before grouping, so they count toward no sum.
            if( Boolean.TRUE.equals(Util.get(payment, "isHidden")) )
                continue;
            gr = (Short) Util.get(payment, "groupPayment");
            // A group of -1 or above 7 falls to default and is dropped. Group 0 overwrites duties
            // each time, so with several such payments the last one wins.
            switch (defineGroupPayment(payment, gr)) {
            case 0:
                duties = payment;
                break;
            case 1:
                //duty
                if ( Util.get(payment, "PaymentCurrencyCode.code") != null && 
                     "840".equals(Util.get(payment, "PaymentCurrencyCode.code"))
                   ) {
                    addPayment(dutyUSD, payment, "", considerFeature);
                } else {
                    addPayment(duty, payment, "", considerFeature);
                }
                break;
            case 2:
                addPayment(excise, payment, "", considerFeature);
                break;
            case 3:
                addPayment(tax, payment, "", considerFeature);
                break;
            case 4:
                addPayment(special, payment, "", considerFeature);
                break;
            case 5:
                addPayment(warranty, payment, "", considerFeature);
                break;
            case 6:
                addPayment(special2, payment, "", considerFeature);
                break;
            case 7:
                addPayment(utilizationTax, payment, "", considerFeature);
                break;
            default:
                break;
            }

        }
        // The order of these calls fixes the row order in cal: main duty first, then duty,
        // dutyUSD, excise, tax, special, special2, warranty and utilizationTax, each in first-seen
        // code order.
        computeDuties();
        compute(duty);
        compute(dutyUSD);
        compute(excise);
        compute(tax);
        compute(special);
        compute(special2);
        compute(warranty);
        compute(utilizationTax);
        // specificCompute and clearZero both work on cal itself, so the collection returned is
        // cal.
        Collection<Instance> colCalc = specificCompute(cal);
        colCalc = clearZero(colCalc);
        return colCalc;
    }

    /**
     * Removes rows in place through the iterator. For example, rows with sums 12.5, 0.0 and null
     * leave only the 12.5 row. Rows that were in cal before compute are filtered as well.
     */
    protected Collection<Instance> clearZero(Collection<Instance> col) {
        Instance in;
        Double sum;
        Iterator<Instance> it = col.iterator();
        while(it.hasNext()) {
            in = it.next();
            sum = (Double)Util.get(in, "sum");
            if(sum==null || sum.doubleValue()==0) {
                it.remove();
            }
        }
        return col;
    }

    /**
     * One computeAny call, and so one row, per code key.
     */
    protected void compute(Map<String, List<Instance>> map) {
        String code;
        List<Instance> list;
        for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
            code = it.next();
            list = map.get(code);
            computeAny(list, code);
        }
    }

    /**
     * In feature mode only the feature-code check applies and exemption is ignored; otherwise only
     * exemption set to true excludes a payment. A payment without mode.code is filed under
     * defaultCode, which every call here passes as an empty string. For example, payments with
     * codes 2010, 2010 and none give key "2010" with two entries and key "" with one.
     */
    protected void addPayment(Map<String, List<Instance>> map,
                           Instance payment,
                           String defaultCode,
                           boolean considerFeature) {
        if(considerFeature) {
            if (Util.isExistsAtLeastOneValue(payment, "featureCode.code", new String[]{"УН", "УР", "РП", "ОП"})) {
                return;
            }
        } else {
            Boolean ex = (Boolean) Util.get(payment, "exemption");
            if (ex != null && ex.booleanValue()) {
                return;
            }
        }
        String code = (String) Util.get(payment, "mode.code");
        if (code == null)
            code = defaultCode;
        List<Instance> list = map.get(code); 
        if (list == null) {
            list = new ArrayList<Instance>();
            map.put(code, list);
        }
        list.add(payment);

    }

    /**
     * Writes at most one row, using the duties payment's own paymentSum rather than a sum over
     * several payments. It stops if there is no such payment, if the declaration has surcharges
     * and cal already holds a "1010" row, if the payment is exempt, or if the payment has no rate.
     */
    protected void computeDuties() {
        if (duties == null)
            return;
        if (PaymentUtils.hasSurcharges(dec)
             && Util.findInstanceByValue(cal, "payment.code", "1010")!=null) {
            return;
        }
        Boolean ex = (Boolean) Util.get(duties, "exemption");
        if (ex != null && ex.booleanValue()) {
            return;
        }
        Type type = defineCalculationDetailsType();
        Double basis = (Double) Util.get(duties, "rate");
        if (basis == null)
            return;
        Double sum = (Double) Util.get(duties, "paymentSum");

        Instance calc = type.newInstance();
        // The row's payment code is the payment's mode.code, and the payer is the declaration's
        // contractor.
        Util.set(calc, Util.get(duties, "mode.code"), "payment.code");
        Util.set(calc, sum, "sum");
        Util.set(calc, Util.get(duties, "PaymentCurrencyCode.code"),
                "currency.code");
        Util.set(calc, "БН", "mode.code");
        Util.set(calc, dec, "declaration");
        Util.set(calc, Util.get(dec, "contractor.code"), "payer.code");
        cal.add(calc);
    }

    /**
     * Sums paymentSum over the list, counting null as zero. Ware and currency are taken from the
     * last payment in the list.
     */
    protected void computeAny(List<Instance> any,String code) {
        BigDecimal res = BigDecimal.ZERO;
        Instance payment = null;
        Instance ware = null;
        String currencyCode = null;
        for (int i = 0; i < any.size(); i++) {
            payment = any.get(i);
            Double d = (Double) Util.get(payment, "paymentSum");
            if (d == null)
                d = new Double(0);
            // Converting through Double.toString keeps the decimal form, so 0.1 and 0.2 add up to
            // exactly 0.3 instead of 0.30000000000000004.
            res = res.add(new BigDecimal(d.toString()));
            ware = (Instance) Util.get(payment, "ware");
            currencyCode = (String) Util.get(payment, "PaymentCurrencyCode.code");
        }
        Type type = defineCalculationDetailsType();
        Instance calc = type.newInstance();
        Util.set(calc, res.doubleValue(), "sum");
        Boolean isBelarus = ware != null &&
                            Util.get(ware, "country.code") != null &&
                            "112".equals(Util.get(ware, "country.code"));
        // A "3800" key gets currency "840" unless the ware's country.code is "112". Since
        // defineGroupIndex returns -1 for codes starting with 3, such a key only arrives through
        // an explicit groupPayment.
        if ( code != null && 
             "3800".equals(code) && !isBelarus )
            Util.set(calc, "840", "currency.code");
        else    
            Util.set(calc, currencyCode, "currency.code");
        Util.set(calc, dec, "declaration");
        Util.set(calc, code, "payment.code");
        Util.set(calc, "БН", "mode.code");
        Util.set(calc, Util.get(dec, "contractor.code"), "payer.code");
        cal.add(calc);
    }

    /**
     * The row type is read from the calculationDetalis attribute of the waybill type when a
     * waybill is set, and of the declaration type otherwise.
     */
    protected Type defineCalculationDetailsType() {
      return Util.getAttributeType(individualWaybill!=null ? individualWaybill.getType() : dec.getType(), "calculationDetalis");
    }
    
    /**
     * For a PriorDeclaration, every row currently in cal is replaced by one row with payment code
     * "900" that holds their total. For any other declaration, cal is passed through unchanged.
     */
    protected Collection<Instance> specificCompute(Collection<Instance> cal) {
        if (Util.instanceOf(dec, "PriorDeclaration")) {
            Type type = fac.getType("CalculationDetails");
            Instance calc = type.newInstance();
            Util.set(calc, dec, "declaration");
            Util.set(calc, "900", "payment.code");
            Util.set(calc, "БН", "mode.code");
            String currencyCode = null;
            BigDecimal sum = new BigDecimal(0);
            Iterator<Instance> itr = cal.iterator();
            Instance c = null;
            Double d = null;
            while (itr.hasNext()) {
                c = itr.next();
                d = (Double) Util.get(c, "sum");
                if (d != null)
                    sum = sum.add(new BigDecimal(d.doubleValue()));
                currencyCode = (String) Util.get(c,
                        "currency.code");
            }
            Util.set(calc, currencyCode, "currency.code");
            Util.set(calc, new Double(sum.doubleValue()), "sum");
            // The summed rows leave the collection, so only the total row remains. Its type comes
            // from the factory, not from defineCalculationDetailsType.
            cal.clear();
            cal.add(calc);
            return cal;
        }
        return cal;
    }

    /**
     * An explicit groupPayment wins over the mode code, so it can yield any group number,
     * including 6, which defineGroupIndex never returns.
     */
    protected short defineGroupPayment(Instance p, Short gr) {
        String code;
        if (gr != null)
            return gr.shortValue();
        code = (String) Util.get(p, "mode.code");
        return defineGroupIndex(code);
    }
    
    /**
     * The check order matters: "220" is excluded from the generic 2 branch, and "900" is tested
     * before the generic 9 branch. For example, "2010" gives 1, "220" gives 4, "900" gives 5,
     * "910" gives 7, and "3800" or null gives -1.
     */
    public static short defineGroupIndex(String code) {
        if (code == null)
            return -1;
        if (code.startsWith("1")) {
            // //Таможенная пошлина
            return 0;
        } else if (code.startsWith("2") && !code.equals("220")) {
            // //Добавочные Таможенные пошлина
            return 1;
        } else if (code.equals("220")) {
            // //Специальный отчисления
            return 4;
        } else if (code.startsWith("4")) {
            // Codes starting with 4 map to group 2, which compute sends to excise.
            return 2;
        } else if (code.startsWith("8")) {
            // Codes starting with 8, and further down those starting with 5, both map to group 3,
            // which compute sends to tax.
            return 3;
        } else if (code.equals("900")) {
            return 5;
        } else if (code.startsWith("5")) {
            return 3;
        } else if (code.startsWith("9")) {
            return 7;
        }
        return -1;
    }
    
    
    /**
     * Totals sum per currency code over the declaration's calculationDetalis, with a missing
     * currency keyed as "". For example, rows of 10 in "840", 5 in "840" and 3 with no currency
     * give {"840": 15, "": 3}. A missing collection gives an empty map.
     */
    public static Map<String, BigDecimal> computeSum(Instance dec, String currencyCode) {
        Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();
        
        Collection<Instance> payments = Util.getCollection(dec, "calculationDetalis");
        if(payments==null) {
            return result;
        }
        for(Iterator<Instance> i = payments.iterator(); i.hasNext(); ) {
            Instance payment = i.next();
            BigDecimal paymentSum = Util.getBigDecimal(payment, "sum");
            String paymentCurrency = (String)Util.get(payment, "currency.code");
            if(paymentCurrency==null) {
                paymentCurrency = "";
            }
            BigDecimal sum = result.get(paymentCurrency);
            if(sum==null) {
                sum = BigDecimal.ZERO;
            }
            sum = sum.add(paymentSum);
            result.put(paymentCurrency, sum);
        }
        return result;
    }
    
    /**
     * Sums changedSum of the calculation details per currency code.
     */
    public static Map<String, BigDecimal> computeChangedSum(Instance dec, String currencyCode) {
        // Uses the same grouping as computeSum: a missing currency is keyed as "", and an absent
        // calculationDetalis collection gives an empty map.
        Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();
        
        Collection<Instance> payments = Util.getCollection(dec, "calculationDetalis");
        if(payments==null) {
            return result;
        }
        for(Iterator<Instance> i = payments.iterator(); i.hasNext(); ) {
            Instance payment = i.next();
            BigDecimal paymentSum = Util.getBigDecimal(payment, "changedSum");
            String paymentCurrency = (String)Util.get(payment, "currency.code");
            if(paymentCurrency==null) {
                paymentCurrency = "";
            }
            BigDecimal sum = result.get(paymentCurrency);
            if(sum==null) {
                sum = BigDecimal.ZERO;
            }
            sum = sum.add(paymentSum);
            result.put(paymentCurrency, sum);
        }
        return result;
    }

}
