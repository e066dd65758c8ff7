/*
 * Validates a preceding-document record by requiring its number and date, using the shared
 * required-field check from the base class, and returns any collected errors.
 */
package com.torvaren.customs.control.epirailway;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class EpiPrecedingDocumentControl extends AbstractControl {

    @Override
    public List<ControlError> validate(Map<String, Object> ctx,
            Type type, Instance ware) {

        validateRequiredFields(ware, "",
                "", "precedingDocumentNumber", "precedingDocumentDate"
        );

        return errors();
    }
}
