/*
 * Fills a declaration's regNumA, regNumC and dateC with registration data found by its uniqueKey.
 * When the session setting UUID equals the fixed value, the getRegAppNO procedure in an external
 * MySQL database is called with the key reformatted as a dashed id. Otherwise the Request whose
 * fileGuid equals the raw key is used. After the database result is read, or when that route
 * throws, fillFromRequest fills the fields from the Request only if regNumA is still null.
 */
package com.torvaren.customs.activity.dt;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class FillRegInfoFromRequest implements Activity {

	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		
		Form form = (Form) ctx.getSessionObject("_form");
		Instance declaration = form.getInstance();
		String uniqueKey = (String) Util.get(declaration, "uniqueKey");
		
		Map<String, String> settingsMap = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
		String unp = settingsMap.get("UUID");
		// A missing UUID setting makes unp null, and equals then throws a NullPointerException.
		if(unp.equals("123456789"))
		{
			Class.forName("com.mysql.jdbc.Driver");
	        Properties connectionProperties = new Properties();
	        connectionProperties.put("user","<db_user>");
	        connectionProperties.put("password","<db_password>");
	        connectionProperties.put("encoding","WIN1251");
	        connectionProperties.put("noAccessToProcedureBodies","true");
	        Connection con = null;
	        
	        try {
	        	con = DriverManager.getConnection(System.getProperty("customs.eclient.url", "jdbc:mysql://localhost:3306/nased"),connectionProperties);
	        	con.setAutoCommit(false); 
	        	
	        	CallableStatement state = con.prepareCall("{ call getRegAppNO(?) }");
	        	// A key shorter than 32 characters throws inside createEDocId. The catch below
	        	// handles it, so the Request fallback is used.
	        	state.setString(1, createEDocId(uniqueKey));
	        	
	        	boolean hasResults = state.execute();
	        	// When execute returns no result set, neither the database values nor the Request
	        	// fallback are applied.
	        	if(hasResults==true)
	        	{
	        		ResultSet rs = state.getResultSet();
	        		// Every row is written in turn, so with several rows the last row's values
	        		// remain. A null rq_regno still leaves regNumA null, which lets the fallback
	        		// fill it.
	        		while(rs.next())
	        		{
	        			Util.set(declaration, rs.getString("rq_regno"), "regNumA");
	        			Util.set(declaration, rs.getString("rq_appno"), "regNumC");
	        			String dateRegStr = rs.getString("rq_datereg");
	        			if (dateRegStr != null) {
	        	            try {
	        	                // parse reads only the leading text, so a value with a trailing
	        	                // time part still parses. An unparseable value is printed and
	        	                // dateC is left as it was.
	        	                Date dateReg = new SimpleDateFormat("yyyy-MM-dd").parse(dateRegStr);
	        	                Util.set(declaration, dateReg, "dateC");
	        	            } 
	        	            catch (Exception e) {
								e.printStackTrace();
							}
	        	        }
	        		}
	        		
	        		// no registration number from the database: take it from the matching request
	        		fillFromRequest(ctx, declaration, uniqueKey);
	        	}
	        	
	        	
	        } 
	        catch (Exception e) 
	        {
				// Any error in the database route, including a failed connection, leads to the
				// Request fallback.
				e.printStackTrace();
				// the database route failed: take the values from the matching request
				fillFromRequest(ctx, declaration, uniqueKey);
			}
	        finally
	        {
	        	try 
	        	{
	        		if(con != null)con.close();
				} 
	        	catch (Exception e) 
	        	{
	        		e.printStackTrace();
				}
	        }
		}
		else
		{
			// On this route dateC comes from the Request's dateApp, while fillFromRequest takes it
			// from dateReg.
			Instance inRequest = getRequestByFileGuid(ctx.getTypeFactory(), uniqueKey);
			if(inRequest!=null)
			{
				String regNo = (String) Util.get(inRequest, "regNo");
				Date dateApp = (Date) Util.get(inRequest, "dateApp");
				String appNo = (String) Util.get(inRequest, "appNo");
				// The three fields are written only together, so a Request with a missing value
				// changes nothing.
				if(regNo!=null && dateApp!=null && appNo!=null)
				{
					Util.set(declaration, regNo, "regNumA");
					Util.set(declaration, appNo, "regNumC");
					Util.set(declaration, dateApp, "dateC");
				}
			}
		}
	}
	
	// formats a 32-char guid as 8-4-4-4-12
	private String createEDocId(String guid)
	{
		// For example, "0123456789abcdef0123456789abcdef" becomes
		// "01234567-89ab-cdef-0123-456789abcdef". Characters after the 32nd are dropped.
		return new StringBuilder(guid.substring(0, 8)).append("-")
        .append(guid.substring(8, 12)).append("-")
        .append(guid.substring(12, 16)).append("-")
        .append(guid.substring(16, 20)).append("-")
        .append(guid.substring(20, 32)).toString();
	}
	
	/**
	 * Without a registration number yet, takes it, the application number and the date from the
	 * matching request.
	 */
	private void fillFromRequest(Context ctx, Instance declaration, String uniqueKey) {
		// If a database row has already set regNumA, this does nothing.
		if(Util.get(declaration,"regNumA")==null)
		{
			Instance inRequest = getRequestByFileGuid(ctx.getTypeFactory(), uniqueKey);
			if(inRequest!=null)
			{
				String regNo = (String) Util.get(inRequest, "regNo");
				Date dateReg = (Date) Util.get(inRequest, "dateReg");
				String appNo = (String) Util.get(inRequest, "appNo");
				if(regNo!=null && dateReg!=null && appNo!=null)
				{
					Util.set(declaration, regNo, "regNumA");
					Util.set(declaration, appNo, "regNumC");
					Util.set(declaration, dateReg, "dateC");
				}
			}
		}
	}

	/**
	 * Returns the Request whose fileGuid matches through the ByFileGuid query, or null when zero
	 * Requests or more than one match.
	 */
	private Instance getRequestByFileGuid(TypeFactory typeFac, String num) {
        PredictableType type = (PredictableType) typeFac.getType("Request");
        Instance ex = type.newInstance();
        Util.set(ex, num, "fileGuid");
        Collection<Instance> col = type.filterByExample("ByFileGuid", ex).getInstances();
        return col.size() == 1 ? col.iterator().next() : null;
    }

}
