/*
 * Reads a customs value declaration document through SAX callbacks and writes the text of its
 * elements into a tree of configurator Instance objects, rooted at the instance passed to the
 * constructor. startElement raises section flags and, when an element's qualified name is listed
 * in the lookup table of the active section, starts a fresh text buffer. characters appends text
 * to that buffer. endElement lowers flags, finds the table entry, converts the buffered text to
 * the entry's type and writes it to a dotted attribute path on currentInstance. Repeating groups
 * (goods, delivery terms, additional data, currency payments, reasons, invoice documents) get a
 * child instance that is added to a collection attribute and pushed onto the nodes list; the
 * list's last entry is the current instance and its first is the root. When the closing
 * DTSout_CU:DTSout_CU element arrives, numeric country and currency codes are filled in from
 * classifier lookups and collected organisation names are applied.
 */
package com.torvaren.customs.activity.imports.xml.dcc2;

import com.torvaren.customs.converter.xml.XMLUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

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
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * All parse state lives in instance fields: the section flags, the text buffer, the nodes stack
 * and the pending invoice-document values. Callbacks must therefore arrive in document order for
 * one parse.
 */
public class Handler implements ContentHandler{
	
	/**
	 * The given instance becomes the root. It is stored, placed at index 0 of nodes, where later
	 * code writes currency fields and sender.name through nodes.get(0), and given the current date
	 * as declarationDate. A DTSout_CU:CurrencyDate element can later overwrite that date through
	 * the general table.
	 */
	public Handler(Context ctx, Instance instance){
		this.currentInstance=instance;
		nodes.add(currentInstance);
		instance.store();
		this.ctx = ctx;
		
		Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
	}


	/**
	 * Required by ContentHandler and left empty here, together with the document, prefix and
	 * whitespace callbacks; all of the work happens in the element and character callbacks.
	 */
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
	 * Holds the text of the element being captured. It is replaced by an empty buffer when a
	 * mapped element opens and set to null once that value has been written, so characters drops
	 * text while it is null. Unmapped child elements do not reset it, so their text joins whatever
	 * is already buffered.
	 */
	private StringBuffer curBuf = new StringBuffer();
	
	/**
	 * Works in two passes. The first pass uses the flags as they stood before this tag to decide
	 * whether the element's text is captured. The second raises section flags and opens child
	 * instances for repeating groups. Because the capture test runs first, a section element is
	 * judged against its enclosing section, not against its own table.
	 */
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) throws SAXException {
		
		// Section priority here is an if-else chain: sender, delivery terms, recipient, invoice
		// documents, declarant, GTD number, filler, goods, reason, and the general table only when
		// no flag is up. endElement tests the flags one after another instead, so there a later
		// match overrides an earlier one.
		if (isSender) {
			// cat_ru:OrganizationName is not in the sender table but is still captured. Its text
			// is kept in cat_ru_OrganizationName at the end tag and applied when the root element
			// closes.
			if (mapSender.containsKey(qualifiedName) ||
				"cat_ru:OrganizationName".equals(qualifiedName))
			
				curBuf = new StringBuffer();
		} else
		if (isDeliveryTerms) {
			if (mapDeliveryTerms.containsKey(qualifiedName))
				
				curBuf = new StringBuffer();
		} else 
		if (isRecipient) {
			// Same OrganizationName capture as for the sender block, for the recipient.
			if (mapRecipient.containsKey(qualifiedName)||
				"cat_ru:OrganizationName".equals(qualifiedName))
		
				curBuf = new StringBuffer();
		} else 
		if (isDTSInvoiceDocuments) {
			if (mapDTSInvoiceDocuments.containsKey(qualifiedName)) 
				curBuf = new StringBuffer();
		} else 
		if (isDeclarant) {
			// Same OrganizationName capture, for the declarant.
			if (mapDeclarant.containsKey(qualifiedName)||
				"cat_ru:OrganizationName".equals(qualifiedName)) 
				curBuf = new StringBuffer();
		} else 
		if (isGTDNumber) {
			// The customs code, registration date and number are captured only while inside
			// DTSout_CU:GTDNumber.
			if (mapGTDNumber.containsKey(qualifiedName)) 
				curBuf = new StringBuffer();
		}
		else 
		if (isFiller) {
			if (mapFiller.containsKey(qualifiedName)) 
				curBuf = new StringBuffer();
		} else if (isCUGoods){
			
			// Inside a goods item the valuation-method flags are tested before additional data and
			// currency payment. Those two tables are used only when no method block is open.
			if (isMethod1)
			{
				if(isMethod1CalculationBasis)
				{
					// These six currency elements are not keys of mapMethod1CalculationBasis. They
					// get a buffer here, and endElement writes them straight to the root instance.
					if (qualifiedName.equals("cat_EDTS_cu:DealCurrencyCode")) {
						curBuf = new StringBuffer();
					}else if(qualifiedName.equals("cat_EDTS_cu:CurrencyQuantity")){
						curBuf = new StringBuffer();
					}else if(qualifiedName.equals("cat_EDTS_cu:DealCurrencyRate")){
						curBuf = new StringBuffer();
					}else if(qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyCode")){
						curBuf = new StringBuffer();
					}else if(qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyQuantity")){
						curBuf = new StringBuffer();
					}else if(qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyRate")){
						curBuf = new StringBuffer();
					}
					else if(mapMethod1CalculationBasis.containsKey(qualifiedName))
					{	
						curBuf = new StringBuffer();
					}
				}	
				else if(isMethod1AdditionalSum)
				{
					if(mapMethod1AdditionalSum.containsKey(qualifiedName))
					{
						curBuf = new StringBuffer();	
					}
				}
				else if(isMethod1Deduction)
				{
					if(mapMethod1Deduction.containsKey(qualifiedName))
					{
						curBuf = new StringBuffer();
					}
				}
					
			}
			else if(isMethod2)
			{
				if(isMethod2Basis)
				{
					if(mapMethod2Basis.containsKey(qualifiedName))
					{
						curBuf = new StringBuffer();
					}
				}
				else if(isMethod2DealCorrect)
				{
					if(mapMethod2DealCorrect.containsKey(qualifiedName))
					{
						curBuf = new StringBuffer();
					}
				}
				else if(isMethod2IdenticalGoodsQuantity)
				{
					if(mapMethod2IdenticalGoodsQuantity.containsKey(qualifiedName))
					{
						curBuf = new StringBuffer();
					}
				}
				else if(isMethod2DeclaratedGoodsQuantity)
				{
					if(mapMethod2DeclaratedGoodsQuantity.containsKey(qualifiedName))
					{
						curBuf = new StringBuffer();
					}
				}
			}
			else if(isMethod4)
			{
				if(isMethod46Basis)
				{
					if(mapMethod46Basis.containsKey(qualifiedName))
					{
						curBuf = new StringBuffer();
					}
				}
				else if(isMethod46Deduction)
				{
					if(mapMethod46Deduction.containsKey(qualifiedName))
					{
						curBuf = new StringBuffer();
					}
				}
				else if(isMethod46DeclaratedGoodsQuantity)
				{
					if(mapMethod46DeclaratedGoodsQuantity.containsKey(qualifiedName))
					{
						curBuf = new StringBuffer();
					}
				}
			}	
			else if(isMethod5)
			{
				if(isMethod56Basis)
				{
					if(mapMethod56Basis.containsKey(qualifiedName))
					{
						curBuf = new StringBuffer();
					}
				}
				
			}
			else if (isAdditionalData)
			{
				if(mapAdditionalData.containsKey(qualifiedName))
				{
					curBuf = new StringBuffer();
				}
			}else if(isDTSCurrencyPayment)
			{
				if(mapDTSCurrencyPayment.containsKey(qualifiedName))
				{
					curBuf = new StringBuffer();
				}
			}
			else{	
				// Direct children of a goods item outside every nested block use mapCUGoods.
				if (mapCUGoods.containsKey(qualifiedName)) 
				curBuf = new StringBuffer();
			}
		}else
		if (isReasonDescription ) {
			if (mapReasonDescription.containsKey(qualifiedName)) 
				curBuf = new StringBuffer();
		} else {
			// Outside every section, only the general table decides whether text is captured.
			if (map.containsKey(qualifiedName)) 
				curBuf = new StringBuffer();
		}
			
		// Flags are raised only after the capture test above and lowered at the start of
		// endElement, so each flag is true only for elements nested inside its section.
		if (qualifiedName.equals("DTSout_CU:DTSoutSeller")) {
			isSender = true;
		}
		if (qualifiedName.equals("DTSout_CU:DTSoutBuyer")) {
			isRecipient = true; 
		} 
		
		
		if (qualifiedName.equals("DTSout_CU:DTSoutDeclarant")) {
			isDeclarant = true; 
		} 
		if (qualifiedName.equals("DTSout_CU:GTDNumber")) {
			isGTDNumber = true; 
		} 
		if (qualifiedName.equals("DTSout_CU:DTSout_CUFilledPerson")) {
			isFiller = true; 
		}
		if (qualifiedName.equals("cat_EDTS_cu:DTSMethod1")) {
			isMethod1 = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method1CalculationBasis")) {
			isMethod1CalculationBasis = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method1AdditionalSum")) {
			isMethod1AdditionalSum = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method1Deduction")) {
			isMethod1Deduction = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:DTSMethod236")) {
			isMethod2 = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method2Basis")) {
			isMethod2Basis = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method2DealCorrect")) {
			isMethod2DealCorrect = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:IdenticalGoodsQuantity")) {
			isMethod2IdenticalGoodsQuantity = true;
		}
		// The same element name also raises isMethod46DeclaratedGoodsQuantity further down. Which
		// table applies then depends on whether isMethod2 or isMethod4 is up, because the outer
		// chain tests isMethod2 first.
		if (qualifiedName.equals("cat_EDTS_cu:DeclaratedGoodsQuantity")) {
			isMethod2DeclaratedGoodsQuantity = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:DTSMethod46")) {
			isMethod4 = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method46Basis")) {
			isMethod46Basis = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method46Deduction")) {
			isMethod46Deduction = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:DeclaratedGoodsQuantity")) {
			isMethod46DeclaratedGoodsQuantity = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:DTSMethod56")) {
			isMethod5 = true;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method56Basis")) {
			isMethod56Basis = true;
		}
		
		
		if (qualifiedName.equals("DTSout_CU:DTSInvoiceDocuments")) {
			isDTSInvoiceDocuments = true;
		}
		if (qualifiedName.equals("DTSout_CU:ReasonApplyMethod")) {
			isReasonDescription = true;
		}
		
		// Opens a goods item. The wares collection is fetched from the parent before
		// currentInstance is replaced, since afterwards it would point at the child. The new
		// instance is added, pushed onto nodes and numbered by the collection size after the add,
		// so the first item gets wareIndex 1 and the second 2. The matching end tag stores and
		// pops it.
		if (qualifiedName.equals("DTSout_CU:DTSout_CUGoodsCustomsCost")) {
			isCUGoods = true;
			Collection<Instance> col = getCollection(currentInstance, "wares");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "wares").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class,col.size()+"", "wareIndex");
			currentInstance.store();
		} 

		
		// Additional data entries hang off whatever instance is current; inside a goods item that
		// is the item. They are numbered from 1 through sortIndex, like the other groups.
		if (qualifiedName.equals("DTSout_CU:AdditionalData")) {
			
			
			isAdditionalData = true;
			Collection<Instance> col = getCollection(currentInstance, "wareAddInfo");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "wareAddInfo").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class,col.size()+"", "sortIndex");
			currentInstance.store();
		} 


		// Currency payment positions follow the same fetch, create, add, push and number steps
		// under the positions attribute.
		if (qualifiedName.equals("DTSout_CU:DTSCurrencyPayment")) {
			
			
			isDTSCurrencyPayment = true;
			Collection<Instance> col = getCollection(currentInstance, "positions");
			
			currentInstance = Util.getAttributeType(currentInstance.getType(), "positions").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class,col.size()+"", "sortIndex");
			currentInstance.store();
		} 
		
		
		// Delivery terms follow the same steps under deliveryTerms; their field ids are then
		// relative to the new child.
		if (qualifiedName.equals("DTSout_CU:DeliveryTerms")) {
			
			
			isDeliveryTerms = true;
			Collection<Instance> col = getCollection(currentInstance, "deliveryTerms");
			
			currentInstance = Util.getAttributeType(currentInstance.getType(), "deliveryTerms").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class,col.size()+"", "sortIndex");
			currentInstance.store();
		} 
	}
	

	/**
	 * Tells endElement where one element's text goes. id is a dotted attribute path on the current
	 * instance, clazz is the target type (String when not given), and pattern is a date format.
	 * Entries with a pattern are converted through Format.bDate; other non-String entries go
	 * through Format.b.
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
	 * Marks an entry whose text is a time of day, to be merged into a date already stored at id.
	 * endElement skips the write when the text is empty or no date is stored yet.
	 */
	private static class TimeClass extends Clazz {
		TimeClass(String id) {
			super(id);
		}
		
		/**
		 * Takes the calendar that XMLUtil.parseTime returns and overwrites its year, month and day
		 * with those of date. Calendar.set leaves the parsed hour, minute and second fields alone,
		 * so the result is date's day at the parsed time.
		 */
		static Date parse(Date date, String time) {
			Calendar cal = XMLUtil.parseTime(time);
			Calendar tmp = Calendar.getInstance();
			tmp.setTime(date);
			cal.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DATE));
			return cal.getTime();
		}
	}
	
	/**
	 * One lookup table per section, each keyed by the exact qualified element name. Ids are
	 * written relative to currentInstance at the moment the element ends.
	 */
	private static Map<String, Clazz> mapSender = new HashMap();
	
	static {
			
		// ShortName sets sender.name. A cat_ru:OrganizationName in the same block replaces it when
		// the root element closes.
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
	
	private static Map<String, Clazz> mapRecipient = new HashMap();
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
	
	private static Map<String, Clazz> mapDeclarant = new HashMap();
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
	 * Date entries carry the yyyy-MM-dd pattern and go through Format.bDate. FilledDate and
	 * RegNumberDoc write to CurrencyDate and outNumber rather than to filler paths.
	 */
	private static Map<String, Clazz> mapFiller = new HashMap();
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
		mapFiller.put("cat_ru:PrDocumentNumber", new Clazz("filler.prDocNumber"));
		mapFiller.put("cat_ru:PrDocumentDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
		mapFiller.put("cat_ru:ComplationAuthorityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
	}
	
	/**
	 * Applied to the deliveryTerms child opened in startElement.
	 */
	private static Map<String, Clazz> mapDeliveryTerms = new HashMap();
	static {
		mapDeliveryTerms.put("cat_ru:DeliveryPlace", new Clazz("DeliveryPlace"));
		mapDeliveryTerms.put("cat_ru:DeliveryTermsStringCode", new Clazz("deliveryTerms.code"));
		mapDeliveryTerms.put("cat_ru:DeliveryTermsRBCode", new Clazz("deliveryTermsRB.code"));
		mapDeliveryTerms.put("cat_ru:TransferPlace", new Clazz("TransferPlace"));
	}
	
	/**
	 * Only the keys matter here. endElement sets clazz to null for this section and reads the
	 * values into the prDocument fields itself, so these ids are not used for writing.
	 */
	private static Map<String, Clazz> mapDTSInvoiceDocuments = new HashMap();
	static {
		mapDTSInvoiceDocuments.put("cat_ru:PrDocumentNumber", new Clazz("PrDocumentNumber"));
		mapDTSInvoiceDocuments.put("cat_ru:PrDocumentDate", new Clazz("PrDocumentDate", Date.class, "yyyy-MM-dd"));
		mapDTSInvoiceDocuments.put("cat_EDTS_cu:PresentedDocumentModeCode", new Clazz("PrDocumentModeCode.code"));
		// key only, so the buffer is reset; the value is read in endElement
		mapDTSInvoiceDocuments.put("cat_EDTS_cu:PositionNumber", null);
	}
	
	
	/**
	 * Applied to the wares item. wareCargoNumber is converted to Short and the cost fields to
	 * Double through Format.b.
	 */
	private static Map<String, Clazz> mapCUGoods = new HashMap();
	static {
		mapCUGoods.put("DTSout_CU:GTDGoodsNumber", new Clazz("wareCargoNumber", Short.class));
		mapCUGoods.put("DTSout_CU:GoodsTNVEDCode", new Clazz("nomenclature.code"));
		mapCUGoods.put("DTSout_CU:NationalDeclaredCustomsCost", new Clazz("customsRubCost", Double.class));
		mapCUGoods.put("DTSout_CU:DollarDeclaredCustomsCost", new Clazz("customsContractCost", Double.class));
		mapCUGoods.put("DTSout_CU:MethodNumberCode", new Clazz("costMethod.code"));
		mapCUGoods.put("DTSout_CU:BaseMethodNumberCode", new Clazz("costBaseMethod.code"));
	}
	
	/**
	 * The method 1 tables write to the current goods item. Entries without a class, such as
	 * BorderPlace, stay strings.
	 */
	private static Map<String, Clazz> mapMethod1CalculationBasis = new HashMap();
	static {
		mapMethod1CalculationBasis.put("cat_EDTS_cu:DealCurrencyAmount", new Clazz("invoiceCost", Double.class));
		mapMethod1CalculationBasis.put("cat_EDTS_cu:DealNationalAmount", new Clazz("contractCost", Double.class));
		mapMethod1CalculationBasis.put("cat_EDTS_cu:IndirectNationalPayment", new Clazz("indirectCost", Double.class));
		mapMethod1CalculationBasis.put("cat_EDTS_cu:BasisNationalAmount", new Clazz("totalRubCost", Double.class));
	}
	
	private static Map<String, Clazz> mapMethod1AdditionalSum = new HashMap();
	static {
		mapMethod1AdditionalSum.put("cat_EDTS_cu:AgentBonus", new Clazz("commissionCost", Double.class));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:PackageExpenses", new Clazz("containerCost", Double.class));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:StoreCost", new Clazz("stuffCost", Double.class));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:ProductionToolkitCost", new Clazz("equipmentCost", Double.class));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:WorkingStockCost", new Clazz("spendCost", Double.class));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:DesignPayment", new Clazz("engineerCost", Double.class));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:IntellectualPropertyPayment", new Clazz("licenseCost", Double.class));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:SellerIncome", new Clazz("resale", Double.class));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:BorderTransportCharges", new Clazz("transportationCost", Double.class));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:BorderPlace", new Clazz("deliveryPoint"));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:LoadCharges", new Clazz("shipmentCost", Double.class));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:InsuranceCharges", new Clazz("insuranceCost", Double.class));
		mapMethod1AdditionalSum.put("cat_EDTS_cu:TotalAdditionalSum", new Clazz("totalBCost", Double.class));
	}
	
	private static Map<String, Clazz> mapMethod1Deduction = new HashMap();	
	static {
		mapMethod1Deduction.put("cat_EDTS_cu:BuildingAmount", new Clazz("montageCost", Double.class));
		mapMethod1Deduction.put("cat_EDTS_cu:UnionTransportCharge", new Clazz("deliveryRBCost", Double.class));
		mapMethod1Deduction.put("cat_EDTS_cu:UnionTaxPayment", new Clazz("dutyCustomsCost", Double.class));
		mapMethod1Deduction.put("cat_EDTS_cu:TotalDeductionAmount", new Clazz("totalVCost", Double.class));
	}
	
	/**
	 * The method 2 tables work the same way; place entries without a class stay strings.
	 */
	private static Map<String, Clazz> mapMethod2Basis = new HashMap<String, Clazz>();
	
	static {
		mapMethod2Basis.put("cat_EDTS_cu:IdenticalDealNationalAmount",new Clazz("m2g11",Double.class));
	}
	
	private static Map<String, Clazz> mapMethod2DealCorrect = new HashMap<String, Clazz>();
	
	static {
		mapMethod2DealCorrect.put("cat_EDTS_cu:MinusQuantityCorrect", new Clazz("m2g12a",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:MinusCommerceCorrect", new Clazz("m2g12b",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:MinusBorderTransportCharges", new Clazz("m2g12v",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:MinusBorderPlace", new Clazz("m2g12vPlace"));
		mapMethod2DealCorrect.put("cat_EDTS_cu:MinusLoadCharges", new Clazz("m2g12g",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:MinusArrivalPlace", new Clazz("m2g12gPlace"));
		mapMethod2DealCorrect.put("cat_EDTS_cu:MinusInsuranceCharges", new Clazz("m2g12d",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:MinusTotalSum", new Clazz("m2g13",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:PlusQuantityCorrect", new Clazz("m2g14a",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:PlusCommerceCorrect", new Clazz("m2g14b",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:PlusBorderTransportCharges", new Clazz("m2g14v",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:PlusBorderPlace", new Clazz("m2g14vPlace"));
		mapMethod2DealCorrect.put("cat_EDTS_cu:PlusLoadCharges", new Clazz("m2g14g",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:PlusArrivalPlace", new Clazz("m2g14gPlace"));
		mapMethod2DealCorrect.put("cat_EDTS_cu:PlusInsuranceCharges", new Clazz("m2g14d",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:PlusTotalSum", new Clazz("m2g15",Double.class));
		mapMethod2DealCorrect.put("cat_EDTS_cu:TotalDealCorrect", new Clazz("m2g16",Double.class));
	}
	
	/**
	 * Shares its keys with mapMethod2DeclaratedGoodsQuantity and the method 4/6 quantity table.
	 * Only the table whose flag is up is consulted.
	 */
	private static Map<String, Clazz> mapMethod2IdenticalGoodsQuantity = new HashMap<String, Clazz>();
	
	static {
		mapMethod2IdenticalGoodsQuantity.put("cat_EDTS_cu:GoodsQuantity", new Clazz("m2g17a",Double.class));
		mapMethod2IdenticalGoodsQuantity.put("cat_EDTS_cu:MeasureUnitQualifierName", new Clazz("m2g17aUnit.short"));
		mapMethod2IdenticalGoodsQuantity.put("cat_EDTS_cu:MeasureUnitQualifierCode", new Clazz("m2g17aUnit.code"));
	}
	
	private static Map<String, Clazz> mapMethod2DeclaratedGoodsQuantity = new HashMap<String, Clazz>();
	
	static {
		mapMethod2DeclaratedGoodsQuantity.put("cat_EDTS_cu:GoodsQuantity", new Clazz("m2g17b",Double.class));
		mapMethod2DeclaratedGoodsQuantity.put("cat_EDTS_cu:MeasureUnitQualifierName", new Clazz("m2g17bUnit.short"));
		mapMethod2DeclaratedGoodsQuantity.put("cat_EDTS_cu:MeasureUnitQualifierCode", new Clazz("m2g17bUnit.code"));
	}
	/**
	 * The method 4/6 tables are consulted only while isMethod4 is up inside a goods item.
	 */
	private static Map<String,Clazz> mapMethod46Basis = new HashMap<String,Clazz>();

	static {
		mapMethod46Basis.put("cat_EDTS_cu:IdenticalDealNationalPrice",new Clazz("m4g11",Double.class));
		mapMethod46Basis.put("cat_EDTS_cu:IdenticalDealCode",new Clazz("m4g11unit.code"));
	}	
	private static Map<String,Clazz> mapMethod46Deduction = new HashMap<String,Clazz>();
	
	static {
		mapMethod46Deduction.put("cat_EDTS_cu:AgentCharge",new Clazz("m4g12",Double.class));
		mapMethod46Deduction.put("cat_EDTS_cu:UnionTransportCharge",new Clazz("m4g13",Double.class));
		mapMethod46Deduction.put("cat_EDTS_cu:UnionTaxPayment",new Clazz("m4g14",Double.class));
		mapMethod46Deduction.put("cat_EDTS_cu:ProcessingAddedCost",new Clazz("m4g15",Double.class));
		mapMethod46Deduction.put("cat_EDTS_cu:TotalDeductionAmount",new Clazz("m4g16",Double.class));
	}
	private static Map<String,Clazz> mapMethod46DeclaratedGoodsQuantity = new HashMap<String,Clazz>();
	
	static {
		mapMethod46DeclaratedGoodsQuantity.put("cat_EDTS_cu:GoodsQuantity",new Clazz("m4g17",Double.class));
		mapMethod46DeclaratedGoodsQuantity.put("cat_EDTS_cu:MeasureUnitQualifierName",new Clazz("m4g17unit.short"));
		mapMethod46DeclaratedGoodsQuantity.put("cat_EDTS_cu:MeasureUnitQualifierCode",new Clazz("m4g17unit.code"));
	}
	
	/**
	 * The method 5/6 basis table is consulted only while isMethod5 and isMethod56Basis are up.
	 */
	private static Map<String,Clazz> mapMethod56Basis = new HashMap<String,Clazz>();
	
	static {
		mapMethod56Basis.put("cat_EDTS_cu:ProductionStoreExpense",new Clazz("m5g11",Double.class));
		mapMethod56Basis.put("cat_EDTS_cu:PackageExpenses",new Clazz("m5g11a",Double.class));
		mapMethod56Basis.put("cat_EDTS_cu:DesignPaymentProduction",new Clazz("m5g11b",Double.class));
		mapMethod56Basis.put("cat_EDTS_cu:GoodsCost",new Clazz("m5g12",Double.class));
		mapMethod56Basis.put("cat_EDTS_cu:StoreCost",new Clazz("m5g12a",Double.class));
		mapMethod56Basis.put("cat_EDTS_cu:ProductionToolkitCost",new Clazz("m5g12b",Double.class));
		mapMethod56Basis.put("cat_EDTS_cu:ConsumablesCost",new Clazz("m5g12v",Double.class));
		mapMethod56Basis.put("cat_EDTS_cu:DesignPayment",new Clazz("m5g12g",Double.class));
		mapMethod56Basis.put("cat_EDTS_cu:CommerceExpense",new Clazz("m5g13",Double.class));
		mapMethod56Basis.put("cat_EDTS_cu:BorderTransportCharges",new Clazz("m5g14",Double.class));
		mapMethod56Basis.put("cat_EDTS_cu:BorderPlace",new Clazz("m5g14place"));
		mapMethod56Basis.put("cat_EDTS_cu:LoadCharges",new Clazz("m5g15",Double.class));
		mapMethod56Basis.put("cat_EDTS_cu:ArrivalPlace",new Clazz("m5g15place"));
		mapMethod56Basis.put("cat_EDTS_cu:InsuranceCharges",new Clazz("m5g16",Double.class));
	}
	
	/**
	 * PositionNumber is converted to Integer here. The same key also resets the buffer inside
	 * invoice documents, where it is read as plain text.
	 */
	private static Map<String,Clazz> mapAdditionalData = new HashMap<String,Clazz>();
	
	static {
		mapAdditionalData.put("cat_EDTS_cu:PositionNumber",new Clazz("PositionNumber",Integer.class));
		mapAdditionalData.put("cat_EDTS_cu:AdditionalInformation",new Clazz("AdditionalInformation"));
	}
	
	private static Map<String,Clazz> mapAdditionalDataGA = new HashMap<String,Clazz>();
	
	static {
		mapAdditionalDataGA.put("cat_EDTS_cu:PositionNumber",new Clazz("PositionNumber"));
		mapAdditionalDataGA.put("cat_EDTS_cu:AdditionalInformation",new Clazz("AdditionalInformation"));
	}
	
	/**
	 * CurrencyCode fills currency.alpha3. The numeric currency.code is added by
	 * setCurrencyDigitCode when the payment element closes.
	 */
	private static Map<String,Clazz> mapDTSCurrencyPayment = new HashMap<String,Clazz>();
	
	static {
		mapDTSCurrencyPayment.put("cat_EDTS_cu:PositionsNumber",new Clazz("positionNumber"));
		mapDTSCurrencyPayment.put("cat_EDTS_cu:CurrencyAmount",new Clazz("currencySum",Double.class));
		mapDTSCurrencyPayment.put("cat_EDTS_cu:CurrencyCode",new Clazz("currency.alpha3"));
		mapDTSCurrencyPayment.put("cat_EDTS_cu:CurrencyRate",new Clazz("currencyExchange.currency",Double.class));
		mapDTSCurrencyPayment.put("cat_EDTS_cu:CurrencyQuantity",new Clazz("currencyRatio",Integer.class));
	}
	/**
	 * All three entries target regNumber. endElement tells them apart by object identity with
	 * these stored instances and appends them through setAdd in element order.
	 */
	private static Map<String, Clazz> mapGTDNumber = new HashMap();
	static {
		mapGTDNumber.put("cat_ru:CustomsCode", new Clazz("regNumber"));
		mapGTDNumber.put("cat_ru:RegistrationDate", new Clazz("regNumber"));
		mapGTDNumber.put("cat_ru:GTDNumber", new Clazz("regNumber"));
	}

	/**
	 * Listed so that the capture test resets the buffer. The reasons entries themselves are built
	 * by hand in endElement.
	 */
	private static Map<String, Clazz> mapReasonDescription = new HashMap();
	static {
		mapReasonDescription.put("cat_EDTS_cu:ReasonDescription", new Clazz("reason.name"));
	}

	/**
	 * General table, used outside sections and also inside a section when its own table has no
	 * entry. The Column entries are Boolean, CurrencyQuantity is Integer, and CurrencyDate
	 * overwrites the declarationDate set in the constructor.
	 */
	private static Map<String, Clazz> map = new HashMap();
	static {
		map.put("cat_ru:DocumentID", new Clazz("uniqueKey"));
		map.put("cat_ru:RefDocumentID", new Clazz("RefDocumentID"));
		map.put("DTSout_CU:CurrencyDate", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
		map.put("DTSout_CU:CurrencyRate", new Clazz("currencyExchangeUSD.currency", Double.class));
		map.put("DTSout_CU:CurrencyQuantity", new Clazz("CurrencyQuantity", Integer.class));
		map.put("DTSout_CU:ElectronicDocumentSign", new Clazz("ElectronicDocumentSign"));
		map.put("DTSout_CU:FormDTS",new Clazz("dccForm", Integer.class));
		map.put("DTSout_CU:CustomsCostMethodCode",new Clazz("costMethod.code"));
		map.put("DTSout_CU:BaseMethodCode",new Clazz("costBaseMethod.code"));
		map.put("cat_EDTS_cu:Column7A",new Clazz("question7a", Boolean.class));
		map.put("cat_EDTS_cu:Column7B",new Clazz("question7b", Boolean.class));
		map.put("cat_EDTS_cu:Column7C",new Clazz("question7c", Boolean.class));
		map.put("cat_EDTS_cu:Column8A",new Clazz("question8a", Boolean.class));
		map.put("cat_EDTS_cu:Column8B",new Clazz("question8b", Boolean.class));
		map.put("cat_EDTS_cu:Column9A",new Clazz("question9a", Boolean.class));
		map.put("cat_EDTS_cu:Column9B",new Clazz("question9b", Boolean.class));
	}
	
	/**
	 * Fixed order of steps. First the flag of a closing section is lowered and a table entry is
	 * picked. Then the reason, invoice-document and method 1 currency elements are handled by
	 * hand. Next the buffered text is converted and written. Last, repeating groups are stored and
	 * popped, and on the root end tag the classifier lookups run. Because flags are lowered first,
	 * a section's own end tag is looked up outside that section.
	 */
	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException {
		
		Clazz clazz = null;
		
		if (qualifiedName.equals("DTSout_CU:DTSoutSeller")) {
			isSender = false;
		}
		if (qualifiedName.equals("DTSout_CU:DTSoutBuyer")) {
			isRecipient = false;
		} 
		if (qualifiedName.equals("DTSout_CU:GTDNumber")) {
			isGTDNumber = false;
		} 
		if (qualifiedName.equals("DTSout_CU:AdditionalData")) {
			isAdditionalData = false;
		}
		if (qualifiedName.equals("DTSout_CU:DTSCurrencyPayment")) {
			isDTSCurrencyPayment = false;
		}
		if (qualifiedName.equals("DTSout_CU:DTSoutDeclarant")) {
			isDeclarant = false;
		} 
		if (qualifiedName.equals("DTSout_CU:DTSout_CUFilledPerson")) {
			isFiller = false;
		}
		if (qualifiedName.equals("DTSout_CU:DeliveryTerms")) {
			isDeliveryTerms = false;
		}
		if (qualifiedName.equals("DTSout_CU:DTSInvoiceDocuments")) {
			isDTSInvoiceDocuments = false;
		}
		if (qualifiedName.equals("DTSout_CU:DTSout_CUGoodsCustomsCost")) {
			isCUGoods = false;
		} 
		if (qualifiedName.equals("cat_EDTS_cu:DTSMethod1")) {
			isMethod1 = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method1CalculationBasis")) {
			isMethod1CalculationBasis = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method1AdditionalSum")) {
			isMethod1AdditionalSum = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method1Deduction")) {
			isMethod1Deduction = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:DTSMethod236")) {
			isMethod2 = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method2Basis")) {
			isMethod2Basis = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method2DealCorrect")) {
			isMethod2DealCorrect = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:IdenticalGoodsQuantity")) {
			isMethod2IdenticalGoodsQuantity = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:DeclaratedGoodsQuantity")) {
			isMethod2DeclaratedGoodsQuantity = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:DTSMethod46")) {
			isMethod4 = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method46Basis")) {
			isMethod46Basis = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method46Deduction")) {
			isMethod46Deduction = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:DeclaratedGoodsQuantity")) {
			isMethod46DeclaratedGoodsQuantity = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:DTSMethod56")) {
			isMethod5 = false;
		}
		if (qualifiedName.equals("cat_EDTS_cu:Method56Basis")) {
			isMethod56Basis = false;
		}
		if (qualifiedName.equals("DTSout_CU:ReasonApplyMethod")) {
			isReasonDescription = false;
		}
		
		
		
		// These checks are not chained. When several flags are up, the last matching assignment
		// wins, and the goods block below can replace any of them.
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
		
		if(isDeliveryTerms)
		{
			clazz = mapDeliveryTerms.get(qualifiedName);
		}
	
		// ReasonDescription text is kept in reasonDescription. Each end tag seen while the flag is
		// up appends a reasons child, numbered from the collection size, writes the last kept
		// description to reason.name, stores it and pops back to the parent.
		if (isReasonDescription) {
			clazz = null;
			if (qualifiedName.equals("cat_EDTS_cu:ReasonDescription")) {
				reasonDescription = curBuf.toString();
			} 
			Collection<Instance> col = getCollection(currentInstance, "reasons");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "reasons").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class,col.size()+"", "sortIndex");
			currentInstance.store();
			set(reasonDescription, "reason.name");
			currentInstance.store();
			removeLast();
		}

		// Invoice-document fields are collected across sibling end tags and written only once a
		// position number is known. The number, date and mode code must therefore close before
		// PositionNumber to be included. Position 4 goes to invoiceDocuments, 5 to
		// invoiceDocuments1 and 8 to invoiceDocuments2.
		if(isDTSInvoiceDocuments)
		{
			clazz = null;
			if (qualifiedName.equals("cat_ru:PrDocumentNumber")) {
				prDocumentNumber = curBuf.toString();
			} else 
			if (qualifiedName.equals("cat_ru:PrDocumentDate")) {
				prDocumentDate = curBuf.toString();
			} else
			if (qualifiedName.equals("cat_EDTS_cu:PresentedDocumentModeCode")) {
				prDocumentModeCode = curBuf.toString();
			} else 
			if (qualifiedName.equals("cat_EDTS_cu:PositionNumber")) {
				prPositionNumber = curBuf.toString();
			} 

			// All four pending fields are cleared after the write, so no branch matches again
			// until a new PositionNumber closes.
			if ("4".equals(prPositionNumber)) {
				Collection<Instance> col = getCollection(currentInstance, "invoiceDocuments");
				currentInstance = Util.getAttributeType(currentInstance.getType(), "invoiceDocuments").newInstance();
				nodes.add(currentInstance);
				col.add(currentInstance);
				set(Short.class,col.size()+"", "sortIndex");
				currentInstance.store();
				
				set(prDocumentNumber, "PrDocumentNumber");
				set(Date.class , prDocumentDate, "PrDocumentDate", "yyyy-MM-dd");
				set(prDocumentModeCode, "PrDocumentModeCode.code");
				prDocumentNumber = null;
				prDocumentDate = null;
				prDocumentModeCode = null;
				prPositionNumber = null;
				currentInstance.store();
				removeLast();
			}else if ("5".equals(prPositionNumber)){

				Collection<Instance> col = getCollection(currentInstance, "invoiceDocuments1");
				currentInstance = Util.getAttributeType(currentInstance.getType(), "invoiceDocuments1").newInstance();
				nodes.add(currentInstance);
				col.add(currentInstance);
				set(Short.class,col.size()+"", "sortIndex");
				currentInstance.store();
				
				set(prDocumentNumber, "PrDocumentNumber");
				set(Date.class , prDocumentDate, "PrDocumentDate", "yyyy-MM-dd");
				set(prDocumentModeCode, "PrDocumentModeCode.code");
				prDocumentNumber = null;
				prDocumentDate = null;
				prDocumentModeCode = null;
				prPositionNumber = null;
				currentInstance.store();
				removeLast();
			}else if ("8".equals(prPositionNumber)){

				Collection<Instance> col = getCollection(currentInstance, "invoiceDocuments2");
				currentInstance = Util.getAttributeType(currentInstance.getType(), "invoiceDocuments2").newInstance();
				nodes.add(currentInstance);
				col.add(currentInstance);
				set(Short.class,col.size()+"", "sortIndex");
				currentInstance.store();
				
				set(prDocumentNumber, "PrDocumentNumber");
				set(Date.class , prDocumentDate, "PrDocumentDate", "yyyy-MM-dd");
				set(prDocumentModeCode, "PrDocumentModeCode.code");
				// Only position 8 also looks up PrDocumentName from RegistrationTSClassifier,
				// using the mode code just written.
				setPrDocumentName("PrDocumentModeCode");
				prDocumentNumber = null;
				prDocumentDate = null;
				prDocumentModeCode = null;
				prPositionNumber = null;
				currentInstance.store();
				removeLast();
			}

		}

		if(isCUGoods)
		{
			if(isMethod1)
			{
				
				if(isMethod1CalculationBasis)
				{
					// The six currency elements below are not keys of this table, so clazz stays
					// null for them, the generic write skips them and the buffer is not cleared.
					clazz = mapMethod1CalculationBasis.get(qualifiedName);
					
						// These values go to nodes.get(0), the root, not to the goods item, so a
						// later goods item replaces what an earlier one wrote. Integer.parseInt
						// and Double.parseDouble throw NumberFormatException on empty or
						// non-numeric text, and the exception propagates out of endElement.
						if (qualifiedName.equals("cat_EDTS_cu:DealCurrencyCode")) {
							currencyCode = curBuf.toString();
							
							Util.set(nodes.get(0), currencyCode, "DealCurrencyCode.alpha3");
							currencyCode = null;
							nodes.get(0).store();
						}else if(qualifiedName.equals("cat_EDTS_cu:CurrencyQuantity")){
							if(curBuf!=null){
								dealCurrencyQuantity = Integer.parseInt(curBuf.toString());
								
								Util.set(nodes.get(0), dealCurrencyQuantity, "DealCurrencyQuantity");
								dealCurrencyQuantity = null;
								nodes.get(0).store();
							}
						}else if(qualifiedName.equals("cat_EDTS_cu:DealCurrencyRate")){
							if(curBuf!=null){
								dealCurrencyRate = Double.parseDouble(curBuf.toString());
								
								Util.set(nodes.get(0), dealCurrencyRate, "DealCurrencyRate.currency");
								dealCurrencyRate = null;
								nodes.get(0).store();
							}
						}else if(qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyCode")){
							if(curBuf!=null){
								currencyCode = curBuf.toString();
								
								Util.set(nodes.get(0), currencyCode, "IndirectCurrencyCode.alpha3");
								currencyCode = null;
								nodes.get(0).store();
							}
						}else if(qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyQuantity")){
							if(curBuf!=null){
								dealCurrencyQuantity = Integer.parseInt(curBuf.toString());
								
								Util.set(nodes.get(0), dealCurrencyQuantity, "IndirectCurrencyQuantity");
								dealCurrencyQuantity = null;
								nodes.get(0).store();
							}
						}else if(qualifiedName.equals("cat_EDTS_cu:IndirectCurrencyRate")){
							if(curBuf!=null){
								dealCurrencyRate = Double.parseDouble(curBuf.toString());
								
								Util.set(nodes.get(0), dealCurrencyRate, "IndirectCurrencyRate.currency");
								dealCurrencyRate = null;
								nodes.get(0).store();
							}
						}
						
					
				}
				else if(isMethod1AdditionalSum)
				{
					clazz = mapMethod1AdditionalSum.get(qualifiedName);
				}
				else if(isMethod1Deduction)
				{
					clazz = mapMethod1Deduction.get(qualifiedName);
					
				}
			}else if(isMethod2)
			{
				if(isMethod2Basis)
				{
					clazz = mapMethod2Basis.get(qualifiedName);
				}
				else if(isMethod2DealCorrect)
				{
					clazz = mapMethod2DealCorrect.get(qualifiedName);
				}
				else if(isMethod2IdenticalGoodsQuantity)
				{
					clazz = mapMethod2IdenticalGoodsQuantity.get(qualifiedName);
				}
				else if(isMethod2DeclaratedGoodsQuantity)
				{
					clazz = mapMethod2DeclaratedGoodsQuantity.get(qualifiedName);
				}
			}else if(isMethod4)
			{
				if(isMethod46Basis)
				{
					clazz = mapMethod46Basis.get(qualifiedName);
				}
				else if(isMethod46Deduction)
				{
					clazz = mapMethod46Deduction.get(qualifiedName);
				}
				else if(isMethod46DeclaratedGoodsQuantity)
				{
					clazz = mapMethod46DeclaratedGoodsQuantity.get(qualifiedName);	
				
				}
			}else if(isMethod5)
			{
				if(isMethod56Basis)
				{
					clazz = mapMethod56Basis.get(qualifiedName);
				}
			}else if(isAdditionalData)
			{
				clazz = mapAdditionalData.get(qualifiedName);
			}else if(isDTSCurrencyPayment)
			{
				clazz = mapDTSCurrencyPayment.get(qualifiedName);
			}
			else 
				clazz = mapCUGoods.get(qualifiedName);
		}
		
		// Falls back to the general table, also inside a section when the section table has no
		// entry for the name.
		if (clazz == null) 
			clazz = map.get(qualifiedName);
	
		if (clazz != null) {	
			if (clazz instanceof TimeClass) {
				// Nothing is written when the text is empty or no date is stored yet to receive
				// the time.
				if (curBuf.toString().length()==0 || Util.get(currentInstance, clazz.id) == null) {
				}
				else {
					TimeClass tc = (TimeClass)clazz;
					Date date = TimeClass.parse((Date)Util.get(currentInstance, clazz.id), curBuf.toString());
					Util.set(currentInstance, date, clazz.id);
				}
			} else if (clazz.clazz.getName().equals(String.class.getName())) {
				if (clazz == mapGTDNumber.get("cat_ru:CustomsCode")) {
					setAdd(curBuf.toString() + "/", clazz.id);
				} else if(clazz == mapGTDNumber.get("cat_ru:RegistrationDate")) {
					String date = curBuf.toString();
					// Takes characters 8-9, 5-6 and 2-3 of yyyy-MM-dd text, giving day, month and
					// two-digit year, so YYYY-MM-DD becomes DDMMYY/. Text shorter than ten
					// characters throws StringIndexOutOfBoundsException.
					String newdate = date.substring(8, 10) + date.substring(5, 7) + date.substring(2, 4) + "/";
					setAdd(newdate, clazz.id);
				} else if(clazz == mapGTDNumber.get("cat_ru:GTDNumber")) {
					setAdd(curBuf.toString(), clazz.id);
				} else {
					set(curBuf.toString(), clazz.id);
				}
			}
			else if (clazz.pattern != null) {
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			}
			else {
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
			// Clearing the buffer makes characters ignore text until the next captured element
			// opens.
			curBuf = null;
		}
		
		 // A group end tag stores the child and pops it, making its parent the current instance
		 // again.
		 if (qualifiedName.equals("DTSout_CU:DTSout_CUGoodsCustomsCost")) {
			currentInstance.store();
			removeLast();
		} 
		
		if (qualifiedName.equals("DTSout_CU:DeliveryTerms")) {
			currentInstance.store();
			removeLast();
		}
		
		if (qualifiedName.equals("DTSout_CU:AdditionalData")) {
			currentInstance.store();
			removeLast();
		}
		// The numeric currency code is resolved while the payment instance is still current,
		// before it is popped.
		if (qualifiedName.equals("DTSout_CU:DTSCurrencyPayment")) {
			setCurrencyDigitCode("currency");
			currentInstance.store();
			removeLast();
		}
		// On the root end tag, each setCountryDigitCode call reads prop.alpha2 and writes
		// prop.code when exactly one CountryTSClassifier entry matches; otherwise the code is left
		// as it was.
		if (qualifiedName.equals("DTSout_CU:DTSout_CU")) {
			setCountryDigitCode("senderOrgRegCountryCode");
			setCountryDigitCode("recipientOrgRegCountryCode");
			setCountryDigitCode("recipientOrgBranchCountry");
			setCountryDigitCode("payerOrgRegCountryCode");
			setCountryDigitCode("payerOrgBranchCountry");
			setCountryDigitCode("declarantOrgRegCountryCode");
			setCountryDigitCode("declarantOrgBranchCountry");
			setCountryDigitCode("DispatchCountry");
			setCountryDigitCode("DestinationCountry");
			setCountryDigitCode("DATransportNationality");
			setCountryDigitCode("BorderTransportNationality");
			setCountryDigitCode("TradeCountry");
			// Names collected from OrganizationName elements replace the ShortName values.
			// sender.name is written to nodes.get(0); the other two go to currentInstance, which
			// is the root again once every pushed child has been popped.
			if (cat_ru_OrganizationName.get("sender.name") != null)
				Util.set(nodes.get(0), cat_ru_OrganizationName.get("sender.name"), "sender.name");
			if (cat_ru_OrganizationName.get("recipient.name") != null)
				Util.set(currentInstance, cat_ru_OrganizationName.get("recipient.name"), "recipient.name");
			if (cat_ru_OrganizationName.get("declarant.name") != null)
				Util.set(currentInstance, cat_ru_OrganizationName.get("declarant.name"), "declarant.name");
			// The currency lookups run on the root, where the payment-level currency.alpha3 is not
			// set unless some element wrote it there.
			setCurrencyDigitCode("currency");
			setCurrencyDigitCode("DealCurrencyCode");
			setCurrencyDigitCode("IndirectCurrencyCode");
			currentInstance.store();
		}
		
			// Runs after the flags were lowered, which still works because OrganizationName closes
			// while its party block is open. curBuf is non-null here: the capture pass reset it,
			// and the generic write does not clear it for this unmapped name.
			if (isSender && "cat_ru:OrganizationName".equals(qualifiedName)) {
				cat_ru_OrganizationName.put("sender.name", curBuf.toString());
			}

			if (isRecipient && "cat_ru:OrganizationName".equals(qualifiedName))
				cat_ru_OrganizationName.put("recipient.name", curBuf.toString());

			if (isDeclarant && "cat_ru:OrganizationName".equals(qualifiedName))
				cat_ru_OrganizationName.put("declarant.name", curBuf.toString());
	} 

	/**
	 * SAX may split one text node over several calls, so chunks are appended. While curBuf is
	 * null, text is dropped.
	 */
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		if (curBuf == null) return;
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
	
	// HELP METHODS
	
	private void set(String obj, String id) {
		// Writes the string unchanged to the dotted path on the current instance.
		Util.set(currentInstance, obj, id);
	}
	
	private void setAdd(String obj, String id) {
		// Appends to the value already at id, or starts with obj when none is set, then passes the
		// result through Util.truncate before writing. For regNumber, the parts C/ then DDMMYY/
		// then N build up to C/DDMMYY/N.
		String s = (Util.get(currentInstance, id) == null) ? obj : Util.get(currentInstance, id) + obj;
		Util.set(currentInstance, Util.truncate(currentInstance, s, id), id);
	}
	
	private void set(Class clazz, String obj, String id) {
		// Format.b converts the text to clazz, for example Double for costs, Short for indexes and
		// Boolean for the Column entries.
		Util.set(currentInstance, Format.b(clazz, obj), id);
	}
	
	private void set(Class clazz, String obj, String id, String pattern) {
		// Parses a date with the given pattern through Format.bDate; the clazz argument is not
		// consulted.
		Util.set(currentInstance, Format.bDate(obj, pattern), id);
	}
	
	public Collection<Instance> getCollection(Instance instance, String name) {
		// Casts the named attribute to a collection, to which the group handlers add their new
		// children.
		return (Collection<Instance>)Util.get(instance, name);
	}

	/**
	 * Pops the last instance and makes the new last one current, or sets currentInstance to null
	 * when the list becomes empty. On an already empty list it only sets currentInstance to null.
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
	 * After all groups have closed, this is the root instance passed to the constructor.
	 */
	public Instance getInstance()
	{
		return currentInstance;
	}
	/**
	 * The classifier lookups share one pattern. An example instance carries the known key plus
	 * onDate and offDate, both set to the current date. filterByExample with the OnOff filter
	 * returns candidates, and the value is written only when exactly one matches; zero or several
	 * leave the target unchanged. Here the result is prop.code mapped to prop.short through
	 * UnitClassifier.
	 */
	private void setUnitAddShort(String prop) {
		Type type = ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		String code = (String)Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size()==1)
		{
			String _short = (String)Util.get(col.iterator().next(),"short");
			Util.set(currentInstance, _short, prop + ".short");
		}
		
	}
	/**
	 * Maps prop.code to the RegistrationTSClassifier name and writes it to PrDocumentName.
	 */
	private void setPrDocumentName(String prop) {
		Type type = ctx.getTypeFactory().getType("RegistrationTSClassifier");
		Instance ex = type.newInstance();
		String code = (String)Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size()==1)
		{
			String name = (String)Util.get(col.iterator().next(),"name");
			Util.set(currentInstance, name, "PrDocumentName");
		}
		
	}
	/**
	 * Maps prop.code to prop.alpha2 through CountryTSClassifier.
	 */
	private void setCountryAlphaCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String code = (String)Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size()==1)
		{
			String alpha2 = (String)Util.get(col.iterator().next(),"alpha2");
			Util.set(currentInstance, alpha2, prop + ".alpha2");
		}
		
		
	}
	/**
	 * Maps prop.alpha2 to the numeric prop.code through CountryTSClassifier.
	 */
	private void setCountryDigitCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String)Util.get(currentInstance, prop + ".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size()==1)
		{
			String code = (String)Util.get(col.iterator().next(),"code");
			Util.set(currentInstance, code, prop + ".code");
		}
	}
	/**
	 * Maps prop.alpha3 to prop.code through CurrencyClassifier.
	 */
	private void setCurrencyDigitCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String)Util.get(currentInstance, prop + ".alpha3");
		Util.set(ex, alpha2, "alpha3");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size()==1)
		{
			String code = (String)Util.get(col.iterator().next(),"code");
			Util.set(currentInstance, code, prop + ".code");
		}
	}
	/**
	 * Section flags, raised by startElement and lowered by endElement. They are boxed but only
	 * ever assigned true or false, so unboxing them in the tests never meets null.
	 */
	private Boolean isMethod1 = false;
	private Boolean isMethod1CalculationBasis = false;
	private Boolean isMethod1AdditionalSum = false;
	private Boolean isMethod1Deduction = false;
	private Boolean isMethod2 = false;
	private Boolean isMethod2Basis = false;
	private Boolean isMethod2DealCorrect = false;
	private Boolean isMethod2IdenticalGoodsQuantity = false;
	private Boolean isMethod2DeclaratedGoodsQuantity = false;
	private Boolean isMethod4 = false;
	private Boolean isMethod46Basis = false;
	private Boolean isMethod46Deduction = false;
	private Boolean isMethod46DeclaratedGoodsQuantity = false;
	private Boolean isMethod5 = false;
	private Boolean isMethod56Basis = false;
	private Boolean isSender = false;
	private Boolean isRecipient = false;
	private Boolean isDeclarant = false;
	private Boolean isFiller = false;
	private Boolean isCUGoods = false;
	private Boolean isGTDNumber = false;
	private Boolean isDTSInvoiceDocuments = false;
	private Boolean isDTSCurrencyPayment = false;
	private Boolean isAdditionalData = false;
	private Boolean isDeliveryTerms = false;
	private Boolean isReasonDescription = false;
	/**
	 * Invoice-document values gathered across sibling elements until a PositionNumber of 4, 5 or 8
	 * triggers the write.
	 */
	private String prDocumentNumber = null;
	private String prDocumentDate = null;
	private String prDocumentModeCode = null;
	private String prPositionNumber = null;
	/**
	 * Scratch holders for the method 1 currency values; each is reset to null right after being
	 * written to the root.
	 */
	private String currencyCode = null;
	private Double dealCurrencyRate = null;
	private Integer dealCurrencyQuantity = null;
	protected String positionNumber = null;
	protected String additionalInformation = null;
	/**
	 * Last captured reason text, reused for each reasons entry until replaced.
	 */
	private String reasonDescription = null;
	/**
	 * Stack of open instances. Index 0 is the root from the constructor, and the last entry is
	 * kept equal to currentInstance by each push and by removeLast.
	 */
	private List<Instance> nodes = new ArrayList();
	/**
	 * Organisation names keyed by party path. They are filled at OrganizationName end tags and
	 * applied when the root element closes; a later name for the same party replaces an earlier
	 * one.
	 */
	private Map<String, String> cat_ru_OrganizationName = new HashMap();
	private Map<String, String> cat_EDTS_cu_CurrencyCode = new HashMap();
	/**
	 * Supplies the type factory used for the classifier lookups.
	 */
	private Context ctx;
	/**
	 * Instance that field values are written to; it changes only when a group is pushed or
	 * removeLast pops one.
	 */
	protected Instance currentInstance;
	
	
	
}
