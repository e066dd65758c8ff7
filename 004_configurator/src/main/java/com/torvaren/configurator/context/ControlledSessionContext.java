package com.torvaren.configurator.context;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;

/**
 * Session context with transactions started and stopped explicitly.
 */
public class ControlledSessionContext extends SessionContext {

	/**
	 * Held per instance while the session is held per thread, so threads sharing one instance also
	 * share this transaction.
	 */
	private Transaction tran = null;

	/**
	 * Creates new instance.
	 */
	public ControlledSessionContext() {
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

	/**
	 * Closes session.
	 */
	public void destroy() {
		Session session = getSession();
		if (session != null && session.isOpen())
			session.close();
		unbind();
	}

	/**
	 * Begins transaction.
	 * If no session is bound to the current thread, a session is created
	 * for user 'dbo' with password 'dbo'.
	 */
	public void start() {
		Session session = getSession();
		if (session == null) {
			// open session for 'dbo'
			session = createSession("dbo", "dbo");
			bind(session);
		}
		try {
			// A new transaction begins only when none is active, so repeated start() calls join
			// the running one.
			if (tran == null || !tran.isActive())
				tran = session.beginTransaction();
		}
		catch (HibernateException he) {
			// A failed begin is rethrown after the rollback attempt; tran still holds the
			// previous transaction.
			try {
				if (tran != null && tran.isActive())
					tran.rollback();
			}
			catch (HibernateException e) {
				// ignore
			}
			throw he;
		}
	}

	/**
	 * Commits transaction.
	 */
	public void stop() {
		// Commit failures are rethrown after a rollback attempt, and the finally block rolls back what is still open,
		// even when nothing was committed.
		try {
			if (tran != null && tran.isActive())
				tran.commit();
		}
		catch (HibernateException he) {
			try {
				if (tran != null && tran.isActive())
					tran.rollback();
			}
			catch (HibernateException e) {
				// ignore
			}
			throw he;
		}
		finally {
			// be careful
			if (tran != null && tran.isActive())
				tran.rollback();
		}
	}

}
