/*
 * Checks box 44 (additional information on processing of goods) of a declaration ware instance and
 * returns the errors collected through the inherited registerError calls. validate applies its
 * field rules in a fixed order, then walks the processing-product description rows inside a named
 * section, and finally returns errors(). Each description row's index is set on that section
 * before the row is checked. This lets that row's errors be tied to its number.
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
 * Проверка ДТ. <br>
 * Графа 44. «Дополнительная информация о переработке товара».
 * 
 */
public class DTWareProcessingControl extends AbstractControl {

    /**
     * Used only to warn when a description row has no sortIndex.
     */
    private static final Logger LOG = Logger.getLogger(DTWareProcessingControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> nameResolver, Type type, Instance ware) {
        //Блок «Графа 44. Дополнительная информация о переработке товара – Содержимое»
        String[] processingFields = new String[]{"processingDocNumber", "processingDocDate", "processingCode.code",
            "processingWareQuantity", "MeasureUnitQualifierCode.code", "MeasureUnitQualifierCode.short",
            "processingPeriod", "processingPlace", "ProcessingPlCountry.code", "ProcessingPlCountry.alpha2",
            "ProcessingPlCountry.short", "prcPlPostalCode", "prcPlRegion", "prcPlCity", "prcPlStreetHouse",
            "processingOrg.code", "processingOrg.name", "ProcessingOrgCountryCode.code",
            "ProcessingOrgCountryCode.alpha2", "ProcessingOrgCountryCode.short", "processingOrg.postalCode",
            "processingOrg.region", "processingOrg.city", "processingOrg.streetHouse", "PrcOrgIdCardCode.code",
            "processingOrgIdCard.number", "processingOrgIdCard.dateOfGrant", "processingOrgIdCard.FIO",
            "processingOrgIdCard.numberRB"};
        String[] processingSets = new String[]{"DTRateOutputWare", "DTSubstitute", "DTProcessingWaste",
            "DTProcessingHeels", "DTWareIdMethod"};
        // If any listed field or any listed child set has content, the description table must have
        // at least one row. For example, filling only processingPlace while leaving the table
        // empty registers ДТ.44-ПП.1 on DTProcessingWareDescription.
        if (IsEmptyProcedures.isAtLeastOneFieldNotEmpty(ware, processingFields)
            || IsEmptyProcedures.isAtLeastOneSetNotEmpty(ware, processingSets)) {
            // A size of zero means no description rows, so the table is reported as required.
            if (Util.getCollectionSize(ware, "DTProcessingWareDescription") == 0) {
                registerError(
                    "Графа 44. Дополнительная информация о переработке товара. Таблица \"Описание продуктов переработки\" должна содержать хотя бы одну запись.",
                    "DTProcessingWareDescription", "ДТ.44-ПП.1");
            }
        }

        // Either a processing code or a quantity makes processingKindCode mandatory. This rule
        // reuses the rule code ДТ.44-ПП.1 from the table check above.
        if (!IsEmptyProcedures.isEmptyOrNull(ware, "processingCode.code")
            || !IsEmptyProcedures.isEmptyOrNull(ware, "processingWareQuantity")) {
            if (IsEmptyProcedures.isEmptyOrNull(ware, "processingKindCode"))
                registerError(
                    "Графа 44. Дополнительная информация о переработке товара. Не заполнен код вида информации о переработке.",
                    "processingKindCode", "ДТ.44-ПП.1");
        }

        // The emptiness check comes first, so validatePostalCode never sees a null or empty value,
        // which it would otherwise cast and read without guarding.
        if (!IsEmptyProcedures.isEmptyOrNull(ware, "prcPlPostalCode")) {
            if (!this.validatePostalCode(ware, "prcPlPostalCode"))
                registerError("Графа 44. Дополнительная информация о переработке товара. " + "Поле \""
                    + "Почтовый индекс"
                    + "\" " + "содержит недопустимые символы.", "prcPlPostalCode",
                    "ДТ.44-ПП.3");
        }

        // Same format rule as the processing-place postal code, but here the error is registered
        // against the organisation's postal code field.
        if (!IsEmptyProcedures.isEmptyOrNull(ware, "processingOrg.postalCode")) {
            if (!this.validatePostalCode(ware, "processingOrg.postalCode"))
                registerError("Графа 44. Дополнительная информация о переработке товара. " + "Поле \""
                    + "Почтовый индекс"
                    + "\" " + "содержит недопустимые символы.", "processingOrg.postalCode",
                    "ДТ.44-ПП.3");
        }

        // Description rows are checked after the box-level rules, so their errors come after those
        // rules' errors in errors().
        validateProcessingWareDescriptionPart(ware, nameResolver, type);

        return errors();
    }

    /**
     * Проверяет соответствие формата почтового индекса (только a-zA-Z0-9 и "-")
     * 
     * @param in
     *            Экземляр типа Instance
     * @param value
     *            Имя поля
     */
    private boolean validatePostalCode(Instance in, String value) {
        // The value is assumed to be a non-null String; both callers ensure it is non-empty before
        // calling.
        String q = (String)Util.get(in, value);
        for(int i = 0; i < q.length(); ++i) {
            // Accepts only ASCII letters, digits and hyphen. For example, "220-004" passes, while
            // "220 004" fails at the space, and Cyrillic letters also fail.
            if ((q.charAt(i) < 'a' || q.charAt(i) > 'z') &&
                (q.charAt(i) < 'A' || q.charAt(i) > 'Z') &&
                (q.charAt(i) < '0' || q.charAt(i) > '9') &&
                q.charAt(i) != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Проверка:<br>
     * Графа 44. «Описание продуктов переработки»<br>
     * 
     * @param in
     *            Экземпляр проверяемой записи.
     * @param nameResolver
     *            Шаблон строки с сообщением.
     * @param registerType
     *            Тип регистра.
     */
    private void validateProcessingWareDescriptionPart(Instance in, Map<String, Object> nameResolver, Type registerType) {
        // When the collection is null, the whole section is skipped and no begin or end section
        // call is made.
        Collection<Instance> coll = Util.getCollection(in, "DTProcessingWareDescription");
        if (coll != null) {
            // The section is opened once for all rows and closed after the loop, even if the
            // collection has no elements.
            this.beginSection("DTProcessingWareDescription",
                "Графа 44. Описание продуктов переработки №");
            for (Instance wareDescription : coll) {
                // sortIndex is cast to Short. A missing index is logged and replaced by 0, so
                // errors from that row are reported under index 0.
                Short index = (Short)Util.get(wareDescription, "sortIndex");
                if (index == null) {
                    LOG.warn("Index in DTProcessingWareDescription is null");
                    index = (short)0;
                }
                // The index must be set before validating the row so that errors registered for
                // the row carry its number.
                this.setIndexForSection("DTProcessingWareDescription", index.shortValue());
                // Each row must have a description, and a missing one is reported with rule code
                // ДТ.44-ПП.2.
                this.validateRequiredFields(wareDescription, "",
                    "ДТ.44-ПП.2", "description");
            }
            this.endSection("DTProcessingWareDescription");
        }
    }

}
