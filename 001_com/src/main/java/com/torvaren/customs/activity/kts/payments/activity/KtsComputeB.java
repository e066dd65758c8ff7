/*
 * Turns customs payment data into calculation-detail instances and appends them to the inherited
 * cal collection. computeDuties builds at most one record from the duties instance. computeAny
 * folds a list of payments into exactly one record. Both then stamp the declaration, payer,
 * payment code and the "БН" mode, and call setAdditionalInfo last. clearZero afterwards prunes
 * records with nothing to show, editing the collection it is given.
 */
package com.torvaren.customs.activity.kts.payments.activity;

import com.torvaren.customs.common.payments.ComputeB;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class KtsComputeB extends ComputeB {

	public KtsComputeB(TypeFactory fac, Instance decl, Collection<Instance> cal, Double eur, Double usd) {
		super(fac, decl, cal, eur, usd);
	}

	public KtsComputeB(TypeFactory fac, Instance decl, Collection<Instance> cal, Double eur, Double usd, boolean isDef) {
		super(fac, decl, cal, eur, usd, isDef);
	}

	/**
	 * Copies the inherited accountCode and bankCode onto the record. unp.code is set only when the
	 * declaration's type is or derives from KDTDeclaration; its value is the declarant code passed
	 * through Format.c.
	 */
	protected void setAdditionalInfo(final Instance calc) {
		Util.set(calc, accountCode, "accountCode");
		Util.set(calc, bankCode, "bank.code");
		if (Util.instanceOfImpl(dec.getType(), "KDTDeclaration")) {
			Util.set(calc, Format.c(Util.get(dec, "declarant.code")), "unp.code");
		}
	}

	/**
	 * Adds nothing when duties is null, when exemption is true, or when rate is null. The rate is
	 * only checked and is never copied. The record's sum is paymentSum taken as is, so it may be
	 * null.
	 */
	protected void computeDuties() {
		if (duties == null) {
			return;
		}

		Boolean ex = (Boolean) Util.get(duties, "exemption");
		if (ex != null && ex) {
			return;
		}

		Type type = defineCalculationDetailsType();

		Double basis = (Double) Util.get(duties, "rate");
		if (basis == null) {
			return;
		}

		Double sum = (Double) Util.get(duties, "paymentSum");
		Instance calc = type.newInstance();
		Util.set(calc, Util.get(duties, "mode.code"), "payment.code");
		Util.set(calc, sum, "sum");
		// beforeSum
		Util.set(calc, Util.get(duties, "beforeSum"), "beforeSum");
		// Both currency fields get the declaration's default currency, so sum and beforeSum are
		// always in the same currency here.
		Util.set(calc, CurrencyUtil.getDefaultCurrencyCode(dec), "currency.code");
		Util.set(calc, CurrencyUtil.getDefaultCurrencyCode(dec), "beforeCurrency.code");
		Util.set(calc, "БН", "mode.code");
		Util.set(calc, dec, "declaration");
		Util.set(calc, Util.get(dec, "contractor.code"), "payer.code");
		setAdditionalInfo(calc);
		cal.add(calc);
	}

	/**
	 * Builds one record even for an empty list, with both sums 0 and ware null. Each Double goes
	 * through toString into BigDecimal, so the totals carry no binary noise. With doubles, 0.1 +
	 * 0.2 gives 0.30000000000000004; as BigDecimal "0.1" + "0.2" it gives 0.3. A null paymentSum
	 * or beforeSum counts as 0.
	 */
	protected void computeAny(List<Instance> any, String code) {
		BigDecimal res = new BigDecimal(0);
		BigDecimal before = new BigDecimal(0);
		Instance ware = null;
		for (int i = 0; i < any.size(); i++) {
			Instance payment = any.get(i);
			Double d = (Double) Util.get(payment, "paymentSum");
			if (d == null) {
				d = 0d;
			}

			Double beforeD = (Double) Util.get(payment, "beforeSum");
			if (beforeD == null) {
				beforeD = 0d;
			}
			res = res.add(new BigDecimal(d.toString()));
			before = before.add(new BigDecimal(beforeD.toString()));
			// ware is overwritten on each pass, so the last payment's ware alone decides the
			// currency below.
			ware = (Instance) Util.get(payment, "ware");
		}

		Type type = defineCalculationDetailsType();
		Instance calc = type.newInstance();
		Util.set(calc, new Double(res.doubleValue()), "sum");
		Util.set(calc, new Double(before.doubleValue()), "beforeSum");
		// "840" is used only for code "3800" when the last ware's country code is not "112". For
		// example, code "3800" with country "112" falls to the default currency, and so does code
		// "3800" when the list was empty.
		Boolean isBelarus = ware != null && Util.get(ware, "country.code") != null && "112".equals(Util.get(ware, "country.code"));
		if (code != null && ("3800".equals(code)) && !isBelarus) {
			Util.set(calc, "840", "currency.code");
			Util.set(calc, "840", "beforeCurrency.code");
		} else {
			Util.set(calc, CurrencyUtil.getDefaultCurrencyCode(dec), "currency.code");
			Util.set(calc, CurrencyUtil.getDefaultCurrencyCode(dec), "beforeCurrency.code");
		}
		Util.set(calc, dec, "declaration");
		Util.set(calc, code, "payment.code");
		Util.set(calc, "БН", "mode.code");
		Util.set(calc, Util.get(dec, "contractor.code"), "payer.code");
		setAdditionalInfo(calc);
		cal.add(calc);
	}

	/**
	 * && binds tighter than ||. An entry is kept when its sum is non-null and non-zero, or when
	 * its beforeSum is non-null at all. So sum 0 with beforeSum null is removed, but sum 0 with
	 * beforeSum 0.0 is kept. Removal goes through the iterator, so the passed collection must
	 * support remove; the same object is returned.
	 */
	protected Collection<Instance> clearZero(final Collection<Instance> col) {
		Iterator<Instance> it = col.iterator();
		while (it.hasNext()) {
			Instance in = it.next();
			Double sum = (Double) Util.get(in, "sum");
			Double prevSum = (Double) Util.get(in, "beforeSum");
			if (sum != null && sum != 0d || prevSum != null) {
				continue;
			} else {
				it.remove();
			}
		}
		return col;
	}
}
