package com.torvaren.ujs.engine;

import com.torvaren.ujs.engine.error.ErrorContainer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.configurator.TypeFactory;

/**
 * One node of the context tree of an HTTP session. The root is made on the first request of the
 * session; a request names its context by "cid" and opens a child of it by "csc" (see
 * {@link Dispatcher#initialize}). Session objects (such as the "_form" being edited) live as long
 * as the context, request objects only for the current request. Ids are unique within the tree.
 */
public class Context {

	private final String id;

	private final Context parent;

	private final HttpSession session;

	/** Child contexts by id, in creation order. */
	private final Map<String, Context> children = new LinkedHashMap<String, Context>();

	private final Map<String, Object> sessionObjects = new HashMap<String, Object>();

	private final Map<String, Object> objects = new HashMap<String, Object>();

	private ErrorContainer errorContainer;

	private String page = "";

	Context(String id, Context parent, HttpSession session) {
		this.id = id;
		this.parent = parent;
		this.session = session;
	}

	public String getId() {
		return id;
	}

	/**
	 * The enclosing context, null for the root.
	 */
	public Context getParent() {
		return parent;
	}

	public HttpSession getSession() {
		return session;
	}

	/**
	 * The "op" of the last request in this context that named one, "" before any.
	 */
	public String getPage() {
		return page;
	}

	public Object getSessionObject(String key) {
		return sessionObjects.get(key);
	}

	public void putSessionObject(String key, Object value) {
		sessionObjects.put(key, value);
	}

	public void removeSessionObject(String key) {
		sessionObjects.remove(key);
	}

	/**
	 * Stores a value for the current request only.
	 */
	public void putObject(String key, Object value) {
		objects.put(key, value);
	}

	/**
	 * The request objects, as the page shows them.
	 */
	public Map<String, Object> getObjects() {
		return objects;
	}

	/**
	 * The session objects, as the page shows them.
	 */
	public Map<String, Object> getSessionObjects() {
		return sessionObjects;
	}

	/**
	 * The session object "_type_factory" of this context or the nearest enclosing one that has
	 * it, otherwise a new factory.
	 */
	public TypeFactory getTypeFactory() {
		for (Context ctx = this; ctx != null; ctx = ctx.parent) {
			TypeFactory fac = (TypeFactory) ctx.getSessionObject(Constants.TYPE_FACTORY);
			if (fac != null) {
				return fac;
			}
		}
		return TypeFactory.newInstance();
	}

	public ErrorContainer getErrorContainer() {
		return errorContainer;
	}

	public void setErrorContainer(ErrorContainer errorContainer) {
		this.errorContainer = errorContainer;
	}

	/**
	 * Starts this context afresh: its child contexts end, and its session objects and errors are
	 * cleared. Called at log-in.
	 */
	public void init() {
		synchronized (getRoot()) {
			children.clear();
		}
		sessionObjects.clear();
		errorContainer = null;
	}

	/**
	 * Prepares the context for a new request: request objects are cleared and a given page kept.
	 */
	void begin(String op) {
		objects.clear();
		if (op != null && op.length() != 0) {
			page = op;
		}
	}

	Context getRoot() {
		Context root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		return root;
	}

	/**
	 * The context with the id in the tree below this one (this one included), or null.
	 */
	Context find(String id) {
		if (this.id.equals(id)) {
			return this;
		}
		for (Context child : children.values()) {
			Context ctx = child.find(id);
			if (ctx != null) {
				return ctx;
			}
		}
		return null;
	}

	/**
	 * Opens a new child. A context with the same id elsewhere in the tree ends first, together
	 * with its own children.
	 */
	Context create(String id) {
		Context old = getRoot().find(id);
		Context owner = this;
		for (Context c = this; c != null; c = c.parent) {
			if (c == old) {
				owner = old.parent;
			}
		}
		if (owner == null) {
			old.init();
			return old;
		}
		if (old != null && old.parent != null) {
			old.parent.children.remove(id);
		}
		Context ctx = new Context(id, owner, session);
		owner.children.put(id, ctx);
		return ctx;
	}
}
