/*
 * Renders a customs transport form into one Cp1251-encoded byte stream for printing. build reads
 * the form instance from the session and runs two passes: first the filled form, then the empty
 * variant. In each pass it makes one copy per title from the type's "copy" annotation. For each
 * copy it builds a report from the text template, sets the question, transport and copy
 * attributes, lays it out with the XML template, and places each sub-report on the back page or in
 * an addition. Every printed page is followed by a "$$$$$$$$$$" marker line naming the part and
 * copy number. The two public getTransportPart methods build transport text from an instance's
 * fields.
 */
package com.torvaren.customs.activity.tdts;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.configurator.Instance;

public class TDTSBuilder {
    /**
     * The text template is the base for every copy's report, and the XML template (next line) is
     * applied to it for the main layout and for addition sub-reports.
     */
    static String MBLANK_TXT = "report/tdts/MBLANK.TXT";
    static String MBLANK_XML = "report/tdts/MBLANK.XML";

    static String[] PAGE_TITLES = new String[]{"ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ"};

    static int G44_WIDTH = 61;
    static int G44_HEIGHT = 7;
    static int GB_WIDTH = 32;
    static int GB_HEIGHT = 3;

    public byte[] build(Context context) throws Exception {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The printer writes into an in-memory buffer, so nothing reaches the result until the
        // printer is flushed or closed.
        PrintWriter printer = new PrintWriter(new OutputStreamWriter(result, "Cp1251"));
        Form form = (Form) context.getSessionObject("_form");
        Instance instance = form.getInstance();
        Collection<Instance> tSs = (Collection) Util.get(instance, "transport");
        // A missing transport collection counts as size 0, so the "transportSize" attribute is
        // never null.
        Integer tSSize = (tSs == null) ? 0 : tSs.size();

        // A missing filler surname becomes an empty string, which then goes into the addition's
        // header and footer.
        String fill = (Util.get(instance, "filler.surname") == null) ? "" : (String) Util.get(instance, "filler.surname");

        Report report = null;
        boolean variant = false;
        // The copy titles come from the type's "copy" annotation and are kept local to this call.
        // One form is printed per title.
        String[] PAGE_TITLES = instance.getType().getAnnotation("copy");
        int i;
        Integer pageHeight = 0, pageWidth = 0;
        // first pass prints the filled form, second pass the empty variant
        do {
            // The index i gives the 1-based copy number used in attributes and markers; with two
            // titles, the markers are mblank1 and then mblank2.
            for (i = 0; i < PAGE_TITLES.length; i++) {
                Addition addition = new Addition();
                // A new report and a new Addition are made for each copy, so no back page or
                // addition content carries over between copies.
                report = ReportBuilder.createReport(MBLANK_TXT, instance, variant);
                pageHeight = report.getPageHeight();
                pageWidth = report.getPageWidth();

                addQuestions(report, instance);
                addTS(report, instance);

                report.setAttribute("transportSize", tSSize);
                report.setAttribute("blankNumber", i + 1);
                report.setAttribute("copyNumber", i + 1);
                report.setAttribute("pageTitle", PAGE_TITLES[i]);
                report.setAttribute("copyCount", PAGE_TITLES.length);
                report.setAttribute("lookTurn", "СМ. ОБОРОТ");
                report.setAttribute("#${currencyExchange}", this);
                report.setAttribute("#${currencyExchangeUSD}", this);
                report.setAttribute("#${currencyExchangeEUR}", this);
                report.setAttribute("#${eCargo}", this);
                report.setAttribute("#${uniqueKey}", this);
                report.setAttribute("#${transportPart1}", this);
                report.setAttribute("#${transportPart2}", this);
                report.apply(MBLANK_XML);

                List<String> additionReports = new ArrayList<String>();
                for (Report subReport : report.getReports()) {
                    // A sub-report goes to the back page only if it still fits under the page
                    // height. With height 60 and back page size 50, a group of 8 gives 58 and goes
                    // on the back, while a group of 10 gives 60 and goes to the addition. The back
                    // page grows as sub-reports are placed, so their order decides which ones
                    // overflow.
                    if ((report.getBackPage().getSize() + report.getGroupSize(subReport.getGroup()) < report.getPageHeight())) {
                        report.formBack(subReport);
                    } else {
                        addition.addReport(subReport);
                        additionReports.add(subReport.getName());
                    }
                }

                // The layout is applied again only for sub-reports that went to the addition.
                if (additionReports.size() > 0) {
                    report.applyBackReports(MBLANK_XML, additionReports);
                }

                report.append(printer);
                printer.println("$$$$$$$$$$mblank" + (i + 1) + ",1");


                // The back page and its "turn" marker are written only when something was placed
                // on it.
                if (report.getBackPage().getSize() > 0) {
                    report.getBackPage().append(printer);
                    printer.println("$$$$$$$$$$turn" + (i + 1) + ",1");
                }

                // The addition's header and footer use this copy's page dimensions, and each
                // addition page gets its own marker.
                addition.formHeaderAndFooter(pageHeight, pageWidth, "ТДТС", "", fill);
                for (Page p : addition.getPages()) {
                    p.append(printer);
                    printer.println("$$$$$$$$$$addition" + (i + 1) + ",1");
                }
            }
            // The loop runs exactly twice: variant starts false, flips to true for the second
            // pass, then flips back to false and the loop ends. The "empty" marker separates the
            // filled output from the empty variant.
            if (!variant) {
                printer.println("$$$$$$$$$$empty");
            }
            variant = !variant;
        } while (variant);
        // Closing the printer flushes the encoded text into the buffer before the bytes are
        // returned.
        printer.close();

        return result.toByteArray();
    }

    /**
     * Each flag that is absent counts as false, so exactly one of each Y/N pair gets "X".
     */
    private void addQuestions(Report report, Instance source) {
        Boolean flag = (Boolean) Util.get(source, "impExp");
        flag = flag == null ? false : flag;
        report.setAttribute("q1Y", flag ? "X" : "");
        report.setAttribute("q1N", !flag ? "X" : "");

        flag = (Boolean) Util.get(source, "isPassengers");
        flag = flag == null ? false : flag;
        report.setAttribute("q7Y", flag ? "X" : "");
        report.setAttribute("q7N", !flag ? "X" : "");

        flag = (Boolean) Util.get(source, "isProvisions");
        flag = flag == null ? false : flag;
        report.setAttribute("q8Y", flag ? "X" : "");
        report.setAttribute("q8N", !flag ? "X" : "");

        flag = (Boolean) Util.get(source, "isWares");
        flag = flag == null ? false : flag;
        report.setAttribute("q9Y", flag ? "X" : "");
        report.setAttribute("q9N", !flag ? "X" : "");

        flag = (Boolean) Util.get(source, "isRepareParts");
        flag = flag == null ? false : flag;
        report.setAttribute("q10Y", flag ? "X" : "");
        report.setAttribute("q10N", !flag ? "X" : "");

        // Purposes 0 to 3 each pick one text; any other value leaves "impExpPurpose_tmp" unset.
        int purpose = Integer.valueOf((Integer) Util.get(source, "impExpPurpose"));
        if (purpose == 0) {
            report.setAttribute("impExpPurpose_tmp", "для начала международной перевозки грузов, пассажиров и (или) багажа на таможенной территории");
        }
        if (purpose == 1) {
            report.setAttribute("impExpPurpose_tmp", "для начала международной перевозки грузов, пассажиров и (или) багажа за пределы таможенной территории");
        }
        if (purpose == 2) {
            report.setAttribute("impExpPurpose_tmp", "для завершения международной перевозки грузов, пассажиров и (или) багажа на таможенной территории");
        }
        if (purpose == 3) {
            report.setAttribute("impExpPurpose_tmp", "для завершения международной перевозки грузов, пассажиров и (или) багажа за пределами таможенной территории");
        }

    }

    /**
     * More than three transport entries sets printBack to "true" with a see-overleaf note, and
     * three or fewer sets it to "false" with dashes. If the collection is absent, neither
     * attribute is set.
     */
    private void addTS(Report report, Instance source) {
        Collection<Instance> tSs = (Collection) Util.get(source, "transport");
        if (tSs != null) {
            if (tSs.size() > 3) {
                report.setAttribute("printBack", "true");
                report.setAttribute("sresult", "СМ. ОБОРОТ");
            } else {
                report.setAttribute("printBack", "false");
                report.setAttribute("sresult", "--------------");
            }
        }
    }


    /**
     * When the declaration date is absent, the newer mark field is used.
     */
    public String getTransportPart1(Object obj) {
        Instance inst = (Instance) obj;

        //if the declarationDate is before 01.08.2017, the old transport fields are used, otherwise the new ones

        Date decDate = (Date) Util.get(inst, "declaration.declarationDate");
        String[] parts;
        if ((decDate != null) && decDate.before(Util.getDate("01.08.2017"))) {
            parts = new String[]{(String) Util.get(inst, "transportMarkCode.name"), (String) Util.get(inst, "modelName")};
        } else {
            parts = new String[]{(String) Util.get(inst, "MarkiTSCode.name"), (String) Util.get(inst, "modelName")};
        }

        // Joins the mark name and model name with a comma and a space.
        return Format.concat(", ", parts);
    }

    /**
     * Returns the transport type's code and name separated by a space, using the older fields only
     * for a known date before the cutoff.
     */
    public String getTransportPart2(Object obj) {
        Instance inst = (Instance) obj;

        //if the declarationDate is before 01.08.2017, the old transport fields are used, otherwise the new ones

        Date decDate = (Date) Util.get(inst, "declaration.declarationDate");
        String[] parts;
        if ((decDate != null) && decDate.before(Util.getDate("01.08.2017"))) {
            parts = new String[]{(String) Util.get(inst, "transportKindCode.code"), (String) Util.get(inst, "transportKindCode.name")};
        } else {
            parts = new String[]{(String) Util.get(inst, "TypeTransportCode.code"), (String) Util.get(inst, "TypeTransportCode.name")};
        }

        return Format.concat(" ", parts);
    }
}
