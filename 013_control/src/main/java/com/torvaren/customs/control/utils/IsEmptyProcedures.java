/*
 * Static predicates and list helpers that check whether fields or nested collections of an
 * Instance are filled in, reading each value through Util.get. Every field-based method rests on
 * isEmptyOrNull, which treats a field as empty when Util.get returns null or when Format.c of the
 * value equals "". The set checks read a field as a Collection of Instance, treat a null
 * collection as empty, and can look one level down through a parent collection. The numeric checks
 * return true for a filled value that breaks its limit or does not parse as an int, and false for
 * an empty field, so an empty field never fails them.
 */
package com.torvaren.customs.control.utils;

import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Collection;

import org.configurator.Instance;

public class IsEmptyProcedures {
	
	
	public static boolean isEmptyOrNull(Instance in, String mappingField) {
		if (Util.get(in, mappingField) == null || "".equals(Format.c(Util.get(in, mappingField)))) {
			return true;
		}
		return false;
	}

	/**
	 * Stops at the first filled field; an empty array gives false.
	 */
	public static boolean isAtLeastOneFieldNotEmpty(Instance in, String[] mappingFields) {
		
		for (String mappingField : mappingFields) {
			if (!isEmptyOrNull(in, mappingField)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Same check as isAtLeastOneFieldNotEmpty, but it takes varargs so callers can list the names
	 * directly.
	 */
	public static boolean isAtLeastOneFieldIsNotEmpty(Instance in, String ... mappingFields) {
		
		for (String mappingField : mappingFields) {
			if (!isEmptyOrNull(in, mappingField)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns false at the first empty field; with no names it returns true, the opposite of the
	 * any-filled checks.
	 */
	public static boolean allFieldsAreNotEmpty(Instance in, String ... mappingFields) {
		
		for (String mappingField : mappingFields) {
			if (isEmptyOrNull(in, mappingField)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Example with val 5: "3" gives true; "7" parses, fails the test and falls through with tmpVal
	 * set, so false; "abc" makes Integer.valueOf throw, tmpVal stays null and the result is true.
	 */
	public static boolean lessThenOrNotNumber(Instance in, String mappingField, int val) {
		if (!isEmptyOrNull(in, mappingField)) {
			String tmpFld = Format.c(Util.get(in, mappingField));
			Integer tmpVal = null;
			try {
			    tmpVal = Integer.valueOf(tmpFld);
			    if (tmpVal.intValue() < val) {
			    	return true;
			    }
			}
			catch(Exception e){
				// не число — tmpVal остаётся null
			}
			if (tmpVal == null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Mirror of lessThenOrNotNumber with a strict greater-than test; with val 10, "12" and "x"
	 * give true, while "10" and an empty field give false.
	 */
	public static boolean moreThenOrNotNumber(Instance in, String mappingField, int val) {
		if (!isEmptyOrNull(in, mappingField)) {
			String tmpFld = Format.c(Util.get(in, mappingField));
			Integer tmpVal = null;
			try {
			    tmpVal = Integer.valueOf(tmpFld);
			    if (tmpVal.intValue() > val) {
			    	return true;
			    }
			}
			catch(Exception e){
				// не число — tmpVal остаётся null
			}
			if (tmpVal == null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each bound is inclusive when its flag is set. Example with min 1 inclusive and max 10
	 * exclusive: "1" passes both tests, "10" trips the upper test since 10 >= 10, and "0" trips
	 * the lower one. A value inside the range reaches the null test with tmpVal set and returns
	 * false.
	 */
	public static boolean isNotIntegerOrNotInRange(Instance in, String mappingField, int minVal, boolean includeMinVal, int maxVal, boolean includeMaxVal) {
		if (!isEmptyOrNull(in, mappingField)) {
			String tmpFld = Format.c(Util.get(in, mappingField));
			Integer tmpVal = null;
			try {
			    tmpVal = Integer.valueOf(tmpFld);
			    if (includeMinVal) {
			    	if (tmpVal.intValue() < minVal) {
			    		return true;
			    	}
			    } else {
			    	if (tmpVal.intValue() <= minVal) {
			    		return true;
			    	}
			    }
			    if (includeMaxVal) {
			    	if (tmpVal.intValue() > maxVal) {
			    		return true;
			    	}
			    } else {
			    	if (tmpVal.intValue() >= maxVal) {
			    		return true;
			    	}
			    }
			}
			catch(Exception e){
				// не число — tmpVal остаётся null
			}
			if (tmpVal == null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The value is cast straight to Double rather than read through Format.c. The method returns
	 * true when MathUtil.getScale gives at most scale, and false for an empty field.
	 */
	public static boolean isNumberWithScale(Instance in, String mappingField, int scale) {
		if (!isEmptyOrNull(in, mappingField)) {
			Double d = (Double) Util.get(in, mappingField);
			int numOfDigits = MathUtil.getScale(d);
			if (numOfDigits <= scale) {
				return true;
			}
		}
		return false;
	}

	public static boolean isEmptySet(Instance inst, String mappingSetName) {
		Collection<Instance> set = (Collection<Instance>) Util.get(inst, mappingSetName);
		if (set != null && set.size() > 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * True only when the parent collection exists and every child's named set is empty; a missing
	 * parent gives false, while an empty parent gives true because the loop never runs.
	 */
	public static boolean isEmptySetInSet(Instance inst, String mappingParentSetName, String mappingSetName) {
		Collection<Instance> parentSet = (Collection<Instance>) Util.get(inst, mappingParentSetName);
		if (parentSet != null) {
			for (Instance in : parentSet) {
				if (!isEmptySet(in, mappingSetName)) {
					return false;
				}
			}
		} else {
			return false;
		}
		
		return true;
	}

	/**
	 * An empty array of set names gives false.
	 */
	public static boolean isAtLeastOneSetNotEmpty(Instance inst, String[] mappingSets) {
		
		for (String mappingSet : mappingSets) {
			if (!isEmptySet(inst, mappingSet)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A missing parent gives false, and so does a parent whose children hold only empty sets.
	 */
	public static boolean isAtLeastOneSetIsNotEmptyInSet(Instance inst, String mappingParentSetName, String[] mappingSets) {
		
		Collection<Instance> parentSet = (Collection<Instance>) Util.get(inst, mappingParentSetName);
		if (parentSet != null) {
			for (Instance in : parentSet) {
				if (isAtLeastOneSetNotEmpty(in, mappingSets)) {
					return true;
				}
			}
		} else {
			return false;
		}
		
		return false;
	}
	
	/**
	 * Проверяются только поля, доступные в типе экземпляра in.
	 * Если заполнено хотя бы одно поле — остальные тоже должны быть заполнены.
	 * 
	 * Если среди полей есть и заполненные, и незаполненные — возвращается массив имён
	 * незаполненных полей, в первом элементе которого — первое заполненное поле.
	 * 
	 * Иначе возвращается null
	 */
	public static String[] getRequiredFields(Instance in, String ... mappingFields) {
		// Example: with A empty, B filled and C filled, filledField becomes B and C is ignored,
		// the list is [A], and the result is [B, A].
		String filledField = null;
		ArrayList<String> arrayOfFields = new ArrayList<String>();
		for (String mappingField : mappingFields) {
			// Names rejected by Util.isAvailable for the instance's type are skipped, so they
			// neither count as filled nor get reported.
			if (Util.isAvailable(in.getType(), mappingField)) {
				if (!isEmptyOrNull(in, mappingField)) {
					if (filledField == null)
					filledField = mappingField;
				} else {
					arrayOfFields.add(mappingField);
				}
			}
		}
		
		if (filledField != null && !arrayOfFields.isEmpty()) {
			arrayOfFields.add(0, filledField);
			// The zero-length array only fixes the element type; toArray allocates a new array of
			// the right size.
			String[] result = new String[0];
			return arrayOfFields.toArray(result);
		}
		
		return null;
	}
	
	/**
	 * Returns an empty array, not null, when no field is empty.
	 */
	public static String[] getEmptyFields(Instance in, String ... mappingFields) {
		ArrayList<String> arrayOfFields = new ArrayList<String>();
		for (String mappingField : mappingFields) {
			if (Util.isAvailable(in.getType(), mappingField)) {
				if (isEmptyOrNull(in, mappingField)) {
					arrayOfFields.add(mappingField);
				}
			}
		}
		
		String[] result = new String[0];
		return arrayOfFields.toArray(result);
	}
	
	/**
	 * Unlike getEmptyFields, this has no Util.isAvailable check, so every given name goes to
	 * isEmptyOrNull.
	 */
	public static String[] getNonEmptyFields(Instance in, String ... mappingFields) {
		ArrayList<String> arrayOfFields = new ArrayList<String>();
		for (String mappingField : mappingFields) {
			if (!isEmptyOrNull(in, mappingField)) {
				arrayOfFields.add(mappingField);
			}
		}
		
		String[] result = new String[0];
		return arrayOfFields.toArray(result);
	}

}
