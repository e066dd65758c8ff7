/*
 * Reads an express cargo declaration as XML, unmarshals it with JAXB, and turns it into a tree of
 * configurator instances: a declaration, its individual waybills, their wares, and the documents,
 * payments, descriptions and contacts under each. getInstance buffers the input and sets the
 * shared context. fillDeclaration then picks the declaration type and sets the isDt and
 * isCorrections flags, and every later helper reads those flags to choose type names and value
 * sources. Country and currency codes are resolved through classifier lookups that match on
 * today's date. An OUTNUMBER value is taken from an XML comment in the raw text, because the JAXB
 * objects do not carry comments.
 */
package com.torvaren.customs.activity.imports.xml.ec;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.util.ValidationEventCollector;

import org.apache.log4j.lf5.util.StreamUtils;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.SAXException;

import ru.customs.information.customsdocuments.eccr.expresscargodeclaration._2_1_0.ExpressCargoDeclarationType;
import ru.customs.information.customsdocuments.eecr.common.v0_4.CommunicationDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v0_4.DocDetailsV4Type;
import ru.customs.information.customsdocuments.eecr.common.v0_4.FullNameDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v0_4.IdentityDocDetailsV3Type;
import ru.customs.information.customsdocuments.eecr.common.v0_4.IdentityDocKindCodeType;
import ru.customs.information.customsdocuments.eecr.common.v0_4.SubjectAddressDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v0_4.UnifiedPhysicalMeasureType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.BrokerRegistryDocDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.CADocBaseType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.CAOrganizationType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.CustomsDocumentIdWOrdinalDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.DutyTaxFeeRateDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.ECChangeDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.ECGoodsItemDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.ECGoodsShipmentDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.ECHouseShipmentDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.ECPaymentAmountDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.ECPrecedingDocDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.ECPresentedDocDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.FactPaymentDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.GoodsItemPaymentDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.GoodsMeasureDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.GoodsShipmentSubjectDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.IPObjectRegistryIdDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.PaymentAmountWithCurrencyType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.PrecedingGoodsDetaisType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.RegisterDocumentIdDetailsType;
import ru.customs.information.customsdocuments.eecr.common.v1_8.SignatoryPersonDetailsV2Type;
import ru.customs.information.customsdocuments.eecr.common.v1_8.SigningDetailsType;

/**
 * Holds state for a single import. The flags are set by fillDeclaration and are not reset, so an
 * instance that runs a second import keeps any flag the second document does not overwrite.
 */
public class XMLECImport {
	/**
	 * Assigned by getInstance just before fillDeclaration runs. Every helper takes its type
	 * factory and classifier lookups from it, so none of the private fill methods works before
	 * getInstance has set it.
	 */
	Context ctx;

	/**
	 * True for the ДТЭГ registry kind and false for ПТДЭГ. It picks between the DT and PTD waybill
	 * and ware type names. It also chooses CustomsValueAmount or CAValueAmount as the source of
	 * customCost, and it changes how fillSubject and fillCaValueAmount map their input.
	 */
	boolean isDt;
	/**
	 * True when the document carries an ObjectOrdinal. It selects the K-prefixed waybill and ware
	 * types, and it enables copying ECChangeDetails at the declaration, waybill and ware levels.
	 */
	boolean isCorrections;
	/**
	 * Set only on the ДТЭГ path with no ordinal and the declaration kind code ЭТ.
	 */
	boolean isDtEc;

	/**
	 * Reads the whole stream, unmarshals it, stores ctx, and returns the filled and stored
	 * declaration. The root is expected to unmarshal as a JAXBElement wrapping
	 * ExpressCargoDeclarationType; any other root fails the casts with ClassCastException.
	 */
	public Instance getInstance(Context ctx, InputStream in)
			throws UJSException, JAXBException, SAXException {

		// The stream is read into memory in full, so the document size is limited by the heap.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String xml = null;
		try {
			// The raw text is kept because JAXB does not expose XML comments, and fillOutNumber
			// reads the OUTNUMBER comment from this string. Unmarshalling then works on an
			// in-memory copy of the original bytes, since the original stream has been consumed.
			StreamUtils.copy(in, out);

			// Decodes as UTF-8 whatever encoding the XML declares. The text is only searched for
			// the OUTNUMBER comment, while the parser below gets the raw bytes and still applies
			// the declared encoding.
			xml = out.toString("UTF-8");

			in = new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			// Any copy or decoding error is wrapped, so callers see only JAXB, SAX or UJS
			// exceptions.
			throw new JAXBException(e);
		}

		// The JAXB context is built from the package of the generated declaration class, so the
		// unmarshaller knows every class in that package.
		Unmarshaller unmarshaller = getUnmarshaller(
				ExpressCargoDeclarationType.class.getPackage().getName(), "");
		// unmarshal returns a JAXBElement when the root element maps to a type rather than a root
		// class; getValue unwraps the declaration object from it.
		ExpressCargoDeclarationType express = (ExpressCargoDeclarationType) ((JAXBElement) unmarshaller
				.unmarshal(in)).getValue();

		// ctx is set only after unmarshalling succeeds, so a parse error leaves any earlier
		// context in place.
		this.ctx = ctx;
		return fillDeclaration(express, xml);
	}

	/**
	 * Creates a new JAXBContext and unmarshaller on each call. A ValidationEventCollector returns
	 * true from handleEvent, so unmarshalling goes on past recoverable errors and gathers them
	 * instead of stopping.
	 */
	private Unmarshaller getUnmarshaller(String packageName, String schemaLocation)
			throws JAXBException, SAXException {
		JAXBContext context = JAXBContext.newInstance(packageName);
		Unmarshaller unmarshaller = context.createUnmarshaller();

		ValidationEventCollector vec = new ValidationEventCollector();
		unmarshaller.setEventHandler(vec);

		return unmarshaller;
	}

	/**
	 * Chooses the declaration type from the registry kind code and the presence of ObjectOrdinal,
	 * and sets the flags the later helpers need. It then fills the header fields, the goods
	 * shipment, the signatory, the correction number, the correction ordinal and the OUTNUMBER.
	 * For example, ДТЭГ with an ordinal gives KECDTDeclaration with isDt and isCorrections both
	 * true, and ПТДЭГ without one gives ECPTDDeclaration with both false.
	 */
	private Instance fillDeclaration(ExpressCargoDeclarationType express,
			String xml) {
		Instance declaration = null;
		// The registry kind code must not be null, because equals is called on it. The declaration
		// kind code is compared through the literal instead, so a null value there simply fails
		// the test.
		if(express.getExpressRegistryKindCode().equals("ДТЭГ")){
			isDt = true;
			if (express.getObjectOrdinal() != null) {
				declaration = ctx.getTypeFactory().getType("KECDTDeclaration").newInstance();
				isCorrections = true;
			} else {
				if ("ЭТ".equals(express.getDeclarationKindCode())) {
					declaration = ctx.getTypeFactory()
							.getType("ECDTECDeclaration").newInstance();
					isDtEc = true;
				} else {
					declaration = ctx.getTypeFactory()
							.getType("ECDTDeclaration").newInstance();
					isCorrections = false;
				}
			}
		}
		// An independent test, not an else-if; the two codes differ, so at most one branch runs.
		// For any other registry kind code, declaration stays null and the store call below throws
		// NullPointerException.
		if (express.getExpressRegistryKindCode().equals("ПТДЭГ")) {
			isDt = false;
			if (express.getObjectOrdinal() != null) {
				declaration = ctx.getTypeFactory().getType("KECPTDDeclaration")
						.newInstance();
				isCorrections = true;
			} else {
				declaration = ctx.getTypeFactory().getType("ECPTDDeclaration")
						.newInstance();
				isCorrections = false;
			}
		}
		// The declaration kind code goes to customsProcedureForDtEc on the ЭТ declaration types
		// and to customsProcedure on ECPTDDeclaration. Other types get neither field here.
		if (Util.instanceOf(declaration, "ECDTECDeclaration")
				|| Util.instanceOf(declaration, "KECDTECDeclaration")) {
			if(express.getDeclarationKindCode() != null){
				Util.set(declaration, express.getDeclarationKindCode(),
						"customsProcedureForDtEc");
			}
		} else if (Util.instanceOf(declaration, "ECPTDDeclaration")) {
			Util.set(declaration, express.getDeclarationKindCode(),
					"customsProcedure");
		}

		// Without an electronic document timestamp, the import date is used, so declarationDate is
		// always filled.
		if (express.getEDocDateTime() != null) {
			Util.set(declaration, express.getEDocDateTime()
					.toGregorianCalendar().getTime(), "declarationDate");
		} else {
			Util.set(declaration, Util.getCurrentDate(), "declarationDate");
		}

		// The declaration is stored once its type-specific fields and date are set. Everything
		// below, including each child created in the fill helpers, is attached to this stored
		// instance.
		declaration.store();

		// The three classifier codes are copied only when their wrappers are present; absent ones
		// leave the fields unset.
		if (express.getCustomsProcedureCode() != null) {
			Util.set(declaration, express.getCustomsProcedureCode().getValue(),
					"MainCustomsModeCode.code");
		}
		if (express.getPreviousCustomsProcedureModeCode() != null) {
			Util.set(declaration, express.getPreviousCustomsProcedureModeCode()
					.getValue(), "PrecedingCustomsModeCode.code");
		}
		if (express.getDeclarationFeatureCode() != null) {
			Util.set(declaration,
					express.getDeclarationFeatureCode().getValue(),
					"DeclarationKind.code");
		}
		// For DT declarations both fields are set even when the source value is null. On the ЭТ
		// type this writes customsProcedureForDtEc again with the same value set earlier.
		if(isDt){
			Util.set(declaration, express.getEDocIndicatorCode(), "ElectronicDocumentSign");
			Util.set(declaration, express.getDeclarationKindCode(), "customsProcedureForDtEc");
		}
		// Waybills, wares and payments all come from the goods shipment, so a document without one
		// yields only the header.
		ECGoodsShipmentDetailsType goodsShipmentDetails = express
				.getECGoodsShipmentDetails();
		if (goodsShipmentDetails != null) {
			fillGoodsShipment(declaration, goodsShipmentDetails);
		}

		if (express.getSignatoryPersonV2Details() != null) {
			fillSignatoryPersonV2Details(declaration, express.getSignatoryPersonV2Details());
		}
		
		if(express.getExpressCargoDeclarationIdDetails() != null){
			// The number is built as office code, "/", then the creation date as ddMMyy, "/", then
			// the document id. For a value printed as yyyy-MM-dd, "2" + "1" + "0" reorders parts
			// 2, 1 and 0 of the split, with the year cut to its last two digits. Only the first two
			// characters of the day part are kept, so a zone suffix is dropped.
			String regNum = express.getExpressCargoDeclarationIdDetails().getCustomsOfficeCode()+"/";
			String[] date = express.getExpressCargoDeclarationIdDetails()
					.getDocCreationDate().toString().split("-");
			// The day part must have at least two characters and the year part at least four, or
			// substring throws StringIndexOutOfBoundsException.
			regNum += date[2].substring(0, 2);
			regNum += date[1];
			regNum += date[0].substring(2, 4);
			regNum += "/";
			regNum += express.getExpressCargoDeclarationIdDetails().getCustomsDocumentId();
			
			Util.set(declaration, regNum, "CorrectionRegNum");
		}
		
		if(express.getObjectOrdinal() != null){
			// The ordinal goes through its decimal string into Short.valueOf, so a value above
			// 32767 throws NumberFormatException and aborts the import.
			Short kecNum = Short.valueOf(express.getObjectOrdinal().toString());
			Util.set(declaration, kecNum, "kecNumber");
		}
		
		// Runs last and always sets outNumber, to null when the text has no matching comment.
		fillOutNumber(declaration, xml);
		return declaration;
	}

	/**
	 * Maps the signing person onto the declaration's filler fields: name parts and position,
	 * contacts into ECContactListFiller, the identity document with its country looked up from the
	 * alpha-2 code, and the power-of-attorney number and dates. Each block is skipped when its
	 * wrapper is absent, but the scalar fields inside a present block are set even when null.
	 */
	private void fillSignatoryPersonV2Details(Instance declaration, SignatoryPersonDetailsV2Type signatoryPersonDetailsV2) {
		SigningDetailsType signingDetails = signatoryPersonDetailsV2.getSigningDetails();
		if(signingDetails != null){

			FullNameDetailsType fullNameDetails = signingDetails.getFullNameDetails();
			if(fullNameDetails != null){
				Util.set(declaration, fullNameDetails.getFirstName(), "filler.name");
				Util.set(declaration, fullNameDetails.getMiddleName(), "filler.middleName");
				Util.set(declaration, fullNameDetails.getLastName(), "filler.surname");		
			}
			
			Util.set(declaration, signingDetails.getPositionName(), "filler.position");
			
			// An empty contact list is skipped, so no ECContactListFiller collection is touched.
			if(signingDetails.getCommunicationDetails() != null && !(signingDetails.getCommunicationDetails().size() == 0)){
				fillContacts(declaration, signingDetails.getCommunicationDetails(), "ECContactListFiller");
			}
		}
		
		IdentityDocDetailsV3Type identityDocV3Details = signatoryPersonDetailsV2.getIdentityDocV3Details();
		if(identityDocV3Details != null){

			if(identityDocV3Details.getUnifiedCountryCode() != null){
				// The alpha-2 value is copied as given, while the numeric code and short name come
				// from the classifier entry valid today.
				Instance country = getCountryByAlpha2(ctx, identityDocV3Details.getUnifiedCountryCode().getValue());
				
				Util.set(declaration, identityDocV3Details.getUnifiedCountryCode().getValue(), "fillerIdentityCardCountry.alpha2");
				Util.set(declaration, Util.get(country, "code"), "fillerIdentityCardCountry.code");
				Util.set(declaration, Util.get(country, "short"), "fillerIdentityCardCountry.short");
			}
			
			if(identityDocV3Details.getIdentityDocKindCode() != null){
				Util.set(declaration, identityDocV3Details.getIdentityDocKindCode().getValue(), "fillerIdentityCard.code");
			}
			
			Util.set(declaration, identityDocV3Details.getDocId(), "filler.number");
			
			if(identityDocV3Details.getDocCreationDate() != null){
				// Dates come from XMLGregorianCalendar through GregorianCalendar, so any time zone
				// in the source is applied when the Date is built.
				Util.set(declaration, identityDocV3Details.getDocCreationDate().toGregorianCalendar().getTime(), "filler.dateOfGrant");			
			}
			
			if(identityDocV3Details.getDocValidityDate() != null){
				Util.set(declaration, identityDocV3Details.getDocValidityDate().toGregorianCalendar().getTime(), "filler.dateOfGrantOff");						
			}
		}
		
		// The power-of-attorney number is set whenever the block exists; its two dates only when
		// present.
		CADocBaseType powerOfAttorneyDetails = signatoryPersonDetailsV2.getPowerOfAttorneyDetails();
		if(powerOfAttorneyDetails != null){
			
			Util.set(declaration, powerOfAttorneyDetails.getDocId(), "filler.prDocNumber");
			
			if(powerOfAttorneyDetails.getDocCreationDate() != null){
				Util.set(declaration, powerOfAttorneyDetails.getDocCreationDate().toGregorianCalendar().getTime(), "filler.prDocDate");
			}
			
			if(powerOfAttorneyDetails.getDocValidityDate() != null){
				Util.set(declaration, powerOfAttorneyDetails.getDocValidityDate().toGregorianCalendar().getTime(), "filler.prDocDateOff");
			}
			
		}
	}

	/**
	 * Copies the broker registry document onto the customs representative fields. The country is
	 * resolved through the same classifier lookup used elsewhere, and the registration number and
	 * reregistration code are set even when null.
	 */
	private void fillBrokerRegistryDoc(Instance declaration,
			BrokerRegistryDocDetailsType brokerRegistryDocDetails) {

		RegisterDocumentIdDetailsType registerDocumentIdDetails = brokerRegistryDocDetails
				.getRegisterDocumentIdDetails();
		if (registerDocumentIdDetails != null) {
			if (registerDocumentIdDetails.getUnifiedCountryCode() != null) {
				Instance country = getCountryByAlpha2(ctx,
						registerDocumentIdDetails.getUnifiedCountryCode()
								.getValue());

				Util.set(declaration, registerDocumentIdDetails
						.getUnifiedCountryCode().getValue(),
						"customsRepresentativeCountry.alpha2");
				Util.set(declaration, Util.get(country, "code"),
						"customsRepresentativeCountry.code");
				Util.set(declaration, Util.get(country, "short"),
						"customsRepresentativeCountry.short");
			}
			Util.set(declaration, registerDocumentIdDetails
					.getRegistrationNumberId(),
					"declarantRegistrationNumber.licenseNumber");
			Util.set(declaration,
					registerDocumentIdDetails.getReregistrationCode(),
					"custRepresentRegCode");
		}
	}

	/**
	 * Fills the declaration-level parts of the goods shipment in a fixed order: change details
	 * (corrections only), consignor as sender, consignee as recipient, house shipments, gross
	 * weight, customs value and fact payments. House shipments are filled before customCost, so
	 * any value set on the waybills does not affect the declaration's customCost here.
	 */
	private void fillGoodsShipment(Instance declaration,
			ECGoodsShipmentDetailsType goodsShipmentDetails) {
		if (isCorrections) {
			ECChangeDetailsType ecECChangeDetails = goodsShipmentDetails
					.getECChangeDetails();
			if (ecECChangeDetails != null) {
				fillEcChangeDetails(declaration, ecECChangeDetails);
			}
		}
		GoodsShipmentSubjectDetailsType consignorDetails = goodsShipmentDetails
				.getConsignorDetails();
		if (consignorDetails != null) {
			// The role names "sender" and "recipient" become property prefixes in fillSubject, so
			// they must match the instance's field names exactly.
			fillSubject(declaration, consignorDetails, "sender");
		}

		GoodsShipmentSubjectDetailsType consigneeDetails = goodsShipmentDetails
				.getConsigneeDetails();
		if (consigneeDetails != null) {
			fillSubject(declaration, consigneeDetails, "recipient");
		}

		List<ECHouseShipmentDetailsType> houseShipmentDetails = goodsShipmentDetails
				.getECHouseShipmentDetails();
		// Null and empty lists are treated alike and create no waybills.
		if (houseShipmentDetails != null && houseShipmentDetails.size() != 0) {
			fillHouseShipment(declaration, houseShipmentDetails);
		}

		if (goodsShipmentDetails.getUnifiedGrossMassMeasure() != null) {
			Util.set(declaration, goodsShipmentDetails
					.getUnifiedGrossMassMeasure().getValue().doubleValue(),
					"grossWeight");
		}

		// DT declarations take customCost from CustomsValueAmount and PTD ones from CAValueAmount;
		// the other amount is ignored.
		if (isDt) {
			if (goodsShipmentDetails.getCustomsValueAmount() != null) {
				Util.set(declaration, goodsShipmentDetails
						.getCustomsValueAmount().getValue().doubleValue(),
						"customCost");
			}
		} else {
			if (goodsShipmentDetails.getCAValueAmount() != null) {
				Util.set(declaration, goodsShipmentDetails.getCAValueAmount()
						.getValue().doubleValue(), "customCost");
			}
		}

		// The type name is passed in, but the entries are added to the declaration's
		// calculationDetalis collection whatever that name is.
		if (goodsShipmentDetails.getFactPaymentDetails() != null
				&& goodsShipmentDetails.getFactPaymentDetails().size() != 0) {
			fillFactPaymentDetails(
					declaration,
					goodsShipmentDetails.getFactPaymentDetails(),
					"ECCalculationDetails");
		}
	}

	/**
	 * Appends one payment per fact payment entry to the declaration's calculationDetalis
	 * collection, numbered from 1 in list order. For example, three entries get sortIndex 1, 2 and
	 * 3. If the collection cannot be obtained, the whole list is skipped.
	 */
	private void fillFactPaymentDetails(Instance declaration,
			List<FactPaymentDetailsType> factPaymentDetailsList, String colName) {
		Collection<Instance> col = Util.getCollection(declaration,
				"calculationDetalis");

		if (col != null) {
			// A short counter, shared by the same pattern in the other list helpers; past 32767 it
			// wraps to -32768.
			short sortIndex = 1;
			for (FactPaymentDetailsType factPaymentDetails : factPaymentDetailsList) {
				Instance payment = ctx.getTypeFactory().getType(colName)
						.newInstance();

				Util.set(payment, sortIndex++, "sortIndex");

				if (factPaymentDetails.getCustomsTaxModeCode() != null) {
					Util.set(payment, factPaymentDetails
							.getCustomsTaxModeCode().getValue(), "payment.code");
				}

				if (factPaymentDetails.getCAPaymentNAmount() != null) {
					Util.set(payment, factPaymentDetails.getCAPaymentNAmount()
							.getValue().doubleValue(), "sum");
					Util.set(payment, factPaymentDetails.getCAPaymentNAmount()
							.getCurrencyCode(), "currency.code");
				}

				if (factPaymentDetails.getCustomsTaxPaymentMethodCode() != null) {
					Util.set(payment, factPaymentDetails
							.getCustomsTaxPaymentMethodCode().getValue(),
							"mode.code");
				}

				// Each payment is attached before it is stored, the same order every helper here
				// uses for child instances.
				col.add(payment);
				payment.store();
			}
		}
	}

	/**
	 * Creates one waybill per house shipment, adds it to the declaration's individualWaybill
	 * collection and stores it before filling its fields. It then fills documents, parties, weight
	 * and value, surcharges, wares, payment amounts and change details. The waybill surcharge list
	 * is also handed to the ware step so the first ware can take its 1010 entries.
	 */
	private void fillHouseShipment(Instance declaration,
			List<ECHouseShipmentDetailsType> houseShipmentDetails) {

		Collection<Instance> inidividualWaybills = Util.getCollection(
				declaration, "individualWaybill");

		for (ECHouseShipmentDetailsType houseShipment : houseShipmentDetails) {
			// The type follows the two flags. DT with a correction gives KECDTIndividualWaybill,
			// DT alone ECDTIndividualWaybill, PTD with a correction KECPTDIndividualWaybill, and
			// PTD alone ECPTDIndividualWaybill.
			Instance individualWaybill = ctx
					.getTypeFactory()
					.getType(
							(isDt) ? ((isCorrections) ? "KECDTIndividualWaybill"
									: "ECDTIndividualWaybill")
									: ((isCorrections) ? "KECPTDIndividualWaybill"
											: "ECPTDIndividualWaybill"))
					.newInstance();

			// The ЭТ declaration types override that choice. ECDTECDeclaration or
			// KECDTECDeclaration gives ECDTECIndividualWaybill, and ECDTECT2Declaration gives
			// ECDTECT2IndividualWaybill. The negated test keeps the first branch from taking the
			// T2 case.
			if ((Util.instanceOf(declaration, "ECDTECDeclaration") || Util.instanceOf(declaration, "KECDTECDeclaration"))
					&& !Util.instanceOf(declaration, "ECDTECT2Declaration")) {
				individualWaybill = ctx.getTypeFactory()
						.getType("ECDTECIndividualWaybill").newInstance();
			} else if (Util.instanceOf(declaration, "ECDTECT2Declaration")) {
				individualWaybill = ctx.getTypeFactory()
						.getType("ECDTECT2IndividualWaybill").newInstance();
			}

			// The waybill is attached and stored first, so the ware-level helpers below, which
			// read the waybill back from each ware, find it in place.
			inidividualWaybills.add(individualWaybill);
			individualWaybill.store();

			// shortValue narrows without a range check, so an ordinal of 70000 becomes 4464.
			Util.set(individualWaybill, houseShipment.getObjectOrdinal()
					.shortValue(), "sortIndex");

			// The transport document number is set whenever the block exists; its date only when
			// present.
			DocDetailsV4Type transportDocument = houseShipment
					.getTransportDocumentDetails();

			if (transportDocument != null) {
				Util.set(individualWaybill, transportDocument.getDocId(),
						"transportDocumentNumber");
				if (transportDocument.getDocCreationDate() != null) {
					Util.set(individualWaybill, transportDocument
							.getDocCreationDate().toGregorianCalendar()
							.getTime(), "transportDocumentDate");
				}
			}

			DocDetailsV4Type houseWaybillDetails = houseShipment
					.getHouseWaybillDetails();

			// The house waybill id becomes the waybill's regNum and its date
			// individualWaybillDate.
			if (houseWaybillDetails != null) {
				Util.set(individualWaybill, houseWaybillDetails.getDocId(),
						"regNum");
				if (houseWaybillDetails.getDocCreationDate() != null) {
					Util.set(individualWaybill, houseWaybillDetails
							.getDocCreationDate().toGregorianCalendar()
							.getTime(), "individualWaybillDate");
				}
			}

			// The same party mapping as on the declaration, but on the waybill. fillSubject then
			// picks the waybill contact types when the instance is an ECIndividualWaybill.
			GoodsShipmentSubjectDetailsType consignorDetails = houseShipment
					.getConsignorDetails();
			if (consignorDetails != null) {
				fillSubject(individualWaybill, consignorDetails, "sender");
			}

			GoodsShipmentSubjectDetailsType consigneeDetails = houseShipment
					.getConsigneeDetails();
			if (consigneeDetails != null) {
				fillSubject(individualWaybill, consigneeDetails, "recipient");
			}

			UnifiedPhysicalMeasureType grossMassMeasure = houseShipment
					.getUnifiedGrossMassMeasure();
			if (grossMassMeasure != null) {
				Util.set(individualWaybill, grossMassMeasure.getValue()
						.doubleValue(), "grossWeight");
			}

			// Uses the same DT or PTD choice of value source as the declaration level.
			if (isDt) {
				PaymentAmountWithCurrencyType customsValueAmount = houseShipment
						.getCustomsValueAmount();
				if (customsValueAmount != null) {
					Util.set(individualWaybill, customsValueAmount.getValue()
							.doubleValue(), "customCost");
				}
			} else {
				PaymentAmountWithCurrencyType caValueAmount = houseShipment
						.getCAValueAmount();
				if (caValueAmount != null) {
					Util.set(individualWaybill, caValueAmount.getValue()
							.doubleValue(), "customCost");
				}
			}

			// With the flag true, fillCustomsPaymentDetails writes these into the waybill's
			// surcharges and skips mode 1010. The same list is passed on to the ware step below,
			// even when it is null or empty.
			List<GoodsItemPaymentDetailsType> customsPaymentDetails = houseShipment
					.getCustomsPaymentDetails();
			if (customsPaymentDetails != null
					&& customsPaymentDetails.size() != 0) {
				fillCustomsPaymentDetails(individualWaybill,
						customsPaymentDetails, "surcharges", true, null);
			}

			List<ECGoodsItemDetailsType> ecGoodsItemDetails = houseShipment
					.getECGoodsItemDetails();
			if (ecGoodsItemDetails != null && ecGoodsItemDetails.size() != 0) {
				// Wares are filled after surcharges, so the 1010 entries copied to the first ware
				// come from the list already read above.
				fillEcGoodsItemDetails(individualWaybill, ecGoodsItemDetails, declaration, customsPaymentDetails);
			}

			List<ECPaymentAmountDetailsType> ecPaymentAmountDetails = houseShipment
					.getECPaymentAmountDetails();
			if (ecPaymentAmountDetails != null
					&& ecPaymentAmountDetails.size() != 0) {
				// Payment amounts go to the waybill's own calculationDetalis collection as
				// ECWaybillCalculationDetails instances.
				fillEcPaymentAmountDetails(individualWaybill,
						ecPaymentAmountDetails);
			}

			// Waybill change details are written last, after the wares are complete.
			if (isCorrections) {
				ECChangeDetailsType ecECChangeDetails = houseShipment
						.getECChangeDetails();
				if (ecECChangeDetails != null) {
					fillEcChangeDetails(individualWaybill, ecECChangeDetails);
				}
			}
		}

	}

	/**
	 * For each goods item, creates a ware whose type follows the two flags, numbers it with
	 * wareIndex from 1, adds it to both the waybill's and the declaration's wares, and stores it
	 * before filling its fields. Numbering restarts for each waybill, so two waybills with two
	 * items each give wareIndex 1, 2, 1, 2; wareIndex is unique only within a waybill.
	 */
	private void fillEcGoodsItemDetails(Instance individualWaybill,
			List<ECGoodsItemDetailsType> ecGoodsItemDetails, Instance declaration, List<GoodsItemPaymentDetailsType> customsPaymentDetails) {
		Collection<Instance> wares = Util.getCollection(individualWaybill,
				"wares");
		Collection<Instance> waresFromDecl = Util.getCollection(declaration,
				"wares");

		short sortIndex = 1;
		for (ECGoodsItemDetailsType ecGoodsItem : ecGoodsItemDetails) {
			Instance ware = ctx.getTypeFactory()
					.getType(
							(this.isDt) ? ((isCorrections) ? "KECDTWare"
									: "ECDTWare")
									: ((isCorrections) ? "KECPTDWare"
											: "ECPTDWare")).newInstance();

			// The index is set before any helper runs, since the payment step reads it to find the
			// first ware.
			Util.set(ware, sortIndex++, "wareIndex");

			wares.add(ware);
			// The same ware object is held in two collections, so a change made through either one
			// shows in both.
			waresFromDecl.add(ware);
			ware.store();

			// The commodity code is set even when absent.
			Util.set(ware, ecGoodsItem.getCommodityCode(), "nomenclature.code");

			List<String> goodsDescriptionText = ecGoodsItem
					.getGoodsDescriptionText();
			// Descriptions are spread to ware, waybill and declaration by
			// fillGoodsDescriptionText.
			if (goodsDescriptionText != null
					&& goodsDescriptionText.size() != 0) {
				fillGoodsDescriptionText(ware, goodsDescriptionText);
			}

			if (ecGoodsItem.getUnifiedGrossMassMeasure() != null) {
				Util.set(ware, ecGoodsItem.getUnifiedGrossMassMeasure()
						.getValue().doubleValue(), "grossWeight");
			}

			if (ecGoodsItem.getUnifiedNetMassMeasure() != null) {
				Util.set(ware, ecGoodsItem.getUnifiedNetMassMeasure()
						.getValue().doubleValue(), "netWeight");
			}

			GoodsMeasureDetailsType goodsMeasureDetails = ecGoodsItem
					.getGoodsMeasureDetails();
			// The amount and unit code need the inner measure; the unit abbreviation is set
			// whenever the outer block exists.
			if (goodsMeasureDetails != null) {
				if (goodsMeasureDetails.getGoodsMeasure() != null) {
					Util.set(ware, goodsMeasureDetails.getGoodsMeasure()
							.getValue().doubleValue(), "unitAmount");
					Util.set(ware, goodsMeasureDetails.getGoodsMeasure()
							.getMeasurementUnitCode(), "unitAdd.code");
				}
				Util.set(ware, goodsMeasureDetails
						.getMeasureUnitAbbreviationCode(), "unitAdd.short");
			}

			Util.set(ware, ecGoodsItem.getTradeMarkName(), "tradeMark");
			Util.set(ware, ecGoodsItem.getProductionPlaceName(),
					"productionPlace");

			List<IPObjectRegistryIdDetailsType> ipObjectRegistryIdDetails = ecGoodsItem
					.getIPObjectRegistryIdDetails();
			if (ipObjectRegistryIdDetails != null
					&& ipObjectRegistryIdDetails.size() != 0) {
				fillIpObjectRegistryIdDetails(ware, ipObjectRegistryIdDetails);
			}

			List<PaymentAmountWithCurrencyType> caValueAmount = ecGoodsItem
					.getCAValueAmount();
			// This can set customCost for PTD wares when one amount is in BYN.
			if (caValueAmount != null && caValueAmount.size() != 0) {
				fillCaValueAmount(ware, caValueAmount);
			}

			// Runs after fillCaValueAmount, so a present CustomsValueAmount overwrites any
			// customCost taken from a BYN amount there. For example, a BYN amount of 100 and a
			// customs value of 120 leave customCost at 120.
			if (ecGoodsItem.getCustomsValueAmount() != null) {
				Util.set(ware, ecGoodsItem.getCustomsValueAmount().getValue()
						.doubleValue(), "customCost");
			}

			List<ECPrecedingDocDetailsType> ecPrecedingDocDetails = ecGoodsItem
					.getECPrecedingDocDetails();
			if (ecPrecedingDocDetails != null
					&& ecPrecedingDocDetails.size() != 0) {
				fillEcPrecedingDocDetails(ware, ecPrecedingDocDetails);
			}

			List<ECPresentedDocDetailsType> ecPresentedDocDetails = ecGoodsItem
					.getECPresentedDocDetails();
			if (ecPresentedDocDetails != null
					&& ecPresentedDocDetails.size() != 0) {
				fillEcPresentedDocDetails(ware, ecPresentedDocDetails);
			}

			// Ware change details are copied only for corrections.
			if (isCorrections) {
				ECChangeDetailsType ecECChangeDetails = ecGoodsItem
						.getECChangeDetails();
				if (ecECChangeDetails != null) {
					fillEcChangeDetails(ware, ecECChangeDetails);
				}
			}
			
			List<GoodsItemPaymentDetailsType> customsPaymentDetails2 = ecGoodsItem.getCustomsPaymentDetails();
			// Called even for an empty list, so the first ware takes the waybill's 1010 entries.
			if(customsPaymentDetails2 != null){
				// Ware mode: entries go to the ware's payments collection, and the waybill list is
				// passed as sur.
				fillCustomsPaymentDetails(ware, customsPaymentDetails2, "payments", false, customsPaymentDetails);
			}
			
	
		}
	}

	/**
	 * Copies the seven change codes into fixed code properties. The same property paths are
	 * written on the declaration, waybill and ware, and null codes are set as well.
	 */
	private void fillEcChangeDetails(Instance instance,
			ECChangeDetailsType ecECChangeDetails) {
		Util.set(instance, ecECChangeDetails.getCustomsCostChangeCode(),
				"correctionStage.code");
		Util.set(instance, ecECChangeDetails.getCustomsPaymentChangeCode(),
				"correctionCause.code");
		Util.set(instance, ecECChangeDetails.getOtherChangeCode(),
				"correctionChanges1.code");
		Util.set(instance, ecECChangeDetails.getQuantityChangeCode(),
				"correctionChanges2.code");
		Util.set(instance, ecECChangeDetails.getReasonChangeCode(),
				"correctionChanges3.code");
		Util.set(instance, ecECChangeDetails.getStageChangeCode(),
				"correctionChanges4.code");
		Util.set(instance, ecECChangeDetails.getTNVEDChangeCode(),
				"correctionChanges5.code");
	}

	/**
	 * Creates one ECPresentedDocument per entry, numbered from 1 per ware. Each one is added both
	 * to the ware and to the ware's waybill, so a waybill's list gathers the documents of all its
	 * wares, and the sortIndex values repeat across wares.
	 */
	private void fillEcPresentedDocDetails(Instance ware,
			List<ECPresentedDocDetailsType> ecPresentedDocDetails) {
		// Reads the waybill back from the ware; fillEcGoodsItemDetails has already added the ware
		// to that waybill's wares.
		Instance individualWaybill = (Instance) Util.get(ware,
				"individualWaybill");
		Collection<Instance> colFromWare = Util.getCollection(ware,
				"ECPresentedDocument");
		Collection<Instance> colFromWaybill = Util.getCollection(
				individualWaybill, "ECPresentedDocument");

		short sortIndex = 1;
		for (ECPresentedDocDetailsType ecPresentedDoc : ecPresentedDocDetails) {
			Instance doc = ctx.getTypeFactory()
					.getType("ECPresentedDocument").newInstance();

			Util.set(doc, sortIndex++, "sortIndex");

			if (ecPresentedDoc.getDocKindCode() != null) {
				Util.set(doc, ecPresentedDoc.getDocKindCode().getValue(),
						"PrDocumentModeCode.code");
			}

			Util.set(doc, ecPresentedDoc.getDocId(), "prDocumentNumber");

			if (ecPresentedDoc.getDocCreationDate() != null) {
				Util.set(doc, ecPresentedDoc.getDocCreationDate()
						.toGregorianCalendar().getTime(), "prDocumentDate");
			}

			if (ecPresentedDoc.getDocStartDate() != null) {
				Util.set(doc, ecPresentedDoc.getDocStartDate()
						.toGregorianCalendar().getTime(), "prDocumentDateOn");
			}

			if (ecPresentedDoc.getDocValidityDate() != null) {
				Util.set(doc, ecPresentedDoc.getDocValidityDate()
						.toGregorianCalendar().getTime(), "prDocumentDateOff");
			}

			if (ecPresentedDoc.getUnifiedCountryCode() != null) {
				// The country lookup runs only when a code is present; the alpha-2 code itself is
				// copied unchanged.
				Instance country = getCountryByAlpha2(ctx, ecPresentedDoc.getUnifiedCountryCode().getValue());
				Util.set(doc, ecPresentedDoc.getUnifiedCountryCode().getValue(), "prefCountryCode.alpha2");
				Util.set(doc, Util.get(country, "code"), "prefCountryCode.code");
				Util.set(doc, Util.get(country, "short"), "prefCountryCode.short");
			}

			Util.set(doc, ecPresentedDoc.getAuthorityName(), "authorityName");

			Util.set(doc, ecPresentedDoc.getAuthorityId(), "authorityId");

			if (ecPresentedDoc.getDocumentPresentingDetails() != null
					&& ecPresentedDoc.getDocumentPresentingDetails()
							.getDocPresentKindCode() != null) {
				// The present-kind code is parsed as a decimal int, so a non-numeric value throws
				// NumberFormatException and aborts the whole import.
				Util.set(
						doc,
						Integer.parseInt(ecPresentedDoc
								.getDocumentPresentingDetails()
								.getDocPresentKindCode()),
						"providingIndicationMark");
			}

			if (ecPresentedDoc.getInformationSourceDetails() != null
					&& ecPresentedDoc.getInformationSourceDetails()
							.getDetailsResourceId() != null) {
				Util.set(doc, ecPresentedDoc.getInformationSourceDetails()
						.getDetailsResourceId(), "detailsResourceId");
			}

			// Added to both owners before storing, in line with the other document helpers.
			colFromWare.add(doc);
			colFromWaybill.add(doc);
			doc.store();
		}

	}

	/**
	 * Creates one ECPrecedingDocument per entry, numbered from 1 per ware, and adds each to both
	 * the ware and its waybill. It copies the kind code, the customs office, date and id of the
	 * earlier document, the item ordinal as a string, and the preceding goods measures.
	 */
	private void fillEcPrecedingDocDetails(Instance ware,
			List<ECPrecedingDocDetailsType> ecPrecedingDocDetails) {
		Instance individualWaybill = (Instance) Util.get(ware,
				"individualWaybill");
		Collection<Instance> colFromWare = Util.getCollection(ware,
				"ECPrecedingDocument");
		Collection<Instance> colFromWaybill = Util.getCollection(
				individualWaybill, "ECPrecedingDocument");

		short sortIndex = 1;
		for (ECPrecedingDocDetailsType ecPrecedingDoc : ecPrecedingDocDetails) {
			Instance doc = ctx.getTypeFactory()
					.getType("ECPrecedingDocument").newInstance();

			Util.set(doc, sortIndex++, "sortIndex");

			if (ecPrecedingDoc.getDocKindCode() != null) {
				Util.set(doc, ecPrecedingDoc.getDocKindCode().getValue(),
						"modeCode.code");
			}

			CustomsDocumentIdWOrdinalDetailsType customsDocIdDetails = ecPrecedingDoc
					.getCustomsDocIdDetails();
			if (customsDocIdDetails != null) {
				Util.set(doc, customsDocIdDetails.getCustomsOfficeCode(),
						"customOffice.code");
				if (customsDocIdDetails.getDocCreationDate() != null) {
					Util.set(doc, customsDocIdDetails.getDocCreationDate()
							.toGregorianCalendar().getTime(),
							"precedingDocumentDate");
				}
				Util.set(doc, customsDocIdDetails.getCustomsDocumentId(),
						"precedingDocumentName");
			}

			// The ordinal is stored as its decimal string, not as a number.
			if (ecPrecedingDoc.getConsignmentItemOrdinal() != null) {
				Util.set(doc, ecPrecedingDoc.getConsignmentItemOrdinal()
						.toString(), "precedingDocumentWareNumber");
			}

			if (ecPrecedingDoc.getPrecedingGoodsDetails() != null) {
				PrecedingGoodsDetaisType precedingGoodsDetais = ecPrecedingDoc
						.getPrecedingGoodsDetails();
				if (precedingGoodsDetais.getUnifiedGrossMassMeasure() != null) {
					Util.set(doc, precedingGoodsDetais
							.getUnifiedGrossMassMeasure().getValue()
							.doubleValue(), "unifiedNetMassMeasure");
				}
				// Only the first goods measure is read; any entries after it are ignored.
				if (precedingGoodsDetais.getGoodsMeasureDetails() != null) {
					List<GoodsMeasureDetailsType> goodsMeasureDetails = precedingGoodsDetais
							.getGoodsMeasureDetails();
					GoodsMeasureDetailsType detail = goodsMeasureDetails.get(0);
					Util.set(doc, detail.getGoodsMeasure().getValue()
							.toString(), "itemQuantity");
					Util.set(doc, detail.getGoodsMeasure()
							.getMeasurementUnitCode(), "unitAdd.code");
					Util.set(doc, detail.getMeasureUnitAbbreviationCode(),
							"unitAdd.short");
				}
			}

			colFromWare.add(doc);
			colFromWaybill.add(doc);
			doc.store();
		}

	}

	/**
	 * For PTD declarations it walks every amount. A BYN amount becomes customCost, and any other
	 * becomes invoiceCost with its alpha-3 code and the numeric code from the currency classifier.
	 * With several non-BYN amounts, the last one wins. For example, BYN 100 then USD 40 gives
	 * customCost 100, invoiceCost 40 and alpha-3 USD. DT declarations read only the first amount,
	 * and always as invoiceCost.
	 */
	private void fillCaValueAmount(Instance ware,
			List<PaymentAmountWithCurrencyType> caValueAmount) {
		if (!isDt) {
			for (PaymentAmountWithCurrencyType value : caValueAmount) {
				if (value.getCurrencyCode().equals("BYN")) {
					Util.set(ware, value.getValue().doubleValue(), "customCost");
				} else {
					Util.set(ware, value.getValue().doubleValue(),
							"invoiceCost");
					String currencyCode = getCurrencyCodeByAlpha3(ctx,
							value.getCurrencyCode());
					Util.set(ware, value.getCurrencyCode(),
							"currencyCode.alpha3");
					Util.set(ware, currencyCode, "currencyCode.code");
				}
			}
		} else {
			// An empty list throws here, but the only caller passes the list only when it is not
			// empty.
			PaymentAmountWithCurrencyType value = caValueAmount.get(0);
			Util.set(ware, value.getValue().doubleValue(), "invoiceCost");
			String currencyCode = getCurrencyCodeByAlpha3(ctx,
					value.getCurrencyCode());
			Util.set(ware, value.getCurrencyCode(), "currencyCode.alpha3");
			Util.set(ware, currencyCode, "currencyCode.code");
		}
	}

	/**
	 * Builds an unsaved example CurrencyClassifier with the alpha-3 code and today's date as both
	 * onDate and offDate, and filters with the OnOff filter. The code is returned only when
	 * exactly one entry matches; no match or several give null. The type must be a
	 * PredictableType, or the cast throws ClassCastException.
	 */
	private String getCurrencyCodeByAlpha3(Context ctx, String alpha3) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");

		Instance currency = type.newInstance();
		Util.set(currency, alpha3, "alpha3");
		Util.set(currency, Util.getCurrentDate(), "onDate");
		Util.set(currency, Util.getCurrentDate(), "offDate");

		Collection<Instance> col = ((PredictableType) type)
				.filterByExample("OnOff", currency).getInstances();

		if (col.size() == 1) {
			Instance in = col.iterator().next();
			return (String) Util.get(in, "code");
		}
		return null;
	}

	/**
	 * Creates one ECWareIPO per registry entry, numbered from 1 per ware, adds it to both the ware
	 * and its waybill, and copies the owner code, the country with its classifier lookup, and the
	 * object id.
	 */
	private void fillIpObjectRegistryIdDetails(Instance ware,
			List<IPObjectRegistryIdDetailsType> ipObjectRegistryIdDetails) {
		Instance individualWaybill = (Instance) Util.get(ware,
				"individualWaybill");
		Collection<Instance> colFromWare = Util.getCollection(ware,
				"ECWareIPO");
		Collection<Instance> colFromWaybill = Util.getCollection(
				individualWaybill, "ECWareIPO");

		short sortIndex = 1;
		for (IPObjectRegistryIdDetailsType ipObjectRegistryId : ipObjectRegistryIdDetails) {
			Instance object = ctx.getTypeFactory().getType("ECWareIPO")
					.newInstance();

			Util.set(object, sortIndex++, "sortIndex");

			Util.set(object, ipObjectRegistryId.getRegistryOwnerCode(),
					"ipoRegistryType");
			if (ipObjectRegistryId.getUnifiedCountryCode() != null) {
				Instance country = getCountryByAlpha2(ctx, ipObjectRegistryId.getUnifiedCountryCode().getValue());
				Util.set(object, ipObjectRegistryId.getUnifiedCountryCode().getValue(),
						"ipoCountryCode.alpha2");
				Util.set(object, Util.get(country, "code"),
						"ipoCountryCode.code");
				Util.set(object, Util.get(country, "short"),
						"ipoCountryCode.short");
			}

			Util.set(object, ipObjectRegistryId.getIPObjectId(),
					"ipoRegistrationNumber");

			colFromWare.add(object);
			colFromWaybill.add(object);
			object.store();
		}
	}

	/**
	 * Creates one ECWareDescription per text entry, numbered from 1 per ware, and adds it to three
	 * collections: the ware's, its waybill's and the declaration's. For example, two lines give
	 * sortIndex 1 and 2 in all three, so the declaration's list repeats those indexes for each
	 * ware.
	 */
	private void fillGoodsDescriptionText(Instance ware,
			List<String> goodsDescriptionText) {
		Instance individualWaybill = (Instance) Util.get(ware,
				"individualWaybill");
		// The declaration is read from the ware, which fillEcGoodsItemDetails added to the
		// declaration's wares first.
		Instance declaration = (Instance) Util.get(ware, "declaration");

		Collection<Instance> descriptionFromWare = Util.getCollection(ware,
				"ECWareDescription");
		Collection<Instance> descriptionFromWaybill = Util.getCollection(
				individualWaybill, "ECWareDescription");
		Collection<Instance> descriptionFromDeclaration = Util.getCollection(
				declaration, "ECWareDescription");

		short sortIndex = 1;
		for (String goodsDescription : goodsDescriptionText) {
			Instance description = ctx.getTypeFactory()
					.getType("ECWareDescription").newInstance();

			Util.set(description, sortIndex++, "sortIndex");
			Util.set(description, goodsDescription, "description");

			descriptionFromWare.add(description);
			descriptionFromWaybill.add(description);
			descriptionFromDeclaration.add(description);
			description.store();
		}

	}

	/**
	 * Fills the waybill's calculationDetalis with ECWaybillCalculationDetails instances numbered
	 * from 1 in list order, copying the tax mode code, the amount and its currency when present.
	 */
	private void fillEcPaymentAmountDetails(Instance in,
			List<ECPaymentAmountDetailsType> ecPaymentAmountDetails) {
		Collection<Instance> col = Util.getCollection(in, "calculationDetalis");

		short sortIndex = 1;
		for (ECPaymentAmountDetailsType ecPaymentAmount : ecPaymentAmountDetails) {
			Instance payment = ctx.getTypeFactory()
					.getType("ECWaybillCalculationDetails").newInstance();

			Util.set(payment, sortIndex++, "sortIndex");
			if (ecPaymentAmount.getCustomsTaxModeCode() != null) {
				Util.set(payment, ecPaymentAmount.getCustomsTaxModeCode()
						.getValue(), "payment.code");
			}
			if (ecPaymentAmount.getCAPaymentNAmount() != null) {
				Util.set(payment, ecPaymentAmount.getCAPaymentNAmount()
						.getValue().doubleValue(), "sum");
				Util.set(payment, ecPaymentAmount.getCAPaymentNAmount()
						.getCurrencyCode(), "currency.code");
			}
			col.add(payment);
			payment.store();
		}

	}

	/**
	 * Runs in two modes. With individualWaybillFlag true, in is a waybill, colName is surcharges,
	 * entries are ECSurcharges and mode 1010 is skipped. With the flag false, in is a ware,
	 * colName is payments, entries are ECCustomPaymentsCalculation, and each is also added to the
	 * waybill's payments after any 1010 entries copied from sur. An in whose type is exactly
	 * ECDTECIndividualWaybill writes ECWaybillPayments into ecWaybillPayments instead.
	 */
	private void fillCustomsPaymentDetails(Instance in,
			List<GoodsItemPaymentDetailsType> customsPaymentDetails,
			String colName, boolean individualWaybillFlag, List<GoodsItemPaymentDetailsType> sur) {
		Collection<Instance> col = Util.getCollection(in, colName);
		Instance individualWaybill = (Instance) Util.get(in, "individualWaybill");
		Collection<Instance> colFromWaybill = Util.getCollection(
				individualWaybill, "payments");
		Collection<Instance> ecColFromWaybill = Util.getCollection(in, "ecWaybillPayments");
		
		short sortIndex = 1;
		
		// Ware-level call. When this is the first ware (wareIndex 1) of its waybill, the
		// waybill's 1010 entries passed in as sur are copied onto it first. The regular payments
		// then continue the same sortIndex, so with two 1010 entries they start at 3. The caller
		// also calls this for a ware without payments of its own, so the first ware always gets
		// them.
		if(!individualWaybillFlag){
			// The cast unboxes, so the ware's wareIndex must already be set. fillEcGoodsItemDetails
			// assigns it before this method is reached.
			short wareIndex = (Short)Util.get(in, "wareIndex");
			
			// the first ware of each waybill also receives the waybill's 1010 surcharges
			if(wareIndex == 1){
				if(sur != null && sur.size()!=0)
				for(GoodsItemPaymentDetailsType s : sur){
					// Entries without a tax mode code, or with any code other than 1010, are left
					// out of the copy.
					if(s.getCustomsTaxModeCode() != null && s.getCustomsTaxModeCode().getValue().equals("1010")){
						Instance payment = ctx.getTypeFactory()
								.getType(
										"ECCustomPaymentsCalculation")
								.newInstance();
						Util.set(payment, sortIndex++, "sortIndex");
						Util.set(payment, "1010", "mode.code");
						
						DutyTaxFeeRateDetailsType effectiveCustomsRateDetails = s
								.getEffectiveCustomsRateDetails();
						if (effectiveCustomsRateDetails != null) {
							Util.set(payment, effectiveCustomsRateDetails
									.getDutyTaxFeeRateKindCode(), "unit");
							if (effectiveCustomsRateDetails
									.getDutyTaxFeeRateValue() != null) {
								Util.set(payment, effectiveCustomsRateDetails
										.getDutyTaxFeeRateValue()
										.doubleValue(), "rate");
							}
							if (effectiveCustomsRateDetails
									.getUnifiedCurrencyN3Code() != null) {
								Util.set(payment, effectiveCustomsRateDetails
										.getUnifiedCurrencyN3Code()
										.getValue(), "currency.code");
							}
						}

						// The copied 1010 entry takes its amount and currency from the waybill
						// entry as given, without basis or day count.
						if (s.getCAPaymentNAmount() != null) {
							Util.set(payment, s.getCAPaymentNAmount()
									.getValue().doubleValue(), "paymentSum");
							Util.set(payment, s.getCAPaymentNAmount()
									.getCurrencyCode(),
									"PaymentCurrencyCode.code");
						}
						col.add(payment);
						colFromWaybill.add(payment);
						payment.store();
					}
				}
			}
		}
			
		// Regular entries keep source order, and sortIndex goes up only for entries that are not
		// skipped.
		for (GoodsItemPaymentDetailsType customsPayment : customsPaymentDetails) {
			
			// In waybill mode, 1010 entries are left for the first ware. For example, a list with
			// 1010 then one other code gives that other entry sortIndex 1 in surcharges, because
			// continue comes before the increment.
			if(customsPayment.getCustomsTaxModeCode() != null && individualWaybillFlag){
				if(customsPayment.getCustomsTaxModeCode().getValue().equals("1010")){
					continue;
				}
			}
				
			// The instance type follows the collection name, so a colName other than surcharges
			// always gives ECCustomPaymentsCalculation.
			Instance payment = ctx.getTypeFactory()
					.getType(
							(colName.equals("surcharges")) ? "ECSurcharges"
									: "ECCustomPaymentsCalculation")
					.newInstance();
			Instance warePayment;
			warePayment = ctx.getTypeFactory().getType(
					"ECWaybillPayments").newInstance();

			// The tax base, rate unit, rate, rate currency and day count are each copied only when
			// present.
			Util.set(payment, sortIndex++, "sortIndex");
			if (customsPayment.getCustomsTaxModeCode() != null) {
				Util.set(payment, customsPayment.getCustomsTaxModeCode()
						.getValue(), "mode.code");
			}
			if (customsPayment.getTaxBaseMeasure() != null) {
				Util.set(payment, customsPayment.getTaxBaseMeasure()
						.doubleValue(), "basis");
			}

			DutyTaxFeeRateDetailsType effectiveCustomsRateDetails = customsPayment
					.getEffectiveCustomsRateDetails();
			if (effectiveCustomsRateDetails != null) {
				Util.set(payment, effectiveCustomsRateDetails
						.getDutyTaxFeeRateKindCode(), "unit");
				if (effectiveCustomsRateDetails.getDutyTaxFeeRateValue() != null) {
					Util.set(payment, effectiveCustomsRateDetails
							.getDutyTaxFeeRateValue().doubleValue(), "rate");
				}
				if (effectiveCustomsRateDetails.getUnifiedCurrencyN3Code() != null) {
					Util.set(payment, effectiveCustomsRateDetails
							.getUnifiedCurrencyN3Code().getValue(),
							"currency.code");
				}
				if (effectiveCustomsRateDetails.getDayQuantity() != null) {
					Util.set(payment, effectiveCustomsRateDetails
							.getDayQuantity().intValue(), "numberDays");
				}
			}

			if (customsPayment.getCAPaymentNAmount() != null) {
				Util.set(payment, customsPayment.getCAPaymentNAmount()
						.getValue().doubleValue(), "paymentSum");
				Util.set(payment, customsPayment.getCAPaymentNAmount()
						.getCurrencyCode(), "PaymentCurrencyCode.code");
			}
			
		
			
			// An exact type-name match, unlike the Util.instanceOf checks elsewhere, so types
			// derived from ECDTECIndividualWaybill take the else branch. In this branch the entry
			// goes to ecWaybillPayments as an ECWaybillPayments instance built from the source
			// fields, and the payment filled above is not added to any collection.
			if (in.getType().toString().equals("ECDTECIndividualWaybill")) {
				
				warePayment = ctx.getTypeFactory().getType(
						"ECWaybillPayments").newInstance();

				if(customsPayment.getCustomsTaxModeCode() != null){
					String modeCode = customsPayment
							.getCustomsTaxModeCode().getValue();
					Util.set(warePayment, modeCode, "mode.code");
				}
				if(customsPayment.getUnifiedCurrencyN3Code() != null){
					String currencyCode = customsPayment
							.getUnifiedCurrencyN3Code().getValue();
					Util.set(warePayment, currencyCode, "currency.code");
				}

				if(customsPayment.getEffectiveCustomsRateDetails() != null && customsPayment
						.getEffectiveCustomsRateDetails()
						.getDutyTaxFeeRateValue() != null){
					Double rate = customsPayment
							.getEffectiveCustomsRateDetails()
							.getDutyTaxFeeRateValue().doubleValue();
					Util.set(warePayment, rate, "rate");
				}
				
				if(customsPayment.getEffectiveCustomsRateDetails() != null){
					String unit = customsPayment
							.getEffectiveCustomsRateDetails()
							.getDutyTaxFeeRateKindCode();
					Util.set(warePayment, unit, "unit");
				}

				if(customsPayment.getCAPaymentNAmount() != null){
					Double paymentSum = customsPayment.getCAPaymentNAmount()
							.getValue().doubleValue();
					Util.set(warePayment, paymentSum, "paymentSum");
					// PaymentCurrencyCode is set to the fixed code 933 rather than to the currency
					// code of the amount.
					Util.set(warePayment, "933", "PaymentCurrencyCode.code");
				}
				
				if(customsPayment.getTaxBaseMeasure() != null){
					Double basis = customsPayment
							.getTaxBaseMeasure().doubleValue();
					Util.set(warePayment, basis, "basis");
				}

				// The ECWaybillPayments entry is stored only when the collection exists.
				if (ecColFromWaybill != null) {
					ecColFromWaybill.add(warePayment);
					warePayment.store();
				}
			} else {
				col.add(payment);
				// In ware mode the payment also goes into the waybill's payments; in waybill mode
				// it stays in surcharges only.
				if (!individualWaybillFlag) {
					colFromWaybill.add(payment);
				}
				
				payment.store();
			}
			
		}
	}

	/**
	 * Maps a party onto in under the given role prefix. Since && binds tighter than ||, the person
	 * branch runs when the declaration is PTD with an identity document, or when in is an
	 * ECDTECIndividualWaybill and the role is recipient. For example, a PTD sender with an
	 * identity document fills senderIdCard.FIO and senderIdCard.number, while a DT sender fills
	 * sender.name and sender.code.
	 */
	private void fillSubject(Instance in, GoodsShipmentSubjectDetailsType subject, String name) {
		if ((!isDt) && (subject.getIdentityDocV3Details() != null) || 
				(Util.instanceOf(in, "ECDTECIndividualWaybill") && "recipient".equals(name))) {
			Util.set(in, subject.getSubjectBriefName(), name + "IdCard.FIO");
			Util.set(in, subject.getPersonId(), name + "IdCard.numberRB");

			IdentityDocDetailsV3Type identityDocDetails = subject
					.getIdentityDocV3Details();
			if (identityDocDetails != null) {
				Util.set(in, identityDocDetails.getDocId(), name
						+ "IdCard.number");
				if (identityDocDetails.getDocCreationDate() != null) {
					Util.set(in, identityDocDetails.getDocCreationDate()
							.toGregorianCalendar().getTime(), name
							+ "IdCard.dateOfGrant");
				}

				if (identityDocDetails.getDocValidityDate() != null) {
					Util.set(in, identityDocDetails.getDocValidityDate()
							.toGregorianCalendar().getTime(), name
							+ "IdCard.dateOfGrantOff");
				}

				IdentityDocKindCodeType identityDocKindCode = identityDocDetails
						.getIdentityDocKindCode();
				if (identityDocKindCode != null) {
					// The kind code goes under the IdentityCard prefix, not the IdCard prefix used
					// by the other identity fields.
					Util.set(in, identityDocKindCode.getValue(), name
							+ "IdentityCard.code");
				}
				if (identityDocDetails.getUnifiedCountryCode() != null) {
					Instance country = getCountryByAlpha2(ctx,
							identityDocDetails.getUnifiedCountryCode()
									.getValue());

					Util.set(in, identityDocDetails.getUnifiedCountryCode()
							.getValue(), name + "IdCardRegCountry.alpha2");
					Util.set(in, Util.get(country, "code"), name
							+ "IdCardRegCountry.code");
					Util.set(in, Util.get(country, "short"), name
							+ "IdCardRegCountry.short");
				}
			}

			List<SubjectAddressDetailsType> subjectAddressDetails = subject
					.getSubjectAddressDetails();
			if (subjectAddressDetails != null
					&& subjectAddressDetails.size() != 0) {
				// Only the first address is used, under the IdCard prefix, so fillAddress writes
				// the country under IdCardRegCountry.
				fillAddress(in, subjectAddressDetails.get(0), name + "IdCard");
			}
		} else {
			Util.set(in, subject.getSubjectBriefName(), name + ".name");
			Util.set(in, subject.getTaxpayerId(), name + ".code");

			List<SubjectAddressDetailsType> subjectAddressDetails = subject
					.getSubjectAddressDetails();
			if (subjectAddressDetails != null
					&& subjectAddressDetails.size() != 0) {
				// Only the first address is used, under the plain role name, so the country goes
				// under OrgRegCountryCode.
				fillAddress(in, subjectAddressDetails.get(0), name);
			}
		}

		List<CommunicationDetailsType> subjectCommunicationDetails = subject
				.getCommunicationDetails();
		if (subjectCommunicationDetails != null
				&& subjectCommunicationDetails.size() != 0) {
			// Waybills and declarations use separate contact types, chosen by role: sender or
			// anything else, which maps to the recipient type.
			if (Util.instanceOf(in, "ECIndividualWaybill")) {
				fillContacts(
						in,
						subjectCommunicationDetails,
						(name.equals("sender")) ? "ECWaybillContactListSender"
								: "ECWaybillContactListRecipient");
			} else {
				fillContacts(in, subjectCommunicationDetails,
						(name.equals("sender")) ? "ECContactListSender"
								: "ECContactListRecipient");
			}
		}

		CAOrganizationType subjectBranchDetails = subject
				.getSubjectBranchDetails();
		// Branch fields use the role plus Branch as prefix, and fillAddress turns that into the
		// OrgBranchCountry fields.
		if (subjectBranchDetails != null) {
			Util.set(in, subjectBranchDetails.getSubjectBriefName(), name
					+ "Branch.name");
			Util.set(in, subjectBranchDetails.getTaxpayerId(), name
					+ "Branch.code");

			SubjectAddressDetailsType subjectBranchAddress = subjectBranchDetails
					.getSubjectAddressDetails();
			if (subjectBranchAddress != null) {
				fillAddress(in, subjectBranchAddress, name + "Branch");
			}

			List<CommunicationDetailsType> subjectBranchCommunicationDetails = subjectBranchDetails
					.getCommunicationDetails();
			if (subjectBranchCommunicationDetails != null
					&& subjectBranchCommunicationDetails.size() != 0) {
				if (Util.instanceOf(in, "ECIndividualWaybill")) {
					fillContacts(
							in,
							subjectBranchCommunicationDetails,
							(name.equals("sender")) ? "ECWaybillContactListSenderBranch"
									: "ECWaybillContactListRecipientBranch");
				} else {
					fillContacts(
							in,
							subjectBranchCommunicationDetails,
							(name.equals("sender")) ? "ECContactListSenderBranch"
									: "ECContactListRecipientBranch");
				}
			}
		}
	}

	/**
	 * typeContacts names both the owner's collection and the instance type created, so every
	 * contact type name must exist as both. Contacts are numbered from 1 in list order and stored
	 * after being added.
	 */
	private void fillContacts(Instance in,
			List<CommunicationDetailsType> communicationDetailsList,
			String typeContacts) {
		Collection<Instance> col = Util.getCollection(in, typeContacts);

		short sortIndex = 1;
		for (CommunicationDetailsType communicationDetails : communicationDetailsList) {
			Instance contact = ctx.getTypeFactory().getType(typeContacts)
					.newInstance();

			Util.set(contact, communicationDetails.getCommunicationChannelCode(), "code");
			// Only the first channel id is copied; any further ids in the list are ignored.
			if(communicationDetails.getCommunicationChannelId().get(0) != null){
				Util.set(contact, communicationDetails.getCommunicationChannelId().get(0), "contact");
			}
			Util.set(contact, communicationDetails.getCommunicationChannelName(), "name");

			Util.set(contact, sortIndex++, "sortIndex");

			col.add(contact);
			contact.store();
		}
	}

	/**
	 * The country field depends on the prefix. For example, senderBranch writes
	 * senderOrgBranchCountry.alpha2, recipientIdCard writes recipientIdCardRegCountry.alpha2, and
	 * sender writes senderOrgRegCountryCode.alpha2. The address lines always go under the prefix
	 * itself, such as senderBranch.region.
	 */
	private void fillAddress(Instance in, SubjectAddressDetailsType address,
			String name) {
		if (address.getUnifiedCountryCode() != null) {
			Instance country = getCountryByAlpha2(ctx, address
					.getUnifiedCountryCode().getValue());

			// если на вход пришло "Branch"
			if (name.contains("Branch")) {
				// Every occurrence of Branch is removed, so senderBranch gives the prefix sender.
				String prefix = name.replace("Branch", "");

				Util.set(in, address.getUnifiedCountryCode().getValue(), prefix
						+ "OrgBranchCountry.alpha2");
				Util.set(in, Util.get(country, "code"), prefix
						+ "OrgBranchCountry.code");
				Util.set(in, Util.get(country, "short"), prefix
						+ "OrgBranchCountry.short");
			} else if (name.contains("IdCard")) {
				Util.set(in, address.getUnifiedCountryCode().getValue(), name
						+ "RegCountry.alpha2");
				Util.set(in, Util.get(country, "code"), name + "RegCountry.code");
				Util.set(in, Util.get(country, "short"), name
						+ "RegCountry.short");
			} else {
				Util.set(in, address.getUnifiedCountryCode().getValue(), name
						+ "OrgRegCountryCode.alpha2");
				Util.set(in, Util.get(country, "code"), name
						+ "OrgRegCountryCode.code");
				Util.set(in, Util.get(country, "short"), name
						+ "OrgRegCountryCode.short");
			}
		}

		// The address lines are set even when the country code is absent or the values are null.
		Util.set(in, address.getRegionName(), name + ".region");
		Util.set(in, address.getCityName(), name + ".city");
		Util.set(in, address.getStreetName(), name + ".streetHouse");
		Util.set(in, address.getBuildingNumberId(), name + ".house");
		Util.set(in, address.getRoomNumberId(), name + ".room");
	}

	/**
	 * Looks up the CountryTSClassifier entry valid today by alpha-2 code, using an unsaved example
	 * instance with the OnOff filter. It returns the entry only when exactly one matches,
	 * otherwise null, and it needs a PredictableType for the cast to succeed.
	 */
	private Instance getCountryByAlpha2(Context ctx, String alpha2) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");

		Instance ex = type.newInstance();
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");

		Collection<Instance> col = ((PredictableType) type)
				.filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1){
			return col.iterator().next();
		}
		else
			return null;
	}

	/**
	 * Searches the raw XML text for the OUTNUMBER comment and writes its content to outNumber.
	 * Removing newline characters first lets a comment split over lines match, since . does not
	 * match a newline by default. The pattern needs exactly one space after the colon and one
	 * before the closing marker: <!--OUTNUMBER: 12 --> gives 12. If several comments match, the
	 * last one wins.
	 */
	private void fillOutNumber(Instance ex, String xml){
		String outNumber = null;
		xml = xml.replaceAll("\n", "");
		
		Pattern pattern = Pattern.compile("<!--OUTNUMBER: (.*?) -->");
		Matcher matcher = pattern.matcher(xml);
		String body = null;
		// The reluctant group stops at the first closing marker, so each comment is matched on its
		// own.
		while(matcher.find()){
			body = matcher.group(1);
		}
		
		if(body != null)
			outNumber = body.toString();
		
		// Set even when nothing matched, which leaves outNumber null.
		Util.set(ex, outNumber, "outNumber");
	}
}
