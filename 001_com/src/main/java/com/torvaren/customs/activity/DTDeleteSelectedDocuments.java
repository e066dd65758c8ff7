/*
 * Removes from each selected ware every presented document that matches one of the selected
 * declaration-level documents, then renumbers that ware's remaining documents. The form instance
 * is the declaration, and documents and wares are both loaded by id through the value types of its
 * "documents" and "wares" attributes. Two documents match when their keys are equal; a key joins
 * the mode code, number and date of a document, skipping the empty ones. Renumbering runs after
 * each selected document is processed, so sortIndex stays continuous from 1.
 */
package com.torvaren.customs.activity;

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

/**
* Удаление выбранных документов из выбранных товаров
* @param idsDocs - идентификаторы документов, которые будут удалены
* @param idsWares - идентификаторы товаров, у которых нужно удалить документы
*/
public class DTDeleteSelectedDocuments implements Activity {

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Form form = (Form)ctx.getSessionObject("_form");
		Instance decl = form.getInstance();
		String[] iid_docs = param.getParameterValues(param.getParameterValue("idsDocs"));
		String[] iid_wares = param.getParameterValues(param.getParameterValue("idsWares"));
		if (iid_docs != null && iid_wares != null) {
			Type commonDocType = getType(decl, "documents");
			for (int i = 0; i < iid_wares.length; i++) {
				Type typeWares = getType(decl, "wares");
				long idWares = Long.parseLong(iid_wares[i]);
				Instance ware = typeWares.getInstance(idWares);
				for (int j = 0; j < iid_docs.length; j++) {
					// The key for a selected document: for example, mode code "01" and number "A5"
					// with no date give "01A5". A document with all three fields empty gives "",
					// which matches other such documents.
					String commonDoc = "";
					long idCommonDoc = Long.parseLong(iid_docs[j]);
					Instance inCommonDoc = commonDocType.getInstance(idCommonDoc);
					if(!Util.isEmptyOrNull(inCommonDoc, "PrDocumentModeCode.code")){
						commonDoc+=Util.get(inCommonDoc, "PrDocumentModeCode.code");
					}
					if(!Util.isEmptyOrNull(inCommonDoc, "prDocumentNumber")){
						commonDoc+= Util.get(inCommonDoc, "prDocumentNumber");						}
					if(!Util.isEmptyOrNull(inCommonDoc, "prDocumentDate")){
						commonDoc+= Util.get(inCommonDoc, "prDocumentDate");						}						
					Collection<Instance> documents = (Collection<Instance>)Util.get(ware, "DTPresentedDocument");
					Iterator<Instance> it = documents.iterator();
					while (it.hasNext()) {
					Instance doc= it.next();
					String prDoc = "";
					if(!Util.isEmptyOrNull(doc, "PrDocumentModeCode.code")){
					prDoc+=Util.get(doc, "PrDocumentModeCode.code");
					}
					if(!Util.isEmptyOrNull(doc, "prDocumentNumber")){
					prDoc+=Util.get(doc, "prDocumentNumber");
					}
					if(!Util.isEmptyOrNull(doc, "prDocumentDate")){
					prDoc+=Util.get(doc, "prDocumentDate");
					}
					// A matched document is deleted as an instance and also taken out of the
					// collection through the iterator, which avoids a
					// ConcurrentModificationException.
					if (commonDoc.equals(prDoc)){
						doc.delete();
						it.remove();
						}
					}
					// Only documents whose sortIndex is null or out of sequence are stored. For
					// example, after the middle one of 1, 2, 3 is removed, the rest read 1, 3,
					// only the second is rewritten as 2 and stored.
					int index = 1;
					Iterator<Instance> itUpdate = documents.iterator();
					while (itUpdate.hasNext()) {
					Instance doc= itUpdate.next();
					Short ind = (Short)Util.get(doc, "sortIndex");
					if (ind == null || ind.shortValue() != index) {
					Util.set(doc, new java.lang.Short((short)index), "sortIndex");
					doc.store();
					}
						index++;
					}
				}
			}
		}
	}

	/**
	 * Returns the value type of the named attribute. This yields the types used to load
	 * declaration documents and wares by id.
	 */
	private Type getType(Instance in, String name) {
		Type type = in.getType();
		Attribute attr = type.getAttribute(name);
		return attr.getValueType();
	}

}
