package com.torvaren.customs.payments;

import static com.torvaren.customs.payments.Data.ok;
import static com.torvaren.customs.payments.Data.open;
import static com.torvaren.customs.payments.Data.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The customs payments of EC declarations (by individual waybill, and the advance
 * payments of the DT-EC kind) and of an EPI declaration with its PSM wares, computed by the
 * payment steps in a context below the one where the declaration is open, from the tariff of
 * payments/ec-epi-tariff.sql (2021) and the transit excise rates of payments/epi.sql.
 */
public class ExpressCargoAndEpiPaymentsTest {

	@BeforeClass
	public static void data() throws Exception {
		Rows.tariff();
		Rows.load("ec", "epi");
	}

	@Test
	public void ecIndividualWaybills() throws Exception {
		Client c = open("ECDTDeclaration", 9182501000L, "s_ecWaybills");
		ok(c, "ecPayment", "cid", "s_ecWaybills", "csc", "s_ecWaybillsPay");
		// the customs fee of the wares' groups (61: 120, 42: 90) chosen; every ware's payments
		ok(c, "ecPayment2All", "cid", "s_ecWaybillsPay", "duties", "9182500041");
		// the bag (second ware of the first waybill) with the tariff's reduced tax row
		ok(c, "ecPayment3", "cid", "s_ecWaybillsPay", "itemIndex", "1");
		ok(c, "ecUpdate", "cid", "s_ecWaybillsPay", "tax", "9182500045");
		ok(c, "ecSave", "cid", "s_ecWaybillsPay");
		// a tax row that is no id is left unset: the general rate stays
		ok(c, "ecPayment3", "cid", "s_ecWaybillsPay", "itemIndex", "2");
		ok(c, "ecUpdate", "cid", "s_ecWaybillsPay", "tax", "x");
		ok(c, "ecSave", "cid", "s_ecWaybillsPay");
		ok(c, "ecCompute", "cid", "s_ecWaybillsPay", "csc", "s_ecWaybillsCalc");
		// each row in its ware's and its waybill's payments
		assertEquals("9182501010 9182501011 1010 120.0, 9182501010 9182501011 2010 100.0, 9182501010 9182501011 5010 220.0, "
			+ "9182501010 9182501012 2010 100.0, 9182501010 9182501012 5010 210.0, "
			+ "9182501020 9182501021 2010 50.0, 9182501020 9182501021 5010 110.0",
			rows("select individualWaybill, ware, modeCode, paymentSum from ECPayments"
				+ " where ware in (9182501011, 9182501012, 9182501021) order by ware, groupPayment"));
		// column B of the declaration and of each waybill
		assertEquals("1010 120.0 933, 2010 250.0 933, 5010 540.0 933", rows("select paymentCode, \"sum\", currencyCode"
			+ " from ECCalculationDetails where declaration = 9182501000 order by paymentCode"));
		assertEquals("9182501010 1010 120.0, 9182501010 2010 200.0, 9182501010 5010 430.0, 9182501020 2010 50.0, 9182501020 5010 110.0",
			rows("select individualWaybill, paymentCode, \"sum\" from ECWaybillCalculationDetails"
				+ " where declaration = 9182501000 order by individualWaybill, paymentCode"));
		// the payments go, column B stays
		ok(c, "ecDelete", "cid", "s_ecWaybills", "csc", "s_ecWaybillsDelete");
		assertEquals("", rows("select id from ECPayments where ware in (9182501011, 9182501012, 9182501021)"));
		assertEquals("3", rows("select count(*) from ECCalculationDetails where declaration = 9182501000"));
	}

	@Test
	public void ecRecomputedForANewExciseUnit() throws Exception {
		Client c = open("ECDTDeclaration", 9182506000L, "s_ecUnit");
		ok(c, "ecPayment", "cid", "s_ecUnit", "csc", "s_ecUnitPay");
		ok(c, "ecPayment2All", "cid", "s_ecUnitPay", "duties", "9182500041");
		ok(c, "ecPayment3", "cid", "s_ecUnitPay", "itemIndex", "0");
		// a new excise unit computes the ware's payments anew; they stay EC payments
		ok(c, "ecUpdate", "cid", "s_ecUnitPay", "ware.unitExcise.short", "ШТ");
		ok(c, "ecSave", "cid", "s_ecUnitPay");
		assertEquals("1010 120.0, 2010 100.0, 5010 220.0", rows("select modeCode, paymentSum from ECPayments"
			+ " where ware = 9182506011 order by groupPayment"));
	}

	@Test
	public void ecAdvancePayments() throws Exception {
		Client c = open("ECDTECDeclaration", 9182502000L, "s_ecAdvance");
		ok(c, "ecDtEcPayment", "cid", "s_ecAdvance", "csc", "s_ecAdvancePay");
		// wares over 22 euro (50.60 at 2.3) or 10 kg: 15 % of the excess cost or 2 euro a kg
		ok(c, "ecDtEcPayment2All", "cid", "s_ecAdvancePay");
		ok(c, "ecDtEcPayment3", "cid", "s_ecAdvancePay", "itemIndex", "1");
		ok(c, "ecDtEcSave", "cid", "s_ecAdvancePay");
		// waybills over 1000 euro or 31 kg: the same rates, and 10 a waybill
		ok(c, "computeDtEc", "cid", "s_ecAdvancePay", "csc", "s_ecAdvanceCalc");
		assertEquals("9182502011 6010 949.4 % 142.41, 9182502012 6010 1949.4 % 292.41, 9182502021 6010 2.0 ЕВРО 9.2",
			rows("select ware, modeCode, basis, unit, paymentSum from ECPayments"
				+ " where individualWaybill in (9182502010, 9182502020) order by ware"));
		assertEquals("9182502010 6010 700.0 % 105.0, 9182502010 1070 null * 10.0, 9182502020 6010 10.0 * 46.0, 9182502020 1070 null * 10.0",
			rows("select individualWaybill, modeCode, basis, unit, paymentSum from ECWaybillPayments"
				+ " where individualWaybill in (9182502010, 9182502020) order by individualWaybill, modeCode desc"));
		assertEquals("6010 151.0, 1070 20.0", rows("select paymentCode, \"sum\" from ECCalculationDetails"
			+ " where declaration = 9182502000 order by paymentCode desc"));
		// without the euro rate of the declaration nothing is charged
		c = open("ECDTECDeclaration", 9182502100L, "s_ecNoEuroRate");
		ok(c, "ecDtEcPayment", "cid", "s_ecNoEuroRate", "csc", "s_ecNoEuroRatePay");
		ok(c, "ecDtEcPayment2All", "cid", "s_ecNoEuroRatePay");
		ok(c, "computeDtEc", "cid", "s_ecNoEuroRatePay", "csc", "s_ecNoEuroRateCalc");
		assertEquals("", rows("select id from ECPayments where ware = 9182502111"
			+ " union all select id from ECWaybillPayments where individualWaybill = 9182502110"));
	}

	@Test
	public void epiWithPsmWares() throws Exception {
		Client c = open("EpiAutoDeclaration", 9182503000L, "s_epi");
		ok(c, "epiPayment", "cid", "s_epi", "csc", "s_epiPay");
		ok(c, "epiPayment2All", "cid", "s_epiPay", "duties", "9182500041");
		// an index that is no number opens the first ware
		ok(c, "epiPayment3", "cid", "s_epiPay", "itemIndex", "first");
		ok(c, "epiUpdate", "cid", "s_epiPay");
		ok(c, "epiSave", "cid", "s_epiPay");
		// column B of the first ware's consignment
		ok(c, "epiCompute", "cid", "s_epiPay", "csc", "s_epiCalc");
		assertEquals("9182503010 9182503011 2010 100.0, 9182503010 9182503011 5010 220.0, 9182503010 9182503012 5010 100.0, "
			+ "9182503020 9182503021 5010 60.0", rows("select declaration, ware, modeCode, paymentSum from EpiCustomPaymentsCalculation"
				+ " where ware in (9182503011, 9182503012, 9182503021) order by ware, groupPayment"));
		assertEquals("2010 100.0, 5010 320.0", columnB());
		// the wares of the PSM codes (vermouth, 15 l; nicotine devices, 40) pay the transit excise
		// (4 and 2 euro a unit) instead, and their earlier payments leave column B
		ok(c, "epiPayment", "cid", "s_epi", "csc", "s_epiPsm");
		ok(c, "selectWaresForPSM", "cid", "s_epiPsm");
		assertEquals("9182503012 9200 15.0 4.0 138.0, 9182503021 9200 40.0 2.0 184.0", rows("select ware, modeCode, basis, rate,"
			+ " paymentSum from EpiCustomPaymentsCalculation where ware in (9182503012, 9182503021) order by ware"));
		assertEquals("2010 100.0, 5010 160.0", columnB());
		// one ware again: its transit excise once more
		ok(c, "epiWareChange", "cid", "s_epiPsm", "itemIndex", "3", "wareIndex", "3", "transitExcise", "1");
		assertEquals("2", rows("select count(*) from EpiCustomPaymentsCalculation where ware = 9182503021"));
		ok(c, "epiDelete", "cid", "s_epi", "csc", "s_epiDelete");
		assertEquals("", rows("select id from EpiCustomPaymentsCalculation where ware in (9182503011, 9182503012, 9182503021)"));
	}

	@Test
	public void epiFeesOnTheDeclarationDate() throws Exception {
		// the fee of the wares' group 61 is offered as the tariff holds it on the declaration's
		// date (03.06.2021), not on today's
		Client c = open("EpiAutoDeclaration", 9182503000L, "s_epiFees");
		String answer = ok(c, "epiPayment", "cid", "s_epiFees", "csc", "s_epiFeesPay");
		assertTrue(answer, answer.contains("Сбор за декларацию"));
	}

	@Test
	public void epiRecomputedForANewExciseUnit() throws Exception {
		Client c = open("EpiAutoDeclaration", 9182505000L, "s_epiUnit");
		ok(c, "epiPayment", "cid", "s_epiUnit", "csc", "s_epiUnitPay");
		ok(c, "epiPayment2All", "cid", "s_epiUnitPay", "duties", "9182500041");
		ok(c, "epiPayment3", "cid", "s_epiUnitPay", "itemIndex", "0");
		// a new excise unit computes the ware's payments anew; they stay EPI payments
		ok(c, "epiUpdate", "cid", "s_epiUnitPay", "ware.unitExcise.short", "ШТ");
		ok(c, "epiSave", "cid", "s_epiUnitPay");
		assertEquals("2010 100.0, 5010 220.0", rows("select modeCode, paymentSum from EpiCustomPaymentsCalculation"
			+ " where ware = 9182505011 order by groupPayment"));
	}

	private static String columnB() throws Exception {
		return rows("select paymentCode, \"sum\" from EpiCustomsPayments where declaration = 9182503000 order by paymentCode");
	}
}
