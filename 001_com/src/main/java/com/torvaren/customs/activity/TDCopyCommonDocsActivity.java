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

public class TDCopyCommonDocsActivity implements Activity {
	
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, 
		HttpServletResponse response, Parameters param) throws Exception {
		
		Form form = (Form) ctx.getSessionObject("_form");
		Instance decl = form.getInstance();
		String[] iid_docs = param.getParameterValues(param.getParameterValue("idsDocs"));
		Boolean clearDocs = "1".equals(param.getParameterValue("clearDocs"));
		String[] iid_wares = param.getParameterValues(param.getParameterValue("idsWares"));
		
		if (clearDocs && iid_wares != null) {
        	DeleteAllRecordsInAllWares.deleteInSelectedWaresAllRecords(request, iid_wares, "TDPresentedDocument");
		}
		
		if (iid_docs == null || iid_wares == null) return;
		Type commonDocType = getType(decl, "documents");
		
		for (int i = 0; i < iid_wares.length; i++) {
			// получить размещение
			Type type = getType(decl, "wares");
			long id = Long.parseLong(iid_wares[i]);
			Instance ware = type.getInstance(id);
			// получить коллекцию представленных документов для сайта
			Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "TDPresentedDocument");
			// удалить все записи
			if (clearDocs) documents.clear();
			// начать добавлять с последней записи
			// 2.2.1.получить тип реквизита для документов (у сайта)
			// 2.2.1.1.получить тип для сайта
			// 2.2.1.2.получить тип атрибута документов для сайта
			for (int j = 0; j < iid_docs.length; j++) {
				// А здесь мы добавляем в коллекцию documents
				long idDoc = Long.parseLong(iid_docs[j]);
				// получить общий документ из декларации
				Instance commonDoc = commonDocType.getInstance(idDoc);
				Type typeDoc = getType(ware, "TDPresentedDocument");
				// Добавить в коллекцию буфер
				Instance doc = typeDoc.newInstance();
				Util.copyWithoutRef(commonDoc, doc);
				documents.add(doc);
				// сохранить в БД
				doc.store();				
			}
			// Переиндексация
			// Преобразовали документы в List
			List list = new ArrayList(documents);
			// Создали компарартор
			Comparator comparator = new AscInstanceComparator("PrDocumentModeCode.code", "prDocumentDate", "prDocumentNumber");
			// Отсортировали
			Collections.sort(list, comparator);
			documents.clear();
			documents.addAll(list);
			
			short sortIndex = 0;
			for (Instance in : documents) {
				Util.set(in, new Short(++sortIndex), "sortIndex");
				in.store();
			}
			ware.store();
		}
	}
    
    private Type getType(Instance in, String name) {
		Type type = in.getType();
		Attribute attr = type.getAttribute(name);
		return attr.getValueType();
	}
    
}
