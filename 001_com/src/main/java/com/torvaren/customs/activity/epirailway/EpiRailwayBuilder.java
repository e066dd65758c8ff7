/*
 * Builds the printable text of a multi-copy declaration form and returns it as Cp1251 bytes. For
 * each of three copies, build fills one main blank report and, when there are more wares than fit,
 * extra blanks of three wares each, writing lines starting with "$$$$$$$$$$" between parts. build
 * reads the declaration instance from the session and merges the wares of every consignment into
 * one list. The add* helpers then each turn one numbered form block into report attributes. Text
 * that overflows a block's character grid moves to the back ("turn") side and leaves a "СМ.
 * ОБОРОТ" marker on the face. The helpers share only the Report passed in and the static size
 * constants, and must run after the report is created and before it is applied.
 */
package com.torvaren.customs.activity.epirailway;

import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;
import com.torvaren.ujs.report.Report;
import com.torvaren.ujs.report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.configurator.Instance;

public class EpiRailwayBuilder {
	/**
	 * Each blank kind uses a pair of templates: the TXT one seeds the report through
	 * ReportBuilder.createReport and the XML one is applied once all attributes are set.
	 */
	static String MBLANK_TXT = "report/epirailway/MBLANK.TXT";
	static String MBLANK_XML = "report/epirailway/MBLANK.XML";
	static String DBLANK_TXT = "report/epirailway/DBLANK.TXT";
	static String DBLANK_XML = "report/epirailway/DBLANK.XML";
	/**
	 * The array length fixes how many copies each pass writes and is also published as copyCount;
	 * each copy's title goes to pageTitle.
	 */
	static String[] PAGE_TITLES = { "ЭКЗЕМПЛЯР ДЛЯ ТАМОЖНИ",
			"ЭКЗЕМПЛЯР ДЛЯ СТАТИСТИКИ", "ЭКЗЕМПЛЯР ЗАЯВИТЕЛЯ" };

	/**
	 * Block 31 face holds 42 characters by 8 lines, so addG31 keeps descriptions up to 336
	 * characters on the face and otherwise cuts at 294 to leave the last line for the turn marker.
	 */
	static int G31_1_WIDTH = 42;
	static int G31_1_HEIGHT = 8;

	/**
	 * Block 44 lines are 61 characters wide and the face takes 7 lines; defineCountDoc measures
	 * documents against this height.
	 */
	static int G44_WIDTH = 61;
	static int G44_HEIGHT = 7;

	static int GB_WIDTH = 32;
	static int GB_HEIGHT = 3;

	/**
	 * Grid for block 2 used by addSubjectInfo and subjectNamePrint: a sender whose padded name
	 * plus address exceeds 39 × 6 = 234 characters moves its address to the back.
	 */
	static int G02_WIDTH = 39;
	static int G02_HEIGHT = 6;

	static int G08_WIDTH = 39;
	static int G08_HEIGHT = 6;

	/**
	 * Block 50 shares one width between the declarant part (4 lines) and the carrier part (3
	 * lines).
	 */
	static int G50_WIDTH = 55;
	static int G501_HEIGHT = 4;
	static int G502_HEIGHT = 3;

	static int G55_TRANSP_WIDTH = 39;
	static int G55_TRANSP_HEIGHT = 1;

	public byte[] build(Context ctx) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is encoded in Cp1251, so the Cyrillic labels and markers are written as
		// single-byte text.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Cp1251"));

		// The form must be stored in the session under _form; without it the next call throws.
		Form form = (Form) ctx.getSessionObject("_form");
		Instance instance = form.getInstance();

		// экземпляр для zip pdf отчёта заменяет экземпляр формы
		if (ctx.getSessionObject("epiZipPDFreport") != null) {
			instance = (Instance) ctx.getSessionObject("epiZipPDFreport");
		}

		// Wares are gathered from every consignment in iteration order. This combined list drives
		// the ware count, the blank count and the slices that addG31 and addG44 take.
		Collection<Instance> wareConsigment = (Collection<Instance>) Util.get(
				instance, "wareConsignment");
		Collection<Instance> allWares = new ArrayList();
		if (wareConsigment != null) {
			for (Instance wareCon : wareConsigment) {
				Collection<Instance> wares = Util.getCollection(wareCon,
						"wares");
				if (wares != null) {
					for (Instance ware : wares) {
						allWares.add(ware);
					}
				}
			}
		}
		Integer waresCount = allWares.size();
		// colForm is the number of blanks per copy, kept as a string for the template and parsed
		// back later to bound the extra-blank loop.
		String colForm = getCount(waresCount);

		Report report = null;

		// флаг empty чередуется от экземпляра к экземпляру; проход по всем
		// экземплярам повторяется, пока флаг не вернётся в исходное значение
		boolean empty = false;

		// With three titles the flag runs false, true, false in the first pass and true, false,
		// true in the second. After that it is false and the loop stops. Each copy is therefore
		// written once with each flag value, six main blanks in all.
		do {
			for (int i = 0; i < PAGE_TITLES.length; i++) {
				// A fresh report for every copy and pass keeps the attributes of one copy from
				// carrying into the next.
				report = ReportBuilder.createReport(MBLANK_TXT, instance, empty);
				Collection<Instance> daTransport = (Collection<Instance>) Util.get(
						instance, "transportDetails");
				// Only the first consignment feeds blocks 18, 21, 53 and 55 on the main blank.
				if (wareConsigment != null) {
					Iterator<Instance> consignmentIterator = wareConsigment.iterator();
					if (consignmentIterator.hasNext()) {
						Instance wareCon = consignmentIterator.next();
						Collection<Instance> daTransport2 = (Collection<Instance>) Util
								.get(wareCon, "transportDetails");
						// When the consignment marks its transit transport as equal to the
						// declaration's, block 18 takes its list from the declaration instance
						// instead. addG18 then sets a differently named flag depending on which
						// instance it received.
						if (Util.get(wareCon, "transitTransportEqualIndicator") != null
								&& (Boolean) Util.get(wareCon,
										"transitTransportEqualIndicator")) {
							addG18(report, instance);
						} else {
							addG18(report, wareCon);
						}
						addG53(report, wareCon);
						addG55(report, wareCon);
						addG55_Transport(report, wareCon);
						addG55_Container(report, wareCon);
						addG21(report, wareCon);

						Collection<Instance> auto = new ArrayList<Instance>();
						// arrivalAuto receives only the first transport record of the consignment,
						// while daTransportCount reports how many records there are.
						addToAttr(daTransport2, auto, "first");
						report.setAttribute("arrivalAuto", auto);
						if (daTransport2 != null && daTransport2.size() > 0) {
							report.setAttribute("daTransportCount", daTransport2.size());
						}
					}

					Collection<Instance> wareC = new ArrayList<Instance>();
					addToAttr(wareConsigment, wareC, "");
					report.setAttribute("wareConsigment", wareC);
					report.setAttribute("allWares", allWares);
				}

				// borderTransportCount counts the declaration-level transport list, separate from
				// the consignment-level daTransportCount above.
				if (daTransport != null && daTransport.size() > 0) {
					report.setAttribute("borderTransportCount", daTransport.size());
				}
				Collection<Instance> wareCosigment = (Collection<Instance>) Util
						.get(instance, "wareConsignment");
				// The loop breaks after one pass, so only the first consignment fills the subject
				// blocks. Front and back text for blocks 2, 8 and 50 comes from that consignment,
				// while the name-only keys set by subjectNamePrint read names from the declaration
				// instance.
				if (wareCosigment != null) {
					for (Instance wareCon : wareConsigment) {
						report.setAttribute("senderUnp",
								Util.get(wareCon, "sender.uniqueNumber"));
						addSubjectInfo(report, wareCon, "sender", G02_WIDTH,
								G02_HEIGHT);
						addSubjectInfo(report, wareCon, "recipient", G08_WIDTH,
								G08_HEIGHT);
						addSubjectInfo(report, wareCon, "declarant", G50_WIDTH,
								G501_HEIGHT);
						addSubjectInfo(report, wareCon, "carrier", G50_WIDTH,
								G502_HEIGHT);

						addG52(report, wareCon);
						addSeals(report, wareCon);
						// Block 9 is filled from the declaration instance and uses the block 8
						// grid of 39 × 6.
						addFillerInfo(report, instance, G08_WIDTH, G08_HEIGHT);

						String nameOrg = (String) Util.get(instance, "sender.name");
						subjectNamePrint(report, nameOrg, G02_WIDTH, "sender");

						nameOrg = (String) Util.get(instance, "recipient.name");
						subjectNamePrint(report, nameOrg, G08_WIDTH, "recipient");

						nameOrg = (String) Util.get(instance, "declarant.name");
						subjectNamePrint(report, nameOrg, G50_WIDTH, "declarant");

						nameOrg = (String) Util.get(instance, "carrier.name");
						subjectNamePrint(report, nameOrg, G50_WIDTH, "carrier");
						break;
					}
				}
				// The main blank shows only the first ware; the second and later wares go to extra
				// blanks three at a time.
				addG31(report, allWares, 0, 1);
				addG44(report, allWares, 0, 1);
				addG44(report, allWares, 0, 1);

				// waresSize is the total across all consignments, so every blank of every copy
				// carries the same count.
				report.setAttribute("waresSize", waresCount);
				report.setAttribute("blankNumber", 1);
				report.setAttribute("copyNumber", i + 1);
				report.setAttribute("colForm", colForm);
				report.setAttribute("pageTitle", PAGE_TITLES[i]);
				report.setAttribute("copyCount", PAGE_TITLES.length);
				report.setAttribute("lookTurn", "СМ. ОБОРОТ");

				report.setAttribute("#${currencyExchange}", this);
				report.setAttribute("#${currencyExchangeUSD}", this);
				report.setAttribute("#${currencyExchangeEUR}", this);
				report.setAttribute("#${eCargo}", this);
				report.setAttribute("#${uniqueKey}", this);
				// Every attribute must be set before apply; after it, the report text is appended,
				// followed by its sub-reports.
				report.apply(MBLANK_XML);
				report.append(writer);

				// Marker lines name the copy number and blank number and follow the text they
				// close; the main blank is always blank 1.
				writer.println("$$$$$$$$$$mblank" + (i + 1) + "," + (1));

				// The sub-reports produced by apply are the back pages; the turn marker is written
				// only if at least one exists.
				boolean det = false;
				for (Report r : report.getReports()) {
					r.append(writer);
					det = true;
				}

				if (det) {
					writer.println("$$$$$$$$$$turn" + (i + 1) + "," + (1));
				}

				if (wareConsigment != null) {
					int n = Integer.valueOf(colForm);
					int k = 1;
					// n is the blank count for all wares, so k runs from 1 to n
					// - 1 and yields n - 1 additional blanks. With five wares n is 3, so k takes 1
					// and 2.
					while (k < n) {
						report = ReportBuilder.createReport(DBLANK_TXT, instance,
								empty);

						// For k = 1 the slice starts at zero-based index 1 and takes three wares,
						// so the second to fourth wares appear; for k = 2 it starts at index 4.
						// Keys on each blank are numbered 1 to 3 whatever k is, while ware1start
						// to ware3start and firstWare carry the offsets (1, 2, 3 for k = 1).
						addG31(report, allWares, (k - 1) * 3 + (1), 3);
						addG44(report, allWares, (k - 1) * 3 + (1), 3);

						Collection<Instance> wareC1 = new ArrayList<Instance>();
						addToAttr(wareConsigment, wareC1, "");
						report.setAttribute("wareConsigment", wareC1);
						report.setAttribute("allWares", allWares);

						report.setAttribute("waresSize", waresCount);
						report.setAttribute("copyNumber", i + 1);
						report.setAttribute("blankNumber", Integer.valueOf(k) + 1);
						report.setAttribute("ware1start", (k - 1) * 3 + (1));
						report.setAttribute("ware2start", (k - 1) * 3 + (2));
						report.setAttribute("ware3start", (k - 1) * 3 + (3));
						report.setAttribute("colForm", colForm);
						report.setAttribute("firstWare", (k - 1) * 3 + (1));
						report.setAttribute("copyCount", PAGE_TITLES.length);
						report.setAttribute("lookTurn", "СМ. ОБОРОТ");

						report.setAttribute("#${eCargo}", this);
						report.apply(DBLANK_XML);
						report.append(writer);

						// Дополнительные бланки
						writer.println("$$$$$$$$$$dblank" + (i + 1) + "," + (k + 1));
						det = false;
						for (Report r : report.getReports()) {
							r.append(writer);
							det = true;
						}
						if (det) {
							writer.println("$$$$$$$$$$turn" + (i + 1) + "," + (k + 1));
						}
						k++;
					}
				}
				// The empty marker follows only passes made with the flag false. Toggling inside
				// the title loop, not after it, is what makes the flag alternate between copies.
				if (!empty)
					writer.println("$$$$$$$$$$empty");
				empty = !empty;
			}
		} while (empty);

		// Closing flushes the writer and its encoder; reading the bytes before this would lose
		// buffered text.
		writer.close();

		return out.toByteArray();
	}

	/**
	 * Returns how many blanks one copy needs: one main blank for the first ware plus one extra
	 * blank for each started group of three further wares. For 5 wares, (5 - 1) / 3 = 1 and 4 % 3
	 * is not 0, so the result is 1 + 2 = 3. For 4 wares it is 1 + 1 = 2, and zero wares still give
	 * 1.
	 */
	protected String getCount(int col) {
		int i = 1;
		if ((col == 0)) {
			i = 1;
		} else {
			i = col;
			if (i == 1) {
				return String.valueOf(i);
			} else if (i > 1) {
				i = (i - 1) / 3 + (((i - 1) % 3 == 0) ? 1 : 2);
			}
		}
		return String.valueOf(i);
	}

	// частичное заполнение блока 2, 8, 50пп1, 50пп2
	protected void addSubjectInfo(Report report, Instance instance,
			String type, int w, int h) {
		// Builds the face text (padded name, then padded address) for one subject block and, on
		// overflow, the back text. Results go under the type's Front, Back, AllowBack and
		// AllowBackText keys; the separate name-only keys come from subjectNamePrint.
		String Front = "";
		String Address = "";

		String Back = "";
		boolean declarantFlag = false;
		Boolean printBack = false;
		String allowBackText = " СМ.ОБОРОТ";
		// проверка на совпадение перевозчика и декларанта
		if (Util.get(instance, "carrierDeclarantEqualFlag") != null
				&& (Boolean) Util.get(instance, "carrierDeclarantEqualFlag")
				&& type.equals("carrier")) {
			// When carrier and declarant are the same, the carrier block is built from declarant
			// data but still published under carrier keys, with the declarant code put before the
			// name.
			declarantFlag = true;
			type = "declarant";
		}

		// группа 02 (2.1-2.N)
		if (Util.get(instance, type + ".name") != null) {
			Front = (String) Util.get(instance, type + ".name");

			// A code prefix is added only for the carrier block, whether it shows the carrier
			// itself or the declarant standing in for it.
			if ("carrier".equals(type)
					&& Util.get(instance, "carrier.code") != null) {
				Front = (String) Util.get(instance, "carrier.code") + " "
						+ Front;
			}
			if ("declarant".equals(type) && declarantFlag
					&& Util.get(instance, "declarant.code") != null) {
				Front = (String) Util.get(instance, "declarant.code") + " "
						+ Front;
			}
		}

		if (Front.length() > 0) {
			// Pads to a whole number of w-character lines. With w = 39 and a 50-character name, 50
			// % 39 = 11 and 28 spaces bring it to 78. An exact multiple gets no padding because of
			// the second modulo.
			int nn = w - Front.length() % w;
			nn = nn % w;
			for (int j = 0; j < nn; j++)
				Front += " ";

		}

		// группа Адрес (2.N-8.N)
		if (Util.get(instance, type.concat(".name")) != null) {
			if (Util.get(instance, type + "Country.short") != null) {
				Address += " " + (String) Util.get(instance, type + "Country.short");
			}
			if (Util.get(instance, type + ".region") != null) {
				Address += " " + (String) Util.get(instance, type + ".region");
			}
			if (Util.get(instance, type + ".city") != null) {
				Address += " " + (String) Util.get(instance, type + ".city");
			}
			if (Util.get(instance, type + ".streetHouse") != null) {
				Address += " "
						+ (String) Util.get(instance, type + ".streetHouse");
			}
			if (Util.get(instance, type + ".house") != null) {
				Address += " " + (String) Util.get(instance, type + ".house");
			}
			if (Util.get(instance, type + ".room") != null) {
				Address += " " + (String) Util.get(instance, type + ".room");
			}
			Collection<Instance> emails = null;
			// Contact pairs are added only while type is still carrier, so a carrier replaced by
			// the declarant shows no contacts.
			if (type.equals("carrier")) {
				emails = (Collection<Instance>) Util
						.get(instance, "contacts");
			}

			if (emails != null && emails.size() > 0) {
				for (Instance email : emails) {
					if (Util.get(email, "name") != null
							&& Util.get(email, "contact") != null) {
						Address = Address
								.concat(" ")
								.concat((String) Util.get(email, "name"))
								.concat(" - ")
								.concat((String) Util.get(email, "contact"))
								.concat(",");
					}
				}
			}
		}

		if (Address.length() > 0) {
			int nn = w - Address.length() % w;
			nn = nn % w;
			for (int j = 0; j < nn; j++)
				Address += " ";

		}

		// On overflow the face keeps only the padded name, and the address moves to the back after
		// a block label padded to one 94-character back line.
		if (Front.length() + Address.length() > (w * h)) {
			printBack = true;
			if (type.equals("sender")) {
				Back += "2 Отправитель/Экспортер";
			}
			if (type.equals("recipient")) {
				Back += "8 Получатель";
			}
			if (type.equals("carrier")) {
				Back += "50 Принципал (Перевозчик)";
			}
			if (type.equals("declarant") && !declarantFlag) {
				Back += "50 Принципал (Декларант)";
			}
			if (type.equals("declarant") && declarantFlag) {
				Back += "50 Принципал (Перевозчик)";
			}
			int nn = 94 - Back.length() % 94;
			nn = nn % 94;
			for (int j = 0; j < nn; j++)
				Back += " ";

			if (Front.length() + Address.length() > (w * h)) {
				// The address on the back is trimmed, then padded to whole 94-character lines.
				Back += "Адрес: " + Address.trim();
				nn = 94 - Back.length() % 94;
				nn = nn % 94;
				for (int j = 0; j < nn; j++)
					Back += " ";

			} else {
				Front += Address;
			}

		} else {
			Front += Address;
		}
		if (declarantFlag) {
			report.setAttribute("carrierFront", Front);
			report.setAttribute("carrierBack", Back);
			if (printBack) {
				report.setAttribute("carrierAllowBack", "true");
				report.setAttribute("carrierAllowBackText", allowBackText);
			} else {
				report.setAttribute("carrierAllowBack", "false");
			}
		} else {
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

	protected void addG31(Report report, Collection<Instance> col, int from,
			int length) {
		// Fills block 31 for up to length wares, starting at zero-based index from. Keys are
		// numbered 1, 2, 3 so that every blank reuses the same keys. G31_1startAll is the number
		// of wares after the first: 4 for five wares, -1 for none.
		report.setAttribute("G31_1startAll", col.size() - 1);
		int i = 1;
		int k = 0;
		String resultG31_1 = null;
		String s = "";
		Collection<Instance> containers;
		Collection<Instance> packaging;
		Iterator<Instance> iterator = col.iterator();
		for (int j = 0; j < from && iterator.hasNext(); j++)
			iterator.next();

		while (iterator.hasNext() && k < length) {
			resultG31_1 = "";
			s = "";
			Instance ware = iterator.next();
			report.setAttribute("wareIdx" + i, Util.get(ware, "wareIndex"));

			containers = (Collection<Instance>) Util.get(ware, "containers");
			packaging = (Collection<Instance>) Util.get(ware,
					"EpiPackagePalletDetails");

			if (Util.get(ware, "description") != null) { // 31.0
				resultG31_1 = resultG31_1.concat((String) Util.get(ware,
						"description"));
			} // end 31.0

			Collection<Instance> descriptions = Util.getCollection(ware,
					"descriptions"); // 31.N
			if (descriptions != null) {
				for (Instance desc : descriptions) {
					if (Util.get(desc, "description") != null)
						resultG31_1 = resultG31_1.concat(" ").concat(
								(String) Util.get(desc, "description"));

				}
			}

			// Example: a 400-character description exceeds 336, so the face gets characters 0 to
			// 293 plus the marker and the back gets the remaining 106.
			if (resultG31_1.length() <= (G31_1_WIDTH * G31_1_HEIGHT)) {
				report.setAttribute("result31_1" + i, resultG31_1);
				report.setAttribute("back31_1allow" + i, "false");
			} else {
				String result = resultG31_1.substring(0, (G31_1_WIDTH
						* (G31_1_HEIGHT - 1)))
						.concat(" СМ. ОБОРОТ ");
				report.setAttribute("result31_1" + i, result);
				report.setAttribute("back31_1allow" + i, "true");

				report.setAttribute(
						"result31_1back" + i,
						resultG31_1.substring((G31_1_WIDTH * (G31_1_HEIGHT - 1))));
			}

			// Each package entry repeats the ware's place quantity before the package code and
			// package count.
			if (packaging != null && packaging.size() > 0) { // 31.2 1..N
				for (Instance pack : packaging) {
					s = s.concat(Format.c(Util.get(ware, "placeQuantity")))
							.concat(", ")
							.concat((String) Util.get(pack,
									"packageKindCode.code"))
							.concat(" - ")
							.concat((String) Util.get(pack, "packageQuantity"))
							.concat(" ");
				}
				report.setAttribute("packages" + i, s);
			} else {
				report.setAttribute("packages" + i, "БЕЗ УПАКОВКИ");
			} // 31.2 end

			if (containers != null && containers.size() > 0) { // 31.3
				// A single container is shown on the face. Two or more put the marker there and
				// enable the back list from index 0. With no containers, no container keys are set
				// for that position.
				if (containers.size() == 1) {
					for (Instance container : containers) {
						s = Format.c(Util.get(container,
								"containerIdentificaror"));
						break;
					}

					report.setAttribute("hasContainers" + i, s);
					report.setAttribute("backContainersrAllow" + i, "false");
					report.setAttribute("startBackContainer" + i, "0");
				} else {
					report.setAttribute("hasContainers" + i, "СМ. ОБОРОТ");
					report.setAttribute("backContainersrAllow" + i, "true");
					report.setAttribute("startBackContainer" + i, "0");
				}
			}
			i++;
			k++;
		}
	}

	private void addG44(Report report, Collection<Instance> col, int start,
			int length) {
		// Fills block 44 for up to length wares starting at zero-based index start. start must not
		// exceed the collection size, because the skip loop calls next without checking and would
		// throw NoSuchElementException.
		if (col != null) {
			String tmp = "";
			Iterator<Instance> iterator = col.iterator();
			for (int i = 0; i < start; i++) {
				iterator.next();
			}
			for (int i = 0; i < length && iterator.hasNext(); i++) {
				Instance ware = iterator.next();
				String result = "";
				Collection<Instance> documents = (Collection<Instance>) Util
						.get(ware, "additionalDocuments");
				if (documents != null) {
					int p = 0;
					// count is how many documents fit on the face. When p reaches it the loop
					// stops, and if documents remain the marker is appended and the start key
					// records p as the index of the first back document. An empty list gives count
					// 0, an empty result and no allow key.
					int count = defineCountDoc(documents);
					for (Instance document : documents) {
						p++;
						tmp = "";

						tmp += Format.c(Util
								.get(document, "PrDocumentModeCode.code"))
								+ " ";
						tmp += Format.c(Util
								.get(document, "prDocumentNumber"))
								+ " ";
						tmp += Format.c(Util
								.get(document, "prDocumentDate"))
								+ " ";
						tmp = tmp.trim();
						// Each document is padded with spaces to end on a 61-character boundary,
						// so the next one begins on a new line.
						int nn = G44_WIDTH - tmp.length() % G44_WIDTH;
						for (int j = 0; j < nn; j++)
							tmp += " ";

						result += tmp;
						if (p == count) {
							if (documents.size() > p) {
								result += "        СМ. ОБОРОТ";
								report.setAttribute(
										"g44" + (i + 1) + "allow", "true");
								report.setAttribute(
										"g44" + (i + 1) + "start", p);
								break;
							}
							report.setAttribute("g44" + (i + 1) + "allow",
									"false");
							break;
						}
					}
				}
				report.setAttribute("g44" + (i + 1), result);
			}
		}
	}

	/**
	 * Counts how many documents fit in the 7 face lines, each taking one line, or two with a
	 * certificate number. A document that fills the area exactly is left out when more follow, to
	 * leave room for the marker line. Sizes 1, 2, 2, 2 total 7 and return 4; with a fifth document
	 * the result is 3. A document that pushes the total past 7 is likewise left out.
	 */
	private int defineCountDoc(Collection<Instance> col) {
		int count = 0, i = 0;
		Iterator<Instance> it = col.iterator();
		while (it.hasNext()) {
			i++;
			Instance in = it.next();
			int tmp = getDocSize(in);
			if (G44_HEIGHT == (count + tmp)) {
				if (it.hasNext()) {
					return i - 1;
				}
			} else if (G44_HEIGHT < (count + tmp)) {
				return i - 1;
			}
			count += tmp;
		}
		return i;
	}

	private int getDocSize(Instance doc) {
		// A non-empty certificate number makes the document count as two lines.
		String tmp = (String) (Util.get(doc, "certificateNumber"));
		if (tmp != null && tmp.length() != 0) {
			return 2;
		}
		return 1;
	}

	protected void addG18(Report report, Instance instance) {
		// Fills block 18 from the given instance's transportDetails. Up to two identifiers go on
		// the face, separated by commas. With three or more, the face shows the first identifier
		// plus the marker, DATransportStart becomes 1, and a flag named after the instance kind is
		// set.
		int transportStart = 0;
		Collection<Instance> daTransport = (Collection<Instance>) Util.get(
				instance, "transportDetails");
		if (daTransport != null) {
			int i = 0;
			StringBuffer backResult = new StringBuffer();
			String faceResult = "";
			if (daTransport.size() <= 2) {
				transportStart = 0;
				report.setAttribute("TransportAllow", "false");
				for (Instance transport : daTransport) {
					faceResult += Format.c(Util
							.get(transport, "transportDetails.transportIdentifier") + ", ");
				}
			}
			if (daTransport.size() > 2) {
				if (instance.getName().equals("EpiRailwayWareConsignment")) {
					report.setAttribute("transitEqualFlagFalse", "true");
				} else {
					report.setAttribute("transitEqualFlag", "true");
				}
				transportStart = 1;
				i = 0;
				for (Instance transport : daTransport) {
					if (i == 0) {
						faceResult += Format.c(Util.get(transport,
								"transportDetails.transportIdentifier"));
						faceResult += " СМ. ОБОРОТ  "; // FACE RESULT 18
					} else {
						backResult.append(Format.c(Util.get(transport,
								"transportDetails.transportIdentifier") + ", ")); // BACK RESULT 18
					}
					i++;
				}
			}
			// Dropping the last two characters removes the trailing ", " in the short case and the
			// two trailing spaces after the marker in the long case; an empty list leaves
			// faceResult empty.
			if (faceResult.length() > 0) {
				faceResult = faceResult.substring(0, faceResult.length() - 2);
			}
			if (backResult.length() > 0) {
				backResult.delete(backResult.length() - 2, backResult.length());
			}
			report.setAttribute("faceResult", faceResult);
			report.setAttribute("DATransportStart", transportStart);

		}
	}

	private void addSeals(Report report, Instance wareCon) {

		// Seal text longer than 15 characters moves to the back, split into a 92-character first
		// part and the rest, so 120 characters give 92 in seals1 and 28 in seals2. Shorter or
		// missing text sets only the empty face key and a false allow flag.
		String sealNumbers = (String) Util.get(wareCon, "stampDeviceId"); // group 19
		if (sealNumbers != null) {
			if (sealNumbers.length() > 15) {
				report.setAttribute("hasSeals", "СМ.ОБОРОТ");
				report.setAttribute("backSealsAllow", "true");
				if (sealNumbers.length() > 92) {
					report.setAttribute("seals1", sealNumbers.substring(0, 92));
					report.setAttribute("seals2", sealNumbers.substring(92));
				} else
					report.setAttribute("seals1", sealNumbers);
			} else {
				report.setAttribute("hasSeals", "");
				report.setAttribute("backSealsAllow", "false");
			}
		} else {
			report.setAttribute("hasSeals", "");
			report.setAttribute("backSealsAllow", "false");
		}
	}

	protected void addG52(Report report, Instance instance) {
		// Only the first guarantee is read. Each of its detail records becomes one line of six
		// fields joined by hyphens and ending in a newline. hasGuarantees stays unset when there
		// are no guarantees.
		Collection<Instance> guarantees = (Collection<Instance>) Util.get(
				instance, "guarantees");
		String tmp = "";
		if (guarantees != null && guarantees.size() > 0) {
			Collection<Instance> g;
			for (Instance gr : guarantees) {
				Util.getCollectionSize(gr, "EpiGuaranteeDetails");
				g = (Collection<Instance>) Util
						.get(gr, "EpiGuaranteeDetails");

				for (Instance g1 : g) {
					tmp += (Format.c(Util.get(g1, "docKind.code")))
							+ "-"
							+ Format.c(Util.get(g1, "guarangteeCertificateID"))
							+ "-"
							+ Format.c(Util.get(g1, "DocNumber"))
							+ "-"
							+ Format.c(Util.get(g1, "guaranteeAmount"))
							+ "-"
							+ Format.c(Util.get(g1, "currency.alpha3"))
							+ "-"
							+ Format.c(Util.get(g1, "generalWareIndex"))
									.concat("\n");
				}
				break;
			} // end GUARANTEE
			report.setAttribute("hasGuarantees", tmp);
		} // end group 52
	}

	protected void addG53(Report report, Instance instance) {
		// Block 53 text is assembled in order: the office code unless it equals 643, then the
		// delivery office code whenever an office code exists, then the office name. A control
		// zone follows after " / "; without one, a registry document number adds the turn marker
		// and enables the back.
		String tmp = "";

		if (!Util.isEmptyOrNull(instance, "customOffice.code")
				&& !"643".equals(Util.get(instance, "customOffice.code"))) {
			tmp += Format.c(Util.get(instance, "customOffice.code"));
		} // 1)
		if (!Util.isEmptyOrNull(instance, "customOffice.code")) {
			tmp += Format.c(Util.get(instance, "deliveryCustomsOffice.code"));
		} // 1)

		if (!Util.isEmptyOrNull(instance, "customOffice.name")) {
			if (!StringUtil.isNullOrEmpty(tmp))
				tmp += " ";
			tmp += Format.c(Util.get(instance, "customOffice.name")); // 2)
		} // 2)

		if (!Util.isEmptyOrNull(instance, "customControlZone")) {
			if (!StringUtil.isNullOrEmpty(tmp))
				tmp += " / ";
			tmp += Format.c(Util.get(instance, "customControlZone")); // 3)
			report.setAttribute("backDeliveryCustomsAllow", "false");
		} else if (!Util.isEmptyOrNull(instance,
				"deliveryOperatorRegistryDocNumber")) { // GB
			if (!StringUtil.isNullOrEmpty(tmp))
				tmp += " ";
			tmp += "СМ.ОБОРОТ";
			report.setAttribute("backDeliveryCustomsAllow", "true");
		} else {
			report.setAttribute("backDeliveryCustomsAllow", "false");
		}
		report.setAttribute("deliveryCustoms", tmp);
	}

	protected void addG55(Report report, Instance instance) {
		// More than two cargo operations turn on the block 55 back list with start index 2; two or
		// fewer keep it off.
		Collection<Instance> reloads = (Collection<Instance>) Util.get(
				instance, "cargoOperation");
		if (reloads != null && reloads.size() > 2) {
			report.setAttribute("g55printback", "СМ.ОБОРОТ");
			report.setAttribute("g55allow", "true");
			report.setAttribute("g55start", "2");
		} else {
			report.setAttribute("g55printback", "");
			report.setAttribute("g55allow", "false");
		}
	}

	protected void addG55_Transport(Report report, Instance instance) {
		// The first two reload entries fill slots g551t and g552t from their transport means; when
		// several means exist, each overwrites the slot and the last remains. From the third entry
		// on, transportDetails collect into the back list, published only if non-empty: with four
		// entries, entries 3 and 4 go there.
		Collection<Instance> reloads = (Collection<Instance>) Util.get(
				instance, "EpiAutoReloadTransport");
		
		Collection<Instance> transport ;

		Collection<Instance> fullCollection = new ArrayList<Instance>();
		if (reloads != null) {

			int i = 0;
			for (Iterator<Instance> iterator = reloads.iterator(); iterator
					.hasNext();) {
				i++;
				Instance reload = iterator.next();
				
				transport = (Collection<Instance>) Util.get(reload,
						"EpiAutoReloadTransportMeans");

				switch (i) {

				case 1: {
					if (transport == null || transport.size() == 0) {
						report.setAttribute("g551tprintback", "");
					} else if (transport.size() >= 1) {
						for (Instance transp : transport) {
							report.setAttribute(
									"g551tprintback",
									Format.c(Util.get(transp,
											"transportRecord.transportIdentifier"))
											+ ": "
											+ Format.c(Util.get(transp,
													"TypeTransportCode.code"))
											+ ": "
											+ Format.c(Util.get(
													transp,
													"transportMeansNationality.alpha2")));
						}
					} else {
						report.setAttribute("g551tprintback", "СМ.ОБОРОТ");
						fullCollection.addAll((Collection<Instance>) Util.get(
								reload, "transportDetails"));
					}
					break;
				}

				case 2: {
					if (transport == null || transport.size() == 0) {
						report.setAttribute("g552tprintback", "");
					} else if (transport.size() >= 1) {
						for (Instance transp : transport) {
							report.setAttribute(
									"g552tprintback",
									Format.c(Util.get(transp,
											"transportRecord.transportIdentifier"))
											+ ": "
											+ Format.c(Util.get(transp,
													"TypeTransportCode.code"))
											+ ": "
											+ Format.c(Util.get(
													transp,
													"transportMeansNationality.alpha2")));
						}
					} else {
						report.setAttribute("g552tprintback", "СМ.ОБОРОТ");
						fullCollection.addAll((Collection<Instance>) Util.get(
						reload, "transportDetails"));
					}
					break;
				}

				default:
					fullCollection.addAll((Collection<Instance>) Util.get(reload,
							"transportDetails"));
				}

			}
		}
		
		if (fullCollection.size() > 0) {
			report.setAttribute("g55tprintback", "СМ.ОБОРОТ");
			report.setAttribute("g55tallow", "true");
			report.setAttribute("g55tstart", "0");
			report.setAttribute("g55transport", fullCollection);
		} else {
			report.setAttribute("g55tprintback", "");
			report.setAttribute("g55tallow", "false");
		}

	}

	protected void addG55_Container(Report report, Instance instance) {
		// needPrintBack becomes true if any operation has two or more containers, and only then is
		// the collected list published.
		boolean needPrintBack = false;

		Collection<Instance> containers;

		Collection<Instance> reloads = (Collection<Instance>) Util.get(
				instance, "cargoOperation");

		Collection<Instance> fullCollection = new ArrayList<Instance>();
		if (reloads != null) {

			int i = 0;
			for (Iterator<Instance> iterator = reloads.iterator(); iterator
					.hasNext();) {
				i++;
				Instance reload = iterator.next();
				containers = (Collection<Instance>) Util.get(reload,
						"containers");
				if (containers != null && containers.size() > 1) {
					needPrintBack = true;
				}
				// первые две операции без контейнеров или с одним контейнером
				// в общий список не попадают
				if (i == 1) {
					if (containers == null || containers.size() == 0) {
						report.setAttribute("g551cprintback", "");
						continue;
					} else if (containers.size() == 1) {
						for (Instance container : containers) {
							report.setAttribute("g551cprintback",
									Format.c(Util.get(container,
											"containerNumber")));
							break;
						}
						continue;
					} else {
						report.setAttribute("g551cprintback", "СМ.ОБОРОТ");
					}
				}
				if (i == 2) {
					if (containers == null || containers.size() == 0) {
						report.setAttribute("g552cprintback", "");
						continue;
					} else if (containers.size() == 1) {
						for (Instance container : containers) {
							report.setAttribute("g552cprintback",
									Format.c(Util.get(container,
											"containerNumber")));
							break;
						}
						continue;
					} else {
						report.setAttribute("g552cprintback", "СМ.ОБОРОТ");
					}
				}
				// Example: operations with 1, 3 and 1 containers give slot 1 the single number and
				// slot 2 the marker. The back list holds the 3 containers of operation 2 plus the
				// one of operation 3.
				fullCollection.addAll((Collection<Instance>) Util.get(reload,
						"containers"));
			}
		}
		if (needPrintBack) {
			report.setAttribute("g55cprintback", "СМ.ОБОРОТ");
			report.setAttribute("g55callow", "true");
			report.setAttribute("g55cstart", "0");

			report.setAttribute("g55container", fullCollection);
		} else {
			report.setAttribute("g55cprintback", "");
			report.setAttribute("g55callow", "false");
		}
	}

	private void subjectNamePrint(Report report, String nameOrg, int width,
			String subjectType) {
		// Sets the name-only keys for a subject. A name within width stays on the face. A longer
		// one puts the marker on the face and the block label plus name on the back. A null or
		// empty name sets no keys at all.
		if (nameOrg == null)
			nameOrg = "";
		String tmp = "";

		if ("sender".equals(subjectType))
			tmp = " 02. Отправитель/Экспортер.";
		if ("recipient".equals(subjectType))
			tmp = " 08. Получатель.";
		if ("declarant".equals(subjectType))
			tmp = " 50. Принципал (Декларант).";
		if ("carrier".equals(subjectType))
			tmp = " 50. Принципал (Перевозчик).";

		if (nameOrg.length() > 0) {
			if (nameOrg.length() > 0) {

				if (nameOrg.length() <= width) {

					report.setAttribute(subjectType + "NameFrontText", nameOrg);
					report.setAttribute(subjectType + "NameBackText", "");
					report.setAttribute(subjectType + "NamePrintBack", "false");
				} else {

					report.setAttribute(subjectType + "NameFrontText",
							"СМ.ОБОРОТ");
					tmp += " Наименование: " + nameOrg;

					// Back text is cut into 94-character lines at 94 and 188, with anything after
					// 188 left whole: 200 characters become 94, a newline, 94, a newline and the
					// last 12.
					if (tmp.length() > 94) {
						if (tmp.length() > 188) {
							tmp = tmp.substring(0, 94)
									+ "\n"
									+ tmp.substring(94, 188)
									+ "\n"
									+ tmp.substring(188, tmp.length());
						} else {
							tmp = tmp.substring(0, 94)
									+ "\n"
									+ tmp.substring(94, tmp.length());
						}
					}
					report.setAttribute(subjectType + "NameBackText", tmp);
					report.setAttribute(subjectType + "NamePrintBack", "true");
				}
			}
		}
	}

	private void addToAttr(Collection<Instance> colFrom,
			Collection<Instance> colTo, String type) {
		// Copies elements in iteration order into colTo; the type "first" stops after one element,
		// and a null source adds nothing.
		if (colFrom == null)
			return;
		for (Instance in : colFrom) {
			colTo.add(in);
			if (type.equals("first"))
				break;
		}
	}

	protected void addFillerInfo(Report report, Instance instance, int w, int h) {
		// Builds block 9 from the license number, contract, certificate number, identity document
		// and document reference, padding each to whole w-character lines except the last. When
		// their total exceeds w × h, the face keeps only the license number and the other parts go
		// to the back under a label padded to 94 characters. Dates print as day.month.year.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		String Front = "";
		String Contract = "";
		String CertificateNumber = "";
		String IdentityCard = "";
		String prDoc = "";
		String Contacts = "";
		String Back = "";
		Boolean printBack = false;
		String allowBackText = " СМ.ОБОРОТ";

		// GB1 Номер свидетельства (грп 9, 9.1)
		if (Util.get(instance, "fillerCertificateNumber.licenseNumber") != null)
			Front = Front.concat((String) Util.get(instance,
					"fillerCertificateNumber.licenseNumber"));
		if (Front.length() > 0) {
			int nn = w - Front.length() % w;
			nn = nn % w;
			for (int j = 0; j < nn; j++)
				Front += " ";
		}// end GB1

		// (грп 9, 9.2)

		if (Util.get(instance, "fillerContractNumber") != null)
			Contract = Contract
					.concat("09034")
					.concat("/")
					.concat((String) Util.get(instance, "fillerContractNumber"));
		// The date is appended only together with a contract number, so a date alone leaves the
		// contract part empty.
		if (Util.get(instance, "fillerContractNumber") != null
				&& Util.get(instance, "fillerContractDate") != null)
			Contract = Contract
					.concat(" ОТ ")
					.concat(sdf.format(Util.get(instance, "fillerContractDate")));
		if (Contract.length() > 0) {
			int nn = w - Contract.length() % w;
			nn = nn % w;
			for (int j = 0; j < nn; j++)
				Contract += " ";
		}

		// GB2 Номер свидетельства (грп 9, 9.3)
		if (Util.get(instance, "filler.certificateNumber") != null)
			CertificateNumber = CertificateNumber.concat((String) Util.get(
					instance, "filler.certificateNumber"));
		if (CertificateNumber.length() > 0) {
			int nn = w - CertificateNumber.length() % w;
			nn = nn % w;
			for (int j = 0; j < nn; j++)
				CertificateNumber += " ";
		}// end GB2

		// GB2 Удостоверение (грп 9, 9.4)
		if (Util.get(instance, "fillerIdentityCard.code") != null)
			IdentityCard = IdentityCard.concat(
					(String) Util.get(instance, "fillerIdentityCard.code"))
					.concat("/");
		if (Util.get(instance, "filler.number") != null)
			IdentityCard = IdentityCard.concat(
					(String) Util.get(instance, "filler.number")).concat(
					" ОТ ");
		if (Util.get(instance, "filler.dateOfGrant") != null)
			IdentityCard = IdentityCard.concat(sdf.format(Util.get(instance,
					"filler.dateOfGrant")));
		if (IdentityCard.length() > 0) {
			int nn = w - IdentityCard.length() % w;
			nn = nn % w;
			for (int j = 0; j < nn; j++)
				IdentityCard += " ";
		} // end GB2

		// GB3 Ид-я грп 9, 9.5
		if (Util.get(instance, "fillerIdentityCard.code") != null)
			prDoc = prDoc.concat("11004").concat("/");
		if (Util.get(instance, "filler.prDocNumber") != null)
			prDoc = prDoc.concat(
					(String) Util.get(instance, "filler.prDocNumber")).concat(
					" ОТ ");
		if (Util.get(instance, "filler.prDocDate") != null)
			prDoc = prDoc.concat(sdf.format(Util.get(instance, "filler.prDocDate")));
		// end GB3

		if (Front.length() + IdentityCard.length() + prDoc.length()
				+ CertificateNumber.length() + Contract.length() > (w * h)) {
			printBack = true;
			Back += ("9. Таможенный представитель");

			int nn = 94 - Back.length() % 94;
			nn = nn % 94;
			for (int j = 0; j < nn; j++)
				Back += " ";
			Back += Contract + CertificateNumber + IdentityCard + prDoc + Contacts;
		} else {
			Front += Contract + CertificateNumber + IdentityCard + prDoc
					+ Contacts;
		}
		report.setAttribute("fillerFront", Front);
		report.setAttribute("fillerBack", Back);
		if (printBack) {
			report.setAttribute("fillerAllowBack", "true");
			report.setAttribute("fillerAllowBackText", allowBackText);

		} else {
			report.setAttribute("fillerAllowBack", "false");

		}

	}

	protected void addG21(Report report, Instance instance) {
		// Fills block 21 from the customs identification means in the same way addG18 treats
		// transport. Up to two entries go on the face as kind, quantity and number. Three or more
		// show the first plus the marker and set BorderTransportStart to 1. borderAuto always
		// receives just the first entry.
		Collection<Instance> identificationMeans = (Collection<Instance>) Util
				.get(instance, "EpiCustomsIdentificationMeans");
		if (identificationMeans != null) {
			int i = 0;
			StringBuffer backResult = new StringBuffer();
			String faceResult = "";
			int transportStart = 0;

			if (identificationMeans.size() <= 2) {
				transportStart = 0;
				report.setAttribute("TransportAllowBorder", "false");
				for (Instance mean : identificationMeans) {
					faceResult += Format.c(Util.get(mean, "kindCode.code") + ":");
					faceResult += Format.c(Util.get(mean, "sealQuantity") + ": ");
					faceResult += Format.c(Util.get(mean, "sealNumber") + ", ");
				}
			}

			Collection<Instance> auto = new ArrayList<Instance>();
			addToAttr(identificationMeans, auto, "first");
			report.setAttribute("borderAuto", auto);
			if (identificationMeans.size() > 2) {
				report.setAttribute("TransportAllowBorder", "true");
				transportStart = 1;
				i = 0;
				for (Instance mean : identificationMeans) {
					if (i == 0) {
						faceResult += Format.c(Util.get(mean, "kindCode.code")
								+ ":");
						faceResult += Format.c(Util.get(mean, "sealQuantity")
								+ ": ");
						faceResult += Format.c(Util.get(mean, "sealNumber")
								+ ", ");
						faceResult += " СМ. ОБОРОТ  ";

					} else {
						backResult.append(Format.c(Util.get(mean, "kindCode.code")
								+ ": "));
						backResult.append(Format.c(Util
								.get(mean, "sealQuantity") + ": "));
						backResult.append(Format.c(Util.get(mean, "sealNumber")
								+ ", "));
					}
					i++;
				}
			}
			// Removing two characters drops the trailing ", " of the last entry, or the two spaces
			// after the marker.
			if (faceResult.length() > 0) {
				faceResult = faceResult.substring(0, faceResult.length() - 2);
			}
			if (backResult.length() > 0) {
				backResult.delete(backResult.length() - 2, backResult.length());
			}

			report.setAttribute("faceResultBorder", faceResult);
			report.setAttribute("BorderTransportStart", transportStart);
		}

	}

}
