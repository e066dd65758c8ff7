package com.torvaren.customs.activity.imports.xml.td;

import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.converter.xml.XMLUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Обработчик сообщений стандарта ЭС ВТД.
 *
 */
public class Handler implements ContentHandler {
	private static final Logger log = Logger.getLogger(Handler.class);

	protected StringBuffer curBuf = new StringBuffer(); // текущий записываемый узел

	protected Instance currentInstance; // текущий записываемый экземпляр
	protected Instance decl; // базовый экземпляр - объект "Декларация"
	/**
	 * Stack of instances still open: index 0 is the root passed to the constructor and the top is
	 * currentInstance after every push or removeLast. Each item element pushes one instance at its
	 * start and pops it at its end, so mapped values land on the innermost open item.
	 */
	protected List<Instance> nodes = new ArrayList<Instance>();
	/**
	 * Section flags: each is set when startElement meets its opening tag and cleared in
	 * endElement, and together they pick which mapping table a tag is read from;
	 * isArrivalDateTime, for instance, is on only inside the GC1_TS element.
	 */
	private Boolean isArrivalDateTime = false;
	private Boolean isBorderCustomsOffice = false;
	
	/**
	 * Party flags: isSender, isRecipient, isCarrier, isDeclarant and isFiller choose the party,
	 * while isOrgName, isShortName, isAddress, isBranch and isDriver choose the block inside it.
	 * isOrgName and isShortName stay on from their own tag until the enclosing Address closes.
	 */
	protected Boolean isSender = false;
	private Boolean isOrgName = false;
	private Boolean isShortName = false;
	protected Boolean isAddress = false;
	protected Boolean isRecipient = false;
	protected Boolean isDeclarant = false;
	protected Boolean isCarrier = false;
	protected Boolean isDriver = false;
	protected Boolean isFiller = false;
	protected Boolean isBranch = false;

	/**
	 * Sub-block flags for the filler and customs-representative sections, plus the contract-terms
	 * and guarantee block flags; isGuarantee is cleared only after the closing TDGuarantee tag has
	 * been looked up.
	 */
	private Boolean isContractRepresDecl = false;
	private Boolean isCustomsRepresCertificate = false;
	private Boolean isFillerAuthoritesDocument = false;
	private Boolean isCUMainContractTerms = false;
	private Boolean isGuarantee = false;

	/**
	 * Reloading flags: isReloading is set on the reloading info inside a consignment, the other
	 * two select the container or transport-means map inside it, and all three are cleared after
	 * the lookup of their closing tag.
	 */
	private Boolean isReloading = false;
	private Boolean isReloadContainer=false;
	private Boolean isReloadTransport=false;
	
	/**
	 * isCUConsigment spans the whole consignment block; the border transport, departure/arrival
	 * transport and border customs office flags are only set while it is on.
	 */
	private Boolean isCUConsigment = false;
	private Boolean isDATransport = false;
	private Boolean isBorderTransport = false;
	
	/**
	 * Goods flags: isCUGoods spans one goods item, and the document and container flags route tags
	 * to the per-item child instances that startElement creates.
	 */
	private Boolean isCUGoods = false;
	private Boolean isCUPresentedDocument=false;
	private Boolean isCUPrecedingDocument=false;
	private Boolean isContainer=false;
	private Boolean isSupplementaryGoodsQuantity1 = false;
	
	/**
	 * Delivery office and operator address are only cleared inside a consignment, and their maps
	 * are only consulted there.
	 */
	private Boolean isDeliveryCustomsOffice = false;
	
	private Boolean isOperatorAddress = false;
	
	/**
	 * isFilledPerson uses one flat map, whereas isCUESADCustomsRepresentative has contract and
	 * certificate sub-blocks like the filler.
	 */
	private Boolean isFilledPerson = false;
	private Boolean isCUESADCustomsRepresentative = false;

	/**
	 * Number of SupplementaryGoodsQuantity1 blocks seen in the current goods item, reset to 0 when
	 * a goods item starts. Values 1 to 3 choose the supplementary quantity map, and setUnits acts
	 * only on 1 or 2.
	 */
	protected Short SupplementaryGoodsQuantityCount = 0;
	
	/**
	 * Cutover date parsed in the constructor: transport entries of a declaration dated after it
	 * are read into the newer transport-kind and make classifier fields.
	 */
	private Date changeClassifierDate;

	/**
	 * Cleared and filled from the tariff query for each goods item.
	 */
	private HashSet<String> dutyUnits = new HashSet<String>();
	/**
	 * exciseUnits gets units of payment type 3 rows and allUnits every unit returned whatever its
	 * payment type; setUnits reads all three sets right after the query fills them.
	 */
	private HashSet<String> exciseUnits = new HashSet<String>();
	private HashSet<String> allUnits = new HashSet<String>();

	/**
	 * Supplies the type factory for classifier lookups and the session whose hibernate_session
	 * attribute carries the connection for the tariff query.
	 */
	protected Context ctx;

	/**
	 * Mapping target for one XML tag: id is the attribute path written on the current instance,
	 * clazz the value type and pattern the date format. endElement stores String targets as raw
	 * text, sends targets with a pattern through Format.bDate and converts all others with
	 * Format.b.
	 */
	protected static class Clazz {
		String id;
		/**
		 * Defaults to String, so an entry built with only an id stores the tag text unchanged.
		 */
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
	 * Marks entries whose text is a time of day; instead of being converted alone, the time is
	 * merged into a date already stored under the same id. endElement tells these apart with
	 * instanceof.
	 */
	private static class TimeClass extends Clazz {
		TimeClass(String id) {
			super(id);
		}

		/**
		 * Keeps the time fields from XMLUtil.parseTime(time) and overwrites year, month and day
		 * with those of date. If date holds day D and the time parses to 10:30, the result is day
		 * D at 10:30.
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
	 *
	 * @param ctx
	 *            контекст выполнения.
	 * @param instance
	 *            текущий экземпляр, куда записываем данные.
	 */
	public Handler(Context ctx, Instance instance) {
		// The root is pushed as the bottom of the nodes stack and stored at once, so closing items
		// always pop back towards it; ctx is kept because classifier lookups and the tariff query
		// need it.
		currentInstance = instance;
		nodes.add(currentInstance);
		currentInstance.store();
		this.ctx = ctx;
		// The cutover date is parsed from a day.month.year literal with the engine's Format.b.
		this.changeClassifierDate = (Date) Format.b(Date.class, "31.07.2017");

		// declarationDate starts as today and is overwritten when an ExecutionDate tag is mapped.
		// Until then, the transport classifier switch in endElement compares the cutover against
		// today.
		Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
	}

	/**
	 * This callback and the other empty ones are no-ops: only element boundaries and character
	 * data drive the mapping.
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
	 * Обнаружили тег парсером - начинаем собирать значения.
	 */

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
			throws SAXException {

		// The first part only decides whether to start a new text buffer. The section flags pick
		// one map, mirroring endElement's choice, and a tag known to that map gets an empty curBuf
		// so characters() collects its text. The general map decides only when no section flag is
		// on; when a flag is on and its map lacks the tag, curBuf keeps its previous value. The
		// second part updates flags and creates child instances.
		if (isSender) {
			if (isBranch) {
				if (mapSenderBranch.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else
			if (isAddress && isOrgName) {
				// Inside an Address that follows OrganizationName the tag belongs to the ID-card
				// address; after ShortName it belongs to the organisation address.
				if (mapSenderIdCardAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
			else
			if (isAddress && isShortName) {
				if (mapSenderAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else {
				if (mapSender.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
		} else if (isRecipient) {
			if (isBranch) {
				if (mapRecipientBranch.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else
			if (isAddress && isOrgName) {
				if (mapRecipientIdCardAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
			else
			if (isAddress && isShortName) {
				if (mapRecipientAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else {
				if (mapRecipient.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
		} else if (isCarrier) {
			// In the carrier section, a tag inside driver information is matched against mapDriver
			// before any address check.
			if (isDriver) {
				if (mapDriver.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else
			if (isAddress && isOrgName) {
				if (mapCarrierIdCardAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
			else
			if (isAddress && isShortName) {
				if (mapCarrierAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else {
				if (mapCarrier.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
		} else if (isDeclarant) {
			if (isBranch) {
				if (mapDeclarantBranch.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else
			if (isAddress && isOrgName) {
				if (mapCarrierIdCardAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
			else
			if (isAddress && isShortName) {
				if (mapCarrierAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else {
				if (mapDeclarant.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
		} else if (isFiller) {
			// Filler sub-blocks are tried in order (contract, certificate, authority document),
			// and the first flag that is on decides.
			if (isContractRepresDecl) {
				if (mapContractRepresDecl.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (isCustomsRepresCertificate) {
				if (mapCustomsRepresCertificate.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (isFillerAuthoritesDocument) {
				if (mapFillerAuthoritesDocument.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else {
				if (mapFiller.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
		}
		else if (isFilledPerson) {
			if (mapFilledPerson.containsKey(qualifiedName))
				curBuf = new StringBuffer();
		}
		else if (isCUESADCustomsRepresentative) {
			if (isContractRepresDecl) {
				if (mapContractRepresDecl.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (isCustomsRepresCertificate) {
				if (mapCustomsRepresCertificate.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} 
			else {
				if (mapCustomsRepresentative.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
		}
		else if (isCUMainContractTerms) {
			if (mapCUMainContractTerms.containsKey(qualifiedName))
				curBuf = new StringBuffer();
		} else if (isCUConsigment) {
			// Inside the consignment the sub-block flags are tried in a fixed order:
			// departure/arrival transport, border transport, border office, reloading, delivery
			// office, operator address, then the consignment map. The first flag that is on
			// decides, even if its map lacks the tag.
			if (isDATransport) {
				if (mapDATransport.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
			else
				if (isBorderTransport) {
					if (mapBorderTransport.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} else
					if (isBorderCustomsOffice) {	
					if (mapBorderCustomsOffice.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				} 					
					else
					
			if (isReloading) {
				if (isReloadContainer) {
					if (mapReloadContainer.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				}
				else
				if (isReloadTransport) {
					if (mapReloadTransport.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				}
									
				else {
					if (mapReloading.containsKey(qualifiedName))
						curBuf = new StringBuffer();
				}
			}
			else if (isDeliveryCustomsOffice) {
				if (mapDeliveryCustomsOffice.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
			else if (isOperatorAddress) {
				if (mapOperatorAddress.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
			else if (mapCUConsigment.containsKey(qualifiedName))
				curBuf = new StringBuffer();
		} else if (isGuarantee) {
			if (mapGuarantee.containsKey(qualifiedName))
				curBuf = new StringBuffer();
		} else if (isCUGoods) {
			// Within a goods item, the document and container sub-blocks win over supplementary
			// quantities, which in turn win over the plain goods map.
			if (isCUPrecedingDocument) {
				if (mapCUPrecedingDocument.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
			else if (isCUPresentedDocument) {
				if (mapCUPresentedDocument.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
			else if (isContainer) {
				if (mapContainer.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			}
			else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 1) {
				if (mapGoodsSuppQuantity2.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 2) {
				if (mapGoodsSuppQuantity3.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 3) {
				if (mapGoodsSuppQuantity4.containsKey(qualifiedName))
					curBuf = new StringBuffer();
			} else if (mapCUGoods.containsKey(qualifiedName))
				curBuf = new StringBuffer();
		}
		else if (isArrivalDateTime) {
			// Arrival date and time inside GC1_TS use their own small map.
			if (mapArrivalDateTime.containsKey(qualifiedName))
				curBuf = new StringBuffer();
		}
		
		else if (map.containsKey(qualifiedName))
			curBuf = new StringBuffer();
		
		// Flags are switched on only after the buffer decision, so a section's opening tag is
		// matched against the enclosing context's maps, not its own.
		if (qualifiedName.equals("ESADout_CU:GC1_TS"))
			isArrivalDateTime = true;
		
		// Both BorderCustomsOffice and PPBorderCustoms open the same border-office context, and
		// only inside a consignment.
		if   (isCUConsigment && qualifiedName.equals("catESAD_cu:BorderCustomsOffice"))
			isBorderCustomsOffice = true;
		if   (isCUConsigment && qualifiedName.equals("ESADout_CU:PPBorderCustoms"))
			isBorderCustomsOffice = true;
			
		if (qualifiedName.equals("ESADout_CU:ESADout_CUDeclarant"))
			isDeclarant = true;
		if (qualifiedName.equals("ESADout_CU:ESADout_CUConsignor"))
			isSender = true;
		// OrganizationName and ShortName each raise a flag that stays on until the next Address
		// closes. An Address after ShortName is therefore read as the organisation address, and
		// one after OrganizationName as the ID-card address; ShortName then Address/City in the
		// consignor block writes sender.city.
		if (qualifiedName.equals("cat_ru:OrganizationName"))
			isOrgName = true;
		if (qualifiedName.equals("cat_ru:ShortName"))
			isShortName = true;
		if (qualifiedName.equals("cat_ru:Address"))
			isAddress = true;
		if (qualifiedName.equals("ESADout_CU:ESADout_CUConsignee"))
			isRecipient = true;
		if (qualifiedName.equals("ESADout_CU:ESADout_CUCarrier"))
			isCarrier = true;
		if (qualifiedName.equals("ESADout_CU:ESADout_CUDriverInformation"))
			isDriver = true;
		if (qualifiedName.equals("ESADout_CU:BranchDescription"))
			isBranch = true;

		if (qualifiedName.equals("ESADout_CU:ESADout_CUFilledPerson"))
			isFiller = true;

		if (qualifiedName.equals("ESADout_CU:FilledPerson"))
			isFilledPerson = true;

		if (qualifiedName.equals("ESADout_CU:CUESADCustomsRepresentative"))
			isCUESADCustomsRepresentative = true;

		// The contract and certificate sub-blocks are recognised only inside the filler or
		// customs-representative sections, and the authority document only inside the filler or
		// filled-person sections.
		if ((isFiller || isCUESADCustomsRepresentative) && qualifiedName.equals("catESAD_cu:ContractRepresDecl"))
			isContractRepresDecl = true;

		if ((isFiller || isCUESADCustomsRepresentative) && (qualifiedName.equals("ESADout_CU:CustomsRepresCertificate")
				|| qualifiedName.equals("catESAD_cu:CustomsRepresCertificate")))
			isCustomsRepresCertificate = true;
		if ((isFiller || isFilledPerson) && qualifiedName.equals("catESAD_cu:AuthoritesDocument"))
			isFillerAuthoritesDocument = true;

		// Each contact phone becomes a new TDContactPhoneList item of the current instance. It is
		// created from the collection's element type, pushed, added and given a sortIndex equal to
		// the new collection size, so the third phone gets 3. endElement writes the phone text
		// onto this item before popping it.
		if (isFiller && qualifiedName.equals("catESAD_cu:ContactPhone")) {
			Collection<Instance> col = getCollection(currentInstance, "TDContactPhoneList");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "TDContactPhoneList").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
		
		// The filled-person variant does the same for cat_ru:Phone; mapFilledPerson sends its text
		// to phone on the new item.
		if (isFilledPerson && qualifiedName.equals("cat_ru:Phone")) {
			Collection<Instance> col = getCollection(currentInstance, "TDContactPhoneList");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "TDContactPhoneList").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}

		if (qualifiedName.equals("ESADout_CU:ESADout_CUMainContractTerms"))
			isCUMainContractTerms = true;
		
		if (qualifiedName.equals("ESADout_CU:DeliveryCustomsOffice"))
			isDeliveryCustomsOffice = true;
		
		if (qualifiedName.equals("ESADout_CU:OperatorAddress"))
			isOperatorAddress = true;

		// A guarantee pushes a TDGuarantee item, and its flag makes mapGuarantee the lookup for
		// tags inside it until it closes.
		if (qualifiedName.equals("ESADout_CU:TDGuarantee")) {
			isGuarantee = true;
			Collection<Instance> col = getCollection(currentInstance, "TDGuarantee");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "TDGuarantee").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}

		if (qualifiedName.equals("ESADout_CU:ESADout_CUConsigment"))
			isCUConsigment = true;

		if (isCUConsigment && qualifiedName.equals("ESADout_CU:ESADout_CUBorderTransport"))
			isBorderTransport = true;
		
		if (isCUConsigment && qualifiedName.equals("ESADout_CU:ESADout_CUDepartureArrivalTransport"))
			isDATransport = true;
			

		// The counter is bumped after the buffer decision, so the tags inside the first block see
		// count 1 and are read with mapGoodsSuppQuantity2.
		if (isCUGoods && qualifiedName.equals("ESADout_CU:SupplementaryGoodsQuantity1")) {
			isSupplementaryGoodsQuantity1 = true;
			SupplementaryGoodsQuantityCount++;
		}

		// Transport means become TDBorderTransportMeans items of the instance current at that
		// moment; the same tag inside departure/arrival transport goes to TDDATransportMeans
		// below.
		if (isBorderTransport && qualifiedName.equals("ESADout_CU:TransportMeans")) {
			Collection<Instance> col = getCollection(currentInstance, "TDBorderTransportMeans");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "TDBorderTransportMeans")
					.newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
		if (isDATransport && qualifiedName.equals("ESADout_CU:TransportMeans")) {
			Collection<Instance> col = getCollection(currentInstance, "TDDATransportMeans");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "TDDATransportMeans").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}


		// Reloading info becomes a TDReloadTransport item that stays current while its transport
		// means and containers open, so those become children of the reload item.
		if (isCUConsigment && qualifiedName.equals("ESADout_CU:ESADout_CUReloadingInfo")) {
			isReloading = true;
			Collection<Instance> col=getCollection(currentInstance, "TDReloadTransport");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "TDReloadTransport").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
			
		}
		// Reloading transport means and reload containers are only recognised while the reloading
		// flag is on, and each pushes its own numbered item.
		if (isReloading && qualifiedName.equals("catESAD_cu:ReloadingTransportMeans")) {
			isReloadTransport = true;
			Collection<Instance> col=getCollection(currentInstance, "TDReloadTransportMeans");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "TDReloadTransportMeans").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
		if (isReloading && qualifiedName.equals("catESAD_cu:ReloadContainer")) {
			isReloadContainer = true;
			Collection<Instance> col=getCollection(currentInstance, "TDReloadContainerNumber");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "TDReloadContainerNumber").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
		// A goods item resets the supplementary counter, then becomes a new wares item whose
		// wareIndex is the collection size after adding (1-based).
		if (qualifiedName.equals("ESADout_CU:ESADout_CUGoods")) {
			isCUGoods = true;
			SupplementaryGoodsQuantityCount = 0;
			Collection<Instance> col = getCollection(currentInstance, "wares");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "wares").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "wareIndex");
			currentInstance.store();
		}
		// Preceding and presented documents become items of the instance current at their start,
		// which is the goods item when they sit directly inside a goods element.
		if (qualifiedName.equals("ESADout_CU:ESADout_CUPrecedingDocument")) {
			isCUPrecedingDocument = true;
			Collection<Instance> col = getCollection(currentInstance, "TDPrecedingDocument");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "TDPrecedingDocument").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
		if (qualifiedName.equals("ESADout_CU:ESADout_CUPresentedDocument")) {
			isCUPresentedDocument = true;
			Collection<Instance> col = getCollection(currentInstance, "TDPresentedDocument");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "TDPresentedDocument").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
		// Goods containers are pushed as TDContainerNumber items of the goods item, numbered like
		// the other collections.
		if (isCUGoods && qualifiedName.equals("catESAD_cu:ContainerNumber")) {
			isContainer = true;
			Collection<Instance> col = getCollection(currentInstance, "TDContainerNumber");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "TDContainerNumber").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
	}

	/**
	 * карта соответствий источник-приемник однохарактерных данных.
	 */
	private static Map<String, Clazz> mapSender = new HashMap<String, Clazz>();
	static {
		// Consignor tags outside any address or branch block: ShortName fills the organisation
		// name, while OrganizationName fills the person name on the ID card.
		mapSender.put("cat_ru:OrganizationLanguage", new Clazz("senderOrgLanguageCode.alpha2"));
		mapSender.put("cat_ru:ShortName", new Clazz("sender.name"));
		mapSender.put("cat_ru:OrganizationName", new Clazz("senderIdCard.FIO"));
		mapSender.put("cat_ru:UNP", new Clazz("sender.code"));
		mapSender.put("ESADout_CU:OfficesExchangeCode", new Clazz("senderOfficesExchangeCode", Short.class));
		mapSender.put("cat_ru:IdentityCardCode", new Clazz("senderIdentityCard.code"));
		mapSender.put("cat_ru:IdentityCardNumber", new Clazz("senderIdCard.number"));
		mapSender.put("cat_ru:RBIdentificationNumber", new Clazz("senderIdCard.numberRB"));
		mapSender.put("cat_ru:IdentityCardDate", new Clazz("senderIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
	}

	private static Map<String, Clazz> mapSenderAddress = new HashMap<String, Clazz>();
	static {
		// Consignor address tags used when the Address follows ShortName. The country code and
		// name fill alpha2 and short of one country field, whose numeric code is derived when the
		// root element closes.
		mapSenderAddress.put("cat_ru:PostalCode", new Clazz("sender.postalCode"));
		mapSenderAddress.put("cat_ru:Region", new Clazz("sender.region"));
		mapSenderAddress.put("cat_ru:City", new Clazz("sender.city"));
		mapSenderAddress.put("cat_ru:StreetHouse", new Clazz("sender.streetHouse"));
		mapSenderAddress.put("cat_ru:CountryCode", new Clazz("senderOrgRegCountryCode.alpha2"));
		mapSenderAddress.put("cat_ru:CounryName", new Clazz("senderOrgRegCountryCode.short"));
	}

	private static Map<String, Clazz> mapSenderIdCardAddress = new HashMap<String, Clazz>();
	static {
		// The same tags for an Address that follows OrganizationName, written to the ID-card
		// fields.
		mapSenderIdCardAddress.put("cat_ru:PostalCode", new Clazz("senderIdCard.postalCode"));
		mapSenderIdCardAddress.put("cat_ru:Region", new Clazz("senderIdCard.region"));
		mapSenderIdCardAddress.put("cat_ru:City", new Clazz("senderIdCard.city"));
		mapSenderIdCardAddress.put("cat_ru:StreetHouse", new Clazz("senderIdCard.streetHouse"));
		mapSenderIdCardAddress.put("cat_ru:CountryCode", new Clazz("senderIdCardRegCountry.alpha2"));
		mapSenderIdCardAddress.put("cat_ru:CounryName", new Clazz("senderIdCardRegCountry.short"));
	}
	
	private static Map<String, Clazz> mapDeliveryCustomsOffice = new HashMap<String, Clazz>();
	static {
	// The delivery office's country arrives as a code, so the root-closing step derives its alpha2
	// instead of a numeric code.
	mapDeliveryCustomsOffice.put("cat_ru:Code", new Clazz("deliveryCustomsOffice.code"));
	mapDeliveryCustomsOffice.put("cat_ru:OfficeName", new Clazz("deliveryCustomsOffice.name"));
	mapDeliveryCustomsOffice.put("cat_ru:CustomsCountryCode", new Clazz("deliveryCustomsCountry.code"));
	}
	
	private static Map<String, Clazz> mapOperatorAddress = new HashMap<String, Clazz>();
	static {
	// Operator address parts are plain fields on the current instance with a delivery prefix; only
	// the country is a nested field.
	mapOperatorAddress.put("cat_ru:PostalCode", new Clazz("deliveryOperatorPostalCode"));
	mapOperatorAddress.put("cat_ru:Region", new Clazz("deliveryOperatorRegion"));
	mapOperatorAddress.put("cat_ru:City", new Clazz("deliveryOperatorCity"));
	mapOperatorAddress.put("cat_ru:StreetHouse", new Clazz("deliveryOperatorStreetHouse"));
	mapOperatorAddress.put("cat_ru:CountryCode", new Clazz("deliveryOperatorCountry.alpha2"));
	mapOperatorAddress.put("cat_ru:CounryName", new Clazz("deliveryOperatorCountry.short"));
	}
	
	private static Map<String, Clazz> mapSenderBranch = new HashMap<String, Clazz>();
	static {
	// Consignor branch block, chosen before the address checks; its country also gets a numeric
	// code when the root closes.
	mapSenderBranch.put("cat_ru:OrganizationName", new Clazz("senderBranch.name"));
	mapSenderBranch.put("cat_ru:UNP", new Clazz("senderBranch.code"));
	mapSenderBranch.put("cat_ru:PostalCode", new Clazz("senderBranch.postalCode"));
	mapSenderBranch.put("cat_ru:Region", new Clazz("senderBranch.region"));
	mapSenderBranch.put("cat_ru:City", new Clazz("senderBranch.city"));
	mapSenderBranch.put("cat_ru:StreetHouse", new Clazz("senderBranch.streetHouse"));
	mapSenderBranch.put("cat_ru:CountryCode", new Clazz("senderOrgBranchCountry.alpha2"));
	mapSenderBranch.put("cat_ru:CounryName", new Clazz("senderOrgBranchCountry.short"));
	}

	private static Map<String, Clazz> mapRecipient = new HashMap<String, Clazz>();
	static {
		// Consignee tables repeat the consignor layout with recipient targets.
		mapRecipient.put("cat_ru:OrganizationLanguage", new Clazz("recipientOrgLanguageCode.alpha2"));
		mapRecipient.put("cat_ru:ShortName", new Clazz("recipient.name"));
		mapRecipient.put("cat_ru:OrganizationName", new Clazz("recipientIdCard.FIO"));
		mapRecipient.put("cat_ru:UNP", new Clazz("recipient.code"));
		mapRecipient.put("ESADout_CU:OfficesExchangeCode", new Clazz("recipientOfficesExchangeCode",Short.class));
		mapRecipient.put("cat_ru:IdentityCardCode", new Clazz("recipientIdentityCard.code"));
		mapRecipient.put("cat_ru:IdentityCardNumber", new Clazz("recipientIdCard.number"));
		mapRecipient.put("cat_ru:RBIdentificationNumber", new Clazz("recipientIdCard.numberRB"));
		mapRecipient.put("cat_ru:IdentityCardDate", new Clazz("recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
	}

	private static Map<String, Clazz> mapRecipientAddress = new HashMap<String, Clazz>();
	static {
		mapRecipientAddress.put("cat_ru:PostalCode", new Clazz("recipient.postalCode"));
		mapRecipientAddress.put("cat_ru:Region", new Clazz("recipient.region"));
		mapRecipientAddress.put("cat_ru:City", new Clazz("recipient.city"));
		mapRecipientAddress.put("cat_ru:StreetHouse", new Clazz("recipient.streetHouse"));
		mapRecipientAddress.put("cat_ru:CountryCode", new Clazz("recipientOrgRegCountryCode.alpha2"));
		mapRecipientAddress.put("cat_ru:CounryName", new Clazz("recipientOrgRegCountryCode.short"));
	}

	private static Map<String, Clazz> mapRecipientIdCardAddress = new HashMap<String, Clazz>();
	static {
		mapRecipientIdCardAddress.put("cat_ru:PostalCode", new Clazz("recipientIdCard.postalCode"));
		mapRecipientIdCardAddress.put("cat_ru:Region", new Clazz("recipientIdCard.region"));
		mapRecipientIdCardAddress.put("cat_ru:City", new Clazz("recipientIdCard.city"));
		mapRecipientIdCardAddress.put("cat_ru:StreetHouse", new Clazz("recipientIdCard.streetHouse"));
		mapRecipientIdCardAddress.put("cat_ru:CountryCode", new Clazz("recipientIdCardRegCountry.alpha2"));
		mapRecipientIdCardAddress.put("cat_ru:CounryName", new Clazz("recipientIdCardRegCountry.short"));
	}

	private static Map<String, Clazz> mapRecipientBranch = new HashMap<String, Clazz>();
	static {
		mapRecipientBranch.put("cat_ru:OrganizationName", new Clazz("recipientBranch.name"));
		mapRecipientBranch.put("cat_ru:UNP", new Clazz("recipientBranch.code"));
		mapRecipientBranch.put("cat_ru:PostalCode", new Clazz("recipientBranch.postalCode"));
		mapRecipientBranch.put("cat_ru:Region", new Clazz("recipientBranch.region"));
		mapRecipientBranch.put("cat_ru:City", new Clazz("recipientBranch.city"));
		mapRecipientBranch.put("cat_ru:StreetHouse", new Clazz("recipientBranch.streetHouse"));
		mapRecipientBranch.put("cat_ru:CountryCode", new Clazz("recipientOrgBranchCountry.alpha2"));
		mapRecipientBranch.put("cat_ru:CounryName", new Clazz("recipientOrgBranchCountry.short"));
	}

	private static Map<String, Clazz> mapCarrier = new HashMap<String, Clazz>();
	static {
		// The carrier table adds an INN entry for a foreign number and has no OfficesExchangeCode
		// entry.
		mapCarrier.put("cat_ru:OrganizationLanguage", new Clazz("carrierOrgLanguageCode.alpha2"));
		mapCarrier.put("cat_ru:ShortName", new Clazz("carrier.name"));
		mapCarrier.put("cat_ru:OrganizationName", new Clazz("carrierIdCard.FIO"));
		mapCarrier.put("cat_ru:UNP", new Clazz("carrier.code"));
		mapCarrier.put("cat_ru:INN", new Clazz("carrierForeign.uniqueNumber"));
		mapCarrier.put("cat_ru:IdentityCardCode", new Clazz("carrierIdentityCard.code"));
		mapCarrier.put("cat_ru:IdentityCardNumber", new Clazz("carrierIdCard.number"));
		mapCarrier.put("cat_ru:RBIdentificationNumber", new Clazz("carrierIdCard.numberRB"));
		mapCarrier.put("cat_ru:IdentityCardDate", new Clazz("carrierIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
	}

	private static Map<String, Clazz> mapCarrierAddress = new HashMap<String, Clazz>();
	static {
		mapCarrierAddress.put("cat_ru:PostalCode", new Clazz("carrier.postalCode"));
		mapCarrierAddress.put("cat_ru:Region", new Clazz("carrier.region"));
		mapCarrierAddress.put("cat_ru:City", new Clazz("carrier.city"));
		mapCarrierAddress.put("cat_ru:StreetHouse", new Clazz("carrier.streetHouse"));
		mapCarrierAddress.put("cat_ru:CountryCode", new Clazz("carrierOrgRegCountryCode.alpha2"));
		mapCarrierAddress.put("cat_ru:CounryName", new Clazz("carrierOrgRegCountryCode.short"));
	}

	private static Map<String, Clazz> mapCarrierIdCardAddress = new HashMap<String, Clazz>();
	static {
		mapCarrierIdCardAddress.put("cat_ru:PostalCode", new Clazz("carrierIdCard.postalCode"));
		mapCarrierIdCardAddress.put("cat_ru:Region", new Clazz("carrierIdCard.region"));
		mapCarrierIdCardAddress.put("cat_ru:City", new Clazz("carrierIdCard.city"));
		mapCarrierIdCardAddress.put("cat_ru:StreetHouse", new Clazz("carrierIdCard.streetHouse"));
		mapCarrierIdCardAddress.put("cat_ru:CountryCode", new Clazz("carrierIdCardRegCountry.alpha2"));
		mapCarrierIdCardAddress.put("cat_ru:CounryName", new Clazz("carrierIdCardRegCountry.short"));
	}

	private static Map<String, Clazz> mapDriver = new HashMap<String, Clazz>();
	static {
		// Driver tags read inside the carrier's driver information; the ID card number and date go
		// onto the driver itself.
		mapDriver.put("cat_ru:PersonSurname", new Clazz("driver.surname"));
		mapDriver.put("cat_ru:PersonName", new Clazz("driver.name"));
		mapDriver.put("cat_ru:PersonMiddleName", new Clazz("driver.middleName"));
		mapDriver.put("cat_ru:PersonPost", new Clazz("driver.position"));
		mapDriver.put("cat_ru:RegCountryCode", new Clazz("driverRegCountry.alpha2"));
		mapDriver.put("cat_ru:IdentityCardNumber", new Clazz("driver.number"));
		mapDriver.put("cat_ru:IdentityCardDate", new Clazz("driver.dateOfGrant", Date.class, "yyyy-MM-dd"));
		mapDriver.put("cat_ru:IdentityCardCode", new Clazz("driverIdentityCard.code"));
	}

	private static Map<String, Clazz> mapDeclarant = new HashMap<String, Clazz>();
	static {
		// Declarant tables follow the carrier layout, including the INN entry.
		mapDeclarant.put("cat_ru:OrganizationLanguage", new Clazz("declarantOrgLanguageCode.alpha2"));
		mapDeclarant.put("cat_ru:ShortName", new Clazz("declarant.name"));
		mapDeclarant.put("cat_ru:OrganizationName", new Clazz("declarantIdCard.FIO"));
		mapDeclarant.put("cat_ru:UNP", new Clazz("declarant.code"));
		mapDeclarant.put("cat_ru:INN", new Clazz("declarantForeign.uniqueNumber"));
		mapDeclarant.put("cat_ru:IdentityCardCode", new Clazz("declarantIdentityCard.code"));
		mapDeclarant.put("cat_ru:IdentityCardNumber", new Clazz("declarantIdCard.number"));
		mapDeclarant.put("cat_ru:RBIdentificationNumber", new Clazz("declarantIdCard.numberRB"));
		mapDeclarant.put("cat_ru:IdentityCardDate", new Clazz("declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));

	}

	private static Map<String, Clazz> mapDeclarantAddress = new HashMap<String, Clazz>();
	static {
		mapDeclarantAddress.put("cat_ru:PostalCode", new Clazz("declarant.postalCode"));
		mapDeclarantAddress.put("cat_ru:Region", new Clazz("declarant.region"));
		mapDeclarantAddress.put("cat_ru:City", new Clazz("declarant.city"));
		mapDeclarantAddress.put("cat_ru:StreetHouse", new Clazz("declarant.streetHouse"));
		mapDeclarantAddress.put("cat_ru:CountryCode", new Clazz("declarantOrgRegCountryCode.alpha2"));
		mapDeclarantAddress.put("cat_ru:CounryName", new Clazz("declarantOrgRegCountryCode.short"));
	}

	private static Map<String, Clazz> mapDeclarantIdCardAddress = new HashMap<String, Clazz>();

	static {
		mapDeclarantIdCardAddress.put("cat_ru:PostalCode", new Clazz("declarantIdCard.postalCode"));
		mapDeclarantIdCardAddress.put("cat_ru:Region", new Clazz("declarantIdCard.region"));
		mapDeclarantIdCardAddress.put("cat_ru:City", new Clazz("declarantIdCard.city"));
		mapDeclarantIdCardAddress.put("cat_ru:StreetHouse", new Clazz("declarantIdCard.streetHouse"));
		mapDeclarantIdCardAddress.put("cat_ru:CountryCode", new Clazz("declarantIdCardRegCountry.alpha2"));
		mapDeclarantIdCardAddress.put("cat_ru:CounryName", new Clazz("declarantIdCardRegCountry.short"));
	}

	private static Map<String, Clazz> mapDeclarantBranch = new HashMap<String, Clazz>();
	static {
		mapDeclarantBranch.put("cat_ru:OrganizationName", new Clazz("declarantBranch.name"));
		mapDeclarantBranch.put("cat_ru:UNP", new Clazz("declarantBranch.code"));
		mapDeclarantBranch.put("cat_ru:PostalCode", new Clazz("declarantBranch.postalCode"));
		mapDeclarantBranch.put("cat_ru:Region", new Clazz("declarantBranch.region"));
		mapDeclarantBranch.put("cat_ru:City", new Clazz("declarantBranch.city"));
		mapDeclarantBranch.put("cat_ru:StreetHouse", new Clazz("declarantBranch.streetHouse"));
		mapDeclarantBranch.put("cat_ru:CountryCode", new Clazz("declarantOrgBranchCountry.alpha2"));
		mapDeclarantBranch.put("cat_ru:CounryName", new Clazz("declarantOrgBranchCountry.short"));
	}

	private static Map<String, Clazz> mapFiller = new HashMap<String, Clazz>();
	static {
		// Filler tags also carry document-level fields. ExecutionDate sets declarationDate on the
		// current instance, which the transport classifier switch reads from the root, and
		// ContactPhone writes phone on the phone item pushed in startElement.
		mapFiller.put("cat_ru:PersonSurname", new Clazz("filler.surname"));
		mapFiller.put("cat_ru:PersonName", new Clazz("filler.name"));
		mapFiller.put("cat_ru:PersonMiddleName", new Clazz("filler.middleName"));
		mapFiller.put("cat_ru:PersonPost", new Clazz("filler.position"));
		mapFiller.put("cat_ru:IdentityCardCode", new Clazz("fillerIdentityCard.code"));
		mapFiller.put("cat_ru:IdentityCardNumber", new Clazz("filler.number"));
		mapFiller.put("cat_ru:IdentityCardDate", new Clazz("filler.dateOfGrant",Date.class,"yyyy-MM-dd"));
		mapFiller.put("catESAD_cu:ExecutionDate", new Clazz("declarationDate",Date.class,"yyyy-MM-dd"));
		mapFiller.put("catESAD_cu:QualificationCertificate", new Clazz("filler.certificateNumber"));
		mapFiller.put("ESADout_CU:ExecutionPlace", new Clazz("executionPlace"));
		mapFiller.put("ESADout_CU:RailwayStationCode", new Clazz("executionRailwayStation.code"));
		mapFiller.put("catESAD_cu:RegNumberDoc",new Clazz("outNumber"));
		mapFiller.put("catESAD_cu:ContactPhone",new Clazz("phone"));

	}

	private static Map<String, Clazz> mapContractRepresDecl = new HashMap<String, Clazz>();
	static {
		// The representative's contract number and date are written as fields of the current
		// instance.
		mapContractRepresDecl.put("cat_ru:PrDocumentNumber", new Clazz("fillerContractNumber"));
		mapContractRepresDecl.put("cat_ru:PrDocumentDate", new Clazz("fillerContractDate",Date.class,"yyyy-MM-dd"));
	}

	private static Map<String, Clazz> mapCustomsRepresCertificate = new HashMap<String, Clazz>();
	static {
		mapCustomsRepresCertificate.put("cat_ru:PrDocumentNumber", new Clazz("fillerCertificateNumber.licenseNumber"));
	}

	private static Map<String, Clazz> mapFillerAuthoritesDocument = new HashMap<String, Clazz>();
	static {
		// Authority document fields; mapFilledPerson below repeats them for the same tags.
		mapFillerAuthoritesDocument.put("cat_ru:PrDocumentNumber", new Clazz("filler.prDocNumber"));
		mapFillerAuthoritesDocument.put("cat_ru:PrDocumentDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
		mapFillerAuthoritesDocument.put("cat_ru:ComplationAuthorityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
	}
	
	private static Map<String, Clazz> mapCustomsRepresentative = new HashMap<String, Clazz>();
	static {
		mapCustomsRepresentative.put("cat_ru:UNP", new Clazz("fillerDTCertificateNumber.uniqueCode"));
	}

	private static Map<String, Clazz> mapFilledPerson = new HashMap<String, Clazz>();
	static {
		// mapFilledPerson has no sub-block flags, so the authority document tags sit here directly
		// beside the person fields.
		mapFilledPerson.put("cat_ru:PersonSurname", new Clazz("filler.surname"));
		mapFilledPerson.put("cat_ru:PersonName", new Clazz("filler.name"));
		mapFilledPerson.put("cat_ru:PersonMiddleName", new Clazz("filler.middleName"));
		mapFilledPerson.put("cat_ru:PersonPost", new Clazz("filler.position"));
		mapFilledPerson.put("cat_ru:IdentityCardCode", new Clazz("fillerIdentityCard.code"));
		mapFilledPerson.put("cat_ru:IdentityCardNumber", new Clazz("filler.number"));
		mapFilledPerson.put("cat_ru:IdentityCardDate", new Clazz("filler.dateOfGrant",Date.class,"yyyy-MM-dd"));
		mapFilledPerson.put("catESAD_cu:QualificationCertificate", new Clazz("filler.certificateNumber"));

		mapFilledPerson.put("cat_ru:Phone",new Clazz("phone"));

		mapFilledPerson.put("cat_ru:PrDocumentNumber", new Clazz("filler.prDocNumber"));
		mapFilledPerson.put("cat_ru:PrDocumentDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
		mapFilledPerson.put("cat_ru:ComplationAuthorityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
	}
	private static Map<String, Clazz> mapCUMainContractTerms = new HashMap<String, Clazz>();
	static {
		// Contract currency and totals: CurrencyQuantity becomes an Integer ratio, and the rate
		// and total amount become Doubles through Format.b. The currency gets its numeric code
		// when the root closes.
		mapCUMainContractTerms.put("catESAD_cu:ContractCurrencyCode", new Clazz("currency.alpha3"));
		mapCUMainContractTerms.put("catESAD_cu:CurrencyQuantity", new Clazz("currencyRatio", Integer.class));
		mapCUMainContractTerms.put("catESAD_cu:ContractCurrencyRate", new Clazz("currencyExchange.currency", Double.class));
		mapCUMainContractTerms.put("catESAD_cu:TotalInvoiceAmount", new Clazz("totalCost",Double.class));
	}

	private static Map<String, Clazz> mapGuarantee = new HashMap<String, Clazz>();
	static {
		// Guarantee values land on the TDGuarantee item pushed at the guarantee's start.
		mapGuarantee.put("catESAD_cu:MeasureCode", new Clazz("measure.code"));
		mapGuarantee.put("catESAD_cu:GuaranteeName", new Clazz("escortPerson"));
		mapGuarantee.put("catESAD_cu:DocNumber", new Clazz("DocNumber"));
		mapGuarantee.put("catESAD_cu:DocDate", new Clazz("DocDate",Date.class, "yyyy-MM-dd"));
		mapGuarantee.put("catESAD_cu:UNP", new Clazz("guaranteeUNP"));
		mapGuarantee.put("catESAD_cu:BIC", new Clazz("bank.code"));
		mapGuarantee.put("catESAD_cu:GuaranteeAmount",new Clazz("guaranteeAmount",Double.class));
	}

	private static Map<String, Clazz> mapCUConsigment = new HashMap<String, Clazz>();
	static {
		// Consignment-level tags. Expected arrival date and time share one target, so the date
		// element has to come first for the TimeClass merge to take place.
		mapCUConsigment.put("catESAD_cu:ContainerIndicator", new Clazz("containerIndicator", Boolean.class));

		mapCUConsigment.put("catESAD_cu:DispatchCountryCode", new Clazz("DispatchCountry.alpha2"));
		mapCUConsigment.put("catESAD_cu:DispatchCountryName", new Clazz("DispatchCountry.short"));

		mapCUConsigment.put("catESAD_cu:DestinationCountryCode", new Clazz("DestinationCountry.alpha2"));
		mapCUConsigment.put("catESAD_cu:DestinationCountryName", new Clazz("DestinationCountry.short"));
		mapCUConsigment.put("ESADout_CU:DateExpectedArrival", new Clazz("ArrivalDateTime", Date.class, "yyyy-MM-dd"));
		mapCUConsigment.put("ESADout_CU:TimeExpectedArrival", new TimeClass("ArrivalDateTime"));
		mapCUConsigment.put("ESADout_CU:NumberCustomsZone", new Clazz("deliveryNumberCustomsZone"));
		// PrDocument tags directly in the consignment describe the operator's registry document;
		// inside goods, the presented-document map reads the same tags.
		mapCUConsigment.put("cat_ru:PrDocumentName", new Clazz("deliveryOperatorRegistryDocName"));
		mapCUConsigment.put("cat_ru:PrDocumentNumber", new Clazz("deliveryOperatorRegistryDocNumber"));
		mapCUConsigment.put("cat_ru:PrDocumentDate", new Clazz("deliveryOperatorRegistryDocDate",Date.class, "yyyy-MM-dd"));
	}

	private static Map<String, Clazz> mapDATransport = new HashMap<String, Clazz>();
	static {
		// Transport means tags. For declarations dated after the cutover, endElement replaces the
		// TransportKindCode and TransportMarkCode entries with the newer classifier targets.
		mapDATransport.put("cat_ru:TransportNationalityCode", new Clazz("DATransportNationality.alpha2"));
		mapDATransport.put("cat_ru:VIN", new Clazz("transportRecord.vin"));
		mapDATransport.put("cat_ru:TransportKindCode", new Clazz("transportKindCode.code"));
		mapDATransport.put("cat_ru:TransportMarkCode", new Clazz("transportMarkCode.code"));
		mapDATransport.put("cat_ru:TransportIdentifier", new Clazz("transportRecord.transportIdentifier"));
		mapDATransport.put("cat_ru:TransportMeansNationalityCode",new Clazz("transportMeansNationality.alpha2"));
		mapDATransport.put("cat_ru:TransportRegNumber", new Clazz("transportRecord.transportNumReg"));
	}

	private static Map<String, Clazz> mapBorderTransport = new HashMap<String, Clazz>();
	static {
		// Border transport adds the transport mode code on top of the same transport means fields.
		mapBorderTransport.put("cat_ru:TransportModeCode", new Clazz("BorderTransport.code"));
		mapBorderTransport.put("cat_ru:TransportNationalityCode", new Clazz("BorderTransportNationality.alpha2"));
		mapBorderTransport.put("cat_ru:VIN", new Clazz("transportRecord.vin"));
		mapBorderTransport.put("cat_ru:TransportKindCode", new Clazz("transportKindCode.code"));
		mapBorderTransport.put("cat_ru:TransportMarkCode", new Clazz("transportMarkCode.code"));
		mapBorderTransport.put("cat_ru:TransportIdentifier", new Clazz("transportRecord.transportIdentifier"));
		mapBorderTransport.put("cat_ru:TransportMeansNationalityCode",new Clazz("transportMeansNationality.alpha2"));
		mapBorderTransport.put("cat_ru:TransportRegNumber", new Clazz("transportRecord.transportNumReg"));
		
	}
	private static Map<String, Clazz> mapReloading = new HashMap<String, Clazz>();
	static {
		// Reloading tags written to the TDReloadTransport item; the country's numeric code is
		// derived when the reloading info closes.
		mapReloading.put("catESAD_cu:ReloadCountryCode", new Clazz("ReloadTransportNationality.alpha2"));
		mapReloading.put("catESAD_cu:ReloadCountryName", new Clazz("ReloadTransportNationality.short"));
		mapReloading.put("catESAD_cu:ContainerIndicator", new Clazz("containerIndicator", Boolean.class));
		mapReloading.put("cat_ru:Code", new Clazz("reloadCustomsOffice.code"));
		mapReloading.put("cat_ru:OfficeName", new Clazz("reloadCustomsOffice.name"));
	}
	private static Map<String, Clazz> mapReloadTransport = new HashMap<String, Clazz>();
	static {
		// Transport fields of a reloading transport means item, subject to the same runtime
		// classifier switch as the other transport maps.
		mapReloadTransport.put("cat_ru:VIN", new Clazz("transportRecord.vin"));

		mapReloadTransport.put("cat_ru:TransportKindCode", new Clazz("transportKindCode.code"));
		mapReloadTransport.put("cat_ru:TransportMarkCode", new Clazz("transportMarkCode.code"));
		mapReloadTransport.put("cat_ru:TransportIdentifier", new Clazz("transportRecord.transportIdentifier"));
		mapReloadTransport.put("cat_ru:TransportMeansNationalityCode",new Clazz("transportMeansNationality.alpha2"));
		mapReloadTransport.put("cat_ru:TransportRegNumber", new Clazz("transportRecord.transportNumReg"));
		
	}
	private static Map<String, Clazz> mapReloadContainer = new HashMap<String, Clazz>();
	static {
		// The reload container number is converted to Integer on the TDReloadContainerNumber item.
		mapReloadContainer.put("catESAD_cu:ContainerNumber", new Clazz("containerIdentificaror",Integer.class));
	}
	
	private static Map<String, Clazz> mapCUGoods = new HashMap<String, Clazz>();
	static {
		// Goods fields: GoodsDescription is appended across repeated tags rather than replaced,
		// and the main GoodsQuantity and unit go to unitAmount and unitAdd.
		mapCUGoods.put("catESAD_cu:GoodsDescription", new Clazz("description"));
		mapCUGoods.put("catESAD_cu:GrossWeightQuantity", new Clazz("grossWeight",Double.class));
		mapCUGoods.put("catESAD_cu:InvoicedCost", new Clazz("invoiceCost",Double.class));
		mapCUGoods.put("catESAD_cu:CustomsCost", new Clazz("customCost",Double.class));
		mapCUGoods.put("catESAD_cu:GoodsTNVEDCode", new Clazz("nomenclature.code"));
		mapCUGoods.put("catESAD_cu:AdditionalSheetCount", new Clazz("additionalSheetCount",Integer.class));
		mapCUGoods.put("ESADout_CU:MilitaryProducts", new Clazz("isMilitaryProducts", Boolean.class));
		mapCUGoods.put("ESADout_CU:CurrencyCode", new Clazz("currencyCode.alpha3"));
		mapCUGoods.put("catESAD_cu:PakageQuantity", new Clazz("pakageQuantity",Integer.class));
		mapCUGoods.put("catESAD_cu:PackageCode", new Clazz("pakageCode.code"));
		mapCUGoods.put("cat_ru:GoodsQuantity", new Clazz("unitAmount",Double.class));
		mapCUGoods.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitAdd.code"));
		mapCUGoods.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitAdd.short"));
	}
	private static Map<String, Clazz> mapGoodsSuppQuantity2 = new HashMap<String, Clazz>();
	static {
		// First supplementary block: written to quantity and unit, which setUnits may later move
		// to another slot.
		mapGoodsSuppQuantity2.put("cat_ru:GoodsQuantity", new Clazz("quantity",Double.class));
		mapGoodsSuppQuantity2.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unit.code"));
		mapGoodsSuppQuantity2.put("cat_ru:MeasureUnitQualifierName", new Clazz("unit.short"));
	}
	private static Map<String, Clazz> mapGoodsSuppQuantity3 = new HashMap<String, Clazz>();
	static {
		// The second block goes to the excise fields and the third to the due fields; setUnits
		// reassigns them by tariff units when the goods item closes.
		mapGoodsSuppQuantity3.put("cat_ru:GoodsQuantity", new Clazz("exciseQuantity",Double.class));
		mapGoodsSuppQuantity3.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitExcise.code"));
		mapGoodsSuppQuantity3.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitExcise.short"));
	}
	private static Map<String, Clazz> mapGoodsSuppQuantity4 = new HashMap<String, Clazz>();
	static {
		mapGoodsSuppQuantity4.put("cat_ru:GoodsQuantity", new Clazz("dueQuantity",Double.class));
		mapGoodsSuppQuantity4.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitDue.code"));
		mapGoodsSuppQuantity4.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitDue.short"));
	}
	private static Map<String, Clazz> mapCUPrecedingDocument = new HashMap<String, Clazz>();
	static {
		// Preceding document fields on the TDPrecedingDocument item.
		mapCUPrecedingDocument.put("catESAD_cu:PrecedingDocumentCustomsCode", new Clazz("precedingDocumentCustomsCode.code"));
		mapCUPrecedingDocument.put("catESAD_cu:PrecedingDocumentDate", new Clazz("precedingDocumentDate",Date.class, "yyyy-MM-dd"));
		mapCUPrecedingDocument.put("catESAD_cu:PrecedingDocumentNumber", new Clazz("precedingDocumentNumber"));
		mapCUPrecedingDocument.put("catESAD_cu:PrecedingDocumentGoodsNumeric", new Clazz("precedingDocumentWareNumber"));
	}
	private static Map<String, Clazz> mapCUPresentedDocument = new HashMap<String, Clazz>();
	static {
		// Presented document fields, with the TIR page number converted to Integer.
		mapCUPresentedDocument.put("cat_ru:PrDocumentNumber", new Clazz("prDocumentNumber"));
		mapCUPresentedDocument.put("cat_ru:PrDocumentDate", new Clazz("prDocumentDate",Date.class, "yyyy-MM-dd"));
		mapCUPresentedDocument.put("catESAD_cu:CustomsCode", new Clazz("customsPTO1.code"));
		mapCUPresentedDocument.put("catESAD_cu:PresentedDocumentModeCode",new Clazz("PrDocumentModeCode.code"));
		mapCUPresentedDocument.put("catESAD_cu:TIRPageNumber", new Clazz("tirPageNumber",Integer.class));
		mapCUPresentedDocument.put("catESAD_cu:TIRHolderID", new Clazz("tirHolderID"));
	}
	
	private static Map<String, Clazz> mapContainer = new HashMap<String, Clazz>();
	static {
		// Container identifier text on the TDContainerNumber goods item.
		mapContainer.put("catESAD_cu:ContainerIdentificaror", new Clazz("containerIdentificaror"));
	}
	
	private static Map<String, Clazz> map = new HashMap<String, Clazz>();
	static {
	// General map, used when no section map supplies an entry: root-level identifiers, procedure
	// codes, seals, counts and totals.
	map.put("cat_ru:DocumentID", new Clazz("uniqueKey"));
	map.put("refDocumentID", new Clazz("refDocumentID"));
	map.put("ESADout_CU:CustomsProcedure", new Clazz("customsProcedure"));
	map.put("ESADout_CU:CustomsModeCode", new Clazz("CustomsMode.code"));
	map.put("ESADout_CU:ElectronicDocumentSign", new Clazz("dtType.code"));
	map.put("ESADout_CU:SealNumber", new Clazz("sealNumber"));
	map.put("ESADout_CU:SealQuantity",new Clazz("sealQuantity",Short.class));
	map.put("ESADout_CU:DeclarationKind", new Clazz("DeclarationKind.code"));
	map.put("ESADout_CU:LanguageCUESAD", new Clazz("LanguageCUESAD.alpha2"));

	map.put("ESADout_CU:RecipientCountryCode", new Clazz("RecipientCountry.alpha2"));

	map.put("ESADout_CU:MovementCode", new Clazz("Movement.code"));
	map.put("catESAD_cu:OriginCountryName", new Clazz("originCountry.short"));
	map.put("catESAD_cu:SpecificationNumber",new Clazz("specificationCount",Short.class));
	map.put("catESAD_cu:SpecificationListNumber", new Clazz("specListCount",Short.class));
	map.put("catESAD_cu:TotalPackageNumber", new Clazz("placeCount",Integer.class));

	// TotalCustCost shares the customCost target with goods CustomsCost; which instance receives
	// it depends on what is current when the tag closes.
	map.put("catESAD_cu:TotalCustCost", new Clazz("customCost",Double.class));
	map.put("catESAD_cu:CustCostCurrencyCode", new Clazz("CustCostCurrencyCode.alpha3"));
	
	map.put("ESADout_CU:RegNumberDoc",new Clazz("outNumber"));
	// ExecutionDate, place and station are also read at root level, with the same targets as in
	// mapFiller.
	map.put("ESADout_CU:ExecutionDate", new Clazz("declarationDate",Date.class,"yyyy-MM-dd"));
	map.put("ESADout_CU:ExecutionPlace", new Clazz("executionPlace"));
	map.put("ESADout_CU:RailwayStationCode", new Clazz("executionRailwayStation.code"));
	
	}

	
	private static Map<String, Clazz> mapArrivalDateTime = new HashMap<String, Clazz>();
	static {
		// GC1_D and GC1_T share ArrivalDateTime: the date is parsed with the pattern, then the
		// time is merged into it.
		mapArrivalDateTime.put("ESADout_CU:GC1_D", new Clazz("ArrivalDateTime", Date.class, "yyyy-MM-dd"));
		mapArrivalDateTime.put("ESADout_CU:GC1_T", new TimeClass("ArrivalDateTime"));

	}
	
	private static Map<String, Clazz> mapBorderCustomsOffice = new HashMap<String, Clazz>();
	static {
	// No item is pushed for the border office, so its code and name go to the instance current in
	// the consignment.
	mapBorderCustomsOffice.put("cat_ru:Code", new Clazz("customsOffice.code"));
	mapBorderCustomsOffice.put("cat_ru:OfficeName", new Clazz("customsOffice.name"));}
	
	
	/**
	 * Works in three stages. First it clears the section flags this tag closes, then it looks up
	 * the tag's map entry and writes curBuf's text to the current instance, and finally it saves
	 * and pops item instances and fills derived fields. Most flags are cleared before the lookup,
	 * so a closing section tag is matched in the enclosing context; the guarantee and reloading
	 * flags are cleared only after it.
	 */
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {

		Clazz clazz = null;
		if (qualifiedName.equals("ESADout_CU:GC1_TS"))
			isArrivalDateTime = false;
			
		if   (isCUConsigment && qualifiedName.equals("catESAD_cu:BorderCustomsOffice"))
			isBorderCustomsOffice = false;
		if   (isCUConsigment && qualifiedName.equals("ESADout_CU:PPBorderCustoms"))
			isBorderCustomsOffice = false;

		if (qualifiedName.equals("ESADout_CU:ESADout_CUConsignor"))
			isSender = false;
		// Leaving an Address clears the address flag and one name flag, OrganizationName's first.
		if (qualifiedName.equals("cat_ru:Address")) {
			isAddress = false;
			if (isOrgName)
				isOrgName = false;
			else if (isShortName)
				isShortName = false;
		}

		if (qualifiedName.equals("ESADout_CU:ESADout_CUConsignee"))
			isRecipient = false;
		if (qualifiedName.equals("cat_ru:Address")) {
			isAddress = false;
			if (isOrgName)
				isOrgName = false;
			else if (isShortName)
				isShortName = false;
		}
		if (qualifiedName.equals("ESADout_CU:ESADout_CUCarrier"))
			isCarrier = false;
		if (qualifiedName.equals("cat_ru:Address")) {
			isAddress = false;
			if (isOrgName)
				isOrgName = false;
			else if (isShortName)
				isShortName = false;
		}
		if (qualifiedName.equals("ESADout_CU:ESADout_CUDriverInformation"))
			isDriver = false;

		if (qualifiedName.equals("ESADout_CU:ESADout_CUDeclarant"))
			isDeclarant = false;
		if (qualifiedName.equals("cat_ru:Address")) {
			isAddress = false;
			if (isOrgName)
				isOrgName = false;
			else if (isShortName)
				isShortName = false;
		}

		if (qualifiedName.equals("ESADout_CU:BranchDescription"))
			isBranch = false;

		if (qualifiedName.equals("ESADout_CU:ESADout_CUFilledPerson"))
			isFiller = false;
		if (qualifiedName.equals("ESADout_CU:FilledPerson"))
			isFilledPerson = false;
		if (qualifiedName.equals("ESADout_CU:CUESADCustomsRepresentative"))
			isCUESADCustomsRepresentative = false;
		// Sub-block flags are cleared under the same parent conditions under which startElement
		// set them.
		if ((isFiller || isCUESADCustomsRepresentative) && qualifiedName.equals("catESAD_cu:ContractRepresDecl"))
			isContractRepresDecl = false;
		if ((isFiller || isCUESADCustomsRepresentative) && (qualifiedName.equals("ESADout_CU:CustomsRepresCertificate")
				|| qualifiedName.equals("catESAD_cu:CustomsRepresCertificate")))
			isCustomsRepresCertificate = false;
		if ((isFiller || isFilledPerson) && qualifiedName.equals("catESAD_cu:AuthoritesDocument"))
			isFillerAuthoritesDocument = false;

		if (qualifiedName.equals("ESADout_CU:ESADout_CUMainContractTerms"))
			isCUMainContractTerms = false;

		if (qualifiedName.equals("ESADout_CU:ESADout_CUConsigment"))
			isCUConsigment = false;

		// Transport, office and address flags are cleared only while inside the consignment,
		// matching how they were set.
		if (isCUConsigment && qualifiedName.equals("ESADout_CU:ESADout_CUBorderTransport"))
			isBorderTransport = false;
		if (isCUConsigment && qualifiedName.equals("ESADout_CU:ESADout_CUDepartureArrivalTransport"))
			isDATransport = false;

		if (isCUConsigment && qualifiedName.equals("ESADout_CU:DeliveryCustomsOffice"))
			isDeliveryCustomsOffice = false;
		
		if (isCUConsigment && qualifiedName.equals("ESADout_CU:OperatorAddress"))
			isOperatorAddress = false;
		
		if (isCUGoods && qualifiedName.equals("ESADout_CU:ESADout_CUPrecedingDocument"))
			isCUPrecedingDocument = false;

		if (isCUGoods && qualifiedName.equals("ESADout_CU:ESADout_CUPresentedDocument"))
			isCUPresentedDocument = false;
		
		if (isCUGoods && qualifiedName.equals("catESAD_cu:ContainerNumber"))
			isContainer = false;
		
		// isCUGoods is cleared here, before the goods item is finalised further down; that
		// finalisation does not test the flag.
		if (qualifiedName.equals("ESADout_CU:ESADout_CUGoods"))
			isCUGoods = false;

		// The supplementary flag is cleared when its block ends inside a goods item; the counter
		// keeps its value until the next goods item starts.
		if (isCUGoods && qualifiedName.equals("ESADout_CU:SupplementaryGoodsQuantity1"))
			isSupplementaryGoodsQuantity1 = false;
		
	
		// Unlike startElement, the lookups below are separate ifs, so when several flags are on
		// the last matching block overwrites clazz. A null result from the section maps then falls
		// back to the general map.
		if (isArrivalDateTime)
			clazz = mapArrivalDateTime.get(qualifiedName);
			
		if (isSender) {
			if (isBranch)
				clazz = mapSenderBranch.get(qualifiedName);
			else
				clazz = mapSender.get(qualifiedName);
			// When an Address is open, the address maps override the plain or branch result.
			if (isAddress && isShortName)
				clazz = mapSenderAddress.get(qualifiedName);
			else if (isAddress && isOrgName)
				clazz = mapSenderIdCardAddress.get(qualifiedName);

		}
		if (isRecipient) {
			if (isBranch)
				clazz = mapRecipientBranch.get(qualifiedName);
			else
				clazz = mapRecipient.get(qualifiedName);
			if (isAddress && isShortName)
				clazz = mapRecipientAddress.get(qualifiedName);
			else if (isAddress && isOrgName)
				clazz = mapRecipientIdCardAddress.get(qualifiedName);
		}
		if (isCarrier) {
			if (isDriver)
				clazz = mapDriver.get(qualifiedName);
			else
				clazz = mapCarrier.get(qualifiedName);
			if (isAddress && isShortName)
				clazz = mapCarrierAddress.get(qualifiedName);
			else if (isAddress && isOrgName)
				clazz = mapCarrierIdCardAddress.get(qualifiedName);
		}
		if (isDeclarant) {
			if (isBranch)
				clazz = mapDeclarantBranch.get(qualifiedName);
			else
				clazz = mapDeclarant.get(qualifiedName);
			if (isAddress && isShortName)
				clazz = mapDeclarantAddress.get(qualifiedName);
			else if (isAddress && isOrgName)
				clazz = mapDeclarantIdCardAddress.get(qualifiedName);
		}
		if (isFiller) {
			if (isContractRepresDecl)
				clazz = mapContractRepresDecl.get(qualifiedName);
			else if (isCustomsRepresCertificate)
				clazz = mapCustomsRepresCertificate.get(qualifiedName);
			else if (isFillerAuthoritesDocument)
				clazz = mapFillerAuthoritesDocument.get(qualifiedName);
			else
				clazz = mapFiller.get(qualifiedName);
		}
		if (isFilledPerson) {
			clazz = mapFilledPerson.get(qualifiedName);
		} 

		if (isCUESADCustomsRepresentative) {
			if (isContractRepresDecl)
				clazz = mapContractRepresDecl.get(qualifiedName);
			else if (isCustomsRepresCertificate)
				clazz = mapCustomsRepresCertificate.get(qualifiedName);
			else
				clazz = mapCustomsRepresentative.get(qualifiedName);
		}
		if (isCUMainContractTerms) {
			clazz = mapCUMainContractTerms.get(qualifiedName);
		}
		if (isCUConsigment) {
			if (isDATransport) {
				// после даты смены классификатора используются новые коды вида и марки транспорта
				// The date is the root declaration's (the bottom of the node stack), since inside
				// TransportMeans the current instance is the transport record.
				Object declDate = Util.get(nodes.get(0), "declarationDate");					
					if (declDate != null && ((Date)declDate).after(changeClassifierDate) &&
							!mapDATransport.get("cat_ru:TransportKindCode").id.equals("TypeTransportCode.code")){		
						// The swap writes to the static map, so it also applies to later lookups
						// and later handlers; the id check only keeps it from being repeated.
						mapDATransport.put("cat_ru:TransportKindCode", new Clazz("TypeTransportCode.code"));
						mapDATransport.put("cat_ru:TransportMarkCode", new Clazz("MarkiTSCode.code"));									
					}
				clazz = mapDATransport.get(qualifiedName);
				}
				else
					if (isBorderTransport) {
						// Border transport uses the same cutover check as departure/arrival
						// transport, with the date again taken from the root.
						Object declDate = Util.get(nodes.get(0), "declarationDate");					
						if (declDate != null && ((Date)declDate).after(changeClassifierDate) &&
								!mapBorderTransport.get("cat_ru:TransportKindCode").id.equals("TypeTransportCode.code")){							
							mapBorderTransport.put("cat_ru:TransportKindCode", new Clazz("TypeTransportCode.code"));
							mapBorderTransport.put("cat_ru:TransportMarkCode", new Clazz("MarkiTSCode.code"));															
						}
				clazz = mapBorderTransport.get(qualifiedName);
					}
					else
						if (isBorderCustomsOffice)
							clazz=mapBorderCustomsOffice.get(qualifiedName);
					
							else
						if (isReloading) {
							if(isReloadContainer) {
								clazz = mapReloadContainer.get(qualifiedName);
							}
							else if(isReloadTransport) {
								// Reloading transport means get the same cutover switch on their
								// own map.
								Object declDate = Util.get(nodes.get(0), "declarationDate");					
								if (declDate != null && ((Date)declDate).after(changeClassifierDate) &&
										!mapReloadTransport.get("cat_ru:TransportKindCode").id.equals("TypeTransportCode.code")){	
								
									mapReloadTransport.put("cat_ru:TransportKindCode", new Clazz("TypeTransportCode.code"));
										mapReloadTransport.put("cat_ru:TransportMarkCode", new Clazz("MarkiTSCode.code"));																			
									}		
								clazz = mapReloadTransport.get(qualifiedName);
								}
							else
							clazz = mapReloading.get(qualifiedName);
						}
						else
						if (isDeliveryCustomsOffice)
							clazz=mapDeliveryCustomsOffice.get(qualifiedName);
						else
						if (isOperatorAddress)
							clazz=mapOperatorAddress.get(qualifiedName);
			else
			clazz = mapCUConsigment.get(qualifiedName);
		}
		if (isGuarantee) {
			clazz = mapGuarantee.get(qualifiedName);
		}
		if (isCUGoods) {
			if (isCUPrecedingDocument) {
				clazz = mapCUPrecedingDocument.get(qualifiedName);
			} else if (isCUPresentedDocument) {
				clazz = mapCUPresentedDocument.get(qualifiedName);
			} else if (isContainer) {
				clazz = mapContainer.get(qualifiedName);
			} else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 1) {
				clazz = mapGoodsSuppQuantity2.get(qualifiedName);
			} else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 2) {
				clazz = mapGoodsSuppQuantity3.get(qualifiedName);
			} else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 3) {
				clazz = mapGoodsSuppQuantity4.get(qualifiedName);
			} else
				clazz = mapCUGoods.get(qualifiedName);

		}

		if (clazz == null)
			clazz = map.get(qualifiedName);

		// Dispatch by entry type: time merge, raw text (appended for goods description),
		// pattern-based date, or Format.b conversion.
		if (clazz != null) {
			if (clazz instanceof TimeClass) {
				// A time is merged only when text arrived and a date is already stored under the
				// same id; otherwise the time is not written.
				if (curBuf.toString().length() != 0 && Util.get(currentInstance, clazz.id) != null) {
					TimeClass tc = (TimeClass) clazz;
					Date date = TimeClass.parse((Date) Util.get(currentInstance, clazz.id), curBuf.toString());
					Util.set(currentInstance, date, clazz.id);
				}
			} else if (clazz.clazz.getName().equals(String.class.getName())) {
				// Identity comparison with the shared map entry picks out GoodsDescription, whose
				// pieces setAdd concatenates.
				if (clazz == mapCUGoods.get("catESAD_cu:GoodsDescription")) {
					setAdd(curBuf.toString(), clazz.id);
				} else
					set(curBuf.toString(), clazz.id);
			} else if (clazz.pattern != null)
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			else
				set(clazz.clazz, curBuf.toString(), clazz.id);
			// Dropping the buffer makes characters() ignore text until the next mapped start tag
			// opens a new one.
			curBuf = null;
		}

		// Item-closing steps run after the value write, so the item's own text (here the phone) is
		// on it before the item is saved and popped.
		if (isFiller && qualifiedName.equals("catESAD_cu:ContactPhone")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		if (isFilledPerson && qualifiedName.equals("cat_ru:Phone")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		// Closing the border office saves the current instance but pops nothing, since
		// startElement pushed no instance for it.
		if  (isCUConsigment && qualifiedName.equals("catESAD_cu:BorderCustomsOffice")) {
			curBuf = null;
			currentInstance.store();
			}
		if  (isCUConsigment && qualifiedName.equals("ESADout_CU:PPBorderCustoms")) {
			curBuf = null;
			currentInstance.store();
			}
		// Before a transport means item is popped, its nationality code and both mark names, from
		// the old and new classifiers, are filled from classifier lookups.
		if (isDATransport && qualifiedName.equals("ESADout_CU:TransportMeans")) {
			curBuf = null;
			setCountryDigitCode("transportMeansNationality");
			setTransportMarkName();
			setMarkiTSName();
			currentInstance.store();
			
			removeLast();
		}

		if (isBorderTransport && qualifiedName.equals("ESADout_CU:TransportMeans")) {
			curBuf = null;
			setCountryDigitCode("transportMeansNationality");
			setTransportMarkName();
			setMarkiTSName();
			currentInstance.store();
			removeLast();
		}
		// Reloading transport means get the same finalisation, and their flag is cleared here,
		// after the value lookup.
		if(isReloading && qualifiedName.equals("catESAD_cu:ReloadingTransportMeans")){
			isReloadTransport = false;
			curBuf = null;
			setCountryDigitCode("transportMeansNationality");
			setTransportMarkName();
			setMarkiTSName();
			currentInstance.store();
			removeLast();
		}
		if(isReloading && qualifiedName.equals("catESAD_cu:ReloadContainer")){
			isReloadContainer = false;
			curBuf = null;
			currentInstance.store();
			removeLast();
		}

		// The reload item's own country code is derived after its nested items have been popped,
		// when it is on top again.
		if (isCUConsigment && qualifiedName.equals("ESADout_CU:ESADout_CUReloadingInfo")) {
			isReloading = false;
			curBuf = null;
			
			setCountryDigitCode("ReloadTransportNationality");
			currentInstance.store();

			removeLast();
		}
		
		// The guarantee flag is cleared only here, after mapGuarantee has handled the closing tag,
		// and the TDGuarantee item is saved and popped.
		if (qualifiedName.equals("ESADout_CU:TDGuarantee")) {
			isGuarantee = false;
			curBuf = null;
			currentInstance.store();
			removeLast();
		}

		// A goods item has underscores stripped from rBCargoKind (A_B becomes AB), gets its
		// numeric currency code and has its supplementary quantities redistributed before it is
		// saved and popped.
		if (qualifiedName.equals("ESADout_CU:ESADout_CUGoods")) {
			curBuf = null;
			if (Util.get(currentInstance, "rBCargoKind")!=null)
				{
				String s = (String)Util.get(currentInstance, "rBCargoKind");
				s=s.replace("_","");
				Util.set(currentInstance, s, "rBCargoKind");
				}
			
			setCurrencyDigitCode("currencyCode");
			setUnits();
			currentInstance.store();
			removeLast();
		}
		// Document and container items are saved and popped without derived fields.
		if (qualifiedName.equals("ESADout_CU:ESADout_CUPrecedingDocument")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		if (qualifiedName.equals("ESADout_CU:ESADout_CUPresentedDocument")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		if (isCUGoods && qualifiedName.equals("catESAD_cu:ContainerNumber")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}


		// On the root closing tag, with all items popped, every country and currency field on the
		// root gets its code derived. deliveryCustomsCountry goes the other way, code to alpha2,
		// because its map fills the code.
		if (qualifiedName.equals("ESADout_CU:ESADout_CU")) {
			setCountryDigitCode("senderOrgRegCountryCode");
			setCountryDigitCode("senderOrgBranchCountry");
			setCountryDigitCode("senderIdCardRegCountry");
			setCountryDigitCode("recipientOrgRegCountryCode");
			setCountryDigitCode("recipientOrgBranchCountry");
			setCountryDigitCode("recipientIdCardRegCountry");
			setCountryDigitCode("carrierOrgRegCountryCode");
			setCountryDigitCode("carrierIdCardRegCountry");
			setCountryDigitCode("driverRegCountry");
			setCountryAlpha2Code("deliveryCustomsCountry");
			setCountryDigitCode("deliveryOperatorCountry");
			
			setCountryDigitCode("declarantOrgRegCountryCode");
			setCountryDigitCode("declarantOrgBranchCountry");
			setCountryDigitCode("declarantIdCardRegCountry");
			
			setCountryDigitCode("DispatchCountry");
			setCountryDigitCode("DestinationCountry");
			setCountryDigitCode("DATransportNationality");
			setCountryDigitCode("BorderTransportNationality");

			setCountryDigitCode("TradeCountry");

			setCurrencyDigitCode("currency");
			// Copies the first departure/arrival transport identifier to a root field before the
			// final save.
			setDaTransportIdentifier();
			
			
			currentInstance.store();		
		}
		
	}

	/**
	 * Записываем данные.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node over several calls, so text is appended; with no open buffer
		// it is ignored.
		if (curBuf == null)
			return;

		curBuf.append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	public void processingInstruction(String target, String data) throws SAXException {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	/**
	 * Stores raw text without conversion.
	 */
	private void set(String obj, String id) {
		Util.set(currentInstance, obj, id);
	}

	/**
	 * @param clazz
	 *            класс парсинга объекта-назначения
	 * @param obj
	 *            строковое представление объекта источника
	 * @param id
	 *            имя поля объекта-назначения
	 */
	
	private void set(Class clazz, String obj, String id) {
		// Converts the text to clazz with Format.b before storing; for sortIndex this turns the
		// collection-size string into a Short.
		Util.set(currentInstance, Format.b(clazz, obj), id);
	}

	/**
	 * парсинг по дате (с учетом паттерна)
	 *
	 * @param clazz
	 *            класс парсинга объекта-назначения
	 * @param obj
	 *            строковое представление объекта источника
	 * @param id
	 *            имя поля объекта-назначения
	 * @param pattern
	 *            паттерн для преобразования даты
	 */
	protected void set(Class clazz, String obj, String id, String pattern) {
		// Dates go through Format.bDate with the entry's pattern.
		Util.set(currentInstance, Format.bDate(obj, pattern), id);
	}

	/**
	 * Appends to any existing value without a separator, then passes the result through
	 * Util.truncate for that field; pieces ABC and DEF give ABCDEF before truncation.
	 */
	protected void setAdd(String obj, String id) {
		String s;
		if (Util.get(currentInstance, id) == null) { 
			s = obj; 
		} else { 
			s = Util.get(currentInstance, id) + obj; 
		}
		Util.set(currentInstance, Util.truncate(currentInstance, s, id), id);
	}

	/**
	 * получить коллекцию
	 *
	 * @param instance
	 *            экземпляр-владелец коллекции
	 * @param name
	 *            поле коллекции
	 */
	public Collection<Instance> getCollection(Instance instance, String name) {
		// Casts the attribute value to a collection; startElement adds new items to the collection
		// returned here.
		return (Collection<Instance>) Util.get(instance, name);

	}

	private void addTimeToTimestamp(Class clazz, String obj, String id, String pattern, Date date) {
		Util.set(currentInstance, Format.bDate(obj, pattern), id);
	}

	/**
	 * Pops the top instance and makes the new top current, or null once the stack is empty; each
	 * push in startElement is paired with a call here when its element ends.
	 */
	protected void removeLast() {
		if (nodes.size() > 0)
			nodes.remove(nodes.size() - 1);
		if (nodes.size() > 0)
			currentInstance = nodes.get(nodes.size() - 1);
		else
			currentInstance = null;
	}

	/**
	 * The top of the stack, which is the root again once every item has closed.
	 */
	public Instance getInstance() {
		return currentInstance;
	}

	/**
	 * Finds the country classifier entry by alpha2 through an example instance whose onDate and
	 * offDate are both today, filtered with OnOff. The code goes to prop.code only when exactly
	 * one entry matches; none or several leave it unchanged.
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
		}}


	/**
	 * The reverse lookup, from prop.code to prop.alpha2, under the same single-match rule.
	 */
	private void setCountryAlpha2Code(String prop) {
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
	 * Same single-match lookup in the currency classifier, from prop.alpha3 to prop.code.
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
	 * Same single-match lookup in the unit classifier, from prop.code to prop.short.
	 */
	protected void setMeasureUnitLetter(String prop) {
		Type type = ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop + ".code");
		Util.set(ex, alpha2, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if (col.size() == 1) {
			String code = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, code, prop + ".short");
		}
	}

	/**
	 * Looks up the old trucks classifier by mark and kind codes. Mark code 999 skips the lookup
	 * and writes a fixed placeholder name instead; a null mark code is not 999, so it still goes
	 * to the lookup.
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
			}		else
				Util.set(currentInstance, "НЕ ОПРЕДЕЛЕНО", "transportMarkCode.name");
	}
	
	/**
	 * Same as setTransportMarkName for the new-classifier fields, with TypeTransportCode as the
	 * kind, which are only filled for declarations after the cutover.
	 */
	private void setMarkiTSName () {
		String code = (String) Util.get(currentInstance, "MarkiTSCode.code");
		String kind = (String) Util.get(currentInstance, "TypeTransportCode.code");
		if (!"999".equals(code)) {
			Type type = ctx.getTypeFactory().getType("MarkiTSClassifier");
			Instance ex = type.newInstance();
			Util.set(ex, code, "code");
			Util.set(ex, kind, "kind");
			Util.set(ex, Util.getCurrentDate(), "onDate");
			Util.set(ex, Util.getCurrentDate(), "offDate");
			Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
			if (col.size() == 1) {
				String name = (String) Util.get(col.iterator().next(), "name");
				Util.set(currentInstance, name, "MarkiTSCode.name");
			}
		} else
			Util.set(currentInstance, "НЕ ОПРЕДЕЛЕНО", "MarkiTSCode.name");
		
	}
	/**
	 * Copies the first departure/arrival transport identifier to daTransportIdentifier, or clears
	 * it when there is none; it reads the current instance, so it relies on the root being
	 * current.
	 */
	private void setDaTransportIdentifier() {
		Collection<Instance> transports = (Collection<Instance>) Util.get(currentInstance, "TDDATransportMeans");
		if (transports.size() > 0) {
			Util.set(currentInstance, Util.get(transports.iterator().next(),"transportRecord.transportIdentifier"), "daTransportIdentifier");
		} else {
			Util.set(currentInstance, null, "daTransportIdentifier");
		}
	}
	
	/**
	 * Runs only for goods with one or two supplementary blocks and a 10-character commodity code.
	 * It saves the three quantities with their units, clears all nine fields and loads the unit
	 * sets from the tariff query. Then it refills the slots, taking each non-empty unit code in
	 * order: a duty unit (or 168 when it appears in any tariff row) goes to quantity, an excise
	 * unit to exciseQuantity and the first remaining one to dueQuantity, and each slot is filled
	 * at most once.
	 */
	private void setUnits() {
		if (SupplementaryGoodsQuantityCount<3 && SupplementaryGoodsQuantityCount>0) {
			String nomenclatureCode = (String) Util.get(currentInstance, "nomenclature.code");
			if (nomenclatureCode != null && nomenclatureCode.length()==10) {
				Double[] quantities = {(Double) Util.get(currentInstance, "quantity"), (Double) Util.get(currentInstance, "exciseQuantity"), (Double) Util.get(currentInstance, "dueQuantity")};
				String[] unitCodes = {(String) Util.get(currentInstance, "unit.code"), (String) Util.get(currentInstance, "unitExcise.code"), (String) Util.get(currentInstance, "unitDue.code")};
				String[] unitShorts = {(String) Util.get(currentInstance, "unit.short"), (String) Util.get(currentInstance, "unitExcise.short"), (String) Util.get(currentInstance, "unitDue.short")};
				
				Boolean isSpecUnitFilled = false; 
				Boolean isExciseUnitFilled = false;
				Boolean isDueUnitFilled = false;
				
				Util.set(currentInstance, null, "quantity");
				Util.set(currentInstance, null, "exciseQuantity");
				Util.set(currentInstance, null, "dueQuantity");
				Util.set(currentInstance, null, "unit.code");
				Util.set(currentInstance, null, "unitExcise.code");
				Util.set(currentInstance, null, "unitDue.code");
				Util.set(currentInstance, null, "unit.short");
				Util.set(currentInstance, null, "unitExcise.short");
				Util.set(currentInstance, null, "unitDue.short");
				
				// The sets are instance state shared with analyzeSubNomenclatures, so they are
				// emptied for each goods item before the query fills them.
				dutyUnits.clear();
				exciseUnits.clear();
				allUnits.clear();
				defineSubNomenclatures(nomenclatureCode);
				
				// Example: codes X then Y, with X only in exciseUnits and Y in neither set, so X
				// fills the excise slot, Y the due slot, and quantity stays null. If the query
				// failed the sets are empty, so the first code lands in the due slot and any
				// further code stays cleared.
				for (int i=0; i<unitCodes.length; i++) {
					if (unitCodes[i] != null && !"".equals(unitCodes[i])) {
						if (!isSpecUnitFilled && (dutyUnits.contains(unitCodes[i]) || ("168".equals(unitCodes[i]) && (allUnits.contains(unitCodes[i]))))) {							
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
	}
	
	/**
	 * Builds a tariff query joining payment types with sub-nomenclatures valid on the declaration
	 * date for this commodity code and direction. It runs the query on the Hibernate session's
	 * JDBC connection and hands the rows to analyzeSubNomenclatures.
	 */
	private void defineSubNomenclatures(String nomenclatureCode){
		
        String tmp = new StringBuilder("select pt.paymentType as pt_paymentType, sub.unitCode as sub_unitCode from PaymentsType AS pt INNER JOIN SubNomenclature AS sub ON sub.paymentTypeCode = pt.code where ").
             append(makeSubNomenclatureConditions()).
             append(" order by pt.paymentType ").
             toString();						

		log.info("Define SubNomenclaturesII");
		log.info(tmp);
		Session hibSession = (Session)ctx.getSession().getAttribute("hibernate_session");
		Connection connection = null;
		try {
			connection = hibSession.connection();
			long start = System.currentTimeMillis();
			PreparedStatement ps = connection.prepareStatement(tmp);
			// The date comes from the goods item's declaration link, not from the nodes stack, and
			// fills every date placeholder.
			Date declDate = (Date) Util.get(currentInstance, "declaration.declarationDate");
										
			Instance decl = (Instance) Util.get(currentInstance, "declaration");
			boolean direction = DefineDirection.isImport(decl.getType(), decl);
			// Parameters follow the order of the generated text: four dates (pt on/off, sub
			// on/off), the commodity code, then the import flag for pt.direction.
			for (int i = 0; i < 4; i++)
				ps.setDate(i + 1, new java.sql.Date(declDate.getTime()));
			ps.setString(5, nomenclatureCode);
			ps.setBoolean(6, direction);
			ResultSet rs = ps.executeQuery();
			long end = System.currentTimeMillis();
			log.info("Call Tariff : " + (end - start));
			analyzeSubNomenclatures(rs);
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		} catch (SQLException e) {
			// An SQL failure is logged and swallowed, leaving the unit sets empty for setUnits.
			log.error(e.getMessage(), e);
			log.info("Невозможно выполнить SQL операцию.");
		} finally {
			try {
				// The connection comes from the Hibernate session, so it is committed here but not
				// closed.
				if (connection != null && !connection.isClosed()) {
					connection.commit();
				}
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
		
	}
	
	/**
	 * Adds every non-null unit to allUnits and also to dutyUnits for payment type 2 or exciseUnits
	 * for type 3. getShort returns a primitive that is boxed, so type is never null, and an SQL
	 * NULL arrives as 0 and falls to default.
	 */
	private void analyzeSubNomenclatures(ResultSet set) throws SQLException 
	{		
		if (set == null) {
			return;
		}
		while (set.next()) {
			Short type = set.getShort("pt_paymentType");
			String unit = set.getString("sub_unitCode");
			if (unit != null && type != null) {
	
				allUnits.add(unit);
				switch (type) {
				case 2: // пошлина
					dutyUnits.add(unit);
					break;
				case 3: // акциз
					exciseUnits.add(unit);
					break;
				default:
					break;
				}
			} 
		}
	}
	
     /**
      * Produces the WHERE text: validity ranges for pt and sub, then the commodity code, the
      * direction (also matching rows with no direction) and the excluded specific type.
      */
     private String makeSubNomenclatureConditions(){

    	 StringBuffer s = new StringBuffer();
    	 s.append(makeOnOff(new String[] { "pt", "sub" })).
		append(" and sub.nomenclatureCode=? and (pt.direction=? or pt.direction is null) and sub.specificType<>5 ");
    	 return s.toString();
     }
     
     /**
      * For prefix pt this yields pt.onDate<=? and (pt.offDate>=? or pt.offDate is null), so an
      * open-ended row stays valid; each prefix adds two placeholders.
      */
     private String makeOnOff(String prefix){
    	
         return new StringBuilder(prefix).append(".onDate<=? and (").append(prefix).append(".offDate>=? or ").append(prefix).append(".offDate is null)"). toString();
         
     }
     /**
      * Joins the per-prefix conditions with and; with pt and sub this gives four date
      * placeholders.
      */
     private String makeOnOff(String[] pr){
    	 StringBuffer s = new StringBuffer();
    	 for (int i = 0; i < pr.length; i++){
			s.append(makeOnOff(pr[i]));
			if ((pr.length - 1) != i)
				s.append(" and ");			
		 }
		 return s.toString();
	}

	/**
	 * Sets daTransportIdentifier from the first transport entry, reading transportDetails on
	 * EpiDeclaration instances and TDDATransportMeans otherwise. With no entries the field is left
	 * untouched, unlike setDaTransportIdentifier, which clears it.
	 */
	public void setFieldsForFilters(Instance ins, ByteArrayOutputStream out) {
	 	boolean epi = Util.instanceOf(ins, "EpiDeclaration");
		Collection<Instance> transportDetails = Util.getCollection(ins, epi ? "transportDetails" : "TDDATransportMeans");
		if (transportDetails != null && !transportDetails.isEmpty()) {
			Instance transport = transportDetails.iterator().next();
			Util.set(ins, Util.get(transport, (epi ? "transportDetails" : "transportRecord") + ".transportIdentifier"), "daTransportIdentifier");
		}
	}

	/**
	 * Reads the buffered XML as UTF-8 and removes newlines so a marker split across lines still
	 * matches, then takes the text of an OUTNUMBER marker comment; a marker holding 12/7 gives
	 * 12/7. Without a marker, or on an encoding failure, outNumber is set to null.
	 */
	protected void setOutNumber(Instance epi, ByteArrayOutputStream out) {
		String outNumber = null;
		try {
			String xml = out.toString("UTF-8");
			xml = xml.replaceAll("\n", "");
			Pattern pattern = Pattern.compile("<!--OUTNUMBER: (.*?) -->");
			Matcher matcher = pattern.matcher(xml);

			String body = null;
			// The loop overwrites body on each match, so the last marker in the document wins.
			while (matcher.find()) {
			    body = matcher.group(1);
			}
			if (body != null) {
				outNumber = body.toString();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Util.set(epi, outNumber, "outNumber");
	}

	/**
	 * Copies party names and codes from the first wareConsignment entry onto summary fields of the
	 * declaration; an empty collection changes nothing.
	 */
	protected void setValuesForWareConsignment(Instance epi) {
		Collection<Instance> wareConsignment = Util.getCollection(epi, "wareConsignment");
		if (!wareConsignment.isEmpty()) {
			Instance wareCon = wareConsignment.iterator().next();
			Util.set(epi, Util.get(wareCon, "representative.surname"), "driverSurname");
			Util.set(epi, Util.get(wareCon, "sender.name"), "senderName");
			Util.set(epi, Util.get(wareCon, "sender.uniqueNumber"), "senderCode");
			Util.set(epi, Util.get(wareCon, "recipient.name"), "recipientName");
			Util.set(epi, Util.get(wareCon, "recipient.code"), "recipientCode");
			Util.set(epi, Util.get(wareCon, "declarant.code"), "declarantCode2");
			Util.set(epi, Util.get(wareCon, "declarant.name"), "declarantName2");
		}
	}
}
