package com.torvaren.customs.control.utils;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;

import org.configurator.Instance;

public class EqualsProcedures {

	/* isEquals - сравнивает  цифровое или алфавитно-цифровое значение на равенство */
	public static boolean isEquals(Instance in, String mappingFieldToVerify, String valueToCompare) {
		Object value = Util.get(in, mappingFieldToVerify);
		// Compares the Format.c text of the field, so values match by their formatted form. Null
		// on either side gives false.
		if( value!=null && valueToCompare!=null && valueToCompare.equals( Format.c(value) ) ) {
			return true;
		} 
		return false;
	}

	public static boolean startsWith(Instance in, String mappingFieldToVerify, String start) {
		// A null prefix gives false.
		if (start != null && Format.c((Object) Util.get(in, mappingFieldToVerify)).startsWith(start)) {
			return true;
		}
		return false;
	}

	/* isExistsAtLeastOneValue - сравнивает значение в поле с неограниченным набором значение, необходимо хотя бы одно найти */
	public static boolean isExistsAtLeastOneValue(Instance in, String mappingFieldInSet, String[] valuesToFind) {	
		// An empty list of values gives false.
		for(String valueToFind: valuesToFind) {
			if( isEquals(in, mappingFieldInSet, valueToFind) ) {	
				return true;
			}
		}
		return false;
	}

	/* isExistsAtLeastOneValueInSet - провекрка на нахождение нужных значений ХОТЯ БЫ В ОДНОМ элементе множества */
	public static boolean isExistsAtLeastOneValueInSet(Instance in, String mappingFieldInSet, String mappingSetName, String[] valuesToFind) {
		Collection<Instance> setInstances = (Collection<Instance>)Util.get(in, mappingSetName);
		// A missing or empty set gives false.
		if(setInstances!=null) {
			for(Instance setInstance: setInstances) {
				for(String valueToFind: valuesToFind) {
					if( isEquals(setInstance, mappingFieldInSet, valueToFind) ) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	/* isAllEqualsAtLeastOneValueInSet - поле каждого элемента множества должно содержать хотя бы одно из нужных значений */
	public static boolean isAllEqualsAtLeastOneValueInSet(Instance in, String mappingFieldInSet, String mappingSetName, String[] valuesToFind) {
		Collection<Instance> setInstances = (Collection<Instance>)Util.get(in, mappingSetName);
		// A missing or empty set gives false, not a vacuous true.
		if(setInstances!=null && setInstances.size()!=0) {
			for(Instance setInstance: setInstances) {
				boolean equals = false;
				for(String valueToFind: valuesToFind) {
					if( isEquals(setInstance, mappingFieldInSet, valueToFind) ) {
						equals = true;
						break;
					}
				}
				if(!equals)
					return false;
			}
			return true;
		}
		return false;
	}
	
}
