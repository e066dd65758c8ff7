/*
 * Orders payment instances by groupPayment, then mode code ignoring case, then specificType, then
 * numberDays, all ascending, and last by paymentSum descending. Missing attributes count as 0, an
 * empty code or 0.0.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Util;

import java.util.Comparator;

import org.configurator.Instance;

public class PaymentsComparable implements Comparator<Instance>, PaymentConstants {
	
	public int compare(Instance o1, Instance o2) {
		Short group1 = (Util.get(o1, "groupPayment") == null)?0:(Short) Util.get(o1, "groupPayment");
		Short group2 = (Util.get(o2, "groupPayment") == null)?0:(Short) Util.get(o2, "groupPayment");
				
		Short spec1 = (Util.get(o1, "specificType") == null)?0:(Short)Util.get(o1, "specificType");
		Short spec2 = (Util.get(o2, "specificType") == null)?0:(Short)Util.get(o2, "specificType");		
		String mode1 = (Util.get(o1, "mode.code") == null)?"":(String)Util.get(o1, "mode.code");
		String mode2 = (Util.get(o2, "mode.code") == null)?"":(String)Util.get(o2, "mode.code");			
		Integer numDays1 = (Util.get(o1, "numberDays") == null)?0:(Integer)Util.get(o1, "numberDays");
		Integer numDays2 = (Util.get(o2, "numberDays") == null)?0:(Integer)Util.get(o2, "numberDays");		
		Double sum1 = (Util.get(o1, "paymentSum") == null)?0.0:(Double)Util.get(o1, "paymentSum");
		Double sum2 = (Util.get(o2, "paymentSum") == null)?0.0:(Double)Util.get(o2, "paymentSum");
		
		// A key is tested only when all earlier keys are equal. For example, two payments with the
		// same group, code, type and days but sums 100.0 and 50.0 compare as -1, placing 100.0
		// first.
		if(group1.shortValue() != group2.shortValue()){
			return (group1 > group2)? 1 : -1;
		} else if (mode1.compareToIgnoreCase(mode2) != 0) {
			return mode1.compareToIgnoreCase(mode2);
        }else if(spec1.shortValue() != spec2.shortValue()) {
        	return (spec1> spec2)? 1 : -1;        	
        } else if(numDays1.intValue() != numDays2.intValue()) {
        	return (numDays1>numDays2)? 1 : -1;
        } else if(sum1.doubleValue() != sum2.doubleValue()) {
        	// от большей к меньшей 
        	return (sum1>sum2)? -1: 1;
        }else return 0;
	}
}
