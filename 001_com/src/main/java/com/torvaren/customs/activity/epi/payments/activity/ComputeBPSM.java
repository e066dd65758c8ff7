/*
 * Builds calculation-detail records for a declaration from the payments of one ware consignment.
 * The constructor stores the declaration, the consignment and the caller's calculation collection,
 * and can first look up the declarant's account and bank codes. compute then totals the
 * consignment payments into one record, lets specificCompute reshape the existing collection, adds
 * the total to it and drops zero sums. Every record it creates gets the account, the bank and, for
 * DTDeclaration types, the declarant code through setAdditionalInfo. Static helpers map a mode
 * code to a group index and total a declaration's sums or changed sums per currency.
 */
package com.torvaren.customs.activity.epi.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.common.payments.PaymentUtils;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

/**
 * Вычисляемые платежи
 */
public class ComputeBPSM implements PaymentConstants {

    protected Instance duties = null;
    protected Map<String, List<Instance>> transitExcise = new LinkedHashMap<String, List<Instance>>();
    protected Instance dec = null;
    protected TypeFactory fac = null;
    protected Instance wareConsignment = null;
    /**
     * Calculation records passed in by the caller. compute and specificCompute add to, clear and
     * prune this same collection, so the caller's collection is changed in place.
     */
    protected Collection<Instance> cal = null;
    /**
     * accountCode and bankCode are set only by defineSubject when exactly one classifier entry
     * matches. Otherwise they stay null, and setAdditionalInfo writes null.
     */
    protected String accountCode;
    protected String bankCode;

    public ComputeBPSM(TypeFactory fac, Instance decl, Instance wareConsignment, Collection<Instance> cal, Double eur, Double usd) {
        this(fac, decl, wareConsignment, cal, eur, usd, false);
    }

    public ComputeBPSM(TypeFactory fac, Instance decl, Instance wareConsignment, Collection<Instance> cal, Double eur, Double usd,
            boolean isDef) {
        // The fields are assigned before defineSubject runs because the lookup reads dec and fac.
        // When isDef is false, the account and bank codes stay null.
        this.fac = fac;
        dec = decl;
        this.cal = cal;
        this.wareConsignment = wareConsignment;
        if (isDef) {
            defineSubject();
        }
    }

    /**
     * Looks up the declarant in BelarusSubjectClassifier by code through the OnOffInsert filter,
     * with page size 10 and both onDate and offDate set to the declaration date. Only a single
     * match is accepted; zero or several matches leave accountCode and bankCode unchanged.
     */
    private void defineSubject() {
        Date globalDate = (Date) Util.get(dec, "declarationDate");
        Instance sub = fac.getType("BelarusSubjectClassifier").newInstance();
        Util.set(sub, Util.get(dec, "declarant.code"), "code");
        Util.set(sub, globalDate, "onDate");
        Util.set(sub, globalDate, "offDate");
        PredictableType ct = (PredictableType) sub.getType();
        ct.setPageSize(10);
        Collection<Instance> col = ct.filterByExample("OnOffInsert", sub).getInstances();
        if (col.size() == 1) {
            sub = col.iterator().next();
            this.accountCode = (String) Util.get(sub, "accountCode");
            this.bankCode = (String) Util.get(sub, "bankCode");
        }
    }

    /**
     * Totals paymentSum over the consignment's payments into one record with payment code 9200,
     * currency code 933 and mode БН. It returns cal with that record added and zero-sum records
     * removed. choices maps a ware's wareIndex, as a string, to a choice value; psmWares supplies
     * only a count.
     */
    public Collection<Instance> compute(Map<String, String> choices, String wareIndex, Collection<Instance> psmWares) {
        int psmWaresSize = psmWares.size();
        
        Collection<Instance> col = (Collection<Instance>) Util.get(wareConsignment, "payments");
        BigDecimal paymentSum = new BigDecimal("0");
        BigDecimal paymentSumEur = new BigDecimal("0");
        // count tracks accepted payments, and the loop stops once it equals psmWares.size(). An
        // empty psmWares therefore accepts none, and the 9200 record, with sum 0, is then removed
        // by clearZero.
        int count = 0;
        // A missing or empty payments collection leaves both totals at zero.
        if (col == null) {
            col = Collections.emptyList();
        } else if (col.size() < 1) {
            col = Collections.emptyList();
        } else {
        	Iterator<Instance> it = col.iterator();
            for (Instance payment : col) {
                if (count == psmWaresSize) {
                    break;
                }
                
                Instance ware = (Instance) Util.get(payment, "ware");
                String wareIndexFromPayment = Util.get(ware, "wareIndex").toString();
                String choice = choices.get(wareIndexFromPayment);
                // For wares whose nomenclature code starts with 2204, payments at rate 2.0 are
                // taken when the ware's choice is 2, otherwise those at rate 5.0. The rate is
                // compared through its string form, so a Double 2.0 matches "2.0".
                if (Util.get(ware, "nomenclature.code").toString().startsWith("2204")) {
                    if (choice != null && choice.equals("2")) {
                        if (Util.get(payment, "rate").toString().equals("2.0")) {
                            // new BigDecimal(double) takes the exact binary value, and the running
                            // total is rounded HALF_UP to 2 places after each addition. For
                            // example, 1.5 then 2.25 gives 1.50, then 3.75.
                            paymentSum = paymentSum.add(new BigDecimal(((Double)Util.get(payment, "paymentSum")).doubleValue())).setScale(2,RoundingMode.HALF_UP);
                            paymentSumEur = paymentSumEur.add(new BigDecimal(((Double)Util.get(payment, "basis")).doubleValue()).multiply(new BigDecimal(((Double)Util.get(payment, "rate")).doubleValue())));
                            count ++;
                        }
                    } else {
                        if (Util.get(payment, "rate").toString().equals("5.0")) {
                            paymentSum = paymentSum.add(new BigDecimal(((Double)Util.get(payment, "paymentSum")).doubleValue())).setScale(2,RoundingMode.HALF_UP);
                            paymentSumEur = paymentSumEur.add(new BigDecimal(((Double)Util.get(payment, "basis")).doubleValue()).multiply(new BigDecimal(((Double)Util.get(payment, "rate")).doubleValue())));
                            count ++;
                        }
                    }
                } else {
                    // Payments of all other wares are taken, under the same count limit.
                    paymentSum = paymentSum.add(new BigDecimal(((Double)Util.get(payment, "paymentSum")).doubleValue())).setScale(2,RoundingMode.HALF_UP);
                    paymentSumEur = paymentSumEur.add(new BigDecimal(((Double)Util.get(payment, "basis")).doubleValue()).multiply(new BigDecimal(((Double)Util.get(payment, "rate")).doubleValue())));
                    count ++;
                }
            }
        } 
        
        // Runs before the total record is added, so a PriorDeclaration collapse in specificCompute
        // covers only the existing records and not the 9200 record.
        Collection<Instance> colCalc = specificCompute(cal);
        
        Type type = defineCalculationDetailsType();
        Instance calc = type.newInstance();
        Util.set(calc, "9200", "payment.code");
        Util.set(calc, paymentSum.doubleValue(), "sum");
        Util.set(calc, "933", "currency.code");
        Util.set(calc, "БН", "mode.code");
        Util.set(calc, dec, "declaration");
        // The payer is the declaration's contractor code.
        Util.set(calc, Util.get(dec, "contractor.code"), "payer.code");
        setAdditionalInfo(calc);
        colCalc.add(calc);
        
        
        return clearZero(colCalc);
    }

    /**
     * Removes in place, through the iterator, every record whose sum is null or exactly 0, and
     * returns the same collection. The collection must support Iterator.remove.
     */
    protected Collection<Instance> clearZero(Collection<Instance> col) {
        for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
            Instance in = it.next();
            Double sum = (Double) Util.get(in, "sum");
            if (sum == null || sum.doubleValue() == 0d)
                it.remove();
        }
        return col;
    }

    protected void computeDuties() {
        // Stops early when duties is unset, when the declaration has surcharges and cal already
        // holds a 1010 payment, when duties is flagged as exempt, or when its rate is missing.
        if (duties == null)
            return;
        if (PaymentUtils.hasSurcharges(dec) && Util.findInstanceByValue(cal, "payment.code", "1010") != null)
            return;
        Boolean ex = (Boolean) Util.get(duties, "exemption");
        if (ex != null && ex.booleanValue())
            return;
        Double basis = (Double) Util.get(duties, "rate");
        if (basis == null)
            return;
        Double d = (Double) Util.get(duties, "paymentSum");
    }


    protected Type defineCalculationDetailsType() {
        // Element type of the declaration type's calculationDetalis attribute; compute uses it to
        // create the 9200 record.
        return Util.getAttributeType(dec.getType(), "calculationDetalis");
    }

    /**
     * Переопределить в дочерних классах для расчета связи, если таковая
     * имеется.
     */
    protected Collection<Instance> specificCompute(Collection<Instance> cal) {
        // For PriorDeclaration, the whole collection is replaced by one 900 record. Its sum is the
        // total of all non-null sums, and its currency code is that of the last record iterated;
        // for example, sums 4 and 6 give one record of 10. An empty cal yields sum 0 and a null
        // currency, and clearZero later drops that record. cal must not be null, because compute
        // adds to whatever is returned.
        if (Util.instanceOf(dec, "PriorDeclaration")) {
            Type type = fac.getType("CalculationDetails");
            Instance calc = type.newInstance();
            Util.set(calc, dec, "declaration");
            Util.set(calc, "900", "payment.code");
            Util.set(calc, "БН", "mode.code");
            String currencyCode = null;
            BigDecimal sum = new BigDecimal(0);
            for (Instance c : cal) {
                Double d = (Double) Util.get(c, "sum");
                if (d != null) {
                    sum = sum.add(new BigDecimal(d.doubleValue()));
                }
                currencyCode = (String) Util.get(c, "currency.code");
            }
            Util.set(calc, currencyCode, "currency.code");
            Util.set(calc, new Double(sum.doubleValue()), "sum");
            setAdditionalInfo(calc);
            cal.clear();
            cal.add(calc);
            return cal;
        }
        return cal;
    }

    /**
     * Вернуть номер группы платежа
     *
     */
    protected short defineGroupPayment(Instance p, Short gr) {
        // An explicit group number takes priority over the one derived from the payment's mode
        // code.
        if (gr != null) {
            return gr.shortValue();
        }
        final String code = (String) Util.get(p, "mode.code");
        return defineGroupIndex(code);
    }

    /**
     * Выбрать группу по коду
     *
     */
    public static short defineGroupIndex(String code) {
        // The checks run in order and the first match wins. 1xx gives 0, and 2xx gives 1, except
        // exactly 220, which gives 4. 4xx gives 2, and 5xx and 8xx give 3. Exactly 900 gives 5
        // because it is tested before the general 9 prefix, so 905 gives 7. Null or any other code
        // gives -1.
        if (code == null) {
            return -1;
        }
        if (code.startsWith("1")) {
            return 0;
        }
        if (code.startsWith("2") && !code.equals("220")) {
            return 1;
        }
        if (code.equals("220")) {
            return 4;
        }
        if (code.startsWith("4")) {
            return 2;
        }
        if (code.startsWith("8")) {
            return 3;
        }
        if (code.equals("900")) {
            return 5;
        }
        if (code.startsWith("5")) {
            return 3;
        }
        if (code.startsWith("9")) {
            return 7;
        }
        return -1;
    }

    /**
     * Заполнить доп. инфо по счету клиента и банке
     *
     */
    protected void setAdditionalInfo(Instance calc) {
        // The account and bank codes come from defineSubject and may be null. unp.code is set only
        // when the declaration type implements DTDeclaration, with the declarant code passed
        // through Format.c.
        Util.set(calc, this.accountCode, "accountCode");
        Util.set(calc, this.bankCode, "bank.code");
        if (Util.instanceOfImpl(dec.getType(), "DTDeclaration")) {
            Util.set(calc, Format.c(Util.get(dec, "declarant.code")), "unp.code");
        }
    }

    /**
     * Вернуть мапу с начислением сумм в разрезе валют.
     */
    public static Map<String, BigDecimal> computeSum(Instance dec, String currencyCode) {
        // Totals sum per currency code across the declaration's calculationDetalis, using an
        // empty-string key for records with no currency. For example, 5 and 7 in currency X plus 3
        // with no currency give {X=12, ""=3}. A null collection gives an empty map.
        Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();
        Collection<Instance> payments = Util.getCollection(dec, "calculationDetalis");
        if (payments != null) {
            for (Instance payment : payments) {
                BigDecimal paymentSum = Util.getBigDecimal(payment, "sum");
                String paymentCurrency = (String) Util.get(payment, "currency.code");
                if (paymentCurrency == null) {
                    paymentCurrency = "";
                }
                BigDecimal sum = result.get(paymentCurrency);
                if (sum == null) {
                    sum = BigDecimal.ZERO;
                }
                sum = sum.add(paymentSum);
                result.put(paymentCurrency, sum);
            }
        }
        return result;
    }

    /**
     * Вернуть мапу с измененными суммами (changedSum) в разрезе валют.
     */
    public static Map<String, BigDecimal> computeChangedSum(Instance dec, String currencyCode) {
        // Same grouping as computeSum, applied to changedSum instead of sum.
        Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();
        Collection<Instance> payments = Util.getCollection(dec, "calculationDetalis");
        if (payments != null) {
            for (Instance payment : payments) {
                BigDecimal paymentSum = Util.getBigDecimal(payment, "changedSum");
                String paymentCurrency = (String) Util.get(payment, "currency.code");
                if (paymentCurrency == null) {
                    paymentCurrency = "";
                }
                BigDecimal sum = result.get(paymentCurrency);
                if (sum == null) {
                    sum = BigDecimal.ZERO;
                }
                sum = sum.add(paymentSum);
                result.put(paymentCurrency, sum);
            }
        }
        return result;
    }
}
