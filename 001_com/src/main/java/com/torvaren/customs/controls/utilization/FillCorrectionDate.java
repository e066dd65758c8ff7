/*
 * Handles a control on the session form's document. It reads a date from the request parameter
 * whose name arrives in "currentName", writes that date into "utOriginalRegisterDate" on every
 * item of the document's "wares" collection, and returns a JSON definition carrying the new value
 * back to the client.
 */
package com.torvaren.customs.controls.utilization;

import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * Класс для контрола автоматизированной корректировки поля "Дата первоначальной постановки на учет"
 * в заявке на утилизацию т/с.
 */
public class FillCorrectionDate implements Control {

    public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request,
                                  HttpServletResponse response, Parameters param) throws Exception {
        JSONDefinition def = new JSONDefinition();
        Form form = (Form) ctx.getSessionObject("_form");
        Instance dec = form.getInstance();
        Collection<Instance> wares = Util.getCollection(dec, "wares");
        String field = param.getParameterValue("currentName");
        // The read is indirect: "currentName" holds the name of the changed field, and that
        // field's submitted text is parsed as the date.
        Date correctionDate = Util.getDate(param.getParameterValue(field));

        for (Instance ware : wares) {
            Util.set(ware, correctionDate, "utOriginalRegisterDate");
            Choice ch = new Choice();
            // One choice is added per ware, so an empty collection returns an empty definition.
            ch.add("utOriginalRegisterDate", "", correctionDate, 0);
            def.addChoice(ch);
        }
        return def;
    }
}
