/*
 * Prepares a document conversion. It stores the requested prefix and the data package that prefix
 * maps to in the context, then loads the chosen source documents by id and puts them in the
 * session as a collection form. The prefix selects a child of the root package by its display
 * name, and several prefixes share one package. Source documents come from the "iid" and
 * "typeName" request parameters, and nothing is put in the session when no ids are sent.
 */
package com.torvaren.customs.convert.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

public class ConvertKindToKindChoose implements Activity {
    /**
     * These are the values accepted in the "prefix" parameter. getPackage compares against them
     * with equals, so matching is case-sensitive.
     */
    public static final String DCD = "dcd";
    public static final String DCC1 = "dcc1";
    public static final String DCC2 = "dcc2";
    public static final String FCCP = "fccp";
    public static final String DT = "dt";
    public static final String DTFROMEPI = "dtFromEPI";
    public static final String DTFROMVDT = "dtFromVDT";
    public static final String TD = "td";
    public static final String TDTS = "tdts";
    public static final String TDTSFROMEPI = "tdtsFromEPI";
    public static final String TDTRFROMEPI = "tdtrFromEPI";
    public static final String SD = "sd";
    public static final String DTS2 = "dts2";
    public static final String US = "us";
    public static final String KDT = "kdt";
    public static final String KTS = "kts";
    public static final String SOFROMTD = "soFromTD";
    public static final String VDTFROMDT = "vdtFromDT";
    public static final String SOFROMEPI = "soFromEPI";
    public static final String EPIFROMTD = "epiFromTd";
    public static final String EPIRWFROMTD = "epiRwFromTd";
    public static final String DTTOKDT = "dtToKdt";
    public static final String KDTTODT = "kdtToDt";
    public static final String PTDTOKPTD = "ptdToKptd";
    public static final String KPTDTOPTD = "kptdToPtd";
    public static final String SOFROMTDNEW = "soFromTdNew";
    public static final String USFROMPD = "usFromPD";
    public static final String PDFROMUS = "pdFromUS";
    public static final String EAD = "ead";
    public static final String EADDTIM = "eadDTIM";
    public static final String EADT1TOKDTEADT1 = "eadt1tokdteadt1";

    /**
     * Дозаполнение прошлого запроса данными для конвертированя
     *
     * @param ctx      контекст действия
     * @param mapping  struts-mapping для action
     * @param request  запрос
     * @param response ответ (здесь не используется)
     * @param param    параметры действия
     * @throws Exception возникшие исключения
     */
    public void process(Context ctx, ActionMapping mapping,
                        HttpServletRequest request, HttpServletResponse response,
                        Parameters param) throws Exception {
        // The raw prefix is kept under "prefix" even when it maps to no package, so later steps
        // see the requested kind next to a possibly null "data".
        String prefix = param.getParameterValue("prefix");
        ctx.putObject("prefix", prefix);
        com.torvaren.customs.util.Package pkg = getPackage(prefix);
        ctx.putObject("data", pkg);
        // makeCollection runs after both context objects are set. It can throw
        // NumberFormatException on a non-numeric id, leaving "prefix" and "data" already stored.
        makeCollection(ctx, param);
    }

    /**
     * Получить класс данных по префиксу
     *
     * @param prefix префикс
     * @return класс данных
     */
    private com.torvaren.customs.util.Package getPackage(String prefix) {
        // Each branch picks a child of the root by its exact display name, and whatever
        // getChildByName returns is passed back unchanged.
        com.torvaren.customs.util.Package root = com.torvaren.customs.util.Package.getRoot();
        com.torvaren.customs.util.Package pkg = null;
        // Each prefix value is distinct, so the order of the chain does not change the result.
        // Several prefixes lead to the same child; for example, DT, DTFROMEPI and DTFROMVDT all
        // resolve to one package.
        if (DCD.equals(prefix)) {
            pkg = root.getChildByName("ДТТ");
        } else if (DCC1.equals(prefix)) {
            pkg = root.getChildByName("ДТС-1");
        } else if (DT.equals(prefix)) {
            pkg = root.getChildByName("Декларация на товары");
        } else if (DTFROMEPI.equals(prefix)) {
            pkg = root.getChildByName("Декларация на товары");
        } else if (DTFROMVDT.equals(prefix)) {
            pkg = root.getChildByName("Декларация на товары");
        } else if (TD.equals(prefix)) {
            pkg = root.getChildByName("ТД");
        } else if (TDTS.equals(prefix)) {
            pkg = root.getChildByName("Транспортное средство");
        } else if (TDTSFROMEPI.equals(prefix)) {
            pkg = root.getChildByName("Транспортное средство");
        } else if (SD.equals(prefix)) {
            pkg = root.getChildByName("Статистическая декларация");
        } else if (DTS2.equals(prefix)) {
            pkg = root.getChildByName("ДТС-2");
        } else if (US.equals(prefix)) {
            pkg = root.getChildByName("Утилизационный сбор");
        } else if (KDT.equals(prefix)) {
            pkg = root.getChildByName("КДТ");
        } else if (KTS.equals(prefix)) {
            pkg = root.getChildByName("КДТ КТС");
        } else if (SOFROMTD.equals(prefix)) {
            pkg = root.getChildByName("Сертификат (Свидетельство с 25.07.2022)");
        } else if (VDTFROMDT.equals(prefix)) {
            pkg = root.getChildByName("Выпуск до подачи");
        } else if (SOFROMEPI.equals(prefix)) {
            pkg = root.getChildByName("Сертификат (Свидетельство с 25.07.2022)");
        } else if (EPIFROMTD.equals(prefix)) {
            pkg = root.getChildByName("ЭПИ (с 01.07.2019)");
        } else if (EPIRWFROMTD.equals(prefix)) {
            pkg = root.getChildByName("ЭПИ (с 01.07.2019)");
        } else if (TDTRFROMEPI.equals(prefix)) {
            // TDTRFROMEPI resolves to the same child as TD, while TDTSFROMEPI goes with TDTS.
            pkg = root.getChildByName("ТД");
        }
        else if (DTTOKDT.equals(prefix)) {
            pkg = root.getChildByName("Экспресс-грузы");
        }else if (KDTTODT.equals(prefix)) {
            pkg = root.getChildByName("Экспресс-грузы");
        }else if (PTDTOKPTD.equals(prefix)) {
            pkg = root.getChildByName("Экспресс-грузы");
        }else if (KPTDTOPTD.equals(prefix)) {
            pkg = root.getChildByName("Экспресс-грузы");
        }
        else if (SOFROMTDNEW.equals(prefix)) {
            pkg = root.getChildByName("Сертификат (Свидетельство с 25.07.2022)");
        }
        else if (EAD.equals(prefix)) {
            pkg = root.getChildByName("Электронные прилагаемые документы");
        }else if (EADDTIM.equals(prefix)) {
            pkg = root.getChildByName("Электронные прилагаемые документы");
        }
        else if (USFROMPD.equals(prefix)) {
            pkg = root.getChildByName("Утилизационный сбор");
        }
        else if (PDFROMUS.equals(prefix)) {
            pkg = root.getChildByName("Пассажирская таможенная декларация");
        }
        else if (EADT1TOKDTEADT1.equals(prefix)) {
            pkg = root.getChildByName("Экспресс-грузы");
        }

        // A prefix with no branch, such as DCC2, FCCP, an unknown value or null, leaves pkg null.
        // That null is what process stores as "data".
        return pkg;
    }

    /**
     * Выборка исходных документов
     *
     * @param ctx   контекст дейсвтия
     * @param param параметры действия
     */
    protected void makeCollection(Context ctx, Parameters param) {
        // iid may carry several values. Each is parsed as the long id of an instance of the type
        // named by typeName.
        String[] iid = param.getParameterValues("iid");
        String typeName = param.getParameterValue("typeName");

        // Without any iid, an earlier "_types_to_convert_" session object, if one exists, is left
        // in place.
        if (iid != null) {
            List<Instance> selected = new ArrayList<>();
            Type type = ctx.getTypeFactory().getType(typeName);
            for (String id : iid) {
                // Ids that resolve to no instance are skipped silently, so the form can hold fewer
                // items than the ids sent. Duplicate ids are not removed and give repeated
                // entries.
                Instance instance = type.getInstance(Long.parseLong(id));

                if (instance != null) {
                    selected.add(instance);
                }
            }
            // An empty iid array still produces a form with no items and stores it, replacing any
            // earlier one.
            CollectionForm form = new CollectionForm(selected, type);
            ctx.putSessionObject("_types_to_convert_", form);
        }
    }
}
