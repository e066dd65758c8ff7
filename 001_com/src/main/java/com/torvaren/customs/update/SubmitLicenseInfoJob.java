/*
 * Reports license data to a remote checker once an hour on a background thread. The loop started
 * by run calls submit, which POSTs the JSON built by getInfo. getInfo reads organization settings
 * and the latest build from the database through its own session. A failed submission is printed
 * and swallowed, so the loop keeps going.
 */
package com.torvaren.customs.update;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.util.Util;

import java.util.Base64;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.simple.JSONObject;


public class SubmitLicenseInfoJob {

	/**
	 * Read once at class load from the customs.licensechecker.url system property, with a local
	 * default.
	 */
	private static final String LICENSECHECKER_WS_URL = System.getProperty("customs.licensechecker.url", "http://localhost:18080/stubs/licenseChecker/submit");
	private static Logger LOGGER = Logger.getLogger(SubmitLicenseInfoJob.class);

	/**
	 * Each call starts another independent thread. The loop ends only if an exception escapes
	 * submit or the sleep, such as an interrupt.
	 */
	public static void run() {
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						submit();
						Thread.sleep(60 * 60 * 1000); //каждый час новый запрос
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static void submit() {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(LICENSECHECKER_WS_URL).openConnection();
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestMethod("POST");

			// The Authorization header is Basic, with a fixed user:password string encoded by the
			// MIME Base64 encoder.
			Base64.Encoder enc = Base64.getMimeEncoder();
			String encoding = enc.encodeToString("<USERNAME>:<PASSWORD>".getBytes("UTF-8"));
			con.setRequestProperty("Authorization", "Basic " + encoding);

			con.setDoOutput(true);

			OutputStream os = con.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");    
			osw.write(getInfo());
			osw.flush();
			osw.close();
			os.close();

			con.connect();

			// getResponseCode waits for the reply; only the status is logged, and the response
			// body is never read.
			int code = con.getResponseCode();
			LOGGER.info("submit license with code " + code);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Reads three SettingsValue rows through the UserName filter, reusing one example instance and
	 * changing only its name: UUID gives unp, client.declarantName gives name and
	 * client.contractNumber gives contractNumber. The ACDBuild row from the Last filter supplies
	 * codeBuildMinor as version. Each lookup takes the first match and throws
	 * NoSuchElementException when there is none, which submit catches.
	 */
	@SuppressWarnings("unchecked")
	private static String getInfo() {
		SingleSessionContext ctx = new SingleSessionContext();
		Session session = ctx.createSession(null, null);
		SessionContext.setJdbcBatchSize(100);
		SessionContext.setSecondLevelCacheEnabled(false);
		Transaction tran = session.beginTransaction();

		TypeFactory fac = TypeFactory.newInstance();
		PredictableType type = (PredictableType) fac.getType("SettingsValue");
		Instance val = type.newInstance();

		Util.set(val,"UUID","name");
		Instance settings = (Instance) type.filterByExample("UserName", val).getInstances().iterator().next();
		String UNP = (String) Util.get(settings, "value");

		Util.set(val,"client.declarantName","name");
		settings = (Instance) type.filterByExample("UserName", val).getInstances().iterator().next();
		String organizationName = (String) Util.get(settings, "value");

		Util.set(val,"client.contractNumber","name");
		settings = (Instance) type.filterByExample("UserName", val).getInstances().iterator().next();
		String contractNumber = (String) Util.get(settings, "value");

		type = (PredictableType) fac.getType("ACDBuild");
		val = type.newInstance();
		Instance build = (Instance) type.filterByExample("Last", val).getInstances().iterator().next();
		int version = (Integer) Util.get(build, "codeBuildMinor");

		if (tran.isActive()) {
			tran.commit();
		}
		session.close();

		JSONObject info = new JSONObject();
		info.put("name", organizationName);
		info.put("unp", UNP);
		info.put("version", version);
		info.put("contractNumber", contractNumber);
		return info.toJSONString();
	}
}
