/*
 * Imports a semicolon-separated, Cp1251-encoded upload into the wares of the form's instance
 * (dec). process picks one of three loaders by the file-name prefix, and all three read rows from
 * the shared CSVParser in the reader field. processWare matches rows to wares by a 1-based index.
 * processComplexCargo matches rows by commodity code, optional group marker and the fields that
 * must agree. processDocs attaches presented documents to existing wares. Row problems are
 * gathered in the err* fields and put into the context session when a load ends; classifier
 * lookups fill code, name and unit fields on each ware.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.controls.Currency;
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
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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

public class TSImportCSVStatForm implements Activity, PaymentConstants {

	private final Logger log = Logger.getLogger(getClass());
	private static final String FILE_NAME = "fileName";
	/**
	 * Column layout of a TSSTATFORMWARES row: position i of a CSV row is written to attribute
	 * WARES[i], so column 0 is the ware index and column 1 the commodity code.
	 */
	private static final String[] WARES = { "wareIndex", "nomenclature.code", "description", "netWeight", "grossWeight",
			"country.code", "currencyCode.code", "currencyExchange.currency", "invoiceCost", "unitAmount",
			"unitAdd.code", "statisticCostUSA", "statisticCostRUB" };
	// поля строки файла TSCOMPLEXSD*
	private static final String[] COMPLEXCARGO = { "nomenclature.code", "description", "country.alpha2",
			"DispatchCountry.alpha2", "DispatchCountryRegion.code", "DestinationCountry.alpha2",
			"DestinationCountryRegion.code", "liabilityDate", "grossWeight", "netWeight", "netWeightNoPack",
			"invoiceCost", "currencyCode.alpha3", "unitAmount", "exciseCount", "prGroupWare",
			"additionalCode.code_tnved_4" };
	private static final String[] DOCS = { "wareIndex", "prDocumentNumber", "prDocumentDate",
			"PrDocumentModeCode.code" };
	// поля представленных документов
	private static final String[] DOCS1 = { "wareIndex", "prDocumentNumber", "prDocumentDate",
			"PrDocumentModeCode.code", "prDocumentName" };
	/**
	 * Hibernate session taken from the HTTP session; its JDBC connection runs the raw SQL in
	 * setSignOfExcise and getCode10.
	 */
	private Session session;
	/**
	 * Root instance of the current form; every loader reads and writes its "wares" collection.
	 */
	private Instance dec;
	private TypeFactory fac;
	private Date globalDate;
	/**
	 * Parser for the uploaded file, created in process and then read row by row by whichever
	 * loader runs.
	 */
	private CSVParser reader;
	/**
	 * Set by defineWare and read once by the four-argument update, which then resets it to false,
	 * so defineWare must run before each update call for that row.
	 */
	private Boolean wareByIndexExists;
	/**
	 * Set by defineComplexWare to say whether the returned ware was just created;
	 * processComplexCargo and updateComplexCargo use it to choose between a full write and adding
	 * to the existing values.
	 */
	private Boolean wareIsNew;
	/**
	 * Stays null unless the request has a "groupWare" parameter; defineComplexWare only reuses
	 * wares when it is TRUE, so without the parameter every complex-cargo row makes a new ware.
	 */
	private Boolean groupWare;
	/**
	 * Defaults to true, so a complex-cargo import deletes all existing wares unless the request
	 * sends removeWares with a value other than "1".
	 */
	private Boolean removeWares = true;	
	// номера строк без кода товара, используется при загрузке
	// данных в декларацию из файла csv.
	private String errComplexCargo = "";
	// номера строк с кодами тнвэд некорректной длины, полученные при загрузке файла.
	private String errWareCode = "";
	// строки товаров, принадлежащих одной группировке по признаку (prGroupWare),
	// но с различием в таких полях, как код товара, коды стран происхождения/отправления/назначения и
	// регионов стран отправления/назначения, дата отгрузки/поступления, код валюты,
	// дополнительный код ТН ВЭД.
	private ArrayList<String[]> errGroupWare = new ArrayList<String[]>();	
	// Сопоставление признака группировки(prGroupWare) последней строки,
	// из группы строк с данным признаком группировки(prGroupWare) 
	// с индексом этой строки.
	private HashMap<Integer, Short> wareLineIndex = new HashMap<Integer, Short>();
	private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * Reads the options, opens the upload and hands it to a loader chosen by the upper-cased file
	 * name. A name with none of the three prefixes reads nothing and changes nothing. The input
	 * reader is closed in the finally block, whichever loader ran or failed.
	 */
	public void process(Context ctx,
			ActionMapping mapping,
			HttpServletRequest request,
			HttpServletResponse response,
			Parameters param) throws Exception {
		Form form = (Form) ctx.getParent().getSessionObject("_form");
		session = (Session) request.getSession().getAttribute("hibernate_session");
		dec = form.getInstance();
		fac = ctx.getTypeFactory();
		globalDate = Util.getGlobalDate(request);
		// Only the value "1" turns an option on. The parameter is then removed from param, which
		// keeps it out of what later handling of param sees.
		if (param.getParameterValue("groupWare") != null) {
			groupWare = param.getParameterValue("groupWare").equals("1");
			param.remove("groupWare");
		}
		if (param.getParameterValue("removeWares") != null) {
			removeWares = param.getParameterValue("removeWares").equals("1");
			param.remove("removeWares");
		}		
		FileItem item = (FileItem) param.get(FILE_NAME);
		// Cp1251 decoding is fixed here, so a file saved in another encoding gives garbled
		// Cyrillic text but is still parsed.
		InputStreamReader in = new InputStreamReader(item.getInputStream(), "Cp1251");
		try {
		reader = new CSVParser(in, ';');
		String name = item.getName().toUpperCase();
		if(name.startsWith("TSSTATFORMWARES")){
			// A TSSTATFORMWARES import always replaces the whole ware list: existing wares are
			// deleted before any row is read.
			Collection<Instance> deleteCol = (Collection<Instance>) Util.get(dec, "wares");
			clear(deleteCol);
			processWare(ctx, mapping, request, response, param);
		} else if(name.startsWith("TSCOMPLEXSD")) {
			processComplexCargo(ctx, mapping, request, response, param);
			// The log entry is saved only after the complex-cargo load returns without an
			// exception.
			new WareMysticismLogging().saveLog(request, dec, "importTSCOMPLEXSDcsv");
		} else if(name.startsWith("SDDOCS22")) {
			processDocs(ctx, mapping, request, response, param);
		}
		} finally {
			in.close();
		}
	}
	
	/**
	 * Each row holds a ware index in column 0 and then document number, date, mode code and name.
	 * Rows whose index is null or points past the current ware list are skipped, so this loader
	 * never creates wares.
	 */
	private void processDocs(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		String[] s = null;
		Set<Short> set = new HashSet<Short>();
		// i counts only the rows that produce a document and becomes each new document's
		// sortIndex, so numbering runs across all wares rather than restarting per ware.
		for(short i=1; (s = reader.readNext()) != null;){
			if(s.length == 0) continue;
			for(int j=0; j<s.length; j++){
				s[j] = s[j].trim();
			}
			Short index = (Short)Format.b(Short.class, s[0]);
			if(index!=null)
			{
				Instance ware = findWare(index.shortValue());
				if(ware==null) continue;
				Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "DTPresentedDocument");
				// A ware's existing documents are deleted only on the first row naming its index.
				// Later rows with the same index add to the list. For example, rows 3,3,5 give
				// ware 3 two new documents and ware 5 one.
				if(!set.contains(index))
				{
					clear(docs);				
					set.add(index);
				}
				Type type = Util.getAttributeType(ware.getType(), "DTPresentedDocument");
				Instance doc = type.newInstance();
				docs.add(doc);
				// The last argument 1 starts the copy at column 1, so the index in column 0 is not
				// written to the document.
				update(doc, DOCS1, s, i++, 1);
			}
		}	
		
	}

	/**
	 * Loads a TSCOMPLEXSD file. The first row is a header. The first data row also fills the
	 * instance's statistical fields, and each later row either merges into a matching ware or
	 * creates one. Document triples from column 27 on are attached, and at the end a missing
	 * totalCost is set to the sum of the wares' invoiceCost.
	 */
	private void processComplexCargo(Context ctx,
			ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		Collection<Instance> deleteCol = (Collection<Instance>) Util.get(dec, "wares");
		// When wares are kept, only their group markers are cleared, so markers from an earlier
		// import cannot match this file's markers in defineComplexWare.
		if (removeWares) {
			clear(deleteCol);
		} else {
			// если поле removeWares не отмечено, то удаляем только 
			// сведения о группировке по признаку(prGroupWare).
			clearPrGroupWare(deleteCol);
		}
		String[] s = null;
		short ind = 1;
		short lineInd = 1;
		reader.readNext();		
		boolean isGraphs = true;
		while ((s = reader.readNext()) != null){
			// Blank rows still raise lineInd, so the numbers in error lists stay equal to file
			// line numbers.
			lineInd += 1;
			if (s.length == 0) continue;
			for(int j = 0; j < s.length; j++){
				s[j] = s[j].trim(); //избавляемся от пробелов в начале и конце
			}
			String code = s[0];
			String country = s.length > 2 ? s[2] : "";
			String dispatchCountry = s.length > 3 ? s[3] : "";
			String dispatchCountryRegion = s.length > 4 ? s[4] : "";
			String destinationCountry = s.length > 5 ? s[5] : "";
			String destinationCountryRegion = s.length > 6 ? s[6] : "";
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			// An empty date column gets the same fixed date that defineComplexWare substitutes for
			// an unset liabilityDate, so two rows without a date compare equal when grouping.
			Date liabilityDate = s.length > 7 && !"".equals(s[7]) ? dateFormat.parse(s[7]) : dateFormat.parse("27.09.1986");
			String currencyCode = s.length > 12 ? s[12] : "";
			String prGroupWareStr = s.length > 15 ? s[15] : null;
			String additionalCode = s.length > 26 ? s[26] : null;
			Integer prGroupWare = null;
			// setStatGraph runs only for the first non-empty data row; values in columns 17-24 of
			// later rows are ignored.
			if(isGraphs)
			{
				setStatGraph(s);
				isGraphs = false;
			}
			if(prGroupWareStr != null && !"".equals(prGroupWareStr))
			{
				try
				{
					prGroupWare = Integer.parseInt(prGroupWareStr);
				}
				catch (NumberFormatException e) {
					log.info("Неверный признак группировки (" + prGroupWareStr + ") в строке " + lineInd);
				}
			}
			if(code != null && !"".equals(code)) {
				// Codes longer than 10 characters are collected as a comma-separated list such as
				// "4, 7, 12" and the row is skipped entirely.
				if(code.length() > 10)
				{
					if("".equals(errWareCode)){
						errWareCode += lineInd;
					} else {
						errWareCode = errWareCode + ", " + lineInd;
					}
					continue;
				} else {
					// A null result means the row conflicted with an existing ware's group marker;
					// the conflict is already recorded in errGroupWare, so the row is dropped.
					Instance ware = defineComplexWare(code, country, dispatchCountry, dispatchCountryRegion, destinationCountry,
						destinationCountryRegion, liabilityDate, currencyCode, additionalCode, prGroupWare, lineInd);
					if(ware == null) {
						continue;
					}
					// The widened 10-digit code is used only for the unit lookup. The ware itself
					// keeps the code from the file, which updateComplexCargo writes from column 0.
					String code10 = getCode10(code, request);
					// For a new ware the date is parsed again without the fixed default, so
					// setUnitAdd and setSignOfExcise receive null for an empty column, and
					// setSignOfExcise then falls back to declarationDate or today.
					if(wareIsNew){
						// если товар новый, заносим его единицу измерения и признак подакцизности.
						liabilityDate = s.length > 7 && !"".equals(s[7]) ? dateFormat.parse(s[7]) : null;
						setUnitAdd(ctx, ware, code10, liabilityDate);
						setUnitName(ctx, ware, "unitAdd");
						setSignOfExcise(request, ware, code, liabilityDate);
					}
					if(s.length > 25 && s[25] != null && !"".equals(s[25])) {
						// Column 25 is rounded up to two decimals; for example "12,341" becomes
						// 12.35. A zero or unparseable value leaves statisticalCost as it was.
						BigDecimal statCost = getCheckNumeric(s[25], "СтатСтоимость", 2);
						if(statCost != null && statCost.compareTo(BigDecimal.ZERO) != 0){
							Util.set(ware, statCost.doubleValue(), "statisticalCost");
						}
					}
					// Only a four-character additional code is written here. Other lengths leave
					// the attribute unchanged until updateComplexCargo writes the column.
					if(s.length > 26){
						if(additionalCode.length() == 4){
							Util.set(ware, additionalCode, "additionalCode.code_tnved_4");
						}
					}
					// From column 27 on, the row is read in triples of (mode code, number, date),
					// and each triple becomes a presented document on this ware. k restarts at 1
					// for each row and becomes the documents' sortIndex.
					if(s.length > 27){
						Short k = 1;
						Integer lineIndexInt = lineInd-1;
						String kod = String.valueOf(lineIndexInt);
						Boolean unique = true;
						Short i = Short.valueOf(kod);
						Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "DTPresentedDocument");					
						for(int j=27; j <= s.length-1; j = j + 3){
							unique = true;
							String[] s1 = new String[5];
							// s1 follows the DOCS1 layout. update is called with 1, so s1[0] is
							// not written, and the triple is moved into number (1), date (2), mode
							// code (3) and name (4).
							s1[0] = kod;
							// для документа "03031" с текстом о валютном договоре
							// номер не заполняем, текст переносим в наименование.
							if("03031".equals(s[j])
									&& s.length > j + 1
									&& "ВАЛЮТНЫЙ ДОГОВОР НЕ ПОДЛЕЖИТ РЕГИСТРАЦИИ".equalsIgnoreCase(s[j+1].trim())){
								s1[1] = "";
								s1[4] = "ВАЛЮТНЫЙ ДОГОВОР НЕ ПОДЛЕЖИТ РЕГИСТРАЦИИ";
							} else {
								s1[1] = s.length > j+1 ? s[j+1] : "";
								s1[4] = "";
							}
							if(s.length > j+2 && s[j+2] != null){
								s1[2] = s[j+2];
							} else {
								s1[2] = "";
							}
							// исправляем код документа "3031" на "03031".
							if("3031".equals(s[j])){
								s1[3] = "03031";
							} else {
								s1[3] = s[j];
							}
							// A triple with empty number, date and mode code adds nothing.
							if(s1[1] != null && !"".equals(s1[1])
									|| s1[2] != null && !"".equals(s1[2])
									|| s1[3] != null && !"".equals(s1[3])){
								Set<Short> set = new HashSet<Short>();
								set.add(i);
								// A triple is a duplicate when an existing document has the same
								// mode code, the same number as the upper-cased file value and a
								// date that formats to the same dd.MM.yyyy text. Numbers compare
								// upper-cased because update stores them in upper case.
								for(Instance doc	: docs ){
									if(Util.get(doc, "PrDocumentModeCode.code") != null
											&& Util.get(doc, "PrDocumentModeCode.code").equals(s1[3])){
										if(Util.get(doc, "prDocumentNumber") != null
												&& Util.get(doc, "prDocumentNumber").equals(s1[1].toUpperCase())){
											if(Util.get(doc, "prDocumentDate") != null
													&& dateFormat.format((Date) Util.get(doc, "prDocumentDate")).equals(s1[2])){
												unique = false;
												break;
											}
										}
									}
								}
								if(unique){
									Type type = Util.getAttributeType(ware.getType(), "DTPresentedDocument");
									Instance doc = type.newInstance();
									docs.add(doc);
									update(doc, DOCS1, s1, k++, 1);
								}
							}
						}
					}	
					// ind is raised only for rows that get this far, so wares are numbered by
					// accepted rows and not by file lines.
					updateComplexCargo(ware, COMPLEXCARGO, s, ind++);
					// These lookups fill the numeric codes from the alpha codes that
					// updateComplexCargo has just written; a lookup with zero or several matches
					// leaves the code empty.
					setCountryByAlpha2(ctx, ware, "country");
					setCountryByAlpha2(ctx, ware, "DispatchCountry");
					setCountryByAlpha2(ctx, ware, "DestinationCountry");
					setCurrencyByAlpha3(ctx, ware, "currencyCode");
					// A row without a net weight without packing takes the ware's net weight,
					// after the row's values have been merged.
					if(Util.get(ware, "netWeightNoPack") == null){
						Util.set(ware, Util.get(ware, "netWeight"), "netWeightNoPack");
					}
				}
			} else {
				if ("".equals(this.errComplexCargo)) {
					this.errComplexCargo += lineInd;
				} else {
					this.errComplexCargo = this.errComplexCargo + ", " + lineInd;
				}
			}
		}
		// dec is stored when either total is missing, but only totalCost is filled here. It is the
		// BigDecimal sum of all wares' invoiceCost, and a null invoiceCost counts as 0.
		if(Util.get(dec, "totalCost") == null
				|| Util.get(dec, "customCost") == null){
			Collection<Instance> tmpWareCol = (Collection<Instance>) Util.get(dec, "wares");
			if(Util.get(dec, "totalCost") == null){
				Util.set(dec, doubleFieldsSum(tmpWareCol, "invoiceCost"), "totalCost");
			}
			dec.store();
		}
		// Error lists go to the context session only when non-empty, so the keys keep whatever an
		// earlier request put there when this file has no such errors.
		if (!"".equals(this.errComplexCargo)) {
			ctx.putSessionObject("complexCargoWaresCodesErr", this.errComplexCargo);
		}
		if (!"".equals(this.errWareCode)) {
			ctx.putSessionObject("complexCargoWrongWareCodesErr", this.errWareCode);
		}
		if (this.errGroupWare.size() > 0) {
			ctx.putSessionObject("complexCargoGroupWareErr", errGroupWare);
		}
	}

	/**
	 * Marks a ware as excise goods when the query finds at least one matching payment row for its
	 * code on the control date. The control date is liabilityDate, else the instance's
	 * declarationDate, else today. An SQLException is logged and leaves the three excise fields
	 * unset, but the ware is still stored.
	 */
	private void setSignOfExcise(HttpServletRequest request, Instance in, String code, Date liabilityDate) throws UJSException {
		//определяем, является ли товар подакцизным,
		//то есть есть ли по его коду записи в справочнике акцизных платежей
		String tmp = "select distinct(unitcode) from PaymentsType AS pt INNER JOIN SubNomenclature AS sub ON sub.paymentTypeCode = pt.code where " + makeSubNomenclatureConditions();
		log.info("Define SubNomenclaturesII");
        log.info(tmp);
        Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connection = session.connection();
			ps = connection.prepareStatement(tmp);
			//подставим условия on/off
			Date dateControl = null;
			if (liabilityDate == null)
				dateControl = (Date)Util.get(dec, "declarationDate");
			else
				dateControl = liabilityDate;
			if (dateControl == null)
				dateControl = Util.getCurrentDate();
			// The condition string starts with two on/off clauses (pt and sub) of two placeholders
			// each, so positions 1-4 are the same date and the code and direction follow at 5 and
			// 6.
			for (int i=0; i < 4; i++)
				ps.setDate(i + 1, new java.sql.Date(dateControl.getTime()));
			//подставляем код номенклатуры и направление
			boolean direction = DefineDirection.isImport(dec.getType(), dec);
			ps.setString(5, code);
			ps.setBoolean(6, direction);
			rs = ps.executeQuery();
			//если нашли - товар является подакцизным
			if (rs.next()) {
				Util.set(in, true, "signOfExciseGoods");
				Util.set(in, code, "nomenclatureExciseGoods");
				Util.set(in, dateControl, "dateOfExciseGoods");
			} else {
				Util.set(in, false, "signOfExciseGoods");
				Util.set(in, code, "nomenclatureExciseGoods");
				Util.set(in, dateControl, "dateOfExciseGoods");
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			log.info("Невозможно выполнить SQL операцию.");
		} finally {
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
				// The shared session connection is committed, not closed, here.
				if (connection != null && !connection.isClosed())
					connection.commit();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
		in.store();
	}

	/**
	 * Builds the WHERE clause for setSignOfExcise: the pt and sub on/off checks, then the fixed
	 * filters and the two placeholders for code and direction. Placeholder order must match the
	 * setDate/setString calls there.
	 */
	private String makeSubNomenclatureConditions()
    {
        StringBuffer s = new StringBuffer();
        s.append(makeOnOff(new String[]
        {
                "pt", "sub"
        }));
        s.append(" and pt.paymentType=3");
        s.append(" and sub.nomenclatureCode=? and (pt.direction=? or pt.direction is null) and sub.specificType<>5 ");
        return s.toString();
    }

	/**
	 * Joins one on/off clause per prefix with " and "; each clause adds two date placeholders, so
	 * {"pt","sub"} yields four.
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

	// Определяем товар, для которого выделяется строка csv файла.
	// Если "Признак группировки" указан в соответствующем поле csv файла,
	// то в декларации ищем существующий товар с этим признаком.
	// 1) Если такой товар найден, то проверяем совпадение таких полей, как:
	// "Коды стран происхождения/отправления/назначения", "Коды регионов стран отправления/назначения",
	// дат отгрузки/поступления, валют, дополнительных кодов ТН ВЭД.
	// А) При совпадении есть соответствующий товар, все строки приписываются к одному товару.
	// Б) При несоответствии запоминаем расхождения в errGroupWare.
	//
	// 2) Если такой товар не найден, то создаем новый.
	// Указанный признак заносим в поле prGroupWare.
	// Если признак не указан, то товар ищем среди товаров без признака группировки.
	private Instance defineComplexWare(String code, String country, String dispatchCountry, String dispatchCountryRegion,
			String destinationCountry, String destinationCountryRegion, Date liabilityDate, String currencyCode, String additionalCode,
			Integer prGroupWare, Short lineInd) throws ParseException {
		Type type = Util.getAttributeType(dec.getType(), "wares");
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		if (additionalCode == null) additionalCode = "";
		// Rows are only merged into an existing ware when grouping is on. Otherwise control falls
		// through to the code at the end, which always creates a ware.
		if(groupWare != null  && groupWare){
			if(prGroupWare != null){
				// Only the first ware carrying this marker is checked, and its outcome is final:
				// reuse, or a recorded conflict with null returned. No second ware with the same
				// marker is looked at.
				for(Instance ware	:wares){
					// ищем такой товар, который уже имеет такой признак группировки
					if(Util.get(ware, "prGroupWare") != null
							&& prGroupWare.equals(Util.get(ware, "prGroupWare"))){
						if(code.equals(Util.get(ware, "nomenclature.code"))){
							String prevCountry = Util.get(ware, "country.alpha2") != null ? (String) Util.get(ware, "country.alpha2") : "";
							String prevDispatchCountry = Util.get(ware, "DispatchCountry.alpha2") != null ? (String) Util.get(ware, "DispatchCountry.alpha2") : "";
							String prevDispatchCountryRegion = Util.get(ware, "DispatchCountryRegion.code") != null ? (String) Util.get(ware, "DispatchCountryRegion.code") : "";
							String prevDestinationCountry = Util.get(ware, "DestinationCountry.alpha2") != null ? (String) Util.get(ware, "DestinationCountry.alpha2") : "";
							String prevDestinationCountryRegion = Util.get(ware, "DestinationCountryRegion.code") != null ? (String) Util.get(ware, "DestinationCountryRegion.code") : "";
							Date prevLiabilityDate = Util.get(ware, "liabilityDate") != null ? (Date) Util.get(ware, "liabilityDate") : dateFormat.parse("27.09.1986");
							String prevCurrencyCode = Util.get(ware, "currencyCode.alpha3") != null ? (String) Util.get(ware, "currencyCode.alpha3") : "";
							String prevAdditionalCode = Util.get(ware, "additionalCode.code_tnved_4") != null ? (String) Util.get(ware, "additionalCode.code_tnved_4") : "";
							// An unset attribute on the stored ware counts as "" (or the fixed
							// date), matching the defaults processComplexCargo gives empty
							// columns, so empty-versus-unset is not a mismatch.
							if(prevCountry.equals(country)
									&& prevDispatchCountry.equals(dispatchCountry)
									&& prevDispatchCountryRegion.equals(dispatchCountryRegion)
									&& prevDestinationCountry.equals(destinationCountry)
									&& prevDestinationCountryRegion.equals(destinationCountryRegion)
									&& prevLiabilityDate.equals(liabilityDate)
									&& prevCurrencyCode.equals(currencyCode)
									&& prevAdditionalCode.equals(additionalCode)){
								wareIsNew = false;
								return ware;
							} else {
								// запоминаем список несовпавших полей для сообщения пользователю
								StringBuffer fields = new StringBuffer();
								boolean mistakeFound = false;
								if(!prevCountry.equals(country)){
									fields.append("буквенные коды стран происхождения");
									mistakeFound = true;
								}
								if(!prevDispatchCountry.equals(dispatchCountry)){
									fields.append((mistakeFound ? ", " : "") + "буквенные коды стран отправления");
									mistakeFound = true;
								}
								if(!prevDispatchCountryRegion.equals(dispatchCountryRegion)){
									fields.append((mistakeFound ? ", " : "") + "коды АДМ стран отправления");
									mistakeFound = true;
								}
								if(!prevDestinationCountry.equals(destinationCountry)){
									fields.append((mistakeFound ? ", " : "") + "буквенные коды стран назначения");
									mistakeFound = true;
								}
								if(!prevDestinationCountryRegion.equals(destinationCountryRegion)){
									fields.append((mistakeFound ? ", " : "") + "коды АДМ стран назначения");
									mistakeFound = true;
								}
								if(!prevLiabilityDate.equals(liabilityDate)){
									fields.append((mistakeFound ? ", " : "") + "даты отгрузки/поступления");
									mistakeFound = true;
								}
								if(!prevCurrencyCode.equals(currencyCode)){
									fields.append((mistakeFound ? ", " : "") + "коды валют");
									mistakeFound = true;
								}
								if(!prevAdditionalCode.equals(additionalCode)){
									fields.append((mistakeFound ? ", " : "") + "дополнительные коды");
									mistakeFound = true;
								}
								// Conflict row layout: marker, stored ware's code, file line that
								// created that ware, blank, this line, blank, and the list of
								// differing fields. The blanks are where the code-mismatch entry
								// below puts the two codes.
								errGroupWare.add(new String[] {
										prGroupWare.toString(),
										(String) Util.get(ware, "nomenclature.code"),
										wareLineIndex.get(prGroupWare).toString(),
										"",
										lineInd.toString(),
										"",
										fields.toString() });
								return null;
							}
						} else {
							// Same layout as above, with the stored code at 3 and this row's code
							// at 5 and the field text fixed to the commodity-code difference.
							errGroupWare.add(new String[] {
									prGroupWare.toString(),
									(String) Util.get(ware, "nomenclature.code"),
									wareLineIndex.get(prGroupWare).toString(),
									(String) Util.get(ware, "nomenclature.code"),
									lineInd.toString(),
									code,
									"коды товаров" });
							return null;
						}
					}
				}
			} else {
				// Without a marker, the row merges into the first unmarked ware with the same code
				// and equal fields. When none matches, a new ware is created rather than an error
				// recorded.
				for(Instance ware	:wares){
					// признак группировки не указан - ищем товар без признака
					// с тем же кодом и совпадающими полями
					if(Util.get(ware, "prGroupWare") == null){
						if(code.equals(Util.get(ware, "nomenclature.code"))){
							String prevCountry = Util.get(ware, "country.alpha2") != null ? (String) Util.get(ware, "country.alpha2") : "";
							String prevDispatchCountry = Util.get(ware, "DispatchCountry.alpha2") != null ? (String) Util.get(ware, "DispatchCountry.alpha2") : "";
							String prevDispatchCountryRegion = Util.get(ware, "DispatchCountryRegion.code") != null ? (String) Util.get(ware, "DispatchCountryRegion.code") : "";
							String prevDestinationCountry = Util.get(ware, "DestinationCountry.alpha2") != null ? (String) Util.get(ware, "DestinationCountry.alpha2") : "";
							String prevDestinationCountryRegion = Util.get(ware, "DestinationCountryRegion.code") != null ? (String) Util.get(ware, "DestinationCountryRegion.code") : "";
							Date prevLiabilityDate = Util.get(ware, "liabilityDate") != null ? (Date) Util.get(ware, "liabilityDate") : dateFormat.parse("27.09.1986");
							String prevCurrencyCode = Util.get(ware, "currencyCode.alpha3") != null ? (String) Util.get(ware, "currencyCode.alpha3") : "";
							String prevAdditionalCode = Util.get(ware, "additionalCode.code_tnved_4") != null ? (String) Util.get(ware, "additionalCode.code_tnved_4") : "";
							if(prevCountry.equals(country)
									&& prevDispatchCountry.equals(dispatchCountry)
									&& prevDispatchCountryRegion.equals(dispatchCountryRegion)
									&& prevDestinationCountry.equals(destinationCountry)
									&& prevDestinationCountryRegion.equals(destinationCountryRegion)
									&& prevLiabilityDate.equals(liabilityDate)
									&& prevCurrencyCode.equals(currencyCode)
									&& prevAdditionalCode.equals(additionalCode)){
								wareIsNew = false;
								return ware;
							}
						}
					}
				}
			}
		}
		// New ware: wareIndex is its 1-based position after adding, so with 4 wares already
		// present it gets 5.
		Instance ware = type.newInstance();
		wares.add(ware);
		Util.set(ware, new Short((short) wares.size()), "wareIndex");
		Util.set(ware, prGroupWare, "prGroupWare");
		// Remembers the file line that created the grouped ware, for the conflict entries above.
		if(prGroupWare != null){
			wareLineIndex.put(prGroupWare, lineInd);
		}
		ware.store();
		wareIsNew = true;
		return ware;
	}

	/**
	 * Loads a TSSTATFORMWARES file, where column 0 is the ware index and column 1 the code. Rows
	 * naming an index already used add their weights and costs to that ware. A new index creates
	 * wares up to it and writes the row's columns in full.
	 */
	private void processWare(Context ctx,
			ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		String[] s = null;
		// ind is raised per row passed to update and becomes the sortIndex; lineInd counts every
		// row, including blank ones, for error reports.
		for(short ind = 1, lineInd = 0; (s = reader.readNext()) != null;){
			lineInd ++;
			if(s.length == 0) continue;
			for(int j=0; j<s.length; j++){
				s[j] = s[j].trim(); //избавляемся от пробелов в начале и конце
			}
			// The header is recognised only when it is the first row and column 1 holds the
			// expected title; any other first row is imported as data.
			if(lineInd == 1 && s.length > 1 && s[1] != null && s[1].equals("Код товара")){
				continue;  //первую строчку пропускаем (в ней названия столбцов)
			}
			// Missing codes are collected in errComplexCargo, the same field and session key the
			// complex-cargo loader uses.
			String code = s.length > 1 ? s[1] : "";
			if(code == null || "".equals(code)) {
				if("".equals(this.errComplexCargo)){
					this.errComplexCargo += lineInd; 
				} else {
					this.errComplexCargo = this.errComplexCargo + ", " + lineInd;
				}
				continue;	
			}
			if(code.length() > 10)
			{
				if("".equals(errWareCode)){
					errWareCode += lineInd;
				} else {
					errWareCode = errWareCode + ", " + lineInd;
				}
				continue;
			} else {
				Short index = (Short)Format.b(Short.class, s[0]);
				if(index==null) continue;
				// Must come before update, because it sets wareByIndexExists, which update then
				// uses to choose between a full write and adding to existing values.
				Instance ware = defineWare(index.shortValue());
				code = getCode10(code, request);
				// The unit is looked up only for a newly created ware. An existing ware keeps its
				// unit, which updateWareByIndex compares with column 10.
				if(!wareByIndexExists){
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
					Date liabilityDate = s.length > 7 && !"".equals(s[7]) ? dateFormat.parse(s[7]) : null;
					setUnitAdd(ctx, ware, code, liabilityDate);
					setUnitName(ctx, ware, "unitAdd");
				}
				// Country and currency fields are refreshed after every row, including rows merged
				// into an existing ware.
				update(ware, WARES, s, ind++);
				updateWareCodesInfo(ctx, ware);
			}
		}
		if (!"".equals(this.errComplexCargo)) {
			ctx.putSessionObject("complexCargoWaresCodesErr", this.errComplexCargo);
		}
		if (!"".equals(this.errWareCode)) {
			ctx.putSessionObject("complexCargoWrongWareCodesErr", this.errWareCode);
		}
	}

	/**
	 * Full write for a new ware, otherwise numeric merge. The flag is cleared afterwards, so the
	 * next row starts false until defineWare sets it again.
	 */
	private void update(Instance in, String[] names, String[] s, short ind) {
		if(!wareByIndexExists){
			update(in, names, s, ind, 1);
		} else {
			updateWareByIndex(in, s);
		}
		wareByIndexExists = false;
	}

	/**
	 * Copies columns arg..min(s.length, names.length)-1 into the instance through a Form. A row
	 * with fewer than two columns is ignored. Text values are upper-cased, and a few attributes
	 * get special rules.
	 */
	private void update(Instance in, String names[], String[] s, short ind, int arg){
		//заменяем запятые и убираем нецифровые символы
		if(s.length < 2) return;
		Parameters param = new Parameters();
		for(int i=arg; i < s.length && i < names.length; i++){
			if (in.getType().getAttribute(names[i]) != null && in.getType().getAttribute(names[i]).getValueClass() != null) {
				// For Double attributes commas become dots and every character other than a digit
				// or dot is removed; for example "1 234,5" becomes "1234.5".
				if (in.getType().getAttribute(names[i]).getValueClass().getName().equals("java.lang.Double")) {
					s[i] = s[i].replaceAll(",", ".").replaceAll("[^0-9\\.]", "");
				}
			}			
			// An amount is only taken when the instance already has a unit code; otherwise the
			// column is dropped.
			if("unitAmount".equals(names[i])){
				if(Util.get(in, "unitAdd.code") != null){
					param.put(names[i], s[i].toUpperCase());
				}
			} else if ("unitAdd.code".equals(names[i])) {
				String unit = (String) Util.get(in, "unitAdd.code");
				if (unit == null || unit.length() == 0 || !unit.equals(s[i])) {
					param.put("unitAmount", "");
				}
			} else if ("exciseCount".equals(names[i])){
				Boolean sign = (Boolean) Util.get(in, "signOfExciseGoods");
				if (sign == null || sign) {	
					param.put(names[i], s[i]);
				}
			} else {
				param.put(names[i], s[i].toUpperCase());
			}
			// For the additional code the value is replaced by column 26, or "" when the row is
			// shorter, whatever position this attribute has in names.
			if("additionalCode.code_tnved_4".equals(names[i])){
				param.put(names[i], s.length > 26 ? s[26] : "");
			}
		}
		Form f = new Form(in.getType(), in);
		f.update(param);
		// sortIndex is written only on types that have it, which lets the same method fill
		// presented documents as well as wares.
		if (Util.isAvailable(in.getType(), "sortIndex"))
			Util.set(in, new Short(ind), "sortIndex");
		in.store();
	}

	// обновление параметров табл. Ware (товары)
	private void updateWareByIndex(Instance in, String[] s) {
		// Rows with fewer than four columns add nothing and do not even store the ware.
		if (s.length < 4) return;
		updWareDoubleParam(in, "netWeight", s[3]);
		if(s.length < 5) {
			in.store();
			return;
		}
		updWareDoubleParam(in, "grossWeight", s[4]);
		if(s.length < 9){
			in.store();
			return;
		}
		updWareDoubleParam(in, "invoiceCost", s[8]);
		if(s.length < 10){
			in.store();
			return;
		}
		// The amount is added only when the row's unit in column 10 equals the ware's non-empty
		// unit, so amounts in different units are never summed.
		String unit = (String) Util.get(in, "unitAdd.code");
		String currUnit = s.length > 10 ? s[10] : "";
		if (unit != null && !"".equals(unit) && currUnit.equals(unit)) {
			updWareDoubleParam(in, "unitAmount", s[9]);
		}
		if(s.length < 12){
			in.store();
			return;
		}
		updWareDoubleParam(in, "statisticCostUSA", s[11]);
		if(s.length < 13){
			in.store();
			return;
		}
		updWareDoubleParam(in, "statisticCostRUB", s[12]);
		in.store();
	}
	/**
	 * Adds a numeric text to the attribute's current value (null counts as 0) and sets the sum.
	 * The text is cleaned the same way as in update; text that becomes empty leaves the value
	 * unchanged.
	 */
	private void updWareDoubleParam(Instance in, String paramName, String val){
		val = val.replaceAll(",", ".").replaceAll("[^0-9\\.]", "");
		if("".equals(val)) return;
		Double currVal = Util.get(in, paramName) != null ? (Double) Util.get(in, paramName) : 0 ;
		// The sum goes through BigDecimal built from decimal strings, so 10.1 plus "0,2" gives
		// exactly 10.3 rather than a binary rounding error.
		BigDecimal res = new BigDecimal(currVal + "");
		res = res.add(new BigDecimal(val));
		Util.set(in, res.doubleValue(), paramName);
	}
	
	/**
	 * Returns the ware at 1-based position ind. When ind is past the end, the missing wares are
	 * created and numbered and the last one is returned. For example, with 2 wares and ind 5,
	 * wares 3, 4 and 5 are made and ware 5 is returned with wareByIndexExists false.
	 */
	private Instance defineWare(int ind) {
		Type type = Util.getAttributeType(dec.getType(), "wares");
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		int size = wares.size();
		if (ind > size) {
			Instance ware = null;
			for(int i=0; i<ind - size; i++){
				ware = type.newInstance();
				wares.add(ware);
				Util.set(ware, new Short((short) wares.size()), "wareIndex");
				ware.store();
			}
			wareByIndexExists = false;
			return ware;
		}
		// Position lookup copies the collection into a list, so "position" means the collection's
		// iteration order.
		List<Instance> list = new ArrayList<Instance>();
		list.addAll(wares);
		wareByIndexExists = true;
		return list.get(ind - 1);
	}

	/**
	 * Deletes every instance from storage before emptying the collection; emptying alone would
	 * leave the stored records.
	 */
	private void clear(Collection<Instance> col){
		for (Iterator<Instance> i = col.iterator(); i.hasNext();) {
			Instance in = i.next();
			in.delete();
		}
		col.clear();
	}
	
	/**
	 * Only the group marker is nulled; the wares are not stored here.
	 */
	private void clearPrGroupWare(Collection<Instance> col){
		if (col != null) {
			for (Iterator<Instance> i = col.iterator(); i.hasNext();) {
				Instance in = i.next();
				Util.set(in, null, "prGroupWare");
			}
			return;
		}
	}
	
	/**
	 * Country and currency lookups run first because the rate step reads the currency code they
	 * leave in place.
	 */
	private void updateWareCodesInfo(Context ctx, Instance inWare) {
		setCountryInfo(ctx, inWare, "country");
		setCurrencyInfo(ctx, inWare, "currencyCode");
		// With no rate, one is looked up for the currency. With a rate from the file, it is saved
		// as a rate record through saveCurrency.
		if(Util.isEmptyOrNull(inWare, "currencyExchange.currency") && !Util.isEmptyOrNull(inWare, "currencyCode.code")){
			setCurrencyExchange(ctx, inWare);
		} else if(!Util.isEmptyOrNull(inWare, "currencyCode.code")) {
			saveCurrency(ctx, inWare);
		}
	}

	/**
	 * Builds a rate record from the ware's currency and rate, valid from and to globalDate. It is
	 * stored only when the rate is non-zero and Currency.find returns a currency, whose name it
	 * takes. Exceptions from that step are discarded, and nothing is stored then.
	 */
	private void saveCurrency(Context ctx, Instance in) {
		Type type = ctx.getTypeFactory().getType("CurrencyExchangeRUBClassifier");
		Instance curr = (Instance) Util.get(in, "currencyCode");
		curr = Util.copy(curr, type.newInstance());
		Util.set(curr, "", "name");
		Util.set(curr, globalDate, "onDate");
		Util.set(curr, globalDate, "offDate");
		Util.set(curr, Util.get(in, "currencyCode.code"), "code");
		Double currency = (Double)Util.get(in, "currencyExchange.currency");
		if (currency != null && currency.doubleValue() != 0) {
			Util.set(curr, Boolean.FALSE, "isSystem");
			Util.set(curr, currency, "currency");
			try
			{
				Instance currencyCode = Currency.find(ctx, (String)Util.get(in, "currencyCode.code"), globalDate);
				if (currencyCode == null) return;
				Util.set(curr, Util.get(currencyCode, "name"), "name");
				curr.store();
			}catch(Exception e){}
		}
	}

	private void setCurrencyExchange(Context ctx, Instance currentInstance) {
		Type type = ctx.getTypeFactory().getType("CurrencyExchangeRUBClassifier");
		Instance ex = type.newInstance();
		// определяем деф. значение валюты из текущего периода
		String code = (String) Util.get(currentInstance, "currencyCode.code");
		// Code 643 gets a rate of 1.0 without any lookup.
		if(code != null && code.equals("643")){
			Util.set(currentInstance, new Double(1.0d), "currencyExchange.currency");
			return;
		} else {
			Util.set(ex, code, "code");
			Util.set(ex, globalDate, "onDate");
			Util.set(ex, globalDate, "offDate");
			PredictableType ct = (PredictableType) ex.getType();
			ct.setPageSize(10);
			// The rate is taken only when exactly one current record matches; none or several
			// leave the ware's rate empty.
			Collection<Instance> col = ct.filterByExample("Current", ex).getInstances();
			if(col.size() == 1){
				Util.set(currentInstance, Util.get(col.iterator().next(), "currency"), "currencyExchange.currency");
			}
		}
	}

	/**
	 * Fills alpha2 and short name from the country classifier entry for the numeric code, valid
	 * today. Only a single match is used; otherwise the ware is neither changed nor stored.
	 */
	private void setCountryInfo(Context ctx, Instance currentInstance, String prop) {
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1){
			Instance in = col.iterator().next();
			String alpha2 = (String) Util.get(in, "alpha2");
			String name = (String) Util.get(in, "short");
			Util.set(currentInstance, alpha2, prop + ".alpha2");
			Util.set(currentInstance, name, prop + ".short");
			currentInstance.store();
		}
	}
	
	/*
	 *  COMPLEXCARGO = { "nomenclature.code"[0], "description"[1], "country.alpha2"[2],
	 *  				 "DispatchCountry.alpha2"[3], "DispatchCountryRegion.code"[4], "DestinationCountry.alpha2"[5],
	 *  				 "DestinationCountryRegion.code"[6], "liabilityDate"[7], "grossWeight"[8], "netWeight"[9],
	 *  				 "netWeightNoPack"[10], "invoiceCost"[11], "currencyCode.alpha3"[12], "unitAmount"[13],
	 *  				 "exciseCount"[14], "prGroupWare"[15], "additionalCode.code_tnved_4"[26] };
	 */
	private void updateComplexCargo(Instance in, String[] names, String[] s, short ind) {
		// A stored additional code that differs from column 26 forces a full write, so rows with
		// another additional code overwrite the ware rather than add to it.
		if(Util.get(in, "additionalCode.code_tnved_4") != null && !s[26].equals(Util.get(in, "additionalCode.code_tnved_4"))){
			wareIsNew = true;
		}
		// A new ware gets every column copied from 0, which is why updateComplexCargo runs after
		// the new-ware steps in processComplexCargo.
		if(wareIsNew){
			update(in, names, s, ind, 0);
		} else {
			updateWareByCode(in, s);
		}
		// Reset to true so a later call without defineComplexWare defaults to a full write.
		wareIsNew = true;
	}

	/**
	 * Merges a row into an existing ware. The description is extended with "; " and the row's
	 * text, and weights, cost, amount and excise count are added to the ware's values. Column 26
	 * replaces the additional code.
	 */
	private void updateWareByCode(Instance in, String[] s) {
		String description = "";
		if(s.length < 2) return;
		description = (String) Util.get(in, "description");
		//если введенных до этого данных больше 1000 символов, то больше не трогаем
		if(description != null && description.length() < 1000 && s[1] != null && !"".equals(s[1])){
			description = description.concat("; ").concat(s[1]);
			if(description.length() > 1000)
				description = description.substring(0, 999);
			Util.set(in, description.trim(), "description");
		}
		if(s.length < 9) {
			return;
		}
		// Columns 8-11 are added even when missing values in between leave gaps; an empty column
		// is skipped by the overload below.
		updWareDoubleParam(in, "grossWeight", s, 8);		
		updWareDoubleParam(in, "netWeight", s, 9);
		updWareDoubleParam(in, "netWeightNoPack", s, 10);
		updWareDoubleParam(in, "invoiceCost", s, 11);
		// The amount is added only when the ware has a unit, like the rule in update.
		description = (String) Util.get(in, "unitAdd.code");
		if (description != null && !"".equals(description))
			updWareDoubleParam(in, "unitAmount", s, 13);
		Boolean sign = (Boolean) Util.get(in, "signOfExciseGoods");
		if (sign == null || sign) {
			updWareDoubleParam(in, "exciseCount", s, 14);
		}
		if(s.length > 26){
			Util.set(in, s[26], "additionalCode.code_tnved_4");
		}
		in.store();
	}

	//пока заточенно только под загрузку файла комплексных грузов
	private void updWareDoubleParam(Instance in, String paramName, String[] s, int ind){
		// Adds column ind through the string overload; a missing, empty or null column changes
		// nothing.
		if(s.length < ind+1 || "".equals(s[ind]) || s[ind] == null){
			return;
		}
		if(s[ind] != null && !"".equals(s[ind])){
			updWareDoubleParam(in, paramName, s[ind]);
		}
	}

	/**
	 * Same single-match lookup as setCountryInfo, filling alpha3 and name from the numeric
	 * currency code.
	 */
	private void setCurrencyInfo(Context ctx, Instance currentInstance, String prop) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1){
			Instance in = col.iterator().next();
			String alpha3 = (String) Util.get(in, "alpha3");
			String name = (String) Util.get(in, "name");
			Util.set(currentInstance, alpha3, prop + ".alpha3");
			Util.set(currentInstance, name, prop + ".name");
			currentInstance.store();
		}
	}

	/**
	 * Reverse lookup for complex-cargo rows, which give the alpha3 code: fills the numeric code
	 * when exactly one currency matches.
	 */
	private void setCurrencyByAlpha3(Context ctx, Instance currentInstance, String prop) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		String alpha3 = (String) Util.get(currentInstance, prop + ".alpha3");
		Util.set(ex, alpha3, "alpha3");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1){
			Instance in = col.iterator().next();
			String code = (String) Util.get(in, "code");
			Util.set(currentInstance, code, prop + ".code");
			currentInstance.store();
		}
	}
	
	/**
	 * Like defineWare but never creates anything: null when ind is past the end of the ware list.
	 */
	private Instance findWare(int ind){
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		if (ind > wares.size()) {
			return null;
		}
		List<Instance> list = new ArrayList<Instance>();
		list.addAll(wares);
		return list.get(ind - 1);
	}
	
	// Определение 10-значного кода по 6-значному.
	private String getCode10(String code, HttpServletRequest request) throws UJSException{
		//проверяем, если код состоит из 10 цифр - ничего не делаем
		if(code.length() == 10) return code;
		//если код не из перечисленных групп - возвращаем его без изменений
		if(!code.startsWith("61") && !code.startsWith("62") && !code.startsWith("64") && !code.startsWith("84") && !code.startsWith("85") && !code.startsWith("86")
				&& !code.startsWith("87") && !code.startsWith("88") && !code.startsWith("89") && !code.startsWith("90") && !code.startsWith("91") && !code.startsWith("92")
				&& !code.startsWith("731700") && !code.startsWith("7318")){
			return code;
		}
		// Returns codes of length 10 and codes outside the listed prefixes unchanged. For the
		// listed prefixes the query selects 10-character codes that begin with the given code and
		// are valid on the declaration date, or on today when it is unset. Placeholder 1 is the
		// prefix and 2-3 the date.
		String sql = "select code, unitcode from Nomenclature nom where "+ServerDB.getLength("code")+"=10 and "+
			ServerDB.getSubstring("code", "1", code.length()+"")+"=? and "+ makeOnOff("nom");
		String code10 = "";
		Connection connection = null;
		try {
			connection = session.connection();
			PreparedStatement p = connection.prepareStatement(sql);
			Date declDate = null;
			declDate = Util.get(dec, "declarationDate") == null ? Util.getCurrentDate():(Date)Util.get(dec, "declarationDate");
			//подставим начало кода и дату декларации в on/off
			p.setString(1, code);
			for (int i = 0; i < 2; i++)
				p.setDate(i + 2, new java.sql.Date(declDate.getTime()));
			ResultSet resultSet = p.executeQuery();
			String unitCode = null;
			// The first row sets the unit and candidate code. Later rows with the same unit are
			// skipped, but a differing or null unit falls back to the input code. For example,
			// "847130" matching two rows with one unit yields the first row's 10-digit code.
			while (resultSet.next()) {
				// если у всех тнвэд-кодов одинаковые единицы изм. -
				// возвращаем найденный 10-значный код товара.
				if(unitCode == null){
					unitCode = resultSet.getString("unitCode");
					code10 = resultSet.getString("code");
					continue;
				}				
				if(resultSet.getString("unitCode") != null && unitCode.equals(resultSet.getString("unitCode"))){
					continue;
				}
				// если единицы изм-я найденных тнвэд-кодов разные -
				// возвращаем исходный код.
				code10 = code;
				break;
			}
			p.close();
			connection.commit();
		}catch(SQLException e){
			e.printStackTrace();
			throw new UJSException("Невозможно выполнить SQL операцию.",e);
		}finally{
			try {
				if(connection != null && !connection.isClosed())
					connection.commit();
			}catch (SQLException _e) {
				_e.printStackTrace();
			}
		}
		// No matching row leaves code10 empty, so the input code is returned.
		return code10.equals("") ? code: code10;
	}
	
	/**
	 * Copies the unit code of the first classifier entry for the code valid today into
	 * unitAdd.code. The ware is stored whether or not a unit was found.
	 */
	private void setUnitAdd(Context ctx, Instance in, String code, Date liabilityDate) {
		Type type = ctx.getTypeFactory().getType("FetchNomenclatureClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("UniqueWithDate", ex).getInstances();
		if(col.isEmpty() || col.size() == 0){
			if(liabilityDate != null && col.size() != 0){
				Util.set(ex, liabilityDate, "onDate");
				Util.set(ex, liabilityDate, "offDate");
				Collection<Instance> colLD = ((PredictableType) type).filterByExample("UniqueWithDate", ex).getInstances();
				Instance inTNVED = colLD.iterator().next();
				if(Util.get(inTNVED, "unitCode") != null)
					Util.set(in, Util.get(inTNVED, "unitCode"), "unitAdd.code");
				}
		} else {
			Instance inTNVED = col.iterator().next();
			if(Util.get(inTNVED, "unitCode") != null)
				Util.set(in, Util.get(inTNVED, "unitCode"), "unitAdd.code");
		}
		in.store();
	}

	/**
	 * Fills the short unit name for the code already in prop; only a single classifier match is
	 * used.
	 */
	private void setUnitName(Context ctx, Instance currentInstance, String prop) {
		Type type = ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop + ".code");
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1){
			String name = (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, name, prop + ".short");
			currentInstance.store();
		}
	}

	/**
	 * Fills the numeric code and short name from the alpha2 code already on the ware; zero or
	 * several matches change nothing.
	 */
	private void setCountryByAlpha2(Context ctx, Instance currentInstance, String prop) {
		if(prop == null) return;
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String code = (String) Util.get(currentInstance, prop + ".alpha2");
		Util.set(ex, code, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		Collection<Instance> col = ((PredictableType) type).filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1){
			Instance in = col.iterator().next();
			String name = (String) Util.get(in, "code");
			Util.set(currentInstance, name, prop + ".code");
			name = (String) Util.get(in, "short");
			Util.set(currentInstance, name, prop + ".short");
			currentInstance.store();
		}
	}

	/**
	 * BigDecimal sum of a Double attribute over the collection, with null values counted as 0 and
	 * an empty collection giving 0.
	 */
	private Double doubleFieldsSum(Collection<Instance> col, String field) {
		if(col.isEmpty()) return 0d;
		BigDecimal res = new BigDecimal(0);
		for(Iterator<Instance> i = col.iterator(); i.hasNext();) {
			Instance in = i.next();
			Double currVal = Util.get(in, field) != null ? (Double) Util.get(in, field) : 0 ;
			// Each value goes through its string form, so 0.1 and 0.2 sum to exactly 0.3.
			BigDecimal curr = new BigDecimal(currVal + "");
			res = res.add(curr);
		}
		return res.doubleValue();
	}
	
	/**
	 * Produces "prefix.onDate<=? and (prefix.offDate>=? or prefix.offDate is null)", a validity
	 * check with two date placeholders that both callers bind to the same date.
	 */
	private String makeOnOff(String prefix)
    {
        return (new StringBuilder()).append(prefix).append(".onDate<=? and (").append(prefix).append(".offDate>=? or ").append(prefix).append(".offDate is null)").toString();
    }
	
	//Заполнение сведений декларации (страна торговли, характер сделки,
	//условия поставки, валюта) из строки файла
	public void setStatGraph(String[] line)
	{
		// Columns 17-24 have spaces removed and are written to the instance only when they have
		// the exact length and kind: three digits, two letters, three digits, three digits, two
		// digits, two digits, three digits, three letters. A value that fails the check is skipped
		// and leaves the field as it was.
		try {
			String tradeCountryCode = line.length > 17 ? line[17] : "";
			tradeCountryCode = tradeCountryCode.replace(" ", "");
			String tradeCountryAlpha= line.length > 18 ? line[18] : "";
			tradeCountryAlpha = tradeCountryAlpha.replace(" ", "");
			String tradeCountryRegionCode = line.length > 19 ? line[19] : "";
			tradeCountryRegionCode = tradeCountryRegionCode.replace(" ", "");
			String dealOperationCode = line.length > 20 ? line[20] : "";
			dealOperationCode = dealOperationCode.replace(" ", "");
			String dealFeatureCode = line.length > 21 ? line[21] : "";
			dealFeatureCode = dealFeatureCode.replace(" ", "");
			String deliveryTermsRBCode = line.length > 22 ? line[22] : "";
			deliveryTermsRBCode = deliveryTermsRBCode.replace(" ", "");
			String currencyCode = line.length > 23 ? line[23] : "";
			currencyCode = currencyCode.replace(" ", "");
			String currencyAlpha3 = line.length > 24 ? line[24] : "";
			currencyAlpha3 = currencyAlpha3.replace(" ", "");
			if(!tradeCountryCode.equals("") && tradeCountryCode.length() == 3 && tradeCountryCode.matches("[-+]?\\d+"))
			{
				Util.set(this.dec, tradeCountryCode, "TradeCountry.code");
			}
			if(!tradeCountryAlpha.equals("") && tradeCountryAlpha.length() == 2 && tradeCountryAlpha.matches("[a-zA-Z]+"))
			{
				Util.set(this.dec, tradeCountryAlpha, "TradeCountry.alpha2");
			}
			if(!tradeCountryRegionCode.equals("") && tradeCountryRegionCode.length() == 3 && tradeCountryRegionCode.matches("[-+]?\\d+"))
			{
				Util.set(this.dec, tradeCountryRegionCode, "TradeCountryRegion.code");
			}
			if(!dealOperationCode.equals("") && dealOperationCode.length() == 3 && dealOperationCode.matches("[-+]?\\d+"))
			{
				Util.set(this.dec, dealOperationCode, "dealOperation.code");
			}
			if(!dealFeatureCode.equals("") && dealFeatureCode.length() == 2 && dealFeatureCode.matches("[-+]?\\d+"))
			{
				Util.set(this.dec, dealFeatureCode, "DealFeature.code");
			}
			if(!deliveryTermsRBCode.equals("") && deliveryTermsRBCode.length() == 2 && deliveryTermsRBCode.matches("[-+]?\\d+"))
			{
				Util.set(this.dec, deliveryTermsRBCode, "deliveryTermsRB.code");
			}
			if(!currencyCode.equals("") && currencyCode.length() == 3 && currencyCode.matches("[-+]?\\d+"))
			{
				Util.set(this.dec, currencyCode, "currency.code");
			}
			if(!currencyAlpha3.equals("") && currencyAlpha3.length() == 3 && currencyAlpha3.matches("[a-zA-Z]+"))
			{
				Util.set(this.dec, currencyAlpha3, "currency.alpha3");
			}
		} 
		catch (Exception e) {
			// Any exception blanks all eight fields, including ones already set from this row.
			Util.set(this.dec, "", "currency.alpha3");
			Util.set(this.dec, "", "currency.code");
			Util.set(this.dec, "", "deliveryTermsRB.code");
			Util.set(this.dec, "", "DealFeature.code");
			Util.set(this.dec, "", "dealOperation.code");
			Util.set(this.dec, "", "TradeCountryRegion.code");
			Util.set(this.dec, "", "TradeCountry.alpha2");
			Util.set(this.dec, "", "TradeCountry.code");
		}
	}
	
	/**
	 * Parses a number that may use a comma, rounds it up to the given scale and returns null after
	 * logging when it is not numeric.
	 */
	private BigDecimal getCheckNumeric(String input, String csvFieldName, int bigDecimalScale)
	{
		BigDecimal output = null;
		try {
			if (input.contains(",")) input = input.replace(",", ".");
			output = new BigDecimal(input);
			// CEILING rounds toward positive infinity, so "12,341" becomes 12.35 and "-1,005"
			// becomes -1.00.
			output = output.setScale(bigDecimalScale, RoundingMode.CEILING);
		} catch (NumberFormatException e) {
			log.error("ошибка обработки данных. Поле \"" + csvFieldName + "\" должна иметь числовое значение: " + input);
		}
		return output;
	}
}
