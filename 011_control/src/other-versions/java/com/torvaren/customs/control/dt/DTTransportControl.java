/*
 * Validates the transport data of a declaration instance in two blocks: departure/arrival
 * transport (Графа 18 and 26) and border transport (Графа 21 and 25). validate reads the
 * declaration date once, runs the DA block before the border block, and returns what errors()
 * holds after the inherited registerError and registerWarning calls. Each block first checks its
 * transport classifier code. Under procedure ЭК with a customs mode other than "10", the block
 * must be empty. Otherwise the block checks nationality, the quantity field and the 999 rule, then
 * each listed transport means inside a section indexed by that item's sortIndex.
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

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

public class DTTransportControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(DTTransportControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance decl) {

        // The date is read once and handed to every classifier and country check, so both blocks
        // are judged against the same declaration date.
        Date declarationDate = (Date) Util.get(decl, "declarationDate");
        validateDATransport(context, type, decl, declarationDate);
        validateBorderTransport(context, type, decl, declarationDate);
        return errors();
    }

    private void validateBorderTransport(Map<String, Object> context, Type type, Instance decl, Date declarationDate) {
        String path = "Графа 25";
        String article = "ДТ.25.1";

        // BorderTransport.code becomes mandatory only when some entry in wares has
        // PrecedingCustomsModeCode.code "00"; otherwise only the classifier check below applies to
        // it.
        if (EqualsProcedures.isExistsAtLeastOneValueInSet(decl, "PrecedingCustomsModeCode.code", "wares", new String[]{"00"})) {
            validateRequiredFields(decl, path, article, "BorderTransport.code");
        }


        validateClassifierCodeField(context, type, declarationDate, decl, path, article, "BorderTransport");

        // With procedure ЭК and any CustomsMode.code other than "10", a missing one included, the
        // block must be empty. Any listed means or either nationality field gives one ДТ.21.1
        // error. The nationality, quantity, 999 and per-means checks are all skipped in this case.
        if ("ЭК".equals(Util.get(decl, "customsProcedure")) && !"10".equals(Util.get(decl, "CustomsMode.code"))) {
            if (IsEmptyProcedures.isEmptySet(decl, "DTBorderTransportMeans") &&
                    IsEmptyProcedures.isEmptyOrNull(decl, "BorderTransportNationality.alpha2") &&
                    IsEmptyProcedures.isEmptyOrNull(decl, "BorderTransportNationality.code")) {
                return;
            } else {
                registerError("Графа 21. В соответствии с решением коллегии Евразийской ЭК № 127 от 18.07.2014 в графе указывается " +
                		"только общее количество транспортных средств", "borderTransportMeansQuantity", "ДТ.21.1");
            }
        } else {
            validateCountryFields(context, type, declarationDate, decl, "Графа 21", "ДТ.21.2", "BorderTransportNationality");

            int transportMeansCollectionSize = Util.getCollectionSize(decl, "DTBorderTransportMeans");

            // Listing no transport means while filling the quantity is an error, so the quantity
            // must stay blank when the collection is empty.
            if (transportMeansCollectionSize == 0 && !IsEmptyProcedures.isEmptyOrNull(decl, "borderTransportMeansQuantity")) {
                registerError("Графа 21. Поле Количество транспортных средств должно быть не заполнено",
                        "borderTransportMeansQuantity", "ДТ.21.3", "");
            }
            String countryCode = (String) Util.get(decl, "BorderTransportNationality.code");
            String prevCode = "";
            int indicator = 0;
            // country code 999 requires transport means of differing nationalities
            if (countryCode != null && countryCode.equals("999")) {
                Collection<Instance> col = Util.getCollection(decl, "DTBorderTransportMeans");
                if (col != null) {
                    for (Instance transport : col) {
                        // A one-entry collection is skipped entirely, and an empty one never
                        // enters the loop. In both cases indicator stays 0, so 999 always draws
                        // ДТ.21.6 there.
                        if (col.size() == 1) {
                            continue;
                        } else {
                            String tsCode = (String) Util.get(transport, "transportMeansNationality.code");
                            // On the first entry prevCode still holds the initial literal, so that
                            // code is only recorded, not compared.
                            if (prevCode != "") {
                                // Each code is compared with its predecessor, and a null next to a
                                // non-null counts as a difference. Example: RU, RU, KZ sets
                                // indicator at KZ and no error follows, while RU, RU leaves it 0
                                // and ДТ.21.6 is registered.
                                if (prevCode == null ? tsCode != null : !prevCode.equals(tsCode)) {
                                    indicator = 1;
                                }
                            }
                            prevCode = tsCode;
                        }
                    }
                    if (indicator == 0) {
                        registerError("Графа 21. Код страны идентификации ТС на границе указан неверно.", "BorderTransportNationality.code", "ДТ.21.6");
                    }
                }
            }

            // This call is reached only outside the ЭК-with-mode-other-than-"10" case, so
            // per-means checks never run when the block is required to be empty.
            validateBorderTransportMeans(context, type, decl, declarationDate);
        }
    }

    private void validateBorderTransportMeans(Map<String, Object> context, Type type, Instance decl, Date declarationDate) {
        Collection<Instance> col = Util.getCollection(decl, "DTBorderTransportMeans");
        String countryCode = (String) Util.get(decl, "BorderTransportNationality.code");

        // A null collection returns before beginSection, so no section is opened and no endSection
        // is owed.
        if (col == null) {
            return;
        }
        String article;
        String message = " Графа 21 - Транспорное средство № ";
        beginSection("DTBorderTransportMeans", message);
        for (Instance transport : col) {
            // sortIndex is read as a Short; when it is missing the item is still indexed, as 0,
            // after a warning is logged.
            Short index = (Short) Util.get(transport, "sortIndex");
            if (index == null) {
                LOG.warn("Index in DTBorderTransportMeans is null");
                index = (short) 0;
            }
            // The index is set before any of this item's checks, so everything registered until
            // the next iteration follows this item's index.
            setIndexForSection("DTBorderTransportMeans", index.shortValue());
            article = "ДТ.21-ТС.1";
            validateCountryFields(context, type, declarationDate, transport, "", article, "transportMeansNationality");


            article = "ДТ.21-ТС.5";
            validateRequiredFields(transport, "", article, "transportRecord.transportIdentifier");
            // This method runs only when the declaration is not ЭК with a mode other than "10", so
            // this branch applies to ЭК only when CustomsMode.code is "10".
            if (EqualsProcedures.isEquals(decl, "customsProcedure", "ЭК")){
            String tsCode = (String)Util.get(transport, "transportMeansNationality.code");
            // The emptiness tests come first and short-circuit before the equals calls on both
            // codes. An item's nationality that differs from the declaration's is an error, unless
            // the declaration code is 999.
            if(((!IsEmptyProcedures.isEmptyOrNull(transport, "transportMeansNationality.code")) &&
                    (!IsEmptyProcedures.isEmptyOrNull(decl, "BorderTransportNationality.code")))&&
                    ((!tsCode.equals(countryCode)) && (!countryCode.equals("999")))){
                registerError("Код страны регистрации траспортного средства указан неверно.", "transportMeansNationality.code", "ДТ.21-ТС.4");
            }
            }
            if (!IsEmptyProcedures.isEmptyOrNull(transport, "transportRecord.vin")) {

                String vin = (String) Util.get(transport, "transportRecord.vin");
                // A wrong length is only a warning, while bad characters below are an error, so
                // one VIN can draw both.
                if (vin.length() != 17) {
                    message = "Номер шасси / VIN должен содержать 17 символов.";
                    registerWarning(message, "transportRecord.vin", "ДТ.21-ТС.2");
                }
                // The character class flags anything except digits and A–Z without I, O and Q, so
                // lowercase letters and spaces are reported too. For example, a 17-character VIN
                // ending in O passes the length test but has that O flagged.
                String notValidSymbols = ControlProcedures.getNotValidSymbols(vin, "[^A-HJ-NPR-Z0-9]");
                // An empty result means no character matched the pattern, and no error is
                // registered.
                if (!"".equals(notValidSymbols)) {
                    message = "Номер шасси / VIN содержит некорректный(-ые) символ(-ы): " + notValidSymbols + ".";
                    registerError(message, "transportRecord.vin", "ДТ.21-ТС.3");
                }
            }

        }
        // Closes the section opened before the loop, after every item has been checked.
        endSection("DTBorderTransportMeans");
    }

    /**
     * Mirrors the border block for departure/arrival transport, but without the "00" rule that
     * makes the transport code mandatory.
     */
    private void validateDATransport(Map<String, Object> context, Type type, Instance decl, Date declarationDate) {
        String path = "Графа 26";
        String article = "ДТ.26.1";

        validateClassifierCodeField(context, type, declarationDate, decl, path, article, "DATransport");

        // The same emptiness rule as the border block, reported as ДТ.18.1 against
        // transportMeansQuantity.
        if ("ЭК".equals(Util.get(decl, "customsProcedure")) && !"10".equals(Util.get(decl, "CustomsMode.code"))) {
            if (IsEmptyProcedures.isEmptySet(decl, "DTDATransportMeans") &&
                    IsEmptyProcedures.isEmptyOrNull(decl, "DATransportNationality.alpha2") &&
                    IsEmptyProcedures.isEmptyOrNull(decl, "DATransportNationality.code")) {
                return;
            } else {
                registerError("Графа 18. В соответствии с решением коллегии Евразийской ЭК № 127 от 18.07.2014 в графе указывается " +
                        "только общее количество транспортных средств", "transportMeansQuantity", "ДТ.18.1");
            }
        } else {

            validateCountryFields(context, type, declarationDate, decl, "Графа 18", "ДТ.18.2", "DATransportNationality");

            int transportMeansCollectionSize = Util.getCollectionSize(decl, "DTDATransportMeans");

            if (transportMeansCollectionSize == 0 && !IsEmptyProcedures.isEmptyOrNull(decl, "transportMeansQuantity")) {
                registerError("Графа 18. Поле Количество транспортных средств должно быть не заполнено",
                        "transportMeansQuantity", "ДТ.18.3", "");
            }

            String countryCode = (String) Util.get(decl, "DATransportNationality.code");
            String prevCode = "";
            int indicator = 0;
            // country code 999 requires transport means of differing nationalities
            if (countryCode != null && countryCode.equals("999")) {
                Collection<Instance> col = Util.getCollection(decl, "DTDATransportMeans");
                if (col != null) {
                    for (Instance transport : col) {
                        // As in the border block, a collection of one or zero entries leaves
                        // indicator at 0 and the error below is registered.
                        if (col.size() == 1) {
                            continue;
                        } else {
                            String tsCode = (String) Util.get(transport, "transportMeansNationality.code");
                            if (prevCode != "") {
                                // Any change of code between neighbouring entries satisfies the
                                // 999 rule; null next to a non-null counts as a change.
                                if (prevCode == null ? tsCode != null : !prevCode.equals(tsCode)) {
                                    indicator = 1;
                                }
                            }
                            prevCode = tsCode;
                        }
                    }
                    if (indicator == 0) {
                        registerError("Графа 18. Код страны идентификации ТС при отправлении указан неверно.", "DATransportNationality.code", "ДТ.21.6");
                    }
                }
            }
            validateDATransportMeans(context, type, decl, declarationDate);
        }
    }

    /**
     * Unlike the border items, the transport identifier is required before nationality is checked,
     * and the articles are numbered under ДТ.18-ТС.
     */
    private void validateDATransportMeans(Map<String, Object> context, Type type, Instance decl, Date declarationDate) {
        Collection<Instance> col = Util.getCollection(decl, "DTDATransportMeans");
        String countryCode = (String) Util.get(decl, "DATransportNationality.code");
        // Returns before beginSection when the collection is absent, so the section stays
        // unopened.
        if (col == null) {
            return;
        }
        String article;
        String message = " Графа 18 - Транспорное средство № ";
        beginSection("DTDATransportMeans", message);
        for (Instance transport : col) {
            Short index = (Short) Util.get(transport, "sortIndex");
            if (index == null) {
                LOG.warn("Index in DTDATransportMeans is null");
                index = (short) 0;
            }
            setIndexForSection("DTDATransportMeans", index.shortValue());
            article = "ДТ.18-ТС.1";
            validateRequiredFields(transport, "", article, "transportRecord.transportIdentifier");

            article = "ДТ.18-ТС.2";
            validateCountryFields(context, type, declarationDate, transport, "", article, "transportMeansNationality");

            // As in the border block, this branch applies to ЭК only when CustomsMode.code is
            // "10".
            if (EqualsProcedures.isEquals(decl, "customsProcedure", "ЭК")){
            String tsCode = (String)Util.get(transport, "transportMeansNationality.code");
            if(((!IsEmptyProcedures.isEmptyOrNull(transport, "transportMeansNationality.code")) &&
                    (!IsEmptyProcedures.isEmptyOrNull(decl, "DATransportNationality.code")))&&
                    ((!tsCode.equals(countryCode)) && (!countryCode.equals("999")))){
                registerError("Код страны регистрации траспортного средства указан неверно.", "transportMeansNationality.code", "ДТ.18-ТС.5");
            }
            }

            if (!IsEmptyProcedures.isEmptyOrNull(transport, "transportRecord.vin")) {

                String vin = (String) Util.get(transport, "transportRecord.vin");
                // The 17-character rule is a warning here as well; an invalid character is a
                // separate error, ДТ.18-ТС.4.
                if (vin.length() != 17) {
                    message = "Номер шасси / VIN должен содержать 17 символов.";
                    registerWarning(message, "transportRecord.vin", "ДТ.18-ТС.3");
                }
                String notValidSymbols = ControlProcedures.getNotValidSymbols(vin, "[^A-HJ-NPR-Z0-9]");
                if (!"".equals(notValidSymbols)) {
                    message = "Номер шасси / VIN содержит некорректный(-ые) символ(-ы): " + notValidSymbols + ".";
                    registerError(message, "transportRecord.vin", "ДТ.18-ТС.4");
                }
            }
        }
        // Closes the section after the last item; it is reached only when a collection existed.
        endSection("DTDATransportMeans");
    }
}
