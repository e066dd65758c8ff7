/*
 * Turns an air preliminary-information XML document into an "EpiAirDeclaration" instance of the
 * configurator type system and returns it. getInstance buffers the whole stream, unmarshals it
 * with JAXB through a SAX reader that has external entity and DTD loading turned off, keeps the
 * context, and passes the typed tree and the raw text to fillDeclaration. fillDeclaration creates
 * and stores the declaration, then walks the checkpoint, declarant, border transport, consignment
 * and carrier sections; each fill method writes dotted attribute paths into the shared declaration
 * field or into child instances that it creates, stores and adds to collections. Airport codes and
 * country alpha-2 codes are resolved through classifiers and are written only when exactly one
 * entry matches. Last, filter fields are copied from the first consignment and the OUTNUMBER
 * comment is taken from the raw text.
 */
package com.torvaren.customs.activity.imports.xml.epi;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.lf5.util.StreamUtils;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.customs.information.customsdocuments.eecr.common._0_4_11.DocDetailsV4Type;
import ru.customs.information.customsdocuments.eecr.common._0_4_11.FullNameDetailsType;
import ru.customs.information.customsdocuments.eecr.common._0_4_11.SubjectAddressDetailsType;
import ru.customs.information.customsdocuments.eecr.common._0_4_11.TransportMeansRegIdType;
import ru.customs.information.customsdocuments.eecr.common._0_4_11.UnifiedPhysicalMeasureType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.CASubjectDetailsV2Type;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.CargoPackagePalletDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.FlightDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.GoodsMeasureDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.OperatorDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIARBorderTransportDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIARConsignmentDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIARConsignmentItemDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIAREntryCheckPointDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIARRoutePointDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PICargoLocationDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIContainerDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIDeclarantDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIPersonOnBoardMainDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PIPresentedDocDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.PackagePalletDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_2.RegisterDocumentIdDetailsType;
import ru.customs.information.customsdocuments.eecr.preliminaryinformation.airpreliminaryinformation._1_1_0.AirPreliminaryInformationType;

/**
 * Keeps the import in progress in two fields that each getInstance call overwrites, so one object
 * handles one document at a time.
 */
public class XMLEPIAIRImport {

	/**
	 * Assigned in getInstance once parsing has succeeded; every type lookup and instance creation
	 * in the fill methods goes through it.
	 */
	private Context ctx;
	/**
	 * Root instance created by fillDeclaration; fill methods that take no Instance parameter write
	 * into this one.
	 */
	private Instance declaration;

	/**
	 * Returns the filled declaration. Read failures surface as JAXBException, and parser setup
	 * failures as SAXException; a root element of another type fails at the cast below.
	 */
	public Instance getInstance(Context ctx, InputStream in)
			throws UJSException, JAXBException, SAXException {

		// The whole stream is read into memory so the text is still available for the OUTNUMBER
		// scan after unmarshalling has consumed the stream. The parser reads the original bytes;
		// the scan reads them decoded as UTF-8.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stays null only if the copy throws, and then the method leaves through the throw, so
		// fillOutNumber always receives text.
		String xml = null;
		try {
			StreamUtils.copy(in, out);
			xml = out.toString("UTF-8");
			in = new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			// Any I/O or charset failure while buffering is rewrapped, so callers handle one
			// exception type for unreadable input.
			throw new JAXBException(e);
		}

		// The JAXB context is built from the package of the generated root class, so it covers the
		// classes generated into that package.
		Unmarshaller unmarshaller = getUnmarshaller(
				AirPreliminaryInformationType.class.getPackage().getName(), "");

		// The root element unmarshals as a JAXBElement wrapper whose value is the typed document;
		// the parser reads the buffered bytes, not the original stream.
		AirPreliminaryInformationType air = (AirPreliminaryInformationType) ((JAXBElement<?>) unmarshaller
				.unmarshal(secureSource(in))).getValue();

		// Set only after unmarshalling, so a parse failure leaves the previous context in place
		// and creates nothing.
		this.ctx = ctx;

		return fillDeclaration(air, xml);
	}

	// reads the XML without resolving external entities
	private Source secureSource(InputStream in) throws SAXException {
		try {
			// A fresh factory is built on each call, and the three features are set before the
			// parser is created so that they apply to it.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name belongs to the Apache parser; a parser that does not recognise a
			// feature throws a SAXException subclass, which propagates to the caller.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return new SAXSource(factory.newSAXParser().getXMLReader(), new InputSource(in));
		} catch (ParserConfigurationException e) {
			// Configuration failures are rewrapped so that this method throws only SAXException.
			throw new SAXException(e);
		}
	}

	private Unmarshaller getUnmarshaller(String packageName,
			String schemaLocation) throws JAXBException, SAXException {

		// A new JAXBContext is built on each call rather than cached.
		Unmarshaller unmarshaller = JAXBContext.newInstance(packageName)
				.createUnmarshaller();
		// ValidationEventCollector records events and lets unmarshalling go on after warnings and
		// errors, stopping only on fatal errors.
		unmarshaller.setEventHandler(new ValidationEventCollector());
		return unmarshaller;
	}

	private Instance fillDeclaration(AirPreliminaryInformationType air,
			String xml) {

		// The declaration must exist before any fill method runs, because those methods write into
		// this field.
		declaration = ctx.getTypeFactory().getType("EpiAirDeclaration")
				.newInstance();

		// Uses the document's own timestamp when present; otherwise the import time stands in as
		// the declaration date.
		if (air.getEDocDateTime() != null) {
			Util.set(declaration, air.getEDocDateTime().toGregorianCalendar()
					.getTime(), "declarationDate");
		} else {
			Util.set(declaration, Util.getCurrentDate(), "declarationDate");
		}

		// Stored right after its date is set and before any child instance is created, stored and
		// attached to it.
		declaration.store();

		Util.set(declaration, air.getEDocIndicatorCode(), "electronicDocSign");

		// A missing or unparseable arrival time reaches Util.set as null.
		Util.set(declaration, parseDateTime(air.getArrivalDateTime()),
				"checkPointArriveDateTime");

		// Each optional section below is filled only when present, so an absent section leaves its
		// attributes untouched.
		PIAREntryCheckPointDetailsType piarEntryCheckPointDetails = air
				.getPIAREntryCheckPointDetails();
		if (piarEntryCheckPointDetails != null) {
			fillPiarEntryCheckPointDetails(piarEntryCheckPointDetails);
		}

		PIDeclarantDetailsType piDeclarantDetails = air
				.getPIDeclarantDetails();
		if (piDeclarantDetails != null) {
			fillPiDeclarantDetails(piDeclarantDetails);
		}

		PIARBorderTransportDetailsType piarBorderTransportDetails = air
				.getPIARBorderTransportDetails();
		if (piarBorderTransportDetails != null) {
			fillPiarBorderTransportDetails(piarBorderTransportDetails);
		}

		List<PIARConsignmentDetailsType> piarConsignmentDetails = air
				.getPIARConsignmentDetails();
		// A null or empty consignment list skips the whole consignment branch, including wares and
		// containers.
		if (piarConsignmentDetails != null
				&& piarConsignmentDetails.size() > 0) {
			fillPiarConsignmentDetails(piarConsignmentDetails);
		}

		if (air.getPICarrierDetails() != null) {
			fillSubject(declaration, air.getPICarrierDetails(), "carrier");
		}
		
		// Runs after the consignments are filled, so the first consignment's sender and recipient
		// values are already set when they are copied.
		fillValuesForFilters(declaration);
		
		// Reads the raw text rather than the JAXB tree, because XML comments are not part of the
		// unmarshalled objects.
		fillOutNumber(declaration, xml);

		return declaration;
	}

	/**
	 * Returns the date reformatted as "dd.MM.yyyy HH:mm:ss", or null when the input is null or
	 * not an XML date-time. The output is formatted in the zone written in the text, so the clock
	 * digits are kept as written; fractional seconds are dropped.
	 */
	private String parseDateTime(String stringDate) {
		// DatatypeConverter accepts lexical xsd:dateTime forms; any exception, including one from
		// a null argument, ends in the null return below.
		try {
			Calendar calendar = DatatypeConverter.parseDateTime(stringDate);
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			format.setTimeZone(calendar.getTimeZone());
			return format.format(calendar.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void fillPiarEntryCheckPointDetails(
			PIAREntryCheckPointDetailsType piarEntryCheckPointDetails) {
		// Office code and checkpoint name are copied verbatim; only the airport goes through the
		// classifier.
		Util.set(declaration,
				piarEntryCheckPointDetails.getCustomsOfficeCode(),
				"arrivalCustomsOffice.code");
		Util.set(declaration,
				piarEntryCheckPointDetails.getBorderCheckpointName(),
				"arrivalCustomsOffice.name");
		// The airport code is resolved into airport.code and airport.name only when the location
		// code element is present.
		if (piarEntryCheckPointDetails.getLocationCode() != null) {
			setLocationNameByCode(declaration,
					piarEntryCheckPointDetails.getLocationCode().getValue(),
					"airport");
		}
	}

	/**
	 * Builds an example AirportClassifier instance with the code and today's date as both onDate
	 * and offDate, then filters with "OnOff". Only a single match writes the classifier's own code
	 * and name under the given prefix, such as "airport.code". Zero or several matches leave both
	 * fields untouched, so an unknown code loses even the raw value.
	 */
	private void setLocationNameByCode(Instance ins, String code, String name) {

		Type type = ctx.getTypeFactory().getType("AirportClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");

		// Assumes the classifier type is a PredictableType; any other type would make this cast
		// throw.
		Collection<Instance> col = ((PredictableType) type).filterByExample(
				"OnOff", ex).getInstances();
		if (col.size() == 1) {
			Instance in = col.iterator().next();
			Util.set(ins, Util.get(in, "code"), name + ".code");
			Util.set(ins, Util.get(in, "name"), name + ".name");
		}
	}

	/**
	 * A true equal indicator sets only DeclarantEqualFlag and copies no declarant name, code,
	 * address or licence; null counts as false.
	 */
	private void fillPiDeclarantDetails(PIDeclarantDetailsType piDeclarantDetails) {

		if (piDeclarantDetails.isEqualIndicator() != null
				&& piDeclarantDetails.isEqualIndicator()) {
			Util.set(declaration, true, "DeclarantEqualFlag");
		} else {
			Util.set(declaration, piDeclarantDetails.getSubjectBriefName(),
					"declarant.name");
			Util.set(declaration, piDeclarantDetails.getTaxpayerId(),
					"declarant.code");

			SubjectAddressDetailsType address = piDeclarantDetails
					.getSubjectAddressDetails();
			if (address != null) {
				fillAddress(declaration, address, "declarant");
			}

			RegisterDocumentIdDetailsType registerDocumentIdDetails = piDeclarantDetails
					.getRegisterDocumentIdDetails();
			if (registerDocumentIdDetails != null) {
				// The registration number goes to customAgent.licenseNumber, outside the declarant
				// prefix.
				Util.set(declaration,
						registerDocumentIdDetails.getRegistrationNumberId(),
						"customAgent.licenseNumber");
			}
		}
	}

	/**
	 * Writes flat attributes under "subjectName.", such as "operator.city". The country goes to a
	 * sibling prefix, subjectName plus "Country", so declarant yields declarantCountry.code rather
	 * than declarant.country.
	 */
	private void fillAddress(Instance ins, SubjectAddressDetailsType address,
			String subjectName) {
		Util.set(ins, address.getRegionName(), subjectName + ".region");
		Util.set(ins, address.getCityName(), subjectName + ".city");
		// The street name lands in streetHouse while the building number goes to house.
		Util.set(ins, address.getStreetName(), subjectName + ".streetHouse");
		Util.set(ins, address.getBuildingNumberId(), subjectName + ".house");
		Util.set(ins, address.getRoomNumberId(), subjectName + ".room");
		if (address.getUnifiedCountryCode() != null) {
			setCountryByAlpha2(ins, address.getUnifiedCountryCode().getValue(),
					subjectName + "Country");
		}
	}

	/**
	 * Same single-match lookup as setLocationNameByCode, but against CountryTSClassifier by
	 * alpha-2 code; one match writes code, alpha2 and short under the prefix, and any other count
	 * writes nothing.
	 */
	private void setCountryByAlpha2(Instance ins, String alpha2, String name) {

		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");

		Collection<Instance> col = ((PredictableType) type).filterByExample(
				"OnOff", ex).getInstances();
		if (col.size() == 1) {
			Instance in = col.iterator().next();
			Util.set(ins, Util.get(in, "code"), name + ".code");
			Util.set(ins, Util.get(in, "alpha2"), name + ".alpha2");
			Util.set(ins, Util.get(in, "short"), name + ".short");
		}
	}

	private void fillPiarBorderTransportDetails(
			PIARBorderTransportDetailsType piarBorderTransportDetails) {
		// Copied as given, so an absent indicator reaches Util.set as null.
		Util.set(declaration, piarBorderTransportDetails.isContainerIndicator(),
				"containerIndicator");

		TransportMeansRegIdType transportMeansRegId = piarBorderTransportDetails
				.getTransportMeansRegId();
		if (transportMeansRegId != null) {
			Util.set(declaration, transportMeansRegId.getValue(),
					"aircraftInformationRegNumber");
			// The registration's country is resolved through the classifier into
			// aircraftInformationCountryCode.code, .alpha2 and .short.
			setCountryByAlpha2(declaration, transportMeansRegId.getCountryCode(), "aircraftInformationCountryCode");
		}

		FlightDetailsType flightDetails = piarBorderTransportDetails
				.getFlightDetails();
		if (flightDetails != null) {
			fillFlightDetails(flightDetails);
		}

		// parseDateTime returns null for an absent or unparseable departure time.
		Util.set(declaration, parseDateTime(piarBorderTransportDetails
				.getDepartureDateTime()), "prevPointDepartureDateTime");

		List<PIARRoutePointDetailsType> piItineraryPointDetails = piarBorderTransportDetails
				.getPIItineraryPointDetails();
		if (piItineraryPointDetails != null
				&& piItineraryPointDetails.size() > 0) {
			fillPiItineraryPointDetails(piItineraryPointDetails);
		}

		OperatorDetailsType operatorDetails = piarBorderTransportDetails
				.getOperatorDetails();
		if (operatorDetails != null) {
			fillOperatorDetails(operatorDetails);
		}

		// Counts are converted with intValue and set only when present.
		if (piarBorderTransportDetails.getCrewQuantity() != null) {
			Util.set(declaration, piarBorderTransportDetails.getCrewQuantity()
					.intValue(), "crewMember");
		}

		if (piarBorderTransportDetails.getPassengersQuantity() != null) {
			Util.set(declaration, piarBorderTransportDetails
					.getPassengersQuantity().intValue(), "passengers");
		}

		PIPersonOnBoardMainDetailsType piarMasterDetails = piarBorderTransportDetails
				.getPIARMasterDetails();
		if (piarMasterDetails != null) {
			fillPiarMasterDetails(piarMasterDetails);
		}

	}

	/**
	 * Airline and flight identifiers are copied verbatim; the event date is converted through a
	 * Gregorian calendar into a Date.
	 */
	private void fillFlightDetails(FlightDetailsType flightDetails) {
		Util.set(declaration, flightDetails.getAirlineId(),
				"flightInformationAirlineCode");
		Util.set(declaration, flightDetails.getFlightId(),
				"flightInformationFlightNumber");
		if (flightDetails.getEventDate() != null) {
			Util.set(declaration, flightDetails.getEventDate()
					.toGregorianCalendar().getTime(), "flightInformationDate");
		}
	}

	/**
	 * Creates one EpiRouteInfo per route point in list order with sortIndex 1, 2, 3 and so on; a
	 * point without a location code still gets an entry, just without airport fields.
	 */
	private void fillPiItineraryPointDetails(
			List<PIARRoutePointDetailsType> piItineraryPointDetails) {
		Collection<Instance> col = Util.getCollection(declaration,
				"airRouteInfo");
		short sortIndex = 1;
		for (PIARRoutePointDetailsType point : piItineraryPointDetails) {

			Instance info = ctx.getTypeFactory().getType("EpiRouteInfo")
					.newInstance();

			Util.set(info, sortIndex++, "sortIndex");

			if (point.getLocationCode() != null
					&& point.getLocationCode().getValue() != null) {
				setLocationNameByCode(info,
						point.getLocationCode().getValue(), "airport");
			}

			// Each route entry is added to the declaration's airRouteInfo collection before it is
			// stored.
			col.add(info);
			info.store();
		}
	}

	/**
	 * Name, taxpayer id, address and airline id all land under the "operator." prefix, and the
	 * address's country under operatorCountry.
	 */
	private void fillOperatorDetails(OperatorDetailsType operatorDetails) {
		Util.set(declaration, operatorDetails.getSubjectBriefName(),
				"operator.name");
		Util.set(declaration, operatorDetails.getTaxpayerId(),
				"operator.code");

		SubjectAddressDetailsType address = operatorDetails
				.getSubjectAddressDetails();
		if (address != null) {
			fillAddress(declaration, address, "operator");
		}

		Util.set(declaration, operatorDetails.getAirlineId(),
				"operator.identifier");
	}

	/**
	 * Only the full name is read; it maps first, middle and last name onto commander.name,
	 * commander.middleName and commander.surname.
	 */
	private void fillPiarMasterDetails(
			PIPersonOnBoardMainDetailsType piarMasterDetails) {
		FullNameDetailsType fullNameDetails = piarMasterDetails
				.getFullNameDetails();
		if (fullNameDetails != null) {
			Util.set(declaration, fullNameDetails.getFirstName(),
					"commander.name");
			Util.set(declaration, fullNameDetails.getMiddleName(),
					"commander.middleName");
			Util.set(declaration, fullNameDetails.getLastName(),
					"commander.surname");
		}

	}

	/**
	 * Each consignment becomes an EpiAirConsignment numbered 1, 2, 3 and so on in list order. It
	 * is added and stored before its fields are set, and all later writes go to that same
	 * instance.
	 */
	private void fillPiarConsignmentDetails(
			List<PIARConsignmentDetailsType> piarConsignmentDetails) {
		Collection<Instance> col = Util.getCollection(declaration,
				"wareConsignment");
		short sortIndex = 1;
		for (PIARConsignmentDetailsType piarConsignmentDetail : piarConsignmentDetails) {

			Instance wareConsignment = ctx.getTypeFactory()
					.getType("EpiAirConsignment").newInstance();
			Util.set(wareConsignment, sortIndex++, "sortIndex");
			col.add(wareConsignment);
			wareConsignment.store();

			DocDetailsV4Type doc = piarConsignmentDetail
					.getTransportDocumentDetails();
			if (doc != null) {
				// The document id goes to customDocRegNumber, the creation date to
				// transportDocumentDate and the kind code to transportDocument.code.
				fillTransportDocumentDetails(wareConsignment, doc);
			}

			if (piarConsignmentDetail.getCargoQuantity() != null) {
				Util.set(wareConsignment, piarConsignmentDetail.getCargoQuantity().intValue(), "placeQuantity");
			}

			// The international mail code is stored as goodsFeatureCode.
			Util.set(wareConsignment, piarConsignmentDetail
					.getInternationalMailCode(), "goodsFeatureCode");

			UnifiedPhysicalMeasureType unifiedPhysicalMeasure = piarConsignmentDetail
					.getUnifiedGrossMassMeasure();
			if (unifiedPhysicalMeasure != null
					&& unifiedPhysicalMeasure.getValue() != null) {
				Util.set(wareConsignment, unifiedPhysicalMeasure.getValue()
						.doubleValue(), "grossWeight");
			}

			// Consignor and consignee use fillSubject with "sender" and "recipient", which decides
			// whether the taxpayer id lands in uniqueNumber or code.
			if (piarConsignmentDetail.getPIConsignorDetails() != null) {
				fillSubject(wareConsignment, piarConsignmentDetail
						.getPIConsignorDetails(), "sender");
			}

			if (piarConsignmentDetail.getPIConsigneeDetails() != null) {
				fillSubject(wareConsignment, piarConsignmentDetail
						.getPIConsigneeDetails(), "recipient");
			}

			PICargoLocationDetailsType loadingPlace = piarConsignmentDetail
					.getPIARLoadingLocationDetails();
			// Loading and unloading airports use the same single-match lookup, under the prefixes
			// airportLoading and airportUnloading.
			if (loadingPlace != null && loadingPlace.getLocationCode() != null) {
				setLocationNameByCode(wareConsignment, loadingPlace
						.getLocationCode().getValue(),
						"airportLoading");
			}

			PICargoLocationDetailsType unloadingPlace = piarConsignmentDetail
					.getPIARUnloadingLocationDetails();
			if (unloadingPlace != null && unloadingPlace.getLocationCode() != null) {
				setLocationNameByCode(wareConsignment, unloadingPlace
						.getLocationCode().getValue(),
						"airportUnloading");
			}

			List<PIContainerDetailsType> piContainerDetails = piarConsignmentDetail
					.getPIContainerDetails();
			if (piContainerDetails != null && piContainerDetails.size() > 0) {
				fillPiContainerDetails(wareConsignment, piContainerDetails);
			}

			List<PIARConsignmentItemDetailsType> wares = piarConsignmentDetail
					.getPIARConsignmentItemDetails();
			if (wares != null && wares.size() > 0) {
				fillPiarConsignmentItemDetails(wareConsignment, wares);
			}
		}
	}

	private void fillTransportDocumentDetails(Instance wareConsignment,
			DocDetailsV4Type doc) {
		Util.set(wareConsignment, doc.getDocId(), "customDocRegNumber");
		if (doc.getDocCreationDate() != null) {
			Util.set(wareConsignment, doc.getDocCreationDate()
					.toGregorianCalendar().getTime(), "transportDocumentDate");
		}

		if (doc.getDocKindCode() != null) {
			Util.set(wareConsignment, doc.getDocKindCode().getValue(),
					"transportDocument.code");
		}
	}

	/**
	 * The taxpayer id goes to "sender.uniqueNumber" only when the subject is "sender"; "recipient"
	 * and "carrier" get ".code", for example carrier.code. fillValuesForFilters reads these same
	 * two paths.
	 */
	private void fillSubject(Instance ins, CASubjectDetailsV2Type subject,
			String subjectName) {
		Util.set(ins, subject.getSubjectBriefName(), subjectName + ".name");
		Util.set(ins, subject.getTaxpayerId(), subjectName.equals("sender") ? subjectName
				+ ".uniqueNumber"
				: subjectName + ".code");

		SubjectAddressDetailsType address = subject.getSubjectAddressDetails();
		if (address != null) {
			fillAddress(ins, address, subjectName);
		}
	}

	/**
	 * Containers are numbered from 1 within each consignment, and only the container id is copied.
	 */
	private void fillPiContainerDetails(Instance wareConsignment,
			List<PIContainerDetailsType> piContainerDetails) {

		Collection<Instance> col = Util.getCollection(
				wareConsignment, "containers");
		short sortIndex = 1;
		for (PIContainerDetailsType piContainer : piContainerDetails) {
			Instance container = ctx.getTypeFactory().getType(
					"EpiWareConsignmentContainer").newInstance();
			Util.set(container, sortIndex++, "sortIndex");
			Util.set(container, piContainer.getContainerId(),
					"containerIdentificaror");
			col.add(container);
			container.store();
		}
	}

	/**
	 * Each ware is added both to its consignment's wares and to the declaration's wares. wareIndex
	 * restarts at 1 for every consignment, so two consignments with two wares each give the
	 * declaration's collection the indexes 1, 2, 1, 2.
	 */
	private void fillPiarConsignmentItemDetails(Instance wareConsignment,
			List<PIARConsignmentItemDetailsType> wares) {

		Collection<Instance> col = Util.getCollection(
				wareConsignment, "wares");
		Collection<Instance> colFromDecl = Util.getCollection(
				declaration, "wares");

		short wareIndex = 1;
		for (PIARConsignmentItemDetailsType ware : wares) {
			Instance war = ctx.getTypeFactory().getType("EpiAirWare")
					.newInstance();
			Util.set(war, wareIndex++, "wareIndex");

			col.add(war);
			colFromDecl.add(war);
			war.store();

			// The commodity code is written after the ware is stored, like every other field
			// below.
			Util.set(war, ware.getCommodityCode(), "nomenclature.code");

			List<String> goodsDescriptionText = ware
					.getGoodsDescriptionText();
			if (goodsDescriptionText != null
					&& goodsDescriptionText.size() > 0) {
				fillGoodsDescriptionText(war, goodsDescriptionText);
			}

			UnifiedPhysicalMeasureType unifiedPhysicalMeasure = ware
					.getUnifiedGrossMassMeasure();
			if (unifiedPhysicalMeasure != null
					&& unifiedPhysicalMeasure.getValue() != null) {
				Util.set(war, unifiedPhysicalMeasure.getValue().doubleValue(),
						"grossWeight");
			}

			GoodsMeasureDetailsType goodsMeasureDetails = ware
					.getGoodsMeasureDetails();
			if (goodsMeasureDetails != null) {
				fillGoodsMeasureDetails(war, goodsMeasureDetails);
			}

			CargoPackagePalletDetailsType cargoPackagePalletDetails = ware
					.getCargoPackagePalletDetails();
			if (cargoPackagePalletDetails != null) {
				fillCargoPackagePalletDetails(war, cargoPackagePalletDetails);
			}

			List<PIPresentedDocDetailsType> piGoodsDocDetails = ware
					.getPIGoodsDocDetails();
			if (piGoodsDocDetails != null && piGoodsDocDetails.size() > 0) {
				fillPiGoodsDocDetails(war, piGoodsDocDetails);
			}

		}

	}

	private void fillGoodsDescriptionText(Instance ins,
			List<String> goodsDescriptionText) {
		// The same instance check picks both the target collection here and the child type below,
		// so supply instances use supplyDescription with EpiSupplyDescription and all others use
		// descriptions with EpiWareDescription.
		Collection<Instance> col = Util.getCollection(ins,
				Util.instanceOf(ins, "EpiSupply") ? "supplyDescription"
						: "descriptions");
		short sortIndex = 1;
		int position = 0;
		for (String descriptionText : goodsDescriptionText) {
			// The first text goes to "description", every later one becomes a child, even one
			// equal to the first. For example, ["A","B","A"] gives description "A" and children
			// "B" and "A" with sortIndex 1 and 2.
			if (position++ == 0) {
				Util.set(ins, descriptionText, "description");
			} else {
				Instance description = ctx.getTypeFactory().getType(
						Util.instanceOf(ins, "EpiSupply") ? "EpiSupplyDescription"
								: "EpiWareDescription").newInstance();
				Util.set(description, sortIndex++, "sortIndex");
				Util.set(description, descriptionText, "description");
				col.add(description);
				description.store();
			}
		}
	}

	/**
	 * The abbreviation goes to unitAdd.short and the unit code to unitAdd.code. The amount goes to
	 * unitAmount only when the instance is not an EpiSupply.
	 */
	private void fillGoodsMeasureDetails(Instance ins,
			GoodsMeasureDetailsType goodsMeasureDetails) {
		Util.set(ins, goodsMeasureDetails.getMeasureUnitAbbreviationCode(),
				"unitAdd.short");

		UnifiedPhysicalMeasureType goodsMeasure = goodsMeasureDetails
				.getGoodsMeasure();
		if (goodsMeasure != null) {
			Util.set(ins, goodsMeasure.getMeasurementUnitCode(),
					"unitAdd.code");
			if (goodsMeasure.getValue() != null
					&& !Util.instanceOf(ins, "EpiSupply")) {
				Util.set(ins, goodsMeasure.getValue().doubleValue(),
						"unitAmount");
			}
		}
	}

	/**
	 * Copies the packaging code and cargo quantity, then details from the first pallet entry only;
	 * any later entries are ignored.
	 */
	private void fillCargoPackagePalletDetails(Instance war,
			CargoPackagePalletDetailsType cargoPackagePalletDetails) {
		Util.set(war, cargoPackagePalletDetails.getPackageAvailabilityCode(),
				"packaging");

		if (cargoPackagePalletDetails.getCargoQuantity() != null) {
			Util.set(war, cargoPackagePalletDetails.getCargoQuantity()
					.intValue(), "placeQuantity");
		}

		List<PackagePalletDetailsType> packagePalletDetails = cargoPackagePalletDetails
				.getPackagePalletDetails();
		if (packagePalletDetails != null && packagePalletDetails.size() > 0) {
			fillPackagePalletDetails(war, packagePalletDetails.get(0));
		}
	}

	private void fillPackagePalletDetails(Instance war,
			PackagePalletDetailsType packagePalletDetails) {
		Util.set(war, packagePalletDetails.getCargoPackageInfoKindCode(),
				"packageInfoCode");

		// The package quantity is converted with intValue and set only when present; the kind code
		// goes to pakageCode.code.
		if (packagePalletDetails.getPackageQuantity() != null) {
			Util.set(war, packagePalletDetails.getPackageQuantity().intValue(),
					"countPackages");
		}

		if (packagePalletDetails.getPackageKindCode() != null) {
			Util.set(war, packagePalletDetails.getPackageKindCode().getValue(),
					"pakageCode.code");
		}

	}

	/**
	 * Each presented document becomes an EpiAdditionalDocuments entry numbered from 1 within its
	 * ware, with number, date and kind code copied when present.
	 */
	private void fillPiGoodsDocDetails(Instance war,
			List<PIPresentedDocDetailsType> piGoodsDocDetails) {
		Collection<Instance> col = Util.getCollection(war,
				"additionalDocuments");
		short sortIndex = 1;
		for (PIPresentedDocDetailsType piGoodsDoc : piGoodsDocDetails) {
			Instance additionalDoc = ctx.getTypeFactory().getType(
					"EpiAdditionalDocuments").newInstance();
			Util.set(additionalDoc, sortIndex++, "sortIndex");
			Util.set(additionalDoc, piGoodsDoc.getDocId(), "prDocumentNumber");
			if(piGoodsDoc.getDocCreationDate() != null){
				Util.set(additionalDoc, piGoodsDoc.getDocCreationDate().toGregorianCalendar().getTime(), "prDocumentDate");		
			}
			if(piGoodsDoc.getDocKindCode() != null){
				Util.set(additionalDoc, piGoodsDoc.getDocKindCode().getValue(), "PrDocumentModeCode.code");
			}			
			col.add(additionalDoc);
			additionalDoc.store();		
		}
	}
	
	/**
	 * Copies filter fields from the first consignment the collection's iterator returns; with no
	 * consignments, none of the filter fields are written. The parameter refers to the same object
	 * as the declaration field.
	 */
	private void fillValuesForFilters(Instance declaration){
		Collection<Instance> wareCollection = Util.getCollection(declaration, "wareConsignment");
		if(!wareCollection.isEmpty()){
			Instance waresCon = wareCollection.iterator().next();
			Util.set(declaration, Util.get(waresCon, "representative.surname"), "driverSurname");
			Util.set(declaration, Util.get(waresCon, "sender.name"), "senderName");
			Util.set(declaration, Util.get(waresCon, "sender.uniqueNumber"), "senderCode");
			Util.set(declaration, Util.get(waresCon, "recipient.name"), "recipientName");
			Util.set(declaration, Util.get(waresCon, "recipient.code"), "recipientCode");
			Util.set(declaration, Util.get(waresCon, "declarant.code"), "declarantCode2");
			Util.set(declaration, Util.get(waresCon, "declarant.name"), "declarantName2");
		}
	}
	
	// the last OUTNUMBER comment in the source XML wins
	private void fillOutNumber(Instance declaration, String xml){
		String outNumber = null;
		// Only line feeds are removed, which lets a comment split across lines still match,
		// because the dot in the pattern does not cross line breaks; carriage returns stay.
		xml = xml.replaceAll("\n", "");
		// Needs exactly one space after the colon and one before the closing marker; for example
		// "<!--OUTNUMBER: A1 -->" captures "A1". A document without such a comment sets outNumber
		// to null.
		Pattern pattern = Pattern.compile("<!--OUTNUMBER: (.*?) -->"); 
		Matcher matcher = pattern.matcher(xml);
		String body = null;
		while (matcher.find()) {
			body = matcher.group(1);
		}
		if(body != null){
			outNumber = body.toString();
		}
		Util.set(declaration, outNumber, "outNumber");
	}

}
