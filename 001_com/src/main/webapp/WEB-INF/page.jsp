<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" trimDirectiveWhitespaces="true"
	import="com.sdicons.json.model.JSONValue, com.torvaren.customs.activity.st.xmlreport.Element,
		com.torvaren.ujs.engine.Constants, com.torvaren.ujs.engine.Context,
		com.torvaren.ujs.engine.error.ControlError, com.torvaren.ujs.engine.tag.CollectionForm,
		com.torvaren.ujs.engine.tag.Filter, com.torvaren.ujs.engine.tag.Form,
		com.torvaren.ujs.engine.tag.Format, java.beans.Introspector, java.beans.PropertyDescriptor,
		java.lang.reflect.InvocationTargetException, java.util.*, org.apache.commons.fileupload.FileItem,
		org.configurator.Attribute, org.configurator.Instance, org.configurator.Type,
		org.configurator.attribute.ComponentAttribute, org.configurator.collection.PageableCollection,
		org.configurator.collection.PageableIterator" %>
<%--
  The page of every command after the log-in that writes no answer of its own (RequestDispatcher)
  and of every command that fails (web.xml): the page's name, the failure, the context's form, its errors and
  the other objects the command left in the context.
--%>
<%!
	/** The text of the value (Format) as HTML. */
	static String h(Object value) {
		return Format.c(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Whether values of the class show as text. */
	static boolean text(Class<?> c) {
		return c.isPrimitive() || CharSequence.class.isAssignableFrom(c) || Number.class.isAssignableFrom(c)
				|| Date.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class || c.isEnum();
	}

	/** The attributes that hold plain values, and those of the components after their name and a dot. */
	static List<String> plain(Attribute[] attributes) {
		List<String> names = new ArrayList<String>();
		for (Attribute a : attributes) {
			if (a instanceof ComponentAttribute && !a.isMultiple()) {
				for (String name : plain(((ComponentAttribute) a).getAttributes())) {
					names.add(a.getName() + "." + name);
				}
			} else if (!a.isInstance() && !a.isComponent() && !a.isMultiple()) {
				names.add(a.getName());
			}
		}
		return names;
	}

	/** The objects of the program's own classes being shown, so that none is shown inside itself. */
	static final ThreadLocal<Set<Object>> OPEN = new ThreadLocal<Set<Object>>() {
		@Override
		protected Set<Object> initialValue() {
			return Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		}
	};

	/** A form as the names and values of its instance's plain attributes. */
	static void form(JspWriter out, Form form) throws Exception {
		Instance in = form.getInstance();
		out.println("<table>");
		out.println("<tr><th>id</th><td>" + h(in == null ? null : in.id()) + "</td></tr>");
		for (String name : plain((in == null ? form.getType() : in.getType()).getAttributes())) {
			out.println("<tr><th>" + h(name) + "</th><td>" + h(form.getStaticText(name)) + "</td></tr>");
		}
		out.println("</table>");
	}

	/** One row a value: an instance as its id and plain values, under the names of its type. */
	static void rows(JspWriter out, Collection<?> rows) throws Exception {
		out.println("<table>");
		Type last = null;
		List<String> names = null;
		for (Object row : rows) {
			if (row instanceof Instance && ((Instance) row).getType() != last) {
				last = ((Instance) row).getType();
				names = plain(last.getAttributes());
				out.print("<tr><th>id</th>");
				for (String name : names) {
					out.print("<th>" + h(name) + "</th>");
				}
				out.println("</tr>");
			}
			out.print("<tr>");
			if (row instanceof Instance) {
				Form f = new Form(last, (Instance) row);
				out.print("<td>" + h(f.getInstance().id()) + "</td>");
				for (String name : names) {
					out.print("<td>" + h(f.getStaticText(name)) + "</td>");
				}
			} else {
				out.print("<td>");
				show(out, row);
				out.print("</td>");
			}
			out.println("</tr>");
		}
		out.println("</table>");
	}

	/** Texts and numbers as values, collections and maps as rows, instances as their attributes. */
	@SuppressWarnings("unchecked")
	static void show(JspWriter out, Object value) throws Exception {
		if (value instanceof CollectionForm) {
			CollectionForm form = (CollectionForm) value;
			Collection<Instance> rows = form.getCollection();
			if (form instanceof Filter) {
				Filter filter = (Filter) form;
				if (rows instanceof PageableCollection) {
					// the rows of the filter's page; its cursor stays where it is
					PageableIterator<Instance> it = ((PageableCollection<Instance>) rows).iterator();
					it.moveToPage(filter.getPage());
					rows = new ArrayList<Instance>();
					while (it.hasNextOnPage()) {
						rows.add(it.nextOnPage());
					}
				}
				out.println("<p>page " + (filter.getPage() + 1) + " of " + filter.getPageCount() + "</p>");
			}
			if (rows != null) {
				rows(out, rows);
			}
		} else if (value instanceof Form) {
			form(out, (Form) value);
		} else if (value instanceof Instance) {
			form(out, new Form(((Instance) value).getType(), (Instance) value));
		} else if (value instanceof Map) {
			out.println("<table>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				out.print("<tr><th>" + h(e.getKey()) + "</th><td>");
				show(out, e.getValue());
				out.println("</td></tr>");
			}
			out.println("</table>");
		} else if (value instanceof Collection) {
			rows(out, (Collection<?>) value);
		} else if (value instanceof FileItem) {
			// an uploaded file as its name
			out.print(h(((FileItem) value).getName()));
		} else if (value instanceof JSONValue) {
			out.print(h(((JSONValue) value).render(false)));
		} else if (value instanceof Element) {
			// a field tree (XML report, group copy) as its own rows
			out.println("<table>" + ((Element) value).showAll(new StringBuilder()) + "</table>");
		} else if (value instanceof Object[]) {
			rows(out, Arrays.asList((Object[]) value));
		} else if (value == null || text(value.getClass())) {
			out.print(h(value));
		} else if (OPEN.get().add(value)) {
			// any other object as its properties that hold texts, numbers, collections, maps or
			// objects of the program's own classes
			try {
				out.println("<table>");
				for (PropertyDescriptor p : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
					Class<?> c = p.getPropertyType();
					if (p.getReadMethod() != null && c != null && (text(c) || Collection.class.isAssignableFrom(c)
							|| Map.class.isAssignableFrom(c) || c.getName().startsWith("com.torvaren."))) {
						out.print("<tr><th>" + h(p.getName()) + "</th><td>");
						try {
							show(out, p.getReadMethod().invoke(value));
						} catch (InvocationTargetException e) {
							// a property that can't be read in the object's present state shows why
							out.print(h(e.getCause()));
						}
						out.println("</td></tr>");
					}
				}
				out.println("</table>");
			} finally {
				OPEN.get().remove(value);
			}
		}
	}
%>
<%
	Context ctx = (Context) request.getAttribute("_current_ctx");
	Object op = ctx == null ? null : ctx.getObjects().get(Constants.OPERATION);
	String name = op != null ? Format.c(op) : ctx != null ? ctx.getPage() : "";
	Throwable error = exception;
	while (error instanceof ServletException && ((ServletException) error).getRootCause() != null) {
		error = ((ServletException) error).getRootCause();
	}
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><%= h(name) %></title></head>
<body>
<h1><%= h(name) %></h1>
<% for (Throwable e = error; e != null; e = e.getCause()) { %>
<p><%= h(e) %></p>
<% } %>
<% if (ctx != null) { %>
<% if (ctx.getSessionObject(Constants.FORM) != null) { %>
<h2>_form</h2>
<div><% show(out, ctx.getSessionObject(Constants.FORM)); %></div>
<% } %>
<% if (ctx.getErrorContainer() != null) { %>
<h2>errors</h2>
<table>
<% for (ControlError e : ctx.getErrorContainer().getErrors()) { %>
<tr><th><%= h(e.getName()) %></th><td><%= h(e.getMessage()) %></td></tr>
<% } %>
</table>
<% } %>
<%
	for (Map<String, Object> objects : Arrays.asList(ctx.getObjects(), ctx.getSessionObjects())) {
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(objects).entrySet()) {
			String key = e.getKey();
			if (key.equals(Constants.OPERATION) || key.equals(Constants.FORM)
					|| key.equals(Constants.TYPE_FACTORY) || key.startsWith("mapClassifier")) {
				continue;
			}
%>
<h2><%= h(key) %></h2>
<div><% show(out, e.getValue()); %></div>
<%
		}
	}
}
%>
</body>
</html>
