/*
 * Checks the payment orders loaded from the comission data through the server commands a user
 * would send. The tests cover the orders journal and its saved search, a write-off of orders
 * against a column B line of a DT, the debits list of a declaration, and the printable and PDF
 * reports. Assertions read the database rows or the admin user's properties file after each
 * command.
 */
package com.torvaren.customs.payments;

import static com.torvaren.customs.payments.Data.ok;
import static com.torvaren.customs.payments.Data.open;
import static com.torvaren.customs.payments.Data.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The payment orders (payments/comission.sql: three orders, one of them with a debit
 * of an earlier declaration), their journal, their write-off against a line of column B of a DT,
 * the debits of a declaration and the reports of the orders and of their debits.
 */
public class PaymentOrdersTest {

	/**
	 * Copied is the sum already written off an order and residue what is left. Before any
	 * write-off, copied is 0 and residue is the whole order.
	 */
	private static final String ORDERS = "select numberDoc, copied, residue from PaymentComission where id in (9182504011, 9182504012) order by id";

	@BeforeClass
	public static void data() throws Exception {
		Rows.load("comission");
	}

	@Test
	public void journalKeepsTheSearchOfTheUser() throws Exception {
		Client c = Client.admin();
		// Filters by UNP and payment code with a page of 5. Order 9182504012 matches, and order
		// 9182504013 (UNP 100000002, code 2010 in the report below) must not.
		String page = ok(c, "showTypePaymentComission", "unp.code", "100000001", "paymentCode", "1010", "listSize", "5");
		assertTrue(page, page.contains("<td>9182504012</td>") && !page.contains("<td>9182504013</td>"));
		assertEquals("100000001 1010 5", search());
		// no size given: the page has 20
		ok(c, "showTypePaymentComission", "show_all", "1", "listSize", " ");
		assertEquals("100000001 1010 20", search());
	}

	@Test
	public void writeOffAgainstALineOfColumnB() throws Exception {
		Client c = open("DTEDIm40", 9182504000L, "s_writeOff");
		ok(c, "edit", "cid", "s_writeOff", "csc", "s_writeOffLine", "typeName", "DTCalculationDetails", "iid", "9182504001");
		// The selected total is the two orders' residues: 200 + 500 = 700.00.
		String check = ok(c, "comissionWriteOffCheck", "cid", "s_writeOffLine", "csc", "s_writeOffCheck", "iid", "9182504011", "iid", "9182504012");
		assertTrue(check, check.contains("\"selected\":\"700.00\""));
		// no order selected: nothing is written off
		ok(c, "comissionWriteOffActivity", "cid", "s_writeOffLine", "typeName", "DTCalculationDetails", "typeChild", "calculationDetalis");
		assertEquals("101 0.0 200.0, 102 0.0 500.0", rows(ORDERS));
		// the line (300) takes all of the first order and 100 of the second: one line for each
		ok(c, "comissionWriteOffActivity", "cid", "s_writeOffLine", "iid", "9182504011", "iid", "9182504012",
			"typeName", "DTCalculationDetails", "typeChild", "calculationDetalis");
		assertEquals("101 200.0 0.0, 102 100.0 400.0", rows(ORDERS));
		// Each order that pays part of the line gets a Debit row carrying the declaration's data
		// and the sum it paid.
		assertEquals("9182504011 C-1 2021-06-03 ДТ 0001234 1010 200.0, 9182504012 C-1 2021-06-03 ДТ 0001234 1010 100.0",
			rows("select paymentComission, outNumber, declarationDate, declarationType, regNumber, paymentCode, suma"
				+ " from Debit where paymentComission in (9182504011, 9182504012) order by paymentComission"));
		// The 300 line of 1010 is split into one line per order (200 for 101 and 100 for 102),
		// each stamped with its order's number and date. The 2010 line is left as it was.
		assertEquals("1010 200.0 101 2021-05-20, 1010 100.0 102 2021-05-25, 2010 50.0 null null", rows("select paymentCode,"
			+ " \"sum\", numberDoc, docDate from DTCalculationDetails where declaration = 9182504000 order by paymentCode, numberDoc"));
	}

	@Test
	public void debitsOfTheOpenDeclaration() throws Exception {
		Client c = open("DTEDIm40", 9182504100L, "s_debits");
		String debits = ok(c, "getComissionDebits", "cid", "s_debits", "csc", "s_debitsList");
		assertTrue(debits, debits.contains("\"numberDoc\":\"103\""));
	}

	@Test
	public void reports() throws Exception {
		Client c = Client.admin();
		ok(c, "comissionReportActivity", "typeName", "PaymentComission", "iid", "9182504013", "iid", "9182504011");
		assertEquals("application/its-printable; charset=cp1251", c.contentType());
		String text = new String(c.body(), "Cp1251");
		// Order 103's line reads 40.00 of the order, 15.00 debited and 25.00 left (40 − 15 = 25).
		assertTrue(text, text.contains("ПЛАТЕЖНЫЕ ПОРУЧЕНИЯ")
			&& text.contains("103         26.05.2021  100000002   2010    933                40.00           15.00           25.00")
			&& text.contains("$$$$$$$$$$mblank,1"));
		ok(c, "comissionDebitsReportActivity", "typeName", "PaymentComission", "iid", "9182504013");
		text = new String(c.body(), "Cp1251");
		assertTrue(text, text.contains("ПЛАТЕЖНОЕ ПОРУЧЕНИЕ №103")
			&& text.contains("C-2                 01.04.2021  ДТ    0000777               2010                   15.00"));
		for (String pdf : new String[] {"comissionReport", "comissionDebitsReport"}) {
			// Each PDF body must start with the %PDF header, and its content type must be
			// application/pdf.
			assertTrue(pdf, ok(c, pdf, "typeName", "PaymentComission", "iid", "9182504013").startsWith("%PDF"));
			assertEquals("application/pdf", c.contentType());
		}
	}

	/** The search of the journal saved for the user: UNP, payment code, page size. */
	private static String search() throws Exception {
		Properties p = new Properties();
		// The saved search is kept in admin.properties under the customs.home directory.
		try (InputStream in = new FileInputStream(System.getProperty("customs.home") + "/properties/admin.properties")) {
			p.load(in);
		}
		String key = "PaymentComissioncomission";
		// Each key is the prefix followed by the field name. A missing key turns into "null" in
		// the result, so the assertion fails.
		return p.getProperty(key + "unp.code") + " " + p.getProperty(key + "paymentCode") + " " + p.getProperty(key + "listSize");
	}
}
