/*
 * Validates one transport record of the declaration. The transport code picks the required fields:
 * code 30 needs vehicle identity data and a 17-character VIN, codes 10 and 40 need weight and
 * type, and code 10 also needs a length. Checks that apply to every code follow: a brand
 * classifier match, cost and currency, an allowed currency list, and warnings for a blank
 * registration country, chassis number or body number. Everything registered is returned by
 * errors().
 */
package com.torvaren.customs.control.pd;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class PDTransportControl extends AbstractControl {


    @Override
    public List<ControlError> validate(final Map<String, Object> nameResolver, final Type type, final Instance transport) {

        // The code-specific checks run only when validateRequiredField returns true for
        // transportCode; codes other than 30, 10 and 40 add no required fields here.
        if (this.validateRequiredField(transport, "", "", "transportCode")) {
            if ("30".equals(Util.get(transport, "transportCode"))) {
                this.validateRequiredFields(transport, "", "", "vin", "vehicleChassisId", "MarkiTSCode.name", "manufactureDate", "engineVolumeQuanity");

                // The cast and length() run only after the VIN passes its required check; for
                // example, an 11-character VIN registers the length error.
                if (this.validateRequiredField(transport, "", "", "vin")) {
                    String vin = (String) Util.get(transport, "vin");
                    if (vin.length() != 17) {
                        this.registerError("Длинна поля \"Номер шасси (VIN)\" должна составлять 17 символов.", "vin", "");
                    }
                }
            } else if ("10".equals(Util.get(transport, "transportCode")) || "40".equals(Util.get(transport, "transportCode"))) {
                this.validateRequiredFields(transport, "", "", "weight");
                this.validateRequiredFields(transport, "", "", "typeNameTransport");

                if ("10".equals(Util.get(transport, "transportCode"))) {
                    this.validateRequiredFields(transport, "", "", "lengthQuantity");
                }
            }
        }

        // Warns only when all three numbers are present, the VIN text equals the chassis number
        // and the chassis text equals the body number, e.g. all three "X1"; two matching out of
        // three give no warning.
        if (Util.get(transport, "vin") != null && Util.get(transport, "vehicleChassisId") != null && Util.get(transport, "bodyNumber") != null &&
                Util.get(transport, "vin").toString().equals(Util.get(transport, "vehicleChassisId")) &&
                Util.get(transport, "vehicleChassisId").toString().equals(Util.get(transport, "bodyNumber").toString())) {
            this.registerWarning("Обратите внимание! VIN номе шасси, номер шасси (рамы) и номер кузова совпадают.", "vin", "");
        }

        // The classifier lookup is skipped when the brand code is empty or is the literal "999";
        // otherwise a code and name pair that the lookup rejects triggers error ТД.55.10.
        if (!IsEmptyProcedures.isEmptyOrNull(transport, "MarkiTSCode.code") && !"999".equals(Util.get(transport, "MarkiTSCode.code")) && !ClassifierProcedures.isValidCodeAndNameInMarkiTSClassifier(nameResolver, transport, type, "MarkiTSCode.code", "MarkiTSCode.name")) {
            this.registerError("Код и название марки транспортного средства должны соответствовать классификатору", "MarkiTSCode.code", "ТД.55.10");
        }

        // These requirements apply for every transport code, including codes with no branch above.
        this.validateRequiredFields(transport, "", "", "cost", "currency.alpha3", "manufactureDate");

        if (Util.get(transport, "currency.alpha3") != null) {
            Object currencyValue = Util.get(transport, "currency.alpha3");
            // Only these seven alpha-3 codes pass; any other non-null value, lowercase "usd"
            // included, gives a warning rather than an error.
            if (!"USD".equals(currencyValue) && !"EUR".equals(currencyValue) && !"AMD".equals(currencyValue) && !"BYN".equals(currencyValue) && !"KZT".equals(currencyValue) && !"KGS".equals(currencyValue) && !"RUB".equals(currencyValue)) {
                this.registerWarning("Обратите внимение: поле \"Код валюты\" должно сожержать значение валюты государства-члена, евро или доллары США.", "currency.alpha3", "");
            }
        }

        if (Util.get(transport, "transportMeansNationality.alpha2") == null) {
            this.registerWarning("Обратите внимание: поле \"Код страны регистрации ТС\" не заполнено.", "transportMeansNationality.alpha2", "");
        }
        if (Util.get(transport, "vehicleChassisId") == null) {
            this.registerWarning("Обратите внимание: поле \"Идентификационный номер шасси (рамы)\" не заполнено.", "vehicleChassisId", "");
        }
        if (Util.get(transport, "bodyNumber") == null) {
            this.registerWarning("Обратите внимание: поле \"Идентификационный номер кузова\" не заполнено.", "bodyNumber", "");
        }

        return errors();
    }

}
