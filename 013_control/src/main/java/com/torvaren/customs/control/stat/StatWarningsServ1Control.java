/*
 * Reports declaration-wide totals as notices. For a StatDeclaration it walks the wares, adding net
 * and gross weight into running fields and per-unit and per-currency sums into two maps, then
 * registers one notice for each total and each map entry. For a StatWare the same summing runs on
 * that single ware, but nothing is reported. The totals live in instance fields and are never
 * reset here, so repeated validate calls on one object keep adding to them.
 */
package com.torvaren.customs.control.stat;

import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class StatWarningsServ1Control extends CommonControl {

    /**
     * Running sums that start at zero and are replaced on each ware with the result of
     * SumProcedures.sumOfValues over netWeight or grossWeight.
     */
    private BigDecimal netTotal = new BigDecimal(0);
    private BigDecimal grossTotal = new BigDecimal(0);
    /**
     * Keyed by the ware's unitAdd.short code and filled from unitAmount. Notices follow HashMap
     * iteration order, which is unspecified.
     */
    private final Map<String, BigDecimal> mapAdd = new HashMap<>();
    /**
     * Keyed by currencyCode.alpha3 and filled from invoiceCost, giving one price notice per
     * currency key.
     */
    private final Map<String, BigDecimal> mapCost = new HashMap<>();

    @Override
    public short getControlType() {
        return 1;
    }

    @Override
    public short getSeverity() {
        return 1;
    }

    @Override
    public List<ControlError> validate(Map<String, Object> transaction, Type type, Instance inst) {
        // The error list is new for each call, while the totals above carry over between calls.
        List<ControlError> listWithErrors = new ArrayList<>();
        ChainNameResolver nameResolver = new ChainNameResolver();
        // An instance of neither type yields an empty list.
        if (Util.instanceOf(inst, "StatDeclaration")) {
            validateDeclarationPart(inst, listWithErrors, transaction, type, nameResolver);
        } else if (Util.instanceOf(inst, "StatWare")) {
            Collection<Instance> wares = new ArrayList<>();
            wares.add(inst);
            validateWarePart(wares, listWithErrors, transaction, type, nameResolver);
        }
        return listWithErrors;
    }

    private void validateDeclarationPart(Instance decl, List<ControlError> errors, Map<String, Object> transaction, Type type, ChainNameResolver nameResolver) {
        // The "wares" set must exist before validateWarePart calls setIndexFor on it. It is
        // removed before the notices below are registered.
        nameResolver.addSet("wares", "Товар №");
        Collection<Instance> wares = (Collection<Instance>) Util.get(decl, "wares");
        validateWarePart(wares, errors, transaction, type, nameResolver);
        nameResolver.delSet("wares");

        // Each notice has severity 0, its own code (statJava1 to statJava4) and the target
        // wares.jump. Concatenation uses BigDecimal.toString, so a sum with scale 2 prints as, for
        // example, "15.50".
        registerError(errors, "Обратите внимание: Сумма нетто всех товаров составляет " + netTotal + " кг.", "wares.jump", "statJava1", null, nameResolver, (short) 0);
        registerError(errors, "Обратите внимание: Сумма брутто всех товаров составляет " + grossTotal + " кг.", "wares.jump", "statJava2", null, nameResolver, (short) 0);
        for (String code : mapAdd.keySet()) {
            BigDecimal val = mapAdd.get(code);
            registerError(errors, "Обратите внимание: Дополнительная единица измерения (№ 18) в " + code + " = " + val, "wares.jump", "statJava3", null, nameResolver, (short) 0);
        }
        for (String code : mapCost.keySet()) {
            BigDecimal val = mapCost.get(code);
            registerError(errors, "Обратите внимание: Цена всех товаров в " + code + " = " + val, "wares.jump", "statJava4", null, nameResolver, (short) 0);
        }
    }

    private void validateWarePart(Collection<Instance> wares, List<ControlError> errors, Map<String, Object> transaction, Type type, ChainNameResolver nameResolver) {
        // A null ware collection leaves every total unchanged.
        if (wares != null) {
            for (Instance ware : wares) {
                // A non-numeric wareIndex makes Integer.valueOf throw NumberFormatException, which
                // nothing here catches.
                Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
                nameResolver.setIndexFor("wares", wareIndex);
                netTotal = SumProcedures.sumOfValues(ware, netTotal, "netWeight");
                grossTotal = SumProcedures.sumOfValues(ware, grossTotal, "grossWeight");
                SumProcedures.sumOfQuantities(ware, mapAdd, "unitAdd.short", "unitAmount");
                SumProcedures.sumOfQuantities(ware, mapCost, "currencyCode.alpha3", "invoiceCost");
            }
        }
    }
}
