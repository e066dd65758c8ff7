package com.torvaren.customs.request.documents.creators;

import com.torvaren.customs.request.documents.AbstractDocument;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a document that the customs server sent for a request (see DocumentCreatorFactory, one
 * creator per file type).
 * <p>
 * A document comes as XML whose elements carry the values of the document by name: an element
 * without child elements sets the property of the same name (first letter in either case, any
 * namespace), e.g. &lt;PermNumber&gt; sets permNumber. Dates are written yyyy-MM-dd or
 * yyyy-MM-ddTHH:mm:ss. Elements that name no property are skipped.
 */
public abstract class AbstractDocumentCreator {

	public abstract AbstractDocument create(String xml) throws Exception;

	/** The root element of the XML. */
	protected static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/**
	 * Sets the properties of the bean from the elements below the element, leaving out the
	 * elements with the names given (and what is inside them).
	 */
	protected static <T> T fill(T bean, Element element, String... skip) throws Exception {
		List<String> skipped = Arrays.asList(skip);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE || skipped.contains(n.getLocalName())) {
				continue;
			}
			Element child = (Element) n;
			if (hasElements(child)) {
				fill(bean, child, skip);
			} else {
				set(bean, child.getLocalName(), child.getTextContent().trim());
			}
		}
		return bean;
	}

	private static boolean hasElements(Element element) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	private static void set(Object bean, String name, String text) throws Exception {
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equalsIgnoreCase("set" + name) && m.getParameterTypes().length == 1) {
				Class<?> type = m.getParameterTypes()[0];
				if (type == String.class) {
					m.invoke(bean, text);
				} else if (type == Date.class) {
					m.invoke(bean, text.length() == 0 ? null : date(text));
				}
				return;
			}
		}
	}

	private static Date date(String text) throws Exception {
		return text.length() > 10
				? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(text)
				: new SimpleDateFormat("yyyy-MM-dd").parse(text);
	}
}
