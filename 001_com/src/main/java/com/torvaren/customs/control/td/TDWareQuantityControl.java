/*
 * Sums the gross weight of every ware in "wares", and sums four kinds of ware quantity separately
 * for each unit short name. It then reports each total as an informational message. validate walks
 * the wares once and passes each ware to the two static helpers. The helpers add into the caller's
 * array and maps, and the messages are built only after the loop ends.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class TDWareQuantityControl extends AbstractControl {

    @Override
    public List<ControlError> validate(Map<String, Object> session, Type t, Instance in) {

        // One-element array so sumOfDoubleValues can replace the immutable BigDecimal in the
        // caller. It stays null until some ware has a gross weight, which is how the check below
        // knows whether to report it.
        BigDecimal[] grossWeight = new BigDecimal[1];
        // Each map is keyed by unit short name, so quantities in different units are kept apart. A
        // unit appears only if some ware had both its name and its quantity.
        Map<String, BigDecimal> mapDue = new HashMap<String, BigDecimal>();
        Map<String, BigDecimal> mapAdd = new HashMap<String, BigDecimal>();
        Map<String, BigDecimal> mapSpec = new HashMap<String, BigDecimal>();
        Map<String, BigDecimal> mapExcise = new HashMap<String, BigDecimal>();

        // With no wares collection no message is registered and errors() is returned as is.
        Collection<Instance> wares = Util.getCollection(in, "wares");
        if (wares != null) {
            for (Instance ware : wares) {

                sumOfDoubleValues(ware, grossWeight, "grossWeight");

                sumOfQuantities(ware, mapDue, "unitDue.short", "dueQuantity");
                sumOfQuantities(ware, mapAdd, "unitAdd.short", "unitAmount");
                sumOfQuantities(ware, mapSpec, "unit.short", "quantity");
                sumOfQuantities(ware, mapExcise, "unitExcise.short", "exciseQuantity");

            }

            if (grossWeight[0] != null) {
                registerInfo("Обратите внимание: Сумма \"Вес брутто\" в КГ = " + Format.cc(grossWeight[0].doubleValue()), null, "");
            }

            // HashMap key order is unspecified, so within each kind the per-unit messages can come
            // in any order. The kinds are reported in a fixed order that differs from the summing
            // order.
            for (String unit : mapAdd.keySet()) {
                BigDecimal quantity = mapAdd.get(unit);
                registerInfo("Обратите внимание: Сумма \"Дополнительная единица измерения (№ 41)\" в " + unit + " = " + Format.cc(quantity.doubleValue()), null, "");
            }

            for (String unit : mapSpec.keySet()) {
                BigDecimal quantity = mapSpec.get(unit);
                registerInfo("Обратите внимание: Сумма \"Кол-во товара в специф. ед. изм.\" в " + unit + " = " + Format.cc(quantity.doubleValue()), null, "");
            }

            for (String unit : mapExcise.keySet()) {
                BigDecimal quantity = mapExcise.get(unit);
                registerInfo("Обратите внимание: Сумма \"Кол-во подакцизного товара\" в " + unit + " = " + Format.cc(quantity.doubleValue()), null, "");
            }

            for (String unit : mapDue.keySet()) {
                BigDecimal quantity = mapDue.get(unit);
                registerInfo("Обратите внимание: Сумма \"Кол-во подконтрольного товара\" в " + unit + " = " + Format.cc(quantity.doubleValue()), null, "");
            }


        }

        return errors();
    }

    /**
     * The ware is skipped when the unit name or the quantity is null, so a unit never gets a zero
     * entry. The fields must hold a String and a Double, or the casts throw ClassCastException.
     */
    public static void sumOfQuantities(Instance in, Map<String, BigDecimal> map, String unitNameField, String unitQuantityField) {

        String name = (String) Util.get(in, unitNameField);
        if (name != null) {
            Double quantity = (Double) Util.get(in, unitQuantityField);
            if (quantity != null) {
                BigDecimal sum = map.get(name);
                if (sum == null) {
                    sum = new BigDecimal(0);
                }
                // Building from Double.toString keeps the short decimal form, so 0.1 plus 0.2 sums
                // to exactly 0.3; new BigDecimal(0.1) would carry the full binary expansion.
                sum = sum.add(new BigDecimal(quantity.toString()));
                map.put(name, sum);
            }
        }
    }

    public static void sumOfDoubleValues(Instance in, BigDecimal[] sum, String field) {
        Double quantity = (Double) Util.get(in, field);
        if (quantity != null) {
            if (sum[0] == null) {
                sum[0] = new BigDecimal(0);
            }
            sum[0] = sum[0].add(new BigDecimal(quantity.toString()));
        }
    }

    @Override
    public short getControlType() {
        return 0;
    }

    @Override
    public short getSeverity() {
        return 4;
    }

}
