/*
 * Imports an uploaded CSV file into the declaration held by the current form, writing its rows
 * into the declaration's wares and into records under each ware. process keeps the form's
 * instance, the Hibernate session, the type factory and a date from the request in fields, wraps
 * the upload in a semicolon-separated Cp1251 parser, and picks one of four handlers from the
 * upper-cased file name prefix. Each handler skips a header row and maps the cells of every row by
 * position onto a field-name array, building a string map. It then creates or finds a ware and
 * fills it through shared helpers, which convert text to each attribute's Java type, look codes up
 * in classifiers and build child records through Form.update. Error line lists build up in fields
 * and are put into the context's session for display, so process must set the shared fields before
 * any handler runs.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.condition.activity.TSAddWareCondition;
import com.torvaren.customs.controls.TSCompute45Control;
import com.torvaren.customs.dbserver.ServerDB;
import com.torvaren.customs.user.log.WareMysticismLogging;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

/**
 * Контроллер для загрузки данных в формате CSV в формах ВДТ
 */
public class TSImportCSVVDT implements Activity {
    /**
     * Takes per-line parse problems at info level, such as a bad grouping sign or an unparseable
     * number or date, together with the CSV line number.
     */
    private final Logger log = Logger.getLogger(getClass());
    /**
     * Key under which the uploaded FileItem is read from the activity parameters.
     */
    private static final String FILE_NAME = "fileName";                                                     //Имя параметра с файлом
    /**
     * Hibernate session taken from the HTTP session; getCode10 runs raw JDBC on its connection and
     * it is passed to TSAddWareCondition.set whenever a ware is created.
     */
    private Session session;                                                                                //Сессия
    /**
     * Declaration instance of the open form; every handler reads its "wares" collection and writes
     * into it.
     */
    private Instance dec;                                                                                   //Заявление на выпуск
    private TypeFactory fac;                                                                                //Фабрика типов
    /**
     * Date taken from the request by Util.getGlobalDate and passed to TSAddWareCondition.set for
     * every newly created ware.
     */
    private Date globalDate;
    /**
     * Created in process over the uploaded stream; each handler first discards one row as the
     * header, then reads until readNext returns null.
     */
    private CSVParser parser;                                                                               //Парсер
    /**
     * Null unless the request carried a groupWare parameter; only true makes processComplexDT
     * merge rows into existing wares by code, country and grouping sign, otherwise every valid row
     * creates a new ware.
     */
    private Boolean groupWare;
    /**
     * Null unless the request carried a deleteExisting parameter; read only by
     * processAdditionalDocs44, where true clears every ware's presented documents before the rows
     * are imported.
     */
    private Boolean deleteExisting;

    private String errComplexDT = "";                                                                       //Список строк с ошибками
    /**
     * Same format as errComplexDT, but for rows whose commodity code is longer than 10 characters;
     * reported as complexCargoWrongWareCodesErr.
     */
    private String errWareCode = "";
    /**
     * Current row keyed by field name; processComplexDT builds a fresh map per row holding only
     * the names in keys, while the other handlers reuse one map and clear it per row.
     */
    private Map<String, String> csvData;
    /**
     * Full positional row of a TSCOMPLEXDT line, before filtering; removeUnnecessary empties it
     * after copying, so no cell of one row leaks into the next.
     */
    private Map<String, String> tempData;
    /**
     * Each entry holds seven strings: grouping sign, code of the existing ware, CSV line of the
     * existing ware, the existing value, the current line, the current value and the reason text;
     * reported as complexCargoGroupWareErr.
     */
    private ArrayList<String[]> errGroupWare = new ArrayList<String[]>();
    /**
     * Gets one entry for each ware that defineWareByCodeAndCountry creates, in creation order, so
     * entry i is the CSV line of the i-th ware in the collection after processComplexDT has
     * cleared the old wares.
     */
    private ArrayList<Short> wareLineIndex = new ArrayList<Short>();  //номера строк csv, по которым созданы товары
    /**
     * Field names kept from tempData into csvData for TSCOMPLEXDT rows: ware, group,
     * preceding-document and summed numeric fields, built once per processComplexDT call.
     */
    private ArrayList<String> keys;

    // Список полей в строке для заполнения ТСКОМПЛЕКСДТ
    private final String[] allFieldsTSComplexDT = {
            "nomenclature.code",
            "description",
            "descriptionGroup",
            "manufacturer",
            "tradeMarkName",
            "productMarkName",
            "productModelName",
            "productId",
            "productStandard",
            "serialNumber",
            "productSortName",
            "manufactureDate",
            "goodsQuantity",
            "MeasureUnitQualifierName.code",
            "pakageQuantity",
            "rBCargoKind",
            "grossWeightQuantity",
            "netWeightQuantity",
            "netWeightNoPack",
            "valueAmount",
            "goodsMeasure",
            "quantity",
            "unit.code",
            "exciseQuantity",
            "dueQuantity",
            "unitDue",
            "STZQuantity",
            "unitSTZ",
            "country.alpha2",
            "prGroupWare",
            "customCost",
            "statisticCost",
            "regNumDocId",
            "precedingDocumentWareNumber",
            "productionPlace",
            "currency.alpha3",
            "docName",
            "EPIId"
    };

    //Список полей для заполнения товаров
    private final String[] fieldsToVDTWare = {
            "nomenclature.code",
            "description",
            "country.alpha2",
            "prGroupWare",
            "currency.alpha3"
    };

    /**
     * Numeric ware fields that processComplexDT adds to the ware's current value rather than
     * replacing, so rows merged into one ware sum their weights and amounts; valueAmount is
     * rounded to 2 decimals, the rest to 6.
     */
    private final String[] mutableFieldsToVDTWare = {
            "grossWeightQuantity",
            "valueAmount",
            "goodsMeasure",
            "netWeightQuantity"
    };

    //Список полей для заполнения данных о группе
    private final String[] fieldsToVDTWareGroup = {
            "descriptionGroup",
            "manufacturer",
            "tradeMarkName",
            "productMarkName",
            "productModelName",
            "productId",
            "productStandard",
            "productSortName",
            "manufactureDate",
            "productionPlace"
    };

    /**
     * Fields copied into a new preceding-document record for each row; regNumDocId is not stored
     * whole but split into customs code, date and number by splitRegNumDoc40.
     */
    private final String[] fieldsToVDTPrecedingDoc = {
            "regNumDocId",
            "docName",
            "EPIId"
    };

    //Список полей в строке для заполнения ТСТОВАР
    private final String[] allFieldsTSWare = {
            "wareIndex",
            "description",
            "grossWeightQuantity",
            "unnecessary",
            "unnecessary",
            "valueAmount",
            "unnecessary",
            "unnecessary",
            "nomenclature.code",
            "unnecessary",
            "unnecessary",
            "country.code",
            "country.alpha2",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "goodsMeasure",
            "unitAdd.code",
            "unitAdd.short",
            "unnecessary",
            "unnecessary",
            "precCustomsMode.code",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary"
    };

    //Список полей для заполнения товаров in ТСТОВАР
    private final String[] fieldsToVDTWareTSWare = {
            "wareIndex",
            "nomenclature.code",
            "description",
            "country.alpha2"
    };

    /**
     * Numeric fields applied by updateDoubleWareData in the TSWARE import, which adds the parsed
     * value to zero and so replaces what the ware held; each is written only if csvData has a
     * non-empty value under that name.
     */
    private final String[] immutableFieldsToVDTWareTSWare = {
            "grossWeightQuantity",
            "valueAmount",
            "goodsMeasure",
            "netWeightQuantity"
    };

    //Список полей в строке для заполнения ТСДОКС 40
    private final String[] allFieldsDocs40 = {
            "wareIndex",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "regNumDocId",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "docName",
            "EPIId"
    };

    /**
     * Column layout of TSDOCS44 files: the cell at position j is stored under name j, and all
     * "unnecessary" columns land on one shared key that is never read.
     */
    private final String[] allFieldsDocs44 = {
            "wareIndex",
            "docId",
            "docCreationDate",
            "unnecessary",
            "docKindCode.code",
            "docStartDate",
            "docEndDate",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "dispatchCountry.alpha2",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "unnecessary",
            "docPresentingCode",
            "docKindCode.name",
            "docPresentingKindCode.code",
            "docPresentingDate",
            "customDocRegNum",
            "customDocOrdinalId",
            "customDocRegNumTS",
            "dtmTransportModeCode",
            "precedingDocId",
            "precedingDocDate"
    };

    /**
     * Fields copied from a TSDOCS44 row into each new presented-document record; the five date
     * names are parsed directly, and the two registration-number names are split into three target
     * fields each.
     */
    private final String[] fieldsToVDTPresentedDoc = {
            "docId",
            "docCreationDate",
            "docKindCode.code",
            "docStartDate",
            "docEndDate",
            "dispatchCountry.alpha2",
            "docPresentingCode",
            "docKindCode.name",
            "docPresentingKindCode.code",
            "docPresentingDate",
            "customDocRegNum",
            "customDocOrdinalId",
            "customDocRegNumTS",
            "dtmTransportModeCode",
            "precedingDocId",
            "precedingDocDate"
    };

    /**
     * Точка входа в активность
     *
     * @param ctx     контекст
     * @param mapping соотв. структуры
     * @param request http-запрос
     * @param param   параметры активности
     *
     * @throws Exception любая обработка исключительных ситуаций
     */
    public void process(Context ctx, ActionMapping mapping,
                        HttpServletRequest request,
                        HttpServletResponse response, Parameters param) throws Exception {

        // The form stored as "_form" in the parent context's session; its instance is the
        // declaration that all handlers change.
        Form form = (Form) ctx.getParent().getSessionObject("_form");                               //Форма
        // Same Hibernate session that the rest of the request uses, kept in the field so that
        // helpers can reach it without passing it around.
        session = (Session) request.getSession().getAttribute("hibernate_session");                 //Сессия
        dec = form.getInstance();                                                                   //Заявление на выпуск
        fac = ctx.getTypeFactory();                                                                 //Фабрика типов
        globalDate = Util.getGlobalDate(request);

        // The uploaded file arrives as a commons-fileupload FileItem under the "fileName"
        // parameter.
        FileItem item = (FileItem) param.get(FILE_NAME);                                            //Загруженный файл
        // The file is decoded as Cp1251; the finally block closes this reader whichever handler
        // runs, and also when it throws.
        InputStreamReader reader = new InputStreamReader(item.getInputStream(), "Cp1251");
        try {
        // Cells are separated by semicolons, not commas.
        parser = new CSVParser(reader, ';');   //Парсер

        // A value of "1" means true and any other value false; when the parameter is absent the
        // field keeps its previous value, and null counts as false wherever it is tested. The
        // parameter is then removed from the set.
        if (param.getParameterValue("groupWare") != null) {
            groupWare = param.getParameterValue("groupWare").equals("1");
            param.remove("groupWare");
        }
        // Read the same way as groupWare: "1" is true, another value false, absent leaves the
        // field as it was.
        if (param.getParameterValue("deleteExisting") != null) {
            deleteExisting = param.getParameterValue("deleteExisting").equals("1");
            param.remove("deleteExisting");
        }

        // Upper-casing makes the prefix test case-insensitive, e.g. "tsware_1.csv" goes to
        // processWare; a name matching no prefix imports nothing and the reader is simply closed.
        String name = item.getName().toUpperCase();

        // Rebuilds the whole goods list from the file, then writes a log entry once the handler
        // has returned without throwing.
        if (name.startsWith("TSCOMPLEXDT")) {
            processComplexDT(ctx, mapping, request, response, param, false);
            // The log entry is written only for TSCOMPLEXDT and TSWARE imports; the two document
            // imports write none.
            new WareMysticismLogging().saveLog(request, dec, "importTSCOMPLEXDTcsv");
        } else if (name.startsWith("TSWARE")) {
            // Fills wares by their position number given in the first column, creating blank wares
            // when the number exceeds the current count.
            processWare(ctx, mapping, request, response, param);
            new WareMysticismLogging().saveLog(request, dec, "importTSWAREcsv");
        } else if (name.startsWith("TSDOCS40")) {
            // Both document imports attach records only to wares that already exist; rows naming
            // an unknown position are ignored.
            processAdditionalDocs40(ctx, mapping, request, response, param);
        } else if (name.startsWith("TSDOCS44")) {
            processAdditionalDocs44(ctx, mapping, request, response, param);
        }
        } finally {
            reader.close();
        }
    }

    /**
     * Builds the declaration's wares from a TSCOMPLEXDT file: each valid row either creates a ware
     * or, with groupWare on, joins a matching one, and every row then adds a group record, a
     * preceding-document record and its numbers to that ware.
     */
    private void processComplexDT(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param, boolean isProducer) throws IOException, UJSException {
        //удаляем старые товары
        Collection<Instance> deleteCol = (Collection<Instance>) Util.get(dec, "wares");  //Коллекция позиций декларации
        clear(deleteCol);

        String[] line = null;
        short lineIndex = 1;

        // The first row is a header and is discarded unread.
        parser.readNext(); //для игнорирования первой строки

        // Static field, so the context is shared with every other user of TSCompute45Control; it
        // is set before any ware is created.
        TSCompute45Control.ctx = ctx;
        // Every name the rest of the loop reads from csvData; any other column of
        // allFieldsTSComplexDT is dropped by removeUnnecessary.
        keys = new ArrayList<String>();
        keys.addAll(Arrays.asList(fieldsToVDTWare));
        keys.addAll(Arrays.asList(fieldsToVDTWareGroup));
        keys.addAll(Arrays.asList(fieldsToVDTPrecedingDoc));
        keys.addAll(Arrays.asList(mutableFieldsToVDTWare));

        // One map reused for all rows and emptied by removeUnnecessary, so each row starts from
        // nothing.
        tempData = new HashMap<String, String>(allFieldsTSComplexDT.length); //универсальный для полей ТС КОМПЛЕКСДТ

        while ((line = parser.readNext()) != null) {
            // Counted before the blank-row check, so skipped blank rows still advance the line
            // numbers used in error messages.
            lineIndex++;
            if (line.length == 0) {
                continue;
            }

            try {
                // Cells beyond the known column list are ignored; a null cell throws inside the
                // loop, and the catch leaves the later columns of that row unset.
                for (int j = 0; j < line.length && j < allFieldsTSComplexDT.length; j++) {
                    line[j] = line[j].trim();
                    tempData.put(allFieldsTSComplexDT[j], line[j]);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            csvData = new HashMap<String, String>(keys.size());
            // Each key absent from the row maps to null here, and isEmptyOrNull treats such a
            // value like an empty cell.
            csvData = removeUnnecessary(tempData, csvData, keys); //получаем нужные поля

            String code = !isEmptyOrNull(csvData.get("nomenclature.code")) ? csvData.get("nomenclature.code") : null;
            String countryAlpha2 = !isEmptyOrNull(csvData.get("country.alpha2")) ? csvData.get("country.alpha2") : null;
            // Empty cells become null so that later checks only have to test for null.
            String prGroupWareStr = !isEmptyOrNull(csvData.get("prGroupWare")) ? csvData.get("prGroupWare") : null;
            Integer prGroupWare = null;
            if (prGroupWareStr != null) {
                try {
                    // An unparseable sign is logged and stays null, so the row is matched as an
                    // ungrouped ware.
                    prGroupWare = Integer.parseInt(prGroupWareStr);
                } catch (NumberFormatException e) {
                    log.info("Неверный признак группировки (" + prGroupWareStr + ") в строке " + lineIndex);
                }
            }

            if (code == null) {
                if ("".equals(errComplexDT)) {
                    errComplexDT += lineIndex;
                } else {
                    errComplexDT += (", " + lineIndex);
                }
                continue;
            } else if (code.length() > 10) {
                if ("".equals(errWareCode)) {
                    errWareCode += lineIndex;
                } else {
                    errWareCode += (", " + lineIndex);
                }
                continue;
            }

            Instance ware = null;
            // Returns an existing matching ware (only with groupWare on), a newly created and
            // filled ware, or null after recording a grouping conflict.
            ware = defineWareByCodeAndCountry(request, ctx, code, countryAlpha2, prGroupWare, csvData, lineIndex); //создаём/выбираем товар и заполняем поля

            // Null means the row clashed with its group; the conflict is already in errGroupWare
            // and the row adds nothing.
            if (ware == null) {
                continue;
            }

            // Every row, merged or not, adds one group record, adds its numbers to the ware's
            // totals and adds one preceding-document record; e.g. two rows with grouping sign 1,
            // same code and country and gross weights 10.5 and 4.25 give one ware weighing 14.75
            // with two group records.
            updateWareGroupData(ware, fieldsToVDTWareGroup, csvData, lineIndex);
            updateMutableWareData(ware, mutableFieldsToVDTWare, csvData, lineIndex);
            updateWarePrecedingDoc(ware, fieldsToVDTPrecedingDoc, csvData, lineIndex);
        }
        // The three error reports go into the session only when they hold something, so a clean
        // import leaves no error keys behind.
        if (!"".equals(errComplexDT)) {
            ctx.putSessionObject("complexCargoWaresCodesErr", errComplexDT);
        }
        if (!"".equals(errWareCode)) {
            ctx.putSessionObject("complexCargoWrongWareCodesErr", errWareCode);
        }
        if (errGroupWare.size() > 0) {
            ctx.putSessionObject("complexCargoGroupWareErr", errGroupWare);
        }
    }

    /**
     * Fills wares from a TSWARE file, where the first column gives the ware's 1-based position in
     * the declaration and the other used columns replace that ware's fields.
     */
    private void processWare(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        String[] line = null;
        short lineIndex = 1;

        TSCompute45Control.ctx = ctx;
        parser.readNext(); //для игнорирования первой строки
        TSCompute45Control.ctx = ctx;
        // One map for the whole file, cleared for each row so that a short row does not inherit
        // cells from the previous one.
        csvData = new HashMap<String, String>();

        while ((line = parser.readNext()) != null) {
            lineIndex++;
            if (line.length == 0) {
                continue;
            }

            csvData.clear();
            try {
                // Columns are positional; every "unnecessary" column writes the same key and is
                // never read.
                for (int j = 0; j < line.length && j < allFieldsTSWare.length; j++) {
                    line[j] = line[j].trim();
                    csvData.put(allFieldsTSWare[j], line[j]);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            Short index = (Short) Format.b(Short.class, csvData.get("wareIndex"));
            // A row whose position is null or below 1 is skipped.
            if (index == null || index < 1)
                continue;

            // A position beyond the current count creates the missing wares, so a file may list
            // positions out of order or leave gaps.
            Instance ware = defineWareByIndex(index);

            //-------------------------------------------------------------------------заполнение по колонкам
            updateImmutableWareData(request, ctx, ware, fieldsToVDTWareTSWare, csvData, lineIndex);
            // Weight, value and measure replace the ware's current values instead of adding to
            // them.
            updateDoubleWareData(ware, immutableFieldsToVDTWareTSWare, csvData, lineIndex);
            //-------------------------------------------------------------------------заполнение по колонкам

            if (csvData.get("precCustomsMode.code") != null && !"".equals(csvData.get("precCustomsMode.code"))) {
                // The preceding customs mode belongs to the declaration, not the ware, so the last
                // row with a non-empty value sets it.
                Util.set(dec, csvData.get("precCustomsMode.code"), "precCustomsMode.code");
            }
        }
    }

    /**
     * Adds one preceding-document record per row of a TSDOCS40 file to the ware at the given
     * position; it never creates wares.
     */
    private void processAdditionalDocs40(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        String[] line = null;
        short lineIndex = 1;

        TSCompute45Control.ctx = ctx;
        parser.readNext(); //для игнорирования первой строки
        TSCompute45Control.ctx = ctx;
        // One map reused for all rows and cleared before each one.
        csvData = new HashMap<String, String>();

        while ((line = parser.readNext()) != null) {
            lineIndex++;
            if (line.length == 0) {
                continue;
            }

            csvData.clear();
            try {
                // Only the position, registration number, document name and EPIId columns carry
                // data; the rest share one key that is never read.
                for (int j = 0; j < line.length && j < allFieldsDocs40.length; j++) {
                    line[j] = line[j].trim();
                    csvData.put(allFieldsDocs40[j], line[j]);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            Short index = (Short) Format.b(Short.class, csvData.get("wareIndex"));
            // Rows whose first cell yields no position are skipped.
            if (index == null)
                continue;

            // Null when the position is below 1 or beyond the number of wares, and the row is then
            // dropped.
            Instance ware = findWareByIndex(index);

            if (ware == null)
                continue;

            // Same helper the TSCOMPLEXDT import uses, so the registration number is split the
            // same way.
            updateWarePrecedingDoc(ware, fieldsToVDTPrecedingDoc, csvData, lineIndex);
        }
    }

    /**
     * Adds one presented-document record per row of a TSDOCS44 file to the ware at the given
     * position, optionally replacing the ones present.
     */
    private void processAdditionalDocs44(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        String[] line = null;
        short lineIndex = 1;

        TSCompute45Control.ctx = ctx;

        // Null-safe: a missing deleteExisting parameter keeps existing documents, and new rows are
        // then appended after them.
        if (deleteExisting != null && deleteExisting) {
            // Existing presented documents of every ware are deleted before any row is read, even
            // for wares that the file never mentions.
            Collection<Instance> wareCol = (Collection<Instance>) Util.get(dec, "wares");
            for (Instance ware : wareCol) {
                Collection<Instance> wareDocs44 = (Collection<Instance>) Util.get(ware, "VDTPresentedDoc");
                clear(wareDocs44);
            }
        }
        parser.readNext(); //для игнорирования первой строки
        TSCompute45Control.ctx = ctx;
        csvData = new HashMap<String, String>();

        while ((line = parser.readNext()) != null) {
            lineIndex++;
            if (line.length == 0) {
                continue;
            }

            csvData.clear();
            try {
                // Columns are positional against allFieldsDocs44, so a file with shifted columns
                // fills the wrong fields without an error.
                for (int j = 0; j < line.length && j < allFieldsDocs44.length; j++) {
                    line[j] = line[j].trim();
                    csvData.put(allFieldsDocs44[j], line[j]);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            Short index = (Short) Format.b(Short.class, csvData.get("wareIndex"));
            if (index == null)
                continue;

            // Unknown positions return null and the row is dropped, so this import never adds
            // wares.
            Instance ware = findWareByIndex(index);

            if (ware == null)
                continue;

            // Dates, registration numbers and dispatch country are handled specially; every other
            // field goes in upper-cased.
            updateWarePresentedDoc(ctx, ware, fieldsToVDTPresentedDoc, csvData, lineIndex);
        }
    }

    /**
     * Функция, заполняющая товар по коду и стране для ТСКОМПЛЕКСДТ
     *
     * @param code код товара
     */
    private Instance defineWareByCodeAndCountry(HttpServletRequest request, Context ctx, String code, String countryAlpha2, Integer prGroupWare, Map<String, String> csvData, Short lineIndex) throws UJSException {
        // Element type of the wares collection, used to create a new ware when no existing one
        // matches.
        Type type = Util.getAttributeType(dec.getType(), "wares");
        Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");

        // Matching runs only with groupWare on; otherwise every row falls through to creating a
        // new ware.
        if (groupWare != null && groupWare) {
            // An ungrouped row joins the first ware with the same code and no grouping sign whose
            // country equals the row's, or where both countries are empty; one empty and one
            // filled never match.
            if (prGroupWare == null) { //ищем среди товаров без признака группировки первый, имеющий тот же код и страну
                for (Instance ware : wares) {
                    String wareCountry = (String) Util.get(ware, "country.alpha2");
                    if (code.equals(Util.get(ware, "nomenclature.code")) && ((isEmptyOrNull(ware, "country.alpha2") && isEmptyOrNull(countryAlpha2)) || (!(isEmptyOrNull(ware, "country.alpha2")) && !isEmptyOrNull(countryAlpha2) && wareCountry.equals(countryAlpha2)))) {
                        if (Util.get(ware, "prGroupWare") == null) {
                            return ware;
                        }
                    }
                }
            } else { //ищем жруппу товаров с prGroupWare, проверяем код и страну, если подходит, то возвращаем, если нет, то ошибка
                // Position of the ware being checked, used to find the CSV line that created it in
                // wareLineIndex; it grows only for wares that do not decide the outcome.
                int i = 0;
                for (Instance ware : wares) {
                    String wareCountry = (String) Util.get(ware, "country.alpha2");
                    // The first ware with the same grouping sign decides the row: it is returned
                    // if code and country agree, otherwise the conflict is recorded and the row
                    // dropped.
                    if (Util.get(ware, "prGroupWare") != null && prGroupWare.equals(Util.get(ware, "prGroupWare"))) {
                        if (code.equals(Util.get(ware, "nomenclature.code"))) {
                            if ((isEmptyOrNull(wareCountry) && isEmptyOrNull(countryAlpha2)) || (!isEmptyOrNull(wareCountry) && !isEmptyOrNull(countryAlpha2) && wareCountry.equals(countryAlpha2))) { //признаки группировки совпадают, коды совпадают, страны совпадают или отсутствуют
                                return ware;
                            } else {
                                errGroupWare.add(new String[]{prGroupWare.toString(), (String) Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), wareCountry, lineIndex.toString(), countryAlpha2, "указаны разные страны."});
                                return null;
                            }
                        } else if ((isEmptyOrNull(wareCountry) && isEmptyOrNull(countryAlpha2)) || (!isEmptyOrNull(wareCountry) && !isEmptyOrNull(countryAlpha2) && wareCountry.equals(countryAlpha2))) { //коды не совпадают, страны совпадают или отсутствуют
                            // Same sign and country but different codes: the entry holds both
                            // codes and both line numbers.
                            errGroupWare.add(new String[]{prGroupWare.toString(), (String) Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), (String) Util.get(ware, "nomenclature.code"), lineIndex.toString(), code, "указаны разные коды товаров."});
                            return null;
                        } else { //коды не совпадают, страны не совпадают
                            // Both code and country differ, so each side's value is reported as
                            // "code, country".
                            errGroupWare.add(new String[]{prGroupWare.toString(), (String) Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), ((String) Util.get(ware, "nomenclature.code")) + ", " + wareCountry, lineIndex.toString(), code + ", " + countryAlpha2, "указаны разные коды товаров и страны."});

                            return null;
                        }
                    }
                    i++;
                }
            }
        }
        // No match (or grouping off): a new ware is created and its CSV line recorded in
        // wareLineIndex before it is added, keeping both lists in step.
        Instance ware = type.newInstance();  //Добавляем товар
        wareLineIndex.add(lineIndex);
        wares.add(ware);
        ware.store();
        // Applies TSAddWareCondition to the new ware with the session, type factory and the
        // request's date, as defineWareByIndex does for each ware it creates.
        TSAddWareCondition.set(session, fac, new Form(type, ware), globalDate);

        // Fills code, description, country, grouping sign and currency from the row; code and
        // country also set unit and classifier fields.
        ware = updateImmutableWareData(request, ctx, ware, fieldsToVDTWare, csvData, lineIndex);

        return ware;
    }

    /**
     * Функция, добавляющая/возвращающая товар по индексу для ТСТОВАР
     *
     * @param ind индекс товара
     */
    private Instance defineWareByIndex(int ind) {
        // Element type of the wares collection, needed to create padding wares.
        Type type = Util.getAttributeType(dec.getType(), "wares");
        Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");

        int size = wares.size();

        // A position above the count creates ind - size wares and returns the last, which now sits
        // at position ind; e.g. with 3 wares, position 5 creates two and returns the second.
        if (ind > size) {
            Instance ware = null;
            for (int i = 0; i < (ind - size); i++) { //заполняем недостающие позиции
                ware = type.newInstance();
                wares.add(ware);
                ware.store();
                TSAddWareCondition.set(session, fac, new Form(type, ware), globalDate);
            }
            return ware;
        } else {
            // The collection is copied so that it can be indexed in iteration order; positions are
            // 1-based, hence ind - 1.
            List<Instance> list = new ArrayList<Instance>();
            list.addAll(wares);

            return list.get(ind - 1);
        }
    }

    /**
     * Функция, возвращающая товар по индексу для ТСДОКС
     *
     * @param ind индекс товара
     */
    private Instance findWareByIndex(int ind) {
        // Unlike defineWareByIndex, this lookup never creates wares.
        Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
        // Positions outside 1..size give null, which callers treat as "skip this row".
        if (ind < 1 || ind > wares.size()) {
            return null;
        } else {
            List<Instance> list = new ArrayList<Instance>();
            list.addAll(wares);

            return list.get(ind - 1);
        }
    }

    /**
     * Функция, заполняющая поля товара
     *
     * @param ctx        контекст
     * @param in         товар
     * @param wareFields поля товара
     * @param csvData    данные из csv
     * @param lineIndex  номер строки (для сообщений об ошибках)
     *
     * @throws com.torvaren.ujs.engine.UJSException
     */
    private Instance updateImmutableWareData(HttpServletRequest request, Context ctx, Instance in, String[] wareFields, Map<String, String> csvData, short lineIndex) throws UJSException {

        // Each field is written only when its cell is non-empty, so blank cells leave the ware's
        // value as it was.
        for (String field : wareFields) {
            String value = csvData.get(field);
            if (!isEmptyOrNull(value)) {
                if ("nomenclature.code".equals(field)) {
                    // A short code is expanded to a 10-character code and written back into
                    // csvData so that the generic set below stores the expanded code; the unit
                    // fields are derived from the same code.
                    String code = getCode10(value, request);
                    csvData.put(field, code);
                    setUnits(ctx, request, in, code);
                } else if ("description".equals(field)) {
                    // The description may spill into extra description lines, so it is written
                    // only by setWareDescription, and continue skips the generic set.
                    setWareDescription(ctx, in, value);
                    continue; //нужно, чтоб заново не записывать в бд
                } else if ("country.alpha2".equals(field)) {
                    // Country code and short name are looked up from the alpha-2 code; the alpha-2
                    // itself is then stored by the generic set below.
                    setCountryCodeByAlpha2(ctx, in, "country", value);
                    setCountryShortNameByAlpha2(ctx, in, "country", value);
                } else if ("currency.alpha3".equals(field)) {
                    setCurrencyCodeByAlpha3(ctx, in, "currency", value);
                }
                // Converts the text to the attribute's Integer, Double or Short type, or
                // upper-cases it; a failed parse yields null, which is passed on to Util.set.
                Util.set(in, getObjectByType(in, field, csvData.get(field), lineIndex), field);
            }
        }
        return in;
    }

    /**
     * Adds each parsed number to the ware's current value, so rows merged into one ware build
     * totals; e.g. 4.25 held and "10,5" read gives 14.75.
     */
    private void updateMutableWareData(Instance in, String[] wareFields, Map<String, String> csvData, short lineIndex) throws UJSException { //need to improve
        Double roundValue = null;
        for (String field : wareFields) {
            String value = csvData.get(field);
            if (!isEmptyOrNull(value)) {
                if ("valueAmount".equals(field)) {
                    // Monetary value keeps 2 decimals, weights and measure keep 6.
                    roundValue = getDoubleWithScale(field, value, (Double) Util.get(in, field), lineIndex, 2);
                } else {
                    roundValue = getDoubleWithScale(field, value, (Double) Util.get(in, field), lineIndex, 6);
                }
                // An unparseable cell returns null and leaves the ware's value unchanged.
                if (roundValue != null) {
                    Util.set(in, roundValue, field);
                }
            }
        }
    }

    /**
     * Same rounding as updateMutableWareData but added to zero, so the parsed value replaces the
     * ware's value, e.g. 4.25 held and "10,5" read gives 10.5.
     */
    private void updateDoubleWareData(Instance in, String[] wareFields, Map<String, String> csvData, short lineIndex) throws UJSException { //need to improve
        Double roundValue = null;
        for (String field : wareFields) {
            String value = csvData.get(field);
            if (!isEmptyOrNull(value)) {
                if ("valueAmount".equals(field)) {
                    roundValue = getDoubleWithScale(field, value, BigDecimal.ZERO.doubleValue(), lineIndex, 2);
                } else {
                    roundValue = getDoubleWithScale(field, value, BigDecimal.ZERO.doubleValue(), lineIndex, 6);
                }
                if (roundValue != null) {
                    Util.set(in, roundValue, field);
                }
            }
        }
    }

    /**
     * Функция, заполняющая данные о группе товаров для ТСКОМПЛЕКСДТ
     *
     * @param in            товар
     * @param wareGroupFields   поля данных о группе
     * @param csvData       данные из csv
     * @param lineIndex   номер строки (для сообщений об ошибках)
     */
    private void updateWareGroupData(Instance in, String[] wareGroupFields, Map<String, String> csvData, short lineIndex) throws UJSException {
        // Each call appends a new group record, so a ware that takes several rows gets one group
        // record per row.
        Type type = Util.getAttributeType(in.getType(), "VDTWareGroup");
        Collection<Instance> wareGroupCol = (Collection<Instance>) Util.get(in, "VDTWareGroup");
        Instance wareGroup = type.newInstance();  //Добавляем группу
        wareGroupCol.add(wareGroup);

        Parameters param = new Parameters();
        for (String field : wareGroupFields) {
            String value = csvData.get(field);
            if (!isEmptyOrNull(value)) {
                // Date attributes are set directly as a parsed Date; all other values go through
                // Form.update as text.
                if (isDate(wareGroup, field)) {
                    Util.set(wareGroup, getDate(field, value, lineIndex), field);
                } else {
                    // The group description is also supplied under "description" in its original
                    // case; its own field gets the upper-cased value.
                    if ("descriptionGroup".equals(field)) {
                        param.put("description", value);
                    }
                    param.put(field, value.toUpperCase());
                }
            }
        }
        Form f = new Form(wareGroup.getType(), wareGroup);
        f.update(param);

        // sortIndex is the collection size after adding, so the new record gets the next 1-based
        // position, e.g. the third record gets 3.
        if (Util.isAvailable(wareGroup.getType(), "sortIndex")) {
            Util.set(wareGroup, new Short((short) wareGroupCol.size()), "sortIndex");
        }
        wareGroup.store();
    }

    private void updateWarePrecedingDoc(Instance in, String[] precedingDocFields, Map<String, String> csvData, short lineIndex) {
        // The declaration date decides in splitRegNumDoc40 whether the document kind code is
        // filled.
        Date vdtDate = (Date) Util.get(dec, "declarationDate");
        Type type = Util.getAttributeType(in.getType(), "VDTPrecedingDoc");
        Collection<Instance> warePrecedingCol = (Collection<Instance>) Util.get(in, "VDTPrecedingDoc");
        // A new preceding-document record is appended on each call, even when every field of the
        // row is empty.
        Instance precedingDoc = type.newInstance();  //Добавляем предшествующий документ
        warePrecedingCol.add(precedingDoc);

        Parameters param = new Parameters();
        for (String field : precedingDocFields) {
            String value = csvData.get(field);
            if (!isEmptyOrNull(value)) {
                if ("regNumDocId".equals(field)) {
                    // The registration number fills three fields, and possibly docKindCode.code,
                    // instead of being stored whole.
                    splitRegNumDoc40(field, value, param, precedingDoc, lineIndex, vdtDate);
                } else {
                    param.put(field, value.toUpperCase());
                }
            }
        }
        Form f = new Form(precedingDoc.getType(), precedingDoc);
        f.update(param);

        // New record gets its 1-based position in the collection as sortIndex.
        if (Util.isAvailable(precedingDoc.getType(), "sortIndex")) {
            Util.set(precedingDoc, new Short((short) warePrecedingCol.size()), "sortIndex");
        }
        precedingDoc.store();
    }

    /**
     * Builds one presented-document record from a TSDOCS44 row, appending it to the ware's
     * VDTPresentedDoc collection.
     */
    private void updateWarePresentedDoc(Context ctx, Instance in, String[] presentedDocFields, Map<String, String> csvData, short lineIndex) {
        Type type = Util.getAttributeType(in.getType(), "VDTPresentedDoc");
        Collection<Instance> warePresentedCol = (Collection<Instance>) Util.get(in, "VDTPresentedDoc");
        Instance presentedDoc = type.newInstance();
        warePresentedCol.add(presentedDoc);

        Parameters param = new Parameters();
        for (String field : presentedDocFields) {
            String value = csvData.get(field);
            if (!isEmptyOrNull(value)) {
                // Dates are parsed as dd.MM.yyyy and set directly; if the attribute is not of Date
                // type the value is dropped.
                if ("docCreationDate".equals(field) || "docStartDate".equals(field) || "docEndDate".equals(field) || "docPresentingDate".equals(field) || "precedingDocDate".equals(field)) {
                    if (isDate(presentedDoc, field)) {
                        Util.set(presentedDoc, getDate(field, value, lineIndex), field);
                    }
                } else if ("customDocRegNum".equals(field)) {
                    // A customs registration number of the form "code/date/number" fills
                    // customDocCode, customDocDate and customDocId.
                    splitRegNumDoc44(field, value, param, presentedDoc, lineIndex, "customDocCode", "customDocDate", "customDocId");
                } else if ("customDocRegNumTS".equals(field)) {
                    // Same split for the second registration number, into the dtmDoc fields.
                    splitRegNumDoc44(field, value, param, presentedDoc, lineIndex, "dtmDocCustomCode", "dtmDocDate", "dtmDocId");
                } else if ("dispatchCountry.alpha2".equals(field)) {
                    // The alpha-2 code is stored upper-cased, and the numeric code and short name
                    // are looked up from the country classifier.
                    setCountryCodeByAlpha2(ctx, presentedDoc, "dispatchCountry", value);
                    setCountryShortNameByAlpha2(ctx, presentedDoc, "dispatchCountry", value);
                    param.put(field, value.toUpperCase());
                } else {
                    param.put(field, value.toUpperCase());
                }
            }
        }
        Form f = new Form(presentedDoc.getType(), presentedDoc);
        f.update(param);

        // New record gets its 1-based position as sortIndex, as for the other child records.
        if (Util.isAvailable(presentedDoc.getType(), "sortIndex")) {
            Util.set(presentedDoc, new Short((short) warePresentedCol.size()), "sortIndex");
        }
        presentedDoc.store();

    }

    /**
     * Функция, возвращающая 10-ти значный код
     *
     * @param code    код
     * @param request http-запрос
     */
    private String getCode10(String code, HttpServletRequest request) throws UJSException {
        // Ten-character codes are returned untouched; anything else is treated as a prefix to
        // expand.
        if (code.length() == 10) {
            return code;
        }

        // Finds a 10-character nomenclature code beginning with the given prefix and valid on the
        // declaration date; the prefix length is built into the SQL text and the prefix itself is
        // bound as parameter 1.
        String sql = "select code from Nomenclature nom where " + ServerDB.getLength("code") + "=10 and " + ServerDB.getSubstring("code", "1", code.length() + "") + "=? and " + makeOnOff("nom");
        Connection connection = null;
        PreparedStatement p = null;
        String code10 = "";
        try {
            connection = session.connection();
            p = connection.prepareStatement(sql);
            p.setString(1, code);
            // Without a declaration date, today's date is used to choose valid classifier rows.
            Date declDate = Util.get(dec, "declarationDate") == null ? Util.getCurrentDate() : (Date) Util.get(dec, "declarationDate");
            // makeOnOff adds two placeholders, parameters 2 and 3, and both get the same date.
            for (int i = 0; i < 2; i++) {
                p.setDate(i + 2, new java.sql.Date(declDate.getTime()));
            }
            ResultSet resultSet = p.executeQuery();
            // Only the first returned row is used, whichever the database yields first; with no
            // match the input code is kept, e.g. a prefix with no 10-character match is stored as
            // typed.
            if (resultSet.next()) {
                code10 = resultSet.getString("code");
            } else {
                code10 = code;
            }
            p.close();
            connection.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            // SQL failures are logged and rethrown as UJSException, which ends the whole import.
            throw new UJSException("Невозможно выполнить SQL операцию.", e);
        } finally {
            try {
                if (p != null) {
                    p.close();
                }
                if (connection != null && !connection.isClosed()) {
                    connection.commit();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Falls back to the input whenever no code was found.
        return !"".equals(code10) ? code10 : code;
    }

    /**
     * Функция, возвращающая строку для деактуальных значений
     *
     * @param prefix префикс
     */
    private String makeOnOff(String prefix) {
        // Adds two date placeholders: a record counts as valid when onDate ≤ date and offDate is
        // on or after it, or when offDate is empty. The caller must bind the same date to both.
        return prefix + ".onDate<=? and (" + prefix + ".offDate>=? or " + prefix + ".offDate is null)";
    }

    /*
     * Функция, заполняющая описание товара
     *
     * @param ctx   контекст
     * @param ware  товар
     * @param description  описание
     */
    private void setWareDescription(Context ctx, Instance ware, String description) {   //need to improve
        // The text is stored upper-cased. Up to 233 characters stay on the ware; longer text keeps
        // 233 on the ware and puts the rest into at most three 250-character lines with sortIndex
        // 1 to 3.
        description = description.toUpperCase();
        if (description != null && description.length() > 233) {
            Type type = Util.getAttributeType(ware.getType(), "VDTWareDescription");
            Collection<Instance> lines = (Collection<Instance>) Util.get(ware, "VDTWareDescription");
            int start = 233;
            Util.set(ware, description.substring(0, start), "description");
            short i = 1;
            while (i <= 3) {
                if (description.length() > start + 250) {
                    String line = description.substring(start, start + 250);
                    Instance in = type.newInstance();
                    Util.set(in, line, "description");
                    Util.set(in, i, "sortIndex");
                    lines.add(in);
                    start += 250;
                    i++;
                } else {
                    String line = description.substring(start);
                    Instance in = type.newInstance();
                    Util.set(in, line, "description");
                    Util.set(in, i, "sortIndex");
                    lines.add(in);
                    break;
                }
            }
        } else {
            // Short descriptions replace the ware's description directly, with no extra lines.
            Util.set(ware, description, "description");
        }
    }

    /**
     * Заполнение поля с единицами измерения
     *
     * @param ctx     контекст
     * @param request http-запрос
     * @param in      товар
     * @param code    код ТНВЭД
     *
     * @throws com.torvaren.ujs.engine.UJSException
     */
    private void setUnits(Context ctx, HttpServletRequest request, Instance in, String code) throws UJSException {
        // The unit code must be set first, because setUnitName looks the name up from
        // unitAdd.code.
        setUnitAdd(ctx, in, code);
        setUnitName(ctx, in, "unitAdd");
    }

    /**
     * Заполнение поля с единицами измерения, добавочными
     *
     * @param ctx  контекст
     * @param in   товар
     * @param code код ТНВЭД
     */
    private void setUnitAdd(Context ctx, Instance in, String code) {
        // Queries the nomenclature classifier by example, with the code and today's date as both
        // on and off date, through the "Unique" filter.
        Type type = ctx.getTypeFactory().getType("FetchNomenclatureClassifier");

        Instance ex = type.newInstance();
        Util.set(ex, code, "code");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");

        Collection<Instance> col = ((PredictableType) type).filterByExample("Unique", ex).getInstances();

        // The first result's unitCode, when present, becomes the ware's additional unit code; the
        // ware is stored in every case.
        if (!col.isEmpty()) {
            Instance inTNVED = col.iterator().next();
            if (Util.get(inTNVED, "unitCode") != null) {
                Util.set(in, Util.get(inTNVED, "unitCode"), "unitAdd.code");
            }
        }
        in.store();
    }

    /**
     * Заполнение наименования единицы измерения
     *
     * @param ctx              контекст
     * @param currentInstance  товар
     * @param prop             свойство
     */
    private void setUnitName(Context ctx, Instance currentInstance, String prop) {
        // Looks up the unit's short name by code in the unit classifier, valid today, through the
        // "OnOff" filter.
        Type type = ctx.getTypeFactory().getType("UnitClassifier");

        Instance ex = type.newInstance();
        String code = (String) Util.get(currentInstance, prop + ".code");
        Util.set(ex, code, "code");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
        // The name is copied only when exactly one record matches; zero or several matches leave
        // the field as it was.
        if (col.size() == 1) {
            String name = (String) Util.get(col.iterator().next(), "short");
            Util.set(currentInstance, name, prop + ".short");
            currentInstance.store();
        }
    }

    /**
     * Заполнение кода страны по Alpha2
     *
     * @param ctx             контекст
     * @param currentInstance объект
     * @param prop            свойство
     * @param code            код
     */
    private void setCountryCodeByAlpha2(Context ctx, Instance currentInstance, String prop, String code) {
        // Sets prop.code from the country classifier record whose alpha2 equals the given code and
        // which is valid today.
        if (prop == null) return;
        Type type = ctx.getTypeFactory().getType("CountryTSClassifier");

        Instance ex = type.newInstance();
        Util.set(ex, code, "alpha2");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
        // Only a single match is used, so an unknown or ambiguous alpha-2 leaves prop.code
        // unchanged.
        if (col.size() == 1) {
            String name = (String) Util.get(col.iterator().next(), "code");
            Util.set(currentInstance, name, prop + ".code");
            currentInstance.store();
        }
    }

    /**
     * Заполнение краткого наименования страны по Alpha2
     *
     * @param ctx             контекст
     * @param currentInstance объект
     * @param prop            свойство
     * @param code            код
     */
    private void setCountryShortNameByAlpha2(Context ctx, Instance currentInstance, String prop, String code) {
        // Same lookup as setCountryCodeByAlpha2, but it copies the classifier's short name into
        // prop.short.
        if (prop == null) return;
        Type type = ctx.getTypeFactory().getType("CountryTSClassifier");

        Instance ex = type.newInstance();
        Util.set(ex, code, "alpha2");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
        if (col.size() == 1) {
            String name = (String) Util.get(col.iterator().next(), "short");
            Util.set(currentInstance, name, prop + ".short");
            currentInstance.store();
        }
    }

    /**
     * Заполнение кода валюты по Alpha3
     *
     * @param ctx             контекст
     * @param currentInstance объект
     * @param prop            свойство
     * @param code            код
     */
    private void setCurrencyCodeByAlpha3(Context ctx, Instance currentInstance, String prop, String code) {
        // Sets prop.code from the currency classifier record whose alpha3 matches and which is
        // valid today; the value is written only on a single match.
        if (prop == null) return;
        Type type = ctx.getTypeFactory().getType("CurrencyClassifier");

        Instance ex = type.newInstance();
        Util.set(ex, code, "alpha3");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
        if (col.size() == 1) {
            String name = (String) Util.get(col.iterator().next(), "code");
            Util.set(currentInstance, name, prop + ".code");
            currentInstance.store();
        }
    }

    /**
     * Splits "code/date/number" into at most three parts; extra slashes stay in the third part,
     * and with fewer parts the remaining fields are not set.
     */
    private void splitRegNumDoc40(String field, String value, Parameters param, Instance doc, short lineIndex, Date vdtDate) {
        String[] numberStrings = value.split("/", 3);
        String[] numberFields = {"regNumCustomsCode", "regNumDate", "regNumDocId"};
        for (int i = 0; i < numberFields.length && i < numberStrings.length; i++) {
            Object numberValue = null;
            // A date attribute gets the value parsed by focusPocus; other parts go into param
            // upper-cased.
            if (isDate(doc, numberFields[i])) {
                numberValue = focusPocus(numberFields[i], numberStrings[i], lineIndex);
                Util.set(doc, numberValue, numberFields[i]);
            } else {
                numberValue = numberStrings[i].toUpperCase();
                param.put(numberFields[i], numberValue);
            }
            // The document kind code is filled only when the declaration date is missing or not
            // before a fixed cutoff; it is one of two codes, chosen by whether the number contains
            // a particular character.
            if ("regNumDocId".equals(numberFields[i]) && (vdtDate == null || !(vdtDate.before(Util.getDate("01.07.2018"))))) { //заполняется, только если дата декларации не раньше 01.07.2018
                if (numberStrings[i].toUpperCase().contains("\u0412")) {
                    param.put("docKindCode.code", "09037");
                } else {
                    param.put("docKindCode.code", "09035");
                }
            }
        }
    }

    /**
     * Splits "code/date/number" like splitRegNumDoc40, but writes the parts to the three field
     * names the caller passes and sets no document kind.
     */
    private void splitRegNumDoc44(String field, String value, Parameters param, Instance doc, short lineIndex, String... numberFields) { //может, надо исправить
        String[] numberStrings = value.split("/", 3);
        for (int i = 0; i < numberFields.length && i < numberStrings.length; i++) {
            Object numberValue = null;
            if (isDate(doc, numberFields[i])) {
                numberValue = focusPocus(numberFields[i], numberStrings[i], lineIndex);
                Util.set(doc, numberValue, numberFields[i]);
            } else {
                numberValue = numberStrings[i].toUpperCase();
                param.put(numberFields[i], numberValue);
            }
        }
    }

    /**
     * Chooses the conversion from the attribute's declared value class; text fields are stored
     * upper-cased.
     */
    private Object getObjectByType(Instance in, String field, String value, short lineIndex) {
        if (isInteger(in, field)) {
            return getInteger(field, value, lineIndex);
        } else if (isDouble(in, field)) {
            return getDouble(field, value, lineIndex);
        } else if (isShort(in, field)) {
            return getShort(field, value, lineIndex);
        } else {
            return value.toUpperCase();
        }
    }

    private Boolean isDouble(Instance in, String field) {
        // False when the attribute is missing or has no value class, so unknown fields are treated
        // as text.
        if (in.getType().getAttribute(field) == null || in.getType().getAttribute(field).getValueClass() == null || !(in.getType().getAttribute(field).getValueClass().getName().equals("java.lang.Double")))
            return false;
        else
            return true;
    }

    private Double getDouble(String field, String value, short lineIndex) {

        if (!isEmptyOrNull(value)) {
            // Commas become dots, then everything except digits and dots is removed; e.g. "1
            // 234,50" becomes 1234.5 and "-5" becomes 5, while "1.234,5" becomes "1.234.5", fails
            // to parse and is logged.
            value = value.replaceAll(",", ".").replaceAll("[^0-9\\.]", "");
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                log.info("Неверный тип значения (" + value + ") в строке " + lineIndex);
            }
        }
        return null;
    }

    private Double getDoubleWithScale(String field, String value, Double oldValue, short lineIndex, int scale) {
        BigDecimal cost = null;
        Double parsed = getDouble(field, value, lineIndex);
        if (parsed == null) {
            return null;
        }
        // Rounding is HALF_UP on the exact binary value of the double, e.g. "0,125" at scale 2
        // gives 0.13.
        BigDecimal newValue = new BigDecimal(parsed).setScale(scale, BigDecimal.ROUND_HALF_UP);
        // The old value is added without rounding, and the sum is returned as a double.
        if (oldValue != null) {
            cost = newValue.add(new BigDecimal(oldValue));
        } else {
            cost = newValue.add(new BigDecimal(0));
        }
        return cost.doubleValue();
    }

    private Boolean isInteger(Instance in, String field) {
        if (in.getType().getAttribute(field) == null || in.getType().getAttribute(field).getValueClass() == null || !(in.getType().getAttribute(field).getValueClass().getName().equals("java.lang.Integer")))
            return false;
        else
            return true;
    }

    private Integer getInteger(String field, String value, short lineIndex) {

        if (!isEmptyOrNull(value)) {
            // Removes every non-digit, so "1 200" gives 1200 and "12.7" gives 127; a result that
            // is empty or above Integer.MAX_VALUE is logged and yields null.
            value = value.replaceAll("[^0-9]", "");
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                log.info("Неверный тип значения (" + value + ") в строке " + lineIndex);
            }
        }
        return null;
    }

    private Boolean isShort(Instance in, String field) {
        if (in.getType().getAttribute(field) == null || in.getType().getAttribute(field).getValueClass() == null || !(in.getType().getAttribute(field).getValueClass().getName().equals("java.lang.Short")))
            return false;
        else
            return true;
    }

    private Short getShort(String field, String value, short lineIndex) {

        if (!isEmptyOrNull(value)) {
            // Same cleaning as getInteger; values above 32767 fail to parse, are logged and yield
            // null.
            value = value.replaceAll("[^0-9]", "");
            try {
                return Short.parseShort(value);
            } catch (NumberFormatException e) {
                log.info("Неверный тип значения (" + value + ") в строке " + lineIndex);
            }
        }
        return null;
    }

    private Boolean isDate(Instance in, String field) {
        if (in.getType().getAttribute(field) == null || in.getType().getAttribute(field).getValueClass() == null || !(in.getType().getAttribute(field).getValueClass().getName().equals("java.util.Date")))
            return false;
        else
            return true;
    }

    private Date getDate(String field, String value, short lineIndex) {
        if (!isEmptyOrNull(value)) {
            // Slashes, pipes and hyphens become dots and any other non-digit is dropped, so
            // "01/02/2019"-style text is parsed as dd.MM.yyyy; failures are logged and yield null.
            value = value.replaceAll("[\\/||-]", ".").replaceAll("[^0-9\\.]", "");
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            Date rawDate = new Date();
            try {
                rawDate = dateFormat.parse(value);
                return rawDate;
            } catch (ParseException e) {
                log.info("Неверный тип значения (" + value + ") в строке " + lineIndex);
                e.printStackTrace();
            }
        }
        return null;
    }

    private Date focusPocus(String field, String value, short lineIndex) {
        if (!isEmptyOrNull(value)) {
            // Cleans the text like getDate, then expects plain digits in ddMMyy order and rebuilds
            // them as dd.MM.20yy; fewer than 4 characters are logged and yield null.
            value = value.replaceAll("[\\/||-]", ".").replaceAll("[^0-9\\.]", "");
            if (value.length() < 4) {
                log.info("Неверный тип значения (" + value + ") в строке " + lineIndex);
                return null;
            }
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            Date rawDate = new Date();
            try {
                rawDate = dateFormat.parse(value.substring(0, 2) + "." + value.substring(2, 4) + ".20" + value.substring(4));
                return rawDate;
            } catch (ParseException e) {
                log.info("Неверный тип значения (" + value + ") в строке " + lineIndex);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Deletes each instance, then empties the collection.
     */
    private void clear(Collection<Instance> col) {
        for (Instance in : col) {
            in.delete();
        }
        col.clear();
    }

    /**
     * Copies only the listed keys, missing ones as null, then empties temp so that the next row
     * starts with no cells.
     */
    private Map<String, String> removeUnnecessary(Map<String, String> temp, Map<String, String> data, ArrayList<String> keys) {
        for (String toCopy : keys) {
            data.put(toCopy, temp.get(toCopy));
        }
        temp.clear();
        return data;
    }

    /**
     * Null and "" are treated alike; whitespace-only text is not empty, but the importers trim
     * cells first.
     */
    private boolean isEmptyOrNull(String value) {
        return value == null || "".equals(value) ? true : false;
    }

    /**
     * Reads the attribute twice; a null or "" value counts as empty.
     */
    private boolean isEmptyOrNull(Instance in, String field) {
        return Util.get(in, field) == null || Util.get(in, field).equals("") ? true : false;
    }
}
