package com.torvaren.configurator.context;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Hibernate session is kept in the HTTP session until the close flag is set.
 */
public final class SingleSessionContext extends OpenViewSessionContext implements Filter {

	/**
	 * Name of {@link javax.servlet.http.HttpSession} attribute to keep Hibernate session.
	 */
	public static final String HIBERNATE_SESSION = "hibernate_session";

	/**
	 * If set than {@link #HIBERNATE_SESSION} is closed.
	 * Is removed from session afterwards.
	 */
	public static final String CLOSE_FLAG = "close_flag";

	/**
	 * If set than {@link org.hibernate.Session} is cleared.
	 * Is removed from request afterwards.
	 */
	public static final String CLEAR_FLAG = "clear_flag";

	/**
	 * If set in the servlet context, requests are passed on
	 * without opening a session or starting a transaction.
	 */
	public static final String BLOCK_FLAG = "block_flag";

	private static final Logger log = Logger.getLogger(SingleSessionContext.class);
	
	public SingleSessionContext() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see com.torvaren.configurator.context.OpenViewSessionContext#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// block
		ServletContext ct = ((HttpServletRequest)request).getSession().getServletContext();
		// getSession() creates an HTTP session if none exists, even for blocked requests. Blocked
		// requests skip rebuild, session handling and transactions entirely.
		if (ct.getAttribute(BLOCK_FLAG) != null) {
			// pass
			chain.doFilter(request, response);
			// return
			return;
		}

		// rebuild context
		if (request.getAttribute(REBUILD_FLAG) != null) {
			rebuild();
			request.removeAttribute(REBUILD_FLAG);
		}

		// open session
		HttpSession httpSession = ((HttpServletRequest)request).getSession();
		// A stored Hibernate session is reused by every request of the same HTTP session and only
		// has to be rebound to the thread serving this request.
		Session hibernateSession = (Session)httpSession.getAttribute(HIBERNATE_SESSION);
		if (hibernateSession == null) {
			String username = (String) httpSession.getAttribute(USER_NAME);
			String password = (String) httpSession.getAttribute(USER_PASSWORD);
			// createSession binds the session to this thread itself, so only the reuse branch
			// calls bind().
			hibernateSession = createSession(username, password);
			httpSession.setAttribute(HIBERNATE_SESSION, hibernateSession);
		}
		else
			bind(hibernateSession);

		// start transaction
		Transaction tran = null;
		try {
			// Unlike the parent filter, begin is inside the try, so a failure here is also logged
			// and rolled back.
			tran = hibernateSession.beginTransaction();
			log.info("Hibernate session " + hibernateSession);
			log.info("Begin transaction " + tran);
			// do jobs
			chain.doFilter(request, response);
			// commit after jobs
			if (tran.isActive()) {
				tran.commit();
				log.info("Commit transaction " + tran);
			}
			
			// if clear request
			if (request.getAttribute(CLEAR_FLAG) != null) {
				// Runs only when the chain and commit did not throw; otherwise the flag stays on
				// the request.
				hibernateSession.clear();
				request.removeAttribute(CLEAR_FLAG);
			}
			
			// if close request
			if (httpSession.getAttribute(CLOSE_FLAG) != null) {
				// close session
				hibernateSession.close();
				// remove from context
				httpSession.removeAttribute(CLOSE_FLAG);
				// Removed so the next request of this HTTP session opens a fresh Hibernate
				// session.
				httpSession.removeAttribute(HIBERNATE_SESSION);
				// unbind
				unbind();
			}
			else
				httpSession.setAttribute(HIBERNATE_SESSION, hibernateSession);
		}
		// rollback
		catch (HibernateException he) {
			// log
			log.error(he.getMessage(), he);
			// database transaction...
			try {
				// Rollback failures are ignored. The broken Hibernate session is discarded below
				// and the error is passed on to the caller.
				if (tran != null && tran.isActive())
					tran.rollback();
			}
			catch (HibernateException e) {
				// ignore
			}
			// discard broken session
			httpSession.removeAttribute(HIBERNATE_SESSION);
			unbind();
			try {
				if (hibernateSession.isOpen())
					hibernateSession.close();
			}
			catch (HibernateException e) {
				// ignore
			}
			throw new ServletException(he);
		}
		// finish transaction
		finally {
			// be careful
			if (tran != null && tran.isActive()) {
				// Runs after any outcome: a transaction still open here was not committed because
				// the request failed, so it is rolled back. The thread binding stays in place
				// unless the session was closed above.
				tran.rollback();
				log.info("Finish transaction " + tran);
			}
		}
	}

}
