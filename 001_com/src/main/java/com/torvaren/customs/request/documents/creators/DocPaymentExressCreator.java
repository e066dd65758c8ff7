package com.torvaren.customs.request.documents.creators;

import com.torvaren.customs.request.documents.DocPaymentExress;
import com.torvaren.customs.request.documents.FactPaymentDetails;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the payments of an express-cargo document (file type 29): its own values, and one
 * &lt;FactPayment&gt; element for each payment made (see AbstractDocumentCreator for the form of
 * the XML).
 */
public class DocPaymentExressCreator extends AbstractDocumentCreator {

	public DocPaymentExress create(String xml) throws Exception {
		Element root = parse(xml);
		DocPaymentExress doc = fill(new DocPaymentExress(), root, "FactPayment", "HouseWaybill");
		List<FactPaymentDetails> payments = new ArrayList<FactPaymentDetails>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && "FactPayment".equals(n.getLocalName())) {
				payments.add(fill(new FactPaymentDetails(), (Element) n));
			}
		}
		doc.setFactPayments(payments);
		return doc;
	}
}
