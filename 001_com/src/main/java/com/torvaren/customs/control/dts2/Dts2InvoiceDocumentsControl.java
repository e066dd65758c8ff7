/*
 * Checks box 4 of a DTS-2 declaration, which lists the documents that are the basis for supplying
 * the goods. The list must not be empty. Each entry is checked for required fields and for a
 * classifier code, the latter using the declaration date, inside the "invoiceDocuments" section
 * indexed by the entry's sortIndex. Entries with code 03012 are also compared by date against
 * every entry with code 03011 in the same list.
 */
package com.torvaren.customs.control.dts2;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Класс Dts2InvoiceDocumentsControl содержит в себе процедуры, которые проверяют поля
 * графы 4 ДТС-2
 */
public class Dts2InvoiceDocumentsControl extends AbstractControl {

    /**
     * Наложение контролей на определенную структуру данных
     *
     * @param node      - проверяемая декларация
     * @return - список ошибок для объекта
     */
    @Override
    public List<ControlError> validate(Map<String, Object> dataMap, Type root, Instance node) {
        // Passed to the classifier check of every entry; nothing here tests it for null.
        Date declDate  = (Date)Util.get(node, "declarationDate");

        //required (customs=DTS-2.4.0)
        if (Util.getCollectionSize(node, "invoiceDocuments") == 0)
            registerError("Графа 4. Должен быть указан хотя бы один номер и дата документа, являющегося основанием для " +
                    "поставки товаров.", "invoiceDocuments", "ДТС-2.4.0");


        Collection<Instance> invoiceDocuments = Util.getCollection(node, "invoiceDocuments");

        if (invoiceDocuments != null) {
            beginSection("invoiceDocuments", "Графа 4 - Документ № ");

            for (Instance invoiceDocument : invoiceDocuments) {
                Short sortIndex = (Short) Util.get(invoiceDocument, "sortIndex");
                // Unlike the phone check in box 10, a missing sortIndex falls back to 0 without
                // logging.
                if (sortIndex == null)
                    sortIndex = 0;
                setIndexForSection("invoiceDocuments", sortIndex);

                //RequiredFields (customs=DTS-2.4.1)
                validateRequiredFields(invoiceDocument, "", "ДТС-2.4.1", "PrDocumentModeCode.code",
                        "PrDocumentNumber", "PrDocumentDate");

                //ClassifierCode (customs=DTS-2.4.2)
                validateClassifierCodeField(dataMap, root, declDate, invoiceDocument, "", "ДТС-2.4.2", "PrDocumentModeCode");


                // Документ с кодом 03012 не может быть датирован раньше документа с кодом 03011
                if(EqualsProcedures.isEquals(invoiceDocument,"PrDocumentModeCode.code","03012")){

                    // For each dated 03012 entry, the whole list is scanned again, so n entries
                    // cost up to n² comparisons. One error is registered for each 03011 entry
                    // dated later than it.
                    if(!IsEmptyProcedures.isEmptyOrNull(invoiceDocument,"PrDocumentDate")){
                        for(Instance invoiceDocument03011 : invoiceDocuments){

                            if(EqualsProcedures.isEquals(invoiceDocument03011,"PrDocumentModeCode.code","03011")){

                                if(!IsEmptyProcedures.isEmptyOrNull(invoiceDocument03011,"PrDocumentDate")){

                                    Date date03011 = (Date)Util.get(invoiceDocument03011,"PrDocumentDate");
                                    Date date03012 = (Date)Util.get(invoiceDocument,"PrDocumentDate");

                                    // Only a strictly earlier date fails. A 03011 document dated
                                    // the 10th and a 03012 document dated the 5th of the same
                                    // month give an error, while equal dates pass. The section
                                    // index still refers to the 03012 entry when the error is
                                    // registered.
                                    if(date03012.before(date03011)){

                                        //BasicDateGT (customs=DTS-2.4.3)
                                        registerError(new StringBuilder("Дата документа с кодом 03012 (")
                                                        .append(Format.c(date03012, "dd.MM.yyyy"))
                                                        .append(") должна быть больше даты документа с кодом 03011 (")
                                                        .append(Format.c(date03011, "dd.MM.yyyy"))
                                                        .append(").").toString(),
                                                "PrDocumentDate", "ДТС-2.4.3");
                                    }
                                }
                            }
                        }
                    }
                }

            }
            endSection("invoiceDocuments");
        }
        return errors();
    }
}
