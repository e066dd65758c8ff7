/*
 * Validates the reload part of a declaration instance. It registers errors, warnings and info
 * messages through the AbstractControl methods and returns them from validate. validate checks the
 * carrier sort index, then checks the container indicator against the container number list, then
 * passes on to validateReloadTransport for the new transport means. Each collection is walked
 * inside a beginSection/endSection pair, with setIndexForSection called per element so that
 * messages attach to that element's sortIndex. The finally blocks close the section even if a
 * check throws.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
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

/**
 * Registered messages accumulate in AbstractControl, and validate returns them through errors()
 * once every check below has run.
 */
public class TDReloadControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(TDDeclarationControl.class);

    @Override
    @SuppressWarnings("unchecked")
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance reload) {

        // The result is ignored, so a missing carrierSortIndex does not stop the checks that
        // follow.
        validateRequiredField(reload, "Графа 19", "", "carrierSortIndex");

        // The container checks run only when validateRequiredField returns true for
        // containerIndicator.
        if (validateRequiredField(reload, "Графа 19", "ТД.55.3", "containerIndicator")) {
            // hasGoods is true when the TDReloadContainerNumber set is non-empty according to
            // IsEmptyProcedures.isEmptySet.
            boolean hasGoods = !IsEmptyProcedures.isEmptySet(reload, "TDReloadContainerNumber");
            // Boolean.FALSE.equals and Boolean.TRUE.equals compare without unboxing, so a null or
            // non-Boolean value reaches the final else branch instead of throwing.
            if (Boolean.FALSE.equals(Util.get(reload, "containerIndicator"))) {
                if (hasGoods) {
                    registerError("Поле \"Признак контейнерных перевозок\" содержит значение \"0\", хотя существуют товары, перемещаемые в контейнере.",
                            "containerIndicator", "ТД.55.3", Boolean.TRUE);
                }
            } else if (Boolean.TRUE.equals(Util.get(reload, "containerIndicator"))) {
                if (!hasGoods) {
                    registerError("Поле \"Признак контейнерных перевозок\" содержит значение \"1\", хотя отсутствуют товары, перемещаемые в контейнере.",
                            "containerIndicator", "ТД.55.3", Boolean.FALSE);
                } else {
                    // The list is read again here only after hasGoods confirmed entries, and the
                    // null check still guards the loop.
                    Collection<Instance> listContainerNumber = (Collection<Instance>) Util.get(reload, "TDReloadContainerNumber");
                    if (listContainerNumber != null) {
                        beginSection("TDReloadContainerNumber", "Сведения о новых контейнерах № ");
                        try {
                            for (Instance containerNumber : listContainerNumber) {
                                // A missing sortIndex is logged and replaced by 0, so any error
                                // for that container is still registered, under index 0.
                                Short index = (Short) Util.get(containerNumber, "sortIndex");
                                if (index == null) {
                                    LOG.error("Index in TDReloadTransportMeans is null");
                                    index = (short) 0;
                                }
                                setIndexForSection("TDReloadContainerNumber", index);
                                // Both null and the empty string count as unfilled.
                                if ((Util.get(containerNumber, "containerIdentificaror") == null) || (Util
                                        .get(containerNumber, "containerIdentificaror").equals(""))) {
                                    registerError("Поле \"Номер (идентификатор) нового контейнера\" должно быть заполнено.",
                                            "containerIdentificaror", "ТД.55.3");
                                }
                            }
                        } finally {
                            endSection("TDReloadContainerNumber");
                        }
                    }
                }
            } else {
                // Reached only when containerIndicator is neither Boolean.TRUE nor Boolean.FALSE.
                registerError("Поле \"Признак контейнерных перевозок\" должна содержать значение \"0\" или \"1\".",
                        "containerIndicator", "ТД.55.3");
            }
        }
        // The transport checks run whatever the container checks found.
        validateReloadTransport(reload, context, type);
        return errors();
    }

    @SuppressWarnings("unchecked")
    private void validateReloadTransport(final Instance reload, final Map<String, Object> context, final Type type) {
        // declDate may be null, and each date-dependent check below tests for null first.
        Date declDate = (Date) Util.get(reload, "declaration.declarationDate");
        Date initialDate = (Date) Format.b(Date.class, "01.08.2017");
        String customsModeCodeMPO = (String) Util.get(reload, "declaration.customsModeCodeMPO");
        Boolean containerIndicator = (Boolean) Util.get(reload, "containerIndicator");
        Collection<Instance> colDATransport = (Collection<Instance>) Util.get(reload, "TDReloadTransportMeans");
        // The new transport subsection is required only when the mode code is set and is not "ФЛ",
        // containerIndicator is explicitly false, and the list is null or empty. A null
        // containerIndicator is tested before the !containerIndicator unboxing, so it skips the
        // check instead of throwing.
        if (customsModeCodeMPO != null && !"ФЛ".equals(customsModeCodeMPO) && containerIndicator != null && !containerIndicator
                && (colDATransport == null || colDATransport.isEmpty())) {
            registerError("Графа 55 \"Перегрузки\" подраздел \"Новое транспортное средство\" должен быть заполнен.",
                    "TDReloadTransportMeans", "ТД.55.3");
        }
        if (colDATransport != null && !colDATransport.isEmpty()) {
            // Both counters are compared only after the loop, and the declaration date decides
            // which one can raise the error.
            int count002 = 0;
            int countTractor = 0;
            beginSection("TDReloadTransportMeans", "Транспортное средство № ");
            try {
                for (Instance reloadTrans : colDATransport) {
                    Short index = (Short) Util.get(reloadTrans, "sortIndex");
                    if(index == null){
                        LOG.error("Index in TDReloadTransportMeans is null");
                        index = (short) 0;
                    }
                    setIndexForSection("TDReloadTransportMeans", index);
                    // Checks on the code value run only when validateRequiredField returns true
                    // for BorderTransport.code, and they use an empty rule code.
                    if (validateRequiredField(reloadTrans, "", "", "BorderTransport.code")) {
                        // The code is tested with String.contains against "50,71,72", so a code of
                        // "71" matches and is rejected.
                        if ("50,71,72".contains((String) Util.get(reloadTrans, "BorderTransport.code"))) {
                            registerError("Поле \"Код вида\" не должен быть равен \"50\", \"71\", \"72\".", "BorderTransport.code", "");
                        }
                        // "90" is barred only when the customs mode code is "ФЛ".
                        if ("ФЛ".equals(customsModeCodeMPO) && "90".equals(Util.get(reloadTrans, "BorderTransport.code"))) {
                            registerError("Поле \"Код вида\" не должен быть равен \"90\", если \"Код предназначения товаров, декларируемых в ТД\" содержит значение \"ФЛ\".",
                                    "BorderTransport.code", "");
                        }
                    }
                    if (declDate != null && declDate.before(initialDate)) {
                        validateRequiredFields(reloadTrans, "", "ТД.55.3", "transportRecord.transportIdentifier", "TypeTransportCode.code");
                        validateClassifierCodeField(context, type, null, reloadTrans, "", "ТД.55.4", "TypeTransportCode");
                    } else {
                        validateRequiredFields(reloadTrans, "", "ТД.55.3", "transportRecord.transportIdentifier", "TypeTransportCode.code");
                        validateClassifierCodeField(context, type, null, reloadTrans, "", "ТД.55.4", "TypeTransportCode");
                    }
                    // count002 counts elements whose type code is "002", and countTractor counts
                    // elements whose type code is in the range "303" to "307".
                    if (EqualsProcedures.isEquals(reloadTrans, "TypeTransportCode.code", "002")) {
                        count002++;
                    }
                    if (EqualsProcedures.isEquals(reloadTrans, "TypeTransportCode.code", "303")
                            || EqualsProcedures.isEquals(reloadTrans, "TypeTransportCode.code", "304")
                            || EqualsProcedures.isEquals(reloadTrans, "TypeTransportCode.code", "305")
                            || EqualsProcedures.isEquals(reloadTrans, "TypeTransportCode.code", "306")
                            || EqualsProcedures.isEquals(reloadTrans, "TypeTransportCode.code", "307")) {
                        countTractor++;
                    }
                    // This condition reads the parent declaration, so it holds for every element
                    // alike. When the declaration's border transport code is "30", "31" or "32",
                    // the VIN, registration number and nationality become required for each
                    // element.
                    if (EqualsProcedures.isExistsAtLeastOneValue(reload, "declaration.BorderTransport.code", new String[]{"30", "31", "32"})) {
                        validateRequiredFields(reloadTrans, "", "ТД.55.5", "transportRecord.vin", "transportRecord.transportNumReg",
                                "transportMeansNationality.alpha2");
                        // The info message appears only when both alternative mark sources,
                        // transportMarkCode and MarkiTSCode, are empty.
                        if (IsEmptyProcedures.isEmptyOrNull(reloadTrans, "transportMarkCode.code") && IsEmptyProcedures.isEmptyOrNull(reloadTrans, "MarkiTSCode.code")) {
                            registerInfo("Обратите внимание: код марки транспортного средства не заполнен", "transportMarkCode.code", "ТД.55.6");
                        }
                        if (IsEmptyProcedures.isEmptyOrNull(reloadTrans, "transportMarkCode.name") && IsEmptyProcedures.isEmptyOrNull(reloadTrans, "MarkiTSCode.name")) {
                            registerInfo("Обратите внимание: название (марка) транспортного средства не заполнено", "transportMarkCode.name", "ТД.55.7");
                        }
                    }
                    // The VIN checks only warn, and they apply to any filled VIN whatever the
                    // border transport code is.
                    if (!IsEmptyProcedures.isEmptyOrNull(reloadTrans, "transportRecord.vin")) {
                        String vin = (String) Util.get(reloadTrans, "transportRecord.vin");
                        // The length must be exactly 17; for example, a 16-character VIN gets a
                        // warning.
                        if (vin.length() != 17) {
                            registerWarning("Поле \"Номер шасси (VIN)\" должно содержать 17 символов.",
                                    "transportRecord.vin", "ТД.55.11");
                        }
                        // The character class excludes A–H, J–N, P, R–Z and 0–9, so I, O, Q and
                        // lowercase letters fall outside it. Any non-empty string returned by
                        // getNotValidSymbols triggers the warning.
                        String notValidSymbols = ControlProcedures.getNotValidSymbols(vin, "[^A-HJ-NPR-Z0-9]");
                        if (!"".equals(notValidSymbols)) {
                            registerWarning("Номер шасси (VIN) содержит некорректный(-ые) символ(-ы): " + notValidSymbols + ".", "transportRecord.vin", "ТД.55.12");
                        }
                    }
                }
            } finally {
                // The section closes before the count checks, so the one-tractor errors are
                // registered outside any per-element index.
                endSection("TDReloadTransportMeans");
            }
            // Declarations dated before initialDate allow at most one element with code "002", so
            // two such elements register ТД.18.18.
            if (count002 > 1 && declDate != null && declDate.before(initialDate)) {
                registerError("В графе 18 \"Идентификация ТС при отправлении/прибытии\" должен быть указан только один тягач.",
                        "TDReloadTransportMeans", "ТД.18.18");
            }
            // Declarations dated after initialDate count codes 303–307 instead. For example, two
            // elements coded "304" and "306" make countTractor 2, which registers the error.
            if (countTractor > 1 && declDate != null && initialDate.before(declDate)) {
                registerError("В графе 18 \"Идентификация ТС при отправлении/прибытии\" должен быть указан только один тягач.",
                        "TDReloadTransportMeans", "ТД.18.18");
            }

        }

    }
}
