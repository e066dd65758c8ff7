/*
 * Accumulates net and gross weight totals, additional-unit quantities and invoice cost per
 * currency over the wares of a StatDeclaration, or over a single StatWare. Before each ware is
 * summed, its wareIndex is set on a ChainNameResolver. For a declaration, it then reports the
 * totals as four kinds of notices, each registered with severity 0 and pointing at "wares.jump". A
 * single ware only adds to the totals and reports nothing.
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
     * Starts at zero, so a declaration without wares still reports totals of 0.
     */
    private BigDecimal netTotal = new BigDecimal(0);
    private BigDecimal grossTotal = new BigDecimal(0);
    private final Map<String, BigDecimal> mapAdd = new HashMap<String, BigDecimal>();
    /**
     * Keyed by currency alpha-3 code, with one cost total per currency.
     */
    private final Map<String, BigDecimal> mapCost = new HashMap<String, BigDecimal>();

    public short getControlType() {
        return 1;
    }

    public short getSeverity() {
        return 1;
    }

    public List<ControlError> validate(Map<String, Object> map, Type type, Instance inst) {
        List<ControlError> listWithErrors = new ArrayList<ControlError>();
        ChainNameResolver nameResolver = new ChainNameResolver();
        // An instance that is neither type returns an empty list.
        if (Util.instanceOf(inst, "StatDeclaration")){
            validateDeclarationPart(inst, listWithErrors, map, type, nameResolver);
        } else if (Util.instanceOf(inst, "StatWare")) {
            // A single ware is wrapped so it takes the same loop as a declaration's wares.
            Collection<Instance> wares = new ArrayList<Instance>();
            wares.add(inst);
            validateWarePart(wares, listWithErrors, map, type, nameResolver);
        }
        return listWithErrors;
    }

    private void validateDeclarationPart(Instance decl, List<ControlError> errors, 
            Map<String, Object> map, Type type, ChainNameResolver nameResolver) {
        // The "wares" set must exist before validateWarePart sets its index, and it is removed
        // again before the summary notices are registered.
        nameResolver.addSet("wares", "Товар №");
        Collection<Instance> wares = (Collection<Instance>) Util.get(decl, "wares");
        validateWarePart(wares, errors, map, type, nameResolver);
        nameResolver.delSet("wares");
        // The keys "statJava1" to "statJava4" tell the four notice kinds apart.
        registerError(errors, "Обратите внимание: Сумма нетто всех товаров составляет "
                + netTotal + " кг.", "wares.jump", "statJava1", null, nameResolver, (short) 0);
        registerError(errors, "Обратите внимание: Сумма брутто всех товаров составляет "
                + grossTotal + " кг.", "wares.jump", "statJava2", null, nameResolver, (short) 0);
        for (String code : mapAdd.keySet()) {
            BigDecimal val = mapAdd.get(code);
            registerError(errors, "Обратите внимание: Дополнительная единица измерения (№ 18) в " + code + " = " + val, "wares.jump", "statJava3", null, nameResolver, (short) 0);
        }
        for (String code : mapCost.keySet()) {
            BigDecimal val = mapCost.get(code);
            registerError(errors, "Обратите внимание: Цена всех товаров в " + code + " = " + val, "wares.jump", "statJava4", null, nameResolver, (short) 0);
        }
    }

    private void validateWarePart(Collection<Instance> wares, List<ControlError> errors, 
            Map<String, Object> map, Type type, ChainNameResolver nameResolver) {
        if (wares != null) {
            for (Instance ware : wares) {
                // A wareIndex whose text is not an integer makes Integer.valueOf throw
                // NumberFormatException.
                Integer wareIndex = Integer.valueOf(Format.c((Object) Util.get(ware, "wareIndex")));
                nameResolver.setIndexFor("wares", wareIndex);
                // sumOfValues returns the new total, which is reassigned here, while
                // sumOfQuantities updates the given map in place.
                netTotal = SumProcedures.sumOfValues(ware, netTotal, "netWeight");
                grossTotal = SumProcedures.sumOfValues(ware, grossTotal, "grossWeight");
                SumProcedures.sumOfQuantities(ware, mapAdd, "unitAdd.short", "unitAmount");
                SumProcedures.sumOfQuantities(ware, mapCost, "currencyCode.alpha3", "invoiceCost");
            }
        }
    }

}
