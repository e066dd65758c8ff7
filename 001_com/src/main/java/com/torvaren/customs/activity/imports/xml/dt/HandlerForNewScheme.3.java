package com.torvaren.customs.activity.imports.xml.dt;

import com.torvaren.customs.util.Util;
import java.util.HashMap;
import java.util.Map;
import org.xml.sax.SAXException;

/**
 * <!-- begin-user-doc --> Списки для каждого тега <!-- end-user-doc -->
 */
public class HandlerForNewScheme extends Handler {

	boolean isDTIm;
	boolean isDeclaration;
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
	boolean isFirstDiameter;
	boolean isUeoSender;
	boolean isUeoRecipient;
	boolean isDtmDocDetails;
	Map<Clazz, StringBuffer> mapAttr;

	int processingKindCode = 1;
	int countQuotaMeasure = 1;

	private static Map<String, Clazz> mapRegisterDocumentIdDetailsSender = new HashMap<>();
	private static Map<String, Clazz> mapRegisterDocumentIdDetailsRecipient;
	private static Map<String, Clazz> mapDeclaration;
	private static Map<String, Clazz> mapDeclarant;
	private static Map<String, Clazz> mapDeclarantIdCard;
	private static Map<String, Clazz> mapDeclarantAddress;
	private static Map<String, Clazz> mapDeclarantIdCardAddress;
	private static Map<String, Clazz> mapDeclarantBranch;
	private static Map<String, Clazz> mapDeclarantContacts;
	private static Map<String, Clazz> mapRegisterDocumentId;
	private static Map<String, Clazz> mapDepartureCountry;
	private static Map<String, Clazz> mapDepartureCountryUtilization;
	private static Map<String, Clazz> mapDestinationCountry;
	private static Map<String, Clazz> mapSender;

	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		// Handles each closing tag in three stages. It first clears the context flag of the
		// section that just closed, then picks the field description from the map that matches the
		// flags still set, and last runs any reference-code conversions tied to this tag. A
		// closing container tag is therefore looked up in its parent's context, not its own. Clazz
		// stays null when no map has the tag, and then nothing is set.
		Clazz clazz = null;

		// Сброс флагов по закрывающемуся тегу
		if (qualifiedName.equals("gdgdc:GoodsDeclaration") || qualifiedName.equals("gd:GoodsDeclaration")) {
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
				isContacts = false;
				// The contact instance is stored before it is popped. Otherwise the store at the
				// end of the method would act on the enclosing instance.
				currentInstance.store();
				removeLast();
			} else if (qualifiedName.equals("cacdo:SubjectBranchDetails")) {
				isBranch = false;
			} else if (qualifiedName.equals("cacdo:DeclarantDetails") || qualifiedName.equals("cacdo:ConsignorDetails")
					|| qualifiedName.equals("cacdo:ConsigneeDetails")
					|| qualifiedName.equals("cacdo:FinancialSettlementSubjectDetails")) {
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
				isDeclarationGoodsItem = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:GoodsMeasureDetails")) {
				isGoodsMeasure = false;
			} else if (qualifiedName.equals("cacdo:AddGoodsMeasureDetails") && !isQuotaMeasureReminder) {
				isAddGoodsMeasure = false;
			} else if (qualifiedName.equals("cacdo:GoodsItemGroupDetails")) {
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
				if (qualifiedName.equals("cacdo:FirstIdentificationMeansItemDetails")) {
					isFirstMarkingRange = false;
				} else if (qualifiedName.equals("cacdo:LastIdentificationMeansItemDetails")) {
					isLastMarkingRange = false;
				} else if (qualifiedName.equals("cacdo:IdentificationMeansDataUnitDetails")) {
					// The data unit is popped only if it belongs to the first or last range item.
					// Which one depends on the flag still set.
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
				isProcessingProduct = false;
				// The pop happens only for kind codes 2 and 3, the same codes that request a
				// mapping set below. For kind 1 the pop happens when GoodsDescriptionText or
				// ProcessingOperationDetails closes.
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
				// the next numbered map. It starts at 1, and no code shown here resets it.
				countQuotaMeasure++;
			} else if (isPrecedingDoc && qualifiedName.equals("cacdo:DTMDocDetails")) {
				isDtmDocDetails = false;
			} else if (qualifiedName.equals("cacdo:PrecedingDocDetails")) {
				isPrecedingDoc = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:PrecedingGoodsDetails")) {
				isPrecedingGoods = false;
			} else if (qualifiedName.equals("cacdo:PresentedDocDetails")) {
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
			clazz = mapDeclaration.get(qualifiedName);
		} else if (isDeclarant) {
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
				clazz = mapDeclarationConsignment.get(qualifiedName);
				// A nested flag replaces the outer lookup outright. If the inner map lacks the
				// tag, clazz becomes null rather than falling back to mapDeclarationConsignment.
				// The same applies to every "clazz = outer; if (inner) clazz = ..." pattern below.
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
				clazz = mapGoodsLocation.get(qualifiedName);
				if (isGoodsLocationAddress) {
					clazz = mapGoodsLocationAddress.get(qualifiedName);
				}
			} else if (isDeclarationGoodsItem) {
				clazz = isUtilization ? mapDeclarationGoodsItemUs.get(qualifiedName)
						: mapDeclarationGoodsItem.get(qualifiedName);
				if (isGoodsMeasure) {
					clazz = mapGoodsMeasure.get(qualifiedName);
				} else if (isAddGoodsMeasure) {
					clazz = (Clazz) getMapByNumber().get(qualifiedName);
				} else if (isGoodsItemGroup && !isCommodityGroupItem) {
					clazz = mapGoodsItemGroup.get(qualifiedName);
				} else if (isCommodityGroupItem) {
					clazz = isUtilization ? mapCommodityDescriptionUs.get(qualifiedName)
							: mapCommodityDescription.get(qualifiedName);
					if (isManufacturerDetails) {
						clazz = mapManufacturerDetails.get(qualifiedName);
					}
					if (isWoodDescription) {
						clazz = mapWoodDescription.get(qualifiedName);
						if (isAllowance) {
							clazz = mapAllowanceDetails.get(qualifiedName);
							// The end of an allowance is recognised by its UnifiedHeightMeasure
							// element.
							if (qualifiedName.equals("csdo:UnifiedHeightMeasure")) {
								isAllowanceEnd = true;
							}
						} else if (isDeviation) {
							clazz = mapDeviationDetails.get(qualifiedName);
						} else if (isDiameterRange) {
							// The first MaxRangeMeasure marks the first diameter range as
							// complete. After that, diameter fields are mapped through
							// mapDiameterRangeDetails2.
							if (!isFirstDiameter) {
								clazz = mapDiameterRangeDetails.get(qualifiedName);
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
						clazz = (Clazz) getEngineMaxPowerMapByNumber().get(qualifiedName);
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
					// Unlike the nested overrides above, this one uses containsKey. An earlier
					// match is replaced only when the aggregated-code map actually has the tag.
					if (mapCustomsAggregatedCode.containsKey(qualifiedName)) {
						clazz = mapCustomsAggregatedCode.get(qualifiedName);
					}
				} else if (isPeriodDate) {
					clazz = mapPeriodDate.get(qualifiedName);
				} else if (isPipelineGoods) {
					clazz = mapPipelineGoods.get(qualifiedName);
				} else if (isGoodsItemProcessing) {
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
							// The kind code is parsed before the lookup at the end of this block,
							// so the code element itself is mapped under its new kind. A value
							// that is not an integer makes Integer.parseInt throw
							// NumberFormatException.
							processingKindCode = Integer.parseInt(curBuf.toString());
							if (processingKindCode == 2) {
								getMappingSet("DTProcessingWaste");
							} else if (processingKindCode == 3) {
								getMappingSet("DTProcessingHeels");
							}
						}
						// For kind 1, the mapping set is requested when the description text
						// closes, not when the kind code closes.
						if (processingKindCode == 1 && "casdo:GoodsDescriptionText".equals(qualifiedName)) {
							getMappingSet("DTProcessingWareDescription");
						}
						clazz = (Clazz) getProcessingMapByNumber(processingKindCode).get(qualifiedName);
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
					clazz = (Clazz) getQuotaMapByNumber(countQuotaMeasure).get(qualifiedName);
				} else if (isPrecedingDoc) {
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
			clazz = mapSignatoryPerson.get(qualifiedName);
			if (isSigning && !isSigningCommunication) {
				clazz = mapSigning.get(qualifiedName);
			} else if (isSigningCommunication) {
				clazz = mapSigningCommunication.get(qualifiedName);
			} else if (isPowerOfAttorney) {
				clazz = mapPowerOfAttorney.get(qualifiedName);
			}
		}

		if (clazz != null) {

			// Plain strings without pending attributes are written directly. Typed values,
			// patterned values and values with attributes go through the branches below.
			if (clazz.clazz.getName().equals(String.class.getName()) && !haveAttribute) {

				// Преференция. Присваивание значения полям
				if (isPresentedDoc && clazz.id.equals("prefDocId")) {
					// The prefix is split by position. For "ABCDEF" the code is "ABC", prefDocId1
					// is "DE" and prefDocId is "F". For "ABCD" the code is "ABC", prefDocId1 is
					// "D" and prefDocId is null. prefDocId is filled only when the length is
					// exactly 6.
					int len = curBuf.length();
					Util.set(currentInstance, curBuf.substring(0, len > 2 ? 3 : len), "PreferenciiDocID.code");
					Util.set(currentInstance, len > 3 ? curBuf.substring(3, len > 4 ? 5 : len) : null, "prefDocId1");
					Util.set(currentInstance, len == 6 ? curBuf.substring(5) : null, "prefDocId");
				} else if (isDtmDocDetails) {
					// The Clazz returned by the lookup is compared by identity with the map entry
					// to tell which part of the preceding document id is being read. The parts
					// carry their own "/" separators, so the composed value follows the order in
					// which the elements arrive.
					if (clazz == mapPrecedingDTMDocDetails.get("csdo:CustomsOfficeCode")) {
						String docId = curBuf.toString();
						setAdd(docId + "/", clazz.id);
					} else if (clazz == mapPrecedingDTMDocDetails.get("csdo:DocCreationDate")) {
						String prDate = curBuf.toString();
						// Reads a "YYYY-MM-DD" date and produces "DDMMYY/". The text must be at
						// least 10 characters long, or substring throws
						// StringIndexOutOfBoundsException.
						String adm = prDate.substring(8, 10) + prDate.substring(5, 7) + prDate.substring(2, 4) + "/";
						setAdd(adm, clazz.id);
					} else if (clazz == mapPrecedingDTMDocDetails.get("casdo:CustomsDocumentId")) {
						String docId = curBuf.toString();
						setAdd(docId, clazz.id);
					} else if (clazz == mapPrecedingDTMDocDetails.get("csdo:UnifiedTransportModeCode")) {
						// Only the first two characters of the transport mode are kept. A shorter
						// value throws StringIndexOutOfBoundsException.
						String trMC = curBuf.toString().substring(0, 2);
						setAdd(trMC, clazz.id);
					}
				} else {
					set(curBuf.toString(), clazz.id);
				}

			} else if (clazz.pattern != null) {
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			} else if (haveAttribute) {
				// Attribute values collected for this element are written before the element's own
				// text. The collection is then dropped so that it cannot carry over to the next
				// element.
				for (Clazz clazzAttribute : mapAttr.keySet()) {
					set(clazzAttribute.clazz, mapAttr.get(clazzAttribute).toString(), clazzAttribute.id);
				}
				mapAttr = null;
				haveAttribute = false;

				set(clazz.clazz, curBuf.toString(), clazz.id);
			} else {
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
			// The text buffer is cleared only when a mapping matched.
			curBuf = null;
		}

		// At the end of the declaration, the header-level country and currency codes are converted
		// once, after all of their source fields have been read.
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
				// In utilization mode, the three-character value is rewritten to two characters
				// before the country conversion.
				if ("000".equals(Util.get(currentInstance, "previousRegCountry.alpha2"))) {
					Util.set(currentInstance, "00", "previousRegCountry.alpha2");
				}
				setCountryDigitCodeShortName("previousRegCountry");
			}
		} else {

			// Each transport means gets its nationality converted right after its own registration
			// id closes, so the first and second trailers are handled separately.
			if (isTransportMeans && qualifiedName.equals("csdo:TransportMeansRegId")) {
				setCountryDigitCode("transportMeansNationality");
			} else if (isTransportMeans && qualifiedName.equals("casdo:FirstTrailerRegId")) {
				setCountryDigitCode("transportMeansNationalityFirst");
			} else if (isTransportMeans && qualifiedName.equals("casdo:SecondTrailerRegId")) {
				setCountryDigitCode("transportMeansNationalitySecond");
			} else if (qualifiedName.equals("cacdo:OriginCountryDetails")) {
				// At item level, origin country goes to "country" as a digit code. At shipment
				// level it goes to "originCountry" with the short name.
				if (isDeclarationGoodsItem) {
					setCountryDigitCode("country");
				} else {
					setCountryDigitCodeShortName("originCountry");
				}
			} else if (qualifiedName.equals("cacdo:PreferenceDetails")) {
				setCountryDigitCodeShortName("preferenceCountry");
			} else if (isGoodsDescription) {
				isGoodsDescription = false;
				removeLast();
			} else if (isCustomsAggregatedCode) {
				isCustomsAggregatedCode = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:GoodsItemProcessingDetails")) {
				setCountryDigitCodeShortName("ProcessingOrgCountryCode");
				setCountryDigitCodeShortName("ProcessingPlCountry");
			} else if (qualifiedName.equals("csdo:UnifiedCountryCode") && isProcessingSubjectAddress) {
				setCountryDigitCodeShortName("ProcessingOrgCountryCode");
			} else if (qualifiedName.equals("cacdo:LicensedGoodsDetails")) {
				setCountryDigitCode("countryCode");
			} else if (qualifiedName.equals("casdo:RateOfYieldText") || qualifiedName.equals("casdo:GoodsIdentificationMethodText")
					|| qualifiedName.equals("casdo:GoodsSubstituteText")) {
				removeLast();
			} else if ((processingKindCode == 1 && "casdo:GoodsDescriptionText".equals(qualifiedName) && isProcessingProduct)
					|| "cacdo:ProcessingOperationDetails".equals(qualifiedName)) {
				removeLast();
			} else if ("cacdo:ProcessingSubjectDetails".equals(qualifiedName)) {
				removeLast();
			} else if (isGoodsLocation && qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				setCountryDigitCodeShortName("country");
			}
		}

		// This runs on every closing tag. After a removeLast, it stores whichever instance has
		// become current.
		currentInstance.store();
	}
}
