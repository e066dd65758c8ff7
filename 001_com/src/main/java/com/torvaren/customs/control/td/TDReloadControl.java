/*
 * Validates the goods-reload part of a declaration and reports problems through the registerError,
 * registerWarning and registerInfo methods inherited from AbstractControl. validate first checks
 * the reload country, reload place and container indicator, then the container numbers, then hands
 * each reload transport means to validateReloadTransport, and finally returns errors(). Checks on
 * repeated items are wrapped in beginSection, setIndexForSection and endSection, so each message
 * is tied to the item's sortIndex. Transport checks switch classifier fields on whether the
 * declaration date falls before the 01.08.2017 cutoff.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.ControlProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

public class TDReloadControl extends AbstractControl {
    private static final Logger LOG = Logger.getLogger(TDReloadControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> inputParams, Type type, Instance reload) {
        // Each of the three presence checks is independent, so a reload missing all three fields
        // gets three separate errors.
        if (IsEmptyProcedures.isEmptyOrNull(reload, "ReloadTransportNationality.alpha2")) {
            registerError("Поле \"Буквенный код страны перегрузки товара\" должно быть заполнено.", "ReloadTransportNationality.alpha2", "ТД.55.1");
        }
        if (IsEmptyProcedures.isEmptyOrNull(reload, "ReloadTransportNationality.short")) {
            registerError("Поле \"Краткое наименование страны перегрузки товара\" должно быть заполнено.", "ReloadTransportNationality.short", "ТД.55.2");
        }
        if (IsEmptyProcedures.isEmptyOrNull(reload, "reloadPlace")) {
            registerError("Поле \"Наименование пункта перегрузки\" должно быть заполнено.", "reloadPlace", "ТД.55.4");
        }

        // The consistency checks below run only when validateRequiredField returns true for
        // containerIndicator.
        if (validateRequiredField(reload, "Графа 19", "ТД.55.3", "containerIndicator")) {
            boolean hasContainers = !IsEmptyProcedures.isEmptySet(reload, "TDReloadContainerNumber");
            // There are three cases: FALSE with containers is an error, TRUE without containers is
            // an error, and any other value, including null, falls through to the final else.
            if (Boolean.FALSE.equals(Util.get(reload, "containerIndicator"))) {
                if (hasContainers) {
                    registerError("Поле \"Признак контейнерных перевозок\" содержит значение \"0\", хотя существуют товары, перемещаемые в контейнере.", "containerIndicator","ТД.55.3", Boolean.TRUE);
                }
            } else if (Boolean.TRUE.equals(Util.get(reload, "containerIndicator"))) {
                if (!hasContainers) {
                    registerError("Поле \"Признак контейнерных перевозок\" содержит значение \"1\", хотя отсутствуют товары, перемещаемые в контейнере.", "containerIndicator","ТД.55.3", Boolean.FALSE);
                } else {
                    // Reached only when hasContainers is true, so the set exists; the null guard
                    // still keeps the section from opening on a null collection.
                    Collection<Instance> containerNumbers = (Collection) Util.get(reload, "TDReloadContainerNumber");
                    if (containerNumbers != null) {
                        beginSection("TDReloadContainerNumber", "Сведения о новых контейнерах № ");
                        try {
                            for (Instance container : containerNumbers) {
                                Short index = (Short) Util.get(container, "sortIndex");
                                // A missing sortIndex is logged and replaced by 0, so the section
                                // index is still set and the error is attached to item 0 rather
                                // than skipped.
                                if (index == null) {
                                    LOG.error("Index in TDReloadTransportMeans is null");
                                    index = 0;
                                }
                                setIndexForSection("TDReloadContainerNumber", index);
                                // Both null and the empty string count as an unfilled identifier.
                                if (Util.get(container, "containerIdentificaror") == null || Util.get(container, "containerIdentificaror").equals("")) {
                                    registerError("Поле \"Номер (идентификатор) нового контейнера\" должно быть заполнено.", "containerIdentificaror","ТД.55.3");
                                }
                            }
                        } finally {
                            // Closing the section in finally keeps later messages from being filed
                            // under the container section if a check throws.
                            endSection("TDReloadContainerNumber");
                        }
                    }
                }
            } else {
                registerError("Поле \"Признак контейнерных перевозок\" должна содержать значение \"0\" или \"1\".", "containerIndicator", "ТД.55.3");
            }
        }
        // Transport checks run whatever the outcome of the checks above, and their messages are
        // added to the same list that errors() returns.
        validateReloadTransport(reload, inputParams, type);
        return errors();
    }

    private void validateReloadTransport(Instance decl, Map<String, Object> inputParams, Type type) {
        // A null declaration date fails every "declDate != null" test. Such a declaration is
        // validated against the newer TypeTransportCode fields, and neither ТД.18.18 count error
        // can fire.
        Date declDate = (Date) Util.get(decl, "declaration.declarationDate");
        // Declarations dated before this use the older transport classifiers
        Date initialDate = (Date) Format.b(Date.class, "01.08.2017");
        Collection<Instance> colDATransport = (Collection) Util.get(decl, "TDReloadTransportMeans");
        if (colDATransport != null) {
            int count002 = 0;
            int countTractor = 0;
            beginSection("TDReloadTransportMeans", "Транспортное средство № ");
            try {
                for (Instance transport : colDATransport) {
                    Short index = (Short) Util.get(transport, "sortIndex");
                    if (index == null) {
                        LOG.error("Index in TDReloadTransportMeans is null");
                        index = 0;
                    }
                    setIndexForSection("TDReloadTransportMeans", index);
                    // Date.before is strict. A declaration dated 31.07.2017 uses
                    // transportKindCode, and one dated exactly 01.08.2017 uses TypeTransportCode.
                    if (declDate != null && declDate.before(initialDate)) {
                        validateRequiredFields(transport, "", "ТД.55.3", "transportRecord.transportIdentifier", "transportKindCode.code");
                        validateClassifierCodeField(inputParams, type, null, transport, "", "ТД.55.4", "transportKindCode");
                    } else {
                        validateRequiredFields(transport, "", "ТД.55.3", "transportRecord.transportIdentifier", "TypeTransportCode.code");
                        validateClassifierCodeField(inputParams, type, null, transport, "", "ТД.55.4", "TypeTransportCode");
                    }

                    // Counted for every declaration, but the count is only reported further down
                    // for declarations dated before the cutoff.
                    if (EqualsProcedures.isEquals(transport, "transportKindCode.code", "002")) {
                        count002++;
                    }

                    if (EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "303")
                            || EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "304")
                            || EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "305")
                            || EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "306")
                            || EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "307")) {
                        countTractor++;
                    }

                    // The vehicle-identity fields are required only when the declaration's border
                    // transport code is 30, 31 or 32.
                    if (EqualsProcedures.isExistsAtLeastOneValue(decl, "declaration.BorderTransport.code", new String[]{"30", "31", "32"})) {
                        validateRequiredFields(transport, "", "ТД.55.5",
                                "transportRecord.vin",
                                "transportRecord.transportNumReg",
                                "transportMeansNationality.alpha2");
                        // The make code and name are accepted from either the older
                        // transportMarkCode field or the newer MarkiTSCode field. A gap in both
                        // only raises an informational notice, not an error.
                        if (IsEmptyProcedures.isEmptyOrNull(transport, "transportMarkCode.code") && IsEmptyProcedures.isEmptyOrNull(transport, "MarkiTSCode.code")) {
                            registerInfo("Обратите внимание: код марки транспортного средства не заполнен", "transportMarkCode.code", "ТД.55.6");
                        }
                        if (IsEmptyProcedures.isEmptyOrNull(transport, "transportMarkCode.name") && IsEmptyProcedures.isEmptyOrNull(transport, "MarkiTSCode.name")) {
                            registerInfo("Обратите внимание: название (марка) транспортного средства не заполнено", "transportMarkCode.name", "ТД.55.7");
                        }
                    }

                    // Country fields are checked for every transport, regardless of date or border
                    // transport code.
                    validateCountryFields(inputParams, type, null, transport, "", "ТД.55.8", "transportMeansNationality");

                    if (declDate != null && declDate.before(initialDate)) {
                        // The classifier match is skipped when the make code is empty or equals
                        // "999"; otherwise the code and name pair must match the older trucks
                        // classifier.
                        if (!IsEmptyProcedures.isEmptyOrNull(transport, "transportMarkCode.code")
                                && !"999".equals(Util.get(transport, "transportMarkCode.code"))
                                && !ClassifierProcedures.isValidCodeAndNameInTrucksClassifier(inputParams, transport, type, "transportMarkCode.code", "transportMarkCode.name")) {
                            registerError("Код и название марки транспортного средства должны соответствовать классификатору","transportMarkCode.code", "ТД.55.9");
                        }
                    } else {
                        // The same rule as above for newer declarations, checked against the
                        // MarkiTSCode classifier and reported under ТД.55.10.
                        if (!IsEmptyProcedures.isEmptyOrNull(transport, "MarkiTSCode.code")
                                && !"999".equals(Util.get(transport, "MarkiTSCode.code"))
                                && !ClassifierProcedures.isValidCodeAndNameInMarkiTSClassifier(inputParams, transport, type, "MarkiTSCode.code", "MarkiTSCode.name")) {
                            registerError("Код и название марки транспортного средства должны соответствовать классификатору","MarkiTSCode.code", "ТД.55.10");
                        }
                    }

                    // VIN problems are only warnings. A VIN of 16 characters triggers ТД.55.11,
                    // and it can also trigger ТД.55.12 in the same pass.
                    if (!IsEmptyProcedures.isEmptyOrNull(transport, "transportRecord.vin")) {
                        String vin = (String) Util.get(transport, "transportRecord.vin");
                        if (vin.length() != 17) {
                            registerWarning("Поле \"Номер шасси (VIN)\" должно содержать 17 символов.", "transportRecord.vin", "ТД.55.11");
                        }
                        // The pattern matches anything outside A–H, J–N, P, R–Z and 0–9, so I, O,
                        // Q, lowercase letters and punctuation are reported. For
                        // "1HGCM82633A00435o", the trailing "o" is flagged.
                        String notValidSymbols = ControlProcedures.getNotValidSymbols(vin, "[^A-HJ-NPR-Z0-9]");
                        if (!"".equals(notValidSymbols)) {
                            registerWarning("Номер шасси (VIN) содержит некорректный(-ые) символ(-ы): " + notValidSymbols + ".", "transportRecord.vin", "ТД.55.12");
                        }
                    }
                }
            } finally {
                // Always closes the transport section before the count checks, which report
                // against the whole TDReloadTransportMeans field rather than a single item.
                endSection("TDReloadTransportMeans");
            }
            // For example, three transports with two coded "002" on a declaration dated 15.07.2017
            // give count002 = 2 and produce one ТД.18.18 error; the same transports dated
            // 01.08.2017 produce none.
            if (count002 > 1) {
                if (declDate != null && declDate.before(initialDate)) {
                    registerError("В графе 18 \"Идентификация ТС при отправлении/прибытии\" должен быть указан только один тягач.", "TDReloadTransportMeans", "ТД.18.18");
                }
            }

            if (countTractor > 1) {
                // Only declarations dated on or after the cutoff are checked here. Any TypeTransportCode
                // from 303 to 307 counts as a tractor, and more than one is an error.
                if (declDate != null && !declDate.before(initialDate)) {
                    registerError("В графе 18 \"Идентификация ТС при отправлении/прибытии\" должен быть указан только один тягач.", "TDReloadTransportMeans", "ТД.18.18");
                }
            }
        }
    }

}
