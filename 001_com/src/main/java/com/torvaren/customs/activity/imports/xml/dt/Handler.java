/*
 * Builds a customs declaration object graph from a SAX stream of declaration XML, starting from
 * the root Instance handed to the constructor. Boolean section flags record which part of the
 * document the parser is inside. startElement first reads those flags to decide whether to start a
 * fresh text buffer, then sets flags and opens child instances for repeated sections. endElement
 * reads the still-open flags to pick the static map that turns the element's qualified name into a
 * target attribute and value type, and stores the text. Children live on the nodes stack with
 * currentInstance at its top, so opening a section pushes and closing it stores and pops. At the
 * close of wares, transport means, documents and the root, classifier lookups fill derived codes
 * and names, and supplementary quantities are regrouped using tariff rows read over JDBC.
 */
package com.torvaren.customs.activity.imports.xml.dt;

import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.converter.xml.XMLUtil;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.hibernate.Session;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Of the eleven ContentHandler callbacks, only startElement, endElement and characters do work;
 * the other eight have empty bodies. All parse state (flags, counters, buffer, stack) is held in
 * instance fields and nothing resets it at startDocument, so a handler carries whatever state one
 * document left behind.
 */
public class Handler implements ContentHandler {

    /**
     * Set in the constructor when Util.instanceOf reports the root as DTUtilization or DTUS. In
     * that mode, group-description and automobile data are written onto the ware itself through
     * mapUtilizationInfo instead of into new child records, and the RB dispatch country in the
     * consignment is read into RegistrationCountry.alpha2 and converted to a digit code.
     */
    protected boolean isUtilization;

    protected static final Logger log = Logger.getLogger(Handler.class);

    /**
     * Text of the element being read. startElement replaces it with an empty buffer only when the
     * element name is a key of the map chosen for the current section. endElement sets it to null
     * after storing a value, so characters between elements are dropped until the next mapped
     * element opens.
     */
    protected StringBuffer curBuf = new StringBuffer();

    /**
     * Instance that receives every Util.set in this handler; startElement replaces it with each
     * new child, and removeLast makes the new top of nodes current again, or null once nodes is
     * empty.
     */
    protected Instance currentInstance;

    /**
     * Root instance from the constructor, kept apart from currentInstance so that the
     * presented-document rule in endElement can write a number onto the root while a ware's
     * document child is current.
     */
    protected Instance decl;

    /**
     * Mapping target for one element. id is the attribute path handed to Util.set, clazz the Java
     * type the text is converted to, and pattern the date format; endElement picks the storing
     * path from these fields.
     */
    protected static class Clazz {

        String id;

        /**
         * Defaults to String; endElement stores String targets as the raw buffer text without any
         * conversion, and routes some String ids through special cases first.
         */
        Class clazz = String.class;

        /**
         * Non-null only for date targets in the maps below; endElement sends any target with a
         * pattern through Format.bDate and ignores the clazz in that path.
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
     * Target for a time-of-day element that is merged into a date already stored at the same
     * attribute rather than replacing it; endElement recognises it by instanceof before any other
     * type check.
     */
    protected static class TimeClass extends Clazz {

        TimeClass(String id) {
            super(id);
        }

        /**
         * Keeps the time fields of the Calendar returned by XMLUtil.parseTime and overwrites its
         * year, month and day with those of date. Example: a stored date on day D and time text
         * parsed to 10:30 give day D at 10:30, with seconds and milliseconds as parseTime left
         * them.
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
     * Stack of open instances with the root at index 0. Each repeated section pushes its new child
     * here in startElement, and its close calls removeLast, so pushes and pops must stay paired
     * for currentInstance to land back on the right parent.
     */
    protected List<Instance> nodes = new ArrayList<Instance>();

    /**
     * Section flags, each set when its section's opening tag is seen and cleared on the matching
     * closing tag. Sections nest (an address inside a party, transport inside the consignment,
     * documents inside a ware), so several flags can be true at once, and the order of the checks
     * in startElement and endElement decides which map applies.
     */
    protected Boolean isSender = false;
    /**
     * Within a party, OrganizationName and ShortName set these so that a following Address is read
     * with the identity-card address map or with the organisation address map. At an Address
     * close, endElement clears at most one of them, OrganizationName state first.
     */
    protected Boolean isOrgName = false;
    protected Boolean isShortName = false;
    protected Boolean isAddress = false;
    protected Boolean isRecipient = false;
    protected Boolean isDeclarant = false;
    protected Boolean isPayer = false;
    protected Boolean isFiller = false;
    /**
     * While true inside a party, every element of that party is read with its branch map, which
     * takes priority over the name and address maps.
     */
    protected Boolean isBranch = false;
    protected Boolean isContractRepresDecl = false;
    protected Boolean isCustomsRepresCertificate = false;
    protected Boolean isFillerAuthoritesDocument = false;
    protected Boolean isCUMainContractTerms = false;
    protected Boolean isGuarantee = false;
    protected Boolean isCUConsigment = false;
    protected Boolean isDATransport = false;
    protected Boolean isBorderTransport = false;
    protected Boolean isCUGoodsLocation = false;
    protected Boolean isCUCustomsPayment = false;
    protected Boolean isCUDelayPayments = false;
    protected Boolean isCUGoods = false;
    protected Boolean isGoodsGroupDescription = false;
    protected Boolean isGoodsIPO = false;
    protected Boolean isCUPresentedDocument = false;
    protected Boolean isCUCustomsPaymentCalculation = false;
    protected Boolean isCUPrecedingDocument = false;
    protected Boolean isContainer = false;
    protected Boolean isCIMIdDetails = false;
    protected Boolean isCIMRange = false;
    protected Boolean isProcessingGoods = false;
    protected Boolean isProcessingProduct = false;
    protected Boolean isWasteProduct = false;
    protected Boolean isHeels = false;
    protected Boolean isPlaceProcessing = false;
    /**
     * True inside a SupplementaryGoodsQuantity1 element of a ware; together with
     * SupplementaryGoodsQuantityCount it chooses which quantity and unit triple receives the
     * values.
     */
    protected Boolean isSupplementaryGoodsQuantity1 = false;
    protected Boolean isRBSupplementaryGoodsQuantity = false;
    protected Boolean isAutoInfo = false;
    protected Boolean isFilledPerson = false;
    protected Boolean isCUESADCustomsRepresentative = false;
    protected Boolean isDeclarantIdCard = false;

    /**
     * Number of SupplementaryGoodsQuantity1 elements opened in the current ware, reset to 0 when a
     * ware opens. Occurrence 1 fills quantity and unit, occurrence 2 exciseQuantity and
     * unitExcise, occurrence 3 dueQuantity and unitDue; a fourth or later one matches none of
     * these branches and falls back to the ware's own map.
     */
    protected Short SupplementaryGoodsQuantityCount = 0;

    /**
     * Ware-level GoodsDescription elements seen in the current ware, reset when a ware opens. The
     * first one fills the ware's own description; each later one opens its own DTWareDescription
     * child.
     */
    protected Short GoodsDescriptionCount = 0;

    /**
     * ProcessHeels counts Heels elements opened; CurrentProcessHeels is set equal to it when a
     * Heels element closes. The two differ only while a Heels element is open, and that is when
     * description text is appended to DescHeels.
     */
    protected Short ProcessHeels = 0;
    protected Short CurrentProcessHeels = 0;
    /**
     * Collected description parts of the open Heels element. It is written to the child's
     * description at the close and then set to null, and the next Heels opening creates a new one.
     */
    protected StringBuffer DescHeels = new StringBuffer();
    /**
     * Waste counterpart of the heels counters and buffer, driven by WasteProducts elements in the
     * same way.
     */
    protected Short ProcessWaste = 0;
    protected Short CurrentProcessWaste = 0;
    /**
     * 1-based position of the ware being read, taken from the wares collection size when the ware
     * opens; it is not a total. The value 1 marks the first ware for the presented-document rule
     * in endElement.
     */
    protected Integer goodsQuantity = 0;
    protected StringBuffer DescWaste = new StringBuffer();
    /**
     * Last PrDocumentModeCode text read inside a presented document, compared against a fixed mode
     * code in endElement.
     */
    protected String CurrentModeCode = new String();
    /**
     * Unit sets filled by analyzeSubNomenclatures. defineSubNomenclatures empties them before each
     * query, so they hold only the rows for the current ware's code.
     */
    protected HashSet<String> dutyUnits = new HashSet<String>();
    protected HashSet<String> exciseUnits = new HashSet<String>();
    protected HashSet<String> allUnits = new HashSet<String>();
    /**
     * True only after the tariff query and the reading of its rows both finish without an
     * SQLException; setUnits returns without touching the ware's quantities while it is false.
     */
    private boolean subNomenclaturesLoaded = false;

    /**
     * Engine context supplying the type factory for classifier lookups and the session attribute
     * that holds the Hibernate session used for the tariff query.
     */
    protected Context ctx;

    /**
     * The root is both decl and currentInstance and is the first entry of nodes. It is stored at
     * once so that children created later hang off a stored parent. declarationDate starts as the
     * current date, and an ExecutionDate element in the root or filler section later overwrites
     * it.
     */
    public Handler(Context ctx, Instance instance) {
        this.decl = instance;
        this.currentInstance = instance;
        this.nodes.add(currentInstance);
        currentInstance.store();
        this.ctx = ctx;
        // Decides utilization mode once from the root's type; per-ware checks in endElement use
        // the ware types DTUtilizationWare and DTUSWare instead.
        this.isUtilization = Util.instanceOf(instance, "DTUtilization") || Util.instanceOf(instance, "DTUS");
        Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
    }

    /**
     * The SAX callbacks from here down to startElement, and ignorableWhitespace,
     * processingInstruction and skippedEntity further on, ignore their input; the handler reacts
     * only to element boundaries and character data.
     */
    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    /**
     * Works in two phases. First the section flags are checked in a fixed priority, the first true
     * one winning, and if the element name is a key of that section's map a fresh buffer is
     * started. Then flags are set for section tags, and for repeated sections a child of the
     * attribute's type is created, pushed, added to the parent collection, given sortIndex equal
     * to the new collection size and stored. Because flags are set in the second phase, a
     * section's own opening tag is tested against the enclosing section's map.
     */
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
        // Within a party, branch data comes first, then an address that follows OrganizationName,
        // then an address that follows ShortName, then the party's own fields. Recipient, payer
        // and declarant below repeat this order with their own maps.
        if (isSender) {
            if (this.isBranch) {
                if (mapSenderBranch.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else {
                if (isAddress && isOrgName) {
                    if (mapSenderIdCardAddress.containsKey(qualifiedName)) {
                        curBuf = new StringBuffer();
                    }
                } else {
                    if (isAddress && isShortName) {
                        if (mapSenderAddress.containsKey(qualifiedName)) {
                            curBuf = new StringBuffer();
                        }
                    } else {
                        if (mapSender.containsKey(qualifiedName)) {
                            curBuf = new StringBuffer();
                        }
                    }
                }
            }
        }
        else if (isRecipient) {
            if (this.isBranch) {
                if (mapRecipientBranch.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else {
                if (isAddress && isOrgName) {
                    if (mapRecipientIdCardAddress.containsKey(qualifiedName)) {
                        curBuf = new StringBuffer();
                    }
                } else {
                    if (isAddress && isShortName) {
                        if (mapRecipientAddress.containsKey(qualifiedName)) {
                            curBuf = new StringBuffer();
                        }
                    } else {
                        if (mapRecipient.containsKey(qualifiedName)) {
                            curBuf = new StringBuffer();
                        }
                    }
                }
            }
        }
        else if (isPayer) {
            if (this.isBranch) {
                if (mapPayerBranch.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else {
                if (isAddress && isOrgName) {
                    if (mapPayerIdCardAddress.containsKey(qualifiedName)) {
                        curBuf = new StringBuffer();
                    }
                } else {
                    if (isAddress && isShortName) {
                        if (mapPayerAddress.containsKey(qualifiedName)) {
                            curBuf = new StringBuffer();
                        }
                    } else {
                        if (mapPayer.containsKey(qualifiedName)) {
                            curBuf = new StringBuffer();
                        }
                    }
                }
            }
        }
        else if (isDeclarant) {
            if (this.isBranch) {
                if (mapDeclarantBranch.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else {
                if (isAddress && isOrgName) {
                    if (mapDeclarantIdCardAddress.containsKey(qualifiedName)) {
                        curBuf = new StringBuffer();
                    }
                } else {
                    if (isAddress && isShortName) {
                        if (mapDeclarantAddress.containsKey(qualifiedName)) {
                            curBuf = new StringBuffer();
                        }
                    } else {
                        if (mapDeclarant.containsKey(qualifiedName)) {
                            curBuf = new StringBuffer();
                        }
                    }
                }
            }
        }
        else if (isFiller) {
            // Inside the filler, the contract, certificate and authority-document sub-blocks take
            // priority over the filler's own fields.
            if (isContractRepresDecl) {
                if (mapContractRepresDecl.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else {
                if (isCustomsRepresCertificate) {
                    if (mapCustomsRepresCertificate.containsKey(qualifiedName)) {
                        curBuf = new StringBuffer();
                    }
                } else {
                    if (this.isFillerAuthoritesDocument) {
                        if (mapFillerAuthoritesDocument.containsKey(qualifiedName)) {
                            curBuf = new StringBuffer();
                        }
                    } else {
                        if (mapFiller.containsKey(qualifiedName)) {
                            curBuf = new StringBuffer();
                        }
                    }
                }
            }
        }
        else if (isFilledPerson) {
            // The filled person has a single map with no sub-block checks, so its
            // authority-document fields are keyed directly in mapFilledPerson.
            if (mapFilledPerson.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        }
        else if (isCUESADCustomsRepresentative) {
            // The customs representative shares the contract and certificate maps with the filler;
            // outside those sub-blocks it reads its own fields from mapCustomsRepresentative.
            if (isContractRepresDecl) {
                if (mapContractRepresDecl.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else {
                if (isCustomsRepresCertificate) {
                    if (mapCustomsRepresCertificate.containsKey(qualifiedName)) {
                        curBuf = new StringBuffer();
                    }
                } else {
                    if (mapCustomsRepresentative.containsKey(qualifiedName)) {
                        curBuf = new StringBuffer();
                    }
                }
            }
        }
        else if (isCUMainContractTerms) {
            // Main contract terms have no sub-blocks, so one map covers all their elements.
            if (mapCUMainContractTerms.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        }
        else if (isCUConsigment) {
            // Departure/arrival transport is checked before border transport, and both before the
            // consignment's own fields.
            if (isDATransport) {
                if (mapDATransport.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else {
                if (isBorderTransport) {
                    if (mapBorderTransport.containsKey(qualifiedName)) {
                        curBuf = new StringBuffer();
                    }
                } else {
                    if (mapCUConsigment.containsKey(qualifiedName)) {
                        curBuf = new StringBuffer();
                    }
                }
            }
        }
        else if (isCUGoodsLocation) {
            if (mapCUGoodsLocation.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        }
        else if (isCUCustomsPayment) {
            if (mapCUCustomsPayment.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        }
        else if (isCUDelayPayments) {
            if (mapCUDelayPayments.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        }
        else if (isGuarantee) {
            if (mapGuarantee.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        }
        else if (isCUGoods) {
            // Inside a ware the nested blocks are tried in a fixed order: group description, IPO,
            // preceding document, presented document, payment calculation, container, CIM details
            // with range first, supplementary quantities by occurrence, RB quantity, automobile,
            // processing conditions, and last the ware's own fields.
            if (isGoodsGroupDescription) {
                if (mapGoodsGroupDescription.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else {
                if (isGoodsIPO) {
                    if (mapCUGoodsIPO.containsKey(qualifiedName)) {
                        curBuf = new StringBuffer();
                    }
                } else {
                    if (this.isCUPrecedingDocument) {
                        if (mapCUPrecedingDocument.containsKey(qualifiedName)) {
                            curBuf = new StringBuffer();
                        }
                    } else {
                        if (this.isCUPresentedDocument) {
                            if (mapCUPresentedDocument.containsKey(qualifiedName)) {
                                curBuf = new StringBuffer();
                            }
                        } else {
                            if (this.isCUCustomsPaymentCalculation) {
                                if (mapCUCustomsPaymentCalculation.containsKey(qualifiedName)) {
                                    curBuf = new StringBuffer();
                                }
                            } else {
                                if (this.isContainer) {
                                    if (mapContainer.containsKey(qualifiedName)) {
                                        curBuf = new StringBuffer();
                                    }
                                } else {
                                    if (isCIMIdDetails) {
                                        if (isCIMRange) {
                                            if (mapCIMRange.containsKey(qualifiedName)) {
                                                curBuf = new StringBuffer();
                                            }
                                        } else {
                                            if (mapCIMIdDetails.containsKey(qualifiedName)) {
                                                curBuf = new StringBuffer();
                                            }
                                        }
                                    } else {
                                        // The count was already incremented when this
                                        // SupplementaryGoodsQuantity1 opened, so occurrence 1 uses
                                        // mapGoodsSuppQuantity2, occurrence 2
                                        // mapGoodsSuppQuantity3 and occurrence 3
                                        // mapGoodsSuppQuantity4.
                                        if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 1) {
                                            if (mapGoodsSuppQuantity2.containsKey(qualifiedName)) {
                                                curBuf = new StringBuffer();
                                            }
                                        } else {
                                            if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 2) {
                                                if (mapGoodsSuppQuantity3.containsKey(qualifiedName)) {
                                                    curBuf = new StringBuffer();
                                                }
                                            } else {
                                                if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 3) {
                                                    if (mapGoodsSuppQuantity4.containsKey(qualifiedName)) {
                                                        curBuf = new StringBuffer();
                                                    }
                                                } else {
                                                    // The RB quantity block sits after the supplementary
                                                    // occurrences in the chain, so it is only reached
                                                    // when no SupplementaryGoodsQuantity1 with count 1
                                                    // to 3 is open.
                                                    if (isRBSupplementaryGoodsQuantity) {
                                                        if (mapRBSupplementaryGoodsQuantity.containsKey(qualifiedName)) {
                                                            curBuf = new StringBuffer();
                                                        }
                                                    } else {
                                                        // In utilization mode the automobile block still
                                                        // decides the buffer reset through mapAutoInfo, even
                                                        // though endElement reads its values through
                                                        // mapUtilizationInfo.
                                                        if (this.isAutoInfo) {
                                                            if (mapAutoInfo.containsKey(qualifiedName)) {
                                                                curBuf = new StringBuffer();
                                                            }
                                                        } else {
                                                            // Processing conditions use mapProcessingGoods for
                                                            // every nested element except those inside the
                                                            // processing place. Waste and heels children also
                                                            // start their buffers through it, because it holds
                                                            // every element name that mapWasteProducts and
                                                            // mapHeels read.
                                                            if (this.isProcessingGoods) {
                                                                if (isPlaceProcessing) {
                                                                    if (mapPlaceProcessing.containsKey(qualifiedName)) {
                                                                        curBuf = new StringBuffer();
                                                                    }
                                                                } else {
                                                                    if (mapProcessingGoods.containsKey(qualifiedName)) {
                                                                        curBuf = new StringBuffer();
                                                                    }
                                                                }
                                                            } else {
                                                                // Counts ware-level GoodsDescription elements. From
                                                                // the second one on, a DTWareDescription child
                                                                // becomes current before the buffer is reset, so the
                                                                // text lands in the child's description. Example:
                                                                // three such elements in a ware with an empty
                                                                // description collection give the ware's own
                                                                // description plus children with sortIndex 1 and 2.
                                                                if (qualifiedName.equals("catESAD_cu:GoodsDescription")) {
                                                                    GoodsDescriptionCount++;
                                                                    if (GoodsDescriptionCount > 1) {
                                                                        Collection<Instance> col = getCollection(currentInstance, "DTWareDescription");
                                                                        // The child's type comes from the attribute
                                                                        // definition on the current instance's type, so the
                                                                        // same code works for whatever type currently holds
                                                                        // the collection.
                                                                        currentInstance = Util.getAttributeType(currentInstance.getType(),
                                                                                "DTWareDescription").newInstance();
                                                                        nodes.add(currentInstance);
                                                                        col.add(currentInstance);
                                                                        set(Short.class, col.size() + "", "sortIndex");
                                                                        currentInstance.store();
                                                                    }
                                                                }
                                                                if (mapCUGoods.containsKey(qualifiedName)) {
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
                        }

                    }
                }
            }

        }
        else if (map.containsKey(qualifiedName)) {
            // Outside every section, only root-level elements listed in map start a buffer; text
            // of other elements is not collected.
            curBuf = new StringBuffer();
        }

        // Flags are set only after the buffer decision above, so the tag that opens a section is
        // never read with that section's own map.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUDeclarant")) {
            this.isDeclarant = true;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUConsignor")) {
            this.isSender = true;
        }

        // OrganizationName within a party marks that the next Address belongs to the identity-card
        // address map; it also records the declarant case in isDeclarantIdCard.
        if (qualifiedName.equals("cat_ru:OrganizationName")) {
            this.isOrgName = true;
            if (isDeclarant) {
                this.isDeclarantIdCard = true;
            }

        }
        if (qualifiedName.equals("cat_ru:ShortName")) {
            this.isShortName = true;
        }
        if (qualifiedName.equals("cat_ru:Address")) {
            this.isAddress = true;
        }

        if (qualifiedName.equals("ESADout_CU:ESADout_CUConsignee")) {
            this.isRecipient = true;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUFinancialAdjustingResponsiblePerson")) {
            this.isPayer = true;
        }
        if (qualifiedName.equals("ESADout_CU:BranchDescription")) {
            this.isBranch = true;
        }
        if (qualifiedName.equals("ESADout_CU:RBSupplementaryGoodsQuantity")) {
            this.isRBSupplementaryGoodsQuantity = true;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUFilledPerson")) {
            this.isFiller = true;
        }
        if (qualifiedName.equals("ESADout_CU:FilledPerson")) {
            this.isFilledPerson = true;
        }
        if (qualifiedName.equals("ESADout_CU:CUESADCustomsRepresentative")) {
            this.isCUESADCustomsRepresentative = true;
        }
        // These sub-block flags are recognised only inside the filler or the customs
        // representative; the certificate block is accepted under either namespace prefix.
        if ((isFiller || isCUESADCustomsRepresentative) && qualifiedName.equals("catESAD_cu:ContractRepresDecl")) {
            this.isContractRepresDecl = true;
        }
        if (((isFiller || isCUESADCustomsRepresentative) && qualifiedName.equals("ESADout_CU:CustomsRepresCertificate"))
                || ((isFiller || isCUESADCustomsRepresentative) && qualifiedName.equals("catESAD_cu:CustomsRepresCertificate"))) {
            this.isCustomsRepresCertificate = true;
        }
        // The authority document is recognised inside the filler and inside the filled person.
        if (((isFiller || isFilledPerson) && qualifiedName.equals("catESAD_cu:AuthoritesDocument"))) {
            this.isFillerAuthoritesDocument = true;
        }
        // Each filler ContactPhone opens its own DTContactPhoneList child. The buffer was already
        // reset through mapFiller in the first phase, so at the close the phone text is stored on
        // the child, which is then popped.
        if (isFiller && qualifiedName.equals("catESAD_cu:ContactPhone")) {
            Collection<Instance> col = getCollection(currentInstance, "DTContactPhoneList");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTContactPhoneList").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUMainContractTerms")) {
            this.isCUMainContractTerms = true;
        }
        // Each Guarantee opens a DTGuarantee child that stays current, receiving the mapGuarantee
        // values, until the Guarantee closes.
        if (qualifiedName.equals("ESADout_CU:Guarantee")) {
            this.isGuarantee = true;
            Collection<Instance> col = getCollection(currentInstance, "DTGuarantee");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTGuarantee").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUGoodsLocation")) {
            this.isCUGoodsLocation = true;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUConsigment")) {
            this.isCUConsigment = true;
        }
        // The customs conditions element turns on processing mode; its nested maps are consulted
        // only inside the ware branch of both callbacks.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUCustomsConditions")) {
            this.isProcessingGoods = true;
        }
        if (isProcessingGoods) {
            if (qualifiedName.equals("catESAD_cu:ProcessingProduct")) {
                this.isProcessingProduct = true;

            }
        }
        if (qualifiedName.equals("catESAD_cu:PlaceProcessing")) {
            this.isPlaceProcessing = true;
        }
        // isCUGoodsLocation was set a few lines above in this same call, so every goods-location
        // opening tag creates a DTWareLocation child.
        if (isCUGoodsLocation && qualifiedName.equals("ESADout_CU:ESADout_CUGoodsLocation")) {
            Collection<Instance> col = getCollection(currentInstance, "DTWareLocation");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTWareLocation").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // A BorderCustomsOffice inside the consignment gets its own child; the office code and
        // country code read inside it go onto that child.
        if (isCUConsigment && qualifiedName.equals("catESAD_cu:BorderCustomsOffice")) {
            Collection<Instance> col = getCollection(currentInstance, "DTBorderCustomsOffice");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTBorderCustomsOffice").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        if (isCUConsigment && qualifiedName.equals("ESADout_CU:ESADout_CUBorderTransport")) {
            this.isBorderTransport = true;
        }
        if (isCUConsigment && qualifiedName.equals("ESADout_CU:ESADout_CUDepartureArrivalTransport")) {
            this.isDATransport = true;
        }
        // The count, not the element itself, decides which quantity triple the next values go to;
        // it grows by one per SupplementaryGoodsQuantity1 in the ware.
        if (isCUGoods && qualifiedName.equals("ESADout_CU:SupplementaryGoodsQuantity1")) {
            this.isSupplementaryGoodsQuantity1 = true;
            SupplementaryGoodsQuantityCount++;
        }
        // The same TransportMeans element name opens a child of the transport block it sits in:
        // DTBorderTransportMeans here, DTDATransportMeans below.
        if (isBorderTransport && qualifiedName.equals("ESADout_CU:TransportMeans")) {
            Collection<Instance> col = getCollection(currentInstance, "DTBorderTransportMeans");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTBorderTransportMeans").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        if (isDATransport && qualifiedName.equals("ESADout_CU:TransportMeans")) {
            Collection<Instance> col = getCollection(currentInstance, "DTDATransportMeans");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTDATransportMeans").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // Each customs payment opens a calculationDetalis child under the instance current at that
        // moment; its values are read through mapCUCustomsPayment.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUCustomsPayment")) {
            this.isCUCustomsPayment = true;
            Collection<Instance> col = getCollection(currentInstance, "calculationDetalis");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "calculationDetalis").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // Each delay-payment block opens a DTDelayPayments child that receives the
        // mapCUDelayPayments values until its close.
        if (qualifiedName.equals("ESADout_CU:CUDelayPayments")) {
            this.isCUDelayPayments = true;
            Collection<Instance> col = getCollection(currentInstance, "DTDelayPayments");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTDelayPayments").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // Opening a ware resets both per-ware counters, creates a wares child and gives it
        // wareIndex equal to its 1-based position. Example: the third ware in the document gets
        // wareIndex 3 and goodsQuantity becomes 3.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUGoods")) {
            this.isCUGoods = true;
            this.SupplementaryGoodsQuantityCount = 0;
            this.GoodsDescriptionCount = 0;
            Collection<Instance> col = getCollection(currentInstance, "wares");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "wares").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            goodsQuantity = col.size();
            set(Short.class, goodsQuantity + "", "wareIndex");
            currentInstance.store();
        }
        // In utilization mode no DTWareGroupInformation child is created, so the group values go
        // onto the ware itself through mapUtilizationInfo, and the close does not pop.
        if (qualifiedName.equals("catESAD_cu:GoodsGroupDescription")) {
            this.isGoodsGroupDescription = true;
            if (!isUtilization) {
                Collection<Instance> col = getCollection(currentInstance, "DTWareGroupInformation");
                currentInstance = Util.getAttributeType(currentInstance.getType(),
                        "DTWareGroupInformation").newInstance();
                nodes.add(currentInstance);
                col.add(currentInstance);
                set(Short.class, col.size() + "", "sortIndex");
                currentInstance.store();
            }
        }
        // Each IP object registry entry opens a DTWareIPO child; its country alpha2 is turned into
        // a digit code at the close.
        if (qualifiedName.equals("catESAD_cu:IPObjectRegistryNum")) {
            this.isGoodsIPO = true;
            Collection<Instance> col = getCollection(currentInstance, "DTWareIPO");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTWareIPO").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // Each preceding document opens a DTPrecedingDocument child; its customs country alpha2 is
        // turned into a digit code at the close.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUPrecedingDocument")) {
            this.isCUPrecedingDocument = true;
            Collection<Instance> col = getCollection(currentInstance, "DTPrecedingDocument");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTPrecedingDocument").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // Each presented document opens a DTPresentedDocument child; endElement splits its
        // preference document id and may copy its number to the root.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUPresentedDocument")) {
            this.isCUPresentedDocument = true;
            Collection<Instance> col = getCollection(currentInstance, "DTPresentedDocument");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTPresentedDocument").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // Each container number opens a DTContainerNumber child that receives the container
        // identifier.
        if (qualifiedName.equals("catESAD_cu:ContainerNumber")) {
            this.isContainer = true;
            Collection<Instance> col = getCollection(currentInstance, "DTContainerNumber");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTContainerNumber").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        if (qualifiedName.equals("catESAD_cu:CIMIdDetails")) {
            this.isCIMIdDetails = true;
        }
        // Each CIMID opens a DTCIMList child, and mapCIMIdDetails writes its text into that
        // child's CIMID; the close pops it.
        if (qualifiedName.equals("catESAD_cu:CIMID")) {
            Collection<Instance> col = getCollection(currentInstance, "DTCIMList");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTCIMList").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // A CIM range opens a DTCIMRange child for its first and last ids and sets isCIMRange so
        // those two elements are read with mapCIMRange.
        if (qualifiedName.equals("catESAD_cu:CIMRange")) {
            this.isCIMRange = true;
            Collection<Instance> col = getCollection(currentInstance, "DTCIMRange");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTCIMRange").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // Each payment calculation row opens a payments child; its close fills derived unit and
        // rate2 values before popping.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUCustomsPaymentCalculation")) {
            this.isCUCustomsPaymentCalculation = true;
            Collection<Instance> col = getCollection(currentInstance, "payments");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "payments").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // Within processing conditions, a GoodsDescription inside a ProcessingProduct gets its own
        // DTProcessingWareDescription child.
        if (isProcessingGoods && isProcessingProduct && qualifiedName.equals("catESAD_cu:GoodsDescription")) {
            Collection<Instance> col = getCollection(currentInstance, "DTProcessingWareDescription");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTProcessingWareDescription").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // Each of these processing elements opens its own child whose single value is read through
        // mapProcessingGoods and which endElement stores and pops at the element's close.
        if (isProcessingGoods && qualifiedName.equals("catESAD_cu:RateOutputGoods")) {
            Collection<Instance> col = getCollection(currentInstance, "DTRateOutputWare");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTRateOutputWare").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        if (isProcessingGoods && qualifiedName.equals("catESAD_cu:ProcessingOperationDesc")) {
            Collection<Instance> col = getCollection(currentInstance, "DTProcessingOperations");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTProcessingOperations").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        if (isProcessingGoods && qualifiedName.equals("catESAD_cu:GoodsIdentificationMethod")) {
            Collection<Instance> col = getCollection(currentInstance, "DTWareIdMethod");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTWareIdMethod").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        if (isProcessingGoods && qualifiedName.equals("catESAD_cu:Substitute")) {
            Collection<Instance> col = getCollection(currentInstance, "DTSubstitute");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTSubstitute").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // Outside utilization mode each automobile opens a DTAutoInfo child; in utilization mode
        // its values go onto the ware itself.
        if (qualifiedName.equals("ESADout_CU:GoodsAutomobile")) {
            this.isAutoInfo = true;
            if (!isUtilization) {
                Collection<Instance> col = getCollection(currentInstance, "DTAutoInfo");
                currentInstance = Util.getAttributeType(currentInstance.getType(),
                        "DTAutoInfo").newInstance();
                nodes.add(currentInstance);
                col.add(currentInstance);
                set(Short.class, col.size() + "", "sortIndex");
                currentInstance.store();
            }
        }
        // Starts a new waste record: ProcessWaste moves ahead of CurrentProcessWaste and DescWaste
        // is emptied, so description parts gathered until the close belong to this record alone.
        if (qualifiedName.equals("catESAD_cu:WasteProducts")) {
            this.isWasteProduct = true;
            this.ProcessWaste++;
            this.DescWaste = new StringBuffer();
            Collection<Instance> col = getCollection(currentInstance, "DTProcessingWaste");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTProcessingWaste").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
        // Starts a new heels record in the same way as waste, with its own counter pair and
        // description buffer.
        if (qualifiedName.equals("catESAD_cu:Heels")) {
            this.isHeels = true;
            this.ProcessHeels++;
            this.DescHeels = new StringBuffer();
            Collection<Instance> col = getCollection(currentInstance, "DTProcessingHeels");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "DTProcessingHeels").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size() + "", "sortIndex");
            currentInstance.store();
        }
    }
    /**
     * Lookup tables from qualified element name to target, one per section and sub-block. They are
     * static, filled once in the static block below and only read afterwards, so all handlers
     * share them. A key must equal the qualified name including its prefix.
     */
    private static Map<String, Clazz> mapSender = new HashMap<String, Clazz>();
    /**
     * The party families (sender, recipient, payer, declarant) use the same element names with
     * different attribute prefixes: Address for the address after ShortName, IdCardAddress for the
     * address after OrganizationName, and Branch for branch data.
     */
    private static Map<String, Clazz> mapSenderAddress;
    private static Map<String, Clazz> mapSenderIdCardAddress;
    private static Map<String, Clazz> mapSenderBranch;
    private static Map<String, Clazz> mapRecipient;
    private static Map<String, Clazz> mapRecipientAddress;
    private static Map<String, Clazz> mapRecipientIdCardAddress;
    private static Map<String, Clazz> mapRecipientBranch;
    private static Map<String, Clazz> mapPayer;
    private static Map<String, Clazz> mapPayerAddress;
    private static Map<String, Clazz> mapPayerIdCardAddress;
    private static Map<String, Clazz> mapPayerBranch;
    private static Map<String, Clazz> mapDeclarant;
    private static Map<String, Clazz> mapDeclarantAddress;
    private static Map<String, Clazz> mapDeclarantIdCardAddress;
    private static Map<String, Clazz> mapDeclarantBranch;
    private static Map<String, Clazz> mapFiller;
    private static Map<String, Clazz> mapContractRepresDecl;
    private static Map<String, Clazz> mapCustomsRepresCertificate;
    private static Map<String, Clazz> mapFillerAuthoritesDocument;
    private static Map<String, Clazz> mapCustomsRepresentative;
    private static Map<String, Clazz> mapFilledPerson;
    private static Map<String, Clazz> mapCUMainContractTerms;
    private static Map<String, Clazz> mapGuarantee;
    private static Map<String, Clazz> mapCUConsigment;
    private static Map<String, Clazz> mapDATransport;
    private static Map<String, Clazz> mapBorderTransport;
    private static Map<String, Clazz> mapCUGoodsLocation;
    private static Map<String, Clazz> mapCUCustomsPayment;
    private static Map<String, Clazz> mapCUDelayPayments;
    private static Map<String, Clazz> mapCUGoods;
    private static Map<String, Clazz> mapGoodsSuppQuantity2;
    private static Map<String, Clazz> mapGoodsSuppQuantity3;
    private static Map<String, Clazz> mapGoodsSuppQuantity4;
    private static Map<String, Clazz> mapCUGoodsIPO;
    private static Map<String, Clazz> mapRBSupplementaryGoodsQuantity;
    private static Map<String, Clazz> mapGoodsGroupDescription;
    private static Map<String, Clazz> mapCUPrecedingDocument;
    private static Map<String, Clazz> mapCUPresentedDocument;
    private static Map<String, Clazz> mapCUCustomsPaymentCalculation;
    private static Map<String, Clazz> mapContainer;
    private static Map<String, Clazz> mapCIMIdDetails;
    private static Map<String, Clazz> mapCIMRange;
    private static Map<String, Clazz> mapProcessingGoods;
    /**
     * Read only by endElement; startElement resets the buffer for these elements through
     * mapProcessingGoods.
     */
    private static Map<String, Clazz> mapWasteProducts;
    private static Map<String, Clazz> mapHeels;
    private static Map<String, Clazz> mapPlaceProcessing;
    /**
     * Root-level fields. endElement also falls back to this map whenever no section map produced a
     * target, so its keys can match inside sections too.
     */
    private static Map<String, Clazz> map;
    private static Map<String, Clazz> mapAutoInfo;
    /**
     * Used in utilization mode for both group descriptions and automobile data, writing onto the
     * ware instead of a child.
     */
    private static Map<String, Clazz> mapUtilizationInfo;


    static {
        // Dates use the yyyy-MM-dd pattern, Boolean, Integer, Short and Double targets are
        // converted by Format.b, and every entry without a class is stored as raw text.
        mapSender.put("cat_ru:ShortName", new Clazz("sender.name"));
        // OrganizationName fills the identity-card FIO; at the root's close, when both this FIO
        // and sender.name are present, the FIO moves into sender.name.
        mapSender.put("cat_ru:OrganizationName", new Clazz("senderIdCard.FIO"));
        mapSender.put("cat_ru:UNP", new Clazz("sender.code"));
        mapSender.put("cat_ru:IdentityCardCode", new Clazz("senderIdentityCard.code"));
        mapSender.put("cat_ru:IdentityCardNumber", new Clazz("senderIdCard.number"));
        mapSender.put("cat_ru:RBIdentificationNumber", new Clazz("senderIdCard.numberRB"));
        mapSender.put("cat_ru:IdentityCardDate", new Clazz("senderIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
        // Boolean target, so the text goes through Format.b rather than being stored as a string.
        mapSender.put("ESADout_CU:DeclarantEqualFlag", new Clazz("senderDeclarantEqualFlag", Boolean.class));
        // Address fields read after ShortName, held on the sender and on the registration-country
        // record.
        mapSenderAddress = new HashMap<String, Clazz>();
        mapSenderAddress.put("cat_ru:PostalCode", new Clazz("sender.postalCode"));
        mapSenderAddress.put("cat_ru:Region", new Clazz("sender.region"));
        mapSenderAddress.put("cat_ru:City", new Clazz("sender.city"));
        mapSenderAddress.put("cat_ru:StreetHouse", new Clazz("sender.streetHouse"));
        mapSenderAddress.put("cat_ru:CountryCode", new Clazz("senderOrgRegCountryCode.alpha2"));
        mapSenderAddress.put("cat_ru:CounryName", new Clazz("senderOrgRegCountryCode.short"));
        // Address fields read after OrganizationName, held on the sender's identity card and its
        // registration country.
        mapSenderIdCardAddress = new HashMap<String, Clazz>();
        mapSenderIdCardAddress.put("cat_ru:PostalCode", new Clazz("senderIdCard.postalCode"));
        mapSenderIdCardAddress.put("cat_ru:Region", new Clazz("senderIdCard.region"));
        mapSenderIdCardAddress.put("cat_ru:City", new Clazz("senderIdCard.city"));
        mapSenderIdCardAddress.put("cat_ru:StreetHouse", new Clazz("senderIdCard.streetHouse"));
        mapSenderIdCardAddress.put("cat_ru:CountryCode", new Clazz("senderIdCardRegCountry.alpha2"));
        mapSenderIdCardAddress.put("cat_ru:CounryName", new Clazz("senderIdCardRegCountry.short"));
        // Branch data, read while BranchDescription is open; the branch country alpha2 becomes a
        // digit code at the root's close.
        mapSenderBranch = new HashMap<String, Clazz>();
        mapSenderBranch.put("cat_ru:OrganizationName", new Clazz("senderBranch.name"));
        mapSenderBranch.put("cat_ru:UNP", new Clazz("senderBranch.code"));
        mapSenderBranch.put("cat_ru:PostalCode", new Clazz("senderBranch.postalCode"));
        mapSenderBranch.put("cat_ru:Region", new Clazz("senderBranch.region"));
        mapSenderBranch.put("cat_ru:City", new Clazz("senderBranch.city"));
        mapSenderBranch.put("cat_ru:StreetHouse", new Clazz("senderBranch.streetHouse"));
        mapSenderBranch.put("cat_ru:CountryCode", new Clazz("senderOrgBranchCountry.alpha2"));
        mapSenderBranch.put("cat_ru:CounryName", new Clazz("senderOrgBranchCountry.short"));

        // Same layout as the sender maps, with ContractorIndicator added as a Boolean.
        mapRecipient = new HashMap<String, Clazz>();
        mapRecipient.put("cat_ru:ShortName", new Clazz("recipient.name"));
        mapRecipient.put("cat_ru:OrganizationName", new Clazz("recipientIdCard.FIO"));
        mapRecipient.put("cat_ru:UNP", new Clazz("recipient.code"));
        mapRecipient.put("cat_ru:IdentityCardCode", new Clazz("recipientIdentityCard.code"));
        mapRecipient.put("cat_ru:IdentityCardNumber", new Clazz("recipientIdCard.number"));
        mapRecipient.put("cat_ru:RBIdentificationNumber", new Clazz("recipientIdCard.numberRB"));
        mapRecipient.put("cat_ru:IdentityCardDate", new Clazz("recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
        mapRecipient.put("ESADout_CU:DeclarantEqualFlag", new Clazz("recipientDeclarantEqualFlag", Boolean.class));
        mapRecipient.put("ESADout_CU:ContractorIndicator", new Clazz("contractorIndicator", Boolean.class));
        mapRecipientAddress = new HashMap<String, Clazz>();
        mapRecipientAddress.put("cat_ru:PostalCode", new Clazz("recipient.postalCode"));
        mapRecipientAddress.put("cat_ru:Region", new Clazz("recipient.region"));
        mapRecipientAddress.put("cat_ru:City", new Clazz("recipient.city"));
        mapRecipientAddress.put("cat_ru:StreetHouse", new Clazz("recipient.streetHouse"));
        mapRecipientAddress.put("cat_ru:CountryCode", new Clazz("recipientOrgRegCountryCode.alpha2"));
        mapRecipientAddress.put("cat_ru:CounryName", new Clazz("recipientOrgRegCountryCode.short"));
        mapRecipientIdCardAddress = new HashMap<String, Clazz>();
        mapRecipientIdCardAddress.put("cat_ru:PostalCode", new Clazz("recipientIdCard.postalCode"));
        mapRecipientIdCardAddress.put("cat_ru:Region", new Clazz("recipientIdCard.region"));
        mapRecipientIdCardAddress.put("cat_ru:City", new Clazz("recipientIdCard.city"));
        mapRecipientIdCardAddress.put("cat_ru:StreetHouse", new Clazz("recipientIdCard.streetHouse"));
        mapRecipientIdCardAddress.put("cat_ru:CountryCode", new Clazz("recipientIdCardRegCountry.alpha2"));
        mapRecipientIdCardAddress.put("cat_ru:CounryName", new Clazz("recipientIdCardRegCountry.short"));

        mapRecipientBranch = new HashMap<String, Clazz>();
        mapRecipientBranch.put("cat_ru:OrganizationName", new Clazz("recipientBranch.name"));
        mapRecipientBranch.put("cat_ru:UNP", new Clazz("recipientBranch.code"));
        mapRecipientBranch.put("cat_ru:PostalCode", new Clazz("recipientBranch.postalCode"));
        mapRecipientBranch.put("cat_ru:Region", new Clazz("recipientBranch.region"));
        mapRecipientBranch.put("cat_ru:City", new Clazz("recipientBranch.city"));
        mapRecipientBranch.put("cat_ru:StreetHouse", new Clazz("recipientBranch.streetHouse"));
        mapRecipientBranch.put("cat_ru:CountryCode", new Clazz("recipientOrgBranchCountry.alpha2"));
        mapRecipientBranch.put("cat_ru:CounryName", new Clazz("recipientOrgBranchCountry.short"));


        // Same layout as the sender maps with payer prefixes.
        mapPayer = new HashMap<String, Clazz>();
        mapPayer.put("cat_ru:ShortName", new Clazz("payer.name"));
        mapPayer.put("cat_ru:OrganizationName", new Clazz("payerIdCard.FIO"));
        mapPayer.put("cat_ru:UNP", new Clazz("payer.code"));
        mapPayer.put("cat_ru:IdentityCardCode", new Clazz("payerIdentityCard.code"));
        mapPayer.put("cat_ru:IdentityCardNumber", new Clazz("payerIdCard.number"));
        mapPayer.put("cat_ru:RBIdentificationNumber", new Clazz("payerIdCard.numberRB"));
        mapPayer.put("cat_ru:IdentityCardDate", new Clazz("payerIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
        mapPayer.put("ESADout_CU:DeclarantEqualFlag", new Clazz("payerDeclarantEqualFlag", Boolean.class));
        mapPayerAddress = new HashMap<String, Clazz>();
        mapPayerAddress.put("cat_ru:PostalCode", new Clazz("payer.postalCode"));
        mapPayerAddress.put("cat_ru:Region", new Clazz("payer.region"));
        mapPayerAddress.put("cat_ru:City", new Clazz("payer.city"));
        mapPayerAddress.put("cat_ru:StreetHouse", new Clazz("payer.streetHouse"));
        mapPayerAddress.put("cat_ru:CountryCode", new Clazz("payerOrgRegCountryCode.alpha2"));
        mapPayerAddress.put("cat_ru:CounryName", new Clazz("payerOrgRegCountryCode.short"));
        mapPayerIdCardAddress = new HashMap<String, Clazz>();
        mapPayerIdCardAddress.put("cat_ru:PostalCode", new Clazz("payerIdCard.postalCode"));
        mapPayerIdCardAddress.put("cat_ru:Region", new Clazz("payerIdCard.region"));
        mapPayerIdCardAddress.put("cat_ru:City", new Clazz("payerIdCard.city"));
        mapPayerIdCardAddress.put("cat_ru:StreetHouse", new Clazz("payerIdCard.streetHouse"));
        mapPayerIdCardAddress.put("cat_ru:CountryCode", new Clazz("payerIdCardRegCountry.alpha2"));
        mapPayerIdCardAddress.put("cat_ru:CounryName", new Clazz("payerIdCardRegCountry.short"));
        mapPayerBranch = new HashMap<String, Clazz>();
        mapPayerBranch.put("cat_ru:OrganizationName", new Clazz("payerBranch.name"));
        mapPayerBranch.put("cat_ru:UNP", new Clazz("payerBranch.code"));
        mapPayerBranch.put("cat_ru:PostalCode", new Clazz("payerBranch.postalCode"));
        mapPayerBranch.put("cat_ru:Region", new Clazz("payerBranch.region"));
        mapPayerBranch.put("cat_ru:City", new Clazz("payerBranch.city"));
        mapPayerBranch.put("cat_ru:StreetHouse", new Clazz("payerBranch.streetHouse"));
        mapPayerBranch.put("cat_ru:CountryCode", new Clazz("payerOrgBranchCountry.alpha2"));
        mapPayerBranch.put("cat_ru:CounryName", new Clazz("payerOrgBranchCountry.short"));

        // Same layout as the other parties, plus IdentityCardName and E_mail, which write
        // root-level fields.
        mapDeclarant = new HashMap<String, Clazz>();
        mapDeclarant.put("cat_ru:ShortName", new Clazz("declarant.name"));
        mapDeclarant.put("cat_ru:OrganizationName", new Clazz("declarantIdCard.FIO"));
        mapDeclarant.put("cat_ru:UNP", new Clazz("declarant.code"));
        mapDeclarant.put("cat_ru:IdentityCardCode", new Clazz("declarantIdentityCard.code"));
        mapDeclarant.put("cat_ru:IdentityCardName", new Clazz("declarantIdentityCardName"));
        mapDeclarant.put("cat_ru:IdentityCardNumber", new Clazz("declarantIdCard.number"));
        mapDeclarant.put("cat_ru:RBIdentificationNumber", new Clazz("declarantIdCard.numberRB"));
        mapDeclarant.put("cat_ru:IdentityCardDate", new Clazz("declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
        mapDeclarant.put("cat_ru:E_mail", new Clazz("email"));
        mapDeclarantAddress = new HashMap<String, Clazz>();
        mapDeclarantAddress.put("cat_ru:PostalCode", new Clazz("declarant.postalCode"));
        mapDeclarantAddress.put("cat_ru:Region", new Clazz("declarant.region"));
        mapDeclarantAddress.put("cat_ru:City", new Clazz("declarant.city"));
        mapDeclarantAddress.put("cat_ru:StreetHouse", new Clazz("declarant.streetHouse"));
        mapDeclarantAddress.put("cat_ru:CountryCode", new Clazz("declarantOrgRegCountryCode.alpha2"));
        mapDeclarantAddress.put("cat_ru:CounryName", new Clazz("declarantOrgRegCountryCode.short"));
        mapDeclarantIdCardAddress = new HashMap<String, Clazz>();
        mapDeclarantIdCardAddress.put("cat_ru:PostalCode", new Clazz("declarantIdCard.postalCode"));
        mapDeclarantIdCardAddress.put("cat_ru:Region", new Clazz("declarantIdCard.region"));
        mapDeclarantIdCardAddress.put("cat_ru:City", new Clazz("declarantIdCard.city"));
        mapDeclarantIdCardAddress.put("cat_ru:StreetHouse", new Clazz("declarantIdCard.streetHouse"));
        mapDeclarantIdCardAddress.put("cat_ru:CountryCode", new Clazz("declarantIdCardRegCountry.alpha2"));
        mapDeclarantIdCardAddress.put("cat_ru:CounryName", new Clazz("declarantIdCardRegCountry.short"));
        mapDeclarantBranch = new HashMap<String, Clazz>();
        mapDeclarantBranch.put("cat_ru:OrganizationName", new Clazz("declarantBranch.name"));
        mapDeclarantBranch.put("cat_ru:UNP", new Clazz("declarantBranch.code"));
        mapDeclarantBranch.put("cat_ru:PostalCode", new Clazz("declarantBranch.postalCode"));
        mapDeclarantBranch.put("cat_ru:Region", new Clazz("declarantBranch.region"));
        mapDeclarantBranch.put("cat_ru:City", new Clazz("declarantBranch.city"));
        mapDeclarantBranch.put("cat_ru:StreetHouse", new Clazz("declarantBranch.streetHouse"));
        mapDeclarantBranch.put("cat_ru:CountryCode", new Clazz("declarantOrgBranchCountry.alpha2"));
        mapDeclarantBranch.put("cat_ru:CounryName", new Clazz("declarantOrgBranchCountry.short"));

        // ExecutionDate and RegNumberDoc here write declarationDate and outNumber on the instance
        // current at the time, which is the root unless a child is open; ContactPhone is written
        // to the DTContactPhoneList child opened for it.
        mapFiller = new HashMap<String, Clazz>();
        mapFiller.put("cat_ru:PersonSurname", new Clazz("filler.surname"));
        mapFiller.put("cat_ru:PersonName", new Clazz("filler.name"));
        mapFiller.put("cat_ru:PersonMiddleName", new Clazz("filler.middleName"));
        mapFiller.put("cat_ru:PersonPost", new Clazz("filler.position"));
        mapFiller.put("cat_ru:IdentityCardCode", new Clazz("fillerIdentityCard.code"));
        mapFiller.put("cat_ru:IdentityCardNumber", new Clazz("filler.number"));
        mapFiller.put("cat_ru:IdentityCardDate", new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
        mapFiller.put("catESAD_cu:ExecutionDate", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
        mapFiller.put("catESAD_cu:QualificationCertificate", new Clazz("filler.certificateNumber"));
        mapFiller.put("catESAD_cu:RegNumberDoc", new Clazz("outNumber"));
        mapFiller.put("catESAD_cu:ContactPhone", new Clazz("phone"));
        // Contract fields of the representation agreement, shared by filler and customs
        // representative.
        mapContractRepresDecl = new HashMap<String, Clazz>();
        mapContractRepresDecl.put("cat_ru:PrDocumentNumber", new Clazz("fillerDTContractNumber"));
        mapContractRepresDecl.put("cat_ru:PrDocumentDate", new Clazz("fillerDTContractDate", Date.class, "yyyy-MM-dd"));
        // Certificate number, shared by filler and customs representative; the representative's
        // UNP goes to the same certificate record through mapCustomsRepresentative.
        mapCustomsRepresCertificate = new HashMap<String, Clazz>();
        mapCustomsRepresCertificate.put("cat_ru:PrDocumentNumber", new Clazz("fillerDTCertificateNumber.licenseNumber"));
        // Authority-document fields read while the filler's AuthoritesDocument is open.
        mapFillerAuthoritesDocument = new HashMap<String, Clazz>();
        mapFillerAuthoritesDocument.put("cat_ru:PrDocumentNumber", new Clazz("filler.prDocNumber"));
        mapFillerAuthoritesDocument.put("cat_ru:PrDocumentDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
        mapFillerAuthoritesDocument.put("cat_ru:ComplationAuthorityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
        mapCustomsRepresentative = new HashMap<String, Clazz>();
        mapCustomsRepresentative.put("cat_ru:UNP", new Clazz("fillerDTCertificateNumber.uniqueCode"));
        // Combines the filler's personal fields with the authority-document fields in one map,
        // since the filled-person branch checks no sub-block flag.
        mapFilledPerson = new HashMap<String, Clazz>();
        mapFilledPerson.put("cat_ru:PersonSurname", new Clazz("filler.surname"));
        mapFilledPerson.put("cat_ru:PersonName", new Clazz("filler.name"));
        mapFilledPerson.put("cat_ru:PersonMiddleName", new Clazz("filler.middleName"));
        mapFilledPerson.put("cat_ru:PersonPost", new Clazz("filler.position"));
        mapFilledPerson.put("cat_ru:IdentityCardCode", new Clazz("fillerIdentityCard.code"));
        mapFilledPerson.put("cat_ru:IdentityCardName", new Clazz("fillerIdentityCardName"));
        mapFilledPerson.put("cat_ru:IdentityCardNumber", new Clazz("filler.number"));
        mapFilledPerson.put("cat_ru:IdentityCardDate", new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
        mapFilledPerson.put("catESAD_cu:QualificationCertificate", new Clazz("filler.certificateNumber"));
        mapFilledPerson.put("cat_ru:Phone", new Clazz("phone"));
        mapFilledPerson.put("cat_ru:PrDocumentNumber", new Clazz("filler.prDocNumber"));
        mapFilledPerson.put("cat_ru:PrDocumentDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
        mapFilledPerson.put("cat_ru:ComplationAuthorityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
        // The contract currency alpha3 read here becomes a numeric code at the root's close; rate
        // and total are converted to Double, the ratio to Integer.
        mapCUMainContractTerms = new HashMap<String, Clazz>();
        mapCUMainContractTerms.put("catESAD_cu:ContractCurrencyCode", new Clazz("currency.alpha3"));
        mapCUMainContractTerms.put("catESAD_cu:CurrencyQuantity", new Clazz("currencyRatio", Integer.class));
        mapCUMainContractTerms.put("catESAD_cu:ContractCurrencyRate", new Clazz("currencyExchange.currency", Double.class));
        mapCUMainContractTerms.put("catESAD_cu:TotalInvoiceAmount", new Clazz("totalCost", Double.class));
        mapCUMainContractTerms.put("catESAD_cu:TradeCountryCode", new Clazz("TradeCountry.alpha2"));
        mapCUMainContractTerms.put("catESAD_cu:RBCountryCode", new Clazz("TradeCountryRegion.code"));
        mapCUMainContractTerms.put("catESAD_cu:DealFeatureCode", new Clazz("DealFeature.code"));
        mapCUMainContractTerms.put("catESAD_cu:DealNatureCode", new Clazz("dealOperation.code"));
        mapCUMainContractTerms.put("cat_ru:DeliveryPlace", new Clazz("deliveryPlace"));
        mapCUMainContractTerms.put("cat_ru:DeliveryTermsStringCode", new Clazz("deliveryTerms.code"));
        mapCUMainContractTerms.put("cat_ru:DeliveryTermsRBCode", new Clazz("deliveryTermsRB.code"));
        mapCUMainContractTerms.put("cat_ru:TransferPlace", new Clazz("TransferPlace"));
        // Values land on the DTGuarantee child opened for each Guarantee.
        mapGuarantee = new HashMap<String, Clazz>();
        mapGuarantee.put("catESAD_cu:PaymentWayCode", new Clazz("PaymentWay.code"));
        mapGuarantee.put("catESAD_cu:Amount", new Clazz("guaranteeAmount", Double.class));
        mapGuarantee.put("catESAD_cu:DocumentNumber", new Clazz("guaranteeDocumentNumber"));
        mapGuarantee.put("catESAD_cu:DocumentDate", new Clazz("guaranteeDocumentDate", Date.class, "yyyy-MM-dd"));
        mapGuarantee.put("catESAD_cu:UNP", new Clazz("guaranteeUNP"));
        mapGuarantee.put("catESAD_cu:BIC", new Clazz("bank.code"));
        // cat_ru:Code and CustomsCountryCode reach the BorderCustomsOffice child when one is open;
        // that child's country code is turned into alpha2 at its close by setCountryAlphaCode.
        mapCUConsigment = new HashMap<String, Clazz>();
        mapCUConsigment.put("catESAD_cu:ContainerIndicator", new Clazz("containerIndicator", Boolean.class));
        mapCUConsigment.put("catESAD_cu:DispatchCountryCode", new Clazz("DispatchCountry.alpha2"));
        mapCUConsigment.put("catESAD_cu:RBDispatchCountryCode", new Clazz("DispatchCountryRegion.code"));
        mapCUConsigment.put("catESAD_cu:DispatchCountryName", new Clazz("DispatchCountry.short"));
        mapCUConsigment.put("catESAD_cu:DestinationCountryCode", new Clazz("DestinationCountry.alpha2"));
        mapCUConsigment.put("catESAD_cu:DestinationCountryName", new Clazz("DestinationCountry.short"));
        mapCUConsigment.put("catESAD_cu:RBDestinationCountryCode", new Clazz("DestinationCountryRegion.code"));
        mapCUConsigment.put("cat_ru:Code", new Clazz("customsOffice.code"));
        mapCUConsigment.put("cat_ru:CustomsCountryCode", new Clazz("customsCountry.code"));
        // The two transport maps share the VIN, kind, mark, identifier and nationality keys, which
        // land in the open TransportMeans child, and differ in the mode, nationality, quantity and
        // method targets.
        mapDATransport = new HashMap<String, Clazz>();
        mapDATransport.put("cat_ru:TransportModeCode", new Clazz("DATransport.code"));
        mapDATransport.put("cat_ru:TransportNationalityCode", new Clazz("DATransportNationality.alpha2"));
        mapDATransport.put("ESADout_CU:TransportMeansQuantity", new Clazz("transportMeansQuantity", Integer.class));
        mapDATransport.put("cat_ru:VIN", new Clazz("transportRecord.vin"));
        mapDATransport.put("cat_ru:TransportKindCode", new Clazz("transportKindCode.code"));
        mapDATransport.put("cat_ru:TransportMarkCode", new Clazz("transportMarkCode.code"));
        mapDATransport.put("cat_ru:TransportIdentifier", new Clazz("transportRecord.transportIdentifier"));
        mapDATransport.put("cat_ru:TransportMeansNationalityCode", new Clazz("transportMeansNationality.alpha2"));
        mapDATransport.put("ESADout_CU:MethodTransport", new Clazz("DATransportMethod"));
        mapBorderTransport = new HashMap<String, Clazz>();
        mapBorderTransport.put("cat_ru:TransportModeCode", new Clazz("BorderTransport.code"));
        mapBorderTransport.put("cat_ru:TransportNationalityCode", new Clazz("BorderTransportNationality.alpha2"));
        mapBorderTransport.put("ESADout_CU:TransportMeansQuantity", new Clazz("borderTransportMeansQuantity", Integer.class));
        mapBorderTransport.put("cat_ru:VIN", new Clazz("transportRecord.vin"));
        mapBorderTransport.put("cat_ru:TransportKindCode", new Clazz("transportKindCode.code"));
        mapBorderTransport.put("cat_ru:TransportMarkCode", new Clazz("transportMarkCode.code"));
        mapBorderTransport.put("cat_ru:TransportIdentifier", new Clazz("transportRecord.transportIdentifier"));
        mapBorderTransport.put("cat_ru:TransportMeansNationalityCode", new Clazz("transportMeansNationality.alpha2"));
        mapBorderTransport.put("ESADout_CU:MethodTransport", new Clazz("BorderTransportMethod"));
        // Values land on the DTWareLocation child; its customs country alpha2 becomes a digit code
        // when the location closes.
        mapCUGoodsLocation = new HashMap<String, Clazz>();
        mapCUGoodsLocation.put("ESADout_CU:InformationTypeCode", new Clazz("informationType.code"));
        mapCUGoodsLocation.put("ESADout_CU:CustomsOffice", new Clazz("customsOffice.code"));
        mapCUGoodsLocation.put("catESAD_cu:NumberCustomsZone", new Clazz("location.licenseNumber"));
        mapCUGoodsLocation.put("ESADout_CU:CustomsCountryCode", new Clazz("customsCountryCode.alpha2"));
        mapCUGoodsLocation.put("ESADout_CU:LocationName", new Clazz("locationName"));
        mapCUGoodsLocation.put("cat_ru:PostalCode", new Clazz("postalCode"));
        mapCUGoodsLocation.put("cat_ru:CountryCode", new Clazz("country.alpha2"));
        mapCUGoodsLocation.put("cat_ru:CounryName", new Clazz("country.short"));
        mapCUGoodsLocation.put("cat_ru:Region", new Clazz("region"));
        mapCUGoodsLocation.put("cat_ru:City", new Clazz("city"));
        mapCUGoodsLocation.put("cat_ru:StreetHouse", new Clazz("streetHouse"));
        // Values land on the calculationDetalis child opened for the payment.
        mapCUCustomsPayment = new HashMap<String, Clazz>();
        mapCUCustomsPayment.put("catESAD_cu:PaymentModeCode", new Clazz("payment.code"));
        mapCUCustomsPayment.put("catESAD_cu:PaymentAmount", new Clazz("sum", Double.class));
        mapCUCustomsPayment.put("catESAD_cu:PaymentWayCode", new Clazz("mode.code"));
        mapCUCustomsPayment.put("catESAD_cu:PaymentWayCode", new Clazz("EnsurePayment.code"));
        mapCUCustomsPayment.put("ESADout_CU:PaymentWayCode", new Clazz("mode.code"));
        mapCUCustomsPayment.put("ESADout_CU:PaymentWayCode", new Clazz("EnsurePayment.code"));
        mapCUCustomsPayment.put("catESAD_cu:PaymentCurrencyCode", new Clazz("currency.code"));
        mapCUCustomsPayment.put("cat_ru:PrDocumentNumber", new Clazz("numberDoc"));
        mapCUCustomsPayment.put("cat_ru:PrDocumentDate", new Clazz("docDate", Date.class, "yyyy-MM-dd"));
        mapCUCustomsPayment.put("catESAD_cu:CurrencyRate", new Clazz("currencyRate.currency", Double.class));
        mapCUCustomsPayment.put("cat_ru:UNP", new Clazz("unp.code"));
        mapCUCustomsPayment.put("cat_ru:RBIdentificationNumber", new Clazz("idNumberFL"));
        mapCUCustomsPayment.put("ESADout_CU:PaymentDate", new Clazz("paymentDate", Date.class, "yyyy-MM-dd"));
        // Values land on the DTDelayPayments child.
        mapCUDelayPayments = new HashMap<String, Clazz>();
        mapCUDelayPayments.put("catESAD_cu:PaymentModeCode", new Clazz("PaymentMode.code"));
        mapCUDelayPayments.put("catESAD_cu:DelayDocumentNumber", new Clazz("DelayDocumentNumber"));
        mapCUDelayPayments.put("catESAD_cu:DelayDocumentDate", new Clazz("DelayDocumentDate", Date.class, "yyyy-MM-dd"));
        mapCUDelayPayments.put("catESAD_cu:DelayDate", new Clazz("DelayDate", Date.class, "yyyy-MM-dd"));
        // Ware-level fields. GoodsQuantity and MeasureUnitQualifierCode here fill unitAmount and
        // unitAdd only when no supplementary or RB quantity block is open; unitAdd.short is looked
        // up when the ware closes.
        mapCUGoods = new HashMap<String, Clazz>();
        mapCUGoods.put("catESAD_cu:GoodFeatures", new Clazz("wareFeatures"));
        mapCUGoods.put("catESAD_cu:GoodsDescription", new Clazz("description"));
        mapCUGoods.put("catESAD_cu:GrossWeightQuantity", new Clazz("grossWeight", Double.class));
        mapCUGoods.put("catESAD_cu:NetWeightQuantity", new Clazz("netWeight", Double.class));
        mapCUGoods.put("catESAD_cu:NetWeightQuantity2", new Clazz("netWeightNoPack", Double.class));
        mapCUGoods.put("catESAD_cu:InvoicedCost", new Clazz("invoiceCost", Double.class));
        mapCUGoods.put("catESAD_cu:CustomsCost", new Clazz("customCost", Double.class));
        mapCUGoods.put("catESAD_cu:StatisticalCost", new Clazz("statisticCost", Double.class));
        // The tariff code stored here is what setUnits checks for length ten before querying
        // tariff rows.
        mapCUGoods.put("catESAD_cu:GoodsTNVEDCode", new Clazz("nomenclature.code"));
        mapCUGoods.put("catESAD_cu:AdditionalSign", new Clazz("additionalSign"));
        mapCUGoods.put("catESAD_cu:CIMSign", new Clazz("CIMSign"));
        mapCUGoods.put("catESAD_cu:IntellectPropertySign", new Clazz("intellectPropertySign"));
        mapCUGoods.put("catESAD_cu:OriginCountryCode", new Clazz("country.alpha2"));
        mapCUGoods.put("catESAD_cu:CustomsCostCorrectMethod", new Clazz("costMethod.code"));
        mapCUGoods.put("catESAD_cu:AdditionalSheetCount", new Clazz("additionalSheetCount", Integer.class));
        mapCUGoods.put("cat_ru:DeliveryPlace", new Clazz("deliveryPlace"));
        mapCUGoods.put("cat_ru:DeliveryTermsStringCode", new Clazz("deliveryTerms.code"));
        mapCUGoods.put("cat_ru:DeliveryTermsRBCode", new Clazz("deliveryTermsRB.code"));
        mapCUGoods.put("cat_ru:TransferPlace", new Clazz("TransferPlace"));
        mapCUGoods.put("catESAD_cu:DeliveryTime", new Clazz("DelivTimeDate", Date.class, "yyyy-MM-dd"));
        mapCUGoods.put("catESAD_cu:DeliveryTimeEND", new Clazz("DelivTimeENDDate", Date.class, "yyyy-MM-dd"));
        mapCUGoods.put("catESAD_cu:OilField", new Clazz("OilField"));
        mapCUGoods.put("catESAD_cu:CustomsTax", new Clazz("privilege1.code"));
        mapCUGoods.put("catESAD_cu:CustomsDuty", new Clazz("privilege2.code"));
        mapCUGoods.put("catESAD_cu:Excise", new Clazz("privilege3.code"));
        mapCUGoods.put("catESAD_cu:Rate", new Clazz("privilege4.code"));
        mapCUGoods.put("ESADout_CU:LanguageGoods", new Clazz("LanguageWareDescr.alpha2"));
        mapCUGoods.put("catESAD_cu:PakageQuantity", new Clazz("pakageQuantity", Integer.class));
        mapCUGoods.put("catESAD_cu:RBCargoKind", new Clazz("rBCargoKind"));
        mapCUGoods.put("catESAD_cu:QuotaCurrencyQuantity", new Clazz("quotaCurrencyQuantity", Double.class));
        mapCUGoods.put("catESAD_cu:QuotaCurrencyCode", new Clazz("QuotaCurrencyCode.code"));
        mapCUGoods.put("catESAD_cu:QuotaQuantity", new Clazz("quotaQuantity", Double.class));
        mapCUGoods.put("catESAD_cu:QuotaMeasureUnitQualifierCode", new Clazz("QuotaMeasureUnitQualifierCode.code"));
        mapCUGoods.put("catESAD_cu:QuotaMeasurementName", new Clazz("QuotaMeasureUnitQualifierCode.short"));
        mapCUGoods.put("catESAD_cu:MainCustomsModeCode", new Clazz("MainCustomsModeCode.code"));
        mapCUGoods.put("catESAD_cu:PrecedingCustomsModeCode", new Clazz("PrecedingCustomsModeCode.code"));
        mapCUGoods.put("catESAD_cu:GoodsTransferFeature", new Clazz("WareTransferFeature.code"));
        mapCUGoods.put("catESAD_cu:ExciseQuantity", new Clazz("exciseCount", Double.class));
        mapCUGoods.put("cat_ru:GoodsQuantity", new Clazz("unitAmount", Double.class));
        mapCUGoods.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitAdd.code"));
        // The three supplementary maps receive the first, second and third
        // SupplementaryGoodsQuantity1 of a ware; setUnits may later move these values between the
        // three triples.
        mapGoodsSuppQuantity2 = new HashMap<String, Clazz>();
        mapGoodsSuppQuantity2.put("cat_ru:GoodsQuantity", new Clazz("quantity", Double.class));
        mapGoodsSuppQuantity2.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unit.code"));
        mapGoodsSuppQuantity2.put("cat_ru:MeasureUnitQualifierName", new Clazz("unit.short"));
        mapGoodsSuppQuantity3 = new HashMap<String, Clazz>();
        mapGoodsSuppQuantity3.put("cat_ru:GoodsQuantity", new Clazz("exciseQuantity", Double.class));
        mapGoodsSuppQuantity3.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitExcise.code"));
        mapGoodsSuppQuantity3.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitExcise.short"));
        mapGoodsSuppQuantity4 = new HashMap<String, Clazz>();
        mapGoodsSuppQuantity4.put("cat_ru:GoodsQuantity", new Clazz("dueQuantity", Double.class));
        mapGoodsSuppQuantity4.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitDue.code"));
        mapGoodsSuppQuantity4.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitDue.short"));
        // Values land on the DTWareIPO child.
        mapCUGoodsIPO = new HashMap<String, Clazz>();
        mapCUGoodsIPO.put("catESAD_cu:DocumentModeCode", new Clazz("ipoRegistryType"));
        mapCUGoodsIPO.put("catESAD_cu:CountryCode", new Clazz("ipoCountryCode.alpha2"));
        mapCUGoodsIPO.put("catESAD_cu:IPORegistryNumber", new Clazz("ipoRegistrationNumber"));
        // RB quantity triple, separate from the three supplementary triples and not touched by
        // setUnits.
        mapRBSupplementaryGoodsQuantity = new HashMap<String, Clazz>();
        mapRBSupplementaryGoodsQuantity.put("cat_ru:GoodsQuantity", new Clazz("STZQuantity", Double.class));
        mapRBSupplementaryGoodsQuantity.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitSTZ.code"));
        mapRBSupplementaryGoodsQuantity.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitSTZ.short"));
        // Used outside utilization mode, where the values land on the DTWareGroupInformation
        // child.
        mapGoodsGroupDescription = new HashMap<String, Clazz>();
        mapGoodsGroupDescription.put("catESAD_cu:GoodsDescription", new Clazz("description"));
        mapGoodsGroupDescription.put("catESAD_cu:Manufacturer", new Clazz("manufacturer"));
        mapGoodsGroupDescription.put("catESAD_cu:TradeMark", new Clazz("tradeMark"));
        mapGoodsGroupDescription.put("catESAD_cu:GoodsMark", new Clazz("goodsMark"));
        mapGoodsGroupDescription.put("catESAD_cu:GoodsModel", new Clazz("goodsModel"));
        mapGoodsGroupDescription.put("catESAD_cu:GoodsMarking", new Clazz("goodsMarking"));
        mapGoodsGroupDescription.put("catESAD_cu:GoodsStandard", new Clazz("goodsStandard"));
        mapGoodsGroupDescription.put("catESAD_cu:GoodsSort", new Clazz("goodsSort"));
        mapGoodsGroupDescription.put("catESAD_cu:SerialNumber", new Clazz("serialNumber"));
        mapGoodsGroupDescription.put("catESAD_cu:DateIssue", new Clazz("dateIssue", Date.class, "yyyy-MM-dd"));
        mapGoodsGroupDescription.put("cat_ru:GoodsQuantity", new Clazz("goodsQuantity", Double.class));
        mapGoodsGroupDescription.put("cat_ru:MeasureUnitQualifierCode", new Clazz("MeasureUnitQualifierName.code"));
        mapGoodsGroupDescription.put("cat_ru:MeasureUnitQualifierName", new Clazz("MeasureUnitQualifierName.short"));
        // Values land on the DTPrecedingDocument child.
        mapCUPrecedingDocument = new HashMap<String, Clazz>();
        mapCUPrecedingDocument.put("catESAD_cu:CustomsCountryCode", new Clazz("customsCountryCode.alpha2"));
        mapCUPrecedingDocument.put("catESAD_cu:PrecedingDocumentModeCode", new Clazz("modeCode.code"));
        mapCUPrecedingDocument.put("catESAD_cu:PrecedingDocumentName", new Clazz("precedingDocumentName"));
        mapCUPrecedingDocument.put("catESAD_cu:PrecedingDocumentGoodsNumeric", new Clazz("precedingDocumentWareNumber"));
        mapCUPrecedingDocument.put("catESAD_cu:NetWeightQuantity", new Clazz("netWeightQuantity", Double.class));
        mapCUPrecedingDocument.put("cat_ru:GoodsQuantity", new Clazz("goodsQuantity", Double.class));
        mapCUPrecedingDocument.put("cat_ru:MeasureUnitQualifierCode", new Clazz("SupplMeasureUnitQualifier.code"));
        mapCUPrecedingDocument.put("cat_ru:MeasureUnitQualifierName", new Clazz("SupplMeasureUnitQualifier.short"));
        // Values land on the DTPresentedDocument child; PrDocumentModeCode and PreferenciiDocID
        // get extra handling in endElement.
        mapCUPresentedDocument = new HashMap<String, Clazz>();
        mapCUPresentedDocument.put("cat_ru:PrDocumentNumber", new Clazz("prDocumentNumber"));
        mapCUPresentedDocument.put("cat_ru:PrDocumentDate", new Clazz("prDocumentDate", Date.class, "yyyy-MM-dd"));
        mapCUPresentedDocument.put("catESAD_cu:CustomsCode", new Clazz("customsOffice.code"));
        mapCUPresentedDocument.put("catESAD_cu:PresentedDocumentModeCode", new Clazz("PrDocumentModeCode.code"));
        mapCUPresentedDocument.put("catESAD_cu:DocumentBeginActionsDate", new Clazz("prDocumentDateOn", Date.class, "yyyy-MM-dd"));
        mapCUPresentedDocument.put("catESAD_cu:DocumentEndActionsDate", new Clazz("prDocumentDateOff", Date.class, "yyyy-MM-dd"));
        mapCUPresentedDocument.put("catESAD_cu:PresentingLackingDate", new Clazz("presentingLackingDate", Date.class, "yyyy-MM-dd"));
        mapCUPresentedDocument.put("catESAD_cu:TemporaryImportCode", new Clazz("temporaryImportCode", Integer.class));
        mapCUPresentedDocument.put("catESAD_cu:TemporaryStorageImportDate", new Clazz("temporaryImportDate", Date.class, "yyyy-MM-dd"));
        mapCUPresentedDocument.put("catESAD_cu:CustomsPaymentModeCodeType", new Clazz("customsPaymentModeCodeType.code"));
        mapCUPresentedDocument.put("catESAD_cu:SupplyStatus", new Clazz("supplyStatus"));
        mapCUPresentedDocument.put("catESAD_cu:CountryCode", new Clazz("countryCode.alpha2"));
        mapCUPresentedDocument.put("catESAD_cu:SpecialSimplifiedCode", new Clazz("specialSimplifiedCode.code"));
        mapCUPresentedDocument.put("catESAD_cu:RegNumberDocument", new Clazz("custDocRegNumber"));
        mapCUPresentedDocument.put("cat_ru:PrDocumentName", new Clazz("prDocumentName"));
        mapCUPresentedDocument.put("catESAD_cu:AppNumber", new Clazz("appNumber", Integer.class));
        mapCUPresentedDocument.put("catESAD_cu:GoodsNumericLic", new Clazz("goodsNumericLic", Integer.class));
        mapCUPresentedDocument.put("catESAD_cu:PreferenciiCountryCode", new Clazz("prefCountryCode.alpha2"));
        mapCUPresentedDocument.put("catESAD_cu:PreferenciiDocID", new Clazz("prefDocId"));
        mapCUPresentedDocument.put("catESAD_cu:ProcessingGoodsCost", new Clazz("processingGoodsCost", Double.class));
        mapCUPresentedDocument.put("catESAD_cu:ProvidingIndicationMark", new Clazz("providingIndicationMark", Integer.class));
        // RateTypeCode fills unit, which endElement replaces with a currency label when it is an
        // asterisk.
        mapCUCustomsPaymentCalculation = new HashMap<String, Clazz>();
        mapCUCustomsPaymentCalculation.put("catESAD_cu:PaymentModeCode", new Clazz("mode.code"));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:TaxBase", new Clazz("basis", Double.class));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:Rate", new Clazz("rate", Double.class));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:RateTypeCode", new Clazz("unit"));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:PaymentAmount", new Clazz("paymentSum", Double.class));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:PaymentCode", new Clazz("featureCode.code"));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:RateCurrencyCode", new Clazz("currency.code"));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:NumberDays", new Clazz("numberDays", Integer.class));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:NumberStages", new Clazz("numberStages", Integer.class));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:NumberMonths", new Clazz("numberMonths", Integer.class));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:LineNumber", new Clazz("lineNumber", Integer.class));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:RateUseDate", new Clazz("rateUseDate", Date.class, "yyyy-MM-dd"));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:TariffRate", new Clazz("tariffRate", Double.class));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:RateTNVEDQualifierCode", new Clazz("rateTNVEDQualifierCode.code"));
        mapCUCustomsPaymentCalculation.put("catESAD_cu:PaymentCurrencyCode", new Clazz("PaymentCurrencyCode.code"));

        mapContainer = new HashMap<String, Clazz>();
        mapContainer.put("catESAD_cu:ContainerIdentificaror", new Clazz("containerIdentificaror"));
        // Used while CIMIdDetails is open and no range is; CIMID text goes to the DTCIMList child
        // opened for it.
        mapCIMIdDetails = new HashMap<String, Clazz>();
        mapCIMIdDetails.put("catESAD_cu:CIMMarkingFlag", new Clazz("CIMMarkingFlag"));
        mapCIMIdDetails.put("catESAD_cu:CIMQuantity", new Clazz("CIMQuantity", Integer.class));
        mapCIMIdDetails.put("catESAD_cu:CIMID", new Clazz("CIMID"));
        mapCIMRange = new HashMap<String, Clazz>();
        mapCIMRange.put("catESAD_cu:FirstCIMID", new Clazz("firstCIMID"));
        mapCIMRange.put("catESAD_cu:LastCIMID", new Clazz("lastCIMID"));
        // Processing-condition fields, read inside a ware while the customs conditions element is
        // open; several keys feed the per-element children opened in startElement.
        mapProcessingGoods = new HashMap<String, Clazz>();
        mapProcessingGoods.put("catESAD_cu:ProcessingPeriod", new Clazz("processingPeriod", Date.class, "yyyy-MM-dd"));
        mapProcessingGoods.put("catESAD_cu:ProcessingDocNumber", new Clazz("processingDocNumber"));
        mapProcessingGoods.put("catESAD_cu:ProcessingDocDate", new Clazz("processingDocDate", Date.class, "yyyy-MM-dd"));
        mapProcessingGoods.put("catESAD_cu:ProcessingPlace", new Clazz("processingPlace"));
        mapProcessingGoods.put("cat_ru:GoodsQuantity", new Clazz("processingWareQuantity", Double.class));
        mapProcessingGoods.put("cat_ru:MeasureUnitQualifierCode", new Clazz("MeasureUnitQualifierCode.code"));
        mapProcessingGoods.put("cat_ru:MeasureUnitQualifierName", new Clazz("MeasureUnitQualifierCode.short"));
        mapProcessingGoods.put("cat_ru:ShortName", new Clazz("processingOrg.name"));
        mapProcessingGoods.put("cat_ru:OrganizationName", new Clazz("processingOrgIdCard.FIO"));
        mapProcessingGoods.put("cat_ru:OrganizationLanguage", new Clazz("PrcOrgLanguage.alpha2"));
        mapProcessingGoods.put("cat_ru:UNP", new Clazz("processingOrg.code"));
        mapProcessingGoods.put("cat_ru:PostalCode", new Clazz("processingOrg.postalCode"));
        mapProcessingGoods.put("cat_ru:CountryCode", new Clazz("ProcessingOrgCountryCode.alpha2"));
        mapProcessingGoods.put("cat_ru:CounryName", new Clazz("ProcessingOrgCountryCode.short"));
        mapProcessingGoods.put("cat_ru:Region", new Clazz("processingOrg.region"));
        mapProcessingGoods.put("cat_ru:City", new Clazz("processingOrg.city"));
        mapProcessingGoods.put("cat_ru:StreetHouse", new Clazz("processingOrg.streetHouse"));
        mapProcessingGoods.put("cat_ru:IdentityCardCode", new Clazz("PrcOrgIdCardCode.code"));
        mapProcessingGoods.put("cat_ru:IdentityCardNumber", new Clazz("processingOrgIdCard.number"));
        mapProcessingGoods.put("cat_ru:RBIdentificationNumber", new Clazz("processingOrgIdCard.numberRB"));
        mapProcessingGoods.put("cat_ru:IdentityCardDate", new Clazz("processingOrgIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
        mapProcessingGoods.put("catESAD_cu:RateOutputGoods", new Clazz("outputRate"));
        mapProcessingGoods.put("catESAD_cu:ProcessingOperationDesc", new Clazz("operations"));
        mapProcessingGoods.put("catESAD_cu:GoodsIdentificationMethod", new Clazz("idMethodType"));
        mapProcessingGoods.put("catESAD_cu:Substitute", new Clazz("Substitute"));
        mapProcessingGoods.put("catESAD_cu:GoodsDescription", new Clazz("description"));
        mapProcessingGoods.put("catESAD_cu:GoodsTNVEDCode", new Clazz("processingCode.code"));
        // Same keys as mapHeels; the description here is collected in DescWaste rather than stored
        // directly.
        mapWasteProducts = new HashMap<String, Clazz>();
        mapWasteProducts.put("catESAD_cu:GoodsTNVEDCode", new Clazz("nomenclature.code"));
        mapWasteProducts.put("catESAD_cu:GoodsDescription", new Clazz("description"));
        mapWasteProducts.put("cat_ru:GoodsQuantity", new Clazz("wareQuantity", Double.class));
        mapWasteProducts.put("cat_ru:MeasureUnitQualifierName", new Clazz("MeasureUnitQualifierCode.short"));
        mapWasteProducts.put("cat_ru:MeasureUnitQualifierCode", new Clazz("MeasureUnitQualifierCode.code"));
        mapHeels = new HashMap<String, Clazz>();
        mapHeels.put("catESAD_cu:GoodsTNVEDCode", new Clazz("nomenclature.code"));
        mapHeels.put("catESAD_cu:GoodsDescription", new Clazz("description"));
        mapHeels.put("cat_ru:GoodsQuantity", new Clazz("wareQuantity", Double.class));
        mapHeels.put("cat_ru:MeasureUnitQualifierName", new Clazz("MeasureUnitQualifierCode.short"));
        mapHeels.put("cat_ru:MeasureUnitQualifierCode", new Clazz("MeasureUnitQualifierCode.code"));
        // Processing place address, checked before waste, heels and the general processing map.
        mapPlaceProcessing = new HashMap<String, Clazz>();
        mapPlaceProcessing.put("cat_ru:PostalCode", new Clazz("prcPlPostalCode"));
        mapPlaceProcessing.put("cat_ru:CountryCode", new Clazz("ProcessingPlCountry.alpha2"));
        mapPlaceProcessing.put("cat_ru:CounryName", new Clazz("ProcessingPlCountry.short"));
        mapPlaceProcessing.put("cat_ru:Region", new Clazz("prcPlRegion"));
        mapPlaceProcessing.put("cat_ru:City", new Clazz("prcPlCity"));
        mapPlaceProcessing.put("cat_ru:StreetHouse", new Clazz("prcPlStreetHouse"));
        map = new HashMap<String, Clazz>();
        map.put("cat_ru:DocumentID", new Clazz("uniqueKey"));
        // Key without a prefix, so it matches only an unprefixed element of that name.
        map.put("refDocumentID", new Clazz("refDocumentID"));
        map.put("ESADout_CU:CustomsProcedure", new Clazz("customsProcedure"));
        map.put("ESADout_CU:CustomsModeCode", new Clazz("CustomsMode.code"));
        map.put("ESADout_CU:ElectronicDocumentSign", new Clazz("ElectronicDocumentSign"));
        map.put("ESADout_CU:DeclarationKind", new Clazz("DeclarationKind.code"));
        map.put("ESADout_CU:RecipientCountryCode", new Clazz("RecipientCountry.alpha2"));
        map.put("catESAD_cu:OriginCountryName", new Clazz("originCountry.short"));
        map.put("catESAD_cu:SpecificationNumber", new Clazz("specificationCount", Short.class));
        map.put("catESAD_cu:SpecificationListNumber", new Clazz("specListCount", Short.class));
        map.put("catESAD_cu:TotalPackageNumber", new Clazz("placeCount", Integer.class));
        map.put("catESAD_cu:TotalCustCost", new Clazz("customCost", Double.class));
        map.put("catESAD_cu:CustCostCurrencyCode", new Clazz("CustCostCurrencyCode.alpha3"));
        map.put("ESADout_CU:RegNumberDoc", new Clazz("outNumber"));
        // Overwrites the current date the constructor placed in declarationDate.
        map.put("ESADout_CU:ExecutionDate", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
        map.put("ESADout_CU:DelcKind", new Clazz("CorrectionKind"));
        // Automobile fields for ordinary wares, landing on the DTAutoInfo child.
        mapAutoInfo =new HashMap<String,Clazz>();
        mapAutoInfo.put("cat_ru:Model",new Clazz("model"));
        mapAutoInfo.put("cat_ru:Mark",new Clazz("originalModel"));
        mapAutoInfo.put("cat_ru:OfftakeYear",new Clazz("yearBuilt"));
        mapAutoInfo.put("cat_ru:VINID",new Clazz("vin"));
        mapAutoInfo.put("cat_ru:BodyID",new Clazz("bodyNumber"));
        mapAutoInfo.put("cat_ru:ChassisID",new Clazz("chassisNumber"));
        mapAutoInfo.put("cat_ru:EngineVolumeQuanity",new Clazz("EngineVolumeQuanity",Integer.class));
        // Utilization targets on the ware itself, used for both automobile data and group
        // descriptions.
        mapUtilizationInfo =new HashMap<String,Clazz>();
        mapUtilizationInfo.put("cat_ru:Model", new Clazz("utAutoModel"));
        mapUtilizationInfo.put("cat_ru:Mark", new Clazz("utAutoMark"));
        mapUtilizationInfo.put("catESAD_cu:DateIssue", new Clazz("utAutoDateIssue",Date.class,"yyyy-MM-dd"));
        mapUtilizationInfo.put("cat_ru:VINID", new Clazz("utAutoVin"));
        mapUtilizationInfo.put("catESAD_cu:GoodsStandard", new Clazz("UTRate.standard"));
        
    }

    /**
     * Works in three steps: clears the flags of sections that close here, picks the target using
     * the flags still set, then stores the buffer and runs the closing work for the element.
     * Unlike startElement, every matching section block is tested in turn and a later one
     * overwrites clazz; map is consulted only if the result is still null. Since flags clear
     * first, a section's own closing tag is looked up in its parent's maps.
     */
    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
        // Stays null when no map has the element, in which case nothing is stored and the buffer
        // is left as it is.
        Clazz clazz = null;

        // Clearing happens before the lookup below, while fields nested in a section close earlier
        // with its flag still true.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUConsignor")) {
            this.isSender = false;
        }
        // Clears address state at every Address close, OrganizationName state before ShortName
        // state, one of them per close.
        if (qualifiedName.equals("cat_ru:Address")) {
            isAddress = false;
            if (isOrgName) {
                isOrgName = false;
            } else if (isShortName) {
                isShortName = false;
            }
        }

        if (qualifiedName.equals("ESADout_CU:ESADout_CUConsignee")) {
            this.isRecipient = false;
        }
        if (qualifiedName.equals("cat_ru:Address")) {
            isAddress = false;
            if (isOrgName) {
                isOrgName = false;
            } else if (isShortName) {
                isShortName = false;
            }
        }

        if (qualifiedName.equals("ESADout_CU:ESADout_CUFinancialAdjustingResponsiblePerson")) {
            this.isPayer = false;
        }
        if (qualifiedName.equals("cat_ru:Address")) {
            isAddress = false;
            if (isOrgName) {
                isOrgName = false;
            } else if (isShortName) {
                isShortName = false;
            }
        }


        if (qualifiedName.equals("ESADout_CU:ESADout_CUDeclarant")) {
            this.isDeclarant = false;
        }
        if (qualifiedName.equals("cat_ru:Address")) {
            isAddress = false;
            if (isOrgName) {
                isOrgName = false;
            } else if (isShortName) {
                isShortName = false;
            }
        }
        if (qualifiedName.equals("ESADout_CU:BranchDescription")) {
            this.isBranch = false;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUFilledPerson")) {
            this.isFiller = false;
        }
        if (qualifiedName.equals("ESADout_CU:FilledPerson")) {
            this.isFilledPerson = false;
        }
        if (qualifiedName.equals("ESADout_CU:CUESADCustomsRepresentative")) {
            this.isCUESADCustomsRepresentative = false;
        }
        // These sub-block flags clear only while their parent block is still open, which holds
        // when the sub-block closes inside it.
        if ((isFiller || isCUESADCustomsRepresentative) && qualifiedName.equals("catESAD_cu:ContractRepresDecl")) {
            this.isContractRepresDecl = false;
        }
        if (((isFiller || isCUESADCustomsRepresentative) && qualifiedName.equals("ESADout_CU:CustomsRepresCertificate"))
                || ((isFiller || isCUESADCustomsRepresentative) && qualifiedName.equals("catESAD_cu:CustomsRepresCertificate"))) {
            this.isCustomsRepresCertificate = false;
        }
        if (((isFiller || isFilledPerson) && qualifiedName.equals("catESAD_cu:AuthoritesDocument"))) {
            this.isFillerAuthoritesDocument = false;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUMainContractTerms")) {
            this.isCUMainContractTerms = false;
        }
        if (qualifiedName.equals("ESADout_CU:RBSupplementaryGoodsQuantity")) {
            this.isRBSupplementaryGoodsQuantity = false;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUGoodsLocation")) {
            this.isCUGoodsLocation = false;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUConsigment")) {
            this.isCUConsigment = false;
        }
        // Transport flags clear only while the consignment flag is still set, which holds when the
        // transport block is nested inside the consignment.
        if (isCUConsigment && qualifiedName.equals("ESADout_CU:ESADout_CUBorderTransport")) {
            this.isBorderTransport = false;
        }
        if (isCUConsigment && qualifiedName.equals("ESADout_CU:ESADout_CUDepartureArrivalTransport")) {
            this.isDATransport = false;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUCustomsPayment")) {
            this.isCUCustomsPayment = false;
        }
        if (qualifiedName.equals("ESADout_CU:CUDelayPayments")) {
            this.isCUDelayPayments = false;
        }
        if (qualifiedName.equals("catESAD_cu:WasteProducts")) {
            this.isWasteProduct = false;
        }
        if (qualifiedName.equals("catESAD_cu:Heels")) {
            this.isHeels = false;
        }
        if (qualifiedName.equals("catESAD_cu:GoodsGroupDescription")) {
            this.isGoodsGroupDescription = false;
        }
        if (qualifiedName.equals("catESAD_cu:IPObjectRegistryNum")) {
            this.isGoodsIPO = false;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUPrecedingDocument")) {
            this.isCUPrecedingDocument = false;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUPresentedDocument")) {
            this.isCUPresentedDocument = false;
        }
        if (qualifiedName.equals("ESADout_CU:ESADout_CUCustomsPaymentCalculation")) {
            this.isCUCustomsPaymentCalculation = false;
        }
        if (qualifiedName.equals("catESAD_cu:ContainerNumber")) {
            this.isContainer = false;
        }
        if (qualifiedName.equals("catESAD_cu:CIMIdDetails")) {
            this.isCIMIdDetails = false;
        }
        if (qualifiedName.equals("catESAD_cu:CIMRange")) {
            this.isCIMRange = false;
        }
        // Clearing isCUGoods here means the ware's own closing tag skips the ware branch below and
        // falls back to map.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUGoods")) {
            isCUGoods = false;
        }
        
        if (qualifiedName.equals("ESADout_CU:ESADout_CUCustomsConditions")) {
            this.isProcessingGoods = false;
        }
        if (qualifiedName.equals("catESAD_cu:PlaceProcessing")) {
            this.isPlaceProcessing = false;
        }
        if (qualifiedName.equals("catESAD_cu:ProcessingProduct")) {
            this.isProcessingProduct = false;
        }
        // SupplementaryGoodsQuantity1 clears only inside a ware; the count itself stays until the
        // next ware opens.
        if (isCUGoods) {
            if (qualifiedName.equals("ESADout_CU:SupplementaryGoodsQuantity1")) {
                this.isSupplementaryGoodsQuantity1 = false;
            }
        }
        // Within a party the general map is read first and then replaced by an address map when
        // the address flags are set, so an element missing from that address map yields null here
        // and goes to map below.
        if (isSender) {
            if (this.isBranch) {
                clazz = mapSenderBranch.get(qualifiedName);
            } else {
                clazz = mapSender.get(qualifiedName);
                if (isAddress && isShortName) {
                    clazz = mapSenderAddress.get(qualifiedName);
                } else {
                    if (isAddress && isOrgName) {
                        clazz = mapSenderIdCardAddress.get(qualifiedName);
                    }
                }
            }
        }
        if (isRecipient) {
            if (this.isBranch) {
                clazz = mapRecipientBranch.get(qualifiedName);
            } else {
                clazz = mapRecipient.get(qualifiedName);
                if (isAddress && isShortName) {
                    clazz = mapRecipientAddress.get(qualifiedName);
                } else {
                    if (isAddress && isOrgName) {
                        clazz = mapRecipientIdCardAddress.get(qualifiedName);
                    }
                }
            }
        }
        if (isPayer) {
            if (this.isBranch) {
                clazz = mapPayerBranch.get(qualifiedName);
            } else {
                clazz = mapPayer.get(qualifiedName);
                if (isAddress && isShortName) {
                    clazz = mapPayerAddress.get(qualifiedName);
                } else {
                    if (isAddress && isOrgName) {
                        clazz = mapPayerIdCardAddress.get(qualifiedName);
                    }
                }
            }
        }
        if (isDeclarant) {
            if (this.isBranch) {
                clazz = mapDeclarantBranch.get(qualifiedName);
            } else {
                clazz = mapDeclarant.get(qualifiedName);
                if (isAddress && isShortName) {
                    clazz = mapDeclarantAddress.get(qualifiedName);
                } else {
                    if (isAddress && isOrgName) {
                        clazz = mapDeclarantIdCardAddress.get(qualifiedName);
                    }
                }
            }
        }

        // Filler priority matches startElement: contract, certificate, authority document, then
        // the filler's own fields.
        if (isFiller) {
            if (isContractRepresDecl) {
                clazz = mapContractRepresDecl.get(qualifiedName);
            } else {
                if (isCustomsRepresCertificate) {
                    clazz = mapCustomsRepresCertificate.get(qualifiedName);
                } else {
                    if (isFillerAuthoritesDocument) {
                        clazz = mapFillerAuthoritesDocument.get(qualifiedName);
                    } else {
                        clazz = mapFiller.get(qualifiedName);
                    }
                }
            }
        }

        if (isFilledPerson) {
            clazz = mapFilledPerson.get(qualifiedName);
        }

        if (isCUESADCustomsRepresentative) {
            if (isContractRepresDecl) {
                clazz = mapContractRepresDecl.get(qualifiedName);
            } else {
                if (isCustomsRepresCertificate) {
                    clazz = mapCustomsRepresCertificate.get(qualifiedName);
                } else {
                    clazz = mapCustomsRepresentative.get(qualifiedName);
                }
            }
        }

        if (isCUMainContractTerms) {
            clazz = mapCUMainContractTerms.get(qualifiedName);
        }

        if (isCUGoodsLocation) {
            clazz = mapCUGoodsLocation.get(qualifiedName);
        }

        if (isCUConsigment) {
            if (isDATransport) {
                clazz = mapDATransport.get(qualifiedName);
            } else {
                if (isBorderTransport) {
                    clazz = mapBorderTransport.get(qualifiedName);
                } else {
                    // In utilization mode the RB dispatch country code is stored in
                    // RegistrationCountry.alpha2 instead of the consignment field; its underscores
                    // are removed further down, after the value is stored.
                    if (this.isUtilization && "catESAD_cu:RBDispatchCountryCode".equals(qualifiedName)) {
                        clazz = new Clazz("RegistrationCountry.alpha2");
                    } else {
                        clazz = mapCUConsigment.get(qualifiedName);
                    }
                }
            }
        }

        if (isCUCustomsPayment) {
            clazz = mapCUCustomsPayment.get(qualifiedName);
        }

        if (isCUDelayPayments) {
            clazz = mapCUDelayPayments.get(qualifiedName);
        }

        if (isGuarantee) {
            clazz = mapGuarantee.get(qualifiedName);
        }

        if (isCUGoods) {
            // For utilization and US wares, GoodFeatures is read as the transport category code
            // instead of wareFeatures and is cut at the first underscore when stored.
            if (qualifiedName.equals("catESAD_cu:GoodFeatures") &&
                    (Util.instanceOf(currentInstance, "DTUtilizationWare") || Util.instanceOf(currentInstance, "DTUSWare"))) {
                clazz = new Clazz("transpCategory.code");
            } else {
                // Ware blocks are tried in this order: group description, preceding document, IPO,
                // presented document, payment calculation, container, CIM, processing place,
                // waste, heels, processing, supplementary quantities, RB quantity, automobile, and
                // last the ware's own fields.
                if (isGoodsGroupDescription) {
                    if (this.isUtilization) {
                        clazz = mapUtilizationInfo.get(qualifiedName);
                    } else {
                        clazz = mapGoodsGroupDescription.get(qualifiedName);
                    }
                } else {
                    if (isCUPrecedingDocument) {
                        clazz = mapCUPrecedingDocument.get(qualifiedName);
                    } else {
                        if (isGoodsIPO) {
                            clazz = mapCUGoodsIPO.get(qualifiedName);
                        } else {
                            if (isCUPresentedDocument) {
                                clazz = mapCUPresentedDocument.get(qualifiedName);
                            } else {
                                if (isCUCustomsPaymentCalculation) {
                                    clazz = mapCUCustomsPaymentCalculation.get(qualifiedName);
                                } else {
                                    if (isContainer) {
                                        clazz = mapContainer.get(qualifiedName);
                                    } else {
                                        // Within CIM details, the range map wins while a CIMRange
                                        // is open.
                                        if (isCIMIdDetails) {
                                            if (isCIMRange) {
                                                clazz = mapCIMRange.get(qualifiedName);
                                            } else {
                                                clazz = mapCIMIdDetails.get(qualifiedName);
                                            }
                                        } else {
                                            
                                            // Place, waste and heels are checked before the
                                            // general processing map so their elements reach their
                                            // own targets.
                                            if( isPlaceProcessing) {
                                                clazz = mapPlaceProcessing.get(qualifiedName);
                                            }
                                            else {
                                                if (isWasteProduct) {
                                                    clazz = mapWasteProducts.get(qualifiedName);

                                                } else {
                                                    if (isHeels) {
                                                        clazz = mapHeels.get(qualifiedName);
                                                    } else {
                                                        if (isProcessingGoods) {
                                                            clazz = mapProcessingGoods.get( qualifiedName);
                                                        } else {
                                                            // Occurrence counts 1, 2 and 3 select the first,
                                                            // second and third supplementary map; the element
                                                            // has already been counted when it opened.
                                                            if (isSupplementaryGoodsQuantity1 && (SupplementaryGoodsQuantityCount == 1)) {
                                                                clazz = mapGoodsSuppQuantity2.get(qualifiedName);
                                                            } else {
                                                                if (isSupplementaryGoodsQuantity1 && (SupplementaryGoodsQuantityCount == 2)) {
                                                                    clazz = mapGoodsSuppQuantity3.get(qualifiedName);
                                                                } else {
                                                                    if (isSupplementaryGoodsQuantity1 && (SupplementaryGoodsQuantityCount == 3)) {
                                                                        clazz = mapGoodsSuppQuantity4.get(qualifiedName);
                                                                    } else {
                                                                        if (isRBSupplementaryGoodsQuantity) {
                                                                            clazz = mapRBSupplementaryGoodsQuantity.get(qualifiedName);
                                                                        } else {
                                                                            // An open automobile block uses the utilization map
                                                                            // or the automobile map depending on mode.
                                                                            if (this.isAutoInfo) {
                                                                                if (this.isUtilization) {
                                                                                    clazz = mapUtilizationInfo.get(qualifiedName);
                                                                                } else {
                                                                                    clazz = mapAutoInfo.get(qualifiedName);
                                                                                }
                                                                            } else {
                                                                                clazz = mapCUGoods.get(qualifiedName);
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
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Root map fallback, also used for unmatched elements inside sections.
        if (clazz == null) {
            clazz = map.get(qualifiedName);
        }

        // Stores the buffer by target kind: a TimeClass merges a time into the stored date, String
        // targets get raw text with a few special cases, dated targets are parsed with their
        // pattern, and other types go through Format.b. The buffer is then set to null so no stray
        // text is carried into the next element.
        if (clazz != null) {
            if (clazz instanceof TimeClass) {
                // The merge needs both non-empty text and an existing date at that attribute;
                // otherwise the element is skipped.
                if (curBuf.toString().length() != 0 && Util.get(currentInstance, clazz.id) != null) {
                    TimeClass tc = (TimeClass) clazz;
                    Date date = tc.parse((Date) Util.get(currentInstance, clazz.id), curBuf.toString());
                    Util.set(currentInstance, date, clazz.id);
                }
            } else if (clazz.clazz.getName().equals(String.class.getName())) {
                // Keeps the presented document's mode code. When it equals the fixed code tested
                // here and this is the first ware, the document number already read for this
                // document is copied to the root, so PrDocumentNumber must precede the mode code
                // to be copied. The mode code itself still falls through to the plain set below.
                if (this.isCUPresentedDocument && clazz.id.equals("PrDocumentModeCode.code")) {
                    CurrentModeCode = curBuf.toString();
                    if (goodsQuantity == 1 && "03011".equals(CurrentModeCode)) {
                        Util.set(decl, Util.get(currentInstance, "prDocumentNumber"), "prDocumentNumber");
                    }
                }
                // The first three characters go to PreferenciiDocID.code, characters four and five
                // to prefDocId1, and the sixth to prefDocId, which is set only when the text is
                // exactly six long. Example: 123456 gives 123, 45 and 6; 1234 gives 123, 4 and
                // null; a two-character text goes whole into the code.
                if (this.isCUPresentedDocument && clazz.id.equals("prefDocId")) {
                    // The preference document id is split into a code part and two suffix parts
                    int len = curBuf.length();
                    Util.set(currentInstance, curBuf.substring(0, len > 2 ? 3 : len), "PreferenciiDocID.code");
                    Util.set(currentInstance, len > 3 ? curBuf.substring(3, len > 4 ? 5 : len) : null, "prefDocId1");
                    Util.set(currentInstance, len == 6 ? curBuf.substring(5) : null, "prefDocId");
                }
                else if (this.isHeels && clazz.id.equals("description")) {
                    // Heels and waste descriptions are collected instead of stored, so several
                    // GoodsDescription parts join into one description that is written when the
                    // block closes.
                    if (!CurrentProcessHeels.equals(ProcessHeels)) {
                        DescHeels.append(curBuf);
                    }
                } else if (this.isWasteProduct && clazz.id.equals("description")) {
                    if (!CurrentProcessWaste.equals(ProcessWaste)) {
                        DescWaste.append(curBuf);
                    }
                } else if (this.isCUGoods && clazz.id.equals("transpCategory.code")) {
                    // Example: AB_CD is stored as AB; text without an underscore is stored
                    // unchanged.
                    String temp = curBuf.toString();
                    if (temp.indexOf("_") >= 0) {
                        temp = temp.substring(0, temp.indexOf("_"));
                    }
                    set(temp, clazz.id);
                } else {
                    set(curBuf.toString(), clazz.id);
                }
            } else if (clazz.pattern != null) {
                set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
            } else {
                set(clazz.clazz, curBuf.toString(), clazz.id);
            }
            // Clearing the buffer means characters after this element are ignored until
            // startElement opens a new one.
            curBuf = null;
        }

        // Utilization mode created no child at the opening tag, so only the other path stores and
        // pops here.
        if (this.isAutoInfo && qualifiedName.equals("ESADout_CU:GoodsAutomobile")) {
            isAutoInfo = false;
            curBuf = null;
            if (!this.isUtilization) {
                currentInstance.store();
                removeLast();
            }
        }

        // The RegistrationCountry value stored just above loses its underscores and then gets its
        // digit code from the country classifier.
        if (this.isCUConsigment && this.isUtilization) {
            if (qualifiedName.equals("catESAD_cu:RBDispatchCountryCode")) {
                String rbAlpha = (String) Util.get(currentInstance, "RegistrationCountry.alpha2");
                if (rbAlpha != null) {
                    rbAlpha = rbAlpha.replaceAll("_", "");
                    Util.set(currentInstance, rbAlpha, "RegistrationCountry.alpha2");
                    setCountryDigitCode("RegistrationCountry");
                }
            }
        }

        // Closes the DTContactPhoneList child opened at the matching ContactPhone.
        if (isFiller && qualifiedName.equals("catESAD_cu:ContactPhone")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // Fills customsCountry.alpha2 from the code read inside the office, then stores and pops
        // the office child.
        if (this.isCUConsigment && qualifiedName.equals("catESAD_cu:BorderCustomsOffice")) {
            curBuf = null;
            setCountryAlphaCode("customsCountry");
            currentInstance.store();
            removeLast();
        }

        // Before the transport means child is popped, its nationality alpha2 gets a digit code and
        // its mark code gets a name.
        if (this.isDATransport && qualifiedName.equals("ESADout_CU:TransportMeans")) {
            curBuf = null;
            setCountryDigitCode("transportMeansNationality");
            setTransportMarkName();
            currentInstance.store();
            removeLast();
        }

        if (this.isBorderTransport && qualifiedName.equals("ESADout_CU:TransportMeans")) {
            curBuf = null;
            setCountryDigitCode("transportMeansNationality");
            setTransportMarkName();
            currentInstance.store();
            removeLast();
        }

        // Runs at every goods-location close; the location child opened at the start is current
        // here and is popped after its country code is filled.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUGoodsLocation")) {
            setCountryDigitCode("customsCountryCode");
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // Closes the calculationDetalis child opened for this payment.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUCustomsPayment")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // Both the flag and the child are closed here, after the last guarantee field was read.
        if (qualifiedName.equals("ESADout_CU:Guarantee")) {
            this.isGuarantee = false;
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        if (qualifiedName.equals("ESADout_CU:CUDelayPayments")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // Finishes the current ware before popping it. The order matters: the description split
        // and unit lookups read the ware's own fields, and setUnits needs the tariff code and the
        // quantities already stored.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUGoods")) {
            curBuf = null;
            // Splits a long ware description into DTWareDescription children, after the children
            // opened for later GoodsDescription elements.
            this.setGoodsDescription("DTWareDescription");

            // Fills digit codes for the origin country and the two processing countries from their
            // alpha2 values.
            setCountryDigitCode("country");
            setCountryDigitCode("ProcessingPlCountry");
            setCountryDigitCode("ProcessingOrgCountryCode");
            setUnitAddShort("unitAdd");

            // setUnits is skipped for utilization and US wares, whose supplementary quantities
            // stay where they were read.
            if (!Util.instanceOf(currentInstance, "DTUtilizationWare") && !Util.instanceOf(currentInstance, "DTUSWare")) {
                this.setUnits();
            }
            // Strips underscores from the cargo kind text, for example A_B becomes AB.
            if (Util.get(currentInstance, "rBCargoKind") != null) {
                String s = (String) Util.get(currentInstance, "rBCargoKind");
                s = s.replace("_", "");
                Util.set(currentInstance, s, "rBCargoKind");
            }
            currentInstance.store();
            removeLast();
        }

        // Outside utilization mode this pops the DTWareGroupInformation child; in utilization mode
        // none was pushed.
        if (qualifiedName.equals("catESAD_cu:GoodsGroupDescription")) {
            curBuf = null;
            if (!this.isUtilization) {
                currentInstance.store();
                removeLast();
            }
        }

        // Closes the preceding-document child after giving its customs country a digit code.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUPrecedingDocument")) {
            curBuf = null;
            setCountryDigitCode("customsCountryCode");
            currentInstance.store();
            removeLast();
        }

        // Closes the IPO child after giving its country a digit code.
        if (qualifiedName.equals("catESAD_cu:IPObjectRegistryNum")) {
            curBuf = null;
            setCountryDigitCode("ipoCountryCode");
            currentInstance.store();
            removeLast();
        }

        // Closes the presented-document child after filling digit codes for its country and its
        // preference country.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUPresentedDocument")) {
            curBuf = null;
            setCountryDigitCode("countryCode");
            setCountryDigitCode("prefCountryCode");
            currentInstance.store();
            removeLast();
        }

        // An asterisk rate type becomes a label chosen by the payment currency code: each of the
        // fixed codes tested here, or the default currency per CurrencyUtil, gets its own label,
        // and the first match wins. Any other code leaves the asterisk in place.
        if (qualifiedName.equals("ESADout_CU:ESADout_CUCustomsPaymentCalculation")) {
            curBuf = null;
            if ("*".equals(Util.get(currentInstance, "unit"))) {
                String currencyCode = (String) Util.get(currentInstance, "currency.code");
                if ("840".equals(currencyCode)) {
                    Util.set(currentInstance, "ДОЛЛ", "unit");
                } else if ("978".equals(currencyCode)) {
                    Util.set(currentInstance, "ЕВРО", "unit");
                } else if (CurrencyUtil.isDefaultCurrency(currencyCode)) {
                    Util.set(currentInstance, "РУБ.", "unit");
                } else if ("643".equals(currencyCode)) {
                    Util.set(currentInstance, "РФ РУБ", "unit");
                }
            }
            // A non-empty month, day or stage count marks the row with an x in rate2.
            if (!Util.isEmptyOrNull(currentInstance, "numberMonths") || !Util.isEmptyOrNull(currentInstance, "numberDays") || !Util.isEmptyOrNull(currentInstance, "numberStages")) {
                Util.set(currentInstance, "x", "rate2");
            }
            currentInstance.store();
            removeLast();
        }

        // Closes the container child.
        if (qualifiedName.equals("catESAD_cu:ContainerNumber")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        if (qualifiedName.equals("catESAD_cu:CIMID")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        if (qualifiedName.equals("catESAD_cu:CIMRange")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // At the root's close, after every child has been popped, current is the root, and these
        // lookups fill digit codes for every party country, dispatch, destination, transport
        // nationality and trade country.
        if (qualifiedName.equals("ESADout_CU:ESADout_CU")) {
            setCountryDigitCode("senderOrgRegCountryCode");
            setCountryDigitCode("senderOrgBranchCountry");
            setCountryDigitCode("senderIdCardRegCountry");
            setCountryDigitCode("recipientOrgRegCountryCode");
            setCountryDigitCode("recipientOrgBranchCountry");
            setCountryDigitCode("recipientIdCardRegCountry");
            setCountryDigitCode("payerOrgRegCountryCode");
            setCountryDigitCode("payerOrgBranchCountry");
            setCountryDigitCode("payerIdCardRegCountry");
            setCountryDigitCode("declarantOrgRegCountryCode");
            setCountryDigitCode("declarantOrgBranchCountry");
            setCountryDigitCode("declarantIdCardRegCountry");
            setCountryDigitCode("DispatchCountry");
            setCountryDigitCode("DestinationCountry");
            setCountryDigitCode("DATransportNationality");
            setCountryDigitCode("BorderTransportNationality");
            setCountryDigitCode("TradeCountry");
            // The contract currency's numeric code is looked up from the alpha3 read in the main
            // contract terms.
            setCurrencyDigitCode("currency");
            // When both a short name and an organisation name were read for a party, the
            // organisation name becomes the party's name and the FIO field is cleared; with only
            // one of them present nothing moves.
            if (Util.get(currentInstance, "sender.name") != null && Util.get(currentInstance, "senderIdCard.FIO") != null) {
                Util.set(currentInstance, Util.get(currentInstance, "senderIdCard.FIO"), "sender.name");
                Util.set(currentInstance, null, "senderIdCard.FIO");
            }
            if (Util.get(currentInstance, "payer.name") != null && Util.get(currentInstance, "payerIdCard.FIO") != null) {
                Util.set(currentInstance, Util.get(currentInstance, "payerIdCard.FIO"), "payer.name");
                Util.set(currentInstance, null, "payerIdCard.FIO");
            }
            if (Util.get(currentInstance, "declarant.name") != null && Util.get(currentInstance, "declarantIdCard.FIO") != null) {
                Util.set(currentInstance, Util.get(currentInstance, "declarantIdCard.FIO"), "declarant.name");
                Util.set(currentInstance, null, "declarantIdCard.FIO");
            }
            if (Util.get(currentInstance, "recipient.name") != null && Util.get(currentInstance, "recipientIdCard.FIO") != null) {
                Util.set(currentInstance, Util.get(currentInstance, "recipientIdCard.FIO"), "recipient.name");
                Util.set(currentInstance, null, "recipientIdCard.FIO");
            }
            // The root is stored but not popped, so getInstance returns it after the parse.
            currentInstance.store();
        }

        // Closes the DTProcessingWareDescription child of a processing product.
        if (isProcessingGoods && isProcessingProduct && qualifiedName.equals("catESAD_cu:GoodsDescription")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // Writes the collected description and lets CurrentProcessWaste catch up, which stops
        // further appends until the next WasteProducts opens; DescWaste is then null until that
        // opening.
        if (isProcessingGoods && qualifiedName.equals("catESAD_cu:WasteProducts")) {
            CurrentProcessWaste = ProcessWaste;
            Util.set(currentInstance, DescWaste.toString(), "description");
            DescWaste = null;
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // Same close as waste for heels: description written, counters level, buffer dropped,
        // child popped.
        if (isProcessingGoods && qualifiedName.equals("catESAD_cu:Heels")) {
            CurrentProcessHeels = ProcessHeels;
            Util.set(currentInstance, DescHeels.toString(), "description");
            DescHeels = null;
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // These four closes pop the children opened for rate, operations, identification method
        // and substitute.
        if (isProcessingGoods && qualifiedName.equals("catESAD_cu:RateOutputGoods")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        if (isProcessingGoods && qualifiedName.equals("catESAD_cu:ProcessingOperationDesc")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        if (isProcessingGoods && qualifiedName.equals("catESAD_cu:GoodsIdentificationMethod")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        if (isProcessingGoods && qualifiedName.equals("catESAD_cu:Substitute")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // Closes the DTWareDescription child opened for the second and later ware-level
        // GoodsDescription.
        if (isCUGoods && !isProcessingGoods) {
            if (!isGoodsGroupDescription) {
                if (qualifiedName.equals("catESAD_cu:GoodsDescription") && GoodsDescriptionCount > 1) {
                    curBuf = null;
                    currentInstance.store();
                    removeLast();
                }
            }
        }
    }

    /**
     * SAX may split one element's text across several calls, so text is appended rather than
     * assigned.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A null buffer means no mapped element is open, and the text is discarded.
        if (curBuf == null) return;
        curBuf.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * Stores text as is, with no conversion.
     */
    private void set(String obj, String id) {
        Util.set(currentInstance, obj, id);
    }

    /**
     * Converts text to clazz with Format.b before storing.
     */
    private void set(Class clazz, String obj, String id) {
        Util.set(currentInstance, Format.b(clazz, obj), id);
    }

    /**
     * Parses the text with pattern through Format.bDate; the clazz argument does not affect the
     * stored value.
     */
    protected void set(Class clazz, String obj, String id, String pattern) {
        Util.set(currentInstance, Format.bDate(obj, pattern), id);
    }

    /**
     * Returns the collection held at attribute name, cast without a check; callers add new
     * children to it and use its size as the next sortIndex.
     */
    public Collection<Instance> getCollection(Instance instance, String name) {
        return (Collection<Instance>) Util.get(instance, name);
    }

    /**
     * Pops the top of nodes and makes the new top current; if the stack becomes empty, current
     * becomes null and later Util.set calls have no instance to write to.
     */
    protected void removeLast() {
        if (nodes.size() > 0) {
            this.nodes.remove(nodes.size() - 1);
        }
        if (nodes.size() > 0) {
            currentInstance = nodes.get(nodes.size() - 1);
        } else {
            currentInstance = null;
        }
    }

    /**
     * Returns the instance on top of the stack; after a parse in which every child was popped,
     * this is the root.
     */
    public Instance getInstance() {
        return this.currentInstance;
    }

    /**
     * Looks up the UnitClassifier row for prop.code valid today, through the OnOff example filter
     * with today as both on and off date, and copies its short name only when exactly one row
     * matches; zero or several matches leave prop.short unchanged.
     */
    private void setUnitAddShort(String prop) {
        Type type = ctx.getTypeFactory().getType("UnitClassifier");
        Instance ex = type.newInstance();
        String code = (String) Util.get(currentInstance, prop + ".code");
        Util.set(ex, code, "code");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");

        // The example instance carries the key and today's date; the OnOff filter decides validity
        // from onDate and offDate.
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
        if (col.size() == 1) {
            String alpha = (String) Util.get(col.iterator().next(), "short");
            Util.set(currentInstance, alpha, prop + ".short");
        }
    }

    /**
     * Reverse of setCountryDigitCode: keyed by prop.code, it writes the classifier's alpha2 on a
     * single match.
     */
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
     * Looks up CountryTSClassifier by prop.alpha2 with today's date and writes the row's numeric
     * code to prop.code. Example: one matching row copies its code; zero or two matches change
     * nothing.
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
     * Same lookup on CurrencyClassifier keyed by prop.alpha3, writing the numeric code to
     * prop.code on a single match.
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

    // Collapses repeated spaces; text beyond the first 233 characters goes into extra 250-character descriptions
    private void setGoodsDescription(String setMappingName) {
        // A null description leaves the ware and its collection untouched.
        String s = (String) Util.get(currentInstance, "description");
        Collection<Instance> col;
        if(s!= null) {
            // Each replaceAll pass halves runs of spaces, so the loop repeats until none remain;
            // four spaces become two, then one.
            while (s.contains("  ")) {
                s = s.replaceAll("  ", " ");
            }
            // Example: a 500-character description keeps 233 characters on the ware, and the other
            // 267 become one child of 250 characters and one of 17.
            if (s.length() > 233) {
                Util.set(currentInstance, s.substring(0, 233), "description");
                s = s.substring(233);
                while (s.length() > 0) {
                    col = getCollection(currentInstance, setMappingName);
                    Instance in = Util.getAttributeType(currentInstance.getType(), setMappingName).newInstance();
                    col.add(in);
                    if (s.length() > 250) {
                        Util.set(in, s.substring(0, 250), "description");
                        s = s.substring(250);
                    } else {
                        Util.set(in, s, "description");
                        s = "";
                    }
                    // Children take sortIndex from the collection size, so they follow any
                    // DTWareDescription children already added for extra GoodsDescription
                    // elements.
                    Util.set(in, (short) col.size(), "sortIndex");
                    in.store();
                }
            } else {
                Util.set(currentInstance, s, "description");
            }
        }
    }

    /**
     * A mark code equal to the fixed value tested here gets a fixed label. Any other code, null
     * included, is looked up in TrucksClassifier with the kind code and today's date, and the name
     * is copied only on a single match.
     */
    private void setTransportMarkName() {
        String code = (String) Util.get(currentInstance, "transportMarkCode.code");
        String kind = (String) Util.get(currentInstance, "transportKindCode.code");
        if (!"999".equals(code)) {
            Type type = ctx.getTypeFactory().getType("TrucksClassifier");
            Instance ex = type.newInstance();
            Util.set(ex, code, "code");
            Util.set(ex, kind, "kind");
            Util.set(ex, Util.getCurrentDate(), "onDate");
            Util.set(ex, Util.getCurrentDate(), "offDate");

            Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
            if (col.size() == 1) {
                String name = (String) Util.get(col.iterator().next(), "name");
                Util.set(currentInstance, name, "transportMarkCode.name");
            }
        } else {
            Util.set(currentInstance, "НЕ ОПРЕДЕЛЕНО", "transportMarkCode.name");
        }
    }

    // Redistributes the supplementary quantities into duty, excise and due units according to the tariff data
    private void setUnits() {
        // Runs only when one or two supplementary quantities were read and the tariff code has
        // exactly ten characters; otherwise the values stay where they were read.
        if (SupplementaryGoodsQuantityCount < 3 && SupplementaryGoodsQuantityCount > 0) {
            String nomenclatureCode = (String) Util.get(currentInstance, "nomenclature.code");
            if (nomenclatureCode != null && nomenclatureCode.length() == 10) {
                // The values are copied to local arrays in occurrence order (first, second, third)
                // before the fields are cleared below.
                Double[] quantities = {
                    (Double) Util.get(currentInstance, "quantity"),
                    (Double) Util.get(currentInstance, "exciseQuantity"),
                    (Double) Util.get(currentInstance, "dueQuantity")
                };
                String[] unitCodes = {
                    (String) Util.get(currentInstance, "unit.code"),
                    (String) Util.get(currentInstance, "unitExcise.code"),
                    (String) Util.get(currentInstance, "unitDue.code")
                };
                String[] unitShorts = {
                    (String) Util.get(currentInstance, "unit.short"),
                    (String) Util.get(currentInstance, "unitExcise.short"),
                    (String) Util.get(currentInstance, "unitDue.short")
                };

                // One flag per target slot, so each slot takes at most one read code.
                Boolean isSpecUnitFilled = false;
                Boolean isExciseUnitFilled = false;
                Boolean isDueUnitFilled = false;

                // If the tariff query failed, the method returns here and the read values stay
                // untouched.
                defineSubNomenclatures(nomenclatureCode);
                if (!subNomenclaturesLoaded) {
                    return;
                }
                // All nine target fields are cleared after a successful tariff query; the local
                // arrays above still hold the values as read. A code that then fits no free slot
                // is dropped rather than left where it was read.
                Util.set(currentInstance, null, "quantity");
                Util.set(currentInstance, null, "exciseQuantity");
                Util.set(currentInstance, null, "dueQuantity");

                Util.set(currentInstance, null, "unit.code");
                Util.set(currentInstance, null, "unitExcise.code");
                Util.set(currentInstance, null, "unitDue.code");

                Util.set(currentInstance, null, "unit.short");
                Util.set(currentInstance, null, "unitExcise.short");
                Util.set(currentInstance, null, "unitDue.short");

                // Each non-empty read code, in order, takes the first slot it qualifies for: the
                // quantity slot if it is a duty unit, or is the fixed code tested here and appears
                // in any tariff row; else the excise slot if it is an excise unit; else the due
                // slot if free. Example: a first code that is only an excise unit and a second
                // that is a duty unit end up swapped, in exciseQuantity and quantity.
                for (int i = 0; i < unitCodes.length; i++) {
                    if (unitCodes[i] != null && !"".equals(unitCodes[i])) {
                        // A duty unit whose slot is already taken falls through to the excise test
                        // and then to the due slot.
                        if (!isSpecUnitFilled &&
                                (
                                        dutyUnits.contains(unitCodes[i]) ||
                                        (
                                                "168".equals(unitCodes[i]) && allUnits.contains(unitCodes[i])
                                        )
                                )
                        ) {
                            Util.set(currentInstance, quantities[i], "quantity");
                            Util.set(currentInstance, unitCodes[i], "unit.code");
                            Util.set(currentInstance, unitShorts[i], "unit.short");
                            isSpecUnitFilled = true;
                        } else if (!isExciseUnitFilled && exciseUnits.contains(unitCodes[i])) {
                            Util.set(currentInstance, quantities[i], "exciseQuantity");
                            Util.set(currentInstance, unitCodes[i], "unitExcise.code");
                            Util.set(currentInstance, unitShorts[i], "unitExcise.short");
                            isExciseUnitFilled = true;
                        } else if (!isDueUnitFilled) {
                            // The due slot takes any remaining code, whatever its tariff type, as
                            // long as it is free.
                            Util.set(currentInstance, quantities[i], "dueQuantity");
                            Util.set(currentInstance, unitCodes[i], "unitDue.code");
                            Util.set(currentInstance, unitShorts[i], "unitDue.short");
                            isDueUnitFilled = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Queries tariff rows for one ware code and fills the three unit sets. The WHERE clause holds
     * six placeholders: four dates for the validity of both tables, then the code, then the
     * direction.
     */
    private void defineSubNomenclatures(String nomenclatureCode) {
        String tmp = "select pt.paymentType as pt_paymentType, sub.unitCode as sub_unitCode from PaymentsType AS pt " +
                "INNER JOIN SubNomenclature AS sub ON sub.paymentTypeCode = pt.code where " +
                makeSubNomenclatureConditions() +
                " order by pt.paymentType ";

        // Logs the query text before it runs.
        log.info("Define SubNomenclaturesII");
        log.info(tmp);
        // The Hibernate session is read from the context session attribute and supplies the JDBC
        // connection.
        Session hibSession = (Session) ctx.getSession().getAttribute("hibernate_session");
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Sets are emptied and the flag reset before the query, so after a failure the sets stay
        // empty and setUnits returns early.
        dutyUnits.clear();
        exciseUnits.clear();
        allUnits.clear();
        subNomenclaturesLoaded = false;
        try {
            // The connection belongs to the Hibernate session; the finally block commits it but
            // does not close it.
            connection = hibSession.connection();
            long start = System.currentTimeMillis();
            ps = connection.prepareStatement(tmp);
            // The date and direction are read from the declaration reached through the ware's
            // declaration attribute.
            Date declDate = (Date) Util.get(currentInstance, "declaration.declarationDate");
            Instance decl = (Instance) Util.get(currentInstance, "declaration");
            // DefineDirection.isImport gives the boolean bound to pt.direction; rows with a null
            // direction match either way.
            boolean direction = DefineDirection.isImport(decl.getType(), decl);

            // Binds the declaration date to the four validity placeholders, pt's pair first, then
            // sub's.
            for (int i = 0; i < 4; i++) {
                ps.setDate(i + 1, new java.sql.Date(declDate.getTime()));
            }
            // Placeholder 5 is the ware's tariff code and placeholder 6 the direction, matching
            // the order built in makeSubNomenclatureConditions.
            ps.setString(5, nomenclatureCode);
            ps.setBoolean(6, direction);
            rs = ps.executeQuery();

            long end = System.currentTimeMillis();
            log.info("Call Tariff : " + (end - start));
            analyzeSubNomenclatures(rs);
            // Reached only if executing the query and reading every row both succeeded.
            subNomenclaturesLoaded = true;
        } catch (SQLException e) {
            // An SQL failure is logged and swallowed; the loaded flag stays false.
            log.error(e.getMessage(), e);
            log.info("Невозможно выполнить SQL операцию.");
        } finally {
            // Result set and statement are closed here, each close failure logged without stopping
            // the commit below.
            try {
                if (rs != null) rs.close();
                if (ps != null) ps.close();
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }
            // Commits if the connection is still open, logging any failure.
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.commit();
                }
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Every row with both values adds its unit to allUnits. Payment type 2 also adds it to
     * dutyUnits and type 3 to exciseUnits; other types stay in allUnits only. Rows arrive ordered
     * by payment type, which does not change the resulting sets.
     */
    private void analyzeSubNomenclatures(ResultSet set) throws SQLException {
        // A null result set leaves the sets empty.
        if (set == null) return;

        while (set.next()) {
            Short type = set.getShort("pt_paymentType");
            String unit = set.getString("sub_unitCode");
            if (unit != null && type != null) {
                allUnits.add(unit);
                // Switch on the unboxed payment type; types other than 2 and 3 have no case.
                switch (type) {
                    case 2: dutyUnits.add(unit); break;
                    case 3: exciseUnits.add(unit); break;
                }
            }
        }
    }

    /**
     * Produces the validity conditions for both tables, followed by the code, a direction that
     * matches or is null, and a filter that excludes specificType 5.
     */
    private String makeSubNomenclatureConditions() {
        StringBuffer s = new StringBuffer();
        s.append(makeOnOff(new String[]{"pt", "sub"}));
        // The code and direction placeholders come after the four date placeholders, which is the
        // order the binds in defineSubNomenclatures follow.
        s.append(" and sub.nomenclatureCode=? and (pt.direction=? or pt.direction is null) and sub.specificType<>5 ");
        return s.toString();
    }

    /**
     * Example: prefix pt gives pt.onDate<=? and (pt.offDate>=? or pt.offDate is null), with two
     * placeholders; a null offDate counts as still valid.
     */
    private String makeOnOff(String prefix) {
        return prefix + ".onDate<=? and (" + prefix + ".offDate>=? or " + prefix + ".offDate is null)";
    }

    /**
     * Joins each prefix's condition with and; for pt and sub the result has four placeholders,
     * pt's pair first.
     */
    private String makeOnOff(String[] pr) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < pr.length; i++) {
            s.append(makeOnOff(pr[i]));
            // No and is added after the last prefix, so one prefix gives one bare condition.
            if ((pr.length - 1) != i) {
                s.append(" and ");
            }
        }
        return s.toString();
    }
}
