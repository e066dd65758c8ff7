/*
 * Writes the session's computed payment differences into the ware as calculation detail rows and
 * totals them. process runs the inherited save and removes every existing row from
 * calculationDetalis. It then adds one TcFccpCalculationDetails row per qualifying entry across
 * the seven payment groups. Finally it sums the rows into TotalCorrectedCost and stores the ware.
 * It expects the session "_payments_" object to hold customer payments whose ware has a detail
 * collection.
 */
package com.torvaren.customs.activity.tcfccp.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.activity.Save;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.controls.fccp.ComputeExtraChargesControl;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class TcFccpSave extends Save implements TcFccpPaymentConstants{

	/**
	 * Kept from process so that store can reach the type factory; process assigns it before any
	 * store call.
	 */
	private Context ctx = null;

	@Override
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		super.process(ctx, mapping, request, response, param);
		this.ctx = ctx;

		CommonPayment common = (CommonPayment)ctx.getSessionObject("_payments_");
		CustomerPayments pay = common.getCustomerPayments();

		// Old rows go first, so the total computed at the end counts only the rows built in this
		// run.
		deleteCalculation(pay);

		store(pay.getWare(),pay.getDuties());
		store(pay.getWare(),pay.getDuty());
		store(pay.getWare(),pay.getExcise());
		store(pay.getWare(),pay.getTax());
		store(pay.getWare(),pay.getSpecial());
		store(pay.getWare(),pay.getSpecial2());
		store(pay.getWare(),pay.getWarranty());

		computeExtraCharge(pay.getWare());
	}

	private void store(Instance ware, Payment p){
		if(p == null)
			return;

		List<Instance> list = p.getPayments();
		if(list == null)
			return;

		@SuppressWarnings("unchecked")
		Collection<Instance> col = (Collection<Instance>)Util.get(ware,"calculationDetalis");
		for(int i=0;i<list.size();i++){
			Instance in = list.get(i);
			// Each row gets fixed currency and mode codes, the entry's mode code as payment code,
			// and its subtraction as sum. Only a non-null, nonzero sum is added and stored, so an
			// entry with subtraction 0.0 leaves no row.
			Instance calc = ctx.getTypeFactory().getType("TcFccpCalculationDetails").newInstance();
			Util.set(calc,"974","currency.code");
			Util.set(calc,Util.get(in,"mode.code"),"payment.code");
			Double sum = (Double)Util.get(in,"subtraction");
			Util.set(calc,sum,"sum");
			Util.set(calc,"11","mode.code");
			if(sum != null && sum != 0){
				col.add(calc);
				calc.store();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void deleteCalculation(CustomerPayments pay){
		Instance ware = pay.getWare();
		Collection<Instance> col = (Collection<Instance>)Util.get(ware,"calculationDetalis");
		Iterator<Instance> it = col.iterator();
		while(it.hasNext()){
			Instance in = it.next();
			// Each row is taken out of the ware's collection and then deleted, leaving the
			// collection empty for store.
			it.remove();
			in.delete();
		}
	}

	@SuppressWarnings("unchecked")
	private void computeExtraCharge(Instance ware){
		Collection<Instance> col = (Collection<Instance>)Util.get(ware,"calculationDetalis");
		Iterator<Instance> it = col.iterator();
		// The collection was emptied and then refilled only with nonzero sums, so no sum here is
		// null. Example: rows 150.5 and -20.0 total 130.5, which is written as a Double before
		// ComputeExtraChargesControl.set runs and the ware is stored.
		BigDecimal sum = new BigDecimal(0);
		while(it.hasNext()){
			Instance in = it.next();
			Double ex = (Double)Util.get(in,"sum");
			sum = sum.add(new BigDecimal(ex));
		}
		Util.set(ware,new Double(sum.doubleValue()),EXTRA_CHARGE_RUB);

		ComputeExtraChargesControl.set(ware);
		ware.store();
	}
}
