/*
 * Removes from each selected ware of the session form's declaration every presented document whose
 * key matches a selected declaration document, then renumbers that ware's remaining documents. The
 * ids arrive indirectly: the idsDocs and idsWares parameters name the request parameters that hold
 * the id lists. Both sides build the key from mode code, number and date, and nothing happens
 * unless both id lists are present.
 */
package com.torvaren.customs.activity.st;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

/**Удаление выбранных документов с выбранных товаров заявления */

public class STDeleteSelectedDocuments implements Activity {

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		Form form = (Form)ctx.getSessionObject("_form");
		Instance decl = form.getInstance();
				
		// For example, idsDocs=docSel makes this read every value of the parameter docSel. Each id
		// must parse as a long, or Long.parseLong throws.
		String[] iid_docs = param.getParameterValues(param.getParameterValue("idsDocs"));
		String[] iid_wares = param.getParameterValues(param.getParameterValue("idsWares"));

		if(iid_docs != null && iid_wares != null){
		// Documents and wares are looked up by id through the value types of the declaration's
		// documents and wares attributes.
		Type typeCommonDoc = getType(decl, "documents");
		for (int i1 = 0; i1 < iid_wares.length; i1++) { 

		Type typeWares = getType(decl, "wares");
		long idWares = Long.parseLong(iid_wares[i1]);
		Instance ware = typeWares.getInstance(idWares);

		for (int ids = 0; ids < iid_docs.length; ids++) {

		String commonDoc = "";

		// The declaration document and its key are rebuilt for every ware, once per selected
		// document.
		long idCommonDoc = Long.parseLong(iid_docs[ids]);
		Instance inCommonDoc = typeCommonDoc.getInstance(idCommonDoc);

		if (!Util.isEmptyOrNull(inCommonDoc,
		"PrDocumentModeCode.code")) {
		commonDoc = commonDoc + Util.get(inCommonDoc, "PrDocumentModeCode.code");
		}
		if (!Util.isEmptyOrNull(inCommonDoc,
		"prDocumentNumber")) {
		commonDoc = commonDoc + Util.get(inCommonDoc, "prDocumentNumber");
		}
		if (!Util.isEmptyOrNull(inCommonDoc,
		"prDocumentDate")) {
		commonDoc = commonDoc + Util.get(inCommonDoc, "prDocumentDate");
		}
		Collection<Instance> documents = (Collection) Util.get(ware, "DTPresentedDocument");
		for (Iterator<Instance> idoc = documents
		.iterator(); idoc.hasNext();) {
		Instance doc = idoc.next();
		String prDoc = "";

		if (!Util.isEmptyOrNull(doc,
		"PrDocumentModeCode.code")) {
		prDoc = prDoc + Util.get(doc, "PrDocumentModeCode.code");
	}
		if (!Util.isEmptyOrNull(doc,
		"prDocumentNumber")) {
		prDoc = prDoc + Util.get(doc, "prDocumentNumber");
	}
		if (!Util.isEmptyOrNull(doc,
		"prDocumentDate")) {
		prDoc = prDoc + Util.get(doc, "prDocumentDate");
	}
	// Every ware document with an equal key is deleted, not only the first, and removal goes
	// through the iterator.
	if(commonDoc.equals(prDoc)){
	doc.delete();
	idoc.remove();
	}
	}

	// перенумерация оставшихся документов товара
	int index = 1;
	// Renumbering runs for each ware after each selected document and assigns 1, 2, 3 in iteration
	// order. A document is stored only if its sortIndex is null or differs, so if 1, 3 and 4
	// remain, the second and third become 2 and 3.
	for (Iterator<Instance> idoc = documents.iterator(); idoc
	.hasNext();) {
	Instance doc = idoc.next();
	Short ind = (Short) Util.get(doc, "sortIndex");
	if (ind == null || ind.shortValue() != index) {
	Util.set(doc, new Short((short) index), "sortIndex");
	doc.store();
	}
	index++;
}
	}
	}

	}

	}

	/**
	 * Returns the value type declared for the named attribute of the instance's type. The caller
	 * uses it to look instances up by id.
	 */
	private org.configurator.Type getType(Instance in, String name) {
	org.configurator.Type type = in.getType();
	Attribute attr = type.getAttribute(name);
	return attr.getValueType();
		}
}
