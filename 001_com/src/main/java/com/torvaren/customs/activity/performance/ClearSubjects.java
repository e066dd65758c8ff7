/*
 * Deletes BelarusSubject rows older than a fixed cutoff, then compresses the table through a
 * database system procedure. It works through the raw JDBC connection of a new Hibernate session.
 * While it runs, a block_flag attribute is set on the servlet context and Dispatcher is marked as
 * updating. The finally block clears both whatever the outcome.
 */
package com.torvaren.customs.activity.performance;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.Dispatcher;
import com.torvaren.ujs.engine.UJSException;

import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Удаляет устаревшие записи BelarusSubject и сжимает таблицу
 */
public class ClearSubjects implements Activity {
	/**
	 * Set in process before clear runs, because clear uses it both to raise and to remove
	 * block_flag.
	 */
	private ServletContext srvCtx = null;
	private Logger log = Logger.getLogger(this.getClass()); 

	public ClearSubjects() {
	}

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		srvCtx = request.getSession().getServletContext();
		clear();
	    
	}

	private void clear() throws UJSException {
		
		// Raised before anything can fail, so the removeAttribute in finally always has a matching
		// set.
		srvCtx.setAttribute("block_flag", "true");
	    SingleSessionContext ctx = new SingleSessionContext();
		Session session = null;
		Transaction tran = null;
		Statement st = null;
		try {
			session = ctx.createSession(null, null);
			// Sets up the session context for bulk work: JDBC batches of 100 and the second-level
			// cache turned off.
			SessionContext.setJdbcBatchSize(100); 
			SessionContext.setSecondLevelCacheEnabled(false);
			tran = session.beginTransaction();
			Dispatcher.setUpdating(true);			
			Connection con = session.connection();
			st = con.createStatement();
			log.info("delete from BelarusSubject where updated<'2007-03-22 00:00:00'");
			st.execute("delete from BelarusSubject where updated<'2007-03-22 00:00:00'");
			// Runs after the delete so the space freed by the removed rows can be reclaimed.
			st.execute("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('DBO', 'BELARUSSUBJECT', 1)");
			log.info("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('DBO', 'BELARUSSUBJECT', 1)");
			if (tran.isActive()) {
				tran.commit();
			}
		} catch (Exception e) {
			// Exceptions roll back the open transaction and are rethrown wrapped in UJSException
			// with a user-facing message. Errors, in the next handler, roll back and are rethrown
			// unchanged.
			log.error(e.getMessage(), e);
			if (tran != null && tran.isActive())
				tran.rollback();
			throw new UJSException("Невозможно очистить базу данных.", e);
		} catch (Error e) {
			log.error(e.getMessage(), e);
			if (tran != null && tran.isActive())
				tran.rollback();
			throw e;
		} finally {
			// Errors from closing the statement are swallowed so the session, context, updating
			// mark and block_flag are still released.
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
			}
			if (session != null)
				session.close();
			ctx.destroy();
			Dispatcher.setUpdating(false);
		    srvCtx.removeAttribute("block_flag");
		}
	}
	
}
