package com.torvaren.configurator.context;

import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.util.TypeHelper;

import java.io.Serializable;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Settings;
import org.hibernate.impl.SessionFactoryImpl;

/**
 * {@link SessionFactory} utility.
 * <p>
 * Common operations for {@link SessionFactory}: <li>
 * {@link SessionFactory} containing;</li> <li>creating new sessions
 * ({@link #createSession(String, String)});</li> <li>managing sessions for current thread
 * ({@link #bind(StatelessSession)} and {@link #unbind()});</li> <li>creating
 * valid types model ({@link #rebuild()});</li> <li>providing settings for engine
 * ({@link #getSettings()});</li> <li>support typing engine to caching identity
 * generation ({@link #setIdentityGeneration(boolean)}).</li>
 * </p>
 */
public abstract class SessionContext implements Serializable {

	/**
	 * Current thread session.
	 */
	public static final ThreadLocal<StatelessSession> CONTEXT = new ThreadLocal<StatelessSession>();

	/**
	 * Single instance of {@link Configuration} (for buiding {@link #sessionFactory}).
	 */
	private final static Configuration CFG = new Configuration().configure();

	/**
	 * {@link SessionFactory} for current configuration.
	 */
	protected static SessionFactoryImpl sessionFactory = null;

	/**
	 * Constructs {@link SessionFactory} and the type model (if not instantiated before).
	 */
	public SessionContext() {
		super();
		// The factory is static, so only the first instance in the JVM triggers rebuild. Rebuild
		// calls the abstract createSession before the subclass constructor body runs; the
		// implementations shown use only the static factory.
		if (sessionFactory == null)
			rebuild();
	}

	/**
	 * Rebuilds the type model:
	 * <ul>
	 * <li>clears the registered types;</li>
	 * <li>closes the session factory if it is open;</li>
	 * <li>creates session factory (if not created before);</li>
	 * <li>opens a default session and builds the types.</li>
	 * </ul>
	 */
	public synchronized void rebuild() {
		// Cleared first so TypeHelper.build() starts from an empty type registry.
		AbstractType.TYPES.clear();
		if (sessionFactory != null && !sessionFactory.isClosed())
			sessionFactory.close();
		if (sessionFactory == null)
			sessionFactory = (SessionFactoryImpl) CFG.buildSessionFactory();
		// Opens on the default connection and binds it to this thread for the duration of the
		// build.
		Session session = createSession(null, null);
		try {
			TypeHelper.build();
		}
		finally {
			// Runs even if the build throws. The thread is left with no session, including any
			// session the caller bound before calling rebuild.
			session.close();
			unbind();
		}
	}

	/**
	 * Delegates to {@link SessionFactoryImpl#setIdentityGeneration(boolean)}.
	 * @param toAutoIncrement
	 */
	public static void setIdentityGeneration(boolean toAutoIncrement) {
		// Throws NullPointerException if no instance has built the factory yet; the same holds for
		// getSettings().
		sessionFactory.setIdentityGeneration(toAutoIncrement);
	}
	
	/**
	 * Returns {@link Settings} for session factory.
	 * @see SessionFactoryImpl#getSettings()
	 */
	public static Settings getSettings() {
		return sessionFactory.getSettings();
	}

	/**
	 * Gets session factory.
	 */
	public static SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	/**
	 * Binds session to current thread.
	 */
	public static void bind(StatelessSession session) {
		// Each thread sees only the session it bound itself.
		CONTEXT.set(session);
	}

	/**
	 * Unbinds session from current thread.
	 */
	public static void unbind() {
		// Sets null rather than removing the entry, so getSession() returns null afterwards.
		CONTEXT.set(null);
	}

	/**
	 * Gets current session.
	 */
	public static StatelessSession getSession() {
		return CONTEXT.get();
	}

	/**
	 * Subclasses pass both flags to openSession; override to change them.
	 */
	protected boolean isAutoFlushEnabled() {
		return false;
	}

	protected boolean isAutoCloseEnabled() {
		return false;
	}

	/**
	 * Opens a session for the given user and binds it to the current thread.
	 * @param username user name, or <code>null</code> for the default connection
	 * @param password user password
	 */
	public abstract Session createSession(String username, String password);

	/**
	 * Opens a stateless session and binds it to the current thread.
	 * @param username user name
	 * @param password user password
	 */
	public abstract StatelessSession createStatelessSession(String username, String password);

}
