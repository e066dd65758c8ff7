/*
 * Acts as a SAX content handler that turns one customs-value XML document into a tree of
 * configurator Instances rooted at the instance passed to the constructor. startElement opens a
 * fresh text buffer for elements the current section wants, raises section flags and, for
 * repeating elements, creates a child row, adds it to the parent's collection and pushes it on the
 * nodes stack. characters fills the buffer. endElement lowers flags, picks a Clazz target from the
 * active section's static table (falling back to the root table), converts the buffered text onto
 * the top instance, then stores and pops rows as their elements close. Some values are held in
 * fields until enough parts arrive, and organization names and classifier digit codes are applied
 * when DTSout_CU:DTSout_CU closes.
 */
package com.torvaren.customs.activity.imports.xml.dcc1;

import com.torvaren.customs.converter.xml.XMLUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * All parse state lives in instance fields and nothing is reset in startDocument, so every
 * decision depends on the flags, buffer and stack left by earlier callbacks in document order.
 */
public class Handler implements ContentHandler {

    /**
     * Text of the element being collected. null means text is ignored: characters appends only
     * while a buffer exists, startElement creates one for mapped elements, and endElement nulls it
     * after a value is used so that later text does not leak into the next value.
     */
    private StringBuffer curBuf = new StringBuffer();

    /**
     * Top of the nodes stack, where every conversion in endElement writes. nodes.get(0) stays the
     * root for the whole parse, which is why the goods-level currency values target nodes.get(0)
     * directly while a ware row is on top.
     */
    protected Instance currentInstance;
    private List<Instance> nodes = new ArrayList<Instance>();

    /**
     * Section flags. startElement raises one when its section element opens and endElement lowers
     * it when that element closes; both methods branch on them to choose which mapping table
     * applies to a child element.
     */
    private Boolean isSender = Boolean.valueOf(false);
    private Boolean isRecipient = Boolean.valueOf(false);
    private Boolean isDeclarant = Boolean.valueOf(false);
    private Boolean isFiller = Boolean.valueOf(false);
    private Boolean isCUGoods = Boolean.valueOf(false);
    private Boolean isGTDNumber = Boolean.valueOf(false);
    private Boolean isDTSInvoiceDocuments = Boolean.valueOf(false);
    private Boolean isDTSCurrencyPayment = Boolean.valueOf(false);
    private Boolean isAdditionalData = Boolean.valueOf(false);
    private Boolean isDeliveryTerms = Boolean.valueOf(false);

    /**
     * Parts of one invoice document row, filled as each child ends. They are written together and
     * cleared once the position number is 4, 5 or 6.
     */
    private String prDocumentNumber = null;
    private String prDocumentDate = null;
    private String prDocumentModeCode = null;
    private String prPositionNumber = null;

    /**
     * Scratch holders for currency values parsed in endElement; each is written to the root and
     * set back to null at once, so none carries anything between callbacks.
     */
    private String currencyCode = null;
    private Double dealCurrencyRate = null;
    private Integer dealCurrencyQuantity = null;

    private String indirectCurrencyCode = null;
    private Integer indirectCurrencyQuantity = null;
    private Double indirectCurrencyRate = null;
    private Double currencyRate = null;

    /**
     * Position number and text from AdditionalData, kept across end tags until the pairing in
     * endElement writes a row and clears them.
     */
    protected String positionNumber = null;
    protected String additionalInformation = null;

    /**
     * Organization names keyed by target path (sender.name, recipient.name, declarant.name). They
     * are applied only when the root element closes, so a buffered name overwrites a ShortName
     * value already written to the same path, whatever order the two elements came in.
     */
    private Map<String, String> cat_ru_OrganizationName = new HashMap<String, String>();


    /**
     * Supplies the type factory used by the classifier lookups.
     */
    private Context ctx;

    /**
     * Makes the given instance the root: it is the first and bottom entry of nodes and is stored
     * before any child is attached. declarationDate starts as the current date and changes only if
     * DTSout_CU:CurrencyDate appears, through the root table.
     */
    public Handler(Context ctx, Instance instance) {
        this.currentInstance = instance;
        nodes.add(currentInstance);
        currentInstance.store();
        this.ctx = ctx;
        Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    /**
     * Works in two phases whose order matters. First it decides from the flags of enclosing
     * elements whether this element's text is wanted and, if so, starts an empty buffer; a
     * section's own start tag is therefore tested against the outer context, not its own table.
     * Then it raises flags and pushes child rows. The else-if chain gives the flags a priority, so
     * only one table is consulted even if several flags are up.
     */
    public void startElement(String namespaceURI, String localName,
                             String qualifiedName, Attributes atts) throws SAXException {
        if (isSender) {
            // OrganizationName is not a key of the party tables but still needs a buffer;
            // endElement records it in cat_ru_OrganizationName rather than writing it at once.
            if ((mapSender.containsKey(qualifiedName)) ||
                    ("cat_ru:OrganizationName".equals(qualifiedName))) {
                curBuf = new StringBuffer();
            }
        } else if (isDeliveryTerms) {
            if (mapDeliveryTerms.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else if (isRecipient) {
            if ((mapRecipient.containsKey(qualifiedName)) ||
                    ("cat_ru:OrganizationName".equals(qualifiedName))) {
                curBuf = new StringBuffer();
            }
        } else if (isDTSInvoiceDocuments) {
            if (mapDTSInvoiceDocuments.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else if (isDeclarant) {
            if ((mapDeclarant.containsKey(qualifiedName)) ||
                    ("cat_ru:OrganizationName".equals(qualifiedName))) {
                curBuf = new StringBuffer();
            }
        } else if (isGTDNumber) {
            if (mapGTDNumber.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else if (isFiller) {
            if (mapFiller.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else if (isCUGoods) {
            // Inside a goods block the nested sub-section wins: AdditionalData first, then
            // DTSCurrencyPayment, and only otherwise the goods-level currency elements and
            // mapCUGoods.
            if (isAdditionalData) {
                if (mapAdditionalData.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else if (isDTSCurrencyPayment) {
                if (mapDTSCurrencyPayment.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
                // CurrencyRate is also a key of mapDTSCurrencyPayment, so this check only repeats
                // the reset done just above.
                if (qualifiedName.equals("cat_EDTS_cu:CurrencyRate")) {
                    curBuf = new StringBuffer();
                }
            } else {
                // These currency elements are not keys of mapCUGoods, yet endElement reads them by
                // name and writes them on the root, so each needs its own buffer reset here.
                if (qualifiedName.equals("cat_EDTS_cu:DealCurrencyRate")) {
                    curBuf = new StringBuffer();
                }
                if (qualifiedName.equals("cat_EDTS_cu:CurrencyRate")) {
                    curBuf = new StringBuffer();
                }

                if (qualifiedName.equals("cat_EDTS_cu:DealCurrencyCode")) {
                    curBuf = new StringBuffer();
                }
                if (qualifiedName.equals("cat_EDTS_cu:CurrencyQuantity")) {
                    curBuf = new StringBuffer();
                }
                if (qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyCode")) {
                    curBuf = new StringBuffer();
                }
                if (qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyQuantity")) {
                    curBuf = new StringBuffer();
                }
                if (qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyRate")) {
                    curBuf = new StringBuffer();
                }
                if (mapCUGoods.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            }
        } else {
            // Outside every section only root-level elements from map get a buffer.
            if (map.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();

            }
        }
        // Flags are raised after the buffer check, so only the section's child elements see them.
        if (qualifiedName.equals("DTSout_CU:DTSoutSeller")) {
            isSender = Boolean.valueOf(true);
        }
        if (qualifiedName.equals("DTSout_CU:DTSoutBuyer")) {
            isRecipient = Boolean.valueOf(true);
        }
        if (qualifiedName.equals("DTSout_CU:DTSoutDeclarant")) {
            isDeclarant = Boolean.valueOf(true);
        }
        if (qualifiedName.equals("DTSout_CU:GTDNumber")) {
            isGTDNumber = Boolean.valueOf(true);
        }
        if (qualifiedName.equals("DTSout_CU:DTSout_CUFilledPerson")) {
            isFiller = Boolean.valueOf(true);
        }
        // Each description element opens a new Dcc17cDetails row under the current instance. The
        // row is pushed before its end tag, so the Details text from map lands on the row and not
        // on its parent; sortIndex is the collection size after the add, so rows are numbered 1,
        // 2, 3 in document order.
        if (qualifiedName.equals("cat_EDTS_cu:Column7CDescription")) {
            Collection<Instance> col = getCollection(currentInstance,
                    "Dcc17cDetails");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "Dcc17cDetails").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, "" + col.size(), "sortIndex");
            currentInstance.store();
        }

        // Same pattern, creating Dcc18Details rows.
        if (qualifiedName.equals("cat_EDTS_cu:limitationDescription")) {
            Collection<Instance> col = getCollection(currentInstance,
                    "Dcc18Details");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "Dcc18Details").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, "" + col.size(), "sortIndex");
            currentInstance.store();
        }

        // Same pattern, creating Dcc19aDetails rows.
        if (qualifiedName.equals("cat_EDTS_cu:PaymentDescription")) {
            Collection<Instance> col = getCollection(currentInstance,
                    "Dcc19aDetails");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "Dcc19aDetails").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, "" + col.size(), "sortIndex");
            currentInstance.store();
        }

        // Same pattern, creating Dcc19bDetails rows.
        if (qualifiedName.equals("cat_EDTS_cu:PaymentConditionDescription")) {
            Collection<Instance> col = getCollection(currentInstance,
                    "Dcc19bDetails");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "Dcc19bDetails").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, "" + col.size(), "sortIndex");
            currentInstance.store();
        }
        // Opens one ware row per goods block, numbered by wareIndex from 1. While it is on top,
        // mapCUGoods values go to the ware, but the deal and indirect currency values handled in
        // endElement go to nodes.get(0).
        if (qualifiedName.equals("DTSout_CU:DTSout_CUGoodsCustomsCost")) {
            isCUGoods = Boolean.valueOf(true);
            Collection<Instance> col = getCollection(currentInstance, "wares");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "wares").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, "" + col.size(), "wareIndex");
            currentInstance.store();
        }
        // Only raises the flag; no row is pushed here, because AdditionalData rows are created in
        // endElement once a position number and text are paired.
        if (qualifiedName.equals("DTSout_CU:AdditionalData")) {
            isAdditionalData = Boolean.valueOf(true);
        }
        // Pushes a positions row under whatever is on top; it stays current until the matching end
        // tag fills its currency digit code and pops it.
        if (qualifiedName.equals("DTSout_CU:DTSCurrencyPayment")) {
            isDTSCurrencyPayment = Boolean.valueOf(true);
            Collection<Instance> col = getCollection(currentInstance, "positions");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "positions").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, "" + col.size(), "sortIndex");
            currentInstance.store();
        }

        // Pushes a Dcc1DeliveryTerms row that receives the mapDeliveryTerms values.
        if (qualifiedName.equals("DTSout_CU:DeliveryTerms")) {
            isDeliveryTerms = Boolean.valueOf(true);
            Collection<Instance> col = getCollection(currentInstance, "Dcc1DeliveryTerms");
            currentInstance = Util.getAttributeType(currentInstance.getType(),
                    "Dcc1DeliveryTerms").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, "" + col.size(), "sortIndex");
            currentInstance.store();
        }

        // Only a flag: invoice document rows are built in endElement once their position number is
        // known.
        if (qualifiedName.equals("DTSout_CU:DTSInvoiceDocuments")) {
            isDTSInvoiceDocuments = Boolean.valueOf(true);
        }

    }


    /**
     * Maps a child element name inside the seller section to the dotted property path written on
     * the top instance. The keys also decide whether startElement opens a buffer.
     */
    private static Map<String, Clazz> mapSender = new HashMap<String, Clazz>();

    static {
        mapSender.put("cat_ru:ShortName", new Clazz("sender.name"));

        mapSender.put("cat_ru:OrganizationLanguage", new Clazz("senderOrgLanguageCode.alpha2"));
        mapSender.put("cat_ru:UNP", new Clazz("sender.code"));
        mapSender.put("cat_ru:PostalCode", new Clazz("sender.postalCode"));

        mapSender.put("cat_ru:CountryCode", new Clazz("senderOrgRegCountryCode.alpha2"));
        mapSender.put("cat_ru:CounryName", new Clazz("senderOrgRegCountryCode.short"));

        mapSender.put("cat_ru:Region", new Clazz("sender.region"));
        mapSender.put("cat_ru:City", new Clazz("sender.city"));
        mapSender.put("cat_ru:StreetHouse", new Clazz("sender.streetHouse"));
    }


    /**
     * Buyer section table; same keys as the seller one, written under recipient.
     */
    private static Map<String, Clazz> mapRecipient = new HashMap<String, Clazz>();

    static {
        mapRecipient.put("cat_ru:ShortName", new Clazz("recipient.name"));

        mapRecipient.put("cat_ru:OrganizationLanguage", new Clazz("recipientOrgLanguageCode.alpha2"));
        mapRecipient.put("cat_ru:UNP", new Clazz("recipient.code"));
        mapRecipient.put("cat_ru:PostalCode", new Clazz("recipient.postalCode"));

        mapRecipient.put("cat_ru:CountryCode", new Clazz("recipientOrgRegCountryCode.alpha2"));
        mapRecipient.put("cat_ru:CounryName", new Clazz("recipientOrgRegCountryCode.short"));

        mapRecipient.put("cat_ru:Region", new Clazz("recipient.region"));
        mapRecipient.put("cat_ru:City", new Clazz("recipient.city"));
        mapRecipient.put("cat_ru:StreetHouse", new Clazz("recipient.streetHouse"));
    }


    /**
     * Declarant section table with the same keys as the seller one.
     */
    private static Map<String, Clazz> mapDeclarant = new HashMap<String, Clazz>();

    static {
        mapDeclarant.put("cat_ru:ShortName", new Clazz("declarant.name"));

        mapDeclarant.put("cat_ru:OrganizationLanguage", new Clazz("declarantOrgLanguageCode.alpha2"));
        mapDeclarant.put("cat_ru:PostalCode", new Clazz("declarant.postalCode"));

        mapDeclarant.put("cat_ru:CountryCode", new Clazz("declarantOrgRegCountryCode.alpha2"));
        mapDeclarant.put("cat_ru:CounryName", new Clazz("declarantOrgRegCountryCode.short"));

        mapDeclarant.put("cat_ru:Region", new Clazz("declarant.region"));
        mapDeclarant.put("cat_ru:City", new Clazz("declarant.city"));
        mapDeclarant.put("cat_ru:StreetHouse", new Clazz("declarant.streetHouse"));
        mapDeclarant.put("cat_ru:UNP", new Clazz("declarant.code"));
    }

    /**
     * Filled person section. Dates use yyyy-MM-dd through Format.bDate; FilledDate writes
     * CurrencyDate and RegNumberDoc writes outNumber on the top instance.
     */
    private static Map<String, Clazz> mapFiller = new HashMap<String, Clazz>();

    static {
        mapFiller.put("cat_ru:PersonSurname", new Clazz("filler.surname"));
        mapFiller.put("cat_ru:PersonName", new Clazz("filler.name"));
        mapFiller.put("cat_ru:PersonMiddleName", new Clazz("filler.middleName"));
        mapFiller.put("cat_ru:PersonPost", new Clazz("filler.position"));
        mapFiller.put("cat_ru:IdentityCardName", new Clazz("fillerIdentityCard.name"));
        mapFiller.put("cat_ru:IdentityCardNumber", new Clazz("filler.number"));
        mapFiller.put("cat_ru:IdentityCardDate", new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
        mapFiller.put("cat_EDTS_cu:FilledDate", new Clazz("CurrencyDate", Date.class, "yyyy-MM-dd"));
        mapFiller.put("cat_EDTS_cu:RegNumberDoc", new Clazz("outNumber"));
    }

    /**
     * Delivery terms values, written on the Dcc1DeliveryTerms row pushed in startElement.
     */
    private static Map<String, Clazz> mapDeliveryTerms = new HashMap<String, Clazz>();

    static {
        mapDeliveryTerms.put("cat_ru:DeliveryPlace", new Clazz("DeliveryPlace"));
        mapDeliveryTerms.put("cat_ru:DeliveryTermsStringCode", new Clazz("deliveryTerms.code"));
        mapDeliveryTerms.put("cat_ru:DeliveryTermsRBCode", new Clazz("deliveryTermsRB.code"));
        mapDeliveryTerms.put("cat_ru:TransferPlace", new Clazz("TransferPlace"));
    }


    /**
     * Read only through containsKey in startElement. endElement builds invoice rows by hand, so
     * the targets here are never looked up, and PositionNumber can map to null while still opening
     * a buffer.
     */
    private static Map<String, Clazz> mapDTSInvoiceDocuments = new HashMap<String, Clazz>();

    static {
        mapDTSInvoiceDocuments.put("cat_ru:PrDocumentNumber", new Clazz("PrDocumentNumber"));
        mapDTSInvoiceDocuments.put("cat_ru:PrDocumentDate", new Clazz("PrDocumentDate", Date.class, "yyyy-MM-dd"));
        mapDTSInvoiceDocuments.put("cat_EDTS_cu:PresentedDocumentModeCode", new Clazz("PrDocumentModeCode.code"));
        mapDTSInvoiceDocuments.put("cat_EDTS_cu:PositionNumber", null);
    }

    /**
     * Goods-level values written on the current ware row; Short, Double and Date entries are
     * converted through Format.
     */
    private static Map<String, Clazz> mapCUGoods = new HashMap<String, Clazz>();

    static {
        mapCUGoods.put("DTSout_CU:GTDGoodsNumber", new Clazz("wareCargoNumber", Short.class));
        mapCUGoods.put("DTSout_CU:GoodsTNVEDCode", new Clazz("nomenclature.code"));
        mapCUGoods.put("DTSout_CU:NationalDeclaredCustomsCost", new Clazz("customsRubCost", Double.class));
        mapCUGoods.put("DTSout_CU:DollarDeclaredCustomsCost", new Clazz("customsContractCost", Double.class));
        mapCUGoods.put("DTSout_CU:CustomsCostDate", new Clazz("customsCostDate", Date.class, "yyyy-MM-dd"));
        mapCUGoods.put("cat_EDTS_cu:DealCurrencyAmount", new Clazz("invoiceCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:DealNationalAmount", new Clazz("contractCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:IndirectNationalPayment", new Clazz("indirectCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:BasisNationalAmount", new Clazz("totalRubCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:AgentBonus", new Clazz("commissionCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:PackageExpenses", new Clazz("containerCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:StoreCost", new Clazz("stuffCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:ProductionToolkitCost", new Clazz("equipmentCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:WorkingStockCost", new Clazz("spendCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:DesignPayment", new Clazz("engineerCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:IntellectualPropertyPayment", new Clazz("licenseCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:SellerIncome", new Clazz("resale", Double.class));
        mapCUGoods.put("cat_EDTS_cu:BorderTransportCharges", new Clazz("transportationCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:BorderPlace", new Clazz("deliveryPoint"));
        mapCUGoods.put("cat_EDTS_cu:LoadCharges", new Clazz("shipmentCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:InsuranceCharges", new Clazz("insuranceCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:TotalAdditionalSum", new Clazz("totalBCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:BuildingAmount", new Clazz("montageCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:UnionTransportCharge", new Clazz("deliveryRBCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:UnionTaxPayment", new Clazz("dutyCustomsCost", Double.class));
        mapCUGoods.put("cat_EDTS_cu:TotalDeductionAmount", new Clazz("totalVCost", Double.class));
    }

    /**
     * Keys only decide which AdditionalData children get a buffer; the values are assembled by
     * hand in endElement rather than read from this table.
     */
    private static Map<String, Clazz> mapAdditionalData = new HashMap<String, Clazz>();

    static {
        mapAdditionalData.put("cat_EDTS_cu:PositionNumber", new Clazz("PositionNumber", Integer.class));
        mapAdditionalData.put("cat_EDTS_cu:AdditionalInformation", new Clazz("AdditionalInformation"));
    }

    /**
     * Values of one currency payment row, written on the positions instance on top; CurrencyRate
     * becomes a Double and CurrencyQuantity an Integer.
     */
    private static Map<String, Clazz> mapDTSCurrencyPayment = new HashMap<String, Clazz>();

    static {
        mapDTSCurrencyPayment.put("cat_EDTS_cu:PositionsNumber", new Clazz("positionNumber"));
        mapDTSCurrencyPayment.put("cat_EDTS_cu:CurrencyAmount", new Clazz("currencySum", Double.class));
        mapDTSCurrencyPayment.put("cat_EDTS_cu:CurrencyCode", new Clazz("currency.alpha3"));
        mapDTSCurrencyPayment.put("cat_EDTS_cu:CurrencyRate", new Clazz("currencyExchange.currency", Double.class));
        mapDTSCurrencyPayment.put("cat_EDTS_cu:CurrencyQuantity", new Clazz("currencyRatio", Integer.class));
    }

    /**
     * All three parts target regNumber. They are separate Clazz objects so endElement can tell
     * them apart by identity and build the number piece by piece.
     */
    private static Map<String, Clazz> mapGTDNumber = new HashMap<String, Clazz>();

    static {
        mapGTDNumber.put("cat_ru:CustomsCode", new Clazz("regNumber"));
        mapGTDNumber.put("cat_ru:RegistrationDate", new Clazz("regNumber"));
        mapGTDNumber.put("cat_ru:GTDNumber", new Clazz("regNumber"));
    }


    /**
     * Root-level table, also the fallback in endElement when no section table matched. The four
     * description keys write Details onto the detail row pushed for that element; Column entries
     * become Boolean values through Format.
     */
    private static Map<String, Clazz> map = new HashMap<String, Clazz>();

    static {
        map.put("cat_ru:DocumentID", new Clazz("uniqueKey"));
        map.put("cat_ru:RefDocumentID", new Clazz("RefDocumentID"));
        map.put("DTSout_CU:CurrencyDate", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
        map.put("DTSout_CU:CurrencyRate", new Clazz("currencyExchangeUSD.currency", Double.class));
        map.put("cat_EDTS_cu:Column7A", new Clazz("question7a", Boolean.class));
        map.put("cat_EDTS_cu:Column7B", new Clazz("question7b", Boolean.class));
        map.put("cat_EDTS_cu:Column7C", new Clazz("question7c", Boolean.class));
        map.put("cat_EDTS_cu:Column8A", new Clazz("question8a", Boolean.class));
        map.put("cat_EDTS_cu:Column8B", new Clazz("question8b", Boolean.class));
        map.put("cat_EDTS_cu:Column9A", new Clazz("question9a", Boolean.class));
        map.put("cat_EDTS_cu:Column9B", new Clazz("question9b", Boolean.class));
        map.put("cat_EDTS_cu:Column9V", new Clazz("question9v", Boolean.class));
        map.put("cat_EDTS_cu:Column7CDescription", new Clazz("Details"));
        map.put("cat_EDTS_cu:limitationDescription", new Clazz("Details"));
        map.put("cat_EDTS_cu:PaymentDescription", new Clazz("Details"));
        map.put("cat_EDTS_cu:PaymentConditionDescription", new Clazz("Details"));
        map.put("cat_EDTS_cu:AdditionalInformation", new Clazz("dopInfo"));
    }


    /**
     * Runs in a fixed order: lower the flags of closing sections, choose a Clazz from the active
     * section table (a later if overrides an earlier one), handle hand-built rows and root-level
     * currency values, finish the root, record organization names, convert the buffered text onto
     * the top instance, and last store and pop rows whose elements close. Flags are lowered first,
     * so a section's own end tag is looked up in the outer tables.
     */
    public void endElement(String namespaceURI, String localName,
                           String qualifiedName) throws SAXException {

        Clazz clazz = null;

        if (qualifiedName.equals("DTSout_CU:DTSoutSeller")) {
            isSender = Boolean.valueOf(false);
        }
        if (qualifiedName.equals("DTSout_CU:DTSoutBuyer")) {
            isRecipient = Boolean.valueOf(false);
        }

        if (qualifiedName.equals("DTSout_CU:GTDNumber")) {
            isGTDNumber = Boolean.valueOf(false);
        }

        if (qualifiedName.equals("DTSout_CU:DTSCurrencyPayment")) {
            isDTSCurrencyPayment = Boolean.valueOf(false);
        }

        if (qualifiedName.equals("DTSout_CU:DTSoutDeclarant")) {
            isDeclarant = Boolean.valueOf(false);
        }
        if (qualifiedName.equals("DTSout_CU:DTSout_CUFilledPerson")) {
            isFiller = Boolean.valueOf(false);
        }

        if (qualifiedName.equals("DTSout_CU:DeliveryTerms")) {
            isDeliveryTerms = Boolean.valueOf(false);
        }

        if (qualifiedName.equals("DTSout_CU:DTSInvoiceDocuments")) {
            isDTSInvoiceDocuments = Boolean.valueOf(false);
        }

        if (isSender) {
            clazz = mapSender.get(qualifiedName);
        }

        if (isRecipient) {
            clazz = mapRecipient.get(qualifiedName);
        }

        if (isDeclarant) {
            clazz = mapDeclarant.get(qualifiedName);
        }

        if (isGTDNumber) {
            clazz = mapGTDNumber.get(qualifiedName);
        }

        if (isFiller) {
            clazz = mapFiller.get(qualifiedName);
        }

        if (isDeliveryTerms) {
            clazz = mapDeliveryTerms.get(qualifiedName);
        }
        // Invoice document children are collected into fields instead of being mapped. The
        // position number decides the target collection: 4, 5 and 6 pick Dcc1InvoiceDocuments,
        // Dcc1InvoiceDocuments1 and Dcc1InvoiceDocuments2. Any other value writes nothing and
        // leaves the fields to be overwritten by the next document.
        if (isDTSInvoiceDocuments) {
            clazz = null;
            if (qualifiedName.equals("cat_ru:PrDocumentNumber")) {
                prDocumentNumber = curBuf.toString();
            } else if (qualifiedName.equals("cat_ru:PrDocumentDate")) {
                prDocumentDate = curBuf.toString();
            } else if (qualifiedName.equals("cat_EDTS_cu:PresentedDocumentModeCode")) {
                prDocumentModeCode = curBuf.toString();
            } else if (qualifiedName.equals("cat_EDTS_cu:PositionNumber")) {
                prPositionNumber = curBuf.toString();
            }
            // Dropping the buffer after each child means text between children is ignored until
            // the next mapped start tag opens a new one.
            curBuf = null;
            // A row is written as soon as the position number is known, with whatever number, date
            // and mode code arrived before it; the row is pushed, filled, stored and popped at
            // once so the parent is on top again.
            if ("4".equals(prPositionNumber)) {
                Collection<Instance> col = getCollection(currentInstance, "Dcc1InvoiceDocuments");
                currentInstance = Util.getAttributeType(currentInstance.getType(), "Dcc1InvoiceDocuments").newInstance();
                nodes.add(currentInstance);
                col.add(currentInstance);
                set(Short.class, col.size() + "", "sortIndex");
                currentInstance.store();
                set(prDocumentNumber, "PrDocumentNumber");
                set(Date.class, prDocumentDate, "PrDocumentDate", "yyyy-MM-dd");
                set(prDocumentModeCode, "PrDocumentModeCode.code");
                prDocumentNumber = null;
                prDocumentDate = null;
                prDocumentModeCode = null;
                prPositionNumber = null;
                currentInstance.store();
                removeLast();
            } else if ("5".equals(prPositionNumber)) {
                Collection<Instance> col = getCollection(currentInstance, "Dcc1InvoiceDocuments1");
                currentInstance = Util.getAttributeType(currentInstance.getType(), "Dcc1InvoiceDocuments1").newInstance();
                nodes.add(currentInstance);
                col.add(currentInstance);
                set(Short.class, col.size() + "", "sortIndex");
                currentInstance.store();
                set(prDocumentNumber, "PrDocumentNumber");
                set(Date.class, prDocumentDate, "PrDocumentDate", "yyyy-MM-dd");
                set(prDocumentModeCode, "PrDocumentModeCode.code");
                prDocumentNumber = null;
                prDocumentDate = null;
                prDocumentModeCode = null;
                prPositionNumber = null;
                currentInstance.store();
                removeLast();
            } else if ("6".equals(prPositionNumber)) {
                Collection<Instance> col = getCollection(currentInstance, "Dcc1InvoiceDocuments2");
                currentInstance = Util.getAttributeType(currentInstance.getType(), "Dcc1InvoiceDocuments2").newInstance();
                nodes.add(currentInstance);
                col.add(currentInstance);
                set(Short.class, col.size() + "", "sortIndex");
                currentInstance.store();
                set(prDocumentNumber, "PrDocumentNumber");
                set(Date.class, prDocumentDate, "PrDocumentDate", "yyyy-MM-dd");
                set(prDocumentModeCode, "PrDocumentModeCode.code");
                prDocumentNumber = null;
                prDocumentDate = null;
                prDocumentModeCode = null;
                prPositionNumber = null;
                currentInstance.store();
                removeLast();
            }
        }
        if (isCUGoods) {
            if (isAdditionalData) {
                clazz = null;
                if (qualifiedName.equals("cat_EDTS_cu:PositionNumber")) {
                    positionNumber = curBuf.toString();
                } else if (qualifiedName.equals("cat_EDTS_cu:AdditionalInformation")) {
                    additionalInformation = curBuf.toString();
                }
                // The position number and its text are kept until both have arrived, in either
                // order. "11б" goes to Dcc1DopInfo and any other position to Dcc1AdditionalInf.
                // Both fields are cleared once a row is written, and the new row is popped at
                // once.
                if (("11б".equals(positionNumber)) && (additionalInformation != null)) {
                    Collection<Instance> col = getCollection(currentInstance, "Dcc1DopInfo");
                    currentInstance = Util.getAttributeType(currentInstance.getType(), "Dcc1DopInfo").newInstance();
                    nodes.add(currentInstance);
                    col.add(currentInstance);
                    set(Short.class, col.size() + "", "sortIndex");
                    currentInstance.store();
                    set(additionalInformation, "description");
                    positionNumber = null;
                    additionalInformation = null;
                    currentInstance.store();
                    removeLast();
                } else if ((positionNumber != null) && (additionalInformation != null)) {
                    Collection<Instance> col = getCollection(currentInstance, "Dcc1AdditionalInf");
                    currentInstance = Util.getAttributeType(currentInstance.getType(), "Dcc1AdditionalInf").newInstance();
                    nodes.add(currentInstance);
                    col.add(currentInstance);
                    set(Short.class, col.size() + "", "sortIndex");
                    currentInstance.store();
                    set(Integer.class, positionNumber, "PositionNumber");
                    set(additionalInformation, "AdditionalInformation");
                    positionNumber = null;
                    additionalInformation = null;
                    currentInstance.store();
                    removeLast();
                } else if ("ТАМОЖЕННАЯ СТОИМОСТЬ ТОВАРОВ РАВНА ЦЕНЕ, ФАКТИЧЕСКИ УПЛАЧЕННОЙ ИЛИ ПОДЛЕЖАЩЕЙ УПЛАТЕ"
                        .equals(additionalInformation) && (additionalInformation != null)) {
                    isCUGoods = Boolean.valueOf(false);
                    Instance declaration = (Instance) Util.get(currentInstance, "declaration");
                    Util.set(declaration, additionalInformation, "dopInfo");
                    Collection<Instance> col = getCollection(declaration, "wares");
                    Iterator<Instance> it = col.iterator();
                    // The loop compares by identity, so only this exact ware object is removed
                    // even if another ware holds equal values.
                    while (it.hasNext()) {
                        Instance instance = it.next();
                        if (instance == currentInstance) {
                            it.remove();
                        }
                    }
                    removeLast();
                }

            } else if (isDTSCurrencyPayment) {
                clazz = mapDTSCurrencyPayment.get(qualifiedName);
            } else {
                // Goods-level currency values belong to the root, not the ware: each is written to
                // nodes.get(0) and stored there at once. Empty text is skipped for each of them
                // except DealCurrencyCode, which is written even when blank.
                if (qualifiedName.equals("cat_EDTS_cu:DealCurrencyCode")) {
                    currencyCode = curBuf.toString();
                    Util.set(nodes.get(0), currencyCode, "DealCurrencyCode.alpha3");
                    currencyCode = null;
                    nodes.get(0).store();
                }

                if (qualifiedName.equals("cat_EDTS_cu:DealCurrencyRate")) {
                    if (curBuf != null && !"".equals(curBuf.toString())) {
                        dealCurrencyRate = Double.parseDouble(curBuf.toString());
                        Util.set(nodes.get(0), dealCurrencyRate, "DealCurrencyRate.currency");
                        dealCurrencyRate = null;
                        nodes.get(0).store();
                    }
                }

                if (qualifiedName.equals("cat_EDTS_cu:CurrencyQuantity")) {
                    if (curBuf != null && !"".equals(curBuf.toString())) {
                        dealCurrencyQuantity = Integer.parseInt(curBuf.toString());
                        Util.set(nodes.get(0), dealCurrencyQuantity, "DealCurrencyQuantity");
                        dealCurrencyQuantity = null;
                        nodes.get(0).store();
                    }
                }

                if (qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyQuantity")) {
                    if (curBuf != null && !"".equals(curBuf.toString())) {
                        indirectCurrencyQuantity = Integer.parseInt(curBuf.toString());
                        Util.set(nodes.get(0), indirectCurrencyQuantity, "IndirectCurrencyQuantity");
                        indirectCurrencyQuantity = null;
                        nodes.get(0).store();
                    }
                }

                if (qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyCode")) {
                    if (curBuf != null && !"".equals(curBuf.toString())) {
                        indirectCurrencyCode = curBuf.toString();
                        Util.set(nodes.get(0), indirectCurrencyCode, "IndirectCurrencyCode.alpha3");
                        indirectCurrencyCode = null;
                        nodes.get(0).store();
                    }
                }

                if (qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyRate")) {
                    if (curBuf != null && !"".equals(curBuf.toString())) {
                        indirectCurrencyRate = Double.parseDouble(curBuf.toString());
                        Util.set(nodes.get(0), indirectCurrencyRate, "IndirectCurrencyRate.currency");
                        indirectCurrencyRate = null;
                        nodes.get(0).store();
                    }
                }

                // Writes the same DealCurrencyRate.currency path as DealCurrencyRate, so whichever
                // of the two ends later in the document decides the stored rate.
                if (qualifiedName.equals("cat_EDTS_cu:CurrencyRate")) {
                    if (curBuf != null && !"".equals(curBuf.toString())) {
                        currencyRate = Double.parseDouble(curBuf.toString());
                        Util.set(nodes.get(0), currencyRate, "DealCurrencyRate.currency");
                        currencyRate = null;
                        nodes.get(0).store();
                    }
                }

                // Remaining goods values come from mapCUGoods and are written on the ware by the
                // conversion step below.
                clazz = mapCUGoods.get(qualifiedName);
            }
        }

        // Lowered only after the goods branch has run, so AdditionalData's own end tag still
        // passes through the pairing checks above.
        if (qualifiedName.equals("DTSout_CU:AdditionalData")) {
            isAdditionalData = Boolean.valueOf(false);
        }

        // Normal close of a goods block: the ware is stored and popped and the buffer dropped,
        // which also keeps the later curBuf check for the same tag from running.
        if ((qualifiedName.equals("DTSout_CU:DTSout_CUGoodsCustomsCost")) &&
                (isCUGoods)) {
            isCUGoods = Boolean.valueOf(false);
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // Closing the root applies buffered names and derived codes. sender.name goes to
        // nodes.get(0), while recipient and declarant names go to currentInstance, which is the
        // root again only if every pushed row has been popped. The digit-code lookups read alpha
        // codes already written and fill the matching code paths.
        if (qualifiedName.equals("DTSout_CU:DTSout_CU")) {
            if (cat_ru_OrganizationName.get("sender.name") != null)
                Util.set(nodes.get(0), cat_ru_OrganizationName.get("sender.name"), "sender.name");
            if (cat_ru_OrganizationName.get("recipient.name") != null)
                Util.set(currentInstance, cat_ru_OrganizationName.get("recipient.name"), "recipient.name");
            if (cat_ru_OrganizationName.get("declarant.name") != null)
                Util.set(currentInstance, cat_ru_OrganizationName.get("declarant.name"), "declarant.name");
            setCurrencyDigitCode("DealCurrencyCode");
            setCurrencyDigitCode("IndirectCurrencyCode");
            setCountryDigitCode("senderOrgRegCountryCode");
            setCountryDigitCode("recipientOrgRegCountryCode");
            setCountryDigitCode("declarantOrgRegCountryCode");
            currentInstance.store();
        }

        // Names are only recorded here and written when the root closes, so OrganizationName wins
        // over ShortName for the same path.
        if (isSender && "cat_ru:OrganizationName".equals(qualifiedName)) {
            cat_ru_OrganizationName.put("sender.name", curBuf.toString());
        }
        if (isRecipient && "cat_ru:OrganizationName".equals(qualifiedName)) {
            cat_ru_OrganizationName.put("recipient.name", curBuf.toString());
        }
        if (isDeclarant && "cat_ru:OrganizationName".equals(qualifiedName)) {
            cat_ru_OrganizationName.put("declarant.name", curBuf.toString());
        }

        // Falls back to the root table, so root-level keys are still written inside a section
        // whose table has no entry for them.
        if (clazz == null) {
            clazz = map.get(qualifiedName);
        }
        if (clazz != null) {
            // Time-of-day values are merged into a date already on the instance; if the text is
            // empty or no date is set, the property is left unchanged.
            if (clazz instanceof TimeClass) {
                if (curBuf.toString().length() != 0 && Util.get(currentInstance, clazz.id) != null) {
                    TimeClass tc = (TimeClass) clazz;
                    Date date = TimeClass.parse((Date) Util.get(currentInstance, clazz.id),curBuf.toString());
                    Util.set(currentInstance, date, clazz.id);
                }
            } else if (clazz.clazz.getName().equals(String.class.getName())) {

                // Identity comparison against the three regNumber entries. Each part goes through
                // setAdd, so for customs code C, a registration date and number N the result is
                // C/ddMMyy/N, built in the order the elements arrive.
                if (clazz == mapGTDNumber.get("cat_ru:CustomsCode")) {
                    setAdd(curBuf.toString() + "/", clazz.id);

                } else if (clazz == mapGTDNumber.get("cat_ru:RegistrationDate")) {
                    // yyyy-MM-dd becomes ddMMyy/ in the registration number
                    String date = curBuf.toString();
                    // Takes characters 8-9, 5-6 and 2-3 of the text; input shorter than ten
                    // characters makes substring throw StringIndexOutOfBoundsException.
                    String newdate = date.substring(8, 10) + date.substring(5, 7) + date.substring(2, 4) + "/";
                    setAdd(newdate, clazz.id);

                } else if (clazz == mapGTDNumber.get("cat_ru:GTDNumber")) {
                    setAdd(curBuf.toString(), clazz.id);

                } else {
                    set(curBuf.toString(), clazz.id);
                }

            } else if (clazz.pattern != null) {
                set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
            } else {
                set(clazz.clazz, curBuf.toString(), clazz.id);
            }
            // Dropping the buffer after each write keeps later text from being appended until
            // another mapped start tag opens a buffer.
            curBuf = null;
        }
        // Reached for a goods end tag only if the isCUGoods close above did not run and a buffer
        // is still open; it strips underscores from rBCargoKind, then stores and pops the top
        // instance.
        if ((qualifiedName.equals("DTSout_CU:DTSout_CUGoodsCustomsCost")) &&
                (curBuf != null)) {
            curBuf = null;
            if (Util.get(currentInstance, "rBCargoKind") != null) {
                String s = (String) Util.get(currentInstance, "rBCargoKind");
                s = s.replace("_", "");
                Util.set(currentInstance, s, "rBCargoKind");
            }
            currentInstance.store();
            removeLast();

        }
        // AdditionalData pushed no row, so the top instance is only stored, not popped.
        if (qualifiedName.equals("DTSout_CU:AdditionalData")) {
            curBuf = null;
            currentInstance.store();
        }

        // The currency digit code must be filled before the pop, because setCurrencyDigitCode
        // works on currentInstance, which is still the positions row.
        if (qualifiedName.equals("DTSout_CU:DTSCurrencyPayment")) {
            setCurrencyDigitCode("currency");
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // Closes the Dcc1DeliveryTerms row pushed at the start tag.
        if (qualifiedName.equals("DTSout_CU:DeliveryTerms")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        // Detail rows are popped only here, after the conversion step above has written Details
        // onto them.
        if (qualifiedName.equals("cat_EDTS_cu:Column7CDescription")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        if (qualifiedName.equals("cat_EDTS_cu:limitationDescription")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        if (qualifiedName.equals("cat_EDTS_cu:PaymentDescription")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }

        if (qualifiedName.equals("cat_EDTS_cu:PaymentConditionDescription")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }
    }

    /**
     * Target of one element: id is the dotted property path on the top instance, clazz the type
     * the text is converted to (String unless given), and pattern the date format passed to
     * Format.bDate when present.
     */
    protected static class Clazz {
        String id;
        Class clazz = String.class;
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
     * Marks a value that is a time of day, to be merged with a date already stored on the
     * instance.
     */
    private static class TimeClass extends Clazz {

        TimeClass(String id) {
            super(id);
        }

        /**
         * Takes the time fields from XMLUtil.parseTime and replaces year, month and day with those
         * of date, so the result is that day at the parsed time.
         */
        static Date parse(Date date, String time) {
            Calendar cal = XMLUtil.parseTime(time);
            Calendar tmp = Calendar.getInstance();
            tmp.setTime(date);
            cal.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp
                    .get(Calendar.DAY_OF_MONTH));
            return cal.getTime();
        }

    }

    /**
     * SAX may deliver one text node in several chunks; appending each keeps the whole value. Text
     * arriving while no buffer is open is dropped.
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (this.curBuf == null) return;
        curBuf.append(ch, start, length);

    }

    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
    }

    public void processingInstruction(String target, String data)
            throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * Writes text unchanged on the top instance.
     */
    private void set(String obj, String id) {
        Util.set(currentInstance, obj, id);
    }

    /**
     * Appends obj to the current value at id, or starts with obj when none is set, and passes the
     * result through Util.truncate for that property before writing it.
     */
    protected void setAdd(String obj, String id) {
        String s = Util.get(currentInstance, id) == null ? obj : Util.get(currentInstance, id) + obj;
        Util.set(currentInstance, Util.truncate(currentInstance, s, id), id);
    }

    /**
     * Converts the text into clazz through Format.b before writing it on the top instance.
     */
    protected void set(Class clazz, String obj, String id) {
        Util.set(currentInstance, Format.b(clazz, obj), id);
    }

    /**
     * Date variant: the text is parsed with pattern through Format.bDate, so the result depends
     * only on the pattern, not on clazz.
     */
    private void set(Class clazz, String obj, String id, String pattern) {
        Util.set(currentInstance, Format.bDate(obj, pattern), id);
    }


    /**
     * Returns the value stored under name on instance with an unchecked cast; a value that is not
     * a Collection fails here with ClassCastException.
     */
    public Collection<Instance> getCollection(Instance instance, String name) {
        return (Collection<Instance>) Util.get(instance, name);
    }

    /**
     * Pops the top row and makes the one below current. Popping the root leaves currentInstance
     * null, and on an empty stack it only sets null.
     */
    private void removeLast() {
        if (nodes.size() > 0) {
            nodes.remove(nodes.size() - 1);
        }
        if (nodes.size() > 0) {
            currentInstance = nodes.get(nodes.size() - 1);
        } else
            currentInstance = null;
    }

    /**
     * After a parse in which every push was matched by a pop, this is the root instance given to
     * the constructor.
     */
    public Instance getInstance() {
        return currentInstance;
    }

    /**
     * Classifier lookup: an example instance carries the known code plus today's date as onDate
     * and offDate and is filtered through the OnOff rule. The short name is written only when
     * exactly one entry matches; none or several leave the property unchanged.
     */
    private void setUnitAddShort(String prop) {
        Type type = this.ctx.getTypeFactory().getType("UnitClassifier");
        Instance ex = type.newInstance();
        String code = (String) Util.get(this.currentInstance, prop + ".code");
        Util.set(ex, code, "code");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff",
                ex).getInstances();
        if (col.size() == 1) {
            String alpha = (String) Util.get(col.iterator().next(), "short");
            Util.set(this.currentInstance, alpha, (prop + ".short"));
        }
    }

    /**
     * Country code to alpha2 through CountryTSClassifier, with the same single-match rule.
     */
    private void setCountryAlphaCode(String prop) {
        Type type = this.ctx.getTypeFactory().getType("CountryTSClassifier");
        Instance ex = type.newInstance();

        String code = (String) Util.get(this.currentInstance, prop + ".code");

        Util.set(ex, code, "code");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff",
                ex).getInstances();
        if (col.size() == 1) {
            String alpha2 = (String) Util.get(col.iterator().next(), "alpha2");
            Util.set(this.currentInstance, alpha2, (prop + ".alpha2"));
        }
    }

    /**
     * Country alpha2 to code, same single-match rule; called at the root's close for the seller,
     * buyer and declarant countries.
     */
    private void setCountryDigitCode(String prop) {
        Type type = this.ctx.getTypeFactory().getType("CountryTSClassifier");
        Instance ex = type.newInstance();

        String alpha2 = (String) Util.get(this.currentInstance, prop + ".alpha2");

        Util.set(ex, alpha2, "alpha2");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff",
                ex).getInstances();
        if (col.size() == 1) {
            String code = (String) Util.get(col.iterator().next(), "code");
            Util.set(this.currentInstance, code, (prop + ".code"));
        }
    }


    /**
     * Currency alpha3 to numeric code through CurrencyClassifier, same single-match rule; used for
     * the deal and indirect currencies on the root and for each payment row before it is popped.
     */
    private void setCurrencyDigitCode(String prop) {
        Type type = this.ctx.getTypeFactory().getType("CurrencyClassifier");
        Instance ex = type.newInstance();

        String alpha2 = (String) Util.get(this.currentInstance, prop + ".alpha3");

        Util.set(ex, alpha2, "alpha3");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff",
                ex).getInstances();
        if (col.size() == 1) {
            String code = (String) Util.get(col.iterator().next(), "code");
            Util.set(this.currentInstance, code, (prop + ".code"));
        }

    }

}
