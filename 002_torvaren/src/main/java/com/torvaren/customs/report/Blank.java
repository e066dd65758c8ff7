package com.torvaren.customs.report;

import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.CacheManager.KEYS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRReportFont;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.log4j.Logger;

/**
 * Base class for report blanks. A subclass supplies the JRXML path, the serialized path and the
 * cache key. The template is taken from the cache, then from the .ser file, then compiled from
 * JRXML.
 */
public abstract class Blank {
	private static Logger log = Logger
			.getLogger(Blank.class.getName());

	private static final String KEY_CLASSPATH = "jasper.reports.compile.class.path";
	public static final short ADD_CARGO2 = 0;
	public static final short ADD_CARGO3 = 1;
	
	private static final String KEY_ARIAL = "arial";
	private static final String KEY_ARIAL_NO_B = "arial_no_b";
	private static final String KEY_COURBD = "courbd";
	private static final String KEY_COURBD_NO_B = "courbd_no_b";
	private static final String KEY_LUCIDA = "lucida";
	private static final String KEY_LUCIDA9 = "lucida9";

	/**
	 * Writes the compiled blank into the template directory under getSerializedPath(). I/O errors
	 * are only printed, so the caller still gets the in-memory report.
	 */
	protected void serializeReport(JasperReport jprint, KEYS cacheKey) {
		String name = getSerializedPath();
		String tmp = (String) CacheManager
				.getValue(KEYS.JASPER_REPORT_TEMPL_DIR);
		// try serialize the report
		try {
			FileOutputStream f = new FileOutputStream(tmp + "/" + name);
			ObjectOutputStream out = new ObjectOutputStream(f);
			out.writeObject(jprint);
			out.close();
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	/**
	 * Lookup order of the compiled blank is cache, .ser file, JRXML. It is filled anew with the
	 * map on every call, so callers get pages of their own that show the map's values.
	 */
	protected JasperPrint loadMainBlank(KEYS cacheKey, Map map)
			throws Exception {
		JasperReport jreport = (JasperReport) CacheManager.getValue(cacheKey);
		// серриализованый бланк
		if (jreport == null)
			jreport = loadSerialized(getSerializedPath(), cacheKey);
		// бланк в формате xml
		if (jreport == null)
			jreport = loadFromXML(getPath(), cacheKey, map);
		return JasperFillManager.fillReport(jreport, map, new JREmptyDataSource());
	}

	protected abstract String getPath();

	protected abstract String getSerializedPath();

	protected abstract KEYS getCacheKey();

	/**
	 * Returns null when the .ser file is absent or older than its JRXML, so an edited template
	 * gets recompiled. If the JRXML is missing, its lastModified() is 0 and never invalidates the
	 * .ser file.
	 */
	protected JasperReport loadSerialized(String ser, KEYS cacheKey) {

		String rep = CacheManager.getValue(KEYS.JASPER_REPORT_TEMPL_DIR) + ser;
		File repF = new File(rep);
		if (!repF.exists())
			return null;

		File xmlF = new File(CacheManager
				.getValue(KEYS.JASPER_REPORT_TEMPL_DIR)
				+ getPath());
		if (xmlF.lastModified() > repF.lastModified())
			return null;

		// set jasper classpath
		System.setProperty(KEY_CLASSPATH, (String) CacheManager
				.getValue(KEYS.JASPER_REPORT_CLASS_PATH));

		JasperReport jp = null;
		try {
			// load serialized report
			FileInputStream in = new FileInputStream(rep);
			try {
				ObjectInputStream inObj = new ObjectInputStream(in);
				jp = (JasperReport) inObj.readObject();
				inObj.close();
			} finally {
				in.close();
			}

			// Set pdf fonts
			JRReportFont[] jf = jp.getFonts();
			// Font paths stored in the serialized print may not match this machine. Each arial,
			// courbd and lucida font is repointed to the cached path before use.
			for (int i = 0; i < jf.length; i++) {

				// Set pdfFontName of the font to the cached arial path
				if (jf[i].getName().equals(KEY_ARIAL)
						|| jf[i].getName().equals(KEY_ARIAL_NO_B))
					jf[i].setPdfFontName((String) CacheManager
							.getValue(KEYS.ARIAL_PATH));

				// Set pdfFontName of the font to the cached courbd path
				if (jf[i].getName().equals(KEY_COURBD)
						|| jf[i].getName().equals(KEY_COURBD_NO_B))
					jf[i].setPdfFontName((String) CacheManager
							.getValue(KEYS.COURBD_PATH));

				// Set pdfFontName of the font to the cached lucida path
				if (jf[i].getName().equals(KEY_LUCIDA)
						|| jf[i].getName().equals(KEY_LUCIDA9))
					jf[i].setPdfFontName((String) CacheManager
							.getValue(KEYS.LUCIDA_PATH));

			}

			// cache report
			CacheManager.setValue(cacheKey, jp);

			return jp;

		} catch (Exception e) {
			// When reading fails, null is returned and the caller compiles from JRXML. A failure
			// after readObject succeeds returns that report without caching it.
			log.warn("Can't load serialized JasperPrint in " + rep
					+ ". Cache key is " + cacheKey, e);
		}
		return jp;

	}

	/**
	 * Compiles blank from xml to JasperReport
	 * 
	 * @param xml
	 *            raw xml path
	 * @param cacheKey
	 *            ключ в кеше для хранения шаблона
	 * @param map
	 *            мапинг для параметров
	 * @return загруженый шаблон
	 * @throws Exception
	 */
	protected JasperReport loadFromXML(String xml, KEYS cacheKey, Map map)
			throws Exception {
		// set jasper classpath
		System.setProperty(KEY_CLASSPATH, (String) CacheManager
				.getValue(KEYS.JASPER_REPORT_CLASS_PATH));

		// set save java files
		Boolean b = (Boolean) CacheManager
				.getValue(KEYS.COMPILER_KEEP_JAVA_FILE);
		// A flag counts only when it is explicitly true; a null cache value means off. The same
		// rule applies to caching and serialization below.
		if (b != null && b)
			JRProperties.setProperty(
					"net.sf.jasperreports.compiler.keep.java.file", true);

		// load raw text report
		FileInputStream xmlIn = new FileInputStream(CacheManager
				.getValue(KEYS.JASPER_REPORT_TEMPL_DIR)
				+ xml);
		JasperDesign jd;
		try {
			jd = JRXmlLoader.load(xmlIn);
		} finally {
			xmlIn.close();
		}
		// Forces Java as the expression language, so compilation uses the classpath property set
		// above.
		jd.setLanguage("java");

		// Set pdf fonts
		JRReportFont[] jf = jd.getFonts();
		// Only arial and courbd fonts are repointed here. Lucida fonts keep the pdfFontName given
		// in the JRXML.
		for (int i = 0; i < jf.length; i++) {

			// Set pdfFontName of the font to the cached arial path
			if (jf[i].getName().equals(KEY_ARIAL)
					|| jf[i].getName().equals(KEY_ARIAL_NO_B))
				jf[i].setPdfFontName((String) CacheManager
						.getValue(KEYS.ARIAL_PATH));

			// Set pdfFontName of the font to the cached courbd path
			if (jf[i].getName().equals(KEY_COURBD)
					|| jf[i].getName().equals(KEY_COURBD_NO_B))
				jf[i].setPdfFontName((String) CacheManager
						.getValue(KEYS.COURBD_PATH));

		}

		JasperReport jprint = JasperCompileManager.compileReport(jd);

		// cache report if we need to
		b = (Boolean) CacheManager.getValue(KEYS.CACHE_REPORT);
		// Caching is opt-in. Without it, every call that finds no usable .ser file compiles the
		// JRXML again.
		if (b != null && b)
			CacheManager.setValue(cacheKey, jprint);

		// serialize report if we need to
		b = (Boolean) CacheManager.getValue(KEYS.SERIALIZE_REPORT);
		if (b != null && b)
			serializeReport(jprint, cacheKey);

		return jprint;
	}

	/**
	 * Creates clone of JasperPrint report
	 * 
	 * @param map
	 *            мапинг для параметров
	 * @return clone of JasperPrint report
	 * @throws Exception
	 */
	protected JasperPrint cloneReport(Map map) throws Exception {
		JasperPrint mainJprint;

		// Returns the blank filled with the map, with all pages removed; callers append pages made
		// by clonePage.
		mainJprint = loadMainBlank(getCacheKey(), map);

		JasperPrint jprint = mainJprint;
		List<JRPrintPage> pages = jprint.getPages();
		pages.clear();
		return jprint;
	}

	/**
	 * Creates clone of page JasperPrintPage
	 * 
	 * @param map
	 *            мапинг для параметров
	 * @return the first page of the blank filled with the map
	 * @throws Exception
	 */
	protected JRPrintPage clonePage(Map map) throws Exception {
		JasperPrint mainJprint;

		mainJprint = loadMainBlank(getCacheKey(), map);
		List<JRPrintPage> list = mainJprint.getPages();
		// The blank's first page is the template for every output page, so the blank must have at
		// least one page.
		return list.get(0);
	}
	
}
