/*
 * Builds payment calculation records for a KDT declaration on top of ComputeB and adds each one to
 * the inherited cal collection. computeDuties turns the duties object into one record, and
 * computeAny folds a list of payments for one tax code into a single record. Both finish through
 * setAdditionalInfo, which stamps the account, bank and unp codes. clearZero then prunes records
 * whose two sums are empty or zero. The inherited fields dec, duties, cal, accountCode and
 * bankCode carry the shared state, and compute only delegates to the parent.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.common.payments.ComputeB;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

/**
 * Расчеты по декларации КДТ. Все общие данные вынесены в <code>ComputeB</code>.
 * 
 * */
public class KdtComputeB extends ComputeB {
    /**
     * @param fac TypeFactory
     * @param decl Instance декларация
     * @param cal Collection платежи
     * @param eur курс Евро
     * @param usd курс Доллара США
     * */
    public KdtComputeB(TypeFactory fac, Instance decl, Collection<Instance> cal, Double eur, Double usd) {
        super(fac, decl, cal, eur, usd);
    }

    /**
     * Same as the first constructor, with one extra flag passed on to ComputeB.
     */
    public KdtComputeB(TypeFactory fac, Instance decl, Collection<Instance> cal, Double eur, Double usd, boolean isDef) {
        super(fac, decl, cal, eur, usd, isDef);
    }

    /**
     * @see ComputeB#compute(boolean)
     * */
    @Override
    public Collection<Instance> compute(boolean considerFeature) {
        return super.compute(considerFeature);
    }

    /**
     * Установка дополнительной информации в объект вида <code>CalculationDetails</code>.
     * @param calc Instance
     * */
    protected void setAdditionalInfo(Instance calc) {
        Util.set(calc, accountCode, "accountCode");
    	
    	Util.set(calc, bankCode, "bank.code");
        // unp.code is set only when Util.instanceOfImpl accepts the declaration's type against
        // KDTDeclaration, and the declarant code passes through Format.c first.
        if (Util.instanceOfImpl(dec.getType(), "KDTDeclaration"))
            Util.set(calc, Format.c(Util.get(dec, "declarant.code")), "unp.code");
    }

    /**
     * ТБ таможенное оформление
     * */
    protected void computeDuties() {

        if (duties == null) return;
        Boolean ex = (Boolean) Util.get(duties, "exemption");
        // An exemption flag of true produces no record; a null flag counts as not exempt.
        if (ex != null && ex)
            return;
        Type type = defineCalculationDetailsType();
        Double basis = (Double) Util.get(duties, "rate");
        // Without a rate no record is made, even if paymentSum is set. The sum itself may be null
        // and is stored as it is.
        if (basis == null) return;
        Double sum = (Double) Util.get(duties, "paymentSum");
        
        Instance calc = type.newInstance();
        // payment.code comes from the duties object's mode code, while the record's own mode.code
        // is fixed to "БН" below.
        Util.set(calc, Util.get(duties, "mode.code"), "payment.code");
        Util.set(calc, sum, "sum");
        Util.set(calc, Util.get(duties, "beforeSum"), "beforeSum");

        Util.set(calc, CurrencyUtil.getDefaultCurrencyCode(dec), "currency.code");
        Util.set(calc, CurrencyUtil.getDefaultCurrencyCode(dec), "beforeCurrency.code");
        
        Util.set(calc, "БН", "mode.code");
        Util.set(calc, dec, "declaration");
        Util.set(calc, Util.get(dec, "contractor.code"), "payer.code");
        setAdditionalInfo(calc);
        cal.add(calc);
    }

    /**
     * ТБ отличные от таможенного оформления
     * */
    protected void computeAny(List<Instance> any, String tax) {
        // Sums are kept in BigDecimal built from Double.toString, so 0.1 and 0.2 add to exactly
        // 0.3 before the single conversion back to double.
        BigDecimal res = new BigDecimal(0);
        BigDecimal before = new BigDecimal(0);
        Instance ware = null;
        for (int i = 0; i < any.size(); i++) {
            Instance payment = any.get(i);
            Double d  = (Double) Util.get(payment, "paymentSum"); //исчисленная сумма платежа, к уплате/возмещению
            if (d == null)          d = 0.;
            Double beforeD = (Double) Util.get(payment, "beforeSum"); //сумма платежа, к уплате установленная до исчисления (определения) ТБ
            if (beforeD == null)     beforeD = 0.;
            res = res.add(new BigDecimal(d.toString()));
            before = before.add(new BigDecimal(beforeD.toString()));
            // ware is overwritten on each pass, so the last payment's ware decides the currency
            // branch below. An empty list leaves ware null and both sums at 0, and a record is
            // still added.
            ware = (Instance) Util.get(payment, "ware");

        }
        Type type = defineCalculationDetailsType();
        Instance calc = type.newInstance();

        Util.set(calc, new Double(res.doubleValue()), "sum");
        Util.set(calc, new Double(before.doubleValue()), "beforeSum"); //Сумма платежа, к уплате,установленная до исчисления (определения)Таможенной стоимости
        // платеж 3800 по товару не из Беларуси считается в долларах США (840)
        boolean isBelarus = ware!=null && Util.get(ware,"country.code")!=null && "112".equals(Util.get(ware,"country.code"));
        // Tax "3800" on a ware with country "112" gets the default currency, while any other or
        // missing country gets "840". Every other tax code, or a null one, uses the declaration
        // default.
        if(tax!=null && "3800".equals(tax) && !isBelarus) {
            Util.set(calc, "840", "currency.code");
            Util.set(calc, "840", "beforeCurrency.code");
        }

        else {
            Util.set(calc, CurrencyUtil.getDefaultCurrencyCode(dec),
            "currency.code");
            Util.set(calc, CurrencyUtil.getDefaultCurrencyCode(dec),
                    "beforeCurrency.code"); 
        }
        
        Util.set(calc, dec, "declaration");
        Util.set(calc, tax, "payment.code");
        Util.set(calc, "БН", "mode.code");
        Util.set(calc, Util.get(dec, "contractor.code"), "payer.code");
        setAdditionalInfo(calc);
        cal.add(calc);
    }

    protected Collection<Instance> clearZero(Collection<Instance> col) {
        for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
            Instance in = it.next();
            Double sum = (Double) Util.get(in, "sum");
            Double prevSum = (Double) Util.get(in, "beforeSum");
            // A record is removed only when sum and beforeSum are each null or zero, so sum 0 with
            // beforeSum 5 is kept. The collection is changed in place and then returned.
            if ((sum == null || sum == 0) && (prevSum == null || prevSum == 0))
                it.remove();
        }
        return col;
    }
}
