/*
 * Validates box 47 (payments) of a declaration ware. It first warns when a ware that should carry
 * payments has none. Then, unless the payment list is non-empty and every preference code is a
 * dash on or after a fixed cutoff date, it walks each payment inside the "payments" section. For
 * each payment it checks required and classifier-coded fields, keeps mode 1010 on the first ware,
 * recomputes the EUR-based fee sum on the first ware before a second cutoff date, and compares the
 * charging basis with the customs cost for percentage payments. Findings accumulate in the base
 * class, and errors() returns them.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Класс контроля документа DT графа 47
 *
 */
public class DTPaymentsControl extends AbstractControl {

    /**
     * Used only to log payments whose sortIndex is null.
     */
    private static final Logger LOG = Logger.getLogger(DTPaymentsControl.class);

    /**
     * Точность округления для веса нетто/брутто
     */
    private static final int WEIGHT_SCALE = 6;

    /**
     * Точность округления для сумм
     */
    private static final int COST_SCALE = 2;

    /**
     * Точность округления для валютных сумм
     */
    private static final int CURRENCY_SCALE = 4;

    /**
     * Classifier checks use the declaration's applyRateDate, while the cutoff tests and the EUR
     * check use declarationDate or the payment's own rateUseDate.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> map, Type type, Instance ware) {
        Instance decl = Util.get(ware, "declaration");
        Date applyRateDate = Util.get(decl, "applyRateDate");

        // Графа 47 по товару не заполнена --> предупреждение
        if (Util.isAvailable(ware.getType(), "payments")) {
            // Warns only when the ware type has a payments field and the list is empty, and then
            // only if one of these holds: the ware is the first one and privilege1 is not "--";
            // privilege2 or privilege4 is not "--"; or privilege3 is not "-". Because && binds
            // tighter than ||, the first-ware condition applies to privilege1 alone.
            if (Util.getCollectionSize(ware, "payments") == 0 &&
                    ((Short) Util.get(ware, "wareIndex") == 1 && !"--".equals(Util.get(ware, "privilege1.code"))
                    || !"--".equals(Util.get(ware, "privilege2.code")) ||
                    !"-".equals(Util.get(ware, "privilege3.code")) ||
                    !"--".equals(Util.get(ware, "privilege4.code")))) {
                registerWarning("Графа 47. Не рассчитаны платежи.", "payments", "ДТ.47.1");
            }
        }

        // A null collection skips every payment check and also the ДТ.47.10 warning; an empty one
        // enters the section and iterates nothing.
        Collection<Instance> payments = Util.getCollection(ware, "payments");

        if (payments != null) {
            // The exemption needs all of these: a non-empty payment list, a declarationDate that
            // is set and not before the cutoff, and all four preference codes equal to their dash
            // values. In that case only ДТ.47.10 is issued.
            Date declarationDate = Util.get(decl, "declarationDate");

            // Для преференций "--", "--", "-", "--" с даты регистрации 08.01.2019 платежи не контролируются
            if (!(payments.size() > 0 && declarationDate != null
                    && !Util.getDate("08.01.2019").after(declarationDate)
                    && "--".equals(Util.get(ware, "privilege1.code"))
                    && "--".equals(Util.get(ware, "privilege2.code"))
                    && "-".equals(Util.get(ware, "privilege3.code"))
                    && "--".equals(Util.get(ware, "privilege4.code")))) {


                // Opened only in the non-exempt branch and closed right after the loop.
                beginSection("payments", " Графа 47 - Платеж №");

                // colls cycle
                for (Instance payment : payments) {
                    // Rows are numbered by sortIndex rather than by order; a missing index is
                    // logged and shown as 0, so several such payments share row 0.
                    Short index = Util.get(payment, "sortIndex");
                    if (index == null) {
                        LOG.warn("Index in payments is null");
                        index = (short) 0;
                    }
                    setIndexForSection("payments", index);

                    // 47.2 - validateReqColl
                    validateRequiredFields(payment, "", "ДТ.47.2",
                            "mode.code",
                            "PaymentCurrencyCode.code",
                            "featureCode.code"
                    );

                    // 47.3 - validateClassiffierCode
                    validateClassifierCodeField(map, type, applyRateDate, payment, "", "ДТ.47.3", "mode");
                    // 47.4 - validateClassiffierCode
                    validateClassifierCodeField(map, type, applyRateDate, payment, "", "ДТ.47.4", "PaymentCurrencyCode");
                    // 47.5 - validateClassiffierCode
                    validateClassifierCodeField(map, type, applyRateDate, payment, "", "ДТ.47.5", "featureCode");
                    // 47.6
                    Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
                    // wareIndex is parsed from its formatted text; a payment with mode 1010 on
                    // ware 2 or later is an error.
                    if (wareIndex > 1 && EqualsProcedures.isEquals(payment, "mode.code", "1010")) {
                        registerError("Платеж с кодом 1010 должен находиться в первом товаре.", "mode.code", "ДТ.47.6");
                    }

                    // 47.7 - 47.8 - validateReqColl
                    if (wareIndex == 1 && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate") && !IsEmptyProcedures.isEmptyOrNull(decl, "currencyExchangeEUR.currency")) {
                        // Payments whose feature code is one of these four skip the EUR check. The
                        // guard above also requires the first ware, a declaration date and a EUR
                        // rate on the declaration.
                        String[] valuesFeatureCode = {"УН", "УР", "РП", "ОП"}; // exclude

                        if (EqualsProcedures.isEquals(payment, "mode.code", "1010")
                                && !EqualsProcedures.isExistsAtLeastOneValue(payment, "featureCode.code", valuesFeatureCode)) {
                            // The payment's own rateUseDate takes precedence; when it is absent,
                            // the declaration date is used, which the guard above has already
                            // found non-empty.
                            Date declDate = Util.get(payment, "rateUseDate");
                            if (declDate == null) {
                                declDate = Util.get(decl, "declarationDate");
                            }

                            // Only dates before the fixed cutoff are recomputed; later payments
                            // skip ДТ.47.7 and ДТ.47.8.
                            if (declDate.before(Util.getDate("01.01.2018"))) {
                                // Reads the classifier rate for code "978", which the messages
                                // call EUR, on that date; a null result leads to ДТ.47.7.
                                BigDecimal currency = ClassifierProcedures.getCurrencyExchangeRateOnDate(map, type, declDate, "978");

                                Double paymentSum = Util.get(payment, "paymentSum");
                                Double rate = Util.get(payment, "rate");

                                if (currency == null) {
                                    registerError("В справочнике курсов валют отсутсвует курс для валюты EUR на дату "
                                                    + Format.c(declDate, "dd.MM.yyyy"),
                                            "paymentSum", "ДТ.47.7");
                                } else if (paymentSum != null && rate != null) {
                                    // Both sides round half up to the declaration's default
                                    // scale. With scale 2, rate 5 × EUR 2.3456 = 11.728 gives
                                    // 11.73, so a declared 11.73 passes.
                                    BigDecimal sum = BigDecimal.valueOf(paymentSum).setScale(CurrencyUtil.getDefaultCurrencyScale(decl), BigDecimal.ROUND_HALF_UP);
                                    // The EUR rate is first rounded half up to CURRENCY_SCALE (4)
                                    // before the multiplication: 2.34567 becomes 2.3457, and rate
                                    // 5 gives 11.7285, which rounds to 11.73 at scale 2.
                                    BigDecimal calcSum = BigDecimal.valueOf(rate).multiply(currency.setScale(CURRENCY_SCALE, BigDecimal.ROUND_HALF_UP))
                                            .setScale(CurrencyUtil.getDefaultCurrencyScale(decl), BigDecimal.ROUND_HALF_UP);
                                    // compareTo ignores scale, and both sides already share the
                                    // default scale. A missing paymentSum or rate skips this check
                                    // without any message.
                                    if (sum.compareTo(calcSum) != 0) {
                                        registerError("Сумма сбора " + Format.c(paymentSum) + " в графе 47 не равна ставке сбора (" +
                                                        Format.c(rate) + "), умноженной на курс евро (" + Format.c(currency.doubleValue()) +
                                                        ") на дату " + Format.c(declDate, "dd.MM.yyyy") + " = " +
                                                        Format.cc(calcSum.doubleValue()),
                                                "paymentSum", "ДТ.47.8", calcSum.doubleValue());
                                    }
                                }
                            }
                        }
                    }

                    // 47.9 - основа начисления сверяется с таможенной стоимостью
                    if (!IsEmptyProcedures.isEmptyOrNull(ware, "customCost") && !IsEmptyProcedures.isEmptyOrNull(payment, "basis") && "%".equals(Util.get(payment, "unit")) &&
                            IsEmptyProcedures.isEmptyOrNull(payment, "numberDays") && IsEmptyProcedures.isEmptyOrNull(payment, "numberStages") && IsEmptyProcedures.isEmptyOrNull(payment, "numberMonths") &&
                            IsEmptyProcedures.isEmptyOrNull(payment, "lineNumber")) {
                        String modeCode = Util.get(payment, "mode.code");
                        // Reached only for percentage payments where customs cost and basis are
                        // set and no day, stage, month or line count is given; of those, only mode
                        // codes starting with 2 or 3 and ending in 0 are compared.
                        if (modeCode != null && (modeCode.startsWith("2") || modeCode.startsWith("3"))
                                && modeCode.endsWith("0")) { // то есть 2010, 2020..., 3000, 3010, 3020 и так далее, но не 2016

                            // Both values are converted from their doubles and compared exactly,
                            // with no rounding, unlike the fee check above.
                            BigDecimal basis = new BigDecimal(Util.<Double>get(payment, "basis"));
                            BigDecimal customCost = new BigDecimal(Util.<Double>get(ware, "customCost"));

                            if (basis.compareTo(customCost) != 0) {
                                registerWarning("Для платежа с кодом " + modeCode + " основа начисления в графе 47 (" + Format.cc(basis.doubleValue()) +
                                                ") отличается от таможенной стоимости в графе 45 (" + Format.cc(customCost.doubleValue()) + ").",
                                        "basis", "ДТ.47.9");
                            }
                        }
                    }

                }
                // Closes the section only in the non-exempt branch, where it was opened.
                endSection("payments");
            } else {
                // Exempt case: no per-payment check runs, only this warning.
                registerWarning("Графа 47. Для указанной преференции платежи не рассчитываются.", "payments", "ДТ.47.10");
            }
        }


        // Returns everything registered, including ДТ.47.1, which is raised before the payments
        // section is opened.
        return errors();
    }

}
