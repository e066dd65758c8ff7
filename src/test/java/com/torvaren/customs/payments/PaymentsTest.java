package com.torvaren.customs.payments;

import static com.torvaren.customs.payments.Data.ok;
import static com.torvaren.customs.payments.Data.open;
import static com.torvaren.customs.payments.Data.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The customs payments of declarations stored in the
 * program's database (payments/*.sql, two wares each), computed by the payment steps in a context
 * below the one where the declaration is open ("edit"), from the tariff rows of payments/tariff.sql
 * valid on the declaration date. The general tax rate is the stored setting customs.tax.factor.
 */
public class PaymentsTest {

	private static final String TAX = "customs.tax.factor";

	@BeforeClass
	public static void data() throws Exception {
		for (String file : new String[] {"tariff", "cargo", "kts", "fccp", "tcfccp", "dcd"}) {
			if (file.equals("tariff") && !Database.rows("select id from Instance where id = 9181400001").isEmpty()) {
				continue; // loaded by Data for DtPaymentsTest or PaymentControlsTest
			}
			Database.script("/payments/" + file + ".sql");
		}
		Database.update("insert into SettingsValue (id, name, value) values (9181400099, ?, '01.01.2019=20')", TAX);
	}

	@Test
	public void cargoStepFlow() throws Exception {
		Client c = open("Declaration", 9181401000L, "s_cargo");
		ok(c, "payment1", "cid", "s_cargo", "csc", "s_cargoPay");
		// the customs fee of the wares' groups (62: 120, 64: 90) chosen, the first ware
		ok(c, "payment2", "cid", "s_cargoPay", "duties", "9181400041");
		ok(c, "paymentSave", "cid", "s_cargoPay");
		// the second ware with the tariff's reduced tax row instead of the general rate
		ok(c, "payment3", "cid", "s_cargoPay", "itemIndex", "1");
		ok(c, "paymentUpdate", "cid", "s_cargoPay", "tax", "9181400045");
		ok(c, "paymentSave", "cid", "s_cargoPay");
		ok(c, "paymentCompute", "cid", "s_cargoPay", "csc", "s_cargoCalc");
		assertEquals("1010 120.0, 2010 100.0, 5010 220.0, 2010 100.0, 5010 210.0",
			rows("select modeCode, paymentSum from Payment where declaration = 9181401000 order by ware, groupPayment"));
		assertEquals("1010 120.0, 2010 200.0, 5010 430.0",
			rows("select paymentCode, \"sum\" from CalculationDetails where declaration = 9181401000 order by paymentCode"));
	}

	@Test
	public void kts() throws Exception {
		Client c = open("KDTTs", 9181404000L, "s_kts");
		// the charge rate of the wares' codes: the highest fee of their groups
		ok(c, "fillChargeRateByWareCode", "cid", "s_kts");
		assertEquals("120.0", rows("select dutiesCost from KDTDeclaration where id = 9181404000"));
		ok(c, "ktsPayment1", "cid", "s_kts", "csc", "s_ktsPay");
		ok(c, "ktsPayment2", "cid", "s_ktsPay", "duties", "0");
		ok(c, "ktsSave", "cid", "s_ktsPay");
		ok(c, "ktsPayment3", "cid", "s_ktsPay", "itemIndex", "1");
		ok(c, "ktsSave", "cid", "s_ktsPay");
		ok(c, "ktsCompute", "cid", "s_ktsPay", "csc", "s_ktsCalc");
		assertEquals("1010 120.0 933, 2010 200.0 933, 5010 640.0 933", rows(
			"select paymentCode, \"sum\", currencyCode from KDTCalculationDetails where declaration = 9181404000 order by paymentCode"));
	}

	@Test
	public void fccp() throws Exception {
		Client c = open("FccpDeclaration", 9181402000L, "s_fccp");
		ok(c, "fccpPayment1", "cid", "s_fccp", "csc", "s_fccpPay");
		ok(c, "fccpPayment2", "cid", "s_fccpPay", "duties", "0");
		ok(c, "fccpSave", "cid", "s_fccpPay");
		ok(c, "fccpPayment3", "cid", "s_fccpPay", "itemIndex", "1");
		ok(c, "fccpUpdate", "cid", "s_fccpPay");
		ok(c, "fccpSave", "cid", "s_fccpPay");
		// against the sums paid before (duty 80, tax 216 for the first ware)
		assertEquals("1010 150.0 150.0, 2010 100.0 20.0, 5010 220.0 4.0, 2010 100.0 100.0, 5010 420.0 420.0", rows(
			"select modeCode, paymentSum, subtraction from TcFccpPayments where declaration = 9181402000 order by ware, groupPayment"));
		// the lines to pay: the payments of the features ИУ, ВУ, ВВ, УМ (here the privilege's ИУ)
		assertEquals("9181402001 2010 20.0, 9181402001 5010 4.0, 9181402002 2010 100.0, 9181402002 5010 420.0", rows(
			"select ware, paymentCode, \"sum\" from TcFccpCalculationDetails where ware in (9181402001, 9181402002) order by ware, paymentCode"));
		assertEquals("24.0, 520.0", rows(
			"select TotalCorrectedCost from FccpWares where declaration = 9181402000 order by wareIndex"));
	}

	@Test
	public void tcFccp() throws Exception {
		Client c = open("TcFccpDeclaration", 9181403000L, "s_tcFccp");
		ok(c, "tcFccpPayment1", "cid", "s_tcFccp", "csc", "s_tcFccpPay");
		ok(c, "tcFccpPayment2", "cid", "s_tcFccpPay", "duties", "0");
		ok(c, "tcFccpSave", "cid", "s_tcFccpPay");
		ok(c, "tcFccpPayment3", "cid", "s_tcFccpPay", "itemIndex", "1");
		ok(c, "tcFccpUpdate", "cid", "s_tcFccpPay");
		ok(c, "tcFccpSave", "cid", "s_tcFccpPay");
		// one line for each non-zero difference to the sums paid before (duty 80, tax 216)
		assertEquals("9181403001 1010 150.0, 9181403001 2010 20.0, 9181403001 5010 4.0, 9181403002 2010 100.0, 9181403002 5010 420.0",
			rows("select ware, paymentCode, \"sum\" from TcFccpCalculationDetails"
				+ " where ware in (9181403001, 9181403002) order by ware, paymentCode"));
		assertEquals("174.0, 520.0", rows(
			"select TotalCorrectedCost from FccpWares where declaration = 9181403000 order by wareIndex"));
	}

	@Test
	public void dcdTotalLine() throws Exception {
		Client c = open("DcdDeclaration", 9181405000L, "s_dcd");
		ok(c, "payment1", "cid", "s_dcd", "csc", "s_dcdPay");
		ok(c, "payment2", "cid", "s_dcdPay", "duties", "9181400041");
		ok(c, "paymentSave", "cid", "s_dcdPay");
		ok(c, "payment3", "cid", "s_dcdPay", "itemIndex", "1");
		ok(c, "paymentSave", "cid", "s_dcdPay");
		ok(c, "dcdCompute", "cid", "s_dcdPay", "csc", "s_dcdCalc");
		assertEquals("900 960.0 974", rows(
			"select paymentCode, \"sum\", currencyCode from CalculationDetails where declaration = 9181405000"));
		assertEquals("960.0", rows("select warrantySum from DcdDeclaration where id = 9181405000"));
	}

	@Test
	public void columnBIntoAnotherCurrency() throws Exception {
		Client c = open("Declaration", 9181401100L, "s_columnB");
		ok(c, "chooseCurrency", "cid", "s_columnB", "csc", "s_columnBCurrency");
		// incomplete (no rate): the rows stay as they are
		ok(c, "computeCurrency", "cid", "s_columnBCurrency", "currency.code", "840", "currencyRatio", "1", "scale", "2");
		String before = "1010 100.0 756, 2010 200.0 756";
		assertEquals(before, columnB());
		// the first line only, from francs (2.5 on the date) into dollars (2.05)
		ok(c, "getGBCollection", "cid", "s_columnBCurrency", "cp_iid", "9181401101");
		ok(c, "computeCurrency", "cid", "s_columnBCurrency", "currency.code", "840", "currencyExchange.currency", "2.05",
			"currencyRatio", "1", "scale", "2");
		assertEquals("1010 121.95 840, 2010 200.0 756", columnB());
	}

	@Test
	public void calculationDetails() throws Exception {
		Client c = open("Declaration", 9181401100L, "s_calcDetails");
		ok(c, "chooseCurrency", "cid", "s_calcDetails", "csc", "s_calcDetailsCurrency");
		String page = ok(c, "showCalcDetails", "cid", "s_calcDetailsCurrency", "csc", "s_calcDetailsShow");
		// each row's payment code (a component) beside its sum
		assertTrue(page, page.contains("<td>9181401102</td><td>2010</td><td>200</td>"));
	}

	@Test
	public void calculationDetailsOfADeclarationWithoutRows() throws Exception {
		Database.update("insert into Instance (id, type) values (9181401200, (select id from Type where name = 'Declaration'))");
		Database.update("insert into Declaration (id, declarationDate, declarantCode) values (9181401200, '2019-06-03', '100000001')");
		Client c = open("Declaration", 9181401200L, "s_emptyCalcDetails");
		ok(c, "chooseCurrency", "cid", "s_emptyCalcDetails", "csc", "s_emptyCalcDetailsCurrency");
		// no calculation rows yet: the details open empty
		ok(c, "showCalcDetails", "cid", "s_emptyCalcDetailsCurrency", "csc", "s_emptyCalcDetailsShow");
	}

	@Test
	public void generalTaxRateIsASetting() throws Exception {
		Database.update("delete from SettingsValue where name = ?", TAX);
		try {
			Client c = open("Declaration", 9181401000L, "s_tax");
			ok(c, "payment1", "cid", "s_tax", "csc", "s_taxpay");
			String answer = c.call("payment2", "cid", "s_taxpay", "duties", "9181400041");
			assertEquals(500, c.status());
			assertTrue(answer, answer.contains("No tax rate for 2019-06-03: set customs.tax.factor"));
		} finally {
			Database.update("insert into SettingsValue (id, name, value) values (9181400099, ?, '01.01.2019=20')", TAX);
		}
	}

	private static String columnB() throws Exception {
		return rows("select paymentCode, \"sum\", currencyCode from CalculationDetails"
			+ " where declaration = 9181401100 order by paymentCode");
	}
}
