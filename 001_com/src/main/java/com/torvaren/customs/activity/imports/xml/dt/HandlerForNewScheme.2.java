package com.torvaren.customs.activity.imports.xml.dt;
import java.util.HashMap;
import java.util.Map;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for the goods declaration scheme that tracks its position in the document through
 * boolean section flags and per-item counters. Elements whose names are not in the map of the open
 * section get no new buffer.
 */
public class HandlerForNewScheme extends Handler
{
  /**
   * When true, opening cacdo:TransportMeansItemDetails does not switch to either transport-means
   * mapping set.
   */
  boolean isDTIm;
  boolean isDeclaration;
  boolean isDeclarantAddress;
  boolean isDeclarantIdCardAddress;
  boolean isContacts;
  boolean isGoodsShipment;
  boolean isDepartureCountry;
  boolean isDestinationCountry;
  boolean isTradeCountry;
  boolean isDeliveryTerms;
  boolean isInvoiceValue;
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
   * Reset to 0 each time a goods item opens. Only the second and later description texts of an
   * item switch the mapping set.
   */
  short countGoodsDescription = 0;
  boolean isGoodsMeasure;
  boolean isAddGoodsMeasure;
  /**
   * Reset to 0 each time a goods item opens, so the first cacdo:AddGoodsMeasureDetails of an item
   * brings it to 1.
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
  boolean isFirstMarkingRange;
  boolean isLastMarkingRange;
  boolean isMarkingIdDetailsFromList;
  boolean isMarkingIdDetailsFromRangeFirst;
  boolean isMarkingIdDetailsFromRangeLast;
  boolean isCustomsAggregatedCode;
  boolean isPeriodDate;
  boolean isPipelineGoods;
  boolean isGoodsItemProcessing;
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
  boolean isWoodDescription;
  boolean isAllowance;
  boolean isAllowanceEnd;
  boolean isDeviation;
  boolean isDiameterRange;
  boolean isUeoSender;
  boolean isUeoRecipient;
  short countEngineMaxPower = 0;
  boolean isDtmDocDetails;
  /**
   * Holds the attributes of the most recent element that captured them through getAttribute. Each
   * capture replaces the previous map rather than adding to it.
   */
  Map<Handler.Clazz, StringBuffer> mapAttr;
  String contactListName;
  /**
   * Starts at 1 and is not changed in this method, so quota elements are matched against the map
   * returned by getQuotaMapByNumber(1).
   */
  int countQuotaMeasure = 1;
  
  /**
   * These maps are static, so every handler instance shares them. Each one must be filled before
   * the first startElement call, because the lookups below call containsKey on them directly, and
   * a null map would throw NullPointerException.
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
   * Matches the element against the field maps of whichever section is currently open and starts a
   * fresh curBuf for it; only after that does it update the section flags. Because of that order,
   * the element that opens a section (for example cacdo:DeclarantDetails) is tested against the
   * enclosing section's maps, not its own, and its own maps apply from its first child onward.
   * Moving the flag updates above the buffer selection would change which elements get captured.
   * This method only ever sets flags to true.
   */
  @Override
  public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
    throws SAXException
  {
    // Declaration-level fields are matched only while none of the nested sections is open.
    // Otherwise a child of the declarant, shipment or signatory section with the same name would
    // be captured at declaration level.
    if ((isDeclaration) && (!isDeclarant) && (!isGoodsShipment) && (!isSignatoryRepresentative) && (!isSignatoryPerson))
    {
      if (mapDeclaration.containsKey(qualifiedName)) {
        curBuf = new StringBuffer();
      }
    }
    else if (isDeclarant)
    {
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
      if (isDepartureCountry)
      {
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
        curBuf = new StringBuffer();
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
        // The consignment's own map is tested before the transport subsections. An element name
        // present in both is therefore captured at consignment level.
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
          curBuf = new StringBuffer();
          mapAttr = getAttribute(atts, mapGoodsMeasure, qualifiedName);
        }
        else if ((isAddGoodsMeasure) && (getMapByNumber().containsKey(qualifiedName)))
        {
          curBuf = new StringBuffer();
          mapAttr = getAttribute(atts, getMapByNumber(), qualifiedName);
        }
        else if (isGoodsItemGroup)
        {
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
            curBuf = new StringBuffer();
            isDiameterRange = true;
          }
        }
        else if (isDTAutomobile)
        {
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
    // Both prefixed forms of the root element are accepted as the start of the declaration.
    if ((qualifiedName.equals("gdgdc:GoodsDeclaration")) || (qualifiedName.equals("gd:GoodsDeclaration"))) {
      isDeclaration = true;
    }
    if (qualifiedName.equals("cacdo:DeclarantDetails"))
    {
      isDeclarant = true;
      // This default contact list name is used by ccdo:CommunicationDetails in the declarant
      // unless a branch replaces it.
      contactListName = "DTContactListDeclarant";
    }
    if ((qualifiedName.equals("cacdo:GDGoodsShipmentDetails")) || (qualifiedName.equals("cacdo:DeclarationGoodsShipmentDetails"))) {
      isGoodsShipment = true;
    }
    // Section flags below are set only outside the party sections. Inside a declarant, consignor,
    // consignee or payer, nested elements go to the else branch. As a result, names such as
    // ccdo:SubjectAddressDetails there are not taken for goods location or processing addresses.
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
          isTransportMeans = true;
          // The mapping set follows the enclosing block. If neither border transport nor
          // arrival/departure is open, the current mapping set is kept.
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
          // Opening a goods item resets the per-item counters before the item's children arrive.
          // goodsQuantity is incremented before it is stored, so the first item gets wareIndex
          // "1", the second "2", and so on.
          isDeclarationGoodsItem = true;
          countAddGoodsMeasure = 0;
          countGoodsDescription = 0;
          getMappingSet("wares");
          set(Short.class, Integer.toString(++goodsQuantity), "wareIndex");
        }
        else if ((isDeclarationGoodsItem) && (qualifiedName.equals("casdo:GoodsDescriptionText")) && (!isGoodsItemGroup) && (!isProcessingProduct))
        {
          // The first description text of an item gets no mapping set switch. For an item with
          // three texts, the counter goes 1, 2, 3, and DTWareDescription is selected on the second
          // and third.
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
          isAddGoodsMeasure = true;
          countAddGoodsMeasure = ((short)(countAddGoodsMeasure + 1));
        }
        else if (qualifiedName.equals("cacdo:GoodsItemGroupDetails"))
        {
          isGoodsItemGroup = true;
          // In utilization mode the group information mapping set is not selected.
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
          isDTAutomobile = true;
          // In utilization mode the automobile mapping set is not selected.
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
          // Counts every engine power element seen. Nothing in this method resets it.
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
            // If both first and last flags are set, the data unit is attributed to the first item,
            // since that flag is tested first.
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
          // A data unit outside a marking list or range sets no flag and selects no mapping set.
          if (isMarkingList)
          {
            isMarkingIdDetailsFromList = true;
            getMappingSet("DTMarkingIdDetailsFromList");
          }
        }
        else if (qualifiedName.equals("casdo:IdentifacationMeansCustomsId"))
        {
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
          getMappingSet("DTProcessingOperations");
        }
        else if (qualifiedName.equals("cacdo:ProcessingSubjectDetails"))
        {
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
        // The filler contact list differs in utilization mode. The chosen name also stays in
        // contactListName for later use.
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
      // Within a party section the flag goes to the first open party, in the order declarant,
      // consignor, consignee, payer. Only one party flag is expected to be set at a time.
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
      // Inside a branch, an address element does not set isAddress, which keeps branch addresses
      // apart from the party's own address.
      if ((qualifiedName.equals("ccdo:SubjectAddressDetails")) && ((isDeclarant) || (isSender) || (isRecipient) || (isPayer)) && (!isBranch)) {
        isAddress = true;
      }
      // A register document inside the declarant sets isUeo. For consignor and consignee, separate
      // flags keep the three apart.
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
      // Outside a branch, the contact list name set when the party opened is used. Inside a
      // branch, the branch-specific name replaces it and stays until another party or
      // communication element sets it again.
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
}
