package com.torvaren.ujs.engine;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.struts.action.Action;
import org.configurator.Instance;

/**
 * Base of the engine's Struts action. {@link #initialize} finds the context of a request and
 * reads its commands and parameters; {@link #getInstance} creates the activity of a command.
 * <p>
 * Each HTTP session keeps a tree of contexts whose root is the session attribute "_level_ctx".
 * Without "cid" a request runs in the root; "cid" names the context to run in (an unknown id opens
 * a new child of the root); "csc" opens a new child of that context with the given id and runs
 * the request there. A context that already has that id ends first, with its children.
 */
public abstract class Dispatcher extends Action {

	/** Id of the root context. */
	private static final String ROOT = "root";

	private static volatile boolean updating = false;

	private static volatile boolean restarting = false;

	/**
	 * The commands a session runs before its log-in: the log-in, and the installer of an old client.
	 * They answer only what they write themselves.
	 */
	protected static final java.util.List<String> OPEN_COMMANDS = Arrays.asList("loginActivity", "clientUpdate");

	public Dispatcher() {
		super();
	}

	/**
	 * Set while an update or a maintenance job runs.
	 */
	public static boolean isUpdating() {
		return updating;
	}

	public static void setUpdating(boolean updating) {
		Dispatcher.updating = updating;
	}

	/**
	 * Set just before the program restarts.
	 */
	public static boolean isRestarting() {
		return restarting;
	}

	public static void setRestarting(boolean restarting) {
		Dispatcher.restarting = restarting;
	}

	/**
	 * Finds or opens the context of the request (see the class comment), fills info with the
	 * values of "cmd" and the request parameters, and sets the HTTP-session attribute
	 * "global_instance" to the document of the context.
	 */
	protected Context initialize(HttpServletRequest request, EngineInfo info) throws Exception {
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		Parameters param = getParameters(request);
		info.setParameters(param);
		String[] commands = param.getParameterValues(Constants.COMMAND);
		if (commands != null) {
			info.getCommands().addAll(Arrays.asList(commands));
		} else {
			info.getCommands().add(null);
		}

		HttpSession session = request.getSession();
		if (session.getAttribute(Constants.USER) == null && !OPEN_COMMANDS.contains(info.getCommands().get(0))) {
			throw new UJSException("Необходимо войти в программу. Команда=" + info.getCommands().get(0));
		}
		Context root;
		synchronized (session) {
			root = (Context) session.getAttribute(Constants.LEVEL);
			if (root == null) {
				root = new Context(ROOT, null, session);
				session.setAttribute(Constants.LEVEL, root);
			}
		}

		Context ctx;
		synchronized (root) {
			String cid = param.getParameterValue(Constants.CONTEXT_ID);
			ctx = cid == null || cid.length() == 0 ? root : root.find(cid);
			if (ctx == null) {
				ctx = root.create(cid);
			}
			String csc = param.getParameterValue(Constants.CREATE_SUBCONTEXT);
			if (csc != null && csc.length() != 0) {
				ctx = ctx.create(csc);
			}
		}
		ctx.begin(param.getParameterValue(Constants.OPERATION));

		// The document is the instance of the outermost single form ("_form" that is no
		// collection) on the way from the context to the root.
		Instance document = null;
		for (Context c = ctx; c != null; c = c.getParent()) {
			Object form = c.getSessionObject(Constants.FORM);
			if (form instanceof Form && !(form instanceof CollectionForm)
					&& ((Form) form).getInstance() != null) {
				document = ((Form) form).getInstance();
			}
		}
		if (document != null) {
			session.setAttribute(Constants.GLOBAL_INSTANCE, document);
		} else {
			session.removeAttribute(Constants.GLOBAL_INSTANCE);
		}
		return ctx;
	}

	/**
	 * Creates the activity whose class name is the path of a command's forward.
	 */
	protected Activity getInstance(String path) throws Exception {
		return (Activity) Class.forName(path).getConstructor().newInstance();
	}

	/**
	 * The request parameters; in a multipart request also its form fields, and its files as
	 * FileItem values.
	 */
	private Parameters getParameters(HttpServletRequest request) throws Exception {
		Parameters param = new Parameters();
		for (Enumeration<?> e = request.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			String[] values = request.getParameterValues(name);
			param.put(name, values.length == 1 ? values[0] : values);
		}
		if (ServletFileUpload.isMultipartContent(request)) {
			ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
			for (Iterator<?> i = upload.parseRequest(request).iterator(); i.hasNext();) {
				FileItem item = (FileItem) i.next();
				if (!item.isFormField()) {
					param.put(item.getFieldName(), item);
					continue;
				}
				String value = item.getString(request.getCharacterEncoding());
				String[] values = param.getParameterValues(item.getFieldName());
				if (values == null) {
					param.put(item.getFieldName(), value);
				} else {
					String[] all = Arrays.copyOf(values, values.length + 1);
					all[values.length] = value;
					param.put(item.getFieldName(), all);
				}
			}
		}
		return param;
	}
}
