/*
 * Ties an expected value to a field of an Instance and tests it against the field's current value
 * with equals. The static methods combine such tests two at a time or across a list of value
 * pairs.
 */
package com.torvaren.customs.control.utils;

import com.torvaren.customs.util.Util;

import org.configurator.Instance;

public class Pair {
	
	private Instance in;
	private String mappingField;
	private Object value;
 
	public Pair(Instance in, String utilName, Object value) {
		this.in = in;
		this.mappingField = utilName;
		this.value = value;
	}
	
	/**
	 * A null expected value never matches, even when the field itself is null.
	 */
	public static boolean checkPair(Pair p) {
		if(p.value != null && p.value.equals(Util.get(p.in, p.mappingField))) {
			return true;
		}
		return false;
	}
	
	public static boolean andPairs(Pair p1, Pair p2) {
		if(checkPair(p1) && checkPair(p2))
			return true;
		return false;
	}
	
	
	public static boolean orPairs(Pair p1, Pair p2) {
		if(checkPair(p1) || checkPair(p2))
			return true;
		return false;
	}
	
	/**
	 * The arguments are already evaluated, so unlike andPairs and orPairs nothing is skipped. No
	 * arguments gives true here and false in orFunction.
	 */
	public static boolean andFunction(boolean... b) {
		for(boolean _b: b) {
			if(!_b)
				return false;
		}
		return true;
	}
	
	public static boolean orFunction(boolean... b) {
		for(boolean _b: b) {
			if(_b)
				return true;
		}
		return false;
	}
	
	public static String[] doMappingFields(String mappingField1, String mappingField2) {
		return new String[] {mappingField1, mappingField2};
	}
	
	public static Object[] doValues(Object value1, Object value2) {
		return new Object[] {value1, value2};
	}
	
	/*
		example
		Pair.orFunction(
				in, 
				"ExemptTypeCode", "goodOriginCode", 
				Pair.doValues("КК","310"), 
				Pair.doValues("ОТП","357"), 
				Pair.doValues("ОЭД","165"))
				
				BOTH FIELDS ARE READ FROM THE SAME INSTANCE
	 */
	public static boolean orFunction(Instance in, String mappingField1, String mappingField2, Object[]... values) {
		// Each array needs at least two values: the expected values for the first and the second
		// field. The search ends at the first array where both fields match.
		for(Object[] pairValues: values) {
			if(andPairs( 
					new Pair(in, mappingField1, pairValues[0]), 
					new Pair(in, mappingField2, pairValues[1])))
				return true;
		}
		return false;
	}
}
