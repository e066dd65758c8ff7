/*
 * Builds a tree of Instance objects from a SAX stream of an XML customs document, starting from
 * the root instance passed to the constructor. startElement tracks the current context through
 * boolean flags. It opens a fresh text buffer for elements that the matching table knows, and it
 * pushes child instances (goods items, payments, documents, phone and e-mail entries) onto the
 * nodes stack. characters fills that buffer. endElement picks a static table, converts the text
 * and writes it into currentInstance, the top of the stack, then stores and pops finished
 * children. Closing a goods item or the root element fills derived codes, and endDocument settles
 * party names.
 */
package com.torvaren.customs.activity.imports.xml.fccp;

import com.torvaren.customs.activity.fccp.FccpSetCostMethod;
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
 * Elements are matched only by their qualified name, prefix included. A document that binds other
 * prefixes to the same namespaces therefore matches none of the tables or flag checks.
 */
public class Handler implements ContentHandler {

    private static final Logger log = Logger.getLogger(Handler.class);
    /**
     * Text buffer for the element being read; characters appends to it only while it is non-null.
     * startElement replaces it with an empty buffer only for elements that the current context's
     * table knows. endElement sets it to null after a write, so the text of other elements is
     * dropped.
     */
    private StringBuffer curBuf = new StringBuffer();

    /**
     * Receives every write made by set and Util.set in the handler. It is kept equal to the last
     * entry of nodes, which startElement pushes and removeLast pops.
     */
    private Instance currentInstance;
    /**
     * Stack of open instances. Index 0 is the root from the constructor, and endDocument works on
     * that entry. Each child pushed for a container element is meant to be popped when that
     * element closes.
     */
    private List<Instance> nodes = new ArrayList<Instance>();
    /**
     * Each context flag turns on at the start tag of its container element and off at its end tag.
     * Together the flags choose the mapping table in both startElement and endElement. The party
     * flags (sender, declarant, recipient) are narrowed further by isBranch, isAddress, isOrgName
     * and isShortName.
     */
    private Boolean isSender = false;
    /**
     * isOrgName and isShortName are cleared only when a cat_ru:Address element closes, not when
     * the name element closes. Whichever name element came before an Address therefore decides
     * whether it uses the ID-card address table or the plain party address table.
     */
    private Boolean isOrgName = false;
    private Boolean isShortName = false;
    private Boolean isAddress = false;
    private Boolean isRecipient = false;
    private Boolean isDeclarant = false;
    private Boolean isBranch = false;
    private Boolean isFiller = false;
    private Boolean isFillerAuthoritesDocument = false;
    private Boolean isCustomsRepresCertificate = false;
    private Boolean isContractRepresDecl = false;
    private Boolean isCUMainContractTerms = false;
    private Boolean isCUCustomsPaymentGoods = false;
    private Boolean isCUGoods = false;
    private Boolean isGoodsGroupDescription = false;
    private Boolean isCUPresentedDocument = false;
    private Boolean isCUCustomsPaymentCalculation = false;
    private Boolean isSupplementaryGoodsQuantity1 = false;
    private Boolean isRBSupplementaryGoodsQuantity = false;
    private Boolean isKTSGoodsPackaging = false;
    private Boolean isCUPaymentDocument = false;
    private Boolean isFilledPerson = false;
    private Boolean isCUESADCustomsRepresentative = false;
    /**
     * Set once cat_ru:OrganizationName appears inside the declarant. From then on, declarant
     * e-mails go to declarantIdCardEmailList instead of declarantEmailList.
     */
    private Boolean isDeclarantIdCard = false;
    /**
     * Number of catEKTS_cu:SupplementaryQuantity1 elements seen in the current goods item; it is
     * reset when a goods item starts. The values 1, 2 and 3 pick mapGoodsSuppQuantity2, 3 and 4,
     * and setUnits acts only on 1 or 2.
     */
    private Short SupplementaryGoodsQuantityCount = 0;
    /**
     * Number of GoodsDescription elements read directly in the current goods item. The first fills
     * the ware's own description; the second and later each open an FccpWareDescription child.
     */
    private Short GoodsDescriptionCount = 0;
    // Код вида последнего прочитанного предъявленного документа
    private String CurrentModeCode = new String();
    /**
     * Unit codes returned by the tariff query for the current goods item: rows with payment type 2
     * go to dutyUnits and rows with type 3 go to exciseUnits. setUnits uses them to decide which
     * quantity slot each supplementary unit belongs in.
     */
    private HashSet<String> dutyUnits = new HashSet<String>();
    private HashSet<String> exciseUnits = new HashSet<String>();

    /**
     * Target of one mapped element: a property path for Util.set, the Java type the text is
     * converted to (String unless given), and an optional date pattern. endElement stores String
     * values as they are. With a pattern it parses a date; otherwise it converts through Format.b.
     */
    private static class Clazz {

	String id;
	Class clazz = String.class;
	/**
	 * Date pattern for Format.bDate; every entry in the tables that has a pattern uses yyyy-MM-dd.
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
     * Marks a value that is a time of day to be merged into a date already stored under the same
     * id, rather than stored on its own.
     */
    private static class TimeClass extends Clazz {

	TimeClass(String id) {
	    super(id);

	}

	/**
	 * Takes the Calendar built from the time text and overwrites only its year, month and day with
	 * those of the given date, so the hour and minute come from the text. For example, a stored
	 * day with the text 10:30 yields that day at 10:30.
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
     * Engine context, used for classifier lookups through its type factory and for the Hibernate
     * session that the tariff query runs on.
     */
    private Context ctx;

    /**
     * The root is pushed as nodes[0] and stored before any element is read. declarationDate
     * defaults to the current date, and an ExecutionDate element later overwrites it through map
     * or mapFiller.
     */
    public Handler(Context ctx, Instance instance) {

	currentInstance = instance;
	nodes.add(currentInstance);
	currentInstance.store();
	this.ctx = ctx;
	Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
    }

    /**
     * Runs after every element has been handled. For the sender, declarant and recipient, if both
     * the short name and the ID-card FIO are set, the FIO value replaces the name and the FIO is
     * cleared. For the sender, the value is read through currentInstance, which is the root once
     * every pushed child has been popped.
     */
    public void endDocument() throws SAXException {
	if (Util.get(nodes.get(0), "sender.name") != null && Util.get(nodes.get(0), "senderIdCard.FIO") != null) {
	    Util.set(nodes.get(0), Util.get(currentInstance, "senderIdCard.FIO"), "sender.name");
	    Util.set(nodes.get(0), null, "senderIdCard.FIO");
	}
	if (Util.get(nodes.get(0), "declarant.name") != null && Util.get(nodes.get(0), "declarantIdCard.FIO") != null) {
	    Util.set(nodes.get(0), Util.get(nodes.get(0), "declarantIdCard.FIO"), "declarant.name");
	    Util.set(nodes.get(0), null, "declarantIdCard.FIO");
	}
	if (Util.get(nodes.get(0), "recipient.name") != null && Util.get(nodes.get(0), "recipientIdCard.FIO") != null) {
	    Util.set(nodes.get(0), Util.get(nodes.get(0), "recipientIdCard.FIO"), "recipient.name");
	    Util.set(nodes.get(0), null, "recipientIdCard.FIO");
	}
	// Stored again because the name moves above change the root after its last store in
	// endElement.
	nodes.get(0).store();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {

    }

    public void endPrefixMapping(String prefix) throws SAXException {

    }

    /**
     * Works in two phases. First it decides, from the flags as they stood before this element,
     * whether to open a new text buffer. Only after that does it raise flags and push children for
     * this element. A container element such as KTSCUDeclarant is therefore tested against the
     * outer context, not its own.
     */
    public void startElement(String namespaceURI, String localName,
	    String qualifiedName, Attributes atts) throws SAXException {

	// Inside the sender, the checks run in this order of precedence: branch table, then the
	// ID-card address table (Address after OrganizationName), then the plain address table
	// (Address after ShortName), then the main sender table.
	if (isSender) {
	    if (isBranch) {
		if (mapSenderBranch.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isAddress && isOrgName) {
		if (mapSenderIdCardAddress.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isAddress && isShortName) {
		if (mapSenderAddress.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (mapSender.containsKey(qualifiedName)) {
		curBuf = new StringBuffer();
	    }
	} else if (isDeclarant) {
	    if (isBranch) {
		if (mapDeclarantBranch.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isAddress && isOrgName) {
		if (mapDeclarantIdCardAddress.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isAddress && isShortName) {
		if (mapDeclarantAddress.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (mapDeclarant.containsKey(qualifiedName)) {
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
	} else if (isFilledPerson) {
	    if (mapFilledPerson.containsKey(qualifiedName)) {
		curBuf = new StringBuffer();
	    }
	} else if (isCUESADCustomsRepresentative) {
	    if (isContractRepresDecl) {
		if (mapContractRepresDecl.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isCustomsRepresCertificate) {
		if (mapCustomsRepresCertificate.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (mapCustomsRepresentative.containsKey(qualifiedName)) {
		curBuf = new StringBuffer();
	    }
	} else if (isCUCustomsPaymentCalculation) {
	    if (mapCUCustomsPaymentCalculation.containsKey(qualifiedName)) {
		curBuf = new StringBuffer();
	    }
	} else if (isCUMainContractTerms) {
	    if (mapCUMainContractTerms.containsKey(qualifiedName)) {
		curBuf = new StringBuffer();
	    }
	} else if (isCUGoods) {
	    // Inside a goods item, sub-contexts take precedence in this order: group description,
	    // payment, presented document, supplementary quantities by count, packaging, then the RB
	    // quantity. mapCUGoods is consulted only when none of them is active.
	    if (isGoodsGroupDescription) {
		if (mapGoodsGroupDescription.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isCUCustomsPaymentGoods) {
		if (isCUPaymentDocument) {
		    if (mapCUCalculationDetails.containsKey(qualifiedName)) {
			curBuf = new StringBuffer();
		    }
		} else if (mapCUCustomsPayment47.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isCUPresentedDocument) {
		if (mapCUPresentedDocument.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 1) {
		if (mapGoodsSuppQuantity2.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 2) {
		if (mapGoodsSuppQuantity3.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 3) {
		if (mapGoodsSuppQuantity4.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isKTSGoodsPackaging) {
		if (mapKTSGoodsPackaging.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isRBSupplementaryGoodsQuantity) {
		if (mapRBSupplementaryGoodsQuantity.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else {
		// Descriptions inside a group description never reach this branch, because the group
		// branch above is taken first. Example: three direct GoodsDescription elements give count
		// 1, which writes the ware's description, then counts 2 and 3, each of which opens its own
		// child.
		if (qualifiedName.equals("catESAD_cu:GoodsDescription")) {
		    GoodsDescriptionCount = (short) (GoodsDescriptionCount + 1);
		    if (GoodsDescriptionCount > 1) {
			// The collection is read from the ware before currentInstance switches to the new
			// child. The buffer opened below through mapCUGoods then writes description onto the
			// child, not onto the ware.
			Collection<Instance> col = getCollection(currentInstance, "FccpWareDescription");
			currentInstance = Util.getAttributeType(
				currentInstance.getType(), "FccpWareDescription")
				.newInstance();
			nodes.add(currentInstance);
			// After the add, sortIndex is set to the collection size, so children created here get
			// 1, 2, 3 in document order when the collection starts empty. The same numbering is
			// used for every child list below.
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		    }
		}
		if (mapCUGoods.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    }
	} else if (isRecipient) {
	    if (isBranch) {
		if (mapRecipientBranch.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isAddress && isOrgName) {
		if (mapRecipientIdCardAddress.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (isAddress && isShortName) {
		if (mapRecipientAddress.containsKey(qualifiedName)) {
		    curBuf = new StringBuffer();
		}
	    } else if (mapRecipient.containsKey(qualifiedName)) {
		curBuf = new StringBuffer();
	    }
	} else if (map.containsKey(qualifiedName)) {
	    curBuf = new StringBuffer();
	}
	// Flags are raised only after the buffer decision above, so each container start tag is judged
	// by its parent context.
	if (qualifiedName.equals("KTSout_CU:KTSCUDeclarant")) {
	    isDeclarant = true;
	}
	if (qualifiedName.equals("KTSout_CU:KTSCUConsignor")) {
	    isSender = true;
	}
	// Raising isDeclarantIdCard here is what routes later declarant e-mails into the ID-card
	// e-mail list.
	if (qualifiedName.equals("cat_ru:OrganizationName")) {
	    isOrgName = true;
	    if (isDeclarant) {
		isDeclarantIdCard = true;
	    }
	}
	if (qualifiedName.equals("cat_ru:ShortName")) {
	    isShortName = true;
	}
	if (qualifiedName.equals("cat_ru:Address")) {
	    isAddress = true;
	}
	if (qualifiedName.equals("KTSout_CU:BranchDescription")) {
	    isBranch = true;
	}
	if (qualifiedName.equals("catEKTS_cu:KTSGoodsPackaging")) {
	    isKTSGoodsPackaging = true;
	}
	if (qualifiedName.equals("catEKTS_cu:RBSupplementaryGoodsQuantity")) {
	    isRBSupplementaryGoodsQuantity = true;
	}
	if (qualifiedName.equals("KTSout_CU:KTSFillerPerson")) {
	    isFiller = true;
	}
	if (qualifiedName.equals("KTSout_CU:FilledPerson")) {
	    isFilledPerson = true;
	}
	if (qualifiedName.equals("KTSout_CU:CUESADCustomsRepresentative")) {
	    isCUESADCustomsRepresentative = true;
	}
	// Contract and certificate sub-documents are recognised under either the KTSout_CU or the
	// catESAD_cu prefix, but only inside the filler or the customs representative. Elsewhere they
	// raise no flag.
	if ((isFiller || isCUESADCustomsRepresentative)
		&& (qualifiedName.equals("KTSout_CU:ContractRepresDecl") || qualifiedName.equals("catESAD_cu:ContractRepresDecl"))) {
	    isContractRepresDecl = true;
	}
	if ((isFiller || isCUESADCustomsRepresentative)
		&& (qualifiedName.equals("KTSout_CU:CustomsRepresCertificate") || qualifiedName.equals("catESAD_cu:CustomsRepresCertificate"))) {
	    isCustomsRepresCertificate = true;
	}
	// The authorities-document flag is raised inside FilledPerson too, but in both phases
	// FilledPerson reads only mapFilledPerson, which already holds those document fields.
	if ((isFiller || isFilledPerson) && qualifiedName.equals("catESAD_cu:AuthoritesDocument")) {
	    isFillerAuthoritesDocument = true;
	}
	// A filler ContactPhone gets its own FccpFillerPhoneList child. The buffer was already opened
	// above through mapFiller's phone entry, so endElement writes the text onto this child before
	// popping it.
	if (isFiller && qualifiedName.equals("catESAD_cu:ContactPhone")) {
	    Collection<Instance> col = getCollection(currentInstance, "FccpFillerPhoneList");
	    currentInstance = Util.getAttributeType(currentInstance
		    .getType(), "FccpFillerPhoneList").newInstance();
	    nodes.add(currentInstance);
	    col.add(currentInstance);
	    set(Short.class, col.size() + "", "sortIndex");
	    currentInstance.store();
	}
	// Same as the ContactPhone case, for cat_ru:Phone under FilledPerson; mapFilledPerson's phone
	// entry supplies the buffer.
	if (isFilledPerson && qualifiedName.equals("cat_ru:Phone")) {
	    Collection<Instance> col = getCollection(currentInstance, "FccpFillerPhoneList");
	    currentInstance = Util.getAttributeType(currentInstance
		    .getType(), "FccpFillerPhoneList").newInstance();
	    nodes.add(currentInstance);
	    col.add(currentInstance);
	    set(Short.class, col.size() + "", "sortIndex");
	    currentInstance.store();
	}
	// Each declarant e-mail becomes a child holding email, the target given by mapDeclarant. Once
	// the ID-card flag is set, every later e-mail lands in the ID-card list.
	if (isDeclarant && isDeclarantIdCard && qualifiedName.equals("cat_ru:E_mail")) {
	    Collection<Instance> col = getCollection(currentInstance, "declarantIdCardEmailList");
	    currentInstance = Util.getAttributeType(currentInstance
		    .getType(), "declarantIdCardEmailList").newInstance();
	    nodes.add(currentInstance);
	    col.add(currentInstance);
	    set(Short.class, col.size() + "", "sortIndex");
	    currentInstance.store();
	} else if (isDeclarant && qualifiedName.equals("cat_ru:E_mail")) {
	    Collection<Instance> col = getCollection(currentInstance, "declarantEmailList");
	    currentInstance = Util.getAttributeType(currentInstance
		    .getType(), "declarantEmailList").newInstance();
	    nodes.add(currentInstance);
	    col.add(currentInstance);
	    set(Short.class, col.size() + "", "sortIndex");
	    currentInstance.store();
	}
	if (qualifiedName.equals("KTSout_CU:KTSContractTerms")) {
	    isCUMainContractTerms = true;
	}
	// The count goes up only inside a goods item, and the element itself maps to nothing. Its
	// children are read against the table chosen by the new count.
	if (isCUGoods && qualifiedName.equals("catEKTS_cu:SupplementaryQuantity1")) {
	    isSupplementaryGoodsQuantity1 = true;
	    SupplementaryGoodsQuantityCount = (short) (SupplementaryGoodsQuantityCount + 1);
	}
	// Payment entries are created under whatever is current when the element starts, normally the
	// goods item. They are stored again at the end only if they carry featureCode.code.
	if (qualifiedName.equals("KTSout_CU:KTSCustomsPaymentCalculation")) {
	    isCUCustomsPaymentGoods = true;
	    Collection<Instance> col = getCollection(currentInstance, "payments");
	    currentInstance = Util.getAttributeType(currentInstance
		    .getType(), "payments").newInstance();
	    nodes.add(currentInstance);
	    col.add(currentInstance);
	    set(Short.class, col.size() + "", "sortIndex");
	    currentInstance.store();
	}
	// Needs the payment's mode.code to be already read, so PaymentModeCode must come before
	// PaymentDocument in the XML. The detail row hangs off the payment's ware, not off the
	// payment, and sits above the payment on the stack.
	if (isCUCustomsPaymentGoods && qualifiedName.equals("catEKTS_cu:PaymentDocument")) {
	    isCUPaymentDocument = true;
	    Instance ware = (Instance) Util.get(currentInstance, "ware");
	    Collection<Instance> col = getCollection(ware, "calculationDetalis");
	    // Read before currentInstance switches, because afterwards the set calls below write onto
	    // the new detail row. The row gets the payment mode as payment.code and the fixed currency
	    // code 974.
	    String code = (String) Util.get(currentInstance, "mode.code");
	    currentInstance = Util.getAttributeType(ware
		    .getType(), "calculationDetalis").newInstance();
	    nodes.add(currentInstance);
	    col.add(currentInstance);
	    set(Short.class, col.size() + "", "sortIndex");
	    set(code, "payment.code");
	    set("974", "currency.code");
	    currentInstance.store();
	}
	// Resets both per-item counters, then adds a ware to wares. wareIndex starts as the collection
	// size, and a later GoodsSerialNumber element overwrites it through mapCUGoods.
	if (qualifiedName.equals("KTSout_CU:KTSoutGoodsItem")) {
	    isCUGoods = true;
	    SupplementaryGoodsQuantityCount = 0;
	    GoodsDescriptionCount = 0;
	    Collection<Instance> col = getCollection(currentInstance, "wares");
	    currentInstance = Util.getAttributeType(currentInstance
		    .getType(), "wares").newInstance();
	    nodes.add(currentInstance);
	    col.add(currentInstance);
	    set(Short.class, col.size() + "", "wareIndex");
	    currentInstance.store();
	}
	// Group descriptions become FccpWareGroupInformation children of the current instance, the
	// ware when inside a goods item. The raised flag keeps nested GoodsDescription elements out of
	// the description count.
	if (qualifiedName.equals("catESAD_cu:GoodsGroupDescription")) {
	    isGoodsGroupDescription = true;
	    Collection<Instance> col = getCollection(currentInstance, "FccpWareGroupInformation");
	    currentInstance = Util.getAttributeType(currentInstance
		    .getType(), "FccpWareGroupInformation").newInstance();
	    nodes.add(currentInstance);
	    col.add(currentInstance);
	    set(Short.class, col.size() + "", "sortIndex");
	    currentInstance.store();
	}
	// Each presented-documents block becomes a child in documents. Its fields come from
	// mapCUPresentedDocument, and its country codes are filled when it closes.
	if (qualifiedName.equals("KTSout_CU:KTSoutPresentedDocuments")) {
	    isCUPresentedDocument = true;
	    Collection<Instance> col = getCollection(currentInstance, "documents");
	    currentInstance = Util.getAttributeType(currentInstance
		    .getType(), "documents").newInstance();
	    nodes.add(currentInstance);
	    col.add(currentInstance);
	    set(Short.class, col.size() + "", "sortIndex");
	    currentInstance.store();
	}
	// Recalculated payments become recalcPayments children and are read through
	// mapCUCustomsPaymentCalculation. Nothing requires a goods item around them.
	if (qualifiedName.equals("KTSout_CU:KTSoutPaymentsReCalc")) {
	    isCUCustomsPaymentCalculation = true;
	    Collection<Instance> col = getCollection(currentInstance, "recalcPayments");
	    currentInstance = Util.getAttributeType(currentInstance
		    .getType(), "recalcPayments").newInstance();
	    nodes.add(currentInstance);
	    col.add(currentInstance);
	    set(Short.class, col.size() + "", "sortIndex");
	    currentInstance.store();
	}
	// In startElement, the recipient context is tested only after the goods context. In
	// endElement, its table is chosen after the goods tables and so overrides them.
	if (qualifiedName.equals("KTSout_CU:KTSCUConsignee")) {
	    isRecipient = true;
	}
    }
    /**
     * Main sender fields. OrganizationName goes to senderIdCard.FIO and ShortName to sender.name;
     * endDocument replaces the name with the FIO when both are present.
     */
    private static Map<String, Clazz> mapSender;
    static {
	mapSender = new HashMap<String, Clazz>();
	mapSender.put("cat_ru:OrganizationName", new Clazz("senderIdCard.FIO"));
	mapSender.put("cat_ru:ShortName", new Clazz("sender.name"));
	mapSender.put("cat_ru:OrganizationLanguage", new Clazz("senderOrgLanguageCode.alpha2"));
	mapSender.put("cat_ru:UNP", new Clazz("sender.code"));
	mapSender.put("cat_ru:IdentityCardCode", new Clazz("senderIdentityCard.code"));
	mapSender.put("cat_ru:IdentityCardNumber", new Clazz("senderIdCard.number"));
	mapSender.put("cat_ru:RBIdentificationNumber", new Clazz("senderIdCard.numberRB"));
	mapSender.put("cat_ru:IdentityCardDate", new Clazz("senderIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
    }
    /**
     * Address fields used when an Address follows the sender's ShortName. CountryCode fills
     * alpha2, and the digit code is derived when the root element closes.
     */
    private static Map<String, Clazz> mapSenderAddress;
    static {
	mapSenderAddress = new HashMap<String, Clazz>();
	mapSenderAddress.put("cat_ru:PostalCode", new Clazz("sender.postalCode"));
	mapSenderAddress.put("cat_ru:Region", new Clazz("sender.region"));
	mapSenderAddress.put("cat_ru:City", new Clazz("sender.city"));
	mapSenderAddress.put("cat_ru:StreetHouse", new Clazz("sender.streetHouse"));
	mapSenderAddress.put("cat_ru:CountryCode", new Clazz("senderOrgRegCountryCode.alpha2"));
	mapSenderAddress.put("cat_ru:CounryName", new Clazz("senderOrgRegCountryCode.short"));
    }
    /**
     * Address fields used when an Address follows the sender's OrganizationName; they go to the
     * ID-card properties instead of the organisation ones.
     */
    private static Map<String, Clazz> mapSenderIdCardAddress;
    static {
	mapSenderIdCardAddress = new HashMap<String, Clazz>();
	mapSenderIdCardAddress.put("cat_ru:PostalCode", new Clazz("senderIdCard.postalCode"));
	mapSenderIdCardAddress.put("cat_ru:Region", new Clazz("senderIdCard.region"));
	mapSenderIdCardAddress.put("cat_ru:City", new Clazz("senderIdCard.city"));
	mapSenderIdCardAddress.put("cat_ru:StreetHouse", new Clazz("senderIdCard.streetHouse"));
	mapSenderIdCardAddress.put("cat_ru:CountryCode", new Clazz("senderIdCardRegCountry.alpha2"));
	mapSenderIdCardAddress.put("cat_ru:CounryName", new Clazz("senderIdCardRegCountry.short"));
    }
    /**
     * Fields read inside KTSout_CU:BranchDescription of the sender.
     */
    private static Map<String, Clazz> mapSenderBranch;
    static {
	mapSenderBranch = new HashMap<String, Clazz>();
	mapSenderBranch.put("cat_ru:OrganizationName", new Clazz("senderBranch.name"));
	mapSenderBranch.put("cat_ru:PostalCode", new Clazz("senderBranch.postalCode"));
	mapSenderBranch.put("cat_ru:CountryCode", new Clazz("senderOrgBranchCountry.alpha2"));
	mapSenderBranch.put("cat_ru:CounryName", new Clazz("senderOrgBranchCountry.short"));
	mapSenderBranch.put("cat_ru:Region", new Clazz("senderBranch.region"));
	mapSenderBranch.put("cat_ru:City", new Clazz("senderBranch.city"));
	mapSenderBranch.put("cat_ru:StreetHouse", new Clazz("senderBranch.streetHouse"));
	mapSenderBranch.put("cat_ru:UNP", new Clazz("senderBranch.code"));
    }
    /**
     * Recipient counterpart of mapSender, with the same element names and the same FIO and name
     * pairing resolved in endDocument.
     */
    private static Map<String, Clazz> mapRecipient;
    static {
	mapRecipient = new HashMap<String, Clazz>();
	mapRecipient.put("cat_ru:OrganizationName", new Clazz("recipientIdCard.FIO"));
	mapRecipient.put("cat_ru:ShortName", new Clazz("recipient.name"));
	mapRecipient.put("cat_ru:OrganizationLanguage", new Clazz("recipientOrgLanguageCode.alpha2"));
	mapRecipient.put("cat_ru:UNP", new Clazz("recipient.code"));
	mapRecipient.put("cat_ru:IdentityCardCode", new Clazz("recipientIdentityCard.code"));
	mapRecipient.put("cat_ru:IdentityCardNumber", new Clazz("recipientIdCard.number"));
	mapRecipient.put("cat_ru:RBIdentificationNumber", new Clazz("recipientIdCard.numberRB"));
	mapRecipient.put("cat_ru:IdentityCardDate", new Clazz("recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
    }
    private static Map<String, Clazz> mapRecipientAddress;
    static {
	mapRecipientAddress = new HashMap<String, Clazz>();
	mapRecipientAddress.put("cat_ru:PostalCode", new Clazz("recipient.postalCode"));
	mapRecipientAddress.put("cat_ru:Region", new Clazz("recipient.region"));
	mapRecipientAddress.put("cat_ru:City", new Clazz("recipient.city"));
	mapRecipientAddress.put("cat_ru:StreetHouse", new Clazz("recipient.streetHouse"));
	mapRecipientAddress.put("cat_ru:CountryCode", new Clazz("recipientOrgRegCountryCode.alpha2"));
	mapRecipientAddress.put("cat_ru:CounryName", new Clazz("recipientOrgRegCountryCode.short"));
    }
    private static Map<String, Clazz> mapRecipientIdCardAddress;
    static {
	mapRecipientIdCardAddress = new HashMap<String, Clazz>();
	mapRecipientIdCardAddress.put("cat_ru:PostalCode", new Clazz("recipientIdCard.postalCode"));
	mapRecipientIdCardAddress.put("cat_ru:Region", new Clazz("recipientIdCard.region"));
	mapRecipientIdCardAddress.put("cat_ru:City", new Clazz("recipientIdCard.city"));
	mapRecipientIdCardAddress.put("cat_ru:StreetHouse", new Clazz("recipientIdCard.streetHouse"));
	mapRecipientIdCardAddress.put("cat_ru:CountryCode", new Clazz("recipientIdCardRegCountry.alpha2"));
	mapRecipientIdCardAddress.put("cat_ru:CounryName", new Clazz("recipientIdCardRegCountry.short"));
    }
    private static Map<String, Clazz> mapRecipientBranch;
    static {
	mapRecipientBranch = new HashMap<String, Clazz>();
	mapRecipientBranch.put("cat_ru:OrganizationName", new Clazz("recipientBranch.name"));
	mapRecipientBranch.put("cat_ru:PostalCode", new Clazz("recipientBranch.postalCode"));
	mapRecipientBranch.put("cat_ru:CountryCode", new Clazz("recipientOrgBranchCountry.alpha2"));
	mapRecipientBranch.put("cat_ru:CounryName", new Clazz("recipientOrgBranchCountry.short"));
	mapRecipientBranch.put("cat_ru:Region", new Clazz("recipientBranch.region"));
	mapRecipientBranch.put("cat_ru:City", new Clazz("recipientBranch.city"));
	mapRecipientBranch.put("cat_ru:StreetHouse", new Clazz("recipientBranch.streetHouse"));
	mapRecipientBranch.put("cat_ru:UNP", new Clazz("recipientBranch.code"));
    }
    /**
     * Declarant counterpart of mapSender, plus cat_ru:E_mail. Its value lands on the e-mail child
     * that startElement pushes, not on the root.
     */
    private static Map<String, Clazz> mapDeclarant;
    static {
	mapDeclarant = new HashMap<String, Clazz>();
	mapDeclarant.put("cat_ru:OrganizationName", new Clazz("declarantIdCard.FIO"));
	mapDeclarant.put("cat_ru:ShortName", new Clazz("declarant.name"));
	mapDeclarant.put("cat_ru:OrganizationLanguage", new Clazz("declarantOrgLanguageCode.alpha2"));
	mapDeclarant.put("cat_ru:UNP", new Clazz("declarant.code"));
	mapDeclarant.put("cat_ru:IdentityCardCode", new Clazz("declarantIdentityCard.code"));
	mapDeclarant.put("cat_ru:IdentityCardNumber", new Clazz("declarantIdCard.number"));
	mapDeclarant.put("cat_ru:RBIdentificationNumber", new Clazz("declarantIdCard.numberRB"));
	mapDeclarant.put("cat_ru:IdentityCardDate", new Clazz("declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
	mapDeclarant.put("cat_ru:E_mail", new Clazz("email"));
    }
    private static Map<String, Clazz> mapDeclarantAddress;
    static {
	mapDeclarantAddress = new HashMap<String, Clazz>();
	mapDeclarantAddress.put("cat_ru:PostalCode", new Clazz("declarant.postalCode"));
	mapDeclarantAddress.put("cat_ru:Region", new Clazz("declarant.region"));
	mapDeclarantAddress.put("cat_ru:City", new Clazz("declarant.city"));
	mapDeclarantAddress.put("cat_ru:StreetHouse", new Clazz("declarant.streetHouse"));
	mapDeclarantAddress.put("cat_ru:CountryCode", new Clazz("declarantOrgRegCountryCode.alpha2"));
	mapDeclarantAddress.put("cat_ru:CounryName", new Clazz("declarantOrgRegCountryCode.short"));
    }
    private static Map<String, Clazz> mapDeclarantIdCardAddress;
    static {
	mapDeclarantIdCardAddress = new HashMap<String, Clazz>();
	mapDeclarantIdCardAddress.put("cat_ru:PostalCode", new Clazz("declarantIdCard.postalCode"));
	mapDeclarantIdCardAddress.put("cat_ru:Region", new Clazz("declarantIdCard.region"));
	mapDeclarantIdCardAddress.put("cat_ru:City", new Clazz("declarantIdCard.city"));
	mapDeclarantIdCardAddress.put("cat_ru:StreetHouse", new Clazz("declarantIdCard.streetHouse"));
	mapDeclarantIdCardAddress.put("cat_ru:CountryCode", new Clazz("declarantIdCardRegCountry.alpha2"));
	mapDeclarantIdCardAddress.put("cat_ru:CounryName", new Clazz("declarantIdCardRegCountry.short"));
    }
    private static Map<String, Clazz> mapDeclarantBranch;
    static {
	mapDeclarantBranch = new HashMap<String, Clazz>();
	mapDeclarantBranch.put("cat_ru:OrganizationName", new Clazz("declarantBranch.name"));
	mapDeclarantBranch.put("cat_ru:CountryCode", new Clazz("declarantOrgBranchCountry.alpha2"));
	mapDeclarantBranch.put("cat_ru:CounryName", new Clazz("declarantOrgBranchCountry.short"));
	mapDeclarantBranch.put("cat_ru:PostalCode", new Clazz("declarantBranch.postalCode"));
	mapDeclarantBranch.put("cat_ru:Region", new Clazz("declarantBranch.region"));
	mapDeclarantBranch.put("cat_ru:City", new Clazz("declarantBranch.city"));
	mapDeclarantBranch.put("cat_ru:StreetHouse", new Clazz("declarantBranch.streetHouse"));
	mapDeclarantBranch.put("cat_ru:UNP", new Clazz("declarantBranch.code"));
    }
    /**
     * Filler person fields. RegNumberDoc and ExecutionDate repeat entries of the root table, so
     * inside the filler they are still written, to the same root properties.
     */
    private static Map<String, Clazz> mapFiller;
    static {
	mapFiller = new HashMap<String, Clazz>();
	mapFiller.put("cat_ru:PersonSurname", new Clazz("filler.surname"));
	mapFiller.put("cat_ru:PersonName", new Clazz("filler.name"));
	mapFiller.put("cat_ru:PersonMiddleName", new Clazz("filler.middleName"));
	mapFiller.put("cat_ru:PersonPost", new Clazz("filler.position"));
	mapFiller.put("cat_ru:IdentityCardCode", new Clazz("fillerIdentityCard.code"));
	mapFiller.put("cat_ru:IdentityCardNumber", new Clazz("filler.number"));
	mapFiller.put("cat_ru:IdentityCardDate", new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
	mapFiller.put("KTSout_CU:RegNumberDoc", new Clazz("outNumber"));
	mapFiller.put("KTSout_CU:ExecutionDate", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
	mapFiller.put("catESAD_cu:ContactPhone", new Clazz("phone"));
	mapFiller.put("KTSout_CU:QualificationCertificate", new Clazz("filler.certificateNumber"));
    }
    /**
     * Authorities document of the filler; the validity end date comes from
     * ComplationAuthorityDate.
     */
    private static Map<String, Clazz> mapFillerAuthoritesDocument;
    static {
	mapFillerAuthoritesDocument = new HashMap<String, Clazz>();
	mapFillerAuthoritesDocument.put("cat_ru:PrDocumentNumber", new Clazz("filler.prDocNumber"));
	mapFillerAuthoritesDocument.put("cat_ru:PrDocumentDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
	mapFillerAuthoritesDocument.put("cat_ru:ComplationAuthorityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
    }
    /**
     * Only the certificate number is read here. Other elements inside the certificate find no
     * entry and are not written unless the root table knows them.
     */
    private static Map<String, Clazz> mapCustomsRepresCertificate;
    static {
	mapCustomsRepresCertificate = new HashMap<String, Clazz>();
	mapCustomsRepresCertificate.put("cat_ru:PrDocumentNumber", new Clazz("outDocNumber.licenseNumber"));
    }
    /**
     * The contract document number and date are stored as declarantSubCode and declarantSubDate.
     */
    private static Map<String, Clazz> mapContractRepresDecl;
    static {
	mapContractRepresDecl = new HashMap<String, Clazz>();
	mapContractRepresDecl.put("cat_ru:PrDocumentNumber", new Clazz("declarantSubCode"));
	mapContractRepresDecl.put("cat_ru:PrDocumentDate", new Clazz("declarantSubDate", Date.class, "yyyy-MM-dd"));
    }
    /**
     * Fields of the customs representative outside its contract and certificate sub-documents;
     * only UNP is mapped.
     */
    private static Map<String, Clazz> mapCustomsRepresentative;
    static {
	mapCustomsRepresentative = new HashMap<String, Clazz>();
	mapCustomsRepresentative.put("cat_ru:UNP", new Clazz("outDocNumber.uniqueCode"));
    }
    /**
     * FilledPerson in one table, including phone and authorities document fields. The
     * authorities-document flag is therefore never needed for it.
     */
    private static Map<String, Clazz> mapFilledPerson;
    static {
	mapFilledPerson = new HashMap<String, Clazz>();
	mapFilledPerson.put("cat_ru:PersonSurname", new Clazz("filler.surname"));
	mapFilledPerson.put("cat_ru:PersonName", new Clazz("filler.name"));
	mapFilledPerson.put("cat_ru:PersonMiddleName", new Clazz("filler.middleName"));
	mapFilledPerson.put("cat_ru:PersonPost", new Clazz("filler.position"));
	mapFilledPerson.put("cat_ru:IdentityCardCode", new Clazz("fillerIdentityCard.code"));
	mapFilledPerson.put("cat_ru:IdentityCardNumber", new Clazz("filler.number"));
	mapFilledPerson.put("cat_ru:IdentityCardDate", new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));
	mapFilledPerson.put("catESAD_cu:QualificationCertificate", new Clazz("filler.certificateNumber"));
	mapFilledPerson.put("cat_ru:Phone", new Clazz("phone"));
	mapFilledPerson.put("cat_ru:PrDocumentNumber", new Clazz("filler.prDocNumber"));
	mapFilledPerson.put("cat_ru:PrDocumentDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));
	mapFilledPerson.put("cat_ru:ComplationAuthorityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));
    }
    /**
     * Contract terms on the root. currency.alpha3 read here is turned into currency.code when the
     * root element closes.
     */
    private static Map<String, Clazz> mapCUMainContractTerms;
    static {
	mapCUMainContractTerms = new HashMap<String, Clazz>();
	mapCUMainContractTerms.put("catESAD_cu:ContractCurrencyCode", new Clazz("currency.alpha3"));
	mapCUMainContractTerms.put("catESAD_cu:CurrencyQuantity", new Clazz("currencyRatio", Short.class));
	mapCUMainContractTerms.put("catESAD_cu:ContractCurrencyRate", new Clazz("currencyExchange.currency", Double.class));
	mapCUMainContractTerms.put("catESAD_cu:TotalInvoiceAmount", new Clazz("totalCost", Double.class));
	mapCUMainContractTerms.put("catEKTS_cu:DealFeatureCode", new Clazz("dealCalculation.code"));
	mapCUMainContractTerms.put("catEKTS_cu:DealNatureCode", new Clazz("dealOperation.code"));
	mapCUMainContractTerms.put("cat_ru:DeliveryPlace", new Clazz("ConditionDeliveryLocation"));
	mapCUMainContractTerms.put("cat_ru:DeliveryTermsStringCode", new Clazz("conditionDelivery.en"));
	mapCUMainContractTerms.put("cat_ru:TransferPlace", new Clazz("TransferLocation"));
    }
    /**
     * Payment fields written onto the current payments child. mode.code read here is copied into
     * each calculation-detail row created afterwards.
     */
    private static Map<String, Clazz> mapCUCustomsPayment47;
    static {
	mapCUCustomsPayment47 = new HashMap<String, Clazz>();
	mapCUCustomsPayment47.put("catESAD_cu:PaymentModeCode", new Clazz("mode.code"));
	mapCUCustomsPayment47.put("catESAD_cu:PaymentAmount", new Clazz("paymentSum", Double.class));
	mapCUCustomsPayment47.put("catESAD_cu:PaymentCode", new Clazz("featureCode.code"));
	mapCUCustomsPayment47.put("catEKTS_cu:PrecedingPaymentAmount", new Clazz("beforeSum", Double.class));
    }
    /**
     * Fields of a PaymentDocument, written onto the calculationDetalis row that startElement
     * created under the ware.
     */
    private static Map<String, Clazz> mapCUCalculationDetails;
    static {
	mapCUCalculationDetails = new HashMap<String, Clazz>();
	mapCUCalculationDetails.put("cat_ru:PrDocumentNumber", new Clazz("numberDoc"));
	mapCUCalculationDetails.put("cat_ru:PrDocumentDate", new Clazz("docDate", Date.class, "yyyy-MM-dd"));
	mapCUCalculationDetails.put("catEKTS_cu:PaymentAmount", new Clazz("sum", Double.class));
	mapCUCalculationDetails.put("catEKTS_cu:PaymentWayCode", new Clazz("mode.code"));
	mapCUCalculationDetails.put("cat_ru:UNP", new Clazz("unp.code"));
	mapCUCalculationDetails.put("cat_ru:RBIdentificationNumber", new Clazz("idNumberFL"));
    }
    /**
     * Direct fields of a goods item, written onto the ware or, for later descriptions, onto the
     * FccpWareDescription child. country.alpha2 and unitAdd.code get their code and short name
     * filled at the end of the item.
     */
    private static Map<String, Clazz> mapCUGoods;
    static {
	mapCUGoods = new HashMap<String, Clazz>();
	mapCUGoods.put("catESAD_cu:GoodsNumeric", new Clazz("cargoWareIndex", Short.class));
	mapCUGoods.put("catESAD_cu:GoodFeatures", new Clazz("wareFeatures"));
	mapCUGoods.put("catESAD_cu:GoodsDescription", new Clazz("description"));
	mapCUGoods.put("catESAD_cu:GrossWeightQuantity", new Clazz("grossWeight", Double.class));
	mapCUGoods.put("catESAD_cu:NetWeightQuantity", new Clazz("netWeight", Double.class));
	mapCUGoods.put("catESAD_cu:NetWeightQuantity2", new Clazz("netWeightNoPack", Double.class));
	mapCUGoods.put("catESAD_cu:InvoicedCost", new Clazz("invoiceCost", Double.class));
	mapCUGoods.put("catESAD_cu:CustomsCost", new Clazz("customCost", Double.class));
	mapCUGoods.put("catESAD_cu:StatisticalCost", new Clazz("statisticCost", Double.class));
	mapCUGoods.put("catESAD_cu:GoodsTNVEDCode", new Clazz("nomenclature.code"));
	mapCUGoods.put("catESAD_cu:AdditionalSign", new Clazz("additionalSign"));
	mapCUGoods.put("catESAD_cu:IntellectPropertySign", new Clazz("intellectPropertySign"));
	mapCUGoods.put("catESAD_cu:OriginCountryCode", new Clazz("country.alpha2"));
	mapCUGoods.put("catESAD_cu:OriginCountryName", new Clazz("country.short"));
	mapCUGoods.put("catESAD_cu:CustomsCostCorrectMethod", new Clazz("costMethod.code"));
	mapCUGoods.put("catESAD_cu:DeliveryTime", new Clazz("DeliveryDate", Date.class, "yyyy-MM-dd"));
	mapCUGoods.put("catESAD_cu:DeliveryTimeEND", new Clazz("DeliveryDateEND", Date.class, "yyyy-MM-dd"));
	mapCUGoods.put("catESAD_cu:OilField", new Clazz("OilField"));
	mapCUGoods.put("cat_ru:DeliveryPlace", new Clazz("deliveryPlace"));
	mapCUGoods.put("cat_ru:DeliveryTermsStringCode", new Clazz("deliveryTerms.code"));
	mapCUGoods.put("cat_ru:TransferPlace", new Clazz("TransferPlace"));
	mapCUGoods.put("catESAD_cu:CustomsTax", new Clazz("privilege1.code"));
	mapCUGoods.put("catESAD_cu:CustomsDuty", new Clazz("privilege2.code"));
	mapCUGoods.put("catESAD_cu:Excise", new Clazz("privilege3.code"));
	mapCUGoods.put("catESAD_cu:Rate", new Clazz("privilege4.code"));
	// Overwrites the wareIndex that was set from the collection size when the item started.
	mapCUGoods.put("catEKTS_cu:GoodsSerialNumber", new Clazz("wareIndex", Short.class));

	mapCUGoods.put("catEKTS_cu:Adjustment1TypeCode", new Clazz("correction.code"));
	mapCUGoods.put("catEKTS_cu:Adjustment3TypeCode", new Clazz("correctionFinal.code"));
	mapCUGoods.put("catEKTS_cu:PreviousCustomsCost", new Clazz("correctCustomCost", Double.class));
	mapCUGoods.put("catEKTS_cu:TotalCorrectedCost", new Clazz("TotalCorrectedCost", Double.class));
	mapCUGoods.put("catEKTS_cu:BasisCalculating", new Clazz("correctionReason1.code"));
	mapCUGoods.put("catEKTS_cu:AddAccrual", new Clazz("correctionReason2.code"));
	mapCUGoods.put("catEKTS_cu:Cost", new Clazz("correctionReason3.code"));
	mapCUGoods.put("catEKTS_cu:BasisCompilationKTS", new Clazz("correctionReason4.code"));

	mapCUGoods.put("cat_ru:GoodsQuantity", new Clazz("unitAmount", Double.class));
	mapCUGoods.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitAdd.short"));
	mapCUGoods.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitAdd.code"));
	mapCUGoods.put("catESAD_cu:MainCustomsModeCode", new Clazz("MainCustomsModeCode.code"));
	mapCUGoods.put("catESAD_cu:PrecedingCustomsModeCode", new Clazz("PrecedingCustomsModeCode.code"));
	mapCUGoods.put("catESAD_cu:GoodsTransferFeature", new Clazz("WareTransferFeature.code"));
    }
    private static Map<String, Clazz> mapKTSGoodsPackaging;
    static {
	mapKTSGoodsPackaging = new HashMap<String, Clazz>();
	mapKTSGoodsPackaging.put("catESAD_cu:PakageQuantity", new Clazz("pakageQuantity", Integer.class));
	mapKTSGoodsPackaging.put("catESAD_cu:RBCargoKind", new Clazz("rBCargoKind"));
    }
    /**
     * Quantity and unit of the first SupplementaryQuantity1 in an item; setUnits may move them to
     * another slot.
     */
    private static Map<String, Clazz> mapGoodsSuppQuantity2;
    static {
	mapGoodsSuppQuantity2 = new HashMap<String, Clazz>();
	mapGoodsSuppQuantity2.put("cat_ru:GoodsQuantity", new Clazz("quantity", Double.class));
	mapGoodsSuppQuantity2.put("cat_ru:MeasureUnitQualifierName", new Clazz("unit.short"));
	mapGoodsSuppQuantity2.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unit.code"));
    }
    /**
     * Second SupplementaryQuantity1, read into the excise slot before setUnits redistributes it.
     */
    private static Map<String, Clazz> mapGoodsSuppQuantity3;
    static {
	mapGoodsSuppQuantity3 = new HashMap<String, Clazz>();
	mapGoodsSuppQuantity3.put("cat_ru:GoodsQuantity", new Clazz("exciseQuantity", Double.class));
	mapGoodsSuppQuantity3.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitExcise.short"));
	mapGoodsSuppQuantity3.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitExcise.code"));
    }
    /**
     * Third SupplementaryQuantity1. With three quantities setUnits returns early, so these stay as
     * read.
     */
    private static Map<String, Clazz> mapGoodsSuppQuantity4;
    static {
	mapGoodsSuppQuantity4 = new HashMap<String, Clazz>();
	mapGoodsSuppQuantity4.put("cat_ru:GoodsQuantity", new Clazz("dueQuantity", Double.class));
	mapGoodsSuppQuantity4.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitDue.short"));
	mapGoodsSuppQuantity4.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitDue.code"));
    }
    /**
     * Quantity read inside catEKTS_cu:RBSupplementaryGoodsQuantity; setUnits does not touch it.
     */
    private static Map<String, Clazz> mapRBSupplementaryGoodsQuantity;
    static {
	mapRBSupplementaryGoodsQuantity = new HashMap<String, Clazz>();
	mapRBSupplementaryGoodsQuantity.put("cat_ru:GoodsQuantity", new Clazz("STZQuantity", Double.class));
	mapRBSupplementaryGoodsQuantity.put("cat_ru:MeasureUnitQualifierName", new Clazz("unitSTZ.short"));
	mapRBSupplementaryGoodsQuantity.put("cat_ru:MeasureUnitQualifierCode", new Clazz("unitSTZ.code"));
    }
    /**
     * Fields of one group-description child; the quantity and unit go to its own goodsQuantity and
     * MeasureUnitQualifierName properties.
     */
    private static Map<String, Clazz> mapGoodsGroupDescription;
    static {
	mapGoodsGroupDescription = new HashMap<String, Clazz>();
	mapGoodsGroupDescription.put("catESAD_cu:GoodsDescription", new Clazz("description"));
	mapGoodsGroupDescription.put("catESAD_cu:Manufacturer", new Clazz("manufacturer"));
	mapGoodsGroupDescription.put("catESAD_cu:TradeMark", new Clazz("tradeMark"));
	mapGoodsGroupDescription.put("catESAD_cu:GoodsMark", new Clazz("goodsMark"));
	mapGoodsGroupDescription.put("catESAD_cu:GoodsModel", new Clazz("goodsModel"));
	mapGoodsGroupDescription.put("catESAD_cu:GoodsMarking", new Clazz("goodsMarking"));
	mapGoodsGroupDescription.put("catESAD_cu:GoodsStandard", new Clazz("goodsStandard"));
	mapGoodsGroupDescription.put("catESAD_cu:GoodsSort", new Clazz("goodsSort"));
	mapGoodsGroupDescription.put("catESAD_cu:DateIssue", new Clazz("dateIssue", Date.class, "yyyy-MM-dd"));
	mapGoodsGroupDescription.put("catESAD_cu:SerialNumber", new Clazz("serialNumber"));
	mapGoodsGroupDescription.put("cat_ru:GoodsQuantity", new Clazz("goodsQuantity", Double.class));
	mapGoodsGroupDescription.put("cat_ru:MeasureUnitQualifierName", new Clazz("MeasureUnitQualifierName.short"));
	mapGoodsGroupDescription.put("cat_ru:MeasureUnitQualifierCode", new Clazz("MeasureUnitQualifierName.code"));
    }
    /**
     * Fields of one presented-documents child. PresentedDocumentModeCode is also copied to
     * CurrentModeCode, and PreferenciiDocID is split into three properties in endElement.
     */
    private static Map<String, Clazz> mapCUPresentedDocument;
    static {
	mapCUPresentedDocument = new HashMap<String, Clazz>();
	mapCUPresentedDocument.put("cat_ru:PrDocumentNumber", new Clazz("prDocumentNumber"));
	mapCUPresentedDocument.put("cat_ru:PrDocumentDate", new Clazz("prDocumentDate", Date.class, "yyyy-MM-dd"));
	mapCUPresentedDocument.put("catESAD_cu:CustomsCode", new Clazz("customsCode"));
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
	mapCUPresentedDocument.put("KTSout_CU:RegNumberDocument", new Clazz("custDocRegNumber"));
	mapCUPresentedDocument.put("catESAD_cu:AppNumber", new Clazz("appNumber", Integer.class));
	mapCUPresentedDocument.put("catESAD_cu:GoodsNumericLic", new Clazz("goodsNumericLic", Integer.class));
	mapCUPresentedDocument.put("catESAD_cu:PreferenciiCountryCode", new Clazz("prefCountryCode.alpha2"));
	mapCUPresentedDocument.put("catESAD_cu:PreferenciiDocID", new Clazz("prefDocId"));
	mapCUPresentedDocument.put("catESAD_cu:ProcessingGoodsCost", new Clazz("processingGoodsCost", Double.class));
    }
    /**
     * Fields of one recalcPayments child. The currency code is stored directly as code, without a
     * classifier lookup.
     */
    private static Map<String, Clazz> mapCUCustomsPaymentCalculation;
    static {
	mapCUCustomsPaymentCalculation = new HashMap<String, Clazz>();
	mapCUCustomsPaymentCalculation.put("catEKTS_cu:PaymentModeCode", new Clazz("mode.code"));
	mapCUCustomsPaymentCalculation.put("catEKTS_cu:PaymentAmount", new Clazz("paymentSum", Double.class));
	mapCUCustomsPaymentCalculation.put("catEKTS_cu:PrecedingPaymentAmount", new Clazz("beforeSum", Double.class));
	mapCUCustomsPaymentCalculation.put("catEKTS_cu:ChangeAmount", new Clazz("changedSum", Double.class));
	mapCUCustomsPaymentCalculation.put("catEKTS_cu:PaymentCurrencyCode", new Clazz("currency.code"));
    }
    /**
     * Root table used when no context matches, and in endElement also as a fallback after the
     * context tables return nothing.
     */
    private static Map<String, Clazz> map;
    static {
	map = new HashMap<String, Clazz>();
	map.put("cat_ru:DocumentID", new Clazz("uniqueKey"));
	map.put("cat_ru:RefDocumentID", new Clazz("refDocumentID"));
	map.put("KTSout_CU:DTDocumentID", new Clazz("regNumber"));
	map.put("KTSout_CU:DeclarationKind", new Clazz("DeclarationKind.code"));
	map.put("catEKTS_cu:TotalCustomsAmount", new Clazz("customCost", Double.class));
	map.put("catEKTS_cu:TotalGoodsNumber", new Clazz("wareAmount", Short.class));
	map.put("KTSout_CU:RegNumberDoc", new Clazz("outNumber"));
	map.put("KTSout_CU:ExecutionDate", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));
    }

    /**
     * Flags for a closing container are cleared first, so its own end tag is looked up in the
     * outer context. Next a table is chosen and the buffered text is written. Finished children
     * are stored and popped only after that, so a value in a child's own closing element still
     * lands on the child.
     */
    public void endElement(String namespaceURI, String localName,
	    String qualifiedName) throws SAXException {
	Clazz clazz = null;

	if (qualifiedName.equals("KTSout_CU:KTSCUConsignor")) {
	    isSender = false;
	}
	// This block runs three times in endElement. When both name flags are set, the first run
	// clears isOrgName and a later run clears isShortName.
	if (qualifiedName.equals("cat_ru:Address")) {
	    isAddress = false;
	    if (isOrgName) {
		isOrgName = false;
	    } else if (isShortName) {
		isShortName = false;
	    }
	}
	if (qualifiedName.equals("KTSout_CU:KTSCUDeclarant")) {
	    isDeclarant = false;
	}
	if (qualifiedName.equals("cat_ru:Address")) {
	    isAddress = false;
	    if (isOrgName) {
		isOrgName = false;
	    } else if (isShortName) {
		isShortName = false;
	    }
	}
	if (qualifiedName.equals("KTSout_CU:BranchDescription")) {
	    isBranch = false;
	}
	if (qualifiedName.equals("KTSout_CU:KTSFillerPerson")) {
	    isFiller = false;
	}
	if (qualifiedName.equals("KTSout_CU:FilledPerson")) {
	    isFilledPerson = false;
	}
	if (qualifiedName.equals("KTSout_CU:CUESADCustomsRepresentative")) {
	    isCUESADCustomsRepresentative = false;
	}
	// Tested after isFiller and isCUESADCustomsRepresentative may already have been cleared above.
	// Closing the parent does not clear these sub-flags; only their own end tags inside the parent
	// do.
	if ((isFiller || isCUESADCustomsRepresentative)
		&& (qualifiedName.equals("KTSout_CU:ContractRepresDecl") || qualifiedName.equals("catESAD_cu:ContractRepresDecl"))) {
	    isContractRepresDecl = false;
	}
	if ((isFiller || isCUESADCustomsRepresentative)
		&& (qualifiedName.equals("KTSout_CU:CustomsRepresCertificate") || qualifiedName.equals("catESAD_cu:CustomsRepresCertificate"))) {
	    isCustomsRepresCertificate = false;
	}
	if ((isFiller || isFilledPerson) && qualifiedName.equals("catESAD_cu:AuthoritesDocument")) {
	    isFillerAuthoritesDocument = false;
	}
	if (qualifiedName.equals("KTSout_CU:KTSContractTerms")) {
	    isCUMainContractTerms = false;
	}
	if (qualifiedName.equals("catESAD_cu:GoodsGroupDescription")) {
	    isGoodsGroupDescription = false;
	}
	// The recalc child is stored and popped before the lookup below. Its end tag has no table
	// entry in any case.
	if (qualifiedName.equals("KTSout_CU:KTSoutPaymentsReCalc")) {
	    isCUCustomsPaymentCalculation = false;
	    curBuf = null;
	    currentInstance.store();
	    removeLast();
	}
	if (qualifiedName.equals("catEKTS_cu:RBSupplementaryGoodsQuantity")) {
	    isRBSupplementaryGoodsQuantity = false;
	}
	// Digit country codes are filled on the document child while it is still current, then it is
	// stored and popped.
	if (qualifiedName.equals("KTSout_CU:KTSoutPresentedDocuments")) {
	    isCUPresentedDocument = false;
	    curBuf = null;
	    setCountryDigitCode("countryCode");
	    setCountryDigitCode("prefCountryCode");
	    currentInstance.store();
	    removeLast();
	}
	// Only the flag is cleared here; the ware's final processing runs further down for the same
	// end tag, after the table lookup.
	if (qualifiedName.equals("KTSout_CU:KTSoutGoodsItem")) {
	    isCUGoods = false;
	}
	// Only the flag is cleared; the count keeps its value until the next goods item starts, so
	// setUnits can read it.
	if (isCUGoods && qualifiedName.equals("catEKTS_cu:SupplementaryQuantity1")) {
	    isSupplementaryGoodsQuantity1 = false;
	}
	if (qualifiedName.equals("catEKTS_cu:KTSGoodsPackaging")) {
	    isKTSGoodsPackaging = false;
	}
	// For a party, the branch or main table is chosen first, then an address table replaces it
	// whenever isAddress is set together with a name flag.
	if (isSender) {
	    if (isBranch) {
		clazz = mapSenderBranch.get(qualifiedName);
	    } else {
		clazz = mapSender.get(qualifiedName);
	    }
	    if (isAddress && isShortName) {
		clazz = mapSenderAddress.get(qualifiedName);
	    } else if (isAddress && isOrgName) {
		clazz = mapSenderIdCardAddress.get(qualifiedName);
	    }
	}
	if (isDeclarant) {
	    if (isBranch) {
		clazz = mapDeclarantBranch.get(qualifiedName);
	    } else {
		clazz = mapDeclarant.get(qualifiedName);
	    }
	    if (isAddress && isShortName) {
		clazz = mapDeclarantAddress.get(qualifiedName);
	    } else if (isAddress && isOrgName) {
		clazz = mapDeclarantIdCardAddress.get(qualifiedName);
	    }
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
	if (isFilledPerson) {
	    clazz = mapFilledPerson.get(qualifiedName);
	}
	if (isCUESADCustomsRepresentative) {
	    if (isContractRepresDecl) {
		clazz = mapContractRepresDecl.get(qualifiedName);
	    } else if (isCustomsRepresCertificate) {
		clazz = mapCustomsRepresCertificate.get(qualifiedName);
	    } else {
		clazz = mapCustomsRepresentative.get(qualifiedName);
	    }
	}
	// Later blocks overwrite clazz, so when flags of several contexts are set at once the last
	// matching block wins; for example, recipient wins over goods.
	if (isCUMainContractTerms) {
	    clazz = mapCUMainContractTerms.get(qualifiedName);
	} else if (isCUCustomsPaymentCalculation) {
	    clazz = mapCUCustomsPaymentCalculation.get(qualifiedName);
	}
	// The goods sub-contexts are checked in this order: group, presented document, supplementary
	// counts 1 to 3, RB quantity, payment (details before payment fields), packaging, then the
	// item's own table.
	if (isCUGoods) {
	    if (isGoodsGroupDescription) {
		clazz = mapGoodsGroupDescription.get(qualifiedName);
	    } else if (isCUPresentedDocument) {
		clazz = mapCUPresentedDocument.get(qualifiedName);
	    } else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 1) {
		clazz = mapGoodsSuppQuantity2.get(qualifiedName);
	    } else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 2) {
		clazz = mapGoodsSuppQuantity3.get(qualifiedName);
	    } else if (isSupplementaryGoodsQuantity1 && SupplementaryGoodsQuantityCount == 3) {
		clazz = mapGoodsSuppQuantity4.get(qualifiedName);
	    } else if (isRBSupplementaryGoodsQuantity) {
		clazz = mapRBSupplementaryGoodsQuantity.get(qualifiedName);
	    } else if (isCUCustomsPaymentGoods) {
		if (isCUPaymentDocument) {
		    clazz = mapCUCalculationDetails.get(qualifiedName);
		} else {
		    clazz = mapCUCustomsPayment47.get(qualifiedName);
		}
	    } else if (isKTSGoodsPackaging) {
		clazz = mapKTSGoodsPackaging.get(qualifiedName);
	    } else {
		clazz = mapCUGoods.get(qualifiedName);
	    }
	}
	if (isRecipient) {
	    if (isBranch) {
		clazz = mapRecipientBranch.get(qualifiedName);
	    } else {
		clazz = mapRecipient.get(qualifiedName);
	    }
	    if (isAddress && isShortName) {
		clazz = mapRecipientAddress.get(qualifiedName);
	    } else if (isAddress && isOrgName) {
		clazz = mapRecipientIdCardAddress.get(qualifiedName);
	    }
	}
	// The root table also covers context-free elements such as cat_ru:DocumentID, and it is tried
	// even inside a context.
	if (clazz == null) {
	    clazz = map.get(qualifiedName);
	}
	if (clazz != null) {
	    // A time value is merged only when text was read and a date is already stored under the
	    // same id; otherwise nothing is written.
	    if (clazz instanceof TimeClass) {
		if (curBuf.toString().length() != 0 && Util.get(currentInstance, clazz.id) != null) {
		    TimeClass tc = (TimeClass) clazz;
		    Date date = TimeClass.parse((Date) Util.get(currentInstance, clazz.id), curBuf.toString());
		    Util.set(currentInstance, date, clazz.id);
		}
	    } else if (clazz.clazz.getName().equals(String.class.getName())) {
		log.info("clazz.id = " + clazz.id);
		// The last mode code read inside a presented document is kept in CurrentModeCode.
		if (isCUPresentedDocument && clazz.id.equals("PrDocumentModeCode.code")) {
		    CurrentModeCode = curBuf.toString();
		    log.info("CurrentModeCode = " + CurrentModeCode);
		}
		// The identifier is split by position into three parts. Example: ABCDEF (length 6) gives
		// PreferenciiDocID.code ABC, prefDocId1 DE and prefDocId F. ABCD gives ABC, D and null,
		// and AB gives AB with both others null. Lengths other than 6 always leave prefDocId null.
		if (isCUPresentedDocument && clazz.id.equals("prefDocId")) {
		    int len = curBuf.length();
		    Util.set(currentInstance, curBuf.substring(0, len > 2 ? 3 : len), "PreferenciiDocID.code");
		    Util.set(currentInstance, len > 3 ? curBuf.substring(3, len > 4 ? 5 : len) : null, "prefDocId1");
		    Util.set(currentInstance, len == 6 ? curBuf.substring(5) : null, "prefDocId");
		} else {
		    set(curBuf.toString(), clazz.id);
		}
	    } else if (clazz.pattern != null) {
		set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
	    } else {
		set(clazz.clazz, curBuf.toString(), clazz.id);
	    }
	    // Closing the buffer stops text between this end tag and the next mapped start tag from
	    // being appended.
	    curBuf = null;
	}
	// The phone child is popped only after its value was written above, returning to the instance
	// that held the phone list.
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
	// Pops the e-mail child for both the ID-card list and the plain list, since both cases pushed
	// one in startElement.
	if (isDeclarant && qualifiedName.equals("cat_ru:E_mail")) {
	    curBuf = null;
	    currentInstance.store();
	    removeLast();
	}
	// Runs after any PaymentDocument inside has been popped, so currentInstance is the payment
	// again. It is popped even when it is not stored.
	if (qualifiedName.equals("KTSout_CU:KTSCustomsPaymentCalculation")) {
	    isCUCustomsPaymentGoods = false;
	    curBuf = null;
	    if (Util.get(currentInstance, "featureCode.code") != null) {
		currentInstance.store();
	    }
	    removeLast();
	}
	// isCUCustomsPaymentGoods is still set here only when the PaymentDocument closes inside an
	// open payment, which pops the detail row back to the payment.
	if (isCUCustomsPaymentGoods && qualifiedName.equals("catEKTS_cu:PaymentDocument")) {
	    isCUPaymentDocument = false;
	    curBuf = null;
	    currentInstance.store();
	    removeLast();
	}
	// Final processing of a ware: digit country codes, the unit short name from the classifier,
	// rBCargoKind without underscores (A_B becomes AB), and supplementary units redistributed
	// through the tariff query, before storing and popping.
	if (qualifiedName.equals("KTSout_CU:KTSoutGoodsItem")) {
	    curBuf = null;
	    setCountryDigitCode("country");
	    setCountryDigitCode("ProcessingPlCountry");
	    setCountryDigitCode("ProcessingOrgCountryCode");
	    setUnitAddShort("unitAdd");
	    if (Util.get(currentInstance, "rBCargoKind") != null) {
		String s = (String) Util.get(currentInstance, "rBCargoKind");
		s = s.replace("_", "");
		Util.set(currentInstance, s, "rBCargoKind");
	    }
	    setUnits();
	    currentInstance.store();
	    removeLast();
	}
	if (qualifiedName.equals("catESAD_cu:GoodsGroupDescription")) {
	    curBuf = null;
	    currentInstance.store();
	    removeLast();
	}
	if (qualifiedName.equals("cat_ru:Address")) {
	    isAddress = false;
	    if (isOrgName) {
		isOrgName = false;
	    } else if (isShortName) {
		isShortName = false;
	    }
	}
	if (qualifiedName.equals("KTSout_CU:KTSCUConsignee")) {
	    isRecipient = false;
	}
	// Closing the root element finalises the root: country digit codes for every party and
	// location property, the currency digit code, then FccpSetCostMethod.set, each acting on
	// currentInstance, the root when the stack is balanced.
	if (qualifiedName.equals("KTSout_CU:KTSout_CU")) {
	    setCountryDigitCode("senderOrgRegCountryCode");
	    setCountryDigitCode("senderOrgBranchCountry");
	    setCountryDigitCode("senderIdCardRegCountry");
	    setCountryDigitCode("recipientOrgRegCountryCode");
	    setCountryDigitCode("recipientOrgBranchCountry");
	    setCountryDigitCode("recipientIdCardRegCountry");
	    setCountryDigitCode("payerOrgRegCountryCode");
	    setCountryDigitCode("payerOrgBranchCountry");
	    setCountryDigitCode("declarantOrgRegCountryCode");
	    setCountryDigitCode("declarantOrgBranchCountry");
	    setCountryDigitCode("declarantIdCardRegCountry");
	    setCountryDigitCode("DispatchCountry");
	    setCountryDigitCode("DestinationCountry");
	    setCountryDigitCode("DATransportNationality");
	    setCountryDigitCode("BorderTransportNationality");
	    setCountryDigitCode("TradeCountry");
	    setCurrencyDigitCode("currency");
	    FccpSetCostMethod.set(currentInstance);
	    currentInstance.store();
	}
	// isCUGoods is still set here because the goods item itself is not closing. Every direct
	// description after the first pops the child that startElement pushed for it.
	if (isCUGoods && !isGoodsGroupDescription && qualifiedName.equals("catESAD_cu:GoodsDescription") && GoodsDescriptionCount > 1) {
	    curBuf = null;
	    currentInstance.store();
	    removeLast();
	}
    }

    /**
     * A text node may come in several calls; each is appended to the same buffer until the element
     * ends.
     */
    public void characters(char[] ch, int start, int length)
	    throws SAXException {
	if (curBuf == null) {
	    return;
	}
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

    private void set(String obj, String id) {
	Util.set(currentInstance, obj, id);
    }

    /**
     * Format.b converts the text to the table's class, such as Short, Integer or Double, before it
     * is set.
     */
    private void set(Class clazz, String obj, String id) {
	Util.set(currentInstance, Format.b(clazz, obj), id);
    }

    /**
     * Every table entry with a pattern is a Date, so the text is parsed only as a date with that
     * pattern.
     */
    private void set(Class clazz, String obj, String id, String pattern) {
	Util.set(currentInstance, Format.bDate(obj, pattern), id);
    }

    /**
     * Callers add new children to the collection this returns, which is how each child is attached
     * to its parent.
     */
    public Collection<Instance> getCollection(Instance instance, String name) {
	return (Collection<Instance>) Util.get(instance, name);
    }

    /**
     * Pops the top and makes the new top current. Popping the last entry leaves currentInstance
     * null, and further writes would then have no target.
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
     * After a balanced document this is the root, because every pushed child has been popped.
     */
    public Instance getInstance() {
	return currentInstance;
    }

    private void setUnitAddShort(String prop) {//вывод краткого наименования единицы измерения по коду
        Type type = ctx.getTypeFactory().getType("UnitClassifier");
        Instance ex = type.newInstance();
        String code = (String) Util.get(currentInstance, prop + ".code");
        Util.set(ex, code, "code");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        // The example filter is given the current date as both onDate and offDate, which selects
        // entries valid today. The short name is written only when exactly one entry matches;
        // otherwise the value read from the XML stays.
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
        if (col.size() == 1) {
            String alpha = (String) Util.get(col.iterator().next(), "short");
            Util.set(currentInstance, alpha, prop + ".short");
        }
    }

    /**
     * Mirrors setCountryDigitCode in the other direction. It writes prop.alpha2 only when exactly
     * one CountryTSClassifier entry valid today has the stored code.
     */
    private void setCountryAlphaCode(String prop) { //вывод альфа кода страны по цифровому коду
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
     * Looks up today's CountryTSClassifier entries by the stored alpha2. It writes prop.code only
     * on a single match, so a missing or ambiguous alpha2 leaves the code unchanged.
     */
    private void setCountryDigitCode(String prop) { //вывод цифрового кода страны по альфа коду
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
     * Same lookup as the country one, against CurrencyClassifier, keyed by prop.alpha3; it writes
     * prop.code on a single match.
     */
    private void setCurrencyDigitCode(String prop) { //вывод кода валюты по альфа коду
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
     * Rebuilds the ware's three supplementary quantity slots (specific, excise, due) so that each
     * unit sits in the slot the tariff assigns it. The units read from the XML are not kept in
     * reading order.
     */
    private void setUnits() {
	// Runs only for one or two supplementary quantities; with none, or with three or more, the
	// slots stay as read.
	if (SupplementaryGoodsQuantityCount >= 3 || SupplementaryGoodsQuantityCount <= 0) {
	    return;
	}

	String nomenclatureCode = (String) Util.get(currentInstance, "nomenclature.code");
	// Needs a code exactly ten characters long; a shorter or missing code leaves the slots
	// untouched.
	if (nomenclatureCode == null || nomenclatureCode.length() != 10) {
	    return;
	}

	// The three slots are saved in arrays before being cleared, so the loop below can place each
	// saved entry again.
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

	Boolean isSpecUnitFilled = false;
	Boolean isExciseUnitFilled = false;
	Boolean isDueUnitFilled = false;

	// Every slot is emptied, so only entries the loop places again survive.
	Util.set(currentInstance, null, "quantity");
	Util.set(currentInstance, null, "exciseQuantity");
	Util.set(currentInstance, null, "dueQuantity");
	Util.set(currentInstance, null, "unit.code");
	Util.set(currentInstance, null, "unitExcise.code");
	Util.set(currentInstance, null, "unitDue.code");
	Util.set(currentInstance, null, "unit.short");
	Util.set(currentInstance, null, "unitExcise.short");
	Util.set(currentInstance, null, "unitDue.short");

	// The sets are cleared first, so only units found for this goods item count. If the query
	// fails, the sets stay empty and the loop below still runs.
	dutyUnits.clear();
	exciseUnits.clear();
	// Fills dutyUnits and exciseUnits from the tariff query for this nomenclature code.
	defineSubNomenclatures(nomenclatureCode);

	// Each non-empty unit, in reading order, takes the first free slot it qualifies for: specific
	// when in dutyUnits, else excise when in exciseUnits, else due. Example: A in neither set and
	// B in dutyUnits give due A and specific B. A unit that finds no free slot is dropped.
	for (int i = 0; i < unitCodes.length; i++) {
	    if (unitCodes[i] == null || "".equals(unitCodes[i])) {
		continue;
	    }
	    if (!isSpecUnitFilled && dutyUnits.contains(unitCodes[i])) {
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

    /**
     * Queries the tariff tables for the units of payment types 2 and 3 valid for this code on the
     * declaration date and in the declaration's direction. It passes the rows to
     * analyzeSubNomenclatures.
     */
    private void defineSubNomenclatures(String nomenclatureCode) {
	String tmp = "select pt.paymentType as pt_paymentType, "
		+ "sub.unitCode as sub_unitCode "
		+ "from PaymentsType AS pt " + "INNER JOIN SubNomenclature AS sub "
		+ "ON sub.paymentTypeCode = pt.code " + "where "
		+ makeSubNomenclatureConditions() + " "
		+ "order by pt.paymentType ";

	log.info("Define SubNomenclaturesII");
	log.info(tmp);
	// The query runs on the JDBC connection behind the Hibernate session kept in the engine
	// session under hibernate_session.
	Session hibSession = (Session) ctx.getSession().getAttribute(
		"hibernate_session");
	Connection connection = null;
	try {
	    connection = hibSession.connection();
	    ResultSet rs = null;
	    PreparedStatement ps = null;
	    long start = System.currentTimeMillis();
	    ps = connection.prepareStatement(tmp);
	    // Both the date and the direction come from the ware's declaration property. The date is
	    // bound four times because makeOnOff adds two placeholders for each of the pt and sub
	    // aliases.
	    Date declDate = (Date) Util.get(currentInstance, "declaration.declarationDate");
	    Instance decl = (Instance) Util.get(currentInstance, "declaration");
	    boolean direction = DefineDirection.isImport(decl.getType(), decl);
	    for (int i = 0; i < 4; i++) {
		ps.setDate(i + 1, new java.sql.Date(declDate.getTime()));
	    }
	    // Parameters 5 and 6 follow the four date placeholders, in the order
	    // makeSubNomenclatureConditions writes them: nomenclature code, then direction.
	    ps.setString(5, nomenclatureCode);
	    ps.setBoolean(6, direction);
	    rs = ps.executeQuery();
	    long end = System.currentTimeMillis();
	    log.info("Call Tariff : " + (end - start));
	    analyzeSubNomenclatures(rs);

	    if (rs!= null)
		rs.close();
	    if (ps!= null)
		ps.close();
	} catch (SQLException e) {
	    // The SQLException is logged and swallowed, and setUnits goes on with whatever this
	    // query put into the unit sets.
	    log.error(e.getMessage(), e);
	    log.info("Невозможно выполнить SQL операцию.");
	} finally {
	    // The commit runs whether or not the query succeeded, as long as the connection is still
	    // open; a failed commit is only logged.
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
     * Sorts the rows into dutyUnits (payment type 2) and exciseUnits (type 3). Rows with a null
     * unit are skipped and other types are ignored. The sets are added to, never cleared here;
     * setUnits clears them first.
     */
    private void analyzeSubNomenclatures(ResultSet set) throws SQLException {
	if (set == null) {
	    return;
	}
	while (set.next()) {
	    Short type = set.getShort("pt_paymentType");
	    String unit = set.getString("sub_unitCode");
	    if (unit == null || type == null) {
		continue;
	    }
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

    /**
     * Builds the WHERE clause: validity windows for pt and sub, then the nomenclature code, the
     * direction (a null direction matches both), payment types 2 and 3, and no specificType 5. Six
     * placeholders in all.
     */
    private String makeSubNomenclatureConditions() {
	StringBuffer s = new StringBuffer();
	s.append(makeOnOff(new String[]{"pt", "sub"}));
	s.append(" and sub.nomenclatureCode=? " + "and (pt.direction=? or pt.direction is null) "
		+ "and pt.paymentType in (2,3) and sub.specificType<>5 ");
	return s.toString();
    }

    /**
     * For prefix pt this gives pt.onDate<=? and (pt.offDate>=? or pt.offDate is null), so an
     * open-ended entry counts as valid. Each call adds two placeholders.
     */
    private String makeOnOff(String prefix) {

	return prefix + ".onDate<=? and (" + prefix
		+ ".offDate>=? or " + prefix + ".offDate is null)";
    }

    /**
     * Joins one validity window per prefix with and; for pt and sub this yields four placeholders.
     */
    private String makeOnOff(String[] pr) {
	StringBuffer s = new StringBuffer();
	for (int i = 0; i < pr.length; i++) {
	    s.append(makeOnOff(pr[i]));
	    if (pr.length - 1 != i) {
		s.append(" and ");
	    }
	}
	return s.toString();
    }
}
