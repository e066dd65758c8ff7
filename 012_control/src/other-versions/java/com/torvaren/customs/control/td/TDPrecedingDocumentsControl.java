/*
 * Checks the preceding-document entries reached from a ware. Each entry must have its document
 * number and ware number filled, and its date must not be later than the owning declaration's
 * date. Each entry is checked inside a section indexed by its sortIndex, so its errors are
 * attributed to it, and the section is closed in finally.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Графа 40 Предшествующий документ.
 */
public class TDPrecedingDocumentsControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(TDPrecedingDocumentsControl.class);

    @Override
    public List<ControlError> validate(final Map<String, Object> properties, final Type wareType,
            final Instance ware) {

        Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "TDPrecedingDocument");
        Instance decl = (Instance) Util.get(ware, "declaration");

        // If declarationDate is null, the date comparison below is skipped for every entry.
        Date declDate = (Date) Util.get(decl, "declarationDate");

        // A null collection skips the section entirely, so having no preceding documents raises no
        // error here.
        if (docs != null) {
            beginSection("TDPrecedingDocument", " Графа 40. Предшествующий документ № ");
            try {
                for (Instance doc : docs) {
                    Short index = (Short) Util.get(doc, "sortIndex");
                    // A missing sortIndex is logged and replaced by 0, so the entry's errors are
                    // reported under index 0.
                    if (index == null) {
                        LOG.error("Index in TDPrecedingDocument is null");
                        index = 0;
                    }
                    setIndexForSection("TDPrecedingDocument", index);
                    // Both fields are required and share the error code ТД.40.1.
                    validateRequiredFields(doc, "", "ТД.40.1",
                            "precedingDocumentNumber", "precedingDocumentWareNumber");

                    // Дата документа больше, чем дата ДТ
                    if (IsEmptyProcedures.isEmptyOrNull(doc, "precedingDocumentDate") == false) {
                        Date docDate = (Date) Util.get(doc, "precedingDocumentDate");
                        // after is strict, so a document dated at the same instant as the
                        // declaration passes; the null checks skip the comparison when either date
                        // is missing.
                        if (docDate != null && declDate != null && docDate.after(declDate)) {
                            registerError("Дата предшествующего документа больше, чем дата составления декларации.",
                                    "precedingDocumentDate", "ТД.40.2");
                        }
                    }
                }
            } finally {
                endSection("TDPrecedingDocument");
            }
        }

        return errors();
    }
}
