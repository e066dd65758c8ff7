/*
 * Sums the net weight, net weight without packing, gross weight and additional-unit quantities
 * over a declaration's wares, or only over the wares whose ids are listed in the "iidst"
 * parameter. Each non-null total is registered as an info message through the base class, and
 * validate then returns errors(). The three weight totals are held in one-element arrays so that
 * the static helper can replace the sum in place. Additional quantities are grouped by unit short
 * name in a map.
 */
package com.torvaren.customs.control.st;

import com.torvaren.customs.control.common.AbstractControl;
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

public class STWareQuantityControl extends AbstractControl {

    /**
     * Slot 0 stays null until some ware has a value; a null total suppresses its message.
     */
    final BigDecimal netWeight[] = new BigDecimal[1];
    final BigDecimal netWeightNoPack[] = new BigDecimal[1];
    final BigDecimal grossWeight[] = new BigDecimal[1];
    /**
     * Keyed by unit short name, with one running total per unit.
     */
    private final Map<String, BigDecimal> mapAdd = new HashMap<String, BigDecimal>();

    public List<ControlError> validate(Map<String, Object> map, Type type, Instance in) {

        Collection<Instance> waresTrue = Util.getCollection(in, "wares");
        ArrayList<Instance> wares = new ArrayList<Instance>();
        String additionalStrToSelectedWares = "";
        // A comma-separated id list. For "12,15", wares 12 and 15 are fetched through
        // type.getInstance. A token that is not a plain number, such as " 15", makes new Long
        // throw NumberFormatException.
        String wareIds = (String) map.get("iidst");
        if (wareIds != null && !wareIds.equals("")) {
            wares.clear();
            String[] ids = wareIds.split(",");
            if (ids != null && ids.length > 0) {
                for (String idText : ids) {
                    Long wareId = new Long(idText);
                    Instance instance = type.getInstance(wareId);
                    wares.add(instance);
                }
                // Appended to every message so the totals read as covering only the selected
                // wares.
                additionalStrToSelectedWares = "по выбранным товарам";
            }
        } else {
            // With no selection, all wares of the instance are summed.
            wares.addAll(waresTrue);
        }

        if (wares != null) {
            for (Instance ware : wares) {
                sumOfDoubleValues(ware, netWeight, "netWeight");
                sumOfDoubleValues(ware, netWeightNoPack, "netWeightNoPack");
                sumOfDoubleValues(ware, grossWeight, "grossWeight");
                sumOfQuantities(ware, mapAdd, "unitAdd.short", "unitAmount");
            }

            if (netWeight[0] != null) {
                registerInfo("Обратите внимание: Сумма \"Вес нетто (№ 18)\" " +
                        additionalStrToSelectedWares + " в КГ = " + Format.cc(Double.valueOf(netWeight[0].doubleValue())), null, "");
            }
            if (netWeightNoPack[0] != null) {
                registerInfo("Обратите внимание: Сумма \"Вес нетто без упаковки (№18)\" " +
                        additionalStrToSelectedWares + " в КГ = " + Format.cc(Double.valueOf(netWeightNoPack[0].doubleValue())), null, "");
            }
            if (grossWeight[0] != null) {
                registerInfo("Обратите внимание: Сумма \"Вес брутто (№ 19)\" " +
                        additionalStrToSelectedWares + " в КГ = " + Format.cc(Double.valueOf(grossWeight[0].doubleValue())), null, "");
            }
            // Emits one message per unit, in HashMap iteration order, which is unspecified.
            for (String unitName : mapAdd.keySet()) {
                BigDecimal quantity = mapAdd.get(unitName);
                registerInfo("Обратите внимание: Сумма \"Дополнительная единица измерения (№ 20)\" " +
                        additionalStrToSelectedWares + " в " + unitName + " = " + Format.cc(Double.valueOf(quantity.doubleValue())), null, "");
            }
        }

        return errors();
    }

    /**
     * Adds the ware's Double field to sum[0], starting from zero on the first non-null value.
     * BigDecimal.valueOf goes through Double.toString, so 1.2 plus 0.3 gives exactly 1.5. A field
     * holding a non-Double fails the cast.
     */
    public static void sumOfDoubleValues(Instance ware, BigDecimal[] sum, String field) {
        Double quantity = (Double) Util.get(ware, field);
        if (quantity != null) {
            if (sum[0] == null) {
                sum[0] = BigDecimal.ZERO;
            }
            sum[0] = sum[0].
                    add(BigDecimal.valueOf(quantity.doubleValue()));
        }
    }

    /**
     * A ware is skipped unless both the unit name and the quantity are present. Two wares in unit
     * "A" with 3.0 and 2.0 end as A = 5.0.
     */
    protected void sumOfQuantities(Instance ware, Map<String, BigDecimal> map, String unitName, String unitQuantity) {
        String name = (String) Util.get(ware, unitName);
        if (name != null) {
            Double quantity = (Double) Util.get(ware, unitQuantity);
            if (quantity != null) {
                BigDecimal totalQuantity = map.get(name);
                if (totalQuantity == null) {
                    totalQuantity = BigDecimal.ZERO;
                }
                totalQuantity = totalQuantity.add(BigDecimal.valueOf(quantity.doubleValue()));
                map.put(name, totalQuantity);
            }
        }
    }

    public short getControlType() {
        return 0;
    }

    public short getSeverity() {
        return 4;
    }

}
