/*
 * Imports a semicolon-separated, Cp1251-encoded CSV upload into the declaration held by the
 * session form. The upper-cased file name prefix picks the target: wares, their documents,
 * additional documents, markings or shipping transport. process stores the declaration, type
 * factory, global date and parser in fields that the process* methods and ware helpers read, so
 * they work only after process has set them. Each row is mapped column by column onto attribute
 * paths through update, which uppercases values, numbers rows into sortIndex and stores the
 * instance; ware rows may also expand the nomenclature code and fill unit fields from lookups.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.condition.activity.AddWareCondition;
import com.torvaren.customs.controls.Compute45Control;
import com.torvaren.customs.dbserver.ServerDB;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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

public class ImportCSV implements Activity {
	private final Logger log = Logger.getLogger(this.getClass());
	
	private static final String FILE_NAME = "fileName";
	/**
	 * Column-to-attribute map for ware files: entry k names the attribute path filled from CSV
	 * column k. Entry 0 is the ware index, which update skips, and entry 15 is the nomenclature
	 * code that also drives the unit lookups.
	 */
	private static final String[] WARES = {"wareIndex", "description", "quantity", "exciseQuantity", "dueQuantity",
										"grossWeight", "grossWeightDetailed", "netWeight", "netWeightNoPack", "privilege1.code",
										"privilege2.code", "privilege3.code", "privilege4.code", "invoiceCost", "costMethod.code",
										"nomenclature.code", "placeAmount", "placeKind",
										"unitDue.short", "country.code", "unitAmount", "unitAdd.code", "unitAdd.short","liabilityDate"};
	
	/**
	 * As with WARES, position k maps column k, and column 0 holds the 1-based ware index that is
	 * only used to find the ware.
	 */
	private static final String[] DOCS44 = {"wareIndex", "reg.code", "number", "date"};
	
	private static final String[] DOCS40 = {"wareIndex", "accessNumber", "wareNumber"};
	
	private static final String[] MARKINGS = {"wareIndex", "name", "description", "quantity", "unit.short"};
	
	/**
	 * This map has no index column: column 0 is number1, which both identifies the transport and
	 * is written, because processShippingTransport calls update with start 0.
	 */
	private static final String[] SHIPPING_TRANSPORT = {"number1", "number2", "chasisNumber", "country.code", "country.alpha2", "transportKind.code", "truck.code", "truck.name"};
	
	/**
	 * Per-call state shared by the helpers of one process call; a later call overwrites it.
	 */
	private Instance dec;
	private TypeFactory fac;
	private Date globalDate;
	private CSVParser parser;
	
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		Form form = (Form)ctx.getParent().getSessionObject("_form");
		dec = form.getInstance();
		fac = ctx.getTypeFactory();
		globalDate = Util.getGlobalDate(request);
		FileItem item = (FileItem)param.get(FILE_NAME);
		// The upload is decoded as Cp1251 and later split on ';'.
		InputStreamReader reader = new InputStreamReader(item.getInputStream(), "Cp1251");
		try {
			parser = new CSVParser(reader, ';');
			// Prefixes are matched on the upper-cased name, so 'wares.csv' and 'WARE_1.csv' both
			// take the ware branch; a name matching none of them imports nothing.
			String name = item.getName().toUpperCase();
			if(name.startsWith("WARE")) {
				processWare(ctx, mapping, request, response, param);
			} else if(name.startsWith("DOCS44")) {
				processDocs(ctx, mapping, request, response, param);
			} else if(name.startsWith("DOCS40")) {
				processAdditionalDocs(ctx, mapping, request, response, param);
			} else if(name.startsWith("MARKINGS")) {
				processMarkings(ctx, mapping, request, response, param);
			} else if(name.startsWith("SHIPPINGTRANSPORT")) {
				processShippingTransport(ctx, mapping, request, response, param);
			}
		} finally {
			reader.close();
		}
	}

	private void processWare(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		// Row counter written to sortIndex; it starts at 1 and advances only for rows that reach
		// update, so skipped rows leave no gap.
		short i = 1;
		String code = "";
		while((line = parser.readNext()) != null) {
			if(line.length == 0) continue;
			// Column 0 must yield a Short ware index; rows where Format.b returns null are
			// skipped.
			Short index = (Short)Format.b(Short.class, line[0]);
			if(index == null) continue;
			// defineWare creates missing wares up to this index, so an index beyond the current
			// count extends the declaration.
			Instance ware = defineWare(index.shortValue());
			// Column 15 is nomenclature.code; when it is present and non-empty, the unit fields
			// are filled from its expanded code before update writes the row, so non-empty unitAdd
			// columns in the file override the looked-up values.
			if(line.length >= 16 && !"".equals(line[15])){
				code = line[15];
				//---------Заносятся коды из 10-го классификатора (КС17). Для этого считывается код из файла.
				//Затем по нему ищется код в классификаторе 10-го уровня
				code = getCode10(code, request);
				//-------------после этого по полученному коду из 10-го классификатора
				//------------- заносятются коды ТаможЕдИзм, ЕдИзм, ЕдИзмАкциз и их короткие названия из ед. измерения
				//------------- товара заносится краткое название основной ед. товара
				setUnits(ctx, request, ware, code);
			}
			update(ware, WARES, line, i++);
			Compute45Control.compute(new Form(ware.getType(), ware));
		}
	}
	
	private void processShippingTransport(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		// The whole import fails with a UJSException when the declaration type does not expose
		// shippingTransport.
		if(!Util.isAvailable(dec.getType(), "shippingTransport")) {
			throw new UJSException("В данном типе декларации гр. 18 закрыта для заполнения.");
		}
		String[] line = null;
		short i = 1;
		while((line = parser.readNext()) != null) {
			if(line.length == 0) continue;
			String number1 = line[0];
			// Rows are matched to existing transports by number1, ignoring case, so repeated
			// numbers update the same transport rather than adding another.
			Instance transport = defineShippingTransport(number1);
			update(transport, SHIPPING_TRANSPORT, line, i++, 0);
		}
	}

	private void processDocs(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		Set<Short> set = new HashSet<Short>();
		short i = 1;
		while((line = parser.readNext()) != null) {
			if(line.length == 0) continue;
			Short index = (Short)Format.b(Short.class, line[0]);
			if(index == null) continue;
			Instance ware = findWare(index.shortValue());
			// findWare never creates wares, so rows pointing past the current ware count are
			// ignored.
			if(ware == null) continue;
			Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "documents");
			// The set records indexes already seen in this file: a ware's existing documents are
			// deleted on its first row only, and later rows for that index append. Rows 2,2,3
			// delete ware 2's old documents once and add two, then clear ware 3 and add one.
			if(!set.contains(index)) {
				clear(docs);
				set.add(index);
			}
			Type type = Util.getAttributeType(ware.getType(), "documents");
			// The new document's type is the element type of the ware's documents attribute.
			Instance doc = type.newInstance();
			docs.add(doc);
			update(doc, DOCS44, line, i++);
		}
	}

	private void processAdditionalDocs(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		Set<Short> set = new HashSet<Short>();
		short i = 1;
		while((line = parser.readNext()) != null) {
			if(line.length == 0) continue;
			Short index = (Short)Format.b(Short.class, line[0]);
			if(index == null) continue;
			Instance ware = findWare(index.shortValue());
			if(ware == null) continue;
			Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "addDoc");
			// Same replace-on-first-row rule as processDocs, applied to the addDoc collection.
			if(!set.contains(index)) {
				clear(docs);
				set.add(index);
			}
			Type type = Util.getAttributeType(ware.getType(), "addDoc");
			Instance doc = type.newInstance();
			docs.add(doc);
			update(doc, DOCS40, line, i++);
		}
	}

	private void processMarkings(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		Set<Short> set = new HashSet<Short>();
		short i = 1;
		while((line = parser.readNext()) != null) {
			if(line.length == 0) continue;
			Short index = (Short)Format.b(Short.class, line[0]);
			if(index == null) continue;
			Instance ware = findWare(index.shortValue());
			if(ware == null) continue;
			Collection<Instance> markings = (Collection<Instance>) Util.get(ware, "markings");
			// Same replace-on-first-row rule, applied to markings.
			if(!set.contains(index)) {
				clear(markings);
				set.add(index);
			}
			Type type = Util.getAttributeType(ware.getType(), "markings");
			Instance marking = type.newInstance();
			markings.add(marking);
			update(marking, MARKINGS, line, i++);
		}
	}

	/**
	 * Default overload that starts at column 1, leaving column 0, the index, unwritten.
	 */
	private void update(Instance in, String[] names, String[] values, short sortInd) {
		update(in, names, values, sortInd, 1);
	}

	private void update(Instance in, String[] names, String[] values, short sortInd, int start) {
		// A single-column row cannot supply any field to the start-1 callers, so it is dropped
		// without storing.
		if(values.length < 2) return; // кол-во столбцов должно быть больше одного
		Parameters param = new Parameters();
		// Columns beyond the name map are ignored, and empty cells are not put, so they leave the
		// attribute's current value.
		for(int i = start; i < values.length && i < names.length; i++) {
			if(!"".equals(values[i])) {
				// При загрузке из файла в гриды вносятся данные в UPPERCASE 
					param.put(names[i], values[i].toUpperCase());
			}
		}
		Form f = new Form(in.getType(), in);
		
		f.update(param);
		// Only types that expose sortIndex get the row counter.
		if(Util.isAvailable(in.getType(), "sortIndex"))
			Util.set(in, new Short(sortInd), "sortIndex");
		in.store();
	}
	
	/**
	 * Returns the ind-th ware (1-based) and creates wares as needed. With 3 wares and ind 5, the
	 * loop makes 2, stores each, initializes each through AddWareCondition with globalDate, and
	 * returns the last one, which is ware 5.
	 */
	private Instance defineWare(int ind) {
		Type type = Util.getAttributeType(dec.getType(), "wares");
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		int size = wares.size();
		if(ind > size) {
			Instance ware = null;
			for(int i = 0; i < ind - size; i++) {
				ware = type.newInstance();
				wares.add(ware);
				ware.store();
				AddWareCondition.set(fac, new Form(type, ware), globalDate);
			}
			return ware;
		} else {
			// Existing wares are reached by position in the collection's iteration order; ind 0 or
			// below makes list.get throw IndexOutOfBoundsException.
			List<Instance> list = new ArrayList<Instance>();
			list.addAll(wares);
			return list.get(ind - 1);
		}
	}
	
	/**
	 * Returns the transport whose number1 equals the argument ignoring case, or else appends a
	 * new, unstored one; a null number always yields a new transport.
	 */
	private Instance defineShippingTransport(String number1) {
		Collection<Instance> transports = (Collection<Instance>) Util.get(dec, "shippingTransport");
		Type type = Util.getAttributeType(dec.getType(), "shippingTransport");
		if(number1 == null){
			Instance tr = type.newInstance();
			transports.add(tr);
			return tr;
		}
		Instance tr;
		for(Iterator iter = transports.iterator(); iter.hasNext(); ){
			tr = (Instance)iter.next();
			if(number1.equalsIgnoreCase((String)Util.get(tr,"number1"))){
				return tr;
			}
		}
		tr = type.newInstance();
		transports.add(tr);
		return tr;
	}
	
	/**
	 * Lookup-only counterpart of defineWare: returns null when ind exceeds the ware count instead
	 * of creating wares.
	 */
	private Instance findWare(int ind) {
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
		if(ind > wares.size()) return null;
		List<Instance> list = new ArrayList<Instance>();
		list.addAll(wares);
		return list.get(ind - 1);
	}

	/**
	 * Calls delete on every element, then empties the collection so the caller's next add starts
	 * from an empty collection.
	 */
	private void clear(Collection<Instance> col) {
		for(Iterator<Instance> iter = col.iterator(); iter.hasNext(); ) {
			iter.next().delete();
		}
		col.clear();
	}
	
	/**
	 * 
	 * @param code - 10 или 6 значный код классификатора
	 * @param request -- 
	 * @return String - 10 значный код классификатора
	 * @throws UJSException
	 */
	private String getCode10(String code, HttpServletRequest request) throws UJSException{
		// A 10-character code is taken as complete, and shorter codes are expanded by prefix. For
		// '123456' the query looks for a 10-character code whose first 6 characters are '123456'
		// and uses the first row found.
		if(code.length() == 10) return code;
		
		// ServerDB supplies the database-specific length and substring expressions; only the code
		// value is bound as a parameter.
		String sql = new StringBuilder("select code from Nomenclature where ")
						.append(ServerDB.getLength("code")).append("=10 and ")
						.append(ServerDB.getSubstring("code", "1", code.length()+""))
						.append("=?")
						.toString();
        
        // The JDBC connection comes from the Hibernate session stored in the HTTP session under
        // hibernate_session.
        Session hibSession = (Session)request.getSession().getAttribute("hibernate_session");
        Connection connection = null;
        String code10 = "";
        try {
            connection = hibSession.connection();
            PreparedStatement p = connection.prepareStatement(sql);
            try {
            	p.setString(1, code);
            	ResultSet resultSet = p.executeQuery();
            	// With no matching row, the input code is kept.
            	if(resultSet.next()){
            		code10 = resultSet.getString("code");
            	}else
            		code10 = code;
            } finally {
            	p.close();
            }
        	// Commits after the read, and again in finally whenever the connection is still open,
        	// including after a failure.
        	connection.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new UJSException("Невозможно выполнить SQL операцию.", e);  
        } finally {
            try {
                if(connection != null && !connection.isClosed()) connection.commit();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
		// Falls back to the input when the lookup produced an empty string.
		return   !"".equals(code10)? code10 : code;
	}
	
	/**
	 * Заносятся коды ТаможЕдИзм, ЕдИзм, ЕдИзмАкциз и их короткие названия из ед. измерения - классификатор
	 * КС17 ( КС10 ). Короткое название ед. измерения товара. Эти данные затем будут задействованы при расчете
	 * @param ctx
	 * @param request
	 * @param in
	 * @param code - код КС10
	 * @throws UJSException
	 */
	private void setUnits(Context ctx, HttpServletRequest request, Instance in, String code) throws UJSException{
		// Order matters: setUnitName reads the unitAdd.code that setUnitAdd has just written.
		setUnitAdd(ctx, in, code);
		setUnitName(ctx, in, "unitAdd");
		setUnitByCode(ctx, request, in, code, "unit");
		setUnitByCode(ctx, request, in, code, "unitExcise");
	}
  	/**
  	 * Заносит код ед. изм. Таможенная единица измерения.
  	 * @param ctx
  	 * @param in
  	 * @param code
  	 */
	private void setUnitAdd(Context ctx, Instance in, String code){
		//ключ поиска
		Type type =  ctx.getTypeFactory().getType("FetchNomenclatureClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		
		// The 'Unique' example filter matches on the code with the current date as both onDate and
		// offDate; only the first match is used, and its unitCode is copied only when it is
		// non-null.
		Collection<Instance> col = ((PredictableType)type).filterByExample("Unique", ex).getInstances();
		if(!col.isEmpty()){
			Instance inTNVED = col.iterator().next();
			if(Util.get(inTNVED, "unitCode") != null){
				Util.set(in, Util.get(inTNVED, "unitCode"), "unitAdd.code");
			}
		}
		// The ware is stored even when nothing matched.
		in.store();
	}
	/**
	 * Заносит код из одной из единиц измерения (основная, дополнительная), полученный
	 * из ед. измерения - классификатор ед. измерения
	 * @param ctx
	 * @param request
	 * @param in
	 * @param code
	 * @param prop
	 * @throws UJSException
	 */
	private void setUnitByCode(Context ctx, HttpServletRequest request, Instance in, String code, String prop) throws UJSException{
		
		// prop must be 'unit' or 'unitExcise', because only these two close the subquery: 'unit'
		// gives '...paymenttype=2 or paymenttype=5) and nomenclaturecode=?', and 'unitExcise'
		// selects payment type 3.
		String sql = "select distinct(unitcode) from subnomenclature where paymenttypecode in (" +
					"select code from paymentstype where paymenttype=";
		if("unit".equals(prop))
			sql += "2 or paymenttype=5)";
		if("unitExcise".equals(prop))
			sql += "3)";
		
		sql += " and nomenclaturecode=?" ;

        Session hibSession = (Session)request.getSession().getAttribute("hibernate_session");
        Connection connection = null;
        String unitCode = "";
        try {
            connection = hibSession.connection();
            PreparedStatement p = connection.prepareStatement(sql);
            try {
            	p.setString(1, code);
            	ResultSet resultSet = p.executeQuery();
            	// Only the first unit code returned is used.
            	if(resultSet.next()){
            		unitCode = resultSet.getString("unitcode");
            	}
            } finally {
            	p.close();
            }
        	connection.commit();
        } catch (SQLException e) {
            e.printStackTrace();
			throw new UJSException("Невозможно выполнить SQL операцию.", e);  
        } finally {
            try {
                if(connection != null && !connection.isClosed()) connection.commit();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
		Type type =  ctx.getTypeFactory().getType("UnitClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, unitCode, "code");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");

		Collection<Instance> col = ((PredictableType)type).filterByExample(ex).getInstances();
		// The short name is written only when exactly one UnitClassifier entry matches the example
		// (the code, with the current date as onDate and offDate); zero or several matches leave
		// the ware unchanged.
		if(col.size() == 1){
			String name = ((String)Util.get(col.iterator().next(),"short"));
			Util.set(in, name, prop+".short");
			in.store();
		}
	}
	
	/**
	 * Заносит в короткое название одной из единиц измерения короткое название (краткое наименование ед. измерения), 
	 * полученное из кода выбранной уже ранее единицы измерения. Затем по этому короткому названию затем расчет.
	 * @param ctx
	 * @param currentInstance
	 * @param prop
	 */
	private void setUnitName(Context ctx, Instance currentInstance, String prop){
			Type type =  ctx.getTypeFactory().getType("UnitClassifier");
			Instance ex = type.newInstance();
			// Reads the code already held on the instance under prop, such as unitAdd.code, and
			// applies the same exactly-one-match rule.
			String code = ((String)Util.get(currentInstance, prop+".code"));
			Util.set(ex, code, "code");
			Util.set(ex, Util.getCurrentDate(), "onDate");
			Util.set(ex, Util.getCurrentDate(), "offDate");
			
			Collection<Instance> col = ((PredictableType)type).filterByExample(ex).getInstances();
			if(col.size() == 1){
				String name = ((String)Util.get(col.iterator().next(),"short"));
				Util.set(currentInstance, name, prop+".short");
				currentInstance.store();
			}
	}
}
