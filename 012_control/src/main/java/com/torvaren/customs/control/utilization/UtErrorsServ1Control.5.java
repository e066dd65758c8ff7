package com.torvaren.customs.control.utilization;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

public class UtErrorsServ1Control extends CommonControl implements PaymentConstants {
    private static final Logger log = Logger.getLogger(UtErrorsServ1Control.class);
    private Date applyRateDate;
    /**
     * Running totals of payment sums, keyed by payment code. Each call adds to it and this method
     * never clears it, so the totals cover every ware validated with this instance.
     */
    private final Map<String, BigDecimal> mapG47 = new HashMap<String, BigDecimal>();

    private void validatePaymentsPart(Instance ware,
                                      List<ControlError> errors,
                                      Map<String, Object> map,
                                      Type type,
                                      ChainNameResolver nameResolver) {
        Collection<Instance> payments = (Collection<Instance>) Util.get(ware, "payments");
        // A ware without payments adds nothing to mapG47 and raises no column 47 errors here.
        if (payments != null) {
            nameResolver.addSet("payments", " Графа 47 - Платеж №");
            try {
                for (Instance pay : payments) {
                    Short index = (Short) Util.get(pay, "sortIndex");
                    if (index == null) {
                        log.error("Index in payments is null");
                        // A missing sortIndex falls back to 1, so several such payments all report
                        // their errors as payment 1.
                        index = 1;
                    }
                    nameResolver.setIndexFor("payments", index);
                    // суммы по кодам платежей, кроме платежей с особенностями УН, УР, РП, ОП
                    if (!Util.isExistsAtLeastOneValue(pay, "featureCode.code",
                            new String[]{"УН", "УР", "РП", "ОП"})) {
                        final Double paymentSumm = (Double) Util.get(pay, "paymentSum");
                        final String paymentCode = (String) Util.get(pay, "mode.code");
                        if (paymentSumm != null && paymentCode != null) {
                            if (mapG47.containsKey(paymentCode)) {
                                // new BigDecimal(double) keeps the exact binary value of the
                                // double, so the totals can carry long fractional tails rather
                                // than the decimal text of the sum.
                                mapG47.put(paymentCode, mapG47.get(paymentCode).add(new BigDecimal(paymentSumm)));
                            } else {
                                mapG47.put(paymentCode, new BigDecimal(paymentSumm));
                            }
                        }
                    }
                    //графа 47 - ТС
                    if (!ClassifierProcedures.isValidCodeInPaymentTSClassifier(map, pay, type, "mode.code", applyRateDate)) {
                        registerError(errors,
                                "Код таможенного платежа исчисления должен быть заполнен и соответствовать классификатору.",
                                "mode.code", "dtJava96", null, nameResolver);
                    } else {
                        // This cast and startsWith run only after the classifier check has
                        // accepted the code.
                        if (!((String) Util.get(pay, "mode.code")).startsWith("91")) {
                            registerError(errors,
                                    "Код платежа для РС должен начинаться с 91.",
                                    "mode.code", "dtJava96", null, nameResolver, (short) 1);
                        }
                    }
                    //графа 47 - ТС
                    if (IsEmptyProcedures.isEmptyOrNull(pay, "basis")) {
                        registerError(errors,
                                "Основа начисления должна быть заполнена.",
                                "basis", "dtJava96", null, nameResolver);
                    } else {
                        if (Util.get(pay, "mode.code") != null
                                && "9120,9130".contains((String) Util.get(pay, "mode.code"))) {
                            // курс рубля (код валюты 643)
                            final BigDecimal currencyEx = ClassifierProcedures.getCurrencyExchangeRateOnDate(map, type, applyRateDate, "643");
                            if (currencyEx != null) {
                                final BigDecimal basis = SumProcedures.getSumOfDoubleFields(pay, "basis");
                                // Both allowed bases are rounded half-up to whole units. With a
                                // rate of 1.00003 they are 20000.6 → 20001 and 150004.5 → 150005.
                                final BigDecimal calcBasis1 = new BigDecimal("20000").multiply(currencyEx).setScale(0, BigDecimal.ROUND_HALF_UP);
                                final BigDecimal calcBasis2 = new BigDecimal("150000").multiply(currencyEx).setScale(0, BigDecimal.ROUND_HALF_UP);
                                // compareTo ignores scale, so a basis of 20001.00 matches 20001.
                                // Without an exchange rate for the date, this basis check is
                                // skipped.
                                if ((basis.compareTo(calcBasis1) != 0) &&
                                        (basis.compareTo(calcBasis2) != 0)) {
                                    registerError(errors,
                                            "Основа начисления должна быть "
                                                    + Format.c(calcBasis1.doubleValue(), 0)
                                                    + " или "
                                                    + Format.c(calcBasis2.doubleValue(), 0)
                                                    + ".",
                                            "basis", "dtJava96", null, nameResolver);
                                }
                            }
                        }
                    }
                    //графа 47 - ТС
                    if (IsEmptyProcedures.isEmptyOrNull(pay, "rate")) {
                        registerError(errors,
                                "Ставка должна быть заполнена.",
                                "rate", "dtJava96", null, nameResolver);
                    }
                    //графа 47 - ТС
                    if (IsEmptyProcedures.isEmptyOrNull(pay, "paymentSum")) {
                        registerError(errors,
                                "Сумма должна быть заполнена.",
                                "paymentSum", "dtJava96", null, nameResolver);
                    }
                    if (!ClassifierProcedures.isValidCodeInFeatureTSClassifier(map, pay, type, "featureCode.code", applyRateDate)) {
                        registerError(errors,
                                "Код особенности уплаты должен быть заполнен и соответствовать классификатору.",
                                "featureCode.code", "dtJava97", null, nameResolver);
                    }

                    // The rate lookup needs all three values. A missing rate is already reported
                    // above, but a missing standard or category skips this check silently.
                    if ((!IsEmptyProcedures.isEmptyOrNull(ware, "UTRate.standard")) &&
                            (!IsEmptyProcedures.isEmptyOrNull(ware, "transpCategory.code")) &&
                            (!IsEmptyProcedures.isEmptyOrNull(pay, "rate"))
                            ) {
                        final String standard = (String) Util.get(ware, "UTRate.standard");
                        final String category = (String) Util.get(ware, "transpCategory.code");
                        final Double rate = (Double) Util.get(pay, "rate");
                        if (!ClassifierProcedures.isValidRateInUTRatesClassifier(map, pay, type, standard, category, null, rate)) {
                            registerError(errors,
                                    "В справочнике \"Базовые ставки утилизационного сбора и коэффициенты\" нет записи с номером позиции "
                                            + standard + ", категорией " + category + " и коэффициентом " + rate + ".",
                                    "rate", "dtJava97", null, nameResolver);
                        }
                    }
                }
            } finally {
                // Runs even if a check throws, so later field names never keep the payment prefix
                // and index.
                nameResolver.delSet("payments");
            }
        }
    }
}
