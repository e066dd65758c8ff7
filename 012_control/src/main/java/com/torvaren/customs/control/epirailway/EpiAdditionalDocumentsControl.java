/*
 * Validates an additional-document record in three steps: required fields, then a positional
 * structure check on the document number for one mode code, then a lookup of the mode code in its
 * classifier as of the declaration date. Each failed check calls registerError, and errors()
 * returns everything collected so far.
 */
package com.torvaren.customs.control.epirailway;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.StructureError;
import com.torvaren.customs.control.utils.StructureProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class EpiAdditionalDocumentsControl extends AbstractControl {

    @Override
    public List<ControlError> validate(Map<String, Object> ctx,
            Type type, Instance doc) {

        validateRequiredFields(doc, "",
                "", "PrDocumentModeCode.code",  "prDocumentNumber", "prDocumentDate"
                );

        String docModeCode = (String)Util.get(doc, "PrDocumentModeCode.code");

        // The structure check runs only when a number is present and the mode code is exactly
        // "01206"; any other code skips the format rule.
        if (!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber") && "01206".equals(docModeCode)) {
            StructureError error = StructureProcedures.checkStructure(ctx, doc, "prDocumentNumber", "countryTS",
                    ".", "X", "X", ".","X", "X", ".", "X", "X", ".", "X", "X", "X", ".",
                    "anyE", ".", "X", "X", "X", "X", "X", "X", ".", "X", "X", ".", "X", "X");
            if (error != null){
                registerError(error.getError() + " (Формат: «CC.XX.XX.XX.XXX.Е.XXXXXX.XX.XX», где «СС» - (BY,RU,KZ), буква «Е» - русская, или латинская, «X» - любой символ)",
                        "prDocumentNumber", "ЭПИ.44.4");
            }
        }

        // The declaration date is reached through ware, then wareConsignment, then declaration,
        // and is later used as the date for the classifier lookup.
        Instance ware = (Instance) Util.get(doc, "ware");
        Instance wareConsignment = (Instance) Util.get(ware, "wareConsignment");
        Instance decl = (Instance) Util.get(wareConsignment, "declaration");
        Date validationDate = (Date) Util.get(decl, "declarationDate");

        Instance curr = (Instance) Util.get(doc, "PrDocumentModeCode");
        ComponentAttribute attr = (ComponentAttribute) doc
                .getType()
                .getAttribute("PrDocumentModeCode");
        // Builds the lookup example as a new instance of the attribute's basis type, filled from
        // the document's current mode code value.
        curr = Util.copy(curr, attr
                .getBasisType()
                .newInstance());
        // The same declaration date is written to both onDate and offDate before the example is
        // passed to the "OnOff" filter.
        Util.set(curr, validationDate, "onDate");
        Util.set(curr, validationDate, "offDate");

        PredictableType ct = (PredictableType)curr.getType();
        // The page size of 10 does not affect the outcome, because the check only tests whether
        // the result is empty.
        ct.setPageSize(10);
        PageableCollection<Instance> col = (PageableCollection<Instance>) ct
                .filterByExample("OnOff", curr)
                .getInstances();
        if (col.size() == 0) {
            registerError("Поле \"Код вида документа\": такого значения в классификаторе не найдено.", "PrDocumentModeCode.code", "");
        }

        return errors();
    }
}
