/*
 * Collects report text through repeated addReport calls and turns it into a PDF on the Common
 * blank, one filled page per parsed Page. All chunks are joined in one buffer and parsed once, so
 * the parser sees them as one continuous text. Only each Page's right side is printed.
 */
package com.torvaren.customs.report;

import com.torvaren.customs.report.util.Page;
import com.torvaren.customs.report.util.TXTReportParser;
import com.torvaren.customs.util.CacheManager.KEYS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;

public class ComplexCommonBlank extends Blank {

	private String COMMON = "/Common.jrxml";
	private String COMMON_SER = "/Common.ser";

	private static final String KEY_PARAMETER = "parameter";
	/**
	 * Grows with every addReport call and is never cleared, so getReport prints everything added
	 * so far.
	 */
	private ByteArrayOutputStream report = new ByteArrayOutputStream();
	private int currentPage;
	private int count;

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

	protected Map getInitMap() {
		return null;
	}

	public void getReport(OutputStream out) throws Exception {
		List<Page> ps = new ArrayList<Page>();

		ps.addAll(TXTReportParser.parse(new ByteArrayInputStream(report
				.toByteArray())));

		// count holds the number of parsed Pages, and currentPage rises by one per Page because
		// each Page gives one filled page.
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
			// The cloned page's first element must be a JRTemplatePrintText or the cast fails; its
			// leading and line spacing are set after filling.
			tmp.setLeadingOffset(-3.4023438f);
			tmp.setLineSpacingFactor(0.8f);
			pages.add(page);
			currentPage++;
		}

		JasperExportManager.exportReportToPdfStream(jprint, out);
	}

	protected void setMapping(Map<String, String> map, String el) {
		map.put(KEY_PARAMETER, el == null ? "" : el);
	}

	public void addReport(byte buff[]) throws IOException {
		report.write(buff);
	}
}
