/*
 * Deletes the rows whose ids the request lists from a table named by the activity's parameters,
 * then removes those ids from the session form's child set. The parameter "deleteSetIdName" names
 * the request parameter that carries the ids, and "typeChild" gives the label used in the log line
 * and the error text. The SQL runs through a plain Statement on the connection of the Hibernate
 * session kept in the HTTP session. A SQLException is logged and rethrown as a UJSException whose
 * message names that set.
 */
package com.torvaren.customs.activity.dts2;

import com.torvaren.customs.activity.Delete;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;

public class DeleteInvoiceDocs implements Activity {
    private Logger log = Logger.getLogger(this.getClass());

    public void process(Context ctx, ActionMapping mapping,
            HttpServletRequest request, HttpServletResponse response,
            Parameters param) throws Exception {

        Session session = (Session) request
                .getSession().getAttribute("hibernate_session");
        Form form = (Form) ctx.getSessionObject("_form");
        String deleteSetIdName = param.getParameterValue("deleteSetIdName");
        String tableName = param.getParameterValue("tableName");
        String setName = param.getParameterValue("typeChild");
        String[] iid = param.getParameterValues(deleteSetIdName);
        StringBuffer sb = new StringBuffer();
        // Joins the ids with ", ": for ids "5" and "12" the query becomes "delete from T where id
        // in (5, 12)". A non-numeric id throws NumberFormatException here, before anything is
        // deleted.
        for (int i = 0; i < iid.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            // ids are numeric; parsing keeps arbitrary text out of the query
            sb.append(Long.parseLong(iid[i]));
        }
        String query = new StringBuilder("delete from ").append(tableName)
                .append(" where id in (").append(sb.toString()).append(")")
                .toString();
        Statement st = null;
        try {
            log.info(new StringBuilder("[Delete ").append(setName).append("] ")
                    .append(query).toString());
            st = session.connection().createStatement();
            st.execute(query);
            // The form's child set changes only after the delete succeeded, so a failed delete
            // leaves the form as it was.
            for (int i = 0; i < iid.length; i++) {
                Delete.removeFromTypeChild(param, form, new Long(iid[i]));
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            throw new UJSException(new StringBuilder(
                    "Невозможно удалить информацию о ").append(setName)
                    .toString(), e);
        } finally {
            // A failure to close is only logged, so it never hides the original exception or a
            // successful result.
            try {
                if (st != null)
                    st.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
