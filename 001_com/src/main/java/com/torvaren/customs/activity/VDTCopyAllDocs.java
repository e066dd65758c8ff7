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

public class VDTCopyAllDocs implements Activity {
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, 
		HttpServletResponse response, Parameters param) throws Exception {
		
		// 1.Получить список выбранных id
		String[] iid = param.getParameterValues("iid");
		if (iid == null) return;
		// 2.Получить для Type = VDTDeclaration через ctx.getTypeFactory()
		Type type = ctx.getTypeFactory().getType("VDTDeclaration");
		// взять навигационную форму
		Form declForm = (Form) ctx.getParent().getSessionObject("_form");
		// 3.Получить коллекцию документов для обрабатываемой декларации
		Collection<Instance> declDoc = (Collection<Instance>) Util.get(declForm.getInstance(), "documents");
		// 4. Сформировать список уникальных документов для текущей обрабатываемой декларации
		List<String> uniqueDocs = new ArrayList<String>();
		// 4.1. Учесть документы, уже имеющиеся в декларации
		for (Instance exist : declDoc) {
			uniqueDocs.add(docKey(exist));
		}
		// 5.For all outside items
		for (int i = 0; i < iid.length; i++) {
			// 5.1.Получить декларацию (instance) по ее id
			Instance decl = type.getInstance(Long.parseLong(iid[i]));
			// 5.2.Получить коллекцию WARES
			Collection<Instance> wares = (Collection<Instance>) Util.get(decl, "wares");
			// 5.3.For all wares
			for (Iterator<Instance> it = wares.iterator(); it.hasNext();) {
				Instance ware = it.next();
				// 5.3.0.Взять Type for presentedDocument
				Type typeDoc = getType(ware, "VDTPresentedDoc");
				// 5.3.1.получить коллекцию представленных документов для сайта
				Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "VDTPresentedDoc");
				// 5.3.2.For all documents
				for (Instance doc : documents) {
					// 5.3.3.Получить ключ документа
					String indoc = docKey(doc);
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
					// store копируемый документ
					in.store();
				}
			}
		}
		declForm.getInstance().store();
	}

	// Ключ документа: docKindCode.code + docId + docCreationDate.
	private String docKey(Instance doc) {
		String key = "";
		if (!Util.isEmptyOrNull(doc, "docKindCode.code")) {
			key = key + Util.get(doc, "docKindCode.code");
		}
		if (!Util.isEmptyOrNull(doc, "docId")) {
			key = key + Util.get(doc, "docId");
		}
		if (!Util.isEmptyOrNull(doc, "docCreationDate")) {
			key = key + Format.c(Util.get(doc, "docCreationDate"));
		}
		return key;
	}

	private Type getType(Instance ware, String name) {
		Type wareType = ware.getType();
		Attribute attr = wareType.getAttribute(name);
		return attr.getValueType();
	}
    
}
