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
 * The field syncs (synchronize1) of payment lines, surcharges and recycling-fee
 * wares, and the UT rate of a ware (payments/controls.sql, refinancing rates of 2019). A field
 * sync answers before its changes are committed; the next command of its context runs after that.
 */
public class PaymentControlsTest {

	@BeforeClass
	public static void data() throws Exception {
		Data.load("controls");
	}

	@Test
	public void surcharge() throws Exception {
		Client c = open("DTIm40", 9182406000L, "s_surcharge");
		ok(c, "edit", "cid", "s_surcharge", "csc", "s_surchargeLine", "typeName", "DTSurcharges", "iid", "9182405011");
		// 04.06-30.06 at 10%, then a period at the 9.5% of July
		String answer = sync(c, "s_surchargeLine", "endDate", "endDate", "30.06.2019");
		assertTrue(answer, answer.contains(value("numberDays", "27")) && answer.contains(value("paymentSum", "7.5")));
		answer = sync(c, "s_surchargeLine", "startDate", "startDate", "10.07.2019", "endDate", "09.08.2019", "basis", "2000");
		assertTrue(answer, answer.contains(value("rate", "9.5")) && answer.contains(value("paymentSum", "16.36")));
		ok(c, "edit", "cid", "s_surchargeLine", "typeName", "DTSurcharges", "iid", "9182405011");
		assertEquals("2019-07-10 2019-08-09 31 16.36", rows("select startDate, endDate, numberDays, paymentSum from DTSurcharges where id = 9182405011"));
		// an end before the start: no days, nothing to pay
		answer = sync(c, "s_surchargeLine", "endDate", "endDate", "01.07.2019");
		assertTrue(answer, answer.contains(value("numberDays", "0")) && answer.contains(value("paymentSum", "0.0")));
	}

	@Test
	public void recyclingFee() throws Exception {
		Client c = open("DTUSUL", 9182405000L, "s_recyclingFee");
		// a car of 2018 (under 3 years) gets its category, one of 2012 its standard
		ok(c, "edit", "cid", "s_recyclingFee", "csc", "s_recyclingNewCar", "typeName", "DTUSULWare", "iid", "9182405001");
		String answer = sync(c, "s_recyclingNewCar", "transpCategory.code", "typeName", "transpCategory", "transpCategory.code", "M1");
		assertTrue(answer, answer.contains("location.reload(true)"));
		ok(c, "edit", "cid", "s_recyclingNewCar", "typeName", "DTUSULWare", "iid", "9182405001");
		ok(c, "edit", "cid", "s_recyclingFee", "csc", "s_recyclingOldCar", "typeName", "DTUSULWare", "iid", "9182405002");
		sync(c, "s_recyclingOldCar", "UTRate.standard", "typeName", "UTRate", "UTRate.standard", "ЕВРО-5");
		ok(c, "edit", "cid", "s_recyclingOldCar", "typeName", "DTUSULWare", "iid", "9182405002");
		assertEquals("9182405001 9130 ИУ 1500.5 7, 9182405002 9130 ИУ 4500.0 7", rows("select ware, modeCode, featureCodeCode,"
			+ " paymentSum, groupPayment from DTPayments where ware in (9182405001, 9182405002) order by ware"));

		// the refinancing rate of a line: filled in from its date, then checked
		String id = rows("select id from DTPayments where ware = 9182405001");
		ok(c, "edit", "cid", "s_recyclingNewCar", "csc", "s_recyclingFeeLine", "typeName", "DTUSCustomPaymentsCalculation", "iid", id);
		answer = sync(c, "s_recyclingFeeLine", "rateUseDate", "rateUseDate", "15.07.2019");
		assertTrue(answer, answer.contains("{\"name\":\"rate\",\"description\":\"\",\"value\":\"9.5\""));
		answer = sync(c, "s_recyclingFeeLine", "rate", "rate", "12");
		assertTrue(answer, answer.contains("не совпадает со значением в классификаторе"));
		answer = sync(c, "s_recyclingFeeLine", "rateUseDate", "rateUseDate", "15.07.2020");
		assertTrue(answer, answer.contains("отсутствует в классификаторе"));
	}

	@Test
	public void utilizationRate() throws Exception {
		Client c = open("DTUtilizationUL", 9182407000L, "s_utilizationRate");
		sync(c, "s_utilizationRate", "CorrectionDate", "CorrectionDate", "15.05.2019");
		ok(c, "edit", "cid", "s_utilizationRate", "csc", "s_utilizationRateWare", "typeName", "DTUtilizationWare", "iid", "9182407001");
		sync(c, "s_utilizationRateWare", "quantity", "quantity", "1598");
		String answer = sync(c, "s_utilizationRateWare", "UTRate.standard", "typeName", "UTRate", "UTRate.standard", "ЕВРО-5");
		assertTrue(answer, answer.contains("_reloadTopUTRate('Легковые ЕВРО-5','0.40','1.20','table')"));
		answer = sync(c, "s_utilizationRateWare", "UTRate.standard", "typeName", "UTRate", "UTRate.standard", "ЕВРО-9");
		assertTrue(answer, answer.contains("_reloadTopUTRate('','','','none')"));
		ok(c, "addWareUTRate", "cid", "s_utilizationRateWare");
		ok(c, "addWareUTRate", "cid", "s_utilizationRateNewWare", "transpCategory.code", "M1", "UTRate.standard", "ЕВРО-5");
		assertEquals("9182407001 2019-05-15 111, 9182407002 2019-05-15 null", rows("select id, utOriginalRegisterDate, unitCode"
			+ " from DTWare where declaration = 9182407000 order by id"));
	}

	@Test
	public void dueAgainstPaid() throws Exception {
		Client c = open("DTIm40", 9182406000L, "s_dueAgainstPaid");
		ok(c, "edit", "cid", "s_dueAgainstPaid", "csc", "s_dueAgainstPaidColumnB", "typeName", "DTCalculationDetails", "iid", "9182406021");
		// due: the ИУ/УМ lines of the wares (2010: 100 + 100; 5010: 220, the УР line not)
		String answer = sync(c, "s_dueAgainstPaidColumnB", "sum", "sum", "120.5");
		assertTrue(answer, answer.contains("<td>2010</td><td>933</td><td>200.00</td><td>120.50</td><td>79.50</td>")
			&& answer.contains("<td>5010</td><td>933</td><td>220.00</td><td>220.00</td><td>0.00</td>"));
		// paid in dollars: nothing of the roubles due
		answer = sync(c, "s_dueAgainstPaidColumnB", "sum", "sum", "120.5", "currency.code", "840");
		assertTrue(answer, answer.contains("<td>2010</td><td>933</td><td>200.00</td><td>0.00</td><td>200.00</td>"));
	}

	/**
	 * Synchronizes the field currentName of the form of the context cid, and gives its commit the
	 * time to end before the next command of another context.
	 */
	private static String sync(Client c, String cid, String currentName, String... values) throws Exception {
		String[] p = new String[values.length + 4];
		p[0] = "cid";
		p[1] = cid;
		p[2] = "currentName";
		p[3] = currentName;
		System.arraycopy(values, 0, p, 4, values.length);
		String answer = ok(c, "synchronize1", p);
		assertTrue(answer, !answer.contains("<json>0</json>"));
		Thread.sleep(300);
		return answer;
	}

	private static String value(String name, String value) {
		return "{\"name\":\"" + name + "\",\"description\":\"\",\"value\":" + value + ",";
	}
}
