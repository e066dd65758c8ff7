package com.torvaren.customs.convert.activity;

import com.torvaren.customs.condition.activity.SetCurrentExchange;
import com.torvaren.customs.condition.activity.SetDefaultCurrency;
import com.torvaren.customs.condition.activity.SetRegistrationNumber;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.configurator.Instance;

/**
 * Activity that fills a declaration instance from either an EPI or a VDT source. Both converters
 * use ctx, request and user, which start as null and must be set before either is called.
 */
public class ConvertKindToKind implements Activity {
	
	private Context ctx = null;
	private HttpServletRequest request = null;
	private Form user = null;
	
	/**
	 * Copies an EPI declaration into the target. Only the first main consignment and the first
	 * consignment supply header data, while wares and costs are taken from every consignment. User
	 * details come from the session settings map, which must already be present, or the first get
	 * throws NullPointerException.
	 */
	private void dtFromEPI(Instance to, Instance from) throws Exception {
		
		Map<String,String> settingsMap = (Map<String,String>)request.getSession().getAttribute("_settings_value_");
		String settingsSurname = (String)settingsMap.get("USER_SURNAME");
		String settingsName = (String)settingsMap.get("USER_NAME");
		String settingsMiddlename = (String)settingsMap.get("USER_MIDDLENAME");
		String settingsPosition = (String)settingsMap.get("USER_POSITION");
		String settingsNumber = (String)settingsMap.get("USER_DOCNUMBER");
		String settingsDocDate = (String)settingsMap.get("USER_DOCDATE");
		String settingsPRDocNumber = (String)settingsMap.get("USER_PRDOCNUMBER");
		String settingsPRDocDateOff = (String)settingsMap.get("USER_PRDOCDATEOFF");
		String settingsPrDocDate = (String)settingsMap.get("USER_PRDOCDATE");
		String settingsLicenseNumber = (String)settingsMap.get("AGENT_LICENSE_NUMBER");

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
		Util.set(to, (Util.get(from, "containerIndicator") != null) ? Util.get(from, "containerIndicator") : Boolean.valueOf((boolean)false), "containerIndicator");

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

}
