/*
 * Fills the declaration's registration number regNumA and date dateC. When the UUID setting equals
 * one fixed value, this calls the stored procedure getRegAppNO on a MySQL database, passing the
 * uniqueKey reformatted as a hyphenated GUID, and copies rq_regno and rq_datereg. After that call,
 * or when it fails, fillFromRequest falls back to the Request record whose fileGuid matches
 * uniqueKey. For any other UUID, only that Request record is used, with its dateApp. Nothing is
 * stored here.
 */
package com.torvaren.customs.activity.kdt;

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

public class KDTFillRegInfoFromRequest implements Activity {
	@Override
    public void process(
    		Context ctx, 
    		ActionMapping mapping, 
    		HttpServletRequest request, 
    		HttpServletResponse response, 
    		Parameters param) throws Exception {

		Form form = (Form) ctx.getSessionObject("_form");
    	Instance declaration = form.getInstance();
    	
    	String uniqueKey = (String)Util.get(declaration, "uniqueKey");
    	
    	Map<String, String> settingsMap = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
    	// The session settings must contain UUID, because a missing key leaves unp null and the
    	// equals call then throws.
    	String unp = settingsMap.get("UUID");
    	if (unp.equals("101561144")) {
	    	// параметры подключения к базе
	        Class.forName("com.mysql.jdbc.Driver");
	        Properties connectionProperties = new Properties();
	        connectionProperties.put("user", "db_user");
	        connectionProperties.put("password", "PASSWORD_PLACEHOLDER");
	        connectionProperties.put("encoding", "WIN1251");
	        connectionProperties.put("noAccessToProcedureBodies", "true");
	
	        Connection con = null;
	
	        try {
	            // The system property customs.eclient.url, when set, replaces the built-in default
	            // connection URL.
	            con = DriverManager.getConnection(System.getProperty("customs.eclient.url", "jdbc:mysql://localhost:3306/nased"), connectionProperties);
	            con.setAutoCommit(false);
	
	            CallableStatement state = con.prepareCall ("{ call getRegAppNO(?) }");
	            // A uniqueKey shorter than 32 characters makes createEDocId throw inside the try,
	            // which leads to the catch and its fallback.
	            state.setString(1, createEDocId(uniqueKey));
	
	            // execute returns false when the first result is not a result set, and then
	            // neither the copy nor the fallback runs.
	            boolean hasResults = state.execute ();
	
	            if (hasResults){
	                ResultSet rs = state.getResultSet ();
	                // Every row overwrites regNumA and dateC, so the last row's values remain.
	                while (rs.next ())
	                {
	                    Util.set(declaration, rs.getString("rq_regno"), "regNumA");
	                    String dateRegStr = rs.getString("rq_datereg");
	                    if (dateRegStr != null) {
		                    try {
		                    	// rq_datereg is parsed as yyyy-MM-dd; if parsing fails, the error
		                    	// is printed and dateC keeps its previous value.
		                    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		                    	Date dateReg = sdf.parse(dateRegStr);
		                    	Util.set(declaration, dateReg, "dateC");
		                    }
		                    catch(Exception e) {
		                    	e.printStackTrace();
		                    }
	                    }
	                }
	                
	        	    // This fallback runs when the call returned a result set but no number, and again below when the call fails.
	        	    // Unlike the other branch, it reads dateReg, not dateApp.
	        	    fillFromRequest(ctx, declaration, uniqueKey);
	            }
	        }
	        catch (Exception e) {
	            e.printStackTrace ();
	            // Any failure while connecting, calling or reading falls back to the Request
	            // record.
	            fillFromRequest(ctx, declaration, uniqueKey);
	        }
	        finally {
	            // The connection is closed on every path, and an error while closing is only
	            // printed.
	            try{
	                if (con!=null)
	                    con.close ();
	            }        
	            catch(Exception e){ 
	                e.printStackTrace ();
	            }
	        }
    	}
    	else {
	        //КДТ 
	        Instance inRequest = getRequestByFileGuid(ctx.getTypeFactory(), uniqueKey);
	        // Both regNo and dateApp must be non-null. Unlike fillFromRequest, this overwrites
	        // regNumA even when it is already set.
	        if (inRequest!=null){
	        	String regNo = (String) Util.get(inRequest, "regNo");
	        	Date dateApp = (Date) Util.get(inRequest, "dateApp");
	        	if (regNo!=null && dateApp!=null) {
	            	Util.set(declaration, regNo, "regNumA");
	                Util.set(declaration, dateApp, "dateC");
	        	}
	        }
    	}
	}

	/**
	 * Splits the first 32 characters into groups of 8, 4, 4, 4 and 12 joined by hyphens. For
	 * example, "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
	 * Characters past 32 are dropped.
	 */
	private String createEDocId(String guid){
        return new StringBuilder(guid.substring(0, 8)).append("-")
        .append(guid.substring(8, 12)).append("-")
        .append(guid.substring(12, 16)).append("-")
        .append(guid.substring(16, 20)).append("-")
        .append(guid.substring(20, 32)).toString();
    }

    /**
     * Without a registration number yet, takes it and its date from the matching request.
     */
    private void fillFromRequest(Context ctx, Instance declaration, String uniqueKey) {
        if (Util.get(declaration, "regNumA")==null){
            Instance inRequest = getRequestByFileGuid(ctx.getTypeFactory(), uniqueKey);
            if (inRequest!=null){
                String regNo = (String) Util.get(inRequest, "regNo");
                Date dateReg = (Date) Util.get(inRequest, "dateReg");
                // Both regNo and dateReg must be non-null, otherwise the declaration is left as it
                // was.
                if (regNo!=null && dateReg!=null) {
                    Util.set(declaration, regNo, "regNumA");
                    Util.set(declaration, dateReg, "dateC");
                }
            }
        }
    }

    /**
     * Returns the Request only when exactly one matches the fileGuid; zero or several matches give
     * null.
     */
    private Instance getRequestByFileGuid(TypeFactory typeFac, String num) {
        PredictableType type = (PredictableType) typeFac.getType("Request");
        Instance ex = type.newInstance();
        Util.set(ex, num, "fileGuid");
        Collection<Instance> col = type.filterByExample(
        		"ByFileGuid", ex).getInstances();
        return col.size()==1?col.iterator().next():null;
    }
}
