/*
 * Copies the package-pallet detail rows chosen in the request from the ware on the form to every
 * other ware of the same consignment. The form is first updated from the request. Each selected id
 * is then matched against the source ware's EpiPackagePalletDetails, and each match is copied into
 * a new EpiPackagePalletDetails instance added to the target ware's own collection. No store call
 * is made here.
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
import org.configurator.Type;

public class EPICopyPackagePallet implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        Form form = (Form) ctx.getSessionObject("_form");
		form.update(param);
        Type type = ctx.getTypeFactory().getType("EpiPackagePalletDetails");
        Instance declarationWare = form.getInstance();
        Collection<Instance> declarationDetails = Util.getCollection(declarationWare,"EpiPackagePalletDetails");
        Instance declaration = (Instance) Util.get(declarationWare,"wareConsignment");
        String [] paramIds = param.getParameterValues("iidEpiPackagePalletDetail");
        // Without selected ids nothing is copied, although the form has already been updated from
        // the request.
        if (paramIds == null) return;
		Collection<Instance> wareInstances = Util.getCollection(declaration,"wares");

		for (Instance wareInstance : wareInstances) {
		    // The ware being edited is the source, so it never receives copies of its own rows.
		    if (wareInstance.id().equals(declarationWare.id())) continue;
            Collection<Instance> existDeclarationDetails = Util.getCollection(wareInstance,"EpiPackagePalletDetails");
			// Numbering continues after the target's existing rows. With 3 rows already there, the
			// copies get sortIndex 4, 5 and so on.
			short sortIndex = (short) (existDeclarationDetails.size() + 1);
			for (Instance detailInstance : declarationDetails) {
			    boolean b = false;
			    for (int i = 0; i < paramIds.length; i++) {
                    String s = paramIds[i];
                    // Each parameter is parsed as a long, so a value that is not a number throws
                    // NumberFormatException and stops the copy.
                    if (detailInstance.id().compareTo(Long.valueOf(Long.parseLong(s))) == 0) {
                        b = true;
                        break;
                    }
                }
				if (b) {
				    Instance newDet = type.newInstance();
					Util.copyWithoutRef(detailInstance, newDet);
					Util.set(newDet,sortIndex++,"sortIndex");
					existDeclarationDetails.add(newDet);
				}
			}
		}

	}
}
