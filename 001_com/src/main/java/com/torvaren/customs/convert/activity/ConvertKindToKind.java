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

// Converts declarations from one document kind to another.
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
						waresSpecific = (Instance[])list.toArray(new Instance[0]);
					}else if("dcc1".equals(prefix) ||
							"kdt".equals(prefix) ||
							"kts".equals(prefix)){
						list = new ArrayList();
						waresSpecific = (Instance[])list.toArray(new Instance[0]);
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
		SetUserID.set(to, (Instance)user.getInstance());
	}
	
	private void sd(Instance to, Instance from, String idxList) throws Exception{
		
		defaultSet(to);
		SetSettings.set(ctx.getTypeFactory(), (Instance)user.getInstance(), (HttpServletRequest)request);
		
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
					waresTo.add(wareTo);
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
		SetSettings.set(ctx.getTypeFactory(), (Instance)user.getInstance(), (HttpServletRequest)request);
		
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

}
