/*
 * Fills default unit fields on the session form's instance when a quantity field changes, and
 * returns a JSON definition carrying the same values to the client. The field name in
 * "currentName" decides which pair of unit fields is set.
 */
package com.torvaren.customs.controls.utilization;

import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

/**
 * Класс для контрола заполнения единиц измерения по умолчанию
 * для полей количества товара.
 */
public class FillDefaultUnit implements Control {

    public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request,
                                  HttpServletResponse response, Parameters param) throws Exception {
        JSONDefinition def = new JSONDefinition();
        Form form = (Form) ctx.getSessionObject("_form");
        Instance ware = form.getInstance();
        String field = param.getParameterValue("currentName");

        // Only "quantity" and "exciseQuantity" are handled. Any other name, including null, leaves
        // the instance untouched and returns an empty definition.
        if ("quantity".equals(field)) {
            // The instance and the returned choice receive identical code and short-name pairs, so
            // the stored data matches what the client shows. Change both together.
            Util.set(ware, "111", "unit.code");
            Util.set(ware, "СМ3, МЛ", "unit.short");
            Choice ch = new Choice();
            ch.add("unit.code", "", "111", 0);
            ch.add("unit.short", "", "СМ3, МЛ", 0);
            def.addChoice(ch);
        } else if ("exciseQuantity".equals(field)) {
            Util.set(ware, "117", "unitExcise.code");
            Util.set(ware, "ТПМ", "unitExcise.short");
            Choice ch = new Choice();
            ch.add("unitExcise.code", "", "117", 0);
            ch.add("unitExcise.short", "", "ТПМ", 0);
            def.addChoice(ch);
        }
        return def;
    }
}
