package com.torvaren.customs.common.payments;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Amount due for one payment code in one currency (box 47) against the amounts paid for that code
 * (box B). Paid amounts are kept per currency; only those in the currency due count towards it.
 */
public class Difference {

	private final String paymentCode;
	private final String currencyCode;
	private final BigDecimal mustPaid;
	private final Map<String, BigDecimal> paid = new HashMap<String, BigDecimal>();

	public Difference(String paymentCode, String currencyCode, double mustPaid) {
		this.paymentCode = paymentCode;
		this.currencyCode = currencyCode;
		this.mustPaid = new BigDecimal(Double.toString(mustPaid));
	}

	/**
	 * Adds a paid amount in the given currency. A null amount adds nothing.
	 */
	public void addPaidSum(String currency, Double sum) {
		if (sum == null) {
			return;
		}
		BigDecimal total = paid.get(currency);
		if (total == null) {
			total = BigDecimal.ZERO;
		}
		paid.put(currency, total.add(new BigDecimal(sum.toString())));
	}

	public String getPaymentCode() {
		return paymentCode;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public Double getMustPaid() {
		return mustPaid.doubleValue();
	}

	/**
	 * Paid in the currency due; 0 when nothing was paid in it.
	 */
	public Double getPaidSum() {
		return paidSum().doubleValue();
	}

	/**
	 * Due minus paid: positive while something is still to pay, negative for an overpayment.
	 */
	public Double getResidue() {
		return mustPaid.subtract(paidSum()).doubleValue();
	}

	private BigDecimal paidSum() {
		BigDecimal total = paid.get(currencyCode);
		return total == null ? BigDecimal.ZERO : total;
	}
}
