/*
 * Loads Belarus business subjects from a CSV parser into new NewBelarusSubjectClassifier
 * instances, and clear empties the NewBelarusSubject table with raw SQL on the Hibernate session's
 * connection. store discards the header record, trims each cell of every non-empty row, maps 13
 * positional columns to properties, with two dates and the system flag converted by CSVParser
 * helpers, and stores each instance as soon as it is filled.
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

public class ImportNewBelarusSubjectClassifier {
    private static Logger log = Logger.getLogger(ImportNewBelarusSubjectClassifier.class);
    private Context ctx;
    private HttpServletRequest request;
    private CSVParser parser;

    public ImportNewBelarusSubjectClassifier(Context ctx, HttpServletRequest request, CSVParser parser) {
        this.ctx = ctx;
        this.request = request;
        this.parser = parser;
    }
    
	public void store() throws IOException {
        Type type = ctx.getTypeFactory().getType("NewBelarusSubjectClassifier");
		String[] line = null;
        // пропускаем первую запись со значениями полей
        parser.readNext();
		while ((line = parser.readNext()) != null) {
			// Only rows with no cells are skipped; a row shorter than 13 cells fails with
			// ArrayIndexOutOfBoundsException, e.g. a 12-cell row stops at basisOff before store is
			// called.
			if (line.length == 0) continue;
			for (int j = 0; j < line.length; j++) line[j] = line[j].trim();
            Instance subject = type.newInstance();
			Util.set(subject, line[0], "code");
            Util.set(subject, line[1], "name");
            Util.set(subject, line[2], "postalCode");
            Util.set(subject, line[3], "region");
            Util.set(subject, line[4], "city");
            Util.set(subject, line[5], "streetHouse");
            Util.set(subject, line[6], "phone");
            Util.set(subject, line[7], "fioFL");
            // Columns 8 and 9 go through getDate, so they must be text that CSVParser.getDate
            // accepts.
            Util.set(subject, CSVParser.getDate(line[8]), "onDate");
            Util.set(subject, CSVParser.getDate(line[9]), "offDate");
            Util.set(subject, CSVParser.getBoolean(line[10], false), "isSystem");
            Util.set(subject, line[11], "basisOn");
            Util.set(subject, line[12], "basisOff");
            subject.store();
		}
	}
	
	public void clear() throws UJSException {
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		delete(session.connection(), "delete from NewBelarusSubject");
	}
	
	/**
	 * Executes one statement; SQL failures are logged and rethrown as UJSException, and a failure
	 * to close the statement is only logged.
	 */
	private void delete(Connection con, String query) throws UJSException {
		Statement st = null;
		try {
			log.info("[Delete] " + query);
			st = con.createStatement();
			st.execute(query);
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw new UJSException("Невозможно очистить справочник субъектов хозяйствования РБ", e);
		} finally {
			try {
				if (st != null) st.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
