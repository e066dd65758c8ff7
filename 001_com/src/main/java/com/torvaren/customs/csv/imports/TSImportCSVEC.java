/*
 * Imports a semicolon-separated CSV upload, decoded as Cp1251, into the declaration held by the
 * session form, and picks the import routine from the uploaded file's name. Waybill files delete
 * the declaration's individual waybills and rebuild them, one per row, keyed by the sequence
 * number in the first column. Ware files delete every ware, then add one ware per row to the
 * waybill named in the first column, with its description split into chunks and up to eleven
 * presented documents. process must run first because it sets the dec and parser fields the other
 * methods read, and each import routine sets ctx before any classifier lookup uses it. Country,
 * currency, unit and identity-document codes are resolved against date-filtered classifiers, and a
 * match is used only when exactly one instance comes back.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

/**
 * Activity entry point whose per-upload state lives in instance fields, so every call of process
 * overwrites dec and parser and the import routine overwrites ctx.
 */
public class TSImportCSVEC implements Activity {
    private final Logger log = Logger.getLogger(this.getClass());
    /**
     * Key under which the request Parameters carry the uploaded FileItem.
     */
    private static final String FILE_NAME = "fileName";
    /**
     * Target declaration taken from the session form; every imported waybill, ware, description
     * and document is linked into its collections.
     */
    private Instance dec;
    /**
     * Created in process over the upload reader; both import routines read rows from it until
     * readNext returns null.
     */
    private CSVParser parser;
    /**
     * Set at the start of each import routine; the classifier lookups need it to get types from
     * the type factory.
     */
    private Context ctx;
    /**
     * Maps ware-row column index to form parameter name. updateWare walks it from index 6 and
     * skips 10 to 14, so only indices 6 to 9 and 15 to 17 ever become parameter keys;
     * nomenclature.code at index 2 is set separately, and no "unnecessary" entry is ever put.
     */
    private String[] allFieldsTSware = new String[]{"unnecessary",
            "unnecessary",
            "nomenclature.code",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unitAdd.short",
            "unitAdd.code",
            "unitAmount",
            "grossWeight",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "invoiceCost",
            "currencyCode.alpha3",
            "customCost"
    };

    public void process(Context ctx, ActionMapping mapping,
                        HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        // The parent context's session form "_form" supplies the declaration instance that
        // receives the import.
        Form form = (Form) ctx.getParent().getSessionObject("_form");
        this.dec = form.getInstance();
        FileItem item = (FileItem) param.get(FILE_NAME);
        // The stream is decoded as Cp1251; the finally block below closes this reader on every
        // path, including names that match no prefix and exceptions thrown during import.
        InputStreamReader reader = new InputStreamReader(item.getInputStream(), "Cp1251");
        try {
        // Fields are separated by semicolons; the parser is stored in a field because the import
        // routines read from it directly.
        parser = new CSVParser(reader, ';');
        // Upper-casing makes the prefix match case-insensitive, e.g. "tsware_01.csv" becomes
        // "TSWARE_01.CSV" and goes to processWare. A name matching none of the three prefixes
        // imports nothing.
        String name = item.getName().toUpperCase();
        if (name.startsWith("TSWAYBILL")) {
            // TSWAYBILL and ECWAYBILL files share one routine; updateWaybill picks the recipient
            // layout from the waybill's type, not from the file name.
            processIndividualWaybills(ctx, mapping, request, response, param);
        } else if (name.startsWith("TSWARE")) {
            processWare(ctx, mapping, request, response, param);
        } else if (name.startsWith("ECWAYBILL")) {
            processIndividualWaybills(ctx, mapping, request, response, param);
        }
        } finally {
            reader.close();
        }
    }

    /**
     * Deletes each instance, then empties the collection so the owner keeps no reference to
     * deleted entries. Clearing after the loop, rather than removing inside it, avoids changing
     * the collection while it is being iterated.
     */
    private void clear(Collection<Instance> in) {
        for (Instance iWare : in) {
            iWare.delete();
        }
        in.clear();
    }

    private void processIndividualWaybills(Context ctx, ActionMapping mapping,
                                           HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        // ctx must be set before updateWaybill, which calls the country, currency and
        // identity-document lookups that read it.
        this.ctx = ctx;
        String[] line = null;
        // Running sort index: it starts at 1 and grows by one per imported row, independent of the
        // number in the first column.
        short i = 1;
        Instance individualWaybill;
        // Existing waybills are deleted first, so the file replaces the declaration's waybills
        // instead of adding to them.
        Collection<Instance> iIndividualWaybillCollection = Util.getCollection(dec, "individualWaybill");
        if (iIndividualWaybillCollection.size() != 0) {
            clear(iIndividualWaybillCollection);
        }
        while ((line = parser.readNext()) != null) {
            if (line.length == 0)//пустая строка
            {
                continue;
            }
            //обрезаем пробелы
            for (int j = 0; j < line.length; j++) {
                // Every cell is trimmed, so later equals("") checks treat blank-only cells as
                // empty.
                line[j] = line[j].trim();
            }
            //проверка заполненности первого (номер по порядку)
            Short index = (Short) Format.b(Short.class, line[0]);
            if (null != index) {
                // The number is 1-based; it either selects an existing waybill or creates waybills
                // up to that position, e.g. number 3 on an empty declaration creates three and
                // fills the third.
                individualWaybill = defineIndividualWaybill(index.shortValue());
                updateWaybill(individualWaybill, line, i++, 1);
            }
        }
    }


    /*
    * Заполнение полей TN
    * */
    private void updateWaybill(Instance individualWaybill,
                               String[] values, short sortInd, int start) {
        // Layout: columns 1-4 document number, document date, registration number, waybill date;
        // 5-15 sender; 16-17 sender contact; 18-28 recipient; 29-30 recipient contact; 31 customs
        // cost; 32 gross weight; 33-34 optional invoice cost and currency. Columns up to 32 are
        // read without length checks, so a row that passes this check needs at least 33 columns.
        if (values.length < 2)// запись не содержит ни одного атрибута
            return;

        Parameters param = new Parameters();
        param.put("transportDocumentNumber", values[1].toUpperCase());
        param.put("transportDocumentDate", values[2].toUpperCase());
        param.put("regNum", values[3].toUpperCase());
        param.put("individualWaybillDate", values[4].toUpperCase());
        //------- Sender -------
        putSubject(param, "sender", values);
        // Ordinary waybills get the recipient block from columns 18-28. ECDTEC waybills instead
        // fill recipientIdCard from the same columns in putSubjectECDTEC, so only one of the two
        // recipient forms is ever set.
        if (!Util.instanceOf(individualWaybill, "ECDTECIndividualWaybill")) {
            //------- Recipient -------
            putSubject(param, "recipient", values);
        }
        //------- Сведения о физ лице, удостоверение личности ------
        if (Util.instanceOf(individualWaybill, "ECDTECIndividualWaybill")) {
            putSubjectECDTEC(param, "recipientIdCard", values);
        }

        // A sender contact is added only when both its code (16) and its value (17) are non-empty.
        // The display name comes from getContactNameByCode, and sortIndex is fixed at 1.
        if (!values[16].equals("") && !values[17].equals("")) {
            Type type = Util.getAttributeType(individualWaybill.getType(), "ECWaybillContactListSender");
            Collection col = (Collection) Util.get(individualWaybill, "ECWaybillContactListSender");
            Instance ins = type.newInstance();
            Util.set(ins, values[16].toUpperCase(), "code");
            Util.set(ins, values[17].toUpperCase(), "contact");
            Util.set(ins, getContactNameByCode(values[16].toUpperCase()), "name");
            Util.set(ins, (short) 1, "sortIndex");
            col.add(ins);
            ins.store();
        }
        // Same as the sender contact, using the recipient's code and value columns 29 and 30.
        if (!values[29].equals("") && !values[30].equals("")) {
            Type type = Util.getAttributeType(individualWaybill.getType(), "ECWaybillContactListRecipient");
            Collection col = (Collection) Util.get(individualWaybill, "ECWaybillContactListRecipient");
            Instance ins = type.newInstance();
            Util.set(ins, values[29].toUpperCase(), "code");
            Util.set(ins, values[30].toUpperCase(), "contact");
            Util.set(ins, getContactNameByCode(values[29].toUpperCase()), "name");
            Util.set(ins, (short) 1, "sortIndex");
            col.add(ins);
            ins.store();
        }

        //--------- CustomCost (ТаможСтоимостьТСм)-------------------
        param.put("customCost", values[31].replaceAll(",", ".")
                .replaceAll("[^0-9\\.]", ""));

        //--------- GrossWeight (ВесГалаТСк)-------------------------
        param.put("grossWeight", values[32].replaceAll(",", ".")
                .replaceAll("[^0-9\\.]", ""));

        //------ InvoiceCost (СтоимостьПоТПСм), и CurrencyCode (ВалютаКод)------
        if (values.length > 33) {
            // Numbers are cleaned as customCost and grossWeight are above: commas become dots,
            // then every char other than a digit or dot is dropped, e.g. "1 234,50" gives
            // "1234.50".
            param.put("invoiceCost", values[33].replaceAll(",", ".")
                    .replaceAll("[^0-9\\.]", ""));
            if (values.length > 34) {
            // The alpha3 text is stored as given. currencyCode.code is added only when the
            // classifier finds exactly one current currency, so an unknown code leaves it unset.
            param.put("currencyCode.alpha3", values[34]);
            if (getCurrencyCodeByAlpha3(ctx,values[34]) != null) {
                param.put("currencyCode.code", getCurrencyCodeByAlpha3(ctx,values[34]));
            }
            }
        }

        // The collected parameters are applied in one form update. setET then writes
        // recipientIdCard attributes directly on the instance, and sortIndex is set just before
        // store persists the waybill.
        Form f = new Form(individualWaybill.getType(), individualWaybill);
        f.update(param);
        setET(individualWaybill, values);
        Util.set(individualWaybill, new Short(sortInd), "sortIndex");
        individualWaybill.store();
    }

    private void putSubject(Parameters param, String subject, String[] values) {
        // Column offset: the sender reads columns 5-15 and the recipient 18-28, e.g. the recipient
        // name comes from 7+13 = 20.
        int x = 0;
        if (subject.equals("recipient"))
            x = 13;
        Instance country = getCountryByAlpha2(ctx, values[5 + x].toUpperCase());
        // The person-versus-organisation choice below is made only for the two PTD declaration
        // types.
        boolean isPTD = Util.instanceOf(this.dec, "ECPTDDeclaration") || Util.instanceOf(this.dec, "KECPTDDeclaration");
        String typeSubject;
        // On a PTD declaration with a non-empty document-number column (8+x), the subject is a
        // person: fields go under subject+"IdCard", e.g. "senderIdCard.FIO". Every other case
        // fills the organisation fields under the bare subject name.
        if (values[8 + x] != null && !values[8 + x].equals("") && isPTD) {
            typeSubject = subject + "IdCard";
            param.put(typeSubject + ".FIO", values[7 + x].toUpperCase());
            param.put(typeSubject + "RegCountry.alpha2", values[5 + x].toUpperCase());
            param.put(typeSubject + ".number", values[8 + x].toUpperCase());
            param.put(typeSubject + ".dateOfGrant", values[9 + x].toUpperCase());
            param.put(typeSubject + ".numberRB", values[10 + x].toUpperCase());
            // The country code and short name are added only when the alpha2 lookup finds exactly
            // one country; the alpha2 from the file is stored either way.
            if (country != null) {
                param.put(typeSubject + "RegCountry.code", Util.get(country, "code"));
                param.put(typeSubject + "RegCountry.short", Util.get(country, "short"));
            }
        } else {
            typeSubject = subject;
            param.put(typeSubject + ".name", values[7 + x].toUpperCase());
            // The organisation code from column 6+x is set only when column 8+x is empty, so a
            // non-PTD row with a document number gets no code.
            if ("".equals(values[8 + x])) {
                param.put(typeSubject + ".code", values[6 + x].toUpperCase());
            }
            param.put(typeSubject + "OrgRegCountryCode.alpha2", values[5 + x].toUpperCase());
            if (country != null) {
                param.put(typeSubject + "OrgRegCountryCode.code", Util.get(country, "code"));
                param.put(typeSubject + "OrgRegCountryCode.short", Util.get(country, "short"));
            }
        }
        // The address columns 11-15 (+x) go under whichever prefix was chosen, e.g.
        // "recipient.city" or "recipientIdCard.city".
        param.put(typeSubject + ".region", values[11 + x].toUpperCase());
        param.put(typeSubject + ".city", values[12 + x].toUpperCase());
        param.put(typeSubject + ".streetHouse", values[13 + x].toUpperCase());
        param.put(typeSubject + ".house", values[14 + x].toUpperCase());
        param.put(typeSubject + ".room", values[15 + x].toUpperCase());
    }

    private void putSubjectECDTEC(Parameters param, String subject, String[] values) {
        // Fixed recipient offset: columns 18-28, plus a second country in column 30, all under the
        // recipientIdCard prefix.
        int x = 13;
        String typeSubject = "recipientIdCard";
        param.put(typeSubject + ".FIO", values[7 + x].toUpperCase());
        param.put(typeSubject + ".number", values[8 + x].toUpperCase());
        param.put(typeSubject + ".dateOfGrant", values[9 + x].toUpperCase());
        param.put(typeSubject + ".numberRB", values[10 + x].toUpperCase());
        // Here all three country fields, alpha2 included, come from the classifier row. A country
        // not found in the classifier therefore leaves no country parameters at all.
        Instance country = getCountryByAlpha2(ctx, values[5 + x].toUpperCase());
        if (country != null) {
            param.put("recipientIdCardRegCountry.alpha2", Util.get(country, "alpha2"));
            param.put("recipientIdCardRegCountry.code", Util.get(country, "code"));
            param.put("recipientIdCardRegCountry.short", Util.get(country, "short"));
        }
        Instance country2 = getCountryByAlpha2(ctx, values[17 + x].toUpperCase());
        String lenCounty = values[17 + x].toUpperCase();
        // The second country from column 30 is used only when it is exactly two characters long
        // and the lookup finds a single match.
        if (country2 != null && lenCounty.length()==2) {
            param.put("recipientIdCardRegCountry2.alpha2", Util.get(country2, "alpha2"));
            param.put("recipientIdCardRegCountry2.code", Util.get(country2, "code"));
            param.put("recipientIdCardRegCountry2.short", Util.get(country2, "short"));
        }

        param.put(typeSubject + ".region", values[11 + x].toUpperCase());
        param.put(typeSubject + ".city", values[12 + x].toUpperCase());
        param.put(typeSubject + ".streetHouse", values[13 + x].toUpperCase());
        param.put(typeSubject + ".house", values[14 + x].toUpperCase());
        param.put(typeSubject + ".room", values[15 + x].toUpperCase());
    }

    /**
     * Query by example: a template carries the alpha2 and the current date as both onDate and
     * offDate and is filtered with "OnOff". Exactly one hit returns that country; zero or several
     * return null.
     */
    private Instance getCountryByAlpha2(Context ctx, String alpha2) {
        //check alpha2 in CountryTSClassifier
        Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
        Instance ex = type.newInstance();
        Util.set(ex, alpha2, "alpha2");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col =
                ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
        if (col.size() == 1) {
            return col.iterator().next();
        }
        return null;
    }

    /**
     * Same query-by-example lookup as getCountryByAlpha2, on the currency classifier. It returns
     * the matched row's code, or null unless exactly one row matches.
     */
    private String getCurrencyCodeByAlpha3(Context ctx, String alpha3) {
        //check alpha3 in CurrencyClassifier
        Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
        Instance currency = type.newInstance();
        Util.set(currency, alpha3, "alpha3");
        Util.set(currency, Util.getCurrentDate(), "onDate");
        Util.set(currency, Util.getCurrentDate(), "offDate");
        Collection<Instance> col =
                ((PredictableType) type).filterByExample("OnOff", currency).getInstances();
        if (col.size() == 1) {
            Instance in = col.iterator().next();
            return (String) Util.get(in, "code");
        }
        return null;
    }

    /**
     * Maps a two-letter contact code to its display name; the match is case-sensitive, so callers
     * upper-case the code first. Any other code yields an empty string.
     */
    private String getContactNameByCode(String code) {
        if (code.equals("AO"))
            return "URL";
        else if (code.equals("EM"))
            return "ЭЛЕКТРОННАЯ ПОЧТА";
        else if (code.equals("FX"))
            return "ТЕЛЕФАКС";
        else if (code.equals("TE"))
            return "ТЕЛЕФОН";
        else if (code.equals("TG"))
            return "ТЕЛЕГРАФ";
        else if (code.equals("TL"))
            return "ТЕЛЕКС";
        else
            return "";
    }


    /*
    * Обработка TSWare
    * */

    private void processWare(Context ctx, ActionMapping mapping,
                             HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        String[] line = null;
        // ctx must be set before updateWare, which uses it for the currency lookup and, through
        // the unit lookup, for the unit classifier.
        this.ctx = ctx;
        Instance individualWaybill;
        // Every ware is deleted from the declaration, and below from each waybill, before import,
        // so the file replaces all existing wares.
        Collection<Instance> wareCollection = Util.getCollection(dec, "wares");
        if (wareCollection.size() != 0) {
            clear(wareCollection);
        }
        Collection<Instance> iIndividualWaybillCollection = Util.getCollection(dec, "individualWaybill");
        if (iIndividualWaybillCollection.size() != 0) {
            for (Instance iWaybill : iIndividualWaybillCollection) {
                Collection<Instance> iWaybillWareCollection = Util.getCollection(iWaybill, "wares");
                if (iWaybillWareCollection.size() != 0) {
                    clear(iWaybillWareCollection);
                }
            }
        }
        while ((line = parser.readNext()) != null) {
            if (line.length == 0)//пустая строка
            {
                continue;
            }
            //обрезаем пробелы
            for (int j = 0; j < line.length; j++) {
                line[j] = line[j].trim();
            }
            //проверка заполненности первого (номер по порядку)
            Short waybillIndex = (Short) Format.b(Short.class, line[0]);
            if (null != waybillIndex) {
                //определяем waybill
                individualWaybill = defineIndividualWaybill(waybillIndex.shortValue());
                // The new ware's index is the waybill's current ware count plus one, so wares are
                // numbered per waybill in row order, e.g. a waybill holding two wares gets index
                // 3.
                Short wareIndex = (short) (Util.getCollectionSize(individualWaybill, "wares") + 1);
                Instance ware = defineInstance(wareIndex.shortValue(), individualWaybill, "wares");
                // Columns before 6 (the waybill number and columns 2-5) are handled explicitly in
                // updateWare, so the name-driven loop starts at 6.
                updateWare(ware, allFieldsTSware, line, wareIndex, 6, individualWaybill);
            }
        }
    }

    /**
     * Функция определяет, существует ли указанная в колоноке 1 ТН.
     * Если ТН существует, то функция вернет соответствующий объект ТН,
     * в противном случае, процедура создаст новый экземпляр класса ТН
     * с порядковым номера добавления и начиная от последнего добавленного,
     * вплоть до того, который был указан.
     * *
     */
    private Instance defineIndividualWaybill(int ind) {
        // Example: with 2 waybills, ind 5 creates and stores three new ones and returns the last,
        // which sits at position 5; ind 2 returns the second existing one. ind is 1-based and must
        // be at least 1 for the list lookup.
        Type type = Util.getAttributeType(this.dec.getType(), "individualWaybill");
        Collection individualWaybill = (Collection) Util.get(this.dec, "individualWaybill");
        int size = individualWaybill.size();
        if (ind > size) {
            Instance waybill = null;
            for (int i = 0; i < (ind - size); i++) {
                waybill = type.newInstance();
                individualWaybill.add(waybill);
                waybill.store();
            }
            return waybill;
        } else {
            List<Instance> list = new ArrayList<Instance>();
            // The collection is copied into a list to reach it by position, so "position" follows
            // the collection's iteration order.
            list.addAll(individualWaybill);
            return list.get(ind - 1);
        }
    }

    /**
     * Функция создает новый экземпляр записи и добавляет его в коллекцию,
     * указанную во втором и третьем параметрах. Товары дополнительно
     * добавляются в декларацию, документы и описания товара - в ТН
     * (описания товара также в декларацию).
     * <param name="ind">Порядковый номер добавления (не используется)</param>
     * <param name="in">Экземпляр типа записи</param>
     * <param name="name">Имя поля типа записи</param>
     * <returns>Экземпляр записи</returns>
     */
    private Instance defineInstance(int ind, Instance in, String name) {
        Type type = Util.getAttributeType(in.getType(), name);
        Collection col = (Collection) Util.get(in, name);
        // For wares this reads the owning waybill. It is needed only for documents and
        // descriptions, which are also linked into that waybill.
        Instance iIndividualWaybill = (Instance) Util.get(in, "individualWaybill");
        Instance ins = type.newInstance();
        col.add(ins);
        // A ware is linked both into its waybill (col) and into the declaration's wares, which is
        // why processWare clears both places.
        if (name.equals("wares")) {
            Collection colWareFromDecl = Util.getCollection(this.dec, "wares");
            colWareFromDecl.add(ins);
        }
        // A presented document goes into the ware's collection and into its waybill's
        // ECPresentedDocument.
        if (name.equals("ECPresentedDocument")) {
            Collection colDocFromWaybill = Util.getCollection(iIndividualWaybill, "ECPresentedDocument");
            colDocFromWaybill.add(ins);
        }
        // A description goes into the ware, its waybill and the declaration, three collections in
        // all.
        if (name.equals("ECWareDescription")) {
            Collection colWareDescrFromWaybill = (Collection) Util.get(iIndividualWaybill, "ECWareDescription");
            Collection colWareDescrFromDecl = (Collection) Util.get(this.dec, "ECWareDescription");
            colWareDescrFromWaybill.add(ins);
            colWareDescrFromDecl.add(ins);
        }
        // The new record is stored after it is linked; field values are set afterwards by the
        // caller.
        ins.store();
        return ins;
    }

    /**
     * Заполнение полей TS
     **/
    private void updateWare(Instance ware,
                            String[] names, String[] values, short sortInd, int start, Instance individualWaybill) {
        // Ware row layout: 2 nomenclature code, 3 description, 4-5 trade mark and production
        // place, 6-9 unit and amounts, 10 net weight, 11-14 first document, 15-17 invoice cost,
        // currency and customs cost, then four columns per further document. Columns up to 16 are
        // read without length checks, so a row needs at least 17 columns.
        if (values.length < 2)// запись не содержит ни одного атрибута
            return;

        Parameters param = new Parameters();
        param.put("nomenclature.code", values[2].toUpperCase());
        //--------------- DT --------------------------------------------------------
        if (Util.instanceOf(this.dec, "ECDTDeclaration")) {
            param.put("tradeMark", values[4].toUpperCase());
            param.put("productionPlace", values[5].toUpperCase());
            param.put("netWeight", values[10].replaceAll(",", ".")
                    .replaceAll("[^0-9\\.]", ""));
        }

        //--------------- описания товара
        ArrayList<String> wareDescr = new ArrayList<String>();
        // The description is cut into 250-character chunks, at most four. Example: 600 chars give
        // 250, 250 and 100; 1200 chars give four chunks of 250, and the text past 1000 is dropped.
        if (values[3].length() <= 250) {
            wareDescr.add(values[3]);
        } else if (values[3].length() <= 500) {
            wareDescr.add(values[3].substring(0, 250));
            wareDescr.add(values[3].substring(250, values[3].length()));
        } else if (values[3].length() <= 750) {
            wareDescr.add(values[3].substring(0, 250));
            wareDescr.add(values[3].substring(250, 500));
            wareDescr.add(values[3].substring(500, values[3].length()));
        } else {
            wareDescr.add(values[3].substring(0, 250));
            wareDescr.add(values[3].substring(250, 500));
            wareDescr.add(values[3].substring(500, 750));
            if (values[3].length() > 1000) {
                wareDescr.add(values[3].substring(750, 1000));
            } else {
                wareDescr.add(values[3].substring(750, values[3].length()));
            }
        }
        int ind = 1;
        short s1 = 1;
        // Each chunk becomes its own description record linked to the ware, its waybill and the
        // declaration, with sortIndex 1, 2, ... in chunk order.
        for (String descr : wareDescr) {
            Instance wareDescription = defineInstance(ind++, ware, "ECWareDescription");
            Util.set(wareDescription, descr.toUpperCase(), "description");
            short s = s1;
            s1 = (short) (s + 1);
            Util.set(wareDescription, s, "sortIndex");
        }
        //---------------------------------------------------------------------------
        for (int i = start; ((i < values.length) && (i < names.length)); i++) {
            // Columns 10-14 are skipped because they carry net weight and the first document,
            // which are handled separately.
            if (i > 9 && i < 15) {
                continue;
            } else if ((ware.getType().getAttribute(names[i]) != null) &&
                    (ware.getType().getAttribute(names[i]).getValueClass() != null) &&
                    (ware.getType().getAttribute(names[i]).getValueClass().getName().equals("java.lang.Double"))) {
                // Double-typed attributes get commas turned into dots and every other non-digit
                // removed. The cleaned text is written back into values, so later reads of that
                // column see the cleaned form.
                values[i] = values[i].replaceAll(",", ".")
                        .replaceAll("[^0-9\\.]", "");
            }
            param.put(names[i], values[i].toUpperCase());
        }
        // currencyCode.code is added only when column 16 matches exactly one current currency; the
        // loop has already put the raw alpha3.
        if (getCurrencyCodeByAlpha3(ctx, values[16]) != null) {
            param.put("currencyCode.code", getCurrencyCodeByAlpha3(ctx, values[16]));
        }
        //-----------------документы о соответствии-------------------------------
        //установка данных в первый документ
        if (!values[11].equals("") || !values[12].equals("") || !values[13].equals("") || !values[14].equals("")) {
            Instance presentedDoc = defineInstance(1, ware, "ECPresentedDocument");
            Parameters paramDoc = new Parameters();
            paramDoc.put("PrDocumentModeCode.code", values[11]);
            // With mode code "10046", the second column of the group goes to detailsResourceId
            // instead of prDocumentNumber; every later document group applies the same rule.
            if (values[11].equals("10046")) {
                paramDoc.put("detailsResourceId", values[12]);
            } else {
                paramDoc.put("prDocumentNumber", values[12]);
            }
            paramDoc.put("prDocumentDate", values[13]);
            paramDoc.put("providingIndicationMark", values[14]);
            paramDoc.put("sortIndex", "1");
            new Form(presentedDoc.getType(), presentedDoc).update(paramDoc);
        }
        //установка данных во второй документ
        if (values.length >= 22) {
            // Document n (2 to 11) uses columns 18+4(n-2) to 21+4(n-2), and its length check makes
            // sure all four columns exist, e.g. the fifth uses 30-33 and needs 34 columns.
            // sortIndex is the document's fixed slot number, so a skipped blank group leaves a
            // gap.
            if (!values[18].equals("") || !values[19].equals("") || !values[20].equals("") || !values[21].equals("")) {
                Instance presentedDoc = defineInstance(1, ware, "ECPresentedDocument");
                Parameters paramDoc = new Parameters();
                paramDoc.put("PrDocumentModeCode.code", values[18]);
                if (values[18].equals("10046")) {
                    paramDoc.put("detailsResourceId", values[19]);
                } else {
                    paramDoc.put("prDocumentNumber", values[19]);
                }
                paramDoc.put("prDocumentDate", values[20]);
                paramDoc.put("providingIndicationMark", values[21]);
                paramDoc.put("sortIndex", "2");
                new Form(presentedDoc.getType(), presentedDoc).update(paramDoc);
            }
        }
        //установка данных в третий документ
        if (values.length >= 26) {
            if (!values[22].equals("") || !values[23].equals("") || !values[24].equals("") || !values[25].equals("")) {
                Instance presentedDoc = defineInstance(1, ware, "ECPresentedDocument");
                Parameters paramDoc = new Parameters();
                paramDoc.put("PrDocumentModeCode.code", values[22]);
                if (values[22].equals("10046")) {
                    paramDoc.put("detailsResourceId", values[23]);
                } else {
                    paramDoc.put("prDocumentNumber", values[23]);
                }
                paramDoc.put("prDocumentDate", values[24]);
                paramDoc.put("providingIndicationMark", values[25]);
                paramDoc.put("sortIndex", "3");
                new Form(presentedDoc.getType(), presentedDoc).update(paramDoc);
            }
        }
        //установка данных в четвертый документ
        if (values.length >= 30) {
            if (!values[26].equals("") || !values[27].equals("") || !values[28].equals("") || !values[29].equals("")) {
                Instance presentedDoc = defineInstance(1, ware, "ECPresentedDocument");
                Parameters paramDoc = new Parameters();
                paramDoc.put("PrDocumentModeCode.code", values[26]);
                if (values[26].equals("10046")) {
                    paramDoc.put("detailsResourceId", values[27]);
                } else {
                    paramDoc.put("prDocumentNumber", values[27]);
                }
                paramDoc.put("prDocumentDate", values[28]);
                paramDoc.put("providingIndicationMark", values[29]);
                paramDoc.put("sortIndex", "4");
                new Form(presentedDoc.getType(), presentedDoc).update(paramDoc);
            }
        }
        //установка данных в пятый документ
        if (values.length >= 34) {
            if (!values[30].equals("") || !values[31].equals("") || !values[32].equals("") || !values[33].equals("")) {
                Instance presentedDoc = defineInstance(1, ware, "ECPresentedDocument");
                Parameters paramDoc = new Parameters();
                paramDoc.put("PrDocumentModeCode.code", values[30]);
                if (values[30].equals("10046")) {
                    paramDoc.put("detailsResourceId", values[31]);
                } else {
                    paramDoc.put("prDocumentNumber", values[31]);
                }
                paramDoc.put("prDocumentDate", values[32]);
                paramDoc.put("providingIndicationMark", values[33]);
                paramDoc.put("sortIndex", "5");
                new Form(presentedDoc.getType(), presentedDoc).update(paramDoc);
            }
        }
        //установка данных в шестой документ
        if (values.length >= 38) {
            if (!values[34].equals("") || !values[35].equals("") || !values[36].equals("") || !values[37].equals("")) {
                Instance presentedDoc = defineInstance(1, ware, "ECPresentedDocument");
                Parameters paramDoc = new Parameters();
                paramDoc.put("PrDocumentModeCode.code", values[34]);
                if (values[34].equals("10046")) {
                    paramDoc.put("detailsResourceId", values[35]);
                } else {
                    paramDoc.put("prDocumentNumber", values[35]);
                }
                paramDoc.put("prDocumentDate", values[36]);
                paramDoc.put("providingIndicationMark", values[37]);
                paramDoc.put("sortIndex", "6");
                new Form(presentedDoc.getType(), presentedDoc).update(paramDoc);
            }
        }
        //установка данных в седьмой документ
        if (values.length >= 42) {
            if (!values[38].equals("") || !values[39].equals("") || !values[40].equals("") || !values[41].equals("")) {
                Instance presentedDoc = defineInstance(1, ware, "ECPresentedDocument");
                Parameters paramDoc = new Parameters();
                paramDoc.put("PrDocumentModeCode.code", values[38]);
                if (values[38].equals("10046")) {
                    paramDoc.put("detailsResourceId", values[39]);
                } else {
                    paramDoc.put("prDocumentNumber", values[39]);
                }
                paramDoc.put("prDocumentDate", values[40]);
                paramDoc.put("providingIndicationMark", values[41]);
                paramDoc.put("sortIndex", "7");
                new Form(presentedDoc.getType(), presentedDoc).update(paramDoc);
            }
        }
        //установка данных в восьмой документ
        if (values.length >= 46) {
            if (!values[42].equals("") || !values[43].equals("") || !values[44].equals("") || !values[45].equals("")) {
                Instance presentedDoc = defineInstance(1, ware, "ECPresentedDocument");
                Parameters paramDoc = new Parameters();
                paramDoc.put("PrDocumentModeCode.code", values[42]);
                if (values[42].equals("10046")) {
                    paramDoc.put("detailsResourceId", values[43]);
                } else {
                    paramDoc.put("prDocumentNumber", values[43]);
                }
                paramDoc.put("prDocumentDate", values[44]);
                paramDoc.put("providingIndicationMark", values[45]);
                paramDoc.put("sortIndex", "8");
                new Form(presentedDoc.getType(), presentedDoc).update(paramDoc);
            }
        }
        //установка данных в девятый документ
        if (values.length >= 50) {
            if (!values[46].equals("") || !values[47].equals("") || !values[48].equals("") || !values[49].equals("")) {
                Instance presentedDoc = defineInstance(1, ware, "ECPresentedDocument");
                Parameters paramDoc = new Parameters();
                paramDoc.put("PrDocumentModeCode.code", values[46]);
                if (values[46].equals("10046")) {
                    paramDoc.put("detailsResourceId", values[47]);
                } else {
                    paramDoc.put("prDocumentNumber", values[47]);
                }
                paramDoc.put("prDocumentDate", values[48]);
                paramDoc.put("providingIndicationMark", values[49]);
                paramDoc.put("sortIndex", "9");
                new Form(presentedDoc.getType(), presentedDoc).update(paramDoc);
            }
        }
        //установка данных в десятый документ
        if (values.length >= 54) {
            if (!values[50].equals("") || !values[51].equals("") || !values[52].equals("") || !values[53].equals("")) {
                Instance presentedDoc = defineInstance(1, ware, "ECPresentedDocument");
                Parameters paramDoc = new Parameters();
                paramDoc.put("PrDocumentModeCode.code", values[50]);
                if (values[50].equals("10046")) {
                    paramDoc.put("detailsResourceId", values[51]);
                } else {
                    paramDoc.put("prDocumentNumber", values[51]);
                }
                paramDoc.put("prDocumentDate", values[52]);
                paramDoc.put("providingIndicationMark", values[53]);
                paramDoc.put("sortIndex", "10");
                new Form(presentedDoc.getType(), presentedDoc).update(paramDoc);
            }
        }
        //установка данных в одиннадцатый документ
        if (values.length >= 58) {
            if (!values[54].equals("") || !values[55].equals("") || !values[56].equals("") || !values[57].equals("")) {
                Instance presentedDoc = defineInstance(1, ware, "ECPresentedDocument");
                Parameters paramDoc = new Parameters();
                paramDoc.put("PrDocumentModeCode.code", values[54]);
                if (values[54].equals("10046")) {
                    paramDoc.put("detailsResourceId", values[55]);
                } else {
                    paramDoc.put("prDocumentNumber", values[55]);
                }
                paramDoc.put("prDocumentDate", values[56]);
                paramDoc.put("providingIndicationMark", values[57]);
                paramDoc.put("sortIndex", "11");
                new Form(presentedDoc.getType(), presentedDoc).update(paramDoc);
            }
        }
        //=================================================
        //код единицы измерения по краткому наименованию, если код не указан
        if (values[7].equals("") && !values[6].equals(""))
            param.put("unitAdd.code", getUnitAddCodeByShort(values[6].toUpperCase()));
        //=================================================
        Form f = new Form(ware.getType(), ware);
        // All collected ware parameters are applied together, and the unit-code fallback is put
        // after the column loop wrote column 7. wareIndex is set after the update, and store
        // persists the ware.
        f.update(param);
        Util.set(ware, new Short(sortInd), "wareIndex");
        ware.store();
    }

    /**
     * Looks up a unit by its short name with the "OnOffEquals" filter on the current date. It
     * returns the code when exactly one unit matches and an empty string otherwise, so an unknown
     * unit still puts an empty unitAdd.code.
     */
    private String getUnitAddCodeByShort(String shortName) {
        //check short name in UnitClassifier
        Type type = ctx.getTypeFactory().getType("UnitClassifier");
        Instance unitAdd = type.newInstance();
        Util.set(unitAdd, shortName, "short");
        Util.set(unitAdd, Util.getCurrentDate(), "onDate");
        Util.set(unitAdd, Util.getCurrentDate(), "offDate");
        Collection<Instance> col =
                ((PredictableType) type).filterByExample("OnOffEquals", unitAdd).getInstances();
        if (col.size() == 1) {
            Instance in = col.iterator().next();
            return (String) Util.get(in, "code");
        }
        return "";
    }

    public void setET(Instance waybill, String[] values) {
        // Only the ECDTEC and ECDT waybill types are handled; every other type is left untouched.
        if (Util.instanceOf(waybill, "ECDTECIndividualWaybill") ||
                Util.instanceOf(waybill, "ECDTIndividualWaybill")) {
            // The document number (column 21) controls whether the number and the date of grant
            // (column 22, converted with Util.getDate) are written. The kind lookup from column 19
            // also needs the numberRB column 23 to be non-empty.
            if (!values[21].toUpperCase().equals("")) {
                if (!values[23].toUpperCase().equals("")) {
                    Instance identityCard = getIdentityDocKindCode(ctx, values[19].toUpperCase());
                    if (identityCard != null) {
                        Util.set(waybill, Util.get(identityCard, "code"), "recipientIdentityCard.code");
                        Util.set(waybill, Util.get(identityCard, "name"), "recipientIdentityCard.name");
                    }
                }
                Util.set(waybill, values[21], "recipientIdCard.number");
                Util.set(waybill, Util.getDate(values[22]), "recipientIdCard.dateOfGrant");
            }
            // These values are written as they appear in the file, not upper-cased. Column 26
            // (streetHouse) is not written here.
            Util.set(waybill, values[20], "recipientIdCard.FIO");
            Util.set(waybill, values[23], "recipientIdCard.numberRB");
            Util.set(waybill, values[24], "recipientIdCard.region");
            Util.set(waybill, values[25], "recipientIdCard.city");
            Util.set(waybill, values[27], "recipientIdCard.house");
            Util.set(waybill, values[28], "recipientIdCard.room");
        }
    }

    private Instance getIdentityDocKindCode(Context ctx, String code) {
        //check code in DocTypeRBClassifier
        Type type = ctx.getTypeFactory().getType("DocTypeRBClassifier");
        Instance ex = type.newInstance();
        Util.set(ex, code, "code");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        // For codes without the "BY" prefix, the template's current-date bounds are replaced by a
        // fixed onDate and a null offDate before filtering. "BY" codes keep the current date for
        // both bounds.
        if (!code.startsWith("BY")) {
            Util.set(ex, new Date(4713, 0, 1), "onDate");
            Util.set(ex, null, "offDate");
        }
        Collection<Instance> col =
                ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
        // As with the other lookups, a single match is returned, and zero or several give null,
        // which makes setET skip the identity-card kind.
        if (col.size() == 1) {
            return col.iterator().next();
        }
        return null;
    }

}
