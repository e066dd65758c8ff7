/*
 * Reads a customs goods declaration XML document through SAX callbacks and fills a tree of
 * configurator Instance objects rooted at the declaration passed to the constructor. startElement
 * keeps dozens of boolean flags that record which container elements are open, and it opens an
 * empty curBuf for any leaf the open context maps. It also captures mapped attributes into mapAttr
 * and calls getMappingSet to add a collection entry, which becomes currentInstance for the values
 * that follow. endElement clears the closing element's flags, looks up a Clazz descriptor in the
 * static tables for the still-open context, and writes the buffered text, converted to the
 * descriptor's type, into currentInstance. Closing the root element completes country and currency
 * codes from classifiers, and every endElement stores currentInstance.
 */
package com.torvaren.customs.activity.imports.xml.dt;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import java.util.Map;
import org.configurator.Instance;
import java.util.HashMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import java.util.Date;
import com.torvaren.ujs.engine.tag.Format;
import java.util.Collection;
import org.configurator.Type;
import org.configurator.type.PredictableType;

/**
 * <!-- begin-user-doc --> Списки для каждого тега <!-- end-user-doc -->
 */
/**
 * Обработчик тега для новой схемы
 */
/**
 * Lookup tables mapping XML element keys (and "element@attribute" keys) to target field descriptors.
 */
public class HandlerForNewScheme extends Handler {

  /**
   * True when the declaration is a DTCommonImport or DTEDCommonImport instance. For these, a
   * cacdo:TransportMeansItemDetails block creates no DTBorderTransportMeans or DTDATransportMeans
   * entry, and its closing tag calls no removeLast. Transport values are therefore written to
   * whatever instance is already current.
   */
  boolean isDTIm;
  /**
   * Raised by the gdgdc:GoodsDeclaration or gd:GoodsDeclaration start tag and cleared by its end
   * tag. While it is set and no declarant, goods-shipment or signatory block is open, leaves are
   * read through mapDeclaration.
   */
  boolean isDeclaration;
  /**
   * Raised when csdo:SubjectBriefName starts inside the declarant block. From then on the
   * declarant's addresses are read through mapDeclarantAddress (declarant.* fields) rather than
   * mapDeclarantIdCardAddress (declarantIdCard.* fields). Only a start tag touches it, so it stays
   * set once raised. The sender, recipient and payer address flags below work the same way.
   */
  boolean isDeclarantAddress;
  boolean isDeclarantIdCardAddress;
  /**
   * Set while a party's ccdo:CommunicationDetails block is open. endElement then reads the channel
   * code, name and id through the contacts map and writes them onto the contact-list entry that
   * startElement created for the block.
   */
  boolean isContacts;


  boolean isGoodsShipment;
  boolean isDepartureCountry;
  boolean isDestinationCountry;
  boolean isTradeCountry;
  boolean isDeliveryTerms;
  boolean isInvoiceValue;
  /**
   * Raised by getAttribute when the element had at least one attribute listed in its map.
   * endElement then takes its attribute branch: it writes each value in mapAttr with that value's
   * own descriptor before the element text, and clears this flag and mapAttr. While it is set, the
   * plain-string branch with the preference and DTM splitting is bypassed.
   */
  boolean haveAttribute;
  boolean isSenderIdCardAddress;
  boolean isSenderAddress;
  boolean isSenderIdCard;
  boolean isRecipientIdCardAddress;
  boolean isRecipientAddress;
  boolean isRecipientIdCard;
  boolean isPayerIdCardAddress;
  boolean isPayerAddress;
  boolean isPayerIdCard;

  boolean isCustomCost;
  boolean isTotalCost;
  boolean isCustomsValueAmount;
  boolean isTotalCustomsValueAmount;
  boolean isOriginCountry;
  boolean isTransactionNature;

  boolean isDeclarationConsignment;
  boolean isBorderTransport;
  boolean isTransportMeans;

  boolean isArrivalDeparture;



  boolean isBorderCustomsOffice;
  boolean isGoodsLocation;
  boolean isGoodsLocationAddress;

  boolean isDeclarationGoodsItem;
  boolean isGoodsDescription;
  /**
   * Counts casdo:GoodsDescriptionText elements directly in the current goods item, outside goods
   * groups and processing products; it is reset to 0 when a goods item opens. The first text is
   * written to the goods item's description, and each later one to its own DTWareDescription
   * entry.
   */
  short countGoodsDescription = 0;
  boolean isGoodsMeasure;
  boolean isAddGoodsMeasure;
  /**
   * Number of cacdo:AddGoodsMeasureDetails blocks opened in the current goods item outside a quota
   * reminder; it is reset to 0 per goods item. getMapByNumber turns it into the target map, so the
   * order of the blocks decides which fields they fill.
   */
  short countAddGoodsMeasure = 0;
  boolean isCommodityGroupItem;

  boolean isGoodsItemGroup;
  boolean isGoodsGroupMeasure;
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
  boolean isIdentificatonMeansDetails;
  boolean isCommonMarking;
  boolean isMarkingList;
  boolean isMarkingRange;
  /**
   * Tell which item of an identification-means range is open, the first or the last. They choose
   * between mapMarkingRangeFirst and mapMarkingRangeLast, and decide which
   * DTMarkingIdDetailsFromRange collection a data unit is added to.
   */
  boolean isFirstMarkingRange;
  boolean isLastMarkingRange;
  boolean isMarkingIdDetailsFromList;
  boolean isMarkingIdDetailsFromRangeFirst;
  boolean isMarkingIdDetailsFromRangeLast;


  boolean isCustomsAggregatedCode;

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
  boolean isProcessingProduct;


  boolean isDeliveryTermsWare;
  boolean isOriginCountryWare;
  boolean isPreferenceCountryWare;
  boolean isPreference;
  boolean isCustomsProcedure;
  boolean isQuotaMeasureReminder;
  boolean isPrecedingDoc;
  boolean isPrecedingGoods;
  boolean isPresentedDoc;
  boolean isPresentedDocDetails;
  boolean isPresentedLicensedGoods;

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

  boolean isUeo;
  boolean isProcessingOperation;

  boolean isWoodDescription;

  boolean isAllowance;
  /**
   * Becomes true when csdo:UnifiedHeightMeasure closes while isAllowance is set, and is reset when
   * a goods item opens. Once it is true, startElement no longer treats length, width or height
   * measures as allowance values, so the same names fall through to the deviation map. Example: a
   * goods item with allowance length, width and height followed by deviation length, width and
   * height fills the three allowance fields and then the three deviation fields.
   */
  boolean isAllowanceEnd;

  boolean isDeviation;

  boolean isDiameterRange;
  /**
   * False until casdo:MaxRangeMeasure closes inside a diameter range, and reset per goods item.
   * Before that, min and max measures go to diameterMinRangeQuantity and diameterMaxRangeQuantity;
   * afterwards they go through mapDiameterRangeDetails2 to the fields ending in 2. Example: min,
   * max, min, max fills the first pair, then the second.
   */
  boolean isFirstDiameter;
  boolean isUeoSender;

  boolean isUeoRecipient;

  /**
   * Reset to 0 when a goods item opens. getEngineMaxPowerMapByNumber sends count 1 to kwtPower and
   * count 2 to horsePower, and any other count falls back to kwtPower. It is only consulted for
   * utilization declarations.
   */
  short countEngineMaxPower = 0;


  /**
   * Last value parsed from casdo:ProcessingProductKindCode. It starts at 1 and only that parse
   * changes it, so it carries over to later processing products and goods items. With 1, each
   * product description gets its own DTProcessingWareDescription entry. With 2 or 3, a
   * DTProcessingWaste or DTProcessingHeels entry is opened, and removeLast is called when the
   * product closes.
   */
  int processingKindCode = 1;
  /**
   * Set while cacdo:DTMDocDetails is open inside a preceding document. Its four leaves all target
   * dtmRegnumber, and setAdd joins them into one string instead of letting them overwrite each
   * other.
   */
  boolean isDtmDocDetails;
  /**
   * Attribute values of the element being read, keyed by descriptor, as returned by getAttribute.
   * Each capture replaces the map; endElement writes and clears it only in its attribute branch.
   */
  Map<Handler.Clazz, StringBuffer> mapAttr;
  /**
   * Collection name used for the next ccdo:CommunicationDetails block. Opening a party sets that
   * party's list, contacts inside a branch switch to the branch list, and signing contacts use the
   * filler list. Between these assignments the last value is kept.
   */
  String contactListName;
  /**
   * Ordinal of the quota reminder being read in the current goods item; it starts at 1 and is
   * reset to 1 per item. getQuotaMapByNumber turns 1 into the first quota map and 2 into the
   * second.
   */
  int countQuotaMeasure = 1;

  /**
   * Makes the given declaration both the root (decl) and the first write target, registers it in
   * nodes and stores it. Its type fixes isDTIm and isUtilization for the whole parse. These two
   * flags choose between the map variants, collection names and removeLast calls used later.
   */
  public HandlerForNewScheme(Context ctx, Instance instance) {

    super(ctx, instance);
    decl = instance;

    currentInstance = instance;
    nodes.add(currentInstance);
    currentInstance.store();
    this.ctx = ctx;

    this.isDTIm = Util.instanceOf(instance, "DTCommonImport") || Util.instanceOf(instance, "DTEDCommonImport");
    // DTUtilization and DTUS instances switch on isUtilization. This moves departure territory
    // codes to previousRegCountry and picks the Us goods item, commodity and automobile maps. It
    // also enables engine power reading, uses USContactListFiller for signing contacts and sends a
    // third additional measure to trailerQuantity.
    this.isUtilization = Util.instanceOf(instance, "DTUtilization") || Util.instanceOf(instance, "DTUS");

  }
  
  /**
   * The lookup tables are static, shared by all handler instances and filled once by the static
   * initializer. Each maps a qualified element name, or "element@attribute" for an attribute, to a
   * Clazz holding the target property path, the value type and, for dates, a parse pattern. This
   * table is created in its declaration, the others in the static block.
   */
  private static Map<String, Handler.Clazz> mapRegisterDocumentIdDetailsSender = new HashMap<>();
  private static Map<String, Handler.Clazz> mapRegisterDocumentIdDetailsRecipient;
  private static Map<String, Handler.Clazz> mapDeclaration;
  private static Map<String, Handler.Clazz> mapDeclarant;
  private static Map<String, Handler.Clazz> mapDeclarantIdCard;
  private static Map<String, Handler.Clazz> mapDeclarantAddress;
  private static Map<String, Handler.Clazz> mapDeclarantIdCardAddress;
  private static Map<String, Handler.Clazz> mapDeclarantBranch;
  private static Map<String, Handler.Clazz> mapDeclarantContacts;
  private static Map<String, Handler.Clazz> mapRegisterDocumentId;
  private static Map<String, Handler.Clazz> mapSender;
  
  /**
   * Makes two passes over the same name. The buffer pass reads the flags as they were before this
   * element opened. If the element is a leaf the open context maps, curBuf is replaced by a new
   * empty buffer for endElement to read, and mapped attributes are captured now, since SAX offers
   * them only here. The flag pass then raises context flags for container elements and may add a
   * collection entry through getMappingSet. Because the buffer pass comes first, a container's
   * start tag is never matched against the context it is opening.
   */
  @Override
  public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
    throws SAXException
  {
    // The same condition guards the declaration-level lookup in endElement. A name such as
    // csdo:DocId is therefore read as CorrectionRegNum only outside the declarant, goods-shipment
    // and signatory blocks.
    if ((isDeclaration) && (!isDeclarant) && (!isGoodsShipment) && (!isSignatoryRepresentative) && (!isSignatoryPerson))
    {
      if (mapDeclaration.containsKey(qualifiedName)) {
        curBuf = new StringBuffer();
      }
    }
    else if (isDeclarant)
    {
      // A party leaf gets a buffer if any of the party's maps lists it. endElement then decides
      // which map is actually used, from the nested address, ID card, branch, contacts and
      // registration flags.
      if (mapDeclarant.containsKey(qualifiedName))
      {
        curBuf = new StringBuffer();
      }
      else if (mapDeclarantIdCard.containsKey(qualifiedName))
      {
        curBuf = new StringBuffer();
      }
      else if (mapDeclarantAddress.containsKey(qualifiedName))
      {
        curBuf = new StringBuffer();
      }
      else if (mapDeclarantIdCardAddress.containsKey(qualifiedName))
      {
        curBuf = new StringBuffer();
      }
      else if (mapDeclarantBranch.containsKey(qualifiedName))
      {
        curBuf = new StringBuffer();
      }
      else if (mapDeclarantContacts.containsKey(qualifiedName))
      {
        curBuf = new StringBuffer();
      }
      else if (mapRegisterDocumentId.containsKey(qualifiedName))
      {
        curBuf = new StringBuffer();
      }
    }
    else if (isGoodsShipment)
    {
      // Shipment sub-blocks are tried in a fixed order and the first open one wins. The lookup in
      // endElement uses the same order, so a change to one chain needs the same change in the
      // other.
      if (isDepartureCountry)
      {
        // Utilization declarations read the departure block through a map whose csdo:TerritoryCode
        // fills previousRegCountry.alpha2 instead of a region code.
        if (isUtilization)
        {
          if (mapDepartureCountryUtilization.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (mapDepartureCountry.containsKey(qualifiedName)) {
          curBuf = new StringBuffer();
        }
      }
      else if (isDestinationCountry)
      {
        if (mapDestinationCountry.containsKey(qualifiedName)) {
          curBuf = new StringBuffer();
        }
      }
      else if (isTradeCountry)
      {
        if (mapTradeCountry.containsKey(qualifiedName)) {
          curBuf = new StringBuffer();
        }
      }
      else if ((isDeliveryTerms) && (!isDeclarationGoodsItem))
      {
        // Only delivery terms at shipment level land here; inside a goods item the same element is
        // handled by the isDeliveryTermsWare branch.
        if (mapDeliveryTerms.containsKey(qualifiedName)) {
          curBuf = new StringBuffer();
        }
      }
      else if (isInvoiceValue)
      {
        if (mapInvoiceValue.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
          mapAttr = getAttribute(atts, mapInvoiceValue, qualifiedName);
        }
      }
      else if (isSender)
      {
        // Same pattern as the declarant, with the sender maps and the sender's registration table.
        if (mapSender.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapSenderIdCard.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapSenderAddress.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapSenderIdCardAddress.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapSenderBranch.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapSenderContacts.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapRegisterDocumentIdDetailsSender.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
      }
      else if (isRecipient)
      {
        if (mapRecipient.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapRecipientIdCard.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapRecipientAddress.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapRecipientIdCardAddress.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapRecipientBranch.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapRecipientContacts.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapRegisterDocumentIdDetailsRecipient.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
      }
      else if (isPayer)
      {
        // The payer has no registration-document table, so only its name, ID card, address, branch
        // and contacts are read.
        if (mapPayer.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapPayerIdCard.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapPayerAddress.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapPayerIdCardAddress.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapPayerBranch.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (mapPayerContacts.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
      }
      else if ((mapCustomCost.containsKey(qualifiedName)) && (!isDeclarationGoodsItem))
      {
        // Amount elements directly under the goods shipment are recognised by name rather than by
        // a container flag. The one-shot flag raised here tells endElement which map to use; the
        // next end tag clears it, and for a leaf that is its own end tag. Example:
        // casdo:CAValueAmount with a currencyCode attribute fills totalCost as a Double and
        // currency.alpha3.
        curBuf = new StringBuffer();
        // For casdo:ExchangeRate, getGradeAttribute turns the scaleNumber attribute into a power
        // of ten, which is written to currencyRatio; a scale of 2 stores 100.
        mapAttr = getAttribute(atts, mapCustomCost, qualifiedName);
        isCustomCost = true;
      }
      else if ((mapTotalAmount.containsKey(qualifiedName)) && (!isDeclarationGoodsItem))
      {
        curBuf = new StringBuffer();
        mapAttr = getAttribute(atts, mapTotalAmount, qualifiedName);
        isTotalCost = true;
      }
      else if ((mapCustomsValueAmount.containsKey(qualifiedName)) && (!isDeclarationGoodsItem))
      {
        curBuf = new StringBuffer();
        mapAttr = getAttribute(atts, mapCustomsValueAmount, qualifiedName);
        isCustomsValueAmount = true;
      }
      else if ((mapTotalCustomsValueAmount.containsKey(qualifiedName)) && (!isDeclarationGoodsItem))
      {
        curBuf = new StringBuffer();
        mapAttr = getAttribute(atts, mapTotalCustomsValueAmount, qualifiedName);
        isTotalCustomsValueAmount = true;
      }
      else if ((isOriginCountry) && (!isDeclarationGoodsItem))
      {
        if (mapOriginCountry.containsKey(qualifiedName)) {
          curBuf = new StringBuffer();
        }
      }
      else if (isTransactionNature)
      {
        if (mapTransactionNature.containsKey(qualifiedName)) {
          curBuf = new StringBuffer();
        }
      }
      else if (isDeclarationConsignment)
      {
        // Consignment leaves are tried first, then border transport, arrival/departure and the
        // border customs office. Transport-means leaves are accepted only inside one of the two
        // transport blocks.
        if (mapDeclarationConsignment.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if (isBorderTransport)
        {
          if (mapBorderTransport.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
          }
          else if ((isTransportMeans) && 
            (mapTransportMeans.containsKey(qualifiedName)))
          {
            // The registration IDs of the vehicle and both trailers carry a countryCode attribute.
            // It is captured here so the nationality is written together with the ID.
            curBuf = new StringBuffer();
            mapAttr = getAttribute(atts, mapTransportMeans, qualifiedName);
          }
        }
        else if (isArrivalDeparture)
        {
          if (mapArrivalDeparture.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
          }
          else if ((isTransportMeans) && 
            (mapTransportMeans.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
            mapAttr = getAttribute(atts, mapTransportMeans, qualifiedName);
          }
        }
        else if ((isBorderCustomsOffice) && 
          (mapBorderCustomsOffice.containsKey(qualifiedName)))
        {
          curBuf = new StringBuffer();
        }
      }
      else if (isGoodsLocation)
      {
        if (mapGoodsLocation.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
        }
        else if ((isGoodsLocationAddress) && 
          (mapGoodsLocationAddress.containsKey(qualifiedName)))
        {
          curBuf = new StringBuffer();
        }
      }
      else if (isDeclarationGoodsItem)
      {
        // Inside a goods item, the item's own map (the Us variant for utilization) is tried first,
        // then measures, then one nested block chosen by the first open flag.
        if ((!isUtilization) && (mapDeclarationGoodsItem.containsKey(qualifiedName)))
        {
          curBuf = new StringBuffer();
        }
        else if ((isUtilization) && (mapDeclarationGoodsItemUs.containsKey(qualifiedName)))
        {
          curBuf = new StringBuffer();
        }
        else if ((mapGoodsMeasure.containsKey(qualifiedName)) && (!isCommodityGroupItem) && (!isQuotaMeasureReminder) && (!isPrecedingGoods) && (!isAddGoodsMeasure) && (!isGoodsControlMeasure) && (!isGoodsTraceabilityMeasure))
        {
          // casdo:GoodsMeasure occurs in many blocks. It counts as the item's own measure only
          // when no commodity group, quota, preceding goods, additional, control or traceability
          // measure block is open, so those blocks read it through their own maps.
          curBuf = new StringBuffer();
          mapAttr = getAttribute(atts, mapGoodsMeasure, qualifiedName);
        }
        else if ((isAddGoodsMeasure) && (getMapByNumber().containsKey(qualifiedName)))
        {
          // The additional-measure counter was raised when the block's container opened. The first
          // block's leaves therefore already see 1 and use mapAddGoodsMeasure1.
          curBuf = new StringBuffer();
          mapAttr = getAttribute(atts, getMapByNumber(), qualifiedName);
        }
        else if (isGoodsItemGroup)
        {
          // Inside a goods group, the group's own leaves are skipped for utilization declarations.
          // The later maps raise their flag on the leaf's start tag, and endElement relies on
          // those flags to pick the map.
          if ((mapGoodsItemGroup.containsKey(qualifiedName)) && (!isUtilization))
          {
            curBuf = new StringBuffer();
          }
          else if ((isCommodityGroupItem) && (isUtilization) && (mapCommodityDescriptionUs.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isCommodityGroupItem) && (!isUtilization) && (mapCommodityDescription.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if (mapGoodsGroupMeasure.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
            isGoodsGroupMeasure = true;
            mapAttr = getAttribute(atts, mapGoodsGroupMeasure, qualifiedName);
          }
          else if (mapManufacturerDetails.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
            isManufacturerDetails = true;
          }
          else if (mapWoodDescription.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
            isWoodDescription = true;
          }
          else if ((mapAllowanceDetails.containsKey(qualifiedName)) && (!isAllowanceEnd))
          {
            // A length, width or height measure counts as allowance only until the allowance's
            // height has closed; after that the same names reach the deviation test below.
            curBuf = new StringBuffer();
            isAllowance = true;
          }
          else if (mapDeviationDetails.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
            isDeviation = true;
          }
          else if (mapDiameterRangeDetails.containsKey(qualifiedName))
          {
            // isDiameterRange is raised by the first min or max measure, not by a container.
            // endElement uses isFirstDiameter to choose between the two diameter maps.
            curBuf = new StringBuffer();
            isDiameterRange = true;
          }
        }
        else if (isDTAutomobile)
        {
          // Utilization and other declarations use separate automobile and model maps. Engine
          // power is read only for utilization; both numbered maps list the same name, so the
          // first test already accepts it.
          if ((!isUtilization) && (mapDTAutomobile.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isUtilization) && (mapDTAutomobileUs.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((!isUtilization) && (mapVehicleModel.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isUtilization) && (mapVehicleModelUs.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isUtilization) && (mapEngineMaxPowerMeasure1.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isUtilization) && (mapEngineMaxPowerMeasure2.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
        }
        else if (isIPObjectRegistryId)
        {
          if (mapIPObjectRegistryId.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (isCargoPackagePallet)
        {
          if (mapCargoPackagePallet.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (isContainerList)
        {
          if (mapContainerList.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (isExciseStamp)
        {
          if (mapExciseStamp.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (isCIM)
        {
          if (mapCIM.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
          }
          else if (mapCIMList.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
          }
          else if (mapCIMRange.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
          }
        }
        else if (isIdentificatonMeansDetails)
        {
          // For identification-means leaves, list and range values are accepted only once their
          // container flags are set, and the customs aggregated ID is tested last.
          if (mapIdentificationMeansDetails.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
          }
          else if (mapCommonMarking.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
          }
          else if (isMarkingList)
          {
            // Once an ID-details entry has opened in a list, every leaf gets a buffer whatever its
            // name. The same holds for the first and last range items below.
            if (mapMarkingList.containsKey(qualifiedName))
            {
              curBuf = new StringBuffer();
            }
            else if (isMarkingIdDetailsFromList)
            {
              curBuf = new StringBuffer();
            }
          }
          else if (isMarkingRange)
          {
            if (isFirstMarkingRange)
            {
              if (mapMarkingRangeFirst.containsKey(qualifiedName))
              {
                curBuf = new StringBuffer();
              }
              else if (isMarkingIdDetailsFromRangeFirst)
              {
                curBuf = new StringBuffer();
              }
            }
            else if (isLastMarkingRange)
            {
              if (mapMarkingRangeLast.containsKey(qualifiedName))
              {
                curBuf = new StringBuffer();
              }
              else if (isMarkingIdDetailsFromRangeLast)
              {
                curBuf = new StringBuffer();
              }
            }
          }
          else if (mapCustomsAggregatedCode.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
          }
        }
        else if (isPeriodDate)
        {
          if (mapPeriodDate.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (isPipelineGoods)
        {
          if (mapPipelineGoods.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (isGoodsItemProcessing)
        {
          // Processing leaves are accepted only while their sub-block flag is set. Inside a
          // processing product every element gets a buffer, so the kind code and product values
          // need no list here.
          if (mapGoodsItemProcessing.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
          }
          else if ((isProcessingSubject) && (mapProcessingSubject.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isProcessingDocument) && (mapProcessingDocument.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isProcessingSubject) && (mapProcessingSubject.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isProcessingSubjectIdCard) && (mapProcessingSubjectIdCard.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isProcessingSubjectAddress) && (mapProcessingSubjectAddress.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isProcessingPlace) && (mapProcessingPlace.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isProcessingPlace) && 
            (mapProcessingPlaceAddress.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if (isProcessingProduct) {
            curBuf = new StringBuffer();
          }
        }
        else if (isDeliveryTermsWare)
        {
          if (mapDeliveryTermsWare.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (isOriginCountryWare)
        {
          if (mapOriginCountryWare.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (isPreferenceCountryWare)
        {
          if (mapPreferenceOriginCountryWare.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (isPreference)
        {
          if (mapPreference.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (isCustomsProcedure)
        {
          if (mapCustomsProcedure.containsKey(qualifiedName)) {
            curBuf = new StringBuffer();
          }
        }
        else if (isQuotaMeasureReminder)
        {
          // The reminder's ordinal picks the numbered map for both the buffer test and the
          // attribute capture.
          if (getQuotaMapByNumber(countQuotaMeasure).containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
            mapAttr = getAttribute(atts, getQuotaMapByNumber(countQuotaMeasure), qualifiedName);
          }
        }
        else if (isPrecedingDoc)
        {
          if (mapPrecedingDoc.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
          }
          else if ((isPrecedingGoods) && (mapPrecedingGoods.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
            mapAttr = getAttribute(atts, mapPrecedingGoods, qualifiedName);
          }
          else if ((isDtmDocDetails) && (mapPrecedingDTMDocDetails.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
            mapAttr = getAttribute(atts, mapPrecedingDTMDocDetails, qualifiedName);
          }
        }
        else if (isPresentedDoc)
        {
          // Document-level leaves are skipped while a presenting or licensed-goods block is open.
          // Names used at both levels, such as csdo:DocCreationDate or
          // casdo:ConsignmentItemOrdinal, therefore go to the sub-block's map.
          if ((mapPresentedDoc.containsKey(qualifiedName)) && (!isPresentedDocDetails) && (!isPresentedLicensedGoods))
          {
            curBuf = new StringBuffer();
          }
          else if ((isPresentedDocDetails) && (mapDocumentPresenting.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
          else if ((isPresentedLicensedGoods) && (mapPresentedLicensedGoodsDetails.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
        }
        else if (isCustomsPayment)
        {
          // Payment leaves and their currencyCode attributes are read until an effective-rate
          // block opens. Inside that block only the rate map applies, so
          // csdo:UnifiedCurrencyN3Code there feeds the rate's currency.
          if ((!isEffectiveCustomsRate) && (mapGoodsItemPayment.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
            mapAttr = getAttribute(atts, mapGoodsItemPayment, qualifiedName);
          }
          else if ((isEffectiveCustomsRate) && (mapEffectiveCustomsRate.containsKey(qualifiedName)))
          {
            curBuf = new StringBuffer();
          }
        }
        else if (isGoodsControlMeasure)
        {
          if (mapGoodsControlMeasure.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
            mapAttr = getAttribute(atts, mapGoodsControlMeasure, qualifiedName);
          }
        }
        else if (isGoodsTraceabilityMeasure)
        {
          if (mapGoodsTraceabilityMeasure.containsKey(qualifiedName))
          {
            curBuf = new StringBuffer();
            mapAttr = getAttribute(atts, mapGoodsTraceabilityMeasure, qualifiedName);
          }
        }
      }
      else if (isFactPayment)
      {
        // Payment blocks are reached only when no goods item is open, because the goods item
        // branch comes first in this chain.
        if (mapFactPayment.containsKey(qualifiedName))
        {
          curBuf = new StringBuffer();
          mapAttr = getAttribute(atts, mapFactPayment, qualifiedName);
        }
        else if ((isPaymentDoc) && (mapPaymentDoc.containsKey(qualifiedName)))
        {
          curBuf = new StringBuffer();
        }
      }
      else if (isDefferedPayment)
      {
        // csdo:EndDate exists at both levels. While the schedule is open it is read through the
        // schedule map and becomes DelayDocumentDate; otherwise it becomes DelayDate.
        if ((mapDefferedPayment.containsKey(qualifiedName)) && (!isPaymentScheduled))
        {
          curBuf = new StringBuffer();
        }
        else if ((isPaymentScheduled) && (mapPaymentScheduled.containsKey(qualifiedName)))
        {
          curBuf = new StringBuffer();
        }
      }
      else if ((isPaymentGuarantee) && 
        (mapPaymentGuarantee.containsKey(qualifiedName))) {
        curBuf = new StringBuffer();
      }
    }
    else if (isSignatoryRepresentative)
    {
      if (mapSignatoryRepresentative.containsKey(qualifiedName)) {
        curBuf = new StringBuffer();
      }
    }
    else if (isSignatoryPerson)
    {
      // The signatory person's own leaves are tried first; signing, communication and
      // power-of-attorney leaves are accepted only while their flags are set.
      if (mapSignatoryPerson.containsKey(qualifiedName))
      {
        curBuf = new StringBuffer();
      }
      else if ((isSigning) && (mapSigning.containsKey(qualifiedName)))
      {
        curBuf = new StringBuffer();
      }
      else if ((isSigningCommunication) && (mapSigningCommunication.containsKey(qualifiedName)))
      {
        curBuf = new StringBuffer();
      }
      else if ((isPowerOfAttorney) && (mapPowerOfAttorney.containsKey(qualifiedName))) {
        curBuf = new StringBuffer();
      }
    }
    // The flag pass starts here. The root element's flag is raised regardless of context.
    if ((qualifiedName.equals("gdgdc:GoodsDeclaration")) || (qualifiedName.equals("gd:GoodsDeclaration"))) {
      isDeclaration = true;
    }
    // Opening a party also names the contact list that its CommunicationDetails will be added to.
    if (qualifiedName.equals("cacdo:DeclarantDetails"))
    {
      isDeclarant = true;
      contactListName = "DTContactListDeclarant";
    }
    if ((qualifiedName.equals("cacdo:GDGoodsShipmentDetails")) || (qualifiedName.equals("cacdo:DeclarationGoodsShipmentDetails"))) {
      isGoodsShipment = true;
    }
    // Shipment and signatory flags are raised only outside party blocks. Inside a party, the else
    // branch raises the party's sub-block flags instead.
    if ((!isDeclarant) && (!isSender) && (!isRecipient) && (!isPayer))
    {
      if (isGoodsShipment)
      {
        if (qualifiedName.equals("cacdo:DepartureCountryDetails"))
        {
          isDepartureCountry = true;
        }
        else if (qualifiedName.equals("cacdo:DestinationCountryDetails"))
        {
          isDestinationCountry = true;
        }
        else if (qualifiedName.equals("cacdo:TradeCountryDetails"))
        {
          isTradeCountry = true;
        }
        else if ((qualifiedName.equals("cacdo:DeliveryTermsDetails")) && (!isDeclarationGoodsItem))
        {
          isDeliveryTerms = true;
        }
        else if (qualifiedName.equals("cacdo:InvoiceValueDetails"))
        {
          isInvoiceValue = true;
        }
        else if (qualifiedName.equals("cacdo:ConsignorDetails"))
        {
          isSender = true;
          contactListName = "DTContactListSender";
        }
        else if (qualifiedName.equals("cacdo:ConsigneeDetails"))
        {
          isRecipient = true;
          contactListName = "DTContactListRecipient";
        }
        else if (qualifiedName.equals("cacdo:FinancialSettlementSubjectDetails"))
        {
          isPayer = true;
          contactListName = "DTContactListPayer";
        }
        else if ((qualifiedName.equals("cacdo:OriginCountryDetails")) && (!isDeclarationGoodsItem))
        {
          isOriginCountry = true;
        }
        else if (qualifiedName.equals("cacdo:TransactionNatureDetails"))
        {
          isTransactionNature = true;
        }
        else if ((qualifiedName.equals("cacdo:GDConsignmentDetails")) || (qualifiedName.equals("cacdo:DeclarationConsignmentDetails")))
        {
          isDeclarationConsignment = true;
        }
        else if (qualifiedName.equals("cacdo:BorderTransportDetails"))
        {
          isBorderTransport = true;
        }
        else if (qualifiedName.equals("cacdo:TransportMeansItemDetails"))
        {
          // The transport-means entry is added to DTBorderTransportMeans or DTDATransportMeans,
          // depending on the enclosing block. Import declarations, and a block outside both
          // transport containers, get no entry.
          isTransportMeans = true;
          if ((!isDTIm) && (isBorderTransport)) {
            getMappingSet("DTBorderTransportMeans");
          } else if ((!isDTIm) && (isArrivalDeparture)) {
            getMappingSet("DTDATransportMeans");
          }
        }
        else if (qualifiedName.equals("cacdo:ArrivalDepartureTransportDetails"))
        {
          isArrivalDeparture = true;
        }
        else if (qualifiedName.equals("cacdo:BorderCustomsOfficeDetails"))
        {
          isBorderCustomsOffice = true;
          getMappingSet("DTBorderCustomsOffice");
        }
        else if (qualifiedName.equals("cacdo:GoodsLocationDetails"))
        {
          isGoodsLocation = true;
          getMappingSet("DTWareLocation");
        }
        else if ((isGoodsLocation) && (qualifiedName.equals("ccdo:SubjectAddressDetails")))
        {
          isGoodsLocationAddress = true;
        }
        else if ((qualifiedName.equals("cacdo:GDGoodsItemDetails")) || (qualifiedName.equals("cacdo:DeclarationGoodsItemDetails")))
        {
          // Opening a goods item resets every per-item counter and the allowance and diameter
          // state. The numbering of measures, descriptions, engine powers and quota reminders
          // therefore starts again for each item.
          isDeclarationGoodsItem = true;
          countAddGoodsMeasure = 0;
          countGoodsDescription = 0;
          countEngineMaxPower = 0;
          countQuotaMeasure = 1;
          isAllowanceEnd = false;
          isFirstDiameter = false;
          // The new wares entry becomes the target of every item value until the item closes.
          // getMappingSet gives it a sortIndex equal to its position, and the next line sets
          // wareIndex from the pre-incremented goodsQuantity.
          getMappingSet("wares");
          set(Short.class, Integer.toString(++goodsQuantity), "wareIndex");
        }
        else if ((isDeclarationGoodsItem) && (qualifiedName.equals("casdo:GoodsDescriptionText")) && (!isGoodsItemGroup) && (!isProcessingProduct))
        {
          // The counter is raised before the test, so the first text is skipped and stays on the
          // goods item. The second and later texts each open a DTWareDescription entry, which
          // receives the text and is left by removeLast at its closing tag. Example: three texts
          // give the item description plus two entries with sortIndex 1 and 2.
          countGoodsDescription = ((short)(countGoodsDescription + 1));
          if (countGoodsDescription > 1)
          {
            isGoodsDescription = true;
            getMappingSet("DTWareDescription");
          }
        }
        else if ((qualifiedName.equals("cacdo:GoodsMeasureDetails")) && (!isCommodityGroupItem) && (!isPrecedingGoods))
        {
          isGoodsMeasure = true;
        }
        else if ((qualifiedName.equals("cacdo:AddGoodsMeasureDetails")) && (!isQuotaMeasureReminder))
        {
          // Additional measures inside a quota reminder are not counted. Example: the third block
          // outside reminders goes to dueQuantity, or to trailerQuantity for utilization.
          isAddGoodsMeasure = true;
          countAddGoodsMeasure = ((short)(countAddGoodsMeasure + 1));
        }
        else if (qualifiedName.equals("cacdo:GoodsItemGroupDetails"))
        {
          // Non-utilization declarations add a DTWareGroupInformation entry per group. For
          // utilization, group values stay on the goods item and endElement skips the matching
          // removeLast.
          isGoodsItemGroup = true;
          if (!isUtilization) {
            getMappingSet("DTWareGroupInformation");
          }
        }
        else if (qualifiedName.equals("cacdo:CommodityGroupItemDetails"))
        {
          isCommodityGroupItem = true;
        }
        else if (qualifiedName.equals("cacdo:DTAutomobileDetails"))
        {
          // Same split as for groups: DTAutoInfo entries are created only outside utilization.
          isDTAutomobile = true;
          if (!isUtilization) {
            getMappingSet("DTAutoInfo");
          }
        }
        else if (qualifiedName.equals("cacdo:VehicleModelDetails"))
        {
          isVehicleModel = true;
        }
        else if (qualifiedName.equals("csdo:EngineMaxPowerMeasure"))
        {
          // Counts the engine power elements of the current goods item.
          countEngineMaxPower = ((short)(countEngineMaxPower + 1));
        }
        else if (qualifiedName.equals("cacdo:IPObjectRegistryIdDetails"))
        {
          isIPObjectRegistryId = true;
          getMappingSet("DTWareIPO");
        }
        else if (qualifiedName.equals("cacdo:CargoPackagePalletDetails"))
        {
          isCargoPackagePallet = true;
        }
        else if (qualifiedName.equals("cacdo:ContainerListDetails"))
        {
          isContainerList = true;
          getMappingSet("DTContainerNumber");
        }
        else if (qualifiedName.equals("cacdo:ExciseStampDetails"))
        {
          isExciseStamp = true;
        }
        else if (qualifiedName.equals("cacdo:CIMDetails"))
        {
          isCIM = true;
        }
        else if (qualifiedName.equals("cacdo:CIMListDetails"))
        {
          isCIMList = true;
          getMappingSet("DTCIMList");
        }
        else if (qualifiedName.equals("cacdo:CIMRangeDetails"))
        {
          isCIMRange = true;
          getMappingSet("DTCIMRange");
        }
        else if (qualifiedName.equals("cacdo:DTIdentificationMeansDetails"))
        {
          isIdentificatonMeansDetails = true;
        }
        else if (qualifiedName.equals("cacdo:IdentificationMeansDetails"))
        {
          isCommonMarking = true;
          getMappingSet("DTCommonMarking");
        }
        else if (qualifiedName.equals("cacdo:IdentificationMeansRangeDetails"))
        {
          isMarkingRange = true;
          getMappingSet("DTMarkingRange");
        }
        else if (isMarkingRange)
        {
          // While a range is open, this branch takes every element name. Only the first and last
          // items and their data units change state, and the list and customs-ID tests below are
          // not reached.
          if (qualifiedName.equals("cacdo:FirstIdentificationMeansItemDetails"))
          {
            isFirstMarkingRange = true;
          }
          else if (qualifiedName.equals("cacdo:LastIdentificationMeansItemDetails"))
          {
            isLastMarkingRange = true;
          }
          else if (qualifiedName.equals("cacdo:IdentificationMeansDataUnitDetails"))
          {
            // A data unit adds an ID-details entry under whichever range item is open; outside
            // both items nothing is created.
            if (isFirstMarkingRange)
            {
              isMarkingIdDetailsFromRangeFirst = true;
              getMappingSet("DTMarkingIdDetailsFromRangeFirst");
            }
            else if (isLastMarkingRange)
            {
              isMarkingIdDetailsFromRangeLast = true;
              getMappingSet("DTMarkingIdDetailsFromRangeLast");
            }
          }
        }
        else if (qualifiedName.equals("cacdo:IdentificationMeansItemDetails"))
        {
          isMarkingList = true;
          getMappingSet("DTMarkingList");
        }
        else if (qualifiedName.equals("cacdo:IdentificationMeansDataUnitDetails"))
        {
          // In a list, a data unit opens a DTMarkingIdDetailsFromList entry, which the shared
          // mapMarkingIdDetails fills.
          if (isMarkingList)
          {
            isMarkingIdDetailsFromList = true;
            getMappingSet("DTMarkingIdDetailsFromList");
          }
        }
        else if (qualifiedName.equals("casdo:IdentifacationMeansCustomsId"))
        {
          // The aggregated customs ID gets its own entry. The value from mapCustomsAggregatedCode
          // is written there when the element closes, and removeLast is called straight after.
          isCustomsAggregatedCode = true;
          getMappingSet("DTCustomsAggregatedCode");
        }
        else if (qualifiedName.equals("cacdo:PeriodDateDetails"))
        {
          isPeriodDate = true;
        }
        else if (qualifiedName.equals("cacdo:PipelineGoodsDetails"))
        {
          isPipelineGoods = true;
        }
        else if (qualifiedName.equals("cacdo:GoodsItemProcessingDetails"))
        {
          isGoodsItemProcessing = true;
        }
        else if (qualifiedName.equals("casdo:RateOfYieldText"))
        {
          // Each of these three texts gets its own entry. The entry receives the text from
          // mapGoodsItemProcessing and is left by removeLast when the same element closes.
          getMappingSet("DTRateOutputWare");
        }
        else if (qualifiedName.equals("casdo:GoodsIdentificationMethodText"))
        {
          getMappingSet("DTWareIdMethod");
        }
        else if (qualifiedName.equals("casdo:GoodsSubstituteText"))
        {
          getMappingSet("DTSubstitute");
        }
        else if (qualifiedName.equals("cacdo:ProcessingOperationDetails"))
        {
          // One DTProcessingOperations entry is created per operation; its name and method text
          // are written there, and removeLast runs when the operation closes.
          getMappingSet("DTProcessingOperations");
        }
        else if (qualifiedName.equals("cacdo:ProcessingSubjectDetails"))
        {
          // The processing organisation's name, ID card and address values all go into this
          // DTProcessingOrg entry.
          isProcessingSubject = true;
          getMappingSet("DTProcessingOrg");
        }
        else if (qualifiedName.equals("cacdo:ProcessingDocumentDetails"))
        {
          isProcessingDocument = true;
        }
        else if ((isProcessingSubject) && (qualifiedName.equals("ccdo:IdentityDocV3Details")))
        {
          isProcessingSubjectIdCard = true;
        }
        else if ((isProcessingSubject) && (qualifiedName.equals("ccdo:SubjectAddressDetails")))
        {
          isProcessingSubjectAddress = true;
        }
        else if (qualifiedName.equals("cacdo:ProcessingPlaceDetails"))
        {
          isProcessingPlace = true;
        }
        else if ((isProcessingPlace) && (qualifiedName.equals("ccdo:SubjectAddressDetails")))
        {
          isProcessingPlaceAddress = true;
        }
        else if (qualifiedName.equals("cacdo:ProcessingProductDetails"))
        {
          isProcessingProduct = true;
        }
        else if (qualifiedName.equals("cacdo:DeliveryTermsDetails"))
        {
          // Goods-item delivery terms and origin country reach these branches only because the
          // shipment-level branches above exclude isDeclarationGoodsItem.
          isDeliveryTermsWare = true;
        }
        else if (qualifiedName.equals("cacdo:OriginCountryDetails"))
        {
          isOriginCountryWare = true;
        }
        else if (qualifiedName.equals("cacdo:PrefOriginCountryDetails"))
        {
          isPreferenceCountryWare = true;
        }
        else if (qualifiedName.equals("cacdo:PreferenceDetails"))
        {
          isPreference = true;
        }
        else if (qualifiedName.equals("cacdo:CustomsProcedureDetails"))
        {
          isCustomsProcedure = true;
        }
        else if (qualifiedName.equals("cacdo:QuotaMeasureReminderDetails"))
        {
          isQuotaMeasureReminder = true;
        }
        else if (qualifiedName.equals("cacdo:PrecedingDocDetails"))
        {
          // Each preceding document gets a DTPrecedingDocument entry, which also receives the
          // joined DTM registration number and the preceding goods measures.
          isPrecedingDoc = true;
          getMappingSet("DTPrecedingDocument");
        }
        else if ((isPrecedingDoc) && (qualifiedName.equals("cacdo:DTMDocDetails")))
        {
          isDtmDocDetails = true;
        }
        else if (qualifiedName.equals("cacdo:PrecedingGoodsDetails"))
        {
          isPrecedingGoods = true;
        }
        else if (qualifiedName.equals("cacdo:PresentedDocDetails"))
        {
          // Each presented document gets a DTPresentedDocument entry; the presenting and
          // licensed-goods sub-blocks write into the same entry.
          isPresentedDoc = true;
          getMappingSet("DTPresentedDocument");
        }
        else if ((isPresentedDoc) && (qualifiedName.equals("cacdo:DocumentPresentingDetails")))
        {
          isPresentedDocDetails = true;
        }
        else if ((isPresentedDoc) && (qualifiedName.equals("cacdo:LicensedGoodsDetails")))
        {
          isPresentedLicensedGoods = true;
        }
        else if (qualifiedName.equals("cacdo:CustomsPaymentDetails"))
        {
          // Each payment gets a payments entry. An effective rate inside it has no entry of its
          // own, so rate values are written to the same payment.
          isCustomsPayment = true;
          getMappingSet("payments");
        }
        else if (qualifiedName.equals("cacdo:EffectiveCustomsRateDetails"))
        {
          isEffectiveCustomsRate = true;
        }
        else if (qualifiedName.equals("cacdo:GoodsControlMeasureDetails"))
        {
          isGoodsControlMeasure = true;
        }
        else if (qualifiedName.equals("cacdo:GoodsTraceabilityMeasureDetails"))
        {
          isGoodsTraceabilityMeasure = true;
        }
        else if (qualifiedName.equals("cacdo:GDFactPaymentDetails"))
        {
          // Fact payments are added to calculationDetalis; payment-document leaves opened inside
          // go into the same entry.
          isFactPayment = true;
          getMappingSet("calculationDetalis");
        }
        else if (qualifiedName.equals("cacdo:GDPaymentDocDetails"))
        {
          isPaymentDoc = true;
        }
        else if (qualifiedName.equals("cacdo:DefferedPaymentDetails"))
        {
          isDefferedPayment = true;
          getMappingSet("DTDelayPayments");
        }
        else if ((isDefferedPayment) && (qualifiedName.equals("cacdo:PaymentSheduleDetails")))
        {
          isPaymentScheduled = true;
        }
        else if (qualifiedName.equals("cacdo:PaymentGuaranteeDetails"))
        {
          isPaymentGuarantee = true;
          getMappingSet("DTGuarantee");
        }
      }
      else if (qualifiedName.equals("cacdo:SignatoryRepresentativeDetails"))
      {
        isSignatoryRepresentative = true;
      }
      else if (qualifiedName.equals("cacdo:SignatoryPersonV2Details"))
      {
        isSignatoryPerson = true;
      }
      else if (qualifiedName.equals("cacdo:SigningDetails"))
      {
        isSigning = true;
      }
      else if (qualifiedName.equals("ccdo:CommunicationDetails"))
      {
        // Communication details outside every party and outside the goods shipment are the signing
        // contacts. They go to DTContactListFiller, or to USContactListFiller for utilization.
        isSigningCommunication = true;
        contactListName = "DTContactListFiller";
        if (isUtilization) {
          contactListName = "USContactListFiller";
        }
        getMappingSet(contactListName);
      }
      else if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails"))
      {
        isPowerOfAttorney = true;
      }
    }
    else
    {
      // Inside a party, the name leaf that appears raises a flag. csdo:SubjectBriefName raises the
      // one that later makes endElement read addresses through the party's own address map instead
      // of its ID card address map.
      if (qualifiedName.equals("csdo:SubjectName")) {
        if (isDeclarant) {
          isDeclarantIdCardAddress = true;
        } else if (isSender) {
          isSenderIdCardAddress = true;
        } else if (isRecipient) {
          isRecipientIdCardAddress = true;
        } else if (isPayer) {
          isPayerIdCardAddress = true;
        }
      }
      if (qualifiedName.equals("csdo:SubjectBriefName")) {
        if (isDeclarant) {
          isDeclarantAddress = true;
        } else if (isSender) {
          isSenderAddress = true;
        } else if (isRecipient) {
          isRecipientAddress = true;
        } else if (isPayer) {
          isPayerAddress = true;
        }
      }
      if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
        if (isDeclarant) {
          isDeclarantIdCard = true;
        } else if (isSender) {
          isSenderIdCard = true;
        } else if (isRecipient) {
          isRecipientIdCard = true;
        } else if (isPayer) {
          isPayerIdCard = true;
        }
      }
      // An address inside a branch is not flagged as a party address, so its fields resolve
      // through the branch map.
      if ((qualifiedName.equals("ccdo:SubjectAddressDetails")) && ((isDeclarant) || (isSender) || (isRecipient) || (isPayer)) && (!isBranch)) {
        isAddress = true;
      }
      if ((isDeclarant) && (qualifiedName.equals("cacdo:RegisterDocumentIdDetails"))) {
        isUeo = true;
      }
      if ((isSender) && (qualifiedName.equals("cacdo:RegisterDocumentIdDetails"))) {
        isUeoSender = true;
      }
      if ((isRecipient) && (qualifiedName.equals("cacdo:RegisterDocumentIdDetails"))) {
        isUeoRecipient = true;
      }
      if ((qualifiedName.equals("cacdo:SubjectBranchDetails")) && ((isDeclarant) || (isSender) || (isRecipient) || (isPayer))) {
        isBranch = true;
      }
      // Party contacts go to the party's list, or to the party's branch list while a branch is
      // open. The chosen name stays in contactListName afterwards.
      if (qualifiedName.equals("ccdo:CommunicationDetails"))
      {
        isContacts = true;
        if (isBranch) {
          if (isDeclarant) {
            contactListName = "DTContactListBranchDeclarant";
          } else if (isSender) {
            contactListName = "DTContactListBranchSender";
          } else if (isRecipient) {
            contactListName = "DTContactListBranchRecipient";
          } else if (isPayer) {
            contactListName = "DTContactListBranchPayer";
          }
        }
        getMappingSet(contactListName);
      }
    }
  }
	private static Map<String, Clazz> mapDepartureCountry;
	private static Map<String, Clazz> mapDepartureCountryUtilization;
	private static Map<String, Clazz> mapDestinationCountry;

	/**
	 * Works in three steps. First it clears the flags of the closing element, calling removeLast
	 * where the start tag added an entry. Then it looks the closing name up in the maps of the
	 * still-open context and, if a descriptor is found, writes curBuf into currentInstance.
	 * Finally it runs follow-up work tied to the tag and stores currentInstance. Because flags are
	 * cleared first, a container's own end tag is looked up in its parent's context, while a leaf
	 * is looked up inside its container.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		Clazz clazz = null;

		// Сброс флагов по закрывающемуся тегу
		if (qualifiedName.equals("gdgdc:GoodsDeclaration") || qualifiedName.equals("gd:GoodsDeclaration")) {
			// Only one branch of this chain runs per tag. Inside a party, the party branch takes
			// every closing tag, so shipment flags stay untouched until the party has closed.
			isDeclaration = false;
		} else if (isDeclarant || isSender || isRecipient || isPayer) {
			if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
				isDeclarantIdCard = false;
				isSenderIdCard = false;
				isRecipientIdCard = false;
				isPayerIdCard = false;
			} else if (qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				isAddress = false;
			} else if (isDeclarant && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isUeo = false;
			} else if (isSender && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isUeoSender = false;
			} else if (isRecipient && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isUeoRecipient = false;
			} else if (qualifiedName.equals("ccdo:CommunicationDetails")) {
				// The contact entry is stored before removeLast, so its last values are saved
				// while it is still current.
				isContacts = false;
				currentInstance.store();
				removeLast();
			} else if (qualifiedName.equals("cacdo:SubjectBranchDetails")) {
				isBranch = false;
			} else if (qualifiedName.equals("cacdo:DeclarantDetails") || qualifiedName.equals("cacdo:ConsignorDetails")
					|| qualifiedName.equals("cacdo:ConsigneeDetails")
					|| qualifiedName.equals("cacdo:FinancialSettlementSubjectDetails")) {
				// Closing any of the four party elements clears all four party flags at once.
				isDeclarant = false;
				isSender = false;
				isRecipient = false;
				isPayer = false;
			}
		} else if (isGoodsShipment) {
			if (qualifiedName.equals("cacdo:GDGoodsShipmentDetails") || qualifiedName.equals("cacdo:DeclarationGoodsShipmentDetails")) {
				isGoodsShipment = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:DepartureCountryDetails")) {
				isDepartureCountry = false;
			} else if (qualifiedName.equals("cacdo:DestinationCountryDetails")) {
				isDestinationCountry = false;
			} else if (qualifiedName.equals("cacdo:TradeCountryDetails")) {
				isTradeCountry = false;
			} else if (qualifiedName.equals("cacdo:DeliveryTermsDetails") && !isDeclarationGoodsItem) {
				isDeliveryTerms = false;
			} else if (qualifiedName.equals("cacdo:InvoiceValueDetails")) {
				isInvoiceValue = false;
			} else if (qualifiedName.equals("cacdo:OriginCountryDetails") && !isDeclarationGoodsItem) {
				isOriginCountry = false;
			} else if (qualifiedName.equals("cacdo:TransactionNatureDetails")) {
				isTransactionNature = false;
			} else if (qualifiedName.equals("cacdo:GDConsignmentDetails") || qualifiedName.equals("cacdo:DeclarationConsignmentDetails")) {
				isDeclarationConsignment = false;
			} else if (qualifiedName.equals("cacdo:BorderTransportDetails")) {
				isBorderTransport = false;
			} else if (qualifiedName.equals("cacdo:TransportMeansItemDetails")) {
				// Mirrors the start tag: the transport-means entry is left only outside import
				// declarations.
				isTransportMeans = false;
				if (!isDTIm) {
					removeLast();
				}
			} else if (qualifiedName.equals("cacdo:ArrivalDepartureTransportDetails")) {
				isArrivalDeparture = false;
			} else if (qualifiedName.equals("cacdo:BorderCustomsOfficeDetails")) {
				isBorderCustomsOffice = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:GoodsLocationDetails")) {
				isGoodsLocation = false;
				removeLast();
			} else if (isGoodsLocation && qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				isGoodsLocationAddress = false;
			} else if (qualifiedName.equals("cacdo:GDGoodsItemDetails") || qualifiedName.equals("cacdo:DeclarationGoodsItemDetails")) {
				// Leaves the wares entry that was opened with the goods item.
				isDeclarationGoodsItem = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:GoodsMeasureDetails")) {
				isGoodsMeasure = false;
			} else if (qualifiedName.equals("cacdo:AddGoodsMeasureDetails") && !isQuotaMeasureReminder) {
				// Mirrors the start tag, which ignores additional measures inside a quota
				// reminder.
				isAddGoodsMeasure = false;
			} else if (qualifiedName.equals("cacdo:GoodsItemGroupDetails")) {
				// The group entry exists only for non-utilization declarations, so removeLast is
				// called only then.
				isGoodsItemGroup = false;
				if (!isUtilization) {
					removeLast();
				}
			} else if (qualifiedName.equals("cacdo:CommodityGroupItemDetails")) {
				isCommodityGroupItem = false;
				isGoodsGroupMeasure = false;
			} else if (qualifiedName.equals("cacdo:ManufacturerDetails")) {
				isManufacturerDetails = false;
			} else if (qualifiedName.equals("cacdo:WoodDescriptionDetails")) {
				isWoodDescription = false;
			} else if (qualifiedName.equals("cacdo:AllowanceDetails")) {
				isAllowance = false;
			} else if (qualifiedName.equals("cacdo:DeviationDetails")) {
				isDeviation = false;
			} else if (qualifiedName.equals("cacdo:DiameterRangeDetails")) {
				isDiameterRange = false;
			} else if (qualifiedName.equals("cacdo:DTAutomobileDetails")) {
				isDTAutomobile = false;
				if (!isUtilization) {
					removeLast();
				}
			} else if (qualifiedName.equals("cacdo:VehicleModelDetails")) {
				isVehicleModel = false;
			} else if (qualifiedName.equals("cacdo:IPObjectRegistryIdDetails")) {
				isIPObjectRegistryId = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:CargoPackagePalletDetails")) {
				isCargoPackagePallet = false;
			} else if (qualifiedName.equals("cacdo:ContainerListDetails")) {
				isContainerList = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:ExciseStampDetails")) {
				isExciseStamp = false;
			} else if (qualifiedName.equals("cacdo:CIMDetails")) {
				isCIM = false;
			} else if (qualifiedName.equals("cacdo:CIMListDetails")) {
				isCIMList = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:CIMRangeDetails")) {
				isCIMRange = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:DTIdentificationMeansDetails")) {
				isIdentificatonMeansDetails = false;
			} else if (qualifiedName.equals("cacdo:IdentificationMeansDetails")) {
				isCommonMarking = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:IdentificationMeansRangeDetails")) {
				isMarkingRange = false;
				removeLast();
			} else if (isMarkingRange) {
				// Like its start-tag counterpart, this branch takes every closing tag while a
				// range is open, so the list and data-unit branches below are skipped.
				if (qualifiedName.equals("cacdo:FirstIdentificationMeansItemDetails")) {
					isFirstMarkingRange = false;
				} else if (qualifiedName.equals("cacdo:LastIdentificationMeansItemDetails")) {
					isLastMarkingRange = false;
				} else if (qualifiedName.equals("cacdo:IdentificationMeansDataUnitDetails")) {
					if (isFirstMarkingRange) {
						isMarkingIdDetailsFromRangeFirst = false;
						removeLast();
					} else if (isLastMarkingRange) {
						isMarkingIdDetailsFromRangeLast = false;
						removeLast();
					}
				}
			} else if (qualifiedName.equals("cacdo:IdentificationMeansItemDetails")) {
				isMarkingList = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:IdentificationMeansDataUnitDetails")) {
				if (isMarkingList) {
					isMarkingIdDetailsFromList = false;
					removeLast();
				}
			} else if (qualifiedName.equals("cacdo:PeriodDateDetails")) {
				isPeriodDate = false;
			} else if (qualifiedName.equals("cacdo:PipelineGoodsDetails")) {
				isPipelineGoods = false;
			} else if (qualifiedName.equals("cacdo:GoodsItemProcessingDetails")) {
				isGoodsItemProcessing = false;
			} else if (qualifiedName.equals("cacdo:ProcessingDocumentDetails")) {
				isProcessingDocument = false;
			} else if (qualifiedName.equals("cacdo:ProcessingSubjectDetails")) {
				isProcessingSubject = false;
			} else if (isProcessingSubject && qualifiedName.equals("ccdo:IdentityDocV3Details")) {
				isProcessingSubjectIdCard = false;
			} else if (isProcessingSubject && qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				isProcessingSubjectAddress = false;
			} else if (qualifiedName.equals("cacdo:ProcessingPlaceDetails")) {
				isProcessingPlace = false;
			} else if (isProcessingPlace && qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				isProcessingPlaceAddress = false;
			} else if (qualifiedName.equals("cacdo:ProcessingProductDetails")) {
				// Waste (2) and heels (3) products opened an entry when their kind code closed, so
				// only those are left here. Kind 1 description entries are left one by one in the
				// last step.
				isProcessingProduct = false;
				if (processingKindCode == 2 || processingKindCode == 3) {
					removeLast();
				}
			} else if (qualifiedName.equals("cacdo:DeliveryTermsDetails")) {
				isDeliveryTermsWare = false;
			} else if (qualifiedName.equals("cacdo:OriginCountryDetails")) {
				isOriginCountryWare = false;
			} else if (qualifiedName.equals("cacdo:PrefOriginCountryDetails")) {
				isPreferenceCountryWare = false;
			} else if (qualifiedName.equals("cacdo:PreferenceDetails")) {
				isPreference = false;
			} else if (qualifiedName.equals("cacdo:CustomsProcedureDetails")) {
				isCustomsProcedure = false;
			} else if (qualifiedName.equals("cacdo:QuotaMeasureReminderDetails")) {
				isQuotaMeasureReminder = false;
				// The counter moves on after each reminder, so the next reminder is mapped through
				// the next numbered map. It starts at 1 for each goods item.
				countQuotaMeasure++;
			} else if (isPrecedingDoc && qualifiedName.equals("cacdo:DTMDocDetails")) {
				isDtmDocDetails = false;
			} else if (qualifiedName.equals("cacdo:PrecedingDocDetails")) {
				isPrecedingDoc = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:PrecedingGoodsDetails")) {
				isPrecedingGoods = false;
			} else if (qualifiedName.equals("cacdo:PresentedDocDetails")) {
				// Clears the presenting flag together with the document flag.
				isPresentedDoc = false;
				isPresentedDocDetails = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:DocumentPresentingDetails")) {
				isPresentedDocDetails = false;
			} else if (isPresentedDoc && qualifiedName.equals("cacdo:LicensedGoodsDetails")) {
				isPresentedLicensedGoods = false;
			} else if (qualifiedName.equals("cacdo:CustomsPaymentDetails")) {
				isCustomsPayment = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:EffectiveCustomsRateDetails")) {
				isEffectiveCustomsRate = false;
			} else if (qualifiedName.equals("cacdo:GoodsControlMeasureDetails")) {
				isGoodsControlMeasure = false;
			} else if (qualifiedName.equals("cacdo:GoodsTraceabilityMeasureDetails")) {
				isGoodsTraceabilityMeasure = false;
			} else if (qualifiedName.equals("cacdo:GDFactPaymentDetails")) {
				isFactPayment = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:GDPaymentDocDetails")) {
				isPaymentDoc = false;
			} else if (qualifiedName.equals("cacdo:DefferedPaymentDetails")) {
				isDefferedPayment = false;
				isPaymentScheduled = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:PaymentGuaranteeDetails")) {
				isPaymentGuarantee = false;
				removeLast();
			}
		} else if (qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")) {
			isSignatoryRepresentative = false;
		} else if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")) {
			isSignatoryPerson = false;
		} else if (qualifiedName.equals("cacdo:SigningDetails")) {
			isSigning = false;
		} else if (qualifiedName.equals("ccdo:CommunicationDetails")) {
			isSigningCommunication = false;
			removeLast();
		} else if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails")) {
			isPowerOfAttorney = false;
		}

		// Выбор описания поля по текущему контексту
		if (isDeclaration && !isDeclarant && !isGoodsShipment && !isSignatoryRepresentative && !isSignatoryPerson) {
			// The lookup follows the same context order as the buffer pass. Within a block, the
			// block's map is read first and then replaced by a deeper sub-block's map when that
			// sub-block is open. The innermost open block therefore decides, even when its map has
			// no entry.
			clazz = mapDeclaration.get(qualifiedName);
		} else if (isDeclarant) {
			// For a party address, the brief-name flag selects the party's own address map;
			// otherwise the ID card address map is used. Branch contacts use the contacts map and
			// other branch leaves the branch map; the registration table applies only while its
			// block is open.
			if (isAddress) {
				clazz = isDeclarantAddress ? mapDeclarantAddress.get(qualifiedName)
						: mapDeclarantIdCardAddress.get(qualifiedName);
			} else if (isDeclarantIdCard) {
				clazz = mapDeclarantIdCard.get(qualifiedName);
			} else if (isBranch) {
				if (isContacts) {
					clazz = mapDeclarantContacts.get(qualifiedName);
				} else {
					clazz = mapDeclarantBranch.get(qualifiedName);
				}
			} else if (isContacts) {
				clazz = mapDeclarantContacts.get(qualifiedName);
			} else if (isUeo) {
				clazz = mapRegisterDocumentId.get(qualifiedName);
			} else {
				clazz = mapDeclarant.get(qualifiedName);
			}
		} else if (isGoodsShipment) {
			if (isDepartureCountry) {
				if (isUtilization) {
					clazz = mapDepartureCountryUtilization.get(qualifiedName);
				} else {
					clazz = mapDepartureCountry.get(qualifiedName);
				}
			} else if (isDestinationCountry) {
				clazz = mapDestinationCountry.get(qualifiedName);
			} else if (isTradeCountry) {
				clazz = mapTradeCountry.get(qualifiedName);
			} else if (isDeliveryTerms && !isDeclarationGoodsItem) {
				clazz = mapDeliveryTerms.get(qualifiedName);
			} else if (isInvoiceValue) {
				clazz = mapInvoiceValue.get(qualifiedName);
			} else if (isSender) {
				if (isAddress) {
					clazz = isSenderAddress ? mapSenderAddress.get(qualifiedName)
							: mapSenderIdCardAddress.get(qualifiedName);
				} else if (isSenderIdCard) {
					clazz = mapSenderIdCard.get(qualifiedName);
				} else if (isBranch) {
					if (isContacts) {
						clazz = mapDeclarantContacts.get(qualifiedName);
					} else {
						clazz = mapSenderBranch.get(qualifiedName);
					}
				} else if (isContacts) {
					clazz = mapSenderContacts.get(qualifiedName);
				} else if (isUeoSender) {
					clazz = mapRegisterDocumentIdDetailsSender.get(qualifiedName);
				} else {
					clazz = mapSender.get(qualifiedName);
				}
			} else if (isRecipient) {
				if (isAddress) {
					clazz = isRecipientAddress ? mapRecipientAddress.get(qualifiedName)
							: mapRecipientIdCardAddress.get(qualifiedName);
				} else if (isRecipientIdCard) {
					clazz = mapRecipientIdCard.get(qualifiedName);
				} else if (isBranch) {
					if (isContacts) {
						clazz = mapDeclarantContacts.get(qualifiedName);
					} else {
						clazz = mapRecipientBranch.get(qualifiedName);
					}
				} else if (isContacts) {
					clazz = mapRecipientContacts.get(qualifiedName);
				} else if (isUeoRecipient) {
					clazz = mapRegisterDocumentIdDetailsRecipient.get(qualifiedName);
				} else {
					clazz = mapRecipient.get(qualifiedName);
				}
			} else if (isPayer) {
				if (isAddress) {
					clazz = isPayerAddress ? mapPayerAddress.get(qualifiedName)
							: mapPayerIdCardAddress.get(qualifiedName);
				} else if (isPayerIdCard) {
					clazz = mapPayerIdCard.get(qualifiedName);
				} else if (isBranch) {
					if (isContacts) {
						clazz = mapDeclarantContacts.get(qualifiedName);
					} else {
						clazz = mapPayerBranch.get(qualifiedName);
					}
				} else if (isContacts) {
					clazz = mapPayerContacts.get(qualifiedName);
				} else {
					clazz = mapPayer.get(qualifiedName);
				}
			} else if (isCustomCost) {
				// The one-shot amount flags are read and cleared here, at the amount's own end
				// tag.
				clazz = mapCustomCost.get(qualifiedName);
				isCustomCost = false;
			} else if (isTotalCost) {
				clazz = mapTotalAmount.get(qualifiedName);
				isTotalCost = false;
			} else if (isCustomsValueAmount) {
				clazz = mapCustomsValueAmount.get(qualifiedName);
				isCustomsValueAmount = false;
			} else if (isTotalCustomsValueAmount) {
				clazz = mapTotalCustomsValueAmount.get(qualifiedName);
				isTotalCustomsValueAmount = false;
			} else if (isOriginCountry && !isDeclarationGoodsItem) {
				clazz = mapOriginCountry.get(qualifiedName);
			} else if (isTransactionNature) {
				clazz = mapTransactionNature.get(qualifiedName);
			} else if (isDeclarationConsignment) {
				// Consignment leaves default to the consignment map. Border transport,
				// arrival/departure or the customs office replace it when open, and transport
				// means override either transport map.
				clazz = mapDeclarationConsignment.get(qualifiedName);
				if (isBorderTransport) {
					clazz = mapBorderTransport.get(qualifiedName);
					if (isTransportMeans) {
						clazz = mapTransportMeans.get(qualifiedName);
					}
				} else if (isArrivalDeparture) {
					clazz = mapArrivalDeparture.get(qualifiedName);
					if (isTransportMeans) {
						clazz = mapTransportMeans.get(qualifiedName);
					}
				} else if (isBorderCustomsOffice) {
					clazz = mapBorderCustomsOffice.get(qualifiedName);
				}
			} else if (isGoodsLocation) {
				// The goods location address overrides the location map while it is open.
				clazz = mapGoodsLocation.get(qualifiedName);
				if (isGoodsLocationAddress) {
					clazz = mapGoodsLocationAddress.get(qualifiedName);
				}
			} else if (isDeclarationGoodsItem) {
				// The item's map is the default. An open goods measure or additional measure takes
				// precedence over all nested blocks, followed by group, commodity, automobile and
				// the other sub-blocks.
				clazz = isUtilization ? mapDeclarationGoodsItemUs.get(qualifiedName)
						: mapDeclarationGoodsItem.get(qualifiedName);
				if (isGoodsMeasure) {
					clazz = mapGoodsMeasure.get(qualifiedName);
				} else if (isAddGoodsMeasure) {
					clazz = getMapByNumber().get(qualifiedName);
				} else if (isGoodsItemGroup && !isCommodityGroupItem) {
					clazz = mapGoodsItemGroup.get(qualifiedName);
				} else if (isCommodityGroupItem) {
					clazz = isUtilization ? mapCommodityDescriptionUs.get(qualifiedName)
							: mapCommodityDescription.get(qualifiedName);
					// Within a commodity, the manufacturer, wood and group-measure maps override
					// the commodity map when their flags are set, with the group measure applied
					// last.
					if (isManufacturerDetails) {
						clazz = mapManufacturerDetails.get(qualifiedName);
					}
					if (isWoodDescription) {
						clazz = mapWoodDescription.get(qualifiedName);
						if (isAllowance) {
							clazz = mapAllowanceDetails.get(qualifiedName);
							// The allowance height is the last allowance value taken; after it,
							// isAllowanceEnd stops startElement from treating later measures as
							// allowance.
							if (qualifiedName.equals("csdo:UnifiedHeightMeasure")) {
								isAllowanceEnd = true;
							}
						} else if (isDeviation) {
							clazz = mapDeviationDetails.get(qualifiedName);
						} else if (isDiameterRange) {
							if (!isFirstDiameter) {
								clazz = mapDiameterRangeDetails.get(qualifiedName);
								// The first max-range measure completes the first diameter pair;
								// later min and max measures in this goods item go to the second
								// pair.
								if (qualifiedName.equals("casdo:MaxRangeMeasure")) {
									isFirstDiameter = true;
								}
							} else {
								clazz = mapDiameterRangeDetails2.get(qualifiedName);
							}
						}
					}
					if (isGoodsGroupMeasure) {
						clazz = mapGoodsGroupMeasure.get(qualifiedName);
					}
				} else if (isDTAutomobile) {
					clazz = isUtilization ? mapDTAutomobileUs.get(qualifiedName) : mapDTAutomobile.get(qualifiedName);
					if (isVehicleModel) {
						clazz = isUtilization ? mapVehicleModelUs.get(qualifiedName)
								: mapVehicleModel.get(qualifiedName);
					} else if ("csdo:EngineMaxPowerMeasure".equals(qualifiedName) && isUtilization) {
						// Utilization engine power is mapped by ordinal: the first measure in the
						// item goes to kwtPower, the second to horsePower.
						clazz = getEngineMaxPowerMapByNumber().get(qualifiedName);
					}
				} else if (isIPObjectRegistryId) {
					clazz = mapIPObjectRegistryId.get(qualifiedName);
				} else if (isCargoPackagePallet) {
					clazz = mapCargoPackagePallet.get(qualifiedName);
				} else if (isContainerList) {
					clazz = mapContainerList.get(qualifiedName);
				} else if (isExciseStamp) {
					clazz = mapExciseStamp.get(qualifiedName);
				} else if (isCIM) {
					clazz = mapCIM.get(qualifiedName);
					if (isCIMList) {
						clazz = mapCIMList.get(qualifiedName);
					} else if (isCIMRange) {
						clazz = mapCIMRange.get(qualifiedName);
					}
				} else if (isIdentificatonMeansDetails) {
					// Marking leaves resolve from the outside in: identification means, then
					// common marking, then list or range item, then the ID-details entry.
					clazz = mapIdentificationMeansDetails.get(qualifiedName);
					if (isCommonMarking) {
						clazz = mapCommonMarking.get(qualifiedName);
						if (isMarkingList) {
							clazz = mapMarkingList.get(qualifiedName);
							if (isMarkingIdDetailsFromList) {
								clazz = mapMarkingIdDetails.get(qualifiedName);
							}
						} else if (isMarkingRange) {
							if (isFirstMarkingRange) {
								clazz = mapMarkingRangeFirst.get(qualifiedName);
								if (isMarkingIdDetailsFromRangeFirst) {
									clazz = mapMarkingIdDetails.get(qualifiedName);
								}
							} else if (isLastMarkingRange) {
								clazz = mapMarkingRangeLast.get(qualifiedName);
								if (isMarkingIdDetailsFromRangeLast) {
									clazz = mapMarkingIdDetails.get(qualifiedName);
								}
							}
						}
					}
					// The aggregated customs ID overrides whatever the marking maps returned,
					// since its name is tested regardless of the marking flags.
					if (mapCustomsAggregatedCode.containsKey(qualifiedName)) {
						clazz = mapCustomsAggregatedCode.get(qualifiedName);
					}
				} else if (isPeriodDate) {
					clazz = mapPeriodDate.get(qualifiedName);
				} else if (isPipelineGoods) {
					clazz = mapPipelineGoods.get(qualifiedName);
				} else if (isGoodsItemProcessing) {
					// The processing document is checked first. The subject map applies only while
					// neither the subject's ID card block nor its address block is open.
					clazz = mapGoodsItemProcessing.get(qualifiedName);
					if (isProcessingDocument) {
						clazz = mapProcessingDocument.get(qualifiedName);
					} else if (isProcessingSubject && !isProcessingSubjectIdCard && !isProcessingSubjectAddress) {
						clazz = mapProcessingSubject.get(qualifiedName);
					} else if (isProcessingSubjectIdCard) {
						clazz = mapProcessingSubjectIdCard.get(qualifiedName);
					} else if (isProcessingSubjectAddress) {
						clazz = mapProcessingSubjectAddress.get(qualifiedName);
					} else if (isProcessingPlace) {
						clazz = mapProcessingPlace.get(qualifiedName);
						if (isProcessingPlaceAddress) {
							clazz = mapProcessingPlaceAddress.get(qualifiedName);
						}
					} else if (isProcessingProduct) {
						if ("casdo:ProcessingProductKindCode".equals(qualifiedName)) {
							// Parsed from the kind code's text; a non-numeric value makes
							// Integer.parseInt throw NumberFormatException out of endElement.
							// Kinds 2 and 3 immediately add a waste or heels entry, so the product
							// values that follow are written there.
							processingKindCode = Integer.parseInt(curBuf.toString());
							if (processingKindCode == 2) {
								getMappingSet("DTProcessingWaste");
							} else if (processingKindCode == 3) {
								getMappingSet("DTProcessingHeels");
							}
						}
						// With kind 1, each product description opens a
						// DTProcessingWareDescription entry. It is filled from the description
						// entry of mapProcessingProduct2 and left in the last step.
						if (processingKindCode == 1 && "casdo:GoodsDescriptionText".equals(qualifiedName)) {
							getMappingSet("DTProcessingWareDescription");
						}
						// The kind code element itself has no entry in these maps, so it yields no
						// descriptor and is not written.
						clazz = getProcessingMapByNumber(processingKindCode).get(qualifiedName);
					}
				} else if (isDeliveryTermsWare) {
					clazz = mapDeliveryTermsWare.get(qualifiedName);
				} else if (isOriginCountryWare) {
					clazz = mapOriginCountryWare.get(qualifiedName);
				} else if (isPreferenceCountryWare) {
					clazz = mapPreferenceOriginCountryWare.get(qualifiedName);
				} else if (isPreference) {
					clazz = mapPreference.get(qualifiedName);
				} else if (isCustomsProcedure) {
					clazz = mapCustomsProcedure.get(qualifiedName);
				} else if (isQuotaMeasureReminder) {
					clazz = getQuotaMapByNumber(countQuotaMeasure).get(qualifiedName);
				} else if (isPrecedingDoc) {
					// Preceding goods override DTM details, and both override the document map.
					clazz = mapPrecedingDoc.get(qualifiedName);
					if (isPrecedingGoods) {
						clazz = mapPrecedingGoods.get(qualifiedName);
					} else if (isDtmDocDetails) {
						clazz = mapPrecedingDTMDocDetails.get(qualifiedName);
					}
				} else if (isPresentedDoc) {
					clazz = mapPresentedDoc.get(qualifiedName);
					if (isPresentedDocDetails) {
						clazz = mapDocumentPresenting.get(qualifiedName);
					} else if (isPresentedLicensedGoods) {
						clazz = mapPresentedLicensedGoodsDetails.get(qualifiedName);
					}
				} else if (isCustomsPayment) {
					// An open effective rate overrides the payment map for the same names.
					clazz = mapGoodsItemPayment.get(qualifiedName);
					if (isEffectiveCustomsRate) {
						clazz = mapEffectiveCustomsRate.get(qualifiedName);
					}
				} else if (isGoodsControlMeasure) {
					clazz = mapGoodsControlMeasure.get(qualifiedName);
				} else if (isGoodsTraceabilityMeasure) {
					clazz = mapGoodsTraceabilityMeasure.get(qualifiedName);
				}
			} else if (isFactPayment) {
				clazz = mapFactPayment.get(qualifiedName);
				if (isPaymentDoc) {
					clazz = mapPaymentDoc.get(qualifiedName);
				}
			} else if (isDefferedPayment) {
				clazz = mapDefferedPayment.get(qualifiedName);
				if (isPaymentScheduled) {
					clazz = mapPaymentScheduled.get(qualifiedName);
				}
			} else if (isPaymentGuarantee) {
				clazz = mapPaymentGuarantee.get(qualifiedName);
			}
		} else if (isSignatoryRepresentative) {
			clazz = mapSignatoryRepresentative.get(qualifiedName);
		} else if (isSignatoryPerson) {
			// Signatory person leaves are replaced by signing values while signing is open and no
			// communication block is. Once a communication block opens, communication values are
			// used; otherwise power-of-attorney values apply.
			clazz = mapSignatoryPerson.get(qualifiedName);
			if (isSigning && !isSigningCommunication) {
				clazz = mapSigning.get(qualifiedName);
			} else if (isSigningCommunication) {
				clazz = mapSigningCommunication.get(qualifiedName);
			} else if (isPowerOfAttorney) {
				clazz = mapPowerOfAttorney.get(qualifiedName);
			}
		}

		// Chooses how to write the text. A String descriptor without attributes is set as is, with
		// two special splits. A descriptor with a pattern goes through the pattern-aware set, and
		// an element with captured attributes writes each attribute first. curBuf is dropped only
		// when a descriptor was found.
		if (clazz != null) {

			if (clazz.clazz.getName().equals(String.class.getName()) && !haveAttribute) {

				// Преференция. Присваивание значения полям
				if (isPresentedDoc && clazz.id.equals("prefDocId")) {
					// The preference document code is split by length into three fields. Example:
					// ABCDEF gives ABC, DE and F; ABCD gives ABC, D and null; AB gives AB and two
					// nulls. Any length other than 6 leaves the last field null.
					int len = curBuf.length();
					Util.set(currentInstance, curBuf.substring(0, len > 2 ? 3 : len), "PreferenciiDocID.code");
					Util.set(currentInstance, len > 3 ? curBuf.substring(3, len > 4 ? 5 : len) : null, "prefDocId1");
					Util.set(currentInstance, len == 6 ? curBuf.substring(5) : null, "prefDocId");
				} else if (isDtmDocDetails) {
					// All four DTM leaves share the id dtmRegnumber, so they are told apart by
					// comparing the descriptor object with each map entry. Each entry is a
					// separate Clazz, which is what makes this identity test work.
					if (clazz == mapPrecedingDTMDocDetails.get("csdo:CustomsOfficeCode")) {
						String docId = curBuf.toString();
						setAdd(docId + "/", clazz.id);
					} else if (clazz == mapPrecedingDTMDocDetails.get("csdo:DocCreationDate")) {
						String prDate = curBuf.toString();
						// Text shaped YYYY-MM-DD becomes DDMMYY followed by a slash; fewer than
						// ten characters throw StringIndexOutOfBoundsException.
						String adm = prDate.substring(8, 10) + prDate.substring(5, 7) + prDate.substring(2, 4) + "/";
						setAdd(adm, clazz.id);
					} else if (clazz == mapPrecedingDTMDocDetails.get("casdo:CustomsDocumentId")) {
						String docId = curBuf.toString();
						setAdd(docId, clazz.id);
					} else if (clazz == mapPrecedingDTMDocDetails.get("csdo:UnifiedTransportModeCode")) {
						// Only the first two characters of the transport mode are kept, and setAdd
						// then moves them in front of the document number. A mode shorter than two
						// characters throws.
						String trMC = curBuf.toString().substring(0, 2);
						setAdd(trMC, clazz.id);
					}
				} else {
					set(curBuf.toString(), clazz.id);
				}

			} else if (clazz.pattern != null) {
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			} else if (haveAttribute) {
				// Each attribute is converted with its own descriptor's type before the element
				// text is written. Example: casdo:GoodsMeasure with measurementUnitCode writes
				// unitAdd.code, then unitAmount as a Double.
				for (Clazz clazzAttribute : mapAttr.keySet()) {
					set(clazzAttribute.clazz, mapAttr.get(clazzAttribute).toString(), clazzAttribute.id);
				}
				mapAttr = null;
				haveAttribute = false;

				set(clazz.clazz, curBuf.toString(), clazz.id);
			} else {
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
			// Cleared so the next leaf cannot pick up this text; startElement gives every mapped
			// leaf a fresh buffer.
			curBuf = null;
		}

		// When the root closes, the alpha-2 and alpha-3 codes written during the parse are
		// completed from the classifiers, on the instance that is current at that point.
		if (qualifiedName.equals("gdgdc:GoodsDeclaration") || qualifiedName.equals("gd:GoodsDeclaration")) {
			// Обработка данных из классов-справочников
			setCountryDigitCodeShortName("declarantOrgRegCountryCode");
			setCountryDigitCodeShortName("declarantOrgBranchCountry");
			setCountryDigitCodeShortName("declarantIdCardRegCountry");
			setCountryDigitCodeShortName("DispatchCountry");
			setCountryDigitCodeShortName("DestinationCountry");
			setCountryDigitCodeShortName("fillerIdentityCardCountry");
			setCountryDigitCodeShortName("declarantIdentityCardCountry");
			setCountryDigitCode("TradeCountry");
			setCountryDigitCodeShortName("senderUnifiedCountry");
			setCountryDigitCodeShortName("recipientUnifiedCountry");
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
			setCurrencyDigitCode("currency");
			setCurrencyDigitCode("currencyTotalAmount");
			setCurrencyDigitCode("currencyTotalCustomCost");
			setCountryDigitCodeShortName("declarantUeoCountry");
			if (isUtilization) {
				// For utilization, previousRegCountry.alpha2 came from the departure territory
				// code. A value of "000" is rewritten to "00" before the classifier lookup.
				if ("000".equals(Util.get(currentInstance, "previousRegCountry.alpha2"))) {
					Util.set(currentInstance, "00", "previousRegCountry.alpha2");
				}
				setCountryDigitCodeShortName("previousRegCountry");
			}
		} else {

			// Other end tags get follow-up work keyed on the tag: classifier lookups for codes
			// written just before, and removeLast for entries opened for a single leaf. Only the
			// first matching branch runs.
			if (isTransportMeans && qualifiedName.equals("csdo:TransportMeansRegId")) {
				// A transport ID's countryCode attribute was written together with the ID, so its
				// nationality is completed as soon as the ID closes.
				setCountryDigitCode("transportMeansNationality");
			} else if (isTransportMeans && qualifiedName.equals("casdo:FirstTrailerRegId")) {
				setCountryDigitCode("transportMeansNationalityFirst");
			} else if (isTransportMeans && qualifiedName.equals("casdo:SecondTrailerRegId")) {
				setCountryDigitCode("transportMeansNationalitySecond");
			} else if (qualifiedName.equals("cacdo:OriginCountryDetails")) {
				if (isDeclarationGoodsItem) {
					setCountryDigitCode("country");
				} else {
					setCountryDigitCodeShortName("originCountry");
				}
			} else if (qualifiedName.equals("cacdo:PreferenceDetails")) {
				setCountryDigitCodeShortName("preferenceCountry");
			} else if (isGoodsDescription) {
				// Tested before any tag name. The first end tag after a second or later
				// description text therefore leaves its DTWareDescription entry, and that end tag
				// is the description's own.
				isGoodsDescription = false;
				removeLast();
			} else if (isCustomsAggregatedCode) {
				isCustomsAggregatedCode = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:GoodsItemProcessingDetails")) {
				// Both processing countries are completed when the whole processing block closes,
				// on the instance current at that time.
				setCountryDigitCodeShortName("ProcessingOrgCountryCode");
				setCountryDigitCodeShortName("ProcessingPlCountry");
			} else if (qualifiedName.equals("csdo:UnifiedCountryCode") && isProcessingSubjectAddress) {
				setCountryDigitCodeShortName("ProcessingOrgCountryCode");
			} else if (qualifiedName.equals("cacdo:LicensedGoodsDetails")) {
				setCountryDigitCode("countryCode");
			} else if (qualifiedName.equals("casdo:RateOfYieldText") || qualifiedName.equals("casdo:GoodsIdentificationMethodText")
					|| qualifiedName.equals("casdo:GoodsSubstituteText")) {
				// Leaves the entry that startElement opened for each of these three texts, after
				// its value was written above.
				removeLast();
			} else if ((processingKindCode == 1 && "casdo:GoodsDescriptionText".equals(qualifiedName) && isProcessingProduct)
					|| "cacdo:ProcessingOperationDetails".equals(qualifiedName)) {
				// Leaves the per-description entry of a kind-1 processing product, or the entry of
				// a processing operation.
				removeLast();
			} else if ("cacdo:ProcessingSubjectDetails".equals(qualifiedName)) {
				removeLast();
			} else if (isGoodsLocation && qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				// Completes the goods location country on the DTWareLocation entry, which is still
				// current because the location has not closed yet.
				setCountryDigitCodeShortName("country");
			}
		}

		// Runs for every end tag, whether or not a value was written.
		currentInstance.store();
	}

    /**
     * Called once per DTM leaf, in the order the leaves close. Example: office OFF gives "OFF/",
     * the date part appends "DDMMYY/", and the number appends "NUM". The two-character mode TT is
     * then appended, and the string is rebuilt as "OFF/DDMMYY/" + "TT" + "NUM". The branch is
     * chosen by length alone, so any two-character part is moved the same way; without a "/" it
     * goes to the front. Each result passes through Util.truncate for the property before being
     * set.
     */
    protected void setAdd(String value, String id) {

        // Значение дописывается к текущему; двухсимвольный код переносится сразу после последнего "/"
        String old = Util.get(currentInstance, id) == null ? value : Util.get(currentInstance, id) + value;

        if (value.length() == 2) {
            StringBuilder sb = new StringBuilder(old.substring(0, old.lastIndexOf("/") + 1));
            sb.append(value).append(old.substring(old.lastIndexOf("/") + 1, old.length() - 2));
            Util.set(currentInstance, Util.truncate(currentInstance, sb.toString(), id), id);
        } else {
            Util.set(currentInstance, Util.truncate(currentInstance, old, id), id);
        }
    }

    // Торговая страна
    private static Map<String, Clazz> mapTradeCountry;

    // Условия поставки
    private static Map<String, Clazz> mapDeliveryTerms;

    // Фактурная стоимость
    private static Map<String, Clazz> mapInvoiceValue;

    private static Map<String, Clazz> mapSenderIdCard;
    private static Map<String, Clazz> mapSenderAddress;
    private static Map<String, Clazz> mapSenderIdCardAddress;
    private static Map<String, Clazz> mapSenderBranch;
    private static Map<String, Clazz> mapSenderContacts;

    // Получатель
    private static Map<String, Clazz> mapRecipient;

    private static Map<String, Clazz> mapRecipientIdCard;
    private static Map<String, Clazz> mapRecipientAddress;
    private static Map<String, Clazz> mapRecipientIdCardAddress;
    private static Map<String, Clazz> mapRecipientBranch;
    private static Map<String, Clazz> mapRecipientContacts;

    // Плательщик
    private static Map<String, Clazz> mapPayer;

    private static Map<String, Clazz> mapPayerIdCard;
    private static Map<String, Clazz> mapPayerAddress;
    private static Map<String, Clazz> mapPayerIdCardAddress;
    private static Map<String, Clazz> mapPayerBranch;
    private static Map<String, Clazz> mapPayerContacts;

    // Расходы
    private static Map<String, Clazz> mapCustomCost;

    // Общая сумма
    private static Map<String, Clazz> mapTotalAmount;

    // Таможенная стоимость
    private static Map<String, Clazz> mapCustomsValueAmount;

    // Общая таможенная стоимость
    private static Map<String, Clazz> mapTotalCustomsValueAmount;

    // Страна происхождения
    private static Map<String, Clazz> mapOriginCountry;

    // Характер сделки
    private static Map<String, Clazz> mapTransactionNature;

    private static Map<String, Clazz> mapDeclarationConsignment;

    // Сведения о пограничном транспортном средстве
    private static Map<String, Clazz> mapBorderTransport;

    // Транспортные средства
    private static Map<String, Clazz> mapTransportMeans;

    // Места прибытия-убытия
    private static Map<String, Clazz> mapArrivalDeparture;

    // Таможня на границе
    private static Map<String, Clazz> mapBorderCustomsOffice;

    // Местонахождение товаров
    private static Map<String, Clazz> mapGoodsLocation;

    private static Map<String, Clazz> mapGoodsLocationAddress;

    // Товар
    private static Map<String, Clazz> mapDeclarationGoodsItem;

    private static Map<String, Clazz> mapDeclarationGoodsItemUs;

    // Единицы измерения
    private static Map<String, Clazz> mapGoodsMeasure;
    /**
     * Additional-measure maps indexed by countAddGoodsMeasure through getMapByNumber; map 4
     * replaces map 3 for utilization.
     */
    private static Map<String, Clazz> mapAddGoodsMeasure1;
    private static Map<String, Clazz> mapAddGoodsMeasure2;
    private static Map<String, Clazz> mapAddGoodsMeasure3;
    private static Map<String, Clazz> mapAddGoodsMeasure4;
    private static Map<String, Clazz> mapEngineMaxPowerMeasure1;
    private static Map<String, Clazz> mapEngineMaxPowerMeasure2;

    private static Map<String, Clazz> mapGoodsItemGroup;

    private static Map<String, Clazz> mapCommodityDescription;

    private static Map<String, Clazz> mapManufacturerDetails;

    private static Map<String, Clazz> mapCommodityDescriptionUs;

    private static Map<String, Clazz> mapGoodsGroupMeasure;

    // ДТ на автомобиль
    private static Map<String, Clazz> mapDTAutomobile;

    // ДТ на автомобиль
    private static Map<String, Clazz> mapDTAutomobileUs;

    // Модель и маркировка на автомобиль
    private static Map<String, Clazz> mapVehicleModel;

    // Модель и маркировка на автомобиль
    private static Map<String, Clazz> mapVehicleModelUs;

    private static Map<String, Clazz> mapIPObjectRegistryId;

    private static Map<String, Clazz> mapCargoPackagePallet;

    private static Map<String, Clazz> mapContainerList;

    private static Map<String, Clazz> mapExciseStamp;

    private static Map<String, Clazz> mapCIM;

    private static Map<String, Clazz> mapCIMList;

    private static Map<String, Clazz> mapCIMRange;

    private static Map<String, Clazz> mapIdentificationMeansDetails;

    private static Map<String, Clazz> mapCommonMarking;

    private static Map<String, Clazz> mapMarkingList;

    // Диапазон
    private static Map<String, Clazz> mapMarkingRangeFirst;

    private static Map<String, Clazz> mapMarkingRangeLast;

    private static Map<String, Clazz> mapMarkingIdDetails;

    private static Map<String, Clazz> mapCustomsAggregatedCode;

    private static Map<String, Clazz> mapPeriodDate;

    // Сведения о товаре, перемещаемом по трубопроводу
    private static Map<String, Clazz> mapPipelineGoods;

    private static Map<String, Clazz> mapGoodsItemProcessing;

    private static Map<String, Clazz> mapProcessingDocument;

    private static Map<String, Clazz> mapProcessingSubject;

    private static Map<String, Clazz> mapProcessingSubjectIdCard;

    private static Map<String, Clazz> mapProcessingSubjectAddress;

    private static Map<String, Clazz> mapProcessingPlace;

    private static Map<String, Clazz> mapProcessingPlaceAddress;

    // Продукция переработки
    private static Map<String, Clazz> mapProcessingProduct2;

    private static Map<String, Clazz> mapProcessingProduct3;

    private static Map<String, Clazz> mapDeliveryTermsWare;

    private static Map<String, Clazz> mapPreferenceOriginCountryWare;

    private static Map<String, Clazz> mapOriginCountryWare;

    private static Map<String, Clazz> mapPreference;
    
    // Таможенные процедуры
    private static Map<String, Clazz> mapCustomsProcedure;

    /**
     * Quota maps indexed by countQuotaMeasure through getQuotaMapByNumber.
     */
    private static Map<String, Clazz> mapQuotaMeasureReminder1;
    
    private static Map<String, Clazz> mapQuotaMeasureReminder2;
    
    // Предшествующие документы
    private static Map<String, Clazz> mapPrecedingDoc;

    private static Map<String, Clazz> mapPrecedingDTMDocDetails;

    private static Map<String, Clazz> mapPrecedingGoods;

    // Представляемые документы
    private static Map<String, Clazz> mapPresentedDoc;

    private static Map<String, Clazz> mapPresentedLicensedGoodsDetails;

    private static Map<String, Clazz> mapDocumentPresenting;

    // Сведения о таможенных платежах
    private static Map<String, Clazz> mapGoodsItemPayment;

    private static Map<String, Clazz> mapEffectiveCustomsRate;

    // Мера нетарифного регулирования
    private static Map<String, Clazz> mapGoodsControlMeasure;

    // Мера прослеживаемости
    private static Map<String, Clazz> mapGoodsTraceabilityMeasure;

    // Сведения об уплате
    private static Map<String, Clazz> mapFactPayment;

    private static Map<String, Clazz> mapPaymentDoc;

    // Отложенный платеж
    private static Map<String, Clazz> mapDefferedPayment;

    private static Map<String, Clazz> mapPaymentScheduled;

    private static Map<String, Clazz> mapPaymentGuarantee;

    private static Map<String, Clazz> mapSignatoryRepresentative;

    private static Map<String, Clazz> mapSignatoryPerson;

    private static Map<String, Clazz> mapSigning;

    private static Map<String, Clazz> mapSigningCommunication;

    private static Map<String, Clazz> mapPowerOfAttorney;

    private static Map<String, Clazz> mapWoodDescription;

    private static Map<String, Clazz> mapAllowanceDetails;

    private static Map<String, Clazz> mapDeviationDetails;

    private static Map<String, Clazz> mapDiameterRangeDetails;

    private static Map<String, Clazz> mapDiameterRangeDetails2;

    static {
        // Ids are resolved against currentInstance at write time. Bare ids such as code or contact
        // in the contact maps, or region and city in the goods location address, therefore name
        // fields of the entry getMappingSet made current, not of the declaration.
        mapRegisterDocumentIdDetailsSender.put("csdo:UnifiedCountryCode", new Clazz("senderUnifiedCountry.alpha2"));
        mapRegisterDocumentIdDetailsSender.put("casdo:RegistrationNumberId", new Clazz("senderRegNumberForeignUEO"));

        mapRegisterDocumentIdDetailsRecipient = new HashMap<String, Handler.Clazz>();
        mapRegisterDocumentIdDetailsRecipient.put("csdo:UnifiedCountryCode", new Clazz("recipientUnifiedCountry.alpha2"));
        mapRegisterDocumentIdDetailsRecipient.put("casdo:RegistrationNumberId", new Clazz("recipientRegNumberForeignUEO"));

        // Header dates carry the yyyy-MM-dd pattern, so endElement writes them through the
        // pattern-aware set rather than as plain text.
        mapDeclaration = new HashMap<String, Handler.Clazz>();
        mapDeclaration.put("casdo:DeclarationFeatureCode", new Clazz("DeclarationKind.code"));
        mapDeclaration.put("casdo:EDocIndicatorCode", new Clazz("ElectronicDocumentSign"));
        mapDeclaration.put("casdo:LoadingListsQuantity", new Clazz("specificationCount", Short.class));
        mapDeclaration.put("casdo:LoadingListsPageQuantity", new Clazz("specListCount", Short.class));
        mapDeclaration.put("casdo:CargoQuantity", new Clazz("placeCount", Integer.class));
        mapDeclaration.put("casdo:InternalDocId", new Clazz("outNumber"));
        mapDeclaration.put("csdo:DocId", new Clazz("CorrectionRegNum"));
        mapDeclaration.put("csdo:DocCreationDate", new Clazz("CorrectionDate", Date.class, "yyyy-MM-dd"));
        mapDeclaration.put("casdo:DeclarationChangeCode", new Clazz("CorrectionKind"));
        mapDeclaration.put("csdo:EDocDateTime", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
        mapDeclaration.put("casdo:DocUsageCode", new Clazz("docUsageCode"));

        // csdo:SubjectName goes to declarantIdCard.FIO and csdo:SubjectBriefName to
        // declarant.name; the brief name also raises the flag that picks the address map in
        // endElement.
        mapDeclarant = new HashMap<String, Handler.Clazz>();
        mapDeclarant.put("csdo:SubjectName", new Clazz("declarantIdCard.FIO"));
        mapDeclarant.put("csdo:SubjectBriefName", new Clazz("declarant.name"));
        mapDeclarant.put("csdo:TaxpayerId", new Clazz("declarant.code"));
        mapDeclarant.put("casdo:PersonId", new Clazz("declarantIdCard.numberRB"));

        mapDeclarantIdCard = new HashMap<String, Handler.Clazz>();
        mapDeclarantIdCard.put("csdo:DocKindName", new Clazz("declarantIdentityCard.name"));
        mapDeclarantIdCard.put("csdo:IdentityDocKindCode", new Clazz("declarantIdentityCard.code"));
        mapDeclarantIdCard.put("csdo:DocId", new Clazz("declarantIdCard.number"));
        mapDeclarantIdCard.put("csdo:DocCreationDate", new Clazz("declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
        mapDeclarantIdCard.put("csdo:DocValidityDate", new Clazz("declarantIdCard.dateOfGrantOff", Date.class, "yyyy-MM-dd"));
        mapDeclarantIdCard.put("csdo:UnifiedCountryCode", new Clazz("declarantIdentityCardCountry.alpha2"));

        mapDeclarantAddress = new HashMap<String, Handler.Clazz>();
        mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgRegCountryCode.alpha2"));
        mapDeclarantAddress.put("csdo:RegionName", new Clazz("declarant.region"));
        mapDeclarantAddress.put("csdo:DistrictName", new Clazz("declarant.district"));
        mapDeclarantAddress.put("csdo:CityName", new Clazz("declarant.city"));
        mapDeclarantAddress.put("csdo:StreetName", new Clazz("declarant.streetHouse"));
        mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz("declarant.house"));
        mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz("declarant.room"));
        mapDeclarantAddress.put("csdo:PostCode", new Clazz("declarant.postalCode"));

        // Uses the same element names as the declarant's own address; only the target prefix
        // differs, and endElement picks between the two maps from isDeclarantAddress.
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

        // Contact ids are relative to the contact-list entry created when the communication block
        // opened.
        mapDeclarantContacts = new HashMap<String, Handler.Clazz>();
        mapDeclarantContacts.put("csdo:CommunicationChannelCode", new Clazz("code"));
        mapDeclarantContacts.put("csdo:CommunicationChannelName", new Clazz("name"));
        mapDeclarantContacts.put("csdo:CommunicationChannelId", new Clazz("contact"));

        mapRegisterDocumentId = new HashMap<String, Handler.Clazz>();
        mapRegisterDocumentId.put("csdo:UnifiedCountryCode", new Clazz("declarantUeoCountry.alpha2"));
        mapRegisterDocumentId.put("casdo:RegistrationNumberId", new Clazz("declarantRegistrationNumber.licenseNumber"));

        mapDepartureCountry = new HashMap<String, Handler.Clazz>();
        mapDepartureCountry.put("casdo:CACountryCode", new Clazz("DispatchCountry.alpha2"));
        mapDepartureCountry.put("csdo:TerritoryCode", new Clazz("DispatchCountryRegion.code"));

        // Utilization variant: the territory code goes to previousRegCountry, which the root's end
        // tag later completes from the classifier.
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

        mapInvoiceValue = new HashMap<String, Handler.Clazz>();

        mapSender = new HashMap<String, Handler.Clazz>();
        mapSender.put("csdo:SubjectName", new Clazz("senderIdCard.FIO"));
        mapSender.put("csdo:SubjectBriefName", new Clazz("sender.name"));
        mapSender.put("csdo:TaxpayerId", new Clazz("sender.code"));
        mapSender.put("casdo:PersonId", new Clazz("senderIdCard.numberRB"));
        mapSender.put("casdo:EqualIndicator", new Clazz("senderDeclarantEqualFlag", Boolean.class));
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

        // Attribute entries use the "element@attribute" key, which is the key getAttribute builds.
        // casdo:ExchangeRate@scaleNumber is stored as a power of ten.
        mapCustomCost = new HashMap<String, Handler.Clazz>();
        mapCustomCost.put("casdo:CAValueAmount", new Clazz("totalCost", Double.class));
        mapCustomCost.put("casdo:CAValueAmount@currencyCode", new Clazz("currency.alpha3"));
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

        // Three registration IDs, each with a countryCode attribute; after each ID closes,
        // endElement completes the matching nationality.
        mapTransportMeans = new HashMap<String, Handler.Clazz>();
        mapTransportMeans.put("csdo:TransportMeansRegId", new Clazz("transportRecord.transportIdentifier"));
        mapTransportMeans.put("csdo:TransportMeansRegId@countryCode", new Clazz("transportMeansNationality.alpha2"));
        mapTransportMeans.put("csdo:VehicleId", new Clazz("transportRecord.vin"));
        mapTransportMeans.put("casdo:FirstTrailerRegId", new Clazz("transportRecordFirst.transportIdentifier"));
        mapTransportMeans.put("casdo:FirstTrailerRegId@countryCode", new Clazz("transportMeansNationalityFirst.alpha2"));
        mapTransportMeans.put("casdo:SecondTrailerRegId", new Clazz("transportRecordSecond.transportIdentifier"));
        mapTransportMeans.put("casdo:SecondTrailerRegId@countryCode", new Clazz("transportMeansNationalitySecond.alpha2"));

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

        // Written to the DTWareLocation entry, so country, region and city here are fields of that
        // entry.
        mapGoodsLocationAddress = new HashMap<String, Handler.Clazz>();
        mapGoodsLocationAddress.put("csdo:UnifiedCountryCode", new Clazz("country.alpha2"));
        mapGoodsLocationAddress.put("csdo:RegionName", new Clazz("region"));
        mapGoodsLocationAddress.put("csdo:CityName", new Clazz("city"));
        mapGoodsLocationAddress.put("csdo:StreetName", new Clazz("streetHouse"));
        mapGoodsLocationAddress.put("csdo:BuildingNumberId", new Clazz("house"));
        mapGoodsLocationAddress.put("csdo:RoomNumberId", new Clazz("room"));

        // casdo:IPOCode and casdo:IPOSignCode both feed intellectPropertySign, so whichever closes
        // later wins.
        mapDeclarationGoodsItem = new HashMap<String, Handler.Clazz>();
        mapDeclarationGoodsItem.put("casdo:ConsignmentItemOrdinal", new Clazz("wareNum", Short.class));
        mapDeclarationGoodsItem.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
        mapDeclarationGoodsItem.put("casdo:GoodsDescriptionText", new Clazz("description"));
        mapDeclarationGoodsItem.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeight", Double.class));
        mapDeclarationGoodsItem.put("csdo:UnifiedNetMassMeasure", new Clazz("netWeight", Double.class));
        mapDeclarationGoodsItem.put("casdo:TotalGrossMassMeasure", new Clazz("totalGrossWeight", Double.class));
        mapDeclarationGoodsItem.put("casdo:TotalNetMassMeasure", new Clazz("totalNetWeight", Double.class));
        mapDeclarationGoodsItem.put("casdo:CIMSignCode", new Clazz("CIMSign"));
        mapDeclarationGoodsItem.put("casdo:GoodsProhibitionFreeCode", new Clazz("additionalSign"));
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

        // Utilization variant: goods feature and additional code go to transpCategory.code and
        // exactData.code. The total masses, licence kind and traceability code are not read.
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

        mapGoodsMeasure = new HashMap<String, Handler.Clazz>();
        mapGoodsMeasure.put("casdo:GoodsMeasure", new Clazz("unitAmount", Double.class));
        mapGoodsMeasure.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitAdd.code"));
        mapGoodsMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitAdd.short"));

        // The numbered maps list the same three names and differ only in their targets, so the
        // block's ordinal alone decides where a measure goes.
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

        // Both engine maps list the same name; the ordinal in the goods item chooses between them.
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

        mapManufacturerDetails = new HashMap<String, Handler.Clazz>();
        mapManufacturerDetails.put("csdo:SubjectBriefName", new Clazz("manufacturer"));

        mapCommodityDescriptionUs = new HashMap<String, Handler.Clazz>();
        // casdo:StandardName is read here as a date with the dd.MM.yyyy pattern, unlike the
        // yyyy-MM-dd pattern used elsewhere.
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
        mapIdentificationMeansDetails.put("casdo:CIMMarkingCode", new Clazz("commonMarkingCode"));
        mapIdentificationMeansDetails.put("casdo:CIMQuantity", new Clazz("commonMarkingQuantity", Integer.class));

        mapCommonMarking = new HashMap<String, Handler.Clazz>();
        mapCommonMarking.put("casdo:AggregationKindCode", new Clazz("aggregationCode"));

        mapMarkingList = new HashMap<String, Handler.Clazz>();
        mapMarkingList.put("casdo:IdentificationMeansKindCode", new Clazz("identificationKindCode"));

        mapMarkingRangeFirst = new HashMap<String, Handler.Clazz>();
        mapMarkingRangeFirst.put("casdo:IdentificationMeansKindCode", new Clazz("firstIdentificationKindCode"));

        mapMarkingRangeLast = new HashMap<String, Handler.Clazz>();
        mapMarkingRangeLast.put("casdo:IdentificationMeansKindCode", new Clazz("lastIdentificationKindCode"));

        // Shared by list items and both range ends; values land in whichever ID-details entry is
        // current.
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

        // Both product maps hold the same entries. The kind code matters because it decides which
        // entry, waste or heels, receives them.
        mapProcessingProduct2 = new HashMap<String, Handler.Clazz>();
        mapProcessingProduct2.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
        mapProcessingProduct2.put("casdo:GoodsDescriptionText", new Clazz("description"));
        mapProcessingProduct2.put("casdo:GoodsMeasure", new Clazz("wareQuantity", Double.class));
        mapProcessingProduct2.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("MeasureUnitQualifierCode.code"));
        mapProcessingProduct2.put("casdo:MeasureUnitAbbreviationCode", new Clazz("MeasureUnitQualifierCode.short"));

        mapProcessingProduct3 = new HashMap<String, Handler.Clazz>();
        mapProcessingProduct3.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
        mapProcessingProduct3.put("casdo:GoodsDescriptionText", new Clazz("description"));
        mapProcessingProduct3.put("casdo:GoodsMeasure", new Clazz("wareQuantity", Double.class));
        mapProcessingProduct3.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("MeasureUnitQualifierCode.code"));
        mapProcessingProduct3.put("casdo:MeasureUnitAbbreviationCode", new Clazz("MeasureUnitQualifierCode.short"));

        mapDeliveryTermsWare = new HashMap<String, Handler.Clazz>();
        mapDeliveryTermsWare.put("casdo:DeliveryTermsCode", new Clazz("deliveryTerms.code"));
        mapDeliveryTermsWare.put("casdo:PlaceName", new Clazz("deliveryPlace"));
        mapDeliveryTermsWare.put("casdo:DeliveryKindCode", new Clazz("deliveryTermsRB.code"));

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

        // The second map targets the fields ending in 2; a third reminder in one item falls back
        // to the first map.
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

        // All four entries target dtmRegnumber; endElement tells them apart by object identity and
        // joins them with setAdd.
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
        // endElement splits prefDocId into PreferenciiDocID.code, prefDocId1 and prefDocId rather
        // than writing it whole.
        mapPresentedDoc.put("casdo:DocAddInfoCode", new Clazz("prefDocId"));
        mapPresentedDoc.put("csdo:CustomsOfficeCode", new Clazz("customsOffice.code"));
        mapPresentedDoc.put("casdo:CAValueAmount", new Clazz("processingGoodsCost", Double.class));
        mapPresentedDoc.put("casdo:LicenseAnnexOrdinal", new Clazz("appNumber", Integer.class));

        mapPresentedLicensedGoodsDetails = new HashMap<String, Handler.Clazz>();
        mapPresentedLicensedGoodsDetails.put("casdo:ConsignmentItemOrdinal", new Clazz("goodsNumericLic", Integer.class));

        mapDocumentPresenting = new HashMap<String, Handler.Clazz>();
        mapDocumentPresenting.put("casdo:DocPresentKindCode", new Clazz("providingIndicationMark", Integer.class));
        mapDocumentPresenting.put("casdo:DocPresentDate", new Clazz("presentingLackingDate", Date.class, "yyyy-MM-dd"));
        mapDocumentPresenting.put("casdo:PrecedingDocId", new Clazz("custDocRegNumber"));
        mapDocumentPresenting.put("csdo:DocCreationDate", new Clazz("custDocRegNumberDate", Date.class, "yyyy-MM-dd"));

        mapGoodsItemPayment = new HashMap<String, Handler.Clazz>();
        mapGoodsItemPayment.put("casdo:CustomsTaxModeCode", new Clazz("mode.code"));
        mapGoodsItemPayment.put("casdo:TaxBaseMeasure", new Clazz("basis", Double.class));
        mapGoodsItemPayment.put("csdo:UnifiedCurrencyN3Code", new Clazz("currency.code"));
        mapGoodsItemPayment.put("csdo:UnifiedMeasurementUnitCode", new Clazz("rateTNVEDQualifierCode.code"));
        mapGoodsItemPayment.put("casdo:DutyTaxFeeRateDate", new Clazz("rateUseDate", Date.class, "yyyy-MM-dd"));
        mapGoodsItemPayment.put("casdo:CustomsTaxPaymentFeatureCode", new Clazz("featureCode.code"));
        mapGoodsItemPayment.put("casdo:CAPaymentNAmount", new Clazz("paymentSum", Double.class));
        mapGoodsItemPayment.put("casdo:CAPaymentNAmount@currencyCode", new Clazz("PaymentCurrencyCode.code"));
        // Both reference elements write lineNumber, so the later one wins.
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

        mapPaymentGuarantee.put("csdo:TaxpayerId", new Clazz("guaranteeUNP"));
        mapPaymentGuarantee.put("csdo:BankId", new Clazz("bank.code"));

        mapSignatoryRepresentative = new HashMap<String, Handler.Clazz>();
        mapSignatoryRepresentative.put("casdo:RegistrationNumberId", new Clazz("fillerDTCertificateNumber.licenseNumber"));
        mapSignatoryRepresentative.put("csdo:DocId", new Clazz("fillerDTContractNumber"));
        mapSignatoryRepresentative.put("csdo:DocCreationDate", new Clazz("fillerDTContractDate", Date.class, "yyyy-MM-dd"));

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

        // The allowance and deviation maps list the same names; isAllowance and isAllowanceEnd
        // decide which one reads a measure.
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

        mapDiameterRangeDetails2 = new HashMap<String, Handler.Clazz>();
        mapDiameterRangeDetails2.put("casdo:MinRangeMeasure", new Clazz("diameterMinRangeQuantity2", Double.class));
        mapDiameterRangeDetails2.put("casdo:MaxRangeMeasure", new Clazz("diameterMaxRangeQuantity2", Double.class));
    }
	
	/**
	 * Writes to whichever instance is current at the call. The same id, such as description, lands
	 * on the goods item or on a newly added entry depending on earlier getMappingSet calls.
	 */
	private void set( String obj, String id )
	{
	
			Util.set( currentInstance, obj, id );
		
	}
	
	/**
	 * Passes the text and target class to Format.b and writes its result to the property path on
	 * currentInstance.
	 */
	private void set( Class clazz, String obj, String id )
	{
	
			Util.set( currentInstance, Format.b( clazz, obj ), id );
		
	}
	
	/**
	 * Used by getMappingSet and setGoodsDescription to reach the collection a new entry is added
	 * to. A property that does not hold a Collection makes the cast throw ClassCastException.
	 */
	@Override
	public Collection<Instance> getCollection( Instance in, String property )
	{
		return ( Collection<Instance> ) Util.get( in, property );
	}
	
	/**
	 * Returns the instance that values are currently written to, which changes as entries are
	 * added and left.
	 */
	@Override
	public Instance getInstance()
	{
		return currentInstance;
	}
	
	/**
	 * Builds the attribute map for one element by looking up "elementName@attributeName" for each
	 * attribute and skipping those without an entry. Example: casdo:GoodsMeasure with
	 * measurementUnitCode in mapGoodsMeasure yields one entry for unitAdd.code. haveAttribute
	 * becomes true only if something was kept, and false otherwise. With null atts the method
	 * returns null and leaves haveAttribute unchanged.
	 */
	private Map<Clazz,StringBuffer> getAttribute( Attributes atts, Map<String, Clazz> map, String elementName )
	{
		Map<Clazz, StringBuffer> result = null;
		Clazz clazzAttribute = null;
		StringBuffer curBufAttr = null;
		String qualifiedName = null;
		if ( atts != null )
		{
			result = new HashMap<Clazz,StringBuffer>();
			for ( int i = 0; i < atts.getLength(); i++ )
			{
				qualifiedName = atts.getQName( i );
				clazzAttribute = map.get( elementName + "@" + qualifiedName );
				// scaleNumber is the only attribute whose value is transformed; every other mapped
				// attribute is copied as text.
				if ( "scaleNumber".equals( qualifiedName ) && clazzAttribute != null )
				{
					curBufAttr = getGradeAttribute( clazzAttribute, atts, qualifiedName );
				}
				else
					curBufAttr = clazzAttribute != null ? new StringBuffer( "" ).append( atts.getValue( qualifiedName ) ) : null;
				if ( clazzAttribute != null )
				{
					result.put( clazzAttribute, curBufAttr );
				}
			}
			haveAttribute = result.size() > 0;
			return result;
		}
		return result;
	}

	
	
	/**
	 * Adds a new entry to the collection property setName of the current instance and makes it
	 * current, so all later values go into it. The entry's type is the declared element type of
	 * that property, and the entry is pushed onto nodes and stored. Callers pair each call with
	 * removeLast when the element that caused it closes.
	 */
	private void getMappingSet( String setName )
	{
		Collection<Instance> col;

		col = getCollection( currentInstance, setName );
		// The collection was read from the previous current instance, so the entry becomes a child
		// of the element that was current when the start tag arrived.
		currentInstance = Util.getAttributeType( currentInstance.getType(), setName ).newInstance();
		nodes.add(currentInstance );
		// The entry is added before sortIndex is computed, so the size already counts it: the
		// third entry gets 3.
		col.add( currentInstance );
		set( Short.class, String.valueOf( col.size() ), "sortIndex" );
		currentInstance.store();
	}
	
	// the scale number attribute holds an exponent; the stored value is 10 raised to it
	private StringBuffer getGradeAttribute( Clazz clazzAttribute, Attributes atts, String qualifiedName )
	{
		int gradeTmp;
		// Example: scaleNumber 3 gives "1000" and 0 gives "1", while -1 rounds to "0". Exponents
		// of 10 or more overflow int in the cast, and a non-integer value throws
		// NumberFormatException.
		gradeTmp = Integer.parseInt( atts.getValue( qualifiedName ) );
		return new StringBuffer("").append((int) Math.round(Math.pow(10, gradeTmp)));
	}
	
	/**
	 * Completes a country value from the CountryTSClassifier type. The alpha-2 code at prop.alpha2
	 * is put into an example instance with the current date as onDate and offDate, and filtered
	 * with the filter named OnOff. Only when exactly one entry matches are its code and short
	 * copied to prop.code and prop.short; with none or several the instance is left as it was.
	 * Example: DispatchCountry reads DispatchCountry.alpha2 and writes DispatchCountry.code and
	 * DispatchCountry.short.
	 */
	private void setCountryDigitCodeShortName(String prop){
		
		final Type type = ctx.getTypeFactory().getType( "CountryTSClassifier" );
		Instance inst = type.newInstance();
		Collection<Instance> col;
		String alpha2 = (String) Util.get( currentInstance, prop + ".alpha2" );
		Util.set( inst, alpha2, "alpha2" );
		Util.set( inst, Util.getCurrentDate(), "onDate" );
		Util.set( inst, Util.getCurrentDate(), "offDate" );
		// The type is cast to PredictableType to filter by example; a type of another kind makes
		// the cast throw ClassCastException.
		col = ( ( PredictableType ) type ).filterByExample( "OnOff", inst ).getInstances();
		if(col.size() == 1){
			String code = ((String) Util.get(col.iterator().next(), "code"));
			String shortName = ((String) Util.get(col.iterator().next(), "short"));

			Util.set(currentInstance, code, prop +".code");
			Util.set(currentInstance, shortName, prop + ".short");
		}
		
		
	}
	
	/**
	 * Example: count 1 gives mapAddGoodsMeasure1 (quantity) and 2 gives map 2 (exciseQuantity).
	 * Count 3 gives map 3 (dueQuantity), or map 4 (trailerQuantity) for utilization. 0 and 4 or
	 * more fall back to map 1.
	 */
	private Map<String, Clazz> getMapByNumber()
	{
		switch ( countAddGoodsMeasure )
		{
			case 1:
				return mapAddGoodsMeasure1;
			case 2:
				return mapAddGoodsMeasure2;
			case 3:
				return !isUtilization ? mapAddGoodsMeasure3 : mapAddGoodsMeasure4;
			default:
				return mapAddGoodsMeasure1;
		}
	}
	
	/**
	 * Counts other than 1 and 2 fall back to the first map, so a third power value again targets
	 * kwtPower.
	 */
	private Map<String, Clazz> getEngineMaxPowerMapByNumber()
	{
		switch ( countEngineMaxPower )
		{
			case 1:
				return mapEngineMaxPowerMeasure1;
			case 2:
				return mapEngineMaxPowerMeasure2;
			default:
				return mapEngineMaxPowerMeasure1;
		}
	}
	
	/**
	 * Kind 3 selects mapProcessingProduct3; 2 and every other value, including the initial 1,
	 * select mapProcessingProduct2.
	 */
	private Map<String, Clazz> getProcessingMapByNumber(int countProcessing)
	{
		switch ( countProcessing )
		{
			case 2:
				return mapProcessingProduct2;
			case 3:
				return mapProcessingProduct3;
			default:
				return mapProcessingProduct2;
		}
	}

	/**
	 * Reminder 1 uses the first map and reminder 2 the second; 3 or more fall back to the first
	 * map.
	 */
	private Map<String, Clazz> getQuotaMapByNumber( int countQuota)
	{
		switch ( countQuota)
		{
			case 1:
				return mapQuotaMeasureReminder1;
			case 2:
				return mapQuotaMeasureReminder2;
			default:
				return mapQuotaMeasureReminder1;
		}
	}
	// the first 233 characters stay on the instance, the rest is split into set entries of up to 250 characters
	private void setGoodsDescription( String setMappingName )
	{
		// Reads the description of the current instance and collapses runs of spaces to one. If
		// the result is longer than 233 characters, the remainder moves into new entries of
		// setMappingName. Unlike getMappingSet, the entries are neither pushed onto nodes nor made
		// current. Example: 600 characters after collapsing leave 233 on the instance and create
		// entries of 250 and 117 characters. A null description changes nothing.
		String s = ( String ) Util.get( currentInstance, "description" );
		Collection<Instance> col;
		Instance in;

			String str = s;

			if ( str != null )
			{
				// The loop is needed because one replaceAll pass turns a run of three spaces into
				// two.
				while ( str.contains( "  " ) )
				{
					str = str.replaceAll( "  ", " " );
				}
				// At 233 characters or fewer, the collapsed text is written back and no entry is
				// created.
				if ( str.length() > 233 )
				{
					Util.set( currentInstance, str.substring( 0, 233 ), "description" );
					str = str.substring( 233 );
				}
				else
				{
					Util.set( currentInstance, str, "description" );
					return;
				}
				while ( str.length() > 0 )
				{
					col = getCollection( currentInstance, setMappingName );
					in = Util.getAttributeType( currentInstance.getType(), setMappingName ).newInstance();
					col.add( in );
					if ( str.length() > 250 )
					{
						Util.set( in, str.substring( 0, 250 ), "description" );
						str = str.substring( 250 );
					}
					else
					{
						Util.set( in, str, "description" );
						str = "";
					}
					// sortIndex is the collection size after the add, so it continues after any
					// entries already present.
					Util.set( in, ( short ) col.size(), "sortIndex" );
					in.store();
				}
			}
		

	}
}
