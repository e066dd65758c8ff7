/*
 * Builds a paged, filtered list of instances of the type named by the request's "typeName" and
 * puts it into the session as the current "_form" Filter. Each setting is read from the request
 * parameter of the same name first and otherwise from per-user properties loaded by the user's
 * nick. The settings are the select type, list size, dates and accept number. The set calls write
 * the settings back into those properties, which are saved at the end. The prop field is loaded at
 * the start of process, and the get and set helpers depend on it. With "show_all" present, the
 * list uses the "FullShowType" filter without the value map. Otherwise it uses the select type
 * followed by "ShowType".
 */
package com.torvaren.customs.activity.ead;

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

public class ShowTypeEad implements Activity {

    /**
     * The current user's properties, replaced on each process call and read and written by get and
     * set.
     */
    private Properties prop;

    public void process(Context ctx, ActionMapping mapping,
            HttpServletRequest request, HttpServletResponse response,
            Parameters param) throws Exception {
        Form user = (Form) request.getSession().getAttribute("_user");
        String nick = (String) Util.get(user.getInstance(), "nick");
        prop = PropertiesUtil.load(nick);

        boolean isShowAll = (param.getParameterValue("show_all") != null);
        String typeName = request.getParameter("typeName");
        Type type = ctx.getTypeFactory().getType(typeName);

        Instance ins = type.newInstance();
        String declType = ins.getType().getName();
        // The type listed on the previous call is kept so preProcess can reset the page index when
        // the type changes.
        String prevType = (ctx.getSession().getAttribute("listType") != null) ? (String) ctx
                .getSession().getAttribute("listType")
                : "";
        ctx.getSession().setAttribute("listType", declType);

        String sType = get("selectType", param, request, "ead", typeName);
        if (sType == null)
            sType = "";
        String size = get("listSize", param, request, "ead", typeName);
        // A missing or blank list size falls back to 20. A non-numeric one makes parseInt throw
        // further down.
        if (size == null || size.trim().length() == 0) {
            size = "20";
        }
        set(null, "selectType", sType, "ead", typeName);
        set(null, "listSize", size, "ead", typeName);

        ctx.putSessionObject("eadselectType", sType);
        Filter filter = new Filter(typeName, ins, null, type, "",
                new StringBuilder(sType).append("ShowType").toString());
        Map<String, Object> map = preProcess(ctx, param, ins, request, prevType);

        Util.set(ins, Util.get(user.getInstance(), "nick"), "nick");

        PredictableType pt = (PredictableType) type;
        pt.setPageSize(Integer.parseInt(size));
        // The map from preProcess is used only by the filtered, not show-all, query.
        if (!isShowAll)
            filter.setCollection((Collection) pt.filterByExample(
                    new StringBuilder(sType).append("ShowType").toString(),
                    ins, map).getInstances());
        else
            filter.setCollection((Collection) pt.filterByExample(
                    "FullShowType", ins).getInstances());
        filter.setFilterPrefix(new StringBuilder(sType).append("ShowType")
                .toString());
        ctx.putSessionObject("_form", filter);

        PropertiesUtil.update(prop, nick);
    }

    /**
     * Blank strings go into the map as null. The property key is type + kindType + name, so type
     * "X", kind "ead" and name "listSize" give "XeadlistSize". A value that formats to null leaves
     * the stored property unchanged.
     */
    private void set(Map<String, Object> map, String name, Object value,
            String kindType, String type) {
        if (map != null) {
            if (value instanceof String)
                map.put(
                        name,
                        value == null ? null
                                : ((String) value).trim().length() == 0 ? null
                                        : value);
            else {
                map.put(name, value);
            }
        }
        String valStr = Format.c(value);
        if (valStr != null)
            prop.put(new StringBuilder(String.valueOf(type)).append(kindType).append(name)
                    .toString(), valStr.toString().trim());
    }

    /**
     * A request parameter takes priority, and otherwise the property saved under the same key as
     * in set is used.
     */
    private String get(String name, Parameters param,
            HttpServletRequest request, String kindType, String type) {
        String value = param.getParameterValue(name);
        if (value == null)
            return prop.getProperty(new StringBuilder(String.valueOf(type)).append(kindType)
                    .append(name).toString());
        return value;
    }

    private Map<String, Object> preProcess(Context ctx, Parameters param,
            Instance in, HttpServletRequest request, String prevType) {
        Map<String, Object> map = new HashMap<String, Object>();
        String declType = in.getType().getName();
        // Switching to another type sends the list back to page 0.
        if (!prevType.equals(declType)) {
            ctx.getSession().setAttribute("pageIndex", "0");
        }

        String type = in.getType().getName();
        ctx.putSessionObject("dType", "ead");
        String anyDate = get("anyDate", param, request, "ead", type);
        String anyOffDate = get("anyOffDate", param, request, "ead", type);
        // Next, anyDate is saved only to the properties, while anyOffDate and acceptNumber also
        // enter the map given to the filter. Both dates are converted with Format.b first.
        String acceptNumber = get("acceptNumber", param, request, "ead", type);
        set(null, "anyDate", Format.b(Date.class, anyDate), "ead", type);
        set(map, "anyOffDate", Format.b(Date.class, anyOffDate), "ead", type);
        set(map, "acceptNumber", acceptNumber, "ead", type);
        // The raw texts as read are kept in session objects under keys prefixed with "ead".
        ctx.putSessionObject("eadanyDate", anyDate);
        ctx.putSessionObject("eadanyOffDate", anyOffDate);
        ctx.putSessionObject("eadacceptNumber", acceptNumber);

        // The example instance gets the same three values, converted to String with Format.b.
        Util.set(in, Format.b(String.class, anyDate), "anyDate");
        Util.set(in, Format.b(String.class, anyOffDate), "anyOffDate");
        Util.set(in, Format.b(String.class, acceptNumber),
                "acceptNumber");
        // without a chosen date, fall back to a fixed default declaration date
        Date d = (Date) Format.b(Date.class, anyDate);
        if (d == null) {
            Util.set(in, Util.getDate("01.02.2021"), "declarationDate");
        } else {
            Util.set(in, d, "declarationDate");
        }

        return map;
    }
}
