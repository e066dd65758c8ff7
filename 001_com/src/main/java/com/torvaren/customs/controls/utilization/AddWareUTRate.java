/*
 * Looks up a single rate record of the "UTRatesClassifier" type that matches a vehicle category
 * code and standard as of a working date. It then leaves the rate's name and two formatted
 * coefficients in the session under "UTRateInfo" for a form to display. Inputs come from the
 * session form's static texts when a "_form" object exists, and from request parameters otherwise.
 * Each call that completes stores the result array, which holds three empty strings when an input
 * is missing or the lookup does not find exactly one rate.
 */
package com.torvaren.customs.controls.utilization;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

/**
 * Класс для нахождения наименования Ставок утилизационного сбора для вывода в форму
 *          'Общие данные по товару'
 */
public class AddWareUTRate implements Activity, PaymentConstants {

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
                        HttpServletResponse response, Parameters param) throws Exception {
        // The slots are, in order, name, coefficLess3 and coefficMore3. They start as empty
        // strings and stay so unless exactly one rate is found.
        String[] rateInfo = new String[]{"", "", ""};
        Date globalDate = Util.getGlobalDate(request);
        Form form = (Form) ctx.getSessionObject("_form");
        String category = "";
        String standard = "";

        if (form == null) {
            category = param.getParameterValue("transpCategory.code");
            standard = param.getParameterValue("UTRate.standard");
        } else {
            // With a form, the date comes from the "applyRateDate" field of the session's
            // "global_instance" attribute. The fallback below is needed because that instance may
            // be absent or the field may be null.
            Instance dec = (Instance) request.getSession().getAttribute("global_instance");
            if (dec != null) {
                globalDate = (Date) Util.get(dec, "applyRateDate");
            }
            if (globalDate == null) {
                globalDate = Util.getGlobalDate(request);
            }
            category = form.getStaticText("transpCategory.code");
            standard = form.getStaticText("UTRate.standard");
        }

        // Both codes must be non-null and non-empty. Otherwise no lookup runs, and the empty array
        // is still stored.
        if (category != null && !"".equals(category) && standard != null && !"".equals(standard)) {
            TypeFactory fac = ctx.getTypeFactory();
            Type type = fac.getType( "UTRatesClassifier" );
            Instance example = type.newInstance();
            Util.set( example, category, "categoryCode" );
            Util.set( example, standard, "standard" );
            // onDate and offDate both carry the same working date. The "OnOffEquals" filter
            // decides how a rate's period is matched against it.
            Util.set( example, globalDate, "onDate" );
            Util.set( example, globalDate, "offDate" );

            Collection<Instance> rates = ( ( PredictableType ) type ).filterByExample( "OnOffEquals", example ).getInstances();

            // Zero matches and several matches are both treated as no result, so the array stays
            // empty rather than one rate being picked.
            if ( rates.size() == 1 ) {
                Instance rate = rates.iterator().next();
                rateInfo[0] = (String) Util.get( rate, "name" );
                rateInfo[1] = Format.c( Util.get( rate, "coefficLess3" ));
                rateInfo[2] = Format.c( Util.get( rate, "coefficMore3" ));
            }
        }

        ctx.putSessionObject("UTRateInfo", rateInfo);
    }
}
