/*
 * Copies chosen common documents of the declaration into the presented document list of each
 * chosen ware. For every ware it can clear the list first, then appends a Util.copyWithoutRef copy
 * of each chosen document. It sorts the list with AscInstanceComparator on mode code, date and
 * number, renumbers sortIndex from 1, and stores the documents and the ware.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.AscInstanceComparator;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Копирует общие документы в выбранные товары
 * 
 */
public class DTCopyCommonDocsActivity implements Activity {

    
    @SuppressWarnings("unchecked")
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		
        Form form = (Form) ctx.getSessionObject("_form");
        Instance decl = form.getInstance();

        // The parameter idsDocs holds the name of another parameter, and the ids are read from
        // that one; idsWares works the same way.
        String[] iid_docs = param.getParameterValues(param.getParameterValue("idsDocs"));
        Boolean clearDocs = "1".equals(param.getParameterValue("clearDocs")); 


       	String[] iid_wares = param.getParameterValues(param.getParameterValue("idsWares"));

        // Clearing through DeleteAllRecordsInAllWares runs whenever wares are chosen, even with no
        // documents chosen; the in-loop clear runs only when documents are chosen too.
        if (clearDocs && iid_wares != null)
		{
			DeleteAllRecordsInAllWares.deleteInSelectedWaresAllRecords(request, iid_wares, "DTPresentedDocument");
		}

        if((iid_docs != null)&&(iid_wares != null))
        {
        	
        	Type commonDocType = getType(decl, "documents");
    		for (int i=0; i<iid_wares.length; i++)
            {
        	    Type type = getType(decl, "wares");
		        long id = Long.parseLong(iid_wares[i]); 
		        Instance ware = type.getInstance(id);
		        
		        Collection<Instance> documents = (Collection<Instance>)Util.get(ware, "DTPresentedDocument");
		        
		        if (clearDocs)
				{
		        	documents.clear();
				}

		        // No key check is made here, so a document already on the ware is copied again.
		        for (int j=0; j<iid_docs.length; j++)
		        {
		        	long idDoc = Long.parseLong(iid_docs[j]);  
			        Instance commonDoc = commonDocType.getInstance(idDoc);
			        Type typeDoc = getType(ware,"DTPresentedDocument");
			        Instance doc = typeDoc.newInstance();
			        Util.copyWithoutRef(commonDoc, doc);
			        documents.add(doc);
			        doc.store();
		        }
		        
		        List list = new ArrayList(documents);
		        Comparator comparator = new AscInstanceComparator("PrDocumentModeCode.code", "prDocumentDate", "prDocumentNumber");
		        Collections.sort(list, comparator);
		        documents.clear();
		        documents.addAll(list);
		        
		        // Renumbering starts at 1 after sorting: two kept documents plus three copies give
		        // sortIndex 1 to 5 in sorted order.
		        short sortIndex = 0;
		        for (Instance in: documents)
		        {
		        	Util.set(in, new Short(++sortIndex), "sortIndex");
		        	in.store();
		        } 
		        ware.store();
            }      
        }
    }
    
    /**
     * Value type of the named attribute: documents gives the common document type, wares the ware
     * type, and DTPresentedDocument the ware document type.
     */
    private Type getType(Instance in, String name) {
        Type type = in.getType();
        Attribute attr = type.getAttribute(name);
        return attr.getValueType();
    }
}
