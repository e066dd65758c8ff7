/*
 * Validates the wares of a declaration subject and builds a list of errors and informational
 * totals. For each ware, `validate` checks the additional unit against the nomenclature
 * classifier, checks the units of goods groups and markings against the unit classifier, adds
 * quantities into per-unit totals and collects payment sums. After the loop it matches the
 * collected payment sums against the calculation details and reports every per-unit total. Each
 * helper writes into the shared `list` and the instance maps. Only `list` is cleared per call, so
 * the totals, the caches and `exciseCount` keep growing across calls on the same instance.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class WaresControl extends CommonControl {
	/**
	 * Running total of due quantities, keyed by the unit short name. Like the other totals maps it
	 * is filled by `sumOfQuantities` and never cleared.
	 */
	private final Map<String, BigDecimal> mapDue = new HashMap<String, BigDecimal>();
	private final Map<String, BigDecimal> mapAdd = new HashMap<String, BigDecimal>();
	private final Map<String, BigDecimal> mapSpec = new HashMap<String, BigDecimal>();
	private final Map<String, BigDecimal> mapExcise = new HashMap<String, BigDecimal>();
	private final Map<String, BigDecimal> mapSTZ = new HashMap<String, BigDecimal>();
	/**
	 * Totals of goods-group quantities keyed by unit short name. These are filled in
	 * `checkDTMarkings`, not by `sumOfQuantities`.
	 */
	private final Map<String, BigDecimal> mapGroup = new HashMap<String, BigDecimal>();
	/**
	 * Cache from unit code to the classifier short name. An entry is stored only after a lookup
	 * returns exactly one classifier record.
	 */
	private final Map<String, String> mapUnits = new HashMap<String, String>();
	/**
	 * Short names already confirmed by a single classifier match. Only the presence of a key is
	 * checked, never its value.
	 */
	private final Map<String, String> mapUnitsShort = new HashMap<String, String>();
	/**
	 * Payment code (taken from `mode.code`) mapped to the summed `paymentSum` of qualifying
	 * payments across all wares.
	 */
	private final Map<String, Double> mapPayments = new HashMap<String, Double>();

	/**
	 * Returned to the caller as is, so a later call clears the list that an earlier caller still
	 * holds.
	 */
	private final List<ControlError> list = new ArrayList<ControlError>();
	private BigDecimal exciseCount = new BigDecimal(0);

	@SuppressWarnings("unused")
	public List<ControlError> validate(final Map<String, Object> context, final Type nsiType, final Instance subject) {
		// всегда возвращается один и тот же объект ошибок
		list.clear();

		// A null wares collection skips all checks, and the cleared, empty list is returned.
		Collection<Instance> col = (Collection<Instance>) Util.get(subject, "wares");
		if (col != null) {
			for (Instance ware : col) {
				// Utilization and US wares skip the unit, quantity and marking checks, but their
				// payments still go through `checkPayments` below.
				if (Util.instanceOf(ware, "DTUtilizationWare") || Util.instanceOf(ware, "DTUSWare")) {
				}
				else {
					checkUnits(ware, context, nsiType);
					sumOfQuantities(ware, mapDue, "unitDue.short", "dueQuantity");
					sumOfQuantities(ware, mapAdd, "unitAdd.short", "unitAmount");
					sumOfQuantities(ware, mapSpec, "unit.short", "quantity");
					sumOfQuantities(ware, mapExcise, "unitExcise.short", "exciseQuantity");
					sumOfQuantities(ware, mapSTZ, "unitSTZ.short", "STZQuantity");
					// Reassigned because `BigDecimal.add` returns a new object rather than
					// changing the old one.
					exciseCount = sumOfValues(ware, exciseCount, "exciseCount");

					checkDTMarkings(ware, context, nsiType);
					checkCargoMarkings(ware, context, nsiType);
				}

				checkPayments(ware);
			}

			// Payment matching runs only when at least one qualifying payment was collected and
			// `calculationDetalis` is present.
			if (!mapPayments.isEmpty()) {
				Collection<Instance> gB = (Collection<Instance>) Util.get(subject, "calculationDetalis");
				if (gB != null) {
					Map<String, Double> mapGB = new HashMap<String, Double>();
					Map<String, String> mapGBModes = new HashMap<String, String>();

					// Groups the detail records by payment code. A missing code becomes an empty
					// key and a missing sum counts as 0, so several such records merge into one
					// entry.
					for (Instance i : gB) {
						String code = Util.get(i, "payment.code") == null ? new String("") : (String) Util.get(i, "payment.code");
						Double summ = Util.get(i, "sum") == null ? new Double(0) : (Double) Util.get(i, "sum");
						String mode = Util.get(i, "mode.code") == null ? "" : (String) Util.get(i, "mode.code");

						if (mapGB.containsKey(code)) {
							Double d = mapGB.get(code) + summ;
							mapGB.remove(code);
							mapGB.put(code, d);

							// Keeps the mode of a code only while every record for that code has
							// the same mode. Otherwise the stored mode becomes empty.
							if (!mode.equals(mapGBModes.get(code))) {
								mapGBModes.remove(code);
								mapGBModes.put(code, "");
							}
						}
						else {
							mapGB.put(code, summ);
							mapGBModes.put(code, mode);
						}

					}
					for (String code : mapPayments.keySet()) {
						// Both sides are rounded to two decimals with HALF_UP before comparing.
						// For example, 10.004 and 10.0 both become 10.00 and raise no error.
						BigDecimal bG47 = new BigDecimal(mapPayments.get(code)).setScale(2, RoundingMode.HALF_UP);
						String message = "";
						ControlError er = null;

						// A code with no matching detail record produces waresControlJava1. A code
						// whose rounded sum differs produces waresControlJava2. Codes present only
						// in the details are not reported.
						if (mapGB.get(code) == null) {
							er = new ControlError();
							message = "Для платежа с кодом " + code + " в графе В должна быть указана запись с суммой платежа " + bG47.toString()
									+ ".";

							er.setMessage(message);
							er.setName("Платежи");
							er.setRule("waresControlJava1");
							er.setSeverity((short) 4);
							er.setControlType((short) 1);
							er.setParent(null);

							list.add(er);
						}
						else if (new BigDecimal(mapGB.get(code)).setScale(2, RoundingMode.HALF_UP).compareTo(bG47) != 0) {
							BigDecimal bGB = new BigDecimal(mapGB.get(code)).setScale(2, RoundingMode.HALF_UP);
							er = new ControlError();
							message = "Обратите внимание: Сумма платежа " + bGB.toString() + " для платежа с кодом " + code
									+ " не совпадает с суммой " + bG47.toString() + " в графе 47 по всем товарам.";
							er.setMessage(message);

							er.setName("Платежи");
							er.setRule("waresControlJava2");
							er.setSeverity((short) 4);
							er.setControlType((short) 1);
							er.setParent(null);

							list.add(er);
						}
					}
				}
			}

			// One informational message (control type 0) is emitted per unit key of each totals
			// map. Message order within a map follows `HashMap` iteration and is not fixed.
			ControlError er;
			for (String tmp : mapAdd.keySet()) {
				BigDecimal val = mapAdd.get(tmp);
				er = new ControlError();
				er.setMessage("Обратите внимание: Сумма \"Дополнительная единица измерения (№ 41)\" в " + tmp + " = " + val);
				er.setName("Количество товара по доп. единицам измерения (графа 41)");
				er.setRule("waresControlJava3");
				er.setSeverity((short) 4);
				er.setControlType((short) 0);
				er.setParent(null);

				list.add(er);
			}
			for (String tmp : mapGroup.keySet()) {
				BigDecimal val = mapGroup.get(tmp);
				er = new ControlError();
				er.setMessage("Обратите внимание: Сумма \"Количество товара по группам\" в " + tmp + " = " + val);
				er.setName("Количество товара по группам");
				er.setRule("waresControlJava4");
				er.setSeverity((short) 4);
				er.setControlType((short) 0);
				er.setParent(null);

				list.add(er);
			}
			for (String tmp : mapSpec.keySet()) {
				BigDecimal val = mapSpec.get(tmp);
				er = new ControlError();
				er.setMessage("Обратите внимание: Сумма \"Кол-во товара в специф. ед. изм.\" в " + tmp + " = " + val);
				er.setName("Кол-во товара в специф. ед. изм.");
				er.setRule("waresControlJava5");
				er.setSeverity((short) 4);
				er.setControlType((short) 0);
				er.setParent(null);

				list.add(er);
			}
			for (String tmp : mapExcise.keySet()) {
				BigDecimal val = mapExcise.get(tmp);
				er = new ControlError();
				er.setMessage("Обратите внимание: Сумма \"Кол-во подакцизного товара\" в " + tmp + " = " + val);
				er.setName("Кол-во подакцизного товара");
				er.setRule("waresControlJava6");
				er.setSeverity((short) 4);
				er.setControlType((short) 0);
				er.setParent(null);

				list.add(er);
			}
			for (String tmp : mapDue.keySet()) {
				BigDecimal val = mapDue.get(tmp);
				er = new ControlError();
				er.setMessage("Обратите внимание: Сумма \"Кол-во подконтрольного товара\" в " + tmp + " = " + val);
				er.setName("Кол-во подконтрольного товара");
				er.setRule("waresControlJava7");
				er.setSeverity((short) 4);
				er.setControlType((short) 0);
				er.setParent(null);

				list.add(er);
			}
			for (String tmp : mapSTZ.keySet()) {
				BigDecimal val = mapSTZ.get(tmp);
				er = new ControlError();
				er.setMessage("Обратите внимание: Сумма \"Кол-во товара (переработка и СТЗ)\" в " + tmp + " = " + val);
				er.setName("Кол-во товара (переработка и СТЗ)");
				er.setRule("waresControlJava21");
				er.setSeverity((short) 4);
				er.setControlType((short) 0);
				er.setParent(null);

				list.add(er);
			}

			// The excise mark total is reported only when it is strictly positive. A total of zero
			// or below is omitted.
			if (exciseCount.compareTo(new BigDecimal(0)) > 0) {
				er = new ControlError();
				er.setMessage("Обратите внимание: Сумма \"Количество акцизных марок\" = " + exciseCount);
				er.setName("Количество акцизных марок");
				er.setRule("waresControlJava8");
				er.setSeverity((short) 4);
				er.setControlType((short) 0);
				er.setParent(null);

				list.add(er);
			}
		}

		return list;
	}

	/**
	 * Тип контроля валидатора.
	 */

	public short getControlType() {
		// Matches the control type set on the summary messages. The per-ware errors set type 2
		// explicitly.
		return 0;
	}

	/**
	 * Уровень строгости ошибок.
	 */

	public short getSeverity() {
		return 4;
	}

	/**
	 * Adds the ware's quantity to the total for its unit short name. Nothing is added if either
	 * the unit or the quantity is null. Converting through `Double.toString` keeps the decimal
	 * form, so 0.1 plus 0.2 totals exactly 0.3 rather than carrying binary-expansion digits.
	 */
	protected void sumOfQuantities(Instance ware, Map<String, BigDecimal> map, String unitName,
			String unitQuantity) {
		String name = (String) Util.get(ware, unitName);
		if (name != null) {
			Double tmp = (Double) Util.get(ware, unitQuantity);
			if (tmp != null) {
				BigDecimal bd = map.get(name);
				if (bd == null)
					bd = new BigDecimal(0);
				bd = bd.add(new BigDecimal(tmp.toString()));
				map.put(name, bd);
			}
		}
	}
	
	/**
	 * Returns the old total unchanged when the field is null. Otherwise it returns the sum, using
	 * the same string conversion as `sumOfQuantities`.
	 */
	protected BigDecimal sumOfValues(Instance ware, BigDecimal oldValue, String fieldName) {
		Double tmp = (Double) Util.get(ware, fieldName);
		if (tmp != null)
			oldValue = oldValue.add(new BigDecimal(tmp.toString()));
		
		return oldValue;
	}

	/**
	 * Checks each goods group of the ware for unit code and short name presence and for their
	 * match with the classifier, then adds the group quantity to `mapGroup`.
	 */
	@SuppressWarnings("unchecked")
	protected void checkDTMarkings(Instance ware, Map<String, Object> context, Type nsiType) {
		ControlError er;
		Short wareIndex = (Short) Util.get(ware, "wareIndex");

		Collection<Instance> col2 = (Collection<Instance>) Util.get(ware, "DTWareGroupInformation");
		if (col2 != null) {
			String unitCode;
			String unitName;
			Integer groupIndex = 0;
			for (Instance group : col2) {
				// The group number in messages is 1-based and counts every group, including groups
				// with no quantity.
				groupIndex += 1;

				unitCode = (String) Util.get(group, "MeasureUnitQualifierName.code");
				unitName = (String) Util.get(group, "MeasureUnitQualifierName.short");
				Double groupQuantity = (Double) Util.get(group, "goodsQuantity");

				// The unit checks apply only when a quantity is given. A group with no quantity
				// raises no unit errors.
				if (groupQuantity != null) {
					if (unitCode == null) {
						er = new ControlError();
						er.setMessage("Товар №" + wareIndex + ". Группа товаров №" + groupIndex + ". Поле код единицы измерения (графа 31) должно быть заполнено, так как заполнено поле количество товара (графа 31).");
						er.setName("Группа товаров");
						er.setRule("waresControlJava10");
						er.setSeverity((short) 1);
						er.setControlType((short) 2);
						er.setParent(null);

						list.add(er);
					}

					if (unitName == null) {
						er = new ControlError();
						er.setMessage("Товар №" + wareIndex
								+ ". Группа товаров №"
								+ groupIndex
								+ ". Поле краткое наименование единицы измерения (графа 31) должно быть заполнено, так как заполнено поле количество товара (графа 31).");
						er.setName("Группа товаров");
						er.setRule("waresControlJava11");
						er.setSeverity((short) 1);
						er.setControlType((short) 2);
						er.setParent(null);

						list.add(er);
					}

					if ((unitCode != null) && (unitName != null)) {
						// Looks in the cache first. On a miss it queries the classifier with code,
						// short name and the global date as both on and off date.
						String unitName2 = mapUnits.get(unitCode);

						if (unitName2 == null) {
							Date globalDate = (Date) context.get("_global_date_");
							final TypeFactory fac = (TypeFactory) context.get("_factory_");

							Instance ex = fac.getType("UnitClassifier").newInstance();
							Util.set(ex, unitCode, "code");
							Util.set(ex, unitName, "short");
							Util.set(ex, globalDate, "onDate");
							Util.set(ex, globalDate, "offDate");

							Collection<Instance> colUnits = ((PredictableType) nsiType).filterByExample("OnOffEquals", ex).getInstances();
							// Only an exact single match is cached. Because the cache key is the
							// code alone, a later group with the same code but a different short
							// name is compared against the cached name and flagged.
							if (colUnits.size() == 1) {
								unitName2 = (String) Util.get(colUnits.iterator().next(), "short");
								mapUnits.put(unitCode, unitName2);
							}
						}
						// A failed lookup leaves `unitName2` null, so zero or several classifier
						// matches also produce waresControlJava12.
						if ((unitName2 == null) || !unitName2.equals(unitName)) {
							er = new ControlError();
							er.setMessage("Товар №" + wareIndex + ". Группа товаров №" + groupIndex + ". Данные [код и краткое наименование единицы измерения] (Графа 31) должны соответствовать классификатору.");
							er.setName("Группа товаров");
							er.setRule("waresControlJava12");
							er.setSeverity((short) 1);
							er.setControlType((short) 2);
							er.setParent(null);

							list.add(er);
						}
					}

				}

				// The group total is added whenever a short name and a quantity exist, even when
				// the code is missing or the pair fails the classifier check.
				if ((unitName != null) && (groupQuantity != null)) {
					BigDecimal bd = mapGroup.get(unitName);
					if (bd == null)
						bd = new BigDecimal(0);
					bd = bd.add(new BigDecimal(groupQuantity.toString()));
					mapGroup.put(unitName, bd);
				}
			}
		}
	}

	/**
	 * Validates each cargo marking of the ware. A missing name, quantity and unit are reported
	 * independently, so one marking can produce up to three errors.
	 */
	@SuppressWarnings("unchecked")
	protected void checkCargoMarkings(Instance ware, Map<String, Object> context, Type nsiType) {
		ControlError er;
		Short wareIndex = (Short) Util.get(ware, "wareIndex");

		Collection<Instance> col3 = (Collection<Instance>) Util.get(ware, "markings");
		if (col3 != null) {
			String groupName;
			String unitName;
			Integer groupIndex = 0;
			for (Instance group : col3) {
				groupIndex += 1;

				groupName = (String) Util.get(group, "name");
				unitName = (String) Util.get(group, "unit.short");
				Double groupQuantity = (Double) Util.get(group, "quantity");

				if (groupName == null) {
					er = new ControlError();
					er.setMessage("Товар №" + wareIndex + ". Маркировка №" + groupIndex + ". Наименование маркировки должно быть заполнено.");
					er.setName("Маркировки");
					er.setRule("waresControlJava13");
					er.setSeverity((short) 1);
					er.setControlType((short) 2);
					er.setParent(null);

					list.add(er);
				}

				if (groupQuantity == null) {
					er = new ControlError();
					er.setMessage("Товар №" + wareIndex + ". Маркировка №" + groupIndex + ". Количество должно быть заполнено.");
					er.setName("Маркировки");
					er.setRule("waresControlJava14");
					er.setSeverity((short) 1);
					er.setControlType((short) 2);
					er.setParent(null);

					list.add(er);
				}

				if (unitName == null) {
					er = new ControlError();
					er.setMessage("Товар №" + wareIndex + ". Маркировка №" + groupIndex + ". Наименование единицы измерения должно быть заполнено.");
					er.setName("Маркировки");
					er.setRule("waresControlJava15");
					er.setSeverity((short) 1);
					er.setControlType((short) 2);
					er.setParent(null);

					list.add(er);
				} else {
					// Queries the classifier by short name only, with the code left null, for
					// names not already confirmed.
					if (!mapUnitsShort.containsKey(unitName)) {
						Date globalDate = (Date) context.get("_global_date_");
						final TypeFactory fac = (TypeFactory) context.get("_factory_");

						Instance ex = fac.getType("UnitClassifier").newInstance();
						Util.set(ex, null, "code");
						Util.set(ex, unitName, "short");
						Util.set(ex, globalDate, "onDate");
						Util.set(ex, globalDate, "offDate");

						Collection<Instance> colUnits = ((PredictableType) nsiType).filterByExample("Equals", ex).getInstances();
						// Exactly one match caches the name. Zero or several matches cache
						// nothing, so the same name is queried again and reported again for each
						// later marking.
						if (colUnits.size() == 1)
							mapUnitsShort.put(unitName, "");
						else {
							er = new ControlError();
							er.setMessage("Товар №" + wareIndex + ". Маркировка №" + groupIndex + ". Краткое наименование единицы измерения должно соответствовать классификатору.");
							er.setName("Маркировки");
							er.setRule("waresControlJava16");
							er.setSeverity((short) 1);
							er.setControlType((short) 2);
							er.setParent(null);

							list.add(er);
						}
					}

				}
			}
		}
	}

	/**
	 * Collects qualifying payment sums into `mapPayments` and checks the calculation basis of
	 * payment codes 2010 and 2020 against the customs cost.
	 */
	protected void checkPayments(Instance ware) {
		ControlError er;
		Short wareIndex = (Short) Util.get(ware, "wareIndex");

		Collection<Instance> col4 = (Collection<Instance>) Util.get(ware, "payments");

		Double customsCost = (Double) Util.get(ware, "customCost");

		// Without a customs cost nothing is collected from this ware, not even the payment sums
		// used by the matching in `validate`.
		if ((customsCost != null) && col4 != null) {
			for (Instance payment : col4) {

				String code = Util.get(payment, "mode.code") == null ? new String("") : (String) Util.get(payment, "mode.code");
				String featureCode = Util.get(payment, "featureCode.code") == null ? new String("") : (String) Util.get(payment, "featureCode.code");
				Double summ = Util.get(payment, "paymentSum") == null ? new Double(0) : (Double) Util.get(payment, "paymentSum");

				String unit = Util.get(payment, "unit") == null ? new String("") : (String) Util.get(payment, "unit");

				// Only payments with a non-empty code, a positive sum and feature code ИУ or УМ
				// are added to the totals.
				if (!"".equals(code) && (summ > 0) && ((featureCode.equals("ИУ")) || (featureCode.equals("УМ")))) {
					if (mapPayments.containsKey(code)) {
						Double d = mapPayments.get(code) + summ;
						mapPayments.remove(code);
						mapPayments.put(code, d);
					}
					else
						mapPayments.put(code, summ);
				}

				if ("%".equals(unit) && (("2010".equals(code)) || ("2020".equals(code)))) {
					// The basis check is skipped when the rate equals the `Double` 3.0. A null or
					// non-Double rate lets the check run.
					if (!new Double("3").equals(Util.get(payment, "rate")) || !"%".equals(Util.get(payment, "unit"))) {
						Double basis = (Double) Util.get(payment, "basis");

						// Compares with `Double.equals`, so 1000.0 against 1000.01 is flagged. A
						// missing basis is not flagged.
						if ((basis != null) && (!customsCost.equals(basis))) {
							er = new ControlError();
							er.setMessage("Товар №" + wareIndex + ". Код вида платежа " + code + ": Основа начисления для расчета платежа не совпадает с таможенной стоимостью.");
							er.setName("Платежи");
							er.setRule("waresControlJava17");
							er.setSeverity((short) 1);
							er.setControlType((short) 2);
							er.setParent(null);

							list.add(er);
						}
					}
				}
			}
		}

	}

	/**
	 * Looks up the ware's nomenclature code in the classifier at the global date and compares the
	 * classifier's `unitCode` with the ware's additional unit code.
	 */
	protected void checkUnits(Instance ware, Map<String, Object> context, Type nsiType) {
		String unitCodeWare = (String) Util.get(ware, "unitAdd.code");
		Short wareIndex = (Short) Util.get(ware, "wareIndex");
		String code = (String) Util.get(ware, "nomenclature.code");

		Date globalDate = (Date) context.get("_global_date_");

		final TypeFactory fac = (TypeFactory) context.get("_factory_");

		Instance ex = fac.getType("NomenclatureClassifier").newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, globalDate, "onDate");
		Util.set(ex, globalDate, "offDate");

		Collection<Instance> colNoms = ((PredictableType) nsiType).filterByExample("Equals", ex).getInstances();
		// When there are zero or several matches no unit error is raised for this ware.
		if (colNoms.size() == 1) {
			String unitCodeNom = (String) Util.get(colNoms.iterator().next(), "unitCode");

			// If the nomenclature defines a unit, an empty ware unit gives waresControlJava18 and
			// a different one gives waresControlJava19. If it defines none, any non-empty ware
			// unit gives waresControlJava20.
			if (unitCodeNom != null) {
				if ((unitCodeWare == null) || (unitCodeWare.length() == 0)) {
					ControlError er = new ControlError();
					er.setMessage("Товар №" + wareIndex + ". Для графы 41 должны быть заполнены доп. единицы измерения (код " + unitCodeNom + ")");
					er.setName("Единицы измерения");
					er.setRule("waresControlJava18");
					er.setSeverity((short) 1);
					er.setControlType((short) 2);
					er.setParent(null);

					list.add(er);
				}
				else if (!unitCodeWare.equals(unitCodeNom)) {
					ControlError er = new ControlError();
					er.setMessage("Товар №" + wareIndex	+ ". Для графы 41 доп. единица измерения должна соответствовать заданной в ТНВЭД (код " + unitCodeNom + ")");
					er.setName("Единицы измерения");
					er.setRule("waresControlJava19");
					er.setSeverity((short) 1);
					er.setControlType((short) 2);
					er.setParent(null);

					list.add(er);
				}

			}
			else {
				if ((unitCodeWare != null) && (unitCodeWare.length() > 0)) {
					ControlError er = new ControlError();
					er.setMessage("Товар №" + wareIndex	+ ". Для графы 41 доп. единицы измерения не заполняются по ТНВЭД");
					er.setName("Единицы измерения");
					er.setRule("waresControlJava20");
					er.setSeverity((short) 1);
					er.setControlType((short) 2);
					er.setParent(null);

					list.add(er);
				}
			}

		}
	}
}
