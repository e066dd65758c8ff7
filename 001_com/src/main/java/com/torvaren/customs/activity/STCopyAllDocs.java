/*
 * Copies presented documents from the wares of the selected STDeclaration instances into the
 * documents collection of the declaration open in the parent form. A document is copied only if
 * its docId key is not present yet, which skips documents already in the target and repeats among
 * the sources. Each copy gets the next sortIndex and is stored, and the target declaration is
 * stored last.
 */
package com.torvaren.customs.activity;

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

public class STCopyAllDocs  implements Activity  {

	public STCopyAllDocs() {
		super();
	}

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		
		final String iid[] = param.getParameterValues("iid");
		if (iid == null)
			return;
		Type type = ctx.getTypeFactory().getType("STDeclaration");
		// Получаем экземпляр таможенной декларации, из которой вызвали активити.
		Form declForm = (Form)ctx.getParent().getSessionObject("_form");
		Instance declInst = declForm.getInstance();
		// Получаем коллекцию declaration/documents в параметр декларации отгрузки.
		Collection<Instance> declDoc = (Collection<Instance>)Util.get(declInst, "documents");
		// Keys of the documents already in the target seed the duplicate check, and each new copy
		// adds its key.
		List <String> uniqueDocs = new ArrayList<String>();
		for (Iterator<Instance> it0 = declDoc.iterator(); it0.hasNext();)
			uniqueDocs.add(docId(it0.next()));
		// Each iid must parse as a long, and it is looked up as an STDeclaration instance.
		for (int i = 0; i < iid.length; i++) {
			Instance decl = type.getInstance(Long.parseLong(iid[i]));
			//  Получаем коллекцию товаров отгрузки.
			Collection<Instance> wares = (Collection<Instance>)Util.get(decl, "wares");
			for (Iterator<Instance> it = wares.iterator(); it.hasNext();) {
				//  Для каждого товара получаем его параметры и коллекцию документов.
				Instance ware = it.next();
				// Copies are created from the value type declared by the ware's
				// DTPresentedDocument attribute.
				Type typeDoc = getType(ware, "DTPresentedDocument");
				Collection<Instance> documents = (Collection<Instance>)Util.get(ware, "DTPresentedDocument");			
				for (Iterator<Instance> it1 = documents.iterator(); it1.hasNext();) {
					Instance doc = it1.next();
					String indoc = docId(doc);
					//  Если такого документа еще нет в получателе, то вставляем его.
					
					if(!uniqueDocs.contains(indoc)) {
						uniqueDocs.add(indoc);
						Instance in = typeDoc.newInstance();
						Util.copyWithoutRef(doc, in);
						// sortIndex is the target's size plus one, taken before adding: with 3
						// documents present, the copy gets 4.
						Integer sortInt = declDoc.size()+1;
						Util.set(in, sortInt.shortValue(),"sortIndex"); 
						declDoc.add(in);
						in.store();
					}
				}
			}
		}
		declInst.store();
	
	}	

	// Формируем ID документа, как PrDocumentModeCode.code + prDocumentNumber + prDocumentDate.
	// TDCopyAllDocs and DTCopyAllDocs key their documents the same way.
	static String docId(Instance doc) {
		String indoc = "";
		if(!Util.isEmptyOrNull(doc, "PrDocumentModeCode.code"))
			indoc += Util.get(doc, "PrDocumentModeCode.code");
		if(!Util.isEmptyOrNull(doc, "prDocumentNumber"))
			indoc += Util.get(doc, "prDocumentNumber");
		if(!Util.isEmptyOrNull(doc, "prDocumentDate"))
			indoc += Format.c(Util.get(doc, "prDocumentDate"));
		return indoc;
	}

	// Получаем тип значения атрибута.
	private Type getType(Instance ware, String name) {
		Type wareType = ware.getType();
		Attribute attr = wareType.getAttribute(name);
		return attr.getValueType();
	}
}
