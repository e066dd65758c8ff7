/*
 * Builds a PDF from a plain-text report. The bytes are parsed into Page objects, and cloneReport
 * makes an empty shell of the Common blank. Each Page's right side and back are filled into cloned
 * blank pages, which are appended to the shell before export. currentPage and count are kept up to
 * date as it goes, so subclasses can pick a template per page through the path and cache-key
 * hooks.
 */
package com.torvaren.customs.report;

import com.torvaren.customs.report.util.Page;
import com.torvaren.customs.report.util.TXTReportParser;
import com.torvaren.customs.util.CacheManager.KEYS;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;

/**
 * This class contains logic of creation Common blank
 * 
 */
public class CommonBlank extends Blank {

	private String COMMON = "/Common.jrxml";
	private String COMMON_SER = "/Common.ser";

	private static final String KEY_PARAMETER = "parameter";
	private byte[] report = null;
	/**
	 * Counts cloned pages and is never reset, so a second getReport call continues from the
	 * previous total.
	 */
	private int currentPage;
	private int count;
	private int copiesCount = 0;
	
	public CommonBlank(byte[] report) {
		this.report = report;
	}

	@Override
	protected String getPath() {
		return COMMON;
	}

	@Override
	protected String getSerializedPath() {
		return COMMON_SER;
	}

	@Override
	protected KEYS getCacheKey() {
		return KEYS.REPORT_COMMON;
	}

	protected int getCurrentPage() {
		return currentPage;
	}

	protected int getCountPage() {
		return count;
	}

	/**
	 * Parameters for the shell fill; null here, and overridden by subclasses that need values in
	 * it.
	 */
	protected Map getInitMap() {
		return null;
	}

	public void getReport(OutputStream out) throws Exception {
		// The copies count reaches the parser through a static field, so it must be set before
		// parse runs.
		TXTReportParser.copiesCount = getCopiesCount();
		List<Page> ps = TXTReportParser.parse(new ByteArrayInputStream(report));
		count = ps.size();
		JasperPrint jprint = cloneReport(getInitMap());
		List<JRPrintPage> pages = jprint.getPages();
		for (Page p : ps) {
			HashMap<String, String> map = new HashMap<String, String>();
			String el = p.getRightSide();
			setMapping(map, el);
			JRPrintPage page = clonePage(map);
			JRTemplatePrintText tmp = (JRTemplatePrintText) page.getElements()
					.get(0);
			// The first element of each cloned page must be a JRTemplatePrintText. Its leading and
			// line spacing are overridden after filling.
			tmp.setLeadingOffset(-3.4023438f);
			tmp.setLineSpacingFactor(0.8f);
			pages.add(page);
			currentPage++;

			// The back is always cloned and counted, so currentPage advances by two per Page, but
			// the back page is appended only when its text is non-empty.
			el = p.getBack();
			map.clear();
			setMapping(map, el);
			page = clonePage(map);
			tmp = (JRTemplatePrintText) page.getElements().get(0);
			tmp.setLeadingOffset(-3.4023438f);
			tmp.setLineSpacingFactor(0.785f);
			if (el != null && !"".equals(el))
				pages.add(page);
			currentPage++;
		}
		JasperExportManager.exportReportToPdfStream(jprint, out);
	}

	protected void setMapping(Map<String, String> map, String el) {
		map.put(KEY_PARAMETER, el == null ? "" : el);
	}

	public void setCopiesCount(int copiesCount) {
		this.copiesCount = copiesCount;
	}

	public int getCopiesCount() {
		return copiesCount;
	}
}
