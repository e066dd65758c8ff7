/*
 * Checks box 3 (delivery terms) of a DTS-2 declaration. At least one delivery term must be given;
 * each term must have its code and delivery place filled, and its code is checked against the
 * classifier on the declaration date. Errors found for a term are reported under that term's
 * number within the "deliveryTerms" section.
 */
package com.torvaren.customs.control.dts2;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Класс Dts2DeliveryTermsControl содержит в себе процедуры, которые проверяют поля
 * графы 3 ДТС-2
 */
public class Dts2DeliveryTermsControl extends AbstractControl {

    /**
     * Наложение контролей на определенную структуру данных
     *
     * @param node      - проверяемая декларация
     * @return - список ошибок для объекта
     */
    @Override
    public List<ControlError> validate(Map<String, Object> dataMap, Type root, Instance node) {
        // The classifier codes of every term are checked against this date.
        Date declDate = (Date) Util.get(node, "declarationDate");

        //required (customs=DTS-2.3.0)
        if (Util.getCollectionSize(node, "deliveryTerms") == 0)
            registerError("Графа 3. Должны быть указаны условия поставки.", "deliveryTerms", "ДТС-2.3.0");

        Collection<Instance> deliveryTerms = Util.getCollection(node, "deliveryTerms");

        // An empty list was already reported above; without a collection the per-term checks are
        // skipped.
        if (deliveryTerms != null) {
            beginSection("deliveryTerms", "Графа 3 - Условия поставки № ");

            for (Instance deliveryTerm : deliveryTerms) {
                Short sortIndex = (Short) Util.get(deliveryTerm, "sortIndex");
                // A term without a sortIndex is reported under number 0.
                if (sortIndex == null)
                    sortIndex = 0;
                setIndexForSection("deliveryTerms", sortIndex);

                //RequiredFields (customs=DTS-2.3.1)
                validateRequiredFields(deliveryTerm, "", "ДТС-2.3.1", "deliveryTerms.code", "DeliveryPlace");

                //ClassifierCode (customs=DTS-2.3.2)
                validateClassifierCodeField(dataMap, root, declDate, deliveryTerm, "", "ДТС-2.3.2", "deliveryTerms");
            }

            // Closes the section begun before the loop, also when the collection held no terms.
            endSection("deliveryTerms");
        }

        return errors();
    }
}
