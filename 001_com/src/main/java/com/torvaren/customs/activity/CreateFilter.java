/*
 * Builds the lookup filter for a classifier attribute of the instance in the parent context's form
 * and stores it as this context's "_form". process reads the attribute name from typeName and
 * records whether a full filter was requested. It then either runs the ClassFilter classes named
 * in the attribute's classFilter metadata or calls execute. execute makes a blank example instance
 * of the attribute's basis type and sets its date bounds according to the owner's type, the
 * attribute name and the metadata; createCollection then runs a paged filter-by-example query on
 * it. Nomenclature lookups also get a second filter built from code prefixes, and the synch and
 * showAllBtnVisible flags are set from metadata.
 */
package com.torvaren.customs.activity;

import com.torvaren.configurator.collection.PageableInstanceCollectionList;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.filter.ClassFilter;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Settings;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Filter;
import com.torvaren.ujs.engine.tag.Form;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class CreateFilter
        implements
            Activity,
            PaymentConstants {

    /**
     * Used both as the request parameter and as the session key; the parameter must be present and
     * must also read as true for a full filter.
     */
    public static final String FULL = "_is_full_filter_";

    public void process(Context ctx, ActionMapping mapping,
            HttpServletRequest request, HttpServletResponse response,
            Parameters param) throws Exception {
        Context parent = ctx.getParent();
        Form form = (Form) parent.getSessionObject("_form");
        Instance ins = form.getInstance();
        Type type = ins.getType();
        String attrName = param.getParameterValue("typeName");
        // typeName names an attribute of the parent form's type, and that attribute's metadata
        // drives everything below.
        ctx.putSessionObject("typeName", attrName);

        // признак полного фильтра
        Boolean isFull = param.getParameterValue(FULL) != null
                && param.proceedAsBoolean(FULL);
        // isFull is kept in the session so later steps can tell a full filter from an initial one.
        ctx.putSessionObject(FULL, isFull);

        // The classFilter flag is cleared first so a value from an earlier lookup does not carry
        // over.
        ctx.removeSessionObject("classFilter");
        String[] classFilterNames = Util.getAllValuesOfMeta(type, attrName,
                "classFilter");
        if (classFilterNames != null && classFilterNames.length > 0) {
            // The flag is set whenever class filters are configured, even when a full filter then
            // goes on to execute.
            ctx.putSessionObject("classFilter", Boolean.TRUE);
            if (!isFull.booleanValue())// формирование первоначального фильтра с помощью классов
            {
                for (int i = 0; i < classFilterNames.length; i++) {
                    // Each name must be a class with a public no-argument constructor that
                    // implements ClassFilter; the classes run in metadata order, and execute is
                    // skipped afterwards.
                    ClassFilter filter = (ClassFilter) Class.forName(
                            classFilterNames[i]).newInstance();
                    filter.process(ctx, mapping, request, response, param);
                }
                return;
            }
        }

        // формирование первоначального фильтра напрямую
        execute(ctx, mapping, request, response, param);
    }

    protected void execute(Context ctx, ActionMapping mapping,
            HttpServletRequest request, HttpServletResponse response,
            Parameters param) throws Exception {
        // Reads the form and attribute again instead of taking them from process, so execute
        // depends only on the context and parameters.
        Context parent = ctx.getParent();
        Form form = (Form) parent.getSessionObject("_form");
        Instance ins = form.getInstance();
        Type type = ins.getType();
        String attrName = param.getParameterValue("typeName");
        String description = Util.getFirstValueOfMeta(type, attrName,
                "description");
        String[] clazz = Util.getAllValuesOfMeta(type, attrName,
                "classControl");
        String syn = Util.getFirstValueOfMeta(type, attrName, "synchronize");
        // && binds tighter than ||, so synchronisation is on when synchronize is "true", or when
        // classControl classes exist and synchronize is unset. For example, classControl present
        // with synchronize "false" gives false.
        boolean isSynch = "true".equalsIgnoreCase(syn)
                || clazz != null && clazz.length > 0
                && StringUtil.isNullOrEmpty(syn);
        String showAllBtn = Util.getFirstValueOfMeta(type, attrName,
                "showAllBtn");
        boolean isShowAllBtnVisible = "true".equalsIgnoreCase(showAllBtn);

        ComponentAttribute attr = (ComponentAttribute) type
                .getAttribute(attrName);
        // curr is a fresh instance of the attribute's basis type; the values set on it below form
        // the search example.
        Instance curr = attr.getBasisType().newInstance();

        String prefix = getFilterPrefix();
        // The arrivalCustomsOffice lookup on an EpiDeclaration replaces the default prefix with
        // its own.
        if ("arrivalCustomsOffice".equals(attrName) && Util.instanceOf(ins, "EpiDeclaration"))
            prefix = "OnOffNoDepartmental";
        Filter filter = new Filter(attrName, curr, null, curr.getType(),
                description, prefix);
        // The filter counts as a system filter unless the classifier type has isUser metadata
        // equal to "true".
        filter.setSystem(!isUserClassifier(curr.getType()));
        filter.update(param);
        form.update(param, "filterPrefix");
        // globalDate may be null, and every bound taken from it is then null as well.
        Date globalDate = Util.getGlobalDate(request) == null ? null : Util
                .getGlobalDate(request);
        // For this classifier a DTWare uses its declaration's applyRateDate for both d_on and
        // d_off when that date is set; without it, and for all other owners, the global date is
        // used.
        if (curr.getType().toString().equals("AddNomenclatureClassifier")) {
            if (Util.instanceOf(ins, "DTWare")) {
                if (Util.get((Instance) Util.get(ins, "declaration"),
                        "applyRateDate") != null) {
                    Util.set(curr, Util.get((Instance) Util.get(ins,
                            "declaration"), "applyRateDate"), "d_on");
                    Util.set(curr, Util.get((Instance) Util.get(ins,
                            "declaration"), "applyRateDate"), "d_off");
                } else {
                    Util.set(curr, globalDate, "d_on");
                    Util.set(curr, globalDate, "d_off");
                }

            } else {
                Util.set(curr, globalDate, "d_on");
                Util.set(curr, globalDate, "d_off");
            }
        }
        // This classifier uses the onDate/offDate names; the chain below also writes those two
        // fields, so its values replace these.
        if (curr.getType().toString().equals("CustomsIdentificationClassifier")) {
            Util.set(curr, globalDate, "onDate");
            Util.set(curr, globalDate, "offDate");
        }
        // An STWare with a liabilityDate bounds additionalCode lookups through d_on/d_off and
        // nomenclature lookups through onDate/offDate, both at the liability date; only the first
        // matching branch of this chain runs.
        if (Util.instanceOf(ins, "STWare")
                && ("nomenclature".equals(attrName) || "additionalCode"
                        .equals(attrName))
                && !Util.isEmptyOrNull(ins, "liabilityDate")) {
            Date liabilityDate = (Date) Util.get(ins, "liabilityDate");
            if ("additionalCode".equals(attrName)) {
                Util.set(curr, liabilityDate, "d_on");
                Util.set(curr, liabilityDate, "d_off");
            } else {
                Util.set(curr, liabilityDate, "onDate");
                Util.set(curr, liabilityDate, "offDate");
            }
        } else if (Util.instanceOf(ins, "DTUSWare")) {
            Instance declaration = (Instance) Util.get(ins, "declaration");
            Date controlDate = new Date();
            if (Util.get(declaration, "applyRateDate") != null) {
                controlDate = (Date) Util.get(declaration, "applyRateDate");
                Util.set(curr, controlDate, "onDate");
                Util.set(curr, controlDate, "offDate");
            } else {
                controlDate = (Date) Util.get(declaration, "declarationDate");
                Util.set(curr, controlDate, "onDate");
                Util.set(curr, controlDate, "offDate");
            }

        } else if ("fillerIdentityCard".equals(attrName)
                && "112".equals(Util.get(ins, "fillerIdentityCardCountry.code"))
                || "DTfillerIdentityCard".equals(attrName)
                && !"112".equals(Util.get(ins,
                        "DTfillerIdentityCardCountry.code"))
                || "representativeIdentityCard".equals(attrName)
                && !"112".equals(Util.get(ins,
                        "representativeIdentityCardCountry.code"))
                || "declarantIdentityCard".equals(attrName)
                && !"112".equals(Util.get(ins,
                        "declarantIdCardRegCountry.code"))
                && Util.instanceOf(ins, "EpiAutoWareConsignment")
                || "declarantIdentityCard".equals(attrName)
                && !"112".equals(Util.get(ins,
                        "declarantIdentityCardCountry.code"))
                || "driverIdentityCard".equals(attrName)
                && !"112".equals(Util.get(ins, "driverRegCountry.code"))
                || "carrierIdentityCard".equals(attrName)
                && !"112".equals(Util.get(ins,
                        "carrierIdCardRegCountry.code"))
                && !Util.instanceOf(ins, "TDCarrierDetails")
                && !Util.instanceOf(ins, "EpiCarrierDetails")
                || "recipientIdentityCard".equals(attrName)
                && !"112".equals(Util.get(ins,
                        "recipientIdCardRegCountry.code"))
                && Util.instanceOf(ins, "TDDeclaration")
                || "recipientIdentityCard".equals(attrName)
                && !"112".equals(Util.get(ins,
                        "recipientIdCardRegCountry.code"))
                && Util.instanceOf(ins, "VDTECDeclaration")
                || "recipientIdentityCard".equals(attrName)
                && !"112".equals(Util.get(ins,
                        "recipientIdCardRegCountry2.code"))
                && Util.instanceOf(ins, "ECIndividualWaybill")
                && Util.get(ins, "recipientIdCardRegCountry2.code") != null
                || "recipientIdentityCard".equals(attrName)
                && "112".equals(Util.get(ins,
                        "recipientIdCardRegCountry.code"))
                && Util.instanceOf(ins, "DTDeclaration")
                || "senderIdentityCard".equals(attrName)
                && "112".equals(Util.get(ins, "senderIdCardRegCountry.code"))
                && Util.instanceOf(ins, "DTDeclaration")
                || "senderIdentityCard".equals(attrName)
                && !"112".equals(Util.get(ins, "senderIdCardRegCountry.code"))
                && Util.instanceOf(ins, "TDDeclaration")
                || "payerIdentityCard".equals(attrName)
                && "112".equals(Util.get(ins, "payerIdCardRegCountry.code"))
                && Util.instanceOf(ins, "DTDeclaration")
                || "declarantIdentityCard".equals(attrName)
                && !"112".equals(Util.get(ins,
                        "declarantIdentityCardCountry.code"))
                && !Util.instanceOf(ins, "PDDeclaration")
                || ("recipientIdentityCard".equals(attrName))
                && "112".equals(Util.get(ins, "recipientIdCardRegCountry.code"))
                && Util.instanceOf(ins, "EpiAutoWareConsignment")
                || ("senderIdentityCard".equals(attrName))
                && "112".equals(Util.get(ins, "senderIdCardRegCountry.code"))
                && Util.instanceOf(ins, "EpiAutoWareConsignment")) {
            // фильтр без ограничения по дате
            Util.set(curr, new Date(4713, 0, 1), "onDate");
            // && binds tighter than ||, so each group in this branch's condition is an attribute
            // name with its country-code test and, in some groups, an owner-type test. Some groups
            // require the code to equal "112" and others require it to differ; for example,
            // fillerIdentityCard matches only when its code equals "112", and DTfillerIdentityCard
            // only when its code differs.
            Util.set(curr, null, "offDate");
        }
        else {
            // Otherwise the attribute's metadata chooses where filterDate comes from. The
            // applyRateDate flags read it from the session's global_instance, and
            // filterOnSelectedDate parses the request's rawApplicationDate; when several flags are
            // true, the later check wins.
            Date filterDate = null;
            String filterOnDateField = Util.getFirstValueOfMeta(type, attrName,
                    "filterOnApplyRateDate");
            String filterOnSelectedDate = Util.getFirstValueOfMeta(type,
                    attrName, "filterOnSelectedDate");
            String filterOnVdtOrDeclarationDate = Util
                    .getFirstValueOfMeta(type, attrName,
                            "filterOnVdtOrDeclarationDate");
            if ("true".equalsIgnoreCase(filterOnDateField)) {
                Instance dec = (Instance) request.getSession().getAttribute(
                        "global_instance");
                if (dec != null) {
                    filterDate = (Date) Util.get(dec, "applyRateDate");
                }
            }
            if ("true".equalsIgnoreCase(filterOnSelectedDate)) {
                Instance dec = (Instance) request.getSession().getAttribute(
                        "global_instance");
                if (dec != null) {
                    // The raw application date must follow the day.month.year pattern with
                    // two-digit day and month; text that does not parse raises ParseException,
                    // which leaves the method.
                    DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                    filterDate = dateFormat.parse(param.get(
                            "filterPrefix.rawApplicationDate").toString());
                }
            }
            if ("true".equalsIgnoreCase(filterOnVdtOrDeclarationDate)) {
                Instance dec = (Instance) request.getSession().getAttribute(
                        "global_instance");
                if (dec != null) {
                    filterDate = (Date) Util.get(dec, "applyRateDate");
                }
            }
            // filterDate is used only on commonOutlayNewPage for CurrencyExchangeClassifier when
            // the owner has an applyRateDate; every other case falls back to the global date.
            if (parent.getPage().equals("commonOutlayNewPage")
                    && curr.getType().toString().equals("CurrencyExchangeClassifier")
                    && Util.get(ins,"applyRateDate")!=null) {
                Util.set(curr, filterDate, "onDate");
                Util.set(curr, filterDate, "offDate");
            }else{
                Util.set(curr, globalDate, "onDate");
                Util.set(curr, globalDate, "offDate");
            }
        }
        // A declarant card country code of "112" in the request resets onDate/offDate to the
        // global date after every branch above, including the open-ended one.
        String idCardCountryCode =
            param
                    .getParameterValue("filterPrefix.declarantIdCardRegCountry.code");
        if (idCardCountryCode != null && idCardCountryCode.equals("112")) {
            Util.set(curr, globalDate, "onDate");
            Util.set(curr, globalDate, "offDate");
        }
        // For additionalCode lookups the owner's nomenclature code is copied into code_tnved_10 to
        // narrow the search.
        if ("additionalCode".equals(attrName))
            Util.set(curr,
                    Util.get(ins, "nomenclature.code"),
                    "code_tnved_10");
        // The collection is attached before the filter replaces "_form", so the stored filter is
        // complete when it is stored.
        createCollection(ctx, curr, filter);
        ctx.putSessionObject("_form", filter);
        // The top filter is built from whatever code curr holds at this point.
        if (Util.instanceOf(curr, "NomenclatureClassifier"))
            setTopNomenclatureFilter(ctx, curr, param);

        // Each flag is removed before it is optionally set, so it is present only when this lookup
        // turns it on.
        ctx.removeSessionObject("synch");
        if (isSynch)
            ctx.putSessionObject("synch", Boolean.TRUE);

        ctx.removeSessionObject("showAllBtnVisible");
        if (isShowAllBtnVisible)
            ctx.putSessionObject("showAllBtnVisible", Boolean.TRUE);
    }

    /**
     * Default prefix for filter parameters; execute replaces it only in the arrivalCustomsOffice
     * case, and subclasses can override it.
     */
    protected String getFilterPrefix() {
        return "OnOff";
    }

    /**
     * When the FILTER_PAGE_SIZE setting is missing, "10" is saved together with a description. A
     * stored value that is not an integer falls back to 10 for this call, but the setting itself
     * is left as it is.
     */
    protected void createCollection(Context ctx, Instance curr, Filter filter) {
        Settings settings = Settings.getInstance(ctx);
        String value = settings.getValue("FILTER_PAGE_SIZE");
        if (value == null) {
            value = "10";
            settings.setValue(
                    "FILTER_PAGE_SIZE",
                    value,
                    "\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0437\u0430\u043f\u0438\u0441\u0435\u0439 \u043d\u0430 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0435 \u0444\u0438\u043b\u044c\u0442\u0440\u0430.");
        }

        int ps = 10;
        try {
            ps = Integer.parseInt(value);
        } catch (NumberFormatException ignore) {
        }
        // The page size in effect is also published in the session under the same key.
        ctx.putSessionObject("FILTER_PAGE_SIZE", Integer.valueOf(ps));

        PredictableType ct = (PredictableType) curr.getType();
        // The page size is set on the type before filterByExample, so the returned collection
        // pages at ps.
        ct.setPageSize(ps);
        @SuppressWarnings("unchecked")
        PageableCollection<Instance> col = (PageableCollection<Instance>) ct
                .filterByExample(filter.getFilterPrefix(), curr).getInstances();
        // For TSCostClassifier, entries with the same code followed by name are dropped, keeping
        // the first one in query order. Code "A1" with name "X" and code "A" with name "1X" both
        // give the key "A1X" and collapse into one entry. A null code or name adds the text "null"
        // to the key.
        if ("TSCostClassifier".equals(curr.getType().getName())) {
            // убираем повторы по коду и наименованию
            Map<String, Instance> map = new LinkedHashMap<String, Instance>();
            for (Instance in : col) {
                String key = new StringBuilder(String.valueOf((String) Util.get(in, "code")))
                        .append((Object) Util.get(in, "name")).toString();
                if (!map.containsKey(key)) {
                    map.put(key, in);
                }
            }
            List<Instance> list = new LinkedList<Instance>();
            list.addAll(map.values());
            // The deduplicated list is wrapped in its own pageable list with the same page size,
            // and it replaces the query result as the filter's collection.
            PageableInstanceCollectionList col1 = new PageableInstanceCollectionList(
                    list.size(), list);
            col1.setPageSize(ps);
            filter.setCollection((PageableCollection) col1);
            return;
        }
        filter.setCollection(col);
    }

    /**
     * For a code exactly 10 characters long, builds a second filter under the OnOffTop prefix,
     * with code2 to code9 holding the code's leading 2 to 9 characters; for example, code
     * 0101210000 gives code2 01 and code9 010121000. A code of any other length, or an empty one,
     * removes TopNomenclature from the session.
     */
    protected void setTopNomenclatureFilter(Context ctx, Instance curr,
            Parameters param) {
        String attrName = param.getParameterValue("typeName");
        String code = (String) Util.get(curr, "code");
        if (!StringUtil.isNullOrEmpty(code) && code.length() == 10) {
            Filter filter = new Filter(attrName, curr, null, curr.getType(),
                    null, "OnOffTop");
            filter.update(param);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code2", code.substring(0, 2));
            map.put("code3", code.substring(0, 3));
            map.put("code4", code.substring(0, 4));
            map.put("code5", code.substring(0, 5));
            map.put("code6", code.substring(0, 6));
            map.put("code7", code.substring(0, 7));
            map.put("code8", code.substring(0, 8));
            map.put("code9", code.substring(0, 9));
            PredictableType ct = (PredictableType) curr.getType();
            filter.setCollection((PageableCollection<Instance>) ct
                    .filterByExample("OnOffTop", curr, map).getInstances());
            ctx.putSessionObject("TopNomenclature", filter);
        } else {
            ctx.removeSessionObject("TopNomenclature");
        }
    }

    /**
     * Case-sensitive, unlike the "true" checks in execute: only the exact value "true" in the
     * type's isUser metadata counts.
     */
    protected boolean isUserClassifier(Type type) {
        return "true".equals(Util.getFirstValueOfMeta(type, "isUser"));
    }
}
