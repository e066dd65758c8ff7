/*
 * Copies the correction stage, cause and five change codes from the instance on the session form
 * onto every child of its declaration, then stores each child. The typeName parameter picks the
 * parent type. When the form holds one of that parent's children, the code steps up through the
 * child's "declaration" field; otherwise the form instance itself is the parent.
 */
package com.torvaren.customs.activity.kec;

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

public class KECCopyCorrectionReason implements Activity {

	@Override
	public void process(
			Context ctx, 
			ActionMapping mapping,
			HttpServletRequest request, 
			HttpServletResponse response,
			Parameters param) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		Instance in = form.getInstance();
		// typeName must be present, since equals is called on it directly. A value that matches
		// none of the six names leaves wares null, and nothing is copied.
		String from = param.getParameterValue("typeName");
		Instance decl = null;
		Collection wares = null;
				if (from.equals("KECDTDeclaration")){
					decl = Util.instanceOf(in, "KECDTIndividualWaybill")?
							(Instance) Util.get(in, "declaration") : in;
					wares = Util.getCollection(decl, "individualWaybill");
				}
				if (from.equals("KECPTDDeclaration")){
					decl = Util.instanceOf(in, "KECPTDIndividualWaybill")?
							(Instance) Util.get(in, "declaration") : in;
					wares = Util.getCollection(decl, "individualWaybill");
				}
				if (from.equals("KECDTIndividualWaybill")){
					// Example: typeName "KECDTIndividualWaybill" with a KECDTWare on the form
					// makes decl that ware's waybill, so all of the waybill's "wares" get the
					// codes.
					decl = Util.instanceOf(in, "KECDTWare")?
							(Instance) Util.get(in, "declaration") : in;
					wares = Util.getCollection(decl, "wares");
				}
				if (from.equals("KECPTDIndividualWaybill")){
					decl = Util.instanceOf(in, "KECPTDWare")?
							(Instance) Util.get(in, "declaration") : in;
					wares = Util.getCollection(decl, "wares");
				}
				if (from.equals("KECDTECDeclaration")){
					decl = Util.instanceOf(in, "KECDTECIndividualWaybill")?
							(Instance) Util.get(in, "declaration") : in;
					wares = Util.getCollection(decl, "individualWaybill");
				}
				if (from.equals("KECDTECIndividualWaybill")){
					decl = Util.instanceOf(in, "KECDTECWare")?
							(Instance) Util.get(in, "declaration") : in;
					wares = Util.getCollection(decl, "wares");
				}


		if (wares!=null){
	    Iterator it = wares.iterator();
		while (it.hasNext()){
			Instance ware = (Instance) it.next();
			
			// Values are read from the form instance in, not from decl. When in is itself a child,
			// its own codes go to every sibling, including itself.
			Util.set(ware, Util.get(in, "correctionStage.code"),"correctionStage.code");
			Util.set(ware, Util.get(in, "correctionCause.code"),"correctionCause.code");
			Util.set(ware, Util.get(in, "correctionChanges1.code"),"correctionChanges1.code");
			Util.set(ware, Util.get(in, "correctionChanges2.code"),"correctionChanges2.code");
			Util.set(ware, Util.get(in, "correctionChanges3.code"),"correctionChanges3.code");
			Util.set(ware, Util.get(in, "correctionChanges4.code"),"correctionChanges4.code");
			Util.set(ware, Util.get(in, "correctionChanges5.code"),"correctionChanges5.code");
			// Each child is stored separately; decl itself is not stored here.
			ware.store();
		}
		}
	}
}
