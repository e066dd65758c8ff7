/*
 * Builds a customs declaration object graph from a SAX stream of a statistical declaration
 * document by writing element text into attributes of configurator instances. startElement tracks
 * which section the parser is in and opens a text buffer for elements that section maps.
 * characters fills the buffer, and endElement looks up the target attribute path, converts the
 * text and writes it to the instance on top of a node stack. Goods and presented-document elements
 * push a child instance on their start tag. Their end tag fills numeric codes from classifier
 * tables, stores the child and pops back to the parent. Each ware also gets an excise flag derived
 * from a SQL query over payment and sub-nomenclature tables.
 */
package com.torvaren.customs.activity.imports.xml.st;

import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.converter.xml.XMLUtil;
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

public class Handler implements ContentHandler {
    private final static Logger log = Logger.getLogger(Handler.class);

    /**
     * Holds the text of the element being captured. It is null between captured elements so
     * characters() drops stray text, and a mapped start tag replaces it with a fresh buffer.
     */
    private StringBuffer curBuf = new StringBuffer();
    /**
     * This is the instance endElement writes into: the declaration, a ware or a presented
     * document. It is kept equal to the top of nodes.
     */
    private Instance currentInstance;
    /**
     * Keeps the root declaration so presented-document data can be copied to it while
     * currentInstance points to a child.
     */
    private Instance decl;
    /**
     * Stack of open instances. The constructor pushes the declaration, goods and
     * presented-document start tags push children, and removeLast pops them.
     */
    private List<Instance> nodes = new ArrayList<Instance>();
    /**
     * Section flags are raised by a group's start tag and cleared by its end tag. They decide
     * which element map startElement and endElement consult.
     */
    private Boolean isExporter_Importer = false;
    private Boolean isExporter_Importer_Branch = false;
    private Boolean isKontragent = false;
    private Boolean isDealCode = false;
    private Boolean isTotalInvoiceAmountCurrency = false;
    private Boolean isFiller = false;
    private Boolean isContractRepresDecl = false;
    private Boolean isCustomsRepresCertificate = false;
    private Boolean isFillerAuthoritesDocument = false;
    private Boolean isCUGoods = false;
    private Boolean isCUPrecedingDocument = false;
    private Boolean isCUPresentedDocument = false;
    /**
     * Raised on the correction reason start tag, which opens its own buffer because that element
     * appears in no map.
     */
    private Boolean isCorrectionReasonCode = false;
    /**
     * Both per-ware counters are reset to zero at each stat:Stat_CUGoods start.
     */
    private Short GoodsDescriptionCount = 0;
    private Short SupplementaryGoodsQuantityCount = 0;
    /**
     * Holds the size of the wares collection after the latest goods start. It is 1 while the first
     * ware is open, which the mode-code check in endElement relies on.
     */
    private Integer goodsQuantity = 0;
    /**
     * Holds the last stat:PresentedDocumentModeCode text read inside a presented document.
     */
    private String currentModeCode = new String();
    private Context ctx;
    /**
     * Records the raw name texts of the exporter/importer and filled-person sections under their
     * target path strings, for example "sender.name". The normal attribute write happens
     * independently.
     */
    Map<String, String> stat_OrganizationName= new HashMap<String, String>();


    /**
     * Describes the target of one XML element. id is a dotted attribute path on the current
     * instance, clazz is the value type (String unless given), and pattern is the date format used
     * for Date values.
     */
    private static class Clazz {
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
     * Marks elements whose text is a time of day, to be merged into a Date already stored at the
     * same path.
     */
    private static class TimeClass extends Clazz {
        TimeClass(String id) {
            super(id);
        }

        /**
         * Takes the time fields from the Calendar returned by XMLUtil.parseTime(time) and
         * overwrites its year, month and day with those of date. The result is the calendar day of
         * date combined with the parsed time.
         */
        static Date parse(Date date, String time) {
            Calendar cal = XMLUtil.parseTime(time);
            Calendar tmp = Calendar.getInstance();
            tmp.setTime(date);
            cal.set(tmp.get(Calendar.YEAR), (tmp.get(Calendar.MONTH)), tmp.get(Calendar.DAY_OF_MONTH));
            return cal.getTime();
        }
    }

    /**
     * Pushes and stores the declaration first so it stays at the bottom of the stack that every
     * pop returns to. It also defaults declarationDate to the current date; a stat:ExecutionDate
     * inside the filled-person section later overwrites it.
     */
    public Handler (Context ctx, Instance instance){
        this.decl = instance;
        this.currentInstance = instance;
        nodes.add(currentInstance);
        currentInstance.store();
        this.ctx = ctx;
        Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
    }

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
    public void startPrefixMapping(String s, String s1) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String s) throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
        // The buffer check runs before this element's own flag is raised, so a group's opening tag
        // is tested against the outer section and never starts a buffer for itself. The first true
        // flag in this chain decides which map is used. Inside the filler and goods sections, the
        // nested document flags take precedence over the section's own map.
        if (isExporter_Importer) {
            if (mapExporter_Importer.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else if (isExporter_Importer_Branch) {
            if (mapExporter_Importer_Branch.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else if (isKontragent) {
            if (mapKontragent.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else if (isDealCode) {
            if (mapDealCode.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else if (isTotalInvoiceAmountCurrency) {
            if (mapTotalInvoiceAmountCurrency.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else if (isCUPrecedingDocument) {
            if (mapCUPrecedingDocument.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else if (isFiller) {
            if (isContractRepresDecl) {
                if (mapContractRepresDecl.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else if (isCustomsRepresCertificate) {
                if (mapCustomsRepresCertificate.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else if (isFillerAuthoritesDocument) {
                if (mapFillerAuthoritesDocument.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else if (mapFiller.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else if (isCUGoods) {
            if (isCUPresentedDocument) {
                if (mapCUPresentedDocument.containsKey(qualifiedName)) {
                    curBuf = new StringBuffer();
                }
            } else if (mapCUGoods.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        } else {
            // Outside every section, only header elements from map are captured.
            if (map.containsKey(qualifiedName)) {
                curBuf = new StringBuffer();
            }
        }
        if (qualifiedName.equals("stat:Exporter_Importer")) {
            isExporter_Importer = true;
        }
        if (qualifiedName.equals("stat:Exporter_Importer_branch")) {
            isExporter_Importer_Branch = true;
        }
        if (qualifiedName.equals("stat:Kontragent")) {
            isKontragent = true;
        }
        if (qualifiedName.equals("stat:DealCode")) {
            isDealCode = true;
        }
        if (qualifiedName.equals("stat:TotalInvoiceAmountCurrency")) {
            isTotalInvoiceAmountCurrency = true;
        }
        if (qualifiedName.equals("stat:CUFilledPerson")) {
            isFiller = true;
        }
        // The three nested filler flags are raised only while already inside stat:CUFilledPerson.
        // Outside it, elements with these names change nothing.
        if (isFiller && qualifiedName.equals("stat:ContractRepresDecl")) {
            isContractRepresDecl = true;
        }
        if (isFiller && qualifiedName.equals("stat:CustomsRepresCertificate")) {
            isCustomsRepresCertificate = true;
        }
        if (isFiller && qualifiedName.equals("stat:AuthoritesDocument")) {
            isFillerAuthoritesDocument = true;
        }
        if (qualifiedName.equals("stat:PrecedingDocumentNumber")) {
            isCUPrecedingDocument = true;
        }
        // This element is in no map, so its buffer is opened here directly. endElement routes the
        // text to correctionBase or cancellationBase depending on CorrectionKind.
        if (qualifiedName.equals("stat:CorrectionReasonCode")){
        	 isCorrectionReasonCode = true;
             curBuf = new StringBuffer();
        }

        // Starts a new ware. The counters are reset, and a fresh element is created from the
        // declared type of the wares attribute, appended to the current instance's wares
        // collection and pushed. Its wareIndex is the collection size after the append, so the
        // first ware gets 1 and the second 2. A later stat:GoodsNumeric overwrites that index.
        if (qualifiedName.equals("stat:Stat_CUGoods")) {
            isCUGoods = true;
            SupplementaryGoodsQuantityCount = 0;
            GoodsDescriptionCount = 0;
            Collection<Instance> col = getCollection(currentInstance, "wares");
            currentInstance = Util.getAttributeType(currentInstance.getType(), "wares").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            goodsQuantity = col.size();
            set(Short.class, "" + goodsQuantity, "wareIndex");
            // The child is stored right after creation and stored again when stat:Stat_CUGoods
            // closes.
            currentInstance.store();
        }

        // currentInstance is normally the open ware at this point. A DTPresentedDocument child is
        // appended to it, pushed and numbered with sortIndex equal to the collection size, so the
        // third document of a ware gets 3.
        if (qualifiedName.equals("stat:PresentedDocuments")) {
            isCUPresentedDocument = true;
            Collection<Instance> col = getCollection(currentInstance, "DTPresentedDocument");
            currentInstance = Util.getAttributeType(currentInstance.getType(), "DTPresentedDocument").newInstance();
            nodes.add(currentInstance);
            col.add(currentInstance);
            set(Short.class, col.size()+"", "sortIndex");
            currentInstance.store();
        }
    }

    /**
     * Each section has a map from qualified element name to target. The same name goes to
     * different paths per section: stat:ShortName becomes sender.name, imexBranch.name,
     * kontragent.name or declarant.name.
     */
    private static Map<String, Clazz> mapCUPrecedingDocument;
    private static Map<String, Clazz> mapExporter_Importer;
    private static Map<String, Clazz> mapExporter_Importer_Branch;
    private static Map<String, Clazz> mapKontragent;
    private static Map<String, Clazz> mapDealCode;
    private static Map<String, Clazz> mapTotalInvoiceAmountCurrency;
    private static Map<String, Clazz> mapFiller;
    private static Map<String, Clazz> mapFillerAuthoritesDocument;
    private static Map<String, Clazz> mapCustomsRepresCertificate;
    private static Map<String, Clazz> mapContractRepresDecl;
    private static Map<String, Clazz> mapCUGoods;
    private static Map<String, Clazz> mapCUPresentedDocument;
    private static Map<String, Clazz> map;

    static {
        // All three elements target CorrectionRegNum, and endElement appends them instead of
        // overwriting. The result reads customs code, "/", the registration date as ddMMyy, "/",
        // then the declaration number, in document order.
        mapCUPrecedingDocument = new HashMap<String, Clazz>();
        mapCUPrecedingDocument.put("cat_ru:CustomsCode", new Clazz("CorrectionRegNum"));    
        mapCUPrecedingDocument.put("cat_ru:RegistrationDate" , new Clazz("CorrectionRegNum"));
        mapCUPrecedingDocument.put("cat_ru:GTDNumber" , new Clazz("CorrectionRegNum"));
        
        mapExporter_Importer = new HashMap<String, Clazz>();
        mapExporter_Importer.put("stat:ShortName", new Clazz("sender.name"));
        mapExporter_Importer.put("stat:NamePerson", new Clazz("sender.fioFL"));
        mapExporter_Importer.put("stat:UNP", new Clazz("sender.code"));
        mapExporter_Importer.put("cat_ru:PostalCode", new Clazz("sender.postalCode"));
        mapExporter_Importer.put("cat_ru:CountryCode", new Clazz("senderOrgRegCountryCode.alpha2"));
        mapExporter_Importer.put("cat_ru:CountryName", new Clazz("senderOrgRegCountryCode.short"));
        mapExporter_Importer.put("cat_ru:Region", new Clazz("sender.region"));
        mapExporter_Importer.put("cat_ru:City", new Clazz("sender.city"));
        mapExporter_Importer.put("cat_ru:StreetHouse", new Clazz("sender.streetHouse"));
        mapExporter_Importer.put("stat:Phone", new Clazz("sender.phone"));
        mapExporter_Importer.put("stat:CustomsCodeReg", new Clazz("senderCustomsOffice.code"));

        mapExporter_Importer_Branch = new HashMap<String, Clazz>();
        mapExporter_Importer_Branch.put("stat:ShortName", new Clazz("imexBranch.name"));
        mapExporter_Importer_Branch.put("stat:UNP", new Clazz("imexBranch.code"));
        mapExporter_Importer_Branch.put("cat_ru:PostalCode", new Clazz("imexBranch.postalCode"));
        mapExporter_Importer_Branch.put("cat_ru:CountryCode", new Clazz("imexOrgBranchCountry.alpha2"));
        mapExporter_Importer_Branch.put("cat_ru:CountryName", new Clazz("imexOrgBranchCountry.short"));
        mapExporter_Importer_Branch.put("cat_ru:Region", new Clazz("imexBranch.region"));
        mapExporter_Importer_Branch.put("cat_ru:City", new Clazz("imexBranch.city"));
        mapExporter_Importer_Branch.put("cat_ru:StreetHouse", new Clazz("imexBranch.streetHouse"));

        mapKontragent = new HashMap<String, Clazz>();
        mapKontragent.put("stat:ShortName", new Clazz("kontragent.name"));
        mapKontragent.put("stat:NamePerson", new Clazz("kontragentFioFL"));
        mapKontragent.put("stat:INN", new Clazz("kontragent.uniqueNumber"));
        mapKontragent.put("cat_ru:PostalCode", new Clazz("kontragent.postalCode"));
        mapKontragent.put("cat_ru:CountryCode", new Clazz("kontragentCountry.alpha2"));
        mapKontragent.put("cat_ru:CountryName", new Clazz("kontragentCountry.short"));
        mapKontragent.put("cat_ru:Region", new Clazz("kontragent.region"));
        mapKontragent.put("cat_ru:City", new Clazz("kontragent.city"));
        mapKontragent.put("cat_ru:StreetHouse", new Clazz("kontragent.streetHouse"));
        mapKontragent.put("stat:Phone", new Clazz("kontragent.phone"));

        mapDealCode = new HashMap<String, Clazz>();
        mapDealCode.put("stat:DealNatureCode", new Clazz("dealOperation.code"));
        mapDealCode.put("stat:DealFeatureCode", new Clazz("DealFeature.code"));
        mapDealCode.put("stat:DeliveryTermsRBCode", new Clazz("deliveryTermsRB.code"));

        mapTotalInvoiceAmountCurrency = new HashMap<String, Clazz>();
        mapTotalInvoiceAmountCurrency.put("stat:ContractCurrencyCode", new Clazz("currency.alpha3"));
        // Entries with a non-String class are converted through Format.b before being written.
        mapTotalInvoiceAmountCurrency.put("stat:TotalInvoiceAmount", new Clazz("totalCost", Double.class));

        mapFiller = new HashMap<String, Clazz>();
        mapFiller.put("cat_ru:PersonSurname", new Clazz("filler.surname"));
        mapFiller.put("cat_ru:PersonName", new Clazz("filler.name"));
        mapFiller.put("cat_ru:PersonMiddleName", new Clazz("filler.middleName"));
        mapFiller.put("cat_ru:PersonPost", new Clazz("filler.position"));
        mapFiller.put("stat:ContactPhone", new Clazz("filler.phone"));
        mapFiller.put("stat:ShortName", new Clazz("declarant.name"));
        mapFiller.put("stat:NamePerson", new Clazz("declarant.fioFL"));
        mapFiller.put("stat:UNP", new Clazz("declarant.code"));
        mapFiller.put("stat:DeclarantCertificate", new Clazz("filler.certificateNumber"));
        // This entry overwrites the default declarationDate that the constructor sets to the
        // current date.
        mapFiller.put("stat:ExecutionDate", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
        mapFiller.put("stat:RegNumberDoc", new Clazz("outNumber"));

        mapFillerAuthoritesDocument = new HashMap<String, Clazz>();
        mapFillerAuthoritesDocument.put("cat_ru:PrDocumentName", new Clazz("filler.prDocName"));
        mapFillerAuthoritesDocument.put("cat_ru:PrDocumentNumber", new Clazz("filler.prDocNumber"));
        mapFillerAuthoritesDocument.put("cat_ru:PrDocumentDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
        mapFillerAuthoritesDocument.put("cat_ru:ComplationAuthorityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));

        mapCustomsRepresCertificate = new HashMap<String, Clazz>();
        mapCustomsRepresCertificate.put("cat_ru:PrDocumentNumber", new Clazz("fillerDTCertificateNumber.licenseNumber"));

        mapContractRepresDecl = new HashMap<String, Clazz>();
        mapContractRepresDecl.put("cat_ru:PrDocumentNumber", new Clazz("fillerDTContractNumber"));
        mapContractRepresDecl.put("cat_ru:PrDocumentDate", new Clazz("fillerDTContractDate" , Date.class , "yyyy-MM-dd"));


        // These fields are written onto the current ware. Country, currency and unit entries carry
        // alpha or short codes; numeric codes are filled from classifiers when the ware closes.
        mapCUGoods = new HashMap<String, Clazz>();
        mapCUGoods.put("stat:AdditionalSheetCount", new Clazz("additionalSheetCount", Integer.class));
        // This entry replaces the wareIndex computed from the collection size at the goods start
        // tag.
        mapCUGoods.put("stat:GoodsNumeric", new Clazz("wareIndex", Short.class));
        mapCUGoods.put("stat:GoodsTNVEDCode", new Clazz("nomenclature.code"));
        mapCUGoods.put("stat:GoodsAddCode", new Clazz("additionalCode.code_tnved_4"));
        // Repeated description elements within one ware are concatenated, because endElement sends
        // this entry through setAdd.
        mapCUGoods.put("stat:GoodsDescription", new Clazz("description"));
        mapCUGoods.put("stat:ExciseQuantity", new Clazz("exciseCount", Double.class));
        mapCUGoods.put("stat:LiabilityDate", new Clazz("liabilityDate", Date.class, "yyyy-MM-dd"));
        mapCUGoods.put("stat:NetWeightQuantity", new Clazz("netWeight", Double.class));
        mapCUGoods.put("stat:NetWeightQuantity2", new Clazz("netWeightNoPack", Double.class));
        mapCUGoods.put("stat:GrossWeightQuantity", new Clazz("grossWeight", Double.class));
        mapCUGoods.put("cat_ru:GoodsQuantity", new Clazz("unitAmount", Double.class));
        mapCUGoods.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitAdd.short"));
        mapCUGoods.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitAdd.code"));
        mapCUGoods.put("stat:CurrencyCode", new Clazz("currencyCode.alpha3"));
        mapCUGoods.put("stat:InvoicedCost", new Clazz("invoiceCost", Double.class));
        mapCUGoods.put("stat:StatisticValueAmount", new Clazz("statisticalCost", Double.class));
        mapCUGoods.put("stat:DispatchCountryCode", new Clazz("DispatchCountry.alpha2"));
        mapCUGoods.put("stat:RBDispatchCountryCode", new Clazz("DispatchCountryRegion.code"));
        mapCUGoods.put("stat:DispatchCountryName", new Clazz("DispatchCountry.short"));
        mapCUGoods.put("stat:OriginCountryName", new Clazz("country.short"));
        mapCUGoods.put("stat:OriginCountryCode", new Clazz("country.alpha2"));

        mapCUGoods.put("stat:DestinationCountryCode", new Clazz("DestinationCountry.alpha2"));
        mapCUGoods.put("stat:RBDestinationCountryCode", new Clazz("DestinationCountryRegion.code"));
        mapCUGoods.put("stat:DestinationCountryName", new Clazz("DestinationCountry.short"));
        mapCUGoods.put("stat:WareCorrectionReasonCode", new Clazz("correctionBase.code"));

     // These fields are written onto the current DTPresentedDocument child, not the ware.
     mapCUPresentedDocument = new HashMap<String, Clazz>();
        mapCUPresentedDocument.put("cat_ru:PrDocumentName", new Clazz("prDocumentName"));
        mapCUPresentedDocument.put("cat_ru:PrDocumentNumber", new Clazz("prDocumentNumber"));
        mapCUPresentedDocument.put("cat_ru:PrDocumentDate", new Clazz("prDocumentDate", Date.class, "yyyy-MM-dd"));
        mapCUPresentedDocument.put("stat:PresentedDocumentModeCode", new Clazz("PrDocumentModeCode.code"));

        // Header fields on the declaration. This map is also the fallback when no section map has
        // an entry for a closing element.
        map = new HashMap<String, Clazz>();
        //Declaration -> Header
        map.put("cat_ru:DocumentID", new Clazz("uniqueKey"));
        map.put("cat_ru:RefDocumentID", new Clazz("refDocumentID"));
        map.put("stat:CustomsProcedure", new Clazz("customsProcedure"));
        map.put("stat:DocumentType", new Clazz("customsModeCode"));
        
        // CorrectionKind is read back when stat:CorrectionReasonCode closes. It only affects that
        // element if it appears earlier in the document.
        map.put("stat:DeclKind", 						new Clazz("CorrectionKind"));           
        map.put("stat:TradeCountryCode", 				new Clazz("TradeCountry.alpha2"));          
        map.put("stat:RBCountryCode", 					new Clazz("TradeCountryRegion.code")); 

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
        Clazz clazz = null;

        // Flags for a closing group are cleared before the lookup, so the group's own end tag is
        // resolved against the surrounding section or the header map.
        if (qualifiedName.equals("stat:Exporter_Importer")) {
            isExporter_Importer = false;
        }
        if (qualifiedName.equals("stat:Exporter_Importer_branch")) {
            isExporter_Importer_Branch = false;
        }
        if (qualifiedName.equals("stat:Kontragent")) {
            isKontragent = false;
        }
         if (qualifiedName.equals("stat:DealCode")) {
            isDealCode = false;
        }
        if (qualifiedName.equals("stat:TotalInvoiceAmountCurrency")) {
            isTotalInvoiceAmountCurrency = false;
        }
        if (qualifiedName.equals("stat:CUFilledPerson")) {
            isFiller = false;
        }
        // These three resets run only while isFiller is still set. They therefore take effect on
        // end tags inside stat:CUFilledPerson, which match the start-tag condition.
        if (isFiller && qualifiedName.equals("stat:ContractRepresDecl")) {
            isContractRepresDecl = false;
        }
        if (isFiller && qualifiedName.equals("stat:CustomsRepresCertificate")) {
            isCustomsRepresCertificate = false;
        }
        if (isFiller && qualifiedName.equals("stat:AuthoritesDocument")) {
            isFillerAuthoritesDocument = false;
        }
         if (qualifiedName.equals("stat:PresentedDocuments")) {
            isCUPresentedDocument = false;
        }
        if (qualifiedName.equals("stat:PrecedingDocumentNumber")) {
            isCUPrecedingDocument= false;
        }
        if (qualifiedName.equals("stat:Stat_CUGoods")) {
            isCUGoods = false;
        }
        // The lookups are independent ifs, so when several flags are set the later check wins. The
        // filler and goods sections are checked last and can replace a value found earlier,
        // including with null.
        if (isExporter_Importer) {
            clazz = mapExporter_Importer.get(qualifiedName);
        }
        if (isExporter_Importer_Branch) {
            clazz = mapExporter_Importer_Branch.get(qualifiedName);
        }
        if (isKontragent) {
            clazz = mapKontragent.get(qualifiedName);
        }
        if (isCUPrecedingDocument) {
            clazz = mapCUPrecedingDocument.get(qualifiedName);
        }
        if (isDealCode) {
            clazz = mapDealCode.get(qualifiedName);
        }
         if (isTotalInvoiceAmountCurrency) {
            clazz = mapTotalInvoiceAmountCurrency.get(qualifiedName);
        }

        if (isFiller) {
            if (isContractRepresDecl) {
                clazz = mapContractRepresDecl.get(qualifiedName);
            } else if (isCustomsRepresCertificate) {
                clazz = mapCustomsRepresCertificate.get(qualifiedName);
            } else if (isFillerAuthoritesDocument) {
                clazz = mapFillerAuthoritesDocument.get(qualifiedName);
            } else {
                clazz = mapFiller.get(qualifiedName);
            }
        }
        if (isCUGoods) {
            if (isCUPresentedDocument){
                clazz = mapCUPresentedDocument.get(qualifiedName);
            } else {
                clazz = mapCUGoods.get(qualifiedName);
            }
        }

        // Falling back to the header map lets header elements be written even when they close
        // inside a section.
        if (clazz == null) {
            clazz = map.get(qualifiedName);
        }
                
        
        
        // Captures the name texts separately from clazz handling. The same elements are also
        // written through mapExporter_Importer or mapFiller below.
        if (isExporter_Importer && "stat:NamePerson".equals(qualifiedName) ){
        	stat_OrganizationName.put("sender.fioFL", curBuf.toString());
        }
        if (isFiller && "stat:NamePerson".equals(qualifiedName)){
        	stat_OrganizationName.put("declarant.fioFL", curBuf.toString());
        }
        
        if (isExporter_Importer && "stat:ShortName".equals(qualifiedName) ){
        	stat_OrganizationName.put("sender.name", curBuf.toString());
        }
        if (isFiller && "stat:ShortName".equals(qualifiedName)){
        	stat_OrganizationName.put("declarant.name", curBuf.toString());
        }
        
        
       
        
        // Writes to correctionBase.code when CorrectionKind is "КС" and to cancellationBase.code
        // when it is "АН". With any other or missing kind, the text is discarded.
        if (isCorrectionReasonCode && "stat:CorrectionReasonCode".equals(qualifiedName) ){
        	isCorrectionReasonCode = false;
        	String correctionKind = (String)Util.get(currentInstance, "CorrectionKind");
        	if (correctionKind != null && correctionKind.equals("КС"))
        		Util.set(currentInstance, curBuf.toString(), "correctionBase.code");
        	else if (correctionKind != null && correctionKind.equals("АН"))
        		Util.set(currentInstance, curBuf.toString(), "cancellationBase.code");
        }
        
        // Conversion is chosen by the entry. TimeClass merges into an existing Date, String is
        // written as text or appended, and other classes go through Format.bDate when a pattern is
        // set or Format.b otherwise.
        if (clazz != null) {
            if (clazz instanceof TimeClass) {
                // The time is merged only when the text is non-empty and a Date already exists at
                // the path; otherwise nothing is written.
                if (curBuf.toString().length() != 0 && Util.get(currentInstance, clazz.id) != null) {
                    TimeClass tc = (TimeClass) clazz;
                    Date date = TimeClass.parse((Date) Util.get(currentInstance, clazz.id), curBuf.toString());
                    Util.set(currentInstance, date, clazz.id);
                }
            } else if (clazz.clazz.getName().equals(String.class.getName())) {
            	// The mode code is remembered on every presented document. Only while
            	// goodsQuantity is 1, meaning inside the first ware, does code 03011 copy that
            	// document's prDocumentNumber, as read so far, onto the declaration.
            	if(isCUPresentedDocument && clazz.id.equals("PrDocumentModeCode.code")){
            		currentModeCode = curBuf.toString();
            		if(goodsQuantity == 1 && "03011".equals(currentModeCode)){
            			Util.set(decl, Util.get(currentInstance, "prDocumentNumber"), "prDocumentNumber");
            		}
            	}
            	// Entries are compared by identity against the map values because Clazz defines no
            	// equals. Each static entry is a single object, so this reliably selects the
            	// append cases.
            	if(clazz == mapCUGoods.get("stat:GoodsDescription")){
            		setAdd(curBuf.toString(), clazz.id);
            	}else if(clazz == mapCUPrecedingDocument.get("cat_ru:CustomsCode")){
            		setAdd(curBuf.toString()+"/", clazz.id);
            	}else if(clazz == mapCUPrecedingDocument.get("cat_ru:RegistrationDate")){
            		// Rearranges characters 8–9, 5–6 and 2–3 of a yyyy-MM-dd text into ddMMyy and
            		// appends "/". Text shorter than ten characters makes substring throw
            		// StringIndexOutOfBoundsException.
            		String date = curBuf.toString();
            		String newdate = date.substring(8, 10)+date.substring(5, 7)+date.substring(2, 4)+"/";
            		setAdd(newdate, clazz.id);
            	}else if(clazz ==mapCUPrecedingDocument.get("cat_ru:GTDNumber")){
            		setAdd(curBuf.toString(), clazz.id);
            	}else{
                set(curBuf.toString(), clazz.id);
            	}
            } else {
                if (clazz.pattern != null) {
                    set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
                } else {
                    set(clazz.clazz, curBuf.toString(), clazz.id);
                }
            }
            // Closing the buffer after a write means text outside the next mapped element is
            // ignored until a start tag opens a new buffer.
            curBuf = null;
        }
        // When a ware closes, numeric codes are derived from the alpha values of three countries
        // and the currency, and the unit's short name from its code. The excise lookup runs next,
        // then the ware is stored and popped so the declaration becomes current again.
        if (qualifiedName.equals("stat:Stat_CUGoods")) {
            curBuf = null;
            setCountryDigitCode("country");
            setCountryDigitCode("DispatchCountry");
            setCountryDigitCode("DestinationCountry");
            setCurrencyDigitCode("currencyCode");
            setUnitAddShort("unitAdd");
            String nomenclatureCode = (String)Util.get(currentInstance,"nomenclature.code");
            // The excise lookup runs only for a nomenclature code of exactly ten characters.
            // Shorter or missing codes leave the excise attributes untouched.
            if(nomenclatureCode != null && nomenclatureCode.length() == 10){
            	setSignOfExcise(currentInstance,nomenclatureCode,(Date)Util.get(currentInstance, "liabilityDate"));
            }
            
            // Removes every underscore from rBCargoKind if one is set.
            if (Util.get(currentInstance, "rBCargoKind") != null) {
				String s = (String)Util.get(currentInstance, "rBCargoKind");
				s = s.replace("_", "");
				Util.set(currentInstance,s,"rBCargoKind");
			}
            
            currentInstance.store();
            removeLast();
        }
        // Closing a presented document fills countryCode.code from countryCode.alpha2, then stores
        // the child and pops back to the ware.
        if (qualifiedName.equals("stat:PresentedDocuments")) {
            curBuf = null;
            setCountryDigitCode("countryCode");
            currentInstance.store();
            removeLast();
        }
        if (isCUGoods && qualifiedName.equals("catESAD_cu:GoodsDescription")) {
            curBuf = null;
            currentInstance.store();
            removeLast();
        }
        // When the root closes, currentInstance is the declaration if every pushed child was
        // popped. Header-level country and currency codes are then derived before the final store.
        if (qualifiedName.equals("stat:Stat_CU")) {
            setCountryDigitCode("TradeCountry");
            setCurrencyDigitCode("currency");
            setCountryDigitCode("senderOrgRegCountryCode");
            setCountryDigitCode("kontragentCountry");
            setCountryDigitCode("imexOrgBranchCountry");
            currentInstance.store();
        }
    }

    /**
     * SAX may deliver one element's text in several chunks, so chunks are appended rather than
     * assigned. With no open buffer they are dropped.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (curBuf == null) {
            return;
        }
        curBuf.append(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String s, String s1) throws SAXException {
    }

    @Override
    public void skippedEntity(String s) throws SAXException {
    }

     /**
      * Writes the text unchanged to the given path on the current instance.
      */
     private void set(String obj, String id) {
        Util.set(currentInstance, obj, id);
    }
     
     /**
      * Uses obj alone when the path is still null; otherwise it appends obj to the existing
      * value's string form. Either result passes through Util.truncate for that path before it is
      * written. For example, "A" then "B" at the same path yields "AB", subject to truncation.
      */
     private void setAdd(String obj, String id) {
    	 	String s;
    	 	
    	 	if(Util.get(currentInstance, id)==null){
    	 		s = obj;
    	 	}else{
    	 		s = Util.get(currentInstance, id) + obj;
    	 	}
     	   
     	
        Util.set(currentInstance, Util.truncate(currentInstance, s , id ), id);
    }

    /**
     * Converts the text to clazz via Format.b before writing, for Double, Integer and Short
     * entries.
     */
    private void set(Class clazz, String obj, String id) {
        Util.set(currentInstance, Format.b(clazz, obj), id);
    }

    /**
     * Parses the text as a date with the entry's pattern; clazz is not consulted here.
     */
    private void set(Class clazz, String obj, String id, String pattern) {
        Util.set(currentInstance, Format.bDate(obj, pattern), id);
    }

    /**
     * Casts the attribute value to a collection of instances; a non-collection attribute would
     * throw ClassCastException.
     */
    public Collection<Instance> getCollection(Instance instance, String name) {
        return (Collection<Instance>) Util.get(instance, name);
    }

    /**
     * Pops the top instance and makes the new top current. currentInstance becomes null only when
     * as many pops have run as there were pushes, including the declaration's.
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
     * Returns whichever instance is on top of the stack. After a fully balanced document this is
     * the declaration.
     */
    public Instance getInstance() {
        return currentInstance;
    }

    /**
     * Uses the same pattern as the country and currency helpers below. It builds an example
     * classifier instance with the key value and onDate/offDate both set to today, filters with
     * the "OnOff" filter, and writes the looked-up field only when exactly one row matches. Zero
     * or several matches leave the target unchanged.
     */
    private void setUnitAddShort(String prop){
        Type type = ctx.getTypeFactory().getType("UnitClassifier");
        Instance ex = type.newInstance();
        String code = (String)Util.get(currentInstance, prop+".code");
        Util.set(ex, code, "code");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff" , ex).getInstances();
        if(col.size() == 1){
            String alpha = (String)Util.get(col.iterator().next(), "short");
            Util.set(currentInstance, alpha, prop+".short");
        }
    }

    /**
     * Looks up prop.code in the country classifier and writes the matching row's alpha2 to
     * prop.alpha2.
     */
    private void setCountryAlphaCode(String prop){
        Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
        Instance ex = type.newInstance();
        String code = (String)Util.get(currentInstance, prop+".code");
        Util.set(ex, code, "code");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff" , ex).getInstances();
        if(col.size() == 1){
            String alpha2 = (String)Util.get(col.iterator().next(), "alpha2");
            Util.set(currentInstance, alpha2, prop+".alpha2");
        }
    }

    /**
     * Looks up prop.alpha2 in the country classifier and writes the matching row's code to
     * prop.code. For example, "country" reads country.alpha2 and fills country.code.
     */
    private void setCountryDigitCode(String prop){
        Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
        Instance ex = type.newInstance();
        String alpha2 = (String)Util.get(currentInstance, prop+".alpha2");
        Util.set(ex, alpha2, "alpha2");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff" , ex).getInstances();
        if(col.size() == 1){
            String code = (String)Util.get(col.iterator().next(), "code");
            Util.set(currentInstance, code, prop+".code");
        }
    }

    /**
     * Reads prop.alpha3 into the local variable named alpha2 and writes the matching currency
     * row's code to prop.code.
     */
    private void setCurrencyDigitCode(String prop){
        Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
        Instance ex = type.newInstance();
        String alpha2 = (String)Util.get(currentInstance, prop+".alpha3");
        Util.set(ex, alpha2, "alpha3");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff" , ex).getInstances();
        if(col.size() == 1){
            String code = (String)Util.get(col.iterator().next(), "code");
            Util.set(currentInstance, code, prop+".code");
        }
    }
    
    /**
     * Queries for any payment row of payment type 3 linked to a sub-nomenclature entry for the
     * code, valid on the control date, matching the declaration's direction or with no direction,
     * and whose specificType is not 5. One or more rows sets signOfExciseGoods true; no rows sets
     * it false.
     */
    private void setSignOfExcise(Instance instance,  String code,  Date liabilityDate){
		String tmp = "select distinct(unitcode) from PaymentsType AS pt INNER JOIN SubNomenclature AS sub ON sub.paymentTypeCode = pt.code where "+
	        makeSubNomenclatureConditions();

		log.info("Define SubNomenclaturesII");
		log.info(tmp);
		// The JDBC connection is taken from the Hibernate session stored in the context session
		// under "hibernate_session".
		Session hibSession = (Session) ctx.getSession().getAttribute("hibernate_session");
	    Connection connection = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;

	    try {
	      connection = hibSession.connection();
	      ps        = connection.prepareStatement(tmp);
	      Date dateControl = null;
	    
	      // The control date is the ware's liabilityDate, or the declaration's declarationDate
	      // when no liability date was set.
	      if(liabilityDate == null){
	    	  dateControl = (Date)Util.get(currentInstance, "declaration.declarationDate");
	      }else{
	    	  dateControl = liabilityDate;
	      }
	      Instance decl = (Instance)Util.get(currentInstance, "declaration");
		  // The direction flag binds to the pt.direction parameter, with true for import as
		  // decided by DefineDirection.
		  boolean direction = DefineDirection.isImport(decl.getType(),decl);
	      // Parameters 1–4 are the four date placeholders produced by makeOnOff for pt and sub:
	      // onDate and offDate, twice. Parameter 5 is the nomenclature code and 6 the direction,
	      // matching their order in the generated SQL.
	      for(int i=0;i<4;i++)
	      {
	          ps.setDate(i+1, new java.sql.Date(dateControl.getTime()));
	      }
	      ps.setString(5, code);
	      ps.setBoolean(6, direction);
	      rs = ps.executeQuery();
	      // Both branches also record the code and control date, so the flag is the only
	      // difference.
	      if(rs.next()){
	    	  Util.set(instance, true, "signOfExciseGoods");
	    	  Util.set(instance, code, "nomenclatureExciseGoods");
	    	  Util.set(instance, dateControl, "dateOfExciseGoods");
	      }else{
	    	  Util.set(instance, false, "signOfExciseGoods");
	    	  Util.set(instance, code, "nomenclatureExciseGoods");
	    	  Util.set(instance, dateControl, "dateOfExciseGoods");
	      }
	          
	         
	    } 
	    catch (SQLException e)
	    {
	      log.error(e.getMessage(),e);
	      log.info("Невозможно выполнить SQL операцию.");
	    }
	    finally 
	    {
	      // Closes the result set and statement, then commits on the connection if it is still
	      // open. A failure here is only logged.
	      try
	      {
	        if (rs != null) rs.close();
	        if (ps != null) ps.close();
	        if (connection != null && !connection.isClosed()) connection.commit();
	      }
	      catch (SQLException e) 
	      {
	        log.error(e.getMessage(),e);
	      }
	    }
	    // The instance is stored even after a SQL failure, in which case none of the three excise
	    // attributes were set by this call.
	    instance.store();
	}
	
	/**
	 * Appends to the validity clauses a fixed paymentType of 3, the nomenclature and direction
	 * placeholders, and the specificType exclusion. The result holds exactly six placeholders.
	 */
	private String makeSubNomenclatureConditions(){
	      StringBuffer s = new StringBuffer();
	      s.append(makeOnOff(new String[] {"pt", "sub"}));
	      s.append(" and pt.paymentType=3");
      
	      s.append(" and sub.nomenclatureCode=? and (pt.direction=? or pt.direction is null) and sub.specificType<>5 ");
	
	      return s.toString();
	}
	
	/**
	 * Joins one validity clause per prefix with " and ". For {"pt", "sub"} this yields both
	 * clauses and four placeholders.
	 */
	private String makeOnOff(String[] pr){
		StringBuffer s = new StringBuffer();
		for (int i = 0;i<pr.length;i++){
			s.append(makeOnOff(pr[i]));
			if ((pr.length-1) != i) s.append(" and ");
		}
		return s.toString();
	}
	
	/**
	 * Produces a clause that is true when the row's onDate is not after the bound date and its
	 * offDate is on or after it or absent. For prefix "pt" the text is "pt.onDate<=? and
	 * (pt.offDate>=? or pt.offDate is null)".
	 */
	private String makeOnOff(String prefix){
		return prefix + ".onDate<=? and ("+prefix+".offDate>=? or "+prefix + ".offDate is null)";
	}

}
