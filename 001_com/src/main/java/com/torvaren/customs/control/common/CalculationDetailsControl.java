/*
 * Checks the payments entered in column B against a fresh calculation and reports each difference
 * as a ControlError. It reads the euro and dollar rates, defaulting a missing rate to 0, and hands
 * them with the factory and declaration to ComputeB. The first pass matches each computed payment
 * to the entered payments of the same code, summed together, and reports missing or unequal sums.
 * The second pass reports entered payments that have no code or whose code was never computed.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.common.payments.ComputeB;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class CalculationDetailsControl extends CommonControl {
	public List<ControlError> validate(Map<String, Object> ctx, Type info, Instance instance) {
		List<ControlError> ctrlList = new ArrayList<ControlError>();
		// The type factory is taken from the context under "_factory_" and is passed straight to
		// ComputeB.
		TypeFactory fac = (TypeFactory) ctx.get("_factory_");
		Collection<Instance> calc = (Collection<Instance>) Util.get(instance, "calculationDetalis");

		Double usd = (Double) Util.get(instance, "currencyExchangeUSD.currency");
		Double eur = (Double) Util.get(instance, "currencyExchangeEUR.currency");
		if (usd == null) {
			usd = new Double(0);
		}
		if (eur == null) {
			eur = new Double(0);
		}

		// The list starts empty and is given to ComputeB; after compute() the loop below reads the
		// payments found in it.
		List<Instance> computed = new ArrayList<Instance>();
		ComputeB computeB = new ComputeB(fac, instance, computed, eur, usd);
		computeB.compute();
		// Collects every computed payment code so the second pass can spot entered payments that
		// should not be there.
		Set<String> set = new HashSet<String>();
		for (Instance cd : computed) {
			String code = (String) Util.get(cd, "payment.code");
			set.add(code);
			// The entered payments are regrouped for each computed code. If the same code is
			// computed twice, both are compared with the same summed total.
			Instance old = findInstanceByCode(calc, code);
			Double newVal = (Double) Util.get(cd, "sum");
			Double oldVal = (Double) Util.get(old, "sum");
			if (old == null) {
				ControlError er = new ControlError();
				er.setMessage("Не рассчитан платеж с кодом \"" + code + "\". Cумма платежа = " + Format.c(newVal));
				er.setName("calculationDetalis");
				er.setRule("CalculationDetalisJavaRule");
				er.setSeverity(getSeverity());
				er.setControlType(getControlType());
				er.setParent(null);
				ctrlList.add(er);
				continue;
			}
			// The comparison is exact Double equality, with no tolerance. For example, entered
			// sums of 100 and 50 for one code merge to 150 and pass only against a computed 150.0.
			if (!newVal.equals(oldVal)) {
				ControlError er = new ControlError();
				er.setMessage("Неправильно рассчитан платеж в Графе В с кодом \"" + code + "\". Рассчитанный платеж " + Format.c(newVal) + " <> " + Format.c(oldVal)
						+ " Введенный платеж.");
				er.setName("calculationDetalis");
				er.setRule("CalculationDetalisJavaRule");
				er.setSeverity(getSeverity());
				er.setControlType(getControlType());
				er.setParent(null);
				ctrlList.add(er);
			}
		}
		if (calc != null) {
			// Each entered payment is checked on its own. A payment without a code is reported
			// once and is not also tested against the set.
			for (Instance cd : calc) {
				String code = (String) Util.get(cd, "payment.code");
				if (code == null) {
					ControlError er = new ControlError();
					er.setMessage("В одном из платежей в Графе В нет кода платежа.");
					er.setName("calculationDetalis");
					er.setSeverity(getSeverity());
					er.setRule("CalculationDetalisJavaRule");
					er.setControlType(getControlType());
					er.setParent(null);
					ctrlList.add(er);
					continue;
				}
				if (!set.contains(code)) {
					ControlError er = new ControlError();
					er.setMessage("Платеж с кодом \"" + code + "\" не должен быть в Графе В.");
					er.setName("calculationDetalis");
					er.setRule("CalculationDetalisJavaRule");
					er.setSeverity(getSeverity());
					er.setControlType(getControlType());
					er.setParent(null);
					ctrlList.add(er);
					continue;
				}
			}
		} else {
			return ctrlList;
		}

		return ctrlList;
	}

	// Собирает все платежи с кодом code в один, суммируя их суммы
	private Instance findInstanceByCode(Collection<Instance> calc, String code) {
		if (calc == null) {
			return null;
		}
		Map<String, Instance> map = new HashMap<String, Instance>();
		for (Instance in : calc) {
			String payCode = (String) Util.get(in, "payment.code");
			Instance tmp = map.get(payCode);
			if (code.equals(payCode)) {
				if (tmp == null) {
					tmp = in.getType().newInstance();
					Util.copy(in, tmp, false);
					map.put(payCode, tmp);
				} else {
					Double sum = (Double) Util.get(tmp, "sum");
					if (sum == null) {
						sum = new Double(0);
					}
					Double sum1 = (Double) Util.get(in, "sum");
					if (sum1 == null) {
						sum1 = new Double(0);
					}
					// The running sum and the new sum are added as BigDecimal and then stored back
					// as a Double.
					BigDecimal bd = new BigDecimal(sum.doubleValue()).add(new BigDecimal(sum1.doubleValue()));
					Util.set(tmp, new Double(bd.doubleValue()), "sum");
				}
			}
		}
		return map.get(code);
	}

	public short getControlType() {
		return 2;
	}

	public short getSeverity() {
		return 1;
	}
}
