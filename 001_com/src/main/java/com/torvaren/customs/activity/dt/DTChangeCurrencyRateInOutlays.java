/*
 * Refreshes exchange rates on a declaration to those valid on its declarationDate, then recomputes
 * each ware and stores the sum of the wares' customCost as the declaration's customCost. Each of
 * the six cost currency fields is handled the same way. When a currency code is set, findExt looks
 * up the CurrencyExchangeClassifier entry whose on/off range covers the date, and the default
 * currency gets rate 1 in place of the lookup result. Wares go through the same lookup for
 * corCurrency.
 */
package com.torvaren.customs.activity.dt;

import com.torvaren.customs.controls.TSCompute45Control;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class DTChangeCurrencyRateInOutlays implements Activity {

	@Override
	public void process(Context ctx, ActionMapping mapping,HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
		Form form = (Form) ctx.getSessionObject("_form");
        form.update(param);
        Instance dec = form.getInstance();
        Date date = (Date) Util.get(dec, "declarationDate");
        String code = (String) Util.get(dec, "transportationCostCurrency.code");
        // A field without a currency code keeps whatever rate it already holds.
        if (code != null) {
            Double rate = (Double) Util.get(findExt(ctx, code, date), "currency");
            // The lookup still runs for the default currency, and its result is then discarded.
            if (CurrencyUtil.isDefaultCurrency(code)) rate = new Double(1);
            Util.set(dec, rate, "transportationCostCurrencyRate.currency");
        }
        code = (String) Util.get(dec, "load45CostCurrency.code");
        if (code != null) {
            Double rate = (Double) Util.get(findExt(ctx, code, date), "currency");
            if (CurrencyUtil.isDefaultCurrency(code)) rate = new Double(1);
            Util.set(dec, rate, "load45CostCurrencyRate.currency");
        }
        code = (String) Util.get(dec, "insuranceCostCurrency.code");
        if (code != null) {
            Double rate = (Double) Util.get(findExt(ctx, code, date), "currency");
            if (CurrencyUtil.isDefaultCurrency(code)) rate = new Double(1);
            Util.set(dec, rate, "insuranceCostCurrencyRate.currency");
        }
        
        code = (String) Util.get(dec, "transportation46CostCurrency.code");
        if (code != null) {
        	Double rate = (Double) Util.get(findExt(ctx,code,date), "currency");
        	if(CurrencyUtil.isDefaultCurrency(code))
        	{
        		rate = new Double(1);
        	}
        	Util.set(dec, rate, "transportation46CostCurrencyRate.currency");
        }

        code = (String) Util.get(dec, "load46CostCurrency.code");
        if (code != null) {
        	Double rate = (Double) Util.get(findExt(ctx,code,date), "currency");
        	if(CurrencyUtil.isDefaultCurrency(code))
        	{
        		rate = new Double(1);
        	}
        	Util.set(dec, rate, "load46CostCurrencyRate.currency");
        }

        code = (String) Util.get(dec, "insurance46CostCurrency.code");
        if (code != null) {
        	Double rate = (Double) Util.get(findExt(ctx,code,date), "currency");
        	if(CurrencyUtil.isDefaultCurrency(code))
        	{
        		rate = new Double(1);
        	}
        	Util.set(dec, rate, "insurance46CostCurrencyRate.currency");
        }
        
        Collection<Instance> wares = (Collection<Instance>) Util.get(dec, "wares");
        // Without wares, the method returns here with the declaration rates already set and
        // customCost unchanged.
        if (wares == null) return;
        Session session = (Session) request.getSession().getAttribute("hibernate_session");
        BigDecimal res = BigDecimal.ZERO;
        for (Instance w : wares) {
            code = (String) Util.get(w, "corCurrency.code");
            // The recompute runs on a new Form around the ware before its corCurrencyExchange rate
            // is updated, and customCost is read after the recompute.
            TSCompute45Control.compute(ctx,session,new Form(w.getType(), w));
            if (code != null) {
                Double rate = (Double) Util.get(findExt(ctx,code,date), "currency");
                if (CurrencyUtil.isDefaultCurrency(code)) rate = new Double(1);
                Util.set(w, rate, "corCurrencyExchange.currency");
            }
            res = res.add(Util.getBigDecimal(w, "customCost"));
        }
        // The total is stored without rounding, unlike ChangeCustomCostOnLastDate, which rounds to
        // 2 places.
        Util.set(dec, res.doubleValue(), "customCost");
	}
	
	/**
	 * Uses an example instance whose onDate and offDate are both the given date and filters by the
	 * OnOff query. It returns null when zero entries or more than one entry match.
	 */
	private Instance findExt(Context ctx, String code, Date date) throws Exception{
		Type curr = ctx.getTypeFactory().getType("CurrencyExchangeClassifier");
		Instance ins = curr.newInstance();
		Util.set(ins, code, "code");
		Util.set(ins, date, "onDate");
		Util.set(ins, date, "offDate");
		Collection<Instance> col = ((PredictableType)curr).filterByExample("OnOff", ins).getInstances();
		if(col.size()==1){
			return col.iterator().next();
		}
		return null;
	}

}
