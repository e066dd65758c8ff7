package com.torvaren.customs.converter.xml.st;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.configurator.Instance;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the XML report of ST declarations that Export writes once the user has chosen the fields.
 * It is a report of the fields the user chose, not a customs schema. Each key of prop is a field
 * name of the tree the fields are chosen in (ExportXmlReport.fillElement) and an attribute path.
 * A value is written under its key wherever the declaration, one of its wares or one of a ware's
 * documents holds it as plain text, a number or a date, formatted as Format.c writes it. A group
 * of the tree that names a component or a collection writes nothing itself.
 */
public class STAllXMLBuilder {

	/**
	 * One declaration: the same document (STDeclarations) as for a list, holding it alone, in UTF-8.
	 */
	public static byte[] build(Instance ins, Properties prop) throws Exception {
		return build(Collections.singletonList(ins), prop);
	}

	/**
	 * Several declarations in one document, in UTF-8. A ware or a document with none of the
	 * chosen fields is left out.
	 */
	public static byte[] build(List<Instance> list, Properties prop) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) doc.appendChild(doc.createElement("STDeclarations"));
		Set<String> keys = new TreeSet<String>(prop.stringPropertyNames());
		for (Instance st : list) {
			Element dec = (Element) root.appendChild(fields(doc, "STDeclaration", st, keys));
			for (Instance ware : Util.getCollection(st, "wares")) {
				Element w = fields(doc, "STWare", ware, keys);
				for (Instance document : Util.getCollection(ware, "DTPresentedDocument")) {
					Element d = fields(doc, "DTPresentedDocument", document, keys);
					if (d.hasChildNodes())
						w.appendChild(d);
				}
				if (w.hasChildNodes())
					dec.appendChild(w);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	/**
	 * An element of the given name holding the chosen fields (keys, in order) that the instance
	 * has a value at.
	 */
	private static Element fields(Document doc, String name, Instance in, Set<String> keys) {
		Element el = doc.createElement(name);
		for (String key : keys) {
			Object value = Util.isAvailable(in.getType(), key) ? Util.get(in, key) : null;
			String text = value == null || value instanceof Instance || value instanceof Collection ? "" : Format.c(value);
			if (text.trim().length() > 0) {
				el.appendChild(doc.createElement(key)).setTextContent(text);
			}
		}
		return el;
	}
}
