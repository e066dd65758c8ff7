/*
 * Converts the sums of the calculation detail rows in the parent declaration form into the
 * currency chosen on the currency page. It updates the session "_form" from the request, validates
 * the chosen currency, and picks a reference row whose currency gives the old rate for the global
 * date. It then rewrites each targeted row: defineRub turns the old sum into a default-currency
 * amount, and computeByCurrency divides that amount by the new rate. Row ids come from the "GBCol"
 * session attribute set by GetGBCollection; when it is absent, every row is converted. Each failed
 * check stores one Message under "_control_errors_" and routes back to "chooseCurrencyPage".
 */
package com.torvaren.customs.activity.cargo.payments.activity;

import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;

/**
 * p ActivityIII for calculation logic
 */
public class ComputeCurrency implements Activity, PaymentConstants {
	/**
	 * Ids of the rows to convert, read from the session on each process call; null means all rows.
	 * compute reads this field, so process must set it first.
	 */
	public String[] iid;

	@Override
	public void process(Context ctx, ActionMapping map, HttpServletRequest req,
			HttpServletResponse resp, Parameters p) throws Exception {
		List<Message> list = new ArrayList<Message>();
		ctx.removeSessionObject("_control_errors_");
		Date globalDate = Util.getGlobalDate(req);
		Form form = (Form) ctx.getSessionObject("_form");
		form.update(p);
		if (!isCurrTempValid(form.getInstance())) {
			Message m = new Message("Не введена вся информация, необходимая для перерасчета.", 1);
			list.add(m);
			ctx.putObject("op", "chooseCurrencyPage");
			ctx.putSessionObject("_control_errors_", list);
			return;
		}
		Form pf = (Form) ctx.getParent().getSessionObject("_form");
		Collection<Instance> col = (Collection<Instance>) Util.get(pf
				.getInstance(), "calculationDetalis");
		if (col == null || col.size() == 0) {
			Message m = new Message("В Гр. В нет ни одной записи.", 1);
			list.add(m);
			ctx.putObject("op", "chooseCurrencyPage");
			ctx.putSessionObject("_control_errors_", list);
			return;
		}
		List<Instance> ins = new LinkedList<Instance>();
		ins.addAll(col);
		// The attribute is removed right after reading, so a selection applies to a single
		// recalculation.
		iid = (String[])req.getSession().getAttribute("GBCol");
		req.getSession().removeAttribute("GBCol");

		// With no selection the reference row is the first row. With a selection it is the row
		// whose id equals the first selected id, or the last row if none matches, because the loop
		// then runs to the end.
		Instance in_temp = ins.get(0);
		if(iid != null)
		for(int j = 0; j < ins.size(); j++){
			in_temp = ins.get(j);
			if(Util.get(in_temp, "id").toString().equals(iid[0])){
				break;
			}
		}
		
		Instance in = in_temp;
		String code = (String) Util.get(in, "currency.code");
		if (code == null || code.length() != 3) {
			Message m = new Message("В Гр. В для платежа с кодом ["
					+ Format.c(Util.get(in, "payment.code"))
					+ "] не определен код валюты.", 1);
			list.add(m);
			ctx.putObject("op", "chooseCurrencyPage");
			ctx.putSessionObject("_control_errors_", list);
			return;
		}
		// Looks up rate entries for the reference currency by example, with the global date set as
		// both onDate and offDate under the "OnOff" filter.
		Type type = ctx.getTypeFactory().getType("CurrencyExchangeClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, globalDate, "onDate");
		Util.set(ex, globalDate, "offDate");
		col = ((PredictableType) type).filterByExample("OnOff", ex)
				.getInstances();
		// Exactly one rate entry is required, unless the code is the default currency, which needs
		// no rate.
		if (col.size() != 1 && !CurrencyUtil.isDefaultCurrency(code)) {
			Message m = new Message("Для кода валюты ["
					+ Format.c(code) + "] не определен курс валюты.", 1);
			list.add(m);
			ctx.putObject("op", "chooseCurrencyPage");
			ctx.putSessionObject("_control_errors_", list);
			return;

		}

		// A null old rate tells defineRub to take the sums as they are.
		if (CurrencyUtil.isDefaultCurrency(code)) {
			compute(ins, null, form.getInstance());
		} else {
			compute(ins, col.iterator().next(), form.getInstance());
		}
	}

	/**
	 * The code must have three characters and the rate, ratio and scale must all be present before
	 * any row is touched.
	 */
	private boolean isCurrTempValid(Instance in) {
		String code = (String) Util.get(in, "currency.code");
		if (code == null || code.length() != 3)
			return false;

		if (Util.get(in, "currencyExchange.currency") == null)
			return false;

		if (Util.get(in, "currencyRatio") == null)
			return false;

		if (Util.get(in, "scale") == null)
			return false;

		return true;
	}

	/**
	 * Rows with a null sum are skipped and left unchanged. Each converted row gets the new sum and
	 * the chosen currency code and is stored at once. With ids selected, only rows whose id
	 * appears in iid are converted.
	 */
	private void compute(List<Instance> list, Instance exWas, Instance exNew) {
		for (Instance in : list) {
			if(iid == null){
				BigDecimal rub = defineRub(in, exWas);
				if (rub == null)
					continue;

				rub = computeByCurrency(in, exNew, rub);
	
				Util.set(in, new Double(rub.doubleValue()), "sum");
				Util.set(in, Util.get(exNew, "currency.code"), "currency.code");
				in.store();	
			}
			else{
				if(checkIid((Long)Util.get(in, "id"), iid)){
					BigDecimal rub = defineRub(in, exWas);
					if (rub == null)
						continue;
					rub = computeByCurrency(in, exNew, rub);
		
					Util.set(in, new Double(rub.doubleValue()), "sum");
					Util.set(in, Util.get(exNew, "currency.code"), "currency.code");
					in.store();	
				}
			}
		}
	}

	/**
	 * The old rate is read from the "currency" field of exWas and multiplied by the sum. Example:
	 * rate 30 and sum 10 give 300. With no old rate, a sum of 10 is returned as 10.
	 */
	private BigDecimal defineRub(Instance calc, Instance exWas) {
		boolean is974 = exWas == null;
		Double d = (Double) Util.get(calc, "sum");
		if (d == null)
			return null;
		if (is974)
			return new BigDecimal(d.doubleValue());

		Double exD = (Double) Util.get(exWas, "currency");
		return new BigDecimal(exD.doubleValue()).multiply(new BigDecimal(d.doubleValue()));
	}

	/**
	 * Divides by the new rate per unit (currencyExchange.currency / currencyRatio) to scale
	 * digits. With scale 0 and a "currency.code" other than "974", the quotient is taken to 2 digits and
	 * any fraction rounds up: 250 / (30 / 1) = 8.33, which becomes 9.
	 */
	private BigDecimal computeByCurrency(Instance calc, Instance exNew,
			BigDecimal rub) {
		boolean is974 = "974".equals(Util.get(exNew, "currency.code"));
		Double d = (Double) Util.get(exNew, "currencyExchange.currency");
		Integer r = (Integer) Util.get(exNew, "currencyRatio");
		Short s = (Short) Util.get(exNew, "scale");

		if (!is974 && s.shortValue() == 0) {
			BigDecimal res = MathUtil.divideAsIs(new BigDecimal(d.doubleValue()),
					new BigDecimal(r.intValue()));
			BigDecimal tmp = MathUtil.divide(rub, res, 2);
			BigDecimal r1 = new BigDecimal(Math.floor(tmp.doubleValue()));
			BigDecimal r2 = tmp.subtract(r1);
			if (r2.doubleValue() > 0) {
				r1 = r1.add(new BigDecimal(1));
			}
			return r1;
		}

		// For code "974", or for a nonzero scale, the result is the amount divided by the rate per
		// unit to scale digits, with no forced rounding up.
		BigDecimal res = MathUtil.divideAsIs(new BigDecimal(d.doubleValue()),
				new BigDecimal(r.intValue()));
		return MathUtil.divide(rub, res, s.shortValue());
	}
	/**
	 * Each selected id is parsed as a long, so a non-numeric entry throws NumberFormatException.
	 */
	private boolean checkIid(Long id, String[] iid){
		for(int i = 0; i < iid.length; i++){
			if(id.longValue() == Long.parseLong(iid[i]))
				return true;
		}
		return false;
	}
}
