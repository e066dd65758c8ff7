/*
 * Copies presented documents from the wares of other declarations, chosen by iid, into the
 * declaration of the parent context's form. Existing declaration documents seed the seen-key list,
 * so a document whose STCopyAllDocs.docId key is already present is not copied again. New copies
 * are numbered after the current list and stored, and the declaration is stored at the end.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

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

public class DTCopyAllDocs implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {


		String[] iid = param.getParameterValues("iid");
		// Nothing is changed when no declaration is selected.
		if (iid == null)
			return;

		Type type = ctx.getTypeFactory().getType("DTDeclaration");
		
		// Taken from the parent context's session, not the current one.
		Form declForm = (Form)ctx.getParent().getSessionObject("_form");
		Collection<Instance> declDoc = (Collection<Instance>)Util.get(declForm.getInstance(), "documents");

		List<String> uniqueDocs = new ArrayList<String>();
		for (Instance exist : declDoc) {
			// The same key function is used for existing and incoming documents, so their keys are
			// comparable.
			uniqueDocs.add(STCopyAllDocs.docId(exist));
		}
		
		for(int i=0; i<iid.length; i++){
			Instance decl = type.getInstance(Long.parseLong(iid[i]));
			
			Collection<Instance> wares = (Collection<Instance>)Util.get(decl, "wares");
			for(Iterator<Instance> it = wares.iterator(); it.hasNext();){
				Instance ware = it.next();
		
				Type typeDoc = getType(ware,"DTPresentedDocument");
				Collection<Instance> documents = (Collection<Instance>)Util.get(ware, "DTPresentedDocument");
				
				for(Instance doc: documents){
					String indoc = STCopyAllDocs.docId(doc);
					if (!uniqueDocs.contains(indoc))
					{
						uniqueDocs.add(indoc);
						Instance in = typeDoc.newInstance();
						Util.copyWithoutRef(doc, in);
						// One past the current list size, which grows with each copy: two existing
						// documents give the next copies 3, 4 and so on.
						Integer sortInt = declDoc.size() + 1;
						Util.set(in, sortInt.shortValue(), "sortIndex");
						declDoc.add(in);
						in.store();
					}
				}
			}

		}
		
		declForm.getInstance().store();
		

	}
	
	private Type getType(Instance ware, String name) {
        Type wareType = ware.getType();
        Attribute attr = wareType.getAttribute(name);
        return attr.getValueType();
    }
	

}
