package com.torvaren.customs.util;

import java.util.Collection;
import java.util.Date;

import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;

/**
 * The national (default) currency and exchange quantities. The national currency changed with
 * the denomination of 01.07.2016: before it the code is 974 (BYR, no decimals), from that day 933
 * (BYN, 2 decimals, 1 BYN = 10000 BYR).
 */
public class CurrencyUtil {

	private static final String BYR = "974";

	private static final String BYN = "933";

	private static final Date DENOMINATION = Util.getDate("01.07.2016");

	private static final double DENOMINATION_RATE = 10000d;

	/**
	 * The date that decides the national currency of the declaration: its declaration date,
	 * else today.
	 */
	public static Date getDefaultCurrencyDate(Instance dec) {
		Date date = Util.get(dec, "declarationDate");
		return date == null ? Util.getCurrentDate() : date;
	}

	public static String getDefaultCurrencyCode(Instance dec) {
		return getDefaultCurrencyCode(getDefaultCurrencyDate(dec));
	}

	/**
	 * The code of the national currency on the date (today for none).
	 */
	public static String getDefaultCurrencyCode(Date date) {
		return date != null && date.before(DENOMINATION) ? BYR : BYN;
	}

	public static String getDigitCodeByDate(Date date) {
		return getDefaultCurrencyCode(date);
	}

	public static int getDefaultCurrencyScale(Instance dec) {
		return getCurrencyScale(getDefaultCurrencyCode(dec));
	}

	public static int getDefaultCurrencyScale(Date date) {
		return getCurrencyScale(getDefaultCurrencyCode(date));
	}

	/**
	 * Decimal places of sums in the currency: none for BYR, 2 for all others.
	 */
	public static int getCurrencyScale(String code) {
		return BYR.equals(code) ? 0 : 2;
	}

	public static boolean isDefaultCurrency(String code) {
		return BYN.equals(code) || BYR.equals(code);
	}

	/**
	 * The sum converted between BYR and BYN; any other pair is returned as it is.
	 */
	public static Number convertDefaultCurrency(Double sum, String from, String to) {
		if (sum != null && BYR.equals(from) && BYN.equals(to)) {
			return Double.valueOf(sum.doubleValue() / DENOMINATION_RATE);
		}
		if (sum != null && BYN.equals(from) && BYR.equals(to)) {
			return Double.valueOf(sum.doubleValue() * DENOMINATION_RATE);
		}
		return sum;
	}

	/**
	 * The number of units the rate of the currency on the date is quoted for (the "scale" of its
	 * CurrencyExchangeClassifier row, "OnOff" filter); 1 for the national currency and when the
	 * classifier does not tell.
	 */
	public static Integer getCurrencyExchangeQuantityByDigitCode(String code, Date date) {
		if (code == null || isDefaultCurrency(code)) {
			return Integer.valueOf(1);
		}
		PredictableType type = (PredictableType) TypeFactory.newInstance()
				.getType("CurrencyExchangeClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, code, "code");
		Util.set(ex, date, "onDate");
		Util.set(ex, date, "offDate");
		Collection<Instance> col = type.filterByExample("OnOff", ex).getInstances();
		Integer quantity = col.isEmpty() ? null : (Integer) Util.get(col.iterator().next(), "scale");
		return quantity == null || quantity.intValue() == 0 ? Integer.valueOf(1) : quantity;
	}

	/**
	 * As above for the alphabetic code, found in CurrencyClassifier on the date.
	 */
	public static int getCurrencyExchangeQuantityByAlphaCode(String alpha3, Date date) {
		PredictableType type = (PredictableType) TypeFactory.newInstance().getType("CurrencyClassifier");
		Instance ex = type.newInstance();
		Util.set(ex, alpha3, "alpha3");
		Util.set(ex, date, "onDate");
		Util.set(ex, date, "offDate");
		Collection<Instance> col = type.filterByExample("OnOff", ex).getInstances();
		String code = col.isEmpty() ? null : (String) Util.get(col.iterator().next(), "code");
		return getCurrencyExchangeQuantityByDigitCode(code, date).intValue();
	}
}
