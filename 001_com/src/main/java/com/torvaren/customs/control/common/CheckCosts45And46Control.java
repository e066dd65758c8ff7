/*
 * Recomputes each ware's customs value (column 45) and statistical value (column 46) from its
 * invoice cost and the declaration's currency data, and reports any entered value that differs.
 * compute gives back null when any input it needs is missing or zero, and that ware is then
 * skipped with no error. A ware whose entered value is null is always reported.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class CheckCosts45And46Control extends CommonControl {
	/**
	 * Errors are appended to this field rather than to a new list made on each call.
	 */
	private List<ControlError> list = new ArrayList<ControlError>();

	public List<ControlError> validate(Map<String, Object> ctx, Type info, Instance instance) {
		Collection<Instance> col = (Collection<Instance>) Util.get(instance, "wares");
		if (col != null) {
			// i is the ware's position counted from 1. It also goes up for skipped wares, so the
			// number in each message matches the ware's place in the list.
			int i = 1;
			for (Instance ware : col) {
				Double c45 = (Double) Util.get(ware, "customCost");
				Double c46 = (Double) Util.get(ware, "statisticCost");
				Cost cost = compute(instance, ware, i);
				if (cost == null) {
					i++;
					continue;
				}
				// The check is exact Double equality between the entered value and the recomputed
				// whole number.
				if (c45 == null || !c45.equals(cost.getCost45())) {
					ControlError er = new ControlError();
					er.setMessage("Товар [" + i + "]. Неправильно рассчитана графа (Таможенная стоимость (№ 45)). Рассчитанная стоимость (" + Format.c(cost.getCost45()) + ") <> Введенная стоимость ("
							+ Format.c(c45) + ").");
					er.setName("Таможенная стоимость (№ 45)");
					er.setSeverity(getSeverity());
					er.setControlType(getControlType());
					er.setParent(null);
					list.add(er);
				}
				if (c46 == null || !c46.equals(cost.getCost46())) {
					ControlError er = new ControlError();
					er.setMessage("Товар [" + i + "]. Неправильно рассчитана графа (Статистическая стоимость (№ 46)). Рассчитанная стоимость (" + Format.c(cost.getCost46())
							+ ") <> Введенная стоимость (" + Format.c(c46) + ").");
					er.setName("Статистическая стоимость (№ 46)");
					er.setSeverity(getSeverity());
					er.setControlType(getControlType());
					er.setParent(null);
					list.add(er);
				}
				i++;
			}
		}
		return list;
	}

	/**
	 * Column 45 is the exchange rate divided by the currency ratio, times the invoice cost,
	 * rounded half-up to a whole number. Column 46 is that result divided by the dollar rate at
	 * scale 0. For example, a rate of 64.5 with a ratio of 10 and an invoice of 200 gives 6.45 ×
	 * 200 = 1290, and a dollar rate of 43 gives 30.
	 */
	private Cost compute(Instance dec, Instance ware, int i) {
		Double invoice = (Double) Util.get(ware, "invoiceCost");
		if (invoice == null || invoice.doubleValue() == 0) {
			return null;
		}
		Short ratio = (Short) Util.get(dec, "currencyRatio");
		if (ratio == null || ratio.shortValue() == 0) {
			return null;
		}
		Double rate = (Double) Util.get(dec, "currencyExchange.currency");
		if (rate == null || rate.doubleValue() == 0) {
			return null;
		}
		// The BigDecimals are built from the Doubles' string forms, so 64.5 is used exactly as
		// written rather than as its binary expansion.
		BigDecimal res = new BigDecimal("" + rate);
		res = MathUtil.divideAsIs(res, new BigDecimal("" + ratio));
		res = res.multiply(new BigDecimal("" + invoice));
		res = res.setScale(0, BigDecimal.ROUND_HALF_UP);
		Double curUSD = (Double) Util.get(dec, "currencyExchangeUSD.currency");
		if (curUSD == null || curUSD.doubleValue() == 0) {
			return null;
		}
		BigDecimal res46 = MathUtil.divide(res, new BigDecimal("" + curUSD), 0);
		Cost cost = new Cost();
		cost.setCost45(new Double(res.toString()));
		cost.setCost46(new Double(res46.toString()));
		return cost;
	}

	private class Cost {
		private Double cost45 = null;
		private Double cost46 = null;

		public Double getCost45() {
			return cost45;
		}

		public void setCost45(Double cost45) {
			this.cost45 = cost45;
		}

		public Double getCost46() {
			return cost46;
		}

		public void setCost46(Double cost46) {
			this.cost46 = cost46;
		}
	}

	public short getControlType() {
		return 2;
	}

	public short getSeverity() {
		return 1;
	}

}
