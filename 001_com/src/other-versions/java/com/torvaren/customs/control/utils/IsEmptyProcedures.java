/*
 * Emptiness and range checks on Instance fields and on collections held in them, all read through
 * Util.get. The field checks build on isEmptyOrNull: a field is empty when it is null or when
 * Format.c renders it as an empty string. The collection checks build on isEmptySet. The last
 * three methods return the names of the matching fields instead of a boolean.
 */
package com.torvaren.customs.control.utils;

import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.configurator.Instance;

public class IsEmptyProcedures {

	/* isEmptyOrNull - проверка поля на то, что оно пустое строковое или со значением null */
	public static boolean isEmptyOrNull(Instance in, String mappingField) {
		// Every field check below reaches its field through this method, so changing this rule
		// changes them all.
		if(Util.get(in, mappingField)==null || "".equals( Format.c((Object) Util.get(in, mappingField)) ) ) {
			return true;
		}			
		return false;
	}
	
	public static boolean isAtLeastOneFieldNotEmpty(Instance in, String[] mappingFields) {	
		for(String mappingField: mappingFields) { 
			if( !isEmptyOrNull(in, mappingField) ) {			
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same as the method above but takes varargs, so fields can be listed inline. Both return
	 * false for no fields, while allFieldsAreNotEmpty returns true for none.
	 */
	public static boolean isAtLeastOneFieldIsNotEmpty(Instance in, String... mappingFields) {	
		for(String mappingField: mappingFields) { 
			if( !isEmptyOrNull(in, mappingField) ) {			
				return true;
			}
		}
		return false;
	}
	
	public static boolean allFieldsAreNotEmpty(Instance in, String... mappingFields) {	
		for(String mappingField: mappingFields) { 
			if( isEmptyOrNull(in, mappingField) ) {			
				return false;
			}
		}
		return true;		
	}	
		
	/* lessThenOrNotNumber - проверяет значение поля на то, что число < val, либо поле не число */
	public static boolean lessThenOrNotNumber(Instance in, String mappingField, int val) {
		// An empty field returns false. Text that Integer.valueOf rejects, such as "abc" or "5.0",
		// leaves tmpVal null and returns true. A parsed number returns true only when below val:
		// with val 10, "5" is true and "12" is false.
		if(!isEmptyOrNull(in, mappingField)) {
			String tmpFld = Format.c( (Object) Util.get(in, mappingField) );
			Integer tmpVal = null;
			try { tmpVal = Integer.valueOf(tmpFld); if( tmpVal.intValue()<val ) { return true; } } catch (Exception e) {};
			if( tmpVal==null ) { return true; }
		}
		return false;	
	}
	
	/* moreThenOrNotNumber - проверяет значение поля на то, что число > val, либо поле не число */
	public static boolean moreThenOrNotNumber(Instance in, String mappingField, int val) {
		if(!isEmptyOrNull(in, mappingField)) {
			String tmpFld = Format.c( (Object) Util.get(in, mappingField) );
			Integer tmpVal = null;
			try { tmpVal = Integer.valueOf(tmpFld); if( tmpVal.intValue()>val ) { return true; } } catch (Exception e) {};
			if( tmpVal==null ) { return true; }
		}
		return false;
	}	
	
	/**
	 * The include flags decide whether each bound itself is allowed. With minVal 1 included and
	 * maxVal 10 excluded, "1" gives false while "0" and "10" give true. An empty field gives false
	 * and non-integer text gives true.
	 */
	public static boolean isNotIntegerOrNotInRange(Instance in, String mappingField, int minVal, boolean includeMinVal, int maxVal, boolean includeMaxVal) {
		if(!isEmptyOrNull(in, mappingField)) {
			String tmpFld = Format.c( (Object) Util.get(in, mappingField) );
			Integer tmpVal = null;
			try {
				tmpVal = Integer.valueOf(tmpFld); 
				if(includeMinVal) {
					if( tmpVal.intValue()<minVal ) { 
						return true; 
					} 
				} else {
					if( tmpVal.intValue()<=minVal ) { 
						return true; 
					}
				}
				if(includeMaxVal) {
					if( tmpVal.intValue()>maxVal ) {
						return true; 
					}
				} else {
					if( tmpVal.intValue()>=maxVal ) {
						return true; 
					}
				}	
			} catch (Exception e) {};
			if( tmpVal==null ) { 
				return true; 
			}
		}
		return false;
	}	
	
	public static boolean isNumberWithScale(Instance in, String mappingField, int scale) {
		if(!isEmptyOrNull(in, mappingField)) {		
			// The field must hold a Double. The result is true when MathUtil.getScale of it is at
			// most scale, and an empty field gives false.
			Double d = (Double)Util.get(in, mappingField);
			int numOfDigits = MathUtil.getScale(d);
			if( numOfDigits <= scale ) {
				return true;
			}
		}
		return false;		
	}
	
	/* проверка множества на пустоту */
	public static boolean isEmptySet(Instance inst, String mappingSetName) {
		Collection<Instance> set = (Collection<Instance>)Util.get(inst, mappingSetName);
		if( set != null && set.size()>0 )
			return false;
		return true;
	}
		
	/* проверка множества на пустоту во множестве */
	public static boolean isEmptySetInSet(Instance inst, String mappingParentSetName, String mappingSetName) {
		// A missing parent collection gives false, while an empty one gives true because no child
		// holds a non-empty set.
		Collection<Instance> parentSet = (Collection<Instance>)Util.get(inst, mappingParentSetName);
		if(parentSet!=null) {
			for(Instance in: parentSet) {
				if( !isEmptySet(in, mappingSetName) ) 
					return false; 
			}
			return true;
		}
		return false;			
	}

	/* Проверка на то, что одно из множеств не пустое */
	public static boolean isAtLeastOneSetNotEmpty(Instance inst, String[] mappingSets) {	
		for(String mappingSet: mappingSets) { 
			if( !isEmptySet(inst, mappingSet) ) {			
				return true;
			}
		}
		return false;
	}	
	
	/* Проверка на то, что одно из множеств во множестве не пустое */
	public static boolean isAtLeastOneSetIsNotEmptyInSet(Instance inst, String mappingParentSetName, String[] mappingSets) {
		// A missing parent collection gives false, the same result as when every child's listed
		// collections are empty.
		Collection<Instance> parentSet = (Collection<Instance>)Util.get(inst, mappingParentSetName);
		if(parentSet!=null) {
			for(Instance in: parentSet) {
				if( isAtLeastOneSetNotEmpty(in, mappingSets) ) {
					return true;
				}
			}
			return false;
		}
		return false;
	}	
	
	/* это функция для СВЯЗАННЫХ между собой полей
	 * Если хотя бы одно из полей заполнено, а другие пустые, возвращает
	 * первое заполненное поле, а за ним пустые; иначе null.
	 * Поля, отсутствующие в типе, пропускаются 
	 * */
	public static String[] getRequiredFields(Instance in, String... mappingFields) {
		// Only the first filled field is kept, and later filled ones are dropped. With fields a, b
		// and c all in the type, a empty, b filled and c empty gives {b, a, c}. All filled or all
		// empty gives null.
		String filledField = null;
		ArrayList<String> arrayOfFields = new ArrayList<String>();
		for(String mappingField: mappingFields) {
			if( Util.isAvailable(in.getType(), mappingField) ) { 
				if( !isEmptyOrNull(in, mappingField) ) {			
					if (filledField == null) {
						filledField = mappingField;
					}
				} else {
					arrayOfFields.add(mappingField);
				}
			}
		}

		if (filledField != null && !arrayOfFields.isEmpty()) {
			arrayOfFields.add(0, filledField);
			String[] stockArr = new String[0];
			return arrayOfFields.toArray(stockArr);
		} else {
			return null;
		}
	}
	
	/* это функция для НЕсвязанных между собой полей
	 * возвращает пустые поля из тех, что есть в типе
	 */
	public static String[] getEmptyFields(Instance in, String... mappingFields) {
		ArrayList<String> arrayOfFields = new ArrayList<String>();
		for(String mappingField: mappingFields) { 
			if( Util.isAvailable(in.getType(), mappingField) ) { 
				if( isEmptyOrNull(in, mappingField) ) {			
					arrayOfFields.add(mappingField);
				}
			}
		}
		// The result is never null; when no field is empty it is an empty array.
		String[] stockArr = new String[0];
		return arrayOfFields.toArray(stockArr);
	}
	
	public static String[] getNonEmptyFields(Instance in, String... mappingFields) {
		ArrayList<String> arrayOfFields = new ArrayList<String>();
		// Unlike getEmptyFields, this does not check Util.isAvailable, so every listed field is
		// tested directly.
		for(String mappingField: mappingFields) {
			if(!isEmptyOrNull(in, mappingField)) {			
					arrayOfFields.add(mappingField);
			}
		}
		String[] stockArr = new String[0];
		return arrayOfFields.toArray(stockArr);
	}
}
