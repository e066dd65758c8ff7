package com.torvaren.customs.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs R01-R18: the blanks of documents stored in the program's database (printing/documents.sql),
 * opened in a context of their own ("edit") and printed there, as PDF (the *Report activities) or
 * as the print text of the desktop client (the *ReportActivity ones, cp1251).
 */
public class PrintingTest {

	private static final long ID = 9140000000L;
	private static final String PRINT_TEXT = "application/its-printable; charset=cp1251";

	private static Client client;

	@BeforeClass
	public static void documents() throws Exception {
		Database.script("/printing/documents.sql");
		client = Client.admin();
	}

	@Test
	public void cargo() throws Exception {
		pdf(print("Declaration", 0, "report"));
	}

	@Test
	public void dcc1() throws Exception {
		pdf(print("Dcc1Declaration", 10, "dcc1Report"));
	}

	@Test
	public void dcc2() throws Exception {
		// two wares: the main sheet and one additional sheet
		String text = text(print("Dcc2Declaration", 20, "dcc2ReportActivity"));
		assertTrue(text, text.contains("$$$$$$$$$$mblank1,1") && text.contains("$$$$$$$$$$dblank1,2"));
		pdf(print("Dcc2Declaration", 20, "dcc2Report"));
	}

	@Test
	public void dcd() throws Exception {
		// four copies (the type's "copy" titles)
		String text = text(print("DcdDeclaration", 30, "dcdReportActivity"));
		assertTrue(text, text.contains("$$$$$$$$$$mblank4,1"));
		pdf(print("DcdDeclaration", 30, "dcdReport"));
	}

	@Test
	public void dt() throws Exception {
		String text = text(print("DTIm40", 50, "dTReportActivity"));
		assertTrue(text, text.contains("IM ") && text.contains("ROMASHKA LLC") && text.contains("LUTIK JSC"));
		assertEquals(8, pages(pdf(print("DTIm40", 50, "dTReport"))));
		// the utilization DT has blanks of its own
		text = text(print("DTUtilizationFL", 60, "dTReportActivity"));
		assertTrue(text, text.contains("$$$$$$$$$$dblank1,2"));
	}

	@Test
	public void oneCopyOnly() throws Exception {
		// "copies" prints the first copy only: 2 of the 8 sheets of a DT with two wares
		assertEquals(2, pages(pdf(print("DTIm40", 50, "dTReport", "copies", "1"))));
	}

	@Test
	public void dts2() throws Exception {
		pdf(print("Dts2Declaration", 70, "dts2Report"));
	}

	@Test
	public void epi() throws Exception {
		String text = text(print("EpiAutoDeclaration", 80, "epiAutoReportActivity"));
		assertTrue(text, text.contains("$$$$$$$$$$mblank1,1"));
		// EPIReport prints either kind by its own builder
		pdf(print("EpiAutoDeclaration", 80, "ePIReport"));
		pdf(print("EpiRailwayDeclaration", 90, "ePIReport"));
		pdf(print("EpiRailwayDeclaration", 90, "epiRailwayReport"));
	}

	@Test
	public void controlErrors() throws Exception {
		print("DTIm40", 50, "val", "check", "true");
		String text = text(client.call("errorReportActivity", "cid", "s_print" + 50));
		assertTrue(text, text.contains("sender.city"));
	}

	@Test
	public void fccp() throws Exception {
		text(print("FccpDeclaration", 100, "fccpReportActivity"));
		pdf(print("FccpDeclaration", 100, "fccpReport"));
	}

	@Test
	public void guaranteeCertificate() throws Exception {
		// printed form 1 is the certificate; any other, or none given, the external form
		String text = text(print("GuaranteeCertificate", 110, "gCReportActivity"));
		assertTrue(text, text.contains("GC-0042") && text.contains("1500.5"));
		text = text(print("GuaranteeCertificate", 120, "gCReportActivity"));
		assertTrue(text, text.contains("GC-0043"));
		pdf(print("GuaranteeCertificate", 110, "gCReport"));
	}

	@Test
	public void kdt() throws Exception {
		text(print("KDTDec", 130, "kDTReportActivity"));
		pdf(print("KDTDec", 130, "kDTReport"));
	}

	@Test
	public void nnc() throws Exception {
		String text = text(print("NNCDeclaration", 140, "nncActivity"));
		assertTrue(text, text.contains("N-0077"));
		pdf(print("NNCDeclaration", 140, "nncReport"));
	}

	@Test
	public void selectedSts() throws Exception {
		String answer = client.call("sTReport", "cid", "s_st", "typeName", "STIm", "iid", String.valueOf(ID + 150), "iid",
			String.valueOf(ID + 160));
		assertEquals(2, pages(pdf(answer)));
	}

	@Test
	public void tcDcc1() throws Exception {
		text(print("TCDcc1Declaration", 170, "tCDcc1ReportActivity"));
		pdf(print("TCDcc1Declaration", 170, "tCDcc1Report"));
	}

	@Test
	public void tcFccp() throws Exception {
		pdf(print("TcFccpDeclaration", 180, "tCFccpReport"));
	}

	@Test
	public void td() throws Exception {
		assertFalse(pdf(print("TDDeclaration", 190, "tDReport")).contains("/Subtype/Image"));
		// an electronic TD bears the barcode of its number, as an electronic DCD does
		assertTrue(pdf(print("TDEDEx", 200, "tDReport")).contains("/Subtype/Image"));
		assertTrue(pdf(print("DcdElectronicDeclaration", 40, "dcdReport")).contains("/Subtype/Image"));
	}

	@Test
	public void tdts() throws Exception {
		pdf(print("TDTSDeclaration", 210, "tDTSReport"));
	}

	@Test
	public void recyclingFeeOrder() throws Exception {
		String text = text(print("DTUSFL", 220, "uSOrderActivity"));
		assertTrue(text, text.contains("120.5"));
		pdf(print("DTUSFL", 220, "uSOrder"));
	}

	/**
	 * Opens the document ID + offset in the context "s_print" + offset and runs the command there.
	 */
	private static String print(String type, long offset, String command, String... parameters) throws Exception {
		String cid = "s_print" + offset;
		client.call("edit", "cid", cid, "typeName", type, "iid", String.valueOf(ID + offset));
		assertEquals(type, 200, client.status());
		String[] all = new String[parameters.length + 2];
		all[0] = "cid";
		all[1] = cid;
		System.arraycopy(parameters, 0, all, 2, parameters.length);
		return client.call(command, all);
	}

	private static String pdf(String answer) {
		assertEquals(200, client.status());
		assertEquals("application/pdf", client.contentType());
		assertTrue(answer.startsWith("%PDF"));
		return answer;
	}

	private static String text(String answer) {
		assertEquals(answer, 200, client.status());
		assertEquals(PRINT_TEXT, client.contentType());
		return answer;
	}

	private static int pages(String pdf) {
		int n = 0;
		for (Matcher m = Pattern.compile("/Type\\s*/Page[^s]").matcher(pdf); m.find(); n++) {
		}
		return n;
	}
}
