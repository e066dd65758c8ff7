/*
 * Recomputes the calculation rows of the declaration behind the CommonPayment found in the parent
 * session. A PSM request, marked by the isPSM parameter, hands the existing rows to ComputeBPSM.
 * It passes along the parent's "choices" map, the wareIndex parameter and the count of "psmWares".
 * Any other request clears the rows and runs ComputeB. Either way the rows are then numbered and
 * stored, and a CollectionForm over them is put in the session under "_form".
 */
package com.torvaren.customs.activity.dt.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.common.payments.ComputeB;
import com.torvaren.customs.common.payments.ComputeBPSM;
import com.torvaren.customs.common.payments.PaymentUtils;
import com.torvaren.customs.user.log.PaymentComissionLogger;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class Compute implements Activity, PaymentConstants {

	private TypeFactory fac = null;

	private CommonPayment common = null;

	private Instance dec = null;

	private Collection<Instance> cal = null;

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		common = (CommonPayment) ctx.getParent().getSessionObject("_payments_");
		Map<String, String> choices = (Map<String, String>) ctx.getParent()
				.getSessionObject("choices");

		Instance ware = common.getCustomerPayments().getWare();
		int psmWaresSize = 0;
		Boolean isPSM = false;
		if (param.getParameterValue("isPSM") != null) {
			// Only the text 'true' with its single quotes counts; a bare true leaves isPSM false.
			isPSM = param.getParameterValue("isPSM").toString().equals(
					"'true'");
			param.getParameterValue("transitExcise").equals("2");
			// psmWaresSize stays 0 unless the isPSM parameter is present.
			Collection<Instance> psmWares = (Collection<Instance>) ctx.getParent().getSessionObject("psmWares");
			psmWaresSize = psmWares.size();
		}
		String wareIndex = param.getParameterValue("wareIndex");
		
		this.fac = ctx.getTypeFactory();
		this.dec = (Instance) Util.get(ware, "declaration");
		this.cal = (Collection<Instance>) Util.get(dec,
				"calculationDetalis");

		Type type = null;
		// A DTDeclaration kind uses its own type name plus "CalculationDetails", so a type named X
		// gives XCalculationDetails. TDDeclaration kinds use TDCustomsPayments, and anything else
		// uses DTCalculationDetails.
		if (Util.instanceOfImpl(dec.getType(), "DTDeclaration")) {
			type = this.fac.getType(dec.getType().getName()
					+ "CalculationDetails");
		} else if(Util.instanceOfImpl(dec.getType(), "TDDeclaration")) {
			type = this.fac.getType("TDCustomsPayments");
		} else {
			type = this.fac.getType("DTCalculationDetails");
		}
		// The deletion is logged whenever a DTDeclaration already has rows. This happens on the
		// PSM path too, which does not clear them, and also when clearCalculation keeps them
		// because of surcharges.
		if (this.cal != null && this.cal.size()>0 && Util.instanceOf(this.dec, "DTDeclaration")) {
			new PaymentComissionLogger().logDecDeletion(request,this.dec, "DELETE_B_during_payment_calc");
		}	
		
		CollectionForm form = new CollectionForm(cal, type);

		// The PSM path skips clearCalculation, so ComputeBPSM works on the rows already present.
		// It returns early, so ComputeB never runs.
		if (isPSM) {
			ComputeBPSM b = new ComputeBPSM(fac, dec, cal, common.getEur(), common.getUsd());
			b.compute(choices,wareIndex,psmWaresSize);
			short index = 1;
			for (Instance in : cal) {
				Util.set(in, index++, "sortIndex");
				in.store();
			}
			ctx.putSessionObject("_form", form);
			return;
		}
		this.clearCalculation();
		ComputeB b = new ComputeB(fac, dec, cal, common.getEur(), common
				.getUsd(),true);
		b.compute();
		// Rows are numbered 1, 2, 3 in collection order, and each is stored with its new index.
		short index = 1;
		for (Instance in : cal) {
			Util.set(in, index++, "sortIndex");
			in.store();
		}
		ctx.putSessionObject("_form", form);
	}

	private void clearCalculation() {
		// When the declaration has surcharges, no row is deleted and ComputeB works on the rows
		// already there.
		if (PaymentUtils.hasSurcharges(dec)) {
			return;
		}
		Iterator<Instance> it = cal.iterator();
		while (it.hasNext()) {
			Instance in = it.next();
			in.delete();
		}
		cal.clear();
	}
}
