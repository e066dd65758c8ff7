/*
 * Computes customs payments for the ware in the parent context's session. It reaches the
 * declaration through the ware's consignment, clears the declaration's calculation rows unless it
 * has surcharges, and runs ComputeB over those rows with the session's EUR and USD values. Each
 * row is then numbered and stored, and a collection form over the rows is put in session.
 */
package com.torvaren.customs.activity.epi.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.common.payments.ComputeB;
import com.torvaren.customs.common.payments.PaymentUtils;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

/**
 * <p>
 * Расчет таможенных платежей
 * </p>
 *
 */
public class Compute implements Activity, PaymentConstants {
    /**
     * Fields are assigned by process and read by clearCalculation, so clearCalculation is only
     * valid after dec and cal are set.
     */
    private TypeFactory fac = null;
    private CommonPayment common = null;
    private Instance dec = null;
    private Collection<Instance> cal = null;

    public void process(Context ctx, ActionMapping mapping,
                        HttpServletRequest request, HttpServletResponse response,
                        Parameters param) throws Exception {
/**
 * 1. Платежи и товар из сессии родителя
 */
        common = (CommonPayment) ctx.getParent().getSessionObject("_payments_");
        Instance ware = common.getCustomerPayments().getWare();
/**
 * 2. Декларация и детали расчета
 */
        fac = ctx.getTypeFactory();
        dec = (Instance) Util.get((Instance) Util.get(ware, "wareConsignment"), "declaration");
        cal = (Collection<Instance>) Util.get(dec, "calculationDetalis");
/**
 * 3. Форма расчета и очистка прежних результатов
 */
        Instance wareConsignment = null;
        Type type = fac.getType("EpiCustomPaymentsCalculation");
        wareConsignment = (Instance) Util.get(ware, "wareConsignment");
        CollectionForm form = new CollectionForm(cal, type);
        clearCalculation();
/**
 * 4. Расчет
 */
        ComputeB b = new ComputeB(fac, dec, wareConsignment, cal, common.getEur(), common.getUsd(), true);
        b.compute();
        // Numbering starts at 1 and follows the collection's iteration order, so three rows get
        // sortIndex 1, 2 and 3.
        short index = 1;
        for (Instance in : cal) {
            Util.set(in, index++, "sortIndex");
            in.store();
        }
/**
 * 5. Сохраняем результат расчета в сессии
 */
        ctx.putSessionObject("_form", form);
    }

    /**
     * When the declaration has surcharges, existing rows are kept and ComputeB works on them;
     * otherwise each row is deleted and the collection is emptied first.
     */
    private void clearCalculation() {
        if (PaymentUtils.hasSurcharges(dec)) return;
        for (Iterator<Instance> it = cal.iterator(); it.hasNext(); ) {
            Instance in = it.next();
            in.delete();
        }
        cal.clear();
    }
}
