package com.torvaren.customs.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * BigDecimal arithmetic for payments. Rounding is half-up.
 */
public class MathUtil {

	/**
	 * For divisions whose result is rounded later: 20 significant digits, half-up.
	 */
	public static final MathContext MATH_CONTEXT = new MathContext(20, RoundingMode.HALF_UP);

	/**
	 * a / b rounded half-up to scale places.
	 */
	public static BigDecimal divide(BigDecimal a, BigDecimal b, int scale) {
		return a.divide(b, scale, RoundingMode.HALF_UP);
	}

	/**
	 * a / b without a scale of its own, to MATH_CONTEXT precision.
	 */
	public static BigDecimal divideAsIs(BigDecimal a, BigDecimal b) {
		return a.divide(b, MATH_CONTEXT);
	}

	/**
	 * a + b rounded half-up to scale places.
	 */
	public static Number add(BigDecimal a, BigDecimal b, int scale) {
		return a.add(b).setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * The number of decimal places the value needs: 2 for 1.25, 0 for 3.0 and for null.
	 */
	public static int getScale(Double d) {
		if (d == null) {
			return 0;
		}
		int scale = new BigDecimal(d.toString()).stripTrailingZeros().scale();
		return scale < 0 ? 0 : scale;
	}

	public static boolean isNullOrZero(Number n) {
		return n == null || n.doubleValue() == 0d;
	}
}
