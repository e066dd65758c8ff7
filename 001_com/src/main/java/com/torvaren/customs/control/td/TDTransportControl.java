/*
 * Checks the transport details of one declaration item: departure/arrival vehicles, the container
 * indicator, border-crossing vehicles and the border transport mode code. validate runs these
 * checks in a fixed order and returns errors(), the problems that the registerError,
 * registerWarning and registerInfo calls from AbstractControl recorded along the way. Checks on
 * each vehicle run between beginSection and endSection, with setIndexForSection set to that
 * vehicle's sortIndex. Both vehicle lists compare declarationDate with a fixed cutoff to choose
 * between the transportKindCode and TypeTransportCode fields.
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
 * Keeps no fields of its own apart from the logger, so every finding passes through the inherited
 * register and section methods.
 */
public class TDTransportControl extends AbstractControl {

    /**
     * Used only to report a vehicle that has no sortIndex.
     */
    private static final Logger LOG = Logger.getLogger(TDTransportControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> args, Type table, Instance item) {
        // Departure/arrival checks come first and the container, border-vehicle and box 25 checks
        // follow, so findings build up in that order before errors() returns them.
        validateDepartureArrivalTransport(item, args, table);
        // The container consistency checks run only when validateRequiredField returns true, so a
        // missing indicator gives ТД.19.1 alone.
        if (validateRequiredField(item, "Графа 19", "ТД.19.1", "containerIndicator")) {
            // True unless isEmptySetInSet reports that the TDContainerNumber sets under wares are
            // empty.
            boolean isWithContainers = !IsEmptyProcedures.isEmptySetInSet(item, "wares", "TDContainerNumber");
            // equals with Boolean constants also accepts null or non-Boolean values, which neither
            // branch matches, so they fall through to the ТД.19.2 error.
            if (Boolean.FALSE.equals(Util.get(item, "containerIndicator"))) {
                if (isWithContainers) {
                    registerError("Графа 19 \"Контейнер\" содержит значение \"0\", хотя существуют товары, перемещаемые в контейнере.", "containerIndicator", "ТД.19.3", Boolean.TRUE);
                }
            } else if (Boolean.TRUE.equals(Util.get(item, "containerIndicator"))) {
                if (!isWithContainers) {
                    registerError("Графа 19 \"Контейнер\" содержит значение \"1\", хотя отсутствуют товары, перемещаемые в контейнере.", "containerIndicator", "ТД.19.4", Boolean.FALSE);
                }
            } else {
                registerError("Графа 19 \"Контейнер\" должна содержать значение \"0\" или \"1\".", "containerIndicator", "ТД.19.2");
            }
        }
        // Border vehicles are checked between the container indicator and box 25.
        validateBorderTransport(item, args, table);
        // The classifier lookup needs a code, so a missing BorderTransport.code yields only
        // ТД.25.1 and ТД.25.2 is not checked.
        if (validateRequiredField(item, "Графа 25", "ТД.25.1", "BorderTransport.code")){
            validateClassifierCodeField(args, table, null, item, "Графа 25", "ТД.25.2", "BorderTransport");
        }
        return errors();
    }

    /**
     * Checks box 21, the vehicles that cross the border, with the same per-vehicle rules as the
     * departure/arrival method but with ТД.21 codes.
     */
    private void validateBorderTransport(Instance item, Map<String, Object> args, Type table) {
        // Border transport nationality is checked even when the item lists no border vehicles.
        validateCountryFields(args, table, null, item, "Графа 21 \"Идентификация ТС на границе\"", "ТД.21.1", "BorderTransportNationality");

        Date declDate = (Date) Util.get(item, "declarationDate");
        // Cutoff for choosing the classifier: a declDate strictly before it uses
        // transportKindCode, and a later, equal or null declDate uses TypeTransportCode.
        Date initialDate = (Date) Format.b(Date.class, "01.08.2017");

        // A null or empty collection skips the whole block, including the ТД.21.12 nationality
        // requirement.
        Collection<Instance> colBorderTransport = (Collection<Instance>) Util.get(item, "TDBorderTransportMeans");
        if (colBorderTransport != null && colBorderTransport.size() > 0) {
            // The nationality alpha-2 code becomes required only once at least one border vehicle
            // exists.
            validateRequiredFields(item, "Графа 21 \"Идентификация ТС на границе\"", "ТД.21.12", "BorderTransportNationality.alpha2");
            beginSection("TDBorderTransportMeans", " Графа 21. Транспортное средство № ");
            // The finally block always closes the section, even if a check throws, so the later
            // box 25 checks are not registered inside it.
            try {
                for (Instance transport : colBorderTransport) {
                    // A missing sortIndex is logged and replaced by 0, so checking goes on and the
                    // findings are filed under index 0.
                    Short index = (Short) Util.get(transport, "sortIndex");
                    if (index == null) {
                        LOG.error("Index in TDBorderTransportMeans is null");
                        index = 0;
                    }
                    // Set before any check on this vehicle so that its findings are registered
                    // against this index.
                    setIndexForSection("TDBorderTransportMeans", index);

                    // Declarations dated before 01.08.2017 use the transport kind classifier
                    if (declDate != null && declDate.before(initialDate)) {
                        validateRequiredFields(transport, "", "ТД.21.2", "transportRecord.transportIdentifier", "transportKindCode.code");
                        validateClassifierCodeField(args, table, null, transport, "", "ТД.21.3", "transportKindCode");
                    } else {
                        validateRequiredFields(transport, "", "ТД.21.2", "transportRecord.transportIdentifier", "TypeTransportCode.code");
                        validateClassifierCodeField(args, table, null, transport, "", "ТД.21.3", "TypeTransportCode");
                    }

                    // BorderTransport.code is read from the vehicle instance, not the item; codes
                    // 30, 31 and 32 make VIN, registration number and nationality required.
                    if (EqualsProcedures.isExistsAtLeastOneValue(transport, "BorderTransport.code", new String[]{"30", "31", "32"})) {
                        validateRequiredFields(transport, "", "ТД.21.4", "transportRecord.vin", "transportRecord.transportNumReg", "transportMeansNationality.alpha2");
                        // Only an informational note, and only when both mark-code fields are
                        // empty, so filling either transportMarkCode or MarkiTSCode is enough.
                        if (IsEmptyProcedures.isEmptyOrNull(transport, "transportMarkCode.code") && IsEmptyProcedures.isEmptyOrNull(transport, "MarkiTSCode.code")) {
                            registerInfo("Обратите внимание: код марки транспортного средства не заполнен.", "transportMarkCode.code", "ТД.21.5");
                        }
                        if (IsEmptyProcedures.isEmptyOrNull(transport, "transportMarkCode.name") && IsEmptyProcedures.isEmptyOrNull(transport, "MarkiTSCode.name")) {
                            registerInfo("Обратите внимание: название (марка) транспортного средства не заполнено.", "transportMarkCode.name", "ТД.21.6");
                        }
                    }

                    validateCountryFields(args, table, null, transport, "", "ТД.21.7", "transportMeansNationality");

                    // The guard keeps the length and character checks away from a VIN that is
                    // absent or reported empty.
                    if (!IsEmptyProcedures.isEmptyOrNull(transport, "transportRecord.vin")) {
                        String vin = (String) Util.get(transport, "transportRecord.vin");
                        // A 16-character VIN gets ТД.21.9 and still goes on to the character
                        // check, so one VIN can draw both warnings.
                        if (vin.length() != 17) {
                            registerWarning("Поле \"Номер шасси (VIN)\" должно содержать 17 символов.", "transportRecord.vin", "ТД.21.9");
                        }

                        // The pattern matches any character other than digits and uppercase
                        // letters excluding I, O and Q, so a lowercase letter or the letter O
                        // would be among the reported symbols.
                        String notValidSymbols = ControlProcedures.getNotValidSymbols(vin, "[^A-HJ-NPR-Z0-9]");
                        // A non-empty result means at least one disallowed character was found.
                        if (!"".equals(notValidSymbols)) {
                            registerWarning(new StringBuilder("Номер шасси (VIN) содержит некорректный(-ые) символ(-ы): ").append(notValidSymbols).append(".").toString(), "transportRecord.vin", "ТД.21.10");
                        }
                    }
                }
            } finally {
                // Closes the section opened above so later findings are not tied to the last
                // vehicle's index.
                endSection("TDBorderTransportMeans");
            }
        }
    }

    /**
     * Checks box 18, the vehicles at departure/arrival, and also enforces that there is at most
     * one tractor.
     */
    private void validateDepartureArrivalTransport(Instance item, Map<String, Object> args, Type table) {
        // The constant-first equals also works when the code is null, so the alpha-2 code is
        // waived only when the item's border transport code is exactly "20".
        if (!"20".equals(Util.get(item, "BorderTransport.code"))) {
            validateRequiredFields(item, "Графа 18 \"Идентификация ТС при отправлении/прибытии\"", "ТД.18.1", "DATransportNationality.alpha2");
        }
        validateCountryFields(args, table, null, item, "Графа 18 \"Идентификация ТС при отправлении/прибытии\"", "ТД.18.2", "DATransportNationality");

        Date declDate = (Date) Util.get(item, "declarationDate");
        Date initialDate = (Date) Format.b(Date.class, "01.08.2017");

        Collection<Instance> colDATransport = (Collection<Instance>) Util.get(item, "TDDATransportMeans");
        // An empty collection still passes this check, so the section opens and closes with no
        // iterations and both counters stay 0.
        if (colDATransport != null) {
            // count002 counts vehicles whose transportKindCode.code is "002", and countTractor
            // counts those whose TypeTransportCode.code is 303 to 307.
            int count002 = 0;
            int countTractor = 0;
            beginSection("TDDATransportMeans", " Графа 18. Транспортное средство № ");
            try {
                for (Instance transport : colDATransport) {
                    Short index = (Short) Util.get(transport, "sortIndex");
                    if (index == null) {
                        LOG.error("Index in TDDATransportMeans is null");
                        index = 0;
                    }
                    setIndexForSection("TDDATransportMeans", index);

                    if (declDate != null && declDate.before(initialDate)) {
                        validateRequiredFields(transport, "", "ТД.18.3", "transportRecord.transportIdentifier", "transportKindCode.code");
                        validateClassifierCodeField(args, table, null, transport, "", "ТД.18.4", "transportKindCode");
                    } else {
                        validateRequiredFields(transport, "", "ТД.18.3", "transportRecord.transportIdentifier", "TypeTransportCode.code");
                        validateClassifierCodeField(args, table, null, transport, "", "ТД.18.4", "TypeTransportCode");
                    }

                    // Vehicles are counted whichever date branch ran above; the date filter is
                    // applied only after the loop.
                    if (EqualsProcedures.isEquals(transport, "transportKindCode.code", "002")) {
                        count002++;
                    }
                    // Each code has its own comparison, so a new tractor code needs another clause
                    // here.
                    if (EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "303") || EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "304") || EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "305") || EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "306") || EqualsProcedures.isEquals(transport, "TypeTransportCode.code", "307")) {
                        countTractor++;
                    }
                    if (EqualsProcedures.isExistsAtLeastOneValue(transport, "BorderTransport.code", new String[]{"30", "31", "32"})) {
                        validateRequiredFields(transport, "", "ТД.18.5", "transportRecord.vin", "transportRecord.transportNumReg", "transportMeansNationality.alpha2");
                        if (IsEmptyProcedures.isEmptyOrNull(transport, "transportMarkCode.code") && IsEmptyProcedures.isEmptyOrNull(transport, "MarkiTSCode.code")) {
                            registerInfo("Обратите внимание: код марки транспортного средства не заполнен", "transportMarkCode.code", "ТД.18.6");
                        }
                        if (IsEmptyProcedures.isEmptyOrNull(transport, "transportMarkCode.name") && IsEmptyProcedures.isEmptyOrNull(transport, "MarkiTSCode.name")) {
                            registerInfo("Обратите внимание: название (марка) транспортного средства не заполнено", "transportMarkCode.name", "ТД.18.6");
                        }
                    }

                    // The vehicle's nationality is checked whether or not the 30/31/32 requirement
                    // above applied.
                    validateCountryFields(args, table, null, transport, "", "ТД.18.7", "transportMeansNationality");

                    if (!IsEmptyProcedures.isEmptyOrNull(transport, "transportRecord.vin")) {
                        String vin = (String) Util.get(transport, "transportRecord.vin");
                        if (vin.length() != 17) {
                            registerWarning("Поле \"Номер шасси (VIN)\" должно содержать 17 символов.", "transportRecord.vin", "ТД.18.9");
                        }

                        // Uses the same allowed-character pattern as the border-vehicle VIN check.
                        String notValidSymbols = ControlProcedures.getNotValidSymbols(vin, "[^A-HJ-NPR-Z0-9]");
                        if (!"".equals(notValidSymbols)) {
                            registerWarning(new StringBuilder("Номер шасси (VIN) содержит некорректный(-ые) символ(-ы): ").append(notValidSymbols).append(".").toString(), "transportRecord.vin", "ТД.18.10");
                        }
                    }
                }
            } finally {
                // Closed before the tractor checks, so ТД.18.18 is registered outside any
                // vehicle's index.
                endSection("TDDATransportMeans");
            }

            // The one-tractor rule runs only after the loop, once both counters have seen every
            // vehicle. The count by transport kind is judged only for declarations dated before
            // the cutoff, and the count by type code only for those dated on or after it.
            if (count002 > 1 && declDate != null && declDate.before(initialDate)) {
                // For example, two vehicles with transportKindCode "002" on a declaration dated
                // before the cutoff give count002 = 2 and one ТД.18.18 error against the whole
                // TDDATransportMeans list.
                registerError("В графе 18 \"Идентификация ТС при отправлении/прибытии\" должен быть указан только один тягач.", "TDDATransportMeans", "ТД.18.18");
            }
            // With a null declDate neither tractor error fires; two vehicles coded 303 and 305 on
            // a declaration dated on or after the cutoff give countTractor = 2 and the error.
            if (countTractor > 1 && declDate != null && !declDate.before(initialDate)) {
                registerError("В графе 18 \"Идентификация ТС при отправлении/прибытии\" должен быть указан только один тягач.", "TDDATransportMeans", "ТД.18.18");
            }
        }
    }

}
