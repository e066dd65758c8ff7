/*
 * Reads a goods release application XML document through SAX callbacks and copies element text
 * into a tree of configurator Instance objects, rooted at the instance given to the constructor.
 * startElement first decides, from the section flags as they stand, whether the element's text is
 * captured, and then updates the flags and opens child instances for repeating sections.
 * characters fills the capture buffer, and endElement picks a table entry for the closing name,
 * converts the text and writes it to the instance on top of the nodes stack. Child instances are
 * stored and popped when their end tag closes. When the root element closes, classifier lookups
 * through the Context fill in derived codes and names on the root, and getInstance returns it.
 */
package com.torvaren.customs.activity.imports.xml.vdt;

import com.torvaren.customs.converter.xml.XMLUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * All parse state lives in instance fields and none of it is reset after construction, while the
 * lookup tables are static and shared by every Handler.
 */
public class Handler implements ContentHandler {

	private static final Logger log = Logger.getLogger(Handler.class);

	/**
	 * A table entry. id is the dotted property path passed to Util.set on the current instance,
	 * such as "declarant.name". clazz is the target type; the String default means the text is
	 * stored as it is. pattern, when set, makes endElement parse the text as a date with that
	 * format instead of converting it through Format.b.
	 */
	private static class Clazz {
		String id;
		Class clazz = String.class;
		String pattern; // for date

		Clazz(String id) {
			this.id = id;
		}

		Clazz(String id, Class clazz) {
			this.id = id;
			this.clazz = clazz;
		}

		Clazz(String id, Class clazz, String pattern) {
			this.id = id;
			this.clazz = clazz;
			this.pattern = pattern;
		}
	}

	/**
	 * A String-typed entry that endElement treats as a time of day to merge into a Date already
	 * stored under the same id, not as a value in its own right.
	 */
	private static class TimeClass extends Clazz {

		TimeClass(String id) {
			super(id);
		}

		/**
		 * Takes the Calendar that XMLUtil.parseTime builds from the time text and overwrites only
		 * its year, month and day with those of date. The hour, minute and second therefore come
		 * from the text, and the calendar day comes from date. A new Date is returned and the date
		 * argument is left unchanged.
		 */
		static Date parse(Date date, String time) {
			Calendar cal = XMLUtil.parseTime(time);

			Calendar tmp = Calendar.getInstance();
			tmp.setTime(date);
			cal.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DAY_OF_MONTH));

			return cal.getTime();
		}
	}

	/**
	 * Collects character data for the element being captured. startElement replaces it with an
	 * empty buffer only when the element name has an entry in the table for the active section,
	 * and endElement sets it to null after writing. Between those points characters discards text.
	 * It starts as an empty buffer rather than null, so text before the first captured element is
	 * appended to it.
	 */
	private StringBuffer curBuf = new StringBuffer();

	/**
	 * The instance that receives every write. Each push assigns it together with nodes.add and
	 * each removeLast reads it back from the top of nodes, so while nodes is non-empty it is the
	 * last element of nodes.
	 */
	private Instance currentInstance;
	/**
	 * Stack of open instances, with the root at index 0. Each repeating section pushes its child
	 * here when it opens, and removeLast pops it when the matching end tag arrives, which hands
	 * writes back to the parent.
	 */
	private List<Instance> nodes = new ArrayList<Instance> ();

	/**
	 * These Boolean flags record which XML section the parser is inside. Each is set in
	 * startElement when its section element opens and cleared in endElement when it closes. The
	 * nested if/else chains in both methods read them in a fixed priority to pick one lookup
	 * table. Each flag is a single bit, not a depth count, so a nested element of the same name
	 * clears it at its own end tag.
	 */
	private Boolean isDeclarant = false;
	private Boolean isRecipient = false;
	private Boolean isSender = false;
	/**
	 * isOrg and isPerson choose between the organisation address table and the identity-card
	 * address table for a party. Opening a party section sets isOrg. A csdo:TaxpayerId switches to
	 * organisation and a casdo:PersonId switches to person, so whichever of the two appears last
	 * decides.
	 */
	private Boolean isOrg = false;
	private Boolean isPerson = false;
	private Boolean isBranch = false;
	private Boolean isAddress = false;
	/**
	 * Set by any cacdo:RegisterDocumentIdDetails in any section. It is read by the declarant and
	 * goods-location branches to reach their registration tables.
	 */
	private Boolean isRegisterDocumentId = false;
	private Boolean isContact = false;
	private Boolean isIdentityDoc = false;
	/**
	 * Consignor, consignee, goods location, guarantees and goods items all open inside this
	 * section. The sender and recipient flags are tested ahead of it in both chains, so while
	 * inside a consignor or consignee the party tables take over from the shipment tables.
	 */
	private Boolean isGRAGoodsShipment = false;
	private Boolean isDepartureCountry = false;
	private Boolean isDestinationCountry = false;
	private Boolean isInvoiceValue = false;
	private Boolean isGoodsLocation = false;
	/**
	 * isFillerDoc covers cacdo:SignatoryRepresentativeDetails (registration and contract of the
	 * representative), and isFiller further down covers cacdo:SignatoryPersonV2Details (signing
	 * person, identity document and power of attorney).
	 */
	private Boolean isFillerDoc = false;
	private Boolean isRegisterDoc = false;
	private Boolean isRepresentativeContract = false;
	private Boolean isFiller = false;
	private Boolean isSigningDetails = false;
	private Boolean isSignatoryPersonIdentity = false;
	private Boolean isPowerOfAttorney = false;
	private Boolean isPaymentGuarantee = false;
	private Boolean isGRAGoodsItem = false;
	/**
	 * Counts casdo:GoodsDescriptionText elements opened in the current goods item outside any
	 * goods item group, and is reset to 0 when a goods item opens. The first text goes to the
	 * item's description. From the second on, each text gets its own VDTWareDescription child.
	 * Being a Short, it wraps to a negative value after 32767, after which further texts are
	 * treated like the first.
	 */
	private Short goodsDescriptionCount = 0;
	private Boolean isIPObjectRegistry = false;
	private Boolean isOriginCountry = false;
	private Boolean isGoodsMeasure = false;
	private Boolean isGoodsTraceabilityMeasure = false;
	private Boolean isGoodsItemGroup = false;
	private Boolean isPrecedingDoc = false;
	private Boolean isEpiNumber = false;
	private Boolean isPrecedingDocDetails = false;
	private Boolean isPrecedingGoodsMeasure = false;
	private Boolean isPresentedDoc = false;
	/**
	 * Sub-sections of a presented document. The customs document and DTM document tables are only
	 * reached while DocumentPresenting is also set, because both chains test them inside that
	 * branch.
	 */
	private Boolean isPresentedDoc_DocumentPresenting = false;
	private Boolean isPresentedDoc_CustomsDoc = false;
	private Boolean isPresentedDoc_DTMDoc = false;
	/**
	 * currencyCode attribute of a casdo:CAValueAmount met in the shipment outside any goods item.
	 * It is written to currencyCode.alpha3 of the root when the document ends.
	 */
	private String currencyCode14;
	/**
	 * currencyCode attribute of casdo:CAValueAmount inside the current goods item. It is set to
	 * empty when each item opens and written to the item's currency.alpha3 when the item closes,
	 * so an item without an amount gets an empty code rather than the previous item's.
	 */
	private String currencyCodeGoods;
	/**
	 * currencyCode attribute of casdo:GuaranteeAmount, written to the guarantee's currency.alpha3
	 * when the guarantee closes.
	 */
	private String currencyCodePaymentGuarantee;
	/**
	 * These person flags are set to true when the party section closes while isPerson holds, and
	 * no line sets them back to false. At document end they make the party's name move to its
	 * identity-card full name.
	 */
	private Boolean isDeclarantPerson = false;
	private Boolean isSenderPerson = false;
	private Boolean isRecipientPerson = false;
	/**
	 * True while a cacdo:RegisterDocumentIdDetails is open inside a sender. endElement uses it to
	 * route the sender's registration number and country to mapSenderUEO.
	 */
	private boolean isUeoSender;
	private Boolean isExciseStampDetail = false;
	/**
	 * Supplies the type factory used for classifier lookups when sections and the document end.
	 */
	private Context ctx;

	/**
	 * Fills the four tables that have no static initializer (traceability measure, excise stamps,
	 * EPI number parts and preceding-goods details). Each construction replaces their entries with
	 * new Clazz objects, so they are empty until the first Handler exists. The three EPI entries
	 * all target EPIId. endElement tells them apart by comparing object identity against the
	 * current map values, which stays consistent because the lookup and the comparison read the
	 * same map.
	 */
	public Handler(Context ctx, Instance instance) {
	    mapTraceabilityMeasure.put("casdo:GoodsMeasure", new Clazz("traceabilityQuantity", Double.class));
	    mapTraceabilityMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitTraceability.short"));
	    mapExciseStampDetails.put("casdo:ExciseStampQuantity", new Clazz("exciseStampQuantity"));
	    mapEpiNumber.put("csdo:UnifiedCountryCode", new Clazz("EPIId"));
	    mapEpiNumber.put("csdo:EventDate", new Clazz("EPIId"));
	    mapEpiNumber.put("casdo:PreliminaryInformationSeqId", new Clazz("EPIId"));
	    mapPrecedingDocDetails.put("csdo:UnifiedNetMassMeasure", new Clazz("unifiedNetMassMeasure", Double.class));
		
		// The root becomes the bottom of the nodes stack and is stored before any element arrives.
		// Children created later are attached to it through its collections.
		currentInstance = instance;
		nodes.add(currentInstance);
		currentInstance.store();
		
		this.ctx = ctx;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		// Do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		// Do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
		// Do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String,
	 * java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// Do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
		// Do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
			throws SAXException {

		// First phase: decide whether this element's text is captured, using the flags as they
		// were before this element. Only names present in the table chosen for the current section
		// get a fresh buffer. The flags for this element are updated afterwards, so a section's
		// own start tag is judged in its parent's context. Party branches are tested before the
		// shipment branch, which lets consignor and consignee, both opened inside the shipment,
		// take precedence.
		if (isDeclarant) {
			// Within a party, branch details come first. Inside a branch only the branch address
			// and contact tables apply; any other name is checked against the branch table itself.
			if (isBranch) {
				if (isAddress) {
					if (mapDeclarantBranchAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isContact) {
					if (mapCommunicationDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else {
					if (mapDeclarantBranch.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				}
			} else if (isAddress && isOrg) {
				if (mapDeclarantAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isAddress && isPerson) {
				if (mapDeclarantIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isRegisterDocumentId) {
				if (mapDeclarantRegisterDocumentId.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isIdentityDoc) {
				if (mapDeclarantIdentityDoc.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isContact) {
				if (mapCommunicationDetails.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else {
				// Brief name and full name both target declarant.name, so whichever element closes
				// later overwrites the other.
				if (mapDeclarantBriefName.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapDeclarant.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			}
		} else if (isSender) {
			if (isBranch) {
				if (isAddress) {
					if (mapSenderBranchAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isContact) {
					if (mapCommunicationDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else {
					if (mapSenderBranch.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				}
			} else if (isAddress && isOrg) {
				if (mapSenderAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isAddress && isPerson) {
				if (mapSenderIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isIdentityDoc) {
				if (mapSenderIdentityDoc.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isContact) {
				if (mapCommunicationDetails.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else {
				if (mapSenderBriefName.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSender.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderUEO.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			}
		} else if (isRecipient) {
			if (isBranch) {
				if (isAddress) {
					if (mapRecipientBranchAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isContact) {
					if (mapCommunicationDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else {
					if (mapRecipientBranch.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				}
			} else if (isAddress && isOrg) {
				if (mapRecipientAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isAddress && isPerson) {
				if (mapRecipientIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isIdentityDoc) {
				if (mapRecipientIdentityDoc.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isContact) {
				if (mapCommunicationDetails.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else {
				if (mapRecipientBriefName.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipient.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			}
		} else if (isGRAGoodsShipment) {
			// Shipment sub-sections are tried in a fixed order. A name that no sub-section table
			// knows is not captured, even if the shipment table itself has it.
			if (isDepartureCountry) {
				if (mapDepartureCountry.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isDestinationCountry) {
				if (mapDestinationCountry.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isInvoiceValue) {
				if (mapInvoiceValue.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isGoodsLocation) {
				if (isRegisterDocumentId) {
					if (mapGoodsLocationDocumentId.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isAddress) {
					if (mapGoodsLocationAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else {
					if (mapGoodsLocation.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				}
			} else if (isPaymentGuarantee) {
				if (mapPaymentGuarantee.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isGRAGoodsItem) {
				// GoodsDescriptionText directly in an item is counted here, ahead of every other
				// item sub-section test. For example, the first text gives a count of 1 and is
				// captured through mapGRAGoodsItem into the item's description. The second gives a
				// count of 2 and is captured through mapGoodsDescription, and the block further
				// down, running in the same call, creates the VDTWareDescription child that
				// receives it.
				if (!isGoodsItemGroup && qualifiedName.equals("casdo:GoodsDescriptionText")) {
					goodsDescriptionCount++;
					if (goodsDescriptionCount > 1) {
						if (mapGoodsDescription.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						}
					} else {
						if (mapGRAGoodsItem.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						}
					}
				} else if (isIPObjectRegistry) {
					if (mapIPObjectRegistry.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isOriginCountry) {
					if (mapOriginCountry.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isGoodsMeasure) {
					if (mapGoodsMeasure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isGoodsTraceabilityMeasure) {
					if (mapTraceabilityMeasure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isExciseStampDetail) {
					if (mapExciseStampDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isPrecedingDoc) {
					if (mapPrecedingDoc.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapEpiNumber.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapPrecedingDocDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapPrecedingGoodsMeasure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isPresentedDoc) {
					// Customs and DTM document tables apply only inside DocumentPresenting;
					// otherwise the presented-document table is used.
					if (isPresentedDoc_DocumentPresenting) {
						if (isPresentedDoc_CustomsDoc) {
							if (mapPresentedDoc_CustomsDoc.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							}
						} else if (isPresentedDoc_DTMDoc) {
							if (mapPresentedDoc_DTMDoc.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							}
						} else if (mapPresentedDoc_DocumentPresenting.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						}
					} else if (mapPresentedDoc.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isGoodsItemGroup) {
					if (qualifiedName.equals("csdo:ProductInstanceId")) {
						if (mapProductInstanceId.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						}
					} else {
						if (mapGoodsItemGroup.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						}
					}
				} else {
					if (mapGRAGoodsItem.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				}
			} else {
				if (mapGRAGoodsShipment.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			}
		} else if (isFillerDoc) {
			if (isRegisterDoc) {
				if (mapRegisterDoc.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isRepresentativeContract) {
				if (mapRepresentativeContract.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			}
		} else if (isFiller) {
			if (isSigningDetails) {
				if (isContact) {
					if (mapCommunicationDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else {
					if (mapSigningDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				}
			} else if (isSignatoryPersonIdentity) {
				if (mapSignatoryPersonIdentity.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isPowerOfAttorney) {
				if (mapPowerOfAttorney.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			}
		} else if (map.containsKey(qualifiedName)) {
			curBuf = new StringBuffer();
		}

		// Second phase: update the section flags for this element. A declarant is assumed to be an
		// organisation until a casdo:PersonId says otherwise.
		if (qualifiedName.equals("cacdo:DeclarantDetails")) {
			isDeclarant = true;
			isOrg = true;
		}
		// These two switches apply in every section, so any TaxpayerId or PersonId, not only one
		// in a party, changes isOrg and isPerson.
		if (qualifiedName.equals("csdo:TaxpayerId")) {
			isOrg = true;
			isPerson = false;
		}

		if (qualifiedName.equals("casdo:PersonId")) {
			isPerson = true;
			isOrg = false;
		}

		if (qualifiedName.equals("ccdo:SubjectAddressDetails")) {
			isAddress = true;
		}
		// Tested while isSender is still set and before isRegisterDocumentId is raised, which
		// marks the registration block as the sender's own.
		if (isSender && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
			isUeoSender = true;
		}
		if (qualifiedName.equals("cacdo:SubjectBranchDetails")) {
			isBranch = true;
		}
		// The same element under a signatory person sets isSignatoryPersonIdentity further down
		// instead, because isIdentityDoc is only raised inside a party.
		if ((isDeclarant || isSender || isRecipient) && qualifiedName.equals("ccdo:IdentityDocV3Details")) {
			isIdentityDoc = true;
		}
		if (qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
			isRegisterDocumentId = true;
		}
		if (qualifiedName.equals("cacdo:GRAGoodsShipmentDetails")) {
			isGRAGoodsShipment = true;
		}

		// Only within the shipment: consignor and consignee reuse the sender and recipient flags,
		// and both start as organisations. The else-if chain means one element triggers at most
		// one of these branches.
		if (isGRAGoodsShipment) {
			if (qualifiedName.equals("cacdo:DepartureCountryDetails")) {
				isDepartureCountry = true;
			} else if (qualifiedName.equals("cacdo:DestinationCountryDetails")) {
				isDestinationCountry = true;
			} else if (qualifiedName.equals("cacdo:ConsignorDetails")) {
				isSender = true;
				isOrg = true;
			} else if (qualifiedName.equals("cacdo:ConsigneeDetails")) {
				isRecipient = true;
				isOrg = true;
			} else if (qualifiedName.equals("cacdo:GoodsLocationDetails")) {
				isGoodsLocation = true;
			} else if (!isGRAGoodsItem && qualifiedName.equals("casdo:CAValueAmount")) {
				currencyCode14 = atts.getValue("currencyCode");
			} else if (isGRAGoodsItem && qualifiedName.equals("casdo:CAValueAmount")) {
				currencyCodeGoods = atts.getValue("currencyCode");
			} else if (isPaymentGuarantee && qualifiedName.equals("casdo:GuaranteeAmount")) {
				currencyCodePaymentGuarantee = atts.getValue("currencyCode");
			}
		}
		if (qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")) {
			isFillerDoc = true;
		}
		// Inside the representative block, RegisterDocumentIdDetails also raises isRegisterDoc.
		// Both flags drop together at its end tag.
		if (isFillerDoc) {
			if (qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isRegisterDoc = true;
			} else if (qualifiedName.equals("cacdo:RepresentativeContractDetails")) {
				isRepresentativeContract = true;
			}
		}
		if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")) {
			isFiller = true;
		}
		// The same ccdo:IdentityDocV3Details name means the signatory's document here. endElement
		// clears both identity flags on it.
		if (isFiller) {
			if (qualifiedName.equals("cacdo:SigningDetails")) {
				isSigningDetails = true;
			} else if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
				isSignatoryPersonIdentity = true;
			} else if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails")) {
				isPowerOfAttorney = true;
			}
		}
		if (isPresentedDoc) {
			if (qualifiedName.equals("cacdo:DocumentPresentingDetails")) {
				isPresentedDoc_DocumentPresenting = true;
			} else if (qualifiedName.equals("cacdo:CustomsDocIdDetails")) {
				isPresentedDoc_CustomsDoc = true;
			} else if (qualifiedName.equals("cacdo:DTMDocDetails")) {
				isPresentedDoc_DTMDoc = true;
			}
		}
		// Opening a contact section creates a child in the collection named VDTContactList plus
		// the suffix from setTypeContact. For example, inside a sender branch this gives
		// VDTContactListSenderBranch, and outside any party it gives VDTContactList alone. Contact
		// fields are written to this child until the end tag pops it.
		if (qualifiedName.equals("ccdo:CommunicationDetails")) {
			isContact = true;
			String type = "VDTContactList" + setTypeContact();

			// The pattern shared by every repeating section: fetch the live collection from the
			// parent, create an instance of the attribute's declared type, push it on nodes, add
			// it to the collection and number it. The number is the collection size after the add,
			// so the third contact gets sortIndex 3.
			Collection<Instance> col = getCollection(currentInstance, type);
			currentInstance = Util.getAttributeType(currentInstance.getType(), type).newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
		// Guarantees are only tracked inside the shipment, and each one becomes a child of the
		// current instance in its guaranties collection.
		if (isGRAGoodsShipment && qualifiedName.equals("cacdo:PaymentGuaranteeDetails")) {
			isPaymentGuarantee = true;
			String type = "guaranties";
			Collection<Instance> col = getCollection(currentInstance, type);
			currentInstance = Util.getAttributeType(currentInstance.getType(), type).newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}

		// A goods item resets the description count and the item currency before becoming a child
		// in wares. Its 1-based position is stored as wareIndex rather than sortIndex.
		if (qualifiedName.equals("cacdo:GRAGoodsItemDetails")) {
			isGRAGoodsItem = true;
			goodsDescriptionCount = 0;
			currencyCodeGoods = "";
			String type = "wares";
			Collection<Instance> col = getCollection(currentInstance, type);
			currentInstance = Util.getAttributeType(currentInstance.getType(), type).newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "wareIndex");
			currentInstance.store();
		}
		// goodsDescriptionCount was already incremented in the first phase of this same call, so
		// this block fires from the second description on. It runs after the goods item block, so
		// the child attaches to the open item.
		if (!isGoodsItemGroup && goodsDescriptionCount > 1 && qualifiedName.equals("casdo:GoodsDescriptionText")) {
			String type = "VDTWareDescription";
			Collection<Instance> col = getCollection(currentInstance, type);
			currentInstance = Util.getAttributeType(currentInstance.getType(), type).newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}

		// Each IP object registry entry becomes a VDTIntellectualProperty child. Its country code
		// is completed by setCountry when it closes.
		if (isGRAGoodsItem && qualifiedName.equals("cacdo:IPObjectRegistryIdDetails")) {
			isIPObjectRegistry = true;

			String type = "VDTIntellectualProperty";
			Collection<Instance> col = getCollection(currentInstance, type);
			currentInstance = Util.getAttributeType(currentInstance.getType(), type).newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}

		// These three item sub-sections only set flags: their values are written to the goods item
		// instance itself, not to a child.
		if (isGRAGoodsItem && qualifiedName.equals("cacdo:OriginCountryDetails")) {
			isOriginCountry = true;
		}

		if (isGRAGoodsItem && qualifiedName.equals("cacdo:GoodsMeasureDetails")) {
			isGoodsMeasure = true;
		}
		if (isGRAGoodsItem && qualifiedName.equals("cacdo:GoodsTraceabilityMeasureDetails")) {
			isGoodsTraceabilityMeasure = true;
		}
		if (isGRAGoodsItem && qualifiedName.equals("cacdo:ExciseStampDetails")) {
			isExciseStampDetail = true;
		}
		// Each preceding document becomes a VDTPrecedingDoc child. EPI parts, preceding goods
		// details and their measures are all written to this child.
		if (isGRAGoodsItem && qualifiedName.equals("cacdo:PrecedingDocDetails")) {
			isPrecedingDoc = true;

			String type = "VDTPrecedingDoc";
			Collection<Instance> col = getCollection(currentInstance, type);
			currentInstance = Util.getAttributeType(currentInstance.getType(), type).newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
		// EPI and preceding-goods flags are raised only while a preceding document is open. The
		// measure flag further requires preceding goods details.
		if (isPrecedingDoc && qualifiedName.equals("cacdo:PreliminaryInformationIdDetails")) {
			isEpiNumber = true;
		}
		if (isPrecedingDoc && qualifiedName.equals("cacdo:PrecedingGoodsDetails")) {
			isPrecedingDocDetails = true;
		}
		if (isPrecedingDocDetails && qualifiedName.equals("cacdo:GoodsMeasureDetails")) {
			isPrecedingGoodsMeasure = true;
		}
		// Each presented document becomes a VDTPresentedDoc child. Its dispatch country is
		// completed when it closes.
		if (isGRAGoodsItem && qualifiedName.equals("cacdo:GRAPresentedDocDetails")) {
			isPresentedDoc = true;

			String type = "VDTPresentedDoc";
			Collection<Instance> col = getCollection(currentInstance, type);
			currentInstance = Util.getAttributeType(currentInstance.getType(), type).newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
		// Each goods item group becomes a VDTWareGroup child of the goods item.
		if (isGRAGoodsItem && qualifiedName.equals("cacdo:GoodsItemGroupDetails")) {
			isGoodsItemGroup = true;

			String type = "VDTWareGroup";
			Collection<Instance> col = getCollection(currentInstance, type);
			currentInstance = Util.getAttributeType(currentInstance.getType(), type).newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
		// While the group is current, the product instance child is added to the group's own
		// collection and left unnumbered. It is popped at the ProductInstanceId end tag, which
		// returns writes to the group.
		if (isGoodsItemGroup && qualifiedName.equals("csdo:ProductInstanceId")) {

			String type = "VDTWareGroupInstanceId";
			Collection<Instance> col = getCollection(currentInstance, type);
			currentInstance = Util.getAttributeType(currentInstance.getType(), type).newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			currentInstance.store();
		}

	}

	/**
	 * Header fields of the root, built through an anonymous subclass's initializer. endElement
	 * also uses this map as a fallback for any name that no section table resolved. Dates are
	 * parsed with yyyy-MM-dd.
	 */
	private static Map<String, Clazz> map = new HashMap<String, Clazz>() {
		{
			{
				put("csdo:EDocCode", new Clazz("docCode"));
				put("csdo:EDocId", new Clazz("uniqueKey"));
				put("csdo:EDocDateTime", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
				put("casdo:EDocIndicatorCode", new Clazz("electronicDocumentSign"));
				put("casdo:CustomsProcedureCode", new Clazz("mainCustomsMode.code"));
				put("casdo:PreviousCustomsProcedureModeCode", new Clazz("precCustomsMode.code"));
				put("csdo:PageQuantity", new Clazz("totalSheetCount", Short.class));
				put("casdo:GoodsCategoryCode", new Clazz("goodsCategory"));
				put("csdo:EndDate", new Clazz("vdtEndDate", Date.class, "yyyy-MM-dd"));
			}
		}
	};

	/**
	 * The country entries in these tables set only alpha2. setCountry at document end looks up the
	 * code and short name of the same country property in the classifier.
	 */
	private static Map<String, Clazz> mapDeclarant = new HashMap<String, Clazz>();
	static {
		{
			{
				mapDeclarant.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgRegCountry.alpha2"));
				mapDeclarant.put("csdo:SubjectName", new Clazz("declarant.name"));
				mapDeclarant.put("csdo:TaxpayerId", new Clazz("declarant.code"));
				mapDeclarant.put("casdo:PersonId", new Clazz("declarantIdCard.numberRB"));
			}
		}
	}

	private static Map<String, Clazz> mapDeclarantBriefName = new HashMap<String, Clazz>();
	static {
		{
			{
				mapDeclarantBriefName.put("csdo:SubjectBriefName", new Clazz("declarant.name"));
			}
		}
	}

	/**
	 * The address country targets the same property as the declarant's own country entry, so
	 * whichever element closes later sets declarantOrgRegCountry.alpha2.
	 */
	private static Map<String, Clazz> mapDeclarantAddress = new HashMap<String, Clazz>();
	static {
		{
			{
				mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgRegCountry.alpha2"));
				mapDeclarantAddress.put("csdo:RegionName", new Clazz("declarant.region"));
				mapDeclarantAddress.put("csdo:CityName", new Clazz("declarant.city"));
				mapDeclarantAddress.put("csdo:StreetName", new Clazz("declarant.street"));
				mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz("declarant.house"));
				mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz("declarant.room"));
			}
		}
	}

	private static Map<String, Clazz> mapDeclarantBranch = new HashMap<String, Clazz>();
	static {
		{
			{
				mapDeclarantBranch.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgBranchCountry.alpha2"));
				mapDeclarantBranch.put("csdo:SubjectName", new Clazz("declarantBranch.name"));
				mapDeclarantBranch.put("csdo:TaxpayerId", new Clazz("declarantBranch.code"));
			}
		}
	}

	private static Map<String, Clazz> mapDeclarantBranchAddress = new HashMap<String, Clazz>();
	static {
		{
			{
				mapDeclarantBranchAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantBranchOrgRegCountry.alpha2"));
				mapDeclarantBranchAddress.put("csdo:RegionName", new Clazz("declarantBranch.region"));
				mapDeclarantBranchAddress.put("csdo:CityName", new Clazz("declarantBranch.city"));
				mapDeclarantBranchAddress.put("csdo:StreetName", new Clazz("declarantBranch.street"));
				mapDeclarantBranchAddress.put("csdo:BuildingNumberId", new Clazz("declarantBranch.house"));
				mapDeclarantBranchAddress.put("csdo:RoomNumberId", new Clazz("declarantBranch.room"));
			}
		}
	}

	/**
	 * Registration fields of the declarant. Its country is resolved through declarantUeoCountry at
	 * document end.
	 */
	private static Map<String, Clazz> mapDeclarantRegisterDocumentId = new HashMap<String, Clazz>();
	static {
		{
			{
				mapDeclarantRegisterDocumentId.put("casdo:RegistrationNumberId", new Clazz("declarantRegistrationNumber.licenseNumber"));
				mapDeclarantRegisterDocumentId.put("csdo:UnifiedCountryCode", new Clazz("declarantUeoCountry.alpha2"));
			}
		}
	}

	/**
	 * DocCreationDate is parsed as a date, and the document kind code is later completed with its
	 * name through the classifiers at document end.
	 */
	private static Map<String, Clazz> mapDeclarantIdentityDoc = new HashMap<String, Clazz>();
	static {
		{
			{
				mapDeclarantIdentityDoc.put("csdo:UnifiedCountryCode", new Clazz("declarantIdCardRegCountry.alpha2"));
				mapDeclarantIdentityDoc.put("csdo:IdentityDocKindCode", new Clazz("declarantIdentityCard.code"));
				mapDeclarantIdentityDoc.put("csdo:DocSeriesId", new Clazz("declarantIdCard.series"));
				mapDeclarantIdentityDoc.put("csdo:DocId", new Clazz("declarantIdCard.number"));
				mapDeclarantIdentityDoc.put("csdo:DocCreationDate", new Clazz("declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
			}
		}
	}

	private static Map<String, Clazz> mapDeclarantIdCardAddress = new HashMap<String, Clazz>();
	static {
		{
			{
				mapDeclarantIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantIdCardRegCountry.alpha2"));
				mapDeclarantIdCardAddress.put("csdo:RegionName", new Clazz("declarantIdCard.region"));
				mapDeclarantIdCardAddress.put("csdo:CityName", new Clazz("declarantIdCard.city"));
				mapDeclarantIdCardAddress.put("csdo:StreetName", new Clazz("declarantIdCard.street"));
				mapDeclarantIdCardAddress.put("csdo:BuildingNumberId", new Clazz("declarantIdCard.house"));
				mapDeclarantIdCardAddress.put("csdo:RoomNumberId", new Clazz("declarantIdCard.room"));
			}
		}
	}

	/**
	 * The ids are relative: the contact child is the current instance while these elements close,
	 * so code, name and contact land on it, whichever party opened it.
	 */
	private static Map<String, Clazz> mapCommunicationDetails = new HashMap<String, Clazz>();
	static {
		{
			{
				mapCommunicationDetails.put("csdo:CommunicationChannelCode", new Clazz("code"));
				mapCommunicationDetails.put("csdo:CommunicationChannelName", new Clazz("name"));
				mapCommunicationDetails.put("csdo:CommunicationChannelId", new Clazz("contact"));
			}
		}
	}

	/**
	 * The shipment's amount is converted with Format.b to Double and stored as invoiceCost on the
	 * root.
	 */
	private static Map<String, Clazz> mapGRAGoodsShipment = new HashMap<String, Clazz>();
	static {
		{
			{
				mapGRAGoodsShipment.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeight", Double.class));
				mapGRAGoodsShipment.put("casdo:CAValueAmount", new Clazz("invoiceCost", Double.class));
			}
		}
	}

	private static Map<String, Clazz> mapDepartureCountry = new HashMap<String, Clazz>();
	static {
		{
			{
				mapDepartureCountry.put("casdo:CACountryCode", new Clazz("dispatchCountry.alpha2"));
				mapDepartureCountry.put("casdo:ShortCountryName", new Clazz("dispatchCountry.short"));
			}
		}
	}

	private static Map<String, Clazz> mapDestinationCountry = new HashMap<String, Clazz>();
	static {
		{
			{
				mapDestinationCountry.put("casdo:CACountryCode", new Clazz("destinationCountry.alpha2"));
				mapDestinationCountry.put("casdo:ShortCountryName", new Clazz("destinationCountry.short"));
			}
		}
	}

	private static Map<String, Clazz> mapInvoiceValue = new HashMap<String, Clazz>();
	static {
		{
			{
				mapInvoiceValue.put("casdo:CAValueAmount", new Clazz("invoiceCost", Double.class));
			}
		}
	}

	/**
	 * casdo:EqualIndicator is converted to Boolean through Format.b. PersonId goes to the sender's
	 * identity card.
	 */
	private static Map<String, Clazz> mapSender = new HashMap<String, Clazz>();
	static {
		{
			{
				mapSender.put("csdo:UnifiedCountryCode", new Clazz("senderOrgRegCountry.alpha2"));
				mapSender.put("csdo:SubjectName", new Clazz("sender.name"));
				mapSender.put("csdo:TaxpayerId", new Clazz("sender.code"));
				mapSender.put("casdo:PersonId", new Clazz("senderIdCard.numberRB"));
				mapSender.put("casdo:EqualIndicator", new Clazz("senderDeclarantEqualFlag", Boolean.class));
			}
		}
	}

	private static Map<String, Clazz> mapSenderBriefName = new HashMap<String, Clazz>();
	static {
		{
			{
				mapSenderBriefName.put("csdo:SubjectBriefName", new Clazz("sender.name"));
			}
		}
	}

	private static Map<String, Clazz> mapSenderAddress = new HashMap<String, Clazz>();
	static {
		{
			{
				mapSenderAddress.put("csdo:UnifiedCountryCode", new Clazz("senderOrgRegCountry.alpha2"));
				mapSenderAddress.put("csdo:RegionName", new Clazz("sender.region"));
				mapSenderAddress.put("csdo:CityName", new Clazz("sender.city"));
				mapSenderAddress.put("csdo:StreetName", new Clazz("sender.street"));
				mapSenderAddress.put("csdo:BuildingNumberId", new Clazz("sender.house"));
				mapSenderAddress.put("csdo:RoomNumberId", new Clazz("sender.room"));
			}
		}
	}

	/**
	 * Used only while isUeoSender holds. The country it sets is resolved through
	 * senderUnifiedCountry at document end.
	 */
	private static Map<String, Clazz> mapSenderUEO = new HashMap<String, Clazz>();
	static {
		{
			{
				mapSenderUEO.put("csdo:UnifiedCountryCode", new Clazz("senderUnifiedCountry.alpha2"));
				mapSenderUEO.put("casdo:RegistrationNumberId", new Clazz("senderRegNumberForeignUEO"));
			}
		}
	}

	private static Map<String, Clazz> mapSenderBranch = new HashMap<String, Clazz>();
	static {
		{
			{
				mapSenderBranch.put("csdo:UnifiedCountryCode", new Clazz("senderOrgBranchCountry.alpha2"));
				mapSenderBranch.put("csdo:SubjectName", new Clazz("senderBranch.name"));
				mapSenderBranch.put("csdo:TaxpayerId", new Clazz("senderBranch.code"));
			}
		}
	}

	private static Map<String, Clazz> mapSenderBranchAddress = new HashMap<String, Clazz>();
	static {
		{
			{
				mapSenderBranchAddress.put("csdo:UnifiedCountryCode", new Clazz("senderBranchOrgRegCountry.alpha2"));
				mapSenderBranchAddress.put("csdo:RegionName", new Clazz("senderBranch.region"));
				mapSenderBranchAddress.put("csdo:CityName", new Clazz("senderBranch.city"));
				mapSenderBranchAddress.put("csdo:StreetName", new Clazz("senderBranch.street"));
				mapSenderBranchAddress.put("csdo:BuildingNumberId", new Clazz("senderBranch.house"));
				mapSenderBranchAddress.put("csdo:RoomNumberId", new Clazz("senderBranch.room"));
			}
		}
	}

	private static Map<String, Clazz> mapSenderIdentityDoc = new HashMap<String, Clazz>();
	static {
		{
			{
				mapSenderIdentityDoc.put("csdo:UnifiedCountryCode", new Clazz("senderIdCardRegCountry.alpha2"));
				mapSenderIdentityDoc.put("csdo:IdentityDocKindCode", new Clazz("senderIdentityCard.code"));
				mapSenderIdentityDoc.put("csdo:DocSeriesId", new Clazz("senderIdCard.series"));
				mapSenderIdentityDoc.put("csdo:DocId", new Clazz("senderIdCard.number"));
				mapSenderIdentityDoc.put("csdo:DocCreationDate", new Clazz("senderIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
			}
		}
	}

	private static Map<String, Clazz> mapSenderIdCardAddress = new HashMap<String, Clazz>();
	static {
		{
			{
				mapSenderIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("senderIdCardRegCountry.alpha2"));
				mapSenderIdCardAddress.put("csdo:RegionName", new Clazz("senderIdCard.region"));
				mapSenderIdCardAddress.put("csdo:CityName", new Clazz("senderIdCard.city"));
				mapSenderIdCardAddress.put("csdo:StreetName", new Clazz("senderIdCard.street"));
				mapSenderIdCardAddress.put("csdo:BuildingNumberId", new Clazz("senderIdCard.house"));
				mapSenderIdCardAddress.put("csdo:RoomNumberId", new Clazz("senderIdCard.room"));
			}
		}
	}

	private static Map<String, Clazz> mapRecipient = new HashMap<String, Clazz>();
	static {
		{
			{
				mapRecipient.put("csdo:UnifiedCountryCode", new Clazz("recipientOrgRegCountry.alpha2"));
				mapRecipient.put("csdo:SubjectName", new Clazz("recipient.name"));
				mapRecipient.put("csdo:TaxpayerId", new Clazz("recipient.code"));
				mapRecipient.put("casdo:PersonId", new Clazz("recipientIdCard.numberRB"));
				mapRecipient.put("casdo:EqualIndicator", new Clazz("recipientDeclarantEqualFlag", Boolean.class));
			}
		}
	}
	
	private static Map<String, Clazz> mapRecipientBriefName = new HashMap<String, Clazz>();
	static {
		{
			{
				mapRecipientBriefName.put("csdo:SubjectBriefName", new Clazz("recipient.name"));
			}
		}
	}
	

	private static Map<String, Clazz> mapRecipientAddress = new HashMap<String, Clazz>();
	static {
		{
			{
				mapRecipientAddress.put("csdo:UnifiedCountryCode", new Clazz("recipientOrgRegCountry.alpha2"));
				mapRecipientAddress.put("csdo:RegionName", new Clazz("recipient.region"));
				mapRecipientAddress.put("csdo:CityName", new Clazz("recipient.city"));
				mapRecipientAddress.put("csdo:StreetName", new Clazz("recipient.street"));
				mapRecipientAddress.put("csdo:BuildingNumberId", new Clazz("recipient.house"));
				mapRecipientAddress.put("csdo:RoomNumberId", new Clazz("recipient.room"));
			}
		}
	}

	private static Map<String, Clazz> mapRecipientBranch = new HashMap<String, Clazz>();
	static {
		{
			{
				mapRecipientBranch.put("csdo:UnifiedCountryCode", new Clazz("recipientOrgBranchCountry.alpha2"));
				mapRecipientBranch.put("csdo:SubjectName", new Clazz("recipientBranch.name"));
				mapRecipientBranch.put("csdo:TaxpayerId", new Clazz("recipientBranch.code"));
			}
		}
	}

	private static Map<String, Clazz> mapRecipientBranchAddress = new HashMap<String, Clazz>();
	static {
		{
			{
				mapRecipientBranchAddress.put("csdo:UnifiedCountryCode", new Clazz("recipientBranchOrgRegCountry.alpha2"));
				mapRecipientBranchAddress.put("csdo:RegionName", new Clazz("recipientBranch.region"));
				mapRecipientBranchAddress.put("csdo:CityName", new Clazz("recipientBranch.city"));
				mapRecipientBranchAddress.put("csdo:StreetName", new Clazz("recipientBranch.street"));
				mapRecipientBranchAddress.put("csdo:BuildingNumberId", new Clazz("recipientBranch.house"));
				mapRecipientBranchAddress.put("csdo:RoomNumberId", new Clazz("recipientBranch.room"));
			}
		}
	}

	private static Map<String, Clazz> mapRecipientIdentityDoc = new HashMap<String, Clazz>();
	static {
		{
			{
				mapRecipientIdentityDoc.put("csdo:UnifiedCountryCode", new Clazz("recipientIdCardRegCountry.alpha2"));
				mapRecipientIdentityDoc.put("csdo:IdentityDocKindCode", new Clazz("recipientIdentityCard.code"));
				mapRecipientIdentityDoc.put("csdo:DocSeriesId", new Clazz("recipientIdCard.series"));
				mapRecipientIdentityDoc.put("csdo:DocId", new Clazz("recipientIdCard.number"));
				mapRecipientIdentityDoc.put("csdo:DocCreationDate", new Clazz("recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
			}
		}
	}

	private static Map<String, Clazz> mapRecipientIdCardAddress = new HashMap<String, Clazz>();
	static {
		{
			{
				mapRecipientIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("recipientIdCardRegCountry.alpha2"));
				mapRecipientIdCardAddress.put("csdo:RegionName", new Clazz("recipientIdCard.region"));
				mapRecipientIdCardAddress.put("csdo:CityName", new Clazz("recipientIdCard.city"));
				mapRecipientIdCardAddress.put("csdo:StreetName", new Clazz("recipientIdCard.street"));
				mapRecipientIdCardAddress.put("csdo:BuildingNumberId", new Clazz("recipientIdCard.house"));
				mapRecipientIdCardAddress.put("csdo:RoomNumberId", new Clazz("recipientIdCard.room"));
			}
		}
	}

	/**
	 * Goods location fields live on the root. Registration and address sub-blocks use the two
	 * tables that follow.
	 */
	private static Map<String, Clazz> mapGoodsLocation = new HashMap<String, Clazz>();
	static {
		{
			{
				mapGoodsLocation.put("casdo:GoodsLocationCode", new Clazz("goodsLocation.code"));
				mapGoodsLocation.put("csdo:CustomsOfficeCode", new Clazz("customsOffice.code"));
				mapGoodsLocation.put("casdo:PlaceName", new Clazz("locationName"));
				mapGoodsLocation.put("casdo:CustomsControlZoneId", new Clazz("location.licenseNumber"));
			}
		}
	}

	private static Map<String, Clazz> mapGoodsLocationDocumentId = new HashMap<String, Clazz>();
	static {
		{
			{
				mapGoodsLocationDocumentId.put("casdo:RegistrationNumberId", new Clazz("locationRegistrationNumber"));
				mapGoodsLocationDocumentId.put("csdo:UnifiedCountryCode", new Clazz("locationUeoCountry.alpha2"));
			}
		}
	}

	private static Map<String, Clazz> mapGoodsLocationAddress = new HashMap<String, Clazz>();
	static {
		{
			{
				mapGoodsLocationAddress.put("csdo:UnifiedCountryCode", new Clazz("locationCountry.alpha2"));
				mapGoodsLocationAddress.put("csdo:RegionName", new Clazz("locationRegion"));
				mapGoodsLocationAddress.put("csdo:CityName", new Clazz("locationCity"));
				mapGoodsLocationAddress.put("csdo:StreetName", new Clazz("locationStreet"));
				mapGoodsLocationAddress.put("csdo:BuildingNumberId", new Clazz("locationHouse"));
				mapGoodsLocationAddress.put("csdo:RoomNumberId", new Clazz("locationRoom"));
			}
		}
	}

	/**
	 * Registration of the representative, read only inside SignatoryRepresentativeDetails while a
	 * RegisterDocumentIdDetails is open.
	 */
	private static Map<String, Clazz> mapRegisterDoc = new HashMap<String, Clazz>();
	static {
		{
			{
				mapRegisterDoc.put("casdo:RegistrationNumberId", new Clazz("fillerBrokerRegNum.licenseNumber"));
				mapRegisterDoc.put("casdo:ReregistrationCode", new Clazz("fillerBrokerReRegCode"));
			}
		}
	}

	private static Map<String, Clazz> mapRepresentativeContract = new HashMap<String, Clazz>();
	static {
		{
			{
				mapRepresentativeContract.put("csdo:DocKindCode", new Clazz("fillerContractDocCode.code"));
				mapRepresentativeContract.put("csdo:DocName", new Clazz("fillerContractDocName"));
				mapRepresentativeContract.put("csdo:DocId", new Clazz("fillerContractDocId"));
				mapRepresentativeContract.put("csdo:DocCreationDate", new Clazz("fillerContractDocDate", Date.class, "yyyy-MM-dd"));
				mapRepresentativeContract.put("csdo:DocStartDate", new Clazz("fillerContractDocStartDate", Date.class, "yyyy-MM-dd"));
				mapRepresentativeContract.put("csdo:DocValidityDate", new Clazz("fillerContractDocEndDate", Date.class, "yyyy-MM-dd"));
			}
		}
	}

	/**
	 * Name parts of the signing person go to filler. The signing date is parsed with yyyy-MM-dd.
	 */
	private static Map<String, Clazz> mapSigningDetails = new HashMap<String, Clazz>();
	static {
		{
			{
				mapSigningDetails.put("csdo:FirstName", new Clazz("filler.name"));
				mapSigningDetails.put("csdo:MiddleName", new Clazz("filler.middleName"));
				mapSigningDetails.put("csdo:LastName", new Clazz("filler.surname"));
				mapSigningDetails.put("csdo:PositionName", new Clazz("filler.position"));
				mapSigningDetails.put("casdo:SigningDate", new Clazz("fillerSignDate", Date.class, "yyyy-MM-dd"));
			}
		}
	}

	private static Map<String, Clazz> mapSignatoryPersonIdentity = new HashMap<String, Clazz>();
	static {
		{
			{
				mapSignatoryPersonIdentity.put("csdo:UnifiedCountryCode", new Clazz("fillerSignDocCountry.alpha2"));
				mapSignatoryPersonIdentity.put("csdo:IdentityDocKindCode", new Clazz("fillerSignDoc.code"));
				mapSignatoryPersonIdentity.put("csdo:DocSeriesId", new Clazz("filler.series"));
				mapSignatoryPersonIdentity.put("csdo:DocId", new Clazz("filler.number"));
				mapSignatoryPersonIdentity.put("csdo:DocCreationDate", new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
			}
		}
	}

	private static Map<String, Clazz> mapPowerOfAttorney = new HashMap<String, Clazz>();
	static {
		{
			{
				mapPowerOfAttorney.put("csdo:DocKindCode", new Clazz("fillerPrDoc.code"));
				mapPowerOfAttorney.put("csdo:DocName", new Clazz("fillerPrDoc.name"));
				mapPowerOfAttorney.put("csdo:DocId", new Clazz("filler.prDocNumber"));
				mapPowerOfAttorney.put("csdo:DocCreationDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
				mapPowerOfAttorney.put("csdo:DocStartDate", new Clazz("fillerPrDocStartDate", Date.class, "yyyy-MM-dd"));
				mapPowerOfAttorney.put("csdo:DocValidityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
			}
		}
	}

	/**
	 * Relative to the guarantee child. The amount becomes a Double, and the currency comes from
	 * the start tag attribute instead of this table.
	 */
	private static Map<String, Clazz> mapPaymentGuarantee = new HashMap<String, Clazz>();
	static {
		{
			{
				mapPaymentGuarantee.put("casdo:PaymentGuaranteeMethodCode", new Clazz("paymentWay.code"));
				mapPaymentGuarantee.put("casdo:GuaranteeAmount", new Clazz("amount", Double.class));
				mapPaymentGuarantee.put("csdo:DocName", new Clazz("docName"));
				mapPaymentGuarantee.put("csdo:DocId", new Clazz("docNumber"));
				mapPaymentGuarantee.put("csdo:DocCreationDate", new Clazz("docDate", Date.class, "yyyy-MM-dd"));
				mapPaymentGuarantee.put("csdo:DocStartDate", new Clazz("docStartDate", Date.class, "yyyy-MM-dd"));
				mapPaymentGuarantee.put("csdo:DocValidityDate", new Clazz("docEndDate", Date.class, "yyyy-MM-dd"));
			}
		}
	}

	/**
	 * Relative to the goods item child. Only the first description of an item is stored here;
	 * later ones go to VDTWareDescription children.
	 */
	private static Map<String, Clazz> mapGRAGoodsItem = new HashMap<String, Clazz>();
	static {
		{
			{
				mapGRAGoodsItem.put("casdo:ConsignmentItemOrdinal", new Clazz("wareNum", Short.class));
				mapGRAGoodsItem.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
				mapGRAGoodsItem.put("casdo:CommodityAddCode", new Clazz("additionalCode.code_tnved_4"));
				mapGRAGoodsItem.put("casdo:GoodsDescriptionText", new Clazz("description"));
				mapGRAGoodsItem.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeightQuantity", Double.class));
				mapGRAGoodsItem.put("casdo:CAValueAmount", new Clazz("valueAmount", Double.class));
				mapGRAGoodsItem.put("casdo:GoodsTraceabilityCode", new Clazz("goodsTraceabilityCode"));
				mapGRAGoodsItem.put("csdo:UnifiedNetMassMeasure", new Clazz("netWeightQuantity", Double.class));
			}
		}
	}

	private static Map<String, Clazz> mapGoodsDescription = new HashMap<String, Clazz>();
	static {
		{
			{
				mapGoodsDescription.put("casdo:GoodsDescriptionText", new Clazz("description"));
			}
		}
	}

	/**
	 * Relative to the VDTIntellectualProperty child. country.alpha2 is completed to code and short
	 * name when that child closes.
	 */
	private static Map<String, Clazz> mapIPObjectRegistry = new HashMap<String, Clazz>();
	static {
		{
			{
				mapIPObjectRegistry.put("casdo:RegistryOwnerCode", new Clazz("registryCode"));
				mapIPObjectRegistry.put("csdo:UnifiedCountryCode", new Clazz("country.alpha2"));
				mapIPObjectRegistry.put("casdo:IPObjectId", new Clazz("ipObjectId"));
			}
		}
	}

	/**
	 * Written to the goods item's country. The item end fills its digit code from the classifier.
	 */
	private static Map<String, Clazz> mapOriginCountry = new HashMap<String, Clazz>();
	static {
		{
			{
				mapOriginCountry.put("casdo:CACountryCode", new Clazz("country.alpha2"));
				mapOriginCountry.put("casdo:ShortCountryName", new Clazz("country.short"));
			}
		}
	}

	/**
	 * The unit abbreviation goes to unitAdd.short, and setUnitCode at item end derives
	 * unitAdd.code from it.
	 */
	private static Map<String, Clazz> mapGoodsMeasure = new HashMap<String, Clazz>();
	static {
		{
			{
				mapGoodsMeasure.put("casdo:GoodsMeasure", new Clazz("goodsMeasure", Double.class));
				mapGoodsMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitAdd.short"));
			}
		}
	}

	/**
	 * Filled by the constructor. The traceability unit abbreviation is later resolved through
	 * setUnitCode("unitTraceability") at item end.
	 */
	private static Map<String, Clazz> mapTraceabilityMeasure = new HashMap<String, Clazz>() ;

	private static Map<String, Clazz> mapExciseStampDetails = new HashMap<String, Clazz>();
	
	private static Map<String, Clazz> mapGoodsItemGroup = new HashMap<String, Clazz>();
	static {
		{
			{
				mapGoodsItemGroup.put("casdo:GoodsDescriptionText", new Clazz("description"));
				mapGoodsItemGroup.put("csdo:SubjectName", new Clazz("manufacturer"));
				mapGoodsItemGroup.put("casdo:TradeMarkName", new Clazz("tradeMarkName"));
				mapGoodsItemGroup.put("casdo:ProductionPlaceName", new Clazz("productionPlace"));
				mapGoodsItemGroup.put("csdo:ProductMarkName", new Clazz("productMarkName"));
				mapGoodsItemGroup.put("csdo:ProductModelName", new Clazz("productModelName"));
				mapGoodsItemGroup.put("casdo:ProductionPlaceName", new Clazz("productionPlace"));
				mapGoodsItemGroup.put("csdo:ProductId", new Clazz("productId"));
				mapGoodsItemGroup.put("csdo:ProductSortName", new Clazz("productSortName"));
				mapGoodsItemGroup.put("casdo:StandardName", new Clazz("productStandard"));
				mapGoodsItemGroup.put("csdo:ManufactureDate", new Clazz("manufactureDate", Date.class, "yyyy-MM-dd"));
			}
		}
	}

	/**
	 * Relative to the VDTWareGroupInstanceId child that is current while this element closes.
	 */
	private static Map<String, Clazz> mapProductInstanceId = new HashMap<String, Clazz>();
	static {
		{
			{
				mapProductInstanceId.put("csdo:ProductInstanceId", new Clazz("productInstanceId"));
			}
		}
	}

	/**
	 * Relative to the VDTPrecedingDoc child. Dates are parsed with yyyy-MM-dd, and the other
	 * fields stay text.
	 */
	private static Map<String, Clazz> mapPrecedingDoc = new HashMap<String, Clazz>();
	static {
		{
			{
				mapPrecedingDoc.put("csdo:DocKindCode", new Clazz("docKindCode.code"));
				mapPrecedingDoc.put("csdo:DocName", new Clazz("docName"));
				mapPrecedingDoc.put("csdo:CustomsOfficeCode", new Clazz("regNumCustomsCode"));
				mapPrecedingDoc.put("csdo:DocCreationDate", new Clazz("regNumDate", Date.class, "yyyy-MM-dd"));
				mapPrecedingDoc.put("casdo:CustomsDocumentId", new Clazz("regNumDocId"));
				mapPrecedingDoc.put("casdo:ConsignmentItemOrdinal", new Clazz("consignmentItemOrdinal"));
			}
		}
	}

	/**
	 * Filled by the constructor. All three parts append to the same EPIId property.
	 */
	private static Map<String, Clazz> mapEpiNumber = new HashMap<String, Clazz>();

	private static Map<String, Clazz> mapPrecedingDocDetails = new HashMap<String, Clazz>();

	/**
	 * The measure stays text here, with no Double conversion. unitAdd.code is derived from the
	 * abbreviation when the preceding document closes.
	 */
	private static Map<String, Clazz> mapPrecedingGoodsMeasure = new HashMap<String, Clazz>();
	static {
		{
			{
				mapPrecedingGoodsMeasure.put("casdo:GoodsMeasure", new Clazz("itemQuantity"));
				mapPrecedingGoodsMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitAdd.short"));
			}
		}
	}

	/**
	 * Relative to the VDTPresentedDoc child. The dispatch country alpha2 is completed by
	 * setCountry when that child closes.
	 */
	private static Map<String, Clazz> mapPresentedDoc = new HashMap<String, Clazz>();
	static {
		{
			{
				mapPresentedDoc.put("csdo:DocKindCode", new Clazz("docKindCode.code"));
				mapPresentedDoc.put("csdo:DocName", new Clazz("docKindCode.name"));
				mapPresentedDoc.put("csdo:DocId", new Clazz("docId"));
				mapPresentedDoc.put("csdo:DocCreationDate", new Clazz("docCreationDate", Date.class, "yyyy-MM-dd"));
				mapPresentedDoc.put("csdo:DocStartDate", new Clazz("docStartDate", Date.class, "yyyy-MM-dd"));
				mapPresentedDoc.put("csdo:DocValidityDate", new Clazz("docEndDate", Date.class, "yyyy-MM-dd"));
				mapPresentedDoc.put("csdo:UnifiedCountryCode", new Clazz("dispatchCountry.alpha2"));
			}
		}
	}

	private static Map<String, Clazz> mapPresentedDoc_DocumentPresenting = new HashMap<String, Clazz>();
	static {
		{
			{
				mapPresentedDoc_DocumentPresenting.put("casdo:DocPresentKindCode", new Clazz("docPresentingCode"));
				mapPresentedDoc_DocumentPresenting.put("csdo:DocKindCode", new Clazz("docPresentingKindCode.code"));
				mapPresentedDoc_DocumentPresenting.put("casdo:DocPresentDate", new Clazz("docPresentingDate", Date.class, "yyyy-MM-dd"));
				mapPresentedDoc_DocumentPresenting.put("casdo:PrecedingDocId", new Clazz("precedingDocId"));
				mapPresentedDoc_DocumentPresenting.put("csdo:DocCreationDate", new Clazz("precedingDocDate", Date.class, "yyyy-MM-dd"));
			}
		}
	}

	private static Map<String, Clazz> mapPresentedDoc_CustomsDoc = new HashMap<String, Clazz>();
	static {
		{
			{
				mapPresentedDoc_CustomsDoc.put("csdo:CustomsOfficeCode", new Clazz("customDocCode"));
				mapPresentedDoc_CustomsDoc.put("csdo:DocCreationDate", new Clazz("customDocDate", Date.class, "yyyy-MM-dd"));
				mapPresentedDoc_CustomsDoc.put("casdo:CustomsDocumentId", new Clazz("customDocId"));
				mapPresentedDoc_CustomsDoc.put("casdo:CustomsDocumentOrdinalId", new Clazz("customDocOrdinalId"));

			}
		}
	}

	private static Map<String, Clazz> mapPresentedDoc_DTMDoc = new HashMap<String, Clazz>();
	static {
		{
			{
				mapPresentedDoc_DTMDoc.put("csdo:CustomsOfficeCode", new Clazz("dtmDocCustomCode"));
				mapPresentedDoc_DTMDoc.put("csdo:DocCreationDate", new Clazz("dtmDocDate", Date.class, "yyyy-MM-dd"));
				mapPresentedDoc_DTMDoc.put("casdo:CustomsDocumentId", new Clazz("dtmDocId"));
				mapPresentedDoc_DTMDoc.put("csdo:UnifiedTransportModeCode", new Clazz("dtmTransportModeCode"));
			}
		}
	}

	/**
	 * Clears the flags of any section this tag closes, resolves the entry for the closing name
	 * with the flags as they now stand, and writes the buffered text. It then stores and pops any
	 * child instance the tag closes. Because flags are cleared first, a section's own end tag is
	 * resolved in its parent's context.
	 */
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		Clazz clazz = null;

		// isPerson is read before it is reset, so a declarant identified by PersonId is remembered
		// for document end.
		if (qualifiedName.equals("cacdo:DeclarantDetails")) {
			isDeclarant = false;
			if (isPerson) {
				isDeclarantPerson = true;
			}
			isOrg = false;
			isPerson = false;
		}
		if (qualifiedName.equals("cacdo:SubjectBranchDetails")) {
			isBranch = false;
		}
		if (qualifiedName.equals("ccdo:SubjectAddressDetails")) {
			isAddress = false;
		}
		// Checked while isSender still holds; a RegisterDocumentIdDetails outside a sender leaves
		// isUeoSender as it is.
		if (isSender && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
			isUeoSender = false;
		}
		if (qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
			isRegisterDocumentId = false;
		}
		if (qualifiedName.equals("ccdo:CommunicationDetails")) {
			isContact = false;
		}
		if (qualifiedName.equals("cacdo:GRAGoodsShipmentDetails")) {
			isGRAGoodsShipment = false;
		}
		if (qualifiedName.equals("cacdo:DepartureCountryDetails")) {
			isDepartureCountry = false;
		}
		if (qualifiedName.equals("cacdo:DestinationCountryDetails")) {
			isDestinationCountry = false;
		}
		if (qualifiedName.equals("casdo:CAValueAmount")) {
			isInvoiceValue = false;
		}
		if (qualifiedName.equals("cacdo:ConsignorDetails")) {
			isSender = false;
			if (isPerson) {
				isSenderPerson = true;
			}
			isOrg = false;
			isPerson = false;
		}
		if (qualifiedName.equals("cacdo:ConsigneeDetails")) {
			isRecipient = false;
			if (isPerson) {
				isRecipientPerson = true;
			}
			isOrg = false;
			isPerson = false;
		}
		if (qualifiedName.equals("cacdo:GoodsLocationDetails")) {
			isGoodsLocation = false;
		}
		if (qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")) {
			isFillerDoc = false;
		}
		// One end tag clears both the party registration flag above and the representative
		// registration flag.
		if (qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
			isRegisterDoc = false;
		}
		if (qualifiedName.equals("cacdo:RepresentativeContractDetails")) {
			isRepresentativeContract = false;
		}
		if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")) {
			isFiller = false;
		}
		if (qualifiedName.equals("cacdo:SigningDetails")) {
			isSigningDetails = false;
		}
		if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
			isSignatoryPersonIdentity = false;
			isIdentityDoc = false;
		}
		if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails")) {
			isPowerOfAttorney = false;
		}
		if (qualifiedName.equals("cacdo:PaymentGuaranteeDetails")) {
			isPaymentGuarantee = false;
		}
		if (qualifiedName.equals("cacdo:GRAGoodsItemDetails")) {
			isGRAGoodsItem = false;
		}
		if (qualifiedName.equals("cacdo:IPObjectRegistryIdDetails")) {
			isIPObjectRegistry = false;
		}
		if (qualifiedName.equals("cacdo:OriginCountryDetails")) {
			isOriginCountry = false;
		}
		if (qualifiedName.equals("cacdo:GoodsMeasureDetails")) {
			isGoodsMeasure = false;
		}
		if (qualifiedName.equals("cacdo:GoodsTraceabilityMeasureDetails")) {
			isGoodsTraceabilityMeasure = false;
		}
		if (qualifiedName.equals("cacdo:ExciseStampDetails")) {
			isExciseStampDetail = false;
		}
		if (qualifiedName.equals("cacdo:GoodsItemGroupDetails")) {
			isGoodsItemGroup = false;
		}
		if (qualifiedName.equals("cacdo:PrecedingGoodsDetails")) {
			isPrecedingDocDetails = false;
			isPrecedingGoodsMeasure = false;
		}
		if (qualifiedName.equals("cacdo:PreliminaryInformationIdDetails")) {
			isEpiNumber = false;
		}
		if (qualifiedName.equals("cacdo:PrecedingDocDetails")) {
			isPrecedingDoc = false;
		}
		// Closing a presented document clears all three of its sub-flags, so the following block
		// cannot see isPresentedDoc on this tag.
		if (qualifiedName.equals("cacdo:GRAPresentedDocDetails")) {
			isPresentedDoc = false;
			isPresentedDoc_DocumentPresenting = false;
			isPresentedDoc_CustomsDoc = false;
			isPresentedDoc_DTMDoc = false;
		}
		if (isPresentedDoc) {
			if (qualifiedName.equals("cacdo:DocumentPresentingDetails")) {
				isPresentedDoc_DocumentPresenting = false;
			} else if (qualifiedName.equals("cacdo:CustomsDocIdDetails")) {
				isPresentedDoc_CustomsDoc = false;
			} else if (qualifiedName.equals("cacdo:DTMDocDetails")) {
				isPresentedDoc_DTMDoc = false;
			}
		}

		// Each branch reads the broader table first and then replaces the result with the narrower
		// table when a sub-section flag holds, even when the narrower lookup gives null. For
		// example, csdo:SubjectName inside a declarant branch address gets null from the branch
		// address table, so it falls through to the top-level map.
		if (isDeclarant) {
			if (isBranch) {
				clazz = mapDeclarantBranch.get(qualifiedName);
				if (isAddress) {
					clazz = mapDeclarantBranchAddress.get(qualifiedName);
				} else if (isContact) {
					clazz = mapCommunicationDetails.get(qualifiedName);
				}
			} else {
				clazz = mapDeclarant.get(qualifiedName);
				if (isAddress && isOrg) {
					clazz = mapDeclarantAddress.get(qualifiedName);
				} else if (isAddress && isPerson) {
					clazz = mapDeclarantIdCardAddress.get(qualifiedName);
				} else if (isRegisterDocumentId) {
					clazz = mapDeclarantRegisterDocumentId.get(qualifiedName);
				} else if (isIdentityDoc) {
					clazz = mapDeclarantIdentityDoc.get(qualifiedName);
				} else if (isContact) {
					clazz = mapCommunicationDetails.get(qualifiedName);
				} else if (qualifiedName.equals("csdo:SubjectBriefName")) {
					clazz = mapDeclarantBriefName.get(qualifiedName);
				}
			}

		} else if (isSender) {
			if (isBranch) {
				clazz = mapSenderBranch.get(qualifiedName);
				if (isAddress) {
					clazz = mapSenderBranchAddress.get(qualifiedName);
				} else if (isContact) {
					clazz = mapCommunicationDetails.get(qualifiedName);
				}
			} else {
				clazz = mapSender.get(qualifiedName);
				if (isAddress && isOrg) {
					clazz = mapSenderAddress.get(qualifiedName);
				} else if (isAddress && isPerson) {
					clazz = mapSenderIdCardAddress.get(qualifiedName);
				} else if (isIdentityDoc) {
					clazz = mapSenderIdentityDoc.get(qualifiedName);
				} else if (isContact) {
					clazz = mapCommunicationDetails.get(qualifiedName);
				} else if (qualifiedName.equals("csdo:SubjectBriefName")) {
					clazz = mapSenderBriefName.get(qualifiedName);
				} else if (isUeoSender) {
					clazz = mapSenderUEO.get(qualifiedName);
				}
			}
		} else if (isRecipient) {
			if (isBranch) {
				clazz = mapRecipientBranch.get(qualifiedName);
				if (isAddress) {
					clazz = mapRecipientBranchAddress.get(qualifiedName);
				} else if (isContact) {
					clazz = mapCommunicationDetails.get(qualifiedName);
				}
			} else {
				clazz = mapRecipient.get(qualifiedName);
				if (isAddress && isOrg) {
					clazz = mapRecipientAddress.get(qualifiedName);
				} else if (isAddress && isPerson) {
					clazz = mapRecipientIdCardAddress.get(qualifiedName);
				} else if (isIdentityDoc) {
					clazz = mapRecipientIdentityDoc.get(qualifiedName);
				} else if (isContact) {
					clazz = mapCommunicationDetails.get(qualifiedName);
				} else if (qualifiedName.equals("csdo:SubjectBriefName")) {
					clazz = mapRecipientBriefName.get(qualifiedName);
				}
			}
		} else if (isGRAGoodsShipment) {
			// A shipment-level name keeps this entry unless a sub-section flag is set, in which
			// case the sub-section table replaces it.
			clazz = mapGRAGoodsShipment.get(qualifiedName);
			if (isDepartureCountry) {
				clazz = mapDepartureCountry.get(qualifiedName);
			} else if (isDestinationCountry) {
				clazz = mapDestinationCountry.get(qualifiedName);
			} else if (isInvoiceValue) {
				clazz = mapInvoiceValue.get(qualifiedName);
			} else if (isGoodsLocation) {
				clazz = mapGoodsLocation.get(qualifiedName);
				if (isRegisterDocumentId) {
					clazz = mapGoodsLocationDocumentId.get(qualifiedName);
				} else if (isAddress) {
					clazz = mapGoodsLocationAddress.get(qualifiedName);
				}
			} else if (isPaymentGuarantee) {
				clazz = mapPaymentGuarantee.get(qualifiedName);
			} else if (isGRAGoodsItem) {
				clazz = mapGRAGoodsItem.get(qualifiedName);
				// Mirrors the capture test in startElement. From the second description on, the
				// entry comes from mapGoodsDescription and is written to the VDTWareDescription
				// child that is still current.
				if (!isGoodsItemGroup && goodsDescriptionCount > 1 && qualifiedName.equals("casdo:GoodsDescriptionText")) {
					clazz = mapGoodsDescription.get(qualifiedName);
				} else if (isIPObjectRegistry) {
					clazz = mapIPObjectRegistry.get(qualifiedName);
				} else if (isOriginCountry) {
					clazz = mapOriginCountry.get(qualifiedName);
				} else if (isPrecedingDoc) {
					clazz = mapPrecedingDoc.get(qualifiedName);
					// Inside a preceding document, an EPI part resolves to its own Clazz object,
					// which the write step below recognises by identity. Preceding goods details
					// and their measure tables override in turn.
					if (isEpiNumber) {
						clazz = mapEpiNumber.get(qualifiedName);
					} else if (isPrecedingDocDetails) {
						clazz = mapPrecedingDocDetails.get(qualifiedName);
						if (isPrecedingGoodsMeasure) {
							clazz = mapPrecedingGoodsMeasure.get(qualifiedName);
						}
					}
				} else if (isGoodsMeasure) {
					clazz = mapGoodsMeasure.get(qualifiedName);
				} else if (isGoodsTraceabilityMeasure) {
					clazz = mapTraceabilityMeasure.get(qualifiedName);
				} else if (isExciseStampDetail) {
					clazz = mapExciseStampDetails.get(qualifiedName);
				} else if (isPrecedingDoc) {
					clazz = mapPrecedingDoc.get(qualifiedName);
					if (isEpiNumber) {
						clazz = mapEpiNumber.get(qualifiedName);
					}
				} else if (isPresentedDoc) {
					clazz = mapPresentedDoc.get(qualifiedName);
					// The customs and DTM tables are consulted only inside DocumentPresenting,
					// matching the capture rules in startElement.
					if (isPresentedDoc_DocumentPresenting) {
						clazz = mapPresentedDoc_DocumentPresenting.get(qualifiedName);
						if (isPresentedDoc_CustomsDoc) {
							clazz = mapPresentedDoc_CustomsDoc.get(qualifiedName);
						} else if (isPresentedDoc_DTMDoc) {
							clazz = mapPresentedDoc_DTMDoc.get(qualifiedName);
						}
					}
				} else if (isGoodsItemGroup) {
					clazz = mapGoodsItemGroup.get(qualifiedName);
					// ProductInstanceId is resolved through its own table, so it is written to the
					// VDTWareGroupInstanceId child.
					if (qualifiedName.equals("csdo:ProductInstanceId")) {
						clazz = mapProductInstanceId.get(qualifiedName);
					}
				}

			}
		} else if (isFillerDoc) {
			if (isRegisterDoc) {
				clazz = mapRegisterDoc.get(qualifiedName);
			} else if (isRepresentativeContract) {
				clazz = mapRepresentativeContract.get(qualifiedName);
			}
		} else if (isFiller) {
			if (isSigningDetails) {
				clazz = mapSigningDetails.get(qualifiedName);
				// Contacts of the signing person are written through the communication table to
				// the contact child opened for them.
				if (isContact) {
					clazz = mapCommunicationDetails.get(qualifiedName);
				}
			} else if (isSignatoryPersonIdentity) {
				clazz = mapSignatoryPersonIdentity.get(qualifiedName);
			} else if (isPowerOfAttorney) {
				clazz = mapPowerOfAttorney.get(qualifiedName);
			}
		}

		// Any name still unresolved falls back to the header table, whatever section is open, and
		// is written to the current instance.
		if (clazz == null) {
			clazz = map.get(qualifiedName);
		}

		if (clazz != null) {

			// TimeClass must be tested before the String check, since its clazz is always String.
			// It merges the parsed time into the date already stored under the same id. Empty text,
			// or a time without a date, leaves the value unchanged.
			if (clazz instanceof TimeClass) {
				if (curBuf.toString().length() != 0 && Util.get(currentInstance, clazz.id) != null) {
					TimeClass tc = (TimeClass) clazz;
					Date date = TimeClass.parse((Date) Util.get(currentInstance, clazz.id), curBuf.toString());
					Util.set(currentInstance, date, clazz.id);
				}
			} else if (clazz.clazz.getName().equals(String.class.getName())) {
				if (clazz == mapEpiNumber.get("csdo:UnifiedCountryCode")) {
					setAdd(curBuf.toString() + "/", clazz.id);
				} else if (clazz == mapEpiNumber.get("csdo:EventDate")) {
					String date = curBuf.toString();
					// Reads a yyyy-MM-dd text by position: characters 8-9 (day), 5-6 (month) and
					// 2-3 (last two digits of the year), followed by a slash. Text shorter than 10
					// characters makes substring throw StringIndexOutOfBoundsException.
					String newdate = date.substring(8, 10) + date.substring(5, 7) + date.substring(2, 4) + "/";
					setAdd(newdate, clazz.id);
				} else if (clazz == mapEpiNumber.get("casdo:PreliminaryInformationSeqId")) {
					setAdd(curBuf.toString(), clazz.id);
				} else {
					set(curBuf.toString(), clazz.id);
				}
			} else {
				// Typed entries with a pattern are parsed by Format.bDate. The others are
				// converted to clazz by Format.b, for example Double for weights and amounts and
				// Short for counts.
				if (clazz.pattern != null) {
					set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
				} else {
					set(clazz.clazz, curBuf.toString(), clazz.id);
				}
			}

			// Dropping the buffer stops characters from collecting text until the next captured
			// element starts a new one.
			curBuf = null;
		}

		// The contact child has received all its fields by now, so it is stored and popped, and
		// writes return to the party's instance.
		if (qualifiedName.equals("ccdo:CommunicationDetails")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		// The currency from the start tag is written onto the guarantee before it is stored and
		// popped.
		if (qualifiedName.equals("cacdo:PaymentGuaranteeDetails")) {
			curBuf = null;
			set(currencyCodePaymentGuarantee, "currency.alpha3");
			currentInstance.store();
			removeLast();
		}
		// On the goods item, before the pop: set the currency and resolve its digit code, the
		// origin country code and the codes of both unit abbreviations, all on the item instance.
		if (qualifiedName.equals("cacdo:GRAGoodsItemDetails")) {
			curBuf = null;
			set(currencyCodeGoods, "currency.alpha3");
			setCurrencyDigitCode("currency");
			setCountryDigitCode("country");
			setUnitCode("unitAdd");
			setUnitCode("unitTraceability");
			currentInstance.store();
			removeLast();
		}
		// The same condition as at capture: the VDTWareDescription child has just received its
		// text above, so it is stored and popped here.
		if (!isGoodsItemGroup && goodsDescriptionCount > 1 && qualifiedName.equals("casdo:GoodsDescriptionText")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		if (qualifiedName.equals("cacdo:IPObjectRegistryIdDetails")) {
			curBuf = null;
			setCountry("country");
			currentInstance.store();
			removeLast();
		}
		if (qualifiedName.equals("cacdo:GoodsItemGroupDetails")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		// Pops the product instance child opened in startElement, which makes the group current
		// again.
		if (qualifiedName.equals("csdo:ProductInstanceId")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		// The unit abbreviation from the preceding goods measure is resolved on the VDTPreceding
		// child before the pop.
		if (qualifiedName.equals("cacdo:PrecedingDocDetails")) {
			curBuf = null;
			setUnitCode("unitAdd");
			currentInstance.store();
			removeLast();
		}
		if (qualifiedName.equals("cacdo:GRAPresentedDocDetails")) {
			curBuf = null;
			setCountry("dispatchCountry");
			currentInstance.store();
			removeLast();
		}
		// Root end: every child has been popped, so all lookups below act on the root. Country
		// alpha2 codes are completed to code and short name, document kind codes to names, and the
		// shipment currency is written and resolved.
		if (qualifiedName.equals("gra:GoodsReleaseApplication")) {
			setCountry("declarantOrgRegCountry");
			setCountry("declarantOrgBranchCountry");
			setCountry("declarantIdCardRegCountry");
			setCountry("declarantUeoCountry");
			setCountry("senderOrgRegCountry");
			setCountry("senderOrgBranchCountry");
			setCountry("senderIdCardRegCountry");
			setCountry("recipientOrgRegCountry");
			setCountry("recipientOrgBranchCountry");
			setCountry("recipientIdCardRegCountry");
			setCountry("locationUeoCountry");
			setCountry("locationCountry");
			setCountry("fillerSignDocCountry");
			setDocumentName("declarantIdentityCard");
			setDocumentName("senderIdentityCard");
			setDocumentName("recipientIdentityCard");
			setDocumentCode("fillerSignDoc");
			setCountryDigitCode("dispatchCountry");
			setCountryDigitCode("destinationCountry");
			set(currencyCode14, "currencyCode.alpha3");
			setCurrencyDigitCode("currencyCode");
			setCountry("senderUnifiedCountry");
			// For parties identified as persons, the name moves to the identity card's full name,
			// and the document kind name is taken from DocTypeRBClassifier. This replaces the
			// DocumentTypeClassifier name set just above.
			if (isDeclarantPerson) {
				setIdCardFIO("declarant");
				setIdentityDocKindCode("declarantIdentityCard");
			}
			if (isSenderPerson) {
				setIdCardFIO("sender");
				setIdentityDocKindCode("senderIdentityCard");
			}
			if (isRecipientPerson) {
				setIdCardFIO("recipient");
				setIdentityDocKindCode("recipientIdentityCard");
			}
			// Runs after the name lookups, so the code is derived back from whichever name is now
			// stored.
			setDocumentCode("declarantIdentityCard");
			setDocumentCode("senderIdentityCard");
			setDocumentCode("recipientIdentityCard");
			setIdentityDocKindCode("fillerSignDoc");
			currentInstance.store();

		}
	}

	/**
	 * Appends obj to the string already under id, or starts one when there is none, and passes the
	 * result through Util.truncate with the id before writing. This lets the EPI number build up
	 * in document order across three elements.
	 */
	protected void setAdd(String obj, String id) {
		String s = Util.get(currentInstance, id) == null ? obj : Util.get(currentInstance, id) + obj;
		Util.set(currentInstance, Util.truncate(currentInstance, s, id), id);
	}

	/**
	 * SAX may split one element's text over several calls, so text is appended rather than
	 * assigned. It is ignored while no element is being captured.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (curBuf == null) {
			return;
		}
		curBuf.append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		// Do nothing
	}

	public void processingInstruction(String target, String data) throws SAXException {
		// Do nothing
	}

	public void skippedEntity(String name) throws SAXException {
		// Do nothing
	}

	/**
	 * Stores text unchanged on the current instance.
	 */
	private void set(String obj, String id) {
		Util.set(currentInstance, obj, id);
	}

	/**
	 * Converts text to clazz with Format.b before storing it.
	 */
	private void set(Class clazz, String obj, String id) {
		Util.set(currentInstance, Format.b(clazz, obj), id);
	}

	/**
	 * Parses the text as a date with the given pattern through Format.bDate.
	 */
	private void set(Class clazz, String obj, String id, String pattern) {
		Util.set(currentInstance, Format.bDate(obj, pattern), id);
	}

	/**
	 * Returns the collection held by the named attribute. Callers add children to it directly,
	 * which is what attaches them to the parent.
	 */
	public Collection<Instance> getCollection(Instance instance, String name) {
		return (Collection) Util.get(instance, name);
	}

	/**
	 * Pops the top instance and makes the new top current. Writes go to null once the stack is
	 * empty.
	 */
	private void removeLast() {
		if (nodes.size() > 0) {
			nodes.remove(nodes.size() - 1);
		}
		if (nodes.size() > 0) {
			currentInstance = nodes.get(nodes.size() - 1);
		} else {
			currentInstance = null;
		}
	}

	/**
	 * After every child section has closed, this is the root instance again.
	 */
	public Instance getInstance() {
		return currentInstance;
	}

	/**
	 * The classifier lookup pattern shared by the methods below: build an example instance with
	 * the known key and today's date as both onDate and offDate, filter with OnOff, and copy the
	 * wanted field back only when exactly one record matches. With no match, or several, the
	 * target property is left as it was.
	 */
	private void setCountryDigitCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop + ".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop + ".code");
		}
	}

	private void setCountryShort(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop + ".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, code, prop + ".short");
		}
	}

	/**
	 * Fills both the numeric code and the short name for a country whose alpha2 is already set.
	 */
	private void setCountry(String prop) {
		setCountryDigitCode(prop);
		setCountryShort(prop);
	}

	/**
	 * Looks up DocTypeRBClassifier by kind code and writes the name, only for a single match.
	 */
	private void setIdentityDocKindCode(String prop) {
		Type type = ctx.getTypeFactory().getType("DocTypeRBClassifier");
		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String name = (String) Util.get(col.iterator().next(), "name");
			Util.set(currentInstance, name, prop + ".name");
		}
	}

	/**
	 * Looks up DocumentTypeClassifier by kind code and writes the name, only for a single match.
	 */
	private void setDocumentName(String prop) {
		Type type = ctx.getTypeFactory().getType("DocumentTypeClassifier");
		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String name = (String) Util.get(col.iterator().next(), "name");
			Util.set(currentInstance, name, prop + ".name");
		}
	}

	/**
	 * The reverse of setDocumentName. With several matches it takes the code of the first result,
	 * but only if that result's name equals the stored name exactly.
	 */
	private void setDocumentCode(String prop) {
		Type type = ctx.getTypeFactory().getType("DocumentTypeClassifier");
		Instance ex = type.newInstance();
		String name = (String) Util.get(currentInstance, prop + ".name");
		Util.set(ex, name, "name");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop + ".code");
		} else if (col.size() > 1) {
			Instance in = col.iterator().next();
			if (((String) Util.get(in, "name")).equals(name)) {
				Util.set(currentInstance, Util.get(in, "code"), prop + ".code");
			}
		}
	}

	/**
	 * Derives the currency's numeric code from its alpha3, only for a single match.
	 */
	private void setCurrencyDigitCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		String alpha3 = (String) Util.get(currentInstance, prop + ".alpha3");
		Util.set(ex, alpha3, "alpha3");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop + ".code");
		}
	}

	/**
	 * Derives the unit code from its abbreviation. With several matches every result is checked,
	 * and the last whose abbreviation equals the stored one, ignoring case, sets the code.
	 */
	private void setUnitCode(String prop) {
		Type type = ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		String name = (String) Util.get(currentInstance, prop + ".short");
		Util.set(ex, name, "short");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop + ".code");
		} else if (col.size() > 1) {
			Iterator<Instance> iter = col.iterator();
			while (iter.hasNext()) {
				Instance in = iter.next();
				if (((String) Util.get(in, "short")).equalsIgnoreCase(name)) {
					Util.set(currentInstance, Util.get(in, "code"), prop + ".code");
				}
			}
		}
	}

	/**
	 * Builds the contact collection suffix from the open party, testing declarant, recipient,
	 * sender and filler in that order and adding Branch inside a branch. Outside all of them it
	 * returns an empty suffix.
	 */
	private String setTypeContact() {
		String type = "";
		if (isDeclarant) {
			type = "Declarant" + (isBranch ? "Branch" : "");
		} else if (isRecipient) {
			type = "Recipient" + (isBranch ? "Branch" : "");
		} else if (isSender) {
			type = "Sender" + (isBranch ? "Branch" : "");
		}else if (isFiller) {
			type = "Filler";			
		}
		return type;
	}

	/**
	 * Moves the party's name to its identity-card FIO and clears the name, so a person party keeps
	 * its name only under the identity card.
	 */
	private void setIdCardFIO(String prop) {
		String name = (String) Util.get(currentInstance, prop + ".name");
		Util.set(currentInstance, null, prop + ".name");
		Util.set(currentInstance, name, prop + "IdCard.FIO");
	}



	/**
	 * Sets the fields that the filters read on epi; currently this is the outgoing number only.
	 */
	public void setFieldsForFilters(Instance epi, ByteArrayOutputStream out) {
		setOutNumber(epi, out);
	}

	/**
	 * Extracts the outgoing number from an XML comment of the form <!--OUTNUMBER: value --> in the
	 * serialized output and stores it on epi.
	 */
	protected void setOutNumber(Instance epi, ByteArrayOutputStream out) {
		String outNumber = null;
		try {
			String xml = out.toString("UTF-8");
			// Newlines are removed because . in the pattern does not match line terminators, so a
			// comment split across \n lines would not match otherwise.
			xml = xml.replaceAll("\n", "");
			Pattern pattern = Pattern.compile("<!--OUTNUMBER: (.*?) -->");
			Matcher matcher = pattern.matcher(xml);
			String body = null;
			// The loop keeps only the last match. The lazy group stops at the first " -->" after
			// the prefix.
			while (matcher.find()) {
				body = matcher.group(1);
			}
			if (body != null) {
				outNumber = body.toString();
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Always written, and set to null when no such comment is found.
		Util.set(epi, outNumber, "outNumber");
	}
}
