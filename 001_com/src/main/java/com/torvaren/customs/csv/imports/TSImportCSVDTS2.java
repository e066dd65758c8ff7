/*
 * Reads an uploaded CSV file, semicolon-separated and decoded as Windows-1251, into the
 * declaration held by the session form. The upper-cased file name prefix picks the mode:
 * "TSCOMPLEXDTS" fills wares by position, and "TSDOCS8DTS" appends invoice documents, optionally
 * deleting the existing ones first. Files with any other name are not read, only closed. In both
 * modes cells are trimmed, rows whose first cell does not parse as a Short are skipped, and update
 * maps the columns to attribute names by position and applies them through a Form. process sets
 * the fields that the helper methods then share.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.user.log.WareMysticismLogging;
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
import org.configurator.TypeFactory;
import org.hibernate.Session;

/**
 * Импорт CSV-файлов с товарами и документами в текущую декларацию.
 * Вид данных определяется по началу имени файла.
 */
public class TSImportCSVDTS2 implements Activity {
    private final Logger log = org.apache.log4j.Logger.getLogger(this.getClass());
	private static final String FILE_NAME = "fileName";
	/**
	 * Column i of a ware row fills WARES[i]; the wareGAInfo column is read but never applied,
	 * because update skips it.
	 */
	private final String[] WARES = { "wareIndex", "wareCargoNumber", "nomenclature.code" , "costMethod.code", "costBaseMethod.code",
			"invoiceCost", "contractCost", "indirectCost", "wareGAInfo", "totalRubCost",
			"commissionCost", "containerCost", "stuffCost", "equipmentCost","spendCost",
			"engineerCost","licenseCost", "resale","deliveryPoint","transportationCost", "shipmentCost",
			"insuranceCost","totalBCost","montageCost", "deliveryRBCost","dutyCustomsCost",
			"totalVCost","customsRubCost","customsContractCost",};
	/**
	 * Column layout of a document row, used the same positional way.
	 */
	private final String[] invoiceDocs = { "wareIndex", "PrDocumentModeCode.code", "PrDocumentName", "PrDocumentNumber",
			"PrDocumentDate","RegNumber","wareCargoNumber"};
	private Session session;
	private Instance dec;
	private TypeFactory fac;
	private Date globalDate;
	private CSVParser parser;

	public void process(Context ctx, ActionMapping mapping,	HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Form form = (Form) ctx.getParent().getSessionObject("_form");
		session = (Session) request.getSession().getAttribute("hibernate_session");
		dec = form.getInstance();
		fac = ctx.getTypeFactory();
		globalDate = Util.getGlobalDate(request);
		//Берем файл CSV
		FileItem item = (FileItem) param.get(FILE_NAME);
		// The reader is closed in finally whichever branch runs.
		InputStreamReader reader = new InputStreamReader(item.getInputStream(), "Cp1251");
		try {
			parser = new CSVParser(reader,';');
			String name = item.getName().toUpperCase();
			// Товары
			if (name.startsWith("TSCOMPLEXDTS")) {
				processWare(ctx, mapping, request, response, param);
				new WareMysticismLogging().saveLog(request, dec, "importCOMPLEXcsv"); //логгирование
	        // Документы
			} else if (name.startsWith("TSDOCS8DTS")) {
				// deleteDocs must be an integer, or Integer.parseInt throws; 1 means the existing
				// documents are deleted before the import. The parameter is removed once it has
				// been read.
				boolean deleteInvoiceDocs = Integer.parseInt(param.getParameterValue("deleteDocs")) == 1;
				processInvoiceDocs(ctx, mapping, request, response, param, deleteInvoiceDocs);
				param.remove("deleteDocs");
				new WareMysticismLogging().saveLog(request, dec, "importDOCS8csv"); //логгирование
			}
		} finally {
			reader.close();
		}
	}

	private void processWare(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		String[] line = null;
		short nextIndex = 1;
		// No header row is skipped here; a header whose first cell is not a number is dropped by
		// the Short check below.
		while ((line = parser.readNext()) != null) {
			if (line.length == 0) continue;
			//убираем крайние пробелы во всех принятых линиях
			for (int j = 0; j < line.length; j++)
				line[j] = line[j].trim();
			
			// The first cell is the 1-based ware position; nextIndex counts accepted rows and
			// becomes their sortIndex.
			Short index = (Short) Format.b(Short.class, line[0]);
			if (index != null) {
				Instance ware = defineWare(index);
				update(ware, WARES, line, nextIndex++);
			}
		}
	}

	private void processInvoiceDocs(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response, Parameters param, boolean deleteInvoiceDocs) throws Exception {

		String[] line = null;
		short nextIndex = 1;
		
		Collection<Instance> invoiceDocuments2 = (Collection<Instance>) Util.get(dec,"invoiceDocuments2");
		if(deleteInvoiceDocs)
			clear(invoiceDocuments2);
		while ((line = parser.readNext()) != null) {
			if (line.length == 0) continue;
			//убираем крайние пробелы во всех принятых линиях
			for (int j = 0; j < line.length; j++)
				line[j] = line[j].trim();

			Short index = (Short) Format.b(Short.class, line[0]);
			if (index != null) {
				// Each accepted row creates a new document; the value of index only decides
				// whether the row is accepted.
				Instance doc = defineInvoiceDocs(invoiceDocuments2);
				update(doc, invoiceDocs, line, nextIndex++);
			}
		}
	}

	/**
	 * If ind exceeds the number of wares, ind minus size new wares are appended and stored, and
	 * the last one is returned: with 3 wares and ind 5, two are created and the fifth is returned.
	 * Otherwise element ind-1 is taken in the collection's iteration order.
	 */
	private Instance defineWare(int ind) {
		Type type = Util.getAttributeType(dec.getType(),"wares");
		Collection<Instance> wares = (Collection<Instance>) Util.get(dec,"wares");
		int size = wares.size();
		if(ind > size) {
			Instance ware = null;
			for(int i = 0; i < ind-size; i++) {
				ware  = type.newInstance();
				wares.add(ware);
				ware.store();
			}
			return ware;
		}
		else {
			List<Instance> list = new ArrayList<Instance>();
			list.addAll(wares);
			return list.get(ind-1);
		}
	}

	private Instance defineInvoiceDocs(Collection<Instance> invoiceDocuments2) {
		Type type = Util.getAttributeType(dec.getType(),"invoiceDocuments2");
		Instance doc = type.newInstance();
		invoiceDocuments2.add(doc);
		doc.store();
		return doc;
	}

	private void update(Instance in, String[] names, String[] values, short sortInd) {
		update(in, names, values, sortInd, 0);
	}

	/**
	 * Rows with fewer than two cells change nothing. The loop stops at the shorter of names and
	 * values, so extra columns are ignored. For Double attributes, commas become dots and every
	 * character other than a digit or dot is removed, so "1 234,50" becomes "1234.50"; for Date
	 * attributes only commas become dots. All values are upper-cased, then applied by Form.update,
	 * and sortIndex is set where the type has that attribute.
	 */
	private void update(Instance in, String[] names, String[] values, short sortInd, int start) {
	    log.info("names.length = "+names.length);
	    log.info("values.length = "+values.length);
	    if(values.length < 2)
	    	return;
	    
		Parameters param = new Parameters();
		for (int i = start; i < values.length && i < names.length; i++) {
			if(in.getType().getAttribute(names[i])!=null&&in.getType().getAttribute(names[i]).getValueClass()!=null){
				if(in.getType().getAttribute(names[i]).getValueClass().getName().equals("java.lang.Double"))
					values[i]=values[i].replaceAll(",", ".").replaceAll("[^0-9\\.]","");
				if(in.getType().getAttribute(names[i]).getValueClass().getName().equals("java.util.Date"))
					values[i]=values[i].replaceAll(",", ".");		
			}
            if (!("wareGAInfo".equals(names[i]))) {
				param.put(names[i], values[i].toUpperCase());
			}
		}
		Form form = new Form(in.getType(), in);
		form.update(param);
		if(Util.isAvailable(in.getType(),"sortIndex"))
			Util.set(in, new Short(sortInd), "sortIndex");
		in.store();
	}

	/**
	 * Deletes each instance, then empties the collection so the declaration no longer holds the
	 * removed documents.
	 */
	private void clear(Collection<Instance> col) {
        for (Instance in : col) {
            in.delete();
        }
        col.clear();
    }
}
