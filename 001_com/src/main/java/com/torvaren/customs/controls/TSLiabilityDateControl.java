/*
 * Handles a form control that runs when a goods item's liability date or nomenclature code
 * changes. It returns a JSONDefinition with client scripts and choices. When both values are
 * present, control builds a TariffControl to get the unit data and keeps it in the unitObj field.
 * setTabs then fills an ordered tab list and saves it in the session under "_nomenclature_", where
 * defineScript reads it back. Statistical cost and the US dollar rate are read from the
 * CurrencyExchangeClassifier type by date and written into the ware instance.
 */
package com.torvaren.customs.controls;

import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.controls.json.JSONDefinition;
import com.torvaren.customs.tariff.control.TariffControl;
import com.torvaren.customs.tariff.control.UnitsObject;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

/**
 * Keeps per-request unit data in a field, so control must call defineTariffControl before any step
 * that reads unitObj.
 */
public class TSLiabilityDateControl implements Control {

	/**
	 * Set by defineTariffControl; control reads its excise unit list to decide the exciseCount
	 * choice.
	 */
	protected UnitsObject unitObj;
		
	
	/**
	 * Инициализация объекта для работы с справочниками единиц измерения.
	 * @param current - контекст текущей формы
	 * @param request - HTTP-запрос
	 * @throws UJSException - исключение при взаимодействии с хранилищем
	 */
	protected void defineTariffControl(Context current, HttpServletRequest request) throws UJSException {
		Form pf = (Form) current.getParent().getSessionObject("_form");
		Form form = (Form) current.getSessionObject("_form");
		Instance ware = form.getInstance();
		Date globalDate = (Date) Util.get(ware, "liabilityDate");
		
		List<String> codes = new ArrayList<String>();
		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		String nomCode = (String) Util.get(ware, "nomenclature.code");
        // The import/export flag comes from the parent context's form, not the ware's own form, so
        // a parent form must exist in the session.
        TariffControl con = new TariffControl(session, current.getTypeFactory(), nomCode, globalDate, DefineDirection.isImport(pf.getType(),pf.getInstance()));
        // An empty code list is passed to init, so only the nomenclature code, date and direction
        // drive the unit lookup.
        con.init(codes);
        unitObj = con.getUnitObject();

	}

	/**
	 * Правила заполнения табуляций.
	 */
	public JSONDefinition control(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		JSONDefinition definition = new JSONDefinition();
		Form form = (Form) ctx.getSessionObject("_form");
		// The request parameters are applied to the form before any field is read, so all later
		// reads see the values just entered.
		form.update(param);
		Instance ware = form.getInstance();
		
		// Without both a liability date and a nomenclature code no tariff lookup is done, but
		// STExWare and STImWare still get their statistical cost recalculated.
		if (Util.isEmptyOrNull(ware, "liabilityDate") || Util.isEmptyOrNull(ware, "nomenclature.code")) {
			if (ware.getType().toString().equals("STExWare") || ware.getType().toString().equals("STImWare")) {
				calculateAndSetStatisticalCost(ctx, ware);
				definition.addRunAfter("getTop().work.workInside.location.reload(true)");
			}
			return definition;
		}
		
		String nomCode = (String) Util.get(ware, "nomenclature.code");
		defineTariffControl(ctx, request);
		setTabs(ctx, unitObj, ware, nomCode);
		
		Choice ch = new Choice();
		// With no excise units, the exciseCount choice gets the literal text and an empty string;
		// otherwise it gets empty text and the ware's current exciseCount.
		if (unitObj.getExciseUnit().size() == 0) {
			ch.add("exciseCount", "Количество акцизных марок (№9)", "", 0);
		}else{
			ch.add("exciseCount", "", Util.get(ware, "exciseCount"), 0);
		}
		definition.addChoice(ch);
		
		if (ware.getType().toString().equals("STExWare") || ware.getType().toString().equals("STImWare")) {
			calculateAndSetStatisticalCost(ctx, ware);
			definition.addRunAfter("getTop().work.workInside.location.reload(true)");
		}

		defineScript(ctx, definition);
		return definition;
	}
	
	/**
	 * Пересчёт статистической стоимости товара в доллары США по курсам на дату liabilityDate.
	 * @param ctx - контекст
	 * @param ware - товар
	 */
	private static void calculateAndSetStatisticalCost(Context ctx, Instance ware) {
		Date date = (Date) Util.get(ware, "liabilityDate");
		Double inputInvoiceCost = (Double) Util.get(ware, "invoiceCost");
		// The dollar rate is read before the null checks, so getCurrency runs even when the date
		// is null.
		Double inputUsdCurrency = getCurrency(ctx.getTypeFactory(), date, "840");			
		if ((date == null) || (inputInvoiceCost == null) || (inputUsdCurrency == null) || (inputUsdCurrency == 0)) {
			return;
		} 
		// The dollar rate is written before the invoice currency is checked but is not stored
		// here. A missing currency code leaves the rate set and statisticalCost unchanged.
		Util.set(ware, inputUsdCurrency, "currencyExchangeUSD");

		String inputInvoiceCode = (String) Util.get(ware, "currencyCode.code");
		if (inputInvoiceCode == null) {
			return;
		}
		Double inputInvoiceCurrency = getCurrency(ctx.getTypeFactory(), date, inputInvoiceCode);
		
		BigDecimal invoiceCost = new BigDecimal(inputInvoiceCost);
		BigDecimal wareCurrency = new BigDecimal(inputInvoiceCurrency);
		BigDecimal usdCurrency = new BigDecimal(inputUsdCurrency);
		
		BigDecimal tempInvoiceCost = new BigDecimal(0);
		BigDecimal result = new BigDecimal(0);
		// Invoice amounts in currency "933" are used as they are, because getCurrency gives that
		// code a rate of 1. Other currencies are first converted at their per-unit rate.
		if (!inputInvoiceCode.equals("933")) {
			tempInvoiceCost = invoiceCost.multiply(wareCurrency);
		}else{
			tempInvoiceCost = invoiceCost; 
		}
		tempInvoiceCost = tempInvoiceCost.setScale(6,BigDecimal.ROUND_HALF_UP);
		usdCurrency = usdCurrency.setScale(6, BigDecimal.ROUND_HALF_UP);
		// Example: invoice 100 at rate 2.5 gives 250.000000. Dividing by a dollar rate of 3.200000
		// gives 78.12500000, which rounds half-up to 78.13.
		result = tempInvoiceCost.divide(usdCurrency,8, RoundingMode.CEILING); 
		result=result.setScale(2, BigDecimal.ROUND_HALF_UP);
		// A zero result leaves statisticalCost untouched and skips the store call.
		if (result == null || result.doubleValue()==0) {
			return;
		}else{
			Util.set(ware, result.doubleValue(), "statisticalCost");
			ware.store();
		}
	}
	
	/**
	 * Определение нового порядка заполнения табов.
	 * @param ctx - контекст
	 * @param definition - результирующий набор объектов
	 */
	private void defineScript(Context ctx, JSONDefinition definition) {
		List<String> list = (List<String>) ctx.getSessionObject("_nomenclature_");
        if (list == null) {
            return;
        }
        StringBuffer buff = new StringBuffer();
        // Index 0 holds the nomenclature code added by setTabs, so only positions from 1 onward
        // become tabIndexz entries before setTabIndexez is called.
        for (int i = 1; i < list.size(); i++) {
            buff.append("getTop().work.workInside.tabIndexz[").append(i).append("]='").append(list.get(i)).append("';");
        }
        buff.append("getTop().work.workInside.setTabIndexez();");
        definition.addRunBefore(buff.toString());
	}
	
	/**
	 * Builds the list in a fixed layout. Index 0 is the code, 1–2 come from defineConditions, 3–4
	 * from defineCommands, and the rest from defineCommandsII. That gives seven entries for STWare
	 * and six otherwise. A "0" keeps a position filled where no field applies.
	 */
	public static void setTabs(Context ctx, UnitsObject uo, Instance nom, String code) {
		List<String> tabs = new ArrayList<String>();
		Form form = (Form) ctx.getSessionObject("_form");
		setSTCurrencyExchangeUSD(ctx,form);
		tabs.add(code);
		defineConditions(tabs, form, nom);
		defineCommands(uo, tabs, form);
		defineCommandsII(uo, tabs, form);
		ctx.putSessionObject("_nomenclature_", tabs);
	}

	/**
	 * Метод для установки табов, по условию "единица измерения по доп.характеристикам".
	 * @param tabs - коллекция табов
	 * @param form - форма товара
	 */
	protected static void defineConditions(List<String> tabs, Form form, Instance in) {
		String tmp = (String) Util.get(in, "unitAdd.code");
		// Empty, missing or "000" additional units give no extra tabs, but two "0" placeholders
		// keep the later positions fixed.
		if (tmp == null || tmp.length() == 0 || tmp.equals("000")) {
			tabs.add("0");
			tabs.add("0");
			return;
		}
		tabs.add(Util.getFirstValueOfMeta(form.getType(), "unitAmount", "tabindex"));
		tabs.add(Util.getFirstValueOfMeta(form.getType(), "unitAdd.code", "tabindex"));
	}
	
	/**
	 * Добавляет два пустых таба.
	 * @param tabs - коллекция табов
	 * @param form - форма товара
	 */
	protected static void defineCommands(UnitsObject uo, List<String> tabs, Form form) {
		tabs.add("0");
		tabs.add("0");
	}
	
	
	
	/**
	 * Основной метод для установки табов, по условию "Количество акцизных марок/Коичество номеров неакцизных товаров".
	 * @param tabs - коллекция табов
	 * @param form - форма товара
	 */
	protected static void defineCommandsII(UnitsObject uo, List<String> tabs, Form form) {
		// Excise goods get the tab indexes of exciseQuantity and unitExcise.code. STWare items
		// also get the exciseCount tab, and their excise fields are filled.
		if (uo.getExciseUnit().size() > 0) {
			tabs.add(Util.getFirstValueOfMeta(form.getType(),
					"exciseQuantity", "tabindex"));
			tabs.add(Util.getFirstValueOfMeta(form.getType(),
					"unitExcise.code", "tabindex"));

			Instance ware = form.getInstance();
			Instance decl = (Instance) Util.get(ware, "declaration");

			if (Util.instanceOf(ware, "STWare")){
				tabs.add(Util.getFirstValueOfMeta(form.getType(),
						"exciseCount", "tabindex"));
				Util.set(ware, true, "signOfExciseGoods");
				Util.set(ware, Util.get(ware,"nomenclature.code"), "nomenclatureExciseGoods");	
				// The excise date is the liability date when present; otherwise it falls back to
				// the declaration's declarationDate.
				if (!Util.isEmptyOrNull(ware, "liabilityDate")) {
					Util.set(ware, Util.get(ware, "liabilityDate"), "dateOfExciseGoods");	
				}else {
					Util.set(ware, Util.get(decl, "declarationDate"), "dateOfExciseGoods");		
				}
				return;
			}
			

		} else {
			// For non-excise goods the positions are filled with "0", and for STWare the excise
			// sign is set to false and the excise nomenclature is cleared.
			tabs.add("0");
			tabs.add("0");
			
			Instance ware = form.getInstance();
			Instance decl = (Instance) Util.get(ware, "declaration");

			if (Util.instanceOf(ware, "STWare")) {
				tabs.add("0");
				Util.set(ware, false, "signOfExciseGoods");				
				Util.set(ware, null, "nomenclatureExciseGoods");			
				if (!Util.isEmptyOrNull(ware, "liabilityDate")) {
					Util.set(ware, Util.get(ware, "liabilityDate"), "dateOfExciseGoods");	
				}else {
					Util.set(ware, Util.get(decl, "declarationDate"), "dateOfExciseGoods");	
				}
			}	
		}	
	}

	/**
	 * Метод для заполнения курса доллара США (код "840").
	 * Значение берется из справочника валют, исходя из даты liabilityDate
	 * @param ctx - контекст
	 * @param form - форма товара
	 */
	private static void setSTCurrencyExchangeUSD(Context ctx,Form form){
		Instance ware = form.getInstance();
		
		if (ware == null){
			return ;
		}
		Date date = (Date)Util.get(ware, "liabilityDate");
		
		// Only STWare items with a liability date are processed, so later checks of the ware type
		// always take the STWare branch.
		if (ctx == null || date == null || !Util.instanceOf(ware, "STWare") ) {
			return;
		}
		
		Type type = ctx.getTypeFactory().getType("CurrencyExchangeClassifier");
		Instance ex = type.newInstance();
		
		Util.set(ex, date, "onDate");	
		Util.set(ex, date, "offDate");
		Util.set(ex,"840" , "code");
		
		Double result = new Double(0);
			
		// The query matches currency "840" at the liability date through the "OnOffSpecial"
		// filter. If several records match, the last one returned gives the rate.
		Collection<Instance> col =((PredictableType) type).
				filterByExample("OnOffSpecial", ex).getInstances();
		for (Instance currency : col) {
			result = (Double)Util.get(currency,"currency");
		}
		// A missing or zero rate is written as 0 and the method returns without storing the ware.
		if (result == null || result.equals(new Double(0))){
			if (Util.instanceOf(ware, "STWare")){	
				Util.set(ware, new Double(0), "currencyExchangeUSD");				
			}else{
				Util.set(ware, new Double(0), "currencyExchangeUSD.currency");				
			}
			return;
			
		}
		if (Util.instanceOf(ware, "STWare")){			
			Util.set(ware, result, "currencyExchangeUSD");
		}else {
			Util.set(ware, result, "currencyExchangeUSD.currency");
		}
		ware.store();
		return ;	
		
	}
	
	/**
	 * Курс валюты на дату в пересчёте на одну единицу; для кода "933" всегда 1.
	 */
	private static Double getCurrency(TypeFactory fac, Date date, String code){
		// Code "933" returns 1 without looking up the classifier.
		if (code.equals("933"))
			return new Double(1);
		
		Type type = fac.getType("CurrencyExchangeClassifier");
		
		// This is the number of currency units the stored rate refers to. The lookup result is
		// divided by it to get the rate for one unit.
		int temp = CurrencyUtil.getCurrencyExchangeQuantityByDigitCode(code, date);
		
		Instance ex = type.newInstance();
		
		Util.set(ex, date, "onDate");	
		Util.set(ex, date, "offDate");
		Util.set(ex,code , "code");
		
		Double result = new Double(0);
			
		Collection<Instance> col =((PredictableType) type).
				filterByExample("OnOffSpecial", ex).getInstances();
		for (Instance currency : col) {
			result = (Double)Util.get(currency,"currency");
		}
		// Example: a stored rate of 35.5 for 100 units gives 0.355 per unit. With no matching
		// record the result stays 0, and calculateAndSetStatisticalCost returns early when the
		// dollar rate is 0.
		result = result / temp;
		return result;
	}
	
}
