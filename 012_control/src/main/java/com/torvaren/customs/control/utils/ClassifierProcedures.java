/*
 * Static helpers that check whether values in a declaration instance exist in date-effective
 * classifiers, or fetch the matching classifier record. Most methods build an example instance of
 * the classifier type through the TypeFactory stored in the map under "_factory_". They set the
 * searched fields, put one date in both onDate and offDate, and run filterByExample with a named
 * filter prefix on the supplied type. The number of matches is the answer: some methods need
 * exactly one match, others accept one or more. Answers are memoized in per-classifier HashMaps
 * that live inside the caller's map under "mapClassifier" (Boolean verdicts) and
 * "mapClassifierInstance" (found instances), keyed by a UKey of the searched values and the date.
 * The date is either the map's "_global_date_" or the result of DatesProcedures.getFilterDate(map,
 * date); special requirements are loaded through a Hibernate Session kept under "SESSION".
 */
package com.torvaren.customs.control.utils;

import com.torvaren.customs.requirements.TSSpecialRequirementObject;
import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.UJSException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

/** Collection of support procedures of processing control classifiers. */
@SuppressWarnings("unchecked")
public class ClassifierProcedures {

    /** Obtaining of cached classifier by mapClassifier.
    * @param mapClassifier cached classifiers.
    * @param classifierName name of classifier.
    * @return cached classifier.
    */
    private static Map<UKey,Boolean> getClassifier(final Object mapClassifier, final String classifierName) {
        // mapClassifier must be the Map the caller keeps under "mapClassifier"; it is cast
        // unchecked, and a null there makes containsKey throw NullPointerException. The outer map
        // goes from classifier name to that classifier's verdict cache.
        if (((Map)mapClassifier).containsKey(classifierName)) {
            return (Map<UKey,Boolean>)((Map)mapClassifier).get(classifierName);
        } else {
            // On the first request for a name an empty cache is created and registered, so every
            // later call with the same name, from any method here, reads and writes this same map
            // for as long as the caller keeps the outer map.
            Map<UKey,Boolean> classifier = new HashMap<UKey,Boolean>();
            ((Map)mapClassifier).put(classifierName, classifier);
            return classifier;
        }
    }
    
    /** Obtaining of cached classifier's instances by mapClassifierInstance.
    * @param mapClassifierInstance cached classifier's instances.
    * @param classifierName name of classifier.
    * @return cached classifier's instances.
    */
    private static Map<UKey,Object> getClassifierInstance(final Object mapClassifierInstance, final String classifierName) {
        // Same lazy lookup as getClassifier, but for the map under "mapClassifierInstance", whose
        // inner maps hold found classifier instances rather than Boolean verdicts.
        if (((Map)mapClassifierInstance).containsKey(classifierName)) {
            return (Map<UKey,Object>)((Map)mapClassifierInstance).get(classifierName);
        } else {
            // Created once per classifier name and stored before returning, so the instance
            // getters below share it across calls.
            Map<UKey,Object> classifier = new HashMap<UKey,Object>();
            ((Map)mapClassifierInstance).put(classifierName, classifier);
            return classifier;
        }
    }
    
    
    public static boolean isValidShortNameInUnitClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	// All three UnitClassifier checks write into this one cache. Each uses a three-slot key
    	// {code, short, date} and fills only the slots it searches, leaving the rest null.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"UnitClassifier");
	    // code stays null on purpose: the key and the example carry only the short name, and a
	    // null code leaves that field out of the example.
	    String code = null;
	    String sh = (String)Util.get(in,mappingFieldToVerify);
		// The check date is taken straight from the map's "_global_date_" rather than passed
		// through DatesProcedures.getFilterDate, so this check always uses the run's global date.
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, sh, globalDate}));
	   
		// A cached false is returned as well as a cached true; only a missing entry falls through
		// to the classifier query.
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    // A fresh, empty UnitClassifier instance serves as the query-by-example template; only the
	    // fields set below take part in the match.
	    Instance ex = fac.getType("UnitClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,sh,"short");
	    // Both validity-date fields receive the same date; the filter prefix decides how records
	    // are tested against it.
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    // type must be a PredictableType or the cast throws ClassCastException. With the "Equals"
	    // prefix, only a single match counts as valid, so zero matches and duplicates both give
	    // false.
	    Collection<Instance> colUnits = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
		if (colUnits.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, sh, globalDate}),true);
			return true;
		}
	    // Negative verdicts are cached as well, so an unknown short name is looked up only once
	    // per date.
	    mapCurr.put(new UKey(new Object[]{code, sh, globalDate}),false);
	    return false;
    }
    
    public static boolean isValidCodeInUnitClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	// Codes shorter than three characters are rejected before the cache or classifier is
    	// touched, and nothing is cached. For example, "12" returns false at once. A null field
    	// value would throw NullPointerException here.
    	if (((String) Util.get(in,mappingFieldToVerify)).length() < 3)
    		return false;
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"UnitClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
	    // short stays null, so this entry occupies the {code, null, date} form in the shared
	    // UnitClassifier cache.
	    String sh = null;
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, sh, globalDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("UnitClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,sh,"short");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    // The code check uses the "OnOff" prefix, while the short-name check uses "Equals". The
	    // match must still be unique.
	    Collection<Instance> colUnits = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (colUnits.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, sh, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, sh, globalDate}),false);
	    return false;
    }
    
    
    public static boolean isValidCodeAndShortNameInUnitClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldCode, String mappingFieldShort) {
    	// Both fields are read from the instance and searched together. The key {code, short,
    	// date} fills both slots, so it differs from the single-field entries of the other
    	// UnitClassifier checks.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"UnitClassifier");
    	String code = (String)Util.get(in,mappingFieldCode);
	    String sh = (String)Util.get(in,mappingFieldShort);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, sh, globalDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("UnitClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,sh,"short");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    // "OnOffEquals" with both code and short set: valid only when exactly one record carries
	    // this pair on the date.
	    Collection<Instance> colUnits = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		if (colUnits.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, sh, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, sh, globalDate}),false);
	    return false;
    }
    
  
    /**
     * Unlike the Boolean checks, this getter returns the classifier record itself. The date goes
     * through DatesProcedures.getFilterDate, so the caller's date argument can differ from the
     * global date.
     */
    public static Instance getValidMeasureUnitByCode(Map<String, Object> map, Instance in, Type type, String mappingField, Object date) {
    	
    	String code = (String) Util.get(in,mappingField);
    	Date filterDate = DatesProcedures.getFilterDate(map,date);
    	
    	// Found units are kept in the instance cache under "UnitClassifier", keyed by {code,
    	// date}, which is separate from the Boolean cache of the same name.
    	Map<UKey,Object> mapCurr = ClassifierProcedures.getClassifierInstance(map.get("mapClassifierInstance"),"UnitClassifier");
	    Instance res = (Instance) mapCurr.get(new UKey(new Object[]{code, filterDate}));
	   
		// Only found records are ever cached, so a code with no unique match is queried again on
		// every call.
		if (res != null)
	        return res;
	    
		TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("UnitClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
	    // More than one match is treated like none: res stays null and nothing is cached.
	    if (col.size() == 1) {
	    	res = col.iterator().next();
	    	mapCurr.put(new UKey(new Object[]{code, filterDate}),res);
	    }
	    return res;
    }
    
    /**
     * Returns the rate of the currency's exchange record valid on the date, or null when
     * getCurrencyExchangeByCode finds no unique record.
     */
    public static BigDecimal getCurrencyExchangeRateOnDate(Map<String, Object> map, Type type, Date selDate, String currencyCode) {
    	Instance currEx = getCurrencyExchangeByCode(map, type, selDate, currencyCode);
		if (currEx != null) {
			// The "currency" field must hold a Double. If it is null, doubleValue throws
			// NullPointerException.
			Double exD = (Double) Util.get(currEx, "currency");
			// BigDecimal.valueOf goes through Double.toString, so a stored 2.5 becomes exactly 2.5
			// and 0.1 becomes 0.1 rather than its long binary expansion.
			return BigDecimal.valueOf(exD.doubleValue());
		}
		return null;
    }
    
    /**
     * Finds the single CurrencyExchangeClassifier record with this code on the filter date. Found
     * records are cached by {currencyCode, date}, and misses are not cached.
     */
    public static Instance getCurrencyExchangeByCode (Map<String, Object> map, Type type, Date selDate, String currencyCode) {
    	Date filterDate = DatesProcedures.getFilterDate(map,selDate);
    	Map<UKey,Object> mapCurr = ClassifierProcedures.getClassifierInstance(map.get("mapClassifierInstance"),"CurrencyExchangeClassifier");
	    Instance res = (Instance)mapCurr.get(new UKey(new Object[]{currencyCode, filterDate}));
	   
		if (res != null)
	        return res;
	    
		TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CurrencyExchangeClassifier").newInstance();
	    Util.set(ex,currencyCode,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		// Zero or several matches fall through to the final return with res still null.
		if (col.size() == 1) {
			res = col.iterator().next();
			mapCurr.put(new UKey(new Object[]{currencyCode, filterDate}),res);
			return res;
		}
	    return res;
    }
    
    
    public static boolean isValidCodeInCountryTSClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Object date) {
    	// As in the unit code check, codes under three characters return false uncached, and a
    	// null value throws NullPointerException.
    	if (((String) Util.get(in,mappingFieldToVerify)).length() < 3)
    		return false;
    	// All CountryTSClassifier checks share this cache. Code, alpha2 and combined checks use
    	// {code, alpha2, date} with unused slots null, while the short-name check uses a two-slot
    	// key.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CountryTSClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
	    String alpha2 = null;
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, alpha2, filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CountryTSClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,alpha2,"alpha2");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    // Code lookup uses "OnOff", and only a unique match is valid.
	    Collection<Instance> colCountries = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (colCountries.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, alpha2, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, alpha2, filterDate}),false);
	    return false;
    }
    
    public static boolean isValidAlpha2InCountryTSClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Object date) {
    	
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CountryTSClassifier");
    	
    	String code = null;
	    // alpha2 has no length guard, unlike the code check; the value goes to cache and query as
	    // read.
	    String alpha2 = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, alpha2, filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CountryTSClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,alpha2,"alpha2");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    // Alpha2 lookup uses "OnOffEquals", with code left null so only alpha2 and the dates drive
	    // the match.
	    Collection<Instance> colCountries = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		if (colCountries.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, alpha2, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, alpha2, filterDate}),false);
	    return false;
    }
    
    public static boolean isValidShortNameInCountryTSClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Object date) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CountryTSClassifier");
	    // code and alpha2 are set to null on the example explicitly so that only the short name
	    // and dates drive the match.
	    String code = null;
	    String alpha2 = null;
	    String shortName = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    // The key holds just {shortName, date}, two slots, unlike the three-slot keys of the other
	    // country checks in the same cache.
	    Boolean res = mapCurr.get(new UKey(new Object[]{shortName,filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CountryTSClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,alpha2,"alpha2");
	    Util.set(ex,shortName,"short");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    // Exactly one country must carry this short name on the date; duplicates give false.
	    Collection<Instance> colCountries = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		if (colCountries.size() == 1) {
			mapCurr.put(new UKey(new Object[]{shortName,filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{shortName,filterDate}),false);
	    return false;
    }
    
    /**
     * Checks that code and alpha2 belong to the same country record: exactly one record must match
     * both on the date.
     */
    public static boolean isValidCodeAndAlpha2InCountryTSClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerifyCode, String mappingFieldToVerifyAlpha2, Object date) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CountryTSClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerifyCode);
	    String alpha2 = (String)Util.get(in,mappingFieldToVerifyAlpha2);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, alpha2, filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CountryTSClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,alpha2,"alpha2");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> colCountries = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		if (colCountries.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, alpha2, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, alpha2, filterDate}),false);
	    return false;
    }


    /**
     * Translates a country code into its alpha2 without any cache, so every call queries the
     * classifier. Returns null unless the code matches exactly one record.
     */
    public static Object getValidAlpha2InCountryTSClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldCode, Object date) {
    	TypeFactory fac = (TypeFactory) map.get("_factory_");
    	
    	Date filterDate = DatesProcedures.getFilterDate(map,date);
    	
	    Instance ex = fac.getType("CountryTSClassifier").newInstance();
	    // The code is copied from the instance field as an Object, without a String cast or length
	    // check.
	    Util.set(ex,Util.get(in,mappingFieldCode),"code");
	    Util.set(ex,null,"alpha2");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    // "OnOff" matches code lookups here just as in isValidCodeInCountryTSClassifier, keeping
	    // the two consistent.
	    Collection<Instance> colCountries = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (colCountries.size() == 1) {
			return Util.get(colCountries.iterator().next(), "alpha2");
		}
	    return null;
    }
    
    /**
     * The reverse of getValidAlpha2InCountryTSClassifier: it maps alpha2 to code with the
     * "OnOffEquals" prefix, uncached, and returns null unless there is exactly one match.
     */
    public static Object getValidCodeInCountryTSClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldAlpha2, Object date) {
    	TypeFactory fac = (TypeFactory) map.get("_factory_");
    	
    	Date filterDate = DatesProcedures.getFilterDate(map,date);
    	
	    Instance ex = fac.getType("CountryTSClassifier").newInstance();
	    Util.set(ex,null,"code");
	    Util.set(ex,Util.get(in,mappingFieldAlpha2),"alpha2");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> colCountries = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		if (colCountries.size() == 1) {
			return Util.get(colCountries.iterator().next(), "code");
		}
	    return null;
    }
    
    /**
     * Returns the whole country record for an alpha2. Unique matches are cached in the instance
     * cache under {alpha2, date}.
     */
    public static Object getValidCountryTSClassifierByAlpha2(Map<String, Object> map, Instance in, Type type, String mappingFieldAlpha2, Object date) {
    	String alpha2 = (String) Util.get(in,mappingFieldAlpha2);
    	Date filterDate = DatesProcedures.getFilterDate(map,date);
    	Map<UKey,Object> mapCurr = ClassifierProcedures.getClassifierInstance(map.get("mapClassifierInstance"),"CountryTSClassifier");
	    Instance res = (Instance)mapCurr.get(new UKey(new Object[]{alpha2,filterDate}));
	   
		// A cached record returns at once; a miss is never stored, so an unknown alpha2 queries
		// each time.
		if (res != null)
	        return res;

		TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CountryTSClassifier").newInstance();
	    Util.set(ex,null,"code");
	    Util.set(ex,alpha2,"alpha2");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
	    if (col.size() == 1) {
	    	res  = col.iterator().next();
	    	mapCurr.put(new UKey(new Object[]{alpha2, filterDate}),res);
	    	return res;
	    }
	    return null;
    }
    
    /**
     * Fetches the country record by short name with no caching. Code and alpha2 are nulled so they
     * do not narrow the match.
     */
    public static Object getValidCountryTSClassifierByShortName(Map<String, Object> map, Instance in, Type type, String mappingFieldName, Object date) {
    	TypeFactory fac = (TypeFactory) map.get("_factory_");
    	
    	Date filterDate = DatesProcedures.getFilterDate(map,date);
    	Instance ex = fac.getType("CountryTSClassifier").newInstance();
	    Util.set(ex,null,"code");
	    Util.set(ex,null,"alpha2");
	    Util.set(ex,Util.get(in,mappingFieldName),"short");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> colCountries = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		if (colCountries.size() == 1) {
			return colCountries.iterator().next();
		} 
	    return null;
    }
    
    /**
     * Finds the tariff record for a country alpha2 and condition code. Unique matches are cached
     * by {alpha2, conditionCode, date}.
     */
    public static Object getValidCountryTariffClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldAlpha2, String conditionCode, Object date) {
    	String alpha2 = (String)Util.get(in, mappingFieldAlpha2);
    	Date filterDate = DatesProcedures.getFilterDate(map,date);
    	Map<UKey,Object> mapCurr = ClassifierProcedures.getClassifierInstance(map.get("mapClassifierInstance"),"CountryTariffClassifier");
	    Instance res = (Instance)mapCurr.get(new UKey(new Object[]{alpha2,conditionCode, filterDate}));
	   
		if (res != null)
	        return res;
    	
    	TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CountryTariffClassifier").newInstance();
	    // Note the field names differ from the country classifier: the condition goes into
	    // "conditionCode" and the alpha2 into "countryAlpha2".
	    Util.set(ex,conditionCode,"conditionCode");
	    Util.set(ex,alpha2,"countryAlpha2");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
	    if (col.size() == 1) {
	    	res = col.iterator().next();
	    	mapCurr.put(new UKey(new Object[]{alpha2,conditionCode, filterDate}),res);
	    	
	    }
	    return res;
    }
    
    /**
     * Fetches a CommonBorderCustomsClassifier record by code with the "Equals" prefix, without
     * caching. It returns null on zero or several matches.
     */
    public static Object getValidCommonBorderClassifierByCode(Map<String, Object> map, Instance in, Type type, String mappingFieldName, Object date) {
    	TypeFactory fac = (TypeFactory) map.get("_factory_");
    	
    	Date filterDate = DatesProcedures.getFilterDate(map,date);
    	Instance ex = fac.getType("CommonBorderCustomsClassifier").newInstance();
	    Util.set(ex,Util.get(in,mappingFieldName),"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
		if (col.size() == 1) {
			return col.iterator().next();
		} 
	    return null;
    }
    
    public static boolean isValidCodeInRegionClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Object date) {
    	
    	// Region codes shorter than three characters return false without caching. A null field
    	// value throws NullPointerException.
    	if (((String) Util.get(in,mappingFieldToVerify)).length() < 3)
    		return false;
    	
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"RegionClassifier");
	    String code = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("RegionClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		// Unlike most checks here, any positive number of matches counts as valid, so duplicate
		// region records still pass.
		if (col.size() > 0) {
			mapCurr.put(new UKey(new Object[]{code, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, filterDate}),false);
	    return false;
    	
    }
    
    public static boolean isValidCodeInTransportTypeTSClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"TransportTypeTSClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,globalDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("TransportTypeTSClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> colTransportTypes = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (colTransportTypes.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, globalDate}),false);
	    return false;
    }
    
    public static boolean isValidCodeInPrivilegeClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, int privilegeNumber, Object date) {
    	// The classifier name is built from the number: privilegeNumber 2 gives
    	// "Privilege2Classifier". It is used both as the cache name and the type name, so each
    	// privilege number has its own cache.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"Privilege" + privilegeNumber +"Classifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("Privilege" + privilegeNumber +"Classifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> colPrivileges = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		// One or more matching privilege records make the code valid.
		if (colPrivileges.size() > 0) {
			mapCurr.put(new UKey(new Object[]{code, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, filterDate}),false);
	    return false;
    }
    
    /**
     * The check date is always the global date; there is no date parameter. A unique "OnOff" match
     * is required.
     */
    public static boolean isValidCodeInCommonCancellationBaseClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CommonCancellationBaseClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,globalDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CommonCancellationBaseClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, globalDate}),false);
	    return false;
    }
    
    /**
     * Same shape as the cancellation-base check but against CommonCorrectionBaseClassifier, with
     * its own cache.
     */
    public static boolean isValidCodeInCommonCorrectionBaseClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CommonCorrectionBaseClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,globalDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CommonCorrectionBaseClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, globalDate}),false);
	    return false;
    }
    
    public static boolean isValidCodeStartInBelarusCustomsClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	// Needs at least two characters; shorter values return false. A null value throws
    	// NullPointerException.
    	if (((String) Util.get(in,mappingFieldToVerify)).length() < 2)
    		return false;
    	Date globalDate = (Date) map.get("_global_date_");
    	// Only the first two characters are checked. For example "12345" becomes "12", which the
    	// overload below pads to "12000" before querying.
    	String code = ((String)Util.get(in,mappingFieldToVerify)).substring(0,2);
    	
    	return isValidCodeInBelarusCustomsClassifier(map, type, code, globalDate);
    	
    }
    
    public static boolean isValidCodeInBelarusCustomsClassifier(Map<String, Object> map, Type type, String customsCode, Object date) {
    	// Only two- or five-character codes are accepted; null and any other length return false
    	// without caching.
    	if ((customsCode == null)||!((customsCode.length() == 2)||(customsCode.length() == 5)))
    		return false;
    	
    	// This overload and the Instance-based overload further down share the
    	// "BelarusCustomsClassifier" cache and both key it as {code, date}.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"BelarusCustomsClassifier");
    	Date filterDate = DatesProcedures.getFilterDate(map, date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{customsCode, filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("BelarusCustomsClassifier").newInstance();
	    // A two-character code is widened to five by appending "000", for example "07" becomes
	    // "07000". The cache key keeps the unpadded code, so "07" and "07000" are cached
	    // separately even though they run the same query.
	    String code = (customsCode.length() == 2 )?customsCode + "000":customsCode;
	    Util.set(ex,code,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		// One or more matching records make the code valid.
		if (col.size() > 0) {
			mapCurr.put(new UKey(new Object[]{customsCode, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{customsCode, filterDate}),false);
	    return false;
    
    }
    
    public static boolean isValidCodeStartInBelarusBorderCustomsClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	
    	// Needs at least five characters. The first five are then checked with the global date, so
    	// "1234567" is checked as "12345".
    	if (((String) Util.get(in,mappingFieldToVerify)).length() < 5)
    		return false;
    	Date globalDate = (Date) map.get("_global_date_");
    	String code = ((String)Util.get(in,mappingFieldToVerify)).substring(0,5);
    	
    	return isValidCodeInBelarusBorderCustomsClassifier(map, type, code, globalDate);
    	
    }
    
    

    /**
     * Takes the code as given, with no length check, and accepts one or more matches on the filter
     * date.
     */
    public static boolean isValidCodeInBelarusBorderCustomsClassifier(Map<String, Object> map, Type type, String customsCode, Object date) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"BelarusBorderCustomsClassifier");
    	Date filterDate = DatesProcedures.getFilterDate(map, date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{customsCode, filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("BelarusBorderCustomsClassifier").newInstance();
	    Util.set(ex,customsCode,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (col.size() > 0) {
			mapCurr.put(new UKey(new Object[]{customsCode, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{customsCode, filterDate}),false);
	    return false;
    }
  
    public static boolean isValidCodeInCommonBorderCustomsClassifier(Map<String, Object> map, Type type, String countryCode, String customsCode, Object date) {
    	// Shares the "CommonBorderCustomsClassifier" cache with the Instance-based overload below,
    	// but uses a three-slot key {customsCode, countryCode, date}.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CommonBorderCustomsClassifier");
    	Date filterDate = DatesProcedures.getFilterDate(map, date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{customsCode, countryCode, filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CommonBorderCustomsClassifier").newInstance();
	    Util.set(ex,customsCode,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    // The country code narrows the match through the "countryCodeDig" field. Any count above
	    // zero is valid.
	    Util.set(ex,countryCode,"countryCodeDig");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (col.size() > 0) {
			mapCurr.put(new UKey(new Object[]{customsCode, countryCode, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{customsCode, countryCode, filterDate}),false);
	    return false;
    }
     
    public static boolean isValidCodeInNomenclatureClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Object date) {
    	// Values that Util.isEmptyOrNull reports return false before any cache or query work.
    	if (Util.isEmptyOrNull(in,mappingFieldToVerify))
    		return false;
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"NomenclatureClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,filterDate}));
	    if (res != null)
	        return res.booleanValue();
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("NomenclatureClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    // Exactly one nomenclature record must match with "OnOffEquals" on the filter date.
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, filterDate}),false);
	    return false;
    }
    
    
    /**
     * Takes the code directly rather than from an instance field. It returns and caches the unique
     * nomenclature record, or returns null without caching.
     */
    public static Instance getValidNomenclatureByCode(Map<String, Object> map, Type type, String code, Object date) {
    	Date filterDate=DatesProcedures.getFilterDate(map,date);
    	
    	Map<UKey,Object> mapCurr = ClassifierProcedures.getClassifierInstance(map.get("mapClassifierInstance"),"NomenclatureClassifier");
	    Instance res = (Instance)mapCurr.get(new UKey(new Object[]{code, filterDate}));
	   
		if (res != null)
	        return res;
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("NomenclatureClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
	    if (col.size() == 1) {
	    	res = col.iterator().next();
	    	mapCurr.put(new UKey(new Object[]{code, filterDate}),res);
	    }
	    return res;
    }
    
    public static boolean isValidCodeInCurrencyClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Date date) {
    	// The check uses "OnOff" with alpha3 left null, so only the code and dates drive the
    	// match, and exactly one record must match.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CurrencyClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
    	String alpha3 = null;
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CurrencyClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,alpha3,"alpha3");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (col.size() == 1) {
			// The verdict is stored under a three-slot key {code, alpha3, date}, with alpha3 null
			// here.
			mapCurr.put(new UKey(new Object[]{code, alpha3, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, alpha3, filterDate}),false);
	    return false;
    }
    
    public static boolean isValidAlpha3InCurrencyClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Date date) {
    	
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CurrencyClassifier");
    	String code = null;
    	// code is null, so the example matches on alpha3 and dates only; the verdict is stored
    	// under {null, alpha3, date}.
    	String alpha3 = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CurrencyClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,alpha3,"alpha3");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, alpha3, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, alpha3, filterDate}),false);
	    return false;
    }
    
    public static boolean isValidCodeAndAlpha3InCurrencyClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldCode, String mappingFieldAlpha3, Date date) {
    	// Requires that one currency record carries both the given code and alpha3 on the filter
    	// date.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CurrencyClassifier");
	    String code = (String)Util.get(in,mappingFieldCode);
	    String alpha3 = (String)Util.get(in,mappingFieldAlpha3);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CurrencyClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,alpha3,"alpha3");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, alpha3, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, alpha3, filterDate}),false);
	    return false;
    }
    
    
    /**
     * Returns the unique currency record for an alpha3. It is cached in the instance cache under
     * {alpha3, date}, and misses are not cached.
     */
    public static Instance getCurrencyClassifierByAlpha3(Map<String, Object> map, Instance in, Type type, String mappingFieldAlpha3, Date date) {
    	Date filterDate = DatesProcedures.getFilterDate(map,date);
    	String alpha3 = (String) Util.get(in,mappingFieldAlpha3);
    	Map<UKey,Object> mapCurr = ClassifierProcedures.getClassifierInstance(map.get("mapClassifierInstance"),"CurrencyClassifier");
	    Instance res = (Instance)mapCurr.get(new UKey(new Object[]{alpha3, filterDate}));
	   
		if (res != null)
	        return res;

		TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CurrencyClassifier").newInstance();
	    // Only alpha3 is set on the example; code is left at whatever a new instance holds.
	    Util.set(ex,alpha3,"alpha3");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
	    if (col.size() == 1) {
	    	res  = col.iterator().next();
	    	mapCurr.put(new UKey(new Object[]{alpha3, filterDate}),res);
	    }
	    return res;
    }
    
    public static boolean isValidCodeInDocAdditionalInfoClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldDocCode, String mappingFieldToVerify) {
    	// The code under test must be at least three characters; shorter values return false
    	// uncached. The guard is on the code field only, not the document code.
    	if (((String) Util.get(in,mappingFieldToVerify)).length() < 3)
    		return false;
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"DocAdditionalInfoClassifier");
    	String docCode = (String)Util.get(in,mappingFieldDocCode);
	    String code = (String)Util.get(in,mappingFieldToVerify);
		Date globalDate = (Date) map.get("_global_date_");
	    // The key combines the additional-info code with its document code, so the same code may
	    // be valid for one document code and invalid for another.
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, docCode, globalDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("DocAdditionalInfoClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,docCode,"docCode");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, docCode, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, docCode, globalDate}),false);
	    return false;
    }
    
    
    /**
     * Returns the office code of the goods location licensed under the given number on the global
     * date. It returns null when zero or several locations match, and nothing is cached.
     */
    public static Object getValidOfficeCodeInGoodsLocationClassifier(Map<String, Object> map, Instance in, Type type,String mappingFieldLicenseNumber) {
    	TypeFactory fac = (TypeFactory) map.get("_factory_");
    	
    	Date globalDate = (Date) map.get("_global_date_");
    	Instance ex = fac.getType("GoodsLocationClassifier").newInstance();
    	Util.set(ex,Util.get(in,mappingFieldLicenseNumber),"licenseNumber");
    	Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
	    if (col.size() == 1) 
	    	return Util.get(col.iterator().next(),"officeCode");
	    else
	    	return null;
    }
   
    public static boolean isValidCodeInPaymentTSClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Object date) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"PaymentTSClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("PaymentTSClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    // The payment check uses "Equals" rather than an "OnOff" prefix, still requiring a unique
	    // match on the filter date.
	    Collection<Instance> col = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, filterDate}),false);
	    return false;
    }
 
    public static boolean isValidCodeInFeatureTSClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Object date) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"FeatureTSClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("FeatureTSClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    // Same shape as the payment check: "Equals" prefix, unique match, and verdicts cached by
	    // {code, date}.
	    Collection<Instance> col = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, filterDate}),false);
	    return false;
    }
   
    /**
     * Registration codes are checked on the global date with "Equals"; exactly one match is valid.
     */
    public static boolean isValidCodeInRegistrationTSClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"RegistrationTSClassifier");
	    String code = (String)Util.get(in,mappingFieldToVerify);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,globalDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("RegistrationTSClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, globalDate}),false);
	    return false;
	}
   
    /**
     * Same pattern for SpecialSimplifiedClassifier: global date, "Equals" prefix, unique match,
     * cached by {code, date}.
     */
    public static boolean isValidCodeInSpecialSimplifiedClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"SpecialSimplifiedClassifier");
        String code = (String)Util.get(in,mappingFieldToVerify);
  	  	Date globalDate = (Date) map.get("_global_date_");
        Boolean res = mapCurr.get(new UKey(new Object[]{code,globalDate}));
      
  	  	if (res != null)
            return res.booleanValue();
     
        TypeFactory fac = (TypeFactory) map.get("_factory_");
        Instance ex = fac.getType("SpecialSimplifiedClassifier").newInstance();
        Util.set(ex,code,"code");
        Util.set(ex,globalDate,"onDate");
        Util.set(ex,globalDate,"offDate");
        Collection<Instance> col = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
  	  	if (col.size() == 1) {
  	  		mapCurr.put(new UKey(new Object[]{code, globalDate}),true);
  	  		return true;
  	  	}
        mapCurr.put(new UKey(new Object[]{code, globalDate}),false);
        return false;
    }
    
    /**
     * Unlike the overload with a customsCode argument, this one has no length check or padding,
     * uses "Equals", and needs exactly one match. It shares that overload's cache.
     */
    public static boolean isValidCodeInBelarusCustomsClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"BelarusCustomsClassifier");
	    String code = (String)Util.get(in,mappingFieldToVerify);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,globalDate}));
   
	  	if (res != null)
	        return res.booleanValue();
	 
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("BelarusCustomsClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
	  	if (col.size() == 1) {
	  		mapCurr.put(new UKey(new Object[]{code, globalDate}),true);
	  		return true;
	  	}
	    mapCurr.put(new UKey(new Object[]{code, globalDate}),false);
	    return false;
    }
    
    /**
     * Keys the shared "CommonBorderCustomsClassifier" cache as {code, date}, while the overload
     * with a country code uses three slots.
     */
    public static boolean isValidCodeInCommonBorderCustomsClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CommonBorderCustomsClassifier");
	    String code = (String)Util.get(in,mappingFieldToVerify);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,globalDate}));
      
	  	if (res != null)
	        return res.booleanValue();

	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CommonBorderCustomsClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
	  	if (col.size() == 1) {
	  		mapCurr.put(new UKey(new Object[]{code, globalDate}),true);
	  		return true;
	  	}
	    mapCurr.put(new UKey(new Object[]{code, globalDate}),false);
	    return false;
    }
    
    /**
     * Cost-method codes use "OnOff" with the global date and need a unique match.
     */
    public static boolean isValidCodeInCostMethodTSClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CostMethodTSClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,globalDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CostMethodTSClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, globalDate}),false);
	    return false;
    }    
    
    public static boolean isValidStandardInUTRatesClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	// This cache is shared with isValidRateInUTRatesClassifier. Both use a six-slot key
    	// {standard, category, basis, rate, rate, date}, here with category, basis and rate null.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"UTRatesClassifier");
    	String standard = (String)Util.get(in,mappingFieldToVerify);
    	String category = null;
    	Double basis = null;
    	Double rate = null;
    	Date globalDate = (Date) map.get("_global_date_");
    	// Because of the shared shape, a rate check called with null category, basis and rate for
    	// the same standard and date reads the entry this method writes, and vice versa.
    	Boolean res = mapCurr.get(new UKey(new Object[]{standard, category, basis, rate, rate, globalDate}));
    	
    	if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("UTRatesClassifier").newInstance();
	    Util.set(ex,standard,"standard");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		// Any number of rate rows for the standard makes it valid, since one standard usually
		// spans several rows.
		if (col.size() >= 1) {
			mapCurr.put(new UKey(new Object[]{standard, category, basis, rate, rate, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{standard, category, basis, rate, rate, globalDate}),false);
	    return false;
    }
    
    public static boolean isValidStandardInUSRatesClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	// Mirrors the UT standard check against USRatesClassifier and its own cache, with the same
    	// six-slot key.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"USRatesClassifier");
    	String standard = (String)Util.get(in,mappingFieldToVerify);
    	String category = null;
    	Double basis = null;
    	Double rate = null;
    	Date globalDate = (Date) map.get("_global_date_");
    	Boolean res = mapCurr.get(new UKey(new Object[]{standard, category, basis, rate, rate, globalDate}));
    	
    	if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("USRatesClassifier").newInstance();
	    Util.set(ex,standard,"standard");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		if (col.size() >= 1) {
			mapCurr.put(new UKey(new Object[]{standard, category, basis, rate, rate, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{standard, category, basis, rate, rate, globalDate}),false);
	    return false;
    }
     
    public static boolean isValidRateInUTRatesClassifier(Map<String, Object> map, Instance in, Type type, String standard, String category, Double basis, Double rate) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"UTRatesClassifier");
    	Date globalDate = (Date) map.get("_global_date_");
    	// The key repeats rate twice to line up with the two coefficient fields set below,
    	// matching the six-slot shape used by the standard-only check.
    	Boolean res = mapCurr.get(new UKey(new Object[]{standard, category, basis, rate, rate, globalDate}));
    	
    	if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("UTRatesClassifier").newInstance();
	    Util.set(ex,standard,"standard");
	    Util.set(ex,category,"categoryCode");
	    // basis and rate are re-boxed as new Doubles; a null stays null and leaves that field out
	    // of the example.
	    Util.set(ex,basis == null ? null : Double.valueOf(basis.doubleValue()),"basis");
	    // The same rate is written to both coefficLess3 and coefficMore3. With the
	    // "OnOffEqualsAnyRate" prefix the filter decides how these two fields are matched.
	    Util.set(ex,rate == null ? null : Double.valueOf(rate.doubleValue()),"coefficLess3");
	    Util.set(ex,rate == null ? null : Double.valueOf(rate.doubleValue()),"coefficMore3");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEqualsAnyRate",ex).getInstances();
		// One or more matching rows make the rate valid.
		if (col.size() > 0) {
			mapCurr.put(new UKey(new Object[]{standard, category, basis, rate, rate, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{standard, category, basis, rate, rate, globalDate}),false);
	    return false;
    }
  
    /**
     * Same as the UT rate check, but for USRatesClassifier, and it matches the payment sum through
     * the coefficient fields.
     */
    public static boolean isValidRateInUSRatesClassifier(Map<String, Object> map, Instance in, Type type, String standard, String category, Double basis, Double paymentSum) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"USRatesClassifier");
    	Date globalDate = (Date) map.get("_global_date_");
    	Boolean res = mapCurr.get(new UKey(new Object[]{standard, category, basis, paymentSum, paymentSum, globalDate}));
    	
    	if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("USRatesClassifier").newInstance();
	    Util.set(ex,standard,"standard");
	    Util.set(ex,category,"categoryCode");
	    Util.set(ex,basis == null ? null : Double.valueOf(basis.doubleValue()),"basis");
	    // The payment sum fills both coefficient fields, exactly as rate does in the UT check.
	    Util.set(ex,paymentSum == null ? null : Double.valueOf(paymentSum.doubleValue()),"coefficLess3");
	    Util.set(ex,paymentSum == null ? null : Double.valueOf(paymentSum.doubleValue()),"coefficMore3");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEqualsAnyRate",ex).getInstances();
		if (col.size() > 0) {
			mapCurr.put(new UKey(new Object[]{standard, category, basis, paymentSum, paymentSum, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{standard, category, basis, paymentSum, paymentSum, globalDate}),false);
	    return false;
    }
    
    /**
     * Returns the single UT rate row for a standard and category on the global date. It returns
     * null on zero or several rows and caches nothing.
     */
    public static Instance getValidRateInUTRatesClassifier(Map<String, Object> map, Type type, String standard, String category) {
    	Date globalDate = (Date) map.get("_global_date_");
    	TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("UTRatesClassifier").newInstance();
	    Util.set(ex,standard,"standard");
	    Util.set(ex,category,"categoryCode");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    String prefix = "OnOffEquals";
	    Collection<Instance> col = ((PredictableType)type).filterByExample(prefix, ex).getInstances();
	    if (col.size() == 1) {
	    	return col.iterator().next();
	    } 
	    return null;
    }
    
    /**
     * US counterpart of getValidRateInUTRatesClassifier, with the same prefix and uniqueness rule
     * and no cache.
     */
    public static Instance getValidRateInUSRatesClassifier(Map<String, Object> map, Type type, String standard, String category) {
    	Date globalDate = (Date) map.get("_global_date_");
    	TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("USRatesClassifier").newInstance();
	    Util.set(ex,standard,"standard");
	    Util.set(ex,category,"categoryCode");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    String prefix = "OnOffEquals";
	    Collection<Instance> col = ((PredictableType)type).filterByExample(prefix, ex).getInstances();
	    if (col.size() == 1) {
	    	return col.iterator().next();
	    } 
	    return null;
    }
     
    /**
     * Category codes need a unique "OnOffEquals" match on the global date.
     */
    public static boolean isValidCodeInUTCategoriesClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"UTCategoriesClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,globalDate}));
	    
	    if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("UTCategoriesClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, globalDate}),false);
	    return false;
    }
    
    /**
     * Shortcut for the generic check: the field's classifier instance is validated on its "code"
     * subfield with the "Equals" prefix.
     */
    public static boolean isValidCodeInClassifier(Map<String, Object> map, Type type, Instance in, String field, Date date) {
    	return isValidSubInClassifier(map, type, in, field, "code", date);
    }
    
    public static boolean isValidSubInClassifier(Map<String, Object> map, Type type, Instance in, String field, String subField, Date date) {
    	// Fixes the filter prefix to "Equals" and passes everything else to the full variant.
    	return isValidSubInClassifier(map, type, in, field, subField, "Equals", date);
    }
    
    public static boolean isValidSubInClassifier(Map<String, Object> map, Type type, Instance in, String field, String subField, String filterPrefix, Date date) {
    	// field must hold a classifier Instance; a null there makes getType throw
    	// NullPointerException.
    	Instance classInst = (Instance) Util.get(in, field);
    	// The cache is named after the classifier's type name, so it is the same map the dedicated
    	// methods use for that classifier, keyed here as {code, date}.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"), classInst.getType().getName());
    	// The subfield value is cast to String, so subField must name a String attribute.
    	String code = (String)Util.get(classInst, subField);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    // The example is built from the classifier instance's own type, while the query runs on
	    // the supplied type, so the two must be compatible.
	    Instance ex = fac.getType(classInst.getType().getName()).newInstance();
	    Util.set(ex,code,subField);
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample(filterPrefix,ex).getInstances();
		// One or more matches make the value valid.
		if (col.size() > 0) {
			mapCurr.put(new UKey(new Object[]{code, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, filterDate}),false);
	    return false;
    }
  
  
    public static boolean isValidCodeInLocationsGoodsClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify) {
    	// The cache and type name is "CommonLocationsGoodsClassifier"; a unique "OnOffEquals"
    	// match on the global date is required.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CommonLocationsGoodsClassifier");
	    String code = (String)Util.get(in,mappingFieldToVerify);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,globalDate}));
   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CommonLocationsGoodsClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		if (col.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, globalDate}),false);
	    return false;
    }
    
    public static boolean isValidCodeAndLicenseNumberInAgentClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerifyCode, String mappingFieldToVerifyLicenseNumber, Object date) {
    	
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"AgentClassifier");
    	String code = (String)Util.get(in,mappingFieldToVerifyCode);
    	String licenseNumber = (String)Util.get(in,mappingFieldToVerifyLicenseNumber);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    // Code and license number are checked together and cached as a pair with the date.
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,licenseNumber,filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("AgentClassifier").newInstance();
	    // The code goes into the agent's "uniqueCode" field, not "code".
	    Util.set(ex,code,"uniqueCode");
	    Util.set(ex,licenseNumber,"licenseNumber");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> colCountries = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
		if (colCountries.size() == 1) {
			mapCurr.put(new UKey(new Object[]{code,licenseNumber,filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code,licenseNumber,filterDate}),false);
	    return false;
    	
    }

	public static boolean isValidCodeInCorrectionClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify,String correctionElement, Object date) {
    	// The classifier name is assembled from the element: "Weight" gives
    	// "CorrectionWeightClassifier". Each element therefore gets its own type and cache.
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"Correction" + correctionElement +"Classifier");
    	String code = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{code,filterDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("Correction" + correctionElement +"Classifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
		// With the "Equals" prefix, one or more matches make the code valid.
		if (col.size() > 0) {
			mapCurr.put(new UKey(new Object[]{code, filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, filterDate}),false);
	    return false;
	}

    /**
     * Licensed temporary stores are looked up with the "ByNumber" prefix on the filter date, and
     * exactly one match is required.
     */
    public static boolean isValidLicenseNumberInTemporaryStoreClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Object date) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"TemporaryStoreClassifier");
    	String licenseNumber = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{licenseNumber,filterDate}));
   
	    if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("TemporaryStoreClassifier").newInstance();
	    Util.set(ex,licenseNumber,"licenseNumber");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> colCountries = ((PredictableType)type).filterByExample("ByNumber",ex).getInstances();
		if (colCountries.size() == 1) {
			mapCurr.put(new UKey(new Object[]{licenseNumber,filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{licenseNumber,filterDate}),false);
	    return false;
    }    
    
    /**
     * Same license-number check as for temporary stores, against ShopClassifier with its own
     * cache.
     */
    public static boolean isValidLicenseNumberInShopClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Object date) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"ShopClassifier");
    	String licenseNumber = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{licenseNumber,filterDate}));
   
	    if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("ShopClassifier").newInstance();
	    Util.set(ex,licenseNumber,"licenseNumber");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> colCountries = ((PredictableType)type).filterByExample("ByNumber",ex).getInstances();
		if (colCountries.size() == 1) {
			mapCurr.put(new UKey(new Object[]{licenseNumber,filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{licenseNumber,filterDate}),false);
	    return false;
    }    
    
    /**
     * Same license-number check against CustomsStoreClassifier.
     */
    public static boolean isValidLicenseNumberInCustomsStoreClassifier(Map<String, Object> map, Instance in, Type type, String mappingFieldToVerify, Object date) {
    	Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"CustomsStoreClassifier");
    	String licenseNumber = (String)Util.get(in,mappingFieldToVerify);
	    Date filterDate = DatesProcedures.getFilterDate(map,date);
	    Boolean res = mapCurr.get(new UKey(new Object[]{licenseNumber,filterDate}));
   
	    if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("CustomsStoreClassifier").newInstance();
	    Util.set(ex,licenseNumber,"licenseNumber");
	    Util.set(ex,filterDate,"onDate");
	    Util.set(ex,filterDate,"offDate");
	    Collection<Instance> colCountries = ((PredictableType)type).filterByExample("ByNumber",ex).getInstances();
		if (colCountries.size() == 1) {
			mapCurr.put(new UKey(new Object[]{licenseNumber,filterDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{licenseNumber,filterDate}),false);
	    return false;
    }



	/**
	 * Code and name must appear together. Any number of "Equals" matches on the global date is
	 * valid, and the verdict is cached by {code, name, date}.
	 */
	public static boolean isValidCodeAndNameInTrucksClassifier(Map<String, Object> map, Instance in, Type type,String mappingFieldCode, String mappingFieldName) {
		Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"TrucksClassifier");
    	String code = (String)Util.get(in,mappingFieldCode);
	    String name = (String)Util.get(in,mappingFieldName);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, name, globalDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("TrucksClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,name,"name");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
		if (col.size() > 0) {
			mapCurr.put(new UKey(new Object[]{code, name, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, name, globalDate}),false);
	    return false;
	}
	
	/**
	 * Same code-and-name check against MarkiTSClassifier, with its own cache.
	 */
	public static boolean isValidCodeAndNameInMarkiTSClassifier(Map<String, Object> map, Instance in, Type type,String mappingFieldCode, String mappingFieldName) {
		Map<UKey,Boolean> mapCurr = ClassifierProcedures.getClassifier(map.get("mapClassifier"),"MarkiTSClassifier");
    	String code = (String)Util.get(in,mappingFieldCode);
	    String name = (String)Util.get(in,mappingFieldName);
		Date globalDate = (Date) map.get("_global_date_");
	    Boolean res = mapCurr.get(new UKey(new Object[]{code, name, globalDate}));
	   
		if (res != null)
	        return res.booleanValue();
	    
	    TypeFactory fac = (TypeFactory) map.get("_factory_");
	    Instance ex = fac.getType("MarkiTSClassifier").newInstance();
	    Util.set(ex,code,"code");
	    Util.set(ex,name,"name");
	    Util.set(ex,globalDate,"onDate");
	    Util.set(ex,globalDate,"offDate");
	    Collection<Instance> col = ((PredictableType)type).filterByExample("Equals",ex).getInstances();
		if (col.size() > 0) {
			mapCurr.put(new UKey(new Object[]{code, name, globalDate}),true);
			return true;
		}
	    mapCurr.put(new UKey(new Object[]{code, name, globalDate}),false);
	    return false;
	}

    /**
     * Loads the special requirements for a nomenclature code and customs mode from the database,
     * caching them in the instance cache under "SpecialRequirements".
     */
    public static Object getSpecialRequirements(final Map<String,Object> map, String nomenclatureCode, final String customsModeCode, final Date date) 
    {
    	Date filterDate = DatesProcedures.getFilterDate(map, date);
    	
		Map<UKey,Object> mapCurr = ClassifierProcedures.getClassifierInstance(map.get("mapClassifierInstance"),"SpecialRequirements");
		UKey key = new UKey(new Object[]{nomenclatureCode, customsModeCode, filterDate});
		// containsKey is used instead of a null check, so a stored null from an earlier successful
		// load is also returned from the cache without querying again.
		if (mapCurr.containsKey(key)) {
			return mapCurr.get(key);
		}
    	// The Hibernate Session must be in the map under "SESSION"; it is passed to
    	// TSSpecialRequirementObject.refresh.
    	Session session = (Session) map.get("SESSION");
    	
    	TSSpecialRequirementObject requirement = new TSSpecialRequirementObject();
    	requirement.setDate(filterDate);
    	requirement.setNomenclature(nomenclatureCode);
    	requirement.setCustomsModeCode(customsModeCode);
    	try {
			// The requirement object carries the date, nomenclature and mode as its query
			// criteria. After refresh, its requirements are read and cached under {nomenclature,
			// mode, date}.
			TSSpecialRequirementObject.refresh(session, requirement);
			Object res = requirement.getRequirements();
			mapCurr.put(key, res);
			return res;
		} catch (UJSException e) {
			// On UJSException the trace is printed and null is returned. Nothing is cached, so the
			// next call tries the load again.
			e.printStackTrace();
		}
    	return null;
    }


    /**
     * The classifier type is looked up by name and also serves as the type filtered, so no
     * separate type argument is needed. The method returns the unique "OnOffEquals" match by
     * license number, or null, and caches nothing.
     */
    public static Instance getValidSubjectLicensedClassifier(Map<String,Object> map, String classifierName, String licenseNumber, Object date) {
    	Date filterDate = DatesProcedures.getFilterDate(map,date);
    	
        TypeFactory fac = (TypeFactory) map.get("_factory_");
        Type type = fac.getType(classifierName);
        Instance ex = type.newInstance();
        Util.set(ex,licenseNumber,"licenseNumber");
        Util.set(ex,filterDate,"onDate");
        Util.set(ex,filterDate,"offDate");
        Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEquals",ex).getInstances();
        if (col.size() == 1) {
            return col.iterator().next();
        }
        return null;
    }    
}
