/*
 * Converts the payments chosen by the cfCPCiid request parameter to currency code 840 by dividing
 * each sum by the declaration's USD rate. Each payment is loaded by id through the value type of
 * the form instance's payments attribute and then stored.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

public class ConvertToUSD implements Activity {

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
		Instance instance = form.getInstance();
		String[] ids = param.getParameterValues("cfCPCiid");
		if (ids == null) {
			return;
		}

		Instance decl = (Instance) Util.get(instance, "declaration");
		Double usd = (Double) Util.get(decl, "currencyExchangeUSD.currency");

		//Если значение поля "курс USD" не заполнено - не конвертировать
		if (usd == null || usd <= 0 ) {
			return;
		}

		Type type = getType(instance, "payments");
		for (int i = 0; i < ids.length; i++) {
			long id = Long.parseLong(ids[i]);
			Instance payment = type.getInstance(id);
			String curr = (String) Util.get(payment, "PaymentCurrencyCode.code");
			Double summ = (Double) Util.get(payment, "paymentSum");
			// Payments with no sum, or already in 840, are skipped, so running this again does not
			// convert a payment twice.
			if (summ == null || "840".equals(curr)) {
				continue;
			}

			// Divided with 2 as the scale argument; for example, a sum of 1000 at rate 4 gives
			// 250, stored back as a double.
			BigDecimal res = MathUtil.divide(new BigDecimal(summ), new BigDecimal(usd), 2);
			Util.set(payment, res.doubleValue(), "paymentSum");
			Util.set(payment, "840", "PaymentCurrencyCode.code");
			payment.store();
		}
	}

	/**
	 * Returns the value type of the named attribute on the instance's type, which process uses to
	 * look payments up by id.
	 */
	private Type getType(Instance ware, String name) {
		Type wareType = ware.getType();
		Attribute attr = wareType.getAttribute(name);
		return attr.getValueType();

	}
}
