package com.torvaren.configurator.context;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;

/**
 * 'open session in view' pattern implementation.
 * Session is opened for the request and has scope of it.
 */
public class OpenViewSessionContext extends SessionContext implements Filter {

	/**
	 * Attribute name where user name is kept.
	 */
	public static final String USER_NAME = "user_name";

	/**
	 * Attribute name where user password is kept.
	 */
	public static final String USER_PASSWORD = "user_password";

	/**
	 * If set as request attribute, the context is rebuilt before the request is processed.
	 */
	public static final String REBUILD_FLAG = "rebuild_flag";

	/**
	 * Name of the default context.
	 */
	public static final String DEFAULT_CONTEXT = "default";

	/**
	 * Creates new instance.
	 */
	public OpenViewSessionContext() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.torvaren.configurator.context.SessionContext#createSession(java.lang.String, java.lang.String)
	 */
	@Override
	public Session createSession(String username, String password) {
		Session session = openSession();
		bind(session);
		return session;
	}

	/* (non-Javadoc)
	 * @see com.torvaren.configurator.context.SessionContext#createStatelessSession(java.lang.String, java.lang.String)
	 */
	@Override
	public StatelessSession createStatelessSession(String username, String password) {
		return sessionFactory.openStatelessSession();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// rebuild context
		if (request.getAttribute(REBUILD_FLAG) != null) {
			// Must come before the request session is opened, because rebuild closes its own
			// session and unbinds the thread.
			rebuild();
			request.removeAttribute(REBUILD_FLAG);
		}

		// open session
		HttpSession httpSession = ((HttpServletRequest)request).getSession();
		// When both attributes are absent the session opens on the default connection.
		String username = (String) httpSession.getAttribute(USER_NAME);
		String password = (String) httpSession.getAttribute(USER_PASSWORD);
		Session session = createSession(username, password);
		
		// start transaction
		Transaction tran = null;
		// If no session is returned, the chain is not called at all.
		if (session != null) {
			// Begun outside the try, so an exception here bypasses the rollback, close and unbind
			// below.
			tran = session.beginTransaction();
			try {
				// do jobs
				chain.doFilter(request, response);
				// commit after jobs
				if (tran.isActive())
					tran.commit();
			}
			// rollback
			catch (HibernateException he) {
				// database transaction...
				if (tran != null && tran.isActive()) {
					tran.rollback();
				}
				// session
				if (session != null) {
					// Closed here on failure; the finally block closes it after any other outcome.
					session.close();
				}
				// Rethrown after cleanup so the container sees the failure.
				throw he;
			}
			// unbind
			finally {
				// be careful
				try {
					if (session.isOpen()) {
						if (tran.isActive()) {
							tran.rollback();
						}
						session.close();
					}
				} finally {
					unbind();
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		// do nothing
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		// Closes only the session bound to the thread that calls destroy.
		Session session = getSession();
		if (session != null && session.isOpen())
			session.close();
		unbind();
	}
	
}
