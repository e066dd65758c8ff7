/*
 * Orders payment instances by groupPayment, then mode.code ignoring case, then lineNumber,
 * specificType and numberDays, all ascending, and last by paymentSum descending. Missing
 * attributes count as 0 or the empty string.
 */
package com.torvaren.customs.activity.dt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Util;

import java.util.Comparator;

import org.configurator.Instance;

public class PaymentsComparable implements Comparator<Instance>, PaymentConstants {

  public int compare(Instance o1, Instance o2) {
    
    // Present attributes are cast directly, so groupPayment and specificType must be Short,
    // lineNumber and numberDays Integer and paymentSum Double, or a ClassCastException is thrown.
    Short group1 = Util.get(o1, "groupPayment") == null ? 0: (Short) Util.get(o1, "groupPayment");
    Short group2 = Util.get(o2, "groupPayment") == null ? 0: (Short) Util.get(o2, "groupPayment");
    
    Short spec1 = Util.get(o1, "specificType") == null ? 0: (Short) Util.get(o1, "specificType");
    Short spec2 = Util.get(o2, "specificType") == null ? 0: (Short) Util.get(o2, "specificType");
    
    Integer line1 = Util.get(o1, "lineNumber") == null ? 0: (Integer) Util.get(o1, "lineNumber");
    Integer line2 = Util.get(o2, "lineNumber") == null ? 0: (Integer) Util.get(o2, "lineNumber");
    
    String mode1 = Util.get(o1, "mode.code") == null ? "" : (String) Util.get(o1, "mode.code");
    String mode2 = Util.get(o2, "mode.code") == null ? "" : (String) Util.get(o2, "mode.code");
    
    Integer numDays1 = Util.get(o1, "numberDays") == null ? 0: (Integer) Util.get(o1, "numberDays");
    Integer numDays2 = Util.get(o2, "numberDays") == null ? 0: (Integer) Util.get(o2, "numberDays");
    
    Double sum1 = Util.get(o1, "paymentSum") == null ? 0: (Double) Util.get(o1, "paymentSum");
    Double sum2 = Util.get(o2, "paymentSum") == null ? 0: (Double) Util.get(o2, "paymentSum");
    
    if (group1.shortValue() != group2.shortValue()) {
      return group1.shortValue() > group2.shortValue() ? 1 : -1;
    }
    
    // compareToIgnoreCase returns the raw difference rather than just -1 or 1; an absent mode
    // sorts before any non-empty code.
    if (mode1.compareToIgnoreCase(mode2) != 0) return mode1.compareToIgnoreCase(mode2);
    
    if (line1.intValue() != line2.intValue()) {
      return line1.intValue() > line2.intValue() ? 1 : -1;
    }
    
    if (spec1.shortValue() != spec2.shortValue()) {
      return spec1.shortValue() > spec2.shortValue() ? 1 : -1;
    }
    
    if (numDays1.intValue() != numDays2.intValue()) {
      return numDays1.intValue() > numDays2.intValue() ? 1 : -1;
    }
    
    // Larger sums sort first: with all earlier keys equal, sums 100 and 50 make compare return -1,
    // placing 100 before 50. Exactly equal sums, including two missing ones, give 0.
    if (sum1.doubleValue() != sum2.doubleValue()) {
      return sum1.doubleValue() > sum2.doubleValue() ? -1: 1;
    }
    
    return 0;
  }
}
