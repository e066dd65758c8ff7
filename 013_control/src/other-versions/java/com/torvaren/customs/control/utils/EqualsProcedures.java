/*
 * Static predicates that compare the Format.c string form of an Instance field with expected
 * strings, on one instance or across the members of a collection field. isEquals is the shared
 * test that the value-list and set methods call for each candidate. It returns false whenever the
 * field value or the expected string is null. isEqualsMainPrecedingProc instead reads two code
 * fields from each item of the "wares" collection.
 */
package com.torvaren.customs.control.utils;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;

import org.configurator.Instance;

public class EqualsProcedures {
	
	public static boolean isEquals(Instance in, String mappingFieldToVerify, String valueToCompare) {
		Object value = Util.get(in, mappingFieldToVerify);
		if (value != null) {
			if (valueToCompare != null && valueToCompare.equals(Format.c(value))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null prefix gives false before the field is read.
	 */
	public static boolean startsWith(Instance in, String mappingFieldToVerify, String start) {
		if (start != null && Format.c(Util.get(in, mappingFieldToVerify)).startsWith(start)) {
			return true;
		}
		return false;
	}

	/**
	 * With an empty values array the result is false.
	 */
	public static boolean isExistsAtLeastOneValue(Instance in, String mappingFieldInSet, String[] valuesToFind) {
		
		for (String valueToFind : valuesToFind) {
			if (isEquals(in, mappingFieldInSet, valueToFind)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True as soon as any member matches any value; a missing or empty collection gives false.
	 */
	public static boolean isExistsAtLeastOneValueInSet(Instance in, String mappingFieldInSet, String mappingSetName, String[] valuesToFind) {
		Collection<Instance> setInstances = (Collection<Instance>) Util.get(in, mappingSetName);
		if (setInstances != null) {
			for (Instance setInstance : setInstances) {
				for (String valueToFind : valuesToFind) {
					if (isEquals(setInstance, mappingFieldInSet, valueToFind)) {
						return true;
					}
				}
			}
		} else {
			return false; 
		}
		
		return false;
	}
	
	/**
	 * Every member must match at least one value. With values {"A","B"}, members "A","B" give
	 * true, while "A","C" give false at the second member. An empty or missing collection also
	 * gives false.
	 */
	public static boolean isAllEqualsAtLeastOneValueInSet(Instance in, String mappingFieldInSet, String mappingSetName, String[] valuesToFind) {
		Collection<Instance> setInstances = (Collection<Instance>) Util.get(in, mappingSetName);
		if (setInstances != null && setInstances.size() != 0) {
			for (Instance setInstance : setInstances) {
				boolean equals = false;
				for (String valueToFind : valuesToFind) {
					if (isEquals(setInstance, mappingFieldInSet, valueToFind)) {
						equals = true;
						break;
					}
				}
				if (!equals) {
					return false; // Не нашли ни одного равного значения, следовательно не соответсвует бизни правилу
				}
			}
		} else {
			return false; // нет элементов, следовательно не соответсвует бизни правилу
		}
		
		return true;
	}
	
	/**
	 * Only a single ware carrying both codes matches; one ware with the main code and another with
	 * the preceding code gives false.
	 */
	public static boolean isEqualsMainPrecedingProc(Instance decl, String mainCustomsModeCode, String precedingCustomsModeCode) {
		Collection<Instance> wares = Util.getCollection(decl, "wares");
		if (wares != null) {
			for (Instance ware : wares) {
				String procedure1 = (String) Util.get(ware, "MainCustomsModeCode.code");	
				String procedure2 = (String) Util.get(ware, "PrecedingCustomsModeCode.code");	
				if (procedure1 != null && procedure2 != null && procedure1.equals(mainCustomsModeCode) && procedure2.equals(precedingCustomsModeCode)) {
					return true;
				}
			}
		} else {
			return false; 
		}
		
		return false;
	}

}
