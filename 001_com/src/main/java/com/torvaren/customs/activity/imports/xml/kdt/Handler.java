/*
 * Parses a KDT XML document as a SAX ContentHandler and copies its values into a tree of
 * configurator Instance objects rooted at the declaration passed to the constructor. startElement
 * first decides, from the open-block flags, whether the new tag's text is captured in curBuf. It
 * then raises the flag of the block the tag opens and, for repeating blocks, creates a child
 * Instance in a collection attribute of the current one and pushes it on the nodes stack.
 * characters appends text to curBuf. endElement lowers flags, resolves the tag through the static
 * tag-to-attribute map of the innermost active block, converts and writes the text, then stores
 * and pops finished children. Closing tags also complete classifier codes through ctx, split long
 * goods descriptions and redistribute supplementary quantities using a query on the PaymentsType
 * and SubNomenclature tables.
 */
package com.torvaren.customs.activity.imports.xml.kdt;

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
 * All parse state lives in instance fields and is never reset between documents, so one handler
 * holds the state of one parse; the filled tree is read back through getInstance.
 */
public class Handler implements ContentHandler{
	private static final Logger log = Logger.getLogger( Handler.class );

	/**
	 * Collects element text. startElement swaps in a fresh buffer only for tags known to the
	 * active block's map, or to the root map outside every block. characters appends while the
	 * buffer is non-null, and endElement sets it to null after writing a value, so later text is
	 * ignored until the next captured tag opens. The currentInstance and nodes fields below stay
	 * in step: currentInstance is always the last element of nodes, or null once nodes is empty.
	 */
	protected StringBuffer curBuf = new StringBuffer();
	
	// текущий заполняемый объект; переключается в startElement и endElement.
	protected Instance currentInstance;
	
	// корневой объект декларации, переданный при инициализации
	protected Instance decl;
	
	// список объектов - типа стека
	protected List<Instance> nodes = new ArrayList<Instance>();
	
	// флаги нахождения внутри вложенных блоков тегов.
	protected Boolean isSender                        = false;
	/**
	 * Raised when cat_ru:OrganizationName opens and lowered only by a closing cat_ru:Address.
	 * Within a party block it therefore selects the ID-card address map for an address that
	 * follows a person's name.
	 */
	private  Boolean isOrgName                        = false;
	/**
	 * Raised by cat_ru:ShortName and lowered the same way as isOrgName; it selects the
	 * organization address map of the open party.
	 */
	private  Boolean isShortName                      = false;
	/**
	 * True between the opening and closing cat_ru:Address. Combined with isOrgName or isShortName
	 * it routes a party's address tags to one of its two address maps. Without either name flag
	 * those tags reach the party's main map, which has no address keys, and the root map has none
	 * either, so they are not written.
	 */
	protected Boolean isAddress                       = false;
	/**
	 * Party flags are raised by the party's opening tag and lowered by its closing tag. If several
	 * were true together, startElement would test sender, recipient, payer and declarant in that
	 * order, while in endElement the declarant block, checked last, would decide.
	 */
	protected Boolean isRecipient                     = false;
	protected Boolean isDeclarant                     = false;
	protected Boolean isPayer                         = false;
	/**
	 * Inside KDTout:BranchDescription the branch map of the open party replaces both its main and
	 * its address maps, whatever the address flags say.
	 */
	protected Boolean isBranch                        = false;

	/**
	 * Contract and certificate sub-blocks of the customs representative; each picks its own small
	 * map for PrDocumentNumber and PrDocumentDate.
	 */
	private  Boolean isContractRepresDecl             = false;
	private  Boolean isCustomsRepresCertificate       = false;
	/**
	 * True inside KDTout:KDTFilledInfo. endElement then uses mapDTFilledInfo and the filler,
	 * person and representative maps that write filler-side attributes. Outside it, the
	 * DT-prefixed maps with the same keys write the DTfiller attributes instead.
	 */
	private         boolean isKdtFiller               = false;
	/**
	 * Main contract terms are written straight to the current instance, since this block pushes no
	 * child.
	 */
	private  Boolean isCUMainContractTerms            = false; 
	/**
	 * Unlike most flags, lowered in the closing section of endElement together with storing and
	 * popping the guarantee child.
	 */
	private  Boolean isGuarantee                      = false;
	/**
	 * While the consignment is open, its two transport sub-flags below take precedence over the
	 * consignment map.
	 */
	private  Boolean isCUConsigment                   = false;
	private  Boolean isDATransport                    = false;
	private  Boolean isBorderTransport                = false;
	/**
	 * Goods location block; its fields go to the DTWareLocation child pushed when the block opens.
	 */
	private  Boolean isCUGoodsLocation                = false;
	/**
	 * Customs payment block; it stays raised while a nested payment document is read, so both use
	 * mapCUCustomsPayment.
	 */
	private  Boolean isCUCustomsPayment               = false;	
	private  Boolean isCUDelayPayments                = false;
	/**
	 * True inside KDTout:KDToutGoods. startElement and endElement then consult only one goods
	 * sub-map, each method with its own fixed priority among the nested sub-block flags, and
	 * mapCUGoods as the default.
	 */
	private  Boolean isCUGoods                        = false;
	/**
	 * Group description and IPO blocks each push a child under the ware, and their maps write to
	 * that child.
	 */
	private  Boolean isGoodsGroupDescription          = false;
	private  Boolean isGoodsIPO               	      = false;

	/**
	 * Presented documents, payment calculations and preceding documents also push children of the
	 * ware when they open.
	 */
	private  Boolean isCUPresentedDocument            = false;
	private  Boolean isCUCustomsPaymentCalculation    = false;
	private  Boolean isCUPrecedingDocument            = false;
	/**
	 * Container and CIM blocks; isCIMRange is consulted only while isCIMIdDetails is raised.
	 */
	private  Boolean isContainer                      = false;
	private  Boolean isCIMIdDetails                   = false;
	private  Boolean isCIMRange                       = false;
	/**
	 * True inside KDTout:KDToutCustomsConditions. It gates the processing children created in
	 * startElement and their finishing steps in endElement.
	 */
	private  Boolean isProcessingGoods                = false;
	/**
	 * Raised by catESAD_cu:ProcessingProduct only while customs conditions are open, and lowered
	 * when that tag closes.
	 */
	private  Boolean isProcessingProduct              = false;
	/**
	 * Waste and heels flags route description tags into DescWaste or DescHeels instead of writing
	 * them directly.
	 */
	private  Boolean isWasteProduct					  = false;
	private  Boolean isHeels						  = false;
	/**
	 * Processing place block; its address map has priority over the waste, heels and general
	 * processing maps.
	 */
	private  Boolean isPlaceProcessing       	      = false;
	/**
	 * Read together with SupplementaryGoodsQuantityCount: the first, second and third
	 * SupplementaryGoodsQuantity1 block of a goods item fill the quantity, exciseQuantity and
	 * dueQuantity slots. A fourth or later block matches none of these branches and falls through
	 * to the default goods map.
	 */
	private  Boolean isSupplementaryGoodsQuantity1    = false;
	/**
	 * RB supplementary quantity block, mapped to the STZ fields of the ware.
	 */
	private  Boolean isRBSupplementaryGoodsQuantity   = false;
	/**
	 * Lowered only where the DTAutoInfo child is stored and popped.
	 */
	private  Boolean isAutoInfo                       = false;
	
	/**
	 * Filled person block; whether filler or DTfiller attributes are written depends on
	 * isKdtFiller.
	 */
	private  Boolean isFilledPerson                   = false;
	/**
	 * The contract and certificate sub-flags are raised or lowered only while this flag is set.
	 */
	private  Boolean isCUESADCustomsRepresentative    = false;

	/**
	 * Raised when cat_ru:OrganizationName opens inside the declarant block; this class never
	 * lowers it.
	 */
	protected  Boolean isDeclarantIdCard              = false;
	
	
	/**
	 * While true, every opening tag gets a fresh buffer, and the closing CustomsCode,
	 * RegistrationDate and GTDNumber tags assemble gtdRegistryNumber.
	 */
	private         boolean isGtdRegistryNumber       = false;
	/**
	 * Same role for KDTout:GoodsReleaseNumber, whose CustomsCode and ReleaseNumber parts build
	 * goodsReleaseNumber.
	 */
	private         boolean isGoodsReleaseNumber      = false;
	
	/**
	 * Becomes true when the first catESAD_cu:ESADProductQuantityQuota of a goods item closes, and
	 * is reset when the next goods item opens. Only the second and later quota blocks of an item
	 * therefore use mapGoodsQuota2.
	 */
	private         boolean isGoodsQuotaLoaded        = false;
	/**
	 * True only between the opening and closing quota tag.
	 */
	private         boolean isGoodsQuota              = false;

	/**
	 * Both assembled strings start empty and are written to the instance only when non-empty. They
	 * are not reset between occurrences; a new block overwrites them from its CustomsCode tag.
	 */
	private String  gtdRegistryNumber   = "";
	private String  goodsReleaseNumber  = "";
	
	/**
	 * Счетчик для блока KDTout:SupplementaryGoodsQuantity1 (дополнительные единицы измерения)
	 */
	private Short SupplementaryGoodsQuantityCount = 0;
	
	/**
	 * Количество товаров (блоков KDTout:KDToutGoods)
	 */
	protected Integer goodsQuantity = 0;
	
	/**
	 * Счетчик блоков catESAD_cu:GoodsDescription в товаре
	 */	
	private Short GoodsDescriptionCount = 0;	
	
	/**
	 * Счетчик для групп catESAD_cu:Heels (транзакция обработка)	
	 */
	private Short ProcessHeels = 0;
	
	/**
	 * Текущий номер группы catESAD_cu:Heels (транзакция обработка)
	 */
	private Short CurrentProcessHeels = 0;
	
	/**
	 * Описание товара catESAD_cu:Heels (транзакция обработка)
	 */
	private StringBuffer DescHeels = new StringBuffer();
	
	/**
	 * Счетчик для групп catESAD_cu:WasteProducts (транзакция обработка)
	 */
	private Short ProcessWaste = 0;
	
	/**
	 * Текущий номер  catESAD_cu:WasteProducts (транзакция обработка)
	 */
	private Short CurrentProcessWaste = 0;
	
	/**
	 * Описание товара  catESAD_cu:WasteProducts  (транзакция обработка)
	 */	
	private StringBuffer DescWaste = new StringBuffer();	
	/**
	 * Text of the latest PresentedDocumentModeCode read inside a presented document.
	 */
	private String CurrentModeCode = new String();
	
	/**
	 * Unit codes returned for the current nomenclature code: dutyUnits holds those of payment type
	 * 2, exciseUnits those of type 3 and allUnits every non-null unit. defineSubNomenclatures
	 * clears all three before each query.
	 */
	private HashSet<String> dutyUnits   = new HashSet<String>(); 
	private HashSet<String> exciseUnits = new HashSet<String>(); 
	private HashSet<String> allUnits    = new HashSet<String>(); 
	/**
	 * True only when the last query and its analysis finished without an SQLException; setUnits
	 * returns without touching the quantities otherwise.
	 */
	private boolean subNomenclaturesLoaded = false;
	
	/**
	 * Supplies the type factory for classifier lookups and the session attribute that holds the
	 * Hibernate session.
	 */
	protected Context ctx;
	 
	
	/**
	 * Describes where a tag's text goes. id is a dotted attribute path passed to Util.set. clazz
	 * is the target type for Format.b, String by default, in which case the text is written as is.
	 * A non-null pattern makes endElement parse the text as a date with Format.bDate instead.
	 */
	protected static class Clazz{
		String id;
		Class clazz = String.class;
		String pattern;
		Clazz(String id) {
			this.id = id;
		}
		Clazz(String id, Class clazz ) {
			this.id = id;
			this.clazz = clazz;
		}
		Clazz(String id, Class clazz, String pattern ){
			this.id      = id;
			this.clazz   = clazz;
			this.pattern = pattern;
		}
	}
	/**
	 * A Clazz whose text is a time of day to be merged into a date already stored at the same id;
	 * endElement checks for it before the String case.
	 */
	private static class TimeClass extends Clazz{
		TimeClass( String id ){
			super(id);
		}
		/**
		 * Parses the time with XMLUtil.parseTime, then overwrites that calendar's year, month and
		 * day with those of date, so the result keeps the parsed time fields on the given day.
		 */
		static Date parse( Date date, String time ){
			Calendar cal = XMLUtil.parseTime( time );
			Calendar tmp = Calendar.getInstance();
			tmp.setTime(date);
			
			cal.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH),tmp.get(Calendar.DAY_OF_MONTH));
			
			return cal.getTime();
		}
	}
	
	public void setDocumentLocator(Locator locator) {
		// net delat
		
	}

	public void startDocument() throws SAXException {
		// net delat
	}

	public void endDocument() throws SAXException {
		//net delat
		
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// net delat
		
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		// net delat
		
	}
	
	/**
	 * The root declaration becomes the current instance and the bottom of the nodes stack, is
	 * stored once, and gets the current date as declarationDate. A KDTout:ExecutionDate read
	 * inside KDTout:KDTFilledInfo later overwrites that date through mapDTFilledInfo.
	 */
	public Handler(Context ctx , Instance instance) {
		this.decl = instance;
		this.currentInstance = decl;
		nodes.add(currentInstance);
		currentInstance.store();
		this.ctx = ctx;
		Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
	}
	
	
	/**
	 * Метод для инициализации объектов и переключения текущего объекта в нужное состояние для записи данных.
	 * @param ns  uri namespace
	 * @param localName локальное имя.
	 * @param name - полное имя (префикс:localName)  
	 */
	
	public void startElement(String ns ,String localName , String name , Attributes attrs) throws SAXException {
		
		// First phase: decide whether this tag's text will be captured. Only the first active
		// block in this chain is consulted, and the flags for the tag being opened are raised only
		// further down, so a block's own opening tag is checked against the enclosing context.
		// Inside a block, a tag missing from that block's map keeps the current buffer, which may
		// be null. Inside the registry and release number blocks every tag gets a fresh buffer,
		// because their parts are read by name in endElement rather than through a map.
		if (isGtdRegistryNumber)
			curBuf = new StringBuffer();
		else if (isGoodsReleaseNumber)
			curBuf = new StringBuffer();
		else if (isSender){
			// Within a party: branch map first, then the ID-card address map when the address
			// follows cat_ru:OrganizationName, then the organization address map after
			// cat_ru:ShortName, and otherwise the party's main map. The same order is repeated for
			// the other three parties below.
			if (isBranch) {
				if (mapSenderBranch.containsKey(name))
					curBuf = new StringBuffer();
			} else {
				if ((isAddress)&&(isOrgName)){
					if (mapSenderIdCardAddress.containsKey(name))
						curBuf = new StringBuffer();
				} else if ((isAddress)&&(isShortName)){
					if (mapSenderAddress.containsKey(name))
						curBuf = new StringBuffer();	
				} else if (mapSender.containsKey(name))
					curBuf = new StringBuffer();
			}
		} else if (isRecipient) {
			if (isBranch) {
				if (mapRecipientBranch.containsKey(name))
					curBuf = new StringBuffer();
			} else {
				if ((isAddress)&&(isOrgName)){
					if (mapRecipientIdCardAddress.containsKey(name))
						curBuf = new StringBuffer();
				} else if ((isAddress)&&(isShortName)){
					if (mapRecipientAddress.containsKey(name))
						curBuf = new StringBuffer();
				} else if (mapRecipient.containsKey(name))
					curBuf = new StringBuffer();
			}
		} else if (isPayer) {
			if (isBranch) {
				if (mapPayerBranch.containsKey(name))
					curBuf = new StringBuffer();
			} else {
				if ((isAddress)&&(isOrgName)){
					if (mapPayerIdCardAddress.containsKey(name))
						curBuf = new StringBuffer();
				} else if ((isAddress)&&(isShortName)){
					if (mapPayerAddress.containsKey(name))
						curBuf = new StringBuffer();
				} else if (mapPayer.containsKey(name))
					curBuf = new StringBuffer();
			}
		} else if (isDeclarant) {
			if (isBranch) {
				if (mapDeclarantBranch.containsKey(name))
					curBuf = new StringBuffer();
			} else {
				if ((isAddress)&&(isOrgName)){
					if (mapDeclarantIdCardAddress.containsKey(name))
						curBuf = new StringBuffer();
				} else if ((isAddress)&&(isShortName)){
					if (mapDeclarantAddress.containsKey(name))
						curBuf = new StringBuffer();
				} else if (mapDeclarant.containsKey(name))
					curBuf = new StringBuffer();
			}
		} else if (isFilledPerson) {
			// The filled person and representative branches use the filler-side maps here even
			// outside KDTout:KDTFilledInfo. Their keys match the DT variants used by endElement,
			// so the capture decision is the same in both cases.
			if (mapFilledPerson.containsKey(name))
				curBuf = new StringBuffer();
		} else if (isCUESADCustomsRepresentative) {
			if (isContractRepresDecl) {
				if (mapContractRepresDecl.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isCustomsRepresCertificate){
				if (mapCustomsRepresCertificate.containsKey(name))
					curBuf = new StringBuffer();
			} else if (mapCustomsRepresentative.containsKey(name))
				curBuf = new StringBuffer();
		}  else if (isCUMainContractTerms) {
			if (mapCUMainContractTerms.containsKey(name))
				curBuf = new StringBuffer();
		} else if (isCUConsigment) { 
			// In the consignment, the departure/arrival transport map wins over the border
			// transport map, and the consignment map applies otherwise.
			if (isDATransport) {
				if (mapDATransport.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isBorderTransport){
				if (mapBorderTransport.containsKey(name))
					curBuf = new StringBuffer();
			} else if (mapCUConsigment.containsKey(name))
				curBuf = new StringBuffer();
		}  else if (isCUGoodsLocation) {
			if (mapCUGoodsLocation.containsKey(name))
				curBuf = new StringBuffer();
		} else if (isCUCustomsPayment) {
			if (mapCUCustomsPayment.containsKey(name))
				curBuf = new StringBuffer();
		} else if (isCUDelayPayments) {
			if (mapCUDelayPayments.containsKey(name))
				curBuf = new StringBuffer();
		} else if (isGuarantee) {
			if (mapGuarantee.containsKey(name))
				curBuf = new StringBuffer();			
		} else if (isCUGoods) {
			// Goods sub-blocks in priority order; only the first active one decides, and
			// mapCUGoods is the default.
			if (isGoodsGroupDescription) {
				if (mapGoodsGroupDescription.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isGoodsIPO) {
				if (mapCUGoodsIPO.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isCUPrecedingDocument) {
				if (mapCUPrecedingDocument.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isCUPresentedDocument) {
				if (mapCUPresentedDocument.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isCUCustomsPaymentCalculation) {
				if (mapCUCustomsPaymentCalculation.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isContainer) {
				if (mapContainer.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isCIMIdDetails) {
				if (isCIMRange) {
					if (mapCIMRange.containsKey(name))
						curBuf = new StringBuffer();
				} else {
					if (mapCIMIdDetails.containsKey(name))
						curBuf = new StringBuffer();
				} 
			} else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 1) {
				if (mapGoodsSuppQuantity2.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 2) {
				if (mapGoodsSuppQuantity3.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 3) {
				if (mapGoodsSuppQuantity4.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isRBSupplementaryGoodsQuantity) {
				if (mapRBSupplementaryGoodsQuantity.containsKey(name))
					curBuf = new StringBuffer();
			} else if (isAutoInfo) {
				if (mapAutoInfo.containsKey(name))
					curBuf = new StringBuffer();		
				
			} else if (isProcessingGoods) {
				if (isPlaceProcessing) {
					if (mapPlaceProcessing.containsKey(name))
						curBuf = new StringBuffer();
				} else {
					if (mapProcessingGoods.containsKey(name))
						curBuf = new StringBuffer();
				}
			
		    //Второй и следующие блоки catESAD_cu:GoodsDescription товара пишутся в DTWareDescription
			} else if (name.equals("catESAD_cu:GoodsDescription")) {
				// Counts descriptions of this goods item read outside the sub-blocks above; it is
				// reset to 0 when KDTout:KDToutGoods opens.
				GoodsDescriptionCount = (short) (GoodsDescriptionCount + 1);
				// From the second description on, a DTWareDescription child is pushed so the text
				// lands on it instead of on the ware; endElement pops it when the same tag closes.
				// Example: three descriptions give the ware one description and two children with
				// sortIndex 1 and 2.
				if (GoodsDescriptionCount > 1) {
				    // The collection is taken from the ware before currentInstance is switched to
				    // the new child.
				    Collection <Instance> col = getCollection(currentInstance,"DTWareDescription");
					
			        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTWareDescription").newInstance();
			        nodes.add(currentInstance);
			        col.add( currentInstance );
			        set(Short.class, col.size()+"", "sortIndex" );
			        currentInstance.store();
				}	
				
				if (mapCUGoods.containsKey(name))
					curBuf = new StringBuffer();
			} else {
				if (mapCUGoods.containsKey(name))
					curBuf = new StringBuffer();
			}
			
		} else if (map.containsKey(name))
			curBuf = new StringBuffer();
		
		
		// Second phase: raise the flag of the block this tag opens and, for repeating blocks, push
		// a new child instance. This runs after the buffer decision above for the same tag.
		if (name.equals("KDTout:GtdRegistryNumber"))
			isGtdRegistryNumber = true;
		
		if (name.equals("KDTout:GoodsReleaseNumber"))
			isGoodsReleaseNumber = true;
		
		// Only the flag is raised here; endElement combines it with isGoodsQuotaLoaded.
		if (name.equals("catESAD_cu:ESADProductQuantityQuota"))
			isGoodsQuota = true;
		
		// The filler block has no branch in the capture chain above; its KDTout:ExecutionDate is
		// captured because the root map also contains that key.
		if (name.equals("KDTout:KDTFilledInfo"))
			isKdtFiller = true;
		
		if (name.equals("KDTout:KTDoutDeclarant"))
			isDeclarant = true;
		
		if (name.equals("KDTout:KTDoutConsignor")) 
			isSender = true;
		
		/*
		 * isOrgName - блок физического лица (cat_ru:OrganizationName -> *IdCard.FIO),
		 * isShortName - блок организации (cat_ru:ShortName -> *.name);
		 * по ним определяется, к чему относится следующий cat_ru:Address.
		 */
		
		if (name.equals("cat_ru:OrganizationName")) {
			isOrgName = true;
			
			// Unlike isOrgName, this flag is not cleared when an address closes.
			if (isDeclarant)
				isDeclarantIdCard = true;
		}
		
		if (name.equals("cat_ru:ShortName")) 
			isShortName = true;
		
		if (name.equals("cat_ru:Address")) 
			isAddress = true;
		
		
		if (name.equals("KDTout:KTDoutConsignee")) 
			isRecipient = true;
		
		if (name.equals("KDTout:KTDoutFinancialAdjustingResponsiblePerson")) 
			isPayer = true;
		
		// Branch descriptions of any party share this one flag.
		if (name.equals("KDTout:BranchDescription")) 
			isBranch = true;
		
		if (name.equals("KDTout:RBSupplementaryGoodsQuantity"))
			isRBSupplementaryGoodsQuantity = true;
		
		if (name.equals("KDTout:FilledPerson"))
			isFilledPerson = true;
		
		if (name.equals("KDTout:CustomsRepresentative")) 
			isCUESADCustomsRepresentative = true;
		
		// Representative sub-blocks count only when they appear inside
		// KDTout:CustomsRepresentative.
		if ((isCUESADCustomsRepresentative) && (name.equals("catESAD_cu:ContractRepresDecl"))) 
			isContractRepresDecl = true;
		
		if ((isCUESADCustomsRepresentative) && (name.equals("catESAD_cu:CustomsRepresCertificate"))) 
			isCustomsRepresCertificate = true;
		
		if (name.equals("KDTout:KDToutMainContractTerms"))
			isCUMainContractTerms = true;
		
		// Repeating-block pattern used below: fetch the parent's collection attribute, create an
		// instance of that attribute's type, push it, add it to the collection, set its sortIndex
		// to the new collection size and store it. currentInstance must be switched before set is
		// called, because set writes to currentInstance. Example: the third guarantee under the
		// root gets sortIndex 3.
		if (name.equals("KDTout:Guarantee")) {
			isGuarantee = true;
			Collection <Instance> col = getCollection(currentInstance,"DTGuarantee");
			
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTGuarantee").newInstance();
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		} 
		
		if (name.equals("KDTout:KDTGoodsLocation")) 
			isCUGoodsLocation = true;
		
		if (name.equals("KDTout:KTDoutConsigment")) 
			isCUConsigment = true;
		
		if (name.equals("KDTout:KDToutCustomsConditions"))
			isProcessingGoods = true;
	
		if ((isProcessingGoods) && (name.equals("catESAD_cu:ProcessingProduct")))
			isProcessingProduct = true;
		
		if (name.equals("catESAD_cu:PlaceProcessing")) 
			isPlaceProcessing = true;
			
		// isCUGoodsLocation is raised just above for this same tag, so this test holds for every
		// KDTout:KDTGoodsLocation.
		if ((isCUGoodsLocation) && (name.equals("KDTout:KDTGoodsLocation"))) {
			Collection <Instance> col = getCollection(currentInstance,"DTWareLocation");
			
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTWareLocation").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}
		
		// A BorderCustomsOffice becomes a child only inside the consignment; the matching pop in
		// endElement uses the same condition.
		if ((isCUConsigment) && (name.equals("catESAD_cu:BorderCustomsOffice"))) {
			Collection <Instance> col = getCollection(currentInstance,"DTBorderCustomsOffice");
			
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTBorderCustomsOffice").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		} 
		
		if ((isCUConsigment) && (name.equals("KDTout:KDToutBorderTransport")))
			isBorderTransport = true;
		
		if ((isCUConsigment) && (name.equals("KDTout:KDToutDepartureArrivalTransport")))
			isDATransport = true;
		
		// The counter is not reset here but when the goods item opens, so it numbers the blocks
		// within one item: 1, 2, 3 and so on.
		if ((isCUGoods) && (name.equals("KDTout:SupplementaryGoodsQuantity1"))) {
			isSupplementaryGoodsQuantity1 = true;
			SupplementaryGoodsQuantityCount = (short) (SupplementaryGoodsQuantityCount + 1);
		}
			
		// TransportMeans becomes a child of whichever transport block is open, so fields such as
		// transportRecord.vin and transportKindCode.code go to that child rather than to the
		// consignment level.
		if ((isBorderTransport) && (name.equals("KDTout:TransportMeans"))) {
			Collection <Instance> col = getCollection(currentInstance,"DTBorderTransportMeans");
			
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTBorderTransportMeans").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		} 
		
		if ((isDATransport) && (name.equals("KDTout:TransportMeans"))) {
			Collection <Instance> col = getCollection(currentInstance,"DTDATransportMeans");
			
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTDATransportMeans").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}
		
		// A customs payment opens a calculationDetalis child; a nested KDTout:PaymentDocument then
		// becomes a child of that child.
		if (name.equals("KDTout:KDToutCustomsPayment")) {
			isCUCustomsPayment = true;
			Collection <Instance> col = getCollection(currentInstance,"calculationDetalis");
			
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "calculationDetalis").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		} 
		
		// Its fields still resolve through mapCUCustomsPayment, because isCUCustomsPayment stays
		// raised, but they are written to the KDTPaymentDocument instance.
		if ((isCUCustomsPayment) && (name.equals("KDTout:PaymentDocument"))) {
			Collection <Instance> col = getCollection(currentInstance,"KDTPaymentDocument");
			
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "KDTPaymentDocument").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		} 
		
		if (name.equals("KDTout:CUDelayPayments")) {
			isCUDelayPayments = true;
			Collection <Instance> col = getCollection(currentInstance,"DTDelayPayments");
			
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTDelayPayments").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		} 
		
		// Opening a goods item resets the per-item counters and the quota marker, then pushes a
		// wares child. goodsQuantity becomes the new collection size, so it equals the 1-based
		// position of the item, and it is written as wareIndex instead of sortIndex.
		if (name.equals("KDTout:KDToutGoods")) {
			isCUGoods = true;
			isGoodsQuotaLoaded = false;
			SupplementaryGoodsQuantityCount = 0;
			GoodsDescriptionCount = 0;
			
			Collection <Instance> col = getCollection(currentInstance,"wares");
			
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "wares").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        goodsQuantity = col.size();
	        set(Short.class, goodsQuantity+"", "wareIndex" );
	    	currentInstance.store();
		} 
		
		// Group descriptions, IPO numbers, preceding and presented documents, containers and
		// payment calculations each push a child under the current instance, which inside a goods
		// item is the ware.
		if (name.equals("catESAD_cu:GoodsGroupDescription")) {
			isGoodsGroupDescription = true;
			Collection <Instance> col = getCollection(currentInstance,"DTWareGroupInformation");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTWareGroupInformation").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		} 
		
		if (name.equals("catESAD_cu:IPObjectRegistryNum")) {
			isGoodsIPO = true;
			Collection <Instance> col = getCollection(currentInstance,"DTWareIPO");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTWareIPO").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		} 
		
		if (name.equals("KDTout:KDToutPrecedingDocument")) {
			isCUPrecedingDocument = true;
			Collection <Instance> col = getCollection(currentInstance,"DTPrecedingDocument");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTPrecedingDocument").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		} 
		
		if (name.equals("KDTout:KDToutPresentedDocument")) {
			isCUPresentedDocument = true;
			Collection <Instance> col = getCollection(currentInstance,"DTPresentedDocument");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTPresentedDocument").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		} 
		
		if (name.equals("catESAD_cu:ContainerNumber")) {
			isContainer = true;
			Collection <Instance> col = getCollection(currentInstance,"DTContainerNumber");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTContainerNumber").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}
		
		// CIMIdDetails only raises a flag; each catESAD_cu:CIMID inside it pushes its own
		// DTCIMList child, which receives the tag's text before it is popped.
		if (name.equals("catESAD_cu:CIMIdDetails")) {
			isCIMIdDetails = true;
		}		

		if (name.equals("catESAD_cu:CIMID")) {
			Collection <Instance> col = getCollection(currentInstance,"DTCIMList");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTCIMList").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}	
		
		// A CIMRange pushes a DTCIMRange child whose first and last IDs come from mapCIMRange.
		if (name.equals("catESAD_cu:CIMRange")) {
			isCIMRange = true;
			Collection <Instance> col = getCollection(currentInstance,"DTCIMRange");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTCIMRange").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}	
		
		if (name.equals("KDTout:KDToutCustomsPaymentCalculation")) {
			isCUCustomsPaymentCalculation = true;
			Collection <Instance> col = getCollection(currentInstance,"payments");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "payments").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}
		
		// Within a processing product, each description becomes a DTProcessingWareDescription
		// child. The count-based DTWareDescription step above is skipped, because the processing
		// branch comes first in the capture chain.
		if ((isProcessingGoods) && (isProcessingProduct) && (name.equals("catESAD_cu:GoodsDescription"))) {
			Collection <Instance> col = getCollection(currentInstance,"DTProcessingWareDescription");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTProcessingWareDescription").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}
		
		// The processing-only tags below push children on opening and are popped on closing only
		// while isProcessingGoods is still raised.
		if ((isProcessingGoods) && (name.equals("catESAD_cu:RateOutputGoods"))) {
			Collection <Instance> col = getCollection(currentInstance,"DTRateOutputWare");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTRateOutputWare").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}
		
		if ((isProcessingGoods) && (name.equals("catESAD_cu:ProcessingOperationDesc"))) {
			Collection <Instance> col = getCollection(currentInstance,"DTProcessingOperations");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTProcessingOperations").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}

		if ((isProcessingGoods) && (name.equals("catESAD_cu:GoodsIdentificationMethod"))) {
			Collection <Instance> col = getCollection(currentInstance,"DTWareIdMethod");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTWareIdMethod").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}

		if ((isProcessingGoods) && (name.equals("catESAD_cu:Substitute"))) {
			Collection <Instance> col = getCollection(currentInstance,"DTSubstitute");
						
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTSubstitute").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}
		
		// Vehicle data goes to a DTAutoInfo child; isAutoInfo stays raised until that child is
		// popped.
		if (name.equals("KDTout:GoodsAutomobile")) {
			isAutoInfo = true;
			Collection <Instance> col = getCollection(currentInstance,"DTAutoInfo");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "DTAutoInfo").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		} 
		
		// Each waste block increments ProcessWaste, which then differs from CurrentProcessWaste
		// until the block closes, and starts an empty DescWaste for its descriptions.
		if (name.equals("catESAD_cu:WasteProducts")) {
			isWasteProduct = true;
			ProcessWaste = (short) (ProcessWaste + 1);
			DescWaste = new StringBuffer();
			Collection <Instance> col = getCollection(currentInstance,"DTProcessingWaste");
			
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTProcessingWaste").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}
		
		// Heels blocks work the same way with ProcessHeels, CurrentProcessHeels and DescHeels.
		if (name.equals("catESAD_cu:Heels")) {
			isHeels = true;
			ProcessHeels = (short) (ProcessHeels + 1);
			DescHeels = new StringBuffer();
			Collection <Instance> col = getCollection(currentInstance,"DTProcessingHeels");
			
	        currentInstance = Util.getAttributeType(currentInstance.getType(), "DTProcessingHeels").newInstance();
			
	        nodes.add(currentInstance);
	        col.add( currentInstance );
	        set(Short.class, col.size()+"", "sortIndex" );
	        currentInstance.store();
		}
		
	}
	
	/**
	 * Соответствие тегов атрибутам объектов для разных блоков.
	 */
	
	private static Map<String, Clazz> mapSender                         = new HashMap();
	static {
        // Main sender map, used in a sender block outside branches and addresses. cat_ru:ShortName
        // fills the organization name and cat_ru:OrganizationName the ID-card FIO; when both are
        // present, closing the root element moves the FIO into sender.name.
        mapSender.put("cat_ru:ShortName"                , new Clazz("sender.name"));
        mapSender.put("cat_ru:OrganizationName"         , new Clazz("senderIdCard.FIO"));
        mapSender.put("cat_ru:UNP"                      , new Clazz("sender.code"));
        mapSender.put("cat_ru:IdentityCardCode"         , new Clazz("senderIdentityCard.code"));
        mapSender.put("cat_ru:IdentityCardNumber"       , new Clazz("senderIdCard.number"));
        mapSender.put("cat_ru:RBIdentificationNumber"   , new Clazz("senderIdCard.numberRB"));
        mapSender.put("cat_ru:IdentityCardDate"         , new Clazz("senderIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
        mapSender.put("KDTout:DeclarantEqualFlag"       , new Clazz("senderDeclarantEqualFlag", Boolean.class));
    }
    
    /**
     * Used for sender address tags after cat_ru:ShortName; the alpha2 country read here is
     * completed with its digit code when the root element closes.
     */
    private static Map<String, Clazz> mapSenderAddress                  = new HashMap();
    static {
    	mapSenderAddress.put("cat_ru:PostalCode"            , new Clazz("sender.postalCode"));
    	mapSenderAddress.put("cat_ru:Region"                , new Clazz("sender.region"));
    	mapSenderAddress.put("cat_ru:City"                  , new Clazz("sender.city"));
    	mapSenderAddress.put("cat_ru:StreetHouse"           , new Clazz("sender.streetHouse"));
    	mapSenderAddress.put("cat_ru:CountryCode"           , new Clazz("senderOrgRegCountryCode.alpha2"));
    	mapSenderAddress.put("cat_ru:CounryName"            , new Clazz("senderOrgRegCountryCode.short"));
    }
	
    /**
     * Used for sender address tags after cat_ru:OrganizationName, writing to the ID-card side.
     */
    private static Map<String, Clazz> mapSenderIdCardAddress            = new HashMap();
    static {
    	mapSenderIdCardAddress.put("cat_ru:PostalCode"            , new Clazz("senderIdCard.postalCode"));
    	mapSenderIdCardAddress.put("cat_ru:Region"                , new Clazz("senderIdCard.region"));
    	mapSenderIdCardAddress.put("cat_ru:City"                  , new Clazz("senderIdCard.city"));
    	mapSenderIdCardAddress.put("cat_ru:StreetHouse"           , new Clazz("senderIdCard.streetHouse"));
    	mapSenderIdCardAddress.put("cat_ru:CountryCode"           , new Clazz("senderIdCardRegCountry.alpha2"));
    	mapSenderIdCardAddress.put("cat_ru:CounryName"            , new Clazz("senderIdCardRegCountry.short"));
    }
    
    /**
     * Used for every tag inside a sender's KDTout:BranchDescription, including its address tags.
     */
    private static Map<String, Clazz> mapSenderBranch                   = new HashMap();
    static {
    	mapSenderBranch.put("cat_ru:OrganizationName"         , new Clazz("senderBranch.name"));
    	mapSenderBranch.put("cat_ru:UNP"                      , new Clazz("senderBranch.code"));
    	
    	mapSenderBranch.put("cat_ru:PostalCode"               , new Clazz("senderBranch.postalCode"));
    	mapSenderBranch.put("cat_ru:Region"                   , new Clazz("senderBranch.region"));
    	mapSenderBranch.put("cat_ru:City"                     , new Clazz("senderBranch.city"));
    	mapSenderBranch.put("cat_ru:StreetHouse"              , new Clazz("senderBranch.streetHouse"));
    	mapSenderBranch.put("cat_ru:CountryCode"              , new Clazz("senderOrgBranchCountry.alpha2"));
    	mapSenderBranch.put("cat_ru:CounryName"               , new Clazz("senderOrgBranchCountry.short"));
    }	
    
    /**
     * Recipient counterpart of mapSender, with the extra KDTout:ContractorIndicator flag converted
     * to Boolean.
     */
    private static Map<String, Clazz> mapRecipient                      = new HashMap();
    static {	
        mapRecipient.put("cat_ru:ShortName"                , new Clazz("recipient.name"));
        mapRecipient.put("cat_ru:OrganizationName"         , new Clazz("recipientIdCard.FIO"));
        mapRecipient.put("cat_ru:UNP"                      , new Clazz("recipient.code"));
        mapRecipient.put("cat_ru:IdentityCardCode"         , new Clazz("recipientIdentityCard.code"));
        mapRecipient.put("cat_ru:IdentityCardNumber"       , new Clazz("recipientIdCard.number"));
        mapRecipient.put("cat_ru:RBIdentificationNumber"   , new Clazz("recipientIdCard.numberRB"));
        mapRecipient.put("cat_ru:IdentityCardDate"         , new Clazz("recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
        mapRecipient.put("KDTout:DeclarantEqualFlag"       , new Clazz("recipientDeclarantEqualFlag", Boolean.class));
        mapRecipient.put("KDTout:ContractorIndicator"      , new Clazz("contractorIndicator", Boolean.class));
    }
    
    /**
     * Recipient organization address, person address and branch maps mirror the sender ones.
     */
    private static Map<String, Clazz> mapRecipientAddress               = new HashMap();
    static {
    	mapRecipientAddress.put("cat_ru:PostalCode"            , new Clazz("recipient.postalCode"));
    	mapRecipientAddress.put("cat_ru:Region"                , new Clazz("recipient.region"));
    	mapRecipientAddress.put("cat_ru:City"                  , new Clazz("recipient.city"));
    	mapRecipientAddress.put("cat_ru:StreetHouse"           , new Clazz("recipient.streetHouse"));
    	mapRecipientAddress.put("cat_ru:CountryCode"           , new Clazz("recipientOrgRegCountryCode.alpha2"));
    	mapRecipientAddress.put("cat_ru:CounryName"            , new Clazz("recipientOrgRegCountryCode.short"));
    }
	
    private static Map<String, Clazz> mapRecipientIdCardAddress         = new HashMap();
    static {	
    	mapRecipientIdCardAddress.put("cat_ru:PostalCode"            , new Clazz("recipientIdCard.postalCode"));
    	mapRecipientIdCardAddress.put("cat_ru:Region"                , new Clazz("recipientIdCard.region"));
    	mapRecipientIdCardAddress.put("cat_ru:City"                  , new Clazz("recipientIdCard.city"));
    	mapRecipientIdCardAddress.put("cat_ru:StreetHouse"           , new Clazz("recipientIdCard.streetHouse"));
    	mapRecipientIdCardAddress.put("cat_ru:CountryCode"           , new Clazz("recipientIdCardRegCountry.alpha2"));
    	mapRecipientIdCardAddress.put("cat_ru:CounryName"            , new Clazz("recipientIdCardRegCountry.short"));
    }    

    private static Map<String, Clazz> mapRecipientBranch                = new HashMap();
    static {
    	mapRecipientBranch.put("cat_ru:OrganizationName"       , new Clazz("recipientBranch.name"));
    	mapRecipientBranch.put("cat_ru:UNP"                    , new Clazz("recipientBranch.code"));
    	mapRecipientBranch.put("cat_ru:PostalCode"             , new Clazz("recipientBranch.postalCode"));
    	mapRecipientBranch.put("cat_ru:Region"                 , new Clazz("recipientBranch.region"));
    	mapRecipientBranch.put("cat_ru:City"                   , new Clazz("recipientBranch.city"));
    	mapRecipientBranch.put("cat_ru:StreetHouse"            , new Clazz("recipientBranch.streetHouse"));
    	mapRecipientBranch.put("cat_ru:CountryCode"            , new Clazz("recipientOrgBranchCountry.alpha2"));
    	mapRecipientBranch.put("cat_ru:CounryName"             , new Clazz("recipientOrgBranchCountry.short"));
    }	    
	
    /**
     * Payer maps mirror the sender maps entry for entry.
     */
    private static Map<String, Clazz> mapPayer                          = new HashMap();
    static {	
    	mapPayer.put("cat_ru:ShortName"                      , new Clazz("payer.name"));
    	mapPayer.put("cat_ru:OrganizationName"               , new Clazz("payerIdCard.FIO"));
    	mapPayer.put("cat_ru:UNP"                            , new Clazz("payer.code"));
    	mapPayer.put("cat_ru:IdentityCardCode"               , new Clazz("payerIdentityCard.code"));
    	mapPayer.put("cat_ru:IdentityCardNumber"             , new Clazz("payerIdCard.number"));
    	mapPayer.put("cat_ru:RBIdentificationNumber"         , new Clazz("payerIdCard.numberRB"));
    	mapPayer.put("cat_ru:IdentityCardDate"               , new Clazz("payerIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
    	mapPayer.put("KDTout:DeclarantEqualFlag"             , new Clazz("payerDeclarantEqualFlag", Boolean.class));
    }
    
    private static Map<String, Clazz> mapPayerAddress                   = new HashMap();
    static {
    	mapPayerAddress.put("cat_ru:PostalCode"            , new Clazz("payer.postalCode"));
    	mapPayerAddress.put("cat_ru:Region"                , new Clazz("payer.region"));
    	mapPayerAddress.put("cat_ru:City"                  , new Clazz("payer.city"));
    	mapPayerAddress.put("cat_ru:StreetHouse"           , new Clazz("payer.streetHouse"));
    	mapPayerAddress.put("cat_ru:CountryCode"           , new Clazz("payerOrgRegCountryCode.alpha2"));
    	mapPayerAddress.put("cat_ru:CounryName"            , new Clazz("payerOrgRegCountryCode.short"));
    }
	
    private static Map<String, Clazz> mapPayerIdCardAddress             = new HashMap();
    static {	
    	mapPayerIdCardAddress.put("cat_ru:PostalCode"            , new Clazz("payerIdCard.postalCode"));
    	mapPayerIdCardAddress.put("cat_ru:Region"                , new Clazz("payerIdCard.region"));
    	mapPayerIdCardAddress.put("cat_ru:City"                  , new Clazz("payerIdCard.city"));
    	mapPayerIdCardAddress.put("cat_ru:StreetHouse"           , new Clazz("payerIdCard.streetHouse"));
    	mapPayerIdCardAddress.put("cat_ru:CountryCode"           , new Clazz("payerIdCardRegCountry.alpha2"));
    	mapPayerIdCardAddress.put("cat_ru:CounryName"            , new Clazz("payerIdCardRegCountry.short"));
    }    

    private static Map<String, Clazz> mapPayerBranch                    = new HashMap();
    static {
    	mapPayerBranch.put("cat_ru:OrganizationName"       , new Clazz("payerBranch.name"));
    	mapPayerBranch.put("cat_ru:UNP"                    , new Clazz("payerBranch.code"));
    	mapPayerBranch.put("cat_ru:PostalCode"             , new Clazz("payerBranch.postalCode"));
    	mapPayerBranch.put("cat_ru:Region"                 , new Clazz("payerBranch.region"));
    	mapPayerBranch.put("cat_ru:City"                   , new Clazz("payerBranch.city"));
    	mapPayerBranch.put("cat_ru:StreetHouse"            , new Clazz("payerBranch.streetHouse"));
    	mapPayerBranch.put("cat_ru:CountryCode"            , new Clazz("payerOrgBranchCountry.alpha2"));
    	mapPayerBranch.put("cat_ru:CounryName"             , new Clazz("payerOrgBranchCountry.short"));
    }	    
	
    /**
     * Declarant main map; unlike the other parties it carries cat_ru:E_mail to the email attribute
     * and has no DeclarantEqualFlag entry.
     */
    private static Map<String, Clazz> mapDeclarant                      = new HashMap();
    static {	
    	mapDeclarant.put("cat_ru:ShortName"                    , new Clazz("declarant.name"));
    	mapDeclarant.put("cat_ru:OrganizationName"             , new Clazz("declarantIdCard.FIO"));
    	mapDeclarant.put("cat_ru:UNP"                          , new Clazz("declarant.code"));
    	mapDeclarant.put("cat_ru:IdentityCardCode"             , new Clazz("declarantIdentityCard.code"));
    	mapDeclarant.put("cat_ru:IdentityCardNumber"           , new Clazz("declarantIdCard.number"));
    	mapDeclarant.put("cat_ru:RBIdentificationNumber"       , new Clazz("declarantIdCard.numberRB"));
    	mapDeclarant.put("cat_ru:IdentityCardDate"             , new Clazz("declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
    	mapDeclarant.put("cat_ru:E_mail"                       , new Clazz("email"));
    }
    
    /**
     * Declarant organization address, person address and branch maps follow the same scheme as the
     * other parties.
     */
    private static Map<String, Clazz> mapDeclarantAddress               = new HashMap();
    static {
    	mapDeclarantAddress.put("cat_ru:PostalCode"            , new Clazz("declarant.postalCode"));
    	mapDeclarantAddress.put("cat_ru:Region"                , new Clazz("declarant.region"));
    	mapDeclarantAddress.put("cat_ru:City"                  , new Clazz("declarant.city"));
    	mapDeclarantAddress.put("cat_ru:StreetHouse"           , new Clazz("declarant.streetHouse"));
    	mapDeclarantAddress.put("cat_ru:CountryCode"           , new Clazz("declarantOrgRegCountryCode.alpha2"));
    	mapDeclarantAddress.put("cat_ru:CounryName"            , new Clazz("declarantOrgRegCountryCode.short"));
    }
	
    private static Map<String, Clazz> mapDeclarantIdCardAddress         = new HashMap();
    static {	
    	mapDeclarantIdCardAddress.put("cat_ru:PostalCode"            , new Clazz("declarantIdCard.postalCode"));
    	mapDeclarantIdCardAddress.put("cat_ru:Region"                , new Clazz("declarantIdCard.region"));
    	mapDeclarantIdCardAddress.put("cat_ru:City"                  , new Clazz("declarantIdCard.city"));
    	mapDeclarantIdCardAddress.put("cat_ru:StreetHouse"           , new Clazz("declarantIdCard.streetHouse"));
    	mapDeclarantIdCardAddress.put("cat_ru:CountryCode"           , new Clazz("declarantIdCardRegCountry.alpha2"));
    	mapDeclarantIdCardAddress.put("cat_ru:CounryName"            , new Clazz("declarantIdCardRegCountry.short"));
    }    

    private static Map<String, Clazz> mapDeclarantBranch                = new HashMap();
    static {
    	mapDeclarantBranch.put("cat_ru:OrganizationName"       , new Clazz("declarantBranch.name"));
    	mapDeclarantBranch.put("cat_ru:UNP"                    , new Clazz("declarantBranch.code"));
    	mapDeclarantBranch.put("cat_ru:PostalCode"             , new Clazz("declarantBranch.postalCode"));
    	mapDeclarantBranch.put("cat_ru:Region"                 , new Clazz("declarantBranch.region"));
    	mapDeclarantBranch.put("cat_ru:City"                   , new Clazz("declarantBranch.city"));
    	mapDeclarantBranch.put("cat_ru:StreetHouse"            , new Clazz("declarantBranch.streetHouse"));
    	mapDeclarantBranch.put("cat_ru:CountryCode"            , new Clazz("declarantOrgBranchCountry.alpha2"));
    	mapDeclarantBranch.put("cat_ru:CounryName"             , new Clazz("declarantOrgBranchCountry.short"));
    }	    
	
    /**
     * Representative maps used while isKdtFiller is true, covering the contract, the certificate
     * and the representative's own UNP.
     */
    private static Map<String, Clazz> mapContractRepresDecl             = new HashMap();    
    static {	
    	mapContractRepresDecl.put("cat_ru:PrDocumentNumber"              , new Clazz("fillerDTContractNumber"));
    	mapContractRepresDecl.put("cat_ru:PrDocumentDate"            , new Clazz("fillerDTContractDate", Date.class, "yyyy-MM-dd"));
    }
    
    private static Map<String, Clazz> mapCustomsRepresCertificate       = new HashMap();
    static {	
    	mapCustomsRepresCertificate.put("cat_ru:PrDocumentNumber"              , new Clazz("fillerDTCertificateNumber.licenseNumber"));
    }    
    
    private static Map<String, Clazz> mapFillerAuthoritesDocument       = new HashMap();
    static {	
    	mapFillerAuthoritesDocument.put("cat_ru:PrDocumentNumber"              , new Clazz("filler.prDocNumber"));
    	mapFillerAuthoritesDocument.put("cat_ru:PrDocumentDate"                , new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
    	mapFillerAuthoritesDocument.put("cat_ru:ComplationAuthorityDate"       , new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
    }

    /**
     * Outside the contract and certificate sub-blocks, only the representative's UNP is written.
     */
    private static Map<String, Clazz> mapCustomsRepresentative           = new HashMap();
    static {
    	mapCustomsRepresentative.put("cat_ru:UNP"              , new Clazz("fillerDTCertificateNumber.uniqueCode"));
    }	    
	
    /**
     * Filled person map used inside KDTout:KDTFilledInfo; cat_ru:Phone goes to phone both here and
     * in the DT variant.
     */
    private static Map<String, Clazz> mapFilledPerson                   = new HashMap();
    static {	
    	mapFilledPerson.put("cat_ru:PersonSurname"                   , new Clazz("filler.surname"));
    	mapFilledPerson.put("cat_ru:PersonName"                      , new Clazz("filler.name"));
    	mapFilledPerson.put("cat_ru:PersonMiddleName"                , new Clazz("filler.middleName"));
    	mapFilledPerson.put("cat_ru:PersonPost"                      , new Clazz("filler.position"));
    	mapFilledPerson.put("cat_ru:IdentityCardCode"                , new Clazz("fillerIdentityCard.code"));
    	mapFilledPerson.put("cat_ru:IdentityCardNumber"              , new Clazz("filler.number"));
    	mapFilledPerson.put("cat_ru:IdentityCardDate"                , new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
    	mapFilledPerson.put("catESAD_cu:QualificationCertificate"    , new Clazz("filler.certificateNumber"));
    	mapFilledPerson.put("cat_ru:Phone"                           , new Clazz("phone"));
    	mapFilledPerson.put("cat_ru:PrDocumentNumber"                , new Clazz("filler.prDocNumber"));
    	mapFilledPerson.put("cat_ru:PrDocumentDate"                  , new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
    	mapFilledPerson.put("cat_ru:ComplationAuthorityDate"         , new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
    }
	
    /**
     * DT variants of the representative and filled person maps, used when the same tags appear
     * outside KDTout:KDTFilledInfo; they write the DTfiller attributes.
     */
    private static Map<String, Clazz> mapDTContractRepresDecl           = new HashMap();
    static {	
    	mapDTContractRepresDecl.put("cat_ru:PrDocumentNumber"              , new Clazz("DTfillerDTContractNumber"));
    	mapDTContractRepresDecl.put("cat_ru:PrDocumentDate"                , new Clazz("DTfillerDTContractDate", Date.class, "yyyy-MM-dd"));
    }
    
    private static Map<String, Clazz> mapDTCustomsRepresCertificate     = new HashMap();
    static {	
    	mapDTCustomsRepresCertificate.put("cat_ru:PrDocumentNumber"              , new Clazz("DTfillerDTCertificateNumber.licenseNumber"));
    }    
	
    private static Map<String, Clazz> mapDTFillerAuthoritesDocument     = new HashMap();
    static {	
    	mapDTFillerAuthoritesDocument.put("cat_ru:PrDocumentNumber"                , new Clazz("DTfiller.prDocNumber"));
    	mapDTFillerAuthoritesDocument.put("cat_ru:PrDocumentDate"                  , new Clazz("DTfiller.prDocDate", Date.class, "yyyy-MM-dd"));
    	mapDTFillerAuthoritesDocument.put("cat_ru:ComplationAuthorityDate"         , new Clazz("DTfiller.prDocDateOff", Date.class, "yyyy-MM-dd"));
    }
	
    private static Map<String, Clazz> mapDTCustomsRepresentative         = new HashMap();
    static {
    	mapDTCustomsRepresentative.put("cat_ru:UNP"              , new Clazz("DTfillerDTCertificateNumber.uniqueCode"));
    }	    
	
    private static Map<String, Clazz> mapDTFilledPerson                 = new HashMap();
    static {	
    	mapDTFilledPerson.put("cat_ru:PersonSurname"                   , new Clazz("DTfiller.surname"));
    	mapDTFilledPerson.put("cat_ru:PersonName"                      , new Clazz("DTfiller.name"));
    	mapDTFilledPerson.put("cat_ru:PersonMiddleName"                , new Clazz("DTfiller.middleName"));
    	mapDTFilledPerson.put("cat_ru:PersonPost"                      , new Clazz("DTfiller.position"));
    	mapDTFilledPerson.put("cat_ru:IdentityCardCode"                , new Clazz("DTfillerIdentityCard.code"));
    	mapDTFilledPerson.put("cat_ru:IdentityCardNumber"              , new Clazz("DTfiller.number"));
    	mapDTFilledPerson.put("cat_ru:IdentityCardDate"                , new Clazz("DTfiller.dateOfGrant", Date.class, "yyyy-MM-dd"));
    	mapDTFilledPerson.put("catESAD_cu:QualificationCertificate"    , new Clazz("DTfiller.certificateNumber"));
    	mapDTFilledPerson.put("cat_ru:Phone"                           , new Clazz("phone"));
    	mapDTFilledPerson.put("cat_ru:PrDocumentNumber"                , new Clazz("DTfiller.prDocNumber"));
    	mapDTFilledPerson.put("cat_ru:PrDocumentDate"                  , new Clazz("DTfiller.prDocDate", Date.class, "yyyy-MM-dd"));
    	mapDTFilledPerson.put("cat_ru:ComplationAuthorityDate"         , new Clazz("DTfiller.prDocDateOff", Date.class, "yyyy-MM-dd"));
    }
       
    /**
     * The only map consulted for the filler block itself; a person or representative sub-block
     * inside it replaces this choice.
     */
    private static Map<String, Clazz> mapDTFilledInfo                   = new HashMap();
    static {	
    	mapDTFilledInfo.put("KDTout:ExecutionDate"        , new Clazz("declarationDate",Date.class, "yyyy-MM-dd"));
    }  

    /**
     * Main contract terms. The alpha3 currency read here gets its digit code through
     * setCurrencyDigitCode when the root element closes, and the ratio, rate and total are
     * converted with Format.b.
     */
    private static Map<String, Clazz> mapCUMainContractTerms            = new HashMap();    
    static {	
    	mapCUMainContractTerms.put("catESAD_cu:ContractCurrencyCode"       , new Clazz("currency.alpha3"));
    	mapCUMainContractTerms.put("catESAD_cu:CurrencyQuantity"           , new Clazz("currencyRatio",Integer.class));
    	mapCUMainContractTerms.put("catESAD_cu:ContractCurrencyRate"       , new Clazz("currencyExchange.currency",Double.class));
    	mapCUMainContractTerms.put("catESAD_cu:TotalInvoiceAmount"         , new Clazz("totalCost",Double.class));
    	mapCUMainContractTerms.put("catESAD_cu:TradeCountryCode"           , new Clazz("TradeCountry.alpha2"));
    	mapCUMainContractTerms.put("catESAD_cu:RBCountryCode"              , new Clazz("TradeCountryRegion.code"));   
    	mapCUMainContractTerms.put("catESAD_cu:DealFeatureCode"            , new Clazz("DealFeature.code"));
    	mapCUMainContractTerms.put("catESAD_cu:DealNatureCode"             , new Clazz("dealOperation.code"));
    	
    	mapCUMainContractTerms.put("cat_ru:DeliveryPlace"                  , new Clazz("deliveryPlace"));
    	mapCUMainContractTerms.put("cat_ru:DeliveryTermsStringCode"        , new Clazz("deliveryTerms.code"));
    	mapCUMainContractTerms.put("cat_ru:DeliveryTermsRBCode"            , new Clazz("deliveryTermsRB.code"));
    	mapCUMainContractTerms.put("cat_ru:TransferPlace"                  , new Clazz("TransferPlace"));
    }
    
    /**
     * Guarantee fields are written to the DTGuarantee child pushed when KDTout:Guarantee opens.
     */
    private static Map<String, Clazz> mapGuarantee                      = new HashMap();
    static {	
    	mapGuarantee.put("catESAD_cu:PaymentWayCode"     , new Clazz("PaymentWay.code"));   
    	mapGuarantee.put("catESAD_cu:Amount"             , new Clazz("guaranteeAmount",Double.class));
    	mapGuarantee.put("catESAD_cu:DocumentNumber"     , new Clazz("guaranteeDocumentNumber"));
    	mapGuarantee.put("catESAD_cu:DocumentDate"       , new Clazz("guaranteeDocumentDate", Date.class, "yyyy-MM-dd"));
    	mapGuarantee.put("catESAD_cu:UNP"                , new Clazz("guaranteeUNP"));
    	mapGuarantee.put("catESAD_cu:BIC"                , new Clazz("bank.code"));
    }

    /**
     * Consignment map used outside its two transport sub-blocks. BorderCustomsOffice children
     * receive cat_ru:Code and cat_ru:CustomsCountryCode from it, and setCountryAlphaCode derives
     * customsCountry.alpha2 from that code when the child closes.
     */
    private static Map<String, Clazz> mapCUConsigment                   = new HashMap();
    static {	
    	mapCUConsigment.put("catESAD_cu:ContainerIndicator"             , new Clazz("containerIndicator",Boolean.class));
    	mapCUConsigment.put("catESAD_cu:DispatchCountryCode"            , new Clazz("DispatchCountry.alpha2"));
    	mapCUConsigment.put("catESAD_cu:RBDispatchCountryCode"          , new Clazz("DispatchCountryRegion.code"));
    	mapCUConsigment.put("catESAD_cu:DispatchCountryName"            , new Clazz("DispatchCountry.short"));
    	mapCUConsigment.put("catESAD_cu:DestinationCountryCode"         , new Clazz("DestinationCountry.alpha2"));
    	mapCUConsigment.put("catESAD_cu:DestinationCountryName"         , new Clazz("DestinationCountry.short"));
    	mapCUConsigment.put("catESAD_cu:RBDestinationCountryCode"       , new Clazz("DestinationCountryRegion.code"));
		
    	mapCUConsigment.put("cat_ru:Code"                               , new Clazz("customsOffice.code"));
    	mapCUConsigment.put("cat_ru:CustomsCountryCode"                 , new Clazz("customsCountry.code"));
    }

    /**
     * Departure/arrival transport map. Block-level fields land on the current instance, while the
     * TransportMeans fields land on the DTDATransportMeans child open at the time.
     */
    private static Map<String, Clazz> mapDATransport                    = new HashMap();    
    static {	
    	mapDATransport.put("cat_ru:TransportModeCode"                   , new Clazz("DATransport.code"));
    	mapDATransport.put("cat_ru:TransportNationalityCode"            , new Clazz("DATransportNationality.alpha2"));
    	mapDATransport.put("KDTout:TransportMeansQuantity"              , new Clazz("transportMeansQuantity",Integer.class));
    	
    	mapDATransport.put("cat_ru:VIN"                                 , new Clazz("transportRecord.vin"));
    	mapDATransport.put("cat_ru:TransportKindCode"                   , new Clazz("transportKindCode.code"));
    	mapDATransport.put("cat_ru:TransportMarkCode"                   , new Clazz("transportMarkCode.code"));
    	mapDATransport.put("cat_ru:TransportIdentifier"                 , new Clazz("transportRecord.transportIdentifier"));
    	mapDATransport.put("cat_ru:TransportMeansNationalityCode"       , new Clazz("transportMeansNationality.alpha2"));
    	
    	mapDATransport.put("KDTout:MethodTransport"                     , new Clazz("DATransportMethod"));
    }

    /**
     * Border transport map with the same shape, writing to DTBorderTransportMeans children.
     */
    private static Map<String, Clazz> mapBorderTransport                = new HashMap();
    static {	
    	mapBorderTransport.put("cat_ru:TransportModeCode"                   , new Clazz("BorderTransport.code"));
    	mapBorderTransport.put("cat_ru:TransportNationalityCode"            , new Clazz("BorderTransportNationality.alpha2"));
    	mapBorderTransport.put("KDTout:TransportMeansQuantity"              , new Clazz("borderTransportMeansQuantity",Integer.class));
    	
    	mapBorderTransport.put("cat_ru:VIN"                                 , new Clazz("transportRecord.vin"));
    	mapBorderTransport.put("cat_ru:TransportKindCode"                   , new Clazz("transportKindCode.code"));
    	mapBorderTransport.put("cat_ru:TransportMarkCode"                   , new Clazz("transportMarkCode.code"));
    	mapBorderTransport.put("cat_ru:TransportIdentifier"                 , new Clazz("transportRecord.transportIdentifier"));
    	mapBorderTransport.put("cat_ru:TransportMeansNationalityCode"       , new Clazz("transportMeansNationality.alpha2"));
    	
    	mapBorderTransport.put("KDTout:MethodTransport"                     , new Clazz("BorderTransportMethod"));
    }
    
    /**
     * Goods location fields, written to the DTWareLocation child.
     */
    private static Map<String, Clazz> mapCUGoodsLocation                = new HashMap();
    static {	
    	mapCUGoodsLocation.put("KDTout:InformationTypeCode"                   , new Clazz("informationType.code"));
    	mapCUGoodsLocation.put("KDTout:CustomsOffice"                         , new Clazz("customsOffice.code"));
    	mapCUGoodsLocation.put("catESAD_cu:NumberCustomsZone"                 , new Clazz("location.licenseNumber"));
    	mapCUGoodsLocation.put("KDTout:CustomsCountryCode"                    , new Clazz("customsCountryCode.alpha2"));
    	mapCUGoodsLocation.put("KDTout:LocationName"                          , new Clazz("locationName"));
    	mapCUGoodsLocation.put("cat_ru:PostalCode"                            , new Clazz("postalCode"));
    	mapCUGoodsLocation.put("cat_ru:CountryCode"                           , new Clazz("country.alpha2"));
    	mapCUGoodsLocation.put("cat_ru:CounryName"                            , new Clazz("country.short"));
    	mapCUGoodsLocation.put("cat_ru:Region"                                , new Clazz("region"));
    	mapCUGoodsLocation.put("cat_ru:City"                                  , new Clazz("city"));
    	mapCUGoodsLocation.put("cat_ru:StreetHouse"                           , new Clazz("streetHouse"));
    }
    
    /**
     * Used for the calculationDetalis child and for nested payment documents alike. Several tags
     * share currency.code and two share sum, so within one instance whichever of them closes last
     * decides.
     */
    private static Map<String, Clazz> mapCUCustomsPayment                = new HashMap();
    static {	
    	mapCUCustomsPayment.put("catESAD_cu:PaymentModeCode"                 ,   new Clazz("payment.code"));
    	mapCUCustomsPayment.put("catESAD_cu:PaymentAmount"                   ,   new Clazz("sum",Double.class));
    	mapCUCustomsPayment.put("catESAD_cu:PaymentCurrencyCode"             ,   new Clazz("currency.code"));
    	mapCUCustomsPayment.put("catESAD_cu:CurrencyRate"                    ,   new Clazz("currencyRate.currency",Double.class));
    	mapCUCustomsPayment.put("KDTout:PaymentPrevious"                     ,   new Clazz("beforeSum",Double.class));
    	mapCUCustomsPayment.put("KDTout:RateCurrencyCodePrevious"            ,   new Clazz("beforeCurrency.code"));
    	mapCUCustomsPayment.put("KDTout:ChangeAmount"                        ,   new Clazz("changedSum",Double.class));
    	
    	mapCUCustomsPayment.put("cat_ru:PrDocumentName"                      ,   new Clazz("currency.code"));
    	mapCUCustomsPayment.put("cat_ru:PrDocumentNumber"                    ,   new Clazz("numberDoc"));
    	mapCUCustomsPayment.put("cat_ru:PrDocumentDate"                      ,   new Clazz("docDate", Date.class, "yyyy-MM-dd"));
    	mapCUCustomsPayment.put("KDTout:PaymentDate"                         ,   new Clazz("paymentDate", Date.class, "yyyy-MM-dd"));
    	mapCUCustomsPayment.put("KDTout:PaymentWayCode"                      ,   new Clazz("mode.code"));
    	mapCUCustomsPayment.put("KDTout:DocPaymentAmount"                    ,   new Clazz("sum",Double.class));
    	mapCUCustomsPayment.put("KDTout:PaymentDocCurrencyCode"              ,   new Clazz("currency.code"));

    	mapCUCustomsPayment.put("cat_ru:UNP"                                 ,   new Clazz("unp.code"));
    	mapCUCustomsPayment.put("cat_ru:RBIdentificationNumber"              ,   new Clazz("idNumberFL"));
    }
    
    /**
     * Delay payment fields for the DTDelayPayments child.
     */
    private static Map<String, Clazz> mapCUDelayPayments                = new HashMap();    
    static {	
    	mapCUDelayPayments.put("catESAD_cu:PaymentModeCode"       , new Clazz("PaymentMode.code"));   
    	mapCUDelayPayments.put("catESAD_cu:DelayDocumentNumber"   , new Clazz("DelayDocumentNumber"));
    	mapCUDelayPayments.put("catESAD_cu:DelayDocumentDate"     , new Clazz("DelayDocumentDate", Date.class, "yyyy-MM-dd"));
    	mapCUDelayPayments.put("catESAD_cu:DelayDate"             , new Clazz("DelayDate",Date.class, "yyyy-MM-dd"));
    }
    
    /**
     * Default goods map, applied when no goods sub-block is active. GoodsDescription and
     * GoodFeatures get extra handling: later descriptions go to DTWareDescription children, and
     * GoodFeatures may be rerouted to transpCategory.code.
     */
    private static Map<String, Clazz> mapCUGoods                        = new HashMap();
    static {	
    	mapCUGoods.put("catESAD_cu:GoodFeatures"                 , new Clazz("wareFeatures"));
    	mapCUGoods.put("catESAD_cu:GoodsDescription"             , new Clazz("description"));  	
    	
    	mapCUGoods.put("catESAD_cu:GrossWeightQuantity"          , new Clazz("grossWeight",Double.class));
    	mapCUGoods.put("catESAD_cu:NetWeightQuantity"            , new Clazz("netWeight",Double.class));
    	mapCUGoods.put("catESAD_cu:NetWeightQuantity2"           , new Clazz("netWeightNoPack",Double.class));
    	mapCUGoods.put("catESAD_cu:InvoicedCost"                 , new Clazz("invoiceCost",Double.class));
    	mapCUGoods.put("catESAD_cu:CustomsCost"                  , new Clazz("customCost",Double.class));
    	mapCUGoods.put("catESAD_cu:StatisticalCost"              , new Clazz("statisticCost",Double.class));
    	
    	mapCUGoods.put("catESAD_cu:GoodsTNVEDCode"               , new Clazz("nomenclature.code"));
    	mapCUGoods.put("catESAD_cu:AdditionalSign"               , new Clazz("additionalSign"));
    	mapCUGoods.put("catESAD_cu:IntellectPropertySign"        , new Clazz("intellectPropertySign"));
    	mapCUGoods.put("catESAD_cu:CIMSign"                      , new Clazz("CIMSign"));
    	mapCUGoods.put("catESAD_cu:OriginCountryCode"            , new Clazz("country.alpha2"));
    	
    	mapCUGoods.put("catESAD_cu:CustomsCostCorrectMethod"     , new Clazz("costMethod.code"));
    	mapCUGoods.put("catESAD_cu:AdditionalSheetCount"         , new Clazz("additionalSheetCount",Integer.class));
    	
    	mapCUGoods.put("cat_ru:DeliveryPlace"                    , new Clazz("deliveryPlace"));
    	mapCUGoods.put("cat_ru:DeliveryTermsStringCode"          , new Clazz("deliveryTerms.code"));
    	mapCUGoods.put("cat_ru:DeliveryTermsRBCode"              , new Clazz("deliveryTermsRB.code"));
    	mapCUGoods.put("cat_ru:TransferPlace"                    , new Clazz("TransferPlace"));
    	
    	mapCUGoods.put("catESAD_cu:DeliveryTime"                 , new Clazz("DelivTimeDate", Date.class, "yyyy-MM-dd"));
    	mapCUGoods.put("catESAD_cu:DeliveryTimeEND"              , new Clazz("DelivTimeENDDate", Date.class, "yyyy-MM-dd"));
    	mapCUGoods.put("catESAD_cu:OilField"                     , new Clazz("OilField"));
    	
    	mapCUGoods.put("catESAD_cu:CustomsTax"                   , new Clazz("privilege1.code"));
    	mapCUGoods.put("catESAD_cu:CustomsDuty"                  , new Clazz("privilege2.code"));
    	mapCUGoods.put("catESAD_cu:Excise"                       , new Clazz("privilege3.code"));
    	mapCUGoods.put("catESAD_cu:Rate"                         , new Clazz("privilege4.code"));
    	
    	mapCUGoods.put("KDTout:LanguageGoods"                    , new Clazz("LanguageWareDescr.alpha2"));
    	mapCUGoods.put("catESAD_cu:PakageQuantity"               , new Clazz("pakageQuantity",Integer.class));
    	mapCUGoods.put("catESAD_cu:RBCargoKind"                  , new Clazz("rBCargoKind"));
    	mapCUGoods.put("catESAD_cu:QuotaCurrencyQuantity"        , new Clazz("quotaCurrencyQuantity",Double.class));
    	mapCUGoods.put("catESAD_cu:QuotaCurrencyCode"            , new Clazz("QuotaCurrencyCode.code"));
    	mapCUGoods.put("catESAD_cu:QuotaQuantity"                , new Clazz("quotaQuantity",Double.class));
    	mapCUGoods.put("catESAD_cu:QuotaMeasureUnitQualifierCode", new Clazz("QuotaMeasureUnitQualifierCode.code"));
    	mapCUGoods.put("catESAD_cu:QuotaMeasurementName"         , new Clazz("QuotaMeasureUnitQualifierCode.short"));
    	
    	mapCUGoods.put("catESAD_cu:MainCustomsModeCode"          , new Clazz("MainCustomsModeCode.code"));
    	mapCUGoods.put("catESAD_cu:PrecedingCustomsModeCode"     , new Clazz("PrecedingCustomsModeCode.code"));

    	mapCUGoods.put("catESAD_cu:GoodsTransferFeature"         , new Clazz("WareTransferFeature.code"));
    	mapCUGoods.put("catESAD_cu:ExciseQuantity"               , new Clazz("exciseCount",Double.class));
    	
    	mapCUGoods.put("cat_ru:GoodsQuantity"                    , new Clazz("unitAmount",Double.class));
    	mapCUGoods.put("cat_ru:MeasureUnitQualifierCode"         , new Clazz("unitAdd.code"));
    	
    	mapCUGoods.put("KDTout:PhaseChanges"                     , new Clazz("correction.code"));
    	mapCUGoods.put("KDTout:BasisCompilation"                 , new Clazz("correctionCause.code"));
    	mapCUGoods.put("KDTout:QuantityChanges"                  , new Clazz("correctionReason1.code"));
    	mapCUGoods.put("KDTout:CountryChanges"                   , new Clazz("correctionReason2.code"));
    	mapCUGoods.put("KDTout:TNVEDChanges"                     , new Clazz("correctionReason3.code"));
    	mapCUGoods.put("KDTout:CustCostChanges"                  , new Clazz("correctionReason4.code"));
    	mapCUGoods.put("KDTout:CustomsPaymentChanges"            , new Clazz("correctionReason5.code"));
    	mapCUGoods.put("KDTout:OtherChanges"                     , new Clazz("correctionReason6.code"));  
    	
    	mapCUGoods.put("catESAD_cu:GoodsNumeric"                 , new Clazz("cargoWareIndex",Short.class));
    	mapCUGoods.put("KDTout:PreviousCustomsCost"              , new Clazz("correctCustomCost",Double.class));
    }

    /**
     * IPO registry fields for the DTWareIPO child; its alpha2 country gets its digit code when the
     * child closes.
     */
    private static Map<String, Clazz> mapCUGoodsIPO                     = new HashMap();
    static {	
        	mapCUGoodsIPO.put("catESAD_cu:DocumentModeCode"      , new Clazz("ipoRegistryType"));   
        	mapCUGoodsIPO.put("catESAD_cu:CountryCode"           , new Clazz("ipoCountryCode.alpha2"));
        	mapCUGoodsIPO.put("catESAD_cu:IPORegistryNumber"     , new Clazz("ipoRegistrationNumber"));
    }
    
    /**
     * Quota fields for the second and later quota blocks of a goods item; the first block writes
     * quotaQuantity and QuotaMeasureUnitQualifierCode through mapCUGoods.
     */
    private static Map<String, Clazz> mapGoodsQuota2                    = new HashMap();
    static {	
        	mapGoodsQuota2.put("catESAD_cu:QuotaQuantity"                 , new Clazz("quotaQuantity2",Double.class));
        	mapGoodsQuota2.put("catESAD_cu:QuotaMeasureUnitQualifierCode" , new Clazz("QuotaMeasureUnitQualifierCode2.code"));   
        	mapGoodsQuota2.put("catESAD_cu:QuotaMeasurementName"          , new Clazz("QuotaMeasureUnitQualifierCode2.short"));
    }
    
    /**
     * Slot maps for the first, second and third SupplementaryGoodsQuantity1 block; setUnits may
     * move their values between slots after the item closes.
     */
    private static Map<String, Clazz> mapGoodsSuppQuantity2             = new HashMap();
    static {	
        	mapGoodsSuppQuantity2.put("cat_ru:GoodsQuantity"           , new Clazz("quantity",Double.class));
        	mapGoodsSuppQuantity2.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unit.code"));   
        	mapGoodsSuppQuantity2.put("cat_ru:MeasureUnitQualifierName", new Clazz("unit.short"));
    }    

    private static Map<String, Clazz> mapGoodsSuppQuantity3             = new HashMap();
    static {	
        	mapGoodsSuppQuantity3.put("cat_ru:GoodsQuantity"           , new Clazz("exciseQuantity",Double.class));
        	mapGoodsSuppQuantity3.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitExcise.code"));   
        	mapGoodsSuppQuantity3.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitExcise.short"));
    }
    
    private static Map<String, Clazz> mapGoodsSuppQuantity4             = new HashMap();
    static {	
        	mapGoodsSuppQuantity4.put("cat_ru:GoodsQuantity"           , new Clazz("dueQuantity",Double.class));
        	mapGoodsSuppQuantity4.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitDue.code"));   
        	mapGoodsSuppQuantity4.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitDue.short"));
    }
    
    /**
     * RB supplementary quantity, written to the STZ fields of the ware.
     */
    private static Map<String, Clazz> mapRBSupplementaryGoodsQuantity   = new HashMap();
    static {	
        	mapRBSupplementaryGoodsQuantity.put("cat_ru:GoodsQuantity"           , new Clazz("STZQuantity",Double.class));
        	mapRBSupplementaryGoodsQuantity.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitSTZ.code"));   
        	mapRBSupplementaryGoodsQuantity.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitSTZ.short"));
    }    
	
    /**
     * Fields of the DTWareGroupInformation child; a GoodsDescription here does not count toward
     * GoodsDescriptionCount.
     */
    private static Map<String, Clazz> mapGoodsGroupDescription          = new HashMap();
    static {
    	mapGoodsGroupDescription.put("catESAD_cu:GoodsDescription"          , new Clazz("description"));
    	mapGoodsGroupDescription.put("catESAD_cu:Manufacturer"              , new Clazz("manufacturer"));
    	mapGoodsGroupDescription.put("catESAD_cu:TradeMark"                 , new Clazz("tradeMark"));
    	mapGoodsGroupDescription.put("catESAD_cu:GoodsMark"                 , new Clazz("goodsMark"));
    	mapGoodsGroupDescription.put("catESAD_cu:GoodsModel"                , new Clazz("goodsModel"));
    	mapGoodsGroupDescription.put("catESAD_cu:GoodsMarking"              , new Clazz("goodsMarking"));
    	mapGoodsGroupDescription.put("catESAD_cu:GoodsStandard"             , new Clazz("goodsStandard"));
    	mapGoodsGroupDescription.put("catESAD_cu:GoodsSort"                 , new Clazz("goodsSort"));
    	mapGoodsGroupDescription.put("catESAD_cu:SerialNumber"              , new Clazz("serialNumber"));
    	mapGoodsGroupDescription.put("catESAD_cu:DateIssue"                 , new Clazz("dateIssue", Date.class, "yyyy-MM-dd"));
    	mapGoodsGroupDescription.put("cat_ru:GoodsQuantity"                 , new Clazz("goodsQuantity", Double.class));
    	mapGoodsGroupDescription.put("cat_ru:MeasureUnitQualifierCode"      , new Clazz("MeasureUnitQualifierName.code"));
    	mapGoodsGroupDescription.put("cat_ru:MeasureUnitQualifierName"      , new Clazz("MeasureUnitQualifierName.short"));
    }
    
    /**
     * Preceding document fields, written to the DTPrecedingDocument child.
     */
    private static Map<String, Clazz> mapCUPrecedingDocument            = new HashMap();
    static {	
        mapCUPrecedingDocument.put("catESAD_cu:CustomsCountryCode"                 , new Clazz("customsCountryCode.alpha2"));
    	mapCUPrecedingDocument.put("catESAD_cu:PrecedingDocumentModeCode"          , new Clazz("modeCode.code"));
    	mapCUPrecedingDocument.put("catESAD_cu:PrecedingDocumentName"              , new Clazz("precedingDocumentName"));
    	mapCUPrecedingDocument.put("catESAD_cu:PrecedingDocumentGoodsNumeric"      , new Clazz("precedingDocumentWareNumber"));
    	mapCUPrecedingDocument.put("catESAD_cu:NetWeightQuantity"                  , new Clazz("netWeightQuantity",Double.class));
    	mapCUPrecedingDocument.put("cat_ru:GoodsQuantity"                          , new Clazz("goodsQuantity", Double.class));
    	mapCUPrecedingDocument.put("cat_ru:MeasureUnitQualifierCode"               , new Clazz("SupplMeasureUnitQualifier.code"));
    	mapCUPrecedingDocument.put("cat_ru:MeasureUnitQualifierName"               , new Clazz("SupplMeasureUnitQualifier.short"));
    	mapCUPrecedingDocument.put("catESAD_cu:LineNumber"                         , new Clazz("lineNumber", Integer.class));
    }

    /**
     * Presented document fields. PresentedDocumentModeCode and PreferenciiDocID get extra handling
     * in endElement, and both KDTout:RegNumberDocument and catESAD_cu:RegNumberDocument fill
     * custDocRegNumber.
     */
    private static Map<String, Clazz> mapCUPresentedDocument            = new HashMap();
    static {	
        	mapCUPresentedDocument.put("cat_ru:PrDocumentNumber"                      , new Clazz("prDocumentNumber"));
        	mapCUPresentedDocument.put("cat_ru:PrDocumentDate"                        , new Clazz("prDocumentDate", Date.class, "yyyy-MM-dd"));
        	mapCUPresentedDocument.put("catESAD_cu:CustomsCode"                       , new Clazz("customsOffice.code"));
        	mapCUPresentedDocument.put("catESAD_cu:PresentedDocumentModeCode"         , new Clazz("PrDocumentModeCode.code"));
        	mapCUPresentedDocument.put("catESAD_cu:DocumentBeginActionsDate"          , new Clazz("prDocumentDateOn", Date.class, "yyyy-MM-dd"));
        	mapCUPresentedDocument.put("catESAD_cu:DocumentEndActionsDate"            , new Clazz("prDocumentDateOff", Date.class, "yyyy-MM-dd"));
        	mapCUPresentedDocument.put("catESAD_cu:PresentingLackingDate"             , new Clazz("presentingLackingDate", Date.class, "yyyy-MM-dd"));
        	mapCUPresentedDocument.put("catESAD_cu:TemporaryImportCode"               , new Clazz("temporaryImportCode", Integer.class));        	
        	mapCUPresentedDocument.put("catESAD_cu:TemporaryStorageImportDate"        , new Clazz("temporaryImportDate", Date.class, "yyyy-MM-dd"));
        	mapCUPresentedDocument.put("catESAD_cu:CustomsPaymentModeCodeType"        , new Clazz("customsPaymentModeCodeType.code"));
        	mapCUPresentedDocument.put("catESAD_cu:SupplyStatus"                      , new Clazz("supplyStatus"));
        	mapCUPresentedDocument.put("catESAD_cu:CountryCode"                       , new Clazz("countryCode.alpha2"));
        	mapCUPresentedDocument.put("catESAD_cu:SpecialSimplifiedCode"             , new Clazz("specialSimplifiedCode.code"));
        	mapCUPresentedDocument.put("catESAD_cu:RegNumberDocument"                 , new Clazz("custDocRegNumber"));
        	mapCUPresentedDocument.put("cat_ru:PrDocumentName"                        , new Clazz("prDocumentName"));
        	mapCUPresentedDocument.put("catESAD_cu:AppNumber"                         , new Clazz("appNumber", Integer.class));
        	mapCUPresentedDocument.put("catESAD_cu:GoodsNumericLic"                   , new Clazz("goodsNumericLic", Integer.class));
        	mapCUPresentedDocument.put("catESAD_cu:PreferenciiCountryCode"            , new Clazz("prefCountryCode.alpha2"));
        	mapCUPresentedDocument.put("catESAD_cu:PreferenciiDocID"                  , new Clazz("prefDocId"));
        	mapCUPresentedDocument.put("catESAD_cu:ProcessingGoodsCost"               , new Clazz("processingGoodsCost", Double.class));
        	mapCUPresentedDocument.put("catESAD_cu:ProvidingIndicationMark"           , new Clazz("providingIndicationMark", Integer.class));
        	mapCUPresentedDocument.put("KDTout:RegNumberDocument"                     , new Clazz("custDocRegNumber"));        	
    }
    
    /**
     * Payment calculation fields for the payments child; a unit of "*" is replaced when the child
     * closes.
     */
    private static Map<String, Clazz> mapCUCustomsPaymentCalculation    = new HashMap();
    static {	
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:PaymentModeCode"                  ,  new Clazz("mode.code")); 
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:TaxBase"                          ,  new Clazz("basis",Double.class));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:Rate"                             ,  new Clazz("rate",Double.class));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:RateTypeCode"                     ,  new Clazz("unit"));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:PaymentAmount"                    ,  new Clazz("paymentSum", Double.class));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:PaymentCode"                      ,  new Clazz("featureCode.code"));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:RateCurrencyCode"                 ,  new Clazz("currency.code"));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:NumberDays"                       ,  new Clazz("numberDays", Integer.class));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:NumberStages"                     ,  new Clazz("numberStages", Integer.class));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:NumberMonths"                     ,  new Clazz("numberMonths", Integer.class));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:LineNumber"                       ,  new Clazz("lineNumber", Integer.class));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:RateUseDate"                      ,  new Clazz("rateUseDate", Date.class, "yyyy-MM-dd"));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:TariffRate"                       ,  new Clazz("tariffRate", Double.class));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:RateTNVEDQualifierCode"           ,  new Clazz("rateTNVEDQualifierCode.code"));
    	mapCUCustomsPaymentCalculation.put("catESAD_cu:PaymentCurrencyCode"              ,  new Clazz("PaymentCurrencyCode.code"));
    }
    
    private static Map<String, Clazz> mapContainer                      = new HashMap();
    static {	
        	mapContainer.put("catESAD_cu:ContainerIdentificaror"              , new Clazz("containerIdentificaror"));
    }
    
    /**
     * CIM fields outside a range; while a CIMID is open the current instance is its DTCIMList
     * child.
     */
    private static Map<String, Clazz> mapCIMIdDetails                   = new HashMap();
    static {	
        	mapCIMIdDetails.put("catESAD_cu:CIMMarkingFlag"                       , new Clazz("CIMMarkingFlag"));
        	mapCIMIdDetails.put("catESAD_cu:CIMQuantity"                          , new Clazz("CIMQuantity",Integer.class));
        	mapCIMIdDetails.put("catESAD_cu:CIMID"                                , new Clazz("CIMID"));
    }
    
    private static Map<String, Clazz> mapCIMRange                      = new HashMap();
    static {
        	mapCIMRange.put("catESAD_cu:FirstCIMID"                               , new Clazz("firstCIMID"));
        	mapCIMRange.put("catESAD_cu:LastCIMID"                                , new Clazz("lastCIMID"));
    }  
	
    /**
     * Processing map for customs conditions, used for any tag there that is not inside a
     * processing place, waste or heels block.
     */
    private static Map<String, Clazz> mapProcessingGoods                = new HashMap();
    static {
        	mapProcessingGoods.put("catESAD_cu:ProcessingPeriod"               , new Clazz("processingPeriod", Date.class, "yyyy-MM-dd"));
        	mapProcessingGoods.put("catESAD_cu:ProcessingDocNumber"            , new Clazz("processingDocNumber"));
        	mapProcessingGoods.put("catESAD_cu:ProcessingDocDate"              , new Clazz("processingDocDate", Date.class, "yyyy-MM-dd"));
        	mapProcessingGoods.put("catESAD_cu:ProcessingPlace"                , new Clazz("processingPlace"));
        	
        	mapProcessingGoods.put("cat_ru:GoodsQuantity"                      , new Clazz("processingWareQuantity", Double.class));
        	mapProcessingGoods.put("cat_ru:MeasureUnitQualifierCode"           , new Clazz("MeasureUnitQualifierCode.code"));
        	mapProcessingGoods.put("cat_ru:MeasureUnitQualifierName"           , new Clazz("MeasureUnitQualifierCode.short"));
        	mapProcessingGoods.put("cat_ru:ShortName"                          , new Clazz("processingOrg.name"));
        	mapProcessingGoods.put("cat_ru:OrganizationName"                   , new Clazz("processingOrgIdCard.FIO"));
        	
        	mapProcessingGoods.put("cat_ru:OrganizationLanguage"               , new Clazz("PrcOrgLanguage.alpha2"));
        	mapProcessingGoods.put("cat_ru:UNP"                                , new Clazz("processingOrg.code"));
        	mapProcessingGoods.put("cat_ru:PostalCode"                         , new Clazz("processingOrg.postalCode"));
        	mapProcessingGoods.put("cat_ru:CountryCode"                        , new Clazz("ProcessingOrgCountryCode.alpha2"));
        	mapProcessingGoods.put("cat_ru:CounryName"                         , new Clazz("ProcessingOrgCountryCode.short"));
        	mapProcessingGoods.put("cat_ru:Region"                             , new Clazz("processingOrg.region"));
        	mapProcessingGoods.put("cat_ru:City"                               , new Clazz("processingOrg.city"));
        	mapProcessingGoods.put("cat_ru:StreetHouse"                        , new Clazz("processingOrg.streetHouse"));
        	
        	mapProcessingGoods.put("cat_ru:IdentityCardCode"                   , new Clazz("PrcOrgIdCardCode.code"));
        	mapProcessingGoods.put("cat_ru:IdentityCardNumber"                 , new Clazz("processingOrgIdCard.number"));
        	mapProcessingGoods.put("cat_ru:RBIdentificationNumber"             , new Clazz("processingOrgIdCard.numberRB"));
        	mapProcessingGoods.put("cat_ru:IdentityCardDate"                   , new Clazz("processingOrgIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
        	
        	mapProcessingGoods.put("catESAD_cu:RateOutputGoods"                , new Clazz("outputRate"));
        	mapProcessingGoods.put("catESAD_cu:ProcessingOperationDesc"        , new Clazz("operations"));
        	mapProcessingGoods.put("catESAD_cu:GoodsIdentificationMethod"      , new Clazz("idMethodType"));
        	mapProcessingGoods.put("catESAD_cu:Substitute"                     , new Clazz("Substitute"));
        	
        	mapProcessingGoods.put("catESAD_cu:GoodsDescription"               , new Clazz("description"));
        	mapProcessingGoods.put("catESAD_cu:GoodsTNVEDCode"                 , new Clazz("processingCode.code"));
    }  
	
    /**
     * Waste and heels maps share their keys; their description text is accumulated rather than
     * written directly.
     */
    private static Map<String, Clazz> mapWasteProducts                  = new HashMap();
    static {	
        	mapWasteProducts.put("catESAD_cu:GoodsTNVEDCode"             , new Clazz("nomenclature.code"));
        	mapWasteProducts.put("catESAD_cu:GoodsDescription"           , new Clazz("description"));
        	mapWasteProducts.put("cat_ru:GoodsQuantity"                  , new Clazz("wareQuantity", Double.class));
        	mapWasteProducts.put("cat_ru:MeasureUnitQualifierName"       , new Clazz("MeasureUnitQualifierCode.short"));
        	mapWasteProducts.put("cat_ru:MeasureUnitQualifierCode"       , new Clazz("MeasureUnitQualifierCode.code"));
        	
    }
	
    private static Map<String, Clazz> mapHeels                          = new HashMap();
    static {	
        	mapHeels.put("catESAD_cu:GoodsTNVEDCode"             , new Clazz("nomenclature.code"));
        	mapHeels.put("catESAD_cu:GoodsDescription"           , new Clazz("description"));
        	mapHeels.put("cat_ru:GoodsQuantity"                  , new Clazz("wareQuantity", Double.class));
        	mapHeels.put("cat_ru:MeasureUnitQualifierName"       , new Clazz("MeasureUnitQualifierCode.short"));
        	mapHeels.put("cat_ru:MeasureUnitQualifierCode"       , new Clazz("MeasureUnitQualifierCode.code"));
        	
    }
    
    /**
     * Address of the processing place; the alpha2 country gets its digit code when the goods item
     * closes.
     */
    private static Map<String, Clazz> mapPlaceProcessing                = new HashMap();
    static {	
	    mapPlaceProcessing.put("cat_ru:PostalCode"                              , new Clazz("prcPlPostalCode"));
    	mapPlaceProcessing.put("cat_ru:CountryCode"                             , new Clazz("ProcessingPlCountry.alpha2"));
    	mapPlaceProcessing.put("cat_ru:CounryName"                              , new Clazz("ProcessingPlCountry.short"));
    	mapPlaceProcessing.put("cat_ru:Region"                                  , new Clazz("prcPlRegion"));
    	mapPlaceProcessing.put("cat_ru:City"                                    , new Clazz("prcPlCity"));
    	mapPlaceProcessing.put("cat_ru:StreetHouse"                             , new Clazz("prcPlStreetHouse"));			   
    }	
	
    /**
     * Root map, the fallback for any tag no active block map resolves; it writes to whatever
     * instance is current. KDTout:ExecutionDate here goes to DTdeclarationDate, unlike its
     * filler-block mapping to declarationDate.
     */
    private static Map<String, Clazz> map                               = new HashMap();
    static {
	    map.put("cat_ru:DocumentID"                                 , new Clazz("uniqueKey"));  
	    map.put("cat_ru:RefDocumentID"                              , new Clazz("refDocumentID"));
	    map.put("KDTout:CustomsProcedure"                           , new Clazz("customsProcedure"));
	    
	    map.put("KDTout:CustomsModeCode"                            , new Clazz("CustomsMode.code"));
	    map.put("KDTout:ElectronicDocumentSign"                     , new Clazz("ElectronicDocumentSign"));
	    map.put("KDTout:DeclarationKind"                            , new Clazz("DeclarationKind.code"));
	    map.put("KDTout:KDTNumber"                                  , new Clazz("kdtNumber",Short.class));

	    
	    map.put("KDTout:LanguageCUESAD"                             , new Clazz("RecipientCountry.alpha2"));
	    map.put("catESAD_cu:OriginCountryName"                      , new Clazz("originCountry.short")); 
	    
	    map.put("catESAD_cu:SpecificationNumber"                    , new Clazz("specificationCount",Short.class));
	    map.put("catESAD_cu:SpecificationListNumber"                , new Clazz("specListCount",Short.class));
	    map.put("catESAD_cu:TotalPackageNumber"                     , new Clazz("placeCount",Integer.class));
	    map.put("catESAD_cu:TotalCustCost"                          , new Clazz("customCost", Double.class));
	    map.put("catESAD_cu:CustCostCurrencyCode"                   , new Clazz("CustCostCurrencyCode.alpha3"));

	    map.put("KDTout:PreviousTotalCustomsAmount"                 , new Clazz("dtCustomCost", Double.class));
	    map.put("KDTout:RegNumberDoc"                               , new Clazz("outNumber"));
	    map.put("KDTout:ExecutionDate"                              , new Clazz("DTdeclarationDate", Date.class, "yyyy-MM-dd"));
	    
	    map.put("KDTout:PhaseChanges"                               , new Clazz("correction.code"));
    	map.put("KDTout:BasisCompilation"                           , new Clazz("correctionCause.code"));
    	map.put("KDTout:QuantityChanges"                            , new Clazz("correctionReason1.code"));
    	map.put("KDTout:CountryChanges"                             , new Clazz("correctionReason2.code"));
    	map.put("KDTout:TNVEDChanges"                               , new Clazz("correctionReason3.code"));
    	map.put("KDTout:CustCostChanges"                            , new Clazz("correctionReason4.code"));
    	map.put("KDTout:CustomsPaymentChanges"                      , new Clazz("correctionReason5.code"));
    	map.put("KDTout:OtherChanges"                               , new Clazz("correctionReason6.code"));

    	map.put("KDTout:GoodsReleaseDate"                           , new Clazz("dateC", Date.class, "yyyy-MM-dd"));
    }
    
    /**
     * Vehicle fields for the DTAutoInfo child.
     */
    private static Map<String, Clazz> mapAutoInfo                       = new HashMap();
    static {
	    mapAutoInfo.put("cat_ru:Model"                            , new Clazz("model"));                  	    
	    mapAutoInfo.put("cat_ru:Mark"                             , new Clazz("originalModel"));          	    
	    mapAutoInfo.put("cat_ru:OfftakeYear"                      , new Clazz("yearBuilt"));              	    
	    mapAutoInfo.put("cat_ru:VINID"                            , new Clazz("vin"));                    	    
	    mapAutoInfo.put("cat_ru:BodyID"                           , new Clazz("bodyNumber"));             	    
	    mapAutoInfo.put("cat_ru:ChassisID"                        , new Clazz("chassisNumber"));          	    
	    mapAutoInfo.put("cat_ru:EngineVolumeQuanity"              , new Clazz("EngineVolumeQuanity", Integer.class));             
    }
    
    private static Map<String, Clazz> mapUtilizationInfo = new HashMap();
    static {
	    mapUtilizationInfo.put("cat_ru:Model",                         new Clazz("utAutoModel"));
	    mapUtilizationInfo.put("cat_ru:Mark",                          new Clazz("utAutoMark"));
	    mapUtilizationInfo.put("catESAD_cu:DateIssue",                 new Clazz("utAutoDateIssue", Date.class, "yyyy-MM-dd"));
	    mapUtilizationInfo.put("cat_ru:VINID",                         new Clazz("utAutoVin"));
	    mapUtilizationInfo.put("catESAD_cu:GoodsStandard",             new Clazz("UTRate.standard"));
    }
	
    /**
	 * Закрывающийся тег обрабатывается для записи считанного в текстовом буфере значения
	 * в определенный атрибут текущего объекта. Атрибут берется из мапа соответствующего блока,
	 * где принадлежность каждого тега указана строкой.
	 */
    public void endElement(String ns, String localName, String name)throws SAXException {
	    
		// Descriptor chosen for this tag; it stays null when no active map knows the tag.
		Clazz clazz = null;
		
		// Closing the registry number block writes the assembled value, if any, to
		// CorrectionRegNum and stores the instance. The parts are collected further down from the
		// nested tags, which close before this one.
		if (name.equals("KDTout:GtdRegistryNumber")) {
			isGtdRegistryNumber = false;
			if (gtdRegistryNumber.length()>0)  {
				Util.set(currentInstance, gtdRegistryNumber, "CorrectionRegNum");
				currentInstance.store();
			}
		}
		
		if (name.equals("KDTout:GoodsReleaseNumber")) {
			isGoodsReleaseNumber = false;
			if (goodsReleaseNumber.length()>0)  {
				Util.set(currentInstance, goodsReleaseNumber, "regNumC");
				currentInstance.store();
			}
		}
		
		// Flags are lowered before the lookup below, so the closing tag of a block is resolved in
		// the context that encloses it.
		if (name.equals("KDTout:KDTFilledInfo")) 
			isKdtFiller = false;
		
		if (name.equals("KDTout:KTDoutConsignor")) 
			isSender = false;
		
		// Together with the identical checks that follow, a closing cat_ru:Address clears
		// isOrgName and then isShortName, so both name flags are false after any address closes.
		if (name.equals("cat_ru:Address")) {
			isAddress = false;
			
			if (isOrgName)
				isOrgName = false;
			else if (isShortName)
				isShortName = false;
		} 
		
		if (name.equals("KDTout:KTDoutConsignee")) 
			isRecipient = false;
		
		if (name.equals("cat_ru:Address")) {
			isAddress = false;
			if (isOrgName)
				isOrgName = false;
			else if (isShortName)
				isShortName = false;
		} 
		
		if (name.equals("KDTout:KTDoutFinancialAdjustingResponsiblePerson")) 
			isPayer = false;
		
		if (name.equals("cat_ru:Address")) {
			isAddress = false;
			if (isOrgName)
				isOrgName = false;
			else if (isShortName)
				isShortName = false;
		}
		
		if (name.equals("KDTout:KTDoutDeclarant"))
			isDeclarant = false;
		
		if (name.equals("cat_ru:Address")) {
			isAddress = false;
			if (isOrgName)
				isOrgName = false;
			else if (isShortName)
				isShortName = false;
		}
		
		if (name.equals("KDTout:BranchDescription")) 
			isBranch = false;
			
		// Closing the first quota block of a goods item marks the quota as loaded, which sends
		// later quota blocks of that item to mapGoodsQuota2.
		if (name.equals("catESAD_cu:ESADProductQuantityQuota")) {
			isGoodsQuotaLoaded = true;
			isGoodsQuota = false;
		}
		
		if (name.equals("KDTout:FilledPerson"))
			isFilledPerson = false;
		
		if (name.equals("KDTout:CustomsRepresentative")) 
			isCUESADCustomsRepresentative = false;
		
		// These sub-flags are lowered only while the representative flag is still raised, which it
		// is for tags nested in that block.
		if ((isCUESADCustomsRepresentative) && (name.equals("catESAD_cu:ContractRepresDecl"))) 
			isContractRepresDecl = false;
		
		if ((isCUESADCustomsRepresentative) && (name.equals("catESAD_cu:CustomsRepresCertificate"))) 
			isCustomsRepresCertificate = false;

		if (name.equals("KDTout:KDToutMainContractTerms"))
			isCUMainContractTerms = false;
		
		if (name.equals("KDTout:RBSupplementaryGoodsQuantity"))
			isRBSupplementaryGoodsQuantity = false;
		
		if (name.equals("KDTout:KDTGoodsLocation")) 
			isCUGoodsLocation = false;
		
		if (name.equals("KDTout:KTDoutConsigment")) 
			isCUConsigment = false;
		
		if ((isCUConsigment) && (name.equals("KDTout:KDToutBorderTransport"))) 
			isBorderTransport = false;
		
		if ((isCUConsigment) && (name.equals("KDTout:KDToutDepartureArrivalTransport")))
			isDATransport = false;

		if (name.equals("KDTout:KDToutCustomsPayment")) 
			isCUCustomsPayment = false;
		
		if (name.equals("KDTout:CUDelayPayments"))
			isCUDelayPayments = false;
		
		if (name.equals("catESAD_cu:WasteProducts")) 
			isWasteProduct = false;
		
		if (name.equals("catESAD_cu:Heels")) 
			isHeels = false;
		
		if (name.equals("catESAD_cu:GoodsGroupDescription"))
			isGoodsGroupDescription = false;

		if (name.equals("catESAD_cu:IPObjectRegistryNum"))
			isGoodsIPO = false;
		
		if (name.equals("KDTout:KDToutPrecedingDocument"))
			isCUPrecedingDocument = false;
		
		if (name.equals("KDTout:KDToutPresentedDocument"))
			isCUPresentedDocument = false;
		
		if (name.equals("KDTout:KDToutCustomsPaymentCalculation"))
			isCUCustomsPaymentCalculation = false;
		
		if (name.equals("catESAD_cu:ContainerNumber"))
			isContainer = false;
		
		if (name.equals("catESAD_cu:CIMIdDetails"))
			isCIMIdDetails = false;
		
		if (name.equals("catESAD_cu:CIMRange"))
			isCIMRange = false;
		
		if (name.equals("KDTout:KDToutGoods")) 
			isCUGoods = false;
		
		if (name.equals("KDTout:KDToutCustomsConditions")) 
			isProcessingGoods = false;
		
		if (name.equals("catESAD_cu:PlaceProcessing")) 
			isPlaceProcessing = false;
		
		if (name.equals("catESAD_cu:ProcessingProduct"))
			isProcessingProduct = false;
		
		// The supplementary quantity flag is lowered here, but the counter keeps its value until
		// the next goods item opens.
		if ((isCUGoods) && (name.equals("KDTout:SupplementaryGoodsQuantity1")))
			isSupplementaryGoodsQuantity1 = false;
		
		// Registry number parts: CustomsCode starts the string, RegistrationDate appends "/" and
		// the date turned into ddMMyy by xmlDateToString, and GTDNumber appends "/" and the
		// number. Example: code C, a date and number N give C/ddMMyy/N. A date that is not exactly
		// 10 characters long adds an empty part.
		if ((isGtdRegistryNumber) &&  ("cat_ru:CustomsCode".equals(name))) 
    		gtdRegistryNumber = curBuf.toString();
		
		if ((isGtdRegistryNumber) &&  ("cat_ru:RegistrationDate".equals(name)))
    		gtdRegistryNumber = gtdRegistryNumber + "/" + xmlDateToString(curBuf.toString());
    	
    	if ((isGtdRegistryNumber) &&  ("cat_ru:GTDNumber".equals(name)))
    		gtdRegistryNumber = gtdRegistryNumber + "/" + curBuf.toString();
    		
    	// Release number: CustomsCode starts it and ReleaseNumber appends "/" and the number,
    	// giving code/number.
    	if ((isGoodsReleaseNumber) &&  ("catESAD_cu:CustomsCode".equals(name)))
    		goodsReleaseNumber = curBuf.toString();
    		
    	if ((isGoodsReleaseNumber) &&  ("catESAD_cu:ReleaseNumber".equals(name)))
    		goodsReleaseNumber = goodsReleaseNumber + "/" + curBuf.toString();
		
		// Lookup phase: each active block below replaces clazz, even with null, so the last
		// matching block wins. Within a party, an address map result replaces the main map result.
		if (isSender) {
			if (isBranch) 
				clazz = mapSenderBranch.get(name);
			else {
		        clazz = mapSender.get(name);
				if ((isAddress)&&(isShortName))
					clazz = mapSenderAddress.get(name);
				else if ((isAddress)&&(isOrgName))
					clazz = mapSenderIdCardAddress.get(name);
			}
		} 
			
		if (isRecipient) {
			if (isBranch)
				clazz = mapRecipientBranch.get(name);
			else {
				clazz = mapRecipient.get(name);
				if ((isAddress)&&(isShortName))
					clazz = mapRecipientAddress.get(name);
				else if ((isAddress)&&(isOrgName)) 
					clazz = mapRecipientIdCardAddress.get(name);
			}	
		} 
			
		if (isPayer) {
			if (isBranch) 
				clazz = mapPayerBranch.get(name);
			else {
				clazz = mapPayer.get(name);
				if ((isAddress)&&(isShortName))
					clazz = mapPayerAddress.get(name);
				else if ((isAddress)&&(isOrgName))
					clazz = mapPayerIdCardAddress.get(name);	
			}	
		}
			
		if (isDeclarant) {
			if (isBranch) 
				clazz = mapDeclarantBranch.get(name);
			else {
				clazz = mapDeclarant.get(name);
				if ((isAddress)&&(isShortName))
						clazz = mapDeclarantAddress.get(name);
				else if ((isAddress)&&(isOrgName)) 
					clazz = mapDeclarantIdCardAddress.get(name);
			}	
		}
		
		// Inside the filler block, a person or representative sub-block checked next replaces this
		// choice.
		if (isKdtFiller)
        	clazz = mapDTFilledInfo.get(name);			
			
		if (isFilledPerson) {	
			if (isKdtFiller)
				clazz = mapFilledPerson.get(name);
			else
				clazz = mapDTFilledPerson.get(name);
		}
			
		if (isCUESADCustomsRepresentative) {
			if (isContractRepresDecl) {
				if (isKdtFiller)
					clazz = mapContractRepresDecl.get(name);
				else
					clazz = mapDTContractRepresDecl.get(name);
			} else if (isCustomsRepresCertificate) {
				if (isKdtFiller)
					clazz = mapCustomsRepresCertificate.get(name);
				else
					clazz = mapDTCustomsRepresCertificate.get(name);
			} else {
				if (isKdtFiller)
					clazz = mapCustomsRepresentative.get(name);
				else
					clazz = mapDTCustomsRepresentative.get(name);
			}
		}
		
		if (isCUMainContractTerms)
			clazz = mapCUMainContractTerms.get(name);
		
		if (isCUGoodsLocation)
				clazz = mapCUGoodsLocation.get(name);
			
		if (isCUConsigment) {
			if (isDATransport)
				clazz = mapDATransport.get(name);
			else if (isBorderTransport)
				clazz = mapBorderTransport.get(name);
			else
				clazz = mapCUConsigment.get(name);
			}
			
		if (isCUCustomsPayment)
			clazz = mapCUCustomsPayment.get(name);
		
		if (isCUDelayPayments)
			clazz = mapCUDelayPayments.get(name);
	    
		if (isGuarantee)
	    	clazz = mapGuarantee.get(name);
	    
		// Goods sub-blocks are tried in a fixed priority, with processing place, waste and heels
		// ahead of the general processing map, and mapCUGoods as the default.
		if (isCUGoods) {  
			// Second and later quota blocks of the item go to mapGoodsQuota2.
			if ((isGoodsQuotaLoaded)&&(isGoodsQuota))
				clazz = mapGoodsQuota2.get(name);
			else if ((name.equals("catESAD_cu:GoodFeatures")) && ((Util.instanceOf(currentInstance, "DTUtilizationWare")) || (Util.instanceOf(currentInstance, "DTUSWare")))) {
				clazz = new Clazz("transpCategory.code");
			} else if (isGoodsGroupDescription) 
				clazz = mapGoodsGroupDescription.get(name);
			else if (isCUPrecedingDocument)
				clazz = mapCUPrecedingDocument.get(name);
			else if (isGoodsIPO)
				clazz = mapCUGoodsIPO.get(name);
			else if (isCUPresentedDocument) 
				clazz = mapCUPresentedDocument.get(name);	
			else if (isCUCustomsPaymentCalculation) 
				clazz = mapCUCustomsPaymentCalculation.get(name);
			else if (isContainer)
				clazz = mapContainer.get(name);
			else if (isCIMIdDetails) {
				if (isCIMRange)
					clazz = mapCIMRange.get(name);
				else
					clazz = mapCIMIdDetails.get(name);
			} else if (isPlaceProcessing) 
				clazz = mapPlaceProcessing.get(name);
			else if (isWasteProduct)
				clazz = mapWasteProducts.get(name);
			else if (isHeels)
				clazz = mapHeels.get(name);
			else if (isProcessingGoods)
				clazz = mapProcessingGoods.get(name);
			else if ((isSupplementaryGoodsQuantity1) && (SupplementaryGoodsQuantityCount == 1)) 
				clazz = mapGoodsSuppQuantity2.get(name);
			else if ((isSupplementaryGoodsQuantity1) && (SupplementaryGoodsQuantityCount == 2)) 
				clazz = mapGoodsSuppQuantity3.get(name);
			else if ((isSupplementaryGoodsQuantity1) && (SupplementaryGoodsQuantityCount == 3)) 
				clazz = mapGoodsSuppQuantity4.get(name);
			else if (isRBSupplementaryGoodsQuantity) 
				clazz = mapRBSupplementaryGoodsQuantity.get(name);
			else if (isAutoInfo) 
				clazz = mapAutoInfo.get(name);
			else
				clazz = mapCUGoods.get(name);
		}

		// Fallback to the root map, except for KDTout:CustomsProcedure, whose text is not written
		// through it.
		if ((clazz == null) &&(!"KDTout:CustomsProcedure".equals(name)))
			clazz = map.get(name);
	            
	    // Writing phase. Values are written before the closing section below pops any child, so a
	    // tag that both carries text and closes a child, such as catESAD_cu:CIMID, writes to that
	    // child.
	    if (clazz != null) {
			// A time is merged only into a date already stored at the same id, and only for
			// non-empty text.
			if (clazz instanceof TimeClass) {
				if (curBuf.toString().length() != 0 && Util.get(currentInstance, clazz.id) != null) {
					TimeClass tc = (TimeClass)clazz;
					Date date = TimeClass.parse((Date)Util.get(currentInstance, clazz.id) , curBuf.toString());
					Util.set(currentInstance, date, clazz.id);
				}
			} else if (clazz.clazz.getName().equals(String.class.getName())) {
				// Records the mode code. For the first goods item only, a code of "03011" copies
				// the document child's prDocumentNumber to the root declaration; that copy sees a
				// number only if cat_ru:PrDocumentNumber closed earlier in the same document
				// block. The mode code itself is still written by the final branch below.
				if ((isCUPresentedDocument) && (clazz.id.equals("PrDocumentModeCode.code"))) {					
					CurrentModeCode = curBuf.toString();
					if ((goodsQuantity == 1) && ("03011".equals(CurrentModeCode)))
						Util.set(decl, Util.get(currentInstance, "prDocumentNumber"), "prDocumentNumber");
				}
				// Splits the preferential document ID by position: up to 3 characters go to
				// PreferenciiDocID.code, characters 4-5 to prefDocId1, and the 6th to prefDocId
				// only when the text is exactly 6 long. Example: ABCDEF gives ABC, DE and F; ABCD
				// gives ABC, D and null.
				if ((isCUPresentedDocument) && (clazz.id.equals("prefDocId"))) {
					int len = curBuf.length();
					Util.set(currentInstance, curBuf.substring(0, (len > 2 ? 3: len)), "PreferenciiDocID.code");
					Util.set(currentInstance, (len > 3 ? curBuf.substring(3, (len > 4 ? 5: len)) : null), "prefDocId1");
					Util.set(currentInstance, (len == 6 ? curBuf.substring(5) : null), "prefDocId");
				} else if ((isHeels) && (clazz.id.equals("description"))) { 
					if (!CurrentProcessHeels.equals(ProcessHeels))
						DescHeels.append(curBuf);
				} else if ((isWasteProduct) && (clazz.id.equals("description"))) { 
					if (!CurrentProcessWaste.equals(ProcessWaste))
						DescWaste.append(curBuf);
				}else if ((isCUGoods) && (clazz.id.equals("transpCategory.code"))) {
					String temp = curBuf.toString();
					if (temp.indexOf("_") >= 0)
						temp = temp.substring(0, temp.indexOf("_"));
					set(temp, clazz.id);
				} else
				set(curBuf.toString(), clazz.id);
			} else if (clazz.pattern != null)
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			else
				set(clazz.clazz, curBuf.toString(), clazz.id);    	
	    
			// Text after a written value is dropped until a mapped tag opens.
			curBuf = null;
	    }
	    
	    // Closing section: store finished children and pop them. Each pop must match a push made
	    // in startElement under the same condition, or currentInstance would point at the wrong
	    // instance for every later tag.
	    if ((isAutoInfo) && (name.equals("KDTout:GoodsAutomobile"))){
	    	isAutoInfo  = false;
	    	curBuf = null;
	    	currentInstance.store();
	    	removeLast();
	    }
		
		// The customs country code read for this office is turned into alpha2 before the child is
		// popped.
		if ((isCUConsigment) && (name.equals("catESAD_cu:BorderCustomsOffice"))){
			curBuf = null;
			setCountryAlphaCode("customsCountry");
			currentInstance.store();
			removeLast();
        }
		
		// TransportMeans children get the digit code of their nationality and the mark name from
		// the trucks classifier before being popped.
		if ((isDATransport) && (name.equals("KDTout:TransportMeans"))){
			curBuf = null;
			setCountryDigitCode("transportMeansNationality");
			setTransportMarkName();
			currentInstance.store();
			removeLast();
		}
		
		if ((isBorderTransport) && (name.equals("KDTout:TransportMeans"))){
			curBuf = null;
			setCountryDigitCode("transportMeansNationality");
			setTransportMarkName();
			currentInstance.store();
			removeLast();
        }
		
		// Runs on the tag name alone, since the location flag was already lowered above.
		if (name.equals("KDTout:KDTGoodsLocation")) {
			setCountryDigitCode("customsCountryCode");
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		if (name.equals("KDTout:KDToutCustomsPayment")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
        }
		
		// A payment document is popped only while the enclosing customs payment is still open,
		// matching its push.
		if ((isCUCustomsPayment) && (name.equals("KDTout:PaymentDocument"))) {
			curBuf = null;
			currentInstance.store();
			removeLast();
        }
		
		if (name.equals("KDTout:Guarantee")) {
			isGuarantee = false;
			curBuf = null;
			currentInstance.store();
			removeLast();
        }
		
		if (name.equals("KDTout:CUDelayPayments")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
        }
		
		// Finishing a goods item: split the description, complete country and unit codes,
		// redistribute supplementary quantities, then store and pop the ware. These steps read and
		// write the ware, so they must run before removeLast.
		if (name.equals("KDTout:KDToutGoods")) {
			curBuf = null;
			setGoodsDescription();
			setCountryDigitCode("country");
			setCountryDigitCode("ProcessingPlCountry");
			setCountryDigitCode("ProcessingOrgCountryCode");
			setUnitAddShort("unitAdd");
			setUnits();
			// Underscores are removed from the cargo kind: A_B becomes AB.
			if (Util.get(currentInstance, "rBCargoKind")!=null) {
				String s = (String) Util.get(currentInstance, "rBCargoKind");
				s = s.replace("_","");
				Util.set(currentInstance, s, "rBCargoKind");
			}
			
			currentInstance.store();
			removeLast();
		}
		
		if (name.equals("catESAD_cu:GoodsGroupDescription")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		if (name.equals("catESAD_cu:IPObjectRegistryNum")) {
			curBuf = null;
			setCountryDigitCode("ipoCountryCode");
			currentInstance.store();
			removeLast();
		}
		
		if (name.equals("KDTout:KDToutPrecedingDocument")) {
			curBuf = null;
			setCountryDigitCode("customsCountryCode");
			currentInstance.store();
			removeLast();
		}
		
		if (name.equals("KDTout:KDToutPresentedDocument")) {
			curBuf = null;
			setCountryDigitCode("countryCode");
			setCountryDigitCode("prefCountryCode");
			currentInstance.store();
			removeLast();
		}
		
		// A unit of "*" is replaced by a fixed label chosen from the rate currency code. The fixed
		// codes are tested in order, with the CurrencyUtil default-currency check third; any other
		// code keeps "*".
		if (name.equals("KDTout:KDToutCustomsPaymentCalculation")) {
			curBuf = null;
			if ( "*".equals( Util.get(currentInstance, "unit") ) ){
				String currencyCode = (String) Util.get(currentInstance, "currency.code");
				if ("840".equals(currencyCode))
					Util.set(currentInstance, "ДОЛЛ", "unit");
				else if ("978".equals(currencyCode))
					Util.set(currentInstance, "ЕВРО", "unit");
				else if ( CurrencyUtil.isDefaultCurrency(currencyCode) )
					Util.set(currentInstance, "РУБ.", "unit");
				else if ("643".equals(currencyCode))
					Util.set(currentInstance, "РФ РУБ", "unit");					
			}
			
			// Any non-empty months, days or stages value marks the calculation with rate2 set to
			// "x".
			if ((!Util.isEmptyOrNull(currentInstance, "numberMonths"))|| (!Util.isEmptyOrNull(currentInstance, "numberDays")) ||(!Util.isEmptyOrNull(currentInstance, "numberStages")))
					Util.set(currentInstance, "x", "rate2");
			currentInstance.store();
			removeLast();
		}
		
		if (name.equals("catESAD_cu:ContainerNumber")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		if (name.equals("catESAD_cu:CIMID")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		if (name.equals("catESAD_cu:CIMRange")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		// Closing the root element: currentInstance is the root again if every pushed child was
		// popped. Alpha2 country codes of the parties, consignment, transport and trade country
		// are completed with digit codes, and the contract currency alpha3 with its digit code.
		if (name.equals("KDTout:KDTout_CU")) {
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
			
			
			setCurrencyDigitCode("currency");
 
			    // When a party has both an organization name and a person FIO, the FIO replaces
			    // the name and is cleared. Example: name X and FIO Y end as name Y with no FIO.
			    if ((Util.get(currentInstance, "sender.name")!=null)&&(Util.get(currentInstance, "senderIdCard.FIO")!=null)) {
				Util.set(currentInstance, Util.get(currentInstance, "senderIdCard.FIO"), "sender.name");
				Util.set(currentInstance, null, "senderIdCard.FIO");
				}
				
			    if ((Util.get(currentInstance, "payer.name")!=null)&&(Util.get(currentInstance, "payerIdCard.FIO")!=null)) {
				Util.set(currentInstance, Util.get(currentInstance, "payerIdCard.FIO"), "payer.name");
				Util.set(currentInstance, null, "payerIdCard.FIO");
				}
				
			    if ((Util.get(currentInstance, "declarant.name")!=null)&&(Util.get(currentInstance, "declarantIdCard.FIO")!=null)) {
				Util.set(currentInstance, Util.get(currentInstance, "declarantIdCard.FIO"), "declarant.name");
				Util.set(currentInstance, null, "declarantIdCard.FIO");
				}
				
			    if ((Util.get(currentInstance, "recipient.name")!=null)&&(Util.get(currentInstance, "recipientIdCard.FIO")!=null)) {
				Util.set(currentInstance, Util.get(currentInstance, "recipientIdCard.FIO"), "recipient.name");
				Util.set(currentInstance, null, "recipientIdCard.FIO");
				}
			
			currentInstance.store();
		}
		
		// The processing description child is popped while isProcessingProduct is still raised;
		// that flag is lowered only by the ProcessingProduct closing tag.
		if ((isProcessingGoods) && (isProcessingProduct) &&  (name.equals("catESAD_cu:GoodsDescription"))) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		// Closing a waste block writes the collected descriptions as one string, marks the counter
		// as consumed and pops the child. DescWaste stays null until the next waste block opens
		// and replaces it.
		if ((isProcessingGoods) && (name.equals("catESAD_cu:WasteProducts"))) {
			CurrentProcessWaste = ProcessWaste;
			Util.set(currentInstance, DescWaste.toString(), "description");
			DescWaste = null;
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		// Heels blocks are finished the same way from DescHeels.
		if ((isProcessingGoods) && (name.equals("catESAD_cu:Heels"))) {
			CurrentProcessHeels = ProcessHeels;
			Util.set(currentInstance, DescHeels.toString(), "description");
			DescHeels = null;
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		if ((isProcessingGoods) && (name.equals("catESAD_cu:RateOutputGoods"))) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		if ((isProcessingGoods) && (name.equals("catESAD_cu:ProcessingOperationDesc"))) {
			curBuf = null;
			currentInstance.store();
			removeLast();

		}
		
		if ((isProcessingGoods) && (name.equals("catESAD_cu:GoodsIdentificationMethod"))) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		if ((isProcessingGoods) &&  (name.equals("catESAD_cu:Substitute"))) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		// Pops the DTWareDescription child pushed for a second or later description; the
		// conditions exclude processing and group descriptions, which are handled elsewhere.
		if (
				(isCUGoods) && (!isProcessingGoods) && (!isGoodsGroupDescription) &&
				(name.equals("catESAD_cu:GoodsDescription")) && (GoodsDescriptionCount.shortValue() > 1 )
			){
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
	}
	
	/**
	 * метод для записи в буфер текстовых значений
	 * @param ch массив символов.
	 * @param start начальная позиция в массиве.
	 * @param length длина фрагмента.
	 * @throws SAXException
	 */
	public void characters(char[] ch, int start, int length)throws SAXException {
    	
	    // Text arriving while curBuf is null is dropped. SAX may deliver one text node in several
	    // calls, so the chunks are appended.
	    if (curBuf==null) 
	    	return;
	    
		curBuf.append(ch,start,length);
    }
	
	/**
	 * Whitespace reported through this callback is not added to curBuf.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)throws SAXException {		
    }
	
	public void processingInstruction(String target, String data) throws SAXException {
		
	}
	
	public void skippedEntity(String name) throws SAXException {
		
	}
	

	//установить строковое значение для данного id
	private void set(String obj, String id ){
		// Logs the attribute path at info level for each string value written.
		log.info("id=" + id);
		Util.set(currentInstance, obj, id);
	}
	//установить значение, преобразованное к типу clazz, для данного id
	private void set(Class clazz, String obj, String id){
		// Converts the text to clazz through Format.b before writing it to the current instance.
		Util.set(currentInstance, Format.b(clazz, obj),id);
	}
	protected void set(Class clazz, String obj, String id, String pattern){
		// Parses the text as a date with pattern through Format.bDate and writes it to the current
		// instance.
		Util.set(currentInstance, Format.bDate(obj, pattern),id);
	}
	//получить коллекцию для данного атрибута
    public Collection<Instance> getCollection(Instance instance, String name){
    	// Returns the collection stored in the attribute; callers add children to it directly.
    	return (Collection<Instance>) Util.get(instance, name);
    }
    //снять текущий объект со стека и вернуться к предыдущему
    protected void removeLast(){
        // Pops the top and makes the new top current; popping the last element leaves
        // currentInstance null.
        if (nodes.size() > 0)
        	nodes.remove(nodes.size() - 1);
        if ( nodes.size() > 0) 
        	currentInstance = nodes.get( nodes.size() - 1 );
        else
        	currentInstance = null;
	}
   
    /**
     * After a complete parse with matched pushes and pops this is the root declaration.
     */
    public Instance getInstance() {
        return currentInstance;
    }
    
    /**
     * Looks up UnitClassifier by the unit code with the OnOff filter and both date fields set to
     * the current date. Only when exactly one entry matches is its short name copied to
     * prop.short; otherwise the field is left as read.
     */
    private void setUnitAddShort(String prop){
    	Type type = ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		String code = (String)Util.get(currentInstance, prop+".code");
		Util.set(ex, code, "code" );
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");			
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff",ex).getInstances();
		if (col.size()==1)  {
			String alpha = (String)Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, alpha, prop + ".short");
		}
    }
    
    /**
     * Same single-match lookup in CountryTSClassifier, from prop.code to prop.alpha2.
     */
    private void setCountryAlphaCode(String prop){
    	Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String code = (String)Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code" );
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");			
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff",ex).getInstances();
		if (col.size()==1)  {
			String alpha2 = (String)Util.get(col.iterator().next(), "alpha2");
			Util.set(currentInstance, alpha2, prop + ".alpha2");
		}
    }
    
    /**
     * Country lookup from prop.alpha2 to prop.code; zero or several matches leave the code
     * unchanged.
     */
    protected void setCountryDigitCode(String prop){
    	Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String)Util.get(currentInstance, prop + ".alpha2");
		Util.set(ex, alpha2, "alpha2" );
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");			
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff",ex).getInstances();
		if (col.size()==1)  {
			String code = (String)Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop + ".code");
		}
    }
   
    /**
     * Currency lookup in CurrencyClassifier, from prop.alpha3 to prop.code, again used only on a
     * single match.
     */
    protected void setCurrencyDigitCode(String prop){
    	Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String)Util.get(currentInstance, prop + ".alpha3");
		Util.set(ex, alpha2, "alpha3" );
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");			
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff",ex).getInstances();
		if (col.size()==1)  {
			String code = (String)Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop + ".code");
		}
    }
    
    /**
     * Collapses runs of spaces, keeps the first 233 characters in the ware's description and
     * stores the rest as DTWareDescription children of up to 250 characters each. Example: 600
     * characters give 233 on the ware and children of 250 and 117.
     */
    private void setGoodsDescription(){
			String s = (String)Util.get(currentInstance, "description");
			if (s!=null) {
				// Repeated because one pass turns four spaces into two; the loop ends when no
				// double space remains.
				while(s.contains("  "))
					s = s.replaceAll("  "," ");
				if (s.length()>233) {
					Util.set(currentInstance, s.substring(0,233), "description");
					s = s.substring(233);
					while(s.length()>0) {  	
	            	    Collection<Instance> col = getCollection(currentInstance, "DTWareDescription");
	            	    // These children are added and stored directly without touching the nodes
	            	    // stack, and their sortIndex continues after any DTWareDescription
	            	    // children created from extra description tags.
	            	    Instance in = Util.getAttributeType(currentInstance.getType(),"DTWareDescription").newInstance();
	            	    col.add(in);
	            	    if (s.length()>250) {
	            		    Util.set(in, s.substring(0,250),"description");
	            		    s = s.substring(250);
	            	     }
	            	    else  {
	            	    	Util.set(in, s,"description");
	            	    	s="";
	            	    }
	            	    Util.set(in, (short)col.size(), "sortIndex");
	            	    in.store();
					}
				} else
					Util.set(currentInstance, s, "description");
			}
    }
    
    /**
     * For any mark code other than "999", the mark name comes from TrucksClassifier matched on
     * code and kind, and only a single match is used; for "999" a fixed label is written.
     */
    private void setTransportMarkName(){
    	String code = (String) Util.get(currentInstance, "transportMarkCode.code");
    	String kind = (String) Util.get(currentInstance, "transportKindCode.code");
    	if (!"999".equals(code)) {
        	Type type = ctx.getTypeFactory().getType("TrucksClassifier");
    		Instance ex = type.newInstance();
    		Util.set(ex, code, "code");
    		Util.set(ex, kind, "kind");
    		Util.set(ex, Util.getCurrentDate(), "onDate");
    		Util.set(ex, Util.getCurrentDate(), "offDate");			
    		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff",ex).getInstances();
    		if (col.size()==1)  {
    			String name = (String)Util.get(col.iterator().next(), "name");
    			Util.set(currentInstance, name, "transportMarkCode.name");
    		}
    	} else
    		Util.set(currentInstance, "НЕ ОПРЕДЕЛЕНО", "transportMarkCode.name");			
    }
    
    private void setUnits(){
    	/*
    	 * Перераспределение дополнительных единиц измерения по полям
    	 * (пошлина, акциз, прочие) согласно единицам из субпозиций ТН ВЭД.
    	 */
    	
    	if ((SupplementaryGoodsQuantityCount.shortValue() < 4) &&
    		(SupplementaryGoodsQuantityCount.shortValue() > 0)) {
    		// Only a 10-character nomenclature code is looked up; otherwise the slots stay as
    		// read.
    		String nomenclatureCode = (String) Util.get(currentInstance, "nomenclature.code");
    		if ( (nomenclatureCode == null) || (nomenclatureCode.length() != 10))
    			return;
    		
    		// Snapshot of the three slots in reading order, taken because the fields are cleared
    		// before being refilled.
    		Double[] quantities    = {
    				(Double) Util.get(currentInstance, "quantity"), 
    				(Double) Util.get(currentInstance, "exciseQuantity"),
    				(Double) Util.get(currentInstance, "dueQuantity")
    		};
    		String[] unitCodes    = { 
    				(String) Util.get(currentInstance, "unit.code"), 
    				(String) Util.get(currentInstance, "unitExcise.code"),
    				(String) Util.get(currentInstance, "unitDue.code")
    		};
    		String[] unitShorts = {
    				(String) Util.get(currentInstance, "unit.short"),
    				(String) Util.get(currentInstance, "unitExcise.short"),
    				(String) Util.get(currentInstance, "unitDue.short")
    		};
    		
    		// Each target slot is filled at most once.
    		Boolean isSpecUnitFilled = false;
    		Boolean isExciseUnitFilled = false;
    		Boolean isDueUnitFilled = false;
    		
    		// Fills dutyUnits, exciseUnits and allUnits with the units of this code only. If the
    		// query throws, the slots keep the values as read.
    		defineSubNomenclatures(nomenclatureCode);
    		if (!subNomenclaturesLoaded)
    			return;

    		// Everything is cleared first, so a read slot whose unit matches no free target is
    		// lost.
    		Util.set(currentInstance, null, "quantity");
    		Util.set(currentInstance, null, "exciseQuantity");
    		Util.set(currentInstance, null, "dueQuantity");
    		
			Util.set(currentInstance, null, "unit.code");
			Util.set(currentInstance, null, "unitExcise.code");
			Util.set(currentInstance, null, "unitDue.code");	
			
			Util.set(currentInstance, null, "unit.short");
			Util.set(currentInstance, null, "unitExcise.short");
			Util.set(currentInstance, null, "unitDue.short");
	
			// Slots are processed in reading order. A unit in dutyUnits, or the code "168" when it
			// appears among any units of the code, goes to the main slot; else a unit in
			// exciseUnits goes to the excise slot; else the due slot if free. Empty codes are
			// skipped, and a unit whose target is taken falls through to the next test. Example:
			// read units A, B, C with dutyUnits {C} and exciseUnits {A} end as excise A, due B,
			// main C.
			for (int i=0;i<unitCodes.length;i++) {
				if ((unitCodes[i] != null) && (!"".equals(unitCodes[i]))) {
					if (!isSpecUnitFilled && (dutyUnits.contains(unitCodes[i]) || 
							("168".equals(unitCodes[i]) && allUnits.contains(unitCodes[i])))) {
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
						Util.set(currentInstance, quantities[i], "dueQuantity");
						Util.set(currentInstance, unitCodes[i], "unitDue.code");
						Util.set(currentInstance, unitShorts[i], "unitDue.short");
						isDueUnitFilled = true;
					}						
				}
			}
    	}
    }
    
    /**
     * Runs the sub-nomenclature query for one code and fills the three unit sets. The sets are
     * emptied and the flag lowered first, so a failed query leaves nothing from an earlier goods
     * item.
     */
    private void defineSubNomenclatures(String nomenclatureCode) {
    	// The WHERE part from makeSubNomenclatureConditions carries six placeholders: four
    	// validity dates, the nomenclature code and the direction.
    	String tmp = "select pt.paymentType as pt_paymentType, sub.unitCode as sub_unitCode " +
        		"from PaymentsType AS pt INNER JOIN SubNomenclature AS sub ON sub.paymentTypeCode = pt.code where " + makeSubNomenclatureConditions() + " order by pt.paymentType ";
    	log.info("Define SubNomenclaturesII");
    	log.info(tmp);
    	// The JDBC connection is taken from the Hibernate session stored in the context session
    	// under hibernate_session.
    	Session hibSession = (Session) ctx.getSession().getAttribute("hibernate_session");
    	Connection connection = null;
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	dutyUnits.clear();
    	exciseUnits.clear();
    	allUnits.clear();
    	subNomenclaturesLoaded = false;

    	try {
    		connection = hibSession.connection();

    		long start = System.currentTimeMillis();

    		ps = connection.prepareStatement(tmp);

    		// Read through the ware's declaration attribute; a null date or declaration throws
    		// before the query, and only SQLException is caught below.
    		Date declDate = (Date) Util.get(currentInstance, "declaration.declarationDate");
    		Instance decl = (Instance)Util.get(currentInstance, "declaration");
    		    		
    		// Direction flag from DefineDirection.isImport; rows whose pt.direction is null match
    		// either way.
    		final boolean direction = DefineDirection.isImport(decl.getType(), decl);
    		
    		// Placeholders 1 to 4 are the onDate/offDate bounds of pt and sub, all bound to the
    		// declaration date.
    		for (int i=0;i<4;i++) {
    			ps.setDate(i+1, new java.sql.Date( declDate.getTime() ));
    		}    		
    		ps.setString(5, nomenclatureCode);
    		ps.setBoolean(6, direction);

    		rs = ps.executeQuery();

    		long end = System.currentTimeMillis();
    		log.info("Call Tariff : " + (end - start));

    		analyzeSubNomenclatures(rs);    					
    		// Set only after the rows are analysed, so an exception while reading them leaves it
    		// false.
    		subNomenclaturesLoaded = true;

    	} catch (SQLException e) {
    		// SQL errors are logged and not rethrown. setUnits then leaves the slots as read.
    		log.error(e.getMessage(), e);
    		log.info("Невозможно выполнить SQL операцию.");
    	} finally {
    		// The statement and result set are closed here; the connection is only committed, not
    		// closed.
    		try {
    			if (rs != null) {
    				rs.close();
    			}
    			if (ps != null) {
    				ps.close();
    			}
    		} catch (SQLException e) {
    			log.error(e.getMessage(), e);
    		}
    		try {
    			if ((connection != null) && (!connection.isClosed()))
    				connection.commit();
    		} catch (SQLException e) {
    			log.error(e.getMessage(), e);
    		}
    	}		
    }

    /**
     * Rows with a null unit are skipped; every other unit goes to allUnits, and types 2 and 3 also
     * go to dutyUnits and exciseUnits.
     */
    private void analyzeSubNomenclatures(ResultSet set) throws SQLException {
    	if (set == null)
    		return;

    	while (set.next()) {
    		Short type = set.getShort("pt_paymentType");
    		String unit = set.getString("sub_unitCode");

    		if ((unit != null) && (type != null)) {
    			allUnits.add(unit);
    			switch (type) {
    			case 2:
    				dutyUnits.add(unit);
    				break;
    			case 3:
    				exciseUnits.add(unit);
    				break;   					
    			default:
    				break;
    			}
    		}
    	}
    }    
    
    /**
     * Produces the validity conditions for pt and sub, followed by the code, direction and
     * specificType filters. Example: pt.onDate<=? and (pt.offDate>=? or pt.offDate is null), the
     * same for sub, then the rest.
     */
    private String makeSubNomenclatureConditions() {    	
    	StringBuffer s = new StringBuffer();    	
    	s.append(makeOnOff(new String[]{"pt", "sub"}));
    	s.append(" and sub.nomenclatureCode=? and (pt.direction=? or pt.direction is null) and sub.specificType<>5 ");
    	return s.toString();
    }
    
    /**
     * Two placeholders per prefix: the entry must start on or before the date and end on or after
     * it, or have no end.
     */
    private String makeOnOff(String prefix ) {
        return prefix + ".onDate<=? and (" + prefix + ".offDate>=? or " + prefix + ".offDate is null)";
    }
    
    /**
     * Joins the per-prefix conditions with "and", so two prefixes give four placeholders.
     */
    private String makeOnOff(String[] pr ) {
        StringBuffer s = new StringBuffer();
        for (int i=0; i<pr.length; i++) {
            s.append(makeOnOff( pr[i] ));
            if ( pr.length-1 != i ) s.append(" and ");
        }
        return s.toString();
    }
    
    // yyyy-MM-dd -> ddMMyy
    protected String xmlDateToString( final String xmlDate ) {
        String result = "";
        // Only a 10-character yyyy-MM-dd string is converted: characters 8-9 give the day, 5-6 the
        // month and 2-3 the last two year digits. Any other length returns an empty string.
        if ( xmlDate.length() == 10 ) {
            StringBuilder sb = new StringBuilder();
            sb.append( xmlDate.substring(8) ); // DD
            sb.append( xmlDate.substring(5, 7) ); // MM
            sb.append( xmlDate.substring(2, 4) ); // YY
            result = sb.toString();
        }
        return result;
    }

}
