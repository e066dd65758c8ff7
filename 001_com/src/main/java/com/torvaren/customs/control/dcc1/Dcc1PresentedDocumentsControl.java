/*
 * Checks box 6 of a DCC-1 declaration, the presented documents held in "Dcc1InvoiceDocuments2".
 * Each entry is checked inside a named section: mode code, number and date are required, and the
 * mode code is checked against the classifier for the declaration date. Unlike box 4, an empty
 * list is not an error.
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

public class Dcc1PresentedDocumentsControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(Dcc1PresentedDocumentsControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> reference, Type type, Instance declaration) {
        Date declDate = (Date) Util.get(declaration, "declarationDate");

        @SuppressWarnings("unchecked")
        Collection<Instance> dtsInvoices = Util.getCollection(declaration,
                "Dcc1InvoiceDocuments2");

        int index;
        // A null list skips the section, and an empty one opens and closes it with nothing
        // checked.
        if (dtsInvoices != null) {
            String sectionName = "Dcc1InvoiceDocuments2";
            String sectionMessagePart = " Графа 6 - Документ № ";
            beginSection(sectionName, sectionMessagePart);
            String fields = "";
            for (Instance dtsInvoice : dtsInvoices) {
                Short sortIndex = (Short) Util.get(dtsInvoice, "sortIndex");
                // A missing sortIndex is logged and replaced by 0, so such entries share index 0
                // in messages.
                if (sortIndex == null) {
                    LOG.warn("Index in Dcc1InvoiceDocuments2 is null");
                    sortIndex = 0;
                }
                index = sortIndex.intValue();
                setIndexForSection(sectionName, index);
                validateRequiredFields(dtsInvoice, fields, "ДТС-1.6.1", "PrDocumentModeCode.code",
                        "PrDocumentNumber", "PrDocumentDate");
                // The classifier check is dated by declDate, read once from the declaration before
                // the loop.
                validateClassifierCodeField(reference, type, declDate, dtsInvoice, fields, "ДТС-1.6.2",
                        "PrDocumentModeCode");
            }
            endSection(sectionName);
        }

        return errors();
    }

}
