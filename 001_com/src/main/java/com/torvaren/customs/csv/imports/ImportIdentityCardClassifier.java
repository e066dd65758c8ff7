/*
 * Loads identity-card records from a CSV parser into new IdentityCardClassifier instances, and can
 * also empty the IdentityCard table with raw SQL. store discards the first record as a header,
 * then trims every cell of each non-empty row, copies 23 columns by position into properties,
 * converting dates and the system flag with CSVParser helpers, and stores each instance straight
 * away. clear and store share only the constructor fields, so the caller decides their order.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.Session;

public class ImportIdentityCardClassifier {
    private static Logger log = Logger.getLogger(ImportIdentityCardClassifier.class);
    private Context ctx;
    private HttpServletRequest request;
    private CSVParser parser;

    public ImportIdentityCardClassifier(Context ctx, HttpServletRequest request, CSVParser parser) {
        this.ctx = ctx;
        this.request = request;
        this.parser = parser;
    }
    
	public void store() throws IOException {
        Type type = ctx.getTypeFactory().getType("IdentityCardClassifier");
		String[] line = null;
        // пропускаем первую запись со значениями полей
        parser.readNext();
		// A row with fewer than 23 cells throws ArrayIndexOutOfBoundsException at its first
		// missing index, after earlier rows have already had store called; cells beyond index 22
		// are ignored.
		while ((line = parser.readNext()) != null) {
			if (line.length == 0) continue;
			for (int j = 0; j < line.length; j++) line[j] = line[j].trim();
            Instance subject = type.newInstance();
			Util.set(subject, line[0], "number");
            Util.set(subject, line[1], "numberRB");
            Util.set(subject, CSVParser.getDate(line[2]), "dateOfGrant");
            Util.set(subject, line[3], "series");
            Util.set(subject, line[4], "organization");
            Util.set(subject, line[5], "FIO");
            Util.set(subject, line[6], "surname");
            Util.set(subject, line[7], "name");
            Util.set(subject, line[8], "middleName");
            Util.set(subject, line[9], "postalCode");
            Util.set(subject, line[10], "region");
            Util.set(subject, line[11], "city");
            Util.set(subject, line[12], "streetHouse");
            Util.set(subject, line[13], "position");
            Util.set(subject, line[14], "prDocName");
            Util.set(subject, line[15], "prDocNumber");
            Util.set(subject, CSVParser.getDate(line[16]), "prDocDate");
            Util.set(subject, CSVParser.getDate(line[17]), "prDocDateOff");
            Util.set(subject, line[18], "certificateNumber");
            Util.set(subject, line[19], "phone");
            Util.set(subject, CSVParser.getDate(line[20]), "onDate");
            Util.set(subject, CSVParser.getDate(line[21]), "offDate");
            // false is passed to getBoolean as the default value for the isSystem flag.
            Util.set(subject, CSVParser.getBoolean(line[22], false), "isSystem");
            subject.store();
		}
	}
	
	public void clear() throws UJSException {
        // Requires a Hibernate session under the hibernate_session attribute; the delete runs on
        // that session's own JDBC connection.
        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        delete(session.connection(), "delete from IdentityCard");
	}
	
	/**
	 * Logs and runs one statement; an SQLException becomes a UJSException with a user-facing
	 * message, and the close in finally only logs its own failure, so the original error still
	 * propagates.
	 */
	private void delete(Connection con, String query) throws UJSException {
        Statement st = null;
        try {
            log.info("[Delete] " + query);
            st = con.createStatement();
            st.execute(query);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            throw new UJSException("Невозможно очистить справочник физических лиц", e);
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
	}
}
