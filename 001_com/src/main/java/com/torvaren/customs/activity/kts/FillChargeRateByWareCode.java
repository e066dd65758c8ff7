/*
 * Sets the declaration's duties cost to the highest rate factor found for the two-digit
 * nomenclature groups of its wares. process keeps the Hibernate session, type factory and ware
 * collection in fields, then calls init once for each payment type of kind 1 in force on the
 * global date. init builds a native SQL query, with its group list from defineCurrentGroups and
 * its date conditions from makeOnOff. The largest non-zero factor over all payment types wins.
 */
package com.torvaren.customs.activity.kts;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

public class FillChargeRateByWareCode implements Activity {
	
	/**
	 * These fields are shared with init and defineCurrentGroups, so process must set them before
	 * init runs.
	 */
	Collection<Instance> wares;
	Session session;
	TypeFactory fac;

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,Parameters param) throws Exception {
		
		session = (Session) request.getSession().getAttribute("hibernate_session");
		fac = ctx.getTypeFactory();
		Form form = (Form) ctx.getSessionObject("_form");
		Instance dec = form.getInstance();
		wares = Util.getCollection(dec, "wares");
		Date globalDate = Util.getGlobalDate(request);
		PredictableType type = (PredictableType) fac.getType("PaymentsTypeClassifier");
		type.setPageSize(-1);
		Instance in = type.newInstance();

		Util.set(in,new Short("1"),"paymentType");
		Util.set(in,globalDate,"onDate");
		Util.set(in,globalDate,"offDate");
		Collection<Instance> col = type.filterByExample("OnOff", in).getInstances();

		Double duties = new Double(0);
		// duties starts at zero and only a larger factor replaces it. When no payment type yields
		// a factor, dutiesCost is left as it was.
		if (col.size()!=0){
			Iterator<Instance> it = col.iterator();
			while (it.hasNext()){
				Instance p = it.next();
				Double selectedDuties = init(dec,p);
				if (selectedDuties!=null && selectedDuties>duties)
					duties = selectedDuties;
			}
		}
		if (duties.doubleValue()!=0)
			Util.set(dec, duties, "dutiesCost");
}

	public Double init(Instance dec, Instance payment){

		String sql = "select s.id from nomenclature n, subnomenclature s, paymentstype p where n.code=s.nomenclatureCode and p.code=s.paymentTypeCode and p.paymentType=1 and p.direction is null and ";
		sql += makeOnOff(new String[]{"n","s","p"});
		// Ordering by factor descending puts the highest rate among the matching subnomenclature
		// rows first.
		sql += " and p.id=? and n.code in (:gr_codes) order by s.factor desc";
		
		SQLQuery q = session.createSQLQuery(sql);
		Date d = (Date) Util.get(dec, "declarationDate");
		// The declaration date drives the date checks; without one, the current date is used.
		if (d==null) d = Util.getCurrentDate();
		// two date parameters for each of the three on/off conditions
		for (int i=0; i < 6; ++i)
			q.setDate(i, new java.sql.Date(d.getTime()));
		Long l = (Long) Util.get(dec, "id");

		// Index 6 comes after the six date placeholders that makeOnOff produced.
		q.setLong(6, payment.id());
		Collection<String> col = defineCurrentGroups();
		// Without any groups, no query runs and the result is null.
		if (col!=null && col.size()!=0){
			q.setParameterList("gr_codes",col);
			List list = q.list();
			if (list.size()>0){
				// Only the first id is used. Its factor is loaded through
				// SubNomenclatureClassifier, and a null or zero factor also gives null.
				BigInteger b = (BigInteger) list.get(0);
				Long l1 = new Long(b.longValue());
				Instance sub = fac.getType("SubNomenclatureClassifier").getInstance(l1);
				Float duties = (Float) Util.get(sub, "factor");
				Double doubleDuties = 0.0;
				if (duties!=null){
					doubleDuties = new Double(duties.floatValue());
					if (doubleDuties!=0.0){
						return doubleDuties;

						}
					}
				}
		}
		return null;
	}

		private Collection<String> defineCurrentGroups(){
		List<String> list = new LinkedList<String>();
		if (wares!=null){
		Iterator<Instance> it = wares.iterator();
		while (it.hasNext()){
			Instance ware = it.next();
			String code = (String) Util.get(ware, "nomenclature.code");
			// Codes shorter than two characters are skipped; for example, "8703" adds "87".
			// Duplicate groups stay in the list.
			if (code!=null && code.length()>1)
				list.add(code.substring(0,2));
			}
		} else return null;
		return list;
	}

	/**
	 * Joins one condition per alias with " and ". For {"n","s","p"} that gives three conditions
	 * and six placeholders.
	 */
	private String makeOnOff(String[] pr) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < pr.length; ++i) {
			s.append(makeOnOff(pr[i]));
			if (pr.length - 1 != i)
				s.append(" and ");
		}
		return s.toString();
	}
	
	protected String makeOnOff(String prefix) {
		return prefix + ".onDate<=? and (" + prefix + ".offDate>=? or " + prefix + ".offDate is null)";
	}
}
