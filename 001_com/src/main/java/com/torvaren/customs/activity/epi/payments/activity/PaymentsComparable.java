/*
 * Orders payment rows by groupPayment, then by mode code ignoring case, then by specificType,
 * lineNumber and numberDays in ascending order, and finally by paymentSum in descending order. A
 * missing numeric field counts as 0, and a missing mode code counts as an empty string.
 * EpiSave.sortPayments sorts with it before assigning sortIndex.
 */
package com.torvaren.customs.activity.epi.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Util;

import java.util.Comparator;

import org.configurator.Instance;

public class PaymentsComparable implements Comparator<Instance>, PaymentConstants {

	public int compare(Instance o1, Instance o2) {
		Short group1 = Util.get(o1, "groupPayment") == null ? 0 : (Short)Util.get(o1, "groupPayment");
		Short group2 = Util.get(o2, "groupPayment") == null ? 0 : (Short)Util.get(o2, "groupPayment");
		Short spec1 = Util.get(o1, "specificType") == null ? 0 : (Short)Util.get(o1, "specificType");
		Short spec2 = Util.get(o2, "specificType") == null ? 0 : (Short)Util.get(o2, "specificType");
		Integer line1 = Util.get(o1, "lineNumber") == null ? 0 : (Integer)Util.get(o1, "lineNumber");
		Integer line2 = Util.get(o2, "lineNumber") == null ? 0 : (Integer)Util.get(o2, "lineNumber");
		String mode1 = Util.get(o1, "mode.code") == null ? "" : (String)Util.get(o1, "mode.code");
		String mode2 = Util.get(o2, "mode.code") == null ? "" : (String)Util.get(o2, "mode.code");
		Integer numDays1 = Util.get(o1, "numberDays") == null ? 0 : (Integer)Util.get(o1, "numberDays");
		Integer numDays2 = Util.get(o2, "numberDays") == null ? 0 : (Integer)Util.get(o2, "numberDays");
		Double sum1 = Util.get(o1, "paymentSum") == null ? 0 : (Double)Util.get(o1, "paymentSum");
		Double sum2 = Util.get(o2, "paymentSum") == null ? 0 : (Double)Util.get(o2, "paymentSum");

		if (group1.shortValue() != group2.shortValue()) {
			return group1 > group2 ? 1 : -1;
		}
		// An empty mode code sorts before any non-empty one.
		if (mode1.compareToIgnoreCase(mode2) != 0) {
			return mode1.compareToIgnoreCase(mode2);
		}
		if (spec1.shortValue() != spec2.shortValue()) {
			return spec1 > spec2 ? 1 : -1;
		}
		if (line1.intValue() != line2.intValue()) {
			return line1 > line2 ? 1 : -1;
		}
		if (numDays1.intValue() != numDays2.intValue()) {
			return numDays1 > numDays2 ? 1 : -1;
		}
		// Larger sums come first: with every other key equal, a row with 100 sorts before a row
		// with 50. Rows equal on all keys compare as 0.
		if (sum1.doubleValue() != sum2.doubleValue()) {
			return sum1 > sum2 ? -1 : 1;
		}
		return 0;
	}

}
