package com.torvaren.customs.control.st;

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

/**
 * <ul>
 * <li>Сумма <b>Вес нетто (№ 18)</b> в КГ</li>
 * <li>Сумма <b>Вес нетто без упаковки (№ 18)</b> в КГ</li>
 * <li>Сумма <b>Вес брутто (№ 19)</b> в КГ</li>
 * <li>Сумма <b>Дополнительная единица измерения (№ 20)</b></li>
 * </ul>
 */
public class STWareQuantityControl extends AbstractControl {

	// вес нетто (№ 18)
	final BigDecimal[] netWeight = new BigDecimal[1];

	// вес нетто без упаковки (№ 18)
	final BigDecimal[] netWeightNoPack = new BigDecimal[1];

	// вес брутто (№ 19)
	final BigDecimal[] grossWeight = new BigDecimal[1];

	// дополнительное количество (№ 20)
	private final Map<String, BigDecimal> mapAdd = new HashMap<String, BigDecimal>();

	/**
	 * Sums the weights and extra quantities of all wares and reports each total as an info
	 * message. Without a wares collection nothing is reported.
	 */
	@Override
	public List<ControlError> validate(Map<String, Object> context, Type type, Instance sD) {
		Collection<Instance> wares = Util.getCollection(sD, "wares");
		if (wares != null) {
			for (Instance ip : wares) {
				sumOfDoubleValues(ip, netWeight, "netWeight");
				sumOfDoubleValues(ip, netWeightNoPack, "netWeightNoPack");
				sumOfDoubleValues(ip, grossWeight, "grossWeight");
				sumOfQuantities(ip, mapAdd, "unitAdd.short", "unitAmount");
			}
			// A null total means no ware had this weight, so no message is shown. A total of zero
			// is still reported.
			if (netWeight[0] != null)
				registerInfo("Обратите внимание: Сумма \"Вес нетто (№ 18)\" в КГ = "
						+ Format.cc(netWeight[0].doubleValue()), null, "");
			if (netWeightNoPack[0] != null)
				registerInfo("Обратите внимание: Сумма \"Вес нетто без упаковки (№18)\" в КГ = "
						+ Format.cc(netWeightNoPack[0].doubleValue()), null, "");
			if (grossWeight[0] != null)
				registerInfo("Обратите внимание: Сумма \"Вес брутто (№ 19)\" в КГ = "
						+ Format.cc(grossWeight[0].doubleValue()), null, "");
			// HashMap keeps no fixed order, so the per-unit messages may come out in any order.
			for (String key : mapAdd.keySet()) {
				BigDecimal value = mapAdd.get(key);
				registerInfo("Обратите внимание: Сумма \"Дополнительная единица измерения (№ 20)\" в " + key + " = "
						+ Format.cc(value.doubleValue()), null, "");
			}
		}
		return errors();
	}

	@Override
	public short getControlType() {
		return 0;
	}

	@Override
	public short getSeverity() {
		return 4;
	}

	/**
	 * суммарное значение
	 * 
	 * @param instance
	 *            {@link Instance}
	 * @param sum
	 *            накопитель значения
	 * @param attrName
	 *            имя атрибута
	 */
	public static void sumOfDoubleValues(Instance instance, BigDecimal[] sum, String attrName) {
		// The attribute must hold a Double or be null, or the cast throws ClassCastException.
		// valueOf goes through the double's decimal string, so adding 0.1 and 0.2 gives exactly
		// 0.3.
		Double value = (Double) Util.get(instance, attrName);
		if (value != null) {
			// The sum stays null until the first non-null value, which keeps "no data" apart from
			// a real zero.
			if (sum[0] == null)
				sum[0] = BigDecimal.ZERO;
			sum[0] = sum[0].add(BigDecimal.valueOf(value.doubleValue()));
		}
	}

	/**
	 * суммарное количество
	 * 
	 * @param instance
	 *            {@link Instance}
	 * @param mapSum
	 *            суммарное количество по единице измерения
	 * @param nameUnit
	 *            имя атрибута единицы измерения
	 * @param nameSum
	 *            имя атрибута количества
	 */
	protected void sumOfQuantities(Instance instance, Map<String, BigDecimal> mapSum, String nameUnit,
			String nameSum) {
		// Quantities are summed per unit name. A ware without a unit or without an amount adds
		// nothing and creates no map entry.
		String unit = (String) Util.get(instance, nameUnit);
		if (unit != null) {
			Double value = (Double) Util.get(instance, nameSum);
			if (value != null) {
				BigDecimal add = mapSum.get(unit);
				if (add == null) {
					add = BigDecimal.ZERO;
				}
				add = add.add(BigDecimal.valueOf(value.doubleValue()));
				mapSum.put(unit, add);
			}
		}
	}

}
