/*
 * Builds a declaration object tree from a SAX stream of short element names. A static table maps
 * each field element to an attribute path and value type; startElement opens a fresh text buffer
 * for a mapped element and endElement converts that text and stores it on the instance currently
 * open. Four container elements (G18, G31_N, G40, G44) create a child instance in a collection of
 * the current instance, make it current while their content is read, and return to the parent when
 * they close. The nodes list acts as a stack of open instances, and getInstance returns whatever
 * is current after parsing.
 */
package com.torvaren.customs.activity.imports.xml;

import com.torvaren.customs.converter.xml.XMLUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class PriorHandler implements ContentHandler {

	/**
	 * Text of the mapped element being read. startElement replaces it for each mapped element and
	 * endElement sets it to null after storing, so text between fields is ignored; text seen
	 * before the first mapped element accumulates here and is discarded when that element starts.
	 */
	private StringBuffer     curBuf = new StringBuffer();
	private Instance    currentInstance;
	/**
	 * Stack of open instances with the root first; whenever it is nonempty, its last entry is
	 * currentInstance, because every push also sets currentInstance and removeLast reads it back
	 * from the top.
	 */
	private List<Instance> nodes = new ArrayList<Instance>();

	private static class Clazz {
		String id;
		Class  clazz = String.class;
		String pattern;

		Clazz(String id) {
			this.id = id;
		}
		Clazz(String id, Class clazz) {
			this.id    = id;
			this.clazz = clazz;
		}

		Clazz(String id, Class clazz, String pattern) {
			this.id      = id;
			this.clazz   = clazz;
			this.pattern = pattern;
		}
	}

	private static class TimeClass extends Clazz {
		TimeClass(String id) {
			super(id);
		}

		/**
		 * Keeps the time of day parsed from the text and takes year, month and day from the date
		 * already stored, so a date element followed by a time element yields one combined
		 * timestamp.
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
	 * The root is pushed as the bottom of the stack and stored before parsing starts;
	 * declarationDate gets the current date here, and a later G542 element overwrites it.
	 */
	public PriorHandler(Instance instance) {
		this.currentInstance = instance;
		nodes.add(currentInstance);
		currentInstance.store();
		Util.set(currentInstance, Util.getCurrentDate(), "declarationDate");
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

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
	throws SAXException {
		// A mapped element gets a new buffer, so its value holds only its own text.
		if (map.containsKey(qualifiedName)) {
			curBuf = new StringBuffer();
		} else if (qualifiedName.equals("G18")) {
			Collection<Instance> col = getCollection(currentInstance, "shippingTransport");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "shippingTransport").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		} else if (qualifiedName.equals("G31_N")) {
			Collection<Instance> col = getCollection(currentInstance, "wares");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "wares").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "wareIndex");
			currentInstance.store();
		} else if (qualifiedName.equals("G40")) {
			Collection<Instance> col = getCollection(currentInstance, "addDoc");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "addDoc").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		} else if (qualifiedName.equals("G44")) {
			Collection<Instance> col = getCollection(currentInstance, "documents");
			currentInstance = Util.getAttributeType(currentInstance.getType(), "documents").newInstance();
			nodes.add(currentInstance);
			col.add(currentInstance);
			set(Short.class, col.size() + "", "sortIndex");
			currentInstance.store();
		}
	}

	/**
	 * Element name to attribute mapping, filled once when the class loads and only read
	 * afterwards. Several names share a target id, such as G06 and G311 for placeAmount or G12 and
	 * G451 for customCost; which instance receives the value depends on which container is open
	 * when the element closes.
	 */
	private static Map<String, Clazz> map = new HashMap<String, Clazz>();

	static {
		map.put("K_CELI",  new Clazz("objective.code"));
		map.put("KOD_PPU", new Clazz("notification.code"));
		map.put("G011",    new Clazz("kind"));
		map.put("G012_1",  new Clazz("edcd"));
		map.put("G021",    new Clazz("sender.code"));
		map.put("G022",    new Clazz("sender.name"));
		map.put("G023",    new Clazz("sender.address"));
		map.put("G027",    new Clazz("senderCountry02.code"));
		map.put("G04",     new Clazz("specAmount"));
		map.put("G06",     new Clazz("placeAmount"));
		map.put("G081",    new Clazz("recipient.code"));
		map.put("G082",    new Clazz("recipient.name"));
		map.put("G083",    new Clazz("recipient.address"));
		map.put("G087",    new Clazz("recipientCountry08.code"));
		map.put("G088",    new Clazz("finalDestination"));
		map.put("G12",     new Clazz("customCost", Double.class));
		map.put("G141",    new Clazz("declarant.code"));
		map.put("G142",    new Clazz("declarant.name"));
		map.put("G143",    new Clazz("declarant.address"));
		map.put("G144",    new Clazz("lastNameDriver"));
		map.put("G1441",   new Clazz("firstNameDriver"));
		map.put("G1442",   new Clazz("middleNameDriver"));
		map.put("G14ND",   new Clazz("documentNumber14"));
		map.put("G14TD",   new Clazz("document14.code"));
		map.put("G14DD",   new Clazz("documentDate14", Date.class));
		map.put("G147",    new Clazz("declarantCountry147.code"));
		map.put("G148",    new Clazz("personalNumber14"));
		map.put("G149",    new Clazz("declarantCountry149.code"));
		map.put("G15A",    new Clazz("senderCountry.code"));
		map.put("G15B",    new Clazz("senderCountry.alpha2"));
		map.put("G17A",    new Clazz("recipientCountry.code"));
		map.put("G17B",    new Clazz("recipientCountry.alpha2"));
		map.put("G181",    new Clazz("chasisNumber"));
		map.put("G181A",   new Clazz("number1"));
		map.put("G181B",   new Clazz("number2"));
		map.put("G182",    new Clazz("country.code"));
		map.put("G183",    new Clazz("transportKind.code"));
		map.put("G184",    new Clazz("truck.name"));
		map.put("G184_1",  new Clazz("truck.code"));
		map.put("G185",    new Clazz("country.alpha2"));
		map.put("G19",     new Clazz("isContainer", Boolean.class));
		map.put("G221",    new Clazz("currency.code"));
		map.put("G221B",   new Clazz("currency.alpha3"));
		map.put("G222",    new Clazz("totalCost", Double.class));
		map.put("G251",    new Clazz("borderTransport25.code"));
		map.put("G031",    new Clazz("currInd"));
		map.put("G311",    new Clazz("placeAmount"));
		map.put("G312",    new Clazz("nomenclature.longName"));
		map.put("G313",    new Clazz("markingsValue1"));
		map.put("G315A",   new Clazz("dueQuantity", Double.class));
		map.put("G315B",   new Clazz("quantity", Double.class));
		map.put("G316",    new Clazz("containerValue1"));
		map.put("G316A",   new Clazz("containerName"));
		map.put("G317A",   new Clazz("unitDue.short"));
		map.put("G317B",   new Clazz("unit.short"));
		map.put("G318",    new Clazz("cargoPlacement.code"));
		map.put("G32",     new Clazz("currInd", Double.class));
		map.put("G33",     new Clazz("nomenclature.code"));
		map.put("G35",     new Clazz("grossWeight", Double.class));
		map.put("G40ND",   new Clazz("accessNumber"));
		map.put("G40NT",   new Clazz("wareNumber", Short.class));
		map.put("G41",     new Clazz("unitAmount", Double.class));
		map.put("G41B",    new Clazz("unitAdd.short"));
		map.put("G41A",    new Clazz("unitAdd.code"));
		map.put("G42",     new Clazz("invoiceCost", Double.class));
		map.put("G44KD",   new Clazz("reg.code"));
		map.put("G44ND",   new Clazz("number"));
		map.put("G44DD",   new Clazz("date", Date.class));
		map.put("G44KL",   new Clazz("docSize", Short.class));
		map.put("G451",    new Clazz("customCost", Double.class));
		map.put("G501",    new Clazz("bank502.name"));
		map.put("G501A",   new Clazz("bank502.code"));
		map.put("G502",    new Clazz("bank502.address"));
		map.put("G521",    new Clazz("measure.code"));
		map.put("G522",    new Clazz("regDocNumber52"));
		map.put("G523",    new Clazz("docDate52", Date.class));
		map.put("G525",    new Clazz("warrantySum", Double.class));
		map.put("G541",    new Clazz("customAgent.name"));
		map.put("G542",    new Clazz("declarationDate", Date.class));
		map.put("G543",    new Clazz("customAgent.licenseNumber"));
		map.put("G544",    new Clazz("outNumber"));
		map.put("G545",    new Clazz("establishedPosition"));
		map.put("G546",    new Clazz("establishedNameAgent"));
		map.put("G547",    new Clazz("declarantSubCode"));
		map.put("G548",    new Clazz("certificateNumber"));
		map.put("G551",    new Clazz("customs55.code"));
		map.put("G552",    new Clazz("customs55.name"));
		map.put("G553",    new Clazz("customsAddress55"));
		map.put("G555",    new Clazz("customsTransport"));
		map.put("G556",    new Clazz("isCustomsContainer", Boolean.class));
		map.put("G557",    new Clazz("contNumber"));
		map.put("GA",      new Clazz("registrationNumber"));
		// GC1_D stores the date part under plannedDateC1D with the given pattern; GC1_T then adds
		// the time of day to that same attribute, so it takes effect only if the date element came
		// first.
		map.put("GC1_D",   new Clazz("plannedDateC1D", Date.class, "yyyy-MM-dd"));
		map.put("GC1_T",   new TimeClass("plannedDateC1D"));
		map.put("GE_A21",  new Clazz("customsPriorGE.code"));
		map.put("GE_A22",  new Clazz("customsPriorGE.name"));

		map.put("G07",     new Clazz("refNumber"));
		map.put("G530",    new Clazz("recipientCountry53.short"));
		map.put("G531",    new Clazz("recipientCountry53.code"));
		map.put("G532",    new Clazz("customsDestination"));
		map.put("G534_Z",  new Clazz("customs53.code"));
		map.put("G534_S",  new Clazz("store53.licenseNumber"));

		map.put("GI_A11",  new Clazz("customs11I.code"));
		map.put("GI_A12",  new Clazz("customs11I.name"));

		map.put("GE_A11",  new Clazz("customs11E.code"));
		map.put("GE_A12",  new Clazz("customs11E.name"));
	}

	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		Clazz clazz= map.get(qualifiedName);
		if (clazz != null) {
			// The time is merged only when the element has text and a date is already stored under
			// the id; otherwise the element is skipped and the attribute keeps its value.
			if (clazz instanceof TimeClass) {
				if (curBuf.toString().length() != 0 && Util.get(currentInstance, clazz.id) != null) {
					TimeClass tc = (TimeClass)clazz;
					Date date = TimeClass.parse((Date)Util.get(currentInstance, clazz.id), curBuf.toString());
					Util.set(currentInstance, date, clazz.id);
				}
			} else
			if (clazz.clazz.getName().equals(String.class.getName())) {
				set(curBuf.toString(), clazz.id);
			} else
			if (clazz.pattern != null) {
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			} else {
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
			// Stops collecting text until the next mapped element starts.
			curBuf = null;
		}
		// Closing a container stores the child instance and pops it, so currentInstance returns to
		// the parent for the fields that follow.
		if (qualifiedName.equals("G18")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		} else if (qualifiedName.equals("G31_N")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		} else if (qualifiedName.equals("G40")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		} else if (qualifiedName.equals("G44")) {
			curBuf = null;
			currentInstance.store();
			removeLast();
		} else if (qualifiedName.equals("DTT")) {
			currentInstance.store();
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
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

	private void set(String obj, String id) {
		Util.set(currentInstance, obj, id);
	}

	private void set(Class clazz, String obj, String id) {
		Util.set(currentInstance, Format.b(clazz, obj), id);
	}

	private void set(Class clazz, String obj, String id, String pattern) {
		Util.set(currentInstance, Format.bDate(obj, pattern), id);
	}

	/**
	 * Reads the named attribute and casts it, so the attribute must hold a collection of
	 * instances, otherwise the cast throws ClassCastException.
	 */
	public Collection<Instance> getCollection(Instance instance, String name) {
		return (Collection<Instance>)Util.get(instance, name);
	}

	/**
	 * Pops the top instance and makes the new top current; if the stack empties, currentInstance
	 * becomes null, so a stray extra container close ends with getInstance returning null.
	 */
	private void removeLast() {
		if (nodes.size() > 0)
			nodes.remove(nodes.size()-1);
		if (nodes.size() > 0)
			currentInstance = nodes.get(nodes.size()-1);
		else
			currentInstance = null;
	}

	/**
	 * Returns the root after a well-formed document, since every container push is matched by a
	 * pop on close.
	 */
	public Instance getInstance() {
		return currentInstance;
	}
}
