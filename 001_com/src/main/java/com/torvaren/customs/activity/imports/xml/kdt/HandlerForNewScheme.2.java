package com.torvaren.customs.activity.imports.xml.kdt;
import java.util.HashMap;
import java.util.Map;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for the new declaration scheme. Boolean flags record which sections are currently
 * open. For each element, startElement first decides from those flags whether to start a text
 * buffer, then sets the flags for any section the element opens.
 */
public class HandlerForNewScheme extends Handler {
	
	/**
	 * When set, no transport-means mapping set is opened.
	 */
	boolean isKDTIm;
	boolean isDeclaration; //gdgdc:GoodsDeclaration - импорт ГТД
	boolean isCustomsDeclarationId;
	boolean isDeclarantIdCardAddress;
	boolean isDeclarantAddress;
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
	/**
	 * Counts AddGoodsMeasureDetails elements opened outside a quota remainder.
	 */
	short countAddGoodsMeasure = 0;
	/**
	 * Counts description texts within the current goods item; reset at each GDGoodsItemDetails.
	 */
	short countGoodsDescription = 0;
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
	 * Attributes captured for the element whose text is being buffered. Each capture replaces the
	 * previous map.
	 */
	Map<Clazz, StringBuffer> mapAttr;
	
	/**
	 * Name of the contact mapping set to open at the next CommunicationDetails. It is set when a
	 * subject or signatory section opens.
	 */
	String contactListName; // для контактной инфо
	
	/**
	 * Selects the quota map; starts at 1.
	 */
	int countQuotaMeasure = 1;
	
	private static Map<String, Clazz> mapDeclaration = new HashMap<String, Clazz>();
	private static Map<String, Clazz> mapRegisterDocumentIdDetailsSender;
	private static Map<String, Clazz> mapRegisterDocumentIdDetailsRecipient;
	private static Map<String, Clazz> mapCustomsDeclarationId; 
	private static Map<String, Clazz> mapDeclarant;
	private static Map<String, Clazz> mapDeclarantIdCard;
	private static Map<String, Clazz> mapDeclarantAddress;

	@Override
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) throws SAXException {
		
		// start a text buffer for elements that the open section maps
		if(isDeclaration && !isDeclarant &&!isGoodsShipment && !isSignatoryRepresentative && !isSignatoryPerson &&
				!isGDCSignatoryRepresentative && !isGDCSignatoryPerson && !isGDCChange && !isGoodsReleaseId &&
				!isCustomsDeclarationId) {
			// Declaration-level fields are collected only while no nested section is open. The
			// customs declaration id is handled by the next branch even though it sits directly
			// under the declaration.
			if (mapDeclaration.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if(isCustomsDeclarationId) {
			if (mapCustomsDeclarationId.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if(isDeclarant) {
			if (mapDeclarant.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapDeclarantIdCard.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapDeclarantAddress.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapDeclarantIdCardAddress.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapDeclarantBranch.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapDeclarantContacts.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapRegisterDocumentId.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isGoodsShipment) {
			// Inside the goods shipment, the first open sub-section in this chain decides which
			// map is consulted. Reordering the branches changes which section claims a shared
			// element name.
			if (isDepartureCountry) {
				if (mapDepartureCountry.containsKey(qualifiedName)) {
					curBuf =  new StringBuffer();
				}
			} else if (isDestinationCountry) {
				if (mapDestinationCountry.containsKey(qualifiedName)) {
					curBuf =  new StringBuffer();
				}
			} else if (isTradeCountry) {
				if (mapTradeCountry.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isDeliveryTerms && !isGDCGoodsItem) {
				if (mapDeliveryTerms.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isInvoiceValue) {
				if (mapInvoiceValue.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapInvoiceValue, qualifiedName);
				}
			} else if (isSender) {
				if (mapSender.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderIdCard.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderBranch.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderContacts.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRegisterDocumentIdDetailsSender.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isRecipient) {
				if (mapRecipient.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipientIdCard.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipientAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipientIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipientBranch.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipientContacts.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}  else if (mapRegisterDocumentIdDetailsRecipient.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isPayer) {
				if (mapPayer.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapPayerIdCard.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapPayerAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapPayerIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapPayerBranch.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapPayerContacts.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (mapCustomCost.containsKey(qualifiedName) && !isGDCGoodsItem) {
				curBuf = new StringBuffer();
				// Attributes must be read here. A SAX Attributes object is valid only for the
				// duration of this startElement call, so it cannot be read later when the text
				// ends.
				mapAttr = getAttribute(atts, mapCustomCost, qualifiedName);
				isCustomCost = true;
			} else if (mapTotalAmount.containsKey(qualifiedName) && !isGDCGoodsItem) {
				curBuf = new StringBuffer();
				mapAttr = getAttribute(atts, mapTotalAmount, qualifiedName);
				isTotalCost = true;
			} else  if (mapCustomsValueAmount.containsKey(qualifiedName) && !isGDCGoodsItem) {
				curBuf = new StringBuffer();
				mapAttr = getAttribute(atts, mapCustomsValueAmount, qualifiedName);
				isCustomsValueAmount = true;
			} else  if (mapTotalCustomsValueAmount.containsKey(qualifiedName) && !isGDCGoodsItem) {
				curBuf = new StringBuffer();
				mapAttr = getAttribute(atts, mapTotalCustomsValueAmount, qualifiedName);
				isTotalCustomsValueAmount = true;
			} else  if (mapCustomCostPrevious.containsKey(qualifiedName) && !isGDCGoodsItem) {
				curBuf = new StringBuffer();
				isCustomCostPrevious = true;
			} else if (isOriginCountry && !isGDCGoodsItem) {
				if (mapOriginCountry.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isTransactionNature) {
				if (mapTransactionNature.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isGDCConsignment) {
				if (mapGDCConsignment.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (isBorderTransport) {
					if (mapBorderTransport.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isTransportMeans && mapTransportMeans.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapTransportMeans, qualifiedName);
					}
				} else if (isArrivalDeparture) {
					if (mapArrivalDeparture.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isTransportMeans && mapTransportMeans.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapTransportMeans, qualifiedName);
					}
				} else if (isBorderCustomsOffice && mapBorderCustomsOffice.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isGoodsLocation) {
				if (mapGoodsLocation.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isGDCGoodsItem) {
				if (mapGDCGoodsItem.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapGoodsMeasure.containsKey(qualifiedName) && !isCommodityGroupItem && !isQuotaMeasureReminder 
																	 && !isPrecedingGoods && !isAddGoodsMeasure &&
																	 !isGoodsControlMeasure && !isGoodsTraceabilityMeasure) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapGoodsMeasure, qualifiedName);
				} else if (mapManufacturerDetails.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					isManufacturerDetails = true;
				} else if (isAddGoodsMeasure && getMapByNumber().containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, getMapByNumber(), qualifiedName);
				} else if (isGoodsItemGroup) {
					if (mapGoodsItemGroup.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isCommodityGroupItem && mapCommodityDescription.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapGoodsGroupMeasure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						isGoodsGroupMeasure = true;
						mapAttr = getAttribute(atts, mapGoodsGroupMeasure, qualifiedName);
					}
				} else if (isDTAutomobile) {
					if (mapDTAutomobile.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapVehicleModel.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isIPObjectRegistryId) {
					if (mapIPObjectRegistryId.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isCargoPackagePallet) {
					if (mapCargoPackagePallet.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isContainerList) {
					if (mapContainerList.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isExciseStamp) {
					if (mapExciseStamp.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isCIM) {
					if (mapCIM.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapCIMList.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapCIMRange.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isIdentificatonMeansDetails) {
					if (mapIdentificationMeansDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapCommonMarking.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isMarkingList) {
						if (mapMarkingList.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						} else if (isMarkingIdDetailsFromList) {
							curBuf = new StringBuffer();
						}
					} else if (isMarkingRange) {
						if (isFirstMarkingRange) {
							if (mapMarkingRangeFirst.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else if (isMarkingIdDetailsFromRangeFirst) {
								curBuf = new StringBuffer();
							}
						} else if (isLastMarkingRange) {
							if (mapMarkingRangeLast.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else if (isMarkingIdDetailsFromRangeLast) {
								curBuf = new StringBuffer();
							}
						}
					} else if (mapCustomsAggregatedCode.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isPeriodDate) {
					if (mapPeriodDate.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isPipelineGoods) {
					if (mapPipelineGoods.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isGoodsItemProcessing) {
					if (mapGoodsItemProcessing.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingSubject && mapProcessingSubject.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}  else if (isProcessingDocument && mapProcessingDocument.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingSubject && mapProcessingSubject.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingSubjectIdCard && mapProcessingSubjectIdCard.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingSubjectAddress && mapProcessingSubjectAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingPlace && mapProcessingPlace.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingPlace && mapProcessingPlaceAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingProduct) {
						curBuf = new StringBuffer();
					}
				} else if (isDeliveryTermsWare) {
					if (mapDeliveryTermsWare.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isOriginCountryWare) {
						if (mapOriginCountryWare.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						}
				}  else if (isPreferenceCountryWare) {
					if (mapPreferenceOriginCountryWare.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isPreference) {
					if (mapPreference.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isCustomsProcedure) {
					if (mapCustomsProcedure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isQuotaMeasureReminder) {
					// The quota map is picked by countQuotaMeasure, which starts at 1.
					if (getQuotaMapByNumber(countQuotaMeasure).containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, getQuotaMapByNumber(countQuotaMeasure), qualifiedName);
					}
				} else if (isPrecedingDoc) {
					if (mapPrecedingDoc.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isPrecedingGoods && mapPrecedingGoods.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapPrecedingGoods, qualifiedName);
					}
				} else if (isPresentedDoc) {
					// Document fields are read only when neither the details block nor the
					// licensed-goods block is open. This prevents their children from landing in
					// the document's own fields.
					if (mapPresentedDoc.containsKey(qualifiedName) && !isPresentedDocDetails && !isPresentedLicensedGoods) {
						curBuf = new StringBuffer();
					} else if (isPresentedDocDetails &&  mapDocumentPresenting.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isPresentedLicensedGoods && mapPresentedLicensedGoodsDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isCustomsPayment) {
					// Payment attributes are captured only outside an effective-rate block. Inside
					// it the rate map is used, without attributes.
					if (!isEffectiveCustomsRate && mapGoodsItemPayment.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapGoodsItemPayment, qualifiedName);
					} else if (isEffectiveCustomsRate && mapEffectiveCustomsRate.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isGoodsControlMeasure) {
					if (mapGoodsControlMeasure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapGoodsControlMeasure, qualifiedName);
					}
				} else if (isGoodsTraceabilityMeasure) {
					if (mapGoodsTraceabilityMeasure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapGoodsTraceabilityMeasure, qualifiedName);
					}
				} else if (isGDCChangeWare) {
					if (mapGDCChangeWare.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapGDCChangeWare, qualifiedName);
					}
				}
			} else if (isGDCFactPayment) {
				if (mapGDCFactPayment.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (isGDCPaymentDoc && mapGDCPaymentDoc.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isDefferedPayment) {
				// Deferred-payment fields are read only outside the payment schedule. The schedule
				// uses its own map.
				if (mapDefferedPayment.containsKey(qualifiedName) && !isPaymentScheduled) {
					curBuf = new StringBuffer();
				} else if (isPaymentScheduled && mapPaymentScheduled.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isPaymentGuarantee && mapPaymentGuarantee.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
			}
		} else if (isSignatoryRepresentative ) {
			if (mapSignatoryRepresentative.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isSignatoryPerson) {
			if (mapSignatoryPerson.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isSigning && mapSigning.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isSigningCommunication && mapSigningCommunication.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isPowerOfAttorney && mapPowerOfAttorney.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isGDCSignatoryRepresentative) {
			if (mapGDCSignatoryRepresentative.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isGDCSignatoryPerson){
			if (mapGDCSignatoryPerson.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isGDCSigning && mapGDCSigning.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isGDCSigningCommunication && mapGDCSigningCommunication.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isGDCPowerOfAttorney && mapGDCPowerOfAttorney.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isGDCChange) {
			curBuf = new StringBuffer();
		} else if (isGoodsReleaseId) {
			curBuf = new StringBuffer();
		}
		
		// mark the section opened by this element
		if(qualifiedName.equals("gdgdc:GoodsDeclaration")) {
			isDeclaration = true;
		}
		// These checks are separate ifs, not part of the else-if chain below, so they run for
		// every element before the section chain is evaluated.
		if(qualifiedName.equals("cacdo:DeclarantDetails")) {
			isDeclarant = true;
			// This is the default contact list for the declarant. A CommunicationDetails inside a
			// branch overrides it below.
			contactListName = "KDTContactListDeclarant";
		}
		if(qualifiedName.equals("cacdo:GDGoodsShipmentDetails")) {
			isGoodsShipment = true;
		}
		
		if(qualifiedName.equals("cacdo:CustomsDeclarationIdDetails")) {
			isCustomsDeclarationId = true;
		} else if(isDeclarant || isSender || isRecipient || isPayer) {
			if(qualifiedName.equals("csdo:SubjectName")) {
				// When several subject flags are set, the declarant wins, then sender, recipient
				// and payer. The same order is used for every subject flag below.
				if(isDeclarant) {
					isDeclarantIdCardAddress = true;
				} else if(isSender) {
					isSenderIdCardAddress = true;
				} else if(isRecipient) {
					isRecipientIdCardAddress = true;
				} else if(isPayer) {
					isPayerIdCardAddress = true;
				}
			}
			if(qualifiedName.equals("csdo:SubjectBriefName")) {
				if(isDeclarant) {
					isDeclarantAddress = true;
				} else if(isSender) {
					isSenderAddress = true;
				} else if(isRecipient) {
					isRecipientAddress = true;
				} else if(isPayer) {
					isPayerAddress = true;
				}
			}
			
			if(qualifiedName.equals("ccdo:IdentityDocV3Details")) {
				if(isDeclarant) {
					isDeclarantIdCard = true;
				} else if(isSender) {
					isSenderIdCard = true;
				}else if(isRecipient) {
					isRecipientIdCard = true;
				} else if(isPayer) {
					isPayerIdCard = true;
				}
			}
			
			// A branch's address is not flagged as the subject's address. isBranch is set below,
			// so the SubjectBranchDetails element itself does not see it.
			if(qualifiedName.equals("ccdo:SubjectAddressDetails") && (isDeclarant || isSender || isRecipient || isPayer) && !isBranch) {
				isAddress = true;
			}
			
			if(isDeclarant && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isUeo = true;
			}
			
			if(isSender && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isUeoSender = true;
			}
			
			if(isRecipient && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isUeoRecipient = true;
			}
			
			if(qualifiedName.equals("cacdo:SubjectBranchDetails") && (isDeclarant || isSender || isRecipient || isPayer)) {
				isBranch = true;
			}
			
			// The contact mapping set is opened under whatever name is current. Inside a branch,
			// the subject-specific branch list is chosen. Otherwise the name set when the subject
			// section opened is used.
			if(qualifiedName.equals("ccdo:CommunicationDetails")) {
				isContacts = true;
				if (isBranch) {
					if(isDeclarant) {
						contactListName = "KDTContactListBranchDeclarant";
					} else if (isSender) {
						contactListName = "KDTContactListBranchSender";
					} else if (isRecipient) {
						contactListName = "KDTContactListBranchRecipient";
					} else if (isPayer) {
						contactListName = "KDTContactListBranchPayer";
					}
				}
				getMappingSet(contactListName);
			}
			
		} else if(isGoodsShipment) {
			if(qualifiedName.equals("cacdo:DepartureCountryDetails")) {
				isDepartureCountry = true;
			} else if(qualifiedName.equals("cacdo:DestinationCountryDetails")) {
				isDestinationCountry = true;
			} else if(qualifiedName.equals("cacdo:TradeCountryDetails")) {
				isTradeCountry = true;
			} else if(qualifiedName.equals("cacdo:DeliveryTermsDetails") && !isGDCGoodsItem) {
				isDeliveryTerms = true;
			} else if(qualifiedName.equals("cacdo:InvoiceValueDetails")) {
				isInvoiceValue = true;
			} else if(qualifiedName.equals("cacdo:ConsignorDetails")) {
				isSender = true;
				contactListName = "KDTContactListSender";
			} else if(qualifiedName.equals("cacdo:ConsigneeDetails")) {
				isRecipient = true;
				contactListName = "KDTContactListRecipient";
			} else if(qualifiedName.equals("cacdo:FinancialSettlementSubjectDetails")) {
				isPayer = true;
				contactListName = "KDTContactListPayer";
			} else  if(qualifiedName.equals("cacdo:OriginCountryDetails") && !isGDCGoodsItem) {
				isOriginCountry = true;
			} else if(qualifiedName.equals("cacdo:TransactionNatureDetails")) {
				isTransactionNature = true;
			} else if(qualifiedName.equals("cacdo:GDConsignmentDetails")) {
				isGDCConsignment = true;
			} else if(qualifiedName.equals("cacdo:BorderTransportDetails")) {
				isBorderTransport = true;
			} else if(qualifiedName.equals("cacdo:TransportMeansItemDetails")) {
				isTransportMeans = true;
				// Transport means open a mapping set only when isKDTIm is false. If both border
				// and arrival/departure are open, the border set is used.
				if(!isKDTIm && isBorderTransport) {
					getMappingSet("DTBorderTransportMeans");
				} else if (!isKDTIm && isArrivalDeparture) {
					getMappingSet("DTDATransportMeans");
				}
			} else if(qualifiedName.equals("cacdo:ArrivalDepartureTransportDetails")) {
				isArrivalDeparture = true;
			} else if(qualifiedName.equals("cacdo:BorderCustomsOfficeDetails")) {
				isBorderCustomsOffice = true;
				getMappingSet("DTBorderCustomsOffice");
			} else if(qualifiedName.equals("cacdo:GoodsLocationDetails")) {
				isGoodsLocation = true;
				getMappingSet("DTWareLocation");
			} else if(qualifiedName.equals("cacdo:GDGoodsItemDetails")) {
				isGDCGoodsItem = true;
				// The counter is reset for each goods item, so the "first description" rule
				// applies per item, not per document.
				countGoodsDescription = 0;
				getMappingSet("wares");
				set(Short.class, Integer.toString(++goodsQuantity), "wareIndex");
			} else if(isGDCGoodsItem && qualifiedName.equals("casdo:GoodsDescriptionText") && !isGoodsItemGroup && !isProcessingProduct) {
				// The first GoodsDescriptionText of an item opens no extra set. Only the second
				// and later ones each open a DTWareDescription set. With three texts in one item,
				// the counter goes 1, 2, 3, and two DTWareDescription sets are opened. Texts
				// inside a goods group or processing product are not counted.
				countGoodsDescription++;
				if(countGoodsDescription > 1) {
					isGoodsDescription = true;
					getMappingSet("DTWareDescription");					
				}
			} else if(qualifiedName.equals("cacdo:GoodsMeasureDetails") && !isCommodityGroupItem && !isPrecedingGoods) {
				isGoodsMeasure = true;
			} else if(qualifiedName.equals("cacdo:AddGoodsMeasureDetails") && !isQuotaMeasureReminder) {
				isAddGoodsMeasure = true;
				countAddGoodsMeasure++;
			} else if(qualifiedName.equals("cacdo:GoodsItemGroupDetails")) {
				isGoodsItemGroup = true;
				getMappingSet("DTWareGroupInformation");
			} else if(qualifiedName.equals("cacdo:CommodityGroupItemDetails")) {
				isCommodityGroupItem = true;
			} else if (qualifiedName.equals("cacdo:ManufacturerDetails")) {
				isManufacturerDetails = false;
			} else if (qualifiedName.equals("cacdo:DTAutomobileDetails")) {
				isDTAutomobile = true;
				getMappingSet("DTAutoInfo");
			} else if (qualifiedName.equals("cacdo:VehicleModelDetails")) {
				isVehicleModel = true;
			} else if	(qualifiedName.equals("cacdo:IPObjectRegistryIdDetails")) {
				isIPObjectRegistryId = true;
				getMappingSet("DTWareIPO");
			} else if (qualifiedName.equals("cacdo:CargoPackagePalletDetails")) {
				isCargoPackagePallet = true;
			} else if (qualifiedName.equals("cacdo:ContainerListDetails")) {
				isContainerList = true;
				getMappingSet("DTContainerNumber");
			} else if (qualifiedName.equals("cacdo:ExciseStampDetails")) {
				isExciseStamp = true;
			} else if (qualifiedName.equals("cacdo:CIMDetails")) {
				isCIM = true;
			} else if (qualifiedName.equals("cacdo:CIMListDetails")) {
				isCIMList = true;
				getMappingSet("DTCIMList");
			} else if (qualifiedName.equals("cacdo:CIMRangeDetails")) {
				isCIMRange = true;
				getMappingSet("DTCIMRange");
			} else if (qualifiedName.equals("cacdo:DTIdentificationMeansDetails")) {
				isIdentificatonMeansDetails = true;
			} else if (qualifiedName.equals("cacdo:IdentificationMeansDetails")) {
				isCommonMarking = true;
				getMappingSet("KDTCommonMarking");
			} else if (qualifiedName.equals("cacdo:IdentificationMeansRangeDetails")) {
				isMarkingRange = true;
				getMappingSet("KDTMarkingRange");
			} else if (isMarkingRange) {
				if (qualifiedName.equals("cacdo:FirstIdentificationMeansItemDetails")) {
					isFirstMarkingRange = true;
				} else if (qualifiedName.equals("cacdo:LastIdentificationMeansItemDetails")) {
					isLastMarkingRange = true;
				} else if (qualifiedName.equals("cacdo:IdentificationMeansDataUnitDetails")) {
					if (isFirstMarkingRange) {
						isMarkingIdDetailsFromRangeFirst = true;
						getMappingSet("KDTMarkingIdDetailsFromRangeFirst");
					} else if (isLastMarkingRange) {
						isMarkingIdDetailsFromRangeLast = true;
						getMappingSet("KDTMarkingIdDetailsFromRangeLast");
					}
				}
			} else if (qualifiedName.equals("cacdo:IdentificationMeansItemDetails")) {
				isMarkingList = true;
				getMappingSet("KDTMarkingList");
			} else if (qualifiedName.equals("cacdo:IdentificationMeansDataUnitDetails")) {
				if (isMarkingList) {
					isMarkingIdDetailsFromList = true;
					getMappingSet("KDTMarkingIdDetailsFromList");
				}
			} else if (qualifiedName.equals("casdo:IdentifacationMeansCustomsId")) {
				isCustomsAggregatedCode = true;
				getMappingSet("KDTCustomsAggregatedCode");
			} else if (qualifiedName.equals("cacdo:PeriodDateDetails")) {
				isPeriodDate = true;
			} else if (qualifiedName.equals("cacdo:PipelineGoodsDetails")) {
				isPipelineGoods = true;
			} else if (qualifiedName.equals("cacdo:GoodsItemProcessingDetails")) {
				isGoodsItemProcessing = true;
			} else if (qualifiedName.equals("casdo:RateOfYieldText")) {
				getMappingSet("DTRateOutputWare");
			} else if (qualifiedName.equals("casdo:GoodsIdentificationMethodText")) {
				getMappingSet("DTWareIdMethod");
			} else if (qualifiedName.equals("casdo:GoodsSubstituteText")) {
				getMappingSet("DTSubstitute");
			} else if (qualifiedName.equals("cacdo:ProcessingOperationDetails")) {
				getMappingSet("DTProcessingOperations");
			} else if (qualifiedName.equals("cacdo:ProcessingSubjectDetails")) {
				isProcessingSubject = true;
				getMappingSet("DTProcessingOrg");
			} else if (qualifiedName.equals("cacdo:ProcessingDocumentDetails")) {
				isProcessingDocument = true;
			} else if (isProcessingSubject && qualifiedName.equals("ccdo:IdentityDocV3Details")) {
				isProcessingSubjectIdCard = true;
			} else if (isProcessingSubject && qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				isProcessingSubjectAddress = true;
			} else if (qualifiedName.equals("cacdo:ProcessingPlaceDetails")) {
				isProcessingPlace = true;
			} else if (isProcessingPlace && qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				isProcessingPlaceAddress = true;
			} else if (qualifiedName.equals("cacdo:ProcessingProductDetails")) {
				isProcessingProduct = true;
			} else  if (qualifiedName.equals("cacdo:DeliveryTermsDetails")) {
				isDeliveryTermsWare = true;
			} else if (qualifiedName.equals("cacdo:OriginCountryDetails")) {
				isOriginCountryWare = true;
			} else if (qualifiedName.equals("cacdo:PrefOriginCountryDetails")) {
				isPreferenceCountryWare = true;
			} else if (qualifiedName.equals("cacdo:PreferenceDetails")) {
				isPreference = true;
			} else if (qualifiedName.equals("cacdo:CustomsProcedureDetails")) {
				isCustomsProcedure = true;
			} else if (qualifiedName.equals("cacdo:QuotaMeasureReminderDetails")) {
				isQuotaMeasureReminder = true;
			} else if (qualifiedName.equals("cacdo:PrecedingDocDetails")) {
				isPrecedingDoc = true;
				getMappingSet("DTPrecedingDocument");
			} else if (isPrecedingDoc && qualifiedName.equals("cacdo:DTMDocDetails")) {
				isDtmDocDetails = true;
			} else if (qualifiedName.equals("cacdo:PrecedingGoodsDetails")) {
				isPrecedingGoods = true;
			} else if (qualifiedName.equals("cacdo:PresentedDocDetails")) {
				isPresentedDoc = true;
				getMappingSet("DTPresentedDocument");
			} else if (isPresentedDoc && qualifiedName.equals("cacdo:DocumentPresentingDetails")) {
				isPresentedDocDetails = true;
			} else if (isPresentedDoc && qualifiedName.equals("cacdo:LicensedGoodsDetails")) {
				isPresentedLicensedGoods = true;
			} else if (qualifiedName.equals("cacdo:CustomsPaymentDetails")) {
				isCustomsPayment = true;
				getMappingSet("payments");
			} else if (qualifiedName.equals("cacdo:EffectiveCustomsRateDetails")) {
				isEffectiveCustomsRate = true;
			}  else if (qualifiedName.equals("cacdo:GoodsControlMeasureDetails")) {
				isGoodsControlMeasure = true;
			} else if (qualifiedName.equals("cacdo:GoodsTraceabilityMeasureDetails")) {
				isGoodsTraceabilityMeasure = true;
			} else if (qualifiedName.equals("cacdo:GDCChangeDetails")) {
				isGDCChangeWare = true;
			} else if (qualifiedName.equals("cacdo:GDCFactPaymentDetails")) {
				isGDCFactPayment = true;
				getMappingSet("calculationDetalis");
			} else if (isGDCFactPayment && qualifiedName.equals("casdo:CAPaymentNAmount")) {
				// The currency code is taken from the attribute now, for the same reason. getValue
				// returns null when the attribute is absent.
				factPaymentCurrencyCode = atts.getValue("currencyCode");
			} else if (isGDCFactPayment && qualifiedName.equals("casdo:PreviousCAPaymentNAmount")) {
				factPaymentBeforeCurrencyCode = atts.getValue("currencyCode");
			} else if (qualifiedName.equals("cacdo:GDCPaymentDocDetails")) {
				isGDCPaymentDoc = true;
				getMappingSet("KDTPaymentDocument");
			} else if (qualifiedName.equals("cacdo:DefferedPaymentDetails")) {
				isDefferedPayment = true;
				getMappingSet("DTDelayPayments");
			} else if (isDefferedPayment && qualifiedName.equals("cacdo:PaymentSheduleDetails")) {
				isPaymentScheduled = true;
			} else if (qualifiedName.equals("cacdo:PaymentGuaranteeDetails")) {
				isPaymentGuarantee = true;
				getMappingSet("DTGuarantee");
			}
			
		}  else if (qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")) {
			isSignatoryRepresentative = true;
		} else if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")) {
			isSignatoryPerson = true;
		} else if (qualifiedName.equals("cacdo:SigningDetails") && isSignatoryPerson) {
			isSigning = true;
		} else if (qualifiedName.equals("ccdo:CommunicationDetails") && isSignatoryPerson) {
			// The signatory person's contacts use their own list name, replacing any subject list
			// name still held.
			isSigningCommunication = true;
			contactListName = "DTDTContactPhoneList";
			getMappingSet(contactListName);
		} else if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails") && isSignatoryPerson) {
			isPowerOfAttorney = true;
		} else if (qualifiedName.equals("cacdo:GDCSignatoryRepresentativeDetails")) {
			isGDCSignatoryRepresentative = true;
		} else if (qualifiedName.equals("cacdo:GDCSignatoryPersonDetails")) {
			isGDCSignatoryPerson = true;
		} else if (qualifiedName.equals("cacdo:SigningDetails") && isGDCSignatoryPerson) {
			isGDCSigning = true;
		} else if (qualifiedName.equals("ccdo:CommunicationDetails") && isGDCSignatoryPerson) {
			// The GDC signatory's contacts use their own list name as well.
			isGDCSigningCommunication = true;
			contactListName = "KDTContactListFiller";
			getMappingSet(contactListName);
		} else if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails") && isGDCSignatoryPerson) {
			isGDCPowerOfAttorney = true;
		} else if (qualifiedName.equals("cacdo:GDCChangeDetails") && !isGoodsShipment) {
			isGDCChange = true;
		} else if (qualifiedName.equals("cacdo:GoodsReleaseIdDetails")) {
			isGoodsReleaseId = true;
		}
	}
}
