package com.torvaren.customs.activity.kdt;

import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;
import com.torvaren.ujs.report.Addition;
import com.torvaren.ujs.report.Page;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.attribute.ValueAttribute;

/**
 * Its only instance state is the StringBuilder field and the template paths; each build call keeps
 * its report, addition and writer in locals and passes the current Report to every box helper.
 */
public class KDTBuilder {

	/**
	 * Template pairs: the TXT paths go to ReportBuilder.createReport to start a blank, and the XML
	 * paths go to report.apply and applyBackReports. MBLANK is the main blank and DBLANK the
	 * continuation blank.
	 */
	private String MBLANK_TXT = "report/kdt/MBLANK.TXT";
	private String MBLANK_XML = "report/kdt/MBLANK.XML";
	private String DBLANK_TXT = "report/kdt/DBLANK.TXT";
	private String DBLANK_XML = "report/kdt/DBLANK.XML";
	static String[] PAGE_TITLES = new String[] { "ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ",
			"ЭКЗЕМПЛЯР ДЛЯ ДЕКЛАРАНТА", "ЭКЗЕМПЛЯР ДЛЯ ДЕКЛАРАНТА",
			"ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ" };
	/**
	 * Front-side box limits, WIDTH in characters per row and HEIGHT in rows. For example, box 2
	 * holds 39 × 6 = 234 characters before addSubjectInfo moves text to the reverse.
	 */
	static int G02_WIDTH = 39;
	static int G02_HEIGHT = 6;
	static int G08_WIDTH = 39;
	static int G08_HEIGHT = 6;
	static int G09_WIDTH = 47;
	static int G09_HEIGHT = 6;
	static int G14_WIDTH = 39;
	static int G14_HEIGHT = 6;
	/**
	 * A single preceding document prints on the front of box 31 only when its text is at most 43
	 * characters.
	 */
	static int G40_WIDTH = 43;
	/**
	 * Box 44 document text is padded to rows of 44 characters on the front, at most 5 rows per
	 * ware as counted by defineCountDoc, and to rows of 91 characters on the reverse.
	 */
	static int G44_WIDTH = 44;
	static int G44_HEIGHT = 5;
	static int G44_WIDTH_BACK = 91;
	/**
	 * Boxes 30 and 48 keep a single-record value on the front only when it is shorter than WIDTH ×
	 * HEIGHT, that is 56 and 96 characters.
	 */
	static int G30_WIDTH = 28;
	static int G30_HEIGHT = 2;
	static int G48_WIDTH = 32;
	static int G48_HEIGHT = 3;
	/**
	 * Box 54 is laid out as three 53-character rows when each part fits. The 91-character width is
	 * used for the wrapped rows of the addG54_DT text.
	 */
	static int G54_WIDTH = 53;
	static int G54_DT_WIDTH = 91;
	static int GB_HEIGHT = 4;
	static int GB_WIDTH_BACK = 91;

	/**
	 * Wares per blank: the main blank shows one ware and each continuation blank three, which is
	 * why getCount and the offsets in build step by three after the first ware.
	 */
	static short MBLANK_WARES = 1;
	static short DBLANK_WARES = 3;

	/**
	 * The front column widths of box B plus five separators total 55 (4+10+10+9+15+2+5). A row
	 * built by getGBresult therefore has exactly this length unless a value is wider than its
	 * column.
	 */
	static int GB_FRONT_WIDTH = 55;
	static short GB_FRONT_COL1_WIDTH = 4;
	static short GB_FRONT_COL2_WIDTH = 10;
	static short GB_FRONT_COL3_WIDTH = 10;
	static short GB_FRONT_COL4_WIDTH = 9;
	static short GB_FRONT_COL5_WIDTH = 15;
	static short GB_FRONT_COL6_WIDTH = 2;

	/**
	 * Reverse column widths of box B. With five separators a row is 5+13+13+12+39+4+5 = 91
	 * characters.
	 */
	static short GB_BACK_COL1_WIDTH = 5;
	static short GB_BACK_COL2_WIDTH = 13;
	static short GB_BACK_COL3_WIDTH = 13;
	static short GB_BACK_COL4_WIDTH = 12;
	static short GB_BACK_COL5_WIDTH = 39;
	static short GB_BACK_COL6_WIDTH = 4;

	private StringBuilder sb = new StringBuilder();

	/**
	 * Empties the builder in place instead of allocating a new one.
	 */
	public void resetSb() {
		sb.delete(0, sb.length());
	}

	/**
	 * Reads the form from the session object "_form", so one must be stored there first. The wares
	 * collection must not be null because its size is read at once. Blanks, reverses and additions
	 * are written in page order for every copy, first filled, then empty.
	 */
	@SuppressWarnings("unchecked")
	public byte[] build(Context ctx) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes with the Cp1251 encoding, so each Cyrillic label becomes one byte per character.
		// The writer is closed only just before returning, which flushes everything into out.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));
		Form form = (Form) ctx.getSessionObject("_form");
		Instance instance = form.getInstance();

		Collection<Instance> wares = ((Collection<Instance>) Util.get(instance,
				"wares"));
		// Read once and reused as waresSize on every blank of every copy and both passes.
		Integer waresCount = wares.size();
		Collection<Instance> guarantees = ((Collection<Instance>) Util.get(
				instance, "DTGuarantee"));
		// Number of blanks per copy as a string, e.g. "3" for five wares, passed to every blank as
		// colForm.
		String colForm = getCount(wares);
		// The registration number and the filler surname default to "" and are used only for the
		// addition page header.
		String number = Util.get(instance, "regNumA") == null ? ""
				: (String) Util.get(instance, "regNumA");
		String filler = Util.get(instance, "filler.surname") == null ? ""
				: (String) Util.get(instance, "filler.surname");
		// Payments print unless printPayments holds "0"; an empty or missing field counts as
		// printing.
		boolean printPayments = Util.isEmptyOrNull(instance, "printPayments")
				|| !"0".equals(Util.get(instance, "printPayments"));
		Report report = null;
		// Pass switch: false for the filled pass, true for the empty pass; the end of the while
		// loop flips it.
		boolean empty = false;
		// The titles for this call come from the type's "copy" annotation. One full set of pages is
		// printed per title, and its length is the copy count.
		String[] PAGE_TITLES = instance.getType().getAnnotation("copy");
		// Overwritten by each main blank and later used to size the addition pages of that copy.
		Integer pageHeight = 0;
		Integer pageWidth = 0;
		// первый проход - заполненные бланки, второй - пустые
		while (true) {
			// One iteration per copy title; i + 1 is the copy number in every marker line and
			// copyNumber attribute.
			for (int i = 0; i < PAGE_TITLES.length; ++i) {
				// A new Addition per copy collects the overflow blocks of the main blank and of
				// every continuation blank of that copy.
				Addition addition = new Addition();
				// A fresh main-blank report for each copy; the empty flag is passed through
				// unchanged.
				report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);
				pageHeight = report.getPageHeight();
				pageWidth = report.getPageWidth();
				// Each of the four subject boxes uses its own width and height limit from the
				// constants above.
				addSubjectInfo(report, instance, "sender", G02_WIDTH,
						G02_HEIGHT);
				addSubjectInfo(report, instance, "recipient", G08_WIDTH,
						G08_HEIGHT);
				addSubjectInfo(report, instance, "payer", G09_WIDTH, G09_HEIGHT);
				addSubjectInfo(report, instance, "declarant", G14_WIDTH,
						G14_HEIGHT);
				addG18(report, instance);
				addG20(report, instance);
				addG21(report, instance);
				addG28(report, instance);
				addG29(report, instance);
				addG30(report, instance);
				// Start 0 and length 1 limit the ware-window helpers to the first ware, the only
				// ware on the main blank.
				addG47(report, instance, 0, 1);
				addG48(report, instance);
				addGB(report, instance);
				addGBSum(report, instance);
				addG41(report, instance, 0, 1);
				addG44(report, instance, 0, 1);
				addG45a(report, instance, 0, 1);
				addG31(report, instance, 0, 1);
				addG39(report, instance, 0, 1);
				addG54(report, instance, 0, 1);
				addG54_DT(report, instance);

				// добавляем ДА
				String DATransportMethod = Format.c(Util.get(instance,
						"DATransportMethod"));
				// Codes "1" to "4" map to fixed pipeline and power-line labels. Any other non-null
				// code leaves daTrMethod empty, while pringDATrMethod is still "true".
				if (DATransportMethod != null) {
					report.setAttribute("pringDATrMethod", "true");
					report.setAttribute("daTrMethod", "");

					if (DATransportMethod.equals("1"))
						report.setAttribute("daTrMethod", "газопровод");
					if (DATransportMethod.equals("2"))
						report.setAttribute("daTrMethod", "нефтепровод");
					if (DATransportMethod.equals("3"))
						report.setAttribute("daTrMethod",
								"нефтепродуктопровод");
					if (DATransportMethod.equals("4"))
						report.setAttribute("daTrMethod",
								"линия электропередачи");

				}

				// проверяем есть ли гарантии

				if (guarantees != null && guarantees.size() > 1) {
					// Set only for more than one guarantee; zero, one or a missing collection sets
					// the flag to "false".
					report.setAttribute("moreThen1Guarantee", "true");
					report.setAttribute("moreThen1GuaranteeText", "СМ.ОБОРОТ");
				} else {
					report.setAttribute("moreThen1Guarantee", "false");
				}
				report.setAttribute("aFalse", "false");

				if (printPayments) {
					report.setAttribute("printPayments", "true");
				} else {
					report.setAttribute("printPayments", "false");
				}

				// Подготавливаем данные для печати Ф и Для
				String nameOrg = (String) Util.get(instance, "sender.name");
				String nameFio = (String) Util.get(instance, "senderIdCard.FIO");
				// These calls run after addSubjectInfo and set separate <type>Name* attributes.
				// For each subject, the organisation name takes precedence over the personal name.
				subjectNamePrint(report, nameOrg, nameFio, G02_WIDTH, "sender");

				nameOrg = (String) Util.get(instance, "recipient.name");
				nameFio = (String) Util.get(instance, "recipientIdCard.FIO");
				subjectNamePrint(report, nameOrg, nameFio, G08_WIDTH,
						"recipient");

				nameOrg = (String) Util.get(instance, "declarant.name");
				nameFio = (String) Util.get(instance, "declarantIdCard.FIO");
				subjectNamePrint(report, nameOrg, nameFio, G14_WIDTH,
						"declarant");

				nameOrg = (String) Util.get(instance, "payer.name");
				nameFio = (String) Util.get(instance, "payerIdCard.FIO");
				subjectNamePrint(report, nameOrg, nameFio, G09_WIDTH, "payer");

				// добавляем ТоТ на границе
				String BorderTransportMethod = Format.c(Util.get(instance,
						"BorderTransportMethod"));
				// Same code mapping as the DA transport method above, but no print flag is set.
				if (BorderTransportMethod != null) {
					report.setAttribute("borderTrMethod", "");

					if (BorderTransportMethod.equals("1"))
						report.setAttribute("borderTrMethod", "газопровод");
					if (BorderTransportMethod.equals("2"))
						report.setAttribute("borderTrMethod", "нефтепровод");
					if (BorderTransportMethod.equals("3"))
						report.setAttribute("borderTrMethod",
								"нефтепродуктопровод");
					if (BorderTransportMethod.equals("4"))
						report.setAttribute("borderTrMethod",
								"линия электропередачи");

				}
				// Дополняем общими полями
				report.setAttribute("waresSize", waresCount);
				// The main blank is always blank number 1; continuation blank k is numbered k + 1.
				report.setAttribute("blankNumber", 1);
				report.setAttribute("copyNumber", i + 1);
				report.setAttribute("colForm", colForm);
				report.setAttribute("pageTitle", PAGE_TITLES[i]);
				report.setAttribute("copyCount", PAGE_TITLES.length);
				report.setAttribute("lookTurn", "СМ. ОБОРОТ");
				// Registers the builder itself under these keys. It provides the public methods
				// getCurrencyExchange, getCurrencyExchangeUSD, getCurrencyExchangeEUR, getECargo
				// and getUniqueKey, each taking the instance as an Object.
				report.setAttribute("#${currencyExchange}", this);
				report.setAttribute("#${currencyExchangeUSD}", this);
				report.setAttribute("#${currencyExchangeEUR}", this);
				report.setAttribute("#${eCargo}", this);
				report.setAttribute("#${uniqueKey}", this);
				report.apply(MBLANK_XML);

				// Holds the names of blocks sent to the addition; applyBackReports is called with
				// them only when at least one was moved.
				List<String> additionReports = new ArrayList<String>();
				// Records groups already placed. Every member report of a group is visited in the
				// loop, but the group as a whole is placed only once.
				List<String> areFormed = new ArrayList<String>();
				// Places report lists 0 through MBLANK_WARES, that is lists 0 and 1 of the main
				// blank.
				for (int k = 0; k <= MBLANK_WARES; ++k) {
					for (Report r : report.getReports(k)) {
						// Multi-column reports are laid out before their size is compared with the
						// free space.
						if (r.getColumns() > 1) {
							r.formColumns();
						}
						if (!"".equals(r.getGroup())) {
							if (areFormed.contains(r.getGroup())) {
								continue;
							}
							// A group goes to the reverse only if all its reports fit with one
							// spare row. For example, with page height 60 and 50 rows already on
							// the reverse, a group of 9 gives 50 + 9 + 1 = 60, which is not below
							// 60, so the whole group goes to the addition.
							if (report.getBackPage().getSize()
									+ report.getGroupSize(r.getGroup()) + 1 < report
									.getPageHeight()) {
								for (Report r1 : report.getGroupReports(r
										.getGroup())) {
									report.formBack(r1);
								}
							} else {
								// A group that does not fit is never split: every member goes to
								// the addition.
								for (Report r1 : report.getGroupReports(r
										.getGroup())) {
									addition.addReport(r1);
									additionReports.add(r1.getName());
								}
							}
							areFormed.add(r.getGroup());
						} else if (report.getBackPage().getSize()
								+ r.getSize() + 1 < report.getPageHeight()) {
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
				// Writes the front page, then the marker "mblank<copy>,1", then the reverse and
				// its "turn" marker, but the reverse only when it has content.
				report.append(writer);
				writer.println("$$$$$$$$$$mblank" + (i + 1) + "," + 1);
				if (report.getBackPage().getSize() > 0) {
					report.getBackPage().append(writer);
					writer.println("$$$$$$$$$$turn" + (i + 1) + "," + 1);
				}
				// n is the blank count for this copy; after the continuation loop it becomes the
				// running page number of the addition pages.
				int n = Integer.valueOf(getCount(wares));
				// Continuation blank k covers the wares at zero-based offsets (k-1)*3+1 to
				// (k-1)*3+3. With five wares n = 3, so k = 1 takes wares 2–4 and k = 2 takes ware
				// 5.
				for (int k = 1; k < n; ++k) {
					report = ReportBuilder
							.createReport(DBLANK_TXT, instance, empty);
					// Each helper stops at the end of the wares, so the last blank sets attributes
					// only for the slots that have a ware.
					addG44(report, instance, (k - 1) * 3 + 1, 3);
					addG31(report, instance, (k - 1) * 3 + 1, 3);
					addG41(report, instance, (k - 1) * 3 + 1, 3);
					addG47(report, instance, (k - 1) * 3 + 1, 3);
					addG39(report, instance, (k - 1) * 3 + 1, 3);
					
					
					report.setAttribute("aFalse", "false");
					if (printPayments) {
						report.setAttribute("printPayments", "true");
					} else {
						report.setAttribute("printPayments", "false");
					}
					report.setAttribute("waresSize", waresCount);
					report.setAttribute("copyNumber", i + 1);
					// blankNumber k + 1 matches the second number in this blank's "dblank" marker.
					report.setAttribute("blankNumber", Integer.valueOf(k) + 1);
					// Zero-based offsets of this blank's three wares; firstWare repeats the first
					// offset.
					report.setAttribute("ware1start", (k - 1) * 3 + 1);
					report.setAttribute("ware2start", (k - 1) * 3 + 2);
					report.setAttribute("ware3start", (k - 1) * 3 + 3);

					report.setAttribute("colForm", colForm);
					report.setAttribute("firstWare", (k - 1) * 3 + 1);
					report.setAttribute("copyCount", PAGE_TITLES.length);
					report.setAttribute("lookTurn", "СМ. ОБОРОТ");

					report.apply(DBLANK_XML);
					additionReports = new ArrayList<String>();

					// List 0 of a continuation blank is placed report by report; groups are
					// handled only in the ware lists below.
					for (Report r : report.getReports(0)) {
						if (r.getColumns() > 1) {
							r.formColumns();
						}
						if (report.getBackPage().getSize() + r.getSize() + 1 < report
								.getPageHeight()) {
							report.formBack(r);
						} else {
							addition.addReport(r);
							additionReports.add(r.getName());
						}
					}
					// Groups are tracked per continuation blank, so a group name already placed on
					// an earlier blank is placed again here.
					areFormed = new ArrayList<String>();
					for (int j = 1; j <= DBLANK_WARES; ++j) {
						// Looks up the ware lists at (k-1)*3+2 to (k-1)*3+4, one above the
						// zero-based ware offsets; for k = 1 these are lists 2, 3 and 4.
						for (Report r : report.getReports(j + (k - 1) * 3 + 1)) {
							if (r.getColumns() > 1) {
								r.formColumns();
							}
							if (!"".equals(r.getGroup())) {
								if (areFormed.contains(r.getGroup())) {
									continue;
								}
								if (report.getBackPage().getSize()
										+ report.getGroupSize(r.getGroup())
										+ 1 < report.getPageHeight()) {
									for (Report r1 : report.getGroupReports(r
											.getGroup())) {
										report.formBack(r1);
									}
								} else {
									for (Report r1 : report.getGroupReports(r
											.getGroup())) {
										addition.addReport(r1);
										additionReports.add(r1.getName());
									}
								}
								areFormed.add(r.getGroup());
							} else if (report.getBackPage().getSize()
									+ r.getSize() + 1 < report.getPageHeight()) {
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
					// The marker carries the copy number and the blank number k + 1.
					writer.println("$$$$$$$$$$dblank" + (i + 1) + "," + (k + 1));
					if (report.getBackPage().getSize() > 0) {
						report.getBackPage().append(writer);
						writer.println("$$$$$$$$$$turn" + (i + 1) + "," + (k + 1));
					}
				}
				// Header and footer use the main blank's page size, the fixed label "ДТ", the
				// registration number and the filler surname.
				addition.formHeaderAndFooter(pageHeight, pageWidth, "ДТ", number,
						filler);
				for (Page p : addition.getPages()) {
					p.append(writer);
					// Addition pages continue the blank numbering: with three blanks the first
					// addition page is marked 4.
					writer.println("$$$$$$$$$$addition" + (i + 1) + "," + (++n));
				}
			}
			// The "empty" marker is written once, between the filled pass and the empty pass.
			if (!empty) {
				writer.println("$$$$$$$$$$empty");
			}
			// After the first pass, empty becomes true and the loop runs again. After the second
			// it is false once more, so the writer is closed and the bytes are returned.
			empty = !empty;
			if (!empty) {
				writer.close();
				return out.toByteArray();
			}
		}
	}

	/**
	 * Box 45a takes its correction codes from the first ware when there is one, and otherwise from
	 * the instance itself.
	 */
	private void addG45a(Report report, Instance instance, int i, int j) {

		// 45а
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance,
				"wares");
		String res = "";
		if (wares == null || wares.size() == 0) {
			res = getG45a(instance);
		} else {
			Instance ware = wares.iterator().next();
			res = getG45a(ware);
		}
		report.setAttribute("g45a_res", res);
	}

	/**
	 * Joins the correction code, its cause and up to six reason codes; every part except the
	 * correction code is prefixed with "/". For example, code "A", cause "B" and reason 2 "C" give
	 * "A/B/C", and the absent reason 1 is simply skipped.
	 */
	private String getG45a(Instance in) {
		String res = "";
		if (Util.get(in, "correction.code") != null)
			res = res.concat(Format.c(Util.get(in, "correction.code")));
		if (Util.get(in, "correctionCause.code") != null)
			res = res.concat("/").concat(
					Format.c(Util.get(in, "correctionCause.code")));
		if (Util.get(in, "correctionReason1.code") != null)
			res = res.concat("/").concat(
					Format.c(Util.get(in, "correctionReason1.code")));
		if (Util.get(in, "correctionReason2.code") != null)
			res = res.concat("/").concat(
					Format.c(Util.get(in, "correctionReason2.code")));
		if (Util.get(in, "correctionReason3.code") != null)
			res = res.concat("/").concat(
					Format.c(Util.get(in, "correctionReason3.code")));
		if (Util.get(in, "correctionReason4.code") != null)
			res = res.concat("/").concat(
					Format.c(Util.get(in, "correctionReason4.code")));
		if (Util.get(in, "correctionReason5.code") != null)
			res = res.concat("/").concat(
					Format.c(Util.get(in, "correctionReason5.code")));
		if (Util.get(in, "correctionReason6.code") != null)
			res = res.concat("/").concat(
					Format.c(Util.get(in, "correctionReason6.code")));
		return res;
	}

	/**
	 * Builds box 54 from the filler fields. length() is called on each Format.c result, so missing
	 * fields are expected to come back as strings, not null.
	 */
	private void addG54(Report report, Instance instance, int i, int j) {
		String surname = Format.c(Util.get(instance, "filler.surname"));
		String name = Format.c(Util.get(instance, "filler.name"));
		String middleName = Format.c(Util.get(instance, "filler.middleName"));
		String number = Format.c(Util.get(instance, "filler.number"));
		String dateOfGrant = Format.c(Util.get(instance, "filler.dateOfGrant"));
		String position = Format.c(Util.get(instance, "filler.position"));
		String res = "";
		// The three-row layout requires the full name with its two joining spaces, the position,
		// and "number date" each to be shorter than 53 characters.
		if (surname.length() + name.length() + middleName.length() + 2 < G54_WIDTH
				&& position.length() < G54_WIDTH
				&& number.length() + dateOfGrant.length() + 1 < G54_WIDTH) {
			// каждая часть помещается в строку, разносим на три строки
			res = surname + " " + name + " " + middleName;
			// Pads the name to 53 and then to 106 characters, so the position starts row 2 and the
			// number starts row 3; a 30-character name gets 23 spaces.
			while (res.length() < G54_WIDTH)
				res += " ";
			res += position;
			while (res.length() < 2 * G54_WIDTH)
				res += " ";
			res += number + " " + dateOfGrant;
		} else {
			// выводим всё подряд
			res = surname + " " + name + " " + middleName + " " + position
					+ " " + number + " " + dateOfGrant;
		}
		report.setAttribute("g54_2Result", res);
	}

	/**
	 * Builds the reverse text for box 54 from up to four numbered blocks, each wrapped into
	 * 91-character rows and concatenated. If every block is empty, g54dt_allow is "false".
	 */
	private void addG54_DT(Report report, Instance instance) {
		String res = "";
		// первая строка - DTfiller
		String[] namez1 = { "DTfillerDTCertificateNumber.licenseNumber",
				"DTfillerDTContractNumber", "DTfillerDTContractDate" };
		res = res.concat(getLineG54dt(instance, namez1, "1. "));
		// вторая строка - DTfiller
		String[] namez2 = { "DTfiller.surname", "DTfiller.name",
				"DTfiller.middleName", "DTfiller.number",
				"DTfiller.dateOfGrant", "DTfiller.position",
				"DTfiller.certificateNumber", "DTfiller.prDocNumber",
				"DTfiller.prDocDate", "DTfiller.prDocDateOff" };
		res = res.concat(getLineG54dt(instance, namez2, "2. "));
		// третья - контакты для связи
		Collection<Instance> phones = (Collection<Instance>) Util.get(instance,
				"DTDTContactPhoneList");
		String tmp = "";
		// Each phone with a name gives "name - contact;". The entries are joined by spaces,
		// prefixed with "Контакты: " and wrapped like the numbered blocks; entries without a name
		// are skipped.
		for (Instance phone : phones) {
			if (Util.get(phone, "name") != null) {
				if (!tmp.equals(""))
					tmp = tmp.concat(" ");
				tmp = tmp.concat((String) Util.get(phone, "name")).concat(
						" - " + ((String) Util.get(phone, "contact")) + ";");
			}
		}
		if (!tmp.equals("")) {
			tmp = "Контакты: ".concat(tmp);
			tmp = getLines(tmp, G54_DT_WIDTH);
			res = res.concat(tmp);
		}
		// четвертая строка - сертификат
		String[] namez3 = { "DTfiller.certificateNumber",
				"DTfiller.prDocNumber", "DTfiller.prDocDate",
				"DTfiller.prDocDateOff" };
		res = res.concat(getLineG54dt(instance, namez3, "3. "));
		if ("".equals(res)) {
			report.setAttribute("g54dt_allow", "false");
		} else {
			// When there is text, a one-element list holding a new KDTWare instance is set as
			// setFake, together with the text and a start index of 0.
			List<Instance> listTmp = new LinkedList<Instance>();
			Type typeWare = TypeFactory.newInstance().getType("KDTWare");
			Instance in = typeWare.newInstance();
			listTmp.add(in);
			report.setAttribute("g54dt_allow", "true");
			report.setAttribute("g54dt_result", res);
			report.setAttribute("g54dt_start", 0);
			report.setAttribute("setFake", listTmp);
		}
	}

	/**
	 * Joins the non-empty values with single spaces. The number prefix is added and the line
	 * wrapped only if something remains, so an all-empty list yields "" with no number.
	 */
	private String getLineG54dt(Instance in, String[] namez, String num) {

		String res = "";
		for (String name : namez) {
			String tmp = Format.c(Util.get(in, name));
			if (tmp != null && !"".equals(tmp)) {
				if (!"".equals(res))
					res = res.concat(" ");
				res = res.concat(tmp);
			}
		}
		if (!"".equals(res)) {
			res = num.concat(res);
			res = getLines(res, G54_DT_WIDTH);
		}
		return res;
	}

	/**
	 * Wraps s into rows of exactly width characters, breaking at the last space within the first
	 * width characters, or cutting at width when there is none. For example, width 10 and "aaaa
	 * bbbb cccc" break at index 9, giving "aaaa bbbb " and then " cccc" padded to 10, 20
	 * characters in all.
	 */
	private String getLines(String s, int width) {
		String res = "";
		while (s.length() > width) {
			String line;
			int k = s.substring(0, width).lastIndexOf(" ");
			if (k == -1) {
				// пробелов нет
				k = width;
			}
			line = fillChar(s.substring(0, k), width, ' ');
			// The space at the break stays at the start of the next row.
			s = s.substring(k);
			res = res.concat(line);
		}
		// The remainder, at most width characters long, becomes the last row; an empty s gives one
		// row of spaces.
		res = res.concat(fillChar(s, width, ' '));
		return res;
	}

	/**
	 * Prepares box 47 for each ware in the window. Hidden payments are removed from the ware's
	 * payments collection, and g47allow<slot> becomes "true" when more than three remain. rate2 is
	 * set to "x" when any of numberMonths, numberDays or numberStages is filled, otherwise to
	 * null.
	 */
	private void addG47(Report report, Instance instance, int start, int length) {
		// Проверяем платежи на hidden
		int i = 1;
		int k = 0;
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance,
				"wares");
		if (wares != null) {
			Iterator<Instance> iterator = wares.iterator();
			for (int j = 0; j < start; j++) {
				iterator.next();
			}
			while (iterator.hasNext()) {
				// k counts the wares handled: 1 on the main blank and up to 3 on a continuation
				// blank.
				if (k >= length)
					break;
				Instance ware = iterator.next();
				Collection<Instance> documents = (Collection<Instance>) Util
						.get(ware, "payments");
				// Removes through Iterator.remove so that deleting during iteration does not throw
				// ConcurrentModificationException.
				for (Iterator<Instance> it = documents.iterator(); it.hasNext();) {
					Instance payment = it.next();
					if (Boolean.TRUE.equals(Util.get(payment, "isHidden"))) {
						it.remove();
					}
				}

				{
					int n = documents.size();
					if (n > 3) {
						report.setAttribute("g47allow" + i, "true");
					} else {
						report.setAttribute("g47allow" + i, "false");
					}
					for (Instance payment : documents) {
						if (Util.isEmptyOrNull(payment, "numberMonths")
								&& Util.isEmptyOrNull(payment, "numberDays")
								&& Util.isEmptyOrNull(payment, "numberStages")) {
							Util.set(payment, null, "rate2");
						} else {
							Util.set(payment, "x", "rate2");
						}
					}
				}
				i++;
				k++;
			}
		}
	}

	/**
	 * Builds box 41 as "amount/short/code" for each ware in the window, and sets
	 * g41AllowBack<slot> when the text is longer than 20 characters.
	 */
	@SuppressWarnings("unchecked")
	private void addG41(Report report, Instance instance, int start, int length) {
		int i = 1;
		int k = 0;
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance,
				"wares");
		if (wares != null) {
			Iterator<Instance> iterator = wares.iterator();
			for (int j = 0; j < start; j++) {
				iterator.next();
			}
			while (iterator.hasNext()) {
				if (k >= length)
					break;
				String s = "";
				Instance ware = iterator.next();
				String tmp = "";

				// The English locale uses "." as the decimal separator; the grouping commas are
				// stripped below, so 1234.5 formats as "1,234.50" and becomes "1234.50".
				NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
				nf.setMinimumFractionDigits(2);
				nf.setMaximumFractionDigits(6);

				// unitAmount must parse as a double when present. "1234.50/abc/123" is 15
				// characters, so it stays on the front.
				tmp = Format.c(Util.get(ware, "unitAmount"));
				if (!tmp.equals(""))
					s = s.concat(nf.format(Double.valueOf(tmp)).replaceAll(",",
							""));

				tmp = Format.c(Util.get(ware, "unitAdd.short"));
				if (!tmp.equals(""))
					s = s.concat("/").concat(tmp);

				tmp = Format.c(Util.get(ware, "unitAdd.code"));
				if (!tmp.equals(""))
					s = s.concat("/").concat(tmp);

				report.setAttribute("g41BackText_" + i, s);
				if (s.length() > 20) {
					report.setAttribute("g41AllowBack_" + i, "true");
					report.setAttribute("g41AllowBackText_" + i, "СМ. ОБОРОТ");
				} else {
					report.setAttribute("g41AllowBack_" + i, "false");
				}
				i++;
				k++;
			}
		}
	}

	/**
	 * Sets "processingDocNumber processingDocDate" for slot i + 1, where i is addG44's zero-based
	 * slot. The text is shown only when the ware has rate-output records.
	 */
	private void checkRateOutput(Report report, Instance ware, int i) {
		String pDocNumgerAndItsDate = Format.c(Util.get(ware, "processingDocNumber"));
		pDocNumgerAndItsDate = pDocNumgerAndItsDate.concat(" ")
				.concat(Format.c(Util.get(ware, "processingDocDate")));
		report.setAttribute(
				"ProcessingDocNumgerAndItsDate" + (i + 1),
				pDocNumgerAndItsDate);
		Collection<Instance> rates = (Collection<Instance>) Util.get(
				ware, "DTRateOutputWare");
		if (rates != null && rates.size() > 0) {
			report.setAttribute("ProcessingDocNumgerAndItsDateAllow" + (i + 1),
					"true");
		} else {
			report.setAttribute("ProcessingDocNumgerAndItsDateAllow" + (i + 1),
					"false");
		}
	}

	/**
	 * Follows the same pattern for the quantity and the unit's short name, shown only when
	 * processing ware descriptions exist.
	 */
	private void checkProcessingWareDescr(Report report, Instance ware, int i) {
		String pProcessingWareQuantity = Format.c(Util.get(ware, "processingWareQuantity"));
		pProcessingWareQuantity = pProcessingWareQuantity.concat(" ")
				.concat(Format.c(Util.get(ware, "MeasureUnitQualifierCode.short")));
		report.setAttribute(
				"ProcessingWareQuantity" + (i + 1),
				pProcessingWareQuantity);
		Collection<Instance> descriptions = (Collection<Instance>) Util
				.get(ware, "DTProcessingWareDescription");
		if (descriptions != null && descriptions.size() > 0) {
			report.setAttribute("ProcessingWareQuantityAllow" + (i + 1),
					"true");
		} else {
			report.setAttribute("ProcessingWareQuantityAllow" + (i + 1),
					"false");
		}
	}

	/**
	 * Fills box 44 for each ware in the window, with slots numbered i + 1 from 1. It decides how
	 * many presented documents fit on the front and writes their text padded to 44-character rows.
	 * The remaining documents, padded to 91-character rows, go into the ValueBack attribute.
	 */
	private void addG44(Report report, Instance instance, int start, int length) {
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance,
				"wares");
		if (wares != null) {
			Iterator<Instance> iterator = wares.iterator();
			for (int i = 0; i < start; i++) {
				iterator.next();
			}
			for (int i = 0; i < length; i++) {
				if (!iterator.hasNext())
					break;
				Instance ware = iterator.next();
				// Must run first: it writes processingInfoTemp and the temporaryImportDateCode
				// fields that the document text below reads.
				fillProcessingInfoTemp(ware);

				// проверяем в рейтах и добавляем в нужный гр 44
				checkRateOutput(report, ware, i);

				// проверяем в описании обрабатываемых товаров и добавляем в
				// нужный гр 44
				checkProcessingWareDescr(report, ware, i);

				Collection<Instance> documents = (Collection<Instance>) Util
						.get(ware, "DTPresentedDocument");
				StringBuffer result = new StringBuffer();
				String backResult = "";
				if (documents != null) {
					int count = -1;
					int p = 0;
					// count is how many documents fit into 5 front rows; for example, row sizes 2,
					// 2, 2 give count 2.
					count = defineCountDoc(ware, documents);
					// The allow flag is "true" exactly when at least one document is left over for
					// the reverse.
					if (documents.size() > count) {
						report.setAttribute("g44" + (i + 1) + "allow", "true");
					} else
						report.setAttribute("g44" + (i + 1) + "allow", "false");

					for (Instance document : documents) {

						String tmp = Format.c(Util.get(document, "PrDocumentModeCode.code"));

						if (Util.get(document, "providingIndicationMark") != null)
							tmp = tmp.concat(
									"/").concat(Format.c(Util.get(document, "providingIndicationMark")));
						if (Util.get(document, "presentingLackingDate") != null)
							tmp = tmp.concat(" ОБЯЗУЮСЬ ПРЕДСТАВИТЬ ДО ").concat(
									Format.c(Util.get(document, "presentingLackingDate")));
						if (Util.get(document, "temporaryImportDateCode10013") != null)
							tmp = tmp.concat(" ").concat(
									Format.c(Util.get(document, "temporaryImportDateCode10013")));
						if (Util.get(document, "processingInfoTemp") != null)
							tmp = tmp.concat(" ").concat(
									Format.c(Util.get(document, "processingInfoTemp")));
						if (Util.get(document, "prDocumentName") != null)
							tmp = tmp.concat(" ").concat(
									Format.c(Util.get(document, "prDocumentName")));
						// The document number is appended with its leading space even when it is
						// absent.
						tmp = tmp.concat(" ").concat(
								Format.c(Util.get(document, "prDocumentNumber")));
						if (Util.get(document, "appNumber") != null)
							tmp = tmp.concat("/").concat(
									Format.c(Util.get(document, "appNumber")));
						if (Util.get(document, "goodsNumericLic") != null)
							tmp = tmp.concat("/").concat(
									Format.c(Util.get(document, "goodsNumericLic")));
						if (Util.get(document, "prDocumentDate") != null)
							tmp = tmp.concat(" ОТ ").concat(
									Format.c(Util.get(document, "prDocumentDate")));

						if (Util.get(document, "specialSimplifiedCode.code") != null)
							tmp = tmp.concat("/").concat(
									Format.c(Util.get(document, "specialSimplifiedCode.code")));
						if (Util.get(document, "prDocumentDateOn") != null)
							tmp = tmp.concat(" С ").concat(
									Format.c(Util.get(document, "prDocumentDateOn")));
						if (Util.get(document, "prDocumentDateOff") != null)
							tmp = tmp.concat(" ПО ").concat(
									Format.c(Util.get(document, "prDocumentDateOff")));
						if (Util.get(document, "countryCode.alpha2") != null)
							tmp = tmp.concat(" ").concat(
									Format.c(Util.get(document, "countryCode.alpha2")));
						if (Util.get(document, "customsPaymentModeCodeType.code") != null)
							tmp = tmp.concat(" ").concat(
									Format.c(Util.get(document, "customsPaymentModeCodeType.code")));
						if (Util.get(document, "temporaryImportDateCodeNot10013") != null)
							tmp = tmp.concat(" ").concat(
									Format.c(Util.get(document, "temporaryImportDateCodeNot10013")));
						if (Util.get(document, "prefCountryCode.alpha2") != null)
							tmp = tmp.concat(" ").concat(
									Format.c(Util.get(document, "prefCountryCode.alpha2")));
						// Preference data prints when any of the three ids is set; the parts are
						// concatenated without separators in the order code, prefDocId1,
						// prefDocId.
						if (Util.get(document, "prefDocId") != null
								|| Util.get(document, "prefDocId1") != null
								|| Util.get(document, "PreferenciiDocID.code") != null)
							tmp = tmp.concat(" ")
									.concat(Format.c(Util.get(document, "PreferenciiDocID.code")))
									.concat(Format.c(Util.get(document, "prefDocId1"))).concat(
											Format.c(Util.get(document, "prefDocId")));
						if (Util.get(document, "processingGoodsCost") != null)
							tmp = tmp.concat(" ").concat(
									Format.c(Util.get(document, "processingGoodsCost")));

						// ИНФОРМАЦИЯ ДЛЯ ПЕРЕНОСА НА ОБОРОТ включая регистрационный
						// номер
						// ЕСЛИ не влезло то переносим

						if (p < count) {
							// выравниваем по ширине графы на лицевой стороне
							if (tmp.length() % G44_WIDTH != 0) {
								// Each front entry starts on a fresh row: a 50-character text gets
								// 44 − 6 = 38 spaces, reaching 88 characters, two full rows.
								int nn = G44_WIDTH - tmp.length() % G44_WIDTH;
								for (int j = 0; j < nn; j++)
									tmp = tmp.concat(" ");
							}
							// The registration number follows after two spaces and is padded again
							// to a row boundary; getDocSize pads the same way, so its row estimate
							// matches.
							if (Util.get(document, "custDocRegNumber") != null) {
								tmp = tmp.concat("  ")
										.concat(Format.c(Util.get(document, "custDocRegNumber")));
								int nn = G44_WIDTH - tmp.length() % G44_WIDTH;
								for (int j = 0; j < nn; j++)
									tmp = tmp.concat(" ");
							}
							result.append(tmp);
						}

						// At the first document that does not fit, the marker is appended to the
						// front text and g44<slot>start is set to size − 1.
						if (p == count) {
							result.append(" СМ. ОБОРОТ");
							report.setAttribute("g44" + (i + 1) + "start",
									documents.size() - 1);
						}
						// This document and every later one go to the reverse; the extra modulo
						// leaves a text whose length is already a multiple of 91 unpadded.
						if (p >= count) {
							int nn = (G44_WIDTH_BACK - tmp.length() % G44_WIDTH_BACK);
							nn = nn % G44_WIDTH_BACK;
							for (int j = 0; j < nn; j++)
								tmp = tmp.concat(" ");
							// ИНФОРМАЦИЯ ДЛЯ ПЕРЕНОСА НА ОБОРОТ включая регистрационный
							// номер
							if (Util.get(document, "custDocRegNumber") != null) {
								tmp = tmp.concat("  ")
										.concat(Format.c(Util.get(document, "custDocRegNumber")));
								nn = G44_WIDTH_BACK - tmp.length() % G44_WIDTH_BACK;
								for (int j = 0; j < nn; j++)
									tmp = tmp.concat(" ");
							}
							backResult = backResult.concat(tmp);

						}
						p++;
					}
				}
				// result holds only the front documents; backResult stays empty when every
				// document fits.
				report.setAttribute("g44" + (i + 1), result.toString());
				report.setAttribute("g44" + (i + 1) + "ValueBack", backResult);

				// 44а
				if (isProcessingG44Enabled(ware)) {
					// Box 44a shows the processing organisation name, or the personal name when no
					// organisation name is set.
					report.setAttribute("g44a" + (i + 1) + "allow", "true");

					String s = (String) Util.get(ware, "processingOrgIdCard.FIO");
					if (Util.get(ware, "processingOrg.name") != null)
						s = (String) Util.get(ware, "processingOrg.name");
					report.setAttribute("g44aOrgOrFIO_" + (i + 1), s);
				} else {
					report.setAttribute("g44a" + (i + 1) + "allow", "false");
				}
			}
		}
	}

	/**
	 * Prepares derived fields on the ware's documents. It clears processingInfoTemp on each
	 * document and writes the import date/code pair into one of two fields depending on the mode
	 * code. The latest-dated document with mode code "10013" then gets a space-separated text of
	 * processing organisation and place details.
	 */
	private void fillProcessingInfoTemp(Instance ware) {
		Collection<Instance> documents = (Collection<Instance>) Util.get(ware,
				"DTPresentedDocument");
		Instance doc10013 = null;
		// A missing prDocumentDate counts as the epoch, so any document dated after the epoch wins
		// over an undated one.
		Date maxDate = new Date(0);
		if (documents != null) {
			for (Instance document : documents) {
				Date docDate = new Date(0);
				if (Util.get(document, "prDocumentDate") != null) {
					docDate = (Date) Util.get(document, "prDocumentDate");
				}
				if ("10013".equals(Util.get(document, "PrDocumentModeCode.code"))) {
					// On equal dates, the later document in iteration order replaces the earlier
					// one.
					if (maxDate.before(docDate) || maxDate.equals(docDate)) {
						maxDate = docDate;
						doc10013 = document;
					}
				}
				Util.set(document, null, "processingInfoTemp");
				// The pair is written as "date/code" when both are non-empty, otherwise as
				// whichever one is present, or "".
				if ("10013".equals(Util.get(document, "PrDocumentModeCode.code"))) {
					String s1 = Format.c(Util.get(document, "temporaryImportDate"));
					String s2 = Format.c(Util.get(document, "temporaryImportCode"));
					if (!"".equals(s1) && !"".equals(s2))
						Util.set(document, new StringBuilder(s1).append("/").append(
								s2).toString(),
								"temporaryImportDateCode10013");
					else
						Util.set(document, new StringBuilder(s1).append(s2)
								.toString(),
								"temporaryImportDateCode10013");
				} else {
					String s1 = Format.c(Util.get(document, "temporaryImportDate"));
					String s2 = Format.c(Util.get(document, "temporaryImportCode"));
					if (!"".equals(s1) && !"".equals(s2))
						Util.set(document, new StringBuilder(s1).append("/").append(
								s2).toString(),
								"temporaryImportDateCodeNot10013");
					else
						Util.set(document, new StringBuilder(s1).append(s2)
								.toString(),
								"temporaryImportDateCodeNot10013");
				}
			}
		}
		// Each present field is followed by one space, so the text ends with a space; for example,
		// a code and a name alone give "code name ".
		if (doc10013 != null) {
			String tmp = "";
			if (Util.get(ware, "processingOrg.code") != null)
				tmp = tmp.concat(Format.c(Util.get(ware, "processingOrg.code")))
						.concat(" ");
			if (Util.get(ware, "processingOrg.name") != null)
				tmp = tmp.concat(Format.c(Util.get(ware, "processingOrg.name")))
						.concat(" ");
			if (Util.get(ware, "ProcessingOrgCountryCode.alpha2") != null)
				tmp = tmp.concat(
						Format.c(Util.get(ware, "ProcessingOrgCountryCode.alpha2")))
						.concat(" ");
			if (Util.get(ware, "processingOrg.postalCode") != null)
				tmp = tmp.concat(
						Format.c(Util.get(ware, "processingOrg.postalCode")))
						.concat(" ");
			if (Util.get(ware, "processingOrg.region") != null)
				tmp = tmp.concat(
						Format.c(Util.get(ware, "processingOrg.region"))).concat(
								" ");
			if (Util.get(ware, "processingOrg.city") != null)
				tmp = tmp
						.concat(Format.c(Util.get(ware, "processingOrg.city")))
						.concat(" ");
			if (Util.get(ware, "processingOrg.streetHouse") != null)
				tmp = tmp.concat(
						Format.c(Util.get(ware, "processingOrg.streetHouse")))
						.concat(" ");

			if (Util.get(ware, "PrcOrgIdCardCode.code") != null)
				tmp = tmp.concat(
						Format.c(Util.get(ware, "PrcOrgIdCardCode.code")))
						.concat(" ");
			if (Util.get(ware, "processingOrgIdCard.number") != null)
				tmp = tmp.concat(
						Format.c(Util.get(ware, "processingOrgIdCard.number")))
						.concat(" ");
			if (Util.get(ware, "processingOrgIdCard.dateOfGrant") != null)
				tmp = tmp.concat(
						Format.c(Util.get(ware, "processingOrgIdCard.dateOfGrant")))
						.concat(" ");
			if (Util.get(ware, "processingOrgIdCard.FIO") != null)
				tmp = tmp.concat(
						Format.c(Util.get(ware, "processingOrgIdCard.FIO"))).concat(
								" ");
			if (Util.get(ware, "processingOrgIdCard.numberRB") != null)
				tmp = tmp.concat(
						Format.c(Util.get(ware, "processingOrgIdCard.numberRB")))
						.concat(" ");
			if (Util.get(ware, "processingPlace") != null)
				tmp = tmp.concat(Format.c(Util.get(ware, "processingPlace")))
						.concat(" ");
			if (Util.get(ware, "ProcessingPlCountry.alpha2") != null)
				tmp = tmp.concat(
						Format.c(Util.get(ware, "ProcessingPlCountry.alpha2")))
						.concat(" ");
			if (Util.get(ware, "prcPlPostalCode") != null)
				tmp = tmp.concat(
						Format.c(Util.get(ware, "prcPlPostalCode"))).concat(" ");
			if (Util.get(ware, "prcPlRegion") != null)
				tmp = tmp.concat(Format.c(Util.get(ware, "prcPlRegion")))
						.concat(" ");
			if (Util.get(ware, "prcPlCity") != null)
				tmp = tmp.concat(Format.c(Util.get(ware, "prcPlCity")))
						.concat(" ");
			if (Util.get(ware, "prcPlStreetHouse") != null)
				tmp = tmp.concat(Format.c(Util.get(ware, "prcPlStreetHouse")))
						.concat(" ");

			Util.set(doc10013, tmp, "processingInfoTemp");
		}
	}

	/**
	 * Returns false as soon as any document has mode code "10013"; fillProcessingInfoTemp has
	 * already put the processing details into that document's text. Otherwise it returns true when
	 * any of the listed processing fields is set. The document collection is iterated directly, so
	 * it has to be present.
	 */
	private boolean isProcessingG44Enabled(Instance ware) {
		Collection<Instance> documents = (Collection<Instance>) Util.get(ware,
				"DTPresentedDocument");
		for (Instance document : documents) {
			if ("10013".equals((Util.get(document, "PrDocumentModeCode.code")))) {
				return false;
			}
		}
		if (Util.get(ware, "processingPeriod") != null
				|| Util.get(ware, "processingPlace") != null
				|| Util.get(ware, "ProcessingPlCountry.alpha2") != null
				|| Util.get(ware, "prcPlPostalCode") != null
				|| Util.get(ware, "prcPlRegion") != null
				|| Util.get(ware, "processingOrg.name") != null
				|| Util.get(ware, "processingOrg.code") != null
				|| Util.get(ware, "processingOrg.postalCode") != null
				|| Util.get(ware, "processingOrg.region") != null
				|| Util.get(ware, "processingOrg.city") != null
				|| Util.get(ware, "processingOrg.streetHouse") != null
				|| Util.get(ware, "ProcessingOrgCountryCode.short") != null
				|| Util.get(ware, "processingOrgIdCard.number") != null
				|| Util.get(ware, "processingOrgIdCard.numberRB") != null
				|| Util.get(ware, "processingOrgIdCard.dateOfGrant") != null
				|| Util.get(ware, "PrcOrgIdCardCode.code") != null
				|| Util.get(ware, "prcPlStreetHouse") != null
				|| Util.get(ware, "prcPlCity") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Counts how many documents, in order, fit into G44_HEIGHT rows as sized by getDocSize.
	 * Exactly filling the rows is accepted only for the last document and only while box 44a is
	 * off; otherwise that document is left for the reverse. For example, sizes 2, 2, 1 with 44a
	 * off give 3, and sizes 2, 3, 1 give 1 because the second document fills 5 rows while more
	 * follow.
	 */
	private int defineCountDoc(Instance ware, Collection<Instance> col) {
		int count = 0, i = 0, tmp;
		for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
			i++;
			Instance in = it.next();
			tmp = getDocSize(in);
			if (G44_HEIGHT == count + tmp) {
				if (it.hasNext()) {
					return i - 1;
				} else if (isProcessingG44Enabled(ware)) {
					return i - 1;
				}
			} else if (G44_HEIGHT < count + tmp) {
				return i - 1;
			}
			count = count + tmp;
		}
		// Every document fits; an empty collection gives 0.
		return i;
	}

	/**
	 * Estimates how many 44-character front rows a document takes, from its field lengths plus
	 * fixed allowances for separators and fixed words. For example, a 5-character code (6), a
	 * 10-character number (12) and a 10-character date (14) total 32, which pads to 44: one row.
	 */
	private int getDocSize(Instance document) {
		int tmpLength = 0;
		int size = 0;
		tmpLength = tmpLength
				+ Format.c(Util.get(document, "PrDocumentModeCode.code")).length()
				+ 1;
		if (Util.get(document, "providingIndicationMark") != null)
			tmpLength = tmpLength + 2;
		if (Util.get(document, "presentingLackingDate") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "presentingLackingDate"))
							.length() + 26;
		tmpLength = tmpLength
				+ Format.c(Util.get(document, "prDocumentNumber")).length() + 1;
		if (Util.get(document, "prDocumentNumber") != null)
			tmpLength = tmpLength + 1;
		tmpLength = tmpLength
				+ Format.c(Util.get(document, "prDocumentDate")).length() + 4;

		if (Util.get(document, "specialSimplifiedCode.code") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "specialSimplifiedCode.code"))
							.length() + 1;
		if (Util.get(document, "prDocumentDateOn") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "prDocumentDateOn")).length()
					+ 3;
		if (Util.get(document, "prDocumentDateOff") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "prDocumentDateOff"))
							.length() + 4;
		if (Util.get(document, "countryCode.alpha2") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "countryCode.alpha2"))
							.length() + 1;
		if (Util.get(document, "customsPaymentModeCodeType.code") != null)
			tmpLength = tmpLength
					+ Format.c(
							Util.get(document, "customsPaymentModeCodeType.code"))
							.length() + 1;
		if (Util.get(document, "temporaryImportDate") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "temporaryImportDate"))
							.length() + 1;
		if (Util.get(document, "temporaryImportCode") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "temporaryImportCode"))
							.length() + 2;
		if (Util.get(document, "prDocumentName") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "prDocumentName")).length() + 1;
		if (Util.get(document, "goodsNumericLic") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "goodsNumericLic")).length()
					+ 1;
		if (Util.get(document, "prefCountryCode.alpha2") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "prefCountryCode.alpha2"))
							.length() + 1;
		if (Util.get(document, "prefDocId") != null
				|| Util.get(document, "prefDocId1") != null
				|| Util.get(document, "PreferenciiDocID.code") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "prefDocId")).length()
					+ Format.c(Util.get(document, "prefDocId1")).length()
					+ Format.c(Util.get(document, "PreferenciiDocID.code"))
							.length() + 1;
		if (Util.get(document, "processingGoodsCost") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "processingGoodsCost"))
							.length() + 1;
		if (Util.get(document, "processingInfoTemp") != null)
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "processingInfoTemp"))
							.length() + 1;
		// Rounds up to a whole row before the registration number. With the number, 44 + 10 + 2 =
		// 56 is padded again, to 88.
		if (tmpLength % G44_WIDTH != 0) {
			int nn = G44_WIDTH - tmpLength % G44_WIDTH;
			tmpLength = tmpLength + nn;
		}
		if (Util.get(document, "custDocRegNumber") != null) {
			tmpLength = tmpLength
					+ Format.c(Util.get(document, "custDocRegNumber")).length()
					+ 2;
			int nn = G44_WIDTH - tmpLength % G44_WIDTH;
			tmpLength = tmpLength + nn;
		}
		// количество строк графы 44, занимаемых документом
		if (tmpLength == 0)
			size = 1;
		else {
			// Converts characters to rows, rounding up; 88 characters are 2 rows.
			if (tmpLength % G44_WIDTH != 0)
				size = (tmpLength / G44_WIDTH) + 1;
			else
				size = (tmpLength / G44_WIDTH);
		}
		return size;
	}

	/**
	 * Fills box 28 when any of bank name, account or payment date is present: all three numbered
	 * lines "1 - ", "2 - " and "3 - " are set, with nothing after the prefix for absent values.
	 * When none is present, no attribute is set.
	 */
	private void addG28(Report report, Instance instance) {
		Object bankName = Util.get(instance, "bank.name");
		Object bankAccount = Util.get(instance, "bankAccountNumber");
		Object paymentDateValue = Util.get(instance, "paymentDate");

		if (bankName != null || bankAccount != null
				|| paymentDateValue != null) {
			if (bankName != null)
				report.setAttribute("bank.name", "1 - " + Format.c(bankName));
			else
				report.setAttribute("bank.name", "1 - ");
			if (bankAccount != null)
				report.setAttribute("bankAccountNumber", "2 - "
						+ Format.c(bankAccount));
			else
				report.setAttribute("bankAccountNumber", "2 - ");
			if (paymentDateValue != null)
				report.setAttribute("paymentDate",
						"3 - " + Format.c(paymentDateValue));
			else
				report.setAttribute("paymentDate", "3 - ");
		}
	}

	/**
	 * Fills box 31 for each ware in the window, with slots numbered from 1. It sets the short
	 * front texts, the see-reverse labels, and the allow flags for the sub-blocks printed on the
	 * reverse.
	 */
	@SuppressWarnings("unchecked")
	protected void addG31(Report report, Instance instance, int from, int length) {
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance,
				"wares");
		int i = 1;
		int k = 0;
		String s = "";
		Iterator<Instance> iterator = wares.iterator();
		for (int j = 0; j < from && iterator.hasNext(); j++) {
			iterator.next();
		}
		while (iterator.hasNext()) {
			if (k >= length)
				break;
			Instance ware = iterator.next();
			Collection<Instance> descriptions = (Collection<Instance>) Util
					.get(ware, "DTWareDescription");
			Collection<Instance> autoInfo = (Collection<Instance>) Util.get(
					ware, "DTAutoInfo");

			Collection<Instance> markings = (Collection<Instance>) Util.get(
					ware, "DTWareGroupInformation");
			Collection<Instance> ipoList = (Collection<Instance>) Util.get(
					ware, "DTWareIPO");
			// Markings print unless printMarkings is "0"; a missing value counts as printing.
			boolean printMarkings = !"0".equals(Util.get(ware, "printMarkings"));
			Collection<Instance> containers = (Collection<Instance>) Util.get(
					ware, "DTContainerNumber");
			Collection<Instance> cimList = (Collection<Instance>) Util.get(ware,
					"DTCIMList");
			Collection<Instance> cimRange = (Collection<Instance>) Util.get(
					ware, "DTCIMRange");
			String cimMarkingFlag = Format.c(Util.get(ware, "CIMMarkingFlag"));
			String cimQuantity = Format.c(Util.get(ware, "CIMQuantity"));
			Collection<Instance> idMethods = (Collection<Instance>) Util.get(
					ware, "DTWareIdMethod");
			Collection<Instance> processingDescr = (Collection<Instance>) Util
					.get(ware, "DTProcessingWareDescription");
			Collection<Instance> rateOutput = (Collection<Instance>) Util.get(
					ware, "DTRateOutputWare");
			Collection<Instance> processingWaste = (Collection<Instance>) Util
					.get(ware, "DTProcessingWaste");
			Collection<Instance> processingHeels = (Collection<Instance>) Util
					.get(ware, "DTProcessingHeels");
			Collection<Instance> processingSubstitue = (Collection<Instance>) Util
					.get(ware, "DTSubstitute");

			Collection<Instance> docs = (Collection<Instance>) Util.get(ware,
					"DTPrecedingDocument");
			String wareTransferPlace = Format.c(Util.get(ware, "TransferPlace"));
			String deliveryTermsCode = Format.c(Util.get(ware, "deliveryTerms.code"));
			String deliveryPlace = Format.c(Util.get(ware, "deliveryPlace"));

			// проверка на большое количество символов (больше 25)
			// формирование результирующей строки
			String g31_5Result = "";

			// Builds the delivery text as "terms-place" with the trailing dash removed, then ",
			// transfer place". For example, "ABC-DEF, GHI" is 12 characters and stays on the
			// front; anything over 25 characters goes to the reverse.
			if (deliveryTermsCode != null && deliveryTermsCode.length() > 0) {
				g31_5Result += deliveryTermsCode + "-";
			}
			if (deliveryPlace != null && deliveryPlace.length() > 0) {
				g31_5Result += deliveryPlace + "-";
			}
			if (g31_5Result.length() > 0) {
				int n = g31_5Result.length();
				g31_5Result = g31_5Result.substring(0, n - 1);
			}
			if (wareTransferPlace != null && wareTransferPlace.length() > 0) {
				g31_5Result += (g31_5Result.length() > 0 ? ", " : "")
						+ wareTransferPlace;
			}
			if (g31_5Result != null && g31_5Result.length() > 25) {
				report.setAttribute("g31_5ResultAllow" + i, "true");
				report.setAttribute("g31_5Result" + i, "СМ. ОБОРОТ");
				report.setAttribute("g31_5ResultLong" + i, g31_5Result);

			} // для всех остальных стандартная отработка
			else if (g31_5Result != null) {
				report.setAttribute("g31_5ResultAllow" + i, "false");
				report.setAttribute("g31_5Result" + i, g31_5Result);
				report.setAttribute("g31_5ResultLong" + i, "");
			}

			// warenum carries the ware's own wareIndex, not the slot number.
			report.setAttribute("warenum" + i,
					Format.c(Util.get(ware, "wareIndex")));
			// если заполнено что-то из DelivTimeDate или DelivTimeENDDate
			// DelivTimeDate: Поставка в период с <DelivTimeDate> по <DelivTimeENDDate>

			String DeliveryTime = Format.c(Util.get(ware,
					"DelivTimeDate"));
			String DeliveryTimeEnd = Format.c(Util.get(ware,
					"DelivTimeENDDate"));
			// The delivery period prints when either date is set: "Поставка в период с <start>",
			// plus " по <end>" when the end date is set.
			if ((DeliveryTime != null && DeliveryTime.length() > 0)
					|| (DeliveryTimeEnd != null && DeliveryTimeEnd.length() > 0)) {
				report.setAttribute("hasG317Result" + i, "7 СМ. ОБОРОТ");
				report.setAttribute("G317ResultAllow" + i, "true");
				report.setAttribute(
						"G317ResultLong" + i,
						"Поставка в период с "
								+ (DeliveryTime.length() == 0 ? "" : DeliveryTime)
								+ (DeliveryTimeEnd.length() == 0 ? ""
										: " по " + DeliveryTimeEnd));
			} else {
				report.setAttribute("G317ResultAllow" + i, "false");
				report.setAttribute("hasG317Result" + i, "");
			}
			// The markings, IPO and oil-field attributes are set only when the data is present; no
			// "false" value is written for these three.
			if (markings != null && markings.size() > 0 && printMarkings) {
				report.setAttribute("hasMarkings" + i,
						"маркировки СМ.ОБОРОТ");
				report.setAttribute("printMarkings_" + i, "true");
			}

			if (ipoList != null && ipoList.size() > 0) {
				report.setAttribute("hasIPO" + i,
						"регистрационные номера СМ.ОБОРОТ");
				report.setAttribute("printIPO_" + i, "true");
			}
			if (Util.get(ware, "OilField") != null && !"".equals(Util.get(ware, "OilField"))) {
				report.setAttribute("hasPlacement" + i, "месторождение СМ.ОБОРОТ");
				report.setAttribute("printPlacement_" + i, "true");
			}

			// Если записей DTContainerNumber больше одной, то печатаем текст
			// СМ. ОБОРОТ, а номера контейнеров переносим на оборот

			if (containers != null && containers.size() > 0) {
				// With two or more containers, all non-empty identifiers go to the reverse joined
				// by ", " and the front shows the marker. Exactly one container is printed on the
				// front as is.
				if (containers.size() != 1) {
					report.setAttribute("hasContainers" + i, "СМ. ОБОРОТ");
					report.setAttribute("backContainersrAllow" + i, "true");
					report.setAttribute("startBackContainer" + i, "0");
					StringBuffer backResult = new StringBuffer();
					for (Instance container : containers) {
						if (!StringUtil.isNullOrEmpty(Format.c(Util.get(
								container, "containerIdentificaror")))) {
							backResult.append(Format.c(Util.get(container,
									"containerIdentificaror")) + ", ");
						}
					}
					// Removes the final ", " after the last identifier.
					if (backResult.length() >= 2)
						backResult.delete(backResult.length() - 2, backResult
								.length());

					report.setAttribute("backContainersText" + i, backResult);
					// startPrintCont is size − 1, e.g. 3 for four containers.
					report.setAttribute("startPrintCont" + i, containers.size() - 1);
				} else {
					// Only the first container is read; the break leaves the loop after it.
					for (Iterator<Instance> iterator1 = containers.iterator(); iterator1
							.hasNext();) {
						Instance container = iterator1.next();
						s = Format.c(Util.get(container, "containerIdentificaror"));
						break;
					}
					report.setAttribute("hasContainers" + i, s);

					report.setAttribute("backContainersrAllow" + i, "false");
					report.setAttribute("startBackContainer" + i, "0");
				}
			}

			// при наличии записей DTWareIdMethod выводим "6 СМ. ОБОРОТ"

			if (idMethods != null && idMethods.size() > 0) {
				// Any of id methods, processing descriptions, rate output, waste, heels or
				// substitutes sets the same "6 СМ. ОБОРОТ" label, each with its own allow flag
				// where one exists.
				report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
				report.setAttribute("idMethodsAllow" + i, "true");
			} else {
				report.setAttribute("idMethodsAllow" + i, "false");
			}

			// при наличии сведений о переработке выводим "6 СМ. ОБОРОТ"
			if (processingDescr != null && processingDescr.size() > 0) {
				report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
			}

			if (rateOutput != null && rateOutput.size() > 0) {
				report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
			}

			if (processingWaste != null && processingWaste.size() > 0) {
				report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
				report.setAttribute("processingWasteAllow" + i, "true");
			} else {
				report.setAttribute("processingWasteAllow" + i, "false");
			}

			if (processingHeels != null && processingHeels.size() > 0) {
				report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
				report.setAttribute("processingHeelsAllow" + i, "true");
			} else {
				report.setAttribute("processingHeelsAllow" + i, "false");
			}

			if (processingSubstitue != null && processingSubstitue.size() > 0) {
				report.setAttribute("hasProcessings" + i, "6 СМ. ОБОРОТ");
				report.setAttribute("substituteAllow" + i, "true");
			} else {
				report.setAttribute("substituteAllow" + i, "false");
			}

			// если есть хотя бы одна запись DTWareDescription, то выводим
			// надпись СМ. ОБОРОТ
			if (descriptions != null && descriptions.size() > 0) {
				report.setAttribute("hasDescription" + i, "доп.наименование СМ. ОБОРОТ");
				report.setAttribute("g311allow" + i, "true");
			} else {
				report.setAttribute("g311allow" + i, "false");
			}

			// если есть хотя бы одна запись DTAutoInfo, то выводим СМ.ОБОРОТ,
			// иначе графу не выводить.
			if (autoInfo != null && autoInfo.size() > 0) {
				report.setAttribute("hasAutoInfo" + i,
						"св-ия об автомобилях СМ. ОБОРОТ");
				report.setAttribute("autoInfoAllow" + i, "true");
			} else {
				report.setAttribute("autoInfoAllow" + i, "false");
			}

			// если заполнен CIMMarkingFlag или CIMQuantity, или есть записи
			// DTCIMList или DTCIMRange, то выводим "10 СМ. ОБОРОТ", иначе графу
			// не выводить.
			if (!(cimMarkingFlag == null || cimMarkingFlag.length() <= 0)
					|| !(cimQuantity == null || cimQuantity.length() <= 0)
					|| (cimList != null && cimList.size() > 0)
					|| (cimRange != null && cimRange.size() > 0)) {
				// The "10 СМ. ОБОРОТ" label appears when the marking flag or the quantity is
				// non-empty, or when either CIM list has records.
				report.setAttribute("hasCIMID" + i, "10 СМ. ОБОРОТ");
				report.setAttribute("CIMIDAllow" + i, "true");
			} else {
				report.setAttribute("CIMIDAllow" + i, "false");
			}

			// Если в графе “Предшествующие документы” заполнена только одна
			// строка и она помещается, то выводим её реквизиты, иначе
			// "СМ. ОБОРОТ".
			String tmp = "";
			// Only the first preceding document is formatted, because the loop breaks after it.
			// Numbers get 3 to 12 decimals without grouping, so 12.5 becomes "12.500".
			if (docs != null && docs.size() > 0) {
				NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
				nf.setMinimumFractionDigits(3);
				nf.setMaximumFractionDigits(12);

				for (Iterator<Instance> iterator1 = docs.iterator(); iterator1
						.hasNext();) {
					Instance doc = iterator1.next();
					s = Format.c(Util.get(doc, "sortIndex"));
					tmp = Format.c(Util.get(doc, "precedingDocumentName"));
					if (!tmp.equals(""))
						s = s.concat("/").concat(tmp);

					tmp = Format.c(Util.get(doc, "precedingDocumentWareNumber"));
					if (!tmp.equals(""))
						s = s.concat("/").concat(tmp);

					tmp = Format.c(Util.get(doc, "netWeightQuantity"));
					if (!tmp.equals(""))
						s = s.concat("/").concat(
								nf.format(Double.valueOf(tmp)).replaceAll(",",
										""));

					tmp = Format.c(Util.get(doc, "goodsQuantity"));
					if (!tmp.equals(""))
						s = s.concat("/").concat(
								nf.format(Double.valueOf(tmp)).replaceAll(",",
										""));

					tmp = Format.c(Util.get(doc, "SupplMeasureUnitQualifier.code"));
					if (!tmp.equals(""))
						s = s.concat("/").concat(tmp);
					break;
				}
				// A single document prints on the front when its text is at most 43 characters,
				// with startBackDoc "1". Otherwise, and whenever there are two or more documents,
				// the front shows the marker and startBackDoc is "0".
				if (docs.size() == 1) {
					if (s.length() > G40_WIDTH) {
						report.setAttribute("firstDoc" + i, "СМ. ОБОРОТ");
						report.setAttribute("startBackDoc" + i, "0");
						report.setAttribute("backFirstDocAllow" + i, "true");
					} else {
						report.setAttribute("firstDoc" + i, s);
						report.setAttribute("startBackDoc" + i, "1");
						report.setAttribute("backFirstDocAllow" + i, "false");
					}
				} else {
					report.setAttribute("backFirstDocAllow" + i, "true");
					report.setAttribute("firstDoc" + i, "СМ. ОБОРОТ");
					report.setAttribute("startBackDoc" + i, "0");
				}
			}
			i++;
			k++;
		}
	}

	/**
	 * Counts the blanks per copy: one main blank plus ceil((n − 1) / 3) continuation blanks. For
	 * example, 4 wares give 3/3 + 1 = 2 and 5 wares give 4/3 + 2 = 3; null, empty or a single ware
	 * give 1.
	 */
	protected String getCount(Collection<Instance> col) {
		int i = 1;
		if (col != null) {
			i = col.size();
			if (i <= 1) {
				return "1";
			} else if (i > 1) {
				// первый товар на основном бланке, далее по три на бланке-продолжении
				i = ((i - 1) / 3 + (((i - 1) % 3 == 0) ? 1
						: 2));
			}
		}
		return "" + i;
	}

	/**
	 * Returns "ratio:currency", with the currency formatted through its attribute definition, or
	 * "" unless both values are set.
	 */
	public String getCurrencyExchange(Object obj) {
		Instance in = (Instance) obj;
		Object ratio = Util.get(in, "currencyRatio");
		Object exchange = Util.get(in, "currencyExchange.currency");
		ValueAttribute attr = (ValueAttribute) in.getType().getAttribute(
				"currencyExchange.currency");
		if (ratio != null && exchange != null) {
			String r = Format.c(ratio) + ":";
			return r + Format.c(exchange, attr);
		}
		return "";
	}

	/**
	 * Returns "1:" followed by the formatted USD value, or "" when it is unset.
	 */
	public String getCurrencyExchangeUSD(Object obj) {
		Instance in = (Instance) obj;
		Object o1 = Util.get(in, "currencyExchangeUSD.currency");
		ValueAttribute attr = (ValueAttribute) in.getType().getAttribute(
				"currencyExchangeUSD.currency");

		if (o1 == null) {
			return "";
		}
		return "1:" + Format.c(o1, attr);
	}

	/**
	 * Same as the USD variant, for the EUR value.
	 */
	public String getCurrencyExchangeEUR(Object obj) {
		Instance in = (Instance) obj;
		Object o1 = Util.get(in, "currencyExchangeEUR.currency");
		ValueAttribute attr = (ValueAttribute) in.getType().getAttribute(
				"currencyExchangeEUR.currency");

		if (o1 == null) {
			return "";
		}
		return "1:" + Format.c(o1, attr);
	}

	/**
	 * Returns one fixed label when the type carries "ecargo" meta and another for "esd", checked
	 * in that order; otherwise returns the instance's symbol.
	 */
	public String getECargo(Object obj) {
		Instance in = (Instance) obj;
		boolean isEcargo = Util.getFirstValueOfMeta(in.getType(), "ecargo") != null;

		if (isEcargo) {
			return "ЭГТД";
		}

		boolean isEsd = Util.getFirstValueOfMeta(in.getType(), "esd") != null;
		if (isEsd) {
			return "ЭСД";
		}

		return Format.c(Util.get(in, "symbol"));
	}

	/**
	 * Returns the uniqueKey only for types with "ecargo" meta, and "" otherwise.
	 */
	public String getUniqueKey(Object obj) {
		Instance in = (Instance) obj;
		boolean isEcargo = Util.getFirstValueOfMeta(in.getType(), "ecargo") != null;

		if (isEcargo) {
			return  (String) Util.get(in, "uniqueKey");
		}

		return "";
	}

	/**
	 * Lays out box 2, padding name, address and branch each to a multiple of 39 so that each
	 * starts on its own row. When everything plus the branch label exceeds 39 × 6 = 234
	 * characters, the reverse gets a 94-character title row, the address if name and address alone
	 * exceed 234, and then the branch.
	 */
	protected void addG02(Report report, Instance instance) {
		String g02Front = "", g02Address = "", g02Branch = "", g02Back = "";
		Boolean printBack = false;

		String allowG02BackText = " СМ.ОБОРОТ";
		if (Util.get(instance, "senderIdCard.FIO") != null) {
			g02Front = (String) Util.get(instance, "senderIdCard.FIO");
		}
		if (Util.get(instance, "sender.name") != null) {
			g02Front = (String) Util.get(instance, "sender.name");
		}

		// The final modulo leaves an exact multiple unpadded: 78 characters stay 78, while 80
		// become 117.
		if (g02Front.length() > 0) {
			int nn = G02_WIDTH - (g02Front.length() % G02_WIDTH);
			nn = nn % G02_WIDTH;
			for (int j = 0; j < nn; j++)
				g02Front = g02Front.concat(" ");
		}
		if (Util.get(instance, "sender.postalCode") != null) {
			g02Address = g02Address.concat((String) Util.get(instance, "sender.postalCode"));
		}
		if (Util.get(instance, "senderOrgRegCountryCode.short") != null) {
			g02Address = g02Address
					.concat(" ").concat((String) Util.get(instance, "senderOrgRegCountryCode.short"));
		}
		if (Util.get(instance, "sender.region") != null) {
			g02Address = g02Address.concat(" ")
					.concat((String) Util.get(instance, "sender.region"));
		}
		if (Util.get(instance, "sender.city") != null) {
			g02Address = g02Address.concat(" ").concat((String) Util.get(instance, "sender.city"));
		}
		if (Util.get(instance, "sender.streetHouse") != null) {
			g02Address = g02Address
					.concat(" ").concat((String) Util.get(instance, "sender.streetHouse"));
		}
		if (g02Address.length() > 0) {
			int nn = G02_WIDTH - (g02Address.length() % G02_WIDTH);
			nn = nn % G02_WIDTH;
			for (int j = 0; j < nn; j++)
				g02Address = g02Address.concat(" ");
		}
		if (Util.get(instance, "senderBranch.code") != null) {
			g02Branch = g02Branch.concat((String) Util.get(instance, "senderBranch.code"));
		}
		if (Util.get(instance, "senderBranch.name") != null) {
			g02Branch = g02Branch
					.concat(" ").concat((String) Util.get(instance, "senderBranch.name"));
		}
		if (Util.get(instance, "senderBranch.postalCode") != null) {
			g02Branch = g02Branch
					.concat(" ")
					.concat((String) Util.get(instance, "senderBranch.postalCode"));
		}
		if (Util.get(instance, "senderBranch.region") != null) {
			g02Branch = g02Branch
					.concat(" ").concat((String) Util.get(instance, "senderBranch.region"));
		}
		if (Util.get(instance, "senderBranch.city") != null) {
			g02Branch = g02Branch.concat(" ")
					.concat((String) Util.get(instance, "senderBranch.city"));
		}
		if (Util.get(instance, "senderBranch.streetHouse") != null) {
			g02Branch = g02Branch
					.concat(" ").concat((String) Util.get(instance, "senderBranch.streetHouse"));
		}
		if (g02Branch.length() > 0) {
			int nn = G02_WIDTH - (g02Branch.length() % G02_WIDTH);
			nn = nn % G02_WIDTH;
			for (int j = 0; j < nn; j++)
				g02Branch = g02Branch.concat(" ");
		}

		if ((g02Front.length() + g02Address.length()
				+ ("Обособленное подразделение: ").length() + g02Branch
				.length()) > G02_WIDTH * G02_HEIGHT) {
			printBack = true;
			g02Back = g02Back.concat("2 Отправитель/Экспортер");
			// Pads the title to one full 94-character reverse row.
			int nn = 94 - g02Back.length() % 94;
			nn = nn % 94;
			for (int j = 0; j < nn; j++)
				g02Back = g02Back.concat(" ");
			// trim() removes the row padding before the text moves to the reverse.
			if ((g02Front.length() + g02Address.length()) > (G02_WIDTH * G02_HEIGHT)) {
				g02Back = g02Back.concat("Адрес: ").concat(g02Address.trim());
				nn = 94 - g02Back.length() % 94;
				nn = nn % 94;
				for (int j = 0; j < nn; j++)
					g02Back = g02Back.concat(" ");
			} else {
				g02Front = g02Front.concat(g02Address);
			}

			g02Back = g02Back.concat("Обособленное подразделение: ")
					.concat(g02Branch.trim());
		} else {
			g02Front = g02Front.concat(g02Address).concat("Обособленное подразделение: ")
					.concat(g02Branch);
		}

		report.setAttribute("g02Front", g02Front);
		report.setAttribute("g02Back", g02Back);

		if (printBack) {
			report.setAttribute("g02AllowBack", "true");
			report.setAttribute("g02AllowBackText", allowG02BackText);
		} else {
			report.setAttribute("g02AllowBack", "false");
		}
		// The branch attributes depend only on whether any branch field is set, not on where the
		// branch text was placed.
		if ((Util.get(instance, "senderBranch.name") == null)
				&& (Util.get(instance, "senderBranch.code") == null)
				&& (Util.get(instance, "senderBranch.postalCode") == null)
				&& (Util.get(instance, "senderBranch.region") == null)
				&& (Util.get(instance, "senderBranch.city") == null)
				&& (Util.get(instance, "senderBranch.streetHouse") == null)) {
			report.setAttribute("senderBranchAllow", "false");
		} else {
			report.setAttribute("hasSenderBranch",
					"обособленное подразделение СМ. ОБОРОТ");
			report.setAttribute("senderBranchAllow", "true");
		}

	}

	/**
	 * Sets only the branch flag and label of box 8; boxes 14 and 9 below follow the same pattern.
	 */
	protected void addG08(Report report, Instance instance) {
		if ((Util.get(instance, "recipientBranch.name") == null)
				&& (Util.get(instance, "recipientBranch.code") == null)
				&& (Util.get(instance, "recipientBranch.postalCode") == null)
				&& (Util.get(instance, "recipientBranch.region") == null)
				&& (Util.get(instance, "recipientBranch.city") == null)
				&& (Util.get(instance, "recipientBranch.streetHouse") == null)) {

			report.setAttribute("recipientBranchAllow", "false");
		} else {
			report.setAttribute("recipientBranchAllow", "true");
			report.setAttribute("hasRecipientBranch",
					"обособленное подразделение СМ. ОБОРОТ");
		}

	}

	protected void addG14(Report report, Instance instance) {
		if ((Util.get(instance, "declarantBranch.name") == null)
				&& (Util.get(instance, "declarantBranch.code") == null)
				&& (Util.get(instance, "declarantBranch.postalCode") == null)
				&& (Util.get(instance, "declarantBranch.region") == null)
				&& (Util.get(instance, "declarantBranch.city") == null)
				&& (Util.get(instance, "declarantBranch.streetHouse") == null)) {

			report.setAttribute("declarantBranchAllow", "false");
		} else {
			report.setAttribute("hasDeclarantBranch",
					"обособленное подразделение СМ. ОБОРОТ");
			report.setAttribute("declarantBranchAllow", "true");
		}
	}

	protected void addG09(Report report, Instance instance) {
		if ((Util.get(instance, "payerBranch.name") == null)
				&& (Util.get(instance, "payerBranch.code") == null)
				&& (Util.get(instance, "payerBranch.postalCode") == null)
				&& (Util.get(instance, "payerBranch.region") == null)
				&& (Util.get(instance, "payerBranch.city") == null)
				&& (Util.get(instance, "payerBranch.streetHouse") == null)) {

			report.setAttribute("payerBranchAllow", "false");
		} else {
			report.setAttribute("hasPayerBranch",
					"обособленное подразделение СМ. ОБОРОТ");
			report.setAttribute("payerBranchAllow", "true");
		}
	}

	/**
	 * Box 18: with more than two transport records, the front shows the first identifier followed
	 * by the marker, and DATransportStart is 1. With two or fewer, the identifiers are joined by
	 * "/ ".
	 */
	protected void addG18(Report report, Instance instance) {
		int i = 0;
		Collection<Instance> daTransport = (Collection<Instance>) Util.get(instance,
				"DTDATransportMeans");
		if (daTransport != null) {
			int transportStart = 0;
			StringBuffer backResult = new StringBuffer();
			String faceResult = "";
			if (daTransport.size() > 2) {
				report.setAttribute("TransportAllow", "true");
				transportStart = 1;
				for (Instance transport : daTransport) {
					if (i == 0) {
						faceResult = faceResult.concat(Format.c(Util.get(transport,
								"transportRecord.transportIdentifier")));
						faceResult = faceResult.concat(" СМ. ОБОРОТ  ");
						i++;
					} else {
						backResult = backResult.append(Format.c(Util.get(transport,
								"transportRecord.transportIdentifier")).concat(", "));
					}
				}
			}
			if (daTransport.size() <= 2) {
				transportStart = 0;
				report.setAttribute("TransportAllow", "false");
				for (Instance transport : daTransport) {
					faceResult = faceResult.concat(Format.c(Util.get(transport,
							"transportRecord.transportIdentifier")).concat("/ "));
				}
			}
			// Cuts the last two characters: the trailing "/ " in the short case, or the two spaces
			// after the marker. For example, "A/ B/ " becomes "A/ B".
			if (faceResult.length() > 0)
				faceResult = faceResult.substring(0, faceResult.length() - 2);
			if (backResult.length() > 0)
				backResult.delete(backResult.length() - 2, backResult.length());
			report.setAttribute("faceResult", faceResult);
			report.setAttribute("DATransportStart", transportStart);
		}
	}

	/**
	 * Builds box 20 from two parts, "terms place" and " transfer place". When their total length
	 * exceeds 74, the first part is followed by the marker and the transfer place goes to
	 * G21ResultLong.
	 */
	protected void addG20(Report report, Instance instance) {
		String deliveryTerms = Format.c(Util.get(instance, "deliveryTerms.code"));
		String deliveryPlace = Format.c(Util.get(instance, "deliveryPlace"));
		String transferPlace = Format.c(Util.get(instance, "TransferPlace"));

		String resultOne = "";

		if (deliveryTerms != null && deliveryTerms.length() > 0) {
			resultOne = resultOne.concat(deliveryTerms);
		}
		if (deliveryPlace != null && deliveryPlace.length() > 0) {
			resultOne = resultOne.concat(" ").concat(deliveryPlace);
		}

		String resultTwo = "";
		if (transferPlace != null && transferPlace.length() > 0) {
			resultTwo = resultTwo.concat(" ").concat(transferPlace);
		}

		// For example, 40 + 35 = 75 is over 74; a total of exactly 74 stays on the front.
		if ((resultTwo.length() + resultOne.length()) > 74) {
			report.setAttribute("G21Result",
					resultOne.concat(" ").concat("СМ. ОБОРОТ"));
			report.setAttribute("G21ResultAllow", "true");
			report.setAttribute("G21ResultLong", resultTwo);
		} else {
			report.setAttribute("G21Result",
					resultOne.concat(" ").concat(resultTwo));
			report.setAttribute("G21ResultAllow", "false");
		}

	}

	/**
	 * Builds two quota texts of the form "quantity short/code" for box 39 for each ware in the
	 * window; a text of up to 14 characters fits, e.g. "1500.5 abc/123". Only the second quota's
	 * length decides whether anything moves: if it exceeds 14, it goes to the reverse, and the
	 * first goes with it only when it also exceeds 14.
	 */
	@SuppressWarnings("unchecked")
	protected void addG39(Report report, Instance instance, int from, int length) {
		Collection<Instance> ware = (Collection<Instance>) Util.get(instance,
				"wares");
		int i = 1;
		int k = 0;
		Iterator<Instance> iterator = ware.iterator();
		for (int j = 0; j < from && iterator.hasNext(); j++) {
			iterator.next();
		}
		while (iterator.hasNext()) {
			if (k >= length)
				break;
			Instance quota = iterator.next();
			String quotaQuantity1 = Format.c(Util.get(quota, "quotaQuantity"));
			String qualifierCode1 = Format.c(Util.get(quota, "QuotaMeasureUnitQualifierCode.code"));
			String qualifierShort1 = Format.c(Util.get(quota, "QuotaMeasureUnitQualifierCode.short"));
			String quotaQuantity2 = Format.c(Util.get(quota, "quotaQuantity2"));
			String qualifierCode2 = Format.c(Util.get(quota, "QuotaMeasureUnitQualifierCode2.code"));
			String qualifierShort2 = Format.c(Util.get(quota, "QuotaMeasureUnitQualifierCode2.short"));

			String resultOne = "";

			if (quotaQuantity1 != null && quotaQuantity1.length() > 0) {
				resultOne = resultOne.concat(quotaQuantity1);
			}
			if (qualifierShort1 != null && qualifierShort1.length() > 0) {
				resultOne = resultOne.concat(" ").concat(qualifierShort1);
			}
			if (qualifierCode1 != null && qualifierCode1.length() > 0) {
				resultOne = resultOne.concat("/").concat(qualifierCode1);
			}

			String resultTwo = "";
			if (quotaQuantity2 != null && quotaQuantity2.length() > 0) {
				resultTwo = resultTwo.concat(quotaQuantity2);
			}
			if (qualifierShort2 != null && qualifierShort2.length() > 0) {
				resultTwo = resultTwo.concat(" ").concat(qualifierShort2);
			}
			if (qualifierCode2 != null && qualifierCode2.length() > 0) {
				resultTwo = resultTwo.concat("/").concat(qualifierCode2);
			}

			if ((resultOne.length() > 14) && (resultTwo.length() > 14)) {
				report.setAttribute("G39Quota2_" + (i), "СМ. ОБОРОТ");
				report.setAttribute("G39QuotaLong1_" + (i), resultOne);
				report.setAttribute("G39QuotaLong2_" + (i), resultTwo);
				report.setAttribute("backG39Quota_" + (i), "true");
			} else if ((resultOne.length() < 15) && (resultTwo.length() > 14)) {
				report.setAttribute("G39Quota1_" + (i), resultOne);
				report.setAttribute("G39Quota2_" + (i), "СМ. ОБОРОТ");
				report.setAttribute("G39QuotaLong2_" + (i), resultTwo);
				report.setAttribute("backG39Quota_" + (i), "true");
			} else {
				report.setAttribute("G39Quota1_" + (i), resultOne);
				report.setAttribute("G39Quota2_" + (i), resultTwo);
			}
			k++;
			i++;
		}
	}

	/**
	 * Same as box 18, for border transport, except that the short case joins identifiers with ",
	 * ".
	 */
	protected void addG21(Report report, Instance instance) {
		int i = 0;
		Collection<Instance> daTransport = (Collection<Instance>) Util.get(instance,
				"DTBorderTransportMeans");
		if (daTransport != null) {
			int transportStart = 0;
			StringBuffer backResult = new StringBuffer();
			String faceResult = "";
			if (daTransport.size() > 2) {
				report.setAttribute("TransportAllowBorder", "true");
				transportStart = 1;
				for (Instance transport : daTransport) {
					if (i == 0) {
						faceResult = faceResult.concat(Format.c(Util.get(transport,
								"transportRecord.transportIdentifier")));
						faceResult = faceResult.concat(" СМ. ОБОРОТ  ");
						i++;
					} else {
						backResult = backResult.append(Format.c(Util.get(transport,
								"transportRecord.transportIdentifier")).concat(", "));
					}
				}
			}
			if (daTransport.size() <= 2) {
				transportStart = 0;
				report.setAttribute("TransportAllowBorder", "false");
				for (Instance transport : daTransport) {
					faceResult = faceResult.concat(Format.c(Util.get(transport,
							"transportRecord.transportIdentifier")).concat(", "));
				}
			}
			if (faceResult.length() > 0)
				faceResult = faceResult.substring(0, faceResult.length() - 2);
			if (backResult.length() > 0)
				backResult.delete(backResult.length() - 2, backResult.length());
			report.setAttribute("faceResultBorder", faceResult);
			report.setAttribute("BorderTransportStart", transportStart);
		}
	}

	protected void addG29(Report report, Instance instance) {
		Collection<Instance> brdrCustOffice = (Collection<Instance>) Util
				.get(instance, "DTBorderCustomsOffice");
		if (brdrCustOffice != null && brdrCustOffice.size() > 0) {
			String tmp = "";
			// One office prints the country code and the office code run together; two or more
			// give the marker and an allow flag.
			if (brdrCustOffice.size() == 1) {
				for (Iterator<Instance> iterator = brdrCustOffice.iterator(); iterator
						.hasNext();) {
					Instance custOffice = iterator.next();
					tmp = Format.c(Util.get(custOffice, "customsCountry.code"))
							.concat(
									Format.c(Util.get(custOffice, "customsOffice.code")));
					break;
				}
				report.setAttribute("borderCustOfficeValue", tmp);
				report.setAttribute("borderCustOfficeAllow", "false");
			} else {
				report.setAttribute("borderCustOfficeValue", "СМ. ОБОРОТ");
				report.setAttribute("borderCustOfficeAllow", "true");
			}
		}
	}

	/**
	 * Box 30 keeps the first location's text when it is shorter than 28 × 2 = 56 characters. With
	 * one location, the text is printed alone with start 1. With several, " СМ. ОБОРОТ" is
	 * appended and the allow flag is "true" in both outcomes; start is 0 whenever the front shows
	 * only the marker.
	 */
	protected void addG30(Report report, Instance instance) {
		Collection<Instance> wareLocations = (Collection<Instance>) Util
				.get(instance, "DTWareLocation");
		String result = "";
		if (wareLocations != null && wareLocations.size() > 0) {
			if (wareLocations.size() == 1) {
				result = getG30CaseResult(wareLocations);
				if (result.length() < G30_HEIGHT * G30_WIDTH) {
					report.setAttribute("wareLocationValue", result);
					report.setAttribute("wareLocationAllow", "false");
					report.setAttribute("wareLocationStart", 1);
				} else {
					report.setAttribute("wareLocationValue", "СМ. ОБОРОТ");
					report.setAttribute("wareLocationAllow", "true");
					report.setAttribute("wareLocationStart", 0);
				}
			} else {
				result = getG30CaseResult(wareLocations);
				result = result.concat(" СМ. ОБОРОТ");
				if (result.length() < G30_HEIGHT * G30_WIDTH) {
					report.setAttribute("wareLocationValue", result);
					report.setAttribute("wareLocationAllow", "true");
					report.setAttribute("wareLocationStart", 1);
				} else {
					report.setAttribute("wareLocationValue", "СМ. ОБОРОТ");
					report.setAttribute("wareLocationAllow", "true");
					report.setAttribute("wareLocationStart", 0);
				}
			}
		}
	}

	/**
	 * Uses only the first location: its licence number when set, otherwise its type code and
	 * address parts joined by commas. A blank result gives "".
	 */
	private String getG30CaseResult(Collection<Instance> wareLocations) {
		String oneCase = "";
		String twoCase = "";
		String result = "";

		for (Iterator<Instance> iterator = wareLocations.iterator(); iterator
				.hasNext();) {
			Instance wareLocation = iterator.next();
			oneCase = Format.c(Util.get(wareLocation, "prDocumentNumber.licenseNumber"));
			twoCase = Format.c(Util.get(wareLocation, "informationType.code"));
			if (Util.get(wareLocation, "customsOffice.code") != null)
				twoCase = twoCase.concat(",").concat(
						Format.c(Util.get(wareLocation, "customsOffice.code")));
			if (Util.get(wareLocation, "locationName") != null)
				twoCase = twoCase.concat(",").concat(
						Format.c(Util.get(wareLocation, "locationName")));
			if (Util.get(wareLocation, "location.licenseNumber") != null)
				twoCase = twoCase.concat(",").concat(
						Format.c(Util.get(wareLocation, "location.licenseNumber")));
			if (Util.get(wareLocation, "country.short") != null)
				twoCase = twoCase
						.concat(",").concat(Format.c(Util.get(wareLocation, "country.short")));
			if (Util.get(wareLocation, "postalCode") != null)
				twoCase = twoCase.concat(",").concat(
						Format.c(Util.get(wareLocation, "postalCode")));
			if (Util.get(wareLocation, "region") != null)
				twoCase = twoCase
						.concat(",").concat(Format.c(Util.get(wareLocation, "region")));
			if (Util.get(wareLocation, "city") != null)
				twoCase = twoCase
						.concat(",").concat(Format.c(Util.get(wareLocation, "city")));
			if (Util.get(wareLocation, "streetHouse") != null)
				twoCase = twoCase.concat(",").concat(
						Format.c(Util.get(wareLocation, "streetHouse")));
			if (Util.get(wareLocation, "house") != null)
				twoCase = twoCase
						.concat(",").concat(Format.c(Util.get(wareLocation, "house")));
			if (Util.get(wareLocation, "room") != null)
				twoCase = twoCase
						.concat(",").concat(Format.c(Util.get(wareLocation, "room")));
			break;
		}
		if (oneCase.length() > 0) {
			result = oneCase;
		} else if (twoCase.trim().length() > 0) {
			result = twoCase;
		} else
			result = "";
		return result;
	}

	/**
	 * Builds box 48 from the first delay record as "code-number-date-date", each part added only
	 * when set; the text fits on the front when shorter than 32 × 3 = 96 characters.
	 */
	protected void addG48(Report report, Instance instance) {
		Collection<Instance> delayPayments = (Collection<Instance>) Util.get(
				instance, "DTDelayPayments");
		String result = "";
		if (delayPayments != null && delayPayments.size() > 0) {
			for (Iterator<Instance> iterator = delayPayments.iterator(); iterator
					.hasNext();) {
				Instance delayPayment = iterator.next();
				// 48: PaymentMode/code - DelayDocumentNumber - DelayDocumentDate -
				// DelayDate
				if (Util.get(delayPayment, "PaymentMode.code") != null)
					result = result.concat(Format.c(Util.get(delayPayment,
							"PaymentMode.code")));
				if (Util.get(delayPayment, "DelayDocumentNumber") != null)
					result = result.concat("-").concat(
							Format.c(Util.get(delayPayment, "DelayDocumentNumber")));
				if (Util.get(delayPayment, "DelayDocumentDate") != null)
					result = result.concat("-").concat(
							Format.c(Util.get(delayPayment, "DelayDocumentDate")));
				if (Util.get(delayPayment, "DelayDate") != null)
					result = result
							.concat("-").concat(Format.c(Util.get(delayPayment, "DelayDate")));
				break;
			}
			// Uses the same decision scheme as box 30.
			if (delayPayments.size() == 1) {
				if (result.length() < G48_HEIGHT * G48_WIDTH) {
					report.setAttribute("delayPaymantsValue", result);
					report.setAttribute("delayPaymantsAllow", "false");
					report.setAttribute("delayPaymantsStart", 1);
				} else {
					report.setAttribute("delayPaymantsValue", "СМ. ОБОРОТ");
					report.setAttribute("delayPaymantsAllow", "true");
					report.setAttribute("delayPaymantsStart", 0);
				}
			} else {
				result = result.concat(" СМ. ОБОРОТ");
				if (result.length() < G48_HEIGHT * G48_WIDTH) {
					report.setAttribute("delayPaymantsValue", result);
					report.setAttribute("delayPaymantsAllow", "true");
					report.setAttribute("delayPaymantsStart", 1);
				} else {
					report.setAttribute("delayPaymantsValue", "СМ. ОБОРОТ");
					report.setAttribute("delayPaymantsAllow", "true");
					report.setAttribute("delayPaymantsStart", 0);
				}
			}
		}
	}

	/**
	 * Box B uses a front row only for a single payment with at most one document, and only when
	 * getGBresult returns exactly 55 characters, meaning no value was wider than its column. In
	 * every other case the front shows the marker and every payment is rendered as reverse rows.
	 */
	protected void addGB(Report report, Instance instance) {
		Collection<Instance> payments = (Collection<Instance>) Util.get(instance,
				"calculationDetalis");
		String result = "";
		String backResult = "";
		if (payments != null && payments.size() > 0) {
			for (Instance payment : payments) {
				Collection<Instance> paymentDocs = (Collection<Instance>) Util.get(
						payment, "KDTPaymentDocument");

				if (payments.size() == 1
						&& (paymentDocs == null || paymentDocs.size() < 2)) {
					Instance doc = null;
					if (paymentDocs != null && paymentDocs.iterator().hasNext()) {
						doc = paymentDocs.iterator().next();
					}
					result = getGBresult(payment, doc);
					if (result.length() == GB_FRONT_WIDTH) {
						report.setAttribute("paymantsValue", result);
						report.setAttribute("paymantsAllow", "false");
						return;
					}
				}
				// Reached for every payment when there are several, and also for a single payment
				// whose front row did not come out at 55 characters.
				backResult = backResult.concat(getGBresultBack(payment));
			}
			report.setAttribute("paymantsValue", "СМ. ОБОРОТ");
			report.setAttribute("paymantsValueBack", backResult);
			report.setAttribute("paymantsAllow", "true");
			// gBStart is the payment count minus 1.
			report.setAttribute("gBStart", payments.size() - 1);
		}
	}

	/**
	 * Builds one front row: four payment columns, then a dash-joined document summary, then the
	 * document's mode code column. The summary holds the code, sum, currency, number, "/payment
	 * date", document date, mode, and unp code or idNumberFL. fillChar only pads, so a long value
	 * widens the row past 55.
	 */
	private String getGBresult(Instance payment, Instance doc) {
		String result = "";
		// Dates print as eight digits in ddMMyyyy form.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		// графа1 платежа
		if (Util.get(payment, "payment.code") != null) {
			result = result.concat(
					fillChar(Format.c(Util.get(payment, "payment.code")),
							GB_FRONT_COL1_WIDTH, ' ')).concat("|");
		} else {
			result = result.concat(fillChar("", GB_FRONT_COL1_WIDTH, ' ')).concat(
					"|");
		}
		// графа2 платежа
		if (Util.get(payment, "sum") != null) {
			result = result.concat(
					fillChar(Format.c(Util.get(payment, "sum")),
							GB_FRONT_COL2_WIDTH, ' ')).concat("|");
		} else {
			result = result.concat(fillChar("", GB_FRONT_COL2_WIDTH, ' ')).concat(
					"|");
		}

		// графа3 платежа
		if (Util.get(payment, "beforeSum") != null) {
			result = result.concat(
					fillChar(Format.c(Util.get(payment, "beforeSum")),
							GB_FRONT_COL3_WIDTH, ' ')).concat("|");
		} else {
			result = result.concat(fillChar("", GB_FRONT_COL3_WIDTH, ' ')).concat(
					"|");
		}
		// графа4 платежа
		if (Util.get(payment, "changedSum") != null) {
			result = result.concat(
					fillChar(Format.c(Util.get(payment, "changedSum")),
							GB_FRONT_COL4_WIDTH, ' ')).concat("|");
		} else {
			result = result.concat(fillChar("", GB_FRONT_COL4_WIDTH, ' ')).concat(
					"|");
		}
		if (doc != null) {
			String temp = "";
			if (Util.get(payment, "payment.code") != null) {
				temp = temp.concat(Format.c(Util.get(payment, "payment.code")));
			}
			if (Util.get(doc, "sum") != null) {
				temp = temp.concat("-").concat(Format.c(Util.get(doc, "sum")));
			}
			// The document's currency takes precedence over the payment's currency.
			if (Util.get(doc, "currency.code") != null) {
				temp = temp.concat("-").concat(
						Format.c(Util.get(doc, "currency.code")));
			} else {
				if (Util.get(payment, "currency.code") != null) {
					temp = temp.concat("-").concat(
							Format.c(Util.get(payment, "currency.code")));
				}
			}
			if (Util.get(doc, "numberDoc") != null) {
				temp = temp.concat("-").concat(
						Format.c(Util.get(doc, "numberDoc")));
			}
			if (Util.get(doc, "paymentDate") != null) {
				temp = temp.concat("/").concat(
						sdf.format(Util.get(doc, "paymentDate")));
			}
			if (Util.get(doc, "docDate") != null) {
				temp = temp.concat("-").concat(
						sdf.format(Util.get(doc, "docDate")));
			}
			if (Util.get(doc, "mode.code") != null) {
				temp = temp.concat("-").concat(
						Format.c(Util.get(doc, "mode.code")));
			}
			if (Util.get(doc, "unp.code") != null) {
				temp = temp.concat("-").concat(
						Format.c(Util.get(doc, "unp.code")));
			} else if (Util.get(doc, "idNumberFL") != null) {
				temp = temp.concat("-").concat(
						Format.c(Util.get(doc, "idNumberFL")));
			}
			result = result.concat(
					fillChar(temp, GB_FRONT_COL5_WIDTH, ' ')).concat("|");
			if (Util.get(doc, "mode.code") != null) {
				result = result.concat(fillChar(
						Format.c(Util.get(doc, "mode.code")),
						GB_FRONT_COL6_WIDTH, ' '));
			} else {
				result = result.concat(fillChar("", GB_FRONT_COL6_WIDTH, ' '));
			}
		} else {
			result = result.concat(fillChar("", GB_FRONT_COL5_WIDTH, ' ')).concat(
					"|").concat(fillChar("", GB_FRONT_COL6_WIDTH, ' '));
		}
		return result;
	}

	/**
	 * Builds one reverse entry for a payment: its four columns, then one getGBdoc block per
	 * document. Documents after the first get blank columns 1–4 so that each starts a new
	 * 91-character row. A payment with no documents gets empty columns 5 and 6.
	 */
	private String getGBresultBack(Instance payment) {
		String result = "";
		// графа1 платежа
		if (Util.get(payment, "payment.code") != null) {
			result = result.concat(
					fillChar(Format.c(Util.get(payment, "payment.code")),
							GB_BACK_COL1_WIDTH, ' ')).concat("|");
		} else {
			result = result.concat(fillChar("", GB_BACK_COL1_WIDTH, ' ')).concat(
					"|");
		}
		// графа2 платежа
		if (Util.get(payment, "sum") != null) {
			result = result.concat(
					fillChar(Format.c(Util.get(payment, "sum")),
							GB_BACK_COL2_WIDTH, ' ')).concat("|");
		} else {
			result = result.concat(fillChar("", GB_BACK_COL2_WIDTH, ' ')).concat(
					"|");
		}

		// графа3 платежа
		if (Util.get(payment, "beforeSum") != null) {
			result = result.concat(
					fillChar(Format.c(Util.get(payment, "beforeSum")),
							GB_BACK_COL3_WIDTH, ' ')).concat("|");
		} else {
			result = result.concat(fillChar("", GB_BACK_COL3_WIDTH, ' ')).concat(
					"|");
		}
		// графа4 платежа
		if (Util.get(payment, "changedSum") != null) {
			result = result.concat(
					fillChar(Format.c(Util.get(payment, "changedSum")),
							GB_BACK_COL4_WIDTH, ' ')).concat("|");
		} else {
			result = result.concat(fillChar("", GB_BACK_COL4_WIDTH, ' ')).concat(
					"|");
		}
		Collection<Instance> docs = (Collection<Instance>) Util.get(payment,
				"KDTPaymentDocument");
		boolean isFirstDoc = true;

		if (docs != null && docs.size() > 0) {
			for (Instance doc : docs) {
				if (!isFirstDoc) {
					result = result.concat(
							fillChar("", GB_BACK_COL1_WIDTH, ' ')).concat("|");
					result = result.concat(
							fillChar("", GB_BACK_COL2_WIDTH, ' ')).concat("|");
					result = result.concat(
							fillChar("", GB_BACK_COL3_WIDTH, ' ')).concat("|");
					result = result.concat(
							fillChar("", GB_BACK_COL4_WIDTH, ' ')).concat("|");
				}
				result = result.concat(getGBdoc(payment, doc));
				isFirstDoc = false;
			}
		} else {
			result = result.concat(fillChar("", GB_BACK_COL5_WIDTH, ' ')).concat(
					"|").concat(fillChar("", GB_BACK_COL6_WIDTH, ' '));
			return result;
		}
		return result;
	}

	/**
	 * Fills reverse columns 5 and 6 for one document, splitting a summary longer than 39
	 * characters at its "-" separators into 39-wide lines. Only the first line carries the mode
	 * code; later lines get blank columns 1–4. For example, pieces of 20 and 25 characters give a
	 * first line of the 20-character piece plus "-", padded to 39 and closed with "|", and the
	 * second line starts with the 25-character piece.
	 */
	private String getGBdoc(Instance payment, Instance doc) {
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
		String result = "";
		String temp = "";
		if (Util.get(payment, "payment.code") != null) {
			temp = temp.concat(Format.c(Util.get(payment, "payment.code")));
		}
		if (Util.get(doc, "sum") != null) {
			temp = temp.concat("-").concat(Format.c(Util.get(doc, "sum")));
		}
		if (Util.get(doc, "currency.code") != null) {
			temp = temp.concat("-").concat(
					Format.c(Util.get(doc, "currency.code")));
		} else {
			if (Util.get(payment, "currency.code") != null) {
				temp = temp.concat("-").concat(
						Format.c(Util.get(payment, "currency.code")));
			}
		}
		if (Util.get(doc, "numberDoc") != null) {
			temp = temp.concat("-").concat(Format.c(Util.get(doc, "numberDoc")));
		}
		if (Util.get(doc, "paymentDate") != null) {
			temp = temp.concat("/").concat(
					sdf.format(Util.get(doc, "paymentDate")));
		}
		if (Util.get(doc, "docDate") != null) {
			temp = temp.concat("-")
					.concat(sdf.format(Util.get(doc, "docDate")));
		}
		if (Util.get(doc, "mode.code") != null) {
			temp = temp.concat("-").concat(Format.c(Util.get(doc, "mode.code")));
		}
		if (Util.get(doc, "unp.code") != null) {
			temp = temp.concat("-").concat(Format.c(Util.get(doc, "unp.code")));
		} else if (Util.get(doc, "idNumberFL") != null) {
			temp = temp.concat("-").concat(
					Format.c(Util.get(doc, "idNumberFL")));
		}
		if (temp.length() > GB_BACK_COL5_WIDTH) {
			String[] list = temp.split("-");
			List<String> lines = new ArrayList<String>();
			String line = "";
			for (String s : list) {
				// A piece joins the current line, rejoined with "-", as long as the line stays
				// under 39 characters.
				if (line.length() + s.length() < GB_BACK_COL5_WIDTH) {
					if (line.length() > 0) {
						line = line.concat("-");
					}
					line = line.concat(s);
				} else {
					if (s.length() < GB_BACK_COL5_WIDTH) {
						if (line.length() < GB_BACK_COL5_WIDTH) {
							line = line.concat("-");
							line = fillChar(line, GB_BACK_COL5_WIDTH, ' ');
						}
						line = line.concat("|");
						lines.add(line);
						line = s;
					} else {
						if (line.length() > 0) {
							line = line.concat("-");
						}
						// A piece of 39 or more characters is cut to fill the current line, and
						// its remainder starts the next line.
						int n = GB_BACK_COL5_WIDTH - line.length();
						line = line.concat(s.substring(0, n));
						lines.add(line);
						line = s.substring(n);
					}
				}
			}
			// The last line is padded and closed with "|" like the others.
			line = fillChar(line, GB_BACK_COL5_WIDTH, ' ');
			line = line.concat("|");
			lines.add(line);
			boolean isFirst = true;
			for (String s : lines) {
				if (!isFirst) {
					result = result.concat(
							fillChar("", GB_BACK_COL1_WIDTH, ' ')).concat("|");
					result = result.concat(
							fillChar("", GB_BACK_COL2_WIDTH, ' ')).concat("|");
					result = result.concat(
							fillChar("", GB_BACK_COL3_WIDTH, ' ')).concat("|");
					result = result.concat(
							fillChar("", GB_BACK_COL4_WIDTH, ' ')).concat("|");
				}
				result = result.concat(s);
				if (isFirst && (Util.get(doc, "mode.code") != null)) {
					result = result.concat(fillChar(
							Format.c(Util.get(doc, "mode.code")),
							GB_BACK_COL6_WIDTH, ' '));
				} else {
					result = result.concat(fillChar("", GB_BACK_COL6_WIDTH, ' '));
				}
				isFirst = false;
			}
			return result;
		}
		result = result.concat(
				fillChar(temp, GB_BACK_COL5_WIDTH, ' ')).concat("|");
		if (Util.get(doc, "mode.code") != null) {
			result = result.concat(fillChar(
					Format.c(Util.get(doc, "mode.code")), GB_BACK_COL6_WIDTH,
					' '));
		} else {
			result = result.concat(fillChar("", GB_BACK_COL6_WIDTH, ' '));
		}
		return result;
	}

	/**
	 * Right-pads s with c up to fixedLength and never shortens it: fillChar("ab", 4, ' ') gives
	 * "ab  ", and a five-character value stays five characters.
	 */
	private static String fillChar(String s, int fixedLength, char c) {
		if (fixedLength < s.length()) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s);

		for (int i = 0; i < fixedLength - s.length(); i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Totals box B by summing changedSum over all calculation details with BigDecimal.valueOf, so
	 * each double enters as its decimal string. The sum is then rounded half up to two places:
	 * 10.005 + 0.1 = 10.105 becomes 10.11. With no details the total is 0.0.
	 */
	private void addGBSum(Report report, Instance instance) {
		BigDecimal result = BigDecimal.ZERO;
		Collection<Instance> col = (Collection<Instance>) Util.get(instance,
				"calculationDetalis");
		if (col != null) {
			for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
				Instance in = it.next();
				Double val = (Double) Util.get(in, "changedSum");
				if (val != null) {
					result = result.add(BigDecimal.valueOf(val.doubleValue()));
				}
			}
		}
		report.setAttribute("sumGB", result.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
	}

	/**
	 * Sets the name part of a subject box, preferring the organisation name over the personal
	 * name. A name up to width characters stays on the front. A longer name puts the marker on the
	 * front and the box label, a field label and the name on the back, with a line break after 94
	 * characters and, for organisations, another after 188.
	 */
	private void subjectNamePrint(Report report, String nameOrg,
			String nameFio, int width, String subjectType) {
		if (nameOrg == null)
			nameOrg = "";
		if (nameFio == null)
			nameFio = "";
		String tmp = "";
		if ("sender".equals(subjectType)) {
			tmp = " 02. Отправитель/Экспортер.";
		}
		if ("recipient".equals(subjectType)) {
			tmp = " 08. Получатель.";
		}
		if ("declarant".equals(subjectType)) {
			tmp = " 14. Декларант.";
		}
		if ("payer".equals(subjectType)) {
			tmp = " 09. Лицо, ответств. за фин. урег.";
		}
		if (nameOrg.length() > 0 || nameFio.length() > 0) {
			if (nameOrg.length() > 0) {
				if (nameOrg.length() <= width) {
					report.setAttribute(subjectType.concat("NameFrontText"),
							nameOrg);
					report.setAttribute(subjectType.concat("NameBackText"), "");
					report.setAttribute(subjectType.concat("NamePrintBack"),
							"false");
				} else {
					report.setAttribute(subjectType.concat("NameFrontText"),
							"СМ.ОБОРОТ");
					tmp = tmp.concat(" Наименование: ").concat(nameOrg);
					// For example, a 16-character label, a 15-character field label and an
					// 80-character name total 111 characters, giving a 94-character line and a
					// 17-character line.
					if (tmp.length() > 94) {
						if (tmp.length() > 94 * 2)
							tmp = tmp
									.substring(0, 94)
									.concat("\n")
									.concat(tmp.substring(94, 94 * 2))
									.concat("\n")
									.concat(
											tmp.substring(94 * 2, tmp.length()));
						else
							tmp = tmp.substring(0, 94).concat("\n").concat(
									tmp.substring(94, tmp.length()));
					}
					report.setAttribute(subjectType.concat("NameBackText"), tmp);
					report
							.setAttribute(subjectType.concat("NamePrintBack"),
									"true");
				}
			} else if (nameFio.length() > 0) {
				if (nameFio.length() <= width) {
					report.setAttribute(subjectType.concat("NameFrontText"),
							nameFio);
					report.setAttribute(subjectType.concat("NameBackText"), "");
					report.setAttribute(subjectType.concat("NamePrintBack"),
							"false");
				} else {
					report.setAttribute(subjectType.concat("NameFrontText"),
							"СМ.ОБОРОТ");
					tmp = tmp.concat(" Фамилия, имя, отчество: ").concat(
							nameFio);
					if (tmp.length() > 94) {
						tmp = tmp.substring(0, 94).concat("\n").concat(
								tmp.substring(94, tmp.length()));
					}
					report.setAttribute(subjectType.concat("NameBackText"), tmp);
					report
							.setAttribute(subjectType.concat("NamePrintBack"),
									"true");
				}
			}
		}
	}

	/**
	 * Builds the front and back text of the subject box type ("sender", "recipient", "payer" or
	 * "declarant") within w characters per row and h rows. The name, the address with contacts and
	 * the branch with contacts are each padded to whole rows. If the total plus the branch label
	 * exceeds w × h, parts move to 94-character reverse rows and <type>AllowBack is set.
	 */
	@SuppressWarnings("unchecked")
	protected void addSubjectInfo(Report report, Instance instance,
			String type, int w, int h) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		String Front = "", Address = "", Branch = "", Back = "", Pass = "";
		Boolean isPass = true;
		Boolean printBack = false;
		String allowBackText = " СМ.ОБОРОТ";

		// Only the recipient box gets the counterpart marker, and only when contractorIndicator is
		// true.
		if ((Util.get(instance, "contractorIndicator") != null)
				&& ((Boolean) Util.get(instance, "contractorIndicator") == true)
				&& type.equals("recipient")) {
			Front = " КОНТРАГЕНТ ";
		}

		if (!Util.isEmptyOrNull(instance, type + "IdCard.numberRB")) {
			String RB = (String) Util.get(instance, type + "IdCard.numberRB");

		}

		if (!Util.isEmptyOrNull(instance, type + ".code")) {
			String orgCode = (String) Util.get(instance, type + ".code");

		}

		// The personal name and the organisation name are both appended when both exist. isPass
		// becomes false once an organisation name is found, which leaves out the identity-document
		// part.
		if (Util.get(instance, type + "IdCard.FIO") != null) {
			Front = Front.concat((String) Util.get(instance, type + "IdCard.FIO"));
		}

		if (Util.get(instance, type + ".name") != null) {
			Front = Front.concat((String) Util.get(instance, type + ".name"));
			isPass = false;
		}

		// When the declarant-equal flag is set, the whole name text is replaced by a reference to
		// box 14.
		if (Util.get(instance, type + "DeclarantEqualFlag") != null
				&& ((Boolean) Util.get(instance, type + "DeclarantEqualFlag"))) {
			Front = "см. графу 14 КДТ";
		}

		// Pads to a whole number of w-wide rows; with w = 39, a 45-character name becomes 78.
		if (Front.length() > 0) {
			int nn = w - (Front.length() % w);
			nn = nn % w;
			for (int j = 0; j < nn; j++)
				Front = Front.concat(" ");
		}
		// The address comes from the organisation fields when a name is set, otherwise from the
		// personal id-card fields when a personal name is set. Contacts are added as " name -
		// contact;" for entries that have both values.
		if (Util.get(instance, type + ".name") != null) {
			if (Util.get(instance, type + ".postalCode") != null) {
				Address = Address.concat((String) Util.get(instance, type + ".postalCode"));
			}
			if (Util.get(instance, type + "OrgRegCountryCode.short") != null) {
				Address = Address
						.concat(" ")
						.concat(
								(String) Util.get(instance, type + "OrgRegCountryCode.short"));
			}
			if (Util.get(instance, type + ".region") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + ".region"));
			}
			if (Util.get(instance, type + ".district") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + ".district"));
			}
			if (Util.get(instance, type + ".city") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + ".city"));
			}
			if (Util.get(instance, type + ".settlement") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + ".settlement"));
			}
			if (Util.get(instance, type + ".streetHouse") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + ".streetHouse"));
			}
			if (Util.get(instance, type + ".house") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + ".house"));
			}
			if (Util.get(instance, type + ".room") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + ".room"));
			}
			if (!Address.equals(""))
				Address = Address.concat(". ");

			// вывод телефаксов и email'ов для организации
			Collection<Instance> emails = null;

			if (type.equals("sender"))
				emails = (Collection<Instance>) Util.get(instance,
						"KDTContactListSender");
			if (type.equals("recipient"))
				emails = (Collection<Instance>) Util.get(instance,
						"KDTContactListRecipient");
			if (type.equals("payer"))
				emails = (Collection<Instance>) Util.get(instance,
						"KDTContactListPayer");
			if (type.equals("declarant"))
				emails = (Collection<Instance>) Util.get(instance,
						"KDTContactListDeclarant");

			if (emails != null && emails.size() > 0) {
				for (Instance email : emails) {
					if (Util.get(email, "name") != null
							&& Util.get(email, "contact") != null) {
						Address = Address.concat(" ").concat(
								(String) Util.get(email, "name")).concat(
								" - " + ((String) Util.get(email, "contact"))
										+ ";");
					}

				}
			}
		} else if (Util.get(instance, type + "IdCard.FIO") != null) {
			if (Util.get(instance, type + "IdCard.postalCode") != null) {
				Address = Address.concat((String) Util.get(instance,
						type + "IdCard.postalCode"));
			}
			if (Util.get(instance, type + "IdCardRegCountry.short") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance,
								type + "IdCardRegCountry.short"));
			}
			if (Util.get(instance, type + "IdCard.region") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + "IdCard.region"));
			}
			if (Util.get(instance, type + "IdCard.district") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + "IdCard.district"));
			}
			if (Util.get(instance, type + "IdCard.city") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + "IdCard.city"));
			}
			if (Util.get(instance, type + "IdCard.settlement") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type
								+ "IdCard.settlement"));
			}
			if (Util.get(instance, type + "IdCard.streetHouse") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type
								+ "IdCard.streetHouse"));
			}
			if (Util.get(instance, type + "IdCard.house") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + "IdCard.house"));
			}
			if (Util.get(instance, type + "IdCard.room") != null) {
				Address = Address.concat(" ").concat(
						(String) Util.get(instance, type + "IdCard.room")
								+ ". ");
			}
			if (!Address.equals(""))
				Address.concat(". ");

			// вывод телефаксов и email'ов для физ. лиц
			Collection<Instance> emails = null;
			if (type.equals("sender"))
				emails = (Collection<Instance>) Util.get(instance,
						"KDTContactListSender");
			if (type.equals("recipient"))
				emails = (Collection<Instance>) Util.get(instance,
						"KDTContactListRecipient");
			if (type.equals("payer"))
				emails = (Collection<Instance>) Util.get(instance,
						"KDTContactListPayer");
			if (type.equals("declarant"))
				emails = (Collection<Instance>) Util.get(instance,
						"KDTContactListDeclarant");

			if (emails != null && emails.size() > 0) {
				for (Instance email : emails) {
					if (Util.get(email, "name") != null
							&& Util.get(email, "contact") != null) {
						Address = Address.concat(" ").concat(
								(String) Util.get(email, "name")).concat(
								" - " + ((String) Util.get(email, "contact"))
										+ ";");
					}

				}
			}
		}
		// For persons without an organisation name, the document number, the issue date as
		// dd.MM.yyyy and numberRB follow the address after a comma.
		if (isPass == true) {
			if (Util.get(instance, type + "IdCard.number") != null) {
				Pass = " ".concat((String) Util.get(instance, type
						+ "IdCard.number"));
			}
			if (Util.get(instance, type + "IdCard.dateOfGrant") != null) {
				Pass = Pass
						.concat(" ")
						.concat(sdf.format(
								Util.get(instance, type + "IdCard.dateOfGrant")));
			}

			if (Util.get(instance, type + "IdCard.numberRB") != null) {
				Pass = Pass.concat(" ").concat(
						(String) Util.get(instance, type + "IdCard.numberRB"));
			}
			if (Pass.length() > 0)
				Address = Address.concat(",").concat(Pass);
		}
		if (Address.length() > 0) {
			int nn = w - (Address.length() % w);
			nn = nn % w;
			for (int j = 0; j < nn; j++)
				Address = Address.concat(" ");
		}
		// Builds the branch text from the subject's branch fields and its branch contact list, in
		// the same way as the address.
		if (Util.get(instance, type + "Branch.code") != null) {
			Branch = Branch.concat((String) Util.get(instance, type + "Branch.code"));
		}
		if (Util.get(instance, type + "Branch.name") != null) {
			Branch = Branch.concat(" ").concat(
					(String) Util.get(instance, type + "Branch.name"));
		}
		if (Util.get(instance, type + "Branch.postalCode") != null) {
			Branch = Branch.concat(" ").concat(
					(String) Util.get(instance, type + "Branch.postalCode"));
		}
		if (Util.get(instance, type + "Branch.region") != null) {
			Branch = Branch.concat(" ").concat(
					(String) Util.get(instance, type + "Branch.region"));
		}
		if (Util.get(instance, type + "Branch.district") != null) {
			Branch = Branch.concat(" ").concat(
					(String) Util.get(instance, type + "Branch.district"));
		}
		if (Util.get(instance, type + "Branch.city") != null) {
			Branch = Branch.concat(" ").concat(
					(String) Util.get(instance, type + "Branch.city"));
		}
		if (Util.get(instance, type + "Branch.settlement") != null) {
			Branch = Branch.concat(" ").concat(
					(String) Util.get(instance, type + "Branch.settlement"));
		}
		if (Util.get(instance, type + "Branch.streetHouse") != null) {
			Branch = Branch.concat(" ").concat(
					(String) Util.get(instance, type + "Branch.streetHouse"));
		}
		if (Util.get(instance, type + "Branch.house") != null) {
			Branch = Branch.concat(" ").concat(
					(String) Util.get(instance, type + "Branch.house"));
		}
		if (Util.get(instance, type + "Branch.room") != null) {
			Branch = Branch.concat(" ").concat(
					(String) Util.get(instance, type + "Branch.room"));
		}
		if (!Branch.equals(""))
			Branch = Branch.concat(". ");

		// вывод телефаксов и email'ов для подразделения
		Collection<Instance> emails = null;

		if (type.equals("sender"))
			emails = (Collection<Instance>) Util.get(instance,
					"KDTContactListBranchSender");
		if (type.equals("recipient"))
			emails = (Collection<Instance>) Util.get(instance,
					"KDTContactListBranchRecipient");
		if (type.equals("payer"))
			emails = (Collection<Instance>) Util.get(instance,
					"KDTContactListBranchPayer");
		if (type.equals("declarant"))
			emails = (Collection<Instance>) Util.get(instance,
					"KDTContactListBranchDeclarant");

		if (emails != null && emails.size() > 0) {
			for (Instance email : emails) {
				if (Util.get(email, "name") != null
						&& Util.get(email, "contact") != null) {
					Branch = Branch.concat(" ").concat(
							(String) Util.get(email, "name")).concat(
							" - " + ((String) Util.get(email, "contact")) + ";");
				}

			}
		}

		if (Branch.length() > 0) {
			int nn = w - (Branch.length() % w);
			nn = nn % w;
			for (int j = 0; j < nn; j++)
				Branch = Branch.concat(" ");
		}

		// With w = 39 and h = 6 the limit is 234. A 78-character name, a 117-character address, a
		// 39-character branch and the 28-character label give 262, so the box uses the reverse.
		if ((Front.length() + Address.length() + ("Обособленное подразделение: ")
				.length()) + Branch.length() > w * h) {
			printBack = true;

			if (type.equals("sender")) {
				Back = Back.concat("2 Отправитель/Экспортер");
			}
			if (type.equals("recipient")) {
				Back = Back.concat("8 Получатель");
			}
			if (type.equals("payer")) {
				Back = Back.concat("9 Лицо, ответств. за фин. урег.");
			}
			if (type.equals("declarant")) {
				Back = Back.concat("14 Декларант");
			}
			// The title is padded to one full 94-character row so that the address or branch
			// starts on a new reverse row.
			int nn = 94 - Back.length() % 94;
			nn = nn % 94;
			for (int j = 0; j < nn; j++)
				Back = Back.concat(" ");
			// The address moves to the reverse only when name and address alone exceed w × h;
			// otherwise it stays on the front and only the branch goes to the reverse. In the
			// example above, 78 + 117 = 195 stays on the front.
			if ((Front.length() + Address.length()) > (w * h)) {
				// The label also names the document when an identity-document part was built.
				if (isPass && Pass.length() > 0) {
					Back = Back.concat("Адрес, документ: ").concat(Address.trim());
				} else {
					Back = Back.concat("Адрес: ").concat(Address.trim());
				}
				nn = 94 - Back.length() % 94;
				nn = nn % 94;
				for (int j = 0; j < nn; j++)
					Back = Back.concat(" ");
			} else {
				Front = Front.concat(Address);
			}
			if (Branch.length() > 0)
				Back = Back.concat("Обособленное подразделение: ").concat(
						Branch.trim());

		} else {
			// When everything fits, the branch, if present, follows the address on the front after
			// its label.
			Front = Front.concat(Address);
			if (Branch.length() > 0)
				Front = Front.concat(
						"Обособленное подразделение: ")
						.concat(Branch);
		}

		// Attributes are keyed by type, e.g. senderFront and senderBack.
		report.setAttribute(type + "Front", Front);
		report.setAttribute(type + "Back", Back);

		if (printBack) {
			report.setAttribute(type + "AllowBack", "true");
			report.setAttribute(type + "AllowBackText", allowBackText);
		} else {
			report.setAttribute(type + "AllowBack", "false");
		}
	}
}
