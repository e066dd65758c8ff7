package com.torvaren.customs.values;

import static org.junit.Assert.assertEquals;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.io.InputStream;
import java.sql.Date;
import java.util.List;

import org.junit.Test;

/**
 * Exchange and refinancing rates from the national bank (its stand-in, setting
 * customs.nbrb.url) and from uploaded files.
 */
public class RatesTest {

	private static final String RATE = "select currency, scale from CurrencyExchange where code = ? and onDate = ?";

	@Test
	public void downloadsRatesFromTheBank() throws Exception {
		Client client = Client.admin();
		// the daily (period 0) and the monthly (period 1) rates of each day of the range
		client.call("currencyUpdate", "date", "02.01.2024", "dateTo", "03.01.2024");
		assertRate("840", "2024-01-02", 3.1775, 1);
		assertRate("840", "2024-01-03", 3.1887, 1);
		assertRate("643", "2024-01-03", 3.5005, 100);
		assertRate("051", "2024-01-03", 7.8411, 1000);
		// a second download of the same day updates its rates instead of adding them again
		client.call("currencyUpdate", "date", "03.01.2024");
		assertEquals(1, Database.rows(RATE, "840", Date.valueOf("2024-01-03")).size());

		// the refinancing rates replace the stored ones, each ending the day before the next
		client.call("refinancingRateUpdate");
		List<Object[]> rates = Database.rows("select rate, offDate from RefinancingRate order by onDate");
		assertEquals(6, rates.size());
		assertEquals(Date.valueOf("2023-05-23"), rates.get(4)[1]);
		assertEquals(9.5, ((Number) rates.get(5)[0]).doubleValue(), 0);
		assertEquals(Date.valueOf("2100-01-01"), rates.get(5)[1]);
	}

	@Test
	public void refusesARangeOverThreeMonths() throws Exception {
		Client.admin().call("currencyUpdate", "date", "10.01.2024", "dateTo", "11.04.2024");
		assertEquals(0, Database.rows(RATE, "840", Date.valueOf("2024-01-10")).size());
	}

	@Test
	public void loadsUploadedFiles() throws Exception {
		Client client = Client.admin();
		client.upload("loadCurrencyFromXml", "fileName", "currencys.xml", file("currencys.xml"));
		assertRate("978", "2024-03-01", 3.544, 1);
		assertRate("643", "2024-03-04", 3.56, 100);

		client.upload("loadCurrencyFromXml", "fileName", "REFRATES.XML", file("refrates.xml"));
		List<Object[]> rates = Database.rows("select rate, onDate, offDate from RefinancingRate order by onDate");
		assertEquals(2, rates.size());
		assertEquals(Date.valueOf("2024-03-31"), rates.get(0)[2]);
		assertEquals(9, ((Number) rates.get(1)[0]).doubleValue(), 0);

		// a file of another name is not imported
		client.upload("loadCurrencyFromXml", "fileName", "rates.xml", file("refrates.xml"));
		assertEquals(2, Database.rows("select id from RefinancingRate").size());
	}

	static byte[] file(String name) throws Exception {
		try (InputStream in = RatesTest.class.getResourceAsStream("/values/" + name)) {
			return in.readAllBytes();
		}
	}

	private static void assertRate(String code, String day, double rate, int scale) throws Exception {
		List<Object[]> rows = Database.rows(RATE, code, Date.valueOf(day));
		assertEquals(code + " " + day, 1, rows.size());
		assertEquals(rate, (Double) rows.get(0)[0], 1e-9);
		assertEquals(scale, rows.get(0)[1]);
	}
}
