/*
 * Copies the pallet detail rows selected on the current ware to every other ware of the same
 * declaration. The form is updated from the request first. Each selected source row is then cloned
 * into a new TDPackagePalletDetails instance, which is added to each target ware's collection with
 * the next free sortIndex.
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

/**
 * Копирование информации о поддонах с размещения
 */
public class TDCopyPackagePallet implements Activity {
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
                        HttpServletResponse response, Parameters param) throws Exception {
        Form form = (Form) ctx.getSessionObject("_form");
        // Updating before reading makes the copy include unsaved edits to the source rows.
        form.update(param);

        Type packagePalletType = ctx.getTypeFactory().getType("TDPackagePalletDetails");

        Instance sourceWare = form.getInstance();
        Collection<Instance> sourcePackagePalletDetails = Util.getCollection(sourceWare, "TDPackagePalletDetails");

        Instance declaration = (Instance) Util.get(sourceWare, "declaration");
        String[] idsToCopy = param.getParameterValues("iidTDPackagePalletDetail");
        // Nothing is copied when no rows were selected.
        if (idsToCopy == null) return;

        Collection<Instance> wares = Util.getCollection(declaration, "wares");
        for (Instance ware : wares) {
            // Skips the source ware so its own rows are not duplicated.
            if (ware.id().equals(sourceWare.id())) continue;
            Collection<Instance> packagePalletDetails = Util.getCollection(ware, "TDPackagePalletDetails");
            // Numbering continues after the existing rows. For example, a ware that already has 3
            // rows gets its copies numbered 4, 5 and so on.
            short sortIndex = (short) (packagePalletDetails.size() + 1);
            for (Instance sourcePackagePallet : sourcePackagePalletDetails) {
                boolean copy = false;
                for (String idToCopy : idsToCopy) {
                    // Rows are matched only by id. A selected id that is not numeric throws
                    // NumberFormatException. Copies keep the order of the source collection, not
                    // the order of the selected ids.
                    if (sourcePackagePallet.id().compareTo(Long.valueOf(Long.parseLong(idToCopy))) == 0) {
                        copy = true;
                        break;
                    }
                }
                if (copy) {
                    Instance newPackagePallet = packagePalletType.newInstance();
                    Util.copyWithoutRef(sourcePackagePallet, newPackagePallet);
                    Util.set(newPackagePallet, sortIndex++, "sortIndex");
                    packagePalletDetails.add(newPackagePallet);
                }
            }
        }
    }
}
