/*
 * Moves the current form's instance a signed number of steps through a collection held by the
 * parent context's form instance. "typeName" names that collection, "index" gives the offset, and
 * "itemIndex" names an attribute that is read only for logging. The current instance's position is
 * found by matching ids, and the form is then switched to the element at that position plus the
 * offset.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class NextByCollection implements Activity {
	
	private static Logger log = Logger.getLogger(Load.class);

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		
		final String typeName = param.getParameterValue("typeName");
		
		final String itemIndex = param.getParameterValue("itemIndex");

		final String index = param.getParameterValue("index");

		// A missing or non-numeric index leaves idx at 0, and the check below rejects that just
		// like an explicit zero.
		int idx = 0;
		try {
			idx = Integer.parseInt(index);
		} catch (NumberFormatException e) {
		}

		if (idx == 0)
			throw new UJSException("Index==0. Невозможно перейти");

		Form form = (Form) ctx.getSessionObject("_form");
		Instance ins = form.getInstance();

		short wi = (Short) Util.get(ins, itemIndex);

		log.info("Index=" + index);
		log.info("Current Instance id=" + ins.id() + ". Type=" + ins.getType()
				+ ". itemIndex=" + wi);

		Form f = (Form) ctx.getParent().getSessionObject("_form");
		Collection<Instance> col = (Collection<Instance>) Util
				.get(f.getInstance(), typeName);

		// If no element has the current id, currentIndex ends equal to the collection size.
		int currentIndex = 0;

		for (Instance in : col) {

			if (in.id().equals(ins.id()))
				break;

			currentIndex++;
		}

		int i = 0;
		
		for (Instance in : col) {

			// For example, current position 2 with idx -1 selects position 1. A target below 0 or
			// past the end matches nothing, and the form keeps its instance.
			if (currentIndex + idx == i) {
				form.setInstance(in);

				log.info("Next Instance id=" + in.id() + ". Type="
						+ in.getType() + ". itemIndex="
						+ Util.get(in, itemIndex));
				
				break;
			}
			i++;
		}
	}
}
