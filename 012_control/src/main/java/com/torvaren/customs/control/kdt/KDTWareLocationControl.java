package com.torvaren.customs.control.kdt;

import com.torvaren.customs.control.dt.DTWareLocationControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль КДТ: Графа 30. Правила графы 30 ДТ; записи классификаторов проверяются на дату
 * применения курсов КДТ.
 */
public class KDTWareLocationControl extends DTWareLocationControl {

    @Override
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance declaration) {
        // The date falls back from applyRateDate to DTdeclarationDate and then to
        // declarationDate, as in KDTDeclarationControl.
        Date applyRateDate = (Date) Util.get(declaration, "applyRateDate");
        if (applyRateDate == null) applyRateDate = (Date) Util.get(declaration, "DTdeclarationDate");
        if (applyRateDate == null) applyRateDate = (Date) Util.get(declaration, "declarationDate");
        validateWareLocationPart(context, type, declaration, applyRateDate);
        return errors();
    }
}
