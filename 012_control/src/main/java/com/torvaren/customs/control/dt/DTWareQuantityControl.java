/*
 * Totals the quantity fields of the wares in a declaration and reports each total as an
 * informational message, not an error. validate walks the "wares" collection once and passes each
 * ware to the static summing helpers. Single-value totals go into one-element BigDecimal holders;
 * quantities that carry a unit of measure go into maps keyed by unit, and nested group records are
 * summed the same way. After the loop, each non-null total and each map entry becomes one
 * registerInfo message, and errors() is returned.
 */
package com.torvaren.customs.control.dt;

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

public class DTWareQuantityControl extends AbstractControl {

	/**
	 * Контроль количественных характеристик товаров
	 */
	@Override
	@SuppressWarnings({ "unchecked", "serial" })
	public List<ControlError> validate(Map<String, Object> env,
			Type declarationType, Instance declaration) {
		// The one-element arrays are mutable holders, so the static helpers can replace the
		// running total. A holder that stays null means no ware had that field, and the matching
		// message is then skipped.
		BigDecimal[] packageQuantity = new BigDecimal[1];
		BigDecimal[] grossWeight = new BigDecimal[1];
		BigDecimal[] netWeight = new BigDecimal[1];
		BigDecimal[] netWeightFree = new BigDecimal[1];
		BigDecimal[] exciseQuantity = new BigDecimal[1];
		// Each map is keyed by the unit short name, so amounts in different units are summed
		// apart. For example, 2.5 "kg" plus 3 "kg" gives kg = 5.5, while a ware measured in "l"
		// gets its own entry.
		Map<String, BigDecimal> dueQuantityMap = new HashMap<String, BigDecimal>();
		Map<String, BigDecimal> unitQuantityMap = new HashMap<String, BigDecimal>();
		Map<String, BigDecimal> goodsQuantityMap = new HashMap<String, BigDecimal>();
		Map<String, BigDecimal> goodsExciseQuantityMap = new HashMap<String, BigDecimal>();
		Map<String, BigDecimal> goodsStzQuantityMap = new HashMap<String, BigDecimal>();
		Map<String, BigDecimal> groupQuantityMap = new HashMap<String, BigDecimal>();
		Collection<Instance> wares = Util.getCollection(declaration, "wares");
		// With no wares collection there is nothing to total, and the list from errors() is
		// returned as it stands.
		if (wares == null)
			return errors();
		for (final Instance ware : wares) {
			sumOfIntegerValues(ware, packageQuantity, "pakageQuantity");
			sumOfDoubleValues(ware, grossWeight, "grossWeight");
			sumOfDoubleValues(ware, netWeight, "netWeight");
			sumOfDoubleValues(ware, netWeightFree, "netWeightNoPack");
			sumOfDoubleValues(ware, exciseQuantity, "exciseCount");
			sumOfQuantities(ware, dueQuantityMap, "unitDue.short",
					"dueQuantity");
			sumOfQuantities(ware, unitQuantityMap, "unitAdd.short",
					"unitAmount");
			sumOfQuantities(ware, goodsQuantityMap, "unit.short", "quantity");
			sumOfQuantities(ware, goodsExciseQuantityMap,
					"unitExcise.short", "exciseQuantity");
			sumOfQuantities(ware, goodsStzQuantityMap, "unitSTZ.short",
					"STZQuantity");
			Collection<Instance> goodsGroups = Util.getCollection(ware,
					"DTWareGroupInformation");
			// A ware without group information still counts toward all the totals above; only the
			// nested group loop is skipped.
			if (goodsGroups == null)
				continue;
			for (final Instance goodsGroup : goodsGroups)
				sumOfQuantities(goodsGroup, groupQuantityMap,
						"MeasureUnitQualifierName.short", "goodsQuantity");
		}
		// The message appears whenever at least one ware supplied a value, even if the values add
		// up to zero.
		if (packageQuantity[0] != null)
			registerInfo(
					"Обратите внимание: Сумма \"Количество мест\" = "
							+ Format.cc(packageQuantity[0].doubleValue()), null,
					"");
		if (grossWeight[0] != null)
			registerInfo(
					"Обратите внимание: Сумма \"Вес брутто\" в КГ = "
							+ Format.cc(grossWeight[0].doubleValue()), null, "");
		if (netWeight[0] != null)
			registerInfo(
					"Обратите внимание: Сумма \"Вес нетто\" в КГ = "
							+ Format.cc(netWeight[0].doubleValue()), null, "");
		if (netWeightFree[0] != null)
			registerInfo(
					"Обратите внимание: Сумма \"Вес нетто без упаковки\" в КГ = "
							+ Format.cc(netWeightFree[0].doubleValue()), null,
					"");
		if (exciseQuantity[0] != null)
			registerInfo(
					"Обратите внимание: Сумма \"Количество акцизных марок\" = "
							+ Format.cc(exciseQuantity[0].doubleValue()), null,
					"");
		// These loops iterate a HashMap, so the per-unit messages within one map follow no fixed
		// order.
		for (String unit : unitQuantityMap.keySet()) {
			BigDecimal quantity = unitQuantityMap.get(unit);
			registerInfo(
					"Обратите внимание: Сумма \"Дополнительная единица измерения (№ 41)\" в "
							+ unit + " = " + Format.cc(quantity.doubleValue()),
					null, "");
		}
		for (String unit : goodsQuantityMap.keySet()) {
			BigDecimal quantity = goodsQuantityMap.get(unit);
			registerInfo(
					"Обратите внимание: Сумма \"Кол-во товара в специф. ед. изм.\" в "
							+ unit + " = " + Format.cc(quantity.doubleValue()),
					null, "");
		}
		for (String unit : goodsExciseQuantityMap.keySet()) {
			BigDecimal quantity = goodsExciseQuantityMap.get(unit);
			registerInfo(
					"Обратите внимание: Сумма \"Кол-во подакцизного товара\" в "
							+ unit + " = " + Format.cc(quantity.doubleValue()),
					null, "");
		}
		for (String unit : dueQuantityMap.keySet()) {
			BigDecimal quantity = dueQuantityMap.get(unit);
			registerInfo(
					"Обратите внимание: Сумма \"Кол-во подконтрольного товара\" в "
							+ unit + " = " + Format.cc(quantity.doubleValue()),
					null, "");
		}
		for (String unit : goodsStzQuantityMap.keySet()) {
			BigDecimal quantity = goodsStzQuantityMap.get(unit);
			registerInfo(
					"Обратите внимание: Сумма \"Кол-во товара (переработка и СТЗ)\" в "
							+ unit + " = " + Format.cc(quantity.doubleValue()),
					null, "");
		}
		for (String unit : groupQuantityMap.keySet()) {
			BigDecimal quantity = groupQuantityMap.get(unit);
			registerInfo(
					"Обратите внимание: Сумма \"Кол-во товара товара по группам\" в "
							+ unit + " = " + Format.cc(quantity.doubleValue()),
					null, "");
		}
		return errors();
	}

	/**
	 * The instance is skipped if either the unit name or the quantity is null, so a quantity
	 * without a unit never reaches the map. Going through Double.toString keeps the decimal as
	 * printed: 0.1 adds exactly 0.1, not the long binary expansion that new BigDecimal(0.1) would
	 * give.
	 */
	@SuppressWarnings("boxing")
	public static void sumOfQuantities(Instance instance,
			Map<String, BigDecimal> Map, String unitName, String quantityName) {
		String nameValue = (String) Util.get(instance, unitName);
		if (nameValue == null)
			return;
		Double quantityValue = (Double) Util.get(instance, quantityName);
		if (quantityValue == null)
			return;
		BigDecimal sum = Map.get(nameValue);
		if (sum == null)
			sum = new BigDecimal(0);
		sum = sum.add(new BigDecimal(quantityValue.toString()));
		Map.put(nameValue, sum);
	}

	/**
	 * The holder is created at the first non-null value, so it stays null when every ware lacks
	 * the field.
	 */
	@SuppressWarnings("boxing")
	public static void sumOfDoubleValues(Instance instance, BigDecimal[] sum,
			String fieldName) {
		Double v = (Double) Util.get(instance, fieldName);
		if (v == null)
			return;
		if (sum[0] == null)
			sum[0] = new BigDecimal(0);
		sum[0] = sum[0].add(new BigDecimal(v.toString()));
	}

	/**
	 * This is the integer variant, used for the package count; each value is added exactly through
	 * its decimal string.
	 */
	@SuppressWarnings("boxing")
	public static void sumOfIntegerValues(Instance instance, BigDecimal[] sum,
			String fieldName) {
		Integer v = (Integer) Util.get(instance, fieldName);
		if (v == null)
			return;
		if (sum[0] == null)
			sum[0] = new BigDecimal(0);
		sum[0] = sum[0].add(new BigDecimal(v.toString()));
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
