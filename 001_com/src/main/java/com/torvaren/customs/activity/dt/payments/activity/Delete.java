/*
 * Deletes the payment data of the declaration in the parent context's form, choosing the table by
 * declaration type. For DT and TD declarations, it empties the in-memory payments of each ware and
 * of the declaration. It then runs SQL DELETEs on that table, first by ware ids and then by
 * declaration id. For Fccp declarations, it logs wares that have calculation details, empties each
 * ware's calculationDetalis and deletes rows by ware only. Other types throw UJSException. The
 * tableName field is set first and is then read by both SQL helpers.
 */
package com.torvaren.customs.activity.dt.payments.activity;

import com.torvaren.customs.user.log.PaymentComissionLogger;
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

/**
 * Удаление сборов
 */
public class Delete implements Activity{

	/**
	 * Set by process on each call before either SQL helper runs, since both build their statement
	 * from it.
	 */
	private String tableName = null;
	private Logger log = Logger.getLogger(getClass());
	
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
				
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		Form parentForm = (Form) ctx.getParent().getSessionObject("_form");
		Instance declaration = parentForm.getInstance();
		Collection<Instance> wares = (Collection<Instance>) Util.get(declaration, "wares");
		
		if(Util.instanceOf(declaration, "DTDeclaration")) {
			tableName = "DTPayments";
			
		} else if (Util.instanceOf(declaration, "TDDeclaration")) {
			tableName = "TDCustomPaymentsCalculation";
		
		} else if(Util.instanceOf(declaration, "FccpDeclaration")) {
			
			tableName = "TcFccpCalculationDetails";

			if(wares != null) {
				Iterator<Instance> it = wares.iterator();
				while(it.hasNext()) {
					Instance ware = it.next();
					
					Collection<Instance> cal = (Collection<Instance>)Util.get(ware, "calculationDetalis");
					if(cal != null && cal.size() > 0) {
						// Logged per ware that has details, before they are removed.
						new PaymentComissionLogger().logDecDeletion(request, declaration, "DELETE_B_before_payment_calc");
					}
					removeCalc(ware);
				}
			}
			clearPaymentByWare(session, wares);
			// The early return means declaration-level rows are not deleted for Fccp.
			return;
		} else {
			throw new UJSException("Для данного типа декларации не определена функция удаления");
		}
		
		//<DEL old payments>
		if(wares != null) {
			
			Iterator<Instance> it = wares.iterator();
			while(it.hasNext()) {
				
				Instance ware = it.next();
				removePay(ware);
			}
		}
		
		removePay(declaration);
		
		//sql-remove		
		clearPaymentByWare(session, wares);
		clearPaymentByDecl(session, declaration);
	}
	
	
	/**
	 * Empties the "payments" collection through its iterator; a null collection is left alone.
	 */
	private void removePay(Instance parent) {
		
		Collection<Instance> payments = (Collection<Instance>) Util.get(parent, "payments");
		if(payments != null) {
			Iterator<Instance> it_pay = payments.iterator();
			while(it_pay.hasNext()) {
				it_pay.next();
	
				it_pay.remove();
			}
		}
	}
	
	/**
	 * Same as removePay, but for "calculationDetalis".
	 */
	private void removeCalc(Instance parent) {
		
		Collection<Instance> calcDetails = (Collection<Instance>) Util.get(parent, "calculationDetalis");
		if(calcDetails != null) {
			Iterator<Instance> it_pay = calcDetails.iterator();
			while(it_pay.hasNext()) {
				it_pay.next();
	
				it_pay.remove();
			}
		}
	}
	
	/**
	 * Deletes every row of tableName whose declaration column equals the declaration id, passed as
	 * a bound parameter.
	 */
	private void clearPaymentByDecl(Session session, Instance decl ) throws UJSException {
        PreparedStatement ps = null;        
        Long decl_id = decl.id().longValue();
        try{        	
            Connection con = session.connection();
            log.info("DELETE from " + tableName + " where declaration = " + decl_id);
            ps = con.prepareStatement("DELETE from " + tableName + " where declaration = ?");
            ps.setLong(1, decl_id);
            ps.executeUpdate();
        }catch(Exception e){
        	log.error(e.getMessage(), e);
        	throw new UJSException("Невозможно удалить записи из таблицы " + tableName + " с declaration = "+ decl_id, e);
        }catch(Error e){
        	log.error(e.getMessage(), e);
        	throw e;
        }
        finally{
            // A failure to close is only logged, so it does not replace the outcome of the delete.
            try{
                if(ps != null) ps.close();
            }catch(Exception e){
            	log.error(e.getMessage(), e);
                //pass on
            }
        }
	}
	
	/**
	 * Builds an IN list with one "?" per ware that has an id, skipping unsaved wares. Example:
	 * three wares with the second unsaved give "(?, ?)" and arr [id1, id3, null].
	 */
	private void clearPaymentByWare(Session session, Collection<Instance> wares) throws UJSException{
		if(wares == null || wares.size() == 0) {
			return;
		}
		Long[] arr = new Long[wares.size()];
		int i = 0;
		Iterator<Instance> it = wares.iterator();
		String result;	
		StringBuffer sb = new StringBuffer();
		while(it.hasNext()) {
			Instance ware = it.next();
			if(ware.id() != null){
				arr[i] = ware.id().longValue();
				if(i == 0) {
					sb.append("?");
				} else {
					sb.append(", ?");
				}
				i++;	
			}
		}
		
		// no saved wares, nothing to delete
		if(i == 0) {
			return;
		}
		
		result = "(" + sb.toString() + ")";

		PreparedStatement ps = null;
        try{
            Connection con = session.connection();
            
            log.info("DELETE from " + tableName + " where ware in" + result);            
            ps = con.prepareStatement("DELETE from " + tableName + " where ware in" + result);
            
            // Ids fill arr from index 0 with no gaps, so null entries occur only at the end.
            // Parameter j therefore matches the j-th placeholder.
            for(int j = 1; j <= arr.length; j++) {
            	if(arr[j-1] != null) {
            		ps.setLong(j, arr[j-1]);
            	}
            }
            ps.executeUpdate();
            
        }catch(Exception e){
        	log.error(e.getMessage(), e);
        	throw new UJSException("Невозможно удалить записи из таблицы " + tableName + " по ware", e);
        }catch(Error e){
        	log.error(e.getMessage(), e);
        	throw e;
        }
        finally{
            try{
                if(ps != null) ps.close();
            }catch(Exception e){
            	log.error(e.getMessage(), e);
                //pass on
            }
        }		
	}
}
