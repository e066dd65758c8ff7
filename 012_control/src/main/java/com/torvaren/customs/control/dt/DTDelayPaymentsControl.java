/*
 * Checks the box 48 deferred-payment rows of a declaration card and returns the errors gathered by
 * the base control. The row checks run inside a section that is opened before the loop and closed
 * after it, so each error is tagged with its row's sortIndex. When the collection is absent, no
 * check runs and only the base control's errors are returned.
 */
package com.torvaren.customs.control.dt;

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

public class DTDelayPaymentsControl extends AbstractControl {

    private final static Logger LOG = Logger.getLogger(DTDelayPaymentsControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> arguments, Type declType, Instance declCard) {

        Date dateOfDeclaration = (Date) Util.get(declCard, "declarationDate");
        Collection<Instance> DTDelayPaymentsCol = (Collection<Instance>) Util.get(declCard, "DTDelayPayments");

        if (DTDelayPaymentsCol != null) {
            beginSection("DTDelayPayments", " Графа 48 - Отсрочка платежей - Строка № ");

            for (Instance dTDelayPayment : DTDelayPaymentsCol) {
                Short index = (Short) Util.get(dTDelayPayment, "sortIndex");
                // A missing sortIndex is logged and replaced by 0, because calling shortValue() on
                // a null Short would throw a NullPointerException.
                if (index == null) {
                    LOG.warn("Index in DTDelayPayments is null");
                    index = 0;
                }

                setIndexForSection("DTDelayPayments", index.shortValue());

                // The classifier check runs only when the required PaymentMode.code check returns
                // true, so an empty code is never also checked against the classifier.
                if (validateRequiredField(dTDelayPayment, "", "ДТ.48.1", "PaymentMode.code"))
                    validateClassifierCodeField(arguments, declType, dateOfDeclaration, dTDelayPayment, "", "ДТ.48.2", "PaymentMode");

                // stageNumber is required only for rows that Util.instanceOf does not report as
                // being of type DTDelayPayments.
                if (!Util.instanceOf(dTDelayPayment, "DTDelayPayments")) {
                    validateRequiredFields(dTDelayPayment, "", "ДТ.48.3", "stageNumber");
                }
            }
            endSection("DTDelayPayments");
        }

        return errors();
    }
}
