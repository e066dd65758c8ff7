/*
 * Checks box 5 of a DTS-2 declaration, which holds the preceding documents stored under
 * "invoiceDocuments1". Each entry is checked inside a section indexed by its sortIndex, first for
 * required fields and then for a classifier code that uses the declaration date. Unlike boxes 4
 * and 8, an empty or absent list raises no error here.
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
 * Класс Dts2PrecedingDocumentsControl содержит в себе процедуры, которые проверяют поля
 * графы 5 ДТС-2
 */
public class Dts2PrecedingDocumentsControl extends AbstractControl {

    /**
     * Наложение контролей на определенную структуру данных
     *
     * @param node      - проверяемая декларация
     * @return - список ошибок для объекта
     */
    @Override
    public List<ControlError> validate(Map<String, Object> dataMap, Type root, Instance node) {
        // Read once and passed to every entry's classifier check.
        Date declDate = (Date)Util.get(node, "declarationDate");

        Collection<Instance> precedingDocuments = Util.getCollection(node, "invoiceDocuments1");

        // Without a collection, the section is never opened or closed.
        if (precedingDocuments != null) {
            beginSection("invoiceDocuments1", "Графа 5 - Документ № ");

            for (Instance precedingDocument : precedingDocuments) {
                // A null sortIndex becomes 0, so several unnumbered entries are reported under the
                // same index.
                Short sortIndex = (Short) Util.get(precedingDocument, "sortIndex");
                if (sortIndex == null)
                    sortIndex = 0;
                setIndexForSection("invoiceDocuments1", sortIndex);

                //RequiredFields (customs=DTS-2.5.1)
                validateRequiredFields(precedingDocument, "", "ДТС-2.5.1", "PrDocumentModeCode.code",
                        "PrDocumentNumber", "PrDocumentDate");

                //ClassifierCode (customs=DTS-2.5.2)
                validateClassifierCodeField(dataMap, root, declDate, precedingDocument, "", "ДТС-2.5.2", "PrDocumentModeCode");
            }
            endSection("invoiceDocuments1");
        }
        return errors();
    }
}
