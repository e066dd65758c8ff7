package com.torvaren.customs.activity.imports.xml.dt;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Lookup tables mapping XML element keys (and "element@attribute" keys) to target field descriptors.
 */
public class HandlerForNewScheme extends Handler {

    /**
     * This is the only table created at its declaration; every other table is created inside the
     * static block. Java runs static field initializers and static blocks in textual order, so
     * this map is already non-null when the block's first put runs. If the declaration moved below
     * the block or lost its initializer, that first put would throw NullPointerException during
     * class initialization.
     */
    private static Map<String, Handler.Clazz> mapRegisterDocumentIdDetailsSender = new HashMap<String, Handler.Clazz>();
    private static Map<String, Handler.Clazz> mapRegisterDocumentIdDetailsRecipient;
    private static Map<String, Handler.Clazz> mapDeclaration;
    private static Map<String, Handler.Clazz> mapDeclarant;
    private static Map<String, Handler.Clazz> mapDeclarantIdCard;
    private static Map<String, Handler.Clazz> mapDeclarantAddress;
    private static Map<String, Handler.Clazz> mapDeclarantIdCardAddress;
    private static Map<String, Handler.Clazz> mapDeclarantBranch;
    private static Map<String, Handler.Clazz> mapDeclarantContacts;
    private static Map<String, Handler.Clazz> mapRegisterDocumentId;
    private static Map<String, Handler.Clazz> mapDepartureCountry;
    private static Map<String, Handler.Clazz> mapDepartureCountryUtilization;
    private static Map<String, Handler.Clazz> mapDestinationCountry;
    private static Map<String, Handler.Clazz> mapTradeCountry;
    private static Map<String, Handler.Clazz> mapDeliveryTerms;
    private static Map<String, Handler.Clazz> mapInvoiceValue;
    private static Map<String, Handler.Clazz> mapSender;
    private static Map<String, Handler.Clazz> mapSenderIdCard;
    private static Map<String, Handler.Clazz> mapSenderAddress;
    private static Map<String, Handler.Clazz> mapSenderIdCardAddress;
    private static Map<String, Handler.Clazz> mapSenderBranch;
    private static Map<String, Handler.Clazz> mapSenderContacts;
    private static Map<String, Handler.Clazz> mapRecipient;
    private static Map<String, Handler.Clazz> mapRecipientIdCard;
    private static Map<String, Handler.Clazz> mapRecipientAddress;
    private static Map<String, Handler.Clazz> mapRecipientIdCardAddress;
    private static Map<String, Handler.Clazz> mapRecipientBranch;
    private static Map<String, Handler.Clazz> mapRecipientContacts;
    private static Map<String, Handler.Clazz> mapPayer;
    private static Map<String, Handler.Clazz> mapPayerIdCard;
    private static Map<String, Handler.Clazz> mapPayerAddress;
    private static Map<String, Handler.Clazz> mapPayerIdCardAddress;
    private static Map<String, Handler.Clazz> mapPayerBranch;
    private static Map<String, Handler.Clazz> mapPayerContacts;
    private static Map<String, Handler.Clazz> mapCustomCost;
    private static Map<String, Handler.Clazz> mapTotalAmount;
    private static Map<String, Handler.Clazz> mapCustomsValueAmount;
    private static Map<String, Handler.Clazz> mapTotalCustomsValueAmount;
    private static Map<String, Handler.Clazz> mapOriginCountry;
    private static Map<String, Handler.Clazz> mapTransactionNature;
    private static Map<String, Handler.Clazz> mapDeclarationConsignment;
    private static Map<String, Handler.Clazz> mapBorderTransport;
    private static Map<String, Handler.Clazz> mapTransportMeans;
    private static Map<String, Handler.Clazz> mapArrivalDeparture;
    private static Map<String, Handler.Clazz> mapBorderCustomsOffice;
    private static Map<String, Handler.Clazz> mapGoodsLocation;
    private static Map<String, Handler.Clazz> mapGoodsLocationAddress;
    private static Map<String, Handler.Clazz> mapDeclarationGoodsItem;
    private static Map<String, Handler.Clazz> mapDeclarationGoodsItemUs;
    private static Map<String, Handler.Clazz> mapGoodsMeasure;
    private static Map<String, Handler.Clazz> mapAddGoodsMeasure1;
    private static Map<String, Handler.Clazz> mapAddGoodsMeasure2;
    private static Map<String, Handler.Clazz> mapAddGoodsMeasure3;
    private static Map<String, Handler.Clazz> mapAddGoodsMeasure4;
    private static Map<String, Handler.Clazz> mapEngineMaxPowerMeasure1;
    private static Map<String, Handler.Clazz> mapEngineMaxPowerMeasure2;
    private static Map<String, Handler.Clazz> mapGoodsItemGroup;
    private static Map<String, Handler.Clazz> mapCommodityDescription;
    private static Map<String, Handler.Clazz> mapManufacturerDetails;
    private static Map<String, Handler.Clazz> mapCommodityDescriptionUs;
    private static Map<String, Handler.Clazz> mapGoodsGroupMeasure;
    private static Map<String, Handler.Clazz> mapDTAutomobile;
    private static Map<String, Handler.Clazz> mapDTAutomobileUs;
    private static Map<String, Handler.Clazz> mapVehicleModel;
    private static Map<String, Handler.Clazz> mapVehicleModelUs;
    private static Map<String, Handler.Clazz> mapIPObjectRegistryId;
    private static Map<String, Handler.Clazz> mapCargoPackagePallet;

    static {
        // Each table maps a key copied literally from the XML, namespace prefix included, to a
        // Clazz. The Clazz gives the target field and, where needed, a value type and a Date parse
        // pattern. HashMap lookup is exact and case-sensitive, so "csdo:DocId" and "casdo:DocId"
        // are different keys, and an element written under another prefix matches nothing. All
        // puts happen in this block, which the JVM runs once under the class initialization lock,
        // so any thread reading these tables after initialization sees them filled.
        mapRegisterDocumentIdDetailsSender.put("csdo:UnifiedCountryCode", new Clazz("senderUnifiedCountry.alpha2"));
        mapRegisterDocumentIdDetailsSender.put("casdo:RegistrationNumberId", new Clazz("senderRegNumberForeignUEO"));

        mapRegisterDocumentIdDetailsRecipient = new HashMap<String, Handler.Clazz>();
        mapRegisterDocumentIdDetailsRecipient.put("csdo:UnifiedCountryCode", new Clazz("recipientUnifiedCountry.alpha2"));
        mapRegisterDocumentIdDetailsRecipient.put("casdo:RegistrationNumberId", new Clazz("recipientRegNumberForeignUEO"));

        mapDeclaration = new HashMap<String, Handler.Clazz>();
        mapDeclaration.put("casdo:DeclarationFeatureCode", new Clazz("DeclarationKind.code"));
        mapDeclaration.put("casdo:EDocIndicatorCode", new Clazz("ElectronicDocumentSign"));
        // The Short targets here and for wareNum hold at most 32767, so a larger count cannot be
        // represented in the target type.
        mapDeclaration.put("casdo:LoadingListsQuantity", new Clazz("specificationCount", Short.class));
        mapDeclaration.put("casdo:LoadingListsPageQuantity", new Clazz("specListCount", Short.class));
        mapDeclaration.put("casdo:CargoQuantity", new Clazz("placeCount", Integer.class));
        mapDeclaration.put("casdo:InternalDocId", new Clazz("outNumber"));
        // In this table "csdo:DocId" and "csdo:DocCreationDate" feed the correction fields. The
        // same keys in the id-card, processing, guarantee, presented-document and signatory tables
        // feed unrelated targets, so the table consulted, not the key, decides the field.
        mapDeclaration.put("csdo:DocId", new Clazz("CorrectionRegNum"));
        mapDeclaration.put("csdo:DocCreationDate", new Clazz("CorrectionDate", Date.class, "yyyy-MM-dd"));
        mapDeclaration.put("casdo:DeclarationChangeCode", new Clazz("CorrectionKind"));
        // Like every "yyyy-MM-dd" pattern in this file, this one has year, month and day fields
        // only, with no hour, minute or zone, even though the element name ends in DateTime.
        mapDeclaration.put("csdo:EDocDateTime", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
        mapDeclaration.put("casdo:DocUsageCode", new Clazz("docUsageCode"));

        mapDeclarant = new HashMap<String, Handler.Clazz>();
        // SubjectName goes to the id-card object (declarantIdCard.FIO), as does PersonId.
        // SubjectBriefName and TaxpayerId go to the declarant object itself. The sender,
        // recipient, payer and processing-subject tables follow the same split.
        mapDeclarant.put("csdo:SubjectName", new Clazz("declarantIdCard.FIO"));
        mapDeclarant.put("csdo:SubjectBriefName", new Clazz("declarant.name"));
        mapDeclarant.put("csdo:TaxpayerId", new Clazz("declarant.code"));
        mapDeclarant.put("casdo:PersonId", new Clazz("declarantIdCard.numberRB"));

        mapDeclarantIdCard = new HashMap<String, Handler.Clazz>();
        mapDeclarantIdCard.put("csdo:DocKindName", new Clazz("declarantIdentityCard.name"));
        mapDeclarantIdCard.put("csdo:IdentityDocKindCode", new Clazz("declarantIdentityCard.code"));
        mapDeclarantIdCard.put("csdo:DocId", new Clazz("declarantIdCard.number"));
        mapDeclarantIdCard.put("csdo:DocCreationDate", new Clazz("declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
        // Only the declarant's id-card table maps DocValidityDate; the sender, recipient and payer
        // id-card tables have no such key.
        mapDeclarantIdCard.put("csdo:DocValidityDate", new Clazz("declarantIdCard.dateOfGrantOff", Date.class, "yyyy-MM-dd"));
        mapDeclarantIdCard.put("csdo:UnifiedCountryCode", new Clazz("declarantIdentityCardCountry.alpha2"));

        mapDeclarantAddress = new HashMap<String, Handler.Clazz>();
        // The address country goes to declarantOrgRegCountryCode, while the id-card address and
        // branch countries go to their own targets, so the three addresses never share a country
        // field.
        mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgRegCountryCode.alpha2"));
        mapDeclarantAddress.put("csdo:RegionName", new Clazz("declarant.region"));
        mapDeclarantAddress.put("csdo:DistrictName", new Clazz("declarant.district"));
        mapDeclarantAddress.put("csdo:CityName", new Clazz("declarant.city"));
        mapDeclarantAddress.put("csdo:StreetName", new Clazz("declarant.streetHouse"));
        mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz("declarant.house"));
        mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz("declarant.room"));
        mapDeclarantAddress.put("csdo:PostCode", new Clazz("declarant.postalCode"));

        mapDeclarantIdCardAddress = new HashMap<String, Handler.Clazz>();
        mapDeclarantIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantIdCardRegCountry.alpha2"));
        mapDeclarantIdCardAddress.put("csdo:RegionName", new Clazz("declarantIdCard.region"));
        mapDeclarantIdCardAddress.put("csdo:DistrictName", new Clazz("declarantIdCard.district"));
        mapDeclarantIdCardAddress.put("csdo:CityName", new Clazz("declarantIdCard.city"));
        mapDeclarantIdCardAddress.put("csdo:StreetName", new Clazz("declarantIdCard.streetHouse"));
        mapDeclarantIdCardAddress.put("csdo:BuildingNumberId", new Clazz("declarantIdCard.house"));
        mapDeclarantIdCardAddress.put("csdo:RoomNumberId", new Clazz("declarantIdCard.room"));
        mapDeclarantIdCardAddress.put("csdo:PostCode", new Clazz("declarantIdCard.postalCode"));

        mapDeclarantBranch = new HashMap<String, Handler.Clazz>();
        mapDeclarantBranch.put("csdo:SubjectBriefName", new Clazz("declarantBranch.name"));
        mapDeclarantBranch.put("csdo:TaxpayerId", new Clazz("declarantBranch.code"));
        mapDeclarantBranch.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgBranchCountry.alpha2"));
        mapDeclarantBranch.put("csdo:RegionName", new Clazz("declarantBranch.region"));
        mapDeclarantBranch.put("csdo:DistrictName", new Clazz("declarantBranch.district"));
        mapDeclarantBranch.put("csdo:CityName", new Clazz("declarantBranch.city"));
        mapDeclarantBranch.put("csdo:StreetName", new Clazz("declarantBranch.streetHouse"));
        mapDeclarantBranch.put("csdo:BuildingNumberId", new Clazz("declarantBranch.house"));
        mapDeclarantBranch.put("csdo:RoomNumberId", new Clazz("declarantBranch.room"));
        mapDeclarantBranch.put("csdo:PostCode", new Clazz("declarantBranch.postalCode"));

        mapDeclarantContacts = new HashMap<String, Handler.Clazz>();
        // The contact targets carry no role prefix. The declarant, sender, recipient, payer and
        // signing contact tables hold the same three entries, so these tables alone do not decide
        // which object a contact lands on.
        mapDeclarantContacts.put("csdo:CommunicationChannelCode", new Clazz("code"));
        mapDeclarantContacts.put("csdo:CommunicationChannelName", new Clazz("name"));
        mapDeclarantContacts.put("csdo:CommunicationChannelId", new Clazz("contact"));

        mapRegisterDocumentId = new HashMap<String, Handler.Clazz>();
        mapRegisterDocumentId.put("csdo:UnifiedCountryCode", new Clazz("declarantUeoCountry.alpha2"));
        mapRegisterDocumentId.put("casdo:RegistrationNumberId", new Clazz("declarantRegistrationNumber.licenseNumber"));

        mapDepartureCountry = new HashMap<String, Handler.Clazz>();
        mapDepartureCountry.put("casdo:CACountryCode", new Clazz("DispatchCountry.alpha2"));
        mapDepartureCountry.put("csdo:TerritoryCode", new Clazz("DispatchCountryRegion.code"));

        // This differs from mapDepartureCountry only in TerritoryCode, which goes to
        // previousRegCountry.alpha2 instead of DispatchCountryRegion.code.
        mapDepartureCountryUtilization = new HashMap<String, Handler.Clazz>();
        mapDepartureCountryUtilization.put("casdo:CACountryCode", new Clazz("DispatchCountry.alpha2"));
        mapDepartureCountryUtilization.put("csdo:TerritoryCode", new Clazz("previousRegCountry.alpha2"));

        mapDestinationCountry = new HashMap<String, Handler.Clazz>();
        mapDestinationCountry.put("casdo:CACountryCode", new Clazz("DestinationCountry.alpha2"));
        mapDestinationCountry.put("csdo:TerritoryCode", new Clazz("DestinationCountryRegion.code"));

        mapTradeCountry = new HashMap<String, Handler.Clazz>();
        mapTradeCountry.put("casdo:CACountryCode", new Clazz("TradeCountry.alpha2"));
        mapTradeCountry.put("csdo:TerritoryCode", new Clazz("TradeCountryRegion.code"));

        mapDeliveryTerms = new HashMap<String, Handler.Clazz>();
        mapDeliveryTerms.put("casdo:DeliveryTermsCode", new Clazz("deliveryTerms.code"));
        mapDeliveryTerms.put("casdo:PlaceName", new Clazz("deliveryPlace"));
        mapDeliveryTerms.put("casdo:DeliveryKindCode", new Clazz("deliveryTermsRB.code"));

        // This table has no entries, so HashMap.get returns null for every key looked up in it.
        mapInvoiceValue = new HashMap<String, Handler.Clazz>();

        mapSender = new HashMap<String, Handler.Clazz>();
        mapSender.put("csdo:SubjectName", new Clazz("senderIdCard.FIO"));
        mapSender.put("csdo:SubjectBriefName", new Clazz("sender.name"));
        mapSender.put("csdo:TaxpayerId", new Clazz("sender.code"));
        mapSender.put("casdo:PersonId", new Clazz("senderIdCard.numberRB"));
        mapSender.put("casdo:EqualIndicator", new Clazz("senderDeclarantEqualFlag", Boolean.class));
        // ExchangePostOfficeCode here and csdo:PostCode in mapSenderAddress both target
        // sender.postalCode, so a document carrying both sends two values to one field. The
        // recipient and payer tables below repeat this pairing.
        mapSender.put("casdo:ExchangePostOfficeCode", new Clazz("sender.postalCode"));

        mapSenderIdCard = new HashMap<String, Handler.Clazz>();
        mapSenderIdCard.put("csdo:DocKindName", new Clazz("senderIdentityCard.name"));
        mapSenderIdCard.put("csdo:IdentityDocKindCode", new Clazz("senderIdentityCard.code"));
        mapSenderIdCard.put("csdo:DocId", new Clazz("senderIdCard.number"));
        mapSenderIdCard.put("csdo:DocCreationDate", new Clazz("senderIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));

        mapSenderAddress = new HashMap<String, Handler.Clazz>();
        mapSenderAddress.put("csdo:UnifiedCountryCode", new Clazz("senderOrgRegCountryCode.alpha2"));
        mapSenderAddress.put("csdo:RegionName", new Clazz("sender.region"));
        mapSenderAddress.put("csdo:DistrictName", new Clazz("sender.district"));
        mapSenderAddress.put("csdo:CityName", new Clazz("sender.city"));
        mapSenderAddress.put("csdo:StreetName", new Clazz("sender.streetHouse"));
        mapSenderAddress.put("csdo:BuildingNumberId", new Clazz("sender.house"));
        mapSenderAddress.put("csdo:RoomNumberId", new Clazz("sender.room"));
        mapSenderAddress.put("csdo:PostCode", new Clazz("sender.postalCode"));

        mapSenderIdCardAddress = new HashMap<String, Handler.Clazz>();
        mapSenderIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("senderIdCardRegCountry.alpha2"));
        mapSenderIdCardAddress.put("csdo:RegionName", new Clazz("senderIdCard.region"));
        mapSenderIdCardAddress.put("csdo:DistrictName", new Clazz("senderIdCard.district"));
        mapSenderIdCardAddress.put("csdo:CityName", new Clazz("senderIdCard.city"));
        mapSenderIdCardAddress.put("csdo:StreetName", new Clazz("senderIdCard.streetHouse"));
        mapSenderIdCardAddress.put("csdo:BuildingNumberId", new Clazz("senderIdCard.house"));
        mapSenderIdCardAddress.put("csdo:RoomNumberId", new Clazz("senderIdCard.room"));
        mapSenderIdCardAddress.put("csdo:PostCode", new Clazz("senderIdCard.postalCode"));

        mapSenderBranch = new HashMap<String, Handler.Clazz>();
        mapSenderBranch.put("csdo:SubjectBriefName", new Clazz("senderBranch.name"));
        mapSenderBranch.put("csdo:TaxpayerId", new Clazz("senderBranch.code"));
        mapSenderBranch.put("csdo:UnifiedCountryCode", new Clazz("senderOrgBranchCountry.alpha2"));
        mapSenderBranch.put("csdo:RegionName", new Clazz("senderBranch.region"));
        mapSenderBranch.put("csdo:DistrictName", new Clazz("senderBranch.district"));
        mapSenderBranch.put("csdo:CityName", new Clazz("senderBranch.city"));
        mapSenderBranch.put("csdo:StreetName", new Clazz("senderBranch.streetHouse"));
        mapSenderBranch.put("csdo:BuildingNumberId", new Clazz("senderBranch.house"));
        mapSenderBranch.put("csdo:RoomNumberId", new Clazz("senderBranch.room"));
        mapSenderBranch.put("csdo:PostCode", new Clazz("senderBranch.postalCode"));

        mapSenderContacts = new HashMap<String, Handler.Clazz>();
        mapSenderContacts.put("csdo:CommunicationChannelCode", new Clazz("code"));
        mapSenderContacts.put("csdo:CommunicationChannelName", new Clazz("name"));
        mapSenderContacts.put("csdo:CommunicationChannelId", new Clazz("contact"));

        mapRecipient = new HashMap<String, Handler.Clazz>();
        mapRecipient.put("csdo:SubjectName", new Clazz("recipientIdCard.FIO"));
        mapRecipient.put("csdo:SubjectBriefName", new Clazz("recipient.name"));
        mapRecipient.put("csdo:TaxpayerId", new Clazz("recipient.code"));
        mapRecipient.put("casdo:PersonId", new Clazz("recipientIdCard.numberRB"));
        mapRecipient.put("casdo:EqualIndicator", new Clazz("recipientDeclarantEqualFlag", Boolean.class));
        mapRecipient.put("casdo:ExchangePostOfficeCode", new Clazz("recipient.postalCode"));

        mapRecipientIdCard = new HashMap<String, Handler.Clazz>();
        mapRecipientIdCard.put("csdo:DocKindName", new Clazz("recipientIdentityCard.name"));
        mapRecipientIdCard.put("csdo:IdentityDocKindCode", new Clazz("recipientIdentityCard.code"));
        mapRecipientIdCard.put("csdo:DocId", new Clazz("recipientIdCard.number"));
        mapRecipientIdCard.put("csdo:DocCreationDate", new Clazz("recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));

        mapRecipientAddress = new HashMap<String, Handler.Clazz>();
        mapRecipientAddress.put("csdo:UnifiedCountryCode", new Clazz("recipientOrgRegCountryCode.alpha2"));
        mapRecipientAddress.put("csdo:RegionName", new Clazz("recipient.region"));
        mapRecipientAddress.put("csdo:DistrictName", new Clazz("recipient.district"));
        mapRecipientAddress.put("csdo:CityName", new Clazz("recipient.city"));
        mapRecipientAddress.put("csdo:StreetName", new Clazz("recipient.streetHouse"));
        mapRecipientAddress.put("csdo:BuildingNumberId", new Clazz("recipient.house"));
        mapRecipientAddress.put("csdo:RoomNumberId", new Clazz("recipient.room"));
        mapRecipientAddress.put("csdo:PostCode", new Clazz("recipient.postalCode"));

        mapRecipientIdCardAddress = new HashMap<String, Handler.Clazz>();
        mapRecipientIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("recipientIdCardRegCountry.alpha2"));
        mapRecipientIdCardAddress.put("csdo:RegionName", new Clazz("recipientIdCard.region"));
        mapRecipientIdCardAddress.put("csdo:DistrictName", new Clazz("recipientIdCard.district"));
        mapRecipientIdCardAddress.put("csdo:CityName", new Clazz("recipientIdCard.city"));
        mapRecipientIdCardAddress.put("csdo:StreetName", new Clazz("recipientIdCard.streetHouse"));
        mapRecipientIdCardAddress.put("csdo:BuildingNumberId", new Clazz("recipientIdCard.house"));
        mapRecipientIdCardAddress.put("csdo:RoomNumberId", new Clazz("recipientIdCard.room"));
        mapRecipientIdCardAddress.put("csdo:PostCode", new Clazz("recipientIdCard.postalCode"));

        mapRecipientBranch = new HashMap<String, Handler.Clazz>();
        mapRecipientBranch.put("csdo:SubjectBriefName", new Clazz("recipientBranch.name"));
        mapRecipientBranch.put("csdo:TaxpayerId", new Clazz("recipientBranch.code"));
        mapRecipientBranch.put("csdo:UnifiedCountryCode", new Clazz("recipientOrgBranchCountry.alpha2"));
        mapRecipientBranch.put("csdo:RegionName", new Clazz("recipientBranch.region"));
        mapRecipientBranch.put("csdo:DistrictName", new Clazz("recipientBranch.district"));
        mapRecipientBranch.put("csdo:CityName", new Clazz("recipientBranch.city"));
        mapRecipientBranch.put("csdo:StreetName", new Clazz("recipientBranch.streetHouse"));
        mapRecipientBranch.put("csdo:BuildingNumberId", new Clazz("recipientBranch.house"));
        mapRecipientBranch.put("csdo:RoomNumberId", new Clazz("recipientBranch.room"));
        mapRecipientBranch.put("csdo:PostCode", new Clazz("recipientBranch.postalCode"));

        mapRecipientContacts = new HashMap<String, Handler.Clazz>();
        mapRecipientContacts.put("csdo:CommunicationChannelCode", new Clazz("code"));
        mapRecipientContacts.put("csdo:CommunicationChannelName", new Clazz("name"));
        mapRecipientContacts.put("csdo:CommunicationChannelId", new Clazz("contact"));

        mapPayer = new HashMap<String, Handler.Clazz>();
        mapPayer.put("csdo:SubjectName", new Clazz("payerIdCard.FIO"));
        mapPayer.put("csdo:SubjectBriefName", new Clazz("payer.name"));
        mapPayer.put("csdo:TaxpayerId", new Clazz("payer.code"));
        mapPayer.put("casdo:PersonId", new Clazz("payerIdCard.numberRB"));
        mapPayer.put("casdo:EqualIndicator", new Clazz("payerDeclarantEqualFlag", Boolean.class));
        mapPayer.put("casdo:ExchangePostOfficeCode", new Clazz("payer.postalCode"));

        mapPayerIdCard = new HashMap<String, Handler.Clazz>();
        mapPayerIdCard.put("csdo:DocKindName", new Clazz("payerIdentityCard.name"));
        mapPayerIdCard.put("csdo:DocId", new Clazz("payerIdCard.number"));
        mapPayerIdCard.put("csdo:IdentityDocKindCode", new Clazz("payerIdentityCard.code"));
        mapPayerIdCard.put("csdo:DocCreationDate", new Clazz("payerIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));

        mapPayerAddress = new HashMap<String, Handler.Clazz>();
        mapPayerAddress.put("csdo:UnifiedCountryCode", new Clazz("payerOrgRegCountryCode.alpha2"));
        mapPayerAddress.put("csdo:RegionName", new Clazz("payer.region"));
        mapPayerAddress.put("csdo:DistrictName", new Clazz("payer.district"));
        mapPayerAddress.put("csdo:CityName", new Clazz("payer.city"));
        mapPayerAddress.put("csdo:StreetName", new Clazz("payer.streetHouse"));
        mapPayerAddress.put("csdo:BuildingNumberId", new Clazz("payer.house"));
        mapPayerAddress.put("csdo:RoomNumberId", new Clazz("payer.room"));
        mapPayerAddress.put("csdo:PostCode", new Clazz("payer.postalCode"));

        mapPayerIdCardAddress = new HashMap<String, Handler.Clazz>();
        mapPayerIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("payerIdCardRegCountry.alpha2"));
        mapPayerIdCardAddress.put("csdo:RegionName", new Clazz("payerIdCard.region"));
        mapPayerIdCardAddress.put("csdo:DistrictName", new Clazz("payerIdCard.district"));
        mapPayerIdCardAddress.put("csdo:CityName", new Clazz("payerIdCard.city"));
        mapPayerIdCardAddress.put("csdo:StreetName", new Clazz("payerIdCard.streetHouse"));
        mapPayerIdCardAddress.put("csdo:BuildingNumberId", new Clazz("payerIdCard.house"));
        mapPayerIdCardAddress.put("csdo:RoomNumberId", new Clazz("payerIdCard.room"));
        mapPayerIdCardAddress.put("csdo:PostCode", new Clazz("payerIdCard.postalCode"));

        mapPayerBranch = new HashMap<String, Handler.Clazz>();
        mapPayerBranch.put("csdo:SubjectBriefName", new Clazz("payerBranch.name"));
        mapPayerBranch.put("csdo:TaxpayerId", new Clazz("payerBranch.code"));
        mapPayerBranch.put("csdo:UnifiedCountryCode", new Clazz("payerOrgBranchCountry.alpha2"));
        mapPayerBranch.put("csdo:RegionName", new Clazz("payerBranch.region"));
        mapPayerBranch.put("csdo:DistrictName", new Clazz("payerBranch.district"));
        mapPayerBranch.put("csdo:CityName", new Clazz("payerBranch.city"));
        mapPayerBranch.put("csdo:StreetName", new Clazz("payerBranch.streetHouse"));
        mapPayerBranch.put("csdo:BuildingNumberId", new Clazz("payerBranch.house"));
        mapPayerBranch.put("csdo:RoomNumberId", new Clazz("payerBranch.room"));
        mapPayerBranch.put("csdo:PostCode", new Clazz("payerBranch.postalCode"));

        mapPayerContacts = new HashMap<String, Handler.Clazz>();
        mapPayerContacts.put("csdo:CommunicationChannelCode", new Clazz("code"));
        mapPayerContacts.put("csdo:CommunicationChannelName", new Clazz("name"));
        mapPayerContacts.put("csdo:CommunicationChannelId", new Clazz("contact"));

        mapCustomCost = new HashMap<String, Handler.Clazz>();
        mapCustomCost.put("casdo:CAValueAmount", new Clazz("totalCost", Double.class));
        // An attribute has its own "element@attribute" key, separate from the element's text. For
        // an element casdo:CAValueAmount with text 1500.25 and a currencyCode attribute, the key
        // "casdo:CAValueAmount" gives totalCost the Double 1500.25. The key
        // "casdo:CAValueAmount@currencyCode" sends the attribute text to currency.alpha3. Dropping
        // either entry leaves the amount or its currency without a target while the other still
        // maps.
        mapCustomCost.put("casdo:CAValueAmount@currencyCode", new Clazz("currency.alpha3"));
        // The exchange rate and its scaleNumber attribute go to separate fields, a Double and an
        // Integer. A rate of 2.5 with scaleNumber 100 is stored as 2.5 and 100, not combined into
        // one value.
        mapCustomCost.put("casdo:ExchangeRate", new Clazz("currencyExchange.currency", Double.class));
        mapCustomCost.put("casdo:ExchangeRate@scaleNumber", new Clazz("currencyRatio", Integer.class));

        mapTotalAmount = new HashMap<String, Handler.Clazz>();
        mapTotalAmount.put("casdo:TotalAmount", new Clazz("totalAmount", Double.class));
        mapTotalAmount.put("casdo:TotalAmount@currencyCode", new Clazz("currencyTotalAmount.alpha3"));

        mapCustomsValueAmount = new HashMap<String, Handler.Clazz>();
        mapCustomsValueAmount.put("casdo:CustomsValueAmount", new Clazz("customCost", Double.class));
        mapCustomsValueAmount.put("casdo:CustomsValueAmount@currencyCode", new Clazz("CustCostCurrencyCode.alpha3"));

        mapTotalCustomsValueAmount = new HashMap<String, Handler.Clazz>();
        mapTotalCustomsValueAmount.put("casdo:TotalCustomsValueAmount", new Clazz("totalCustomCost", Double.class));
        mapTotalCustomsValueAmount.put("casdo:TotalCustomsValueAmount@currencyCode", new Clazz("currencyTotalCustomCost.alpha3"));

        mapOriginCountry = new HashMap<String, Handler.Clazz>();
        mapOriginCountry.put("casdo:CACountryCode", new Clazz("originCountry.alpha2"));

        mapTransactionNature = new HashMap<String, Handler.Clazz>();
        mapTransactionNature.put("casdo:TransactionNatureCode", new Clazz("dealOperation.code"));
        mapTransactionNature.put("casdo:TransactionFeatureCode", new Clazz("DealFeature.code"));

        mapDeclarationConsignment = new HashMap<String, Handler.Clazz>();
        mapDeclarationConsignment.put("casdo:ContainerIndicator", new Clazz("containerIndicator", Boolean.class));

        mapBorderTransport = new HashMap<String, Handler.Clazz>();
        mapBorderTransport.put("csdo:UnifiedTransportModeCode", new Clazz("BorderTransport.code"));
        mapBorderTransport.put("casdo:RegistrationNationalityCode", new Clazz("BorderTransportNationality.alpha2"));
        mapBorderTransport.put("casdo:TransportMeansQuantity", new Clazz("borderTransportMeansQuantity", Integer.class));

        // Each registration id is paired with its countryCode attribute by key. The vehicle and
        // the first and second trailers use separate target prefixes, so their three ids and
        // nationalities do not overwrite one another.
        mapTransportMeans = new HashMap<String, Handler.Clazz>();
        mapTransportMeans.put("csdo:TransportMeansRegId", new Clazz("transportRecord.transportIdentifier"));
        mapTransportMeans.put("csdo:TransportMeansRegId@countryCode", new Clazz("transportMeansNationality.alpha2"));
        mapTransportMeans.put("csdo:VehicleId", new Clazz("transportRecord.vin"));
        mapTransportMeans.put("casdo:FirstTrailerRegId", new Clazz("transportRecordFirst.transportIdentifier"));
        mapTransportMeans.put("casdo:FirstTrailerRegId@countryCode", new Clazz("transportMeansNationalityFirst.alpha2"));
        mapTransportMeans.put("casdo:SecondTrailerRegId", new Clazz("transportRecordSecond.transportIdentifier"));
        mapTransportMeans.put("casdo:SecondTrailerRegId@countryCode", new Clazz("transportMeansNationalitySecond.alpha2"));

        // This table has the same keys as mapBorderTransport and fills the DATransport-prefixed
        // targets and transportMeansQuantity instead of the border ones.
        mapArrivalDeparture = new HashMap<String, Handler.Clazz>();
        mapArrivalDeparture.put("csdo:UnifiedTransportModeCode", new Clazz("DATransport.code"));
        mapArrivalDeparture.put("casdo:RegistrationNationalityCode", new Clazz("DATransportNationality.alpha2"));
        mapArrivalDeparture.put("casdo:TransportMeansQuantity", new Clazz("transportMeansQuantity", Integer.class));

        mapBorderCustomsOffice = new HashMap<String, Handler.Clazz>();
        mapBorderCustomsOffice.put("csdo:CustomsOfficeCode", new Clazz("customsOffice.code"));
        mapBorderCustomsOffice.put("csdo:UnifiedCountryCode", new Clazz("customsCountry.alpha2"));

        mapGoodsLocation = new HashMap<String, Handler.Clazz>();
        mapGoodsLocation.put("casdo:GoodsLocationCode", new Clazz("informationType.code"));
        mapGoodsLocation.put("csdo:CustomsOfficeCode", new Clazz("customsOffice.code"));
        mapGoodsLocation.put("casdo:PlaceName", new Clazz("locationName"));
        mapGoodsLocation.put("casdo:CustomsControlZoneId", new Clazz("location.licenseNumber"));

        // These targets have no prefix, and the table has no DistrictName or PostCode entry, so
        // those two elements find no target under this table.
        mapGoodsLocationAddress = new HashMap<String, Handler.Clazz>();
        mapGoodsLocationAddress.put("csdo:UnifiedCountryCode", new Clazz("country.alpha2"));
        mapGoodsLocationAddress.put("csdo:RegionName", new Clazz("region"));
        mapGoodsLocationAddress.put("csdo:CityName", new Clazz("city"));
        mapGoodsLocationAddress.put("csdo:StreetName", new Clazz("streetHouse"));
        mapGoodsLocationAddress.put("csdo:BuildingNumberId", new Clazz("house"));
        mapGoodsLocationAddress.put("csdo:RoomNumberId", new Clazz("room"));

        mapDeclarationGoodsItem = new HashMap<String, Handler.Clazz>();
        // wareNum is a Short, limited to 32767 like the loading-list counts.
        mapDeclarationGoodsItem.put("casdo:ConsignmentItemOrdinal", new Clazz("wareNum", Short.class));
        mapDeclarationGoodsItem.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
        mapDeclarationGoodsItem.put("casdo:GoodsDescriptionText", new Clazz("description"));
        mapDeclarationGoodsItem.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeight", Double.class));
        mapDeclarationGoodsItem.put("csdo:UnifiedNetMassMeasure", new Clazz("netWeight", Double.class));
        mapDeclarationGoodsItem.put("casdo:TotalGrossMassMeasure", new Clazz("totalGrossWeight", Double.class));
        mapDeclarationGoodsItem.put("casdo:TotalNetMassMeasure", new Clazz("totalNetWeight", Double.class));
        mapDeclarationGoodsItem.put("casdo:CIMSignCode", new Clazz("CIMSign"));
        mapDeclarationGoodsItem.put("casdo:GoodsProhibitionFreeCode", new Clazz("additionalSign"));
        // IPOCode and IPOSignCode both target intellectPropertySign, so a goods item carrying both
        // elements sends both values to one field.
        mapDeclarationGoodsItem.put("casdo:IPOCode", new Clazz("intellectPropertySign"));
        mapDeclarationGoodsItem.put("casdo:IPOSignCode", new Clazz("intellectPropertySign"));
        mapDeclarationGoodsItem.put("casdo:GoodsFeatureCode", new Clazz("wareFeatures"));
        mapDeclarationGoodsItem.put("casdo:CommodityAddCode", new Clazz("additionalCode.code_tnved_4"));
        mapDeclarationGoodsItem.put("casdo:LicenseGoodsKindCode", new Clazz("licenseKindCode"));
        mapDeclarationGoodsItem.put("casdo:CleanNetMassMeasure", new Clazz("netWeightNoPack", Double.class));
        mapDeclarationGoodsItem.put("casdo:CAValueAmount", new Clazz("invoiceCost", Double.class));
        mapDeclarationGoodsItem.put("casdo:CustomsValueAmount", new Clazz("customCost", Double.class));
        mapDeclarationGoodsItem.put("casdo:StatisticValueAmount", new Clazz("statisticCost", Double.class));
        mapDeclarationGoodsItem.put("casdo:ValuationMethodCode", new Clazz("costMethod.code"));
        mapDeclarationGoodsItem.put("casdo:GoodsTraceabilityCode", new Clazz("goodsTraceabilityCode"));

        // This table repeats mapDeclarationGoodsItem with two different targets. GoodsFeatureCode
        // goes to transpCategory.code instead of wareFeatures, and CommodityAddCode goes to
        // exactData.code instead of additionalCode.code_tnved_4. It also has no entries for
        // TotalGrossMassMeasure, TotalNetMassMeasure, LicenseGoodsKindCode or
        // GoodsTraceabilityCode, so those elements find no target when this table is used.
        mapDeclarationGoodsItemUs = new HashMap<String, Handler.Clazz>();
        mapDeclarationGoodsItemUs.put("casdo:ConsignmentItemOrdinal", new Clazz("wareNum", Short.class));
        mapDeclarationGoodsItemUs.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
        mapDeclarationGoodsItemUs.put("casdo:GoodsDescriptionText", new Clazz("description"));
        mapDeclarationGoodsItemUs.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeight", Double.class));
        mapDeclarationGoodsItemUs.put("csdo:UnifiedNetMassMeasure", new Clazz("netWeight", Double.class));
        mapDeclarationGoodsItemUs.put("casdo:CIMSignCode", new Clazz("CIMSign"));
        mapDeclarationGoodsItemUs.put("casdo:GoodsProhibitionFreeCode", new Clazz("additionalSign"));
        mapDeclarationGoodsItemUs.put("casdo:IPOCode", new Clazz("intellectPropertySign"));
        mapDeclarationGoodsItemUs.put("casdo:IPOSignCode", new Clazz("intellectPropertySign"));
        mapDeclarationGoodsItemUs.put("casdo:IPOSignCode", new Clazz("intellectPropertySign"));
        mapDeclarationGoodsItemUs.put("casdo:GoodsFeatureCode", new Clazz("transpCategory.code"));
        mapDeclarationGoodsItemUs.put("casdo:CommodityAddCode", new Clazz("exactData.code"));
        mapDeclarationGoodsItemUs.put("casdo:CleanNetMassMeasure", new Clazz("netWeightNoPack", Double.class));
        mapDeclarationGoodsItemUs.put("casdo:CAValueAmount", new Clazz("invoiceCost", Double.class));
        mapDeclarationGoodsItemUs.put("casdo:CustomsValueAmount", new Clazz("customCost", Double.class));
        mapDeclarationGoodsItemUs.put("casdo:StatisticValueAmount", new Clazz("statisticCost", Double.class));
        mapDeclarationGoodsItemUs.put("casdo:ValuationMethodCode", new Clazz("costMethod.code"));

        // In every GoodsMeasure-style table the element text is a Double quantity. Its
        // measurementUnitCode attribute goes to the ".code" property and the
        // MeasureUnitAbbreviationCode element goes to the ".short" property of the same target
        // prefix. When renaming a target, keep both unit entries on the same prefix or code and
        // abbreviation will split across objects.
        mapGoodsMeasure = new HashMap<String, Handler.Clazz>();
        mapGoodsMeasure.put("casdo:GoodsMeasure", new Clazz("unitAmount", Double.class));
        mapGoodsMeasure.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitAdd.code"));
        mapGoodsMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitAdd.short"));

        // The four AddGoodsMeasure tables have identical keys and differ only in targets:
        // quantity/unit, exciseQuantity/unitExcise, dueQuantity/unitDue and
        // trailerQuantity/unitExcise2. Which field receives a measure depends only on which of the
        // four tables is consulted, not on anything in the element.
        mapAddGoodsMeasure1 = new HashMap<String, Handler.Clazz>();
        mapAddGoodsMeasure1.put("casdo:GoodsMeasure", new Clazz("quantity", Double.class));
        mapAddGoodsMeasure1.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unit.code"));
        mapAddGoodsMeasure1.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unit.short"));

        mapAddGoodsMeasure2 = new HashMap<String, Handler.Clazz>();
        mapAddGoodsMeasure2.put("casdo:GoodsMeasure", new Clazz("exciseQuantity", Double.class));
        mapAddGoodsMeasure2.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitExcise.code"));
        mapAddGoodsMeasure2.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitExcise.short"));

        mapAddGoodsMeasure3 = new HashMap<String, Handler.Clazz>();
        mapAddGoodsMeasure3.put("casdo:GoodsMeasure", new Clazz("dueQuantity", Double.class));
        mapAddGoodsMeasure3.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitDue.code"));
        mapAddGoodsMeasure3.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitDue.short"));

        mapAddGoodsMeasure4 = new HashMap<String, Handler.Clazz>();
        mapAddGoodsMeasure4.put("casdo:GoodsMeasure", new Clazz("trailerQuantity", Double.class));
        mapAddGoodsMeasure4.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitExcise2.code"));
        mapAddGoodsMeasure4.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitExcise2.short"));

        // Both engine power tables use the same key. Table 1 fills kwtPower and table 2 fills
        // horsePower, each as a Double, and neither table converts between the two.
        mapEngineMaxPowerMeasure1 = new HashMap<String, Handler.Clazz>();
        mapEngineMaxPowerMeasure1.put("csdo:EngineMaxPowerMeasure", new Clazz("kwtPower", Double.class));

        mapEngineMaxPowerMeasure2 = new HashMap<String, Handler.Clazz>();
        mapEngineMaxPowerMeasure2.put("csdo:EngineMaxPowerMeasure", new Clazz("horsePower", Double.class));

        mapGoodsItemGroup = new HashMap<String, Handler.Clazz>();
        mapGoodsItemGroup.put("casdo:GoodsDescriptionText", new Clazz("description"));
        mapGoodsItemGroup.put("csdo:ObjectOrdinal", new Clazz("positionNumber", Integer.class));

        mapCommodityDescription = new HashMap<String, Handler.Clazz>();
        mapCommodityDescription.put("casdo:ManufacturerName", new Clazz("manufacturer"));
        mapCommodityDescription.put("casdo:TradeMarkName", new Clazz("tradeMark"));
        mapCommodityDescription.put("csdo:ProductMarkName", new Clazz("goodsMark"));
        mapCommodityDescription.put("csdo:ProductModelName", new Clazz("goodsModel"));
        mapCommodityDescription.put("csdo:ProductId", new Clazz("goodsMarking"));
        mapCommodityDescription.put("csdo:ProductSortName", new Clazz("goodsSort"));
        mapCommodityDescription.put("casdo:StandardName", new Clazz("goodsStandard"));
        mapCommodityDescription.put("csdo:ProductInstanceId", new Clazz("serialNumber"));
        mapCommodityDescription.put("csdo:ManufactureDate", new Clazz("dateIssue", Date.class, "yyyy-MM-dd"));

        // SubjectBriefName here and ManufacturerName in mapCommodityDescription both target
        // manufacturer.
        mapManufacturerDetails = new HashMap<String, Handler.Clazz>();
        mapManufacturerDetails.put("csdo:SubjectBriefName", new Clazz("manufacturer"));

        mapCommodityDescriptionUs = new HashMap<String, Handler.Clazz>();
        // Here "casdo:StandardName" becomes a Date parsed day-first with dots, "dd.MM.yyyy". In
        // mapCommodityDescription the same key goes to the text field goodsStandard, and every
        // other date entry in this file uses "yyyy-MM-dd". Swapping the two commodity tables
        // changes both the target field and the expected text format.
        mapCommodityDescriptionUs.put("casdo:StandardName", new Clazz("utOriginalRegisterDate", Date.class, "dd.MM.yyyy"));
        mapCommodityDescriptionUs.put("csdo:ManufactureDate", new Clazz("utAutoDateIssue", Date.class, "yyyy-MM-dd"));
        mapCommodityDescriptionUs.put("csdo:ProductInstanceId", new Clazz("utAutoFactoryNumber"));

        mapGoodsGroupMeasure = new HashMap<String, Handler.Clazz>();
        mapGoodsGroupMeasure.put("casdo:GoodsMeasure", new Clazz("goodsQuantity", Double.class));
        mapGoodsGroupMeasure.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("MeasureUnitQualifierName.code"));
        mapGoodsGroupMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("MeasureUnitQualifierName.short"));

        mapDTAutomobile = new HashMap<String, Handler.Clazz>();
        mapDTAutomobile.put("csdo:VehicleId", new Clazz("vin"));
        mapDTAutomobile.put("csdo:VehicleChassisId", new Clazz("chassisNumber"));
        mapDTAutomobile.put("csdo:ManufactureDate", new Clazz("yearBuiltSTR1", Date.class, "yyyy-MM-dd"));
        mapDTAutomobile.put("casdo:EngineVolumeMeasure", new Clazz("EngineVolumeQuanity", Integer.class));

        mapDTAutomobileUs = new HashMap<String, Handler.Clazz>();
        mapDTAutomobileUs.put("csdo:VehicleId", new Clazz("utAutoVin"));

        mapVehicleModel = new HashMap<String, Handler.Clazz>();
        mapVehicleModel.put("csdo:VehicleMakeName", new Clazz("originalModel"));
        mapVehicleModel.put("casdo:VehicleModelName", new Clazz("model"));
        mapVehicleModel.put("csdo:VehicleMakeCode", new Clazz("MarkiTSCode.code"));

        mapVehicleModelUs = new HashMap<String, Handler.Clazz>();
        mapVehicleModelUs.put("csdo:VehicleMakeName", new Clazz("utAutoMark"));
        mapVehicleModelUs.put("casdo:VehicleModelName", new Clazz("utAutoModel"));

        mapIPObjectRegistryId = new HashMap<String, Handler.Clazz>();
        mapIPObjectRegistryId.put("casdo:RegistryOwnerCode", new Clazz("ipoRegistryType"));
        mapIPObjectRegistryId.put("csdo:UnifiedCountryCode", new Clazz("ipoCountryCode.alpha2"));
        mapIPObjectRegistryId.put("casdo:IPObjectId", new Clazz("ipoRegistrationNumber"));

        mapCargoPackagePallet = new HashMap<String, Handler.Clazz>();
        mapCargoPackagePallet.put("casdo:CargoQuantity", new Clazz("pakageQuantity", Integer.class));
        mapCargoPackagePallet.put("casdo:CargoKindName", new Clazz("rBCargoKind"));

        // mapContainerList and every table assigned after it are not declared in this class, so
        // they are inherited static fields from Handler or a supertype. This block replaces them
        // with new HashMaps when HandlerForNewScheme is initialized. Reading a static field
        // through the class that declares it initializes only that class, so code reading these
        // fields through Handler sees the contents set here only after HandlerForNewScheme has
        // been initialized.
        mapContainerList = new HashMap<String, Handler.Clazz>();
        mapContainerList.put("casdo:ContainerId", new Clazz("containerIdentificaror"));

        mapExciseStamp = new HashMap<String, Handler.Clazz>();
        mapExciseStamp.put("casdo:ExciseStampQuantity", new Clazz("exciseCount", Double.class));

        mapCIM = new HashMap<String, Handler.Clazz>();
        mapCIM.put("casdo:CIMMarkingCode", new Clazz("CIMMarkingFlag"));
        mapCIM.put("casdo:CIMQuantity", new Clazz("CIMQuantity", Integer.class));

        mapCIMList = new HashMap<String, Handler.Clazz>();
        mapCIMList.put("casdo:VisualIdentifierCIMId", new Clazz("CIMID"));

        mapCIMRange = new HashMap<String, Handler.Clazz>();
        mapCIMRange.put("casdo:FirstVisualIdentifierCIMId", new Clazz("firstCIMID"));
        mapCIMRange.put("casdo:LastVisualIdentifierCIMId", new Clazz("lastCIMID"));

        mapIdentificationMeansDetails = new HashMap<String, Handler.Clazz>();
        // CIMMarkingCode and CIMQuantity also appear in mapCIM, where they fill CIMMarkingFlag and
        // CIMQuantity; here they fill the commonMarking fields.
        mapIdentificationMeansDetails.put("casdo:CIMMarkingCode", new Clazz("commonMarkingCode"));
        mapIdentificationMeansDetails.put("casdo:CIMQuantity", new Clazz("commonMarkingQuantity", Integer.class));

        mapCommonMarking = new HashMap<String, Handler.Clazz>();
        mapCommonMarking.put("casdo:AggregationKindCode", new Clazz("aggregationCode"));

        mapMarkingList = new HashMap<String, Handler.Clazz>();
        mapMarkingList.put("casdo:IdentificationMeansKindCode", new Clazz("identificationKindCode"));

        // The range-first and range-last tables share one key and differ only in target, first
        // versus last identification kind code.
        mapMarkingRangeFirst = new HashMap<String, Handler.Clazz>();
        mapMarkingRangeFirst.put("casdo:IdentificationMeansKindCode", new Clazz("firstIdentificationKindCode"));

        mapMarkingRangeLast = new HashMap<String, Handler.Clazz>();
        mapMarkingRangeLast.put("casdo:IdentificationMeansKindCode", new Clazz("lastIdentificationKindCode"));

        mapMarkingIdDetails = new HashMap<String, Handler.Clazz>();
        mapMarkingIdDetails.put("casdo:AIId", new Clazz("digitalId"));
        mapMarkingIdDetails.put("casdo:IdentifacationMeansUnitCharacterValueId", new Clazz("blockValue"));

        mapCustomsAggregatedCode = new HashMap<String, Handler.Clazz>();
        mapCustomsAggregatedCode.put("casdo:IdentifacationMeansCustomsId", new Clazz("aggregatedCode"));

        mapPeriodDate = new HashMap<String, Handler.Clazz>();
        mapPeriodDate.put("csdo:StartDate", new Clazz("DelivTimeDate", Date.class, "yyyy-MM-dd"));
        mapPeriodDate.put("csdo:EndDate", new Clazz("DelivTimeENDDate", Date.class, "yyyy-MM-dd"));

        mapPipelineGoods = new HashMap<String, Handler.Clazz>();
        mapPipelineGoods.put("casdo:PlaceName", new Clazz("OilField"));

        mapGoodsItemProcessing = new HashMap<String, Handler.Clazz>();
        mapGoodsItemProcessing.put("casdo:RateOfYieldText", new Clazz("outputRate"));
        mapGoodsItemProcessing.put("casdo:GoodsIdentificationMethodText", new Clazz("idMethodType"));
        mapGoodsItemProcessing.put("casdo:GoodsSubstituteText", new Clazz("Substitute"));
        mapGoodsItemProcessing.put("casdo:ProcessingOperationName", new Clazz("name"));
        mapGoodsItemProcessing.put("casdo:ProcessingOperationMethodText", new Clazz("description"));
        mapGoodsItemProcessing.put("casdo:InformationKindCode", new Clazz("processingKindCode"));

        mapProcessingDocument = new HashMap<String, Handler.Clazz>();
        mapProcessingDocument.put("csdo:DocId", new Clazz("processingDocNumber"));
        mapProcessingDocument.put("csdo:DocCreationDate", new Clazz("processingDocDate", Date.class, "yyyy-MM-dd"));

        mapProcessingSubject = new HashMap<String, Handler.Clazz>();
        mapProcessingSubject.put("csdo:SubjectName", new Clazz("processingOrgIdCard.FIO"));
        mapProcessingSubject.put("csdo:SubjectBriefName", new Clazz("processingOrg.name"));
        mapProcessingSubject.put("csdo:TaxpayerId", new Clazz("processingOrg.code"));
        mapProcessingSubject.put("casdo:PersonId", new Clazz("processingOrgIdCard.numberRB"));

        mapProcessingSubjectIdCard = new HashMap<String, Handler.Clazz>();
        mapProcessingSubjectIdCard.put("csdo:DocId", new Clazz("processingOrgIdCard.number"));
        mapProcessingSubjectIdCard.put("csdo:DocCreationDate", new Clazz("processingOrgIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));

        // Unlike the participant address tables, this table and mapProcessingPlaceAddress have no
        // DistrictName entry.
        mapProcessingSubjectAddress = new HashMap<String, Handler.Clazz>();
        mapProcessingSubjectAddress.put("csdo:UnifiedCountryCode", new Clazz("ProcessingOrgCountryCode.alpha2"));
        mapProcessingSubjectAddress.put("csdo:RegionName", new Clazz("processingOrg.region"));
        mapProcessingSubjectAddress.put("csdo:CityName", new Clazz("processingOrg.city"));
        mapProcessingSubjectAddress.put("csdo:StreetName", new Clazz("processingOrg.streetHouse"));
        mapProcessingSubjectAddress.put("csdo:BuildingNumberId", new Clazz("processingOrg.house"));
        mapProcessingSubjectAddress.put("csdo:RoomNumberId", new Clazz("processingOrg.room"));
        mapProcessingSubjectAddress.put("csdo:PostCode", new Clazz("processingOrg.postalCode"));

        mapProcessingPlace = new HashMap<String, Handler.Clazz>();
        mapProcessingPlace.put("casdo:PlaceName", new Clazz("processingPlace"));

        mapProcessingPlaceAddress = new HashMap<String, Handler.Clazz>();
        mapProcessingPlaceAddress.put("csdo:UnifiedCountryCode", new Clazz("ProcessingPlCountry.alpha2"));
        mapProcessingPlaceAddress.put("csdo:RegionName", new Clazz("prcPlRegion"));
        mapProcessingPlaceAddress.put("csdo:CityName", new Clazz("prcPlCity"));
        mapProcessingPlaceAddress.put("csdo:StreetName", new Clazz("prcPlStreetHouse"));
        mapProcessingPlaceAddress.put("csdo:BuildingNumberId", new Clazz("prcPlHouse"));
        mapProcessingPlaceAddress.put("csdo:RoomNumberId", new Clazz("prcPlRoomNumber"));
        mapProcessingPlaceAddress.put("csdo:PostCode", new Clazz("prcPlPostalCode"));

        mapProcessingProduct2 = new HashMap<String, Handler.Clazz>();
        mapProcessingProduct2.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
        mapProcessingProduct2.put("casdo:GoodsDescriptionText", new Clazz("description"));
        mapProcessingProduct2.put("casdo:GoodsMeasure", new Clazz("wareQuantity", Double.class));
        mapProcessingProduct2.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("MeasureUnitQualifierCode.code"));
        mapProcessingProduct2.put("casdo:MeasureUnitAbbreviationCode", new Clazz("MeasureUnitQualifierCode.short"));

        // This table holds the same five entries as mapProcessingProduct2, so choosing between the
        // two does not change any target.
        mapProcessingProduct3 = new HashMap<String, Handler.Clazz>();
        mapProcessingProduct3.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
        mapProcessingProduct3.put("casdo:GoodsDescriptionText", new Clazz("description"));
        mapProcessingProduct3.put("casdo:GoodsMeasure", new Clazz("wareQuantity", Double.class));
        mapProcessingProduct3.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("MeasureUnitQualifierCode.code"));
        mapProcessingProduct3.put("casdo:MeasureUnitAbbreviationCode", new Clazz("MeasureUnitQualifierCode.short"));

        // This table has the same entries as mapDeliveryTerms but is a separate map, so a change
        // to one is not reflected in the other.
        mapDeliveryTermsWare = new HashMap<String, Handler.Clazz>();
        mapDeliveryTermsWare.put("casdo:DeliveryTermsCode", new Clazz("deliveryTerms.code"));
        mapDeliveryTermsWare.put("casdo:PlaceName", new Clazz("deliveryPlace"));
        mapDeliveryTermsWare.put("casdo:DeliveryKindCode", new Clazz("deliveryTermsRB.code"));

        // This table and mapOriginCountryWare share the key CACountryCode and differ only in
        // target, preferenceCountry.alpha2 versus country.alpha2.
        mapPreferenceOriginCountryWare = new HashMap<String, Handler.Clazz>();
        mapPreferenceOriginCountryWare.put("casdo:CACountryCode", new Clazz("preferenceCountry.alpha2"));

        mapOriginCountryWare = new HashMap<String, Handler.Clazz>();
        mapOriginCountryWare.put("casdo:CACountryCode", new Clazz("country.alpha2"));

        mapPreference = new HashMap<String, Handler.Clazz>();
        mapPreference.put("casdo:CustomsClearanceChargesPrefCode", new Clazz("privilege1.code"));
        mapPreference.put("casdo:CustomsDutyPrefCode", new Clazz("privilege2.code"));
        mapPreference.put("casdo:ExcisePrefCode", new Clazz("privilege3.code"));
        mapPreference.put("casdo:VATPrefCode", new Clazz("privilege4.code"));

        mapCustomsProcedure = new HashMap<String, Handler.Clazz>();
        mapCustomsProcedure.put("casdo:CustomsProcedureCode", new Clazz("MainCustomsModeCode.code"));
        mapCustomsProcedure.put("casdo:PreviousCustomsProcedureModeCode", new Clazz("PrecedingCustomsModeCode.code"));
        mapCustomsProcedure.put("casdo:GoodsMoveFeatureCode", new Clazz("WareTransferFeature.code"));

        mapQuotaMeasureReminder1 = new HashMap<String, Handler.Clazz>();
        mapQuotaMeasureReminder1.put("casdo:GoodsMeasure", new Clazz("quotaQuantity", Double.class));
        mapQuotaMeasureReminder1.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("QuotaMeasureUnitQualifierCode.code"));
        mapQuotaMeasureReminder1.put("casdo:MeasureUnitAbbreviationCode", new Clazz("QuotaMeasureUnitQualifierCode.short"));

        mapQuotaMeasureReminder2 = new HashMap<String, Handler.Clazz>();
        mapQuotaMeasureReminder2.put("casdo:GoodsMeasure", new Clazz("quotaQuantity2", Double.class));
        mapQuotaMeasureReminder2.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("QuotaMeasureUnitQualifierCode2.code"));
        mapQuotaMeasureReminder2.put("casdo:MeasureUnitAbbreviationCode", new Clazz("QuotaMeasureUnitQualifierCode2.short"));

        mapPrecedingDoc = new HashMap<String, Handler.Clazz>();
        mapPrecedingDoc.put("casdo:LineId", new Clazz("precedingDocumentNumber"));
        mapPrecedingDoc.put("csdo:DocKindCode", new Clazz("modeCode.code"));
        mapPrecedingDoc.put("csdo:DocName", new Clazz("precedingDocumentName"));
        mapPrecedingDoc.put("casdo:ConsignmentItemOrdinal", new Clazz("precedingDocumentWareNumber"));

        // All four keys in this table share the one target dtmRegnumber, so every matching element
        // is routed to that same field. None of them has a value type, and DocCreationDate here
        // has no Date pattern.
        mapPrecedingDTMDocDetails = new HashMap<String, Handler.Clazz>();
        mapPrecedingDTMDocDetails.put("csdo:CustomsOfficeCode", new Clazz("dtmRegnumber"));
        mapPrecedingDTMDocDetails.put("csdo:DocCreationDate", new Clazz("dtmRegnumber"));
        mapPrecedingDTMDocDetails.put("casdo:CustomsDocumentId", new Clazz("dtmRegnumber"));
        mapPrecedingDTMDocDetails.put("csdo:UnifiedTransportModeCode", new Clazz("dtmRegnumber"));

        mapPrecedingGoods = new HashMap<String, Handler.Clazz>();
        mapPrecedingGoods.put("csdo:UnifiedNetMassMeasure", new Clazz("netWeightQuantity", Double.class));
        mapPrecedingGoods.put("casdo:GoodsMeasure", new Clazz("goodsQuantity", Double.class));
        mapPrecedingGoods.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("SupplMeasureUnitQualifier.code"));
        mapPrecedingGoods.put("casdo:MeasureUnitAbbreviationCode", new Clazz("SupplMeasureUnitQualifier.short"));

        mapPresentedDoc = new HashMap<String, Handler.Clazz>();
        mapPresentedDoc.put("csdo:DocKindCode", new Clazz("PrDocumentModeCode.code"));
        mapPresentedDoc.put("csdo:DocName", new Clazz("prDocumentName"));
        mapPresentedDoc.put("csdo:DocId", new Clazz("prDocumentNumber"));
        mapPresentedDoc.put("csdo:DocCreationDate", new Clazz("prDocumentDate", Date.class, "yyyy-MM-dd"));
        mapPresentedDoc.put("csdo:DocStartDate", new Clazz("prDocumentDateOn", Date.class, "yyyy-MM-dd"));
        mapPresentedDoc.put("csdo:DocValidityDate", new Clazz("prDocumentDateOff", Date.class, "yyyy-MM-dd"));
        mapPresentedDoc.put("csdo:UnifiedCountryCode", new Clazz("countryCode.alpha2"));
        mapPresentedDoc.put("casdo:CustomsTaxModeCode", new Clazz("customsPaymentModeCodeType.code"));
        mapPresentedDoc.put("csdo:EventDate", new Clazz("temporaryImportDate", Date.class, "yyyy-MM-dd"));
        mapPresentedDoc.put("casdo:ConsignmentItemOrdinal", new Clazz("prGoodsItemOrdinal", Integer.class));
        mapPresentedDoc.put("casdo:TemporaryImportKindCode", new Clazz("temporaryImportCode", Integer.class));
        mapPresentedDoc.put("casdo:DocAddInfoCode", new Clazz("prefDocId"));
        mapPresentedDoc.put("csdo:CustomsOfficeCode", new Clazz("customsOffice.code"));
        mapPresentedDoc.put("casdo:CAValueAmount", new Clazz("processingGoodsCost", Double.class));
        mapPresentedDoc.put("casdo:LicenseAnnexOrdinal", new Clazz("appNumber", Integer.class));

        mapPresentedLicensedGoodsDetails = new HashMap<String, Handler.Clazz>();
        mapPresentedLicensedGoodsDetails.put("casdo:ConsignmentItemOrdinal", new Clazz("goodsNumericLic", Integer.class));

        mapDocumentPresenting = new HashMap<String, Handler.Clazz>();
        mapDocumentPresenting.put("casdo:DocPresentKindCode", new Clazz("providingIndicationMark", Integer.class));
        mapDocumentPresenting.put("casdo:DocPresentDate", new Clazz("presentingLackingDate", Integer.class));
        mapDocumentPresenting.put("casdo:PrecedingDocId", new Clazz("custDocRegNumber"));
        mapDocumentPresenting.put("csdo:DocCreationDate", new Clazz("custDocRegNumberDate", Date.class, "yyyy-MM-dd"));

        // Two currencies stay apart in this table. UnifiedCurrencyN3Code goes to currency.code,
        // and the payment amount's currencyCode attribute goes to PaymentCurrencyCode.code. Both
        // use the ".code" property, whereas amount currencies in the declaration-level tables use
        // ".alpha3".
        mapGoodsItemPayment = new HashMap<String, Handler.Clazz>();
        mapGoodsItemPayment.put("casdo:CustomsTaxModeCode", new Clazz("mode.code"));
        mapGoodsItemPayment.put("casdo:TaxBaseMeasure", new Clazz("basis", Double.class));
        mapGoodsItemPayment.put("csdo:UnifiedCurrencyN3Code", new Clazz("currency.code"));
        mapGoodsItemPayment.put("csdo:UnifiedMeasurementUnitCode", new Clazz("rateTNVEDQualifierCode.code"));
        mapGoodsItemPayment.put("casdo:DutyTaxFeeRateDate", new Clazz("rateUseDate", Date.class, "yyyy-MM-dd"));
        mapGoodsItemPayment.put("casdo:CustomsTaxPaymentFeatureCode", new Clazz("featureCode.code"));
        mapGoodsItemPayment.put("casdo:CAPaymentNAmount", new Clazz("paymentSum", Double.class));
        mapGoodsItemPayment.put("casdo:CAPaymentNAmount@currencyCode", new Clazz("PaymentCurrencyCode.code"));
        mapGoodsItemPayment.put("casdo:ReferenceConsignmentItemOrdinal", new Clazz("lineNumber", Integer.class));//or second tag
        mapGoodsItemPayment.put("casdo:ReferenceLineId", new Clazz("lineNumber", Integer.class));

        mapEffectiveCustomsRate = new HashMap<String, Handler.Clazz>();
        mapEffectiveCustomsRate.put("casdo:DutyTaxFeeRateKindCode", new Clazz("unit"));
        mapEffectiveCustomsRate.put("casdo:DutyTaxFeeRateValue", new Clazz("rate", Double.class));
        mapEffectiveCustomsRate.put("csdo:UnifiedCurrencyN3Code", new Clazz("currency.code"));
        mapEffectiveCustomsRate.put("csdo:DayQuantity", new Clazz("numberDays", Integer.class));
        mapEffectiveCustomsRate.put("casdo:StageQuantity", new Clazz("numberStages", Integer.class));
        mapEffectiveCustomsRate.put("csdo:MonthQuantity", new Clazz("numberMonths", Integer.class));

        mapGoodsControlMeasure = new HashMap<String, Handler.Clazz>();
        mapGoodsControlMeasure.put("casdo:GoodsMeasure", new Clazz("STZQuantity", Double.class));
        mapGoodsControlMeasure.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitSTZ.code"));
        mapGoodsControlMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitSTZ.short"));

        mapGoodsTraceabilityMeasure = new HashMap<String, Handler.Clazz>();
        mapGoodsTraceabilityMeasure.put("casdo:GoodsMeasure", new Clazz("traceabilityQuantity", Double.class));
        mapGoodsTraceabilityMeasure.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitTraceability.code"));
        mapGoodsTraceabilityMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitTraceability.short"));

        // mapFactPayment and mapPaymentDoc both send casdo:PaymentDate to docDate with the same
        // pattern.
        mapFactPayment = new HashMap<String, Handler.Clazz>();
        mapFactPayment.put("casdo:CustomsTaxModeCode", new Clazz("payment.code"));
        mapFactPayment.put("casdo:CAPaymentNAmount", new Clazz("sum", Double.class));
        mapFactPayment.put("casdo:CAPaymentNAmount@currencyCode", new Clazz("currency.code"));
        mapFactPayment.put("casdo:PaymentDate", new Clazz("docDate", Date.class, "yyyy-MM-dd"));

        mapPaymentDoc = new HashMap<String, Handler.Clazz>();
        mapPaymentDoc.put("csdo:DocId", new Clazz("numberDoc"));
        mapPaymentDoc.put("casdo:PaymentDate", new Clazz("docDate", Date.class, "yyyy-MM-dd"));
        mapPaymentDoc.put("csdo:TaxpayerId", new Clazz("unp.code"));
        mapPaymentDoc.put("casdo:PersonId", new Clazz("idNumberFL"));

        mapPaymentDoc.put("casdo:CustomsTaxPaymentMethodCode", new Clazz("mode.code"));

        mapDefferedPayment = new HashMap<String, Handler.Clazz>();
        mapDefferedPayment.put("casdo:CustomsTaxModeCode", new Clazz("PaymentMode.code"));
        mapDefferedPayment.put("csdo:EndDate", new Clazz("DelayDate", Date.class, "yyyy-MM-dd"));

        mapPaymentScheduled = new HashMap<String, Handler.Clazz>();
        mapPaymentScheduled.put("csdo:ObjectOrdinal", new Clazz("stageNumber", Integer.class));
        mapPaymentScheduled.put("csdo:EndDate", new Clazz("DelayDocumentDate", Date.class, "yyyy-MM-dd"));

        mapPaymentGuarantee = new HashMap<String, Handler.Clazz>();
        mapPaymentGuarantee.put("casdo:PaymentGuaranteeMethodCode", new Clazz("PaymentWay.code"));
        mapPaymentGuarantee.put("casdo:GuaranteeAmount", new Clazz("guaranteeAmount", Double.class));
        mapPaymentGuarantee.put("csdo:DocId", new Clazz("guaranteeDocumentNumber"));
        mapPaymentGuarantee.put("csdo:DocCreationDate", new Clazz("guaranteeDocumentDate", Date.class, "yyyy-MM-dd"));

        // Here TaxpayerId goes to the plain field guaranteeUNP, while mapPaymentDoc sends the same
        // key to unp.code.
        mapPaymentGuarantee.put("csdo:TaxpayerId", new Clazz("guaranteeUNP"));
        mapPaymentGuarantee.put("csdo:BankId", new Clazz("bank.code"));

        mapSignatoryRepresentative = new HashMap<String, Handler.Clazz>();
        mapSignatoryRepresentative.put("casdo:RegistrationNumberId", new Clazz("fillerDTCertificateNumber.licenseNumber"));
        mapSignatoryRepresentative.put("csdo:DocId", new Clazz("fillerDTContractNumber"));
        mapSignatoryRepresentative.put("csdo:DocCreationDate", new Clazz("fillerDTContractDate", Date.class, "yyyy-MM-dd"));

        // The signatory person, signing and power-of-attorney tables all write under filler.*, but
        // their property names never overlap: number, dateOfGrant, certificateNumber and
        // dateOfGrantOff here; name, middleName, surname and position in mapSigning; prDocNumber,
        // prDocDate and prDocDateOff in mapPowerOfAttorney. Adding a property that already exists
        // in another of these tables would let one table overwrite the other's value.
        mapSignatoryPerson = new HashMap<String, Handler.Clazz>();
        mapSignatoryPerson.put("csdo:DocId", new Clazz("filler.number"));
        mapSignatoryPerson.put("csdo:DocCreationDate", new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
        mapSignatoryPerson.put("casdo:QualificationCertificateId", new Clazz("filler.certificateNumber"));
        mapSignatoryPerson.put("csdo:IdentityDocKindCode", new Clazz("fillerIdentityCard.code"));
        mapSignatoryPerson.put("csdo:UnifiedCountryCode", new Clazz("fillerIdentityCardCountry.alpha2"));
        mapSignatoryPerson.put("csdo:DocValidityDate", new Clazz("filler.dateOfGrantOff", Date.class, "yyyy-MM-dd"));

        mapSigning = new HashMap<String, Handler.Clazz>();
        mapSigning.put("csdo:FirstName", new Clazz("filler.name"));
        mapSigning.put("csdo:MiddleName", new Clazz("filler.middleName"));
        mapSigning.put("csdo:LastName", new Clazz("filler.surname"));
        mapSigning.put("csdo:PositionName", new Clazz("filler.position"));

        mapSigningCommunication = new HashMap<String, Handler.Clazz>();
        mapSigningCommunication.put("csdo:CommunicationChannelCode", new Clazz("code"));
        mapSigningCommunication.put("csdo:CommunicationChannelName", new Clazz("name"));
        mapSigningCommunication.put("csdo:CommunicationChannelId", new Clazz("contact"));

        mapPowerOfAttorney = new HashMap<String, Handler.Clazz>();
        mapPowerOfAttorney.put("csdo:DocId", new Clazz("filler.prDocNumber"));
        mapPowerOfAttorney.put("csdo:DocCreationDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
        mapPowerOfAttorney.put("csdo:DocValidityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));

        mapWoodDescription = new HashMap<String, Handler.Clazz>();
        mapWoodDescription.put("casdo:WoodSortimentName", new Clazz("woodSortiment"));
        mapWoodDescription.put("casdo:WoodKindName", new Clazz("woodKind"));
        mapWoodDescription.put("csdo:ProductSortName", new Clazz("productSortName"));
        mapWoodDescription.put("casdo:VolumeMeasure", new Clazz("contractVolumeQuantity", Double.class));
        mapWoodDescription.put("casdo:VolumeMeasure@measurementUnitCode", new Clazz("contractVolumeUnit.code"));
        mapWoodDescription.put("casdo:FactVolumeMeasure", new Clazz("factVolumeQuantity", Double.class));
        mapWoodDescription.put("casdo:FactVolumeMeasure@measurementUnitCode", new Clazz("factVolumeUnit.code"));

        mapAllowanceDetails = new HashMap<String, Handler.Clazz>();
        mapAllowanceDetails.put("csdo:UnifiedLengthMeasure", new Clazz("allowanceLengthQuantity", Double.class));
        mapAllowanceDetails.put("csdo:UnifiedLengthMeasure@measurementUnitCode", new Clazz("allowanceLengthUnit.code"));
        mapAllowanceDetails.put("csdo:UnifiedWidthMeasure", new Clazz("allowanceWidthQuantity", Double.class));
        mapAllowanceDetails.put("csdo:UnifiedWidthMeasure@measurementUnitCode", new Clazz("allowanceWidthUnit.code"));
        mapAllowanceDetails.put("csdo:UnifiedHeightMeasure", new Clazz("allowanceHeightQuantity", Double.class));
        mapAllowanceDetails.put("csdo:UnifiedHeightMeasure@measurementUnitCode", new Clazz("allowanceHeightUnit.code"));

        mapDeviationDetails = new HashMap<String, Handler.Clazz>();
        mapDeviationDetails.put("csdo:UnifiedLengthMeasure", new Clazz("deviationLengthQuantity", Double.class));
        mapDeviationDetails.put("csdo:UnifiedLengthMeasure@measurementUnitCode", new Clazz("deviationLengthUnit.code"));
        mapDeviationDetails.put("csdo:UnifiedWidthMeasure", new Clazz("deviationWidthQuantity", Double.class));
        mapDeviationDetails.put("csdo:UnifiedWidthMeasure@measurementUnitCode", new Clazz("deviationWidthUnit.code"));
        mapDeviationDetails.put("csdo:UnifiedHeightMeasure", new Clazz("deviationHeightQuantity", Double.class));
        mapDeviationDetails.put("csdo:UnifiedHeightMeasure@measurementUnitCode", new Clazz("deviationHeightUnit.code"));

        mapDiameterRangeDetails = new HashMap<String, Handler.Clazz>();
        mapDiameterRangeDetails.put("casdo:MinRangeMeasure", new Clazz("diameterMinRangeQuantity", Double.class));
        mapDiameterRangeDetails.put("casdo:MinRangeMeasure@measurementUnitCode", new Clazz("diameterMinRangeUnit.code"));
        mapDiameterRangeDetails.put("casdo:MaxRangeMeasure", new Clazz("diameterMaxRangeQuantity", Double.class));
        mapDiameterRangeDetails.put("casdo:MaxRangeMeasure@measurementUnitCode", new Clazz("diameterMaxRangeUnit.code"));

        // Unlike mapDiameterRangeDetails, this table has no "@measurementUnitCode" keys, so the
        // units of the second diameter range have no target.
        mapDiameterRangeDetails2 = new HashMap<String, Handler.Clazz>();
        mapDiameterRangeDetails2.put("casdo:MinRangeMeasure", new Clazz("diameterMinRangeQuantity2", Double.class));
        mapDiameterRangeDetails2.put("casdo:MaxRangeMeasure", new Clazz("diameterMaxRangeQuantity2", Double.class));
    }

}
