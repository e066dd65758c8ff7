/*
 * Checks the deferred payment rows (box 48) of a customs declaration. Each row must have a payment
 * mode code, and a present code is then checked against a classifier. Rows are checked inside one
 * section keyed by DTDelayPayments, each row's sortIndex is set before its checks, and the
 * collected errors are returned.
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

/**
 * Формализованно-логический контроль отсрочки платежей (графа 48) таможенной декларации
 */
public class DTDelayPaymentsControl extends AbstractControl {

    /**
     * Класс, обеспечивающий вывод в файл журнала
     */
    private static final Logger LOG = Logger.getLogger(DTDelayPaymentsControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance decl) {
        Date declarationDate = Util.get(decl, "declarationDate");
        @SuppressWarnings("unchecked")
        Collection<Instance> col = Util.get(decl, "DTDelayPayments");
        // Only null skips the section. An empty collection still opens and closes it without
        // checking any row.
        if (col != null) {
            beginSection("DTDelayPayments", " Графа 48 - Отсрочка платежей - Строка № ");
            for (Instance in : col) {
                Short index = Util.get(in, "sortIndex");
                if (index == null) {
                    LOG.warn("Index in DTDelayPayments is null");
                    index = 0;
                }
                setIndexForSection("DTDelayPayments", index);
                
                // The classifier check runs only when validateRequiredField returns true, so a row
                // without a code gets just the ДТ.48.1 result. declarationDate is passed on even
                // when it is null.
                if (validateRequiredField(in, "", "ДТ.48.1", "PaymentMode.code")) {
                    validateClassifierCodeField(context, type, declarationDate, in, "", "ДТ.48.2", "PaymentMode");
                }
            }
            endSection("DTDelayPayments");
        }
        return errors();
    }

}
