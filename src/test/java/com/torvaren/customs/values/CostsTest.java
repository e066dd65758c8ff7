/*
 * Runs cost and currency commands through an admin client and checks the rows they leave in the
 * database. The exchange rates are uploaded once, before any test, and every expected amount is
 * computed from them. Each test inserts its own rows under fixed ids and then calls "edit" to open
 * a declaration in a context named by cid. The command is then called under that same cid. The
 * test reads the affected columns back and compares them with assertRow, which allows a cent of
 * tolerance on numbers.
 */
package com.torvaren.customs.values;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Costs and their currencies on documents of each kind, at the rates of currencys.xml (uploaded to
 * loadCurrencyFromXml): 01.03.2024 USD 3.2741, EUR 3.544, RUB 3.57 per 100; 04.03.2024 USD 3.28,
 * EUR 3.55, RUB 3.56 per 100.
 */
public class CostsTest {

	/**
	 * Shared by every test and set once in rates(), so all calls run as the same admin session.
	 */
	private static Client client;

	@BeforeClass
	public static void rates() throws Exception {
		client = Client.admin();
		// RatesTest.file reads the XML from the /values/ test resources; the tests below rely on
		// the 01.03 and 04.03 rates this upload stores.
		client.upload("loadCurrencyFromXml", "fileName", "currencys.xml", RatesTest.file("currencys.xml"));
	}

	@Test
	public void recalculatesIntoTheDominantCurrency() throws Exception {
		// a transit declaration with wares in USD and RUB, and one without wares
		insert("Instance (id, type) values (70130201, 3510), (70130202, 3510)");
		insert("TDDeclaration (id, declarationDate, currencyCode) values (70130201, '2024-03-01', '840'), (70130202, '2024-03-01', '840')");
		insert("TDWareConsignment (id, type, declaration, sortIndex, currencyCode) values (70130211, 3610, 70130201, 1, '840')");
		insert("TDWare (id, type, declaration, wareIndex, invoiceCost, currencyCodeCode, currencyCodeAlpha3) values"
				+ " (70130221, 3600, 70130201, 1, 1000, '840', 'USD'), (70130222, 3600, 70130201, 2, 20000, '643', 'RUB')");
		// The command reads its declaration from the context, so "edit" must come first under the
		// same cid.
		client.call("edit", "cid", "s_dominantCurrency", "typeName", "TDIm", "iid", "70130201");
		client.call("dominantCurrency", "cid", "s_dominantCurrency");
		List<Object[]> wares = Database.rows("select invoiceCost, currencyCodeCode, contractSum, contractCurrencyAlpha3"
				+ " from TDWare where declaration = 70130201 order by wareIndex");
		// 1000 USD × 3.2741 / 3.544 = 923.84 EUR; the original amount and currency move to
		// contractSum and contractCurrencyAlpha3.
		assertRow(wares.get(0), 923.84, "978", 1000.0, "USD");
		// 20000 RUB × 3.57 / 100 = 714, and 714 / 3.544 = 201.47 EUR.
		assertRow(wares.get(1), 201.47, "978", 20000.0, "RUB");
		// The consignment total is 923.84 + 201.47 = 1125.31, with the EUR rate of the declaration
		// date stored beside it.
		assertRow(Database.rows("select totalCost, currencyCode, currencyExchangeCurrency from TDWareConsignment where id = 70130211").get(0),
				1125.31, "978", 3.544);
		// without wares nothing is recalculated
		client.call("edit", "cid", "s_dominantCurrency", "typeName", "TDIm", "iid", "70130202");
		client.call("dominantCurrency", "cid", "s_dominantCurrency");
		// The declaration keeps '840' because it has no wares to convert.
		assertEquals("840", Database.rows("select currencyCode from TDDeclaration where id = 70130202").get(0)[0]);
	}

	@Test
	public void aFailedRecalculationIntoTheDominantCurrencyChangesNothing() throws Exception {
		// the second ware has no invoice cost yet
		insert("Instance (id, type) values (70130801, 3510)");
		insert("TDDeclaration (id, declarationDate, currencyCode) values (70130801, '2024-03-01', '840')");
		insert("TDWareConsignment (id, type, declaration, sortIndex, currencyCode) values (70130811, 3610, 70130801, 1, '840')");
		insert("TDWare (id, type, declaration, wareIndex, invoiceCost, currencyCodeCode, currencyCodeAlpha3) values"
				+ " (70130821, 3600, 70130801, 1, 1000, '840', 'USD'), (70130822, 3600, 70130801, 2, null, '643', 'RUB')");
		client.call("edit", "cid", "s_dominantCurrencyFails", "typeName", "TDIm", "iid", "70130801");
		client.call("dominantCurrency", "cid", "s_dominantCurrencyFails");
		// The null invoice cost fails the command with status 500; the next two checks show that
		// the first ware and the declaration still hold USD.
		assertEquals(500, client.status());
		assertRow(Database.rows("select invoiceCost, currencyCodeCode from TDWare where id = 70130821").get(0), 1000.0, "840");
		assertEquals("840", Database.value("select currencyCode from TDDeclaration where id = 70130801"));
	}

	@Test
	public void computesTheStatisticalCost() throws Exception {
		// an ST declaration; the third ware's day has no rates
		insert("Instance (id, type) values (70130301, 6301)");
		insert("STDeclaration (id, DealFeatureCode) values (70130301, '11')");
		insert("STWare (id, type, declaration, wareIndex, liabilityDate, invoiceCost, currencyCodeCode) values"
				+ " (70130321, 6311, 70130301, 1, '2024-03-01', 1000, '978'), (70130322, 6311, 70130301, 2, '2024-03-04', 50000, '643'),"
				+ " (70130323, 6311, 70130301, 3, '2023-12-01', 10, '840')");
		client.call("edit", "cid", "s_statisticalCost", "typeName", "STIm", "iid", "70130301");
		// The call still returns a page when one ware's date has no rates; the other wares are
		// computed and the error comes back in that page.
		String page = client.call("calculateCost", "cid", "s_statisticalCost");
		// The check matches "01 " and " 2023" on either side of the month, so the message's month
		// wording is left open.
		assertTrue(page, page.contains("\"errorMessage\":\"Не найдены курсы валют на даты:\\n01 ") && page.contains(" 2023\\n"));
		List<Object[]> wares = Database.rows("select statisticalCost, currencyExchangeUSD from STWare where declaration = 70130301 order by wareIndex");
		// 1000 EUR × 3.544 / 3.2741 = 1082.43 USD, at the rates of the ware's own liabilityDate.
		assertRow(wares.get(0), 1082.43, 3.2741);
		// 50000 RUB × 3.56 / 100 = 1780, and 1780 / 3.28 = 542.68 USD at the 04.03 rates.
		assertRow(wares.get(1), 542.68, 3.28);
		// The ware dated 2023 gets neither a cost nor a rate.
		assertRow(wares.get(2), null, null);
		// The declaration total sums only the two computed wares: 1082.43 + 542.68 = 1625.11.
		assertRow(Database.rows("select commonStatisticalCost from STDeclaration where id = 70130301").get(0), 1625.11);
	}

	@Test
	public void refreshesTheRatesOfADTDeclaration() throws Exception {
		// the cost-currency rates and the customs values of a DT on its date
		insert("Instance (id, type) values (70130401, 1010)");
		insert("AbstractDTDeclaration (id, declarationDate, currencyCode, currencyExchangeCurrency, currencyRatio,"
				+ " transportationCostCurrencyCode, load45CostCurrencyCode) values (70130401, '2024-03-01', '840', 3.2741, 1, '978', '933')");
		insert("DTWare (id, type, declaration, wareIndex, invoiceCost, transportationCost) values"
				+ " (70130421, 1110, 70130401, 1, 1000, 100), (70130422, 1110, 70130401, 2, 250, null)");
		client.call("edit", "cid", "s_dtRates", "typeName", "DTIm40", "iid", "70130401");
		// Reloads the rates of the cost currencies for the declaration date and recomputes the
		// customs values.
		client.call("dtChangeCurrencyRateInOutlays", "cid", "s_dtRates");
		assertRow(Database.rows("select transportationCostCurrencyRateCurrency, load45CostCurrencyRateCurrency, customCost"
				+ " from AbstractDTDeclaration where id = 70130401").get(0), 3.544, 1.0, 4192.63);
		// The expected 3374.1 equals 1000 × 3.2741 + 100.
		assertRow(Database.rows("select customCost from DTWare where id = 70130421").get(0), 3374.1);
	}

	@Test
	public void recomputesAnECDeclarationOnANewDate() throws Exception {
		// the field sync of the declaration date of an EC declaration
		insert("Instance (id, type) values (70130501, 5002)");
		insert("ECDeclaration (id, declarationDate) values (70130501, '2024-03-01')");
		insert("ECIndividualWaybill (id, type, declaration, sortIndex) values (70130511, 5021, 70130501, 1)");
		insert("ECWare (id, type, declaration, individualWaybill, wareIndex, invoiceCost, currencyCodeCode) values"
				+ " (70130521, 5041, 70130501, 70130511, 1, 100, '840'), (70130522, 5041, 70130501, 70130511, 2, 2000, '643')");
		client.call("edit", "cid", "s_ecNewDate", "typeName", "ECDTDeclaration", "iid", "70130501");
		// The date arrives in dd.MM.yyyy form, as the page's field would send it.
		String answer = client.call("synchronize1", "cid", "s_ecNewDate", "currentName", "declarationDate", "declarationDate", "04.03.2024");
		assertTrue(answer, answer.contains("\"name\":\"currencyExchangeUSD.currency\",\"description\":\"\",\"value\":3.28"));
		// the field sync answers before its changes are committed: the next command of the
		// context runs after that
		client.call("edit", "cid", "s_ecNewDate", "typeName", "ECDTDeclaration", "iid", "70130501");
		// At the 04.03 rates, 100 × 3.28 + 71.2 = 399.2.
		assertRow(Database.rows("select currencyExchangeEURCurrency, customCost from ECDeclaration where id = 70130501").get(0), 3.55, 399.2);
		// 2000 RUB × 3.56 / 100 = 71.2.
		assertRow(Database.rows("select customCost from ECWare where id = 70130522").get(0), 71.2);
	}

	@Test
	public void fillsTheRateOfANewCurrency() throws Exception {
		// the currency of a column B line of a DT dated 01.03.2024
		insert("Instance (id, type) values (70130601, 1010), (70130602, 101)");
		insert("AbstractDTDeclaration (id, declarationDate) values (70130601, '2024-03-01')");
		insert("Currency (id, code, alpha3, onDate) values (70130602, '643', 'RUB', '2000-01-01')");
		insert("DTCalculationDetails (id, type, declaration, sortIndex, currencyCode) values (70130611, 1200, 70130601, 1, '933')");
		client.call("edit", "cid", "s_newCurrency", "typeName", "DTIm40", "iid", "70130601");
		// "csc" opens a nested context for the calculation line inside the declaration's context,
		// and the next call uses that inner cid.
		client.call("edit", "cid", "s_newCurrency", "csc", "s_newCurrencyLine", "typeName", "DTCalculationDetails", "iid", "70130611");
		String answer = client.call("synchronize1", "cid", "s_newCurrencyLine", "typeName", "currency", "currentName", "currency.code",
				"iid", "70130602", "currency.code", "643");
		// The RUB rate of 01.03 is taken per its scale of 100, so the expected value is 3.57.
		assertTrue(answer, answer.contains("\"name\":\"currencyRate.currency\",\"description\":\"\",\"value\":3.57"));
		// a code the classifier does not hold
		answer = client.call("synchronize1", "cid", "s_newCurrencyLine", "typeName", "currency", "currentName", "currency.code",
				"currency.code", "999");
		// The code is absent from the classifier, so the answer carries the lookup message and no
		// rate field.
		assertTrue(answer, answer.contains("Такого значения в классификаторе не найдено.") && !answer.contains("currencyRate"));
	}

	@Test
	public void copiesTheCostsOfBox45IntoBox46() throws Exception {
		// a changed transportation cost copies its group; a changed loading cost with no
		// currency clears the currency of its copy
		insert("Instance (id, type) values (70130701, 1010)");
		insert("AbstractDTDeclaration (id, transportationCostCurrencyCode, transportationCostCurrencyRateCurrency,"
				+ " transportationCostCurrencyQuantity, transportation46Cost, load46CostCurrencyCode) values (70130701, '978', 3.544, 1, 5, '840')");
		client.call("edit", "cid", "s_transportCosts", "typeName", "DTIm40", "iid", "70130701");
		String answer = client.call("synchronize1", "cid", "s_transportCosts", "currentName", "transportationCost", "transportationCost", "250");
		// Changing the box 45 transportation cost copies its currency code, rate and quantity into
		// the box 46 fields.
		assertTrue(answer, answer.contains("\"name\":\"transportation46CostCurrency.code\",\"description\":\"\",\"value\":\"978\""));
		client.call("synchronize1", "cid", "s_transportCosts", "currentName", "load45Cost", "load45Cost", "40");
		// Reopening the context runs after the field syncs have committed, so the select that
		// follows sees their writes.
		client.call("edit", "cid", "s_transportCosts", "typeName", "DTIm40", "iid", "70130701");
		assertRow(Database.rows("select transportation46Cost, transportation46CostCurrencyCode, transportation46CostCurrencyRateCurrency,"
				+ " transportation46CostCurrencyQuantity, load46Cost, load46CostCurrencyCode from AbstractDTDeclaration where id = 70130701").get(0),
				250.0, "978", 3.544, "1", 40.0, null);
	}

	/**
	 * The argument is appended to the SQL as it stands, so callers pass complete literal value
	 * lists.
	 */
	private static void insert(String into) throws Exception {
		Database.update("insert into " + into);
	}

	/** The values of a row: numbers to the cent, the others exactly. */
	private static void assertRow(Object[] row, Object... values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Double) {
				assertEquals(i + "", (Double) values[i], ((Number) row[i]).doubleValue(), 0.001);
			} else {
				assertEquals(i + "", values[i], row[i] == null ? null : row[i].toString().trim());
			}
		}
	}
}
