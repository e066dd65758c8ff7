/*
 * Answers an HTTP request with a one-field JSON object saying whether
 * CommonBorderCustomsClassifier has any instance matching the PTO request header. process builds
 * an example instance from the header, the current time and the fixed country code 112. It filters
 * the type with OnOffNoDepartmental and writes result 1 when at least one instance comes back, 0
 * otherwise.
 */
package com.torvaren.customs.request.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;

import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

public class CheckDepartmentalCustoms implements Activity {
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void process(Context ctx,
			ActionMapping mapping,
			HttpServletRequest request,
			HttpServletResponse response,
			Parameters param) throws Exception {

		TypeFactory fac = ctx.getTypeFactory();

		ctx.init();

		ctx.putSessionObject("_type_factory", fac);

		// If the header is absent, getHeader returns null and the example is filtered with a null
		// code.
		String PTO = request.getHeader("PTO");

		Type type = fac.getType("CommonBorderCustomsClassifier");

		Instance ex = type.newInstance();

		Util.set(ex, PTO, "code");
		Util.set(ex, new Date(), "onDate");
		Util.set(ex, new Date(), "offDate");
		Util.set(ex, "112", "countryCodeDig");

		JSONObject json = new JSONObject();

		// The cast requires the factory's type to be a PredictableType; otherwise a
		// ClassCastException ends the request before any output is written.
		Collection<Instance> col = ((PredictableType)type).filterByExample("OnOffNoDepartmental", ex).getInstances();

		Iterator<Instance> it = col.iterator();

		if(it.hasNext()) {
			json.getValue().put("result", new JSONString("1"));//acted
		}
		else {
			json.getValue().put("result", new JSONString("0"));//no acted
		}

		response.setCharacterEncoding("UTF-8");

		OutputStreamWriter wr = new OutputStreamWriter(response.getOutputStream(), "UTF-8");

		try {
			wr.write(json.render(false));
			wr.flush();
		}
		finally{
			if(wr != null) {
				wr.close();
			}
		}
	}
}
