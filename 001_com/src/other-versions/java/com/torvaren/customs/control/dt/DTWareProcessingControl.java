/*
 * Checks the box 44 processing data of a single ware and returns the accumulated errors. If any
 * processing field or any of the listed sub-tables is filled, the product description table must
 * have at least one row. Each postal code that is filled in may hold only certain characters. Each
 * description row is then checked for a required description inside a section, which ties every
 * error to that row's sort index.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль Таможенной декларации: Графы 44.
 */
public class DTWareProcessingControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(DTWareProcessingControl.class);

    /**
     * Runs three independent groups of checks in a fixed order: table presence, postal codes, then
     * per-row descriptions, so a ware can collect errors from all of them.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> _clsfrs, Type _type, Instance ware) {
        // Графа 44
        String[] processingPartNotEmptyFields = {"processingDocNumber", "processingDocDate", "processingCode.code", "processingWareQuantity",
                "MeasureUnitQualifierCode.code", "MeasureUnitQualifierCode.short", "processingPeriod", "processingPlace", "ProcessingPlCountry.code",
                "ProcessingPlCountry.alpha2", "ProcessingPlCountry.short", "prcPlPostalCode", "prcPlRegion", "prcPlCity", "prcPlStreetHouse",
                "processingOrg.code",
                "processingOrg.name", "ProcessingOrgCountryCode.code", "ProcessingOrgCountryCode.alpha2", "ProcessingOrgCountryCode.short", "processingOrg.postalCode",
                "processingOrg.region", "processingOrg.city", "processingOrg.streetHouse", "PrcOrgIdCardCode.code", "processingOrgIdCard.number",
                "processingOrgIdCard.dateOfGrant", "processingOrgIdCard.FIO", "processingOrgIdCard.numberRB"};

        // Sub-tables whose presence, like any filled field above, marks the ware as carrying
        // processing data.
        String[] processingPartNotEmptySets = {"DTRateOutputWare", "DTSubstitute", "DTProcessingWaste", "DTProcessingHeels", "DTWareIdMethod"};

        // The description table is only required once some processing data exists; a ware with
        // none of these fields or sets filled skips the requirement entirely.
        if (IsEmptyProcedures.isAtLeastOneFieldNotEmpty(ware, processingPartNotEmptyFields) || IsEmptyProcedures.isAtLeastOneSetNotEmpty(ware, processingPartNotEmptySets)) {
            // Если не заполнен линейный файл сведений об образуемых при таможенной операции товарах
            if (Util.getCollectionSize(ware, "DTProcessingWareDescription") == 0) {
                registerError("Графа 44. Дополнительная информация о переработке товара. Таблица \"Описание продуктов переработки\" должна содержать хотя бы одну запись.",
                        "DTProcessingWareDescription", "ДТ.44-ПП.1");
            }
        }

        // The emptiness check comes first, so the character check runs only on a value that check
        // did not reject.
        if (!IsEmptyProcedures.isEmptyOrNull(ware, "prcPlPostalCode") &&
                !validatePostalCode(ware, "prcPlPostalCode")) {
            registerError("Графа 44. Дополнительная информация о переработке товара. Поле \"Почтовый индекс\" содержит недопустимые символы.",
                    "prcPlPostalCode", "ДТ.44-ПП.3");
        }

        // Same rule and error code as the processing place, but reported against the
        // organisation's postal code field.
        if (!IsEmptyProcedures.isEmptyOrNull(ware, "processingOrg.postalCode") &&
                !validatePostalCode(ware, "processingOrg.postalCode")) {
            registerError("Графа 44. Дополнительная информация о переработке товара. Поле \"Почтовый индекс\" содержит недопустимые символы.",
                    "processingOrg.postalCode", "ДТ.44-ПП.3");
        }

        // Контроль линейного файла сведений об образуемых при таможеной операции товарах
        validateProcessingWareDescriptionPart(ware, _clsfrs, _type);

        return errors();
    }

    // --------------------------- Графа 44 --------------------------------------

    private void validateProcessingWareDescriptionPart(Instance ware, Map<String, Object> _clsfrs, Type _type) {
        Collection<Instance> DTProcessingWareDescription = Util.getCollection(ware, "DTProcessingWareDescription");

        // When the collection is null no section is opened at all, so nothing is validated or
        // reported for rows.
        if (DTProcessingWareDescription != null) {
            int indx = 0;
            // The section is opened once before the loop and closed after it; each row only
            // switches the index that errors are reported under.
            beginSection("DTProcessingWareDescription", "Графа 44. Описание продуктов переработки №");
            for (Instance desc : DTProcessingWareDescription) {
                Short sortIndex = (Short) Util.get(desc, "sortIndex");
                // A missing sort index is logged and treated as 0, so errors for such rows appear
                // under number 0.
                if (sortIndex == null) {
                    LOG.warn("Index in DTProcessingWareDescription is null");
                    sortIndex = (short) 0;
                }
                indx = sortIndex.shortValue();
                setIndexForSection("DTProcessingWareDescription", indx);
                validateRequiredFields(desc, "", "ДТ.44-ПП.2", "description");

            }
            endSection("DTProcessingWareDescription");
        }

    }

    /**
     * Accepts only ASCII letters, digits and '-': "220-01A" passes, while "220 01" fails at the
     * space. An empty string passes because the loop never runs.
     */
    private boolean validatePostalCode(Instance _in, String _name) {
        String q = (String) Util.get(_in, _name);
        for (int i = 0; i < q.length(); i++) {
            if ((q.charAt(i) >= 'a' && q.charAt(i) <= 'z') || (q.charAt(i) >= 'A' && q.charAt(i) <= 'Z') ||
                    (q.charAt(i) >= '0' && q.charAt(i) <= '9') || q.charAt(i) == '-')
                continue;
            else
                return false;

        }
        return true;
    }

}
