/*
 * Reads a transit declaration XML document through SAX callbacks and writes its values onto a tree
 * of configurator instances rooted at the instance given to the constructor. startElement raises
 * boolean flags as container elements open and gives a fresh curBuf to the leaf elements that the
 * active section maps. For repeating sections it opens a child instance through getMappingSet,
 * which becomes currentInstance. endElement lowers the flags of the closing tag and calls
 * removeLast where a child was opened, then picks a Clazz from the static tables the remaining
 * flags select. It then converts the buffered text onto currentInstance and derives country and
 * currency codes. The flags, curBuf, mapAttr, haveAttribute and the accumulation buffers are
 * shared by both callbacks, so the handler depends on events arriving in document order.
 */
package com.torvaren.customs.activity.imports.xml.td;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HandlerForNewScheme extends Handler {

	/**
	 * The given instance becomes both decl and the first currentInstance and is added first to
	 * nodes, so every child later created by getMappingSet sits below it. It is stored at once.
	 * declarationDate is preset to the current date, and a csdo:EDocDateTime element in the
	 * document replaces it through mapDeclaration.
	 */
	public HandlerForNewScheme(Context ctx, Instance instance) {
		super(ctx, instance);
		decl = instance;
		currentInstance = instance;
		nodes.add(currentInstance);
		currentInstance.store();
		this.ctx = ctx;
		Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
	}

	/**
	 * Each is* flag mirrors whether the element of that name is open. startElement raises a flag
	 * only after choosing the buffer, and endElement lowers it before choosing the mapping, so a
	 * container tag's own start and end are judged in its parent's context. isDeclaration spans
	 * td:TransitDeclaration, and root fields are read only while no section flag is also raised.
	 */
	boolean isDeclaration;
	boolean isDeclarantAddress;
	boolean isDeclarantRegisterDocumentIdDetails;
	boolean isDeclarantIdCard;
	boolean isDeclarantIdCardAddress;
	/**
	 * Raised for ccdo:CommunicationDetails inside a party. In the declarant, consignor and
	 * consignee lookups it switches the mapping from the party's main or branch table to its
	 * contacts table, whose ids are relative to the contact child.
	 */
	boolean isContacts;
	// cacdo:TDGoodsShipmentDetails
	boolean isGoodsShipment;
	boolean isGoodsShipmentRegisterDocumentDetails;
	boolean isTransitDestination;
	boolean isTransitDestinationCustomsOffice;
	boolean isTransitDestinationRegisterDocumentIdDetails;
	boolean isTransitDestinationAddress;
	boolean isInvoiceValue;
	/**
	 * Set by getAttribute when at least one attribute of the starting element matched its table.
	 * endElement then writes the collected attribute values, drops mapAttr and lowers this flag,
	 * so at most one element's attributes are pending at a time. While it is raised, string
	 * targets skip the plain string path.
	 */
	boolean haveAttribute;
	boolean isSenderIdCardAddress;
	boolean isSenderAddress;
	boolean isSenderIdCard;
	boolean isRecipientIdCardAddress;
	boolean isRecipientAddress;
	boolean isRecipientIdCard;
	boolean isCarrierIdCardAddress;
	boolean isCarrierAddress;
	boolean isCarrierIdCard;
	/**
	 * Raised in startElement for a tag in mapCustomCost that appears in the goods shipment outside
	 * a goods item. endElement lowers it right after it picks mapCustomCost, so it covers just
	 * that one element.
	 */
	boolean isCustomCost;
	// cacdo:TransportMeansItemDetails
	boolean isTransportMeans;
	boolean isTransitTerminationCustomsOffice;
	// cacdo:TranshipmentDetails
	boolean isTranshipment;
	// cacdo:TranshipmentTransportMeansDetails
	boolean isTranshipmentTransportMeansDetails;
	boolean transportMeansIsUsed;
	// cacdo:TransitTerminationDetails
	boolean isTransitTermination;
	// cacdo:DeclarationConsignmentDetails
	boolean isDeclarationConsignment;
	// cacdo:TransitGoodsItemDetails
	boolean isDeclarationGoodsItem;
	// cacdo:CustomsIdentificationDetails
	boolean isIdentificationDetails;
	// cacdo:GoodsMeasureDetails
	boolean isGoodsMeasure;
	// cacdo:AddGoodsMeasureDetails
	boolean isAddGoodsMeasure;
	/**
	 * Counts cacdo:AddGoodsMeasureDetails blocks within the current goods item. It is reset to 0
	 * when cacdo:TransitGoodsItemDetails opens and incremented as each block opens, so
	 * getMapByNumber maps the first, second and third block to the quantity, excise and due
	 * fields.
	 */
	short countAddGoodsMeasure=0;
	//cacdo:GoodsTraceabilityMeasureDetails
	boolean isGoodsTraceabilityMeasure;
	// cacdo:ContainerListDetails
	boolean isContainerList;
	// cacdo:PackagePalletDetails
	boolean isPackagePallet;
	// cacdo:TDPrecedingDocDetails
	boolean isPrecedingDoc;
	// cacdo:CustomsDocIdDetails
	boolean isPrecedingDocCustomDocIdDetails;
	//cacdo:TIRIdDetails
	boolean isPrecedingTirDetails;
	// cacdo:TDPresentedDocDetails
	boolean isPresentedDoc;
	// cacdo:DocumentPresentingDetails
	boolean isPresentedDocDetails;
	// cacdo:CustomsDocIdDetails
	boolean isPresentedCustomsDocIdDetails;
	//cacdo:DTMDocDetails
	boolean isPresentedDTMDocDetails;
	// cacdo:TIRIdDetails
	boolean isPresentedTirDetails;
	// cacdo:TransitGuaranteeDetails
	boolean isTransitGuarantee;
	// cacdo:GuaranteeCustomsDocIdDetails
	boolean isGuaranteeCustomsDocIdDetails;
	// cacdo:GuaranteeCertificateIdDetails
	boolean isGuaranteeCertificateIdDetails;
	// cacdo:TransitGuaranteeDocDetails
	boolean isTransitGuaranteeDocDetails;
	// cacdo:CarrierRepresentativeDetails
	boolean isCarrierRepresentative;
	boolean isCarrierCommunication;
	//cacdo:SealDetails
	boolean isSeal;
	// cacdo:SignatoryRepresentativeDetails
	boolean isSignatoryRepresentative;
	// cacdo:SignatoryPersonV2Details
	boolean isSignatoryPerson;
	// cacdo:SigningDetails
	boolean isSigning;
	// ccdo:CommunicationDetails
	boolean isSigningCommunication;
	// cacdo:PowerOfAttorneyDetails
	boolean isPowerOfAttorney;
	// cacdo:RailwayStampDetails
	boolean isRailwayStamp;
	// cacdo:RegisterDocumentIdDetails of the consignor / consignee
	boolean  isUeoSender;
	/**
	 * Together with isUeoSender, marks cacdo:RegisterDocumentIdDetails inside the consignor or
	 * consignee. While raised, that party's fields go to mapSenderUEO or mapRecipientUEO; the
	 * address check is tested before it and the ID card check after it.
	 */
	boolean  isUeoRecipient;
	//cacdo:TransportDocumentDetails
	boolean isTransportDocument;
	boolean isCustomsDocIdDetails;

	/**
	 * Collects every csdo:SealId seen by this handler, each followed by a comma, and becomes the
	 * value written to sealNumber. After seals X and Y the stored text is X,Y, with the trailing
	 * comma.
	 */
	StringBuffer sealDetails = new StringBuffer("");
	/**
	 * Builds the preceding document number from csdo:CustomsOfficeCode, the creation date as
	 * DDMMYY and casdo:CustomsDocumentId, joined by slashes. When cacdo:CustomsDocIdDetails closes
	 * it is replaced by an empty buffer, so the next preceding document starts afresh.
	 */
	StringBuffer customsDocIdDetailsBuffer = new StringBuffer("");
	/**
	 * Joins casdo:TIRSeriesId and casdo:TIRId with no separator into tirRegNumber of the preceding
	 * document; series AB and number 123 end as AB123. It is emptied when cacdo:TIRIdDetails
	 * closes.
	 */
	StringBuffer precedingTirDetailsBuffer = new StringBuffer("");
	/**
	 * The presented-document buffers work like the preceding-document ones. The customs and DTM
	 * buffers form office/DDMMYY/id, the TIR buffer joins series and number, and each is replaced
	 * when its own detail element closes.
	 */
	StringBuffer presentedDocIdDetailsBuffer = new StringBuffer("");
	StringBuffer presentedDTMDocDetailsBuffer = new StringBuffer("");
	StringBuffer presentedTirDetailsBuffer = new StringBuffer("");
	/**
	 * Joins every casdo:CustomsIdentificationMeansId of one cacdo:CustomsIdentificationDetails
	 * block with commas. startElement replaces it when the block opens, and endElement trims the
	 * final comma before writing sealNumber, so ids A and B give A,B.
	 */
	StringBuffer identificationIdBuffer = new StringBuffer("");

	/**
	 * Attribute values captured when an element starts, keyed by the Clazz of the target property.
	 * getAttribute fills it, and endElement writes it only while haveAttribute is raised.
	 */
	Map<Clazz, StringBuffer> mapAttr;
	/**
	 * Names the collection in which the next ccdo:CommunicationDetails child is created. Each
	 * party start sets its own list, a branch switches to the branch list, and communication
	 * outside a party switches to the filler list.
	 */
	String contactListName;

	/**
	 * Handles each start tag in two phases. First, judged by the flags of the enclosing elements,
	 * it gives the tag a fresh curBuf when the active section's table has it as a key; transport
	 * means, transhipment and some guarantee and signing blocks give one to every tag. Amount tags
	 * also have their attributes captured into mapAttr. Second, it raises the flag for the tag
	 * itself and opens a child instance for repeating sections. Tags are compared by qualified
	 * name, so a document must use exactly these prefixes.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
		// Root-level elements: tags are looked up in mapDeclaration and mapDeclarationConsignment
		// only when no section is open. The transit termination checks below belong to the else of
		// the consignment check, not of the declaration check.
		if(isDeclaration && !isDeclarant && !isGoodsShipment && !isSignatoryRepresentative && !isSignatoryPerson &&
				!isCarrier && !isSeal && !isRailwayStamp && !isIdentificationDetails && !isTransportMeans && !isTranshipment && !isTransitGuarantee) {
			if(mapDeclaration.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
			if(mapDeclarationConsignment.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if(isTransitTermination) {
				if(mapTransitTermination.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(isTransitTerminationCustomsOffice) {
					if(mapTransitTerminationCustomsOffice.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				}
			}
		} else if(isTransportMeans) {
			// Inside a transport means item every tag, containers included, receives a new buffer.
			// endElement then keeps only the tags found in mapTransportMeans.
			curBuf = new StringBuffer();
		} else if(isTranshipment) {
			curBuf = new StringBuffer();
			if(isTranshipmentTransportMeansDetails) {
				curBuf = new StringBuffer();
			}

		} else if(isDeclarant) {
			// Any of the declarant tables may claim the tag here. Which table's Clazz is used is
			// decided only at the end tag, from the address, registration, ID card, branch and
			// contacts flags.
			if(mapDeclarant.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if(mapDeclarantIdCard.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if(mapDeclarantAddress.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if(mapDeclarantIdCardAddress.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if(mapDeclarantBranch.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if(mapDeclarantContacts.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if(mapDeclarantRegisterDocumentIdDetails.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if(isGoodsShipment) {
			// The register-document check stands on its own and may allocate in addition to the
			// chain that follows. That chain gives precedence to transit destination, transport
			// document, total amount, consignor, consignee, customs cost, consignment and goods
			// item, and only then to the shipment table.
			if(isGoodsShipmentRegisterDocumentDetails && mapGoodsShipmentRegisterDocumentDetails.containsKey(qualifiedName)){
				curBuf = new StringBuffer();
			}
			if(isTransitDestination) {
				// Within a transit destination the customs office, register document and address
				// blocks take their tags from their own tables, and the destination table serves
				// only tags outside these blocks.
				if(isTransitDestinationCustomsOffice) {
					if(mapTransitDestinationCustomsOffice.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if(isTransitDestinationRegisterDocumentIdDetails) {
					if(mapTransitDestinationRegisterDocumentIdDetails.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if(isTransitDestinationAddress) {
					if(mapTransitDestinationAddress.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else if(mapTransitDestination.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
				}
			} else if(isTransportDocument) {
				if(mapTransportDocument.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if(qualifiedName.equals("casdo:TotalAmount")) {
				if(mapInvoiceValue.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapInvoiceValue, qualifiedName);
				}
			} else if(isSender) {
				// Consignor tags follow the same scheme as the declarant's, with an extra UEO
				// table for the consignor's registration document. The consignee block below
				// mirrors it.
				if(mapSender.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(mapSenderIdCard.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(mapSenderAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(mapSenderIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(mapSenderBranch.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(mapSenderContacts.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderUEO.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if(isRecipient) {
				if(mapRecipient.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(mapRecipientIdCard.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(mapRecipientAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(mapRecipientIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(mapRecipientBranch.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(mapRecipientContacts.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipientUEO.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if(mapCustomCost.containsKey(qualifiedName) && !isDeclarationGoodsItem) {
				// A customs value outside a goods item counts as the shipment's customs cost. The
				// tag gets a buffer, its currencyCode attribute is matched by bare name through
				// the two-argument getAttribute, and isCustomCost tells endElement to use
				// mapCustomCost for this element.
				if(mapCustomCost.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapCustomCost);
					isCustomCost = true;
				}
			} else if(isDeclarationConsignment) {
				// Inside the consignment the consignment table wins. Otherwise the transhipment
				// table is tried and then the transit termination tables.
				if(mapDeclarationConsignment.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if(isTranshipment){
					if(mapTranshipment.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if(isTransitTermination) {
					if(mapTransitTermination.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if(isTransitTerminationCustomsOffice) {
						if(mapTransitTerminationCustomsOffice.containsKey(qualifiedName))
							curBuf = new StringBuffer();
					}
				}
			} else if(isDeclarationGoodsItem) {
				// Goods item tags try the item table first, with attributes such as currencyCode
				// read by bare name. A casdo:GoodsMeasure outside additional and traceability
				// blocks uses mapGoodsMeasure, and inside an additional block the table comes from
				// getMapByNumber. Traceability, container, package, preceding and presented
				// document tables follow.
				if(mapDeclarationGoodsItem.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapDeclarationGoodsItem);
				} else if(mapGoodsMeasure.containsKey(qualifiedName) && !isAddGoodsMeasure && !isGoodsTraceabilityMeasure) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapGoodsMeasure);
				} else if (isAddGoodsMeasure && getMapByNumber().containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, getMapByNumber());
				} else if (isGoodsTraceabilityMeasure && (mapGoodsTraceabilityMeasure.containsKey(qualifiedName))) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapGoodsTraceabilityMeasure);
				} else if(isContainerList) {
					if(mapContainerList.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if(isPackagePallet) {
					if(mapPackagePalletDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if(isPrecedingDoc) {
					// The TIR and customs-document details are checked before the plain
					// preceding-document table, because names such as csdo:DocCreationDate occur
					// in several of these tables.
					if(isPrecedingTirDetails) {
						if(mapPrecedingTirDetails.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						}
					} else if(isPrecedingDocCustomDocIdDetails) {
						if(mapPrecedingDocCumtomsDocIdDetails.containsKey(qualifiedName)){
							curBuf = new StringBuffer();
						}
					} else if(mapPrecedingDoc.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if(isPresentedDoc) {
					if(isPresentedDocDetails) {
						if(isPresentedCustomsDocIdDetails) {
							if(mapPresentedDocDetailsCustomsDocIdDetails.containsKey(qualifiedName)){
								curBuf = new StringBuffer();
							}
						} else if( isPresentedDTMDocDetails){
							// A DTM detail tag may belong to either DTM table; the second table
							// holds only the transport mode code.
							if(mapPresentedDTMDocDetails.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else if (mapPresentedDTMDocDetails2.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							}
						} else if(mapPresentedTirDetails.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						} else if(mapPresentedDocDetails.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						}
					} else if(mapPresentedDoc.containsKey(qualifiedName)){
						curBuf = new StringBuffer();
					}
				}
			} else if(mapGoodsShipment.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if(isIdentificationDetails) {
			if(mapIdentitifcationDetails.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if(isCarrier) {
			// Both carrier tables are searched whichever block is open, representative first.
			// endElement decides between them with isCarrierRepresentative.
			if(mapCarrierRepresentative.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if(mapCarrier.containsKey(qualifiedName)){
				curBuf = new StringBuffer();
			}
		} else if( isSeal) {
			if(mapSeal.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if( isTransitGuarantee) {
			
			// casdo:GuaranteeAmount has its attributes read as element@attribute before any buffer
			// is chosen, so a currencyCode attribute fills currency.alpha3 through
			// mapTransitGuaranteeDocDetails.
			if( qualifiedName.equals( "casdo:GuaranteeAmount")) {
				mapAttr = getAttribute(atts, mapTransitGuaranteeDocDetails, qualifiedName);
			}
			
			if(mapTransitGuarantee.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
			// Inside any of the three guarantee detail blocks every tag receives a buffer, not
			// only those the tables list.
			if( isTransitGuaranteeDocDetails){
				curBuf = new StringBuffer();
			}
			if( isGuaranteeCustomsDocIdDetails){
				curBuf = new StringBuffer();
			}
			if( isGuaranteeCertificateIdDetails){
				curBuf = new StringBuffer();
			}
		} else if(isSignatoryRepresentative){
			if(mapSignatoryRepresentative.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if(isSignatoryPerson) {
			// The signatory person table is tried first. Failing that, any tag inside signing, its
			// communication block or a power of attorney gets a buffer.
			if(mapSignatoryPerson.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if(isSigning && !isSigningCommunication) {
				curBuf = new StringBuffer();
			} else if(isSigningCommunication){
				curBuf = new StringBuffer();
			} else if(isPowerOfAttorney){
				curBuf = new StringBuffer();
			}
		} else if(isRailwayStamp) {
			if(mapRailwayStamp.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		}
		// From here the tag's own flag is raised. Because this runs after the buffer choice above,
		// a container tag never takes a buffer from the table of the section it opens.
		if( qualifiedName.equals( "td:TransitDeclaration")) {
			isDeclaration = true;
		}
		if( qualifiedName.equals( "cacdo:DeclarantDetails")) {
			isDeclarant = true;
			contactListName = "TDContactListDeclarant";
		}
		if( qualifiedName.equals("cacdo:TDGoodsShipmentDetails")) {
			isGoodsShipment = true;
			// The goods shipment opens a wareConsignment child that stays currentInstance until
			// its end tag. Its own fields are written there, and nested sections open further
			// children below it.
			getMappingSet("wareConsignment");
		}
		if( qualifiedName.equals( "cacdo:TransportMeansItemDetails")) { 
			isTransportMeans = true;
			getMappingSet("TDDATransportMeans");		
		} 
		if(qualifiedName.equals("cacdo:TranshipmentDetails")) {
			isTranshipment = true;
			getMappingSet("TDReloadTransport");
		}
		if(qualifiedName.equals( "cacdo:TranshipmentTransportMeansDetails")){
			isTranshipmentTransportMeansDetails = true;
			getMappingSet("TDReloadTransportMeans");
		}
		// Raised only inside the declarant; the same tag elsewhere is handled by the destination,
		// shipment or UEO branches.
		if( isDeclarant &&  qualifiedName.equals( "cacdo:RegisterDocumentIdDetails")) {
			isDeclarantRegisterDocumentIdDetails = true;
		}
		
		// Tags inside a declarant, consignor, consignee, or carrier outside its representative go
		// to the else branch, which only raises sub-element flags of that party. Every other tag
		// goes through the section-opening chain here, including those inside a carrier
		// representative.
		if( !isDeclarant && !isSender && !isRecipient && (!isCarrier || isCarrierRepresentative)) {
			if(isGoodsShipment) {
				// Transit-destination sub-elements are tested before the general ones.
				// ccdo:CustomsOfficeDetails or cacdo:RegisterDocumentIdDetails inside a
				// destination therefore raise the destination flags, not the termination or
				// shipment flags.
				if( qualifiedName.equals( "cacdo:TransportDocumentDetails")) {
					isTransportDocument = true;
				} else if( isTransitDestination && qualifiedName.equals( "ccdo:CustomsOfficeDetails")) {
					isTransitDestinationCustomsOffice = true;
				} else if( isTransitDestination && qualifiedName.equals( "cacdo:RegisterDocumentIdDetails")) {
					isTransitDestinationRegisterDocumentIdDetails = true;
				} else if( isTransitDestination && qualifiedName.equals( "ccdo:SubjectAddressDetails")) {
					isTransitDestinationAddress = true;
				} else if( qualifiedName.equals( "cacdo:TransitDestinationDetails")) {
					isTransitDestination = true;
				} else if( qualifiedName.equals( "cacdo:RegisterDocumentIdDetails")) {
					isGoodsShipmentRegisterDocumentDetails = true;
				} else if( qualifiedName.equals( "casdo:TotalAmount")) {
					isInvoiceValue = true;
				} else if( qualifiedName.equals( "cacdo:ConsignorDetails")) {
					isSender = true;
					contactListName = "TDContactListSender";
				} else if( qualifiedName.equals( "cacdo:ConsigneeDetails")) {
					isRecipient = true;
					contactListName = "TDContactListRecipient";
				} else if( qualifiedName.equals( "cacdo:DeclarationConsignmentDetails")) {
					isDeclarationConsignment = true;
				} else if(isTranshipment && qualifiedName.equals("casdo:ContainerId")) {
					getMappingSet("TDReloadContainerNumber");
				} else if( qualifiedName.equals( "cacdo:TransitTerminationDetails")) {
					isTransitTermination = true;
				} else if( isTransitTermination && qualifiedName.equals( "ccdo:CustomsOfficeDetails")) {
					isTransitTerminationCustomsOffice = true;
				} else if(qualifiedName.equals("cacdo:TransitGoodsItemDetails")){
					// Each goods item creates a child in the wares collection of the instance
					// reached through declaration (see getMappingSet).
					// SupplementaryGoodsQuantityCount is pre-incremented into wareIndex, so the
					// first item gets 1, and the additional-measure counter is reset for the new
					// item.
					isDeclarationGoodsItem = true;
					getMappingSet("wares");
					set(Short.class, Integer.toString(++SupplementaryGoodsQuantityCount), "wareIndex");
					countAddGoodsMeasure = 0;
				} else if( qualifiedName.equals( "cacdo:GoodsMeasureDetails")) {
					isGoodsMeasure = true;
				} else if( qualifiedName.equals( "cacdo:AddGoodsMeasureDetails")) {
					isAddGoodsMeasure = true;
					// The counter is raised as the block opens, so it already names the current
					// block while the block's children are read.
					countAddGoodsMeasure++;
				} else if (qualifiedName.equals( "cacdo:GoodsTraceabilityMeasureDetails")) {
					isGoodsTraceabilityMeasure = true;
				} else if( qualifiedName.equals( "cacdo:ContainerListDetails")) {
					isContainerList = true;
					getMappingSet("TDContainerNumber");
				} else if( qualifiedName.equals( "cacdo:PackagePalletDetails")) {
					isPackagePallet = true;
					getMappingSet("TDPackagePalletDetails");
				} else if( qualifiedName.equals( "cacdo:TDPrecedingDocDetails")) {
					isPrecedingDoc = true;
					getMappingSet("TDPrecedingDocument");
				} else if( isPrecedingDoc &&  qualifiedName.equals( "cacdo:CustomsDocIdDetails")) {
					isPrecedingDocCustomDocIdDetails = true;
				} else if( isPrecedingDoc && qualifiedName.equals("cacdo:TIRIdDetails")){
					isPrecedingTirDetails = true;
				} else if( qualifiedName.equals( "cacdo:TDPresentedDocDetails")) {
					isPresentedDoc = true;
					getMappingSet("TDPresentedDocument");
				} else if( qualifiedName.equals( "cacdo:DocumentPresentingDetails")) {
					isPresentedDocDetails = true;
				} else if( isPresentedDocDetails && qualifiedName.equals( "cacdo:CustomsDocIdDetails")) {
					isPresentedCustomsDocIdDetails = true;
				} else if(isPresentedDocDetails && qualifiedName.equals("cacdo:DTMDocDetails")){
					isPresentedDTMDocDetails = true;
				}
				else if(isPresentedDocDetails && qualifiedName.equals("cacdo:TIRIdDetails")){
					isPresentedTirDetails = true;
				}
				else if( isPrecedingDoc &&  qualifiedName.equals( "cacdo:CustomsDocIdDetails")) {
					isCustomsDocIdDetails = true;
				}
			} else if(qualifiedName.equals( "cacdo:CustomsIdentificationDetails")) { 
				// A new identification block starts with an empty id buffer and its own
				// TDCustomsIdentificationMeans child, so ids of earlier blocks are not carried
				// over.
				isIdentificationDetails = true;
				identificationIdBuffer = new StringBuffer();
				getMappingSet("TDCustomsIdentificationMeans");	
			} else if(qualifiedName.equals( "cacdo:CarrierDetails")) {
				isCarrier = true;
				getMappingSet("TDCarrierDetails");
			} else if( qualifiedName.equals("cacdo:SealDetails")) {
				isSeal = true;
			} else if( qualifiedName.equals("cacdo:TransitGuaranteeDetails")) {
				isTransitGuarantee = true;
				getMappingSet("TDGuarantee");
			} else if(qualifiedName.equals("cacdo:GuaranteeCustomsDocIdDetails")) {
				isGuaranteeCustomsDocIdDetails = true;
			} else if(qualifiedName.equals("cacdo:GuaranteeCertificateIdDetails")){
				isGuaranteeCertificateIdDetails = true;
			} else if( qualifiedName.equals("cacdo:TransitGuaranteeDocDetails")){
				getMappingSet("TDGuaranteeDetails");
				isTransitGuaranteeDocDetails =true;
			} else if( qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")){
				isSignatoryRepresentative = true;
			} else if( qualifiedName.equals("cacdo:SignatoryPersonV2Details")){
				isSignatoryPerson = true;
			} else if( qualifiedName.equals("cacdo:SigningDetails")){
				isSigning = true;
			} else if(qualifiedName.equals("ccdo:CommunicationDetails")){
				// Communication details outside a party belong to the signing filler. The list
				// name switches to the filler list and a child is opened in it, which endElement
				// leaves when this tag closes.
				isSigningCommunication = true;
				contactListName = "TDContactListFiller";
				getMappingSet(contactListName);
			} else if(qualifiedName.equals("cacdo:PowerOfAttorneyDetails")){
				isPowerOfAttorney = true;
			} else if(qualifiedName.equals("cacdo:RailwayStampDetails")){
				isRailwayStamp = true;
			}
		} else {
			// The carrier representative opens a TDDriverDetails child. Once its flag is raised,
			// the tags inside it pass the test above and go through the section chain instead of
			// this party branch.
			if(qualifiedName.equals( "cacdo:CarrierRepresentativeDetails")) {
				isCarrierRepresentative = true;
				getMappingSet("TDDriverDetails");
			}
			if(qualifiedName.equals( "csdo:SubjectName")) {
					if(isDeclarant) {
						isDeclarantIdCardAddress = true;
					} else if(isSender) {
						isSenderIdCardAddress = true;
					} else if(isRecipient) {
						isRecipientIdCardAddress = true;
					} else if(isCarrier) {
						isCarrierIdCardAddress = true;
					}
			}
			
			// Only the flags set from csdo:SubjectBriefName are tested later. A party with a brief
			// name reads its address through the organization address table, and one without it
			// reads the ID-card address table.
			if(qualifiedName.equals( "csdo:SubjectBriefName")) {
				if(isDeclarant) {
					isDeclarantAddress = true;
				} else if(isSender) {
					isSenderAddress = true;
				} else if(isRecipient) {
					isRecipientAddress = true;
				} else if(isCarrier) {
					isCarrierAddress = true;
				}
			}
		
			
			if(qualifiedName.equals( "ccdo:IdentityDocV3Details")) {
				if(isDeclarant) {
					isDeclarantIdCard = true;
				} else if(isSender) {
					isSenderIdCard = true;
				} else if(isRecipient) {
					isRecipientIdCard = true;
				} else if(isCarrier) {
					isCarrierIdCard = true;
				}
			}
			// An address inside a branch is not flagged as an address, so its fields fall to the
			// branch table, which holds the same address keys.
			if( qualifiedName.equals( "ccdo:SubjectAddressDetails")) {
				if( isDeclarant || isSender || isRecipient || isCarrier) {
					if( !isBranch) {
						isAddress = true;
					}
				}
			}

			if (isSender && qualifiedName.equals( "cacdo:RegisterDocumentIdDetails")) {
				isUeoSender = true;
			}
			if (isRecipient && qualifiedName.equals( "cacdo:RegisterDocumentIdDetails")) {
				isUeoRecipient = true;
			}

			if( qualifiedName.equals( "cacdo:SubjectBranchDetails")) {
				if( isDeclarant || isSender || isRecipient) {
					isBranch = true;
				}
			}
			// A party's communication details become a child in that party's contact list. For a
			// branch, the list name switches to the branch list before the child is created.
			if( qualifiedName.equals( "ccdo:CommunicationDetails")) {
				isContacts = true;
				if( this.isBranch) {
					if( isDeclarant) {
						contactListName = "TDContactListBranchDeclarant";
					} else if( this.isSender) {
						contactListName = "TDContactListBranchSender";
					} else if( this.isRecipient) {
						contactListName = "TDContactListBranchRecipient";
					}
				}
				getMappingSet(contactListName);
			}
		}
	}

	/**
	 * Mirrors startElement in three steps. It lowers the closing tag's flag and, where
	 * startElement opened a child, finishes derived codes and calls removeLast. It then picks a
	 * Clazz from the tables the remaining flags select and converts curBuf into the target
	 * property. Finally it derives country and currency codes for a few tags and stores
	 * currentInstance after every end tag.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		Clazz clazz = null;

		 if(qualifiedName.equals("td:TransitDeclaration")) {
			isDeclaration = false;

			//stamp device
			String stampDeviceId = (String)Util.get(currentInstance, "stampDeviceId");
			if(stampDeviceId != null) {
				stampDeviceId = stampDeviceId.substring(0, stampDeviceId.length() - 1);
			}
			Util.set(currentInstance, stampDeviceId, "stampDeviceId");

		} else if( qualifiedName.equals( "cacdo:TransportMeansItemDetails")) {
			// Closes the child opened for this transport means item; nationality codes are derived
			// at the end of csdo:TransportMeansRegId.
			removeLast();
			isTransportMeans = false;
		} else if( qualifiedName.equals( "cacdo:TranshipmentDetails")) {
			isTranshipment = false;
			removeLast();
		} else if(qualifiedName.equals("cacdo:TranshipmentTransportMeansDetails")) {
			setCountryDigitCode("transportMeansNationality");
			isTranshipmentTransportMeansDetails = false;
			removeLast();
		} else if( !isDeclarant && !isSender && !isRecipient && !isCarrier) {
			if( qualifiedName.equals( "cacdo:CustomsIdentificationDetails")) {
				isIdentificationDetails = false;
				// Trims the separator after the last id: ids A and B were collected as A,B, and
				// end as A,B. An empty buffer is written as an empty sealNumber.
				if(identificationIdBuffer.length()>0){
					identificationIdBuffer.deleteCharAt(identificationIdBuffer.length()-1);
				}
				set(identificationIdBuffer.toString(),"sealNumber");
				removeLast();
			} else if(isGoodsShipment) {
				// The consignment child is stored, and its country codes are derived from the
				// alpha2 values read during the shipment while it is still currentInstance.
				// removeLast comes last so that these lookups hit the child, not the declaration.
				if(qualifiedName.equals( "cacdo:TDGoodsShipmentDetails")) {
					isGoodsShipment = false;
					currentInstance.store();
					setCountryDigitCodeShortName("senderUnifiedCountry");
					setCountryDigitCodeShortName("recipientUnifiedCountry");
					setCountryDigitCodeShortName("senderOrgRegCountryCode");
					setCountryDigitCodeShortName("senderOrgBranchCountry");
					setCountryDigitCodeShortName("senderIdCardRegCountry");
					setCountryDigitCodeShortName("recipientOrgRegCountryCode");
					setCountryDigitCodeShortName("recipientOrgBranchCountry");
					setCountryDigitCodeShortName("recipientIdCardRegCountry");
					setCountryDigitCodeShortName("departureCountry");
					setCountryDigitCodeShortName("destinationCountry");
					setCountryDigitCode("declarantRegistrationCountry");
					removeLast();
				} else if (qualifiedName.equals( "cacdo:TransportDocumentDetails")) {
					isTransportDocument = false;
				} else if(qualifiedName.equals( "cacdo:TransitDestinationDetails")) {
					isTransitDestination = false;
				} else if( isTransitDestination && qualifiedName.equals( "ccdo:CustomsOfficeDetails")) {
					isTransitDestinationCustomsOffice = false;
				} else if( isTransitDestination && qualifiedName.equals( "cacdo:RegisterDocumentIdDetails")) {
					isTransitDestinationRegisterDocumentIdDetails = false;
					// The registration country read inside the destination is turned into its
					// numeric code as soon as the block closes.
					setCountryDigitCode("declarantRegistrationCountry");
				} else if( isTransitDestination && qualifiedName.equals( "ccdo:SubjectAddressDetails")) {
					isTransitDestinationAddress = false;
					setCountryDigitCode("deliveryOperatorCountry");
				} else if( qualifiedName.equals( "cacdo:RegisterDocumentIdDetails")) {
					isGoodsShipmentRegisterDocumentDetails = false;
				} else if(qualifiedName.equals("casdo:TotalAmount")) {
					isInvoiceValue = false;
				} else if( qualifiedName.equals( "cacdo:DeclarationConsignmentDetails")) {
					isDeclarationConsignment = false;
				} else if( isTransitTermination && qualifiedName.equals( "ccdo:CustomsOfficeDetails")) {
					isTransitTerminationCustomsOffice = false;
				} else if( qualifiedName.equals( "cacdo:TransitTerminationDetails")) { 
					isTransitTermination = false;
				} else if( qualifiedName.equals( "cacdo:TransitGoodsItemDetails")) {
					// Unit and currency codes are derived while the ware child is still current,
					// and only then is it left.
					isDeclarationGoodsItem = false;
					setMeasureUnitLetter("unitAdd");
					setCurrencyDigitCode("currency");
					removeLast();
				} else if( qualifiedName.equals( "cacdo:GoodsMeasureDetails")) {
					isGoodsMeasure = false;
				} else if( qualifiedName.equals( "cacdo:AddGoodsMeasureDetails")) {
					isAddGoodsMeasure =false;
				}  else if(qualifiedName.equals( "cacdo:GoodsTraceabilityMeasureDetails")) {
					isGoodsTraceabilityMeasure = false;
				} else if( qualifiedName.equals( "cacdo:ContainerListDetails")) {
					isContainerList = false;
					removeLast();
				} else if( qualifiedName.equals("cacdo:PackagePalletDetails")) {
					isPackagePallet = false;
					removeLast();
				} else if( isPrecedingDoc && qualifiedName.equals( "cacdo:CustomsDocIdDetails")) {
					// Replacing the buffer keeps the next preceding document's number from
					// starting with this one's parts.
					isPrecedingDocCustomDocIdDetails = false;
					customsDocIdDetailsBuffer = new StringBuffer();
				}  else if( isPrecedingDoc && qualifiedName.equals( "cacdo:TIRIdDetails")){
					isPrecedingTirDetails = false;
					precedingTirDetailsBuffer = new StringBuffer();
				} else if( qualifiedName.equals( "cacdo:TDPrecedingDocDetails")) {
					isPrecedingDoc = false;
					removeLast();
				} else if( qualifiedName.equals( "cacdo:TDPresentedDocDetails")) {
					isPresentedDoc = false;
					removeLast();
				} else if( qualifiedName.equals( "cacdo:DocumentPresentingDetails")) {
					isPresentedDocDetails = false;
				} else if( isPresentedDocDetails && qualifiedName.equals( "cacdo:CustomsDocIdDetails")) {
					isPresentedCustomsDocIdDetails = false;
					presentedDocIdDetailsBuffer = new StringBuffer();
				} else if( isPresentedDocDetails && qualifiedName.equals( "cacdo:DTMDocDetails")){
					isPresentedDTMDocDetails = false;
					presentedDTMDocDetailsBuffer = new StringBuffer();
				} else if( isPresentedDocDetails && qualifiedName.equals( "cacdo:TIRIdDetails")){
					isPresentedTirDetails = false;
					presentedTirDetailsBuffer = new StringBuffer();
				} else if( isPrecedingDoc && qualifiedName.equals( "cacdo:CustomsDocIdDetails")) {
					isCustomsDocIdDetails = false;
				}
			} else if( qualifiedName.equals("cacdo:SealDetails")) {
				isSeal = false;
			} else if( qualifiedName.equals("cacdo:TransitGuaranteeDetails")) {
				isTransitGuarantee = false;
				removeLast();
			} else if( qualifiedName.equals("cacdo:GuaranteeCustomsDocIdDetails")) {
				isGuaranteeCustomsDocIdDetails = false;
			} else if(qualifiedName.equals("cacdo:GuaranteeCertificateIdDetails")) {
				isGuaranteeCertificateIdDetails = false;
			} else if( qualifiedName.equals("cacdo:TransitGuaranteeDocDetails")){
				
				setCountryDigitCode("currency");
				removeLast();
				isTransitGuaranteeDocDetails = false;
				
			
			} else if( qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")){
				isSignatoryRepresentative = false;
			} else if( qualifiedName.equals("cacdo:SignatoryPersonV2Details")){
				isSignatoryPerson = false;
			} else if( qualifiedName.equals("cacdo:SigningDetails")){
				isSigning = false;
			} else if(qualifiedName.equals("ccdo:CommunicationDetails")){
				isSigningCommunication = false;
				removeLast();
			}  else if( qualifiedName.equals("cacdo:PowerOfAttorneyDetails")){
				isPowerOfAttorney = false;
			} else if( qualifiedName.equals("cacdo:RailwayStampDetails")){
				isRailwayStamp = false;
			}
		} else {
			// The representative's surname is copied to driverSurname2 on the instance reached
			// through declaration, and again one declaration level further up. Each copy happens
			// only if that property is still empty, so the first representative's surname is kept.
			if(qualifiedName.equals( "cacdo:CarrierRepresentativeDetails")) {
				isCarrierRepresentative = false;
				Instance carrierInstance = (Instance) Util.get(currentInstance, "declaration");
				String driverSurname = (String) Util.get(currentInstance, "surname");
				if (Util.get(carrierInstance, "driverSurname2") == null)
					Util.set(carrierInstance, driverSurname , "driverSurname2");
				Instance declaration = (Instance) Util.get(carrierInstance, "declaration");
				if (Util.get(declaration, "driverSurname2") == null)
					Util.set(declaration, driverSurname , "driverSurname2");
				removeLast();
			}
			// The declarant's registration country code is derived when its registration document
			// closes.
			if(isDeclarant && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")){
				isDeclarantRegisterDocumentIdDetails = false;
				setCountryDigitCode("declarantRegistrationCountry");
			}
			// One end tag lowers the ID card flags of all four parties, since only one party is
			// open at a time.
			if( qualifiedName.equals( "ccdo:IdentityDocV3Details")) {
				isDeclarantIdCard = false;
				isSenderIdCard = false;
				isRecipientIdCard = false;
				isCarrierIdCard = false;
			} else if( qualifiedName.equals( "ccdo:SubjectAddressDetails")) {
				isAddress = false;
			}  else if (isSender && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isUeoSender = false;
			} else if (isRecipient && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isUeoRecipient = false;
			} else if(qualifiedName.equals( "ccdo:CommunicationDetails")){
				isContacts = false;
				currentInstance.store();
				removeLast();
			} else if( qualifiedName.equals( "cacdo:SubjectBranchDetails")) {
				isBranch = false;
			} else if( qualifiedName.equals( "cacdo:DeclarantDetails") || qualifiedName.equals( "cacdo:ConsignorDetails") || qualifiedName.equals( "cacdo:ConsigneeDetails")) {
				isDeclarant = false;
				isSender = false;
				isRecipient = false;
			} else if( qualifiedName.equals( "cacdo:CarrierDetails")) {
				// The carrier's registration country code is derived while its TDCarrierDetails
				// child is still current, then the child is left.
				isCarrier = false;
				setCountryDigitCodeShortName("carrierOrgRegCountryCode");
				removeLast();
			}

		}

		// The lookup follows the same section precedence as startElement. A tag gets a value only
		// when the table consulted here contains it, and the closing tag's own flag is already
		// lowered.
		if(isDeclaration && !isDeclarant && !isGoodsShipment && !isSignatoryRepresentative && !isSignatoryPerson &&
				!isCarrier && !isSeal && !isRailwayStamp && !isIdentificationDetails && !isTransportMeans && !isTranshipment && !isTransitGuarantee) {
			clazz = mapDeclaration.get(qualifiedName);
		} else if(isTransportMeans){
			clazz = mapTransportMeans.get(qualifiedName);
		} else if(isTranshipment) {
			clazz = mapTranshipment.get(qualifiedName);
			if(isTranshipmentTransportMeansDetails)
				clazz = mapTransportMeans.get(qualifiedName);
		} else if(isDeclarant) {
			// Address wins over registration, ID card and branch, and contacts win inside both the
			// branch and the main declarant. For example, csdo:CityName in an address after a
			// brief name resolves through mapDeclarantAddress to declarant.city.
			if(isAddress) {
				clazz = isDeclarantAddress ? mapDeclarantAddress.get(qualifiedName) : mapDeclarantIdCardAddress.get(qualifiedName);
			} else if(isDeclarantRegisterDocumentIdDetails){
				clazz = mapDeclarantRegisterDocumentIdDetails.get(qualifiedName);
			} else if(isDeclarantIdCard) {
				clazz = mapDeclarantIdCard.get(qualifiedName);
			} else if(isBranch) {
				if(isContacts) {
					clazz = mapDeclarantContacts.get(qualifiedName);
				} else {
					clazz = mapDeclarantBranch.get(qualifiedName);
				}
			} else {
				if(isContacts) {
					clazz = mapDeclarantContacts.get(qualifiedName);
				} else {
					clazz = mapDeclarant.get(qualifiedName);
				}
			}
		} else if(isIdentificationDetails){
			clazz = mapIdentitifcationDetails.get(qualifiedName);
		} else if(isCarrier) {
			if(isCarrierRepresentative) {
				clazz = mapCarrierRepresentative.get(qualifiedName);
			} else {
				clazz = mapCarrier.get(qualifiedName);
			}
		} else if(isGoodsShipment) {
			if(isTransportDocument) {
				clazz = mapTransportDocument.get(qualifiedName);
			} else if(isTransitDestination) {
				if(isTransitDestinationCustomsOffice) {
					clazz = mapTransitTerminationCustomsOffice.get(qualifiedName);
				} else if(isTransitDestinationRegisterDocumentIdDetails) {
					clazz = mapTransitDestinationRegisterDocumentIdDetails.get(qualifiedName);
				} else if(isTransitDestinationAddress) {
					clazz = mapTransitDestinationAddress.get(qualifiedName);
				} else {
					clazz = mapTransitDestination.get(qualifiedName);
				}
			} else if(isGoodsShipmentRegisterDocumentDetails) {
				clazz = mapGoodsShipmentRegisterDocumentDetails.get(qualifiedName);
			} else if(qualifiedName.equals( "casdo:TotalAmount")) {
				clazz = mapInvoiceValue.get(qualifiedName);
			} else if(isSender) {
				if(isAddress) {
					clazz = isSenderAddress ? mapSenderAddress.get(qualifiedName) : mapSenderIdCardAddress.get(qualifiedName);
				}else if (isUeoSender) {
					clazz = mapSenderUEO.get(qualifiedName);
				} else if(isSenderIdCard) {
					clazz = mapSenderIdCard.get(qualifiedName);
				} else if(isBranch) {
					if(isContacts) {
						clazz = mapSenderContacts.get(qualifiedName);
					} else {
						clazz = mapSenderBranch.get(qualifiedName);
					}
				} else {
					if(isContacts) {
						clazz = mapSenderContacts.get(qualifiedName);
					} else {
						clazz = mapSender.get(qualifiedName);
					}
				}
			} else if(isRecipient) {
				if(isAddress) {
					clazz = isRecipientAddress ? mapRecipientAddress.get(qualifiedName) : mapRecipientIdCardAddress.get(qualifiedName);
				} else if (isUeoRecipient) {
					clazz = mapRecipientUEO.get(qualifiedName);
				} else if(isRecipientIdCard) {
					clazz = mapRecipientIdCard.get(qualifiedName);
				} else if(isBranch) {
					if(isContacts) {
						clazz = mapRecipientContacts.get(qualifiedName);
					} else {
						clazz = mapRecipientBranch.get(qualifiedName);
					}
				} else {
					if(isContacts) {
						clazz = mapRecipientContacts.get(qualifiedName);
					} else {
						clazz = mapRecipient.get(qualifiedName);
					}
				}
			} else if(isCustomCost) {
				// Lowered right after use, so the next tag in the shipment is no longer treated as
				// customs cost.
				clazz = mapCustomCost.get(qualifiedName);
				isCustomCost = false;
			} else if(isDeclarationConsignment) {
				// Later tables replace the earlier choice even when they lack the tag. Inside a
				// termination customs office, a tag missing from
				// mapTransitTerminationCustomsOffice therefore ends with a null Clazz and is not
				// written.
				clazz = mapDeclarationConsignment.get(qualifiedName);
				if(isTransitTermination) {
					clazz = mapTransitTermination.get(qualifiedName);
					if(isTransitTerminationCustomsOffice)
						clazz = mapTransitTerminationCustomsOffice.get(qualifiedName);
				}
			} else if(isDeclarationGoodsItem) {
				// The item table gives the default, and an open sub-block replaces it with its own
				// table, again even with null.
				clazz = mapDeclarationGoodsItem.get(qualifiedName);
				if(isGoodsMeasure) {
					clazz = mapGoodsMeasure.get(qualifiedName);
				} else if (isAddGoodsMeasure) {
					clazz = getMapByNumber().get(qualifiedName);
				} else if (isGoodsTraceabilityMeasure) {
					clazz = mapGoodsTraceabilityMeasure.get(qualifiedName);
				} else if(isContainerList) {
					clazz = mapContainerList.get(qualifiedName);
				} else if(isPackagePallet) {
					clazz = mapPackagePalletDetails.get(qualifiedName);
				} else if(isPrecedingDoc) {
					clazz = mapPrecedingDoc.get(qualifiedName);
					// Builds the customs document number. The office code is appended and curBuf
					// is pointed at the buffer, the date is appended as /DDMMYY while curBuf keeps
					// the raw date for the Date field, and the document id is appended as /id.
					// Office 1234, an input date and id 77 end as 1234/DDMMYY/77 in
					// precedingDocumentNumber.
					if(isPrecedingDocCustomDocIdDetails) {
						clazz = mapPrecedingDocCumtomsDocIdDetails.get(qualifiedName);
						if( "csdo:CustomsOfficeCode".equals(qualifiedName)){
							customsDocIdDetailsBuffer.append(curBuf.toString());
							curBuf = customsDocIdDetailsBuffer;
						} else if ("csdo:DocCreationDate".equals(qualifiedName)){
							customsDocIdDetailsBuffer.append("/").append(xmlDateToString(curBuf.toString()));
						} else if ("casdo:CustomsDocumentId".equals(qualifiedName)){
							customsDocIdDetailsBuffer.append("/").append(curBuf.toString());
							curBuf = customsDocIdDetailsBuffer;
						}
					} 
					// Both TIR parts map to tirRegNumber and share one buffer, so series AB is
					// stored first and then replaced by AB123 when number 123 arrives.
					if(isPrecedingTirDetails){
						clazz = mapPrecedingTirDetails.get(qualifiedName);
						if("casdo:TIRSeriesId".equals(qualifiedName)){
							precedingTirDetailsBuffer.append(curBuf.toString());
							curBuf = precedingTirDetailsBuffer;
						}  else if("casdo:TIRId".equals(qualifiedName)){
							precedingTirDetailsBuffer.append(curBuf.toString());
							curBuf = precedingTirDetailsBuffer;
						} 
					}
				} else if(isPresentedDoc) {
					if(isPresentedDocDetails) {
						if(isPresentedCustomsDocIdDetails) {
							clazz = mapPresentedDocDetailsCustomsDocIdDetails.get(qualifiedName);
							if( "csdo:CustomsOfficeCode".equals(qualifiedName)){
								presentedDocIdDetailsBuffer.append(curBuf.toString());
								curBuf = presentedDocIdDetailsBuffer;
							} else if ("csdo:DocCreationDate".equals(qualifiedName)){
								presentedDocIdDetailsBuffer.append("/").append(xmlDateToString(curBuf.toString()));
							} else if ("casdo:CustomsDocumentId".equals(qualifiedName)){
								presentedDocIdDetailsBuffer.append("/").append(curBuf.toString());
								curBuf = presentedDocIdDetailsBuffer;
							} 
						} else if(isPresentedDTMDocDetails) {
							// The DTM tables use the same office/DDMMYY/id assembly as the customs
							// document above, with the result in transportDocRegNumber. Tags
							// outside the first table use the transport mode table.
							if(mapPresentedDTMDocDetails.containsKey(qualifiedName)) {
								clazz = mapPresentedDTMDocDetails.get(qualifiedName);
								if( "csdo:CustomsOfficeCode".equals(qualifiedName)){
									presentedDTMDocDetailsBuffer.append(curBuf.toString());
									curBuf = presentedDTMDocDetailsBuffer;
								} else if ("csdo:DocCreationDate".equals(qualifiedName)){
									presentedDTMDocDetailsBuffer.append("/").append(xmlDateToString(curBuf.toString()));
								} else if ("casdo:CustomsDocumentId".equals(qualifiedName)){
									presentedDTMDocDetailsBuffer.append("/").append(curBuf.toString());
									curBuf = presentedDTMDocDetailsBuffer;
								}
							} else {
								clazz = mapPresentedDTMDocDetails2.get(qualifiedName);
							}
						} else if(isPresentedTirDetails) {
							clazz = mapPresentedTirDetails.get(qualifiedName);
							if( "casdo:TIRSeriesId".equals(qualifiedName)){
								presentedTirDetailsBuffer.append(curBuf.toString());
								curBuf = presentedTirDetailsBuffer;
							} else if("casdo:TIRId".equals(qualifiedName)){
								presentedTirDetailsBuffer.append(curBuf.toString());
								curBuf = presentedTirDetailsBuffer;
							}
						} else {
							clazz = mapPresentedDocDetails.get(qualifiedName);
						}
					} else {
						clazz = mapPresentedDoc.get(qualifiedName);
					}
				}
			} else {
				clazz = mapGoodsShipment.get(qualifiedName);
			}
		} else if(isSeal) {
			clazz = mapSeal.get(qualifiedName);
			// Every seal id is appended to sealDetails with a comma, and that shared buffer is
			// what gets written, so sealNumber lists all seals so far.
			if( "csdo:SealId".equals(qualifiedName)){
				sealDetails.append(curBuf.toString()).append(",");
				curBuf = sealDetails;
			}
		} else if( isTransitGuarantee) {
			// Each open guarantee detail block replaces the guarantee table's choice. With several
			// flags raised, the last test that applies decides.
			clazz = mapTransitGuarantee.get(qualifiedName);
			if(isTransitGuaranteeDocDetails) {
				clazz = mapTransitGuaranteeDocDetails.get(qualifiedName);
			} 
			if(isGuaranteeCustomsDocIdDetails) {
				clazz = mapGuaranteeCustomsDocIdDetails.get(qualifiedName);
			} 
			if(isGuaranteeCertificateIdDetails) {
				clazz = mapGuaranteeCertificateIdDetails.get(qualifiedName);
			}
								
		} else if( isSignatoryRepresentative) {
			clazz = mapSignatoryRepresentative.get(qualifiedName);
		} else if( isSignatoryPerson) {
			clazz = mapSignatoryPerson.get(qualifiedName);
			// Signing, its communication block and a power of attorney each override the person
			// table while open; signing yields to its communication block.
			if(isSigning && !isSigningCommunication){
				clazz = mapSigning.get(qualifiedName);
			} else if(isSigningCommunication) {
				clazz = mapSigningCommunication.get(qualifiedName);
			} else if(isPowerOfAttorney){
				clazz = mapPowerOfAttorney.get(qualifiedName);
			}
		} else if( isRailwayStamp) {
			clazz = mapRailwayStamp.get(qualifiedName);
		}
		
		
		
		// A csdo:DocKindCode longer than five characters inside a preceding document is emptied,
		// so an empty value is written instead.
		if(isPrecedingDoc && qualifiedName.equals("csdo:DocKindCode") && curBuf.length() > 5){
			curBuf = new StringBuffer();
		}
		if(clazz != null) {
			// Plain string targets with no pending attributes. The guarantee parts and the goods
			// description are recognized by reference equality with the exact Clazz objects held
			// in the static tables. They go through setAdd, while other strings go through set.
			if(clazz.clazz.getName().equals(String.class.getName()) && ! haveAttribute) {
				if (clazz 	    == mapGuaranteeCustomsDocIdDetails.get("csdo:CustomsOfficeCode") ||
						clazz 	    == mapGuaranteeCertificateIdDetails.get("csdo:CustomsOfficeCode")) {
					// Guarantee office codes are passed to setAdd with a trailing slash, as the
					// first part of the guarantee certificate or document id.
					setAdd(curBuf.toString() + "/", clazz.id);
				}else if(clazz == mapGuaranteeCustomsDocIdDetails.get("csdo:DocCreationDate") ||
						clazz == mapGuaranteeCertificateIdDetails.get("csdo:DocCreationDate")){
					// Turns a YYYY-MM-DD value into DDMMYY followed by a slash, taking characters
					// 8 to 9, 5 to 6 and 2 to 3.
					String date = curBuf.toString();
					String newdate = String.valueOf(date.substring(8, 10)) + date.substring(5, 7) + date.substring(2, 4) + "/";
					setAdd(newdate, clazz.id);
				}
				else if(clazz 	== mapGuaranteeCustomsDocIdDetails.get("casdo:CustomsDocumentId") ||
						clazz 		== mapGuaranteeCertificateIdDetails.get("casdo:GuaranteeCertificateRegId")){
					setAdd(curBuf.toString(), clazz.id);
				} else if(clazz == mapDeclarationGoodsItem.get("casdo:GoodsDescriptionText")) {
					setAdd(curBuf.toString(), clazz.id);
				} else {
					// A customs code longer than five characters is split: the first three
					// characters go to additionCustomsCode and the rest to the code. 12345678
					// gives 123 and 45678. customsDocIdDetailsBuffer still holds 12345678, because
					// curBuf is replaced rather than edited.
					if(isPrecedingDocCustomDocIdDetails && clazz.id.equals("precedingDocumentCustomsCode.code")) {
						if(curBuf.length() > 5) {
							set(curBuf.substring(0,3), "additionCustomsCode");
							curBuf = new StringBuffer(curBuf.substring(3));
						}
					} else if(isIdentificationDetails && qualifiedName.equals("casdo:CustomsIdentificationMeansId")){
						identificationIdBuffer.append(curBuf).append(",");
					}
				set(curBuf.toString(), clazz.id);
				}
				
			} else if(clazz.pattern != null) {
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			} else if( haveAttribute) {
				if(!"casdo:CustomsValueAmount".equals(qualifiedName)){
					for(Clazz clazzAttribute : mapAttr.keySet()) {
						set(clazzAttribute.clazz, mapAttr.get(clazzAttribute).toString(), clazzAttribute.id);
					}
				}
				// After the currency attribute of a total amount is written, its digit code is
				// derived at once.
				if ("casdo:TotalAmount".equals(qualifiedName)){
					setCurrencyDigitCode("currency");
			}
				mapAttr = null;
				haveAttribute = false;
				set(clazz.clazz, curBuf.toString(), clazz.id);
			} else {
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
			// Dropping curBuf after a write keeps one stored buffer from serving a later element.
			curBuf = null;
		}
		

		// At the end of the document, the country codes of the declaration-level properties and
		// the currency are derived on the root instance.
		if( qualifiedName.equals( "td:TransitDeclaration")) {
			setCountryDigitCodeShortName("declarantOrgRegCountryCode");
			setCountryDigitCodeShortName("declarantOrgBranchCountry");
			setCountryDigitCodeShortName("declarantIdCardRegCountry");
			setCountryDigitCodeShortName("DispatchCountry");
			setCountryDigitCodeShortName("DestinationCountry");
			setCountryDigitCodeShortName("fillerIdentityCardCountry");
			setCountryDigitCodeShortName("fillerIdCardRegCountry");
			setCountryDigitCodeShortName("carrierOrgRegCountryCode");
			setCountryDigitCodeShortName("carrierIdCardRegCountry");
			setCountryDigitCode("driverRegCountry");
			setCountryDigitCode("deliveryCustomsCountry");
			setCountryDigitCodeShortName("deliveryOperatorCountry");
			setCountryDigitCode("BorderTransportNationality");
			setCountryDigitCode("DATransportNationality");
			setCurrencyDigitCode("currency");
		}else if( isTransportMeans && qualifiedName.equals( "csdo:TransportMeansRegId")) {
			setCountryDigitCode("transportMeansNationality");
		} else if(qualifiedName.equals("cacdo:TransportMeansRegistrationIdDetails")) {
			setCountryDigitCode("transportMeansNationality");
			removeLast();
		} else if(isTranshipment && qualifiedName.equals("casdo:CACountryCode")) {
			setCountryDigitCodeShortName("ReloadTransportNationality");
		} else if( isDeclarationGoodsItem && qualifiedName.equals("casdo:CAValueAmount")){
			setCurrencyDigitCode("currencyCode");
		}

		// Stores after every end tag, so each written value is saved on currentInstance before a
		// child is left.
		currentInstance.store();
		// The container child opened in startElement is left only after the store above has saved
		// it.
		if(isTranshipment && qualifiedName.equals("casdo:ContainerId")) {
				removeLast();
		}
	}

	/**
	 * Lookup tables shared by all handlers, built once in the static block and only read
	 * afterwards in this class. Keys are element qualified names, bare attribute names such as
	 * currencyCode, or element@attribute. Each value's id is the property path passed to Util.set.
	 */
	private static Map<String, Clazz> mapDeclaration = new HashMap<String, Clazz>();
	private static Map<String, Clazz> mapDeclarant;
	private static Map<String, Clazz> mapDeclarantIdCard;
	private static Map<String, Clazz> mapDeclarantAddress;
	private static Map<String, Clazz> mapDeclarantRegisterDocumentIdDetails;
	private static Map<String, Clazz> mapDeclarantIdCardAddress;
	private static Map<String, Clazz> mapDeclarantBranch;
	private static Map<String, Clazz> mapDeclarantContacts;
	private static Map<String, Clazz> mapDepartureCountry;
	private static Map<String, Clazz> mapDestinationCountry;
	private static Map<String, Clazz> mapTransportDocument;
	private static Map<String, Clazz> mapGoodsShipmentRegisterDocumentDetails;
	private static Map<String, Clazz> mapTransitDestinationCustomsOffice;
	private static Map<String, Clazz> mapTransitDestinationRegisterDocumentIdDetails;
	private static Map<String, Clazz> mapTransitDestinationAddress;
	private static Map<String, Clazz> mapTransitDestination;
	private static Map<String, Clazz> mapInvoiceValue;
	private static Map<String, Clazz> mapSender;
	private static Map<String, Clazz> mapSenderIdCard;
	private static Map<String, Clazz> mapSenderAddress;
	private static Map<String, Clazz> mapSenderUEO;
	private static Map<String, Clazz> mapSenderIdCardAddress;
	private static Map<String, Clazz> mapSenderBranch;
	private static Map<String, Clazz> mapSenderContacts;
	private static Map<String, Clazz> mapRecipient;
	private static Map<String, Clazz> mapRecipientIdCard;
	private static Map<String, Clazz> mapRecipientAddress;
	private static Map<String, Clazz> mapRecipientIdCardAddress;
	private static Map<String, Clazz> mapRecipientUEO;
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
	private static Map<String, Clazz> mapGoodsTraceabilityMeasure;
	private static Map<String, Clazz> mapContainerList;
	private static Map<String, Clazz> mapPackagePalletDetails;
	private static Map<String, Clazz> mapPrecedingDoc;
	private static Map<String, Clazz> mapPrecedingDocCumtomsDocIdDetails;
	private static Map<String, Clazz> mapPrecedingTirDetails;
	private static Map<String, Clazz> mapPresentedDoc;
	private static Map<String, Clazz> mapPresentedDocDetails;
	private static Map<String, Clazz> mapPresentedTirDetails;
	private static Map<String, Clazz> mapPresentedDocDetailsCustomsDocIdDetails;
	private static Map<String, Clazz> mapPresentedDTMDocDetails;
	private static Map<String, Clazz> mapPresentedDTMDocDetails2;
	private static Map<String, Clazz> mapIdentitifcationDetails;
	private static Map<String, Clazz> mapTransitGuarantee;
	private static Map<String, Clazz> mapGuaranteeCustomsDocIdDetails;
	private static Map<String, Clazz> mapGuaranteeCertificateIdDetails;
	private static Map<String, Clazz> mapTransitGuaranteeDocDetails;
	private static Map<String, Clazz> mapSeal;
	private static Map<String, Clazz> mapSignatoryRepresentative;
	private static Map<String, Clazz> mapSignatoryPerson;
	private static Map<String, Clazz> mapSigning;
	private static Map<String, Clazz> mapSigningCommunication;
	private static Map<String, Clazz> mapPowerOfAttorney;
	private static Map<String, Clazz> mapRailwayStamp;
	private static Map<String, Clazz> mapGoodsShipment;

    static {
           // The mappings are grouped by document section; endElement chooses a group from the
           // open flags. Date entries carry the yyyy-MM-dd pattern, and numeric or boolean entries
           // name the class that the inherited set converts the text to.
           mapDeclaration.put("csdo:EDocDateTime", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
           mapDeclaration.put("casdo:EDocIndicatorCode", new Clazz("ElectronicDocumentSign"));
           mapDeclaration.put("casdo:DocUsageCode", new Clazz("docUsageCode"));
           mapDeclaration.put("casdo:LoadingListsQuantity", new Clazz("specificationCount", Short.class)); 
           mapDeclaration.put("casdo:LoadingListsPageQuantity", new Clazz("specListCount", Short.class)); 
           mapDeclaration.put("casdo:CargoQuantity", new Clazz("placeCount", Integer.class)); 
           mapDeclaration.put("casdo:PlaceName", new Clazz("executionPlace")); 
           mapDeclaration.put("casdo:InternalDocId", new Clazz("outNumber")); 
           mapDeclaration.put("casdo:TransitFeatureCode", new Clazz("customsModeCodeMPO")); 
           mapDeclaration.put("casdo:TIRSeriesId", new Clazz("carnetSeries")); 
           mapDeclaration.put("casdo:TIRId", new Clazz("carnetId")); 
           mapDeclaration.put("casdo:TIRPageOrdinal", new Clazz("carnetPageOrdinal", Short.class)); 
           mapDeclaration.put("casdo:TIRHolderId", new Clazz("carnetHolderId"));

           //DeclarantDetails
           mapDeclarant = new HashMap<String, Clazz>();
           mapDeclarant.put("csdo:SubjectName", new Clazz("declarantIdCard.FIO"));
           mapDeclarant.put("csdo:SubjectBriefName", new Clazz("declarant.name"));
           mapDeclarant.put("csdo:TaxpayerId", new Clazz("declarant.code"));
           mapDeclarant.put("casdo:PersonId", new Clazz("declarantIdCard.numberRB"));

           mapDeclarantIdCard = new HashMap<String, Clazz>();
           mapDeclarantIdCard.put("csdo:DocKindName", new Clazz("declarantIdentityCard.name"));
           mapDeclarantIdCard.put("csdo:DocId", new Clazz("declarantIdCard.number"));
           mapDeclarantIdCard.put("csdo:DocCreationDate", new Clazz("declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
           mapDeclarantIdCard.put("csdo:IdentityDocKindCode", new Clazz("declarantIdentityCard.code"));

           mapDeclarantAddress = new HashMap<String, Clazz>();
           mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgRegCountryCode.alpha2"));
           mapDeclarantAddress.put("csdo:RegionName", new Clazz("declarant.region"));
           mapDeclarantAddress.put("csdo:DistrictName", new Clazz("declarant.district"));
           mapDeclarantAddress.put("csdo:CityName", new Clazz("declarant.city"));
           mapDeclarantAddress.put("csdo:StreetName", new Clazz("declarant.streetHouse"));
           mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz("declarant.house"));
           mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz("declarant.room"));

           mapDeclarantRegisterDocumentIdDetails = new HashMap<String, Clazz>();
           mapDeclarantRegisterDocumentIdDetails.put("csdo:DocKindCode", new Clazz("declarantRegisterDocumentId.code"));
           mapDeclarantRegisterDocumentIdDetails.put("csdo:UnifiedCountryCode", new Clazz("declarantRegistrationCountry.alpha2"));
           mapDeclarantRegisterDocumentIdDetails.put("casdo:RegistrationNumberId", new Clazz("declarantRegistrationNumberId"));
           mapDeclarantRegisterDocumentIdDetails.put("casdo:ReregistrationCode", new Clazz("declarantReregistrationCode"));
           mapDeclarantRegisterDocumentIdDetails.put("casdo:AEORegistryKindCode", new Clazz("declarantAEORegistryKindCode"));

           mapDeclarantIdCardAddress = new HashMap<String, Clazz>();
           mapDeclarantIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantIdCardRegCountry.alpha2"));
           mapDeclarantIdCardAddress.put("csdo:RegionName", new Clazz("declarantIdCard.region"));
           mapDeclarantIdCardAddress.put("csdo:DistrictName", new Clazz("declarantIdCard.district"));
           mapDeclarantIdCardAddress.put("csdo:CityName", new Clazz("declarantIdCard.city"));
           mapDeclarantIdCardAddress.put("csdo:StreetName", new Clazz("declarantIdCard.streetHouse"));
           mapDeclarantIdCardAddress.put("csdo:BuildingNumberId", new Clazz("declarantIdCard.house"));
           mapDeclarantIdCardAddress.put("csdo:RoomNumberId", new Clazz("declarantIdCard.room"));

           mapDeclarantBranch = new HashMap<String, Clazz>();
           mapDeclarantBranch.put("csdo:SubjectBriefName", new Clazz("declarantBranch.name"));
           mapDeclarantBranch.put("csdo:TaxpayerId", new Clazz("declarantBranch.code"));
           mapDeclarantBranch.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgBranchCountry.alpha2"));
           mapDeclarantBranch.put("csdo:RegionName", new Clazz("declarantBranch.region"));
           mapDeclarantBranch.put("csdo:DistrictName", new Clazz("declarantBranch.district"));
           mapDeclarantBranch.put("csdo:CityName", new Clazz("declarantBranch.city"));
           mapDeclarantBranch.put("csdo:StreetName", new Clazz("declarantBranch.streetHouse"));
           mapDeclarantBranch.put("csdo:BuildingNumberId", new Clazz("declarantBranch.house"));
           mapDeclarantBranch.put("csdo:RoomNumberId", new Clazz("declarantBranch.room"));

           mapDeclarantContacts = new HashMap<String, Clazz>();
           // Contact ids are relative because the values are written on the contact child opened
           // for ccdo:CommunicationDetails, not on the party.
           mapDeclarantContacts.put("csdo:CommunicationChannelCode", new Clazz( "code"));
           mapDeclarantContacts.put("csdo:CommunicationChannelName", new Clazz( "name"));
           mapDeclarantContacts.put("csdo:CommunicationChannelId", new Clazz( "contact"));

           mapDepartureCountry = new HashMap<String, Clazz>();
           mapDepartureCountry.put("casdo:DepartureCountryCode", new Clazz("departureCountry.alpha2"));

           mapDestinationCountry = new HashMap<String, Clazz>();
           mapDestinationCountry.put("casdo:DestinationCountryCode", new Clazz("destinationCountry.alpha2"));

           mapTransportDocument = new HashMap<String, Clazz>();
           mapTransportDocument.put("csdo:DocKindCode", new Clazz("transportDocument.code"));
           mapTransportDocument.put("csdo:DocId", new Clazz("customDocRegNumber"));
           mapTransportDocument.put("csdo:DocCreationDate", new Clazz("transportDocumentDate", Date.class, "yyyy-MM-dd"));

           mapGoodsShipmentRegisterDocumentDetails = new HashMap<String, Clazz>();
           mapGoodsShipmentRegisterDocumentDetails.put("csdo:DocKindCode", new Clazz("deliveryOperatorRegistryDocName.code"));
           mapGoodsShipmentRegisterDocumentDetails.put("csdo:UnifiedCountryCode", new Clazz("declarantRegistrationCountry.alpha2"));
           mapGoodsShipmentRegisterDocumentDetails.put("casdo:RegistrationNumberId", new Clazz("deliveryOperatorRegistryDocNumber.licenseNumber"));
           mapGoodsShipmentRegisterDocumentDetails.put("casdo:AEORegistryKindCode", new Clazz("declarantAEORegistryKindCode"));

           mapTransitDestinationCustomsOffice = new HashMap<String, Clazz>();
           mapTransitDestinationCustomsOffice.put("csdo:CustomsOfficeCode", new Clazz("deliveryCustomsOffice.code"));
           mapTransitDestinationCustomsOffice.put("csdo:CustomsOfficeName", new Clazz("deliveryCustomsOffice.name"));

           mapTransitDestinationRegisterDocumentIdDetails = new HashMap<String, Clazz>();
           mapTransitDestinationRegisterDocumentIdDetails.put("csdo:DocKindCode", new Clazz("deliveryOperatorRegistryDocName.code"));
           mapTransitDestinationRegisterDocumentIdDetails.put("csdo:UnifiedCountryCode", new Clazz("declarantRegistrationCountry.alpha2"));
           mapTransitDestinationRegisterDocumentIdDetails.put("casdo:RegistrationNumberId", new Clazz("deliveryOperatorRegistryDocNumber.licenseNumber"));
           mapDeclarantRegisterDocumentIdDetails.put("casdo:ReregistrationCode", new Clazz("declarantReregistrationCode"));
           mapTransitDestinationRegisterDocumentIdDetails.put("casdo:AEORegistryKindCode", new Clazz("declarantAEORegistryKindCode"));

           mapTransitDestinationAddress = new HashMap<String, Clazz>();
           mapTransitDestinationAddress.put("csdo:UnifiedCountryCode", new Clazz("deliveryOperatorCountry.alpha2"));
           mapTransitDestinationAddress.put("csdo:RegionName", new Clazz("deliveryOperatorRegion"));
           mapTransitDestinationAddress.put("csdo:CityName", new Clazz("deliveryOperatorCity"));
           mapTransitDestinationAddress.put("csdo:StreetName", new Clazz("deliveryOperatorStreetHouse"));
           mapTransitDestinationAddress.put("csdo:BuildingNumberId", new Clazz("deliveryOperatorHouse"));
           mapTransitDestinationAddress.put("csdo:RoomNumberId", new Clazz("deliveryOperatorRoom"));

           mapTransitDestination = new HashMap<>();
           mapTransitDestination.put("casdo:CustomsControlZoneId", new Clazz("deliveryNumberCustomsZone")); 
           mapTransitDestination.put("casdo:RailwayStationCode", new Clazz("railwayStation.code"));

           mapInvoiceValue = new HashMap<String, Clazz>();
           mapInvoiceValue.put("casdo:TotalAmount", new Clazz("totalCost", Double.class));
           // Keyed element@attribute for the three-argument getAttribute: a currencyCode attribute
           // on casdo:TotalAmount fills currency.alpha3.
           mapInvoiceValue.put("casdo:TotalAmount@currencyCode", new Clazz("currency.alpha3"));

           //ConsignorDetails
           mapSender = new HashMap<String, Clazz> ();
           mapSender.put("csdo:SubjectName", new Clazz("senderIdCard.FIO"));
           mapSender.put("csdo:SubjectBriefName", new Clazz("sender.name"));
           mapSender.put("csdo:TaxpayerId", new Clazz("sender.code"));
           mapSender.put("casdo:PersonId", new Clazz("senderIdCard.numberRB"));
           mapSender.put("casdo:EqualIndicator", new Clazz("senderDeclarantEqualFlag", Boolean.class ));
           mapSender.put("casdo:ExchangePostOfficeCode", new Clazz("senderOfficesExchangeCode", Short.class ));

           mapSenderIdCard = new HashMap<String, Clazz>();
           mapSenderIdCard.put("csdo:DocKindName", new Clazz("senderIdentityCard.name"));
           mapSenderIdCard.put("csdo:DocId", new Clazz("senderIdCard.number"));
           mapSenderIdCard.put("csdo:DocCreationDate", new Clazz("senderIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
           mapSenderIdCard.put("csdo:IdentityDocKindCode", new Clazz("senderIdentityCard.code"));

           mapSenderAddress = new HashMap<String, Clazz>();
           mapSenderAddress.put("csdo:UnifiedCountryCode", new Clazz("senderOrgRegCountryCode.alpha2"));
           mapSenderAddress.put("csdo:RegionName", new Clazz("sender.region"));
           mapSenderAddress.put("csdo:DistrictName", new Clazz("sender.district"));
           mapSenderAddress.put("csdo:CityName", new Clazz("sender.city"));
           mapSenderAddress.put("csdo:StreetName", new Clazz("sender.streetHouse"));
           mapSenderAddress.put("csdo:BuildingNumberId", new Clazz("sender.house"));
           mapSenderAddress.put("csdo:RoomNumberId", new Clazz("sender.room"));

           mapSenderUEO = new HashMap<String, Clazz>();
           mapSenderUEO.put("csdo:UnifiedCountryCode", new Clazz("senderUnifiedCountry.alpha2"));
           mapSenderUEO.put("casdo:RegistrationNumberId", new Clazz("senderRegNumberForeignUEO"));

           mapSenderIdCardAddress = new HashMap<String, Clazz>();
           mapSenderIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("senderIdCardRegCountry.alpha2"));
           mapSenderIdCardAddress.put("csdo:RegionName", new Clazz("senderIdCard.region"));
           mapSenderIdCardAddress.put("csdo:DistrictName", new Clazz("senderIdCard.district"));
           mapSenderIdCardAddress.put("csdo:CityName", new Clazz("senderIdCard.city"));
           mapSenderIdCardAddress.put("csdo:StreetName", new Clazz("senderIdCard.streetHouse"));
           mapSenderIdCardAddress.put("csdo:BuildingNumberId", new Clazz("senderIdCard.house"));
           mapSenderIdCardAddress.put("csdo:RoomNumberId", new Clazz("senderIdCard.room"));

           mapSenderBranch = new HashMap<String, Clazz>();
           mapSenderBranch.put("csdo:SubjectBriefName", new Clazz("senderBranch.name"));
           mapSenderBranch.put("csdo:TaxpayerId", new Clazz("senderBranch.uniqueNumber"));
           mapSenderBranch.put("csdo:UnifiedCountryCode", new Clazz("senderOrgBranchCountry.alpha2"));
           mapSenderBranch.put("csdo:RegionName", new Clazz("senderBranch.region"));
           mapSenderBranch.put("csdo:DistrictName", new Clazz("senderBranch.district"));
           mapSenderBranch.put("csdo:CityName", new Clazz("senderBranch.city"));
           mapSenderBranch.put("csdo:StreetName", new Clazz("senderBranch.streetHouse"));
           mapSenderBranch.put("csdo:BuildingNumberId", new Clazz("senderBranch.house"));
           mapSenderBranch.put("csdo:RoomNumberId", new Clazz("senderBranch.room"));

           mapSenderContacts = new HashMap<String, Clazz>();
           mapSenderContacts.put("csdo:CommunicationChannelCode", new Clazz( "code"));
           mapSenderContacts.put("csdo:CommunicationChannelName", new Clazz( "name"));
           mapSenderContacts.put("csdo:CommunicationChannelId", new Clazz( "contact"));

           //ConsigneeDetails
           mapRecipient = new HashMap<String, Clazz> ();
           mapRecipient.put("csdo:SubjectName", new Clazz("recipientIdCard.FIO"));
           mapRecipient.put("csdo:SubjectBriefName", new Clazz("recipient.name"));
           mapRecipient.put("csdo:TaxpayerId", new Clazz("recipient.code"));
           mapRecipient.put("casdo:PersonId", new Clazz("recipientIdCard.numberRB"));
           mapRecipient.put("casdo:EqualIndicator", new Clazz("recipientDeclarantEqualFlag", Boolean.class));
           mapRecipient.put("casdo:ExchangePostOfficeCode", new Clazz("recipientOfficesExchangeCode", Short.class));

           mapRecipientIdCard = new HashMap<String, Clazz>();
           mapRecipientIdCard.put("csdo:DocKindName", new Clazz("recipientIdentityCard.name"));
           mapRecipientIdCard.put("csdo:DocId", new Clazz("recipientIdCard.number"));
           mapRecipientIdCard.put("csdo:DocCreationDate", new Clazz("recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
           mapRecipientIdCard.put("csdo:IdentityDocKindCode", new Clazz("recipientIdentityCard.code"));

           mapRecipientAddress = new HashMap<String, Clazz>();
           mapRecipientAddress.put("csdo:UnifiedCountryCode", new Clazz("recipientOrgRegCountryCode.alpha2"));
           mapRecipientAddress.put("csdo:RegionName", new Clazz("recipient.region"));
           mapRecipientAddress.put("csdo:DistrictName", new Clazz("recipient.district"));
           mapRecipientAddress.put("csdo:CityName", new Clazz("recipient.city"));
           mapRecipientAddress.put("csdo:StreetName", new Clazz("recipient.streetHouse"));
           mapRecipientAddress.put("csdo:BuildingNumberId", new Clazz("recipient.house"));
           mapRecipientAddress.put("csdo:RoomNumberId", new Clazz("recipient.room"));

           mapRecipientIdCardAddress = new HashMap<String, Clazz>();
           mapRecipientIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("recipientIdCardRegCountry.alpha2"));
           mapRecipientIdCardAddress.put("csdo:RegionName", new Clazz("recipientIdCard.region"));
           mapRecipientIdCardAddress.put("csdo:DistrictName", new Clazz("recipientIdCard.district"));
           mapRecipientIdCardAddress.put("csdo:CityName", new Clazz("recipientIdCard.city"));
           mapRecipientIdCardAddress.put("csdo:StreetName", new Clazz("recipientIdCard.streetHouse"));
           mapRecipientIdCardAddress.put("csdo:BuildingNumberId", new Clazz("recipientIdCard.house"));
           mapRecipientIdCardAddress.put("csdo:RoomNumberId", new Clazz("recipientIdCard.room"));

           mapRecipientUEO = new HashMap<String, Clazz>();
           mapRecipientUEO.put("csdo:UnifiedCountryCode", new Clazz("recipientUnifiedCountry.alpha2"));
           mapRecipientUEO.put("casdo:RegistrationNumberId", new Clazz("recipientRegNumberForeignUEO"));

           mapRecipientBranch = new HashMap<String, Clazz>();
           mapRecipientBranch.put("csdo:SubjectBriefName", new Clazz("recipientBranch.name"));
           mapRecipientBranch.put("csdo:TaxpayerId", new Clazz("recipientBranch.code"));
           mapRecipientBranch.put("csdo:UnifiedCountryCode", new Clazz("recipientOrgBranchCountry.alpha2"));
           mapRecipientBranch.put("csdo:RegionName", new Clazz("recipientBranch.region"));
           mapRecipientBranch.put("csdo:DistrictName", new Clazz("recipientBranch.district"));
           mapRecipientBranch.put("csdo:CityName", new Clazz("recipientBranch.city"));
           mapRecipientBranch.put("csdo:StreetName", new Clazz("recipientBranch.streetHouse"));
           mapRecipientBranch.put("csdo:BuildingNumberId", new Clazz("recipientBranch.house"));
           mapRecipientBranch.put("csdo:RoomNumberId", new Clazz("recipientBranch.room"));

           mapRecipientContacts = new HashMap<String, Clazz>();
           mapRecipientContacts.put("csdo:CommunicationChannelCode", new Clazz( "code"));
           mapRecipientContacts.put("csdo:CommunicationChannelName", new Clazz( "name"));
           mapRecipientContacts.put("csdo:CommunicationChannelId", new Clazz( "contact"));

           //CarrierDetails
           mapCarrier = new HashMap<String, Clazz> ();
           mapCarrier.put("csdo:SubjectBriefName", new Clazz("carrier.name"));
           mapCarrier.put("csdo:TaxpayerId", new Clazz("carrier.code"));
           mapCarrier.put("csdo:UnifiedCountryCode", new Clazz("carrierOrgRegCountryCode.alpha2"));
           mapCarrier.put("csdo:RegionName", new Clazz("carrier.region"));
           mapCarrier.put("csdo:CityName", new Clazz("carrier.city"));
           mapCarrier.put("csdo:StreetName", new Clazz("carrier.streetHouse"));
           mapCarrier.put("csdo:BuildingNumberId", new Clazz("carrier.house"));
           mapCarrier.put("csdo:RoomNumberId", new Clazz("carrier.room"));

           mapCarrierIdCard = new HashMap<String, Clazz> ();
           mapCarrierIdCard.put("csdo:DocId", new Clazz("carrierIdCard.number"));
           mapCarrierIdCard.put("csdo:DocCreationDate", new Clazz("carrierIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));

           mapCarrierAddress = new HashMap<String, Clazz> ();
           mapCarrierAddress.put("csdo:UnifiedCountryCode", new Clazz("carrierOrgRegCountryCode.alpha2"));
           mapCarrierAddress.put("csdo:RegionName", new Clazz("carrier.region"));
           mapCarrierAddress.put("csdo:CityName", new Clazz("carrier.city"));
           mapCarrierAddress.put("csdo:StreetName", new Clazz("carrier.streetHouse"));
           mapCarrierAddress.put("csdo:BuildingNumberId", new Clazz("carrier.house"));
           mapCarrierAddress.put("csdo:RoomNumberId", new Clazz("carrier.room"));

           mapCarrierIdCardAddress = new HashMap<String, Clazz>();
           mapCarrierIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("carrierIdCardRegCountry.alpha2"));
           mapCarrierIdCardAddress.put("csdo:RegionName", new Clazz("carrierIdCard.region"));
           mapCarrierIdCardAddress.put("csdo:DistrictName", new Clazz("carrierIdCard.district"));
           mapCarrierIdCardAddress.put("csdo:CityName", new Clazz("carrierIdCard.city"));
           mapCarrierIdCardAddress.put("csdo:StreetName", new Clazz("carrierIdCard.streetHouse"));
           mapCarrierIdCardAddress.put("csdo:BuildingNumberId", new Clazz("carrierIdCard.house"));
           mapCarrierIdCardAddress.put("csdo:RoomNumberId", new Clazz("carrierIdCard.room"));

           mapCarrierContacts = new HashMap<String, Clazz>();
           mapCarrierContacts.put("csdo:CommunicationChannelCode", new Clazz( "code"));
           mapCarrierContacts.put("csdo:CommunicationChannelName", new Clazz( "name"));
           mapCarrierContacts.put("csdo:CommunicationChannelId", new Clazz( "contact"));

           mapCarrierRepresentative = new HashMap<>();
           mapCarrierRepresentative.put("csdo:FirstName", new Clazz("name"));
           mapCarrierRepresentative.put("csdo:MiddleName", new Clazz("middleName"));
           mapCarrierRepresentative.put("csdo:LastName", new Clazz("surname"));

           mapCustomCost = new HashMap<String, Clazz>();
           mapCustomCost.put("casdo:CustomsValueAmount", new Clazz("customCost", Double.class));
           // Keyed by the bare attribute name for the two-argument getAttribute, which reads every
           // attribute of the element against this table.
           mapCustomCost.put("currencyCode", new Clazz("CustCostCurrencyCode.alpha3")); 

           mapDeclarationConsignment = new HashMap<String, Clazz>();
           mapDeclarationConsignment.put("casdo:ContainerIndicator", new Clazz( "containerIndicator", Boolean.class));

           mapBorderTransport = new HashMap<String, Clazz>();
           mapBorderTransport.put("csdo:UnifiedTransportModeCode", new Clazz("BorderTransport.code"));
           mapBorderTransport.put("casdo:RegistrationNationalityCode", new Clazz("BorderTransportNationality.alpha2"));
           mapBorderTransport.put("casdo:TransportMeansQuantity", new Clazz("borderTransportMeansQuantity", Integer.class));

           mapBorderCustomsOffice = new HashMap<String, Clazz>();
           mapBorderCustomsOffice.put("csdo:CustomsOfficeCode", new Clazz("dispatchCustomsOffice.code"));
           mapBorderCustomsOffice.put("csdo:CustomsOfficeName", new Clazz("dispatchCustomsOffice.name"));

           mapTransportMeans = new HashMap<String, Clazz>();
           mapTransportMeans.put("csdo:UnifiedTransportModeCode", new Clazz("BorderTransport.code"));
           mapTransportMeans.put("casdo:RegistrationNationalityCode", new Clazz("transportMeansNationality.alpha2"));
           mapTransportMeans.put("csdo:TransportMeansRegId", new Clazz("transportRecord.transportIdentifier"));
           mapTransportMeans.put("csdo:VehicleId", new Clazz("transportRecord.vin"));
           mapTransportMeans.put("casdo:TransportTypeCode", new Clazz("TypeTransportCode.code"));
           mapTransportMeans.put("csdo:VehicleMakeCode", new Clazz("MarkiTSCode.code"));
           mapTransportMeans.put("csdo:VehicleModelName", new Clazz("modelName"));
           mapTransportMeans.put("csdo:DocId", new Clazz("transportRecord.transportNumReg"));
           mapTransportMeans.put("casdo:ReferenceObjectOrdinal", new Clazz("linkNumber"));

           mapArrivalDeparture = new HashMap<String, Clazz>();
           mapArrivalDeparture.put("csdo:UnifiedTransportModeCode", new Clazz("DATransport.code"));
           mapArrivalDeparture.put("casdo:RegistrationNationalityCode", new Clazz("DATransportNationality.alpha2"));
           mapArrivalDeparture.put("casdo:TransportMeansQuantity", new Clazz("transportMeansQuantity", Integer.class));

           mapTranshipment = new HashMap<String, Clazz>();
           mapTranshipment.put("casdo:GoodsTranshsipmentIndicator", new Clazz("containerIndicator", Boolean.class));
           mapTranshipment.put("casdo:CACountryCode", new Clazz("ReloadTransportNationality.alpha2"));
           mapTranshipment.put("casdo:PlaceName", new Clazz("reloadCity"));
           mapTranshipment.put("csdo:CustomsOfficeCode", new Clazz("reloadCustomsOffice.code"));
           mapTranshipment.put("csdo:CustomsOfficeName", new Clazz("reloadCustomsOffice.name"));
           mapTranshipment.put("casdo:CarrierOrdinal", new Clazz("carrierSortIndex", Short.class));

           mapTransitTermination = new HashMap<String, Clazz>();
           mapTransitTermination.put("casdo:CustomsControlZoneId", new Clazz("deliveryNumberCustomsZone"));
           mapTransitTermination.put("casdo:RegistrationNumberId", new Clazz("deliveryOperatorRegistryDocNumber"));
           mapTransitTermination.put("csdo:UnifiedCountryCode", new Clazz("deliveryOperatorCountry.alpha2"));
           mapTransitTermination.put("csdo:RegionName", new Clazz("deliveryOperatorRegion"));
           mapTransitTermination.put("csdo:CityName", new Clazz("deliveryOperatorCity"));
           mapTransitTermination.put("csdo:StreetName", new Clazz("deliveryOperatorStreetHouse"));
           mapTransitTermination.put("csdo:BuildingNumberId", new Clazz("deliveryOperatorHouse"));
           mapTransitTermination.put("csdo:RoomNumberId", new Clazz("deliveryOperatorRoom"));

           mapTransitTerminationCustomsOffice = new HashMap<String, Clazz>();
           mapTransitTerminationCustomsOffice.put("csdo:CustomsOfficeCode", new Clazz("deliveryCustomsOffice.code"));
           mapTransitTerminationCustomsOffice.put("csdo:CustomsOfficeName", new Clazz("deliveryCustomsOffice.name"));

           mapDeclarationGoodsItem = new HashMap<String, Clazz>();
           mapDeclarationGoodsItem.put("casdo:ConsignmentItemOrdinal", new Clazz("wareNum", Short.class));
           mapDeclarationGoodsItem.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
           mapDeclarationGoodsItem.put("casdo:LicenseGoodsKindCode", new Clazz("licenseKindCode"));
           mapDeclarationGoodsItem.put("casdo:GoodsDescriptionText", new Clazz("description"));
           mapDeclarationGoodsItem.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeight",Double.class));
           mapDeclarationGoodsItem.put("casdo:PageOrdinal", new Clazz("additionalSheetCount", Integer.class));
           mapDeclarationGoodsItem.put("casdo:GoodsMilitaryIndicator", new Clazz("isMilitaryProducts", Boolean.class));
           mapDeclarationGoodsItem.put("currencyCode", new Clazz("currencyCode.alpha3"));
           mapDeclarationGoodsItem.put("casdo:CAValueAmount", new Clazz("invoiceCost", Double.class));
           mapDeclarationGoodsItem.put("casdo:CustomsValueAmount", new Clazz("customCost", Double.class));
           mapDeclarationGoodsItem.put("casdo:GoodsTraceabilityCode", new Clazz("goodsTraceabilityCode"));
           mapDeclarationGoodsItem.put("casdo:GoodsProhibitionFreeCode", new Clazz("additionalSign"));
           mapDeclarationGoodsItem.put("casdo:GoodsComponentCode", new Clazz("disassembledGoodSign"));
           mapDeclarationGoodsItem.put("casdo:PackageAvailabilityCode", new Clazz("packageAvailabilityCode"));
           mapDeclarationGoodsItem.put("casdo:CargoQuantity", new Clazz("pakageQuantity", Integer.class));


           mapGoodsMeasure = new HashMap<String, Clazz>(); 
           mapGoodsMeasure.put("casdo:GoodsMeasure", new Clazz("unitAmount", Double.class)); 
           // measurementUnitCode is matched as an attribute of casdo:GoodsMeasure, not as an
           // element.
           mapGoodsMeasure.put("measurementUnitCode", new Clazz("unitAdd.code"));
           mapGoodsMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitAdd.short"));

           // The three additional-measure tables share keys and differ only in target properties;
           // getMapByNumber picks one by block position.
           mapAddGoodsMeasure1 = new HashMap<String, Clazz>(); 
           mapAddGoodsMeasure1.put("casdo:GoodsMeasure", new Clazz("quantity", Double.class)); 
           mapAddGoodsMeasure1.put("measurementUnitCode", new Clazz("unit.code"));
           mapAddGoodsMeasure1.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unit.short"));

           mapAddGoodsMeasure2 = new HashMap<String, Clazz>();
           mapAddGoodsMeasure2.put("casdo:GoodsMeasure", new Clazz("exciseQuantity", Double.class));
           mapAddGoodsMeasure2.put("measurementUnitCode", new Clazz("unitExcise.code"));
           mapAddGoodsMeasure2.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitExcise.short"));

           mapAddGoodsMeasure3 = new HashMap<String, Clazz>();
           mapAddGoodsMeasure3.put("casdo:GoodsMeasure", new Clazz("dueQuantity", Double.class));
           mapAddGoodsMeasure3.put("measurementUnitCode", new Clazz("unitDue.code"));
           mapAddGoodsMeasure3.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitDue.short"));

           mapGoodsTraceabilityMeasure = new HashMap<String, Clazz>();
           mapGoodsTraceabilityMeasure.put("casdo:GoodsMeasure", new Clazz("traceabilityQuantity", Double.class));
           mapGoodsTraceabilityMeasure.put("measurementUnitCode", new Clazz("unitTraceability.code"));
           mapGoodsTraceabilityMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitTraceability.short"));

           mapContainerList = new HashMap<String, Clazz>();
           mapContainerList.put("casdo:ContainerId", new Clazz("containerIdentificaror"));

           mapPackagePalletDetails = new HashMap<String, Clazz>();
           mapPackagePalletDetails.put("csdo:PackageQuantity", new Clazz("packageQuantity"));
           mapPackagePalletDetails.put("csdo:PackageKindCode", new Clazz("packageKindCode.code"));

           mapPrecedingDoc = new HashMap<String, Clazz>(); 
           mapPrecedingDoc.put("casdo:LineId", new Clazz("lineNumber", Integer.class)); 
           mapPrecedingDoc.put("csdo:DocKindCode", new Clazz("kind.code"));
           mapPrecedingDoc.put("casdo:ConsignmentItemOrdinal", new Clazz("precedingDocumentWareNumber"));
           mapPrecedingDoc.put("csdo:DocId", new Clazz("confirmationDocNumber"));
           mapPrecedingDoc.put("csdo:DocCreationDate", new Clazz("confirmationDocDate", Date.class, "yyyy-MM-dd"));
           mapPrecedingDoc.put("casdo:CustomsProcedureCode", new Clazz("MainCustomsModeCode.code"));

           mapPrecedingDocCumtomsDocIdDetails = new HashMap<String, Clazz>(); 
           mapPrecedingDocCumtomsDocIdDetails.put("csdo:CustomsOfficeCode", new Clazz("precedingDocumentCustomsCode.code"));
           mapPrecedingDocCumtomsDocIdDetails.put("csdo:DocCreationDate", new Clazz("precedingDocumentDate", Date.class, "yyyy-MM-dd"));
           mapPrecedingDocCumtomsDocIdDetails.put("casdo:CustomsDocumentId", new Clazz("precedingDocumentNumber"));

           mapPrecedingTirDetails = new HashMap<>();
           // Both TIR keys target the same property, which endElement fills with the joined series
           // and number.
           mapPrecedingTirDetails.put("casdo:TIRSeriesId",  new Clazz("tirRegNumber"));
           mapPrecedingTirDetails.put("casdo:TIRId",new Clazz("tirRegNumber"));

           mapPresentedDoc = new HashMap<String, Clazz>(); 
           mapPresentedDoc.put("csdo:DocKindCode", new Clazz("PrDocumentModeCode.code")); 
           mapPresentedDoc.put("csdo:DocName", new Clazz("DocName"));
           mapPresentedDoc.put("csdo:DocId", new Clazz("prDocumentNumber"));
           mapPresentedDoc.put("csdo:DocCreationDate", new Clazz("prDocumentDate", Date.class, "yyyy-MM-dd"));
           mapPresentedDoc.put("csdo:DocStartDate", new Clazz("prDocumentDateOn", Date.class, "yyyy-MM-dd"));
           mapPresentedDoc.put("csdo:DocValidityDate", new Clazz("prDocumentDateOff", Date.class, "yyyy-MM-dd"));

           mapPresentedDocDetails = new HashMap<String, Clazz>();
           mapPresentedDocDetails.put("casdo:DocPresentKindCode", new Clazz("providingIndicationMark", Integer.class));
           mapPresentedDocDetails.put("csdo:DocKindCode", new Clazz("docKindCode.code"));
           mapPresentedDocDetails.put("csdo:UnifiedTransportModeCode", new Clazz("BorderTransport.code"));
           mapPresentedDocDetails.put("casdo:PrecedingDocId", new Clazz("previousDocNumber"));
           mapPresentedDocDetails.put("csdo:DocCreationDate", new Clazz("previousDocDate", Date.class, "yyyy-MM-dd"));

           mapPresentedTirDetails = new HashMap<>();
           mapPresentedTirDetails.put("casdo:TIRSeriesId", new Clazz("tirRegNumber"));
           mapPresentedTirDetails.put("casdo:TIRId",        new Clazz("tirRegNumber"));

           mapPresentedDocDetailsCustomsDocIdDetails = new HashMap<String, Clazz>(); 
           // All three keys target customDocRegNumber, which ends up holding the office/DDMMYY/id
           // string built in endElement.
           mapPresentedDocDetailsCustomsDocIdDetails.put("csdo:CustomsOfficeCode", new Clazz("customDocRegNumber"));
           mapPresentedDocDetailsCustomsDocIdDetails.put("csdo:DocCreationDate", new Clazz("customDocRegNumber"));
           mapPresentedDocDetailsCustomsDocIdDetails.put("casdo:CustomsDocumentId", new Clazz("customDocRegNumber"));

           //cacdo:DTMDocDetails
           mapPresentedDTMDocDetails = new HashMap<>();
           mapPresentedDTMDocDetails.put("csdo:CustomsOfficeCode", new Clazz("transportDocRegNumber"));
           mapPresentedDTMDocDetails.put("csdo:DocCreationDate", new Clazz("transportDocRegNumber"));
           mapPresentedDTMDocDetails.put("casdo:CustomsDocumentId", new Clazz("transportDocRegNumber"));

           mapPresentedDTMDocDetails2 = new HashMap<>();
           mapPresentedDTMDocDetails2.put("csdo:UnifiedTransportModeCode", new Clazz("BorderTransport.code"));

           mapIdentitifcationDetails = new HashMap<String, Clazz>(); 
           mapIdentitifcationDetails.put("casdo:CustomsIdentificationMethodCode", new Clazz(""));
           mapIdentitifcationDetails.put("casdo:CustomsIdentificationMeansKindCode", new Clazz("kindCode.code"));
           mapIdentitifcationDetails.put("casdo:SealQuantity", new Clazz("sealQuantity"));
           mapIdentitifcationDetails.put("casdo:CustomsIdentificationMeansId", new Clazz("sealNumber"));

           mapTransitGuarantee = new HashMap<String, Clazz>(); 
           mapTransitGuarantee.put("casdo:GuaranteePresentCode", new Clazz("guaranteePresentCode"));
           mapTransitGuarantee.put("casdo:NoGuaranteeCauseCode", new Clazz("noGuaranteeCauseCode.code"));

           mapGuaranteeCustomsDocIdDetails = new HashMap<String, Clazz>(); 
           // Each guarantee part targets the same property and is passed to setAdd: the office
           // code with a slash, the date as DDMMYY/, then the id.
           mapGuaranteeCustomsDocIdDetails.put("csdo:CustomsOfficeCode", new Clazz("guarangteeCertificateID"));
           mapGuaranteeCustomsDocIdDetails.put("csdo:DocCreationDate", new Clazz("guarangteeCertificateID"));
           mapGuaranteeCustomsDocIdDetails.put("casdo:CustomsDocumentId", new Clazz("guarangteeCertificateID"));

           mapGuaranteeCertificateIdDetails = new HashMap<>();
           mapGuaranteeCertificateIdDetails.put("csdo:CustomsOfficeCode", new Clazz("guarangteeCustomsDocID"));
           mapGuaranteeCertificateIdDetails.put("csdo:DocCreationDate",new Clazz( "guarangteeCustomsDocID"));
           mapGuaranteeCertificateIdDetails.put("casdo:GuaranteeCertificateRegId",new Clazz("guarangteeCustomsDocID"));

             mapTransitGuaranteeDocDetails = new HashMap<String, Clazz>(); 
           mapTransitGuaranteeDocDetails.put("csdo:DocKindCode", new Clazz("docKind.code"));
           mapTransitGuaranteeDocDetails.put("casdo:GuaranteeAmount", new Clazz("guaranteeAmount", Double.class));
           mapTransitGuaranteeDocDetails.put("casdo:GuaranteeAmount@currencyCode", new Clazz("currency.alpha3"));
           mapTransitGuaranteeDocDetails.put("csdo:DocId", new Clazz("DocNumber"));
           mapTransitGuaranteeDocDetails.put("csdo:DocCreationDate", new Clazz("DocDate", Date.class, "yyyy-MM-dd"));
           mapTransitGuaranteeDocDetails.put("casdo:PaymentGuaranteeMethodCode", new Clazz("paymentGuaranteeMethod.code"));

           mapSeal = new HashMap<String, Clazz>(); 
           mapSeal.put("casdo:SealQuantity", new Clazz("sealQuantity", Short.class));
           // Seal ids go to sealNumber through the comma-joined sealDetails buffer.
           mapSeal.put("csdo:SealId", new Clazz("sealNumber"));

           mapSignatoryRepresentative = new HashMap<String, Clazz>(); 
           mapSignatoryRepresentative.put("casdo:RegistrationNumberId", new Clazz("fillerCertificateNumber.licenseNumber"));
           mapSignatoryRepresentative.put("csdo:DocId", new Clazz("fillerContractNumber"));
           mapSignatoryRepresentative.put("csdo:DocCreationDate", new Clazz("fillerContractDate", Date.class, "yyyy-MM-dd"));
           mapSignatoryRepresentative.put("csdo:UnifiedCountryCode", new Clazz("fillerIdCardRegCountry.alpha2"));

           mapSignatoryPerson = new HashMap<String, Clazz>(); 
           mapSignatoryPerson.put("csdo:DocId", new Clazz("filler.number"));
           mapSignatoryPerson.put("csdo:DocCreationDate", new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd" ));
           mapSignatoryPerson.put("casdo:QualificationCertificateId", new Clazz("filler.certificateNumber"));
           mapSignatoryPerson.put("csdo:IdentityDocKindCode", new Clazz("fillerIdentityCard.code"));
           mapSignatoryPerson.put("csdo:UnifiedCountryCode", new Clazz("fillerIdentityCardCountry.alpha2"));
           mapSignatoryPerson.put("csdo:DocValidityDate", new Clazz("filler.dateOfGrantOff", Date.class, "yyyy-MM-dd"));

           mapSigning = new HashMap<String, Clazz>(); 
           mapSigning.put("csdo:FirstName", new Clazz("filler.name"));
           mapSigning.put("csdo:MiddleName", new Clazz("filler.middleName"));
           mapSigning.put("csdo:LastName", new Clazz("filler.surname"));
           mapSigning.put("csdo:PositionName", new Clazz("filler.position"));

           mapSigningCommunication =  new HashMap<>(); 
           mapSigningCommunication.put( "csdo:CommunicationChannelCode", new Clazz("code"));
           mapSigningCommunication.put( "csdo:CommunicationChannelName", new Clazz("name"));
           mapSigningCommunication.put( "csdo:CommunicationChannelId", new Clazz("contact"));

           mapPowerOfAttorney = new HashMap<String, Clazz>(); 
           mapPowerOfAttorney.put("csdo:DocId", new Clazz("filler.prDocNumber"));
           mapPowerOfAttorney.put("csdo:DocCreationDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
           mapPowerOfAttorney.put("csdo:DocValidityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
                      
           mapRailwayStamp = new HashMap<String, Clazz>(); 
           mapRailwayStamp.put("casdo:RailwayStationCode", new Clazz("executionRailwayStation.code"));
           
           // Shipment-level fields used when no sub-block of the goods shipment claims the tag.
           mapGoodsShipment = new HashMap<>();
           mapGoodsShipment.put("casdo:CargoQuantity", new Clazz("placeQuantity", Integer.class));
           mapGoodsShipment.put("casdo:DepartureCountryCode", new Clazz("departureCountry.alpha2"));
           mapGoodsShipment.put("casdo:DestinationCountryCode", new Clazz("destinationCountry.alpha2"));
           mapGoodsShipment.put("casdo:TotalAmount", new Clazz("totalCost", Double.class));
           mapGoodsShipment.put("currencyCode", new Clazz("currency.alpha3"));
    }

    /**
     * Writes the raw text onto currentInstance with no conversion.
     */
    private void set( String obj, String id) {
        Util.set( currentInstance, obj, id);
    }
    /**
     * Passes the text through Format.b with the target class before writing it onto
     * currentInstance.
     */
    private void set( Class clazz, String obj, String id) {
    	Util.set( currentInstance, Format.b( clazz, obj), id);
    }

    /**
     * Casts whatever Util.get returns for the name to a collection of instances. getMappingSet
     * adds new children to it.
     */
    @Override
    public Collection<Instance> getCollection(Instance instance, String name) {
        return (Collection<Instance>) Util.get(instance, name);
    }

    @Override
    public Instance getInstance() {
        return currentInstance;
    }

    /**
     * Matches each attribute's bare qualified name against the table, so any element in the
     * section shares the same attribute keys. Unmatched attributes are dropped. haveAttribute
     * reflects whether anything matched, and null attributes return null with haveAttribute
     * unchanged.
     */
    private Map<Clazz,StringBuffer> getAttribute( Attributes atts, Map<String, Clazz> map) {
    	Map<Clazz,StringBuffer> result = null;
    	Clazz clazzAttribute = null;
    	StringBuffer curBufAttr = null;
        if( atts != null) {
        	result = new HashMap<Clazz,StringBuffer>();
			for( int i = 0;i < atts.getLength(); i++) {
				String qualifiedName = atts.getQName(i);
				clazzAttribute = map.get( qualifiedName);
				// A scaleNumber attribute is stored as a power of ten, not as given.
				if("scaleNumber".equals(qualifiedName) && clazzAttribute != null){
					curBufAttr = getGradeAttribute(clazzAttribute, atts ,qualifiedName);
				} else {
					curBufAttr = clazzAttribute != null ? new StringBuffer("").append( atts.getValue( qualifiedName)) : null;
				}
				if( clazzAttribute != null) {
					result.put( clazzAttribute, curBufAttr);
				}
			}
			haveAttribute = result.size() > 0;
			return result;
		}
    	return result;
    }

    private Map<Clazz,StringBuffer> getAttribute( Attributes atts, Map<String, Clazz> map, String elementName) {
    	Map<Clazz,StringBuffer> result = null;
    	Clazz clazzAttribute = null;
    	StringBuffer curBufAttr = null;
        if( atts != null) {
        	result = new HashMap<Clazz,StringBuffer>();
			for( int i = 0;i < atts.getLength(); i++) {
				String qualifiedName = atts.getQName(i);
				// Attributes are keyed element@attribute here, so the same attribute name can map
				// differently per element.
				clazzAttribute = map.get( elementName + "@" + qualifiedName);
				if("scaleNumber".equals(qualifiedName) && clazzAttribute != null){
					curBufAttr = getGradeAttribute(clazzAttribute, atts ,qualifiedName);
				}else{
					curBufAttr = clazzAttribute != null ? new StringBuffer("").append( atts.getValue( qualifiedName)) : null;
				}
				if( clazzAttribute != null) {
					result.put( clazzAttribute, curBufAttr);
				}
			}
			haveAttribute = result.size() > 0;
			return result;
		}
    	return result;
    }

    /**
     * Creates a new instance of the attribute type named setName, adds it to that collection and
     * to nodes, and makes it currentInstance. It then numbers it with sortIndex equal to the new
     * collection size (1 for the first) and stores it.
     */
    private void getMappingSet(String setName) {
    	Collection<Instance> col = getCollection(currentInstance, setName);
        // Goods items go into the wares collection of the instance reached through declaration,
        // and their type comes from that instance's type, not from the current consignment.
        if ("wares".equals(setName)) {
            Instance declaration = (Instance)Util.get(currentInstance, "declaration");
            col = getCollection(declaration, setName);
            currentInstance = Util.getAttributeType(declaration.getType(), setName).newInstance();
        } else {
            currentInstance = Util.getAttributeType(currentInstance.getType(), setName).newInstance();
        }
    	nodes.add( currentInstance);
    	col.add( currentInstance);
        set(Short.class, col.size() + "", "sortIndex");
    	currentInstance.store();
    }

    private StringBuffer getGradeAttribute(Clazz clazzAttribute, Attributes atts , String qualifiedName){
		// Rounds ten to the attribute's power: 2 gives 100 and -2 gives 0. A non-numeric value
		// makes Integer.parseInt throw NumberFormatException.
		return new StringBuffer("").append((int) Math.round(Math.pow(10, Integer.parseInt(atts.getValue(qualifiedName)))));
    }

    /**
     * Looks up the country classifier by the property's alpha2 through the OnOff filter with today
     * as both on and off date. On exactly one match it copies code and short onto prop.code and
     * prop.short; zero or several matches leave them unchanged.
     */
    private void setCountryDigitCodeShortName(String prop) {
    	Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
        Instance ex = type.newInstance();
        String alpha2 = (String)Util.get(currentInstance, prop + ".alpha2");
        Util.set( ex, alpha2, "alpha2");
        Util.set( ex, Util.getCurrentDate(), "onDate");
        Util.set( ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
        if(col.size() == 1) {
            String code = (String)Util.get(col.iterator().next(), "code");
            String shortName = (String)Util.get(col.iterator().next(), "short");
            Util.set( currentInstance, code, prop + ".code");
            Util.set( currentInstance, shortName, prop + ".short");
        }
    }

    /**
     * The reverse lookup fills prop.alpha2 from prop.code under the same OnOff filter and the same
     * single-match rule.
     */
    private void setCountryLetterCodeByDigitCode(String prop) {
        Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
        Instance ex = type.newInstance();
        String code = (String)Util.get(currentInstance, prop + ".code");
        Util.set( ex, code, "code");
        Util.set( ex, Util.getCurrentDate(), "onDate");
        Util.set( ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
        if(col.size() == 1) {
            String alpha2 = (String)Util.get(col.iterator().next(), "alpha2");
            Util.set( currentInstance, alpha2, prop + ".alpha2");
        }
    }

    /**
     * Blocks 1, 2 and 3 select their own table. A count of 0 or above 3 falls back to the first
     * table.
     */
    private Map<String, Clazz> getMapByNumber(){
        switch(countAddGoodsMeasure) {
            case 1: {
                return mapAddGoodsMeasure1;
            }
            case 2: {
                return mapAddGoodsMeasure2;
            }
            case 3: {
                return mapAddGoodsMeasure3;
            }
            default: {
                return mapAddGoodsMeasure1;
            }
        }
    }

    /**
     * YYYY-MM-DD becomes DDMMYY; any value not exactly ten characters long becomes an empty
     * string.
     */
    private String xmlDateToString(String s) {
        if(s.length() == 10) {
                return s.substring(8) + s.substring(5,7) + s.substring(2, 4);
            }
        return "";
    }

    /**
     * Sets the filter fields through the parent first and then adds the out number for the given
     * instance.
     */
    @Override
    public void setFieldsForFilters(Instance epi, ByteArrayOutputStream out) {
        super.setFieldsForFilters(epi, out);
        setOutNumber(epi, out);
    }
}
