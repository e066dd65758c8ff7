/*
 * Writes off the amount of a calculation row against one or more selected PaymentComission
 * records, in the order their ids arrive in the iid request parameter. Each write-off stamps a
 * calculation row with the commission's document number and date, raises the commission's copied
 * total, lowers its residue, attaches a Debit to it, logs the change and appends a line to an
 * alert text. When the commissions don't cover the amount, an extra row carries the unpaid rest.
 * Payment code 3050 takes a separate path that first caches exchange rates, derives the amount
 * still owed from CheckBActivityControl and converts between currencies. The alert ends up as a
 * JSON object in the session under writeOffResult.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.control.CheckBActivityControl;
import com.torvaren.customs.common.payments.Difference;
import com.torvaren.customs.user.log.PaymentComissionLogger;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.Session;

public class ComissionWriteOffActivity implements Activity, PaymentConstants {

    /**
     * Set only at the start of process3050; fillCurrencysMap and the nine-argument
     * writeOffComission read it, so they must not run before process3050 has assigned it.
     */
    private Context ctx;
    /**
     * Exchange-rate cache keyed by payment order date, then currency code. fillCurrencysMap fills
     * it for every selected commission before any 3050 write-off, so later lookups for those date
     * and code pairs find an entry.
     */
    private Map<Date, HashMap<String, BigDecimal>> currencysMap = new HashMap<>();

    @Override
    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        // Ids of the selected PaymentComission records; their order decides which commission is
        // drained first, and without ids nothing is written off.
        String[] iid = request.getParameterValues("iid");

        Form form = (Form) ctx.getSessionObject("_form");
        Instance calc = form.getInstance();
        String paymentCode = (String) Util.get(calc, "payment.code");

        //чека б
        if ("3050".equals(paymentCode)) {
            process3050(ctx, request);
            return;
        }

        if (iid != null) {
            // Hibernate session kept in the HTTP session; refresh below reloads each commission so
            // residue reflects the stored value rather than a cached one.
            Session session = (Session) request.getSession().getAttribute("hibernate_session");

            Context parentCtx = ctx.getParent();
            Form formParent = (Form) parentCtx.getSessionObject("_form");
            // The declaration whose form opened this dialog; it receives the extra calculation
            // rows and supplies the debit details.
            Instance decl = formParent.getInstance();

            // typeName gives the type of the extra rows, and typeChild names the declaration
            // collection they are added to.
            String typeName = request.getParameter("typeName");
            Type type = ctx.getTypeFactory().getType(typeName);
            String typeChild = request.getParameter("typeChild");

            Type comissionType = ctx.getTypeFactory().getType("PaymentComission");
            Type debitType = ctx.getTypeFactory().getType("Debit");

            StringBuilder alert = new StringBuilder();
            // Amount to cover, taken from the calculation row; it shrinks with each write-off.
            // Example: sum 100 against residues 30, 50, 40 writes off 30, then 50, then 20 from
            // the third, which keeps 20.
            BigDecimal amount = Util.getBigDecimal(calc, "sum");
            Instance first = comissionType.getInstance(Long.parseLong(iid[0]));
            session.refresh(first);
            BigDecimal residue = Util.getBigDecimal(first, "residue");
            // If the first commission covers the whole amount, the else branch writes it all onto
            // calc; otherwise calc takes the first commission's full residue and later commissions
            // get new rows.
            if (residue.compareTo(amount) < 0) {

                writeOffComission(request, debitType, decl, residue, residue, first, calc, alert);
                amount = amount.subtract(residue);

                // The collection is created and attached when absent, so the new rows have
                // somewhere to go.
                Collection<Instance> col = Util.getCollection(decl, typeChild);
                if (col == null) {
                    col = new ArrayList<>();
                    Util.set(decl, col, typeChild);
                }

                for (int i = 1; i < iid.length; i++) {
                    Instance next = comissionType.getInstance(Long.parseLong(iid[i]));
                    session.refresh(next);
                    residue = Util.getBigDecimal(next, "residue");

                    // Each further commission gets its own row, built from calc and then
                    // overwritten by writeOffComission with that commission's document and amount.
                    Instance ins = type.newInstance();
                    ins.copy(calc);
                    col.add(ins);

                    // This commission covers the rest: only the remaining amount is taken, amount
                    // becomes zero and the loop stops, leaving later ids untouched.
                    if (residue.compareTo(amount) >= 0) {
                        writeOffComission(request, debitType, decl, amount, residue, next, ins, alert);
                        amount = amount.subtract(amount);
                        break;
                    }
                    writeOffComission(request, debitType, decl, residue, residue, next, ins, alert);
                    amount = amount.subtract(residue);
                }

                // The commissions ran out before the amount was covered. Example: sum 100 with a
                // single residue of 30 leaves 70. A row built from calc while it still holds the
                // first commission's write-off is added, and calc itself becomes an undocumented
                // row for the 70 left.
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    Instance ins = type.newInstance();
                    ins.copy(calc);
                    col.add(ins);

                    Util.set(calc, amount.doubleValue(), "sum");

                    Util.set(calc, null, "numberDoc");
                    Util.set(calc, null, "docDate");
                    calc.store();
                }

            } else {
                writeOffComission(request, debitType, decl, amount, residue, first, calc, alert);
            }

            // Alert text for the client; it is stored even when empty.
            JSONObject obj = new JSONObject();
            obj.getValue().put("alert", new JSONString(alert.toString()));
            ctx.putSessionObject("writeOffResult", obj);
        }
    }

    /**
     * Writes amount onto calc with the commission's document number and date, then moves the same
     * amount from residue into copied on the commission. The caller passes in residue, read just
     * after refreshing, and newResidue is computed from it. Both records are stored before the
     * debit is created, and the logger gets the sum, copied and residue as they were before the
     * change.
     */
    private void writeOffComission(HttpServletRequest request, Type debitType, Instance decl, BigDecimal amount, BigDecimal residue, Instance comission, Instance calc, StringBuilder alert) {
        String numberDoc = (String) Util.get(comission, "numberDoc");
        Date docDate = (Date) Util.get(comission, "docDate");

        Util.set(calc, numberDoc, "numberDoc");
        Util.set(calc, docDate, "docDate");
        Util.set(calc, amount.doubleValue(), "sum");
        calc.store();

        BigDecimal sum = Util.getBigDecimal(comission, "suma");

        BigDecimal oldCopied = Util.getBigDecimal(comission, "copied");
        BigDecimal oldResidue = Util.getBigDecimal(comission, "residue");

        BigDecimal copied = oldCopied.add(amount);
        BigDecimal newResidue = residue.subtract(amount);

        Util.set(comission, copied.doubleValue(), "copied");
        Util.set(comission, newResidue.doubleValue(), "residue");
        comission.store();

        // The returned debit is handed to the logger so the log entry refers to it.
        Instance debit = addDebit(debitType, calc, decl, amount, comission);

        PaymentComissionLogger logger = new PaymentComissionLogger();
        logger.saveLog(request, comission, debit, "WRITE-OFF_DIALOG", Double.valueOf(sum.doubleValue()), Double.valueOf(oldCopied.doubleValue()), Double.valueOf(oldResidue.doubleValue()));

        // The \\n in the literal yields a backslash followed by n in the alert text, not a line
        // break.
        alert.append(String.format("П/П № %s от %s\\nСумма=%s\\nСписано=%s\\nОстаток=%s\\n\\n", numberDoc, Format.c(docDate), Format.cc(Double.valueOf(sum.doubleValue())), Format.cc(Double.valueOf(copied.doubleValue())), Format.cc(Double.valueOf(newResidue.doubleValue()))));
    }

    /**
     * Variant for payment code 3050 that reads rates through the ctx field. With amountB true, the
     * incoming amount is a 933 amount and is converted into the commission's currency before use.
     * With amountB false, it is taken as already in that currency, as when a full residue is
     * written off. Everything after the conversion matches the eight-argument overload.
     */
    private void writeOffComission(HttpServletRequest request, Type debitType, Instance decl, BigDecimal amount, BigDecimal residue, Instance comission, Instance calc, StringBuilder alert, boolean amountB) {
        String numberDoc = (String) Util.get(comission, "numberDoc");
        Date declarationDate = (Date) Util.get(decl, "declarationDate");
        Date docDate = (Date) Util.get(comission, "docDate");

        BigDecimal amountInByn = amount;
        String currencyCodeFromComission = (String) Util.get(comission, "currency.code");
        BigDecimal currencyValue = Util.getCurrencyValueByDate(ctx, currencyCodeFromComission, docDate);
        Integer scale = Util.getCurrencyScaleByDate(ctx, currencyCodeFromComission, docDate);

        if (amountB && !"933".equals(currencyCodeFromComission)) {
            // Converts as amount / rate * scale, rounded half-up to cents. If converting back
            // gives less than the original, one cent is added so the write-off never falls short.
            // Example: 10.00 at rate 30, scale 1 gives 0.333…, which rounds to 0.33; 0.33*30 =
            // 9.90 < 10.00, so 0.34 is used.
            amount = amount.divide(currencyValue, 20, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(scale)).setScale(2, BigDecimal.ROUND_HALF_UP);
            if ((amount.multiply(currencyValue).divide(new BigDecimal(scale))).setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(amountInByn) < 0) {
                amount = amount.add(BigDecimal.valueOf(0.01));
            }
        }

        Util.set(calc, numberDoc, "numberDoc");
        Util.set(calc, docDate, "docDate");
        Util.set(calc, amount.doubleValue(), "sum");
        calc.store();

        BigDecimal sum = Util.getBigDecimal(comission, "suma");

        BigDecimal oldCopied = Util.getBigDecimal(comission, "copied");
        BigDecimal oldResidue = Util.getBigDecimal(comission, "residue");

        BigDecimal copied = oldCopied.add(amount);
        BigDecimal newResidue = residue.subtract(amount);

        Util.set(comission, copied.doubleValue(), "copied");
        Util.set(comission, newResidue.doubleValue(), "residue");
        comission.store();

        Instance debit = addDebit(debitType, calc, decl, amount, comission);

        PaymentComissionLogger logger = new PaymentComissionLogger();
        logger.saveLog(request, comission, debit, "WRITE-OFF_DIALOG", Double.valueOf(sum.doubleValue()), Double.valueOf(oldCopied.doubleValue()), Double.valueOf(oldResidue.doubleValue()));

        alert.append(String.format("П/П № %s от %s\\nСумма=%s\\nСписано=%s\\nОстаток=%s\\n\\n", numberDoc, Format.c(docDate), Format.cc(Double.valueOf(sum.doubleValue())), Format.cc(Double.valueOf(copied.doubleValue())), Format.cc(Double.valueOf(newResidue.doubleValue()))));
    }

    /**
     * Creates a Debit for amount in the commission's debits collection, creating that collection
     * if absent, fills in its declaration details and stores it.
     */
    private Instance addDebit(Type debitType, Instance calc, Instance decl, BigDecimal amount, Instance comission) {
        Collection<Instance> debits = Util.getCollection(comission, "debits");
        if (debits == null) {
            debits = new ArrayList<>();
            Util.set(comission, debits, "debits");
        }
        Instance debit = debitType.newInstance();
        Util.set(debit, amount.doubleValue(), "suma");
        setDebitAddInfo(debit, calc, decl);
        debits.add(debit);
        debit.store();

        return debit;
    }

    /**
     * Copies the calculation's payment code and the declaration's number and date onto the debit.
     * For FccpWare these come through its declaration reference and the type is КТС. Otherwise
     * they come from the declaration itself along with regNumC, typed РС for DTUtilization or DTUS
     * and ДТ for everything else. It is protected, so subclasses can replace it.
     */
    protected void setDebitAddInfo(Instance debit, Instance calc, Instance decl) {
        Util.set(debit, Util.get(calc, "payment.code"), "paymentCode");

        if (Util.instanceOf(decl, "FccpWare")) {
            Util.set(debit, Util.get(decl, "declaration.outNumber"), "outNumber");
            Util.set(debit, Util.get(decl, "declaration.declarationDate"), "declarationDate");
            Util.set(debit, "КТС", "declarationType");
        } else {
            Util.set(debit, Util.get(decl, "outNumber"), "outNumber");
            Util.set(debit, Util.get(decl, "declarationDate"), "declarationDate");
            Util.set(debit, Util.get(decl, "regNumC"), "regNumber");
            if (Util.instanceOf(decl, "DTUtilization") || Util.instanceOf(decl, "DTUS")) {
                Util.set(debit, "РС", "declarationType");
            } else {
                Util.set(debit, "ДТ", "declarationType");
            }
        }
    }

    /**
     * Caches the commission's rate for its document date in currencysMap, keeping any rate already
     * cached for that date and code. It returns false and adds a message to alert when the sum is
     * missing or a non-933 currency has no rate for that date. A 933 commission is accepted
     * without a rate, so a null rate may be cached.
     */
    private boolean fillCurrencysMap(Instance paymentComission,
            StringBuilder alert) {
        Date docDate = (Date) Util.get(paymentComission, "docDate");
        String currencyCode = (String) Util.get(paymentComission, "currency.code");
        Double suma = (Double) Util.get(paymentComission, "suma");
        BigDecimal currencyValue = Util.getCurrencyValueByDate(ctx,
                currencyCode, docDate);

        if (suma == null || (currencyValue == null && !"933".equals(currencyCode))) {
            alert.append("Отсутствует информация о курсе, дате или сумме в"
                    + " платежном поручении.");
            return false;
        } else {
            HashMap<String, BigDecimal> currencyValueByCodeMap = null;
            if (currencysMap.containsKey(docDate)) {
                currencyValueByCodeMap = currencysMap
                        .get(docDate);
                if (!currencyValueByCodeMap.containsKey(currencyCode)) {
                    currencyValueByCodeMap.put(currencyCode, currencyValue);
                }
            } else {
                currencyValueByCodeMap = new HashMap<>();
                currencyValueByCodeMap.put(currencyCode, currencyValue);
                currencysMap.put(docDate, currencyValueByCodeMap);
            }
        }
        return true;
    }

    /**
     * Write-off for payment code 3050, where commissions may be in other currencies. It first
     * validates and caches rates for all selected commissions, so a failure leaves everything
     * unchanged. It then derives the amount still owed and drains the commissions as process does,
     * comparing in 933 terms and writing off in each commission's own currency.
     */
    public void process3050(Context ctx, HttpServletRequest request) throws Exception {
        this.ctx = ctx;
        String[] iid = request.getParameterValues("iid");

        Form form = (Form) ctx.getSessionObject("_form");
        Instance calc = form.getInstance();

        if (iid != null) {
            StringBuilder alert = new StringBuilder();
            Type comissionType = ctx.getTypeFactory().getType("PaymentComission");
            // Any commission failing the check stops the whole operation before any write-off
            // happens, with the alert explaining why.
            for (int i = 0; i < iid.length; i++) {
                Instance next = comissionType.getInstance(Long.parseLong(iid[i]));
                if (!fillCurrencysMap(next, alert)) {
                    JSONObject obj = new JSONObject();
                    obj.getValue().put("alert",
                            new JSONString(alert.toString()));
                    ctx.putSessionObject("writeOffResult", obj);
                    return;
                }
            }

            Session session = (Session) request.getSession().getAttribute("hibernate_session");

            Context parentCtx = ctx.getParent();
            Form formParent = (Form) parentCtx.getSessionObject("_form");
            Instance decl = formParent.getInstance();

            String typeName = request.getParameter("typeName");
            Type type = ctx.getTypeFactory().getType(typeName);
            String typeChild = request.getParameter("typeChild");

            Type debitType = ctx.getTypeFactory().getType("Debit");

            BigDecimal amount;

            List<Difference> list = CheckBActivityControl.compute(ctx);
            // The amount due comes from the first entry computed by CheckBActivityControl, rounded
            // half-up to cents.
            BigDecimal mustPaid = new BigDecimal(list.get(0).getMustPaid().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal actuallyPaid;

            // With exactly one calculation detail, the whole amount due is written off; otherwise
            // the other details are summed in 933 terms and subtracted.
            if (Util.getCollectionSize(decl, "calculationDetalis") != 1) {
                Collection<Instance> calculationDetalis = Util.getCollection(decl, "calculationDetalis");
                actuallyPaid = BigDecimal.valueOf(0);

                for (Instance calculationDetail : calculationDetalis) {
                    // The row being written off is skipped so it isn't counted as already paid.
                    if (calc.id() == calculationDetail.id()) {
                        continue;
                    }

                    Date docDate = (Date) Util.get(calculationDetail, "docDate");
                    Double sum = (Double) Util.get(calculationDetail, "sum");

                    String currencyCode = (String) Util.get(calculationDetail, "currency.code");
                    // Foreign-currency details need a date and a sum; each adds sum * rate /
                    // scale, using the cached rate or one looked up for that date. Example: sum 10
                    // at rate 3.2, scale 1 adds 32; with a 933 detail of 40 and 100.00 due, amount
                    // becomes 28.00. Details lacking a currency code, date or sum add nothing.
                    if (currencyCode != null && !"".equals(currencyCode) && !"933".equals(currencyCode) && docDate != null && sum != null) {
                        BigDecimal currencyValue = null;
                        if (currencysMap.get(docDate) == null || (currencysMap.get(docDate).get(currencyCode) == null)) {
                            currencyValue = Util.getCurrencyValueByDate(ctx, currencyCode, docDate);
                        } else {
                            currencyValue = currencysMap.get(docDate).get(currencyCode);
                        }

                        // A missing rate for any other detail aborts before anything is written
                        // off.
                        if (currencyValue == null) {
                            alert.append("Отсутствует информация о курсе валюты.");
                            JSONObject obj = new JSONObject();
                            obj.getValue().put("alert", new JSONString(alert.toString()));
                            ctx.putSessionObject("writeOffResult", obj);
                            return;
                        }
                        Integer scale = Util.getCurrencyScaleByDate(ctx, currencyCode, docDate);
                        sum = currencyValue.multiply(new BigDecimal(sum)).divide(new BigDecimal(scale), 20, BigDecimal.ROUND_HALF_UP).doubleValue();
                        actuallyPaid = actuallyPaid.add(new BigDecimal(sum));
                    }
                    if ("933".equals(currencyCode) && sum != null) {
                        actuallyPaid = actuallyPaid.add(new BigDecimal(sum));
                    }

                }
                amount = actuallyPaid;
                amount = mustPaid.subtract(amount);
                amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);

            } else {
                amount = mustPaid;
            }

            Instance first = comissionType.getInstance(Long.parseLong(iid[0]));
            session.refresh(first);
            BigDecimal residue = Util.getBigDecimal(first, "residue");
            String currencyCodeFromComission = (String) Util.get(first, "currency.code");

            Date comissionDate = (Date) Util.get(first, "docDate");
            BigDecimal currencyValue = null;
            // The rate is found in the cache because every selected commission passed
            // fillCurrencysMap; for 933 the value may be null, but it is then not used.
            currencyValue = currencysMap.get(comissionDate).get(currencyCodeFromComission);

            BigDecimal residueByn = null;

            // residueByn is the residue in 933 terms, residue * rate / scale to two places, and is
            // used only for comparison with amount.
            if ("933".equals(currencyCodeFromComission)) {
                residueByn = residue;
            } else {
                residueByn = residue.multiply(currencyValue).divide(new BigDecimal(Util.getCurrencyScaleByDate(ctx, currencyCodeFromComission, comissionDate)), 2, BigDecimal.ROUND_HALF_UP);
            }
            if (residueByn.compareTo(amount) < 0) {
                // The full residue is written off in the commission's own currency (amountB
                // false), while amount drops by its 933 equivalent.
                writeOffComission(request, debitType, decl, residue, residue, first, calc, alert, false);
                amount = amount.subtract(residueByn);
                Collection<Instance> col = Util.getCollection(decl, typeChild);
                if (col == null) {
                    col = new ArrayList<>();
                    Util.set(decl, col, typeChild);
                }

                for (int i = 1; i < iid.length; i++) {
                    Instance next = comissionType.getInstance(Long.parseLong(iid[i]));
                    session.refresh(next);
                    residue = Util.getBigDecimal(next, "residue");
                    currencyCodeFromComission = (String) Util.get(next, "currency.code");
                    comissionDate = (Date) Util.get(next, "docDate");

                    currencyValue = currencysMap.get(comissionDate).get(currencyCodeFromComission);
                    if (!"933".equals(currencyCodeFromComission)) {
                        residueByn = residue.multiply(currencyValue).divide(new BigDecimal(Util.getCurrencyScaleByDate(ctx, currencyCodeFromComission, comissionDate)), 2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        residueByn = residue;
                    }

                    Instance ins = type.newInstance();
                    ins.copy(calc);
                    col.add(ins);

                    // This commission covers the rest: the 933 amount is passed with amountB true,
                    // so it is converted into this commission's currency.
                    if (residueByn.compareTo(amount) >= 0) {
                        writeOffComission(request, debitType, decl, amount, residue, next, ins, alert, true);
                        amount = amount.subtract(amount);
                        break;
                    }
                    writeOffComission(request, debitType, decl, residue, residue, next, ins, alert, false);
                    amount = amount.subtract(residueByn);
                }

                // Remainder row as in process, marked with currency code 933 because amount here
                // is in 933 terms.
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    Instance ins = type.newInstance();
                    ins.copy(calc);
                    col.add(ins);

                    Util.set(calc, amount.doubleValue(), "sum");

                    Util.set(calc, null, "numberDoc");
                    Util.set(calc, null, "docDate");
                    Util.set(calc, "933", "currency.code");
                    calc.store();
                }

            } else {
                // The first commission covers everything, so amount is converted into its currency
                // and written onto calc.
                writeOffComission(request, debitType, decl, amount, residue, first, calc, alert, true);
            }

            JSONObject obj = new JSONObject();
            obj.getValue().put("alert", new JSONString(alert.toString()));
            ctx.putSessionObject("writeOffResult", obj);
        }
    }
}
