/*
 * Reads a customs value declaration XML document through SAX callbacks and copies the text of
 * known elements into a tree of configurator instances rooted at the instance passed to the
 * constructor. startElement works in two steps. It first decides, from the section flags set by
 * enclosing elements, whether to start a fresh text buffer for the element. It then sets the flags
 * for the element it has just entered and, for repeating sections, creates a child instance
 * through getMappingSet and pushes it onto nodes. endElement clears flags, pops children with
 * removeLast, picks a field mapping from the static tables by the active flags and writes the
 * buffered text into currentInstance. When the root element closes, country and currency codes are
 * resolved against classifiers and the root is stored.
 */
package com.torvaren.customs.activity.imports.xml.dcc1;

import com.torvaren.customs.converter.xml.XMLUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Обработчик XML-файла декларации таможенной стоимости (новая схема)
 */
public class HandlerForNewScheme extends Handler {

    /**
     * Text of the element being read; characters appends to it. Only startElement replaces it, and
     * only for elements it recognises, so endElement sees an element's own text only when that
     * element's start tag reset the buffer. A new mapping added in endElement needs a matching
     * reset in startElement.
     */
    private StringBuffer curBuf = new StringBuffer();
    /**
     * Stack of instances being filled. Index 0 is the root given to the constructor, and several
     * end-of-element steps write straight to it. The top entry is currentInstance: getMappingSet
     * pushes and removeLast pops, and each push must be matched by exactly one pop.
     */
    private List<Instance> nodes = new ArrayList<Instance>();

	/**
	 * Section flags: each is set when its element opens in startElement and cleared when that
	 * element closes in endElement. Both methods read them to decide which mapping table applies,
	 * so a flag left set would send later fields to the wrong table.
	 */
	private Boolean isDCV = false;
	private Boolean isSellerDetails = false;
	private Boolean isBuyerDetails = false;
	private Boolean isDeclarantDetails = false;
	private Boolean isDeliveryTermsDetails = false;
	private Boolean isCVDMethod1Details = false;
	private Boolean isCustomsDeclarationIdDetails = false;
	private Boolean declarationWithoutGoods;
	private Boolean isCVDGoodsItemDetails = false;
	private Boolean isSignatoryPersonDetails = false;
	private Boolean isAddress = false;
	private Boolean isSubjectBranchDetails = false;
	private Boolean isIdentityDocV3Details = false;
	/**
	 * Set together with isIdentityDocV3Details but cleared only when an address block or the buyer
	 * or declarant block ends. An address that follows an identity document in the same party is
	 * therefore mapped to the identity-card address fields rather than the organisation address.
	 */
	private Boolean isIDV3 = false;
	private Boolean isPaymentInvoiceDetails = false;
	private Boolean isContractDetails = false;
	private Boolean isCVDDecisionDocDetails = false;
	private Boolean isBuyerSellerRelationDetails = false;
	private Boolean isApproximateValueDetails = false;
	private Boolean isGoodsUseRestrictionDetails = false;
	/**
	 * Set when a goods-use restriction block opens and cleared once the block's DescriptionText
	 * has been written and its child instance popped, so only the first DescriptionText in the
	 * block is treated as the detail text.
	 */
	private Boolean isGoodsUseRestrictionDetailsDescriptionText = false;
	private Boolean isBuyerSellerFeeDetails = false;
	/**
	 * Set together when a royalty-fee block opens; each is cleared, with a pop, after its own
	 * description text has been written.
	 */
	private Boolean isBuyerSellerFeeDetailsRoyaltyFeeDescriptionText = false;
	private Boolean isBuyerSellerFeeDetailsSubsequentResaleDescriptionText = false;
	/**
	 * Chosen by the currency attribute of a goods item's CustomsValueAmount (BYN or BYR, or USD),
	 * and both are cleared when that element closes. While either is set, endElement sends the
	 * amount to the field for that currency.
	 */
	private Boolean isCustomsValueAmountBYN = false;
	private Boolean isCustomsValueAmountUSD = false;
	private Boolean isCVDMethod1CalculationDetails = false;
	private Boolean isMethod1BasisCalculationDetails = false;
	/**
	 * Currency code read from an attribute in startElement and used when the same element, or a
	 * later one in a currency-exchange block, closes. It is reset to null once written.
	 */
	private String currencyCode = null;
	/**
	 * Quantity scale as a decimal string: ten raised to the exponent given in the element's first
	 * attribute, truncated to int. An attribute of "2" gives "100"; "0" gives "1".
	 */
	private String scaleNumber = null;
	private Boolean isMethod1AddCostsDetails = false;
	private Boolean isMethod1DeductionDetails = false;
	private Boolean isCVDCurrencyExchangeDetails = false;
	private Boolean isCVDAdditionalInformationDetails = false;
	private Boolean isCVDAdditionalInformationDetailsGoods = false;
	private Boolean isSigningDetails = false;
	private Boolean isFullNameDetails = false;
	private Boolean isCommunicationDetails = false;
	private Boolean isSignatoryPersonIdentityDetails = false;
	private Boolean isPowerOfAttorneyDetails = false;
	/**
	 * Marks a RegisterDocumentIdDetails block inside the declarant (isUeo) or inside the seller
	 * (isUeoDetails), so its country and number go to separate fields.
	 */
	private Boolean isUeo = false;
	private Boolean isUeoDetails = false;



	/**
	 * Name of the collection that receives communication contacts. It is set by the buyer,
	 * declarant and signatory blocks, and the last one opened wins.
	 */
	String contactListName;

	/**
	 * Kept for classifier lookups when country and currency codes are resolved.
	 */
	private Context ctx;

	/**
	 * Mapping kind that endElement handles by merging a clock time into a date already stored on
	 * the target property instead of overwriting it.
	 */
	private static class TimeClass extends Handler.Clazz{

		TimeClass(String id) {
			super(id);

		}

		/**
		 * The calendar from XMLUtil.parseTime supplies the time of day, and its year, month and
		 * day are then replaced by those of date. The result is date's calendar day at the parsed
		 * time.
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
	 * The root instance becomes nodes[0] and currentInstance, and it is stored before any parsing
	 * starts so that children created later can be attached to it.
	 */
	public HandlerForNewScheme(Context ctx, Instance instance, boolean declarationWithoutGoods) {
		super(ctx, instance);
		currentInstance = instance;
		nodes.add(currentInstance);
		currentInstance.store();
		this.ctx = ctx;
		this.declarationWithoutGoods = declarationWithoutGoods;
		// Default value only. An EDocDateTime element in the document overwrites declarationDate
		// through the root mapping table.
		Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
	}

	/**
	 * No-op SAX callbacks; the locator is not kept, so this handler records no source positions.
	 */
	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	//Заглушки
	public void startPrefixMapping(String prefix, String uri) throws SAXException {

	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	/**
	 * The large branch runs before any flag for this element is set. A section's own start tag is
	 * therefore judged by the enclosing sections, and only elements inside a section see that
	 * section's flag. Order of the nested checks gives precedence: customs id, seller, buyer,
	 * declarant, delivery terms, method 1, goods item, signatory, then the main additional
	 * information block.
	 */
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
		// Root-level fields, read from the root table, are reset only when no section is open.
		if (isDCV && !isCustomsDeclarationIdDetails && !isSellerDetails && !isBuyerDetails && !isDeclarantDetails && !isDeliveryTermsDetails &&
				!isCVDMethod1Details && !isCVDGoodsItemDetails && !isSignatoryPersonDetails && !isCVDAdditionalInformationDetails) {
			if (map.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else {
			if (isCustomsDeclarationIdDetails) {
				if (mapCustomsDeclarationIdDetails.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else {
				if (isSellerDetails) {
					if (mapSellerDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapSellerAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapRegisterDocumentIdDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else {
					if (isBuyerDetails) {
						if (mapBuyerDetails.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						} else if (mapBuyerAddress.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						} else if (mapIdentityDocV3Details.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						} else if (mapCommunicationDetails.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						} else if (isSubjectBranchDetails) {
							curBuf = new StringBuffer();
							if (isAddress) {
								curBuf = new StringBuffer();
							}
						}
					} else {
						if (isDeclarantDetails) {
							if (mapDeclarantDetails.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else if (mapDeclarantAddress.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else if (mapIdentityDocV3DetailsDeclarant.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else if (mapCommunicationDetails.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else if (mapRegisterDocumentId.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else if (isSubjectBranchDetails) {
								curBuf = new StringBuffer();
								if (isAddress) {
									curBuf = new StringBuffer();
								}
							}
						} else {
							if (isDeliveryTermsDetails) {
								if (mapDeliveryTerms.containsKey(qualifiedName)) {
									curBuf = new StringBuffer();
								}
							} else {
								if (isCVDMethod1Details) {
									// Within the method 1 block the first open sub-section in this
									// order decides, matching the order used in endElement.
									if (isPaymentInvoiceDetails) {
										if (mapPaymentInvoiceDetails.containsKey(qualifiedName)) {
											curBuf = new StringBuffer();
										}
									} else {
										if (isContractDetails) {
											if (mapContractDetails.containsKey(qualifiedName)) {
												curBuf = new StringBuffer();
											}
										} else {
											if (isCVDDecisionDocDetails) {
												if (mapCVDDecisionDocDetails.containsKey(qualifiedName)) {
													curBuf = new StringBuffer();
												}
											} else {
												if (isBuyerSellerRelationDetails) {
													if (mapBuyerSellerRelationDetails.containsKey(qualifiedName)) {
														curBuf = new StringBuffer();
													} else if (mapApproximateValueDetails.containsKey(qualifiedName)) {
														curBuf = new StringBuffer();
													}
												} else {
													if (isGoodsUseRestrictionDetails) {
														if (mapGoodsUseRestrictionDetails.containsKey(qualifiedName)) {
															curBuf = new StringBuffer();
														}
														// Resets the buffer for the use-restriction
														// description text while its flag is still set; the
														// flag is cleared in endElement after the value is
														// written.
														if (qualifiedName.equals("csdo:DescriptionText") && isGoodsUseRestrictionDetailsDescriptionText) {
															curBuf = new StringBuffer();
														}
													} else {
														if (isBuyerSellerFeeDetails) {
															if (mapBuyerSellerFeeDetails.containsKey(qualifiedName)) {
																curBuf = new StringBuffer();
															}
															if (qualifiedName.equals("casdo:RoyaltyContractIndicator") && isBuyerSellerFeeDetailsRoyaltyFeeDescriptionText) {
																curBuf = new StringBuffer();
															}
															if (qualifiedName.equals("casdo:RoyaltyFeeIndicator") && isBuyerSellerFeeDetailsSubsequentResaleDescriptionText) {
																curBuf = new StringBuffer();
															}
															if (qualifiedName.equals("casdo:SubsequentResaleIndicator") && isBuyerSellerFeeDetails) {
																curBuf = new StringBuffer();
															}
														}
													}
												}
											}
										}
									}
								} else {
									// Goods item checks, in order: known item fields, a rate
									// outside an exchange block, the amount in BYN or BYR, the
									// amount in USD, and otherwise the nested calculation,
									// exchange and additional-information blocks.
									if (isCVDGoodsItemDetails) {
										if (mapCVDGoodsItemDetails.containsKey(qualifiedName)) {
											curBuf = new StringBuffer();
										} else if (qualifiedName.equals("casdo:ExchangeRate") && !isCVDCurrencyExchangeDetails) {
											curBuf = new StringBuffer();
										} else if (qualifiedName.equals("casdo:CustomsValueAmount") && atts.getValue(1).equals("BYN")
												|| qualifiedName.equals("casdo:CustomsValueAmount") && atts.getValue(1).equals("BYR")) {
											curBuf = new StringBuffer();
										} else if (qualifiedName.equals("casdo:CustomsValueAmount") && atts.getValue(1).equals("USD")) {
											curBuf = new StringBuffer();
										} else {
											if (isCVDMethod1CalculationDetails) {
												if (isMethod1BasisCalculationDetails) {
													// Basis amounts take their currency from the second
													// attribute. An empty attribute leaves the previous
													// currencyCode in place.
													if (mapMethod1BasisCalculationDetails.containsKey(qualifiedName)) {
														curBuf = new StringBuffer();
														if(atts.getValue(1).length()>0) {
															currencyCode = atts.getValue(1);
														}
													}
													else if (qualifiedName.equals("casdo:PriceCurrencyRate")) {
														curBuf = new StringBuffer();
														if(atts.getValue(0).length()>0) {
															// First attribute is a power-of-ten exponent. "3"
															// yields 1000; a fractional "0.5" yields 3.162,
															// truncated to 3.
															scaleNumber = Integer.toString((int) Math.pow(Double.parseDouble("10"), Double.parseDouble(atts.getValue(0))));
														}
													}
													else if (qualifiedName.equals("casdo:IndirectPaymentCurrencyRate")) {
														// Indirect payment rate: first attribute gives the
														// scale as above, third attribute gives the currency
														// code. Both are consumed and cleared when the
														// element closes.
														curBuf = new StringBuffer();
														if(atts.getValue(0).length()>0) {
															scaleNumber = Integer.toString((int) Math.pow(Double.parseDouble("10"), Double.parseDouble(atts.getValue(0))));
														}
														if(atts.getValue(2).length()>0) {
															currencyCode = atts.getValue(2);
														}
													}
												} else {
													if (isMethod1AddCostsDetails) {
														// Every element inside an additional-costs or
														// deductions block gets a fresh buffer; endElement
														// keeps only those present in that block's table.
														curBuf = new StringBuffer();
													} else if (isMethod1DeductionDetails) {
														curBuf = new StringBuffer();
													}
												}
											} else {
												if (isCVDCurrencyExchangeDetails) {
													if (mapCVDCurrencyExchangeDetails.containsKey(qualifiedName)) {
														curBuf = new StringBuffer();
													}
													// Inside an exchange block the rate's third
													// attribute is the currency and its first the scale
													// exponent, both read without an emptiness check.
													// They are written to the position child when a
													// later endElement in the same block finds both set.
													if(qualifiedName.equals("casdo:ExchangeRate")) {
														currencyCode = atts.getValue(2);
														scaleNumber = Integer.toString((int) Math.pow(Double.parseDouble("10"), Double.parseDouble(atts.getValue(0))));
													}

												} else if (isCVDAdditionalInformationDetailsGoods) {
													// Every element of the goods-level additional
													// information block resets the buffer.
													curBuf = new StringBuffer();
												}
											}
										}
									} else {
										if (isSignatoryPersonDetails) {
											// Signing block: names in its own table come first,
											// then any element inside a full-name or communication
											// sub-block.
											if (isSigningDetails) {
												if (mapSigningDetails.containsKey(qualifiedName)) {
													curBuf = new StringBuffer();
												} else if (isFullNameDetails) {
													curBuf = new StringBuffer();
												} else if (isCommunicationDetails) {
													curBuf = new StringBuffer();
												}
											} else {
												// Signatory identity and power of attorney blocks
												// reset for every element inside them.
												if (isSignatoryPersonIdentityDetails) {
													curBuf = new StringBuffer();
												} else if (isPowerOfAttorneyDetails) {
													curBuf = new StringBuffer();
												}
											}

										} else {
											if (isCVDAdditionalInformationDetails) {
												// Every element of the declaration-level additional
												// information block resets the buffer.
												curBuf = new StringBuffer();
											}
										}
									}
								}
							}


						}
					}
				}
			}
		}
		// Flag setting starts here and runs after the buffer decision. Each if is independent, so
		// one element can set several flags.
		if (qualifiedName.equals("cvd:CustomsValueDeclaration")) {
			isDCV = true;
		}
		if (qualifiedName.equals("cacdo:CustomsDeclarationIdDetails")) {
			isCustomsDeclarationIdDetails = true;
		}

		if (qualifiedName.equals("ccdo:SubjectAddressDetails")) {
			isAddress = true;
		}
		// Both flags are set: isIdentityDocV3Details ends with the element, while isIDV3 outlives
		// it to redirect a following address.
		if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
			isIdentityDocV3Details = true;
			isIDV3 = true;
		}
		if (qualifiedName.equals("cacdo:SubjectBranchDetails")) {
			isSubjectBranchDetails = true;
		}
		if (qualifiedName.equals("cacdo:SellerDetails")) {
			isSellerDetails = true;
		}
		if (qualifiedName.equals("cacdo:BuyerDetails")) {
			isBuyerDetails = true;
			// Contacts met later in the buyer block go to the recipient contact collection.
			contactListName = "Dcc1ContactListRecipient";
		}
		if (qualifiedName.equals("cacdo:DeclarantDetails")) {
			isDeclarantDetails = true;
			contactListName = "Dcc1ContactListDeclarant";
		}
		// Checked while the enclosing party flag is already set, so the same element name sets a
		// declarant flag or a seller flag depending on where it sits.
		if (isDeclarantDetails && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
			isUeo = true;
		}

		if (isSellerDetails && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
			isUeoDetails = true;
		}

		if (qualifiedName.equals("cacdo:DeliveryTermsDetails")) {
			isDeliveryTermsDetails = true;
			// Creates a child instance in the named collection; fields of the block are written
			// into it until removeLast runs at the block's end.
			getMappingSet("Dcc1DeliveryTerms");
		}


		if (qualifiedName.equals("cacdo:CVDMethod1Details")) {
			isCVDMethod1Details = true;
		}
		if (qualifiedName.equals("cacdo:PaymentInvoiceDetails")) {
			// Payment invoice, contract and decision document blocks each create a child in their
			// own collection, and endElement pops each one when its block closes.
			isPaymentInvoiceDetails = true;
			getMappingSet("Dcc1InvoiceDocuments");
		}
		if (qualifiedName.equals("cacdo:ContractDetails")) {
			isContractDetails = true;
			getMappingSet("Dcc1InvoiceDocuments1");
		}
		if (qualifiedName.equals("ccdo:DocV4Details")) {
			isCVDDecisionDocDetails = true;
			getMappingSet("Dcc1InvoiceDocuments2");
		}
		if (qualifiedName.equals("cacdo:BuyerSellerRelationDetails")) {
			isBuyerSellerRelationDetails = true;
		}
		if (qualifiedName.equals("cacdo:ApproximateValueDetails")) {
			isApproximateValueDetails = true;
			// Child for the approximate value description; it receives the block's DescriptionText
			// as Details.
			getMappingSet("Dcc17cDetails");
		}
		if (qualifiedName.equals("cacdo:GoodsUseRestrictionDetails")) {
			isGoodsUseRestrictionDetails = true;
			// The restriction block itself creates no child. A child is created only when its
			// DescriptionText starts, and it is popped when that text ends.
			isGoodsUseRestrictionDetailsDescriptionText = true;
		}
		if (qualifiedName.equals("csdo:DescriptionText") && isGoodsUseRestrictionDetails) {
			getMappingSet("Dcc18Details");
		}
		if (qualifiedName.equals("cacdo:BuyerSellerRoyaltyFeeDetails")) {
			isBuyerSellerFeeDetails = true;
			// Both description-text flags are armed here; a child is created only when the
			// matching description element appears, and it is popped after that element is
			// written.
			isBuyerSellerFeeDetailsRoyaltyFeeDescriptionText = true;
			isBuyerSellerFeeDetailsSubsequentResaleDescriptionText = true;
		}
		if (isBuyerSellerFeeDetails && qualifiedName.equals("casdo:RoyaltyFeeDescriptionText")) {
			getMappingSet("Dcc19aDetails");
		}
		if (isBuyerSellerFeeDetails && qualifiedName.equals("casdo:SubsequentResaleDescriptionText")) {
			getMappingSet("Dcc19bDetails");
		}
		if (qualifiedName.equals("cacdo:CVDGoodsItemDetails")) {
			isCVDGoodsItemDetails = true;
			// Each goods item gets its own child in the wares collection; all item fields, amounts
			// and nested blocks below write into it or into its own children.
			getMappingSet("wares");
		}
		// The same currency test as in the buffer step, here choosing which amount field the
		// closing tag will write.
		if (isCVDGoodsItemDetails && qualifiedName.equals("casdo:CustomsValueAmount")
				&& (atts.getValue(1).equals("BYN") || atts.getValue(1).equals("BYR"))) {
			isCustomsValueAmountBYN = true;
		}
		if (isCVDGoodsItemDetails && qualifiedName.equals("casdo:CustomsValueAmount") && atts.getValue(1).equals("USD")) {
			isCustomsValueAmountUSD = true;
		}
		if (qualifiedName.equals("cacdo:CVDMethod1CalculationDetails")) {
			isCVDMethod1CalculationDetails = true;
		}
		if (qualifiedName.equals("cacdo:Method1BasisCalculationDetails")) {
			isMethod1BasisCalculationDetails = true;

		}
		if (qualifiedName.equals("cacdo:Method1AddCostsDetails")) {
			isMethod1AddCostsDetails = true;

		}
		if (qualifiedName.equals("cacdo:Method1DeductionDetails")) {
			isMethod1DeductionDetails = true;
		}
		if (qualifiedName.equals("cacdo:CVDCurrencyExchangeDetails")) {
			isCVDCurrencyExchangeDetails = true;
			// Each currency-exchange block becomes one entry in the goods item's positions
			// collection.
			getMappingSet("positions");
		}
		// The same element name is told apart by whether a goods item is open: inside one the
		// child goes under the item, otherwise under the current instance of the declaration.
		if (qualifiedName.equals("cacdo:CVDAdditionalInformationDetails") && isCVDGoodsItemDetails) {
			isCVDAdditionalInformationDetailsGoods = true;
			getMappingSet("Dcc1AdditionalInf");
		}
		if (qualifiedName.equals("cacdo:CVDAdditionalInformationDetails") && !isCVDGoodsItemDetails){
			isCVDAdditionalInformationDetails = true;
			getMappingSet("Dcc1AdditionalInfMain");
		}
		if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")) {
			isSignatoryPersonDetails = true;
			// Contacts met after this point go to the filler contact collection.
			contactListName = "Dcc1ContactListFiller";
		}
		if (qualifiedName.equals("cacdo:SigningDetails")) {
			isSigningDetails = true;
		}
		if (qualifiedName.equals("ccdo:FullNameDetails")) {
			isFullNameDetails = true;
		}
		if (qualifiedName.equals("ccdo:CommunicationDetails")) {
			isCommunicationDetails = true;
			// Contacts go into the collection named by the most recent buyer, declarant or
			// signatory block. Before any of those blocks, contactListName is still null and
			// the contacts are not kept.
			if (contactListName != null) {
				getMappingSet(contactListName);
			}
		}
		// Set for every identity document whatever the party, but read only under the signatory
		// branch in both methods.
		if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
			isSignatoryPersonIdentityDetails = true;
		}
		if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails")) {
			isPowerOfAttorneyDetails = true;
		}
	}

	/**
	 * Flags are cleared first, so a section's own closing tag is not looked up in that section's
	 * table. Children are popped before the value is written, except for description texts, which
	 * are popped afterwards. Later matching assignments to clazz override earlier ones, and the
	 * root table is consulted only when nothing matched.
	 */
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		Clazz clazz = null;

		if (qualifiedName.equals("cvd:CustomsValueDeclaration")) {
			isDCV = false;
		}
		if (qualifiedName.equals("cacdo:CustomsDeclarationIdDetails")) {
			isCustomsDeclarationIdDetails = false;
		}
		if (qualifiedName.equals("ccdo:SubjectAddressDetails")) {
			isAddress = false;
			isIDV3 = false;
		}
		if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
			isIdentityDocV3Details = false;
		}
		if (qualifiedName.equals("cacdo:SubjectBranchDetails")) {
			isSubjectBranchDetails = false;
		}
		if (qualifiedName.equals("cacdo:SellerDetails")) {
			isSellerDetails = false;
		}
		if (qualifiedName.equals("cacdo:BuyerDetails")) {
			isBuyerDetails = false;
			// Closing a party clears isIDV3 so the next party starts with organisation addresses.
			isIDV3 = false;
		}
		if (qualifiedName.equals("cacdo:DeclarantDetails")) {
			isDeclarantDetails = false;
			isIDV3 = false;
		}
		if (isDeclarantDetails && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
			isUeo = false;
		}
		if (isSellerDetails && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
			isUeoDetails = false;
		}
		if (qualifiedName.equals("cacdo:DeliveryTermsDetails")) {
			isDeliveryTermsDetails = false;
			// Pops the delivery terms child, so currentInstance returns to the parent created or
			// passed before the block opened.
			removeLast();

		}
		if (qualifiedName.equals("cacdo:CVDMethod1Details")) {
			isCVDMethod1Details = false;
		}
		if (qualifiedName.equals("cacdo:PaymentInvoiceDetails")) {
			isPaymentInvoiceDetails = false;
			removeLast();

		}
		if (qualifiedName.equals("cacdo:ContractDetails")) {
			isContractDetails = false;
			removeLast();

		}
		if (qualifiedName.equals("ccdo:DocV4Details")) {
			isCVDDecisionDocDetails = false;
			removeLast();

		}
		if (qualifiedName.equals("cacdo:BuyerSellerRelationDetails")) {
			isBuyerSellerRelationDetails = false;
		}
		if (qualifiedName.equals("cacdo:ApproximateValueDetails")) {
			isApproximateValueDetails = false;
			removeLast();

		}
		if (qualifiedName.equals("cacdo:GoodsUseRestrictionDetails")) {
			isGoodsUseRestrictionDetails = false;
		}

		if (qualifiedName.equals("cacdo:CVDGoodsItemDetails")) {
			isCVDGoodsItemDetails = false;
			removeLast();

		}
		if (qualifiedName.equals("cacdo:CVDMethod1CalculationDetails")) {
			isCVDMethod1CalculationDetails = false;
		}
		if (qualifiedName.equals("cacdo:Method1BasisCalculationDetails")) {
			isMethod1BasisCalculationDetails = false;
		}
		if (qualifiedName.equals("cacdo:Method1AddCostsDetails")) {
			isMethod1AddCostsDetails = false;

		}
		if (qualifiedName.equals("cacdo:Method1DeductionDetails")) {
			isMethod1DeductionDetails = false;
		}
		if (qualifiedName.equals("cacdo:CVDCurrencyExchangeDetails")) {
			isCVDCurrencyExchangeDetails = false;
			removeLast();
		}
		if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")) {
			isSignatoryPersonDetails = false;
		}
		if (qualifiedName.equals("cacdo:SigningDetails")) {
			isSigningDetails = false;
		}
		if (qualifiedName.equals("ccdo:FullNameDetails")) {
			isFullNameDetails = false;
		}
		if (qualifiedName.equals("ccdo:CommunicationDetails")) {
			isCommunicationDetails = false;
			// Pops only when startElement pushed a contact child, which needed a non-null
			// contactListName.
			if (contactListName != null) {
				removeLast();
			}
		}
		if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
			isSignatoryPersonIdentityDetails = false;
		}
		if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails")) {
			isPowerOfAttorneyDetails = false;
		}
		// The goods item is still open when its nested block ends, so the goods flag picks the
		// same branch as at the start tag; either way the child is popped.
		if (qualifiedName.equals("cacdo:CVDAdditionalInformationDetails") && isCVDGoodsItemDetails) {
			isCVDAdditionalInformationDetailsGoods = false;
			removeLast();
		}
		if (qualifiedName.equals("cacdo:CVDAdditionalInformationDetails") && !isCVDGoodsItemDetails) {
			isCVDAdditionalInformationDetails = false;
			removeLast();
		}
		// A get on a name missing from a table returns null and wipes an earlier match. With an
		// address open in the buyer block, SubjectBriefName first maps to recipient.name and is
		// then overwritten by null from the address table.
		if (isCustomsDeclarationIdDetails) {
			clazz = mapCustomsDeclarationIdDetails.get(qualifiedName);
		}
		if (isSellerDetails) {
			clazz = mapSellerDetails.get(qualifiedName);
			if (isAddress){
				clazz = mapSellerAddress.get(qualifiedName);
			}
			// Inside the seller's register document block its table replaces the seller and
			// address results.
			if(isUeoDetails){
				clazz = mapRegisterDocumentIdDetails.get(qualifiedName);
			}
		}
		if (isBuyerDetails) {
			clazz = mapBuyerDetails.get(qualifiedName);
			if (isAddress) {
				// An address after an identity document in the same party goes to the
				// identity-card address table, otherwise to the organisation address table.
				if (isIDV3) {
					clazz = mapBuyerAddressIsIDV3.get(qualifiedName);
				} else {
					clazz = mapBuyerAddress.get(qualifiedName);
				}
			}
			if (isIdentityDocV3Details) {
				clazz = mapIdentityDocV3Details.get(qualifiedName);
			}
			if (isCommunicationDetails) {
				clazz = mapCommunicationDetails.get(qualifiedName);
			}
			// Branch tables are checked last in the buyer block, so they override address,
			// identity and communication results.
			if (isSubjectBranchDetails) {
				clazz = mapSubjectBranchDetails.get(qualifiedName);
				if (isAddress){
					clazz = mapSubjectBranchDetailsAddress.get(qualifiedName);
				}
			}
		}
		if (isDeclarantDetails) {
			clazz = mapDeclarantDetails.get(qualifiedName);
			if (isAddress) {
				if (isIDV3) {
					clazz = mapDeclarantAddressIsIDV3.get(qualifiedName);
				} else {
					clazz = mapDeclarantAddress.get(qualifiedName);
				}
			}
			if (isIdentityDocV3Details) {
				clazz = mapIdentityDocV3DetailsDeclarant.get(qualifiedName);
			}
			if (isCommunicationDetails) {
				clazz = mapCommunicationDetails.get(qualifiedName);
			}
			// Inside the declarant's register document block, and inside a declarant branch below
			// it, the later table wins over the earlier ones.
			if(isUeo){
				clazz = mapRegisterDocumentId.get(qualifiedName);
			}
			if (isSubjectBranchDetails) {
				clazz = mapSubjectBranchDetailsDeclarant.get(qualifiedName);
				if (isAddress){
					clazz = mapSubjectBranchDetailsAddressDeclarant.get(qualifiedName);
				}
			}
		}

		if (isDeliveryTermsDetails) {
			clazz = mapDeliveryTerms.get(qualifiedName);
		}

		// Same sub-section precedence as in startElement; only the first open sub-section is
		// consulted.
		if (isCVDMethod1Details) {
			if (isPaymentInvoiceDetails) {
				clazz = mapPaymentInvoiceDetails.get(qualifiedName);
			} else {
				if (isContractDetails) {
					clazz = mapContractDetails.get(qualifiedName);
				} else {
					if (isCVDDecisionDocDetails) {
						clazz = mapCVDDecisionDocDetails.get(qualifiedName);
					} else {
						if (isBuyerSellerRelationDetails) {
							clazz = mapBuyerSellerRelationDetails.get(qualifiedName);
							if (isApproximateValueDetails) {
								clazz = mapApproximateValueDetails.get(qualifiedName);
							}
						} else {
							if (isGoodsUseRestrictionDetails) {
								clazz = mapGoodsUseRestrictionDetails.get(qualifiedName);
								// The restriction description is written as Details into the child
								// created when the text started.
								if (isGoodsUseRestrictionDetailsDescriptionText && qualifiedName.equals("csdo:DescriptionText")) clazz = new Clazz("Details");
							} else {
								if (isBuyerSellerFeeDetails) {
									clazz = mapBuyerSellerFeeDetails.get(qualifiedName);
									if (isBuyerSellerFeeDetailsRoyaltyFeeDescriptionText && qualifiedName.equals("casdo:RoyaltyFeeDescriptionText"))
										clazz = new Clazz("Details");
									if (isBuyerSellerFeeDetailsSubsequentResaleDescriptionText && qualifiedName.equals("casdo:SubsequentResaleDescriptionText"))
										clazz = new Clazz("Details");
								}
							}
						}
					}
				}
			}
		}
		if (isCVDGoodsItemDetails) {

			// Item fields use the goods table only when the name is in it, so a null from the
			// table does not clear clazz.
			if (mapCVDGoodsItemDetails.containsKey(qualifiedName)) {
				clazz = mapCVDGoodsItemDetails.get(qualifiedName);
			}
			if (qualifiedName.equals("casdo:ExchangeRate") && !isCVDCurrencyExchangeDetails) {
				// Writes the rate to the root, not to the goods child, and stores the root at
				// once. The buffer must hold a number, because parseDouble throws on empty or
				// non-numeric text.
				Util.set(nodes.get(0), Double.parseDouble(curBuf.toString()), "currencyExchangeUSD.currency");

				nodes.get(0).store();
			}
			// A currency-tagged amount overrides any goods table match and is written as a Double
			// into the goods child.
			if (isCustomsValueAmountBYN){
				clazz = new Clazz("customsRubCost", Double.class);
			}
			if (isCustomsValueAmountUSD){
				clazz = new Clazz("customsContractCost", Double.class);
			}

			if (isCVDMethod1CalculationDetails) {
				if (isMethod1BasisCalculationDetails) {
					if (mapMethod1BasisCalculationDetails.containsKey(qualifiedName)) {
						clazz = mapMethod1BasisCalculationDetails.get(qualifiedName);
					}
					// The invoice amount's currency from its start tag goes to the root, while the
					// amount itself goes through clazz into the goods child.
					if (qualifiedName.equals("casdo:InvoicePriceAmount")){
						Util.set(nodes.get(0), currencyCode, "DealCurrencyCode.alpha3");
						currencyCode = null;
						nodes.get(0).store();

					}
					if (qualifiedName.equals("casdo:PriceCurrencyRate")) {
						// Needs scaleNumber set from a non-empty first attribute, because
						// Integer.parseInt rejects null. An exponent of "2" stores a quantity of
						// 100.
						Util.set(nodes.get(0), Integer.parseInt(scaleNumber), "DealCurrencyQuantity");
						Util.set(nodes.get(0), Double.parseDouble(curBuf.toString()), "DealCurrencyRate.currency");
						currencyCode = null;
						nodes.get(0).store();

					}
					if (qualifiedName.equals("casdo:IndirectPaymentCurrencyRate")) {
						Util.set(nodes.get(0), Integer.parseInt(scaleNumber), "IndirectCurrencyQuantity");
						Util.set(nodes.get(0), currencyCode, "IndirectCurrencyCode.alpha3");
						Util.set(nodes.get(0), Double.parseDouble(curBuf.toString()), "IndirectCurrencyRate.currency");
						// Both carried values are cleared so that a later element cannot reuse
						// them.
						currencyCode = null;
						scaleNumber = null;
						nodes.get(0).store();
					}
				} else {
					// Additional costs and deductions share names such as TotalAmount and
					// TransportValueAmount, so the open flag decides which field receives the
					// amount.
					if (isMethod1AddCostsDetails) {
						if (mapMethod1AddCostsDetails.containsKey(qualifiedName)) {
							clazz = mapMethod1AddCostsDetails.get(qualifiedName);
						}
					}
					else {
						if (isMethod1DeductionDetails) {
							if (mapMethod1DeductionDetails.containsKey(qualifiedName)) {
								clazz = mapMethod1DeductionDetails.get(qualifiedName);
							}
						}
					}
				}
			} else {
				if (isCVDCurrencyExchangeDetails) {
					if (mapCVDCurrencyExchangeDetails.containsKey(qualifiedName)) {
						clazz = mapCVDCurrencyExchangeDetails.get(qualifiedName);
					}
					// Runs on any closing tag in the block after a rate's start tag filled both
					// values. The scale and currency go to the position child on top of nodes, the
					// currency is resolved to its numeric code, and both are cleared so this
					// happens once per rate.
					if (currencyCode != null && scaleNumber != null) {
						Util.set(nodes.get(nodes.size()-1), Integer.parseInt(scaleNumber), "currencyRatio");
						Util.set(nodes.get(nodes.size()-1), currencyCode, "currency.alpha3");
						setCurrencyDigitCode("currency");
						currencyCode = null;
						scaleNumber = null;
					}
				} else {
					if (isCVDAdditionalInformationDetailsGoods){
						// Customs declaration id names override the additional-information table,
						// so a reference number inside goods additional information is built into
						// RegNumber of that child.
						clazz = mapAdditionalInformation.get(qualifiedName);
						if (mapCustomsDeclarationIdDetails.containsKey(qualifiedName)) {
							clazz = mapCustomsDeclarationIdDetails.get(qualifiedName);
						}
					}
				}
			}

		}

		if (isCVDAdditionalInformationDetails) {
				// Declaration-level additional information is written into the
				// Dcc1AdditionalInfMain child.
				clazz = mapAdditionalInformation.get(qualifiedName);
		}

		if (isSignatoryPersonDetails) {
			if (isSigningDetails) {
				// Signing table names come first; otherwise the open full-name or communication
				// sub-block decides.
				if (mapSigningDetails.containsKey(qualifiedName)) {
					clazz = mapSigningDetails.get(qualifiedName);
				} else if (isFullNameDetails) {
					clazz = mapFullNameDetails.get(qualifiedName);
				} else if (isCommunicationDetails) {
					clazz = mapCommunicationDetails.get(qualifiedName);
				}
			} else {
				if (isSignatoryPersonIdentityDetails) {
					clazz = mapSignatoryPersonIdentityDetails.get(qualifiedName);
				} else if (isPowerOfAttorneyDetails) {
					clazz = mapPowerOfAttorneyDetails.get(qualifiedName);
				}
			}
		}

		if (clazz == null) {
			// Root-table fallback also applies to unmatched names inside open sections, writing
			// into whatever instance is current.
			clazz = map.get(qualifiedName);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Identity comparison against the shared static mapping detects EDocDateTime.
			// SimpleDateFormat.parse reads only the leading date and ignores trailing time text;
			// dates before the cutoff literal set the root currency to BYR, others to BYN. A parse
			// failure is printed and leaves the currency unset.
			if (clazz == map.get("csdo:EDocDateTime")) {
				try {
					if (sdf.parse(curBuf.toString()).compareTo(sdf.parse("2016-07-01")) < 0) {
						Util.set(nodes.get(0), "BYR", "CurrencyCode.alpha3");
						nodes.get(0).store();
					} else {
						Util.set(nodes.get(0), "BYN", "CurrencyCode.alpha3");
						nodes.get(0).store();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		if (clazz != null) {
			if (clazz instanceof TimeClass) {
				// Merges only when there is text and the target already holds a date; otherwise
				// the stored value is left as it is.
				if(curBuf.toString().length() !=0 && Util.get(currentInstance, clazz.id) != null) {
					TimeClass tc = (TimeClass) clazz;
					Date date = TimeClass.parse((Date) Util.get(currentInstance, clazz.id), curBuf.toString());
					Util.set(currentInstance, date, clazz.id);
				}
			} else if (clazz.clazz.getName().equals(String.class.getName())) {
				// The three customs id parts are told apart by object identity, since all three
				// target RegNumber. They are passed to setAdd in document order: the office code
				// followed by "/", the date, then the document id.
				if (clazz==mapCustomsDeclarationIdDetails.get("csdo:CustomsOfficeCode")){
					setAdd(curBuf.toString() + "/",clazz.id);
				}
				else if(clazz==mapCustomsDeclarationIdDetails.get("csdo:DocCreationDate")){
					String date =curBuf.toString();
					// Rewrites a yyyy-MM-dd text as day, month and two-digit year followed by "/",
					// using characters 8-9, 5-6 and 2-3. The text must be at least ten characters
					// long, or substring throws.
					String newdate = date.substring(8, 10) + date.substring(5, 7) + date.substring(2, 4) + "/";
					setAdd(newdate, clazz.id);
				}
				else if (clazz==mapCustomsDeclarationIdDetails.get("casdo:CustomsDocumentId")){
					setAdd(curBuf.toString(), clazz.id);
				}
				else {
					set(curBuf.toString(), clazz.id);
				}

			} else if (clazz.pattern != null) {
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			} else {
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
		}

		// The pop comes after the write, so the description lands in the child created at its
		// start tag before currentInstance returns to the parent.
		if (qualifiedName.equals("csdo:DescriptionText") && isGoodsUseRestrictionDetails) {
			isGoodsUseRestrictionDetailsDescriptionText = false;
			removeLast();
		}
		if (isBuyerSellerFeeDetailsRoyaltyFeeDescriptionText && qualifiedName.equals("casdo:RoyaltyFeeDescriptionText")) {
			isBuyerSellerFeeDetailsRoyaltyFeeDescriptionText = false;
			removeLast();
		}
		if (isBuyerSellerFeeDetailsSubsequentResaleDescriptionText && qualifiedName.equals("casdo:SubsequentResaleDescriptionText")) {
			isBuyerSellerFeeDetailsSubsequentResaleDescriptionText = false;
			removeLast();
		}
		// The amount has been written by now, so both currency flags are cleared for the next
		// amount.
		if (isCVDGoodsItemDetails && qualifiedName.equals("casdo:CustomsValueAmount")) {
			isCustomsValueAmountBYN = false;
			isCustomsValueAmountUSD = false;
		}

		// Runs when the root element closes; the lookups read and write currentInstance, which is
		// the root again only if every pushed child was popped.
		if(qualifiedName.equals("cvd:CustomsValueDeclaration")) {
			setCountryDigitCodeShortName("unifiedCountry");
			setCountryDigitCodeShortName("senderOrgRegCountryCode");
			setCountryDigitCodeShortName("recipientOrgRegCountryCode");
			setCountryDigitCodeShortName("declarantOrgRegCountryCode");
			setCountryDigitCodeShortName("recipientOrgBranchCountry");
			setCountryDigitCodeShortName("declarantIdCardRegCountry");
			setCountryDigitCodeShortName("recipientIdCardRegCountry");
			setCountryDigitCodeShortName("declarantOrgBranchCountry");
			setCountryDigitCodeShortName("fillerIdentityCardCountry");
			setCountryDigitCodeShortName("declarantUeoCountry");

			setCountryDigitCode("deliveryTerms");
			setCurrencyDigitCode("DealCurrencyCode");
			setCurrencyDigitCode("IndirectCurrencyCode");

			// Final store of the root after codes are resolved.
			currentInstance.store();
		}

	}

	/**
	 * Each static table maps an element's qualified name to a Clazz naming the target property
	 * path, with an optional type and date pattern. The tables are filled once in static
	 * initializers and shared by every handler.
	 */
	private static Map<String, Clazz> mapCustomsDeclarationIdDetails = new HashMap<String, Clazz>();
	static {
		// All three entries target RegNumber but are separate objects, which lets endElement tell
		// them apart by identity.
		mapCustomsDeclarationIdDetails.put("csdo:CustomsOfficeCode", new Clazz("RegNumber"));
		mapCustomsDeclarationIdDetails.put("csdo:DocCreationDate", new Clazz("RegNumber"));
		mapCustomsDeclarationIdDetails.put("casdo:CustomsDocumentId", new Clazz("RegNumber"));
	}

	private static Map<String, Clazz> map;
	static {
		map = new HashMap<String, Clazz>();
		map.put("csdo:EDocId", new Clazz("uniqueKey"));
		// The only root field with a date pattern; endElement uses this exact object to trigger
		// the currency-era check.
		map.put("csdo:EDocDateTime", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
		map.put("casdo:InternalDocId", new Clazz("outNumber"));
	}

	private static Map<String, Clazz> mapSellerDetails;
	static {
		mapSellerDetails = new HashMap<String, Clazz>();
		mapSellerDetails.put("csdo:SubjectBriefName", new Clazz("sender.name"));
	}

	private static Map<String, Clazz> mapRegisterDocumentIdDetails;
	static {
		mapRegisterDocumentIdDetails=new HashMap<String, Clazz>();
		// Seller registration country and number; the country code is later resolved through
		// unifiedCountry at the end of the root.
		mapRegisterDocumentIdDetails.put("csdo:UnifiedCountryCode", new Clazz("unifiedCountry.alpha2"));
		mapRegisterDocumentIdDetails.put("casdo:RegistrationNumberId", new Clazz("regNumberForeignUEO"));
	}

	private static Map<String, Clazz> mapSellerAddress;
	static {
		mapSellerAddress = new HashMap<String, Clazz>();
		// Country codes stored as alpha2 get their numeric code and short name filled at the end
		// of the root.
		mapSellerAddress.put("csdo:UnifiedCountryCode", new Clazz("senderOrgRegCountryCode.alpha2"));
		mapSellerAddress.put("csdo:RegionName", new Clazz("sender.region"));
		mapSellerAddress.put("csdo:DistrictName", new Clazz("sender.district"));
		mapSellerAddress.put("csdo:CityName", new Clazz("sender.city"));
		mapSellerAddress.put("csdo:StreetName", new Clazz("sender.streetHouse"));
		mapSellerAddress.put("csdo:BuildingNumberId", new Clazz("sender.house"));
		mapSellerAddress.put("csdo:RoomNumberId", new Clazz("sender.room"));
		mapSellerAddress.put("csdo:PostCode", new Clazz("sender.postalCode"));
	}

	private static Map<String, Clazz> mapBuyerDetails;
	static {
		mapBuyerDetails = new HashMap<String, Clazz>();
		mapBuyerDetails.put("csdo:SubjectBriefName", new Clazz("recipient.name"));
		mapBuyerDetails.put("csdo:TaxpayerId", new Clazz("recipient.code"));
		// PersonId and SubjectName target identity-card fields, so a buyer given as a person lands
		// beside the organisation name and code.
		mapBuyerDetails.put("casdo:PersonId", new Clazz("recipientIdCard.numberRB"));
		mapBuyerDetails.put("csdo:SubjectName", new Clazz("recipientIdCard.FIO"));
	}

	private static Map<String, Clazz> mapIdentityDocV3Details;
	static {
		mapIdentityDocV3Details = new HashMap<String, Clazz>();
		// Used while an identity document is open in the buyer block; its date is parsed with the
		// yyyy-MM-dd pattern.
		mapIdentityDocV3Details.put("csdo:UnifiedCountryCode", new Clazz("rcvrOrgIdCardRegCountryCode.alpha2"));
		mapIdentityDocV3Details.put("csdo:IdentityDocKindCode", new Clazz("recipientIdentityCard.code"));
		mapIdentityDocV3Details.put("csdo:DocKindName", new Clazz("recipientIdentityCard.name"));
		mapIdentityDocV3Details.put("csdo:DocId", new Clazz("recipientIdCard.number"));
		mapIdentityDocV3Details.put("csdo:DocCreationDate", new Clazz("recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
	}

	private static Map<String, Clazz> mapSubjectBranchDetails;
	static {
		mapSubjectBranchDetails = new HashMap<String, Clazz>();
		// Branch name and taxpayer id for the buyer; branch address fields come from the next
		// table.
		mapSubjectBranchDetails.put("csdo:SubjectBriefName", new Clazz("recipientBranch.name"));

		mapSubjectBranchDetails.put("csdo:TaxpayerId", new Clazz("recipientBranch.code"));
	}

	private static Map<String, Clazz> mapSubjectBranchDetailsAddress;
	static {
		mapSubjectBranchDetailsAddress = new HashMap<String, Clazz>();
		mapSubjectBranchDetailsAddress.put("csdo:UnifiedCountryCode", new Clazz("recipientOrgBranchCountry.alpha2"));
		mapSubjectBranchDetailsAddress.put("csdo:RegionName", new Clazz("recipientBranch.region"));
		mapSubjectBranchDetailsAddress.put("csdo:CityName", new Clazz("recipientBranch.city"));
		mapSubjectBranchDetailsAddress.put("csdo:StreetName", new Clazz("recipientBranch.streetHouse"));
		mapSubjectBranchDetailsAddress.put("csdo:BuildingNumberId", new Clazz("recipientBranch.house"));
		mapSubjectBranchDetailsAddress.put("csdo:RoomNumberId", new Clazz("recipientBranch.room"));

	}

	private static Map<String, Clazz> mapBuyerAddress;
	static {
		mapBuyerAddress = new HashMap<String, Clazz>();
		mapBuyerAddress.put("csdo:UnifiedCountryCode", new Clazz("recipientOrgRegCountryCode.alpha2"));
		mapBuyerAddress.put("csdo:RegionName", new Clazz("recipient.region"));
		mapBuyerAddress.put("csdo:DistrictName", new Clazz("recipient.district"));
		mapBuyerAddress.put("csdo:CityName", new Clazz("recipient.city"));
		mapBuyerAddress.put("csdo:StreetName", new Clazz("recipient.streetHouse"));
		mapBuyerAddress.put("csdo:BuildingNumberId", new Clazz("recipient.house"));
		mapBuyerAddress.put("csdo:RoomNumberId", new Clazz("recipient.room"));
		mapBuyerAddress.put("csdo:PostCode", new Clazz("recipient.postalCode"));
	}

	private static Map<String, Clazz> mapBuyerAddressIsIDV3;
	static {
		mapBuyerAddressIsIDV3 = new HashMap<String, Clazz>();
		// Chosen instead of mapBuyerAddress when an identity document preceded the address in the
		// buyer block.
		mapBuyerAddressIsIDV3.put("csdo:UnifiedCountryCode", new Clazz("recipientIdCardRegCountry.alpha2"));
		mapBuyerAddressIsIDV3.put("csdo:RegionName", new Clazz("recipientIdCard.region"));
		mapBuyerAddressIsIDV3.put("csdo:DistrictName", new Clazz("recipientIdCard.district"));
		mapBuyerAddressIsIDV3.put("csdo:CityName", new Clazz("recipientIdCard.city"));
		mapBuyerAddressIsIDV3.put("csdo:StreetName", new Clazz("recipientIdCard.streetHouse"));
		mapBuyerAddressIsIDV3.put("csdo:BuildingNumberId", new Clazz("recipientIdCard.house"));
		mapBuyerAddressIsIDV3.put("csdo:RoomNumberId", new Clazz("recipientIdCard.room"));
		mapBuyerAddressIsIDV3.put("csdo:PostCode", new Clazz("recipientIdCard.postalCode"));
	}

	private static Map<String, Clazz> mapDeclarantDetails;
	static {
		mapDeclarantDetails = new HashMap<String, Clazz>();
		mapDeclarantDetails.put("csdo:SubjectBriefName", new Clazz("declarant.name"));
		mapDeclarantDetails.put("csdo:TaxpayerId", new Clazz("declarant.code"));
		mapDeclarantDetails.put("casdo:PersonId", new Clazz("declarantIdCard.numberRB"));
		mapDeclarantDetails.put("csdo:SubjectName", new Clazz("declarantIdCard.FIO"));

	}

	private static Map<String, Clazz> mapRegisterDocumentId;
	static {
		mapRegisterDocumentId = new HashMap<String, Clazz>();
		// Declarant register document country and number, read only while isUeo is set.
		mapRegisterDocumentId.put("csdo:UnifiedCountryCode", new Clazz("declarantUeoCountry.alpha2"));
		mapRegisterDocumentId.put("casdo:RegistrationNumberId", new Clazz("declarantRegistrationNumber.licenseNumber"));

	}

	private static Map<String, Clazz> mapIdentityDocV3DetailsDeclarant;
	static {
		mapIdentityDocV3DetailsDeclarant = new HashMap<String, Clazz>();

		mapIdentityDocV3DetailsDeclarant.put("csdo:UnifiedCountryCode", new Clazz("declarantIdCardRegCountry.alpha2"));
		mapIdentityDocV3DetailsDeclarant.put("csdo:IdentityDocKindCode", new Clazz("declarantIdentityCard.code"));
		mapIdentityDocV3DetailsDeclarant.put("csdo:DocKindName", new Clazz("declarantIdentityCard.name"));
		mapIdentityDocV3DetailsDeclarant.put("csdo:DocId", new Clazz("declarantIdCard.number"));
		mapIdentityDocV3DetailsDeclarant.put("csdo:DocCreationDate", new Clazz("declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
	}

	private static Map<String, Clazz> mapSubjectBranchDetailsDeclarant;
	static {
		mapSubjectBranchDetailsDeclarant = new HashMap<String, Clazz>();
		mapSubjectBranchDetailsDeclarant.put("csdo:SubjectBriefName", new Clazz("declarantBranch.name"));

		mapSubjectBranchDetailsDeclarant.put("csdo:TaxpayerId", new Clazz("declarantBranch.code"));

	}

	private static Map<String, Clazz> mapSubjectBranchDetailsAddressDeclarant;
	static {
		mapSubjectBranchDetailsAddressDeclarant = new HashMap<String, Clazz>();
		mapSubjectBranchDetailsAddressDeclarant.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgBranchCountry.alpha2"));
		mapSubjectBranchDetailsAddressDeclarant.put("csdo:RegionName", new Clazz("declarantBranch.region"));
		mapSubjectBranchDetailsAddressDeclarant.put("csdo:CityName", new Clazz("declarantBranch.city"));
		mapSubjectBranchDetailsAddressDeclarant.put("csdo:StreetName", new Clazz("declarantBranch.streetHouse"));
		mapSubjectBranchDetailsAddressDeclarant.put("csdo:BuildingNumberId", new Clazz("declarantBranch.house"));
		mapSubjectBranchDetailsAddressDeclarant.put("csdo:RoomNumberId", new Clazz("declarantBranch.room"));

	}

	private static Map<String, Clazz> mapDeclarantAddress;
	static {
		mapDeclarantAddress = new HashMap<String, Clazz>();

		mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgRegCountryCode.alpha2"));
		mapDeclarantAddress.put("csdo:RegionName", new Clazz("declarant.region"));
		mapDeclarantAddress.put("csdo:DistrictName", new Clazz("declarant.district"));
		mapDeclarantAddress.put("csdo:CityName", new Clazz("declarant.city"));
		mapDeclarantAddress.put("csdo:StreetName", new Clazz("declarant.streetHouse"));
		mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz("declarant.house"));
		mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz("declarant.room"));
		mapDeclarantAddress.put("csdo:PostCode", new Clazz("declarant.postalCode"));
	}

	private static Map<String, Clazz> mapDeclarantAddressIsIDV3;
	static {
		mapDeclarantAddressIsIDV3 = new HashMap<String, Clazz>();

		// Declarant counterpart of the identity-card address table, chosen under the same isIDV3
		// rule.
		mapDeclarantAddressIsIDV3.put("csdo:UnifiedCountryCode", new Clazz("declarantIdCardRegCountry.alpha2"));
		mapDeclarantAddressIsIDV3.put("csdo:RegionName", new Clazz("declarantIdCard.region"));
		mapDeclarantAddressIsIDV3.put("csdo:DistrictName", new Clazz("declarantIdCard.district"));
		mapDeclarantAddressIsIDV3.put("csdo:CityName", new Clazz("declarantIdCard.city"));
		mapDeclarantAddressIsIDV3.put("csdo:StreetName", new Clazz("declarantIdCard.streetHouse"));
		mapDeclarantAddressIsIDV3.put("csdo:BuildingNumberId", new Clazz("declarantIdCard.house"));
		mapDeclarantAddressIsIDV3.put("csdo:RoomNumberId", new Clazz("declarantIdCard.room"));
		mapDeclarantAddressIsIDV3.put("csdo:PostCode", new Clazz("declarantIdCard.postalCode"));
	}

	private static Map<String, Clazz> mapDeliveryTerms;
	static {
		mapDeliveryTerms = new HashMap<String, Clazz>();
		// Delivery place and terms code go into the delivery terms child; the terms' alpha2 is
		// resolved to a numeric code at the end of the root.
		mapDeliveryTerms.put("casdo:PlaceName", new Clazz("DeliveryPlace"));
		mapDeliveryTerms.put("casdo:DeliveryTermsCode", new Clazz("deliveryTerms.code"));
	}

	private static Map<String, Clazz> mapPaymentInvoiceDetails;
	static {
		mapPaymentInvoiceDetails = new HashMap<String, Clazz>();
		// Invoice, contract and decision document tables target the same properties, each inside
		// its own child collection.
		mapPaymentInvoiceDetails.put("csdo:DocKindCode", new Clazz("PrDocumentModeCode.code"));
		mapPaymentInvoiceDetails.put("csdo:DocId", new Clazz("PrDocumentNumber"));
		mapPaymentInvoiceDetails.put("csdo:DocCreationDate", new Clazz("PrDocumentDate", Date.class, "yyyy-MM-dd"));

	}

	private static Map<String, Clazz> mapContractDetails;
	static {
		mapContractDetails = new HashMap<String, Clazz>();
		mapContractDetails.put("csdo:DocKindCode", new Clazz("PrDocumentModeCode.code"));
		mapContractDetails.put("csdo:DocId", new Clazz("PrDocumentNumber"));
		mapContractDetails.put("csdo:DocCreationDate", new Clazz("PrDocumentDate", Date.class, "yyyy-MM-dd"));

	}

	private static Map<String, Clazz> mapCVDDecisionDocDetails;
	static {
		mapCVDDecisionDocDetails = new HashMap<String, Clazz>();
		mapCVDDecisionDocDetails.put("csdo:DocKindCode", new Clazz("PrDocumentModeCode.code"));
		mapCVDDecisionDocDetails.put("csdo:DocId", new Clazz("PrDocumentNumber"));
		mapCVDDecisionDocDetails.put("csdo:DocCreationDate", new Clazz("PrDocumentDate", Date.class, "yyyy-MM-dd"));

	}

	private static Map<String, Clazz> mapBuyerSellerRelationDetails;
	static {
		mapBuyerSellerRelationDetails = new HashMap<String, Clazz>();
		// Indicator texts are converted to Boolean fields for questions 7a, 7b and 7c.
		mapBuyerSellerRelationDetails.put("casdo:RelationIndicator", new Clazz("question7a", Boolean.class));
		mapBuyerSellerRelationDetails.put("casdo:PriceInfluenceIndicator", new Clazz("question7b", Boolean.class));
		mapBuyerSellerRelationDetails.put("casdo:ApproximateValueIndicator", new Clazz("question7c", Boolean.class));
	}

	private static Map<String, Clazz> mapApproximateValueDetails;
	static {
		mapApproximateValueDetails = new HashMap<String, Clazz>();
		// The approximate value description goes to Details of the child created when the block
		// opened.
		mapApproximateValueDetails.put("csdo:DescriptionText", new Clazz("Details"));
	}

	private static Map<String, Clazz> mapGoodsUseRestrictionDetails;
	static {
		mapGoodsUseRestrictionDetails = new HashMap<String, Clazz>();
		mapGoodsUseRestrictionDetails.put("casdo:RestrictionIndicator", new Clazz("question8a", Boolean.class));
		mapGoodsUseRestrictionDetails.put("casdo:ValueConditionIndicator", new Clazz("question8b", Boolean.class));
	}

	private static Map<String, Clazz> mapBuyerSellerFeeDetails;
	static {
		mapBuyerSellerFeeDetails = new HashMap<String, Clazz>();
		// Fee indicators map to questions 9a, 9b and 9v; description texts are handled separately
		// through newly built Details mappings.
		mapBuyerSellerFeeDetails.put("casdo:RoyaltyContractIndicator", new Clazz("question9a", Boolean.class));
		mapBuyerSellerFeeDetails.put("casdo:RoyaltyFeeIndicator", new Clazz("question9b", Boolean.class));
		mapBuyerSellerFeeDetails.put("casdo:SubsequentResaleIndicator", new Clazz("question9v", Boolean.class));
	}

	private static Map<String, Clazz> mapCVDGoodsItemDetails;
	static {
		mapCVDGoodsItemDetails = new HashMap<String, Clazz>();
		// Ordinals are converted to Short; CustomsValueDate uses the shared date pattern.
		mapCVDGoodsItemDetails.put("casdo:ConsignmentItemOrdinal", new Clazz("wareCargoNumber", Short.class));
		mapCVDGoodsItemDetails.put("casdo:CDVConsignmentItemOrdinal", new Clazz("wareIndex", Short.class));
		mapCVDGoodsItemDetails.put("csdo:CommodityCode", new Clazz("nomenclature.code"));
		mapCVDGoodsItemDetails.put("casdo:CustomsValueDate",  new Clazz("customsCostDate", Date.class, "yyyy-MM-dd"));
	}

	private static Map<String, Clazz> mapMethod1BasisCalculationDetails;
	static {
		mapMethod1BasisCalculationDetails= new HashMap<String, Clazz>();
		// InvoicePriceAmount writes its amount here, while its currency attribute goes to the
		// root.
		mapMethod1BasisCalculationDetails.put("casdo:InvoicePriceAmount", new Clazz("invoiceCost", Double.class));
		mapMethod1BasisCalculationDetails.put("casdo:NationalInvoicePriceAmount", new Clazz("contractCost", Double.class));
		mapMethod1BasisCalculationDetails.put("casdo:NationalIndirectPaymentAmount", new Clazz("indirectCost", Double.class));
		mapMethod1BasisCalculationDetails.put("casdo:TotalAmount", new Clazz("totalRubCost", Double.class));
	}

	private static Map<String, Clazz> mapMethod1AddCostsDetails;
	static {
		mapMethod1AddCostsDetails= new HashMap<String, Clazz>();
		mapMethod1AddCostsDetails.put("casdo:BrokerageAmount", new Clazz("commissionCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:PackageValueAmount", new Clazz("containerCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:ResourceValueAmount", new Clazz("stuffCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:ToolsValueAmount", new Clazz("equipmentCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:MaterialsValueAmount", new Clazz("spendCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:DesignValueAmount", new Clazz("engineerCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:RoyaltyAmount", new Clazz("licenseCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:SubsequentResaleAmount", new Clazz("resale", Double.class));
		// PlaceName here is stored as plain text, with no type conversion.
		mapMethod1AddCostsDetails.put("casdo:PlaceName", new Clazz("deliveryPoint"));
		mapMethod1AddCostsDetails.put("casdo:TransportValueAmount", new Clazz("transportationCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:LoadingValueAmount", new Clazz("shipmentCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:InsuranceValueAmount", new Clazz("insuranceCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:TotalAmount", new Clazz("totalBCost", Double.class));
	}

	private static Map<String, Clazz> mapMethod1DeductionDetails;
	static {
		mapMethod1DeductionDetails= new HashMap<String, Clazz>();
		mapMethod1DeductionDetails.put("casdo:AssemblyValueAmount", new Clazz("montageCost", Double.class));
		// TransportValueAmount and TotalAmount reuse names from the additional-costs table but
		// target deduction fields.
		mapMethod1DeductionDetails.put("casdo:TransportValueAmount", new Clazz("deliveryRBCost", Double.class));
		mapMethod1DeductionDetails.put("casdo:UnionTaxPaymentAmount", new Clazz("dutyCustomsCost", Double.class));
		mapMethod1DeductionDetails.put("casdo:TotalAmount", new Clazz("totalVCost", Double.class));
	}

	private static Map<String, Clazz> mapCVDCurrencyExchangeDetails;
	static {
		mapCVDCurrencyExchangeDetails= new HashMap<String, Clazz>();
		mapCVDCurrencyExchangeDetails.put("casdo:DocumentBoxId", new Clazz("positionNumber"));
		mapCVDCurrencyExchangeDetails.put("casdo:CAValueAmount", new Clazz("currencySum", Double.class));
		// The rate inside an exchange block goes to the position child; its scale and currency are
		// written separately when both were carried from the start tag.
		mapCVDCurrencyExchangeDetails.put("casdo:ExchangeRate", new Clazz("currencyExchange.currency", Double.class));
	}

	private static Map<String, Clazz> mapSigningDetails;
	static {
		mapSigningDetails= new HashMap<String, Clazz>();
		mapSigningDetails.put("csdo:PositionName", new Clazz("filler.position"));
		// The signing date is stored under CurrencyDate with the yyyy-MM-dd pattern.
		mapSigningDetails.put("casdo:SigningDate", new Clazz("CurrencyDate", Date.class, "yyyy-MM-dd"));
	}

	private static Map<String, Clazz> mapFullNameDetails;
	static {
		mapFullNameDetails= new HashMap<String, Clazz>();
		mapFullNameDetails.put("csdo:FirstName", new Clazz("filler.name"));
		mapFullNameDetails.put("csdo:MiddleName", new Clazz("filler.middleName"));
		mapFullNameDetails.put("csdo:LastName", new Clazz("filler.surname"));
	}

	private static Map<String, Clazz> mapCommunicationDetails;
	static {
		mapCommunicationDetails= new HashMap<String, Clazz>();
		// Short property names are used because contacts are written into a contact child
		// instance, not into the root.
		mapCommunicationDetails.put("csdo:CommunicationChannelCode", new Clazz("code"));
		mapCommunicationDetails.put("csdo:CommunicationChannelName", new Clazz("name"));
		mapCommunicationDetails.put("csdo:CommunicationChannelId", new Clazz("contact"));
	}

	private static Map<String, Clazz> mapSignatoryPersonIdentityDetails;
	static {
		mapSignatoryPersonIdentityDetails= new HashMap<String, Clazz>();
		// Signatory identity documents write into filler fields; the country is resolved at the
		// end of the root through fillerIdentityCardCountry.
		mapSignatoryPersonIdentityDetails.put("csdo:DocId", new Clazz("filler.number"));
		mapSignatoryPersonIdentityDetails.put("csdo:DocCreationDate", new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
		mapSignatoryPersonIdentityDetails.put("csdo:IdentityDocKindCode", new Clazz("fillerIdentityCard.code"));
		mapSignatoryPersonIdentityDetails.put("csdo:UnifiedCountryCode", new Clazz("fillerIdentityCardCountry.alpha2"));
		mapSignatoryPersonIdentityDetails.put("csdo:DocKindName", new Clazz("fillerIdentityCard.name"));
	}

	private static Map<String, Clazz> mapPowerOfAttorneyDetails;
	static {
		mapPowerOfAttorneyDetails= new HashMap<String, Clazz>();
		// Power of attorney number, issue date and validity date, all on the filler.
		mapPowerOfAttorneyDetails.put("csdo:DocId", new Clazz("filler.prDocNumber"));
		mapPowerOfAttorneyDetails.put("csdo:DocCreationDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
		mapPowerOfAttorneyDetails.put("csdo:DocValidityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
	}

	private static Map<String, Clazz> mapAdditionalInformation;
	static {
		mapAdditionalInformation= new HashMap<String, Clazz>();
		// Shared by the goods-level and declaration-level additional information blocks.
		mapAdditionalInformation.put("casdo:CVDAdditionalInformationKindCode", new Clazz("AddInfoKindCode"));
		mapAdditionalInformation.put("csdo:DescriptionText", new Clazz("AdditionalInformation"));
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (curBuf == null)
			return;
		// A parser may split one text node across several calls, so the chunks are appended rather
		// than assigned.
		curBuf.append(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	private void set (String obj, String id) {
		// Writes the raw text to whichever instance is on top of the stack.
		Util.set(currentInstance, obj, id);
	}

	protected void set(Class clazz, String obj, String id, String pattern) {
		// Every pattern-bearing mapping in the tables is Date-typed, and the text is converted
		// with Format.bDate before being written.
		Util.set(currentInstance, Format.bDate(obj, pattern), id);
	}

	public Collection<Instance> getCollection(Instance instance, String name) {
		// Unchecked cast: the named property must hold a collection of instances.
		return (Collection<Instance>) Util.get(instance, name);
	}

	protected void removeLast() {
		// Guarded pops; when the stack empties currentInstance becomes null.
		if (nodes.size() > 0) nodes.remove(nodes.size() - 1);
		if (nodes.size() > 0) currentInstance = nodes.get(nodes.size() - 1);
		else currentInstance = null;
	}

	public Instance getInstance() {
		// Returns the top of the stack, which is the root after a balanced parse.
		return currentInstance;
	}

	private void setUnitAddShort(String prop) {
		Type type = ctx.getTypeFactory().getType("UnitClassifier");

		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");

		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();

		if (col.size() == 1) {
			String alpha = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, alpha, prop + ".short");

		}
	}

	private void setCountryAlphaCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");

		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");

		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();

		if (col.size() == 1) {
			String alpha2 = (String) Util.get(col.iterator().next(), "alpha2");
			Util.set(currentInstance, alpha2, prop + ".alpha2");

		}
	}
	/**
	 * Looks up the country classifier by alpha2, with the current date as both on and off date
	 * under the OnOff filter. The numeric code is written only when exactly one entry matches;
	 * zero or several matches leave the property unchanged.
	 */
	protected void setCountryDigitCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");

		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop + ".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");

		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();

		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop + ".code");

		}
	}
	/**
	 * Same lookup as setCountryDigitCode, but it also copies the classifier's short name when
	 * exactly one entry matches.
	 */
	private void setCountryDigitCodeShortName(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");

		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop + ".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");

		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();

		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			String shortName = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, code, prop + ".code");
			Util.set(currentInstance, shortName, prop + ".short");

		}
	}

	/**
	 * Resolves a currency by its alpha3 property under the same OnOff date filter; the code is
	 * written only for a single match.
	 */
	protected void setCurrencyDigitCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop + ".alpha3");
		Util.set(ex, alpha2, "alpha3");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");

		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();

		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop + ".code");
		}
	}

	/**
	 * The collection is taken from the parent before currentInstance is replaced, and the new
	 * child, of the attribute's declared type, is pushed and appended. Its sortIndex is the
	 * collection size after the add, so a collection that held two entries gives the new child
	 * index 3. The child is stored immediately.
	 */
	private void getMappingSet(String setName) {

		Collection<Instance> col = getCollection(currentInstance, setName);
		currentInstance = Util.getAttributeType(currentInstance.getType(), setName).newInstance();

		nodes.add(currentInstance);
		col.add(currentInstance);
		set(Short.class, col.size() + "", "sortIndex");
		currentInstance.store();
    }

}
