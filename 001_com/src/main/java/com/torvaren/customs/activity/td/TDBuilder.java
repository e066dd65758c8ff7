/*
 * Renders a customs declaration as a Cp1251 text byte stream made of report blocks separated by
 * "$$$$$$$$$$" marker lines. build reads the declaration instance from the session and, for every
 * copy title, produces a main sheet from the MBLANK templates. When there are more wares than the
 * main sheet holds, it adds continuation sheets from the DBLANK templates, five wares each, and it
 * writes the whole sequence twice: once filled and once with the empty flag set. The add* helpers
 * each read part of the instance and store front text, back text and "allow"/"start" flags as
 * report attributes, padding text to the box width and moving what does not fit to the back. The
 * Report passed in is the only state they share, and several helpers write the same attribute
 * keys, so the order of calls decides the final value.
 */
package com.torvaren.customs.activity.td;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.configurator.Instance;
import org.configurator.attribute.ValueAttribute;

/**
 * Holds no instance fields; every method works only on its arguments and the static layout
 * constants below.
 */
public class TDBuilder {

    /**
     * Each sheet kind has a TXT layout, handed to ReportBuilder.createReport, and an XML
     * definition, handed to Report.apply. MBLANK is the main sheet that carries the first ware;
     * DBLANK is the continuation sheet that carries up to five more.
     */
    static String MBLANK_TXT = "report/td/MBLANK.TXT";
    static String MBLANK_XML = "report/td/MBLANK.XML";
    static String DBLANK_TXT = "report/td/DBLANK.TXT";
    static String DBLANK_XML = "report/td/DBLANK.XML";
    static String[] PAGE_TITLES = {"ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ",
            "ЭКЗЕМПЛЯР ДЛЯ СТАТИСТИКИ",
            "ЭКЗЕМПЛЯР ЗАЯВИТЕЛЯ"
    };

    /**
     * Box sizes in characters: WIDTH is the columns per row and HEIGHT the rows, so a box holds
     * WIDTH * HEIGHT characters. For example, 42 * 8 = 336 for the goods description in addG31.
     */
    static int G31_1_WIDTH = 42;
    static int G31_1_HEIGHT = 8;
    /**
     * G44_WIDTH is also the pad unit for each document line in addG44 and addG44DBlank, and
     * G44_HEIGHT is the row budget that defineCountDoc checks.
     */
    static int G44_WIDTH = 61;
    static int G44_HEIGHT = 7;
    /**
     * Row budget of the document box on a continuation sheet, used only by defineCountDocDBlank.
     */
    static int G44_DBLANKHEIGHT = 5;
    static int GB_WIDTH = 32;
    static int GB_HEIGHT = 3;
    static int G02_WIDTH = 39;
    static int G02_HEIGHT = 6;
    static int G08_WIDTH = 39;
    static int G08_HEIGHT = 6;
    static int G09_WIDTH = 46;
    static int G09_HEIGHT = 6;
    static int G14_WIDTH = 38;
    static int G14_HEIGHT = 4;
    static int G20_WIDTH = 39;
    static int G20_HEIGHT = 2;
    /**
     * Row width of the back-side list of identification means in addG20, wider than the 39-column
     * front box.
     */
    static int G20_WIDTH_BACK = 70;
    static int G50_WIDTH = 55;
    /**
     * G502_HEIGHT is the height that build passes to addCarrierInfo.
     */
    static int G501_HEIGHT = 11;
    static int G502_HEIGHT = 11;
    static int G55_TRANSP_WIDTH = 39;
    static int G55_TRANSP_HEIGHT = 1;


    /**
     * Returns the complete printout: for each copy, a main sheet followed by its continuation
     * sheets, then the "$$$$$$$$$$empty" marker, then the same sequence rendered with the empty
     * flag. Nothing is caught here, so any exception from the session lookup, the report engine or
     * the writer reaches the caller.
     */
    public byte[] build(Context ctx) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer buffers into out and encodes in Cp1251, so the bytes are complete only after
        // the writer is closed, which happens just before toByteArray.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));

        // The "_form" session object must be a Form; any other object fails the cast.
        Form form = (Form) ctx.getSessionObject("_form");
        Instance instance = form.getInstance();

        // When a "tdZipPDFreport" session object is present, it replaces the form's instance as
        // the source of every value below.
        if (ctx.getSessionObject("tdZipPDFreport") != null) {
            instance = (Instance) ctx.getSessionObject("tdZipPDFreport");
        }

        // The instance must have a non-null "wares" collection, because its size is read without a
        // check.
        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
        // The same count is stored as waresSize on the main sheet and on every continuation sheet.
        Integer waresCount = wares.size();
        // colForm is the number of sheets per copy, as text; getCount holds the formula.
        String colForm = getCount(wares);
        Collection<Instance> daTransport = (Collection<Instance>) Util.get(instance, "TDDATransportMeans");
        Collection<Instance> borderTransport = (Collection<Instance>) Util.get(instance, "TDBorderTransportMeans");
        Report report = null;

        // Passed to every createReport call: false on the first pass and true on the second.
        boolean empty = false;

        // Copy titles come from the "copy" annotation of the instance type. The array length sets
        // the number of copies and copyCount.
        String[] pageTitles = instance.getType().getAnnotation("copy");

        // first pass renders the filled form, second pass the empty one
        while (true) {
            // Each title in the "copy" annotation gets one main sheet plus its continuation
            // sheets. The loop index + 1 becomes copyNumber and appears in every marker line.
            for (int i = 0; i < pageTitles.length; i++) {
                report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);

                // Only the first element of "wareConsignment" is read; further consignments do not
                // change the sheet.
                Collection<Instance> wareConsigment = (Collection<Instance>) Util.get(instance, "wareConsignment");
                if (wareConsigment != null) {
                    Iterator iterator = wareConsigment.iterator();
                    if (iterator.hasNext()) {
                        Instance wareCon = (Instance) iterator.next();
                        // Each check overwrites senderUnp, so the last value present wins:
                        // senderRegNumberForeignUEO over sender.code over sender.uniqueNumber. A
                        // value of 21 characters or more is skipped and an earlier one is kept.
                        // With code "123" and a 25-character foreign number, senderUnp stays
                        // "123".
                        if (Util.get(wareCon, "sender.uniqueNumber") != null
                                && ((String) Util.get(wareCon, "sender.uniqueNumber")).length() < 21) {
                            report.setAttribute("senderUnp", Util.get(wareCon, "sender.uniqueNumber"));
                        }
                        if (Util.get(wareCon, "sender.code") != null
                                && ((String) Util.get(wareCon, "sender.code")).length() < 21) {
                            report.setAttribute("senderUnp", Util.get(wareCon, "sender.code"));
                        }
                        if (Util.get(wareCon, "senderRegNumberForeignUEO") != null
                                && ((String) Util.get(wareCon, "senderRegNumberForeignUEO")).length() < 21) {
                            report.setAttribute("senderUnp", Util.get(wareCon, "senderRegNumberForeignUEO"));
                        }
                        // The same overwrite rule applies to recipientUnp. recipient.uniqueNumber
                        // is checked last, so it takes priority over recipientForeign.uniqueNumber
                        // and recipient.code.
                        if (Util.get(wareCon, "recipient.code") != null
                                && ((String) Util.get(wareCon, "recipient.code")).length() < 21) {
                            report.setAttribute("recipientUnp", Util.get(wareCon, "recipient.code"));
                        }
                        if (Util.get(wareCon, "recipientForeign.uniqueNumber") != null
                                && ((String) Util.get(wareCon, "recipientForeign.uniqueNumber")).length() < 21) {
                            report.setAttribute("recipientUnp", Util.get(wareCon, "recipientForeign.uniqueNumber"));
                        }
                        if (Util.get(wareCon, "recipientForeign.uniqueNumber") != null
                                && ((String) Util.get(wareCon, "recipientForeign.uniqueNumber")).length() < 21) {
                            report.setAttribute("recipientUnp", Util.get(wareCon, "recipientForeign.uniqueNumber"));
                        }
                        if (Util.get(wareCon, "recipient.uniqueNumber") != null
                                && ((String) Util.get(wareCon, "recipient.uniqueNumber")).length() < 21) {
                            report.setAttribute("recipientUnp", Util.get(wareCon, "recipient.uniqueNumber"));
                        }
                        // The sender and recipient boxes are filled from the consignment, not the
                        // declaration, using the 39 by 6 box size.
                        addSubjectInfo(report, wareCon, "sender", G02_WIDTH, G02_HEIGHT);
                        addSubjectInfo(report, wareCon, "recipient", G08_WIDTH, G08_HEIGHT);

                        // The names, however, come from the declaration instance; subjectNamePrint
                        // writes the senderName* and recipientName* attributes.
                        String nameOrg = (String) Util.get(instance, "sender" + ".name");
                        subjectNamePrint(report, nameOrg, G02_WIDTH, "sender");
                        nameOrg = (String) Util.get(instance, "recipient" + ".name");
                        subjectNamePrint(report, nameOrg, G08_WIDTH, "recipient");

                        // Short country names of the first consignment, stored as they are even
                        // when null.
                        report.setAttribute("dispatchCountryFromWareConsignment", Util.get(wareCon, "departureCountry.short"));
                        report.setAttribute("destinationCountryFromWareConsignment", Util.get(wareCon, "destinationCountry.short"));
                    }
                    // Both lists are stored empty.
                    Collection<Instance> firstWareConsigment = new ArrayList<Instance>();
                    Collection<Instance> allWareConsigment = new ArrayList<Instance>();
                    report.setAttribute("firstWareConsigment", firstWareConsigment);
                    report.setAttribute("allWareConsigment", allWareConsigment);

                    // On the main sheet only the first ware (offset 0, length 1) is shown in boxes
                    // 31 and 44; the other wares go to continuation sheets.
                    addG31(report, instance, 0, 1);
                    addG44(report, instance, 0, 1);
                    addG44(report, instance, 0, 1);
                }
                // These boxes come from the declaration and are filled whether or not a
                // consignment collection exists. addG18 and addG20 both write the "backResult"
                // key. addG20 runs later, so when the declaration has identification means its
                // text replaces the transport text.
                addSubjectInfo(report, instance, "declarant", G14_WIDTH, G14_HEIGHT);
                addCarrierInfo(report, instance, G50_WIDTH, G502_HEIGHT);
                addG09(report, instance, G09_WIDTH, G09_HEIGHT);
                addG18(report, instance);
                addG20(report, instance);
                addG21(report, instance);
                addG52(report, instance);
                addSeals(report, instance);
                addG53(report, instance);
                addG55(report, instance);
                addG55_Transport(report, instance);
                addG55_Container(report, instance);
                addG28(report, instance);
                addG44(report, instance, 0, 1);


                // The counts are set only for non-empty collections, so for an empty or missing
                // collection the attribute is absent rather than zero.
                if (daTransport != null && daTransport.size() > 0) {
                    report.setAttribute("daTransportCount", daTransport.size());
                }
                if (borderTransport != null && borderTransport.size() > 0) {
                    report.setAttribute("borderTransportCount", borderTransport.size());
                }

                // These calls write the same sender, recipient and carrier name keys as the calls
                // in the consignment block and run after them, so their values are the ones left
                // on the report. The personal FIO is used only when the organisation name is null
                // or empty.
                String nameOrg = (String) Util.get(instance, "sender" + ".name");
                String nameFio = (String) Util.get(instance, "senderIdCard" + ".FIO");
                subjectNamePrint(report, nameOrg, nameFio, G02_WIDTH, "sender");
                nameOrg = (String) Util.get(instance, "recipient" + ".name");
                nameFio = (String) Util.get(instance, "recipientIdCard" + ".FIO");
                subjectNamePrint(report, nameOrg, nameFio, G08_WIDTH, "recipient");
                nameOrg = (String) Util.get(instance, "carrier" + ".name");
                nameFio = (String) Util.get(instance, "carrierIdCard" + ".FIO");
                subjectNamePrint(report, nameOrg, nameFio, G50_WIDTH, "carrier");

                report.setAttribute("waresSize", waresCount);
                // blankNumber is 1 for the main sheet and k + 1 for continuation sheet k, so
                // together with copyNumber it identifies a page.
                report.setAttribute("blankNumber", new Integer(1));
                report.setAttribute("copyNumber", new Integer(i + 1));
                report.setAttribute("colForm", colForm);
                report.setAttribute("pageTitle", pageTitles[i]);
                report.setAttribute("copyCount", pageTitles.length);
                report.setAttribute("lookTurn", "СМ. ОБОРОТ");
                // The builder itself is stored under these keys; its public getters take an
                // instance and return the currency, cargo-type and unique-key strings.
                report.setAttribute("#${currencyExchange}", this);
                report.setAttribute("#${currencyExchangeUSD}", this);
                report.setAttribute("#${currencyExchangeEUR}", this);
                report.setAttribute("#${eCargo}", this);
                report.setAttribute("#${uniqueKey}", this);
                // Every attribute must be set before apply, and apply must run before append
                // writes the sheet to the writer.
                report.apply(MBLANK_XML);
                report.append(writer);

                // A marker follows each main sheet; for example, "$$$$$$$$$$mblank2,1" follows the
                // second copy's main sheet.
                writer.println("$$$$$$$$$$mblank" + (i + 1) + ",1");
                boolean det = false;
                // The template's sub-reports form the back side. The turn marker is written only
                // when at least one of them was appended.
                for (Iterator iterator = report.getReports().iterator(); iterator.hasNext(); ) {
                    Report r = (Report) iterator.next();
                    r.append(writer);
                    det = true;
                }
                if (det) {
                    writer.println("$$$$$$$$$$turn" + (i + 1) + ",1");
                }
                // n sheets per copy means n - 1 continuation sheets. Sheet k skips (k - 1) * 5 + 1
                // wares, because the first ware is on the main sheet. With 7 wares n is 3: sheet 1
                // takes the wares at offsets 1 to 5 and sheet 2 the ware at offset 6.
                int n = new Integer(getCount(wares));
                for (int k = 1; k < n; k++) {
                    // Each continuation sheet gets a fresh report, so no attribute from the main
                    // sheet or from an earlier continuation sheet carries over.
                    report = ReportBuilder.createReport(DBLANK_TXT, instance, empty);
                    addG31(report, instance, (k - 1) * 5 + 1, 5);
                    addG44DBlank(report, instance, (k - 1) * 5 + 1, 5);

                    report.setAttribute("waresSize", waresCount);
                    report.setAttribute("copyNumber", new Integer(i + 1));
                    report.setAttribute("blankNumber", new Integer(k + 1));
                    // Zero-based offsets of the five wares on this sheet, the same offsets that
                    // addG31 and addG44DBlank skip to. Offsets past the last ware are still set.
                    report.setAttribute("ware1start", (k - 1) * 5 + 1);
                    report.setAttribute("ware2start", (k - 1) * 5 + 2);
                    report.setAttribute("ware3start", (k - 1) * 5 + 3);
                    report.setAttribute("ware4start", (k - 1) * 5 + 4);
                    report.setAttribute("ware5start", (k - 1) * 5 + 5);
                    report.setAttribute("colForm", colForm);
                    report.setAttribute("firstWare", (k - 1) * 5 + 1);
                    // The continuation sheet gets copyCount and the eCargo getter, but none of the
                    // currency getter keys the main sheet has.
                    report.setAttribute("copyCount", pageTitles.length);
                    report.setAttribute("lookTurn", "СМ. ОБОРОТ");
                    report.setAttribute("#${eCargo}", this);

                    report.apply(DBLANK_XML);
                    report.append(writer);

                    // Continuation marker carrying the copy and sheet numbers, such as
                    // "$$$$$$$$$$dblank1,3".
                    writer.println("$$$$$$$$$$dblank" + (i + 1) + "," + (k + 1));
                    det = false;
                    for (Iterator iterator = report.getReports().iterator(); iterator.hasNext(); ) {
                        Report r = (Report) iterator.next();
                        r.append(writer);
                        det = true;
                    }
                    if (det) {
                        writer.println("$$$$$$$$$$turn" + (i + 1) + "," + (k + 1));
                    }
                }
            }
            // The empty marker is written once, after the filled pass and before the empty one.
            if (!empty) {
                writer.println("$$$$$$$$$$empty");
            }
            // Two toggles bring empty back to false, so the method returns after exactly two
            // passes over all copies.
            empty = !empty;
            if (!empty) {
                writer.close();
                return out.toByteArray();
            }
        }
    }

    /**
     * Fills g44<n>, g44<n>allow, g44<n>start and hasG44<n> for up to length wares, starting at
     * zero-based offset start, and numbers them 1 to 5 by their place on the sheet. Unlike addG44,
     * the skip loop stops at the end of the collection, so an offset past the last ware yields no
     * attributes.
     */
    private void addG44DBlank(Report report, Instance instance, int start, int length) {
        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
        if (wares != null) {
            Iterator<Instance> iterator = wares.iterator();
            for (int i = 0; (i < start) && iterator.hasNext(); i++) {
                iterator.next();
            }
            for (int i = 0; (i < length) && iterator.hasNext(); i++) {
                Instance ware = iterator.next();
                String result = "";

                // A ware without documents still gets an empty g44<n> attribute.
                Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "TDPresentedDocument");
                if (documents != null) {
                    // p counts printed rows and d counts documents taken; a document longer than
                    // one row costs two rows.
                    int p = 0;
                    int d = 0;
                    defineCountDoc(documents);
                    for (Instance document : documents) {
                        p++;
                        d++;
                        String tmp = "";
                        // Each document renders as mode code / indication mark / number, then " ОТ
                        // ", then the date. Only when the mark equals "0" do the name, the end
                        // date and the kind-code:registration-number pair follow, each
                        // slash-terminated where present.
                        tmp += Format.c(Util.get(document, "PrDocumentModeCode.code")) + "/";
                        tmp += Format.c(Util.get(document, "providingIndicationMark")) + "/";
                        tmp += Format.c(Util.get(document, "prDocumentNumber")) + " ОТ ";
                        if ("0".equals(Util.get(document, "providingIndicationMark"))) {
                            tmp += Format.c(Util.get(document, "prDocumentDate")) + "/";
                            if (Util.get(document, "DocName") != null) {
                                tmp += Format.c(Util.get(document, "DocName")) + "/";
                            }
                            if (Util.get(document, "prDocumentDateOff") != null) {
                                tmp += Format.c(Util.get(document, "prDocumentDateOff")) + "/";
                            }
                            if (Util.get(document, "docKindCode.code") != null) {
                                tmp += Format.c(Util.get(document, "docKindCode.code")) + ":";
                                tmp += Format.c(Util.get(document, "customDocRegNumber"));
                            }
                        } else {
                            tmp += Format.c(Util.get(document, "prDocumentDate"));
                        }
                        // The overflow test uses the untrimmed text and adds at most one row, even
                        // for text spanning three rows.
                        if (tmp.length() > G44_WIDTH) {
                            p++;
                        }
                        tmp = tmp.trim();
                        // Pads to the next multiple of 61 so the next document starts on a new
                        // row. A 30-character line gets 31 spaces. A line already 61 long gets a
                        // full 61 more, because nn is not reduced modulo the width here.
                        int nn = G44_WIDTH - (tmp.length() % G44_WIDTH);
                        for (int j = 0; j < nn; j++) {
                            tmp = tmp + " ";
                        }
                        result += tmp;
                        // At seven rows the loop stops. If documents remain, the back side is
                        // enabled and g44<n>start is d, the count already printed, so the back
                        // list resumes at that zero-based index. With nine one-row documents, it
                        // stops after seven and start is 7.
                        if (p >= 7) {
                            if (documents.size() > d) {
                                report.setAttribute("hasG44" + (i + 1), "СМ. ОБОРОТ");
                                report.setAttribute("g44" + (i + 1) + "allow", "true");
                                report.setAttribute("g44" + (i + 1) + "start", d);
                            } else {
                                report.setAttribute("g44" + (i + 1) + "allow", "false");
                            }
                            break;
                        }
                    }
                }
                // Set after the loop, whether or not the loop broke early.
                report.setAttribute("g44" + (i + 1), result);
            }
        }
    }


    /**
     * Fills box 9 from the filler fields. The licence number always stays on the front. The
     * contract, certificate, identity card and document lines join it only when the five parts
     * together fit in w * h characters; otherwise they go to the back under a heading.
     */
    private void addG09(Report report, Instance instance, int w, int h) {
        // Every date in this box is printed as dd.MM.yyyy.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        String Front = "";
        String Contract = "";
        String CertificateNumber = "";
        String IdentityCard = "";
        String prDoc = "";
        String Contacts = "";
        String Back = "";
        Boolean printBack = false;
        String allowBackText = " СМ.ОБОРОТ";


        if (Util.get(instance, "fillerCertificateNumber.licenseNumber") != null) {
            Front += (String) Util.get(instance, "fillerCertificateNumber.licenseNumber");
        }

        // Each part is padded to a multiple of w so the next part begins on a fresh row. The
        // second modulo leaves a part whose length is already a multiple of w unchanged. With w =
        // 46, a 10-character number gets 36 spaces.
        if (Front.length() > 0) {
            int nn = w - (Front.length() % w);
            nn = nn % w;
            for (int j = 0; j < nn; j++) {
                Front = Front + " ";
            }
        }
        if (Util.get(instance, "fillerContractNumber") != null) {
            // The contract line is "09034/number ОТ date", with the date taken from
            // fillerContractDate.
            Contract += "09034" + "/" + (String) Util.get(instance, "fillerContractNumber") + " ОТ " + sdf.format(Util.get(instance, "fillerContractDate"));
        }

        if (Contract.length() > 0) {
            int nn = w - (Contract.length() % w);
            nn = nn % w;
            for (int j = 0; j < nn; j++) {
                Contract = Contract + " ";
            }
        }
        if (Util.get(instance, "filler.certificateNumber") != null) {
            CertificateNumber += (String) Util.get(instance, "filler.certificateNumber");
        }

        if (CertificateNumber.length() > 0) {
            int nn = w - (CertificateNumber.length() % w);
            nn = nn % w;
            for (int j = 0; j < nn; j++) {
                CertificateNumber = CertificateNumber + " ";
            }
        }
        // The identity card line is code "/" number " ОТ " date, each piece present only if its
        // field is non-null.
        if (Util.get(instance, "fillerIdentityCard.code") != null) {
            IdentityCard += (String) Util.get(instance, "fillerIdentityCard.code") + "/";
        }

        if (Util.get(instance, "filler.number") != null) {
            IdentityCard += (String) Util.get(instance, "filler.number") + " ОТ ";
        }

        if (Util.get(instance, "filler.dateOfGrant") != null) {

            IdentityCard += sdf.format(Util.get(instance, "filler.dateOfGrant"));
        }

        if (IdentityCard.length() > 0) {
            int nn = w - (IdentityCard.length() % w);
            nn = nn % w;
            for (int j = 0; j < nn; j++) {
                IdentityCard = IdentityCard + " ";
            }
        }
        // The document line gets its "11004/" prefix when the identity card code is set, not when
        // a document number is set.
        if (Util.get(instance, "fillerIdentityCard.code") != null) {
            prDoc += "11004" + "/";
        }

        if (Util.get(instance, "filler.prDocNumber") != null) {
            prDoc += (String) Util.get(instance, "filler.prDocNumber") + " ОТ ";
        }

        if (Util.get(instance, "filler.prDocDate") != null) {
            prDoc += sdf.format(Util.get(instance, "filler.prDocDate"));
        }

        // With the sizes build passes (46 by 6), the limit is 276 characters. The back heading is
        // padded to 94 characters, the back-side row width this class pads to.
        if (Front.length() + IdentityCard.length() + prDoc.length() + CertificateNumber.length() + Contract.length() > w * h) {
            printBack = true;
            Back += "9. Таможенный представитель";
            int nn = 94 - (Back.length() % 94);
            nn = nn % 94;
            for (int j = 0; j < nn; j++) {
                Back = Back + " ";
            }
            Back += Contract + CertificateNumber + IdentityCard + prDoc + Contacts;

        } else {
            Front += Contract + CertificateNumber + IdentityCard + prDoc + Contacts;
        }

        // fillerBack is empty when everything fits, and fillerAllowBackText is set only when the
        // back is enabled.
        report.setAttribute("fillerFront", Front);
        report.setAttribute("fillerBack", Back);
        if (printBack) {
            report.setAttribute("fillerAllowBack", "true");
            report.setAttribute("fillerAllowBackText", allowBackText);
        } else {
            report.setAttribute("fillerAllowBack", "false");
        }
    }


    /**
     * At 30 characters or fewer, only an empty marker and a false flag are set. Longer strings
     * enable the back and are split at 92 characters: a 100-character string gives seals1 with 92
     * characters and seals2 with 8, and anything past 184 characters also stays in seals2.
     */
    private void addSeals(Report report, Instance instance) {
        String sealNumbers = (String) Util.get(instance, "sealNumber");
        if (sealNumbers != null) {
            if (sealNumbers.length() > 30) {
                report.setAttribute("hasSeals", "СМ.ОБОРОТ");
                report.setAttribute("backSealsAllow", "true");

                if (sealNumbers.length() > 92) {
                    report.setAttribute("seals1", sealNumbers.substring(0, 92));
                    report.setAttribute("seals2", sealNumbers.substring(92));
                } else {
                    report.setAttribute("seals1", sealNumbers);
                }
            } else {
                report.setAttribute("hasSeals", "");
                report.setAttribute("backSealsAllow", "false");
            }
        } else {
            report.setAttribute("hasSeals", "");
            report.setAttribute("backSealsAllow", "false");
        }
    }


    /**
     * Builds the same text as addG44DBlank for the wares from offset start. The skip loop calls
     * next without checking hasNext, so start must not exceed the number of wares; build always
     * passes 0.
     */
    private void addG44(Report report, Instance instance, int start, int length) {
        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
        if (wares != null) {
            Iterator<Instance> iterator = wares.iterator();
            for (int i = 0; i < start; i++) {
                iterator.next();
            }
            for (int i = 0; (i < length) && iterator.hasNext(); i++) {
                Instance ware = iterator.next();
                String result = "";

                Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "TDPresentedDocument");
                if (documents != null) {
                    int p = 0;
                    int d = 0;
                    defineCountDoc(documents);
                    // Document lines, row counting, padding and the seven-row cut work exactly as
                    // in addG44DBlank.
                    for (Instance document : documents) {
                        p++;
                        d++;
                        String tmp = "";
                        tmp += Format.c(Util.get(document, "PrDocumentModeCode.code")) + "/";
                        tmp += Format.c(Util.get(document, "providingIndicationMark")) + "/";
                        tmp += Format.c(Util.get(document, "prDocumentNumber")) + " ОТ ";
                        if ("0".equals(Util.get(document, "providingIndicationMark"))) {
                            tmp += Format.c(Util.get(document, "prDocumentDate")) + "/";
                            if (Util.get(document, "DocName") != null) {
                                tmp += Format.c(Util.get(document, "DocName")) + "/";
                            }
                            if (Util.get(document, "prDocumentDateOff") != null) {
                                tmp += Format.c(Util.get(document, "prDocumentDateOff")) + "/";
                            }
                            if (Util.get(document, "docKindCode.code") != null) {
                                tmp += Format.c(Util.get(document, "docKindCode.code")) + ":";
                                tmp += Format.c(Util.get(document, "customDocRegNumber"));
                            }
                        } else {
                            tmp += Format.c(Util.get(document, "prDocumentDate"));
                        }
                        if (tmp.length() > G44_WIDTH) {
                            p++;
                        }
                        tmp = tmp.trim();
                        int nn = G44_WIDTH - (tmp.length() % G44_WIDTH);
                        for (int j = 0; j < nn; j++) {
                            tmp = tmp + " ";
                        }
                        result += tmp;
                        if (p >= 7) {
                            if (documents.size() > d) {
                                report.setAttribute("hasG44" + (i + 1), "СМ. ОБОРОТ");
                                report.setAttribute("g44" + (i + 1) + "allow", "true");
                                report.setAttribute("g44" + (i + 1) + "start", d);
                            } else {
                                report.setAttribute("g44" + (i + 1) + "allow", "false");
                            }
                            break;
                        }
                    }
                }
                report.setAttribute("g44" + (i + 1), result);
            }
        }
    }

    /**
     * Counts how many documents fit in G44_HEIGHT rows, using getDocSize for each. A document that
     * exactly fills the last row is counted only when it is the last one. With eight one-row
     * documents, the seventh brings the count to 7 while more follow, so 6 is returned; with
     * exactly seven documents, 7 is returned. An empty collection gives 0.
     */
    private int defineCountDoc(Collection<Instance> col) {
        int count = 0;
        int i = 0;
        for (Iterator it = col.iterator(); it.hasNext(); ) {
            i++;
            Instance in = (Instance) it.next();
            int tmp = getDocSize(in);
            if (G44_HEIGHT == count + tmp) {
                if (it.hasNext()) {
                    return i - 1;
                }
            } else if (G44_HEIGHT < count + tmp) {
                return i - 1;
            }
            count += tmp;
        }

        return i;
    }

    /**
     * The same count against the five-row continuation box: six one-row documents give 4, and five
     * give 5.
     */
    private int defineCountDocDBlank(Collection<Instance> col) {
        int count = 0;
        int i = 0;
        for (Iterator it = col.iterator(); it.hasNext(); ) {
            i++;
            Instance in = (Instance) it.next();
            int tmp = getDocSize(in);
            if (G44_DBLANKHEIGHT == count + tmp) {
                if (it.hasNext()) {
                    return i - 1;
                }
            } else if (G44_DBLANKHEIGHT < count + tmp) {
                return i - 1;
            }
            count += tmp;
        }

        return i;
    }


    /**
     * A document with a non-empty certificateNumber takes two rows; any other document takes one.
     */
    private int getDocSize(Instance document) {
        String tmp = (String) Util.get(document, "certificateNumber");
        if (tmp != null && tmp.length() != 0) {
            return 2;
        }
        return 1;
    }


    /**
     * Sets the three bank lines only when at least one of bank name, account number and payment
     * date is present. Each missing value still gets its bare "1 - ", "2 - " or "3 - " prefix, so
     * the numbering stays complete.
     */
    private void addG28(Report report, Instance instance) {
        Object bankName = Util.get(instance, "bank.name");
        Object accountNumber = Util.get(instance, "bankAccountNumber");
        Object paymentDate = Util.get(instance, "paymentDate");
        if (bankName != null || accountNumber != null || paymentDate != null) {
            if (bankName != null) {
                report.setAttribute("bank.name", "1 - " + bankName);
            } else {
                report.setAttribute("bank.name", "1 - ");
            }
            if (accountNumber != null) {
                report.setAttribute("bankAccountNumber", "2 - " + accountNumber);
            } else {
                report.setAttribute("bankAccountNumber", "2 - ");
            }
            if (paymentDate != null) {
                report.setAttribute("paymentDate", "3 - " + Format.c(paymentDate));
            } else {
                report.setAttribute("paymentDate", "3 - ");
            }
        }
    }

    /**
     * Fills box 31 for up to length wares from zero-based offset from, numbering the attributes
     * from 1 by place on the sheet (wareIdx1, result31_11, packages1 and so on). wares must be
     * non-null, since its size is read first. G31_1startAll is the last ware's offset.
     */
    protected void addG31(Report report, Instance instance, int from, int length) {
        Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
        report.setAttribute("G31_1startAll", wares.size() - 1);
        int i = 1;
        int k = 0;
        String s = "";
        Iterator<Instance> iterator = wares.iterator();
        for (int j = 0; j < from && iterator.hasNext(); j++) {
            iterator.next();
        }
        for (; iterator.hasNext() && k < length; k++) {
            Instance ware = iterator.next();
            report.setAttribute("wareIdx" + i, Util.get(ware, "wareIndex"));

            Collection<Instance> containers = (Collection<Instance>) Util.get(ware, "TDContainerNumber");
            Collection<Instance> markings = (Collection<Instance>) Util.get(ware, "markings");

            String resultG31_1 = "";
            // The description, then each present quantity and unit, separated by single spaces.
            if (Util.get(ware, "description") != null) {
                resultG31_1 = resultG31_1.concat((String) Util.get(ware, "description"));
            }
            if (Util.get(ware, "quantity") != null) {
                resultG31_1 = resultG31_1.concat(" ").concat(Format.c(Util.get(ware, "quantity")));
            }
            if (Util.get(ware, "unit.short") != null) {
                resultG31_1 = resultG31_1.concat(" ").concat((String) Util.get(ware, "unit.short"));
            }
            if (Util.get(ware, "exciseQuantity") != null) {
                resultG31_1 = resultG31_1.concat(" ").concat(Format.c(Util.get(ware, "exciseQuantity")));
            }
            if (Util.get(ware, "unitExcise.short") != null) {
                resultG31_1 = resultG31_1.concat(" ").concat((String) Util.get(ware, "unitExcise.short"));
            }
            if (Util.get(ware, "dueQuantity") != null) {
                resultG31_1 = resultG31_1.concat(" ").concat(Format.c(Util.get(ware, "dueQuantity")));
            }
            if (Util.get(ware, "unitDue.short") != null) {
                resultG31_1 = resultG31_1.concat(" ").concat((String) Util.get(ware, "unitDue.short"));
            }

            // The limit is 42 * 8 = 336 characters. Longer text keeps its first 42 * 7 = 294
            // characters on the front plus the marker, and the rest moves to result31_1back<n>. A
            // 400-character text puts 106 characters on the back.
            if (resultG31_1.length() <= G31_1_WIDTH * G31_1_HEIGHT) {
                report.setAttribute("result31_1" + i, resultG31_1);
                report.setAttribute("back31_1allow" + i, "false");
            } else {
                String result = resultG31_1.substring(0, G31_1_WIDTH * (G31_1_HEIGHT - 1)).concat(" СМ. ОБОРОТ ");
                report.setAttribute("result31_1" + i, result);
                report.setAttribute("back31_1allow" + i, "true");
                report.setAttribute("result31_1back" + i, resultG31_1.substring(G31_1_WIDTH * (G31_1_HEIGHT - 1)));
            }


            Collection<Instance> packagePalletDetails = Util.getCollection(ware, "TDPackagePalletDetails");

            // The packages text starts with pakageQuantity. For each pallet detail it then appends
            // the kind code and " - " plus the quantity, where these are non-empty.
            // packageQuantity is cast to String, so it must hold text.
            s = Format.c(Util.get(ware, "pakageQuantity"));

            for (Instance packagePallet : packagePalletDetails) {

                if (Util.get(packagePallet, "packageKindCode.code") != null && !"".equals(Util.get(packagePallet, "packageKindCode.code"))) {
                    s = s.concat(" ").concat((String) Util.get(packagePallet, "packageKindCode.code"));
                }
                if (Util.get(packagePallet, "packageQuantity") != null && !"".equals(Util.get(packagePallet, "packageQuantity"))) {
                    s = s.concat(" - ").concat((String) Util.get(packagePallet, "packageQuantity"));
                }
            }
            report.setAttribute("packages" + i, s);
            // A single container is shown by its identifier; two or more give the marker and
            // enable the back list from index 0. Wares without containers get none of these
            // attributes.
            if (containers != null && containers.size() > 0) {
                if (containers.size() == 1) {
                    Iterator iterator1 = containers.iterator();
                    for (; iterator1.hasNext(); ) {
                        Instance container = (Instance) iterator1.next();
                        s = Format.c(Util.get(container, "containerIdentificaror"));
                        break;
                    }
                    report.setAttribute("hasContainers" + i, s);
                    report.setAttribute("backContainersrAllow" + i, "false");
                    report.setAttribute("startBackContainer" + i, "0");
                } else {
                    report.setAttribute("hasContainers" + i, "СМ. ОБОРОТ");
                    report.setAttribute("backContainersrAllow" + i, "true");
                    report.setAttribute("startBackContainer" + i, "0");
                }
            }
            // Markings never appear on the front; their presence only sets the marker.
            if (markings != null && markings.size() > 0) {
                report.setAttribute("hasMarkings" + i, "СМ. ОБОРОТ");
            }

            i++;
        }
    }

    /**
     * Sheets per copy: the first ware takes the main sheet and every five further wares take one
     * continuation sheet, computed as (size + 3) / 5 + 1. 2 to 6 wares give 2, 7 to 11 give 3, and
     * 12 give 4. A null collection gives "1" and an empty one gives "0".
     */
    protected String getCount(Collection<Instance> col) {
        int i = 1;
        if (col != null) {
            i = col.size();
            if (i == 1) {
                return new Integer(i).toString();
            }
            if (i > 1) {
                i = (i + 3) / 5 + 1;
            }
        }
        return new Integer(i).toString();
    }

    /**
     * Returns "ratio:currency", with the currency formatted through the type's attribute
     * definition. If either value is null, it returns an empty string.
     */
    public String getCurrencyExchange(Object obj) {
        Instance instance =(Instance) obj;
        Object rate = Util.get(instance, "currencyRatio");
        Object currency = Util.get(instance, "currencyExchange.currency");
        ValueAttribute attr = (ValueAttribute)instance.getType().getAttribute("currencyExchange.currency");
        if(rate == null || currency == null) return "";
        String ratioText =  Format.c(rate) + ":";
        return ratioText + Format.c(currency, attr);
    }

    /**
     * A fixed "1:" ratio followed by the formatted USD currency value, or an empty string when
     * that value is null. The EUR getter below works the same way.
     */
    public String getCurrencyExchangeUSD(Object obj) {
        Instance instance =(Instance) obj;
        Object o1 = Util.get(instance, "currencyExchangeUSD.currency");
        ValueAttribute attr = (ValueAttribute)instance.getType().getAttribute("currencyExchangeUSD.currency");
        if(o1 == null) return "";
        return  "1:" + Format.c(o1, attr);
    }

    public String getCurrencyExchangeEUR(Object obj) {
        Instance instance =(Instance) obj;
        Object o1 = Util.get(instance, "currencyExchangeEUR.currency");
        ValueAttribute attr = (ValueAttribute)instance.getType().getAttribute("currencyExchangeEUR.currency");
        if(o1 == null) return "";
        return  "1:" + Format.c(o1, attr);
    }

    /**
     * The type's meta decides. "ecargo" gives "ЭГТД" and takes precedence over "esd", which gives
     * "ЭСД"; otherwise the instance's symbol is formatted.
     */
    public String getECargo(Object obj) {
        Instance instance =(Instance) obj;
        boolean isEcargo = Util.getFirstValueOfMeta(instance.getType(), "ecargo") != null;
        if (isEcargo) {
            return "ЭГТД";
        }
        boolean isEsd = Util.getFirstValueOfMeta(instance.getType(), "esd") != null;
        if (isEsd) {
            return "ЭСД";
        }
        return Format.c(Util.get(instance, "symbol"));
    }
    /**
     * Only types with the "ecargo" meta return the stored uniqueKey, which may be null; all others
     * return an empty string.
     */
    public String getUniqueKey(Object obj) {
        Instance instance =(Instance) obj;
        boolean isEcargo = Util.getFirstValueOfMeta(instance.getType(), "ecargo") != null;
        if (isEcargo) {
            return (String)Util.get(instance, "uniqueKey");
        }
        return "";
    }

    /**
     * Runs only when TDDATransportMeans is non-null. Each present field of a transport is followed
     * by ":", except transportNumReg, which is followed by "|", and the nationality code, which is
     * followed by nothing. Entries are concatenated with no separator between them. The front text
     * is " СМ. ОБОРОТ" even for an empty collection, and DATransportStart is always 0.
     */
    protected void addG18(Report report, Instance instance) {
        Collection<Instance> daTransport = (Collection<Instance>) Util.get(instance, "TDDATransportMeans");
        if (daTransport != null) {
            StringBuffer backResult = new StringBuffer();
            String faceResult = "";
            int transportStart = 0;
            if (daTransport.size() >= 1) {
                report.setAttribute("TransportAllow", "true");
                transportStart = 0;
                for (Instance transport : daTransport) {
                    if (Util.get(transport, "sortIndex") != null) {
                        // Format.c receives the value already joined with its separator, so it
                        // formats a string rather than the raw value.
                        backResult.append(Format.c(Util.get(transport, "sortIndex") + ":"));
                    }
                    if (Util.get(transport, "BorderTransport.code") != null) {
                        backResult.append(Format.c(Util.get(transport, "BorderTransport.code") + ":"));
                    }
                    if (Util.get(transport, "TypeTransportCode.code") != null) {
                        backResult.append(Format.c(Util.get(transport, "TypeTransportCode.code") + ":"));
                    }
                    if (Util.get(transport, "transportRecord.transportIdentifier") != null) {
                        backResult.append(Format.c(Util.get(transport, "transportRecord.transportIdentifier") + ":"));
                    }
                    if (Util.get(transport, "MarkiTSCode.code") != null) {
                        backResult.append(Format.c(Util.get(transport, "MarkiTSCode.code") + ":"));
                    }
                    if (Util.get(transport, "transportMarkCode.name") != null) {
                        backResult.append(Format.c(Util.get(transport, "transportMarkCode.name") + ":"));
                    }
                    if (Util.get(transport, "transportRecord.vin") != null) {
                        backResult.append(Format.c(Util.get(transport, "transportRecord.vin") + ":"));
                    }
                    if (Util.get(transport, "transportRecord.transportNumReg") != null) {
                        backResult.append(Format.c(Util.get(transport, "transportRecord.transportNumReg") + "|"));
                    }
                    if (Util.get(transport, "transportMeansNationality.alpha2") != null) {
                        backResult.append(Format.c(Util.get(transport, "transportMeansNationality.alpha2")));
                    }
                }
            }

            // The two trailing spaces of the marker are removed again, leaving " СМ. ОБОРОТ".
            faceResult += " СМ. ОБОРОТ  ";
            if (faceResult.length() > 0) {
                faceResult = faceResult.substring(0, faceResult.length() - 2);
            }

            report.setAttribute("faceResult", faceResult);
            report.setAttribute("backResult", backResult);
            report.setAttribute("DATransportStart", transportStart);
        }
    }

    /**
     * Runs only when TDCustomsIdentificationMeans is non-null. Each means renders as its seal
     * numbers with commas turned into slashes, then "/", quantity, "/" and kind code. The first
     * two means go to the 39 by 2 front box; the third and later go to the back.
     */
    protected void addG20(Report report, Instance instance) {
        Collection<Instance> customIdents = (Collection<Instance>) Util.get(instance, "TDCustomsIdentificationMeans");
        if (customIdents != null) {
            int i = 0;
            int backRows = 0;
            String backResult = "";
            String faceResult = "";
            i = 1;

            for (Instance customIdent : customIdents) {

                // Back entries are padded to a multiple of 70 columns (a full 70 spaces when
                // already on a boundary), and backRows counts them.
                if (i > 2) {
                    backRows++;
                    if (Util.get(customIdent, "sealNumber") != null) {
                        backResult = backResult + Format.c(Util.get(customIdent, "sealNumber").toString().replaceAll(",", "/") + "/");
                    }
                    if (Util.get(customIdent, "sealQuantity") != null) {
                        backResult = backResult + Format.c(Util.get(customIdent, "sealQuantity") + "/");
                    }
                    if (Util.get(customIdent, "kindCode.code") != null) {
                        backResult = backResult + Format.c(Util.get(customIdent, "kindCode.code") + " ");
                    }
                    int nn = G20_WIDTH_BACK - (backResult.length() % G20_WIDTH_BACK);
                    for (int j = 0; j < nn; j++) {
                        backResult = backResult + " ";
                    }
                } else {
                    if (Util.get(customIdent, "sealNumber") != null) {
                        faceResult = faceResult + Format.c(Util.get(customIdent, "sealNumber").toString().replaceAll(",", "/") + "/");
                    }
                    if (Util.get(customIdent, "sealQuantity") != null) {
                        faceResult = faceResult + Format.c(Util.get(customIdent, "sealQuantity") + "/");
                    }
                    if (Util.get(customIdent, "kindCode.code") != null) {
                        faceResult = faceResult + Format.c(Util.get(customIdent, "kindCode.code") + " ");
                    }
                    // The front text is trimmed after each entry. While it is shorter than 39
                    // characters it is padded to exactly 39, so the second entry starts on the
                    // second row. A first entry of 39 characters or more is left as it is.
                    faceResult = faceResult.trim();
                    if (faceResult.length() < G20_WIDTH) {
                        int nn = G20_WIDTH - (faceResult.length() % G20_WIDTH);
                        for (int j = 0; j < nn; j++) {
                            faceResult = faceResult + " ";
                        }
                    } else if (i == 2){
                        if (faceResult.length()+" СМ. ОБОРОТ".length()>=G20_WIDTH*G20_HEIGHT) {
                            faceResult = faceResult.substring(0, G20_WIDTH) + " СМ. ОБОРОТ";
                            backRows++;
                            if (Util.get(customIdent, "sealNumber") != null) {
                                backResult = backResult + Format.c(Util.get(customIdent, "sealNumber").toString().replaceAll(",", "/") + "/");
                            }
                            if (Util.get(customIdent, "sealQuantity") != null) {
                                backResult = backResult + Format.c(Util.get(customIdent, "sealQuantity") + "/");
                            }
                            if (Util.get(customIdent, "kindCode.code") != null) {
                                backResult = backResult + Format.c(Util.get(customIdent, "kindCode.code") + " ");
                            }
                            backResult.trim();
                            // Pads the back text by backRows rows of 70 minus the remainder; with
                            // backRows 1 and 30 characters, 40 spaces are added.
                            int nn = G20_WIDTH_BACK * backRows - (backResult.length() % G20_WIDTH_BACK);
                            for (int j = 0; j < nn; j++) {
                                backResult = backResult + " ";
                            }
                        } else {
                            faceResult = faceResult + " СМ. ОБОРОТ";
                        }
                    }
                }
                i++;

            }
            // IdentificationMeansStart is the last index, and the allow flag is set whenever the
            // collection exists, even when it is empty.
            report.setAttribute("IdentificationMeansAllow", "true");
            report.setAttribute("backResult", backResult);
            report.setAttribute("IdentificationMeansStart", customIdents.size() - 1);
            report.setAttribute("identificationMeansFaceResult", faceResult);
        }
    }

    /**
     * Up to two border transports are listed on the front, joined by ", ". With three or more, the
     * front shows the first identifier plus the marker, the others go to a comma-separated buffer,
     * and BorderTransportStart becomes 1 so the back list starts at the second transport.
     */
    protected void addG21(Report report, Instance instance) {
        Collection<Instance> daTransport = (Collection<Instance>) Util.get(instance, "TDBorderTransportMeans");
        if (daTransport != null) {
            int i = 0;
            StringBuffer backResult = new StringBuffer();
            String faceResult = "";
            int transportStart = 0;
            if (daTransport.size() <= 2) {
                transportStart = 0;
                report.setAttribute("TransportAllowBorder", "false");
                for (Instance transport : daTransport) {

                    faceResult += Format.c(Util.get(transport, "transportRecord.transportIdentifier") + ", ");
                }
            }

            if (daTransport.size() > 2) {
                report.setAttribute("TransportAllowBorder", "true");
                transportStart = 1;
                i = 0;
                for (Instance transport : daTransport) {

                    if (i == 0) {

                        faceResult += Format.c(Util.get(transport, "transportRecord.transportIdentifier"));
                        faceResult += " СМ. ОБОРОТ  ";


                    } else {
                        backResult.append(Format.c(Util.get(transport, "transportRecord.transportIdentifier") + ", "));

                    }
                    i++;
                }
            }
            // Cuts two characters: the trailing ", " in the short case, or the two spaces after
            // the marker in the long case. An empty collection leaves an empty string.
            if (faceResult.length() > 0) {
                faceResult = faceResult.substring(0, faceResult.length() - 2);
            }
            if (backResult.length() > 0) {
                backResult.delete(backResult.length() - 2, backResult.length());
            }

            report.setAttribute("faceResultBorder", faceResult);
            report.setAttribute("BorderTransportStart", transportStart);
        }
    }

    /**
     * Summarises TDCustomsPayments by rendering only the first payment, as
     * code-sum-currency-number-date-mode. A single payment that fits in 3 * 32 = 96 characters
     * goes on the front with start 1; otherwise the front shows the marker and the back starts at
     * 0. With several payments, the marker is appended to the first one's text before the same
     * length test, and the back is enabled in both outcomes.
     */
    protected void addGB(Report report, Instance instance) {
        Collection<Instance> delayPayments = (Collection<Instance>) Util.get(instance, "TDCustomsPayments");
        String result = "";
        if (delayPayments != null && delayPayments.size() > 0) {
            for (Iterator iterator = delayPayments.iterator(); iterator.hasNext(); ) {
                Instance delayPayment = (Instance) iterator.next();
                result = Format.c(Util.get(delayPayment, "payment.code")) + "-"
                        + Format.c(Util.get(delayPayment, "sum")) + "-"
                        + Format.c(Util.get(delayPayment, "currency.code")) + "-"
                        + Format.c(Util.get(delayPayment, "numberDoc")) + "-"
                        + Format.c(Util.get(delayPayment, "docDate")) + "-"
                        + Format.c(Util.get(delayPayment, "mode.code"));
                break;
            }
            if (delayPayments.size() == 1) {
                if (result.length() < GB_HEIGHT * GB_WIDTH) {
                    report.setAttribute("paymantsValue", result);
                    report.setAttribute("paymantsAllow", "false");
                    report.setAttribute("paymantsStart", 1);
                } else {
                    report.setAttribute("paymantsValue", "СМ. ОБОРОТ");
                    report.setAttribute("paymantsAllow", "true");
                    report.setAttribute("paymantsStart", 0);
                }
            } else {
                result += " СМ. ОБОРОТ";
                if (result.length() < GB_HEIGHT * GB_WIDTH) {
                    report.setAttribute("paymantsValue", result);
                    report.setAttribute("paymantsAllow", "true");
                    report.setAttribute("paymantsStart", 1);
                } else {
                    report.setAttribute("paymantsValue", "СМ. ОБОРОТ");
                    report.setAttribute("paymantsAllow", "true");
                    report.setAttribute("paymantsStart", 0);
                }
            }
        }
    }

    /**
     * Decides box 52's back side from the guarantee count and the detail count of the first
     * guarantee. One guarantee with at most one detail leaves the front marker empty. Otherwise
     * the back is enabled: with several details in the first guarantee it starts with the details
     * from index 1, else with the guarantees from index 1.
     */
    protected void addG52(Report report, Instance instance) {
        Collection<Instance> guarantees = (Collection<Instance>) Util.get(instance, "TDGuarantee");
        int detailsSize = 0;
        if (guarantees != null && guarantees.size() > 0) {
            for (Iterator iterator = guarantees.iterator(); iterator.hasNext(); ) {
                Instance gr = (Instance) iterator.next();
                detailsSize = Util.getCollectionSize(gr, "TDGuaranteeDetails");


                String result = Format.c(Util.get(gr, "guaranteeAmount")) + "-"
                        + Format.c(Util.get(gr, "DocNumber")) + "-"
                        + Format.c(Util.get(gr, "DocDate")) + "-"
                        + Format.c(Util.get(gr, "guaranteeUNP")) + "-"
                        + Format.c(Util.get(gr, "bank.code")) + "-"
                        + Format.c(Util.get(gr, "escortPerson"));


                break;
            }
            if (guarantees.size() <= 1 && detailsSize <= 1) {
                report.setAttribute("hasGuarantees", "");
                report.setAttribute("backGuaranteesAllow", "false");

            } else {
                report.setAttribute("hasGuarantees", "СМ.ОБОРОТ");
                report.setAttribute("backGuaranteesAllow", "true");
                if (detailsSize > 1) {
                    report.setAttribute("startGuarantees", "0");
                    report.setAttribute("startGuaranteesDetails", "1");
                } else {
                    report.setAttribute("startGuarantees", "1");
                    report.setAttribute("startGuaranteesDetails", "0");
                }
                report.setAttribute("spaceGuarantees", "  ");
            }
        }
    }

    /**
     * Builds the destination text from the first consignment. The country code comes first unless
     * it equals "643", and the office code is glued directly to it, so country "X" and office "Y"
     * give "XY". The office name and station code follow, separated by spaces, then the customs
     * zone after "/". backDeliveryCustomsAllow is set only when a zone is present.
     */
    protected void addG53(Report report, Instance instance) {
        String tmp = "";
        Collection<Instance> wareConsignments = Util.getCollection(instance, "wareConsignment");
        if (wareConsignments != null) {
            Iterator<Instance> wareConsignmentIterator = wareConsignments.iterator();
            if (wareConsignmentIterator.hasNext()) {
                Instance wareConsignment = wareConsignmentIterator.next();
                if (!Util.isEmptyOrNull(wareConsignment, "deliveryCustomsCountry.code") && !"643".equals(Util.get(wareConsignment, "deliveryCustomsCountry.code"))) {
                    tmp += Format.c(Util.get(wareConsignment, "deliveryCustomsCountry.code"));
                }
                if (!Util.isEmptyOrNull(wareConsignment, "deliveryCustomsOffice.code")) {
                    tmp += Format.c(Util.get(wareConsignment, "deliveryCustomsOffice.code"));
                }
                if (!Util.isEmptyOrNull(wareConsignment, "deliveryCustomsOffice.name")) {
                    if (!StringUtil.isNullOrEmpty(tmp)) {
                        tmp += " ";
                    }
                    tmp += Format.c(Util.get(wareConsignment, "deliveryCustomsOffice.name"));
                }
                if (!Util.isEmptyOrNull(wareConsignment, "railwayStation.code")) {
                    if (!StringUtil.isNullOrEmpty(tmp)) {
                        tmp += " ";
                    }
                    tmp += Format.c(Util.get(wareConsignment, "railwayStation.code"));
                }
                if (!Util.isEmptyOrNull(wareConsignment, "deliveryNumberCustomsZone")) {
                    if (!StringUtil.isNullOrEmpty(tmp)) {
                        tmp += "/";
                    }
                    tmp += Format.c(Util.get(wareConsignment, "deliveryNumberCustomsZone"));

                    report.setAttribute("backDeliveryCustomsAllow", "false");
                }
                if (!Util.isEmptyOrNull(wareConsignment, "deliveryOperatorRegistryDocNumber")) {
                    if (!StringUtil.isNullOrEmpty(tmp)) {
                        tmp += " ";
                    }
                    report.setAttribute("startDeliveryCustoms", "0");
                }
                // deliveryCustoms is set whenever a consignment exists, possibly as an empty
                // string.
                report.setAttribute("deliveryCustoms", tmp);
            }
        }
    }

    /**
     * More than two reloads enable the back list from index 2, so the first two stay on the front.
     */
    protected void addG55(Report report, Instance instance) {
        Collection<Instance> reloads = (Collection<Instance>) Util.get(instance, "TDReloadTransport");
        if (reloads != null && reloads.size() > 2) {
            report.setAttribute("g55printback", "СМ.ОБОРОТ");
            report.setAttribute("g55allow", "true");
            report.setAttribute("g55start", "2");
        } else {
            report.setAttribute("g55printback", "");
            report.setAttribute("g55allow", "false");
        }
    }

    /**
     * Splits reload transport means by reload position: the first reload fills g551tprintback, the
     * second fills g552tprintback, and all means of the third and later reloads are gathered for
     * the back.
     */
    protected void addG55_Transport(Report report, Instance instance) {
        Collection<Instance> reloads = (Collection<Instance>) Util.get(instance, "TDReloadTransport");
        Collection<Instance> fullCollection = new ArrayList<Instance>();
        if (reloads != null) {
            int i = 0;
            for (Iterator iterator = reloads.iterator(); iterator.hasNext(); ) {
                i++;
                Instance reload = (Instance) iterator.next();
                // Each reload must have a non-null TDReloadTransportMeans collection, since the
                // first two cases read its size directly.
                Collection<Instance> transport = (Collection<Instance>) Util.get(reload, "TDReloadTransportMeans");
                switch (i) {
                    case 1:
                        if (transport.size() == 0) {
                            report.setAttribute("g551tprintback", "");
                            break;
                        }
                        if (transport.size() >= 1) {
                            // Each means overwrites the attribute, so with several means only the
                            // last one's "identifier: type: nationality" text remains.
                            for (Instance transp : transport) {
                                report.setAttribute("g551tprintback", Format.c(Util.get(transp, "transportRecord.transportIdentifier")) + ": " + Format.c(Util.get(transp, "TypeTransportCode.code")) + ": " + Format.c(Util.get(transp, "transportMeansNationality.alpha2")));
                            }
                            break;
                        }
                        break;

                    case 2:
                        if (transport.size() == 0) {
                            report.setAttribute("g552tprintback", "");
                            break;
                        }
                        if (transport.size() >= 1) {
                            for (Instance transp : transport) {
                                report.setAttribute("g552tprintback", Format.c(Util.get(transp, "transportRecord.transportIdentifier")) + ": " + Format.c(Util.get(transp, "TypeTransportCode.code")) + ": " + Format.c(Util.get(transp, "transportMeansNationality.alpha2")));
                            }
                            break;
                        }
                        break;

                    default:
                        fullCollection.addAll((Collection) Util.get(reload, "TDReloadTransportMeans"));
                        break;
                }
            }
        }
        // Four reloads with one means each give a back list of two means, starting at index 0.
        if (fullCollection.size() > 0) {
            report.setAttribute("g55tprintback", "СМ.ОБОРОТ");
            report.setAttribute("g55tallow", "true");
            report.setAttribute("g55tstart", "0");
            report.setAttribute("g55transport", fullCollection);
        } else {
            report.setAttribute("g55tprintback", "");
            report.setAttribute("g55tallow", "false");
        }
    }

    /**
     * Sets the front container text for the first two reloads: no containers gives an empty
     * string, one gives its identifier, and more give the marker while their containers join the
     * back list. All containers of later reloads join the list too. The back is enabled only if
     * some reload has more than one container, so single-container reloads beyond the second do
     * not enable it on their own.
     */
    protected void addG55_Container(Report report, Instance instance) {
        boolean needPrintBack = false;
        Collection<Instance> reloads = (Collection<Instance>) Util.get(instance, "TDReloadTransport");
        Collection<Instance> fullCollection = new ArrayList<Instance>();
        if (reloads != null) {
            int i = 0;
            for (Iterator iterator = reloads.iterator(); iterator.hasNext(); ) {
                i++;
                Instance reload = (Instance) iterator.next();
                Collection<Instance> containers = (Collection<Instance>) Util.get(reload, "TDReloadContainerNumber");
                if (containers != null && containers.size() > 1) {
                    needPrintBack = true;
                }
                // continue skips the addAll below, so a first or second reload shown in full on
                // the front never appears on the back. For these two reloads, containers must be
                // non-null.
                if (i == 1) {
                    if (containers.size() == 0) {
                        report.setAttribute("g551cprintback", "");
                        continue;
                    } else if (containers.size() == 1) {
                        for (Instance container : containers) {
                            report.setAttribute("g551cprintback", Format.c(Util.get(container, "containerIdentificaror")));
                            break;
                        }
                        continue;
                    } else {
                        report.setAttribute("g551cprintback", "СМ.ОБОРОТ");
                    }
                }
                if (i == 2) {
                    if (containers.size() == 0) {
                        report.setAttribute("g552cprintback", "");
                        continue;
                    } else if (containers.size() == 1) {
                        for (Instance container : containers) {
                            report.setAttribute("g552cprintback", Format.c(Util.get(container, "containerIdentificaror")));
                            break;
                        }
                        continue;
                    } else {
                        report.setAttribute("g552cprintback", "СМ.ОБОРОТ");
                    }
                }
                // Reached for reloads from the third on, and for the first two only when they hold
                // several containers.
                fullCollection.addAll((Collection) Util.get(reload, "TDReloadContainerNumber"));
            }
        }

        if (needPrintBack) {
            report.setAttribute("g55cprintback", "СМ.ОБОРОТ");
            report.setAttribute("g55callow", "true");
            report.setAttribute("g55cstart", "0");
            report.setAttribute("g55container", fullCollection);
        } else {
            report.setAttribute("g55cprintback", "");
            report.setAttribute("g55callow", "false");
        }

    }

    /**
     * Enables the sender branch back block and its marker when any of the five branch fields is
     * non-null.
     */
    protected void addG02(Report report, Instance instance) {
        if (Util.get(instance, "senderBranch.name") == null
                && Util.get(instance, "senderBranch.code") == null
                && Util.get(instance, "senderBranch.region") == null
                && Util.get(instance, "senderBranch.city") == null
                && Util.get(instance, "senderBranch.streetHouse") == null) {
            report.setAttribute("senderBranchAllow", "false");
        } else {
            report.setAttribute("hasSenderBranch", "СМ. ОБОРОТ");
            report.setAttribute("senderBranchAllow", "true");
        }
    }

    /**
     * The same presence test for the recipient branch.
     */
    protected void addG08(Report report, Instance instance) {
        if (Util.get(instance, "recipientBranch.name") == null
                && Util.get(instance, "recipientBranch.code") == null
                && Util.get(instance, "recipientBranch.region") == null
                && Util.get(instance, "recipientBranch.city") == null
                && Util.get(instance, "recipientBranch.streetHouse") == null) {
            report.setAttribute("recipientBranchAllow", "false");
        } else {
            report.setAttribute("recipientBranchAllow", "true");
            report.setAttribute("hasRecipientBranch", "СМ. ОБОРОТ");
        }
    }

    /**
     * The same presence test for the declarant branch.
     */
    protected void addG14(Report report, Instance instance) {
        if (Util.get(instance, "declarantBranch.name") == null
                && Util.get(instance, "declarantBranch.code") == null
                && Util.get(instance, "declarantBranch.region") == null
                && Util.get(instance, "declarantBranch.city") == null
                && Util.get(instance, "declarantBranch.streetHouse") == null) {
            report.setAttribute("declarantBranchAllow", "false");
        } else {
            report.setAttribute("hasDeclarantBranch", "СМ. ОБОРОТ");
            report.setAttribute("declarantBranchAllow", "true");
        }
    }

    /**
     * Writes the NameFrontText, NameBackText and NamePrintBack attributes for subjectType. It
     * prefers the organisation name and uses the person's full name only when the name is empty. A
     * name within width goes on the front. A longer one puts the marker on the front and the box
     * heading plus the labelled name on the back. If both are empty, nothing is written.
     */
    private void subjectNamePrint(Report report, String nameOrg, String nameFio, int width, String subjectType) {
        if (nameOrg == null) nameOrg = "";
        if (nameFio == null) nameFio = "";
        String tmp = "";
        if ("sender".equals(subjectType)) tmp = " 02. Отправитель/Экспортер.";
        if ("recipient".equals(subjectType)) tmp = " 08. Получатель.";
        if ("declarant".equals(subjectType)) tmp = " 50. Принципал (Декларант).";
        if ("carrier".equals(subjectType)) tmp = " 50. Принципал (Перевозчик).";

        if (nameOrg.length() > 0 || nameFio.length() > 0) {
            if (nameOrg.length() > 0) {
                if (nameOrg.length() <= width) {
                    report.setAttribute(subjectType + "NameFrontText", nameOrg);
                    report.setAttribute(subjectType + "NameBackText", "");
                    report.setAttribute(subjectType + "NamePrintBack", "false");
                } else {
                    report.setAttribute(subjectType + "NameFrontText", "СМ.ОБОРОТ");
                    tmp += " Наименование: " + nameOrg;
                    // The back text is broken into 94-character lines: 150 characters become 94, a
                    // newline and 56. Beyond 188 characters, a third line takes all the rest.
                    if (tmp.length() > 94) {
                        if (tmp.length() > 188) {
                            tmp = tmp.substring(0, 94) + "\n" + tmp.substring(94, 188) + "\n" + tmp.substring(188, tmp.length());
                        } else {
                            tmp = tmp.substring(0, 94) + "\n" + tmp.substring(94, tmp.length());
                        }
                    }
                    report.setAttribute(subjectType + "NameBackText", tmp);
                    report.setAttribute(subjectType + "NamePrintBack", "true");
                }
            } else if (nameFio.length() > 0) {
                if (nameFio.length() <= width) {
                    report.setAttribute(subjectType + "NameFrontText", nameFio);
                    report.setAttribute(subjectType + "NameBackText", "");
                    report.setAttribute(subjectType + "NamePrintBack", "false");
                } else {
                    report.setAttribute(subjectType + "NameFrontText", "СМ.ОБОРОТ");
                    tmp += " Фамилия, имя, отчество: " + nameFio;
                    // The person's text gets at most one break, so everything after character 94
                    // stays on the second line.
                    if (tmp.length() > 94) {
                        tmp = tmp.substring(0, 94) + "\n" + tmp.substring(94, tmp.length());
                    }
                    report.setAttribute(subjectType + "NameBackText", tmp);
                    report.setAttribute(subjectType + "NamePrintBack", "true");
                }
            }
        }
    }


    /**
     * Chooses the identifier shown for a party, by prefix and by declaration type via
     * Util.instanceOf. Prefixes are matched with startsWith, so branch prefixes such as
     * "senderBranch" take the same paths as their party. Declarant and carrier use the code when
     * it is non-empty, else Foreign.uniqueNumber. When no case applies, the result is an empty
     * string.
     */
    private static String defineTaxPayerId(Instance decl, String prefix) {
        if (prefix.startsWith("declarant") || prefix.startsWith("carrier")) {
            if (Util.get(decl, prefix + ".code") != null && !"".equals(Util.get(decl, prefix + ".code"))) {
                return (String) Util.get(decl, prefix + ".code");
            } else {
                if (Util.get(decl, prefix + "Foreign.uniqueNumber") != null){
                    return  ((String) Util.get(decl, prefix +"Foreign" + ".uniqueNumber"));
                }
            }
        } else if (prefix.startsWith("sender")) {
            // Sender identifiers are looked up only for TDCommonImport instances, with
            // uniqueNumber first; the nested type checks below decide when the code is used
            // instead.
            if (Util.instanceOf(decl, "TDCommonImport")) {
                if (Util.get(decl, prefix + ".uniqueNumber") != null) {
                    return (String) Util.get(decl, prefix + ".uniqueNumber");
                }
                if (Util.instanceOf(decl, "TDCommonExport") || Util.instanceOf(decl, "TDEDCommonExport")) {
                    if (Util.get(decl, prefix + ".code") != null) {
                        return (String) Util.get(decl, prefix + ".code");
                    } else {
                        if (Util.instanceOf(decl, "TDCommonTransit")) {
                            if (Util.get(decl, prefix + ".uniqueNumber") != null) {
                                String result = ((String) Util.get(decl, prefix + ".uniqueNumber"));
                                if (Util.instanceOf(decl, "TDVt") || Util.instanceOf(decl, "TDMpoVt")) {
                                    result = (String) Util.get(decl, prefix + ".code");
                                }
                                return result;
                            }
                        }
                    }
                }
            }
        } else if (prefix.startsWith("recipient")) {
            // For TDCommonImport recipients the code is used, switching to Foreign.uniqueNumber
            // when the code is an empty string. Other declaration types go through the export and
            // transit checks.
            if (Util.instanceOf(decl, "TDCommonImport")) {
                if (Util.get(decl, prefix + ".code") != null) {
                    String result = (String) Util.get(decl, prefix + ".code");
                    if ("".equals(result)) {
                        result = (String) Util.get(decl, prefix + "Foreign.uniqueNumber");
                    }
                    return result;
                }
            } else {
                if (Util.instanceOf(decl, "TDCommonExport")) {
                    if (Util.get(decl, prefix + ".uniqueNumber") != null) {
                        return (String) Util.get(decl, prefix + ".uniqueNumber");
                    } else {
                        if (Util.instanceOf(decl, "TDCommonTransit")) {
                            String result = "";
                            if (Util.get(decl, prefix + ".uniqueNumber") != null) {
                                result = (String) Util.get(decl, prefix + ".uniqueNumber");
                            }
                            if (Util.instanceOf(decl, "TDVt")) {
                                if (Util.get(decl, prefix + ".code") != null) {
                                    result = (String) Util.get(decl, prefix + ".code");
                                } else {
                                    if (Util.instanceOf(decl, "TDMpoVt") && !prefix.contains("Branch")) {

                                        if (Util.get(decl, ".code") != null) {

                                            result = (String) Util.get(decl, ".code");
                                        }
                                    }
                                }
                            }
                            return result;
                        } else if (Util.instanceOf(decl, "TDEDCommonExport")) {
                            if (Util.get(decl, ".uniqueNumber") != null) {
                                return (String) Util.get(decl, ".uniqueNumber");
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * Fills <type>Front, <type>Back, <type>AllowBack, <type>AllowBackText and <type>UNP for the
     * party named by type. The front text is the name or FIO, then the address, optional drivers
     * and the branch. When the total exceeds w * h, a heading and, as needed, the address and the
     * branch move to a back text built in 94-column rows.
     */
    protected void addSubjectInfo(Report report, Instance instance, String type, int w, int h) {
        // Identity card issue dates are printed as dd.MM.yyyy.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        String Front = "";
        String Address = "";
        String Branch = "";
        String Back = "";
        String Pass = "";
        String drivers = "";
        Boolean isPass = true;
        Boolean printBack = false;
        String allowBackText = " СМ.ОБОРОТ";

        String taxPayerId = defineTaxPayerId(instance, type);

        // Sender and recipient identifiers shorter than 14 characters go into a separate UNP
        // attribute; longer ones are prefixed to the name further down. The declarant's identifier
        // is always stored.
        if ("sender".equals(type) || "recipient".equals(type)) {
            if (taxPayerId != null && taxPayerId.length() < 14) {
                report.setAttribute(type + "UNP", defineTaxPayerId(instance, type));
            }
        } else if ("declarant".equals(type)) {
            report.setAttribute(type + "UNP", defineTaxPayerId(instance, type));
        }

        // An organisation name replaces the personal FIO and turns off isPass, so identity card
        // details are added only for persons.
        if (Util.get(instance, type + "IdCard.FIO") != null) {
            Front = (String) Util.get(instance, type + "IdCard.FIO");
        }

        if (Util.get(instance, type + ".name") != null) {
            isPass = false;
            Front = (String) Util.get(instance, type + ".name");
            if (("sender".equals(type) || "recipient".equals(type)) && taxPayerId != null && taxPayerId.length() > 13) {
                Front = taxPayerId + " " + Front;
            }

            // Carrier and declarant names always get the identifier in front, separated by a
            // space, even when the identifier is empty.
            if (type.equals("carrier")) {
                Front = taxPayerId + " " + Front;
            }
            if (type.equals("declarant")) {
                Front = taxPayerId + " " + Front;
            }

        }


        // With an organisation, the address comes from the party's own fields; otherwise it comes
        // from the identity card. Each piece is preceded by a space, so the text starts with a
        // leading space.
        if (Util.get(instance, type + ".name") != null) {
            Address += " ";
            if (Util.get(instance, type + "OrgRegCountryCode.alpha2") != null) {
                Address += (String) Util.get(instance, type + "OrgRegCountryCode.alpha2");
            }
            if (Util.get(instance, type + ".region") != null) {
                Address += " " + (String) Util.get(instance, type + ".region");
            }
            if (Util.get(instance, type + ".district") != null) {
                Address += " " + (String) Util.get(instance, type + ".district");
            }
            if (Util.get(instance, type + ".city") != null) {
                Address += " " + (String) Util.get(instance, type + ".city");
            }

            if (Util.get(instance, type + ".streetHouse") != null) {
                Address += " " + (String) Util.get(instance, type + ".streetHouse");
            }

            if (Util.get(instance, type + ".house") != null) {
                Address += " " + (String) Util.get(instance, type + ".house");
            }

            if (Util.get(instance, type + ".room") != null) {
                Address += " " + (String) Util.get(instance, type + ".room");
            }
        } else {
            if (Util.get(instance, type + "IdCard.FIO") != null) {
                Address += " ";
                if (Util.get(instance, type + "IdCardRegCountry.short") != null) {
                    Address += (String) Util.get(instance, type + "IdCardRegCountry.short");
                }
                if (Util.get(instance, type + "IdCard.region") != null) {
                    Address += " " + (String) Util.get(instance, type + "IdCard.region");
                }
                if (Util.get(instance, type + "IdCard.city") != null) {
                    Address += " " + (String) Util.get(instance, type + "IdCard.city");
                }

                if (Util.get(instance, type + "IdCard.streetHouse") != null) {
                    Address += " " + (String) Util.get(instance, type + "IdCard.streetHouse");
                }

                if (Util.get(instance, type + "IdCard.house") != null) {
                    Address += " " + (String) Util.get(instance, type + "IdCard.house");
                }

                if (Util.get(instance, type + "IdCard.room") != null) {
                    Address += " " + (String) Util.get(instance, type + "IdCard.room");
                }
            }
        }

        // For persons, the number, issue date and second number from the identity card are
        // appended after a comma.
        if (isPass) {
            if (Util.get(instance, type + "IdCard.number") != null) {
                Pass += " " + (String) Util.get(instance, type + "IdCard.number");
            }
            if (Util.get(instance, type + "IdCard.dateOfGrant") != null) {
                Pass += " " + sdf.format(Util.get(instance, type + "IdCard.dateOfGrant"));
            }
            if (Util.get(instance, type + "IdCard.numberRB") != null) {
                Pass += " " + (String) Util.get(instance, type + "IdCard.numberRB");
            }

            if (Pass.length() > 0) {
                Address += "," + Pass;
            }
        }
        // Padded to a multiple of w so the next block starts on a fresh row; with w = 39, a
        // 45-character address gets 33 spaces and reaches 78.
        if (Address.length() > 0) {
            int nn = w - (Address.length() % w);
            nn = nn % w;
            for (int j = 0; j < nn; j++) {
                Address = Address + " ";
            }
        }

        // The branch text starts with the branch identifier, an empty string when no case in
        // defineTaxPayerId matches, followed by the branch name and address.
        String taxPayerIdBranch = defineTaxPayerId(instance, type + "Branch");
        if (taxPayerIdBranch != null) {
            Branch += taxPayerIdBranch;
        }


        if (Util.get(instance, type + "Branch.name") != null) {
            Branch += " " + (String) Util.get(instance, type + "Branch.name");
        }
        if (Util.get(instance, type + "Branch.region") != null) {
            Branch += " " + (String) Util.get(instance, type + "Branch.region");
        }
        if (Util.get(instance, type + "Branch.city") != null) {
            Branch += " " + (String) Util.get(instance, type + "Branch.city");
        }
        if (Util.get(instance, type + "Branch.streetHouse") != null) {
            Branch += " " + (String) Util.get(instance, type + "Branch.streetHouse");
        }

        if (Util.get(instance, type + "Branch.house") != null) {
            Branch += " " + (String) Util.get(instance, type + "Branch.house");
        }

        if (Util.get(instance, type + "Branch.room") != null) {
            Branch += " " + (String) Util.get(instance, type + "Branch.room");
        }

        if (Branch.length() > 0) {
            int nn = w - (Branch.length() % w);
            nn = nn % w;
            for (int j = 0; j < nn; j++) {
                Branch = Branch + " ";
            }
        }

        // Only the carrier gathers driver names, each part preceded by a space.
        if (type.equals("carrier")) {
            Collection<Instance> driversCol = Util.getCollection(instance, "TDDriverDetails");
            if (driversCol != null) {
                for (Instance driver : driversCol) {
                    if (Util.get(driver, "surname") != null) {
                        drivers += " " + (String) Util.get(driver, "surname");
                    }
                    if (Util.get(driver, "name") != null) {
                        drivers += " " + (String) Util.get(driver, "name");
                    }
                    if (Util.get(driver, "middleName") != null) {
                        drivers += " " + (String) Util.get(driver, "middleName");
                    }
                }
            }
        }

        // Capacity test. The 28-character "Обособленное подразделение: " label counts for every
        // type but the carrier when there is a branch, and only the carrier counts its
        // drivers. For the sender the limit is 39 * 6 = 234 characters.
        if (Front.length() + Address.length() +
                (("carrier".equals(type) || Branch.length() == 0) ? 0 : "Обособленное подразделение: ".length())
                + ((("carrier".equals(type))) ? drivers.length() : 0)
                + Branch.length() > w * h) {

            // Worked example with the sender sizes: a 50-character front, a 78-character padded
            // address and a 117-character branch, plus the 28-character label, total 273, which is
            // over 234, so the back is used. Front plus address is 128, within 234, so the address
            // stays on the front and only the branch moves to the back.
            printBack = true;
            if (type.equals("sender")) {
                Back += "2 Отправитель/Экспортер";
            }
            if (type.equals("recipient")) {
                Back += "8 Получатель";
            }
            if (type.equals("carrier")) {
                Back += "50 Перевозчик";
            }
            if (type.equals("declarant")) {
                Back += "14 Декларант";
            }

            // The heading is padded to one full 94-character row.
            int nn = 94 - (Back.length() % 94);
            nn = nn % 94;
            for (int j = 0; j < nn; j++) {
                Back = Back + " ";
            }

            // The address moves to the back only when name and address alone exceed the box. Its
            // label mentions the document when identity card details were added.
            if (Front.length() + Address.length() > w * h) {
                if (isPass && Pass.length() > 0) {
                    Back += "Адрес, документ: " + Address.trim();
                } else {
                    Back += "Адрес: " + Address.trim();
                }
                nn = 94 - (Back.length() % 94);
                nn = nn % 94;
                for (int j = 0; j < nn; j++) {
                    Back = Back + " ";
                }
            } else {
                Front += Address;
            }

            if (Branch.length() > 0) {
                Back += "Обособленное подразделение: " + Branch.trim();
            }

        } else {
            // When everything fits, the drivers and the branch are appended to the front, and the
            // branch label is added here even for the carrier.
            Front += Address;
            if (drivers.length() > 0) Front+=drivers;
            if (Branch.length() > 0) {
                Front = Front + "Обособленное подразделение: " + Branch;
            }
        }

        // <type>Back is empty when nothing moved, and AllowBackText is set only when the back is
        // enabled.
        report.setAttribute(type + "Front", Front);
        report.setAttribute(type + "Back", Back);
        if (printBack) {
            report.setAttribute(type + "AllowBack", "true");
            report.setAttribute(type + "AllowBackText", allowBackText);
        } else {
            report.setAttribute(type + "AllowBack", "false");
        }
    }

    /**
     * Lists every TDCarrierDetails entry on its own line as ordinal "/" name, identifier and
     * address parts, then "/" and the drivers. The lines are joined with newlines and stored as
     * carrierFront, with the back always disabled.
     */
    protected void addCarrierInfo(Report report, Instance declaration, int w, int h) {
        StringBuilder commonBuilder = new StringBuilder();
        int sortIndex = 1;
        Collection<Instance> carrierList = Util.getCollection(declaration, "TDCarrierDetails");
        for (Instance carrier : carrierList) {
            StringBuilder carrierBuilder = new StringBuilder();
            StringBuilder addressBuilder = new StringBuilder();
            StringBuilder carrierIdCardBuilder = new StringBuilder();
            StringBuilder driversBuilder = new StringBuilder();

            // getting ordinal number
            String carrierOrdinalNumber = (String) Util.get(carrier, "carrierOrdinalNumber");
            // Entries without carrierOrdinalNumber are numbered from a counter that advances only
            // when it is used, so ordinals null, "5", null become "1", "5", "2".
            if (carrierOrdinalNumber == null) carrierOrdinalNumber = String.valueOf(sortIndex++);
            carrierBuilder.append(carrierOrdinalNumber).append("/");

            // getting carrier
            String taxPayerId = (String) Util.get(carrier, "carrier.code");
            // An empty or null carrier code falls back to the foreign unique number.
            if (taxPayerId == null || taxPayerId.equals("")) {
                taxPayerId = (String) Util.get(carrier, "carrierForeign.uniqueNumber");
            }
            // The name and the identifier are shown only together. Otherwise a FIO is shown, but
            // only when the card also has numberRB; with neither, the entry starts with the bare
            // ordinal.
            if (Util.get(carrier, "carrier.name") != null && taxPayerId != null) {
                carrierBuilder.append((Object) Util.get(carrier, "carrier.name")).append(", ");
                carrierBuilder.append(taxPayerId).append(", ");
            } else if (Util.get(carrier, "carrierIdCard.FIO") != null && Util.get(carrier, "carrierIdCard.numberRB") != null) {
                carrierBuilder.append((Object) Util.get(carrier, "carrierIdCard.FIO")).append(", ");
            }

            // Each address part ends with ", ", so the text before the "/" that opens the driver
            // list ends with a comma.
            if (Util.get(carrier, "carrierOrgRegCountryCode.alpha2") != null) {
                addressBuilder.append((Object) Util.get(carrier, "carrierOrgRegCountryCode.alpha2")).append(", ");
            }
            if (Util.get(carrier, "carrier.region") != null) {
                addressBuilder.append((Object) Util.get(carrier, "carrier.region")).append(", ");
            }
            if (Util.get(carrier, "carrier.district") != null) {
                addressBuilder.append((Object) Util.get(carrier, "carrier.district")).append(", ");
            }
            if (Util.get(carrier, "carrier.city") != null) {
                addressBuilder.append((Object) Util.get(carrier, "carrier.city")).append(", ");
            }
            if (Util.get(carrier, "carrier.streetHouse") != null) {
                addressBuilder.append((Object) Util.get(carrier, "carrier.streetHouse")).append(", ");
            }
            if (Util.get(carrier, "carrier.house") != null) {
                addressBuilder.append((Object) Util.get(carrier, "carrier.house")).append(", ");
            }
            if (Util.get(carrier, "carrier.room") != null) {
                addressBuilder.append((Object) Util.get(carrier, "carrier.room")).append(", ");
            }

            Collection<Instance> driverList = Util.getCollection(carrier, "TDDriverDetails");
            for (Instance driver : driverList) {
                if (Util.get(driver, "surname") != null) {
                    driversBuilder.append((Object) Util.get(driver, "surname")).append(" ");
                }
                if (Util.get(driver, "name") != null) {
                    driversBuilder.append((Object) Util.get(driver, "name")).append(" ");
                }
                if (Util.get(driver, "middleName") != null) {
                    driversBuilder.append((Object) Util.get(driver, "middleName")).append(" ");
                }
            }
            // Removes the space after the last driver name part.
            if (driversBuilder.length() > 1) {
                driversBuilder.deleteCharAt(driversBuilder.length() - 1);
            }

            carrierBuilder.append(carrierIdCardBuilder.toString());
            carrierBuilder.append(addressBuilder.toString());
            carrierBuilder.append("/").append(driversBuilder.toString());
            commonBuilder.append(carrierBuilder.toString()).append("\n");
        }

        // Drops the final newline; with no carriers, carrierFront is an empty string.
        if (commonBuilder.length() > 0)
        {
            commonBuilder.deleteCharAt(commonBuilder.length() - 1);
        }
        report.setAttribute("carrierFront", commonBuilder.toString());
        report.setAttribute("carrierAllowBack", "false");
    }

    /**
     * Organisation-only variant of subjectNamePrint, used for the consignment names. It applies
     * the same width test, marker and 94-character line splitting, but uses its own heading for
     * the declarant. A null or empty name writes nothing.
     */
    private void subjectNamePrint(Report report, String nameOrg, int width, String subjectType) {
        if (nameOrg == null) nameOrg = "";
        String tmp = "";
        if ("sender".equals(subjectType)) tmp = " 02. Отправитель/Экспортер.";
        if ("recipient".equals(subjectType)) tmp = " 08. Получатель.";
        if ("declarant".equals(subjectType)) tmp = " 14. Декларант.";
        if ("carrier".equals(subjectType)) tmp = " 50. Принципал (Перевозчик).";


        if (nameOrg.length() > 0 && nameOrg.length() > 0) {
            if (nameOrg.length() <= width) {
                report.setAttribute(subjectType + "NameFrontText", nameOrg);
                report.setAttribute(subjectType + "NameBackText", "");
                report.setAttribute(subjectType + "NamePrintBack", "false");
            } else {
                report.setAttribute(subjectType + "NameFrontText", "СМ.ОБОРОТ");
                tmp += " Наименование: " + nameOrg;
                if (tmp.length() > 94) {
                    if (tmp.length() > 188) {
                        tmp = tmp.substring(0, 94) + "\n" + tmp.substring(94, 188) + "\n" + tmp.substring(188, tmp.length());
                    } else {
                        tmp = tmp.substring(0, 94) + "\n" + tmp.substring(94, tmp.length());
                    }
                }
                report.setAttribute(subjectType + "NameBackText", tmp);
                report.setAttribute(subjectType + "NamePrintBack", "true");
            }
        }
    }

}
