/*
 * Checks box 8 of a DTS-2 declaration, which holds the main documents supporting the stated
 * details, kept under "invoiceDocuments2". An empty list is an error. Each present entry is then
 * checked, inside a section indexed by its sortIndex, for required fields and for a classifier
 * code resolved against the declaration date. The structure matches the box 4 control but lacks
 * its cross-document date rule.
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
 * Класс Dts2ReasonDocumentsControl содержит в себе процедуры, которые проверяют поля
 * графы 8 ДТС-2
 */
public class Dts2ReasonDocumentsControl extends AbstractControl {

    /**
     * Наложение контролей на определенную структуру данных
     *
     * @param node      - проверяемая декларация
     * @return - список ошибок для объекта
     */
    @Override
    public List<ControlError> validate(Map<String, Object> dataMap, Type root, Instance node) {
        // Used only by the classifier check; it is read once and shared by all entries.
        Date declDate  = (Date)Util.get(node, "declarationDate");

        //required (customs=DTS-2.8.0)
        if (Util.getCollectionSize(node, "invoiceDocuments2") == 0)
            registerError("Графа 8. \"Наименование и реквизиты основных документов, представленных в " +
                    "подтверждение приводимых сведений\" должен быть указан хотя бы один документ.",
                    "invoiceDocuments2", "ДТС-2.8.0");

        Collection<Instance> reasonDocuments = Util.getCollection(node, "invoiceDocuments2");

        if (reasonDocuments != null) {
            beginSection("invoiceDocuments2", "Графа 8 - Документ № ");
            for (Instance reasonDocument : reasonDocuments) {
                Short sortIndex = (Short) Util.get(reasonDocument, "sortIndex");
                // Defaults to 0 without logging, as in boxes 4 and 5.
                if (sortIndex == null)
                    sortIndex = 0;
                setIndexForSection("invoiceDocuments2", sortIndex);

                //RequiredFields (customs=DTS-2.8.1)
                validateRequiredFields(reasonDocument, "", "ДТС-2.8.1", "PrDocumentModeCode.code",
                        "PrDocumentNumber", "PrDocumentDate");

                //ClassifierCode (customs=DTS-2.8.2)
                validateClassifierCodeField(dataMap, root, declDate, reasonDocument, "", "ДТС-2.8.2", "PrDocumentModeCode");
            }
            endSection("invoiceDocuments2");
        }
        return errors();
    }
}
