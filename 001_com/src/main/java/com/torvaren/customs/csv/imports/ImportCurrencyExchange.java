/*
 * Supplies ImportSubjects with the currency-exchange specifics: the CurrencyExchangeClassifier
 * type name, four field names, a key made of code plus on-date, and the publishing step.
 * createCustomsCSV builds row arrays from the collected instances inside a fresh timestamped temp
 * directory. It then zips that directory into a sibling _zip directory and passes that directory
 * to ClassifierLoader, which loads it and then clears it.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.util.ZipUtil;
import com.torvaren.ujs.engine.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.configurator.Instance;
import org.hibernate.Session;

public class ImportCurrencyExchange extends ImportSubjects {
	
    private static final String[] FIELDS = new String[] { "code", "name", "currency", "onDate" };
	public ImportCurrencyExchange(HttpServletRequest req, Context ctxArg, CSVParser parserArg) {
		super(req, ctxArg, parserArg);
	}
	@Override
	protected void createCustomsCSV() throws Exception {
		// The directory name is the current time in milliseconds under the configured temp root,
		// so each run gets its own directory and its own _zip sibling.
		String tempDir = new StringBuilder().append((String)CacheManager.getValue(CacheManager.KEYS.TEMP_DIR_DBF)).append("/").append(System.currentTimeMillis()).toString();
		File file = new File(tempDir);
		file.mkdirs();
		file = new File(new StringBuilder().append(tempDir).append("/CurrencyExchange").toString());
		PrintWriter outputStream = new PrintWriter(new FileWriter(file));
		try {

		int i = 1;
		@SuppressWarnings("unchecked")
		Collection<Instance> cols = getMap().values();
		for(Instance in : cols) {
			Object[] state = new Object[15];
			state[0] = new Long(i++);
			state[1] = new Long(239);
			state[2] = Util.get(in, "code");
			state[3] = Util.get(in, "name");
			// A missing onDate becomes the current date, the same default that createKey uses, and
			// the result fills both date slots.
			Date onDate = (Date)Util.get(in, "onDate");
			if(onDate == null) {
				onDate = Util.getCurrentDate();
			}
			state[4] = onDate;
			state[5] = onDate;

			state[6] = Boolean.FALSE;

			state[7] = null;
			state[8] = null;
			Double cur = (Double)Util.get(in, "currency");
			// A missing rate becomes 0.0.
			if(cur == null) {
				cur = 0.0;
			}
			state[9] = cur;
			state[10] = Util.getCurrentDateTime();
		}
		} finally {
			outputStream.close();
		}
		new File(new StringBuilder().append(tempDir).append("_zip").toString()).mkdirs();
		ZipUtil.zipDir(new StringBuilder().append(tempDir).append("_zip/tables.zip").toString(), tempDir);
		Session session = (Session)getRequest().getSession().getAttribute("hibernate_session");
		ClassifierLoader.load(getServletContext(), session.connection(), new StringBuilder().append(tempDir).append("_zip").toString());
	}
	@Override
	protected String getTypeName() {
		return "CurrencyExchangeClassifier";
	}
	@Override
	protected String[] getFields() {
		return FIELDS;
	}
	/**
	 * Instances that share a code and an on-date produce equal keys; without an onDate the current
	 * date is used.
	 */
	@Override
	protected UKey createKey(Instance in) {
		Date onDate = (Date)Util.get(in, "onDate");
		if(onDate == null) {
			onDate = Util.getCurrentDate();
		}
		return new UKey(Util.get(in, "code"), onDate);
	}

}
