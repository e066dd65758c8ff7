/*
 * Imports Belarus subjects from CSV and is the base that the foreign-subject import extends by
 * overriding the type name, field list, key and output step. store reads every record, with no
 * header skipped, turns each non-empty row into a new instance filled through a Form from
 * name/value parameters, and puts it in an insertion-ordered map under createKey's result. Only
 * after the whole file is read does it call createCustomsCSV, which makes a timestamped temporary
 * folder, zips it into a _zip sibling and passes that folder to ClassifierLoader with the
 * Hibernate session's JDBC connection.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.util.ZipUtil;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.Session;

public class ImportSubjects implements PaymentConstants {
    /**
     * Cell i of a row is assigned to FIELDS[i], so this array fixes the expected column order.
     */
    private static final String[] FIELDS = new String[]{"code", "name", "address", "bankCode", "accountCode", "bankCodeCurrency", "accountCodeCurrency"};
	private CSVParser parser;
	private Context ctx;
	private final ServletContext srvCtx;
    private HttpServletRequest request;
    /**
     * A later row whose key equals an earlier one replaces its instance but keeps the first
     * position, as LinkedHashMap does.
     */
    private Map<UKey, Instance> map = new LinkedHashMap<UKey, Instance>();

	public ImportSubjects(HttpServletRequest req, Context ctxArg, CSVParser parserArg) {
		parser = parserArg;
		ctx = ctxArg;
        srvCtx = req.getSession().getServletContext();
        request = req;
	}

	public void store() throws Exception {
		String[] line = null;
        Type type = ctx.getTypeFactory().getType(getTypeName());
		while ((line = parser.readNext()) != null) {
			if (line.length == 0) continue;
            Instance sub = type.newInstance();
			update(sub, getFields(), line);
            // createKey runs after update so it can read the parsed code; a one-cell row reaches
            // here with an unfilled instance, which is still put in the map.
            getMap().put(createKey(sub), sub);
		}
        createCustomsCSV();
	}

    protected void createCustomsCSV() throws Exception {
        String tempDir = (String) CacheManager.getValue(CacheManager.KEYS.TEMP_DIR_DBF) + "/" + System.currentTimeMillis();
        File file = new File(tempDir);
        file.mkdirs();
        file = new File(tempDir + "/BelarusSubject");
        PrintWriter outputStream = new PrintWriter(new FileWriter(file));

        int i = 1;
        Collection<Instance> cols = getMap().values();
        for (Instance in : cols) {
            Object[] state = new Object[15];
            state[0] = new Long(i++);
            state[1] = new Long(145);
            state[2] = Util.get(in, "code");
            state[3] = Util.get(in, "name");
            state[4] = Format.b(Date.class, "01.04.2004");
            state[5] = null;
            state[6] = false;
            state[7] = null;
            state[8] = null;
            state[9] = Util.get(in, "address");
            state[10] = Util.getCurrentDateTime();
            state[11] = Util.get(in, "bankCode");
            state[12] = Util.get(in, "accountCode");
            state[13] = Util.get(in, "bankCodeCurrency");
            state[14] = Util.get(in, "accountCodeCurrency");
        }
        outputStream.close();
        new File(tempDir + "_zip").mkdirs();
        ZipUtil.zipDir(tempDir + "_zip/tables.zip", tempDir);
        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        ClassifierLoader.load(srvCtx, session.connection(), tempDir + "_zip");
    }
	
	private void update(Instance in, String[] names, String[] values) {
		if (values.length < 2) return;
		Parameters param = new Parameters();
		// Stops at the shorter array: 3 cells against 7 fields fill code, name and address only,
		// and cells beyond the field count are dropped.
		for (int i = 0; i < values.length && i < names.length; i++)
			param.put(names[i], values[i]);
		Form f = new Form(in.getType(), in);
		f.update(param);
	}

    protected UKey createKey(Instance in) {
		return new UKey(Util.get(in, "code"));
	}
	
	protected String[] getFields() {
		return FIELDS;
	}

	protected String getTypeName() {
		return "BelarusSubjectClassifier";
	}

    /**
     * These accessors expose the private state so subclasses can build their own output step.
     */
    public Map<UKey, Instance> getMap() {
        return map;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public ServletContext getServletContext() {
        return srvCtx;
    }
}
