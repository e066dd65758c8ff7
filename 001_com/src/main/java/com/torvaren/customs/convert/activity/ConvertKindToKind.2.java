package com.torvaren.customs.convert.activity;

import com.torvaren.customs.condition.activity.SetRegistrationNumber;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.condition.activity.SetUniqueKey;
import com.torvaren.customs.condition.activity.SetUserID;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.configurator.Instance;

public class ConvertKindToKind implements Activity {

    private Context ctx = null;
    private HttpServletRequest request = null;
    private Form user = null;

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
				String streetHouse = (String) Util.get(wareCon, type +".streetHouse") + " " + Util.get(wareCon, type +".house") + " " + Util.get(wareCon, type +".room");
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
    	if(Util.get(from, "declarant.streetHouse") != null) addressBuilder.append(Util.get(from, "declarant.streetHouse"));
    	if(Util.get(from, "declarant.house") != null) {
    		if(addressBuilder.length() > 0) addressBuilder.append(", ");
    		addressBuilder.append(Util.get(from, "declarant.house"));
    	}
    	if(Util.get(from, "declarant.room") != null) {
    		if(addressBuilder.length() > 0) addressBuilder.append(", ");
    		addressBuilder.append(Util.get(from, "declarant.room"));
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
    
}
