/*
 * Checks one presented document attached to a ware. It climbs from the document through its ware
 * and consignment to the declaration to find the declaration date, and uses that date for the
 * document mode classifier check. It warns when the number or the date of the document is blank,
 * then returns the errors and warnings gathered on this control.
 */
package com.torvaren.customs.control.pd;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class PDPresentedDocumentsControl extends AbstractControl {
    @Override
    public List<ControlError> validate(final Map<String, Object> nameResolver, final Type type, final Instance doc) {
        Instance ware = (Instance) Util.get(doc, "ware");
        Instance wareConsignment = (Instance) Util.get(ware, "wareConsignment");
        Instance declaration = (Instance) Util.get(wareConsignment, "declaration");
        Date dateDeclaration = (Date) Util.get(declaration, "declarationDate");
        // Without a declaration date, the classifier check runs against the current moment
        // instead.
        if (dateDeclaration == null) {
            dateDeclaration = new Date();
        }

        this.validateClassifierCodeField(nameResolver, type, dateDeclaration, doc, "", "", "PrDocumentModeCode");

        Object prDocumentNumber = Util.get(doc, "prDocumentNumber");
        if (prDocumentNumber == null) {
            this.registerWarning("Обратите внимание: поле \"Номер документа\" не заполнено.", "prDocumentNumber", "");
        }
        Object prDocumentDate = Util.get(doc, "prDocumentDate");
        if (prDocumentDate == null) {
            this.registerWarning("Обратите внимание: поле \"Дата документа\" не заполнено.", "prDocumentDate", "");
        }

        return errors();
    }
}
