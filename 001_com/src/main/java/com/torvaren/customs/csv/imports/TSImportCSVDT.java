/*
 * Imports a semicolon-separated CSV upload, read as Cp1251, into the declaration instance held by
 * the current form. process picks one handler from the upper-cased file-name prefix, and every
 * handler then reads the shared parser row by row. Rows are tied to goods items in the
 * declaration's "wares" collection, either by a 1-based number in column 0 or by matching code,
 * country and producer. Values go into items or child collections through column-to-attribute
 * arrays and Form.update, with unit, country and nomenclature lookups done through classifier
 * filters or SQL on the Hibernate session's connection. Problems found are gathered in string and
 * list fields and published as session objects for the page.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.condition.activity.TSAddWareCondition;
import com.torvaren.customs.control.common.CheckSpecificPayments;
import com.torvaren.customs.controls.TSCompute45Control;
import com.torvaren.customs.controls.TSCompute46Control;
import com.torvaren.customs.dbserver.ServerDB;
import com.torvaren.customs.user.log.WareMysticismLogging;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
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
import java.math.RoundingMode;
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
import java.util.HashSet;
import java.util.LinkedHashSet;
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
 * Stateful activity: process overwrites session, dec, fac, globalDate and parser on each call, and
 * every handler reads them, so they must be set before any handler runs. The error strings,
 * errGroupWare and wareLineIndex are set only at construction and only appended to afterwards, so
 * their contents carry over between calls on the same instance.
 */
public class TSImportCSVDT implements Activity {
    private final Logger log = Logger.getLogger(getClass());
	/**
	 * Key under which the request Parameters hold the uploaded FileItem; process and
	 * processComplexCargo both read it.
	 */
	private static final String FILE_NAME = "fileName";
	/**
	 * Column-to-attribute map for TSWARE and TSWAREDT rows: column k goes to WARES[k]. update
	 * starts at 1, so column 0 (the item number) only selects the ware and is never written.
	 * processWare reads column 8 (nomenclature.code) and column 11 (country.code) directly, so
	 * inserting or removing a name shifts those positions and every later column.
	 */
	private static final String[] WARES = {
		"wareIndex","description","grossWeight","netWeight","netWeightNoPack",
		"invoiceCost","customCost","statisticCost","nomenclature.code",
		"additionalSign","intellectPropertySign",
		"country.code","country.alpha2",
		"costMethod.code","deliveryPlace",
		"deliveryTerms.code",
		"deliveryTermsRB.code",
		"pakageQuantity",
		"rBCargoKind",
		"QuotaCurrencyCode.code","quotaCurrencyQuantity",
		"quotaQuantity","QuotaMeasureUnitQualifierCode.code","QuotaMeasureUnitQualifierCode.short",
		"quantity",
		"exciseQuantity",
		"unit.code","unit.short",
		"unitExcise.code","unitExcise.short",
		"unitAmount","unitAdd.code","unitAdd.short",
		"anotherCorrections",
		"exciseCount",
		"PrecedingCustomsModeCode.code",
		"privilege1.code",
		"privilege2.code",
		"privilege3.code",
		"privilege4.code",
		"WareTransferFeature.code",
		"processingPeriod","processingDocNumber","processingDocDate","processingPlace","processingWareQuantity","MeasureUnitQualifierCode.code","MeasureUnitQualifierCode.short","prcPlPostalCode","ProcessingPlCountry.alpha2","ProcessingPlCountry.short","prcPlRegion","prcPlCity","prcPlStreetHouse","processingOrg.name","processingOrg.code","processingOrg.postalCode","processingOrg.region","processingOrg.city","processingOrg.streetHouse","ProcessingOrgCountryCode.alpha2","ProcessingOrgCountryCode.short","processingOrgIdCard.number","processingOrgIdCard.numberRB","processingOrgIdCard.dateOfGrant","PrcOrgIdCardCode.code",
		"prGroupWare",
		"wareFeatures"};
	/**
	 * Map for TSDOCS44 rows, which become presented documents. update handles prDocumentName
	 * (position 16) by reading PrDocumentModeCode.code (position 4) from the parameters already
	 * collected, so the mode code has to stay ahead of the name in this array.
	 */
	private static final String[] DOCS44 = {
		"wareIndex",
		"prDocumentNumber",
		"prDocumentDate",
		"customsCode",
		"PrDocumentModeCode.code",
		"prDocumentDateOn","prDocumentDateOff","presentingLackingDate","temporaryImportCode","temporaryImportDate","customsPaymentModeCodeType.code","supplyStatus","processingPeriod",
		"countryCode.alpha2",
		"specialSimplifiedCode.code",
		"custDocRegNumber","prDocumentName",
		"PreferenciiDocID.code",
		"providingIndicationMark"};
	/**
	 * Map for TSDOCS40 preceding-document rows. The empty strings only keep later columns at their
	 * positions. update reads some columns from this layout by fixed index: 7 is the document name
	 * it parses a date from, and 10, 11 and 13 (basis unit, duty rate, duty currency) drive the
	 * exchange-rate lookup. processAdditionalDocs rounds column 8 (customCost).
	 */
	private static final String[] DOCS40 = {
		"wareIndex",
		"precedingDocumentWareNumber",
		"netWeightQuantity",
		"customsCountryCode.alpha2",
		"goodsQuantity","SupplMeasureUnitQualifier.short","SupplMeasureUnitQualifier.code",
		"precedingDocumentName",
		"customCost","basisQuantity","BasisMeasureUnitQualifier.code",
		"dutyRate","dutyUnit","DutyCurrency.code",
		"exciseRate","exciseUnit","ExciseCurrency.code","ExciseMode.code",
		"taxRate","",				"",
		"preferenceRate",
		"dutyRatePercent",
		"specific2Rate","",
		"specificRate","","",
	};
	/**
	 * Map for TSMARKINGS rows, each of which becomes one DTWareGroupInformation entry of the ware
	 * numbered in column 0.
	 */
	private static final String[] MARKINGS = {
		"wareIndex",
		"manufacturer",
		"tradeMark",
		"goodsMark",
		"goodsModel",
		"goodsMarking",
		"goodsStandard",
		"goodsSort",
		"dateIssue",
		"goodsQuantity","MeasureUnitQualifierName.short","MeasureUnitQualifierName.code",
		"description",
		"serialNumber"};

	/**
	 * Map for TRANSP rows, each of which becomes one DTAutoInfo entry. processTransp skips the
	 * first row as a header before using this map.
	 */
	private static final String[] TRANSP = {
		"wareIndex",
		"model",
		"originalModel",
		"yearBuiltSTR1",
		"MarkiTSCode.code",
		"vin",
		"chassisNumber",
		"bodyNumber",
		"EngineVolumeQuanity"};
	/**
	 * Map for TSSHIPPINGTRANSPORT rows. update is called with start 0, so column 0 is written to
	 * transportRecord.vin. The same column is the key defineShippingTransport uses to find an
	 * existing transport entry.
	 */
	private static final String[] SHIPPING_TRANSPORT = {
		"transportRecord.vin",
		"transportKindCode.code",
		"transportMarkCode.code",
		"transportMarkCode.name",
		"transportRecord.transportIdentifier",
		"transportMeansNationality.alpha2",};

	/**
	 * Attribute list for TSCOMPLEXDT. Positions here are not CSV columns: updateExceptInterval(…,
	 * 0, 1, 13) reads positions 0 and 1 from columns 0 and 1, and every later position p from
	 * column p+12. So pakageQuantity (p=2) comes from column 14, invoiceCost (7) from 19,
	 * country.alpha2 (16) from 28 and customCost (18) from 30. traceabilityQuantity is taken from
	 * column 39 instead.
	 */
	private static final String[] COMPLEXCARGO = {"nomenclature.code",
		"description",
		"pakageQuantity",
		"rBCargoKind",
		"grossWeight",
		"netWeight",
		"netWeightNoPack",
		"invoiceCost",
		"unitAmount",
		"quantity",
		"unit.code",
		"exciseQuantity",
		"dueQuantity",
		"unitDue.code",
		"STZQuantity",
		"unitSTZ.code",
		"country.alpha2",
		"prGroupWare","customCost","statisticCost","traceabilityQuantity"};

	/**
	 * Same layout as COMPLEXCARGO without the last three names, so TSCOMPLEXPRODUCER rows never
	 * take customs cost, statistic cost or traceability quantity through updateExceptInterval.
	 */
	private static final String[] COMPLEXCARGONEW = {"nomenclature.code",
		"description",
		"pakageQuantity",
		"rBCargoKind",
		"grossWeight",
		"netWeight",
		"netWeightNoPack",
		"invoiceCost",
		"unitAmount",
		"quantity",
		"unit.code",
		"exciseQuantity",
		"dueQuantity",
		"unitDue.code",
		"STZQuantity",
		"unitSTZ.code",
		"country.alpha2",
		"prGroupWare"};

	/**
	 * Attribute order for the marking block of complex-cargo rows. updateComplexMarkings copies
	 * CSV columns 2 to 13 into positions 0 to 11 and calls update with start 0, so column 2
	 * becomes description and column 13 becomes MeasureUnitQualifierName.code.
	 */
	private static final String[] COMPLEXMARKINGS = {
		"description",
		"manufacturer",
		"tradeMark",
		"goodsMark",
		"goodsModel",
		"goodsMarking",
		"goodsStandard",
		"serialNumber",
		"goodsSort",
		"dateIssue",
		"goodsQuantity","MeasureUnitQualifierName.code"};

	private static final String[] COMPLEXDOCS40 = {"precedingDocumentName","precedingDocumentWareNumber"};

	/**
	 * Names for updateMarks. That method only compares names[0] and names[2] with fixed strings
	 * and takes values from columns 3 and 4, not from the positions of this array.
	 */
	private static final String[] MARKINGLIST = {"identificationKindCode","identificationNumber","aggregatedCode"};

	/**
	 * Single name for updateContainer, which writes it from CSV column 1.
	 */
	private static final String[] CONTAINER = {"containerIdentificaror"};
	
	/**
	 * Column list for TS_RS rows. updateWareRS assigns columns by fixed index and uses this array
	 * only for its length in a log message.
	 */
	private static final String[] DTUSULWARE = { 
			"wareIndex",
			"transpCategory",
			"standard","nomenclature.code",
			"pakageQuantity",
			"utAutoMark",
			"utAutoModel","utAutoVin",
			"utAutoFactoryNumber","quantity",
			"unitExcise.code",
			"exciseQuantity",
			"unitExcise2.code","trailerQuantity","kwtPower","horsePower","utAutoDateIssue"};
	
	
	/**
	 * Hibernate session taken from the HTTP session. Its JDBC connection runs the SQL lookups, and
	 * it is passed to the compute and condition helpers.
	 */
	private Session session;
	/**
	 * Declaration instance of the current form; every handler reads and extends its "wares"
	 * collection.
	 */
	private Instance dec;
	private TypeFactory fac;
	/**
	 * Date from the request, passed to TSAddWareCondition each time a new ware is created.
	 */
	private Date globalDate;
	/**
	 * Parser shared by all handlers. Each handler consumes it to the end, so only one handler can
	 * read a given upload.
	 */
	private CSVParser parser;
	/**
	 * Null unless the request carried "groupWare". Only true makes defineWareByCode* look for an
	 * existing ware to merge into; otherwise every row gets a new ware.
	 */
	private Boolean groupWare;
	/**
	 * Null unless the request carried "deleteExisting". processDocs and processTsRs clear existing
	 * data only when this is true.
	 */
	private Boolean deleteExisting;
	/**
	 * Set by defineWareByCode* to false when a row merged into an existing ware.
	 * processComplexCargo and updateComplexCargo read it, and updateComplexCargo sets it back to
	 * true after each row.
	 */
	private Boolean wareIsNew;
	/**
	 * Reset to false per row by processWare/processWareDt. update sets it when the customCost
	 * column is non-empty, which decides whether TSCompute45Control runs.
	 */
	private Boolean isCustomCostFilled;
	/**
	 * Same per-row flag for statisticCost; TSCompute46Control runs only when customs cost came
	 * from the file and statistic cost did not.
	 */
	private Boolean isStatisticCostFilled;
	/**
	 * Comma-separated CSV line numbers of complex-cargo rows with an empty item code.
	 */
	private String errComplexCargo = "";
	
	/**
	 * Line numbers of complex-cargo rows whose item code is longer than 10 characters.
	 */
	private String errWareCode = "";

	/**
	 * Item numbers from TSMARKWARE that had more than 250 consecutive rows.
	 */
	private String errMarkCode = "";
	
	/**
	 * Zero-based row positions of TSMARKWARE rows where both column 3 and column 4 are empty.
	 */
	private String errMarkWhipeLineCode = "";
	
	/**
	 * Row positions where an aggregated code in column 4 comes together with a level code or
	 * identification number.
	 */
	private String errAgrrCode = "";
	
	/**
	 * Row positions whose column 1 is neither empty nor the expected common marking code.
	 */
	private String errPVCode = "";
	
	/**
	 * Level codes from TSMARKWARE that had more than 50 consecutive rows.
	 */
	private String errLeveCode = "";
	
	/**
	 * One 7-element row per grouping conflict: group number, existing ware code, line of the
	 * existing ware, its conflicting value, new line number, new conflicting value, message.
	 */
	private ArrayList<String[]> errGroupWare = new ArrayList<String[]>();
	/**
	 * CSV line number of each ware created by defineWareByCode*, in creation order. The conflict
	 * loops look up entries by a ware's position in the "wares" iteration.
	 */
	private ArrayList<Short> wareLineIndex = new ArrayList<Short>();
	
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		// The form is taken from the parent context's "_form" session object; its instance becomes
		// dec.
		Form form = (Form) ctx.getParent().getSessionObject("_form");
		session = (Session) request.getSession().getAttribute("hibernate_session");
		dec = form.getInstance();
		fac = ctx.getTypeFactory();
		globalDate = Util.getGlobalDate(request);
		FileItem item = (FileItem) param.get(FILE_NAME);
		// Reader is opened outside the try so the finally block can close it whatever a handler
		// throws.
		InputStreamReader reader = new InputStreamReader(item.getInputStream(), "Cp1251");
		try {
		parser = new CSVParser(reader, ';');
		wareIsNew = true;
		// Flags change only when the parameter is present ("1" gives true, anything else false).
		// Otherwise the field keeps its earlier value, which is null on a new instance. The entry
		// is then removed from param before param is passed on to the handlers.
		if(param.getParameterValue("groupWare")!=null){
			groupWare = param.getParameterValue("groupWare").equals("1");
			param.remove("groupWare");
		}
		if(param.getParameterValue("deleteExisting")!=null){
			deleteExisting = param.getParameterValue("deleteExisting").equals("1");
			param.remove("deleteExisting");
		}
		// Upper-casing makes the prefix checks case-insensitive.
		String name = item.getName().toUpperCase();
		// Order matters: "TSWAREDT" must be tested before "TSWARE", because every TSWAREDT name
		// also starts with TSWARE. A name matching no prefix imports nothing, but still reaches
		// the session write below.
		if(name.startsWith("TSWAREDT")){
			processWareDt(ctx, mapping, request, response, param);
			WareMysticismLogging sm=new WareMysticismLogging();sm.saveLog(request,dec,"importTSWAREDTcsv");
		} else if(name.startsWith("TSWARE")){
			processWare(ctx, mapping, request, response, param);
			WareMysticismLogging sm=new WareMysticismLogging();sm.saveLog(request,dec,"importTSWAREcsv");
		} else if(name.startsWith("TSCOMPLEXDT")){
			processComplexCargo(ctx, mapping, request, response, param, false);
			WareMysticismLogging sm=new WareMysticismLogging();sm.saveLog(request,dec,"importTSCOMPLEXDTcsv");
		} else if(name.startsWith("TSCOMPLEXPRODUCER")){
			processComplexCargo(ctx, mapping, request, response, param, true);
			WareMysticismLogging sm=new WareMysticismLogging();sm.saveLog(request,dec,"importTSCOMPLEXPRODUCERcsv");
		} else if(name.startsWith("TSDOCS44")) {
			processDocs(ctx, mapping, request, response, param);
		} else if(name.startsWith("TSDOCS40")) {
			processAdditionalDocs(ctx, mapping, request, response, param);
		} else if(name.startsWith("TSMARKINGS")) {
			processMarkings(ctx, mapping, request, response, param);
		} else if(name.startsWith("TRANSP")) {
			processTransp(ctx, mapping, request, response, param);
		} else if(name.startsWith("TSGOODSMARKINGSDT")) {
			processGoodsMarkings(ctx, mapping, request, response, param);
		} else if(name.startsWith("TSSHIPPINGTRANSPORT")) {
			processShippingTransport(ctx, mapping, request, response, param);
		} else if(name.startsWith("TSCOST")){
			// Cost files are handed to ImportUserTSCost together with the same parser, so that
			// class reads the remaining rows.
			ImportUserTSCost costs = new ImportUserTSCost(ctx, parser);
			costs.store();
		} else if(name.startsWith("TSIDNUMBER")) {
			processIdNumber(ctx, mapping, request, response, param);
		} else if(name.startsWith("TSMARKWARE")) {
			processMarks(ctx, mapping, request, response, param);
		} else if(name.startsWith("TSCONTAINERDT31")) {
            processContainerDT31(ctx, mapping, request, response, param);
        }else if(name.startsWith("TS_RS")) {
            processTsRs(ctx, mapping, request, response, param);
        }
		// Stores the uploaded FileItem whatever branch ran, including when no prefix matched.
		ctx.putSessionObject("UserTSCostFileName", item);
		} finally {
			reader.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void processComplexCargo(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param, boolean isProducer) throws IOException, UJSException {
		// Every existing ware is deleted before import, so wares, sort indices and wareLineIndex
		// positions start fresh for the declaration.
		Collection<Instance> deleteCol = (Collection<Instance>) Util.get(dec, "wares");
		clear(deleteCol);
		FileItem item = (FileItem) param.get(FILE_NAME);
		String name = item.getName().toUpperCase();
		String[] line = null;
		short i = 1;
		short lineIndex = 1;
		// First row is a header and is discarded.
		parser.readNext();
		// The static context is set before any TSCompute45Control.compute call that
		// updateComplexCargo may make.
		TSCompute45Control.ctx = ctx;
		while((line = parser.readNext()) != null){
			++lineIndex;
			if(line.length == 0) continue;
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
			}
			String code = line[0];
			// Fixed columns: 3 producer, 28 country alpha-2, 29 group number, 30 and 38 additional
			// code, 40 traceability unit, 41 cost method. Reads are guarded by length, so short
			// rows give null.
			String countryAlpha2 = line.length > 28 ? line[28] : null;
			String producer = line.length > 3 ? line[3] : null;
			String prGroupWareStr = line.length>29?line[29]:null;
			String costMethod = line.length>41?line[41]:null;
			String additionalCode = line.length>38?line[38]:null;
			// Column 38 takes priority; column 30 is the fallback only when the row is shorter
			// than 39 columns.
			additionalCode = additionalCode==null && line.length>30 ? line[30] : additionalCode;
			String unitTraceabilityCode = line.length>40?line[40]:null;
			Integer prGroupWare = null;
			// A non-numeric group number is only logged; prGroupWare stays null, so the row is
			// grouped as if it had no group.
			if(prGroupWareStr!=null && !"".equals(prGroupWareStr)){
				try {
					prGroupWare = Integer.parseInt(prGroupWareStr);
				} catch (NumberFormatException e) {
					// Не верное значение признака группировки
					log.info("Неверный признак группировки ("+prGroupWareStr+") в строке " + lineIndex);
				}
			}
			// Rows without an item code are skipped, and their line number is appended to the
			// comma list, e.g. "4, 9".
			if(code==null || "".equals(code)){
				if(("".equals(errComplexCargo))) errComplexCargo+=lineIndex; else 	errComplexCargo+=(", "+lineIndex);
				continue;
			}
			// Codes over 10 characters are rejected the same way and recorded in errWareCode.
			if(code.length() > 10){// если код товара превышает свои возможности
				if(("".equals(errWareCode))) errWareCode+=lineIndex; else 	errWareCode+=(", "+lineIndex);
				continue;
			}
			Instance ware = null;
			if (isProducer){
				ware = defineWareByCodeAndCountryAndProducer(code, countryAlpha2, producer, prGroupWare, lineIndex);
			} else {
				ware = defineWareByCodeAndCountry(code, countryAlpha2, prGroupWare, lineIndex);
			}
			// A null ware means defineWareByCode* found a grouping conflict and has already
			// recorded it in errGroupWare, so the row contributes nothing.
			if (ware==null) continue;
			// Expands a shorter code to a full 10-character nomenclature code for unit lookups;
			// the ware still takes the code from the file through the mapping.
			String code10 = getCode10(code, request);
			// A non-empty column 39 on rows longer than 41 columns marks the ware with a fixed
			// traceability code value.
			if(line.length>41&&line[39]!=null&&!"".equals(line[39])){//если заполнена дополнительная единица измерения прослеживаемого товара по ТС РБ из п.44
				Util.set(ware, "П", "goodsTraceabilityCode");
			}
			if(costMethod!=null){
				Util.set(ware, costMethod, "costMethod.code");
			}
			// Units are derived only for new wares, so a merged row does not overwrite units
			// already set on the existing ware.
			if(wareIsNew) setUnits(ctx, request, ware, code10);
			// The additional code is written only when shorter than 5 characters; longer text in
			// that column is ignored.
			if(line.length>30&&additionalCode.length()<5){
				Util.set(ware, additionalCode, "additionalCode.code_tnved_4");
			}
			if(unitTraceabilityCode!=null&&!unitTraceabilityCode.equals("")){
				Util.set(ware, unitTraceabilityCode, "unitTraceability.code");
				Util.set(ware, getUnitTraceabilityShortByCode(ctx,unitTraceabilityCode), "unitTraceability.short");	
			}
			
			if(name.startsWith("TSCOMPLEXDT")){
				// i advances only here, so skipped rows leave no gaps in the sort index.
				updateComplexCargo(ware, COMPLEXCARGO, line, i++);
			}
			else if(name.startsWith("TSCOMPLEXPRODUCER")){
				updateComplexCargo(ware, COMPLEXCARGONEW, line, i++);
			}
			// Runs after the mapping so unit codes taken from columns 22, 25 and 27 get their
			// short names too.
			if(wareIsNew) setUnits2(ctx, ware);
			// Value read into s is not used afterwards.
			String s =(String) Util.get(dec, "originCountry.code");
			setCountryCodeByAlpha2(ctx, ware, "country");
			// When the file gives no net weight without packaging, the net weight is copied into
			// it.
			if(Util.get(ware, "netWeightNoPack") == null) Util.set(ware, Util.get(ware, "netWeight"), "netWeightNoPack");
			// Columns 2 to 13 become one marking entry; the call adds nothing when all twelve are
			// empty.
			updateComplexMarkings(ctx, ware, COMPLEXMARKINGS, line, (short)2, (short)14);
			// Column 32 is the preceding document number, 33 the item number in it, and 20 the
			// additional-unit quantity added to that document.
			if(line.length>32) updatePrecedingDocuments(ware, line[32], line.length>33 ? line[33] : null, line[20]);//из п.40

			// Only fills unit and quantity when the ware still has no unit code and no unit short
			// name.
			setSpecialUnitAndQuantity(request, ware, "168");
		}
		// если заполнение сумм не было сделано своими средствами
		if(Util.get(dec, "totalCost") == null || Util.get(dec, "customCost") == null){
			// Each total is replaced by the sum over all wares only when it is still null, and the
			// declaration is stored once.
			Collection<Instance> tmpWareCol = (Collection<Instance>) Util.get(dec, "wares");
			if(Util.get(dec, "totalCost") == null) 
				Util.set(dec, 
						this.doubleFieldsSum(tmpWareCol, "invoiceCost"), 
						"totalCost");
			if(Util.get(dec, "customCost") == null) 
				Util.set(dec, 
						this.doubleFieldsSum(tmpWareCol, "customCost"), 
						"customCost");
			dec.store();
		}
		// Errors are published only when something was recorded; otherwise session keys from an
		// earlier import are left as they were.
		if(!"".equals(errComplexCargo)) ctx.putSessionObject("complexCargoWaresCodesErr", errComplexCargo);
		if(!"".equals(errWareCode)) ctx.putSessionObject("complexCargoWrongWareCodesErr", errWareCode);
		if(errGroupWare.size()>0){
			ctx.putSessionObject("complexCargoGroupWareErr", errGroupWare);
		}
	}
	
	/**
	 * Fills short names for the main, due and STZ units from the codes already on the ware; names
	 * stay unchanged where the code has no unique classifier match.
	 */
	private void setUnits2(Context ctx, Instance ware){
		setUnitName(ctx, ware, "unit");
		setUnitName(ctx, ware, "unitDue");
		setUnitName(ctx, ware, "unitSTZ");
	}

	/**
	 * @param from inclusive
	 * @param to exclusive
	 */
	private void updateComplexMarkings(Context ctx, Instance in, String[] names, String[] values, short from, short to) {
		// isEmpty stays true only if every column in the range is past the row end, empty or null.
		// A blank block therefore creates no marking entry.
		boolean isEmpty = true;
		for(int i = from; i< to; i++){
			isEmpty&=(i>=values.length||"".equals(values[i])||values[i]==null);
		}
		if(isEmpty) return;
		Collection<Instance> markings = (Collection<Instance>) Util.get(in, "DTWareGroupInformation");
		Type type = Util.getAttributeType(in.getType(), "DTWareGroupInformation");
		Instance marking = type.newInstance();
		markings.add(marking);
		String[] actValues = new String[to-from];
		for(int i=0; i<to-from; i++){
			// Columns missing from a short row become "", so actValues always has to−from entries
			// (12 for columns 2 to 13).
			actValues[i] = i+from < values.length ? values[i+from] : "";
		}
		// The sort index is the collection size after the add, e.g. 3 for the third marking of the
		// ware.
		update(marking, COMPLEXMARKINGS, actValues, (short) markings.size(), 0);
		setUnitName(ctx, marking, "MeasureUnitQualifierName");
	}

	private void updatePrecedingDocuments(Instance ware, String docNumber, 
			String wareNumber, String quantity) {
		// Without a document number nothing is created or updated.
		if(docNumber==null || "".equals(docNumber)) return;
		Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "DTPrecedingDocument");
		Instance document = null;
		// An existing document is reused only when both its name and its item number match. A row
		// without an item number always creates a new document.
		if(!(wareNumber==null || "".equals(wareNumber))){
			for(Instance doc : documents){
				if(docNumber.equals(Util.get(doc, "precedingDocumentName")) && 
						wareNumber.equals(Util.get(doc, "precedingDocumentWareNumber"))
						){
					document = doc;
					break;
				}
			}
		}
		if(document==null){
			Type type = Util.getAttributeType(ware.getType(), "DTPrecedingDocument");
			document = type.newInstance();
			Util.set(document, docNumber, "precedingDocumentName");
			Util.set(document, wareNumber, "precedingDocumentWareNumber");
			if(Util.get(ware, "unitAdd.code")!=null&&quantity!=null&&!"".equals(quantity)){
				// The quantity is cleaned to digits and dots, e.g. "1 250,5" gives 1250.5. It is
				// copied only when the ware has an additional unit.
				Util.set(document, new Double(quantity.replaceAll(",", ".").replaceAll("[^0-9\\.]", "")), "goodsQuantity");
				Util.set(document, Util.get(ware, "unitAdd.short"), "SupplMeasureUnitQualifier.short");
				Util.set(document, Util.get(ware, "unitAdd.code"), "SupplMeasureUnitQualifier.code");
			}
			// New documents are numbered after the existing ones, e.g. sortIndex 3 when two
			// already exist.
			Util.set(document, (short)(documents.size()+1), "sortIndex");
			
			documents.add(document);
		} else {
			// A matching document accumulates the quantity of every merged row instead of taking
			// the last value.
			if(Util.get(ware, "unitAdd.code")!=null)
				updWareDoubleParam(document, "goodsQuantity", quantity);
		}
		document.store();
	}
	
	private Double doubleFieldsSum(final Collection<Instance> col, 
			final String field) {
		// An empty collection gives 0, not null, so the caller always writes a number.
		if(col.isEmpty()) return 0D;
		BigDecimal res = new BigDecimal(0);
		for(Instance in : col) {
			Double currVal = Util.get(in, field) != null
								? (Double)Util.get(in, field)
								: 0D;
			// Each value goes through its decimal string into BigDecimal, so 0.1 + 0.2 sums to 0.3
			// instead of the binary 0.30000000000000004. Null fields count as 0.
			BigDecimal curr = new BigDecimal(currVal+"");
			res = res.add(curr);
		}
		return res.doubleValue();
	}
	
	private void updWareDoubleParam(final Instance in, final String paramName,
			final String val) {
		if(val == null || "".equals(val))
			return;
		
		// Adds the cleaned text to the current value, treating null as 0. Example: current 10.5
		// and "2,25" give 12.75. Text with no digits cleans to "", and text with two dots such as
		// "1.2.3" stays invalid; either way the BigDecimal constructor throws
		// NumberFormatException.
		Double currVal = Util.get(in, paramName) != null
							? (Double)Util.get(in, paramName) 
							: 0.0;
		BigDecimal res = new BigDecimal(currVal+"");
		res = res.add(new BigDecimal(
				val.replaceAll(",", ".").replaceAll("[^0-9\\.]", "")));
		Util.set(in, res.doubleValue(), paramName);
	}
	
	private void updWareDoubleParam(final Instance in, final String paramName,
			final Double val) {
		if(val == null) 
			return;
		
		// Same accumulation for an already numeric value; null leaves the field unchanged.
		Double currVal = Util.get(in, paramName) != null
							? (Double)Util.get(in, paramName) 
							: 0.0;
		BigDecimal res = new BigDecimal(currVal+"");
		res = res.add(new BigDecimal(val+""));
		Util.set(in, res.doubleValue(), paramName);
	}
	
	private void updWareDoubleParam(final Instance in, final String paramName,
			final String[] values, final int index){
		// Delegates to the string overload only when the column exists and is non-empty; short
		// rows and blank cells leave the field as it is.
		if(values.length >= index + 1
				&& !"".equals(values[index]) && values[index] != null)
			if(values[index] != null
					|| !"".equals(values[index])){
				this.updWareDoubleParam(in, paramName, values[index]);

			} else
				return;
		else
			return;
	}
	
	private void updWareCost(final Instance in,
			final String[] values,
			final int invoiceCostIndex,
			final int customsCostIndex,
			final int statisticCostIndex){
		// Invoice cost is parsed once here because the computed customs cost below needs it as a
		// number.
		Double invoiceCost = null;
		//Invoice cost
		if(values.length > invoiceCostIndex 
				&& values[invoiceCostIndex] != null
				&& !"".equals(values[invoiceCostIndex])){
			invoiceCost = new Double(values[invoiceCostIndex]
			                                   .replaceAll(",", ".")
			                                   .replaceAll("[^0-9\\.]", ""));
			this.updWareDoubleParam(in, "invoiceCost", invoiceCost);
		}
		
		Double customsCost = null;
		//Customs cost
		if(values.length > customsCostIndex
				&& values[customsCostIndex] != null
				&& !"".equals(values[customsCostIndex])){
			this.updWareDoubleParam(in, "customCost", values, customsCostIndex);
		} else if (invoiceCost != null
				&& CheckSpecificPayments.check(session, in)){
			//Расчитываем
			customsCost = this.computeCustomsCost(invoiceCost);
			this.updWareDoubleParam(in, "customCost", customsCost);
		}
		
		//Statistic cost
		if(values.length > statisticCostIndex
				&& values[statisticCostIndex] != null
				&& !"".equals(values[statisticCostIndex])){
			this.updWareDoubleParam(in, "statisticCost", values, statisticCostIndex);
		} else if (customsCost != null) {
			//Рассчитываем
			Double statisticCost = this.computeStatisticCost(customsCost);
			this.updWareDoubleParam(in, "statisticCost", statisticCost);
		}
	}
	
	private Double computeCustomsCost(final Double invoiceCost){
		// Result is rate divided by ratio times the invoice cost, rounded half-up to the default
		// currency scale. Example: rate 320 per ratio 100 and invoice 500 give 3.2 × 500 =
		// 1600.00. Missing or zero ratio or rate returns null, so the caller adds nothing.
		String currencyCode = (String)Util.get(dec, "currency.code");
		Integer ratio = (Integer)Util.get(dec, "currencyRatio");
		// For the default currency, ratio and rate are both forced to 1, so the customs cost
		// equals the invoice cost rounded.
		if(CurrencyUtil.isDefaultCurrency(currencyCode))
			ratio = 1;
		
		if(ratio == null || ratio == 0)
			return null;
		
		Double rate = (Double)Util.get(dec, "currencyExchange.currency");
		if(CurrencyUtil.isDefaultCurrency(currencyCode))
			rate = new Double(1.0);

		if(rate == null || rate == 0.0)
			return null;
		
		BigDecimal res = new BigDecimal(rate+"");
		res = MathUtil.divideAsIs(res, new BigDecimal(ratio+""));
		res = res.multiply(new BigDecimal(invoiceCost+""));
		res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), BigDecimal.ROUND_HALF_UP);
		return res.doubleValue();
	}
	
	private Double computeStatisticCost(final Double customsCost){
		// Customs cost is rounded to the default currency scale and divided by the USD rate
		// rounded to 2 places, giving 2 decimals. Example: 1600 / 3.25 = 492.31. A missing or zero
		// USD rate returns null.
		Double curUSD = (Double)Util.get(dec, "currencyExchangeUSD.currency");
		if(curUSD == null || curUSD == 0.0)
			return null;
		BigDecimal res = new BigDecimal(customsCost+"");
		res = res.setScale(CurrencyUtil.getDefaultCurrencyScale(dec), 
				BigDecimal.ROUND_HALF_UP);
		res = MathUtil.divide(res, 
				new BigDecimal(curUSD+"").setScale(2, BigDecimal.ROUND_HALF_UP), 
				2);
		return res.doubleValue();
	}

	private void updateComplexCargo(Instance in, String[] names, String[] values, short sortInd) {
		// A new ware gets every mapped column through updateExceptInterval; a merged ware only has
		// its numeric columns added by updateWareByCode.
		if(wareIsNew){
			updateExceptInterval(in, names, values, sortInd, 0, 1, 13);
			// Customs cost is computed by TSCompute45Control only when CSV column 30 is empty, so
			// a value from the file is kept.
			if(!(values.length>30&&(values[30]!=null&&!""
					.equals(values[30])))){
				TSCompute45Control.compute(session, new Form(in.getType(), in));
			}
			// Likewise TSCompute46Control runs only when column 31 (statistic cost) is empty.
			if(!(values.length>31&&(values[31]!=null&&!""
					.equals(values[31])))){
				TSCompute46Control.compute(new Form(in.getType(), in));
			}
		}
		else
			updateWareByCode(in, values);
		// Resets the flag so the next row is treated as new unless defineWareByCode* says
		// otherwise.
		wareIsNew = true;
	}
	
	private void updateWareByCode(Instance in, String[] values) {
		// Rows with fewer than 3 columns change nothing. Longer rows must still reach column 14,
		// which updateWareIntegerParam reads without a length check.
		if(values.length < 3)
			return;
		
		String s = "";
		
		//Package quantity
		this.updateWareIntegerParam(in, "pakageQuantity", values, 14);
		//Gross weight
		this.updWareDoubleParam(in, "grossWeight", values, 16);
		//Net weight
		this.updWareDoubleParam(in, "netWeight", values, 17);
		//Net weight no packing
		this.updWareDoubleParam(in, "netWeightNoPack", values, 18);
		//Traceability quantity
		this.updWareDoubleParam(in, "traceabilityQuantity", values, 39);
		//Invoice cost, customs cost, statistic cost
		this.updWareCost(in, values, 19, 30, 31);
		//Additional measurement unit amount
		s = (String)Util.get(in, "unitAdd.code");
		// Additional-unit and excise quantities are added only when the ware has the matching unit
		// code, as updateExceptInterval does for new wares.
		if(!"".equals(s) && Util.get(in, "unitAdd.code") != null)
			this.updWareDoubleParam(in, "unitAmount", values, 20);
		//Quantity
		this.updWareDoubleParam(in, "quantity", values, 21);
		//Excise quantity
		s = (String)Util.get(in, "unitExcise.code");
		if(!"".equals(s) && Util.get(in, "unitExcise.code") != null)
			this.updWareDoubleParam(in, "exciseQuantity", values, 23);
		//Due quantity
		this.updWareDoubleParam(in, "dueQuantity", values, 24);
		//STZ quantity
		this.updWareDoubleParam(in, "STZQuantity", values, 26);
		
		//Аккумулируем описание
		String wareDescr = (String)Util.get(in, "description");
		// Descriptions of merged rows are joined with ';' and then de-duplicated. Example: "STEEL
		// PIPE" plus "steel pipe" becomes "STEEL PIPE;STEEL PIPE" after upper-casing and collapses
		// to "STEEL PIPE;".
		wareDescr = wareDescr + ";" + values[1];
		
		if(wareDescr != null && wareDescr != ""){
			int chechLength = wareDescr.length();
			
			// Combined descriptions of 1000 characters or more are not written, so the ware keeps
			// its previous description.
			if(chechLength < 1000){				
				wareDescr = this.collapseSameDescriptions(wareDescr.toUpperCase());				
				Util.set(in, wareDescr, "description");				
			}
		}
		
		in.store();			
	}
	
	private void updateWareIntegerParam(final Instance in, 
			final String paramName, final String[] values, final int index){
		// Adds an integer column to the current value (null counts as 0); a blank cell adds 0.
		// Cleaning keeps dots, so "3,0" becomes "3.0", which Integer.valueOf rejects with
		// NumberFormatException.
		Integer current = Util.get(in, paramName) != null 
				? (Integer)Util.get(in, paramName)
				: new Integer(0);
		Integer added = !"".equals(values[index].trim())
				? Integer.valueOf(values[index]
						.replaceAll(",", ".").replaceAll("[^0-9\\.]", ""))
				: new Integer(0);

		Util.set(in, current+added, paramName);
	}

	private Instance defineWareByCodeAndCountry(String code, String countryAlpha2, Integer prGroupWare, Short lineIndex) {
		Type type = Util.getAttributeType(dec.getType(), "wares");
		@SuppressWarnings("unchecked")
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		// Without grouping enabled no existing ware is searched, and the code below always creates
		// a new one.
		if(groupWare!=null&&groupWare){
			if(prGroupWare==null){
				// Without a group number, a row merges into the first ware that has the same code,
				// no group number and the same country. Both countries empty also count as the
				// same; otherwise the comparison is exact and case-sensitive.
				for(Instance ware : wares){
					String wareCountry = (String)Util.get(ware, "country.alpha2");
					//Если у товара номер группировки не определен
					if(code.equals(Util.get(ware, "nomenclature.code"))
					&& ((isEmptyOrNull(ware, "country.alpha2") 
							&& isEmptyOrNull(countryAlpha2)) 
							|| (!isEmptyOrNull(ware, "country.alpha2") 
									&& !isEmptyOrNull(countryAlpha2) 
									&& wareCountry.equals(countryAlpha2)))
					&&(Util.get(ware, "prGroupWare")==null)){
						wareIsNew = false;
						return ware;
					}
				}
			} else {
				int i = 0;
				for(Instance ware : wares){
					String wareCountry = (String)Util.get(ware, "country.alpha2");
					if(Util.get(ware, "prGroupWare")!=null
							&& prGroupWare.equals(Util.get(ware, "prGroupWare"))){
						if(code.equals(Util.get(ware, "nomenclature.code"))){
							if((isEmptyOrNull(ware, "country.alpha2") 
									&& isEmptyOrNull(countryAlpha2)) 
									|| (!isEmptyOrNull(ware, "country.alpha2") 
											&& !isEmptyOrNull(countryAlpha2) 
											&& wareCountry.equals(countryAlpha2))){
								wareIsNew = false;
								return ware;
							}
							errGroupWare.add(new String[]{prGroupWare.toString(), (String)Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), wareCountry, lineIndex.toString(), countryAlpha2, "указаны разные страны."});
							return null;
						}
						if((isEmptyOrNull(ware, "country.alpha2") 
								&& isEmptyOrNull(countryAlpha2)) 
								|| (!isEmptyOrNull(ware, "country.alpha2") 
										&& !isEmptyOrNull(countryAlpha2) 
										&& wareCountry.equals(countryAlpha2))){
							errGroupWare.add(new String[]{prGroupWare.toString(), (String)Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), 
									(String)Util.get(ware, "nomenclature.code"), lineIndex.toString(),  
									code, "указаны разные коды товаров."});
							return null;
						}
						errGroupWare.add(new String[]{prGroupWare.toString(), 
								(String)Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), 
								(String)Util.get(ware, "nomenclature.code")+", "+wareCountry,
								lineIndex.toString(),  
								code + ", " + countryAlpha2,
								"указаны разные коды товаров и страны."});
						return null;
					}
					// i only advances past wares of other groups, so at a match it equals that
					// ware's position in the iteration and indexes wareLineIndex.
					i++;
				}
			}
		} 

			// New ware: takes the declaration currency, keeps the group number (possibly null),
			// remembers its CSV line, is stored, and gets the default conditions applied for
			// globalDate.
			Instance ware = type.newInstance();
			Util.set(ware, Util.get(dec, "currency.alpha3"), "currencyCode.alpha3");
			Util.set(ware, prGroupWare, "prGroupWare");
			wareLineIndex.add(lineIndex);
			wares.add(ware);
			ware.store();
			TSAddWareCondition.set(session, fac, new Form(type, ware), globalDate);
			wareIsNew = true;
			return ware;
	}

	/**
	 * Same search as defineWareByCodeAndCountry with the producer as a third key. The producer of
	 * an existing ware is the manufacturer of its first DTWareGroupInformation entry, and
	 * producers are compared ignoring case, with both empty counting as equal.
	 */
	private Instance defineWareByCodeAndCountryAndProducer(String code, String countryAlpha2, String producer, Integer prGroupWare, Short lineIndex) {
		Type type = Util.getAttributeType(dec.getType(), "wares");
		@SuppressWarnings("unchecked")
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		if(groupWare!=null&&groupWare){
			if(prGroupWare==null){
				for(Instance ware : wares){
					String wareCountry = (String)Util.get(ware, "country.alpha2");
					@SuppressWarnings("unchecked")
					Collection<Instance> markings = (Collection<Instance>) Util.get(ware, "DTWareGroupInformation");
					String wareProducer = markings!=null && !markings.isEmpty()?(String)Util.get(markings.iterator().next(), "manufacturer"):null;
					//Если у товара номер группировки не определен
					if(code.equals(Util.get(ware, "nomenclature.code"))
					&& ((isEmptyOrNull(ware, "country.alpha2") 
							&& isEmptyOrNull(countryAlpha2)) 
							|| (!isEmptyOrNull(ware, "country.alpha2") 
									&& !isEmptyOrNull(countryAlpha2) 
									&& wareCountry.equals(countryAlpha2)))
					&&((isEmptyOrNull(wareProducer) && isEmptyOrNull(producer)) || (!isEmptyOrNull(wareProducer) && !isEmptyOrNull(producer) && wareProducer.equalsIgnoreCase(producer)))
					&&(Util.get(ware, "prGroupWare")==null)){
						wareIsNew = false;
						return ware;
					}
				}
			} else {
				// Inside a group, each combination of differing code, country and producer gets
				// its own message. The conflict row shows the producer beside code or country only
				// when both producers are non-empty.
				int i = 0;
				for(Instance ware : wares){
					String wareCountry = (String)Util.get(ware, "country.alpha2");
					@SuppressWarnings("unchecked")
					Collection<Instance> markings = (Collection<Instance>) Util.get(ware, "DTWareGroupInformation");
					String wareProducer = markings!=null && !markings.isEmpty()?(String)Util.get(markings.iterator().next(), "manufacturer"):null;
					if(Util.get(ware, "prGroupWare")!=null
							&& prGroupWare.equals(Util.get(ware, "prGroupWare"))){
						if(code.equals(Util.get(ware, "nomenclature.code"))){
							if((isEmptyOrNull(ware, "country.alpha2") 
									&& isEmptyOrNull(countryAlpha2)) 
									|| (!isEmptyOrNull(ware, "country.alpha2") 
											&& !isEmptyOrNull(countryAlpha2) 
											&& wareCountry.equals(countryAlpha2))){
								if((isEmptyOrNull(wareProducer) && isEmptyOrNull(producer)) 
										|| (!isEmptyOrNull(wareProducer) && !isEmptyOrNull(producer) && wareProducer.equalsIgnoreCase(producer))){
									wareIsNew = false;
									return ware;
								}
								errGroupWare.add(new String[]{prGroupWare.toString(), 
										(String)Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), 
										Format.c(wareProducer), 
										lineIndex.toString(),
										Format.c(producer), 
										"указаны разные производители."
										});
								return null;
							}
							if((isEmptyOrNull(wareProducer) && isEmptyOrNull(producer)) 
									|| (!isEmptyOrNull(wareProducer) && !isEmptyOrNull(producer) && wareProducer.equalsIgnoreCase(producer))){
								errGroupWare.add(new String[]{prGroupWare.toString(), 
										(String)Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), 
										wareCountry, 
										lineIndex.toString(),
										countryAlpha2, 
										"указаны разные страны."
										});
								return null;
							}
							errGroupWare.add(new String[]{prGroupWare.toString(), 
									(String)Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), 
									wareCountry+((!isEmptyOrNull(wareProducer)&&!isEmptyOrNull(producer))?", "+wareProducer:""), 
									lineIndex.toString(),
									countryAlpha2+((!isEmptyOrNull(wareProducer)&&!isEmptyOrNull(producer))?", "+producer:""), 
									"указаны разные страны и производители."
									});
							return null;
						}
						if((isEmptyOrNull(ware, "country.alpha2") 
								&& isEmptyOrNull(countryAlpha2)) 
								|| (!isEmptyOrNull(ware, "country.alpha2") 
										&& !isEmptyOrNull(countryAlpha2) 
										&& wareCountry.equals(countryAlpha2))){
							if((isEmptyOrNull(wareProducer) && isEmptyOrNull(producer)) 
									|| (!isEmptyOrNull(wareProducer) && !isEmptyOrNull(producer) && wareProducer.equalsIgnoreCase(producer))){
								errGroupWare.add(new String[]{prGroupWare.toString(), 
										(String)Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), 
										(String)Util.get(ware, "nomenclature.code"),
										lineIndex.toString(),  
										code,
										"указаны разные коды товаров."});
								return null;
							}
							errGroupWare.add(new String[]{prGroupWare.toString(), 
									(String)Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), 
									(String)Util.get(ware, "nomenclature.code")
									+((!isEmptyOrNull(wareProducer)
											&&!isEmptyOrNull(producer))
											?", " + wareProducer:""),
									lineIndex.toString(),  
									code
									+((!isEmptyOrNull(wareProducer)
											&&!isEmptyOrNull(producer))
											?", " + producer:""),
									"указаны разные коды товаров и производители."});
							return null;
						}
						if((isEmptyOrNull(wareProducer) && isEmptyOrNull(producer)) 
								|| (!isEmptyOrNull(wareProducer) && !isEmptyOrNull(producer) && wareProducer.equalsIgnoreCase(producer))){
							errGroupWare.add(new String[]{prGroupWare.toString(), 
									(String)Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), 
									(String)Util.get(ware, "nomenclature.code")+", "+wareCountry,
									lineIndex.toString(),  
									code + ", " + countryAlpha2,
									"указаны разные коды товаров и страны."});
							return null;
						}
						errGroupWare.add(new String[]{prGroupWare.toString(), 
								(String)Util.get(ware, "nomenclature.code"), wareLineIndex.get(i).toString(), 
								(String)Util.get(ware, "nomenclature.code")+", "+wareCountry
								+((!isEmptyOrNull(wareProducer)
										&&!isEmptyOrNull(producer))
										?", " + Format.c(wareProducer):""),
								lineIndex.toString(),  
								code + ", " + countryAlpha2
								+((!isEmptyOrNull(wareProducer)
										&&!isEmptyOrNull(producer))
										?", " + Format.c(producer):""),
								"указаны разные коды товаров, страны и производители."});
						return null;
					}
					i++;
				}
			}
		} 

			// New ware is created exactly as in defineWareByCodeAndCountry.
			Instance ware = type.newInstance();
			Util.set(ware, Util.get(dec, "currency.alpha3"), "currencyCode.alpha3");
			Util.set(ware, prGroupWare, "prGroupWare");
			wareLineIndex.add(lineIndex);
			wares.add(ware);
			ware.store();
			TSAddWareCondition.set(session, fac, new Form(type, ware), globalDate);
			wareIsNew = true;
			return ware;
	}

	private void processWare(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		// No header row is skipped; a header whose first column is not a number is dropped by the
		// index check below.
		String[] line = null;
		short i = 1;
		String code = "";
		//Проверяем страну происхождения
		ArrayList<String> digitCodes = new ArrayList<>();
		TSCompute45Control.ctx = ctx;
		while((line = parser.readNext()) != null){
			if(line.length == 0)
				continue;
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
			}
			// When Format.b yields null for column 0 the row is ignored. Otherwise the number
			// picks the ware by position, and defineWare creates missing wares up to it.
			Short index = (Short) Format.b(Short.class, line[0]);
			if(index != null){
				Instance ware = defineWare(index.shortValue());
				// Flags are reset before update, which sets them from this row's customCost and
				// statisticCost columns.
				this.isCustomCostFilled = false;
				this.isStatisticCostFilled = false;
				// Units are derived from the code in column 8 before the mapping writes the other
				// columns.
				if(line.length >= 9 && !"".equals(line[8])){
					code = line[8];
					String code10 = getCode10(code, request);
					setUnits(ctx, request, ware, code10);
				}			
				String[] ss = WARES;
				short s = i;
				i++;
				update(ware, ss, line, s);
				setWareDescription(ctx, ware, line[1]);			
				setSpecialUnitAndQuantity(request, ware, "168");	
				// With no customs cost in the row both costs come from TSCompute45Control. With
				// customs cost but no statistic cost only TSCompute46Control runs. With both,
				// nothing is computed.
				if(!this.isCustomCostFilled) TSCompute45Control.compute(ctx, session, new Form(ware.getType(), ware));
				else if(!this.isStatisticCostFilled) TSCompute46Control.compute(new Form(ware.getType(), ware));
				// Country code from column 11 is collected for the declaration's origin country;
				// the row needs at least 12 columns.
				digitCodes.add(line[11]);
			}
		}
		ArrayList<String> tempChechedList = new ArrayList<>();
		for(String dCode:digitCodes){
			// Codes of 1 to 3 characters are left-padded with zeros, e.g. "56" becomes "056";
			// empty or longer codes become "".
			if(dCode.length() !=0 & dCode.length() <= 3){
				String temp = dCode;
				while(temp.length() !=3 ){
					temp = "0" + temp;
					}
				dCode = temp;
				}
			else dCode = "";
			tempChechedList.add(dCode);
			}
		digitCodes = tempChechedList;

		// One item: an empty code puts a single space into the three origin-country fields, but
		// only when all three are null. A non-empty code is looked up in the classifier.
		if(digitCodes.size()==1){
			if (digitCodes.get(0).equals("")){
				if((Util.get(dec, "originCountry.code")==null)&&(Util.get(dec, "originCountry.short")==null)&&(Util.get(dec, "originCountry.alpha2")==null)){
					
					Util.set(dec, " ", "originCountry.code");
					Util.set(dec, " ", "originCountry.short");
					Util.set(dec, " ", "originCountry.alpha2");	
				}
			} else {
				setCountryCodeByDigitInputCode(ctx,digitCodes.get(0));
			}
		}
		else if (digitCodes.size() > 1){
			// Several items with any difference between their codes set the fixed code "999"
			// through the classifier; identical codes are handled like a single item.
			HashSet<String> temp = new HashSet<>(digitCodes);
			if(temp.size()>1){
				setCountryCodeByDigitInputCode(ctx,"999");
			}else if(digitCodes.get(0).equals("")){
					if((Util.get(dec, "originCountry.code")==null)&&(Util.get(dec, "originCountry.short")==null)&&(Util.get(dec, "originCountry.alpha2")==null)){
						Util.set(dec, " ", "originCountry.code");
						Util.set(dec, " ", "originCountry.short");
						Util.set(dec, " ", "originCountry.alpha2");
					}
				}else{
					setCountryCodeByDigitInputCode(ctx,digitCodes.get(0));
				}
		}
		
		
	}
	
	private void setCountryCodeByDigitInputCode(Context ctx, String digitCode){
		String prop = "originCountry";
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, digitCode, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		// Looks up the digit code among classifier entries valid today. Only exactly one match
		// writes alpha-2, code and short name; zero or several leave the origin country unchanged.
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		
		if(col.size() == 1){
			String alpha2 = (String) Util.get(col.iterator().next(), "alpha2");
			String shortName = (String) Util.get(col.iterator().next(), "short");
			Util.set(dec, alpha2, prop + ".alpha2");
			Util.set(dec, digitCode, prop + ".code");
			Util.set(dec, shortName, prop + ".short");
		} 
		return;
	}
	
	
	private void setWareDescription(Context ctx, Instance ware, String description) {
		// Descriptions of up to 233 characters add no extra lines.
		if(description==null || description.length()<=233)
			return;
		short i = 1;
		int start = 233;
		Type type = Util.getAttributeType(ware.getType(), "DTWareDescription");
		@SuppressWarnings("unchecked")
		Collection<Instance> lines = (Collection<Instance>) Util.get(ware, "DTWareDescription");
		boolean contain = false;
		// Full 250-character pieces are cut from position 233 onward while more than 250
		// characters remain, at most three of them. Example: length 600 gives no full piece (600 ≤
		// 483), so one line of characters 233 to 599 follows with sortIndex 1.
		while(i <= 3 && description.length()>start+250){
			String line = description.substring(start, start+250);
			Instance in = type.newInstance();
			Util.set(in, line, "description");
			Util.set(in, i, "sortIndex");
			lines.add(in);
			i++;
			start+=250;
		}
		// After three full pieces the rest is not stored. Example: length 1100 gives lines for
		// 233–482, 483–732 and 733–982, and characters 983 to 1099 are dropped.
		if(i > 3)
			return;
		String line = description.substring(start);
		// The final piece is skipped when an existing line has the same text; full pieces are
		// added without this check.
		for(Instance desc : lines){
			if(Util.get(desc, "description").equals(line)){
				contain = true;
				break;
			}
		}
		if(contain)
			return;
		Instance in = type.newInstance();
		Util.set(in, line, "description");
		Util.set(in, i, "sortIndex");
		lines.add(in);
	}

	private void processShippingTransport(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		 // Declaration types without transport means ignore the file.
		 if (!Util.isAvailable(dec.getType(), "DTDATransportMeans")) return;
		 
		String[] line = null;
		short i = 1;
		while((line = parser.readNext()) != null){
			if(line.length == 0)
				continue;
			// Header row is recognised by its untrimmed first cell.
			if(line[0].equals("Номер шасси"))
				continue;
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
			}
			String chassisNumber = line[0];
			// Column 0 is matched against existing transport VINs ignoring case; an unknown or
			// empty value adds a new entry.
			Instance transport = defineShippingTransport(chassisNumber);
			
			String[] ss = SHIPPING_TRANSPORT;
			short s = i;
			i++;
			update(transport, ss, line, s, 0);
		}
	}

	private void processDocs(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		Set<Short> set = new HashSet<Short>();
		short i = 1;
		while((line = parser.readNext()) != null){
			if(line.length == 0)
				continue;
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
			}
			Short index = (Short) Format.b(Short.class, line[0]);
			if(index != null){
				// Rows naming a ware number beyond the current wares are skipped, and no ware is
				// created.
				Instance ware = findWare(index.shortValue());
				if(ware == null) continue;
				@SuppressWarnings("unchecked")
				Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "DTPresentedDocument");
				// The first row for each ware in this file clears its existing documents, but only
				// when deleteExisting is true. Later rows for that ware append.
				if(!set.contains(index)){
					if(deleteExisting!=null&&deleteExisting) clear(docs);
					set.add(index);
				}
				Type type = Util.getAttributeType(ware.getType(), "DTPresentedDocument");
				Instance doc = type.newInstance();
				docs.add(doc);
				
				String[] ss = DOCS44;
				// Sort index runs across the whole file, not per ware.
				short s = i;
				i++;
				update(doc, ss, line, s);
				// Copies the classifier code for the alpha-2 country into countryCode.code when
				// the match is unique.
				setCountryCodeByAlpha2(ctx, doc, "countryCode");
			}
		}
	}
	
	private void processAdditionalDocs(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		Set<Short> set = new HashSet<Short>();
		short i = 1;
		while((line = parser.readNext()) != null){
			if(line.length == 0)
				continue;
			// The item number is parsed from the untrimmed column, before the loop below trims it.
			Short index = (Short) Format.b(Short.class, line[0]);
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
				//округляем таможенную стоимость до двух знаков
				if(index != null && j == 8) {
					String customCost = line[j];
					if(customCost != null && !"".equals(customCost)) {
						BigDecimal value = new BigDecimal(customCost.replace(",", "."));
						value = value.setScale(2, RoundingMode.HALF_UP);
						line[j] = value.toString();
					}
				}
			}
			
			if(index != null){
				Instance ware = findWare(index.shortValue());
				if(ware == null) continue;
				@SuppressWarnings("unchecked")
				Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "DTPrecedingDocument");
				// Existing preceding documents of a ware are always cleared on its first row in
				// this file, and numbering restarts at 1. Numbering restarts only the first time a
				// ware appears, so non-consecutive rows for one ware continue the running count.
				if(!set.contains(index)){
					clear(docs);
					set.add(index);
					i = 1;
				}
				Type type = Util.getAttributeType(ware.getType(), "DTPrecedingDocument");
				Instance doc = type.newInstance();
				docs.add(doc);
				String[] ss = DOCS40;
				short s = i;
				i++;
				update(doc, ss, line, s);
				// Mode code must be set after update, because it reads the document name that
				// update just wrote.
				setPrecedingModeCode(doc);
				// Fixes the supplementary unit code through its short name when the code from the
				// file is not in the classifier.
				checkUnitCodeAndName(ctx, doc,"SupplMeasureUnitQualifier");
			}
		}
	}

	private void setPrecedingModeCode(Instance doc) {
		String number = (String) Util.get(doc, "precedingDocumentName");
		// Declaration date comes from DTdeclarationDate for KDTPrecedingDocument instances and
		// from declarationDate for any other document.
		Date dtDeclarationDate = Util.instanceOf(doc, "KDTPrecedingDocument")
				? (Date) Util.get(doc, "ware.declaration.DTdeclarationDate")
				: (Date) Util.get(doc, "ware.declaration.declarationDate");
		Date dateStart = Util.getDate("01.07.2018");
		
		// Documents without a date, or dated before the fixed cutoff, keep their mode code.
		if (dtDeclarationDate == null || dtDeclarationDate.before(dateStart))
			return;
		
		// Names of at least 20 characters with "В" at position 13, or "ЗВ" at positions 13–14, get
		// 09037; every other name, including short or null ones, gets 09035.
		if(number != null && number.length() >= 20 &&
				 (number.substring(13, 14).equals("В") 
				|| number.substring(13, 15).equals("ЗВ"))) {
			Util.set(doc, "09037", "modeCode.code");
		}
		else {
			Util.set(doc, "09035", "modeCode.code");
		}
		doc.store();
	}

	private void processMarkings(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		Set<Short> set = new HashSet<Short>();
		short i = 1;
		while((line = parser.readNext()) != null){
			if(line.length == 0)
				continue;
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
			}
			Short index = (Short) Format.b(Short.class, line[0]);
			if(index != null){
				Instance ware = findWare(index.shortValue());
				if(ware == null) continue;
				@SuppressWarnings("unchecked")
				Collection<Instance> markings = (Collection<Instance>) Util.get(ware, "DTWareGroupInformation");
				// Existing markings of a ware are always cleared on its first row in this file,
				// regardless of deleteExisting.
				if(!set.contains(index)){
					clear(markings);
					set.add(index);
				}
				Type type = Util.getAttributeType(ware.getType(), "DTWareGroupInformation");
				Instance marking = type.newInstance();
				markings.add(marking);
				
				String[] ss = MARKINGS;
				short s = i;
				i++;
				update(marking, ss, line, s);
			}
		}
	}

	
	private void processGoodsMarkings(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		Set<Short> set = new HashSet<Short>();
		Set<Short> set2 = new HashSet<Short>();
		String[] lastLine = null;
		Instance ware = null;
		Short index0, oldIndex = 0;
		while((line = parser.readNext()) != null){
			if(line.length == 0)
				continue;
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
			}
			index0 = (Short) Format.b(Short.class, line[0]);
			// Rows with an empty first cell continue the previous numbered row and go to the same
			// ware under its number. Non-numeric, non-empty first cells such as a header are
			// skipped.
			if (index0 == null){
				if(line[0].length() == 0) {
					// A continuation row is used only after a numbered row whose ware was found;
					// findWare returning null leaves ware null, so its continuation rows are
					// dropped too.
					if (lastLine != null && ware != null){
						updateMarkings(ware, line, set, set2, oldIndex);
						lastLine = line;
					}
				}
				continue;
			}
			ware = findWare(index0.shortValue());
			if(ware == null) continue;
			try {
				// Column 1 sets CIMQuantity when it is an integer; anything else leaves the
				// existing value.
				Integer CIMQuantity = Integer.parseInt(line[1]);
				Util.set(ware, CIMQuantity, "CIMQuantity");
			} catch(NumberFormatException e) {
				
			}
			
			oldIndex = index0;
			updateMarkings(ware, line, set, set2, index0);
			lastLine = line;
		}
	}
	
	
	private void processContainerDT31(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		Set<Short> set = new HashSet<Short>();
		short i = 1;
		while((line = parser.readNext()) != null){
			if(line.length == 0)
				continue;
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
			}
			Short index = (Short) Format.b(Short.class, line[0]);
			if(index != null){
				Instance ware = findWare(index.shortValue());
				if(ware == null) continue;
				@SuppressWarnings("unchecked")
				Collection<Instance> containers = (Collection<Instance>) Util.get(ware, "DTContainerNumber");
				// Existing containers are cleared on the ware's first row in this file; sort index
				// runs across the whole file.
				if(!set.contains(index)){
					clear(containers);
					set.add(index);
				}
				Type type = Util.getAttributeType(ware.getType(), "DTContainerNumber");
				Instance conteiner = type.newInstance();
				containers.add(conteiner);
				
				String[] ss = CONTAINER;
				short s = i;
				i++;
				updateContainer(conteiner, ss, line, s );
			}
		}
	}
	
	private void updateContainer(Instance in, String[] names, String[] values, short sortInd) {
		// Only column 1 is used, so rows with fewer than 2 columns are ignored.
		if(values.length < 2) return;
		Parameters param = new Parameters();
		if("containerIdentificaror".equals(names[0]))
			param.put(names[0], values[1]);

		Form f = new Form(in.getType(), in);
		f.update(param);
		if(Util.isAvailable(in.getType(), "sortIndex")) Util.set(in, new Short(sortInd), "sortIndex");
		in.store();
	}
	
	private void updateMarkings(Instance ware, String[] line, Set<Short> set, Set<Short> set2, Short index){
		// Column 2 adds one identifier to DTCIMList. Columns 3 and 4 add a first/last range to
		// DTCIMRange, and only when both are filled. The row needs at least 5 columns.
		if(line[2].length() > 0){
			Collection<Instance> list = (Collection<Instance>) Util.get(ware, "DTCIMList");
			// set and set2 live for the whole file, so each list of a ware is cleared once, before
			// its first new entry, and later rows append.
			if(!set.contains(index)){
				clear(list);
				set.add(index);				
			}
			Type type = Util.getAttributeType(ware.getType(), "DTCIMList");
			Instance item = type.newInstance();
			list.add(item);
			Util.set(item, line[2], "CIMID");
			item.store();
		}
		if(line[3].length() > 0 && line[4].length() > 0){
			Collection<Instance> list = (Collection<Instance>) Util.get(ware, "DTCIMRange");
			if(!set2.contains(index)){
				clear(list);
				set2.add(index);
			}
			Type type = Util.getAttributeType(ware.getType(), "DTCIMRange");
			Instance rangeItem = type.newInstance();
			list.add(rangeItem);
			Util.set(rangeItem, line[3], "firstCIMID");
			Util.set(rangeItem, line[4], "lastCIMID");
			rangeItem.store();
		}
	}

	private void processTransp(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		Set<Short> set = new HashSet<Short>();
		short i = 1;
		// First row is a header; an empty file returns without changes.
		if(parser.readNext() == null)
			return;
		while((line = parser.readNext()) != null){
			if(line.length == 0)
				continue;
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
			}
			Short index = (Short) Format.b(Short.class, line[0]);
			if(index != null){
				Instance ware = findWare(index.shortValue());
				if(ware == null) continue;
				@SuppressWarnings("unchecked")
				Collection<Instance> transports = (Collection<Instance>) Util.get(ware, "DTAutoInfo");
				// Existing vehicle entries are cleared on the ware's first row in this file.
				if(!set.contains(index)){
					clear(transports);
					set.add(index);
				}
				Type type = Util.getAttributeType(ware.getType(), "DTAutoInfo");
				Instance tr = type.newInstance();
				transports.add(tr);
				
				String[] ss = TRANSP;
				short s = i;
				i++;
				update(tr, ss, line, s);
			}
		}
	}
	
	private void update(Instance in, String[] names, String[] values, short sortInd){
		// Start 1 leaves column 0, the item number, out of the written attributes.
		update(in, names, values, sortInd, 1);
	}
	
	private void update(Instance in, String[] names, String[] values, short sortInd, int start) {
		log.info(new StringBuilder("names.length = ").append(names.length).toString());
		log.info(new StringBuilder("values.length = ").append(values.length).toString());
		
		// Single-column rows change nothing, not even sortIndex.
		if(values.length < 2) return;
		Parameters param = new Parameters();
		// Pairs column k with names[k] up to the shorter of the two arrays, so extra columns are
		// ignored and missing ones keep the instance's values.
		for(int i = start; i < values.length && i < names.length; i++){
			if(in.getType().getAttribute(names[i])!=null && in.getType().getAttribute(names[i]).getValueClass()!=null)
				if(in.getType().getAttribute(names[i]).getValueClass().getName().equals("java.lang.Double")) {
					log.info(new StringBuilder(names[i]).append(" = ").append(in.getType().getAttribute(names[i]).getValueClass().getName()).toString());
					log.info(new StringBuilder("Before ").append(values[i]).toString());
					// Columns mapped to Double attributes are cleaned in place to digits and dots,
					// e.g. "1 234,50" becomes "1234.50". Callers reading the row afterwards see
					// the cleaned text.
					values[i] = values[i].replaceAll(",", ".").replaceAll("[^0-9\\.]", "");
					log.info(new StringBuilder("After ").append(values[i]).toString());
				}
			if(!"".equals(values[i])){			
					if(names[i].equals("prDocumentName")){
						
						
						// The document name is written only when a mode code from an earlier
						// column is present and is shorter than 5 characters or starts with "07";
						// otherwise the name is dropped.
						String docCode=(String) param.get("PrDocumentModeCode.code");
						if(docCode!=null)
						if((docCode.length()<5)||(docCode.startsWith("07")))
							param.put(names[i], values[i].toUpperCase());
					}
					else if("PreferenciiDocID.code".equals(names[i])) {
						// The code is split and written directly, not upper-cased. Example:
						// "ABCDEF" gives code "ABC", prefDocId1 "DE", prefDocId "F"; "AB" gives
						// code "AB" and null for the other two.
						int len = values[i].length();
						Util.set(in, values[i].substring(0, len>2 ? 3 : len) , "PreferenciiDocID.code");
						Util.set(in, len>3 ? values[i].substring(3, len>4 ? 5 : len) : null, "prefDocId1");
						Util.set(in, len==6 ? values[i].substring(5) : null, "prefDocId");
					}
					else if(names[i].equals("precedingDocumentName")){
						//set rawApplicationDate
						
						param.put(names[i], values[i].toUpperCase());
						// The six characters after the first '/' in column 7 are read as day,
						// month and two-digit year, with "20" prefixed to the year. Without a '/',
						// indexOf gives −1 and the first six characters are used. An unparseable
						// date is logged and no raw date is set.
						int slash = values[7].indexOf("/");
						DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
						Date rawDate = null;
						try {
							rawDate = dateFormat.parse(values[7].substring(slash+1, slash+3) + "." + values[7].substring(slash+3, slash+5) + ".20" + values[7].substring(slash+5, slash+7));
						} catch (ParseException e) {
							log.error(e.getMessage(), e);
						}
						if(rawDate != null) param.put("rawApplicationDate", dateFormat.format(rawDate));
						if(rawDate != null && values.length>14){
							// The rate is looked up only when the row has more than 14 columns and
							// columns 10, 11 and 13 are filled; column 13 is the currency code.
							if(!values[10].equals("") && !values[11].equals("") && !values[13].equals("")){
						Type type = fac.getType("CurrencyExchangeClassifier");
						Instance ex = type.newInstance();
						Double currRate = 0D;
						Util.set(ex, values[13], "code");
						Util.set(ex, rawDate, "onDate");
						Util.set(ex, rawDate, "offDate");
						Collection <Instance> rates = ((PredictableType)type).filterByExample(ex).getInstances();
						// With one match its rate is used. Otherwise the entry whose onDate equals
						// the raw date is taken, the last one if several match. With none the rate
						// stays 0 and "0.0" is written.
						if(rates.size() != 1){
							for(Instance rateItem : rates) {
								if(rawDate.compareTo((Date)Util.get(rateItem, "onDate")) == 0) {
									currRate = (Double)Util.get(rateItem, "currency");								
								}
								else continue;
							}
						} else {
							currRate = (Double)Util.get(rates.iterator().next(), "currency");	
						}
						param.put("RawCurrency.currency", currRate.toString());
						}}
					} else
						param.put(names[i], values[i].toUpperCase());
			}
			// Flags are set only for a non-empty column, whether or not the attribute exists on
			// this type.
			if(names[i].equals("customCost") && !"".equals(values[i]))
				isCustomCostFilled = true;
			if(names[i].equals("statisticCost") && !"".equals(values[i]))
				isStatisticCostFilled = true;
			// wareFeatures is also set directly, even when empty, so a blank cell overwrites the
			// previous value.
			if (names[i].equals("wareFeatures") && values[i] != null)
				Util.set(in, values[i].toUpperCase(), names[i]);
		}
		Form f = new Form(in.getType(), in);
		f.update(param);
		// sortIndex is set only on types that have it, after the form update.
		if(Util.isAvailable(in.getType(), "sortIndex")) Util.set(in, new Short(sortInd), "sortIndex");
		in.store();
	}
	
	private void updateWareRS(Instance in, String[] names, String[] values, short sortInd, int start) {
		log.info(new StringBuilder("names.length = ").append(names.length).toString());
		log.info(new StringBuilder("values.length = ").append(values.length).toString());
		
		if(values.length < 2) return;
		Parameters param = new Parameters();
					// Columns are read by fixed position, so the row needs at least 19 columns.
					// Text fields are overwritten, while package, quantity, excise, trailer and
					// power values are added to what the ware already holds. Re-importing into
					// kept wares therefore doubles those numbers.
					Util.set(in, values[1], "transpCategory.code");
					Util.set(in, values[2], "UTRate.standard");
					Util.set(in, values[3], "nomenclature.code");
					Util.set(in, values[4], "description");
					
					updateWareIntegerParam(in, "pakageQuantity", values, 5);
					Util.set(in, values[6], "utAutoMark");
					Util.set(in, values[7], "utAutoModel");
					Util.set(in, values[8], "utAutoVin");
					
					Util.set(in, values[9], "utAutoFactoryNumber");
					this.updWareDoubleParam(in, "quantity", values[10]);
					Util.set(in, values[11], "unit.code");
					
					this.updWareDoubleParam(in, "exciseQuantity", values[12]);
					Util.set(in, values[13], "unitExcise.code");
					this.updWareDoubleParam(in, "trailerQuantity", values[14]);
					Util.set(in, values[15], "unitExcise2.code");
					this.updWareDoubleParam(in, "kwtPower", values[16]);
					this.updWareDoubleParam(in, "horsePower", values[17]);
					Util.set(in, CSVParser.getDate(values[18]), "utAutoDateIssue");	
		
		// param stays empty here, so the form update applies nothing from the file; every value
		// was set directly above.
		Form f = new Form(in.getType(), in);
		f.update(param);
		if(Util.isAvailable(in.getType(), "sortIndex")) Util.set(in, new Short(sortInd), "sortIndex");
		in.store();
	}
	private void updateMarks(Instance in, String[] names, String[] values, short sortInd) {
		log.info(new StringBuilder("names.length = ").append(names.length).toString());
		log.info(new StringBuilder("values.length = ").append(values.length).toString());
		
		Parameters param = new Parameters();
		
		if(values != null){
			// With MARKINGLIST names[0] is always "identificationKindCode", so a non-empty column
			// 3 always adds a DTMarkingList entry with the fixed kind code and that number.
			if("identificationKindCode".equals(names[0]) || "identificationNumber".equals(names[2])){
				Collection<Instance> newIn = (Collection<Instance>) Util.get(in, "DTMarkingList");
				Type type = Util.getAttributeType(in.getType(), "DTMarkingList");
				Instance doc = type.newInstance();
				if(!"".equals(values[3])){
					param.put(names[0], "301");
					Util.set(doc, "301", names[0]);
					param.put(names[1], values[3]);
					Util.set(doc, values[3], names[1]);
					
					newIn.add(doc);
				}
			}
			// A non-empty column 4 adds a DTCustomsAggregatedCode entry. The same values also go
			// into param, which Form.update applies to the parent marking itself.
			if("aggregatedCode".equals(names[2]) && !"".equals(values[4])){
				Collection<Instance> newIn = (Collection<Instance>) Util.get(in, "DTCustomsAggregatedCode");
				Type type = Util.getAttributeType(in.getType(), "DTCustomsAggregatedCode");
				Instance doc = type.newInstance();
				param.put(names[2], values[4]);
				Util.set(doc, values[4], names[2]);
				newIn.add(doc);
				}
		}
		Form f = new Form(in.getType(), in);
		f.update(param);
		if(Util.isAvailable(in.getType(), "sortIndex")) Util.set(in, new Short(sortInd), "sortIndex");
		in.store();
		}
	
	private void updateExceptInterval(Instance in, String[] names, String[] values, short sortInd, int start, int intervalFrom, int intervalTo) {
		log.info(new StringBuilder("names.length = ").append(names.length).toString());
		log.info(new StringBuilder("values.length = ").append(values.length).toString());
		
		// Single-column rows change nothing.
		if(values.length < 2) return;
		int delta = intervalTo - intervalFrom;
		// Short rows are padded with "" to 34 columns, so every shifted index below 34 is
		// readable.
		if(values.length < 34) { // затычка для формата ТС РБ, в будущем придумать как решить иначе
			String[] tempValues = new String[34];
			for(int i = 0; i < 34; i++) tempValues[i] = i < values.length ? values[i] : "";
			values = tempValues;
		}
		Parameters param = new Parameters();
		String val = "";
		String name = "";
		for(int i = start; i < values.length && i < names.length; i++){
			// Name position i reads column i+12 once i > 1. The check keeps that below 34, so with
			// delta 12 only name positions 0 to 21 are used.
			if(i + (i > intervalFrom ? delta : 0) < 34){
				if(in.getType().getAttribute(names[i])!=null && in.getType().getAttribute(names[i]).getValueClass()!=null)
					if(in.getType().getAttribute(names[i]).getValueClass().getName().equals("java.lang.Double")) {
						log.info(new StringBuilder(names[i]).append(" = ").append(in.getType().getAttribute(names[i]).getValueClass().getName()).toString());
						log.info(new StringBuilder("Before ").append(values[i + (i > intervalFrom ? delta : 0)]).toString());
						values[i + (i > intervalFrom ? delta : 0)] = values[i + (i > intervalFrom ? delta : 0)].replaceAll(",", ".").replaceAll("[^0-9\\.]", "");
						log.info(new StringBuilder("After ").append(values[i + (i > intervalFrom ? delta : 0)]).toString());
					}
				val = values[i + (i > intervalFrom ? delta : 0)].toUpperCase();
				name = names[i];
				// A unit code already found by setUnits wins over column 22.
				if("unit.code".equals(name)){
					String tmp = (String) Util.get(in, name);
					if(!"".equals(tmp) && tmp != null) continue;
				}
				// Additional-unit and excise quantities are skipped unless the ware already has
				// the matching unit code.
				if("unitAmount".equals(name) && ("".equals(Util.get(in, "unitAdd.code")) || Util.get(in, "unitAdd.code") == null))
					continue;
				if("exciseQuantity".equals(name) && ("".equals(Util.get(in, "unitExcise.code")) || Util.get(in, "unitExcise.code") == null))
					continue;
				// Traceability quantity comes from column 39 instead of its shifted column,
				// cleaned to digits and dots. Padded rows are only 34 long and skip it.
				if("traceabilityQuantity".equals(name) && values.length>39){
					param.put(names[i], values[39].replaceAll(",", ".").replaceAll("[^0-9\\.]", ""));
				}
				if(!"".equals(val) && !"traceabilityQuantity".equals(name)){
					param.put(name, val);
				}
			}
		}
		Form f = new Form(in.getType(), in);
		f.update(param);
		if(Util.isAvailable(in.getType(), "sortIndex")) Util.set(in, new Short(sortInd), "sortIndex");
		in.store();
	}
	
	private Instance defineWare(int ind){
		Type type = Util.getAttributeType(dec.getType(), "wares");
		@SuppressWarnings("unchecked")
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		int size = wares.size();
		// Numbers beyond the current count create blank wares up to that number and return the
		// last one. Example: 2 wares and index 5 create wares 3, 4 and 5 and return ware 5.
		if(ind > size){
			Instance ware = null;
			for(int i=0; i<ind-size; i++){
				ware = type.newInstance();
				wares.add(ware);
				ware.store();
				TSAddWareCondition.set(session, fac, new Form(type, ware), globalDate);
			}
			return ware;
		}
		List<Instance> list = new ArrayList<Instance>();
		list.addAll(wares);
		// Existing wares are addressed 1-based in the collection's iteration order.
		return list.get(ind - 1);
	}
	
	private Instance defineShippingTransport(String chassisNumber) {
		Type type = Util.getAttributeType(dec.getType(), "DTDATransportMeans");
		@SuppressWarnings("unchecked")
		Collection<Instance> transports = (Collection<Instance>) Util.get(dec, "DTDATransportMeans");
		if(chassisNumber != null && !chassisNumber.equals("")){
			for(Instance tr : transports){
				if(chassisNumber.equalsIgnoreCase((String)Util.get(tr, "transportRecord.vin")))
					return tr;
			}
		}
		// The new entry is added but not stored here; update stores it afterwards.
		Instance tr = type.newInstance();
		transports.add(tr);
		return tr;	
	}

	private Instance findWare(int ind){
		@SuppressWarnings("unchecked")
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		// Unlike defineWare, an index past the end gives null and creates nothing.
		if(ind > wares.size())
			return null;
		List<Instance> list = new ArrayList<Instance>();
		list.addAll(wares);
		return list.get(ind - 1);
	}
	
	private void clear(Collection<Instance> col){
		// Each instance is deleted from storage before the collection is emptied in memory.
		for(Instance in : col) {
			in.delete();
		}
		col.clear();
	}
	
	private String getCode10(String code, HttpServletRequest request) throws UJSException{
		// Shorter codes are treated as a prefix. Example: "847130" selects a 10-character
		// nomenclature code starting with it and valid on the declaration date, or today when
		// there is none. Parameter 1 is the prefix and 2–3 are that date for the onDate/offDate
		// bounds. The first row returned wins, and no row keeps the input code.
		if(code.length() == 10) return code;
		// выбираем из классификатора по первым, например 9-ти, символам код из 10 символов
		final String sql = "select code from Nomenclature nom where " + ServerDB.getLength("code") + "=10 and " + ServerDB.getSubstring("code", "1", code.length() +"")+"=? and "+
				makeOnOff("nom");
		Connection connection = null;
		String code10 = "";
		try{
			connection = session.connection();
			PreparedStatement p = connection.prepareStatement(sql);
			
			Date declDate = Util.get(dec, "declarationDate") == null ? Util.getCurrentDate() : (Date) Util.get(dec, "declarationDate");
			p.setString(1, code);
			for(int i=0; i<2; i++)
				p.setDate(i+2, new java.sql.Date(declDate.getTime()));

			ResultSet resultSet = p.executeQuery();
			if (resultSet.next()) {
				code10 = resultSet.getString("code");
			}
			else{
				code10 = code;
			}
			p.close();
			connection.commit();
		} catch(SQLException e) {
			e.printStackTrace();
			// SQL failures stop the import with a UJSException instead of going on with the short
			// code.
			throw new UJSException("Невозможно выполнить SQL операцию.", e);
		} finally {
			try {
				if (connection != null && !connection.isClosed()) connection.commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return !"".equals(code10) ? code10 : code;
	}
	
	private void setUnits(Context ctx, HttpServletRequest request, Instance in, String code) throws UJSException{
		//единица дополнительная
		setUnitAdd(ctx, in, code);
		// Additional unit comes from the nomenclature classifier and its short name from the unit
		// classifier. Main and excise units come from payment-type SQL unless the ware is a
		// DTEDImIVWare.
		setUnitName(ctx, in, "unitAdd");
		//основная единица измерения
		if(!Util.instanceOf(in, "DTEDImIVWare")){
			setUnitByCode(request, in, code, "unit.code");
			setUnitByCode(request, in, code, "unitExcise.code");
		}
		setUnitName(ctx, in, "unitExcise");
	}

	private void setUnitAdd(Context ctx, Instance in, String code){
		Type type = ctx.getTypeFactory().getType("FetchNomenclatureClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		// First classifier entry valid today for the code supplies unitCode. The ware is stored
		// even when nothing was found.
		Collection<Instance> col = ((PredictableType)type).filterByExample("UniqueWithDate", ex).getInstances();
		if(!col.isEmpty()){
			Instance inTNVED = col.iterator().next();
			if(Util.get(inTNVED, "unitCode") != null)
				Util.set(in, Util.get(inTNVED, "unitCode"), "unitAdd.code");
		}
		in.store();
		return;
	}

	/**
	 * Определяем из таблиц TS (PaymentTypes, SubNomenclatures) код единицы измерения
	 * запросом к серверу БД. Полученный код записываем в поле field.
	 */
	private void setUnitByCode(HttpServletRequest request, Instance in, String code, String field) throws UJSException{
		// Parameters 1–4 are the declaration date for the pt and sub validity bounds, 5 the
		// nomenclature code, 6 whether the declaration is an import. The first distinct unit code
		// wins.
		final String tmp = "select distinct(unitcode) from PaymentsType AS pt INNER JOIN SubNomenclature AS sub ON sub.paymentTypeCode = pt.code where " + makeSubNomenclatureConditions(field);
		log.info("Define SubNomenclaturesII");
		log.info(tmp);
		Connection connection = null;
		String unit = "";
		try{
			connection = session.connection();
			PreparedStatement ps = connection.prepareStatement(tmp);
			Date declDate = Util.get(dec, "declarationDate") == null ? Util.getCurrentDate() : (Date) Util.get(dec, "declarationDate");
			boolean direction = DefineDirection.isImport(dec.getType(), dec);
			for(int i=0; i<4; i++)
				ps.setDate(i+1, new java.sql.Date(declDate.getTime()));
			
			ps.setString(5, code);
			ps.setBoolean(6, direction);

			ResultSet rs = ps.executeQuery();
			
			// No row, or an SQL error, leaves unit empty, and the empty string is still written to
			// the field.
			if (rs.next()) unit = rs.getString("unitcode");
			if (rs != null) rs.close();
			if (ps != null) ps.close();

		}catch(SQLException e){
			log.error(e.getMessage(), e);
			log.info("Невозможно выполнить SQL операцию.");
		} finally { 
			try {
				if (connection != null && !connection.isClosed()) connection.commit();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
		Util.set(in, unit, field);
		in.store();
	}

	/**
	 * @param prop - поле единицы измерения, например unit, unitAdd, unitExcise
	 */
	private void setUnitName(Context ctx, Instance currentInstance, String prop){
		Type type = ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		// Only a single classifier match valid today writes the short name; a missing or ambiguous
		// code leaves it unchanged.
		String code = (String) Util.get(currentInstance, prop+".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1){
			String name = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, name, prop+".short");
			currentInstance.store();
		} 
		return;
	}
	
	/**
	 * Если код единицы измерения в поле unitField не найден в классификаторе,
	 * подбирает код по краткому наименованию.
	 */
	private void checkUnitCodeAndName(Context ctx, Instance in, String unitField) {
		String code = (String) Util.get(in, unitField+".code");
		if(code == null || "".equals(code)) return;
		Type type = ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		// A code that matches exactly one entry is kept.
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffEquals", ex).getInstances();
		if(col.size() == 1){
			return;
		} 
		else{
			// Otherwise the short name is searched instead, and the code is replaced only when
			// exactly one unit has that name; in every other case the values stay as imported.
			String name = (String) Util.get(in, unitField+".short");
			Util.set(ex, null, "code");
			Util.set(ex, name, "short");
			col = ((PredictableType)type).filterByExample("OnOffEquals", ex).getInstances();
			if(col.size() == 1){
				code = (String) Util.get(col.iterator().next(), "code");
				Util.set(in, code, unitField+".code");
				in.store();
			}
		}
		return;
		
	}
	
	private void setCountryCodeByAlpha2(Context ctx, Instance currentInstance, String prop){
		// Reads prop.alpha2 and writes the classifier's digit code to prop.code only when exactly
		// one country valid today matches.
		if(prop == null) return;
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop+".alpha2");
		Util.set(ex, code, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1){
			String name = (String) Util.get(col.iterator().next(), "code");
			Util.set(currentInstance, name, prop + ".code");
			currentInstance.store();
		} 
		return;
	}
	
	private boolean isEmptyOrNull(final Instance in, final String field){
		if((Util.get(in, field) == null  || Util.get(in, field).equals(""))){
			return true;
		} else
			return false;
	}
	
	private boolean isEmptyOrNull(final String field){
		if(field == null  || field.equals("")){
			return true;
		} else
			return false;
	}
	
	private void setSpecialUnitAndQuantity(HttpServletRequest request, Instance ware, String unitCode) {
		// Runs only when the ware has neither a unit code nor a unit short name.
		if(!Util.isEmptyOrNull(ware, "unit.code") || !Util.isEmptyOrNull(ware, "unit.short")) return;
		// Counts sub-nomenclature rows for the ware's code and the requested unit that are valid
		// on the declaration date across the three tables. Parameters 1–6 are that date, 7 the
		// code, 8 the unit code, 9 the import flag; payment type 3 is excluded.
		final String tmp = "select count(*) from PaymentsType AS pt INNER JOIN SubNomenclature AS sub INNER JOIN Nomenclature AS nom ON nom.code = sub.nomenclatureCode ON sub.paymentTypeCode = pt.code"+" where "+makeSubNomenclatureConditions();
		log.info("Searching unitCode in SubNomenclatures"); 
		log.info(tmp);
		long start = System.currentTimeMillis();
		Connection con = null;
		try {
			con = session.connection();
			PreparedStatement ps = con.prepareStatement(tmp);
			Date currentDate = Util.get(dec, "declarationDate") == null ? Util.getCurrentDate() : (Date) Util.get(dec, "declarationDate");
			for(int i = 0; i < 6; i++)
				ps.setDate(i+1, new java.sql.Date(currentDate.getTime()));
			String code = (String) Util.get(ware, "nomenclature.code");
			boolean direction = DefineDirection.isImport(dec.getType(), dec);
			ps.setString(7, code);
			ps.setString(8, unitCode);
			ps.setBoolean(9, direction);
			ResultSet rs = ps.executeQuery();
			long end = System.currentTimeMillis();
			log.info("Call Payments : " + (end - start));
			if(rs.next() && rs.getInt(1) > 0){
				//Нужная единица измерения найдена
				Util.set(ware, "168", "unit.code");
				Util.set(ware, "Т", "unit.short");
				if(!Util.isEmptyOrNull(ware, "netWeight")){
					//Кол-во по единице измерения = Чистый вес (кг) * 0.001 (тонна) 
					Double gr = (Double)Util.get(ware, "netWeight");
					// Quantity is net weight × 0.001, rounded half-up to 4 places. Example:
					// 1500.25 gives 1.50025 and then 1.5003.
					BigDecimal grTons = new BigDecimal(gr+"")
							.multiply(new BigDecimal("0.001"))
							.setScale(4, BigDecimal.ROUND_HALF_UP);
					Util.set(ware, grTons.doubleValue(), "quantity");
				}
			}
			if (rs != null) rs.close();
            if (ps != null) ps.close();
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
	}
	
	private String makeSubNomenclatureConditions(){
		StringBuffer s = new StringBuffer();
		// Produces six date placeholders for pt, sub and nom, then code, unit code and direction,
		// matching the parameter order in setSpecialUnitAndQuantity.
		s.append(makeOnOff(new String[] {"pt", "sub", "nom"}));
		s.append(" and ");
		s.append("nom.code=?");
		s.append(" and ");
		s.append("sub.unitCode=?");
		s.append(" and ");
		s.append("(pt.direction=? or pt.direction is null)");
		s.append(" and ");
		s.append("pt.paymentType <> 3");
		return s.toString();
	}

	private String makeSubNomenclatureConditions(String field){
		StringBuffer s = new StringBuffer();
		// Four date placeholders, then code and direction. The main unit filters payment types 2
		// or 5 and the excise unit type 3; any other field gets no type filter.
		s.append(makeOnOff(new String[] {"pt", "sub"}));
		if("unit.code".equals(field))
			s.append(" and (pt.paymentType=2 or pt.paymentType=5)");
		if("unitExcise.code".equals(field))
			s.append(" and pt.paymentType=3");
		s.append(" and sub.nomenclatureCode=?");
		s.append(" and (pt.direction=? or pt.direction is null)");
		s.append(" and sub.specificType<>5 ");
		return s.toString();
	}
	
	private String makeOnOff(String[] pr){
		StringBuffer s = new StringBuffer();
		// Joins the per-table bounds with " and ", two placeholders per prefix.
		for(int i=0; i<pr.length; i++){
			s.append(makeOnOff(pr[i]));
			if(pr.length-1 != i)
				s.append(" and ");
		}
		return s.toString();
	}
	
	private String makeOnOff(String prefix){
		// A null offDate counts as still valid. Example: "pt" gives "pt.onDate<=? and
		// (pt.offDate>=? or pt.offDate is null)".
		return prefix + ".onDate<=? and ("+prefix+".offDate>=? or "+prefix+".offDate is null)";
	}
	
	private void processIdNumber(Context ctx, ActionMapping mapping, HttpServletRequest request,HttpServletResponse response, Parameters param) throws Exception {
		Collection<Instance> wares = (Collection<Instance>)Util.get(dec, "wares");
		HashMap<Integer, Instance> waresMap = new HashMap<>();
		// Wares are keyed by their stored wareNum, not by position as in findWare.
		for(Instance wareInstance : wares){
			Short wareNum = (Short) Util.get(wareInstance,"wareNum");
			waresMap.put((int) wareNum, wareInstance);
		}
		
		String[] line = null;
		// First row is a header.
		parser.readNext();
		while((line = parser.readNext()) != null){
			if(line.length == 0) continue;			
			// Column 1 is the identifier, so every non-empty row needs at least 2 columns.
			String wareIdentityNumber = (line[1]).trim();

			if((line[0] != null) && (!line[0].equals(""))){
				// A non-numeric item number throws NumberFormatException and stops the import.
				Integer wareNum = Integer.valueOf(line[0].trim());

				// Identifiers longer than 20 characters, or for unknown wares, are ignored without
				// a report.
				if((wareIdentityNumber != null) && (!wareIdentityNumber.equals("")) && (wareIdentityNumber.length() <= 20)){

					if(waresMap.containsKey(wareNum)){
						Collection<Instance> list = (Collection<Instance>) Util.get(waresMap.get(wareNum), "DTCIMList");
						boolean isNew = true;
						// Existing entries are kept; an identifier is added only when none of them
						// equals it.
						for(Instance cimid : list){
							if(Util.get(cimid, "CIMID").equals(wareIdentityNumber)){
								isNew = false;
								break;
							}
						}
						if(isNew || list.size()==0){
							Type type = Util.getAttributeType(waresMap.get(wareNum).getType(), "DTCIMList");
							Instance item = type.newInstance();
							list.add(item);
							Util.set(item, wareIdentityNumber, "CIMID");
							item.store();
						}
					}
				}
			}
		}
	}
	
	//Обработка файла со сведениями о маркировке товаров по уровням маркировки
	private void processMarks(Context ctx, ActionMapping mapping, HttpServletRequest request,HttpServletResponse response, Parameters param) throws Exception {
		
		String[] line = null;
		int count = 1;
		int countWare = 1;
		String previousWareNumber="";
		String previousWare="";
		String previousLevelCode="";
		String previousLevelCode_="";
		Instance previousDoc=null;
		boolean isCommonMarkingCode=false;
		Instance doc=null;
		Set<Short> set = new HashSet<Short>();
		short i = 1;
		// lines starts at −1, so the first row read, normally the header, is 0. Error lists report
		// these zero-based positions, with empty rows counted too.
		int lines=-1;
		
		
		while((line = parser.readNext()) != null){
			lines++;
			
			
			if(line.length == 0)
				continue;
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
			}
			if ("Номер товара".equals(line[0]))
				continue;
				
		
			
			// countWare counts consecutive rows for the same item number in column 0. A change of
			// number starts again at 1 and resets the level counter.
			if(("".equals(previousWareNumber)) && (!"Номер товара".equals(line[0]))) {
				previousWareNumber = line[0];
			}
			else if ((line[0].equals(previousWareNumber))){
				countWare++;
			}
			else if ((!line[0].equals(previousWareNumber)) && (!"Номер товара".equals(line[0]))) {
				previousWareNumber = line[0];
				countWare = 1;
				count = 0;
			}
			// Rows past the 250th for one item are skipped, and the item number is recorded once.
			if (countWare>250) {
				if (!this.errMarkCode.contains(line[0])) {
					if(("".equals(errMarkCode))) { 
						errMarkCode+=line[0];
					} else {
						errMarkCode+=(","+line[0]);
					}
				}
				continue;
			}
			
			
			
			// count counts consecutive rows with the same level code in column 2.
			if(("".equals(previousLevelCode_))&&(!"Код уровня маркировки".equals(line[2])))

				previousLevelCode_ = line[2];

			else if ((line[2].equals(previousLevelCode_))){
				count++;
			}
			else if ((!line[2].equals(previousLevelCode_)) && (!"Номер товара".equals(line[2]))) {

				previousLevelCode_ = line[2];
				count = 1;
			}
			// Rows past the 50th for one level are skipped. The first such row records the level
			// and leaves countWare unchanged; later ones also reduce countWare so they do not
			// count toward the item.
			if (count>50) {
				if (!this.errLeveCode.contains(line[2])){
					if(("".equals(errLeveCode))) { 
						errLeveCode+=line[2];
					} else {
						errLeveCode+=(","+line[2]);
					}
					continue;
				}
				countWare--;
				continue;
			}
				

			Short index = (Short) Format.b(Short.class, line[0]);
			if(index == null)
				continue;

			Instance ware = findWare(index.shortValue());
			if(ware == null) continue;
			@SuppressWarnings("unchecked")
			Collection<Instance> marks = (Collection<Instance>) Util.get(ware, "DTCommonMarking");
			// On the item's first row its existing common markings are cleared, and column 1
			// becomes commonMarkingCode.
			if(!set.contains(index)){
				clear(marks);
				Util.set(ware, line[1], "commonMarkingCode");
				set.add(index);
			}
			// An aggregated code in column 4 is accepted only when columns 2 and 3 are empty.
			// Otherwise the row is reported and taken back out of both counters.
			if (!(("".equals(line[3])) && ("".equals(line[2]))) && !("".equals(line[4]))) {				
				if(("".equals(errAgrrCode))) { 
					errAgrrCode+=lines;
				} else {
					errAgrrCode+=(","+lines);
				}
				count--;
				countWare--;
				continue;
			}
	
			Type type = Util.getAttributeType(ware.getType(), "DTCommonMarking");
			
			// Consecutive rows with the same item and level share one DTCommonMarking entry; a
			// change of item or level starts a new one.
			if(("".equals(previousLevelCode))&&(!"Код уровня маркировки".equals(line[2]))&&("".equals(previousWare))&&(!previousWare.equals(line[0]))) {
				previousWare=line[0];
				previousLevelCode=line[2];
				doc = type.newInstance();
				isCommonMarkingCode=false;
				
			}
			else if ((previousLevelCode.equals(line[2])&&(previousWare.equals(line[0])))){
				doc=previousDoc;
			}
			else if (!previousLevelCode.equals(line[2])&&(previousWare.equals(line[0]))) {
				previousLevelCode=line[2];
				doc = type.newInstance();
				isCommonMarkingCode=false;

			}
				else if (!previousWare.equals(line[0])) {
					previousWare=line[0];
					previousLevelCode=line[2];
					doc = type.newInstance();
					isCommonMarkingCode=false;

				}
			marks.add(doc);
			
			// Rows with neither an identification number nor an aggregated code are reported, and
			// the quantity is written without them.
			if (("".equals(line[3]))&&("".equals(line[4]))) {
				if(("".equals(errMarkWhipeLineCode))) { 
					errMarkWhipeLineCode+=lines;
				} else {
					errMarkWhipeLineCode+=(","+lines);
				}
				countWare--;
				Util.set(ware, countWare, "commonMarkingQuantity");
				count--;
			}
			else {
				Util.set(ware, countWare, "commonMarkingQuantity");
			}
			
			// The first "ПВ" code in column 1 for the current entry is stored and clears the
			// quantity for the rest of that entry. A filled aggregated code in column 4 clears it
			// as well.
			if((!isCommonMarkingCode)&&("ПВ".equals(line[1]))) {
				Util.set(ware, line[1], "commonMarkingCode");
				isCommonMarkingCode=true;
			} else if (isCommonMarkingCode) {
				Util.set(ware, null, "commonMarkingQuantity");
			} else Util.set(ware, countWare, "commonMarkingQuantity");
			if ((!isCommonMarkingCode) && (!"".equals(line[4]))) {
				Util.set(ware, null, "commonMarkingQuantity");
				
			}
			// Any other non-empty code in column 1 is reported, but the row is still imported.
			if ((!"ПВ".equals(line[1])) && (!"".equals(line[1]))) {		
				if(("".equals(errPVCode))) { 
					errPVCode+=lines;
				} else {
					errPVCode+=(","+lines);
				}
			}
			if (line[5] != null) {
				if (!"".equals(line[5]))
				Util.set(ware, line[5], "CIMMarkingFlag");
			}
			// Level code from column 2 goes onto the shared entry before updateMarks adds the
			// number or aggregated code of this row.
			Util.set(doc, line[2], "aggregationCode");
			
			
			String[] ss = MARKINGLIST;
			short s = i;
			i++;
			updateMarks(doc, ss, line, s);
			previousDoc=doc;
		}
		
		// Error lists are published only when non-empty.
		if (!"".equals(errMarkCode)) ctx.putSessionObject("errMarkCode", errMarkCode);
		if (!"".equals(errMarkWhipeLineCode)) ctx.putSessionObject("errMarkWhipeLineCode", errMarkWhipeLineCode);
		if (!"".equals(errAgrrCode)) ctx.putSessionObject("errAgrrCode", errAgrrCode);
		if (!"".equals(errPVCode)) ctx.putSessionObject("errPVCode", errPVCode);
		if (!"".equals(errLeveCode)) ctx.putSessionObject("errLeveCode", errLeveCode);
		
	}
	
	/**
	 * Same flow as processWare, plus an additional code from column 66 that is stored only when it
	 * has exactly 4 characters.
	 */
	private void processWareDt(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		short i = 1;
		String code = "";
		//Проверяем страну происхождения
		ArrayList<String> digitCodes = new ArrayList<String>();
		TSCompute45Control.ctx = ctx;
		while((line = parser.readNext()) != null){
			if(line.length == 0)
				continue;
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
			}
			// Rows without a numeric item number in column 0 are ignored; the number picks or
			// creates the ware by position.
			Short index = (Short) Format.b(Short.class, line[0]);
			if(index != null){
				Instance ware = defineWare(index.shortValue());
				this.isCustomCostFilled = false;
				this.isStatisticCostFilled = false;
				if(line.length >= 9 && !"".equals(line[8])){
					code = line[8];
					String code10 = getCode10(code, request);
					setUnits(ctx, request, ware, code10);
				}			
				String additionalCode = line.length>66?line[66]:null;
				if(additionalCode!=null && additionalCode.length()==4){
					Util.set(ware, additionalCode, "additionalCode.code_tnved_4");
				}
				String[] ss = WARES;
				short s = i;
				i++;
				update(ware, ss, line, s);
				setWareDescription(ctx, ware, line[1]);			
				setSpecialUnitAndQuantity(request, ware, "168");	
				// The same cost rule as processWare: compute both when customs cost is missing,
				// only statistic cost when just that is missing.
				if(!this.isCustomCostFilled) TSCompute45Control.compute(ctx, session, new Form(ware.getType(), ware));
				else if(!this.isStatisticCostFilled) TSCompute46Control.compute(new Form(ware.getType(), ware));
				digitCodes.add(line[11]);
			}
		}
		// Origin country is settled exactly as in processWare from the collected column-11 codes.
		ArrayList<String> tempChechedList = new ArrayList<>();
		for(String dCode:digitCodes){
			if(dCode.length() !=0 & dCode.length() <= 3){
				String temp = dCode;
				while(temp.length() !=3 ){
					temp = "0" + temp;
					}
				dCode = temp;
				}
			else dCode = "";
			tempChechedList.add(dCode);
			}
		digitCodes = tempChechedList;

		if(digitCodes.size()==1){
			if (digitCodes.get(0).equals("")){
				if((Util.get(dec, "originCountry.code")==null)&&(Util.get(dec, "originCountry.short")==null)&&(Util.get(dec, "originCountry.alpha2")==null)){
					
					Util.set(dec, " ", "originCountry.code");
					Util.set(dec, " ", "originCountry.short");
					Util.set(dec, " ", "originCountry.alpha2");	
				}
			} else {
				setCountryCodeByDigitInputCode(ctx,digitCodes.get(0));
			}
		}
		else if (digitCodes.size() > 1){
			HashSet<String> temp = new HashSet<>(digitCodes);
			if(temp.size()>1){
				setCountryCodeByDigitInputCode(ctx,"999");
			}else if(digitCodes.get(0).equals("")){
					if((Util.get(dec, "originCountry.code")==null)&&(Util.get(dec, "originCountry.short")==null)&&(Util.get(dec, "originCountry.alpha2")==null)){
						Util.set(dec, " ", "originCountry.code");
						Util.set(dec, " ", "originCountry.short");
						Util.set(dec, " ", "originCountry.alpha2");
					}
				}else{
					setCountryCodeByDigitInputCode(ctx,digitCodes.get(0));
				}
		}
		
		
	}
	
	// Убирает повторяющиеся части описания, разделённые ';'
		private String collapseSameDescriptions(String input) {
			
			// Keeps the first occurrence of each part in order and drops empty and single-space
			// parts, ending every kept part with ';'. Example: "A;B;A" gives "A;B;". Input without
			// ';' is returned as it is.
			if(input != null && input.contains(";")) {
				String[] temp = input.split(";");
				String output = "";
				
				if(temp.length > 0){
					List<String> tempArray = Arrays.asList(temp);
					Set<String> tempSet = new LinkedHashSet<String>(tempArray);
					ArrayList<String> collapsedArray = new ArrayList<String>();
					collapsedArray.addAll(tempSet);
					for(String descr:collapsedArray){
						if (descr != null && !descr.equals("") && !descr.equals(" ")) {
							output += (descr+";");
						}				
					}
					return output;
				}else
					return input;			
			}else
				return input;
			
		}	
	
	private String getUnitTraceabilityShortByCode(Context ctx, String unitTraceabilityCode){
		// Returns the short name only when exactly one unit valid today has the code, otherwise
		// null.
		Type type = ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, unitTraceabilityCode, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1){
			Instance in = col.iterator().next();
			return(String) Util.get(in, "short");
		} 
		return null;
	}
	
	private void setUnitNameRS(Context ctx, Instance currentInstance, String prop, String codeDigit){
		// Same as setUnitName, but the code comes from the CSV column instead of the instance.
		Type type = ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, codeDigit, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1){
			String name = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, name, prop+".short");
			currentInstance.store();
		} 
		return;
	}
	private void processTsRs (Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		
			
		String[] line = null;
		short i = 1;
			// With deleteExisting true all wares are removed first, so defineWare rebuilds them by
			// item number.
			Collection<Instance> wares = Util.getCollection(dec, "wares");
			if(deleteExisting!=null&&deleteExisting) clear(wares);
		while((line = parser.readNext()) != null){
			if(line.length == 0)
				continue;
			for(int j=0; j<line.length; j++){
				line[j] = line[j].trim();
			}			
			// No header skip: a header row fails the numeric check on column 0 and is ignored.
			Short index = (Short) Format.b(Short.class, line[0]);
			if(index == null) continue;
			
			Instance ware = defineWare(index.shortValue());

				String[] ss = DTUSULWARE;
				short s = i;
				i++;
				updateWareRS(ware, ss, line, s, 1);
				// Column 4 holds the description; setWareDescription adds overflow lines for
				// descriptions over 233 characters.
				setWareDescription(ctx, ware, line[4]);
				// Unit short names are looked up from columns 11, 13 and 15, which updateWareRS
				// also wrote as the unit codes.
				setUnitNameRS(ctx, ware, "unit", line[11]);//unit.short
				setUnitNameRS(ctx, ware, "unitExcise", line[13]);//unitExcise.short
				setUnitNameRS(ctx, ware, "unitExcise2", line[15]);//unitExcise2.short
		}
	}
}
