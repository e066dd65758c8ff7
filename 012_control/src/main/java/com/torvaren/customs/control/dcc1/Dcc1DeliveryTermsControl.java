/*
 * Checks box 3 (delivery terms) of a DCC1 declaration. An error is raised when the
 * Dcc1DeliveryTerms collection has no rows. Each row is then checked for its required terms code
 * and delivery place, and its code is checked against the classifier. Errors inside the loop are
 * reported under the section prefix plus the row's sortIndex, and errors() returns everything
 * registered during the run.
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

/**
 * Checks box 3: at least one delivery terms row, and for each row its terms code with the
 * classifier and the delivery place.
 */
public class Dcc1DeliveryTermsControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(Dcc1DeliveryTermsControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> reference, Type type, Instance declaration) {
        Date declDate = (Date) Util.get(declaration, "declarationDate");
        // A null collection is skipped below, so in that case this error is the only one reported
        // for the box.
        if (Util.getCollectionSize(declaration, "Dcc1DeliveryTerms") == 0) {
            registerError("Графа 3. Должны быть указаны условия поставки.", "Dcc1DeliveryTerms", "ДТС-1.3.0");
        }
        Collection<Instance> deliveryTerms = Util.getCollection(declaration, "Dcc1DeliveryTerms");

        if (deliveryTerms != null) {
            String sectionName = "Dcc1DeliveryTerms";
            // The section must be open before the loop so that each row error carries the "Условия
            // поставки №" prefix and the row's number; endSection closes it afterwards.
            beginSection(sectionName, " Графа 3 - Условия поставки № ");
            for (Instance deliveryTerm : deliveryTerms) {
                Short sortIndex = (Short) Util.get(deliveryTerm, "sortIndex");
                // A row without sortIndex is logged and numbered 0 rather than stopping the check.
                if (sortIndex == null) {
                    LOG.warn("Index in Dcc1DeliveryTerms is null");
                    sortIndex = 0;
                }
                setIndexForSection(sectionName, sortIndex.intValue());
                validateRequiredFields(deliveryTerm, "", "ДТС-1.3.1", "deliveryTerms.code", "DeliveryPlace");
                // The terms code is checked against the classifier as of declarationDate.
                validateClassifierCodeField(reference, type, declDate, deliveryTerm, "", "ДТС-1.3.2", "deliveryTerms");
            }
            endSection(sectionName);
        }

        return errors();
    }

}
