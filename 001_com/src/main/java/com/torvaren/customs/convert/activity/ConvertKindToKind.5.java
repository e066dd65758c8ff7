package com.torvaren.customs.convert.activity;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.configurator.Instance;

public class ConvertKindToKind implements Activity {
	
	/**
	 * Must be set before either conversion method runs; both call it without a check.
	 */
	private Context ctx = null;
	
	/**
	 * Must be set before either conversion method runs; the session settings are read through it.
	 */
	private HttpServletRequest request = null;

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
		Util.set(target, Util.get(source, "declarantOrgRegCountryCode.short"), ".declarantRegCountry.short");//краткое наименование страны по классификатору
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
				Util.set(target, Util.get(wareCon, "declarantCountry.short"), ".declarantRegCountry.short");//краткое наименование страны по классификатору
				Util.set(target, Util.get(wareCon, "declarant.code"), "declarant.code");//идентификационный номер (УНП лица, меняющего статус товаров)
				Util.set(target, Util.get(wareCon, "declarant.name"), "declarant.name");//наименование лица, меняющего статус товаров
				Util.set(target, Util.get(wareCon, "declarant.postalCode"), "declarant.postalCode");//почтовый индекс
				Util.set(target, Util.get(wareCon, "declarant.region"), "declarant.region");//название области
				Util.set(target, Util.get(wareCon, "declarant.city"), "declarant.city");//название города	

				// Street, house and room are joined with spaces and cut to 50 characters. With no
				// room, a trailing space stays: "Lenina" and "12" give "Lenina 12 ".
				StringBuilder streetHouse = new StringBuilder();
				
				
				if (Util.get(wareCon, "declarant.streetHouse")!=null) {
					streetHouse.append(Util.get(wareCon, "declarant.streetHouse")).append(" ");
				}
				if (Util.get(wareCon, "declarant.house")!=null) {
					streetHouse.append(Util.get(wareCon, "declarant.house")).append(" ");
				}
				if (Util.get(wareCon, "declarant.room")!=null) {
					streetHouse.append(Util.get(wareCon, "declarant.room"));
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
	


}
