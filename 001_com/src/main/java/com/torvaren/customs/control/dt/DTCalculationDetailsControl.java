/*
 * Reconciles the payment documents in box B against the payment sums declared on the goods.
 * getPayments totals the goods' payments per (mode code, currency code) key, counting only
 * payments whose feature is "ИУ" or "УМ". validate turns those totals into one Difference per
 * payment code. It then walks each calculationDetalis entry inside a section: it checks required
 * fields, classifier codes, UNP versus personal ID, the UNP against getUnpList labels, a rate of 1
 * and the dates, and adds each paid sum into the matching Difference. A final pass over the
 * payment keys warns when nothing was paid (ДТ.В.10) or when a residue remains (ДТ.В.11).
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.common.payments.Difference;
import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.DatesProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Tuple;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

public class DTCalculationDetailsControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(DTCalculationDetailsControl.class);


    @Override
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance declaration) {
        Date declarationDate = (Date) Util.get(declaration, "declarationDate");

        // разобьем суммы платежей из товаров по коду платежа и коду валюты
        Map<Tuple<String, String>, BigDecimal> mapPayments = getPayments(declaration);

        // расхождения по кодам платежей
        Map<String, Difference> mapCalcDetails = new HashMap<String, Difference>();


        // Заполним списки
        for (Tuple<String, String> key : mapPayments.keySet()) {
            // Only the first key seen for a payment code creates its Difference. If code A appears
            // as (A, "933") = 10 and (A, "840") = 5, only one of them is kept, and which one
            // depends on HashMap iteration order.
            if (!mapCalcDetails.containsKey(key.getItem1())) {
                // The Difference holds the payment code, the currency from the key and the
                // expected total converted to double.
                mapCalcDetails.put(key.getItem1(), new Difference(key.getItem1(), key.getItem2(), mapPayments.get(key).doubleValue()));
            }
        }

        // Платежные документы плательщика
        Collection<Instance> calcDetails = Util.getCollection(declaration, "calculationDetalis");
        if (null != calcDetails) {
            // УНП из граф декларации
            List<String> unpList = getUnpList(declaration);
            beginSection("calculationDetalis", " Графа B. Платежный документ № ");
            for (Instance calc : calcDetails) {

                Short index = (Short) Util.get(calc, "sortIndex");
                if (null == index) {
                    LOG.warn("Index in calculationDetalis is null");
                    index = 0;
                }

                setIndexForSection("calculationDetalis", index);

                // Проверка на обязательность всех полей
                validateRequiredFields(calc, "", "ДТ.В.1",
                        "numberDoc", "docDate", "sum", "payment.code", "currency.code", "mode.code");

                // Суммируем оплаченные суммы по кодам платежей
                String code = (String) Util.get(calc, "payment.code");
                // The sum must be stored as a Double, or this cast fails.
                Double sum = (Double) Util.get(calc, "sum");
                String paymentCurrency = (String) Util.get(calc, "currency.code");
                if (code != null && sum != null && paymentCurrency != null) {
                    Difference diff = mapCalcDetails.get(code);
                    // Paid sums whose payment code has no declared goods payment are ignored in
                    // the reconciliation.
                    if (diff != null) {
                        diff.addPaidSum(paymentCurrency, sum);
                        // Re-puts the same object that was just fetched and changed, so the map
                        // entry is unchanged in effect.
                        mapCalcDetails.put(code, diff);
                    }
                }

                // Проверка значений полей из справочников
                validateClassifierCodeField(context, type, declarationDate, calc, "", "ДТ.В.2", "payment");
                validateClassifierCodeField(context, type, declarationDate, calc, "", "ДТ.В.3", "currency");
                validateClassifierCodeField(context, type, declarationDate, calc, "", "ДТ.В.4", "mode");

                // Проверим, что заполнено ровно одно из двух полей (УНП или Идентификационный номер физ.лица)
                if ((IsEmptyProcedures.isEmptyOrNull(calc, "unp.code") && IsEmptyProcedures.isEmptyOrNull(calc, "idNumberFL"))
                        || (!IsEmptyProcedures.isEmptyOrNull(calc, "unp.code") && !IsEmptyProcedures.isEmptyOrNull(calc, "idNumberFL"))) {
                    registerError("Должно быть заполнено либо поле \"УНП\", либо поле \"Идентификационный номер физического лица\".", "unp.code", "ДТ.В.5");
                }

                // ДТ.В.6 Обратите внимание. УНП ___ не совпадает ни с одним из УНП из граф ___, ___, ___, ___, ___ или ___.
                if (!IsEmptyProcedures.isEmptyOrNull(calc, "unp.code") && !unpList.isEmpty()) {
                    String unp = (String) Util.get(calc, "unp.code");
                    // A match is any label containing the UNP as a substring. With the label " 9
                    // (100200300)", a UNP of "200" counts as matching.
                    if (!checkUnpList(unpList, unp)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Обратите внимание. УНП ");
                        sb.append(unp);
                        sb.append(" не совпадает");
                        // For labels [a, b, c] the loop adds "a, " and the tail adds "b или c".
                        // For two labels the loop runs zero times, giving "a или b". One label
                        // uses the singular wording instead.
                        if (unpList.size() != 1) {
                            sb.append(" ни с одним из УНП из граф ");
                            for (int i = 0; i < unpList.size() - 2; i++) {
                                sb.append(unpList.get(i));
                                sb.append(", ");
                            }
                            sb.append(unpList.get(unpList.size() - 2));
                            sb.append(" или ");
                            sb.append(unpList.get(unpList.size() - 1));
                        } else {
                            sb.append(" с УНП из графы ");
                            sb.append(unpList.get(0));
                        }
                        sb.append(".");

                        registerWarning(sb.toString(), "unp.code", "ДТ.В.6");
                    }
                }

                // ДТ.В.7 Обратите внимание. Поле Курс валюты содержит значение 1
                if (new Double(1.0d).equals(Util.get(calc, "currencyRate.currency"))) {
                    registerWarning("Обратите внимание. Поле Курс валюты содержит значение 1", "currencyRate.currency", "ДТ.В.7");
                }

                // ДТ.В.8 Дата платежного документа позже даты составления декларации
                Date docDate = (Date) Util.get(calc, "docDate");
                // Both date checks are skipped if either date is missing.
                if (docDate != null && declarationDate != null) {
                    // A payment document dated even one millisecond after the declaration date
                    // gives ДТ.В.8.
                    if ((declarationDate.before(docDate))) {
                        registerError("Дата платежного документа (" + Format.c(docDate) + ") больше, чем дата составления декларации (" + Format.c(declarationDate) + ").", "docDate", "ДТ.В.8");
                    }

                    // ДТ.В.9 Дата платежного документа отличается от даты составления декларации на 3 года и более
                    if (DatesProcedures.getYearsCountBetweenTwoDates(declarationDate, docDate) >= 3) {
                        registerError("Разность между датой платежного документа (" + Format.c(docDate) + ") и датой составления декларации (" + Format.c(declarationDate) + ") больше 3 лет.", "docDate", "ДТ.В.9");
                    }
                }

            }

            endSection("calculationDetalis");
        }
        // Обходим все значения ключей платежей
        for (Tuple<String, String> key : mapPayments.keySet()) {
            Difference diff = mapCalcDetails.get(key.getItem1());
            if (diff != null) {
                Double total = diff.getPaidSum().doubleValue();
                Double residue = diff.getResidue().doubleValue();
                // Exact comparison: a code with no matching box B entry keeps a paid sum of 0 and
                // gets ДТ.В.10 rather than ДТ.В.11.
                if (total == 0) {
                    // ДТ.В.10 Обратите внимание. Данные в графе  В  отсутствуют, хотя в графе 47 заявлена сумма платежа.
                    registerWarning("Для платежа с кодом " + diff.getPaymentCode() + " и кодом валюты " + diff.getCurrencyCode() +
                            " в графе В должна быть указана запись с суммой платежа " + Format.cc(diff.getMustPaid()) + ".", "calculationDetalis", "ДТ.В.10");
                    // ДТ.В.11 Обратите внимание. Оплаченная сумма отличается от суммы платежа в графе 47
                } else if (residue != 0) {
                    registerWarning("Обратите внимание: Сумма платежа " + Format.cc(total) + " для платежа с кодом " + diff.getPaymentCode() +
                            " и кодом валюты " + diff.getCurrencyCode() + " не совпадает с суммой " + Format.cc(
                            diff.getMustPaid()) + " в графе 47 по всем товарам.", "calculationDetalis", "ДТ.В.11");
                }
            }
        }

        return errors();
    }

    /**
     * Суммы платежей из товаров по коду платежа и коду валюты.
     *
     * @param declaration Декларация
     * @return Мап
     */
    private static Map<Tuple<String, String>, BigDecimal> getPayments(Instance declaration) {

        // Keys pair the payment mode code with the currency code, and values are running
        // BigDecimal totals.
        Map<Tuple<String, String>, BigDecimal> result = new HashMap<Tuple<String, String>, BigDecimal>();
        Collection<Instance> wares = Util.getCollection(declaration, "wares");
        for (Instance ware : wares) {
            Collection<Instance> payments = Util.getCollection(ware, "payments");
            if (payments != null) {
                for (Instance payment : payments) {
                    String code = (String) Util.get(payment, "mode.code");
                    String currencyCode =
                            (String) Util.get(payment, "PaymentCurrencyCode.code");
                    String featureCode = (String) Util.get(payment, "featureCode.code");
                    Double sum = (Double) Util.get(payment, "paymentSum");
                    // A payment is counted only when its code and currency are non-empty, its sum
                    // is non-zero and its feature code is "ИУ" or "УМ".
                    if (!StringUtil.isNullOrEmpty(code) && !StringUtil.isNullOrEmpty(currencyCode) &&
                            !MathUtil.isNullOrZero(sum) &&
                            ("ИУ".equals(featureCode) || "УМ".equals(featureCode))) {
                        Tuple<String, String> key = new Tuple<String, String>(code, currencyCode);
                        BigDecimal sumCode = result.get(key);
                        if (sumCode == null) {
                            sumCode = BigDecimal.ZERO;
                        }
                        sumCode =
                                sumCode.add(BigDecimal.valueOf(sum));
                        result.put(key, sumCode);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Builds labels of the form " <box> (<value>)": box 2 is the sender (export types only), box 8
     * the recipient (import types only), then box 9 payer, box 14 declarant and box 54 filler
     * certificate. The same strings serve for matching and for the ДТ.В.6 text.
     */
    private List<String> getUnpList(Instance declaration) {
        List<String> list = new ArrayList<String>();

        if ((Util.instanceOf(declaration, "DTCommonExport") || Util.instanceOf(declaration, "DTEDCommonExport"))
                && !IsEmptyProcedures.isEmptyOrNull(declaration, "sender.code")) {
            list.add(" 2 (" + (String) Util.get(declaration, "sender.code") + ")");
        }
        if ((Util.instanceOf(declaration, "DTCommonImport") || Util.instanceOf(declaration, "DTEDCommonImport"))
                && !IsEmptyProcedures.isEmptyOrNull(declaration, "recipient.code")) {
            list.add(" 8 (" + (String) Util.get(declaration, "recipient.code") + ")");
        }
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "payer.code")) {
            list.add(" 9 (" + (String) Util.get(declaration, "payer.code") + ")");
        }
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "declarant.code")) {
            list.add(" 14 (" + (String) Util.get(declaration, "declarant.code") + ")");
        }
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "fillerDTCertificateNumber.uniqueCode")) {
            list.add(" 54 (" + (String) Util.get(declaration, "fillerDTCertificateNumber.uniqueCode") + ")");
        }

        return list;
    }

    private boolean checkUnpList(List<String> unpList, String unp) {
        for (String line : unpList) {
            // Returns true on the first label that contains the UNP.
            if (line.contains(unp)) {
                return true;
            }
        }
        return false;
    }
}
