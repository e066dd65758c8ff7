/*
 * Removes payments whose rate is 3, unit is "%" and numberMonths is filled from a declaration and
 * its wares, first from the in-memory collections and then from the DTPayments table. process
 * reads the Hibernate session from the HTTP session and the declaration form from the parent
 * context's "_form" object. It prunes each ware's payments, then the declaration's, through
 * removePay. It then runs two JDBC deletes on the session's connection, one keyed by ware ids and
 * one by declaration id.
 */
package com.torvaren.customs.activity.dt.payments.activity;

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

public class DeleteThreePercentPayments implements Activity {

  private Logger log = Logger.getLogger(getClass());
  private final static String tableName = "DTPayments"; 
  
  public void process(Context ctx, ActionMapping mapping,
      HttpServletRequest request, HttpServletResponse response, Parameters param)
      throws Exception {
    
    Session session = (Session)request.getSession().getAttribute("hibernate_session");
    
    Form decForm = (Form)ctx.getParent().getSessionObject("_form");
    Instance decl = decForm.getInstance();
    
    Collection<Instance> col = (Collection<Instance>) Util.get(decl, "wares");
    if (col != null) {
      for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
        Instance ware = it.next();
        removePay(ware);
      }
    }
    removePay(decl);
    clearPaymentByWare(session, col);
    clearPaymentByDecl(session, decl);
  }
  
  private void removePay(Instance parent) {
    Collection<Instance> col = (Collection<Instance>) Util.get(parent, "payments");
    if (col != null) {
      for (Iterator<Instance> it = col.iterator(); it.hasNext();) {
        Instance pay = it.next();
        // Double.equals matches only a Double of 3.0, so a rate held as another numeric type is
        // kept; the iterator's remove lets the collection shrink while it is being walked.
        if (new Double("3").equals((Util.get(pay, "rate"))) && "%".equals(Util.get(pay, "unit")) && !Util.isEmptyOrNull(pay, "numberMonths")) {
          it.remove();
        }
      }
    }
  }
  
  

  private void clearPaymentByDecl(Session session, Instance decl) throws UJSException {
    PreparedStatement st = null;
    Long decl_id = decl.id().longValue();
    try {
      Connection con = session.connection();
      log.info("DELETE from " + tableName + " where declaration = " + decl_id + " with 3% rate");
      st = con.prepareStatement("DELETE from " + tableName + " where " + 
                                "declaration = ?" + 
                                " and rate = ? and unit = ?" + 
                                " and numberMonths is not null");
      st.setLong(1, decl_id);
      
      st.setInt(2, 3);
      st.setString(3, "%");
      
      st.executeUpdate();
    } catch( Exception e ){
      log.error(e.getMessage(), e);
      throw new UJSException( 
          "Невозможно удалить записи из таблицы " + tableName + " с declaration = " + decl_id, 
          e);
    } catch ( Error e ) {
      log.error(e.getMessage(), e);
      throw e;
    } finally {
      try {
        if (st != null) st.close();
      } catch (Exception e) { log.error(e.getMessage(), e); }
    }
  }
  
  private void clearPaymentByWare(Session session, Collection<Instance> col) throws UJSException {
    if (col == null || col.size() == 0) return;
    // arr has a slot per ware, but only wares with an id fill it, packed from index 0, and i
    // counts them. Example: ids 10, none, 12 give arr [10, 12, null], placeholders "?, ?" and i =
    // 2.
    Long[] arr = new Long[col.size()];
    int i = 0;
    
    StringBuffer sb  = new StringBuffer();
    for(Iterator<Instance> it = col.iterator(); it.hasNext();) {
      Instance ware = it.next();
      if (ware.id() != null) {
        arr[i] = ware.id().longValue();
        if (i == 0) sb.append("?");
        else sb.append(", ?");
        i++;
      }
    }
    // No persisted ware means nothing to match, so the method stops rather than build an empty
    // "in()" clause.
    if (i == 0) return;
    String result = "(" + sb.toString() + ")";
    
    PreparedStatement st = null;
    try {
      Connection con = session.connection();
      log.info("DELETE from " + tableName + " where ware in ? with 3% rate");
      st = con.prepareStatement("DELETE from " + tableName + " where " + 
                                "rate = ? and unit = ?" + 
                                " and numberMonths is not null and ware in" + result);
      st.setInt(1, 3);
      st.setString(2, "%");
      // Rate and unit occupy parameters 1 and 2, so the k-th id binds to parameter k+2 and null
      // slots are skipped; in the example, 10 and 12 go to parameters 3 and 4.
      for(int ii = 1; ii <= arr.length; ii++) 
        if(arr[ii-1] != null) st.setLong(ii+2, arr[ii-1]);
      st.executeUpdate();
    } catch( Exception e ){
      log.error(e.getMessage(), e);
      throw new UJSException( 
          "Невозможно удалить записи из таблицы " + tableName + " по ware", 
          e);
    } catch ( Error e ) {
      log.error(e.getMessage(), e);
      throw e;
    } finally {
      try {
        if (st != null) st.close();
      } catch (Exception e) { log.error(e.getMessage(), e); }
    }
  }
}
