package com.torvaren.customs.control.neo;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * The common rules that Validate runs for every document except DT, TD, VDT, US and
 * utilization ones, before the controls of the type. No common rule is defined in this
 * application, so the control registers nothing and returns its empty error list.
 */
public class CommonRuleControl extends AbstractControl {

    @Override
    public List<ControlError> validate(Map<String, Object> classifiers, Type type, Instance in) {
        return errors();
    }
}
