package com.torvaren.customs.controls;

import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

/**
 * A field control run by Synchronize1 when a form field changes. Implementations are named in the
 * "classControl" annotation of the attribute and created by class name, so they need a public
 * no-argument constructor.
 */
public interface Control {

	/**
	 * Returns the values to put into the form, the messages for the user and the scripts the
	 * client runs before and after applying them.
	 */
	JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception;
}
