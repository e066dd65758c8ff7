/*
 * Looks up tariff reference data with SQL on the session's JDBC connection for a nomenclature code
 * and a date. Each public method builds its WHERE clause from private helpers that add
 * date-validity conditions per table alias. It binds the same date to every validity placeholder
 * and then binds the code, reads at most one row, and commits the connection in a finally block.
 * getSpecialDutyDocumentName returns a document name, while setSignOfExcise writes excise fields
 * onto a ware Instance, stores it and returns a warning text or null. SQL errors are logged and
 * give a null result.
 */
package com.torvaren.customs.control.utils;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.customs.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.configurator.Instance;

public class SqlProcedures {

    private final static Logger LOG = Logger.getLogger(SqlProcedures.class);

    public static String getSpecialDutyDocumentName(String nomenclatureCode, Date liabilityDate) {
        String res = null;
        // Nested join: the inner ON ties each payment type to its sub-nomenclature rows, and the
        // outer ON ties those rows to the Document whose number equals sub.basisOn.
        String query = new StringBuilder()
                .append("select d.name from Document AS d INNER JOIN SubNomenclature AS sub INNER JOIN PaymentsType AS pt ON pt.code=sub.paymentTypeCode ON sub.basisOn=d.number ")
                .append("where ").append(makeSpecialDutyConditions()).toString();
        LOG.debug("Define SpecialDuty");
        LOG.debug(query);
        Connection connection = SessionContext.getSession().connection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(query);

            // The conditions hold four date placeholders (pt on/off, then sub on/off), all bound
            // to the same date, so liabilityDate must not be null; parameter 5 is the code.
            for (int i = 1; i < 5; i++) {
                ps.setDate(i, new java.sql.Date(liabilityDate.getTime()));
            }
            ps.setString(5, nomenclatureCode);
            rs = ps.executeQuery();
            // Only the first row is read; with no match, res stays null.
            if (rs.next()) {
                res = rs.getString("name");
            }
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
            LOG.info("Невозможно выполнить SQL операцию.");
        } finally {
            // The finally block commits and closes on both the success and the error path; under
            // JDBC, closing an already closed statement or result set has no effect.
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.commit();
                }
            } catch (SQLException ex) {
                LOG.error(ex.getMessage(), ex);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }

        return res;
    }

    private static String makeSpecialDutyConditions() {
        StringBuffer sb = new StringBuffer();
        // Yields the four validity placeholders followed by the code placeholder, the order in
        // which getSpecialDutyDocumentName binds them; the payment code literal is fixed in the
        // SQL text.
        sb.append(makeOnOff(new String[]{"pt", "sub"}));
        sb.append(" and pt.paymentCode='2840'");
        sb.append(" and sub.nomenclatureCode=?");
        return sb.toString();
    }

    public static String setSignOfExcise(Instance ware, String nomenclatureCode, Date liabilityDate, boolean direction) {
        String res = null;
        // Only whether any row exists is used; the selected unitcode values are never read.
        String query = new StringBuilder()
                .append("select distinct(unitcode) from PaymentsType AS pt INNER JOIN SubNomenclature AS sub ON sub.paymentTypeCode = pt.code ")
                .append("where ").append(makeSubNomenclatureConditions()).toString();
        LOG.debug("Define SubNomenclaturesII");
        LOG.debug(query);
        Connection connection = SessionContext.getSession().connection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(query);
            // Parameters 1-4 are the pt and sub validity dates, 5 is the code and 6 is the
            // direction; a payment type with a null direction matches either direction value.
            for (int i = 0; i < 4; i++) {
                ps.setDate((i + 1), new java.sql.Date(liabilityDate.getTime()));
            }
            ps.setString(5, nomenclatureCode);
            ps.setBoolean(6, direction);
            rs = ps.executeQuery();
            // A match marks the ware as excise goods; both branches also record the code and date
            // used. A message is returned when the emptiness of exciseCount contradicts the flag:
            // it must be filled for excise goods and empty otherwise.
            if (rs.next()) {
                Util.set(ware, Boolean.TRUE, "signOfExciseGoods");
                Util.set(ware, nomenclatureCode, "nomenclatureExciseGoods");
                Util.set(ware, liabilityDate, "dateOfExciseGoods");
                if (IsEmptyProcedures.isEmptyOrNull(ware, "exciseCount")) {
                    res = "Обратите внимание. Для подакцизного товара количество акцизных марок должно быть заполнено.";
                }
            } else {
                Util.set(ware, Boolean.FALSE, "signOfExciseGoods");
                Util.set(ware, nomenclatureCode, "nomenclatureExciseGoods");
                Util.set(ware, liabilityDate, "dateOfExciseGoods");
                if (!IsEmptyProcedures.isEmptyOrNull(ware, "exciseCount")) {
                    res = "Обратите внимание. Количество акцизных марок должно быть не заполнено.";
                }
            }
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
            LOG.info("Невозможно выполнить SQL операцию.");
        } finally {
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.commit();
                }
            } catch (SQLException ex) {
                LOG.error(ex.getMessage(), ex);
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }
        // store runs even after a caught SQLException; the ware then keeps whatever excise fields
        // were set before the error, and the result is null.
        ware.store();
        return res;
    }

    private static String makeSubNomenclatureConditions() {
        StringBuffer sb = new StringBuffer();
        sb.append(makeOnOff(new String[]{"pt", "sub"}));
        // Restricts to one payment type and excludes one sub-nomenclature specificType; under SQL
        // three-valued logic, rows whose specificType is null also fail the <> test.
        sb.append(" and pt.paymentType=3");
        sb.append(" and sub.nomenclatureCode=? and (pt.direction=? or pt.direction is null) and sub.specificType<>5 ");
        return sb.toString();
    }

    /**
     * Joins each alias's validity condition with "and". For {"pt","sub"} it gives pt.onDate<=? and
     * (pt.offDate>=? or pt.offDate is null) and sub.onDate<=? and (...), two placeholders per
     * alias in alias order. An empty array gives an empty string.
     */
    private static String makeOnOff(String[] prefixes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < prefixes.length; i++) {
            sb.append(makeOnOff(prefixes[i]));
            if ((prefixes.length - 1) != i) {
                sb.append(" and ");
            }
        }
        return sb.toString();
    }

    // prefix.onDate<=? and (prefix.offDate>=? or prefix.offDate is null)
    private static String makeOnOff(String prefix) {
        return new StringBuilder().append(prefix).append(".onDate<=? and (").append(prefix).append(".offDate>=? or ").append(prefix).append(".offDate is null)").toString();
    }
}
