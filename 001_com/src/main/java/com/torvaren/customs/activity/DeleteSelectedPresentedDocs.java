package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * Удаление выбранных в списке представленных документов у всех товаров декларации
 */

public class DeleteSelectedPresentedDocs implements Activity {
	
	/**
	 * Documents are matched by number, date and mode code, not by id, so the same document is
	 * deleted from every ware of the declaration. The request parameter named by idSelectType
	 * carries the selected ids.
	 */
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Context parent = ctx.getParent();
		String idSelectType = param.getParameterValue("idSelectType");
		String[] iid = param.getParameterValues(idSelectType);
		Instance[] selectedDocuments = new Instance[iid.length];
    	Form form = (Form) parent.getSessionObject("_form");
    	for(int i = 0; i < iid.length; i++){
    		// Each id must parse as a long, otherwise NumberFormatException aborts the request
    		// before anything is deleted.
    		selectedDocuments[i] = ctx.getTypeFactory().getType("DTPresentedDocument").getInstance(Long.parseLong(iid[i]));
    	}    	
		Instance dec = form.getInstance();
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		// With an empty selection, checkIdForDelete always returns false and nothing is deleted.
		for(Instance w : wares){
			Collection<Instance> docs = (Collection<Instance>) Util.get(w, "DTPresentedDocument");
			// Removing a document from the ware's list deletes it; a deleted document left in the
			// list would be stored again with the ware.
			for(Instance doc : docs.toArray(new Instance[docs.size()])){
				if(checkIdForDelete(doc, selectedDocuments)){
					docs.remove(doc);
				}
			}
		}
	}
	/**
	 * Проверяет, совпадает ли представленный документ (номер, дата и код вида) с одним из выбранных для удаления
	 * @param in - проверяемый документ
	 * @param selectedDocuments - документы, выбранные для удаления
	 * @return true, если документ нужно удалить
	 */
	private boolean checkIdForDelete(Instance in, Instance[] selectedDocuments){
		for(int i = 0; i < selectedDocuments.length; i++){
			String prDocumentNumber = (String) Util.get(in, "prDocumentNumber");
			Date prDocumentDate = (Date)Util.get(in, "prDocumentDate");
			String modeCode = (String)Util.get(in, "PrDocumentModeCode.code");
			// A field matches when both values are equal or both are null. A null on one side only
			// is a mismatch, and all three fields must match.
			if(((prDocumentNumber != null) && (prDocumentNumber.equals(Util.get(selectedDocuments[i], "prDocumentNumber")))
					|| ((prDocumentNumber == null) && (Util.get(selectedDocuments[i], "prDocumentNumber") == null))
					)&&
					((prDocumentDate != null) && (prDocumentDate.equals(Util.get(selectedDocuments[i], "prDocumentDate")))
							|| ((prDocumentDate == null) && (Util.get(selectedDocuments[i], "prDocumentDate") == null))
					)&&
					((modeCode != null) && (modeCode.equals(Util.get(selectedDocuments[i], "PrDocumentModeCode.code")))
							|| ((modeCode == null) && (Util.get(selectedDocuments[i], "PrDocumentModeCode.code") == null))
					))
				return true;
		}
		return false;
	}
}
