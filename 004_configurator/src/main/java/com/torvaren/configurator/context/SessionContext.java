package com.torvaren.configurator.context;

import com.torvaren.configurator.AbstractType;
import com.torvaren.configurator.util.TypeHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.Statement;

import org.configurator.Instance;
import org.hibernate.EmptyInterceptor;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;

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
 * ({@link #bind(Session)} and {@link #unbind()});</li> <li>creating
 * valid types model ({@link #rebuild()});</li> <li>providing settings for engine
 * ({@link #getSettings()}).</li>
 * </p>
 */
public abstract class SessionContext implements Serializable {

	/**
	 * Current thread session.
	 */
	public static final ThreadLocal<Session> CONTEXT = new ThreadLocal<Session>();

	/**
	 * Single instance of {@link Configuration} (for buiding {@link #sessionFactory}).
	 */
	private final static Configuration CFG = new Configuration().configure().setInterceptor(new EmptyInterceptor() {
		// Instances are not maps nor classes of their own: their type names the entity.
		@Override
		public String getEntityName(Object object) {
			return object instanceof Instance ? ((Instance) object).getName() : null;
		}
	});

	/**
	 * Statements run on a new database, after its schema is created from the mappings.
	 */
	private final static String SEED = "/import.sql";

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
		if (sessionFactory == null || sessionFactory.isClosed()) {
			sessionFactory = (SessionFactoryImpl) CFG.buildSessionFactory();
			seed();
		}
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
	 * Fills a new database (one without types) with the seed statements.
	 */
	private static void seed() {
		Session session = sessionFactory.openSession();
		try {
			Statement st = session.connection().createStatement();
			try {
				ResultSet types = st.executeQuery("SELECT count(*) FROM Type");
				types.next();
				if (types.getInt(1) == 0) {
					BufferedReader in = new BufferedReader(new InputStreamReader(
						SessionContext.class.getResourceAsStream(SEED), "UTF-8"));
					try {
						for (String line = in.readLine(); line != null; line = in.readLine()) {
							line = line.trim();
							if (line.length() > 0 && !line.startsWith("--")) {
								st.execute(line.endsWith(";") ? line.substring(0, line.length() - 1) : line);
							}
						}
					} finally {
						in.close();
					}
					session.connection().commit();
				}
			} finally {
				st.close();
			}
		} catch (Exception e) {
			throw new HibernateException("Cannot seed the database from " + SEED, e);
		} finally {
			session.close();
		}
	}

	/**
	 * Changes the JDBC batch size of the built factory. Stock Hibernate keeps the setters of its
	 * settings to itself.
	 */
	public static void setJdbcBatchSize(int size) {
		setSetting("setJdbcBatchSize", int.class, size);
	}

	/**
	 * Switches the second level cache of the built factory on or off.
	 */
	public static void setSecondLevelCacheEnabled(boolean enabled) {
		setSetting("setSecondLevelCacheEnabled", boolean.class, enabled);
	}

	private static void setSetting(String setter, Class<?> type, Object value) {
		try {
			Method method = Settings.class.getDeclaredMethod(setter, type);
			method.setAccessible(true);
			method.invoke(getSettings(), value);
		} catch (Exception e) {
			throw new HibernateException("Cannot change the setting " + setter, e);
		}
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
	public static void bind(Session session) {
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
	public static Session getSession() {
		return CONTEXT.get();
	}

	/**
	 * Opens a session on the default connection, with the interceptor that names the entities of
	 * instances. Without auto flush, it flushes only when its transaction commits.
	 */
	protected Session openSession() {
		Session session = sessionFactory.openSession();
		session.setFlushMode(isAutoFlushEnabled() ? FlushMode.AUTO : FlushMode.COMMIT);
		return session;
	}

	/**
	 * Subclasses use the flags when they open sessions; override to change them.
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
