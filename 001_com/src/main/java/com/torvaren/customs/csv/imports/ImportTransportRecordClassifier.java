/*
 * Loads transport records from a CSV parser into new TransportRecordClassifier instances, and can
 * empty the TransportRecord table with raw SQL. store discards the first record as a header, then
 * trims every cell of each non-empty row, copies 11 columns by position into properties,
 * converting the two dates and the system flag via CSVParser, and stores each instance before
 * reading the next row.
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

public class ImportTransportRecordClassifier {
    private static Logger log = Logger.getLogger(ImportTransportRecordClassifier.class);
    private Context ctx;
    private HttpServletRequest request;
    private CSVParser parser;

    public ImportTransportRecordClassifier(Context ctx, HttpServletRequest request, CSVParser parser) {
        this.ctx = ctx;
        this.request = request;
        this.parser = parser;
    }
    
	public void store() throws IOException {
        Type type = ctx.getTypeFactory().getType("TransportRecordClassifier");
		String[] line = null;
        // пропускаем первую запись со значениями полей
        parser.readNext();
		while ((line = parser.readNext()) != null) {
			// A row of one to ten cells throws ArrayIndexOutOfBoundsException, for example 10
			// cells fail at isSystem, after earlier rows have already had store called.
			if (line.length == 0) continue;
			for (int j = 0; j < line.length; j++) line[j] = line[j].trim();
            Instance subject = type.newInstance();
			Util.set(subject, line[0], "transportIdentifier");
            Util.set(subject, line[1], "countryCode");
            Util.set(subject, line[2], "countryAlpha2");
            Util.set(subject, line[3], "kindCode");
            Util.set(subject, line[4], "markCode");
            Util.set(subject, line[5], "markName");
            Util.set(subject, line[6], "vin");
            Util.set(subject, line[7], "transportNumReg");
            Util.set(subject, CSVParser.getDate(line[8]), "onDate");
            Util.set(subject, CSVParser.getDate(line[9]), "offDate");
            // false is the default handed to getBoolean for the isSystem column.
            Util.set(subject, CSVParser.getBoolean(line[10], false), "isSystem");
            subject.store();
		}
	}
	
	public void clear() throws UJSException {
        // Needs a Session under the hibernate_session attribute; without one, session is null and
        // connection() throws NullPointerException.
        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        delete(session.connection(), "delete from TransportRecord");
	}
	
	/**
	 * Logs the SQL before running it; on SQLException it logs and throws UJSException, and close
	 * failures in finally are only logged.
	 */
	private void delete(Connection con, String query) throws UJSException {
        Statement st = null;
        try {
            log.info("[Delete] " + query);
            st = con.createStatement();
            st.execute(query);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            throw new UJSException("Невозможно очистить справочник транспортных средств", e);
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
	}
}
