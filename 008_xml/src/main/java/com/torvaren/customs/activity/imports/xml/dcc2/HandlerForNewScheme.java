/*
 * Converts a customs value declaration XML document, read through SAX callbacks, into a tree of
 * Instance objects that starts at the root instance passed to the constructor. startElement sets
 * one boolean flag per open section and, for some sections, creates a child instance in a named
 * collection and pushes it onto the nodes stack. It also starts a fresh text buffer for elements
 * it expects to map. endElement clears the flag of the closing section and pops instances. It then
 * picks a target attribute path and value type from the static map of the innermost open section
 * and writes the buffered text to the instance on top of the stack. When the root element closes,
 * country and currency alpha codes gathered during parsing are resolved to numeric codes through
 * classifier lookups, and the root is stored again.
 */
package com.torvaren.customs.activity.imports.xml.dcc2;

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
 * Element nesting is tracked only through the boolean flags below, each set and cleared by an
 * exact match on the prefixed qualified name, so the same prefixes must appear in the document. No
 * stack of element names is kept.
 */
public class HandlerForNewScheme extends Handler {

	/**
	 * Text of the element being read. characters appends only while this is non-null. startElement
	 * replaces it with an empty buffer for elements that may be mapped, and endElement sets it to
	 * null after writing a value, so text of later elements is dropped until another element
	 * resets it.
	 */
	private StringBuffer curBuf = new StringBuffer();

	/**
	 * Stack of instances being filled. Index 0 is always the root from the constructor, and
	 * root-level values such as deal currency and exchange rates are written through nodes.get(0)
	 * however deep the parser is. getMappingSet pushes and removeLast pops, so each push needs
	 * exactly one matching pop.
	 */
	private List<Instance> nodes = new ArrayList<Instance>();
	/**
	 * True between the start and end of cvd:CustomsValueDeclaration. Combined with all section
	 * flags being false, it selects the top-level map.
	 */
	private Boolean isDCV = false;
	private Boolean isCustomsDeclarationIdDetails = false;
	private Boolean isSellerDetails = false;
	private Boolean isBuyerDetails = false;
	private Boolean isDeclarantDetails = false;
	private Boolean isDeliveryTermsDetails = false;
	private Boolean isCVDOtherMethod1Details = false;
	private Boolean isCVDGoodsItemDetails = false;
	private Boolean isSignatoryPersonDetails = false;
	private Boolean isAddress = false;
	private Boolean isSubjectBranchDetails = false;
	private Boolean isIdentityDocV3Details = false;
	/**
	 * Set together with isIdentityDocV3Details, but cleared only when a ccdo:SubjectAddressDetails
	 * element ends, not when the identity document ends. An address that follows an identity
	 * document in the same party section is therefore looked up in the IsIDV3 address maps.
	 */
	private Boolean isIDV3 = false;
	private Boolean isCVDGoodsDocumentDetails = false;
	private Boolean isEvidenceDocumentDetails = false;
	private Boolean isCVDDecisionDocDetails = false;
	private Boolean isCustomsValueAmountBYN = false;
	private Boolean isCustomsValueAmountUSD = false;
	private Boolean isCVDMethod1CalculationDetails = false;
	private Boolean isMethod1BasisCalculationDetails = false;
	private Boolean isAdditionsAdjustmentsDetails = false;
	private Boolean isRelevantGoodsMeasureDetails = false;
	private Boolean isGoodsMeasureDetails = false;
	private Boolean isCVDMethod46CalculationDetails = false;
	private Boolean isCVDMethod56CalculationDetails = false;
	private Boolean isCustomsDocIdDetails = false;
	/**
	 * Currency code taken from an element's attributes in startElement, consumed and reset to null
	 * in endElement of the same or an enclosing element.
	 */
	private String currencyCode = null;
	/**
	 * Holds ten raised to the scale attribute as a decimal string. A scale attribute of "3" gives
	 * "1000", which endElement parses back with Integer.parseInt.
	 */
	private String scaleNumber = null;
	/**
	 * Text of the last casdo:ValuationMethodCode seen inside a goods item. It is not reset between
	 * goods items.
	 */
	private String methodNumber = null;
	/**
	 * Text of casdo:BaseValuationMethodCode. It is reset to null at the start of each goods item,
	 * so a ware without a base method compares as null in the cost-target choice.
	 */
	private String basemethodNumber = null;
	private Boolean isMethod1AddCostsDetails = false;
	private Boolean isMethod1DeductionDetails = false;
	private Boolean isCVDMethod236CalculationDetails = false;
	private Boolean isDeductionAdjustmentsDetails = false;
	/**
	 * Unit code taken from attribute index 1 of casdo:GoodsMeasure. endElement writes it to a unit
	 * path of the current ware and resets it.
	 */
	private String measurementUnitCode = null;
	private Boolean isCVDCurrencyExchangeDetails = false;
	private Boolean isCVDAdditionalInformationDetails = false;
	private Boolean isSigningDetails = false;
	private Boolean isFullNameDetails = false;
	private Boolean isCommunicationDetails = false;
	private Boolean isSignatoryPersonIdentityDetails = false;
	private Boolean isPowerOfAttorneyDetails = false;
	private Boolean isCVDAdditionalInformationDetailsGoods = false;
	/**
	 * True only while cacdo:RegisterDocumentIdDetails is open inside the declarant section.
	 */
	private Boolean isUeo = false;

	/**
	 * Kept for type factory access in the classifier lookups at the end of the class.
	 */
	private Context ctx;

	/**
	 * Target attribute path and value type for an XML element.
	 */
	private static class Clazz {
		/**
		 * Dotted attribute path handed to Util.set and Util.get, resolved against whichever
		 * instance is current when the value is written.
		 */
		String id;
		/**
		 * With the default String type, endElement stores the text unconverted, or appends it for
		 * the three registration-number entries.
		 */
		Class clazz = String.class;
		/**
		 * Set only for Date entries. Its presence routes the text through Format.bDate with this
		 * pattern.
		 */
		String pattern;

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
	 * Marks an entry whose text is a time of day to be merged into a date already stored at the
	 * same path, instead of replacing it.
	 */
	private static class TimeClass extends Clazz {
		TimeClass(String id) {
			super(id);
		}

		/**
		 * Parses the time with XMLUtil.parseTime, then overwrites that calendar's year, month and
		 * day with those of the given date. The result keeps the stored date's day and the parsed
		 * time's clock fields.
		 */
		static Date parse(Date date, String time) {
			Calendar cal = XMLUtil.parseTime(time);
			Calendar tmp = Calendar.getInstance();
			tmp.setTime(date);
			cal.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH),
					tmp.get(Calendar.DATE));
			return cal.getTime();
		}
	}

	/**
	 * Name of the contact collection used for ccdo:CommunicationDetails. It is set by the last
	 * buyer, declarant or signatory start tag and never reset, so it stays null only until one of
	 * those sections has opened.
	 */
	String contactListName;

	/**
	 * The root becomes nodes[0] and is stored before any field is set. declarationDate defaults to
	 * the current date and is overwritten later if the document carries csdo:EDocDateTime, which
	 * the top-level map sends to the same path.
	 */
	public HandlerForNewScheme(Context ctx, Instance curNodeInstance) {
		super(ctx, curNodeInstance);
		this.currentInstance = curNodeInstance;
		nodes.add(currentInstance);
		currentInstance.store();
		this.ctx = ctx;

		Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
	}

	/**
	 * The locator, document and namespace events are not needed. All matching is done on qualified
	 * names as written, prefixes included.
	 */
	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	/**
	 * Works in two phases. First it decides whether to start a new text buffer, using only the
	 * flags of enclosing sections, because this element's own flag is not yet set. Then it sets
	 * flags and pushes child instances for this element. Moving the flag updates above the first
	 * phase would make section start tags test against their own section.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) throws SAXException {

		// Top-level branch: only keys of the top-level map get a buffer. Unlike the similar check
		// in endElement, the declaration-level additional-information flag also counts here.
		if (isDCV && !isCustomsDeclarationIdDetails && !isSellerDetails
				&& !isBuyerDetails && !isDeclarantDetails
				&& !isDeliveryTermsDetails && !isCVDOtherMethod1Details
				&& !isCVDGoodsItemDetails && !isSignatoryPersonDetails
				&& !isCVDAdditionalInformationDetails) {
			if (map.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else {

			// Each section branch resets the buffer only for the keys its own maps hold, so text
			// of other elements is ignored while it is open.
			if (isCustomsDeclarationIdDetails) {
				if (mapCustomsDeclarationIdDetails.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isSellerDetails) {
				if (mapSellerDetails.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else {
					if (mapSellerAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				}
			} else if (isBuyerDetails) {
				if (mapBuyerDetails.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else {
					if (mapBuyerAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else {
						if (mapIdentityDocV3Details.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						} else {
							if (mapCommunicationDetails
									.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else {
								// Inside a branch of the buyer, every element gets a buffer.
								// endElement then decides through the branch maps whether anything
								// is written.
								if (isSubjectBranchDetails) {
									curBuf = new StringBuffer();

									if (isAddress) {
										curBuf = new StringBuffer();
									}
								}
							}
						}
					}
				}
			} else if (isDeclarantDetails) {
				if (mapDeclarantDetails.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else {
					if (mapDeclarantAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else {
						if (mapIdentityDocV3DetailsDeclarant
								.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						} else {
							if (mapCommunicationDetails
									.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else {
								if (mapRegisterDocumentId
										.containsKey(qualifiedName)) {
									curBuf = new StringBuffer();
								} else {
									if (isSubjectBranchDetails) {
										curBuf = new StringBuffer();

										if (isAddress) {
											curBuf = new StringBuffer();
										}
									}
								}
							}
						}
					}
				}
			} else if (isDeliveryTermsDetails) {
				if (mapDeliveryTerms.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isCVDOtherMethod1Details) {
				// The reason text gets a buffer even outside any document subsection. Its value is
				// written to the reasons child created for it.
				if (qualifiedName.equals("casdo:MethodReasonText")) {
					curBuf = new StringBuffer();
				} else {
					if (isCVDGoodsDocumentDetails) {
						if (mapCVDGoodsDocumentDetails
								.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						}
					} else {
						if (isCVDDecisionDocDetails) {
							if (mapCVDDecisionDocDetails
									.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							}
						} else {
							if (isEvidenceDocumentDetails) {
								if (mapEvidenceDocumentDetails
										.containsKey(qualifiedName)) {
									curBuf = new StringBuffer();
								} else {
									// Inside an evidence document, document fields are buffered
									// unless they sit within cacdo:CustomsDocIdDetails. Inside
									// that element every child is buffered, and its parts are
									// joined into RegNumber.
									if (mapCVDGoodsDocumentDetails
											.containsKey(qualifiedName)
											&& !isCustomsDocIdDetails) {
										curBuf = new StringBuffer();
									} else {
										if (isCustomsDocIdDetails) {
											curBuf = new StringBuffer();
										}
									}
								}
							}
						}
					}
				}
			} else if (isCVDGoodsItemDetails) {
				if (mapCVDGoodsItemDetails.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else {
					// An exchange rate placed directly in the goods item, not inside the currency
					// exchange section, is written later to the root instead of to a position.
					if (qualifiedName.equals("casdo:ExchangeRate")
							&& !isCVDCurrencyExchangeDetails) {
						curBuf = new StringBuffer();
					} else {
						// Uses the attribute at index 1 as the currency of the amount. The element
						// must carry at least two attributes with the currency second, because
						// calling equals on a missing attribute throws.
						if (qualifiedName
								.equals("casdo:CustomsValueAmount")
								&& (atts.getValue(1).equals("BYN") || atts
										.getValue(1).equals("BYR"))) {
							curBuf = new StringBuffer();
						} else {
							if (qualifiedName
									.equals("casdo:CustomsValueAmount")
									&& atts.getValue(1).equals("USD")) {
								curBuf = new StringBuffer();
							} else {
								if (isCVDMethod1CalculationDetails) {

									if (isMethod1BasisCalculationDetails) {

										if (mapMethod1BasisCalculationDetails
												.containsKey(qualifiedName)) {
											curBuf = new StringBuffer();
											// The currency attribute is kept only when non-empty,
											// so an empty attribute leaves any earlier code in
											// place.
											if (atts.getValue(1).length() > 0) {
												currencyCode = atts.getValue(1);
											}
										} else {
											if (qualifiedName
													.equals("casdo:PriceCurrencyRate")) {
												curBuf = new StringBuffer();
												// the scale attribute is a power of ten
												if (atts.getValue(0).length() > 0) {
													// Worked example: a scale attribute of "2" gives
													// Math.pow(10, 2) = 100.0, cast to 100 and stored as
													// "100".
													scaleNumber = Integer
															.toString((int) Math
																	.pow(Double
																			.parseDouble("10"),
																			Double.parseDouble(atts
																					.getValue(0))));
												}
											} else {
												// For indirect payment rates, attribute 0 is the
												// scale and attribute 2 the currency code, each
												// taken only when non-empty.
												if (qualifiedName
														.equals("casdo:IndirectPaymentCurrencyRate")) {
													curBuf = new StringBuffer();
													if (atts.getValue(0)
															.length() > 0) {
														scaleNumber = Integer
																.toString((int) Math
																		.pow(Double
																				.parseDouble("10"),
																				Double.parseDouble(atts
																						.getValue(0))));
													}
													if (atts.getValue(2)
															.length() > 0) {
														currencyCode = atts
																.getValue(2);
													}
												}
											}
										}
									} else {
										// Inside additional costs or deductions of method 1, every
										// element is buffered. endElement writes only the keys of
										// the matching map.
										if (isMethod1AddCostsDetails) {
											curBuf = new StringBuffer();
										} else {
											if (isMethod1DeductionDetails) {
												curBuf = new StringBuffer();
											}
										}
									}
								} else {
									// Method 2/3/6 calculation: direct amounts come from their own
									// map, then adjustment and measure subsections buffer every
									// element.
									if (isCVDMethod236CalculationDetails) {
										if (mapCVDMethod236CalculationDetails
												.containsKey(qualifiedName)) {
											curBuf = new StringBuffer();
										} else {
											if (isDeductionAdjustmentsDetails) {
												curBuf = new StringBuffer();
											} else {
												if (isAdditionsAdjustmentsDetails) {
													curBuf = new StringBuffer();
												} else {
													if (isRelevantGoodsMeasureDetails) {
														curBuf = new StringBuffer();
														// The unit of the measure is read from attribute
														// index 1 when non-empty, and endElement writes it
														// to m2g17aUnit.code.
														if (qualifiedName
																.equals("casdo:GoodsMeasure")
																&& atts.getValue(
																		1)
																		.length() > 0) {
															measurementUnitCode = atts
																	.getValue(1);
														}
													} else {
														if (isGoodsMeasureDetails) {
															curBuf = new StringBuffer();
															// Same capture as above, but endElement writes it to
															// m2g17bUnit.code.
															if (qualifiedName
																	.equals("casdo:GoodsMeasure")
																	&& atts.getValue(
																			1)
																			.length() > 0) {
																measurementUnitCode = atts
																		.getValue(1);
															}
														}
													}
												}
											}
										}
									} else {
										if (isCVDMethod46CalculationDetails) {
											if (mapCVDMethod46CalculationDetails
													.containsKey(qualifiedName)) {
												curBuf = new StringBuffer();
											} else {
												if (isGoodsMeasureDetails) {
													curBuf = new StringBuffer();
													// Within method 4/6 calculations the measure unit
													// goes to m4g17unit.code instead.
													if (qualifiedName
															.equals("casdo:GoodsMeasure")
															&& atts.getValue(1)
																	.length() > 0) {
														measurementUnitCode = atts
																.getValue(1);
													}
												}
											}
										} else {
											if (isCVDMethod56CalculationDetails) {
												if (mapCVDMethod56CalculationDetails
														.containsKey(qualifiedName)) {
													curBuf = new StringBuffer();
												}
											} else {
												// In the currency exchange section, map keys are
												// buffered. casdo:ExchangeRate also captures its
												// currency and scale for the position.
												if (isCVDCurrencyExchangeDetails) {
													if (mapCVDCurrencyExchangeDetails
															.containsKey(qualifiedName)) {
														curBuf = new StringBuffer();
													}

													if (qualifiedName
															.equals("casdo:ExchangeRate")) {
														// Unlike the method 1 branches, these attributes are
														// taken without an empty check. Attribute 0 must
														// parse as a number, or Double.parseDouble throws.
														currencyCode = atts
																.getValue(2);
														scaleNumber = Integer
																.toString((int) Math
																		.pow(Double
																				.parseDouble("10"),
																				Double.parseDouble(atts
																						.getValue(0))));
													}
												} else {
													if (isCVDAdditionalInformationDetailsGoods) {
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
			} else {
				// Signatory section: signing fields come from their map, while name, contact,
				// identity and power-of-attorney subsections buffer every element.
				if (isSignatoryPersonDetails) {

					if (isSigningDetails) {
						if (mapSigningDetails.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						} else {
							if (isFullNameDetails) {
								curBuf = new StringBuffer();
							} else {
								if (isCommunicationDetails) {
									curBuf = new StringBuffer();
								}
							}
						}
					} else {
						if (isSignatoryPersonIdentityDetails) {
							curBuf = new StringBuffer();
						} else {
							if (isPowerOfAttorneyDetails) {
								curBuf = new StringBuffer();
							}
						}
					}
				} else {
					// Declaration-level additional information buffers every element. Only the
					// kind code and description text are written.
					if (isCVDAdditionalInformationDetails) {
						curBuf = new StringBuffer();
					}
				}
			}
		}

		// Phase two: set the flag of the element that is starting. Several blocks also push a
		// child instance, which becomes current for all fields written until its matching end tag.
		if (qualifiedName.equals("cvd:CustomsValueDeclaration")) {
			isDCV = true;
		}

		if (qualifiedName.equals("cacdo:CustomsDeclarationIdDetails")) {
			isCustomsDeclarationIdDetails = true;
		}

		if (qualifiedName.equals("cacdo:CustomsDocIdDetails")) {
			isCustomsDocIdDetails = true;
		}

		if (qualifiedName.equals("ccdo:SubjectAddressDetails")) {
			isAddress = true;
		}

		if (qualifiedName.equals("cacdo:SellerDetails")) {
			isSellerDetails = true;
		}

		if (qualifiedName.equals("cacdo:BuyerDetails")) {
			isBuyerDetails = true;
			// Buyer contact entries go to this collection when ccdo:CommunicationDetails opens
			// inside the buyer section.
			contactListName = "Dts2ContactListRecipient";
		}

		// The same element also sets isSignatoryPersonIdentityDetails further down. Each flag is
		// read only inside the party section where it applies.
		if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
			isIdentityDocV3Details = true;
			isIDV3 = true;
		}

		if (qualifiedName.equals("cacdo:SubjectBranchDetails")) {
			isSubjectBranchDetails = true;
		}

		if (qualifiedName.equals("cacdo:DeclarantDetails")) {
			isDeclarantDetails = true;
			contactListName = "Dts2ContactListDeclarant";
		}

		// Registration document details are flagged only inside the declarant, so the same element
		// elsewhere does not use the declarant registration map.
		if ((isDeclarantDetails == true)
				&& qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
			isUeo = true;
		}

		if (qualifiedName.equals("cacdo:DeliveryTermsDetails")) {
			isDeliveryTermsDetails = true;
			// Creates a deliveryTerms child. Place and terms code are written to it, and it is
			// popped when the section ends.
			getMappingSet("deliveryTerms");
		}

		if (qualifiedName.equals("cacdo:CVDOtherMethodDetails")) {
			isCVDOtherMethod1Details = true;
		}

		if (qualifiedName.equals("casdo:MethodReasonText")) {
			// Each reason text gets its own reasons child, popped at the end of the same element
			// after its text is written.
			getMappingSet("reasons");
		}

		// A document inside an evidence document creates no child of its own. Its fields go to the
		// evidence child opened by cacdo:CVDEvidenceDocumentDetails.
		if (qualifiedName.equals("ccdo:DocV4Details")
				&& !isEvidenceDocumentDetails) {
			isCVDGoodsDocumentDetails = true;
			getMappingSet("invoiceDocuments");
		}

		if (qualifiedName.equals("cacdo:CVDDecisionDocDetails")) {
			isCVDDecisionDocDetails = true;
			getMappingSet("invoiceDocuments1");
		}

		if (qualifiedName.equals("cacdo:CVDEvidenceDocumentDetails")) {
			isEvidenceDocumentDetails = true;
			getMappingSet("invoiceDocuments2");
		}

		// Each goods item becomes a new wares child. The base method is cleared so a value from
		// the previous ware does not carry over into the cost-target choice.
		if (qualifiedName.equals("cacdo:CVDGoodsItemDetails")) {
			isCVDGoodsItemDetails = true;
			basemethodNumber = null;
			getMappingSet("wares");
		}

		// Marks the current customs value amount as national currency. The flag is cleared after
		// the amount's end tag has been processed.
		if ((isCVDGoodsItemDetails == true)
				&& qualifiedName.equals("casdo:CustomsValueAmount")
				&& (atts.getValue(1).equals("BYN")
				|| atts.getValue(1).equals("BYR"))) {

			isCustomsValueAmountBYN = true;
		}

		if ((isCVDGoodsItemDetails == true)
				&& qualifiedName.equals("casdo:CustomsValueAmount")
				&& atts.getValue(1).equals("USD")) {

			isCustomsValueAmountUSD = true;
		}

		// The method calculation flags below stay true until their end tags. endElement checks
		// them in a fixed order: method 1, then 2/3/6, then 4/6, then 5/6, then currency exchange,
		// then additional information.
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

		if (qualifiedName.equals("cacdo:CVDMethod236CalculationDetails")) {
			isCVDMethod236CalculationDetails = true;
		}

		if (qualifiedName.equals("cacdo:DeductionAdjustmentsDetails")) {
			isDeductionAdjustmentsDetails = true;
		}

		if (qualifiedName.equals("cacdo:AdditionsAdjustmentsDetails")) {
			isAdditionsAdjustmentsDetails = true;
		}

		if (qualifiedName.equals("cacdo:IdenticalGoodsMeasureDetails")) {
			isRelevantGoodsMeasureDetails = true;
		}

		if (qualifiedName.equals("cacdo:GoodsMeasureDetails")) {
			isGoodsMeasureDetails = true;
		}

		if (qualifiedName.equals("cacdo:CVDMethod46CalculationDetails")) {
			isCVDMethod46CalculationDetails = true;
		}

		if (qualifiedName.equals("cacdo:CVDMethod56CalculationDetails")) {
			isCVDMethod56CalculationDetails = true;
		}

		if (qualifiedName.equals("cacdo:CVDCurrencyExchangeDetails")) {
			isCVDCurrencyExchangeDetails = true;
			// Each currency exchange section becomes a positions child of the instance current at
			// that time, normally a ware.
			getMappingSet("positions");
		}

		// Additional information inside a goods item becomes a wareAddInfo child of the ware.
		// Outside a goods item it becomes a Dts2AdditionalInfMain child of the current instance.
		if (qualifiedName.equals("cacdo:CVDAdditionalInformationDetails")
				&& isCVDGoodsItemDetails) {
			isCVDAdditionalInformationDetailsGoods = true;
			getMappingSet("wareAddInfo");
		}

		if (qualifiedName.equals("cacdo:CVDAdditionalInformationDetails")
				&& !isCVDGoodsItemDetails) {
			isCVDAdditionalInformationDetails = true;
			getMappingSet("Dts2AdditionalInfMain");
		}

		if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")) {
			isSignatoryPersonDetails = true;
			// Signatory contact entries go to this collection.
			contactListName = "Dts2ContactListFiller";
		}

		if (qualifiedName.equals("cacdo:SigningDetails")) {
			isSigningDetails = true;
		}

		if (qualifiedName.equals("ccdo:FullNameDetails")) {
			isFullNameDetails = true;
		}

		if (qualifiedName.equals("ccdo:CommunicationDetails")) {
			isCommunicationDetails = true;

			// A contact child is created only after some party section has named a collection. The
			// end tag pops under the same condition, so pushes and pops stay balanced.
			if (contactListName != null) {
				getMappingSet(contactListName);
			}
		}

		if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
			isSignatoryPersonIdentityDetails = true;
		}

		if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails")) {
			isPowerOfAttorneyDetails = true;
		}

		// Prints every start tag name to standard output.
		System.out.println("++++" + qualifiedName);

	}

	/**
	 * Works in three phases: clear flags and pop instances for the closing element, choose a
	 * target Clazz from the flags still set, then write curBuf to the current instance. Within the
	 * choice phase later blocks override earlier ones, so the innermost subsection checked last
	 * wins. A section's own closing tag is therefore looked up with its flag already cleared.
	 */
	@Override
	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException {
		Clazz clazz = null;

		if (qualifiedName.equals("cvd:CustomsValueDeclaration")) {
			isDCV = false;
		}

		if (qualifiedName.equals("cacdo:CustomsDeclarationIdDetails")) {
			isCustomsDeclarationIdDetails = false;
		}

		if (qualifiedName.equals("cacdo:CustomsDocIdDetails")) {
			isCustomsDocIdDetails = false;
		}

		if (qualifiedName.equals("ccdo:SubjectAddressDetails")) {
			isAddress = false;
			// Clearing isIDV3 here ends the use of the IsIDV3 address maps for the party.
			isIDV3 = false;
		}

		if (qualifiedName.equals("cacdo:SellerDetails")) {
			isSellerDetails = false;
		}

		if (qualifiedName.equals("cacdo:BuyerDetails")) {
			isBuyerDetails = false;
		}

		// This relies on the declarant flag still being true, which holds because the declarant
		// element closes after its registration document.
		if ((isDeclarantDetails == true)
				&& qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
			isUeo = false;
		}

		if (qualifiedName.equals("cacdo:DeclarantDetails")) {
			isDeclarantDetails = false;
		}

		if (qualifiedName.equals("ccdo:IdentityDocV3Details")) {
			isIdentityDocV3Details = false;
		}

		if (qualifiedName.equals("cacdo:SubjectBranchDetails")) {
			isSubjectBranchDetails = false;
		}

		if (qualifiedName.equals("cacdo:DeliveryTermsDetails")) {
			isDeliveryTermsDetails = false;
			// The delivery terms child is popped before any write, which is harmless because the
			// closing tag itself is not a map key.
			removeLast();
		}

		if (qualifiedName.equals("cacdo:CVDOtherMethodDetails")) {
			isCVDOtherMethod1Details = false;
		}

		if (qualifiedName.equals("ccdo:DocV4Details")
				&& !isEvidenceDocumentDetails) {
			isCVDGoodsDocumentDetails = false;
			removeLast();
		}

		if (qualifiedName.equals("cacdo:CVDDecisionDocDetails")) {
			isCVDDecisionDocDetails = false;
			removeLast();
		}

		if (qualifiedName.equals("cacdo:CVDEvidenceDocumentDetails")) {
			isEvidenceDocumentDetails = false;
			removeLast();
		}

		if (qualifiedName.equals("cacdo:CVDGoodsItemDetails")) {
			isCVDGoodsItemDetails = false;
			// The unit codes belong to the ware, which is still the current instance here.
			setUnitAddShort("m2g17aUnit");
			setUnitAddShort("m2g17bUnit");
			setUnitAddShort("m4g17unit");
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

		if (qualifiedName.equals("cacdo:CVDMethod236CalculationDetails")) {
			isCVDMethod236CalculationDetails = false;
		}

		if (qualifiedName.equals("cacdo:DeductionAdjustmentsDetails")) {
			isDeductionAdjustmentsDetails = false;
		}

		if (qualifiedName.equals("cacdo:AdditionsAdjustmentsDetails")) {
			isAdditionsAdjustmentsDetails = false;
		}

		if (qualifiedName.equals("cacdo:IdenticalGoodsMeasureDetails")) {
			isRelevantGoodsMeasureDetails = false;
		}

		if (qualifiedName.equals("cacdo:GoodsMeasureDetails")) {
			isGoodsMeasureDetails = false;
		}

		if (qualifiedName.equals("cacdo:CVDMethod46CalculationDetails")) {
			isCVDMethod46CalculationDetails = false;
		}

		if (qualifiedName.equals("cacdo:CVDMethod56CalculationDetails")) {
			isCVDMethod56CalculationDetails = false;
		}

		if (qualifiedName.equals("cacdo:CVDCurrencyExchangeDetails")) {
			isCVDCurrencyExchangeDetails = false;
			// The position child is popped, so later fields of the goods item go back to the ware.
			removeLast();
		}

		if (qualifiedName.equals("cacdo:CVDAdditionalInformationDetails")
				&& !isCVDGoodsItemDetails) {
			isCVDAdditionalInformationDetails = false;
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
			// Pops only when startElement pushed, which used the same non-null condition.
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

		// Target choice: each block may replace clazz set by an earlier one. A null result means
		// the element's text is not written.
		if (isCustomsDeclarationIdDetails) {
			clazz = mapCustomsDeclarationIdDetails.get(qualifiedName);
		}

		if (isSellerDetails) {
			clazz = mapSellerDetails.get(qualifiedName);

			// Inside the seller address the address map replaces the seller map's lookup, so a
			// name key there is not written.
			if (isAddress) {
				clazz = mapSellerAddress.get(qualifiedName);
			}
		}

		// Within the buyer, precedence rises down the block: address, identity document,
		// communication, then branch and branch address. The branch maps have no identity or
		// contact keys, so inside a branch those fields are not written.
		if (isBuyerDetails) {
			clazz = mapBuyerDetails.get(qualifiedName);

			if (isAddress) {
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

			if (isSubjectBranchDetails) {
				clazz = mapSubjectBranchDetails.get(qualifiedName);

				if (isAddress) {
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

			// Registration document fields override the plain declarant map while isUeo is true.
			if (isUeo) {
				clazz = mapRegisterDocumentId.get(qualifiedName);
			}

			if (isSubjectBranchDetails) {
				clazz = mapSubjectBranchDetailsDeclarant.get(qualifiedName);

				if (isAddress) {
					clazz = mapSubjectBranchDetailsAddressDeclarant
							.get(qualifiedName);
				}
			}
		}

		if (isDeliveryTermsDetails) {
			clazz = mapDeliveryTerms.get(qualifiedName);
		}

		if (isCVDOtherMethod1Details) {
			// Reason text goes to reason.name on the reasons child pushed for it, which is still
			// current because the pop happens after the write.
			if (qualifiedName.equals("casdo:MethodReasonText")) {
				clazz = new Clazz("reason.name");
			} else {
				if (isCVDGoodsDocumentDetails) {
					clazz = mapCVDGoodsDocumentDetails.get(qualifiedName);
				} else {
					if (isCVDDecisionDocDetails) {
						clazz = mapCVDDecisionDocDetails.get(qualifiedName);
					} else {
						if (isEvidenceDocumentDetails) {
							clazz = mapEvidenceDocumentDetails
									.get(qualifiedName);

							// Inside an evidence document, keys of the decision-document map
							// override the evidence map unless they sit inside
							// cacdo:CustomsDocIdDetails. Keys inside that element are joined into
							// RegNumber through the declaration-ID entries.
							if (mapCVDDecisionDocDetails
									.containsKey(qualifiedName)
									&& !isCustomsDocIdDetails) {
								clazz = mapCVDDecisionDocDetails
										.get(qualifiedName);
							} else {
								if (isCustomsDocIdDetails) {
									clazz = mapCustomsDeclarationIdDetails
											.get(qualifiedName);
								}
							}
						}
					}
				}
			}
		}

		if (isCVDGoodsItemDetails) {
			// Goods item fields go to the ware. The two method codes are also remembered here
			// because the cost-target choice below depends on them.
			if (mapCVDGoodsItemDetails.containsKey(qualifiedName)) {
				clazz = mapCVDGoodsItemDetails.get(qualifiedName);

				if (qualifiedName.equals("casdo:ValuationMethodCode")) {
					methodNumber = curBuf.toString();
				} else {
					if (qualifiedName.equals("casdo:BaseValuationMethodCode")) {
						basemethodNumber = curBuf.toString();
					}
				}
			}

			if (qualifiedName.equals("casdo:ExchangeRate")
					&& !isCVDCurrencyExchangeDetails) {

				// The rate text must parse as a double. It is written to the root and stored
				// immediately, independent of the ware.
				Util.set(nodes.get(0), Double.parseDouble(curBuf.toString()),
						"currencyExchangeUSD.currency");
				nodes.get(0).store();
			}

			// Picks the cost attribute from the method codes; && binds tighter than ||. Worked
			// cases: method "6" with base "1" gives customsRubCost; "6" with base "2", or "3" with
			// no base, gives m2customsRubCost; "4" with no base gives m4customsRubCost. Method "1"
			// matches no branch, so the amount is not written from here. ValuationMethodCode must
			// come before the amount in the ware, since methodNumber is used without a null check.
			if (isCustomsValueAmountBYN) {
				if (methodNumber.equals("6") && "1".equals(basemethodNumber)) {
					clazz = new Clazz("customsRubCost", Double.class);
				} else {
					if (methodNumber.equals("6")
							&& ("2".equals(basemethodNumber) || "3"
									.equals(basemethodNumber))
							|| (methodNumber.equals("2") || methodNumber
									.equals("3")) && basemethodNumber == null) {
						clazz = new Clazz("m2customsRubCost", Double.class);
					} else {
						if ((methodNumber.equals("6") && "4"
								.equals(basemethodNumber))
								|| methodNumber.equals("4")
								&& basemethodNumber == null) {
							clazz = new Clazz("m4customsRubCost", Double.class);
						} else {
							if ((methodNumber.equals("6") && "5"
									.equals(basemethodNumber))
									|| methodNumber.equals("5")
									&& basemethodNumber == null) {
								clazz = new Clazz("m5customsRubCost",
										Double.class);
							}
						}
					}
				}
			}

			// Same method-based choice as above, selecting the contract-cost attributes for
			// amounts flagged in the other currency.
			if (isCustomsValueAmountUSD) {
				if (methodNumber.equals("6") && "1".equals(basemethodNumber)) {
					clazz = new Clazz("customsContractCost", Double.class);
				} else {
					if (methodNumber.equals("6")
							&& ("2".equals(basemethodNumber) || "3"
									.equals(basemethodNumber))
							|| (methodNumber.equals("2") || methodNumber
									.equals("3")) && basemethodNumber == null) {
						clazz = new Clazz("m2customsContractCost",
								Double.class);
					} else {
						if ((methodNumber.equals("6") && "4"
								.equals(basemethodNumber))
								|| methodNumber.equals("4")
								&& basemethodNumber == null) {
							clazz = new Clazz("m4customsContractCost",
									Double.class);
						} else {
							if ((methodNumber.equals("6") && "5"
									.equals(basemethodNumber))
									|| methodNumber.equals("5")
									&& basemethodNumber == null) {
								clazz = new Clazz("m5customsContractCost",
										Double.class);
							}
						}
					}
				}
			}

			if (isCVDMethod1CalculationDetails) {
				if (isMethod1BasisCalculationDetails) {

					if (mapMethod1BasisCalculationDetails
							.containsKey(qualifiedName)) {
						clazz = mapMethod1BasisCalculationDetails
								.get(qualifiedName);
					}

					// The invoice amount itself goes to the ware's invoiceCost through the map.
					// The currency captured from its start tag goes to the root and is reset so it
					// is not reused.
					if (qualifiedName.equals("casdo:InvoicePriceAmount")) {
						Util.set(nodes.get(0), currencyCode,
								"DealCurrencyCode.alpha3");
						currencyCode = null;
						nodes.get(0).store();
					}

					if (qualifiedName.equals("casdo:PriceCurrencyRate")) {
						// scaleNumber must have been captured from a non-empty scale attribute,
						// since Integer.parseInt fails on null. The rate text goes to the root as
						// a double.
						Util.set(nodes.get(0), Integer.parseInt(scaleNumber),
								"DealCurrencyQuantity");
						Util.set(nodes.get(0),
								Double.parseDouble(curBuf.toString()),
								"DealCurrencyRate.currency");
						currencyCode = null;
						nodes.get(0).store();
					}

					// Writes quantity, currency and rate of the indirect payment to the root and
					// resets both captured values.
					if (qualifiedName.equals("casdo:IndirectPaymentCurrencyRate")) {
						Util.set(nodes.get(0), Integer.parseInt(scaleNumber),
								"IndirectCurrencyQuantity");
						Util.set(nodes.get(0), currencyCode,
								"IndirectCurrencyCode.alpha3");
						Util.set(nodes.get(0),
								Double.parseDouble(curBuf.toString()),
								"IndirectCurrencyRate.currency");
						currencyCode = null;
						scaleNumber = null;
						nodes.get(0).store();
					}
				} else {
					if (isMethod1AddCostsDetails) {
						if (mapMethod1AddCostsDetails.containsKey(qualifiedName)) {
							clazz = mapMethod1AddCostsDetails.get(qualifiedName);
						}
					} else {
						if (isMethod1DeductionDetails) {
							if (mapMethod1DeductionDetails
									.containsKey(qualifiedName)) {
								clazz = mapMethod1DeductionDetails
										.get(qualifiedName);
							}
						}
					}
				}
			} else {
				if (isCVDMethod236CalculationDetails) {
					if (mapCVDMethod236CalculationDetails
							.containsKey(qualifiedName)) {
						clazz = mapCVDMethod236CalculationDetails
								.get(qualifiedName);
					} else {
						if (isDeductionAdjustmentsDetails) {
							clazz = mapDeductionAdjustmentsDetails
									.get(qualifiedName);
						} else {
							if (isAdditionsAdjustmentsDetails) {
								clazz = mapAdditionsAdjustmentsDetails
										.get(qualifiedName);
							} else {
								if (isRelevantGoodsMeasureDetails) {
									clazz = mapRelevantGoodsMeasureDetails
											.get(qualifiedName);

									if (qualifiedName
											.equals("casdo:GoodsMeasure")) {
										// The unit is written to the top of the stack, which is
										// the ware here because method calculation sections push
										// nothing. Its short name is filled in when the ware ends.
										Util.set(nodes.get(nodes.size() - 1),
												measurementUnitCode,
												"m2g17aUnit.code");
										measurementUnitCode = null;
									}
								} else {
									if (isGoodsMeasureDetails) {
										clazz = mapGoodsMeasureDetails
												.get(qualifiedName);

										if (qualifiedName
												.equals("casdo:GoodsMeasure")) {
											Util.set(nodes.get(nodes.size() - 1),
													measurementUnitCode,
													"m2g17bUnit.code");
											measurementUnitCode = null;
										}
									}
								}
							}
						}
					}
				} else {
					if (isCVDMethod46CalculationDetails) {
						if (mapCVDMethod46CalculationDetails
								.containsKey(qualifiedName)) {
							clazz = mapCVDMethod46CalculationDetails
									.get(qualifiedName);
						} else {
							if (isGoodsMeasureDetails) {
								clazz = mapGoodsMeasureDetails4
										.get(qualifiedName);

								if (qualifiedName.equals("casdo:GoodsMeasure")) {
									Util.set(nodes.get(nodes.size() - 1),
											measurementUnitCode, "m4g17unit.code");
									measurementUnitCode = null;
								}
							}
						}
					} else {
						if (isCVDMethod56CalculationDetails) {
							if (mapCVDMethod56CalculationDetails
									.containsKey(qualifiedName)) {
								clazz = mapCVDMethod56CalculationDetails
										.get(qualifiedName);
							}
						} else {
							if (isCVDCurrencyExchangeDetails) {
								if (mapCVDCurrencyExchangeDetails
										.containsKey(qualifiedName)) {
									clazz = mapCVDCurrencyExchangeDetails
											.get(qualifiedName);
								}

								// Runs on every end tag inside the section but acts once, right
								// after an ExchangeRate has captured both values. It writes the
								// ratio and alpha3 code to the position, resolves the numeric
								// code, then resets both values.
								if (currencyCode != null && scaleNumber != null) {
									Util.set(nodes.get(nodes.size() - 1),
											Integer.parseInt(scaleNumber),
											"currencyRatio");
									Util.set(nodes.get(nodes.size() - 1),
											currencyCode, "currency.alpha3");
									setCurrencyDigitCode("currency");
									currencyCode = null;
									scaleNumber = null;
								}
							} else {
								// Goods-level additional information writes kind and text through
								// the shared map. Registration-number parts inside it override
								// that lookup and are joined into RegNumber on the wareAddInfo
								// child.
								if (isCVDAdditionalInformationDetailsGoods) {
									clazz = mapAdditionalInformation
											.get(qualifiedName);

									if (mapCustomsDeclarationIdDetails
											.containsKey(qualifiedName)) {
										clazz = mapCustomsDeclarationIdDetails
												.get(qualifiedName);
									}
								}
							}
						}
					}
				}
			}
		}

		if (isCVDAdditionalInformationDetails) {
			clazz = mapAdditionalInformation.get(qualifiedName);
		}

		// Signing fields win inside SigningDetails. Otherwise name, then communication, supply the
		// target, and outside SigningDetails identity details take precedence over power of
		// attorney.
		if (isSignatoryPersonDetails) {

			if (isSigningDetails) {
				if (mapSigningDetails.containsKey(qualifiedName)) {
					clazz = mapSigningDetails.get(qualifiedName);
				} else {
					if (isFullNameDetails) {
						clazz = mapFullNameDetails.get(qualifiedName);
					} else {
						if (isCommunicationDetails) {
							clazz = mapCommunicationDetails.get(qualifiedName);
						}
					}
				}
			} else {
				if (isSignatoryPersonIdentityDetails) {
					clazz = mapSignatoryPersonIdentityDetails
							.get(qualifiedName);
				} else {
					if (isPowerOfAttorneyDetails) {
						clazz = mapPowerOfAttorneyDetails.get(qualifiedName);
					}
				}
			}
		}

		if (qualifiedName.equals("cacdo:CVDAdditionalInformationDetails")
				&& isCVDGoodsItemDetails) {
			isCVDAdditionalInformationDetailsGoods = false;
			// Pops the wareAddInfo child after the target choice, so the ware is current again for
			// the rest of the goods item.
			removeLast();
		}

		// Fallback for elements directly under the declaration that no section claimed. Any open
		// section flag, or a target already chosen, skips it.
		if (isDCV && !isCustomsDeclarationIdDetails && !isSellerDetails
				&& !isBuyerDetails && !isDeclarantDetails
				&& !isDeliveryTermsDetails && !isCVDOtherMethod1Details
				&& !isCVDGoodsItemDetails && !isSignatoryPersonDetails
				&& clazz == null) {
			clazz = map.get(qualifiedName);

			if (qualifiedName.equals("casdo:ValuationMethodCode")
					&& curBuf.toString().equals("9")) {
				// The code value "9" is replaced by "*" before it is stored in costMethod.code.
				curBuf = new StringBuffer("*");
			}

			// DateFormat.parse reads from the start of the string and ignores trailing text, so a
			// full date-time value parses by its date part.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			// documents dated before 2016-07-01 use BYR, later ones BYN
			if (clazz == map.get("csdo:EDocDateTime")) {
				// The entry is recognised by reference to the map's own object. A parse failure is
				// printed and leaves CurrencyCode unset.
				try {
					if (sdf.parse(curBuf.toString()).compareTo(
							sdf.parse("2016-07-01")) < 0) {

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

		// Write phase: converts curBuf according to clazz and stores it on the current instance.
		// curBuf must be non-null here, so the element must have had its buffer reset in
		// startElement.
		if (clazz != null) {
			if (clazz instanceof TimeClass) {
				// A time value is merged only when text is present and a date already exists at
				// the path. Otherwise nothing is written.
				if (curBuf.toString().length() != 0 && Util.get(currentInstance, clazz.id) != null) {
					TimeClass tc = (TimeClass) clazz;

					Date date = TimeClass.parse(
							(Date) Util.get(currentInstance, clazz.id),
							curBuf.toString());
					Util.set(currentInstance, date, clazz.id);
				}
			} else if (clazz.clazz.getName().equals(String.class.getName())) {
				// The three registration-number entries share the path RegNumber and are told
				// apart by object identity, so a new Clazz with the same id would not match.
				// setAdd joins them in arrival order, giving office code, then date, then document
				// number, each of the first two ending in "/".
				if (clazz == mapCustomsDeclarationIdDetails
						.get("csdo:CustomsOfficeCode")) {
					setAdd(curBuf.toString() + "/", clazz.id);
				} else if (clazz == mapCustomsDeclarationIdDetails
						.get("csdo:DocCreationDate")) {

					// The text must be at least ten characters in the shape yyyy-MM-dd. Worked
					// example with placeholder letters: "abcd-ef-gh" becomes "ghefcd/", that is
					// day, month, the last two year digits, then a slash.
					String date = curBuf.toString();

					String newdate = (String.valueOf(date.substring(8, 10)))
							+ (date.substring(5, 7))
							+ (date.substring(2, 4)) + "/";

					setAdd(newdate, clazz.id);
				} else {
					if (clazz == mapCustomsDeclarationIdDetails
							.get("casdo:CustomsDocumentId")) {
						setAdd(curBuf.toString(), clazz.id);
					} else {
						set(curBuf.toString(), clazz.id);
					}
				}
			} else if (clazz.pattern != null) {
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			} else {
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
			// Any text after this element is ignored until startElement resets the buffer again.
			curBuf = null;
		}

		if (isCVDGoodsItemDetails) {
			// Cleared after the amount has been written, because the cost-target choice above
			// needs the flags during its own end tag.
			if (qualifiedName.equals("casdo:CustomsValueAmount")) {
				isCustomsValueAmountBYN = false;
				isCustomsValueAmountUSD = false;
			}
		}

		if (qualifiedName.equals("casdo:MethodReasonText")) {
			// Pops the reasons child only after reason.name has been written to it.
			removeLast();

		} else {
			if (qualifiedName.equals("cacdo:CVDAdditionalInformationDetails")) {

			}
		}

		// At the root end tag, currentInstance is the root only if every push was matched by a
		// pop. Country and currency codes are resolved from the alpha values collected during
		// parsing, and the root is stored once more.
		if (qualifiedName.equals("cvd:CustomsValueDeclaration")) {
			setCountryDigitCodeShortName("senderOrgRegCountryCode");
			setCountryDigitCodeShortName("recipientOrgRegCountryCode");
			setCountryDigitCodeShortName("declarantOrgRegCountryCode");

			setCountryDigitCodeShortName("recipientOrgBranchCountry");
			setCountryDigitCodeShortName("declarantIdCardRegCountry");
			setCountryDigitCodeShortName("recipientIdCardRegCountry");
			setCountryDigitCodeShortName("declarantOrgBranchCountry");
			setCountryDigitCodeShortName("fillerIdentityCardCountry");

			setCountryDigitCodeShortName("declarantUeoCountry");

			// Resolves the deal and indirect payment currency codes stored on the root to their
			// numeric codes before the final store.
			setCurrencyDigitCode("DealCurrencyCode");
			setCurrencyDigitCode("IndirectCurrencyCode");

			currentInstance.store();
		}
	}

	/**
	 * Shared by the declaration ID, evidence and goods additional-information sections. All three
	 * entries point to RegNumber and are appended through setAdd.
	 */
	private static Map<String, Clazz> mapCustomsDeclarationIdDetails = new HashMap<String, Clazz>();
	static {
		mapCustomsDeclarationIdDetails.put("csdo:CustomsOfficeCode", new Clazz(
				"RegNumber"));

		mapCustomsDeclarationIdDetails.put("csdo:DocCreationDate", new Clazz(
				"RegNumber"));

		mapCustomsDeclarationIdDetails.put("casdo:CustomsDocumentId",
				new Clazz("RegNumber"));
	}

	/**
	 * Top-level fields of the declaration, written to the root. The EDocDateTime entry doubles as
	 * the identity key that triggers the currency choice in endElement.
	 */
	private static Map<String, Clazz> map = new HashMap<String, Clazz>();
	static {
		map.put("csdo:EDocId", new Clazz("uniqueKey"));

		map.put("csdo:EDocDateTime", new Clazz("declarationDate", Date.class,
				"yyyy-MM-dd"));

		map.put("casdo:EDocIndicatorCode", new Clazz("ElectronicDocumentSign"));

		map.put("casdo:ValuationMethodCode", new Clazz("costMethod.code"));

		map.put("casdo:BaseValuationMethodCode", new Clazz(
				"costBaseMethod.code"));

		map.put("casdo:InternalDocId", new Clazz("outNumber"));
	}

	/**
	 * Seller name goes to the current instance, normally the root, since the seller section pushes
	 * no child.
	 */
	private static Map<String, Clazz> mapSellerDetails = new HashMap<String, Clazz>();
	static {
		mapSellerDetails.put("csdo:SubjectBriefName", new Clazz("sender.name"));
	}

	/**
	 * The country alpha2 stored here is resolved to numeric code and short name when the
	 * declaration ends.
	 */
	private static Map<String, Clazz> mapSellerAddress = new HashMap<String, Clazz>();
	static {
		mapSellerAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"senderOrgRegCountryCode.alpha2"));
		mapSellerAddress.put("csdo:RegionName", new Clazz("sender.region"));
		mapSellerAddress.put("csdo:DistrictName", new Clazz("sender.district"));
		mapSellerAddress.put("csdo:CityName", new Clazz("sender.city"));
		mapSellerAddress.put("csdo:StreetName",
				new Clazz("sender.streetHouse"));
		mapSellerAddress.put("csdo:BuildingNumberId",
				new Clazz("sender.house"));
		mapSellerAddress.put("csdo:RoomNumberId", new Clazz("sender.room"));
		mapSellerAddress.put("csdo:PostCode", new Clazz("sender.postalCode"));
	}

	/**
	 * Buyer fields for both organisations and persons. The person keys fill recipientIdCard paths.
	 */
	private static Map<String, Clazz> mapBuyerDetails = new HashMap<String, Clazz>();
	static {
		mapBuyerDetails.put("csdo:SubjectBriefName",
				new Clazz("recipient.name"));

		mapBuyerDetails.put("csdo:TaxpayerId", new Clazz("recipient.code"));

		mapBuyerDetails.put("casdo:PersonId", new Clazz(
				"recipientIdCard.numberRB"));

		mapBuyerDetails
				.put("csdo:SubjectName", new Clazz("recipientIdCard.FIO"));
	}

	// IdentityDoc

	private static Map<String, Clazz> mapIdentityDocV3Details = new HashMap<String, Clazz>();
	static {
		mapIdentityDocV3Details
				.put("csdo:UnifiedCountryCode", new Clazz(
						"rcvrOrgIdCardRegCountryCode.alpha2"));

		mapIdentityDocV3Details.put("csdo:IdentityDocKindCode", new Clazz(
				"recipientIdentityCard.code"));

		mapIdentityDocV3Details.put("csdo:DocKindName", new Clazz(
				"recipientIdentityCard.name"));

		mapIdentityDocV3Details.put("csdo:DocId", new Clazz(
				"recipientIdCard.number"));

		mapIdentityDocV3Details.put("csdo:DocCreationDate", new Clazz(
				"recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
	}

	/**
	 * Used for a buyer address that follows an identity document, writing the address into the
	 * recipientIdCard paths.
	 */
	private static Map<String, Clazz> mapBuyerAddressIsIDV3 = new HashMap<String, Clazz>();
	static {

		mapBuyerAddressIsIDV3.put("csdo:UnifiedCountryCode", new Clazz(
				"recipientIdCardRegCountry.alpha2"));
		mapBuyerAddressIsIDV3.put("csdo:RegionName", new Clazz(
				"recipientIdCard.region"));
		mapBuyerAddressIsIDV3.put("csdo:DistrictName", new Clazz(
				"recipientIdCard.district"));
		mapBuyerAddressIsIDV3.put("csdo:CityName", new Clazz(
				"recipientIdCard.city"));
		mapBuyerAddressIsIDV3.put("csdo:StreetName", new Clazz(
				"recipientIdCard.streetHouse"));
		mapBuyerAddressIsIDV3.put("csdo:BuildingNumberId", new Clazz(
				"recipientIdCard.house"));
		mapBuyerAddressIsIDV3.put("csdo:RoomNumberId", new Clazz(
				"recipientIdCard.room"));
		mapBuyerAddressIsIDV3.put("csdo:PostCode", new Clazz(
				"recipientIdCard.postalCode"));
	}

	/**
	 * Buyer branch name and code, used inside cacdo:SubjectBranchDetails.
	 */
	private static Map<String, Clazz> mapSubjectBranchDetails = new HashMap<String, Clazz>();
	static {

		mapSubjectBranchDetails.put("csdo:SubjectBriefName", new Clazz(
				"recipientBranch.name"));
		mapSubjectBranchDetails.put("csdo:TaxpayerId", new Clazz(
				"recipientBranch.code"));
	}

	/**
	 * Buyer branch address. It has no postal code or district key, so those fields are not written
	 * for a branch.
	 */
	private static Map<String, Clazz> mapSubjectBranchDetailsAddress = new HashMap<String, Clazz>();
	static {

		mapSubjectBranchDetailsAddress.put("csdo:UnifiedCountryCode",
				new Clazz("recipientOrgBranchCountry.alpha2"));
		mapSubjectBranchDetailsAddress.put("csdo:RegionName", new Clazz(
				"recipientBranch.region"));
		mapSubjectBranchDetailsAddress.put("csdo:CityName", new Clazz(
				"recipientBranch.city"));
		mapSubjectBranchDetailsAddress.put("csdo:StreetName", new Clazz(
				"recipientBranch.streetHouse"));
		mapSubjectBranchDetailsAddress.put("csdo:BuildingNumberId",
				new Clazz("recipientBranch.house"));
		mapSubjectBranchDetailsAddress.put("csdo:RoomNumberId", new Clazz(
				"recipientBranch.room"));
	}
	// Buyer
	private static Map<String, Clazz> mapBuyerAddress = new HashMap<String, Clazz>();
	static {
		mapBuyerAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"recipientOrgRegCountryCode.alpha2"));
		mapBuyerAddress.put("csdo:RegionName", new Clazz("recipient.region"));
		mapBuyerAddress.put("csdo:DistrictName",
				new Clazz("recipient.district"));
		mapBuyerAddress.put("csdo:CityName", new Clazz("recipient.city"));
		mapBuyerAddress.put("csdo:StreetName",
				new Clazz("recipient.streetHouse"));
		mapBuyerAddress.put("csdo:BuildingNumberId", new Clazz(
				"recipient.house"));
		mapBuyerAddress.put("csdo:RoomNumberId", new Clazz("recipient.room"));
		mapBuyerAddress.put("csdo:PostCode", new Clazz("recipient.postalCode"));
	}

	/**
	 * Declarant counterpart of the buyer map, with the same keys aimed at declarant paths.
	 */
	private static Map<String, Clazz> mapDeclarantDetails = new HashMap<String, Clazz>();
	static {
		mapDeclarantDetails.put("csdo:SubjectBriefName", new Clazz(
				"declarant.name"));

		mapDeclarantDetails.put("csdo:TaxpayerId", new Clazz("declarant.code"));

		mapDeclarantDetails.put("casdo:PersonId", new Clazz(
				"declarantIdCard.numberRB"));

		mapDeclarantDetails.put("csdo:SubjectName", new Clazz(
				"declarantIdCard.FIO"));
	}

	// IdentityDoc

	private static Map<String, Clazz> mapIdentityDocV3DetailsDeclarant = new HashMap<String, Clazz>();
	static {
		mapIdentityDocV3DetailsDeclarant.put("csdo:UnifiedCountryCode",
				new Clazz("declarantIdCardRegCountry.alpha2"));

		mapIdentityDocV3DetailsDeclarant.put("csdo:IdentityDocKindCode",
				new Clazz("declarantIdentityCard.code"));

		mapIdentityDocV3DetailsDeclarant.put("csdo:DocKindName", new Clazz(
				"declarantIdentityCard.name"));

		mapIdentityDocV3DetailsDeclarant.put("csdo:DocId", new Clazz(
				"declarantIdCard.number"));

		mapIdentityDocV3DetailsDeclarant.put("csdo:DocCreationDate", new Clazz(
				"declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
	}

	/**
	 * Declarant branch name and code.
	 */
	private static Map<String, Clazz> mapSubjectBranchDetailsDeclarant = new HashMap<String, Clazz>();
	static {

		mapSubjectBranchDetailsDeclarant.put("csdo:SubjectBriefName", new Clazz(
				"declarantBranch.name"));
		mapSubjectBranchDetailsDeclarant.put("csdo:TaxpayerId", new Clazz(
				"declarantBranch.code"));
	}

	/**
	 * Declarant branch address, with the same key set as the buyer branch address.
	 */
	private static Map<String, Clazz> mapSubjectBranchDetailsAddressDeclarant = new HashMap<String, Clazz>();
	static {

		mapSubjectBranchDetailsAddressDeclarant.put("csdo:UnifiedCountryCode",
				new Clazz("declarantOrgBranchCountry.alpha2"));
		mapSubjectBranchDetailsAddressDeclarant.put("csdo:RegionName",
				new Clazz("declarantBranch.region"));
		mapSubjectBranchDetailsAddressDeclarant.put("csdo:CityName", new Clazz(
				"declarantBranch.city"));
		mapSubjectBranchDetailsAddressDeclarant.put("csdo:StreetName",
				new Clazz("declarantBranch.streetHouse"));
		mapSubjectBranchDetailsAddressDeclarant.put("csdo:BuildingNumberId",
				new Clazz("declarantBranch.house"));
		mapSubjectBranchDetailsAddressDeclarant.put("csdo:RoomNumberId",
				new Clazz("declarantBranch.room"));
	}

	/**
	 * Declarant address after an identity document, written into declarantIdCard paths.
	 */
	private static Map<String, Clazz> mapDeclarantAddressIsIDV3 = new HashMap<String, Clazz>();
	static {

		mapDeclarantAddressIsIDV3.put("csdo:UnifiedCountryCode", new Clazz(
				"declarantIdCardRegCountry.alpha2"));
		mapDeclarantAddressIsIDV3.put("csdo:RegionName", new Clazz(
				"declarantIdCard.region"));
		mapDeclarantAddressIsIDV3.put("csdo:DistrictName", new Clazz(
				"declarantIdCard.district"));
		mapDeclarantAddressIsIDV3.put("csdo:CityName", new Clazz(
				"declarantIdCard.city"));
		mapDeclarantAddressIsIDV3.put("csdo:StreetName", new Clazz(
				"declarantIdCard.streetHouse"));
		mapDeclarantAddressIsIDV3.put("csdo:BuildingNumberId", new Clazz(
				"declarantIdCard.house"));
		mapDeclarantAddressIsIDV3.put("csdo:RoomNumberId", new Clazz(
				"declarantIdCard.room"));
		mapDeclarantAddressIsIDV3.put("csdo:PostCode", new Clazz(
				"declarantIdCard.postalCode"));
	}

	/**
	 * Declarant address when isIDV3 is false.
	 */
	private static Map<String, Clazz> mapDeclarantAddress = new HashMap<String, Clazz>();
	static {
		mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz(
				"declarantOrgRegCountryCode.alpha2"));
		mapDeclarantAddress.put("csdo:RegionName", new Clazz("declarant.region"));
		mapDeclarantAddress.put("csdo:DistrictName", new Clazz(
				"declarant.district"));
		mapDeclarantAddress.put("csdo:CityName", new Clazz("declarant.city"));
		mapDeclarantAddress.put("csdo:StreetName", new Clazz(
				"declarant.streetHouse"));
		mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz(
				"declarant.house"));
		mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz(
				"declarant.room"));
		mapDeclarantAddress.put("csdo:PostCode", new Clazz(
				"declarant.postalCode"));
	}

	/**
	 * Declarant registration document. The country alpha2 is resolved when the declaration ends.
	 */
	private static Map<String, Clazz> mapRegisterDocumentId = new HashMap<String, Clazz>();
	static {

		mapRegisterDocumentId.put("csdo:UnifiedCountryCode", new Clazz(
				"declarantUeoCountry.alpha2"));
		mapRegisterDocumentId.put("casdo:RegistrationNumberId", new Clazz(
				"declarantRegistrationNumber.licenseNumber"));
	}

	/**
	 * Written to the deliveryTerms child while it is current.
	 */
	private static Map<String, Clazz> mapDeliveryTerms = new HashMap<String, Clazz>();
	static {
		mapDeliveryTerms.put("casdo:PlaceName", new Clazz("DeliveryPlace"));

		mapDeliveryTerms.put("casdo:DeliveryTermsCode", new Clazz(
				"deliveryTerms.code"));
	}

	/**
	 * Fields of a document under cacdo:CVDOtherMethodDetails, written to its invoiceDocuments
	 * child.
	 */
	private static Map<String, Clazz> mapCVDGoodsDocumentDetails = new HashMap<String, Clazz>();
	static {
		mapCVDGoodsDocumentDetails.put("csdo:DocKindCode", new Clazz(
				"PrDocumentModeCode.code"));
		mapCVDGoodsDocumentDetails.put("csdo:DocId",
				new Clazz("PrDocumentNumber"));
		mapCVDGoodsDocumentDetails.put("csdo:DocCreationDate", new Clazz(
				"PrDocumentDate", Date.class, "yyyy-MM-dd"));
		mapCVDGoodsDocumentDetails.put("csdo:DocName", new Clazz(
				"PrDocumentName"));

	}

	/**
	 * Decision document fields, written to the invoiceDocuments1 child. Inside evidence documents
	 * these keys also override the evidence map.
	 */
	private static Map<String, Clazz> mapCVDDecisionDocDetails = new HashMap<String, Clazz>();
	static {
		mapCVDDecisionDocDetails.put("csdo:DocKindCode", new Clazz(
				"PrDocumentModeCode.code"));
		mapCVDDecisionDocDetails.put("csdo:DocId",
				new Clazz("PrDocumentNumber"));
		mapCVDDecisionDocDetails.put("csdo:DocCreationDate", new Clazz(
				"PrDocumentDate", Date.class, "yyyy-MM-dd"));
	}

	/**
	 * Item ordinals of an evidence document, converted to Short by Format.b.
	 */
	private static Map<String, Clazz> mapEvidenceDocumentDetails = new HashMap<String, Clazz>();
	static {
		mapEvidenceDocumentDetails.put("casdo:ConsignmentItemOrdinal",
				new Clazz("wareIndex", Short.class));
		mapEvidenceDocumentDetails.put("casdo:DTConsignmentItemOrdinal",
				new Clazz("wareCargoNumber", Short.class));
	}

	/**
	 * Fields written to the ware child pushed for each goods item.
	 */
	private static Map<String, Clazz> mapCVDGoodsItemDetails = new HashMap<String, Clazz>();
	static {

		// Field in currentInstance

		mapCVDGoodsItemDetails.put("casdo:ConsignmentItemOrdinal", new Clazz(
				"wareCargoNumber", Short.class));

		// Field in currentInstance

		mapCVDGoodsItemDetails.put("casdo:CDVConsignmentItemOrdinal",
				new Clazz("wareIndex", Short.class));

		// Field in currentInstance

		mapCVDGoodsItemDetails.put("csdo:CommodityCode", new Clazz(
				"nomenclature.code"));

		// Field in currentInstance
		mapCVDGoodsItemDetails.put("casdo:ValuationMethodCode", new Clazz(
				"costMethod.code"));

		// Field in currentInstance
		mapCVDGoodsItemDetails.put("casdo:BaseValuationMethodCode", new Clazz(
				"costBaseMethod.code"));

		// Field in currentInstance
		mapCVDGoodsItemDetails.put("casdo:CustomsValueDate", new Clazz(
				"customsCostDate", Date.class, "yyyy-MM-dd"));
	}

	/**
	 * Method 1 basis amounts, converted to Double and written to the ware.
	 */
	private static Map<String, Clazz> mapMethod1BasisCalculationDetails = new HashMap<String, Clazz>();
	static {

		mapMethod1BasisCalculationDetails.put("casdo:InvoicePriceAmount",
				new Clazz("invoiceCost", Double.class));
		mapMethod1BasisCalculationDetails.put(
				"casdo:NationalInvoicePriceAmount", new Clazz("contractCost",
						Double.class));
		mapMethod1BasisCalculationDetails.put(
				"casdo:NationalIndirectPaymentAmount", new Clazz("indirectCost",
						Double.class));
		mapMethod1BasisCalculationDetails.put("casdo:TotalAmount", new Clazz(
				"totalRubCost", Double.class));
	}

	/**
	 * Method 1 additional costs on the ware. PlaceName is the only String entry.
	 */
	private static Map<String, Clazz> mapMethod1AddCostsDetails = new HashMap<String, Clazz>();
	static {
		mapMethod1AddCostsDetails.put("casdo:BrokerageAmount", new Clazz(
				"commissionCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:PackageValueAmount", new Clazz(
				"containerCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:ResourceValueAmount", new Clazz(
				"stuffCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:ToolsValueAmount", new Clazz(
				"equipmentCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:MaterialsValueAmount", new Clazz(
				"spendCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:DesignValueAmount", new Clazz(
				"engineerCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:RoyaltyAmount", new Clazz(
				"licenseCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:SubsequentResaleAmount", new Clazz(
				"resale", Double.class));
		mapMethod1AddCostsDetails.put("casdo:PlaceName", new Clazz(
				"deliveryPoint"));
		mapMethod1AddCostsDetails.put("casdo:TransportValueAmount", new Clazz(
				"transportationCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:LoadingValueAmount", new Clazz(
				"shipmentCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:InsuranceValueAmount", new Clazz(
				"insuranceCost", Double.class));
		mapMethod1AddCostsDetails.put("casdo:TotalAmount", new Clazz(
				"totalBCost", Double.class));
	}

	/**
	 * Method 1 deductions on the ware.
	 */
	private static Map<String, Clazz> mapMethod1DeductionDetails = new HashMap<String, Clazz>();
	static {

		mapMethod1DeductionDetails.put("casdo:AssemblyValueAmount", new Clazz(
				"montageCost", Double.class));
		mapMethod1DeductionDetails.put("casdo:TransportValueAmount", new Clazz(
				"deliveryRBCost", Double.class));
		mapMethod1DeductionDetails.put("casdo:UnionTaxPaymentAmount", new Clazz(
				"dutyCustomsCost", Double.class));
		mapMethod1DeductionDetails.put("casdo:TotalAmount", new Clazz(
				"totalVCost", Double.class));
	}

	/**
	 * Direct amounts of the method 2/3/6 calculation, checked before the adjustment and measure
	 * subsections.
	 */
	private static Map<String, Clazz> mapCVDMethod236CalculationDetails = new HashMap<String, Clazz>();
	static {

		mapCVDMethod236CalculationDetails
				.put("casdo:IdenticalGoodsValueAmount", new Clazz("m2g11",
						Double.class));
		mapCVDMethod236CalculationDetails.put("casdo:CAValueAmount", new Clazz(
				"m2g16", Double.class));
	}

	/**
	 * Deduction adjustments of the method 2/3/6 calculation.
	 */
	private static Map<String, Clazz> mapDeductionAdjustmentsDetails = new HashMap<String, Clazz>();
	static {

		mapDeductionAdjustmentsDetails.put("casdo:QuantityAdjustmentAmount",
				new Clazz("m2g12a", Double.class));
		mapDeductionAdjustmentsDetails.put(
				"casdo:CommercialLevelAdjustmentAmount", new Clazz("m2g12b",
						Double.class));
		mapDeductionAdjustmentsDetails.put("casdo:PlaceName", new Clazz(
				"m2g12vPlace"));
		mapDeductionAdjustmentsDetails.put("casdo:TransportAdjustmentAmount",
				new Clazz("m2g12v", Double.class));
		mapDeductionAdjustmentsDetails.put("casdo:LoadingAdjustmentAmount",
				new Clazz("m2g12g", Double.class));
		mapDeductionAdjustmentsDetails.put("casdo:InsuranceAdjustmentAmount",
				new Clazz("m2g12d", Double.class));
		mapDeductionAdjustmentsDetails.put("casdo:TotalAmount", new Clazz(
				"m2g13", Double.class));
	}

	/**
	 * Addition adjustments, with keys identical to the deduction map but different target paths.
	 */
	private static Map<String, Clazz> mapAdditionsAdjustmentsDetails = new HashMap<String, Clazz>();
	static {

		mapAdditionsAdjustmentsDetails.put("casdo:QuantityAdjustmentAmount",
				new Clazz("m2g14a", Double.class));
		mapAdditionsAdjustmentsDetails.put(
				"casdo:CommercialLevelAdjustmentAmount", new Clazz("m2g14b",
						Double.class));
		mapAdditionsAdjustmentsDetails.put("casdo:PlaceName", new Clazz(
				"m2g14vPlace"));
		mapAdditionsAdjustmentsDetails.put("casdo:TransportAdjustmentAmount",
				new Clazz("m2g14v", Double.class));
		mapAdditionsAdjustmentsDetails.put("casdo:LoadingAdjustmentAmount",
				new Clazz("m2g14g", Double.class));
		mapAdditionsAdjustmentsDetails.put("casdo:InsuranceAdjustmentAmount",
				new Clazz("m2g14d", Double.class));
		mapAdditionsAdjustmentsDetails.put("casdo:TotalAmount", new Clazz(
				"m2g15", Double.class));
	}

	/**
	 * Measure of identical goods. The unit code itself comes from the GoodsMeasure attribute, not
	 * from this map.
	 */
	private static Map<String, Clazz> mapRelevantGoodsMeasureDetails = new HashMap<String, Clazz>();
	static {

		mapRelevantGoodsMeasureDetails.put("casdo:GoodsMeasure", new Clazz(
				"m2g17a", Double.class));
		mapRelevantGoodsMeasureDetails.put("casdo:MeasureUnitAbbreviationCode",
				new Clazz("m2g17aUnit.short"));
	}

	/**
	 * Measure of the goods under method 2/3/6.
	 */
	private static Map<String, Clazz> mapGoodsMeasureDetails = new HashMap<String, Clazz>();
	static {

		mapGoodsMeasureDetails.put("casdo:GoodsMeasure", new Clazz("m2g17b",
				Double.class));
		mapGoodsMeasureDetails.put("casdo:MeasureUnitAbbreviationCode",
				new Clazz("m2g17bUnit.short"));
	}

	/**
	 * Measure of the goods under method 4/6.
	 */
	private static Map<String, Clazz> mapGoodsMeasureDetails4 = new HashMap<String, Clazz>();
	static {
		mapGoodsMeasureDetails4.put("casdo:GoodsMeasure", new Clazz("m4g17",
				Double.class));

		mapGoodsMeasureDetails4.put("casdo:MeasureUnitAbbreviationCode",
				new Clazz("m4g17unit.short"));
	}

	/**
	 * Method 4/6 amounts. Keys here take precedence over the measure subsection.
	 */
	private static Map<String, Clazz> mapCVDMethod46CalculationDetails = new HashMap<String, Clazz>();
	static {

		mapCVDMethod46CalculationDetails.put("casdo:GoodsUnitPriceAmount",
				new Clazz("m4g11", Double.class));
		mapCVDMethod46CalculationDetails.put("csdo:UnifiedMeasurementUnitCode",
				new Clazz("m4g11unit.code"));

		mapCVDMethod46CalculationDetails.put("casdo:ProfitAmount", new Clazz(
				"m4g12", Double.class));
		mapCVDMethod46CalculationDetails.put("casdo:TransportValueAmount",
				new Clazz("m4g13", Double.class));
		mapCVDMethod46CalculationDetails.put("casdo:UnionTaxPaymentAmount",
				new Clazz("m4g14", Double.class));
		mapCVDMethod46CalculationDetails.put("casdo:ProcessingValueAmount",
				new Clazz("m4g15", Double.class));
		mapCVDMethod46CalculationDetails.put("casdo:TotalAmount", new Clazz(
				"m4g16", Double.class));
	}

	/**
	 * Method 5/6 amounts, written to the ware.
	 */
	private static Map<String, Clazz> mapCVDMethod56CalculationDetails = new HashMap<String, Clazz>();
	static {
		mapCVDMethod56CalculationDetails.put("casdo:ProductionValueAmount",
				new Clazz("m5g11", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:PackageValueAmount",
				new Clazz("m5g11a", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:DesignUnionValueAmount",
				new Clazz("m5g11b", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:AddProductionCostAmount",
				new Clazz("m5g12", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:ResourceValueAmount",
				new Clazz("m5g12a", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:ToolsValueAmount",
				new Clazz("m5g12b", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:MaterialsValueAmount",
				new Clazz("m5g12v", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:DesignValueAmount",
				new Clazz("m5g12g", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:AddProductionValueAmount",
				new Clazz("m5g12j", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:ProfitAmount", new Clazz(
				"m5g13", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:PlaceName", new Clazz(
				"m5g14place"));
		mapCVDMethod56CalculationDetails.put("casdo:TransportValueAmount",
				new Clazz("m5g14", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:LoadingValueAmount",
				new Clazz("m5g15", Double.class));
		mapCVDMethod56CalculationDetails.put("casdo:InsuranceValueAmount",
				new Clazz("m5g16", Double.class));
	}

	/**
	 * Fields of a positions child. ExchangeRate is also where the position's currency and ratio
	 * attributes are captured.
	 */
	private static Map<String, Clazz> mapCVDCurrencyExchangeDetails = new HashMap<String, Clazz>();
	static {

		mapCVDCurrencyExchangeDetails.put("casdo:DocumentBoxId", new Clazz(
				"positionNumber"));

		mapCVDCurrencyExchangeDetails.put("casdo:CAValueAmount", new Clazz(
				"currencySum", Double.class));

		mapCVDCurrencyExchangeDetails.put("casdo:ExchangeRate", new Clazz(
				"currencyExchange.currency", Double.class));
	}

	/**
	 * Kind code and text, used for both goods-level and declaration-level additional information.
	 */
	private static Map<String, Clazz> mapAdditionalInformation = new HashMap<String, Clazz>();
	static {
		mapAdditionalInformation.put("casdo:CVDAdditionalInformationKindCode",
				new Clazz("AddInfoKindCode"));

		mapAdditionalInformation.put("csdo:DescriptionText", new Clazz(
				"AdditionalInformation"));
	}

	/**
	 * Signing fields go to whichever instance is current, normally the root, since the signatory
	 * section pushes no child.
	 */
	private static Map<String, Clazz> mapSigningDetails = new HashMap<String, Clazz>();
	static {

		mapSigningDetails.put("csdo:PositionName", new Clazz(
				"filler.position"));

		mapSigningDetails.put("casdo:SigningDate", new Clazz(
				"CurrencyDate", Date.class, "yyyy-MM-dd"));
	}

	private static Map<String, Clazz> mapFullNameDetails = new HashMap<String, Clazz>();
	static {

		// Signatory name parts, written while ccdo:FullNameDetails is open inside SigningDetails.
		mapFullNameDetails.put("csdo:FirstName", new Clazz("filler.name"));
		mapFullNameDetails.put("csdo:MiddleName", new Clazz("filler.middleName"));
		mapFullNameDetails.put("csdo:LastName", new Clazz("filler.surname"));
	}

	/**
	 * Paths are relative to the contact child pushed for ccdo:CommunicationDetails, so they carry
	 * no party prefix.
	 */
	private static Map<String, Clazz> mapCommunicationDetails = new HashMap<String, Clazz>();
	static {

		mapCommunicationDetails.put("csdo:CommunicationChannelCode", new Clazz(
				"code"));
		mapCommunicationDetails.put("csdo:CommunicationChannelName", new Clazz(
				"name"));

		mapCommunicationDetails.put("csdo:CommunicationChannelId", new Clazz(
				"contact"));
	}

	/**
	 * Signatory identity document. The country alpha2 is resolved when the declaration ends.
	 */
	private static Map<String, Clazz> mapSignatoryPersonIdentityDetails = new HashMap<String, Clazz>();
	static {

		mapSignatoryPersonIdentityDetails.put("csdo:DocId", new Clazz(
				"filler.number"));

		mapSignatoryPersonIdentityDetails.put("csdo:DocCreationDate",
				new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));

		mapSignatoryPersonIdentityDetails.put("csdo:IdentityDocKindCode",
				new Clazz("fillerIdentityCard.code"));

		mapSignatoryPersonIdentityDetails.put("csdo:UnifiedCountryCode",
				new Clazz("fillerIdentityCardCountry.alpha2"));

		mapSignatoryPersonIdentityDetails.put("csdo:DocKindName", new Clazz(
				"fillerIdentityCard.name"));
	}

	/**
	 * Power of attorney number and two dates, each date parsed with the same pattern.
	 */
	private static Map<String, Clazz> mapPowerOfAttorneyDetails = new HashMap<String, Clazz>();
	static {

		mapPowerOfAttorneyDetails.put("csdo:DocId", new Clazz(
				"filler.prDocNumber"));

		mapPowerOfAttorneyDetails.put("csdo:DocCreationDate", new Clazz(
				"filler.prDocDate", Date.class, "yyyy-MM-dd"));

		mapPowerOfAttorneyDetails.put("csdo:DocValidityDate", new Clazz(
				"filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
	}

	@Override
	public void characters(final char[] ch, final int start, final int length)
			throws SAXException {
		// Text outside a buffered element is dropped.
		if (curBuf == null) {
			return;
		}
		// SAX may deliver one element's text in several chunks, so chunks are appended rather than
		// replacing the buffer.
		curBuf.append(ch, start, length);

	}

	/**
	 * Whitespace reported through this callback is never added to curBuf.
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	/**
	 * Stores the text unconverted on the current instance.
	 */
	private void set(String obj, String id) {
		Util.set(currentInstance, obj, id);
	}

	private void setAdd(String obj, String id) {
		// Appends to any value already at the path. The joined string passes through Util.truncate
		// before being stored.
		String s = Util.get(currentInstance, id) == null ? obj : (Util.get(
				currentInstance, id) + obj);
		Util.set(currentInstance,
				Util.truncate(currentInstance, s, id), id);
	}

	/**
	 * Converts the text to the given type through Format.b before storing it.
	 */
	private void set(Class clazz, String obj, String id) {
		Util.set(currentInstance, Format.b(clazz, obj), id);
	}

	private void set(Class clazz, String obj, String id, String pattern) {
		// Converts the text to a date with Format.bDate using the pattern.
		Util.set(currentInstance, Format.bDate(obj, pattern), id);
	}

	@Override
	public Collection<Instance> getCollection(Instance instance, String name) {
		// Reads the named attribute of the instance and returns it as a collection. getMappingSet
		// adds children to it.
		return (Collection) Util.get(instance, name);
	}

	/**
	 * Pops without checking which instance is on top, so the push and pop sites must stay paired.
	 * An empty stack leaves currentInstance null.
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

	@Override
	public Instance getInstance() {
		// Returns the instance on top of the stack, which is the root once every push has been
		// popped.
		return currentInstance;
	}

	/**
	 * Builds an example UnitClassifier with the code stored under prop and the current date as
	 * both onDate and offDate, then filters with the "OnOff" filter. The short name is copied only
	 * on exactly one match; zero or several matches leave the path unchanged.
	 */
	private void setUnitAddShort(String prop) {
		Type type = ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type)
				.filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String alpha = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, alpha, prop + ".short");
		}
	}

	/**
	 * Same lookup pattern on RegistrationTSClassifier. A single match supplies PrDocumentName.
	 */
	private void setPrDocumentName(String prop) {
		Type type = ctx.getTypeFactory().getType("RegistrationTSClassifier");
		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type)
				.filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String name = (String) Util.get(col.iterator().next(), "name");
			Util.set(currentInstance, name, "PrDocumentName");
		}
	}

	/**
	 * Country lookup from numeric code to alpha2, copying the result only on a single match.
	 */
	private void setCountryAlphaCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");

		Collection<Instance> col = ((PredictableType) type)
				.filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String alpha2 = (String) Util.get(col.iterator().next(), "alpha2");
			Util.set(currentInstance, alpha2, prop + ".alpha2");
		}
	}

	/**
	 * Country lookup from alpha2 to numeric code, written back under the same prop.
	 */
	private void setCountryDigitCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop + ".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type)
				.filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop + ".code");
		}
	}
	
	/**
	 * Like the lookup above but also copies the short name. With exactly one match, both fresh
	 * iterators return the same record.
	 */
	private void setCountryDigitCodeShortName(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop + ".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type)
				.filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			String shortName = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, code, prop + ".code");
			Util.set(currentInstance, shortName, prop + ".short");
		}
	}

	/**
	 * Reads prop.alpha3 and writes the numeric code of the single matching currency to prop.code.
	 * No match, or several, leaves it unset.
	 */
	protected void setCurrencyDigitCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop + ".alpha3");
		Util.set(ex, alpha2, "alpha3");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type)
				.filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop + ".code");
		}
	}

	private void getMappingSet(String setName) {

		// The collection is taken from the parent before currentInstance is replaced, and it must
		// be non-null.
		Collection<Instance> col = getCollection(currentInstance, setName);
		// The child's type is the element type declared for that attribute of the parent's type.
		currentInstance = Util.getAttributeType(currentInstance.getType(),
				setName).newInstance();
		// The child is pushed so that removeLast can return to the parent, and added to the
		// collection. sortIndex is the collection size after the add, so the third ware added gets
		// sortIndex 3.
		nodes.add(currentInstance);
		col.add(currentInstance);
		set(Short.class, col.size() + "", "sortIndex");
		currentInstance.store();
	}

}
