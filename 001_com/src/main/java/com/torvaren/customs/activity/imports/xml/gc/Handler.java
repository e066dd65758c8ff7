/*
 * Fills a configurator Instance from an XML document as a SAX content handler. Each mapped
 * element's text is collected into a buffer between its start and end tags, then written to an
 * attribute path taken from static tag-to-attribute maps. Boolean section flags are raised on a
 * section's opening tag and lowered on its closing tag, and they decide which map resolves a tag,
 * so the same cat: tag lands on different attributes inside EnsurePerson, Declarant or a document
 * section. EnsuringDocument, ProducedDocument and CasesProvidingEnsure each open a child instance
 * that is pushed on a stack and receives writes until its closing tag pops it. When
 * gc:GuaranteeCertificate closes, classifier codes are resolved through the Context, the departure
 * office code is shortened and person data is moved to identity-card paths before the current
 * instance is stored.
 */
package com.torvaren.customs.activity.imports.xml.gc;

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

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Per-document state lives in its flags and stack, and some flags are never reset, so each parse
 * needs its own Handler.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Handler implements ContentHandler {
	
	private static final Logger log = Logger.getLogger(Handler.class);

	// Text of the element being read. startElement replaces it with an empty buffer only for tags
	// mapped in the current section, and endElement sets it to null after writing a value. It
	// starts non-null, so text before the first mapped tag closes is collected too.
	private StringBuffer curBuf = new StringBuffer();
	// Instance that values are written to: the root passed to the constructor, or the innermost
	// open child document while a child section is open.
	private Instance currentInstance;
	// Stack of open instances with the root at index 0; startElement pushes each new child and
	// removeLast pops it, making the enclosing instance current again.
	private List<Instance> nodes = new ArrayList<Instance>();
	// Section flags: each is raised when its opening tag is seen and lowered at its closing tag,
	// and together they pick the map that resolves a tag. The Address, IdentityCard and
	// AuthoritesDocument sub-flags are consulted only while the enclosing person flag is set.
	private Boolean isCertificateCost = false; //Задолженность
	private Boolean isPrecedingCertificateNumber = false; //предшеств
	private Boolean isEnsurePerson = false; //обеспечивающее лицо
	private Boolean isEnsurePersonAddress = false; //обеспечивающее лицо адрес
	private Boolean isEnsurePersonIdentityCard = false; //обеспечивающее лицо удостоверение личности
	// Unlike the section flags this is never cleared, so one IdentityCard inside EnsurePerson is
	// enough to trigger the identity-card move when GuaranteeCertificate closes;
	// declarantHasIdentityCard works the same way.
	private Boolean ensurePersonHasIdentityCard = false; //у обеспечивающего лица есть удостоверение личности
	private Boolean isDeclarant = false; //Декларант
	private Boolean isDeclarantAddress = false; //Декларант адрес
	private Boolean isDeclarantIdentityCard = false; //Декларант удостоверение личности
	private Boolean declarantHasIdentityCard = false; //у декларанта есть удостоверение личности
	private Boolean isDepartureCustomsOffice = false;
	private Boolean isDestinationCustomsOffice = false;
	private Boolean isEnsuringDocument = false;
	private Boolean isProducedDocument = false;
	private Boolean isFilledPerson = false;
	private Boolean isCasesProvoding = false; //CasesProvidingEnsure
	private Boolean isAuthoritesDocument = false;
	// Supplies the type factory used to load the country and currency classifiers.
	private Context ctx;
	
	// Target of a mapped tag: id is the dotted attribute path passed to Util.set, clazz is the
	// type the text is converted to, and pattern is the date format used when one is given.
	private static class Clazz {
		
		private String id;
		/**
		 * String by default, which endElement writes as raw text with no conversion.
		 */
		private Class clazz = String.class;
		private String pattern;
		
		private Clazz(String id) {
			this.id = id;
		}
		private Clazz(String id, Class clazz) {
			this.id = id;
			this.clazz = clazz;
		}
		private Clazz(String id, Class clazz, String pattern) {
			this.id = id;
			this.clazz = clazz;
			this.pattern = pattern;
		}
	}
	
	// Marks a mapping whose text is a time of day, merged into a date already stored at the same
	// path; endElement checks for it before any other kind.
	private static class TimeClass extends Clazz {
		private TimeClass(String id) {super(id);}
		
		static Date parse(Date date, String time) {
			Calendar cal = XMLUtil.parseTime(time);
			Calendar tmp = Calendar.getInstance();

			tmp.setTime(date);

			// Keeps the time fields from the parsed text and copies year, month and day from date,
			// so a stored date plus a time text yields that day at that time.
			cal.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DAY_OF_MONTH));

			return cal.getTime();
		}
	}
	
	// Starts with the given root as the only stacked instance and stores it once before any tag is
	// read. documentDateTime gets the current date as a default, which a gc:DocumentDateTime
	// element later overwrites.
	public Handler(Context ctx, Instance instance) {
		this.currentInstance = instance;
		this.nodes.add(currentInstance);
		currentInstance.store();
		this.ctx = ctx;
		
		Util.set(currentInstance, Util.getCurrentDate(),  "documentDateTime");
	}
	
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

	// Decides whether this tag's text is collected, then raises section flags and opens child
	// instances. The map lookup runs before this tag's own flag is set, so a section's opening tag
	// is resolved in the enclosing context, just as endElement lowers the flag before its own
	// lookup.
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
			throws SAXException {
		// The chain is ordered, so when several flags are set the first one wins. A tag missing
		// from the chosen map leaves the current buffer as it is, even when that buffer is null.
		if(isCertificateCost) {if(mapCertificateCost.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
		else if(isPrecedingCertificateNumber) {if(mapPrecedingCertificateNumber.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
		else if(isEnsurePerson) {
			// Inside EnsurePerson, the Address and IdentityCard sub-sections take precedence over
			// the person's own map; Declarant below follows the same pattern.
			if(isEnsurePersonAddress) {if(mapEnsurePersonAddress.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
			else if(isEnsurePersonIdentityCard) {if(mapEnsurePersonIdentityCard.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
			else {if(mapEnsurePerson.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
		}
		else if(isDeclarant) {
			if(isDeclarantAddress) {if(mapDeclarantAddress.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
			else if(isDeclarantIdentityCard) {if(mapDeclarantIdentityCard.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
			else {if(mapDeclarant.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
		}
		else if(isDepartureCustomsOffice) {if(mapDepartureCustomsOffice.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
		else if(isDestinationCustomsOffice) {if(mapDestinationCustomsOffice.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
		else if(isEnsuringDocument) {if(mapEnsuringDocument.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
		else if(isProducedDocument) {if(mapProducedDocument.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
		else if(isFilledPerson) {
			if(isAuthoritesDocument) {if(mapAuthoritesDocument.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
			else {if(mapFilledPerson.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
		}
		else {if(map.containsKey(qualifiedName)) {curBuf = new StringBuffer();}}
		
		// These are independent ifs, not an else chain, so one tag can raise several flags;
		// cat:Address, for example, raises both address flags if EnsurePerson and Declarant are
		// both open.
		if(qualifiedName.equals("gc:CertificateCost")) {
			isCertificateCost = true;
		}
		if(qualifiedName.equals("gc:ProcedingCertificateNumber")) {
			isPrecedingCertificateNumber = true;
		}
		if(qualifiedName.equals("gc:EnsurePerson")) {
			isEnsurePerson = true;
		}
		// cat:Address and cat:IdentityCard are shared tag names; the sub-flag they raise depends
		// on which person section is open.
		if(isEnsurePerson&&qualifiedName.equals("cat:Address")) {
			isEnsurePersonAddress = true;
		}
		if(isEnsurePerson&&qualifiedName.equals("cat:IdentityCard")) {
			ensurePersonHasIdentityCard = true;
			isEnsurePersonIdentityCard = true;
		}
		if(qualifiedName.equals("gc:Declarant")) {
			isDeclarant = true;
		}
		if(isDeclarant&&qualifiedName.equals("cat:Address")) {
			isDeclarantAddress = true;
		}
		if(isDeclarant&&qualifiedName.equals("cat:IdentityCard")) {
			declarantHasIdentityCard = true;
			isDeclarantIdentityCard = true;
		}
		if(qualifiedName.equals("gc:DepartureCustomsOffice")) {
			isDepartureCustomsOffice = true;
		}
		if(qualifiedName.equals("gc:DestinationCustomsOffice")) {
			isDestinationCustomsOffice = true;
		}
		if(qualifiedName.equals("gc:FilledPerson")) {
			isFilledPerson = true;
		}
		if(isFilledPerson&&qualifiedName.equals("gc:AuthoritesDocument")) {
			isAuthoritesDocument = true;
		}
		// Creates a new element of the ensuringDocument collection from the attribute's declared
		// type, makes it the write target and stores it, so later tags in this section fill the
		// child rather than the root.
		if(qualifiedName.equals("gc:EnsuringDocument")) {
			isEnsuringDocument = true;
			Collection<Instance> col = getCollection(currentInstance, "ensuringDocument");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "ensuringDocument").newInstance();
			nodes.add(currentInstance);
			// After the add, col.size() is the child's 1-based position: the first child gets
			// sortIndex 1 and the third gets 3, and set converts that text to Short.
			col.add(currentInstance);
			set(Short.class, col.size()+"", "sortIndex");
			currentInstance.store();
		}
		// Same steps as for EnsuringDocument, applied to the producedDocument collection.
		if(qualifiedName.equals("gc:ProducedDocument")) {
			isProducedDocument = true;
			Collection<Instance> col = getCollection(currentInstance, "producedDocument");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "producedDocument").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size()+"", "sortIndex");
			currentInstance.store();
		}
		// No section flag is raised here, so unless another flag is set, tags inside
		// CasesProvidingEnsure resolve through the top-level map while the new provisionDocument
		// child receives the writes.
		if(qualifiedName.equals("gc:CasesProvidingEnsure")) {
			Collection<Instance> col = getCollection(currentInstance, "provisionDocument");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "provisionDocument").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size()+"", "sortIndex");
			currentInstance.store();
		}
	}
	
	// Top-level tag map, and also the fallback in endElement when a section map has no entry. Keys
	// are literal qualified names, so documents that use prefixes other than gc: and cat: match
	// nothing.
	private static Map<String, Clazz> map = new HashMap<String, Clazz>();
	// Per-section maps, filled once in the static block and afterwards only read.
	private static Map<String, Clazz> mapCertificateCost;
	private static Map<String, Clazz> mapPrecedingCertificateNumber;
	private static Map<String, Clazz> mapEnsurePerson;
	private static Map<String, Clazz> mapEnsurePersonAddress;
	private static Map<String, Clazz> mapEnsurePersonIdentityCard;
	private static Map<String, Clazz> mapDeclarant;
	private static Map<String, Clazz> mapDeclarantAddress;
	private static Map<String, Clazz> mapDeclarantIdentityCard;
	private static Map<String, Clazz> mapDepartureCustomsOffice;
	private static Map<String, Clazz> mapDestinationCustomsOffice;
	private static Map<String, Clazz> mapEnsuringDocument;
	private static Map<String, Clazz> mapProducedDocument;
	private static Map<String, Clazz> mapFilledPerson;
	private static Map<String, Clazz> mapAuthoritesDocument;
	
	static {
		map.put("cat:DocumentID", new Clazz("uniqueKey"));
		map.put("cat:RefDocumentID", new Clazz("refDocumentID"));
		// Parsed as a date with this pattern by Format.bDate; the other top-level entries are
		// stored as plain text.
		map.put("gc:DocumentDateTime", new Clazz("documentDateTime", Date.class, "yyyy-MM-dd'T'HH:mm:ss"));
		map.put("gc:ElectronicDocumentSign", new Clazz("electronicDocumentSign"));
		map.put("gc:PaymentWayCode", new Clazz("paymentWay.code"));
		map.put("gc:DocumentNumber", new Clazz("guaranteeCertificate.bankGuarantee"));
		// This text is written when the element closes, while the provisionDocument child opened
		// for it is still current, so the value lands on that child.
		map.put("gc:CasesProvidingEnsure", new Clazz("certProvosion.code"));
		map.put("gc:NationalGuarantorSing", new Clazz("nationalGuarantorSign"));
		mapCertificateCost = new HashMap<String, Clazz>();
		mapCertificateCost.put("cat:InvoiceCost", new Clazz("invoiceCost", Double.class));
		mapCertificateCost.put("cat:CurrencyCode", new Clazz("currency.alpha3"));
		mapPrecedingCertificateNumber = new HashMap<String, Clazz>();
		// All three entries share one path; endElement tells them apart by object identity and
		// appends each part in document order.
		mapPrecedingCertificateNumber.put("cat:CustomsCode", new Clazz("precedingCertificateNumber"));
		mapPrecedingCertificateNumber.put("cat:RegistrationDate", new Clazz("precedingCertificateNumber"));
		mapPrecedingCertificateNumber.put("cat:GTDNumber", new Clazz("precedingCertificateNumber"));
		mapEnsurePerson = new HashMap<String, Clazz>();
		mapEnsurePerson.put("cat:OrganizationName", new Clazz("ensurePerson.name"));
		mapEnsurePerson.put("cat:INN", new Clazz("ensurePerson.code"));
		mapEnsurePerson.put("cat:Phone", new Clazz("ensurePerson.phone"));
		mapEnsurePersonAddress = new HashMap<String, Clazz>();
		mapEnsurePersonAddress.put("cat:PostalCode", new Clazz("ensurePerson.postalCode"));
		// Only alpha2 and the short name come from the document; the digit code for this path is
		// looked up when GuaranteeCertificate closes.
		mapEnsurePersonAddress.put("cat:CountryCode", new Clazz("ensurePersonRegCountry.alpha2"));
		mapEnsurePersonAddress.put("cat:CounryName", new Clazz("ensurePersonRegCountry.short"));
		mapEnsurePersonAddress.put("cat:Region", new Clazz("ensurePerson.region"));
		mapEnsurePersonAddress.put("cat:City", new Clazz("ensurePerson.city"));
		mapEnsurePersonAddress.put("cat:StreetHouse", new Clazz("ensurePerson.streetHouse"));
		mapEnsurePersonIdentityCard = new HashMap<String, Clazz>();
		mapEnsurePersonIdentityCard.put("cat:IdentityCardCode", new Clazz("ensurePersonIdentityCard.code"));
		mapEnsurePersonIdentityCard.put("cat:IdentityCardName", new Clazz("ensurePersonIdentityCard.name"));
		mapEnsurePersonIdentityCard.put("cat:IdentityCardSeries", new Clazz("ensurePersonIdentityCard.series"));
		mapEnsurePersonIdentityCard.put("cat:IdentityCardNumber", new Clazz("ensurePersonIdentityCard.number"));
		mapEnsurePersonIdentityCard.put("cat:IdentityCardDate", new Clazz("ensurePersonIdentityCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
		// Because this map is checked first while IdentityCard is open, cat:OrganizationName maps
		// here to ensurePersonIdentityCard.organization instead of ensurePerson.name.
		mapEnsurePersonIdentityCard.put("cat:OrganizationName", new Clazz("ensurePersonIdentityCard.organization"));
		mapEnsurePersonIdentityCard.put("cat:RBIdentificationNumber", new Clazz("ensurePersonIdentityCard.numberRB"));
		mapDeclarant = new HashMap<String, Clazz>();
		mapDeclarant.put("cat:OrganizationName", new Clazz("declarant.name"));
		mapDeclarant.put("cat:INN", new Clazz("declarant.code"));
		mapDeclarant.put("cat:Phone", new Clazz("declarant.phone"));
		mapDeclarantAddress = new HashMap<String, Clazz>();
		mapDeclarantAddress.put("cat:PostalCode", new Clazz("declarant.postalCode"));
		mapDeclarantAddress.put("cat:CountryCode", new Clazz("declarantRegCountry.alpha2"));
		mapDeclarantAddress.put("cat:CounryName", new Clazz("declarantRegCountry.short"));
		mapDeclarantAddress.put("cat:Region", new Clazz("declarant.region"));
		mapDeclarantAddress.put("cat:City", new Clazz("declarant.city"));
		mapDeclarantAddress.put("cat:StreetHouse", new Clazz("declarant.streetHouse"));
		mapDeclarantIdentityCard = new HashMap<String, Clazz>();
		mapDeclarantIdentityCard.put("cat:IdentityCardCode", new Clazz("declarantIdentityCard.code"));
		mapDeclarantIdentityCard.put("cat:IdentityCardName", new Clazz("declarantIdentityCard.name"));
		mapDeclarantIdentityCard.put("cat:IdentityCardSeries", new Clazz("declarantIdentityCard.series"));
		mapDeclarantIdentityCard.put("cat:IdentityCardNumber", new Clazz("declarantIdentityCard.number"));
		mapDeclarantIdentityCard.put("cat:IdentityCardDate", new Clazz("declarantIdentityCard.dateOfGrant", Date.class, "yyyy-MM-dd"));
		mapDeclarantIdentityCard.put("cat:OrganizationName", new Clazz("declarantIdentityCard.organization"));
		mapDeclarantIdentityCard.put("cat:RBIdentificationNumber", new Clazz("declarantIdentityCard.numberRB"));
		mapDepartureCustomsOffice = new HashMap<String, Clazz>();
		mapDepartureCustomsOffice.put("cat:CustomsCode", new Clazz("departureCustomsOffice.code"));
		mapDestinationCustomsOffice = new HashMap<String, Clazz>();
		mapDestinationCustomsOffice.put("cat:CustomsCode", new Clazz("destinationCustomsOffice.code"));
		mapEnsuringDocument = new HashMap<String, Clazz>();
		// These paths are written on the ensuringDocument child, which is current throughout this
		// section.
		mapEnsuringDocument.put("cat:DocumentName", new Clazz("guaranteeCertificate.documentName"));
		mapEnsuringDocument.put("cat:DocumentReference", new Clazz("guaranteeCertificate.documentReference"));
		mapEnsuringDocument.put("cat:DocumentDate", new Clazz("guaranteeCertificate.docDate", Date.class, "yyyy-MM-dd"));
		mapProducedDocument = new HashMap<String, Clazz>();
		mapProducedDocument.put("cat:DocumentName", new Clazz("documentName"));
		mapProducedDocument.put("cat:DocumentReference", new Clazz("documentReference"));
		mapProducedDocument.put("cat:DocumentDate", new Clazz("documentDate", Date.class, "yyyy-MM-dd"));
		mapProducedDocument.put("cat:DocumentKind", new Clazz("documentKind.code"));
		mapFilledPerson = new HashMap<String, Clazz>();
		mapFilledPerson.put("gc:PersonSurname", new Clazz("filledPerson.surname"));
		mapFilledPerson.put("gc:PersonName", new Clazz("filledPerson.name"));
		mapFilledPerson.put("gc:PersonMiddleName", new Clazz("filledPerson.middleName"));
		mapFilledPerson.put("gc:PersonPost", new Clazz("filledPerson.position"));
		mapFilledPerson.put("gc:Phone", new Clazz("filledPerson.phone"));
		mapAuthoritesDocument = new HashMap<String, Clazz>();
		mapAuthoritesDocument.put("cat:DocumentName", new Clazz("filledPerson.prDocName"));
		mapAuthoritesDocument.put("cat:DocumentReference", new Clazz("filledPerson.prDocNumber"));
		mapAuthoritesDocument.put("cat:DocumentDate", new Clazz("filledPerson.prDocDate", Date.class, "yyyy-MM-dd"));
		mapAuthoritesDocument.put("cat:ComplationAuthorityDate", new Clazz("filledPerson.prDocDateOff", Date.class, "yyyy-MM-dd"));
	}
	
	// Resolves the closing tag to a Clazz and writes the collected text. It also closes child
	// instances and, for gc:GuaranteeCertificate, runs the final lookups and rewrites.
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		
		Clazz clazz = null;
		
		// Only one flag is lowered per tag because this is an else chain. Lowering it first makes
		// the lookup below use the enclosing section, so a section's closing tag is not resolved
		// in its own map.
		if(qualifiedName.equals("gc:CertificateCost")) {
			isCertificateCost=false;
		}
		else if(qualifiedName.equals("gc:ProcedingCertificateNumber")) {
			isPrecedingCertificateNumber=false;
		}
		else if(qualifiedName.equals("gc:EnsurePerson")) {
			isEnsurePerson=false;
		}
		else if(isEnsurePerson&&qualifiedName.equals("cat:Address")) {
			isEnsurePersonAddress=false;
		}
		else if(isEnsurePerson&&qualifiedName.equals("cat:IdentityCard")) {
			isEnsurePersonIdentityCard=false;
		}
		else if(qualifiedName.equals("gc:Declarant")) {
			isDeclarant=false;
		}
		else if(isDeclarant&&qualifiedName.equals("cat:Address")) {
			isDeclarantAddress=false;
		}
		else if(isDeclarant&&qualifiedName.equals("cat:IdentityCard")) {
			isDeclarantIdentityCard=false;
		}
		else if(qualifiedName.equals("gc:DepartureCustomsOffice")) {
			isDepartureCustomsOffice=false;
		}
		else if(qualifiedName.equals("gc:DestinationCustomsOffice")) {
			isDestinationCustomsOffice=false;
		}
		else if(qualifiedName.equals("gc:EnsuringDocument")) {
			isEnsuringDocument=false;
		}
		else if(qualifiedName.equals("gc:ProducedDocument")) {
			isProducedDocument=false;
		}
		else if(qualifiedName.equals("gc:FilledPerson")) {
			isFilledPerson=false;
		}
		else if(isFilledPerson&&qualifiedName.equals("gc:AuthoritesDocument")) {
			isAuthoritesDocument=false;
		}
		
		// Same priority order as in startElement, so a tag is resolved against the same map that
		// reset the buffer at its start.
		if(isCertificateCost) clazz = mapCertificateCost.get(qualifiedName);
		else if(isPrecedingCertificateNumber) clazz = mapPrecedingCertificateNumber.get(qualifiedName);
		else if(isEnsurePerson) {
			if(isEnsurePersonAddress) clazz = mapEnsurePersonAddress.get(qualifiedName);
			else if(isEnsurePersonIdentityCard) clazz = mapEnsurePersonIdentityCard.get(qualifiedName);
			else clazz = mapEnsurePerson.get(qualifiedName);
		}
		else if(isDeclarant) {
			if(isDeclarantAddress) clazz = mapDeclarantAddress.get(qualifiedName);
			else if(isDeclarantIdentityCard) clazz = mapDeclarantIdentityCard.get(qualifiedName);
			else clazz = mapDeclarant.get(qualifiedName);
		}
		else if(isDepartureCustomsOffice) clazz = mapDepartureCustomsOffice.get(qualifiedName);
		else if(isDestinationCustomsOffice) clazz = mapDestinationCustomsOffice.get(qualifiedName);
		else if(isEnsuringDocument) clazz = mapEnsuringDocument.get(qualifiedName);
		else if(isProducedDocument) clazz = mapProducedDocument.get(qualifiedName);
		else if(isFilledPerson) {
			if(isAuthoritesDocument) clazz = mapAuthoritesDocument.get(qualifiedName);
			else if(!qualifiedName.equals("gc:AuthoritesDocument")) clazz = mapFilledPerson.get(qualifiedName);
		}
		
		// Any tag not found in the section map is tried in the top-level map, whatever section is
		// open.
		if(clazz==null) {
			clazz = map.get(qualifiedName);
		}

		if(clazz != null) {
			// A time is merged only when text was collected and a date is already stored at the
			// path; otherwise the stored value is left unchanged.
			if(clazz instanceof TimeClass) {
				if(curBuf.length() != 0 && Util.get(currentInstance, clazz.id) != null) {
					Date date = TimeClass.parse((Date)Util.get(currentInstance, clazz.id), curBuf.toString());
					Util.set(currentInstance, date,  clazz.id);
				}
			} else if(clazz.clazz.getName().equals(String.class.getName())) {
				// the preceding certificate number is assembled as customs code / ddMMyy / GTD number
				if(clazz==mapPrecedingCertificateNumber.get("cat:CustomsCode")) {
					// Each part is appended with setAdd, so the result is built left to right in
					// document order, and any value already stored at the path stays in front.
					setAdd(curBuf.toString()+"/", clazz.id);
				} else if(clazz==mapPrecedingCertificateNumber.get("cat:RegistrationDate")) {
					String date = curBuf.toString();
					// Takes characters 8-9, 5-6 and 2-3 of yyyy-MM-dd text, giving day, month and
					// two-digit year followed by a slash; text shorter than ten characters throws
					// StringIndexOutOfBoundsException.
					String newdate = date.substring(8, 10)+date.substring(5, 7)+date.substring(2, 4)+"/";
					setAdd(newdate, clazz.id);
				} else if(clazz==mapPrecedingCertificateNumber.get("cat:GTDNumber")) {
					setAdd(curBuf.toString(), clazz.id);
				} else {
					set(curBuf.toString(), clazz.id);
				}
			} else if(clazz.pattern == null){
				set(clazz.clazz, curBuf.toString(), clazz.id);
			} else {
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			}
			// Any text that arrives after this is dropped by characters until a mapped tag opens a
			// fresh buffer.
			curBuf = null;
		}
		
		// The child's own tags have all been written, so it is stored and popped, and removeLast
		// makes the enclosing instance current again.
		if(qualifiedName.equals("gc:EnsuringDocument")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		if(qualifiedName.equals("gc:ProducedDocument")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		if(qualifiedName.equals("gc:CasesProvidingEnsure")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		}
		
		if(qualifiedName.equals("gc:GuaranteeCertificate")) {
			// Codes are resolved first so that the identity-card copy below carries the looked-up
			// country codes along with alpha2 and the short name.
			setCurrencyDigitCode("currency");
			setCountryDigitCode("ensurePersonRegCountry");
			setCountryDigitCode("declarantRegCountry");
			
			String officeCode = (String)Util.get(currentInstance, "departureCustomsOffice.code");
			
			// An eight-character code starting with 112 or 398 keeps only its last five
			// characters, so 11200001 becomes 00001; any other code is left unchanged.
			if(officeCode != null && officeCode.length() == 8 && (officeCode.startsWith("112") || officeCode.startsWith("398"))) {
				Util.set(currentInstance, officeCode.substring(3, 8), "departureCustomsOffice.code");
			}
			
			// When the person had an IdentityCard, the name, country and address fields are copied
			// to the identity-card paths, with the name going to FIO.
			if(ensurePersonHasIdentityCard) {
				Util.set(currentInstance, Util.get(currentInstance, "ensurePerson.name"), "ensurePersonIdentityCard.FIO");
				Util.set(currentInstance, Util.get(currentInstance, "ensurePersonRegCountry.code"), "ensurePersonIdentityCardRegCountry.code");
				Util.set(currentInstance, Util.get(currentInstance, "ensurePersonRegCountry.alpha2"), "ensurePersonIdentityCardRegCountry.alpha2");
				Util.set(currentInstance, Util.get(currentInstance, "ensurePersonRegCountry.short"), "ensurePersonIdentityCardRegCountry.short");
				Util.set(currentInstance, Util.get(currentInstance, "ensurePerson.postalCode"), "ensurePersonIdentityCard.postalCode");
				Util.set(currentInstance, Util.get(currentInstance, "ensurePerson.region"), "ensurePersonIdentityCard.region");
				Util.set(currentInstance, Util.get(currentInstance, "ensurePerson.city"), "ensurePersonIdentityCard.city");
				Util.set(currentInstance, Util.get(currentInstance, "ensurePerson.streetHouse"), "ensurePersonIdentityCard.streetHouse");
				Util.set(currentInstance, Util.get(currentInstance, "ensurePerson.phone"), "ensurePersonIdentityCard.phone");
				// The originals are then cleared, including ensurePerson.code, which was not
				// copied, so the person remains only in identity-card form.
				Util.set(currentInstance, null, "ensurePerson.name");
				Util.set(currentInstance, null, "ensurePerson.code");
				Util.set(currentInstance, null, "ensurePersonRegCountry.code");
				Util.set(currentInstance, null, "ensurePersonRegCountry.alpha2");
				Util.set(currentInstance, null, "ensurePersonRegCountry.short");
				Util.set(currentInstance, null, "ensurePerson.postalCode");
				Util.set(currentInstance, null, "ensurePerson.region");
				Util.set(currentInstance, null, "ensurePerson.city");
				Util.set(currentInstance, null, "ensurePerson.streetHouse");
				Util.set(currentInstance, null, "ensurePerson.phone");
			}
			// Same move for the declarant, driven by declarantHasIdentityCard.
			if(declarantHasIdentityCard) {
				Util.set(currentInstance, Util.get(currentInstance, "declarant.name"), "declarantIdentityCard.FIO");
				Util.set(currentInstance, Util.get(currentInstance, "declarantRegCountry.code"), "declarantIdentityCardRegCountry.code");
				Util.set(currentInstance, Util.get(currentInstance, "declarantRegCountry.alpha2"), "declarantIdentityCardRegCountry.alpha2");
				Util.set(currentInstance, Util.get(currentInstance, "declarantRegCountry.short"), "declarantIdentityCardRegCountry.short");
				Util.set(currentInstance, Util.get(currentInstance, "declarant.postalCode"), "declarantIdentityCard.postalCode");
				Util.set(currentInstance, Util.get(currentInstance, "declarant.region"), "declarantIdentityCard.region");
				Util.set(currentInstance, Util.get(currentInstance, "declarant.city"), "declarantIdentityCard.city");
				Util.set(currentInstance, Util.get(currentInstance, "declarant.streetHouse"), "declarantIdentityCard.streetHouse");
				Util.set(currentInstance, Util.get(currentInstance, "declarant.phone"), "declarantIdentityCard.phone");
				Util.set(currentInstance, null, "declarant.name");
				Util.set(currentInstance, null, "declarant.code");
				Util.set(currentInstance, null, "declarantRegCountry.code");
				Util.set(currentInstance, null, "declarantRegCountry.alpha2");
				Util.set(currentInstance, null, "declarantRegCountry.short");
				Util.set(currentInstance, null, "declarant.postalCode");
				Util.set(currentInstance, null, "declarant.region");
				Util.set(currentInstance, null, "declarant.city");
				Util.set(currentInstance, null, "declarant.streetHouse");
				Util.set(currentInstance, null, "declarant.phone");
			}
			
			// Stores the instance that is current after the rewrites; this is the root when every
			// child section has closed.
			currentInstance.store();
		}
	}
	
	// SAX may split one element's text over several calls, so chunks are appended; while curBuf is
	// null the text is discarded.
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(curBuf == null) return;
		curBuf.append(ch, start, length);	
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	public void processingInstruction(String target, String data) throws SAXException {
	}

	public void skippedEntity(String name) throws SAXException {
	}
	
	private void set(String obj, String id) {
		Util.set(currentInstance, obj, id);
	}
	
	// Appends obj to the string already at id, or starts from obj when nothing is stored there,
	// then passes the result through Util.truncate for that path before storing it.
	private void setAdd(String obj, String id) {
		String s = Util.get(currentInstance, id)==null?obj:Util.get(currentInstance, id)+obj;
		Util.set(currentInstance, Util.truncate(currentInstance, s, id), id);
	}
	
	// Converts the text to clazz with Format.b, as used for the Double cost and the Short sort
	// index.
	private void set(Class clazz, String obj, String id) {
		Util.set(currentInstance, Format.b(clazz,  obj), id);
	}
	
	// Parses the text as a date with the given pattern through Format.bDate.
	private void set(Class clazz, String obj, String id, String pattern) {
		Util.set(currentInstance, Format.bDate(obj, pattern), id);
	}

	// Returns the collection attribute cast to Collection<Instance>; startElement attaches new
	// children by adding them to this returned collection.
	public Collection<Instance> getCollection(Instance instance, String name) {
		return (Collection<Instance>)Util.get(instance, name);
	}
	
	// Pops the top instance if there is one and makes the new top current; when the stack is
	// empty, currentInstance becomes null.
	private void removeLast() {
		if(!nodes.isEmpty()) nodes.remove(nodes.size()-1);
		if(nodes.isEmpty()) currentInstance = null;
		else currentInstance = nodes.get(nodes.size()-1);
	}

	/**
	 * @return the instance
	 */
	public Instance getInstance() {
		// Returns whichever instance is current, so it is the root only after every child section
		// has closed.
		return currentInstance;
	}

	Map<String, String> stat_OrganizationName = new HashMap<String, String>();
	
	// Looks up a country by code in CountryTSClassifier through the OnOff filter, using today's
	// date as both onDate and offDate of the example, and writes its alpha2 to prop.alpha2.
	private void setCountryAlphaCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String code = (String)Util.get(currentInstance, prop+".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		// Only a single match is used; zero or several matches leave the target attribute
		// unchanged.
		if(col.size() == 1) {
			String alpha2 = (String)Util.get(col.iterator().next(), "alpha2");
			Util.set(currentInstance, alpha2, prop+".alpha2");
		}
	}
	
	// Reverse of setCountryAlphaCode: finds the country by prop.alpha2 and writes its code to
	// prop.code under the same single-match rule.
	private void setCountryDigitCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String)Util.get(currentInstance, prop+".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1) {
			String code = (String)Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop+".code");
		}
	}
	
	// Same lookup against CurrencyClassifier, keyed by prop.alpha3 and writing prop.code when
	// exactly one entry matches.
	private void setCurrencyDigitCode(String prop) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String)Util.get(currentInstance, prop+".alpha3");
		Util.set(ex, alpha2, "alpha3");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1) {
			String code = (String)Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, code, prop+".code");
		}
	}
}
