/*
 * Deletes every payment of the declaration held in the parent form. process first unlinks the
 * payments from each ware's and the declaration's payments collections in memory. It then runs two
 * SQL DELETEs on DTPayments through the JDBC connection of the Hibernate session kept in the HTTP
 * session: one for the wares' rows and one for the declaration's. tableName is set in process
 * before either helper builds its statement.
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

public class Delete implements Activity {
	private String tableName = null;
	private Logger log = Logger.getLogger(getClass());

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		Form parentForm = (Form) ctx.getParent().getSessionObject("_form");
		Instance declaration = parentForm.getInstance();

		Collection<Instance> wares = (Collection<Instance>) Util.get(declaration, "wares");

		this.tableName = "DTPayments";

		if (wares != null) {
			for (Iterator<Instance> it = wares.iterator(); it.hasNext();) {
				Instance ware = it.next();
				removePay(ware);
			}
		}
		removePay(declaration);
		clearPaymentByWare(session, wares);
		clearPaymentByDecl(session, declaration);
	}

	/**
	 * удаление всех платежей.
	 * 
	 * @param parent Instance родитель
	 */
	private void removePay(Instance parent) {
		// Only unlinks payments through the iterator; no instance is deleted here, and the
		// database rows are removed by the SQL deletes that follow.
		Collection<Instance> payments = (Collection<Instance>) Util.get(parent, "payments");
		if (payments != null) {
			for (Iterator<Instance> paymentIterator = payments.iterator(); paymentIterator.hasNext();) {
				paymentIterator.next();
				paymentIterator.remove();
			}
		}
	}

	/**
	 * удлаение платежей по декларации
	 * 
	 * @param session
	 * @param decl Instance декларация, по которой удлаить
	 * @throws UJSException
	 */
	private void clearPaymentByDecl(Session session, Instance decl) throws UJSException {
		PreparedStatement ps = null;
		// Needs a non-null declaration id; the id is bound as a parameter, while the logged text
		// shows it inline.
		Long decl_id = decl.id().longValue();
		try {
			Connection con = session.connection();
			log.info("DELETE from " + this.tableName + " where declaration = " + decl_id);
			ps = con.prepareStatement("DELETE from " + this.tableName + " where declaration = ?");
			ps.setLong(1, decl_id);
			ps.executeUpdate();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new UJSException("Невозможно удалить записи из таблицы " + this.tableName + " с declaration = "
					+ decl_id, e);
		} catch (Error e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			// A failed close is only logged, so it cannot hide the outcome of the delete.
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
	 * удлаение платежей по набору товаров (wares)
	 * 
	 * @param session
	 * @param wares Collection<Instance> коллекция товаров
	 * @throws UJSException
	 */
	private void clearPaymentByWare(Session session, Collection<Instance> wares) throws UJSException {
		// With no wares there is nothing to delete, so no statement is built.
		if (wares == null || wares.size() == 0) {
			return;
		}
		// arr is sized for every ware, but only wares with an id fill it, packed from index 0,
		// with one ? added per filled slot.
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

				i++;
			}
		}

		// If no ware has an id, no SQL is run, because an empty IN list is not valid.
		if (i == 0) {
			return;
		}
		String result = "(" + sb.toString() + ")";
		PreparedStatement ps = null;
		try {
			Connection con = session.connection();
			log.info("DELETE from " + this.tableName + " where ware in" + result);
			ps = con.prepareStatement("DELETE from " + this.tableName + " where ware in" + result);
			// Trailing null slots are skipped, so the parameters match the placeholders. For
			// example, ids 10 and 30 from three wares, the middle one without an id, give arr [10,
			// 30, null], the text (?, ?) and the bindings 1=10 and 2=30.
			for (int j = 1; j <= arr.length; j++) {
				if (arr[j - 1] != null) {
					ps.setLong(j, arr[j - 1]);
				}
			}
			ps.executeUpdate();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new UJSException("Невозможно удалить записи из таблицы " + this.tableName + " по ware", e);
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
