/*
 * Validates a single ware record of a declaration. It reads the declaration date from the linked
 * declaration instance, then requires the item number and nomenclature code, checks the number's
 * range and checks the nomenclature against its classifier. Method-1 rules and position rules are
 * delegated to separate control objects, whose errors are appended to this control's list. Two
 * detail collections are then walked row by row inside named sections.
 */
package com.torvaren.customs.control.dcc1;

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

public class Dcc1WareControl extends AbstractControl {
	private static final Logger LOG = Logger.getLogger(Dcc1WareControl.class);
	
	@Override
    public List<ControlError> validate(Map<String, Object> customProcedures, Type type, Instance rootInstance) {
        // The date comes from the parent declaration rather than the ware, and is used only for
        // the classifier check.
        Instance declaration = (Instance) Util.get(rootInstance, "declaration");
        Date current = (Date) Util.get(declaration, "declarationDate");

        validateRequiredFields(rootInstance, "", "ДТС-1.Т.1",
                "wareCargoNumber", "nomenclature.code");
        if (!IsEmptyProcedures.isEmptyOrNull(rootInstance, "wareCargoNumber")) {
            // The value is cast to Short and unboxed for the comparison, so it must hold a Short.
            Short wCN = (Short) Util.get(rootInstance, "wareCargoNumber");
            // Valid numbers are 1 to 999 inclusive: 0 and 1000 are rejected, while 1 and 999 pass.
            if (wCN < 1 || wCN > 999)
                registerError("Поле \"Номер товара в ДТ\" должно содержать целое число от 1 до 999.", "wareCargoNumber", "ДТС-1.Т.2");
        }

        validateClassifierCodeField(customProcedures, type, current, rootInstance, "", "ДТС-1.Т.3", "nomenclature");

        validateWareMethod1(rootInstance, customProcedures, type);

        validateADetails(rootInstance);

        validatePositions(rootInstance, customProcedures, type);

        validateAddInfo(rootInstance);

        return errors();
    }

    //Method 1 rules
    private void validateWareMethod1(Instance rootInstance, Map<String, Object> customProcedures, Type type) {
        // A fresh control is created for each call and given this control's nameResolver, and its
        // returned errors are merged into this control's list.
        Dcc1WareMethod1Control cntr = new Dcc1WareMethod1Control();
        errors().addAll(cntr.validate(nameResolver(), customProcedures, type, rootInstance));
    }

    private void validateADetails(Instance rootInstance) {
        Collection<Instance> beans = Util.getCollection(rootInstance, "Dcc1DopInfo");
        if (beans == null)
            return;
        beginSection("Dcc1DopInfo", " Графа 11б - Строка № ");
        for (Instance instance : beans) {

            // A row without sortIndex is logged and validated under index 0.
            Short index = (Short) Util.get(instance, "sortIndex");
            if (index == null) {
                LOG.warn("Index in Dcc1DopInfo is null");
                index = 0;
            }
            setIndexForSection("Dcc1DopInfo", index);
            // The single-field variant is used with an explicit message requiring the description.
            validateRequiredField("Поле \"Доп. данные\" должно быть заполнено.", instance, "", "ДТС-1.11б-ДИ.1", "description");
        }
        endSection("Dcc1DopInfo");
    }

    public void validatePositions(Instance rootInstance, Map<String, Object> customProcedures, Type type) {
        // Position checks are delegated in the same way as the method-1 rules, appending the
        // returned errors.
        Dcc1PositionControl intf506 = new Dcc1PositionControl();
        errors().addAll(intf506.validate(nameResolver(), customProcedures, type, rootInstance));
    }

    private void validateAddInfo(Instance rootInstance) {
        Collection<Instance> beans = Util.getCollection(rootInstance, "Dcc1AdditionalInf");
        if (beans == null)
            return;
        beginSection("Dcc1AdditionalInf", " Дополнительные данные - Строка № ");
        for (Instance instance : beans) {
            Short index = (Short) Util.get(instance, "sortIndex");
            if (index == null) {
                LOG.warn("Index in Dcc1AdditionalInf is null");
                index = 0;
            }
            setIndexForSection("Dcc1AdditionalInf", index);
            // Each additional-information row must have both its position number and its text
            // filled.
            validateRequiredFields(instance, "", "ДТС-1.ДД.1", "PositionNumber", "AdditionalInformation");
        }
        endSection("Dcc1AdditionalInf");
    }
}
