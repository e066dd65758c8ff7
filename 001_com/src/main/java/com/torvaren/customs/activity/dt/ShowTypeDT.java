/*
 * Builds a filtered, paged list of declarations of the requested type and stores it in the session
 * as the current form. process loads the user's properties by nick and creates an empty example
 * instance of the type. It then calls preProcess, which reads the search parameters, turns blanks
 * into null criteria in a map, keeps the raw values in dtAll-prefixed session objects and copies
 * them into the example. process picks a named filter query from the selectType prefix and the
 * criteria present, runs filterByExample, and stores the Filter under _form before writing the
 * properties back.
 */
package com.torvaren.customs.activity.dt;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.PropertiesUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Filter;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

public class ShowTypeDT implements Activity {

    /**
     * Per-user properties loaded by nick at the start of process and saved back with
     * PropertiesUtil.update at its end.
     */
    private Properties prop;
    /**
     * Prefix of the session keys preProcess writes, and the value it stores as dType.
     */
    final String typeKind = "dtAll";

    public ShowTypeDT() {
    }

    public void process(Context ctx,
                        ActionMapping mapping,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        Parameters param) throws Exception {

        // Requires the user form in the session under _user; its nick selects the properties and
        // is copied into the example instance.
        Form user = (Form) request.getSession().getAttribute("_user");
        String nick = (String) Util.get(user.getInstance(), "nick");
        prop = PropertiesUtil.load(nick);

        boolean isShowAll = param.getParameterValue("show_all") != null;
        String typeName = request.getParameter("typeName");
        Type type = ctx.getTypeFactory().getType(typeName);
        Instance ins = type.newInstance();

        // get returns an empty string for a missing parameter, so an absent selectType gives bare
        // query names such as ShowType.
        String sType = get("selectType", param, request);
        sType = sType == null ? "" : sType;
        String size = get("listSize", param, request);
        // A missing or blank listSize means 20 rows per page; a non-numeric one makes
        // Integer.parseInt throw.
        size = size == null || size.trim().length() == 0 ? "20" : size;
        ctx.putSessionObject(getType(ins) + "selectType", sType);

        Filter filter = new Filter(typeName, ins, null, type, "", sType + "ShowType");
        Map<String, Object> map = preProcess(ctx, param, ins, request, typeName);
        Util.set(ins, Util.get(user.getInstance(), "nick"), "nick");
        // The cast requires the factory's type to be a PredictableType, which supplies paging and
        // filterByExample.
        PredictableType pt = (PredictableType) type;
        pt.setPageSize(Integer.parseInt(size));

        if (!isShowAll) {

            // preProcess maps a blank numberDoc to null, so the key is dropped; otherwise the
            // query name gains Pc, e.g. selectType Im with a document number gives ImPcShowType.
            if (map.get("numberDoc") == null) {
                map.remove("numberDoc");
            } else {
                sType += "Pc";
            }

            // With no goods criteria (nomenclature code, description, country) those keys are
            // removed and the plain ShowType query runs; any one of them switches to AddShowType,
            // e.g. ImAddShowType.
            if (map.get("nomenclature.code") == null && map.get("nomDesc") == null && map.get("country.alpha2") == null) {
                map.remove("nomenclature.code");
                map.remove("nomDesc");
                map.remove("country.alpha2");
                filter.setCollection((Collection) pt.filterByExample(sType + "ShowType", ins, map).getInstances());
            } else {
                filter.setCollection((Collection) pt.filterByExample(sType + "AddShowType", ins, map).getInstances());
            }
        } else {
            filter.setCollection((Collection) pt.filterByExample("FullShowTypeNotTrash", ins).getInstances());
        }

        // Set after the branch so the prefix matches the query name actually used, including a Pc
        // suffix.
        filter.setFilterPrefix(sType + "ShowType");
        ctx.putSessionObject("_form", filter);
        PropertiesUtil.update(prop, nick);

    }

    /**
     * Resets paging to the first page, reads every search parameter, and returns the map of
     * non-blank criteria while also storing raw values in the session and on the example instance.
     */
    private Map<String, Object> preProcess(Context ctx,
                                           Parameters param,
                                           Instance in,
                                           HttpServletRequest request,
                                           String typeName) {

        Map<String, Object> map = new HashMap<String, Object>();
        ctx.getSession().setAttribute("pageIndex", "0");
        ctx.putSessionObject("dType", typeKind);

        String anyCode = get("unp.code", param, request);
        String anyName = get("anyName", param, request);
        String anyDate = get("anyDate", param, request);
        String anyOffDate = get("anyOffDate", param, request);
        String nomCode = get("nomenclature.code", param, request);
        String nomDesc = get("nomDesc", param, request);
        String acceptNumber = get("acceptNumber", param, request);
        String regNumber1 = get("regNumber1", param, request);
        String regNumber2 = get("regNumber2", param, request);
        String customsProcedure = get("customsProcedure", param, request);
        String customsModeCode = get("customsModeCode", param, request);
        String electronicDocumentSign = get("electronicDocumentSign", param, request);
        String prDocumentNumber = get("prDocumentNumber", param, request);
        String numberDoc = get("numberDoc", param, request);
        String countryAlpha2 = get("country.alpha2", param, request);
        String fillerSurname = get("fillerSurname", param, request);

        // For types other than DTDeclaration, procedure, mode code and electronic sign come from
        // the parent context's _form instance rather than the request, so that parent form must
        // exist.
        if (!"DTDeclaration".equals(typeName)) {

            Form form = (Form) ctx.getParent().getSessionObject("_form");
            customsProcedure = (String) Util.get(form.getInstance(), "customsProcedure");
            customsModeCode = (String) Util.get(form.getInstance(), "CustomsMode.code");
            electronicDocumentSign = (String) Util.get(form.getInstance(), "ElectronicDocumentSign");
        }

        set(map, "unp.code", anyCode);
        set(map, "anyName", anyName);
        set(null, "anyDate", Format.b(Date.class, anyDate));
        set(map, "anyOffDate", Format.b(Date.class, anyOffDate));
        set(map, "nomenclature.code", nomCode);
        set(map, "nomDesc", nomDesc);
        set(map, "country.alpha2", countryAlpha2);
        set(map, "acceptNumber", acceptNumber);
        set(map, "regNumber1", regNumber1);
        set(map, "regNumber2", regNumber2);
        set(map, "customsProcedure", customsProcedure);
        set(map, "customsModeCode", customsModeCode);
        set(map, "electronicDocumentSign", electronicDocumentSign);
        set(map, "prDocumentNumber", prDocumentNumber);
        set(map, "numberDoc", numberDoc);

        if ("DTDeclaration".equals(typeName)) {
            set(map, "customsProcedure", customsProcedure);
            set(map, "customsModeCode", customsModeCode);
        }

        if (Util.instanceOf(in, "DTDeclaration") || Util.instanceOf(in, "KDTDeclaration")) {

            set(map, "fillerSurname", fillerSurname);
        }

        // Raw entered strings are kept, empty ones included, under keys such as dtAllanyCode.
        ctx.putSessionObject(typeKind + "electronicDocumentSign", electronicDocumentSign);
        ctx.putSessionObject(typeKind + "customsProcedure", customsProcedure);
        ctx.putSessionObject(typeKind + "customsModeCode", customsModeCode);
        ctx.putSessionObject(typeKind + "anyCode", anyCode);
        ctx.putSessionObject(typeKind + "anyName", anyName);
        ctx.putSessionObject(typeKind + "anyDate", anyDate);
        ctx.putSessionObject(typeKind + "anyOffDate", anyOffDate);
        ctx.putSessionObject(typeKind + "nomCode", nomCode);
        ctx.putSessionObject(typeKind + "nomDesc", nomDesc);
        ctx.putSessionObject(typeKind + "countryAlpha2", countryAlpha2);
        ctx.putSessionObject(typeKind + "acceptNumber", acceptNumber);
        ctx.putSessionObject(typeKind + "regNumber1", regNumber1);
        ctx.putSessionObject(typeKind + "regNumber2", regNumber2);
        ctx.putSessionObject(typeKind + "prDocumentNumber", prDocumentNumber);
        ctx.putSessionObject(typeKind + "numberDoc", numberDoc);

        if (Util.instanceOf(in, "DTDeclaration") || Util.instanceOf(in, "KDTDeclaration")) {
            ctx.putSessionObject(typeKind + "fillerSurname", fillerSurname);
        }

        // One code term and one name term fill the sender, recipient and declarant fields, and the
        // name also fills outNumber, so the example matches on all of them.
        Util.set(in, Format.b(String.class, anyCode), "sender.code");
        Util.set(in, Format.b(String.class, anyCode), "recipient.code");
        Util.set(in, Format.b(String.class, anyCode), "declarant.code");
        Util.set(in, Format.b(String.class, anyName), "sender.name");
        Util.set(in, Format.b(String.class, anyName), "recipient.name");
        Util.set(in, Format.b(String.class, anyName), "declarant.name");
        Util.set(in, Format.b(String.class, anyName), "outNumber");
        Util.set(in, Format.b(String.class, regNumber1), "regNumber1");
        Util.set(in, Format.b(String.class, regNumber2), "regNumber2");
        Util.set(in, Format.b(String.class, acceptNumber), "acceptNumber");
        Util.set(in, Format.b(String.class, customsModeCode), "CustomsMode.code");
        Util.set(in, Format.b(String.class, customsProcedure), "customsProcedure");
        Util.set(in, Format.b(String.class, electronicDocumentSign), "ElectronicDocumentSign");
        Util.set(in, Format.b(String.class, countryAlpha2), "country.alpha2");

        if (Util.instanceOf(in, "DTDeclaration") || Util.instanceOf(in, "KDTDeclaration")) {
            Util.set(in, Format.b(String.class, fillerSurname), "filler.surname");
        }

        // When Format.b yields no Date for anyDate, declarationDate gets a fixed default date
        // instead.
        Date d = (Date) Format.b(Date.class, anyDate);

        if (d == null) {
            Util.set(in, Util.getDate("01.04.2006"), "declarationDate");
        } else {
            Util.set(in, d, "declarationDate");
        }

        return map;
    }

    /**
     * A null map makes the call a no-op. Strings empty after trimming are stored as null, so the
     * key stays present with a null value, which process's null checks rely on; non-string values,
     * null and Date included, are stored as given.
     */
    private void set(Map<String, Object> map, String name, Object value) {

        if (map != null) {

            if (value instanceof String) {

                String val = (String) value;

                val = val == null ? null :
                        (val.trim().length() == 0 ? null : val);
                map.put(name, val);

            } else {

                map.put(name, value);
            }
        }
    }

    /**
     * Reads only the Parameters object and turns a missing value into an empty string, so callers
     * never see null.
     */
    private String get(String name, Parameters param, HttpServletRequest request) {

        String value = param.getParameterValue(name);
        return value == null ? "" : value;
    }

    /**
     * Returns dtAll for DTDeclaration instances and null for any other; process uses it as the
     * prefix of the selectType session key.
     */
    private String getType(Instance instance) {

        String type = null;

        if (Util.instanceOf(instance, "DTDeclaration")) {
            type = "dtAll";
        }

        return type;
    }
}
