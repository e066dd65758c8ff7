/*
 * Relabels and splits customs payments for a declaration after the base initializer has computed
 * or restored them. A payment qualifies when its feature code is "ИУ" and its mode code appears in
 * the declaration's DelayPaymentsList. The declaration's installment stage then decides what
 * happens. If the stage is set and is not 12, a new payment of the KDT calculation type is
 * appended with feature "УМ", and the original becomes "РП" and exempt. Otherwise the original
 * only becomes "ВУ" and is not exempt. The constructor reads the declaration state once, and
 * update and restore both run the same pass over all seven payment groups.
 */
package com.torvaren.customs.activity.cargo.payments.initializer;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.activity.cargo.payments.objects.UpdateState;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.UJSException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

/**
 * Инициализатор платежей КДТ: платежи с особенностью ИУ по кодам отсрочки из декларации
 * делятся по этапам рассрочки
 */
public class KdtInitializerII extends InitializerII{

	/**
	 * List of deferral codes from the declaration; a payment matches when its mode code is one of
	 * the codes in this string.
	 */
	private String g48Codes;
	/**
	 * Number of installment stages from the declaration; null or 12 sends matching payments down
	 * the no-split branch of checkPaymentsStage.
	 */
	private Integer installmentStage;
	/**
	 * Type used to create the split-off payment for each matching entry; it is looked up once here
	 * rather than per payment.
	 */
	private PredictableType paymentType;
	
	public KdtInitializerII(Session session, TypeFactory fac, Instance ware, CommonPayment common) {
		
		super(session, fac, ware, common);
		Instance dec = (Instance) Util.get(ware, "declaration");
		g48Codes = (String) Util.get(dec, "DelayPaymentsList");
		// Defaulting to an empty string keeps the split in checkPaymentsStage from running on
		// null.
		if(g48Codes == null)
			g48Codes = "";
		installmentStage = (Integer) Util.get(dec, "installmentStage");
        paymentType = (PredictableType) fac.getType("KDTCustomPaymentsCalculation");
	}

	@Override
	public CustomerPayments update(UpdateState state, boolean isInit) throws UJSException {
		
		super.update(state, isInit);
		
		// Runs only after the base update has filled pay; each handled entry loses feature code
		// "ИУ", so a repeated pass does not split it twice.
		checkPaymentsStage(pay.getDuty());
		checkPaymentsStage(pay.getDuties());
		checkPaymentsStage(pay.getExcise());
		checkPaymentsStage(pay.getTax());
		checkPaymentsStage(pay.getSpecial());
		checkPaymentsStage(pay.getWarranty());
		checkPaymentsStage(pay.getSpecial2());
		
		return pay;	
	}

	@Override
	public CustomerPayments restore(){
		
		super.restore();
		
		// Restored payments get the same relabelling and split as freshly computed ones.
		checkPaymentsStage(pay.getDuty());
		checkPaymentsStage(pay.getDuties());
		checkPaymentsStage(pay.getExcise());
		checkPaymentsStage(pay.getTax());
		checkPaymentsStage(pay.getSpecial());
		checkPaymentsStage(pay.getWarranty());
		checkPaymentsStage(pay.getSpecial2());
		
		return pay;
	}
	
	private void checkPaymentsStage(Payment payment) {
		if (payment == null || payment.getPayments() == null)
			return;
		// Iterate over a snapshot because new payments are appended to the live list inside the
		// loop; this also keeps the appended entries from being visited.
		List<Instance> payments = new ArrayList<Instance>();
		payments.addAll(payment.getPayments());
		for (Instance in : payments) {
			// The code list is cut at every run of non-alphanumeric characters, so "10, 20;30"
			// yields 10, 20 and 30, and the mode code must equal one of them exactly.
			if ("ИУ".equals(Util.get(in, "featureCode.code")) && Arrays.asList(g48Codes.split("[^\\p{Alnum}]+")).contains((String)Util.get(in, "mode.code"))) {
				if (installmentStage != null && installmentStage != 12) {
					Instance newPayment = paymentType.newInstance();
			    	Util.copyWithoutRef(in, newPayment);
			    	Util.set(newPayment, pay.getWare(), "ware");
			    	Util.set(newPayment, pay.getDeclaration(), "declaration");
			    	Util.set(newPayment, "УМ", "featureCode.code");
			    	
			    	Double basis = (Double) Util.get(in, "paymentSum");
			    	Util.set(newPayment, basis, "basis");
			    	Util.set(newPayment, "", "unit");
			    	Util.set(newPayment, null, "rate");
			    	Util.set(newPayment, installmentStage, "numberStages");
			    	// Divides and rounds HALF_UP at the declaration's currency scale before
			    	// multiplying by the stage: with scale 2, basis 1000 and stage 5, 1000/12 =
			    	// 83.33 and 83.33 × 5 = 416.65.
			    	BigDecimal sum = BigDecimal.valueOf(basis).divide(new BigDecimal(12), CurrencyUtil.getDefaultCurrencyScale(pay.getDeclaration()), RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(installmentStage));
			    	Util.set(newPayment, sum.doubleValue(), "paymentSum");
			    	Util.set(newPayment, null, "beforeSum");
			    	
			    	Util.set(newPayment, false, "exemption");
			    	
			    	// Added to the real list, not the snapshot, so the group ends with both the
			    	// relabelled original and its split part.
			    	payment.getPayments().add(newPayment);
			    	
			    	Util.set(in, "РП", "featureCode.code");
			    	Util.set(in, true, "exemption");
				} else {
					// Without a usable stage the entry is only relabelled and not marked exempt;
					// no new payment is added.
					Util.set(in, "ВУ", "featureCode.code");
					Util.set(in, false, "exemption");						
				}
			}
		}
	}

}
