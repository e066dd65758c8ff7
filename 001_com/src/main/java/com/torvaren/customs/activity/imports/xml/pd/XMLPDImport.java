/*
 * Turns a passenger declaration XML stream into a stored "PDDeclaration" instance of the
 * configurator type system. getInstance buffers the stream, unmarshals it with JAXB through a
 * namespace-aware SAX reader, stores the context in the ctx field and passes the bound object to
 * fillDeclaration. fillDeclaration walks the JAXB tree from the top down through the fill methods,
 * copying values into dotted attribute paths with Util.set. Repeated XML groups become child
 * instances that are added to a collection of their parent, stored and numbered from 1. Country
 * and currency codes are looked up in classifier types with today's date, and finally an OUTNUMBER
 * marker is read from the raw text.
 */
package com.torvaren.customs.activity.imports.xml.pd;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.lf5.util.StreamUtils;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ru.customs.information.customsdocuments.eecr.common._0_4_10.FullNameDetailsType;
import ru.customs.information.customsdocuments.eecr.common._0_4_10.IdentityDocDetailsV3Type;
import ru.customs.information.customsdocuments.eecr.common._0_4_10.SubjectAddressDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.BrokerRegistryDocDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.CACountryDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.CADocBaseType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.CADocDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.GoodsMeasureDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.GoodsReleaseIdDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.NegotiableInstrumentDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDCorrectionDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDDeclarantDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDDeclaredGoodsCategoryDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDGoodsDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDGoodsItemDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDGoodsListDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDGoodsShipmentDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDMoneyDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDMoneyOwnerDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDMoneySourceDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDMoneyTransportationDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDMoneyUsageDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDSharePartItemDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDTransportMeansDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PDTransportMeansItemDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.PaymentAmountWithCurrencyType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.RegisterDocumentIdDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.RoutePointDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.SignatoryPersonDetailsV2Type;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.SignatoryRepresentativeDetailsType;
import ru.customs.information.customsdocuments.eecr.common._1_5_1.SigningDetailsType;
import ru.customs.information.customsdocuments.eecr.passengerdeclaration._1_0_0.PassengerDeclarationDetailsType;

public class XMLPDImport {

	/**
	 * Context used by every fill method and by both classifier lookups. It is assigned in
	 * getInstance and must be set before fillDeclaration runs; each call overwrites it, so the
	 * object carries the context of its latest call.
	 */
	private Context ctx;

	/**
	 * The whole input is read into memory first because it is consumed twice: once by the parser
	 * and once as text for the OUTNUMBER scan. Any failure while copying or decoding is rethrown
	 * as a SAXException wrapping the cause.
	 */
	public Instance getInstance(Context ctx, InputStream in)
			throws UJSException, JAXBException, SAXException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String xml = null;

		try {

			StreamUtils.copy(in, out);
			// The parser reads the original bytes, so the document's own encoding declaration
			// applies. A UTF-8 decoding of the same bytes is kept for fillOutNumber to scan.
			xml = new String(out.toString("UTF-8"));
			in = new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			throw new SAXException(e);
		}

		// A new JAXB context is built from the generated package of the declaration type on every
		// call.
		Unmarshaller unmarshaller = getUnmarshaller(PassengerDeclarationDetailsType.class.getPackage().getName(), "");
		// The unmarshal result is cast to JAXBElement and unwrapped, so a root that does not bind
		// to a JAXBElement holding PassengerDeclarationDetailsType fails here with a
		// ClassCastException.
		PassengerDeclarationDetailsType passengerDeclaration = (PassengerDeclarationDetailsType) ((JAXBElement<?>) unmarshaller
				.unmarshal(new SAXSource(createXmlReader(), new InputSource(in)))).getValue();

		// Assigned only after unmarshalling succeeds and before any fill method reads it.
		this.ctx = ctx;

		return fillDeclaration(passengerDeclaration, xml);
	}

	// Parser that does not resolve external entities or external DTDs
	private XMLReader createXmlReader() throws SAXException {
		// Namespace awareness is needed so element names carry the namespaces the generated JAXB
		// classes are bound to.
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		try {
			// If the parser does not recognise one of these features, setFeature throws a
			// SAXException subtype that propagates as is; only ParserConfigurationException is
			// wrapped below.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return parserFactory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Creates the root instance and fills it section by section. Each optional XML section is
	 * checked for null before its fill method, so an absent section leaves the related attributes
	 * untouched.
	 */
	private Instance fillDeclaration(
			PassengerDeclarationDetailsType passengerDeclaration, String xml) {
		Instance declaration = ctx.getTypeFactory().getType("PDDeclaration")
				.newInstance();

		// When the document carries no creation timestamp, the declaration date falls back to the
		// current date.
		if (passengerDeclaration.getEDocDateTime() != null) {
			Util.set(
					declaration,
					passengerDeclaration.getEDocDateTime()
							.toGregorianCalendar().getTime(),
					"declarationDate");
		} else {
			Util.set(declaration, Util.getCurrentDate(), "declarationDate");
		}

		Util.set(declaration, passengerDeclaration.getEDocIndicatorCode(),
				"ElectronicDocumentSign");
		// The declaration is stored once the date and sign are set, before any child instances are
		// created and attached under it.
		declaration.store();

		// Plain values such as the moving method and role code are copied without a null check,
		// unlike the guarded sections.
		Util.set(declaration, passengerDeclaration.getPDMovingMethodCode(),
				"movingMethodCode");

		if (passengerDeclaration.getPDDeclarantDetails() != null) {
			fillDeclarantDetails(declaration,
					passengerDeclaration.getPDDeclarantDetails());
		}

		if (passengerDeclaration.getMinorPersonQuantity() != null) {
			Util.set(declaration, passengerDeclaration.getMinorPersonQuantity()
					.intValue(), "minorPersonQuantity");
		}

		if (passengerDeclaration.getPDGoodsShipmentDetails() != null) {
			fillGoodsShipmentDetails(declaration,
					passengerDeclaration.getPDGoodsShipmentDetails());
		}

		Util.set(declaration, passengerDeclaration.getRoleCode(), "roleCode");

		if (passengerDeclaration.getSignatoryRepresentativeDetails() != null) {
			fillSignatoryRepresentativeDetails(declaration,
					passengerDeclaration.getSignatoryRepresentativeDetails());
		}

		if (passengerDeclaration.getSignatoryPersonV2Details() != null) {
			fillSignatoryPersonDetailsV2(declaration,
					passengerDeclaration.getSignatoryPersonV2Details());
		}

		if (passengerDeclaration.getPDCorrectionDetails() != null) {
			fillCorrectionDetails(declaration,
					passengerDeclaration.getPDCorrectionDetails());
		}

		// Runs last and always writes outNumber, which is null when no marker is found.
		fillOutNumber(declaration, xml);
		return declaration;
	}

	private Unmarshaller getUnmarshaller(String packageName,
			String schemaLocation) throws JAXBException, SAXException {
		Unmarshaller unmarshaller = JAXBContext.newInstance(packageName)
				.createUnmarshaller();
		// Validation events go to a ValidationEventCollector, which records each event and lets
		// unmarshalling continue for warnings and errors but not for fatal errors.
		unmarshaller.setEventHandler(new ValidationEventCollector());
		return unmarshaller;
	}

	// Takes the value of the last OUTNUMBER comment found in the XML
	private void fillOutNumber(Instance declaration, String xml) {
		String outNumber = null;
		// Only "\n" is removed, so a marker that wraps over lines still matches; "." in the
		// pattern does not match other line terminators such as "\r".
		xml = xml.replaceAll("\n", "");
		// The reluctant group stops at the first " -->", so "<!--OUTNUMBER: 10/2 -->" yields
		// "10/2"; the single spaces after the colon and before the closing dashes are required.
		Pattern pattern = Pattern.compile("<!--OUTNUMBER: (.*?) -->");
		Matcher matcher = pattern.matcher(xml);
		String body = null;
		// Each find overwrites body, so with markers "A" and then "B" the result is "B".
		while (matcher.find()) {
			body = matcher.group(1);
		}
		if (body != null) {
			outNumber = body.toString();
		}
		Util.set(declaration, outNumber, "outNumber");
	}

	/**
	 * Name parts go to the declarantIdCard attributes, and the remaining sections each go through
	 * their own helper. Addresses use the "foreigner" prefix whenever they take the prefixed
	 * branch in fillAddressDetails.
	 */
	private void fillDeclarantDetails(Instance declaration,
			PDDeclarantDetailsType declarantDetails) {
		Util.set(declaration, declarantDetails.getFirstName(),
				"declarantIdCard.name");
		Util.set(declaration, declarantDetails.getLastName(),
				"declarantIdCard.surname");
		Util.set(declaration, declarantDetails.getMiddleName(),
				"declarantIdCard.middleName");

		// The "declarant" type routes the document number and date to declarantIdCard.number and
		// declarantIdCard.dateOfGrant.
		if (declarantDetails.getIdentityDocV3Details() != null) {
			fillIdentityDocDetails(declaration,
					declarantDetails.getIdentityDocV3Details(), "declarant");
		}
		// The size check skips an empty address list, so no address attributes are written.
		if (declarantDetails.getSubjectAddressDetails() != null
				&& declarantDetails.getSubjectAddressDetails().size() > 0) {
			fillAddressDetails(declaration,
					declarantDetails.getSubjectAddressDetails(), "foreigner");
		}
		if (declarantDetails.getBirthDate() != null) {
			Util.set(declaration, declarantDetails.getBirthDate()
					.toGregorianCalendar().getTime(), "declarantBirthDate");
		}
		if (declarantDetails.getCADocDetails() != null) {
			fillCADocDetails(declaration, declarantDetails.getCADocDetails());
		}
		// Departure and destination countries use the same lookup and differ only in the attribute
		// prefix.
		if (declarantDetails.getDepartureCountryDetails() != null) {
			fillCACountryDetails(declaration,
					declarantDetails.getDepartureCountryDetails(),
					"departureCountry");
		}
		if (declarantDetails.getDestinationCountryDetails() != null) {
			fillCACountryDetails(declaration,
					declarantDetails.getDestinationCountryDetails(),
					"destinationCountry");
		}
	}

	/**
	 * type picks the target attributes. Country and kind code go under type +
	 * "IdentityCardCountry" and type + "IdentityCard", so "filler" gives
	 * "fillerIdentityCardCountry.alpha2". Number and date go to declarantIdCard, to filler, or,
	 * for any other type such as "teenager", to the teenagerDoc fields.
	 */
	private void fillIdentityDocDetails(Instance instance,
			IdentityDocDetailsV3Type identityDocDetails, String type) {
		if (identityDocDetails.getUnifiedCountryCode() != null) {
			// The alpha2 code from the document is written whatever the lookup returns; code and
			// short come from the classifier match.
			Instance country = getCountryByAlpha2(
					ctx,
					identityDocDetails.getUnifiedCountryCode().getValue());
			Util.set(instance, identityDocDetails.getUnifiedCountryCode()
					.getValue(), type + "IdentityCardCountry.alpha2");
			Util.set(instance, Util.get(country, "code"), type
					+ "IdentityCardCountry.code");
			Util.set(instance, Util.get(country, "short"), type
					+ "IdentityCardCountry.short");
		}
		if (identityDocDetails.getIdentityDocKindCode() != null) {
			Util.set(instance, identityDocDetails.getIdentityDocKindCode()
					.getValue(), type + "IdentityCard.code");
		}

		if ("declarant".equals(type)) {
			Util.set(instance, identityDocDetails.getDocId(),
					"declarantIdCard.number");
			if (identityDocDetails.getDocCreationDate() != null) {
				Util.set(instance, identityDocDetails.getDocCreationDate()
						.toGregorianCalendar().getTime(),
						"declarantIdCard.dateOfGrant");
			}
		} else if ("filler".equals(type)) {
			Util.set(instance, identityDocDetails.getDocId(), "filler.number");
			if (identityDocDetails.getDocCreationDate() != null) {
				Util.set(instance, identityDocDetails.getDocCreationDate()
						.toGregorianCalendar().getTime(), "filler.dateOfGrant");
			}
		} else {
			Util.set(instance, identityDocDetails.getDocId(),
					"teenagerDocNumber");
			if (identityDocDetails.getDocCreationDate() != null) {
				Util.set(instance, identityDocDetails.getDocCreationDate()
						.toGregorianCalendar().getTime(), "teenagerDocDate");
			}
		}
	}

	/**
	 * Runs a query by example on the country classifier. The probe carries the alpha2 code and
	 * today's date as both onDate and offDate, and is filtered through "OnOff". The instance is
	 * returned only when exactly one is found; zero or several matches give null.
	 */
	private Instance getCountryByAlpha2(Context ctx, String alpha2) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance example = type.newInstance();
		Util.set(example, alpha2, "alpha2");
		Util.set(example, Util.getCurrentDate(), "onDate");
		Util.set(example, Util.getCurrentDate(), "offDate");
		Collection<Instance> found = ((PredictableType) type).filterByExample(
				"OnOff", example).getInstances();
		if (found.size() == 1) {
			return found.iterator().next();
		}
		return null;
	}

	/**
	 * Single-document overload: it writes the visa number and date directly on the declaration,
	 * whereas the list overload below creates presented-document children.
	 */
	private void fillCADocDetails(Instance declaration,
			CADocDetailsType docDetails) {
		Util.set(declaration, docDetails.getDocId(), "visaDocNumber");
		if (docDetails.getDocCreationDate() != null) {
			Util.set(declaration, docDetails.getDocCreationDate()
					.toGregorianCalendar().getTime(), "visaDocDate");
		}
	}

	/**
	 * countryName is used as the attribute prefix, so "departureCountry" fills
	 * departureCountry.alpha2, departureCountry.code and departureCountry.short.
	 */
	private void fillCACountryDetails(Instance declaration,
			CACountryDetailsType countryDetails, String countryName) {
		if (countryDetails.getCACountryCode() != null) {
			Instance country = getCountryByAlpha2(ctx,
					countryDetails.getCACountryCode().getValue());
			Util.set(declaration, countryDetails.getCACountryCode().getValue(),
					countryName + ".alpha2");
			Util.set(declaration, Util.get(country, "code"), countryName
					+ ".code");
			Util.set(declaration, Util.get(country, "short"), countryName
					+ ".short");
		}
	}

	/**
	 * Goods, transport and money are independent branches; any of them may be absent.
	 */
	private void fillGoodsShipmentDetails(Instance declaration,
			PDGoodsShipmentDetailsType goodsShipmentDetails) {
		if (goodsShipmentDetails.getPDGoodsDetails() != null) {
			fillGoodsDetails(declaration,
					goodsShipmentDetails.getPDGoodsDetails());
		}
		if (goodsShipmentDetails.getPDTransportMeansDetails() != null) {
			fillTransportMeansDetails(declaration,
					goodsShipmentDetails.getPDTransportMeansDetails());
		}
		if (goodsShipmentDetails.getPDMoneyDetails() != null) {
			fillMoneyDetails(declaration,
					goodsShipmentDetails.getPDMoneyDetails());
		}
	}

	private void fillGoodsDetails(Instance declaration,
			PDGoodsDetailsType goodsDetails) {
		Util.set(declaration, goodsDetails.getPDTransferPurposeCode(),
				"transferPurposeCode");
		if (goodsDetails.getPDDeclaredGoodsInfoDetails() != null) {
			fillDeclaredGoodsCategoryDetails(declaration,
					goodsDetails.getPDDeclaredGoodsInfoDetails());
		}
		if (goodsDetails.getPDGoodsListDetails() != null
				&& goodsDetails.getPDGoodsListDetails().size() > 0) {
			fillGoodsListDetails(declaration,
					goodsDetails.getPDGoodsListDetails());
		}
	}

	/**
	 * Codes "01" to "10" each set the matching goodsCategoryCodeN flag to true; other codes are
	 * ignored, and a repeated code sets the same flag again. Flags are never cleared.
	 */
	private void fillDeclaredGoodsCategoryDetails(Instance declaration,
			PDDeclaredGoodsCategoryDetailsType declaredGoodsCategoryDetails) {
		for (String code : declaredGoodsCategoryDetails
				.getPDGoodsCategoryCode()) {
			if ("01".equals(code)) {
				Util.set(declaration, true, "goodsCategoryCode1");
			} else if ("02".equals(code)) {
				Util.set(declaration, true, "goodsCategoryCode2");
			} else if ("03".equals(code)) {
				Util.set(declaration, true, "goodsCategoryCode3");
			} else if ("04".equals(code)) {
				Util.set(declaration, true, "goodsCategoryCode4");
			} else if ("05".equals(code)) {
				Util.set(declaration, true, "goodsCategoryCode5");
			} else if ("06".equals(code)) {
				Util.set(declaration, true, "goodsCategoryCode6");
			} else if ("07".equals(code)) {
				Util.set(declaration, true, "goodsCategoryCode7");
			} else if ("08".equals(code)) {
				Util.set(declaration, true, "goodsCategoryCode8");
			} else if ("09".equals(code)) {
				Util.set(declaration, true, "goodsCategoryCode9");
			} else if ("10".equals(code)) {
				Util.set(declaration, true, "goodsCategoryCode10");
			}
		}
	}

	/**
	 * Each list entry becomes a PDWareConsignment, numbered by sortIndex from 1 in document order.
	 * The consignment is added to the declaration's collection and stored before its items are
	 * filled.
	 */
	private void fillGoodsListDetails(Instance declaration,
			List<PDGoodsListDetailsType> goodsListDetails) {
		Collection<Instance> wareConsignmentCollection = Util.getCollection(
				declaration, "wareConsignment");
		// A short counter, so past 32767 entries the increment would wrap to a negative value.
		short sortIndex = 1;
		for (PDGoodsListDetailsType goodsList : goodsListDetails) {
			Instance wareConsignment = ctx.getTypeFactory()
					.getType("PDWareConsignment").newInstance();
			wareConsignmentCollection.add(wareConsignment);
			wareConsignment.store();
			Util.set(wareConsignment, sortIndex++, "sortIndex");
			if (goodsList.getPDGoodsItemDetails() != null
					&& goodsList.getPDGoodsItemDetails().size() > 0) {
				fillGoodsItemDetails(wareConsignment,
						goodsList.getPDGoodsItemDetails());
			}
			if (goodsList.getTotalNetMassMeasure() != null) {
				Util.set(wareConsignment, goodsList.getTotalNetMassMeasure()
						.getValue().doubleValue(), "totalNetWeight");
			}
			if (goodsList.getGoodsMeasureDetails() != null) {
				fillGoodsMeasureDetails(wareConsignment,
						goodsList.getGoodsMeasureDetails());
			}
			if (goodsList.getTotalAmount() != null) {
				fillPaymentAmountWithCurrency(wareConsignment,
						goodsList.getTotalAmount());
			}
			if (goodsList.getFullNameDetails() != null) {
				// true selects the teenager name fields on the consignment rather than the filler
				// ones.
				fillFullNameDetails(wareConsignment,
						goodsList.getFullNameDetails(), true);
			}
			if (goodsList.getIdentityDocV3Details() != null) {
				// "teenager" falls into the last branch of fillIdentityDocDetails, which writes
				// teenagerDocNumber and teenagerDocDate plus the teenager-prefixed country and
				// kind attributes.
				fillIdentityDocDetails(wareConsignment,
						goodsList.getIdentityDocV3Details(), "teenager");
			}
		}
	}

	/**
	 * Every item becomes a PDWare attached both to its consignment and to the declaration-level
	 * wares collection. wareIndex restarts at 1 for each consignment, so consignments of 2 and 3
	 * items leave the declaration with five wares indexed 1, 2, 1, 2, 3.
	 */
	private void fillGoodsItemDetails(Instance wareConsignment,
			List<PDGoodsItemDetailsType> goodsItemDetails) {
		// The owning declaration is reached through the consignment's declaration attribute, so
		// this call relies on fillGoodsListDetails having attached and stored the consignment
		// first.
		Instance declaration = (Instance) Util.get(wareConsignment,
				"declaration");
		Collection<Instance> waresFromWareConsignment = Util.getCollection(
				wareConsignment, "wares");
		Collection<Instance> waresFromDeclaration = Util.getCollection(
				declaration, "wares");
		short wareIndex = 1;
		for (PDGoodsItemDetailsType goods : goodsItemDetails) {
			Instance ware = ctx.getTypeFactory().getType("PDWare")
					.newInstance();
			Util.set(ware, wareIndex++, "wareIndex");
			waresFromWareConsignment.add(ware);
			waresFromDeclaration.add(ware);
			ware.store();
			if (goods.getGoodsDescriptionText() != null) {
				StringBuilder wareDescription = new StringBuilder();
				// Description fragments are joined with no separator: "Red " and "bag" become "Red
				// bag", while "Red" and "bag" become "Redbag".
				for (String description : goods.getGoodsDescriptionText()) {
					wareDescription.append(description);
				}
				Util.set(ware, wareDescription.toString(), "description");
			}
			if (goods.getUnifiedNetMassMeasure() != null) {
				Util.set(ware, goods.getUnifiedNetMassMeasure().getValue()
						.doubleValue(), "netWeight");
			}
			if (goods.getGoodsMeasureDetails() != null) {
				fillGoodsMeasureDetails(ware, goods.getGoodsMeasureDetails());
			}
			Util.set(ware, goods.getTradeMarkName(), "tradeMark");
			Util.set(ware, goods.getProductMarkName(), "goodsMark");
			Util.set(ware, goods.getProductModelName(), "goodsModel");
			Util.set(ware, goods.getProductId(), "goodsMarking");
			if (goods.getCAValueAmount() != null) {
				// The currency alpha3 is written even when the classifier has no single match, and
				// currency.code then gets null. invoiceCost is set only when an amount is present.
				String currencyCode = getCurrencyCodeByAlpha3(ctx, goods
						.getCAValueAmount().getCurrencyCode());
				Util.set(ware, goods.getCAValueAmount().getCurrencyCode(),
						"currency.alpha3");
				Util.set(ware, currencyCode, "currency.code");
				if (goods.getCAValueAmount().getValue() != null) {
					Util.set(ware,
							goods.getCAValueAmount().getValue().doubleValue(),
							"invoiceCost");
				}
			}
			if (goods.getCAPresentedDocDetails() != null
					&& goods.getCAPresentedDocDetails().size() > 0) {
				fillCADocDetails(ware, goods.getCAPresentedDocDetails());
			}
		}
	}

	/**
	 * Shared by wares and consignments. unitAmount and unitAdd.code need a measure, while
	 * unitAdd.short is written regardless, possibly as null.
	 */
	private void fillGoodsMeasureDetails(Instance ware,
			GoodsMeasureDetailsType goodsMeasureDetails) {
		if (goodsMeasureDetails.getGoodsMeasure() != null) {
			Util.set(ware, goodsMeasureDetails.getGoodsMeasure().getValue()
					.doubleValue(), "unitAmount");
			Util.set(ware, goodsMeasureDetails.getGoodsMeasure()
					.getMeasurementUnitCode(), "unitAdd.code");
		}
		Util.set(ware, goodsMeasureDetails.getMeasureUnitAbbreviationCode(),
				"unitAdd.short");
	}

	/**
	 * Uses the same query-by-example pattern as getCountryByAlpha2, but returns the matched
	 * instance's code string instead of the instance. Zero or several matches give null.
	 */
	private String getCurrencyCodeByAlpha3(Context ctx, String alpha3) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance currency = type.newInstance();
		Util.set(currency, alpha3, "alpha3");
		Util.set(currency, Util.getCurrentDate(), "onDate");
		Util.set(currency, Util.getCurrentDate(), "offDate");
		Collection<Instance> found = ((PredictableType) type).filterByExample(
				"OnOff", currency).getInstances();
		if (found.size() == 1) {
			Instance match = found.iterator().next();
			return (String) Util.get(match, "code");
		}
		return null;
	}

	/**
	 * Each presented document becomes a PDPresentedDocument child of the ware, numbered from 1 per
	 * ware. Kind code and date are copied only when present.
	 */
	private void fillCADocDetails(Instance ware,
			List<CADocDetailsType> docDetails) {
		Collection<Instance> presentedDocs = Util.getCollection(ware,
				"PDPresentedDocument");
		short sortIndex = 1;
		for (CADocDetailsType doc : docDetails) {
			Instance document = ctx.getTypeFactory()
					.getType("PDPresentedDocument").newInstance();
			Util.set(document, sortIndex++, "sortIndex");
			presentedDocs.add(document);
			document.store();
			if (doc.getDocKindCode() != null) {
				Util.set(document, doc.getDocKindCode().getValue(),
						"PrDocumentModeCode.code");
			}
			Util.set(document, doc.getDocId(), "prDocumentNumber");
			if (doc.getDocCreationDate() != null) {
				Util.set(document, doc.getDocCreationDate()
						.toGregorianCalendar().getTime(), "prDocumentDate");
			}
			Util.set(document, doc.getAuthorityName(), "authorityName");
		}
	}

	/**
	 * Writes totalAmount and currencyTotalAmount on the given instance, which can be a consignment
	 * or a money owner. The currency lookup runs even when the amount is missing.
	 */
	private void fillPaymentAmountWithCurrency(Instance instance,
			PaymentAmountWithCurrencyType paymentAmountWithCurrency) {
		if (paymentAmountWithCurrency.getValue() != null) {
			Util.set(instance, paymentAmountWithCurrency.getValue()
					.doubleValue(), "totalAmount");
		}
		String currencyCode = getCurrencyCodeByAlpha3(ctx,
				paymentAmountWithCurrency.getCurrencyCode());
		Util.set(instance, paymentAmountWithCurrency.getCurrencyCode(),
				"currencyTotalAmount.alpha3");
		Util.set(instance, currencyCode, "currencyTotalAmount.code");
	}

	/**
	 * The flag chooses between the teenager name attributes and the filler.* attributes used for
	 * the signing person.
	 */
	private void fillFullNameDetails(Instance instance,
			FullNameDetailsType fullNameDetails, boolean teenager) {
		if (teenager) {
			Util.set(instance, fullNameDetails.getFirstName(),
					"teenagerFirstName");
			Util.set(instance, fullNameDetails.getMiddleName(),
					"teenagerMiddleName");
			Util.set(instance, fullNameDetails.getLastName(),
					"teenagerLastName");
		} else {
			Util.set(instance, fullNameDetails.getFirstName(), "filler.name");
			Util.set(instance, fullNameDetails.getMiddleName(),
					"filler.middleName");
			Util.set(instance, fullNameDetails.getLastName(), "filler.surname");
		}
	}

	/**
	 * The purpose code is always copied. taxFreeIndicator is set only when the XML flag is present
	 * and true, so false or absent leaves the attribute as it was.
	 */
	private void fillTransportMeansDetails(Instance declaration,
			PDTransportMeansDetailsType transportMeansDetails) {
		Util.set(declaration,
				transportMeansDetails.getPDTransferPurposeCode(),
				"transportTransferPurposeCode");
		if (transportMeansDetails.isTaxFreeIndicator() != null
				&& transportMeansDetails.isTaxFreeIndicator()) {
			Util.set(declaration, true, "taxFreeIndicator");
		}
		if (transportMeansDetails.getPDTransportMeansItemDetails() != null
				&& transportMeansDetails.getPDTransportMeansItemDetails().size() > 0) {
			fillTransportMeansItemDetails(declaration,
					transportMeansDetails.getPDTransportMeansItemDetails());
		}
		if (transportMeansDetails.getPDSharePartItemDetails() != null
				&& transportMeansDetails.getPDSharePartItemDetails().size() > 0) {
			fillSharePartItemDetails(declaration,
					transportMeansDetails.getPDSharePartItemDetails());
		}
	}

	/**
	 * Each vehicle becomes a PDTransportDetails child numbered from 1 in document order.
	 * trailerIndicator, like the tax-free flag, is only ever set to true.
	 */
	private void fillTransportMeansItemDetails(Instance declaration,
			List<PDTransportMeansItemDetailsType> transportMeansItemDetails) {
		Collection<Instance> transportDetails = Util.getCollection(declaration,
				"transportDetails");
		short sortIndex = 1;
		for (PDTransportMeansItemDetailsType transportItem : transportMeansItemDetails) {
			Instance transport = ctx.getTypeFactory()
					.getType("PDTransportDetails").newInstance();
			Util.set(transport, sortIndex++, "sortIndex");
			transportDetails.add(transport);
			transport.store();
			if (transportItem.getUnifiedTransportModeCode() != null) {
				Util.set(transport, transportItem.getUnifiedTransportModeCode()
						.getValue(), "transportCode");
			}
			if (transportItem.isTrailerIndicator() != null
					&& transportItem.isTrailerIndicator()) {
				Util.set(transport, true, "trailerIndicator");
			}
			if (transportItem.getTransportMeansRegId() != null) {
				Util.set(transport, transportItem.getTransportMeansRegId()
						.getValue(), "transportIdentifier");
				// Nationality is resolved only when the registration id carries a country code;
				// without one, only the identifier is stored.
				if (transportItem.getTransportMeansRegId().getCountryCode() != null) {
					Instance country = getCountryByAlpha2(
							ctx,
							transportItem.getTransportMeansRegId()
									.getCountryCode());
					Util.set(transport, transportItem.getTransportMeansRegId()
							.getCountryCode(), "transportMeansNationality.alpha2");
					Util.set(transport, Util.get(country, "code"),
							"transportMeansNationality.code");
					Util.set(transport, Util.get(country, "short"),
							"transportMeansNationality.short");
				}
			}
			Util.set(transport, transportItem.getVehicleId(), "vin");
			Util.set(transport, transportItem.getVehicleChassisId(),
					"vehicleChassisId");
			Util.set(transport, transportItem.getVehicleBodyId(), "bodyNumber");
			// The make name goes to MarkiTSCode.name and the model name to modelName.
			if (transportItem.getVehicleModelDetails() != null) {
				Util.set(transport, transportItem.getVehicleModelDetails()
						.getVehicleMakeName(), "MarkiTSCode.name");
				Util.set(transport, transportItem.getVehicleModelDetails()
						.getVehicleModelName(), "modelName");
			}
			if (transportItem.getManufactureDate() != null) {
				Util.set(transport, transportItem.getManufactureDate()
						.toGregorianCalendar().getTime(), "manufactureDate");
			}
			if (transportItem.getEngineVolumeMeasure() != null) {
				Util.set(transport, transportItem.getEngineVolumeMeasure()
						.getValue().doubleValue(), "engineVolumeQuanity");
			}
			if (transportItem.getCAValueAmount() != null) {
				if (transportItem.getCAValueAmount().getValue() != null) {
					Util.set(transport, transportItem.getCAValueAmount()
							.getValue().doubleValue(), "cost");
				}
				String currencyCode = getCurrencyCodeByAlpha3(ctx,
						transportItem.getCAValueAmount().getCurrencyCode());
				Util.set(transport, transportItem.getCAValueAmount()
						.getCurrencyCode(), "currency.alpha3");
				Util.set(transport, currencyCode, "currency.code");
			}
			Util.set(transport, transportItem.getTransportModeName(),
					"typeNameTransport");
			if (transportItem.getUnifiedLengthMeasure() != null) {
				Util.set(transport, transportItem.getUnifiedLengthMeasure()
						.getValue().doubleValue(), "lengthQuantity");
			}
			if (transportItem.getTransportMeansGrossMassMeasure() != null) {
				Util.set(transport, transportItem
						.getTransportMeansGrossMassMeasure().getValue()
						.doubleValue(), "weight");
			}
		}
	}

	/**
	 * Each share-part item becomes a PDTransportPartDetails child numbered from 1, carrying only
	 * product id and description.
	 */
	private void fillSharePartItemDetails(Instance declaration,
			List<PDSharePartItemDetailsType> sharePartItemDetails) {
		Collection<Instance> transportPartDetails = Util.getCollection(
				declaration, "transportPartDetails");
		short sortIndex = 1;
		for (PDSharePartItemDetailsType item : sharePartItemDetails) {
			Instance transportPartItem = ctx.getTypeFactory()
					.getType("PDTransportPartDetails").newInstance();
			Util.set(transportPartItem, sortIndex++, "sortIndex");
			transportPartDetails.add(transportPartItem);
			transportPartItem.store();
			Util.set(transportPartItem, item.getProductId(), "productId");
			Util.set(transportPartItem, item.getDescriptionText(),
					"description");
		}
	}

	/**
	 * Cash and traveller's cheque amounts both land in the moneyDetails collection and are told
	 * apart by cacheIndicator. The other money sections fill their own collections or flat
	 * declaration attributes.
	 */
	private void fillMoneyDetails(Instance declaration,
			PDMoneyDetailsType moneyDetails) {
		if (moneyDetails.getCashDetails() != null
				&& moneyDetails.getCashDetails().getTotalAmount() != null
				&& moneyDetails.getCashDetails().getTotalAmount().size() > 0) {
			fillPaymentAmountWithCurrencyType(declaration, moneyDetails
					.getCashDetails().getTotalAmount(), true);
		}
		if (moneyDetails.getTravelersChequeDetails() != null
				&& moneyDetails.getTravelersChequeDetails().getTotalAmount() != null
				&& moneyDetails.getTravelersChequeDetails().getTotalAmount()
						.size() > 0) {
			fillPaymentAmountWithCurrencyType(declaration, moneyDetails
					.getTravelersChequeDetails().getTotalAmount(), false);
		}
		if (moneyDetails.getNegotiableInstrumentDetails() != null
				&& moneyDetails.getNegotiableInstrumentDetails().size() > 0) {
			fillNegotiableInstrumentDetails(declaration,
					moneyDetails.getNegotiableInstrumentDetails());
		}
		if (moneyDetails.getPDMoneyOwnerDetails() != null
				&& moneyDetails.getPDMoneyOwnerDetails().size() > 0) {
			fillMoneyOwnerDetails(declaration,
					moneyDetails.getPDMoneyOwnerDetails());
		}
		if (moneyDetails.getPDMoneySourceDetails() != null) {
			fillPoneySourceDetails(declaration,
					moneyDetails.getPDMoneySourceDetails());
		}
		if (moneyDetails.getPDMoneyUsageDetails() != null) {
			fillPoneyUsageDetails(declaration,
					moneyDetails.getPDMoneyUsageDetails());
		}
		if (moneyDetails.getPDMoneyTransportationDetails() != null) {
			fillMoneyTransportationDetails(declaration,
					moneyDetails.getPDMoneyTransportationDetails());
		}
	}

	/**
	 * Called once for cash (cacheIndicator true) and once for cheques (false). Each call restarts
	 * sortIndex at 1 on the same collection, so two cash amounts and one cheque amount give
	 * indexes 1, 2 and 1. cacheIndicator is only ever set to true.
	 */
	private void fillPaymentAmountWithCurrencyType(Instance declaration,
			List<PaymentAmountWithCurrencyType> paymentAmountWithCurrency,
			boolean cacheIndicator) {
		Collection<Instance> moneyDetails = Util.getCollection(declaration,
				"moneyDetails");
		short sortIndex = 1;
		for (PaymentAmountWithCurrencyType payment : paymentAmountWithCurrency) {
			Instance money = ctx.getTypeFactory().getType("PDMoneyDetails")
					.newInstance();
			Util.set(money, sortIndex++, "sortIndex");
			moneyDetails.add(money);
			money.store();
			if (payment.getValue() != null) {
				Util.set(money, payment.getValue().doubleValue(), "totalAmount");
			}
			if (cacheIndicator) {
				Util.set(money, true, "cacheIndicator");
			}
			String currencyCode = getCurrencyCodeByAlpha3(ctx,
					payment.getCurrencyCode());
			Util.set(money, payment.getCurrencyCode(), "currency.alpha3");
			Util.set(money, currencyCode, "currency.code");
		}
	}

	/**
	 * Each instrument becomes a PDNegotiableInstrumentDetails child numbered from 1.
	 */
	private void fillNegotiableInstrumentDetails(Instance declaration,
			List<NegotiableInstrumentDetailsType> negotiableInstrumentDetailsList) {
		Collection<Instance> negotiableInstrumentDetails = Util.getCollection(
				declaration, "negotiableInstrumentDetails");
		short sortIndex = 1;
		for (NegotiableInstrumentDetailsType item : negotiableInstrumentDetailsList) {
			Instance instrument = ctx.getTypeFactory()
					.getType("PDNegotiableInstrumentDetails").newInstance();
			Util.set(instrument, sortIndex++, "sortIndex");
			negotiableInstrumentDetails.add(instrument);
			instrument.store();
			Util.set(instrument, item.getNegotiableInstrumentName(),
					"instrumentName");
			Util.set(instrument, item.getSubjectName(), "subjectName");
			if (item.getEventDate() != null) {
				Util.set(
						instrument,
						item.getEventDate().toGregorianCalendar().getTime(),
						"eventDate");
			}
			if (item.getCAValueAmount() != null) {
				String currencyCode = getCurrencyCodeByAlpha3(ctx, item
						.getCAValueAmount().getCurrencyCode());
				Util.set(instrument, item.getCAValueAmount().getCurrencyCode(),
						"currency.alpha3");
				Util.set(instrument, currencyCode, "currency.code");
				if (item.getCAValueAmount().getValue() != null) {
					Util.set(instrument,
							item.getCAValueAmount().getValue().doubleValue(),
							"cost");
				}
			}
			// The quantity is stored as its string form.
			if (item.getItemQuantity() != null) {
				Util.set(instrument, item.getItemQuantity().toString(),
						"itemQuantity");
			}
			// Only the first instrument id is kept when several are given.
			if (item.getNegotiableInstrumentId() != null
					&& item.getNegotiableInstrumentId().size() > 0) {
				Util.set(instrument, item.getNegotiableInstrumentId().get(0),
						"instrumentId");
			}
		}
	}

	/**
	 * The single address of an owner is wrapped in a one-element list so fillAddressDetails can be
	 * reused with the "subject" prefix. The total amount goes through
	 * fillPaymentAmountWithCurrency on the owner instance.
	 */
	private void fillMoneyOwnerDetails(Instance declaration,
			List<PDMoneyOwnerDetailsType> moneyOwnerDetailsList) {
		Collection<Instance> moneyOwnerDetails = Util.getCollection(
				declaration, "moneyOwnerDetails");
		short sortIndex = 1;
		for (PDMoneyOwnerDetailsType item : moneyOwnerDetailsList) {
			Instance moneyOwner = ctx.getTypeFactory()
					.getType("PDMoneyOwnerDetails").newInstance();
			Util.set(moneyOwner, sortIndex++, "sortIndex");
			moneyOwnerDetails.add(moneyOwner);
			moneyOwner.store();
			Util.set(moneyOwner, item.getSubjectName(), "subjectName");
			if (item.getSubjectAddressDetails() != null) {
				List<SubjectAddressDetailsType> list = new ArrayList<SubjectAddressDetailsType>();
				list.add(item.getSubjectAddressDetails());
				fillAddressDetails(moneyOwner, list, "subject");
			}
			if (item.getTotalAmount() != null) {
				fillPaymentAmountWithCurrency(moneyOwner, item.getTotalAmount());
			}
			Util.set(moneyOwner, item.getNegotiableInstrumentName(),
					"instrumentName");
			if (item.getItemQuantity() != null) {
				Util.set(moneyOwner, item.getItemQuantity().toString(),
						"itemQuantity");
			}
		}
	}

	/**
	 * The address kind picks the attribute set. A non-null kind other than "2" writes
	 * declarantIdCardRegCountry and declarantIdCard.* fields. A null kind or "2" writes prefixed
	 * fields, so subject "foreigner" gives foreignerRegCountry.alpha2 and foreignerCity. With
	 * several addresses in the same branch, later ones overwrite earlier values.
	 */
	private void fillAddressDetails(Instance instance,
			List<SubjectAddressDetailsType> addressDetailsList, String subject) {
		for (SubjectAddressDetailsType address : addressDetailsList) {
			if (address.getAddressKindCode() != null
					&& !"2".equals(address.getAddressKindCode())) {
				if (address.getUnifiedCountryCode() != null) {
					Instance country = getCountryByAlpha2(ctx,
							address.getUnifiedCountryCode().getValue());
					Util.set(instance, address.getUnifiedCountryCode()
							.getValue(), "declarantIdCardRegCountry.alpha2");
					Util.set(instance, Util.get(country, "code"),
							"declarantIdCardRegCountry.code");
					Util.set(instance, Util.get(country, "short"),
							"declarantIdCardRegCountry.short");
				}
				Util.set(instance, address.getRegionName(),
						"declarantIdCard.region");
				Util.set(instance, address.getCityName(),
						"declarantIdCard.city");
				Util.set(instance, address.getStreetName(),
						"declarantIdCard.streetHouse");
				Util.set(instance, address.getBuildingNumberId(),
						"declarantIdCard.house");
				Util.set(instance, address.getRoomNumberId(),
						"declarantIdCard.room");
			} else {
				if (address.getUnifiedCountryCode() != null) {
					Instance country = getCountryByAlpha2(ctx,
							address.getUnifiedCountryCode().getValue());
					Util.set(instance, address.getUnifiedCountryCode()
							.getValue(), subject + "RegCountry.alpha2");
					Util.set(instance, Util.get(country, "code"), subject
							+ "RegCountry.code");
					Util.set(instance, Util.get(country, "short"), subject
							+ "RegCountry.short");
				}
				Util.set(instance, address.getRegionName(), subject + "Region");
				Util.set(instance, address.getCityName(), subject + "City");
				Util.set(instance, address.getStreetName(), subject
						+ "StreetHouse");
				Util.set(instance, address.getBuildingNumberId(), subject
						+ "House");
				Util.set(instance, address.getRoomNumberId(), subject + "Room");
			}
		}
	}

	/**
	 * The description is copied first, even when no codes are given. Codes "01" to "08" map to
	 * moneySourceCode1 to 8 and "99" to moneySourceCode9; any other code is ignored.
	 */
	private void fillPoneySourceDetails(Instance declaration,
			PDMoneySourceDetailsType moneySourceDetails) {
		Util.set(declaration, moneySourceDetails.getDescriptionText(),
				"moneySourceDescription");
		if (moneySourceDetails.getMoneySourceCode() != null) {
			for (String source : moneySourceDetails.getMoneySourceCode()) {
				if ("01".equals(source)) {
					Util.set(declaration, true, "moneySourceCode1");
				} else if ("02".equals(source)) {
					Util.set(declaration, true, "moneySourceCode2");
				} else if ("03".equals(source)) {
					Util.set(declaration, true, "moneySourceCode3");
				} else if ("04".equals(source)) {
					Util.set(declaration, true, "moneySourceCode4");
				} else if ("05".equals(source)) {
					Util.set(declaration, true, "moneySourceCode5");
				} else if ("06".equals(source)) {
					Util.set(declaration, true, "moneySourceCode6");
				} else if ("07".equals(source)) {
					Util.set(declaration, true, "moneySourceCode7");
				} else if ("08".equals(source)) {
					Util.set(declaration, true, "moneySourceCode8");
				} else if ("99".equals(source)) {
					Util.set(declaration, true, "moneySourceCode9");
				}
			}
		}
	}

	/**
	 * Codes "01" to "04" map to moneyUsageCode1 to 4 and "99" to moneyUsageCode5; other codes are
	 * ignored.
	 */
	private void fillPoneyUsageDetails(Instance declaration,
			PDMoneyUsageDetailsType moneyUsageDetails) {
		Util.set(declaration, moneyUsageDetails.getDescriptionText(),
				"moneyUsageDescription");
		if (moneyUsageDetails.getMoneyUsageCode() != null) {
			for (String usage : moneyUsageDetails.getMoneyUsageCode()) {
				if ("01".equals(usage)) {
					Util.set(declaration, true, "moneyUsageCode1");
				} else if ("02".equals(usage)) {
					Util.set(declaration, true, "moneyUsageCode2");
				} else if ("03".equals(usage)) {
					Util.set(declaration, true, "moneyUsageCode3");
				} else if ("04".equals(usage)) {
					Util.set(declaration, true, "moneyUsageCode4");
				} else if ("99".equals(usage)) {
					Util.set(declaration, true, "moneyUsageCode5");
				}
			}
		}
	}

	/**
	 * Transport mode and description become flat declaration attributes, while itinerary points
	 * become children.
	 */
	private void fillMoneyTransportationDetails(Instance declaration,
			PDMoneyTransportationDetailsType moneyTransportationDetails) {
		if (moneyTransportationDetails.getUnifiedTransportModeCode() != null) {
			Util.set(declaration, moneyTransportationDetails
					.getUnifiedTransportModeCode().getValue(),
					"transport.code");
		}
		Util.set(declaration, moneyTransportationDetails.getDescriptionText(),
				"transportationDescription");
		if (moneyTransportationDetails.getItineraryPointDetails() != null) {
			fillRoutePointDetails(declaration,
					moneyTransportationDetails.getItineraryPointDetails());
		}
	}

	/**
	 * Each itinerary point becomes a PDRoutePointDetails child numbered from 1 in document order;
	 * an empty list creates none.
	 */
	private void fillRoutePointDetails(Instance declaration,
			List<RoutePointDetailsType> routePointDetailsList) {
		Collection<Instance> routePointDetails = Util.getCollection(
				declaration, "routePointDetails");
		short sortIndex = 1;
		for (RoutePointDetailsType item : routePointDetailsList) {
			Instance routePoint = ctx.getTypeFactory()
					.getType("PDRoutePointDetails").newInstance();
			Util.set(routePoint, sortIndex++, "sortIndex");
			routePointDetails.add(routePoint);
			routePoint.store();
			if (item.getUnifiedCountryCode() != null) {
				Instance country = getCountryByAlpha2(ctx, item
						.getUnifiedCountryCode().getValue());
				Util.set(routePoint, item.getUnifiedCountryCode().getValue(),
						"country.alpha2");
				Util.set(routePoint, Util.get(country, "code"), "country.code");
				Util.set(routePoint, Util.get(country, "short"),
						"country.short");
			}
			if (item.getEventDate() != null) {
				Util.set(routePoint,
						item.getEventDate().toGregorianCalendar().getTime(),
						"eventDate");
			}
		}
	}

	/**
	 * Broker registry data goes to the fillerDTCercificateCountry and fillerDTCertificateNumber
	 * attributes. The representative contract goes through fillCADocBase with filler false, which
	 * writes fillerDTContractNumber and fillerDTContractDate.
	 */
	private void fillSignatoryRepresentativeDetails(Instance declaration,
			SignatoryRepresentativeDetailsType signatoryRepresentativeDetails) {
		if (signatoryRepresentativeDetails.getBrokerRegistryDocDetails() != null) {
			fillBrokerRegistryDocDetails(declaration,
					signatoryRepresentativeDetails.getBrokerRegistryDocDetails());
		}
		if (signatoryRepresentativeDetails.getRepresentativeContractDetails() != null) {
			fillCADocBase(declaration,
					signatoryRepresentativeDetails.getRepresentativeContractDetails(),
					false);
		}
	}

	private void fillBrokerRegistryDocDetails(Instance declaration,
			BrokerRegistryDocDetailsType brokerRegistryDocDetails) {
		if (brokerRegistryDocDetails.getRegisterDocumentIdDetails() != null) {
			fillRegisterDocumentIdDetails(declaration,
					brokerRegistryDocDetails.getRegisterDocumentIdDetails());
		}
	}

	private void fillRegisterDocumentIdDetails(Instance declaration,
			RegisterDocumentIdDetailsType registerDocumentIdDetails) {
		if (registerDocumentIdDetails.getUnifiedCountryCode() != null) {
			Instance country = getCountryByAlpha2(ctx,
					registerDocumentIdDetails.getUnifiedCountryCode()
							.getValue());
			Util.set(declaration, registerDocumentIdDetails
					.getUnifiedCountryCode().getValue(),
					"fillerDTCercificateCountry.alpha2");
			Util.set(declaration, Util.get(country, "code"),
					"fillerDTCercificateCountry.code");
			Util.set(declaration, Util.get(country, "short"),
					"fillerDTCercificateCountry.short");
		}
		// The registration number is copied even when the country code is absent.
		Util.set(declaration,
				registerDocumentIdDetails.getRegistrationNumberId(),
				"fillerDTCertificateNumber.licenseNumber");
	}

	/**
	 * With filler true, the power-of-attorney number, date and kind go to filler.prDocNumber,
	 * filler.prDocDate and fillerDocument.code. With false, only number and date go to the
	 * fillerDTContract attributes, and the kind code is not copied.
	 */
	private void fillCADocBase(Instance declaration, CADocBaseType caDocBase,
			boolean filler) {
		if (filler) {
			Util.set(declaration, caDocBase.getDocId(), "filler.prDocNumber");
			if (caDocBase.getDocCreationDate() != null) {
				Util.set(declaration,
						caDocBase.getDocCreationDate().toGregorianCalendar()
								.getTime(), "filler.prDocDate");
			}
			if (caDocBase.getDocKindCode() != null) {
				Util.set(declaration, caDocBase.getDocKindCode().getValue(),
						"fillerDocument.code");
			}
		} else {
			Util.set(declaration, caDocBase.getDocId(),
					"fillerDTContractNumber");
			if (caDocBase.getDocCreationDate() != null) {
				Util.set(declaration,
						caDocBase.getDocCreationDate().toGregorianCalendar()
								.getTime(), "fillerDTContractDate");
			}
		}
	}

	/**
	 * Covers the signing person: name and position via fillSigningDetails, identity document with
	 * the "filler" type, and power of attorney via fillCADocBase with filler true.
	 */
	private void fillSignatoryPersonDetailsV2(Instance declaration,
			SignatoryPersonDetailsV2Type signatoryPersonDetailsV2) {
		if (signatoryPersonDetailsV2.getSigningDetails() != null) {
			fillSigningDetails(declaration,
					signatoryPersonDetailsV2.getSigningDetails());
		}
		if (signatoryPersonDetailsV2.getIdentityDocV3Details() != null) {
			fillIdentityDocDetails(declaration,
					signatoryPersonDetailsV2.getIdentityDocV3Details(), "filler");
		}
		if (signatoryPersonDetailsV2.getPowerOfAttorneyDetails() != null) {
			fillCADocBase(declaration,
					signatoryPersonDetailsV2.getPowerOfAttorneyDetails(), true);
		}
	}

	private void fillSigningDetails(Instance declaration,
			SigningDetailsType signingDetails) {
		if (signingDetails.getFullNameDetails() != null) {
			fillFullNameDetails(declaration,
					signingDetails.getFullNameDetails(), false);
		}
		// The position is copied even when the full name is absent.
		Util.set(declaration, signingDetails.getPositionName(), "filler.position");
	}

	private void fillCorrectionDetails(Instance declaration,
			PDCorrectionDetailsType correctionDetails) {
		if (correctionDetails.getGoodsReleaseIdDetails() != null) {
			fillGoodsReleaseIdDetails(declaration,
					correctionDetails.getGoodsReleaseIdDetails());
		}
		if (correctionDetails.getDescriptionText() != null
				&& correctionDetails.getDescriptionText().size() > 0) {
			// Only the first description entry is kept; further entries are ignored.
			Util.set(declaration, correctionDetails.getDescriptionText().get(0),
					"description");
		}
	}

	/**
	 * The release date, customs office code and release id are written straight onto the
	 * declaration rather than into a child instance.
	 */
	private void fillGoodsReleaseIdDetails(Instance declaration,
			GoodsReleaseIdDetailsType goodsReleaseIdDetails) {
		if (goodsReleaseIdDetails.getEventDate() != null) {
			Util.set(
					declaration,
					goodsReleaseIdDetails.getEventDate().toGregorianCalendar()
							.getTime(), "eventDate");
		}
		if (goodsReleaseIdDetails.getReleaseIdDetails() != null) {
			Util.set(declaration, goodsReleaseIdDetails.getReleaseIdDetails()
					.getCustomsOfficeCode(), "customs.code");
			Util.set(declaration, goodsReleaseIdDetails.getReleaseIdDetails()
					.getReleaseId(), "releaseId");
		}
	}
}
