/*
 * Extends the base Save step for one ware's payments. After super.process runs, it prunes the
 * ware's payments, sets their currency codes and renumbers them in sorted order. The ware comes
 * from the customer payments in the session's "_payments_" CommonPayment.
 */
package com.torvaren.customs.activity.kdt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.activity.Save;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.activity.dt.payments.activity.PaymentsComparable;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;

public class KdtSave extends Save {

	private Context ctx = null;

	@Override
	@SuppressWarnings("unchecked")
	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {

		// The base save runs before any of the adjustments below.
		super.process(ctx, mapping, request, response, param);

		this.ctx = ctx;
		/**
		 * Получаем контейнер с платежами для товара
		 */
		CommonPayment common = (CommonPayment) ctx
				.getSessionObject("_payments_");
		CustomerPayments pay = common.getCustomerPayments();

		store(pay.getWare(), pay.getDuties());
		store(pay.getWare(), pay.getDuty());
		store(pay.getWare(), pay.getSpecial());
		store(pay.getWare(), pay.getSpecial2());
		store(pay.getWare(), pay.getExcise());
		store(pay.getWare(), pay.getTax());
		store(pay.getWare(), pay.getWarranty());

		Collection<Instance> col = (Collection<Instance>) Util.get(pay.getWare(), "payments");
		Iterator<Instance> it = col.iterator();

		while (it.hasNext()) {
			Instance in = it.next();

			// A payment whose feature code is not "УМ" is deleted when its rate is null, or when
			// its rate is 0 and its preceding sum is null or 0. Example: rate 0 with beforeSum
			// 120.5 is kept; rate 0 with beforeSum 0 is removed.
			if ((Util.get(in, "rate") == null
					|| (((Double) Util.get(in, "rate")).doubleValue() == 0 &&
					(Util.get(in, "beforeSum") == null || 
							((Double) Util.get(in, "beforeSum")).doubleValue() == 0))) &&
					!"УМ".equals(Util.get(in, "featureCode.code"))) {
				// Removing through the iterator keeps the loop valid over the same collection, and
				// the removed instance is then deleted.
				it.remove();
				in.delete();
				continue;
			}

			String modeCode = (String)Util.get(in, "mode.code");
			Boolean isBelarus = Util.get( pay.getWare(), "country.code" ) != null && 
							"112".equals( Util.get( pay.getWare(), "country.code" ));
			
			// Payments with mode 3800 get currency code "840" unless the ware's country code is
			// "112"; every other kept payment gets the declaration's default currency.
			if( modeCode != null && "3800".equals( modeCode ) && !isBelarus){
				Util.set( in, "840", "PaymentCurrencyCode.code" );
			} else {
				Util.set( in, CurrencyUtil.getDefaultCurrencyCode( pay.getDeclaration() ), "PaymentCurrencyCode.code");
			}

			// The tax base currency is set only for payments whose basis MathUtil.isNullOrZero
			// does not flag.
			if (!MathUtil.isNullOrZero((Double)Util.get(in, "basis"))){
				Util.set( in, CurrencyUtil.getDefaultCurrencyCode( pay.getDeclaration() ), "TaxBaseCurrencyCode.code");
			}
		}

		sortPayments(pay.getWare());
	}
	

	private void store(Instance ware, Payment p) {
		List<Instance> list = null;
		if(p == null) return;
		list = p.getPayments();
		if(list == null) return;
	}
	
	/**
	 * Copies the payments into a list, sorts it with PaymentsComparable, and assigns sortIndex 1,
	 * 2, 3 and so on in that order. The sorted list is then stored back as the ware's payments; a
	 * ware with no payments is left unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void sortPayments(Instance ware) {
		Collection<Instance> col = (Collection<Instance>)Util.get(ware, "payments");
		if(col == null) return;
		List<Instance> list = new ArrayList<Instance>();
		list.addAll(col);
		Collections.sort(list, new PaymentsComparable());
		Short ind = new Short( (short)1 );
		Short s;
		for (Instance in : list) {
			s = ind;
			ind = new Short( (short)(s.shortValue() + 1) );
			Util.set(in, s, "sortIndex");
		}
		Util.set(ware, list, "payments");
	}
}
