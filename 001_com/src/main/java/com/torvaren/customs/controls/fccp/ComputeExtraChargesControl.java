package com.torvaren.customs.controls.fccp;

import com.torvaren.customs.util.Util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Extra charges of a correction form (box B): the changed sum of each payment of the declaration
 * (recalcPayments) is the total of the calculation details of that payment over all its wares.
 */
public class ComputeExtraChargesControl {

	/**
	 * Sets, after the calculation details of the ware changed, the changed sum of every payment
	 * code of the ware's declaration; a payment code without a row gets a new one. Rows of codes
	 * without details are left as they are.
	 */
	public static void set(Instance ware) {
		Instance decl = (Instance) Util.get(ware, "declaration");
		if (decl == null || !Util.isAvailable(decl.getType(), "recalcPayments")) {
			return;
		}
		Map<String, BigDecimal> sums = new LinkedHashMap<String, BigDecimal>();
		Map<String, Object> currencies = new LinkedHashMap<String, Object>();
		Collection<Instance> wares = Util.getCollection(decl, "wares");
		if (wares != null) {
			for (Instance w : wares) {
				Collection<Instance> details = Util.getCollection(w, "calculationDetalis");
				if (details == null) {
					continue;
				}
				for (Instance detail : details) {
					String code = (String) Util.get(detail, "payment.code");
					Double sum = (Double) Util.get(detail, "sum");
					if (code == null || sum == null) {
						continue;
					}
					BigDecimal total = sums.get(code);
					sums.put(code, (total == null ? BigDecimal.ZERO : total).add(new BigDecimal(sum.toString())));
					currencies.put(code, Util.get(detail, "currency.code"));
				}
			}
		}
		Collection<Instance> col = Util.getCollection(decl, "recalcPayments");
		for (Instance payment : col) {
			BigDecimal total = sums.remove((String) Util.get(payment, "mode.code"));
			if (total != null) {
				Util.set(payment, Double.valueOf(total.doubleValue()), "changedSum");
			}
		}
		Type type = Util.getAttributeType(decl.getType(), "recalcPayments");
		for (Map.Entry<String, BigDecimal> entry : sums.entrySet()) {
			Instance payment = type.newInstance();
			Util.set(payment, entry.getKey(), "mode.code");
			Util.set(payment, currencies.get(entry.getKey()), "currency.code");
			Util.set(payment, Double.valueOf(entry.getValue().doubleValue()), "changedSum");
			Util.set(payment, Short.valueOf((short) (col.size() + 1)), "sortIndex");
			col.add(payment);
		}
		decl.store();
	}
}
