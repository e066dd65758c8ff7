package com.torvaren.customs.convert.activity;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.configurator.Instance;
import org.configurator.Type;

public class ConvertKindToKind implements Activity {

	/**
	 * Every target element below is created through this context's type factory, so it must be set
	 * before any conversion runs.
	 */
	private Context ctx = null;
	private Date globalDate;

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

			// The driver details value is passed over as a whole, unlike transports and packages,
			// which are rebuilt element by element as new target instances.
			Util.set(newTdCarrier, Util.get(from, "EpiDriverMainDetails"), "TDDriverDetails");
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
}
