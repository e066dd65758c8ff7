/*
 * Checks whether the payment commissions the user ticked cover the amount due on the calculation
 * open in the parent form, and stores the verdict as a JSON object under "checkResult" in the
 * session. For payment code "3050", process hands the work to process3050, which converts
 * foreign-currency residues through a per-date rate cache filled by fillCurrencysMap. process3050
 * then compares the total with the due amount from CheckBActivityControl, less what the
 * declaration's other calculation details have already paid (getActuallyPaid). process3050 must
 * store the parent context in ctx before either helper runs.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.activity.control.CheckBActivityControl;
import com.torvaren.customs.common.payments.Difference;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;
import com.sdicons.json.model.JSONBoolean;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.Session;

public class ComissionWriteOffCheck implements Activity {

	/**
	 * Parent context used for rate lookups; it is assigned only in process3050, and both rate
	 * helpers depend on that assignment.
	 */
	private Context ctx ;
	
	/**
	 * Мапа валют с расшифровкой на дату: дата, <код-валюта,значение-валюты>
	 */
	private Map<Date, HashMap<String, BigDecimal>> currencysMap = new HashMap<Date, HashMap<String, BigDecimal>>();
	
	@Override
	public void process(Context ctx,
			ActionMapping mapping,
			HttpServletRequest request,
			HttpServletResponse response,
			Parameters param) 
		throws Exception {
		
		Session session = (Session)request.getSession().getAttribute("hibernate_session");
		
		Context parentCtx = ctx.getParent();
		Form form = (Form) parentCtx.getSessionObject("_form");
		Instance calc = form.getInstance();
		String paymentCode = (String) Util.get(calc,"payment.code");
		// Code 3050 takes the currency-aware check, which also writes a "status" key; the general
		// path below writes none.
		if ("3050".equals(paymentCode)) {
			process3050(ctx, request, param);
			return ;
		}
		// General path: the check passes when the residues of all ticked commissions add up to at
		// least the calculation sum, e.g. residues 40 and 70 against a sum of 100 give selected
		// 110 and result true. With no iid parameter, result stays false and selected stays 0.
		Boolean result = false;
		BigDecimal amount = Util.getBigDecimal(calc, "sum");
		BigDecimal selected = BigDecimal.ZERO ;
		
		String[] iid = param.getParameterValues("iid");
		if(iid != null) {
			Type comissionType = ctx.getTypeFactory().getType("PaymentComission");
			for(int i = 0 ; i < iid.length ; i++) {
				Instance next = comissionType.getInstance(Long.parseLong(iid[i]));
				// Reloads the commission from the database so its residue reflects the stored
				// state rather than a cached copy.
				session.refresh(next);
				selected = selected.add(Util.getBigDecimal(next,"residue"));
			}
			result = selected.compareTo(amount) >= 0 ;
		}
		JSONObject obj = new JSONObject();
		obj.getValue().put("result", new JSONBoolean(result));
		obj.getValue().put("amount", new JSONString(Format.cc(amount.doubleValue())));
		obj.getValue().put("selected", new JSONString(Format.cc(selected.doubleValue())));
		ctx.putSessionObject("checkResult", obj);
	}

	/**
	 * Sums, in the 933 currency, what the declaration's calculation details other than this
	 * calculation have paid. Sums in 933 are added as they are, and other currencies are
	 * multiplied by their rate and divided by the currency scale. A detail with no currency code,
	 * or a foreign detail lacking a date or sum, adds nothing. Returns null as soon as a rate is
	 * missing, which process3050 reports as status 1.
	 */
	private BigDecimal getActuallyPaid(Instance decl, Instance calc) {
		Collection<Instance> calculationDetalis = Util.getCollection(decl, "calculationDetalis");
		BigDecimal actuallyPaid = BigDecimal.valueOf(0);
		for (Instance calculationDetail : calculationDetalis) {
			if (Objects.equals(calc.id(), calculationDetail.id())) {
				continue;
			}
			Date docDate = (Date) Util.get(calculationDetail, "docDate");
			Double sum = (Double) Util.get(calculationDetail, "sum");
			String currencyCode = (String) Util.get(calculationDetail, "currency.code");
			if (currencyCode != null && !"".equals(currencyCode) && !"933".equals(currencyCode) 
					&& docDate != null && sum != null) {
				BigDecimal currencyValue = null;
				// Uses a rate cached by fillCurrencysMap if one exists; otherwise it asks Util and
				// does not store the answer.
				if (currencysMap.get(docDate) != null && currencysMap.get(docDate).get(currencyCode) != null) {
					currencyValue = currencysMap.get(docDate).get(currencyCode);
				} else {
					currencyValue = Util.getCurrencyValueByDate(
							ctx, 
							currencyCode, 
							docDate
					);
				}
				if (currencyValue == null) {
					return null;
				}
				// Example: a sum of 200 at rate 3.1 and scale 1 gives 620, and at scale 100 and
				// rate 4.5 it gives 9.
				sum = currencyValue.multiply(new BigDecimal(sum)).divide(new BigDecimal(Util.getCurrencyScaleByDate(ctx, currencyCode, docDate)), 20, BigDecimal.ROUND_HALF_UP).doubleValue();
				actuallyPaid = actuallyPaid.add(new BigDecimal(sum));
			}
			if ("933".equals(currencyCode) && sum != null) {
				actuallyPaid = actuallyPaid.add(new BigDecimal(sum));
			}
		}
		return actuallyPaid;
	}



	/**
	 * Fetches the rate for the commission's currency and document date and stores it under that
	 * date and code, unless an entry already exists. Returns false, which process3050 turns into
	 * status 1, when suma is null or when a non-933 currency has no rate.
	 */
	private boolean fillCurrencysMap(Instance paymentComission) {
		Date docDate = (Date) Util.get(paymentComission, "docDate");
		String currencyCode = (String) Util.get(paymentComission, "currency.code");
		Double suma = (Double) Util.get(paymentComission, "suma");
		BigDecimal currencyValue = null;
		currencyValue = Util.getCurrencyValueByDate(ctx, currencyCode, docDate);
		if (suma != null && (currencyValue != null || "933".equals(currencyCode))) {
			
			HashMap<String, BigDecimal> currencyValueByCodeMap = null;
			if (currencysMap.containsKey(docDate)) {	//Ищем дату в мапе валют
				currencyValueByCodeMap = currencysMap.get(docDate);
				if (!currencyValueByCodeMap.containsKey(currencyCode)) {
					currencyValueByCodeMap.put(currencyCode, currencyValue);
				}
			} else {
				currencyValueByCodeMap = new HashMap<String, BigDecimal>();
				currencyValueByCodeMap.put(currencyCode, currencyValue);
				currencysMap.put(docDate, currencyValueByCodeMap);
			}
			return true;
		}
		return false;
	}
	

	/**
	 * Особая проверка для 3050, завязана на проверку CheckBActivityControl 
	 */
	private void process3050(Context ctx,
			HttpServletRequest request,
			Parameters param) 
		throws Exception {
		
		Session session = (Session)request.getSession().getAttribute("hibernate_session");
		
		Context parentCtx = ctx.getParent();
		// Must be set before fillCurrencysMap and getActuallyPaid run, because both read rates
		// through this field.
		this.ctx = parentCtx;
		Form form = (Form) parentCtx.getSessionObject("_form");
		Instance calc = form.getInstance();
		Instance decl = (Instance) Util.get(calc, "declaration");
		Boolean result = false;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal selected = BigDecimal.ZERO ;
		
		String[] iid = param.getParameterValues("iid");
		if (iid != null) {
			Type comissionType = ctx.getTypeFactory().getType("PaymentComission");
			for (int i = 0 ; i < iid.length ; i++) {
				Instance next = comissionType.getInstance(Long.parseLong(iid[i]));
				session.refresh(next);
				
				//Заполняем мапу курсов валют на дату документа
				boolean flag = fillCurrencysMap(next);
				if(!flag){
					JSONObject obj = new JSONObject();
					obj.getValue().put("status", new JSONString("1"));
					ctx.putSessionObject("checkResult", obj);
					return ;
				}
				
				String currencyCode = (String) Util.get(next, "currency.code");
				Date docDate = (Date) Util.get(next, "docDate");
				BigDecimal residue = Util.getBigDecimal(next,"residue");
				// A non-933 residue is multiplied by the cached rate, divided by the scale and
				// rounded to 2 places, e.g. a residue of 50 at rate 2.5 and scale 1 gives 125.00.
				if (!"933".equals(currencyCode)) {
					BigDecimal currencyValue = currencysMap.get(docDate).get(currencyCode);
					residue = residue.multiply(currencyValue).divide(new BigDecimal(Util.getCurrencyScaleByDate(this.ctx, currencyCode, docDate)), 2, BigDecimal.ROUND_HALF_UP);
				}
				selected = selected.add(residue);
			}
			List<Difference> list = CheckBActivityControl.compute(parentCtx);
			BigDecimal mustPaid = new BigDecimal(list.get(0).getMustPaid()).setScale(2, BigDecimal.ROUND_HALF_UP);
			// With a single calculation detail, the full due amount must be covered; otherwise
			// earlier payments are deducted, e.g. 1000.00 due less 300 paid leaves 700.00.
			if (Util.getCollectionSize(decl, "calculationDetalis") == 1) {
				amount = mustPaid;
			} else {
				BigDecimal actuallyPaid = getActuallyPaid(decl,calc);
				if (actuallyPaid == null) {
					JSONObject obj = new JSONObject();
					obj.getValue().put("status", new JSONString("1"));
					ctx.putSessionObject("checkResult", obj);
					return ;
				}
				amount = mustPaid.subtract(actuallyPaid).setScale(2, BigDecimal.ROUND_HALF_UP);
			}
			result = selected.compareTo(amount) >= 0 ;
		}
		JSONObject obj = new JSONObject();
		obj.getValue().put("result", new JSONBoolean(result));
		// Status 0 marks a completed check; both early exits above store only status 1, without
		// result or amounts.
		obj.getValue().put("status", new JSONString("0"));
		obj.getValue().put("amount", new JSONString(Format.cc(amount.doubleValue())));
		obj.getValue().put("selected", new JSONString(Format.cc(selected.doubleValue())));
		ctx.putSessionObject("checkResult", obj);

	}
}
