package com.torvaren.customs.activity.imports.xml.kdt;

import com.torvaren.customs.util.Util;
import java.util.HashMap;
import java.util.Map;
import org.xml.sax.SAXException;

/**
 * SAX handler for the new-scheme goods declaration. On each closing element it clears the flag of
 * the section that ends, picks a Clazz mapping from the map of the innermost section still open,
 * and writes the buffered text into currentInstance.
 */
public class HandlerForNewScheme extends Handler {
	boolean isKDTIm;
	
	boolean isDeclaration;
	boolean isCustomsDeclarationId;
	boolean isDeclarantAddress;
	boolean isContacts;
	boolean isGoodsShipment;
	boolean isDepartureCountry;
	boolean isDestinationCountry;
	boolean isTradeCountry;
	boolean isDeliveryTerms;
	boolean isInvoiceValue;
	boolean haveAttribute;
	boolean isSenderAddress;
	boolean isSenderIdCard;
	boolean isRecipientAddress;
	boolean isRecipientIdCard;
	boolean isPayerAddress;
	boolean isPayerIdCard;
	boolean isCustomCost;
	boolean isTotalCost;
	boolean isCustomsValueAmount;
	boolean isTotalCustomsValueAmount;
	boolean isCustomCostPrevious;
	boolean isOriginCountry;
	boolean isTransactionNature;
	boolean isGDCConsignment;
	boolean isBorderTransport;
	boolean isTransportMeans;
	boolean isArrivalDeparture;
	boolean isBorderCustomsOffice;
	boolean isGoodsLocation;
	boolean isGDCGoodsItem;
	boolean isGoodsDescription;
	boolean isGoodsMeasure;
	boolean isAddGoodsMeasure;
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
	boolean isGDCChangeWare;
	boolean isGDCFactPayment;
    private String factPaymentCurrencyCode;
    private String factPaymentBeforeCurrencyCode;
	boolean isGDCPaymentDoc;
	boolean isDefferedPayment;
	boolean isPaymentScheduled;
	boolean isPaymentGuarantee;
	boolean isSignatoryRepresentative;
	boolean isSignatoryPerson;
	boolean isSigning;
	boolean isSigningCommunication;
	boolean isPowerOfAttorney;
	boolean isGDCSignatoryRepresentative;
	boolean isGDCSignatoryPerson;
	boolean isGDCSigning;
	boolean isGDCSigningCommunication;
	boolean isGDCPowerOfAttorney;
	boolean isGDCChange;
	boolean isGoodsReleaseId;
	boolean isUeo;
    boolean isUeoSender;
    boolean isUeoRecipient;
	boolean isDtmDocDetails;

	/**
	 * Attribute values keyed by their mapping. They are written and discarded when the next mapped
	 * element closes.
	 */
	Map<Clazz, StringBuffer> mapAttr;

    StringBuffer goodsReleaseId = new StringBuffer("");
    StringBuffer goodsReleaseIdDate = new StringBuffer("");
    StringBuffer customsDeclarationId = new StringBuffer("");

    /**
     * Defaults to kind 1 until a ProcessingProductKindCode element is read.
     */
    int processingKindCode = 1;
    int countQuotaMeasure = 1;

	private static Map<String, Handler.Clazz> mapDeclaration;
	private static Map<String, Handler.Clazz> mapRegisterDocumentIdDetailsSender;
	private static Map<String, Handler.Clazz> mapRegisterDocumentIdDetailsRecipient;
	private static Map<String, Handler.Clazz> mapCustomsDeclarationId;
	
	private static Map<String, Handler.Clazz> mapDeclarant;
	private static Map<String, Handler.Clazz> mapDeclarantIdCard;
	private static Map<String, Handler.Clazz> mapDeclarantAddress;
	static {
		mapDeclaration = new HashMap<String, Handler.Clazz>();
	}

	@Override
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		Handler.Clazz clazz = null;
		if (qName.equals("gdgdc:GoodsDeclaration")) {
			isDeclaration = false;
		} else if (qName.equals("cacdo:CustomsDeclarationIdDetails")) {
			isCustomsDeclarationId = false;
		} else if (isDeclarant || isSender || isRecipient || isPayer) {
			if (qName.equals("ccdo:IdentityDocV3Details")) {
				isDeclarantIdCard = false;
				isSenderIdCard = false;
				isRecipientIdCard = false;
				isPayerIdCard = false;
			} else if (qName.equals("ccdo:SubjectAddressDetails")) {
				isAddress = false;
			} else if (isDeclarant && qName.equals("cacdo:RegisterDocumentIdDetails")) {
                isUeo = false;
            } else if (isSender && qName.equals("cacdo:RegisterDocumentIdDetails")) {
                isUeoSender = false;
            } else if (isRecipient && qName.equals("cacdo:RegisterDocumentIdDetails")) {
                isUeoRecipient = false;
            } else if (qName.equals("ccdo:CommunicationDetails")) {
				isContacts = false;
				// The contact entry is stored here before removeLast(), as well as by the store()
				// at the end.
				currentInstance.store();
				removeLast();
			} else if (qName.equals("cacdo:SubjectBranchDetails")) {
				isBranch = false;
			} else if (qName.equals("cacdo:DeclarantDetails") || qName.equals("cacdo:ConsignorDetails") || qName.equals("cacdo:ConsigneeDetails") || qName.equals("cacdo:FinancialSettlementSubjectDetails")) {
				isDeclarant = false;
				isSender = false;
				isRecipient = false;
				isPayer = false;
			}
		} else if (isGoodsShipment) {
			if (qName.equals("cacdo:GDGoodsShipmentDetails")) {
				isGoodsShipment = false;
				removeLast();
			} else if (qName.equals("cacdo:DepartureCountryDetails")) {
				isDepartureCountry = false;
			} else if (qName.equals("cacdo:DestinationCountryDetails")) {
				isDestinationCountry = false;
			} else if (qName.equals("cacdo:TradeCountryDetails")) {
				isTradeCountry = false;
			} else if (qName.equals("cacdo:DeliveryTermsDetails") && !isGDCGoodsItem) {
				isDeliveryTerms = false;
			} else if (qName.equals("cacdo:InvoiceValueDetails")) {
				isInvoiceValue = false;
			} else if (qName.equals("cacdo:OriginCountryDetails") && !isGDCGoodsItem) {
				isOriginCountry = false;	
			} else if (qName.equals("cacdo:TransactionNatureDetails")) {
				isTransactionNature = false;
			} else if (qName.equals("cacdo:GDConsignmentDetails")) {
				isGDCConsignment = false;
			} else if (qName.equals("cacdo:BorderTransportDetails")) {
				isBorderTransport = false;
			} else if (qName.equals("cacdo:TransportMeansItemDetails")) {
				isTransportMeans = false;
                if(!isKDTIm) {
                    removeLast();
                }
			} else if (qName.equals("cacdo:ArrivalDepartureTransportDetails")) {
				isArrivalDeparture = false;
			} else if (qName.equals("cacdo:BorderCustomsOfficeDetails")) {
				isBorderCustomsOffice = false;
				removeLast();
			} else if (qName.equals("cacdo:GoodsLocationDetails")) {
				isGoodsLocation = false;
				removeLast();
			} else if (qName.equals("cacdo:GDGoodsItemDetails")) {
				isGDCGoodsItem = false;
				removeLast();
			} else if (qName.equals("cacdo:GoodsMeasureDetails")) {
				isGoodsMeasure = false;
			} else if (qName.equals("cacdo:AddGoodsMeasureDetails") && !isQuotaMeasureReminder) {
				isAddGoodsMeasure = false;
			} else if (qName.equals("cacdo:GoodsItemGroupDetails")) {
				isGoodsItemGroup = false;
				removeLast();
			} else if (qName.equals("cacdo:CommodityGroupItemDetails")) {
				isCommodityGroupItem = false;
				isGoodsGroupMeasure = false;
			} else if (qName.equals("cacdo:DTAutomobileDetails")) {
				isDTAutomobile = false;
				removeLast();
			} else if (qName.equals("cacdo:VehicleModelDetails")) {
				isVehicleModel = false;
			} else if (qName.equals("cacdo:IPObjectRegistryIdDetails")) {
				isIPObjectRegistryId = false;
				removeLast();
			} else if (qName.equals("cacdo:CargoPackagePalletDetails")) {
				isCargoPackagePallet = false;
			} else if (qName.equals("cacdo:ContainerListDetails")) {
				isContainerList = false;
				removeLast();
			} else if (qName.equals("cacdo:ExciseStampDetails")) {
				isExciseStamp = false;
			} else if (qName.equals("cacdo:CIMDetails")) {
				isCIM = false;
			} else if (qName.equals("cacdo:CIMListDetails")) {
				isCIMList = false;
				removeLast();
			} else if (qName.equals("cacdo:CIMRangeDetails")) {
				isCIMRange = false;
				removeLast();
			} else if (qName.equals("cacdo:DTIdentificationMeansDetails")) {
				isIdentificatonMeansDetails = false;
			} else if (qName.equals("cacdo:IdentificationMeansDetails")) {
				isCommonMarking = false;
				removeLast();
			} else if (qName.equals("cacdo:IdentificationMeansRangeDetails")) {
				isMarkingRange = false;
				removeLast();
			} else if (isMarkingRange) {
				if (qName.equals("cacdo:FirstIdentificationMeansItemDetails")) {
					isFirstMarkingRange = false;
				} else if (qName.equals("cacdo:LastIdentificationMeansItemDetails")) {
					isLastMarkingRange= false;
				} else if (qName.equals("cacdo:IdentificationMeansDataUnitDetails")) {
					if (isFirstMarkingRange) {
						isMarkingIdDetailsFromRangeFirst = false;
						removeLast();
					} else if (isLastMarkingRange) {
						isMarkingIdDetailsFromRangeLast = false;
						removeLast();
					}
				}		
			} else if (qName.equals("cacdo:IdentificationMeansItemDetails")) {
				isMarkingList = false;
				removeLast();
			} else if (qName.equals("cacdo:IdentificationMeansDataUnitDetails")) {
				if (isMarkingList) {
					isMarkingIdDetailsFromList = false;
					removeLast();
				}
			} else if (qName.equals("cacdo:PeriodDateDetails")) {
				isPeriodDate = false;
			} else if (qName.equals("cacdo:PipelineGoodsDetails")) {
				isPipelineGoods = false;
			} else if (qName.equals("cacdo:GoodsItemProcessingDetails")) {
				isGoodsItemProcessing = false;
			} else if (qName.equals("cacdo:ProcessingDocumentDetails")) {
				isProcessingDocument = false;
			} else if (qName.equals("cacdo:ProcessingSubjectDetails")) {
				isProcessingSubject = false;	
			} else if (isProcessingSubject && qName.equals("ccdo:IdentityDocV3Details")) {
				isProcessingSubjectIdCard = false;
			} else if (isProcessingSubject && qName.equals("ccdo:SubjectAddressDetails")) {
				isProcessingSubjectAddress = false;
			} else if (qName.equals("cacdo:ProcessingPlaceDetails")) {
				isProcessingPlace = false;
			} else if (isProcessingPlace && qName.equals("ccdo:SubjectAddressDetails")) {
				isProcessingPlaceAddress = false;
			} else if (qName.equals("cacdo:ProcessingProductDetails")) {
				isProcessingProduct = false;
				// For kinds 2 and 3 the pop happens when the product closes. Kind 1 pops at each
				// goods description instead, in the checks after the value is written.
				if(processingKindCode == 2 || processingKindCode == 3) {
					removeLast();
				}
			} else if (qName.equals("cacdo:DeliveryTermsDetails")) {
				isDeliveryTermsWare = false;
			} else if (qName.equals("cacdo:OriginCountryDetails")) {
				isOriginCountryWare = false;
			} else if (qName.equals("cacdo:PrefOriginCountryDetails")) {
				isPreferenceCountryWare = false;
			} else if (qName.equals("cacdo:PreferenceDetails")) {
				isPreference = false;
			} else if (qName.equals("cacdo:CustomsProcedureDetails")) {
				isCustomsProcedure = false;
			} else if (qName.equals("cacdo:QuotaMeasureReminderDetails")) {
				isQuotaMeasureReminder = false;
				// Each reminder block uses the next numbered map at getQuotaMapByNumber. The
				// counter starts at 1 and is never reset in this method.
				countQuotaMeasure++;
			} else if (isPrecedingDoc && qName.equals("cacdo:DTMDocDetails")) {
				isDtmDocDetails = false;
			} else if (qName.equals("cacdo:PrecedingDocDetails")) {
				isPrecedingDoc = false;
				removeLast();
			} else if (qName.equals("cacdo:PrecedingGoodsDetails")) {
				isPrecedingGoods = false;
			} else if (qName.equals("cacdo:PresentedDocDetails")) {
				isPresentedDoc = false;
				removeLast();
			} else if (isPresentedDoc && qName.equals("cacdo:DocumentPresentingDetails")) {
				isPresentedDocDetails = false;
			}else if (isPresentedDoc && qName.equals("cacdo:LicensedGoodsDetails")) {
				isPresentedLicensedGoods = false;
			} else if (qName.equals("cacdo:CustomsPaymentDetails")) {
				isCustomsPayment = false;
				removeLast();
			} else if (qName.equals("cacdo:EffectiveCustomsRateDetails")) {
				isEffectiveCustomsRate = false;
			} else if (qName.equals("cacdo:GoodsControlMeasureDetails")) {
				isGoodsControlMeasure = false;
			} else if (qName.equals("cacdo:GoodsTraceabilityMeasureDetails")) {
				isGoodsTraceabilityMeasure = false;
			} else if (qName.equals("cacdo:GDCChangeDetails")) {
				isGDCChangeWare = false;
			} else if (qName.equals("cacdo:GDCFactPaymentDetails")) {
				isGDCFactPayment = false;
                // The currency codes are cleared so a later fact-payment block cannot reuse this
                // block's codes.
                factPaymentCurrencyCode = null;
                factPaymentBeforeCurrencyCode = null;
				removeLast();
			} else if (qName.equals("cacdo:GDCPaymentDocDetails")) {
				isGDCPaymentDoc = false;
				removeLast();
			} else if (qName.equals("cacdo:DefferedPaymentDetails")) {
				isDefferedPayment = false;
				isPaymentScheduled = false;
				removeLast();
			} else if (qName.equals("cacdo:PaymentGuaranteeDetails")) {
				isPaymentGuarantee = false;
				removeLast();
			}
		} else if (qName.equals("cacdo:SignatoryRepresentativeDetails")) {
			isSignatoryRepresentative = false;
		} else if (qName.equals("cacdo:SignatoryPersonV2Details")) {
			isSignatoryPerson = false;
		} else if (qName.equals("cacdo:SigningDetails") && isSignatoryPerson) {
			isSigning = false;
		} else if (qName.equals("ccdo:CommunicationDetails") && isSignatoryPerson) {
			isSigningCommunication = false;
			removeLast();
		} else if (qName.equals("cacdo:PowerOfAttorneyDetails") && isSignatoryPerson) {
			isPowerOfAttorney = false;
		} else if (qName.equals("cacdo:GDCSignatoryRepresentativeDetails")) {
			isGDCSignatoryRepresentative = false;
		} else if (qName.equals("cacdo:GDCSignatoryPersonDetails")) {
			isGDCSignatoryPerson = false;
		} else if (qName.equals("cacdo:SigningDetails") && isGDCSignatoryPerson) {
			isGDCSigning = false;
		} else if (qName.equals("ccdo:CommunicationDetails") && isGDCSignatoryPerson) {
			isGDCSigningCommunication = false;
			removeLast();
		} else if (qName.equals("cacdo:PowerOfAttorneyDetails") && isGDCSignatoryPerson) {
			isGDCPowerOfAttorney = false;
		} else if (qName.equals("cacdo:GDCChangeDetails") && !isGoodsShipment) {
			isGDCChange = false;
		} else if (qName.equals("cacdo:GoodsReleaseIdDetails")) {
			isGoodsReleaseId = false;
		}
		// Declaration-level fields map only when no subsection flag is set. Otherwise the same
		// element names would be written to declaration fields.
		if (isDeclaration && !isDeclarant && !isGoodsShipment && !isSignatoryRepresentative && !isSignatoryPerson && !isGDCSignatoryRepresentative && !isGDCSignatoryPerson && !isGDCChange && !isGoodsReleaseId  &&!isCustomsDeclarationId) {
			clazz = mapDeclaration.get(qName);
		}else if (isCustomsDeclarationId) {
            clazz = mapCustomsDeclarationId.get(qName);
            // The declaration id is built across three elements: office code, then "/" and the
            // formatted date, then "/" and the document id. With code "10000000" and id "0001234"
            // it ends as "10000000/<date>/0001234". The result depends on the elements arriving in
            // that order.
            if("csdo:CustomsOfficeCode".equals(qName)) {
                customsDeclarationId.append(curBuf.toString());
                // curBuf is pointed at the joined buffer, so the field mapped to this element
                // receives the whole id built so far. The date element keeps only its own text.
                curBuf = customsDeclarationId;
            } else if("csdo:DocCreationDate".equals(qName)) {
                customsDeclarationId.append("/").append(xmlDateToString(curBuf.toString()));
            } else if("casdo:CustomsDocumentId".equals(qName)) {
                customsDeclarationId.append("/").append(curBuf.toString());
                curBuf = customsDeclarationId;
            }
		} else if (isDeclarant) {
			if (isAddress) {
				// An address block maps to the party's own address map when isDeclarantAddress is
				// set, and to the ID-card address map otherwise.
				clazz = isDeclarantAddress ? mapDeclarantAddress.get(qName) : mapDeclarantIdCardAddress.get(qName);
			} else if (isDeclarantIdCard) {
				clazz = mapDeclarantIdCard.get(qName);
			} else if (isBranch) {
				if (isContacts) {
					clazz = mapDeclarantContacts.get(qName);
				} else {
					clazz = mapDeclarantBranch.get(qName);
				}
			} else if (isContacts) {
				clazz = mapDeclarantContacts.get(qName);
			} else if (isUeo) {
				clazz = mapRegisterDocumentId.get(qName);
			} else {
				clazz = mapDeclarant.get(qName);
			}
		} else if (isGoodsShipment) {
			if (isDepartureCountry) {
				clazz = mapDepartureCountry.get(qName);
			} else if (isDestinationCountry) {
				clazz = mapDestinationCountry.get(qName);
			} else if (isTradeCountry) {
				clazz = mapTradeCountry.get(qName);
			} else if (isDeliveryTerms && !isGDCGoodsItem) {
				clazz = mapDeliveryTerms.get(qName);
			} else if (isInvoiceValue) {
				clazz = mapInvoiceValue.get(qName);
			} else if (isSender) {
				if (isAddress) {
					clazz = isSenderAddress ? mapSenderAddress.get(qName) : mapSenderIdCardAddress.get(qName);
				} else if (isSenderIdCard) {
					clazz = mapSenderIdCard.get(qName);
				} else if (isBranch) {
					if (isContacts) {
						clazz = mapDeclarantContacts.get(qName);
					} else {
						clazz = mapSenderBranch.get(qName);
					}
				} else if (isContacts) {
					clazz = mapSenderContacts.get(qName);
				} else if (isUeoSender) {
                    clazz = mapRegisterDocumentIdDetailsSender.get(qName);
                } else {
					clazz = mapSender.get(qName);
				}
			} else if (isRecipient) {
				if (isAddress) {
					clazz = isRecipientAddress ? mapRecipientAddress.get(qName) : mapRecipientIdCardAddress.get(qName);
				} else if (isRecipientIdCard) {
					clazz = mapRecipientIdCard.get(qName);
				} else if (isBranch) {
					if (isContacts) {
						clazz = mapDeclarantContacts.get(qName);
					} else {
						clazz = mapRecipientBranch.get(qName);
					}
				} else if (isContacts) {
					clazz = mapRecipientContacts.get(qName);
				} else if (isUeoRecipient) {
                    clazz = mapRegisterDocumentIdDetailsRecipient.get(qName);
                } else {
					clazz = mapRecipient.get(qName);
				}
			} else if (isPayer) {
				if (isAddress) {
					clazz = isPayerAddress ? mapPayerAddress.get(qName) : mapPayerIdCardAddress.get(qName);
				} else if (isPayerIdCard) {
					clazz = mapPayerIdCard.get(qName);
				} else if (isBranch) {
					if (isContacts) {
						clazz = mapDeclarantContacts.get(qName);
					} else {
						clazz = mapPayerBranch.get(qName);
					}
				} else if (isContacts) {
					clazz = mapPayerContacts.get(qName);
				} else {
					clazz = mapPayer.get(qName);
				}
			} else if (isCustomCost) {
				clazz = mapCustomCost.get(qName);
				// These flags are one-shot: they are cleared right after the lookup, so each
				// applies to exactly one closing element.
				isCustomCost = false;
			} else if (isTotalCost) {
				clazz = mapTotalAmount.get(qName);
				isTotalCost = false;
			} else if (isCustomsValueAmount) {
				clazz = mapCustomsValueAmount.get(qName);
				isCustomsValueAmount = false;
			} else if (isTotalCustomsValueAmount) {
				clazz = mapTotalCustomsValueAmount.get(qName);
				isTotalCustomsValueAmount = false;
			} else if (isCustomCostPrevious) {
				clazz = mapCustomCostPrevious.get(qName);
				isCustomCostPrevious = false;
			} else if (isOriginCountry && !isGDCGoodsItem) {
				clazz = mapOriginCountry.get(qName);
			} else if (isTransactionNature) {
				clazz = mapTransactionNature.get(qName);
			} else if (isGDCConsignment) {
				clazz = mapGDCConsignment.get(qName);
				// Each nested lookup overwrites the outer one even when the inner map has no
				// entry. A nested element therefore gets null instead of falling back to the outer
				// map.
				if (isBorderTransport) {
					clazz = mapBorderTransport.get(qName);
					if (isTransportMeans) {
						clazz = mapTransportMeans.get(qName);
					}
				} else if (isArrivalDeparture) {
					clazz = mapArrivalDeparture.get(qName);
					if (isTransportMeans) {
						clazz = mapTransportMeans.get(qName);
					}
				} else if (isBorderCustomsOffice) {
					clazz = mapBorderCustomsOffice.get(qName);
				}
			} else if (isGoodsLocation) {
				clazz = mapGoodsLocation.get(qName);
			} else if (isGDCGoodsItem) {
				clazz = mapGDCGoodsItem.get(qName);
				if (isGoodsMeasure) {
					clazz = mapGoodsMeasure.get(qName);
				} else if (isAddGoodsMeasure) {
					clazz = (Handler.Clazz) getMapByNumber().get(qName);
				} else if (isGoodsItemGroup && !isCommodityGroupItem) {
					clazz = mapGoodsItemGroup.get(qName);
				} else if (isCommodityGroupItem) {
					clazz = mapCommodityDescription.get(qName);
					if (isManufacturerDetails) {
						clazz = mapManufacturerDetails.get(qName);
					}
					if (isGoodsGroupMeasure) {
						clazz = mapGoodsGroupMeasure.get(qName);
					}
				} else if (isDTAutomobile) {
					clazz = mapDTAutomobile.get(qName);
					if (isVehicleModel) {
						clazz = mapVehicleModel.get(qName);
					}
				} else if (isIPObjectRegistryId) {
					clazz = mapIPObjectRegistryId.get(qName);
				} else if (isCargoPackagePallet) {
					clazz = mapCargoPackagePallet.get(qName);
				} else if (isContainerList) {
					clazz = mapContainerList.get(qName);
				} else if (isExciseStamp) {
					clazz = mapExciseStamp.get(qName);
				} else if (isCIM) {
					clazz = mapCIM.get(qName);
					if (isCIMList) {
						clazz = mapCIMList.get(qName);
					} else if (isCIMRange) {
						clazz = mapCIMRange.get(qName);
					}
				} else if (isIdentificatonMeansDetails) {
					clazz = mapIdentificationMeansDetails.get(qName);
					if (isCommonMarking) {
						clazz = mapCommonMarking.get(qName);
						if (isMarkingList) {
							clazz = mapMarkingList.get(qName);
							if (isMarkingIdDetailsFromList) {
								clazz = mapMarkingIdDetails.get(qName);
							}
						} else if (isMarkingRange) {
							if (isFirstMarkingRange) {
								clazz = mapMarkingRangeFirst.get(qName);
								if (isMarkingIdDetailsFromRangeFirst) {
									clazz = mapMarkingIdDetails.get(qName);
								}
							} else if (isLastMarkingRange) {
								clazz = mapMarkingRangeLast.get(qName);
								if (isMarkingIdDetailsFromRangeLast) {
									clazz = mapMarkingIdDetails.get(qName);
								}
							}
						}
					}
					// Unlike the nested lookups above, this map overrides only when it holds
					// qName, so other mappings survive.
					if (mapCustomsAggregatedCode.containsKey(qName)) {
						clazz = mapCustomsAggregatedCode.get(qName);
					}
				} else if (isPeriodDate) {
					clazz = mapPeriodDate.get(qName);
				} else if (isPipelineGoods) {
					clazz = mapPipelineGoods.get(qName);
				} else if (isGoodsItemProcessing) {
					clazz = mapGoodsItemProcessing.get(qName);
					
					if (isProcessingDocument) {
						clazz = mapProcessingDocument.get(qName);
					} else if (isProcessingSubject && !isProcessingSubjectIdCard && !isProcessingSubjectAddress) {
						clazz = mapProcessingSubject.get(qName);
					} else if (isProcessingSubjectIdCard) {
						clazz = mapProcessingSubjectIdCard.get(qName);
					} else if (isProcessingSubjectAddress) {
						clazz = mapProcessingSubjectAddress.get(qName);
					} else if (isProcessingPlace) {
						clazz = mapProcessingPlace.get(qName);
						if (isProcessingPlaceAddress) {
							clazz = mapProcessingPlaceAddress.get(qName);
						}
					} else if (isProcessingProduct) {
						if("casdo:ProcessingProductKindCode".equals(qName)) {
							// Empty or non-numeric text throws NumberFormatException. The parsed
							// kind stays in effect for later products until another kind code is
							// read.
							processingKindCode = Integer.parseInt(curBuf.toString());
							if(processingKindCode == 2) {
								getMappingSet("DTProcessingWaste");
							} else if(processingKindCode == 3) {
								getMappingSet("DTProcessingHeels");
							}
						}
						// getMappingSet runs for every kind-1 description. The matching
						// removeLast() runs when the same element closes, further down.
						if(processingKindCode == 1 && "casdo:GoodsDescriptionText".equals(qName)) {
							getMappingSet("DTProcessingWareDescription");
						}
						// The lookup uses the map for the current kind, so the kind code must
						// close before the fields it governs.
						clazz = (Handler.Clazz) getProcessingMapByNumber(processingKindCode).get(qName);
					}
				} else if (isDeliveryTermsWare) {
					clazz = mapDeliveryTermsWare.get(qName);
				}  else if (isOriginCountryWare) {
					clazz = mapOriginCountryWare.get(qName);
				}  else if (isPreferenceCountryWare) {
					clazz = mapPreferenceOriginCountryWare.get(qName);
				} else if (isPreference) {
					clazz = mapPreference.get(qName);
				} else if (isCustomsProcedure) {
					clazz = mapCustomsProcedure.get(qName);
				} else if (isQuotaMeasureReminder) {
					clazz = (Handler.Clazz) getQuotaMapByNumber(countQuotaMeasure).get(qName);
				} else if (isPrecedingDoc) {
					clazz = mapPrecedingDoc.get(qName);
					if (isPrecedingGoods) {
						clazz = mapPrecedingGoods.get(qName);
					}
				} else if (isPresentedDoc) {
					clazz = mapPresentedDoc.get(qName);
					if (isPresentedDocDetails) {
						clazz = mapDocumentPresenting.get(qName);
					} else if(isPresentedLicensedGoods){
						clazz = mapPresentedLicensedGoodsDetails.get(qName);
					}
				} else if (isCustomsPayment) {
					clazz = mapGoodsItemPayment.get(qName);
					if (isEffectiveCustomsRate) {
						clazz = mapEffectiveCustomsRate.get(qName);
					}
				} else if (isGoodsControlMeasure) {
					clazz = mapGoodsControlMeasure.get(qName);
				} else if (isGoodsTraceabilityMeasure) {
					clazz = mapGoodsTraceabilityMeasure.get(qName);
				} else if (isGDCChangeWare) {
					clazz = mapGDCChangeWare.get(qName);
				} 
			} else if (isGDCFactPayment) {
				clazz = mapGDCFactPayment.get(qName);
				if (isGDCPaymentDoc) {
					clazz = mapGDCPaymentDoc.get(qName);
				}
			} else if (isDefferedPayment) {
				clazz = mapDefferedPayment.get(qName);
				if (isPaymentScheduled) {
					clazz = mapPaymentScheduled.get(qName);
				}
			} else if (isPaymentGuarantee) {
				clazz = mapPaymentGuarantee.get(qName);
			}
		} else if (isSignatoryRepresentative) {
			clazz = mapSignatoryRepresentative.get(qName);
		} else if (isSignatoryPerson) {
			clazz = mapSignatoryPerson.get(qName);
			
			if (isSigning && !isSigningCommunication) {
				clazz = mapSigning.get(qName);
			} else if (isSigningCommunication) {
				clazz = mapSigningCommunication.get(qName);
			} else if (isPowerOfAttorney) {
				clazz = mapPowerOfAttorney.get(qName);
			} 
		} else if (isGDCSignatoryRepresentative) {
			clazz = mapGDCSignatoryRepresentative.get(qName);
		} else if (isGDCSignatoryPerson) {
			clazz = mapGDCSignatoryPerson.get(qName);
			
			if (isGDCSigning && !isGDCSigningCommunication) {
				clazz = mapGDCSigning.get(qName);
			} else if (isGDCSigningCommunication) {
				clazz = mapGDCSigningCommunication.get(qName);
			} else if (isGDCPowerOfAttorney) {
				clazz = mapGDCPowerOfAttorney.get(qName);
			} 
		} else if (isGDCChange) {
			clazz = mapGDCChange.get(qName);
		} else if (isGoodsReleaseId) {
			clazz = mapGoodsReleaseId.get(qName);
			// The release id is the office code, "/", the contents of goodsReleaseIdDate, then the
			// release id text appended with no separator. Both elements hand the shared buffer to
			// their field, and the office code must come first.
			if("csdo:CustomsOfficeCode".equals(qName)) {
                goodsReleaseId.append(curBuf.toString()).append("/").append(goodsReleaseIdDate.toString());
                curBuf = goodsReleaseId;
            } else if("casdo:ReleaseId".equals(qName)) {
                goodsReleaseId.append(curBuf.toString());
                curBuf = goodsReleaseId;
            }
		}		
		if (clazz != null) {
			// Plain String fields are written directly unless attribute values are pending, in
			// which case the attribute branch below handles them.
			if (clazz.clazz.getName().equals(String.class.getName()) && !haveAttribute) {
                // the preference document id is split into a code and two further parts
                if(isPresentedDoc && clazz.id.equals("prefDocId")) {
                    int len = curBuf.length();
                    // The id is cut by position: three characters for the code, two for
                    // prefDocId1, and the sixth for prefDocId. "ABCDEF" gives "ABC", "DE" and "F".
                    // "ABCD" gives "ABC", "D" and null. Any length other than exactly 6 leaves
                    // prefDocId null.
                    Util.set(currentInstance, curBuf.substring(0, len > 2 ? 3 : len), "PreferenciiDocID.code");
                    Util.set(currentInstance, len > 3 ? curBuf.substring(3, len > 4 ? 5 : len) : null, "prefDocId1");
                    Util.set(currentInstance, len == 6 ? curBuf.substring(5) : null, "prefDocId");
				} else if(isDtmDocDetails) {
						// Parts are appended with setAdd, not set, and the office code and date
						// carry their own "/" separator. Entries are compared by reference, so
						// only mappings taken from mapPrecedingDoc match. Any other element inside
						// DTMDocDetails sets nothing here.
						if (clazz == mapPrecedingDoc.get("csdo:CustomsOfficeCode")) {
							setAdd(curBuf.toString() + "/", clazz.id);
						} else if (clazz == mapPrecedingDoc.get("csdo:DocCreationDate")) {
							String date = curBuf.toString();
							// The text is read as yyyy-MM-dd and rewritten as ddMMyy plus "/".
							// Characters 8-9 are the day, 5-6 the month and 2-3 the year. Text
							// shorter than ten characters throws StringIndexOutOfBoundsException.
							String newDate = date.substring(8, 10) + date.substring(5, 7) + date.substring(2, 4) + "/";
							setAdd(newDate, clazz.id);
						} else if (clazz ==  mapPrecedingDoc.get("casdo:CustomsDocumentId")) {
							setAdd(curBuf.toString(), clazz.id);
						} else if (clazz ==  mapPrecedingDoc.get("csdo:UnifiedTransportModeCode")) {
							// Only the first two characters are kept. Text shorter than two
							// characters throws StringIndexOutOfBoundsException.
							setAdd(curBuf.toString().substring(0,2), clazz.id);
						}
                } else {
                    set(curBuf.toString(), clazz.id);
                }
            } else if (clazz.pattern != null){
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			} else if (haveAttribute) {
				// Pending attribute values are written before the element value, then the pending
				// state is dropped so they are written only once.
				for (Clazz clazzAttribute : mapAttr.keySet()) {
					set(clazzAttribute.clazz, mapAttr.get(clazzAttribute).toString(), clazzAttribute.id);
				}
				mapAttr = null;
				haveAttribute = false;
				set(clazz.clazz, curBuf.toString(), clazz.id);
			} else {
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
			// curBuf is cleared only when a mapping was applied. Text of an unmapped element stays
			// in curBuf.
			curBuf = null;
		}

		if (qName.equals("gdgdc:GoodsDeclaration")) {
			// Code conversion runs once, when the declaration closes, after every field of the
			// document has been set.
			setCountryDigitCodeShortName("declarantOrgRegCountryCode");
			setCountryDigitCodeShortName("declarantOrgBranchCountry");
            setCountryDigitCodeShortName("declarantIdCardRegCountry");

            setCountryDigitCodeShortName("DispatchCountry");
			setCountryDigitCodeShortName("DestinationCountry");
            setCountryDigitCodeShortName("fillerIdentityCardCountry");
            setCountryDigitCodeShortName("DTfillerIdentityCardCountry");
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

            setCurrencyDigitCode("currency");
            setCurrencyDigitCode("currencyTotalAmount");
            setCurrencyDigitCode("currencyTotalCustomCost");

            setCountryDigitCodeShortName("declarantUeoCountry");
        } else if (isTransportMeans && qName.equals("csdo:TransportMeansRegId")) {
            // Each registration id triggers its own nationality conversion, so the vehicle and
            // both trailers each get one.
            setCountryDigitCode("transportMeansNationality");
		} else if (isTransportMeans && qName.equals("casdo:FirstTrailerRegId")) {
            setCountryDigitCode("transportMeansNationalityFirst");
		} else if (isTransportMeans && qName.equals("casdo:SecondTrailerRegId")) {
            setCountryDigitCode("transportMeansNationalitySecond");
		} else if (qName.equals("cacdo:OriginCountryDetails")) {
			// The same element sets "country" for a goods item and "originCountry" at shipment
			// level.
			if (isGDCGoodsItem) {
                setCountryDigitCode("country");
			} else {
                setCountryDigitCodeShortName("originCountry");
			}
		} else if (qName.equals("cacdo:PreferenceDetails")) {
            setCountryDigitCodeShortName("preferenceCountry");
		} else if (isGoodsDescription) {
			isGoodsDescription = false;
			removeLast();
		} else if (isCustomsAggregatedCode) {
			isCustomsAggregatedCode = false;
			removeLast();
		} else if ("cacdo:ProcessingOperationDetails".equals(qName)) {
			removeLast();
		} else if ("cacdo:ProcessingSubjectDetails".equals(qName)) {
			removeLast();
		} else if (qName.equals("csdo:UnifiedCountryCode") && isIPObjectRegistryId) {
            setCountryDigitCodeShortName("ipoCountryCode");
		} else if (qName.equals("cacdo:GoodsItemProcessingDetails")) {
            setCountryDigitCodeShortName("ProcessingOrgCountryCode");
            setCountryDigitCodeShortName("ProcessingPlCountry");
		} else if (qName.equals("csdo:UnifiedCountryCode") && isProcessingSubjectAddress) {
            setCountryDigitCodeShortName("ProcessingOrgCountryCode");
		} else if (qName.equals("cacdo:LicensedGoodsDetails")) {
            setCountryDigitCode("countryCode");
		} else if (qName.equals("casdo:RateOfYieldText") || qName.equals("casdo:GoodsIdentificationMethodText") || qName.equals("casdo:GoodsSubstituteText")) {
        	// Each of these text elements pops one level when it closes.
        	removeLast();
		} else if (processingKindCode == 1 && "casdo:GoodsDescriptionText".equals(qName) && isProcessingProduct) {
            removeLast();
		}else if (isGoodsReleaseId && goodsReleaseIdDate != null && qName.equals("csdo:EventDate")) {
            // The value in "dateC" is copied to DTdeclarationDate only when it is non-null.
            if(Util.get(currentInstance, "dateC") != null) {
				Util.set(currentInstance, Util.get(currentInstance, "dateC"), "DTdeclarationDate");
			}

		} else if(isGDCFactPayment && qName.equals("casdo:CAPaymentNAmount") && factPaymentCurrencyCode!= null) {
			// The currency code is applied after the amount element has been written. It is
			// skipped when no code was captured.
			Util.set(currentInstance, factPaymentCurrencyCode, "currency.code");
		} else if(isGDCFactPayment && qName.equals("casdo:PreviousCAPaymentNAmount") && factPaymentBeforeCurrencyCode!= null) {
			Util.set(currentInstance, factPaymentBeforeCurrencyCode, "beforeCurrency.code");
		}
		// store() runs on every closing element, whether or not a field was set.
		currentInstance.store();
	}
}
