/*
 * Removes 3% payments that have a month count from the declaration in the session form, both from
 * the in-memory objects and from the DTPayments table. process first strips matching entries from
 * each ware's "payments" collection and then from the declaration's own. It then runs two SQL
 * deletes over the JDBC connection of the request's Hibernate session, first by ware ids and then
 * by declaration id. The in-memory check and both SQL filters use the same rule: rate 3, unit "%",
 * and a month count present.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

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

/*
 * Удаляет платежи 3% (с заданным количеством месяцев)
 * */
public class DeleteThreePercentPayments implements Activity {

    private Logger log = Logger.getLogger(this.getClass());
    
    private static final String tableName = "DTPayments";

    public void process(Context ctx,
    		  ActionMapping mapping,
              HttpServletRequest request,
              HttpServletResponse response,
              Parameters param) throws Exception {
    	
    	Session session = (Session)request.getSession().getAttribute("hibernate_session");
    	Form form = (Form)ctx.getParent().getSessionObject("_form");
    	Instance declaration = form.getInstance();
    	// удаляем платежи из товаров
    	Collection<Instance> wares = (Collection)Util.get(declaration, "wares");
    	// With no wares, only declaration-level payments are removed, and clearPaymentByWare
    	// returns at once for the same null.
    	if(wares != null) {
    		for(Iterator<Instance> it = wares.iterator(); it.hasNext();) {
    			Instance ware = it.next();
    			removePay(ware);
    		}
    	}	
    	// удаляем платежи из заявления
    	removePay(declaration);
    	
    	// удаляем записи из таблицы DTPayments в БД
    	clearPaymentByWare(session, wares);
    	// Runs after the ware delete, so if that delete throws, the declaration rows stay in
    	// place.
    	clearPaymentByDecl(session, declaration);
    }

	private void removePay(Instance parent) {
		Collection<Instance> payments = (Collection)Util.get(parent, "payments");
        if(payments != null) {
        	Iterator<Instance> it_pay = payments.iterator();
        	while(it_pay.hasNext()) {
        		Instance pay = it_pay.next();
        		// Double.equals needs a Double of exactly 3.0. A payment with rate 3.0, unit "%"
        		// and numberMonths 6 is removed, while the same payment with an empty numberMonths
        		// stays. Removal goes through the iterator so the loop stays valid.
        		if(new Double("3").equals(Util.get(pay, "rate")) && "%".equals(Util.get(pay, "unit")) && ! Util.isEmptyOrNull(pay, "numberMonths"))
        			it_pay.remove();
        	}
        }
	}
	
	// удаляем записи из таблицы DTPayments с заданным заявлением
	private void clearPaymentByDecl(Session session, Instance decl) throws UJSException {
		PreparedStatement ps = null;
		// A declaration without an id fails here with NullPointerException, before the try, so the
		// error is not wrapped in UJSException.
		Long decl_id = decl.id().longValue();
		try {
			Connection con = session.connection();
			log.info("DELETE from " + tableName + " where declaration = " + decl_id + " with 3% rate");
			ps = con.prepareStatement("DELETE from " + tableName + " where declaration = ? and rate = ? and unit = ? and numberMonths is not null");
			ps.setLong(1, decl_id);
			ps.setInt(2, 3);
			ps.setString(3, "%");
			ps.executeUpdate();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new UJSException("Невозможно удалить записи из таблицы " + tableName + " с declaration = " + decl_id, e);
		} catch (Error e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			// Only the statement is closed; the connection stays with the session. A failure on
			// close is only logged, so it cannot replace the original exception.
			try {
				if (ps != null) ps.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	// удаляем записи из таблицы DTPayments с заданным списком ware
	private void clearPaymentByWare(Session session, Collection<Instance> wares) throws UJSException {
		if(wares == null || wares.size() == 0)
			return;
		// Ids are packed from index 0, so the first i slots are filled and the rest stay null, one
		// for each ware without an id.
		Long[] arr = new Long[wares.size()];
		int i = 0;
		StringBuffer sb = new StringBuffer();
		for(Iterator<Instance> it = wares.iterator(); it.hasNext();) {
			Instance ware = it.next();
			if(ware.id() != null) {
				arr[i] = ware.id().longValue();
				// Adds one placeholder per ware with an id, so three such wares give "(?, ?, ?)".
				if(i == 0)
					sb.append("?");
				else
					sb.append(", ?");
				i++;
			}
		}
		// With no ids, no statement is run, which also avoids an empty "in ()" list.
		if(i == 0)
			return;
		String result = "(" + sb.toString() + ")";

		PreparedStatement ps = null;
		try {
			Connection con = session.connection();
			log.info("DELETE from " + tableName + " where ware in ? with 3% rate");
			ps = con.prepareStatement("DELETE from " + tableName + " where rate = ? and unit = ? and numberMonths is not null and ware in" + result);
			ps.setInt(1, 3);
			ps.setString(2, "%");
			// Parameters 1 and 2 are rate and unit, so arr[0] binds to parameter 3. The null tail
			// of arr is skipped, which matches the i placeholders.
			for (int i2 = 1; i2 <= arr.length; i2++) {
				if (arr[i2 - 1] != null)
					ps.setLong(i2 + 2, arr[i2 - 1]);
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
