package com.torvaren.customs.activity.imports.xml.dt;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import java.util.Map;

import org.configurator.Instance;

/**
 * Flag and counter fields have no access modifier, so every class in this package can read and set
 * them; flags start false and counters at the value given here.
 */
public class HandlerForNewScheme extends Handler {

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
   * The counters are short, so they cannot go above 32767.
   */
  short countGoodsDescription = 0;
  boolean isGoodsMeasure;
  boolean isAddGoodsMeasure;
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
  boolean isAllowanceEnd;

  boolean isDeviation;

  boolean isDiameterRange;
  boolean isFirstDiameter;
  boolean isUeoSender;

  boolean isUeoRecipient;

  short countEngineMaxPower = 0;


  /**
   * Unlike the short counters, this field and countQuotaMeasure start at 1, not 0.
   */
  int processingKindCode = 1;
  boolean isDtmDocDetails;
  Map<Handler.Clazz, StringBuffer> mapAttr;
  String contactListName;
  int countQuotaMeasure = 1;

  /**
   * The given instance serves at once as decl, as the current instance and as the first entry of
   * nodes, and store() is called on it while the handler is built.
   */
  public HandlerForNewScheme(Context ctx, Instance instance) {

    super(ctx, instance);
    decl = instance;

    currentInstance = instance;
    // currentInstance is set just above, so nodes starts with the root instance.
    nodes.add(currentInstance);
    currentInstance.store();
    this.ctx = ctx;

    // Both kind flags are fixed once, from the instance passed in; a type matching neither name
    // leaves its flag false.
    this.isDTIm = Util.instanceOf(instance, "DTCommonImport") || Util.instanceOf(instance, "DTEDCommonImport");
    this.isUtilization = Util.instanceOf(instance, "DTUtilization") || Util.instanceOf(instance, "DTUS");

  }

}
