/*
 * Builds the ST print document as cp1251 bytes for the form kept in the session under "_form".
 * build walks the document twice, first filled and then with empty set. For every copy title it
 * writes one main blank for the first five wares and one additional blank per further group of
 * five, then any addition pages. Each of these is followed by a "$$$$$$$$$$" marker line. Before
 * each template is applied, setDescriptionBlocks, addDocs and addCorrectCode fill per-ware
 * attributes for a five-ware window of the same wares collection.
 */
package com.torvaren.customs.activity.st;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.report.Addition;
import com.torvaren.ujs.report.Page;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.configurator.Instance;

public class STBuilder {

	static String MBLANK_TXT = "report/st/MBLANK.TXT";
	static String MBLANK_XML = "report/st/MBLANK.XML";
	static String DBLANK_TXT = "report/st/DBLANK.TXT";
	static String DBLANK_XML = "report/st/DBLANK.XML";
	static String[] PAGE_TITLES = { "ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ ОТПРАВЛЕНИЯ" };
	
	/**
	 * Block widths times heights give the slice sizes setDescriptionBlocks cuts: 354, 248 and 216
	 * characters, with the fourth block taking the rest.
	 */
	final int BLOCK1_W = 59;
	final int BLOCK1_H = 6;
	final int BLOCK2_W = 62;
	final int BLOCK2_H = 4;
	final int BLOCK3_W = 72;
	final int BLOCK3_H = 3;
	final int BLOCK4_W = 47;
	final int BLOCK4_H = 3;
	/**
	 * addDocs flags a ware with more documents than this for back-page printing.
	 */
	final short DOCS_COUNT = 17;
	/**
	 * Wares per blank: the main blank carries wares 0-4, and additional blank k carries wares 5k
	 * to 5k+4.
	 */
	final short MBLANK_WARES = 5;
	final short DBLANK_WARES = 5;

	public byte[] build(Context ctx) throws Exception {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));

		Form form = (Form) ctx.getSessionObject("_form");

		Instance instance = form.getInstance();
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
		Integer size = wares.size();
		// Example: 12 wares give "3". The same value is parsed again below as the blank loop
		// bound.
		String colForm = getCount(wares); // количество форм товара
		String number = (Util.get(instance, "regNumB") == null) ? "" : (String) Util.get(instance, "regNumB");
		String filler = Util.get(instance, "filler.surname") == null ? "" : (String) Util.get(instance, "filler.surname");
		
		boolean empty = false;
		// Copy titles come from the instance type's "copy" annotation, so each pass prints one set
		// of blanks per title.
		String[] PAGE_TITLES = instance.getType().getAnnotation("copy");
		Integer pageHeight = 0;
		Integer pageWidth = 0;
		
		// Runs exactly twice, with empty false and then true. The "$$$$$$$$$$empty" marker is
		// written only between the passes.
		while (true) {
			
			for (int i = 0; i < PAGE_TITLES.length; i++) {

				// A fresh Addition per copy collects the sub-reports that did not fit on the back
				// pages of this copy's blanks.
				Addition addition = new Addition();
				
				Report report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);
				// These are kept from the main blank and later frame the addition pages at the
				// same size.
				pageHeight = report.getPageHeight();
				pageWidth = report.getPageWidth();

				setDescriptionBlocks(report, instance, 0, MBLANK_WARES);
				addDocs(report, instance, 0, MBLANK_WARES);
				addCorrectCode(report, instance, 0, MBLANK_WARES);
				
				// If declarant.name is absent or empty, declarant.fioFL is used instead, and "" if
				// both are missing.
				String declarantName = (Util.get(instance, "declarant.name") != null) ? (String) Util.get(instance, "declarant.name")
						: "";
				if (declarantName.length() == 0) {
					declarantName = (Util.get(instance, "declarant.fioFL") != null) ? (String) Util.get(instance, "declarant.fioFL")
							: "";
				}
				// The code depends on CorrectionKind. "АН" takes cancellationBase.code, "КС" takes
				// correctionBase.code, and any other kind or a missing code gives "".
				String cancelOrCorrectCode = "";
				if (Util.isEquals(instance, "CorrectionKind", "АН")) {
					cancelOrCorrectCode = (Util.get(instance, "cancellationBase.code") != null) ? (String) Util.get(instance, "cancellationBase.code")
							: "";
				} else if (Util.isEquals(instance, "CorrectionKind", "КС")) {
					cancelOrCorrectCode = (Util.get(instance, "correctionBase.code") != null) ? (String) Util.get(instance, "correctionBase.code")
							: "";
				}
				
				report.setAttribute("declarantName", declarantName);
				report.setAttribute("waresSize", size);
				report.setAttribute("blankNumber", 1);
				report.setAttribute("copyNumber", i + 1);
				report.setAttribute("colForm", colForm);
				report.setAttribute("pageTitle", PAGE_TITLES[i]);
				report.setAttribute("copyCount", PAGE_TITLES.length);
				report.setAttribute("cancelOrCorrectCode", cancelOrCorrectCode);
				
				report.apply(MBLANK_XML);
				
				List<String> additionReports = new ArrayList<String>();
				// Indices 0 to MBLANK_WARES inclusive, six in all: index 0 plus the one-based
				// positions 1-5 of the first five wares.
				for (int nline = 0; nline <= MBLANK_WARES; nline++) {
					for (Report r : report.getReports(nline)) {
						if (r.getColumns() > 1) {
							r.formColumns();
						}
						// A sub-report goes onto the back page only while back page plus
						// sub-report stays strictly below the page height. Otherwise it moves to
						// the addition, and its name is passed to applyBackReports.
						if (report.getBackPage().getSize() + r.getSize() < report.getPageHeight()) {
							report.formBack(r);
						} else {
							addition.addReport(r);
							additionReports.add(r.getName());
						}
					}
				}
				if (additionReports.size() > 0) {
					report.applyBackReports(MBLANK_XML, additionReports);
				}
				report.append(writer);
				// This marker carries the copy number and blank number 1. The turn marker follows
				// only when the back page received content.
				writer.println(new StringBuilder("$$$$$$$$$$mblank").append(i + 1).append(",").append(1).toString());
				if (report.getBackPage().getSize() > 0) {
					report.getBackPage().append(writer);
					writer.println(new StringBuilder("$$$$$$$$$$turn").append(i + 1).append(",").append(1).toString());
				}
				
				// Blanks per copy, at least 0. With 0 or 1, no additional blank is made. The value
				// also seeds the addition page numbering.
				int n = Integer.valueOf(getCount(wares));
				for (int k = 1; k < n; k++) {
					report = ReportBuilder.createReport(DBLANK_TXT, instance, empty);
					// The offset skips wares already printed: e.g. k=2 fills wares 10-14 into
					// slots 1-5.
					setDescriptionBlocks(report, instance, k * DBLANK_WARES, DBLANK_WARES);
					addDocs(report, instance, k * DBLANK_WARES, DBLANK_WARES);
					addCorrectCode(report, instance, k * DBLANK_WARES, DBLANK_WARES);
					
					report.setAttribute("waresSize", size);
					report.setAttribute("blankNumber", Integer.valueOf(k).intValue() + 1);
					report.setAttribute("copyNumber", i + 1);
					report.setAttribute("ware1start", k * DBLANK_WARES);
					report.setAttribute("ware2start", k * DBLANK_WARES + 1);
					report.setAttribute("ware3start", k * DBLANK_WARES + 2);
					report.setAttribute("ware4start", k * DBLANK_WARES + 3);
					report.setAttribute("ware5start", k * DBLANK_WARES + 4);
					report.setAttribute("colForm", colForm);
					report.setAttribute("firstWare", k * DBLANK_WARES);
					report.setAttribute("cancelOrCorrectCode", cancelOrCorrectCode);
					report.apply(DBLANK_XML);

					additionReports = new ArrayList<String>();

					for (Report r : report.getReports(0)) {
						if (r.getColumns() > 1) {
							r.formColumns();
						}
						if (report.getBackPage().getSize() + r.getSize() < report.getPageHeight()) {
							report.formBack(r);
						} else {
							addition.addReport(r);
							additionReports.add(r.getName());
						}
					}
					for (int nline = 0; nline < DBLANK_WARES; nline++) {
						// Reports are looked up by one-based position in the whole ware list. For
						// k=1 that is indices 6-10, which are wares 5-9.
						for (Report r : report.getReports(nline + k * DBLANK_WARES + 1)) {
							if (r.getColumns() > 1) {
								r.formColumns();
							}
							if (report.getBackPage().getSize() + r.getSize() < report.getPageHeight()) {
								report.formBack(r);
							} else {
								addition.addReport(r);
								additionReports.add(r.getName());
							}
						}
					}
					
					if (additionReports.size() > 0) {
						report.applyBackReports(DBLANK_XML, additionReports);
					}
					
					report.append(writer);
					writer.println(new StringBuilder("$$$$$$$$$$dblank").append(i + 1).append(",").append(k + 1).toString());
					if (report.getBackPage().getSize() > 0) {
						report.getBackPage().append(writer);
						writer.println(new StringBuilder("$$$$$$$$$$turn").append(i + 1).append(",").append(k + 1).toString());
					}
				}
				
				// Page height and width come from this copy's main blank.
				addition.formHeaderAndFooter(pageHeight, pageWidth, "ЭСД", number, filler);
				for (Page p : addition.getPages()) {
					p.append(writer);
					// Addition pages continue the blank numbering: with 3 blanks, the first
					// addition page is marked 4.
					writer.println(new StringBuilder("$$$$$$$$$$addition").append(i + 1).append(",").append(++n).toString());
				}
				
			}
			if (!empty) {
				writer.println("$$$$$$$$$$empty");
			}
			empty = !empty;
			// second pass prints the empty blanks, then stop
			if (!empty) {
				break;
			}
		}
		// Closing flushes the encoder buffer into out. Reading the bytes before this could miss
		// the end of the document.
		writer.close();

		return out.toByteArray();
	}
	
	/**
	 * Заполняем коды КС
     */
	private void addCorrectCode(Report report, Instance instance, int from, int length) {
		// Slots are numbered 1 to length relative to this blank, not by position in the list.
		// Wares before from are skipped with the iterator, so a from past the end sets nothing.
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
		Iterator<Instance> iterator;
		int i = 1, k = 0;
		
		iterator = wares.iterator();
		for (int j = 0; j < from && iterator.hasNext(); j++) {
			iterator.next();
		}
		
		while (iterator.hasNext() && k < length) {
			Instance ware = iterator.next();
			
			// CorrectionKind is read from the whole instance. Each slot is therefore either filled
			// from its ware's correctionBase.code or cleared to "".
			if (Util.isEquals(instance, "CorrectionKind", "КС")) {
				report.setAttribute(new StringBuilder("correctionBaseCode").append(i).toString(),
						Util.get(ware, "correctionBase.code"));	
			} else {
				report.setAttribute(new StringBuilder("correctionBaseCode").append(i).toString(), "");
			}
			
			i++;
			k++;
		}
	}

	/**
	 * Ceiling of size divided by five: 10 wares give "2", 11 give "3", an empty collection gives
	 * "0", and null gives "1".
	 */
	public String getCount(Collection<Instance> col) {
		if (col != null) {
			if (col.size() % 5 == 0) {
				return new StringBuilder(String.valueOf(col.size() / 5)).toString();
			}
			return new StringBuilder(String.valueOf(col.size() / 5 + 1)).toString();
		}
		return "" + 1;
	}

	protected void setDescriptionBlocks(Report report, Instance instance, int from, int length
			) {
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
		Iterator<Instance> iterator;
		int i = 1, k = 0;
		String s = "";
		String block1 = "", block2 = "", block3 = "", block4 = "";
		
		iterator = wares.iterator();
		for (int j = 0; j < from && iterator.hasNext(); j++) {
			iterator.next();
		}
		
		while (iterator.hasNext() && k < length) {
			// Reset per ware so a short or missing description never keeps text from the previous
			// slot.
			block1 = "";
			block2 = "";
			block3 = "";
			block4 = "";
			Instance ware = iterator.next();
			s = (String) Util.get(ware, "description");
			
			if (s != null && s.length() > 0) {

				// Cascading split with the rest in block4. E.g. 400 characters give a block1 of
				// 354 and a block2 of 46, leaving block3 and block4 empty.
				if (s.length() <= BLOCK1_H * BLOCK1_W) {
					block1 = s;
				} else {
					block1 = s.substring(0, BLOCK1_H * BLOCK1_W);
					if (s.length() <= (BLOCK1_H * BLOCK1_W + BLOCK2_H * BLOCK2_W)) {
						block2 = s.substring(BLOCK1_H * BLOCK1_W);
					} else {
						block2 = s.substring(BLOCK1_H * BLOCK1_W, BLOCK1_H * BLOCK1_W + BLOCK2_H * BLOCK2_W);
						if (s.length() <= (BLOCK1_H * BLOCK1_W + BLOCK2_H * BLOCK2_W + BLOCK3_H * BLOCK3_W)) {
							block3 = s.substring(BLOCK1_H * BLOCK1_W + BLOCK2_H * BLOCK2_W);
						} else {
							block3 = s.substring(BLOCK1_H * BLOCK1_W + BLOCK2_H * BLOCK2_W, BLOCK1_H * BLOCK1_W
									+ BLOCK2_H * BLOCK2_W + BLOCK3_H * BLOCK3_W);
							block4 = s
									.substring(BLOCK1_H * BLOCK1_W + BLOCK2_H * BLOCK2_W + BLOCK3_H * BLOCK3_W);

						}
					}
				}
			}
			
			report.setAttribute(new StringBuilder("descr1_").append(i).toString(), block1);
			report.setAttribute(new StringBuilder("descr2_").append(i).toString(), block2);
			report.setAttribute(new StringBuilder("descr3_").append(i).toString(), block3);
			report.setAttribute(new StringBuilder("descr4_").append(i).toString(), block4);
			
			i++;
			k++;
		}
	}


	protected void addDocs(Report report, Instance instance, int from, int length) {
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
		Iterator<Instance> iterator;
		int i = 1, k = 0;
		
		iterator = wares.iterator();
		for (int j = 0; j < from && iterator.hasNext(); j++) {
			iterator.next();
		}
		
		// Same skip-then-window walk as addCorrectCode. additionalCode_i is set from each ware's
		// additionalCode.code_tnved_4.
		while (iterator.hasNext() && k < length) {
			Instance ware = iterator.next();
			report.setAttribute(new StringBuilder("additionalCode_").append(i).toString(), Util.get(ware, "additionalCode.code_tnved_4"));
			Collection<Instance> docs = (Collection<Instance>) Util.get(ware, "DTPresentedDocument");
			// With a null document list, neither docsResult nor docsBackPrintAllow is set for the
			// slot. More than 17 documents give the "СМ. ОБОРОТ" text and "true"; otherwise "" and
			// "false".
			if (docs != null) {
				if (docs.size() > DOCS_COUNT) {
					report.setAttribute(new StringBuilder("docsResult").append(i).toString(), "СМ. ОБОРОТ");
					report.setAttribute(new StringBuilder("docsBackPrintAllow").append(i).toString(), "true");
				} else {
					report.setAttribute(new StringBuilder("docsResult").append(i).toString(), "");
					report.setAttribute(new StringBuilder("docsBackPrintAllow").append(i).toString(), "false");
				}
			}
			
			i++;
			k++;
		}
	}
}
