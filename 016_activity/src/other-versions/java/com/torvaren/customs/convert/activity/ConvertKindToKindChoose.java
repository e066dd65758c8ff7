/*
 * Prepares the first step of converting one kind of customs document into another. The request's
 * prefix selects a target package under the package root, and the ids posted with a type name
 * become a selection kept in the session. process stores the prefix and the package in the context
 * as "prefix" and "data", then calls makeCollection. makeCollection saves the selection under
 * "_types_to_convert_" only when ids were posted, and ConvertKindToKindChooseDocument reads that
 * key from the parent context's session, so this step must run before it.
 */
package com.torvaren.customs.convert.activity;

import com.torvaren.customs.util.Package;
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
 * Prefix values matched by getPackage; several of them select the same child package, e.g. dt,
 * dtFromEPI and dtFromVDT all resolve to one name.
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

public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
String prefix = param.getParameterValue("prefix");
ctx.putObject("prefix", prefix);
// A prefix with no branch in getPackage yields a null package, and that null is still stored as
// "data".
Package pkg = getPackage(prefix);
ctx.putObject("data", pkg);
makeCollection(ctx, param);
}

/**
 * Compares the prefix against each constant in turn, calling equals on the constant, so a null
 * prefix matches nothing and returns null instead of throwing; every name is looked up among the
 * children of Package.getRoot().
 */
private Package getPackage(String prefix) {
Package root = Package.getRoot();
Package pkg = null;
// dcc2 and fccp are declared above but have no branch in this chain, so they fall through to a
// null result.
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
}

else if (TDTRFROMEPI.equals(prefix)) {
pkg = root.getChildByName("ТД");
}



 else if (DTTOKDT.equals(prefix)) {
pkg = root.getChildByName("Экспресс-грузы");
} else if (KDTTODT.equals(prefix)) {
pkg = root.getChildByName("Экспресс-грузы");
}

else if (PTDTOKPTD.equals(prefix)) {
pkg = root.getChildByName("Экспресс-грузы");
}

else if (KPTDTOPTD.equals(prefix)) {
pkg = root.getChildByName("Экспресс-грузы");
} else if (SOFROMTDNEW.equals(prefix)) {
pkg = root.getChildByName("Сертификат (Свидетельство с 25.07.2022)");
} else if (EAD.equals(prefix)) {
pkg = root.getChildByName("Электронные прилагаемые документы");
} else if (USFROMPD.equals(prefix)) {
pkg = root.getChildByName("Утилизационный сбор");
} else if (PDFROMUS.equals(prefix)) {
pkg = root.getChildByName("Пассажирская таможенная декларация");
}
return pkg;
}

/**
 * Builds the selection from the repeated "iid" parameter; when it is absent nothing is written, so
 * any "_types_to_convert_" value already in the session stays in place.
 */
protected void makeCollection(Context ctx, Parameters param) {
String[] iid = param.getParameterValues("iid");
String typeName = param.getParameterValue("typeName");
if (iid != null) {
List<Instance> selected = new ArrayList<Instance>();
// typeName is needed whenever ids are posted, since this type is used to load every id.
Type type = ctx.getTypeFactory().getType(typeName);
for (String idText : iid) {
// Each id must be a decimal long or parseLong throws NumberFormatException and aborts the request;
// ids with no matching instance are dropped, so posting two ids where one has no instance gives a
// one-element selection.
Instance instance = type.getInstance(Long.parseLong(idText));
if (instance != null) {
selected.add(instance);
}
}
CollectionForm form = new CollectionForm(selected, type);
// Kept in the session rather than the request context so that it survives into the next step of
// the conversion.
ctx.putSessionObject("_types_to_convert_", form);
}
}
}
