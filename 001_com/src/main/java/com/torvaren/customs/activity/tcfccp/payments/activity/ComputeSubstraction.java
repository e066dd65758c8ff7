/*
 * Sets a payment's "subtraction" to paymentSum minus beforeSum, first writing 0 into either field
 * that is missing.
 */
package com.torvaren.customs.activity.tcfccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Util;

import java.math.BigDecimal;

import org.configurator.Instance;

public class ComputeSubstraction implements PaymentConstants{
	public static void compute(Instance pay)
	{
		Double before = (Double)Util.get(pay,"beforeSum");
		Double sum = (Double)Util.get(pay,"paymentSum");
		if(before==null){
			before = new Double(0);
			Util.set(pay,before,"beforeSum");
		}
		if(sum==null){
			sum = new Double(0);
			Util.set(pay,sum,"paymentSum");
		}
		Double res = subtract(sum,before);
		Util.set(pay,res,"subtraction");
	}
	public static Double subtract(Double d1,Double d2){
		// A null d2 returns d1 unchanged; a null d1 returns null.
		if(d2==null)
			return d1;
		if(d1==null)
			return null;
		// Going through the decimal strings avoids binary rounding: 0.3 minus 0.1 gives 0.2 here,
		// not 0.19999999999999998.
		BigDecimal b1 = new BigDecimal(d1.toString());
		BigDecimal b2 = new BigDecimal(d2.toString());
		return new Double(b1.subtract(b2).doubleValue());
	}
}
