/*
 * Builds a filtered, paged list of documents of one requested type and stores it in the session as
 * the form to render. process loads the user's saved filter values by nick into prop. preProcess
 * then reads each filter field from the request, or from those saved values when the request lacks
 * it, copies the fields into an example instance, the session and a criteria map, and saves them
 * back into prop. process then prunes the map by the category from getType, picks a named query
 * from the filter type and the fields present, runs it by example and writes prop back. get and
 * set use prop, so they work only after process has loaded it.
 */
package com.torvaren.customs.activity;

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
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

/**
 * Action класс для списка деклараций, драфтов, разрешительных документов.
 */
public class ShowType implements Activity {
    /**
     * Per-user saved filter values, keyed by type name + category + field name; reloaded at the
     * start of every process call and persisted again at its end.
     */
    private Properties prop;


    /**
     * Метод обработки запроса клиента.
     *
     * @param ctx     описывает текущее состояние системы.
     * @param mapping связывает параметры запроса с определенным набором параметров.
     * @param request запрос клиента.
     * @param rs      результат обработки запроса.
     * @param param   параметры запроса.
     * @throws Exception
     */
    public void process(
            Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse rs, Parameters param
    ) throws Exception {

        // Requires a user form under "_user" in the session; if it is missing, user.getInstance()
        // throws a NullPointerException before anything else runs.
        Form user = (Form) request.getSession().getAttribute("_user");
        String nick = (String) Util.get(user.getInstance(), "nick");
        prop = PropertiesUtil.load(nick);

        // Any non-null show_all value switches to the unfiltered full list and skips all criteria
        // below.
        boolean isShowAll = param.getParameterValue("show_all") != null;

        String typeName = request.getParameter("typeName");
        Type type = ctx.getTypeFactory().getType(typeName);
        Instance ins = type.newInstance();
        // typeKind is the short category code that drives all pruning below; it is null when the
        // instance matches none of the checks in getType.
        String typeKind = getType(ins);
        String declType = ins.getType().getName();
        String prevType;
        // The previously listed type is kept so preProcess can reset paging when the user switches
        // document type; on the first request it compares against an empty string.
        if ((prevType = (String) ctx.getSession().getAttribute("listType")) == null)
            prevType = "";
        ctx.getSession().setAttribute("listType", declType);

        // The filter type becomes the prefix of the named query, e.g. an empty sType gives
        // "ShowType"; a missing value becomes empty rather than null so the concatenations below
        // never produce "null".
        String sType = get("selectType", param, request, getType(ins), typeName);
        if (sType == null)
            sType = "";

        // Page size falls back to 20 when neither the request nor the saved values give a
        // non-blank value.
        String size = get("listSize", param, request, getType(ins), typeName);
        if (size == null || size.trim().length() == 0)
            size = "20";

        set(null, "selectType", sType, getType(ins), typeName);
        set(null, "listSize", size, getType(ins), typeName);
        // The two set calls above pass a null map, so selectType and listSize are only saved for
        // the user and never become criteria; the filter type is also exposed in the session per
        // category.
        ctx.putSessionObject(getType(ins) + "selectType", sType);

        // The filter prefix is set again at the end because sType may gain "Pc" or "Invoice"
        // suffixes below.
        Filter filter = new Filter(typeName, ins, null, type, "", sType + "ShowType");
        // preProcess must run before the pruning below: it fills the example instance and returns
        // every filter field as a criterion, which this method then narrows per category.
        Map<String, Object> map = preProcess(ctx, param, ins, request, prevType);
        // The user's nick is written onto the example instance after preProcess has filled its
        // other fields.
        Util.set(ins, Util.get(user.getInstance(),"nick"),"nick");

        // The cast throws ClassCastException unless the type is a PredictableType; parseInt throws
        // NumberFormatException if the requested or saved size is not an integer.
        PredictableType pt = (PredictableType) type;
        pt.setPageSize(Integer.parseInt(size));
        // electronicDocumentSign and customsModeCode stay only for dt, ut, us, kdt and kts; the
        // blocks below overlap, so one key may be removed by several rules.
        if (!"dt".equals(typeKind) && !"ut".equals(typeKind) && !"us".equals(typeKind) && !"kdt".equals(typeKind) && !"kts".equals(typeKind)) {
            map.remove("electronicDocumentSign");
            map.remove("customsModeCode");
        }
        // Transit keys such as the driver, vehicle, direction and delivery office survive only for
        // td.
        if (!"td".equals(typeKind)) {
            map.remove("driverSurname");
            map.remove("daTransportIdentifier");
            map.remove("transitDirectionCode");
            map.remove("deliveryCustomsOffice.code");
        }
        // Outside st, fillerSurname stays only for us, dt, kdt and kts, and trade country and deal
        // operation are dropped.
        if (!"st".equals(typeKind)) {
            if (!"us".equals(typeKind) && !"dt".equals(typeKind) && !"kdt".equals(typeKind) && !"kts".equals(typeKind)) {
                map.remove("fillerSurname");
            }
            map.remove("tradeCountryRegion.code");
            map.remove("dealOperation.code");
        }
        // ut and us drop sender criteria.
        if ("ut".equals(typeKind) || "us".equals(typeKind)) {
            map.remove("sender.code");
            map.remove("sender.name");
        }
        // country.alpha2 stays only for dt, st, kdt, kts and vdt.
        if (!"dt".equals(typeKind) && !"st".equals(typeKind) && !"kdt".equals(typeKind) && !"kts".equals(typeKind) && !"vdt".equals(typeKind)) {
            map.remove("country.alpha2");
        }
        // st, ut and us drop recipient criteria.
        if ("st".equals(typeKind) || "ut".equals(typeKind) || "us".equals(typeKind)) {
            map.remove("recipient.code");
            map.remove("recipient.name");
        }
        // For categories outside this list the document and registration numbers are dropped,
        // except that td and gc keep regNumber1.
        if (!"dt".equals(typeKind) && !"ut".equals(typeKind) && !"us".equals(typeKind) && !"st".equals(typeKind) && !"kdt".equals(typeKind) && !"kts".equals(typeKind) && !"vdt".equals(typeKind)) {
            map.remove("prDocumentNumber");
            if (!"td".equals(typeKind) && !"gc".equals(typeKind))
                map.remove("regNumber1");
            map.remove("regNumber2");
        }
        // numberDoc is kept only for dt, ut, us, fccp, kdt and kts; when not showing all, a
        // present number appends "Pc" so another named query is chosen, e.g. sType "" with
        // numberDoc "5" becomes "Pc".
        if (!"dt".equals(typeKind) && !"ut".equals(typeKind) && !"us".equals(typeKind) && !"fccp".equals(typeKind) && !"kdt".equals(typeKind) && !"kts".equals(typeKind))
            map.remove("numberDoc");
        else {
            if (!isShowAll) {
                if (map.get("numberDoc") == null)
                    map.remove("numberDoc");
                else
                    sType += "Pc";
            }
        }
        // Invoice search exists only for dt: with an invoice number "Pc" is added once and
        // "Invoice" appended, e.g. "" with both numbers gives "PcInvoice", and numberDoc is made
        // to exist as a key, with a null value when it was absent.
        if (!"dt".equals(typeKind))
            map.remove("invoiceNumber");
        else {
            if (!isShowAll) {
                if (map.get("invoiceNumber") == null)
                    map.remove("invoiceNumber");
                else {
                    if (!sType.contains("Pc"))
                        sType += "Pc";
                    sType += "Invoice";
                    if (!map.containsKey("numberDoc"))
                        map.put("numberDoc", null);
                }
            }
        }

        // tdts drops acceptNumber.
        if ("tdts".equals(typeKind))
            map.remove("acceptNumber");
        // dcc1, dcc2 and dts2 drop the description criterion.
        if ("dcc1".equals(typeKind) || "dcc2".equals(typeKind) || "dts2".equals(typeKind))
            map.remove("nomDesc");
        // pia drops name, code and acceptNumber criteria; its own flight fields added in
        // preProcess stay.
        if ("pia".equals(typeKind)) {
            map.remove("anyName");
            map.remove("unp.code");
            map.remove("acceptNumber");
        }
        // vdt keeps country.alpha2 from the rule above but drops prDocumentNumber.
        if ("vdt".equals(typeKind))
            map.remove("prDocumentNumber");
        // Together with the non-td rule above, driverSurname never stays in the map; for td the
        // surname is still set on the example instance in preProcess.
        if ("td".equals(typeKind))
            map.remove("driverSurname");

        // For ic only documentDateTime, nick, anyOffDate and uniqueKey survive; keys are collected
        // first and removed afterwards because removing from a HashMap while iterating its keySet
        // would throw ConcurrentModificationException.
        Set<String> paramsToRemove = new HashSet<>();
        if ("ic".equals(typeKind)) {
            Set<String> keySet = map.keySet();
            for (String key : keySet) {
                if (!"documentDateTime".equals(key) && !"nick".equals(key) && !"anyOffDate".equals(key) && !"uniqueKey".equals(key))
                    paramsToRemove.add(key);
            }
        }
        for (String paramToRemove : paramsToRemove) {
            map.remove(paramToRemove);
        }

        // If any of the four extended fields has a value, the "AddShowType" variant runs with the
        // full map; otherwise those keys are removed and the plain "ShowType" variant runs.
        // show_all uses "FullShowType" with the example instance alone.
        if (!isShowAll) {
            if ((map.get("nomenclature.code") != null || map.get("nomDesc") != null || map.get("country.alpha2") != null || map.get("invoiceNumber") != null))
                filter.setCollection(
                        (Collection) pt.filterByExample(sType + "AddShowType", ins, map).getInstances()
                );
            else {
                map.remove("nomenclature.code");
                map.remove("nomDesc");
                map.remove("country.alpha2");
                map.remove("invoiceNumber");
                filter.setCollection(
                        (Collection) pt.filterByExample(sType + "ShowType", ins, map).getInstances()
                );
            }
        } else
            filter.setCollection((Collection) pt.filterByExample("FullShowType", ins).getInstances());

        // The prefix uses the final sType, including any suffix added above.
        filter.setFilterPrefix(sType + "ShowType");
        // The filter, now holding the result collection, becomes the session form.
        ctx.putSessionObject("_form", filter);
        // Persists last, since every set call above changed only the in-memory prop.
        PropertiesUtil.update(prop, nick);
    }

    /**
     * Предварительная обработка запроса клиента.
     *
     * @param ctx         описывает текущее состояние системы.
     * @param param       параметры запроса.
     * @param in          экземпляр класса, по которому произошла фильтрация.
     * @param request     запрос клиента.
     * @param prevType    тип предыдущей декларации.
     */
    private Map<String, Object> preProcess(
            Context ctx, Parameters param, Instance in, HttpServletRequest request, String prevType) {
        // Collects the criteria map; the example instance is filled as a side effect, and a few
        // fields are handled differently from the rest.
        Map<String, Object> map = new HashMap<>();

        String kindType = getType(in);
        String declType = in.getType().getName();
        // Switching to a different document type restarts paging at the first page.
        if (!prevType.equals(declType))
            ctx.getSession().setAttribute("pageIndex", "0");

        String type = in.getType().getName();
        ctx.putSessionObject("dType",kindType);
        // Each field comes from the request, or from the value saved for this type and category
        // when the request lacks it.
        String anyCode = get("unp.code", param, request, kindType, type);
        String anyName = get("anyName", param, request, kindType, type);
        String anyDate = get("anyDate", param, request, kindType, type);
        String anyOffDate = get("anyOffDate", param, request, kindType, type);

        String acceptNumber = get("acceptNumber", param, request, kindType, type);
        String regNumber1 = get("regNumber1", param, request, kindType, type);
        String regNumber2 = get("regNumber2", param, request, kindType, type);
        String nomCode = get("nomenclature.code", param, request, kindType, type);
        String nomDesc = get("nomDesc", param, request, kindType, type);
        String countryAlpha2 = get("country.alpha2", param, request, kindType, type);
        String numberDoc = get("numberDoc", param, request, kindType, type);
        String invoiceNumber = get("invoiceNumber", param, request, kindType, type);
        String driverSurname = get("driverSurname", param, request, kindType, type);
        String daTransportIdentifier = get("daTransportIdentifier", param, request, kindType, type);
        String prDocumentNumber = get("prDocumentNumber", param, request, kindType, type);
        String tradeCountryRegionCode = get("tradeCountryRegion.code", param, request, kindType, type);
        String fillerSurname = get("fillerSurname", param, request, kindType, type);
        String customsModeCode = get("customsModeCode", param, request, kindType, type);
        String dealOperationCode = get("dealOperation.code", param, request, kindType, type);
        String electronicDocumentSign = get("electronicDocumentSign", param, request, kindType, type);
        String transitDirectionCode = get("transitDirectionCode", param, request, kindType, type);
        String deliveryCustomsOfficeCode = get("deliveryCustomsOffice.code", param, request, kindType, type);
        String certificateNumber = get("certificateNumber", param, request, kindType, type);

        set(map, "unp.code", anyCode, kindType, type);
        set(map, "anyName", anyName, kindType, type);
        set(null, "anyDate", Format.b(Date.class, anyDate), kindType, type);
        set(map, "anyOffDate", Format.b(Date.class, anyOffDate), kindType, type);
        set(map, "nomenclature.code", nomCode, kindType, type);
        set(map, "nomDesc", nomDesc, kindType, type);
        set(map, "acceptNumber", acceptNumber, kindType, type);
        set(map, "regNumber1", regNumber1, kindType, type);
        set(map, "regNumber2", regNumber2, kindType, type);
        set(map, "driverSurname", driverSurname, kindType, type);
        set(map, "daTransportIdentifier", daTransportIdentifier, kindType, type);
        set(map, "country.alpha2", countryAlpha2, kindType, type);
        set(map, "prDocumentNumber", prDocumentNumber, kindType, type);
        set(map, "tradeCountryRegion.code", tradeCountryRegionCode, kindType, type);
        set(map, "fillerSurname", fillerSurname, kindType, type);
        set(map, "electronicDocumentSign", electronicDocumentSign, kindType, type);
        set(map, "customsModeCode", customsModeCode, kindType, type);
        set(map, "dealOperation.code", dealOperationCode, kindType, type);
        set(map, "transitDirectionCode", transitDirectionCode, kindType, type);
        set(map, "numberDoc", numberDoc, kindType, type);
        set(map, "invoiceNumber", invoiceNumber, kindType, type);
        set(map, "deliveryCustomsOffice.code", deliveryCustomsOfficeCode, kindType, type);
        // The set calls above put the criteria into map and saved each one into prop; anyDate is
        // saved with a null map, so it filters only through the instance dates at the end, while
        // anyOffDate becomes a Date criterion. Raw strings go to the session per category, and
        // some keys differ from the field name, e.g. unp.code becomes anyCode.
        ctx.putSessionObject(kindType + "anyCode", anyCode);
        ctx.putSessionObject(kindType + "anyName", anyName);
        ctx.putSessionObject(kindType + "anyDate", anyDate);
        ctx.putSessionObject(kindType + "anyOffDate", anyOffDate);
        ctx.putSessionObject(kindType + "nomCode", nomCode);
        ctx.putSessionObject(kindType + "nomDesc", nomDesc);
        ctx.putSessionObject(kindType + "acceptNumber", acceptNumber);
        ctx.putSessionObject(kindType + "regNumber1", regNumber1);
        ctx.putSessionObject(kindType + "regNumber2", regNumber2);
        ctx.putSessionObject(kindType + "driverSurname", driverSurname);
        ctx.putSessionObject(kindType + "daTransportIdentifier", daTransportIdentifier);
        ctx.putSessionObject(kindType + "countryAlpha2", countryAlpha2);
        ctx.putSessionObject(kindType + "prDocumentNumber", prDocumentNumber);
        ctx.putSessionObject(kindType + "TradeCountryRegionCode", tradeCountryRegionCode);
        ctx.putSessionObject(kindType + "fillerSurname", fillerSurname);
        ctx.putSessionObject(kindType + "customsModeCode", customsModeCode);
        ctx.putSessionObject(kindType + "dealOperationCode", dealOperationCode);
        ctx.putSessionObject(kindType + "electronicDocumentSign", electronicDocumentSign);
        ctx.putSessionObject(kindType + "transitDirectionCode", transitDirectionCode);
        ctx.putSessionObject(kindType + "numberDoc", numberDoc);
        ctx.putSessionObject(kindType + "invoiceNumber", invoiceNumber);
        ctx.putSessionObject(kindType + "deliveryCustomsOfficeCode", deliveryCustomsOfficeCode);
        ctx.putSessionObject(kindType + "certificateNumber", certificateNumber);

        // statform uses separate legal-entity and person fields, so the same code and name go into
        // all four of each; other categories use the sender, recipient and declarant fields.
        if ("statform".equals(kindType)) {
            Util.set(in, Format.b(String.class, anyCode), "senderUL.code");
            Util.set(in, Format.b(String.class, anyCode), "senderFLcode");
            Util.set(in, Format.b(String.class, anyCode), "recipientUL.code");
            Util.set(in, Format.b(String.class, anyCode), "recipientFLcode");
            Util.set(in, Format.b(String.class, anyName), "senderUL.name");
            Util.set(in, Format.b(String.class, anyName), "senderFLlastName");
            Util.set(in, Format.b(String.class, anyName), "recipientUL.name");
            Util.set(in, Format.b(String.class, anyName), "recipientFLlastName");
        } else {
            Util.set(in, Format.b(String.class, anyCode), "sender.code");
            Util.set(in, Format.b(String.class, anyCode), "recipient.code");
            Util.set(in, Format.b(String.class, anyCode), "declarant.code");
            Util.set(in, Format.b(String.class, anyName), "sender.name");
            Util.set(in, Format.b(String.class, anyName), "recipient.name");
            Util.set(in, Format.b(String.class, anyName), "declarant.name");
        }

        // The filler surname goes onto the example only for st, us, dt, kdt and kts.
        if ("st".equals(kindType) ||
                "us".equals(kindType) ||
                "dt".equals(kindType) ||
                "kdt".equals(kindType) ||
                "kts".equals(kindType))
            Util.set(in, Format.b(String.class, fillerSurname), "filler.surname");
        // The free-text name also fills acceptNumber and outNumber on the example for every
        // category.
        Util.set(in, Format.b(String.class, anyName), "acceptNumber");
        Util.set(in, Format.b(String.class, anyName), "outNumber");
        Util.set(in, Format.b(String.class, dealOperationCode), "dealOperation.code");

        // certificateNumber becomes a criterion only for td, although every category stores it in
        // the session; regNumber1 is copied only for TDEDEx instances and cleared otherwise.
        if ("td".equals(kindType)) {
            Util.set(in, Format.b(String.class, driverSurname), "driverSurname");
            Util.set(in, Format.b(String.class, daTransportIdentifier), "daTransportIdentifier");
            Util.set(in, Format.b(String.class, anyCode), "carrier.code");
            Util.set(in, Format.b(String.class, transitDirectionCode), "TransitDirectionCode");
            Util.set(in, Format.b(String.class, anyName), "carrier.name");
            Util.set(in, Format.b(String.class, deliveryCustomsOfficeCode), "deliveryCustomsOffice.code");
            if (Util.instanceOf(in, "TDEDEx"))
                Util.set(in, Format.b(String.class, regNumber1), "regNumber1");
            else
                Util.set(in, null, "regNumber1");
            set(map, "certificateNumber", certificateNumber, kindType, type);
        }
        // These categories also take the document and registration numbers and the customs mode
        // code on the example.
        if ("dt".equals(kindType) || "ut".equals(kindType) || "us".equals(kindType) || "st".equals(kindType) || "kdt".equals(kindType) || "kts".equals(kindType)) {
            Util.set(in, Format.b(String.class, prDocumentNumber), "prDocumentNumber");
            Util.set(in, Format.b(String.class, regNumber1), "regNumber1");
            Util.set(in, Format.b(String.class, regNumber2), "regNumber2");
            Util.set(in, Format.b(String.class, customsModeCode), "CustomsMode.code");
        }
        // Electronic document sign goes onto the example only for dt, ut, us, kdt and kts.
        if ("dt".equals(kindType) || "ut".equals(kindType) || "us".equals(kindType) || "kdt".equals(kindType) || "kts".equals(kindType))
            Util.set(in, Format.b(String.class, electronicDocumentSign), "ElectronicDocumentSign");

        // gc repeats the party code and name on the guarantor fields.
        if ("gc".equals(kindType)) {
            Util.set(in, Format.b(String.class, anyCode), "ensurePerson.code");
            Util.set(in, Format.b(String.class, anyName), "ensurePerson.name");
        }
        // pia reads four extra fields, handling them like the common ones; its own outNumber
        // replaces the anyName value copied above.
        if ("pia".equals(kindType)) {
            String aircraftOperatorCode = get("aircraftOperatorCode", param, request, kindType, type);
            String aircraftInformationRegNumber = get("aircraftInformationRegNumber",
                    param, request, kindType, type);
            String flightInformationFlightNumber = get("flightInformationFlightNumber",
                    param, request, kindType, type);
            String outNumber = get("outNumber", param, request, kindType, type);
            set(map, "aircraftOperatorCode", aircraftOperatorCode, kindType, type);
            set(map, "aircraftInformationRegNumber", aircraftInformationRegNumber, kindType, type);
            set(map, "flightInformationFlightNumber", flightInformationFlightNumber, kindType, type);
            set(map, "outNumber", outNumber, kindType, type);
            ctx.putSessionObject(kindType + "aircraftOperatorCode", aircraftOperatorCode);
            ctx.putSessionObject(kindType + "aircraftInformationRegNumber", aircraftInformationRegNumber);
            ctx.putSessionObject(kindType + "flightInformationFlightNumber", flightInformationFlightNumber);
            ctx.putSessionObject(kindType + "outNumber", outNumber);

            Util.set(in, Format.b(String.class, aircraftOperatorCode), "aircraftOperatorCode");
            Util.set(in, Format.b(String.class, aircraftInformationRegNumber), "aircraftInformationRegNumber");
            Util.set(in, Format.b(String.class, flightInformationFlightNumber), "flightInformationFlightNumber");
            Util.set(in, Format.b(String.class, outNumber), "outNumber");
        }
        // Without a parsed date, both date fields get the fixed default from Util.getDate;
        // otherwise both get the parsed date.
        Date d = (Date) Format.b(Date.class, anyDate);
			if (d == null) {
				Util.set(in, Util.getDate("01.04.2006"), "declarationDate");
				Util.set(in, Util.getDate("01.04.2006"), "documentDateTime");
			} else {
				Util.set(in, d, "declarationDate");
				Util.set(in, d, "documentDateTime");
			}

        return map;
    }

    /**
     * Кладет значение параметра в карту фильтра и сохраняет его в настройках пользователя.
     *
     * @param map       хранит значения параметров.
     * @param name      имя параметра.
     * @param value     значение параметра.
     * @param kindType  тип документа из запроса
     * @param type      тип документа
     */
    private void set(
            Map<String, Object> map, String name, Object value, String kindType, String type)
    {
        // A null map means save-only. Blank strings become null criteria, but non-blank strings
        // are stored untrimmed, e.g. " 12 " goes into the map as " 12 ".
        if (map != null) {
            if (value instanceof String) {
                map.put(name, value == null ? null : ((String) value).trim().length() == 0 ? null : value);
            } else
                map.put(name, value);
        }

        // Saved under type + kindType + name, e.g. "T" + "dt" + "listSize" gives "TdtlistSize";
        // when Format.c returns null nothing is written, so the earlier saved value stays.
        String valStr = Format.c(value);
        if (valStr != null)
            prop.put(type + kindType + name, valStr.toString().trim());
    }

    /**
     * Получение значения параметра из запроса, а при его отсутствии - из сохраненных настроек пользователя.
     *
     * @param name      имя параметра.
     * @param param     параметры запроса.
     * @param request   запрос клиента.
     * @param kindType  тип документа из запроса
     * @param type      тип документа
     *
     * @return значение поля.
     */
    private String get(String name, Parameters param, HttpServletRequest request, String kindType, String type){
        // Any non-null request value wins, even an empty one; only an absent parameter falls back
        // to the saved value, which may itself be null.
        String value = param.getParameterValue(name);
        if (value == null)
            return prop.getProperty(type + kindType + name);
        else
            return value;
    }

    /**
     * Определяет к какой категории принадлежит экземпляр.
     *
     * @param instance  экземпляр запроса.
     *
     * @return категория экземпляра входа.
     */
    private String getType(Instance instance){
        // Checks run in this order and the first match wins, so an instance that passes several
        // checks gets the earliest category; with no match the result is null, which turns into
        // "null" in keys built by string concatenation.
        String type = null;
        if (Util.instanceOf(instance, "Declaration"))
            type = "cargo";
        else if (Util.instanceOf(instance, "DcdDeclaration"))
            type = "dcd";
        else if (Util.instanceOf(instance, "Dcc1Declaration"))
            type = "dcc1";
        else
        if (Util.instanceOf(instance, "Dcc2Declaration"))
            type = "dcc2";
        else if (Util.instanceOf(instance, "FccpDeclaration"))
            type = "fccp";
        else if (Util.instanceOf(instance, "DTDeclaration"))
            type = "dt";
        else
        if (Util.instanceOf(instance, "DTUtilization"))
            type = "ut";
        else
        if (Util.instanceOf(instance, "DTUS"))
            type = "us";
        else
        if (Util.instanceOf(instance, "TDDeclaration"))
            type = "td";
        else
        if (Util.instanceOf(instance, "TCDcc1Declaration"))
            type = "tcdcc1";
        else
        if (Util.instanceOf(instance, "TDTSDeclaration"))
            type = "tdts";
        else
        if (Util.instanceOf(instance, "TcFccpDeclaration"))
            type = "tcfccp";
        else
        if (Util.instanceOf(instance, "StatDeclaration"))
            type = "statform";
        else
        if (Util.instanceOf(instance, "STDeclaration"))
            type = "st";
        else
        if (Util.instanceOf(instance, "Dts2Declaration"))
            type = "dts2";
        else
        if (Util.instanceOf(instance, "KDTDec"))
            type = "kdt";
        else
        if (Util.instanceOf(instance, "KDTTs"))
            type = "kts";
        else
        if (Util.instanceOf(instance, "GuaranteeCertificate"))
            type = "gc";
        else
        if (Util.instanceOf(instance, "TDAirEPI"))
            type = "pia";
        else
        if (Util.instanceOf(instance, "VDTDeclaration"))
            type = "vdt";
        else
        if (Util.instanceOf(instance, "InternationalCertificate"))
            type = "ic";
        return type;
    }
}
