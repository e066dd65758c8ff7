/*
 * Checks box 4 of a DCC-1 declaration, the list of invoice documents. It reports a list of size 0,
 * then walks each entry inside a named section. For each entry it requires the document mode code,
 * number and date, and checks the mode code against the classifier valid on the declaration date.
 * Everything registered is returned by errors().
 */
package com.torvaren.customs.control.dcc1;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

public class Dcc1InvoiceDocumentsControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(Dcc1InvoiceDocumentsControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> reference, Type type, Instance declaration) {
        Date declDate = (Date) Util.get(declaration, "declarationDate");
        // A list of size 0 is reported here as a box-level error; the loop below then finds no
        // entries to check.
        if (Util.getCollectionSize(declaration, "Dcc1InvoiceDocuments") == 0) {
            registerError("Графа 4. Должен быть указан хотя бы один номер и дата счета.", "Dcc1InvoiceDocuments",
                    "ДТС-1.4.0");
        }
        @SuppressWarnings("unchecked")
        Collection<Instance> dtsInvoices = Util.getCollection(declaration,
                "Dcc1InvoiceDocuments");

        int index;
        // A null collection skips the section entirely, so beginSection and endSection stay
        // paired.
        if (dtsInvoices != null) {
            String sectionName = "Dcc1InvoiceDocuments";
            String sectionMessagePart = " Графа 4 - Документ № ";
            beginSection(sectionName, sectionMessagePart);
            String fields = "";
            for (Instance dtsInvoice : dtsInvoices) {
                Short sortIndex = (Short) Util.get(dtsInvoice, "sortIndex");
                // Without a stored sortIndex, the entry is logged and indexed as 0 in its
                // messages.
                if (sortIndex == null) {
                    LOG.warn("Index in Dcc1InvoiceDocuments is null");
                    sortIndex = 0;
                }
                index = sortIndex.intValue();
                setIndexForSection(sectionName, index);
                validateRequiredFields(dtsInvoice, fields, "ДТС-1.4.1", "PrDocumentModeCode.code",
                        "PrDocumentNumber", "PrDocumentDate");
                // The lookup uses declDate, so the same mode code can pass or fail depending on
                // the declaration's date.
                validateClassifierCodeField(reference, type, declDate, dtsInvoice, fields, "ДТС-1.4.2",
                        "PrDocumentModeCode");
            }
            endSection(sectionName);
        }

        return errors();
    }

}
