/*
 * The single-ware calculation step. It takes the CommonPayment stored by KtsPayment1, clears its
 * messages and applies the request parameters to the declaration form. It then installs fixed
 * common classifier instances and initializes payments for the first ware only. It ends by
 * computing substractions and leaves the initializer in the session as "_initializer_".
 */
package com.torvaren.customs.activity.kts.payments.activity;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.PaymentUtil;
import com.torvaren.customs.activity.cargo.payments.activity.PaymentInstance;
import com.torvaren.customs.activity.cargo.payments.initializer.InitializerII;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.hibernate.Session;

public class KtsPayment2 implements Activity, PaymentConstants,
		PaymentInstance {
	
	/**
	 * Set at the start of process. defineCommon reads the type factory through it, so it must be
	 * assigned before that call.
	 */
	private Context currentContext = null;
	private CommonPayment common;

	public KtsPayment2() {
	}

	public void process(Context ctx, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		currentContext = ctx;
		common = (CommonPayment) ctx.getSessionObject("_payments_");
		common.getMessages().clear();
		Session session = (Session) request.getSession().getAttribute(
				"hibernate_session");
		Form decForm = common.getDeclarationForm();
		// The form is updated before defineCommon so that dutiesCurrency and dutiesCost are read
		// with the submitted values.
		decForm.update(param);
		String d = param.getParameterValue("duties");
		defineCommon(common, d);

		Collection<Instance> col = (Collection) Util.get(decForm.getInstance(), "wares");
		Instance ware = null;
		Iterator<Instance> it = col.iterator();
		// Only the first ware is used. With no wares, ware stays null and is passed to
		// InitializerII as null.
		if(it.hasNext()) {
			ware = it.next();
		} 
				
		common.setPaymentTypeName(getPaymentInstanceName());
		InitializerII init = new InitializerII(session,
				ctx.getTypeFactory(), ware, common);
		init.init();
		init.restore();
		// The index stays at 0 while the size counts every ware, even though only one was
		// initialized.
		common.setWareIndex(0);
		common.setWareSize(col.size());
		ctx.putSessionObject("_initializer_", init);
		
		// Runs after init and restore, so it sees the state the initializer set on common.
		PaymentUtil.computeSubstractions(common);
	}

	/**
	 * Each common value is a one-element list whose single entry is also set as the selected one.
	 * The feature has code "0" and factor 1, and the payment type's feature is also "0". The
	 * sub-nomenclature factor is dutiesCost narrowed to Float, or 0 when it is null, with its
	 * currency taken from dutiesCurrency.code.
	 */
	protected void defineCommon(CommonPayment pay, String d) {
		TypeFactory fac = currentContext.getTypeFactory();

		Instance fe = fac.getType("Feature1Classifier").newInstance();
		Util.set(fe, "0", "code");
		Util.set(fe, new Float(1), "factor");
		Util.set(fe,
				"ОСОБЕННОСТИ ИСЧИСЛЕНИЯ ТАМОЖЕННЫХ СБОРОВ ЗА ТАМОЖЕННОЕ ОФОРМЛЕНИЕ ОТСУТСТВУЮТ",
				"longDesc");
		Util.set(fe, "1", "section");
		List<Instance> list = new ArrayList<Instance>();
		list.add(fe);
		pay.setCommonFeatures(list);
		pay.setCommonFeature(fe);

		Instance sub = fac.getType("SubNomenclatureClassifier").newInstance();
		Util.set(sub, "", "longDesc");
		Util.set(sub, new Short((short) 2), "specificType");
		Instance dec = pay.getDeclarationForm().getInstance();
		Util.set(sub, Util.get(dec, "dutiesCurrency.code"), "currencyCode");
		Double dc = (Double) Util.get(dec, "dutiesCost");
		Util.set(sub, dc == null ? new Float(0) : new Float(dc.doubleValue()), "factor");
		list = new ArrayList<Instance>();
		list.add(sub);
		pay.setCommonSubs(list);
		pay.setCommonSubDuties(sub);

		Instance pt = fac.getType("PaymentsTypeClassifier").newInstance();
		Util.set(
				pt,
				"Размеры таможенных сборов за таможенное оформление товаров  и транспортных средств, перемещаемых через таможенную границу Республики Беларусь",
				"longDesc");
		Util.set(pt, new Short((short) 1), "paymentType");
		Util.set(pt, "1010", "paymentCode");
		Util.set(pt, "0", "feature");
		list = new ArrayList<Instance>();
		list.add(pt);
		pay.setCommonPaymentTypes(list);
		pay.setCommonPaymentType(pt);
	}

	/**
	 * Passed to common as the payment type name in process.
	 */
	public String getPaymentInstanceName() {
		return "KDTCustomPaymentsCalculation";
	}
}
