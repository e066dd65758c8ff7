/*
 * Builds the text of a printed customs declaration as bytes in the Cp1251 encoding. build takes
 * the form instance from the session and, for each copy title, fills a main blank with the first
 * ware and additional blanks with two wares each. Per-box helpers write attributes into each
 * Report before its XML template is applied. Sub-reports that do not fit the back side of a blank
 * are collected into a per-copy Addition, which is printed after that copy's blanks. Every page is
 * followed by a "$$$$$$$$$$" marker line, and the whole set is written twice: first with data,
 * then as empty blanks after an "empty" marker.
 */
package com.torvaren.customs.activity.fccp;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;
import com.torvaren.ujs.report.Addition;
import com.torvaren.ujs.report.Page;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.configurator.Instance;

/**
 * Формирует текст печатной формы ДТ: основные и добавочные бланки, обороты и дополнения.
 */
public class FccpBuilder {
    // Здесь шаблоны
    static String MBLANK_TXT = "report/fccp/MBLANK.TXT";
    /**
     * Each blank has two templates: createReport builds the report from the TXT one, and apply and
     * applyBackReports then receive the XML one.
     */
    static String MBLANK_XML = "report/fccp/MBLANK.XML";
    static String DBLANK_TXT = "report/fccp/DBLANK.TXT";
    static String DBLANK_XML = "report/fccp/DBLANK.XML";

    /**
     * Defaults only; every build reads the type's "copy" annotation into its own local array, so
     * the titles used, and copyCount, come from the annotation and not from these defaults.
     */
    static String[] PAGE_TITLES = {
            "Экземпляр для таможенного органа", "Возвратный экземпляр декларатна"
    };

    // размеры описательной части
    static int G02_WIDTH = 40;
    /**
     * Each width/height pair is the character width and line count of a subject box.
     * addSubjectInfo moves text to the back side once it passes width × height, for example 40 × 6
     * = 240 characters for box 2.
     */
    static int G02_HEIGHT = 6;

    static int G08_WIDTH = 40;
    static int G08_HEIGHT = 6;

    static int G14_WIDTH = 40;
    static int G14_HEIGHT = 5;

    /**
     * Box 44 holds 9 lines of 46 characters. Document text is padded to multiples of 46, and
     * defineCountDoc stops taking documents at 9 lines.
     */
    static int G44_WIDTH = 46;
    static int G44_HEIGHT = 9;

    // размеры блоков таблицы
    static short MBLANK_WARES = 1; // первый бланк
    /**
     * Both values are inclusive loop bounds. The main blank scans report indices 0 and 1, and each
     * additional blank scans ware slots 1 and 2 after its index-0 reports.
     */
    static short DBLANK_WARES = 2; // второй бланк

    public byte[] build(Context ctx) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer is closed before the bytes are taken, so that buffered text reaches the byte
        // stream.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));

        Form form = (Form) ctx.getSessionObject("_form");
        Instance instance = form.getInstance();

        // A missing "Adjustment" value counts as false. Otherwise the stored Boolean decides
        // whether correction codes go into the header and whether box 46 corrections are filled.
        Boolean correctionAdjustment = Util.get(instance,"Adjustment") != null? (Boolean) Util.get(instance,"Adjustment") : false;

        // Payments print by default. Only a present value equal to "0" turns them off, and the
        // flag then reaches the templates as the string "true" or "false".
        boolean printPayments = !Util.isEmptyOrNull(instance, "printPayments") && "0".equals(Util.get(instance, "printPayments")) ? false : true;

        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
        // The first ware supplies the customs mode and correction codes that are written into the
        // header of every blank, main or additional.
        Instance firstW = wares.iterator().next();
        Integer waresCount = wares.size();
        String colForm = getCount(wares);

        // A null registration number or filler surname becomes an empty string, so the addition
        // header always receives text.
        String number = Util.get(instance, "regNumber") == null ? "" : (String) Util.get(instance, "regNumber");
        String filler = Util.get(instance, "filler.surname") == null ? "" : (String) Util.get(instance, "filler.surname");

        Addition addition;

        // разбираем на формы скопом
        Report report = null;
        boolean empty = false;

        List<String> additionReports;

        List<String> areFormed;

        // получить copy
        String[] PAGE_TITLES = instance.getType().getAnnotation("copy");

        // Длина и ширина страниц
        Integer pageHeight = 0;
        Integer pageWidth = 0;

        // два прохода: заполненные бланки, затем пустые
        while (true) {
            // По страницам статистки ГТД
            for(int i = 0; i < PAGE_TITLES.length; i++){

                // A fresh Addition per copy gathers the overflow sub-reports of that copy's main
                // blank and all its additional blanks, in the order they are met.
                addition = new Addition();
                // MBLANK
                report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);
                // получаем размеры
                pageHeight = report.getPageHeight();
                pageWidth = report.getPageWidth();

                // корректировки

                report.setAttribute("dtType", Util.get(firstW, "MainCustomsModeCode.code"));

                if (correctionAdjustment) {
                    report.setAttribute("corCode", Util.get(firstW, "correction.code"));
                    report.setAttribute("corR1", Util.get(firstW, "correctionReason1.code"));
                    report.setAttribute("corR2", Util.get(firstW, "correctionReason2.code"));
                    report.setAttribute("corR3", Util.get(firstW, "correctionReason3.code"));
                    report.setAttribute("corR4", Util.get(firstW, "correctionReason4.code"));
                    report.setAttribute("corFinal", Util.get(firstW, "correctionFinal.code"));

                }

                // лицевая сторона
                addSubjectInfo(report, instance, "sender", G02_WIDTH, G02_HEIGHT);
                addSubjectInfo(report, instance, "recipient", G08_WIDTH, G08_HEIGHT);
                addSubjectInfo(report, instance, "declarant", G14_WIDTH, G14_HEIGHT);

                // в цикле по позициям
                addG31(report, instance, 0, 1);
                // доп. документы в таблицу
                addG44(report, instance, 0, 1, printPayments);

                // Box B payment totals are computed once, for the main blank only.
                addGBTSSum(report,instance);

                // дополнение к графе 46
                if(!correctionAdjustment)
                    addLeft46(report, instance, 0, 1);


                addG47(report, instance, 0, 1);

                addGB(report, instance, 0, 1);


                report.setAttribute("waresSize", waresCount);
                report.setAttribute("blankNumber", 1);
                report.setAttribute("copyNumber", i + 1);
                report.setAttribute("colForm", colForm);
                report.setAttribute("pageTitle", PAGE_TITLES[i]);
                report.setAttribute("copyCount", PAGE_TITLES.length);

                // This builder object itself is passed to the report under this key, alongside the
                // plain values.
                report.setAttribute("#${subtraction}", this);

                report.setAttribute("aFalse", "false");
                if(printPayments){
                    report.setAttribute("printPayments", "true");
                } else {
                    report.setAttribute("printPayments", "false");
                }


                // The XML template must be applied after all attributes are set, because only then
                // are its fields filled from them.
                report.apply(MBLANK_XML);// в текстовые поля вставляем все

                // заполнение таблицы для ГД
                additionReports = new ArrayList<String>();
                areFormed = new ArrayList<String>();
                for (int k = 0; k <= MBLANK_WARES; k++) {
                    for (Report r : report.getReports(k)) {
                        // Multi-column sub-reports are arranged into columns before their size is
                        // measured for the fit check.
                        if (r.getColumns() > 1)
                            r.formColumns();
                        if ("".equals(r.getGroup())) {
                            // A sub-report goes on the back only if it leaves at least one spare
                            // line. For example, with page height 60 and 50 lines used, a 9-line
                            // report gives 50 + 9 + 1 = 60, which is not less than 60, so it goes
                            // to the addition.
                            if (report.getBackPage().getSize() + r.getSize() + 1 < report.getPageHeight()) {
                                report.formBack(r);
                            } else {
                                addition.addReport(r);
                                additionReports.add(r.getName());
                            }
                        } else {
                            // All members of a group are placed together, either all on the back
                            // or all in the addition. The group name is then remembered, so later
                            // members of the same group are skipped.
                            if (areFormed.contains(r.getGroup()))
                                continue;
                            if (report.getBackPage().getSize() + report.getGroupSize(r.getGroup()) + 1 < report.getPageHeight()) {
                                for (Report r1 : report.getGroupReports(r.getGroup())) {
                                    report.formBack(r1);
                                }
                            } else {
                                for (Report r1 : report.getGroupReports(r.getGroup())) {
                                    addition.addReport(r1);
                                    additionReports.add(r1.getName());
                                }
                            }
                            areFormed.add(r.getGroup());
                        }
                    }
                }
                // The template is told which sub-reports went to the addition, so the blank can
                // refer to them.
                if (additionReports.size() > 0){
                    report.applyBackReports(MBLANK_XML, additionReports);
                }

                // Each printed page is followed by a marker naming the page kind, the copy number
                // starting at 1, and the blank number. A turn marker is written only when the back
                // page has content.
                report.append(writer);
                writer.println("$$$$$$$$$$mblank" + (i + 1) + "," + 1);
                if (report.getBackPage().getSize() > 0) {
                    report.getBackPage().append(writer);
                    writer.println("$$$$$$$$$$turn"+ (i + 1) + "," + 1);
                }


                // DBLANK
                int n = Integer.valueOf(getCount(wares));
                for (int k = 1; k < n; k++) {

                    report = ReportBuilder.createReport(DBLANK_TXT, instance, empty);

                    report.setAttribute("dtType", Util.get(firstW, "MainCustomsModeCode.code"));
                    if (correctionAdjustment) {
                        report.setAttribute("corCode", Util.get(firstW, "correction.code"));
                        report.setAttribute("corR1", Util.get(firstW, "correctionReason1.code"));
                        report.setAttribute("corR2", Util.get(firstW, "correctionReason2.code"));
                        report.setAttribute("corR3", Util.get(firstW, "correctionReason3.code"));
                        report.setAttribute("corR4", Util.get(firstW, "correctionReason4.code"));
                        report.setAttribute("corFinal", Util.get(firstW, "correctionFinal.code"));

                    }

                    // Добавление содержимого
                    addG31(report, instance, (k - 1) * 2 + 1, 2);

                    addG44(report, instance, (k - 1) * 2 + 1, 2, printPayments);

                    // дополнение к графе 46
                    if (!correctionAdjustment)
                        addLeft46(report, instance, (k - 1) * 2 + 1, 2);

                    addG47(report, instance, (k - 1) * 2 + 1, 2);

                    addGB(report, instance, (k - 1) * 2 + 1, 2);


                    // наши атрибуты
                    report.setAttribute("waresSize", waresCount);
                    report.setAttribute("blankNumber", k + 1);
                    report.setAttribute("copyNumber", i + 1);

                    // These offsets are the same zero-based positions that the helpers above
                    // receive: ware1start is the first slot's offset and ware2start the second's.
                    report.setAttribute("ware1start", (k - 1) * 2 + 1);
                    report.setAttribute("ware2start", (k - 1) * 2 + 2);
                    report.setAttribute("colForm", colForm);
                    report.setAttribute("firstWare", (k - 1) * 2 + 1);
                    report.setAttribute("copyCount", PAGE_TITLES.length);

                    report.setAttribute("aFalse", "false");
                    if(printPayments){
                        report.setAttribute("printPayments", "true");
                    } else {
                        report.setAttribute("printPayments", "false");
                    }



                    // Only copies 0 and 1 get a two-line title. Any further copy listed in the
                    // annotation gets neither attribute.
                    if (i == 0) {
                        report.setAttribute("pageTitleStr1", "Экземпляр для таможенного");
                        report.setAttribute("pageTitleStr2", "органа");
                    } else if (i == 1) {
                        report.setAttribute("pageTitleStr1", "Возвратный экземпляр");
                        report.setAttribute("pageTitleStr2", "декларанта");
                    }

                    report.setAttribute("#${subtraction}", this);

                    report.apply(DBLANK_XML);// в текстовые поля вставляем все

                    additionReports = new ArrayList<String>();
                    // Index-0 sub-reports of an additional blank are laid out first, before the
                    // ware sub-reports, and are not grouped.
                    for (Report r : report.getReports(0)) {
                        if (r.getColumns() > 1)
                            r.formColumns();
                        if (report.getBackPage().getSize() + r.getSize() + 1 < report.getPageHeight()) {
                            report.formBack(r);
                        } else {
                            addition.addReport(r);
                            additionReports.add(r.getName());
                        }
                    }


                    // The set of handled groups starts empty for each additional blank, so a group
                    // name can be laid out again on the next blank.
                    areFormed = new ArrayList<String>();
                    for (int j = 1; j <= DBLANK_WARES; j++) {
                        // For blank k, ware slots j = 1 and 2 map to report indices 2k and 2k + 1.
                        // For example, blank 2 reads indices 4 and 5, matching one-based ware
                        // numbers 4 and 5.
                        for (Report r : report.getReports(j + (k - 1) * 2 + 1)) {
                            if (r.getColumns() > 1)
                                r.formColumns();
                            if ("".equals(r.getGroup())) {
                                if (report.getBackPage().getSize() + r.getSize() < report.getPageHeight()) {
                                    report.formBack(r);
                                } else {
                                    addition.addReport(r);
                                    additionReports.add(r.getName());
                                }
                            } else {
                                if (areFormed.contains(r.getGroup()))
                                    continue;

                                if (report.getBackPage().getSize() + report.getGroupSize(r.getGroup()) + 1 < report.getPageHeight()) {
                                    for (Report r1 : report.getGroupReports(r.getGroup())) {
                                        report.formBack(r1);
                                    }
                                } else {
                                    for (Report r1 : report.getGroupReports(r.getGroup())) {
                                        addition.addReport(r1);
                                        additionReports.add(r1.getName());
                                    }
                                }
                                areFormed.add(r.getGroup());
                            }
                        }
                    }

                    if (additionReports.size() > 0){
                        report.applyBackReports(DBLANK_XML, additionReports);
                    }

                    report.append(writer);
                    writer.println("$$$$$$$$$$dblank" + (i + 1) + "," + (k + 1));
                    if (report.getBackPage().getSize() > 0) {
                        report.getBackPage().append(writer);
                        writer.println("$$$$$$$$$$turn"+(i + 1) + "," + (k + 1));
                    }

                }

                // формируем дополнения.
                addition.formHeaderAndFooter(pageHeight, pageWidth, "ДТ", number, filler);

                for (Page p : addition.getPages()) {
                    p.append(writer);
                    // Addition pages continue the blank numbering. With 3 blanks, the first
                    // addition page of a copy is marked 4, the next 5, and so on.
                    writer.println("$$$$$$$$$$addition" + (i + 1) + "," + (++n));
                }

            }
            // The separator is written only after the filled pass. Since empty is still true after
            // the second pass, no separator follows it.
            if (!empty) writer.println("$$$$$$$$$$empty");
            empty = !empty;
            if (!empty) break;
        }

        writer.close();

        return out.toByteArray();
    }

    /**
     * Counts how many documents fit into G44_HEIGHT lines, using getDocSize for each. It uses the
     * same stopping rule as the two-argument version further below.
     */
    private int defineCountDoc(Collection<Instance> col){
        int count = 0;
        Instance in;
        int i = 0;

        Iterator it = col.iterator();

        while(it.hasNext()){
            i++;
            in = (Instance)it.next();

            int tmp = getDocSize(in);

            if(G44_HEIGHT == count + tmp){
                if (it.hasNext()){
                    return i - 1;
                }
            }else if (G44_HEIGHT < count + tmp){
                return i - 1;
            }

            count = count + tmp;
        }

        return i;
    }

    /**
     * A document takes 1 line, or 2 lines when it has a non-empty "certificateNumber".
     */
    private int getDocSize(Instance doc){
        String tmp = (String) Util.get(doc,"certificateNumber");

        if(tmp == null || tmp.length() == 0){
            return 1;
        }

        return 2;
    }

    /**
     * Covers the wares at zero-based offsets from to from + length − 1. Attribute suffixes count
     * slots from 1, not ware numbers. When fewer wares remain, fewer slots are written.
     */
    protected void addG31(Report report, Instance instance, int from, int length) {
        // Заполняет графу 31 по товарам
        Instance ware = null;
        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");

        Iterator<Instance> iterator = wares.iterator();

        int i = 1;
        SimpleDateFormat sdf;



        for (int j = 0; j < from && iterator.hasNext(); j++) {
            iterator.next();

        }

        int k = 0;

        while (iterator.hasNext() && k < length) {
            k++;
            ware = iterator.next();

            Collection<Instance> descriptions = (Collection<Instance>) Util.get(ware, "FccpWareDescription");
            Collection<Instance> markings = (Collection<Instance>) Util.get(ware, "FccpWareGroupInformation");

            // Description and marking flags are set only when the lists are non-empty. Otherwise
            // no attribute with that suffix is written.
            if (descriptions != null && descriptions.size() > 0) {
                report.setAttribute("hasDescriptions" + i, "доп.описание СМ.ОБОРОТ");
                report.setAttribute("g311allow" + i, "true");

            }

            if (markings != null && markings.size() > 0) {
                report.setAttribute("hasMarkings" + i, "маркировки СМ.ОБОРОТ");
                report.setAttribute("printMarkings_" + i, "true");
            }

            String wareTransferPlace = Format.c(Util.get(ware, "TransferPlace"));
            String deliveryTermsCode = Format.c(Util.get(ware, "deliveryTerms.code"));
            String deliveryPlace = Format.c(Util.get(ware, "deliveryPlace"));

            // Text for sub-box 5 is built as "terms-place", with the trailing dash of the last
            // part removed. The transfer place is then added after ", ". For example, "FCA" and
            // "LODZ" give "FCA-LODZ".
            String g31_5Result = "";

            if(deliveryTermsCode != null && deliveryTermsCode.length() > 0) {
                g31_5Result = g31_5Result.concat(deliveryTermsCode).concat("-");
            }
            if(deliveryPlace != null && deliveryPlace.length() > 0){
                g31_5Result = g31_5Result.concat(deliveryPlace).concat("-");
            }
            if(g31_5Result.length() > 0){
                g31_5Result = g31_5Result.substring(0,g31_5Result.length() - 1);
            }

            if(wareTransferPlace != null && wareTransferPlace.length() > 0){
                g31_5Result = g31_5Result.concat(g31_5Result.length() > 0 ? ", " : "").concat(wareTransferPlace);
            }



            // Up to 12 characters stay on the front. Longer text, such as "FCA-LODZ, ZONE 4" (16
            // characters), puts a "5 СМ. ОБОРОТ" reference on the front and the full string in
            // g31_5ResultLong.
            if(g31_5Result != null && g31_5Result.length() > 12){
                report.setAttribute("g31_5ResultAllow" + i, "true");
                report.setAttribute("g31_5Result" + i, "5 СМ. ОБОРОТ");
                report.setAttribute("g31_5ResultLong" + i, g31_5Result);
            } else if(g31_5Result != null){
                report.setAttribute("g31_5ResultAllow" + i, "false");
                report.setAttribute("g31_5Result" + i, g31_5Result);
                report.setAttribute("g31_5ResultLong" + i, "");
            }

            sdf = new SimpleDateFormat("dd.MM.yyyy");

            // Dates are written as dd.MM.yyyy, and a missing date becomes an empty string. Only
            // the end date gives "Поставка в течение -dd.MM.yyyy"; both dates are joined by a
            // dash.
            String DeliveryTime = Util.get(ware, "DeliveryDate") != null ? sdf.format((Date) Util.get(ware, "DeliveryDate")) : "";
            String DeliveryTimeEnd = Util.get(ware, "DeliveryDateEND") != null ? sdf.format((Date) Util.get(ware, "DeliveryDateEND")) : "";

            if ((DeliveryTime != null && DeliveryTime.length() > 0) || (DeliveryTimeEnd != null && DeliveryTimeEnd.length() > 0)) {
                report.setAttribute("hasG317Result" + i, "7 СМ. ОБОРОТ");
                report.setAttribute("G317ResultAllow" + i, "true");
                report.setAttribute("G317ResultLong" + i, "Поставка в течение ".concat(DeliveryTime.length() == 0 ? "" : DeliveryTime).concat(DeliveryTimeEnd.length() == 0 ? "" : "-".concat(DeliveryTimeEnd)));
            } else {
                report.setAttribute("G317ResultAllow" +
                        i, "false");
                report.setAttribute("hasG317Result" + i, "");
            }

            i++;
        }
    }

    /**
     * Flags whether a sender branch exists by checking only that its name is non-null. The next
     * two methods do the same for the recipient and the declarant.
     */
    protected void addG02(Report report, Instance instance) {
        if(Util.get(instance,"senderBranch.name") != null){
            report.setAttribute("hasSenderBranch", "СМ. ОБОРОТ");
            report.setAttribute("senderBranchAllow", "true");
        } else {
            report.setAttribute("senderBranchAllow", "false");
        }
    }

    protected void addG08(Report report, Instance instance) {
        if(Util.get(instance,"recipientBranch.name") != null){
            report.setAttribute("recipientBranchAllow", "true");
            report.setAttribute("hasRecipientBranch", "СМ. ОБОРОТ");
        } else {
            report.setAttribute("recipientBranchAllow", "false");
        }
    }

    protected void addG14(Report report, Instance instance) {
        if(Util.get(instance,"declarantBranch.name") != null){
            report.setAttribute("hasDeclarantBranch", "СМ. ОБОРОТ");
            report.setAttribute("declarantBranchAllow", "true");
        } else {
            report.setAttribute("declarantBranchAllow", "false");
        }
    }

    /**
     * Вычисляет, сколько экземпляров бланков ГТД необходимо создать.
     */
    public String getCount(Collection<Instance> col){
        // The result is 1 + size / 2 using integer division, so the main blank's single ware plus
        // two per additional blank always covers the list. For example, 4 or 5 wares give 3, and a
        // null collection gives 1.
        return col != null ? ((Integer)(1 + (col.size() / 2))).toString() : "1";
    }


    /**
     * The argument must be an Instance. A positive value gets a leading "+", while null, zero,
     * negative and NaN values are passed to Format.c unchanged, since !(sub > 0) holds for all of
     * them.
     */
    public String getSubtraction(Object obj) {
        Instance in = (Instance) obj;

        Double sub = (Double) Util.get(in, "subtraction");

        if (sub == null || !(sub > 0)) {
            return Format.c(sub);
        }
        return "+" + Format.c(sub);
    }


    /*
    Суммирует changedSum пересчитанных платежей и отмечает, нужен ли оборот для графы B
     */
    private void addGBTSSum(Report report, Instance instance){
        // When "recalcPayments" is null, GBTSallow is not set and sumGB is 0. Null changedSum
        // entries are skipped, and more than 6 payments set GBTSallow to "true".
        Collection<Instance> col;
        double result = 0;

        col = (Collection<Instance>)Util.get(instance,"recalcPayments");

        if(col != null){
            int n = col.size();

            if(n > 6){
                report.setAttribute("GBTSallow","true");
            } else {
                report.setAttribute("GBTSallow","false");
            }

            Iterator<Instance> it = col.iterator();

            while(it.hasNext()){
                Instance in = it.next();

                Double val = (Double)Util.get(in, "changedSum");

                if(val != null){
                    result = result + val;
                }

            }
        }

        report.setAttribute("sumGB",result);
    }



    /**
     * Builds box text for the subject whose attribute names start with type. It writes typeFront
     * and typeBack, plus typeAllowBack and, when the back side is used, typeAllowBackText. w and h
     * give the box capacity in characters and lines.
     */
    protected void addSubjectInfo(Report report, Instance instance, String type, int w, int h) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        String Front = "", Address = "", Branch = "", Back = "", Pass = "";
        Boolean isPass = true, printBack = false;

        String allowBackText = " СМ.ОБОРОТ";

        // An organization name overrides a personal FIO. isPass stays true when no name exists,
        // even if FIO is missing too.
        if (Util.get(instance, type.concat("IdCard.FIO")) != null) {
            Front = (String) Util.get(instance, type.concat("IdCard.FIO"));
        }

        if (Util.get(instance, type.concat(".name")) != null) {
            Front = (String) Util.get(instance, type.concat(".name"));
            isPass = false;
        }

        // Each part is padded to a whole number of w-wide lines, so the next part starts on a new
        // line. For example, 25 characters with w = 40 get 15 spaces, and exactly 40 get none
        // because of the second modulo.
        if (Front.length() > 0) {
            int nn = w - Front.length() % w;
            nn = nn % w;

            for (int j = 0; j < nn; j++) {
                Front = Front.concat(" ");
            }
        }

        // The address comes from the organization fields when a name exists, and from the IdCard
        // fields otherwise. Present parts and each non-null e-mail are joined with single spaces.
        if (Util.get(instance, type.concat(".name")) != null) {
            if (Util.get(instance, type.concat(".postalCode")) != null) {
                Address = Address.concat((String) Util.get(instance, type.concat(".postalCode")));
            }
            if (Util.get(instance, type.concat("OrgRegCountryCode.short")) != null) {
                Address = Address.concat(" ").concat((String) Util.get(instance, type.concat("OrgRegCountryCode.short")));
            }
            if (Util.get(instance, type.concat(".region")) != null) {
                Address = Address.concat(" ").concat((String) Util.get(instance, type.concat(".region")));
            }
            if (Util.get(instance, type.concat(".city")) != null) {
                Address = Address.concat(" ").concat((String) Util.get(instance, type.concat(".city")));
            }
            if (Util.get(instance, type.concat(".streetHouse")) != null) {
                Address = Address.concat(" ").concat((String) Util.get(instance, type.concat(".streetHouse")));
            }

            Collection<Instance> emails = (Collection<Instance>) Util.get(instance, type.concat("EmailList"));

            if (emails != null && emails.size() > 0) {
                for (Instance email : emails) {
                    if (Util.get(email, "email") != null) {
                        Address = Address.concat(" ").concat((String) Util.get(email, "email"));
                    }
                }
            }
        } else if (Util.get(instance, type.concat("IdCard.FIO")) != null) {



            if (Util.get(instance, type.concat("IdCard.postalCode")) != null) {
                Address = Address.concat((String) Util.get(instance, type.concat("IdCard.postalCode")));
            }

            if (Util.get(instance, type.concat("IdCardRegCountry.short")) != null) {
                Address = Address.concat(" ").concat((String) Util.get(instance, type.concat("IdCardRegCountry.short")));
            }

            if (Util.get(instance, type.concat("IdCard.region")) != null) {
                Address = Address.concat(" ").concat((String) Util.get(instance, type.concat("IdCard.region")));
            }
            if (Util.get(instance, type.concat("IdCard.city")) != null) {
                Address = Address.concat(" ").concat((String) Util.get(instance, type.concat("IdCard.city")));
            }
            if (Util.get(instance, type.concat("IdCard.streetHouse")) != null) {
                Address = Address.concat(" ").concat((String) Util.get(instance, type.concat("IdCard.streetHouse")));
            }

            Collection<Instance> emails = (Collection<Instance>) Util.get(instance, type.concat("IdCardEmailList"));

            if (emails != null && emails.size() > 0) {
                for (Instance email : emails) {
                    if (Util.get(email, "email") != null) {
                        Address = Address.concat(" ").concat((String) Util.get(email, "email"));
                    }
                }
            }
        }

        // For a person, the identity document number, issue date and numberRB are added after a
        // comma, and only when at least one of them exists.
        if(isPass){
            if (Util.get(instance, type.concat("IdCard.number")) != null) {
                Pass = " ".concat((String) Util.get(instance, type.concat("IdCard.number")));
            }

            if (Util.get(instance, type.concat("IdCard.dateOfGrant")) != null) {
                Pass = Pass.concat(" ").concat(sdf.format((Object) Util.get(instance, type.concat("IdCard.dateOfGrant"))));
            }

            if (Util.get(instance, type.concat("IdCard.numberRB")) != null) {
                Pass = Pass.concat(" ").concat((String) Util.get(instance, type.concat("IdCard.numberRB")));
            }
            if (Pass.length() > 0) {
                Address = Address.concat(",").concat(Pass);
            }
        }



        if (Address.length() > 0) {
            int nn = w - Address.length() % w;
            nn = nn % w;

            for (int j = 0; j < nn; j++) {
                Address = Address.concat(" ");
            }
        }

        // Branch details are collected regardless of whether the subject is an organization or a
        // person.
        if (Util.get(instance, type.concat("Branch.code")) != null) {
            Branch = Branch.concat((String) Util.get(instance, type.concat("Branch.code")));
        }

        if (Util.get(instance, type.concat("Branch.name")) != null) {
            Branch = Branch.concat(" ").concat((String) Util.get(instance, type.concat("Branch.name")));
        }

        if (Util.get(instance, type.concat("Branch.postalCode")) != null) {
            Branch = Branch.concat(" ").concat((String) Util.get(instance, type.concat("Branch.postalCode")));
        }
        if (Util.get(instance, type.concat("Branch.region")) != null) {
            Branch = Branch.concat(" ").concat((String) Util.get(instance, type.concat("Branch.region")));
        }
        if (Util.get(instance, type.concat("Branch.city")) != null) {
            Branch = Branch.concat(" ").concat((String) Util.get(instance, type.concat("Branch.city")));
        }
        if (Util.get(instance, type.concat("Branch.streetHouse")) != null) {
            Branch = Branch.concat(" ").concat((String) Util.get(instance, type.concat("Branch.streetHouse")));
        }

        if (Branch.length() > 0) {
            int nn = w - Branch.length() % w;
            nn = nn % w;

            for (int j = 0; j < nn; j++) {
                Branch = Branch.concat(" ");
            }
        }

        // The label length is counted only when there is a branch.
        if (Front.length() + Address.length() + (Branch.length() > 0 ? "Обособленное подразделение: ".length() + Branch.length() : 0) > w * h) {
            // On overflow, the back text opens with the box number and title, padded to a multiple
            // of 94 characters. Only sender, recipient, payer and declarant have a title.
            printBack = true;

            if (type.equals("sender")) {
                Back = Back.concat("2 Отправитель/Экспортер");
            }

            if (type.equals("recipient")) {
                Back = Back.concat("8 Получатель");
            }

            if (type.equals("payer")) {
                Back = Back.concat("9 Лицо, ответств. за фин. урег.");
            }

            if (type.equals("declarant")) {
                Back = Back.concat("14 Декларант");
            }

            int nn = 94 - Back.length() % 94;
            nn = nn % 94;

            for (int j = 0; j < nn; j++) {
                Back = Back.concat(" ");
            }


            // If name and address alone exceed the box, the trimmed address moves to the back.
            // Otherwise it stays on the front and only the branch moves. For example, with w = 40
            // and h = 5, a 40 + 120 front plus a 28-character label and 40-character branch gives
            // 228 > 200, so only the branch moves.
            if (Front.length() + Address.length() > w * h) {
                if (isPass && Pass.length() > 0) {
                    Back = Back.concat("Адрес, документ: ").concat(Address.trim());
                }else {
                    Back = Back.concat("Адрес: ").concat(Address.trim());
                }

                nn = 94 - Back.length() % 94;
                nn = nn % 94;

                for (int j = 0; j < nn; j++) {
                    Back = Back.concat(" ");
                }

            } else {
                Front = Front.concat(Address);
            }

            if (Branch.length() > 0) {
                Back = Back.concat("Обособленное подразделение: ").concat(Branch.trim());
            }

        } else {
            // With no overflow, everything goes on the front: the padded branch is added with its
            // label, and typeBack stays empty.
            Front = Front.concat(Address);

            if (Branch.length() > 0) {
                Front = Front.concat("Обособленное подразделение: ").concat(Branch);
            }

        }

        report.setAttribute(type.concat("Front"), Front);
        report.setAttribute(type.concat("Back"), Back);

        if(printBack){
            report.setAttribute(type.concat("AllowBack"), "true");
            report.setAttribute(type.concat("AllowBackText"), allowBackText);
        } else {
            report.setAttribute(type.concat("AllowBack"), "false");
        }
    }


    /**
     * Builds the text for box 44 for each ware in the slice. Skipping calls next without hasNext,
     * so start must not exceed the ware count. The attributes g44N, g44Nallow and g44Nstart use
     * slot N from 1.
     */
    private void addG44(Report report, Instance instance, int start, int length, boolean printPayments) {

        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");

        if (wares != null) {
            Iterator<Instance> iterator = wares.iterator();
            Instance ware = null;

            for (int i = 0; i < start; i++) {
                ware = iterator.next();
            }
            for (int i = 0; i < length && iterator.hasNext(); i++) {
                ware = iterator.next();

                StringBuffer result = new StringBuffer();

                String resultProcessing = "";

                //Запись основной информации по документам.
                Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "documents");
                if (documents != null) {
                    String tmp;

                    // count is how many documents fit into the 9 front lines. Only documents 1 to
                    // count are printed here.
                    int p = 0, count = defineCountDoc(ware, documents);

                    for (Instance document : documents) {
                        p++;

                        // на лицевую сторону попадают только первые count документов
                        if (p <= count) {
                            // Each part is added only when present, and the text is trimmed
                            // between steps so that missing parts leave no double spaces. Apart
                            // from padding, this must match getDocSizeLast, which measures the
                            // same string to find count.
                            tmp = Format.c(Util.get(document, "PrDocumentModeCode.code")).concat(" ")
                                    .concat(Format.c(Util.get(document, "prDocumentName"))).concat(" ")
                                    .concat(Format.c(Util.get(document, "prDocumentNumber")));

                            tmp = tmp.trim();

                            if (Util.get(document, "appNumber") != null) {
                                tmp = tmp.concat("/").concat(Format.c(Util.get(document, "appNumber")));
                            }

                            tmp = tmp.trim();

                            if (Util.get(document, "goodsNumericLic") != null) {
                                tmp = tmp.concat("/").concat(Format.c(Util.get(document, "goodsNumericLic")));
                            }

                            tmp = tmp.trim();

                            tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "prDocumentDate"))).concat(" ");

                            if (Util.get(document, "specialSimplifiedCode.code") != null) {
                                tmp = tmp.concat("/").concat(Format.c(Util.get(document, "specialSimplifiedCode.code"))).concat(" ");
                            }

                            if (Util.get(document, "prDocumentDateOn") != null) {
                                tmp = tmp.concat(Format.c(Util.get(document, "prDocumentDateOn"))).concat(" ");
                            }

                            if (Util.get(document, "prDocumentDateOff") != null) {
                                tmp = tmp.concat(Format.c(Util.get(document, "prDocumentDateOff"))).concat(" ");
                            }

                            if (Util.get(document, "countryCode.alpha2") != null) {
                                tmp = tmp.concat(Format.c(Util.get(document, "countryCode.alpha2"))).concat(" ");
                            }

                            if (Util.get(document, "customsPaymentModeCodeType.code") != null) {
                                tmp = tmp.concat(Format.c(Util.get(document, "customsPaymentModeCodeType.code"))).concat(" ");
                            }

                            if (Util.get(document, "temporaryImportDate") != null) {
                                tmp = tmp.concat(Format.c(Util.get(document, "temporaryImportDate"))).concat(" ");
                            }

                            if (Util.get(document, "temporaryImportCode") != null) {
                                tmp = tmp.trim();
                                tmp = tmp.concat("/").concat(Format.c(Util.get(document, "temporaryImportCode")));
                            }

                            if (Util.get(document, "prefCountryCode.alpha2") != null) {
                                tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "prefCountryCode.alpha2")));
                            }

                            if (Util.get(document, "prefDocId") != null || Util.get(document, "prefDocId1") != null || Util.get(document, "PreferenciiDocID.code") != null) {
                                tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "PreferenciiDocID.code"))).concat(Format.c(Util.get(document, "prefDocId1"))).concat(Format.c(Util.get(document, "prefDocId")));
                            }

                            tmp = tmp.trim();

                            if (Util.get(document, "processingGoodsCost") != null) {
                                tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "processingGoodsCost")));
                            }

                            tmp = tmp.trim();

                            // The document text fills whole 46-character lines. A registration
                            // number then starts after two spaces and is padded again, adding a
                            // full 46-space line if it ends exactly on a boundary.
                            if (tmp.length() % G44_WIDTH != 0) {
                                int nn = G44_WIDTH - tmp.length() % G44_WIDTH;
                                for (int j = 0; j < nn; j++) {
                                    tmp = tmp.concat(" ");
                                }
                            }

                            if (Util.get(document, "custDocRegNumber") != null) {
                                tmp = tmp.concat("  ").concat(Format.c(Util.get(document, "custDocRegNumber")));

                                int nn = G44_WIDTH - tmp.length() % G44_WIDTH;
                                for (int j = 0; j < nn; j++) {
                                    tmp = tmp.concat(" ");
                                }
                            }

                            result.append(tmp);
                        }

                        // At the last front document, leftover documents add a "СМ. ОБОРОТ"
                        // reference. g44Nallow then follows the print-payments flag and g44Nstart
                        // records how many were printed. When count is 0, neither attribute is
                        // set.
                        if (p == count) {

                            if (documents.size() > p) {
                                result.append(" СМ. ОБОРОТ").append(resultProcessing);

                                report.setAttribute("g44".concat(String.valueOf(i + 1)).concat("allow"), printPayments ? "true" : "false");
                                report.setAttribute("g44".concat(String.valueOf(i + 1)).concat("start"), p);
                            } else {
                                report.setAttribute("g44".concat(String.valueOf(i + 1)).concat("allow"), "false");
                                result.append(resultProcessing);
                            }


                        }

                        // Documents from the last front one onward have their delimiter fields
                        // rewritten on the instance itself. Each becomes "/" when its paired value
                        // is present and empty when it is not. The combined preference ID is also
                        // stored in prefDocIdTemp.
                        if (p >= count) {
                            String s1;
                            String s2;
                            String d1;
                            String d2;
                            String d3;
                            String d4;

                            s1 = Format.c(Util.get(document, "temporaryImportDate"));
                            s2 = Format.c(Util.get(document, "temporaryImportCode"));

                            d1 = Format.c(Util.get(document, "delimiter1"));
                            d2 = Format.c(Util.get(document, "delimiter2"));
                            d3 = Format.c(Util.get(document, "delimiter3"));
                            d4 = Format.c(Util.get(document, "delimiter4"));

                            // Delimiter 2 needs both the temporary import date and its code. If
                            // either is empty, the delimiter is cleared.
                            if (!("".equals(s1)) && !("".equals(s2)) && !("/").equals(d2)) {
                                Util.set(document, "/", "delimiter2");
                            }

                            if ((("".equals(s1)) || ("".equals(s2))) && !("".equals(d2))) {
                                Util.set(document, "", "delimiter2");
                            }


                            s1 = Format.c(Util.get(document, "specialSimplifiedCode.code"));

                            if (!("".equals(s1)) && !("/").equals(d1)) {
                                Util.set(document, "/", "delimiter1");
                            }

                            if (("".equals(s1)) && !("".equals(d1))) {
                                Util.set(document, "", "delimiter1");
                            }


                            s1 = Format.c(Util.get(document, "appNumber"));

                            if (!("".equals(s1)) && !("/").equals(d4)) {
                                Util.set(document, "/", "delimiter4");
                            }

                            if (("".equals(s1)) && !("".equals(d4))) {
                                Util.set(document, "", "delimiter4");
                            }

                            s1 = Format.c(Util.get(document, "goodsNumericLic"));

                            if (!("".equals(s1)) && !("/").equals(d3)) {
                                Util.set(document, "/", "delimiter3");
                            }

                            if (("".equals(s1)) && !("".equals(d3))) {
                                Util.set(document, "", "delimiter3");
                            }


                            tmp = Format.c(Util.get(document, "PreferenciiDocID.code")).concat(Format.c(Util.get(document, "prefDocId1"))).concat(Format.c(Util.get(document, "prefDocId")));
                            Util.set(document, tmp, "prefDocIdTemp");


                        }

                    }
                }

                // This attribute is written for every slot in the slice, with an empty string when
                // the ware has no documents.
                report.setAttribute("g44".concat(String.valueOf(i + 1)), result.toString());

            }

        }

    }

    /**
     * Adds up each document's line count until the total would pass 9 lines. A document that
     * reaches exactly 9 is kept only if it is the last one. For example, sizes 3, 3, 3 give 3,
     * sizes 3, 3, 3, 1 give 2, and sizes 4, 4, 2 give 2.
     */
    private int defineCountDoc(Instance ware, Collection<Instance> col) {
        int count = 0;
        Instance in;
        int i = 0;

        Iterator it = col.iterator();

        while (it.hasNext()) {
            i++;
            in = (Instance) it.next();

            int tmp = getDocSizeLast(in);

            if (G44_HEIGHT == count + tmp) {
                if (it.hasNext()) {
                    return i - 1;
                }
            } else if (G44_HEIGHT < count + tmp) {
                return i - 1;
            }

            count = count + tmp;
        }


        return i;
    }

    /**
     * Returns how many 46-character lines the box 44 text of one document needs. It uses the same
     * construction as addG44, then the padded length divided by 46. Empty text counts as one line.
     */
    private int getDocSizeLast(Instance document){
        String tmp = Format.c(Util.get(document, "PrDocumentModeCode.code")).concat(" ")
                .concat(Format.c(Util.get(document, "prDocumentName"))).concat(" ")
                .concat(Format.c(Util.get(document, "prDocumentNumber"))).concat(" ");

        tmp = tmp.trim();

        if(Util.get(document, "appNumber") != null) {
            tmp = tmp.concat("/").concat(Format.c(Util.get(document, "appNumber")));
        }

        tmp = tmp.trim();

        if(Util.get(document, "goodsNumericLic") != null) {
            tmp = tmp.concat("/").concat(Format.c(Util.get(document, "goodsNumericLic")));
        }

        tmp = tmp.trim();

        tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "prDocumentDate"))).concat(" ");

        if(Util.get(document, "specialSimplifiedCode.code") != null) {
            tmp = tmp.concat("/").concat(Format.c(Util.get(document, "specialSimplifiedCode.code"))).concat(" ");
        }

        if(Util.get(document, "prDocumentDateOn") != null){
            tmp = tmp.concat(Format.c(Util.get(document, "prDocumentDateOn"))).concat(" ");
        }

        if(Util.get(document, "prDocumentDateOff") != null) {
            tmp = tmp.concat(Format.c(Util.get(document, "prDocumentDateOff"))).concat(" ");
        }

        if(Util.get(document, "countryCode.alpha2") != null) {
            tmp = tmp.concat(Format.c(Util.get(document, "countryCode.alpha2"))).concat(" ");
        }

        if(Util.get(document, "customsPaymentModeCodeType.code") != null) {
            tmp = tmp.concat(Format.c(Util.get(document, "customsPaymentModeCodeType.code"))).concat(" ");
        }

        if(Util.get(document, "temporaryImportDate") != null) {
            tmp = tmp.concat(Format.c(Util.get(document, "temporaryImportDate"))).concat(" ");
        }

        if(Util.get(document, "temporaryImportCode") != null) {
            tmp = tmp.trim();
            tmp = tmp.concat("/").concat(Format.c(Util.get(document, "temporaryImportCode")));
        }

        if(Util.get(document, "prefCountryCode.alpha2") != null) {
            tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "prefCountryCode.alpha2")));
        }

        if(Util.get(document, "prefDocId") != null || Util.get(document, "prefDocId1") != null || Util.get(document, "PreferenciiDocID.code") != null){
            tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "PreferenciiDocID.code"))).concat(Format.c(Util.get(document, "prefDocId1"))).concat(Format.c(Util.get(document, "prefDocId")));
        }

        tmp = tmp.trim();

        if (Util.get(document, "processingGoodsCost") != null) {
            tmp = tmp.concat(" ").concat(Format.c(Util.get(document, "processingGoodsCost")));
        }

        tmp = tmp.trim();

        int tmpLength = tmp.length();

        if(tmpLength % G44_WIDTH != 0) {
            int nn = G44_WIDTH - tmpLength % G44_WIDTH;
            tmpLength += nn;
        }

        // For example, 50 characters pad to 92. A 10-character registration number adds 12 to make
        // 104, which pads by 46 − 12 = 34 to 138, giving 3 lines.
        if(Util.get(document, "custDocRegNumber") != null){
            tmpLength += Format.c(Util.get(document, "custDocRegNumber")).length() + 2;

            int nn = G44_WIDTH - tmpLength % G44_WIDTH;
            tmpLength += nn;
        }

        if(tmpLength == 0){
            return 1;
        } else if(tmpLength % G44_WIDTH != 0){
            return tmpLength / G44_WIDTH + 1;
        } else {
            return tmpLength / G44_WIDTH;
        }
    }


    /*
    * Формирует информацию для даполнения графы 46
    * */
    protected void addLeft46(Report report, Instance instance, int from, int length) {

        // Writes corrW_N for each slot in the slice. Each missing code becomes a single space, so
        // the slashes stay in place. For example, code "A", reasons "1" and "2", and final "F"
        // give "A/12  /F".
        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");

        int i = 1;
        int k = 0;
        Iterator<Instance> iterator = wares.iterator();

        for (int j = 0; j < from && iterator.hasNext(); j++) {
            iterator.next();
        }
        while (iterator.hasNext() && k < length) {
            k++;

            Instance ware = iterator.next();

            String s1 = Util.get(ware, "correction.code") != null ? (String) Util.get(ware, "correction.code") : " ";
            String s2 = Util.get(ware, "correctionReason1.code") != null ? (String) Util.get(ware, "correctionReason1.code") : " ";
            String s3 = Util.get(ware, "correctionReason2.code") != null ? (String) Util.get(ware, "correctionReason2.code") : " ";
            String s4 = Util.get(ware, "correctionReason3.code") != null ? (String) Util.get(ware, "correctionReason3.code") : " ";
            String s5 = Util.get(ware, "correctionReason4.code") != null ? (String) Util.get(ware, "correctionReason4.code") : " ";
            String s6 = Util.get(ware, "correctionFinal.code") != null ? (String) Util.get(ware, "correctionFinal.code") : " ";
            String res = s1 + "/" + s2 + s3 + s4 + s5 + "/" + s6;

            report.setAttribute("corrW_" + i, res);
            i++;
        }
    }

    /**
     * Sets g47allowN to "true" when a ware has more than 5 payments. Each ware in the slice must
     * have a non-null "payments" collection, and start must not exceed the ware count.
     */
    private void addG47(Report report, Instance instance, int start, int length) {
        Collection<Instance> documents;
        Instance ware;
        int i = 1;

        int k = 0;

        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");

        if (wares != null) {
            Iterator<Instance> iterator = wares.iterator();

            for (int j = 0; j < start; j++) {
                ware = iterator.next();
            }
            while (iterator.hasNext() && k < length) {
                k++;
                ware = iterator.next();
                documents = (Collection<Instance>) Util.get(ware, "payments");


                int n = documents.size();

                if (n > 5) {
                    report.setAttribute("g47allow" + i, "true");
                } else {
                    report.setAttribute("g47allow" + i, "false");
                }
                i++;

            }
        }
    }

    /**
     * Sets paymantsAllowN to "true" when a ware has more than 3 "calculationDetalis" entries. That
     * collection must be non-null for each ware in the slice.
     */
    private void addGB(Report report, Instance instance, int start, int length) {
        Collection<Instance> documents;
        Instance ware;
        int i = 1;

        int k = 0;

        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");

        if (wares != null) {
            Iterator<Instance> iterator = wares.iterator();

            for (int j = 0; j < start; j++) {
                ware = iterator.next();
            }
            while (iterator.hasNext() && k < length) {
                k++;
                ware = iterator.next();
                documents = (Collection<Instance>)  Util.get(ware, "calculationDetalis");


                int n = documents.size();

                if (n > 3) {
                    report.setAttribute("paymantsAllow".concat(i + ""), "true");
                } else {
                    report.setAttribute("paymantsAllow".concat(i + ""), "false");
                }
                i++;

            }
        }
    }

}
