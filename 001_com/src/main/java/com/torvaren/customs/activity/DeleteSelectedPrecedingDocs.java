/*
 * Takes the selected DTPrecedingDocument instances and removes every matching entry from the
 * preceding-document collections of all wares of the declaration in the parent context's form.
 * Request parameter idSelectType names the parameter that holds the selected ids, and those ids
 * are loaded through the type factory. Two entries match when precedingDocumentID and
 * precedingDocumentWareNumber are both equal. Entries are only taken out of the collections
 * through their iterators; this code calls no delete or store.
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
import org.configurator.Instance;

public class DeleteSelectedPrecedingDocs implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Context parent = ctx.getParent();
		String idSelectType = param.getParameterValue("idSelectType");
		// idSelectType holds the name of the parameter that carries the ids, not the ids
		// themselves.
		String[] iid = param.getParameterValues(idSelectType);
		
		Instance[] selectedDocuments = new Instance[iid.length];
		
		Form form = (Form)parent.getSessionObject("_form");
		
		for (int i = 0; i < iid.length; i++) {
			selectedDocuments[i] = ctx.getTypeFactory().getType("DTPrecedingDocument").getInstance(Long.parseLong(iid[i]));
		}
		
		Instance dec = form.getInstance();
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		for (Instance w : wares) {
			Collection<Instance> docs = (Collection<Instance>) Util.get(w, "DTPrecedingDocument");
			Iterator<Instance> it = docs.iterator();
			while (it.hasNext()) {
				Instance d = it.next();
				if (checkIdForDelete(d, selectedDocuments)) {
					// Removing through the iterator allows the collection to change while it is
					// being walked.
					it.remove();
				}
			}			
		}
		
	}

	/**
	 * True when some selected document has the same precedingDocumentID and the same
	 * precedingDocumentWareNumber, where null matches only null. For example, an entry with ID "A"
	 * and a null ware number matches a selected "A"/null but not "A"/"1".
	 */
	private boolean checkIdForDelete(Instance in, Instance[] selectedDocuments) {
		
		for (int i = 0; i < selectedDocuments.length; i++) {
			
			String precedingDocumentID = (String)Util.get(in, "precedingDocumentID"); 
            String precedingDocumentWareNumber = (String)Util.get(in, "precedingDocumentWareNumber");
            
			if ( ( precedingDocumentID != null && precedingDocumentID.equals( Util.get(selectedDocuments[i], "precedingDocumentID") ) )
					|| ( precedingDocumentID == null && Util.get(selectedDocuments[i], "precedingDocumentID") == null ) ) {
				
					if ( (precedingDocumentWareNumber != null && precedingDocumentWareNumber.equals( Util.get(selectedDocuments[i], "precedingDocumentWareNumber") ) )
							|| precedingDocumentWareNumber == null && Util.get(selectedDocuments[i], "precedingDocumentWareNumber") == null) {
					
						return true;
					
					}
				
					
			}
				
		}
		
		return false;
	}

}
