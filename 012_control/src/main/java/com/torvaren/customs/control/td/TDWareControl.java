/*
 * Checks one goods item of a customs declaration field by field and raises errors, warnings and
 * informational messages about it. The single public method runs every rule in a fixed sequence
 * with no early exit, so one item can produce many messages. Commodity and packaging codes are
 * checked against classifiers through the map and type passed in. The method then creates the
 * preceding-document and presented-document controls, runs them on the same item and appends their
 * results to the list that errors() returns.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/*----------------------------------------------------------------------------------------
 * Класс, содержащий алгоритмы проверки блока "Товар" контейнера "Таможенная декларация"
 *--------------------------------------------------------------------------------------*/

public class TDWareControl extends AbstractControl {

    /**
     * The nameResolver map and dossierType are used for classifier lookups and are also handed to
     * both nested controls; ware is the item whose paths, such as "nomenclature.code", are read.
     * Each block below is independent, so a failure in one field does not stop the checks on later
     * fields.
     */
    @Override
    public List<ControlError> validate(
            Map<String, Object> nameResolver,
            Type dossierType,
            Instance ware
    ) {
        // Таможенная декларация / Блок "Товар" / Поле "Код товара"
        // (Графа 33 "Код товара")
        if (IsEmptyProcedures.isEmptyOrNull(ware, "nomenclature.code")) {
            // An empty commodity code raises only ТД.33.1; the length and classifier checks below
            // run only when a value is present.
            registerError(
                    "Графа 33 \"Код товара\" должна быть заполнена.",
                    "nomenclature.code",
                    "ТД.33.1"
            );
        } else {
            // Код ТНВЭД не короче 6 знаков
            String code = (String) Util.get(ware, "nomenclature.code");
            // Because of the cast above, the stored value must be a String. A short code such as
            // "1234" raises ТД.33.2 but still goes through the 8-character and classifier checks
            // below, so it can collect further messages.
            if (code.length() < 6) {
                registerError(
                        "Графа 33 \"Код товара\" должна содержать код ТНВЭД на уровне не менее 6 знаков.",
                        "nomenclature.code",
                        "ТД.33.2"
                );
            }
            // Код ТНВЭД 8-ми значный - не рекомендуется, т.к.
            // ПО таможенных органов ориентируется на 6 знаков
            if (code.length() == 8) {
                // Only an exact length of 8 triggers this warning; a 6- or 10-character code does
                // not. An empty string is passed where the other calls pass a rule identifier.
                registerWarning(
                        """
                                Обратите внимание! Не рекомендуется вносить код ТН ВЭД \
                                на уровне 8-и знаков, т.к. в данном случае ПО таможенных органов \
                                будет ориентироваться на 6 знаков. Возможно несовпадение сумм обеспечения.""",
                        "nomenclature.code",
                        ""
                );
            }
            // Код ТНВЭД в соответствии с классификатором
            if (!ClassifierProcedures.isValidCodeInNomenclatureClassifier(nameResolver, ware, dossierType, "nomenclature.code", null)) {
                // The argument order differs from the packaging check further down: here ware
                // comes before dossierType, and the full path "nomenclature.code" is passed.
                registerError(
                        "Графа 33 \"Код товара\" должна содержать код ТНВЭД в соответствии с классификатором.",
                        "nomenclature.code",
                        "ТД.33.3"
                );
            } else {
                // Код ТНВЭД длиной не 6 знаков не должен отсутствовать в ТН ВЭД
                if (code.length() != 6) {
                    // Reached only for a code that the classifier accepted and whose length is not
                    // 6, for example 8 or 10 characters; the entry is fetched again by that code
                    // so its long name can be read.
                    Instance nomenclatureInstance = ClassifierProcedures.getValidNomenclatureByCode(nameResolver, dossierType, code, null);
                    String longName = (String) Util.get(nomenclatureInstance, "longName");
                    // With the literal first, a null longName simply fails the comparison. An
                    // entry whose long name is this marker counts as absent and is reported under
                    // ТД.33.3, the same identifier as a failed classifier lookup.
                    if ("В ТН ВЭД ОТСУТСТВУЕТ".equals(longName)) {
                        registerError(
                                "Графа 33 \"Код товара\" содержит значение, отсутствующее в ТН ВЭД.",
                                "nomenclature.code",
                                "ТД.33.3"
                        );
                    }
                }
            }
        }
        // Таможенная декларация / Блок "Товар" / Поле "Наименование товара"
        // (Графа 31.1 - Наименование товара)
        if (IsEmptyProcedures.isEmptyOrNull(ware, "description")) {
            // A missing description yields only an informational message, not an error.
            registerInfo(
                    "Графа 31.1 - Обратите внимание: "
                            + "Поле Наименование товара не заполнено.",
                    "description",
                    "ТД.31.1"
            );
        }
        // Таможенная декларация / Блок "Товар" / Поле "Количество мест"
        // (Графа 31.2 - Количество мест) - warning
        if (IsEmptyProcedures.isEmptyOrNull(ware, "pakageQuantity")) {
            // A missing number of packages is a warning, not an error, and has no further checks.
            registerWarning(
                    "Графа 31.2 - Поле Количество мест " +
                            "должно быть заполнено.",
                    "pakageQuantity",
                    "ТД.31.2"
            );
        }
        // An empty packaging code is informational only; the classifier check in the else branch
        // runs only when a code is present.
        if (IsEmptyProcedures.isEmptyOrNull(ware, "pakageCode.code")) {
            registerInfo(
                    "Графа 31.2 - Обратите внимание: "
                            + "Поле Код вида упаковки / груза не заполнено.",
                    "pakageCode.code",
                    "ТД.31.3"
            );
        } else {
            // Here the path passed is the parent "pakageCode" rather than "pakageCode.code", and
            // dossierType comes before ware, unlike the commodity-code call.
            if (!ClassifierProcedures
                    .isValidCodeInClassifier(nameResolver, dossierType, ware, "pakageCode", null)) {
                registerError(
                        "Графа 31.2 - Поле Код вида упаковки / груза "
                                + "должно соответствовать классификатору.",
                        "pakageCode.code",
                        "ТД.31.4"
                );
            }
        }
        // Таможенная декларация / Блок "Товар" / Поле "Код единицы дополнительного измерения"
        // (Графа 41 - Количество товара в дополнительной единице измерения)
        if (IsEmptyProcedures.isEmptyOrNull(ware, "unitAdd.code")) {
            // Each unit/quantity pair below follows the same two-way rule. A quantity without its
            // unit code warns that the quantity should be empty, and a unit code without a
            // quantity warns that it should be filled. Both filled or both empty raise nothing.
            if (!IsEmptyProcedures.isEmptyOrNull(ware, "unitAmount")) {
                registerWarning(
                        "Графа 41 - "
                                + "Количество товара в дополнительной единице измерения должно быть не заполнено, "
                                + "так как не заполнен код единицы измерения.",
                        "unitAmount",
                        "ТД.41.1",
                        ""
                );
            }
        } else {
            if (IsEmptyProcedures.isEmptyOrNull(ware, "unitAmount")) {
                registerWarning(
                        "Графа 41 - "
                                + "Количество товара в дополнительной единице измерения должно быть заполнено, "
                                + "так как заполнен код единицы измерения.",
                        "unitAmount",
                        "ТД.41.2"
                );
            }
        }
        // Таможенная декларация / Блок "Товар" / Поле "Код единицы измерения подакцизного товара"
        // (Графа 31 - Количество подакцизного товара)
        if (IsEmptyProcedures.isEmptyOrNull(ware, "unitExcise.code")) {
            // Same pattern for the excise unit code and exciseQuantity, using identifiers ТД.31.5
            // and ТД.31.6.
            if (!IsEmptyProcedures.isEmptyOrNull(ware, "exciseQuantity")) {
                registerWarning(
                        "Графа 31 - "
                                + "Количество подакцизного товара должно быть не заполнено, "
                                + "так как не заполнен код единицы измерения.",
                        "exciseQuantity",
                        "ТД.31.5",
                        ""
                );
            }
        } else {
            if (IsEmptyProcedures.isEmptyOrNull(ware, "exciseQuantity")) {
                registerWarning(
                        "Графа 31 - "
                                + "Количество подакцизного товара должно быть заполнено, "
                                + "так как заполнен код единицы измерения.",
                        "exciseQuantity",
                        "ТД.31.6"
                );
            }
        }
        // Таможенная декларация / Блок "Товар" / Поле "Код единицы измерения"
        // (Графа 31 - Количество в специфической единице измерения)
        if (IsEmptyProcedures.isEmptyOrNull(ware, "unit.code")) {
            // Same pattern for unit.code and quantity, using identifiers ТД.31.7 and ТД.31.8.
            if (!IsEmptyProcedures.isEmptyOrNull(ware, "quantity")) {
                registerWarning(
                        "Графа 31 - "
                                + "Количество в специфической единице измерения должно быть не заполнено, "
                                + "так как не заполнен код единицы измерения.",
                        "quantity",
                        "ТД.31.7",
                        ""
                );
            }
        } else {
            if (IsEmptyProcedures.isEmptyOrNull(ware, "quantity")) {
                registerWarning(
                        "Графа 31 - "
                                + "Количество в специфической единице измерения должно быть заполнено, "
                                + "так как заполнен код единицы измерения.",
                        "quantity",
                        "ТД.31.8"
                );
            }
        }
        // Таможенная декларация / Блок "Товар" / Поле "Вес брутто"
        // (Графа 35 "Вес брутто")
        if (IsEmptyProcedures.isEmptyOrNull(ware, "grossWeight")) {
            registerError(
                    "Графа 35 \"Вес брутто\" должна быть заполнена.",
                    "grossWeight",
                    "ТД.35.1"
            );
        } else if ((double) Util.get(ware, "grossWeight") < 0) {
            // Reached when the stored weight is below zero: 0.0 is accepted, while -0.5 lands
            // here. The cast above unboxes the object, so grossWeight must be held as a Double; an
            // Integer or another box type would throw ClassCastException.
            registerError(
                    "Графа 35 \"Вес брутто\" должна содержать значение больше либо равное 0.",
                    "grossWeight",
                    "ТД.35.2"
            );
        }
        //  Таможенная декларация / Блок "Товар" / Поле "Цена / стоимость товара"
        //  (Графа 42 "Валюта и стоимость товара")
        if (IsEmptyProcedures.isEmptyOrNull(ware, "invoiceCost")) {
            registerError(
                    "Графа 42 \"Валюта и стоимость товара\". "
                            + "Поле \"Цена/стоимость товара\" должно быть заполнено.",
                    "invoiceCost",
                    "ТД.42.1"
            );
        } else if ((double) Util.get(ware, "invoiceCost") < 0) {
            // Same rule as the gross weight: invoiceCost must be stored as a Double, 0.0 passes,
            // and any negative value raises ТД.42.2.
            registerError(
                    "Графа 42 \"Валюта и стоимость товара\". "
                            + "Поле \"Цена/стоимость товара\" должно содержать значение больше либо равное 0.",
                    "invoiceCost",
                    "ТД.42.2"
            );
        }
        // Таможенная декларация / Блок "Товар" / Поле "Код валюты"
        validateRequiredFields(ware, "Графа 42 \"Валюта и стоимость товара\"", "ТД.42.3",
                "currencyCode.alpha3");
        // Таможенная декларация / Блок "Товар" / Поле "Код валюты"
        validateCurrencyFields(nameResolver, dossierType,  null, ware,
                "Графа 42 \"Валюта и стоимость товара\"", "ТД.42.4",
                "currencyCode");

        // Таможенная декларация / Блок "Товар" / Контейнер "Предшествующий документ" / Алгоритмический контроль
        validatePrecedingDocumentPart(ware, nameResolver, dossierType);

        // Таможенная декларация / Блок "Товар" / Контейнер "Представляемый документ" / Алгоритмический контроль
        validateDocumentPart(ware, nameResolver, dossierType);

        // Returns the list that the nested document controls have appended to, after the inherited
        // currency helpers have run.
        return errors();
    }

    /*----------------------------------------------------------
    Таможенная декларация / Блок "Товар" / Контейнер "Предшествующий документ"
    ----------------------------------------------------------*/
    private void validatePrecedingDocumentPart(
            Instance ware,
            Map<String, Object> classifierResolver,
            Type customsToolDeclaration
    ) {
        // A fresh control is built on each call. Its first argument is the inherited
        // nameResolver(), while the map this class received as nameResolver is passed second, as
        // classifierResolver.
        TDPrecedingDocumentsControl control = new TDPrecedingDocumentsControl();
        errors().addAll(
                control.validate(nameResolver(), classifierResolver, customsToolDeclaration, ware)
        );
    }

    /*----------------------------------------------------------
    Таможенная декларация / Блок "Товар" / Контейнер "Представляемый документ"
    ----------------------------------------------------------*/
    private void validateDocumentPart(
            Instance ware,
            Map<String, Object> classifierResolver,
            Type customsToolDeclaration
    ) {
        // Uses the same wiring as the preceding-document control. Its messages are added after
        // those, so the order of the returned list follows the call order in validate.
        TDPresentedDocumentsControl control = new TDPresentedDocumentsControl();
        errors().addAll(
                control.validate(nameResolver(), classifierResolver, customsToolDeclaration, ware)
        );
    }
}
