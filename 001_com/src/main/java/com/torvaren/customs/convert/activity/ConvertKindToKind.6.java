package com.torvaren.customs.convert.activity;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import java.util.Collection;
import java.util.List;
import org.configurator.Instance;

/**
 * Activity that builds a target declaration from a source declaration by copying values path by
 * path with Util.get and Util.set. Child records are recreated as new instances from the context's
 * type factory rather than reused.
 */
public class ConvertKindToKind implements Activity {

	/**
	 * epiFromTd dereferences ctx for every new child instance, so ctx must be assigned before that
	 * method runs.
	 */
	private Context ctx = null;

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
		Util.set(to, Util.get(from, "ДОВЕРЕННОСТЬ"),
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
}
