/*
 * Applies the suggested fix of one validation error, chosen by position from the session's error
 * container, and then removes that error. The error name resolves to a field and to a chain of
 * instances whose last element owns that field. The main fix and any paired extra fixes go through
 * the same trimming and empty-number rules before they are set and stored.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.util.ErrorUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.error.ErrorContainer;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ValueAttribute;
import org.configurator.type.PredictableType;

public class QuickFixActivity implements Activity {

	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		Form form = (Form) ctx.getSessionObject("_form");

		ErrorContainer container = (ErrorContainer) ctx
				.getSessionObject("errors");

		List<ControlError> er = container.getErrors();

		String index = param.getParameterValue("index");

		// "index" must be a decimal position inside the error list; otherwise parsing or the list
		// lookup throws.
		ControlError error = er.get(Integer.valueOf(index));

		String field = ErrorUtil.getFieldForInstance(form.getInstance(), error
				.getName());

		List<Instance> sequence = ErrorUtil.getInstanceSequence(form
				.getInstance(), error.getName());

		Instance instance = sequence.get(sequence.size() - 1);

		Attribute attr = instance.getType().getAttribute(field);

		Object obj = error.getFix();
		
		if(attr!=null && obj!=null && attr.getValueClass().equals(String.class))
		{
			// A String fix longer than a positive attribute length is cut to that length, so
			// length 5 turns "ABCDEFG" into "ABCDE". A length of 0 or less leaves the fix as it
			// is.
			int len = ((ValueAttribute)attr).getLength();
			
			if(len>0 && ((String)error.getFix()).length()>len)
			{
				obj = ((String)obj).substring(0, len);
			}
		}
		
		// An empty string aimed at a Double or Integer attribute is set as null instead.
		if ("".equals(obj) && attr != null && (attr.getValueClass().equals(Double.class) || 
							   attr.getValueClass().equals(Integer.class)))
		{
			obj = null;
		}

		Util.set(instance, obj, field);

		// A changed currency alpha3 code also refreshes currency.code from the classifier.
		if (field.equals("currency.alpha3")) {
			setCurrencyDigitCode(ctx, instance);
		}

		instance.store();

		// Extra fixes apply only when both arrays exist and have equal length, and names and fixes
		// are paired by position.
		if (error.getListOfNames() != null && error.getListOfFix() != null
				&& error.getListOfNames().length == error.getListOfFix().length) {

			for (int i = 0; i < error.getListOfNames().length; i++) {

				String fieldName = ErrorUtil.getFieldForInstance(form
						.getInstance(), error.getListOfNames()[i]);

				List<Instance> currSequence = ErrorUtil
						.getInstanceSequence(form.getInstance(), error
								.getListOfNames()[i]);
				Instance currInstance = currSequence
						.get(currSequence.size() - 1);

				Attribute attrName = currInstance.getType().getAttribute(
						fieldName);

				Object currObj = error.getListOfFix()[i];
				
				if(attrName!=null && currObj!=null && attrName.getValueClass().equals(String.class))
				{
					int len = ((ValueAttribute)attrName).getLength();
					
					if(len>0 && ((String)error.getListOfFix()[i]).length()>len)
					{
						currObj = ((String)currObj).substring(0, len);
					}
				}				

				if ("".equals(currObj) && attrName != null && (attrName.getValueClass().equals(Double.class) || 
						attrName.getValueClass().equals(Integer.class)))
				{
					currObj = null;
				}
				
				Util.set(currInstance, currObj, fieldName);
				currInstance.store();
			}
		}

		// The error is removed from the session list and from the context's container, and a fresh
		// container goes back under "errors". The "fix" object records that a fix was applied.
		er.remove(error);
		ctx.getErrorContainer().getErrors().remove(error);
		ctx.putSessionObject("errors", new ErrorContainer(er));
		ctx.putObject("fix", "true");
	}

	/**
	 * Queries CurrencyClassifier by example through the "OnOff" filter, using the current alpha3
	 * code and today's date in both onDate and offDate. The code is copied only when exactly one
	 * record matches; zero or several matches leave currency.code unchanged.
	 */
	protected void setCurrencyDigitCode(Context ctx, Instance currentInstance) {
		Type type = ctx.getTypeFactory().getType("CurrencyClassifier");

		Instance ex = type.newInstance();

		String alpha2 = (String) Util.get(currentInstance, "currency.alpha3");

		Util.set(ex, alpha2, "alpha3");

		Util.set(ex, Util.getCurrentDate(), "onDate");

		Util.set(ex, Util.getCurrentDate(), "offDate");

		Collection<Instance> col = ((PredictableType) type).filterByExample(
				"OnOff", ex).getInstances();

		if (col.size() == 1) {

			String code = (String) Util.get(col.iterator().next(),
					"code");

			Util.set(currentInstance, code, "currency.code");
		}
	}
}
