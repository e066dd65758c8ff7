/*
 * Decides whether a ware's nomenclature code is covered on a given date by a TDNoTariff entry
 * whose list has prizn9 set to '1'. An entry matches when it equals the code itself or one of its
 * 2-, 4- or 6-character prefixes shorter than the code, or when it starts with the code. isPhyto
 * works out how many prefixes apply, builds the query through makeCondition and the validity
 * helpers, and binds the parameters in the same order. It returns true when the count is positive,
 * and false on missing input or SQL errors.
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

public class TDNoTariffProcedures {

    private static final Logger LOG = Logger.getLogger(TDNoTariffProcedures.class);

    public static boolean isPhyto(final Instance ware, final Date date) {
        final String code = (String) Util.get(ware, "nomenclature.code");
        // A missing code, a code shorter than two characters or a missing date returns false
        // without querying.
        if (code == null || code.length() < 2 || date == null) {
            return false;
        }

        // idx counts the shorter prefixes used: a length over 6 gives 3 (2, 4 and 6 characters),
        // 5-6 gives 2, 3-4 gives 1, and exactly 2 gives 0. makeCondition gets idx + 1 because the
        // full code also goes into the IN list.
        int idx = code.length() > 6 ? 3 : code.length() > 4 ? 2 : code.length() > 2 ? 1 : 0;
        String tmp = new StringBuilder()
                .append("select count(*) from TDNoTariff AS nt INNER JOIN TDNoTariffList AS ntl ON nt.noTariffListCode = ntl.code where ")
                .append(makeCondition(idx + 1)).toString();
        LOG.info("Define TD NoTariff");
        LOG.info(tmp);
        boolean isPhyto = false;
        Connection connection = SessionContext.getSession().connection();
        PreparedStatement p = null;
        ResultSet rs = null;
        try {

            p = connection.prepareStatement(tmp);
            // Parameters 1-4 are the nt and ntl validity dates, all bound to the same date.
            for (int i = 0; i < 4; i++) {
                p.setDate(i + 1, new java.sql.Date(date.getTime()));
            }
            // префиксы кода из 6, 4 и 2 знаков, ветки намеренно без break
            switch (idx) {
                case 3:
                    p.setString(7, code.substring(0, 6));
                case 2:
                    p.setString(6, code.substring(0, 4));
                case 1:
                    p.setString(5, code.substring(0, 2));
            }
            // The full code follows the prefixes. For example, code 12345678 gives idx 3:
            // parameters 5-7 are '12', '1234' and '123456', 8 is the code and 9 is '12345678%'.
            // With idx 0, the code is parameter 5 and the pattern is parameter 6.
            p.setString(5 + idx, code);
            // The LIKE pattern matches entries equal to the code and any longer entries that begin
            // with it.
            p.setString(5 + idx + 1, new StringBuilder().append(code).append("%").toString());

            long start = System.currentTimeMillis();
            rs = p.executeQuery();
            LOG.info(new StringBuilder().append("Define TD NoTariff : ").append((System.currentTimeMillis() - start)).toString());
            if (rs.next()) {
                // Any positive count means at least one matching valid entry.
                if (rs.getInt(1) > 0) {
                    isPhyto = true;
                }
            }

        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
            LOG.info("Невозможно выполнить SQL операцию.");
        } finally {
            // The result set, the statement and the commit each have their own try, so a failure
            // in one still lets the later ones run.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                LOG.error(ex.getMessage(), ex);
            }
            try {
                if (p != null) {
                    p.close();
                }
            } catch (SQLException ex) {
                LOG.error(ex.getMessage(), ex);
            }
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.commit();
                }
            } catch (SQLException ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }
        return isPhyto;
    }

    /**
     * idx here is the number of IN placeholders, and isPhyto always passes at least 1.
     */
    private static String makeCondition(int idx) {
        StringBuffer s = new StringBuffer();

        s.append(makeOnOff(new String[]{"nt", "ntl"}));
        s.append(" and (nt.nomenclatureCode in (");
        s.append(repeatWithComma("?", idx));
        s.append(") or nt.nomenclatureCode like ?) ");
        s.append(" and ntl.prizn9 = '1' ");

        return s.toString();
    }

    // prefix.onDate<=? and (prefix.offDate>=? or prefix.offDate is null)
    private static String makeOnOff(String prefix) {
        return new StringBuilder().append(prefix).append(".onDate<=? and (").append(prefix).append(".offDate>=? or ").append(prefix).append(".offDate is null)").toString();
    }

    private static String makeOnOff(String[] pr) {
        StringBuffer s = new StringBuffer();

        for (int i = 0; i < pr.length; i++) {
            s.append(makeOnOff(pr[i]));
            if (pr.length - 1 != i) {
                s.append(" and ");
            }
        }

        return s.toString();
    }

    /**
     * Repeats str idx times separated by commas: ("?", 3) gives ?,?,?, and 0 or less gives an
     * empty string.
     */
    private static String repeatWithComma(String str, int idx) {
        StringBuffer b = new StringBuffer(128);

        for (int i = 0; i < idx; i++) {
            b.append(str);
            if (i + 1 != idx) {
                b.append(",");
            }
        }

        return b.toString();
    }
}
