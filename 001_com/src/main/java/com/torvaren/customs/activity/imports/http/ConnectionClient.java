package com.torvaren.customs.activity.imports.http;

import com.torvaren.customs.util.UKey;
import com.torvaren.customs.xml.XMLHandler;
import com.torvaren.customs.xml.XMLParser;
import com.torvaren.ujs.engine.UJSException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.TypeFactory;

/**
 * Client of the national bank's rate services, at the address of the setting customs.nbrb.url:
 * XmlExRates.aspx?ondate=MM/dd/yyyy&period=P (the exchange rates of a day, DailyExRates) and
 * XmlRefRate.aspx (every refinancing rate, RefinancingRate). A server that cannot be reached
 * gives null; an answer that cannot be read gives a UJSException.
 */
public class ConnectionClient {

	private static final Logger LOG = Logger.getLogger(ConnectionClient.class);

	private static final String URL = System.getProperty("customs.nbrb.url", "http://localhost:18080/stubs/nbrb/Services");

	/**
	 * The exchange rates of the day from the server, as new CurrencyExchangeClassifier instances
	 * keyed by code and date; period "0" asks for the daily rates, "1" for the monthly ones.
	 */
	public static Map<UKey, Instance> getCurrencies(TypeFactory fac, Date date, String period) throws UJSException {
		String ondate = new SimpleDateFormat("MM/dd/yyyy").format(date);
		CurrencyHandler handler = new CurrencyHandler(fac.getType("CurrencyExchangeClassifier"), new java.sql.Date(date.getTime()));
		return get(URL + "/XmlExRates.aspx?ondate=" + ondate + "&period=" + period, handler);
	}

	/**
	 * Every refinancing rate from the server, as new RefinancingRateClassifier instances keyed by
	 * the date they start on.
	 */
	public static Map<UKey, Instance> getAllRefinancingRate(TypeFactory fac) throws UJSException {
		return get(URL + "/XmlRefRate.aspx", new RefinancingRateHandler(fac.getType("RefinancingRateClassifier")));
	}

	private static Map<UKey, Instance> get(String url, XMLHandler<Map<UKey, Instance>> handler) throws UJSException {
		InputStream in;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LOG.error(url + ": " + connection.getResponseCode());
				return null;
			}
			in = connection.getInputStream();
		} catch (IOException e) {
			LOG.error(url + ": " + e.getMessage());
			return null;
		}
		try {
			XMLParser.parse(handler, in);
			return handler.getResult();
		} catch (Exception e) {
			throw new UJSException("Невозможно получить данные с сервера www.nbrb.by: " + e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
