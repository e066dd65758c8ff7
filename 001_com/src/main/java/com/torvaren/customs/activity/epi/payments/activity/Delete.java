/*
 * Clears the payments of an EPI declaration, both on the object graph and in the database. process
 * takes the declaration from the parent form and gathers the wares of all its consignments. For
 * DefaultedEpiDeclaration, it empties the payments collection of every consignment and ware. It
 * then deletes the EpiCustomPaymentsCalculation rows that belong to the stored wares, using a JDBC
 * statement on the Hibernate session's connection. Any other declaration type is rejected with a
 * UJSException.
 */
package com.torvaren.customs.activity.epi.payments.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

/**
 * Deletes the payments of an EPI declaration.
 */
public class Delete implements Activity {
    /**
     * Name of the table whose rows are deleted. It is concatenated into the SQL text, so process
     * must assign it before either SQL helper runs.
     */
    private String tableName = null;
    private Logger log = Logger.getLogger(getClass());

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param)
    throws Exception {
        // The Hibernate session is read from the HTTP session attribute hibernate_session, and its
        // connection runs the delete.
        Session session = (Session) request.getSession().getAttribute("hibernate_session");

        Form parentForm = (Form) ctx.getParent().getSessionObject("_form");
        Instance declaration = parentForm.getInstance();
        
        Collection<Instance> wareConsignments = Util.getCollection(declaration, "wareConsignment");
        Collection<Instance> allWares = new ArrayList<Instance>();
        for (Instance wareConsignment : wareConsignments) {
            Collection<Instance> wares = Util.getCollection(wareConsignment, "wares");
            for (Instance ware : wares) {
                allWares.add(ware);
            }
        }

		// Only DefaultedEpiDeclaration is handled. The in-memory payments are cleared first, and
		// the database rows last.
		if (Util.instanceOf(declaration, "DefaultedEpiDeclaration")) {
            tableName = "EpiCustomPaymentsCalculation";

            if (wareConsignments != null) {
            	Iterator<Instance> it = wareConsignments.iterator();
                while (it.hasNext()) {
                    Instance wareConsignment = it.next();
                    removePay(wareConsignment);
                }
            }

            if (allWares != null) {
            	Iterator<Instance> it = allWares.iterator();
                while (it.hasNext()) {
                    Instance ware = it.next();
                    removePay(ware);
                }
            }

            clearPaymentByWare(session, allWares);
        } else {
            throw new UJSException("Для данного типа декларации не определена функция удаления");
        }
    }

    /**
     * Удаляет все начисления по товару/партии.
     */
    private void removePay(Instance parent) {
        // Empties the payments collection through its iterator, so the parent keeps the same
        // collection object. A null collection is skipped.
        Collection<Instance> payments = (Collection<Instance>) Util.get(parent, "payments");
        if (payments != null) {
        	Iterator<Instance> payIt = payments.iterator();
            while (payIt.hasNext()) {
                payIt.next();
                payIt.remove();
            }
        }
    }

    /**
     * Удаляет все расчеты (calculationDetalis) объекта.
     */
    private void removeCalc(Instance parent) {
        // Same as removePay, applied to the calculationDetalis collection.
        Collection<Instance> calcDetails = (Collection<Instance>) Util.get(parent, "calculationDetalis");
        if (calcDetails != null) {
        	Iterator<Instance> calcIt = calcDetails.iterator();
            while (calcIt.hasNext()) {
                calcIt.next();
                calcIt.remove();
            }
        }
    }

    /**
     * Удаляет начисления по декларации.
     */
    private void clearPaymentByDecl(Session session, Instance decl) throws UJSException {
        // Deletes every row of tableName whose declaration column equals the declaration's id. An
        // exception is logged and rethrown inside a UJSException that names the table and the id,
        // and the statement is closed in finally.
        PreparedStatement ps = null;
        Long decl_id = decl.id().longValue();

        try {
            Connection con = session.connection();
            log.info("DELETE from " + tableName + " where declaration = " + decl_id);
            ps = con.prepareStatement("DELETE from " + tableName + " where declaration = ?");

            ps.setLong(1, decl_id);

            ps.executeUpdate();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new UJSException("Невозможно удалить записи из таблицы " + tableName + " с declaration = " + decl_id, e);
        } catch (Error e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Удаляет начисления по товарам.
     */
    private void clearPaymentByWare(Session session, Collection<Instance> wares) throws UJSException {
        if (wares == null || wares.size() == 0) return;

        // arr is sized for all wares but filled from index 0 with non-null ids only, so i ends as
        // the number of placeholders. For example, ids 5, null, 9 give arr [5, 9, null] and
        // placeholders "?, ?". That binds parameter 1 to 5 and parameter 2 to 9, and the trailing
        // null slot is skipped.
        Long[] arr = new Long[wares.size()];
        int i = 0;
        Iterator<Instance> it = wares.iterator();

        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            Instance ware = it.next();
            if (ware.id() != null) {
                arr[i] = ware.id().longValue();
                if (i == 0) {
                    sb.append("?");
                } else {
                    sb.append(", ?");
                }

                i ++;
            }
        }
        // no stored wares, nothing to delete
        if (i == 0) return;
        // The placeholder list is wrapped in parentheses and appended directly after in, giving
        // for example where ware in(?, ?).
        String result = "(" + sb.toString() + ")";
        PreparedStatement ps = null;

        // A failure is logged and rethrown, with exceptions wrapped in a UJSException. The
        // statement is closed in finally whether or not the delete succeeded.
        try {
            Connection con = session.connection();

            log.info("DELETE from " + tableName + " where ware in" + result);
            ps = con.prepareStatement("DELETE from " + tableName + " where ware in" + result);

            for (int j = 1; j <= arr.length; j ++) {
                if (arr[j - 1] != null) {
                    ps.setLong(j, arr[j - 1]);
                }
            }

            ps.executeUpdate();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new UJSException("Невозможно удалить записи из таблицы " + tableName + " по ware", e);
        } catch (Error e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
