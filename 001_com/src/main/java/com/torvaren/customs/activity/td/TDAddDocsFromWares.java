/*
 * Copies each distinct presented document from the declaration's wares into the declaration's own
 * "documents" collection, optionally emptying that collection first. Documents are deduplicated by
 * a key built from mode code, number and formatted date. Each new copy gets a sortIndex one past
 * the current collection size and is stored at once.
 */
package com.torvaren.customs.activity.td;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

public class TDAddDocsFromWares implements Activity {
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		// A clearDocs value of "1" deletes every existing declaration document and removes it from
		// the collection through the iterator before copying.
		Boolean clearDocs = "1".equals(param.getParameterValue("clearDocs"));
		Form declForm = (Form) ctx.getSessionObject("_form");
		Instance decl = declForm.getInstance();
		Collection<Instance> declDoc = (Collection<Instance>) Util.get(declForm.getInstance(), "documents");
		if (clearDocs && !declDoc.isEmpty()) {
			Iterator<Instance> it = declDoc.iterator();
			while (it.hasNext()) {
				Instance doc = it.next();
				doc.delete();
				it.remove();
			}
		}
		List<String> uniqueDocs = new ArrayList<String>();
		Collection<Instance> wares = (Collection<Instance>) Util.get(decl, "wares");
		for (Iterator<Instance> it = wares.iterator(); it.hasNext();) {
			Instance ware = it.next();
			Type typeDoc = getType(ware, "TDPresentedDocument");
			Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "TDPresentedDocument");
			for (Instance doc : documents) {
				// The key joins the non-empty parts with no separator, so code "09" and number
				// "123" give "09123". Documents with none of these parts all share the key "", and
				// only the first of them is copied.
				String indoc = "";
				if (!Util.isEmptyOrNull(doc, "PrDocumentModeCode.code")) {
					indoc += Util.get(doc, "PrDocumentModeCode.code");
				}
				if (!Util.isEmptyOrNull(doc, "prDocumentNumber")) {
					indoc += Util.get(doc, "prDocumentNumber");
				}
				if (!Util.isEmptyOrNull(doc, "prDocumentDate")) {
					indoc += Format.c(Util.get(doc, "prDocumentDate"));
				}
				// Duplicates are tracked only among ware documents seen in this call. Documents
				// already in the declaration are not compared.
				if (!uniqueDocs.contains(indoc)) {
					uniqueDocs.add(indoc);
					Instance in = typeDoc.newInstance();
					Util.copyWithoutRef(doc, in);
					// With 3 documents already present, the copy gets sortIndex 4, stored as a
					// short.
					Integer sortInt = Integer.valueOf(declDoc.size() + 1);
					Util.set(in, sortInt.shortValue(), "sortIndex");
					declDoc.add(in);
					in.store();
				}
			}
		}
	}

	/**
	 * Returns the value type of the named attribute on the ware's type, and new copies are created
	 * from that type.
	 */
	private Type getType(Instance in, String name) {
		Type type = in.getType();
		Attribute attr = type.getAttribute(name);
		return attr.getValueType();
	}

}
