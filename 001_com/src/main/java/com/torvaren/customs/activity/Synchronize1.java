/*
 * Answers an XML request with synchronization data for a form field. It picks Control classes from
 * the "classControl" annotation of the current attribute, or else of the named component
 * attribute, and runs each one. The JSONDefinition results collect in the definitions field, and
 * computeJSON merges them. The merged JSON is sent inside CDATA of a <json> element. Any failure
 * is logged and answered with <json>0</json>.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.controls.Control;
import com.torvaren.customs.controls.SynchronizeControl;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;

public class Synchronize1 implements Activity {

	// определяем список всех сервисов
	private List<JSONDefinition> definitions = new ArrayList<JSONDefinition>();
	private Logger log = Logger.getLogger(getClass());

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		try {
			Form form = (Form) ctx.getSessionObject("_form");
			Instance in = form.getInstance();
			Type type = in.getType();
			String name = param.getParameterValue("typeName");
			ComponentAttribute attr = null;
			// The cast assumes typeName names a component attribute; any other kind throws
			// ClassCastException, which the outer catch turns into the "0" answer.
			if (name != null) {
				attr = (ComponentAttribute) type.getAttribute(name);
			}
			String currentName = param.getParameterValue("currentName");
			Attribute at = form.getAttribute(currentName);
			String[] controls = null;
			if (at != null) {
				controls = at.getAnnotation("classControl");
			}
			// Controls on the current attribute take priority; the component attribute is
			// consulted only when the current one has none.
			if (controls != null && controls.length > 0) {
				for (int i = 0; i < controls.length; i++) {
					String className = controls[i];					
					// Each control runs in its own try, so a class that fails to load or run is
					// skipped while the others still contribute.
					try {
						Control c = (Control) Class.forName(className)
								.newInstance();
						log.info("[CONTROL] " + c.getClass().getName());
						definitions.add(c.control(ctx, mapping, request,
								response, param));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (attr != null && attr.isComponent()) {
				String[] con = attr.getAnnotation("classControl");
				if (con == null || con.length == 0) {
					// A component without a classControl annotation falls back to the default
					// SynchronizeControl.
					SynchronizeControl c = new SynchronizeControl();
					log.info("[CONTROL] " + c.getClass().getName());
					definitions.add(c
							.control(ctx, mapping, request, response, param));
				} else {
					for (int i = 0; i < con.length; i++) {
						String className = con[i];
						// No inner try here: one failing class aborts the whole request and the
						// response becomes "0".
						Control c = (Control) Class.forName(className)
								.newInstance();
						log.info("[CONTROL] " + c.getClass().getName());
						definitions.add(c.control(ctx, mapping, request,
								response, param));
					}
				}
			}

			// When no control ran, an empty JSONDefinition is still rendered and sent.
			JSONDefinition def = computeJSON();
			String json = def.toJSONObject().render(false);
			StringBuffer buff = new StringBuffer();
			buff.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			buff.append("<json>");
			buff.append("<![CDATA[" + json + "]]>");
			buff.append("</json>");
			send(response, buff.toString());
		} catch (Throwable e) {
			e.printStackTrace();
			log.error("The synchronization was broken.", e);
			send(response, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><json>0</json>");
		}
	}

	/**
	 * needFilter becomes true if any collected definition needs it; choices, messages and run
	 * lists are concatenated in collection order.
	 */
	@SuppressWarnings("unchecked")
	private JSONDefinition computeJSON() {
		JSONDefinition def = new JSONDefinition();
		for (int i = 0; i < definitions.size(); i++) {
			JSONDefinition tmp = definitions.get(i);
			def.setNeedFilter(def.isNeedFilter() || tmp.isNeedFilter());
			def.getChoices().addAll(tmp.getChoices());
			def.getMessages().addAll(tmp.getMessages());
			def.getRunBefore().addAll(tmp.getRunBefore());
			def.getRunAfter().addAll(tmp.getRunAfter());
		}
		return def;
	}

	/**
	 * Sets the UTF-8 content type, then writes through a UTF-8 writer; closing the writer also
	 * closes the response output stream.
	 */
	protected void send(HttpServletResponse res, String xml) throws IOException {
		res.setContentType("application/xml");
		res.setCharacterEncoding("UTF-8");
		OutputStream out = res.getOutputStream();
		OutputStreamWriter wr = new OutputStreamWriter(out, "UTF-8");
		try {
			wr.write(xml);
			wr.flush();
		} finally {
			if (wr != null)
				wr.close();
		}
	}
}
