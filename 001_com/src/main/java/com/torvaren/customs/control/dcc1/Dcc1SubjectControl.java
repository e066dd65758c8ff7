/*
 * Validates the party blocks of a declaration: sender (graph 1), recipient (graph 2a) and
 * declarant (graph 2b). Each block is checked only when the root type defines that attribute. Each
 * helper runs the same sequence: required name, required country code pair, a country check that
 * receives the declaration date, and required city and street. It then checks the structure of the
 * code and the characters of the postal code, each only when present. Errors accumulate in the
 * base class and validate returns them.
 */
package com.torvaren.customs.control.dcc1;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class Dcc1SubjectControl extends AbstractControl {
	
	@Override
    public List<ControlError> validate(Map<String, Object> customProcedures, Type type, Instance rootInstance) {
        //get declaration date
        Date current = (Date) Util.get(rootInstance, "declarationDate");

        //sender //Graph 1
        if (Util.isAvailable(rootInstance.getType(), "sender")) {
            // Reached only when the root type has a sender attribute; recipient and declarant are
            // gated the same way.
            validateSender(customProcedures, type, rootInstance, current);
        }

        //recipient //Graph 2a
        if (Util.isAvailable(rootInstance.getType(), "recipient")) {
            validateRecipient(customProcedures, type, rootInstance, current);
        }

        //declarant  //Graph 2b
        if (Util.isAvailable(rootInstance.getType(), "declarant")) {
            validateDeclarant(customProcedures, type, rootInstance, current);
        }
        return errors();
    }

    private void validateSender(Map<String, Object> customProcedures, Type type, Instance rootInstance, Date current) {
        validateRequiredFields(rootInstance, "Графа 1", "ДТС-1.1.1", "sender.name");
        // Both the alpha-2 code and the short name of the registration country are required under
        // one rule code.
        validateRequiredFields(rootInstance, "Графа 1", "ДТС-1.1.2", "senderOrgRegCountryCode.alpha2", "senderOrgRegCountryCode.short");
        validateCountryFields(customProcedures, type, current, rootInstance, "Графа 1",
                "ДТС-1.1.3", "senderOrgRegCountryCode");
        validateRequiredFields(rootInstance, "Графа 1", "ДТС-1.1.4", "sender.city", "sender.streetHouse");
        // The code is checked by Util.checkUUID only when it is non-empty, so a missing code
        // raises no error here.
        if (!IsEmptyProcedures.isEmptyOrNull(rootInstance, "sender.code") &&
                !Util.checkUUID((String) Util.get(rootInstance, "sender.code"))) {
            registerError("Графа 1. УНП должно соответствовать структуре", "sender.code", "ДТС-1.1.5");
        }
        // The emptiness check comes first so validatePostalCode is only called with a filled
        // value.
        if (!IsEmptyProcedures.isEmptyOrNull(rootInstance, "sender.postalCode") && !validatePostalCode(rootInstance, "sender.postalCode"))
            registerError("Графа 1. Поле \"Почтовый индекс\" содержит недопустимые символы.", "sender.postalCode", "ДТС.1.5");
    }

    private void validateRecipient(Map<String, Object> customProcedures, Type type, Instance rootInstance, Date current) {
        validateRequiredFields(rootInstance, "Графа 2а", "ДТС-1.2а.1", "recipient.name");
        validateRequiredFields(rootInstance, "Графа 2а", "ДТС-1.2а.2", "recipientOrgRegCountryCode.alpha2", "recipientOrgRegCountryCode.short");
        validateCountryFields(customProcedures, type, current, rootInstance, "Графа 2а",
                "ДТС-1.2а.3", "recipientOrgRegCountryCode");
        validateRequiredFields(rootInstance, "Графа 2а", "ДТС-1.2а.4", "recipient.city", "recipient.streetHouse");
        // The recipient code rule mirrors the sender's, using the recipient field and its own rule
        // code.
        if (!IsEmptyProcedures.isEmptyOrNull(rootInstance, "recipient.code") &&
                !Util.checkUUID((String) Util.get(rootInstance, "recipient.code"))) {
            registerError("Графа 2а. УНП должно соответствовать структуре", "recipient.code", "ДТС-1.2а.5");
        }
        if (!IsEmptyProcedures.isEmptyOrNull(rootInstance, "recipient.postalCode") && !validatePostalCode(rootInstance, "recipient.postalCode"))
            registerError("Графа 2а. Поле \"Почтовый индекс\" содержит недопустимые символы.", "recipient.postalCode", "ДТС.2а.5");
    }

    private void validateDeclarant(Map<String, Object> customProcedures, Type type, Instance rootInstance, Date current) {
        validateRequiredFields(rootInstance, "Графа 2б", "ДТС-1.2б.1", "declarant.name");
        validateRequiredFields(rootInstance, "Графа 2б", "ДТС-1.2б.2", "declarantOrgRegCountryCode.alpha2", "declarantOrgRegCountryCode.short");
        validateCountryFields(customProcedures, type, current, rootInstance, "Графа 2б",
                "ДТС-1.2б.3", "declarantOrgRegCountryCode");
        validateRequiredFields(rootInstance, "Графа 2б", "ДТС-1.2б.4", "declarant.city", "declarant.streetHouse");
        // The declarant code rule uses the same structure check as the sender and recipient.
        if (!IsEmptyProcedures.isEmptyOrNull(rootInstance, "declarant.code") &&
                !Util.checkUUID((String) Util.get(rootInstance, "declarant.code"))) {
            registerError("Графа 2б. УНП должно соответствовать структуре", "declarant.code", "ДТС-1.2б.5");
        }
        if (!IsEmptyProcedures.isEmptyOrNull(rootInstance, "declarant.postalCode") && !validatePostalCode(rootInstance, "declarant.postalCode"))
            registerError("Графа 2б. Поле \"Почтовый индекс\" содержит недопустимые символы.", "declarant.postalCode", "ДТС.2б.5");
    }

    /*
     * Поле должно содержать только латинские буквы, цифры и дефис
     */

    private boolean validatePostalCode(Instance rootInstance, String value) {
        // Reads the field named by value as a String and relies on the caller having checked that
        // it is not empty.
        String postalCode = (String) Util.get(rootInstance, value);
        for (int i = 0; i < postalCode.length(); i++) {
            // Accepts only ASCII a–z, A–Z, 0–9 and '-'; for example "220-004" passes, while "220
            // 004" returns false at the space, as would any Cyrillic letter.
            if ((postalCode.charAt(i) < 'a' || postalCode.charAt(i) > 'z') && (postalCode.charAt(i) < 'A' || postalCode.charAt(i) > 'Z')
                    && (postalCode.charAt(i) < '0' || postalCode.charAt(i) > '9') && postalCode.charAt(i) != '-')
                return false;
        }
        // Reached only when every character passed, which also holds for an empty string because
        // the loop never runs.
        return true;
    }
}
