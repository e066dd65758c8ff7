/*
 * Builds a JSON list of the commission debits recorded for the declaration behind the parent
 * context's form, and leaves it in the session as "result". The parent form holds either a
 * ware-level record, whose "declaration" reference is followed, or the declaration itself. Either
 * way, a Debit example is filled with a declaration type label, outNumber and declarationDate and
 * matched through the Declaration filter. Each match becomes an object with numberDoc, docDate,
 * paymentCode and suma, and no match gives an empty "debits" array.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;
import com.sdicons.json.model.JSONArray;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class GetComissionDebits implements  Activity {
    public GetComissionDebits(){}

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        // The form read here belongs to the parent context, not to this activity's own context.
        Context parentCtx = ctx.getParent();
        Form formParent = (Form)parentCtx.getSessionObject("_form");
        Instance parentInstance = formParent.getInstance();
        TypeFactory fac = ctx.getTypeFactory();
        Type debitType = fac.getType("Debit");
        Instance debit = debitType.newInstance();
        Instance declaration;
        // Ware-level records lead to their declaration. The label then depends on that
        // declaration's type: FccpDeclaration or KDTTs get one label, and every other type gets
        // another.
        if (Util.instanceOf(parentInstance , "FccpWare") || Util.instanceOf(parentInstance , "KDTCalculationDetails"))
        {
            declaration = (Instance) Util.get(parentInstance, "declaration");
            if (Util.instanceOf(declaration , "FccpDeclaration") || Util.instanceOf(declaration , "KDTTs"))
                Util.set(debit,"КТС","declarationType");
            else Util.set(debit,"КДТ","declarationType");
        }
        else
        {
            // Any other parent instance is treated as the declaration itself. DTUtilization and
            // DTUS get one label, and everything else gets another.
            declaration = parentInstance;
            if (Util.instanceOf(declaration , "DTUtilization") || Util.instanceOf(declaration , "DTUS"))
                Util.set(debit,"РС","declarationType");
            else Util.set(debit,"ДТ","declarationType");
        }
        Util.set(debit, Util.get(declaration, "outNumber"), "outNumber");
        Util.set(debit, Util.get(declaration, "declarationDate"), "declarationDate");
        JSONArray debits = new JSONArray();
        // The label is part of the example used by the filter, so it must equal the value held in
        // the stored Debit records.
        Collection<Instance> col = ((PredictableType)debitType).filterByExample("Declaration", debit).getInstances();
        for (Instance in : col){
            JSONObject obj = new JSONObject();
            obj.getValue().put("numberDoc",new JSONString((String) Util.get(in, "paymentComission.numberDoc")));
            // The date and the amount are turned into text by Format.c and Format.cc before being
            // wrapped as JSON strings.
            obj.getValue().put("docDate",new JSONString(Format.c(Util.get(in, "paymentComission.docDate"))));
            obj.getValue().put("paymentCode",new JSONString((String) Util.get(in, "paymentCode")));
            obj.getValue().put("suma",new JSONString(Format.cc((Double) Util.get(in, "suma"))));
            debits.getValue().add(obj);
        }
        JSONObject result = new JSONObject();
        result.getValue().put("debits",debits);
        ctx.putSessionObject("result",result);

    }
}
