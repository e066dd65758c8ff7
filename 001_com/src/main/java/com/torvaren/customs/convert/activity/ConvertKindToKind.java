package com.torvaren.customs.convert.activity;

import com.torvaren.customs.condition.activity.SetCurrentDate;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.condition.activity.SetUniqueKey;
import com.torvaren.customs.condition.activity.SetUserID;
import com.torvaren.customs.control.neo.engine.ConvertRule;
import com.torvaren.customs.user.log.ConvertDecLogger;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Form;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import com.torvaren.customs.condition.activity.SetRegistrationNumber;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Map;
import com.torvaren.customs.condition.activity.SetCurrentExchange;
import com.torvaren.customs.condition.activity.SetDefaultCurrency;
import java.text.DateFormat;
import java.util.Locale;
import com.torvaren.customs.util.StringUtil;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.configurator.Attribute;
import com.torvaren.customs.activity.fccp.FccpSetCostMethod;
import com.torvaren.customs.condition.activity.SetDcc1Number;
import com.torvaren.customs.condition.activity.SetDcc2Number;
import com.torvaren.customs.condition.activity.SetFccpNumber;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.ujs.engine.AscInstanceComparator;
import com.torvaren.ujs.engine.UJSException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import org.hibernate.Session;
import java.math.RoundingMode;
import java.util.Arrays;
import org.apache.commons.lang.StringUtils;
import java.util.HashSet;
import com.torvaren.customs.convert.activity.conversions.ECConversions;
import com.torvaren.customs.convert.activity.conversions.ECConversionsType1;

/**
 * Activity that fills a declaration instance from either an EPI or a VDT source. Both converters
 * use ctx, request and user, which start as null and must be set before either is called.
 */
/**
 * Activity that builds a target declaration from a source declaration by copying values path by
 * path with Util.get and Util.set. Child records are recreated as new instances from the context's
 * type factory rather than reused.
 */
/**
 * Activity that fills one declaration instance from another of a different kind.
 */
/**
 * Copies declaration data between DT-style and VDT-style instances by building attribute paths
 * from component names. ctx must be set before any method that creates instances or looks up types
 * runs.
 */
/**
 * преобразование типа к типу
 * 
 */
/**
 * Converts a source declaration instance into a target of another kind. ctx, request and user must
 * be set before any of the private fill methods run.
 */
/**
 * Activity that copies one declaration kind into another, field by field, and builds the selected
 * vehicle lines of the target from those of the source.
 */
@SuppressWarnings({"unchecked", "unused"})
public class ConvertKindToKind implements Activity{

	private Context ctx = null;
	private HttpServletRequest request = null;
	private Form user = null;
	/**
	 * A single rule instance is shared by every instance of this class and every request.
	 */
	private static ConvertRule rule = new ConvertRule();
	private Date globalDate;

	@Override
	public  void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		
		
		// globalDate is read before any helper runs, because the code lookups in sd and tdts are
		// made on that date.
		globalDate = Util.getGlobalDate(request);
		
		this.ctx = ctx;
		this.request = request;
		final String typeName = param.getParameterValue("typeName");
		final String prefix = param.getParameterValue("prefix");
		final String method = param.getParameterValue("method");
		
		// The session user must be present, because defaultSet and SetSettings dereference it.
		Form user = (Form)request.getSession().getAttribute("_user");
		this.user = user;
		
		//Collection of types
		final CollectionForm types = (CollectionForm)ctx.getSessionObject("_types_to_convert_");
		
		// list stays null unless the prefix is in the selection group below and "wind" selects at
		// least one index.
		List<Instance> list = null;
		
		if(types!=null) {
			Collection<Instance> col = types.getCollection();
			
			Type toType = ctx.getTypeFactory().getType(typeName);
			
			Collection<Instance> colTo = new LinkedList<Instance>();
			Instance[] waresSpecific = null;
			
			//Get wareIndexes
			if("us".equals(prefix) ||
				"sd".equals(prefix) ||
				"fccp".equals(prefix) ||
				"dcc1".equals(prefix) ||
				"dts2".equals(prefix) ||
				"kdt".equals(prefix) ||
				"kts".equals(prefix) ||
				"dtFromVDT".equals(prefix) ||
				"vdtFromDT".equals(prefix) ||
				"epiFromTd".equals(prefix) ||
				"epiRwFromTd".equals(prefix) ||
				"soFromTdNew".equals(prefix) ||
				"ead".equals(prefix) ||
				"usFromPD".equals(prefix) ||
				"pdFromUS".equals(prefix) 
					) {
				
				if("ead".equals(prefix)) {
					List<String> selectedDocuments = parseRange(param.getParameterValue("wind"));
					Set<Short> set = collect(selectedDocuments);
					if(set.size()>0) {
						list = new ArrayList();
						// Only the first source declaration is used for selection. An empty source
						// collection makes next() throw once anything is selected.
						Instance dec = col.iterator().next();
						Collection<Instance> docs = Util.getCollection(dec, "documents");
						for(Instance doc : docs) {
							if(set.contains(Util.get(doc, "sortIndex"))) {
								list.add(doc);
							}
						}
					}					
				}
				else if ("usFromPD".equals(prefix)) {
					List<String> selectedTransportDetails = parseRange(param.getParameterValue("wind"));
					Set<Short> set = collect(selectedTransportDetails);
					
					if(set.size()>0) {
						list = new ArrayList();
						Instance dec = col.iterator().next();
						Collection<Instance> transportDetails = (Collection<Instance>)Util.get(dec, "transportDetails");
						for(Instance w : transportDetails) {
							if(set.contains(Util.get(w, "sortIndex"))) {
								list.add(w);
							}
						}
						// For usFromPD the selected transport details, not wares, are passed to
						// the rule as waresSpecific.
						waresSpecific = list.toArray(new Instance[0]);
					}
				}
				else {
					List<String> selectedWares = parseRange(param.getParameterValue("wind"));
					Set<Short> set = collect(selectedWares);
					if(set.size()>0) {
						list = new ArrayList();
						Instance dec = col.iterator().next();
						Collection<Instance> wrs = (Collection<Instance>)Util.get(dec, "wares");
						for(Instance w : wrs) {
							if(set.contains(Util.get(w, "wareIndex"))) {
								list.add(w);
							}
						}
						waresSpecific = list.toArray(new Instance[0]);
					}else if("dcc1".equals(prefix) ||
							"kdt".equals(prefix) ||
							"kts".equals(prefix)){
						list = new ArrayList();
						waresSpecific = list.toArray(new Instance[0]);
					}
				}
			}

			for(Instance from : col) {
				Instance to = toType.newInstance();
				to.getName();
				to.store();
				
				rule.convert(from, to, waresSpecific);
				
				if("ead".equals(prefix)||
						"eadDTIM".equals(prefix)) {
					// For ead and eadDTIM the declaration date is copied from the source after the
					// rule, overriding whatever the rule set.
					Util.set(to, Util.get(from, "declarationDate"), "declarationDate");
				}
				
				// This store comes after the rule and the date copy. The prefix-specific
				// adjustments below run after it.
				to.store();
				
				//Do some manual adjustments...
				if("dcc1".equals(prefix)) {
					dcc1(to, from, param.getParameterValue("wind"));
					// The fixed dopInfo phrase is set only when no wares were selected or none
					// matched.
					if(waresSpecific.length==0) {
						Util.set(to, "ТАМОЖЕННАЯ СТОИМОСТЬ ТОВАРОВ РАВНА ЦЕНЕ, ФАКТИЧЕСКИ УПЛАЧЕННОЙ ИЛИ ПОДЛЕЖАЩЕЙ УПЛАТЕ", "dopInfo");		
					}
				}
				else if("dcc2".equals(prefix)) {
					dcc2(to);
				}
				else if("fccp".equals(prefix)) {
					fccp(to, from, param.getParameterValue("wind"), param.getParameterValue("uKTS"));
				}
				else if("dt".equals(prefix)) {
					dt(to, from);
				}
				else if("dtFromEPI".equals(prefix)) {
					dtFromEPI(to, from);
				}
				else if("td".equals(prefix)) {
					td(to, from);
				}
				else if("tdts".equals(prefix)) {
					tdts(to, from);
				}
				else if("tdtsFromEPI".equals(prefix)) {
					tdtsFromEpi(to, from);
				}
				else if("sd".equals(prefix)) {
					sd(to, from, param.getParameterValue("wind"));
				}
				else if("dts2".equals(prefix)) {
					dts2(to, from, method, param.getParameterValue("wind"));
				}
				else if("us".equals(prefix)) {
					ut(to, from, param.getParameterValue("wind"));
				}
				else if("kdt".equals(prefix)) {
					kdt(to, from, param.getParameterValue("wind"), param.getParameterValue("iidDocs"), param.getParameterValue("convertGB"));
				}
				else if("kts".equals(prefix)) {
					kts(to, from, param.getParameterValue("wind"));
				}
				else if("dtFromVDT".equals(prefix)) {
					dtFromVDT(to, from, list);
				}
				else if("soFromTD".equals(prefix)) {
					soFromTD(to, from);
				}
				else if("vdtFromDT".equals(prefix)) {
					vdtFromDT(to, from, list);
				}
				else if("soFromEPI".equals(prefix)) {
					soFromEPI(to, from);
				}
				else if("epiFromTd".equals(prefix)) {
					epiFromTd(to, from, list);
				}
				else if("epiRwFromTd".equals(prefix)) {
					epiRwFromTd(to, from, list);
				}
				else if("tdtrFromEPI".equals(prefix)) {
					tdtrFromEpi(to, from, list);
				}
				else if("dtToKdt".equals(prefix)||"kdtToDt".equals(prefix)) {
					ecOrKec(to, from);
				}
				else if("ptdToKptd".equals(prefix)||"kptdToPtd".equals(prefix)) {
					ecOrKec(to, from);
				}
				else if("soFromTdNew".equals(prefix)) {
					soFromTdNew(to, from);
				}
				else if("ead".equals(prefix)) {
					ead(to, from, list);
				}
				else if("eadDTIM".equals(prefix)) {
					eadDTIm(to, from);
				}else if("usFromPD".equals(prefix)) {
					usFromPD(to, from, param.getParameterValue("wind"), ctx);
				}else if("pdFromUS".equals(prefix)) {
					pdFromUs(to, from, param.getParameterValue("wind"), ctx);
				}else if("eadt1tokdteadt1".equals(prefix)) {
					ecType1(to, from);
				}
				
				colTo.add(to);
			}
			
			// Replaces the session collection with the converted instances, typed as toType.
			ctx.putSessionObject("_types_to_convert_", new CollectionForm(colTo, toType));
			
			//Log conversion
			ConvertDecLogger.log(colTo, user);
		}
		
	}

	/**
	 * Parses string and take all numbers.
	 * The string can contain lists and ranges of numbers.
	 * 
	 * Range: 12-14 as 12, 13, 14.
	 * List: 12,13 as 12 and 13.
	 */
	private List<String> parseRange(String idxList) {
		// Null input yields an empty list.
		String[] temp = idxList!=null?idxList.split(","):null;
		List<String> selectedWares = new LinkedList();
		BitSet expanded = new BitSet();
		
		if (temp!=null) {
			for (String s : temp) {
				if (s.contains("-")) {
					String[] range = s.split("-");
					try {
						Long first = Long.parseLong(range[0]);
						Long last = Long.parseLong(range[1]);
						// Range bounds are clamped to the short range and shifted by 32768 so they
						// index the BitSet from 0. For "12-14", low is 32780 and high is 32782,
						// and "14-12" gives the same pair.
						int low = (int)(Math.max(Math.min(first, last), (long)Short.MIN_VALUE) - Short.MIN_VALUE);
						// If the lower end is above Short.MAX_VALUE, low exceeds high and the
						// range adds nothing.
						int high = (int)(Math.min(Math.max(first, last), (long)Short.MAX_VALUE) - Short.MIN_VALUE);
						// nextClearBit skips numbers already added by an earlier range, so
						// overlapping ranges such as "1-5,3-8" yield each number once. Plain
						// tokens are added as written, without this check.
						for (int i = expanded.nextClearBit(low); i <= high; i = expanded.nextClearBit(i + 1)) {
							expanded.set(i);
							selectedWares.add(Long.toString((long)i + Short.MIN_VALUE));
						}
					} catch (Exception e) {
						//Skip
					}
				}else{
					selectedWares.add(s);
				}
			}
		}
		return selectedWares;
	}
	
	private List<String> parseRangeSigned(String idxList) {
		// Splits on commas only, with no range expansion. Null input yields an empty list.
		String[] temp = idxList!=null?idxList.split(","):null;
		List<String> selectedIns = new LinkedList();
		
		if (temp!=null) {
			for (String s : temp) {
				selectedIns.add(s);
			}
			return selectedIns;
		}
		return selectedIns;
	}
	
	/**
	 * Stamps the current date, a unique key and the session user's id onto the target.
	 */
	private void defaultSet(Instance to) throws Exception {
		SetCurrentDate.set(to);
		SetUniqueKey.set(to);
		SetUserID.set(to, user.getInstance());
	}
	
	private void sd(Instance to, Instance from, String idxList) throws Exception{
		
		defaultSet(to);
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		
		//Custom section to set values for SD of different types
		
		if(Util.instanceOf(from, "Declaration")) {
			//SD was created from declaration
			
			String[] subjFields = new String[] {
					"name",
					"postalCode",
					"region",
					"city",
					"streetHouse",
					"phone",
					"fioFL"
			};
			
			Util.setInstanceAttrAddCode(to, globalDate, "sender", "code", subjFields);
			
			Util.setInstanceAttrAddCode(to, globalDate, "TradeCountry", "code", "alpha2");
			
			Util.setInstanceAttrAddCode(to, globalDate, "currency", "code", "alpha3");
			
			//Wares
			Collection<Instance> wares = (Collection<Instance>)Util.get(to, "wares");
			
			for(Instance ware : wares) {
				
				Util.setInstanceAttrAddCode(ware, globalDate, "country", "code", "alpha2");
				Util.setInstanceAttrAddCode(ware, globalDate, "country", "code", "short");
				Util.setInstanceAttrAddCode(ware, globalDate, "DispatchCountry", "code", "alpha2");
				Util.setInstanceAttrAddCode(ware, globalDate, "DestinationCountry", "code", "alpha2");
				Util.setInstanceAttrAddCode(ware, globalDate, "currencyCode", "code", "alpha3");
				
				// A "000" additional unit clears both the unit code and its amount.
				if("000".equals(Util.get(ware, "unitAdd.code"))) {
					Util.set(ware, null, "unitAdd.code");
					Util.set(ware, null, "unitAmount");
				}
				
			}
			
		}
		else {	
			//SD was created directly
			
			//Fillers
			Util.setInstanceAttrAddCode(to, globalDate, "filler", "number", "certificateNumber");
			
			
			
			Util.setInstanceAttrAddCode(to, globalDate, "filler", "number", "prDocName");
			//Declarant from Filler
			if(Util.get(to, "fillerDTCertificateNumber.licenseNumber")!=null) {
				Util.setInstanceAttrAddCode(to, globalDate, "fillerDTCertificateNumber", "licenseNumber", "uniqueCode", "declarant.code");
				Util.setInstanceAttrAddCode(to, globalDate, "fillerDTCertificateNumber", "licenseNumber", "name", "declarant.name");
			}
			else {
				//Копирование данных из раздела "От"
				Util.set(to, Util.get(to, "sender.code"), "declarant.code");
				Util.set(to, Util.get(to, "sender.name"), "declarant.name");
				Util.set(to, Util.get(to, "sender.fioFL"), "declarant.fioFL");
				
			}
			
			//Извлечение номеров контактные телефоны
			Collection<Instance> phones = (Collection<Instance>)Util.get(from, "DTContactListFiller");
			// Only the first filler contact is used as the phone.
			if(phones.iterator().hasNext()) {
				Util.set(to, Util.get(phones.iterator().next(), "contact"), "filler.phone");
			}
			
			
			//Выбор строк из реестра
			List<String> selectedWares = parseRange(idxList);
			Set<Short> waresSet = collect(selectedWares);
			
			//Формирование реестра в зависимости от списка идентификаторов выбранных товарров
			Collection<Instance> wares = (Collection<Instance>)Util.get(from, "wares");
			Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
			Iterator<Instance> it = waresTo.iterator();
			
			// Only source wares whose wareIndex is in the parsed selection take a target ware from
			// the iterator, in source order.
			for(Instance w : wares) {
				if(waresSet.contains(Util.get(w, "wareIndex"))) {
					Instance wareTo = it.next();
					Util.set(wareTo, Util.get(w, "additionalCode.code_tnved_4"), "additionalCode.code_tnved_4");
				}
			}
			
			//Wares
			for(Instance ware : waresTo) {
				Util.setInstanceAttrAddCode(ware, globalDate, "country", "code", "short");

				String phrase = "ВАЛЮТНЫЙ ДОГОВОР НЕ ПОДЛЕЖИТ РЕГИСТРАЦИИ";
				String oldPhrase = "РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ";
				
				Collection<Instance> presentedDocs = Util.getCollection(ware, "DTPresentedDocument");
				// Either the current or the old wording in prDocumentNumber is moved to
				// prDocumentName as the current wording, and the number is cleared.
				if(presentedDocs != null) {
					for(Instance doc : presentedDocs) {
						if(phrase.equals(Util.get(doc, "prDocumentNumber")) ||
								oldPhrase.equals(Util.get(doc, "prDocumentNumber"))) {
							Util.set(doc, phrase, "prDocumentName");
							Util.set(doc, null, "prDocumentNumber");
						}
					}
				}
			}
			
		}

		
	}
	
	private void tdts(Instance to, Instance from) throws Exception{
		
		defaultSet(to);
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		
		String componentName = "transportKindCode";
		
		Collection<Instance> transportSet = (Collection<Instance>)Util.get(to, "transport");
		for (Instance transport: transportSet){

			PredictableType pt = (PredictableType)Util.getAttributeType(transport.getType(), componentName);

			Instance in = pt.newInstance();
			Util.set(in, Util.get(transport, componentName + "." + "code"), "code");
			Util.set(in, globalDate, "onDate");
			Util.set(in, globalDate, "offDate");
			Collection<Instance> col = pt.filterByExample("OnOff", in).getInstances();
			// The name is copied only when exactly one entry matches the code on globalDate. With
			// no match or several matches the existing name stays.
			if (col.size() == 1) {
				Instance val = col.iterator().next();
				Util.set(transport, Util.get(val, "name"), componentName + "." + "name");
			}
		}
		
		componentName = "TypeTransportCode";
		
		transportSet = (Collection<Instance>)Util.get(to, "transport");
		for (Instance transport: transportSet){

			PredictableType pt = (PredictableType)Util.getAttributeType(transport.getType(), componentName);

			Instance in = pt.newInstance();
			Util.set(in, Util.get(transport, componentName + "." + "code"), "code");
			Util.set(in, globalDate, "onDate");
			Util.set(in, globalDate, "offDate");
			Collection<Instance> col = pt.filterByExample("OnOff", in).getInstances();
			if (col.size() == 1) {
				Instance val = col.iterator().next();
				Util.set(transport, Util.get(val, "name"), componentName + "." + "name");
			}
		}
		
		//Delivery country and place from the ware consignments
		Instance dec = ctx.getTypeFactory().getType("TDDeclaration").getInstance(from.id());
		Collection<Instance> dSet = Util.getCollection(dec, "wareConsignment");
		
		// When there are several consignments, each one overwrites the delivery fields, so the
		// last one wins.
		for(Instance d : dSet) {
			Util.set(to, Util.get(d, "deliveryCustomsCountry.code"), "deliveryCountry.code");
			Util.set(to, Util.get(d, "deliveryCustomsCountry.alpha2"), "deliveryCountry.alpha2");
			Util.set(to, Util.get(d, "destinationCountry.short"), "deliveryCountry.short");
			Util.set(to, Util.get(d, "deliveryCustomsOffice.name"), "deliveryPlace");
		}
		
		// The filler organization name is looked up only when a license number is present.
		if(!Util.isEmptyOrNull(to, "fillerOrg.licenseNumber")) {
			Util.set(to, setOrgNameBylicenseNumber(ctx, (String)Util.get(to, "fillerOrg.licenseNumber")), "fillerOrg.name");
		}
		
	}

    private void tdtsFromEpi(Instance to, Instance from) throws Exception {
    	// Runs before any copying, so every value set below overrides what the defaults put in.
    	defaultSet(to);

    	// The settings map must already be in the session. This method does not create it, and a
    	// missing map fails on the next line.
    	Map<String, String> settings = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
    	String settingsSurname = settings.get("USER_SURNAME");
    	String settingsName = settings.get("USER_NAME");
    	String settingsMiddlename = settings.get("USER_MIDDLENAME");
    	
    	Util.set(to, Util.get(from, "fillerContractNumber"), "fillerDocumentTDTSnumber");
		Util.set(to, Util.get(from, "fillerContractDate"), "fillerDocumentTDTSdate");
    	Util.set(to, Util.get(from, "fillerCertificateNumber.licenseNumber"), "fillerOrg.licenseNumber");
    	
    	Collection<Instance> wareConsignment = Util.getCollection(from, "wareConsignment");
    	Collection<Instance> transportSet = Util.getCollection(to, "transport");
    	
    	// Transport rows are built only for the auto and railway kinds. Any other source kind gets
    	// no transport entries, but the sender and filler fields are still filled.
    	if(from.getName().equals("EpiAutoDeclaration")){
    		Collection<Instance> wareMainConsigment = Util.getCollection(from, "wareMainConsignment");
    		
    		if(wareMainConsigment!=null){
    			// only the first main consignment is used
    			Iterator iterator = wareMainConsigment.iterator();
    			if(iterator.hasNext()){
    				Instance wareMainCon = (Instance)iterator.next();
    								
    				Collection<Instance> transportDetails = null;
    		    	// A missing indicator counts as false, so the main consignment's own transport
    		    	// details are used. Only an explicit true takes them from the declaration
    		    	// level.
    		    	if(Util.get(wareMainCon, "transitTransportEqualIndicator") != null && (Boolean) Util.get(wareMainCon, "transitTransportEqualIndicator")) {
    					transportDetails = Util.getCollection(from, "transportDetails");			
    				} else {
    					transportDetails = Util.getCollection(wareMainCon, "transportDetails");		
    				}	
    		    	
    		    	if(transportDetails != null) {
    		    		for(Instance transportDetail : transportDetails) {
    		    			Instance tr = ctx.getTypeFactory().getType("TDTSTransport").newInstance();           	
    		    			
    		    			Util.set(tr, Util.get(transportDetail, "transportDetails.transportIdentifier"), "transportRecord.transportIdentifier");
    		    			Util.set(tr, Util.get(transportDetail, "transportDetails.vin"), "transportRecord.vin");
    			    		Util.set(tr, Util.get(transportDetail, "transportNationality.code"), "transportMeansNationality.code");
    		        		Util.set(tr, Util.get(transportDetail, "transportNationality.alpha2"), "transportMeansNationality.alpha2");
    		    			Util.set(tr, Util.get(transportDetail, "transportType.code"), "TypeTransportCode.code");
    		    			Util.set(tr, Util.get(transportDetail, "transportMark.code"), "MarkiTSCode.code");
    		    			Util.set(tr, Util.get(transportDetail, "transportMark.name"), "MarkiTSCode.name");
    		    			Util.set(tr, Util.get(transportDetail, "sortIndex"), "sortIndex");
    		    			
    		    			transportSet.add(tr);
    		    		}
    		    	}   		   			
    			}    			
    		}    	
    	} else if(from.getName().equals("EpiRailwayDeclaration")){		
    		if(wareConsignment != null){
    			// only the first consignment is used
    			Iterator iterator = wareConsignment.iterator();
    			if(iterator.hasNext()){
    				Instance wareCon = (Instance)iterator.next();
    								
    				Collection<Instance> transportDetails = null;
    		    	if(Util.get(wareCon, "transitTransportEqualIndicator") != null && (Boolean) Util.get(wareCon, "transitTransportEqualIndicator")) {
    					transportDetails = Util.getCollection(from, "transportDetails");			
    				} else {
    					transportDetails = Util.getCollection(wareCon, "transportDetails");		
    				}	
    		    	
 				if(transportDetails != null) {
 					for(Instance transportDetail : transportDetails) {
    		    			Instance tr = ctx.getTypeFactory().getType("TDTSTransport").newInstance();           	
    		    			
    		    			Util.set(tr, Util.get(transportDetail, "transportDetails.transportIdentifier"), "transportRecord.transportIdentifier");
    			    		// Railway details carry country and type under different paths and
    			    		// have no vin or mark, so fewer fields are copied than in the auto
    			    		// branch.
    			    		Util.set(tr, Util.get(transportDetail, "country.code"), "transportMeansNationality.code");
    		        		Util.set(tr, Util.get(transportDetail, "country.alpha2"), "transportMeansNationality.alpha2");
    		    			Util.set(tr, Util.get(transportDetail, "type.code"), "TypeTransportCode.code");
    		    			Util.set(tr, Util.get(transportDetail, "sortIndex"), "sortIndex");
    		    			
    		    			transportSet.add(tr);
    		    		}
    		    	}   		   			
    			}    			
    		}		
    	}

		if (wareConsignment != null){
			Iterator iterator = wareConsignment.iterator();
			if (iterator.hasNext()){
				Instance wareCon = (Instance)iterator.next();
			
				String type = null;
				// A null flag falls back to "carrier". The chosen word becomes the path prefix for
				// every sender field read below.
				if (Util.get(wareCon, "carrierDeclarantEqualFlag")!= null && (Boolean) Util.get(wareCon, "carrierDeclarantEqualFlag")){
					type = "declarant";
				}
				else{
					type = "carrier";
				}
				
				String name = (String) Util.get(wareCon, type +".name");
				String region = (String) Util.get(wareCon, type +".region");
				String city = (String) Util.get(wareCon, type +".city");
				StringBuilder streetBuilder = new StringBuilder();
				for (String part : new String[] {".streetHouse", ".house", ".room"}) {
					Object value = Util.get(wareCon, type + part);
					if (value != null) {
						if (streetBuilder.length() > 0) streetBuilder.append(" ");
						streetBuilder.append(value);
					}
				}
				String streetHouse = streetBuilder.length() > 0 ? streetBuilder.toString() : null;
				String surname = (String) Util.get(wareCon, "representative.surname");
				
				// Each sender field is cut to its target length: name 80, region 50, city 35,
				// street 50. A 90-character name keeps its first 80 characters.
				if(name != null) Util.set(to, (name.length() > 80) ? name.substring(0, 80) : name, "sender.name");
				if(region != null) Util.set(to, (region.length() > 50) ? region.substring(0, 50) : region, "sender.region");
				if(city != null) Util.set(to, (city.length() > 35) ? city.substring(0, 35) : city, "sender.city");
				if(streetHouse != null) Util.set(to, (streetHouse.length() > 50) ? streetHouse.substring(0, 50) : streetHouse, "sender.streetHouse");
				
				if(surname != null) Util.set(to, (surname.length() > 100) ? surname.substring(0, 100) : surname, "senderFIO");
		    			
				Util.set(to, Util.get(wareCon, "destinationCountry.code"), "deliveryCountry.code");
				Util.set(to, Util.get(wareCon, "destinationCountry.alpha2"), "deliveryCountry.alpha2");
				Util.set(to, Util.get(wareCon, "destinationCountry.short"), "deliveryCountry.short");
			}
		}
	
		// Filler names come from the session settings, not the source document, and are capped at
		// 150 characters each.
		if(settingsSurname != null) Util.set(to, (settingsSurname.length() > 150) ? settingsSurname.substring(0, 150) : settingsSurname, "filler.surname");
    	if(settingsName != null) Util.set(to, (settingsName.length() > 150) ? settingsName.substring(0, 150) : settingsName, "filler.name");
    	if(settingsMiddlename != null) Util.set(to, (settingsMiddlename.length() > 150) ? settingsMiddlename.substring(0, 150) : settingsMiddlename, "filler.middleName");
    }
    
    private void soFromTdNew(Instance to, Instance from) throws Exception {
    	
    	Map<String, String> settings = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
    	String bankGuarantee = settings.get("CLIENT_BANKGUARANTEE");
    	String docName = settings.get("CLIENT_DOCUMENTNAME");
    	String docRef = settings.get("CLIENT_DOCUMENTREFERENCE");
    	Date docD = null;
    	// The guarantee value is split on "/" and its third part is read as ddMMyy. If there are
    	// fewer than three parts or the date does not parse, docD stays null. The ensuring
    	// document is still added, just without a date.
    	if(bankGuarantee != null) {
	    	String[] call = bankGuarantee.split("/");
	    	try {
				docD = (new SimpleDateFormat("ddMMyy")).parse(call[2]);			
			} catch(Exception e){
				e.printStackTrace();
			}
    	}
		
		Util.set(to, Util.getCurrentDate(), "documentDateTime");
		SetUniqueKey.set(to);
		SetUserID.set(to, user.getInstance());
		
        Util.set(to, Util.get(from, "outNumber"), "outNumber");
        Util.set(to, Util.get(from, "destinationCustomsOffice.code"), "departureCustomsOffice.code");
        Collection<Instance> wareConsignments = Util.getCollection(from, "wareConsignment");
        if (wareConsignments != null && !wareConsignments.isEmpty()){
        	// Each consignment overwrites the same target field, so the last consignment's office
        	// is the one kept.
        	for(Instance wareCon : wareConsignments){
        		Util.set(to, Util.get(wareCon, "deliveryCustomsOffice.code"), "destinationCustomsOffice.code");
        	}
        }
    	Util.set(to, Util.get(from, "declarantOrgRegCountryCode.code"), "declarantRegCountry.code");
    	Util.set(to, Util.get(from, "declarantOrgRegCountryCode.short"), "declarantRegCountry.short");
    	Util.set(to, Util.get(from, "declarantOrgRegCountryCode.alpha2"), "declarantRegCountry.alpha2");
    	
    	Util.set(to, Util.get(from, "declarant.code"), "declarant.code");
		// A non-empty foreign unique number replaces the declarant code copied just above.
		if (Util.get(from, "declarantForeign.uniqueNumber") != null && !"".equals(Util.get(from, "declarantForeign.uniqueNumber"))){
    		Util.set(to, Util.get(from, "declarantForeign.uniqueNumber"), "declarant.code");
    	}
    	Util.set(to, Util.get(from, "declarant.name"), "declarant.name");
    	Util.set(to, Util.get(from, "declarant.postalCode"), "declarant.postalCode");
    	Util.set(to, Util.get(from, "declarant.region"), "declarant.region");
    	Util.set(to, Util.get(from, "declarant.city"), "declarant.city");
    	// Present parts are joined with ", " and null parts are skipped, then the result is cut to
    	// 50 characters. With street and room set but house null, the result is "street, room".
    	StringBuilder addressBuilder = new StringBuilder();
    	if(Util.get(from, "declarant.streetHouse") != null) addressBuilder.append((Object) Util.get(from, "declarant.streetHouse"));
    	if(Util.get(from, "declarant.house") != null) {
    		if(addressBuilder.length() > 0) addressBuilder.append(", ");
    		addressBuilder.append((Object) Util.get(from, "declarant.house"));
    	}
    	if(Util.get(from, "declarant.room") != null) {
    		if(addressBuilder.length() > 0) addressBuilder.append(", ");
    		addressBuilder.append((Object) Util.get(from, "declarant.room"));
    	}
    	Util.set(to, (addressBuilder.length() > 50) ? addressBuilder.substring(0, 50) : addressBuilder.toString(), "declarant.streetHouse");
    	Collection<Instance> declarantContacts = Util.getCollection(from, "TDContactListDeclarant");
    	if(declarantContacts != null) {
            for (Iterator iterator = declarantContacts.iterator(); iterator.hasNext();) {
            	Instance contact = (Instance) iterator.next(); 
            	String typeContact = (String) Util.get(contact, "code");
            	// Only the first contact coded "TE" is used. Later phone entries are ignored.
            	if ("TE".equals(typeContact)){
            		String phoneNumber = (String) Util.get(contact, "contact");
					if(phoneNumber != null) Util.set(to, (phoneNumber.length() > 50) ? phoneNumber.substring(0, 50) : phoneNumber, "declarant.phone");
            		break;
            	}
            }
    	}
    	
    	BigDecimal totalSum = BigDecimal.ZERO;
    	Double euroRate = (Double) Util.get(from, "currencyExchangeEUR.currency");
    	if (euroRate!=null){
    		Collection<Instance> calculationDetails = Util.getCollection(from, "calculationDetalis");
            for (Instance calculationDetail : calculationDetails){
            	// Every payment except code 1010 is added up. A missing sum counts as zero.
            	if (!"1010".equals(Util.get(calculationDetail, "payment.code"))){
            		Double sum = (Double) ((Util.get(calculationDetail, "sum")!= null) ? Util.get(calculationDetail, "sum") : 0D);
            		totalSum = totalSum.add(new BigDecimal(sum));
            	}
            }
        	// Rounds half up to two places, so an exact 1.125 becomes 1.13.
        	totalSum = totalSum.setScale(2, BigDecimal.ROUND_HALF_UP);
            totalSum.divide(BigDecimal.valueOf(euroRate), 2, BigDecimal.ROUND_HALF_UP);
    	}
    	Collection<Instance> guarantee = (Collection<Instance>) Util.get(from, "TDGuarantee");
    	if(!guarantee.isEmpty()) {
    		for(Iterator iterator = guarantee.iterator(); iterator.hasNext();) {
    			Instance g = (Instance) iterator.next();
    			Util.set(to, Util.get(g, "measure.code"), "paymentWay.code");
    			Util.set(to, bankGuarantee, "guaranteeCertificate.bankGuarantee");
    			break;
    		}
    	}
    	Collection<Instance> ensurDocs = (Collection<Instance>) Util.get(to, "ensuringDocument");
    	Instance ensurDoc = ctx.getTypeFactory().getType("GCEnsuringDocument").newInstance();
    	Util.set(ensurDoc, docName, "guaranteeCertificate.documentName");
    	Util.set(ensurDoc, docRef, "guaranteeCertificate.documentReference");
    	Util.set(ensurDoc, docD, "guaranteeCertificate.docDate");
    	ensurDocs.add(ensurDoc);
    	
    	Util.set(to, settings.get("USER_SURNAME"), "filledPerson.surname");
    	Util.set(to, settings.get("USER_NAME"), "filledPerson.name");
    	Util.set(to, settings.get("USER_MIDDLENAME"), "filledPerson.middleName");
    	Util.set(to, settings.get("USER_POSITION"), "filledPerson.position");
    	Util.set(to, settings.get("USER_PHONENUM"), "filledPerson.phone");
    	Util.set(to, settings.get("USER_PRDOCNAME"), "filledPerson.prDocName");
    	Util.set(to, settings.get("USER_PRDOCNUMBER"), "filledPerson.prDocNumber");
    	Util.set(to, settings.get("CLIENT_UUID"), "ensurePerson.code");
    	Util.set(to, settings.get("AGENT_NAME"), "ensurePerson.name");
    	Util.set(to, settings.get("CLIENT_POSTALCODE"), "ensurePerson.postalCode");
    	Util.set(to, settings.get("CLIENT_REGION"), "ensurePerson.region");
    	Util.set(to, settings.get("CLIENT_CITY"), "ensurePerson.city");
    	Util.set(to, settings.get("CLIENT_STREETHOUSE"), "ensurePerson.streetHouse");
    	try {
			// Both dates are parsed before either is set. If either setting is missing or not in
			// dd.MM.yy form, neither date is written.
			Date dateOn = (new SimpleDateFormat("dd.MM.yy")).parse(settings.get("USER_PRDOCDATE"));
			Date dateOff = (new SimpleDateFormat("dd.MM.yy")).parse(settings.get("USER_PRDOCDATEOFF"));
			Util.set(to, dateOn, "filledPerson.prDocDate");
			Util.set(to, dateOff, "filledPerson.prDocDateOff");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	Util.set(to, "03", "paymentWay.code");
    	Util.set(to, null, "invoiceCost");
    	Util.set(to, "", "currency.alpha3");
    	Util.set(to, "", "currency.code");
    	
		Collection<Instance> wares = Util.getCollection(from, "wares");
		if(wares != null)
			// documents are taken from the first ware only
			for(Iterator iterator = wares.iterator(); iterator.hasNext();) {
				Instance ware = (Instance) iterator.next();

				Collection<Instance> presentedDocuments = Util.getCollection(ware, "TDPresentedDocument");
			
            	Collection<Instance> producedDocuments = Util.getCollection(to, "producedDocument");
            	
				if(presentedDocuments!= null) {
					// Numbering starts at 1 and advances only for the two accepted document codes,
					// so skipped documents leave no gaps.
					Short sortIndex = 1;
					for (Iterator iterator1 = presentedDocuments.iterator(); iterator1.hasNext();) {
			    		Instance presentedDocument = (Instance) iterator1.next();
						String documentCode = (String) Util.get(presentedDocument, "PrDocumentModeCode.code");
						// Only the CMR (02015) and invoice (04021) codes become produced
						// documents.
						if((!"02015".equals(documentCode)) && (!"04021".equals(documentCode))) continue;
		                	Instance producedDocument = ctx.getTypeFactory().getType("GCProducedDocument").newInstance();
							if("02015".equals(documentCode))
								Util.set(producedDocument, "CMR-НАКЛАДНАЯ", "documentName");
							else if("04021".equals(documentCode))
								Util.set(producedDocument, "ИНВОЙС", "documentName");
			        		Util.set(producedDocument, Util.get(presentedDocument, "PrDocumentModeCode.code"), "documentKind.code");
			        		Util.set(producedDocument, Util.get(presentedDocument, "prDocumentNumber"), "documentReference");
			        		Util.set(producedDocument, Util.get(presentedDocument, "prDocumentDate"), "documentDate");
			        		Util.set(producedDocument, sortIndex, "sortIndex");
			        		sortIndex++;
			        		producedDocuments.add(producedDocument);
					}
				}
				// Stops after the first ware, so documents on later wares are never copied.
				break;
			}
    }
    
    private void td(Instance to, Instance from) throws Exception {
    	defaultSet(to);
		//Инициализация
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		Map<String, String> map = (Map<String, String>)request.getSession().getAttribute("_settings_value_");
		SetRegistrationNumber.set(to, map);
		//Отправитель
		convertIdCardAddress(to, from, "sender", "sender");
		
		//Получатель
		convertIdCardAddress(to, from, "recipient", "recipient");
		
		//Плательщик
		convertIdCardAddress(to, from, "payer", "carrier");
		
		//Декларант
		convertIdCardAddress(to, from, "declarant", "declarant");
		// Продублировать описание
		Collection<Instance> wares = (Collection<Instance>)Util.get(from, "wares");
		Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
		Iterator<Instance> it = waresTo.iterator();
		// The target wares are walked in step with the source wares. The target must hold at least
		// as many entries, in the same order.
		for(Instance w : wares){
			Instance wareTo = it.next();
			// The main description and every extra description are joined with no separator. An
			// empty result leaves the target's description unchanged.
			String result = "";
			if(Util.get(w, "description") != null) {
				result = result.concat((String)Util.get(w, "description"));
			}
			Collection<Instance> cd = (Collection<Instance>)Util.get(w, "DTWareDescription");
			for(Instance descr : cd){
				result = result.concat((String)Util.get(descr, "description"));
			}
			if(result.length() > 0){
				Util.set(wareTo, result, "description");
			}
			wareTo.store();
			Collection<Instance> documents = (Collection<Instance>)Util.get(w, "DTPrecedingDocument");
			Collection<Instance> documentsTo = (Collection<Instance>)Util.get(wareTo, "TDPrecedingDocument");
			for(Instance documentFrom : documents){
				String fulls = (String)Util.get(documentFrom, "precedingDocumentName");
				// 20 characters: customs code (5), separator, ddMMyy date, separator, number (7)
				if((fulls != null) && (! "".equals(fulls)) && (fulls.length() == 20)){
					try{
						String customsCode = fulls.substring(0, 5);
						// Of the 20 characters, 0–4 are the code, 6–11 the date and 13–19 the
						// number. Characters 5 and 12 are never read.
						String dateString = fulls.substring(6, 12);
						SimpleDateFormat parser = new SimpleDateFormat("ddMMyy");
						Date precedingDocumentDate = null;
						// Parsing happens before the new document is created. A bad date therefore
						// drops only this entry, and nothing half-built is added to the target
						// list.
						precedingDocumentDate = parser.parse(dateString);
						String precedingDocumentNumber = fulls.substring(13, 20);
						Instance doc = ctx.getTypeFactory().getType("TDPrecedingDocument").newInstance();
						// The document is attached to the ware's list and linked back to the ware
						// before it is stored.
						documentsTo.add(doc);
						Util.set(doc, wareTo, "ware");
						Util.set(doc, customsCode, "precedingDocumentCustomsCode.code");
						Util.set(doc, precedingDocumentDate, "precedingDocumentDate");
						Util.set(doc, precedingDocumentNumber, "precedingDocumentNumber");
						Util.set(doc, Util.get(documentFrom, "precedingDocumentWareNumber"), "precedingDocumentWareNumber");
						doc.store();
					}catch(Exception e){
					}
				}
			}
		}
    }

	/**
	 * Copies the six IdCard address fields under both prefixes. Country fields are copied only
	 * when the target is a TDDeclaration, under the suffixed names chosen below.
	 */
	private void convertIdCardAddress(Instance to, Instance from, String nameFrom, String nameTo) {
		Util.set(to, Util.get(from, nameFrom + "IdCard.postalCode"), nameTo + "IdCard.postalCode");
		Util.set(to, Util.get(from, nameFrom + "IdCard.region"), nameTo + "IdCard.region");
		Util.set(to, Util.get(from, nameFrom + "IdCard.city"), nameTo + "IdCard.city");
		Util.set(to, Util.get(from, nameFrom + "IdCard.streetHouse"), nameTo + "IdCard.streetHouse");
		Util.set(to, Util.get(from, nameFrom + "IdCard.house"), nameTo + "IdCard.house");
		Util.set(to, Util.get(from, nameFrom + "IdCard.room"), nameTo + "IdCard.room");
		if (Util.instanceOf(to, "TDDeclaration")) {
			if (nameFrom.equals("declarant")) {
				// For the declarant, a present identity card code selects the IdCardReg fields on
				// both sides. Without it the target uses OrgIdCard and the source keeps IdCardReg.
				if (Util.get(from, nameFrom + "IdentityCard.code") != null) {
					Util.set(to, Util.get(from, nameFrom + "IdentityCard.code"), nameFrom + "IdentityCard.code");
					nameTo += "IdCardReg";
					nameFrom += "IdCardReg";
				} else {
					nameTo += "OrgIdCard";
					nameFrom += "IdCardReg";
				}
			} else if (nameFrom.equals("recipient")) {
				if (Util.get(from, nameFrom + "IdentityCard.code") != null) {
					Util.set(to, Util.get(from, nameFrom + "IdentityCard.code"), nameFrom + "IdentityCard.code");
					nameTo += "OrgIdCard";
					nameFrom += "IdCardReg";
				}
			} else if (nameFrom.equals("sender")) {
				if (Util.get(from, nameFrom + "IdentityCard.code") != null) {
					Util.set(to, Util.get(from, nameFrom + "IdentityCard.code"), nameFrom + "IdentityCard.code");
					nameTo += "OrgIdCard";
					nameFrom += "IdCardReg";
				}
			} else if (Util.instanceOf(to, "DTDeclaration")) {
				nameFrom += "OrgIdCard";
				nameTo += "IdCardReg";
			}
			// The country goes over where both kinds keep one under these names.
			if (Util.isAvailable(from.getType(), nameFrom + "Country") && Util.isAvailable(to.getType(), nameTo + "Country")) {
				Util.set(to, Util.get(from, nameFrom + "Country.alpha2"), nameTo + "Country.alpha2");
				Util.set(to, Util.get(from, nameFrom + "Country.short"), nameTo + "Country.short");
				Util.set(to, Util.get(from, nameFrom + "Country.code"), nameTo + "Country.code");
			}

			// The foreign registration and unified-country fields are copied only when the source
			// prefix has become a sender or recipient name ending in IdCardReg or OrgIdCard.
			if (nameFrom.equals("senderIdCardReg") || nameFrom.equals("senderOrgIdCard")) {
				Util.set(to, Util.get(from, "senderRegNumberForeignUEO"), "senderRegNumberForeignUEO");
				Util.set(to, Util.get(from, "senderUnifiedCountry.code"), "senderUnifiedCountry.code");
				Util.set(to, Util.get(from, "senderUnifiedCountry.alpha2"), "senderUnifiedCountry.alpha2");
				Util.set(to, Util.get(from, "senderUnifiedCountry.short"), "senderUnifiedCountry.short");
			} else if (nameFrom.equals("recipientIdCardReg") || nameFrom.equals("recipientOrgIdCard")) {
				Util.set(to, Util.get(from, "recipientRegNumberForeignUEO"), "recipientRegNumberForeignUEO");
				Util.set(to, Util.get(from, "recipientUnifiedCountry.code"), "recipientUnifiedCountry.code");
				Util.set(to, Util.get(from, "recipientUnifiedCountry.alpha2"), "recipientUnifiedCountry.alpha2");
				Util.set(to, Util.get(from, "recipientUnifiedCountry.short"), "recipientUnifiedCountry.short");
			}
		}
	}

	private void dt(Instance to, Instance from) throws Exception {
		defaultSet(to);
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
		SetRegistrationNumber.set(to, map);

		Date declarationDate = (Date) Util.get(to, "declarationDate");
		SetCurrentExchange.setExchangeEUROnDeclDate(to, declarationDate);
		// An existing cost currency code is kept; the default is set only when it is empty or
		// null.
		if (Util.isEmptyOrNull(to, "CustCostCurrencyCode.alpha3")) {
			SetDefaultCurrency.set(to, declarationDate);
		}
		Util.set(to, null, "applyRateDate");
		
		convertIdCardAddress(to, from, "sender", "sender");
		convertIdCardAddress(to, from, "recipient", "recipient");
		// The carrier's data on the source lands in the payer fields of the target.
		convertIdCardAddress(to, from, "carrier", "payer");
		convertIdCardAddress(to, from, "declarant", "declarant");
		// A TDImEPI source copies recipient data into declarant and payer and clears the
		// destination country.
		if ("TDImEPI".equals(from.getName())) {
			convertDefendantsDeclaration(to, from, "recipient", "declarant");
			convertDefendantsDeclaration(to, from, "recipient", "payer");
			Util.set(to, null, "DestinationCountry.alpha2");
			Util.set(to, null, "DestinationCountry.short");
			Util.set(to, null, "DestinationCountry.code");
		}

		@SuppressWarnings("unchecked")
		Collection<Instance> wares = (Collection<Instance>) Util.get(from, "wares");
		@SuppressWarnings("unchecked")
		Collection<Instance> waresTo = (Collection<Instance>) Util.get(to, "wares");
		// Wares are paired by position, so the target must hold at least as many wares as the
		// source or it.next() throws NoSuchElementException.
		Iterator<Instance> it = waresTo.iterator();
		for(Instance w: wares){
			Instance wareTo = it.next();
			if(Util.get(w, "description") != null){
				String desc = (String)Util.get(w, "description");
				// text past the first 233 characters goes into extra description records of up to 250 characters
				if(desc.length() > 233){
					desc = desc.substring(233);
					@SuppressWarnings("unchecked")
					Collection<Instance> descTo = (Collection<Instance>)Util.get(wareTo, "DTWareDescription");
					Short sortIndex = 1;
					// Example: a 600-character description leaves 367 characters. They become one
					// 250-character record with sortIndex 1, then a final 117-character record
					// with sortIndex 2. A remainder of exactly 250 goes into the single final
					// record.
					while(desc.length() > 250){
						Instance d = ctx.getTypeFactory().getType("DTWareDescription").newInstance();
						Util.set(d, desc.substring(0, 250), "description");
						Util.set(d, sortIndex, "sortIndex");
						descTo.add(d);
						d.store();
						desc = desc.substring(250);
						sortIndex++;
					}
					Instance d = ctx.getTypeFactory().getType("DTWareDescription").newInstance();
					Util.set(d, desc, "description");
					Util.set(d, sortIndex, "sortIndex");
					descTo.add(d);
					d.store();
				}
			}
		}
	}
	
	/**
	 * Copies an EPI declaration into the target. Only the first main consignment and the first
	 * consignment supply header data, while wares and costs are taken from every consignment. User
	 * details come from the session settings map, which must already be present, or the first get
	 * throws NullPointerException.
	 */
	private void dtFromEPI(Instance to, Instance from) throws Exception {
		
		Map<String,String> settingsMap = (Map<String,String>)request.getSession().getAttribute("_settings_value_");
		String settingsSurname = settingsMap.get("USER_SURNAME");
		String settingsName = settingsMap.get("USER_NAME");
		String settingsMiddlename = settingsMap.get("USER_MIDDLENAME");
		String settingsPosition = settingsMap.get("USER_POSITION");
		String settingsNumber = settingsMap.get("USER_DOCNUMBER");
		String settingsDocDate = settingsMap.get("USER_DOCDATE");
		String settingsPRDocNumber = settingsMap.get("USER_PRDOCNUMBER");
		String settingsPRDocDateOff = settingsMap.get("USER_PRDOCDATEOFF");
		String settingsPrDocDate = settingsMap.get("USER_PRDOCDATE");
		String settingsLicenseNumber = settingsMap.get("AGENT_LICENSE_NUMBER");

		// The source declaration date drives the EUR rate and the default currency, and it is
		// copied to the target near the end.
		Date declarationDate = (Date)Util.get(from,"declarationDate");
		SetCurrentExchange.setExchangeEUROnDeclDate(to, declarationDate);

		// A default currency is applied only when the target has none, so a currency already set
		// is kept.
		if (Util.isEmptyOrNull(to, "CustCostCurrencyCode.alpha3")) {
			SetDefaultCurrency.set(to, declarationDate);
		}

		// customCost adds up every consignment whatever its currency, unlike totalCost below.
		BigDecimal customCost = new BigDecimal(0);
		// declaration.totalCost is summed as BigDecimal, EPI values are double
		BigDecimal totalCost = new BigDecimal(0);
		// -1 means no place count was found, and placeCount is then left unset.
		int placeQuantity = -1;
		boolean currency = true;
		String currencyCode = null;
		String currencyalpha3 = null;
		String procedureCode = null;

		Collection<Instance> wareMainConsignMent = Util.getCollection(from, "wareMainConsignment");
		if(wareMainConsignMent != null) {
			// only the first main consignment is taken
			Iterator i = wareMainConsignMent.iterator();
			if (i.hasNext()) {
				Instance wareMainCon = (Instance)i.next();
					procedureCode = (String) Util.get(wareMainCon,"procedureCode");

					Collection<Instance> transportDetails = null;

					// When the indicator is true, transport and border transport kind come from
					// the declaration level; otherwise they come from the main consignment.
					if (Util.get(wareMainCon, "transitTransportEqualIndicator") != null && (Boolean) Util.get(wareMainCon, "transitTransportEqualIndicator")) {
						transportDetails = Util.getCollection(from, "transportDetails");
					} else {
						transportDetails = Util.getCollection(wareMainCon, "transportDetails");
					}

					if(transportDetails != null) {
						Collection<Instance> dtTransportDetails = Util.getCollection(to, "DTDATransportMeans");
						// If the target has no DTDATransportMeans collection, transports are
						// skipped and BorderTransport stays unset.
						if(dtTransportDetails != null) {
							for(Instance transport : transportDetails) {
								Instance dtTransport = ctx.getTypeFactory().getType("DTDATransportMeans").newInstance();
								Util.set(dtTransport,Util.get(transport,"transportDetails.vin"),"transportRecord.vin");
								Util.set(dtTransport,Util.get(transport,"transportDetails.transportIdentifier"),"transportRecord.transportIdentifier");
								Util.set(dtTransport,Util.get(transport,"transportNationality.code"),"transportMeansNationality.code");
								Util.set(dtTransport,Util.get(transport,"transportNationality.alpha2"),"transportMeansNationality.alpha2");
								Util.set(dtTransport,Util.get(transport,"sortIndex"),"sortIndex");
								dtTransportDetails.add(dtTransport);
								// Only the transport with sortIndex 1 sets the nationality and
								// border transport code. Every transport must carry a sortIndex,
								// because a null one fails on unboxing.
								if(((Short) Util.get(transport,"sortIndex")).shortValue() == 1) {
									if (Util.get(wareMainCon, "transitTransportEqualIndicator") != null && (Boolean)Util.get(wareMainCon, "transitTransportEqualIndicator")) {
										convertCountry(dtTransport, to, "transportNationality", "DATransportNationality");
					Util.set(to, Util.get(from, "transportKind.code"), "BorderTransport.code");
									} else {
										convertCountry(dtTransport, to, "transportNationality", "DATransportNationality");
					Util.set(to, Util.get(wareMainCon, "transitTransportKind.code"),"BorderTransport.code");
				}
								}
							}
						}
					}

					if(Util.get(wareMainCon, "placeQuantity") != null) {
						placeQuantity = (Integer) Util.get(wareMainCon, "placeQuantity");
			}
		}
		}

		Collection<Instance> wareConsignment = Util.getCollection(from, "wareConsignment");

		if (wareConsignment != null) {
			// participants and countries come from the first consignment only
			Iterator i = wareConsignment.iterator();
			if (i.hasNext()) {
				Instance wareCon = (Instance) i.next();
				// For this procedure code the recipient becomes both declarant and payer. Any
				// other code maps the declarant directly and also copies the destination country.
				if ("\u0418\u041c".equals(procedureCode)) {
					convertDefendantsDeclaration(to, wareCon, "recipient", "declarant");
					convertDefendantsDeclaration(to, wareCon, "recipient", "payer");
					convertCountry(wareCon, to, "recipientCountry", "declarantOrgRegCountryCode");
					convertCountry(wareCon, to, "recipientCountry", "payerOrgRegCountryCode");
				} else {
					convertDefendantsDeclaration(to, wareCon, "declarant", "declarant");
					convertCountry(wareCon, to, "declarantCountry", "declarantOrgRegCountryCode");
					convertCountry(wareCon, to, "destinationCountry", "DestinationCountry");
				}
				convertDefendantsDeclaration(to, wareCon, "sender", "sender");
				convertDefendantsDeclaration(to, wareCon, "recipient", "recipient");
				convertCountry(wareCon, to, "senderCountry", "senderOrgRegCountryCode");
				convertCountry(wareCon, to, "recipientCountry", "recipientOrgRegCountryCode");
				Util.set(to, Util.get(wareCon, "currencyExchange.currency"), "currencyExchange.currency");
				convertCountry(wareCon, to, "departureCountry", "DispatchCountry");
				Util.set(to, Util.get(wareCon, "currencyExchange.currency"), "currencyExchange.currency");
			}
		}

		if (wareConsignment != null) {
			for (Instance wareCon : wareConsignment) {
				Collection<Instance> epiWares = Util.getCollection(wareCon, "wares");
				if (epiWares != null) {
					Collection<Instance> dtWares = Util.getCollection(to, "wares");
					for (Instance epiWare : epiWares) {
						// The ware type is named after the target type plus "Ware", so a target
						// named X yields XWare instances. The target's wares collection must
						// exist.
						Instance dtWare = ctx.getTypeFactory().getType(to.getName() + "Ware").newInstance();
						Util.set(dtWare, Util.get(epiWare, "nomenclature.code"), "nomenclature.code");
						Util.set(dtWare, Util.get(epiWare, "wareIndex"), "wareIndex");
						Util.set(dtWare, Util.get(epiWare, "currencyCode.alpha3"), "currencyCode.alpha3");
						Util.set(dtWare, Util.get(epiWare, "description"), "description");
						Collection<Instance> epiDescriptions = Util.getCollection(epiWare, "descriptions");
						if (epiDescriptions != null) {
							Collection<Instance> dtDescriptions = Util.getCollection(dtWare, "DTWareDescription");
							for (Instance epiDescription : epiDescriptions) {
								Instance dtDescription = ctx.getTypeFactory().getType("DTWareDescription").newInstance();
								Util.set(dtDescription, Util.get(epiDescription, "description"), "description");
								Util.set(dtDescription, Util.get(epiDescription, "sortIndex"), "sortIndex");
								dtDescriptions.add(dtDescription);
							}
						}
						Util.set(dtWare, Util.get(epiWare, "placeQuantity"), "pakageQuantity");
						Util.set(dtWare, Util.get(epiWare, "quantity"), "quantity");
						Util.set(dtWare, Util.get(epiWare, "unit.code"), "unit.code");
						Util.set(dtWare, Util.get(epiWare, "unit.short"), "unit.short");
						Util.set(dtWare, Util.get(epiWare, "dueQuantity"), "dueQuantity");
						Util.set(dtWare, Util.get(epiWare, "unitDue.code"), "unitDue.code");
						Util.set(dtWare, Util.get(epiWare, "unitDue.short"), "unitDue.short");
						Util.set(dtWare, Util.get(epiWare, "grossWeight"), "grossWeight");
						Util.set(dtWare, Util.get(epiWare, "unitAmount"), "unitAmount");
						Util.set(dtWare, Util.get(epiWare, "unitAdd.code"), "unitAdd.code");
						Util.set(dtWare, Util.get(epiWare, "unitAdd.short"), "unitAdd.short");
						Util.set(dtWare, Util.get(epiWare, "exciseQuantity"), "exciseQuantity");
						Util.set(dtWare, Util.get(epiWare, "unitExcise.code"), "unitExcise.code");
						Util.set(dtWare, Util.get(epiWare, "unitExcise.short"), "unitExcise.short");
						Util.set(dtWare, Util.get(epiWare, "invoiceCost"), "invoiceCost");
						Util.set(dtWare, Util.get(epiWare, "customCost"), "customCost");
						Util.set(dtWare, Util.get(epiWare, "currencyCode.alpha3"), "currencyCode.alpha3");
						Collection<Instance> epiContainers = Util.getCollection(epiWare, "containers");
						if (epiContainers != null) {
							Collection<Instance> dtContainers = Util.getCollection(dtWare, "DTContainerNumber");
							if(dtContainers != null) {
								for (Instance epiContainer : epiContainers) {
									Instance dtContainer = ctx.getTypeFactory().getType("DTContainerNumber").newInstance();
									Util.set(dtContainer, Util.get(epiContainer, "containerIdentificaror"), "containerIdentificaror");
									Util.set(dtContainer, Util.get(epiContainer, "sortIndex"), "sortIndex");
									dtContainers.add(dtContainer);
								}
							}
						}
						Collection<Instance> epiPresentedDocuments = Util.getCollection(epiWare, "additionalDocuments");
						if (epiPresentedDocuments != null) {
							Collection<Instance> dtPresentedDocuments = Util.getCollection(dtWare, "DTPresentedDocument");
							if(dtPresentedDocuments != null) {
								for (Instance epiPresentedDoc : epiPresentedDocuments) {
									Instance dtPresentedDoc = ctx.getTypeFactory().getType("DTPresentedDocument").newInstance();
									Util.set(dtPresentedDoc, Util.get(epiPresentedDoc, "prDocumentNumber"), "prDocumentNumber");
									Util.set(dtPresentedDoc, Util.get(epiPresentedDoc, "prDocumentDate"), "prDocumentDate");
									Util.set(dtPresentedDoc, Util.get(epiPresentedDoc, "PrDocumentModeCode.code"), "PrDocumentModeCode.code");
									Util.set(dtPresentedDoc, Util.get(epiPresentedDoc, "sortIndex"), "sortIndex");
									dtPresentedDocuments.add(dtPresentedDoc);
								}
							}
						}
						dtWares.add(dtWare);
					}
				}
				if (Util.get(wareCon, "customCost") != null) {
					// Building the BigDecimal from the Double's string form keeps the decimal
					// value as shown, so 0.1 plus 0.2 sums to exactly 0.3.
					customCost = customCost.add(new BigDecimal(((Double) Util.get(wareCon, "customCost")).toString()));
				}
				// totalCost is summed only while every consignment that names a currency names the
				// same one. The first non-null alpha3 fixes the currency. Consignments without a
				// currency add nothing. EUR 100 and EUR 50 give 150, while EUR 100 and USD 50
				// clear the flag, and totalCost and currency are then not written.
				if ( currency ) {
					if ( (currencyalpha3 != null) && !currencyalpha3.equals(Util.get(wareCon, "currency.alpha3")) && (Util.get(wareCon, "currency.alpha3") != null)) {
						currency = false;
					}
					else {
						if ( (currencyalpha3 != null) && (Util.get(wareCon, "currency.alpha3") != null) && (Util.get(wareCon, "totalCost") != null)) {
							totalCost = totalCost.add(new BigDecimal(((Double)Util.get(wareCon,"totalCost")).toString()));
						}
						if ( currencyalpha3 == null) {
							currencyCode = (String ) Util.get(wareCon,"currency.code");
							currencyalpha3 = (String ) Util.get(wareCon,"currency.alpha3");
							if ( Util.get(wareCon,"totalCost") != null && (currencyalpha3 != null) ) {
								totalCost = totalCost.add(new BigDecimal(((Double )Util.get(wareCon,"totalCost")).toString()));
							}
						}
					}
				}
			}
		}

		Util.set(to, Util.get(from, "currencyExchangeEUR.currency"),"currencyExchangeEUR.currency");
		Util.set(to, Util.get(from, "currencyExchangeUSD.currency"),"currencyExchangeUSD.currency");
		// The filler identity card code is always this fixed value.
		Util.set(to,"BY01001", "fillerIdentityCard.code");
		Util.set(to,Util.get(from, "outNumber"), "outNumber");
		Util.set(to,declarationDate, "declarationDate");
		Util.set(to,customCost.doubleValue(), "customCost");
		if ( placeQuantity >= 0 ) {
			Util.set(to,placeQuantity, "placeCount");
		}
		// containerIndicator defaults to false when the source has none.
		Util.set(to, (Util.get(from, "containerIndicator") != null) ? Util.get(from, "containerIndicator") : Boolean.valueOf(false), "containerIndicator");

		// Written only for a single consistent currency, as worked out in the loop above.
		if (currency && (currencyalpha3 != null)) {
			Util.set(to,totalCost.doubleValue(), "totalCost");
			Util.set(to,currencyCode, "currency.code");
			Util.set(to,currencyalpha3, "currency.alpha3");
		}
				
		// Settings values are cut to the target field lengths: 150 characters for names, 250 for
		// position, 25 for the document number, and 50 for PR document number and license. A
		// 160-character surname keeps its first 150.
		if (settingsSurname != null)
				Util.set(to, settingsSurname.length() > 150 ? settingsSurname.substring(0, 150) : settingsSurname, "filler.surname");
			if (settingsName != null)
				Util.set(to, settingsName.length() > 150 ? settingsName.substring(0, 150) : settingsName, "filler.name");
		if (settingsMiddlename != null)
			Util.set(to, settingsMiddlename.length() > 150 ? settingsMiddlename.substring(0, 150) : settingsMiddlename, "filler.middleName");
			if (settingsPosition != null)
				Util.set(to, settingsPosition.length() > 250 ? settingsPosition.subSequence(0, 250) : settingsPosition, "filler.position");
			if (settingsNumber != null)
				Util.set(to, settingsNumber.length() > 25 ? settingsNumber.substring(0, 25) : settingsNumber, "filler.number");
			if (settingsDocDate != null) { 
				try {
					// Dates are expected as dd.MM.yyyy. SimpleDateFormat is lenient by default, so
					// an out-of-range day rolls into the next month. A parse failure is printed,
					// the field stays unset, and the remaining settings are still applied.
					Date date = new SimpleDateFormat("dd.MM.yyyy").parse(settingsDocDate);
					Util.set(to, date, "filler.dateOfGrant");
				} catch (Exception e) {
					e.printStackTrace();
			}
			}
			if (settingsPRDocNumber != null)
				Util.set(to, settingsPRDocNumber.length() > 50 ? settingsPRDocNumber.substring(0, 50) : settingsPRDocNumber, "filler.prDocNumber");
		if (settingsPRDocDateOff != null) {
				try {
					Date date = new SimpleDateFormat("dd.MM.yyyy").parse(settingsPRDocDateOff);
					Util.set(to, date, "filler.prDocDateOff");
				} catch (Exception e) {
					e.printStackTrace();
			}
			}
			if (settingsPrDocDate != null) {
				try {
					Date date = new SimpleDateFormat("dd.MM.yyyy").parse(settingsPrDocDate);
					Util.set(to, date, "filler.prDocDate");
				} catch (Exception e) {
					e.printStackTrace();
			}
			}
			if (settingsLicenseNumber != null)
				Util.set(to, settingsLicenseNumber.length() > 50 ? settingsLicenseNumber.substring(0, 50) : settingsLicenseNumber, "fillerDTCertificateNumber.licenseNumber");
			
	}
	
	/**
	 * Builds a DT declaration from a VDT source and its ware list. Wares are numbered from 1 in
	 * list order.
	 */
	private void dtFromVDT(Instance to, Instance from, List<Instance> waresVDT) throws Exception {
		
		// Defaults are applied first, so the later sets override them; the declaration date below
		// is read from these defaults.
		defaultSet(to);

		// This runs before the session settings map is read for the registration number.
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		Map<String,String> map = (Map<String,String>)request.getSession().getAttribute("_settings_value_");
		SetRegistrationNumber.set(to, map);

		Date declarationDate = (Date)Util.get(to,"declarationDate");
		SetCurrentExchange.setExchangeEUROnDeclDate(to, declarationDate);
		// applyRateDate is cleared after the EUR rate has been set for the declaration date.
		Util.set(to, null, "applyRateDate");
		
		Util.set(to, Util.get(from,"outNumber"), "outNumber");
		Util.set(to, "\u0412\u0414\u0422", "DeclarationKind.code");
		
		convertDefendantsDeclarationFromVDT(to, from, "declarant", "declarant");
		// When the flag is true, the sender is filled from the VDT declarant.
		if (Util.get(from, "senderDeclarantEqualFlag") != null && (Boolean) Util.get(from, "senderDeclarantEqualFlag")) {
			convertDefendantsDeclarationFromVDT(to, from, "sender", "declarant");
		} else {
			convertDefendantsDeclarationFromVDT(to, from, "sender", "sender");
		}
		// The recipient is converted only when the flag is present and false; when the flag is
		// absent nothing is set.
		if (Util.get(from, "recipientDeclarantEqualFlag") != null) {
			if ((Boolean) Util.get(from, "recipientDeclarantEqualFlag")) {
				Util.set(to, true, "recipientDeclarantEqualFlag");
			} else {
				Util.set(to, false, "recipientDeclarantEqualFlag");
				convertDefendantsDeclarationFromVDT(to, from, "recipient", "recipient");
			}
		}

		convertForeignUEO(from, to);		
		convertCurrencyCode(from, to);
		convertRegNumUeo(from, to);
		convertCountry(from, to, "dispatchCountry", "DispatchCountry");
		// The dispatch country region is always the fixed code "000".
		Util.set(to, "000", "DispatchCountryRegion.code");
		convertCost(from, to, "invoiceCost", "totalCost");
		convertCurrencyValue(from, to, "currencyCode", "currency");
		convertGuarantees(from, to, "guaranties", "DTGuarantee", "DTGuarantee");
		customRepresentative(from, to, null, null, null);
			
		// The target wares collection must exist whenever waresVDT is non-null.
		Collection<Instance> waresDT = (Collection<Instance>) Util.get(to, "wares");

		if (waresVDT != null) {

			// The VDT's own ware order is kept, and indexes are reassigned as 1, 2, 3 and so on.
			Short wareIndex = 1;

			for (Instance wareVDT : waresVDT) {

				Instance wareDT = ctx.getTypeFactory().getType("DTEDIm40Ware").newInstance();
			
				convertCountry(wareVDT, wareDT, "country", "country");
				Util.set(wareDT, Util.get(wareVDT, "grossWeightQuantity"), "grossWeight");
				Util.set(wareDT, Util.get(wareVDT, "netWeightQuantity"), "netWeight");
				Util.set(wareDT, Util.get(wareVDT, "valueAmount"), "invoiceCost");
				Util.set(wareDT, Util.get(wareVDT, "nomenclature.code"), "nomenclature.code");
				Util.set(wareDT, Util.get(wareVDT, "additionalCode.code_tnved_4"), "additionalCode.code_tnved_4");
				
				if( Util.get(wareVDT,"description") != null) {
	
					// The main text and all description parts are joined with no separator before
					// splitting.
					StringBuilder descriptionVDT = new StringBuilder((String)Util.get(wareVDT,"description"));
					
					Collection<Instance> descriptionColVDT = Util.getCollection(wareVDT,"VDTWareDescription");
					Iterator<Instance> iter = null;
					
					if (descriptionColVDT != null) {
						iter = descriptionColVDT.iterator();
					}
	
					// With no description collection, only the main text is used.
					while(iter != null && iter.hasNext()) {
						String descriptionPart = (String)Util.get(iter.next(), "description");
						descriptionVDT.append(descriptionPart);
					}
	
					Util.setStringFromVDT(wareDT, descriptionVDT.toString(), "description", 233);
	
					// The first 233 characters go to description and the rest goes into parts of
					// 250. A 600-character text gives 233, then a part of 250, then a part of 117.
					// At most 233 + 3 × 250 = 983 characters are kept, and anything beyond is
					// dropped.
					if(descriptionVDT.length() > 233) {
						
						// The target must have a DTWareDescription collection whenever the text is
						// longer than 233 characters.
						Collection<Instance> descriptionColDT = Util.getCollection(wareDT,"DTWareDescription");
						descriptionVDT.delete(0,233);
						
						// the rest of the text goes into at most three additional description parts
						for(Short index = 1; descriptionVDT.length() > 0 && index <= 3; index++) {
	
							Instance description = ctx.getTypeFactory().getType("DTWareDescription").newInstance();
							Util.setStringFromVDT(description, descriptionVDT.toString(), "description", 250);
							Util.set(description, index, "sortIndex");
							descriptionVDT.delete(0,250);
							descriptionColDT.add(description);
						}
					}
				}
					
				convertIntellectualProperty(wareVDT, wareDT, "VDTIntellectualProperty", "DTWareIPO", "DTWareIPO");
				convertWareGroup(wareVDT, wareDT, "VDTWareGroup", "DTWareGroupInformation", "DTWareGroupInformation");
				Util.set(wareDT, Util.get(wareVDT, "goodsMeasure"), "unitAmount");
				Util.set(wareDT, Util.get(wareVDT, "unitAdd.code"), "unitAdd.code");
				Util.set(wareDT, Util.get(wareVDT, "unitAdd.short"), "unitAdd.short");
				Util.set(wareDT, Util.get(wareVDT, "goodsTraceabilityCode"), "goodsTraceabilityCode");
				Util.set(wareDT, Util.get(wareVDT, "traceabilityQuantity"), "traceabilityQuantity");
				Util.set(wareDT, Util.get(wareVDT, "unitTraceability.code"), "unitTraceability.code");
				Util.set(wareDT, Util.get(wareVDT, "unitTraceability.short"), "unitTraceability.short");
				convertPresentedDocs(wareVDT, wareDT, "VDTPresentedDoc", "DTPresentedDocument", "DTPresentedDocument");
				convertPrecendingDocs(wareVDT, wareDT, from, "VDTPrecedingDoc", "DTPrecedingDocument", "DTPrecedingDocument");
				Util.set(wareDT, wareIndex, "wareIndex");
				waresDT.add(wareDT);
				wareIndex++;
			}
		}
	}

	/**
	 * Fills the target from a source declaration: declarant, filler, guarantee, fixed ensurer and
	 * produced documents. It appends to the target's existing document collections rather than
	 * replacing them.
	 */
	private void soFromTD(Instance target,Instance source){
		// The session must hold the settings map under this key; it is used without a null check.
		Map<String, String> settings_map = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
		String bankGuarantee = settings_map.get("CLIENT_BANKGUARANTEE");
		String documentName = settings_map.get("CLIENT_DOCUMENTNAME");
		String documentReference =settings_map.get("CLIENT_DOCUMENTREFERENCE");
		Date date=null;
		if(bankGuarantee!=null){
			String[] sp=bankGuarantee.split("/");
			try {
				// The third '/'-separated part of the guarantee string is read as ddMMyy, so
				// "A/B/150324" gives 15 Mar 2024. With fewer than three parts, or an unparsable
				// date, the exception is caught and date stays null.
				date= new SimpleDateFormat("ddMMyy").parse(sp[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
	
		}
		
		
		// Stamped with the time of conversion, not a date from the source.
		Util.set(target, Util.getCurrentDateTime(), "documentDateTime");//дата документа
		String destinationCustomsOffice = (String)Util.get(source, "destinationCustomsOffice.code");//таможенный орган назначения.		
		// Destination is written only when the source has one, so an existing value is kept
		// otherwise.
		if (destinationCustomsOffice!=null){
			Util.set(target, destinationCustomsOffice, "destinationCustomsOffice.code");
		}

		List<Instance> list=new ArrayList<Instance>();
		// wares must not be null; an empty collection simply adds no documents.
		Collection<Instance> wares = (Collection<Instance>)Util.get(source, "wares");

		if(!wares.isEmpty()){
			for (Instance ware : wares) {
					// Only the ware with wareIndex "1" supplies documents, and the loop stops at
					// the first match. If no ware matches, no produced documents are added.
					if(Util.get(ware, "wareIndex")!=null&&Util.get(ware, "wareIndex").toString().equals("1")){
						Collection<Instance> docs = (Collection<Instance>)Util.get(ware, "TDPresentedDocument");
						for (Instance doc : docs) {
							list.add(doc);
						}
						break;
						
					}
				
			}
		}


		Collection<Instance> prodDocs = (Collection<Instance>)Util.get(target, "producedDocument");
		if (!list.isEmpty()){
			for (Instance doc : list) {
				// Only codes 02015 and 04021 become produced documents, each with a fixed name.
				// All other codes are ignored. sortIndex is copied as is.
				if (Util.get(doc, "PrDocumentModeCode.code")!=null&&Util.get(doc, "PrDocumentModeCode.code").toString().equals("02015")){
					Instance prodDoc = ctx.getTypeFactory().getType("GCProducedDocument").newInstance();
					Util.set(prodDoc, Util.get(doc, "PrDocumentModeCode.code"), "documentKind.code");
					Util.set(prodDoc, Util.get(doc, "prDocumentNumber"), "documentReference");
						Util.set(prodDoc, "CMR-НАКЛАДНАЯ", "documentName");
					Util.set(prodDoc, Util.get(doc, "prDocumentDate"), "documentDate");
					Util.set(prodDoc, Util.get(doc, "sortIndex"), "sortIndex");
					prodDocs.add(prodDoc);
				}

				if (Util.get(doc, "PrDocumentModeCode.code")!=null&&Util.get(doc, "PrDocumentModeCode.code").toString().equals("04021")){
					Instance prodDoc = ctx.getTypeFactory().getType("GCProducedDocument").newInstance();
					Util.set(prodDoc, Util.get(doc, "PrDocumentModeCode.code"), "documentKind.code");
					Util.set(prodDoc, Util.get(doc, "prDocumentNumber"), "documentReference");
					Util.set(prodDoc, "ИНВОЙС", "documentName");
					Util.set(prodDoc, Util.get(doc, "prDocumentDate"), "documentDate");
					Util.set(prodDoc, Util.get(doc, "sortIndex"), "sortIndex");
					prodDocs.add(prodDoc);
				}
			}
		}
		
	
		Util.set(target, Util.get(source, "declarantOrgRegCountryCode.code"), "declarantRegCountry.code");//код страны местонахождения (проживания лица, заявляющего таможенную процедуру)		
		Util.set(target, Util.get(source, "declarantOrgRegCountryCode.alpha2"), "declarantRegCountry.alpha2");//буквенный код страны по классификатору
		Util.set(target, Util.get(source, "declarantOrgRegCountryCode.short"), "declarantRegCountry.short");//краткое наименование страны по классификатору
		Util.set(target, Util.get(source, "declarant.code"), "declarant.code");//идентификационный номер (УНП лица, меняющего статус товаров)
		Util.set(target, Util.get(source, "declarant.name"), "declarant.name");//наименование лица, меняющего статус товаров
		Util.set(target, Util.get(source, "declarant.postalCode"), "declarant.postalCode");//почтовый индекс
		Util.set(target, Util.get(source, "declarant.region"), "declarant.region");//название области
		Util.set(target, Util.get(source, "declarant.city"), "declarant.city");//название города
		Util.set(target, Util.get(source, "declarant.streetHouse"), "declarant.streetHouse");//название улицы, дома, офиса и т.д.
		
		
		
		Collection<Instance> phone = (Collection<Instance>)Util.get(source, "TDContactListDeclarant");//контакты декларанта
		if(!phone.isEmpty()){
			for (Instance p : phone) {
				// The first "TE" contact is used. It goes to the declarant phone when the source
				// has a declarant name, otherwise to the identity card phone.
				if (Util.get(p,"code")!=null&&Util.get(p,"code").toString().equals("TE")){
					if (Util.get(source, "declarant.name")!=null){
						Util.set(target, Util.get(p,"contact"), "declarant.phone");
					}else{
						Util.set(target, Util.get(p,"contact"), "declarantIdentityCard.phone");
					}
					
					break;
				}
			}
		}

		Util.set(target, Util.get(source, "declarantIdCardRegCountry.code"), "declarantIdentityCardRegCountry.code");//Код страны, выдавшей документ		
		Util.set(target, Util.get(source, "declarantIdCardRegCountry.alpha2"), "declarantIdentityCardRegCountry.alpha2");//Буквенный код страны, выдавшей документ
		Util.set(target, Util.get(source, "declarantIdCardRegCountry.short"), "declarantIdentityCardRegCountry.short");//Краткое наименование страны, выдавшей документ
		
		Util.set(target, Util.get(source, "declarantIdentityCard.code"), "declarantIdentityCardType.code");//Код документа, удостоверяющего личность.
		if (Util.get(source, "declarantIdentityCard.code")!=null){
			String docCode=(String) Util.get(source, "declarantIdentityCard.code");
			String docName = setDocNameByDocCode(ctx,docCode);
			if (docName!=null){
				// At most the first 6 characters of the name are kept; a 10-character name gives
				// its first 6.
				Util.set(target, docName.substring(0, docName.length()>=6?6:docName.length()), "declarantIdentityCardType.name");
			}
		}
		Util.set(target, Util.get(source, "declarantIdCard.number"), "declarantIdentityCard.number");//номер документа, удостоверяющего личность
		Util.set(target, Util.get(source, "declarantIdCard.dateOfGrant"), "declarantIdentityCard.dateOfGrant");//дата предоставления
		
		Util.set(target, Util.get(source, "declarantIdCard.FIO"), "declarantIdentityCard.FIO");//Фамилия, имя и отчество лица, заявляющего таможенную процедуру, указанные в документе, удостоверяющем его личность
		Util.set(target, Util.get(source, "declarantIdCard.numberRB"), "declarantIdentityCard.numberRB");//УНП плательщика
		Util.set(target, Util.get(source, "declarantIdCard.postalCode"), "declarantIdentityCard.postalCode");//Почтовый индекс, индекс места проживания физического лица
		Util.set(target, Util.get(source, "declarantIdCard.region"), "declarantIdentityCard.region");//Наименование области
		Util.set(target, Util.get(source, "declarantIdCard.city"), "declarantIdentityCard.city");//Наименование города (поселка)
		Util.set(target, Util.get(source, "declarantIdCard.streetHouse"), "declarantIdentityCard.streetHouse");//Наименование улицы, номер дома, номер квартиры места проживания физического лица
	
		Util.set(target, Util.get(source, "filler.surname"), "filledPerson.surname");//Фамилия
		Util.set(target, Util.get(source, "filler.name"), "filledPerson.name");//Имя
		Util.set(target, Util.get(source, "filler.middleName"), "filledPerson.middleName");//Отчество
		Util.set(target, Util.get(source, "filler.position"), "filledPerson.position");//Должность
		
		Collection<Instance> phone2 = (Collection<Instance>)Util.get(source, "TDContactListFiller");//контакты заполнившего лица
		if(!phone2.isEmpty()){
			for (Instance p : phone2) {
				if (Util.get(p,"code")!=null&&Util.get(p,"code").toString().equals("TE")){
					Util.set(target, Util.get(p,"contact"), "filledPerson.phone");//номер телефона
					break;
				}
			}
		}
		
		Util.set(target, "ДОВЕРЕННОСТЬ", "filledPerson.prDocName");
		Util.set(target, Util.get(source, "filler.prDocNumber"), "filledPerson.prDocNumber");//номер
		Util.set(target, Util.get(source, "filler.prDocDate"), "filledPerson.prDocDate");//дата начальна
		Util.set(target, Util.get(source, "filler.prDocDateOff"), "filledPerson.prDocDateOff");//дата конечна

		// TDGuarantee must not be null; when it is empty, payment way and cost stay unset.
		Collection<Instance> guarantee = (Collection<Instance>)Util.get(source, "TDGuarantee");//гарантии		
		// Only the first guarantee is read, and the currency is always set to fixed codes whatever
		// the guarantee holds.
		if(!guarantee.isEmpty()){
			for (Instance g : guarantee) {
					Util.set(target, Util.get(g, "measure.code"), "paymentWay.code");
					Util.set(target, bankGuarantee,"guaranteeCertificate.bankGuarantee");
					Util.set(target, Util.get(g, "guaranteeAmount"), "invoiceCost");
					Util.set(target, "933", "currency.code");//код валюты стоимости по классификатору
					Util.set(target, "BYN", "currency.alpha3");//код В/цифровой валюты стоимости
				break;
			}
		}
		
		// The source's customs office becomes the departure office.
		Util.set(target, Util.get(source, "customsOffice.code"), "departureCustomsOffice.code");//таможенный орган отправления код.
		

		
		
		Util.set(target, "112", "ensurePersonRegCountry.code");
		Util.set(target, "BY", "ensurePersonRegCountry.alpha2");
		Util.set(target, "БЕЛАРУСЬ","ensurePersonRegCountry.short");
		Util.set(target, "101561144","ensurePerson.code");
		Util.set(target, "РУП \"БЕЛТАМОЖСЕРВИС\"","ensurePerson.name");
		Util.set(target, "223049","ensurePerson.postalCode");
		Util.set(target, "МИНСКАЯ ОБЛАСТЬ","ensurePerson.region");
		Util.set(target, "МИНСКИЙ РАЙОН ЩОМЫСЛИЦКИЙ С/С","ensurePerson.city");
		Util.set(target, "17-Й КМ. АВТОДОРОГИ МИНСК-ДЗЕРЖИНСК","ensurePerson.streetHouse");
		
		// One ensuring document is always added, even when the settings values or the parsed date
		// are null.
		Collection<Instance> ensurDocs = (Collection<Instance>)Util.get(target, "ensuringDocument");
		Instance ensurDoc = ctx.getTypeFactory().getType("GCEnsuringDocument").newInstance();
			Util.set(ensurDoc, documentName, "guaranteeCertificate.documentName");
			Util.set(ensurDoc, documentReference,"guaranteeCertificate.documentReference");
			Util.set(ensurDoc, date,"guaranteeCertificate.docDate");
			ensurDocs.add(ensurDoc);
		
		
		
	}
	
	/**
	 * Fills the target from a source with consignments. The ensurer and filler come from the
	 * session settings instead of the source.
	 */
	private void soFromEPI(Instance target,Instance source){
		// The session must hold the settings map under this key; it is used without a null check.
		Map<String, String> settings_map = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
		String bankGuarantee = settings_map.get("CLIENT_BANKGUARANTEE");
		String documentName = settings_map.get("CLIENT_DOCUMENTNAME");
		String documentReference =settings_map.get("CLIENT_DOCUMENTREFERENCE");
		Date date=null;
		if (bankGuarantee!=null){
			String[] sp=bankGuarantee.split("/");
			try {
				// Same rule as the other conversion: the third '/'-separated part, parsed as
				// ddMMyy. On any failure date stays null.
				date= new SimpleDateFormat("ddMMyy").parse(sp[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
	
		}
		
			
		
		Util.set(target, Util.getCurrentDateTime(), "documentDateTime");//дата документа
		
		Util.set(target, Util.get(source, "outNumber"), "outNumber");
		
		BigDecimal totalSum = BigDecimal.ZERO;
	
		Double euroRate = (Double) Util.get(source, "currencyExchangeEUR.currency");
		
		if(euroRate!=null){
			
			Collection<Instance> calculationDetails = Util.getCollection(source, "calculationDetalis");
			
			for (Instance calculationDetail : calculationDetails) {
				
				if("1010".equals(Util.get(calculationDetail, "payment.code"))){
					continue;
				}
				
				Double sum = (Util.get(calculationDetail, "sum")!=null? (Double) Util.get(calculationDetail, "sum") : 0);
				
				totalSum = totalSum.add(new BigDecimal(sum));
				
			}
			
			totalSum = totalSum.setScale(2, BigDecimal.ROUND_HALF_UP);
			totalSum.divide(BigDecimal.valueOf(euroRate), 2, BigDecimal.ROUND_HALF_UP);
			
		}
		
		
		Collection<Instance> guarantee = (Collection<Instance>)Util.get(source, "guarantees");//гарантии		
		if(!guarantee.isEmpty()){
			for (Instance g : guarantee) {
					Util.set(target, Util.get(g, "measure.code"), "paymentWay.code");//Способ исчисления сумм ввозных таможенных пошлин (НДС, акциза).
					Util.set(target, bankGuarantee,"guaranteeCertificate.bankGuarantee");//номер банковской гарантии
					break;
				}
		}
		
		//код страны местонахождения
		Util.set(target, "112", "ensurePersonRegCountry.code");//код страны 
		Util.set(target, "BY", "ensurePersonRegCountry.alpha2");//буквенный код страны по классификатору
		Util.set(target, "БЕЛАРУСЬ","ensurePersonRegCountry.short");
		
		// Ensurer details come from the session settings; missing keys are written as null.
		Util.set(target, settings_map.get("CLIENT_UUID"),"ensurePerson.code");
		Util.set(target, settings_map.get("AGENT_NAME"),"ensurePerson.name");
		Util.set(target, settings_map.get("CLIENT_POSTALCODE"),"ensurePerson.postalCode");
		Util.set(target, settings_map.get("CLIENT_REGION"),"ensurePerson.region");
		Util.set(target, settings_map.get("CLIENT_CITY"),"ensurePerson.city");
		Util.set(target, settings_map.get("CLIENT_STREETHOUSE"),"ensurePerson.streetHouse");
		
		
		Collection<Instance> wareConsigment = Util.getCollection(source, "wareConsignment");
		
		if(!wareConsigment.isEmpty()){
			for (Instance wareCon : wareConsigment) {
				Util.set(target, Util.get(wareCon, "declarantCountry.code"), "declarantRegCountry.code");//код страны местонахождения (проживания лица, заявляющего таможенную процедуру)		
				Util.set(target, Util.get(wareCon, "declarantCountry.alpha2"), "declarantRegCountry.alpha2");//буквенный код страны по классификатору
				Util.set(target, Util.get(wareCon, "declarantCountry.short"), "declarantRegCountry.short");//краткое наименование страны по классификатору
				Util.set(target, Util.get(wareCon, "declarant.code"), "declarant.code");//идентификационный номер (УНП лица, меняющего статус товаров)
				Util.set(target, Util.get(wareCon, "declarant.name"), "declarant.name");//наименование лица, меняющего статус товаров
				Util.set(target, Util.get(wareCon, "declarant.postalCode"), "declarant.postalCode");//почтовый индекс
				Util.set(target, Util.get(wareCon, "declarant.region"), "declarant.region");//название области
				Util.set(target, Util.get(wareCon, "declarant.city"), "declarant.city");//название города	

				// Street, house and room are joined with spaces and cut to 50 characters. With no
				// room, a trailing space stays: "Lenina" and "12" give "Lenina 12 ".
				StringBuilder streetHouse = new StringBuilder();
				
				
				if (Util.get(wareCon, "declarant.streetHouse")!=null) {
					streetHouse.append((Object) Util.get(wareCon, "declarant.streetHouse")).append(" ");
				}
				if (Util.get(wareCon, "declarant.house")!=null) {
					streetHouse.append((Object) Util.get(wareCon, "declarant.house")).append(" ");
				}
				if (Util.get(wareCon, "declarant.room")!=null) {
					streetHouse.append((Object) Util.get(wareCon, "declarant.room"));
				}
			
				//если более 50 знаков
				if (streetHouse.length()>50) {
					Util.set(target, streetHouse.substring(0, 50), "declarant.streetHouse");//название улицы, дома, офиса и т.д.
				} else {
					Util.set(target, streetHouse.toString(), "declarant.streetHouse");//название улицы, дома, офиса и т.д.
				}
			
				boolean sort = false; 
				Collection<Instance> prodDocs = (Collection<Instance>)Util.get(target, "producedDocument");
				
				String code = null;
				String number = null;
				Date docDate = null;
				
				// Only codes 02015 and 04021 count. The transport document is added first with
				// sortIndex 1, and its code, number and date are kept for the duplicate check
				// below.
				if(Util.get(wareCon, "transportDocument.code")!=null&&
						(Util.get(wareCon, "transportDocument.code").toString().equals("02015")||Util.get(wareCon, "transportDocument.code").toString().equals("04021"))
				){
					Instance prodDoc = ctx.getTypeFactory().getType("GCProducedDocument").newInstance();
					Util.set(prodDoc, Util.get(wareCon, "transportDocument.code"), "documentKind.code");
					Util.set(prodDoc, Util.get(wareCon, "customDocRegNumber"), "documentReference");
					
					if(Util.get(wareCon, "transportDocument.code").toString().equals("02015")){
						Util.set(prodDoc, "CMR-НАКЛАДНАЯ", "documentName");
					}else{
						Util.set(prodDoc, "ИНВОЙС", "documentName");
					}
										
					Util.set(prodDoc, Util.get(wareCon, "transportDocumentDate"), "documentDate");
					Util.set(prodDoc, (short)1, "sortIndex");
					prodDocs.add(prodDoc);
					sort = true;
					
					code = (String) Util.get(wareCon, "transportDocument.code");
					number = (String) Util.get(wareCon, "customDocRegNumber");
					docDate = (Date) Util.get(wareCon, "transportDocumentDate");
					
				}
				Collection<Instance> wares = Util.getCollection(wareCon, "wares");
				if(!wares.isEmpty()){
					 for (Instance ware : wares) {
			                Collection<Instance> documents = Util.getCollection(ware, "additionalDocuments");
			                if(!documents.isEmpty()){
			                  for (Instance doc : documents) {      	  
			                    if (Util.get(doc, "PrDocumentModeCode.code").toString().equals("02015")
			                    		||Util.get(doc, "PrDocumentModeCode.code").toString().equals("04021")){ 
			                    	    String prDocumentModeCode = (String) Util.get(doc, "PrDocumentModeCode.code");
			                    	    String prDocumentNumber = (String) Util.get(doc, "prDocumentNumber");
			                    	    Date prDocumentDate = (Date) Util.get(doc, "prDocumentDate");
			                    	    
			                    	    // An additional document with the same code, number and
			                    	    // date as the consignment's transport document is skipped,
			                    	    // so it is not added twice.
			                    	    if (code!=null && number !=null && docDate != null && ( 
			                    	    		code.equals(prDocumentModeCode) && 
			                    	    		number.equals(prDocumentNumber) &&      	    		
			                    	    		docDate.equals(prDocumentDate))){
			                    	    			continue;
			                    	    }
			                    	        
			                    	  
			                        Instance prodDoc = ctx.getTypeFactory().getType("GCProducedDocument").newInstance();
										Util.set(prodDoc, Util.get(doc, "PrDocumentModeCode.code"), "documentKind.code");
										Util.set(prodDoc, Util.get(doc, "prDocumentNumber"), "documentReference");
										
										if(Util.get(doc, "PrDocumentModeCode.code").toString().equals("02015")){
											Util.set(prodDoc, "CMR-НАКЛАДНАЯ", "documentName");
										}else{
											Util.set(prodDoc, "ИНВОЙС", "documentName");
										}
										
										Util.set(prodDoc, Util.get(doc, "prDocumentDate"), "documentDate");
										
										// When the transport document already took sortIndex 1,
										// every copied index moves up by one (1 becomes 2). Here
										// sortIndex must be a non-null Short.
										if(sort){
											Util.set(prodDoc, (short)((Short)Util.get(doc, "sortIndex")+1), "sortIndex");
										}else{
											Util.set(prodDoc, Util.get(doc, "sortIndex"), "sortIndex");
										}
										prodDocs.add(prodDoc);
			                    }
			                  }
			                }
			                break;//только первый товар
			              }
				}
				// Only the first consignment is used, and within it only the first ware (see break
				// above).
				break;//Взяли одну декларацию о товарах
			}
			
			// These are reset only when at least one consignment exists: invoiceCost becomes null
			// and the currency codes become empty.
			Util.set(target, null, "invoiceCost");
			Util.set(target, "", "currency.code");//код валюты стоимости по классификатору
			Util.set(target, "", "currency.alpha3");//код В/цифровой валюты стоимости
			
		}
		
		// The source's arrival office becomes the target's departure office.
		Util.set(target, Util.get(source, "arrivalCustomsOffice.code"), "departureCustomsOffice.code");//таможенный орган отправления код.	

		
		Util.set(target, settings_map.get("USER_PRDOCNAME"), "filledPerson.prDocName");
		Util.set(target, settings_map.get("USER_PRDOCNUMBER"), "filledPerson.prDocNumber");//номер

		Date dateOn=null;
		Date dateOff=null;
		try {
			// Both dates are dd.MM.yy, e.g. "15.03.24". If the first parse fails, the second is
			// not tried, and both stay null.
			dateOn = new SimpleDateFormat("dd.MM.yy").parse(settings_map.get("USER_PRDOCDATE"));
			dateOff = new SimpleDateFormat("dd.MM.yy").parse(settings_map.get("USER_PRDOCDATEOFF"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		
		Util.set(target, dateOn, "filledPerson.prDocDate");//дата начальна
		Util.set(target, dateOff, "filledPerson.prDocDateOff");//дата конечна	
		Util.set(target, settings_map.get("USER_SURNAME"), "filledPerson.surname");//Фамилия
		Util.set(target, settings_map.get("USER_NAME"), "filledPerson.name");//Имя
		Util.set(target, settings_map.get("USER_MIDDLENAME"), "filledPerson.middleName");//Отчество
		Util.set(target, settings_map.get("USER_POSITION"), "filledPerson.position");//Должность	
		Util.set(target, settings_map.get("USER_PHONENUM"), "filledPerson.phone");//номер телефона
		
		
		Collection<Instance> ensurDocs = (Collection<Instance>)Util.get(target, "ensuringDocument");
		// One ensuring document is always added, whatever the settings map holds.
		Instance ensurDoc = ctx.getTypeFactory().getType("GCEnsuringDocument").newInstance();
			Util.set(ensurDoc, documentName, "guaranteeCertificate.documentName");
			Util.set(ensurDoc, documentReference,"guaranteeCertificate.documentReference");
			Util.set(ensurDoc, date,"guaranteeCertificate.docDate");//дата выдачи гарантии
			
			Collection<Instance> wareMainConsignment = (Collection<Instance>)Util.get(source, "wareMainConsignment");
			
			// Every main consignment with a non-null office overwrites the destination, so the
			// last one wins.
			for (Instance fromConsigment : wareMainConsignment) {
				String destinationCustomsOffice = (String)Util.get(fromConsigment, "customOffice.code");//таможенный орган назначения.
				if (destinationCustomsOffice!=null){
					Util.set(target, destinationCustomsOffice, "destinationCustomsOffice.code");//таможенный орган назначения код.
				}
				
			}
			ensurDocs.add(ensurDoc);
		
		
	}

	/**
	 * Fills `to` from `from`. The wares come from the separate waresFrom list, not from `from`. A
	 * null waresFrom produces no wares, and any null child collection below is skipped.
	 */
	private void epiFromTd(Instance to, Instance from, List<Instance> waresFrom) {
		Util.set(to, Util.get(from, "outNumber"), "outNumber");
		// The declaration date is the conversion date, not a value copied from the source.
		Util.set(to, Util.getCurrentDate(), "declarationDate");
		Util.set(to, Util.get(from, "declarantRegisterDocumentId.code"),
				"declarantRegisterDocumentId.code");
		Util.set(to, Util.get(from, "declarantRegistrationNumberId"),
				"declarantRegistrationNumberId");
		Util.set(to, Util.get(from, "declarantRegistrationCountry.code"),
				"declarantRegistrationCountry.code");
		Util.set(to, Util.get(from, "declarantRegistrationCountry.alpha2"),
				"declarantRegistrationCountry.alpha2");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.code"),
				"fillerIdentityCardCountry.code");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.alpha2"),
				"fillerIdentityCardCountry.alpha2");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.short"),
				"fillerIdentityCardCountry.short");
		Util.set(to, Util.get(from, "fillerIdentityCard.code"), "fillerIdentityCard.code");

		Util.set(to, Util.get(from, "filler.number"),
				"filler.number");
		Util.set(to, Util.get(from, "filler.dateOfGrant"),
				"filler.dateOfGrant");
		Util.set(to, Util.get(from, "filler.surname"),
				"filler.surname");
		Util.set(to, Util.get(from, "filler.name"),
				"filler.name");
		Util.set(to, Util.get(from, "filler.middleName"),
				"filler.middleName");
		Util.set(to, Util.get(from, "filler.position"),
				"filler.position");
		Util.set(to, "ДОВЕРЕННОСТЬ",
				"attorney");
		Util.set(to, Util.get(from, "filler.prDocNumber"),
				"filler.prDocNumber");
		Util.set(to, Util.get(from, "filler.prDocDate"),
				"filler.prDocDate");
		Util.set(to, Util.get(from, "filler.prDocDateOff"),
				"filler.prDocDateOff");
		Util.set(to, Util.get(from, "filler.certificateNumber"),
				"filler.certificateNumber");
		Collection<Instance> c1 = Util.getCollection(from, "TDContactListFiller");
		Collection<Instance> c2 = Util.getCollection(to, "EpiContactListFiller");
		// Contact entries are numbered 1, 2, 3 in source iteration order. Source sortIndex values
		// are not used here.
		short u = 1;
		for (Instance i : c1) {
			Instance newInstance = ctx.getTypeFactory().getType("EpiContactListFiller")
					.newInstance();
			Util.set(newInstance, Util.get(i, "code"), "code");
			Util.set(newInstance, Util.get(i, "contact"), "contact");
			Util.set(newInstance, Util.get(i, "name"), "name");
			Util.set(newInstance, u++, "sortIndex");
			c2.add(newInstance);
		}
		Util.set(to, Util.get(from, "fillerContractNumber"), "fillerContractNumber");
		Util.set(to, Util.get(from, "fillerContractDate"), "fillerContractDate");
		Util.set(to, Util.get(from, "fillerCertificateNumber.licenseNumber"),
				"fillerCertificateNumber.licenseNumber");
		Util.set(to, Util.get(from, "fillerIdCardRegCountry.code"), "fillerCertificateCountry.code");
		Util.set(to, Util.get(from, "fillerIdCardRegCountry.alpha2"),
				"fillerCertificateCountry.alpha2");
		Util.set(to, Util.get(from, "fillerIdCardRegCountry.short"),
				"fillerCertificateCountry.short");
		Collection<Instance> wareMainCol = Util.getCollection(to, "wareMainConsignment");
		Instance wareMainConsignment = ctx.getTypeFactory()
				.getType("EpiAutoWareMainConsignment").newInstance();
		Util.set(wareMainConsignment, Util.get(from, "sealNumber"), "stampDeviceId");
		Util.set(wareMainConsignment, Util.get(from, "sealQuantity"), "stampQuantity");
		Util.set(wareMainConsignment, Util.get(from, "destinationCustomsOffice.code"),"customOffice.code");
		Util.set(wareMainConsignment, Util.get(from, "destinationCustomsOffice.name"),"customOffice.name");
		// Every converted main consignment gets the fixed kind code "ТТ".
		Util.set(wareMainConsignment, "ТТ", "declarationKindCode");
		Util.set(wareMainConsignment, Util.get(from, "customsModeCodeMPO"), "goodsFeatureCode");

		// The cast requires TransitDirectionCode to be a String or null. procedureCode is left
		// unset only for "ЭК". A null code still reaches Util.set.
		String procCode = (String)Util.get(from, "TransitDirectionCode");
		if (!"ЭК".equals(procCode))
			Util.set(wareMainConsignment, procCode, "procedureCode");

		Util.set(wareMainConsignment, Util.get(from, "DeclarationFeatureCode"), "DeclarationFeatureCode");
		Util.set(wareMainConsignment, Util.get(from, "docUsageCode"), "docUsageCode");
		// carnetIndicator is always true, whatever the source holds.
		Util.set(wareMainConsignment, true, "carnetIndicator");
		convertCountry(from, wareMainConsignment, "deliveryOperatorCountry", "subjectCountry");
		Util.set(wareMainConsignment, Util.get(from, "deliveryOperatorRegion"), "subjectRegion");
		Util.set(wareMainConsignment, Util.get(from, "deliveryOperatorCity"), "subjectCity");
		Util.set(wareMainConsignment, Util.get(from, "deliveryOperatorStreetHouse"), "subjectStreet");
		Util.set(wareMainConsignment, Util.get(from, "deliveryOperatorHouse"), "subjectHouse");
		Util.set(wareMainConsignment, Util.get(from, "deliveryOperatorRoom"), "subjectRoom");
		Collection<Instance> wareConsignmentCol = Util.getCollection(to, "wareConsignment");

		Instance wareConsignment = ctx.getTypeFactory().getType("EpiAutoWareConsignment")
				.newInstance();
		// Exactly one target consignment is created and added, even when the source has none. In
		// that case it carries only sortIndex 1, plus any wares and carriers added later.
		Util.set(wareConsignment, (short) 1, "sortIndex");
		wareConsignmentCol.add(wareConsignment);
		Collection<Instance> wareConsignmentCollectionFrom = Util.getCollection(from, "wareConsignment");
		// Only the first consignment in iteration order is read. Any further source consignments
		// are ignored, because the target always has exactly one.
		Instance firstWareConsignmentFrom = wareConsignmentCollectionFrom.size() > 0 ?
				wareConsignmentCollectionFrom.iterator().next() : null;
		if (firstWareConsignmentFrom != null) {
			// The first source consignment overrides the customs office set at lines 81-82 and the
			// subject address set at lines 93-98. The earlier values survive only when the source
			// has no consignments. Keep this block after those lines.
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom, "deliveryCustomsOffice.code"), "customOffice.code");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom, "deliveryCustomsOffice.name"), "customOffice.name");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom, "deliveryNumberCustomsZone"), "customControlZone");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom, "railwayStation.code"), "railwayStation.code");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom, "deliveryOperatorRegistryDocName.code"), "registrationDoc.code");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom, "deliveryOperatorRegistryDocNumber.licenseNumber"), "registrationNumber.licenseNumber");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom, "declarantRegistrationCountry.code"), "registrationDocCountry.code");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom, "declarantRegistrationCountry.alpha2"), "registrationDocCountry.alpha2");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom, "declarantAEORegistryKindCode"), "subjectAEORegistryKindCode");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom,"deliveryOperatorCountry.code"), "subjectCountry.code");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom,"deliveryOperatorCountry.alpha2"), "subjectCountry.alpha2");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom,"deliveryOperatorRegion"), "subjectRegion");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom,"deliveryOperatorCity"), "subjectCity");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom,"deliveryOperatorStreetHouse"), "subjectStreet");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom,"deliveryOperatorHouse"), "subjectHouse");
			Util.set(wareMainConsignment, Util.get(firstWareConsignmentFrom,"deliveryOperatorRoom"), "subjectRoom");
			setAddress(wareConsignment, firstWareConsignmentFrom, "sender", "sender");
			// The sender's unique number is chosen by the type of the declaration `from`. The
			// recipient and declarant branches below test the type of the first consignment
			// instead.
			if (Util.instanceOf(from, "TDCommonTransit") || Util.instanceOf(from, "TDCommonImport")) {
				Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "sender.uniqueNumber"), "sender.uniqueNumber");
			} else {
				Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "sender.code"), "sender.uniqueNumber");
			}
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "sender.name"), "sender.name");
			convertCountry(firstWareConsignmentFrom, wareConsignment, "senderOrgRegCountryCode", "senderCountry");
			setAddress(wareConsignment, firstWareConsignmentFrom, "recipient", "recipient");
			if (Util.instanceOf(firstWareConsignmentFrom, "TDCommonImport")) {
				Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "recipient.code"), "recipient.code");
			} else {
				Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "recipient.uniqueNumber"), "recipientForeign.uniqueNumber");
			}
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "recipient.name"), "recipient.name");
			convertCountry(firstWareConsignmentFrom, wareConsignment, "recipientOrgRegCountryCode", "recipientCountry");
			// The declarant on the consignment is read from the declaration `from`, not from the
			// consignment.
			setAddress(wareConsignment, from, "declarant", "declarant");
			if (Util.instanceOf(firstWareConsignmentFrom, "TDCommonImport")) {
				Util.set(wareConsignment, Util.get(from, "declarant.code"), "declarant.code");
			} else {
				Util.set(wareConsignment, Util.get(from, "declarant.uniqueNumber"), "declarantForeign.uniqueNumber");
			}
			Util.set(wareConsignment, Util.get(from, "declarant.name"), "declarant.name");
			convertCountry(from, wareConsignment, "declarantOrgRegCountryCode", "declarantCountry");
			Util.set(wareConsignment, Util.get(from, "declarantRegisterDocumentId.code"), "declarantRegisterDocumentId.code");
			Util.set(wareConsignment, Util.get(from, "declarantRegistrationNumberId"), "declarantRegistrationNumberId");
			Util.set(wareConsignment, Util.get(from, "declarantRegistrationCountry.code"), "declarantRegistrationCountry.code");
			Util.set(wareConsignment, Util.get(from, "declarantRegistrationCountry.alpha2"), "declarantRegistrationCountry.alpha2");
			Util.set(wareConsignment, Util.get(from, "declarantAEORegistryKindCode"), "declarantAEORegistryKindCode");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "transportDocument.code"), "transportDocument.code");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "customDocRegNumber"), "customDocRegNumber");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "transportDocumentDate"), "transportDocumentDate");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "placeQuantity"), "placeQuantity");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "grossWeight"), "grossWeight");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "departureCountry.code"), "departureCountry.code");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "departureCountry.alpha2"), "departureCountry.alpha2");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "departureCountry.short"), "departureCountry.short");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "destinationCountry.code"), "destinationCountry.code");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "destinationCountry.short"), "destinationCountry.short");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "destinationCountry.alpha2"), "destinationCountry.alpha2");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "currency.code"), "currency.code");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "currency.alpha3"), "currency.alpha3");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "totalCost"), "totalCost");
			Util.set(wareConsignment, Util.get(firstWareConsignmentFrom, "customCost"), "customCost");
		}
		// The main consignment is added only after the override block above, so it is fully
		// populated before it joins wareMainConsignment.
		wareMainCol.add(wareMainConsignment);
		Collection<Instance> identificationMeansFrom = Util.getCollection(from, "TDCustomsIdentificationMeans");
		Collection<Instance> identificationMeansTo = Util.getCollection(wareMainConsignment, "EpiCustomsIdentificationMeans");
		// Identification means get their own 1-based numbering, independent of the contact counter
		// u.
		short z = 1;
		for (Instance identificationMeanFrom : identificationMeansFrom) {
			Instance customsIdentification = ctx.getTypeFactory().getType("EpiCustomsIdentificationMeans").newInstance();
			Util.set(customsIdentification, Util.get(identificationMeanFrom, "kindCode.code"), "kindCode.code");
			Util.set(customsIdentification, Util.get(identificationMeanFrom, "sealQuantity"), "sealQuantity");
			Util.set(customsIdentification, Util.get(identificationMeanFrom, "sealNumber"), "sealNumber");
			Util.set(customsIdentification, z++, "sortIndex");
			identificationMeansTo.add(customsIdentification);
		}
		// Declarant and carrier fields go onto `to` itself, separately from the declarant copied
		// onto the consignment above.
		setAddress(to, from, "declarant", "declarant");
		Util.set(to, Util.get(from, "declarant.code"), "declarant.code");
		Util.set(to, Util.get(from, "declarant.name"), "declarant.name");
		Util.set(to, Util.get(from, "declarantForeign.uniqueNumber"), "declarantForeign.uniqueNumber");
		convertCountry(from, to, "declarantOrgRegCountryCode", "declarantCountry");
		setAddress(to, from, "carrier", "carrier");
		Util.set(to, Util.get(from, "carrier.code"), "carrier.code");
		Util.set(to, Util.get(from, "carrier.name"), "carrier.name");
		Util.set(to, Util.get(from, "carrierForeign.uniqueNumber"), "carrierForeign.uniqueNumber");
		convertCountry(from, to, "carrierOrgRegCountryCode", "carrierCountry");
		Util.set(to, Util.get(from, "containerIndicator"), "containerIndicator");
		Collection<Instance> transportsFrom = Util.getCollection(from, "TDDATransportMeans");
		// This loop uses the source sortIndex as is. k counts entries only to detect the first
		// one.
		int k = 1;
		if (transportsFrom != null) {
			Collection<Instance> transportsTo = Util.getCollection(to, "transportDetails");
			for (Instance transportFrom : transportsFrom) {
				// k only marks the first transport means. Its BorderTransport code becomes the
				// declaration's transportKind, and later entries do not change it.
				if (k == 1) {
					Util.set(to,Util.get(transportFrom, "BorderTransport.code"),"transportKind.code");
				}
				Instance transportTo = ctx.getTypeFactory().getType("EpiAutoTransportMainDetails").newInstance();
				Util.set(transportTo, Util.get(transportFrom, "sortIndex"), "sortIndex");
				// sortNumber is the text form of sortIndex. The null guard avoids calling toString
				// on a missing index. A sortIndex of 2 gives "2".
				if (Util.get(transportFrom, "sortIndex") != null) {
					Util.set(transportTo, Util.get(transportFrom, "sortIndex").toString(), "sortNumber");
				}
				Util.set(transportTo, Util.get(transportFrom, "transportRecord.transportIdentifier"), "transportDetails.transportIdentifier");
				Util.set(transportTo, Util.get(transportFrom, "transportRecord.vin"), "transportDetails.vin");
				convertCountry(transportFrom, transportTo, "transportMeansNationality", "transportNationality");
				Util.set(transportTo, Util.get(transportFrom, "TypeTransportCode.code"), "transportType.code");
				Util.set(transportTo, Util.get(transportFrom, "MarkiTSCode.code"), "transportMark.code");
				Util.set(transportTo, Util.get(transportFrom, "MarkiTSCode.name"), "transportMark.name");
				Util.set(transportTo, Util.get(transportFrom, "modelName"), "modelName");
				Util.set(transportTo, Util.get(transportFrom, "transportRecord.transportNumReg"), "transportDetails.transportNumReg");
				transportsTo.add(transportTo);
				k++;
			}
		}
		Collection<Instance> guaranteesFrom = Util.getCollection(from, "TDGuarantee");
		if (guaranteesFrom != null) {
			Collection<Instance> guaranteesTo = Util.getCollection(to,"guarantees");
			for (Instance guaranteeFrom : guaranteesFrom) {
				Instance guaranteeTo = ctx.getTypeFactory().getType("EpiGuarantee").newInstance();
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "sortIndex"), "sortIndex");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "measure.code"), "measure.code");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "DocNumber"), "certificate");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "DocDate"), "dateDoc");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "guaranteeAmount"),"cost");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "guaranteeUNP"), "subjectCode");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "bank.code"), "bank.code");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "escortPerson"), "subjectName");
				guaranteesTo.add(guaranteeTo);
			}
		}
		if (waresFrom != null) {
			Collection<Instance> waresToFromDecl = Util.getCollection(to, "wares");
			Collection<Instance> waresToFromWareConsignment = Util.getCollection(wareConsignment, "wares");

			// wareIndex runs 1, 2, 3 across all wares in waresFrom order. The value is boxed, so
			// each increment creates a new Short.
			Short wareIndex = 1;
			for (Instance wareFrom : waresFrom) {
				Instance wareTo = ctx.getTypeFactory().getType("EpiAutoWare").newInstance();
				Util.set(wareTo, Util.get(wareFrom, "nomenclature.code"), "nomenclature.code");
				Util.set(wareTo, Util.get(wareFrom, "isMilitaryProducts"), "isMilitaryProducts");
				Util.set(wareTo, wareIndex++, "wareIndex");
				// This counter restarts at 1 for every ware and numbers only the overflow
				// description entries. The first 250 characters on the ware itself carry no
				// sortIndex.
				Short sortIndex = 1;
				String description = (String) Util.get(wareFrom, "description");
				if (description != null) {
					// descriptions longer than 250 characters are split into additional 250-character entries
					if(description.length() > 250){
						Util.set(wareTo, description.substring(0, 250), "description");
						Collection<Instance> descriptions = Util.getCollection(wareTo,"descriptions");
						description = description.substring(250);
						// The test is strictly greater than 250, so a remainder of exactly 250
						// skips the loop and becomes the final entry. With 500 characters there is
						// one extra entry, sortIndex 1, holding 250 characters.
						while (description.length() > 250) {
							Instance d = ctx.getTypeFactory().getType("EpiWareDescription").newInstance();
							Util.set(d, description.substring(0,250), "description");
							Util.set(d, sortIndex++, "sortIndex");
							descriptions.add(d);
							description = description.substring(250);
						}
						Instance d = ctx.getTypeFactory().getType("EpiWareDescription").newInstance();
						// The final entry takes the remainder up to 250 characters whole, and it
						// always has at least one character.
						Util.set(d, description.substring(0, description.length()), "description");
						Util.set(d, sortIndex++, "sortIndex");
						descriptions.add(d);
					} else {
						Util.set(wareTo, description, "description");
					}
				}
				Util.set(wareTo, Util.get(wareFrom, "pakageQuantity"), "placeQuantity");
				Util.set(wareTo, Util.get(wareFrom, "pakageCode.code"), "pakageCode.code");
				Util.set(wareTo, Util.get(wareFrom, "unitAmount"), "unitAmount");
				Util.set(wareTo, Util.get(wareFrom, "unitAdd.code"), "unitAdd.code");
				Util.set(wareTo, Util.get(wareFrom, "unitAdd.short"), "unitAdd.short");
				Util.set(wareTo, Util.get(wareFrom, "quantity"), "quantity");
				Util.set(wareTo, Util.get(wareFrom, "unit.code"), "unit.code");
				Util.set(wareTo, Util.get(wareFrom, "unit.short"), "unit.short");
				Util.set(wareTo, Util.get(wareFrom, "exciseQuantity"), "exciseQuantity");
				Util.set(wareTo, Util.get(wareFrom, "unitExcise.code"), "unitExcise.code");
				Util.set(wareTo, Util.get(wareFrom, "unitExcise.short"), "unitExcise.short");
				Util.set(wareTo, Util.get(wareFrom, "dueQuantity"), "dueQuantity");
				Util.set(wareTo, Util.get(wareFrom, "unitDue.code"), "unitDue.code");
				Util.set(wareTo, Util.get(wareFrom, "unitDue.short"), "unitDue.short");
				Util.set(wareTo, Util.get(wareFrom, "grossWeight"), "grossWeight");
				Util.set(wareTo, Util.get(wareFrom, "invoiceCost"), "invoiceCost");
				Util.set(wareTo, Util.get(wareFrom, "currencyCode.code"), "currencyCode.code");
				Util.set(wareTo, Util.get(wareFrom, "currencyCode.alpha3"), "currencyCode.alpha3");
				Util.set(wareTo, Util.get(wareFrom, "customCost"), "customCost");
				Util.set(wareTo, Util.get(wareFrom, "contractCurrency.alpha3"), "contractCurrency.alpha3");
				Util.set(wareTo, Util.get(wareFrom, "contractSum"), "contractSum");
				Collection<Instance> precedingDocumentsFrom = Util.getCollection(wareFrom, "TDPrecedingDocument");
				if (precedingDocumentsFrom != null) {
					Collection<Instance> precedingDocumentsTo = Util.getCollection(wareTo, "precedingDocuments");
					for (Instance docFrom : precedingDocumentsFrom) {
						Instance docTo = ctx.getTypeFactory().getType("EpiPrecedingDocuments").newInstance();
						// kind.code is copied only when the ware's type name does not contain
						// "EPI". The other document fields are copied for every ware.
						if (!wareFrom.getType().toString().contains("EPI"))
							Util.set(docTo, Util.get(docFrom, "kind.code"), "kind.code");
						Util.set(docTo, Util.get(docFrom, "sortIndex"), "sortIndex");
						Util.set(docTo, Util.get(docFrom, "precedingDocumentNumber"), "precedingDocumentNumber");
						Util.set(docTo, Util.get(docFrom, "precedingDocumentDate"), "precedingDocumentDate");
						precedingDocumentsTo.add(docTo);
					}
				}
				Collection<Instance> presentedDocumentsFrom = Util.getCollection(wareFrom, "TDPresentedDocument");
				if (presentedDocumentsFrom != null) {
					Collection<Instance> presentedDocumentsTo = Util.getCollection(wareTo, "additionalDocuments");
					for (Instance docFrom : presentedDocumentsFrom) {
						Instance docTo = ctx.getTypeFactory().getType("EpiAdditionalDocuments").newInstance();
						Util.set(docTo, Util.get(docFrom, "sortIndex"), "sortIndex");
						Util.set(docTo, Util.get(docFrom, "PrDocumentModeCode.code"), "PrDocumentModeCode.code");
						Util.set(docTo, Util.get(docFrom, "prDocumentNumber"), "prDocumentNumber");
						Util.set(docTo, Util.get(docFrom, "prDocumentDate"), "prDocumentDate");
						presentedDocumentsTo.add(docTo);
					}
				}
				Collection<Instance> containersFrom = Util.getCollection(wareFrom, "TDContainerNumber");
				if (containersFrom != null) {
					Collection<Instance> containersTo = Util.getCollection(wareTo, "containers");
					for (Instance containerFrom : containersFrom) {
						Instance containerTo = ctx.getTypeFactory().getType("EpiWareContainer").newInstance();
						Util.set(containerTo, Util.get(containerFrom, "sortIndex"), "sortIndex");
						Util.set(containerTo, Util.get(containerFrom, "containerIdentificaror"), "containerIdentificaror");
						containersTo.add(containerTo);
					}
				}
				Collection<Instance> paymentsFrom = Util.getCollection(wareFrom, "payments");
				if (paymentsFrom != null) {
					Collection<Instance> paymentsTo = Util.getCollection(wareTo, "payments");
					for (Instance payFrom : paymentsFrom) {
						Instance payTo = ctx.getTypeFactory().getType("EpiCustomPaymentsCalculation").newInstance();
						Util.set(payTo, Util.get(payFrom, "sortIndex"), "sortIndex");
						Util.set(payTo, Util.get(payFrom, "groupPayment"), "groupPayment");
						Util.set(payTo, Util.get(payFrom, "specificType"), "specificType");
						Util.set(payTo, Util.get(payFrom, "currency.code"), "currency.code");
						Util.set(payTo, Util.get(payFrom, "mode.code"), "mode.code");
						Util.set(payTo, Util.get(payFrom, "basis"), "basis");
						Util.set(payTo, Util.get(payFrom, "rate"), "rate");
						Util.set(payTo, Util.get(payFrom, "unit"), "unit");
						Util.set(payTo, Util.get(payFrom, "paymentSum"), "paymentSum");
						Util.set(payTo, Util.get(payFrom, "PaymentCurrencyCode.code"), "PaymentCurrencyCode.code");
						Util.set(payTo, Util.get(payFrom, "featureCode.code"), "featureCode.code");
						paymentsTo.add(payTo);
					}
				}
				// The same wareTo instance goes into both the consignment's wares and the
				// declaration's wares, so the two collections share objects. A later change to one
				// ware shows in both.
				waresToFromWareConsignment.add(wareTo);
				waresToFromDecl.add(wareTo);
			}
		}
		// Reload records go under the main consignment. Each one carries its own containers and
		// transport means, all keeping source sortIndex values.
		Collection<Instance> reloadsFrom = Util.getCollection(from, "TDReloadTransport");
		if (reloadsFrom != null) {
			Collection<Instance> reloadsTo = Util.getCollection(wareMainConsignment, "EpiAutoReloadTransport");
			for (Instance reloadFrom : reloadsFrom) {
				Instance reloadTo = ctx.getTypeFactory().getType("EpiAutoReloadTransport").newInstance();
				Util.set(reloadTo, Util.get(reloadFrom, "sortIndex"), "sortIndex");
				Util.set(reloadTo, Util.get(reloadFrom, "ReloadTransportNationality.code"), "ReloadTransportNationality.code");
				Util.set(reloadTo, Util.get(reloadFrom, "ReloadTransportNationality.alpha2"), "ReloadTransportNationality.alpha2");
				Util.set(reloadTo, Util.get(reloadFrom, "ReloadTransportNationality.short"), "ReloadTransportNationality.short");
				Util.set(reloadTo, Util.get(reloadFrom, "reloadCity"), "reloadCity");
				Util.set(reloadTo, Util.get(reloadFrom, "reloadCustomsOffice.code"), "reloadCustomsOffice.code");
				Util.set(reloadTo, Util.get(reloadFrom, "reloadCustomsOffice.name"), "reloadCustomsOffice.name");
				// carrierNumber holds carrierSortIndex as text, for example 3 becomes "3". It is
				// left unset when the source value is null.
				if (Util.get(reloadFrom, "carrierSortIndex") != null) {
					Util.set(reloadTo, Util.get(reloadFrom, "carrierSortIndex").toString(), "carrierNumber");
				}
				Util.set(reloadTo, Util.get(reloadFrom, "containerIndicator"), "containerIndicator");
				Collection<Instance> reloadContainersFrom = Util.getCollection(reloadFrom, "TDReloadContainerNumber");
				if (reloadContainersFrom != null) {
					Collection<Instance> reloadContainersTo = Util.getCollection(reloadTo, "containers");
					for (Instance containerFrom : reloadContainersFrom) {
						Instance containerTo = ctx.getTypeFactory().getType("EpiAutoCargoContainers").newInstance();
						Util.set(containerTo, Util.get(containerFrom, "sortIndex"), "sortIndex");
						if (Util.get(containerFrom, "containerIdentificaror") != null) {
							// containerIdentificaror must be an Integer here, or the cast throws
							// ClassCastException. At line 319 it is copied as is.
							Util.set(containerTo, ((Integer) Util.get(containerFrom, "containerIdentificaror")).toString(), "containerNumber");
						}
						reloadContainersTo.add(containerTo);
					}
				}
				Collection<Instance> reloadTransportsFrom = Util.getCollection(reloadFrom, "TDReloadTransportMeans");
				if (reloadTransportsFrom != null) {
					Collection<Instance> reloadTransportsTo = Util.getCollection(reloadTo, "EpiAutoReloadTransportMeans");
					for (Instance transportFrom : reloadTransportsFrom) {
						Instance transportTo = ctx.getTypeFactory().getType("EpiAutoReloadTransportMeans").newInstance();
						Util.set(transportTo, Util.get(transportFrom, "sortIndex"), "sortIndex");
						Util.set(transportTo, Util.get(transportFrom, "BorderTransport.code"), "BorderTransport.code");
						Util.set(transportTo, Util.get(transportFrom, "transportMeansNationality.code"), "transportMeansNationality.code");
						Util.set(transportTo, Util.get(transportFrom, "transportMeansNationality.alpha2"), "transportMeansNationality.alpha2");
						Util.set(transportTo, Util.get(transportFrom, "transportRecord.transportIdentifier"), "transportRecord.transportIdentifier");
						Util.set(transportTo, Util.get(transportFrom, "transportRecord.vin"), "transportRecord.vin");
						Util.set(transportTo, Util.get(transportFrom, "TypeTransportCode.code"), "transportKindCode.code");
						Util.set(transportTo, Util.get(transportFrom, "MarkiTSCode.code"), "transportMark.code");
						Util.set(transportTo, Util.get(transportFrom, "modelName"), "modelName");
						Util.set(transportTo, Util.get(transportFrom, "transportRecord.transportNumReg"), "transportRecord.transportNumReg");
						Util.set(transportTo, Util.get(transportFrom, "linkNumber"), "linkNumber");
						Util.set(transportTo, Util.get(transportFrom, "sortNumber"), "sortNumber");
						reloadTransportsTo.add(transportTo);
					}
				}
				reloadsTo.add(reloadTo);
			}
		}
		Collection<Instance> calculationDetalisFrom = Util.getCollection(from, "calculationDetalis");
		if (calculationDetalisFrom != null) {
			Collection<Instance> calculationDetalisTo = Util.getCollection(to, "calculationDetalis");
			for (Instance calculationFrom : calculationDetalisFrom) {
				Instance calculationTo = ctx.getTypeFactory().getType("EpiCustomsPayments").newInstance();
				Util.set(calculationTo, Util.get(calculationFrom, "sortIndex"), "sortIndex");
				Util.set(calculationTo, Util.get(calculationFrom, "payment.code"), "payment.code");
				Util.set(calculationTo, Util.get(calculationFrom, "sum"),"sum");
				Util.set(calculationTo, Util.get(calculationFrom, "currency.code"),"currency.code");
				Util.set(calculationTo, Util.get(calculationFrom, "currencyRate.currency"),"currencyRate.currency");
				Util.set(calculationTo, Util.get(calculationFrom, "numberDoc"), "numberDoc");
				Util.set(calculationTo, Util.get(calculationFrom, "docDate"), "docDate");
				Util.set(calculationTo, Util.get(calculationFrom, "mode.code"),"mode.code");
				calculationDetalisTo.add(calculationTo);
			}
		}
		// When there is at least one carrier detail, the first one overwrites the carrier code,
		// name and country set on `to` at lines 188-191. getCollection must return non-null here,
		// because size() is called with no null check.
		Collection<Instance> carrierDetails = Util.getCollection(from, "TDCarrierDetails");
		if (carrierDetails.size() > 0) {
			Instance firstCarrierFrom = carrierDetails.iterator().next();
			Util.set(to, Util.get(firstCarrierFrom, "carrierOrgRegCountryCode.code"), "carrierCountry.code");
			Util.set(to, Util.get(firstCarrierFrom, "carrierOrgRegCountryCode.alpha2"),"carrierCountry.alpha2");
			Util.set(to, Util.get(firstCarrierFrom, "carrierOrgRegCountryCode.short"), "carrierCountry.short");
			Util.set(to, Util.get(firstCarrierFrom, "carrier.code"), "carrier.code");
			Util.set(to, Util.get(firstCarrierFrom, "carrier.name"), "carrier.name");
			Util.set(to, Util.get(firstCarrierFrom, "carrier.region"), "carrier.region");
			Util.set(to, Util.get(firstCarrierFrom, "carrier.city"), "carrier.city");
			Util.set(to, Util.get(firstCarrierFrom, "carrier.streetHouse"), "carrier.streetHouse");
			Util.set(to, Util.get(firstCarrierFrom, "carrier.house"), "carrier.house");
			Util.set(to, Util.get(firstCarrierFrom, "carrier.room"), "carrier.room");
			// Only the first carrier's drivers become the declaration-level EpiDriverMainDetails.
			// Each carrier's own drivers are copied again under it in the loop below.
			Collection<Instance> driverMainDetailsFrom = Util.getCollection(firstCarrierFrom, "TDDriverDetails");
			Collection<Instance> driverMainDetailsTo = Util.getCollection(to, "EpiDriverMainDetails");
			for (Instance driverFrom : driverMainDetailsFrom) {
				Instance driverTo = ctx.getTypeFactory().getType("EpiDriverMainDetails").newInstance();
				Util.set(driverTo, Util.get(driverFrom, "surname"), "surname");
				Util.set(driverTo, Util.get(driverFrom, "name"), "name");
				Util.set(driverTo, Util.get(driverFrom, "middleName"), "middleName");
				Util.set(driverTo, Util.get(driverFrom, "sortIndex"), "sortIndex");
				driverMainDetailsTo.add(driverTo);
			}
			Collection<Instance> carrierDetailsTo = Util.getCollection(wareConsignment, "EpiCarrierDetails");
			// Every carrier detail, including the first, is copied into the consignment's
			// EpiCarrierDetails, keeping its source sortIndex.
			for (Instance carrierFrom : carrierDetails) {
				Instance carrierTo = ctx.getTypeFactory().getType("EpiCarrierDetails").newInstance();
				Util.set(carrierTo, Util.get(carrierFrom, "carrierOrgRegCountryCode.code"),"carrierOrgRegCountryCode.code");
				Util.set(carrierTo, Util.get(carrierFrom, "carrierOrgRegCountryCode.alpha2"),"carrierOrgRegCountryCode.alpha2");
				Util.set(carrierTo, Util.get(carrierFrom, "carrierOrgRegCountryCode.short"),"carrierOrgRegCountryCode.short");
				Util.set(carrierTo, Util.get(carrierFrom, "carrier.code"), "carrier.code");
				Util.set(carrierTo, Util.get(carrierFrom, "carrier.name"), "carrier.name");
				Util.set(carrierTo, Util.get(carrierFrom, "carrier.region"), "carrier.region");
				Util.set(carrierTo, Util.get(carrierFrom, "carrier.city"), "carrier.city");
				Util.set(carrierTo, Util.get(carrierFrom, "carrier.streetHouse"), "carrier.streetHouse");
				Util.set(carrierTo, Util.get(carrierFrom, "carrier.house"), "carrier.house");
				Util.set(carrierTo, Util.get(carrierFrom, "carrier.room"), "carrier.room");
				Util.set(carrierTo, Util.get(carrierFrom, "sortIndex"), "sortIndex");
				Collection<Instance> driverDetailsFrom = Util.getCollection(carrierFrom, "TDDriverDetails");
				Collection<Instance> driverDetailsTo = Util.getCollection(carrierTo, "EpiDriverDetails");
				for (Instance driverFrom : driverDetailsFrom) {
					Instance driverTo = ctx.getTypeFactory().getType("EpiDriverDetails").newInstance();
					Util.set(driverTo, Util.get(driverFrom, "surname"), "surname");
					Util.set(driverTo, Util.get(driverFrom, "name"), "name");
					Util.set(driverTo, Util.get(driverFrom, "middleName"), "middleName");
					Util.set(driverTo, Util.get(driverFrom, "sortIndex"), "sortIndex");
					driverDetailsTo.add(driverTo);
				}
				carrierDetailsTo.add(carrierTo);
			}
		}
	}

    /**
     * Формирование документа ЭПИ для железнодорожного транспорта по декларации
     */
    private void epiRwFromTd(Instance epiRw, Instance tdRw, List<Instance> wares)
    {
        // Fills epiRw in place from the declaration tdRw and its goods list. wares may be null or
        // empty. In that case one consignment is still added, but it has no goods, no
        // goodsQuantity and no grossWeight.
        Util.set(epiRw, Util.get(tdRw, "outNumber"), "outNumber");
        // The conversion date is used here, not any date taken from the declaration.
        Util.set(epiRw, Util.getCurrentDate(), "declarationDate");
        // The declarant and customs agent fields on epiRw are fixed constants that never depend on
        // tdRw. The consignment's declarant is filled from tdRw further down.
        Util.set(epiRw, "ОО", "electronicDocSign");
        Util.set(epiRw, "ОРГАНИЗАЦИЯ \"ОБРАЗЕЦ\"", "declarant.name");
        Util.set(epiRw, "100000000", "declarant.code");
        Util.set(epiRw, "BY", "declarantCountry.alpha2");
        Util.set(epiRw, "112", "declarantCountry.code");
        Util.set(epiRw, "БЕЛАРУСЬ", "declarantCountry.short");
        Util.set(epiRw, "МИНСК", "declarant.city");
        Util.set(epiRw, "УЛ. ПРИМЕРНАЯ", "declarant.streetHouse");
        Util.set(epiRw, "1A", "declarant.house");
        Util.set(epiRw, "ТА-0000/0000000", "customAgent.licenseNumber");
        Util.set(epiRw, "100000000", "customAgent.uniqueCode");
        Util.set(epiRw, Util.get(tdRw, "containerIndicator"), "containerIndicator");
        Util.set(epiRw, Util.get(tdRw, "BorderTransport.code"), "transportKind.code");
        Collection<Instance> borderTransportMeans = Util.getCollection(tdRw, "TDBorderTransportMeans");
        if (null != borderTransportMeans && !borderTransportMeans.isEmpty())
        {
            Collection<Instance> transportDetails = Util.getCollection(epiRw, "transportDetails");
            for (Instance btm : borderTransportMeans)
            {
                Instance detail = ctx.getTypeFactory().getType("EpiRailwayTransportMainDetails").newInstance();
                Util.set(detail, Util.get(btm, "transportRecord.transportIdentifier"), "transportDetails.transportIdentifier");

                convertCountry(btm,detail, "transportMeansNationality", "transportNationality");
                Util.set(detail, Util.get(btm, "TypeTransportCode.code"), "transportType.code");
                // Border entries keep the sortIndex they had in the declaration.
                Util.set(detail, Util.get(btm, "sortIndex"), "sortIndex");
                transportDetails.add(detail);
            }
        }

        Collection<Instance> daTransportMeans = Util.getCollection(tdRw, "TDDATransportMeans");
        if (null != daTransportMeans && !daTransportMeans.isEmpty())
        {
            // This is the same transportDetails collection the border loop filled, so the border
            // block must stay before this one.
            Collection<Instance> transportDetails = Util.getCollection(epiRw, "transportDetails");
            for (Instance btm : daTransportMeans)
            {
            Instance detail = ctx.getTypeFactory().getType("EpiRailwayTransportMainDetails").newInstance();
            Util.set(detail, Util.get(btm, "transportRecord.transportIdentifier"), "transportDetails.transportIdentifier");

        convertCountry(btm,detail, "transportMeansNationality", "transportNationality");
                Util.set(detail, Util.get(btm, "TypeTransportCode.code"), "transportType.code");
                // The index continues from the count already in the collection, border entries
                // included. With 2 border entries, the first entry here gets 3 and the next gets
                // 4.
                Util.set(detail, (short)(transportDetails.size()+1), "sortIndex");
                transportDetails.add(detail);
            }
        }


        Collection<Instance> wareConsignments = Util.getCollection(epiRw, "wareConsignment");
        // A single consignment is built, and it is only added to epiRw after all of its fields are
        // set.
        Instance wareConsignment = ctx.getTypeFactory().getType("EpiRailwayWareConsignment").newInstance();

        //Заполнение данных по жел. дор.накладной
        Util.set(wareConsignment, (short)1, "sortIndex");
        if (null != wares && !wares.isEmpty())
        {
            // Only the first presented document of the first ware fills the consignment's
            // transport document. Every presented document of every ware is also copied per ware
            // below.
            Instance firstWare = wares.iterator().next();
            Collection<Instance> presentedDocuments = Util.getCollection(firstWare, "TDPresentedDocument");
            if (null != presentedDocuments && !presentedDocuments.isEmpty())
            {
                Instance firstPd = presentedDocuments.iterator().next();
                Util.set(wareConsignment, Util.get(firstPd, "PrDocumentModeCode.code"), "transportDocument.code");
                Util.set(wareConsignment, Util.get(firstPd, "prDocumentNumber"), "customDocRegNumber");
                Util.set(wareConsignment, Util.get(firstPd, "prDocumentDate"), "transportDocumentDate");
            }
            // goodsQuantity is the number of source wares, not a sum of quantities.
            Util.set(wareConsignment, wares.size(), "goodsQuantity");

            Collection<Instance> declarationWares = Util.getCollection(epiRw, "wares");
            Collection<Instance> wareConcsignmentWares = Util.getCollection(wareConsignment, "wares");
            BigDecimal sumGrossWeight = new BigDecimal(0);
            // wareIndex is the position in the wares list, starting at 1, and ignores any source
            // index. As a Short it wraps to -32768 after 32767.
            Short w_sortIndex = 1;
            for (Instance ware : wares)
            {
                Double grossWeight = Util.get(ware,"grossWeight");
                // Wares with no gross weight are skipped in the total, not counted as zero.
                if (null != grossWeight)
                    sumGrossWeight = sumGrossWeight.add(new BigDecimal(grossWeight + ""));

                Instance epiWare = ctx.getTypeFactory().getType("EpiRailwayWare").newInstance();
                Util.set(epiWare, w_sortIndex++, "wareIndex");
                Util.set(epiWare, Util.get(ware, "nomenclature.code"), "nomenclature.code");
                Util.set(epiWare, Util.get(ware, "isMilitaryProducts"), "isMilitaryProducts");
                // Extra description numbering restarts at 1 for each ware.
                Short w_d_sortIndex = 1;
                String tdDescription = Util.get(ware, "description");
                if (null != tdDescription)
                {
                    // Descriptions longer than 250 characters are split. The first 250 go to the
                    // ware, and the rest go into numbered EpiWareDescription entries of at most
                    // 250 characters each. For 600 characters: the ware gets characters 0–249,
                    // entry 1 gets 250–499 and entry 2 gets 500–599. For exactly 500 the loop is
                    // skipped and the final entry, numbered 1, holds all 250 remaining characters.
                    // A text of exactly 250 stays whole on the ware.
                    if (tdDescription.length()>250)
                    {
                        Util.set(epiWare, tdDescription.substring(0,250), "description");
                        tdDescription = tdDescription.substring(250);
                        Collection<Instance> epiDesriptions = Util.getCollection(epiWare, "descriptions");
                        while (tdDescription.length()>250)
                        {
                            Instance epiDescription = ctx.getTypeFactory().getType("EpiWareDescription").newInstance();
                            Util.set(epiDescription,tdDescription.substring(0,250), "description");
                            Util.set(epiDescription,w_d_sortIndex++, "sortIndex");
                            epiDesriptions.add(epiDescription);
                            tdDescription = tdDescription.substring(250);
                        }
                        // After the loop 1 to 250 characters remain, so this last entry is never
                        // empty.
                        Instance epiDescription = ctx.getTypeFactory().getType("EpiWareDescription").newInstance();
                        Util.set(epiDescription,tdDescription.substring(0,tdDescription.length()), "description");
                        Util.set(epiDescription,w_d_sortIndex++, "sortIndex");
                        epiDesriptions.add(epiDescription);
                    }
                    else
                    {
                        Util.set(epiWare, tdDescription, "description");
                    }
                }
                Util.set(epiWare, Util.get(ware, "pakageQuantity"), "placeQuantity");
                Util.set(epiWare, Util.get(ware, "pakageCode.code"), "pakageCode.code");
                Util.set(epiWare, Util.get(ware, "unitAmount"), "unitAmount");
                Util.set(epiWare, Util.get(ware, "unitAdd.code"), "unitAdd.code");
                Util.set(epiWare, Util.get(ware, "unitAdd.short"), "unitAdd.short");
                Util.set(epiWare, Util.get(ware, "grossWeight"), "grossWeight");
                Util.set(epiWare, Util.get(ware, "invoiceCost"), "invoiceCost");
                Util.set(epiWare, Util.get(ware, "currencyCode.code"), "currencyCode.code");
                Util.set(epiWare, Util.get(ware, "currencyCode.alpha3"), "currencyCode.alpha3");
                Util.set(epiWare, Util.get(ware, "contractCurrency.alpha3"), "contractCurrency.alpha3");
                Util.set(epiWare, Util.get(ware, "contractSum"), "contractSum");

                Collection<Instance> tdPrecedingDocuments = Util.getCollection(ware, "TDPrecedingDocument");
                if (null != tdPrecedingDocuments)
                {
                    Collection<Instance> epiPrecedingDocuments = Util.getCollection(epiWare, "precedingDocuments");
                    for (Instance tdPd : tdPrecedingDocuments)
                    {
                        Instance epiPd = ctx.getTypeFactory().getType("EpiPrecedingDocuments").newInstance();
                        Util.set(epiPd, Util.get(tdPd, "sortIndex"), "sortIndex");
                        Util.set(epiPd, Util.get(tdPd, "precedingDocumentNumber"), "precedingDocumentNumber");
                        Util.set(epiPd, Util.get(tdPd, "precedingDocumentDate"), "precedingDocumentDate");

                        epiPrecedingDocuments.add(epiPd);
                    }
                }

                // These are the same TDPresentedDocument entries used above for the consignment's
                // transport document, now copied as additional documents.
                Collection<Instance> tdAdditionalDocuments = Util.getCollection(ware, "TDPresentedDocument");
                if (null != tdAdditionalDocuments)
                {
                    Collection<Instance> epiAdditionalDocuments = Util.getCollection(epiWare, "additionalDocuments");
                    for (Instance tdAd : tdAdditionalDocuments)
                    {
                        Instance epiAd = ctx.getTypeFactory().getType("EpiAdditionalDocuments").newInstance();
                        Util.set(epiAd, Util.get(tdAd, "sortIndex"), "sortIndex");
                        Util.set(epiAd, Util.get(tdAd, "PrDocumentModeCode.code"), "PrDocumentModeCode.code");
                        Util.set(epiAd, Util.get(tdAd, "prDocumentNumber"), "prDocumentNumber");
                        Util.set(epiAd, Util.get(tdAd, "prDocumentDate"), "prDocumentDate");
                        epiAdditionalDocuments.add(epiAd);
                    }
                }

                Collection<Instance> tdContainers = Util.getCollection(ware, "TDContainerNumber");
                if (null != tdContainers)
                {
                    Collection<Instance> epiContainers = Util.getCollection(epiWare, "containers");
                    for (Instance tdContainer : tdContainers)
                    {
                        Instance epiContainer = ctx.getTypeFactory().getType("EpiWareContainer").newInstance();
                        Util.set(epiContainer, Util.get(tdContainer, "sortIndex"), "sortIndex");
                        Util.set(epiContainer, Util.get(tdContainer, "containerIdentificaror"), "containerIdentificaror");
                        epiContainers.add(epiContainer);
                    }
                }
                // The same epiWare object is added to both the consignment's wares and the
                // document's wares.
                wareConcsignmentWares.add(epiWare);
                declarationWares.add(epiWare);
            }
            // The total is set only when it is strictly positive. If every weight is missing or
            // zero, grossWeight stays unset. compareTo returns 1 only for greater than.
            if (1 == sumGrossWeight.compareTo(BigDecimal.ZERO))
            {
                Util.set(wareConsignment, sumGrossWeight.doubleValue(), "grossWeight");
            }
        }
        Util.set(wareConsignment, "ТТ", "declarationKindCode");
        Util.set(wareConsignment, Util.get(tdRw, "customsModeCodeMPO"), "goodsFeatureCode");
        String transitDirectionCode = Util.get(tdRw, "TransitDirectionCode");
        // procedureCode is left unset only for "ЭК". A null direction code is still passed through
        // to the set call.
        if (! "ЭК".equals(transitDirectionCode))
        {
            Util.set(wareConsignment, transitDirectionCode, "procedureCode");
        }
        Util.set(wareConsignment, Util.get(tdRw, "placeCount"), "placeQuantity");
        // Страна отправления
        convertCountry(tdRw, wareConsignment, "DispatchCountry", "departureCountry");
        // Страна назначения
        convertCountry(tdRw, wareConsignment, "DestinationCountry", "destinationCountry");

        Util.set(wareConsignment, Util.get(tdRw, "totalCost"), "totalCost");
        Util.set(wareConsignment, Util.get(tdRw, "currency.alpha3"), "currency.alpha3");
        Util.set(wareConsignment, Util.get(tdRw, "currency.code"), "currency.code");

        setAddress(wareConsignment, tdRw, "sender", "sender");

        // Transit and import declarations take the sender's unique number from
        // sender.uniqueNumber. All other kinds use sender.code for it.
        if (
                Util.instanceOf(tdRw, "TDCommonTransit") ||
                        Util.instanceOf(tdRw, "TDCommonImport"))
        {
            Util.set(wareConsignment, Util.get(tdRw, "sender.uniqueNumber"), "sender.uniqueNumber");
        }
        else {
            Util.set(wareConsignment, Util.get(tdRw, "sender.code"), "sender.uniqueNumber");
        }

        Util.set(wareConsignment, Util.get(tdRw, "sender.name"), "sender.name");
        convertCountry(tdRw,wareConsignment, "senderOrgRegCountryCode", "senderCountry");
        setAddress(wareConsignment, tdRw, "recipient", "recipient");

        // For import the recipient code is copied as is. Otherwise the recipient's unique number
        // goes to the foreign recipient field.
        if (Util.instanceOf(tdRw, "TDCommonImport")) //recipient
        {
            Util.set(wareConsignment, Util.get(tdRw, "recipient.code"), "recipient.code");
        }
        else {
            Util.set(wareConsignment, Util.get(tdRw, "recipient.uniqueNumber"), "recipientForeign.uniqueNumber");
        }

        Util.set(wareConsignment, Util.get(tdRw, "recipient.name"), "recipient.name");
        convertCountry(tdRw, wareConsignment, "recipientOrgRegCountryCode", "recipientCountry");
        // Set to true on every call, whatever the declaration holds.
        Util.set(wareConsignment, true, "transitTransportEqualIndicator");

        Util.set(wareConsignment, Util.get(tdRw, "deliveryCustomsOffice.code"), "customOffice.code");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryCustomsOffice.name"), "customOffice.name");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryNumberCustomsZone"), "customControlZone");
        // These counts must be stored as Short. A value of another type fails the cast with
        // ClassCastException.
        if (null != Util.get(tdRw, "specificationCount"))
            Util.set(wareConsignment, ((Short)Util.get(tdRw, "specificationCount")).intValue(), "documentsQuantity");
        if (null != Util.get(tdRw, "specListCount"))
            Util.set(wareConsignment, ((Short)Util.get(tdRw, "specListCount")).intValue(), "documentPageQuantity");
        convertCountry(tdRw, wareConsignment, "deliveryOperatorCountry", "subjectCountry");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryOperatorRegion"), "subjectRegion");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryOperatorCity"), "subjectCity");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryOperatorStreetHouse"), "subjectStreet");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryOperatorHouse"), "subjectHouse");
        Util.set(wareConsignment, Util.get(tdRw, "deliveryOperatorRoom"), "subjectRoom");

        Collection<Instance> tdReloadTransport = Util.getCollection(tdRw, "TDReloadTransport");
        if (null != tdReloadTransport && !tdReloadTransport.isEmpty())
        {
            Collection<Instance> cargoOpertaions = Util.getCollection(wareConsignment, "cargoOperation");
            for (Instance tdTr : tdReloadTransport)
            {
                Instance cargoOperation = ctx.getTypeFactory().getType("EpiRailwayCargoOperation").newInstance();
                Util.set(cargoOperation, Util.get(tdTr, "sortIndex"), "sortIndex");
                Util.set(cargoOperation, Util.get(tdTr, "containerIndicator"), "containerIndicator");
                Util.set(cargoOperation, Util.get(tdTr, "reloadCustomsOffice.code"), "customOffice.code");
                Util.set(cargoOperation, Util.get(tdTr, "reloadCustomsOffice.name"), "customOffice.name");
                convertCountry(tdTr, cargoOperation, "ReloadTransportNationality", "country");

                Collection<Instance> tdReloadContainer = Util.getCollection(tdTr, "TDReloadContainerNumber");
                if (null != tdReloadContainer && !tdReloadContainer.isEmpty())
                {
                    Collection<Instance> containerDetails = Util.getCollection(cargoOperation, "containers");

                    for (Instance tdCs : tdReloadContainer)
                    {
                        Instance containerDetail = ctx.getTypeFactory().getType("EpiRailwayCargoContainers").newInstance();
                        Util.set(containerDetail, Util.get(tdCs, "sortIndex"), "sortIndex");
                        // Here the container identifier must be an Integer and is written as text.
                        // The per-ware copy above passes it through unchanged.
                        if (null!= Util.get(tdCs, "containerIdentificaror"))
                            Util.set(containerDetail, ((Integer)Util.get(tdCs, "containerIdentificaror")).toString(), "containerNumber");
                        containerDetails.add(containerDetail);
                    }
                }

                Collection<Instance> transportDetails = Util.getCollection(tdTr, "TDReloadTransportMeans");
                if (null!=transportDetails && !transportDetails.isEmpty())
                {
                    Collection<Instance> transportDetails2 = Util.getCollection(cargoOperation, "transportDetails");
                    for (Instance td : transportDetails)
                    {
                        Instance transportDetail = ctx.getTypeFactory().getType("EpiRailwayCargoTransportDetails").newInstance();
                        Util.set(transportDetail, Util.get(td, "sortIndex"), "sortIndex");
                        Util.set(transportDetail, Util.get(td, "transportRecord.transportIdentifier"), "transportDetails.transportIdentifier");
                        Util.set(transportDetail, Util.get(td, "TypeTransportCode.code"), "type.code");
                        convertCountry(td, transportDetail, "transportMeansNationality", "country");
                        transportDetails2.add(transportDetail);
                    }
                }

                cargoOpertaions.add(cargoOperation);
            }
        }

        Collection<Instance> tdGuarantees = Util.getCollection(tdRw,"TDGuarantee");
        // Only null is checked. An empty guarantee collection just adds nothing.
        if (null != tdGuarantees)
        {
            Collection<Instance> epiGuarantees = Util.getCollection(wareConsignment, "guarantees");
            for (Instance tdGuarantee : tdGuarantees)
            {
                Instance epiGuarantee= ctx.getTypeFactory().getType("EpiGuarantee").newInstance();
                Util.set(epiGuarantee, Util.get(tdGuarantee, "sortIndex"), "sortIndex");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "measure.code"), "measure.code");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "DocNumber"), "certificate");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "DocDate"), "dateDoc");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "guaranteeAmount"), "cost");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "guaranteeUNP"), "subjectCode");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "bank.code"), "bank.code");
                Util.set(epiGuarantee, Util.get(tdGuarantee, "escortPerson"), "subjectName");
                epiGuarantees.add(epiGuarantee);
            }
        }

        setAddress(wareConsignment, tdRw, "declarant", "declarant");
        Util.set(wareConsignment, Util.get(tdRw, "declarant.code"), "declarant.code");
        Util.set(wareConsignment, Util.get(tdRw, "declarant.name"), "declarant.name");
        Util.set(wareConsignment, Util.get(tdRw, "declarantForeign.uniqueNumber"), "declarantForeign.uniqueNumber");
        convertCountry(tdRw,wareConsignment, "declarantOrgRegCountryCode","declarantCountry");
        // Set to true on every call, whatever the declaration holds.
        Util.set(wareConsignment, true, "carrierDeclarantEqualFlag");

        wareConsignments.add(wareConsignment);

        //Перевозчик
        setAddress(epiRw, tdRw, "carrier", "carrier");
        // The carrier goes on epiRw itself, not on the consignment.
        Util.set(epiRw, Util.get(tdRw, "carrier.code"), "carrier.code");
        Util.set(epiRw, Util.get(tdRw, "carrier.name"), "carrier.name");
        Util.set(epiRw, Util.get(tdRw, "carrierForeign.uniqueNumber"), "carrierForeign.uniqueNumber");
        convertCountry(tdRw,epiRw, "carrierOrgRegCountryCode","carrierCountry");


    }

	/**
	 * Fills to from the source declaration and its ware list. DTWareLocation, DTGuarantee and each
	 * ware's group, IPO and presented-document collections are read without a null check, so they
	 * must exist.
	 */
	private void vdtFromDT(Instance to, Instance from, List<Instance> waresDt)throws Exception
	{
		// Defaults are set first so that every later assignment overrides them.
		defaultSet(to);

		Util.set(to, Util.get(from, "outNumber"), "outNumber");
		// Only a source whose type equals DTEDIm40 is marked "ЭД"; any other type gets "ОО".
		if(((Object)ctx.getTypeFactory().getType("DTEDIm40")).equals(from.getType()))
			Util.set(to, "ЭД", "electronicDocumentSign");
		else
			Util.set(to, "ОО", "electronicDocumentSign");

		// This is copied only when present, so a null source value leaves the target's existing
		// value in place.
		if (Util.get(from, "declarantRegistrationNumber.licenseNumber") != null)
		{
			Util.set(to,
		      Util.get(from, "declarantRegistrationNumber.licenseNumber"), "declarantRegistrationNumber.licenseNumber");
		}
		Util.set(to, Util.get(from, "declarantUeoCountry.alpha2"), "declarantUeoCountry.alpha2");
		Util.set(to, Util.get(from, "declarantUeoCountry.short"), "declarantUeoCountry.short");
		Util.set(to, Util.get(from, "declarantUeoCountry.code"), "declarantUeoCountry.code");

		// Отправитель
		convertDefendantsDeclarationFromDT(to, from, "sender", "sender");

		// Количество листов
		Util.set(to, null, "totalSheetCount");

		// Признак совпадения получателя с декларантом
		if (Util.get(from, "recipientDeclarantEqualFlag") != null
		    && (Boolean)Util.get(from, "recipientDeclarantEqualFlag"))
		{
			Util.set(to, true, "recipientDeclarantEqualFlag");
		}
		else
		{
			// A missing flag counts as false, and only then is the recipient copied.
			Util.set(to, false, "recipientDeclarantEqualFlag");
			// Получатель
			convertDefendantsDeclarationFromDT(to, from, "recipient", "recipient");
		}

		// Декларант
		convertDefendantsDeclarationFromDT(to, from, "declarant", "declarant");

		// Страна отправления или перемещения
		convertCountry(from, to, "DispatchCountry", "dispatchCountry");

		// Страна назначения
		convertCountry(from, to, "DestinationCountry", "destinationCountry");

		convertCurrencyValue(from, to, "currency", "currencyCode");
		convertCost(from, to, "totalCost", "invoiceCost");

		Util.set(to, Util.get(from, "fillerIdentityCardCountry.alpha2"), "fillerSignDocCountry.alpha2");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.short"), "fillerSignDocCountry.short");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.code"), "fillerSignDocCountry.code");

		Util.set(to, Util.get(from, "fillerIdentityCard.code"), "fillerSignDoc.code");
		Util.set(to, Util.get(from, "fillerIdentityCard.name"), "fillerSignDoc.name");

		Util.set(to, Util.get(from, "filler.number"), "filler.prDocNumber");

		// Местонахождение товаров: берётся первая запись
		Collection<Instance> wareLocations = (Collection<Instance>)Util.get(from, "DTWareLocation");

		// Only the first location is copied. The collection must be non-null.
		if (!wareLocations.isEmpty())
		{
			Iterator iterator = wareLocations.iterator();
			if (iterator.hasNext())
			{
				Instance wareLocation = (Instance)iterator.next();

				Util.set(to, Util.get(wareLocation, "informationType.code"), "goodsLocation.code");
				Util.set(to, Util.get(wareLocation, "customsOffice.code"), "customsOffice.code");
				Util.set(to, Util.get(wareLocation, "location.licenseNumber"), "location.licenseNumber");
				Util.set(to, Util.get(wareLocation, "locationName"), "locationName");
			}
		}
		
		// Wares are numbered from 1 in list order.
		short wareIndex =  1;
		/*
		 *  Заполнение полей из пачки товаров декларации на товары
		 */
		if(waresDt !=  null){
			Collection<Instance> waresVdt = (Collection<Instance>) Util.get(to, "wares");
			Short setTemp = null;
			BigDecimal weigth = new BigDecimal(0);

			for(Instance wareDt: waresDt){
				Instance wareVdt = ctx.getTypeFactory().getType("VDTWare").newInstance();

				/*
				 *  Заполнение описания товара: первые 233 символа в основное поле,
				 *  остаток - не более трёх строк по 250 символов
				 */
				if(Util.get(wareDt, "description") != null && Util.get(wareDt, "description").toString().length()<=233)
					Util.set(wareVdt, Util.get(wareDt, "description"), "description");

				// Worked split: a 1000-character text keeps characters 0–232 here and adds
				// 233–482, 483–732 and 733–982 as lines with sortIndex 1 to 3. The last 17
				// characters are dropped. A 500-character text gets 233–482 as line 1 and the
				// 17-character remainder as line 2.
				if(Util.get(wareDt, "description") != null && Util.get(wareDt, "description").toString().length()>233){
					Type type = ctx.getTypeFactory().getType("VDTWareDescription");
					Util.set(wareVdt, Util.get(wareDt, "description").toString().substring(0, 233), "description");
					Collection<Instance> vdtWareDescription = ((Collection<Instance>) Util.get(wareVdt, "VDTWareDescription"));

					boolean contain = false;
					int start = 233;
					for(short i = 1; i <= 3; i++){
						if(Util.get(wareDt, "description").toString().length()>start+250){
							String line = Util.get(wareDt, "description").toString().substring(start, start+250);
							Instance in = type.newInstance();
							Util.set(in, line, "description");
							Util.set(in, Short.valueOf(i), "sortIndex");
							vdtWareDescription.add(in);
							start = start+250;
						} else {
							String line = Util.get(wareDt, "description").toString().substring(start);
							// The remainder line is added only if no line already held by the
							// target has the same text. Either way the loop stops here.
							if(null!= vdtWareDescription && !vdtWareDescription.isEmpty())
								for(Instance desc : vdtWareDescription){
									if(Util.get(desc, "description").equals(line)) {
										contain = true;
										break;
									}
								}
							if(contain) break;
							Instance in = type.newInstance();
							Util.set(in, line, "description");
							Util.set(in, Short.valueOf(i), "sortIndex");
							vdtWareDescription.add(in);
							break;
						}
					}
				}

				// This runs after the split above, so a non-empty source list is written to
				// VDTWareDescription in place of the split lines, as new target instances.
				if(Util.getCollection(wareDt, "DTWareDescription") != null &&
						!Util.getCollection(wareDt, "DTWareDescription").isEmpty()){
					Collection<Instance> lines = Util.getCollection(wareVdt, "VDTWareDescription");
					lines.clear();
					for (Instance line : Util.getCollection(wareDt, "DTWareDescription")) {
						Instance lineVdt = ctx.getTypeFactory().getType("VDTWareDescription").newInstance();
						Util.copyWithoutRef(line, lineVdt);
						lines.add(lineVdt);
					}
				}

				/*
				 *  Информация о группе товаров
				 */
				Collection<Instance> wareDtGroupInformations = (Collection<Instance>)Util.get(wareDt, "DTWareGroupInformation");
				if (!wareDtGroupInformations.isEmpty()){
					// Group records are numbered 1..n per ware in iteration order. setTemp is
					// reset here for each ware that has groups.
					setTemp = Short.valueOf((short)1);
					Collection<Instance> wareVdtDescriptions = (Collection<Instance>)Util.get(wareVdt, "VDTWareGroup");
					for (Instance wareDtGroupInformation : wareDtGroupInformations)
					{
						Instance wareVdtGroupInformation = ctx.getTypeFactory().getType("VDTWareGroup").newInstance();
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "description"), "description");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "manufacturer"), "manufacturer");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "tradeMark"), "tradeMarkName");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "goodsMark"), "productMarkName");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "goodsModel"), "productModelName");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "goodsMarking"), "productId");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "goodsSort"), "productSortName");
						// The else belongs to the inner if. A null standard leaves productStandard
						// unset, and one longer than 40 characters is cut to 40.
						if(Util.get(wareDtGroupInformation, "goodsStandard")!=null)
							if (((String)Util.get(wareDtGroupInformation, "goodsStandard")).length()>40)
								Util.set(wareVdtGroupInformation, ((String)Util.get(wareDtGroupInformation, "goodsStandard")).substring(0, 40), "productStandard");
							else
								Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "goodsStandard"), "productStandard");
						Util.set(wareVdtGroupInformation, Util.get(wareDtGroupInformation, "dateIssue"), "manufactureDate");
						// Every group record repeats the ware's own nomenclature code.
						Util.set(wareVdtGroupInformation, Util.get(wareDt, "nomenclature.code"), "nomenclature.code");

						// Порядковый номер записи о группе товаров
						Util.set(wareVdtGroupInformation, setTemp, "sortIndex");

						wareVdtDescriptions.add(wareVdtGroupInformation);

						setTemp = (short)((short)setTemp+(short)1); // Увеличиваем на 1 порядковый номер для следующей итерации

					}
				}

				/*
				 *  Информация об интеллектуальной собственности
				 */
				Collection<Instance> dtIntellectualPropertys = (Collection<Instance>)Util.get(wareDt, "DTWareIPO");
				if (!dtIntellectualPropertys.isEmpty())
				{
					Collection<Instance> vdtIntellectualPropertys = (Collection<Instance>)Util.get(wareVdt, "VDTIntellectualProperty");
					for(Instance dtIntellectualProperty: dtIntellectualPropertys)
					{
						Instance vdtIntellectualProperty = ctx.getTypeFactory().getType("VDTIntellectualProperty").newInstance();
						Util.set(vdtIntellectualProperty, Util.get(dtIntellectualProperty, "ipoRegistryType"), "registryCode");
						convertCountry(dtIntellectualProperty, vdtIntellectualProperty, "ipoCountryCode", "country");
						Util.set(vdtIntellectualProperty, Util.get(dtIntellectualProperty, "ipoRegistrationNumber"), "ipObjectId");
						// Unlike groups, IPO records keep the source sortIndex and are not
						// renumbered.
						Util.set(vdtIntellectualProperty, Util.get(dtIntellectualProperty, "sortIndex"), "sortIndex");

						vdtIntellectualPropertys.add(vdtIntellectualProperty);
					}
				}

				// Номер товара в декларации
				Util.set(wareVdt, wareIndex++, "wareIndex");
				// Код ТНВЭД
				Util.set(wareVdt, Util.get(wareDt, "nomenclature.code"), "nomenclature.code");

				Util.set(wareVdt, Util.get(wareDt,"additionalCode.code_tnved_4"),"additionalCode.code_tnved_4");

				// Страна происхождения
				convertCountry(wareDt, wareVdt, "country", "country");

				// This must follow convertCountry, which fills country.code. The looked-up short
				// name then replaces whatever country.short held.
				String countryShort = setCountryShortByCode(ctx, (String)Util.get(wareVdt, "country.code"));
				Util.set(wareVdt, countryShort, "country.short");

				// Вес брутто
				Util.set(wareVdt, Util.get(wareDt, "grossWeight"), "grossWeightQuantity");
				// Вес нетто
				Util.set(wareVdt, Util.get(wareDt, "netWeight"), "netWeightQuantity");
				// Количество в доп единицах
				Util.set(wareVdt, Util.get(wareDt, "unitAmount"), "goodsMeasure");
				// Код доп ед. изм.
				Util.set(wareVdt, Util.get(wareDt, "unitAdd.code"), "unitAdd.code");
				// Сокращ. обозн. доп. единицы измерения
				Util.set(wareVdt, Util.get(wareDt, "unitAdd.short"), "unitAdd.short");
				// Стоимость товара по инвойсу
				Util.set(wareVdt, Util.get(wareDt, "invoiceCost"), "valueAmount");
				// Код валюты
				Util.set(wareVdt, Util.get(to, "currencyCode.code"), "currency.code");
				// Код валюты в ISO формате
				Util.set(wareVdt, Util.get(to, "currencyCode.alpha3"), "currency.alpha3");

				// Код прослеживаемости товара
				Util.set(wareVdt, Util.get(wareDt, "goodsTraceabilityCode"), "goodsTraceabilityCode");
				// Количество товара в дополнительной единице для учета товара
				Util.set(wareVdt, Util.get(wareDt, "traceabilityQuantity"), "traceabilityQuantity");
				// Код единицы измерения учета
				Util.set(wareVdt, Util.get(wareDt, "unitTraceability.code"), "unitTraceability.code");
				// Краткое обозначение единицы измерения учета
				Util.set(wareVdt, Util.get(wareDt, "unitTraceability.short"), "unitTraceability.short");

				/*
				 *  Предоставляемые документы
				 */
				Collection<Instance> dtPresentedDocs = (Collection<Instance>)Util.get(wareDt, "DTPresentedDocument");

				if (!dtPresentedDocs.isEmpty())
				{
					// Presented and preceding documents are numbered by separate counters, and
					// both restart at 1 for each ware.
					Short presentedSortIndex = Short.valueOf((short)1);
					Short precedingSortIndex = Short.valueOf((short)1);
					for(Instance dtPresentedDoc: dtPresentedDocs)
					{
						String docNumber = (String)Util.get(dtPresentedDoc, "prDocumentNumber");
						String[] splitDocNumber = (String[])null;
						// A number such as "10005000/010120/0000001" splits into three parts. In
						// the transit case only the first part (at most 8 characters) and the
						// third part (at most 7) are kept, and longer parts are skipped.
						if (docNumber != null)
							splitDocNumber = docNumber.split("/");

						String docCode = null;
						String docName = null;
						if (Util.get(dtPresentedDoc, "PrDocumentModeCode.code") != null)
						{
							docCode = (String)Util.get(dtPresentedDoc, "PrDocumentModeCode.code");
							docName = findDocNameByDocCode(docCode);
							// Names longer than 500 characters are cut to 500.
							if ((docName != null) && (docName.length() > 500))
								docName = docName.substring(0, 500);
						}
						Instance country = getCountryByAlpha2(ctx, (String)Util.get(dtPresentedDoc, "countryCode.alpha2"));
						// Транзитная декларация переносится как предшествующий документ
						if("09013".equals(docCode))
						{
							Collection<Instance> vdtPrecedingDocs = (Collection<Instance>)Util.get(wareVdt, "VDTPrecedingDoc");
							Instance vdtPrecedingDoc = ctx.getTypeFactory().getType("VDTPrecedingDoc").newInstance();
							Util.set(vdtPrecedingDoc,Util.get(dtPresentedDoc, "PrDocumentModeCode.code"),"docKindCode.code");
							Util.set(vdtPrecedingDoc,"ТРАНЗИТНАЯ ДЕКЛАРАЦИЯ","docName");
							Util.set(vdtPrecedingDoc, Util.get(dtPresentedDoc, "prDocumentDate"), "regNumDate");
							Util.set(vdtPrecedingDoc, Util.get(country, "code"), "dispatchCountry.code");
							Util.set(vdtPrecedingDoc, Util.get(country, "alpha2"), "dispatchCountry.alpha2");
							Util.set(vdtPrecedingDoc, Util.get(country, "short"), "dispatchCountry.short");
							
							if(splitDocNumber != null)	
							{
								// With fewer than three parts an index exception is thrown and
								// only printed. The customs code may already be set by then.
								try
								{
										if(splitDocNumber[0].length() <= 8)
											Util.set(vdtPrecedingDoc, splitDocNumber[0], "regNumCustomsCode");
										if(splitDocNumber[2].length() <= 7)
											Util.set(vdtPrecedingDoc, splitDocNumber[2], "regNumDocId");
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
							
							Util.set(vdtPrecedingDoc,precedingSortIndex,"sortIndex");
							precedingSortIndex++;
							vdtPrecedingDocs.add(vdtPrecedingDoc);
						}
						else
						{
							Collection<Instance> vdtPresentedDocs = (Collection<Instance>)Util.get(wareVdt, "VDTPresentedDoc");

							Instance vdtPresentedDoc = ctx.getTypeFactory().getType("VDTPresentedDoc").newInstance();
							Util.set(vdtPresentedDoc, Util.get(dtPresentedDoc, "PrDocumentModeCode.code"), "docKindCode.code");

							Util.set(vdtPresentedDoc, docName, "docKindCode.name");
							Util.set(vdtPresentedDoc, docNumber, "docId");

							Util.set(vdtPresentedDoc, Util.get(dtPresentedDoc, "prDocumentDate"), "docCreationDate");

							Util.set(vdtPresentedDoc, Util.get(country, "code"), "dispatchCountry.code");
							Util.set(vdtPresentedDoc, Util.get(country, "alpha2"), "dispatchCountry.alpha2");
							Util.set(vdtPresentedDoc, Util.get(country, "short"), "dispatchCountry.short");

							if(Util.get(dtPresentedDoc, "providingIndicationMark") != null){
								// The mark must be an Integer; it is stored as its decimal text.
								int q = ((Integer)Util.get(dtPresentedDoc, "providingIndicationMark")).intValue();
								Util.set(vdtPresentedDoc, Integer.toString(q), "docPresentingCode");
							}

							Util.set(vdtPresentedDoc, presentedSortIndex, "sortIndex");
							presentedSortIndex++;

							Date dateOn = (Date)Util.get(dtPresentedDoc, "prDocumentDateOn");
							if (dateOn != null) {
								Util.set(vdtPresentedDoc, dateOn, "docStartDate");
							}
							Date dateOff = (Date)Util.get(dtPresentedDoc, "prDocumentDateOff");
							if (dateOff != null) {
								Util.set(vdtPresentedDoc, dateOff, "docEndDate");
							}
							Date preceddingDocDate = (Date)Util.get(dtPresentedDoc, "custDocRegNumberDate");
							String custDocRegNumber = (String)Util.get(dtPresentedDoc, "custDocRegNumber");
							// An explicit date wins. Otherwise the second part of the number, e.g.
							// "150321" in "x/150321/y", is parsed as ddMMyy, giving 15 March 2021.
							// SimpleDateFormat is lenient by default, so an out-of-range day or
							// month rolls over instead of failing.
							if(preceddingDocDate != null){
								Util.set(vdtPresentedDoc, preceddingDocDate, "precedingDocDate");
							} else if(!(custDocRegNumber == null || custDocRegNumber.equals("")) && custDocRegNumber.contains("/")) {
								// Дата берётся из второй части регистрационного номера в формате ddMMyy
								String[] temp = custDocRegNumber.split("/");
								if(temp.length >=2) {
									String custDocDate = temp[1];
									String regex = "\\d{6}";
									if(custDocDate.length()==6 && custDocDate.matches(regex)) {
										DateFormat format = new SimpleDateFormat("ddMMyy", Locale.ENGLISH);
										Date date = format.parse(custDocDate);
										if(date != null) {
											Util.set(vdtPresentedDoc, date, "precedingDocDate");
										}
									}
								}
							}
							// The number is copied as it stands, even when null and even when the
							// date came from custDocRegNumberDate.
							Util.set(vdtPresentedDoc, custDocRegNumber, "precedingDocId");
							vdtPresentedDocs.add(vdtPresentedDoc);
						}
					}
				}

				waresVdt.add(wareVdt);
				// Each weight goes through Double.toString into BigDecimal, so the sum keeps
				// decimal digits: 0.1 and 0.2 add to 0.3, not 0.30000000000000004. Missing weights
				// are skipped.
				if(Util.get(wareDt, "grossWeight")!= null)
					weigth = weigth.add(new BigDecimal(Double.valueOf((Double)Util.get(wareDt, "grossWeight")).toString()));
			}
			// This is written whenever waresDt is non-null, so an empty list gives 0.0.
			Util.set(to, weigth.doubleValue(), "grossWeight");
		}

		/*
		 * Заполнение полей о гарантиях
		 */
		Collection<Instance> dtGuarantees = (Collection<Instance>)Util.get(from, "DTGuarantee");

		// Guarantees keep the source sortIndex, and every guarantee gets the same fixed currency
		// value.
		if (!dtGuarantees.isEmpty()) {
			Collection<Instance> vdtGuarantees = (Collection<Instance>)Util.get(to, "guaranties");
			for (Instance dtGuarantee : dtGuarantees){
				Instance vdtGuarantee = ctx.getTypeFactory().getType("VDTGuarantee").newInstance();
				Util.set(vdtGuarantee, Util.get(dtGuarantee, "PaymentWay.code"), "paymentWay.code");
				Util.set(vdtGuarantee, Util.get(dtGuarantee, "guaranteeAmount"), "amount");
				Util.set(vdtGuarantee, "BYN", "currency.alpha3");
				Util.set(vdtGuarantee, Util.get(dtGuarantee, "guaranteeDocumentNumber"), "docNumber");
				Util.set(vdtGuarantee, Util.get(dtGuarantee, "guaranteeDocumentDate"), "docDate");
				Util.set(vdtGuarantee, Util.get(dtGuarantee, "sortIndex"), "sortIndex");
				vdtGuarantees.add(vdtGuarantee);
			}
		}

		// Заполнитель
		Util.set(to, Util.get(from, "fillerDTCertificateNumber.licenseNumber"), "fillerBrokerRegNum.licenseNumber");
		Util.set(to, Util.get(from, "fillerDTContractNumber"), "fillerContractDocId");
		Util.set(to, Util.get(from, "fillerDTContractDate"), "fillerContractDocDate");
		convertContactList(from, to, "Filler", "DTContactList", "VDTContactList");
		Util.set(to, Util.get(from, "filler.surname"), "filler.surname");
		Util.set(to, Util.get(from, "filler.name"), "filler.name");
		Util.set(to, Util.get(from, "filler.middleName"), "filler.middleName");
		Util.set(to, Util.get(from, "filler.position"), "filler.position");

		Util.set(to, Util.get(from, "filler.number"), "filler.number");
		Util.set(to, Util.get(from, "filler.dateOfGrant"), "filler.dateOfGrant");
		Util.set(to, Util.get(from, "filler.prDocNumber"), "filler.prDocNumber");
		Util.set(to, Util.get(from, "filler.prDocDate"), "filler.prDocDate");
		Util.set(to, Util.get(from, "filler.prDocDateOff"), "filler.prDocDateOff");

		// Both customs mode codes are fixed, whatever the source holds.
		Util.set(to, "40", "mainCustomsMode.code");
		Util.set(to, "00", "precCustomsMode.code");
	}
	/**
	 * Copies one party (e.g. sender) from a DT declaration into recipient. Source paths use
	 * "OrgRegCountryCode" where target paths use "OrgRegCountry", and FromVDT does the opposite
	 * rename. Main, IdCard and Branch addresses are each copied right after their own block.
	 */
	private void convertDefendantsDeclarationFromDT(Instance recipient, 
			Instance declarationDT, String componentNameTo, String componentNameFrom) {
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgRegCountryCode.alpha2"), 
				componentNameTo + "OrgRegCountry.alpha2");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgRegCountryCode.short"), 
				componentNameTo + "OrgRegCountry.short");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgRegCountryCode.code"), 
				componentNameTo + "OrgRegCountry.code");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".name"), 
				componentNameTo + ".name");
		if (componentNameFrom.equals("sender")){
			if(Util.get(declarationDT, componentNameFrom + ".uniqueNumber") != null){
				String uniqueNumber = (String) Util.get(declarationDT, componentNameFrom + ".uniqueNumber");
				// The sender's uniqueNumber is cut to its first 9 characters to form code:
				// "1234567890AB" gives "123456789". Shorter values are copied whole, and a null
				// uniqueNumber leaves code unset.
				Util.set(recipient, uniqueNumber.substring(0, 
					uniqueNumber.length() >= 9 ? 9 : uniqueNumber.length()), componentNameTo + ".code");
			}
		}else{
			Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".code"), 
					componentNameTo + ".code");
		}setAddress(recipient, declarationDT, componentNameTo, componentNameFrom);
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCardRegCountry.code"), 
				componentNameTo + "IdCardRegCountry.code");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCardRegCountry.alpha2"), 
				componentNameTo + "IdCardRegCountry.alpha2");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCardRegCountry.short"), 
				componentNameTo + "IdCardRegCountry.short");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdentityCard.code"), 
				componentNameTo + "IdentityCard.code");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCard.number"), 
			componentNameTo + "IdCard.number");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCard.dateOfGrant"), 
				componentNameTo + "IdCard.dateOfGrant");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCard.FIO"), 
				componentNameTo + "IdCard.FIO");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "IdCard.numberRB"), 
				componentNameTo + "IdCard.numberRB");setAddress(recipient, declarationDT, 
						componentNameTo, componentNameFrom, "IdCard");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgBranchCountry.code"), 
				componentNameTo + "OrgBranchCountry.code");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgBranchCountry.alpha2"), 
				componentNameTo + "OrgBranchCountry.alpha2");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "OrgBranchCountry.short"), 
				componentNameTo + "OrgBranchCountry.short");
		// Dcc1 and Dts2 recipients get contacts for every party except sender. A VDT recipient
		// gets them for all parties, sender included. Other recipients get no contacts.
		if ((recipient.getName().equals("ImportDcc1Declaration") 
				|| recipient.getName().equals("ElecImportDcc1Declaration") )
				&& !componentNameFrom.equals("sender")){
			convertContactList(declarationDT, recipient, componentNameFrom, "DTContactList", "Dcc1ContactList");
		}else{
			if (recipient.getName().equals("ImportDts2Declaration")
					&& !componentNameFrom.equals("sender")){
				convertContactList(declarationDT, recipient, componentNameFrom, "DTContactList", "Dts2ContactList");
			}else{
				if (recipient.getName().equals("VDTDeclaration")){
					convertContactList(declarationDT, recipient, componentNameFrom, "DTContactList", "VDTContactList");
				}
			}
		}
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + "Branch.name"), 
				componentNameTo + "Branch.name");
		if (componentNameFrom.equals("sender")){
			if(Util.get(declarationDT, componentNameFrom + "Branch.uniqueNumber") != null){
				String uniqueNumber = (String) Util.get(declarationDT, componentNameFrom + "Branch.uniqueNumber");
				Util.set(recipient, uniqueNumber.substring(0, 
				uniqueNumber.length() >= 9 ? 9 : uniqueNumber.length()), componentNameTo + "Branch.code");
			}
		}else{
			Util.set(recipient, Util.get(declarationDT, componentNameFrom + "Branch.code"), 
					componentNameTo + "Branch.code");
		}setAddress(recipient, declarationDT, componentNameTo, componentNameFrom, "Branch");
	}
	
	
	/**
	 * Reverse of convertDefendantsDeclarationFromDT. It also joins the IdCard series and number
	 * into one IdCard.number.
	 */
	private void convertDefendantsDeclarationFromVDT(Instance recipient, 
			Instance declarationVDT, String componentNameTo, String componentNameFrom) {
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "OrgRegCountry.alpha2"), 
				componentNameTo + "OrgRegCountryCode.alpha2");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "OrgRegCountry.short"), 
				componentNameTo + "OrgRegCountryCode.short");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "OrgRegCountry.code"), 
				componentNameTo + "OrgRegCountryCode.code");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + ".name"), 
				componentNameTo + ".name");
		// The reverse mapping checks the target name, not the source. A VDT code goes to
		// sender.uniqueNumber whole, with no length cut.
		if ("sender".equals(componentNameTo)){
			Util.set(recipient, Util.get(declarationVDT, componentNameFrom + ".code"),
					componentNameTo + ".uniqueNumber");
		}else{
			Util.set(recipient, Util.get(declarationVDT, componentNameFrom + ".code"), 
					componentNameTo + ".code");
		}setAddress(recipient, declarationVDT, componentNameTo, componentNameFrom);
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCardRegCountry.code"), 
				componentNameTo + "IdCardRegCountry.code");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCardRegCountry.alpha2"), 
				componentNameTo + "IdCardRegCountry.alpha2");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCardRegCountry.short"), 
				componentNameTo + "IdCardRegCountry.short");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdentityCard.code"), 
				componentNameTo + "IdentityCard.code");
		// Joined with a single space; see glueTogether for how the trailing delimiter is handled.
		Object identityCardNumber = glueTogether(declarationVDT, componentNameFrom, " ",
				"IdCard.series", "IdCard.number");
		Util.setStringFromVDT(recipient, identityCardNumber, componentNameTo + "IdCard.number", 25);
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCard.dateOfGrant"), 
				componentNameTo + "IdCard.dateOfGrant");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCard.FIO"), 
				componentNameTo + "IdCard.FIO");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "IdCard.numberRB"), 
				componentNameTo + "IdCard.numberRB");
		setAddress(recipient, declarationVDT, componentNameTo, componentNameFrom, "IdCard");
		Util.setStringFromVDT(recipient, Util.get(declarationVDT, componentNameFrom + 
				"OrgBranchCountry.code"), componentNameTo + "OrgBranchCountry.code", 120);
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "OrgBranchCountry.alpha2"), 
				componentNameTo + "OrgBranchCountry.alpha2");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "OrgBranchCountry.short"), 
				componentNameTo + "OrgBranchCountry.short");
		convertContactList(declarationVDT, recipient, componentNameFrom, "VDTContactList", "DTContactList");
		Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "Branch.name"), 
				componentNameTo + "Branch.name");
		if ("sender".equals(componentNameTo)){
			Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "Branch.code"),
					componentNameTo + "Branch.uniqueNumber");
		}else{
			Util.set(recipient, Util.get(declarationVDT, componentNameFrom + "Branch.code"), 
					componentNameTo + "Branch.code");
		}setAddress(recipient, declarationVDT, componentNameTo, componentNameFrom, "Branch");
	}
	
	
	private void setAddress(Instance recipient, Instance declarationDT, 
			String componentNameTo, String componentNameFrom) {
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".region"), 
				componentNameTo + ".region");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".city"), 
				componentNameTo + ".city");
		// The street mapping depends on both sides. A VDT recipient takes streetHouse into street,
		// and a VDT source gives its street to streetHouse. Otherwise streetHouse is copied only
		// for the recipient names listed below, and any other recipient gets no street.
		if (recipient.getType().equals(ctx.getTypeFactory().getType("VDTDeclaration"))) {
			Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".streetHouse"), 
					componentNameTo + ".street");
		} else {
			if (Util.instanceOf(declarationDT, "VDTDeclaration")) {
				Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".street"), 
						componentNameTo + ".streetHouse");
			} else {
				if (recipient.getName().equals("ImportDcc1Declaration") || recipient.getName().equals("ImportDts2Declaration") 
						|| recipient.getName().equals("EpiAutoWareConsignment") || recipient.getName().equals("EpiAutoDeclaration") 
						|| recipient.getName().equals("EpiRailwayWareConsignment") || recipient.getName().equals("EpiRailwayDeclaration")) {
					Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".streetHouse"), 
							componentNameTo + ".streetHouse");
				}
			}
		}
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".house"), 
				componentNameTo + ".house");
		Util.set(recipient, Util.get(declarationDT, componentNameFrom + ".room"), 
				componentNameTo + ".room");
	}
	
	
	private void setAddress(Instance recipient, Instance declarationCard, 
			String componentNameTo, String componentNameFrom, String subComponentName) {
		// The suffix is glued straight onto both names: "sender" plus "Branch" reads
		// "senderBranch.region" and writes componentNameTo + "Branch.region".
		setAddress(recipient,
				declarationCard, 
				componentNameTo += subComponentName, 
				componentNameFrom += subComponentName);
	}
	
	
	private void convertContactList(Instance declarationDT, Instance declarationVDT, 
			String nameFrom, String typeScrSet, String typeRecSet) {
		if (StringUtil.isNullOrEmpty(nameFrom)){
			return;
		}nameFrom = nameFrom.substring(0, 1).toUpperCase() + nameFrom.substring(1);
		Collection<Instance> sourceContacts = (Collection<Instance>) getIfAvailable(declarationDT, typeScrSet + nameFrom);
		Collection<Instance> recipientContacts = Util.getCollection(declarationVDT, typeRecSet + nameFrom);
		// A missing source list (one the source kind does not have) adds nothing, and so does an
		// empty one.
		if (sourceContacts == null) {
			return;
		}Iterator<Instance> iter = sourceContacts.iterator();
		// sortIndex numbers the copied contacts 1, 2, 3... in source iteration order. New entries
		// are appended to the recipient collection, so existing entries stay and a repeated call
		// adds duplicates.
		Short sortIndex = 1;
		while (iter.hasNext()) {
			Instance contactsDT = iter.next();
			Instance contactVDT = 
					ctx.getTypeFactory().getType(typeRecSet + nameFrom).newInstance();
			Util.set(contactVDT, Util.get(contactsDT, "code"), "code");
			Util.set(contactVDT, Util.get(contactsDT, "contact"), "contact");
			Util.set(contactVDT, Util.get(contactsDT, "name"), "name");
			Util.set(contactVDT, sortIndex, "sortIndex");
			sortIndex++;
			recipientContacts.add(contactVDT);
		}
	}

	
	// Склеить непустые значения полей через разделитель; если символ перед
	// последним разделителем не буквенно-цифровой, отбросить два последних символа
	private Object glueTogether(
			Instance declarationVDT, String nameFrom, 
			String delimiter, String... subComponents) {
		
		StringBuilder glueData = new StringBuilder("");
		int lastIndex = delimiter.length() + 1;
		String data;
		for(String field : subComponents){
			data = (String) Util.get(declarationVDT, nameFrom + field);
			if(data != null){
				glueData.append(data).append(delimiter);
			}
		}
		String result = glueData.toString();
		if(!"".equals(result)){
			// Every non-empty result ends with the delimiter, so the char at length-lastIndex is the last
			// char of the last non-null field. With a one-char delimiter, lastIndex 2 removes that
			// char and the delimiter: "AB" and "123." give "AB 123. " and then "AB 123". "AB" and
			// "123" match nothing, so "AB 123 " keeps its trailing space.
			String lastSymbol = Character.toString(result.charAt(result.length() - lastIndex));
			// Without UNICODE_CHARACTER_CLASS, \W matches anything outside [a-zA-Z0-9_], so a
			// final Cyrillic letter also counts as a match and is cut.
			Pattern p = Pattern.compile("\\W");
			Matcher m = p.matcher(lastSymbol);
			if (m.matches()){
				result = result.substring(0, glueData.length() - lastIndex);
			}
		}return result;
	}
	
	
	// Скопировать непустые атрибуты классификатора стран из одного компонента в другой
	private void convertCountry(Instance declarationVDT, Instance declarationDT, 
			String componentNameFrom, String componentNameTo) {
		// Attribute names come from the CountryTSClassifier type, so an attribute added there is
		// copied too, as long as both paths exist.
		Attribute[] arr = ctx.getTypeFactory().getType("CountryTSClassifier").getAttributes();
		ArrayList<String> countryTSClassifierAttributesName = new ArrayList<String>(arr.length);
		for (Attribute attr : arr) {
			countryTSClassifierAttributesName.add(attr.getName());
		}
		for (String attrName : countryTSClassifierAttributesName) {
			String pathFrom = componentNameFrom + "." + attrName;
			String pathTo = componentNameTo + "." + attrName;
			if (!Util.isAvailable(declarationVDT.getType(), pathFrom) || !Util.isAvailable(declarationDT.getType(), pathTo)) {
				continue;
			}
			String data = (String) Util.get(declarationVDT, pathFrom);
			// Null source values are skipped, so the target's existing value stays.
			if (data == null) {
				continue;
			}Util.set(declarationDT, Util.get(declarationVDT, pathFrom), pathTo);
		}
	}

	private void convertCost(Instance declarationVDT, Instance declarationDT, 
			String componentNameFrom, String componentNameTo) {
		Double d = (Double) Util.get(declarationVDT, componentNameFrom);
		// A null cost leaves the target untouched.
		if (d == null)
			return;
		BigDecimal cost = new BigDecimal(d);
		Util.set(declarationDT, cost.doubleValue(), componentNameTo);
	}
	private void convertCurrencyValue(Instance declarationVDT, Instance declarationDT, 
			String componentNameFrom, String componentNameTo) {
		Attribute[] arr = ctx.getTypeFactory().getType("CurrencyClassifier").getAttributes();
		ArrayList<String> currencyClassifierAttributesName = new ArrayList<String>(arr.length);
		for (Attribute attr : arr) {
			currencyClassifierAttributesName.add(attr.getName());
		}
		// Only the attributes that both paths have are copied, as in convertCountry.
		for (String attrName : currencyClassifierAttributesName) {
			String pathFrom = componentNameFrom + "." + attrName;
			String pathTo = componentNameTo + "." + attrName;
			if (!Util.isAvailable(declarationVDT.getType(), pathFrom) || !Util.isAvailable(declarationDT.getType(), pathTo)) {
				continue;
			}
			String data = (String) Util.get(declarationVDT, pathFrom);
			if (data == null)
				continue;
			Util.set(declarationDT, Util.get(declarationVDT, pathFrom), pathTo);
		}
	}

	private void convertGuarantees(Instance declarationVDT, Instance declarationDT, 
										String componentNameFrom, String componentNameTo, 
										String guaranteeName) {
		Collection<Instance> guaranteesVDT = Util.getCollection(declarationVDT, componentNameFrom);
		Collection<Instance> guaranteesDT = Util.getCollection(declarationDT, componentNameTo);
		if (guaranteesVDT == null)
			return;
		Iterator<Instance> iter = guaranteesVDT.iterator();
		ctx.getTypeFactory().getType(guaranteeName).getAttributes();
		// Each source guarantee becomes a new guaranteeName instance appended to the target
		// collection, with renamed fields: amount goes to guaranteeAmount, docNumber to
		// guaranteeDocumentNumber. A null source collection adds nothing.
		while (iter.hasNext()) {
			Instance guarantee = iter.next();
			Instance guaranteeDT = ctx.getTypeFactory().getType(guaranteeName).newInstance();
			Util.set(guaranteeDT, Util.get(guarantee, "paymentWay.code"), "PaymentWay.code");
			Util.set(guaranteeDT, Util.get(guarantee, "amount"), "guaranteeAmount");
			Util.set(guaranteeDT, Util.get(guarantee, "docNumber"), "guaranteeDocumentNumber");
			Util.set(guaranteeDT, Util.get(guarantee, "docDate"), "guaranteeDocumentDate");
			guaranteesDT.add(guaranteeDT);
		}
	}

	private void convertCurrencyCode(Instance declarationVDT, Instance declarationDT) {
		Date dateCreation = (Date) Util.get(declarationVDT, "declarationDate");
		// Only the presence of declarationDate matters. Any non-null date sets BYN, and a null one
		// leaves the currency code as it was.
		if (dateCreation != null)
			Util.set(declarationDT, "BYN", "CustCostCurrencyCode.alpha3");
	}

	// Скопировать регистрационный номер УЭО и код страны внесения УЭО в реестр
	private void convertRegNumUeo(Instance declarationVDT, Instance declarationDT) {
		Util.set(declarationDT, Util.get(declarationVDT, "declarantRegistrationNumber.licenseNumber"),
				"declarantRegistrationNumber.licenseNumber");
		Util.set(declarationDT, Util.get(declarationVDT, "declarantUeoCountry.alpha2"),
				"declarantUeoCountry.alpha2");
		Util.set(declarationDT, Util.get(declarationVDT, "declarantUeoCountry.short"),
				"declarantUeoCountry.short");
		Util.set(declarationDT, Util.get(declarationVDT, "declarantUeoCountry.code"),
				"declarantUeoCountry.code");
	}

	// Добавить запись о месте нахождения товаров в коллекцию получателя
	private void convertGoodsPlace(Instance declarationVDT, Instance declarationDT, 
									String componentNameFrom, String componentNameTo, 
									String goodsPlace) {
		Collection<Instance> goodsPlacesDT = Util.getCollection(declarationDT, componentNameTo);
		// Exactly one entry is added per call, even when every source field is null.
		Instance goodsPlaceDT = ctx.getTypeFactory().getType(goodsPlace).newInstance();
		Util.set(goodsPlaceDT, 
				Util.get(declarationVDT, "goodsLocation.code"), 
				"informationType.code");
		Util.setStringFromVDT(goodsPlaceDT, 
				Util.get(declarationVDT, "customsOffice.code"), 
				"customsOffice.code", 8);
		Util.setStringFromVDT(goodsPlaceDT, 
				Util.get(declarationVDT, "location.licenseNumber"), 
				"location.licenseNumber", 15);
		Util.set(goodsPlaceDT, 
				Util.get(declarationVDT, "locationName"), 
				"locationName");
		goodsPlacesDT.add(goodsPlaceDT);
	}

	/**
	 * Copies the customs representative (filler) data.
	 */
	private void customRepresentative(Instance from, Instance to,
									  String setNameFrom, String setNameTo, String goodsPlaceType) {
		Util.set(to, Util.get(from, "fillerBrokerRegNum.licenseNumber"),
				"fillerDTCertificateNumber.licenseNumber");
		Util.set(to, Util.get(from, "fillerContractDocId"),
				"fillerDTContractNumber");
		Util.set(to, Util.get(from, "fillerContractDocDate"),
				"fillerDTContractDate");

		convertContactList(from, to, "filler", "VDTContactList",
				"DTContactList");
		Util.set(to, Util.get(from, "filler.surname"), "filler.surname");
		Util.set(to, Util.get(from, "filler.name"), "filler.name");
		Util.set(to, Util.get(from, "filler.middleName"), "filler.middleName");
		Util.set(to, Util.get(from, "filler.position"), "filler.position");

		Util.set(to, Util.get(from, "fillerSignDoc.code"),
				"fillerIdentityCard.code");
		Util.setStringFromVDT(to,
				glueTogether(from, "filler", "", ".series", ".number"),
				"filler.number", 25);
		// Only the number goes through the glued conversion; the remaining identity fields are
		// copied one to one under the same names.
		Util.set(to, Util.get(from, "filler.dateOfGrant"), "filler.dateOfGrant");
		Util.set(to, Util.get(from, "filler.prDocNumber"), "filler.prDocNumber");
		Util.set(to, Util.get(from, "filler.prDocDate"), "filler.prDocDate");
		Util.set(to, Util.get(from, "filler.prDocDateOff"), "filler.prDocDateOff");

	}

	/**
	 * Copies the intellectual property records of a ware.
	 * 
	 */
	private void convertIntellectualProperty(Instance wareVDT, Instance wareDT,
			String setNameVDT, String setNameDT, String intellectualPropertyType) {
		Collection<Instance> intellectualPropVDT = Util.getCollection(wareVDT,
				setNameVDT);
		Collection<Instance> intellectualPropDT = Util.getCollection(wareDT,
				setNameDT);
		// Records are numbered from 1 in the source iteration order. A null source collection adds
		// nothing. The target collection must exist whenever the source does, since records are
		// added to it.
		Short sortIndex = 1;
		if (intellectualPropVDT != null) {
			for (Instance intelPropVDT : intellectualPropVDT) {
				Instance intelPropDT = ctx.getTypeFactory()
						.getType(intellectualPropertyType).newInstance();
				Util.set(intelPropDT, Util.get(intelPropVDT, "registryCode"),
						"ipoRegistryType");
				convertCountry(intelPropVDT, intelPropDT, "country",
						"ipoCountryCode");
				Util.set(intelPropDT, Util.get(intelPropVDT, "ipObjectId"),
						"ipoRegistrationNumber");
				Util.set(intelPropDT, sortIndex, "sortIndex");
				sortIndex++;
				intellectualPropDT.add(intelPropDT);
			}
		}
	}

	/**
	 * Each source ware group becomes a new record of wareGroupType, numbered from 1 and appended
	 * in source order. A null source collection adds nothing.
	 */
	private void convertWareGroup(Instance wareVDT, Instance wareDT,
			String setNameVDT, String setNameDT, String wareGroupType) {
		Collection<Instance> wareGroupVDTCol = Util.getCollection(wareVDT, setNameVDT);
		Collection<Instance> wareGroupDTCol = Util.getCollection(wareDT, setNameDT);
		Short sortIndex = 1;
		if (wareGroupVDTCol != null) {
			for (Instance wareGroupVDT : wareGroupVDTCol) {
				Instance wareGroupDT = ctx.getTypeFactory().getType(wareGroupType).newInstance();
				Util.set(wareGroupDT, Util.get(wareGroupVDT, "description"), "description");
                Util.setStringFromVDT(wareGroupDT, Util.get(wareGroupVDT, "manufacturer"), "manufacturer", 150);
                Util.setStringFromVDT(wareGroupDT, Util.get(wareGroupVDT, "tradeMarkName"), "tradeMark", 150);
                Util.setStringFromVDT(wareGroupDT, Util.get(wareGroupVDT, "productMarkName"), "goodsMark", 50);
                Util.setStringFromVDT(wareGroupDT, Util.get(wareGroupVDT, "productModelName"), "goodsModel", 50);
				Util.set(wareGroupDT, Util.get(wareGroupVDT, "productId"), "serialNumber");
                Util.setStringFromVDT(wareGroupDT, Util.get(wareGroupVDT, "productSortName"), "goodsSort", 50);
				Util.set(wareGroupDT, Util.get(wareGroupVDT, "productStandard"), "goodsStandard");
				Util.set(wareGroupDT, Util.get(wareGroupVDT, "manufactureDate"), "dateIssue");
				Util.set(wareGroupDT, sortIndex, "sortIndex");
				sortIndex++;
				wareGroupDTCol.add(wareGroupDT);
			}
		}

	}

	/**
	 * Each source document becomes a new record of presDocType, numbered from 1 in source order.
	 */
	private void convertPresentedDocs(Instance wareVDT, Instance wareDT, String setNameVDT, String setNameDT,
			String presDocType) {

		Collection<Instance> presDocsVDTCol = Util.getCollection(wareVDT, setNameVDT);
		Collection<Instance> presDocsDTCol = Util.getCollection(wareDT, setNameDT);
		Short sortIndex = 1;
		if (presDocsVDTCol != null) {
			for (Instance presDocVDT : presDocsVDTCol) {
				Instance presDocDT = ctx.getTypeFactory().getType(presDocType).newInstance();
                Util.setStringFromVDT(presDocDT, Util.get(presDocVDT, "docKindCode.code"), "PrDocumentModeCode.code", 5);
                Util.setStringFromVDT(presDocDT, Util.get(presDocVDT, "docName"), "prDocumentName", 250);
				Util.set(presDocDT, Util.get(presDocVDT, "docId"), "prDocumentNumber");
				Util.set(presDocDT, Util.get(presDocVDT, "docCreationDate"), "prDocumentDate");
				Util.set(presDocDT, Util.get(presDocVDT, "docStartDate"), "prDocumentDateOn");
				Util.set(presDocDT, Util.get(presDocVDT, "docEndDate"), "prDocumentDateOff");
				Util.set(presDocDT, Util.get(presDocVDT, "docEndDate"), "prDocumentDateOff");
				// A non-numeric code leaves providingIndicationMark unset, but the document is
				// still added.
				String indicationMark = (String) Util.get(presDocVDT, "docPresentingCode");
				if (indicationMark != null) {
					try {
						Integer mark = Integer.parseInt(indicationMark);
						Util.set(presDocDT, mark, "providingIndicationMark");
					} catch (NumberFormatException e) {
						System.err.print(e);
					}
				}
				Util.set(presDocDT, sortIndex, "sortIndex");
				sortIndex++;
				presDocsDTCol.add(presDocDT);
			}
		}

	}

	/**
	 * Writes to two collections of wareDT, the named preceding-document set and
	 * DTPresentedDocument, so both must exist.
	 */
	private void convertPrecendingDocs(Instance wareVDT, Instance wareDT, Instance from, String setNameVDT,
			String setNameDT, String preceDocType) {
		Collection<Instance> preceDocsVDTCol = Util.getCollection(wareVDT, setNameVDT);
		Collection<Instance> preceDocsDTCol = Util.getCollection(wareDT, setNameDT);
		Collection<Instance> presDocsDTCol = Util.getCollection(wareDT, "DTPresentedDocument");
		Short sortIndex = 1;
		// Exactly one preceding document is always added, with sortIndex 1, even when the source
		// collection is null or empty.
		Instance preceDocDT = ctx.getTypeFactory().getType(preceDocType).newInstance();
		if (Util.get(from, "regNumA") != null) {
			Util.set(preceDocDT, Util.get(from, "regNumA"), "precedingDocumentName");
		} else{
			// Used when the source has no regNumA, so precedingDocumentName is never left empty.
			Util.set(preceDocDT,"Рег. номер ЗВТ","precedingDocumentName");
		}

		Util.set(preceDocDT, "09037", "modeCode.code");
		Util.set(preceDocDT, sortIndex, "sortIndex");
		preceDocsDTCol.add(preceDocDT);
		// Numbering carries on from the current size of the ware's DTPresentedDocument collection,
		// so records added here follow those already there: with 3 present, the first one added
		// gets sortIndex 4, the next 5.
		Integer sortIndexPresDocs = presDocsDTCol.size() + 1 ;
		if (preceDocsVDTCol != null) {
			for (Instance preceDocVDT : preceDocsVDTCol) {
				String splitDocNum = vdtSplitDocNum(preceDocVDT);
				// Only source documents of kind "09013" yield output, and they go to the presented
				// documents, not the preceding ones; all other kinds are passed over.
				if ("09013".equals(Util.get(preceDocVDT, "docKindCode.code"))) {
					Instance presDocDT = ctx.getTypeFactory().getType("DTPresentedDocument").newInstance();
                    Util.setStringFromVDT(presDocDT, Util.get(preceDocVDT, "docKindCode.code"), "PrDocumentModeCode.code", 5);
                    Util.setStringFromVDT(presDocDT, Util.get(preceDocVDT, "docName"), "prDocumentName", 250);
                    Util.setStringFromVDT(presDocDT, splitDocNum, "prDocumentNumber", 50);
                    Util.set(presDocDT, Util.get(preceDocVDT, "regNumDate"), "prDocumentDate");
					// Documents moved across here always get providingIndicationMark 0 rather than
					// a value read from the source.
					Util.set(presDocDT, 0, "providingIndicationMark");
					Util.set(presDocDT, sortIndexPresDocs.shortValue(), "sortIndex");
					sortIndexPresDocs = sortIndexPresDocs + 1;
					presDocsDTCol.add(presDocDT);
				}
			}
		}

	}

	/**
	 * Joins the registration parts as "customsCode/ddMMyy/docId" and then EPIId. A missing part is
	 * left out together with its slash. docId and EPIId have no separator between them, and if
	 * every part is null the result is an empty string.
	 */
	private String vdtSplitDocNum(Instance preceDocVDT) {
		StringBuilder sb = new StringBuilder();
		String customsCodePart = (String) Util.get(preceDocVDT, "regNumCustomsCode");
		if (customsCodePart != null) {
			sb.append(customsCodePart).append("/");
		}
		String datePart = getDate((Date) Util.get(preceDocVDT, "regNumDate"));
		if (datePart != null) {
			sb.append(datePart).append("/");
		}
		String docIdPart = (String) Util.get(preceDocVDT, "regNumDocId");
		if (docIdPart != null) {
			sb.append(docIdPart);
		}
		String epiIdPart = (String) Util.get(preceDocVDT, "EPIId");
		if (epiIdPart != null) {
			sb.append(epiIdPart);
		}

		return sb.toString();
	}

	/**
	 * Returns null for a null date so the caller can drop that segment. The format uses the JVM
	 * default time zone.
	 */
	private String getDate(Date date) {
		String result = null;
		if (date != null) {
			SimpleDateFormat newDateFormat = new SimpleDateFormat("ddMMyy");
			result = newDateFormat.format(date);
		}
		return result;
	}

	/**
	 * Convert Defendant to Defendant. The source may be a declaration or a consignment of another
	 * kind, so the parts of the party that its kind does not have read as empty.
	 */
	private void convertDefendantsDeclaration(Instance to, Instance from, String nameFrom, String nameTo) {
		/* organization */
		Util.set(to, getIfAvailable(from, nameFrom + ".name"), nameTo + ".name");
		// Paths are built by appending directly to the prefixes. With nameFrom "decl", the name is
		// read from "decl.name" and the country from "declOrgRegCountryCode.alpha2", so prefixes
		// are passed without a trailing dot. Note that the target comes before the source in the
		// parameter list, unlike in the other methods.
		Util.set(to, getIfAvailable(from, nameFrom + ".code"), nameTo + ".code");
		Util.set(to, getIfAvailable(from, nameFrom + ".postalCode"), nameTo + ".postalCode");
		Util.set(to, getIfAvailable(from, nameFrom + ".region"), nameTo + ".region");
		Util.set(to, getIfAvailable(from, nameFrom + ".city"), nameTo + ".city");
		Util.set(to, getIfAvailable(from, nameFrom + ".streetHouse"), nameTo + ".streetHouse");
		Util.set(to, getIfAvailable(from, nameFrom + ".house"), nameTo + ".house");
		Util.set(to, getIfAvailable(from, nameFrom + ".room"), nameTo + ".room");

		/* organization registration country */
		Util.set(to, getIfAvailable(from, nameFrom + "OrgRegCountryCode.alpha2"), nameTo + "OrgRegCountryCode.alpha2");
		Util.set(to, getIfAvailable(from, nameFrom + "OrgRegCountryCode.short"), nameTo + "OrgRegCountryCode.short");
		Util.set(to, getIfAvailable(from, nameFrom + "OrgRegCountryCode.code"), nameTo + "OrgRegCountryCode.code");

		/* identity card */
		Util.set(to, getIfAvailable(from, nameFrom + "IdentityCard.code"), nameTo + "IdentityCard.code");
		Util.set(to, getIfAvailable(from, nameFrom + "IdCard.number"), nameTo + "IdCard.number");
		Util.set(to, getIfAvailable(from, nameFrom + "IdCard.numberRB"), nameTo + "IdCard.numberRB");
		Util.set(to, getIfAvailable(from, nameFrom + "IdCard.dateOfGrant"), nameTo + "IdCard.dateOfGrant");
		Util.set(to, getIfAvailable(from, nameFrom + "IdCard.FIO"), nameTo + "IdCard.FIO");
		Util.set(to, getIfAvailable(from, nameFrom + "IdCard.postalCode"), nameTo + "IdCard.postalCode");
		Util.set(to, getIfAvailable(from, nameFrom + "IdCard.region"), nameTo + "IdCard.region");
		Util.set(to, getIfAvailable(from, nameFrom + "IdCard.city"), nameTo + "IdCard.city");
		Util.set(to, getIfAvailable(from, nameFrom + "IdCard.streetHouse"), nameTo + "IdCard.streetHouse");

		/* identity card registration country */
		Util.set(to, getIfAvailable(from, nameFrom + "IdCardRegCountry.code"), nameTo + "IdCardRegCountry.code");
		Util.set(to, getIfAvailable(from, nameFrom + "IdCardRegCountry.alpha2"), nameTo + "IdCardRegCountry.alpha2");
		Util.set(to, getIfAvailable(from, nameFrom + "IdCardRegCountry.short"), nameTo + "IdCardRegCountry.short");

		/* branch */
		Util.set(to, getIfAvailable(from, nameFrom + "Branch.name"), nameTo + "Branch.name");
		Util.set(to, getIfAvailable(from, nameFrom + "Branch.code"), nameTo + "Branch.code");
		Util.set(to, getIfAvailable(from, nameFrom + "Branch.postalCode"), nameTo + "Branch.postalCode");
		Util.set(to, getIfAvailable(from, nameFrom + "Branch.region"), nameTo + "Branch.region");
		Util.set(to, getIfAvailable(from, nameFrom + "Branch.city"), nameTo + "Branch.city");
		Util.set(to, getIfAvailable(from, nameFrom + "Branch.streetHouse"), nameTo + "Branch.streetHouse");

		/* branch country */
		Util.set(to, getIfAvailable(from, nameFrom + "OrgBranchCountry.code"), nameTo + "OrgBranchCountry.code");
		Util.set(to, getIfAvailable(from, nameFrom + "OrgBranchCountry.alpha2"), nameTo + "OrgBranchCountry.alpha2");
		Util.set(to, getIfAvailable(from, nameFrom + "OrgBranchCountry.short"), nameTo + "OrgBranchCountry.short");
	}

	/**
	 * Fills the target from the source declaration: parties, grouped invoice documents, delivery
	 * customs, per-ware costs and the graph 54 contact list.
	 */
	private void dcc1(Instance to, Instance from, String idxList) throws Exception{
		SetUniqueKey.set(to);
		SetUserID.set(to,user.getInstance());
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)request.getSession().getAttribute("_settings_value_");
		// The session map is read right after SetSettings, so the number is built from the
		// settings as they stand after that call.
		SetDcc1Number.set(to, map);
		Util.set(to, Util.getCurrentDate(), "CurrencyDate");
		Date declarationDate = CurrencyUtil.getDefaultCurrencyDate(from);
		Util.set(to, declarationDate, "declarationDate");


		// A currency already present is kept. The default needs declarationDate, so this has to
		// follow setting it above.
		if (Util.isEmptyOrNull(to, "CurrencyCode.alpha3")) {
			SetDefaultCurrency.set(to,declarationDate);
		}

		if (!Util.isEmptyOrNull(from,"declarantRegistrationNumber.licenseNumber")) {
			Util.set(to, Util.get(from, "declarantRegistrationNumber.licenseNumber"), "declarantRegistrationNumber.licenseNumber");
		}
		Util.set(to,Util.get(from,"uniqueKey"),"RefDocumentID");

		// Added only when the target type has this attribute and the source has a delivery terms
		// code. It is always the single row at sortIndex 1.
		if (Util.isAvailable(to.getType(), "Dcc1DeliveryTerms") && (Util.get(from, "deliveryTerms.code") != null)) {
			@SuppressWarnings("unchecked")
			Collection<Instance> deliveryTerms = (Collection<Instance>)Util.get(to, "Dcc1DeliveryTerms");
			PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "Dcc1DeliveryTerms");
			Instance in = pt.newInstance();
			Short sortIndex = new Short((short)1);
			Util.set(in, Util.get(from, "deliveryTerms.code"), "deliveryTerms.code");
			Util.set(in, Util.get(from, "deliveryPlace"), "DeliveryPlace");
			Util.set(in,sortIndex,"sortIndex");
			deliveryTerms.add(in);
		}
		//Filler
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.code"), "fillerIdentityCardCountry.code");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.alpha2"), "fillerIdentityCardCountry.alpha2");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.short"), "fillerIdentityCardCountry.short");
		String fillerIdentityCardCode = (String)Util.get(from, "fillerIdentityCard.code");
		if (fillerIdentityCardCode != null) {
			Util.set(to, fillerIdentityCardCode, "fillerIdentityCard.code");
			Util.set(to, setFillerIdentyCardCode(ctx, fillerIdentityCardCode), "fillerIdentityCard.name");
		}
		Util.set(to, Util.get(from,"filler.number"), "filler.number");

		//Recipient
		if ("ИМ".equals(Util.get(from, "customsProcedure"))) {
			// For import, the recipient is copied from the declarant only when both flags are
			// present and true. Every other case copies the source recipient.
			if (Util.get(from, "recipientDeclarantEqualFlag") != null &&
					Util.get(from, "payerDeclarantEqualFlag") != null) {
				if (((Boolean)Util.get(from, "recipientDeclarantEqualFlag")) &&
						((Boolean)Util.get(from, "payerDeclarantEqualFlag")))
				{
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.code"),"recipientOrgRegCountryCode.code");
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.alpha2"), "recipientOrgRegCountryCode.alpha2");
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.short"), "recipientOrgRegCountryCode.short");
					Util.set(to, Util.get(from, "declarant.code"), "recipient.code");
					Util.set(to, Util.get(from, "declarant.name"), "recipient.name");
					Util.set(to, Util.get(from, "declarant.postalCode"), "recipient.postalCode");
					Util.set(to, Util.get(from, "declarant.region"), "recipient.region");
					Util.set(to, Util.get(from, "declarant.city"), "recipient.city");
					Util.set(to, Util.get(from, "declarant.streetHouse"), "recipient.streetHouse");
					Util.set(to, Util.get(from, "declarant.house"), "recipient.house");
					Util.set(to, Util.get(from, "declarant.room"), "recipient.room");
				}
				else {
					convertDefendantsDeclarationFromDT(to, from, "recipient", "recipient");
				}
			}
			else {
				convertDefendantsDeclarationFromDT(to,from, "recipient", "recipient");
			}
		}
		else {
			convertDefendantsDeclarationFromDT(to,from, "recipient", "recipient");
		}
		//Sender
		if ("ЭК".equals(Util.get(from, "customsProcedure"))) {
			// Same rule for export and the sender.
			if (Util.get(from, "senderDeclarantEqualFlag") != null &&
					Util.get(from, "payerDeclarantEqualFlag") != null) {
				if (((Boolean)Util.get(from, "senderDeclarantEqualFlag")) &&
						((Boolean)Util.get(from, "payerDeclarantEqualFlag")))
				{
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.code"),"senderOrgRegCountryCode.code");
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.alpha2"), "senderOrgRegCountryCode.alpha2");
					Util.set(to, Util.get(from, "declarantOrgRegCountryCode.short"), "senderOrgRegCountryCode.short");
					Util.set(to, Util.get(from, "declarant.code"), "sender.code");
					Util.set(to, Util.get(from, "declarant.name"), "sender.name");
					Util.set(to, Util.get(from, "declarant.postalCode"), "sender.postalCode");
					Util.set(to, Util.get(from, "declarant.region"), "sender.region");
					Util.set(to, Util.get(from, "declarant.city"), "sender.city");
					Util.set(to, Util.get(from, "declarant.streetHouse"), "sender.streetHouse");
					Util.set(to, Util.get(from, "declarant.house"), "sender.house");
					Util.set(to, Util.get(from, "declarant.room"), "sender.room");
				}
				else {
					convertDefendantsDeclarationFromDT(to, from, "sender", "sender");
				}
			}
			else {
				convertDefendantsDeclarationFromDT(to,from, "sender", "sender");
			}
		}
		else {
			convertDefendantsDeclarationFromDT(to,from, "sender", "sender");
		}

		//senderRegNumberForeignUEO
		Util.set(to,Util.get(from, "senderRegNumberForeignUEO"),"regNumberForeignUEO");
		Util.set(to,Util.get(from, "senderUnifiedCountry.alpha2"),"unifiedCountry.alpha2");
		Util.set(to,Util.get(from, "senderUnifiedCountry.short"),"unifiedCountry.short");
		Util.set(to,Util.get(from, "senderUnifiedCountry.code"),"unifiedCountry.code");

		//DECLARATIONT PARTICIPANTS
		convertDefendantsDeclarationFromDT(to,from, "declarant", "declarant");

		//Wares
		@SuppressWarnings("unchecked")
		Collection<Instance> wares = (Collection<Instance>)Util.get(from, "wares");
		List<String> set4 = new LinkedList<String>();
		List<String> set5 = new LinkedList<String>();
		List<String> set5a = new LinkedList<String>();
		Short sortIndex4 = new Short((short)1);
		// G5b rows start at 2 because they share Dcc1InvoiceDocuments1 with the single G5a row at
		// 1. The 2 is used even when no G5a row exists.
		Short sortIndex5 = new Short((short)2);
		@SuppressWarnings("unchecked")
		Collection<Instance> dcc1g4 = (Collection<Instance>)Util.get(to, "Dcc1InvoiceDocuments");
		@SuppressWarnings("unchecked")
		Collection<Instance> dcc1g5 = (Collection<Instance>)Util.get(to, "Dcc1InvoiceDocuments1");

		//DTPresentedDocument
		for (Instance w : wares) {
			@SuppressWarnings("unchecked")
			Collection<Instance> docs = (Collection<Instance>)Util.get(w, "DTPresentedDocument");
			for (Instance d : docs) {
				String code = (String)Util.get(d, "PrDocumentModeCode.code");
				String number = (String)Util.get(d, "prDocumentNumber");
				Date dateOf = (Date)Util.get(d, "prDocumentDate");
				if (dateOf != null) {
					// Number and date together form the dedup key, so the same number with another
					// date counts as a new document. Without a date, the number alone is the key.
					number = number + "~~~~" + dateOf.toString();
				}
				// G4
				if (("04021".equals(code))) {
					// Duplicates are dropped across all wares, not just within one, and kept rows
					// are numbered 1, 2, 3 in the order met.
					if (!set4.contains(number)) {
						set4.add(number);
						PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "Dcc1InvoiceDocuments");
						Instance in = pt.newInstance();
						Util.set(in, code, "PrDocumentModeCode.code");
						Util.set(in, Util.get(d, "prDocumentNumber"), "PrDocumentNumber");
						Util.set(in, Util.get(d, "prDocumentDate"), "PrDocumentDate");
						Util.set(in, sortIndex4, "sortIndex");
						sortIndex4 = new Short((short)(sortIndex4.shortValue() + 1));
						dcc1g4.add(in);
					}
				}
				// G5a
				if ("03011".equals(code)) {
					// Only the first 03011 document across all wares is kept, and it always sits
					// at sortIndex 1.
					if (set5a.isEmpty()) {
						set5a.add(number);
						PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "Dcc1InvoiceDocuments1");
						Instance in = pt.newInstance();
						Util.set(in, code, "PrDocumentModeCode.code");
						Util.set(in, Util.get(d, "prDocumentNumber"), "PrDocumentNumber");
						Util.set(in, Util.get(d, "prDocumentDate"), "PrDocumentDate");
						Util.set(in, new Short((short)1), "sortIndex");
						dcc1g5.add(in);
					}
				}
				// G5b
				if ("03012".equals(code)) {
					if (!set5.contains(number)) {
						set5.add(number);
						PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "Dcc1InvoiceDocuments1");
						Instance in = pt.newInstance();
						Util.set(in, code, "PrDocumentModeCode.code");
						Util.set(in, Util.get(d, "prDocumentNumber"), "PrDocumentNumber");
						Util.set(in, Util.get(d, "prDocumentDate"), "PrDocumentDate");
						Util.set(in, sortIndex5, "sortIndex");
						sortIndex5 = new Short((short)(sortIndex5.shortValue() + 1));
						dcc1g5.add(in);
					}
				}
			}
		}

		defineDeliveryCustoms(to, from, idxList);


		//Подсчет сумы в разделе "G22_G23"
		BigDecimal currencyRate = Util.getBigDecimal(from, "currencyExchange.currency");
		BigDecimal currencyRatio = Util.getBigDecimal(from, "currencyRatio");
		BigDecimal currencyRateUSD = Util.getBigDecimal(from, "currencyExchangeUSD.currency");
		// Skipped entirely when the rate or ratio is null or zero, which keeps divide() from
		// failing on zero.
		if (!(MathUtil.isNullOrZero(currencyRate) || MathUtil.isNullOrZero(currencyRatio))) {
			@SuppressWarnings("unchecked")
			Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
			for (Instance wareTo:waresTo) {
				BigDecimal invoiceCost = Util.getBigDecimal(wareTo, "invoiceCost");
				// For example, an invoice of 1000 at rate 7550 per ratio 100 gives 75500, rounded
				// half up to the default currency scale.
				BigDecimal contractCost = (invoiceCost
								.multiply(currencyRate))
								.divide(currencyRatio,CurrencyUtil.getDefaultCurrencyScale(from), BigDecimal.ROUND_HALF_UP);
				Util.set(wareTo, contractCost.doubleValue(), "contractCost");
				Util.set(wareTo, contractCost.doubleValue(), "totalRubCost");
				BigDecimal transportationCost = Util.getBigDecimal(wareTo, "transportationCost");
				BigDecimal insuranceCost = Util.getBigDecimal(wareTo, "insuranceCost");
				BigDecimal shipmentCost = Util.getBigDecimal(wareTo, "shipmentCost");
				// Customs cost is contract cost plus transport, insurance and shipment: 75500 +
				// 1200 + 300 + 0 = 77000.
				BigDecimal totalBCost = transportationCost.add(insuranceCost).add(shipmentCost);
				Util.set(wareTo, totalBCost.doubleValue(), "totalBCost");

				BigDecimal customsRubCost = contractCost.add(totalBCost);
				Util.set(wareTo, customsRubCost.doubleValue(), "customsRubCost");
				if (!MathUtil.isNullOrZero(currencyRateUSD)) {
					// Converted to USD at two places: 77000 / 75 = 1026.67. It is left untouched
					// when the USD rate is null or zero.
					BigDecimal customsContractCost = customsRubCost.divide(currencyRateUSD,2,BigDecimal.ROUND_HALF_UP);
					Util.set(wareTo, customsContractCost.doubleValue(), "customsContractCost");
				}
			}
		}
		//Номер и дата исходного документа (графа 44)
		if (Util.instanceOf(from, "KDTDeclaration")) {
			// For KDTDeclaration this replaces the RefDocumentID set earlier from uniqueKey.
			String dtFileGuid = getFileGuidByRegNo((String)Util.get(from,"CorrectionRegNum"));
			Util.set(to, dtFileGuid, "RefDocumentID");
			if (to.getName().equals("ElecImportDcc1Declaration")) {
				Util.set(to, "ЭД", "ElectronicDocumentSign");
			}
		}
		//Графа 54 ТД
		convertContactList(from, to, "filler", "DTContactList", "Dcc1ContactList");//Графа 54
	}

	/**
	 * Fills only the key, user and number; nothing is copied from a source.
	 */
	private void dcc2(Instance to) throws Exception{
		SetUniqueKey.set(to);
		SetUserID.set(to,user.getInstance());
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)request.getSession().getAttribute("_settings_value_");
		SetDcc2Number.set(to,map);

	}

	/**
	 * Recomputes customs and statistic cost for the wares whose index is in the set built from
	 * idxList, then sets correction codes by uKTS. uKTS is compared only with "0" and "1".
	 */
	private void fccp(Instance to, Instance from, String idxList, String uKTS) throws Exception{
		defaultSet(to);
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)request.getSession().getAttribute("_settings_value_");
		SetFccpNumber.set(to,map);
		List<String> selectedWares = parseRange(idxList);
		Set<Short> set = collect(selectedWares);
		@SuppressWarnings("unchecked")
		Collection<Instance> wares = (Collection<Instance>)Util.get(from,"wares");
		@SuppressWarnings("unchecked")
		Collection<Instance> waresTo = (Collection<Instance>)Util.get(to,"wares");
		Iterator<Instance> it = waresTo.iterator();
		BigDecimal delta = BigDecimal.ZERO;
		for(Instance w : wares) {
			// Set.contains uses equals, so wareIndex has to come back as a Short to match the
			// collected indexes. An Integer of the same value never matches.
			if (set.contains(Util.get(w, "wareIndex"))) {
				// The target wares are walked in step with the selected source wares only, so
				// waresTo must hold one entry per selected ware, in the same order. If it holds
				// fewer, next() throws NoSuchElementException.
				Instance wareTo = it.next();
				// Taken from the source ware before statisticCost is recomputed or, for uKTS "1",
				// cleared on the target below.
				if ("1".equals(uKTS)) Util.set(wareTo,Util.get(w, "statisticCost"),"dtStatisticCostAdd");
				BigDecimal g46 = null;
				if (isFill(w)) {
					String fieldName = findSameUnit(w);
					Double quantity = (Double)Util.get(w, fieldName);
					// A missing or zero quantity skips the rest of this ware, including the
					// payments sync. The target iterator has already moved, so later pairs stay
					// aligned.
					if (quantity == null || new Double(0).equals(quantity)) continue;
					// Unit customs cost, rounded to whole units: cost 12.5 at rate 80.4 gives
					// 1005.
					BigDecimal res1 = new BigDecimal(((Double)Util.get(w, "corAssessedCost.cost")).doubleValue()*
							((Double)Util.get(w, "corCurrencyExchange.currency")).doubleValue()).setScale(0, BigDecimal.ROUND_HALF_UP);
					// Scaled to this ware's quantity: 1005 × 3 / 4 = 753.75, which rounds to 754.
					// A zero corAssessedQuantity gives Infinity or NaN, and new BigDecimal then
					// throws NumberFormatException.
					BigDecimal res = new BigDecimal(
							(res1.doubleValue()*
							quantity.doubleValue())/
							(((Double)Util.get(w, "corAssessedQuantity")).doubleValue())).setScale(0, BigDecimal.ROUND_HALF_UP);
					// delta sums the new cost minus the old cost per ware. For example, an old
					// cost of 700 and a new one of 754 add 54. Wares with no old cost add nothing.
					if(Util.get(w, "customCost") != null) delta = delta.add(res.subtract(new BigDecimal(""+Util.get(w, "customCost"))));
					Util.set(wareTo, res.doubleValue(), "customCost");

					if (Util.get(from, "currencyExchangeUSD.currency") != null && !new Double(0.0).equals(Util.get(from, "currencyExchangeUSD.currency"))) {
						// Statistic cost in USD to two places: 754 / 75 = 10.0533, giving 10.05.
						// It is left untouched when the USD rate is null or zero.
						g46 = new BigDecimal(res.doubleValue()/
								((Double)Util.get(from, "currencyExchangeUSD.currency")).doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
						Util.set(wareTo,g46.doubleValue(), "statisticCost");
					}
				}
				//payments sync specificType
				@SuppressWarnings("unchecked")
				Collection<Instance> payments = (Collection<Instance>)Util.get(w, "payments");
				@SuppressWarnings("unchecked")
				Collection<Instance> paymentsTo = (Collection<Instance>)Util.get(wareTo, "payments");
				Iterator<Instance> pIt = payments.iterator();
				Iterator<Instance> pItTo = paymentsTo.iterator();
				// Payments are paired by position, and extra entries on the longer side are left
				// alone.
				while (pIt.hasNext() && pItTo.hasNext()) {
					Instance payment = pItTo.next();
					Util.set(payment,Util.get(pIt.next(), "specificType"),"specificType");
				}
			}
		}
		// The declaration total is the old total shifted by the summed per-ware change, e.g. 5000
		// + 54 = 5054. Nothing is set when the old total is null.
		if (Util.get(from, "customCost") != null) Util.set(to, delta
				.add(new BigDecimal(""+Util.get(from, "customCost"))).doubleValue(), "customCost");
		// Runs only when the first source ware was not selected. Its first 1010 payment, if any,
		// is copied onto the first target ware.
		if (
			(wares.iterator().hasNext() && !set.contains(Util.get(wares.iterator().next(), "wareIndex")) && waresTo.size() > 0)) {
			Instance firstWare = wares.iterator().next();
			Instance firstWareTo = waresTo.iterator().next();
			@SuppressWarnings("unchecked")
			Collection<Instance> payments = (Collection<Instance>)Util.get(firstWare,"payments");
			for(Instance pay:payments) {
				String modeCode = (String)Util.get(pay,"mode.code");
				if (modeCode != null && modeCode.equals("1010")) {
					@SuppressWarnings("unchecked")
					Collection<Instance> paymentsTo = (Collection<Instance>)Util.get(firstWareTo,"payments");
					Instance pay1010 = ctx.getTypeFactory().getType("TcFccpPayment").newInstance();
					//- связь с номером товарной позиции (номер сборной «B» ТТД);
					Util.set(pay1010, firstWareTo, "ware");
					//- связь с номером ТД в журнале ТД;
					Util.set(pay1010, to, "declaration");
					//- код вида платежа;
					Util.set(pay1010,Util.get(pay,"mode.code"),"mode.code");
					//- код платежа из справочника;
					Util.set(pay1010,Util.get(pay,"featureCode.code"),"featureCode.code");
					//- сумма платежа «До ...»;
					Util.set(pay1010,Util.get(pay,"paymentSum"),"beforeSum");
					// A new list puts the 1010 payment ahead of the existing ones, and break stops
					// after the first 1010 found.
					Collection<Instance> paymentsToRes = new ArrayList<Instance>();
					paymentsToRes.add(pay1010);
					paymentsToRes.addAll(paymentsTo);
					Util.set(firstWareTo,paymentsToRes, "payments");
					pay1010.store();
					break;
				}
			}
		}
		// With uKTS "0" the totals are cleared only when exactly one ware was selected. With "1"
		// they are always cleared.
		if ("0".equals(uKTS) && selectedWares.size() == 1) {
			Util.set(to, null, "customCost");
			Util.set(to, null, "dtCustomCost");
		}
		else if ("1".equals(uKTS)) {
			Util.set(to, null, "customCost");
			Util.set(to, null, "dtCustomCost");
			Util.set(to, "0", "printPayments");
			// dtCustomCostAdd carries the source total only when more than one target ware exists.
			if (waresTo.size() > 1) {
				Util.set(to,Util.get(from, "customCost"),"dtCustomCostAdd");
			}
		}

		// Correction codes depend on uKTS alone, and any other value leaves the wares as they are.
		for(Instance wareTo:waresTo) {
			if ("0".equals(uKTS)) {
				Util.set(wareTo, "1","correction.code" );
				Util.set(wareTo, "0", "correctionReason1.code");
				Util.set(wareTo, "0", "correctionReason2.code");
				Util.set(wareTo, "0", "correctionReason3.code");
				Util.set(wareTo, "9", "correctionReason4.code");
				Util.set(wareTo, "3", "correctionFinal.code");
			}
			else if ("1".equals(uKTS)) {
				Util.set(wareTo, "1","correction.code" );
				Util.set(wareTo, "0", "correctionReason1.code");
				Util.set(wareTo, "0", "correctionReason2.code");
				Util.set(wareTo, "0", "correctionReason3.code");
				Util.set(wareTo, "0", "correctionReason4.code");
				Util.set(wareTo, "1", "correctionFinal.code");
				Util.set(wareTo, "0", "costMethod.code");
				Util.set(wareTo, null, "statisticCost");
			}
		}

		FccpSetCostMethod.set(to);

	}

	/**
	 * Fills the target declaration from the source one. ctx, request and user start as null and
	 * must be set before this runs. idxList picks which source wares are copied, and method "6"
	 * switches the cost calculation.
	 */
	private void dts2(Instance to, Instance from, String method, String idxList)
			throws Exception {

		SetUniqueKey.set(to);
		SetUserID.set(to, user.getInstance());
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		Util.set(to, Util.getCurrentDate(), "CurrencyDate");


		Date declarationDate = CurrencyUtil.getDefaultCurrencyDate(from);
		Util.set(to, declarationDate, "declarationDate");
		// A default currency dated by the declaration date is applied only when the target has no
		// currency code yet.
		if (Util.isEmptyOrNull(to, "CurrencyCode.alpha3")) {
			SetDefaultCurrency.set(to, declarationDate);
		}
		if (!Util.isEmptyOrNull(from, "declarantRegistrationNumber.licenseNumber")) {
			Util.set(to, Util.get(from, "declarantRegistrationNumber.licenseNumber"),
					"declarantRegistrationNumber.licenseNumber");
		}
		//RefDocumentID
		Util.set(to,Util.get(from, "uniqueKey"),"RefDocumentID");

		// Способ доставки

		if(Util.isAvailable(to.getType(), "deliveryTerms") && Util.get(from, "deliveryTerms.code")!=null) {
			Collection<Instance> deliveryTerms = (Collection<Instance>)Util.get(to, "deliveryTerms");
			PredictableType pt = (PredictableType)Util
				.getAttributeType(to.getType(), "deliveryTerms");
			Instance in = pt.newInstance();
			// The single delivery-terms row is always the first, with sortIndex 1.
			Short sortIndex = (short)1;
			Util.set(in,Util.get(from,"deliveryTerms.code"),"deliveryTerms.code");
			Util.set(in,Util.get(from,"deliveryPlace"),"DeliveryPlace");
			Util.set(in,sortIndex,"sortIndex");
			deliveryTerms.add(in);
		}

		//Удостоверение личности подписанта
		Util.set(to,Util.get(from, "fillerIdentityCardCountry.code"),"fillerIdentityCardCountry.code");
		Util.set(to,Util.get(from, "fillerIdentityCardCountry.alpha2"),"fillerIdentityCardCountry.alpha2");
		Util.set(to,Util.get(from, "fillerIdentityCardCountry.short"),"fillerIdentityCardCountry.short");

		// отправитель - получатель
		if("ИМ".equals(Util.get(from, "customsProcedure"))) {
			// A null flag counts as false. Either flag missing sends the recipient through the
			// general conversion instead of copying the declarant.
			if(Util.get(from, "recipientDeclarantEqualFlag") != null
					&& Util.get(from, "payerDeclarantEqualFlag") != null
					&& (Boolean)Util.get(from, "recipientDeclarantEqualFlag")
					&& (Boolean)Util.get(from, "payerDeclarantEqualFlag")) {
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.code"),
						"recipientOrgRegCountryCode.code");
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.alpha2"),
						"recipientOrgRegCountryCode.alpha2");
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.short"),
						"recipientOrgRegCountryCode.short");
				Util.set(to,Util.get(from, "declarant.code"),"recipient.code");
				Util.set(to,Util.get(from, "declarant.name"),"recipient.name");
				Util.set(to,Util.get(from, "declarant.postalCode"),"recipient.postalCode");
				Util.set(to,Util.get(from, "declarant.region"),"recipient.region");
				Util.set(to,Util.get(from, "declarant.city"),"recipient.city");
				Util.set(to,Util.get(from, "declarant.streetHouse"),"recipient.streetHouse");
				Util.set(to,Util.get(from, "declarant.house"),"recipient.house");
				Util.set(to,Util.get(from, "declarant.room"),"recipient.room");
			} else {
				convertDefendantsDeclarationFromDT(to, from, "recipient", "recipient");
			}
		} else {
			convertDefendantsDeclarationFromDT(to, from, "recipient", "recipient");
		}

		// Same rule as for import, applied to the sender. A sender and payer both equal to the
		// declarant copy the declarant fields.
		if("ЭК".equals(Util.get(from, "customsProcedure"))) {
			if(Util.get(from, "senderDeclarantEqualFlag") != null
					&& Util.get(from, "payerDeclarantEqualFlag") != null
					&& (Boolean)Util.get(from, "senderDeclarantEqualFlag")
					&& (Boolean)Util.get(from, "payerDeclarantEqualFlag")) {
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.code"),
						"senderOrgRegCountryCode.code");
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.alpha2"),
						"senderOrgRegCountryCode.alpha2");
				Util.set(to,Util.get(from, "declarantOrgRegCountryCode.short"),
						"senderOrgRegCountryCode.short");
				Util.set(to,Util.get(from, "declarant.code"),"sender.code");
				Util.set(to,Util.get(from, "declarant.name"),"sender.name");
				Util.set(to,Util.get(from, "declarant.postalCode"),"sender.postalCode");
				Util.set(to,Util.get(from, "declarant.region"),"sender.region");
				Util.set(to,Util.get(from, "declarant.city"),"sender.city");
				Util.set(to,Util.get(from, "declarant.streetHouse"),"sender.streetHouse");
				Util.set(to,Util.get(from, "declarant.house"),"sender.house");
				Util.set(to,Util.get(from, "declarant.room"),"sender.room");
			} else {
				convertDefendantsDeclarationFromDT(to, from, "sender", "sender");
			}
		} else {
			convertDefendantsDeclarationFromDT(to, from, "sender", "sender");
		}


		Util.set(to,Util.get(from, "senderRegNumberForeignUEO"),"regNumberForeignUEO");
		Util.set(to,Util.get(from, "senderUnifiedCountry.alpha2"),"unifiedCountry.alpha2");
		Util.set(to,Util.get(from, "senderUnifiedCountry.short"),"unifiedCountry.short");
		Util.set(to,Util.get(from, "senderUnifiedCountry.code"),"unifiedCountry.code");
		setSamefields(from, to, "declarantUeoCountry.code");
		setSamefields(from, to, "declarantUeoCountry.short");
		setSamefields(from, to, "declarantUeoCountry.alpha2");
		//декларант: перенос данных из DT в DTS2

		convertDefendantsDeclarationFromDT(to, from, "declarant", "declarant");

		Collection<Instance> wares = (Collection<Instance>) Util.get(from, "wares");

		PredictableType pt = (PredictableType) Util
				.getAttributeType(to.getType(),
						"invoiceDocuments");
		PredictableType pt2 = (PredictableType) Util
				.getAttributeType(to.getType(),
						"invoiceDocuments2");
		Collection<Instance> dtsDocs = (Collection<Instance>) Util.get(to,
				"invoiceDocuments");
		Collection<Instance> dtsDocs2 = (Collection<Instance>) Util.get(to,
				"invoiceDocuments2");

		// Each list holds the keys already added to its own collection. This lets a document shown
		// on several wares appear only once.
		List<String> list = new LinkedList<String>(), list2 = new LinkedList<String>();
		for(Instance ware : wares) {
			Collection<Instance> documents = (Collection<Instance>) Util.get(
					ware, "DTPresentedDocument");
			for(Instance doc : documents) {
				String code = (String)Util.get(doc, "PrDocumentModeCode.code");
				if(code == null) continue;
				// The key is code + number + date text. For example, code "03011", number "A1" and
				// no date give "03011A1". A null number is concatenated as the text "null".
				String number = code + (String)Util.get(doc, "prDocumentNumber");
				Date dateOf = (Date)Util.get(doc, "prDocumentDate");
				if(dateOf != null)
					number += dateOf.toString();
				if("03011,03012,04021".contains(code) && !list.contains(number)) {
					list.add(number);
					Instance in = pt.newInstance();

					Util.set(in,
							code,
							"PrDocumentModeCode.code");
					Util.set(in,
							Util.get(doc, "prDocumentNumber"),
							"PrDocumentNumber");
					Util.set(in, Util.get(doc, "prDocumentDate"),
							"PrDocumentDate");

					dtsDocs.add(in);
				}
				
				if("09017".contains(code) && !list2.contains(number)) {
					list2.add(number);

					Instance in = pt2.newInstance();

					Util.set(in,
							code,
							"PrDocumentModeCode.code");
					Util.set(in,
							Util.get(doc, "prDocumentNumber"),
							"PrDocumentNumber");
					Util.set(in, Util.get(doc, "prDocumentDate"),
							"PrDocumentDate");

					dtsDocs2.add(in);
				}
			}
		}

		String[] sortFields = new String[]{"PrDocumentModeCode.code", "prDocumentNumber"};
		Comparator comparator = new AscInstanceComparator(sortFields);
		// The collection is cleared and refilled so that it iterates in sorted order before
		// sortIndex is renumbered.
		List sortList = new ArrayList(dtsDocs);
		Collections.sort(sortList, comparator);
		dtsDocs.clear();
		dtsDocs.addAll(sortList);

		short i = 0;
		for (Instance in_tmp : dtsDocs) {
			// Positions are 1-based Short values that restart at 1 for each collection.
			Util.set(in_tmp, new Short(++i), "sortIndex");
		}
		
		sortList = new ArrayList(dtsDocs2);
		Collections.sort(sortList, comparator);
		dtsDocs2.clear();
		dtsDocs2.addAll(sortList);
		
		i = 0;
		for (Instance in_tmp : dtsDocs2) {
			Util.set(in_tmp, new Short(++i), "sortIndex");
		}

		//Удостоверение личности
		String fillerIdentityCardCode = (String)Util.get(from,"fillerIdentityCard.code");
		if (fillerIdentityCardCode != null) {
			Util.set(to,fillerIdentityCardCode,"fillerIdentityCard.code");
			Util.set(to,setFillerIdentyCardCode(ctx, fillerIdentityCardCode),"fillerIdentityCard.name");
		}

		//Подписант - таб. нумер
		Util.set(to,Util.get(from,"filler.number"),"filler.number");


		BigDecimal currencyRate = Util.getBigDecimal(from, "currencyExchange.currency");
		BigDecimal currencyRatio = Util.getBigDecimal(from, "currencyRatio");
		String currencyCode = (String)Util.get(from, "currency.code");
		BigDecimal currencyRateUSD = Util.getBigDecimal(from, "currencyExchangeUSD.currency");

		// Only wares whose wareIndex is in this set are copied. Set.contains uses equals, so
		// wareIndex must be a Short to match.
		List<String> selectedWares = parseRange(idxList);
		Set<Short> set = collect(selectedWares);
		Collection<Instance> waresFrom = (Collection<Instance>)Util.get(from, "wares");
		Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
		// Target wares are taken in order, one per selected source ware. There must be at least as
		// many target wares as selected ones, otherwise next() throws.
		Iterator<Instance> it = waresTo.iterator();
		for (Instance wareFrom : waresFrom) {
			if(set.contains(Util.get(wareFrom, "wareIndex"))) {
				// по всем выбранным
				Instance wareTo = it.next();
				BigDecimal invoiceCost = Util.getBigDecimal(wareFrom, "invoiceCost");
				BigDecimal customsCost = Util.getBigDecimal(wareFrom, "customCost");

				// With a zero or missing rate or ratio, the cost fields of the target ware are
				// left unchanged.
				if (!MathUtil.isNullOrZero(currencyRate) && !MathUtil.isNullOrZero(currencyRatio)) {

					if ("6".equals(method)) {
						// Invoice cost is derived back from customs cost. For example, customs
						// 7500 with ratio 1 and rate 75 gives 100.00 at scale 2. Additional costs
						// are cleared because customs cost already includes them.
						BigDecimal contractCost = customsCost.multiply(currencyRatio).divide(currencyRate, CurrencyUtil.getCurrencyScale(currencyCode), BigDecimal.ROUND_HALF_UP);
						Util.set(wareTo, contractCost.doubleValue(), "invoiceCost");
						Util.set(wareTo, customsCost.doubleValue(),
								"contractCost");	
						Util.set(wareTo, customsCost.doubleValue(),
								"totalRubCost");
						Util.set(wareTo, null,
								"transportationCost");
						Util.set(wareTo, null,
								"insuranceCost");
						Util.set(wareTo, null,
								"shipmentCost");
						Util.set(wareTo, customsCost.doubleValue(),
								"customsRubCost");
						if (!MathUtil.isNullOrZero(currencyRateUSD)) {
							// USD amounts are always rounded half-up to 2 decimals.
							BigDecimal customsContractCost = customsCost.divide(
									currencyRateUSD, 2, BigDecimal.ROUND_HALF_UP);
							Util.set(wareTo, customsContractCost.doubleValue(),
									"customsContractCost");
						}
					} else {
						// contractCost is invoice * rate / ratio. For example, 100 * 75 / 1 gives
						// 7500.
						BigDecimal contractCost = invoiceCost.multiply(currencyRate).divide(currencyRatio, CurrencyUtil.getDefaultCurrencyScale(from), BigDecimal.ROUND_HALF_UP);
						Util.set(wareTo, contractCost.doubleValue(),
								"contractCost");
						Util.set(wareTo, contractCost.doubleValue(),
								"totalRubCost");
						BigDecimal transportationCost = Util.getBigDecimal(wareTo, "transportationCost");
						BigDecimal insuranceCost = Util.getBigDecimal(wareTo, "insuranceCost");
						BigDecimal shipmentCost = Util.getBigDecimal(wareTo, "shipmentCost");
						// Transport, insurance and shipment values are read from the target ware,
						// so they must already be present there.
						BigDecimal totalBCost = transportationCost.add(insuranceCost).add(shipmentCost);
						Util.set(wareTo, totalBCost.doubleValue(), "totalBCost");
						BigDecimal customsRubCost = contractCost.add(totalBCost);
						Util.set(wareTo, customsRubCost.doubleValue(), "customsRubCost");
						if (!MathUtil.isNullOrZero(currencyRateUSD)) {
							BigDecimal customsContractCost = customsRubCost.divide(currencyRateUSD, 2, BigDecimal.ROUND_HALF_UP);
							Util.set(wareTo, customsContractCost.doubleValue(), "customsContractCost");
						}
					}
					BigDecimal m5g14 = Util.getBigDecimal(wareTo, "m5g14");
					BigDecimal m5g15 = Util.getBigDecimal(wareTo, "m5g15");
					BigDecimal m5g16 = Util.getBigDecimal(wareTo, "m5g16");
					// m5customsRubCost is the sum of the three m5 columns.
					BigDecimal m5customsRubCost = m5g14.add(m5g15).add(m5g16);
					Util.set(wareTo, m5customsRubCost.doubleValue(), "m5customsRubCost");
					if (!MathUtil.isNullOrZero(currencyRateUSD)) {
						BigDecimal m5customsContractCost = m5customsRubCost.divide(currencyRateUSD, 2, BigDecimal.ROUND_HALF_UP);
						Util.set(wareTo, m5customsContractCost.doubleValue(), "m5customsContractCost");
					}
				}

				if (isFill(wareFrom)) {
					// расчитываем дополнительно расчет поля G11 гр.2
					String fieldName = findSameUnit(wareFrom);
					Double quantity = (Double)Util.get(wareFrom, fieldName);
					// A null or zero quantity skips the whole G11 block.
					if (quantity != null && !new Double(0).equals(quantity)) {
						// The product is computed in double and only then rounded to the default
						// currency scale.
						BigDecimal res = 
								new BigDecimal(((Double)Util.get(wareFrom, "corAssessedCost.cost")) *
										((Double)Util.get(wareFrom, "corCurrencyExchange.currency")))
								.setScale(CurrencyUtil.getDefaultCurrencyScale(from), BigDecimal.ROUND_HALF_UP);
						Util.set(wareTo, res.doubleValue(), "m2g11");

						// The corrected and original quantities, with their units, are recorded
						// only when they differ. m2g17a is the corrected quantity and m2g17b the
						// ware's own.
						if (!quantity.equals(
								Util.get(wareFrom, "corAssessedQuantity"))) {
							Util.set(wareTo, 
									Util.get(wareFrom, "corAssessedQuantity"), 
									"m2g17a");
							Util.set(wareTo, quantity, "m2g17b");

							Util.set(wareTo,
									Util.get(wareFrom, "corUnit.code"),
									"m2g17aUnit.code");
							Util.set(wareTo,
									Util.get(wareFrom, "corUnit.short"),
									"m2g17aUnit.short");

							// With an empty unit name, the m2g17b unit is left as it is.
							if (!"".equals(findUnit(fieldName)))
								//переопределяем что бы для нетто была нужная единица измерения
								if ("net".equals(findUnit(fieldName))) {
									Util.set(wareTo, "166", "m2g17bUnit.code");
									Util.set(wareTo, "КГ", "m2g17bUnit.short");
								}
								else {
									Util.set(wareTo,
											Util.get(wareFrom,
													findUnit(fieldName) + ".code"),
													"m2g17bUnit.code");
									Util.set(wareTo,
											Util.get(wareFrom,
													findUnit(fieldName) + ".short"),
													"m2g17bUnit.short");
								}
						}

						BigDecimal g13 = BigDecimal.ZERO;
						String []sumProperties13 = {
								"m2g12a", "m2g12b", "m2g12v", "m2g12g", "m2g12d"
						};
						g13 = sumProperties(sumProperties13,wareTo);

						BigDecimal g15 = BigDecimal.ZERO;
						String []sumProperties15 = {
								"m2g14a", "m2g14b", "m2g14v", "m2g14g", "m2g14d"
						};
						g15 = sumProperties(sumProperties15,wareTo);

						// m2g16 = G11 - G13 + G15. For example, 1000 - 50 + 20 = 970.
						if (g13 != null)
							res = res.subtract(g13);
						if (g15 != null)
							res = res.add(g15);

						Util.set(wareTo, res.doubleValue(), "m2g16");

						if (Util.get(wareTo, "m2g17a") != null &&
								!new Double(0).equals(Util.get(wareTo, "m2g17a")) &&
								Util.get(wareTo, "m2g17b") != null &&
								!new Double(0).equals(Util.get(wareTo, "m2g17b")) &&
								Util.get(wareTo, "m2g16") != null) {
							// Value is rescaled by quantity: m2g16 * m2g17b / m2g17a. For example,
							// 970 * 10 / 20 = 485. Both quantities must be non-zero.
							BigDecimal res1 = new BigDecimal(
									(Double)Util.get(wareTo, "m2g16") * 
									(Double)Util.get(wareTo, "m2g17b") /
									(Double)Util.get(wareTo, "m2g17a"))
							.setScale(CurrencyUtil.getDefaultCurrencyScale(from), BigDecimal.ROUND_HALF_UP);
							Util.set(wareTo, res1.doubleValue(), "m2customsRubCost");
						}
						else
							if (Util.get(wareTo, "m2g17a") == null &&
							Util.get(wareTo, "m2g17b") == null &&
							Util.get(wareTo, "m2g16") != null) {
						Util.set(wareTo, Util.get(wareTo, "m2g16"), "m2customsRubCost");
						}
						// The USD rate here is read from the target declaration, not from the
						// source.
						if (Util.get(to, "currencyExchangeUSD.currency") != null &&
								!"".equals(Util.get(to, "currencyExchangeUSD.currency")) &&
								Util.get(wareTo, "m2customsRubCost") != null &&
								!"".equals(Util.get(wareTo, "m2customsRubCost"))) {
							BigDecimal res1 = new BigDecimal(
									(Double)Util.get(wareTo, "m2customsRubCost") / 
									(Double)Util.get(to, "currencyExchangeUSD.currency"))
							.setScale(2, BigDecimal.ROUND_HALF_UP);
							Util.set(wareTo, res1.doubleValue(), "m2customsContractCost");
						} 
					}
				}
			}
		}

		// Corrections point RefDocumentID at the stored request's file guid instead of the
		// uniqueKey set earlier.
		if(Util.instanceOf(from,"KDTDeclaration")){
			String dtFileGuid = getFileGuidByRegNo((String)Util.get(from, "CorrectionRegNum"));
			Util.set(to, dtFileGuid, "RefDocumentID");
		}
		// Runs after wares are filled, with the same ware selection.
		defineDeliveryCustoms(to, from, idxList);

		convertContactList(from, to, "filler", "DTContactList", "Dts2ContactList");
	}

	/**
	 * Returns "" when no request has this registration number. Otherwise it returns the stored
	 * guid with all hyphens removed.
	 */
	private String getFileGuidByRegNo(String regNo) throws UJSException {

		// The connection comes from the Hibernate session kept in the HTTP session, so here it is
		// only committed, never closed.
		Session session = (Session) request.getSession().getAttribute(
				"hibernate_session");
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String fileGuid = "";
		try {
			con = session.connection();
			ps = con.prepareStatement("select * from requests w where w.rq_regno = ?");
			ps.setString(1, regNo);
			rs = ps.executeQuery();

			// Only the first matching row is used.
			if(rs.next()) {
				fileGuid = rs.getString("RQ_FILEGUID");
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new UJSException(
					"Невозможно выполнить SQL операцию.", e);
		} finally {
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				// The commit runs even after a failed query. An error during commit is only
				// printed.
				if (con != null && !con.isClosed()) {
					con.commit();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return fileGuid.replaceAll("-","");
	}

    /**
     * Copies the wares listed in idxList from one declaration into another, along with
     * descriptions, vehicle data, weight, cost and contacts.
     */
    private void ut(Instance to, Instance from, String idxList) throws Exception {
        // Defaults are applied first so that the settings and the kind-specific clearing below
        // override them.
        defaultSet(to);

        SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
        // Read only after SetSettings.set has run for the current user. The registration number is
        // taken from this map.
        Map<String, String> map = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
        SetRegistrationNumber.set(to, map);

        // Which declarant fields are cleared depends on the target kind: organisation and branch
        // fields for the FL kinds, identity card fields for the UL kinds.
        if (Util.instanceOf(to, "DTUSFL") || Util.instanceOf(to, "DTEDUSFL")) {
            Util.set(to, null, "declarant.name");
            Util.set(to, null, "declarant.code");
            Util.set(to, null, "declarant.postalCode");
            Util.set(to, null, "declarant.region");
            Util.set(to, null, "declarant.city");
            Util.set(to, null, "declarant.streetHouse");
            Util.set(to, null, "declarantOrgRegCountryCode.alpha2");
            Util.set(to, null, "declarantOrgRegCountryCode.short");
            Util.set(to, null, "declarantOrgRegCountryCode.code");
            Util.set(to, null, "declarantBranch.name");
            Util.set(to, null, "declarantBranch.code");
            Util.set(to, null, "declarantBranch.postalCode");
            Util.set(to, null, "declarantBranch.region");
            Util.set(to, null, "declarantBranch.city");
            Util.set(to, null, "declarantBranch.streetHouse");
            Util.set(to, null, "declarantOrgBranchCountry.alpha2");
            Util.set(to, null, "declarantOrgBranchCountry.short");
            Util.set(to, null, "declarantOrgBranchCountry.code");
        } else if (Util.instanceOf(to, "DTUSUL") || Util.instanceOf(to, "DTEDUSUL")) {
            Util.set(to, null, "declarantIdentityCard.code");
            Util.set(to, null, "declarantIdCard.number");
            Util.set(to, null, "declarantIdCard.dateOfGrant");
            Util.set(to, null, "declarantIdCard.FIO");
            Util.set(to, null, "declarantIdCard.numberRB");
            Util.set(to, null, "declarantIdCard.postalCode");
            Util.set(to, null, "declarantIdCard.region");
            Util.set(to, null, "declarantIdCard.city");
            Util.set(to, null, "declarantIdCard.streetHouse");
            Util.set(to, null, "declarantIdCardRegCountry.alpha2");
            Util.set(to, null, "declarantIdCardRegCountry.short");
            Util.set(to, null, "declarantIdCardRegCountry.code");
        }

        List<String> iid = parseRange(idxList);
        Set<Short> r1 = collect(iid);

        Collection<Instance> wares1 = (Collection<Instance>) Util.get(from, "wares");
        Collection<Instance> wares2 = (Collection<Instance>) Util.get(to, "wares");

        Iterator<Instance> ware2Ite = wares2.iterator();

        // Target wares are taken in order, one for each selected source ware. The target must hold
        // at least as many wares as there are selected indexes, in the same order.
        for (Instance w1 : wares1) {
            // The set holds Short values, so a match requires wareIndex to be a Short, because
            // Short.equals is false for other number types.
            if (r1.contains(Util.get(w1, "wareIndex"))) {
                Instance w2 = ware2Ite.next();

                if (Util.get(w1, "description") != null && Util.get(w1, "description").toString().length() <= 233) {
                    Util.set(w2, Util.get(w1, "description"), "description");
                }

                // the first 233 chars go to the ware, the rest into up to 3 DTWareDescription lines of 250 chars
                if (Util.get(w1, "description") != null && Util.get(w1, "description").toString().length() > 233) {
                    Type t_wd = ctx.getTypeFactory().getType("DTWareDescription");

                    Util.set(w2, Util.get(w1, "description").toString().substring(0, 233), "description");
                    Collection<Instance> vdtWareDescription = (Collection<Instance>) Util.get(w2, "DTWareDescription");

                    boolean contain = false;

                    // Worked example for a 600-character description: the ware keeps 0..233, line
                    // 1 gets 233..483, and line 2 gets the remaining 117 characters (483..600).
                    // Each extra line holds 250 characters, sortIndex runs from 1 to 3, and
                    // characters past 983 (233 + 3 × 250) are not copied.
                    int a = 233;
                    for (short i = 1; i <= 3; i++) {
                        if (Util.get(w1, "description").toString().length() > (a + 250)) {
                            String line = Util.get(w1, "description").toString().substring(a, (a + 250));
                            Instance in = t_wd.newInstance();
                            Util.set(in, line, "description");
                            Util.set(in, i, "sortIndex");
                            vdtWareDescription.add(in);
                            a += 250;
                        } else {
                            String line = Util.get(w1, "description").toString().substring(a);

                            // Only the final, shorter piece is checked against existing lines. If
                            // an equal description is already present, nothing is added, so a
                            // repeat run does not duplicate the tail.
                            if (vdtWareDescription != null && !vdtWareDescription.isEmpty()) {
                                for (Instance desc : vdtWareDescription) {
                                    if (Util.get(desc, "description").equals(line)) {
                                        contain = true;
                                        break;
                                    }
                                }

                                if (contain)
                                    break;
                            }

                            Instance in = t_wd.newInstance();
                            Util.set(in, line, "description");
                            Util.set(in, i, "sortIndex");
                            vdtWareDescription.add(in);
                            break;
                        }
                    }
                }

                Collection<Instance> autoInfo = (Collection<Instance>) Util.get(w1, "DTAutoInfo");

                // Only the first DTAutoInfo entry is used.
                if (autoInfo != null && autoInfo.size() > 0) {
                    Instance auto = autoInfo.iterator().next();
                    Util.set(w2, Util.get(auto, "model"), "utAutoModel");
                    Util.set(w2, Util.get(auto, "originalModel"), "utAutoMark");
                    Util.set(w2, Util.get(auto, "vin"), "utAutoVin");
                    Util.set(w2, Util.get(auto, "yearBuiltSTR1"), "utAutoDateIssue");
                    Double engineVolume = null;
                    // Engine volume priority: an explicit EngineVolumeQuanity wins. Otherwise it
                    // is the first quantity field whose unit code is "111", checked as unit,
                    // excise, due, then additional.
                    Integer engineVolumeInt = (Integer) Util.get(auto, "EngineVolumeQuanity");
                    if (engineVolumeInt != null) {
                        engineVolume = engineVolumeInt.doubleValue();
                    } else if ("111".equals(Util.get(w1, "unit.code"))) {
                        engineVolume = (Double) Util.get(w1, "quantity");
                    } else if ("111".equals(Util.get(w1, "unitExcise.code"))) {
                        engineVolume = (Double) Util.get(w1, "exciseQuantity");
                    } else if ("111".equals(Util.get(w1, "unitDue.code"))) {
                        engineVolume = (Double) Util.get(w1, "dueQuantity");
                    } else if ("111".equals(Util.get(w1, "unitAdd.code"))) {
                        engineVolume = (Double) Util.get(w1, "unitAmount");
                    }
                    if (engineVolume != null) {
                        Util.set(w2, engineVolume, "quantity");
                        Util.set(w2, "111", "unit.code");
                        Util.set(w2, "СМ3", "unit.short");
                    }
                }

                Double weight = (Double) Util.get(w1, "netWeight");
                if (weight != null) {
                    // Net weight divided by 1000, e.g. 2500 becomes 2.5. Dividing by 1000 always
                    // terminates, so divide without a scale cannot throw here.
                    BigDecimal fullWeight = BigDecimal.valueOf(weight).divide(new BigDecimal("1000"));
                    Util.set(w2, fullWeight.doubleValue(), "exciseQuantity");
                    Util.set(w2, "117", "unitExcise.code");
                    Util.set(w2, "ТПМ", "unitExcise.short");
                }

                // When the source cost is null, the target keeps whatever value it already had.
                Double customCost = (Double) Util.get(w1, "customCost");
                if (customCost != null) {
                    Util.set(w2, customCost, "customCost");
                }
            }
        }

        Collection<Instance> cevdtCollection1 = Util.getCollection(from, "DTContactListFiller");
        Collection<Instance> cevdtCollection = Util.getCollection(to, "USContactListFiller");

        if (cevdtCollection1 != null) {
            Iterator<Instance> iter = cevdtCollection1.iterator();
            // Contacts are renumbered from 1 in source order. The target collection must exist
            // whenever the source has contacts.
            Short sortIndex = 1;
            while (iter.hasNext()) {
                Instance contact = iter.next();
                Instance phone = ctx.getTypeFactory().getType("USContactListFiller").newInstance();
                Util.set(phone, Util.get(contact, "code"), "code");
                Util.set(phone, Util.get(contact, "contact"), "contact");
                Util.set(phone, Util.get(contact, "name"), "name");
                Util.set(phone, sortIndex, "sortIndex");
                sortIndex++;
                cevdtCollection.add(phone);
            }
        }
    }

	// перенос данных исходного документа в КДТ
	private void kdt(Instance to, Instance from, String idxList, String iidDocs, String convertGB) throws Exception {
		// Defaults and settings are applied first. The copies below run afterwards, so their
		// values take precedence on any field both touch.
		defaultSet(to);
		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
		
		// These ids select which source payment lines get payment orders. They are compared
		// against Instance.id() below.
		List<String> selectedDocs = parseRangeSigned(iidDocs);
		Set<Long> set = collectLong(selectedDocs);
		// The declaration date is read here because the default currency depends on it.
		Date declarationDate = (Date)Util.get(to, "declarationDate");
		if (Util.isEmptyOrNull(to, "CustCostCurrencyCode.alpha3")) {
			// если не определена валюта в таможенной стоимости, установим значение по умолчанию
			SetDefaultCurrency.set(to, declarationDate);
		}
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.code"), "fillerIdentityCardCountry.code");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.alpha2"), "fillerIdentityCardCountry.alpha2");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.short"), "fillerIdentityCardCountry.short");
		Util.set(to, Util.get(from, "filler.dateOfGrantOff"), "filler.dateOfGrantOff");	
		
		Util.set(to, Util.get(from, "declarantRegistrationNumber"), "declarantRegistrationNumber");
		Util.set(to, Util.get(from, "declarantUeoCountry.alpha2"), "declarantUeoCountry.alpha2");
		Util.set(to, Util.get(from, "declarantUeoCountry.short"), "declarantUeoCountry.short");
		Util.set(to, Util.get(from, "declarantUeoCountry.code"), "declarantUeoCountry.code");
		
		Util.set(to, Util.get(from, "contractorIndicator"), "contractorIndicator");
		Util.set(to, Util.get(from, "senderContractorIndicator"), "senderContractorIndicator");
		
		Collection<Instance> waresAmount = (Collection<Instance>) Util.get(from, "wares");
		// The count covers every source ware, not only the selected ones, and is stored as a
		// short.
		if (waresAmount != null) {Util.set(to, (short)waresAmount.size(), "goodsQuantity");}

		Collection<Instance> fromDtWareLoc = (Collection<Instance>) Util.get(from, "DTWareLocation");
		Collection<Instance> toDtWareLoc = (Collection<Instance>)Util.get(to, "DTWareLocation");
		// The target location list must exist even when the source has none, since its iterator is
		// taken before the source is checked. When the source has locations, the target must hold
		// at least as many.
		Iterator<Instance> itWareLoc= toDtWareLoc.iterator();
		if(fromDtWareLoc != null && fromDtWareLoc.size() > 0) {
			for(final Instance fromWareLoc : fromDtWareLoc) {
				Instance toWareLoc = itWareLoc.next();
				Util.set(toWareLoc, Util.get(fromWareLoc, "country.alpha2"), "country.alpha2");
				Util.set(toWareLoc, Util.get(fromWareLoc, "country.short"), "country.short");
				Util.set(toWareLoc, Util.get(fromWareLoc, "country.code"), "country.code");
				Util.set(toWareLoc, Util.get(fromWareLoc, "region"), "region");
				Util.set(toWareLoc, Util.get(fromWareLoc, "city"), "city");
				Util.set(toWareLoc, Util.get(fromWareLoc, "streetHouse"), "streetHouse");
				Util.set(toWareLoc, Util.get(fromWareLoc, "house"), "house");
				Util.set(toWareLoc, Util.get(fromWareLoc, "room"), "room");
			}
		}
		
		Util.set(to, Util.get(from, "senderRegNumberForeignUEO"), "senderRegNumberForeignUEO");
		Util.set(to, Util.get(from, "senderUnifiedCountry.code"), "senderUnifiedCountry.code");
		Util.set(to, Util.get(from, "senderUnifiedCountry.alpha2"), "senderUnifiedCountry.alpha2");
		Util.set(to, Util.get(from, "senderUnifiedCountry.short"), "senderUnifiedCountry.short");
		
		Util.set(to, Util.get(from, "recipientRegNumberForeignUEO"), "recipientRegNumberForeignUEO");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.code"), "recipientUnifiedCountry.code");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.alpha2"), "recipientUnifiedCountry.alpha2");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.short"), "recipientUnifiedCountry.short");
		
		// переносим данные о таможенных платежах
		if (set.size() > 0 || "1".equals(convertGB)) {
			Collection<Instance> cdFrom = (Collection<Instance>) Util.get(from, "calculationDetalis");
			Collection<Instance> cdTo = (Collection<Instance>) Util.get(to, "calculationDetalis");
			List<String> codeSet = new LinkedList<String>();
			// New target lines are numbered from 1 in order of first appearance of each code,
			// whatever lines cdTo already holds.
			Short sortIndex = 1;
			for (Instance inFrom : cdFrom) {
				String code = (String)Util.get(inFrom, "payment.code");
				// Lines with a null or empty payment code are skipped entirely, payment orders
				// included.
				if (code != null && !code.equals("")) {
					Instance inTo = null;
					// Source lines that share a payment code fold into the single target line
					// created for the first of them. Their sums add into both sum and beforeSum.
					if (codeSet.contains(code)) {
						// платеж с таким кодом уже переносился, значит найдем его среди кд к пр
						Iterator<Instance> it = cdTo.iterator();
						while (it.hasNext()) {
							inTo = it.next();
							if (code.equals(Util.get(inTo, "payment.code"))) break;	
						}
						// A null sum on either side counts as 0 in the merge.
						Double sum = Util.get(inTo, "sum") == null ? 0 : (Double)Util.get(inTo, "sum");
						Double beforeSum = Util.get(inTo, "beforeSum") == null ? 0 : (Double)Util.get(inTo, "beforeSum");
						Double val = Util.get(inFrom, "sum") == null ? 0 : (Double)Util.get(inFrom, "sum");
						// Both addends go through Double.toString so BigDecimal sees the short
						// decimal text rather than the exact binary value of the double. Example:
						// 10.10 + 5.255 gives 15.355, which HALF_UP at scale 2 rounds to 15.36.
						// Built straight from the double, 5.255 would expand just below the half
						// and could round down.
						BigDecimal resSum = new BigDecimal(sum.toString()).add(new BigDecimal(val.toString())).setScale(2, RoundingMode.HALF_UP);
						BigDecimal resBeforeSum = new BigDecimal(beforeSum.toString()).add(new BigDecimal(val.toString())).setScale(2, RoundingMode.HALF_UP);
						Util.set(inTo, resSum.doubleValue(), "sum");
						Util.set(inTo, resBeforeSum.doubleValue(), "beforeSum");
					} else {
						codeSet.add(code);
						PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "calculationDetalis");
						inTo = pt.newInstance();
						Util.set(inTo, code, "payment.code");
						// A fresh line starts with sum and beforeSum equal and with both
						// currencies the same, and changedSum is 0.
						Util.set(inTo, Util.get(inFrom, "sum"), "sum");
						Util.set(inTo, Util.get(inFrom, "sum"), "beforeSum");
						Util.set(inTo, Util.get(inFrom, "currency.code"), "beforeCurrency.code");
						Util.set(inTo, Util.get(inFrom, "currency.code"), "currency.code");
						Util.set(inTo, new Double(0), "changedSum");
						Util.set(inTo, sortIndex, "sortIndex");
						sortIndex = (short)(sortIndex + 1);
						cdTo.add(inTo);
					}
					// Payment orders are added only for source lines whose id was selected in
					// iidDocs. With only convertGB set, sums are merged but no orders are created.
					if (set.contains(inFrom.id())) {
						PredictableType pt = (PredictableType)Util.getAttributeType(inTo.getType(), "KDTPaymentDocument");
						Instance docPrev = pt.newInstance();

						// платежное поручение с суммой со знаком минус
						Util.set(docPrev, Util.get(inFrom, "numberDoc"), "numberDoc");
						Util.set(docPrev, Util.get(inFrom, "docDate"), "docDate");
						Util.set(docPrev, Util.get(inFrom, "paymentDate"), "paymentDate");
						Util.set(docPrev, Util.get(inFrom, "mode.code"), "mode.code");
						// A missing source sum leaves the reversing order's sum unset instead of
						// failing on the multiplication.
						if (Util.get(inFrom, "sum") != null) {
							Util.set(docPrev, (Double)Util.get(inFrom, "sum")*(-1), "sum");
						}
						Util.set(docPrev, Util.get(inFrom, "unp.code"), "unp.code");
						Util.set(docPrev, Util.get(inFrom, "idNumberFL"), "idNumberFL");
					 
						// платежное поручение с суммой без минуса
						Instance docNew = pt.newInstance();
						// The second order repeats the sum unsigned. It takes no number or
						// document date from the source.
						Util.set(docNew, Util.get(inFrom, "paymentDate"), "paymentDate");
						Util.set(docNew, Util.get(inFrom, "mode.code"), "mode.code");
						Util.set(docNew, Util.get(inFrom, "sum"), "sum");
						Util.set(docNew, Util.get(inFrom, "unp.code"), "unp.code");
						Util.set(docNew, Util.get(inFrom, "idNumberFL"), "idNumberFL");

						Collection<Instance> docs = (Collection<Instance>) Util.get(inTo, "KDTPaymentDocument");
						// Numbering continues after the documents already on the line. With 2
						// existing documents, docPrev gets sortIndex 3 and docNew gets 4.
						Short sortIndex1 = new Short(Short.valueOf(docs.size() + "").shortValue());
						Util.set(docPrev, sortIndex1 = (short)(sortIndex1 + 1), "sortIndex");
						Util.set(docNew, sortIndex1 = (short)(sortIndex1 + 1), "sortIndex");
						docs.add(docPrev);
						docs.add(docNew);
					}
				}
			}
		}
		
		// обработка товаров
		List<String> selectedWares = parseRange(idxList);
		// The set holds Short values, and Set.contains relies on equals. wareIndex must therefore
		// come back from Util.get as a Short: an Integer or Long with the same number never
		// matches, and the ware is silently skipped.
		Set<Short> waresSet = collect(selectedWares); 
		
		// перенесем данные о начислениях по товарам
		if ("1".equals(convertGB)) {
			Collection<Instance> wares = (Collection<Instance>)Util.get(from, "wares");
			Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
			Iterator<Instance> it = waresTo.iterator();
			Collection<Instance> payments, paymentsTo;
			for (Instance w : wares) {
				// Target wares are consumed one per selected source ware, in order. The target
				// list must hold the selected wares first, in the same order, or the pairs shift.
				if (waresSet.contains(Util.get(w, "wareIndex"))) {
					Instance wareTo = it.next();
					payments = (Collection<Instance>)Util.get(w, "payments");
					paymentsTo = (Collection<Instance>)Util.get(wareTo, "payments");
					Iterator<Instance> pIt = payments.iterator();
					Iterator<Instance> pItTo = paymentsTo.iterator();
					// Payments are paired by position, and pairing stops at the shorter list. The
					// source paymentSum becomes the target beforeSum.
					while (pIt.hasNext() && pItTo.hasNext()) {
						Double sum = (Double)Util.get(pIt.next(), "paymentSum");
						Util.set(pItTo.next(), sum, "beforeSum");
					}
				}
			}
		}
		
		// перенесем дату курсов валют
		if (Util.get(from, "regNumA") != null && ((String)Util.get(from, "regNumA")).indexOf("/") > 0) {
			String res = (String)Util.get(from, "regNumA");
			// Only the part after the first slash is kept. A slash at position 0 does not qualify,
			// because the check requires indexOf > 0.
			res = res.substring(res.indexOf("/")+1);
			// The date is taken only when the next slash sits exactly six characters in, as in
			// A/ddMMyy/B. The six characters between the slashes are parsed.
			if (res.indexOf("/") == 6) {
				res = res.substring(0, 6);
				try {
					// SimpleDateFormat is lenient by default, so out-of-range day or month values
					// roll over instead of failing. A parse failure leaves applyRateDate as it
					// was.
					SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
					Util.set(to, sdf.parse(res), "applyRateDate");
				} catch (Exception e) {}
			}
		}
		
		// установим для списка отсрочек/разрешений
		if (Util.instanceOf(from, "DTDeclaration")) {
			Collection<Instance> dpFrom = (Collection<Instance>)Util.get(from, "DTDelayPayments");
			List<String> dpCodeSet = new LinkedList<String>();
			if (dpFrom != null) {
				for (Instance dp : dpFrom) {
					String code = (String)Util.get(dp, "PaymentMode.code");
					// Codes are de-duplicated and sorted as strings, then joined with commas and
					// no spaces. Example: 20, 10, 20 gives "10,20". A null source collection
					// leaves the field unchanged.
					if (code != null && !code.equals("") && !dpCodeSet.contains(code)) {
						dpCodeSet.add(code);
					}
				}
				Collections.sort(dpCodeSet);
				Util.set(to, StringUtils.join(dpCodeSet, ','), "DelayPaymentsList");
			}
		}
		
		// данные о переработке товаров
		if (Util.instanceOf(from, "DTDeclaration")) {
			Collection<Instance> waresFrom = (Collection<Instance>)Util.get(from, "wares");
			Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
			Iterator<Instance> it = waresTo.iterator();
			for (Instance wareFrom : waresFrom) {
				if (waresSet.contains(Util.get(wareFrom, "wareIndex"))) {
					Instance wareTo = it.next();
					Collection<Instance> dtwgiFrom = (Collection<Instance>)Util.get(wareFrom, "DTWareGroupInformation");
					Collection<Instance> dtwgiTo = (Collection<Instance>)Util.get(wareTo, "DTWareGroupInformation");
					Iterator<Instance> giFrom = dtwgiFrom.iterator();
					Iterator<Instance> giTo = dtwgiTo.iterator();
					// Group information is paired by position. Extra entries on either side are
					// ignored.
					while (giFrom.hasNext() && giTo.hasNext()) {
						Instance 
							ifrom = giFrom.next(), 
							ito = giTo.next();
						String[] fieldsNames = {
								"DTRateOutputWare",
								"DTSubstitute",
								"DTProcessingWaste",
								"DTProcessingHeels",
								"DTWareIdMethod",
								"processingCode",
								"processingWareQuantity",
								"MeasureUnitQualifierCode",
								"DTWareIdMethod",
								"DTProcessingOperations",
								"DTProcessingWareDescription",
								"DTProcessingOperations",
								"DTProcessingOrg"
						};
						List<String> fieldsNamesList = Arrays.asList(fieldsNames);
						// The processing data stand on the wares (copied below); a group takes
						// those of them that both group types have.
						for (String fieldName : fieldsNamesList) {
							if (Util.isAvailable(ifrom.getType(), fieldName) && Util.isAvailable(ito.getType(), fieldName)) {
								setSamefields(ifrom, ito, fieldName);
							}
						}
					}
					
					//описание товара
					convertDescription(wareFrom, wareTo);
					
					Util.set(wareTo, Util.get(wareFrom, "prcPlName"), "prcPlName" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlCode"), "prcPlCode" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlPostalCode"), "prcPlPostalCode" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlRegion"), "prcPlRegion" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlCity"), "prcPlCity" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlStreetHouse"), "prcPlStreetHouse" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlHouse"), "prcPlHouse" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlRoom"), "prcPlRoom" );
					Util.set(wareTo, Util.get(wareFrom, "prcPlRoomNumber"), "prcPlRoomNumber" );
					Util.set(wareTo, Util.get(wareFrom, "processingPlace"), "processingPlace" );
					
					Util.set(wareTo, Util.get(wareFrom, "rBCargoKind"), "rBCargoKind" );
					Util.set(wareTo, Util.get(wareFrom, "ProcessingPlCountry.code"), "ProcessingPlCountry.code" );
					Util.set(wareTo, Util.get(wareFrom, "ProcessingPlCountry.short"), "ProcessingPlCountry.short" );
					Util.set(wareTo, Util.get(wareFrom, "ProcessingPlCountry.alpha2"), "ProcessingPlCountry.alpha2" );
					
					Util.set(wareTo, Util.get(wareFrom, "MeasureUnitQualifierCode.code"), "MeasureUnitQualifierCode.code" );
					Util.set(wareTo, Util.get(wareFrom, "MeasureUnitQualifierCode.short"), "MeasureUnitQualifierCode.short" );
					Util.set(wareTo, Util.get(wareFrom, "processingCode.code"), "processingCode.code" );
					
					Util.set(wareTo, Util.get(wareFrom, "processingWareQuantity"), "processingWareQuantity" );
					Util.set(wareTo, Util.get(wareFrom, "processingDocDate"), "processingDocDate" );
					Util.set(wareTo, Util.get(wareFrom, "processingDocNumber"), "processingDocNumber" );
					Util.set(wareTo, Util.get(wareFrom, "processingDocDate"), "processingDocDate" );
					
					//Копируем DTRateOutputWare в KDTRateOutputWare
					Collection<Instance> outputWareFrom=Util.getCollection(wareFrom, "DTRateOutputWare");
					Collection<Instance> outputWareTo=Util.getCollection(wareTo, "DTRateOutputWare");
					if(outputWareFrom!=null&&!outputWareFrom.isEmpty()){
						Short markingIndex=1;
					for(Instance dtOutputWare:outputWareFrom){
						Instance kdtOutputWare= ctx.getTypeFactory().getType("KDTRateOutputWare").newInstance();
						Util.set(kdtOutputWare,Util.get(dtOutputWare, "outputRate"),"outputRate");
						Util.set(kdtOutputWare,markingIndex++,"sortIndex");
						outputWareTo.add(kdtOutputWare);
					}
					}
					//Копируем DTSubstitute в KDTSubstitute
					Collection<Instance> substituteFrom=Util.getCollection(wareFrom, "DTSubstitute");
					Collection<Instance> substituteTo=Util.getCollection(wareTo, "DTSubstitute");


					if(substituteFrom!=null&&!substituteFrom.isEmpty()){
						Short markingListIndex=1;
					for(Instance dtSubstitute:substituteFrom){
						Instance kdtSubstitute=ctx.getTypeFactory().getType("KDTSubstitute").newInstance();
						Util.set(kdtSubstitute,Util.get(dtSubstitute, "Substitute"),"Substitute");
						Util.set(kdtSubstitute,markingListIndex++,"sortIndex");
						substituteTo.add(kdtSubstitute);
					}
				}
					
					//Копируем DTProcessingWaste в KDTProcessingWaste
					Collection<Instance> processingWasteFrom=Util.getCollection(wareFrom, "DTProcessingWaste");
					Collection<Instance> processingWasteTo=Util.getCollection(wareTo, "DTProcessingWaste");
					if(processingWasteFrom!=null&&!processingWasteFrom.isEmpty()){
						Short markingIdDetailsIndex=1;
					for(Instance dtprocessingWaste:processingWasteFrom){
						Instance kdtprocessingWaste=ctx.getTypeFactory().getType("KDTProcessingWaste").newInstance();
						Util.set(kdtprocessingWaste,Util.get(dtprocessingWaste, "nomenclature.code"),"nomenclature.code");
						Util.set(kdtprocessingWaste,Util.get(dtprocessingWaste, "description"),"description");
						Util.set(kdtprocessingWaste,Util.get(dtprocessingWaste, "wareQuantity"),"wareQuantity");
						Util.set(kdtprocessingWaste,Util.get(dtprocessingWaste, "MeasureUnitQualifierCode.code"),"MeasureUnitQualifierCode.code");
						Util.set(kdtprocessingWaste,Util.get(dtprocessingWaste, "MeasureUnitQualifierCode.short"),"MeasureUnitQualifierCode.short");
						Util.set(kdtprocessingWaste,markingIdDetailsIndex++,"sortIndex");
						processingWasteTo.add(kdtprocessingWaste);
					}
						}
					
					//Копируем DTProcessingHeels в KDTProcessingHeels
					Collection<Instance> processingHeelsFrom=Util.getCollection(wareFrom, "DTProcessingHeels");
					Collection<Instance> processingHeelsTo=Util.getCollection(wareTo, "DTProcessingHeels");
					if(processingHeelsFrom!=null&&!processingHeelsFrom.isEmpty()){
						Short markingRangeIndex=1;
						for(Instance dtProcessingHeels:processingHeelsFrom){
							Instance kdtProcessingHeels=ctx.getTypeFactory().getType("KDTProcessingHeels").newInstance();
							Util.set(kdtProcessingHeels,Util.get(dtProcessingHeels, "nomenclature.code"),"nomenclature.code");
							Util.set(kdtProcessingHeels,Util.get(dtProcessingHeels, "description"),"description");
							Util.set(kdtProcessingHeels,Util.get(dtProcessingHeels, "wareQuantity"),"wareQuantity");
							Util.set(kdtProcessingHeels,Util.get(dtProcessingHeels, "MeasureUnitQualifierCode.code"),"MeasureUnitQualifierCode.code");
							Util.set(kdtProcessingHeels,Util.get(dtProcessingHeels, "MeasureUnitQualifierCode.short"),"MeasureUnitQualifierCode.short");
							Util.set(kdtProcessingHeels,markingRangeIndex++,"sortIndex");
							processingHeelsTo.add(kdtProcessingHeels);
						}
					}
					
					//Копируем DTProcessingOrg в KDTProcessingOrg
					Collection<Instance> processingOrgFrom=Util.getCollection(wareFrom, "DTProcessingOrg");
					Collection<Instance> processingOrgTo=Util.getCollection(wareTo, "DTProcessingOrg");
					if(processingOrgFrom!=null&&!processingOrgFrom.isEmpty()){
					Short markingIndex=1;
					for(Instance dtProcessingOrg:processingOrgFrom){
					Instance kdtProcessingOrg=ctx.getTypeFactory().getType("KDTProcessingOrg").newInstance();
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.name"),"processingOrg.name");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.code"),"processingOrg.code");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.postalCode"),"processingOrg.postalCode");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.region"),"processingOrg.region");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.city"),"processingOrg.city");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.streetHouse"),"processingOrg.streetHouse");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.house"),"processingOrg.house");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrg.room"),"processingOrg.room");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.code"),"ProcessingOrgCountryCode.code");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.alpha2"),"ProcessingOrgCountryCode.alpha2");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.short"),"ProcessingOrgCountryCode.short");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrgIdCard.number"),"processingOrgIdCard.number");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrgIdCard.numberRB"),"processingOrgIdCard.numberRB");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrgIdCard.dateOfGrant"),"processingOrgIdCard.dateOfGrant");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "processingOrgIdCard.FIO"),"processingOrgIdCard.FIO");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "PrcOrgLanguage.alpha2"),"PrcOrgLanguage.alpha2");
					Util.set(kdtProcessingOrg,Util.get(dtProcessingOrg, "PrcOrgIdCardCode.code"),"PrcOrgIdCardCode.code");
					Util.set(kdtProcessingOrg,markingIndex++,"sortIndex");
					processingOrgTo.add(kdtProcessingOrg);
					}
					}
					
					//Копируем DTProcessingOperations в KDTProcessingOperations
					Collection<Instance> processingOperationsFrom=Util.getCollection(wareFrom, "DTProcessingOperations");
					Collection<Instance> processingOperationsTo=Util.getCollection(wareTo, "DTProcessingOperations");
					if(processingOperationsFrom!=null&&!processingOperationsFrom.isEmpty()){
					Short markingIdDetailsIndex=1;
					for(Instance dtprocessingOperations:processingOperationsFrom){
					Instance kdtprocessingOperations=ctx.getTypeFactory().getType("KDTProcessingOperations").newInstance();
					Util.set(kdtprocessingOperations,Util.get(dtprocessingOperations, "name"),"name");
					Util.set(kdtprocessingOperations,Util.get(dtprocessingOperations, "description"),"description");
					Util.set(kdtprocessingOperations,markingIdDetailsIndex++,"sortIndex");
					processingOperationsTo.add(kdtprocessingOperations);
					}
					
					}
					
					//Копируем DTWareIdMethod в KDTWareIdMethod
					Collection<Instance> wareIdMethodFrom=Util.getCollection(wareFrom, "DTWareIdMethod");
					Collection<Instance> wareIdMethodTo=Util.getCollection(wareTo, "DTWareIdMethod");
					if(wareIdMethodFrom!=null&&!wareIdMethodFrom.isEmpty()){
						Short markingIdDetailsFromRangeFirstIndex=1;
					for(Instance dtWareIdMethod:wareIdMethodFrom){
					Instance kdtWareIdMethod=ctx.getTypeFactory().getType("KDTWareIdMethod").newInstance();
					Util.set(kdtWareIdMethod,Util.get(dtWareIdMethod, "idMethodType"),"idMethodType");
					Util.set(kdtWareIdMethod,markingIdDetailsFromRangeFirstIndex++,"sortIndex");
					wareIdMethodTo.add(kdtWareIdMethod);
					}
					}
					
					//Копируем DTProcessingWareDescription в KDTProcessingWareDescription
					Collection<Instance> processingWareDescriptionFrom=Util.getCollection(wareFrom, "DTProcessingWareDescription");
					Collection<Instance> processingWareDescriptionTo=Util.getCollection(wareTo, "DTProcessingWareDescription");
					if(processingWareDescriptionFrom!=null&&!processingWareDescriptionFrom.isEmpty()){
					Short markingIndex=1;
					for(Instance dtProcessingWareDescription:processingWareDescriptionFrom){
					Instance kdtProcessingWareDescription=ctx.getTypeFactory().getType("KDTProcessingWareDescription").newInstance();
					Util.set(kdtProcessingWareDescription,Util.get(dtProcessingWareDescription, "description"),"description");
					Util.set(kdtProcessingWareDescription,markingIndex++,"sortIndex");
					processingWareDescriptionTo.add(kdtProcessingWareDescription);
					}
					} 
				}
			}
		}
		
		// маркировка товаров
		if (Util.instanceOf(from, "DTDeclaration")) {
			Collection<Instance> waresFrom = (Collection<Instance>)Util.get(from, "wares");
			Collection<Instance> waresTo = (Collection<Instance>)Util.get(to, "wares");
			Iterator<Instance> it = waresTo.iterator();
			for (Instance wareFrom : waresFrom) {
				if (waresSet.contains(Util.get(wareFrom, "wareIndex"))) {
					Instance wareTo = it.next();
					Collection<Instance> dtwgiFrom = (Collection<Instance>)Util.get(wareFrom, "DTWareGroupInformation");
					Collection<Instance> dtwgiTo = (Collection<Instance>)Util.get(wareTo, "DTWareGroupInformation");
					Iterator<Instance> giFrom = dtwgiFrom.iterator();
					Iterator<Instance> giTo = dtwgiTo.iterator();
					while (giFrom.hasNext() && giTo.hasNext()) {
						Instance 
							ifrom = giFrom.next(), 
							ito = giTo.next();
						String[] fieldsNames = {
								"woodSortiment",
								"woodKind",
								"productSortName",
								"allowanceLengthQuantity",
								"allowanceLengthUnit.short",
								"allowanceLengthUnit.code",
								"allowanceWidthQuantity",
								"allowanceWidthUnit.short",
								"allowanceWidthUnit.code",
								"allowanceHeightQuantity",
								"allowanceHeightUnit.short",
								"allowanceHeightUnit.code",
								"deviationLengthQuantity",
								"deviationLengthUnit.short",
								"deviationLengthUnit.code",
								"deviationWidthQuantity",
								"deviationWidthUnit.short",
								"deviationWidthUnit.code",
								"deviationHeightQuantity",
								"deviationHeightUnit.short",
								"deviationHeightUnit.code",
								"diameterMinRangeQuantity",
								"diameterMinRangeUnit.short",
								"diameterMinRangeUnit.code",
								"diameterMaxRangeQuantity",
								"diameterMaxRangeUnit.short",
								"diameterMaxRangeUnit.code",
								"contractVolumeQuantity",
								"contractVolumeUnit.short",
								"contractVolumeUnit.code",
								"factVolumeQuantity",
								"factVolumeUnit.short",
								"factVolumeUnit.code",
						};
						List<String> fieldsNamesList = Arrays.asList(fieldsNames);
						for (String fieldName : fieldsNamesList) {
							setSamefields(ifrom, ito, fieldName);
						}
					}
					
					//Копируем все DTCommonMarking в KDTCommonMarking 
					Collection<Instance> commonMarkingFrom=Util.getCollection(wareFrom, "DTCommonMarking");
					// Unlike the processing collections, marking data goes into KDT-named
					// attributes on the target.
					Collection<Instance> commonMarkingTo=Util.getCollection(wareTo, "KDTCommonMarking");
					if(commonMarkingFrom!=null&&!commonMarkingFrom.isEmpty()){
					Short markingIndex=1; 
					for(Instance dtMarking:commonMarkingFrom){
					    Instance kdtMarking=ctx.getTypeFactory().getType("KDTCommonMarking").newInstance();
					    Util.set(kdtMarking,Util.get(dtMarking, "aggregationCode"),"aggregationCode");
					    // Each marking is filled completely, with lists, ranges and aggregated
					    // codes, before it is added to the target collection at the end of its
					    // iteration.
					    Util.set(kdtMarking,markingIndex++,"sortIndex");
					    
					    //Копируем все DTMarkingList в KDTMarkingList 
					    Collection<Instance> markingListFrom=Util.getCollection(dtMarking, "DTMarkingList");
					    Collection<Instance> markingListTo=Util.getCollection(kdtMarking, "KDTMarkingList");
					    if(markingListFrom!=null&&!markingListFrom.isEmpty()){
					    Short markingListIndex=1;
					    for(Instance dtMarkingList:markingListFrom){
					    // Numbering restarts at 1 for every parent, so sortIndex is unique only
					    // within one list.
					    Instance kdtMarkingList=ctx.getTypeFactory().getType("KDTMarkingList").newInstance();
					    Util.set(kdtMarkingList,Util.get(dtMarkingList, "identificationKindCode"),"identificationKindCode");
					    Util.set(kdtMarkingList,Util.get(dtMarkingList, "identificationNumber"),"identificationNumber");
					    Util.set(kdtMarkingList,markingListIndex++,"sortIndex");
					    
					    //Копируем все DTMarkingIdDetailsFromList в KDTMarkingIdDetailsFromList 
					    Collection<Instance> markingIdDetailsFromListFrom=Util.getCollection(dtMarkingList, "DTMarkingIdDetailsFromList");
					    Collection<Instance> markingIdDetailsFromListTo=Util.getCollection(kdtMarkingList, "KDTMarkingIdDetailsFromList");
					    if(markingIdDetailsFromListFrom!=null&&!markingIdDetailsFromListFrom.isEmpty()){
					    Short markingIdDetailsIndex=1;
					    for(Instance dtMarkingIdDetailsFromList:markingIdDetailsFromListFrom){
					    Instance kdtMarkingIdDetailsFromList=ctx.getTypeFactory().getType("KDTMarkingIdDetailsFromList").newInstance();
					    Util.set(kdtMarkingIdDetailsFromList,Util.get(dtMarkingIdDetailsFromList, "digitalId"),"digitalId");
					    Util.set(kdtMarkingIdDetailsFromList,Util.get(dtMarkingIdDetailsFromList, "blockValue"),"blockValue");
					    Util.set(kdtMarkingIdDetailsFromList,Util.get(dtMarkingIdDetailsFromList, "type"),"type");
					    Util.set(kdtMarkingIdDetailsFromList,markingIdDetailsIndex++,"sortIndex");
					    markingIdDetailsFromListTo.add(kdtMarkingIdDetailsFromList);
					    }
					    }
					    markingListTo.add(kdtMarkingList);
					    }
					    }
					    
					    //Копируем все DTMarkingRange в KDTMarkingRange 
					    Collection<Instance> markingRangeFrom=Util.getCollection(dtMarking, "DTMarkingRange");
					    Collection<Instance> markingRangeTo=Util.getCollection(kdtMarking, "KDTMarkingRange");
					    if(markingRangeFrom!=null&&!markingRangeFrom.isEmpty()){
					    Short markingRangeIndex=1;
					    for(Instance dtMarkingRange:markingRangeFrom){
					    Instance kdtMarkingRange=ctx.getTypeFactory().getType("KDTMarkingRange").newInstance();
					    Util.set(kdtMarkingRange,Util.get(dtMarkingRange, "firstIdentificationKindCode"),"firstIdentificationKindCode");
					    Util.set(kdtMarkingRange,Util.get(dtMarkingRange, "lastIdentificationKindCode"),"lastIdentificationKindCode");
					    Util.set(kdtMarkingRange,Util.get(dtMarkingRange, "firstIdentificationNumber"),"firstIdentificationNumber");
					    Util.set(kdtMarkingRange,Util.get(dtMarkingRange, "lastIdentificationNumber"),"lastIdentificationNumber");
					    Util.set(kdtMarkingRange,markingRangeIndex++,"sortIndex");
					    
					    //Копируем все DTMarkingIdDetailsFromRangeFirst в KDTMarkingIdDetailsFromRangeFirst 
					    Collection<Instance> markingIdDetailsFromRangeFirstFrom=Util.getCollection(dtMarkingRange, "DTMarkingIdDetailsFromRangeFirst");
					    Collection<Instance> markingIdDetailsFromRangeFirstTo=Util.getCollection(kdtMarkingRange, "KDTMarkingIdDetailsFromRangeFirst");
					    if(markingIdDetailsFromRangeFirstFrom!=null&&!markingIdDetailsFromRangeFirstFrom.isEmpty()){
					    Short markingIdDetailsFromRangeFirstIndex=1;
					    for(Instance dtMarkingIdDetailsFromRangeFirst:markingIdDetailsFromRangeFirstFrom){
					    Instance kdtMarkingIdDetailsFromRangeFirst=ctx.getTypeFactory().getType("KDTMarkingIdDetailsFromRangeFirst").newInstance();
					    Util.set(kdtMarkingIdDetailsFromRangeFirst,Util.get(dtMarkingIdDetailsFromRangeFirst, "digitalId"),"digitalId");
					    Util.set(kdtMarkingIdDetailsFromRangeFirst,Util.get(dtMarkingIdDetailsFromRangeFirst, "blockValue"),"blockValue");
					    Util.set(kdtMarkingIdDetailsFromRangeFirst,Util.get(dtMarkingIdDetailsFromRangeFirst, "type"),"type");
					    Util.set(kdtMarkingIdDetailsFromRangeFirst,markingIdDetailsFromRangeFirstIndex++,"sortIndex");
					    markingIdDetailsFromRangeFirstTo.add(kdtMarkingIdDetailsFromRangeFirst);
					    }
					    }
					    
					    //Копируем все DTMarkingIdDetailsFromRangeLast в KDTMarkingIdDetailsFromRangeLast  
					    Collection<Instance> markingIdDetailsFromRangeLastFrom=Util.getCollection(dtMarkingRange, "DTMarkingIdDetailsFromRangeLast");
					    Collection<Instance> markingIdDetailsFromRangeLastTo=Util.getCollection(kdtMarkingRange, "KDTMarkingIdDetailsFromRangeLast");
					    if(markingIdDetailsFromRangeLastFrom!=null&&!markingIdDetailsFromRangeLastFrom.isEmpty()){
					    Short markingIdDetailsFromRangeLastIndex=1;
					    for(Instance dtMarkingIdDetailsFromRangeLast:markingIdDetailsFromRangeLastFrom){
					    Instance kdtMarkingIdDetailsFromRangeLast=ctx.getTypeFactory().getType("KDTMarkingIdDetailsFromRangeLast").newInstance();
					    Util.set(kdtMarkingIdDetailsFromRangeLast,Util.get(dtMarkingIdDetailsFromRangeLast, "digitalId"),"digitalId");
					    Util.set(kdtMarkingIdDetailsFromRangeLast,Util.get(dtMarkingIdDetailsFromRangeLast, "blockValue"),"blockValue");
					    Util.set(kdtMarkingIdDetailsFromRangeLast,Util.get(dtMarkingIdDetailsFromRangeLast, "type"),"type");
					    Util.set(kdtMarkingIdDetailsFromRangeLast,markingIdDetailsFromRangeLastIndex++,"sortIndex");
					    markingIdDetailsFromRangeLastTo.add(kdtMarkingIdDetailsFromRangeLast);
					    }
					    }
					    markingRangeTo.add(kdtMarkingRange);
					    }	
					    }
					    
					    //Копируем все DTCustomsAggregatedCode в KDTCustomsAggregatedCode
					    Collection<Instance> customsAggregatedCodeFrom=Util.getCollection(dtMarking, "DTCustomsAggregatedCode");
					    Collection<Instance> customsAggregatedCodeTo=Util.getCollection(kdtMarking, "KDTCustomsAggregatedCode");
					    if(customsAggregatedCodeFrom!=null&&!customsAggregatedCodeFrom.isEmpty()){
					    Short customsAggregatedCodeIndex=1;
					    for(Instance dtCustomsAggregatedCode:customsAggregatedCodeFrom){
					    Instance kdtCustomsAggregatedCode=ctx.getTypeFactory().getType("KDTCustomsAggregatedCode").newInstance();
                        Util.set(kdtCustomsAggregatedCode, Util.get(dtCustomsAggregatedCode, "aggregatedCode"), "aggregatedCode");
                        Util.set(kdtCustomsAggregatedCode,customsAggregatedCodeIndex++,"sortIndex");
                        customsAggregatedCodeTo.add(kdtCustomsAggregatedCode);
					    }}
					    commonMarkingTo.add(kdtMarking);
					}
					
				}
			}
		}
		}
		
		// The filler uses the plain contact list types. The other four parties share the branch
		// variants.
		convertContactList(from, to, "filler", "DTContactList", "KDTContactList");
		convertContactList(from, to, "sender", "DTContactListBranch", "KDTContactListBranch");
		convertContactList(from, to, "recipient", "DTContactListBranch", "KDTContactListBranch");
		convertContactList(from, to, "declarant", "DTContactListBranch", "KDTContactListBranch");
		convertContactList(from, to, "payer", "DTContactListBranch", "KDTContactListBranch");
	}
	
	// перенос описания товара: первые 233 символа в описание, остаток частями по 250 символов в доп. описания

	private void convertDescription(Instance wareFrom, Instance wareTo) {
		   
		   // Descriptions of up to 233 characters are copied whole. Longer ones keep the first 233
		   // characters in description, and the rest is split into KDTWareDescription entries in
		   // the target's DTWareDescription. A null description leaves the target untouched.
		   if(Util.get(wareFrom, "description") != null && Util.get(wareFrom, "description").toString().length() <= 233)
		   {
			   Util.set(wareTo, Util.get(wareFrom, "description"), "description");
		   }
		   if(Util.get(wareFrom, "description") != null && Util.get(wareFrom, "description").toString().length() > 233)
		   {  
		   	  Type type = ctx.getTypeFactory().getType("KDTWareDescription");
		   	  Util.set(wareTo, Util.get(wareFrom, "description").toString().substring( 0,233), "description");
		   	  // This collection must be non-null on the long-description path, because the add
		   	  // below runs without a check.
		   	  Collection<Instance> vdtWareDescription = (Collection<Instance>)Util.get(wareTo, "DTWareDescription");
		   	  boolean contain = false;
		   	  int start = 233;
		      // At most three extra entries are made. Pieces 1 and 2 hold 250 characters each. The
		      // third is a full chunk only when more than 983 characters exist (233 + 3*250), so
		      // text past position 983 is not carried by this loop.
		      for(short i = 1; i <= 3; i++)
		      {
		    	  // The test is strict. When exactly 250 characters remain they go through the
		    	  // final-piece branch below, with its duplicate check, rather than as a full
		    	  // chunk. Example for 600 characters: chunk 233..482 gets sortIndex 1, and the
		    	  // remaining 117 characters get sortIndex 2.
		    	  if(Util.get(wareFrom, "description").toString().length() > start + 250)
		    	  {   
		    		  String line = Util.get(wareFrom, "description").toString().substring(start, start + 250);
		    		  Instance in = type.newInstance();
		    		  Util.set(in, line, "description");
		    		  Util.set(in, i, "sortIndex");
		    		  vdtWareDescription.add(in);
		    		  start += 250;
		    	  } 
		    	  else
		    	  {
		    		  String line = Util.get(wareFrom, "description").toString().substring(start);
		    		// Only the last piece is checked for duplicates. If an entry with the same
		    		// text is already in the target collection, including one added earlier in
		    		// this call, the loop stops without adding it.
		    		if(vdtWareDescription != null && !vdtWareDescription.isEmpty())
		    		{
		    		  for(Instance desc : vdtWareDescription)
		    		  {
		    			  if(Util.get(desc, "description").equals(line))
		    			  {
		    				  contain = true;
		    				  break;
		    			  }
		    		  }
		    		  if(contain)
		    		  {																	
		    			  break;
		    		  }
		    		 }
		    		  Instance in = type.newInstance();
		    		  Util.set(in, line, "description");
		    		  Util.set(in, i, "sortIndex");
		    		  vdtWareDescription.add(in);
		    		  break;
		    	  } 
		       }
		      // This runs only on the over-233 path and after the chunks above were added. The
		      // source ware's own DTWareDescription is then set onto the target on top of them.
		      if(Util.getCollection(wareFrom, "DTWareDescription") != null && !Util.getCollection(wareFrom, "DTWareDescription").isEmpty())
		      {
		          Util.set(wareTo, Util.getCollection(wareFrom, "DTWareDescription"), "DTWareDescription");
		      }
		  }
	}

	// Builds the target declaration from the source. It copies header fields and only the wares
	// whose wareIndex is listed in idxList. For each copied ware it recomputes customs and
	// statistical cost and copies the nested lists with fresh sortIndex values. It then moves
	// header totals, the duty payment, the rate date and merged payment calculations. Header
	// customCost is shifted by the summed per-ware change in cost.
	private void kts(Instance to, Instance from, String idxList) throws Exception {

		// defaultSet runs before the empty-currency check. A currency it fills in is therefore
		// kept, and SetDefaultCurrency only covers the case where none was set.
		defaultSet(to);

		SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);

		// заполняем валюту
		java.util.Date declarationDate = (Date) Util.get(to, "DTdeclarationDate");
		if (Util.isEmptyOrNull(to, "CustCostCurrencyCode.alpha3")) {
			SetDefaultCurrency.set(to, declarationDate);
		}

		Util.set(to, Util.get(from, "fillerIdentityCardCountry.code"), "fillerIdentityCardCountry.code");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.alpha2"), "fillerIdentityCardCountry.alpha2");
		Util.set(to, Util.get(from, "fillerIdentityCardCountry.short"), "fillerIdentityCardCountry.short");
		// a KDT keeps this country too; a DT has only the one above
		Util.set(to, getIfAvailable(from, "DTfillerIdentityCardCountry.code"), "DTfillerIdentityCardCountry.code");
		Util.set(to, getIfAvailable(from, "DTfillerIdentityCardCountry.alpha2"), "DTfillerIdentityCardCountry.alpha2");
		Util.set(to, getIfAvailable(from, "DTfillerIdentityCardCountry.short"), "DTfillerIdentityCardCountry.short");
		Util.set(to, Util.get(from, "filler.dateOfGrantOff"), "filler.dateOfGrantOff");

		Util.set(to, Util.get(from, "declarantRegistrationNumber"), "declarantRegistrationNumber");
		Util.set(to, Util.get(from, "declarantUeoCountry.alpha2"), "declarantUeoCountry.alpha2");
		Util.set(to, Util.get(from, "declarantUeoCountry.short"), "declarantUeoCountry.short");
		Util.set(to, Util.get(from, "declarantUeoCountry.code"), "declarantUeoCountry.code");
		Util.set(to, Util.get(from, "contractorIndicator"), "contractorIndicator");
		Util.set(to, Util.get(from, "senderContractorIndicator"), "senderContractorIndicator");
		Util.set(to, Util.get(from, "senderRegNumberForeignUEO"), "senderRegNumberForeignUEO");
		Util.set(to, Util.get(from, "senderUnifiedCountry.code"), "senderUnifiedCountry.code");
		Util.set(to, Util.get(from, "senderUnifiedCountry.alpha2"), "senderUnifiedCountry.alpha2");
		Util.set(to, Util.get(from, "senderUnifiedCountry.short"), "senderUnifiedCountry.short");
		Util.set(to, Util.get(from, "recipientRegNumberForeignUEO"), "recipientRegNumberForeignUEO");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.code"), "recipientUnifiedCountry.code");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.alpha2"), "recipientUnifiedCountry.alpha2");
		Util.set(to, Util.get(from, "recipientUnifiedCountry.short"), "recipientUnifiedCountry.short");
		
		List<String> selectedWares = parseRange(idxList);
		
		Set<Short> set = collect(selectedWares);

		Collection<Instance> wares = (Collection<Instance>) Util.get(from, "wares");

		if (wares != null) {
			// goodsQuantity counts every source ware, selected or not.
			Util.set(to, Short.valueOf((short) wares.size()), "goodsQuantity"); 
		}

		Collection<Instance> waresTo = (Collection<Instance>) Util.get(to, "wares");
		// waresTo must be non-null here; it is read without a null check.
		Iterator<Instance> it = waresTo.iterator();

		BigDecimal delta = BigDecimal.ZERO;

		for (Instance ware : wares) {

			// Membership uses equals on a Set of Short, so wareIndex must come back as a Short for
			// any ware to match.
			if (!set.contains(Util.get(ware, "wareIndex"))) {
				continue;
			}

			// Target wares are taken in order, one per selected source ware. The target list must
			// already hold at least as many wares as are selected, in the same order, or next()
			// throws NoSuchElementException.
			Instance wareTo = it.next();

			if (isFill(ware)) {
				String fieldName = findSameUnit(ware);
				Double quantity = (Double) Util.get(ware, fieldName);
				// This continue also skips the description and every nested copy below, although
				// wareTo has already been taken from the iterator.
				if (quantity == null || new Double(0).equals(quantity)) {
					continue;
				}
				// Cost per ware is assessed cost times rate, scaled by quantity over assessed
				// quantity. Example: cost 100, rate 2.5, quantity 4, assessed quantity 10 gives
				// 250 * 4 / 10 = 100.000000 at scale 6, then 100.00 at a currency scale of 2. A
				// null factor throws NullPointerException on unboxing; a zero assessed quantity
				// makes divide throw ArithmeticException.
				BigDecimal costInBase = new BigDecimal(((Double) Util.get(ware, "corAssessedCost.cost")).doubleValue()
						* ((Double) Util.get(ware, "corCurrencyExchange.currency")).doubleValue());
				BigDecimal res = new BigDecimal(costInBase.doubleValue() * quantity.doubleValue())
						.divide(new BigDecimal(((Double) Util.get(ware, "corAssessedQuantity")).doubleValue()), 6,
								BigDecimal.ROUND_HALF_UP).setScale(
										CurrencyUtil.getDefaultCurrencyScale(from),
										BigDecimal.ROUND_HALF_UP);
				if (Util.get(ware, "customCost") != null) {
					// delta sums new minus old cost over the selected wares, and is added to the
					// header cost after the loop. Example: old 95.5, new 100.00 adds 4.50. The old
					// value goes through a string so BigDecimal keeps its printed decimal form.
					delta = delta.add(res.subtract(new BigDecimal("" + Util.get(ware, "customCost"))));
				}
				Util.set(wareTo, Double.valueOf(res.doubleValue()), "customCost");
				// statisticCost is only set when a non-zero USD rate exists; this also avoids
				// dividing by zero. Example: 100.00 / 3.2 = 31.25 at scale 2.
				if (Util.get(from, "currencyExchangeUSD.currency") != null && !new Double(0).equals(Util.get(from, "currencyExchangeUSD.currency"))) {
					BigDecimal statCost = new BigDecimal(res.doubleValue() / ((Double)Util.get(from, "currencyExchangeUSD.currency")).doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
					Util.set(wareTo, Double.valueOf(statCost.doubleValue()), "statisticCost");
				}
			}

			convertDescription(ware, wareTo);

			Collection<Instance> dtwgiFrom = (Collection<Instance>) Util.get(ware, "DTWareGroupInformation");
			Collection<Instance> dtwgiTo = (Collection<Instance>) Util.get(wareTo, "DTWareGroupInformation");

			Iterator<Instance> giFrom = dtwgiFrom.iterator();
			Iterator<Instance> giTo = dtwgiTo.iterator();

			// Group entries are paired by position. Pairing stops at the shorter list, and extra
			// entries on either side are left as they are.
			while (giFrom.hasNext() && giTo.hasNext()) {
				Instance ifrom = giFrom.next();
				Instance ito = giTo.next();

				String[] fieldsNames = { "DTRateOutputWare", "DTSubstitute", "DTProcessingWaste", "DTProcessingHeels",
						"DTWareIdMethod", "processingCode", "processingWareQuantity", "MeasureUnitQualifierCode",
						"DTWareIdMethod", "DTProcessingOperations", "DTProcessingWareDescription" };

				List<String> fieldsNamesList = Arrays.asList(fieldsNames);

				for (String fieldName : fieldsNamesList) {

					setSamefields(ifrom, ito, fieldName);

				}
			}
			
			Util.set(wareTo, Util.get(ware, "prcPlName"), "prcPlName");
			Util.set(wareTo, Util.get(ware, "prcPlCode"), "prcPlCode");
			Util.set(wareTo, Util.get(ware, "prcPlPostalCode"), "prcPlPostalCode");
			Util.set(wareTo, Util.get(ware, "prcPlRegion"), "prcPlRegion");
			Util.set(wareTo, Util.get(ware, "prcPlCity"), "prcPlCity");
			Util.set(wareTo, Util.get(ware, "prcPlStreetHouse"), "prcPlStreetHouse");
			Util.set(wareTo, Util.get(ware, "prcPlHouse"), "prcPlHouse");
			Util.set(wareTo, Util.get(ware, "prcPlRoom"), "prcPlRoom");
			Util.set(wareTo, Util.get(ware, "prcPlRoomNumber"), "prcPlRoomNumber");
			Util.set(wareTo, Util.get(ware, "processingPlace"), "processingPlace");

			Util.set(wareTo, Util.get(ware, "rBCargoKind"), "rBCargoKind");
			Util.set(wareTo, Util.get(ware, "ProcessingPlCountry.code"), "ProcessingPlCountry.code");
			Util.set(wareTo, Util.get(ware, "ProcessingPlCountry.short"), "ProcessingPlCountry.short");
			Util.set(wareTo, Util.get(ware, "ProcessingPlCountry.alpha2"), "ProcessingPlCountry.alpha2");
			Util.set(wareTo, Util.get(ware, "MeasureUnitQualifierCode.code"), "MeasureUnitQualifierCode.code");
			Util.set(wareTo, Util.get(ware, "MeasureUnitQualifierCode.short"), "MeasureUnitQualifierCode.short");
			Util.set(wareTo, Util.get(ware, "processingCode.code"), "processingCode.code");
			Util.set(wareTo, Util.get(ware, "processingWareQuantity"), "processingWareQuantity");

			Util.set(wareTo, Util.get(ware, "processingDocDate"), "processingDocDate");
			Util.set(wareTo, Util.get(ware, "processingDocNumber"), "processingDocNumber");
			Util.set(wareTo, Util.get(ware, "processingDocDate"), "processingDocDate");
			Util.set(wareTo, Util.get(ware, "additionalCode.code_tnved_4"), "additionalCode.code_tnved_4");
			Util.set(wareTo, Util.get(ware, "commonMarkingCode"), "commonMarkingCode");
			
			// Each nested list is copied into new K* instances, and sortIndex is renumbered from 1
			// in source order. A null or empty source leaves the target list untouched. When the
			// source has entries, the target collection must be non-null.
			Collection<Instance> outputWareFrom = Util.getCollection(ware, "DTRateOutputWare");
			Collection<Instance> outputWareTo = Util.getCollection(wareTo, "DTRateOutputWare");

			if (outputWareFrom != null && !outputWareFrom.isEmpty()) {
				Short markingIndex = Short.valueOf((short) 1);
				for (Instance dtOutputWare : outputWareFrom) {
					Instance kdtOutputWare = ctx.getTypeFactory().getType("KDTRateOutputWare").newInstance();

					Util.set(kdtOutputWare, Util.get(dtOutputWare, "outputRate"), "outputRate");
					Short idx = markingIndex;
					markingIndex = Short.valueOf((short) (markingIndex.shortValue() + 1));
					Util.set(kdtOutputWare, idx, "sortIndex");
					outputWareTo.add(kdtOutputWare);
				}
			}
			
			// Same pattern: fresh instances, sortIndex counted from 1.
			Collection<Instance> substituteFrom = Util.getCollection(ware, "DTSubstitute");
			Collection<Instance> substituteTo = Util.getCollection(wareTo, "DTSubstitute");

			if (substituteFrom != null && !substituteFrom.isEmpty()) {
				Short markingListIndex = Short.valueOf((short) 1);
				for (Instance dtSubstitute : substituteFrom) {
					Instance kdtSubstitute = ctx.getTypeFactory().getType("KDTSubstitute").newInstance();

					Util.set(kdtSubstitute, Util.get(dtSubstitute, "Substitute"), "Substitute");
					Short idx = markingListIndex;
					markingListIndex = Short.valueOf((short) (markingListIndex.shortValue() + 1));
					Util.set(kdtSubstitute, idx, "sortIndex");
					substituteTo.add(kdtSubstitute);
				}
			}
			
			// Same pattern, copying nomenclature, description, quantity and unit.
			Collection<Instance> processingWasteFrom = Util.getCollection(ware, "DTProcessingWaste");
			Collection<Instance> processingWasteTo = Util.getCollection(wareTo, "DTProcessingWaste");

			if (processingWasteFrom != null && !processingWasteFrom.isEmpty()) {
				Short markingIdDetailsIndex = Short.valueOf((short) 1);
				for (Instance dtprocessingWaste : processingWasteFrom) {

					Instance kdtprocessingWaste = ctx.getTypeFactory().getType("KDTProcessingWaste").newInstance();

					Util.set(kdtprocessingWaste, Util.get(dtprocessingWaste, "nomenclature.code"), "nomenclature.code");
					Util.set(kdtprocessingWaste, Util.get(dtprocessingWaste, "description"), "description");
					Util.set(kdtprocessingWaste, Util.get(dtprocessingWaste, "wareQuantity"), "wareQuantity");
					Util.set(kdtprocessingWaste, Util.get(dtprocessingWaste, "MeasureUnitQualifierCode.code"),
							"MeasureUnitQualifierCode.code");
					Util.set(kdtprocessingWaste, Util.get(dtprocessingWaste, "MeasureUnitQualifierCode.short"),
							"MeasureUnitQualifierCode.short");
					Short idx = markingIdDetailsIndex;
					markingIdDetailsIndex = Short.valueOf((short) (markingIdDetailsIndex.shortValue() + 1));
					Util.set(kdtprocessingWaste, idx, "sortIndex");
					processingWasteTo.add(kdtprocessingWaste);

				}
			}
			
			// Same pattern for processing organisations; sortIndex restarts at 1 for every ware.
			Collection<Instance> processingOrgFrom = Util.getCollection(ware, "DTProcessingOrg");
			Collection<Instance> processingOrgTo = Util.getCollection(wareTo, "DTProcessingOrg");
			if (processingOrgFrom != null && !processingOrgFrom.isEmpty()) {
				Short markingIndex = Short.valueOf((short) 1);
				for (Instance dtProcessingOrg : processingOrgFrom) {
					Instance kdtProcessingOrg = ctx.getTypeFactory().getType("KDTProcessingOrg").newInstance();

					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.name"), "processingOrg.name");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.code"), "processingOrg.code");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.postalCode"),
							"processingOrg.postalCode");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.region"), "processingOrg.region");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.city"), "processingOrg.city");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.streetHouse"),
							"processingOrg.streetHouse");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.house"), "processingOrg.house");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrg.room"), "processingOrg.room");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.code"),
							"ProcessingOrgCountryCode.code");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.alpha2"),
							"ProcessingOrgCountryCode.alpha2");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "ProcessingOrgCountryCode.short"),
							"ProcessingOrgCountryCode.short");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrgIdCard.number"),
							"processingOrgIdCard.number");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrgIdCard.numberRB"),
							"processingOrgIdCard.numberRB");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrgIdCard.dateOfGrant"),
							"processingOrgIdCard.dateOfGrant");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "processingOrgIdCard.FIO"),
							"processingOrgIdCard.FIO");
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "PrcOrgLanguage.alpha2"),
							"PrcOrgLanguage.alpha2");
					
					Util.set(kdtProcessingOrg, Util.get(dtProcessingOrg, "PrcOrgIdCardCode.code"),
							"PrcOrgIdCardCode.code");
					Short idx = markingIndex;
					markingIndex = Short.valueOf((short) (markingIndex.shortValue() + 1));
					Util.set(kdtProcessingOrg, idx, "sortIndex");
					processingOrgTo.add(kdtProcessingOrg);
				}
			}
			
			Collection<Instance> processingOperationsFrom = Util.getCollection(ware, "DTProcessingOperations");
			Collection<Instance> processingOperationsTo = Util.getCollection(wareTo, "DTProcessingOperations");

			if (processingOperationsFrom != null && !processingOperationsFrom.isEmpty()) {
				Short markingIdDetailsIndex = Short.valueOf((short) 1);
				for (Instance dtprocessingOperations : processingOperationsFrom) {
					Instance kdtprocessingOperations = ctx.getTypeFactory().getType("KDTProcessingOperations")
							.newInstance();
					Util.set(kdtprocessingOperations, Util.get(dtprocessingOperations, "name"), "name");
					Util.set(kdtprocessingOperations, Util.get(dtprocessingOperations, "description"), "description");
					Short idx = markingIdDetailsIndex;
					markingIdDetailsIndex = Short.valueOf((short) (markingIdDetailsIndex.shortValue() + 1));
					Util.set(kdtprocessingOperations, idx, "sortIndex");
					processingOperationsTo.add(kdtprocessingOperations);
				}
			}
			
			Collection<Instance> processingHeelsFrom = Util.getCollection(ware, "DTProcessingHeels");
			Collection<Instance> processingHeelsTo = Util.getCollection(wareTo, "DTProcessingHeels");

			if (processingHeelsFrom != null && !processingHeelsFrom.isEmpty()) {
				Short markingRangeIndex = Short.valueOf((short) 1);
				for (Instance dtProcessingHeels : processingHeelsFrom) {

					Instance kdtProcessingHeels = ctx.getTypeFactory().getType("KDTProcessingHeels").newInstance();

					Util.set(kdtProcessingHeels, Util.get(dtProcessingHeels, "nomenclature.code"), "nomenclature.code");
					Util.set(kdtProcessingHeels, Util.get(dtProcessingHeels, "description"), "description");
					Util.set(kdtProcessingHeels, Util.get(dtProcessingHeels, "wareQuantity"), "wareQuantity");
					Util.set(kdtProcessingHeels, Util.get(dtProcessingHeels, "MeasureUnitQualifierCode.code"),
							"MeasureUnitQualifierCode.code");
					Util.set(kdtProcessingHeels, Util.get(dtProcessingHeels, "MeasureUnitQualifierCode.short"),
							"MeasureUnitQualifierCode.short");
					Short idx = markingRangeIndex;
					markingRangeIndex = Short.valueOf((short) (markingRangeIndex.shortValue() + 1));
					Util.set(kdtProcessingHeels, idx, "sortIndex");
					processingHeelsTo.add(kdtProcessingHeels);

				}
			}
			
			Collection<Instance> wareIdMethodFrom = Util.getCollection(ware, "DTWareIdMethod");
			Collection<Instance> wareIdMethodTo = Util.getCollection(wareTo, "DTWareIdMethod");

			if (wareIdMethodFrom != null && !wareIdMethodFrom.isEmpty()) {
				Short markingIdDetailsFromRangeFirstIndex = Short.valueOf((short) 1);
				for (Instance dtWareIdMethod : wareIdMethodFrom) {
					Instance kdtWareIdMethod = ctx.getTypeFactory().getType("KDTWareIdMethod").newInstance();

					Util.set(kdtWareIdMethod, Util.get(dtWareIdMethod, "idMethodType"), "idMethodType");
					Short idx = markingIdDetailsFromRangeFirstIndex;
					markingIdDetailsFromRangeFirstIndex = Short.valueOf((short) (markingIdDetailsFromRangeFirstIndex.shortValue() + 1));
					Util.set(kdtWareIdMethod, idx, "sortIndex");
					wareIdMethodTo.add(kdtWareIdMethod);

				}
			}
			
			Collection<Instance> processingWareDescriptionFrom = Util.getCollection(ware, "DTProcessingWareDescription");
			Collection<Instance> processingWareDescriptionTo = Util.getCollection(wareTo, "DTProcessingWareDescription");

			if (processingWareDescriptionFrom != null && !processingWareDescriptionFrom.isEmpty()) {
				Short markingIndex = Short.valueOf((short) 1);
				for (Instance dtProcessingWareDescription : processingWareDescriptionFrom) {
					Instance kdtProcessingWareDescription = ctx.getTypeFactory().getType("KDTProcessingWareDescription").newInstance();

					Util.set(kdtProcessingWareDescription, Util.get(dtProcessingWareDescription, "description"), "description");
					
					Short idx = markingIndex;
					markingIndex = Short.valueOf((short) (markingIndex.shortValue() + 1));
					Util.set(kdtProcessingWareDescription, idx, "sortIndex");
					processingWareDescriptionTo.add(kdtProcessingWareDescription);
				}
			}
			
			
			//Маркировка
	
			Collection<Instance> commonMarkingFrom = Util.getCollection(ware, "DTCommonMarking");
			// The source list is read as DTCommonMarking and the target list as KDTCommonMarking.
			Collection<Instance> commonMarkingTo = Util.getCollection(wareTo, "KDTCommonMarking");
			if (commonMarkingFrom != null && !commonMarkingFrom.isEmpty()) {

				Short markingIndex = Short.valueOf((short) 1);
				
				for (Instance dtMarking : commonMarkingFrom) {
					// Each marking is filled in completely, with all its child lists, before it is
					// added to the target at the end of this iteration.
					Instance kdtMarking = ctx.getTypeFactory().getType("KDTCommonMarking").newInstance();

					Util.set(kdtMarking, Util.get(dtMarking, "aggregationCode"), "aggregationCode");
					Short idx = markingIndex;
					markingIndex = Short.valueOf((short) (markingIndex.shortValue() + 1));
					Util.set(kdtMarking, idx, "sortIndex");
					
					Collection<Instance> markingListFrom = Util.getCollection(dtMarking, "DTMarkingList");
					Collection<Instance> markingListTo = Util.getCollection(kdtMarking, "KDTMarkingList");

					if (markingListFrom != null && !markingListFrom.isEmpty()) {
						// The sortIndex counters of child lists restart at 1 under each parent
						// marking or list entry.
						Short markingListIndex = Short.valueOf((short) 1);
						for (Instance dtMarkingList : markingListFrom) {
							Instance kdtMarkingList = ctx.getTypeFactory().getType("KDTMarkingList").newInstance();

							Util.set(kdtMarkingList, Util.get(dtMarkingList, "identificationKindCode"),
									"identificationKindCode");
							Util.set(kdtMarkingList, Util.get(dtMarkingList, "identificationNumber"),
									"identificationNumber");
							Short idx1 = markingListIndex;
							markingListIndex = Short.valueOf((short) (markingListIndex.shortValue() + 1));
							Util.set(kdtMarkingList, idx1, "sortIndex");

							Collection<Instance> markingIdDetailsFromListFrom = Util.getCollection(dtMarkingList,
									"DTMarkingIdDetailsFromList");
							Collection<Instance> markingIdDetailsFromListTo = Util.getCollection(kdtMarkingList,
									"KDTMarkingIdDetailsFromList");
							if (markingIdDetailsFromListFrom != null && !markingIdDetailsFromListFrom.isEmpty()) {
								Short markingIdDetailsIndex = Short.valueOf((short) 1);
								for (Instance dtMarkingIdDetailsFromList : markingIdDetailsFromListFrom) {
									Instance kdtMarkingIdDetailsFromList = ctx.getTypeFactory()
											.getType("KDTMarkingIdDetailsFromList").newInstance();
									Util.set(kdtMarkingIdDetailsFromList, Util.get(dtMarkingIdDetailsFromList, "digitalId"),
											"digitalId");
									Util.set(kdtMarkingIdDetailsFromList,
											Util.get(dtMarkingIdDetailsFromList, "blockValue"), "blockValue");
									Util.set(kdtMarkingIdDetailsFromList, Util.get(dtMarkingIdDetailsFromList, "type"),
											"type");
									Short idx2 = markingIdDetailsIndex;
									markingIdDetailsIndex = Short.valueOf((short) (markingIdDetailsIndex.shortValue() + 1));
									Util.set(kdtMarkingIdDetailsFromList, idx2, "sortIndex");
									markingIdDetailsFromListTo.add(kdtMarkingIdDetailsFromList);

								}
							}
							// The list entry is added only after its id details have been
							// attached.
							markingListTo.add(kdtMarkingList);
						}
					}
					
					Collection<Instance> markingRangeFrom = Util.getCollection(dtMarking, "DTMarkingRange");
					Collection<Instance> markingRangeTo = Util.getCollection(kdtMarking, "KDTMarkingRange");

					if (markingRangeFrom != null && !markingRangeFrom.isEmpty()) {
						Short markingRangeIndex = Short.valueOf((short) 1);
						for (Instance dtMarkingRange : markingRangeFrom) {
							Instance kdtMarkingRange = ctx.getTypeFactory().getType("KDTMarkingRange").newInstance();

							Util.set(kdtMarkingRange, Util.get(dtMarkingRange, "firstIdentificationKindCode"),
									"firstIdentificationKindCode");
							Util.set(kdtMarkingRange, Util.get(dtMarkingRange, "lastIdentificationKindCode"),
									"lastIdentificationKindCode");
							Util.set(kdtMarkingRange, Util.get(dtMarkingRange, "firstIdentificationNumber"),
									"firstIdentificationNumber");
							Util.set(kdtMarkingRange, Util.get(dtMarkingRange, "lastIdentificationNumber"),
									"lastIdentificationNumber");
							Short idx1 = markingRangeIndex;
							markingRangeIndex = Short.valueOf((short) (markingRangeIndex.shortValue() + 1));
							Util.set(kdtMarkingRange, idx1, "sortIndex");

							Collection<Instance> markingIdDetailsFromRangeFirstFrom = Util.getCollection(dtMarkingRange,
									"DTMarkingIdDetailsFromRangeFirst");
							Collection<Instance> markingIdDetailsFromRangeFirstTo = Util.getCollection(kdtMarkingRange,
									"KDTMarkingIdDetailsFromRangeFirst");
							if (markingIdDetailsFromRangeFirstFrom != null
									&& !markingIdDetailsFromRangeFirstFrom.isEmpty()) {
								Short markingIdDetailsFromRangeFirstIndex = Short.valueOf((short) 1);
								for (Instance dtMarkingIdDetailsFromRangeFirst : markingIdDetailsFromRangeFirstFrom) {
									Instance kdtMarkingIdDetailsFromRangeFirst = ctx.getTypeFactory()
											.getType("KDTMarkingIdDetailsFromRangeFirst").newInstance();
									Util.set(kdtMarkingIdDetailsFromRangeFirst,
											Util.get(dtMarkingIdDetailsFromRangeFirst, "digitalId"), "digitalId");
									Util.set(kdtMarkingIdDetailsFromRangeFirst,
											Util.get(dtMarkingIdDetailsFromRangeFirst, "blockValue"), "blockValue");
									Util.set(kdtMarkingIdDetailsFromRangeFirst,
											Util.get(dtMarkingIdDetailsFromRangeFirst, "type"), "type");
									Short idx2 = markingIdDetailsFromRangeFirstIndex;
									markingIdDetailsFromRangeFirstIndex = Short.valueOf((short) (markingIdDetailsFromRangeFirstIndex.shortValue() + 1));
									Util.set(kdtMarkingIdDetailsFromRangeFirst, idx2, "sortIndex");
									markingIdDetailsFromRangeFirstTo.add(kdtMarkingIdDetailsFromRangeFirst);
								}
							}
							
							Collection<Instance> markingIdDetailsFromRangeLastFrom = Util.getCollection(dtMarkingRange,
									"DTMarkingIdDetailsFromRangeLast");
							Collection<Instance> markingIdDetailsFromRangeLastTo = Util.getCollection(kdtMarkingRange,
									"KDTMarkingIdDetailsFromRangeLast");
							if (markingIdDetailsFromRangeLastFrom != null
									&& !markingIdDetailsFromRangeLastFrom.isEmpty()) {
								Short markingIdDetailsFromRangeLastIndex = Short.valueOf((short) 1);
								for (Instance dtMarkingIdDetailsFromRangeLast : markingIdDetailsFromRangeLastFrom) {
									Instance kdtMarkingIdDetailsFromRangeLast = ctx.getTypeFactory()
											.getType("KDTMarkingIdDetailsFromRangeLast").newInstance();
									Util.set(kdtMarkingIdDetailsFromRangeLast,
											Util.get(dtMarkingIdDetailsFromRangeLast, "digitalId"), "digitalId");
									Util.set(kdtMarkingIdDetailsFromRangeLast,
											Util.get(dtMarkingIdDetailsFromRangeLast, "blockValue"), "blockValue");
									Util.set(kdtMarkingIdDetailsFromRangeLast,
											Util.get(dtMarkingIdDetailsFromRangeLast, "type"), "type");
									Short idx2 = markingIdDetailsFromRangeLastIndex;
									markingIdDetailsFromRangeLastIndex = Short.valueOf((short) (markingIdDetailsFromRangeLastIndex.shortValue() + 1));
									Util.set(kdtMarkingIdDetailsFromRangeLast, idx2, "sortIndex");
									markingIdDetailsFromRangeLastTo.add(kdtMarkingIdDetailsFromRangeLast);
								}
							}
							// The range is added only after both its first and last id details
							// have been attached.
							markingRangeTo.add(kdtMarkingRange);
						}
					}
					
					Collection<Instance> customsAggregatedCodeFrom = Util.getCollection(dtMarking, "DTCustomsAggregatedCode");
					Collection<Instance> customsAggregatedCodeTo = Util.getCollection(kdtMarking, "KDTCustomsAggregatedCode");
					if (customsAggregatedCodeFrom != null && !customsAggregatedCodeFrom.isEmpty()) {
						Short customsAggregatedCodeIndex = Short.valueOf((short) 1);
						for (Instance dtCustomsAggregatedCode : customsAggregatedCodeFrom) {
							Instance kdtCustomsAggregatedCode = ctx.getTypeFactory()
									.getType("KDTCustomsAggregatedCode").newInstance();
							
							Util.set(kdtCustomsAggregatedCode,
									Util.get(dtCustomsAggregatedCode, "aggregatedCode"), "aggregatedCode");

							Short idx2 = customsAggregatedCodeIndex;
							customsAggregatedCodeIndex = Short.valueOf((short) (customsAggregatedCodeIndex.shortValue() + 1));
							Util.set(kdtCustomsAggregatedCode, idx2, "sortIndex");
							customsAggregatedCodeTo.add(kdtCustomsAggregatedCode);
						}
					}
					
					commonMarkingTo.add(kdtMarking);
				}
			}
		}

		if (Util.get(from, "customCost") != null) {
			// The header cost becomes the old header cost plus the summed ware deltas. Example:
			// 1000 with deltas +4.50 and -1.20 gives 1003.30. It is left unchanged when the source
			// header has no cost.
			Util.set(to, Double.valueOf(delta.add(new BigDecimal(Util.get(from, "customCost")+"")).doubleValue()), "customCost");
		}

		// первый товар не выбран: платеж 1010 первого товара переносим в первый товар результата
		if (wares.iterator().hasNext() && !set.contains(Util.get(wares.iterator().next(), "wareIndex"))) {
			// Copying the payment needs at least one target ware to attach it to.
			if (waresTo.size() > 0) {
				Instance firstWare = wares.iterator().next();
				Instance firstWareTo = waresTo.iterator().next();
				Collection<Instance> payments = (Collection<Instance>) Util.get(firstWare, "payments");
				// Only the first payment with mode 1010 is copied; break stops at it. Its
				// paymentSum becomes beforeSum.
				for (Instance pay : payments) {
					String modeCode = (String) Util.get(pay, "mode.code");
					if (modeCode != null && modeCode.equals("1010")) {
						Collection<Instance> paymentsTo = (Collection<Instance>) Util.get(firstWareTo, "payments");
						Instance pay1010 = ctx.getTypeFactory().getType("KDTCustomPaymentsCalculation").newInstance();
						Util.set(pay1010, firstWareTo, "ware");
						Util.set(pay1010, to, "declaration");
						Util.set(pay1010, Util.get(pay, "mode.code"), "mode.code");
						Util.set(pay1010, Util.get(pay, "featureCode.code"), "featureCode.code");
						Util.set(pay1010, Util.get(pay, "paymentSum"), "beforeSum");
						
						// A new list is built so that the copied payment comes first, ahead of the
						// payments the target ware already had.
						Collection<Instance> paymentsToRes = new ArrayList<>();
						paymentsToRes.add(pay1010);
						paymentsToRes.addAll(paymentsTo);
						Util.set(firstWareTo, paymentsToRes, "payments");
						// The payment is stored after it has been linked to its ware and
						// declaration and placed in the list.
						pay1010.store();
						break;
					}
				}
			}
		}

		// дата применения ставок берется из regNumA: шесть символов ddMMyy после первого "/"
		if (Util.get(from, "regNumA") != null && ((String)Util.get(from, "regNumA")).indexOf("/") > 0) {
			String res = (String)Util.get(from, "regNumA");
			res = res.substring(res.indexOf("/")+1);
			// The second "/" must come exactly six characters after the first. Example:
			// "A/123456/B" yields "123456". Any other shape leaves applyRateDate unset.
			if (res.indexOf("/") == 6) {
				res = res.substring(0, 6);
				try {
					// SimpleDateFormat is lenient by default, so out-of-range day or month digits
					// roll over into a later date rather than throwing.
					SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
					Util.set(to, sdf.parse(res), "applyRateDate");
				} catch (Exception e) {
					// не дата - дату не заполняем
				}
			}
		}
		
		// The duty rate comes from the first source ware, whether or not that ware was selected.
		if (wares.iterator().hasNext()) {
			Instance firstWare = wares.iterator().next();
			Collection<Instance> payments = (Collection<Instance>) Util.get(firstWare, "payments");
			if (payments != null) {
				for (Instance pay : payments) {
					String modeCode = (String) Util.get(pay, "mode.code");
					Double rate = (Double) Util.get(pay, "rate");
					// The first 1010 payment with a non-null rate wins; later ones are ignored.
					if (modeCode != null && modeCode.equals("1010") && rate != null) {
						// нашли платеж пошлины, запишем ставку в шапку
						Util.set(to, rate, "dutiesCost");
						break;
					}
				}
			}
		}
		
		// переносим таблицу расчета платежей, суммы с одинаковым кодом платежа складываем
		if (Util.instanceOf(from, "DTDeclaration")) {
			Collection<Instance> cdFrom =  (Collection<Instance>) Util.get(from, "calculationDetalis");
			Collection<Instance> cdTo =  (Collection<Instance>) Util.get(to, "calculationDetalis");
			List<String> codeSet = new LinkedList<>();
			// sortIndex counts the merged rows, not the source rows, so row numbers stay
			// consecutive after merging.
			Short sortIndex = 1;
			if (cdFrom != null) {
				
				for (Instance inFrom : cdFrom) {
					String code = (String) Util.get(inFrom, "payment.code");
					// Rows without a payment code are dropped.
					if (code == null || code.equals("")) {
						continue;
					}
					Instance inTo = null;
					// The first row with a given payment code creates the target row and fixes its
					// currency. Later rows with the same code only add to beforeSum; their
					// currency is ignored.
					if (!codeSet.contains(code)) {
						codeSet.add(code);
						PredictableType pt = (PredictableType)Util.getAttributeType(to.getType(), "calculationDetalis");
						inTo = pt.newInstance();
						Util.set(inTo, code, "payment.code");
						Util.set(inTo, Util.get(inFrom, "sum"), "beforeSum");
						Util.set(inTo, Util.get(inFrom, "currency.code"), "currency.code");
						Util.set(inTo, Util.get(inFrom, "currency.code"), "beforeCurrency.code");
						Util.set(inTo, sortIndex, "sortIndex");
						sortIndex++;
						cdTo.add(inTo);
					} else {
						// The row for this code was added to cdTo on its first occurrence, so the
						// search finds it and stops there.
						for (Iterator<Instance> toIterator = cdTo.iterator(); toIterator.hasNext(); ) {
							inTo = toIterator.next();
							if (code.equals(Util.get(inTo, "payment.code"))) {
								break;
							}
						}
						// A null sum is skipped. Otherwise sums add up, e.g. 10.5 then 2.25 gives
						// 12.75.
						if (Util.get(inTo, "beforeSum") == null) {
							Util.set(inTo, Util.get(inFrom, "sum"), "beforeSum");
						} else if (Util.get(inFrom, "sum") != null) {
							Util.set(inTo, MathUtil.add(new BigDecimal(""+Util.get(inTo, "beforeSum")), 
									new BigDecimal(""+Util.get(inFrom, "sum")), 
									CurrencyUtil.getDefaultCurrencyScale(to)).doubleValue(), "beforeSum");
						}
					}
				}
			}
			
			//соберем список способов отсрочки
			Collection<Instance> dpFrom =  (Collection<Instance>) Util.get(from, "DTDelayPayments");
			List<String> dpCodeSet = new LinkedList<>();
			// Delay payment mode codes are collected without duplicates; empty codes are skipped.
			if (dpFrom != null && !dpFrom.isEmpty()) {
				for (Instance dp : dpFrom) {
					String code = (String) Util.get(dp, "PaymentMode.code");
					if (code == null || code.equals("")) {
						continue;
					}
					if (!dpCodeSet.contains(code)) {
						dpCodeSet.add(code);
					} 
				}
			}
			
			// Codes sort as strings, so "9" comes after "10". Example: ["20","10","20"] is stored
			// as "10,20".
			Collections.sort(dpCodeSet);
			Util.set(to, StringUtils.join(dpCodeSet, ','), "DelayPaymentsList");
			// The duties currency is chosen by the declaration date read at the start.
			Util.set(to, CurrencyUtil.getDigitCodeByDate(declarationDate), "dutiesCurrency.code");
		}

		// переносим заполнителя
		convertContactList(from, to, "filler", "DTContactList", "KDTContactList");
	}

	/**
	 * Fills a target of one of the DT kinds from a source carrying transportDetails. Only
	 * transport entries whose sortIndex is in idxList become wares.
	 */
	private void usFromPD(Instance to, Instance from, String idxList,
			Context ctx) throws Exception {
		defaultSet(to);

		// declarant
		setSamefields(from, to, "declarantIdCard.number");
		setSamefields(from, to, "declarantIdCard.numberRB");
		setSamefields(from, to, "declarantIdCard.dateOfGrant");
		setSamefields(from, to, "declarantIdCard.region");
		setSamefields(from, to, "declarantIdCard.city");
		setSamefields(from, to, "declarantIdCard.streetHouse");
		setSamefields(from, to, "declarantIdCard.house");
		setSamefields(from, to, "declarantIdCard.room");

		setSamefields(from, to, "declarantIdCardRegCountry.alpha2");
		setSamefields(from, to, "declarantIdCardRegCountry.short");
		setSamefields(from, to, "declarantIdCardRegCountry.code");

		setSamefields(from, to, "declarantIdentityCard.code");
		setSamefields(from, to, "declarantIdentityCardCountry.alpha2");
		setSamefields(from, to, "declarantIdentityCardCountry.short");
		setSamefields(from, to, "declarantIdentityCardCountry.code");

		// Surname and name must be present, since toString is called on them. A missing middle
		// name leaves a trailing space, so "A" and "B" give "A B ".
		Util.set(
				to,
				Util.get(from, "declarantIdCard.surname").toString()
						+ " "
						+ Util.get(from, "declarantIdCard.name").toString()
						+ " "
						+ (Util.get(from, "declarantIdCard.middleName") != null ? Util
								.get(from, "declarantIdCard.middleName") : ""),
				"declarantIdCard.FIO");

		// filler
		setSamefields(from, to, "fillerDTCertificateNumber.licenseNumber");

		setSamefields(from, to, "fillerDTContractNumber");
		setSamefields(from, to, "fillerDTContractDate");
		setSamefields(from, to, "fillerIdentityCardCountry.alpha2");
		setSamefields(from, to, "fillerIdentityCardCountry.code");
		setSamefields(from, to, "fillerIdentityCardCountry.short");
		setSamefields(from, to, "fillerIdentityCard.code");
		setSamefields(from, to, "filler.number");
		setSamefields(from, to, "filler.dateOfGrant");
		setSamefields(from, to, "filler.surname");
		setSamefields(from, to, "filler.name");
		setSamefields(from, to, "filler.middleName");
		setSamefields(from, to, "filler.position");

		Util.set(to, Util.get(from, "departureCountry.alpha2"),
				"DispatchCountry.alpha2");
		Util.set(to, Util.get(from, "departureCountry.short"),
				"DispatchCountry.short");
		Util.set(to, Util.get(from, "departureCountry.code"),
				"DispatchCountry.code");

		String wareType = "";
		// The first matching check wins, so the specific kinds are tested before DTEDUS and DTUS.
		// If none matches, wareType stays empty.
		if (Util.instanceOf(to, "DTEDUSFL"))
			wareType = "DTEDUSFLWare";
		else if (Util.instanceOf(to, "DTEDUSUL"))
			wareType = "DTEDUSULWare";
		else if (Util.instanceOf(to, "DTUSFL"))
			wareType = "DTUSFLWare";
		else if (Util.instanceOf(to, "DTUSUL"))
			wareType = "DTUSULWare";
		else if (Util.instanceOf(to, "DTEDUS"))
			wareType = "DTEDUSWare";
		else if (Util.instanceOf(to, "DTUS"))
			wareType = "DTUSWare";

		List<String> selectedWares = parseRange(idxList);
		Set<Short> set = collect(selectedWares);
		Collection<Instance> transportDetails = (Collection<Instance>) Util
				.get(from, "transportDetails");
		Collection<Instance> waresTo = (Collection<Instance>) Util.get(to,
				"wares");
		for (Instance t : transportDetails) {

			// The set holds Short values, so a sortIndex stored as any other number type never
			// matches and the entry is skipped.
			if (set.contains(Util.get(t, "sortIndex"))) {
				Instance wareTo = ctx.getTypeFactory().getType(wareType)
						.newInstance();
				Util.set(wareTo, Util.get(t, "vin"), "utAutoVin");
				Util.set(wareTo, Util.get(t, "MarkiTSCode.name"), "utAutoMark");
				Util.set(wareTo, Util.get(t, "modelName"), "utAutoModel");
				// engineVolumeQuanity must be present and numeric, because it is parsed through
				// its string form.
				Util.set(wareTo,
						new Double(Util.get(t, "engineVolumeQuanity").toString()),
						"quantity");
				Util.set(wareTo, "111", "unit.code");
				Util.set(wareTo, "СМ3", "unit.short");
				Util.set(wareTo, Util.get(t, "manufactureDate"),
						"utAutoDateIssue");
				waresTo.add(wareTo);
			}

		}
		// Stores every ware in the collection, including any that were there before this call.
		for (Instance w : waresTo) {
			w.store();
		}

	}

	/**
	 * Fills a target carrying transportDetails from a declaration, turning each selected ware (by
	 * wareIndex) into one PDTransportDetails entry.
	 */
	private void pdFromUs(Instance to, Instance from, String idxList,
			Context ctx) throws Exception {
		defaultSet(to);

		Util.set(to, "BY", "destinationCountry.alpha2");
		Util.set(to, "112", "destinationCountry.code");
		Util.set(to, "БЕЛАРУСЬ", "destinationCountry.short");

		setSamefields(from, to, "outNumber");

		// declarant
		setSamefields(from, to, "declarantIdCard.number");
		setSamefields(from, to, "declarantIdCard.numberRB");
		setSamefields(from, to, "declarantIdCard.dateOfGrant");
		setSamefields(from, to, "declarantIdCard.region");
		setSamefields(from, to, "declarantIdCard.city");
		setSamefields(from, to, "declarantIdCard.streetHouse");
		setSamefields(from, to, "declarantIdCard.house");
		setSamefields(from, to, "declarantIdCard.room");

		setSamefields(from, to, "declarantIdCardRegCountry.alpha2");
		setSamefields(from, to, "declarantIdCardRegCountry.short");
		setSamefields(from, to, "declarantIdCardRegCountry.code");

		setSamefields(from, to, "declarantIdentityCard.code");
		setSamefields(from, to, "declarantIdentityCardCountry.alpha2");
		setSamefields(from, to, "declarantIdentityCardCountry.short");
		setSamefields(from, to, "declarantIdentityCardCountry.code");

		if (Util.get(from, "declarantIdCard.FIO") != null) {
			String[] fio = Util.get(from, "declarantIdCard.FIO").toString()
					.split(" ");
			// Only a two- or three-part FIO is split. Any other count, including extra parts from
			// doubled spaces, leaves the name fields unset.
			if (fio.length == 2) {
				Util.set(to, fio[0], "declarantIdCard.surname");
				Util.set(to, fio[1], "declarantIdCard.name");
			} else if (fio.length == 3) {
				Util.set(to, fio[0], "declarantIdCard.surname");
				Util.set(to, fio[1], "declarantIdCard.name");
				Util.set(to, fio[2], "declarantIdCard.middleName");
			}
		}

		// filler
		setSamefields(from, to, "fillerDTCertificateNumber.licenseNumber");
		setSamefields(from, to, "fillerDTContractNumber");
		setSamefields(from, to, "fillerDTContractDate");
		// The certificate country is taken from the declarant's identity card country, not from a
		// filler field.
		Util.set(to, Util.get(from, "declarantIdentityCardCountry.code"),
				"fillerDTCercificateCountry.code");
		Util.set(to, Util.get(from, "declarantIdentityCardCountry.alpha2"),
				"fillerDTCercificateCountry.alpha2");
		Util.set(to, Util.get(from, "declarantIdentityCardCountry.short"),
				"fillerDTCercificateCountry.short");
		setSamefields(from, to, "fillerIdentityCardCountry.alpha2");
		setSamefields(from, to, "fillerIdentityCardCountry.code");
		setSamefields(from, to, "fillerIdentityCardCountry.short");

		setSamefields(from, to, "fillerIdentityCard.code");
		setSamefields(from, to, "filler.number");
		setSamefields(from, to, "filler.dateOfGrant");
		setSamefields(from, to, "filler.surname");
		setSamefields(from, to, "filler.name");
		setSamefields(from, to, "filler.middleName");
		setSamefields(from, to, "filler.position");
		Util.set(to, "11004", "fillerDocument.code");
		Util.set(to, Util.get(from, "filler.prDocNumber"),
				"filler.prDocNumber");
		Util.set(to, Util.get(from, "filler.prDocDate"), "filler.prDocDate");

		Util.set(to, Util.get(from, "DispatchCountry.alpha2"),
				"departureCountry.alpha2");
		Util.set(to, Util.get(from, "DispatchCountry.short"),
				"departureCountry.short");
		Util.set(to, Util.get(from, "DispatchCountry.code"),
				"departureCountry.code");
		Util.set(to, "1", "transportTransferPurposeCode");
		List<String> selectedWares = parseRange(idxList);
		Set<Short> set = collect(selectedWares);
		Collection<Instance> transportDetails = (Collection<Instance>) Util
				.get(to, "transportDetails");
		Collection<Instance> waresTo = (Collection<Instance>) Util.get(from,
				"wares");
		for (Instance w : waresTo) {
			// For these two ware kinds quantity is copied only when present. In the other branch
			// it is copied as it is.
			if ((Util.instanceOf(w, "DTEDUSULWare") || Util.instanceOf(w,
					"DTUSULWare"))) {
				if (set.contains(Util.get(w, "wareIndex"))) {
					Instance transportDetail = ctx.getTypeFactory()
							.getType("PDTransportDetails").newInstance();
					Util.set(transportDetail, Util.get(w, "utAutoVin"), "vin");
					Util.set(transportDetail, Util.get(w, "utAutoMark"),
							"MarkiTSCode.name");
					Util.set(transportDetail, Util.get(w, "utAutoModel"),
							"modelName");
					Util.set(transportDetail, Util.get(w, "utAutoDateIssue"),
							"manufactureDate");
					Util.set(transportDetail, "30", "transportCode");
					Util.set(transportDetail, "BN", "transportIdentifier");
					if (Util.get(w, "quantity") != null)
						Util.set(transportDetail, Util.get(w, "quantity"),
								"engineVolumeQuanity");
					Util.set(transportDetail, Util.get(w, "manufactureDate"),
							"utAutoDateIssue");
					transportDetails.add(transportDetail);
				}
			} else {
				if (set.contains(Util.get(w, "wareIndex"))) {
					Instance transportDetail = ctx.getTypeFactory()
							.getType("PDTransportDetails").newInstance();
					Util.set(transportDetail, Util.get(w, "utAutoVin"), "vin");
					Util.set(transportDetail, Util.get(w, "utAutoMark"),
							"MarkiTSCode.name");
					Util.set(transportDetail, Util.get(w, "utAutoModel"),
							"modelName");
					Util.set(transportDetail, "BN", "transportIdentifier");
					Util.set(transportDetail, "30", "transportCode");
					Util.set(transportDetail, Util.get(w, "quantity"),
							"engineVolumeQuanity");
					Util.set(transportDetail, Util.get(w, "manufactureDate"),
							"utAutoDateIssue");
					Util.set(transportDetail,
							Util.get(w, "utAutoDateIssue"),
							"manufactureDate");
					transportDetails.add(transportDetail);
				}
			}
		}
		// Stores every transport entry, including any that were there before this call.
		for (Instance t : transportDetails)
			t.store();

	}

	/**
	 * Sets the delivery customs code and name from the "09013" documents of the first ware whose
	 * wareIndex is selected. Later matching documents of that ware overwrite earlier ones.
	 */
	private void defineDeliveryCustoms(Instance to, Instance from, String idxList) {
		List<String> selectedWares = parseRange(idxList);
		Set<Short> set = collect(selectedWares);
		Collection<Instance> waresFrom = (Collection<Instance>) Util.get(from,
				"wares");
		for (Instance w : waresFrom) {
			if (!set.contains(Util.get(w, "wareIndex")))
				continue;
			Collection<Instance> docs = (Collection<Instance>) Util.get(w,
					"DTPresentedDocument");
			if (docs != null)
				for (Instance doc : docs) {
					if (Util.isEquals(doc, "PrDocumentModeCode.code", "09013")) {
						String number = (String) Util.get(doc,
								"prDocumentNumber");
						if (number == null)
							continue;
						int slashPos = number.indexOf('/');
						String customsCode = "";
						// With either three-character prefix, that prefix is dropped and five
						// characters must remain before the slash, e.g. "11212345/..." gives
						// "12345". Without it, exactly eight characters are needed, e.g.
						// "06011000/..." gives "06011000".
						if (number.startsWith("112")
								|| number.startsWith("398")) {
							customsCode = number.substring(3,
									slashPos > -1 ? slashPos : number.length());
							if (customsCode.length() != 5)
								continue;
						} else {
							customsCode = number.substring(0,
									slashPos > -1 ? slashPos : number.length());
							if (customsCode.length() != 8)
								continue;
						}
						String customsName = getCustomsName(ctx.getTypeFactory().getType("CommonBorderCustomsClassifier"),
								customsCode);

						// An empty name means the lookup found no single match, and then neither
						// field is set.
						if (!"".equals(customsName)) {
							Util.set(to, customsCode, "deliveryCustomsCode");
							Util.set(
									to,
									customsName.length() > 40 ? customsName
											.substring(0, 40) : customsName,
									"deliveryCustomsName");
						}
					}

				}
			// Only the first selected ware is examined, whether or not it yielded a code.
			break;
		}
	}

	/**
	 * Entries that are not whole numbers or fall outside the short range are skipped, so "5", "x"
	 * and "40000" give {5}. A null list gives an empty set.
	 */
	private Set<Short> collect(List<String> iid) {
		Set<Short> set = new HashSet<Short>();
		if (iid == null)
			return set;
		for (String id : iid) {
			try {
				set.add(Short.parseShort(id));
			} catch (NumberFormatException e) {
			}
		}
		return set;
	}

	/**
	 * Same as collect but for long values. Entries that do not parse are skipped.
	 */
	private Set<Long> collectLong(List<String> iid) {
		Set<Long> set = new HashSet<Long>();
		if (iid == null)
			return set;
		for (String id : iid) {
			try {
				set.add(Long.parseLong(id));
			} catch (NumberFormatException e) {
			}
		}
		return set;
	}

	private boolean isFill(Instance ware) {
		// True only when cost and exchange are present and non-zero, quantity is above zero, and
		// both codes are non-empty. The numeric fields must hold Double values for the casts to
		// succeed.
		if ((Double) Util.get(ware, "corAssessedCost.cost") != null
				&& !new Double(0.0).equals(Util.get(ware,
						"corAssessedCost.cost"))
				&& (String) Util.get(ware, "corCurrency.code") != null
				&& !"".equals(Util.get(ware, "corCurrency.code"))
				&& ((Double) Util.get(ware, "corCurrencyExchange.currency") != null)
				&& !new Double(0.0).equals(Util.get(ware,
						"corCurrencyExchange.currency"))
				&& ((Double) Util.get(ware, "corAssessedQuantity") != null) && ((Double) Util
				.get(ware, "corAssessedQuantity")) > new Double(0.0)
				&& (String) Util.get(ware, "corUnit.code") != null
				&& !"".equals(Util.get(ware, "corUnit.code")))
			return true;
		else
			return false;

	}

	/**
	 * The first unit field equal to corUnit.code decides the result, and "166" is tested before
	 * unit and unitExcise. corUnit.code must not be null. "" means no match.
	 */
	private String findSameUnit(Instance ware) {
		if (Util.get(ware, "corUnit.code")
				.equals(Util.get(ware, "unitDue.code")))
			return "dueQuantity";
		else if (Util.get(ware, "corUnit.code").equals(
				Util.get(ware, "unitAdd.code")))
			return "unitAmount";
		else if ("166".equals(Util.get(ware, "corUnit.code")))
			return "netWeight";
		else if (Util.get(ware, "corUnit.code").equals(
				Util.get(ware, "unit.code")))
			return "quantity";
		else if (Util.get(ware, "corUnit.code").equals(
				Util.get(ware, "unitExcise.code")))
			return "exciseQuantity";
		else
			return "";

	}

	/**
	 * Each value goes through its string form, so Double 0.1 and 0.2 sum to exactly 0.3. Null
	 * properties are skipped, and none present gives zero.
	 */
	private BigDecimal sumProperties(String[] allProperties, Instance ware) {
		BigDecimal res = BigDecimal.ZERO;
		for (String property : allProperties) {
			Object number = Util.get(ware, property);
			if (number != null) {
				res = res.add(new BigDecimal(number.toString()));
			}
		}
		return res;
	}

	/**
	 * Maps a property name returned by findSameUnit to its unit field prefix. Unknown names give
	 * "".
	 */
	private String findUnit(String name) {
		if (name.equals("dueQuantity"))
			return "unitDue";
		else if (name.equals("unitAmount"))
			return "unitAdd";
		else if (name.equals("netWeight"))
			return "net";
		else if (name.equals("quantity"))
			return "unit";
		else if (name.equals("exciseQuantity"))
			return "unitExcise";
		else
			return "";

	}

	/**
	 * This lookup and the three below return the name only when exactly one classifier entry
	 * matches. Zero or several matches give "".
	 */
	private String setOrgNameBylicenseNumber(Context ctx, String licenseNumber) {
		Type type = ctx.getTypeFactory().getType("AgentClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, licenseNumber, "licenseNumber");
		Util.set(ex, null, "name");
		// Both dates are the current date, passed as the bounds for the OnOff filter.
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample(
				"OnOff", ex).getInstances();
		if (col.size() == 1) {
			return (String) Util.get(col.iterator().next(), "name");
		} else {
			return "";
		}
	}

	private String setDocNameByDocCode(Context ctx, String docCode) {
		Type type = ctx.getTypeFactory().getType("DocumentTypeClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, docCode, "code");
		Util.set(ex, null, "name");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample(
				"OnOff", ex).getInstances();
		if (col.size() == 1) {
			return (String) Util.get(col.iterator().next(), "name");
		} else {
			return "";
		}
	}

	private String setFillerIdentyCardCode(Context ctx, String docCode) {
		Type type = ctx.getTypeFactory().getType("DocTypeRBClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, docCode, "code");
		Util.set(ex, null, "name");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample(
				"OnOff", ex).getInstances();
		if (col.size() == 1) {
			return (String) Util.get(col.iterator().next(), "name");
		} else {
			return "";
		}
	}

	private String setCountryShortByCode(Context ctx, String Code) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, Code, "code");
		Util.set(ex, null, "short");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample(
				"OnOff", ex).getInstances();
		if (col.size() == 1) {
			return (String) Util.get(col.iterator().next(),
					"short");
		} else {
			return "";
		}
	}

	private String getCustomsName(final Type type, final String code) {
		Date globalDate = Util.getCurrentDate();

		Instance ex = ctx.getTypeFactory()
				.getType("CommonBorderCustomsClassifier").newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, globalDate, "onDate");
		Util.set(ex, globalDate, "offDate");

		// The filter runs on the type passed in, using the example built from
		// CommonBorderCustomsClassifier.
		Collection<Instance> col = ((PredictableType) type)
				.filterByExample("OnOffEquals", ex).getInstances();
		if (col.size() == 1) {
			return (String) Util.get(col.iterator().next(), "name");
		}
		return "";
	}

	// Converts an EPI declaration into a TDTR-style declaration, copying header, transport,
	// carrier, consignment, ware and guarantee data.
	private void tdtrFromEpi(Instance to, Instance from, List<Instance> waresFrom) throws Exception {
		// Defaults are applied first so that the explicit mappings below take precedence over
		// them.
		defaultSet(to);
		// The declaration date comes from this activity's own date, not from the source
		// declaration.
		Util.set(to,  globalDate, "declarationDate");
		Util.set(to, Util.get(from, "outNumberRequest"), "outNumber");
		Util.set(to, Util.get(from, "arrivalCustomsOffice.code"), "dispatchCustomsOffice.code");
		Util.set(to, Util.get(from, "arrivalCustomsOffice.name"), "dispatchCustomsOffice.name");
		Util.set(to, Util.get(from, "transportKind.code"), "BorderTransport.code");
		Util.set(to, Util.get(from, "containerIndicator"), "containerIndicator");
		setSamefields(from, to, "fillerIdentityCardCountry.code");
		setSamefields(from, to, "fillerIdentityCardCountry.short");
		setSamefields(from, to, "fillerIdentityCardCountry.alpha2");
		setSamefields(from, to, "fillerIdentityCard.code");
		setSamefields(from, to, "filler.number");
		setSamefields(from, to, "filler.dateOfGrant");
		setSamefields(from, to, "filler.dateOfGrantOff");
		setSamefields(from, to, "filler.surname");
		setSamefields(from, to, "filler.name");
		setSamefields(from, to, "filler.middleName");
		setSamefields(from, to, "filler.position");
		setSamefields(from, to, "filler.prDocNumber");
		setSamefields(from, to, "filler.prDocDate");
		setSamefields(from, to, "filler.prDocDateOff");
		setSamefields(from, to, "filler.certificateNumber");
		setSamefields(from, to, "fillerContractNumber");
		setSamefields(from, to, "fillerContractDate");
		setSamefields(from, to, "fillerCertificateNumber.licenseNumber");
		Util.set(to, Util.get(from, "fillerCertificateCountry.code"), "fillerIdCardRegCountry.code");
		Util.set(to, Util.get(from, "fillerCertificateCountry.alpha2"), "fillerIdCardRegCountry.alpha2");
		setSamefields(from, to, "totalCost");
		setSamefields(from, to, "currency.code");
		setSamefields(from, to, "currency.alpha3");
		setSamefields(from, to, "currencyRatio");
		setSamefields(from, to, "currencyExchange.currency");
		setSamefields(from, to, "customCost");
		Collection<Instance> transportsFrom = Util.getCollection(from, "transportDetails");
		// A missing source collection skips this block. When the source collection is present, the
		// target collection is used without a null check.
		if (transportsFrom != null) {
			Collection<Instance> transportsTo = Util.getCollection(to, "TDDATransportMeans");
			for (Instance fromTS : transportsFrom) {
				Instance docTo = ctx.getTypeFactory().getType("TDDATransportMeans")
						.newInstance();
				Util.set(docTo, Util.get(fromTS, "transportDetails.transportIdentifier"),
						"transportRecord.transportIdentifier");
				Util.set(docTo, Util.get(fromTS, "transportDetails.vin"), "transportRecord.vin");
				Util.set(docTo, Util.get(fromTS, "transportNationality.alpha2"),
						"transportMeansNationality.code");
				Util.set(docTo, Util.get(fromTS, "transportType.code"), "TypeTransportCode.code");
				Util.set(docTo, Util.get(fromTS, "transportMark.code"), "MarkiTSCode.code");
				transportsTo.add(docTo);
			}
		}
		Collection<Instance> tdCarriers = Util.getCollection(to, "TDCarrierDetails");
		// A target without a carrier collection gets no carrier at all. Otherwise exactly one
		// carrier is built, taken from header-level source fields.
		if (tdCarriers != null) {
			Type carrierType = ctx.getTypeFactory().getType("TDCarrierDetails");
			Instance newTdCarrier = carrierType.newInstance();
			Util.set(newTdCarrier, Util.get(from, "carrierCountry.alpha2"),
					"carrierOrgRegCountryCode.alpha2");
			Util.set(newTdCarrier, Util.get(from, "carrierCountry.short"),
					"carrierOrgRegCountryCode.short");
			Util.set(newTdCarrier, Util.get(from, "carrierCountry.code"),
					"carrierOrgRegCountryCode.code");
			Util.set(newTdCarrier, Util.get(from, "carrierForeign.uniqueNumber"),
					"carrierForeign.uniqueNumber");
			Util.set(newTdCarrier, Util.get(from, "carrier.name"), "carrier.name");
			Util.set(newTdCarrier, Util.get(from, "carrier.region"), "carrier.region");
			Util.set(newTdCarrier, Util.get(from, "carrier.city"), "carrier.city");
			Util.set(newTdCarrier, Util.get(from, "carrier.streetHouse"), "carrier.streetHouse");
			Util.set(newTdCarrier, Util.get(from, "carrier.house"), "carrier.house");
			Util.set(newTdCarrier, Util.get(from, "carrier.room"), "carrier.room");

			setSamefields(from, newTdCarrier, "carrierIdCard.number");
			setSamefields(from, newTdCarrier, "carrierIdCard.dateOfGrant");
			setSamefields(from, newTdCarrier, "carrierIdCard.FIO");
			setSamefields(from, newTdCarrier, "carrierIdCard.numberRB");
			setSamefields(from, newTdCarrier, "carrierIdCard.postalCode");
			setSamefields(from, newTdCarrier, "carrierIdCard.region");
			setSamefields(from, newTdCarrier, "carrierIdCard.city");
			setSamefields(from, newTdCarrier, "carrierIdCard.streetHouse");
			setSamefields(from, newTdCarrier, "carrierIdCard.house");
			setSamefields(from, newTdCarrier, "carrierIdCard.room");

			setSamefields(from, newTdCarrier, "carrierIdCardRegCountry.code");
			setSamefields(from, newTdCarrier, "carrierIdCardRegCountry.short");
			setSamefields(from, newTdCarrier, "carrierIdCardRegCountry.alpha2");

			// The drivers are copied by attribute name into new target instances.
			Collection<Instance> drivers = Util.getCollection(newTdCarrier, "TDDriverDetails");
			for (Instance driver : Util.getCollection(from, "EpiDriverMainDetails")) {
				Instance driverTo = ctx.getTypeFactory().getType("TDDriverDetails").newInstance();
				Util.copyWithoutRef(driver, driverTo);
				drivers.add(driverTo);
			}
			tdCarriers.add(newTdCarrier);
		}

		// This collection is fetched once, outside the consignment loop, so identification means
		// from every consignment accumulate in it.
		Collection<Instance> tdCustomsIdentificationMeans = Util.getCollection(to,
				"TDCustomsIdentificationMeans");
		Collection<Instance> consigmentFrom = Util.getCollection(from,
				"wareMainConsignment");
		if (consigmentFrom != null) {
			// Each consignment writes the same header fields on the target. With several
			// consignments, values from a later one are written over those of an earlier one.
			for (Instance fromEPI : consigmentFrom) {
				Util.set(to, Util.get(fromEPI, "stampDeviceId"), "sealNumber");
				Util.set(to, Util.get(fromEPI, "stampQuantity"), "sealQuantity");
				Integer documentsQuantity = (Integer) Util.get(fromEPI, "documentsQuantity");
				Integer documentPageQuantity = (Integer) Util.get(fromEPI, "documentPageQuantity");
				Integer goodsQuantity = (Integer) Util.get(fromEPI, "goodsQuantity");
				if (documentsQuantity != null) {
					// shortValue keeps only the low 16 bits of the Integer, so counts above 32767
					// wrap. For example, 40000 becomes -25536. The same narrowing applies to
					// specListCount and wareAmount below.
					Util.set(to, documentsQuantity.shortValue(), "specificationCount");
				}
				if (documentPageQuantity != null) {
					Util.set(to, documentPageQuantity.shortValue(), "specListCount");
				}
				if (goodsQuantity != null) {
					Util.set(to, goodsQuantity.shortValue(), "wareAmount");
				}
				Util.set(to, Util.get(fromEPI, "placeQuantity"), "placeCount");
				Util.set(to, Util.get(fromEPI, "customControlZone"), "deliveryNumberCustomsZone");
				Util.set(to, Util.get(fromEPI, "registrationNumber.licenseNumber"),
						"deliveryOperatorRegistryDocNumber");
				Util.set(to, Util.get(fromEPI, "subjectCountry.code"), "deliveryOperatorCountry.code");
				Util.set(to, Util.get(fromEPI, "subjectCountry.alpha2"), "deliveryOperatorCountry.alpha2");
				Util.set(to, Util.get(fromEPI, "subjectCountry.short"), "deliveryOperatorCountry.short");
				Util.set(to, Util.get(fromEPI, "subjectRegion"), "deliveryOperatorRegion");
				Util.set(to, Util.get(fromEPI, "subjectCity"), "deliveryOperatorCity");
				Util.set(to, Util.get(fromEPI, "subjectStreet"), "deliveryOperatorStreetHouse");
				Util.set(to, Util.get(fromEPI, "subjectHouse"), "deliveryOperatorHouse");
				Util.set(to, Util.get(fromEPI, "subjectRoom"), "deliveryOperatorRoom");

				Collection<Instance> cargoOperationsFrom = Util.getCollection(fromEPI,
						"EpiAutoReloadTransport");
				// Every pass fetches the same target collection, so reload transports from all
				// consignments end up in one list.
				Collection<Instance> tdReloadTransportTo = Util.getCollection(to,
						"TDReloadTransport");
				if (cargoOperationsFrom != null) {
					for (Instance cargoFrom : cargoOperationsFrom) {
						Instance reloadTransportTo = ctx.getTypeFactory()
								.getType("TDReloadTransport").newInstance();
						setSamefields(cargoFrom, reloadTransportTo,
								"ReloadTransportNationality.short");
						setSamefields(cargoFrom, reloadTransportTo,
								"ReloadTransportNationality.alpha2");
						setSamefields(cargoFrom, reloadTransportTo,
								"ReloadTransportNationality.code");
						setSamefields(cargoFrom, reloadTransportTo, "reloadCustomsOffice.code");
						setSamefields(cargoFrom, reloadTransportTo, "reloadCity");
						if (Util.get(cargoFrom, "carrierNumber") != null) {
							// The value is parsed from its string form into a Short. Text that is
							// not an integer, or that falls outside -32768..32767, throws
							// NumberFormatException. That exception is not caught here, so it ends
							// the whole conversion.
							Util.set(reloadTransportTo, new Short(
									Util.get(cargoFrom, "carrierNumber").toString()),
									"carrierSortIndex");
						}
						Util.set(reloadTransportTo, Util.get(cargoFrom, "containerIndicator"),
								"containerIndicator");
						Util.set(reloadTransportTo, Util.get(cargoFrom, "place"), "reloadPlace");
						// As with the driver details, reload transport means are passed over as a
						// whole value rather than rebuilt per element.
						Util.set(reloadTransportTo,
								Util.get(cargoFrom, "EpiAutoReloadTransportMeans"),
								"TDReloadTransportMeans");
						tdReloadTransportTo.add(reloadTransportTo);
					}
				}
				Collection<Instance> epiCustomsIdentificationMeans = Util.getCollection(fromEPI,
						"EpiCustomsIdentificationMeans");
				if (epiCustomsIdentificationMeans != null) {
					for (Instance identification : epiCustomsIdentificationMeans) {
						Instance identificatoinTo = ctx.getTypeFactory()
								.getType("TDCustomsIdentificationMeans").newInstance();
						setSamefields(identification, identificatoinTo, "kindCode.code");
						setSamefields(identification, identificatoinTo, "sealQuantity");
						setSamefields(identification, identificatoinTo, "sealNumber");
						tdCustomsIdentificationMeans.add(identificatoinTo);
					}
				}
			}
		}
		Collection<Instance> tdWareConsignments = Util.getCollection(to, "wareConsignment");
		// The transit consignment type is the default and is replaced only for the four listed
		// target kinds. The checks run in this order, so a target matching more than one kind gets
		// the type of the first match.
		Instance tdWareConsignment = ctx.getTypeFactory().getType("TDTrWareConsignment")
				.newInstance();
		if (Util.instanceOf(to, "TDVt")) {
			tdWareConsignment = ctx.getTypeFactory().getType("TDVtWareConsignment").newInstance();
		} else if (Util.instanceOf(to, "TDMpoVt")) {
			tdWareConsignment = ctx.getTypeFactory().getType("TDMpoVtWareConsignment")
					.newInstance();
		} else if (Util.instanceOf(to, "TDTs")) {
			tdWareConsignment = ctx.getTypeFactory().getType("TDTsWareConsignment").newInstance();
		} else if (Util.instanceOf(to, "TDMpoTs")) {
			tdWareConsignment = ctx.getTypeFactory().getType("TDMpoTsWareConsignment")
					.newInstance();
		}
		Collection<Instance> waresAutoFrom = Util.getCollection(from, "wareConsignment");
		if (waresAutoFrom != null) {
			ArrayList<Instance> wares = new ArrayList<Instance>(waresAutoFrom);
			// Only the first source ware consignment is converted, and any further ones are
			// ignored. When the source has none, the target consignment created above is never
			// added to the target.
			if (wares.size() > 0) {
				Instance wareAutoFtom = wares.get(0);
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "senderCountry.alpha2"),
						"senderOrgRegCountryCode.alpha2");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "senderCountry.short"),
						"senderOrgRegCountryCode.short");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "senderCountry.code"),
						"senderOrgRegCountryCode.code");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "sender.uniqueNumber"),
						"sender.uniqueNumber");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "sender.name"), "sender.name");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "sender.region"),
						"sender.region");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "sender.city"), "sender.city");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "sender.streetHouse"),
						"sender.streetHouse");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "sender.house"), "sender.house");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "sender.room"), "sender.room");

				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "recipientCountry.alpha2"),
						"recipientOrgRegCountryCode.alpha2");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "recipientCountry.short"),
						"recipientOrgRegCountryCode.short");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "recipientCountry.code"),
						"recipientOrgRegCountryCode.code");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "recipient.code"),
						"recipient.code");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "recipient.name"),
						"recipient.name");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "recipient.region"),
						"recipient.region");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "recipient.city"),
						"recipient.city");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "recipient.streetHouse"),
						"recipient.streetHouse");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "recipient.house"),
						"recipient.house");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "recipient.room"),
						"recipient.room");

				// The declarant is read from the first ware consignment but is written on the
				// declaration header, not on the consignment.
				setSamefields(wareAutoFtom, to, "declarant.code");
				setSamefields(wareAutoFtom, to, "declarant.name");
				setSamefields(wareAutoFtom, to, "declarant.postalCode");
				setSamefields(wareAutoFtom, to, "declarant.region");
				setSamefields(wareAutoFtom, to, "declarant.city");
				setSamefields(wareAutoFtom, to, "declarant.settlement");
				setSamefields(wareAutoFtom, to, "declarant.streetHouse");
				setSamefields(wareAutoFtom, to, "declarant.house");
				setSamefields(wareAutoFtom, to, "declarant.room");
				setSamefields(wareAutoFtom, to, "declarantForeign.uniqueNumber");

				setSamefields(wareAutoFtom, to, "declarantRegisterDocumentId.code");
				setSamefields(wareAutoFtom, to, "declarantRegistrationNumberId");
				setSamefields(wareAutoFtom, to, "declarantRegistrationCountry.code");
				setSamefields(wareAutoFtom, to, "declarantRegistrationCountry.alpha2");

				setSamefields(wareAutoFtom, to, "declarantAEORegistryKindCode");

				Util.set(to, Util.get(wareAutoFtom, "declarantCountry.alpha2"),
						"declarantOrgRegCountryCode.alpha2");
				Util.set(to, Util.get(wareAutoFtom, "declarantCountry.short"),
						"declarantOrgRegCountryCode.short");
				Util.set(to, Util.get(wareAutoFtom, "declarantCountry.code"),
						"declarantOrgRegCountryCode.code");
				// The source representative becomes the driver on the target consignment.
				Util.set(tdWareConsignment, Util.get(wareAutoFtom,
						"representativeIdentityCardCountry.short"), "driverRegCountry.short");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom,
						"representativeIdentityCardCountry.code"), "driverRegCountry.code");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "representative.number"),
						"driver.number");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "representative.dateOfGrant"),
						"driver.dateOfGrant");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "representative.surname"),
						"driver.surname");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "representative.name"),
						"driver.name");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "representative.middleName"),
						"driver.middleName");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "representative.position"),
						"driver.position");

				// The departure and destination countries are written under the Dispatch and
				// Destination names here. The calls further below write them a second time through
				// setSamefields.
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "departureCountry.alpha2"),
						"DispatchCountry.alpha2");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "departureCountry.code"),
						"DispatchCountry.code");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "departureCountry.short"),
						"DispatchCountry.short");

				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "destinationCountry.alpha2"),
						"DestinationCountry.alpha2");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "destinationCountry.code"),
						"DestinationCountry.code");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "destinationCountry.short"),
						"DestinationCountry.short");

				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "currency.alpha3"),
						"currency.alpha3");
				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "currency.code"), "currency.code");

				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "totalCost"), "totalCost");

				Util.set(tdWareConsignment, Util.get(wareAutoFtom, "customCost"), "customCost");

				setSamefields(wareAutoFtom, tdWareConsignment, "transportDocument.code");
				setSamefields(wareAutoFtom, tdWareConsignment, "transportDocumentDate");
				setSamefields(wareAutoFtom, tdWareConsignment, "customDocRegNumber");
				setSamefields(wareAutoFtom, tdWareConsignment, "departureCountry.code");
				setSamefields(wareAutoFtom, tdWareConsignment, "departureCountry.short");
				setSamefields(wareAutoFtom, tdWareConsignment, "departureCountry.alpha2");
				setSamefields(wareAutoFtom, tdWareConsignment, "destinationCountry.code");
				setSamefields(wareAutoFtom, tdWareConsignment, "destinationCountry.short");
				setSamefields(wareAutoFtom, tdWareConsignment, "destinationCountry.alpha2");
				setSamefields(wareAutoFtom, tdWareConsignment, "placeQuantity");
				setSamefields(wareAutoFtom, tdWareConsignment, "grossWeight");

				Collection<Instance> infoWaresAutoFrom = Util.getCollection(wareAutoFtom, "wares");
				if (infoWaresAutoFrom != null) {
					Collection<Instance> infoWaresTDTo = Util.getCollection(to,
							"wares");
					for (Instance infoFrom : infoWaresAutoFrom) {
						Instance infoTo = ctx.getTypeFactory()
								.getType("TDTrWare").newInstance();
						// Only TDVt targets get their own ware type. Every other target kind,
						// including TDMpoVt, TDTs and TDMpoTs, receives TDTrWare, even though its
						// consignment type differs.
						if (Util.instanceOf(to, "TDVt")) {
							infoTo = ctx.getTypeFactory()
									.getType("TDVtWare")
									.newInstance();
						}
						// The source index fills both the ware number and the ware index.
						Util.set(infoTo, Util.get(infoFrom, "wareIndex"), "wareNum");
						Util.set(infoTo, Util.get(infoFrom, "wareIndex"), "wareIndex");

						Util.set(infoTo, Util.get(infoFrom, "nomenclature.code"),
								"nomenclature.code");
						Util.set(infoTo, Util.get(infoFrom, "isMilitaryProducts"),
								"isMilitaryProducts");

						// A missing description becomes empty text, so the appends and length
						// checks below work on a non-null value.
						String description = (String) Util.get(infoFrom, "description");
						if (description == null) {
							description = "";
						}
						Collection<Instance> descriprions = Util.getCollection(infoFrom,
								"descriptions");
						// Appends the extra descriptions, then caps the text at 1000 characters
						for (Instance descr : descriprions) {
							// The length is checked before each append, not after, so a single
							// long extra description can push the text past the limit. For
							// example, 998 characters plus "; " and a 500-character entry gives
							// 1500 characters, which the cap below then reduces.
							if (description.length() < 999) {
								description += "; "
										+ (String) Util.get(descr, "description");
							}
						}
						// This cap is what enforces the limit. The loop above only stops further
						// appends once the text reaches 999 characters. In the example above, the
						// 1500 characters are cut to the first 1000, so the tail of the last entry
						// is dropped.
						if (description.length() > 1000) {
							description = description.substring(0, 1000);
						}
						Util.set(infoTo, description, "description");

						Collection<Instance> epiPackages = Util.getCollection(infoFrom,
								"EpiPackagePalletDetails");
						Collection<Instance> tdPackages = Util.getCollection(infoTo,
								"TDPackagePalletDetails");
						if (epiPackages != null && !epiPackages.isEmpty()) {
							for (Instance epiPackage : epiPackages) {
								Instance tdPackage = ctx.getTypeFactory()
										.getType("TDPackagePalletDetails")
										.newInstance();
								Util.set(tdPackage, Util.get(epiPackage, "packageQuantity"),
										"packageQuantity");
								Util.set(tdPackage,
										Util.get(epiPackage, "packageKindCode.code"),
										"packageKindCode.code");
								Util.set(tdPackage, Util.get(epiPackage, "sortIndex"),
										"sortIndex");
								tdPackages.add(tdPackage);
							}
						}
						// The source place count goes to the target field spelled pakageQuantity,
						// and the target field name must stay exactly as written.
						Util.set(infoTo, Util.get(infoFrom, "placeQuantity"), "pakageQuantity");
						Util.set(infoTo, Util.get(infoFrom, "packaging"), "packageAvailabilityCode");
						Util.set(infoTo, Util.get(infoFrom, "unitAmount"), "unitAmount");
						Util.set(infoTo, Util.get(infoFrom, "unitAdd.code"), "unitAdd.code");
						Util.set(infoTo, Util.get(infoFrom, "unitAdd.short"), "unitAdd.short");
						Util.set(infoTo, Util.get(infoFrom, "quantity"), "quantity");
						Util.set(infoTo, Util.get(infoFrom, "unit.code"), "unit.code");
						Util.set(infoTo, Util.get(infoFrom, "unit.short"), "unit.short");
						Util.set(infoTo, Util.get(infoFrom, "exciseQuantity"), "exciseQuantity");
						Util.set(infoTo, Util.get(infoFrom, "unitExcise.code"), "unitExcise.code");
						Util.set(infoTo, Util.get(infoFrom, "unitExcise.short"), "unitExcise.short");
						Util.set(infoTo, Util.get(infoFrom, "dueQuantity"), "dueQuantity");
						Util.set(infoTo, Util.get(infoFrom, "unitDue.code"), "unitDue.code");
						Util.set(infoTo, Util.get(infoFrom, "unitDue.short"), "unitDue.short");
						Util.set(infoTo, Util.get(infoFrom, "grossWeight"), "grossWeight");
						Util.set(infoTo, Util.get(infoFrom, "invoiceCost"), "invoiceCost");
						Util.set(infoTo, Util.get(infoFrom, "currencyCode.alpha3"),
								"currencyCode.alpha3");
						Util.set(infoTo, Util.get(infoFrom, "currencyCode.code"),
								"currencyCode.code");
						Util.set(infoTo, Util.get(infoFrom, "customCost"), "customCost");
						Util.set(infoTo, Util.get(infoFrom, "contractSum"), "contractSum");
						Util.set(infoTo, Util.get(infoFrom, "contractCurrency.alpha3"),
								"contractCurrency.alpha3");
						Collection<Instance> additionalsFrom = Util.getCollection(infoFrom,
								"additionalDocuments");
						if (additionalsFrom != null) {
							Collection<Instance> additionalsTo = Util.getCollection(infoTo,
									"TDPresentedDocument");
							for (Instance additionalFrom : additionalsFrom) {
								Instance additionalTo = ctx.getTypeFactory()
										.getType("TDPresentedDocument")
										.newInstance();
								Util.set(additionalTo,
										Util.get(additionalFrom, "PrDocumentModeCode.code"),
										"PrDocumentModeCode.code");
								Util.set(additionalTo,
										Util.get(additionalFrom, "prDocumentNumber"),
										"prDocumentNumber");
								Util.set(additionalTo, Util.get(additionalFrom, "prDocumentDate"),
										"prDocumentDate");
								additionalsTo.add(additionalTo);
							}
						}
						Collection<Instance> precedingsFrom = Util.getCollection(infoFrom,
								"precedingDocuments");
						if (precedingsFrom != null) {
							Collection<Instance> precedingsTo = Util.getCollection(infoTo,
									"TDPrecedingDocument");
							for (Instance precedingFrom : precedingsFrom) {
								Instance precedingTo = ctx.getTypeFactory()
										.getType("TDPrecedingDocument")
										.newInstance();
								Util.set(precedingTo, Util.get(precedingFrom, "kind.code"),
										"kind.code");
								Util.set(precedingTo,
										Util.get(precedingFrom, "precedingDocumentNumber"),
										"precedingDocumentNumber");
								Util.set(precedingTo,
										Util.get(precedingFrom, "precedingDocumentDate"),
										"precedingDocumentDate");
								precedingsTo.add(precedingTo);
							}
						}
						Collection<Instance> containersFrom = Util.getCollection(infoFrom,
								"containers");
						if (containersFrom != null) {
							Collection<Instance> containersTo = Util.getCollection(infoTo,
									"TDContainerNumber");
							for (Instance containerFrom : containersFrom) {
								Instance containerTo = ctx.getTypeFactory()
										.getType("TDContainerNumber")
										.newInstance();
								Util.set(containerTo,
										Util.get(containerFrom, "containerIdentificaror"),
										"containerIdentificaror");
								containersTo.add(containerTo);
							}
						}

						Collection<Instance> paymentsFrom = Util.getCollection(infoFrom,
								"payments");
						if (paymentsFrom != null) {
							Collection<Instance> paymentsTo = Util.getCollection(infoTo,
									"payments");
							for (Instance paymentFrom : paymentsFrom) {
								Instance paymentTo = ctx.getTypeFactory()
										.getType("TDCustomPaymentsCalculation")
										.newInstance();
								Util.set(paymentTo, Util.get(paymentFrom, "mode.code"),
										"mode.code");
								Util.set(paymentTo, Util.get(paymentFrom, "basis"), "basis");
								Util.set(paymentTo, Util.get(paymentFrom, "rate"), "rate");
								Util.set(paymentTo, Util.get(paymentFrom, "rate2"), "rate2");
								Util.set(paymentTo, Util.get(paymentFrom, "unit"), "unit");
								Util.set(paymentTo, Util.get(paymentFrom, "paymentSum"),
										"paymentSum");
								Util.set(paymentTo,
										Util.get(paymentFrom, "PaymentCurrencyCode.code"),
										"PaymentCurrencyCode.code");
								Util.set(paymentTo, Util.get(paymentFrom, "featureCode.code"),
										"featureCode.code");
								Util.set(paymentTo, Util.get(paymentFrom, "currency.code"),
										"currency.code");
								Util.set(paymentTo, Util.get(paymentFrom, "groupPayment"),
										"groupPayment");
								Util.set(paymentTo, Util.get(paymentFrom, "specificType"),
										"specificType");
								Util.set(paymentTo, Util.get(paymentFrom, "exemption"),
										"exemption");
								Util.set(paymentTo, Util.get(paymentFrom, "condition"),
										"condition");
								paymentsTo.add(paymentTo);
							}
						}

						infoWaresTDTo.add(infoTo);

					}
				}

				// The consignment is added once, after all of its wares have been added to the
				// declaration's own wares collection.
				tdWareConsignments.add(tdWareConsignment);
			}
		}
		// Guarantee fields are renamed on the way: cost becomes guaranteeAmount, certificate
		// becomes DocNumber, subjectName becomes escortPerson and subjectCode becomes
		// guaranteeUNP.
		Collection<Instance> guaranteesFrom = Util.getCollection(from, "guarantees");
		if (guaranteesFrom != null) {
			Collection<Instance> guaranteesTo = Util.getCollection(to, "TDGuarantee");
			for (Instance guaranteeFrom : guaranteesFrom) {
				Instance guaranteeTo = ctx.getTypeFactory().getType("TDGuarantee").newInstance();
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "measure.code"), "measure.code");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "cost"), "guaranteeAmount");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "certificate"), "DocNumber");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "subjectName"), "escortPerson");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "subjectCode"), "guaranteeUNP");
				Util.set(guaranteeTo, Util.get(guaranteeFrom, "bank.code"), "bank.code");
				guaranteesTo.add(guaranteeTo);
			}
		}
	}


	/**
	 * Copies header fields, then picks the sender and the type short name by declaration kind. It
	 * then turns each entry of documents into an EADDocument linked back to to. The DTDeclaration
	 * branch is tested first, so a type matching several kinds takes its rules.
	 */
	private void ead(Instance to, Instance from, List<Instance> documents) {

		Util.set(to, Util.get(from, "declarationDate"), "declarationDate");
		Util.set(to, Util.get(from, "outNumber"), "outNumber");
		// A null regNumA is skipped, so a value already on to is kept.
		if (Util.get(from, "regNumA") != null) {
			Util.set(to, Util.get(from, "regNumA"), "regNumA");
		}

		if (Util.instanceOf(from, "DTDeclaration")) {

			Util.set(to, setDocTypeEad(from), "typeDecl.shortName");

			Util.set(to, Util.get(from, "declarant.code"), "sender.code");
			Util.set(to, Util.get(from, "declarant.name"), "sender.name");

		} else if (Util.instanceOf(from, "VDTDeclaration")) {

			Util.set(to, Util.get(from, "declarant.code"), "sender.code");
			Util.set(to, Util.get(from, "declarant.name"), "sender.name");

			Util.set(to, "ZVT", "typeDecl.shortName");

		} else if (Util.instanceOf(from, "EpiDeclaration") && !from.getName().equals("EpiRailwayDeclaration")) {

			Util.set(to, Util.get(from, "declarant.code"), "sender.code");
			Util.set(to, Util.get(from, "declarant.name"), "sender.name");

			Util.set(to, "PIAT", "typeDecl.shortName");

		}else if (Util.instanceOf(from, "EpiDeclaration") && from.getName().equals("EpiRailwayDeclaration")) {

            Util.set(to, Util.get(from, "declarant.code"), "sender.code");
            Util.set(to, Util.get(from, "declarant.name"), "sender.name");

            Util.set(to, "PIRW", "typeDecl.shortName");

        } else if(Util.instanceOf(from, "STDeclaration")){

			// STDeclaration takes the sender from sender, not declarant.
			Util.set(to, Util.get(from, "sender.code"), "sender.code");
			Util.set(to, Util.get(from, "sender.name"), "sender.name");

			Util.set(to, "SD", "typeDecl.shortName");

		}

		Collection<Instance> documentsTo = Util.getCollection(to, "documents");

		// This also covers EpiRailwayDeclaration, since it is tested as an EpiDeclaration; its
		// documents get graph 44 too.
		if (Util.instanceOf(from, "DTDeclaration")
				|| Util.instanceOf(from, "EpiDeclaration")) {
			for (Instance document : documents) {
				Type type = ctx.getTypeFactory().getType("EADDocument");
				Instance docTo = type.newInstance();
				Util.set(docTo, Util.get(document, "PrDocumentModeCode.code"),
						"PrDocumentModeCode.code");
				Util.set(docTo, Util.get(document, "prDocumentNumber"),
						"docNumber");
				Util.set(docTo, Util.get(document, "prDocumentDate"), "docDate");
				Util.set(docTo, true, "docType");
				Util.set(docTo, to, "declaration");
				Util.set(docTo, "44", "graph");
				
				String infoTemp = (String)Util.get(document, "processingInfoTemp");
        		// Only this branch caps wareNumbers: longer text keeps its first 500 characters,
        		// and null or shorter text is copied as is.
        		if (infoTemp != null && !"".equals(infoTemp) && infoTemp.length() > 500){
        			Util.set(docTo, infoTemp.substring(0, 500), "wareNumbers");
        		}
        		else
        			Util.set(docTo, Util.get(document, "processingInfoTemp"),
						"wareNumbers");
        		// The temporary text is cleared on the source document once copied.
        		Util.set(document, null, "processingInfoTemp");
				// sortIndex is 1-based and continues after any existing entries: with 2 documents
				// already present the new one gets 3. It is read before the add below, so indexes
				// rise by one per document; shortValue wraps past 32767.
				Integer sortInt = documentsTo.size() + 1;
				Util.set(docTo, sortInt.shortValue(), "sortIndex");

				documentsTo.add(docTo);
				docTo.store();
			}
		} else if (Util.instanceOf(from, "VDTDeclaration")) {
			for (Instance document : documents) {
				Type type = ctx.getTypeFactory().getType("EADDocument");
				Instance docTo = type.newInstance();
				Util.set(docTo, Util.get(document, "docKindCode.code"),
						"PrDocumentModeCode.code");
				Util.set(docTo, Util.get(document, "docId"), "docNumber");
				Util.set(docTo, Util.get(document, "docCreationDate"),
						"docDate");
				Util.set(docTo, true, "docType");
				Util.set(docTo, to, "declaration");
				Util.set(docTo, "19", "graph");
				Util.set(docTo, Util.get(document, "processingInfoTemp"), "wareNumbers");
				Util.set(document, null, "processingInfoTemp");
				Integer sortInt = documentsTo.size() + 1;
				Util.set(docTo, sortInt.shortValue(), "sortIndex");

				documentsTo.add(docTo);
				docTo.store();
			}
		} else if (Util.instanceOf(from, "STDeclaration")) {
			for (Instance document : documents) {
				Type type = ctx.getTypeFactory().getType("EADDocument");
				Instance docTo = type.newInstance();
				Util.set(docTo, Util.get(document, "PrDocumentModeCode.code"),
						"PrDocumentModeCode.code");
				Util.set(docTo, Util.get(document, "prDocumentNumber"),
						"docNumber");
				Util.set(docTo, Util.get(document, "prDocumentDate"), "docDate");
				Util.set(docTo, true, "docType");
				Util.set(docTo, to, "declaration");
				Util.set(docTo, "22", "graph");
				Util.set(docTo, Util.get(document, "processingInfoTemp"), "wareNumbers");
				Util.set(document, null, "processingInfoTemp");
				Integer sortInt = documentsTo.size() + 1;
				Util.set(docTo, sortInt.shortValue(), "sortIndex");

				documentsTo.add(docTo);
				docTo.store();
			}
		}
	}

	/**
	 * Any declaration other than DTDeclaration is typed ZVT here, and the sender always comes from
	 * declarant.
	 */
	private void eadDTIm(Instance to, Instance from) {

		Util.set(to, Util.get(from, "declarationDate"), "declarationDate");
		Util.set(to, Util.get(from, "outNumber"), "outNumber");
		if (Util.get(from, "regNumA") != null) {
			Util.set(to, Util.get(from, "regNumA"), "regNumA");
		}

		if (Util.instanceOf(from, "DTDeclaration")) {
			Util.set(to, setDocTypeEad(from), "typeDecl.shortName");
		}else{

			Util.set(to,"ZVT" , "typeDecl.shortName");

		}

        Util.set(to, Util.get(from, "declarant.code"), "sender.code");
        Util.set(to, Util.get(from, "declarant.name"), "sender.name");

	}

	private void ecOrKec(Instance to, Instance from) throws Exception {
		defaultSet(to);
		to = new ECConversions(to, from, ctx).convert();
	}

	/**
	 * Copies a field of the same name only when the source value is non-null (a field the source
	 * kind does not have counts as null), leaving the target untouched otherwise.
	 */
	private void setSamefields(Instance from, Instance to, String fieldName) {
		if (getIfAvailable(from, fieldName) != null) {
			Util.set(to, Util.get(from, fieldName), fieldName);
		}
	}

	/**
	 * The value at the path, null when the kind of the instance has no such attribute.
	 */
	private Object getIfAvailable(Instance in, String path) {
		return Util.isAvailable(in.getType(), path) ? Util.get(in, path) : null;
	}

	// Looks up the classifier entry valid today; returns its name only when exactly one matches
	private String findDocNameByDocCode(String docCode) {
		Type type = ctx.getTypeFactory().getType("RegistrationTSClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, docCode, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			return (String) Util.get(col.iterator().next(), "name");
		}
		return null;
	}

	// Looks up the country valid today; returns it only when exactly one matches
	private Instance getCountryByAlpha2(Context ctx, String alpha2) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			Instance in = col.iterator().next();
			return in;
		}
		return null;
	}

	/**
	 * Copied unconditionally, so null source values are written too.
	 */
	private void convertForeignUEO(Instance from, Instance to) {
		Util.set(to, Util.get(from, "senderRegNumberForeignUEO"), "senderRegNumberForeignUEO");
		Util.set(to, Util.get(from, "senderUnifiedCountry.alpha2"), "senderUnifiedCountry.alpha2");
		Util.set(to, Util.get(from, "senderUnifiedCountry.short"), "senderUnifiedCountry.short");
		Util.set(to, Util.get(from, "senderUnifiedCountry.code"), "senderUnifiedCountry.code");
	}

	private void ecType1(Instance to, Instance from) throws Exception {
		defaultSet(to);
		ECConversionsType1 conv = new ECConversionsType1(to, from, ctx);
		to = conv.convert();

	}

	/**
	 * When the sign is ЭД, customsProcedure and CustomsMode.code must be non-null, as equals is
	 * called on them. Any other sign or unlisted pair yields DT.
	 */
	private String setDocTypeEad(Instance ins) {
		String custProc = (String) Util.get(ins, "customsProcedure");
		String custModeCode = (String) Util.get(ins, "CustomsMode.code");
		String electronicDoc = (String) Util.get(ins, "ElectronicDocumentSign");
		if ("ЭД".equals(electronicDoc)) {
			if ((custProc.equals("ИМ") || custProc.equals("ЭК"))
					&& custModeCode.equals("00"))
				return "RT";
			else if (custProc.equals("ИМ") && custModeCode.equals("БТ"))
				return "BT";
			else if (custProc.equals("ИВ") && custModeCode.equals("БТ"))
				return "BT";
			else if (custProc.equals("ИМ") && custModeCode.equals("УД"))
				return "UD";
			else if (custProc.equals("ИМ") && custModeCode.equals("УЗ"))
				return "UZ";
			else if (custProc.equals("ИМ") && custModeCode.equals("УС"))
				return "US";
			else if (custProc.equals("ИМ") && custModeCode.equals("УП"))
				return "UP";
			else if (custProc.equals("ИМ") && custModeCode.equals("ЗП"))
				return "ZP";
			else if (custProc.equals("ИМ") && custModeCode.equals("ВВ"))
				return "ZVSTZ";
			else if (custProc.equals("ИМ") && custModeCode.equals("ОТ"))
				return "OT";
			else if (custProc.equals("ЭК") && custModeCode.equals("БТ"))
				return "BT";
			else if (custProc.equals("ЭВ") && custModeCode.equals("ЭВ"))
				return "BT";
			else
				return "DT";

		} else
			return "DT";
	}
}
