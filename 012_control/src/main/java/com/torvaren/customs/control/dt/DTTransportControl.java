/*
 * Checks the transport data of a declaration and collects the findings through the base control's
 * registerError and registerWarning. validate reads the declaration date once and runs two passes
 * of the same shape: one over the DATransport fields and DTDATransportMeans items, then one over
 * the BorderTransport fields and DTBorderTransportMeans items. Each pass checks its classifier
 * code first. Next, either one restricted rule runs for customsProcedure "ЭК" with a CustomsMode
 * code other than "10", or the full set runs: nationality, quantity against item count, the "999"
 * nationality check and per-item checks. Per-item checks run inside beginSection/endSection with
 * setIndexForSection, so each item's findings are tied to that item's sortIndex.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ControlProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Stateless apart from what AbstractControl accumulates, so results depend on the base class's
 * error list between validate calls.
 */
public class DTTransportControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(DTTransportControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> params, Type type, Instance decl) {
        // The date is read once and handed to every classifier and country check in both passes.
        Date declarationDate = (Date) Util.get(decl, "declarationDate");
        validateDATransport(params, type, decl, declarationDate);
        validateBorderTransport(params, type, decl, declarationDate);
        // errors() is read only after both passes, so the returned list includes findings from
        // either pass.
        return errors();
    }

    /**
     * The classifier check always runs, but the declaration-level nationality, quantity and
     * per-item checks run only outside the restricted "ЭК" branch.
     */
    private void validateBorderTransport(Map<String, Object> params, Type type, Instance decl, Date date) {
        //Графа 25.1
        if (EqualsProcedures.isExistsAtLeastOneValueInSet(decl, "PrecedingCustomsModeCode.code", "wares", new String[] {"00"})) {
            // BorderTransport.code is required only when the check over wares finds a
            // PrecedingCustomsModeCode.code of "00"; otherwise only the classifier check below
            // applies.
            validateRequiredFields(decl, "Графа 25", "ДТ.25.1", "BorderTransport.code");
        }
        // Runs whether or not the required check above ran.
        validateClassifierCodeField(params, type, date, decl, "Графа 25", "ДТ.25.1", "BorderTransport");
        //Графа 21.1
        if ("ЭК".equals(Util.get(decl, "customsProcedure")) && !"10".equals(Util.get(decl, "CustomsMode.code"))) {
            // In the restricted branch, any border item, alpha2 nationality or numeric nationality
            // code raises rule ДТ.21.1, and the per-item validation below is skipped.
            if (!IsEmptyProcedures.isEmptySet(decl, "DTBorderTransportMeans") || !IsEmptyProcedures.isEmptyOrNull(decl,
                    "BorderTransportNationality.alpha2") || !IsEmptyProcedures.isEmptyOrNull(decl, "BorderTransportNationality.code")) {
                registerError("Графа 21. В соответствии с решением коллегии Евразийской ЭК № 127 от 18.07.2014 в графе указывается только общее количество транспортных средств", "borderTransportMeansQuantity", "ДТ.21.1");
            }
        } else {
            // Full branch: the nationality is checked against the country classifier for the
            // declaration date before any counting.
            validateCountryFields(params, type, date, decl, "Графа 21", "ДТ.21.2", "BorderTransportNationality");
            //Графа 21.3 и 21.4
            int currentTSCount = Util.getCollectionSize(decl, "DTBorderTransportMeans");

            // Three cases. With no items, a filled quantity raises ДТ.21.3. With items and an
            // empty quantity, ДТ.21.4 is raised. Otherwise the entered value is compared with the
            // item count.
            if (currentTSCount == 0) {
                if (!IsEmptyProcedures.isEmptyOrNull(decl, "borderTransportMeansQuantity")) {
                    registerError("Графа 21. Поле Количество транспортных средств должно быть не заполнено", "borderTransportMeansQuantity", "ДТ.21.3", "");
                }
            } else if (IsEmptyProcedures.isEmptyOrNull(decl, "borderTransportMeansQuantity")) {
                registerError("Графа 21. Поле Количество транспортных средств должно быть заполнено и совпадать с количеством ТС (" + currentTSCount + "), сведения о которых содержатся в графе", "borderTransportMeansQuantity", "ДТ.21.4", currentTSCount);
            } else {
                //Графа 21.5
                Integer enteredTSCount = (Integer) Util.get(decl, "borderTransportMeansQuantity");
                // The int count is autoboxed, so this compares values. For example, 2 items with
                // an entered quantity of 3 raises ДТ.21.5 and passes 2 as the expected value.
                if (!enteredTSCount.equals(currentTSCount)) {
                    registerError("Графа 21. Значение поля Количество транспортных средств (" + enteredTSCount + ") должно совпадать с количеством ТС (" + currentTSCount + "), сведения о которых содержатся в графе", "borderTransportMeansQuantity", "ДТ.21.5", currentTSCount);
                }
            }
            //Графа 21.6
            String borderCountryCode = (String) Util.get(decl, "BorderTransportNationality.code");
            String lastCode = "";
            int countries = 0;
            // Only a declaration nationality of "999" triggers this scan; countries becomes 1 once
            // two consecutive items carry different nationality codes.
            if (borderCountryCode != null && borderCountryCode.equals("999")) {
                Collection<Instance> DTBorderTransportMeansSection = Util.getCollection(decl, "DTBorderTransportMeans");
                if (DTBorderTransportMeansSection != null) {
                    for (Instance TS : DTBorderTransportMeansSection) {
                        // With a single item every iteration is skipped, so countries stays 0 and
                        // the error below is raised; an empty collection gives the same result.
                        if (DTBorderTransportMeansSection.size() == 1) {
                            continue;
                        } else {
                            // Trace for item codes X, X, Y: the first item only sets lastCode to
                            // X, the second matches, the third differs and sets countries to 1, so
                            // no error.
                            String tsCode = (String) Util.get(TS, "transportMeansNationality.code");
                            if (lastCode != "" && !Objects.equals(lastCode, tsCode)) {
                                countries = 1;
                            }
                            lastCode = tsCode;
                        }
                    }
                    // Reached with countries 0 when all items share one code, or when there is at
                    // most one item.
                    if (countries == 0) {
                        registerError("Графа 21. Код страны идентификации ТС на границе указан неверно.", "BorderTransportNationality.code", "ДТ.21.6");
                    }
                }
            }
            // Per-item checks run only in the full branch.
            validateBorderTransportMeans(params, type, decl, date);
        }
    }

    private void validateBorderTransportMeans(Map<String, Object> params, Type type, Instance decl, Date date) {
        Collection<Instance> DTBorderTransportMeansSection = Util.getCollection(decl, "DTBorderTransportMeans");
        String decCountryCode = (String) Util.get(decl, "BorderTransportNationality.code");

        // When the collection is null, no section is opened, so beginSection and endSection stay
        // paired.
        if (DTBorderTransportMeansSection != null) {
            beginSection("DTBorderTransportMeans", " Графа 21 - Транспорное средство № ");
            for (Instance TS : DTBorderTransportMeansSection) {
                Short index = (Short) Util.get(TS, "sortIndex");
                // A missing sortIndex is logged and replaced by 0, so the section still gets an
                // index and several such items report under the same number.
                if (index == null) {
                    LOG.warn("Index in DTBorderTransportMeans is null");
                    index = 0;
                }
                setIndexForSection("DTBorderTransportMeans", index);
                validateCountryFields(params, type, date, TS, "", "ДТ.21-ТС.1", "transportMeansNationality");
                // The nationality match rule applies only for customsProcedure "ЭК". A declaration
                // code of "999" exempts every item, and the rule fires only when both codes are
                // filled and differ.
                if (EqualsProcedures.isEquals(decl, "customsProcedure", "ЭК")) {
                    String tsCode = (String) Util.get(TS, "transportMeansNationality.code");
                    //Графа 21-ТС.4
                    if (!IsEmptyProcedures.isEmptyOrNull(TS, "transportMeansNationality.code") &&
                            !IsEmptyProcedures.isEmptyOrNull(decl, "BorderTransportNationality.code") &&
                            !tsCode.equals(decCountryCode) && !decCountryCode.equals("999")) {

                        registerError("Код страны регистрации траспортного средства указан неверно.", "transportMeansNationality.code", "ДТ.21-ТС.4");

                    }
                }
                //Графа 21-ТС.2 и 21-ТС.3
                if (!IsEmptyProcedures.isEmptyOrNull(TS, "transportRecord.vin")) {
                    String vinStr = (String) Util.get(TS, "transportRecord.vin");
                    // A wrong length is only a warning, and the symbol check still runs, so one
                    // VIN can produce both findings.
                    if (vinStr.length() != 17) {
                        registerWarning("Номер шасси / VIN должен содержать 17 символов.", "transportRecord.vin", "ДТ.21-ТС.2");
                    }
                    // The pattern matches anything other than digits and uppercase letters A–Z
                    // without I, O and Q, so lowercase letters or an O are reported; a non-empty
                    // result lists them in the error.
                    String notValidSymbols = ControlProcedures.getNotValidSymbols(vinStr, "[^A-HJ-NPR-Z0-9]");
                    if (!"".equals(notValidSymbols)) {
                        registerError("Номер шасси / VIN содержит некорректный(-ые) символ(-ы): " + notValidSymbols + ".", "transportRecord.vin", "ДТ.21-ТС.3");
                    }
                }
            }
            // Closes the section opened above, after every item has been indexed and checked.
            endSection("DTBorderTransportMeans");
        }

    }

    /**
     * Mirrors validateBorderTransport for the DATransport fields, but with no required-code
     * condition before the classifier check.
     */
    private void validateDATransport(Map<String, Object> params, Type type, Instance decl, Date date) {
        //Графа 26.1
        validateClassifierCodeField(params, type, date, decl, "Графа 26", "ДТ.26.1", "DATransport");
        //Графа 18.1
        if ("ЭК".equals(Util.get(decl, "customsProcedure")) && !"10".equals(Util.get(decl, "CustomsMode.code"))) {
            // Restricted branch: any DA item or nationality data raises ДТ.18.1, and no further DA
            // checks run.
            if (!IsEmptyProcedures.isEmptySet(decl, "DTDATransportMeans") || !IsEmptyProcedures.isEmptyOrNull(decl,
                    "DATransportNationality.alpha2") || !IsEmptyProcedures.isEmptyOrNull(decl, "DATransportNationality.code")) {
                registerError("Графа 18. В соответствии с решением коллегии Евразийской ЭК № 127 от 18.07.2014 в графе указывается только общее количество транспортных средств", "transportMeansQuantity", "ДТ.18.1");
            }
        } else {
            // Same order as the border pass: country classifier check, then the quantity cases,
            // then the "999" scan, then the items.
            validateCountryFields(params, type, date, decl, "Графа 18", "ДТ.18.2", "DATransportNationality");
            //Графа 18.3 и 18.4
            int currentTSCount = Util.getCollectionSize(decl, "DTDATransportMeans");

            if (currentTSCount == 0) {
                if (!IsEmptyProcedures.isEmptyOrNull(decl, "transportMeansQuantity")) {
                    registerError("Графа 18. Поле Количество транспортных средств должно быть не заполнено", "transportMeansQuantity", "ДТ.18.3", "");
                }
            } else if (IsEmptyProcedures.isEmptyOrNull(decl, "transportMeansQuantity")) {
                registerError("Графа 18. Поле Количество транспортных средств должно быть заполнено и совпадать с количеством ТС (" + currentTSCount + "), сведения о которых содержатся в графе", "transportMeansQuantity", "ДТ.18.4", currentTSCount);
            } else {
                //Графа 18.5
                Integer enteredTSCount = (Integer) Util.get(decl, "transportMeansQuantity");
                // Same value comparison as the border pass. For example, 1 item with an entered
                // quantity of 2 raises ДТ.18.5 with 1 expected.
                if (!enteredTSCount.equals(currentTSCount)) {
                    registerError("Графа 18. Значение поля Количество транспортных средств (" + enteredTSCount + ") должно совпадать с количеством ТС (" + currentTSCount + "), сведения о которых содержатся в графе", "transportMeansQuantity", "ДТ.18.5", currentTSCount);
                }
            }
            //Графа 21.6
            String DACountryCode = (String) Util.get(decl, "DATransportNationality.code");
            String lastCode = "";
            int countries = 0;
            // Same consecutive-code scan as the border pass, driven by the DA nationality code and
            // the DA items.
            if (DACountryCode != null && DACountryCode.equals("999")) {
                Collection<Instance> DTDATransportMeans = Util.getCollection(decl, "DTDATransportMeans");
                if (DTDATransportMeans != null) {
                    for (Instance TS : DTDATransportMeans) {
                        if (DTDATransportMeans.size() == 1) {
                            continue;
                        } else {
                            String tsCode = (String) Util.get(TS, "transportMeansNationality.code");
                            if (lastCode != "" && !Objects.equals(lastCode, tsCode)) {
                                countries = 1;
                            }
                            lastCode = tsCode;
                        }
                    }
                    if (countries == 0) {
                        registerError("Графа 18. Код страны идентификации ТС при отправлении указан неверно.", "BorderTransportNationality.code", "ДТ.21.6");
                    }
                }
            }
            validateDATransportMeans(params, type, decl, date);
        }
    }

    private void validateDATransportMeans(Map<String, Object> params, Type type, Instance decl, Date date) {
        Collection<Instance> DTDATransportMeansSection = Util.getCollection(decl, "DTDATransportMeans");
        String decCountryCode = (String) Util.get(decl, "DATransportNationality.code");

        if (DTDATransportMeansSection != null) {
            beginSection("DTDATransportMeans", " Графа 18 - Транспорное средство № ");
            for (Instance TS : DTDATransportMeansSection) {
                Short index = (Short) Util.get(TS, "sortIndex");
                if (index == null) {
                    LOG.warn("Index in DTDATransportMeans is null");
                    index = 0;
                }
                setIndexForSection("DTDATransportMeans", index);
                // Unlike border items, each DA item must carry a transport identifier before its
                // nationality is checked.
                validateRequiredFields(TS, "", "ДТ.18-ТС.1", "transportRecord.transportIdentifier");
                validateCountryFields(params, type, date, TS, "", "ДТ.18-ТС.2", "transportMeansNationality");
                // The DA nationality match rule (ДТ.18-ТС.5) follows the same "ЭК" and "999"
                // conditions as the border rule ДТ.21-ТС.4.
                if (EqualsProcedures.isEquals(decl, "customsProcedure", "ЭК")) {
                    String tsCode = (String) Util.get(TS, "transportMeansNationality.code");
                    //Графа 18-ТС.5
                    if (!IsEmptyProcedures.isEmptyOrNull(TS, "transportMeansNationality.code") &&
                            !IsEmptyProcedures.isEmptyOrNull(decl, "DATransportNationality.code") &&
                            !tsCode.equals(decCountryCode) && !decCountryCode.equals("999")) {

                        registerError("Код страны регистрации траспортного средства указан неверно.", "transportMeansNationality.code", "ДТ.18-ТС.5");

                    }
                }
                //Графа 18-ТС.3 и 18-ТС.4
                if (!IsEmptyProcedures.isEmptyOrNull(TS, "transportRecord.vin")) {
                    String vinStr = (String) Util.get(TS, "transportRecord.vin");
                    if (vinStr.length() != 17) {
                        registerWarning("Номер шасси / VIN должен содержать 17 символов.", "transportRecord.vin", "ДТ.18-ТС.3");
                    }
                    // The same allowed-symbol pattern as for border VINs, reported under
                    // ДТ.18-ТС.4 with the length warning under ДТ.18-ТС.3.
                    String notValidSymbols = ControlProcedures.getNotValidSymbols(vinStr, "[^A-HJ-NPR-Z0-9]");
                    if (!"".equals(notValidSymbols)) {
                        registerError("Номер шасси / VIN содержит некорректный(-ые) символ(-ы): " + notValidSymbols + ".", "transportRecord.vin", "ДТ.18-ТС.4");
                    }
                }
            }
            // Closes the DA section only after every DA item has been indexed and checked.
            endSection("DTDATransportMeans");
        }

    }

}
