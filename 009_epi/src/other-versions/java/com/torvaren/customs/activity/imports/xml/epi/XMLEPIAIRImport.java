/*
 * Builds and stores an "EpiAirDeclaration" instance from an XML message of air preliminary
 * information. getInstance unmarshals the stream with JAXB, keeps the context in a field and
 * passes the root to fillDeclaration. fillDeclaration creates the declaration in the shared
 * declaration field and walks the message section by section, and each fill method copies the
 * present values into dotted field paths through Util.set and skips absent sections. Repeating
 * sections (route points, consignments, containers, wares, documents, store items) become child
 * instances, numbered from 1 within their own list, which are added to the owner's collection and
 * stored. Airport and country codes are resolved against classifier types, and their fields are
 * filled only on a single match. ctx must be set before any fill method runs, and each call to
 * getInstance replaces both fields.
 */
package com.torvaren.customs.activity.imports.xml.epi;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.util.ValidationEventCollector;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.SAXException;

import ru.customs.information.customsdocuments.eecr.common._2_0.DocDetailsV4Type;
import ru.customs.information.customsdocuments.eecr.common._2_0.FullNameDetailsType;
import ru.customs.information.customsdocuments.eecr.common._2_0.SubjectAddressDetailsType;
import ru.customs.information.customsdocuments.eecr.common._2_0.TransportMeansRegIdType;
import ru.customs.information.customsdocuments.eecr.common._2_0.UnifiedPhysicalMeasureType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.AirPreliminaryInformationType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.FlightDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.OperatorDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.PIARBorderTransportDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.PIARConsignmentDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.PIARConsignmentItemDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.PIAREntryCheckPointDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.PIARRoutePointDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.PICargoLocationDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.PIPersonOnBoardMainDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.StoreDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_0.StoreItemDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.common._1_0.CargoPackagePalletDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.common._1_0.GoodsMeasureDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.common._1_0.PackagePalletDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.common._1_0.RegisterDocumentIdDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.rwpreliminaryinformation._1_0.CASubjectDetailsV2Type;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.rwpreliminaryinformation._1_0.PIContainerDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.rwpreliminaryinformation._1_0.PIDeclarantDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.rwpreliminaryinformation._1_0.PIPresentedDocDetailsType;

public class XMLEPIAIRImport {

	/**
	 * Context whose type factory supplies every instance and classifier type used here. It is
	 * assigned in getInstance before filling starts, and every helper reads it from this field.
	 */
	private Context ctx;
	/**
	 * Declaration being built by the current getInstance call. Fill methods that take no Instance
	 * argument write straight into it, and wares are also added to its "wares" collection.
	 */
	private Instance declaration;
	
	/**
	 * Returns the filled, stored declaration. Exceptions from unmarshalling propagate to the
	 * caller unchanged.
	 */
	public Instance getInstance(Context ctx, InputStream in)
			throws UJSException, JAXBException, SAXException {
		// The JAXB context is built from the package name of the generated root class, so the
		// unmarshaller knows that package's ObjectFactory mappings.
		Unmarshaller unmarshaller = getUnmarshaller(
				AirPreliminaryInformationType.class.getPackage().getName(), "");
		// The root is expected to come back wrapped in a JAXBElement, and getValue yields the
		// typed message. Any other root object fails here with a ClassCastException.
		AirPreliminaryInformationType air = 
			(AirPreliminaryInformationType) ((JAXBElement<?>) unmarshaller.unmarshal(in)).getValue();
		// ctx must be set before fillDeclaration, because every helper obtains its types through
		// it.
		this.ctx = ctx;
		return fillDeclaration(air);
	}

	/**
	 * A new JAXBContext is created on every call. The ValidationEventCollector records each
	 * validation event and asks to continue, so unmarshalling goes on past recoverable events
	 * instead of stopping at the first one.
	 */
	private Unmarshaller getUnmarshaller(String packageName, String schemaLocation) 
			throws JAXBException, SAXException {
		Unmarshaller unmarshaller = JAXBContext.newInstance(packageName).createUnmarshaller();
		unmarshaller.setEventHandler(new ValidationEventCollector());
		return unmarshaller;
	}
	
	private Instance fillDeclaration(AirPreliminaryInformationType air) {
		// A new declaration replaces any left from an earlier call, so the fill methods below
		// always write into the instance returned for this message.
		declaration = ctx.getTypeFactory().getType("EpiAirDeclaration").newInstance();

		// The declaration date comes from the message's own timestamp, converted through
		// GregorianCalendar to a Date. When that timestamp is missing, the current date is used,
		// so the field is never left empty by this step.
		if (air.getEDocDateTime() != null) {
			Util.set(declaration, air.getEDocDateTime().toGregorianCalendar().getTime(), "declarationDate");
		} else {
			Util.set(declaration, Util.getCurrentDate(), "declarationDate");
		}
		// The declaration is stored after its date is set and before any other field or child row
		// is filled. Later Util.set calls and the children added to its collections are applied to
		// the already stored instance.
		declaration.store();
		Util.set(declaration, air.getEDocIndicatorCode(), "electronicDocSign");
		// Arrival time is read without a presence check, so a missing value goes through
		// parseDateTime and ends up as null.
		Util.set(declaration, parseDateTime(air.getArrivalDateTime()), "checkPointArriveDateTime"); 
		Util.set(declaration, air.isDrugsIndicator(), "narcoticIndicator");
		Util.set(declaration, air.isDangerousGoodsIndicator(), "prohibitedIndicator");
		Util.set(declaration, air.isWeaponIndicator(), "weaponIndicator");
		PIAREntryCheckPointDetailsType piarEntryCheckPointDetails = air.getPIAREntryCheckPointDetails();
		if (piarEntryCheckPointDetails != null) {
			fillPiarEntryCheckPointDetails(piarEntryCheckPointDetails);
		}
		PIDeclarantDetailsType piDeclarantDetails = air.getPIDeclarantDetails();
		if (piDeclarantDetails != null) {
			fillPiDeclarantDetails(piDeclarantDetails);
		}
		PIARBorderTransportDetailsType piarBorderTransportDetails = air.getPIARBorderTransportDetails();
		if (piarBorderTransportDetails != null) {
			fillPiarBorderTransportDetails(piarBorderTransportDetails);
		}
		List<PIARConsignmentDetailsType> piarConsignmentDetails = air.getPIARConsignmentDetails();
		if (piarConsignmentDetails != null && piarConsignmentDetails.size() > 0) {
			fillPiarConsignmentDetails(piarConsignmentDetails);
		}
		// The carrier goes through the same subject helper as the consignment parties. Its
		// taxpayer id therefore lands in "carrier.code", and its address lands under the "carrier"
		// prefix.
		if (air.getPICarrierDetails() != null) {
			fillSubject(declaration, air.getPICarrierDetails(), "carrier");
		}
		StoreDetailsType storeDetails = air.getStoreDetails();
		if (storeDetails != null) {
			fillStoreDetails(storeDetails);
		}
		return declaration;
	}

	/**
	 * Returns the text as "dd.MM.yyyy HH:mm:ss", not as a Date, unlike the other date fields. The
	 * output is formatted in the zone written in the text, so the clock digits are kept as written
	 * and no UTC conversion takes place. Fractional seconds are dropped. Null or malformed input
	 * makes parsing fail. The trace is printed and the field is set to null.
	 */
	private String parseDateTime(String stringDate) {
		try {
			Calendar calendar = DatatypeConverter.parseDateTime(stringDate);
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			format.setTimeZone(calendar.getTimeZone());
			return format.format(calendar.getTime());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void fillPiarEntryCheckPointDetails(
			PIAREntryCheckPointDetailsType piarEntryCheckPointDetails) {
		// Office code and checkpoint name fill the two parts of "arrivalCustomsOffice" directly,
		// without a classifier lookup.
		Util.set(declaration, piarEntryCheckPointDetails.getCustomsOfficeCode(), "arrivalCustomsOffice.code");
		Util.set(declaration, piarEntryCheckPointDetails.getBorderCheckpointName(), "arrivalCustomsOffice.name");
		if (piarEntryCheckPointDetails.getLocationCode() != null) {
			// The airport is resolved through the classifier rather than copied, so the "airport"
			// fields stay empty when the code has no single match.
			setLocationNameByCode(declaration, piarEntryCheckPointDetails.getLocationCode().getValue(), "airport");
		}
	}
	
	/**
	 * Looks up "AirportClassifier" by example. The example carries the code and today's date in
	 * both onDate and offDate and is passed to the "OnOff" filter. On a single match, the
	 * classifier's code and name are copied to name + ".code" and name + ".name", for example
	 * "airportLoading.code".
	 */
	private void setLocationNameByCode(Instance ins, String code, String name) {
		Type type = ctx.getTypeFactory().getType("AirportClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		// The cast requires the classifier type from the factory to be a PredictableType, and any
		// other type fails here with a ClassCastException.
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		// Zero matches or several matches both leave the target fields untouched, with no error,
		// so an ambiguous code is treated like an unknown one.
		if (col.size() == 1) {
			Instance in = col.iterator().next();
			Util.set(ins, Util.get(in, "code"), name + ".code");
			Util.set(ins, Util.get(in, "name"), name + ".name");
		}
	}

	private void fillPiDeclarantDetails(PIDeclarantDetailsType piDeclarantDetails) {
		// The indicator is expected to be present, since its value is read without a null check. A
		// value of 1 only raises "DeclarantEqualFlag" and skips every declarant field, and any
		// other value copies the declarant's name, id, address and registration number.
		if (piDeclarantDetails.isEqualIndicator().intValue() == 1) {
			Util.set(declaration, true, "DeclarantEqualFlag");
		} else {
			Util.set(declaration, piDeclarantDetails.getSubjectBriefName(), "declarant.name");
			Util.set(declaration, piDeclarantDetails.getTaxpayerId(), "declarant.code");
			SubjectAddressDetailsType address = piDeclarantDetails.getSubjectAddressDetails();
			if (address != null) {
				fillAddress(declaration, address, "declarant");
			}
			RegisterDocumentIdDetailsType registerDocumentIdDetails = piDeclarantDetails.getRegisterDocumentIdDetails();
			if (registerDocumentIdDetails != null) {
				// The registration number is stored under "customAgent", not under "declarant".
				Util.set(declaration, registerDocumentIdDetails.getRegistrationNumberId(), "customAgent.licenseNumber");
			}
		}
		
	}

	/**
	 * Copies the address parts under the subject's prefix, so "declarant" gives "declarant.city",
	 * "declarant.house" and so on. The street name goes to ".streetHouse" and the building number
	 * to ".house".
	 */
	private void fillAddress(Instance ins, SubjectAddressDetailsType address, String subjectName) {
		Util.set(ins, address.getRegionName(), subjectName + ".region"); 
		Util.set(ins, address.getCityName(), subjectName + ".city");
		Util.set(ins, address.getStreetName(), subjectName + ".streetHouse");
		Util.set(ins, address.getBuildingNumberId(), subjectName + ".house");
		Util.set(ins, address.getRoomNumberId(), subjectName + ".room");
		if (address.getUnifiedCountryCode() != null) {
			// The country uses its own field group, named by appending "Country" to the prefix, so
			// "operator" gives "operatorCountry.code", "operatorCountry.alpha2" and
			// "operatorCountry.short". It is filled only when the classifier has a single match.
			setCountryByAlpha2(ins, address.getUnifiedCountryCode().getValue(), subjectName + "Country");
		}
	}
	
	/**
	 * Looks up "CountryTSClassifier" by its alpha2 field, using the same today-dated "OnOff"
	 * example as the airport lookup. On a single match it copies the code, alpha2 and short fields
	 * under name. With no match or several matches, nothing is written.
	 */
	private void setCountryByAlpha2(Instance ins, String alpha2, String name) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			Instance in = col.iterator().next();
			Util.set(ins, Util.get(in, "code"), name + ".code");
			Util.set(ins, Util.get(in, "alpha2"), name + ".alpha2");
			Util.set(ins, Util.get(in, "short"), name + ".short");
		}
	}

	private void fillPiarBorderTransportDetails(
			PIARBorderTransportDetailsType piarBorderTransportDetails) {
		Util.set(declaration, piarBorderTransportDetails.isContainerIndicator(), "containerIndicator"); 
		TransportMeansRegIdType transportMeansRegId = piarBorderTransportDetails.getTransportMeansRegId();
		if (transportMeansRegId != null) {
			Util.set(declaration, transportMeansRegId.getValue(), "aircraftInformationRegNumber");
			// The registration country is passed to the lookup without a presence check, and the
			// name "aircraftInformationCountryCode" becomes the prefix of the three copied fields.
			setCountryByAlpha2(declaration, transportMeansRegId.getCountryCode(), "aircraftInformationCountryCode");
		}
		FlightDetailsType flightDetails = piarBorderTransportDetails.getFlightDetails();
		if (flightDetails != null) {
			fillFlightDetails(flightDetails);
		}
		// Departure time is converted even when absent, so a missing value ends up as null.
		Util.set(declaration, parseDateTime(piarBorderTransportDetails.getDepartureDateTime()), "prevPointDepartureDateTime");
		List<PIARRoutePointDetailsType> piItineraryPointDetails = piarBorderTransportDetails.getPIItineraryPointDetails();
		if (piItineraryPointDetails != null && piItineraryPointDetails.size() > 0) {
			fillPiItineraryPointDetails(piItineraryPointDetails);
		}
		OperatorDetailsType operatorDetails = piarBorderTransportDetails.getOperatorDetails();
		if (operatorDetails != null) {
			fillOperatorDetails(operatorDetails);
		}
		// Counts are converted to int only when present, so a missing count leaves the field unset
		// rather than zero.
		if (piarBorderTransportDetails.getCrewQuantity() != null) {
			Util.set(declaration, piarBorderTransportDetails.getCrewQuantity().intValue(), "crewMember");
		}
		if (piarBorderTransportDetails.getPassengersQuantity() != null) {
			Util.set(declaration, piarBorderTransportDetails.getPassengersQuantity().intValue(), "passengers");
		}
		PIPersonOnBoardMainDetailsType piarMasterDetails = piarBorderTransportDetails.getPIARMasterDetails();
		if (piarMasterDetails != null) {
			fillPiarMasterDetails(piarMasterDetails);
		}
	}

	private void fillFlightDetails(FlightDetailsType flightDetails) {
		Util.set(declaration, flightDetails.getAirlineId(), "flightInformationAirlineCode");
		Util.set(declaration, flightDetails.getFlightId(), "flightInformationFlightNumber");
		if (flightDetails.getEventDate() != null) {
			Util.set(declaration, flightDetails.getEventDate().toGregorianCalendar().getTime(), "flightInformationDate");
		}
	}

	/**
	 * Creates one "EpiRouteInfo" row for each itinerary point in document order. Each row's fields
	 * are set before it is added to the declaration's "airRouteInfo" collection and stored.
	 */
	private void fillPiItineraryPointDetails(List<PIARRoutePointDetailsType> piItineraryPointDetails) {
		Collection<Instance> col = Util.getCollection(declaration, "airRouteInfo");
		short sortIndex = 1;
		for (PIARRoutePointDetailsType point : piItineraryPointDetails) {
			Instance info = ctx.getTypeFactory().getType("EpiRouteInfo").newInstance();
			// Post-increment gives the first point 1, then 2, 3 and so on. Points without a
			// location code still get a row and a number, so three points always give indexes 1 to
			// 3, even if no airport resolves.
			Util.set(info, sortIndex++ , "sortIndex");
			if (point.getLocationCode() != null && point.getLocationCode().getValue() != null) {
				setLocationNameByCode(info, point.getLocationCode().getValue(), "airport");
			}
			col.add(info);
			info.store();
		}	
	}

	private void fillOperatorDetails(OperatorDetailsType operatorDetails) {
		// The operator's airline id is kept as a separate identifier next to the taxpayer id in
		// "operator.code".
		Util.set(declaration, operatorDetails.getSubjectBriefName(), "operator.name");
		Util.set(declaration, operatorDetails.getTaxpayerId(), "operator.code");
		SubjectAddressDetailsType address = operatorDetails.getSubjectAddressDetails();
		if (address != null) {
			fillAddress(declaration, address, "operator");
		}
		Util.set(declaration, operatorDetails.getAirlineId(), "operator.identifier");
		
	}

	private void fillPiarMasterDetails(PIPersonOnBoardMainDetailsType piarMasterDetails) {
		FullNameDetailsType fullNameDetails = piarMasterDetails.getFullNameDetails();
		if (fullNameDetails != null) {
			// Only the name parts are copied. When the full name details are absent, the commander
			// fields stay empty.
			Util.set(declaration, fullNameDetails.getFirstName(), "commander.name");
			Util.set(declaration, fullNameDetails.getMiddleName(), "commander.middleName");
			Util.set(declaration, fullNameDetails.getLastName(), "commander.surname");
		}
	}
	
	/**
	 * Creates one "EpiAirConsignment" for each consignment, numbered from 1, and attaches it to
	 * the declaration's "wareConsignment" collection. Each consignment then receives its transport
	 * document, quantities, parties, loading and unloading airports, containers and wares.
	 */
	private void fillPiarConsignmentDetails(List<PIARConsignmentDetailsType> piarConsignmentDetails) {
		Collection<Instance> col = Util.getCollection(declaration, "wareConsignment");
		short sortIndex = 1;
		for (PIARConsignmentDetailsType piarConsignmentDetail : piarConsignmentDetails) {
			Instance  wareConsignment = ctx.getTypeFactory().getType("EpiAirConsignment").newInstance();
			Util.set(wareConsignment, sortIndex++, "sortIndex");
			// Each consignment is added and stored before its own fields and child rows are
			// filled. Everything below is applied to an instance that is already in the
			// collection.
			col.add(wareConsignment);
			wareConsignment.store();
			DocDetailsV4Type doc = piarConsignmentDetail.getTransportDocumentDetails();
			if (doc != null) {
				fillTransportDocumentDetails(wareConsignment, doc);
			}
			if (piarConsignmentDetail.getCargoQuantity() != null) {
				// This is the consignment's own place count, separate from the per-ware
				// "placeQuantity" that comes from the package details.
				Util.set(wareConsignment, piarConsignmentDetail.getCargoQuantity().intValue(), "placeQuantity");
			}
			Util.set(wareConsignment, piarConsignmentDetail.getInternationalMailCode(), "goodsFeatureCode");
			UnifiedPhysicalMeasureType unifiedPhysicalMeasure = piarConsignmentDetail.getUnifiedGrossMassMeasure();
			if (unifiedPhysicalMeasure != null && unifiedPhysicalMeasure.getValue() != null) {
				// The gross mass is taken as a double from the measure value. Its unit is not
				// copied.
				Util.set(wareConsignment, unifiedPhysicalMeasure.getValue().doubleValue(), "grossWeight");
			}
			if (piarConsignmentDetail.getPIConsignorDetails() != null) {
				// Consignor and consignee share fillSubject, but the consignor's taxpayer id goes
				// to "sender.uniqueNumber", while the consignee's goes to "recipient.code".
				fillSubject(wareConsignment, piarConsignmentDetail.getPIConsignorDetails(), "sender");
			}
			if (piarConsignmentDetail.getPIConsigneeDetails() != null) {
				fillSubject(wareConsignment, piarConsignmentDetail.getPIConsigneeDetails(), "recipient");
			}
			PICargoLocationDetailsType loadingPlace = piarConsignmentDetail.getPIARLoadingLocationDetails();
			if (loadingPlace != null) {
				// Loading and unloading airports go to separate prefixes ("airportLoading",
				// "airportUnloading"), and each is filled only when its location code is present
				// and resolves to a single classifier match.
				if (loadingPlace.getLocationCode() != null) {
					setLocationNameByCode(wareConsignment, loadingPlace.getLocationCode().getValue(), "airportLoading");
				}
			}
			PICargoLocationDetailsType unloadingPlace = piarConsignmentDetail.getPIARUnloadingLocationDetails();
			if (unloadingPlace != null) {
				if (unloadingPlace.getLocationCode() != null) {
					setLocationNameByCode(wareConsignment, unloadingPlace.getLocationCode().getValue(), "airportUnloading");
				}
			}
			List<PIContainerDetailsType> piContainerDetails = piarConsignmentDetail.getPIContainerDetails();
			if (piContainerDetails != null && piContainerDetails.size() > 0) {
				fillPiContainerDetails(wareConsignment, piContainerDetails);
			}
			List<PIARConsignmentItemDetailsType> wares = piarConsignmentDetail.getPIARConsignmentItemDetails();
			if (wares != null && wares.size() > 0) {
				fillPiarConsignmentItemDetails(wareConsignment, wares);
			}
		}
	}

	/**
	 * Fills a consignment's transport document fields. The id goes to "customDocRegNumber", the
	 * creation date to a Date, and only the kind code to "transportDocument.code", without a
	 * classifier lookup.
	 */
	private void fillTransportDocumentDetails(Instance wareConsignment, DocDetailsV4Type doc) {
		Util.set(wareConsignment, doc.getDocId(), "customDocRegNumber");
		if (doc.getDocCreationDate() != null) {
			Util.set(wareConsignment, doc.getDocCreationDate().toGregorianCalendar().getTime(), "transportDocumentDate");
		}
		if (doc.getDocKindCode() != null) {
			Util.set(wareConsignment, doc.getDocKindCode().getValue(), "transportDocument.code");
		}
		
	}

	/**
	 * Copies a party's name, taxpayer id and optional address under subjectName. The prefix also
	 * decides where the id goes.
	 */
	private void fillSubject(Instance ins, CASubjectDetailsV2Type subject, String subjectName) {
		Util.set(ins, subject.getSubjectBriefName(), subjectName + ".name");
		// "sender" is the only prefix that stores the id as ".uniqueNumber". "recipient" and
		// "carrier" store it as ".code".
		Util.set(ins, subject.getTaxpayerId(), subjectName.equals("sender") ? subjectName + ".uniqueNumber" : subjectName + ".code");
		SubjectAddressDetailsType address = subject.getSubjectAddressDetails();
		if (address != null) {
			fillAddress(ins, address, subjectName);
		}
	}

	/**
	 * Each container becomes an "EpiWareConsignmentContainer", numbered from 1 within its
	 * consignment and holding only the container id. Its fields are set before it is added and
	 * stored.
	 */
	private void fillPiContainerDetails(Instance wareConsignment, List<PIContainerDetailsType> piContainerDetails) {
		Collection<Instance> col = Util.getCollection(wareConsignment, "containers");
		short sortIndex = 1;
		for (PIContainerDetailsType piContainer : piContainerDetails) {
			Instance container = ctx.getTypeFactory().getType("EpiWareConsignmentContainer").newInstance();
			Util.set(container, sortIndex++, "sortIndex");
			Util.set(container, piContainer.getContainerId(), "containerIdentificaror");
			col.add(container);
			container.store();
		}
	}
	
	/**
	 * Creates one "EpiAirWare" for each item. The item is placed both in the consignment's "wares"
	 * and in the declaration's "wares", so the declaration gathers the wares of every consignment.
	 */
	private void fillPiarConsignmentItemDetails(Instance wareConsignment,
			List<PIARConsignmentItemDetailsType> wares) {
		Collection<Instance> col = Util.getCollection(wareConsignment, "wares");
		Collection<Instance> colFromDecl = Util.getCollection(declaration, "wares");
		short wareIndex = 1;
		for (PIARConsignmentItemDetailsType ware : wares) {
			Instance war = ctx.getTypeFactory().getType("EpiAirWare").newInstance();
			// wareIndex restarts at 1 for each consignment. Consignments with two and three items
			// give the declaration five wares, numbered 1, 2, 1, 2 and 3.
			Util.set(war, wareIndex++, "wareIndex");
			col.add(war);
			colFromDecl.add(war);
			// Like consignments, each ware is stored before its nomenclature, descriptions,
			// weights, packages and documents are set.
			war.store();
			Util.set(war, ware.getCommodityCode(), "nomenclature.code");
			List<String> goodsDescriptionText = ware.getGoodsDescriptionText();
			if (goodsDescriptionText != null && goodsDescriptionText.size() > 0) {
				fillGoodsDescriptionText(war, goodsDescriptionText);
			}
			UnifiedPhysicalMeasureType unifiedPhysicalMeasure = ware.getUnifiedGrossMassMeasure();
			if (unifiedPhysicalMeasure != null && unifiedPhysicalMeasure.getValue() != null) {
				Util.set(war, unifiedPhysicalMeasure.getValue().doubleValue(), "grossWeight");
			}
			GoodsMeasureDetailsType goodsMeasureDetails = ware.getGoodsMeasureDetails();
			if (goodsMeasureDetails != null) {
				fillGoodsMeasureDetails(war, goodsMeasureDetails);
			}
			CargoPackagePalletDetailsType cargoPackagePalletDetails = ware.getCargoPackagePalletDetails();
			if (cargoPackagePalletDetails != null) {
				fillCargoPackagePalletDetails(war, cargoPackagePalletDetails);
			}
			List<PIPresentedDocDetailsType> piGoodsDocDetails = ware.getPIGoodsDocDetails();
			if (piGoodsDocDetails != null && piGoodsDocDetails.size() > 0) {
				fillPiGoodsDocDetails(war, piGoodsDocDetails);
			}
		}
	}	
	
	
	private void fillGoodsDescriptionText(Instance ins, List<String> goodsDescriptionText) {
		// The owner's type picks the child collection and row type. A supply uses
		// "supplyDescription" with "EpiSupplyDescription" rows, and any other owner uses
		// "descriptions" with "EpiWareDescription" rows.
		Collection<Instance> col = Util.getCollection(ins, Util.instanceOf(ins, "EpiSupply") ? "supplyDescription" : "descriptions");
		short sortIndex = 1;
		int position = 0;
		for (String descriptionText : goodsDescriptionText) {
			// The first text goes to the owner's own "description" field. Each later text becomes
			// a child row, numbered from 1. A later text equal to the first one still gets its own
			// row. For example, [A, B, A, C] gives description A, then rows B, A and C with
			// indexes 1, 2 and 3.
			if (position++ == 0) { 
				Util.set(ins, descriptionText, "description");
			} else {
				Instance description = ctx.getTypeFactory().getType(Util.instanceOf(ins, "EpiSupply") ? "EpiSupplyDescription" : "EpiWareDescription").newInstance();
				Util.set(description, sortIndex++, "sortIndex");
				Util.set(description, descriptionText, "description");
				col.add(description);
				description.store();
			}
		}
	}
	
	/**
	 * Fills unit fields on a ware or supply. The unit abbreviation is always copied to
	 * "unitAdd.short", and the unit code is copied to "unitAdd.code" when a measure is present.
	 */
	private void fillGoodsMeasureDetails(Instance ins,
			GoodsMeasureDetailsType goodsMeasureDetails) {
		Util.set(ins, goodsMeasureDetails.getMeasureUnitAbbreviationCode(), "unitAdd.short");
		UnifiedPhysicalMeasureType goodsMeasure = goodsMeasureDetails.getGoodsMeasure();
		if (goodsMeasure != null) {
			Util.set(ins, goodsMeasure.getMeasurementUnitCode(), "unitAdd.code");
			// The measured amount is written only for non-supply owners. A supply gets its unit
			// fields but never "unitAmount".
			if (goodsMeasure.getValue() != null && ! Util.instanceOf(ins, "EpiSupply")) {
				Util.set(ins, goodsMeasure.getValue().doubleValue(), "unitAmount");
			}
		}
		
	}	

	
	/**
	 * Copies package availability and the place count onto the ware. Its package details come from
	 * a single pallet entry.
	 */
	private void fillCargoPackagePalletDetails(
			Instance war, CargoPackagePalletDetailsType cargoPackagePalletDetails) {
		Util.set(war, cargoPackagePalletDetails.getPackageAvailabilityCode(), "packaging");
		if (cargoPackagePalletDetails.getCargoQuantity() != null) {
			Util.set(war, cargoPackagePalletDetails.getCargoQuantity().intValue(), "placeQuantity");
		}
		List<PackagePalletDetailsType> packagePalletDetails = cargoPackagePalletDetails.getPackagePalletDetails();
		if (packagePalletDetails != null && packagePalletDetails.size() > 0) {
			fillPackagePalletDetails(war, packagePalletDetails.get(0)); // берем только первую
		}
	}
	
	private void fillPackagePalletDetails(Instance war,
			PackagePalletDetailsType packagePalletDetails) {
		// These three values fill the ware's package fields. The kind code goes to
		// "pakageCode.code" only when present.
		Util.set(war, packagePalletDetails.getCargoPackageInfoKindCode(), "packageInfoCode");
		if (packagePalletDetails.getPackageQuantity() != null) {
			Util.set(war, packagePalletDetails.getPackageQuantity().intValue(), "countPackages");
		}
		if (packagePalletDetails.getPackageKindCode() != null) {
			Util.set(war, packagePalletDetails.getPackageKindCode().getValue(), "pakageCode.code");
		}
	}
	
	/**
	 * Creates one "EpiAdditionalDocuments" row for each presented document, numbered from 1 within
	 * its ware. Number, date and kind code are set before the row is added and stored. A missing
	 * date or kind code leaves that field empty without skipping the row.
	 */
	private void fillPiGoodsDocDetails(Instance war, List<PIPresentedDocDetailsType> piGoodsDocDetails) {
		Collection<Instance> col = Util.getCollection(war, "additionalDocuments");
		short sortIndex = 1;
		for (PIPresentedDocDetailsType piGoodsDoc : piGoodsDocDetails) {
			Instance additionalDoc = ctx.getTypeFactory().getType("EpiAdditionalDocuments").newInstance();
			Util.set(additionalDoc, sortIndex++, "sortIndex");
			Util.set(additionalDoc, piGoodsDoc.getDocId(), "prDocumentNumber");
			if (piGoodsDoc.getDocCreationDate() != null) {
				Util.set(additionalDoc, piGoodsDoc.getDocCreationDate().toGregorianCalendar().getTime(), "prDocumentDate");
			}
			if (piGoodsDoc.getDocKindCode() != null) {
				Util.set(additionalDoc, piGoodsDoc.getDocKindCode().getValue(), "PrDocumentModeCode.code");
			}
			col.add(additionalDoc);
			additionalDoc.store();						
		}
		
	}
	
	private void fillStoreDetails(StoreDetailsType storeDetails) {
		// The store indicator is copied whether or not any store items follow.
		Util.set(declaration, storeDetails.isStoreIndicator(), "supplyIndicator");
		List<StoreItemDetailsType> storeItemDetails = storeDetails.getStoreItemDetails();
		if (storeItemDetails != null && storeItemDetails.size() > 0) {
			fillStoreItemDetails(storeItemDetails);			
		}
		
	}	
	
	/**
	 * Creates one "EpiSupply" for each store item, numbered from 1 in the declaration's "supplys"
	 * collection. Each supply is added and stored before its measure and descriptions are filled.
	 * Both helpers check the owner's type, so supplies get supply description rows and no
	 * "unitAmount".
	 */
	private void fillStoreItemDetails(List<StoreItemDetailsType> storeItemDetails) {
		Collection<Instance> col = Util.getCollection(declaration, "supplys");
		short sortIndex = 1;
		for (StoreItemDetailsType storeItem : storeItemDetails) {
			Instance supply = ctx.getTypeFactory().getType("EpiSupply").newInstance();
			Util.set(supply, sortIndex++, "sortIndex");
			col.add(supply);
			supply.store();
			GoodsMeasureDetailsType goodsMeasureDetails = storeItem.getGoodsMeasureDetails();
			if (goodsMeasureDetails != null) {
				fillGoodsMeasureDetails(supply, goodsMeasureDetails);
			}
			List<String> goodsDescriptionText = storeItem.getGoodsDescriptionText();
			if (goodsDescriptionText != null && goodsDescriptionText.size() > 0) {
				fillGoodsDescriptionText(supply, goodsDescriptionText);
			}		
		}
	}
}
