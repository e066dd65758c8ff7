/*
 * Looks up correction registration data for a DTDeclaration in an external MySQL database and
 * keeps the first result row in the session as _correction_info_. It returns early unless the
 * request passes Util.isAvailableOlyForBTS, the instance loaded from typeName and the first iid is
 * a DTDeclaration, and it has a regNumA. It then calls the stored procedure getRegKDTNum with
 * regNumA.
 */
package com.torvaren.customs.activity.dt;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

public class CheckCorrectionExists implements Activity {

	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		if(Util.isAvailableOlyForBTS(request)==false) return;
        String[] iid = param.getParameterValues("iid");
        String typeName = request.getParameter("typeName");
        
        Type type = ctx.getTypeFactory().getType(typeName);
        // Only the first iid is used. Any further ones are ignored.
        Instance decl = type.getInstance(Long.parseLong(iid[0]));
        if(Util.instanceOf(decl, "DTDeclaration")==false) return;
        String regNumA = (String) Util.get(decl, "regNumA");
        // The old info is removed before the regNumA check, so a declaration without regNumA also
        // leaves no stale correction info behind.
        ctx.removeSessionObject("_correction_info_");
        if(regNumA==null) return;
        
        Class.forName("com.mysql.jdbc.Driver");
        Properties connectionProperties = new Properties();
        connectionProperties.put("user","<db_user>");
        connectionProperties.put("password","<db_password>");
        connectionProperties.put("encoding","WIN1251");
        // This Connector/J option lets the procedure be called without reading its body to learn
        // parameter types.
        connectionProperties.put("noAccessToProcedureBodies","true");
        Connection con = null;
        
        try {
        	// The database URL comes from the customs.eclient.url system property, with a local
        	// default.
        	con = DriverManager.getConnection(System.getProperty("customs.eclient.url", "jdbc:mysql://localhost:3306/nased"),connectionProperties);
        	con.setAutoCommit(false); 
        	
        	CallableStatement state = con.prepareCall("{ call getRegKDTNum(?) }");
        	state.setString(1, regNumA);
        	
        	// execute returns true only when the first result is a result set. Otherwise nothing
        	// is stored.
        	boolean hasResults = state.execute();
        	if(hasResults==true)
        	{
        		Map<String, String> map = new HashMap<String, String>();
        		ResultSet rs = state.getResultSet();
        		// Only the first row is used: its three fields go into a map stored in the session
        		// as "_correction_info_". When there are no rows, no correction info remains in the session.
        		while(rs.next())
        		{
        			map.put("rq_regno" , rs.getString("rq_regno"));
        			map.put("rq_datereg" , rs.getString("rq_datereg"));
        			map.put("rq_remark" , rs.getString("rq_remark"));
        			ctx.putSessionObject("_correction_info_", map);
        			break;
        		}
        	}
        	
        	
        } 
        catch (Exception e) 
        {
			// Any failure is only printed, so the caller sees no error and the session holds no
			// correction info.
			e.printStackTrace();
		}
        finally
        {
        	// A failure while closing is printed and not rethrown.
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

}
