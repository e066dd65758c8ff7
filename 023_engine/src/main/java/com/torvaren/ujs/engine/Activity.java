package com.torvaren.ujs.engine;

import com.torvaren.customs.util.Parameters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

/**
 * One command of the engine. The dispatcher creates the activity named by the command's Struts
 * forward with its no-arg constructor and calls process in the request's context.
 */
public interface Activity {

	void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception;
}
