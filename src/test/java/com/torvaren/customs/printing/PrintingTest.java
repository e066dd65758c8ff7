package com.torvaren.customs.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * The blanks (the control error report aside, see ValidationOtherKindsTest) of
 * documents of two wares stored in the program's database (printing/documents.sql), each opened in
 * a context of its own ("edit") and printed there, as PDF (the *Report activities, read through
 * iText) or as the print text of the desktop client (the *ReportActivity ones, cp1251). Each blank
 * shows a value of the document (the sender, for most) and one of its second ware (or list).
 */
@RunWith(Parameterized.class)
public class PrintingTest {

	private static final long ID = 9140000000L;
	private static final String SENDER = "ROMASHKA LLC";
	private static final String WARE = "ROSE SEEDS";

	@Parameters(name = "{2} {0}")
	public static Object[][] blanks() {
		return new Object[][] {
			// type, document, command (and its parameters), PDF pages (0: any), barcode (null: any), shown
			{"Declaration", 0, "report", 0, null, SENDER + "|" + WARE},
			{"Dcc1Declaration", 10, "dcc1Report", 0, null, SENDER + "|" + WARE + "|Лист 1   из 2   Всего"},
			{"Dcc2Declaration", 20, "dcc2ReportActivity", 0, null, SENDER + "|" + WARE + "|$$$$$$$$$$dblank1,2|Лист 1   из 2   Всего|лист 2   из 2   Всего"},
			{"Dcc2Declaration", 20, "dcc2Report", 0, null, SENDER + "|" + WARE},
			// four copies (the type's "copy" titles)
			{"DcdDeclaration", 30, "dcdReportActivity", 0, null, SENDER + "|" + WARE + "|$$$$$$$$$$mblank4,1"},
			// an electronic DCD bears the barcode of its number, as an electronic TD does
			{"DcdDeclaration", 30, "dcdReport", 0, false, SENDER + "|" + WARE},
			{"DcdElectronicDeclaration", 40, "dcdReport", 0, true, SENDER + "|" + WARE},
			{"DTIm40", 50, "dTReportActivity", 0, null, "IM |" + SENDER + "|LUTIK JSC|" + WARE},
			{"DTIm40", 50, "dTReport", 8, null, SENDER + "|" + WARE},
			// "copies" prints the first copy only: 2 of the 8 sheets of a DT with two wares
			{"DTIm40", 50, "dTReport copies=1", 2, null, SENDER + "|" + WARE},
			// the utilization DT has blanks of its own
			{"DTUtilizationFL", 60, "dTReportActivity", 0, null, "УТИЛИЗАЦИОННОМ|" + SENDER + "|" + WARE},
			{"Dts2Declaration", 70, "dts2Report", 0, null, SENDER + "|" + WARE},
			{"EpiAutoDeclaration", 80, "epiAutoReportActivity", 0, null, SENDER + "|" + WARE + "|CERT-555"},
			// EPIReport prints either kind by its own builder
			{"EpiAutoDeclaration", 80, "ePIReport", 0, null, SENDER + "|" + WARE + "|CERT-555"},
			{"EpiRailwayDeclaration", 90, "ePIReport", 0, null, SENDER + "|" + WARE + "|CERT-555"},
			{"EpiRailwayDeclaration", 90, "epiRailwayReport", 0, null, SENDER + "|" + WARE + "|CERT-555"},
			{"FccpDeclaration", 100, "fccpReportActivity", 0, null, SENDER + "|" + WARE},
			{"FccpDeclaration", 100, "fccpReport", 0, null, SENDER + "|" + WARE + "|INVOICE INV-7"},
			// printed form 1 is the certificate; any other, or none given, the external form
			{"GuaranteeCertificate", 110, "gCReportActivity", 0, null, "GC-0042|1500.5|" + SENDER + "|CMR-7"},
			{"GuaranteeCertificate", 120, "gCReportActivity", 0, null, "ВНЕШНЯЯ ФОРМА|GC-0043|" + SENDER + "|CMR-8"},
			{"GuaranteeCertificate", 110, "gCReport", 0, null, "GC-0042|" + SENDER + "|CMR-7"},
			{"KDTDec", 130, "kDTReportActivity", 0, null, SENDER + "|" + WARE},
			{"KDTDec", 130, "kDTReport", 0, null, SENDER + "|" + WARE},
			{"NNCDeclaration", 140, "nncActivity", 0, null, "N-0077|PETROV"},
			{"NNCDeclaration", 140, "nncReport", 0, null, "N-0077|PETROV"},
			// the selected STs, one sheet each
			{"STIm", 150, "sTReport typeName=STIm iid=9140000150 iid=9140000160", 2, null, SENDER + "|" + WARE},
			{"TCDcc1Declaration", 170, "tCDcc1ReportActivity", 0, null, SENDER + "|" + WARE + "|Лист 1   из 2   Всего"},
			{"TCDcc1Declaration", 170, "tCDcc1Report", 0, null, SENDER + "|" + WARE},
			{"TcFccpDeclaration", 180, "tCFccpReport", 0, null, SENDER + "|" + WARE + "|INV-8"},
			{"TDDeclaration", 190, "tDReport", 0, false, SENDER + "|" + WARE + "|CERT-555"},
			{"TDEDEx", 200, "tDReport", 0, true, SENDER + "|" + WARE},
			// the means of transport are the goods of a TDTS
			{"TDTSDeclaration", 210, "tDTSReport", 0, null, SENDER + "|CD5678-7"},
			{"DTUSFL", 220, "uSOrderActivity", 0, null, SENDER + "|" + WARE + "|120.5"},
			{"DTUSFL", 220, "uSOrder", 0, null, SENDER + "|" + WARE}};
	}

	@Parameter(0)
	public String type;
	@Parameter(1)
	public int offset;
	@Parameter(2)
	public String command;
	@Parameter(3)
	public int pages;
	@Parameter(4)
	public Boolean barcode;
	@Parameter(5)
	public String shown;

	private static Client client;

	@BeforeClass
	public static void documents() throws Exception {
		Database.script("/printing/documents.sql");
		client = Client.admin();
	}

	@Test
	public void print() throws Exception {
		// opens the document ID + offset in the context "s_print" + offset and runs the command there
		String cid = "s_print" + offset;
		client.call("edit", "cid", cid, "typeName", type, "iid", String.valueOf(ID + offset));
		assertEquals(type, 200, client.status());
		String[] words = command.split(" ");
		String[] parameters = {"cid", cid};
		for (int i = 1; i < words.length; i++) {
			parameters = Arrays.copyOf(parameters, parameters.length + 2);
			parameters[parameters.length - 2] = words[i].split("=")[0];
			parameters[parameters.length - 1] = words[i].split("=")[1];
		}
		client.call(words[0], parameters);
		assertEquals(200, client.status());
		String text;
		if (words[0].endsWith("Activity")) {
			assertEquals("application/its-printable; charset=cp1251", client.contentType());
			text = new String(client.body(), Charset.forName("cp1251"));
		} else {
			assertEquals("application/pdf", client.contentType());
			PdfReader pdf = new PdfReader(client.body());
			String raw = new String(client.body(), Charset.forName("ISO-8859-1"));
			assertTrue(pages == 0 || pages == pdf.getNumberOfPages());
			assertTrue(barcode == null || barcode == raw.contains("/Subtype/Image"));
			text = "";
			for (int i = 1; i <= pdf.getNumberOfPages(); i++) {
				text += new PdfTextExtractor(pdf).getTextFromPage(i);
			}
		}
		for (String value : shown.split("\\|")) {
			assertTrue(value + " in\n" + text, text.contains(value));
		}
	}
}
