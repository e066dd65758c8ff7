/*
 * Checks box 11 (preceding documents) for one ware of a VDT declaration. validate reads the ware's
 * parent declaration and its date, then walks the ware's VDTPrecedingDoc collection inside a
 * section indexed by each document's sortIndex. Required fields are checked according to document
 * kind, and the errors() collection is returned.
 */
package com.torvaren.customs.control.vdt;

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

public class VDTPrecedingDocumentsControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(VDTPrecedingDocumentsControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> context, Type fc, Instance ware) {

        Instance declaration = (Instance) Util.get(ware, "declaration");
        Date declDate = (Date) Util.get(declaration, "declarationDate");

        validatePrecedingDocumentsPart(context, fc, ware, declaration, declDate);

        return errors();
    }

    /**
     * Графа 11 Предшествующие документы
     */
    protected void validatePrecedingDocumentsPart(Map<String, Object> context, Type fc, Instance in, Instance declaration, Date date) {

        Collection<Instance> docs = Util.getCollection(in, "VDTPrecedingDoc");

        if (!IsEmptyProcedures.isEmptySet(in, "VDTPrecedingDoc")) {
            beginSection("VDTPrecedingDoc", " Графа 11 - Предшествующий документ № ");

            for (Instance doc : docs) {
                // sortIndex is cast to Short; a missing value is logged and replaced by 0, so a
                // section index is still set for that document.
                Short index = (Short) Util.get(doc, "sortIndex");

                if (index == null) {
                    LOG.warn("Index in VDTPrecedingDoc is null");
                    index = (short) 0;
                }

                setIndexForSection("VDTPrecedingDoc", index.shortValue());

                validatePrecedingDocument(context, fc, doc, date);
            }

            endSection("VDTPrecedingDoc");
        }
    }

    private void validatePrecedingDocument(Map<String, Object> context, Type fc, Instance precedingDocument, Date date) {

        String section = "";
        final String[] CARGO_CUSTOMS_CODES = {"09013", "09035"};

        // Further fields are checked only when the kind code is filled. Kinds 09013 and 09035
        // require the registration customs code, date and document id. Kind 10060 requires EPIId
        // instead, under the same code ВДТ.11.6, and any other kind needs nothing more.
        if (validateRequiredField(precedingDocument, section, "ВДТ.11.3", "docKindCode.code")) {
            if (Util.isExistsAtLeastOneValue(precedingDocument, "docKindCode.code", CARGO_CUSTOMS_CODES)) {
                validateRequiredField(precedingDocument, section, "ВДТ.11.4", "regNumCustomsCode");
                validateRequiredField(precedingDocument, section, "ВДТ.11.5", "regNumDate");
                validateRequiredField(precedingDocument, section, "ВДТ.11.6", "regNumDocId");
            }else if(Util.isEquals(precedingDocument, "docKindCode.code", "10060")){
                validateRequiredField(precedingDocument, section, "ВДТ.11.6", "EPIId");
            }
        }
    }
}
