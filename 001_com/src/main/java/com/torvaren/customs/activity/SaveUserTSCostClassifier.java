/*
 * Saves the cost record held in the session form, but first looks for existing records that match
 * the values just submitted. A separate instance is filled only from the request and used as the
 * example for a filterByExample query, so the session instance is not changed unless it is saved.
 * The session instance is updated and stored when "toSave" is sent, when nothing matches, or when
 * the single match is the record itself. Otherwise the unsaved copy and a confirmation message go
 * into the session, and "op" selects the page to return to.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class SaveUserTSCostClassifier implements Activity {
	
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		
		Form curr = (Form) ctx.getSessionObject("_form");
		// A fresh instance of the same type, filled from the request, serves as the query example
		// without touching the session instance.
		Form form = new Form(curr.getType(), curr.getType().newInstance());
		form.update(param);
		
		// Clears a message left by an earlier attempt, so it reappears only when this call finds a
		// conflict.
		ctx.removeSessionObject("nonUniqueUserTSCostMessage");
		
		boolean isToSave = param.getParameterValue("toSave") != null;
		// An explicit toSave skips the match check, so a request that carries it stores the values
		// even when matches exist.
		if(isToSave){
			curr.update(param);
			curr.getInstance().store();
			return;
		}
		
		// true == nsi, false == классификатор
		boolean isNsi = param.getParameterValue("nsi") != null;
		
		//получаем кол-во записей с таким же кодом и страной происхождения
		PredictableType ct = (PredictableType) curr.getType();
		ct.setPageSize(10);
		PageableCollection<Instance> col = (PageableCollection<Instance>) ct.filterByExample("Insert", form.getInstance()).getInstances();
		
		if(col.size() == 0) {
			curr.update(param);
			curr.getInstance().store();
		} else if(col.size() == 1 && col.iterator().next().id().equals(curr.getInstance().id())){
			curr.update(param);
			curr.getInstance().store();
		} 
		else {			
			ctx.putSessionObject("nonUniqueUserTSCostMessage", "Код товара " + Format.c(Util.get(form.getInstance(), "code")) + ", страна происхождения " + Format.c(Util.get(form.getInstance(), "countryAlpha2")) + " уже содержит подконтрольную цену. Добавить новую запись в справочник?");
			ctx.putSessionObject("toCreateInstance", param.getParameterValue("toCreateInstance"));
			// Only the copy kept for confirmation gets isSystem set to false; the session instance
			// is untouched on this path.
			Util.set(form.getInstance(), Boolean.FALSE, "isSystem");
			ctx.putSessionObject("modifiedForm", form);
			// для определения страницы нужно узнать было ли обновление
			// классификатора или в нси
			if (isNsi)
				ctx.putObject("op", "classifier_nsi");
			else
				ctx.putObject("op", "classifier");
		}
	}
}
