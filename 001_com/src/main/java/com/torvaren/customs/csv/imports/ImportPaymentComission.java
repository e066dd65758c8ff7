/*
 * Imports payment commissions and their debits from two CSV parsers and links them. store must
 * read commissions first: each PaymentComission row is stored and then recorded in the comissions
 * map under the file id from its column 0, after which each Debit row looks up its commission by
 * the id in its own column 0. clear removes debits and then commissions with raw SQL on the
 * Hibernate session's connection; an error in the first delete stops the second.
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

public class ImportPaymentComission {
    private static Logger log = Logger.getLogger(ImportPaymentComission.class);
    private Context ctx;
    private HttpServletRequest request;
    private CSVParser comissionParser;
    private CSVParser debitParser;
    // связка между id комиссии, заданным в файле, и реальными инстансами
    private Map<Long, Instance> comissions = new HashMap<Long, Instance>();

    public ImportPaymentComission(Context ctx, HttpServletRequest request, CSVParser comissionParser, CSVParser debitParser) {
        this.ctx = ctx;
        this.request = request;
        this.comissionParser = comissionParser;
        this.debitParser = debitParser;
    }
    
	public void store() throws IOException {
        // Reversing these calls would leave the map empty while debits are read, so every debit
        // would get a null commission.
        storeComissions();
        storeDebits();
	}

    private void storeDebits() throws IOException {
        Type type = ctx.getTypeFactory().getType("Debit");
		String[] line = null;
        // пропускаем первую запись со значениями полей
        debitParser.readNext();
		while ((line = debitParser.readNext()) != null) {
			if (line.length == 0) continue;
			for (int j = 0; j < line.length; j++) line[j] = line[j].trim();
            Instance subject = type.newInstance();
			// Example: a debit row starting with 7 links to the commission from the row whose
			// first cell was 7; an id absent from the commission file yields null from the map,
			// and that null is what gets set.
			Util.set(subject, comissions.get(CSVParser.getLong(line[0])), "paymentComission");
            Util.set(subject, line[1], "outNumber");
            Util.set(subject, CSVParser.getDate(line[2]), "declarationDate");
            Util.set(subject, line[3], "regNumber");
            Util.set(subject, CSVParser.getDouble(line[4]), "suma");
            Util.set(subject, line[5], "paymentCode");
            Util.set(subject, line[6], "declarationType");
            Util.set(subject, CSVParser.getShort(line[7]), "sortIndex");
            subject.store();
		}
    }

    private void storeComissions() throws IOException {
        Type type = ctx.getTypeFactory().getType("PaymentComission");
		String[] line = null;
        // пропускаем первую запись со значениями полей
        comissionParser.readNext();
		while ((line = comissionParser.readNext()) != null) {
			if (line.length == 0) continue;
			for (int j = 0; j < line.length; j++) line[j] = line[j].trim();
            Instance subject = type.newInstance();
			// Column 0 is not copied to the instance; it is only used as the map key after store.
			Util.set(subject, line[1], "numberDoc");
            Util.set(subject, CSVParser.getDate(line[2]), "docDate");
            Util.set(subject, line[3], "unp.code");
            Util.set(subject, line[4], "payment.code");
            Util.set(subject, line[5], "currency.code");
            Util.set(subject, CSVParser.getDouble(line[6]), "suma");
            Util.set(subject, CSVParser.getDouble(line[7]), "copied");
            Util.set(subject, CSVParser.getDouble(line[8]), "residue");
            Util.set(subject, CSVParser.getShort(line[9]), "sortIndex");
            subject.store();
            // A repeated id in the commission file replaces the earlier map entry, so debits link
            // to the last commission with that id.
            comissions.put(CSVParser.getLong(line[0]), subject);
		}
    }

    public void clear() throws UJSException {
        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        // Debits are deleted before the commissions they reference through paymentComission.
        delete(session.connection(), "delete from Debit");
        delete(session.connection(), "delete from PaymentComission");
    }

    /**
     * Failures are rethrown as UJSException after logging; the close in finally only logs its own
     * errors.
     */
    private void delete(Connection con, String query) throws UJSException {
        Statement st = null;
        try {
            log.info("[Delete] " + query);
            st = con.createStatement();
            st.execute(query);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            throw new UJSException("Невозможно удалить платежные поручения", e);
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
