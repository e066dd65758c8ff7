/*
 * Validates an ECDTDeclaration-style express-cargo declaration and returns all errors collected.
 * It checks the header's required fields first, choosing some by whether the instance is an
 * ECDTDeclaration. It then checks filler, identity-document, power-of-attorney and representative
 * fields. Next, the subject checks from ECSubjectControl are merged into this control's error
 * list. Last, each individual waybill is walked inside an indexed section, with its own control's
 * errors added. For a DT declaration, waybills are sorted by euro value, and any mix of values at
 * or below 200 and above 200 is rejected.
 */
package com.torvaren.customs.control.ec;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class ECDeclarationControl extends AbstractControl {
    @Override
    public List<ControlError> validate(Map<String, Object> map, Type type, Instance in) {
        validateDeclarationPart(in, map, type);
        return errors();
    }

    /**
     * Проверка декларации ДТ-ЭГ
     *
     * @param in - проверяемый документ декларации
     */
    private void validateDeclarationPart(Instance in, Map<String, Object> resolver,
                                         Type type) {
        final boolean isDT = Util.instanceOf(in, "ECDTDeclaration");

        validateRequiredField(in, "",
                "", "declarationDate");

        // A DT declaration needs ElectronicDocumentSign, while any other declaration needs
        // customsProcedure instead.
        if (isDT) {
            validateRequiredField(in, "",
                    "", "ElectronicDocumentSign");

        } else {
            validateRequiredField(in, "",
                    "", "customsProcedure");
        }

        validateRequiredFields(in, "",
                "", "DeclarationKind.code",
                "currencyExchangeUSD.currency",
                "currencyExchangeEUR.currency", "customCost", "grossWeight");

        validateRequiredFields(in, "Графа 54", "", "filler.surname",
                "filler.name", "filler.position");

        validateRequiredFields(
                in,
                "Графа 54. Документ, удостоверяющий личность",
                "ДТ.54-УЛ.1",
                "filler.number",
                "filler.dateOfGrant",
                "filler.dateOfGrantOff"
        );

        validateRequiredFields(in, "Графа 54. Доверенность", "ДТ.54.4",
                "filler.prDocNumber", "filler.prDocDate");

        // Contract, certificate and license fields of the customs representative are checked
        // together as a linked group rather than each being required.
        validateLinkedFields(
                in,
                "Таможенный представитель", "",
                "fillerDTContractNumber",
                "fillerDTContractDate",
                "filler.certificateNumber",
                "fillerDTCertificateNumber.licenseNumber"
        );

        validateSubjects(resolver, type, in);
        validateIndividualWaybill(in, resolver, type);
    }

    /**
     * Проверка субьектов декларации
     *
     * @param names имена
     * @param types типы
     * @param in    проверяемый документ
     */
    private void validateSubjects(Map<String, Object> names,
                                  Type types, Instance in) {
        // Runs a separate ECSubjectControl on the whole declaration and appends its errors to this
        // control's list.
        errors().addAll(new ECSubjectControl().validate(names, types, in));
    }

    /**
     * Проверка накладных
     *
     * @param in    декларация
     * @param names информация по типам(сортировка)
     * @param types информация по типам
     */
    private void validateIndividualWaybill(Instance in, Map<String, Object> names, Type types) {
        // An empty waybill collection is reported as an error and ends waybill checking, so no
        // section is opened.
        if (Util.getCollectionSize(in, "individualWaybill") == 0) {
            registerError(
                    "Сведения об индивидуальных накладных должны быть заполнены.",
                    "individualWaybill.jump", "");
            return;
        }

        final Collection<Instance> waybills = Util.getCollection(in, "individualWaybill");
        if (waybills == null) {
            return;
        }
        // проверка стоимости накладных на превышение 200 евро
        final Double exchangeRateEuro = (Double) Util.get(in,
                "currencyExchangeEUR.currency");
        boolean less200Euro = false;
        boolean more200Euro = false;
        final boolean isDT = Util.instanceOf(in, "ECDTDeclaration");

        Integer index = 1;
        beginSection("individualWaybill", "Индивидуальная накладная № ");
        // Each waybill is checked in order. Its euro value sets one of the two flags, and its own
        // validation then runs under the current section index.
        for (Instance waybill : waybills) {

            new ECSubjectControl().validateSubject(waybill, "sender");
            new ECSubjectControl().validateSubject(waybill, "recipient");

            // Starts at zero, so a DT waybill with no customCost is counted as at most 200 euros
            // when a usable rate exists.
            BigDecimal customCost = new BigDecimal(0);
            if (isDT) {
                // With a null or zero rate, neither flag is set. This avoids division by zero and
                // means the mixed-value check can never fire.
                if (exchangeRateEuro != null && exchangeRateEuro != 0) {

                    final Double waybillCC = (Double) Util.get(waybill, "customCost");
                    if (waybillCC != null) {
                        // The Double goes through String.valueOf, so BigDecimal gets the short
                        // decimal form rather than the exact binary expansion of the double.
                        customCost = customCost.add(new BigDecimal(
                            String.valueOf(waybillCC.doubleValue())));
                        // Divides by the rate at the declaration's default currency scale,
                        // rounding half up. For example, 15000 at a rate of 90 gives about 166.67,
                        // which is at most 200 and sets less200Euro.
                        customCost = customCost.divide(new BigDecimal(
                                String.valueOf(exchangeRateEuro.doubleValue())), CurrencyUtil
                                .getDefaultCurrencyScale(in), BigDecimal.ROUND_HALF_UP);
                    }
                    if (customCost.compareTo(new BigDecimal(200)) <= 0) {
                        less200Euro = true;
                    } else {
                        more200Euro = true;
                    }
                }
                // иначе пропускаем без проверок
            }

            // The index is set before validateWaybills, so this waybill's errors carry its
            // position, starting at 1.
            setIndexForSection("individualWaybill", index);
            index++;

            validateWaybills(waybill, names, types);
        }
        endSection("individualWaybill");
        if (isDT) {
            // Both flags are set only when at least one waybill was at most 200 euros and another
            // was above it. Either kind alone passes.
            if (less200Euro && more200Euro) {
                registerError(
                        "В одной ДТЭГ не могут быть заявлены сведения об "
                                + "индивидуальных накладных, суммарная стоимость "
                                + "товаров которых менее 200 евро, а также "
                                + "индивидуальных накладных , суммарная стоимость "
                                + "которых превышает 200 евро.",
                        "individualWaybill.jump", "");
                return;
            }
        }
    }

    /**
     * Проверка индивидуальной накладной
     *
     * @param in    проверяемая накладная
     * @param names данные по типам(сортировка)
     * @param types данные по типам
     */
    private void validateWaybills(Instance in, Map<String, Object> names,
                                     Type types) {
        // Delegates to ECIndividualWaybillControl, passing this control's nameResolver() with the
        // type data, and appends its errors.
        errors().addAll(new ECIndividualWaybillControl().validate(nameResolver(),
                        names, types, in));
    }
}
