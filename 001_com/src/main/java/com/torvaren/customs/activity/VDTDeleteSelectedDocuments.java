/*
 * Deletes presented documents from the selected wares of the form's declaration when they match
 * any selected common document, then renumbers each ware's remaining presented documents from 1. A
 * document's match key is its kind code, kind name and docId joined in that order, skipping empty
 * parts. The key is built the same way for the common document and for each presented document,
 * and the two are compared for equality.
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

public class VDTDeleteSelectedDocuments implements Activity{
	public void process (
			Context ctx,		
			ActionMapping mapping,	
			HttpServletRequest request,	
			HttpServletResponse response,
			Parameters param) throws Exception {
		
		Form form = (Form) ctx.getSessionObject("_form");
		Instance decl = form.getInstance();
		
		// The idsDocs and idsWares parameters hold the names of the parameters that carry the id
		// lists, so each list is read in two steps.
		String[] iid_docs= param.getParameterValues(param.getParameterValue("idsDocs"));
		String[] iid_wares= param.getParameterValues(param.getParameterValue("idsWares"));
		
		// If either list is absent, nothing is deleted or renumbered.
		if(iid_docs==null||iid_wares==null){
			return;
		}
		
		Type commonDocType = getType(decl,"documents");
		
		for(int i=0;i<iid_wares.length;i++){
			Type typeWares= getType(decl,"wares");
			long idWares= Long.parseLong(iid_wares[i]);
			Instance ware=typeWares.getInstance(idWares);
			for(int j=0; j<iid_docs.length;j++){
			// Key for the selected common document; it is rebuilt for each ware.
			String commonDoc = "";
			long idCommonDoc=Long.parseLong(iid_docs[j]);
			Instance inCommonDoc = commonDocType.getInstance(idCommonDoc);
			if(!Util.isEmptyOrNull(inCommonDoc,"docKindCode.code")){
				commonDoc+=Util.get(inCommonDoc,"docKindCode.code");
			}
			if(!Util.isEmptyOrNull(inCommonDoc,"docKindCode.name")){
				commonDoc+=Util.get(inCommonDoc,"docKindCode.name");
			}
			if(!Util.isEmptyOrNull(inCommonDoc,"docId")){
				commonDoc+=Util.get(inCommonDoc,"docId");
			}
			Collection<Instance> documents = (java.util.Collection) Util.get(ware,"VDTPresentedDoc");
			Iterator<Instance> it= documents.iterator();
			while (it.hasNext()){
				Instance doc=it.next();
				String prDoc="";
				if(!Util.isEmptyOrNull(doc,"docKindCode.code")){
					prDoc+=Util.get(doc,"docKindCode.code");
				}
				if(!Util.isEmptyOrNull(doc,"docKindCode.name")){
					prDoc+=Util.get(doc,"docKindCode.name");
				}
				if(!Util.isEmptyOrNull(doc,"docId")){
					prDoc+=Util.get(doc,"docId");
				}
				
				
				// Both the stored instance and its entry in the collection are removed. Going
				// through the iterator keeps the walk valid while entries are deleted.
				if(commonDoc.equals(prDoc)){
					doc.delete();
					it.remove();
					
				}
			}
			
			// renumber the remaining documents
			int i1=1;
			// Positions run 1, 2, 3 in collection order. For example, with indexes 1, 2, 3 and the
			// second removed, the third becomes 2. Only documents whose index changed or was null
			// are stored.
			Iterator<Instance> itUpdate= documents.iterator();
			while(itUpdate.hasNext()){
				Instance doc = itUpdate.next();
				Short ind = (Short) Util.get(doc, "sortIndex");
				if(ind==null||ind.shortValue()!=i1){
					Util.set(doc, new Short((short)i1), "sortIndex");
					doc.store();
				}
				i1++;
			}
		
			
		}
		}
	}
	
	/**
	 * Returns the value type of the named attribute on the instance's type; ids of wares and
	 * documents are resolved through it.
	 */
	private Type getType(Instance in, String name){
		Type type= in.getType();
		Attribute attr = type.getAttribute(name);
		return attr.getValueType();
	}
	
	
}
