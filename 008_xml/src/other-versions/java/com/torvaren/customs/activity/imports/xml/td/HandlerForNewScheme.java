/*
 * Reads a goods declaration XML document through SAX callbacks into a tree of configurator
 * Instance rows, starting from the instance given to the constructor. startElement first decides
 * whether the element's text should be buffered in curBuf, based on boolean scope flags that track
 * the open blocks. It then raises flags and, for repeating blocks, calls getMappingSet to open a
 * child row that becomes currentInstance. endElement lowers flags, calls removeLast for blocks
 * that opened a row, picks the target property from a static element-name map, writes the
 * converted text and stores currentInstance. The flags, curBuf, mapAttr, haveAttribute, the
 * counters and currentInstance are shared between the two callbacks, so the callbacks must arrive
 * in document order.
 */
package com.torvaren.customs.activity.imports.xml.td;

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
 * The handler keeps no stack of element names. Its position in the document is known only through
 * flags, each raised by a block's opening tag name and lowered by its closing tag name. nodes,
 * curBuf, decl and removeLast come from Handler. sealDetails is never reset, so seal numbers from
 * a second document read by the same handler would be appended to the first document's list.
 */
public class HandlerForNewScheme extends Handler {
	/**
	 * Создание экземпляра класса перегрузок, <br/>
	 * устанавливаем текущий экземпляр
	 * @param ctx контекст
	 * @param instance экземпляр загрузки
	 */
	public HandlerForNewScheme(Context ctx, Instance instance) {
		// The root instance is made current, pushed first onto nodes so it sits below every child
		// row, and stored before any field is set.
		super(ctx, instance);
		decl = instance;
		currentInstance = instance;
		nodes.add(currentInstance);
		currentInstance.store();
		// ctx is kept for the classifier lookups made when the root closes. declarationDate starts
		// as today's date, and a declaration-level csdo:EDocDateTime overwrites it later through
		// mapDeclaration.
		this.ctx = ctx;
		//установка даты декларирования
		Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
	}

	/**
	 * Handles each element in two phases. The first phase decides on a text buffer using the flags
	 * as they were before this element. The second phase raises this element's flag and, for
	 * repeating blocks, opens a child row. A buffer is started only for names the active map
	 * knows, so endElement finds text only where it will look for a target.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) throws SAXException {
		// Uses the same condition as the declaration-level lookup in endElement, so a buffer opens
		// exactly where mapDeclaration is consulted on close.
		if (isDeclaration && !isDeclarant && !isGoodsShipment && !isSignatoryRepresentative && !isSignatoryPerson 
				&& !isCarrier && !isSeal && !isRailwayStamp) {
			// Buffers are started only for element names the active map knows, so text of other
			// elements is not collected.
			if (mapDeclaration.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isDeclarant) {
			// A buffer is started if any of the six declarant maps knows the name. Which of them
			// receives the text is decided only in endElement, from the id-card, address, branch
			// and contacts flags. The consignor, consignee and carrier branches below follow the
			// same pattern with their own maps.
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
			}
		} else if (isGoodsShipment) {
			// Shipment-level blocks are tested in a fixed order, and the first open flag decides.
			// A consignor or consignee is reached only when no departure, destination or invoice
			// block is open.
			if (isDepartureCountry) {
				if (mapDepartureCountry.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isDestinationCountry) {
				if (mapDestinationCountry.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isInvoiceValue) {
				// For casdo:CAInvoiceValueAmount with currencyCode and scaleNumber="3", mapAttr
				// ends up holding the currency code under currency.alpha3 and "1000" under
				// currencyRatio. Both are written when the amount closes, and currency is
				// completed when the root closes.
				if (mapInvoiceValue.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					// Invoice value attributes carry currency and scale, so they are read at start
					// time while the Attributes are available.
					mapAttr = getAttribute(atts, mapInvoiceValue);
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
				}
			} else if (mapCustomCost.containsKey(qualifiedName) &&
					!isDeclarationGoodsItem && mapCustomCost.containsKey(qualifiedName)) {
				// Only a customs value amount outside any goods item takes this branch. Inside a
				// goods item the same name is handled by mapDeclarationGoodsItem. isCustomCost
				// tells endElement to use mapCustomCost for this one closing tag.
				curBuf = new StringBuffer();
				mapAttr = getAttribute(atts, mapCustomCost);
				isCustomCost = true;
			} else if (isDeclarationConsignment) {
				// Consignment-level names are tried first. Only when mapDeclarationConsignment
				// does not know the name do the open border transport, border office,
				// arrival/departure, transhipment or termination blocks get a say, in that order.
				if (mapDeclarationConsignment.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (isBorderTransport) {
					if (mapBorderTransport.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isTransportMeans) {
						if (mapTransportMeans.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
							// Transport-means attributes are captured when the element starts and
							// written when it closes.
							mapAttr = getAttribute(atts, mapTransportMeans);
						}
					}
				} else if (isBorderCustomsOffice) {
					if (mapBorderCustomsOffice.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isArrivalDeparture) {
					if (mapArrivalDeparture.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isTransportMeans) {
						if (mapTransportMeans.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
							mapAttr = getAttribute(atts, mapTransportMeans);
						}
					}
				} else if (isTranshipment) {
					if (mapTranshipment.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isTransportMeans) {
						if (mapTransportMeans.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
							mapAttr = getAttribute(atts, mapTransportMeans);
						}
					}
				} else if (isTransitTermination) {
					if (mapTransitTermination.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isTransitTerminationCustomsOffice) {
						if (mapTransitTerminationCustomsOffice.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						}
					}
				}
			} else if (isDeclarationGoodsItem) {
				// Goods item names come first, then the measure maps. The plain measure map is
				// used only when neither an additional nor a traceability measure is open, because
				// all three share casdo:GoodsMeasure, measurementUnitCode and
				// casdo:MeasureUnitAbbreviationCode.
				if (mapDeclarationGoodsItem.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					// Goods item attributes are captured here. One example is currencyCode on
					// casdo:CAValueAmount, which is written to currencyCode.alpha3 on close before
					// the amount itself.
					mapAttr = getAttribute(atts, mapDeclarationGoodsItem);
				} else if (mapGoodsMeasure.containsKey(qualifiedName) &&
						!isAddGoodsMeasure && !isGoodsTraceabilityMeasure) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapGoodsMeasure);
				} else if (isAddGoodsMeasure && getMapByNumber().containsKey(qualifiedName)) {
					// The map depends on how many additional measures the current goods item has
					// opened so far. For the second one, getMapByNumber returns the excise map, so
					// its unit code attribute is looked up there too.
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, getMapByNumber());
				} else if (isGoodsTraceabilityMeasure && mapGoodsTraceabilityMeasure.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapGoodsTraceabilityMeasure);
				} else if (isCargoPackagePallet) {
					if (mapCargoPackagePallet.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isContainerList) {
					if (mapContainerList.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isPrecedingDoc) {
					if (mapPrecedingDoc.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isPresentedDoc) {
					if (mapPresentedDoc.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				}
			} else if (isTransitGuarantee) {
				if (mapTransitGuarantee.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			}
		} else if (isCarrier) {
			// Inside a carrier representative, only the representative's map is consulted.
			if (isCarrierRepresentative) {
				// The representative's fields are buffered through its own map. The id-card,
				// address and contacts maps of the carrier are not consulted while the
				// representative is open.
				if (mapCarrierRepresentative.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else {
				if (mapCarrier.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapCarrierIdCard.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapCarrierAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapCarrierIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapCarrierContacts.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			}
		} else if (isSeal) {
			if (mapSeal.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isSignatoryRepresentative) {
			if (mapSignatoryRepresentative.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isSignatoryPerson) {
			if (mapSignatoryPerson.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isSigning && !isSigningCommunication) {
				// Inside signing, signing communication or power of attorney blocks, a buffer is
				// started for every element whether a map knows it or not. Unknown names get no
				// write on close, because the lookup there returns null.
				curBuf = new StringBuffer();
			} else if (isSigningCommunication) {
				curBuf = new StringBuffer();
			} else if (isPowerOfAttorney) {
				curBuf = new StringBuffer();
			}
		} else if (isRailwayStamp) {
			if (mapRailwayStamp.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		}
		// Scope flags are set only after the buffer check above. The element that opens a block is
		// therefore matched against the enclosing block's maps, not its own.
		if (qualifiedName.equals("gd:GoodsDeclaration")) {
			isDeclaration=true;
		}
		// contactListName is set when the declarant block opens. Consignor, consignee and carrier
		// set their own names the same way, and the filler name is set only when its
		// CommunicationDetails opens.
		if (qualifiedName.equals("cacdo:DeclarantDetails")) {
			isDeclarant = true;
			contactListName = 	"TDContactListDeclarant";
		}
		if (qualifiedName.equals("cacdo:DeclarationGoodsShipmentDetails")) {
			isGoodsShipment = true;
		}
		// Inside a carrier representative, the subject tags below must not flip carrier sub-flags,
		// so that block is excluded here and handled by mapCarrierRepresentative.
		if (isDeclarant || isSender || isRecipient || (isCarrier && !isCarrierRepresentative)) {
			if (qualifiedName.equals("cacdo:CarrierRepresentativeDetails")) {
				isCarrierRepresentative = true;
			}
			// SubjectName raises the identity-card address flag for the open subject.
			if (qualifiedName.equals("csdo:SubjectName")) {
				if (isDeclarant) {
					isDeclarantIdCardAddress = true;
				} else if (isSender) {
					isSenderIdCardAddress = true;
				} else if (isRecipient) {
					isRecipientIdCardAddress = true;
				} else if (isCarrier) {
					isCarrierIdCardAddress = true;
				}
			}
			// SubjectBriefName raises the organisation address flag for the open subject.
			if (qualifiedName.equals("csdo:SubjectBriefName")) {
				if (isDeclarant) {
					isDeclarantAddress = true;
				} else if (isSender) {
					isSenderAddress = true;
				} else if (isRecipient) {
					isRecipientAddress = true;
				} else if (isCarrier) {
					isCarrierAddress = true;
				}
			}
			// The identity document flag is raised for whichever subject is open. Its fields then
			// reach that subject's id-card map until the document block closes.
			if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
				if (isDeclarant) {
					isDeclarantIdCard = true;
				} else if (isSender) {
					isSenderIdCard = true;
				} else if (isRecipient) {
					isRecipientIdCard = true;
				} else if (isCarrier) {
					isCarrierIdCard = true;
				}
			}
			// Inside SubjectBranchDetails, isAddress stays false, so branch address fields fall
			// through to the branch map instead of the subject's own address maps.
			if (qualifiedName.equals("ccdo:SubjectAddressDetails") && (isDeclarant || isSender || isRecipient || isCarrier) &&
					!isBranch) {
				isAddress = true;
			}
			// Carrier has no branch map, so the branch flag is raised only for declarant,
			// consignor and consignee.
			if (qualifiedName.equals("cacdo:SubjectBranchDetails") && (isDeclarant || isSender || isRecipient)){
				isBranch = true;
			}
			// contactListName was set when the enclosing subject opened, so each subject's
			// communication channels go to its own contact list.
			if (qualifiedName.equals("ccdo:CommunicationDetails")) {
				isContacts = true;
				// The contact row becomes currentInstance, so the prefix-free code, name and
				// contact ids in the contacts maps land on that row.
				getMappingSet(contactListName);
			}
		} else {
			// Reached only outside the four subjects. Within the shipment it opens the shipment's
			// sub-blocks; otherwise it handles the top-level carrier, seal, signatory and railway
			// stamp blocks.
			if (isGoodsShipment) {
				if (qualifiedName.equals("cacdo:DepartureCountryDetails")) {
					isDepartureCountry = true;
				} else if (qualifiedName.equals("cacdo:DestinationCountryDetails")) {
					isDestinationCountry = true;
				} else if (qualifiedName.equals("cacdo:InvoiceValueDetails")) {
					isInvoiceValue = true;
				} else if (qualifiedName.equals("cacdo:ConsignorDetails")) {
					isSender = true;
					contactListName = 	"TDContactListSender";
				} else if (qualifiedName.equals("cacdo:ConsigneeDetails")) {
					isRecipient = true;
					contactListName = "TDContactListRecipient";
				} else if (qualifiedName.equals("cacdo:DeclarationConsignmentDetails")) {
					isDeclarationConsignment = true;
				} else if (qualifiedName.equals("cacdo:BorderTransportDetails")) {
					isBorderTransport = true;
				} else if (qualifiedName.equals("cacdo:BorderCustomsOfficeDetails")) {
					isBorderCustomsOffice = true;
				} else if (isBorderTransport && qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails")) {
					// TransportMeansRegistrationIdDetails appears under border, arrival/departure
					// and transhipment transport. The open parent's flag picks the collection:
					// TDBorderTransportMeans, TDDATransportMeans or TDReloadTransportMeans. The
					// row is left near the end of endElement, after its nationality code is
					// filled.
					isTransportMeans = true;
					getMappingSet("TDBorderTransportMeans");
				} else if (qualifiedName.equals("cacdo:ArrivalDepartureTransportDetails")) {
					isArrivalDeparture = true;
				} else if (isArrivalDeparture && qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails")) {
					isTransportMeans = true;
					getMappingSet("TDDATransportMeans");
				} else if (qualifiedName.equals("cacdo:TranshipmentDetails")) {
					// Unlike border and arrival/departure transport, the transhipment block opens
					// its own TDReloadTransport row. Its fields and any nested transport means or
					// container rows therefore hang below that row. It is left with removeLast
					// when the block closes.
					isTranshipment = true;
					getMappingSet("TDReloadTransport");
				} else if (isTranshipment && qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails")) {
					isTransportMeans = true;
					getMappingSet("TDReloadTransportMeans");
				}else if (isTranshipment && qualifiedName.equals("casdo:ContainerId")) {
					// Each transhipment container id opens a TDReloadContainerNumber row under the
					// transhipment row, and the id is written to it as an Integer.
					getMappingSet("TDReloadContainerNumber");
				} else if (qualifiedName.equals("cacdo:TransitTerminationDetails")) {
					isTransitTermination = true;
				} else if (isTransitTermination && qualifiedName.equals("ccdo:CustomsOfficeDetails")) {
					// The generic ccdo:CustomsOfficeDetails name counts as the termination office
					// only while a transit termination block is open.
					isTransitTerminationCustomsOffice = true;
				} else if (qualifiedName.equals("cacdo:DeclarationGoodsItemDetails")) {
					isDeclarationGoodsItem = true;
					// The counter is incremented before use, so the first goods item gets
					// wareIndex 1. The value is written into the new wares row just opened.
					getMappingSet("wares");
					set(Short.class, Integer.toString(++SupplementaryGoodsQuantityCount), "wareIndex");
					countAddGoodsMeasure = 0;
				} else if (qualifiedName.equals("cacdo:GoodsMeasureDetails")) {
					isGoodsMeasure = true;
				} else if (qualifiedName.equals("cacdo:AddGoodsMeasureDetails")) {
					isAddGoodsMeasure = true;
					// This count selects the target map through getMapByNumber, so it must be
					// raised before the measure's child elements are read.
					countAddGoodsMeasure++;
				} else if (qualifiedName.equals("cacdo:GoodsTraceabilityMeasureDetails")) {
					isGoodsTraceabilityMeasure = true;
				} else if (qualifiedName.equals("cacdo:CargoPackagePalletDetails")) {
					isCargoPackagePallet = true;
				} else if (qualifiedName.equals("cacdo:ContainerListDetails")) {
					// Container lists, preceding documents, presented documents and the transit
					// guarantee each open one row per block in their own collection. Each row is
					// left with removeLast when the same block closes.
					isContainerList = true;
					getMappingSet("TDContainerNumber");
				} else if (qualifiedName.equals("cacdo:PrecedingDocDetails")) {
					isPrecedingDoc = true;
					getMappingSet("TDPrecedingDocument");
				} else if (qualifiedName.equals("cacdo:PresentedDocDetails")) {
					isPresentedDoc = true;
					getMappingSet("TDPresentedDocument");
				} else if (qualifiedName.equals("cacdo:TransitGuaranteeDetails")) {
					isTransitGuarantee = true;
					getMappingSet("TDGuarantee");
				}
			}
			 else if (qualifiedName.equals("cacdo:CarrierDetails")) {
				// Outside the shipment, the carrier, seal, signatory and railway stamp blocks only
				// raise flags and open no row of their own. The filler's CommunicationDetails
				// below is the one exception.
				isCarrier = true;
				contactListName = "TDContactListCarrier";
			} else if (qualifiedName.equals("cacdo:SealDetails")) {
					isSeal = true;
			} else if (qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")) {
				isSignatoryRepresentative = true;
			} else if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")) {
				isSignatoryPerson = true;
			} else if (qualifiedName.equals("cacdo:SigningDetails")) {
				isSigning = true;
			}  else if (qualifiedName.equals("ccdo:CommunicationDetails")) {
				// This branch is reached only outside subjects and the shipment, so this
				// CommunicationDetails is taken as the filler's and opens a row in
				// TDContactListFiller.
				isSigningCommunication = true;
				contactListName = "TDContactListFiller";
				getMappingSet(contactListName);
			} else if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails")) {
				isPowerOfAttorney = true;
			} else if (qualifiedName.equals("cacdo:RailwayStampDetails")) {
				isRailwayStamp = true;
			}
		}
	}
	/**
	 * Handles each closing tag in four steps. It lowers the flag of the closing block, leaving its
	 * row where one was opened. It chooses a target Clazz from the flags that remain and writes
	 * the buffered text with any captured attributes. Then it runs code lookups and stores
	 * currentInstance. Because flags are lowered before the lookup, a block's own closing tag is
	 * looked up in its parent's maps, which hold no cacdo block names.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName)
			throws SAXException {
		// clazz stays null for elements without a mapping, and then nothing is written.
		Clazz clazz = null;
		// isDeclaration is cleared first, so no map is consulted for the root's own closing tag.
		if (qualifiedName.equals("gd:GoodsDeclaration")) {
			isDeclaration=false;
			// Drops the final character of the stored stamp device id, so a five-character value
			// keeps its first four. A null value is written back as null.
			String stampDeviceId = (String)Util.get(currentInstance, "stampDeviceId");
			if (stampDeviceId != null) {			
				stampDeviceId = stampDeviceId.substring(0, stampDeviceId.length()-1);
			}
			Util.set(currentInstance, stampDeviceId, "stampDeviceId");
		} else if (isDeclarant || isSender || isRecipient || (isCarrier)) {
			// Unlike the matching test in startElement, this one includes an open carrier
			// representative, so the representative's closing tag reaches the reset below.
			if (qualifiedName.equals("cacdo:CarrierRepresentativeDetails")) {
				isCarrierRepresentative = false;
			}
			if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
				// All four identity-card flags are cleared, because only one of them can be open
				// at a time.
				isDeclarantIdCard = false;
				isSenderIdCard = false;
				isRecipientIdCard = false;
				isCarrierIdCard = false;
			}
			else if (qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				isAddress = false;
			}
			else if (qualifiedName.equals("ccdo:CommunicationDetails")) {
				isContacts = false;
				// The contact row is stored before removeLast() so its last field is kept.
				currentInstance.store();
				removeLast();
			}
			else if (qualifiedName.equals("cacdo:SubjectBranchDetails")) {
				// Clearing isBranch lets a later SubjectAddressDetails in the same subject raise
				// isAddress again.
				isBranch = false;
			}
			else if (qualifiedName.equals("cacdo:DeclarantDetails") ||
					qualifiedName.equals("cacdo:ConsignorDetails") ||
					qualifiedName.equals("cacdo:ConsigneeDetails") ||
					qualifiedName.equals("cacdo:CarrierDetails")) {
				// Closing any of the four subject blocks clears all four subject flags together.
				isDeclarant = false;
				isSender = false;
				isRecipient = false;
				isCarrier = false;
			}
		} else {
			if (isGoodsShipment) {
				if (qualifiedName.equals("cacdo:DeclarationGoodsShipmentDetails")) {
					isGoodsShipment = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:DepartureCountryDetails")) {
					isDepartureCountry = false;
				} else if (qualifiedName.equals("cacdo:DestinationCountryDetails")) {
					isDestinationCountry = false;
				} else if (qualifiedName.equals("cacdo:InvoiceValueDetails")) {
						isInvoiceValue = false;
				} else if (qualifiedName.equals("cacdo:DeclarationConsignmentDetails")) {
					isDeclarationConsignment = false;
				} else if (qualifiedName.equals("cacdo:BorderTransportDetails")) {
					isBorderTransport = false;
				} else if (qualifiedName.equals("cacdo:BorderCustomsOfficeDetails")) {
					isBorderCustomsOffice = false;
				} else if (qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails")) {
					// Only the flag is lowered here. The row opened for the transport means is
					// left later in this method, after the nationality code has been filled on it.
					isTransportMeans = false;
				} else if (qualifiedName.equals("cacdo:ArrivalDepartureTransportDetails")) {
					isArrivalDeparture = false;
				} else if (qualifiedName.equals("cacdo:TranshipmentDetails")) {
					isTranshipment = false;
					removeLast();
				} else if (isTransitTermination && qualifiedName.equals("ccdo:CustomsOfficeDetails")) {
					// This test sits before the termination block's own test and is guarded by
					// isTransitTermination, so a CustomsOfficeDetails closing elsewhere in the
					// shipment does not reach it.
					isTransitTerminationCustomsOffice = false;
				} else if (qualifiedName.equals("cacdo:TransitTerminationDetails")) {
					isTransitTermination = false;
				} else if (qualifiedName.equals("cacdo:DeclarationGoodsItemDetails")) {
					isDeclarationGoodsItem = false;
					// Leaving the wares row here keeps each goods item's fields on its own row
					// before the next DeclarationGoodsItemDetails opens another.
					removeLast();
				} else if (qualifiedName.equals("cacdo:GoodsMeasureDetails")) {
					isGoodsMeasure = false;
				} else if (qualifiedName.equals("cacdo:AddGoodsMeasureDetails")) {
					isAddGoodsMeasure = false;
				} else if (qualifiedName.equals("cacdo:GoodsTraceabilityMeasureDetails")) {
					isGoodsTraceabilityMeasure = false;
				} else if (qualifiedName.equals("cacdo:CargoPackagePalletDetails")) {
					isCargoPackagePallet = false;
				} else if (qualifiedName.equals("cacdo:ContainerListDetails")) {
					isContainerList = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:PrecedingDocDetails")) {
					isPrecedingDoc = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:PresentedDocDetails")) {
					isPresentedDoc = false;
					removeLast();
				} else if (qualifiedName.equals("cacdo:TransitGuaranteeDetails")) {
					isTransitGuarantee = false;
					removeLast();
				}
			}
			 else if (qualifiedName.equals("cacdo:CarrierDetails")) {
				isCarrier = false;
			} else if (qualifiedName.equals("cacdo:SealDetails")) {
					isSeal = false;
			} else if (qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")) {
				isSignatoryRepresentative = false;
			} else if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")) {
				isSignatoryPerson = false;
			} else if (qualifiedName.equals("cacdo:SigningDetails")) {
				isSigning = false;
			} else if (qualifiedName.equals("ccdo:CommunicationDetails")) {
				// Matches the getMappingSet call made when the filler's CommunicationDetails
				// opened.
				isSigningCommunication = false;
				removeLast();
			} else if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails")) {
				isPowerOfAttorney = false;
			} else if (qualifiedName.equals("cacdo:RailwayStampDetails")) {
				isRailwayStamp = false;
			}
		}
		if (isDeclaration && !isDeclarant && !isGoodsShipment && !isSignatoryRepresentative && !isSignatoryPerson 
					&& !isCarrier && !isSeal && !isRailwayStamp) {
				// Declaration-level fields are looked up only while no subject, shipment,
				// signatory, carrier, seal or railway stamp block is open.
				clazz = mapDeclaration.get(qualifiedName);
		} else if (isDeclarant) {
			// Checks run from address to id card, branch, contacts and then the subject map, so a
			// deeper block wins over the subject's own names. For example, csdo:SubjectBriefName
			// inside a branch gives declarantBranch.name, not declarant.name.
			if (isAddress) {
				// Address fields go to the organisation address map if SubjectBriefName raised the
				// Address flag, and otherwise to the identity-card address map raised by
				// SubjectName. Which flag is set depends on which of those two elements came first
				// in the subject.
				clazz = (isDeclarantAddress) ? mapDeclarantAddress.get(qualifiedName) : mapDeclarantIdCardAddress.get(qualifiedName);
			} else if (isDeclarantIdCard) {
				clazz = mapDeclarantIdCard.get(qualifiedName);
			} else if (isBranch) {
				clazz = mapDeclarantBranch.get(qualifiedName);
			} else if (isContacts) {
				clazz = mapDeclarantContacts.get(qualifiedName);
			} else {
				clazz = mapDeclarant.get(qualifiedName);
			}
		} else if (isGoodsShipment) {
			if (isDepartureCountry) {
				clazz = mapDepartureCountry.get(qualifiedName);
			} else if (isDestinationCountry) {
				clazz = mapDestinationCountry.get(qualifiedName);
			} else if (isInvoiceValue) {
				clazz = mapInvoiceValue.get(qualifiedName);
			} else if (isSender) {
				// Consignor and consignee follow the same precedence as the declarant, using their
				// own maps.
				if (isAddress) {
					clazz = (isSenderAddress) ? mapSenderAddress.get(qualifiedName) : mapSenderIdCardAddress.get(qualifiedName);
				} else if (isSenderIdCard) {
					clazz = mapSenderIdCard.get(qualifiedName);
				} else if (isBranch) {
					clazz = mapSenderBranch.get(qualifiedName);
				} else if (isContacts) {
					clazz = mapSenderContacts.get(qualifiedName);
				} else {
					clazz = mapSender.get(qualifiedName);
				}
			} else if (isRecipient) {
				if (isAddress) {
					clazz = (isRecipientAddress) ? mapRecipientAddress.get(qualifiedName) : mapRecipientIdCardAddress.get(qualifiedName);
				} else if (isRecipientIdCard) {
					clazz = mapRecipientIdCard.get(qualifiedName);
				} else if (isBranch) {
					clazz = mapRecipientBranch.get(qualifiedName);
				} else if (isContacts) {
					clazz = mapRecipientContacts.get(qualifiedName);
				} else {
					clazz = mapRecipient.get(qualifiedName);
				}
			} else if (isCustomCost) {
				clazz = mapCustomCost.get(qualifiedName);
				// Cleared after the lookup so the next element in the shipment uses the normal
				// maps again.
				isCustomCost = false;
			} else if (isDeclarationConsignment) {
				clazz = mapDeclarationConsignment.get(qualifiedName);
				// Inner blocks override the consignment-level lookup, so the deepest open block
				// decides the target map.
				if (isBorderTransport) {
					// Example: csdo:TransportMeansRegId inside border transport's registration
					// details finds nothing in mapBorderTransport. isTransportMeans then replaces
					// that result with transportRecord.transportIdentifier.
					clazz = mapBorderTransport.get(qualifiedName);
					if (isTransportMeans) {
						clazz = mapTransportMeans.get(qualifiedName);
					}
				} else if (isBorderCustomsOffice) {
					clazz = mapBorderCustomsOffice.get(qualifiedName);
				} else if (isArrivalDeparture) {
					clazz = mapArrivalDeparture.get(qualifiedName);
					if (isTransportMeans) {
						clazz = mapTransportMeans.get(qualifiedName);
					}
				} else if (isTranshipment) {
					clazz = mapTranshipment.get(qualifiedName);
					if (isTransportMeans) {
						clazz = mapTransportMeans.get(qualifiedName);
					}
				} else if (isTransitTermination) {
					clazz = mapTransitTermination.get(qualifiedName);
					if (isTransitTerminationCustomsOffice) {
						clazz = mapTransitTerminationCustomsOffice.get(qualifiedName);
					}
				}
			} else if (isDeclarationGoodsItem) {
				clazz = mapDeclarationGoodsItem.get(qualifiedName);
				// A goods item field is replaced by the measure, package, container or document
				// map of any open sub-block.
				if (isGoodsMeasure) {
					clazz = mapGoodsMeasure.get(qualifiedName);
				} else if (isAddGoodsMeasure) {
					// For the third AddGoodsMeasureDetails of a goods item, casdo:GoodsMeasure
					// goes to dueQuantity.
					clazz = getMapByNumber().get(qualifiedName);
				} else if (isGoodsTraceabilityMeasure) {
					clazz = mapGoodsTraceabilityMeasure.get(qualifiedName);
				} else if (isCargoPackagePallet) {
					clazz = mapCargoPackagePallet.get(qualifiedName);
				} else if (isContainerList) {
					clazz = mapContainerList.get(qualifiedName);
				} else if (isPrecedingDoc) {
					clazz = mapPrecedingDoc.get(qualifiedName);
				} else if (isPresentedDoc) {
					clazz = mapPresentedDoc.get(qualifiedName);
				}
			} else if (isTransitGuarantee) {
				clazz = mapTransitGuarantee.get(qualifiedName);
			}
		} else if (isCarrier) {
			// The representative map overrides every other carrier map, so driver fields never
			// reach the carrier's own address or id-card targets.
			if (isCarrierRepresentative) {
				clazz = mapCarrierRepresentative.get(qualifiedName);
			} else if (isAddress) {
				clazz = (isCarrierAddress) ? mapCarrierAddress.get(qualifiedName) : mapCarrierIdCardAddress.get(qualifiedName);
			} else if (isCarrierIdCard) {
				clazz = mapCarrierIdCard.get(qualifiedName);
			} else if (isContacts) {
				clazz = mapCarrierContacts.get(qualifiedName);
			} else {
				clazz = mapCarrier.get(qualifiedName);
			}
		} else if (isSeal) {
			clazz = mapSeal.get(qualifiedName);
			// Each seal number is appended to sealDetails followed by a comma, and curBuf is
			// pointed at that shared buffer, so sealNumber receives the whole list so far. For
			// example, seals A1 and B2 give "A1,B2," after the second SealId. The curBuf = null
			// below detaches it again, and the next SealId starts a fresh buffer in startElement.
			if ("csdo:SealId".equals(qualifiedName)) {
				sealDetails.append(curBuf.toString()).append(",");
				curBuf = sealDetails;
			}
		} else if (isSignatoryRepresentative) {
			clazz = mapSignatoryRepresentative.get(qualifiedName);
		} else if (isSignatoryPerson) {
			clazz = mapSignatoryPerson.get(qualifiedName);
			// Inside a signatory, the signing, signing-communication and power-of-attorney maps
			// override the person map in that order of precedence.
			if (isSigning && !isSigningCommunication) {
				clazz = mapSigning.get(qualifiedName);
			} else if (isSigningCommunication) {
				clazz = mapSigningCommunication.get(qualifiedName);
			} else if (isPowerOfAttorney) {
				clazz = mapPowerOfAttorney.get(qualifiedName);
			}
		} else if (isRailwayStamp) {
			clazz = mapRailwayStamp.get(qualifiedName);
		}
		// Type matching compares class names. A String target with captured attributes falls
		// through to the attribute branch, where its text goes through Format.b like any typed
		// value. Every entry given a pattern in the static block is a Date with yyyy-MM-dd, and
		// those values use the four-argument set.
		if (clazz != null) {
			// String targets without attributes take the raw text. Typed targets go through a
			// pattern or a type conversion. When attributes are present, they are written before
			// the element's own value.
			if (clazz.clazz.getName().equals(String.class.getName()) && !haveAttribute) {
				// Goods description is the only String field sent through setAdd instead of set.
				// The identity comparison works because each static map holds exactly one Clazz
				// object per key and is only filled in the static block.
				if (clazz == mapDeclarationGoodsItem.get("casdo:GoodsDescriptionText")) {
					setAdd(curBuf.toString(), clazz.id);
				} else {
					set(curBuf.toString(), clazz.id);
				}
			} else if (clazz.pattern != null) {
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			} else if (haveAttribute) {
				// For a customs value amount, the attributes read at its start are not written;
				// only the amount itself is stored. In every case mapAttr and haveAttribute are
				// cleared here, so the next element starts without leftover attributes.
				if (!"casdo:CustomsValueAmount".equals(qualifiedName)) {
					// Example: for csdo:TransportMeansRegId with a countryCode attribute,
					// transportMeansNationality.alpha2 is written first from mapAttr, then
					// transportRecord.transportIdentifier from the element text.
					for (Clazz clazzAttribute : mapAttr.keySet()) {
						set(clazzAttribute.clazz, mapAttr.get(clazzAttribute).toString(), clazzAttribute.id);
					}
				} 
				mapAttr=null;
				haveAttribute = false;
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
			else {
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
			// The buffer is dropped only after a mapped value was written. Unmapped elements leave
			// curBuf unchanged.
			curBuf = null;
		}
		// Runs when the root element closes, after every child block has called removeLast(). At
		// that point currentInstance is the declaration again, and all alpha2 values collected
		// across the document are present.
		if (qualifiedName.equals("gd:GoodsDeclaration")) {
			// These properties live on the declaration row. Nationality codes held on
			// transport-means and reload-transport rows are completed below when those rows close,
			// while each row is still current.
			setCountryDigitCodeShortName("declarantOrgRegCountryCode");
			setCountryDigitCodeShortName("declarantOrgBranchCountry");
			setCountryDigitCodeShortName("declarantIdCardRegCountry");
			setCountryDigitCodeShortName("DispatchCountry");
			setCountryDigitCodeShortName("DestinationCountry");
			setCountryDigitCodeShortName("fillerIdentityCardCountry");
			setCountryDigitCodeShortName("senderOrgRegCountryCode");
			setCountryDigitCodeShortName("senderOrgBranchCountry");
			setCountryDigitCodeShortName("senderIdCardRegCountry");
			setCountryDigitCodeShortName("recipientOrgRegCountryCode");
			setCountryDigitCodeShortName("recipientOrgBranchCountry");
			setCountryDigitCodeShortName("recipientIdCardRegCountry");
			setCountryDigitCodeShortName("carrierOrgRegCountryCode");
			setCountryDigitCodeShortName("carrierIdCardRegCountry");
			setCountryDigitCode("driverRegCountry");
			setCountryDigitCode("deliveryCustomsCountry");
			setCountryDigitCodeShortName("deliveryOperatorCountry");
			setCountryDigitCode("BorderTransportNationality");
			setCountryDigitCode("DATransportNationality");
			setCurrencyDigitCode("currency");
		} else if (isTransportMeans && qualifiedName.equals("csdo:TransportMeansRegId")) {
			// Runs right after this call wrote the countryCode attribute of the registration id.
			// It runs again when the enclosing registration details block closes, just before that
			// row is left.
			setCountryDigitCode("transportMeansNationality");
		} else if (qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails")) {
			setCountryDigitCode("transportMeansNationality");
			removeLast();
		} else if (isTranshipment && qualifiedName.equals("casdo:CACountryCode")) {
			// ReloadTransportNationality.alpha2 was written from this same element earlier in this
			// call, so its code and short name are looked up now on the transhipment row.
			setCountryDigitCodeShortName("ReloadTransportNationality");
		} else if (isDeclarationGoodsItem && 
				qualifiedName.equals("casdo:CAValueAmount")) {
			// The currencyCode attribute of casdo:CAValueAmount was written to currencyCode.alpha3
			// earlier in this call, so the goods item row's currency can be completed now.
			setCurrencyDigitCode("currencyCode");
		}
		// This store runs before the removeLast below, so a transhipment container row is saved
		// while it is still current.
		currentInstance.store();
		// A transhipment container id opened its own row in startElement, so it is left here right
		// after storing.
		if (isTranshipment && qualifiedName.equals("casdo:ContainerId")) {
			removeLast();
		}
	}



	/**
	 * Scope flags mirror the currently open XML blocks. Each is raised in startElement and lowered
	 * in endElement by the matching element name.
	 */
	boolean isDeclaration;
	boolean isDeclarantIdCard;
	boolean isDeclarantAddress;
	boolean isDeclarantIdCardAddress;
	/**
	 * One flag serves all four subjects. Which contacts map is used follows from the subject flag
	 * that is raised.
	 */
	boolean isContacts;
	boolean isGoodsShipment;
	boolean isDepartureCountry;
	boolean isDestinationCountry;
	boolean isInvoiceValue;
	/**
	 * Set by getAttribute to whether an element carried a mapped attribute, and cleared in
	 * endElement after those attributes are written.
	 */
	boolean haveAttribute;
	boolean isSenderIdCard;
	boolean isSenderAddress;
	boolean isSenderIdCardAddress;
	boolean isRecipientIdCard;
	boolean isRecipientAddress;
	boolean isRecipientIdCardAddress;
	boolean isCarrierIdCard;
	boolean isCarrierAddress;
	boolean isCarrierIdCardAddress;
	/**
	 * Unlike the block flags, this is raised by a starting casdo:CustomsValueAmount itself and
	 * lowered by the next shipment-level lookup, so it covers just that one element.
	 */
	boolean isCustomCost;
	boolean isDeclarationConsignment;
	boolean isBorderTransport;
	boolean isBorderCustomsOffice;
	boolean isTransportMeans;
	boolean isArrivalDeparture;
	boolean isTranshipment;
	boolean transportMeansIsUsed;
	boolean isTransitTermination;
	boolean isTransitTerminationCustomsOffice;
	boolean isDeclarationGoodsItem;
	boolean isGoodsMeasure;
	boolean isAddGoodsMeasure;
	boolean isGoodsTraceabilityMeasure;
	/**
	 * Counts AddGoodsMeasureDetails openings within the current goods item. It is set to 0 when a
	 * goods item opens, so the first opening selects map 1.
	 */
	short countAddGoodsMeasure = 0;
	boolean isCargoPackagePallet;
	boolean isContainerList;
	boolean isPrecedingDoc;
	boolean isPresentedDoc;
	boolean isTransitGuarantee;
	/**
	 * While raised, it also keeps startElement from treating subject tags inside the
	 * representative as carrier id-card or address markers.
	 */
	boolean isCarrierRepresentative;
	boolean isCarrierCommunication;
	boolean isSeal;
	boolean isSignatoryRepresentative;
	boolean isSignatoryPerson;
	boolean isSigning;
	boolean isSigningCommunication;
	boolean isPowerOfAttorney;
	boolean isRailwayStamp;
	/**
	 * Seal numbers accumulate here across all seal blocks of one document.
	 */
	StringBuffer sealDetails = new StringBuffer("");
	/**
	 * Attribute values read at an element's start, held until that element closes.
	 */
	Map<Clazz, StringBuffer> mapAttr;
	/**
	 * Name of the contact collection that the next CommunicationDetails opens a row in.
	 */
	String contactListName;

	/**
	 * Static lookup tables shared by all handler instances. Each maps an XML element or attribute
	 * name to a target property and type.
	 */
	private static Map<String, Clazz> mapDeclaration = new HashMap<String, Clazz>();
	private static Map<String, Clazz> mapDeclarant;
	private static Map<String, Clazz> mapDeclarantIdCard;
	private static Map<String, Clazz> mapDeclarantAddress;
	private static Map<String, Clazz> mapDeclarantIdCardAddress;
	private static Map<String, Clazz> mapDeclarantBranch;
	private static Map<String, Clazz> mapDeclarantContacts;
	private static Map<String, Clazz> mapDepartureCountry;
	private static Map<String, Clazz> mapDestinationCountry;
	private static Map<String, Clazz> mapInvoiceValue;
	private static Map<String, Clazz> mapSender;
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
	private static Map<String, Clazz> mapCarrier;
	private static Map<String, Clazz> mapCarrierIdCard;
	private static Map<String, Clazz> mapCarrierAddress;
	private static Map<String, Clazz> mapCarrierIdCardAddress;
	private static Map<String, Clazz> mapCarrierContacts;
	private static Map<String, Clazz> mapCarrierRepresentative;
	private static Map<String, Clazz> mapCustomCost;
	private static Map<String, Clazz> mapDeclarationConsignment;
	private static Map<String, Clazz> mapBorderTransport;
	private static Map<String, Clazz> mapBorderCustomsOffice;
	private static Map<String, Clazz> mapTransportMeans;
	private static Map<String, Clazz> mapArrivalDeparture;
	private static Map<String, Clazz> mapTranshipment;
	private static Map<String, Clazz> mapTransitTermination;
	private static Map<String, Clazz> mapTransitTerminationCustomsOffice;
	private static Map<String, Clazz> mapDeclarationGoodsItem;
	private static Map<String, Clazz> mapGoodsMeasure;
	private static Map<String, Clazz> mapAddGoodsMeasure1;
	private static Map<String, Clazz> mapAddGoodsMeasure2;
	private static Map<String, Clazz> mapAddGoodsMeasure3;
	private static Map<String, Clazz> mapCargoPackagePallet;
	private static Map<String, Clazz> mapGoodsTraceabilityMeasure;
	private static Map<String, Clazz> mapContainerList;
	private static Map<String, Clazz> mapPrecedingDoc;
	private static Map<String, Clazz> mapPresentedDoc;
	private static Map<String, Clazz> mapTransitGuarantee;
	private static Map<String, Clazz> mapSeal;
	private static Map<String, Clazz> mapSignatoryRepresentative;
	private static Map<String, Clazz> mapSignatoryPerson;
	private static Map<String, Clazz> mapSigning;
	private static Map<String, Clazz> mapSigningCommunication;
	private static Map<String, Clazz> mapPowerOfAttorney;
	private static Map<String, Clazz> mapRailwayStamp;
	static {
		// Date fields are parsed with the date-only pattern yyyy-MM-dd.
		mapDeclaration.put("csdo:EDocDateTime", new Clazz ("declarationDate", Date.class, "yyyy-MM-dd"));
		mapDeclaration.put("casdo:EDocIndicatorCode", new Clazz ("ElectronicDocumentSign"));
		mapDeclaration.put("casdo:DocUsageCode", new Clazz ("docUsageCode"));
		mapDeclaration.put("casdo:LoadingListsQuantity", new Clazz ("specificationCount", Short.class));
		mapDeclaration.put("casdo:LoadingListsPageQuantity", new Clazz ("specListCount", Short.class));
		mapDeclaration.put("casdo:CargoQuantity", new Clazz ("placeCount", Integer.class));
		mapDeclaration.put("casdo:PlaceName", new Clazz ("executionPlace"));
		mapDeclaration.put("casdo:InternalDocId", new Clazz ("outNumber"));
		mapDeclarant = new HashMap<String, Clazz>();
		// The same subject tags map to two sides: the person's name goes to the identity card and
		// the brief name goes to the organisation. A subject therefore fills either side depending
		// on which tags it contains.
		mapDeclarant.put("csdo:SubjectName", new Clazz ("declarantIdCard.FIO"));
		mapDeclarant.put("csdo:SubjectBriefName", new Clazz ("declarant.name"));
		mapDeclarant.put("csdo:TaxpayerId", new Clazz ("declarant.code"));
		mapDeclarant.put("casdo:PersonId", new Clazz ("declarantIdCard.numberRB"));
		mapDeclarantIdCard = new HashMap<String, Clazz>();
		mapDeclarantIdCard.put("csdo:DocKindName", new Clazz ("declarantIdentityCard.name"));
		mapDeclarantIdCard.put("csdo:DocId", new Clazz ("declarantIdCard.number"));
		mapDeclarantIdCard.put("csdo:DocCreationDate", new Clazz ("declarantIdCard.dateOfGrant",  Date.class, "yyyy-MM-dd"));
		mapDeclarantAddress = new HashMap<String, Clazz>();
		// Every .alpha2 target in these maps is later expanded to .code and .short under its
		// prefix. For example, declarantOrgRegCountryCode is completed by
		// setCountryDigitCodeShortName when the root closes.
		mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz ("declarantOrgRegCountryCode.alpha2"));
		mapDeclarantAddress.put("csdo:RegionName", new Clazz ("declarant.region"));
		mapDeclarantAddress.put("csdo:DistrictName", new Clazz ("declarant.district"));
		mapDeclarantAddress.put("csdo:CityName", new Clazz ("declarant.city"));
		mapDeclarantAddress.put("csdo:StreetName", new Clazz ("declarant.streetHouse"));
		mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz ("declarant.house"));
		mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz ("declarant.room"));
		mapDeclarantAddress.put("csdo:PostCode", new Clazz ("declarant.postalCode"));
		mapDeclarantIdCardAddress = new HashMap<String, Clazz>();
		mapDeclarantIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz ("declarantIdCardRegCountry.alpha2"));
		mapDeclarantIdCardAddress.put("csdo:RegionName", new Clazz ("declarantIdCard.region"));
		mapDeclarantIdCardAddress.put("csdo:DistrictName", new Clazz ("declarantIdCard.district"));
		mapDeclarantIdCardAddress.put("csdo:CityName", new Clazz ("declarantIdCard.city"));
		mapDeclarantIdCardAddress.put("csdo:StreetName", new Clazz ("declarantIdCard.streetHouse"));
		mapDeclarantIdCardAddress.put("csdo:BuildingNumberId", new Clazz ("declarantIdCard.house"));
		mapDeclarantIdCardAddress.put("csdo:RoomNumberId", new Clazz ("declarantIdCard.room"));
		mapDeclarantIdCardAddress.put("csdo:PostCode", new Clazz ("declarantIdCard.postalCode"));
		mapDeclarantBranch = new HashMap<String, Clazz>();
		// Holds the same address names as the address maps plus the brief name and taxpayer id.
		// While isBranch is raised, a branch's fields come here.
		mapDeclarantBranch.put("csdo:SubjectBriefName", new Clazz ("declarantBranch.name"));
		mapDeclarantBranch.put("csdo:TaxpayerId", new Clazz ("declarantBranch.code"));
		mapDeclarantBranch.put("csdo:UnifiedCountryCode", new Clazz ("declarantOrgBranchCountry.alpha2"));
		mapDeclarantBranch.put("csdo:RegionName", new Clazz ("declarantBranch.region"));
		mapDeclarantBranch.put("csdo:DistrictName", new Clazz ("declarantBranch.district"));
		mapDeclarantBranch.put("csdo:CityName", new Clazz ("declarantBranch.city"));
		mapDeclarantBranch.put("csdo:StreetName", new Clazz ("declarantBranch.streetHouse"));
		mapDeclarantBranch.put("csdo:BuildingNumberId", new Clazz ("declarantBranch.house"));
		mapDeclarantBranch.put("csdo:RoomNumberId", new Clazz ("declarantBranch.room"));
		mapDeclarantBranch.put("csdo:PostCode", new Clazz ("declarantBranch.postalCode"));
		mapDeclarantContacts = new HashMap<String, Clazz>();
		// The ids carry no prefix because they are written onto the contact row that getMappingSet
		// made current, not onto the declaration.
		mapDeclarantContacts.put("csdo:CommunicationChannelCode", new Clazz ("code"));
		mapDeclarantContacts.put("csdo:CommunicationChannelName", new Clazz ("name"));
		mapDeclarantContacts.put("csdo:CommunicationChannelId", new Clazz ("contact"));
		mapDepartureCountry = new HashMap<String, Clazz>();
		mapDepartureCountry.put("casdo:CACountryCode", new Clazz ("DispatchCountry.alpha2"));
		mapDestinationCountry = new HashMap<String, Clazz>();
		mapDestinationCountry.put("casdo:CACountryCode", new Clazz ("DestinationCountry.alpha2"));
		mapInvoiceValue = new HashMap<String, Clazz>();
		mapInvoiceValue.put("casdo:CAInvoiceValueAmount", new Clazz ("totalCost", Double.class));
		mapInvoiceValue.put("casdo:ExchangeRate", new Clazz ("currencyExchange.currency",Double.class));
		// Keys such as currencyCode, scaleNumber, countryCode and measurementUnitCode are
		// attribute names. They are read by getAttribute, not by element lookup.
		mapInvoiceValue.put("currencyCode", new Clazz ("currency.alpha3"));
		mapInvoiceValue.put("scaleNumber", new Clazz ("currencyRatio", Integer.class));
		mapSender = new HashMap<String, Clazz>();
		mapSender.put("csdo:SubjectName", new Clazz ("senderIdCard.FIO"));
		mapSender.put("csdo:SubjectBriefName", new Clazz ("sender.name"));
		mapSender.put("csdo:TaxpayerId", new Clazz ("sender.code"));
		mapSender.put("casdo:PersonId", new Clazz ("senderIdCard.numberRB"));
		mapSender.put("casdo:EqualIndicator", new Clazz ("senderDeclarantEqualFlag", Boolean.class));
		mapSender.put("casdo:ExchangePostOfficeCode", new Clazz ("senderOfficesExchangeCode", Short.class));
		mapSenderIdCard = new HashMap<String, Clazz>();
		mapSenderIdCard.put("csdo:DocKindName", new Clazz ("senderIdentityCard.name"));
		mapSenderIdCard.put("csdo:DocId", new Clazz ("senderIdCard.number"));
		mapSenderIdCard.put("csdo:DocCreationDate", new Clazz ("senderIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
		mapSenderAddress = new HashMap<String, Clazz>();
		mapSenderAddress.put("csdo:UnifiedCountryCode", new Clazz ("senderOrgRegCountryCode.alpha2"));
		mapSenderAddress.put("csdo:RegionName", new Clazz ("sender.region"));
		mapSenderAddress.put("csdo:DistrictName", new Clazz ("sender.district"));
		mapSenderAddress.put("csdo:CityName", new Clazz ("sender.city"));
		mapSenderAddress.put("csdo:StreetName", new Clazz ("sender.streetHouse"));
		mapSenderAddress.put("csdo:BuildingNumberId", new Clazz ("sender.house"));
		mapSenderAddress.put("csdo:RoomNumberId", new Clazz ("sender.room"));
		mapSenderAddress.put("csdo:PostCode", new Clazz ("sender.postalCode"));
		mapSenderIdCardAddress = new HashMap<String, Clazz>();
		mapSenderIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz ("senderIdCardRegCountry.alpha2"));
		mapSenderIdCardAddress.put("csdo:RegionName", new Clazz ("senderIdCard.region"));
		mapSenderIdCardAddress.put("csdo:DistrictName", new Clazz ("senderIdCard.district"));
		mapSenderIdCardAddress.put("csdo:CityName", new Clazz ("senderIdCard.city"));
		mapSenderIdCardAddress.put("csdo:StreetName", new Clazz ("senderIdCard.streetHouse"));
		mapSenderIdCardAddress.put("csdo:BuildingNumberId", new Clazz ("senderIdCard.house"));
		mapSenderIdCardAddress.put("csdo:RoomNumberId", new Clazz ("senderIdCard.room"));
		mapSenderIdCardAddress.put("csdo:PostCode", new Clazz ("senderIdCard.postalCode"));
		mapSenderBranch = new HashMap<String, Clazz>();
		mapSenderBranch.put("csdo:SubjectBriefName", new Clazz ("senderBranch.name"));
		mapSenderBranch.put("csdo:TaxpayerId", new Clazz ("senderBranch.uniqueNumber"));
		mapSenderBranch.put("csdo:UnifiedCountryCode", new Clazz ("senderOrgBranchCountry.alpha2"));
		mapSenderBranch.put("csdo:RegionName", new Clazz ("senderBranch.region"));
		mapSenderBranch.put("csdo:DistrictName", new Clazz ("senderBranch.district"));
		mapSenderBranch.put("csdo:CityName", new Clazz ("senderBranch.city"));
		mapSenderBranch.put("csdo:StreetName", new Clazz ("senderBranch.streetHouse"));
		mapSenderBranch.put("csdo:BuildingNumberId", new Clazz ("senderBranch.house"));
		mapSenderBranch.put("csdo:RoomNumberId", new Clazz ("senderBranch.room"));
		mapSenderBranch.put("csdo:PostCode", new Clazz ("senderBranch.postalCode"));
		mapSenderContacts = new HashMap<String, Clazz>();
		mapSenderContacts.put("csdo:CommunicationChannelCode", new Clazz ("code"));
		mapSenderContacts.put("csdo:CommunicationChannelName", new Clazz ("name"));
		mapSenderContacts.put("csdo:CommunicationChannelId", new Clazz ("contact"));
		mapRecipient = new HashMap<String, Clazz>();
		mapRecipient.put("csdo:SubjectName", new Clazz ("recipientIdCard.FIO"));
		mapRecipient.put("csdo:SubjectBriefName", new Clazz ("recipient.name"));
		mapRecipient.put("csdo:TaxpayerId", new Clazz ("recipient.code"));
		mapRecipient.put("casdo:PersonId", new Clazz ("recipientIdCard.numberRB"));
		mapRecipient.put("casdo:EqualIndicator", new Clazz ("recipientDeclarantEqualFlag", Boolean.class));
		mapRecipient.put("casdo:ExchangePostOfficeCode", new Clazz ("recipientOfficesExchangeCode", Short.class));
		mapRecipientIdCard = new HashMap<String, Clazz>();
		mapRecipientIdCard.put("csdo:DocKindName", new Clazz ("recipientIdentityCard.name"));
		mapRecipientIdCard.put("csdo:DocId", new Clazz ("recipientIdCard.number"));
		mapRecipientIdCard.put("csdo:DocCreationDate", new Clazz ("recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
		mapRecipientAddress = new HashMap<String, Clazz>();
		mapRecipientAddress.put("csdo:UnifiedCountryCode", new Clazz ("recipientOrgRegCountryCode.alpha2"));
		mapRecipientAddress.put("csdo:RegionName", new Clazz ("recipient.region"));
		mapRecipientAddress.put("csdo:DistrictName", new Clazz ("recipient.district"));
		mapRecipientAddress.put("csdo:CityName", new Clazz ("recipient.city"));
		mapRecipientAddress.put("csdo:StreetName", new Clazz ("recipient.streetHouse"));
		mapRecipientAddress.put("csdo:BuildingNumberId", new Clazz ("recipient.house"));
		mapRecipientAddress.put("csdo:RoomNumberId", new Clazz ("recipient.room"));
		mapRecipientAddress.put("csdo:PostCode", new Clazz ("recipient.postalCode"));
		mapRecipientIdCardAddress = new HashMap<String, Clazz>();
		mapRecipientIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz ("recipientIdCardRegCountry.alpha2"));
		mapRecipientIdCardAddress.put("csdo:RegionName", new Clazz ("recipientIdCard.region"));
		mapRecipientIdCardAddress.put("csdo:DistrictName", new Clazz ("recipientIdCard.district"));
		mapRecipientIdCardAddress.put("csdo:CityName", new Clazz ("recipientIdCard.city"));
		mapRecipientIdCardAddress.put("csdo:StreetName", new Clazz ("recipientIdCard.streetHouse"));
		mapRecipientIdCardAddress.put("csdo:BuildingNumberId", new Clazz ("recipientIdCard.house"));
		mapRecipientIdCardAddress.put("csdo:RoomNumberId", new Clazz ("recipientIdCard.room"));
		mapRecipientIdCardAddress.put("csdo:PostCode", new Clazz ("recipientIdCard.postalCode"));
		mapRecipientBranch = new HashMap<String, Clazz>();
		mapRecipientBranch.put("csdo:SubjectBriefName", new Clazz ("recipientBranch.name"));
		mapRecipientBranch.put("csdo:TaxpayerId", new Clazz ("recipientBranch.code"));
		mapRecipientBranch.put("csdo:UnifiedCountryCode", new Clazz ("recipientOrgBranchCountry.alpha2"));
		mapRecipientBranch.put("csdo:RegionName", new Clazz ("recipientBranch.region"));
		mapRecipientBranch.put("csdo:DistrictName", new Clazz ("recipientBranch.district"));
		mapRecipientBranch.put("csdo:CityName", new Clazz ("recipientBranch.city"));
		mapRecipientBranch.put("csdo:StreetName", new Clazz ("recipientBranch.streetHouse"));
		mapRecipientBranch.put("csdo:BuildingNumberId", new Clazz ("recipientBranch.house"));
		mapRecipientBranch.put("csdo:RoomNumberId", new Clazz ("recipientBranch.room"));
		mapRecipientBranch.put("csdo:PostCode", new Clazz ("recipientBranch.postalCode"));
		mapRecipientContacts = new HashMap<String, Clazz>();
		mapRecipientContacts.put("csdo:CommunicationChannelCode", new Clazz ("code"));
		mapRecipientContacts.put("csdo:CommunicationChannelName", new Clazz ("name"));
		mapRecipientContacts.put("csdo:CommunicationChannelId", new Clazz ("contact"));
		mapCarrier = new HashMap<String, Clazz>();
		mapCarrier.put("csdo:SubjectName", new Clazz ("carrierIdCard.FIO"));
		mapCarrier.put("csdo:SubjectBriefName", new Clazz ("carrier.name"));
		mapCarrier.put("csdo:TaxpayerId", new Clazz ("carrier.code"));
		mapCarrier.put("casdo:PersonId", new Clazz ("carrierIdCard.numberRB"));
		mapCarrierIdCard = new HashMap<String, Clazz>();
		mapCarrierIdCard.put("csdo:DocId", new Clazz ("carrierIdCard.number"));
		mapCarrierIdCard.put("csdo:DocCreationDate", new Clazz ("carrierIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
		mapCarrierAddress = new HashMap<String, Clazz>();
		mapCarrierAddress.put("csdo:UnifiedCountryCode", new Clazz ("carrierOrgRegCountryCode.alpha2"));
		mapCarrierAddress.put("csdo:RegionName", new Clazz ("carrier.region"));
		mapCarrierAddress.put("csdo:DistrictName", new Clazz ("carrier.district"));
		mapCarrierAddress.put("csdo:CityName", new Clazz ("carrier.city"));
		mapCarrierAddress.put("csdo:StreetName", new Clazz ("carrier.streetHouse"));
		mapCarrierAddress.put("csdo:BuildingNumberId", new Clazz ("carrier.house"));
		mapCarrierAddress.put("csdo:RoomNumberId", new Clazz ("carrier.room"));
		mapCarrierAddress.put("csdo:PostCode", new Clazz ("carrier.postalCode"));
		mapCarrierIdCardAddress = new HashMap<String, Clazz>();
		mapCarrierIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz ("carrierIdCardRegCountry.alpha2"));
		mapCarrierIdCardAddress.put("csdo:RegionName", new Clazz ("carrierIdCard.region"));
		mapCarrierIdCardAddress.put("csdo:DistrictName", new Clazz ("carrierIdCard.district"));
		mapCarrierIdCardAddress.put("csdo:CityName", new Clazz ("carrierIdCard.city"));
		mapCarrierIdCardAddress.put("csdo:StreetName", new Clazz ("carrierIdCard.streetHouse"));
		mapCarrierIdCardAddress.put("csdo:BuildingNumberId", new Clazz ("carrierIdCard.house"));
		mapCarrierIdCardAddress.put("csdo:RoomNumberId", new Clazz ("carrierIdCard.room"));
		mapCarrierIdCardAddress.put("csdo:PostCode", new Clazz ("carrierIdCard.postalCode"));
		mapCarrierContacts = new HashMap<String, Clazz>();
		mapCarrierContacts.put("csdo:CommunicationChannelCode", new Clazz ("code"));
		mapCarrierContacts.put("csdo:CommunicationChannelName", new Clazz ("name"));
		mapCarrierContacts.put("csdo:CommunicationChannelId", new Clazz ("contact"));
		mapCarrierRepresentative = new HashMap<String, Clazz>();
		// Driver fields come from this map whenever the representative block is open. The driver's
		// country is completed when the root closes, through driverRegCountry.
		mapCarrierRepresentative.put("csdo:FirstName", new Clazz ("driver.name"));
		mapCarrierRepresentative.put("csdo:MiddleName", new Clazz ("driver.middleName"));
		mapCarrierRepresentative.put("csdo:LastName", new Clazz ("driver.surname"));
		mapCarrierRepresentative.put("csdo:PositionName", new Clazz ("driver.position"));
		mapCarrierRepresentative.put("csdo:UnifiedCountryCode", new Clazz ("driverRegCountry.alpha2"));
		mapCarrierRepresentative.put("csdo:DocId", new Clazz ("driver.number"));
		mapCarrierRepresentative.put("csdo:DocCreationDate", new Clazz ("driver.dateOfGrant", Date.class, "yyyy-MM-dd"));

		mapCustomCost = new HashMap<String, Clazz>();
		// Used only for a customs value outside goods items. Its currencyCode attribute key lets
		// getAttribute capture the currency, although endElement skips writing it for this
		// element.
		mapCustomCost.put("casdo:CustomsValueAmount", new Clazz ("customCost", Double.class));
		mapCustomCost.put("currencyCode", new Clazz ("CustCostCurrencyCode.alpha3"));
		mapDeclarationConsignment = new HashMap<String, Clazz>();
		mapDeclarationConsignment.put("casdo:ContainerIndicator", new Clazz ("containerIndicator", Boolean.class));
		mapBorderTransport = new HashMap<String, Clazz>();
		// The border transport nationality alpha2 is completed at root close through
		// BorderTransportNationality. The transport means itself gets its own row and map.
		mapBorderTransport.put("csdo:UnifiedTransportModeCode", new Clazz ("BorderTransport.code"));
		mapBorderTransport.put("casdo:RegistrationNationalityCode", new Clazz ("BorderTransportNationality.alpha2"));
		mapBorderTransport.put("casdo:TransportMeansQuantity", new Clazz ("borderTransportMeansQuantity", Integer.class));
		mapBorderCustomsOffice = new HashMap<String, Clazz>();
		mapBorderCustomsOffice.put("csdo:CustomsOfficeCode", new Clazz ("dispatchCustomsOffice.code"));
		mapBorderCustomsOffice.put("csdo:CustomsOfficeName", new Clazz ("dispatchCustomsOffice.name"));
		mapTransportMeans = new HashMap<String, Clazz>();
		// These targets are written onto the transport-means row opened under the active transport
		// block. countryCode is an attribute of csdo:TransportMeansRegId, captured at its start.
		mapTransportMeans.put("csdo:TransportMeansRegId", new Clazz ("transportRecord.transportIdentifier"));
		mapTransportMeans.put("countryCode", new Clazz ("transportMeansNationality.alpha2"));
		mapTransportMeans.put("csdo:DocId", new Clazz ("transportRecord.transportNumReg"));
		mapTransportMeans.put("csdo:VehicleId", new Clazz ("transportRecord.vin"));
		mapTransportMeans.put("casdo:TransportTypeCode", new Clazz ("TypeTransportCode.code"));
		mapTransportMeans.put("csdo:VehicleMakeCode", new Clazz ("MarkiTSCode.code"));
		mapArrivalDeparture = new HashMap<String, Clazz>();
		mapArrivalDeparture.put("csdo:UnifiedTransportModeCode", new Clazz ("DATransport.code"));
		mapArrivalDeparture.put("casdo:RegistrationNationalityCode", new Clazz ("DATransportNationality.alpha2"));
		mapArrivalDeparture.put("casdo:TransportMeansQuantity", new Clazz ("transportMeansQuantity", Integer.class));
		mapTranshipment = new HashMap<String, Clazz>();
		mapTranshipment.put("casdo:ContainerIndicator", new Clazz ("containerIndicator", Boolean.class));
		mapTranshipment.put("casdo:CACountryCode", new Clazz ("ReloadTransportNationality.alpha2"));
		mapTranshipment.put("casdo:PlaceName", new Clazz ("reloadPlace"));
		mapTranshipment.put("csdo:CustomsOfficeCode", new Clazz ("reloadCustomsOffice.code"));
		mapTranshipment.put("csdo:CustomsOfficeName", new Clazz ("reloadCustomsOffice.name"));
		// In transhipment the container id is converted to Integer. In the container list it stays
		// a String.
		mapTranshipment.put("casdo:ContainerId", new Clazz ("containerIdentificaror",Integer.class));
		mapTransitTermination = new HashMap<String, Clazz>();
		// Termination address fields go to flat deliveryOperator properties. The exception is the
		// country, which is completed at root close through deliveryOperatorCountry.
		mapTransitTermination.put("casdo:CustomsControlZoneId", new Clazz ("deliveryNumberCustomsZone"));
		mapTransitTermination.put("casdo:RegistrationNumberId", new Clazz ("deliveryOperatorRegistryDocNumber"));
		mapTransitTermination.put("csdo:UnifiedCountryCode", new Clazz ("deliveryOperatorCountry.alpha2"));
		mapTransitTermination.put("csdo:RegionName", new Clazz ("deliveryOperatorRegion"));
		mapTransitTermination.put("csdo:CityName", new Clazz ("deliveryOperatorCity"));
		mapTransitTermination.put("csdo:StreetName", new Clazz ("deliveryOperatorStreetHouse"));
		mapTransitTermination.put("csdo:BuildingNumberId", new Clazz ("deliveryOperatorHouse"));
		mapTransitTermination.put("csdo:RoomNumberId", new Clazz ("deliveryOperatorRoom"));
		mapTransitTermination.put("csdo:PostCode", new Clazz ("deliveryOperatorPostalCode"));
		mapTransitTerminationCustomsOffice = new HashMap<String, Clazz>();
		mapTransitTerminationCustomsOffice.put("csdo:CustomsOfficeCode", new Clazz ("deliveryCustomsOffice.code"));
		mapTransitTerminationCustomsOffice.put("csdo:CustomsOfficeName", new Clazz ("deliveryCustomsOffice.name"));
		mapTransitTerminationCustomsOffice.put("csdo:UnifiedCountryCode", new Clazz ("deliveryCustomsCountry.alpha2"));
		mapDeclarationGoodsItem = new HashMap<String, Clazz>();
		// Typed entries are converted through Format.b. Entries without a class are stored as
		// text.
		mapDeclarationGoodsItem.put("casdo:ConsignmentItemOrdinal", new Clazz ("wareNum",Short.class));
		mapDeclarationGoodsItem.put("csdo:CommodityCode", new Clazz ("nomenclature.code"));
		mapDeclarationGoodsItem.put("casdo:LicenseGoodsKindCode", new Clazz ("licenseKindCode"));
		mapDeclarationGoodsItem.put("casdo:GoodsDescriptionText", new Clazz ("description"));
		mapDeclarationGoodsItem.put("csdo:UnifiedGrossMassMeasure", new Clazz ("grossWeight", Double.class));
		mapDeclarationGoodsItem.put("casdo:PageOrdinal", new Clazz ("additionalSheetCount", Integer.class));
		mapDeclarationGoodsItem.put("casdo:GoodsMilitaryIndicator", new Clazz ("isMilitaryProducts", Boolean.class));
		// Attribute key read from casdo:CAValueAmount and written before invoiceCost, so
		// setCurrencyDigitCode finds the alpha3 when that element closes.
		mapDeclarationGoodsItem.put("currencyCode", new Clazz ("currencyCode.alpha3"));
		mapDeclarationGoodsItem.put("casdo:CAValueAmount", new Clazz ("invoiceCost", Double.class));
		// Inside goods items a customs value comes through this map. mapCustomCost covers only the
		// shipment level.
		mapDeclarationGoodsItem.put("casdo:CustomsValueAmount", new Clazz ("customCost", Double.class));
		mapDeclarationGoodsItem.put("casdo:GoodsTraceabilityCode", new Clazz ("goodsTraceabilityCode"));
		mapGoodsMeasure = new HashMap<String, Clazz>();
		// All measure maps share these keys, so the target is chosen by the open measure flag and,
		// for additional measures, by their count in the goods item.
		mapGoodsMeasure.put("casdo:GoodsMeasure", new Clazz ("unitAmount", Double.class));
		mapGoodsMeasure.put("measurementUnitCode", new Clazz ("unitAdd.code"));
		mapGoodsMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz ("unitAdd.short"));
		mapAddGoodsMeasure1 = new HashMap<String, Clazz>();
		// First additional measure of a goods item. The second and third go to the excise and due
		// maps through getMapByNumber.
		mapAddGoodsMeasure1.put("casdo:GoodsMeasure", new Clazz ("quantity", Double.class));
		mapAddGoodsMeasure1.put("measurementUnitCode", new Clazz ("unit.code"));
		mapAddGoodsMeasure1.put("casdo:MeasureUnitAbbreviationCode", new Clazz ("unit.short"));
		mapAddGoodsMeasure2 = new HashMap<String, Clazz>();
		mapAddGoodsMeasure2.put("casdo:GoodsMeasure", new Clazz ("exciseQuantity", Double.class));
		mapAddGoodsMeasure2.put("measurementUnitCode", new Clazz ("unitExcise.code"));
		mapAddGoodsMeasure2.put("casdo:MeasureUnitAbbreviationCode", new Clazz ("unitExcise.short"));
		mapAddGoodsMeasure3 = new HashMap<String, Clazz>();
		mapAddGoodsMeasure3.put("casdo:GoodsMeasure", new Clazz ("dueQuantity", Double.class));
		mapAddGoodsMeasure3.put("measurementUnitCode", new Clazz ("unitDue.code"));
		mapAddGoodsMeasure3.put("casdo:MeasureUnitAbbreviationCode", new Clazz ("unitDue.short"));
		mapCargoPackagePallet = new HashMap<String, Clazz>();
		mapCargoPackagePallet.put("casdo:CargoQuantity", new Clazz ("pakageQuantity", Integer.class));
		mapCargoPackagePallet.put("csdo:PackageKindCode", new Clazz ("pakageCode.code"));
		mapGoodsTraceabilityMeasure = new HashMap<String, Clazz>();
		mapGoodsTraceabilityMeasure.put("casdo:GoodsMeasure", new Clazz ("traceabilityQuantity", Double.class));
		mapGoodsTraceabilityMeasure.put("measurementUnitCode", new Clazz ("unitTraceability.code"));
		mapGoodsTraceabilityMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz ("unitTraceability.short"));
		mapContainerList = new HashMap<String, Clazz>();
		mapContainerList.put("casdo:ContainerId", new Clazz ("containerIdentificaror"));
		mapPrecedingDoc = new HashMap<String, Clazz>();
		// Written onto the TDPrecedingDocument row opened for each PrecedingDocDetails block.
		mapPrecedingDoc.put("casdo:LineId", new Clazz ("lineNumber", Integer.class));
		mapPrecedingDoc.put("csdo:CustomsOfficeCode", new Clazz ("precedingDocumentCustomsCode.code"));
		mapPrecedingDoc.put("csdo:DocCreationDate", new Clazz ("precedingDocumentDate", Date.class, "yyyy-MM-dd"));
		mapPrecedingDoc.put("casdo:CustomsDocumentId", new Clazz ("precedingDocumentNumber"));
		mapPrecedingDoc.put("casdo:ConsignmentItemOrdinal", new Clazz ("precedingDocumentWareNumber"));
		mapPresentedDoc = new HashMap<String, Clazz>();
		mapPresentedDoc.put("csdo:DocKindCode", new Clazz ("PrDocumentModeCode.code"));
		mapPresentedDoc.put("csdo:DocId", new Clazz ("prDocumentNumber"));
		mapPresentedDoc.put("csdo:DocCreationDate", new Clazz ("prDocumentDate", Date.class, "yyyy-MM-dd"));
		mapPresentedDoc.put("csdo:CustomsOfficeCode", new Clazz ("customsPTO1.code"));
		mapPresentedDoc.put("casdo:TIRPageOrdinal", new Clazz ("tirPageNumber", Integer.class));
		mapPresentedDoc.put("casdo:TIRHolderId", new Clazz ("tirHolderID"));
		mapTransitGuarantee = new HashMap<String, Clazz>();
		// Written onto the TDGuarantee row opened for each TransitGuaranteeDetails block.
		mapTransitGuarantee.put("casdo:TransitGuaranteeMeasureCode", new Clazz ("measure.code"));
		mapTransitGuarantee.put("casdo:GuaranteeAmount", new Clazz ("guaranteeAmount", Double.class));
		mapTransitGuarantee.put("csdo:DocId", new Clazz ("DocNumber"));
		mapTransitGuarantee.put("csdo:DocCreationDate", new Clazz ("DocDate", Date.class, "yyyy-MM-dd"));
		mapTransitGuarantee.put("csdo:SubjectBriefName", new Clazz ("escortPerson"));
		mapTransitGuarantee.put("csdo:TaxpayerId", new Clazz ("guaranteeUNP"));
		mapTransitGuarantee.put("csdo:BankId", new Clazz ("bank.code"));
		mapSeal = new HashMap<String, Clazz>();
		// sealNumber receives the comma-separated list built in sealDetails, not only the latest
		// SealId.
		mapSeal.put("casdo:SealQuantity", new Clazz ("sealQuantity", Short.class));
		mapSeal.put("csdo:SealId", new Clazz ("sealNumber"));
		mapSignatoryRepresentative = new HashMap<String, Clazz>();
		// Used only while a signatory representative block is open, and written to the row current
		// at that time.
		mapSignatoryRepresentative.put("casdo:RegistrationNumberId", new Clazz ("fillerCertificateNumber.licenseNumber"));
		mapSignatoryRepresentative.put("csdo:DocId", new Clazz ("fillerContractNumber"));
		mapSignatoryRepresentative.put("csdo:DocCreationDate", new Clazz ("fillerContractDate", Date.class, "yyyy-MM-dd"));
		mapSignatoryPerson = new HashMap<String, Clazz>();
		// Person map for the filler, overridden by the signing, signing-communication and
		// power-of-attorney maps while those blocks are open.
		mapSignatoryPerson.put("csdo:DocId", new Clazz ("filler.number"));
		mapSignatoryPerson.put("csdo:DocCreationDate", new Clazz ("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
		mapSignatoryPerson.put("casdo:QualificationCertificateId", new Clazz ("filler.certificateNumber"));
		mapSignatoryPerson.put("csdo:IdentityDocKindCode", new Clazz ("fillerIdentityCard.code"));
		mapSignatoryPerson.put("csdo:UnifiedCountryCode", new Clazz ("fillerIdentityCardCountry.alpha2"));
		mapSignatoryPerson.put("csdo:DocValidityDate", new Clazz ("filler.dateOfGrantOff", Date.class, "yyyy-MM-dd"));
		mapSigning = new HashMap<String, Clazz>();
		// Filler name and position, read only inside SigningDetails and outside its communication
		// block.
		mapSigning.put("csdo:FirstName", new Clazz ("filler.name"));
		mapSigning.put("csdo:MiddleName", new Clazz ("filler.middleName"));
		mapSigning.put("csdo:LastName", new Clazz ("filler.surname"));
		mapSigning.put("csdo:PositionName", new Clazz ("filler.position"));
		mapSigningCommunication = new HashMap<String, Clazz>();
		// Written onto the TDContactListFiller row opened by the filler's CommunicationDetails.
		mapSigningCommunication.put("csdo:CommunicationChannelCode", new Clazz ("code"));
		mapSigningCommunication.put("csdo:CommunicationChannelName", new Clazz ("name"));
		mapSigningCommunication.put("csdo:CommunicationChannelId", new Clazz ("contact"));
		mapPowerOfAttorney = new HashMap<String, Clazz>();
		// Power-of-attorney dates use the same yyyy-MM-dd pattern as other dates.
		mapPowerOfAttorney.put("csdo:DocId", new Clazz ("filler.prDocNumber"));
		mapPowerOfAttorney.put("csdo:DocCreationDate", new Clazz ("filler.prDocDate", Date.class, "yyyy-MM-dd"));
		mapPowerOfAttorney.put("csdo:DocValidityDate", new Clazz ("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
		mapRailwayStamp = new HashMap<String, Clazz>();
		// The station code is read only while a railway stamp block is open.
		mapRailwayStamp.put("casdo:RailwayStationCode", new Clazz ("executionRailwayStation.code"));
	}

	/**
	 * Stores the text unchanged under the given property path of currentInstance.
	 */
	private void set(String obj, String id) {
		Util.set(currentInstance, obj, id);
	}
	/**
	 * Converts the text to the given class through Format.b before storing it.
	 */
	private void set(Class clazz, String obj, String id) {
			Util.set(currentInstance, Format.b(clazz, obj), id);
	}
	@Override
	public Collection<Instance> getCollection(Instance instance, String name) {
		// Returns the named collection property of the instance, cast without a check.
		return (Collection<Instance>) Util.get(instance, name);
	}
	@Override
	public Instance getInstance() {
		// Returns the row that incoming fields are currently written to.
		return currentInstance;
	}

	/**
	 * Returns a map from each target Clazz to its attribute value, keyed by the given map's own
	 * Clazz objects. endElement later iterates these keys to write each attribute to its id.
	 */
	private Map<Clazz, StringBuffer> getAttribute(Attributes atts, Map<String, Clazz> map){
		Map<Clazz, StringBuffer> result = null;
		Clazz clazzAttribute = null;
		StringBuffer curBufAttr = null;
		// Only attributes named in the given map are kept, each stored as a StringBuffer. A null
		// Attributes returns null and leaves haveAttribute unchanged. Otherwise haveAttribute
		// reflects whether this element had any mapped attribute.
		if (atts != null) {
			result = new HashMap<Clazz, StringBuffer>();
			// Attributes are matched by qualified name against the map's unprefixed keys such as
			// currencyCode or countryCode.
			for (int i=0 ;i < atts.getLength();i++) {
				String qualifiedName = atts.getQName(i);
				clazzAttribute = map.get(qualifiedName);
				// A scaleNumber attribute is turned into a multiplier, while other attributes are
				// copied as they are.
				if ("scaleNumber".equals(qualifiedName) && clazzAttribute != null) {
					curBufAttr = getGradeAttribute(clazzAttribute, atts, qualifiedName);
				} else {
					curBufAttr = (clazzAttribute != null) ? new StringBuffer("").append(atts.getValue(qualifiedName)) : null; 
				}
				if (clazzAttribute != null) {
					result.put(clazzAttribute, curBufAttr);
				}
			}
			// If all of an element's attributes are unmapped, the result is an empty map and
			// haveAttribute is false.
			haveAttribute = (result.size() > 0) ? true : false;
			return result;
		} else return result;
	}

	/**
	 * Opens a new child row in the named collection of currentInstance and makes it current.
	 * sortIndex is its 1-based position, so the third row added gets 3. Each call must be matched
	 * by a removeLast() when the element that opened it closes, or later fields land in the wrong
	 * row.
	 */
	private void getMappingSet(String setName) {
		// The collection is fetched from the parent before currentInstance is switched, so the new
		// row is added under the row that was current when the block opened.
		Collection<Instance> col = getCollection(currentInstance, setName);
		// The new row's type comes from the collection attribute's declared type on the current
		// row's type.
		currentInstance = Util.getAttributeType(currentInstance.getType(), setName).newInstance();
		nodes.add(currentInstance);
		col.add(currentInstance);
		set(Short.class, col.size()+"", "sortIndex");
		// Stored once before its first field arrives. endElement stores the current row again on
		// every closing tag.
		currentInstance.store();
	}

	private StringBuffer getGradeAttribute(Clazz clazzAttribute,
			Attributes atts, String qualifiedName) {
		// Turns the scaleNumber attribute into a power of ten, so "0" gives "1" and "3" gives
		// "1000". A negative exponent rounds to "0". A non-numeric value throws
		// NumberFormatException. Only exponents up to 9 fit in an int after the cast.
		StringBuffer sb = new StringBuffer("").append((int) Math.round(Math.pow(10,Integer.parseInt(atts.getValue(qualifiedName)))));
		return sb;
	}
	/**
	 * Fills the code and short name for a country property from its alpha2, using the
	 * CountryTSClassifier type.
	 */
	private void setCountryDigitCodeShortName (String prop) {
		// Uses the ctx set in the constructor. The classifier is looked up fresh on each call.
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		// The example carries the alpha2 read from the declaration and today's date as both onDate
		// and offDate, so only classifier rows active today can match.
		String alpha2 = (String)Util.get(currentInstance, prop+".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		// Only an exactly single classifier row valid today is applied. No match or several
		// matches leave the code and short name unset.
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		// Both values are read from the single matching classifier row.
		if (col.size() == 1) {
			// With exactly one row, both iterator() calls yield that same row.
			String code = (String)Util.get(col.iterator().next(), "code");
			String shortName = (String)Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, code, prop+".code");
			Util.set(currentInstance, shortName, prop+".short");
		}
	}
	/**
	 * The first AddGoodsMeasureDetails maps to quantity, the second to excise quantity and the
	 * third to due quantity. A count of 0 or above 3 falls back to the first map.
	 */
	private Map<String, Clazz> getMapByNumber() {
		// The count is raised in startElement before a measure's children are read, so it already
		// reflects the open measure here.
		switch (countAddGoodsMeasure) {
		case 1:
			return mapAddGoodsMeasure1;
		case 2: 
			return mapAddGoodsMeasure2;		
		case 3:
			return mapAddGoodsMeasure3;
		default:
			return mapAddGoodsMeasure1;
		}
	}
}
