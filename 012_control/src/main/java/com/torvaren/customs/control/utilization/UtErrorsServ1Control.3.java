package com.torvaren.customs.control.utilization;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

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

    private Date declarationDate;
    /**
     * Totals of column B sums per payment code. This method only adds to it, so totals from an
     * earlier call on the same instance remain.
     */
    private final Map<String, BigDecimal> mapB = new HashMap<String, BigDecimal>();

    /**
     * Validates the calculation details (column B) of the declaration, registering errors for
     * missing or invalid values and summing the payment amounts per payment code into mapB.
     */
    private void validateCalculationDetailsPart(Instance decl, List<ControlError> errors, Map<String, Object> map,
                                                Type type, ChainNameResolver nameResolver) {
        Collection<Instance> calculationDetails = (Collection<Instance>)Util.get(decl, "calculationDetalis");
        if (calculationDetails == null || calculationDetails.isEmpty()) {
            // An absent or empty collection gives this single error and skips all row checks and
            // the totals.
            registerError(errors, "Графа В. Отсутствуют записи в графе \"Подробности подсчета (В)\".",
                    "calculationDetalis", "dtJava20", null, nameResolver);
        } else {
            nameResolver.addSet("calculationDetalis", " Графа B - Платеж № ");
            try {
                for (Instance calcDetail : calculationDetails) {
                    Short sortIndex = (Short)Util.get(calcDetail, "sortIndex");
                    if (sortIndex == null) {
                        log.error("Index in calculationDetalis is null");
                        // Falls back to 0 so the resolver still gets an index. All such rows then
                        // use index 0.
                        sortIndex = 0;
                    }
                    nameResolver.setIndexFor("calculationDetalis", sortIndex.shortValue());
                    String paymentCode = (String)Util.get(calcDetail, "payment.code");
                    Double sum = (Double)Util.get(calcDetail, "sum");
                    // Rows lacking a code or sum are left out of the totals but are still checked
                    // below.
                    if (paymentCode != null && sum != null) {
                        if (mapB.containsKey(paymentCode)) {
                            BigDecimal bd = mapB.get(paymentCode);
                            // new BigDecimal(double) keeps the double's exact binary value, so
                            // adding 0.1 adds 0.1000000000000000055511151231257827..., not 0.1.
                            mapB.put(paymentCode, bd.add(new BigDecimal(sum.doubleValue())));
                        } else {
                            mapB.put(paymentCode, new BigDecimal(sum.doubleValue()));
                        }
                    }
                    // exactly one of the two fields must be filled
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "unp.code") == IsEmptyProcedures.isEmptyOrNull(calcDetail, "idNumberFL")) {
                        // Equal emptiness means both fields are filled or both are empty, and
                        // either case is an error.
                        registerError(errors, "Должно быть заполнено либо поле \"УНП\", либо поле \"Идентификационный номер физического лица\".",
                                "unp.code", "dtJava20", null, nameResolver);
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "sum")) {
                        registerError(errors, "Поле \"Сумма\" должно быть заполнено.",
                                "sum", "dtJava20", null, nameResolver);
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "numberDoc")) {
                        registerError(errors, "Поле \"Номер платежного документа\" должно быть заполнено.",
                                "numberDoc", "dtJava20", null, nameResolver);
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "docDate")) {
                        registerError(errors, "Поле \"Дата платежного документа\" должно быть заполнено.",
                                "docDate", "dtJava20", null, nameResolver);
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "payment.code")) {
                        registerError(errors, "Поле \"Код вида платежа\" должно быть заполнено.",
                                "payment.code", "dtJava20", null, nameResolver);
                    } else {
                        // Checked only when the code is present, so an empty code gives one error,
                        // not two. The lookup uses declarationDate, which this method reads but
                        // never sets.
                        if (!ClassifierProcedures.isValidCodeInClassifier(map, type, calcDetail, "payment", declarationDate)) {
                            registerError(errors, "Поле \"Код вида платежа\" должно соответствовать классификатору.",
                                    "payment.code", "dtJava20", null, nameResolver);
                        }
                    }
                    if (IsEmptyProcedures.isEmptyOrNull(calcDetail, "mode.code")) {
                        registerError(errors, "Поле \"Код способа платежа\" должно быть заполнено.",
                                "mode.code", "dtJava20", null, nameResolver);
                    } else {
                        if (!ClassifierProcedures.isValidCodeInClassifier(map, type, calcDetail, "mode", declarationDate)) {
                            registerError(errors, "Поле \"Код способа платежа\" должно соответствовать классификатору.",
                                    "mode.code", "dtJava20", null, nameResolver);
                        }
                    }
                    // Double.equals matches only a Double equal to 1.0, so a null, an Integer or
                    // another numeric type never triggers this notice. The extra (short) 1
                    // argument is passed only for this check.
                    if (new Double(1D).equals(Util.get(calcDetail, "currencyRate.currency"))) {
                        registerError(errors, "Обратите внимание. Поле Курс валюты содержит значение 1",
                                "currencyRate.currency", "dtJava20", null, nameResolver, (short) 1);
                    }

                }
            } finally {
                // Runs even if a check throws, so errors from later parts do not get the column B
                // prefix and row index.
                nameResolver.delSet("calculationDetalis");
            }
        }
    }

}
