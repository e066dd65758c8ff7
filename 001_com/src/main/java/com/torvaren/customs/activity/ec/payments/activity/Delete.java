/*
 * Clears express-control payment data for the declaration held in the parent context's "_form". It
 * first empties the in-memory "payments" collections of each individual waybill and each ware. It
 * then deletes the matching ECPayments rows for the wares that already have ids, using JDBC on the
 * Hibernate session's connection. Any other declaration type is rejected with a UJSException.
 * process sets the tableName field that the SQL helpers build their statements from, so they
 * depend on running after that assignment.
 */
package com.torvaren.customs.activity.ec.payments.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.hibernate.Session;

public class Delete implements Activity {
    /**
     * Table the SQL helpers delete from; it is null until process recognises the declaration type.
     */
    private String tableName = null;
    private Logger log = Logger.getLogger(getClass());
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        // The Hibernate session is kept on the HTTP session under "hibernate_session", and its
        // connection carries the DELETE statements.
        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        Form parentForm = (Form) ctx.getParent().getSessionObject("_form");
        Instance declaration = parentForm.getInstance();
        Collection<Instance> individualWaybillСollection = Util.getCollection(declaration, "individualWaybill"); // накладные          
        // Wares are read directly off the declaration, not from the waybills, and the collection
        // may be null.
        Collection<Instance> waresСollection = (Collection<Instance>) Util.get(declaration, "wares"); // товары          
        // декларация Экспресс Контроля
        if(Util.instanceOf(declaration, "DefaultedECDeclaration")) {
            // Only DefaultedECDeclaration instances reach this branch.
            tableName = "ECPayments";
            // удаление отображения платежей на уровне накладной
            if (individualWaybillСollection != null) {
                // пробегаем все накладные
                Iterator<Instance> it = individualWaybillСollection.iterator();
                while (it.hasNext()) {
                    Instance wareConsignment = it.next();
                    // Waybills and wares are emptied in memory first; the database delete below
                    // covers only rows bound to wares.
                    removePay(wareConsignment);
                }
            }
            // удаление отображения платежей на уровне товара
            if (waresСollection != null) {
                Iterator<Instance> it = waresСollection.iterator();
                while (it.hasNext()) {
                    Instance ware = it.next();
                    removePay(ware);
                }
            }
            // удаление из базы данных данных класса платежей, привязанные к товарам
            clearPaymentByWare(session, waresСollection);
            return;
        } else {
            throw new UJSException("Для данного типа декларации не определена функция удаления");
        }
    }
    
    /**
     * Empties the instance's "payments" collection through its own iterator; a null collection
     * leaves the instance as it is.
     */
    private void removePay(Instance parent) {
        Collection<Instance> payments = (Collection<Instance>) Util.get(parent, "payments");
        if (payments != null) {
            for(Iterator<Instance> it_pay = payments.iterator(); it_pay.hasNext();) {
                it_pay.next();
                it_pay.remove();
            }
        }
    }
    
    /**
     * Empties "calculationDetalis" in the same way.
     */
    private void removeCalc(Instance parent) {
        Collection<Instance> calcDetails = (Collection<Instance>) Util.get(parent, "calculationDetalis");
        if (calcDetails != null) {                
            for(Iterator<Instance> it_pay = calcDetails.iterator(); it_pay.hasNext();) {
                it_pay.next();
                it_pay.remove();
            }
        }
    }

    /**
     * Deletes every row of tableName whose declaration column equals the declaration's id, which
     * is bound as a parameter; only the table name is concatenated. Exceptions are logged and
     * wrapped in a UJSException naming the table and id, while an Error is only logged.
     */
    private void clearPaymentByDecl(Session session, Instance decl) throws UJSException {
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
            // The connection belongs to the Hibernate session, so only the statement is closed
            // here. A failure to close is logged so it does not replace the outcome above.
            try {
                if (ps != null) ps.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
    private void clearPaymentByWare(Session session, Collection<Instance> wares) throws UJSException {
        if (wares == null || wares.size() == 0) return;
        // arr is sized for all wares but filled from the front only for wares with an id. i counts
        // both those ids and the placeholders.
        Long[] arr = new Long[wares.size()];
        int i = 0;
        StringBuffer sb = new StringBuffer();
        for (Iterator<Instance> it = wares.iterator(); it.hasNext();) {
            Instance ware = it.next();
            // несохраненные товары пропускаем
            if (ware.id() != null) {
                arr[i] = ware.id().longValue();
                // Example: wares with ids 5, none and 7 give arr = [5, 7, null], placeholders "?,
                // ?" and the SQL "... where ware in(?, ?)".
                if (i == 0) sb.append("?");
                else sb.append(", ?");
                i++;
            }
        }
        // нет ни одного сохраненного товара
        if (i == 0) return;
        String result = "(" + sb.toString() + ")";
        PreparedStatement ps = null;
        try {
            Connection con = session.connection();
            log.info("DELETE from " + tableName + " where ware in" + result);
            ps = con.prepareStatement("DELETE from " + tableName + " where ware in" + result);
            // The loop covers the whole array but skips the trailing nulls, so positions 1..i
            // receive exactly the saved ids; in the example 1→5 and 2→7.
            for (int j = 1; j <= arr.length; j++) {
                if (arr[j-1] != null) ps.setLong(j, arr[j-1]);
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
                if (ps != null) ps.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
