/*
 * Renders a customs cargo declaration as plain text. For every copy title it fills one main blank
 * and as many continuation blanks as the ware count needs. Each blank and its reverse-side
 * sub-reports go into one Cp1251 byte buffer, separated by "$$$$$$$$$$" marker lines. build drives
 * the layout, the add* helpers copy the instance's fields into report attributes keyed by box and
 * slot, and getCount sets the blank count shared by colForm and the continuation loop. The whole
 * sequence is written twice, first filled and then with the empty flag set, and the public get*
 * methods supply formatted values for placeholders registered in build.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import org.configurator.Instance;
import org.configurator.attribute.ValueAttribute;

public class CargoBuilder {

	/**
	 * Each blank pairs a text template, passed to createReport, with an XML file applied to the
	 * resulting report.
	 */
	static String MBLANK_TXT = "report/cargo/MBLANK.TXT";
	static String MBLANK_XML = "report/cargo/MBLANK.XML";
	static String DBLANK_TXT = "report/cargo/DBLANK.TXT";
	static String DBLANK_XML = "report/cargo/DBLANK.XML";
	static String[] PAGE_TITLES = new String[] {"ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ", "ЭКЗЕМПЛЯР ДЛЯ СТАТИСТИКИ", "ЭКЗЕМПЛЯР ЗАЯВИТЕЛЯ"};
	
	/**
	 * Box 44 is built from fixed lines of G44_WIDTH characters, with at most G44_HEIGHT lines per
	 * ware.
	 */
	static int G44_WIDTH = 50;
	static int G44_HEIGHT = 9;
	
	/**
	 * Requires a Form under the "_form" session key whose instance has a non-null wares
	 * collection; the returned bytes hold the text of both passes.
	 */
	public byte[] build(Context ctx) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Cp1251 stores every character, the Cyrillic literals included, as a single byte.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));

		Form form = (Form) ctx.getSessionObject("_form");
		Instance instance = form.getInstance();
		
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
		Integer waresCount = wares.size();
		// Worked example: 7 wares gives "3" (one on the main blank, then 3 + 3), and 8 wares gives
		// "4".
		String colForm = getCount(wares);
		Report report = null;
		boolean empty = false;
		// The titles for this call come from the type's copy annotation; their length sets how
		// many copies are printed.
		String[] PAGE_TITLES = instance.getType().getAnnotation("copy");
		// Two passes: filled blanks first, then empty ones
		while (true) {
			for (int i = 0; i < PAGE_TITLES.length; i++) {
				// Mblank
				report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);
				// The main blank shows only the first ware, so boxes 31 and 44 start at index 0
				// with length 1; box 28 is filled only here.
				addG31(report, instance, 0, 1);
				addG44(report, instance, 0, 1);
				addG28(report, instance);
				report.setAttribute("waresSize", waresCount);
				report.setAttribute("blankNumber", 1);
				report.setAttribute("copyNumber", i + 1);
				report.setAttribute("colForm", colForm);
				report.setAttribute("pageTitle", PAGE_TITLES[i]);
				report.setAttribute("copyCount", PAGE_TITLES.length);
				report.setAttribute("lookTurn", "СМ.НА ОБОРОТЕ");
				// These keys mirror the names of the public getters below, and this object is the
				// value bound to each of them.
				report.setAttribute("#${currencyExchange}", this);
				report.setAttribute("#${currencyExchangeUSD}", this);
				report.setAttribute("#${currencyExchangeEUR}", this);
				report.setAttribute("#${eCargo}", this);
				report.setAttribute("#${uniqueKey}", this);
				report.apply(MBLANK_XML);
				report.append(writer);
				// Markers carry copy and blank numbers, e.g. mblank2,1 for the second copy's main
				// blank; a turn marker follows only when sub-reports were written.
				writer.println("$$$$$$$$$$mblank" + (i + 1) + "," + 1);
				boolean det = false;
				for (Report sub : report.getReports()) {
					sub.append(writer);
					det = true;
				}
				if (det)
					writer.println("$$$$$$$$$$turn" + (i + 1) + "," + 1);

				// Dblank
				int mbSize = Integer.valueOf(getCount(wares));

				// Continuation blanks are numbered 2..mbSize and hold three wares each; for k = 2
				// the skip is 4, so slots 1-3 get the wares at 0-based indexes 4, 5, 6, which
				// ware1start..ware3start also carry.
				for (int k = 1; k < mbSize; k++) {
					report = ReportBuilder.createReport(DBLANK_TXT, instance,
							empty);
					addG31(report, instance, (k - 1) * 3 + 1, 3);
					addG44(report, instance, (k - 1) * 3 + 1, 3);
					report.setAttribute("waresSize", waresCount);
					report.setAttribute("copyNumber", i + 1);
					report.setAttribute("blankNumber", k + 1);
					report.setAttribute("ware1start", (k - 1) * 3 + 1);
					report.setAttribute("ware2start", (k - 1) * 3 + 2);
					report.setAttribute("ware3start", (k - 1) * 3 + 3);
					report.setAttribute("colForm", colForm);
					report.setAttribute("firstWare", (k - 1) * 3 + 1);
					report.setAttribute("copyCount", PAGE_TITLES.length);
					report.setAttribute("lookTurn", "СМ.НА ОБОРОТЕ");
					report.setAttribute("#${eCargo}", this);
					report.apply(DBLANK_XML);
					report.append(writer);
					writer.println("$$$$$$$$$$dblank" + (i + 1) + "," + (k + 1));
					det = false;
					for (Report sub : report.getReports()) {
						sub.append(writer);
						det = true;
					}
					if (det)
						writer.println("$$$$$$$$$$turn" + (i + 1) + "," + (k + 1));
				}
			}
			// The empty marker is written once, between the filled pass and the empty pass;
			// flipping the flag after the second pass ends the loop.
			if (!empty)
				writer.println("$$$$$$$$$$empty");
			empty = !empty;
			if (!empty)
				break;
		}

		// Closing flushes the writer into out; returning before this could drop the buffered tail
		// of the text.
		writer.close();
		return out.toByteArray();
	}

	/**
	 * Fills g44N for up to length wares after skipping start, where N is the ware's 1-based slot
	 * on this blank.
	 */
	private void addG44(Report report, Instance instance, int start, int length) {
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
		if (wares != null) {
			Iterator<Instance> iterator = wares.iterator();
			// No hasNext check here, so start must not exceed the ware count.
			for(int i = 0; i < start; i++)
				iterator.next();
			int i = 0;
			while (i < length && iterator.hasNext()) {
				Instance ware = iterator.next();
				String result = "";
				Collection<Instance> documents = (Collection<Instance>) Util.get(ware, "documents");
				if (documents != null) {
					int k = 0;
					// Fixing count before the loop lets the overflow notice follow the last
					// document that fits.
					int count = defineCountDoc(documents);
					for (Instance document : documents) {
						k++;
						String tmp = "";
						tmp += Format.c(Util.get(document, "reg.code")) + "  ";
						tmp += Format.c(Util.get(document, "number"));
						int size = tmp.length();
						// Padding code and number to 37 characters makes every date start at the
						// same column.
						for (int j = 0; j < 37 - size; j++) {
							tmp += " ";
						}
						tmp += Format.c(Util.get(document, "date"));
						size = tmp.length();
						// Pads to the next multiple of G44_WIDTH: a 47-character entry gets 3
						// spaces, while an exact 50 gets a whole extra 50, so each entry ends on a
						// line boundary.
						size = G44_WIDTH - size % G44_WIDTH;
						for (int j = 0; j < size; j++) {
							tmp += " ";
						}
						result += tmp;
						// A non-empty certificate number takes a line of its own, which is why
						// getDocSize counts such documents as two.
						tmp = Format.c(Util.get(document, "certificateNumber"));
						if (tmp.length() > 0) {
							size = tmp.length();
							size = G44_WIDTH - size % G44_WIDTH;
							for (int j = 0; j < size; j++) {
								tmp += " ";
							}
							result += tmp;
						}
						// If documents remain past the last one that fits, the notice is appended,
						// g44Nallow is set to true and g44Nstart is set to k, the index of the
						// first unprinted document. Otherwise allow is false. With no documents,
						// neither attribute is set.
						if (k == count) {
							if (documents.size() > k) {
								result += "        СМ. НА ОБОРОТЕ";
								report.setAttribute("g44" + (i + 1) + "allow","true");
								report.setAttribute("g44" + (i + 1) + "start",k);
							}
							else {
								report.setAttribute("g44" + (i + 1) + "allow","false");
							}
							break;
						}
					}
				}
				// Set for every visited ware, as an empty string when it has no documents.
				report.setAttribute("g44" + (i + 1), result);
				i++;
			}
		}
	}
	/**
	 * Returns how many leading documents fit in G44_HEIGHT lines. With nine one-line documents and
	 * a tenth, it stops at 8 so the ninth line is left for the notice. Nine alone all fit. Seven
	 * singles followed by a two-line document give 7.
	 */
	private int defineCountDoc(Collection<Instance> col) {
		int count = 0;
		int i = 0;
		Iterator<Instance> it = col.iterator();
		while (it.hasNext()) {
			i++;
			Instance in = it.next();
			int tmp = getDocSize(in);
			// Filling the box exactly is allowed only for the last document; otherwise the final
			// line is reserved.
			if (G44_HEIGHT == (count + tmp) && it.hasNext()) return i - 1;
			if (G44_HEIGHT < (count + tmp)) return i - 1;
			count += tmp;
		}
		return i;
	}
	
	private int getDocSize(Instance doc) {
		String tmp = (String) Util.get(doc, "certificateNumber");
		if (tmp == null || tmp.length() == 0) return 1;
		return 2;
	}
	
	/**
	 * Fills all three box 28 lines with their "1 - ", "2 - " and "3 - " prefixes as soon as any
	 * one value is present; if all three are null, it sets nothing.
	 */
	private void addG28(Report report, Instance instance) {
		Object bankName = Util.get(instance, "bank.name");
		Object bankAccountNumber = Util.get(instance, "bankAccountNumber");
		Object paymentDate = Util.get(instance, "paymentDate");
		if (bankName != null || bankAccountNumber != null
				|| paymentDate != null) {
			if (bankName != null) {
				report.setAttribute("bank.name", "1 - " + bankName);
			} else {
				report.setAttribute("bank.name", "1 - ");
			}
			if (bankAccountNumber != null) {
				report.setAttribute("bankAccountNumber", "2 - "
						+ bankAccountNumber);
			} else {
				report.setAttribute("bankAccountNumber", "2 - ");
			}
			if (paymentDate != null) {
				report.setAttribute("paymentDate", "3 - "
						+ Format.c(paymentDate));
			} else {
				report.setAttribute("paymentDate", "3 - ");
			}
		}
	}

	/**
	 * Marks slot i (1-based within the blank) when the ware has containers or markings, so the
	 * template can point to the reverse.
	 */
	protected void addG31(Report report, Instance instance, int from, int length) {
		Collection<Instance> wares = (Collection<Instance>) Util.get(instance, "wares");
		int i = 1;
		int k = 0;
		Iterator<Instance> iterator = wares.iterator();
		for(int j = 0; j < from; j++)
			if (iterator.hasNext())
				iterator.next();
		while (iterator.hasNext() && k < length) {
			Instance ware = iterator.next();
			Collection<Instance> containers = (Collection<Instance>) Util.get(ware, "containers");
			Collection<Instance> markings = (Collection<Instance>) Util.get(ware, "markings");
			if (containers != null && containers.size() > 0) {
				report.setAttribute("hasContainers" + i, "СМ. НА ОБОРОТЕ");
			}
			if (markings != null && markings.size() > 0) {
				report.setAttribute("hasMarkings" + i, "СМ. НА ОБОРОТЕ");
			}
			i++;
			k++;
		}
	}

	/**
	 * Counts blanks: one for the first ware, plus one per started group of three after it. A null
	 * collection gives "1" and an empty one gives "0".
	 */
	protected String getCount (Collection<Instance> col) {
		int i = 1;
		if (col != null) {
			i = col.size();
			if (i == 1) {
				return "" + i;
			} else if (i > 1) {
				if (((i - 1) % 3) == 0) {
					i = (i - 1) / 3 + 1;
				} else {
					i = (i - 1) / 3 + 2;
				}
			}
		}
		return "" + i;
	}

	/**
	 * Produces "ratio:currency", or "" when either part is null; the currency is formatted with
	 * its attribute definition.
	 */
	public String getCurrencyExchange(Object obj) {
		Instance in = (Instance) obj;
		Object currencyRatio = Util.get(in, "currencyRatio");
		Object currency = Util.get(in, "currencyExchange.currency");
		ValueAttribute attr = (ValueAttribute) in.getType().getAttribute("currencyExchange.currency");
		if (currencyRatio == null || currency == null) return "";
		String r = Format.c(currencyRatio) + ":";
		return r + Format.c(currency, attr); 
	}

	/**
	 * Same as above, but the USD ratio is always written as 1.
	 */
	public String getCurrencyExchangeUSD(Object obj) {
		Instance in = (Instance) obj;
		Object currency = Util.get(in, "currencyExchangeUSD.currency");
		ValueAttribute attr = (ValueAttribute) in.getType().getAttribute("currencyExchangeUSD.currency");
		if (currency == null) return "";
		return "1:" + Format.c(currency, attr); 
	}

	/**
	 * Same as above, but the EUR ratio is always written as 1.
	 */
	public String getCurrencyExchangeEUR(Object obj) {
		Instance in = (Instance) obj;
		Object currency = Util.get(in, "currencyExchangeEUR.currency");
		ValueAttribute attr = (ValueAttribute) in.getType().getAttribute("currencyExchangeEUR.currency");
		if (currency == null) return "";
		return "1:" + Format.c(currency, attr); 
	}

	/**
	 * The ecargo meta is checked before esd, so a type with both gets the first label; with
	 * neither, the symbol field is shown.
	 */
	public String getECargo(Object obj) {
		Instance in = (Instance) obj;
		boolean isEcargo = Util.getFirstValueOfMeta(in.getType(), "ecargo") != null;
		if (isEcargo) {
			return "ЭГТД";
		}
		else {
			boolean isEsd = Util.getFirstValueOfMeta(in.getType(), "esd") != null;
			if (isEsd) {
				return "ЭСД";
			}
			else {
				return Format.c(Util.get(in, "symbol"));
			}
		}
	}

	/**
	 * uniqueKey is returned only for ecargo types; every other type gets "".
	 */
	public String getUniqueKey(Object obj) {
		Instance in = (Instance) obj;
		boolean isEcargo = Util.getFirstValueOfMeta(in.getType(), "ecargo") != null;
		if (isEcargo) {
			return (String) Util.get(in, "uniqueKey");
		}
		else {
			return "";
		}
	}
}
