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

public class VDTAddDocsFromWares implements Activity {
	
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, 
		HttpServletResponse response, Parameters param) throws Exception {
		
		Boolean clearDocs = "1".equals(param.getParameterValue("clearDocs"));
		Form declForm = (Form) ctx.getSessionObject("_form");
		Instance decl = declForm.getInstance();
		Collection<Instance> declDoc = (Collection<Instance>) Util.get(declForm.getInstance(), "documents");
		
		if (clearDocs && !declDoc.isEmpty()) {
			Iterator<Instance> it = declDoc.iterator();
			while(it.hasNext()){
				Instance doc = it.next();
				doc.delete();
				it.remove();
			}
		}
		
		List<String> uniqueDocs = new ArrayList<String>();
		Collection<Instance> wares = (Collection<Instance>) Util.get(decl, "wares");

		for (Iterator<Instance> it = wares.iterator(); it.hasNext();) {
			Instance ware = it.next();
			// 5.3.0.Взять Type for presentedDocument
			Type typeDoc = getType(ware, "VDTPresentedDoc");
			// 5.3.1.получить коллекцию представленных документов для сайта
			Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "VDTPresentedDoc");
			// 5.3.2.For all documents
			for (Instance doc : documents) {
				// 5.3.3.Получить ключ документа
				String indoc = "";
				if (!Util.isEmptyOrNull(doc, "docKindCode.code")) {
					indoc = indoc + Util.get(doc, "docKindCode.code");
				}
				if (!Util.isEmptyOrNull(doc, "docId")) {
					indoc = indoc + Util.get(doc, "docId");
				}
				if (!Util.isEmptyOrNull(doc, "docCreationDate")) {
					indoc = indoc + Format.c(Util.get(doc, "docCreationDate"));
				}
				// 5.3.4.Если ключ найден в списке (5.4), то переходим к следующем doc.
				if (uniqueDocs.contains(indoc)) continue;
				// 5.5.Сохранить ключ
				uniqueDocs.add(indoc);
				// 5.3.6.Создать instance для представленного документа
				Instance in = typeDoc.newInstance();
				// 5.3.7.Скопировать поля из doc в in
				Util.copyWithoutRef(doc, in);
				// 5.3.7.Переопределить sortIndex
				Integer sortInt = declDoc.size() + 1;
				Util.set(in, sortInt.shortValue(), "sortIndex");
				// 5.3.8.Сохранить in в коллекцию declDoc
				declDoc.add(in);
				in.store();
			}
		}
	}
	
	private Type getType(Instance in, String name) {
		Type type = in.getType();
		Attribute attr = type.getAttribute(name);
		return attr.getValueType();
	}
    
}
