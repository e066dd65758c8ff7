package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль Таможенной декларации: Графы 30.
 */
public class DTWareLocationControl extends AbstractControl {
    private static final Logger LOG = Logger.getLogger(DTWareLocationControl.class);

    /**
     * Reads the declaration date once and passes it to the classifier checks of every location
     * record.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> _clsfrs, Type in_Type, Instance in_Declaration) {
        // variables to check
        Date declarationDate = (Date) Util.get(in_Declaration, "declarationDate");
        // Проверяем графу 30
        validateWareLocationPart(_clsfrs, in_Type, in_Declaration, declarationDate);
        return errors();

    }

    protected void validateWareLocationPart(Map<String, Object> _clsfrs, Type in_Type, Instance in_Declaration, Date declarationDate) {

        Collection<Instance> DTWareLocation = Util.getCollection(in_Declaration, "DTWareLocation");
        // Ошибка для всех типов
        if (Util.isAvailable(in_Declaration.getType(), "DTWareLocation")) {
            // These rules apply only when the type has DTWareLocation. A ВДТ declaration always
            // needs at least one record. Any other declaration needs one unless graph 25 holds 71
            // or 72. In that case filled records raise only a warning, not an error.
            if ("ВДТ".equals(Util.get(in_Declaration, "DeclarationKind.code"))) {
                // В графе 30 таможенной декларации типа ВДТ всегда должна быть хотя бы одна запись
                if (DTWareLocation == null || DTWareLocation.size() == 0) {
                    registerError("Графа 30 \"Местонахождение товаров\" должна быть заполнена.", "DTWareLocation", "ДТ.30.1");
                }
            } else if (!"ВДТ".equals(Util.get(in_Declaration, "DeclarationKind.code")) &&
                    !EqualsProcedures.isExistsAtLeastOneValue(in_Declaration, "BorderTransport.code", new String[]{"71", "72"})) {
                // В графе 30 таможенной декларации всех видов контроля, кроме типа ВДТ и для которых в графе 25 проставлены коды 71 или 72,
                // должна быть хотя бы одна запись
                if (DTWareLocation == null || DTWareLocation.size() == 0) {
                    registerError("Графа 30 \"Местонахождение товаров\" должна быть заполнена.", "DTWareLocation", "ДТ.30.1");
                }
            }
            // В графе 30 таможенной декларации, не являющейся ВДТ, в которой в графе 25 проставлены коды 71 или 72,
            // запись должна отсутствовать
            else if (DTWareLocation != null && DTWareLocation.size() > 0) {
                registerWarning("Графа 30 \"Местонахождение товаров\" должна быть не заполнена.", "DTWareLocation", "ДТ.30.2");

            }
        }
        // This runs whether or not the type offers DTWareLocation. A null collection is skipped,
        // while an empty one still opens and closes the section.
        if (DTWareLocation != null) {
            beginSection("DTWareLocation", " Графа 30 - Местонахождение товаров № ");
            int indx = 0;
            for (Instance ware : DTWareLocation) {
                Short sortIndex = (Short) Util.get(ware, "sortIndex");
                // A record without sortIndex is reported under index 0, so several such records
                // share that number in messages.
                if (sortIndex == null) {
                    LOG.warn("Index in DTWareLocation is null");
                    sortIndex = ((short) 0);
                }
                indx = sortIndex.shortValue();
                setIndexForSection("DTWareLocation", indx);
                validateWareLocation(_clsfrs, in_Type, ware, declarationDate);

            }
            endSection("DTWareLocation");
        }
    }

    // Графа 30
    private void validateWareLocation(Map<String, Object> _clsfrs, Type in_Type, Instance location, Date declarationDate) {
        // Контроль обязательных полей
        validateRequiredFields(location, "", "ДТ.30.3", "informationType.code", "customsOffice.code", "customsCountryCode.alpha2");
        // Контроль полей-классификаторов
        validateClassifierCodeField(_clsfrs, in_Type, declarationDate, location, "", "ДТ.30.4", "informationType");
        validateClassifierCodeField(_clsfrs, in_Type, declarationDate, location, "", "ДТ.30.5", "customsOffice");
        validateCountryFields(_clsfrs, in_Type, declarationDate, location, "", "ДТ.30.6", "customsCountryCode");

        // The declaration kind is read through the record's own declaration link, not from the
        // instance given to validate. ДТ.30.12 fires only when licenseNumber, locationName,
        // country.alpha2 and city are all null, and it is attached to location.licenseNumber.
        Instance declaration = (Instance) Util.get(location, "declaration");
        // Если тип декларации равен ВДТ
        if ("ВДТ".equals(Util.get(declaration, "DeclarationKind.code")) && Util.get(location, "location.licenseNumber") == null && Util.get(location, "locationName") == null && Util.get(location, "country.alpha2") == null && Util.get(location,"city")==null) {
            // Одно из полей "Номер ЗТК", "Наименование железнодорожной станции / морского(речного) порта" или "Адрес местонахождения товаров" должно быть заполнено
            registerError("Одно из полей \"Номер ЗТК\", \"Наименование железнодорожной станции / морского(речного) порта\" " +
                    "или \"Адрес местонахождения товаров\" должно быть заполнено",
                    "location.licenseNumber", "ДТ.30.12");
        }

        // The checks form one chain and only the first failure is reported. The order is: any
        // Latin letter anywhere, then the registry chosen by informationType 11, 22 or 21, then
        // the Russian-letter prefix. A number with a Latin letter is never checked against a
        // registry, and a number failing a registry is never checked for its prefix.
        if (Util.get(location, "location.licenseNumber") != null) {
            String licenseNumber = (String) Util.get(location,"location.licenseNumber");
            Pattern p = Pattern.compile("[a-zA-Z]");
            Matcher m = p.matcher(licenseNumber);
            // Поле "Номер ЗТК" не должно содержать латинских символов
            if (m.find()) {
                registerError("Поле Номер ЗТК содержит латинские символы.", "location.licenseNumber", "ДТ.30.9");
            }
            // Поле "Номер ЗТК" должно соответствовать реестру СВХ
            else if ("11".equals(Util.get(location, "informationType.code")) && !ClassifierProcedures.isValidLicenseNumberInTemporaryStoreClassifier(_clsfrs, location, location.getType(), "location.licenseNumber", null)) {
                registerError("Поле Номер ЗТК должно соответствовать реестру СВХ.", "location.licenseNumber", "ДТ.30.10");
            }
            // Поле "Номер ЗТК" должно соответствовать реестру МБТ
            else if ("22".equals(Util.get(location, "informationType.code")) && !ClassifierProcedures.isValidLicenseNumberInShopClassifier(_clsfrs, location, location.getType(), "location.licenseNumber", null)) {
                registerError("Поле Номер ЗТК должно соответствовать реестру МБТ.", "location.licenseNumber", "ДТ.30.10");
            }
            // Поле "Номер ЗТК" должно соответствовать реестру таможенных складов
            else if ("21".equals(Util.get(location, "informationType.code")) && !ClassifierProcedures.isValidLicenseNumberInCustomsStoreClassifier(_clsfrs, location, location.getType(), "location.licenseNumber", null)) {
                registerError("Поле Номер ЗТК должно соответствовать реестру таможенных складов.", "location.licenseNumber", "ДТ.30.10");
            }
            // Поле "Номер ЗТК" должно содержать строку, два первых символа которой являются буквами русского алфавита
            else if (licenseNumber.length() < 2) {
                registerError("Поле Номер ЗТК должно содержать строку, два первых символа которой являются буквами русского алфавита.", "location.licenseNumber", "ДТ.30.11");
            } else {
                // The length guard above keeps substring(0, 2) from throwing. Only the first two
                // characters are tested: "СВ-12" passes, "С1234" fails because '1' is outside а-я
                // and А-Я.
                Pattern p1 = Pattern.compile("[^а-яА-Я]");
                Matcher m1 = p1.matcher(licenseNumber.substring(0, 2));
                if (m1.find()) {
                    registerError("Поле Номер ЗТК должно содержать строку, два первых символа которой являются буквами русского алфавита.", "location.licenseNumber", "ДТ.30.11");
                }
            }
        }
    }
}
