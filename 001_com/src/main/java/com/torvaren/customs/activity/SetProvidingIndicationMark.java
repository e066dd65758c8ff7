/*
 * Writes one providingIndicationMark value onto every document of every ware in the declaration
 * linked to the session form, storing each document as soon as it is set. Which document
 * collection is read from a ware depends on whether the declaration is a TDDeclaration.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class SetProvidingIndicationMark implements Activity {
	
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param)	throws Exception {
		String signString = param.getParameterValue("sign");
		// A missing or non-numeric sign makes the Integer constructor throw NumberFormatException
		// before anything is changed.
		Integer sign = new Integer(signString);
		
		Form form = (Form) ctx.getSessionObject("_form");
		Instance in = form.getInstance();
		Instance declaration = (Instance) Util.get(in, "declaration");
		
		// TDDeclaration wares keep their documents under "TDPresentedDocument"; all other
		// declarations use "additionalDocuments".
		String documentsType = Util.instanceOf(declaration, "TDDeclaration") ? "TDPresentedDocument" : "additionalDocuments";
		
		Collection<Instance> wares = Util.getCollection(declaration, "wares");
		for(Instance ware : wares) {
			Collection<Instance> documents = Util.getCollection(ware, documentsType);
			for(Instance document : documents) {
				Util.set(document, sign, "providingIndicationMark");
				document.store();
			}
		}
	}
}
