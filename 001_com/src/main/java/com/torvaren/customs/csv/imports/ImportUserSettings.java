/*
 * Imports users and their settings values from two CSV parsers into configurator instances, and
 * can wipe the existing rows first. store runs storeUsers before storeSettings because storeUsers
 * fills the users map from CSV id to User instance, and each settings row is linked to its user
 * through that map. Both readers discard the first row as a header, skip empty rows and trim every
 * cell. clear deletes through JDBC, using the Hibernate session kept in the HTTP session.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.Session;

public class ImportUserSettings {
	
    private static Logger log = org.apache.log4j.Logger.getLogger(ImportUserSettings.class);
    
	private Context ctx;
	private HttpServletRequest request;
	private CSVParser userParser;
	private CSVParser settingsParser;
	/**
	 * Keyed by the id in column 0 of the users CSV; filled only by storeUsers and read by
	 * storeSettings.
	 */
	private Map<Long, Instance> users = new HashMap<Long, Instance>();

	public ImportUserSettings(Context ctx, HttpServletRequest request, CSVParser userParser, CSVParser settingsParser) {
		this.ctx = ctx;
		this.request = request;
		this.userParser = userParser;
		this.settingsParser = settingsParser;
	}

	/**
	 * The order is required: settings rows look up their users in the map that storeUsers has just
	 * filled.
	 */
	public void store() throws IOException {
		storeUsers();
		storeSettings();
	}

	private void storeSettings() throws IOException {
		Type type = ctx.getTypeFactory().getType("SettingsValue");
		String[] line = null;
		// The first row is read and dropped as a header.
		settingsParser.readNext();
		while ((line = settingsParser.readNext()) != null) {
			if (line.length == 0) {
				continue;
			}
			//убираем крайние пробелы во всех принятых линиях
			for (int j = 0; j < line.length; j++) {
				line[j] = line[j].trim();
			}
			Instance subject = type.newInstance();
			// Column 0 is the CSV user id, resolved through users; an id absent from the users
			// file gives null here.
			Util.set(subject, users.get(CSVParser.getLong(line[0])), "userID");
			Util.set(subject, line[1], "name");
			Util.set(subject, line[2], "kind");
			Util.set(subject, line[3], "value");
			Util.set(subject, line[4], "description");
			Util.set(subject, CSVParser.getInteger(line[5]), "sortIndex");
			subject.store();
		}
	}

	private void storeUsers() throws IOException {
		Type type = ctx.getTypeFactory().getType("User");
		String[] line = null;
		userParser.readNext();
		while ((line = userParser.readNext()) != null) {
			if (line.length == 0) {
				continue;
			}
			//убираем крайние пробелы во всех принятых линиях
			for (int j = 0; j < line.length; j++) {
				line[j] = line[j].trim();
			}
			// Columns are id, nick, password, description and role; the role is parsed as a float.
			Long id = CSVParser.getLong(line[0]);
			// A row with id 0 creates nothing: the stored User with id 0 is loaded and mapped
			// instead, so settings can still point at it.
			if (id.longValue() != 0l) {
				Instance subject = type.newInstance();
				Util.set(subject, line[1], "nick");
				Util.set(subject, line[2], "password");
				Util.set(subject, line[3], "description");
				Util.set(subject, CSVParser.getFloat(line[4]), "role");
				subject.store();
				users.put(id, subject);
			} else {
				Instance admin  = type.getInstance(id);
				users.put(id, admin);
			}
		}
	}
	
    /**
     * Deletes settings before users and keeps the user with id 0, which storeUsers expects to load
     * on the next import.
     */
    public void clear() throws UJSException {
        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        delete(session.connection(), "delete from SettingsValue");
        delete(session.connection(), "delete from Users where id != 0");
    }
    
    /**
     * Runs one SQL statement and wraps any SQLException in a UJSException; the statement is closed
     * in finally, and errors on close are only logged.
     */
    private void delete(Connection con, String u) throws UJSException {
        Statement st = null;
        try {
            log.info("[Delete] "+u);
            st = con.createStatement();
            st.execute(u);
        }
        catch (SQLException e) {
            log.error(e.getMessage(), e);
            throw new UJSException("Невозможно удалить пользователей", e);
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
