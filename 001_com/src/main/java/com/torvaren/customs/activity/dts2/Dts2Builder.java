/*
 * Renders a multi-blank printable declaration from the form instance stored in the session, as
 * Cp1251 text. build splits the wares into four groups by cost-method code and sets instance-level
 * mark flags. It then writes one main blank from the M templates, followed by detail blanks from
 * the D1–D4 templates at three wares per blank. Each blank is followed by "$$$$$$$$$$" marker
 * lines. The whole sequence is rendered twice, the second time with the report engine's empty flag
 * set. The flag fields are set during build and never reset, and the activity creates a new
 * builder per request.
 */
package com.torvaren.customs.activity.dts2;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.configurator.Instance;

public class Dts2Builder {
	/**
	 * Each blank uses a TXT/XML pair: the TXT path goes to ReportBuilder.createReport, and the XML
	 * path goes to report.apply before the blank is written out.
	 */
	static String M_TXT = "report/dts2/M.TXT";
	static String M_XML = "report/dts2/M.XML";
	static String D1_TXT = "report/dts2/D1.TXT";
	static String D1_XML = "report/dts2/D1.XML";
	static String D2_TXT = "report/dts2/D2.TXT";
	static String D2_XML = "report/dts2/D2.XML";
	static String D3_TXT = "report/dts2/D3.TXT";
	static String D3_XML = "report/dts2/D3.XML";
	static String D4_TXT = "report/dts2/D4.TXT";
	static String D4_XML = "report/dts2/D4.XML";

	/**
	 * Text placed in a field whose content overflows its printed area, pointing to the reverse
	 * side.
	 */
	static String LOOK_TURN = "СМ.ОБОРОТ";
	/**
	 * Wares per detail blank; it also sets the width of each getSumCollection slice, while
	 * getCount and the ware start offsets use a literal 3.
	 */
	static short WARES_PER_PAGE = 3;
	/**
	 * These flags become the X marks x1–x7 on the main blank; method6_print is also set as a side
	 * effect of addToWaresByMethod.
	 */
	private Boolean method2_print = false;
	private Boolean method3_print = false;
	private Boolean method4_print = false;
	private Boolean method5_print = false;
	private Boolean method6_print = false;
	private Boolean method6_1_print = false;
	private Boolean differentMethods_print = false;
	/**
	 * Only one title, so the copy loop in build runs once per pass and copyNumber is always 1.
	 */
	static String[] PAGE_TITLES = { "ЭКЗЕМПЛЯР1" };

	private StringBuilder sb = new StringBuilder();

	public void resetSb() {
		sb.delete(0, sb.length());
	}

	public byte[] build(Context ctx) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The encoding matches the cp1251 charset the activity declares in the response header.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));

		Form form = (Form) ctx.getSessionObject("_form");
		Instance instance = form.getInstance();
		Collection<Instance> wares = (Collection) Util.get(instance, "wares");

		// Number of three-ware blanks for all wares, e.g. 7 wares give "3".
		String colForm = getCount(wares);

		// Стоимостной метод
		int size = 0;
		int methodsCount = 0;

		Collection<Instance> wares1 = new ArrayList();

		// Codes "2" and "3" both go into wares1, so the list size is recorded after "2" to tell
		// whether "3" added anything.
		addToWaresByMethod(wares, wares1, "2");
		if ((wares1 != null) && (wares1.size() > 0)) {
			method2_print = true;
			++methodsCount;
			size = wares1.size();
		}

		// Example: 4 wares with code 2 and 1 with code 3 give size 4 and then 5, so both x1 and x2
		// flags are set and methodsCount becomes 2.
		addToWaresByMethod(wares, wares1, "3");
		if ((wares1 != null) && (wares1.size() > size)) {
			method3_print = true;
			++methodsCount;
		}

		Integer wares1Count = (wares1 != null) ? wares1.size() : 0;

		Collection<Instance> wares2 = new ArrayList();

		addToWaresByMethod(wares, wares2, "4");
		if ((wares2 != null) && (wares2.size() > 0)) {
			method4_print = true;
			++methodsCount;
		}
		Integer wares2Count = (wares2 != null) ? wares2.size() : 0;

		Collection<Instance> wares3 = new ArrayList();

		addToWaresByMethod(wares, wares3, "5");
		if ((wares3 != null) && (wares3.size() > 0)) {
			method5_print = true;
			++methodsCount;
		}
		Integer wares3Count = (wares3 != null) ? wares3.size() : 0;

		Collection<Instance> wares4 = new ArrayList();

		// Code "1" wares form the fourth group, which is rendered with the D4 templates and marked
		// by x6.
		addToWaresByMethod(wares, wares4, "1");
		if ((wares4 != null) && (wares4.size() > 0)) {
			method6_1_print = true;
			++methodsCount;
		}
		Integer wares4Count = (wares4 != null) ? wares4.size() : 0;

		// If more than one group (counting codes 2 and 3 separately) has wares, only the combined
		// x7 mark is printed and every single-method mark is cleared, including the code-6 one.
		if (methodsCount > 1) {
			differentMethods_print = true;

			method2_print = false;
			method3_print = false;
			method4_print = false;
			method5_print = false;
			method6_print = false;
			method6_1_print = false;
		}

		// The code-6 mark survives only when no ware has code "1".
		method6_print = (method6_print && !(method6_1_print));

		// Detail blanks per group, rounded up: a group of 4 wares needs 2 blanks; an empty group
		// needs 0.
		int n1 = Integer.valueOf(getCount(wares1));
		int n2 = Integer.valueOf(getCount(wares2));
		int n3 = Integer.valueOf(getCount(wares3));
		int n4 = Integer.valueOf(getCount(wares4));

		Report report = null;

		boolean empty = false;
		// Runs exactly two passes: first with empty=false, then with empty=true; the toggle at the
		// bottom ends the loop after the second.
		while (true) {
			for (int i = 0; i < PAGE_TITLES.length; ++i) {
				report = ReportBuilder.createReport("report/dts2/M.TXT",
						instance, empty);
				// Builds " name - contact;" for each contact that has both values, e.g. two
				// contacts give " A - 1; B - 2;"; entries missing either value are skipped.
				String contactString = "";
				Collection<Instance> contacts = null;
				contacts = (Collection) Util.get(instance,
						"Dts2ContactListFiller");
				if ((contacts != null) && (contacts.size() > 0)) {
					for (Instance contact : contacts) {
						if (Util.get(contact, "name") == null
								|| Util.get(contact, "contact") == null)
							continue;
						contactString = contactString
								.concat(" ")
								.concat((String) Util.get(contact, "name"))
								.concat(new StringBuilder(" - ").append(
										(String) Util.get(contact, "contact"))
										.append(";").toString());
					}
				}
				report.setAttribute("contacts", contactString);
				report.setAttribute("waresSize", Integer.valueOf(wares.size()));
				report.setAttribute("blankNumber", Integer.valueOf(1));
				report.setAttribute("copyNumber", Integer.valueOf(i + 1));
				report.setAttribute("colForm", colForm);
				report.setAttribute("pageTitle", PAGE_TITLES[i]);
				report.setAttribute("copyCount", Integer
						.valueOf(PAGE_TITLES.length));
				report.setAttribute("lookTurn", LOOK_TURN);
				report.setAttribute("space", " ");
				// The builder itself is bound under these keys, so the templates can reach it
				// through the report.
				report.setAttribute("#${currencyExchange}", this);
				report.setAttribute("#${currencyExchangeUSD}", this);
				report.setAttribute("#${currencyExchangeEUR}", this);
				report.setAttribute("#${eCargo}", this);
				report.setAttribute("#${uniqueKey}", this);
				report.setAttribute("x1", method2_print.booleanValue() ? "X"
						: "");
				report.setAttribute("x2", method3_print.booleanValue() ? "X"
						: "");
				report.setAttribute("x3", method4_print.booleanValue() ? "X"
						: "");
				report.setAttribute("x4", method5_print.booleanValue() ? "X"
						: "");
				report.setAttribute("x5", method6_print.booleanValue() ? "X"
						: "");
				report.setAttribute("x6", method6_1_print.booleanValue() ? "X"
						: "");
				report.setAttribute("x7",
						differentMethods_print.booleanValue() ? "X" : "");
				// Detail blanks beyond the first, e.g. groups of 5 and 2 wares give 2 + 1 - 1 = 2;
				// with no wares at all this is -1.
				report.setAttribute("addBlankCount",
						Integer.valueOf(n1 + n2 + n3 + n4 - 1));

				// Each call sets a field's overflow mark, allow flag and start index from the
				// collection's size versus the rows the main blank holds, e.g. 7 delivery terms
				// against 5 rows give g3start 4.
				addExternalCollection(report, instance, "deliveryTerms",
						Integer.valueOf(5), "g3printback", "g3allow", "g3start");
				addExternalCollection(report, instance, "invoiceDocuments",
						Integer.valueOf(2), "g4printback", "g4allow", "g4start");
				addExternalCollection(report, instance, "invoiceDocuments1",
						Integer.valueOf(2), "g5printback", "g5allow", "g5start");
				addExternalCollection(report, instance, "reasons",
						Integer.valueOf(2), "g7printback", "g7allow", "g7start");
				// The reasons collection must be present here, since its size is read directly;
				// more than two reasons add extra row spacing.
				if (((Collection) Util.get(instance, "reasons")).size() > 2) {
					report.setAttribute("doubleRowSpace", " \n ");
				}
				addExternalCollection(report, instance, "invoiceDocuments2",
						Integer.valueOf(4), "g8printback", "g8allow", "g8start");
				addExternalCollection(report, instance, "phones",
						Integer.valueOf(5), "g10printback", "g10allow",
						"g10start");

				report.apply(M_XML);
				report.append(writer);
				// Marker after the main blank, e.g. "$$$$$$$$$$mblank1,1" for copy 1.
				writer.println(new StringBuilder("$$$$$$$$$$mblank").append(
						i + 1).append(",1").toString());

				// The main report's sub-reports (overflow text for the reverse side) are written
				// after the main blank; the detail blanks are emitted only once the iterator is
				// exhausted, then the loop breaks.
				boolean det = false;
				Iterator iterator = report.getReports().iterator();
				while (true) {
					if (!(iterator.hasNext())) {
						// A turn marker follows only when at least one sub-report was written.
						if (det) {
							writer.println(new StringBuilder(
									"$$$$$$$$$$turn").append(i + 1).append(",1")
									.toString());
						}
						// Detail blank k of group 1 covers wares k*3 to k*3+2 of wares1; its
						// blankNumber counts detail blanks from 1, while its marker counts from 2
						// because the main blank is 1.
						int k = 0;
						while (k < n1) {
							report = ReportBuilder.createReport(D1_TXT,
									instance, empty);
							report.setAttribute("wares1", wares1);
							report.setAttribute("allWaresSize",
									Integer.valueOf(wares.size()));
							report.setAttribute("waresSize", wares1Count);
							report.setAttribute("copyNumber", Integer
									.valueOf(i + 1));
							report.setAttribute("blankNumber",
									Integer.valueOf(k + 1));
							report.setAttribute("ware1start",
									Integer.valueOf(k * 3));
							report.setAttribute("ware2start",
									Integer.valueOf(k * 3 + 1));
							report.setAttribute("ware3start",
									Integer.valueOf(k * 3 + 2));
							report.setAttribute("colForm", colForm);
							report.setAttribute("firstWare",
									Integer.valueOf(k * 3));
							report.setAttribute("copyCount", Integer
									.valueOf(PAGE_TITLES.length));
							report.setAttribute("space", " ");
							report.setAttribute("lookTurn", LOOK_TURN);
							report.setAttribute("#${eCargo}", this);

							// Positions of this blank's three wares are merged into one list and
							// flagged for overflow beyond 12 rows, e.g. 14 positions give start
							// 11.
							Collection<Instance> positionsFull = getSumCollection(
									wares1, "positions", k * 3, WARES_PER_PAGE);
							if ((positionsFull != null)
									&& (positionsFull.size() > 0)) {
								addExternalCollection(report, positionsFull,
										Integer.valueOf(12), "positionsFull",
										"positionsFullLookTurn",
										"positionsFullAllowTurn",
										"positionsFullStartTurn");
							}

							// Marks each ware slot on this blank whose additional info is printed
							// on the reverse side.
							addM6_1_addInfo(report, wares1, k * 3, 3);

							report.apply(D1_XML);
							report.append(writer);
							// Example: k=1 writes "$$$$$$$$$$dblank1,3".
							writer.println(new StringBuilder(
									"$$$$$$$$$$dblank").append(i + 1).append(
									",").append(k + 2).toString());
							det = false;
							Iterator iterator1 = report.getReports().iterator();
							while (true) {
								if (!(iterator1.hasNext())) {
									if (det) {
										writer
												.println(new StringBuilder(
														"$$$$$$$$$$turn")
														.append(i + 1)
														.append(",").append(
																k + 2)
														.toString());
									}
									++k;
									break;
								}
								Report r = (Report) iterator1.next();
								r.append(writer);
								det = true;
							}
						}
						// Group 2 blanks continue the numbering after group 1, e.g. with n1=2 the
						// first D2 blank has blankNumber 3 and marker "dblank1,4"; this template
						// gets no positions list.
						int k1 = 0;
						while (k1 < n2) {
							report = ReportBuilder.createReport(D2_TXT,
									instance, empty);
							report.setAttribute("wares2", wares2);
							report.setAttribute("allWaresSize",
									Integer.valueOf(wares.size()));
							report.setAttribute("waresSize", wares2Count);
							report.setAttribute("copyNumber", Integer
									.valueOf(i + 1));
							report.setAttribute("blankNumber", Integer
									.valueOf(k1 + n1 + 1));
							report.setAttribute("ware1start",
									Integer.valueOf(k1 * 3));
							report.setAttribute("ware2start",
									Integer.valueOf(k1 * 3 + 1));
							report.setAttribute("ware3start",
									Integer.valueOf(k1 * 3 + 2));
							report.setAttribute("colForm", colForm);
							report.setAttribute("firstWare",
									Integer.valueOf(k1 * 3));
							report.setAttribute("copyCount", Integer
									.valueOf(PAGE_TITLES.length));
							report.setAttribute("space", " ");
							report.setAttribute("lookTurn", LOOK_TURN);
							report.setAttribute("#${eCargo}", this);

							addM6_1_addInfo(report, wares2, k1 * 3, 3);

							report.apply(D2_XML);
							report.append(writer);
							writer.println(new StringBuilder(
									"$$$$$$$$$$dblank").append(i + 1).append(
									",").append(k1 + n1 + 2).toString());
							det = false;
							Iterator iterator1 = report.getReports().iterator();
							while (true) {
								if (!(iterator1.hasNext())) {
									if (det) {
										writer
												.println(new StringBuilder(
														"$$$$$$$$$$turn")
														.append(i + 1)
														.append(",").append(
																k1 + n1 + 2)
														.toString());
									}
									++k1;
									break;
								}
								Report r = (Report) iterator1.next();
								r.append(writer);
								det = true;
							}
						}
						// Group 3 blanks start after n1+n2 blanks, and their positions overflow
						// beyond 6 rows.
						int k2 = 0;
						while (k2 < n3) {
							report = ReportBuilder.createReport(D3_TXT,
									instance, empty);
							report.setAttribute("wares3", wares3);
							report.setAttribute("allWaresSize",
									Integer.valueOf(wares.size()));
							report.setAttribute("waresSize", wares3Count);
							report.setAttribute("copyNumber", Integer
									.valueOf(i + 1));
							report.setAttribute("blankNumber", Integer
									.valueOf(k2 + n1 + n2 + 1));
							report.setAttribute("ware1start",
									Integer.valueOf(k2 * 3));
							report.setAttribute("ware2start",
									Integer.valueOf(k2 * 3 + 1));
							report.setAttribute("ware3start",
									Integer.valueOf(k2 * 3 + 2));
							report.setAttribute("colForm", colForm);
							report.setAttribute("firstWare",
									Integer.valueOf(k2 * 3));
							report.setAttribute("copyCount", Integer
									.valueOf(PAGE_TITLES.length));
							report.setAttribute("space", " ");
							report.setAttribute("lookTurn", LOOK_TURN);
							report.setAttribute("#${eCargo}", this);

							Collection<Instance> positionsFull = getSumCollection(
									wares3, "positions", k2 * 3, WARES_PER_PAGE);
							if ((positionsFull != null)
									&& (positionsFull.size() > 0)) {
								addExternalCollection(report, positionsFull,
										Integer.valueOf(6), "positionsFull",
										"positionsFullLookTurn",
										"positionsFullAllowTurn",
										"positionsFullStartTurn");
							}
							addM6_1_addInfo(report, wares3, k2 * 3, 3);

							report.apply(D3_XML);
							report.append(writer);
							writer.println(new StringBuilder(
									"$$$$$$$$$$dblank").append(i + 1).append(
									",").append(k2 + n2 + n1 + 2).toString());
							det = false;
							Iterator iterator1 = report.getReports().iterator();
							while (true) {
								if (!(iterator1.hasNext())) {
									if (det) {
										writer
												.println(new StringBuilder(
														"$$$$$$$$$$turn")
														.append(i + 1)
														.append(",").append(
																k2 + n1 + n2 + 2)
														.toString());
									}
									++k2;
									break;
								}
								Report r = (Report) iterator1.next();
								r.append(writer);
								det = true;
							}
						}
						// Group 4 blanks start after n1+n2+n3 blanks, and their positions overflow
						// beyond 3 rows.
						int k3 = 0;
						while (k3 < n4) {
							report = ReportBuilder.createReport(D4_TXT,
									instance, empty);
							report.setAttribute("wares4", wares4);
							report.setAttribute("allWaresSize",
									Integer.valueOf(wares.size()));
							report.setAttribute("waresSize", wares4Count);
							report.setAttribute("copyNumber", Integer
									.valueOf(i + 1));
							report.setAttribute("blankNumber", Integer
									.valueOf(k3 + n1 + n2 + n3 + 1));
							report.setAttribute("ware1start",
									Integer.valueOf(k3 * 3));
							report.setAttribute("ware2start",
									Integer.valueOf(k3 * 3 + 1));
							report.setAttribute("ware3start",
									Integer.valueOf(k3 * 3 + 2));
							report.setAttribute("colForm", colForm);
							report.setAttribute("firstWare",
									Integer.valueOf(k3 * 3));
							report.setAttribute("copyCount", Integer
									.valueOf(PAGE_TITLES.length));
							report.setAttribute("space", " ");
							report.setAttribute("lookTurn", LOOK_TURN);
							report.setAttribute("#${eCargo}", this);

							Collection<Instance> positionsFull = getSumCollection(
									wares4, "positions", k3 * 3, WARES_PER_PAGE);
							if ((positionsFull != null)
									&& (positionsFull.size() > 0)) {
								addExternalCollection(report, positionsFull,
										Integer.valueOf(3), "positionsFull",
										"positionsFullLookTurn",
										"positionsFullAllowTurn",
										"positionsFullStartTurn");
							}
							addM6_1_addInfo(report, wares4, k3 * 3, 3);

							report.apply(D4_XML);
							report.append(writer);
							writer.println(new StringBuilder(
									"$$$$$$$$$$dblank").append(i + 1).append(
									",").append(k3 + n1 + n2 + n3 + 2)
									.toString());
							det = false;
							Iterator iterator1 = report.getReports().iterator();
							while (true) {
								if (!(iterator1.hasNext())) {
									if (det) {
										writer
												.println(new StringBuilder(
														"$$$$$$$$$$turn")
														.append(i + 1)
														.append(",").append(
																k3 + n1 + n2
																		+ n3 + 2)
														.toString());
									}
									++k3;
									break;
								}
								Report r = (Report) iterator1.next();
								r.append(writer);
								det = true;
							}
						}
						// All detail blanks for this copy are written, so leave the sub-report
						// loop.
						break;
					}
					Report r = (Report) iterator.next();
					r.append(writer);
					det = true;
				}
			}
			// The "$$$$$$$$$$empty" separator is written only after the first pass, between the
			// two renderings.
			if (!(empty)) {
				writer.println("$$$$$$$$$$empty");
			}
			// Flips the pass flag: false becomes true to start the second pass.
			empty = (empty) ? false : true;
			// second pass (empty == true) done, stop
			if (!empty)
				break;
		}
		// Closing flushes the writer's buffered characters into the byte stream; without it
		// toByteArray could miss the tail.
		writer.close();
		return out.toByteArray();
	}

	/**
	 * Sets wareAddInfoLookTurn1..3 for the wares on one blank whose wareAddInfo is non-empty,
	 * using the slot number on the blank rather than the ware's index in the list.
	 */
	private void addM6_1_addInfo(Report report, Collection<Instance> wares,
			int start, int length) {
		if (wares == null) {
			return;
		}

		Instance ware;
		Collection addInfo;
		Short wI;
		Iterator iterator = wares.iterator();
		// Skips without a hasNext check, so start must not exceed the group size; build's callers
		// pass k*3 with k below the blank count, which keeps it in range.
		for (int i = 0; i < start; ++i) {
			iterator.next();
		}
		// Stops at length wares or at the end of the group, whichever comes first.
		for (int i = 0; (i < length) && (iterator.hasNext()); ++i) {
			ware = (Instance) iterator.next();
			wI = (Short) Util.get(ware, "wareIndex");
			addInfo = (Collection) Util.get(ware, "wareAddInfo");
			if ((addInfo == null) || (addInfo.size() <= 0))
				continue;
			report.setAttribute(new StringBuilder("wareAddInfoLookTurn").append(
					i + 1).toString(), new StringBuilder("Товар ").append(
					wI.toString()).append(" : ").append(LOOK_TURN).toString());
		}
	}

	/**
	 * Like the collection overload, but per ware: for up to length wares after from, it compares
	 * each ware's child collection with the area size and sets attributes suffixed 1, 2, 3….
	 * Example: with area 6, a ware in slot 3 that has 8 children gets attrLookTurn3 set to the
	 * look-turn text, attrAllowTurn3 "true" and attrStartTurn3 5.
	 */
	private void addExternalCollectionFromWare(Report report,
			Collection<Instance> col, int from, int length, String childColName,
			Integer areaRecordCount, String attrLookTurn, String attrAllowTurn,
			String attrStartTurn) {
		int i = 1;
		int k = 0;
		Iterator iterator = col.iterator();
		for (int j = 0; (j < from) && (iterator.hasNext()); ++j) {
			iterator.next();
		}

		while ((iterator.hasNext()) && (k < length)) {
			Instance in = (Instance) iterator.next();
			Collection childCol = (Collection) Util.get(in, childColName);
			// Each ware must have the child collection, since its size is read without a null
			// check.
			if (childCol.size() > areaRecordCount.intValue()) {
				report.setAttribute(new StringBuilder(String
						.valueOf(attrLookTurn)).append(i).toString(), LOOK_TURN);
				report.setAttribute(new StringBuilder(String
						.valueOf(attrAllowTurn)).append(i).toString(), "true");

				report.setAttribute(new StringBuilder(String
						.valueOf(attrStartTurn)).append(i).toString(),
						areaRecordCount.intValue() - 1);
			} else {
				report.setAttribute(new StringBuilder(String
						.valueOf(attrLookTurn)).append(i).toString(), "");
				report.setAttribute(new StringBuilder(String
						.valueOf(attrAllowTurn)).append(i).toString(), "false");
			}
			++k;
			++i;
		}
	}

	/**
	 * A missing collection is treated like a short one: the mark is cleared and the allow flag is
	 * set to "false".
	 */
	private void addExternalCollection(Report report, Instance instance,
			String collectionName, Integer size, String attrLookTurn,
			String attrAllowTurn, String attrStartTurn) {
		Collection col = (Collection) Util.get(instance, collectionName);
		if ((col != null) && (col.size() > size.intValue())) {
			report.setAttribute(attrLookTurn, LOOK_TURN);
			report.setAttribute(attrAllowTurn, "true");
			// The start index is size - 1, i.e. the last row that fits on the front.
			report.setAttribute(attrStartTurn, size.intValue() - 1);
		} else {
			report.setAttribute(attrLookTurn, "");
			report.setAttribute(attrAllowTurn, "false");
		}
	}

	/**
	 * Also stores the collection itself under collectionAttrName for the template; the overflow
	 * rule is the same as in the instance overload.
	 */
	private void addExternalCollection(Report report, Collection<Instance> col,
			Integer size, String collectionAttrName, String attrLookTurn,
			String attrAllowTurn, String attrStartTurn) {
		// Unlike the instance overload, null leaves all attributes unset instead of setting
		// "false".
		if (col == null) {
			return;
		}
		report.setAttribute(collectionAttrName, col);

		if (col.size() > size.intValue()) {
			report.setAttribute(attrLookTurn, LOOK_TURN);
			report.setAttribute(attrAllowTurn, "true");

			report.setAttribute(attrStartTurn, size.intValue() - 1);
		} else {
			report.setAttribute(attrLookTurn, "");
			report.setAttribute(attrAllowTurn, "false");
		}
	}

	/**
	 * Ceiling of size/3 as a string: 6 gives "2", 7 gives "3", and both empty and null give "0".
	 */
	protected String getCount(Collection<Instance> col) {
		if (col != null) {
			if (col.size() % 3 == 0) {
				return new StringBuilder().append(col.size() / 3).toString();
			}
			return new StringBuilder().append(col.size() / 3 + 1).toString();
		}

		return "0";
	}

	/**
	 * Adds each ware whose cost-method code equals method, or whose code is "6" and whose
	 * base-method code equals method, so a code-6 ware with base 2 lands in the code-2 group.
	 */
	private void addToWaresByMethod(Collection<Instance> colFrom,
			Collection<Instance> colTo, String method) {
		if ((colFrom == null) || (method.length() == 0)) {
			return;
		}
		String m1;
		String m2;
		if (colTo == null) {
			colTo = new ArrayList();
		}
		for (Instance in : colFrom) {
			// Every ware must have costMethod.code; costBaseMethod.code is read only when the code
			// is "6", because of the short-circuit.
			m1 = (String) Util.get(in, "costMethod.code");
			m2 = (String) Util.get(in, "costBaseMethod.code");
			if ((m1.equals(method))
					|| ((m1.equals("6")) && (m2.equals(method)))) {
				colTo.add(in);
			}
			// Any code-6 ware sets this flag, whichever method is being collected.
			if (m1.equals("6"))
				method6_print = true;
		}
	}

	/**
	 * Concatenates the named subcollection of wares from to from+size-1, e.g. from=3, size=3 with
	 * 2, 0 and 5 positions gives 7.
	 */
	private Collection<Instance> getSumCollection(
			Collection<Instance> colFrom, String subcollectionName, int from,
			int size) {
		// Returns null for a null list or from past the end; from equal to the size gives an empty
		// list, which callers skip by its size check.
		if ((colFrom == null) || (colFrom.size() < from)) {
			return null;
		}
		Collection resultCollection = new ArrayList();

		Iterator it = colFrom.iterator();
		int index;
		for (index = 0; (it.hasNext()) && (index < from); ++index) {
			it.next();
		}

		// Each ware in the slice must have the subcollection, since addAll is given it directly.
		while ((it.hasNext()) && (index < from + size)) {
			Instance in = (Instance) it.next();
			resultCollection.addAll((Collection) Util.get(in, subcollectionName));

			++index;
		}

		return resultCollection;
	}
}
