package com.torvaren.customs.activity.imports.xml.kdt;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.Attributes;

public class HandlerForNewScheme extends Handler{

	private static Map<String, Clazz> mapAddGoodsMeasure1;
	private static Map<String, Clazz> mapAddGoodsMeasure2;
	private static Map<String, Clazz> mapAddGoodsMeasure3;
	private static Map<String, Clazz> mapProcessingProduct1;
	private static Map<String, Clazz> mapProcessingProduct2;
	private static Map<String, Clazz> mapProcessingProduct3;
	private static Map<String, Clazz> mapQuotaMeasureReminder1;
	private static Map<String, Clazz> mapQuotaMeasureReminder2;
	boolean haveAttribute;
	short countAddGoodsMeasure = 0;

	private void set(String obj, String id) {
		Util.set(currentInstance, obj, id);
	}
	
	private void set(Class clazz, String obj, String id) {
		Util.set(currentInstance, Format.b(clazz, obj), id);
	}
	
	public Collection<Instance> getCollection(Instance i, String p){
		return (Collection<Instance>) Util.get(i, p);
	}
	
	public Instance getInstance(){
		return currentInstance;
	}
	
	/**
	 * Keys are "element@attribute"; attributes missing from the map are skipped. Null attributes
	 * return null and leave haveAttribute unchanged.
	 */
	private Map<Clazz, StringBuffer> getAttribute(Attributes atts,
			Map<String, Clazz> map, String elementName) {
		Map<Clazz, StringBuffer> result = null;
		Clazz clazzAttribute = null;
		StringBuffer curBufAttr = null;
		if (atts != null) {
			result = new HashMap<Clazz, StringBuffer>();
			for (int i = 0; i < atts.getLength(); i++) {
				String qualifiedName = atts.getQName(i);
				clazzAttribute = map.get(elementName + "@" + qualifiedName);
				if ("scaleNumber".equals(qualifiedName) && clazzAttribute != null) {
					curBufAttr = getGradeAttribute(clazzAttribute, atts,
							qualifiedName);
				} else {
					curBufAttr = clazzAttribute != null ? new StringBuffer("")
							.append(atts.getValue(qualifiedName)) : null;
				}
				if (clazzAttribute != null) {
					result.put(clazzAttribute, curBufAttr);
				}
			}
			haveAttribute = result.size() > 0;
			return result;
		}
		return result;

	}
	
	private void getMappingSet(String setName){
		// The set is read from the parent before currentInstance is replaced by the new child.
		Collection<Instance> col = getCollection(currentInstance, setName);
		currentInstance = Util.getAttributeType(currentInstance.getType(), setName).newInstance();
		nodes.add(currentInstance);
		col.add(currentInstance);
		// sortIndex is the child's 1-based position in the set.
		set (Short.class, new StringBuilder().append(col.size()).toString(),"sortIndex" );
		currentInstance.store();
	}
	
	private StringBuffer getGradeAttribute(Clazz clazzAttribute,
			Attributes atts, String qualifiedName) {
		// scaleNumber n becomes 10^n as an integer string, so "3" gives "1000"; a negative n
		// rounds to "0". A non-numeric value throws NumberFormatException.
		StringBuffer sb = new StringBuffer("")
				.append((int) Math.round(Math.pow(10, Integer.parseInt(atts
						.getValue(qualifiedName)))));
		return sb;
	}
	
	private void setCountryDigitCodeShortName(String prop){
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance,prop + ".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		PredictableType oracleType = (PredictableType) type;
		Collection<Instance> col = oracleType.filterByExample("OnOff", ex).getInstances();
		// Code and short name are copied only when exactly one classifier row matches; zero or
		// several matches leave them as they are.
		if(col.size() == 1){
			String code = (String) Util.get(col.iterator().next(), "code");
			String shortName =  (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, code, prop + ".code");
			Util.set(currentInstance, shortName, prop + ".short");
		}
	}
	
	private Map<String, Clazz> getMapByNumber(){
		// Counts other than 1 to 3 fall back to the first map.
		switch(countAddGoodsMeasure){
		case 1:
			return mapAddGoodsMeasure1;
		case 2:
			return mapAddGoodsMeasure2;
		case 3:
			return mapAddGoodsMeasure3;
		default:
			return mapAddGoodsMeasure1;
		}
	}
	
	private Map<String, Clazz> getProcessingMapByNumber(int count){
		switch(count){
		case 1:
			return mapProcessingProduct1;
		case 2:
			return mapProcessingProduct2;
		case 3:
			return mapProcessingProduct3;
		default:
			return mapProcessingProduct1;
		}
	}
	
	private Map<String, Clazz> getQuotaMapByNumber(int count){
		// Counts other than 1 or 2 fall back to the first map.
		switch(count){
		case 1:
			return mapQuotaMeasureReminder1;
		case 2:
			return mapQuotaMeasureReminder2;
		default:
			return mapQuotaMeasureReminder1;
		}
	}
	
	private void setGoodsDescription(String setMappingName){
		String s = (String) Util.get(currentInstance, "description");
		if(null != s){
			while (s.contains("  ")) s = s.replaceAll("  ", " ");
			// The first 233 characters stay on this instance; the rest goes into new items of the
			// given set, 250 characters each. For 600 characters: 233 here, then 250 and 117 in
			// two items with sortIndex 1 and 2.
			if(s.length() > 233){
				Util.set(currentInstance, s.substring(0,233), "description");
				s = s.substring(233);
				while (s.length() > 0) {
					Collection<Instance> col = getCollection(currentInstance, setMappingName);
					Instance in = Util.getAttributeType(currentInstance.getType(), setMappingName).newInstance();
					col.add(in);
					if (s.length() > 250) {
						Util.set(in, s.substring(0, 250), "description");
						s = s.substring(250);
					} else {
						Util.set(in, s, "description");
						s = "";
					}
					Util.set(in, (short) col.size(), "sortIndex");
					in.store();
				}		
				return;
			}
			Util.set(currentInstance, s, "description");
		}
	}
}
