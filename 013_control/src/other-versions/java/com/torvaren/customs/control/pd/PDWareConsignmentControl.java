/*
 * Validates a consignment's ware list. It registers an error when the list is empty, then opens a
 * "wares" naming section and, for each ware, sets its index and merges in the errors of a fresh
 * PDWareControl run. The section is closed in finally, so an exception from a ware check still
 * ends it.
 */
package com.torvaren.customs.control.pd;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class PDWareConsignmentControl extends AbstractControl {
    @Override
    public List<ControlError> validate(Map<String, Object> transaction, Type type, Instance wareConsigment) {
        validateWares(wareConsigment, transaction, type);
        return errors();
    }

    /**
     * 2.Контроль сведения по товарам
     *
     * @param wareConsigment
     */
    private void validateWares(Instance wareConsigment, Map<String, Object> transaction, Type type) {

        // An empty list also reaches the loop below, which then does nothing.
        if (Util.getCollectionSize(wareConsigment, "wares") == 0) {
            registerError("Сведения о товарах должны быть заполнены", "wares", "");
        }

        Collection<Instance> wares = (Collection<Instance>) Util.get(wareConsigment, "wares");
        if (wares != null) {
            beginSection("wares", "Товар № ");

            try {
                for (Instance ware : wares) {
                    Integer relIndex;
                    try {
                        // An unparsable wareIndex becomes null and then 0, so that ware is
                        // labelled with index 0 instead of aborting the walk.
                        relIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
                    } catch (NumberFormatException e) {
                        relIndex = null;
                    }
                    if (relIndex == null)
                        relIndex = 0;
                    setIndexForSection("wares", relIndex);

                    validateWare(ware, transaction, type);
                }
            } finally {
                endSection("wares");
            }
        }
    }

    /**
     * 2.Контроль сведения по товарам
     *
     * @param ware
     */
    private void validateWare(Instance ware, Map<String, Object> transaction, Type type) {
        // Passing this control's nameResolver lets the ware's messages carry the current ware
        // number. A new PDWareControl is created for each ware.
        errors().addAll(new PDWareControl().validate(nameResolver(), transaction, type, ware));
    }
}
