/*
 * Repeats KtsPayment2's preparation of the session CommonPayment, then computes and saves payments
 * for every ware of the declaration in turn. For each ware it restores the customer payments
 * through a fresh InitializerII and computes substractions. It then drops the ware's non-hidden
 * payments from memory and from the DTPayments table and runs KtsSave. The last initializer and a
 * map of each ware's isSimple flag are left in the session.
 */
package com.torvaren.customs.activity.kts.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.PaymentUtil;
import com.torvaren.customs.activity.cargo.payments.activity.PaymentInstance;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.hibernate.Session;

public class KtsPayment2All implements Activity, PaymentConstants,
        PaymentInstance {

    /**
     * Set in process and again in computeAllDefaultPayments; defineCommon reads the type factory
     * from it.
     */
    private Context currentContext = null;
    private final Logger log = Logger.getLogger(this.getClass());
    /**
     * Read again from "_payments_" for each ware, the same session key that process reads pay
     * from.
     */
    private CommonPayment common;

    public KtsPayment2All() {
    }

    public void process(Context ctx, ActionMapping mapping,
                        HttpServletRequest request, HttpServletResponse response,
                        Parameters param) throws Exception {
        currentContext = ctx;
        Session session = (Session) request.getSession().getAttribute(
                "hibernate_session");
        CommonPayment pay = (CommonPayment) ctx
                .getSessionObject("_payments_");
        pay.getMessages().clear();
        Form decForm = pay.getDeclarationForm();
        decForm.update(param);
        String d = param.getParameterValue("duties");
        defineCommon(pay, d);

        Collection col = (Collection) Util.get(decForm.getInstance(), "wares");

        pay.setPaymentTypeName(getPaymentInstanceName());
        computeAllDefaultPayments(ctx, session, col, pay, mapping, request,
                response, param);


    }

    /**
     * The steps for each ware run in this order: init, restore into customerPayments, set the
     * index and size, compute substractions, remove, delete, save, and record the simple flag.
     */
    private void computeAllDefaultPayments(Context ctx, Session session,
                                           Collection col, CommonPayment pay, ActionMapping mapping,
                                           HttpServletRequest request, HttpServletResponse response, Parameters param)
            throws UJSException {
        currentContext = ctx;
        Instance ware = null;
        Iterator it = col.iterator();
        Map<Integer, Boolean> simpleMap = new HashMap<Integer, Boolean>();
        InitializerII init = null;
        int index = 0;
        while (it.hasNext()) {
            ware = (Instance) it.next();
            init = new InitializerII(session, ctx.getTypeFactory(),
                    ware, pay);
            init.init();
            pay.setCustomerPayments(init.restore());
            // Post-increment gives the current ware a 0-based index before index moves on. The
            // first ware gets wareIndex 0 but is stored in simpleMap under key 1.
            pay.setWareIndex(index++);
            pay.setWareSize(col.size());

            common = (CommonPayment) ctx.getSessionObject("_payments_");
            common.getMessages().clear();

            PaymentUtil.computeSubstractions(common);
            // Hidden payments survive both removals. removePay keeps payments whose isHidden is
            // true, and the delete keeps rows with a non-zero ishidden. An exception for one ware
            // is printed and stops the processing of the remaining wares.
            try {
                this.removePay(ware);
                this.clearPaymentByWare(session, ware);
                KtsSave save = new KtsSave();
                save.process(ctx, mapping, request, response, param);
            } catch (Exception e) {
                e.printStackTrace();
                throw new UJSException(e.getMessage(), e);
            }
            // Reads the customerPayments set from this ware's restore call.
            simpleMap.put(index, pay.getCustomerPayments().isSimple());
        }

        // Holds the last ware's initializer, or null when there are no wares; in that case
        // simple_map is empty.
        ctx.putSessionObject("_initializer_", init);
        ctx.putSessionObject("simple_map", simpleMap);
    }

    /**
     * Deletes through the Hibernate session's JDBC connection. Only the statement is closed in
     * finally, and a failure to close it is only logged. Because of the coalesce, rows whose
     * ishidden is null count as 0 and are deleted. Exceptions are wrapped in UJSException, while
     * Errors pass through unwrapped.
     */
    private void clearPaymentByWare(Session session, Instance ware)
            throws UJSException {
        Connection connection = null;
        Statement st = null;
        try {
            connection = session.connection();
            log.info("DELETE from DTPayments where ware = ?");
            st = connection.createStatement();
            int executeUpdate = st.executeUpdate("DELETE from DTPayments where ware=" + ware.id()
                    + " and coalesce(ishidden, 0) = 0");
            log.info(Integer.toString(executeUpdate) + " records deleted");
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new UJSException(
                    "Невозможно удалить записи из таблицы DTPayments по ware",
                    ex);
        } catch (Error e) {
            // ошибки пробрасываются дальше
            throw e;
        } finally {
            try {
                if (st != null)
                    st.close();
            } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
            }
        }
    }

    /**
     * Edits the ware's payments collection in place through its iterator. Any payment whose
     * isHidden is not Boolean.TRUE is removed, so both null and false go. A null collection is
     * left alone.
     */
    private void removePay(Instance parent) {
        Collection<Instance> payments = (Collection<Instance>) Util.get(parent,
                "payments");
        if (payments != null) {
            Iterator<Instance> it_pay = payments.iterator();
            while (it_pay.hasNext()) {
                Instance in = it_pay.next();
                if (!Boolean.TRUE.equals(Util.get(in, "isHidden"))) {
                    it_pay.remove();
                }
            }
        }
    }

    /**
     * Builds the same fixed classifier values as KtsPayment2.defineCommon; changing one without
     * the other makes the single-ware and all-ware paths disagree.
     */
    protected void defineCommon(CommonPayment pay, String d) {
        TypeFactory fac = currentContext.getTypeFactory();

        Instance fe = fac.getType("Feature1Classifier").newInstance();
        Util.set(fe, "0", "code");
        Util.set(fe, new Float(1), "factor");
        Util.set(fe, "ОСОБЕННОСТИ ИСЧИСЛЕНИЯ ТАМОЖЕННЫХ СБОРОВ ЗА ТАМОЖЕННОЕ ОФОРМЛЕНИЕ ОТСУТСТВУЮТ",
                "longDesc");
        Util.set(fe, "1", "section");
        List<Instance> list = new ArrayList<Instance>();
        list.add(fe);
        pay.setCommonFeatures(list);
        pay.setCommonFeature(fe);

        Instance sub = fac.getType("SubNomenclatureClassifier").newInstance();
        Util.set(sub, "", "longDesc");
        Util.set(sub, new Short((short) 2), "specificType");
        Instance dec = pay.getDeclarationForm().getInstance();
        Util.set(sub, Util.get(dec, "dutiesCurrency.code"), "currencyCode");
        Double dc = (Double) Util.get(dec, "dutiesCost");
        Util.set(sub, dc == null ? new Float(0) : new Float(dc.doubleValue()), "factor");
        list = new ArrayList<Instance>();
        list.add(sub);
        pay.setCommonSubs(list);
        pay.setCommonSubDuties(sub);

        Instance pt = fac.getType("PaymentsTypeClassifier").newInstance();
        Util.set(
                pt,
                "Размеры таможенных сборов за таможенное оформление товаров  и транспортных средств, перемещаемых через таможенную границу Республики Беларусь",
                "longDesc");
        Util.set(pt, new Short((short) 1), "paymentType");
        Util.set(pt, "1010", "paymentCode");
        Util.set(pt, "0", "feature");
        list = new ArrayList<Instance>();
        list.add(pt);
        pay.setCommonPaymentTypes(list);
        pay.setCommonPaymentType(pt);
    }

    /**
     * Set on pay as the payment type name before the per-ware loop.
     */
    public String getPaymentInstanceName() {
        return "KDTCustomPaymentsCalculation";
    }
}
