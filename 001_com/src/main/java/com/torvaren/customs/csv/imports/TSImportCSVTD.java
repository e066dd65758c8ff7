/*
 * Imports a semicolon-separated CSV upload, decoded as Cp1251, into the declaration instance held
 * by the current form. The handler is chosen by the prefix of the upper-cased file name. Each
 * handler reads rows from the shared parser and maps cells by position onto attribute paths
 * through one of the column arrays. The generic update then cleans numbers, upper-cases text and
 * stores the instance. Ware rows create or reuse wares by index, while cargo-breakdown rows
 * replace all wares and can merge rows that share a code and currency. Units, currencies and
 * countries come from classifiers or SQL queries, and declaration totals are summed after the
 * cargo rows.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.condition.activity.TSAddWareCondition;
import com.torvaren.customs.controls.CurrencyExchange;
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

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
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

public class TSImportCSVTD implements Activity {

	private final Logger log = Logger.getLogger(this.getClass());

	/**
	 * Key under which the uploaded FileItem is found in the parameters.
	 */
	private static final String FILE_NAME = "fileName";

	/*
	 *  таможенно-статистическая группа информации. Список колонок в порядке перечесления в файле
	 */
	private static final String[] WARES = {"wareIndex","description","grossWeight","netWeight","netWeightNoPack", "invoiceCost","customCost","statisticCost",
		                                   "nomenclature.code","additionalSign","intellectPropertySign","country.code","country.alpha2","costMethod.code" ,
		                                   "deliveryPlace", "deliveryTerms.code","deliveryTermsRB.code","pakageQuantity","pakageCode.code", "QuotaCurrencyCode.code",
		                                   "quotaCurrencyQuantity", "quotaQuantity","QuotaMeasureUnitQualifierCode.code",
		                                   "QuotaMeasureUnitQualifierCode.short","quantity","exciseQuantity","unit.code", "unit.short",
		                                   "unitExcise.code","unitExcise.short","unitAmount","unitAdd.code","unitAdd.short","anotherCorrections","exciseCount",
		                                   "PrecedingCustomsModeCode.code","privilege1.code", "privilege2.code","privilege3.code","privilege4.code","WareTransferFeature.code",
		                                   "processingPeriod","processingDocNumber", "processingDocDate", "processingPlace", "processingWareQuantity", "MeasureUnitQualifierCode.code",
		                                   "MeasureUnitQualifierCode.short","prcPlPostalCode","ProcessingPlCountry.alpha2","ProcessingPlCountry.short","prcPlRegion",
		                                   "prcPlCity","prcPlStreetHouse","processingOrg.name","processingOrg.code","processingOrg.postalCode", "processingOrg.region",
		                                   "processingOrg.city","processingOrg.streetHouse","ProcessingOrgCountryCode.alpha2","ProcessingOrgCountryCode.short",
		                                   "processingOrgIdCard.number","processingOrgIdCard.numberRB","processingOrgIdCard.dateOfGrant", "PrcOrgIdCardCode.code",
		                                   "wareConsignmentIndex"
	                                   };
	
	/*
	 * имя таблицы разбивки информации о товарах. Список колонок в порядке перечесления в файле
	 */
	private static final String[] COMPLEXCARGO = {"nomenclature.code","description","pakageQuantity","grossWeight","invoiceCost",
		                                          "","","","","wareConsignmentIndex"
	                                              };
	
	/*
	 * Сведения о документах, подтверждающих таможенную стоимость
	 */
	private static final String[] DOCS44 = {"wareIndex","prDocumentNumber","prDocumentDate","customsPTO1.code","PrDocumentModeCode.code",
		                                    "prDocumentDateOn","prDocumentDateOff","presentingLackingDate","temporaryImportCode","temporaryImportDate",
		                                    "customsPaymentModeCodeType.code", "supplyStatus","processingPeriod","countryCode.alpha2","specialSimplifiedCode.code"
                                           };
	
	/*
	 * Сведения о предшествующих документах
	 */
	private static final String[] DOCS40 = {"wareIndex","precedingDocumentWareNumber","netWeightQuantity","customsCountryCode.alpha2","goodsQuantity",
		                                    "SupplMeasureUnitQualifier.short","SupplMeasureUnitQualifier.code","precedingDocumentName"
                                           };

	/*
	 * Дополнительная информация к товару
	 */
	private static final String[] MARKINGS = {"wareIndex","manufacturer","tradeMark","goodsMark","goodsModel","goodsMarking","goodsStandard",
		                                      "goodsSort","dateIssue","goodsQuantity", "MeasureUnitQualifierName.short","MeasureUnitQualifierName.code","description"
                                             };


	/*
	 * Сведения о транспортирующем средстве при отправлении груза
	 */
	private static final String[] SHIPPING_TRANSPORT = {"transportRecord.vin","BorderTransport.code","MarkiTSCode.code","transportMarkCode.name",
		                                                "transportRecord.transportIdentifier","transportMeansNationality.alpha2"
                                                       };


	/**
	 * Hibernate session taken from the HTTP session in process; its JDBC connection runs the unit
	 * and nomenclature queries.
	 */
	private Session session;
	/**
	 * Set only when the request carries groupWare, and null counts as off. When on, cargo rows
	 * with the same nomenclature code and currency alpha-3 are merged into one ware.
	 */
	private Boolean groupWare;
	/**
	 * Set only when the request carries deleteExisting, and null counts as off. Only processDocs
	 * reads it, to clear a ware's presented documents before that ware's first imported row.
	 */
	private Boolean deleteExisting;
	/**
	 * Declaration instance of the current form; every handler reads and writes its collections.
	 */
	private Instance dec;
	private TypeFactory fac;
	private Date globalDate;
	/**
	 * Shared by all handlers. Each handler reads rows until readNext returns null, so one file is
	 * consumed by exactly one handler.
	 */
	private CSVParser parser;
	/**
	 * Handshake between defineWare(String, String), which sets it false when it reuses a ware, and
	 * updateComplexCargo, which reads it and then resets it to true.
	 */
	private Boolean wareIsNew;
	/**
	 * Comma-separated row numbers of cargo rows with an empty code, e.g. "3, 7".
	 * processComplexCargo puts it into the context session when it is non-empty.
	 */
	private String errComplexCargo = "";
	/**
	 * Comma-separated row numbers of cargo rows whose code is longer than 10 characters, built the
	 * same way as errComplexCargo.
	 */
	private String errWareCode = "";


	/**
	 * Loads the form's declaration, the session, the type factory and the global date into the
	 * fields, then dispatches on the file name. The reader is closed in finally even when a
	 * handler throws.
	 */
	public void process(Context ctx, ActionMapping mapping,
						HttpServletRequest request, HttpServletResponse response, Parameters param)
		throws Exception {
		Form form = (Form)ctx.getParent().getSessionObject("_form");
		session = (Session)request.getSession().getAttribute("hibernate_session");
		dec = form.getInstance();
		fac = ctx.getTypeFactory();
		globalDate = Util.getGlobalDate(request);
		FileItem item = (FileItem)param.get(FILE_NAME);
		// Cp1251 is the Windows Cyrillic code page; header cells such as the cargo file's Russian
		// column title are compared after this decoding.
		InputStreamReader reader = new InputStreamReader(item.getInputStream(),"Cp1251");
		try {
		parser =  new CSVParser(reader, ';');
		// Reset so that the first cargo row starts as a new ware.
		wareIsNew = true;

		/*
		 * Параметр показывает нужно ли заносить товар с таким же кодом и валютой в отдельбную строку разбивки грузовых мест
		 */
		if (param.getParameterValue("groupWare") != null) {
			// Only the exact value "1" turns the option on; the key is then removed from the
			// parameters.
			groupWare = param.getParameterValue("groupWare").equals("1");
			param.remove("groupWare");
		}

		/*
		 * Параметр показывает нужно ли удалять существующие данные о товаре с таким же номером
		 */
		if (param.getParameterValue("deleteExisting") != null) {
			deleteExisting = param.getParameterValue("deleteExisting").equals("1");
			param.remove("deleteExisting");
		}

		// Dispatch is by prefix of the upper-cased name, so "tsware_01.csv" goes to processWare. A
		// name matching none of the prefixes imports nothing.
		String name = item.getName().toUpperCase();
		if (name.startsWith("TSWARE")) {
			processWare(ctx, mapping, request, response, param);
			// Only the ware and cargo-breakdown imports write a log entry.
			WareMysticismLogging logger = new WareMysticismLogging();
			logger.saveLog(request, dec, "importTSWAREcsv");
		} else if (name.startsWith("TSCOMPLEXCARGO")) {
			processComplexCargo(ctx, mapping, request, response, param);
			WareMysticismLogging logger = new WareMysticismLogging();
			logger.saveLog(request, dec, "importTSCOMPLEXCARGOcsv");

		} else if (name.startsWith("TSDOCS44")) {
			processDocs(ctx, mapping, request, response, param);
		} else if (name.startsWith("TSDOCS40")) {
			processAdditionalDocs(ctx, mapping, request, response, param);
		} else if (name.startsWith("TSMARKINGS")) {
			// для данных ТД не используется
		} else if (name.startsWith("TSSHIPPINGTRANSPORT")) {
			processShippingTransport(ctx, mapping, request, response, param);
		}          
		} finally {
			reader.close();
		}
	}


	/**
	 * Обработка ТС сведений о товарах
	 */
	private void processWare(Context ctx, ActionMapping mapping, HttpServletRequest request,
							 HttpServletResponse response, Parameters param)
		throws Exception {
		String[] line = null;
		Instance ware;
		short sortInd = 1;
		// Hands the context to TSCompute45Control through its static field before any compute call
		// in the loop.
		TSCompute45Control.ctx = ctx;
		while ((line = parser.readNext()) != null) {
			if (line.length == 0) continue;
			for (int i = 0; i < line.length; i++) {
				line[i] = line[i].trim();
				// Column 18 maps to pakageCode.code and is cut to its first two characters, e.g.
				// "PK123" becomes "PK".
				if ((i == 18)&&(line[i].length()>2)) line[i] = line[i].substring(0, 2);
			}
			// Column 0 is the ware's 1-based position. Rows whose index is not a number, or is
			// below 1, are skipped.
			Short index = (Short)Format.b(Short.class, line[0]);
			if (index == null || index.shortValue() < 1) continue;
			// Gets the ware at that position and appends blank wares if the declaration has fewer.
			// For example, index 5 with 2 wares creates wares 3 to 5.
			ware = defineWare(index.shortValue());

			
			// update starts at column 1, so the index itself is not written. sortIndex follows the
			// file order of accepted rows.
			update(ware, WARES, line, sortInd++);
			Form wareForm = new Form(ware.getType(), ware);
			// Recomputes the ware after its fields are stored.
			TSCompute45Control.compute(ctx, this.session, wareForm);

		}
		
	}

	/**
	 * Обработка ТС Разбивка грузовых мест
	 */
	private void processComplexCargo(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		//сначала удаляем старые грузовые места
		Collection<Instance> deleteCol = (Collection<Instance>) Util.get(dec, "wares");
		// Every existing ware is deleted first, so the file replaces the whole ware list.
		clear(deleteCol);
		
		
		String[] line = null;
		Instance ware;
		short sortInd = 1;
		short templine = 0;
		TSCompute45Control.ctx = ctx;
		while ((line = parser.readNext()) != null) {
			// templine counts every row the parser returns, blank ones included, so the reported
			// numbers are row positions in the file.
			templine++;
			if (line.length == 0) continue;
			for (int i = 0; i < line.length; i++) {
				line[i] = line[i].trim();
			}
			String nomenCode = line[0];
			// For a row with an empty code, its number is recorded and the row is skipped. For
			// example, rows 3 and 7 give "3, 7".
			if (nomenCode == null || "".equals(nomenCode)) {
				if ("".equals(errComplexCargo)){
					errComplexCargo = errComplexCargo + templine;
				} else {
					errComplexCargo = errComplexCargo + ", " + templine;
				}
				continue;
			}
			// A first row whose code cell is the Russian column title for the ware code is treated
			// as the header and skipped. It is checked after the empty-code test.
			if(templine==1&&nomenCode.equals("Код товара"))continue;
			// Codes over 10 characters, the full length getCode10 looks for, are recorded in
			// errWareCode and skipped.
			if(nomenCode.length()>10)
			{
				if("".equals(errWareCode))
				{
					errWareCode = errWareCode + templine;
				}else
				{
					errWareCode = errWareCode+", "+templine;
				}
				continue;
			}
			
			// Column 8 holds the currency alpha-3 code; its COMPLEXCARGO name is empty, so update
			// ignores it. Columns 5 to 7 are likewise left to updAmounts.
			String currencyAlpha3 = line.length > 8 ? line[8] : "";
			
			// When groupWare is on, this may return an existing ware with the same nomenclature
			// code and currency and set wareIsNew to false. updateComplexCargo reads that flag, so
			// this call must stay before it. An unset groupWare is treated as off.
			ware = defineWare(nomenCode, currencyAlpha3);
			// Fills currencyCode.code from the alpha-3 code, which is either just set on a new
			// ware or already held by a reused one.
			setCurrencyByAlpha3(ctx, ware, "currencyCode");
			
			// A short code such as a 4-digit prefix is widened to a matching 10-digit code for the
			// unit lookups. The ware's own nomenclature code still comes from column 0.
			String code10 = getCode10(nomenCode, request);
			// Unit codes must be set before updAmounts, which adds quantities only for units that
			// are present.
			setUnits(ctx, request, ware, code10, nomenCode);
			updateComplexCargo(ware, COMPLEXCARGO, line, sortInd++);
			
			// Обновление кол-единициц измерения
			updAmounts(ware, line);
			Form wareForm = new Form(ware.getType(), ware);
			TSCompute45Control.computeDifferentWaresCurrencies(session, ctx, wareForm);
		}
		
		//Валюта и стоимость декларации
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		//Если валюты товаров различаются, то стоимость товаров не суммируется
		//и валюта в декларации не устанавливается
		if (isSameValueForCollection(wares, "currencyCode.code")) {		            
		    // The declaration currency is filled from the first ware only when it has none yet. An
		    // empty ware list counts as same-valued, so totalCost becomes 0.0.
		    if (Util.get(dec, "currency.code") == null && !wares.isEmpty()) {
		    
			    Instance ware1 = wares.iterator().next();	
			    Util.set(dec, Util.get(ware1, "currencyCode.code"), "currency.code");
			    Util.set(dec, Util.get(ware1, "currencyCode.alpha3"), "currency.alpha3");
			    // Copies the currency of the exchange record for the first ware's code on the
			    // declaration date into currencyExchange.currency.
			    Util.set(dec, Util.get(CurrencyExchange.find(ctx, (String)Util.get(ware1, "currencyCode.code"), (Date)Util.get(dec, "declarationDate")), "currency"), "currencyExchange.currency");
			    
		    }
	    
		    Util.set(dec, doubleFieldsSum(wares, "invoiceCost"), "totalCost");
		}
		
		// customCost is summed whatever the currencies of the wares.
		Util.set(dec, doubleFieldsSum(wares, "customCost"), "customCost");
		
		// The declaration is stored before the row-error lists are handed to the context session.
		dec.store();
		if(!"".equals(errComplexCargo)){
			ctx.putSessionObject("complexCargoWaresCodesErr", errComplexCargo);
		}
		if(!"".equals(errWareCode))
		{
			ctx.putSessionObject("complexCargoWrongWareCodesErr", errWareCode);
		}
	}

	// проверяет, все ли элементы коллекции в указанном поле по результативной строке возвращают одинаковые значения
	private Boolean isSameValueForCollection(Collection<Instance> col, String field) {
		// Compares every pair of elements, n² lookups. A null value counts as "", so null and
		// empty match, and an empty collection returns true. Values are cast to String.
		for (Instance firstIn : col) {
			String firstVal = Util.get(firstIn, field) != null?(String)Util.get(firstIn, field):"";
			for (Instance secondIn : col) {
				String secondVal = Util.get(secondIn, field) != null?(String)Util.get(secondIn, field):"";
				if (!firstVal.equals(secondVal)) return false;
			}
		}
		return true;
	}

	/**
	 * Обработка ТС «Сведения о транспортирующем средстве при отправлении груза»
	 */
	private void processShippingTransport(Context ctx, ActionMapping mapping, HttpServletRequest request,
									 HttpServletResponse response, Parameters param)
		throws Exception {
		String[] line = null;
		Instance transport;
		short sortInd = 1;
		while ((line = parser.readNext()) != null) {
			if (line.length == 0) continue;
			// A row whose first cell, before trimming, is exactly the chassis-number title is the
			// header and is skipped.
			if (!line[0].equals("Номер шасси")) {
				for (int i = 0; i < line.length; i++) {
					line[i] = line[i].trim();
				}
				String number1 = line[0];


				// A non-empty chassis number is looked up among the existing transports; an empty
				// or unmatched one appends a new transport.
				transport = defineShippingTransport(number1);
				// Column 5 is the country alpha-2 code. It is set before the lookup so that
				// setCountryCodeByAlpha2 can fill the matching country code.
				String countryAlpha2 = line.length > 5 ? line[5] : "";
				Util.set(transport, countryAlpha2, "transportMeansNationality.alpha2");
				setCountryCodeByAlpha2(ctx, transport, "transportMeansNationality");
				// Start 0 also writes column 0, the chassis number, into transportRecord.vin. The
				// alpha-2 code is written again, upper-cased.
				update(transport, SHIPPING_TRANSPORT, line, sortInd++,0);
			}
		}
	}


	/**
	 * Обработка ТС Сведения о документах, подтверждающих таможенную стоимость
	 */
	private void processDocs(Context ctx, ActionMapping mapping, HttpServletRequest request,
							 HttpServletResponse response, Parameters param)
		throws Exception {
		String[] line = null;
		Instance ware;
		Type type;
		short sortInd = 1;
		Set<Short> set = new HashSet<Short>();
		while ((line = parser.readNext()) != null) {
			if (line.length == 0) continue;
			// Rows are tied to wares by 1-based index. Unknown indexes are skipped, and no ware is
			// created here.
			Short index = (Short)Format.b(Short.class, line[0]);
			if (index == null) continue;
			ware = findWare(index.shortValue());
			if (ware == null) continue;
			for (int i = 0; i < line.length; i++) {
				line[i] = line[i].trim();
			}
			Collection<Instance> docs = (Collection<Instance>)Util.get(ware, "TDPresentedDocument");
			// The set marks indexes already seen, so clearing happens only before a ware's first
			// row in this file; later rows for that ware append.
			if (!set.contains(index)) {
				// Without deleteExisting on, the imported documents are added to the existing
				// ones.
				if (deleteExisting != null && deleteExisting) clear(docs);
				set.add(index);
			}
			type = Util.getAttributeType(ware.getType(), "TDPresentedDocument");
			Instance doc = type.newInstance();
			docs.add(doc);
			// sortInd counts across the whole file, so rows for wares 1, 1, 2 get sortIndex 1, 2,
			// 3 where the type has that attribute.
			update(doc, DOCS44, line, sortInd++);
		}
	}


	/**
	 * Обработка ТС Сведения о предшествующих документах
	 */
	private void processAdditionalDocs(Context ctx, ActionMapping mapping, HttpServletRequest request,
									   HttpServletResponse response, Parameters param)
		throws Exception {
		
          // Pattern for the 6-character date slice of a preceding document name.
          SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");		
		String[] line = null;
		Instance ware;
		Type type;
		short sortInd = 1;
		Set<Short> set = new HashSet<Short>();
		while ((line = parser.readNext()) != null) {
			if (line.length == 0) continue;
			Short index = (Short)Format.b(Short.class, line[0]);
			if (index == null) continue;
			ware = findWare(index.shortValue());
			if (ware == null) continue;
			for (int i = 0; i < line.length; i++) {
				line[i] = line[i].trim();
			}
			Collection<Instance> docs = (Collection<Instance>)Util.get(ware, "TDPrecedingDocument");
			if (!set.contains(index)) {
				// Unlike processDocs, existing preceding documents are always cleared before a
				// ware's first row.
				clear(docs);
				set.add(index);
			}
			type = Util.getAttributeType(ware.getType(), "TDPrecedingDocument");
			Instance doc = type.newInstance();
			docs.add(doc);
			update(doc, DOCS40, line, sortInd++);
			
            	// The name was upper-cased by update before it is read back here.
            	String fulls = (String) Util.get(doc, "precedingDocumentName");
	            // Only a 20-character name is split, laid out as CCCCC/DDMMYY/NNNNNNN. Characters
	            // 0–4 are the customs code, 6–11 the ddMMyy date and 13–19 the document number;
	            // characters 5 and 12 are skipped as separators.
	            if (fulls != null && !"".equals(fulls) && fulls.length() == 20){
		       // A date that fails to parse throws before any field is set. The exception is
		       // swallowed, so the document stays as update stored it.
		       try {
			 String customsCode = fulls.substring(0, 5);	
			 String dateString = fulls.substring(6, 12);	
			 Date precedingDocumentDate = sdf.parse(dateString);
			 String precedingDocumentNumber = fulls.substring(13, 20);			 
                         Util.set(doc, customsCode, "precedingDocumentCustomsCode.code");
                         Util.set(doc, precedingDocumentDate, "precedingDocumentDate");
                         Util.set(doc, precedingDocumentNumber, "precedingDocumentNumber");
			 doc.store();	        
              	} catch (Exception e) {
		 /* ok */
                }
		
            } 
				
			
						}
	}	
	
	
	/**
	 * Обработка ТС маркировка
	 */
	private void processMarkings(Context ctx, ActionMapping mapping, HttpServletRequest request,
								 HttpServletResponse response, Parameters param)
		throws Exception {
		String[] line = null;
		Instance ware;
		Type type;
		short sortInd = 1;
		Set<Short> set = new HashSet<Short>();
		// Same row handling as processAdditionalDocs, for group information: a ware's entries are
		// always cleared before its first row in the file.
		while ((line = parser.readNext()) != null) {
			if (line.length == 0) continue;
			Short index = (Short)Format.b(Short.class, line[0]);
			if (index == null) continue;
			ware = findWare(index.shortValue());
			if (ware == null) continue;
			for (int i = 0; i < line.length; i++) {
				line[i] = line[i].trim();
			}
			Collection<Instance> markings = (Collection<Instance>)Util.get(ware, "TDWareGroupInformation");
			if (!set.contains(index)) {
				clear(markings);
				set.add(index);
			}
			type = Util.getAttributeType(ware.getType(), "TDWareGroupInformation");
			Instance marking = type.newInstance();
			markings.add(marking);
			update(marking, MARKINGS, line, sortInd++);
		}
	}


	/**
	 * The default start of 1 skips column 0, the ware index, which only selects the target.
	 */
	private void update(Instance in, String[] names, String[] values, short sortInd) {
		update(in, names, values, sortInd,1);
        }
	
	/**
	 * A new ware gets every mapped column from 0. A reused one instead has its quantity, weight,
	 * cost and description merged in.
	 */
	private void updateComplexCargo(Instance in, String[] names, String[] values, short sortInd) {
		if (wareIsNew) {
		    update(in, names, values, sortInd,0);
		} else {
		    updateWareByCode(in, values);
		}
		// Reset so that the next row counts as new unless defineWare says otherwise.
		wareIsNew = true;
	}

	/**
	 * Copies each cell from start onward onto the attribute named at the same position, skipping
	 * empty names. It applies them through a Form, then stores. Rows with fewer than 2 cells
	 * change nothing.
	 */
	private void update(Instance in, String[] names, String[] values, short sortInd, int start) {
		if (values.length < 2) return;
		Parameters param = new Parameters();
		for (int i = start; i < values.length && i < names.length; i++) {
			if (!"".equals(names[i])) {
				// For Double attributes, commas become dots and every character but digits and
				// dots is removed, e.g. "1 234,50" gives "1234.50".
				if ((in.getType().getAttribute(names[i]) != null)
					&&(in.getType().getAttribute(names[i]).getValueClass() != null)
					&&(in.getType().getAttribute(names[i]).getValueClass().getName().equals("java.lang.Double"))
				) values[i] = values[i].replaceAll(",", ".").replaceAll("[^0-9\\.]", "");
				// An empty consignment index defaults to "1"; every other value is upper-cased.
				if ("wareConsignmentIndex".equals(names[i]) && (values[i] == null || "".equals(values[i]))) 
					param.put(names[i], "1");
				else
					param.put(names[i], values[i].toUpperCase());
			}
		}
		Form f = new Form(in.getType(), in);
		f.update(param);
		// sortIndex is set after the form update, and only when the type has it.
		if (Util.isAvailable(in.getType(), "sortIndex")) Util.set(in, new Short(sortInd), "sortIndex");
		in.store();
	}
	
	private void updateWareByCode(Instance in, String[] values) {
		// Merges a repeated cargo row by adding columns 2 to 4 and appending column 1 to the
		// description. Shorter rows stop early and store what was added so far.
		if (values.length < 3) return;
		//кол-во мест
		Integer currentQuantity = (Util.get(in, "pakageQuantity") != null)?(Integer)Util.get(in, "pakageQuantity"):new Integer(0);
		// Column 2 must be empty or a whole number; Integer.valueOf throws on anything else, e.g.
		// "2.5".
		Integer addedQuantity = ("".equals(values[2].trim()))?new Integer(0):Integer.valueOf(values[2]);
		Util.set(in, currentQuantity + addedQuantity, "pakageQuantity");
		if (values.length < 4) {
			in.store();
			return;
		}
		//total брутто
		updWareDoubleParam(in, "grossWeight", values[3]);
		if (values.length < 5) {
			in.store();
			return;
		}
		
		//total стоимость
		updWareDoubleParam(in, "invoiceCost", values[4]);
		
		//descr
		String wareDescr = (String)Util.get(in, "description") + ";" + values[1];
		
		// The joined text is collapsed only while it is under 1000 characters; longer text leaves
		// the description as it was. For example, "BOLTS" plus "nuts" gives "BOLTS;nuts", stored
		// as "BOLTS;NUTS;".
		if (wareDescr != null && wareDescr != ""){
			int chechLength = wareDescr.length();
			if( chechLength < 1000){	
			wareDescr = collapseSameDescriptions(wareDescr.toUpperCase());
			Util.set(in, wareDescr, "description");
			}
		}
		
		
		in.store();
	}

	
	  /**
	   * Splits on ";" and drops empty pieces and repeats, keeping the order of first occurrence;
	   * the result ends with ";". For example, "A;B;A" gives "A;B;". The input
	   * is upper-cased first, so repeats are matched regardless of case.
	   */
	  private String collapseSameDescriptions (String input){
		  // Text without ";" is returned unchanged.
		  if (input != null && input.contains(";")){ 
			  String[] temp = input.split(";");
			   String output="";
          
            // Text made only of separators, e.g. ";;", splits into an empty array and is returned
            // unchanged.
            if (temp.length > 0){

		       List<String> tempArray = Arrays.asList(temp);
		       // LinkedHashSet drops repeats and keeps first-seen order. An empty piece, as in
		       // "BOLTS;NUTS;;BOLTS", is removed by the check below.
		       Set<String> tempSet = new LinkedHashSet<String>(tempArray);
		       ArrayList<String> collapsedArray = new ArrayList<String>();
		       collapsedArray.addAll(tempSet);
		       for (String descr:collapsedArray){
		       if (descr != null && !descr.equals(""))
		        output = output + descr+ ";";
                    
		       }
		       return output;          
	       } else return input; 
		} else return input; 	 
	    }
	  
	
	/**
	 * Adds the cleaned value to the current one, with null taken as 0, in BigDecimal built from
	 * decimal strings. So 0.1 plus 0.2 gives 0.3, not 0.30000000000000004. Empty input changes
	 * nothing, and the caller stores.
	 */
	private void updWareDoubleParam(Instance in, String paramName, String val){
		if ("".equals(val)) return;
		double currVal = (Util.get(in, paramName) != null)?(Double)Util.get(in, paramName):0;
		BigDecimal res = new BigDecimal("" + currVal);
		// A value with no digits left after cleaning, e.g. "n/a", makes the BigDecimal constructor
		// throw NumberFormatException.
		res = res.add(new BigDecimal(val.replaceAll(",", ".").replaceAll("[^0-9\\.]", "")));
		Util.set(in, res.doubleValue(), paramName);
	}

	/**
	 * Returns the ware at 1-based position ind in the collection's iteration order; ind must be at
	 * least 1. Missing positions are filled with stored, condition-initialised wares, and the last
	 * one appended is the requested ware.
	 */
	private Instance defineWare(int ind) {
		Type type = Util.getAttributeType(dec.getType(), "wares");
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		Instance ware;

		int size = wares.size();
		if (ind > size) {
			ware = null;
			for (int i = 0; i < ind - size; i++) {
				ware = type.newInstance();
				wares.add(ware);
				ware.store();
				TSAddWareCondition.set(session, fac, new Form(type, ware), globalDate);
			}
			return ware;
		}

		List<Instance> list = new ArrayList<Instance>();
		list.addAll(wares);
		return list.get(ind - 1);
	}

	/**
	 * Matches chassis numbers ignoring case. An empty number or no match appends a new transport,
	 * which is not stored here; update stores it afterwards.
	 */
	private Instance defineShippingTransport(String number1) {
		Type type= Util.getAttributeType(dec.getType(), "TDDATransportMeans");
		Collection<Instance> transports = (Collection<Instance>) Util.get(dec, "TDDATransportMeans");
		if ((number1!=null)&&(!number1.equals(""))){
			for (Instance tr: transports )
			{
				if (number1.equalsIgnoreCase((String)Util.get(tr, "transportRecord.vin") )) 	return tr;
			}
			Instance newTr = type.newInstance();
			transports.add(newTr);
			return newTr;
		}else{
			Instance tr =type.newInstance();
			transports.add(tr);
			return tr;
		}
	}
	
	private Instance findWare(int ind) {
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");

		// Lookup only: positions outside 1..size give null and nothing is created.
		if (ind < 1 || ind > wares.size()) return null;

		List<Instance> list = new ArrayList<Instance>();
		list.addAll(wares);
		return list.get(ind - 1);
	}
 

	private void clear(Collection<Instance> col) {
		// Each instance is deleted while iterating, and the collection is emptied only afterwards,
		// so the loop never sees it change.
		for (Instance in : col)
			in.delete();
		col.clear();
	}

	/**
	 * Определяет позицию декларации
	 * @param code код ТН ВЭД
	 * @param currency код валюты
	 */
	private Instance defineWare(String code, String currency) {
		Instance ware;
		Type type = Util.getAttributeType(dec.getType(), "wares");
 		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		// Grouping matches an existing ware on both nomenclature code and currency alpha-3, with
		// null read as "". A match clears wareIsNew so the row is merged rather than written over.
		if (groupWare != null && groupWare) {
			for (Instance in : wares) {
			    String wareCurrency = (Util.get(in, "currencyCode.alpha3") != null) ? (String)Util.get(in, "currencyCode.alpha3") : "";
			    String wareCode = (Util.get(in, "nomenclature.code") != null) ? (String)Util.get(in, "nomenclature.code") : "";
				if (code.equals(wareCode) && currency.equals(wareCurrency)) {
					wareIsNew = false;
					return in;
				}
			}
		}
		// Otherwise a new ware is created, given the alpha-3 code when one is present, stored,
		// initialised by TSAddWareCondition and flagged as new.
		ware = type.newInstance();
	
		//Проставляем буквенный код валюты, если он указан
		if (currency.length() > 0){
		    Util.set(ware, currency, "currencyCode.alpha3");
		}
	  		
		
		wares.add(ware);
		ware.store();
		TSAddWareCondition.set(session, fac, new Form(type, ware), globalDate);
		wareIsNew = true;
		return ware;
	}
	
	private void setUnitAdd(Context ctx, Instance in, String code){
		// Takes unitCode from the first classifier entry for the 10-digit code valid today under
		// the Unique filter. The ware is stored even when nothing matches.
		Type type = ctx.getTypeFactory().getType("FetchNomenclatureClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType)type).filterByExample("Unique", ex).getInstances();
		if (!col.isEmpty()){
			Instance inTNVED = col.iterator().next();
			if (Util.get(inTNVED, "unitCode") != null)
			    Util.set(in, Util.get(inTNVED, "unitCode"), "unitAdd.code");
		}
		in.store();
	}
	
	private void setUnitByCode(HttpServletRequest request, Instance in, String code, String field) throws UJSException{

		// Looks up the unit for code under the payment-type filter chosen by field, then writes it
		// to field. With no row or an SQL error it writes "".
		String tmp = "select distinct(unitcode) from PaymentsType AS pt INNER JOIN SubNomenclature AS sub ON sub.paymentTypeCode = pt.code where "+makeSubNomenclatureConditions(field);
		log.info("Define SubNomenclaturesII");
		log.info(tmp);
		
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String unit = "";
		
		try {
			connection = session.connection();
			ps = connection.prepareStatement(tmp);
        		
			// The declaration date, or today when it is unset, fills the four validity
			// placeholders for pt and sub. The code follows as parameter 5 and the import flag as
			// 6, in the order makeSubNomenclatureConditions builds them.
			Date declDate = Util.get(dec, "declarationDate") == null?Util.getCurrentDate():(Date)Util.get(dec, "declarationDate");
            		boolean direction = DefineDirection.isImport(dec.getType(), dec);

			{
				for (int i = 0; i < 4; i++) {
					ps.setDate(i+1, new java.sql.Date(declDate.getTime()));
				}
            			ps.setString(5, code);
				ps.setBoolean(6, direction);

            			rs = ps.executeQuery();
            			// Only the first unit is used when several match.
            			if (rs.next()){
					unit = rs.getString("unitcode");
				}

			}
		} catch (SQLException e) {			
			log.error(e.getMessage(), e);
			log.info("Невозможно выполнить SQL операцию.");			
		} finally {
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
				if (connection != null && !connection.isClosed()) connection.commit();
			} catch (SQLException e) {				
				log.error(e.getMessage(), e);
			}
		}

		Util.set(in, unit, field);
		in.store();

	}

	/**
	 * unit.code filters on payment types 2 and 5, and unitExcise.code on type 3; any other field
	 * gets no type filter. A null direction matches both directions.
	 */
	private String makeSubNomenclatureConditions(String field) {
		StringBuffer s = new StringBuffer();
		s.append(makeOnOff(new String[]{"pt", "sub"}));
		if ("unit.code".equals(field))
			s.append(" and (pt.paymentType=2 or pt.paymentType=5)");
		if ("unitExcise.code".equals(field))
			s.append(" and pt.paymentType=3");
		s.append(" and sub.nomenclatureCode=? and (pt.direction=? or pt.direction is null) and sub.specificType<>5 ");
		return s.toString(); 
	}

	private String makeOnOff(String prefix) {
		// For "pt" this gives pt.onDate<=? and (pt.offDate>=? or pt.offDate is null): two date
		// placeholders, with an open end counting as still valid.
		return new StringBuilder(prefix).append(".onDate<=? and (").append(prefix).append(".offDate>=? or ").append(prefix).append(".offDate is null)").toString(); 
	}

	/**
	 * Joins the per-prefix clauses with and, so two prefixes need four date parameters and three
	 * need six.
	 */
	private String makeOnOff(String[] pr) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < pr.length; i++) {
			s.append(makeOnOff(pr[i]));
			if ((pr.length - 1) != i)
				s.append(" and ");
		}
		return s.toString(); 
	}
	
	/**
     * Сумма значений поля по всем элементам коллекции
     */
    private Double doubleFieldsSum(Collection<Instance> col, String field) {
    	// An empty collection gives 0.0. Null values count as 0, and the sum runs in BigDecimal
    	// from decimal strings to avoid binary rounding drift.
    	if (col.isEmpty()) return 0.0;
    	BigDecimal res = new BigDecimal(0);
    	for (Instance in : col) {
    		double currVal = (Util.get(in, field) != null)?(Double)Util.get(in, field):0;
    		BigDecimal curr = new BigDecimal(currVal+"");
    		res = res.add(curr);
    	}
    	return res.doubleValue();
    }

	/**
	 * Fills prop.short from the unit classifier entry for prop.code valid today, only when exactly
	 * one entry matches. Otherwise nothing is set or stored.
	 */
	private void setUnitName(Context ctx, Instance currentInstance, String prop) {
		Type type = ctx.getTypeFactory().getType("UnitClassifier");		
		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop+".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample(ex)
				.getInstances();
		if (col.size() == 1){
			String name = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance,name,prop+".short");
            currentInstance.store();
		} 		
	}
	
	/**
	 * Each unit code is set before its name lookup, which reads it. When the SQL lookup leaves
	 * unit.code empty, unit 168 is used if a payment rule exists for the original code with that
	 * unit.
	 */
	private void setUnits(Context ctx, HttpServletRequest request, Instance in, String code10, String code) throws UJSException{
		setUnitAdd(ctx, in, code10);
		setUnitName(ctx, in, "unitAdd");

		setUnitByCode(request, in, code10, "unit.code");
		if ( Util.isEmptyOrNull(in, "unit.code") ){
			if (findPaymentUnitCode(request, dec, code, "168")) {
				Util.set(in, "168", "unit.code");
			}
		}
		setUnitName(ctx, in, "unit");
		setUnitByCode(request, in, code10, "unitExcise.code");
		setUnitName(ctx, in, "unitExcise");
	}
	
	private void updAmounts(Instance in, String[] values){
		String s = (String)Util.get(in, "unitAdd.code");
		// Columns 5, 6 and 7 add to unitAmount, quantity and exciseQuantity, each only when its
		// unit code is set. Rows with fewer than 6 cells return without storing.
		if (values.length < 6) return;
		if (Util.get(in, "unitAdd.code") != null && !"".equals(s)){
			updWareDoubleParam(in, "unitAmount", values[5]);
		}
		if (values.length < 7){
			in.store();
			return;
		}
		s = (String)Util.get(in, "unit.code");
		if (Util.get(in, "unit.code") != null && !"".equals(s)){
			updWareDoubleParam(in, "quantity", values[6]);
		}
		if (values.length < 8){
			in.store();
			return;
		}
		s = (String)Util.get(in, "unitExcise.code");
		if (Util.get(in, "unitExcise.code") != null && !"".equals(s)){
			updWareDoubleParam(in, "exciseQuantity", values[7]);
		}
		in.store();
	}
	
	
	private String getCode10(String code, HttpServletRequest request) throws UJSException{
		// A 10-character code is returned as is. Otherwise the first 10-character code starting
		// with it and valid on the declaration date is returned, e.g. "8471" gives whichever such
		// code the query lists first. With none, the input is returned.
		if (code.length() == 10)
			return code;

		//sql for checking
		String sql = "select code from Nomenclature nom where "+ServerDB.getLength("code")+"=10 and "+ServerDB.getSubstring("code", "1", code.length()+"")+"=? and "+makeOnOff("nom");
		Connection connection = null;
		String code10 = "";
		PreparedStatement p = null;
		try{
			connection = session.connection();
			p = connection.prepareStatement(sql);
			Date declDate = Util.get(dec, "declarationDate") == null?Util.getCurrentDate():(Date)Util.get(dec, "declarationDate");
			// The prefix is placeholder 1 because the makeOnOff clause comes last; its two dates
			// are placeholders 2 and 3.
			p.setString(1, code);
			for (int i = 0; i < 2; i++) {
				p.setDate(i+2, new java.sql.Date(declDate.getTime()));
			}
			ResultSet resultSet = p.executeQuery();
			if (resultSet.next()){
				code10 = resultSet.getString("code");
			} else
				code10 = code;

			p.close();
			connection.commit();

		}catch(SQLException e){
			e.printStackTrace();
			// SQL failures here are not swallowed; they reach the cargo import as UJSException.
			throw new UJSException("Невозможно выполнить SQL операцию.", e);
		}finally{
			try {
				if (p != null) p.close();
				if (connection != null && !connection.isClosed()) connection.commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return ("".equals(code10))?code:code10;
	}
	
	/**
	 * Поиск кода единицы измерения в звязи с кодом ТНВЭД
	 */
	protected boolean findPaymentUnitCode(HttpServletRequest request, Instance dec, String nomCode, String unitCode){
		// Codes under 6 characters return false without querying.
		if(nomCode.length()<6) return false;  		
		boolean res = false;
		String tmp = "select count(*) as totalC from PaymentsType AS pt INNER JOIN SubNomenclature AS sub INNER JOIN Nomenclature AS nom ON nom.code = sub.nomenclatureCode ON sub.paymentTypeCode = pt.code where "+makeSubNomenclatureConditions(nomCode.length());
			log.info("Searching unitCode in SubNomenclatures"); 
			log.info(tmp);
			long start = System.currentTimeMillis();
			Connection con = null;		
			PreparedStatement ps = null;
			ResultSet rs = null;

			try {
				con = session.connection();
				ps = con.prepareStatement(tmp);
				Date currentDate = Util.get(dec, "declarationDate") == null?Util.getCurrentDate():(Date)Util.get(dec, "declarationDate");
				
				// Three prefixes give six date placeholders, so the code, unit and direction
				// follow at 7, 8 and 9.
				for (int i = 0; i < 6; i++) {
					ps.setDate(i+1, new java.sql.Date(currentDate.getTime()));
				}
				
				boolean direction = DefineDirection.isImport(dec.getType(), dec); 
				int j = 7;

				ps.setString(j++, nomCode);
				ps.setString(j++, unitCode);
				ps.setBoolean(j++, direction);

                        	rs = ps.executeQuery();                       	
				
				long end = System.currentTimeMillis();
				log.info("Call Payments : "+(end-start));

				// True when at least one non-excise payment rule links a 10-digit code with this
				// prefix to the unit. SQL errors leave it false.
				if (rs.next()){
					int count = rs.getInt(1); 
					if (count > 0)
						res = true;
				}
			}catch(SQLException sqle){
                		log.error(sqle.getMessage(), sqle);
				log.info("Невозможно выполнить SQL операцию.");
			} finally {
				try {
					if (rs != null) rs.close();
					if (ps != null) ps.close();
					if (con != null && !con.isClosed()) con.commit();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			return res;
		
	}
	
	/**
	 * Prefix match on 10-digit sub-nomenclature codes over the first nomLength characters, plus
	 * unit and direction, excluding payment type 3.
	 */
	protected String makeSubNomenclatureConditions(int nomLength) {
		StringBuffer s = new StringBuffer();
		s.append(makeOnOff(new String[]{"pt", "sub", "nom"}));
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
	 * Sets prop.code from the currency classifier entry whose alpha-3 matches and is valid today,
	 * and stores only on exactly one match; otherwise the code stays unset.
	 */
	private void setCurrencyByAlpha3(Context ctx, Instance currentInstance, String prop) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		String alpha3 = (String) Util.get(currentInstance, prop+".alpha3");
		Util.set(ex, alpha3, "alpha3");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff",ex)
				.getInstances();
		if (col.size() == 1) {
			Instance in = col.iterator().next();
			String code = (String) Util.get(in, "code");
			Util.set(currentInstance,code,prop+".code");
            currentInstance.store();
		}
	}
	
	/**
	 * Same lookup as setCurrencyByAlpha3, using alpha-2 in the country classifier: prop.code is
	 * set and stored only on exactly one match.
	 */
	private void setCountryCodeByAlpha2(Context ctx, Instance currentInstance, String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance, prop+".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff",ex)
				.getInstances();
		if (col.size() == 1) {
			Instance in = col.iterator().next();
			String code = (String) Util.get(in, "code");
			Util.set(currentInstance,code,prop+".code");
            currentInstance.store();
		}
	}

}
