/*
 * Computes a per-ware excise charge and prunes the ware's payment collections to the payment types
 * its declaration allows. The constructor reads the ware's declaration, nomenclature code and
 * date. init builds the CustomerPayments held in pay, sets currency rates, then looks up the
 * highest excise rate whose code prefix matches the ware and records the charge as a computed
 * payment and as a stored calculation linked to the ware's consignment. restore is called after
 * init, because it reads and trims pay and resolves the tax entry kept in uo.
 */
package com.torvaren.customs.activity.epi.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.Message;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.determinats.AbstractPayment;
import com.torvaren.customs.activity.cargo.payments.determinats.TransitExcise;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.activity.cargo.payments.objects.UpdateState;
import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.model.cargo.Definition;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class CalculatePSM extends Util implements PaymentConstants {
    private static Logger log = Logger.getLogger(InitializerII.class.getName());
    private TypeFactory fac = null;
    private Instance ware = null;
    private Instance dec = null;
    private boolean direction = true;
    private String code = null;
    protected CustomerPayments pay = null;
    private CommonPayment common = null;
    /**
     * Values passed to setConditions as exemption (index 0) and condition (index 1) for each
     * payment entry created here.
     */
    private Boolean[] condExcise = new Boolean[2];
    private Session session = null;
    private Date currentDate = null;
    private String currentCountry = "";
    /**
     * Holds the chosen tax entry id and the special-payment flags that checkTax and
     * definePaymentTypes read.
     */
    private UpdateState uo = new UpdateState();

    public CalculatePSM (Session session, TypeFactory fac, Instance ware, CommonPayment pay) {
        this.fac = fac;
        this.ware = ware;
        this.common = pay;
        this.session = session;
        dec = (Instance) get (ware, "declaration");
        direction = DefineDirection.isImport (dec.getType (), dec);
        // A missing code becomes an empty string, so init can test its length and the SQL
        // parameter is never null.
        this.code = (String) Util.get (ware, "nomenclature.code");
        if (code == null) {
            code = "";
        }

        currentDate = getDeclarationDate (dec);
        currentCountry = (Util.get (ware, "country.alpha2") == null) ? "" : (String) Util.get (ware, "country.alpha2");
    }

    /**
     * Must run before restore, which dereferences pay. Errors from the lookup and from the final
     * commit both surface as UJSException.
     */
    public void init (Context ctx, Boolean isRecompute) throws UJSException {
        pay = new CustomerPayments (ware);
        common.setCustomerPayments (pay);
        pay.getWareForm ();
        if (common != null) {
            // A code shorter than 10 characters adds a message with level 0; an empty code adds a
            // message with level 1.
            if ((code != null) && (code.length () != 0)) {
                if (code.length () < 10) {
                    common.addMessage (new Message ("Товар № " + get (ware, "wareIndex") + ". Длина кода товара не равна 10 знакам.", 0));
                }
            } else {
                common.addMessage (new Message ("Товар № " + get (ware, "wareIndex") + ". Длина кода товара должна быть не меньше 4-х знаков.", 1));
            }
        }

        defineCurrency ();
        Connection con = null;
        try {
            con = session.connection ();
            defineTransitExcise (con, ctx, isRecompute);
        } catch (SQLException e) {
            e.printStackTrace ();
            throw new UJSException ("Невозможно выполнить SQL операцию.", e);
        } finally {
            // The commit runs whether or not the excise lookup failed. A failure while committing
            // is printed and rethrown.
            try {
                if ((con != null) && (!con.isClosed ())) {
                    con.commit ();
                }
            } catch (SQLException e) {
                e.printStackTrace ();
                throw new UJSException ("Невозможно выполнить SQL операцию.", e);
            }
        }
    }

    private void defineTransitExcise (Connection con, Context ctx, Boolean isRecompute) throws SQLException {
        log.info("Define transitExcise");
        // A row matches when the ware code starts with the row's tnved prefix. For example, code
        // 2203000100 matches both 2203 and 220300. Sorting by rate descending puts the highest
        // matching rate first.
        String sql = "select * from nsi_transit_excise  where ? like tnved || '%' order by rate desc";
        log.info(sql);
        PreparedStatement ps = con.prepareStatement(sql);
        ResultSet rs = null;
        try {
            ps.setString (1, code);
            rs = ps.executeQuery ();
            analyzeTransitExcise (rs, ctx, isRecompute);
        } finally {
            if (rs != null) {
                rs.close ();
            }
            if (ps != null) {
                ps.close ();
            }
        }
    }

    /**
     * Only the first row is used. With no matching row, or no ware unit equal to the row's unit,
     * the method returns without creating any payment.
     */
    private void analyzeTransitExcise (ResultSet set, Context ctx, Boolean isRecompute) throws SQLException {
        ResultSetMetaData meta = set.getMetaData ();
        int count = meta.getColumnCount ();
        List <String> list = new ArrayList <String>();
        for (int i = 0; i < count; i ++) {
            list.add (meta.getColumnLabel (i + 1));
        }
        if (!set.next ()) {
            return;
        }
        String description = set.getString ("description");
        // The description is published to the session even if no basis is found below.
        ctx.putSessionObject ("description", description);
        String measureUnit = set.getString ("measure_unit_digit");
        BigDecimal rate = set.getBigDecimal ("rate");
        BigDecimal basis = null;
        // The basis is the ware quantity whose unit code equals the rate's unit. It checks the
        // additional unit first, then the main unit, then the excise unit, and the first match
        // wins. A matching unit with no amount gives a basis of zero.
        if ((get (ware, "unitAdd.code") != null) && (measureUnit.equals (get (ware, "unitAdd.code")))) {
            if (get (ware, "unitAmount") != null) {
            	basis = new BigDecimal(get (ware, "unitAmount") + "");
            } else {
            	basis = BigDecimal.ZERO;
            }
        } else if ((get (ware, "unit.code") != null) && (measureUnit.equals (get (ware, "unit.code")))) {
            if (get (ware, "quantity") != null) {
            	basis = new BigDecimal(get (ware, "quantity") + "");
            } else {
            	basis = BigDecimal.ZERO;
            }
        } else if ((get (ware, "unitExcise.code") != null) && (measureUnit.equals (get (ware, "unitExcise.code")))) {
            if (get (ware, "exciseQuantity") != null) {
            	basis = new BigDecimal(get (ware, "exciseQuantity") + "");
            } else {
            	basis = BigDecimal.ZERO;
            }
        }
        if (basis == null) {
            return;
        }
        // sum = basis * rate * EUR rate / EUR exchange quantity
        BigDecimal eurRate = new BigDecimal (common.getEur ().doubleValue ());
        // Example: basis 100, rate 0.5, EUR rate 90.5 and exchange quantity 1 give 100 × 0.5 ×
        // 90.5 / 1 = 4525.00. The exchange quantity is looked up for the current date, not the
        // declaration date.
        BigDecimal paymentSum = basis.multiply (rate).multiply (eurRate).divide (BigDecimal.valueOf(CurrencyUtil.getCurrencyExchangeQuantityByAlphaCode("EUR",new Date())), 20, RoundingMode.HALF_UP);
        paymentSum = paymentSum.setScale (2, RoundingMode.HALF_UP);
        BigDecimal decimal = BigDecimal.ZERO;
        // The payment entry is created from the payment type named by the customer payments and
        // filled with the same values as the stored calculation below. It is added to pm before
        // compute runs.
        Payment pm = new TransitExcise (fac, pay, dec, ware, paymentSum, description);
        Type pt = pm.getTypeFactory ().getType (((AbstractPayment) pm).getCustomerPayment ().getPaymentTypeName ());
        Instance ins = pt.newInstance ();
        pm.addPayment (ins);
        Util.set (ins, "9200", "mode.code");
        Util.set (ins, new Double (basis.toString ()), "basis");
        Util.set (ins, new Double (rate.toString ()), "rate");
        Util.set (ins, "ЕВРО", "unit");
        Util.set (ins, new Double (paymentSum.toString ()), "paymentSum");
        Util.set (ins, "933", "PaymentCurrencyCode.code");
        Util.set (ins, "ИУ", "featureCode.code");
        if (pm != null) {
        	pm.compute();
        }
        // A second record holding the same figures is persisted and linked to the ware, so the
        // calculation survives beyond this payment object.
        Instance payWare = fac.getType("EpiCustomPaymentsCalculation").newInstance();
        Util.set (payWare, "9200", "mode.code");
        Util.set (payWare, basis.doubleValue(), "basis");
        Util.set (payWare, rate.doubleValue(), "rate");
        Util.set (payWare, "ЕВРО", "unit");
        Util.set (payWare, paymentSum.doubleValue(), "paymentSum");
        Util.set (payWare, "933", "PaymentCurrencyCode.code"); 
        Util.set (payWare, "ИУ", "featureCode.code");
        Util.set (payWare, ware, "ware");
        payWare.store();
        
        Instance waredic = (Instance) get(ware, "wareConsignment"); 
        // The stored record is added to the collection returned for the consignment's payments,
        // and that collection is exposed to the session under "paymentsWares".
        Collection <Instance> col1 = Util.getCollection(waredic, "payments");
        col1.add(payWare);

        ctx.putSessionObject("paymentsWares", col1);
        ctx.putSessionObject("transitExcise2", pm);
        this.setConditions (pm, condExcise[0], condExcise[1]);
    }

    public CustomerPayments restore () {
        checkTax ();
        definePaymentTypes (uo);
        return pay;
    }

    /**
     * Codes 1 to 6 mark which collections (duty, excise, tax, special, warranty, special2) are
     * non-empty. Definition.define maps them, together with the declaration type, to the allowed
     * set. Each code absent from that set nulls the matching payment and clears its collection.
     * Code 0 governs duties, which has no collection.
     */
    private void definePaymentTypes (UpdateState us) {
        HashSet <Integer> set = new HashSet <Integer> ();
        Collection <Instance> col = pay.getCollectionDuty ();
        if (col.size () > 0) {
            set.add (new Integer (1));
        }
        col = pay.getCollectionExcise ();
        if (col.size () > 0) {
            set.add (new Integer (2));
        }
        col = pay.getCollectionTax ();
        if (col.size () > 0) {
            set.add (new Integer (3));
        }
        col = pay.getCollectionSpecial ();
        if (col.size () > 0) {
            set.add (new Integer (4));
        }
        col = pay.getCollectionWarranty ();
        if (col.size () > 0) {
            set.add (new Integer (5));
        }
        col = pay.getCollectionSpecial2 ();
        if (col.size () > 0) {
            set.add (new Integer (6));
        }
        Set <Integer> res = Definition.define (dec.getType (), set);
        pay.setValidPaymentTypes (res);
        if (! res.contains (new Integer(0))) {
            pay.setDuties (null);
        }
        if (! res.contains (new Integer(1))) {
            pay.setDuty (null);
            pay.getCollectionDuty ().clear ();
        }
        if (! res.contains (new Integer(2))) {
            pay.setExcise (null);
            pay.getCollectionExcise ().clear ();
        }
        if (! res.contains (new Integer(3))) {
            pay.setTax (null);
            pay.getCollectionTax ().clear ();
        }
        // Special and special2 are also dropped when uo does not report them as paid, even if the
        // declaration type allows them.
        if ((! res.contains (new Integer(4))) || (! us.isSpecialPaid ())) {
            pay.setSpecial (null);
            pay.getCollectionSpecial ().clear ();
        }
        if (! res.contains (new Integer(5))) {
            pay.setWarranty (null);
            pay.getCollectionWarranty ().clear ();
        }
        if ((! res.contains (new Integer(6))) || (! us.isSpecial2Paid ())) {
            pay.setSpecial2 (null);
            pay.getCollectionSpecial2 ().clear ();
        }
    }

    /**
     * A null payment is a no-op. On each entry, exemption is written only when it is still unset,
     * while condition is always overwritten, including with null.
     */
    public static void setConditions (Payment p, Boolean ex, Boolean con) {
        if (p != null) {
            List <Instance> list = p.getPayments ();
            for (int i = 0; i < list.size (); i++) {
                Instance in = list.get (i);
                if (get (list.get (i), "exemption") == null) {
                    set (in, ex, "exemption");
                }
                set (in, con, "condition");
            }
        }
    }

    private void defineCurrency () {
        Double usd = (Double) get (dec, "currencyExchangeUSD.currency");
        Double eur = (Double) get (dec, "currencyExchangeEUR.currency");
        Double eurOnDeclDate = (Double) get (dec, "currencyExchangeEUROnDeclDate.currency");
        if (usd != null) {
            pay.setUsd (usd);
        }
        if (eur != null) {
            pay.setEur (eur);
        }
        // An EUR rate on the declaration date that is missing or zero falls back to the general
        // EUR rate, which may itself be null.
        if ((eurOnDeclDate != null) && (eurOnDeclDate.doubleValue () != 0.0)) {
            pay.setEurOnDeclDate (eurOnDeclDate);
        }
        else{
            pay.setEurOnDeclDate (eur);
        }

    }

    /**
     * A declaration without a date uses the current date, so currentDate is never null.
     */
    private Date getDeclarationDate (Instance dec) {
        Date d = (Date) Util.get (dec, "declarationDate");
        if (d == null) {
            d = Util.getCurrentDate ();
        }
        return d;
    }

    /**
     * The lookup matches by example, with the declaration date as both onDate and offDate. The
     * page size is set to -1 before querying. When nothing matches, ex stays the fresh example,
     * and the code falls back to the sub's own paymentCode and then to "300".
     */
    private String findPaymentCode (Instance sub) {
        Instance ex = fac.getType ("ExcisePaymentCodeClassifier").newInstance ();
        Util.set (ex, Util.get (sub, "longDesc"), "name");
        Util.set (ex, currentDate, "onDate");
        Util.set (ex, currentDate, "offDate");
        Util.set (ex, Util.get (sub, "nomenclatureCode"), "nomenclatureCode");
        PredictableType ct = (PredictableType) ex.getType ();
        ct.setPageSize (-1);
        Collection <Instance> col = ct.filterByExample ("Equals", ex).getInstances ();
        if (col.size () > 0) {
            ex = col.iterator ().next ();
        }
        String pc = (String) Util.get (ex, "paymentCode");
        if (pc == null) {
            pc = (String) Util.get (sub, "paymentCode");
        }
        if (pc == null) {
            pc = "300";
        }
        return pc;
    }

    /**
     * With no tax id yet, privilege code ПД selects the tax entry whose percentValue is 10.0. An
     * existing id is re-resolved through findInstance, which can replace it with the first entry's
     * id.
     */
    private void checkTax () {
        Collection <Instance> col = pay.getCollectionTax ();
        if (uo.getTaxId () == null) {
            String code = (String) get (ware, "privilege4.code");
            if ("ПД".equals (code)) {
                Instance sub = findInstanceByValue (col, "percentValue", 10.0F);
                if (sub != null) {
                    uo.setTaxId (sub.id ());
                }
            }
        } else {
            Instance sub = findInstance (col, uo.getTaxId ());
            if (sub != null) {
                uo.setTaxId (sub.id ());
            }
        }
    }

    /**
     * Returns the entry with the given id. It returns the first entry when id is null or not
     * found, and null only when the collection is empty. For example, id 7 among entries with ids
     * 3 and 5 returns the entry with id 3.
     */
    private Instance findInstance (Collection <Instance> col, Long id) {
        if (id == null) {
            if (col.size () > 0) {
                return col.iterator ().next ();
            }
        } else {
            for (Iterator iter = col.iterator (); iter.hasNext ();) {
                Instance in = (Instance) iter.next ();
                if (in.id ().equals (id)) {
                    return in;
                }
            }
            if (col.size () > 0) {
                return col.iterator ().next ();
            }

        }
        return null;
    }
}
