/*
 * Null-tolerant helpers that add and subtract sums through BigDecimal, and store a payment's
 * paymentSum minus beforeSum.
 */
package com.torvaren.customs.common.payments;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Util;

import java.math.BigDecimal;

import org.configurator.Instance;

public class ComputeSubstraction implements PaymentConstants {

	/**
	 * Missing beforeSum or paymentSum are written back as 0 first, so subtraction is never null.
	 */
	public static void compute(Instance pay) {

		Double before = (Double) Util.get(pay, "beforeSum");
		Double sum = (Double) Util.get(pay, "paymentSum");
		if (before == null) {
			before = new Double(0);
			Util.set(pay, before, "beforeSum");
		}

		if (sum == null) {
			sum = new Double(0);
			Util.set(pay, sum, "paymentSum");
		}
		Double res = ComputeSubstraction.subtract(sum, before);
		Util.set(pay, res, "subtraction");
	}

	/**
	 * A null second value returns the first; a null first gives null. Using the text form gives
	 * 0.3 minus 0.1 as 0.2, not 0.19999999999999998.
	 */
	public static Double subtract(Double d1, Double d2) {
		if (d2 == null) {
			return d1;
		}

		if (d1 == null) {
			return null;
		}

		BigDecimal b1 = new BigDecimal(d1.toString());
		BigDecimal b2 = new BigDecimal(d2.toString());
		return new Double(b1.subtract(b2).doubleValue());
	}

	public static Double add(Double d1, Double d2) {
		if (d2 == null) {
			return d1;
		}

		if (d1 == null) {
			return null;
		}

		BigDecimal b1 = new BigDecimal(d1.toString());
		BigDecimal b2 = new BigDecimal(d2.toString());
		return new Double(b1.add(b2).doubleValue());
	}
}
