/*
 * Builds a PDF on the StCommon blank from several text reports added in order. Each byte array is
 * parsed on its own and the resulting Pages are joined. Each Page fills a right-side page, plus a
 * back page when it has back text. The pages are appended to an emptied shell from cloneReport
 * before export.
 */
package com.torvaren.customs.report;

import com.torvaren.customs.report.util.Page;
import com.torvaren.customs.report.util.TXTReportParser;
import com.torvaren.customs.util.CacheManager.KEYS;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;

/**
 * This class provide creation st common blank
 * 
 */
public class StCommonBlank extends Blank {

	private String COMMON = "/StCommon.jrxml";
	private String COMMON_SER = "/StCommon.ser";

	private static final String KEY_PARAMETER = "parameter";
	/**
	 * Each entry is parsed separately, so a Page never spans two added arrays.
	 */
	private List<byte[]> report = new ArrayList<byte[]>();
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
		return KEYS.REPORT_COMMON_BIG;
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
		for (byte[] b : report)
			ps.addAll(TXTReportParser.parse(new ByteArrayInputStream(b)));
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
			tmp.setLeadingOffset(-3.4023438f);
			tmp.setLineSpacingFactor(0.8f);
			pages.add(page);
			currentPage++;
			// Here the back is cloned and counted only when it has text, so currentPage advances
			// by one or two per Page.
			if (p.getBack() != null && !"".equals(p.getBack())) {
				el = p.getBack();
				map.clear();
				setMapping(map, el);
				page = clonePage(map);
				tmp = (JRTemplatePrintText) page.getElements().get(0);
				tmp.setLeadingOffset(-3.4023438f);
				// Backs use a slightly tighter line spacing than fronts.
				tmp.setLineSpacingFactor(0.785f);
				pages.add(page);
				currentPage++;
			}

		}
		JasperExportManager.exportReportToPdfStream(jprint, out);
	}

	protected void setMapping(Map<String, String> map, String el) {
		map.put(KEY_PARAMETER, el == null ? "" : el);
	}

	/**
	 * Keeps the array itself; nothing is parsed until getReport.
	 */
	public void addReport(byte[] rep) {
		report.add(rep);
	}
}
