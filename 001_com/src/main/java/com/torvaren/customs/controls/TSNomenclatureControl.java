/*
 * Builds the field choices, messages and startup script for a nomenclature selection in a customs
 * form, on top of the JSON prepared by the parent control. When the collection holds exactly one
 * row, it resolves a tariff unit object for that code at a date taken from the ware, the
 * declaration or the global date. It then offers choices for additional, special-duty and excise
 * units and shows any special description requirements; otherwise it offers blank defaults. The
 * field unitObj is shared state: defineTariffControl must fill it before defineConditions,
 * findUnitByCode or defineCommands read it. findPaymentUnitCode runs SQL directly, with a WHERE
 * clause built by makeSubNomenclatureConditions and makeOnOff.
 */
package com.torvaren.customs.controls;

import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.condition.activity.DTNomenclatureControl;
import com.torvaren.customs.controls.json.Choice;
import com.torvaren.customs.tariff.control.TariffControl;
import com.torvaren.customs.tariff.control.UnitsObject;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;
import org.hibernate.Session;

public class TSNomenclatureControl extends SynchronizeControl{
    
	private Logger log = Logger.getLogger(getClass());
	/**
	 * Null until defineTariffControl runs; holds the units allowed for the selected code.
	 */
	protected UnitsObject unitObj;
	/**
	 * Each non-empty unit code that defineConditions turns into a choice is appended here; nothing
	 * in this class clears it.
	 */
	private List<String> condCodes = new ArrayList<String>();
	
	/**
	 * The single-row branch keeps a fixed order: defineTariffControl fills unitObj, which the tab
	 * setup, conditions and commands all read. The session entry for long names is removed in both
	 * branches.
	 */
	protected void createJSON(Collection<Instance> col, Parameters param, String name) throws Exception{
		super.createJSON(col, param, name);
		if (col.size()==1){
			String nomCode = (String)Util.get(getInstance(),"code");
			defineTariffControl();
			DTNomenclatureControl.setTabs(current, unitObj, col.iterator().next(), nomCode);
			Instance in=getInstance();
			defineConditions(in);
			defineCommands(in);
			defineRequirements(in);
		}
		else{
			DTNomenclatureControl.set(current, request);
			defineDefault();
		}
		defineScript(current);
		current.removeSessionObject("ArrayOfNomenclatureLongNames");
	}
	/**
	 * Used when the collection has zero or several rows: every unit and quantity field gets an
	 * empty value in slot 0.
	 */
	protected void defineDefault(){
		Choice ch=new Choice();
		ch.add("unitAdd.code", "Код доп. ед. изм.(№ 41а)", "", 0);
		ch.add("unitAmount", "41", "", 0);
		ch.add("unitAdd.short", "Кр. наим.", "", 0);
		ch.add("unit.short", "Кр. наим. ед. изм.(спец.)", "", 0);
		ch.add("unitExcise.short", "Кр. наим. ед. изм.(акциз)", "", 0);
		ch.add("unitExcise.code", "Код. ед. изм.(акциз)", "", 0);
		ch.add("unit.code", "Код ед. изм.(спец.)", "", 0);
		ch.add("quantity", "Кол-во (спец.)", "", 0);
		ch.add("exciseQuantity", "Кол-во (акциз)", "", 0);
		ch.add("exciseCount", "Количество акцизных марок (№9)", "", 0);
		definition.addChoice(ch);
	}
	/**
	 * Date choice: an STWare uses its liabilityDate when set; any other form uses applyRateDate of
	 * the session's global_instance. If either yields null, the global date is used. For example,
	 * an STWare with no liabilityDate goes straight to the global date without consulting the
	 * declaration. unitCode and unitCode3 are passed to init in that order, skipping empty ones;
	 * direction comes from the parent form.
	 */
	protected void defineTariffControl() throws UJSException{
		Form pf=(Form)current.getParent().getSessionObject("_form");
		Form form=(Form)current.getSessionObject("_form");
		Date globalDate=null;
		Instance ware=form.getInstance();
		if (Util.instanceOf(ware, "STWare")){
			if (!Util.isEmptyOrNull(ware, "liabilityDate")) globalDate=(Date)Util.get(ware,"liabilityDate");
		}
		else{
			Instance dec=(Instance)request.getSession().getAttribute("global_instance");
			if (dec!=null) globalDate=(Date)Util.get(dec,"applyRateDate");
		}
		if (globalDate==null){
			globalDate=Util.getGlobalDate(request);
		}
		
		Instance in=getInstance();
		List<String> codes=new ArrayList<String>();
		String tmp=(String)Util.get(in,"unitCode");
		if (tmp!=null && tmp.length()!=0) codes.add(tmp);
		tmp=(String)Util.get(in,"unitCode3");
		if (tmp!=null && tmp.length()!=0) codes.add(tmp);
		Session session = (Session)request.getSession().getAttribute("hibernate_session");
		String nomCode=(String)Util.get(in,"code");
		TariffControl con=new TariffControl(session, current.getTypeFactory(),nomCode,globalDate,DefineDirection.isImport(pf.getType(),pf.getInstance()));
		con.init(codes);
		unitObj=con.getUnitObject();
	}
	/**
	 * unitCode fills slot 0 and unitCode3 fills slot 1. A code of "000" also adds an empty
	 * unitAmount to that slot.
	 */
	protected void defineConditions(Instance in){
		Choice ch=new Choice();
		String tmp=(String)Util.get(in,"unitCode");
		if (tmp!=null && tmp.length()!=0){
			Instance ui=findUnitByCode(tmp);
			ch.add("unitAdd.code", "Код доп. ед. изм.(№ 41а)", tmp, 0);
			ch.add("unitAdd.short", "Кр. наим.", 
				Format.c(Util.get(ui,"short")), 0);
			if ("000".equals(tmp)){
				ch.add("unitAmount", "41", "", 0);
			}
			condCodes.add(tmp);
		}
		tmp=(String)Util.get(in,"unitCode3");
		if (tmp!=null && tmp.length()!=0){
			Instance ui=findUnitByCode(tmp);
			ch.add("unitAdd.code", "Код доп. ед. изм.(№ 41а)", tmp, 1);
			ch.add("unitAdd.short", "Кр. наим.", 
				Format.c(Util.get(ui,"short")), 1);
			if ("000".equals(tmp)){
				ch.add("unitAmount", "41", "", 1);
			}
			condCodes.add(tmp);
		}
		if (ch.getValues().size()>0){
			definition.addChoice(ch);
		}
		else{
			ch.add("unitAdd.code", "Код доп. ед. изм.(№ 41а)", "", 0);
			ch.add("unitAdd.short", "Кр. наим.", "", 0);
			ch.add("unitAmount", "41", "", 0);
			if (Util.get(in, "code")!=null&&
					Util.get(in, "code").toString().startsWith("2404"))
			{
				ch.removeAllChoises();
				ch.add("unitAdd.code", "Код доп. ед. изм.(№ 41а)", null, 0);
				ch.add("unitAdd.short", "Кр. наим.", null, 0);
				ch.add("unitAdd.code", "Код доп. ед. изм.(№ 41а)", "796", 1);
				ch.add("unitAdd.short", "Кр. наим.", "ШТ", 1);
			}
			definition.addChoice(ch);
		}
	}
	/**
	 * Linear scan of all units of unitObj; returns the first unit whose code equals the argument,
	 * or null when none matches.
	 */
	private Instance findUnitByCode(String code){
		Iterator iterator = unitObj.getAllUnit().iterator();
		Instance u;
		String tmp;
		while (iterator.hasNext()) {
			u=(Instance)iterator.next();
			tmp=(String)Util.get(u,"code");
			if (tmp.equals(code)) return u;
		}
		return null;
	}
	/**
	 * Builds two choices: ch1 for special-duty units and ch2 for excise units, each with slots
	 * numbered from 0 in unit order. Unit code 238 is offered as 214 / КВт in both.
	 */
	protected void defineCommands(Instance in){
		Form f=(Form)current.getSessionObject("_form");
		Instance decl=(Instance)Util.get(f.getInstance(),"declaration");
		boolean isDT=decl!=null && (Util.instanceOf(decl,"DTDeclaration"));
		boolean isTD=decl!=null && (Util.instanceOf(decl,"TDDeclaration"));
		boolean isEPI=decl!=null && (Util.instanceOf(decl,"EpiDeclaration"));
		String tmp="";
		Choice ch1=new Choice();
		int i=0;
		if (unitObj.getDutyUnit().size()>0){
			for (Instance u:unitObj.getDutyUnit()){
				tmp=defineUnitShort(u);
				if ("238".equals(Util.get(u,"code"))){
					ch1.add("unit.code", "Код наим. ед. изм.(спец.)", "214",i);
					ch1.add("unit.short", "Кр. наим. ед. изм.(спец.)", "КВт",i++);
				}
				else{
					ch1.add("unit.code", "Код наим. ед. изм.(спец.)", Util.get(u,"code"),i);
					ch1.add("unit.short", "Кр. наим. ед. изм.(спец.)", tmp,i++);
					if (isDT && "168".equals(Util.get(u,"code"))){
						String specQuantity=defineSpecialQuantity();
						// i was already advanced by the add above, so i-1 puts the tonnage on the
						// same slot as unit 168.
						if (specQuantity.length()>0)
							ch1.add("quantity", "Кол-во (спец.)", specQuantity, i-1);
					}
				}
			}
		}
		else if (isDT && Util.get(in, "code")!=null&&
				(Util.get(in, "code").toString().startsWith("2404")||
						Util.get(in, "code").toString().equals("8543400000")))
		{
			ch1.removeAllChoises();
			ch1.add("unit.code", "Код наим. ед. изм.(спец)", null,i);
			ch1.add("unit.short", "Кр. наим. ед. изм.(спец)", null,i);
			ch1.add("unit.code", "Код наим. ед. изм.(спец)", "111",1);
			ch1.add("unit.short", "Кр. наим. ед. изм.(спец)", "СМЗ, МЛ",1);
		}
		Choice ch2=new Choice();
		if (unitObj.getExciseUnit().size()>0){
			i=0;
			for (Iterator iterator = unitObj.getExciseUnit().iterator();iterator.hasNext();) {
				Instance u=(Instance)iterator.next();
				tmp=defineUnitShort(u);
				if ("238".equals(Util.get(u,"code"))){
					ch2.add("unitExcise.code", "Код наим. ед. изм.(акциз)", "214",i);
					ch2.add("unitExcise.short", "Кр. наим. ед. изм.(акциз)", "КВт",i++);
				}
				else{
					ch2.add("unitExcise.code", "Код наим. ед. изм.(акциз)", Util.get(u,"code"),i);
					ch2.add("unitExcise.short", "Кр. наим. ед. изм.(акциз)", tmp,i++);
				}
			}
			// For a DT with a "2404" code, an empty slot is appended after the last excise unit.
			if (isDT && Util.get(in, "code")!=null&&
					Util.get(in, "code").toString().startsWith("2404"))
			{
				ch2.add("unitExcise.code", "Код. ед. изм.(акциз)", null, i);
				ch2.add("unitExcise.short", "Кр. наим. ед. изм.(акциз)", null, i++);
			}
		}
		if (ch1.getValues().size()>0){
			definition.addChoice(ch1);
		}
		else{
			// Still no special unit: if the declaration is DT, TD or Epi and a payment type for
			// this code uses unit 168, the field is prefilled with 168 / Т and the net weight in
			// tons. Otherwise all three fields are blank.
			if ((isDT||isTD||isEPI) && findPaymentUnitCode(decl, "168")){
				ch1.add("unit.code", "Код наим. ед. изм.(спец.)", "168",0);
				ch1.add("unit.short", "Кр. наим. ед. изм.(спец.)", "Т",0);
				String specQuantity=defineSpecialQuantity();
				ch1.add("quantity", "Кол-во (спец.)", specQuantity.length()>0?specQuantity:"", 0);
			}
			else{
				ch1.add("unit.code", "Код ед. изм.(спец.)", "", 0);
				ch1.add("unit.short", "Кр. наим. ед. изм.(спец.)", "", 0);
				ch1.add("quantity", "Кол-во (спец.)", "", 0);
			}
			definition.addChoice(ch1);
		}
		if (ch2.getValues().size()>0){
			definition.addChoice(ch2);
		}
		else{
			ch2.add("unitExcise.code", "Код. ед. изм.(акциз)", "", 0);
			ch2.add("unitExcise.short", "Кр. наим. ед. изм.(акциз)", "", 0);
			ch2.add("exciseQuantity", "Кол-во (акциз)", "", 0);
			ch2.add("exciseCount", "Количество акцизных марок (№9)", "", 0);
			definition.addChoice(ch2);
		}
	}
	private String defineUnitShort(Instance u){
		String tmp="";
		tmp=Format.c(Util.get(u,"short"));
		return tmp;
	}
	/**
	 * Queries SpecialRequirementClassifier by example: onDate and offDate are both the global
	 * date, plus the nomenclature code, filtered with "OnOffInsert" at a page size of 10.
	 */
	private void defineRequirements(Instance in)  {
		TypeFactory fac= current.getTypeFactory();
		PredictableType ct= (PredictableType)fac.getType("SpecialRequirementClassifier");
		Instance curr=ct.newInstance();
		Date globalDate=Util.getGlobalDate(request);
		Util.set(curr,globalDate,"onDate");
		Util.set(curr,globalDate,"offDate");
		Util.set(curr,Util.get(in, "code"), "nomenclatureCode");
		ct.setPageSize(10);
		@SuppressWarnings("unchecked") PageableCollection<Instance> col= (PageableCollection<Instance>)ct.filterByExample("OnOffInsert", curr).getInstances();
		defineMessages(col);
	}
	/**
	 * Adds one message only when at least one requirement exists: a heading, then each row's name
	 * and requirement text separated by blank lines.
	 */
	private void defineMessages(Collection<Instance> col){
		StringBuffer sb=new StringBuffer();
		sb.append("Спецальные требования к описанию товара (Графа 31)!\n");
		if (col.size()>0){
			for(Instance tmp:col){
				String name=(String)Util.get(tmp, "name");
				String req=(String)Util.get(tmp,"requirement");
				sb.append(name+"\n");
				sb.append(req+"\n\n");
			}
			definition.addMessage(sb.toString());
		}
	}
	/**
	 * Skips list element 0: for a list [a, b, c] it emits tabIndexz[1]='b';tabIndexz[2]='c'; then
	 * setTabIndexez(). With no list in the session, no script is added.
	 */
	private void defineScript(Context ctx){
		@SuppressWarnings("unchecked") List<String> list = (List<String>)ctx.getSessionObject("_nomenclature_");
		if (list == null) return;
		StringBuffer buff = new StringBuffer();
		for (int i = 1; i < list.size(); i++)
			buff.append("getTop().work.workInside.tabIndexz[").append(i).append("]=").append("'").append(list.get(i)).append("';");
		buff.append("getTop().work.workInside.setTabIndexez();");
		definition.addRunBefore(buff.toString());
	}
	/**
	 * Counts payment-type / sub-nomenclature / nomenclature rows matching the code, unit and
	 * direction; true when the count is above zero. The reference date is the declaration date, or
	 * the current date when that is null. On SQLException the error is logged and false is
	 * returned. The finally block commits the session's connection if it is still open.
	 */
	protected boolean findPaymentUnitCode(Instance dec,String unitCode) {
		boolean res=false;
		String tmp="select count(*) as totalC from PaymentsType"+
			" AS pt INNER JOIN SubNomenclature"+
			" AS sub INNER JOIN Nomenclature"+
			" AS nom ON nom.code = sub.nomenclatureCode ON sub.paymentTypeCode = pt.code where "+makeSubNomenclatureConditions();
		log.info("Searching unitCode in SubNomenclatures"); 
		log.info(tmp);
		long start=System.currentTimeMillis();
		Session session = (Session)request.getSession().getAttribute("hibernate_session");
		Connection con=null;
		try{
			con=session.connection();
			PreparedStatement ps = con.prepareStatement(tmp);
			Date currentDate=Util.get(dec, "declarationDate") == null
					? Util.getCurrentDate()
					: (Date) Util.get(dec, "declarationDate");
			// on/off date parameters for the three joined tables
			for(int i=0;i<6;i++){
				ps.setDate(i + 1, new java.sql.Date(currentDate.getTime()));
			}
			String code = (String)Util.get(getInstance(), "code");
			boolean direction=DefineDirection.isImport(dec.getType(), dec);
			// Parameters 1 to 6 are the dates, so the code, unit and direction take 7, 8 and 9.
			// This matches the placeholder order of makeSubNomenclatureConditions.
			int j=7;
			ps.setString(j++, code);
			ps.setString(j++, unitCode);
			ps.setBoolean(j++, direction);
			ResultSet rs = ps.executeQuery();
			long end=System.currentTimeMillis();
			log.info("Call Payments : "+(end-start));
			if (rs.next()){
				if (rs.getInt(1)>0) res=true;
			}
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		} catch (SQLException e) {  
			log.error(e.getMessage(), e);
			log.info("Невозможно выполнить SQL операцию.");
		}
		finally{
			try {
				if (con != null && !con.isClosed()) con.commit();
			} catch (SQLException e) {e.printStackTrace();}
		}
		return res;
	}
	/**
	 * Placeholder order: six validity dates, then nom.code, sub.unitCode and pt.direction; callers
	 * must bind in that order. A null direction matches either direction, and paymentType 3 is
	 * excluded.
	 */
	protected String makeSubNomenclatureConditions(){
		StringBuffer s=new StringBuffer();
		s.append(makeOnOff(new String[]{"pt","sub","nom"}));
		s.append(" and ");
		s.append("nom.code=?");
		s.append(" and ");
		s.append("sub.unitCode=?");
		s.append(" and ");
		s.append("(pt.direction=? or pt.direction is null)");
		s.append(" and ");
		s.append("pt.paymentType <> 3");
		return s.toString();
	}
	/**
	 * Each prefix adds two placeholders, joined by " and ". For {"pt","sub"}: pt.onDate<=? and
	 * (pt.offDate>=? or pt.offDate is null) and sub.onDate<=? and (sub.offDate>=? or sub.offDate
	 * is null).
	 */
	protected String makeOnOff(String[] prefixes){
		StringBuffer s=new StringBuffer();
		for(int i=0;i<prefixes.length;i++){
			s.append(makeOnOff(prefixes[i]));
			if (prefixes.length-1!=i){
				s.append(" and ");
			}
		}
		return s.toString();
	}
	private String makeOnOff(String prefix){
		return prefix+".onDate<=? and ("+prefix+".offDate>=? or "+prefix+".offDate is null)";
	}
	/**
	 * Multiplies netWeight by 0.001 through its decimal string, so binary noise of the double is
	 * not carried over. Results under 0.1 keep 4 places, others 2, rounding half up. For example,
	 * 85 gives 0.0850 and 1234.5 gives 1.23. Returns "" when netWeight is empty.
	 */
	private String defineSpecialQuantity(){
		Instance ware=((Form)current.getSessionObject("_form")).getInstance();
		if(!Util.isEmptyOrNull(ware, "netWeight")){
			Double grams=(Double)Util.get(ware, "netWeight");
			BigDecimal grTons=new BigDecimal(grams+"").multiply(new BigDecimal("0.001"));
			if (grTons.doubleValue()<0.1) grTons=grTons.setScale(4,BigDecimal.ROUND_HALF_UP);
			else  grTons=grTons.setScale(2,BigDecimal.ROUND_HALF_UP);
			return Format.c(grTons.doubleValue());
		}
		return "";
	}
}
