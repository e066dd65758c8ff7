/*
 * Warns, once for each special requirement the classifier returns for the ware's nomenclature
 * code, main customs mode and declaration date, that box 31 must list that requirement under
 * number 1.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.requirements.TSSpecialRequirement;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль графы 31 ДТ
 *
 */
public class DTSpecialRequirementsControl extends AbstractControl {
    @Override
    public List<ControlError> validate(Map<String, Object> control, Type instanceType, Instance root) {

        // Nothing is checked when the nomenclature code is empty or missing. The declaration date
        // may be null and is passed on unchanged.
        if (!IsEmptyProcedures.isEmptyOrNull(root, "nomenclature.code")) {
            Date declarationDate = (Date) Util.get(root, "declaration.declarationDate");
            String code = (String) Util.get(root, "nomenclature.code");
            String MainCustomsModeCode = (String) Util.get(root, "MainCustomsModeCode.code");
            List<TSSpecialRequirement> specialRequirements = (List) ClassifierProcedures.getSpecialRequirements(control, code,
                    MainCustomsModeCode, declarationDate);

            // One warning is added per returned requirement, each on nomenclature.code under
            // ДТ.33-СТ.1; a null list adds nothing.
            if (specialRequirements != null) {
                for (TSSpecialRequirement req : specialRequirements) {
                    registerWarning("Товар относится к категории товаров, для которых в графе 31 под номером 1 " +
                            "должны быть указаны следующие сведения: " + req.getRequirement(), "nomenclature.code", "ДТ.33-СТ.1");
                }
            }
        }

        return errors();
    }
}
