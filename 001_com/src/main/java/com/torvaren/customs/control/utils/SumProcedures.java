/*
 * Sums numeric fields read from configurator Instances via Util.get into BigDecimal totals, and
 * checks such totals against a stored sum field. Null and zero values are skipped, and Double
 * values are converted through their decimal string so that binary rounding noise stays out of the
 * sum. The set variants apply the per-instance sum to every element of a collection field. The two
 * check methods compare the computed sum by value with the stored Double total, and also require
 * isEmptyOrNull to report that total as filled.
 */
package com.torvaren.customs.control.utils;

import com.torvaren.customs.util.Util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.configurator.Instance;

public class SumProcedures {
    public static boolean isSumFilledAndSumEqualsMinusPlus(String[] fieldsToVerify, int[] minusPlusIndexes, Instance in, final String mappingSumFieldToVerify) {
        // The arrays must have equal length; the assert checks this only when assertions are
        // enabled. Each mask entry is the sign or weight for the field at the same position.
        assert fieldsToVerify.length == minusPlusIndexes.length;
        BigDecimal sumOfFields = getSumOfDoubleFieldsPlusMinus(in, fieldsToVerify, minusPlusIndexes);
        Double curSum = (Double) Util.get(in, mappingSumFieldToVerify);
        // valueOf goes through the double's decimal string, the same conversion
        // getSumOfDoubleFieldsPlusMinus applies to each field.
        BigDecimal m2g16Sum = BigDecimal.valueOf((curSum == null ? 0d : curSum));

        // compareTo ignores scale, so fields 1.5 and 2.5 sum to 4.0 and equal a stored 4 or 4.0. A
        // missing total counts as 0 here, but the result is true only if isEmptyOrNull reports the
        // total field as filled.
        if (sumOfFields.compareTo(m2g16Sum) == 0 && !IsEmptyProcedures.isEmptyOrNull(in, mappingSumFieldToVerify)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSumFilledAndSumEquals(String[] fieldsToVerify, Instance in, final String mappingSumFieldToVerify) {
        // Same check without signs: every listed field counts positively.
        BigDecimal sumOfFields = getSumOfDoubleFields(in, fieldsToVerify);
        Double curSum = (Double) Util.get(in, mappingSumFieldToVerify);
        BigDecimal m2g16Sum = BigDecimal.valueOf((curSum == null ? 0d : curSum));

        if (sumOfFields.compareTo(m2g16Sum) == 0 && !IsEmptyProcedures.isEmptyOrNull(in, mappingSumFieldToVerify)) {
            return true;
        } else {
            return false;
        }
    }

    /** Прибавить значение поля double к начальной сумме.
     * @param fieldName String - имя поля instance
     * @param in экземпляр Instance c полем теоретически типа double и значением
     * @param oldValue начальное значение суммы. Используется для дальнейшего накопления
     * @return результат суммы
     */
    public static BigDecimal sumOfValues(Instance in, BigDecimal oldValue, String fieldName) {
        // oldValue must not be null. Double.toString gives the shortest decimal form, so 0.1 adds
        // exactly 0.1 rather than its binary expansion.
        Double tmp = (Double) Util.get(in,fieldName);
        if (tmp!=null) {
            oldValue = oldValue.add(new BigDecimal(tmp.toString()));
        }
        return oldValue;
    }

    /**
     * Accumulates quantities per unit name into the caller's map; for example, instances with kg
     * 1.5 and kg 2.0 leave kg=3.5. Nothing changes when the name or the quantity is null.
     */
    public static void sumOfQuantities(Instance in, Map<String, BigDecimal> map, String unitNameField, String unitQuantityField) {
        String name = (String) Util.get(in, unitNameField);
        if (name!=null) {
            Double tmp = (Double) Util.get(in, unitQuantityField);
            if (tmp!=null) {
                BigDecimal bd = map.get(name);
                if (bd==null) bd = new BigDecimal(0);
                bd = bd.add(new BigDecimal(tmp.toString()));
                map.put(name, bd);
            }
        }
    }

    @SuppressWarnings("deprecation")
	public static BigDecimal getSumOfDoubleFields(Instance in, String... mappingFields) {
        BigDecimal res = BigDecimal.ZERO;
        for (String mappingField : mappingFields) {
            // The field must hold a Double or null, since any other type throws
            // ClassCastException. An empty field list returns ZERO.
            Double number = (Double) Util.get(in, mappingField);
            if (number != null && number != 0d) {
                res = res.add(BigDecimal.valueOf(number));
            }
        }
        return res;
    }

    /** Получить сумму значений полей double по всем элементам набора.
	 * @param in экземпляр Instance c набором mappingSetName
	 * @return результат суммы
	 */
	public static BigDecimal getSumOfDoubleFieldsInSet(Instance in, String mappingSetName, String... mappingFields) {
		BigDecimal res = new BigDecimal(0);
		@SuppressWarnings("unchecked")
		Collection<Instance> setInstances = (Collection<Instance>) Util.get(in, mappingSetName);
		if (setInstances != null) {
			for (Instance setInstance : setInstances) {
				res = res.add(getSumOfDoubleFields(setInstance, mappingFields));
			}
		} else {
			return res;
		}

		return res;
	}

	public static BigDecimal getSumOfIntegerFields(Instance in, String... mappingFields) {
		BigDecimal res = new BigDecimal("0");
		for (String mappingField : mappingFields) {
			// Integer values convert to BigDecimal exactly, so no string step is needed.
			Integer number = (Integer) Util.get(in, mappingField);
			if (number != null && number != 0) {
				res = res.add(new BigDecimal(number));
			}
		}
		return res;
	}

	/** Получить сумму значений полей integer по всем элементам набора.
	 * @param in экземпляр Instance c набором mappingSetName
	 * @return результат суммы
	 */
	public static BigDecimal getSumOfIntegerFieldsInSet(Instance in, String mappingSetName, String... mappingFields) {
		BigDecimal res = new BigDecimal("0");
		@SuppressWarnings("unchecked")
		Collection<Instance> setInstances = (Collection<Instance>) Util.get(in, mappingSetName);
		if (setInstances != null) {
			for (Instance setInstance : setInstances) {
				res = res.add(getSumOfIntegerFields(setInstance, mappingFields));
			}
		} else {
			return res;
		}
		return res;
	}

	@SuppressWarnings("deprecation")
	public static BigDecimal getSumOfDoubleFieldsPlusMinus(Instance in, String[] mappingFields, int[] indexesMask){
		assert indexesMask.length == mappingFields.length;
		BigDecimal res = new BigDecimal("0");
		for(int i = 0; i< mappingFields.length; i++) {
			Double number = (Double) Util.get(in, mappingFields[i]);
			if (number!=null && number!=0d) {
				// Each value is multiplied by its mask entry: a=10.0 and b=3.5 with mask {1,-1}
				// give 6.5, and a mask entry of 0 drops the field.
				res = res.add(BigDecimal.valueOf(number).multiply(new BigDecimal(indexesMask[i])));
			}
		}
		return res;
	}
}
