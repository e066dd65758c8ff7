/*
 * Collects the ids of requests that have an appNo and whose dateApp falls in a day range, and
 * writes them comma-separated to a text file. process parses dateFrom and dateTo as dd.MM.yyyy and
 * queries through the Hibernate session kept in the HTTP session. It then joins the ids and passes
 * them to writeToFile, which gets its folder from the CLIENT_EXPORT_REPORT_ST_PATH setting via
 * getPathToExport.
 */
package com.torvaren.customs.request.activity;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Query;
import org.hibernate.Session;

public class GetRqIdForReport implements Activity {

	@Override
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		Session session = (Session)request.getSession().getAttribute("hibernate_session");
		String date1 = (String) param.get("dateFrom");
		String date2 = (String) param.get("dateTo");
		StringBuilder buff = new StringBuilder();
		// Both dates are required; if either is missing, nothing is queried or written.
		if(date1 == null || date2 == null) {
			return;
		}
		Date dateFrom = null;
		Date dateTo = null;
		dateFrom = new SimpleDateFormat("dd.MM.yyyy").parse(date1);
		// One day is added, so for a last day D the bound becomes midnight of D+1 and the strict
		// "<" in the query still covers all of day D; a string not in dd.MM.yyyy form makes parse
		// throw.
		dateTo = Util.addDays(new SimpleDateFormat("dd.MM.yyyy").parse(date2), 1);
		String sql = "select r.rqId from Request r where  r.appNo is not null and r.dateApp >= :dateFrom and r.dateApp < :dateTo";
		
		Query query = session.createQuery(sql);
		query.setParameter("dateFrom",dateFrom);
		query.setParameter("dateTo",dateTo);
		List<Long> results = (List<Long>) query
			    .list();
		for (Long r : results){
			buff = buff.append(r.toString()).append(",");
		}
		
		// drop the trailing comma
		String rqid = buff.length() > 0 ? buff.substring(0,buff.length()-1) : "";
		// An empty result still writes a file, with empty content.
		writeToFile(rqid, date1, date2);
		System.out.println(rqid);
		return;
	}
	
	private void writeToFile(String ids, String dateFrom, String dateTo){
		String path = getPathToExport();
		// Dots are dropped for the file name, so dates in dd.MM.yyyy form give
		// st_rqIds_ddMMyyyy-ddMMyyyy.txt.
		dateFrom = dateFrom.replace(".", "");
		dateTo = dateTo.replace(".", "");
		
		// A trailing separator is added in whichever style the path already uses; a path with
		// neither '/' nor '\' gets none, so the file name is joined directly onto it.
		if (path.contains("/") && !path.endsWith("/")) {
			path = new StringBuilder(path).append("/").toString();
		}
		if (path.contains("\\") && !path.endsWith("\\")) {
			path = new StringBuilder(path).append("\\").toString();
		}
		File folderToExport = new File(path);
		if(!folderToExport.exists()) {
			folderToExport.mkdirs();
		}
		
		try {
			// A file with the same name is overwritten.
			FileOutputStream fos = new FileOutputStream(new File(new StringBuilder(path).append("st_rqIds_").append(dateFrom).append("-").append(dateTo).append(".txt").toString()));
			try {
				fos.write(ids.getBytes("UTF-8"));	
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// IO failures are rethrown unchecked, so the activity fails rather than finishing
			// without a file.
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Opens its own session through SingleSessionContext and closes it in finally, then reads the
	 * SettingsValue named CLIENT_EXPORT_REPORT_ST_PATH through the "UserName" filter and returns
	 * its value; with no matching setting, next() throws.
	 */
	private String getPathToExport() {
		
		SingleSessionContext ctx = new SingleSessionContext();
		Session session = ctx.createSession(null, null);
		try {
		SessionContext.setJdbcBatchSize(100);
		SessionContext.setSecondLevelCacheEnabled(false);
		TypeFactory fac = TypeFactory.newInstance();
		PredictableType type = (PredictableType) fac.getType("SettingsValue");

		Instance val = type.newInstance();

		Util.set(val, "CLIENT_EXPORT_REPORT_ST_PATH", "name");

		Instance settings = type.filterByExample(
				"UserName", val).getInstances().iterator().next();
		return (String) Util.get(settings, "value");
		} finally {
			session.close();
		}
	}
	
}
