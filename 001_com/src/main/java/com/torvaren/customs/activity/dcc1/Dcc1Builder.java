/*
 * Renders a multi-sheet form as Cp1251-encoded bytes from the instance held by the "_form" session
 * object. build makes two passes over the document, first with isInvTurn false and then true. Each
 * pass writes a main sheet from the MBLANK templates, then detail sheets from the DBLANK templates
 * holding up to three wares each, with PAGE_BREAK marker lines after each sheet and after any
 * sub-reports. The private add* helpers set attributes that move overflowing fields to the back of
 * the sheet with a "СМ. ОБОРОТ" note. getProofReason1 reads the declaration field that build sets,
 * so it depends on build having run first.
 */
package com.torvaren.customs.activity.dcc1;

import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.configurator.Instance;

public class Dcc1Builder {
    /**
     * TXT paths are passed to ReportBuilder.createReport and XML paths to Report.apply: the MBLANK
     * pair is for the main sheet and the DBLANK pair for the detail sheets.
     */
    static String MBLANK_TXT = "report/dcc1/MBLANK.TXT";
    static String MBLANK_XML = "report/dcc1/MBLANK.XML";

    static String DBLANK_TXT = "report/dcc1/DBLANK.TXT";
    static String DBLANK_XML = "report/dcc1/DBLANK.XML";

    /**
     * Each marker line is this prefix followed by a sheet tag, and for most tags a comma and a
     * sheet number. For example, the second detail sheet (i = 1) ends with "$$$$$$$$$$dblank1,3".
     */
    static String PAGE_BREAK = "$$$$$$$$$$";

    /**
     * Set at the start of every build call and shared with getProofReason1, which reads its
     * proof-reason fields from here rather than from its own argument.
     */
    private Instance declaration = null;

    public byte[] build(Context ctx) throws Exception {
        boolean isInvTurn = false;
        Collection<Instance> wares;
        Integer waresSize;

        Report report;
        ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
        // Cyrillic literals are encoded as Cp1251. Output stays buffered in the writer until
        // close() at the end of build.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(xmlOut, "Cp1251"));

        // Requires the "_form" session object to be a Form. The wares collection read below must
        // be non-null, because size() is called on it directly.
        Form form = (Form) ctx.getSessionObject("_form");
        Instance instance = form.getInstance();
        declaration = instance;
        wares = (Collection<Instance>) Util.get(instance, "wares");
        waresSize = wares.size();

        // two passes: first with isInvTurn false, then with it true
        while (true) {
            // A new report is built on every pass, and the pass flag is handed to the template
            // engine through the third argument.
            report = ReportBuilder.createReport(MBLANK_TXT, instance, isInvTurn);
            addQuestions(report, instance);

            // Only entries with both a name and a contact are included, each as " name -
            // contact;". Two such entries give " A - 1; B - 2;". A null or empty list leaves the
            // string "".
            String contacts = "";

            Collection<Instance> cols = null;

            cols = (Collection<Instance>) Util.get(instance,
                    "Dcc1ContactListFiller");

            if (cols != null) {
                if (cols.size() > 0) {
                    for (Instance c : cols) {
                        if (Util.get(c, "name") != null
                                && Util.get(c, "contact") != null)
                            contacts = contacts.concat(" ").concat(
                                    (String) Util.get(c, "name")).concat(
                                    " - " + (String) Util.get(c, "contact")
                                            + ";");
                    }
                }
            }

            report.setAttribute("contacts", contacts);
            report.setAttribute("waresSize", waresSize);
            report.setAttribute("blankNumber", 1);
            // getCount returns (n - 1) / 3 + 2, the main sheet plus the detail pages, and 2 for
            // empty wares, which still get one detail page. For example, 7 wares give 4 and 3
            // wares give 2.
            report.setAttribute("colForm", getCount(instance));

            // These keys register this builder under backSide, backSide4 and proofReason1,
            // matching its public getBackSide, getBackSide4 and getProofReason1 methods.
            report.setAttribute("#${backSide}", this);
            report.setAttribute("#${backSide4}", this);

            report.setAttribute("#${proofReason1}", this);
            List<String> proofReasons = new ArrayList<String>();
            proofReasons.add("proofReason1");
            report.setAttribute("proofReasons", proofReasons);

            // Each helper decides for one field group whether its content overflows the face of
            // the sheet and must be continued on the back.
            addG01(report, instance);
            addG02a(report, instance);
            addG02b(report, instance);

            addG03(report, instance);
            addG04(report, instance);
            addG05(report, instance);
            addG06(report, instance);
            addG07v(report, instance);
            addG08b(report, instance);
            addG09a(report, instance);
            addG09b(report, instance);

            // The main sheet is applied and written before its "mblank1" marker, and any
            // sub-reports follow after the marker.
            report.apply(MBLANK_XML);
            report.append(writer);

            writer.println(new StringBuilder(PAGE_BREAK).append("mblank1")
                    .append(',').append('1').toString());

            // det records whether getReports yielded at least one sub-report, so the "turn1"
            // marker is written only when something was appended. The report variable ends up
            // pointing at the last sub-report, but it is reassigned before its next use.
            boolean det = false;
            for (Object report2 : report.getReports()) {
                report = (Report) report2;
                report.append(writer);
                det = true;
            }

            if (det) {
                writer.println(new StringBuilder(PAGE_BREAK).append("turn1")
                        .append(',').append('1').toString());
            }

            // One iterator is shared by all detail sheets, and each sheet consumes up to three
            // wares from it in order.
            Iterator<Instance> it = wares.iterator();

            int i;
            // (n - 1) / 3 + 1 detail sheets, so 7 wares give 3 sheets (wares 1-3, 4-6, 7). With 0
            // wares, Java integer division truncates -1 / 3 to 0, which still gives one empty
            // detail sheet.
            for (i = 0; i < (waresSize - 1) / 3 + 1; i++) {

                report = ReportBuilder.createReport(DBLANK_TXT, instance,
                        isInvTurn);
                report.setAttribute("waresSize", waresSize);
                // Numbering starts at 2 because the main sheet is number 1.
                report.setAttribute("blankNumber", i + 2);
                // The start values are zero-based positions and the Index values are one-based
                // numbers. For i = 1, the starts are 3, 4, 5 and the indexes are 4, 5, 6.
                report.setAttribute("ware1start", i * 3);
                report.setAttribute("ware2start", i * 3 + 1);
                report.setAttribute("ware3start", i * 3 + 2);
                report.setAttribute("ware1Index", i * 3 + 1);
                report.setAttribute("ware2Index", i * 3 + 2);
                report.setAttribute("ware3Index", i * 3 + 3);
                // The main sheet plus the detail pages: 7 wares give 4, and 6 wares give 3.
                report.setAttribute("colForm", (waresSize - 1) / 3 + 2);
                report.setAttribute("firstWare", i * 3);

                report.setAttribute("grA", "гр.А");

                // add_addInfo walks its own iterator to the same three positions, so it does not
                // advance the iterator used below.
                add_addInfo(report, wares, i * 3, 3);

                // This can only be true on the single detail sheet produced for an empty ware
                // list.
                if (wares.isEmpty()) {
                    report.setAttribute(
                            "dopInfo2",
                            "ТАМОЖЕННАЯ СТОИМОСТЬ ТОВАРОВ РАВНА ЦЕНЕ, ФАКТИЧЕСКИ УПЛАЧЕННОЙ ИЛИ ПОДЛЕЖАЩЕЙ УПЛАТЕ");
                } else {
                    report.setAttribute("dopInfo2", "");
                }

                // On the last sheet the loop stops early when the wares run out, and the isWare
                // and addInfWare attributes for the unused slots are never set.
                for (int j = 0; j < 3 && it.hasNext(); j++) {
                    Instance iWare = it.next();

                    // positions, Dcc1AdditionalInf and Dcc1DopInfo must all be non-null for every
                    // ware, since size() is called on each.
                    Collection<Instance> waresPositions = (Collection<Instance>) Util
                            .get(iWare, "positions");
                    Collection<Instance> addInf = (Collection<Instance>) Util
                            .get(iWare, "Dcc1AdditionalInf");
                    Collection<Instance> addAInf = (Collection<Instance>) Util
                            .get(iWare, "Dcc1DopInfo");

                    // k in the label is the ware's overall one-based number, i * 3 + j + 1. For i
                    // = 2 and j = 0 the label reads "Товар 7:". A ware with no positions gets "".
                    report.setAttribute("isWare" + (j + 1),
                            (waresPositions.size() > 0) ? "Товар " + (i * 3 + j + 1) + ":" : "");

                    String date = Format.c(Util.get(iWare, "customsCostDate"));
                    String add = "";
                    if (addInf.size() > 0 || (addAInf.size() > 0)) {
                        add = "СМ.ОБОРОТ";
                    }
                    // Empty when both the formatted customs-cost date and the back-side note are
                    // empty. Otherwise the ware label is followed by the non-empty parts passed to
                    // StringUtil.join with ",".
                    report.setAttribute(
                            "addInfWare" + (j + 1),
                            (StringUtil.isNullOrEmpty(date) && StringUtil
                                    .isNullOrEmpty(add)) ? "" : "Товар "
                                    + (i * 3 + j + 1) + ": "
                                    + StringUtil.join(",", date, add));

                }

                report.apply(DBLANK_XML);
                report.append(writer);
                writer.println(new StringBuilder(PAGE_BREAK).append("dblank1")
                        .append(',').append(i + 2).toString());

                // det is reset for each detail sheet, so "turn1" follows only those sheets that
                // actually had sub-reports.
                det = false;
                for (Object report2 : report.getReports()) {
                    report = (Report) report2;
                    report.append(writer);
                    det = true;
                }

                if (det) {
                    writer.println(new StringBuilder(PAGE_BREAK).append(
                            "turn1").append(',').append(i + 2).toString());
                }

            }

            // an empty page separates the first pass from the second
            if (!isInvTurn) {
                writer.println(new StringBuilder(PAGE_BREAK).append("empty")
                        .toString());
            }

            // The flag goes false to true after the first pass and back to false after the second,
            // which ends the loop. Only the first pass emits the "empty" separator.
            isInvTurn = !isInvTurn;
            if (!isInvTurn) {
                break;
            }
        }

        // Closing flushes the encoder into xmlOut; without it the returned bytes could be
        // incomplete.
        writer.close();
        return xmlOut.toByteArray();
    }

    /**
     * Question flags are rendered as an "X" in either the Y or the N slot. 7a, 8a, 8b, 9a and 9b
     * treat null as false, so exactly one of their two slots is marked. 7b and 7c leave both slots
     * unset when null.
     */
    private void addQuestions(Report report, Instance instance) {
        Boolean b;

        b = (Boolean) Util.get(instance, "question7a");
        b = b == null ? Boolean.FALSE : b;
        report.setAttribute("q7aY", b ? "X" : "");
        report.setAttribute("q7aN", !b ? "X" : "");

        b = (Boolean) Util.get(instance, "question7b");
        if (b != null) {
            report.setAttribute("q7bY", b ? "X" : "");
            report.setAttribute("q7bN", !b ? "X" : "");
        }

        b = (Boolean) Util.get(instance, "question7c");
        if (b != null) {
            report.setAttribute("q7cY", b ? "X" : "");
            report.setAttribute("q7cN", !b ? "X" : "");
        }

        b = (Boolean) Util.get(instance, "question8a");
        b = b == null ? Boolean.FALSE : b;
        report.setAttribute("q8aY", b ? "X" : "");
        report.setAttribute("q8aN", !b ? "X" : "");

        b = (Boolean) Util.get(instance, "question8b");
        b = b == null ? Boolean.FALSE : b;
        report.setAttribute("q8bY", b ? "X" : "");
        report.setAttribute("q8bN", !b ? "X" : "");

        b = (Boolean) Util.get(instance, "question9a");
        b = b == null ? Boolean.FALSE : b;
        report.setAttribute("q9aY", b ? "X" : "");
        report.setAttribute("q9aN", !b ? "X" : "");

        b = (Boolean) Util.get(instance, "question9b");
        b = b == null ? Boolean.FALSE : b;
        report.setAttribute("q9bY", b ? "X" : "");
        report.setAttribute("q9bN", !b ? "X" : "");
    }

    /**
     * This method reads wares again instead of using the cached size, and treats a null list like
     * an empty one, returning 2.
     */
    private int getCount(Instance ins) {
        int i = 0;
        Collection<Instance> col = (Collection) Util.get(ins, "wares");
        if (col != null) {
            if (col.size() > 0) {
                i = col.size();
                return (i - 1) / 3 + 2;
            }
        }
        return i + 2;
    }

    /**
     * Called with an Instance, passed as Object. Returns the "СМ. ОБОРОТ" note when its "numbers"
     * list is non-null and non-empty, and "" otherwise.
     */
    public String getBackSide(Object obj) {
        Instance in = (Instance) obj;
        Collection<Instance> col = (Collection) Util.get(in, "numbers");
        if (col != null && col.size() > 0) {
            return "СМ. ОБОРОТ";
        } else {
            return "";
        }
    }

    /**
     * Same rule as getBackSide, applied to the "numbers4" list.
     */
    public String getBackSide4(Object obj) {
        Instance in = (Instance) obj;
        Collection<Instance> col = (Collection) Util.get(in, "numbers4");
        if (col != null && col.size() > 0) {
            return "СМ. ОБОРОТ";
        } else {
            return "";
        }
    }

    /**
     * Ignores obj and reads proofReason1 to proofReason5 (i runs 1..5) from declaration. Each
     * non-null value is followed by a newline, and addProofReason is appended last with no
     * newline. For example, proofReason1 "A", proofReason3 "B" and addProofReason "C" give
     * "A\nB\nC".
     */
    public String getProofReason1(Object obj) {
        String tmp;
        StringBuffer buff = new StringBuffer(1024);

        for (int i = 1; i < 6; i++) {
            tmp = (String) Util.get(declaration, "proofReason" + i);
            if (tmp != null) {
                buff.append(tmp + "\n");
            }
        }
        tmp = (String) Util.get(declaration, "addProofReason");
        if (tmp != null) {
            buff.append(tmp);
        }
        return buff.toString();
    }

    /**
     * For questions 9a and 9b, sets the face notes and sets printExplanation9Back to the string
     * "true" when either flag is true. The back text then holds the 9a detail followed by a
     * newline, and then the 9b detail.
     */
    private void addExplanation9(Report report, Instance instance) {
        Boolean b1 = (Boolean) Util.get(instance, "question9a");
        b1 = b1 == null ? Boolean.FALSE : b1;
        if (b1) {
            report.setAttribute("textExplanation9aFace", "СМ. ОБОРОТ");
        } else {
            report.setAttribute("textExplanation9aFace", "");
        }
        Boolean b2 = (Boolean) Util.get(instance, "question9b");
        b2 = b2 == null ? Boolean.FALSE : b2;
        if (b2) {
            report.setAttribute("textExplanation9bFace",
                    "ПОДРОБНОСТИ СМ. ОБОРОТ");
        } else {
            report.setAttribute("textExplanation9bFace", "");
        }
        report.setAttribute("printExplanation9Back", "false");
        if (b1 || b2) {
            report.setAttribute("printExplanation9Back", "true");
            String s = "";
            if (b1) {
                s += "9а. ПОДРОДНОСТИ: "
                        + (String) Util.get(instance, "explanation9a") + '\n';
            }
            if (b2) {
                s += "9б. ПОДРОДНОСТИ: "
                        + (String) Util.get(instance, "explanation9b");
            }
            report.setAttribute("textExplanation9Back", s);
        }

    }

    /**
     * The sender parts are concatenated without separators only to measure their total length.
     * Above 190 characters, the face note, the back-print flag and a G01start of "2" are set.
     * Otherwise only the flag is set to "false", and G01face stays unset.
     */
    private void addG01(Report report, Instance instance) {
        String Res = "";

        if (Util.get(instance, "sender.name") != null)
            Res = Res.concat((String) Util.get(instance, "sender.name"));
        if (Util.get(instance, "sender.code") != null)
            Res = Res.concat((String) Util.get(instance, "sender.code"));
        if (Util.get(instance, "sender.postalCode") != null)
            Res = Res.concat((String) Util.get(instance, "sender.postalCode"));
        if (Util.get(instance, "senderOrgRegCountryCode.short") != null)
            Res = Res.concat((String) Util.get(instance,
                    "senderOrgRegCountryCode.short"));
        if (Util.get(instance, "sender.region") != null)
            Res = Res.concat((String) Util.get(instance, "sender.region"));
        if (Util.get(instance, "sender.city") != null)
            Res = Res.concat((String) Util.get(instance, "sender.city"));
        if (Util.get(instance, "sender.streetHouse") != null)
            Res = Res.concat((String) Util.get(instance, "sender.streetHouse"));
        if (Util.get(instance, "sender.house") != null)
            Res = Res.concat((String) Util.get(instance, "sender.house"));
        if (Util.get(instance, "sender.room") != null)
            Res = Res.concat((String) Util.get(instance, "sender.room"));

        if (Res.length() > 190) {
            report.setAttribute("G01face", "СМ. ОБОРОТ");
            report.setAttribute("G01BackPrintAllow", "true");
            report.setAttribute("G01start", "2");
        } else {
            report.setAttribute("G01BackPrintAllow", "false");
        }

    }

    /**
     * Same 190-character rule as addG01, applied to the recipient parts with G02a attributes.
     */
    private void addG02a(Report report, Instance instance) {
        String Res = "";

        if (Util.get(instance, "recipient.name") != null)
            Res = Res
                    .concat((String) Util.get(instance, "recipient.name"));
        if (Util.get(instance, "recipient.code") != null)
            Res = Res
                    .concat((String) Util.get(instance, "recipient.code"));
        if (Util.get(instance, "recipient.postalCode") != null)
            Res = Res.concat((String) Util.get(instance,
                    "recipient.postalCode"));
        if (Util.get(instance, "recipientOrgRegCountryCode.short") != null)
            Res = Res.concat((String) Util.get(instance,
                    "recipientOrgRegCountryCode.short"));
        if (Util.get(instance, "recipient.region") != null)
            Res = Res.concat((String) Util.get(instance,
                    "recipient.region"));
        if (Util.get(instance, "recipient.city") != null)
            Res = Res
                    .concat((String) Util.get(instance, "recipient.city"));
        if (Util.get(instance, "recipient.streetHouse") != null)
            Res = Res.concat((String) Util.get(instance,
                    "recipient.streetHouse"));
        if (Util.get(instance, "recipient.house") != null)
            Res = Res
                    .concat((String) Util.get(instance, "recipient.house"));
        if (Util.get(instance, "recipient.room") != null)
            Res = Res
                    .concat((String) Util.get(instance, "recipient.room"));

        if (Res.length() > 190) {
            report.setAttribute("G02aface", "СМ. ОБОРОТ");
            report.setAttribute("G02aBackPrintAllow", "true");
            report.setAttribute("G02astart", "2");
        } else {
            report.setAttribute("G02aBackPrintAllow", "false");
        }
    }

    /**
     * Same 190-character rule as addG01, applied to the declarant parts with G02b attributes.
     */
    private void addG02b(Report report, Instance instance) {
        String Res = "";

        if (Util.get(instance, "declarant.name") != null)
            Res = Res
                    .concat((String) Util.get(instance, "declarant.name"));
        if (Util.get(instance, "declarant.code") != null)
            Res = Res
                    .concat((String) Util.get(instance, "declarant.code"));
        if (Util.get(instance, "declarant.postalCode") != null)
            Res = Res.concat((String) Util.get(instance,
                    "declarant.postalCode"));
        if (Util.get(instance, "declarantOrgRegCountryCode.short") != null)
            Res = Res.concat((String) Util.get(instance,
                    "declarantOrgRegCountryCode.short"));
        if (Util.get(instance, "declarant.region") != null)
            Res = Res.concat((String) Util.get(instance,
                    "declarant.region"));
        if (Util.get(instance, "declarant.city") != null)
            Res = Res
                    .concat((String) Util.get(instance, "declarant.city"));
        if (Util.get(instance, "declarant.streetHouse") != null)
            Res = Res.concat((String) Util.get(instance,
                    "declarant.streetHouse"));
        if (Util.get(instance, "declarant.house") != null)
            Res = Res
                    .concat((String) Util.get(instance, "declarant.house"));
        if (Util.get(instance, "declarant.room") != null)
            Res = Res
                    .concat((String) Util.get(instance, "declarant.room"));

        if (Res.length() > 190) {
            report.setAttribute("G02bface", "СМ. ОБОРОТ");
            report.setAttribute("G02bBackPrintAllow", "true");
            report.setAttribute("G02bstart", "2");
        } else {
            report.setAttribute("G02bBackPrintAllow", "false");
        }
    }

    /**
     * The list must be non-null. When it is empty, no attribute is set at all, not even the
     * "false" flag. More than 3 entries move the field to the back, with start "2".
     */
    private void addG03(Report report, Instance instance) {
        Collection<Instance> col = (Collection<Instance>) Util.get(instance,
                "Dcc1DeliveryTerms");
        if (!col.isEmpty()) {
            if (col.size() > 3) {
                report.setAttribute("G03face", "СМ. ОБОРОТ");
                report.setAttribute("G03BackPrintAllow", "true");
                report.setAttribute("G03start", "2");
            } else {
                report.setAttribute("G03BackPrintAllow", "false");
            }
        }
    }

    /**
     * Same rule as addG03 for the invoice documents: an empty list sets nothing, and more than 3
     * entries move the field to the back with start "2".
     */
    private void addG04(Report report, Instance instance) {
        Collection<Instance> col = (Collection<Instance>) Util.get(instance,
                "Dcc1InvoiceDocuments");
        if (!col.isEmpty()) {
            if (col.size() > 3) {
                report.setAttribute("G04face", "СМ. ОБОРОТ");
                report.setAttribute("G04BackPrintAllow", "true");
                report.setAttribute("G04start", "2");
            } else {
                report.setAttribute("G04BackPrintAllow", "false");
            }
        }
    }

    /**
     * The threshold here is more than 4 entries, with start "3". An empty list again sets nothing.
     */
    private void addG05(Report report, Instance instance) {
        Collection<Instance> col = (Collection<Instance>) Util.get(instance,
                "Dcc1InvoiceDocuments1");
        if (!col.isEmpty()) {
            if (col.size() > 4) {
                report.setAttribute("G05face", "СМ. ОБОРОТ");
                report.setAttribute("G05BackPrintAllow", "true");
                report.setAttribute("G05start", "3");
            } else {
                report.setAttribute("G05BackPrintAllow", "false");
            }
        }
    }

    /**
     * More than 1 entry moves this field to the back with start "1". A single entry sets only the
     * "false" flag, and an empty list sets nothing.
     */
    private void addG06(Report report, Instance instance) {
        Collection<Instance> col = (Collection<Instance>) Util.get(instance,
                "Dcc1InvoiceDocuments2");
        if (!col.isEmpty()) {
            if (col.size() > 1) {
                report.setAttribute("G06face", "СМ. ОБОРОТ");
                report.setAttribute("G06BackPrintAllow", "true");
                report.setAttribute("G06start", "1");
            } else {
                report.setAttribute("G06BackPrintAllow", "false");
            }
        }
    }

    /**
     * Same thresholds as addG06, applied to the Dcc17cDetails list.
     */
    private void addG07v(Report report, Instance instance) {
        Collection<Instance> col = (Collection<Instance>) Util.get(instance,
                "Dcc17cDetails");

        if (!col.isEmpty()) {
            if (col.size() > 1) {
                report.setAttribute("G07vFace", "СМ. ОБОРОТ");
                report.setAttribute("G07vBackPrintAllow", "true");
                report.setAttribute("G07vStart", "1");
            } else {
                report.setAttribute("G07vBackPrintAllow", "false");
            }
        }
    }

    /**
     * Unlike the groups above, any entry at all moves this field to the back, and an empty list
     * explicitly sets the flag to "false". No start attribute is set.
     */
    private void addG08b(Report report, Instance instance) {
        Collection<Instance> col = (Collection<Instance>) Util.get(instance,
                "Dcc18Details");

        if (!col.isEmpty()) {
            report.setAttribute("G08bFace", "СМ. ОБОРОТ");
            report.setAttribute("G08bBackPrintAllow", "true");
        } else {
            report.setAttribute("G08bBackPrintAllow", "false");
        }
    }

    /**
     * Same rule as addG08b, applied to the Dcc19aDetails list.
     */
    private void addG09a(Report report, Instance instance) {
        Collection<Instance> col = (Collection<Instance>) Util.get(instance,
                "Dcc19aDetails");

        if (!col.isEmpty()) {
            report.setAttribute("G09aFace", "СМ. ОБОРОТ");
            report.setAttribute("G09aBackPrintAllow", "true");
        } else {
            report.setAttribute("G09aBackPrintAllow", "false");
        }
    }

    /**
     * Same rule as addG08b, applied to the Dcc19bDetails list.
     */
    private void addG09b(Report report, Instance instance) {
        Collection<Instance> col = (Collection<Instance>) Util.get(instance,
                "Dcc19bDetails");

        if (!col.isEmpty()) {
            report.setAttribute("G09bFace", "СМ. ОБОРОТ");
            report.setAttribute("G09bBackPrintAllow", "true");
        } else {
            report.setAttribute("G09bBackPrintAllow", "false");
        }
    }

    /**
     * start must not exceed the number of wares, because the skip loop calls next() without
     * checking hasNext(). Slots 1..length map to keys wareAddInfoLookTurn1..3. A slot whose ware
     * has no extra info leaves its key unset.
     */
    private void add_addInfo(Report report, Collection<Instance> wares, int start, int length) {
        if (wares == null)
            return;
        Short wI;
        Collection<Instance> addInfo;

        Iterator<Instance> it = wares.iterator();
        for (int i = 0; i < start; i++) {
            it.next();
        }
        for (int i = 0; i < length && it.hasNext(); i++) {
            Instance iWare = it.next();
            // The label uses the ware's own wareIndex rather than its position in the list. It
            // must be non-null whenever wareAddInfo is non-empty, since toString() is called on
            // it.
            wI = (Short) Util.get(iWare, "wareIndex");
            addInfo = (Collection<Instance>) Util.get(iWare, "wareAddInfo");
            if (addInfo != null) {
                if (addInfo.size() > 0) {
                    report.setAttribute("wareAddInfoLookTurn" + (i + 1),
                            "Товар " + wI.toString() + " : " + "СМ.ОБОРОТ");
                }
            }
        }

    }
}
