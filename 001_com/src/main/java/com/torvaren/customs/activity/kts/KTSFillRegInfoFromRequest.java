/*
 * Fills the declaration's registration number (regNumA) and date (dateC) for the document
 * identified by its uniqueKey. For one installation, picked by the "UUID" setting in the session,
 * it calls a stored procedure in an external MySQL database and falls back to the local Request
 * record. All other installations read the Request whose fileGuid equals the key. The Request
 * lookup accepts only a single match.
 */
package com.torvaren.customs.activity.kts;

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

public class KTSFillRegInfoFromRequest implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
	Form form = (Form) ctx.getSessionObject("_form");		
	Instance declaration = form.getInstance();
	
	String uniqueKey = (String) Util.get(declaration, "uniqueKey");
	
	Map<String, String> settingsMap = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
	// The settings map must be in the session with a "UUID" entry, since equals is called on that
	// value.
	String unp = settingsMap.get("UUID");
	
	// this installation reads registration data from an external database
	if (unp.equals("101561144")){	
		
		Class.forName("com.mysql.jdbc.Driver");
		
		Properties connectionProperties = new Properties();		
		connectionProperties.put("user", "DB_USER");
		connectionProperties.put("password","DB_PASSWORD");	
		connectionProperties.put("encoding","WIN1251");
		connectionProperties.put("noAccessToProcedureBodies","true");

		Connection con = null;
		try {
			// The JDBC URL comes from the customs.eclient.url system property, with a built-in
			// default when the property is unset.
			con = DriverManager.getConnection(System.getProperty("customs.eclient.url", "jdbc:mysql://localhost:3306/nased"), connectionProperties);
			con.setAutoCommit(false);
			CallableStatement state = con.prepareCall("{ call getRegAppNO(?) }");
			// The procedure receives the key in hyphenated GUID form.
			state.setString(1, createEDocId(uniqueKey));
			
			boolean hasResults = state.execute();

			// When execute reports no result set, neither the row loop nor the Request fallback
			// runs.
			if (hasResults) {
				ResultSet rs = state.getResultSet();
				while (rs.next()) {
					// Each row overwrites the number, so with several rows the last one wins.
					Util.set(declaration, rs.getString("rq_regno"), "regNumA");
				String dateRegStr = rs.getString("rq_datereg");
					if (dateRegStr != null) {
						try {
							// An unparseable date is printed and leaves dateC unchanged, even
							// though the number from the same row is already set.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							Date dateReg = sdf.parse(dateRegStr);
							Util.set(declaration, dateReg, "dateC");
						} catch (Exception e) {
						e.printStackTrace();
						}
					}
				}
				
				// Falls back to the local Request when no row supplied a number, and again below
				// when the call fails. This branch takes dateReg, while the other branch takes
				// dateApp.
				fillFromRequest(ctx, declaration, uniqueKey);
			}
		} catch (Exception e) {
			// Errors are printed and not rethrown. Without a number so far, the local Request is
			// read as in the branch above.
			e.printStackTrace();
			fillFromRequest(ctx, declaration, uniqueKey);
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
			e.printStackTrace();
		}
	}
	} else {
		// Unlike fillFromRequest, this branch writes the number even when one is already present.
		// It writes only when both regNo and dateApp exist.
		Instance inRequest = getRequestByFileGuid(ctx.getTypeFactory(), uniqueKey);
		if (inRequest != null) {
			String regNo = (String) Util.get(inRequest, "regNo");
			Date dateApp = (Date) Util.get(inRequest, "dateApp");
			if (regNo != null && dateApp != null) {
				Util.set(declaration, regNo, "regNumA");
				Util.set(declaration, dateApp, "dateC");
			}
		}
	}
	}

	// formats a 32-character key as a hyphenated GUID (8-4-4-4-12)
	private String createEDocId(String guid) {
		// The key needs at least 32 characters; for example, "0123456789abcdef0123456789abcdef"
		// becomes "01234567-89ab-cdef-0123-456789abcdef".
		return guid.substring(0, 8) + "-" + guid.substring(8, 12) + "-" + guid.substring(12, 16) + "-" + guid.substring(16, 20) + "-" + guid.substring(20, 32);
	}



	/**
	 * Without a registration number yet, takes it and its date from the matching request.
	 */
	private void fillFromRequest(Context ctx, Instance declaration, String uniqueKey) {
		if (Util.get(declaration, "regNumA") == null){
			Instance inRequest = getRequestByFileGuid(ctx.getTypeFactory(), uniqueKey);
			if (inRequest != null) {
				String regNo = (String) Util.get(inRequest, "regNo");
				Date dateReg = (Date) Util.get(inRequest, "dateReg");
				// Both values must exist; otherwise the declaration is left unchanged.
				if (regNo != null && dateReg != null) {
					Util.set(declaration, regNo, "regNumA");
					Util.set(declaration, dateReg, "dateC");
				}
			}
		}
	}

	private Instance getRequestByFileGuid(TypeFactory typeFac, String num) {
		PredictableType type = (PredictableType) typeFac.getType("Request");
		Instance ex = type.newInstance();
		Util.set(ex, num, "fileGuid");
		Collection<Instance> col = type.filterByExample("ByFileGuid", ex).getInstances();
		// No match and several matches both give null, so an ambiguous fileGuid fills nothing.
		return col.size() == 1 ? col.iterator().next() : null;
	}

}
