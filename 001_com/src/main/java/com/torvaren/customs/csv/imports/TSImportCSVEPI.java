/*
 * Imports a semicolon-separated CSV upload, decoded as Cp1251, into the declaration held by the
 * session form. The upload's file name prefix picks one of four importers: numbered wares, complex
 * cargo grouped by nomenclature code, additional documents per ware, or shipping transports. The
 * process method must run first, because it fills the shared fields (session, dec, fac,
 * globalDate, parser and the two flags) that every private helper reads. Ware helpers work on
 * whichever consignment is held in wareConsignment, so a caller sets that field before defineWare
 * or findWare. Classifier lookups and raw SQL on the Hibernate connection turn short codes into
 * classifier codes, unit codes and 10-digit nomenclature codes.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.condition.activity.EpiAddWareCondition;
import com.torvaren.customs.condition.activity.EpiAddWareConsignmentCondition;
import com.torvaren.customs.controls.CurrencyExchange;
import com.torvaren.customs.controls.TSCompute45EPIControl;
import com.torvaren.customs.dbserver.ServerDB;
import com.torvaren.customs.user.log.WareMysticismLogging;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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
 * An Activity that keeps each import's state in instance fields between the dispatch in process
 * and the per-format helpers. Instances are not reset between calls, so the two error strings keep
 * whatever earlier runs appended.
 */
@SuppressWarnings("unchecked")
public class TSImportCSVEPI implements Activity {

    private final Logger log = org.apache.log4j.Logger.getLogger(getClass());
    /**
     * Key under which the uploaded FileItem is stored in the request Parameters.
     */
    private static final String FILE_NAME = "fileName";
    //порядок соответствует колонкам строки CSV
    private static final String[] WARES = {
        "wareIndex",
        "description", "grossWeight", "netWeight", "netWeightNoPack", "invoiceCost", "customCost", "statisticCost", "nomenclature.code",
        "additionalSign", "intellectPropertySign", "country.code", "country.alpha2", "costMethod.code", "deliveryPlace", "deliveryTerms.code",
        "deliveryTermsRB.code", "placeQuantity", "pakageCode.code",
        "QuotaCurrencyCode.code", "quotaCurrencyQuantity", "quotaQuantity", "QuotaMeasureUnitQualifierCode.code", "QuotaMeasureUnitQualifierCode.short",
        "quantity", "exciseQuantity", "unit.code", "unit.short", "unitExcise.code", "unitExcise.short",
        "unitAmount", "unitAdd.code", "unitAdd.short", "anotherCorrections", "exciseCount",
        "PrecedingCustomsModeCode.code", "privilege1.code", "privilege2.code", "privilege3.code", "privilege4.code",
        "WareTransferFeature.code",
        "processingPeriod", "processingDocNumber", "processingDocDate",
        "processingPlace", "processingWareQuantity", "MeasureUnitQualifierCode.code", "MeasureUnitQualifierCode.short", "prcPlPostalCode",
        "ProcessingPlCountry.alpha2", "ProcessingPlCountry.short", "prcPlRegion", "prcPlCity", "prcPlStreetHouse",
        "processingOrg.name", "processingOrg.code", "processingOrg.postalCode", "processingOrg.region", "processingOrg.city", "processingOrg.streetHouse",
        "ProcessingOrgCountryCode.alpha2", "ProcessingOrgCountryCode.short", "processingOrgIdCard.number", "processingOrgIdCard.numberRB", "processingOrgIdCard.dateOfGrant", "PrcOrgIdCardCode.code"
    };
    /**
     * Column layout of a complex cargo row: 0 code, 1 description, 2 places, 3 gross weight, 4
     * invoice cost. processComplexCargo also reads further columns by position: 5 unitAmount, 6
     * quantity, 7 exciseQuantity, 8 currency alpha3 and 9 consignment index. update starts at 0
     * here, so column 0 is written to nomenclature.code.
     */
    private static final String[] COMPLEXCARGO = {
        "nomenclature.code", "description", "placeQuantity", "grossWeight", "invoiceCost"
    };
    /**
     * Applied with start 1, so column 0 only selects the ware by its position and is not written
     * to the document.
     */
    private static final String[] DOCS44 = {
        "wareIndex", "prDocumentNumber", "prDocumentDate", "customsPTO1.code", "PrDocumentModeCode.code",
        "prDocumentDateOn", "prDocumentDateOff", "presentingLackingDate", "temporaryImportCode", "temporaryImportDate", "customsPaymentModeCodeType.code", "supplyStatus", "processingPeriod", "countryCode.alpha2", "specialSimplifiedCode.code"
    };
    private static final String[] MARKINGS = {
        "wareIndex", "manufacturer", "tradeMark", "goodsMark", "goodsModel", "goodsMarking", "goodsStandard", "goodsSort", "dateIssue",
        "goodsQuantity", "MeasureUnitQualifierName.short", "MeasureUnitQualifierName.code", "description"
    };
    /**
     * Applied with start 0: column 0 is written as the VIN and is also the match key in
     * defineShippingTransport. Column 5 carries the nationality alpha2, which setCountryByAlpha2
     * later turns into a code.
     */
    private static final String[] SHIPPING_TRANSPORT = 
        {
         "transportDetails.vin","transportType.code",
         "transportMark.code","transportMark.name","transportDetails.transportIdentifier","transportNationality.alpha2",
        };
    /**
     * Hibernate session taken from the HTTP session. Its JDBC connection also runs the raw SQL in
     * the unit and code lookups.
     */
    private Session session;
    /**
     * Stays null unless the request carries groupWare. Only the value "1" makes defineWare merge
     * complex cargo rows that have the same code and currency.
     */
    private Boolean groupWare;
    /**
     * Set from the request's deleteExisting parameter. When TRUE, processDocs deletes a ware's
     * existing documents before it adds the first document from the file for that ware.
     */
    private Boolean deleteExisting;
    /**
     * Declaration instance taken from the session form. It is the root of every collection this
     * class reads or changes.
     */
    private Instance dec;
    /**
     * Current consignment. defineWare and findWare take their wares collection from it, so it must
     * be assigned before either runs.
     */
    private Instance wareConsignment;
    private  TypeFactory fac;
    /**
     * Date read from the request and passed to EpiAddWareCondition whenever a new ware is created.
     */
    private Date globalDate;
    private CSVParser parser;
    /**
     * Set by defineWare(String, String): false means an existing ware was matched.
     * updateComplexCargo reads it and then sets it back to true.
     */
    private Boolean wareIsNew;
    private Boolean wareConsignmentIsNew;
    /**
     * Comma-separated 1-based row numbers of complex cargo rows whose first column is empty, e.g.
     * "3, 7". It is put into the session after the import.
     */
    private String errComplexCargo="";
    /**
     * Row numbers of complex cargo rows whose code is longer than 10 characters, in the same "3,
     * 7" format.
     */
    private String errWareCode="";

    /**
     * Sets the shared fields, reads the two flags and then dispatches on the upper-cased file
     * name, so "tsware_01.csv" goes to processWare. A name with no known prefix reads nothing and
     * leaves dec unchanged. Only the ware and complex cargo imports are written to the
     * WareMysticismLogging log. The reader is closed in finally even when an importer throws.
     */
    public void process(Context parCtx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        // The form is kept in the parent context's session objects, not in parCtx.
        Context ctx = parCtx.getParent();
        Form form = (Form) ctx.getSessionObject("_form");
        session = (Session) request.getSession().getAttribute("hibernate_session");
        dec = form.getInstance();
        fac = parCtx.getTypeFactory();
        globalDate = Util.getGlobalDate(request);
        FileItem item = (FileItem) param.get(FILE_NAME);
        InputStreamReader reader = new InputStreamReader(item.getInputStream(), "Cp1251");
        parser = new CSVParser(reader, ';');
        try {
        wareIsNew = true;
        // A missing parameter leaves the flag at its previous value, which is null on a fresh
        // instance. The parameter is removed after it is read.
        if (param.getParameterValue("groupWare") != null) {
            groupWare = param.getParameterValue("groupWare").equals("1");
            param.remove("groupWare");
        }
        if (param.getParameterValue("deleteExisting") != null) {
            deleteExisting = param.getParameterValue("deleteExisting").equals("1");
            param.remove("deleteExisting");
        }
        String name=item.getName().toUpperCase();
        if (name.startsWith("TSWARE")){
            processWare(parCtx, mapping, request, response, param);
            new WareMysticismLogging().saveLog(request, dec,"importTSWAREcsv");
        }
        else if (name.startsWith("TSCOMPLEXCARGO")){
            processComplexCargo(parCtx, mapping, request, response, param);
            new WareMysticismLogging().saveLog(request, dec,"importTSCOMPLEXCARGOcsv");
        }
        else if (name.startsWith("TSDOCS44")){
            processDocs(parCtx, mapping, request, response, param);
        }
        else if (name.startsWith("TSSHIPPINGTRANSPORT")){
            processShippingTransport(parCtx, mapping, request, response, param);
        }
        } finally {
            reader.close();
        }
    }

    /**
     * Loads numbered ware rows into the first consignment. Column 0 picks the ware by its
     * position, and columns 1 onward are written through WARES. The sortIndex comes from
     * nextIndex, which counts accepted rows rather than using the index column.
     */
    private void processWare(Context parCtx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        String[] line = null;
        short nextIndex = 1;
        // Sets the static context on TSCompute45EPIControl before any compute call in the loop.
        TSCompute45EPIControl.ctx=parCtx;

        while ((line = parser.readNext()) != null) {
            if (line.length == 0) {
                continue;
            }
            for (int j=0;j<line.length;j++) {
            	line[j] = line[j].trim();
                // Column 18 is pakageCode.code in WARES. Its value is cut to two characters after
                // trimming, so "PK01 " becomes "PK".
                if (j==18 && line[j].length()>2) {
                    line[j] = line[j].substring(0, 2);
                }
            }
            Short index = (Short) Format.b(Short.class, line[0]);
            // Header rows, or rows whose first column does not yield a positive Short, are skipped
            // and do not advance nextIndex.
            if (index != null && index.shortValue() > 0) {
                // The String overload ignores its argument and returns the first consignment,
                // creating one if none exists.
                wareConsignment = defineWareConsignment("0");
                // An index beyond the current ware count appends blank wares up to that position.
                Instance ware = defineWare(index.shortValue());
                update(ware, WARES, line, nextIndex++);
                TSCompute45EPIControl.compute(parCtx,session,new Form(ware.getType(),ware));
            }
        }
    }

    /**
     * Builds wares from complex cargo rows, grouped into consignments by column 9. Each
     * consignment's old wares are replaced the first time its index appears in the file. Grouped
     * rows add their quantities and descriptions to an existing ware. Afterwards every consignment
     * of the declaration gets its cost totals and, where possible, a currency.
     */
    private void processComplexCargo(Context parCtx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        String[] line = null;
        short nextIndex = 1;
        // Counts every physical row, empty ones included, starting at 1. These numbers go into the
        // error strings.
        short lineIndex = 0;
        TSCompute45EPIControl.ctx=parCtx;
        HashMap<String, StringBuilder> wareDescriptionMap = new HashMap<String, StringBuilder>();
        Set<Short> wareShipmentIndexes = new HashSet<Short>();
        while ((line = parser.readNext()) != null) {
            lineIndex++;
            if (line.length == 0) {
                continue;
            }
            for (int j=0;j<line.length;j++) {
            	line[j] = line[j].trim();
            }
            String code = line[0];
            // A row with an empty code is recorded in errComplexCargo and not imported.
            if (code == null || "".equals(code)) {
                if ("".equals(errComplexCargo)) {
                    errComplexCargo+=lineIndex;
                } else {
                    errComplexCargo+=(", "+lineIndex);
                }
                continue;
            }
            // A header cell is skipped only on the first row. Elsewhere it would fail the length
            // check instead.
            if (lineIndex == 1 && code.equals("Код товара")) {
            	continue;
            }

            // Codes longer than 10 characters are recorded in errWareCode and skipped.
            if (code.length() > 10) {
                if ("".equals(errWareCode)){
                    errWareCode+=lineIndex;
                } else {
                    errWareCode+=(", "+lineIndex);
                }
                continue;
            }
            String currencyAlpha3 = line.length > 8 ? line[8] : "";
            // A missing or empty column 9 means consignment 1. A non-numeric value makes
            // Short.parseShort throw, which aborts the rest of the import.
            Short wareConsignmentIndex = line.length > 9 && !"".equals(line[9]) ? Short.parseShort(line[9]) : 1;
            wareConsignment = defineWareConsignment(wareConsignmentIndex);
            // The first row for a consignment index deletes that consignment's existing wares and
            // removes them from the declaration. Later rows with the same index in this file only
            // add wares.
            if (!wareShipmentIndexes.contains(wareConsignmentIndex)) {
                Collection<Instance> deleteCol = (Collection<Instance>) Util.get(wareConsignment, "wares");
                ((Collection<Instance>) Util.get(dec, "wares")).removeAll(deleteCol);
                clear(deleteCol);
                wareShipmentIndexes.add(wareConsignmentIndex);
            }
            // With grouping on, this may return an existing ware and set wareIsNew to false.
            // Otherwise a new ware is created, carrying the currency alpha3 from column 8.
            Instance ware = defineWare(code, currencyAlpha3);
            // Resolves the currency code from the alpha3 that defineWare stored.
            setCurrencyByAlpha3(parCtx, ware, "currencyCode");
            String code10 = getCode10(code, request);
            // Classifier and SQL lookups use the widened 10-digit code. The original code is
            // passed only for the fallback unit check.
            setUnits(parCtx, request, ware, code10, code);
            updateComplexCargo(ware, COMPLEXCARGO, line, nextIndex++, wareDescriptionMap);
            // Runs for new and merged wares alike, so a merged ware accumulates columns 5 to 7 on
            // top of its earlier values.
            updAmounts(ware, line);
            TSCompute45EPIControl.computeDifferentWaresCurrencies(session, parCtx, new Form(ware.getType(), ware));
        }
        // Covers every consignment of the declaration, including ones that no row in this file
        // touched.
        for (Instance wareCon : Util.getCollection(dec, "wareConsignment")) {
            Collection<Instance> wares = (Collection<Instance>) Util.get(wareCon, "wares");
            // A consignment is treated as single-currency when all its wares have the same
            // currency code, with null counted as "". An empty consignment also passes.
            if (isSameValueForCollection(wares, "currencyCode.code")) {
                // The consignment currency is filled only when it is still unset, and it is copied
                // from the first ware together with an exchange entry found for the consignment's
                // declaration date.
                if (Util.get(wareCon, "currency.code") == null && !wares.isEmpty()) {
                    Instance ware = wares.iterator().next();
                    Util.set(wareCon, Util.get(ware, "currencyCode.code"), "currency.code");
                	Util.set(wareCon, Util.get(ware, "currencyCode.alpha3"), "currency.alpha3");
                    Util.set(wareCon, Util.get(CurrencyExchange.find(parCtx, (String)Util.get(ware, "currencyCode.code"), (Date)Util.get(wareCon, "declarationDate")), "currency"), "currencyExchange.currency");
                }
                // totalCost is the sum of invoiceCost only for single-currency consignments.
                // customCost on the next line is summed in every case.
                Util.set(wareCon, doubleFieldsSum(wares, "invoiceCost"), "totalCost");
            }
            Util.set(wareCon, doubleFieldsSum(wares, "customCost"), "customCost");
            wareCon.store();
        }
        // Reports the collected row numbers through the session, under keys separate from the
        // import result.
        if(!"".equals(errComplexCargo)){
            parCtx.putSessionObject("complexCargoWaresCodesErr", errComplexCargo);
        }
        if(!"".equals(errWareCode)){
            parCtx.putSessionObject("complexCargoWrongWareCodesErr", errWareCode);
        }

    }

    /**
     * Compares every ware's value with every other ware's value, so the cost grows with the square
     * of the count. Nulls compare as "". For values "840", "840" and null, "840" differs from ""
     * and the result is false. An empty collection returns true.
     */
    private Boolean isSameValueForCollection(Collection<Instance> col, String field) {
        for (Iterator i = col.iterator(); i.hasNext();) {
            Instance first = (Instance) i.next();
            String firstValue = Util.get(first, field) != null ? (String) Util.get(first, field) : "";
            for (Iterator j = col.iterator(); j.hasNext();) {
                Instance second = (Instance) j.next();
                String secondValue = Util.get(second, field) != null ? (String) Util.get(second, field) : "";
                if (!firstValue.equals(secondValue)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates or updates one transport per row, matched by VIN. After each update, the nationality
     * code is looked up from the alpha2 in column 5.
     */
    private void processShippingTransport(Context parCtx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        String[] line = null;
        short nextIndex = 1;
        while ((line = parser.readNext()) != null) {
            if (line.length == 0) {
                continue;
            }
            if (line[0].equals("Номер шасси")) {
                continue; //первая строка - заголовок
            }
            for (int j=0;j<line.length;j++) {
            	line[j] = line[j].trim();
            }
            String number1 = line[0];
            Instance transport = defineShippingTransport(number1);
            update(transport, SHIPPING_TRANSPORT, line, nextIndex++, 0);
            // This runs after update so that the alpha2 just written from the row is the one
            // looked up.
            setCountryByAlpha2(parCtx, transport, "transportNationality");
        }
    }

    /**
     * Adds document rows to wares of the first consignment only. Without a consignment nothing is
     * read. Rows whose index is not a number, or does not match an existing ware, are skipped
     * without creating wares.
     */
    private void processDocs(Context parCtx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        Collection<Instance> wareConsignments = (Collection<Instance>) Util.get(dec, "wareConsignment");
        if (wareConsignments == null || wareConsignments.size() == 0) {
            return;
        }
        wareConsignment = wareConsignments.iterator().next();
        if (wareConsignment == null) {
            return;
        }
        String[] line = null;
        Set<Short> set = new HashSet<Short>();
        while ((line = parser.readNext()) != null) {
            if (line.length == 0) {
                continue;
            }
            Short index = (Short) Format.b(Short.class, line[0]);
            if (index == null) {
                continue;
            }
            Instance ware = findWare(index.shortValue());
            if (ware == null) {
                continue;
            }
            for (int j=0;j<line.length;j++) {
            	line[j] = line[j].trim();
            }

            Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "additionalDocuments");
            // The set records wares already handled in this file, so old documents are cleared at
            // most once per ware, before its first new document.
            if (!set.contains(index)) {
                if (deleteExisting != null && deleteExisting) {
                    clear(docs);
                }
                set.add(index);
            }
            // The new document sorts after those already present. With two kept documents it gets
            // 3; after clearing, the first one gets 1.
            short sort = (short) (docs.size() + 1);
            Type type = Util.getAttributeType(ware.getType(), "additionalDocuments");
            // The document is added to the ware's collection before update fills it and stores it.
            Instance doc = type.newInstance();
            docs.add(doc);
            update(doc, DOCS44, line, sort);
        }
    }

    /**
     * Skips column 0, which in ware and document rows holds the index rather than an attribute.
     */
    private void update(Instance in, String[] names, String[] values, short sortInd) {
        update(in, names, values, sortInd, 1);
    }

    //новая позиция заполняется из строки, у существующей накапливаются количества и описание
    private void updateComplexCargo(Instance in, String[] names, String[] values, short sortInd, HashMap<String, StringBuilder> wareDescriptionMap) {
        // A new ware is filled straight from the row, starting at column 0. A merged ware instead
        // gets its places, weight, cost and description added.
        if(wareIsNew){
            update(in, names, values, sortInd, 0);
        }else{
            // Keyed by nomenclature code. The map entry is what updateWareDescriptionByCode splits
            // when it runs in updateWareByCode.
            wareDescriptionMap.put((String)Util.get(in, "nomenclature.code"), wareDescriptionConcat(in, values[1]));
            updateWareByCode(in, values, wareDescriptionMap);
        }
        // Resets the flag so the next row counts as new unless defineWare reports a match.
        wareIsNew=true;
    }

    /**
     * Writes columns start through the shorter of the two arrays into the instance through a Form.
     * Short rows leave later attributes untouched, and extra columns are ignored. Rows with fewer
     * than two cells change nothing and are not stored.
     */
    private void update(Instance in, String[] names, String[] values, short sortInd, int start) {
        if (values.length < 2) {
            return;
        }
        Parameters param = new Parameters();
        for (int i=start; i<values.length && i<names.length; i++) {
            if (in.getType().getAttribute(names[i]) != null && in.getType().getAttribute(names[i]).getValueClass() != null &&
                    in.getType().getAttribute(names[i]).getValueClass().getName().equals("java.lang.Double")) {
                // Double attributes get comma decimals turned into dots and every other non-digit
                // removed, so "1 234,50" becomes "1234.50". A minus sign is removed too.
                values[i] =  values[i].replaceAll(",", ".").replaceAll("[^0-9\\.]", "");
            }
            // Every value is upper-cased, descriptions included.
            param.put(names[i], values[i].toUpperCase());
        }
        Form f = new Form(in.getType(), in);
        f.update(param);
        // sortIndex is set only on types that have the attribute.
        if (Util.isAvailable(in.getType(), "sortIndex")) {
            Util.set(in, new Short(sortInd), "sortIndex");
        }
        in.store();
    }

    /**
     * Adds one grouped row's places (column 2), gross weight (3) and invoice cost (4) to an
     * existing ware, stopping at the first column the row lacks. With 3 existing places and "2" in
     * the row, the result is 5. A non-numeric places value makes Integer.valueOf throw.
     */
    private void updateWareByCode(Instance in, String[] values, HashMap<String, StringBuilder> wareDescriptionMap) {
        if (values.length < 3) {
            return;
        }
        Integer currentPlaces = (Util.get(in, "placeQuantity") != null)? (Integer)Util.get(in, "placeQuantity") : new Integer(0);
        Integer addedPlaces = !"".equals(values[2].trim())? Integer.valueOf(values[2]) : new Integer(0);
        Util.set(in, currentPlaces.intValue() + addedPlaces.intValue(), "placeQuantity");
        if (values.length < 4) {
            in.store();
            return;
        }
        updWareDoubleParam(in,"grossWeight",values[3]);
        if (values.length < 5) {
            in.store();
            return;
        }
        updWareDoubleParam(in, "invoiceCost",values[4]);
        // The description is rebuilt only when the row reaches the invoice cost column. Shorter
        // rows leave it unchanged.
        updateWareDescriptionByCode(in, wareDescriptionMap);
        in.store();
    }

    /**
     * Splits the combined description into 250-character chunks. The first chunk goes to
     * description and each later one becomes an EpiWareDescription with sortIndex 1, 2 and so on.
     * 600 characters give 250, 250 and 100; exactly 250 gives a single chunk because the loop
     * needs more than 250. The map's StringBuilder is emptied as the chunks are cut.
     */
    private void updateWareDescriptionByCode(Instance ware, HashMap<String, StringBuilder> wareDescriptionMap) {
        String nomenclatureCode = (String) Util.get(ware, "nomenclature.code");
        StringBuilder wareDescription = wareDescriptionMap.get(nomenclatureCode);
        ArrayList<String> listDescription = new ArrayList<String>();
        while (wareDescription.length() > 250) {
            listDescription.add(wareDescription.substring(0, 250));
            wareDescription.delete(0, 250);
        }
        listDescription.add(wareDescription.substring(0, wareDescription.length()));
        Collection<Instance> currentWareDescriptions = Util.getCollection(ware, "descriptions");
        // Existing extra descriptions are only removed from the collection here, not deleted.
        currentWareDescriptions.clear();
        for (int j = 0; j < listDescription.size(); j++) {
            if (j == 0) {
                Util.set(ware, listDescription.get(j), "description");
            } else {
                Instance wareDescr = TypeFactory.newInstance().getType("EpiWareDescription").newInstance();
                Util.set(wareDescr, listDescription.get(j), "description");
                Util.set(wareDescr, (short)j, "sortIndex");
                currentWareDescriptions.add(wareDescr);
            }
        }
    }

    /**
     * Joins description and the extra descriptions with no separator, because they are chunks of
     * one earlier string. It then appends "; " and the new text: "BOLTS" plus "NUTS" gives "BOLTS;
     * NUTS". The result is cut to 1000 characters, which fits in at most four chunks.
     */
    private StringBuilder wareDescriptionConcat(Instance ware, String wareDesciption) {
        StringBuilder builder = new StringBuilder();
        if(Util.get(ware, "description") != null){
            builder.append((String) Util.get(ware, "description"));
        }
        Collection<Instance> wareDescription = Util.getCollection(ware, "descriptions");
        if(!wareDescription.isEmpty()){
            for (Instance descr : wareDescription) {
                builder.append((String) Util.get(descr, "description"));
            }
        }
        builder.append("; ").append(wareDesciption);
        return (builder.length() > 1000) ? builder.delete(1000, builder.length()) : builder;
    }

    /**
     * Adds a cell to a Double attribute through BigDecimal so decimal sums stay exact: 0.1 plus
     * 0.2 stores 0.3, not 0.30000000000000004. Empty cells are ignored. A cell with no digits,
     * such as "abc", becomes "" after cleaning and makes new BigDecimal throw.
     */
    private void updWareDoubleParam(Instance in, String paramName, String val) {
        if ("".equals(val)) {
            return;
        }
        double currVal = Util.get(in , paramName) != null ? (Double)Util.get(in, paramName) : 0.0;
        BigDecimal res = new BigDecimal("" + currVal);
        res = res.add(new BigDecimal( val.replaceAll(",", ".").replaceAll("[^0-9\\.]", "") ));
        Util.set(in, res.doubleValue(), paramName);
    }

    /**
     * Returns the ware at 1-based position ind in the consignment's iteration order. If there are
     * fewer wares, it creates blank ones until the count reaches ind and returns the last. With 2
     * wares and ind 5, three are created and the fifth is returned. Each new ware is added to both
     * the consignment and the declaration, stored and initialised.
     */
    private Instance defineWare(int ind) {
        Type type = Util.getAttributeType(wareConsignment.getType(), "wares");
        Collection<Instance> wares = (Collection<Instance>) Util.get(wareConsignment, "wares");
        Collection<Instance> waresFromDecl = (Collection<Instance>) Util.get(dec, "wares");
        int size = wares.size();
        if (ind > size) {
            Instance ware = null;
            for (int i = 0; i < ind - size; i++) {
                ware = type.newInstance();
                wares.add(ware);
                waresFromDecl.add(ware);
                ware.store();
                EpiAddWareCondition.set(session, fac, new Form(type, ware), globalDate);
            }
            return ware;
        } else {
            List<Instance> list = new ArrayList<Instance>();
            list.addAll(wares);
            return list.get(ind - 1);
        }
    }

    /**
     * New transports are only added to the collection here. The update call that follows stores
     * them.
     */
    private Instance defineShippingTransport(String number1) {
        Type type = Util.getAttributeType(dec.getType(), "transportDetails");
    	Collection<Instance> transports = (Collection<Instance>) Util.get(dec, "transportDetails");
    	// A non-empty VIN is matched against existing transports, ignoring case. An empty VIN or
    	// an unmatched one gets a newly appended transport entry.
    	if (number1!=null && !number1.equals("")) {
            for (Instance tr : transports) {
    			if (number1.equalsIgnoreCase((String)Util.get(tr, "transportDetails.vin"))) {
                    return tr;
                }
            }
    		Instance tr1 = type.newInstance();
            transports.add(tr1);
            return tr1;
    	} else {
            Instance tr = type.newInstance();
            transports.add(tr);
            return tr;
        }
    }

    /**
     * Looks a ware up by position like defineWare(int), but never creates one. Returns null
     * outside 1 to size.
     */
    private Instance findWare(int ind) {
        Collection<Instance> wares = (Collection<Instance>) Util.get(wareConsignment, "wares");
        if (ind < 1 || ind > wares.size()) {
            return null;
        }
        List<Instance> list = new ArrayList<Instance>();
        list.addAll(wares);
        return list.get(ind - 1);
    }

    /**
     * Deletes each instance and then empties the collection. Clearing comes after the loop so the
     * collection is not changed while it is being iterated.
     */
    private void clear(Collection<Instance> col) {
        for (Instance in : col) {
            in.delete();
        }
        col.clear();
    }

    /**
     * Finds the consignment whose sortIndex equals index. If none matches, a new one is created
     * with that sortIndex, stored and initialised. Index 2 with only consignment 1 present creates
     * consignment 2.
     */
    private Instance defineWareConsignment(Short index) {
        Type type = Util.getAttributeType(dec.getType(), "wareConsignment");
        Collection<Instance> wareConsignments = Util.getCollection(dec, "wareConsignment");
        for (Instance wareConsignment : wareConsignments) {
            Short wareConsignmentIndex = (Short)Util.get(wareConsignment, "sortIndex");
            if(wareConsignmentIndex != null && index.compareTo(wareConsignmentIndex)== 0) {
                return wareConsignment;
            }
        }
        Instance consignment = type.newInstance();
        Util.set(consignment, index, "sortIndex");
        wareConsignments.add(consignment);
        consignment.store();
        EpiAddWareConsignmentCondition.set(new Form(type, consignment));
        wareConsignmentIsNew = true;
        return consignment;
    }

    /**
     * The argument is never read. The result is the first consignment, or a new stored one without
     * a sortIndex when the collection is empty or its first element is null.
     */
    private Instance defineWareConsignment(String index) {
        Type type = Util.getAttributeType(dec.getType(), "wareConsignment");
        Collection<Instance> wareConsignment = (Collection<Instance>) Util.get(dec, "wareConsignment");
        if (wareConsignment.size() > 0) {
            Instance first = wareConsignment.iterator().next();
            if (first != null) {
                return first;
            }
        }
        Instance consignment = type.newInstance();
        wareConsignment.add(consignment);
        consignment.store();
        EpiAddWareConsignmentCondition.set(new Form(type, consignment));
        wareConsignmentIsNew = true;
        return consignment;
    }

    /**
     * With groupWare TRUE, returns an existing ware whose code and currency alpha3 both match,
     * treating nulls as "", and sets wareIsNew false. Otherwise it creates, stores and initialises
     * a new ware in both the consignment and the declaration, setting the alpha3 only when it is
     * non-empty.
     */
    private Instance defineWare(String code, String currency) {
        Type type = Util.getAttributeType(wareConsignment.getType(), "wares");
        Collection<Instance> wares = (Collection<Instance>) Util.get(wareConsignment, "wares");
        Collection<Instance> waresFromDecl = (Collection<Instance>) Util.get(dec, "wares");
        if (groupWare != null && groupWare) {
            for (Instance ware : wares) {
                String wareCurrency = (Util.get(ware, "currencyCode.alpha3") != null) ? (String) Util.get(ware, "currencyCode.alpha3") : "";
                String wareCode = (Util.get(ware, "nomenclature.code") != null) ? (String) Util.get(ware, "nomenclature.code") : "";
                if (code.equals(wareCode) && currency.equals(wareCurrency)) {
                    wareIsNew = false;
                    return ware;
                }
            }
        }
        Instance ware = type.newInstance();
        if(currency.length() > 0){
            Util.set(ware, currency, "currencyCode.alpha3");
        }
        wares.add(ware);
        waresFromDecl.add(ware);
        ware.store();
        EpiAddWareCondition.set(session, fac, new Form(type, ware), globalDate);
        wareIsNew = true;
        return ware;
    }

    /**
     * Looks up the nomenclature classifier entry valid today with the "Unique" filter. The first
     * match's unitCode becomes unitAdd.code. The ware is stored even when nothing matched.
     */
    private void setUnitAdd(Context parCtx, Instance in, String code) {
        Type type = null;
        type = parCtx.getTypeFactory().getType("FetchNomenclatureClassifier");
        Instance ex = type.newInstance();
        Util.set(ex, code, "code");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType) type).filterByExample("Unique", ex).getInstances();
        if (!col.isEmpty()) {
        	Instance inTNVED = col.iterator().next();
            if (Util.get(inTNVED,"unitCode") != null) {
                Util.set(in, Util.get(inTNVED,"unitCode"), "unitAdd.code");
            }
        }
        in.store();
    }

    /**
     * Binds the four validity dates for pt and sub, then the code, then the direction, in the
     * order makeSubNomenclatureConditions emits its placeholders. The date is the declaration
     * date, or today when it is unset. The first unit code returned is written; with no row or an
     * SQL error, "" is written over the field.
     */
    private void setUnitByCode(HttpServletRequest request, Instance in, String code, String field) throws UJSException {
        String tmp = "select distinct(unitcode) from PaymentsType AS pt INNER JOIN SubNomenclature AS sub ON sub.paymentTypeCode = pt.code where " + makeSubNomenclatureConditions(field);

        log.info("Define SubNomenclaturesII");
        log.info(tmp);
        Connection connection = null;
        String unit = "";

        try {
            connection = session.connection();
            PreparedStatement ps = connection.prepareStatement(tmp);
            Date declDate = (Util.get(dec, "declarationDate") == null) ? Util.getCurrentDate() : (Date)Util.get(dec, "declarationDate");
            for (int i=0; i<4; i++) {
                ps.setDate(i + 1, new java.sql.Date(declDate.getTime()));
            }
            ps.setString(5, code);
            boolean direction = DefineDirection.isImport(dec.getType(), dec);
            ps.setBoolean(6, direction);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
            	unit = rs.getString("unitcode");
            }
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            log.info("Невозможно выполнить SQL операцию.");
        } finally {
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.commit();
                }
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }
        }
        Util.set(in, unit, field);
        in.store();
    }

    /**
     * Builds the WHERE clause with six placeholders: four validity dates, the code and the
     * direction. "unit.code" restricts payment types to 2 or 5 and "unitExcise.code" to 3; any
     * other field adds no payment type filter.
     */
    private String makeSubNomenclatureConditions(String field) {
        StringBuffer s = new StringBuffer();
        s.append(makeOnOff(new String[] {"pt", "sub"}));
        if ("unit.code".equals(field)) {
            s.append(" and (pt.paymentType=2 or pt.paymentType=5)");
        }
        if ("unitExcise.code".equals(field)) {
            s.append(" and pt.paymentType=3");
        }
        s.append(" and sub.nomenclatureCode=? and (pt.direction=? or pt.direction is null) and sub.specificType<>5 ");
        return s.toString();
    }

    /**
     * Gives a validity test with two placeholders, where a null offDate means open-ended. "nom"
     * yields "nom.onDate<=? and (nom.offDate>=? or nom.offDate is null)".
     */
    private String makeOnOff(String prefix) {
        return prefix + ".onDate<=? and (" + prefix + ".offDate>=? or " + prefix + ".offDate is null)";
    }

    /**
     * Joins one validity test per prefix with " and ", adding two placeholders per prefix.
     */
    private String makeOnOff(String[] pr) {
        StringBuffer s = new StringBuffer();
        for (int i=0; i<pr.length; i++) {
            s.append(makeOnOff(pr[i]));
            if (pr.length-1 != i) {
                s.append(" and ");
            }
        }
        return s.toString();
    }

    /**
     * Sums a Double attribute through BigDecimal, counting nulls as 0. An empty collection gives
     * 0.
     */
    private Double doubleFieldsSum(Collection<Instance> col, String field) {
        if(col.isEmpty()) {
            return 0d;
        }
    	BigDecimal res = new BigDecimal(0);
    	for (Instance in : col) {
            double currVal = Util.get(in , field) != null ? (Double)Util.get(in, field) : 0.0;
            BigDecimal curr = new BigDecimal("" + currVal);
            res = res.add(curr);
    	}
    	return res.doubleValue();
    }

    /**
     * Copies the unit's short name from the classifier only when exactly one entry valid today
     * matches the code. Otherwise the short name is left as it was.
     */
    private void setUnitName(Context parCtx, Instance currentInstance, String prop) {
        Type type = parCtx.getTypeFactory().getType("UnitClassifier");
        Instance ex = type.newInstance();
        String code = (String)Util.get(currentInstance, prop+".code");
        Util.set(ex, code, "code");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType)type).filterByExample(ex).getInstances();
        if (col.size()==1) {
            String name = (String)Util.get(col.iterator().next(), "short");
            Util.set(currentInstance, name, prop+".short");
            currentInstance.store();
        }
    }

    /**
     * Fills the additional, main and excise units in that order. Each code is set before its short
     * name is looked up.
     */
    private void setUnits(Context parCtx, HttpServletRequest request, Instance in, String code10, String code) throws UJSException {
        //unitAdd UZS
        setUnitAdd(parCtx, in, code10);
        setUnitName(parCtx, in, "unitAdd");
        //unit TNP
        setUnitByCode(request, in, code10, "unit.code");
        // The "168" fallback is used only when the SQL found no main unit and findPaymentUnitCode
        // confirms it for the original, possibly shorter, code.
        if (Util.isEmptyOrNull(in, "unit.code") && findPaymentUnitCode(request, dec, code, "168")) {
            Util.set(in, "168", "unit.code");
        }
        setUnitName(parCtx, in, "unit");
        //unitExcise UEP
        setUnitByCode(request, in, code10, "unitExcise.code");
        setUnitName(parCtx, in, "unitExcise");
    }

    /**
     * Adds columns 5, 6 and 7 to unitAmount, quantity and exciseQuantity. Each is added only when
     * its unit code is set and non-empty. Rows shorter than six cells return without storing.
     */
    private void updAmounts(Instance in, String[] values) {
    	String s = (String)Util.get(in, "unitAdd.code");
        if (values.length < 6) {
        	return;
        }
        if ((Util.get(in, "unitAdd.code") != null) && !"".equals(s)) {
            updWareDoubleParam(in, "unitAmount", values[5]);
        }
        if (values.length < 7) {
            in.store();
            return;
        }
        s = (String)Util.get(in, "unit.code");
        if ((Util.get(in, "unit.code") != null) && !"".equals(s)) {
            updWareDoubleParam(in, "quantity" ,values[6]);
        }
        if (values.length < 8) {
            in.store();
            return;
        }
        s = (String)Util.get(in, "unitExcise.code");
        if ((Util.get(in, "unitExcise.code") != null) && !"".equals(s)) {
            updWareDoubleParam(in, "exciseQuantity", values[7]);
        }
        in.store();
    }

    /**
     * A 10-character code is returned as it is. Otherwise the first 10-digit nomenclature code
     * valid on the declaration date that starts with the given code is used, in the order the
     * database returns rows. With no match the original code is kept. An SQL error throws
     * UJSException and stops the import.
     */
    private String getCode10(String code, HttpServletRequest request) throws UJSException {
        if (code.length() == 10) {
            return code;
        }
        String sql = "select code from Nomenclature nom where " +
            ServerDB.getLength("code") + "=10 and " +
            ServerDB.getSubstring("code", "1", code.length() + "") + "=? and " +
            makeOnOff("nom");

        Connection connection = null;
        String code10 = "";

        try {
            connection = session.connection();
            PreparedStatement ps = connection.prepareStatement(sql);
            Date declDate = (Util.get(dec, "declarationDate") == null) ? Util.getCurrentDate() : (Date)Util.get(dec, "declarationDate");
            // The prefix comes first here, because the substring test precedes the validity dates
            // in the SQL.
            ps.setString(1, code);
            for (int i=0; i<2; i++) {
                ps.setDate(i + 2, new java.sql.Date(declDate.getTime()));
            }
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                code10 = resultSet.getString("code");
            } else {
                code10 = code;
            }
            ps.close();
            connection.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new UJSException ("Невозможно выполнить SQL операцию.", e);
        } finally {
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.commit();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return !"".equals(code10)? code10 : code;
    }

    /**
     * Reports whether a valid 10-digit nomenclature entry starting with nomCode carries the given
     * unit for this direction, excluding payment type 3. Codes shorter than six characters return
     * false without a query. SQL errors are logged and give false.
     */
    protected boolean findPaymentUnitCode(HttpServletRequest request, Instance dec, String nomCode, String unitCode) {
        if (nomCode.length() < 6) return false;
        boolean res = false;

        String tmp = "select count(*) as totalC from PaymentsType AS pt INNER JOIN SubNomenclature AS sub INNER JOIN Nomenclature AS nom ON nom.code = sub.nomenclatureCode ON sub.paymentTypeCode = pt.code where " +
                this.makeSubNomenclatureConditions(nomCode.length());
        log.info("Searching unitCode in SubNomenclatures");
        log.info(tmp);
        long start = System.currentTimeMillis();
        Connection con = null;
        try {
            con = session.connection();
            PreparedStatement ps = con.prepareStatement(tmp);
            Date currentDate = (Util.get(dec, "declarationDate") == null)
                ? Util.getCurrentDate()
                : (Date)Util.get(dec, "declarationDate");
            // Six dates for the three validity tests, then the code, unit and direction at
            // positions 7 to 9, matching the clause built by the int overload.
            for (int i=0; i<6; i++) {
                ps.setDate(i + 1, new java.sql.Date(currentDate.getTime()));
            }
            boolean direction = DefineDirection.isImport(dec.getType(), dec);
            int j = 7;
            ps.setString(j++, nomCode);
            ps.setString(j++, unitCode);
            ps.setBoolean(j++, direction);
            ResultSet rs = ps.executeQuery();
            long end = System.currentTimeMillis();
            log.info("Call Payments : " + (end-start));
            if (rs.next() && rs.getInt(1) > 0) {
                res = true;
            }
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            log.info("Невозможно выполнить SQL операцию.");
        } finally {
            try {
                if (con != null && !con.isClosed()) {
                    con.commit();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Builds nine placeholders in this order: six validity dates for pt, sub and nom, the code
     * prefix of length nomLength, the unit code and the direction.
     */
    protected String makeSubNomenclatureConditions(int nomLength) {
        StringBuffer s = new StringBuffer();
        s.append(makeOnOff(new String[] {"pt", "sub", "nom"}));
        s.append(" and ");
        s.append(ServerDB.getLength("sub.nomenclatureCode") + "=10 and " + ServerDB.getSubstring("sub.nomenclatureCode", "1", nomLength + "") + "=?");
        s.append(" and ");
        s.append("sub.unitCode=?");
        s.append(" and ");
        s.append("(pt.direction=? or pt.direction is null)");
        s.append(" and ");
        s.append("pt.paymentType <> 3");
        return s.toString();
    }

    /**
     * Sets the currency code from the alpha3 only when exactly one "OnOff" classifier entry valid
     * today matches. Otherwise the code is left unchanged.
     */
    private void setCurrencyByAlpha3(Context parCtx, Instance currentInstance, String prop) {
        Type type = parCtx.getTypeFactory().getType("CurrencyClassifier");
        Instance ex = type.newInstance();
        String alpha3 = (String)Util.get(currentInstance, prop+".alpha3");
        Util.set(ex, alpha3, "alpha3");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
        if (col.size()==1) {
            Instance in = col.iterator().next();
            String code = (String)Util.get(in, "code");
            Util.set(currentInstance, code, prop+".code");
            currentInstance.store();
        }
    }

    /**
     * Resolves the country code from the alpha2 the same way: only a single match valid today sets
     * it and stores the instance.
     */
    private void setCountryByAlpha2(Context parCtx, Instance currentInstance, String prop) {
        Type type = parCtx.getTypeFactory().getType("CountryTSClassifier");
        Instance ex = type.newInstance();
        String alpha2 = (String)Util.get(currentInstance, prop + ".alpha2");
        Util.set(ex, alpha2, "alpha2");
        Util.set(ex, Util.getCurrentDate(), "onDate");
        Util.set(ex, Util.getCurrentDate(), "offDate");
        Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff",ex).getInstances();
        if (col.size()==1) {
            Instance in = col.iterator().next();
            String code = (String)Util.get(in, "code");
            Util.set(currentInstance, code, prop+".code");
            currentInstance.store();
        }
    }
}
