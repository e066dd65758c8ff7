/*
 * Drives the payment commands of stored DT, KDT, TD and plain declarations through an admin
 * session and checks the rows each command writes. Each test opens a document in a context with
 * Data.open, sends commands with Data.ok, which fails on any status but 200, and reads the
 * resulting tables back as comma-joined text with Data.rows. All tests share the rows loaded once
 * per class, so a test that writes 3% rows for declaration 9182401100 also deletes them, keeping
 * the zero counts of the other tests true in any order.
 */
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
 * The customs payments of DT, KDT and TD declarations stored in the
 * program's database (payments/dt.sql, kdt.sql, td.sql and blank.sql), computed from the tariff
 * of payments/tariff.sql valid on their date, 03.06.2019.
 */
public class DtPaymentsTest {

	/**
	 * Limited to the two wares of the DT declaration; callers append their own order by, since the
	 * same rows are compared in different orders.
	 */
	private static final String PAY = "select modeCode, paymentSum from DTPayments where ware in (9182401001, 9182401002)";

	@BeforeClass
	public static void data() throws Exception {
		// The tariff, tax rate and refinancing rates are loaded only when missing, then the four
		// declaration files on top of them.
		Data.load("dt", "kdt", "td", "blank");
	}

	@Test
	public void dt() throws Exception {
		// The commands must run in this order: dtPayment1 opens the payment form in s_dtPay, and
		// dtPayment2, dtPayment3 and dtUpdate act on that form until dtSave stores it.
		Client c = open("DTIm40", 9182401000L, "s_dt");
		ok(c, "dtPayment1", "cid", "s_dt", "csc", "s_dtPay");
		ok(c, "dtPayment2", "cid", "s_dtPay", "duties", "9181400041");
		ok(c, "dtSave", "cid", "s_dtPay");
		ok(c, "dtPayment3", "cid", "s_dtPay", "itemIndex", "1");
		ok(c, "dtUpdate", "cid", "s_dtPay", "tax", "9181400045");
		ok(c, "dtSave", "cid", "s_dtPay");
		ok(c, "dtCompute", "cid", "s_dtPay", "csc", "s_dtCalc");
		assertEquals("1010 120.0, 2010 100.0, 5010 220.0, 2010 100.0, 5010 210.0", rows(PAY + " order by ware, groupPayment"));
		// Column B sums the per-ware rows by code: 2010 is 100 + 100 = 200 and 5010 is 220 + 210 =
		// 430, while 1010 occurs on the first ware only.
		assertEquals("1010 120.0, 2010 200.0, 5010 430.0", columnB(9182401000L));
		// box 48: the tax is deferred, its sum moves to a УМ line that column B leaves out
		ok(c, "dtDelayPayments", "cid", "s_dt", "delayPaymentsList", "5010");
		// a second run splits nothing again: the УМ lines are not split themselves
		ok(c, "dtDelayPayments", "cid", "s_dt", "delayPaymentsList", "5010");
		ok(c, "dtComputeBFromDeclaration", "cid", "s_dt");
		// Each 5010 row is split into a РП line keeping the paid sum and a УМ line whose basis is
		// that sum and whose payment is 0; after the second run there are still only two lines per
		// ware.
		assertEquals("РП 1100.0 220.0, УМ 220.0 0.0, РП 2100.0 210.0, УМ 210.0 0.0", rows("select featureCodeCode, basis,"
			+ " paymentSum from DTPayments where modeCode = '5010' and ware in (9182401001, 9182401002) order by ware, sortIndex"));
		assertEquals("1010 120.0, 2010 200.0", columnB(9182401000L));
		// every ware with the default rates, then none
		ok(c, "dtPayment1", "cid", "s_dt", "csc", "s_dtAll");
		ok(c, "dtPayment2All", "cid", "s_dtAll", "duties", "9181400041");
		// The second ware's 5010 comes to 420 here against 210 above, where the dtUpdate with tax
		// 9181400045 is the only step that differs.
		assertEquals("1010 120.0, 2010 100.0, 5010 220.0, 2010 100.0, 5010 420.0", rows(PAY + " order by ware, groupPayment"));
		ok(c, "dtDelete", "cid", "s_dtAll");
		assertEquals("", rows(PAY));
	}

	@Test
	public void threePercent() throws Exception {
		Client c = open("DTIm40", 9182401100L, "s_threePercent");
		ok(c, "dtThreePercentPayments", "cid", "s_threePercent", "month1", "1", "month2", "4", "rateUseDate", "03.06.2019",
			"numberDays", "120", "numberStages", "4");
		// 3% of the sums for 4 months; the exempt tax stays out of column B
		assertEquals("2010 ВВ 12.0 4, 5010 УН 50.4 4", rows("select modeCode, featureCodeCode, paymentSum, numberMonths"
			+ " from DTPayments where declaration = 9182401100 and rate = 3 order by modeCode"));
		// The 3% rows are rate × months × sum: 0.03 × 4 × 100 = 12.0 for 2010 and 0.03 × 4 × 420 =
		// 50.4 for 5010, and column B then carries 2010 as 12.0 and no 5010 line.
		assertEquals("1010 120.0, 2010 12.0", columnB(9182401100L));
		ok(c, "dtDeleteThreePercentPayments", "cid", "s_threePercent", "csc", "s_threePercentDelete");
		assertEquals("0", rows("select count(*) from DTPayments where declaration = 9182401100 and rate = 3"));

		// KDT: the delay interest (3052) of the 3050 payment by refinancing-rate periods, then 3% for 2 months
		ok(c, "edit", "cid", "s_kdtThreePercent", "typeName", "KDTIm40", "iid", "9182402100");
		ok(c, "kdtThreePercentDelay", "cid", "s_kdtThreePercent", "paymentDate", "31.07.2019");
		// The interest is split into one row per rate period, 27 and 31 days; together 1.88 + 2.05
		// = 3.93, the 3052 line of the calculation details below.
		assertEquals("27 1.88, 31 2.05", rows("select numberDays, paymentSum from KDTCustomPaymentsCalculation"
			+ " where ware = 9182402101 and modeCode = '3052' order by sortIndex"));
		ok(c, "kdtThreePercentPayments", "cid", "s_kdtThreePercent", "month1", "1", "month2", "2", "rateUseDate", "03.06.2019",
			"numberDays", "60", "numberStages", "2");
		assertEquals("2010 6.0, 3050 60.0", rows("select modeCode, paymentSum from KDTCustomPaymentsCalculation"
			+ " where ware = 9182402101 and numberMonths = 2 order by modeCode"));
		// The 2010 line changes by -74.0 although its sum is 6.0, while 3050 and 3052 change by
		// their whole sums.
		assertEquals("2010 6.0 -74.0, 3050 60.0 60.0, 3052 3.93 3.93", rows("select paymentCode, \"sum\", changedSum"
			+ " from KDTCalculationDetails where declaration = 9182402100 order by sortIndex"));
		ok(c, "kdtDeleteThreePercentPayments", "cid", "s_kdtThreePercent", "csc", "s_kdtThreePercentDelete");
		assertEquals("0", rows("select count(*) from KDTCustomPaymentsCalculation where ware = 9182402101 and numberMonths = 2"));
	}

	@Test
	public void usd() throws Exception {
		// This session opens the ware itself, not the declaration, and each cfCPCiid names one
		// payment row to convert.
		Client c = open("DTIm40Ware", 9182401201L, "s_usd");
		// the payment already in dollars stays as it is
		ok(c, "dtConvertToUSD", "cid", "s_usd", "cfCPCiid", "9182401211", "cfCPCiid", "9182401212", "cfCPCiid", "9182401213");
		assertEquals("1010 48.0 840, 2010 40.0 840, 5010 40.0 840", rows("select modeCode, paymentSum, PaymentCurrencyCodeCode"
			+ " from DTPayments where ware = 9182401201 order by sortIndex"));
		ok(c, "edit", "cid", "s_kdtUsd", "typeName", "KDTWare", "iid", "9182402201");
		ok(c, "kdtConvertToUSD", "cid", "s_kdtUsd", "cfCPCiid", "9182402211", "cfCPCiid", "9182402212");
		// The same dollar conversion on the KDT gives non-round sums, so both currencies and
		// values are checked per row.
		assertEquals("2010 48.78 840, 5010 107.32 840", rows("select modeCode, paymentSum, PaymentCurrencyCodeCode"
			+ " from KDTCustomPaymentsCalculation where ware = 9182402201 order by sortIndex"));
	}

	@Test
	public void kdt() throws Exception {
		Client c = open("KDTIm40", 9182402000L, "s_kdt");
		ok(c, "kdtPayment1", "cid", "s_kdt", "csc", "s_kdtPay");
		ok(c, "kdtPayment2", "cid", "s_kdtPay", "duties", "9181400041");
		ok(c, "kdtSave", "cid", "s_kdtPay");
		ok(c, "kdtPayment3", "cid", "s_kdtPay", "itemIndex", "1");
		// Unlike the DT run, kdtUpdate gets no tax parameter.
		ok(c, "kdtUpdate", "cid", "s_kdtPay");
		ok(c, "kdtSave", "cid", "s_kdtPay");
		ok(c, "kdtCompute", "cid", "s_kdtPay", "csc", "s_kdtCalc");
		// against the sums of the corrected DT (duty 80 and 100, tax 216 and 420)
		assertEquals("1010 120.0 0.0 120.0, 2010 100.0 80.0 20.0, 5010 220.0 216.0 4.0, 2010 100.0 100.0 0.0, 5010 420.0 420.0 0.0",
			rows("select modeCode, paymentSum, beforeSum, subtraction from KDTCustomPaymentsCalculation"
				+ " where ware in (9182402001, 9182402002) order by ware, sortIndex"));
		// The changed sum is sum minus the earlier sum: 200 − 180 = 20 and 640 − 636 = 4, matching
		// the ware rows 100 − 80 and 220 − 216.
		assertEquals("1010 120.0 0.0 120.0, 2010 200.0 180.0 20.0, 5010 640.0 636.0 4.0", rows("select paymentCode, \"sum\","
			+ " beforeSum, changedSum from KDTCalculationDetails where declaration = 9182402000 order by sortIndex"));
		// One payment document is expected per calculation line, each holding that line's changed
		// sum.
		assertEquals("120.0, 20.0, 4.0", rows("select d.\"sum\" from KDTPaymentDocument d, KDTCalculationDetails c"
			+ " where d.calculationDetails = c.id and c.declaration = 9182402000 order by c.sortIndex"));
		ok(c, "kdtPayment1", "cid", "s_kdt", "csc", "s_kdtAll");
		ok(c, "kdtPayment2All", "cid", "s_kdtAll", "duties", "9181400041");
		// Five rows, as in the DT run: three for the first ware and two for the second.
		assertEquals("5", rows("select count(*) from KDTCustomPaymentsCalculation where ware in (9182402001, 9182402002)"));
		ok(c, "kdtDelete", "cid", "s_kdtAll");
		assertEquals("0", rows("select count(*) from KDTCustomPaymentsCalculation where ware in (9182402001, 9182402002)"));
	}

	@Test
	public void tdTransitExcise() throws Exception {
		Client c = open("TDTr", 9182403000L, "s_tdExcise");
		ok(c, "dtPayment1", "cid", "s_tdExcise", "csc", "s_tdExcisePay");
		ok(c, "selectWaresForPSM", "cid", "s_tdExcisePay");
		// the alcohol and tobacco of the PSM list: the excise in euro of the ware's litres, pieces;
		// the third ware's unit is none of the rate's
		assertEquals("9182403001 9200 500.0 0.5 575.0, 9182403002 9200 200.0 1.5 690.0", rows("select ware, modeCode, basis,"
			+ " rate, paymentSum from TDCustomPaymentsCalculation where declaration = 9182403000 order by ware"));
		// each ware again: its transit excise once more
		for (String i : new String[] {"1", "2", "3"}) {
			ok(c, "tdWareChange", "cid", "s_tdExcisePay", "itemIndex", i, "wareIndex", i, "transitExcise", "1");
		}
		// The count goes from 2 to 4 after the three wares are changed one by one.
		assertEquals("4", rows("select count(*) from TDCustomPaymentsCalculation where declaration = 9182403000"));
	}

	@Test
	public void blank() throws Exception {
		Client c = open("Declaration", 9182404000L, "s_blank");
		ok(c, "paymentCalcBlank", "cid", "s_blank", "count_month", "4");
		assertEquals("2010 120.0 3% x4, 5010 264.0 3% x4, 1010 120.0 null", rows("select modeCode, paymentSum, rate2"
			+ " from Payment where declaration = 9182404000 order by sortIndex"));
		// Column B adds the two 3% sums, 120 + 264 = 384, and leaves out the 1010 row whose rate2
		// is null.
		assertEquals("390 384.0 974", blankB());
		// no number of months: nothing to pay
		ok(c, "paymentCalcBlank", "cid", "s_blank", "count_month", "four");
		// A count_month that is not a number still answers 200, but the sum drops to 0.0.
		assertEquals("390 0.0 974", blankB());
	}

	@Test
	public void deleteRefusesAKindItCannotClear() throws Exception {
		Client c = open("Declaration", 9182404000L, "s_undeletable");
		String answer = c.call("dtDelete", "cid", "s_undeletable", "csc", "s_undeletableDelete");
		// "no deletion for this kind of declaration": its payments stay
		assertTrue(answer, c.status() == 500 && answer.contains("UJSException"));
		// The three payment rows of the declaration remain after the refused delete.
		assertEquals("3", rows("select count(*) from Payment where declaration = 9182404000"));
	}

	@Test
	public void threePercentRefusesMonthsOutOfRange() throws Exception {
		Client c = open("DTIm40", 9182401100L, "s_monthsOutOfRange");
		ok(c, "dtThreePercentPayments", "cid", "s_monthsOutOfRange", "month1", "5", "month2", "4");
		ok(c, "dtThreePercentPayments", "cid", "s_monthsOutOfRange", "month1", "1", "month2", "35");
		// Both calls succeed yet write no 3% row, the first with month1 after month2 and the
		// second with month2 at 35.
		assertEquals("0", rows("select count(*) from DTPayments where declaration = 9182401100 and rate = 3"));
		// a KDT without a dollar rate converts nothing
		ok(c, "edit", "cid", "s_kdtWithoutUsdRate", "typeName", "KDTWare", "iid", "9182402101");
		ok(c, "kdtConvertToUSD", "cid", "s_kdtWithoutUsdRate", "cfCPCiid", "9182402111");
		// The row keeps its sum of 100.0 and its currency 933.
		assertEquals("100.0 933", rows("select paymentSum, PaymentCurrencyCodeCode from KDTCustomPaymentsCalculation where id = 9182402111"));
	}

	@Test
	public void aFailureHalfWayFailsTheCommand() throws Exception {
		// no list of the payments to defer
		Client c = open("DTIm40", 9182401100L, "s_delayWithoutList");
		// Plain call, not ok, because a status of 500 is expected here.
		c.call("dtDelayPayments", "cid", "s_delayWithoutList");
		assertEquals(500, c.status());
		// the second ware's payment has no mode: the first ware's 3% row is not kept either
		c = open("KDTIm40", 9182402300L, "s_kdtHalfWay");
		c.call("kdtThreePercentPayments", "cid", "s_kdtHalfWay", "month1", "1", "month2", "2", "rateUseDate", "03.06.2019");
		assertEquals(500, c.status());
		// A failure on the second ware rolls back what the command wrote for the first, so none of
		// its 2-month rows remain.
		assertEquals("0", rows("select count(*) from KDTCustomPaymentsCalculation where ware = 9182402301 and numberMonths = 2"));
	}

	private static String columnB(long declaration) throws Exception {
		// The id is a long, so it is appended straight into the SQL; lines come in sortIndex order
		// as "code sum".
		return rows("select paymentCode, \"sum\" from DTCalculationDetails where declaration = " + declaration + " order by sortIndex");
	}

	private static String blankB() throws Exception {
		// There is no order by, so this check depends on the declaration having a single
		// calculation line.
		return rows("select paymentCode, \"sum\", currencyCode from CalculationDetails where declaration = 9182404000");
	}
}
