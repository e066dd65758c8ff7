/*
 * Builds a declaration and its child instances from SAX events in one pass. startElement opens a
 * text buffer when the element is a key in a map of the contexts already open. It then sets that
 * element's context flag and, for some contexts, pushes a child through getMappingSet so later
 * fields land on it. endElement clears the closing element's flag, takes the Clazz from the
 * innermost open context, and writes curBuf plus any saved attribute values at that path on
 * currentInstance. Every push needs exactly one removeLast, because each write goes to whichever
 * instance is current.
 */
package com.torvaren.customs.activity.imports.xml.dt;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that fills a declaration Instance from an XML document. Boolean flags track which
 * XML context is open. Static maps turn element or attribute names within a context into a target
 * property path, a value type and an optional date pattern. Text is collected in curBuf and
 * written when the element ends.
 */
public class HandlerForNewScheme extends Handler{
	
	/**
	 * Set once in the constructor from the declaration's type. It is read only around
	 * TransportMeansRegistrationIdDetails, where it decides whether a transport means child is
	 * pushed and later popped.
	 */
	boolean isDTIm;
	
	/**
	 * Map keys are qualified element names. Unprefixed keys such as currencyCode, scaleNumber,
	 * measurementUnitCode and countryCode are attribute names read by getAttribute. Dotted
	 * property paths are resolved relative to whatever instance is current when the value is
	 * written.
	 */
	private static Map<String, Clazz> mapDeclaration = new HashMap<String, Clazz>();

	/**
	 * No child is pushed for a party, so the dotted paths of the party maps resolve on the
	 * instance that is current when the party opens. Only the contact maps are relative to a
	 * pushed row.
	 */
	private static Map<String, Clazz> mapDeclarant;

	/**
	 * endElement reads this map only while an identity document is open and no address is. An
	 * address nested in the identity document resolves through the address maps, because isAddress
	 * is tested first.
	 */
	private static Map<String, Clazz> mapDeclarantIdCard;

	/**
	 * Shares its keys with the identity-card address map and the branch map. endElement picks
	 * among the three using isAddress, isDeclarantAddress and isBranch.
	 */
	private static Map<String, Clazz> mapDeclarantAddress;

	private static Map<String, Clazz> mapDeclarantIdCardAddress;

	/**
	 * Holds the branch's own name and taxpayer fields as well as its address fields. A
	 * SubjectAddressDetails inside a branch leaves isAddress false, so the lookup falls through to
	 * this map.
	 */
	private static Map<String, Clazz> mapDeclarantBranch;

	private static Map<String, Clazz> mapDeclarantContacts;
	
	/**
	 * Read only while cacdo:RegisterDocumentIdDetails is open inside the declarant, and only when
	 * no address, identity document, branch or contact context outranks it in endElement.
	 */
	private static Map<String, Clazz> mapRegisterDocumentId;

	/**
	 * The departure, destination and trade maps share their two keys. Only the open Details
	 * element decides which property prefix receives the country or territory code.
	 */
	private static Map<String, Clazz> mapDepartureCountry;
	
	private static Map<String, Clazz> mapDestinationCountry;
	
	private static Map<String, Clazz> mapTradeCountry;
	
	/**
	 * Shipment-level delivery terms. A DeliveryTermsDetails inside a goods item is routed to
	 * mapDeliveryTermsWare instead, which writes the same property names on the ware.
	 */
	private static Map<String, Clazz> mapDeliveryTerms;
	
	private static Map<String, Clazz> mapInvoiceValue;
	
	/**
	 * The consignor, consignee and payer maps also read casdo:EqualIndicator as a Boolean. They
	 * also read casdo:ExchangePostOfficeCode, which writes the same postalCode path as
	 * csdo:PostCode in the address map, so whichever comes later in the document is kept.
	 */
	private static Map<String, Clazz> mapSender;
	
	/**
	 * Has no validity date key and no country key, so those elements inside a consignor's identity
	 * document get no buffer and are not written.
	 */
	private static Map<String, Clazz> mapSenderIdCard;

	private static Map<String, Clazz> mapSenderAddress;

	private static Map<String, Clazz> mapSenderIdCardAddress;

	private static Map<String, Clazz> mapSenderBranch;

	private static Map<String, Clazz> mapSenderContacts;
	
	private static Map<String, Clazz> mapRecipient;

	private static Map<String, Clazz> mapRecipientIdCard;

	private static Map<String, Clazz> mapRecipientAddress;

	private static Map<String, Clazz> mapRecipientIdCardAddress;

	private static Map<String, Clazz> mapRecipientBranch;

	private static Map<String, Clazz> mapRecipientContacts;

	private static Map<String, Clazz> mapPayer;

	private static Map<String, Clazz> mapPayerIdCard;

	private static Map<String, Clazz> mapPayerAddress;

	private static Map<String, Clazz> mapPayerIdCardAddress;

	private static Map<String, Clazz> mapPayerBranch;

	private static Map<String, Clazz> mapPayerContacts;
	
	/**
	 * Keys mix element names (casdo:CAValueAmount, casdo:ExchangeRate) with attribute names
	 * (currencyCode, scaleNumber). startElement matches the element, and getAttribute takes that
	 * element's attributes from the same map.
	 */
	private static Map<String, Clazz> mapCustomCost;

	/**
	 * Like the two amount maps after it, this map pairs one amount element with its currencyCode
	 * attribute. The three differ only in their target paths.
	 */
	private static Map<String, Clazz> mapTotalAmount;
	
	private static Map<String, Clazz> mapCustomsValueAmount;
	
	private static Map<String, Clazz> mapTotalCustomsValueAmount;
	
	/**
	 * Shipment-level origin country. An OriginCountryDetails inside a goods item uses
	 * mapOriginCountryWare and writes the ware's country instead.
	 */
	private static Map<String, Clazz> mapOriginCountry;
	
	private static Map<String, Clazz> mapTransactionNature;

	/**
	 * The consignment maps nest: border transport, arrival-departure and border customs office
	 * each have their own map. Transport means registration can sit under either transport
	 * context.
	 */
	private static Map<String, Clazz> mapDeclarationConsignment;
	
	private static Map<String, Clazz> mapBorderTransport;

	private static Map<String, Clazz> mapTransportMeans;

	private static Map<String, Clazz> mapArrivalDeparture;
	
	private static Map<String, Clazz> mapBorderCustomsOffice;
	
	private static Map<String, Clazz> mapGoodsLocation;

	private static Map<String, Clazz> mapGoodsLocationAddress;
	
	/**
	 * Preferred over the Us variant whenever isUtilization is false, both for buffering in
	 * startElement and for the lookup in endElement.
	 */
	private static Map<String, Clazz> mapDeclarationGoodsItem;

	private static Map<String, Clazz> mapDeclarationGoodsItemUs;
	
	/**
	 * The main quantity of a goods item. Its keys recur in the additional, group, quota,
	 * preceding-goods, control and traceability maps, each with its own target paths.
	 */
	private static Map<String, Clazz> mapGoodsMeasure;

	private static Map<String, Clazz> mapAddGoodsMeasure1;

	private static Map<String, Clazz> mapAddGoodsMeasure2;

	private static Map<String, Clazz> mapAddGoodsMeasure3;
	
	/**
	 * Used only for non-utilization declarations. For those, GoodsItemGroupDetails pushes a
	 * DTWareGroupInformation child that receives these fields.
	 */
	private static Map<String, Clazz> mapGoodsItemGroup;

	private static Map<String, Clazz> mapCommodityDescription;

	/**
	 * Looked up only while isManufacturerDetails is set. startElement sets that flag when the
	 * manufacturer's csdo:SubjectBriefName starts inside a group.
	 */
	private static Map<String, Clazz> mapManufacturerDetails;
	
	private static Map<String, Clazz> mapCommodityDescriptionUs;

	/**
	 * While isGoodsGroupMeasure is set, endElement uses this map over both the commodity
	 * description map and the manufacturer map.
	 */
	private static Map<String, Clazz> mapGoodsGroupMeasure;	
	
	/**
	 * Written on the DTAutoInfo child pushed for non-utilization declarations. mapDTAutomobileUs
	 * and mapVehicleModelUs write utAuto* paths on the ware instead.
	 */
	private static Map<String, Clazz> mapDTAutomobile;

	private static Map<String, Clazz> mapDTAutomobileUs;

	private static Map<String, Clazz> mapVehicleModel;
	
	private static Map<String, Clazz> mapVehicleModelUs;
	
	private static Map<String, Clazz> mapIPObjectRegistryId;
	
	/**
	 * Cargo packaging fields go on the ware itself, because no child is pushed for
	 * CargoPackagePalletDetails.
	 */
	private static Map<String, Clazz> mapCargoPackagePallet;
	
	/**
	 * Targets the DTContainerNumber child pushed for each ContainerListDetails, so every container
	 * id gets its own row.
	 */
	private static Map<String, Clazz> mapContainerList;

	private static Map<String, Clazz> mapExciseStamp;
	
	/**
	 * CIM fields go on the ware. List and range identifiers each go on their own DTCIMList or
	 * DTCIMRange child.
	 */
	private static Map<String, Clazz> mapCIM;
	
	private static Map<String, Clazz> mapCIMList;
	
	private static Map<String, Clazz> mapCIMRange;
	
	private static Map<String, Clazz> mapPeriodDate;

	private static Map<String, Clazz> mapPipelineGoods;
	
	/**
	 * Each of the three text keys is written on a child that its own element pushed at start:
	 * DTRateOutputWare, DTWareIdMethod or DTSubstitute.
	 */
	private static Map<String, Clazz> mapGoodsItemProcessing;
	
	private static Map<String, Clazz> mapProcessingDocument;

	private static Map<String, Clazz> mapProcessingSubject;

	private static Map<String, Clazz> mapProcessingSubjectIdCard;

	private static Map<String, Clazz> mapProcessingSubjectAddress;

	private static Map<String, Clazz> mapProcessingPlace;

	private static Map<String, Clazz> mapProcessingPlaceAddress;
	
	/**
	 * The two product maps have the same keys and paths. They differ only in which child is
	 * current when they are used: DTProcessingWaste for kind 2, DTProcessingHeels for kind 3.
	 */
	private static Map<String, Clazz> mapProcessingProduct2;

	private static Map<String, Clazz> mapProcessingProduct3;
	
	private static Map<String, Clazz> mapDeliveryTermsWare;
	
	private static Map<String, Clazz> mapPreferenceOriginCountryWare;
	
	private static Map<String, Clazz> mapOriginCountryWare;
	
	private static Map<String, Clazz> mapPreference;
	
	private static Map<String, Clazz> mapCustomsProcedure;
		
	private static Map<String, Clazz> mapQuotaMeasureReminder1;
	
	private static Map<String, Clazz> mapQuotaMeasureReminder2;
	
	/**
	 * Written on the DTPrecedingDocument child. Preceding goods keys, read inside
	 * PrecedingGoodsDetails, land on the same child.
	 */
	private static Map<String, Clazz> mapPrecedingDoc;
	
	private static Map<String, Clazz> mapPrecedingGoods;
	
	/**
	 * Written on the DTPresentedDocument child. Inside DocumentPresentingDetails the lookup
	 * switches to mapDocumentPresenting, so csdo:DocCreationDate there goes to
	 * custDocRegNumberDate rather than prDocumentDate.
	 */
	private static Map<String, Clazz> mapPresentedDoc;
	
	private static Map<String, Clazz> mapDocumentPresenting;
	
	/**
	 * Written on the payments child pushed by CustomsPaymentDetails. An
	 * EffectiveCustomsRateDetails nested in it switches to mapEffectiveCustomsRate on the same
	 * child.
	 */
	private static Map<String, Clazz> mapGoodsItemPayment;
	
	private static Map<String, Clazz> mapEffectiveCustomsRate;
	
	private static Map<String, Clazz> mapGoodsControlMeasure;
	
	private static Map<String, Clazz> mapGoodsTraceabilityMeasure;
	
	/**
	 * Written on the calculationDetalis child pushed for each FactPaymentDetails. A
	 * PaymentDocDetails inside it adds its fields to that same child.
	 */
	private static Map<String, Clazz> mapFactPayment;
	
	private static Map<String, Clazz> mapPaymentDoc;
	
	/**
	 * Written on the DTDelayPayments child. The schedule keys read inside PaymentSheduleDetails go
	 * to the same child.
	 */
	private static Map<String, Clazz> mapDefferedPayment;

	private static Map<String, Clazz> mapPaymentScheduled;
	
	/**
	 * Written on the DTGuarantee child pushed for each PaymentGuaranteeDetails.
	 */
	private static Map<String, Clazz> mapPaymentGuarantee;

	/**
	 * No child is pushed for the signatory contexts, so these paths resolve on the current
	 * instance. Only the signing communication pushes a row of its own.
	 */
	private static Map<String, Clazz> mapSignatoryRepresentative;

	private static Map<String, Clazz> mapSignatoryPerson;
	
	private static Map<String, Clazz> mapSigning;
	
	private static Map<String, Clazz> mapSigningCommunication;
	
	private static Map<String, Clazz> mapPowerOfAttorney;
	
	static {
		
		// Declaration-level fields. They are read only outside the declarant, goods shipment and
		// signatory contexts, so a csdo:DocId under those is not taken as CorrectionRegNum.
		mapDeclaration.put("casdo:DeclarationFeatureCode", new Clazz(
				"DeclarationKind.code"));
		
		mapDeclaration.put("casdo:EDocIndicatorCode", new Clazz(
				"ElectronicDocumentSign"));
		
		// A class argument makes endElement convert the text through Format.b before writing. Here
		// a count such as "3" is stored as a Short.
		mapDeclaration.put("casdo:LoadingListsQuantity", new Clazz(
				"specificationCount", Short.class));
		
		mapDeclaration.put("casdo:LoadingListsPageQuantity", new Clazz(
				"specListCount", Short.class));
		
		mapDeclaration.put("casdo:CargoQuantity", new Clazz(
				"placeCount", Integer.class));
		
		mapDeclaration.put("casdo:InternalDocId", new Clazz("outNumber"));
		
		mapDeclaration.put("csdo:DocId", new Clazz("CorrectionRegNum"));
		
		mapDeclaration.put("casdo:DeclarationChangeCode", new Clazz(
				"CorrectionKind"));
		
		// Date-valued entries carry a pattern and are written through the pattern-aware set
		// overload.
		mapDeclaration.put("csdo:EDocDateTime", new Clazz(
				"declarationDate", Date.class, "yyyy-MM-dd"));
		
		mapDeclaration.put("casdo:DocUsageCode", new Clazz("docUsageCode"));
		
		mapDeclarant = new HashMap<String, Clazz>();

		// Inside a party, SubjectName and SubjectBriefName also set the address-choice flags in
		// startElement, besides being written through this map.
		mapDeclarant.put("csdo:SubjectName", new Clazz(
				"declarantIdCard.FIO"));

		mapDeclarant.put("csdo:SubjectBriefName", new Clazz(
				"declarant.name"));

		mapDeclarant.put("csdo:TaxpayerId", new Clazz(
				"declarant.code"));

		mapDeclarant.put("casdo:PersonId", new Clazz(
				"declarantIdCard.numberRB"));

		mapDeclarantIdCard = new HashMap<String, Clazz>();

		mapDeclarantIdCard.put("csdo:DocKindName", new Clazz(
				"declarantIdentityCard.name"));

		mapDeclarantIdCard.put("csdo:IdentityDocKindCode", new Clazz(
				"declarantIdentityCard.code"));

		// csdo:DocId is a key in many maps. The open context flags, not the element name, decide
		// which path it is written to.
		mapDeclarantIdCard.put("csdo:DocId", new Clazz(
				"declarantIdCard.number"));

		mapDeclarantIdCard.put("csdo:DocCreationDate", new Clazz(
				"declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));

		mapDeclarantIdCard.put("csdo:DocValidityDate", new Clazz(
				"declarantIdCard.dateOfGrantOff", Date.class, "yyyy-MM-dd"));

		// Only the alpha2 code comes from the document. Code and short for this country are looked
		// up when gd:GoodsDeclaration ends.
		mapDeclarantIdCard.put("csdo:UnifiedCountryCode", new Clazz(
				"declarantIdentityCardCountry.alpha2"));

		
		mapDeclarantAddress = new HashMap<String, Clazz>();

		// The same end-of-document lookup fills code and short for declarantOrgRegCountryCode.
		mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"declarantOrgRegCountryCode.alpha2"));

		mapDeclarantAddress.put("csdo:RegionName", new Clazz(
				"declarant.region"));

		mapDeclarantAddress.put("csdo:DistrictName", new Clazz(
				"declarant.district"));

		mapDeclarantAddress.put("csdo:CityName", new Clazz(
				"declarant.city"));
		
		mapDeclarantAddress.put("csdo:StreetName", new Clazz(
				"declarant.streetHouse"));

		mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz(
				"declarant.house"));
		
		mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz(
				"declarant.room"));

		mapDeclarantAddress.put("csdo:PostCode", new Clazz(
				"declarant.postalCode"));

		
		mapDeclarantIdCardAddress = new HashMap<String, Clazz>();

		mapDeclarantIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"declarantIdCardRegCountry.alpha2"));

		mapDeclarantIdCardAddress.put("csdo:RegionName", new Clazz(
				"declarantIdCard.region"));

		mapDeclarantIdCardAddress.put("csdo:DistrictName", new Clazz(
				"declarantIdCard.district"));

		mapDeclarantIdCardAddress.put("csdo:CityName", new Clazz(
				"declarantIdCard.city"));

		mapDeclarantIdCardAddress.put("csdo:StreetName", new Clazz(
				"declarantIdCard.streetHouse"));

		mapDeclarantIdCardAddress.put("csdo:BuildingNumberId", new Clazz(
				"declarantIdCard.house"));

		mapDeclarantIdCardAddress.put("csdo:RoomNumberId", new Clazz(
				"declarantIdCard.room"));

		mapDeclarantIdCardAddress.put("csdo:PostCode", new Clazz(
				"declarantIdCard.postalCode"));

		
		mapDeclarantBranch = new HashMap<String, Clazz>();

		mapDeclarantBranch.put("csdo:SubjectBriefName", new Clazz(
				"declarantBranch.name"));

		mapDeclarantBranch.put("csdo:TaxpayerId", new Clazz(
				"declarantBranch.code"));

		mapDeclarantBranch.put("csdo:UnifiedCountryCode", new Clazz(
				"declarantOrgBranchCountry.alpha2"));

		mapDeclarantBranch.put("csdo:RegionName", new Clazz(
				"declarantBranch.region"));

		mapDeclarantBranch.put("csdo:DistrictName", new Clazz(
				"declarantBranch.district"));

		mapDeclarantBranch.put("csdo:CityName", new Clazz(
				"declarantBranch.city"));

		mapDeclarantBranch.put("csdo:StreetName", new Clazz(
				"declarantBranch.streetHouse"));

		mapDeclarantBranch.put("csdo:BuildingNumberId", new Clazz(
				"declarantBranch.house"));

		mapDeclarantBranch.put("csdo:RoomNumberId", new Clazz(
				"declarantBranch.room"));

		mapDeclarantBranch.put("csdo:PostCode", new Clazz(
				"declarantBranch.postalCode"));

		
		// Paths are bare because these values are written on the contact list row pushed for each
		// communication element, not on the declaration.
		mapDeclarantContacts = new HashMap<String, Clazz>();
		
		mapDeclarantContacts.put("csdo:CommunicationChannelCode", new Clazz(
				"code"));
		
		mapDeclarantContacts.put("csdo:CommunicationChannelName", new Clazz(
				"name"));
		
		mapDeclarantContacts.put("csdo:CommunicationChannelId", new Clazz(
				"contact"));
		
		
		mapRegisterDocumentId = new HashMap<String, Clazz>();
		
		mapRegisterDocumentId.put("csdo:UnifiedCountryCode", new Clazz(
				"declarantUeoCountry.alpha2"));
		
		mapRegisterDocumentId.put("casdo:RegistrationNumberId", new Clazz(
				"declarantRegistrationNumber.licenseNumber"));
		
		
		mapDepartureCountry = new HashMap<String, Clazz>();
		
		// The alpha2 written here is completed with code and short at the end of the root element.
		mapDepartureCountry.put("casdo:CACountryCode", new Clazz(
				"DispatchCountry.alpha2"));
		
		mapDepartureCountry.put("csdo:TerritoryCode", new Clazz(
				"DispatchCountryRegion.code"));
		
		
		mapDestinationCountry = new HashMap<String, Clazz>();
		
		mapDestinationCountry.put("casdo:CACountryCode", new Clazz(
				"DestinationCountry.alpha2"));
		
		mapDestinationCountry.put("csdo:TerritoryCode", new Clazz(
				"DestinationCountryRegion.code"));
		
		
		mapTradeCountry = new HashMap<String, Clazz>();
		
		// At document end TradeCountry is passed to setCountryDigitCode, not to the short-name
		// variant used for the departure and destination countries.
		mapTradeCountry.put("casdo:CACountryCode", new Clazz(
				"TradeCountry.alpha2"));
		
		mapTradeCountry.put("csdo:TerritoryCode", new Clazz(
				"TradeCountryRegion.code"));
		
		
		mapDeliveryTerms = new HashMap<String, Clazz>();
		
		mapDeliveryTerms.put("casdo:DeliveryTermsCode", new Clazz(
				"deliveryTerms.code"));
		
		mapDeliveryTerms.put("casdo:PlaceName", new Clazz(
				"deliveryPlace"));
		
		mapDeliveryTerms.put("casdo:DeliveryKindCode", new Clazz(
				"deliveryTermsRB.code"));
		
		
		mapInvoiceValue = new HashMap<String, Clazz>();
		
		
		mapSender = new HashMap<String, Clazz>();

		mapSender.put("csdo:SubjectName", new Clazz(
				"senderIdCard.FIO"));

		mapSender.put("csdo:SubjectBriefName", new Clazz(
				"sender.name"));

		mapSender.put("csdo:TaxpayerId", new Clazz(
				"sender.code"));

		mapSender.put("casdo:PersonId", new Clazz(
				"senderIdCard.numberRB"));

		// Boolean.class sends the text through Format.b with Boolean before it is stored.
		mapSender.put("casdo:EqualIndicator", new Clazz(
				"senderDeclarantEqualFlag", Boolean.class));
		
		mapSender.put("casdo:ExchangePostOfficeCode", new Clazz(
				"sender.postalCode"));
		

		mapSenderIdCard = new HashMap<String, Clazz>();

		mapSenderIdCard.put("csdo:DocKindName", new Clazz(
				"senderIdentityCard.name"));

		mapSenderIdCard.put("csdo:IdentityDocKindCode", new Clazz(
				"senderIdentityCard.code"));

		mapSenderIdCard.put("csdo:DocId", new Clazz(
				"senderIdCard.number"));

		mapSenderIdCard.put("csdo:DocCreationDate", new Clazz(
				"senderIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));


		mapSenderAddress = new HashMap<String, Clazz>();

		mapSenderAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"senderOrgRegCountryCode.alpha2"));

		mapSenderAddress.put("csdo:RegionName", new Clazz(
				"sender.region"));

		mapSenderAddress.put("csdo:DistrictName", new Clazz(
				"sender.district"));

		mapSenderAddress.put("csdo:CityName", new Clazz(
				"sender.city"));
		
		mapSenderAddress.put("csdo:StreetName", new Clazz(
				"sender.streetHouse"));

		mapSenderAddress.put("csdo:BuildingNumberId", new Clazz(
				"sender.house"));
		
		mapSenderAddress.put("csdo:RoomNumberId", new Clazz(
				"sender.room"));

		mapSenderAddress.put("csdo:PostCode", new Clazz(
				"sender.postalCode"));

		
		mapSenderIdCardAddress = new HashMap<String, Clazz>();

		mapSenderIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"senderIdCardRegCountry.alpha2"));

		mapSenderIdCardAddress.put("csdo:RegionName", new Clazz(
				"senderIdCard.region"));

		mapSenderIdCardAddress.put("csdo:DistrictName", new Clazz(
				"senderIdCard.district"));

		mapSenderIdCardAddress.put("csdo:CityName", new Clazz(
				"senderIdCard.city"));

		mapSenderIdCardAddress.put("csdo:StreetName", new Clazz(
				"senderIdCard.streetHouse"));

		mapSenderIdCardAddress.put("csdo:BuildingNumberId", new Clazz(
				"senderIdCard.house"));

		mapSenderIdCardAddress.put("csdo:RoomNumberId", new Clazz(
				"senderIdCard.room"));

		mapSenderIdCardAddress.put("csdo:PostCode", new Clazz(
				"senderIdCard.postalCode"));

		
		mapSenderBranch = new HashMap<String, Clazz>();

		mapSenderBranch.put("csdo:SubjectBriefName", new Clazz(
				"senderBranch.name"));

		mapSenderBranch.put("csdo:TaxpayerId", new Clazz(
				"senderBranch.code"));

		mapSenderBranch.put("csdo:UnifiedCountryCode", new Clazz(
				"senderOrgBranchCountry.alpha2"));

		mapSenderBranch.put("csdo:RegionName", new Clazz(
				"senderBranch.region"));

		mapSenderBranch.put("csdo:DistrictName", new Clazz(
				"senderBranch.district"));

		mapSenderBranch.put("csdo:CityName", new Clazz(
				"senderBranch.city"));

		mapSenderBranch.put("csdo:StreetName", new Clazz(
				"senderBranch.streetHouse"));

		mapSenderBranch.put("csdo:BuildingNumberId", new Clazz(
				"senderBranch.house"));

		mapSenderBranch.put("csdo:RoomNumberId", new Clazz(
				"senderBranch.room"));

		mapSenderBranch.put("csdo:PostCode", new Clazz(
				"senderBranch.postalCode"));
		
		
		mapSenderContacts = new HashMap<String, Clazz>();
		
		mapSenderContacts.put("csdo:CommunicationChannelCode", new Clazz(
				"code"));
		
		mapSenderContacts.put("csdo:CommunicationChannelName", new Clazz(
				"name"));
		
		mapSenderContacts.put("csdo:CommunicationChannelId", new Clazz(
				"contact"));

		
		mapRecipient = new HashMap<String, Clazz>();

		mapRecipient.put("csdo:SubjectName", new Clazz(
				"recipientIdCard.FIO"));

		mapRecipient.put("csdo:SubjectBriefName", new Clazz(
				"recipient.name"));

		mapRecipient.put("csdo:TaxpayerId", new Clazz(
				"recipient.code"));

		mapRecipient.put("casdo:PersonId", new Clazz(
				"recipientIdCard.numberRB"));

		mapRecipient.put("casdo:EqualIndicator", new Clazz(
				"recipientDeclarantEqualFlag", Boolean.class));
		
		mapRecipient.put("casdo:ExchangePostOfficeCode", new Clazz(
				"recipient.postalCode"));
		

		mapRecipientIdCard = new HashMap<String, Clazz>();

		mapRecipientIdCard.put("csdo:DocKindName", new Clazz(
				"recipientIdentityCard.name"));

		mapRecipientIdCard.put("csdo:IdentityDocKindCode", new Clazz(
				"recipientIdentityCard.code"));

		mapRecipientIdCard.put("csdo:DocId", new Clazz(
				"recipientIdCard.number"));

		mapRecipientIdCard.put("csdo:DocCreationDate", new Clazz(
				"recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));


		mapRecipientAddress = new HashMap<String, Clazz>();

		mapRecipientAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"recipientOrgRegCountryCode.alpha2"));

		mapRecipientAddress.put("csdo:RegionName", new Clazz(
				"recipient.region"));

		mapRecipientAddress.put("csdo:DistrictName", new Clazz(
				"recipient.district"));

		mapRecipientAddress.put("csdo:CityName", new Clazz(
				"recipient.city"));
		
		mapRecipientAddress.put("csdo:StreetName", new Clazz(
				"recipient.streetHouse"));

		mapRecipientAddress.put("csdo:BuildingNumberId", new Clazz(
				"recipient.house"));
		
		mapRecipientAddress.put("csdo:RoomNumberId", new Clazz(
				"recipient.room"));

		mapRecipientAddress.put("csdo:PostCode", new Clazz(
				"recipient.postalCode"));

		
		mapRecipientIdCardAddress = new HashMap<String, Clazz>();

		mapRecipientIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"recipientIdCardRegCountry.alpha2"));

		mapRecipientIdCardAddress.put("csdo:RegionName", new Clazz(
				"recipientIdCard.region"));

		mapRecipientIdCardAddress.put("csdo:DistrictName", new Clazz(
				"recipientIdCard.district"));

		mapRecipientIdCardAddress.put("csdo:CityName", new Clazz(
				"recipientIdCard.city"));

		mapRecipientIdCardAddress.put("csdo:StreetName", new Clazz(
				"recipientIdCard.streetHouse"));

		mapRecipientIdCardAddress.put("csdo:BuildingNumberId", new Clazz(
				"recipientIdCard.house"));

		mapRecipientIdCardAddress.put("csdo:RoomNumberId", new Clazz(
				"recipientIdCard.room"));

		mapRecipientIdCardAddress.put("csdo:PostCode", new Clazz(
				"recipientIdCard.postalCode"));

		
		mapRecipientBranch = new HashMap<String, Clazz>();

		mapRecipientBranch.put("csdo:SubjectBriefName", new Clazz(
				"recipientBranch.name"));

		mapRecipientBranch.put("csdo:TaxpayerId", new Clazz(
				"recipientBranch.code"));

		mapRecipientBranch.put("csdo:UnifiedCountryCode", new Clazz(
				"recipientOrgBranchCountry.alpha2"));

		mapRecipientBranch.put("csdo:RegionName", new Clazz(
				"recipientBranch.region"));

		mapRecipientBranch.put("csdo:DistrictName", new Clazz(
				"recipientBranch.district"));

		mapRecipientBranch.put("csdo:CityName", new Clazz(
				"recipientBranch.city"));

		mapRecipientBranch.put("csdo:StreetName", new Clazz(
				"recipientBranch.streetHouse"));

		mapRecipientBranch.put("csdo:BuildingNumberId", new Clazz(
				"recipientBranch.house"));

		mapRecipientBranch.put("csdo:RoomNumberId", new Clazz(
				"recipientBranch.room"));

		mapRecipientBranch.put("csdo:PostCode", new Clazz(
				"recipientBranch.postalCode"));
		
		
		mapRecipientContacts = new HashMap<String, Clazz>();
		
		mapRecipientContacts.put("csdo:CommunicationChannelCode", new Clazz(
				"code"));
		
		mapRecipientContacts.put("csdo:CommunicationChannelName", new Clazz(
				"name"));
		
		mapRecipientContacts.put("csdo:CommunicationChannelId", new Clazz(
				"contact"));
		
		
		mapPayer = new HashMap<String, Clazz>();

		mapPayer.put("csdo:SubjectName", new Clazz(
				"payerIdCard.FIO"));

		mapPayer.put("csdo:SubjectBriefName", new Clazz(
				"payer.name"));

		mapPayer.put("csdo:TaxpayerId", new Clazz(
				"payer.code"));

		mapPayer.put("casdo:PersonId", new Clazz(
				"payerIdCard.numberRB"));

		mapPayer.put("casdo:EqualIndicator", new Clazz(
				"payerDeclarantEqualFlag", Boolean.class));
		
		mapPayer.put("casdo:ExchangePostOfficeCode", new Clazz(
				"payer.postalCode"));
		

		mapPayerIdCard = new HashMap<String, Clazz>();

		mapPayerIdCard.put("csdo:DocKindName", new Clazz(
				"payerIdentityCard.name"));

		mapPayerIdCard.put("csdo:DocId", new Clazz(
				"payerIdCard.number"));

		mapPayerIdCard.put("csdo:IdentityDocKindCode", new Clazz(
				"payerIdentityCard.code"));

		mapPayerIdCard.put("csdo:DocCreationDate", new Clazz(
				"payerIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));


		mapPayerAddress = new HashMap<String, Clazz>();

		mapPayerAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"payerOrgRegCountryCode.alpha2"));

		mapPayerAddress.put("csdo:RegionName", new Clazz(
				"payer.region"));

		mapPayerAddress.put("csdo:DistrictName", new Clazz(
				"payer.district"));

		mapPayerAddress.put("csdo:CityName", new Clazz(
				"payer.city"));
		
		mapPayerAddress.put("csdo:StreetName", new Clazz(
				"payer.streetHouse"));

		mapPayerAddress.put("csdo:BuildingNumberId", new Clazz(
				"payer.house"));
		
		mapPayerAddress.put("csdo:RoomNumberId", new Clazz(
				"payer.room"));

		mapPayerAddress.put("csdo:PostCode", new Clazz(
				"payer.postalCode"));

		
		mapPayerIdCardAddress = new HashMap<String, Clazz>();

		mapPayerIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"payerIdCardRegCountry.alpha2"));

		mapPayerIdCardAddress.put("csdo:RegionName", new Clazz(
				"payerIdCard.region"));

		mapPayerIdCardAddress.put("csdo:DistrictName", new Clazz(
				"payerIdCard.district"));

		mapPayerIdCardAddress.put("csdo:CityName", new Clazz(
				"payerIdCard.city"));

		mapPayerIdCardAddress.put("csdo:StreetName", new Clazz(
				"payerIdCard.streetHouse"));

		mapPayerIdCardAddress.put("csdo:BuildingNumberId", new Clazz(
				"payerIdCard.house"));

		mapPayerIdCardAddress.put("csdo:RoomNumberId", new Clazz(
				"payerIdCard.room"));

		mapPayerIdCardAddress.put("csdo:PostCode", new Clazz(
				"payerIdCard.postalCode"));

		
		mapPayerBranch = new HashMap<String, Clazz>();

		mapPayerBranch.put("csdo:SubjectBriefName", new Clazz(
				"payerBranch.name"));

		mapPayerBranch.put("csdo:TaxpayerId", new Clazz(
				"payerBranch.code"));

		mapPayerBranch.put("csdo:UnifiedCountryCode", new Clazz(
				"payerOrgBranchCountry.alpha2"));

		mapPayerBranch.put("csdo:RegionName", new Clazz(
				"payerBranch.region"));

		mapPayerBranch.put("csdo:DistrictName", new Clazz(
				"payerBranch.district"));

		mapPayerBranch.put("csdo:CityName", new Clazz(
				"payerBranch.city"));

		mapPayerBranch.put("csdo:StreetName", new Clazz(
				"payerBranch.streetHouse"));

		mapPayerBranch.put("csdo:BuildingNumberId", new Clazz(
				"payerBranch.house"));

		mapPayerBranch.put("csdo:RoomNumberId", new Clazz(
				"payerBranch.room"));

		mapPayerBranch.put("csdo:PostCode", new Clazz(
				"payerBranch.postalCode"));
		
		
		mapPayerContacts = new HashMap<String, Clazz>();
		
		mapPayerContacts.put("csdo:CommunicationChannelCode", new Clazz(
				"code"));
		
		mapPayerContacts.put("csdo:CommunicationChannelName", new Clazz(
				"name"));
		
		mapPayerContacts.put("csdo:CommunicationChannelId", new Clazz(
				"contact"));
		
		
		mapCustomCost = new HashMap<String, Clazz>();
		
		mapCustomCost.put("casdo:CAValueAmount", new Clazz(
				"totalCost", Double.class));
		
		// The currency path written here is passed to setCurrencyDigitCode when the root ends.
		mapCustomCost.put("currencyCode", new Clazz(
				"currency.alpha3"));
		
		// This is element text, not an attribute, although it sits in the same map as the currency
		// attributes.
		mapCustomCost.put("casdo:ExchangeRate", new Clazz(
				"currencyExchange.currency", Double.class));
		
		// The attribute holds a power-of-ten exponent and is stored as the resulting ratio. For
		// example, 3 is stored as 1000.
		mapCustomCost.put("scaleNumber", new Clazz(
				"currencyRatio", Integer.class));
		
		
		mapTotalAmount = new HashMap<String, Clazz>();
		
		mapTotalAmount.put("casdo:TotalAmount", new Clazz(
				"totalAmount", Double.class));
		
		mapTotalAmount.put("currencyCode", new Clazz(
				"currencyTotalAmount.alpha3"));
		
		
		mapCustomsValueAmount = new HashMap<String, Clazz>();
		
		mapCustomsValueAmount.put("casdo:CustomsValueAmount", new Clazz(
				"customCost", Double.class));
		
		mapCustomsValueAmount.put("currencyCode", new Clazz(
				"CustCostCurrencyCode.alpha3"));
		
		
		mapTotalCustomsValueAmount = new HashMap<String, Clazz>();
		
		mapTotalCustomsValueAmount.put("casdo:TotalCustomsValueAmount", new Clazz(
				"totalCustomCost", Double.class));
		
		mapTotalCustomsValueAmount.put("currencyCode", new Clazz(
				"currencyTotalCustomCost.alpha3"));
		
		
		mapOriginCountry = new HashMap<String, Clazz>();
		
		mapOriginCountry.put("casdo:CACountryCode", new Clazz(
				"originCountry.alpha2"));
		
		
		mapTransactionNature = new HashMap<String, Clazz>();
		
		mapTransactionNature.put("casdo:TransactionNatureCode", new Clazz(
				"dealOperation.code"));
		
		mapTransactionNature.put("casdo:TransactionFeatureCode", new Clazz(
				"DealFeature.code"));
		
		
		mapDeclarationConsignment = new HashMap<String, Clazz>();
		
		mapDeclarationConsignment.put("casdo:ContainerIndicator", new Clazz(
				"containerIndicator", Boolean.class));
		
		
		mapBorderTransport = new HashMap<String, Clazz>();
		
		mapBorderTransport.put("csdo:UnifiedTransportModeCode", new Clazz(
				"BorderTransport.code"));
		
		// Completed by setCountryDigitCode("BorderTransportNationality") at document end.
		mapBorderTransport.put("casdo:RegistrationNationalityCode", new Clazz(
				"BorderTransportNationality.alpha2"));
		
		mapBorderTransport.put("casdo:TransportMeansQuantity", new Clazz(
				"borderTransportMeansQuantity", Integer.class));
		
		
		mapTransportMeans = new HashMap<String, Clazz>();
		
		// Written on the DTBorderTransportMeans or DTDATransportMeans child when one was pushed.
		// For isDTIm declarations no child exists, and the value goes on the current instance.
		mapTransportMeans.put("csdo:TransportMeansRegId", new Clazz(
				"transportRecord.transportIdentifier"));
		
		// This is an attribute of csdo:TransportMeansRegId. Its numeric code is filled in when
		// that element ends.
		mapTransportMeans.put("countryCode", new Clazz(
				"transportMeansNationality.alpha2"));
		
		mapTransportMeans.put("csdo:VehicleId", new Clazz(
				"transportRecord.vin"));
		
		
		mapArrivalDeparture = new HashMap<String, Clazz>();
		
		mapArrivalDeparture.put("csdo:UnifiedTransportModeCode", new Clazz(
				"DATransport.code"));
		
		mapArrivalDeparture.put("casdo:RegistrationNationalityCode", new Clazz(
				"DATransportNationality.alpha2"));
		
		mapArrivalDeparture.put("casdo:TransportMeansQuantity", new Clazz(
				"transportMeansQuantity", Integer.class));
		
		
		mapBorderCustomsOffice = new HashMap<String, Clazz>();
		
		// These fields go on the DTBorderCustomsOffice child pushed when the office element opens.
		mapBorderCustomsOffice.put("csdo:CustomsOfficeCode", new Clazz(
				"customsOffice.code"));
		
		mapBorderCustomsOffice.put("csdo:UnifiedCountryCode", new Clazz(
				"customsCountry.alpha2"));
		
		
		mapGoodsLocation = new HashMap<String, Clazz>();
		
		// Written on the DTWareLocation child. csdo:CustomsOfficeCode here and in the border
		// office map writes the same path name, but on different children.
		mapGoodsLocation.put("casdo:GoodsLocationCode", new Clazz(
				"informationType.code"));
		
		mapGoodsLocation.put("csdo:CustomsOfficeCode", new Clazz(
				"customsOffice.code"));
		
		mapGoodsLocation.put("casdo:PlaceName", new Clazz(
				"locationName"));
		
		mapGoodsLocation.put("casdo:CustomsControlZoneId", new Clazz(
				"location.licenseNumber"));
		
		
		// Relative to the DTWareLocation child pushed when GoodsLocationDetails opens.
		mapGoodsLocationAddress = new HashMap<String, Clazz>();

		// Completed with code and short when the location's SubjectAddressDetails ends, while the
		// DTWareLocation child is still current.
		mapGoodsLocationAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"country.alpha2"));

		mapGoodsLocationAddress.put("csdo:RegionName", new Clazz(
				"region"));

		mapGoodsLocationAddress.put("csdo:CityName", new Clazz(
				"city"));

		mapGoodsLocationAddress.put("csdo:StreetName", new Clazz(
				"streetHouse"));

		mapGoodsLocationAddress.put("csdo:BuildingNumberId", new Clazz(
				"house"));

		mapGoodsLocationAddress.put("csdo:RoomNumberId", new Clazz(
				"room"));

		
		// Relative to the current ware child pushed for each DeclarationGoodsItemDetails.
		mapDeclarationGoodsItem = new HashMap<String, Clazz>();
		
		// Written on the ware, next to the wareIndex set when the item opened.
		mapDeclarationGoodsItem.put("casdo:ConsignmentItemOrdinal", new Clazz(
				"wareNum", Short.class));
		
		mapDeclarationGoodsItem.put("csdo:CommodityCode", new Clazz(
				"nomenclature.code"));
		
		// Only the item's first GoodsDescriptionText is written here on the ware. Later ones go to
		// DTWareDescription children under the same description path.
		mapDeclarationGoodsItem.put("casdo:GoodsDescriptionText", new Clazz(
				"description"));
		
		mapDeclarationGoodsItem.put("csdo:UnifiedGrossMassMeasure", new Clazz(
				"grossWeight", Double.class));
		
		mapDeclarationGoodsItem.put("csdo:UnifiedNetMassMeasure", new Clazz(
				"netWeight", Double.class));
		
		mapDeclarationGoodsItem.put("casdo:TotalGrossMassMeasure", new Clazz(
				"totalGrossWeight", Double.class));
		
		mapDeclarationGoodsItem.put("casdo:TotalNetMassMeasure", new Clazz(
				"totalNetWeight", Double.class));
		
		mapDeclarationGoodsItem.put("casdo:CIMSignCode", new Clazz(
				"CIMSign"));
		
		mapDeclarationGoodsItem.put("casdo:GoodsProhibitionFreeCode", new Clazz(
				"additionalSign"));
		
		mapDeclarationGoodsItem.put("casdo:IPOSignCode", new Clazz(
				"intellectPropertySign"));
		
		mapDeclarationGoodsItem.put("casdo:GoodsFeatureCode", new Clazz(
				"wareFeatures"));
		
		mapDeclarationGoodsItem.put("casdo:CommodityAddCode", new Clazz(
				"exactData.code"));
		
		mapDeclarationGoodsItem.put("casdo:LicenseGoodsKindCode", new Clazz(
				"licenseKindCode"));
		
		mapDeclarationGoodsItem.put("casdo:CleanNetMassMeasure", new Clazz(
				"netWeightNoPack", Double.class));
		
		// Inside a goods item this element gives the ware's invoiceCost. In the shipment outside
		// any item it matches mapCustomCost and gives totalCost.
		mapDeclarationGoodsItem.put("casdo:CAValueAmount", new Clazz(
				"invoiceCost", Double.class));
		
		// In the same way, casdo:CustomsValueAmount outside a goods item matches
		// mapCustomsValueAmount and goes to the shipment's customCost.
		mapDeclarationGoodsItem.put("casdo:CustomsValueAmount", new Clazz(
				"customCost", Double.class));
		
		mapDeclarationGoodsItem.put("casdo:StatisticValueAmount", new Clazz(
				"statisticCost", Double.class));
		
		mapDeclarationGoodsItem.put("casdo:ValuationMethodCode", new Clazz(
				"costMethod.code"));
		
		// Has no counterpart in the Us map, so utilization declarations do not read this element.
		mapDeclarationGoodsItem.put("casdo:GoodsTraceabilityCode", new Clazz(
				"goodsTraceabilityCode"));
		
		// Used instead of the map above when isUtilization is set.
		mapDeclarationGoodsItemUs = new HashMap<String, Clazz>();
		
		mapDeclarationGoodsItemUs.put("casdo:ConsignmentItemOrdinal", new Clazz(
				"wareNum", Short.class));
		
		mapDeclarationGoodsItemUs.put("csdo:CommodityCode", new Clazz(
				"nomenclature.code"));
		
		mapDeclarationGoodsItemUs.put("casdo:GoodsDescriptionText", new Clazz(
				"description"));
		
		mapDeclarationGoodsItemUs.put("csdo:UnifiedGrossMassMeasure", new Clazz(
				"grossWeight", Double.class));
		
		mapDeclarationGoodsItemUs.put("csdo:UnifiedNetMassMeasure", new Clazz(
				"netWeight", Double.class));
		
		mapDeclarationGoodsItemUs.put("casdo:CIMSignCode", new Clazz(
				"CIMSign"));
		
		mapDeclarationGoodsItemUs.put("casdo:GoodsProhibitionFreeCode", new Clazz(
				"additionalSign"));
		
		mapDeclarationGoodsItemUs.put("casdo:IPOSignCode", new Clazz(
				"intellectPropertySign"));
				
		mapDeclarationGoodsItemUs.put("casdo:GoodsFeatureCode", new Clazz(
				"transpCategory.code"));
		
		mapDeclarationGoodsItemUs.put("casdo:CommodityAddCode", new Clazz(
				"exactData.code"));
		
		mapDeclarationGoodsItemUs.put("casdo:CleanNetMassMeasure", new Clazz(
				"netWeightNoPack", Double.class));
		
		mapDeclarationGoodsItemUs.put("casdo:CAValueAmount", new Clazz(
				"invoiceCost", Double.class));
		
		mapDeclarationGoodsItemUs.put("casdo:CustomsValueAmount", new Clazz(
				"customCost", Double.class));
		
		mapDeclarationGoodsItemUs.put("casdo:StatisticValueAmount", new Clazz(
				"statisticCost", Double.class));
		
		mapDeclarationGoodsItemUs.put("casdo:ValuationMethodCode", new Clazz(
				"costMethod.code"));
		
		
		mapGoodsMeasure = new HashMap<String, Clazz>();
		
		// measurementUnitCode below is an attribute of this element. getAttribute saves it, and it
		// is written together with the quantity.
		mapGoodsMeasure.put("casdo:GoodsMeasure", new Clazz(
				"unitAmount", Double.class));
		
		mapGoodsMeasure.put("measurementUnitCode", new Clazz(
				"unitAdd.code"));
		
		mapGoodsMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"unitAdd.short"));
		
		
		// Maps 1 to 3 are chosen by the order of AddGoodsMeasureDetails elements through
		// getMapByNumber.
		mapAddGoodsMeasure1 = new HashMap<String, Clazz>();
		
		// Same keys as mapGoodsMeasure. The first additional measure of an item fills quantity and
		// unit.
		mapAddGoodsMeasure1.put("casdo:GoodsMeasure", new Clazz(
				"quantity", Double.class));
		
		mapAddGoodsMeasure1.put("measurementUnitCode", new Clazz(
				"unit.code"));
		
		mapAddGoodsMeasure1.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"unit.short"));
		
		
		mapAddGoodsMeasure2 = new HashMap<String, Clazz>();
		
		mapAddGoodsMeasure2.put("casdo:GoodsMeasure", new Clazz(
				"exciseQuantity", Double.class));
		
		mapAddGoodsMeasure2.put("measurementUnitCode", new Clazz(
				"unitExcise.code"));
		
		mapAddGoodsMeasure2.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"unitExcise.short"));
		
		
		mapAddGoodsMeasure3 = new HashMap<String, Clazz>();
		
		mapAddGoodsMeasure3.put("casdo:GoodsMeasure", new Clazz(
				"dueQuantity", Double.class));
		
		mapAddGoodsMeasure3.put("measurementUnitCode", new Clazz(
				"unitDue.code"));
		
		mapAddGoodsMeasure3.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"unitDue.short"));
		
		
		mapGoodsItemGroup = new HashMap<String, Clazz>();
		
		// Written on the DTWareGroupInformation child, one per GoodsItemGroupDetails in a
		// non-utilization declaration.
		mapGoodsItemGroup.put("casdo:GoodsDescriptionText", new Clazz(
				"description"));
		
		mapGoodsItemGroup.put("csdo:ObjectOrdinal", new Clazz(
				"positionNumber", Integer.class));
		
		
		mapCommodityDescription = new HashMap<String, Clazz>();

		// Commodity description keys are read only while a CommodityGroupItemDetails is open.
		mapCommodityDescription.put("casdo:ManufacturerName", new Clazz(
				"manufacturer"));

		mapCommodityDescription.put("casdo:TradeMarkName", new Clazz(
				"tradeMark"));

		mapCommodityDescription.put("csdo:ProductMarkName", new Clazz(
				"goodsMark"));

		mapCommodityDescription.put("csdo:ProductModelName", new Clazz(
				"goodsModel"));

		mapCommodityDescription.put("csdo:ProductId", new Clazz(
				"goodsMarking"));

		mapCommodityDescription.put("csdo:ProductSortName", new Clazz(
				"goodsSort"));

		mapCommodityDescription.put("casdo:StandardName", new Clazz(
				"goodsStandard"));

		mapCommodityDescription.put("csdo:ProductInstanceId", new Clazz(
				"serialNumber"));

		// The same csdo:ManufactureDate key under DTAutomobileDetails goes to yearBuiltSTR1
		// instead.
		mapCommodityDescription.put("csdo:ManufactureDate", new Clazz(
				"dateIssue", Date.class, "yyyy-MM-dd"));


		// Written after the commodity description lookup, so a manufacturer name given here
		// replaces one from casdo:ManufacturerName.
		mapManufacturerDetails = new HashMap<String, Clazz>();

		mapManufacturerDetails.put("csdo:SubjectBriefName", new Clazz(
				"manufacturer"));
		
		
		mapCommodityDescriptionUs = new HashMap<String, Clazz>();

		// For utilization declarations only these two commodity keys are read. They land on the
		// ware, because no group child is pushed.
		mapCommodityDescriptionUs.put("casdo:StandardName", new Clazz(
				"UTRate.standard"));
		
		mapCommodityDescriptionUs.put("csdo:ManufactureDate", new Clazz(
				"utAutoDateIssue", Date.class, "yyyy-MM-dd"));
		
		
		mapGoodsGroupMeasure = new HashMap<String, Clazz>();
		
		mapGoodsGroupMeasure.put("casdo:GoodsMeasure", new Clazz(
				"goodsQuantity", Double.class));
		
		mapGoodsGroupMeasure.put("measurementUnitCode", new Clazz(
				"MeasureUnitQualifierName.code"));
		
		mapGoodsGroupMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"MeasureUnitQualifierName.short"));

		
		mapDTAutomobile = new HashMap<String, Clazz>();

		mapDTAutomobile.put("csdo:VehicleId", new Clazz(
				"vin"));

		mapDTAutomobile.put("csdo:VehicleChassisId", new Clazz(
				"chassisNumber"));

		// A full yyyy-MM-dd date is stored in the property named yearBuiltSTR1.
		mapDTAutomobile.put("csdo:ManufactureDate", new Clazz(
				"yearBuiltSTR1", Date.class, "yyyy-MM-dd"));

		mapDTAutomobile.put("casdo:EngineVolumeMeasure", new Clazz(
				"EngineVolumeQuanity", Integer.class));

		
		mapDTAutomobileUs = new HashMap<String, Clazz>();

		// Written on the ware, since utilization declarations push no DTAutoInfo child.
		mapDTAutomobileUs.put("csdo:VehicleId", new Clazz(
				"utAutoVin"));
		
		
		mapVehicleModel = new HashMap<String, Clazz>();

		// VehicleModelDetails sits inside the automobile context. While it is open, endElement
		// reads the model maps instead of the automobile maps.
		mapVehicleModel.put("csdo:VehicleMakeName", new Clazz(
				"originalModel"));

		mapVehicleModel.put("casdo:VehicleModelName", new Clazz(
				"model"));

		
		mapVehicleModelUs = new HashMap<String, Clazz>();

		mapVehicleModelUs.put("csdo:VehicleMakeName", new Clazz(
				"utAutoMark"));

		mapVehicleModelUs.put("casdo:VehicleModelName", new Clazz(
				"utAutoModel"));

		
		mapIPObjectRegistryId = new HashMap<String, Clazz>();
		
		// Written on the DTWareIPO child pushed for each IPObjectRegistryIdDetails.
		mapIPObjectRegistryId.put("casdo:RegistryOwnerCode", new Clazz(
				"ipoRegistryType"));
		
		mapIPObjectRegistryId.put("csdo:UnifiedCountryCode", new Clazz(
				"ipoCountryCode.alpha2"));
		
		mapIPObjectRegistryId.put("casdo:IPObjectId", new Clazz(
				"ipoRegistrationNumber"));
		
		
		mapCargoPackagePallet = new HashMap<String, Clazz>();
		
		mapCargoPackagePallet.put("casdo:CargoQuantity", new Clazz(
				"pakageQuantity", Integer.class));
		
		mapCargoPackagePallet.put("casdo:CargoKindName", new Clazz(
				"rBCargoKind"));
		
		
		mapContainerList = new HashMap<String, Clazz>();
		
		mapContainerList.put("casdo:ContainerId", new Clazz(
				"containerIdentificaror"));
		
		
		mapExciseStamp = new HashMap<String, Clazz>();
		
		mapExciseStamp.put("casdo:ExciseStampQuantity", new Clazz(
				"exciseCount", Double.class));
		
		
		mapCIM = new HashMap<String, Clazz>();
		
		mapCIM.put("casdo:CIMMarkingCode", new Clazz(
				"CIMMarkingFlag"));
		
		mapCIM.put("casdo:CIMQuantity", new Clazz(
				"CIMQuantity", Integer.class));
		
		
		mapCIMList = new HashMap<String, Clazz>();
		
		mapCIMList.put("casdo:VisualIdentifierCIMId", new Clazz(
				"CIMID"));
		
		
		mapCIMRange = new HashMap<String, Clazz>();
		
		mapCIMRange.put("casdo:FirstVisualIdentifierCIMId", new Clazz(
				"firstCIMID"));
		
		mapCIMRange.put("casdo:LastVisualIdentifierCIMId", new Clazz(
				"lastCIMID"));
		
		
		mapPeriodDate = new HashMap<String, Clazz>();
		
		mapPeriodDate.put("csdo:StartDate", new Clazz(
				"DelivTimeDate", Date.class, "yyyy-MM-dd"));
		
		mapPeriodDate.put("csdo:EndDate", new Clazz(
				"DelivTimeENDDate", Date.class, "yyyy-MM-dd"));
		
		
		mapPipelineGoods = new HashMap<String, Clazz>();
		
		mapPipelineGoods.put("casdo:PlaceName", new Clazz(
				"OilField"));
		
		
		mapGoodsItemProcessing = new HashMap<String, Clazz>();
		
		// Each text here is written on the child its own element pushed in startElement, and that
		// child is popped once the text is set.
		mapGoodsItemProcessing.put("casdo:RateOfYieldText", new Clazz(
				"outputRate"));
		
		mapGoodsItemProcessing.put("casdo:GoodsIdentificationMethodText", new Clazz(
				"idMethodType"));
		
		mapGoodsItemProcessing.put("casdo:GoodsSubstituteText", new Clazz(
				"Substitute"));
		
		
		mapProcessingDocument = new HashMap<String, Clazz>();

		mapProcessingDocument.put("csdo:DocId", new Clazz(
				"processingDocNumber"));

		mapProcessingDocument.put("csdo:DocCreationDate", new Clazz(
				"processingDocDate", Date.class, "yyyy-MM-dd"));

		
		mapProcessingSubject = new HashMap<String, Clazz>();

		// Processing subject paths are written on the ware, because no child is pushed for the
		// processing subject.
		mapProcessingSubject.put("csdo:SubjectName", new Clazz(
				"processingOrgIdCard.FIO"));

		mapProcessingSubject.put("csdo:SubjectBriefName", new Clazz(
				"processingOrg.name"));

		mapProcessingSubject.put("csdo:TaxpayerId", new Clazz(
				"processingOrg.code"));

		mapProcessingSubject.put("casdo:PersonId", new Clazz(
				"processingOrgIdCard.numberRB"));

		
		mapProcessingSubjectIdCard = new HashMap<String, Clazz>();

		mapProcessingSubjectIdCard.put("csdo:DocId", new Clazz(
				"processingOrgIdCard.number"));

		mapProcessingSubjectIdCard.put("csdo:DocCreationDate", new Clazz(
				"processingOrgIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));

		
		mapProcessingSubjectAddress = new HashMap<String, Clazz>();

		// Code and short for this country are filled when GoodsItemProcessingDetails ends.
		mapProcessingSubjectAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"ProcessingOrgCountryCode.alpha2"));

		mapProcessingSubjectAddress.put("csdo:RegionName", new Clazz(
				"processingOrg.region"));

		mapProcessingSubjectAddress.put("csdo:CityName", new Clazz(
				"processingOrg.city"));

		mapProcessingSubjectAddress.put("csdo:StreetName", new Clazz(
				"processingOrg.streetHouse"));

		mapProcessingSubjectAddress.put("csdo:BuildingNumberId", new Clazz(
				"processingOrg.house"));

		mapProcessingSubjectAddress.put("csdo:RoomNumberId", new Clazz(
				"processingOrg.room"));

		mapProcessingSubjectAddress.put("csdo:PostCode", new Clazz(
				"processingOrg.postalCode"));

		
		mapProcessingPlace = new HashMap<String, Clazz>();

		mapProcessingPlace.put("casdo:PlaceName", new Clazz(
				"processingPlace"));

		
		mapProcessingPlaceAddress = new HashMap<String, Clazz>();
		
		// Also completed at the end of GoodsItemProcessingDetails, together with the subject's
		// country.
		mapProcessingPlaceAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"ProcessingPlCountry.alpha2"));

		mapProcessingPlaceAddress.put("csdo:RegionName", new Clazz(
				"prcPlRegion"));

		mapProcessingPlaceAddress.put("csdo:CityName", new Clazz(
				"prcPlCity"));
		
		mapProcessingPlaceAddress.put("csdo:StreetName", new Clazz(
				"prcPlStreetHouse"));

		mapProcessingPlaceAddress.put("csdo:BuildingNumberId", new Clazz(
				"prcPlHouse"));
		
		mapProcessingPlaceAddress.put("csdo:RoomNumberId", new Clazz(
				"prcPlRoomNumber"));

		mapProcessingPlaceAddress.put("csdo:PostCode", new Clazz(
				"prcPlPostalCode"));
		
		
		// Chosen by processing kind code: 2 and 3 write to the waste or remainder child. Kind 1
		// also uses map 2, but only its description reaches a child.
		mapProcessingProduct2 = new HashMap<String, Clazz>();

		mapProcessingProduct2.put("csdo:CommodityCode", new Clazz(
				"nomenclature.code"));
		
		mapProcessingProduct2.put("casdo:GoodsDescriptionText", new Clazz(
				"description"));
		
		mapProcessingProduct2.put("casdo:GoodsMeasure", new Clazz(
				"wareQuantity", Double.class));
		
		mapProcessingProduct2.put("measurementUnitCode", new Clazz(
				"MeasureUnitQualifierCode.code"));
		
		mapProcessingProduct2.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"MeasureUnitQualifierCode.short"));
		
		
		mapProcessingProduct3 = new HashMap<String, Clazz>();

		mapProcessingProduct3.put("csdo:CommodityCode", new Clazz(
				"nomenclature.code"));
		
		mapProcessingProduct3.put("casdo:GoodsDescriptionText", new Clazz(
				"description"));
		
		mapProcessingProduct3.put("casdo:GoodsMeasure", new Clazz(
				"wareQuantity", Double.class));
		
		mapProcessingProduct3.put("measurementUnitCode", new Clazz(
				"MeasureUnitQualifierCode.code"));
		
		mapProcessingProduct3.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"MeasureUnitQualifierCode.short"));
		
		
		mapDeliveryTermsWare = new HashMap<String, Clazz>();
		
		// Same keys and paths as mapDeliveryTerms, but written while the ware is current.
		mapDeliveryTermsWare.put("casdo:DeliveryTermsCode", new Clazz(
				"deliveryTerms.code"));
		
		mapDeliveryTermsWare.put("casdo:PlaceName", new Clazz(
				"deliveryPlace"));
		
		mapDeliveryTermsWare.put("casdo:DeliveryKindCode", new Clazz(
				"deliveryTermsRB.code"));
		
		
		mapPreferenceOriginCountryWare = new HashMap<String, Clazz>();
		
		// Its code and short are filled when a cacdo:PreferenceDetails ends, from the alpha2 on
		// the instance that is current then.
		mapPreferenceOriginCountryWare.put("casdo:CACountryCode", new Clazz(
				"preferenceCountry.alpha2"));
		
		
		mapOriginCountryWare = new HashMap<String, Clazz>();
		
		// Completed with setCountryDigitCode("country") when the item-level OriginCountryDetails
		// ends.
		mapOriginCountryWare.put("casdo:CACountryCode", new Clazz(
				"country.alpha2"));
		
		
		mapPreference = new HashMap<String, Clazz>();
	
		// The four preference codes go to four numbered privilege properties on the ware.
		mapPreference.put("casdo:CustomsClearanceChargesPrefCode", new Clazz(
				"privilege1.code"));

		mapPreference.put("casdo:CustomsDutyPrefCode", new Clazz(
				"privilege2.code"));

		mapPreference.put("casdo:ExcisePrefCode", new Clazz(
				"privilege3.code"));

		mapPreference.put("casdo:VATPrefCode", new Clazz(
				"privilege4.code"));
		
		
		mapCustomsProcedure = new HashMap<String, Clazz>();
		
		mapCustomsProcedure.put("casdo:CustomsProcedureCode", new Clazz(
				"MainCustomsModeCode.code"));
		
		mapCustomsProcedure.put("casdo:PreviousCustomsProcedureModeCode", new Clazz(
				"PrecedingCustomsModeCode.code"));
		
		mapCustomsProcedure.put("casdo:GoodsMoveFeatureCode", new Clazz(
				"WareTransferFeature.code"));
		
		
		// Chosen by the count of closed quota reminders through getQuotaMapByNumber.
		mapQuotaMeasureReminder1 = new HashMap<String, Clazz>();
		
		// Same keys as the additional measures. With countQuotaMeasure at 1 they fill
		// quotaQuantity; at 2 the second map fills quotaQuantity2.
		mapQuotaMeasureReminder1.put("casdo:GoodsMeasure", new Clazz(
				"quotaQuantity", Double.class));
		
		mapQuotaMeasureReminder1.put("measurementUnitCode", new Clazz(
				"QuotaMeasureUnitQualifierCode.code"));
		
		mapQuotaMeasureReminder1.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"QuotaMeasureUnitQualifierCode.short"));
		
		
		mapQuotaMeasureReminder2 = new HashMap<String, Clazz>();
		
		mapQuotaMeasureReminder2.put("casdo:GoodsMeasure", new Clazz(
				"quotaQuantity2", Double.class));
		
		mapQuotaMeasureReminder2.put("measurementUnitCode", new Clazz(
				"QuotaMeasureUnitQualifierCode2.code"));
		
		mapQuotaMeasureReminder2.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"QuotaMeasureUnitQualifierCode2.short"));
		
		
		mapPrecedingDoc = new HashMap<String, Clazz>();
		
		mapPrecedingDoc.put("casdo:LineId", new Clazz(
				"precedingDocumentNumber"));
		
		mapPrecedingDoc.put("csdo:DocKindCode", new Clazz(
				"modeCode.code"));
		
		mapPrecedingDoc.put("csdo:DocName", new Clazz(
				"precedingDocumentName"));
		
		// Kept as text, unlike casdo:ConsignmentItemOrdinal in the goods item map, which is
		// converted to Short.
		mapPrecedingDoc.put("casdo:ConsignmentItemOrdinal", new Clazz(
				"precedingDocumentWareNumber"));
		
		
		mapPrecedingGoods = new HashMap<String, Clazz>();
		
		// Written on the DTPrecedingDocument child while PrecedingGoodsDetails is open.
		mapPrecedingGoods.put("csdo:UnifiedNetMassMeasure", new Clazz(
				"netWeightQuantity", Double.class));
		
		mapPrecedingGoods.put("casdo:GoodsMeasure", new Clazz(
				"goodsQuantity", Double.class));
		
		mapPrecedingGoods.put("measurementUnitCode", new Clazz(
				"SupplMeasureUnitQualifier.code"));
		
		mapPrecedingGoods.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"SupplMeasureUnitQualifier.short"));
		
		
		mapPresentedDoc = new HashMap<String, Clazz>();
		 
		mapPresentedDoc.put("csdo:DocKindCode", new Clazz(
				"PrDocumentModeCode.code"));
		 
		mapPresentedDoc.put("csdo:DocName", new Clazz(
				"prDocumentName"));
		 
		mapPresentedDoc.put("csdo:DocId", new Clazz(
				"prDocumentNumber"));

		mapPresentedDoc.put("csdo:DocCreationDate", new Clazz(
				"prDocumentDate", Date.class, "yyyy-MM-dd"));

		mapPresentedDoc.put("csdo:DocStartDate", new Clazz(
				"prDocumentDateOn", Date.class, "yyyy-MM-dd"));

		mapPresentedDoc.put("csdo:DocValidityDate", new Clazz(
				"prDocumentDateOff", Date.class, "yyyy-MM-dd"));
		 
		mapPresentedDoc.put("csdo:UnifiedCountryCode", new Clazz(
				"countryCode.alpha2"));
		
		mapPresentedDoc.put("casdo:CustomsTaxModeCode", new Clazz(
				"customsPaymentModeCodeType.code"));
		
		mapPresentedDoc.put("csdo:EventDate", new Clazz(
				"temporaryImportDate", Date.class, "yyyy-MM-dd"));
		
		// Converted to Integer before it is written on the DTPresentedDocument child.
		mapPresentedDoc.put("casdo:TemporaryImportKindCode", new Clazz(
				"temporaryImportCode", Integer.class));
		
		// This value is split into three properties in endElement instead of being stored as is.
		mapPresentedDoc.put("casdo:DocAddInfoCode", new Clazz(
				"prefDocId"));
		
		mapPresentedDoc.put("csdo:CustomsOfficeCode", new Clazz(
				"customsOffice.code"));
		
		mapPresentedDoc.put("casdo:CAValueAmount", new Clazz(
				"processingGoodsCost", Double.class));
		
		// Converted to Integer. The same key in the goods item and preceding document maps goes to
		// other paths.
		mapPresentedDoc.put("casdo:ConsignmentItemOrdinal", new Clazz(
				"goodsNumericLic", Integer.class));
		
		mapPresentedDoc.put("casdo:LicenseAnnexOrdinal", new Clazz(
				"appNumber", Integer.class));
		
		
		mapDocumentPresenting = new HashMap<String, Clazz>();
	 
		// Written on the DTPresentedDocument child while DocumentPresentingDetails is open.
		mapDocumentPresenting.put("casdo:DocPresentKindCode", new Clazz(
				"providingIndicationMark", Integer.class));
	 
		mapDocumentPresenting.put("casdo:DocPresentDate", new Clazz(
				"presentingLackingDate", Date.class, "yyyy-MM-dd"));
	 
		mapDocumentPresenting.put("casdo:PrecedingDocId", new Clazz(
				"custDocRegNumber"));

		mapDocumentPresenting.put("csdo:DocCreationDate", new Clazz(
				"custDocRegNumberDate", Date.class, "yyyy-MM-dd"));
		
		
		mapGoodsItemPayment = new HashMap<String, Clazz>();
		
		// Written on the payments child pushed for each CustomsPaymentDetails.
		mapGoodsItemPayment.put("casdo:CustomsTaxModeCode", new Clazz(
				"mode.code"));
		
		mapGoodsItemPayment.put("casdo:TaxBaseMeasure", new Clazz(
				"basis", Double.class));
		
		// The N3 currency code is written directly to a code path, with no alpha lookup at
		// document end.
		mapGoodsItemPayment.put("csdo:UnifiedCurrencyN3Code", new Clazz(
				"TaxBaseCurrencyCode.code"));
		
		mapGoodsItemPayment.put("csdo:UnifiedMeasurementUnitCode", new Clazz(
				"rateTNVEDQualifierCode.code"));
		
		mapGoodsItemPayment.put("casdo:DutyTaxFeeRateDate", new Clazz(
				"rateUseDate", Date.class, "yyyy-MM-dd"));
		
		mapGoodsItemPayment.put("casdo:CustomsTaxPaymentFeatureCode", new Clazz(
				"featureCode.code"));
		
		mapGoodsItemPayment.put("casdo:CAPaymentNAmount", new Clazz(
				"paymentSum", Double.class));
		
		// This currencyCode is an attribute of the payment amount, saved by getAttribute and
		// written at that element's end tag.
		mapGoodsItemPayment.put("currencyCode", new Clazz(
				"PaymentCurrencyCode.code"));
		
		// Both elements write lineNumber, so if both are present the later one in the document
		// wins.
		mapGoodsItemPayment.put("casdo:ReferenceConsignmentItemOrdinal", new Clazz(
				"lineNumber", Integer.class));
		
		mapGoodsItemPayment.put("casdo:ReferenceLineId", new Clazz(
				"lineNumber", Integer.class));
		
		
		mapEffectiveCustomsRate = new HashMap<String, Clazz>();
		
		// The rate kind code is kept as text in unit.
		mapEffectiveCustomsRate.put("casdo:DutyTaxFeeRateKindCode", new Clazz(
				"unit"));
		
		mapEffectiveCustomsRate.put("casdo:DutyTaxFeeRateValue", new Clazz(
				"rate", Double.class));
		
		mapEffectiveCustomsRate.put("csdo:UnifiedCurrencyN3Code", new Clazz(
				"currency.code"));
		
		// The count properties are converted to Integer; the rate above is converted to Double.
		mapEffectiveCustomsRate.put("csdo:DayQuantity", new Clazz(
				"numberDays", Integer.class));
		
		mapEffectiveCustomsRate.put("casdo:StageQuantity", new Clazz(
				"numberStages", Integer.class));
		
		mapEffectiveCustomsRate.put("csdo:MonthQuantity", new Clazz(
				"numberMonths", Integer.class));
		
		
		mapGoodsControlMeasure = new HashMap<String, Clazz>();
		
		// Control measure quantities are written on the ware under the STZ names.
		mapGoodsControlMeasure.put("casdo:GoodsMeasure", new Clazz(
				"STZQuantity", Double.class));
		
		mapGoodsControlMeasure.put("measurementUnitCode", new Clazz(
				"unitSTZ.code"));
		
		mapGoodsControlMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"unitSTZ.short"));
		
		
		mapGoodsTraceabilityMeasure = new HashMap<String, Clazz>();
		
		mapGoodsTraceabilityMeasure.put("casdo:GoodsMeasure", new Clazz(
				"traceabilityQuantity", Double.class));
		
		mapGoodsTraceabilityMeasure.put("measurementUnitCode", new Clazz(
				"unitTraceability.code"));
		
		mapGoodsTraceabilityMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz(
				"unitTraceability.short"));
		
		
		mapFactPayment = new HashMap<String, Clazz>();
		
		// Written on the calculationDetalis child pushed for each fact payment.
		mapFactPayment.put("casdo:CustomsTaxModeCode", new Clazz(
				"payment.code"));
		
		mapFactPayment.put("casdo:CAPaymentNAmount", new Clazz(
				"sum", Double.class));
		
		mapFactPayment.put("currencyCode", new Clazz(
				"currency.code"));
		
		// The payment method code lands in mode.code, while the tax mode code above goes to
		// payment.code.
		mapFactPayment.put("casdo:CustomsTaxPaymentMethodCode", new Clazz(
				"mode.code"));
		
		
		mapPaymentDoc = new HashMap<String, Clazz>();
		
		// Inside PaymentDocDetails these keys override mapFactPayment, on the same
		// calculationDetalis child.
		mapPaymentDoc.put("csdo:DocId", new Clazz(
				"numberDoc"));
		
		mapPaymentDoc.put("csdo:DocCreationDate", new Clazz(
				"docDate", Date.class, "yyyy-MM-dd"));
		
		mapPaymentDoc.put("csdo:TaxpayerId", new Clazz(
				"unp.code"));
		
		mapPaymentDoc.put("casdo:PersonId", new Clazz(
				"idNumberFL"));
		
		
		mapDefferedPayment = new HashMap<String, Clazz>();
		
		mapDefferedPayment.put("casdo:CustomsTaxModeCode", new Clazz(
				"PaymentMode.code"));
		
		// Outside a payment schedule csdo:EndDate gives DelayDate. Inside PaymentSheduleDetails
		// the schedule map gives DelayDocumentDate instead.
		mapDefferedPayment.put("csdo:EndDate", new Clazz(
				"DelayDate", Date.class, "yyyy-MM-dd"));
		
		
		mapPaymentScheduled = new HashMap<String, Clazz>();
		
		mapPaymentScheduled.put("csdo:ObjectOrdinal", new Clazz(
				"stageNumber", Integer.class));
		
		mapPaymentScheduled.put("csdo:EndDate", new Clazz(
				"DelayDocumentDate", Date.class, "yyyy-MM-dd"));
		
		
		mapPaymentGuarantee = new HashMap<String, Clazz>();
		
		// Written on the DTGuarantee child.
		mapPaymentGuarantee.put("casdo:PaymentGuaranteeMethodCode", new Clazz(
				"PaymentWay.code"));
		
		mapPaymentGuarantee.put("casdo:GuaranteeAmount", new Clazz(
				"guaranteeAmount", Double.class));
		
		mapPaymentGuarantee.put("csdo:DocId", new Clazz(
				"guaranteeDocumentNumber"));
		
		mapPaymentGuarantee.put("csdo:DocCreationDate", new Clazz(
				"guaranteeDocumentDate", Date.class, "yyyy-MM-dd"));
		
		mapPaymentGuarantee.put("csdo:TaxpayerId", new Clazz(
				"guaranteeUNP"));
		
		mapPaymentGuarantee.put("csdo:BankId", new Clazz(
				"bank.code"));
		
		
		mapSignatoryRepresentative = new HashMap<String, Clazz>();
		
		// Written on the current instance, because no child is pushed for the signatory
		// representative.
		mapSignatoryRepresentative.put("casdo:RegistrationNumberId", new Clazz(
				"fillerDTCertificateNumber.licenseNumber"));
		
		mapSignatoryRepresentative.put("csdo:DocId", new Clazz(
				"fillerDTContractNumber"));
		
		mapSignatoryRepresentative.put("csdo:DocCreationDate", new Clazz(
				"fillerDTContractDate", Date.class, "yyyy-MM-dd"));
		
		
		mapSignatoryPerson = new HashMap<String, Clazz>();
		
		// The filler.* paths are shared by the signatory person, signing and power of attorney
		// maps, which all fill the same filler component.
		mapSignatoryPerson.put("csdo:DocId", new Clazz(
				"filler.number"));
		
		mapSignatoryPerson.put("csdo:DocCreationDate", new Clazz(
				"filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
		
		mapSignatoryPerson.put("casdo:QualificationCertificateId", new Clazz(
				"filler.certificateNumber"));
		
		mapSignatoryPerson.put("csdo:IdentityDocKindCode", new Clazz(
				"fillerIdentityCard.code"));
		
		// Completed with code and short at the end of gd:GoodsDeclaration.
		mapSignatoryPerson.put("csdo:UnifiedCountryCode", new Clazz(
				"fillerIdentityCardCountry.alpha2"));
		
		mapSignatoryPerson.put("csdo:DocValidityDate", new Clazz(
				"filler.dateOfGrantOff", Date.class, "yyyy-MM-dd"));
		
		
		mapSigning = new HashMap<String, Clazz>();
		
		mapSigning.put("csdo:FirstName", new Clazz(
				"filler.name"));
		
		mapSigning.put("csdo:MiddleName", new Clazz(
				"filler.middleName"));
		
		mapSigning.put("csdo:LastName", new Clazz(
				"filler.surname"));
		
		mapSigning.put("csdo:PositionName", new Clazz(
				"filler.position"));
		
		
		mapSigningCommunication = new HashMap<String, Clazz>();
		
		// Bare paths, written on the contact row pushed when the signing communication starts.
		mapSigningCommunication.put("csdo:CommunicationChannelCode", new Clazz(
				"code"));
		
		mapSigningCommunication.put("csdo:CommunicationChannelName", new Clazz(
				"name"));
		
		mapSigningCommunication.put("csdo:CommunicationChannelId", new Clazz(
				"contact"));
		
		
		mapPowerOfAttorney = new HashMap<String, Clazz>();
		
		// Power of attorney number and dates use the same filler.* prefix as the signing person's
		// fields.
		mapPowerOfAttorney.put("csdo:DocId", new Clazz(
				"filler.prDocNumber"));
		
		mapPowerOfAttorney.put("csdo:DocCreationDate", new Clazz(
				"filler.prDocDate", Date.class, "yyyy-MM-dd"));
		
		mapPowerOfAttorney.put("csdo:DocValidityDate", new Clazz(
				"filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
		
		
	}

	/**
	 * Each flag is true between the start and end tag of the XML element it stands for. Branches
	 * test them in a fixed order, so more specific contexts must be checked before their parents.
	 */
	boolean isDeclaration;
	
	/**
	 * Together with isAddress, chooses between the declarant's organisation address map and its
	 * identity-card address map.
	 */
	boolean isDeclarantAddress;
	
	boolean isDeclarantIdCardAddress;
	
	/**
	 * Set and cleared by each party CommunicationDetails. endElement tests it after address,
	 * identity document and branch, so those contexts win if they are open too.
	 */
	boolean isContacts;
	
	/**
	 * Read only inside the declarant, for the registration document lookup.
	 */
	boolean isUeo;

	/**
	 * Gates every shipment-level buffer and lookup. The party, signatory and declaration-level
	 * branches are tested separately from it.
	 */
	boolean isGoodsShipment;
	
	boolean isDepartureCountry;
	
	boolean isDestinationCountry;
	
	boolean isTradeCountry;

	boolean isDeliveryTerms;
	
	boolean isInvoiceValue;
	
	boolean isSenderAddress;
	
	boolean isSenderIdCard;
	
	boolean isSenderIdCardAddress;
	
	boolean isRecipientAddress;
	
	boolean isRecipientIdCard;
	
	boolean isRecipientIdCardAddress;
	
	boolean isPayerAddress;
	
	boolean isPayerIdCard;
	
	boolean isPayerIdCardAddress;
	
	boolean isCustomCost;
	
	/**
	 * One-shot like isCustomCost, and paired with mapTotalAmount.
	 */
	boolean isTotalCost;
	
	boolean isCustomsValueAmount;
	
	boolean isTotalCustomsValueAmount;
	
	boolean isOriginCountry;
	
	boolean isTransactionNature;
	
	boolean isDeclarationConsignment;
	
	boolean isBorderTransport;
	
	/**
	 * Set by any TransportMeansRegistrationIdDetails in the shipment. Under border transport or
	 * arrival-departure, its keys override the enclosing transport map.
	 */
	boolean isTransportMeans;
	
	boolean isArrivalDeparture;
	
	boolean isBorderCustomsOffice;
	
	boolean isGoodsLocation;
	
	boolean isGoodsLocationAddress;
	
	/**
	 * True while a goods item is open and its ware is current. Several shipment-level branches
	 * test its negation so that shared element names reach the ware maps instead.
	 */
	boolean isDeclarationGoodsItem;

	/**
	 * Set only for the second and later descriptions of an item. The tail of endElement clears it
	 * in the same step that pops the child.
	 */
	boolean isGoodsDescription;
	
	/**
	 * Counts GoodsDescriptionText elements of the current goods item outside groups and processing
	 * products. Values above 1 mean the text goes into a DTWareDescription child.
	 */
	short countGoodsDescription=0;
	
	/**
	 * Left false for measures inside commodity group items and preceding goods. When it is set, it
	 * outranks every other goods-item map in endElement.
	 */
	boolean isGoodsMeasure;
	
	boolean isAddGoodsMeasure;
	
	/**
	 * Incremented on each AddGoodsMeasureDetails outside a quota reminder. Read by getMapByNumber.
	 * Values other than 1 to 3 fall back to the first map.
	 */
	short countAddGoodsMeasure=0;
	
	boolean isCommodityGroupItem;
	
	boolean isGoodsItemGroup;

	/**
	 * Cleared only when CommodityGroupItemDetails ends. Once a group measure has started, it
	 * outranks the commodity description and manufacturer maps for the rest of that item.
	 */
	boolean isGoodsGroupMeasure;
	
	/**
	 * Set when the manufacturer's SubjectBriefName starts inside a group, and cleared when
	 * ManufacturerDetails ends.
	 */
	boolean isManufacturerDetails;
	
	boolean isDTAutomobile;
	
	boolean isVehicleModel;
	
	boolean isIPObjectRegistryId;

	boolean isCargoPackagePallet;
	
	boolean isContainerList;
	
	boolean isExciseStamp;
	
	boolean isCIM;
	
	boolean isCIMList;
	
	boolean isCIMRange;
	
	boolean isPeriodDate;
	
	boolean isPipelineGoods;
	
	boolean isGoodsItemProcessing;
	
	boolean isRateOfYieldText;
	
	boolean isGoodsIdentificationMethodText;
	
	boolean isGoodsSubstituteText;
	
	boolean isProcessingDocument;
	
	boolean isProcessingSubject;
	
	boolean isProcessingSubjectIdCard;

	boolean isProcessingSubjectAddress;
	
	boolean isProcessingPlace;
	
	boolean isProcessingPlaceAddress;
	
	/**
	 * Tested last among the processing sub-contexts in both methods, so an open document, subject
	 * or place flag outranks it.
	 */
	boolean isProcessingProduct;
	
	/**
	 * Starts at 1 and is overwritten by each casdo:ProcessingProductKindCode. It is not reset when
	 * a product closes, so a later product without a kind code inherits the previous kind.
	 */
	int processingKindCode=1;
	
	boolean isDeliveryTermsWare;
	
	boolean isOriginCountryWare;
	
	boolean isPreferenceCountryWare;
	
	boolean isPreference;
	
	boolean isCustomsProcedure;
	
	/**
	 * While set, an AddGoodsMeasureDetails inside the reminder neither sets isAddGoodsMeasure nor
	 * advances countAddGoodsMeasure.
	 */
	boolean isQuotaMeasureReminder;
	
	/**
	 * Starts at 1 and grows at each QuotaMeasureReminderDetails end. Read by getQuotaMapByNumber:
	 * 1 gives quotaQuantity, 2 gives quotaQuantity2, and anything higher falls back to 1.
	 */
	int countQuotaMeasure=1;
	
	boolean isPrecedingDoc;
	
	boolean isPrecedingGoods;
	
	boolean isPresentedDoc;
	
	/**
	 * Separates the DocumentPresentingDetails sub-block from the rest of the presented document.
	 * It is cleared by its own end tag and by the end of PresentedDocDetails.
	 */
	boolean isPresentedDocDetails;
	
	boolean isCustomsPayment;
	
	boolean isEffectiveCustomsRate;
	
	boolean isGoodsControlMeasure;
	
	boolean isGoodsTraceabilityMeasure;
	
	boolean isFactPayment;
	
	boolean isPaymentDoc;
	
	boolean isDefferedPayment;

	boolean isPaymentScheduled;
	
	boolean isPaymentGuarantee;
	
	boolean isSignatoryRepresentative;
	
	boolean isSignatoryPerson;
	
	boolean isSigning;
	
	boolean isSigningCommunication;
	
	boolean isPowerOfAttorney;

	/**
	 * Set by getAttribute when mapped attributes are pending for the element being read. Cleared
	 * once they are written.
	 */
	boolean haveAttribute;
	
	/**
	 * Attribute values waiting to be written together with the text of the element that carried
	 * them.
	 */
	Map<Clazz, StringBuffer> mapAttr;
	
	/**
	 * Target collection for the next communication element. Set when a party opens, and by the
	 * signing communication branch.
	 */
	String contactListName;
	
	/**
	 * The declaration instance starts as current and is pushed as the bottom node. Mapping sets
	 * push children above it and removeLast returns to it.
	 */
	public HandlerForNewScheme(Context ctx, Instance i) {
		super(ctx, i);
		decl = i;
		currentInstance = decl;
		
		nodes.add(currentInstance);
		// The root is stored before any child is attached to it.
		currentInstance.store();
		this.ctx = ctx;
		
		// The two flags are fixed per declaration type and choose between mapping variants, such
		// as transport means children and the Us maps.
		isDTIm = Util.instanceOf(i, "DTCommonImport") || Util.instanceOf(i, "DTEDCommonImport");
		isUtilization = Util.instanceOf(i, "DTUtilization") || Util.instanceOf(i, "DTUS");
	}

	/**
	 * A buffer left from an element that resolved to no Clazz is simply replaced here, because
	 * endElement clears curBuf only after a successful write.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) throws SAXException {

		// The first block only decides whether to start collecting text for this element. It runs
		// before the flags below are updated, so an element that opens a new context is checked
		// against the outer context's maps, never its own.
		if(isDeclaration && !isDeclarant && !isGoodsShipment && !isSignatoryRepresentative && !isSignatoryPerson){
			// Declaration-level fields carry no mapped attributes, so only the buffer is opened.
			if (mapDeclaration.containsKey(qualifiedName))
				curBuf = new StringBuffer();
		} else if (isDeclarant) {
			// A key that is in several party maps only needs to match one of them here. endElement
			// later decides which map supplies its path.
			if (mapDeclarant.containsKey(qualifiedName))
				curBuf = new StringBuffer();
			else if(mapDeclarantIdCard.containsKey(qualifiedName))
				curBuf = new StringBuffer();
			else if(mapDeclarantAddress.containsKey(qualifiedName))
				curBuf = new StringBuffer();
			else if(mapDeclarantIdCardAddress.containsKey(qualifiedName))
				curBuf = new StringBuffer();
			else if(mapDeclarantBranch.containsKey(qualifiedName))
				curBuf = new StringBuffer();
			else if(mapDeclarantContacts.containsKey(qualifiedName))
				curBuf = new StringBuffer();
			else if(mapRegisterDocumentId.containsKey(qualifiedName))
				curBuf = new StringBuffer();
		} else if(isGoodsShipment){
			// The three country contexts are checked before delivery terms and the parties, so
			// their keys are tested first.
			if(isDepartureCountry){
				if(mapDepartureCountry.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if(isDestinationCountry){
				if(mapDestinationCountry.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if(isTradeCountry){
				if(mapTradeCountry.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if(isDeliveryTerms && !isDeclarationGoodsItem){
				if(mapDeliveryTerms.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (isInvoiceValue){
				if(mapInvoiceValue.containsKey(qualifiedName)){
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts,mapInvoiceValue);
				}
			} else if (isSender) {
				// The consignor, consignee and payer are tested inside the shipment branch,
				// because startElement recognises their opening elements only while
				// isGoodsShipment is set.
				if (mapSender.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapSenderIdCard.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapSenderAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapSenderIdCardAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapSenderBranch.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapSenderContacts.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (isRecipient) {
				if (mapRecipient.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapRecipientIdCard.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapRecipientAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapRecipientIdCardAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapRecipientBranch.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapRecipientContacts.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (isPayer) {
				if (mapPayer.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapPayerIdCard.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapPayerAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapPayerIdCardAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapPayerBranch.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapPayerContacts.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (mapCustomCost.containsKey(qualifiedName) && !isDeclarationGoodsItem){
				// isCustomCost is one-shot. It is set when the amount element opens and cleared in
				// endElement right after lookup. This keeps a later currencyCode-keyed element
				// from resolving against this map.
				curBuf = new StringBuffer();
				// getAttribute also sets haveAttribute when currencyCode or scaleNumber matched,
				// which sends the value through the attribute branch in endElement.
				mapAttr = getAttribute(atts,mapCustomCost);
				isCustomCost=true;
			} else if (mapTotalAmount.containsKey(qualifiedName) && !isDeclarationGoodsItem){
				curBuf = new StringBuffer();
				mapAttr = getAttribute(atts,mapTotalAmount);
				isTotalCost=true;
			} else if (mapCustomsValueAmount.containsKey(qualifiedName) && !isDeclarationGoodsItem){
				curBuf = new StringBuffer();
				mapAttr = getAttribute(atts,mapCustomsValueAmount);
				isCustomsValueAmount=true;
			} else if (mapTotalCustomsValueAmount.containsKey(qualifiedName) && !isDeclarationGoodsItem){
				curBuf = new StringBuffer();
				mapAttr = getAttribute(atts,mapTotalCustomsValueAmount);
				isTotalCustomsValueAmount=true;
			} else if (isOriginCountry && !isDeclarationGoodsItem){
				if (mapOriginCountry.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (isTransactionNature){
				if (mapTransactionNature.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (isDeclarationConsignment){
				if (mapDeclarationConsignment.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if (isBorderTransport){
					if (mapBorderTransport.containsKey(qualifiedName)){
						curBuf = new StringBuffer();
					} else if (isTransportMeans && mapTransportMeans.containsKey(qualifiedName)){
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapTransportMeans);
					}
				} else if (isArrivalDeparture){
					if (mapArrivalDeparture.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if (isTransportMeans && mapTransportMeans.containsKey(qualifiedName)){
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapTransportMeans);
					}
				} else if (isBorderCustomsOffice)
					if (mapBorderCustomsOffice.containsKey(qualifiedName))
						curBuf = new StringBuffer();
			} else if (isGoodsLocation){
				if (mapGoodsLocation.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if (isGoodsLocationAddress && mapGoodsLocationAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (isDeclarationGoodsItem){
				
				// Utilization declarations use the Us maps, which send some shared element names
				// to other properties. For example, GoodsFeatureCode goes to transpCategory.code.
				if(!isUtilization && mapDeclarationGoodsItem.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(isUtilization && mapDeclarationGoodsItemUs.containsKey(qualifiedName))
					curBuf = new StringBuffer();
				else if(mapGoodsMeasure.containsKey(qualifiedName) && !isCommodityGroupItem && !isQuotaMeasureReminder && !isPrecedingGoods 
						&& !isAddGoodsMeasure && !isGoodsControlMeasure && !isGoodsTraceabilityMeasure){
					// GoodsMeasure keys recur in commodity groups, quota reminders, preceding
					// goods, additional, control and traceability measures. The guard sends those
					// to their own maps.
					curBuf = new StringBuffer();
					// Saves the measurementUnitCode attribute until this element's end tag.
					mapAttr = getAttribute(atts,mapGoodsMeasure);
				} else if(isAddGoodsMeasure && getMapByNumber().containsKey(qualifiedName)){
					// getMapByNumber is read again for getAttribute. The counter does not change
					// between the two calls, so both return the same map.
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts,getMapByNumber());
				} else if(isGoodsItemGroup){
					// Group keys need a non-utilization declaration. The commodity description
					// branches below apply only inside CommodityGroupItemDetails.
					if(mapGoodsItemGroup.containsKey(qualifiedName) && !isUtilization)
						curBuf = new StringBuffer();
					else if(isCommodityGroupItem && isUtilization && mapCommodityDescriptionUs.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if(isCommodityGroupItem && !isUtilization && mapCommodityDescription.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if(mapGoodsGroupMeasure.containsKey(qualifiedName)){
						curBuf = new StringBuffer();
						// Stays set until the commodity item ends, not just for this one element.
						isGoodsGroupMeasure=true;
						mapAttr = getAttribute(atts, mapGoodsGroupMeasure);
					} else if(mapManufacturerDetails.containsKey(qualifiedName)){
						curBuf = new StringBuffer();
						isManufacturerDetails=true;
					}
				} else if(isDTAutomobile){
					if(!isUtilization && mapDTAutomobile.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if(isUtilization && mapDTAutomobileUs.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if(!isUtilization && mapVehicleModel.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if(isUtilization && mapVehicleModelUs.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isIPObjectRegistryId) {
					if (mapIPObjectRegistryId.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isCargoPackagePallet){
					if (mapCargoPackagePallet.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isContainerList){
					if (mapContainerList.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isExciseStamp){
					if (mapExciseStamp.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isCIM){
					// The three CIM maps are tried in turn here. isCIMList and isCIMRange decide
					// in endElement which one supplies the path.
					if (mapCIM.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if (mapCIMList.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if (mapCIMRange.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isPeriodDate){
					if (mapPeriodDate.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isPipelineGoods){
					if (mapPipelineGoods.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if(isGoodsItemProcessing){
					if (mapGoodsItemProcessing.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if (isProcessingDocument && mapProcessingDocument.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if (isProcessingSubject && mapProcessingSubject.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if (isProcessingSubjectIdCard && mapProcessingSubjectIdCard.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if (isProcessingSubjectAddress && mapProcessingSubjectAddress.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if (isProcessingPlace && mapProcessingPlace.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if (isProcessingPlace && mapProcessingPlaceAddress.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if (isProcessingProduct) {
						// Every element gets a buffer because the target map depends on a kind
						// code that may not yet be known.
						curBuf = new StringBuffer();
					}
				} else if (isDeliveryTermsWare){
					if (mapDeliveryTermsWare.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isOriginCountryWare){
					if (mapOriginCountryWare.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isPreferenceCountryWare){
					if (mapPreferenceOriginCountryWare.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isPreference){
					if (mapPreference.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isCustomsProcedure){
					if (mapCustomsProcedure.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isQuotaMeasureReminder){
						// The quota map depends on how many reminders have already closed.
						if (getQuotaMapByNumber(countQuotaMeasure).containsKey(qualifiedName)){
							curBuf = new StringBuffer();
							mapAttr = getAttribute(atts, getQuotaMapByNumber(countQuotaMeasure));
						}
				} else if (isPrecedingDoc) {
					if (mapPrecedingDoc.containsKey(qualifiedName))
						curBuf = new StringBuffer();
					else if (isPrecedingGoods && mapPrecedingGoods.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapPrecedingGoods);
					}
				} else if (isPresentedDoc) {
					// Presented document keys are not buffered inside DocumentPresentingDetails,
					// where only the presenting map applies.
					if (mapPresentedDoc.containsKey(qualifiedName) && !isPresentedDocDetails) 
						curBuf = new StringBuffer();
					else if (isPresentedDocDetails && mapDocumentPresenting.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isCustomsPayment){
					// Payment fields and effective rate fields share no keys, but the flag keeps
					// rate elements from being read as payment fields.
					if (!isEffectiveCustomsRate &&  mapGoodsItemPayment.containsKey(qualifiedName)){
						curBuf = new StringBuffer();
						// Saves the currencyCode attribute of the payment amount.
						mapAttr = getAttribute(atts, mapGoodsItemPayment);
					} else if (isEffectiveCustomsRate && mapEffectiveCustomsRate.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if (isGoodsControlMeasure) {
					if (mapGoodsControlMeasure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapGoodsControlMeasure);
					}
				} else if (isGoodsTraceabilityMeasure){
					if (mapGoodsTraceabilityMeasure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapGoodsTraceabilityMeasure);
					}
				}
			} else if (isFactPayment) {
				// Reached only when no goods item is open, because the goods item branch comes
				// before it.
				if (mapFactPayment.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapFactPayment);
				} else if (isPaymentDoc && mapPaymentDoc.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} 
			} else if (isDefferedPayment) {
				if (mapDefferedPayment.containsKey(qualifiedName) && !isPaymentScheduled) 
					curBuf = new StringBuffer();
				else if (isPaymentScheduled && mapPaymentScheduled.containsKey(qualifiedName)) 
					curBuf = new StringBuffer();
			} else if (isPaymentGuarantee && mapPaymentGuarantee.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if(isSignatoryRepresentative){
			// Signatory blocks are checked only outside the goods shipment.
			if (mapSignatoryRepresentative.containsKey(qualifiedName))
				curBuf = new StringBuffer();
		} else if (isSignatoryPerson) {
			if (mapSignatoryPerson.containsKey(qualifiedName))
				curBuf = new StringBuffer();
			else if(isSigning && mapSigning.containsKey(qualifiedName))
				curBuf = new StringBuffer();
			else if(isSigningCommunication && mapSigningCommunication.containsKey(qualifiedName))
				curBuf = new StringBuffer();
			else if(isPowerOfAttorney && mapPowerOfAttorney.containsKey(qualifiedName))
				curBuf = new StringBuffer();
		}

		// Context flags are set after the buffer decision above. They are cleared in endElement
		// before the value lookup, so the opening element itself is never treated as a field of
		// the context it opens.
		if (qualifiedName.equals("gd:GoodsDeclaration")){
			isDeclaration = true;
		}
		
		if (qualifiedName.equals("cacdo:DeclarantDetails")) {
			isDeclarant = true;
			// Party contact rows go into this collection until another party opens or the signing
			// communication overwrites the name.
			contactListName = "DTContactListDeclarant";
		}
		
		if (qualifiedName.equals("cacdo:DeclarationGoodsShipmentDetails")){
			isGoodsShipment=true;
		}
		
		// While inside a declarant, consignor, consignee or financial settlement subject, only the
		// party sub-structure elements in the else branch are recognised. Goods shipment and
		// signatory elements are ignored there.
		if (!isDeclarant && !isSender && !isRecipient && !isPayer) {

			if(isGoodsShipment){
				if (qualifiedName.equals("cacdo:DepartureCountryDetails")) {
					isDepartureCountry=true;
				} else if (qualifiedName.equals("cacdo:DestinationCountryDetails")){
					isDestinationCountry=true;
				} else if (qualifiedName.equals("cacdo:TradeCountryDetails")) {
					isTradeCountry=true;
				} else if (qualifiedName.equals("cacdo:DeliveryTermsDetails") && !isDeclarationGoodsItem){
					isDeliveryTerms=true;
				} else if (qualifiedName.equals("cacdo:InvoiceValueDetails")){
					isInvoiceValue=true;
				} else if (qualifiedName.equals("cacdo:ConsignorDetails")) {
					isSender = true;
					contactListName = "DTContactListSender";
				} else if (qualifiedName.equals("cacdo:ConsigneeDetails")) {
					isRecipient = true;
					contactListName = "DTContactListRecipient";
				} else if (qualifiedName
						.equals("cacdo:FinancialSettlementSubjectDetails")) {
					isPayer = true;
					contactListName = "DTContactListPayer";
				}  else if (qualifiedName.equals("cacdo:OriginCountryDetails") && !isDeclarationGoodsItem) {
					isOriginCountry=true;
				} else if (qualifiedName.equals("cacdo:TransactionNatureDetails")){
					isTransactionNature=true;
				} else if (qualifiedName.equals("cacdo:DeclarationConsignmentDetails")){
					isDeclarationConsignment = true;
				} else if (qualifiedName.equals("cacdo:BorderTransportDetails")){
					isBorderTransport = true;
				} else if (qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails")){
					// Transport means get their own child only when the declaration is not one of
					// the isDTIm types. Otherwise the mapped fields are written on the current
					// instance directly.
					isTransportMeans = true;
					if(!isDTIm && isBorderTransport){
						// Border transport is tested first, so a registration there gets a
						// DTBorderTransportMeans child even if isArrivalDeparture were also set.
						getMappingSet("DTBorderTransportMeans");
					} else if(!isDTIm && isArrivalDeparture){
						getMappingSet("DTDATransportMeans");
					}
				} else if (qualifiedName.equals("cacdo:ArrivalDepartureTransportDetails")){
					isArrivalDeparture = true;
				} else if (qualifiedName.equals("cacdo:BorderCustomsOfficeDetails")){
					isBorderCustomsOffice = true;
					// One DTBorderCustomsOffice child per office element; its end tag calls
					// removeLast.
					getMappingSet("DTBorderCustomsOffice");
				} else if (qualifiedName.equals("cacdo:GoodsLocationDetails")){
					isGoodsLocation = true;
					// The location child stays current for its nested address, so the address
					// fields go on it.
					getMappingSet("DTWareLocation");
				} else if (isGoodsLocation && qualifiedName.equals("ccdo:SubjectAddressDetails")){
					isGoodsLocationAddress = true;
				} else if(qualifiedName.equals("cacdo:DeclarationGoodsItemDetails")){
					// Each goods item becomes a new child of "wares". The shared goods counter is
					// pre-incremented, so wareIndex is 1-based: the third item gets 3.
					// countGoodsDescription restarts so each item's first description is counted
					// again.
					isDeclarationGoodsItem = true;
					countGoodsDescription=0;
					countAddGoodsMeasure=0;
					getMappingSet("wares");
					set(Short.class,Integer.toString(++goodsQuantity),
							"wareIndex");
				} else if(isDeclarationGoodsItem && qualifiedName.equals("casdo:GoodsDescriptionText") && !isGoodsItemGroup && !isProcessingProduct){
					// The first GoodsDescriptionText of an item is stored on the ware itself. The
					// second and later ones each push a DTWareDescription child. The text is set
					// into that child, and isGoodsDescription pops it at the tail of endElement.
					// Example: three descriptions give the ware's own description plus two child
					// rows.
					countGoodsDescription++;
					if(countGoodsDescription > 1) {
						isGoodsDescription = true;
						getMappingSet("DTWareDescription");
					}
				} else if(qualifiedName.equals("cacdo:GoodsMeasureDetails") && !isCommodityGroupItem && !isPrecedingGoods){
					// Measures inside commodity group items and preceding goods leave this flag
					// false, so their own maps apply.
					isGoodsMeasure = true;
				} else if(qualifiedName.equals("cacdo:AddGoodsMeasureDetails") && !isQuotaMeasureReminder){
					isAddGoodsMeasure=true;
					// The counter picks the target map by occurrence: 1 gives quantity/unit, 2
					// gives exciseQuantity/unitExcise, 3 gives dueQuantity/unitDue. It counts
					// every AddGoodsMeasureDetails outside a quota reminder and restarts with
					// each goods item.
					countAddGoodsMeasure++;
				} else if(qualifiedName.equals("cacdo:GoodsItemGroupDetails")){
					isGoodsItemGroup = true;
					// Utilization declarations push no group child. Group fields then go on the
					// ware through the Us maps.
					if(!isUtilization) getMappingSet("DTWareGroupInformation");
				}  else if(qualifiedName.equals("cacdo:CommodityGroupItemDetails")){
					isCommodityGroupItem = true;
				}  else if(qualifiedName.equals("cacdo:DTAutomobileDetails")){
					isDTAutomobile = true;
					if(!isUtilization) getMappingSet("DTAutoInfo");
				} else if(qualifiedName.equals("cacdo:VehicleModelDetails")){
					isVehicleModel = true;
				} else if (qualifiedName.equals("cacdo:IPObjectRegistryIdDetails")){
					isIPObjectRegistryId = true;
					// Each IP object registry entry gets its own DTWareIPO child.
					getMappingSet("DTWareIPO");
				} else if (qualifiedName.equals("cacdo:CargoPackagePalletDetails")){
					isCargoPackagePallet = true;
				} else if (qualifiedName.equals("cacdo:ContainerListDetails")){
					isContainerList = true;
					getMappingSet("DTContainerNumber");
				} else if (qualifiedName.equals("cacdo:ExciseStampDetails")){
					isExciseStamp = true;
				} else if (qualifiedName.equals("cacdo:CIMDetails")){
					isCIM = true;
				} else if (qualifiedName.equals("cacdo:CIMListDetails")){
					isCIMList = true;
					// One child per list or range element, removed again at that element's end
					// tag.
					getMappingSet("DTCIMList");
				} else if (qualifiedName.equals("cacdo:CIMRangeDetails")){
					isCIMRange = true;
					getMappingSet("DTCIMRange");
				} else if (qualifiedName.equals("cacdo:PeriodDateDetails")){
					isPeriodDate = true;
				} else if (qualifiedName.equals("cacdo:PipelineGoodsDetails")){
					isPipelineGoods = true;
				} else if (qualifiedName.equals("cacdo:GoodsItemProcessingDetails")){
					isGoodsItemProcessing = true;
				} else if (qualifiedName.equals("casdo:RateOfYieldText")){
					// The child is pushed after the buffer was opened, so the element's text is
					// written into the child when the element ends.
					getMappingSet("DTRateOutputWare");
				} else if (qualifiedName.equals("casdo:GoodsIdentificationMethodText")){
					getMappingSet("DTWareIdMethod");
				} else if (qualifiedName.equals("casdo:GoodsSubstituteText")){
					getMappingSet("DTSubstitute");
				} else if (qualifiedName.equals("cacdo:ProcessingDocumentDetails")){
					isProcessingDocument = true;
				} else if (qualifiedName.equals("cacdo:ProcessingSubjectDetails")){
					isProcessingSubject = true;
				} else if (isProcessingSubject && qualifiedName.equals("ccdo:IdentityDocV3Details")){
					// The identity document and address flags of the processing subject are
					// recognised only while the subject is open.
					isProcessingSubjectIdCard = true;
				} else if (isProcessingSubject && qualifiedName.equals("ccdo:SubjectAddressDetails")){
					isProcessingSubjectAddress = true;
				} else if (qualifiedName.equals("cacdo:ProcessingPlaceDetails")){
					isProcessingPlace = true;
				} else if (isProcessingPlace && qualifiedName.equals("ccdo:SubjectAddressDetails")){
					isProcessingPlaceAddress = true;
				} else if (qualifiedName.equals("cacdo:ProcessingProductDetails")){
					isProcessingProduct = true;
				} else if (qualifiedName.equals("cacdo:DeliveryTermsDetails")){
					// A DeliveryTermsDetails inside a goods item fails the earlier guarded branch
					// and reaches this one. The ware-level map is then used instead of the
					// shipment-level one.
					isDeliveryTermsWare = true;
				} else if (qualifiedName.equals("cacdo:OriginCountryDetails")){
					// Same fall-through as delivery terms: an OriginCountryDetails inside a goods
					// item lands here and uses the ware's "country" property.
					isOriginCountryWare = true;
				} else if (qualifiedName.equals("cacdo:PrefOriginCountryDetails")){
					isPreferenceCountryWare = true;
				} else if (qualifiedName.equals("cacdo:PreferenceDetails")){
					isPreference = true;
				} else if (qualifiedName.equals("cacdo:CustomsProcedureDetails")){
					isCustomsProcedure = true;
				} else if (qualifiedName.equals("cacdo:QuotaMeasureReminderDetails")){
					isQuotaMeasureReminder = true;
				} else if(qualifiedName.equals("cacdo:PrecedingDocDetails")){
					isPrecedingDoc = true;
					// One DTPrecedingDocument child per preceding document.
					getMappingSet("DTPrecedingDocument");
				} else if(qualifiedName.equals("cacdo:PrecedingGoodsDetails")){
					isPrecedingGoods = true;
				} else if (qualifiedName.equals("cacdo:PresentedDocDetails")){
					isPresentedDoc = true;
					getMappingSet("DTPresentedDocument");
				} else if (isPresentedDoc && qualifiedName.equals("cacdo:DocumentPresentingDetails")){
					isPresentedDocDetails = true;
				} else if (qualifiedName.equals("cacdo:CustomsPaymentDetails")){
					isCustomsPayment = true;
					// Each CustomsPaymentDetails adds a row to payments.
					getMappingSet("payments");
				} else if (qualifiedName.equals("cacdo:EffectiveCustomsRateDetails")){
					isEffectiveCustomsRate = true;
				} else if (qualifiedName.equals("cacdo:GoodsControlMeasureDetails")) {
					isGoodsControlMeasure = true;
				}  else if (qualifiedName.equals("cacdo:GoodsTraceabilityMeasureDetails")) {
					isGoodsTraceabilityMeasure = true;
				} else if (qualifiedName.equals("cacdo:FactPaymentDetails")) {
					isFactPayment = true;
					getMappingSet("calculationDetalis");
				} else if (qualifiedName.equals("cacdo:PaymentDocDetails")) {
					isPaymentDoc = true;
				} else if (qualifiedName.equals("cacdo:DefferedPaymentDetails")) {
					isDefferedPayment = true;
					// Each deferred payment adds a DTDelayPayments row, and its schedule, if any,
					// fills the same row.
					getMappingSet("DTDelayPayments");
				} else if (isDefferedPayment && qualifiedName.equals("cacdo:PaymentSheduleDetails")) {
					isPaymentScheduled = true;
				} else if (qualifiedName.equals("cacdo:PaymentGuaranteeDetails")) {
					isPaymentGuarantee = true;
					getMappingSet("DTGuarantee");
				}
			} else if (qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")){
				// Signatory elements are recognised only outside the goods shipment, because this
				// chain is the else of isGoodsShipment.
				isSignatoryRepresentative = true;
			} else if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")){
				isSignatoryPerson = true;
			} else if (qualifiedName.equals("cacdo:SigningDetails")) {
				isSigning = true;
			} else if (qualifiedName.equals("ccdo:CommunicationDetails")) {
				// Outside parties, a communication element belongs to the signing person. Its
				// contacts go to the filler contact list, and utilization declarations use a
				// different list name.
				isSigningCommunication = true;
				contactListName = "DTContactListFiller";
				if(isUtilization)contactListName = "USContactListFiller";
				getMappingSet(contactListName);
			} else if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails")) {
				isPowerOfAttorney = true;
			}

		} else {
			
			// A SubjectName inside a party marks a person. A SubjectBriefName, handled next, marks
			// an organisation. The address read later goes to the person's identity-card address
			// or to the organisation's address accordingly. Neither flag is cleared in the
			// handler, so once set it stays set.
			if (qualifiedName.equals("csdo:SubjectName")) {
				if (isDeclarant)
					isDeclarantIdCardAddress = true;
				else if (isSender)
					isSenderIdCardAddress = true;
				else if (isRecipient)
					isRecipientIdCardAddress = true;
				else if (isPayer)
					isPayerIdCardAddress = true;
			}
			
			if (qualifiedName.equals("csdo:SubjectBriefName")) {
				if (isDeclarant)
					isDeclarantAddress = true;
				else if (isSender)
					isSenderAddress = true;
				else if (isRecipient)
					isRecipientAddress = true;
				else if (isPayer)
					isPayerAddress = true;
			}
			
			// The identity document flag follows whichever party is open. endElement clears all
			// four at once.
			if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
				if (isDeclarant)
					isDeclarantIdCard = true;
				else if (isSender)
					isSenderIdCard = true;
				else if (isRecipient)
					isRecipientIdCard = true;
				else if (isPayer)
					isPayerIdCard = true;
			}
			
			// Addresses inside a branch are not flagged as party addresses. They resolve through
			// the branch map, which holds its own address fields.
			if (qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				if ((isDeclarant || isSender || isRecipient
						|| isPayer) && !isBranch)
					isAddress = true;
			}
			
			if (isDeclarant) {
				if (qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
					isUeo = true;
				}
			}
 
			// A branch is flagged only inside one of the four parties.
			if (qualifiedName.equals("cacdo:SubjectBranchDetails")) {
				if (isDeclarant || isSender || isRecipient || isPayer)
					isBranch = true;
			}
			
			// Every communication entry of a party becomes a new row in the party's contact list.
			// contactListName was set when the party opened. The contact maps use paths relative
			// to that row.
			if (qualifiedName.equals("ccdo:CommunicationDetails")) {
				isContacts = true;
				getMappingSet(contactListName);
			}
		}
		 
	}

	/**
	 * Handles an end tag in three steps that must keep this order: clear the closing element's
	 * flag, look up and write its value, then pop or derive codes in the tail.
	 */
	@Override
	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException {

		// c stays null for end tags with no map entry in the open contexts. Nothing is written
		// then, and curBuf is left as it is.
		Clazz c = null;
		
		if(qualifiedName.equals("gd:GoodsDeclaration")){
			// Clearing the flag first means the declaration-level lookup below is skipped for the
			// root's own end tag.
			isDeclaration = false;
		} else if (!isDeclarant && !isSender && !isRecipient && !isPayer) {

			if(isGoodsShipment){
				if(qualifiedName.equals("cacdo:DeclarationGoodsShipmentDetails")){
					isGoodsShipment = false;
					removeLast();
				} else if(qualifiedName.equals("cacdo:DepartureCountryDetails")) {
					isDepartureCountry = false;
				} else if(qualifiedName.equals("cacdo:DestinationCountryDetails")){
					isDestinationCountry = false;
				} else if(qualifiedName.equals("cacdo:TradeCountryDetails")){
					isTradeCountry = false;
				} else if(qualifiedName.equals("cacdo:DeliveryTermsDetails") && !isDeclarationGoodsItem){
					isDeliveryTerms = false;
				} else if(qualifiedName.equals("cacdo:InvoiceValueDetails")){
					isInvoiceValue = false;
				} else if (qualifiedName.equals("cacdo:OriginCountryDetails") && !isDeclarationGoodsItem) {
					isOriginCountry=false;
				} else if (qualifiedName.equals("cacdo:TransactionNatureDetails")){
					isTransactionNature=false;
				} else if (qualifiedName.equals("cacdo:DeclarationConsignmentDetails")){
					isDeclarationConsignment = false;
				} else if (qualifiedName.equals("cacdo:BorderTransportDetails")){
					isBorderTransport = false;
				} else if (qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails")){
					isTransportMeans = false;
					// Mirrors the isDTIm condition under which startElement pushed a transport
					// means child.
					if(!isDTIm) removeLast();
				} else if (qualifiedName.equals("cacdo:ArrivalDepartureTransportDetails")){
					isArrivalDeparture = false;
				} else if (qualifiedName.equals("cacdo:BorderCustomsOfficeDetails")){
					isBorderCustomsOffice = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:GoodsLocationDetails")){
					isGoodsLocation = false;
					removeLast();
				} else if (isGoodsLocation && qualifiedName.equals("ccdo:SubjectAddressDetails")){
					isGoodsLocationAddress = false;
				} else if(qualifiedName.equals("cacdo:DeclarationGoodsItemDetails")){
					isDeclarationGoodsItem = false;
					// Pairs with the getMappingSet("wares") push made when the item opened.
					removeLast();
				}  else if(qualifiedName.equals("cacdo:GoodsMeasureDetails")){
					isGoodsMeasure = false;
				} else if(qualifiedName.equals("cacdo:AddGoodsMeasureDetails") && !isQuotaMeasureReminder){
					isAddGoodsMeasure=false;
				} else if(qualifiedName.equals("cacdo:GoodsItemGroupDetails")){
					isGoodsItemGroup = false;
					// The group child was pushed only when not utilization, so it is popped under
					// the same condition. For utilization, group fields go to the ware via the Us
					// maps.
					if(!isUtilization) removeLast();
				} else if(qualifiedName.equals("cacdo:CommodityGroupItemDetails")){
					isCommodityGroupItem = false;
					// Both commodity flags are cleared together, because isGoodsGroupMeasure has
					// no end tag of its own.
					isGoodsGroupMeasure = false;
				} else if(qualifiedName.equals("cacdo:ManufacturerDetails")){
					isManufacturerDetails = false;
				} else if(qualifiedName.equals("cacdo:DTAutomobileDetails")){
					isDTAutomobile = false;
					// Same pairing as the goods item group: DTAutoInfo exists only outside
					// utilization. In utilization the utAuto* fields are written on the ware.
					if(!isUtilization) removeLast();
				} else if(qualifiedName.equals("cacdo:VehicleModelDetails")){
					isVehicleModel = false;
				} else if (qualifiedName.equals("cacdo:IPObjectRegistryIdDetails")){
					isIPObjectRegistryId = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:CargoPackagePalletDetails")){
					isCargoPackagePallet = false;
				} else if (qualifiedName.equals("cacdo:ContainerListDetails")){
					isContainerList = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:ExciseStampDetails")){
					isExciseStamp = false;
				} else if (qualifiedName.equals("cacdo:CIMDetails")){
					isCIM = false;
				} else if (qualifiedName.equals("cacdo:CIMListDetails")){
					isCIMList = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:CIMRangeDetails")){
					isCIMRange = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:PeriodDateDetails")){
					isPeriodDate = false;
				} else if (qualifiedName.equals("cacdo:PipelineGoodsDetails")){
					isPipelineGoods = false;
				} else if (qualifiedName.equals("cacdo:GoodsItemProcessingDetails")){
					isGoodsItemProcessing = false;
				} else if (qualifiedName.equals("cacdo:ProcessingDocumentDetails")){
					isProcessingDocument = false;
				} else if (qualifiedName.equals("cacdo:ProcessingSubjectDetails")){
					isProcessingSubject = false;
				} else if (isProcessingSubject && qualifiedName.equals("ccdo:IdentityDocV3Details")){
					isProcessingSubjectIdCard = false;
				} else if (isProcessingSubject && qualifiedName.equals("ccdo:SubjectAddressDetails")){
					isProcessingSubjectAddress = false;
				} else if (qualifiedName.equals("cacdo:ProcessingPlaceDetails")){
					isProcessingPlace = false;
				} else if (isProcessingPlace && qualifiedName.equals("ccdo:SubjectAddressDetails")){
					isProcessingPlaceAddress = false;
				} else if (qualifiedName.equals("cacdo:ProcessingProductDetails")){
					isProcessingProduct = false;
					// Only kinds 2 and 3 pushed a child that is still open at this point. The kind
					// 1 description child was already popped when its description ended.
					if (processingKindCode==2 || processingKindCode==3) removeLast();
				} else if (qualifiedName.equals("cacdo:DeliveryTermsDetails")){
					// Reached by an item-level DeliveryTermsDetails, whose end tag fails the
					// guarded branch above.
					isDeliveryTermsWare = false;
				} else if (qualifiedName.equals("cacdo:OriginCountryDetails")){
					isOriginCountryWare = false;
				} else if (qualifiedName.equals("cacdo:PrefOriginCountryDetails")){
					isPreferenceCountryWare = false;
				} else if (qualifiedName.equals("cacdo:PreferenceDetails")){
					isPreference = false;
				} else if (qualifiedName.equals("cacdo:CustomsProcedureDetails")){
					isCustomsProcedure = false;
				} else if (qualifiedName.equals("cacdo:QuotaMeasureReminderDetails")){
					isQuotaMeasureReminder = false;
					// Advances after the reminder closes, so the next reminder uses the next quota
					// map.
					countQuotaMeasure++;
				} else if(qualifiedName.equals("cacdo:PrecedingDocDetails")){
					isPrecedingDoc = false;
					removeLast();
				} else if(qualifiedName.equals("cacdo:PrecedingGoodsDetails")){
					isPrecedingGoods = false;
				} else if (qualifiedName.equals("cacdo:PresentedDocDetails")){
					isPresentedDoc = false;
					// The nested presenting flag is cleared here as well, so nothing of the
					// sub-block carries over to the next presented document.
					isPresentedDocDetails = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:DocumentPresentingDetails")){
					isPresentedDocDetails = false;
				} else if (qualifiedName.equals("cacdo:CustomsPaymentDetails")){
					isCustomsPayment = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:EffectiveCustomsRateDetails")){
					isEffectiveCustomsRate = false;
				} else if (qualifiedName.equals("cacdo:GoodsControlMeasureDetails")) {
					isGoodsControlMeasure = false;
				} else if (qualifiedName.equals("cacdo:GoodsTraceabilityMeasureDetails")) {
					isGoodsTraceabilityMeasure = false;
				} else if (qualifiedName.equals("cacdo:FactPaymentDetails")) {
					isFactPayment = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:PaymentDocDetails")) {
					isPaymentDoc = false;
				} else if (qualifiedName.equals("cacdo:DefferedPaymentDetails")) {
					isDefferedPayment = false;
					// Clears the schedule flag together with the payment it belongs to.
					isPaymentScheduled = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:PaymentGuaranteeDetails")) {
					isPaymentGuarantee = false;
					removeLast();
				}
			} else if(qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")){
				isSignatoryRepresentative = false;
			} else if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")){
				isSignatoryPerson = false;
			} else if (qualifiedName.equals("cacdo:SigningDetails")) {
				isSigning = false;
			} else if (qualifiedName.equals("ccdo:CommunicationDetails")) {
				isSigningCommunication = false;
				// Pops the filler contact row pushed when this communication element started.
				removeLast();
			} else if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails")) {
				isPowerOfAttorney = false;
			}

		} else {
			
			// All four identity-card flags are cleared together because only the party flag in
			// force decides which one was set.
			if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
				isDeclarantIdCard = false;
				isSenderIdCard = false;
				isRecipientIdCard = false;
				isPayerIdCard = false;
			}
			
			// Cleared at the end of any SubjectAddressDetails inside a party, whether in a branch
			// or not.
			if (qualifiedName.equals("ccdo:SubjectAddressDetails")) 
				isAddress = false;
				
			if (isDeclarant){
				if(qualifiedName.equals("cacdo:RegisterDocumentIdDetails")){
					isUeo = false;
				}
			}	
			
			if(qualifiedName.equals("ccdo:CommunicationDetails")){
				isContacts = false;
				// The contact row is stored before it is popped, so its fields are persisted while
				// it is still current.
				currentInstance.store();
				removeLast();
			}
			
			if(qualifiedName.equals("cacdo:SubjectBranchDetails")){
				isBranch = false;
			}
			
			// Closing any of the four party elements clears all four party flags. The handler
			// relies on parties not being nested in one another.
			if (qualifiedName.equals("cacdo:DeclarantDetails")
					|| qualifiedName.equals("cacdo:ConsignorDetails")
					|| qualifiedName.equals("cacdo:ConsigneeDetails")
					|| qualifiedName
							.equals("cacdo:FinancialSettlementSubjectDetails")) {
				isDeclarant = false;
				isSender = false;
				isRecipient = false;
				isPayer = false;
			}
		}

		// The lookup runs after the flags above have been cleared for the closing element. A
		// context element therefore never resolves against its own map. A leaf element still sees
		// all the flags of its enclosing contexts.
		if(isDeclaration && !isDeclarant && !isGoodsShipment && !isSignatoryRepresentative && !isSignatoryPerson){
			// Declaration-level lookup, run only outside the party, shipment and signatory
			// contexts.
			c = mapDeclaration.get(qualifiedName);
		} else if (isDeclarant) {
			if (isAddress) {
				// An address resolves to the organisation map when SubjectBriefName was seen,
				// otherwise to the identity-card address map. Address is checked before identity
				// card, branch, contacts and registration, so it takes precedence when several
				// flags are set.
				c = isDeclarantAddress ? mapDeclarantAddress.get(qualifiedName) : mapDeclarantIdCardAddress.get(qualifiedName);
			} else if (isDeclarantIdCard)
				c = mapDeclarantIdCard.get(qualifiedName);
			else if (isBranch)
				c = mapDeclarantBranch.get(qualifiedName);
			else if (isContacts)
				c = mapDeclarantContacts.get(qualifiedName);
			else if (isUeo)
				c = mapRegisterDocumentId.get(qualifiedName);
			else
				c = mapDeclarant.get(qualifiedName);
		} else if(isGoodsShipment){
			if(isDepartureCountry){
				c = mapDepartureCountry.get(qualifiedName);
			} else if(isDestinationCountry){
				c = mapDestinationCountry.get(qualifiedName);
			} else if(isTradeCountry){
				c = mapTradeCountry.get(qualifiedName);
			} else if(isDeliveryTerms&& !isDeclarationGoodsItem){
				c = mapDeliveryTerms.get(qualifiedName);
			} else if (isInvoiceValue){
				c = mapInvoiceValue.get(qualifiedName);
			} else if (isSender) {
				if (isAddress)
					c = isSenderAddress ? mapSenderAddress.get(qualifiedName) :mapSenderIdCardAddress.get(qualifiedName);
				else if (isSenderIdCard)
					c = mapSenderIdCard.get(qualifiedName);
				else if (isBranch)
					c = mapSenderBranch.get(qualifiedName);
				else if (isContacts)
					c = mapSenderContacts.get(qualifiedName);
				else
					c = mapSender.get(qualifiedName);
			} else if (isRecipient) {
				if (isAddress)
					c = isRecipientAddress ? mapRecipientAddress.get(qualifiedName) : mapRecipientIdCardAddress.get(qualifiedName);
				else if (isRecipientIdCard)
					c = mapRecipientIdCard.get(qualifiedName);
				else if (isBranch)
					c = mapRecipientBranch.get(qualifiedName);
				else if (isContacts)
					c = mapRecipientContacts.get(qualifiedName);
				else
					c = mapRecipient.get(qualifiedName);
			} else if (isPayer) {
				if (isAddress)
					c = isPayerAddress ? mapPayerAddress.get(qualifiedName) : mapPayerIdCardAddress.get(qualifiedName);
				else if (isPayerIdCard)
					c = mapPayerIdCard.get(qualifiedName);
				else if (isBranch)
					c = mapPayerBranch.get(qualifiedName);
				else if (isContacts)
					c = mapPayerContacts.get(qualifiedName);
				else
					c = mapPayer.get(qualifiedName);
			} else if (isCustomCost){
				c = mapCustomCost.get(qualifiedName);
				isCustomCost=false;
			} else if (isTotalCost){
				c = mapTotalAmount.get(qualifiedName);
				isTotalCost=false;
			} else if (isCustomsValueAmount){
				c = mapCustomsValueAmount.get(qualifiedName);
				isCustomsValueAmount=false;
			} else if (isTotalCustomsValueAmount){
				c = mapTotalCustomsValueAmount.get(qualifiedName);
				isTotalCustomsValueAmount=false;
			} else if (isOriginCountry && !isDeclarationGoodsItem){
				c = mapOriginCountry.get(qualifiedName);
			} else if (isTransactionNature){
				c = mapTransactionNature.get(qualifiedName);
			} else if (isDeclarationConsignment){
				// Nested contexts override the outer map even when the inner lookup returns null.
				// So an outer key such as casdo:ContainerIndicator is not matched inside
				// BorderTransport, and TransportMeans keys win over BorderTransport keys. The same
				// overwrite pattern is used for GoodsLocation, CIM, processing, preceding,
				// presented, payment and signatory lookups below.
				c = mapDeclarationConsignment.get(qualifiedName);
				if (isBorderTransport){
					c = mapBorderTransport.get(qualifiedName);
					if (isTransportMeans){
						c = mapTransportMeans.get(qualifiedName);
					}
				} else if (isArrivalDeparture){
					c = mapArrivalDeparture.get(qualifiedName);
					if (isTransportMeans){
						c = mapTransportMeans.get(qualifiedName);
					}
				} else if (isBorderCustomsOffice)
					c = mapBorderCustomsOffice.get(qualifiedName);
			} else if (isGoodsLocation){
				c = mapGoodsLocation.get(qualifiedName);
				if (isGoodsLocationAddress)
					c = mapGoodsLocationAddress.get(qualifiedName);
			}  else if (isDeclarationGoodsItem){
				// The nested measure, group, automobile and similar lookups below override the
				// item-level map when their flag is set.
				c = (isUtilization) ? mapDeclarationGoodsItemUs.get(qualifiedName) : mapDeclarationGoodsItem.get(qualifiedName);
				// Measures are tested before the group, automobile and other contexts, so while a
				// measure is open its map decides the path.
				if(isGoodsMeasure)
					c = mapGoodsMeasure.get(qualifiedName);
				else if(isAddGoodsMeasure)
					c = getMapByNumber().get(qualifiedName);
				else if(isGoodsItemGroup && !isCommodityGroupItem){
					c = mapGoodsItemGroup.get(qualifiedName);
				}else if(isCommodityGroupItem){
					c = (isUtilization) ? mapCommodityDescriptionUs.get(qualifiedName) : mapCommodityDescription.get(qualifiedName);
					if(isManufacturerDetails)
						c = mapManufacturerDetails.get(qualifiedName);
					// Tested last, so a group measure outranks the manufacturer map when both
					// flags are set.
					if(isGoodsGroupMeasure)
						c = mapGoodsGroupMeasure.get(qualifiedName);
				} else if(isDTAutomobile){
					c = isUtilization ? mapDTAutomobileUs.get(qualifiedName) : mapDTAutomobile.get(qualifiedName);
					if(isVehicleModel)
						c = isUtilization ? mapVehicleModelUs.get(qualifiedName) : mapVehicleModel.get(qualifiedName);
				} else if (isIPObjectRegistryId) {
					c = mapIPObjectRegistryId.get(qualifiedName);
				} else if (isCargoPackagePallet) {
					c = mapCargoPackagePallet.get(qualifiedName);
				} else if (isContainerList) {
					c = mapContainerList.get(qualifiedName);
				} else if (isExciseStamp){
					c = mapExciseStamp.get(qualifiedName);
				} else if (isCIM) {
					c = mapCIM.get(qualifiedName);
					if (isCIMList) {
						c = mapCIMList.get(qualifiedName);
					} else if (isCIMRange) {
						c = mapCIMRange.get(qualifiedName);
					}
				} else if (isPeriodDate){
					c = mapPeriodDate.get(qualifiedName);
				} else if (isPipelineGoods) {
					c = mapPipelineGoods.get(qualifiedName);
				} else if(isGoodsItemProcessing){
					c = mapGoodsItemProcessing.get(qualifiedName);
					if (isProcessingDocument){
						c = mapProcessingDocument.get(qualifiedName);
					} else if (isProcessingSubject && !isProcessingSubjectIdCard && !isProcessingSubjectAddress){
						c = mapProcessingSubject.get(qualifiedName);
					} else if (isProcessingSubjectIdCard){
						c = mapProcessingSubjectIdCard.get(qualifiedName);
					} else if (isProcessingSubjectAddress){
						c = mapProcessingSubjectAddress.get(qualifiedName);
					} else if (isProcessingPlace){
						c = mapProcessingPlace.get(qualifiedName);
						if (isProcessingPlaceAddress){
							c = mapProcessingPlaceAddress.get(qualifiedName);
						}
					} else if (isProcessingProduct){
						// A processing product's kind code decides which child collection and map
						// the product's remaining fields go to. This is why startElement opens a
						// buffer for every element inside ProcessingProductDetails.
						// Integer.parseInt throws on non-numeric text, and that aborts the parse.
						if ("casdo:ProcessingProductKindCode".equals(qualifiedName)) {
							processingKindCode = Integer.parseInt(curBuf.toString());
							// Kinds 2 and 3 push a waste or remainder child, which stays current
							// until ProcessingProductDetails ends. That end tag pops it only for
							// these two kinds.
							if (processingKindCode==2) {
								getMappingSet("DTProcessingWaste");
							} else if (processingKindCode==3) { 
								getMappingSet("DTProcessingHeels");
							}
						}
						// For kind 1, each description gets its own child. The child is pushed
						// before the value is set below, so the text lands in it, and the tail of
						// endElement pops it again. Example: kind 1 with two descriptions gives
						// two DTProcessingWareDescription entries with sortIndex 1 and 2.
						if (processingKindCode==1 && "casdo:GoodsDescriptionText".equals(qualifiedName)) {
							getMappingSet("DTProcessingWareDescription");
						}
						// Kind 1 falls back to mapProcessingProduct2, so its description is
						// written as "description" on the freshly pushed child.
						c = getProcessingMapByNumber(processingKindCode).get(qualifiedName);
					}
				} else if (isDeliveryTermsWare){
					c = mapDeliveryTermsWare.get(qualifiedName);
				} else if (isOriginCountryWare){
					c = mapOriginCountryWare.get(qualifiedName);
				} else if (isPreferenceCountryWare){
					c = mapPreferenceOriginCountryWare.get(qualifiedName);
				} else if (isPreference){
					c = mapPreference.get(qualifiedName);
				} else if (isCustomsProcedure){
					c = mapCustomsProcedure.get(qualifiedName);
				}  else if (isQuotaMeasureReminder){
					// Child elements of a reminder see the count from before their reminder
					// closes. The increment happens at the reminder's own end tag.
					c = getQuotaMapByNumber(countQuotaMeasure).get(qualifiedName);
				} else if (isPrecedingDoc){
					c = mapPrecedingDoc.get(qualifiedName);
					if (isPrecedingGoods)
						c = mapPrecedingGoods.get(qualifiedName);
				} else if (isPresentedDoc) {
					c = mapPresentedDoc.get(qualifiedName);
					if (isPresentedDocDetails) {
						c = mapDocumentPresenting.get(qualifiedName);
					}
				} else if (isCustomsPayment){
					c = mapGoodsItemPayment.get(qualifiedName);
					if (isEffectiveCustomsRate){
						c = mapEffectiveCustomsRate.get(qualifiedName);
					}
				} else if (isGoodsControlMeasure) {
					c = mapGoodsControlMeasure.get(qualifiedName);
				} else if (isGoodsTraceabilityMeasure) {
					c = mapGoodsTraceabilityMeasure.get(qualifiedName);
				}
			} else if (isFactPayment){
				c = mapFactPayment.get(qualifiedName);
				if (isPaymentDoc)
					c = mapPaymentDoc.get(qualifiedName);
			} else if (isDefferedPayment){
				c = mapDefferedPayment.get(qualifiedName);
				if (isPaymentScheduled)
					c = mapPaymentScheduled.get(qualifiedName);
			} else if (isPaymentGuarantee) {
				c = mapPaymentGuarantee.get(qualifiedName);
			}
		} else if (isSignatoryRepresentative) {
			c = mapSignatoryRepresentative.get(qualifiedName);
		} else if (isSignatoryPerson){
			c = mapSignatoryPerson.get(qualifiedName);
			// The communication entry sits inside signing, so its map must win over the signing
			// name fields.
			if (isSigning && !isSigningCommunication)
				c = mapSigning.get(qualifiedName);
			else if (isSigningCommunication) {
				c = mapSigningCommunication.get(qualifiedName);
			} else if (isPowerOfAttorney) {
				c = mapPowerOfAttorney.get(qualifiedName);
			}
		}

		// Every branch below consumes curBuf, so any element that resolves to a Clazz here must
		// have had a buffer opened for it in startElement. After the value is written, curBuf is
		// cleared so a later unmapped end tag cannot write it again.
		if (c != null) {
			// The String path is taken only when no attributes are pending. A String element that
			// carries mapped attributes goes through the attribute branch instead.
			if (c.clazz.getName().equals(String.class.getName()) && !haveAttribute){
				if (isPresentedDoc && c.id.equals("prefDocId")) {
					// The preference document code is split by position. Example: "ABC12X" gives
					// "ABC" as PreferenciiDocID.code, "12" as prefDocId1 and "X" as prefDocId.
					// "AB" gives "AB" and two nulls. "ABCD" gives "ABC", "D" and null. Any length
					// other than 6 leaves prefDocId null. These values bypass Format conversion.
					int len = curBuf.length();
					Util.set(currentInstance, curBuf.substring(0,(len>2)?3:len),"PreferenciiDocID.code");
					Util.set(currentInstance, (len>3)?curBuf.substring(3,(len>4)?5:len):null,"prefDocId1");
					Util.set(currentInstance, (len==6)?curBuf.substring(5):null,"prefDocId");
				} else
					set(curBuf.toString(), c.id);
			} else if (c.pattern != null)
				set(c.clazz, curBuf.toString(), c.id, c.pattern);
			else if (haveAttribute){
				// Pending attribute values from getAttribute are written first, then the element
				// text. Both go to the same currentInstance. Example: casdo:CAValueAmount with
				// currencyCode="USD" and scaleNumber="2" sets currency.alpha3, currencyRatio=100
				// and totalCost.
				for (Clazz clazzAttribute : mapAttr.keySet()){
					// HashMap iteration order is not fixed, but each attribute writes its own
					// path, so the order among them does not change the result.
					set (clazzAttribute.clazz,mapAttr.get(clazzAttribute).toString(), clazzAttribute.id);
				}
				// Clearing both fields stops the attributes of this element from being written
				// again at the next mapped end tag.
				mapAttr=null;
				haveAttribute=false;
				set(c.clazz, curBuf.toString(), c.id);
			} else
				set(c.clazz, curBuf.toString(), c.id);
			curBuf = null;
		}
		
		// After the whole document, codes and short names are derived from the alpha codes set
		// during parsing. All children have been popped by now, so these run on the declaration
		// root.
		if(qualifiedName.equals("gd:GoodsDeclaration")){
			setCountryDigitCodeShortName("declarantOrgRegCountryCode");
			setCountryDigitCodeShortName("declarantOrgBranchCountry");
			setCountryDigitCodeShortName("declarantIdCardRegCountry");
			setCountryDigitCodeShortName("DispatchCountry");
			setCountryDigitCodeShortName("DestinationCountry");
			setCountryDigitCodeShortName("fillerIdentityCardCountry");
			setCountryDigitCodeShortName("declarantIdentityCardCountry");
			// TradeCountry, the transport nationalities and customsCountry go through
			// setCountryDigitCode instead of the short-name variant.
			setCountryDigitCode("TradeCountry");
			setCountryDigitCodeShortName("senderOrgRegCountryCode");
			setCountryDigitCodeShortName("senderOrgBranchCountry");
			setCountryDigitCodeShortName("senderIdCardRegCountry");
			setCountryDigitCodeShortName("recipientOrgRegCountryCode");
			setCountryDigitCodeShortName("recipientOrgBranchCountry");
			setCountryDigitCodeShortName("recipientIdCardRegCountry");
			setCountryDigitCodeShortName("payerOrgRegCountryCode");
			setCountryDigitCodeShortName("payerOrgBranchCountry");
			setCountryDigitCodeShortName("payerIdCardRegCountry");
			setCountryDigitCode("DATransportNationality");
			setCountryDigitCode("BorderTransportNationality");
			setCountryDigitCode("customsCountry");
			setCountryDigitCodeShortName("ipoCountryCode");
			// Completes the currency paths that were written from currencyCode attributes.
			setCurrencyDigitCode("currency");
			setCurrencyDigitCode("currencyTotalAmount");
			setCurrencyDigitCode("currencyTotalCustomCost");
			setCountryDigitCodeShortName("declarantUeoCountry");
		} else if (isTransportMeans && qualifiedName.equals("csdo:TransportMeansRegId")) {
			// The nationality comes from the countryCode attribute of TransportMeansRegId. It is
			// resolved here while the transport means child is still current.
			setCountryDigitCode("transportMeansNationality");
		} else if(qualifiedName.equals("cacdo:OriginCountryDetails")) {
			// Inside a goods item the origin country is the ware's "country", filled while the
			// ware is current. Otherwise it is the declaration's originCountry.
			if (isDeclarationGoodsItem)
				setCountryDigitCode("country");
			else
				setCountryDigitCodeShortName("originCountry");
		}  else if (qualifiedName.equals("cacdo:PreferenceDetails")) {
			// Runs at the end of any PreferenceDetails, on the instance that is current at that
			// moment.
			setCountryDigitCodeShortName("preferenceCountry");
		} else if (isGoodsDescription) {
			// Closes the DTWareDescription child pushed for a second or later goods description.
			// The value was already set into it above.
			isGoodsDescription=false;
			removeLast();
		} else if (qualifiedName.equals("cacdo:GoodsItemProcessingDetails")) {
			// Both processing countries are completed once GoodsItemProcessingDetails ends, while
			// the ware is still current.
			setCountryDigitCodeShortName("ProcessingOrgCountryCode");
			setCountryDigitCodeShortName("ProcessingPlCountry");
		} else if (qualifiedName.equals("cacdo:LicensedGoodsDetails")) {
			// Runs when cacdo:LicensedGoodsDetails ends, on whatever instance is current; that
			// element opens no context here.
			setCountryDigitCode("countryCode");
		} else if (qualifiedName.equals("casdo:RateOfYieldText") || qualifiedName.equals("casdo:GoodsIdentificationMethodText") || qualifiedName.equals("casdo:GoodsSubstituteText") ) {
			// Each of these text elements opened its own child in startElement. It is popped only
			// after its text has been written above.
			removeLast();
		} else if (processingKindCode==1 && "casdo:GoodsDescriptionText".equals(qualifiedName) && isProcessingProduct){
			// Only kind 1 descriptions opened a child at the description level.
			removeLast();
		} else if (isGoodsLocation && qualifiedName.equals("ccdo:SubjectAddressDetails")){
			// The DTWareLocation child is still current here, because it is removed only when
			// GoodsLocationDetails ends.
			setCountryDigitCodeShortName("country");
		}
		
		// The current instance is stored after every end tag, so partial results are kept as the
		// parse goes on.
		currentInstance.store();
	}

	/**
	 * The String overload writes the text unchanged, with no Format.b conversion.
	 */
	private void set(String obj, String id) {
		Util.set(currentInstance, obj, id);
	}

	/**
	 * Text is converted to clazz through Format.b before it is stored at the property path.
	 */
	private void set(Class clazz, String obj, String id) {
		Util.set(currentInstance, Format.b(clazz, obj), id);
	}

	@Override
	public Collection<Instance> getCollection(Instance instance, String name) {
		// getMappingSet attaches children by adding to the returned collection, so this must
		// return the instance's own collection, not a copy.
		return (Collection<Instance>) Util.get(instance, name);
	}

	@Override
	public Instance getInstance() {
		// Returns the innermost pushed instance, which changes with each getMappingSet and
		// removeLast.
		return currentInstance;
	}
	
	/**
	 * Collects the values of attributes that map names, such as currencyCode, scaleNumber,
	 * measurementUnitCode or countryCode. Attributes not in the map are skipped.
	 */
	private Map<Clazz, StringBuffer> getAttribute(Attributes atts, Map<String, Clazz> map){
		// Returns null when atts is null, and haveAttribute is then left as it was.
		Map<Clazz, StringBuffer> result = null;
		Clazz clazzAttribute = null;
		String qualifiedName;
		StringBuffer curBufAttr = null;
		if(atts!=null){
			result = new HashMap<Clazz, StringBuffer>();
			for (int i=0;i < atts.getLength(); i++){
				qualifiedName = atts.getQName(i);
				clazzAttribute = map.get(qualifiedName);
				// scaleNumber is an exponent and is stored as the power of ten it stands for.
				if ("scaleNumber".equals(qualifiedName) && clazzAttribute!=null) {
					curBufAttr = getGradeAttribute (clazzAttribute,atts,qualifiedName);
				} else {
					// Attributes missing from the map get null and are not put into result.
					curBufAttr = (clazzAttribute!=null)?new StringBuffer("").append(atts.getValue(qualifiedName)):null;
				}
				if(clazzAttribute!=null)
					result.put(clazzAttribute, curBufAttr);
			}
			// haveAttribute is set only when at least one attribute matched. Otherwise the element
			// text is written alone, and the empty result map is ignored.
			haveAttribute = (result.size()>0)?true:false;
			return result;
		} else
			return result;
	}
	
	/**
	 * Pushes a new child of the current instance onto the collection setName and makes it current.
	 * Every call must be matched by one removeLast when its element ends, or later fields are
	 * written to the wrong instance.
	 */
	private void getMappingSet(String setName) {
		// The collection is taken before currentInstance is replaced, so the new child is attached
		// to its parent and not to itself.
		Collection<Instance> col = getCollection(currentInstance, setName);
		// The child's type is the element type of the current type's setName attribute.
		currentInstance = Util.getAttributeType(currentInstance.getType(),setName).newInstance();
		nodes.add(currentInstance);
		// sortIndex is the child's 1-based position after adding: the first child gets 1, the
		// second 2.
		col.add(currentInstance);
		set(Short.class, col.size()+"", "sortIndex");
		// The child is stored as soon as it has its sortIndex, before any field of its element is
		// read.
		currentInstance.store();
	}
	
	/**
	 * Example: scaleNumber="3" gives "1000". An exponent of 0 gives 1, a negative one gives 0, and
	 * above 9 the result no longer fits an int. Non-numeric values throw NumberFormatException.
	 */
	private StringBuffer getGradeAttribute (Clazz clazzAttribute,Attributes atts,String qualifiedName){
		StringBuffer sb = new StringBuffer("").append((int) Math.round(Math.pow(10, Integer.parseInt(atts.getValue(qualifiedName)))));
		return sb;
	}
	
	/**
	 * Fills prop.code and prop.short from the country classifier entry whose alpha2 matches
	 * prop.alpha2 and which is valid on the current date.
	 */
	private void setCountryDigitCodeShortName(String prop) {
		
		// The classifier type is looked up by name on every call.
		Type subjectAddress = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = subjectAddress.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop+".alpha2");
		Util.set(ex,alpha2,"alpha2");
		// onDate and offDate both get the current date, so the filter looks for the classifier row
		// valid today.
		Util.set(ex,Util.getCurrentDate(),"onDate");
		Util.set(ex,Util.getCurrentDate(), "offDate");
		
		// The filter name becomes OnOffCountryTSClassifierFilter, built from the prefix, the type
		// name and Filter, and is searched along the super types.
		Collection<Instance> col = ((PredictableType) subjectAddress).filterByExample("OnOff", ex).getInstances();
		
		// Only a single match is applied. No match, or more than one, leaves code and short
		// unchanged.
		if (col.size() == 1) {
			// iterator() is called twice; with a single element, both calls return that same row.
			String code = (String) Util.get(col.iterator().next(), "code");
			String shortName = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, code, prop+".code");
			Util.set(currentInstance, shortName, prop+".short");
		}
		
	}
	
	/**
	 * Occurrence 1 to 3 picks the matching additional-measure map. Any other count falls back to
	 * the first.
	 */
	private Map<String, Clazz> getMapByNumber(){
		switch (countAddGoodsMeasure) {
			case 1: return mapAddGoodsMeasure1;
			case 2: return mapAddGoodsMeasure2;
			case 3: return mapAddGoodsMeasure3;
		}
		return mapAddGoodsMeasure1;
	}
	
	/**
	 * Kind 3 gives the remainder map. Every other kind, including 1, uses map 2.
	 */
	private Map<String, Clazz> getProcessingMapByNumber(int count) {
		switch (count) {
			case 2: return mapProcessingProduct2;
			case 3: return mapProcessingProduct3;
		}
		return mapProcessingProduct2;
	}
	
	/**
	 * Count 2 gives the second quota map. Any other count falls back to the first.
	 */
	private Map<String, Clazz> getQuotaMapByNumber(int count){
		switch (count) {
			case 1: return mapQuotaMeasureReminder1;
			case 2: return mapQuotaMeasureReminder2;
		}
		return mapQuotaMeasureReminder1;
	}
		
	
	/**
	 * Collapses runs of spaces in the current description and keeps at most 233 characters on the
	 * instance. The rest moves into children of setMappingName, 250 characters each. Example: a
	 * 600-character text keeps 233, and two children get 250 and 117.
	 */
	private void setGoodsDescription(String setMappingName) {
		String s = (String)Util.get(currentInstance, "description");
		if(s!=null){
			// One pass shortens a run of spaces but may not finish it: five spaces become three,
			// then two, then one, so the loop repeats until no pair is left.
			while(s.contains("  ")){
				s = s.replaceAll("  ", " ");
			}
			// A description of exactly 233 characters stays whole on the instance.
			if (s.length()>233) {
				Util.set(currentInstance, s.substring(0, 233), "description");
				s = s.substring(233);
				while (s.length()>0) {
					// The collection is fetched on each pass, and sortIndex continues from the
					// rows already in it.
					Collection<Instance> col = getCollection(currentInstance, setMappingName);
					Instance in = 
						Util.getAttributeType(currentInstance.getType(),setMappingName).newInstance();
					col.add(in);
					if (s.length()>250) {
						Util.set(in, s.substring(0, 250), "description");
						s = s.substring(250);
					} else {
						Util.set(in, s, "description");
						s = "";
					}
					// Util.set receives a short directly, so this index skips Format.b. With an
					// empty collection the chunks get 1, 2 and so on.
					Util.set(in, (short) col.size(), "sortIndex");
					// Each chunk child is stored as soon as its description and index are set.
					in.store();
				}
			} else {
				Util.set(currentInstance,s, "description");
			}
		}
	}

}
