/*
 * Exports a CSV report of ЭПИ and ЭДТТ requests submitted in a date range. process reads dateFrom,
 * dateTo and saveDir from the parameters and takes a JDBC connection from the Hibernate session
 * stored in the HTTP session. It runs one query joining each request with its user, its TD or EPI
 * declaration and the TD carrier details, then passes the open result set to writeToFile.
 * writeToFile writes one semicolon-separated line per row into a file inside saveDir, preferring
 * TD values and falling back to EPI ones; the HTTP response gets no body.
 */
package com.torvaren.customs.request.activity;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class GetReportTdEpi implements Activity {
	@Override
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		// A missing hibernate_session attribute leaves session null. This surfaces as a
		// NullPointerException at session.connection(), and only after both dates are found.
		org.hibernate.Session session	= (Session)request.getSession().getAttribute("hibernate_session"); 

		String date1 = (String)param.get("dateFrom");
		String date2 = (String)param.get("dateTo");
		// This runs before the dates are checked, so an absent saveDir makes URLDecoder throw a
		// NullPointerException even when no report would be built. The one-argument decode uses
		// the platform default charset.
		String pathFile = URLDecoder.decode((String)param.get("saveDir"));

		Date dateFrom, dateTo;

		// Both dates are required; if either is missing, the method returns without touching the
		// database or the file system.
		if(date1 != null && date2 != null) {
			// SimpleDateFormat is lenient by default, so a day of 32 rolls into the next month
			// instead of failing. The raw strings, not the parsed dates, later name the file.
			dateFrom = new SimpleDateFormat("dd.MM.yyyy").parse(date1);
			dateTo = new SimpleDateFormat("dd.MM.yyyy").parse(date2);
			
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				con = session.connection();
				 
				// Declarations are joined on rq_fileguid with its hyphens removed, matched against
				// uniquekey. Each CASE on a unique number falls back to the UNP or carrier code
				// when the number is null or empty. Every address part is wrapped in coalesce, so
				// a row with no parts yields exactly ', , , '. Status ids not listed become
				// 'статус не определен'.
				ps = con
						.prepareStatement("select rq.rq_dateof, rq.rq_ed_type, cd.carrierorgname as tdcarrierorgname, " +
								"  Case " +
								"   WHEN (cd.carrierorguniquenumber = '' OR cd.carrierorguniquenumber IS NULL) THEN cd.carrierorgunp " +
								"   ELSE cd.carrierorguniquenumber " +
								"  END AS tdcarrierorgunp, " +
								" coalesce(cd.carrierorgregion,'') ||', '|| coalesce(cd.carrierorgcity,'') ||', '|| coalesce(cd.carrierorgstreethouse,'') ||', '|| coalesce(cd.carrierorgstreethouse,'') " +
								" as addressTd, " +
								" td.fillercontractnumber as tdfillercontractnumber, td.fillercontractdate as tdfillercontractdate, "+
								" epi.carriername as epicarrierorgname, " + 
								" Case " +
								"  WHEN (epi.carrierorguniquenumber = '' OR epi.carrierorguniquenumber IS NULL) THEN epi.carriercode " + 
								"  ELSE epi.carrierorguniquenumber " +
								" END AS epicarrierorgunp, " +
								" coalesce(epi.carrierregion,'') ||', '||coalesce(epi.carriercity,'') ||', '|| coalesce(epi.carrierstreet,'') ||', '|| coalesce(epi.carrierpostalcode,'') as addressEpi, " +
								" epi.fillercontractnumber as epifillercontractnumber, epi.fillercontractdate as epifillercontractdate, " +
								" rq.rq_fileguid, rq.rq_regno, rq.rq_appno, rq.rq_ed_type, us.nick, " +
								" case rq.rq_st_id " +
								" when 0 then 'Отказ' " +
								" when 1 then 'обрабатывается' " +
								" when 2 then 'отказ в принятии' " +
								" when 3 then 'принято в НАСЭД' " +
								" when 4 then 'отказ в регистрации' " +
								" when 5 then 'зарегистрировано' " +
								" when 6 then 'требование' " +
								" when 7 then 'отказ' " +
								" when 8 then 'разрешение' " +
								" when 9 then 'ошибка обработки' " +
								" when 11 then 'отказ в регистрации' " +
								" when 17 then 'прервано' " +
								
								" when 18 then 'запрос отзыва' " +
								" when 19 then 'отозвано' " +
								" when 20 then 'аннулировано' " +
								" when 21 then 'отказ в отзыве' " +

								" when 71 then 'обрабатывается' " +
								" when 73 then 'поступило в ПТО' " +
								" when 74 then 'разрешение в ПТО' " +
								" when 75 then 'отказ в ПТО' " +
								" when 76 then 'Извещение о выдаче разрешения/отказа в ПТО' " +
								" when 77 then 'Размещено на СВХ' " +
								" when 78 then 'изменен РПТО' " +
								" when 79 then 'регистрация в ПТО' " +
								" when 80 then 'Извещение о выдаче разрешения/отказа в ПТО' " +
								" when 81 then 'Извещение о завершении транзита' " +
								" else 'статус не определен' end as rq_st " +
								" from requests rq " +
								" left join users us on rq.user_id = us.id " +
							    " left join tddeclaration td on REPLACE(rq.rq_fileguid, '-', '') = td.uniquekey " +
							    " left join epideclaration epi on  REPLACE(rq.rq_fileguid, '-', '') = epi.uniquekey " +
								" left join TDCarrierDetails cd on td.id = cd.declaration " +
								" where " +
								" rq.rq_dateof > ? and rq.rq_dateof < ? and rq.rq_ed_type in ('ЭПИ', 'ЭДТТ')");
				
				java.sql.Date declDateOff1 = new java.sql.Date(dateFrom.getTime());
				// Both bounds are strict. Rows must fall after midnight of dateFrom and before the
				// value Util.addDays gives for dateTo and 1; the first placeholder takes the lower
				// bound.
				java.sql.Date declDateOff2 = new java.sql.Date(Util.addDays(dateTo, 1).getTime());

				ps.setDate(1, declDateOff1);
				ps.setDate(2, declDateOff2);
		
				rs =  ps.executeQuery();

				// The result set is read to its end here, before the finally block closes it.
				writeToFile(rs, date1, date2, pathFile);

			} catch (SQLException e) {
			    e.printStackTrace();
			    // The exception is rethrown after printing, but the finally block still closes and
			    // commits first.
			    throw e;
			  } finally {
			    try {
			      if (rs != null) {
			        rs.close();
			      }
			      if (ps != null) {
			        ps.close();
			      }
			      // Commit, not close: the connection taken from the Hibernate session stays open
			      // after the report.
			      if (con!=null && !con.isClosed()) {
			        con.commit();
			      }
			    } catch (SQLException e) {
			    	e.printStackTrace();
			    }
			  }
		} 
	}

	/**
	 * Each row gets a running number starting at 1, then the header's columns in order.
	 * java.sql.Date values print as yyyy-mm-dd. Columns appended without a null check, such as
	 * rq_fileguid, nick and rq_st, print the text null when the database returns null. Every line
	 * ends with a semicolon before the newline.
	 */
	private void writeToFile(ResultSet set, String date1, String date2, String pathFile) {
		
		String path;
		path = pathFile+File.separator;
		try{
			File file = new File(path+"td_epi_"+date1+"-"+date2+".csv");
			// A date is parsed from its start only: text after it must not lead the file out of the
			// chosen folder.
			if (!file.getCanonicalFile().getParentFile().equals(new File(pathFile).getCanonicalFile())) {
				throw new FileNotFoundException(file.getPath());
			}
			// PrintWriter on a File creates or truncates it and encodes with the platform default
			// charset. A FileNotFoundException, including the folder check's, is caught below as
			// an IOException.
			PrintWriter writer = new PrintWriter(file);
			StringBuffer fileHeader = new StringBuffer("");
			StringBuffer fileData = new StringBuffer("");
			
			fileHeader.append("№; Дата подачи; Тип декларации; Наименование перевозчик; Перевозчик УНП; Перевозчик адрес; Номер договора; Дата договора; Идентификатор файла; Номер разрешения; Пользователь; Статус\n");
			writer.write(fileHeader.toString());
			int i= 1;
			try {
				while(set.next()){
					fileData.append(i);
					fileData.append(';');
					fileData.append(set.getDate("rq_dateof"));
					fileData.append(';');
					fileData.append(set.getString("rq_ed_type"));
					fileData.append(';');
					// The carrier, number and contract columns all use this rule: the TD value if
					// present, else the EPI value, else an empty field.
					if(set.getString("tdcarrierorgname") != null) {
						fileData.append(set.getString("tdcarrierorgname"));
					}
					else if(set.getString("epicarrierorgname") != null) {
						fileData.append(set.getString("epicarrierorgname"));
					}
					else {
						fileData.append("");
					}
					fileData.append(';');					
					if(set.getString("tdcarrierorgunp") != null) {
						fileData.append(set.getString("tdcarrierorgunp"));
					}
					else if(set.getString("epicarrierorgunp") != null) {
						fileData.append(set.getString("epicarrierorgunp"));
					}
					else {
						fileData.append("");
					}
					fileData.append(';');
					// Checking against ', , , ' as well as null lets an all-empty TD address fall
					// through to the EPI one.
					if(set.getString("addressTd") != null && !", , , ".equals(set.getString("addressTd"))) {
						fileData.append(set.getString("addressTd"));
					}
					else if(set.getString("addressEpi") != null && !", , , ".equals(set.getString("addressEpi"))) {
						fileData.append(set.getString("addressEpi"));
					}
					else {
						fileData.append("");
					}
					fileData.append(';');
					if(set.getString("tdfillercontractnumber") != null) {
						fileData.append(set.getString("tdfillercontractnumber"));
					}
					else if(set.getString("epifillercontractnumber") != null) {
						fileData.append(set.getString("epifillercontractnumber"));
					}	
					else {
						fileData.append("");
					}
					fileData.append(';');
					if(set.getDate("tdfillercontractdate") != null) {
						fileData.append(set.getDate("tdfillercontractdate"));
					}
					else if(set.getDate("epifillercontractdate") != null) {
						fileData.append(set.getDate("epifillercontractdate"));
					}
					else {
						fileData.append("");
					}
					fileData.append(';');
					fileData.append(set.getString("rq_fileguid"));
					fileData.append(';');
					// ЭДТТ rows fill the permission-number column from rq_regno; ЭПИ rows, the
					// only other type the query selects, use rq_appno.
					if("ЭДТТ".equals(set.getString("rq_ed_type"))) {
						if(set.getString("rq_regno") != null) {
							fileData.append(set.getString("rq_regno"));
						}
						else {
							fileData.append("");
						}
						fileData.append(';');
					}
					else {
						if(set.getString("rq_appno") != null) {
							fileData.append(set.getString("rq_appno"));
						}
						else {
							fileData.append("");
						}
						fileData.append(';');
					}
					fileData.append(set.getString("nick"));
					fileData.append(';');
					fileData.append(set.getString("rq_st"));
					fileData.append(';');
					fileData.append('\n');
					writer.write(fileData.toString());
					// Clearing the buffer keeps each write to a single row; without it, every
					// write would repeat all earlier rows.
					fileData.delete(0,fileData.length());
					i++;
				} 
			} catch (SQLException e) {
				e.printStackTrace();
				writer.close();
			}
			writer.close(); 
		} 
		catch(IOException excep){
			excep.printStackTrace();
			throw new RuntimeException(excep);
		}
	}
	
	private String getPathToExport(String pathFile){
		SingleSessionContext ctx = new SingleSessionContext();
		org.hibernate.Session s = ctx.createSession(null, null);
		String path;
		SessionContext.setJdbcBatchSize(100);
		SessionContext.setSecondLevelCacheEnabled(false);
		TypeFactory fac		= TypeFactory.newInstance();
		PredictableType type = (PredictableType) fac.getType("SettingsValue");
		Instance val	= type.newInstance();
		
		Util.set(val, "CLIENT_EXPORT_REP_TD_EPI_TO_FILE_PATH", "name");
	
		Instance settings		= type.filterByExample("UserName", val).getInstances().iterator().next();
	
		path = (String)Util.get(settings,"value");

		s.close();
		
		return path;
	}
}
