/*
 * Stand-in for the national bank's rate services (www.nbrb.by/Services), on loopback at the
 * address the setting customs.nbrb.url names. It answers from the rates it holds in
 * /stubs/nbrb/exrates.txt and /stubs/nbrb/refrates.txt (class path):
 * - GET XmlExRates.aspx?ondate=MM/dd/yyyy&period=0|1: the exchange rates in force on that day
 *   (0 daily, 1 monthly), a DailyExRates document of that date;
 * - GET XmlRefRate.aspx: every refinancing rate, a RefinancingRate document.
 * A rate is in force from its date until the next rate of the same currency and period.
 */
package stubs.nbrb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NbrbServer extends HttpServlet {

	/** Exchange rates: period, from, NumCode, CharCode, Scale, Rate, Name. */
	private final List<String[]> exRates = new ArrayList<String[]>();

	/** Refinancing rates: from, value. */
	private final List<String[]> refRates = new ArrayList<String[]>();

	public void init() {
		read("exrates.txt", exRates);
		read("refrates.txt", refRates);
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		try {
			if (path.equals("/XmlExRates.aspx")) {
				exRates(req.getParameter("ondate"), req.getParameter("period"), xml);
			} else if (path.equals("/XmlRefRate.aspx")) {
				refRates(xml);
			} else {
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		} catch (ParseException e) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		res.setContentType("text/xml");
		res.setCharacterEncoding("UTF-8");
		OutputStreamWriter out = new OutputStreamWriter(res.getOutputStream(), "UTF-8");
		out.write(xml.toString());
		out.flush();
	}

	private void exRates(String ondate, String period, StringBuilder xml) throws ParseException {
		Date day = new SimpleDateFormat("MM/dd/yyyy").parse(ondate);
		String onPeriod = period == null ? "0" : period;
		// the latest rate of each currency that starts on the day or before
		Map<String, String[]> inForce = new LinkedHashMap<String, String[]>();
		for (String[] rate : exRates) {
			if (rate[0].equals(onPeriod) && !date(rate[1]).after(day)) {
				String[] known = inForce.get(rate[2]);
				if (known == null || !date(known[1]).after(date(rate[1]))) {
					inForce.put(rate[2], rate);
				}
			}
		}
		xml.append("<DailyExRates Date=\"").append(new SimpleDateFormat("MM/dd/yyyy").format(day)).append("\">");
		for (String[] rate : inForce.values()) {
			xml.append("<Currency Id=\"").append(rate[2]).append("\">")
				.append("<NumCode>").append(rate[2]).append("</NumCode>")
				.append("<CharCode>").append(rate[3]).append("</CharCode>")
				.append("<Scale>").append(rate[4]).append("</Scale>")
				.append("<Name>").append(rate[6]).append("</Name>")
				.append("<Rate>").append(rate[5]).append("</Rate>")
				.append("</Currency>");
		}
		xml.append("</DailyExRates>");
	}

	private void refRates(StringBuilder xml) throws ParseException {
		xml.append("<RefinancingRate>");
		for (String[] rate : refRates) {
			xml.append("<Item><Date>").append(new SimpleDateFormat("MM/dd/yyyy").format(date(rate[0])))
				.append("</Date><Value>").append(rate[1]).append("</Value></Item>");
		}
		xml.append("</RefinancingRate>");
	}

	private static Date date(String text) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd").parse(text);
	}

	/** The tab-separated lines of a data file, but for empty lines and # comments. */
	private void read(String name, List<String[]> rows) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8"))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					rows.add(line.split("\t"));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + name, e);
		}
	}
}
