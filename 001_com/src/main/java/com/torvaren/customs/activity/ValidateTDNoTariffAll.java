/*
 * Builds a zero-rate object for each ware of a TD or Epi consignment form without checking
 * presented documents. process takes the declaration date, reading it from the linked
 * "declaration" instance for the two Epi consignment kinds. It then calls init to resolve the type
 * code and classifier collection from the form's "type" annotation. For each ware, processNotarif
 * fills a NoTariffObject, publishes it to the parent context and runs Refresh on it, and the
 * collected list is written to ctx as "data".
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.no.tariff.NoTariffObject;
import com.torvaren.customs.no.tariff.activity.Refresh;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Активити валидации нулевых ставок
 */
public class ValidateTDNoTariffAll implements Activity {
    /**
     * Key set to "true" on the shared Parameters before each Refresh call; the value remains in
     * param afterwards.
     */
    public static final String DONT_VERIFY = "dontVerify";

    /**
     * These fields keep their values from one call to the next; init replaces the type fields only
     * when a classifier code matches.
     */
    private Date declarationDate = null;
    private String currentTypeCode = null;
    private String currentKindCode = null;
    private Collection<Instance> currentTypes = null;
    private Refresh refreshNoTarif = new Refresh();

    public ValidateTDNoTariffAll() {}

    public void process(Context                ctx,
                        ActionMapping          mapping,
                        HttpServletRequest     request,
                        HttpServletResponse    response,
                        Parameters             param
    ) throws Exception {
        Context parentCtx = ctx.getParent();
        Form form = (Form) parentCtx.getSessionObject("_form");
        Instance declaration = form.getInstance();
        // For EpiAutoWareConsignment and EpiRailwayWareConsignment forms, the date comes from the
        // linked "declaration" instance rather than from the form's own instance.
        if(!Util.instanceOf(declaration, "EpiAutoWareConsignment") && !Util.instanceOf(declaration, "EpiRailwayWareConsignment")) {
            declarationDate = (Date)Util.get(declaration, "declarationDate");
        } else {
            declarationDate = (Date)Util.get((Instance)Util.get(declaration, "declaration"), "declarationDate");
        }
        // init derives the date again by the same rule, then sets currentTypeCode and
        // currentTypes, which processNotarif copies into every object.
        init(form, parentCtx, declaration);


        Collection<Instance> wares = (Collection<Instance>) Util.get(declaration, "wares");
        
        // A missing or empty ware collection still yields an empty "data" list, so readers of ctx
        // always find a list.
        if(wares == null || wares.size() == 0) {
            ctx.putSessionObject("data", new ArrayList<NoTariffObject>());
            return;
        }
        
        List<NoTariffObject> listNoTariff = new ArrayList<NoTariffObject>();
        
        Iterator<Instance> itwares = wares.iterator();
        while (itwares.hasNext()) {
            Instance ware = itwares.next();
            String nomenclatureCode = (String)Util.get(ware, "nomenclature.code");
            // Wares are not skipped when their nomenclature code is null or empty, so the list has
            // one entry per ware, in iteration order.
            NoTariffObject noTariff = processNotarif(parentCtx, mapping, request, response, param, nomenclatureCode);
            listNoTariff.add(noTariff);
        }

        ctx.putSessionObject("data",listNoTariff);
    }

    private NoTariffObject processNotarif(Context parentCtx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param, String nomenclatureCode) throws Exception {
        NoTariffObject no = new NoTariffObject();
        no.setDate(declarationDate);
        no.setNomenclature(nomenclatureCode);
        // The kind code passed on is always the literal "7", not the currentKindCode found by
        // init.
        no.setCurrentKindCode("7");
        no.setCurrentTypeCode(currentTypeCode);
        no.setTypes(currentTypes);

        // Each ware overwrites the parent's "data" object, so after the loop it holds the last
        // ware's object.
        parentCtx.putSessionObject("data",no);
        param.put(DONT_VERIFY,"true");
        refreshNoTarif.process(parentCtx, mapping, request, response, param);
        return no;
    }

    private void init(Form form, Context parentCtx, Instance declaration) throws UJSException {
        if(!Util.instanceOf(declaration, "EpiAutoWareConsignment") && !Util.instanceOf(declaration, "EpiRailwayWareConsignment")) {
            declarationDate = (Date)Util.get(declaration, "declarationDate");
        } else {
            declarationDate = (Date)Util.get((Instance)Util.get(declaration, "declaration"), "declarationDate");
        }

        Type type = form.getType();
        // Only the first annotation value is compared with classifier codes; an absent or empty
        // annotation throws UJSException.
        String[] str = type.getAnnotation("type");
        if(str == null || str.length == 0) throw new UJSException("В модели отсутствует тип декларации.");
        Type dtType = parentCtx.getTypeFactory().getType("DeclarationTypeClassifier");
        Collection<Instance> col = dtType.getInstances();
        Iterator<Instance> it = col.iterator();
        // The first classifier entry whose code matches wins; with no match, the type fields keep
        // their previous values and the objects carry them unchanged.
        while(it.hasNext()){
            Instance in = it.next();
            String code = (String)Util.get(in, "code");
            if(!str[0].equals(code)) continue;
            currentTypeCode = code;
            code = (String)Util.get(in, "kindCode");
            currentKindCode = code;
            Instance dt = dtType.newInstance();
            currentTypes = Util.findByCodeOnOffFK(dt, declarationDate, "kindCode", code);
            break;
        }
    }
}
