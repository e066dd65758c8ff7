/*
 * For each ware that has a nomenclature code, builds a BansAndLimits holding the document names
 * and long names of NOTARIFF records in force on the declaration date. Each ware is checked
 * against nineteen list codes. The declaration comes from the parent context's form, and the
 * result list is stored in this context's session under "bans". init must run before the per-ware
 * lookups, because it sets the declaration date they read and rejects a form type that lacks a
 * "type" annotation.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.no.tariff.BansAndLimits;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.hibernate.Session;

public class ValidateBansAndLimits implements Activity {

	private static Logger log = Logger.getLogger(ValidateBansAndLimits.class);

	/**
	 * Set by init and read by processBanAndLimit, so its value carries over between calls on the
	 * same instance.
	 */
	private Date declarationDate = null;

	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			Parameters param) throws Exception {
		Context parentCtx = ctx.getParent();
		Form form = (Form) parentCtx.getSessionObject("_form");
		Instance declaration = form.getInstance();

		init(form, parentCtx, declaration);

		Collection<Instance> wares = (Collection<Instance>) Util.get(declaration, "wares");
		// With no wares, "bans" is not written, and any earlier value in the session stays.
		if (wares == null || wares.size() == 0) {
			return;
		}

		List<BansAndLimits> listBansAndLimits = new ArrayList<BansAndLimits>();
		Iterator<Instance> itwares = wares.iterator();
		while (itwares.hasNext()) {
			Instance ware = itwares.next();
			String nomenclatureCode = (String) Util.get(ware, "nomenclature.code");
			String s = (String) Util.get(ware, "description");
			// Wares without a code are skipped, so the list can hold fewer entries than there are
			// wares.
			if (StringUtil.isNullOrEmpty(nomenclatureCode)) {
				continue;
			}
			BansAndLimits banAndLimit = processBanAndLimit(parentCtx, mapping, request, response, param,
					nomenclatureCode);
			listBansAndLimits.add(banAndLimit);

		}
		ctx.putSessionObject("bans", listBansAndLimits);

	}

	private void init(Form form, Context parentCtx, Instance declaration) throws UJSException {
		// A declaration not yet dated is checked on today's date.
		declarationDate = Util.get(declaration, "declarationDate") == null ? Util.getCurrentDate()
				: (Date) Util.get(declaration, "declarationDate");

		Type type = form.getType();

		String[] str = type.getAnnotation("type");
		// A missing or empty "type" annotation stops processing before any query runs.
		if (str == null || str.length == 0) {
			throw new UJSException("В модели отсутствует тип декларации.");
		}
	}

	private BansAndLimits processBanAndLimit(Context parentCtx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param, String nomenclatureCode) throws Exception {
		BansAndLimits bal = new BansAndLimits();
		bal.setDate(declarationDate);
		bal.setNomenclatureCode(nomenclatureCode);
		// The dontVerify flag is written into the shared parameters once for each ware processed.
		param.put("dontVerify", "true");

		String requirement = "";
		List<String> waresKind=new ArrayList<String>();

		Session session = (Session) request.getSession().getAttribute("hibernate_session");
		
		Connection con = null;
		
		// One query per list code, for i from 0 to 18. The i==0 case falls to the final else
		// branch. Names and long names from all queries accumulate together.
		for(int i = 0; i<=18; i++ ){
			try {
				String obj="";
				if (i==1){
					obj="3569270";
				}else if(i==2){
					obj="3434838";
				}else if(i==3){
					obj="3610092";	
				}else if(i==4){
					obj="3569267";
				}else if(i==18){
					obj="4626696";
				}else if(i==5){
					obj="5122374";
				}else if(i==6){
					obj="5122056";
				}else if(i==7){
					obj="5122058";
				}else if(i==8){
					obj="5086988";
				}else if(i==9){
					obj="5024904";
				}else if(i==10){
					obj="5122060";
				}else if(i==11){
					obj="5086990";
				}else if(i==12){
					obj="5086992";
				}else if(i==13){
					obj="5086994";
				}else if(i==14){
					obj="5122062";
				}else if(i==15){
					obj="5122156";
				}else if (i==16){
					obj="5122378";
				}else if (i==17){
					obj="5122433";
				}else{
					obj="5122414";
				}
				// A connection is taken from the Hibernate session on each pass and committed
				// afterwards.
				con = session.connection();
				
				StringBuffer	req	=	new StringBuffer( 1024 );
				req.append("SELECT doc.name, ntf.longname, max(ntf.ondate) from NOTARIFF");
				req.append(" as ntf inner join document as doc on ntf.basison = doc.number");
				req.append(" where ntf.notarifflistcode = ?");
				req.append(" and ntf.ondate <= ? and ntf.offdate >= ?");
				
				req.append(" and (ntf.nomenclaturecode in (");
				  
				// Number of code prefixes to match exactly. A 10-digit code gives 3 (its first 2,
				// 4 and 6 digits), a 5-digit code gives 2, and a 3-digit code gives 1.
				int idx = nomenclatureCode.length()>6 ? 3 : nomenclatureCode.length()>4 ? 2 : nomenclatureCode.length()>2 ? 1 : 0;
				  
				for (int j=0; j<idx; j++) {
					req.append("?");
					if (j+1 != idx)  req.append(",");
				}
				  
				req.append(") or ntf.nomenclaturecode like ?)");	
				req.append(" group by doc.name, ntf.longname order by doc.name desc" );
				
				log.info("sql for db - " + req.toString());

				PreparedStatement p = con.prepareStatement(req.toString());
				p.setString(1, obj);
				p.setDate(2, new java.sql.Date(bal.getDate().getTime()));
				p.setDate(3, new java.sql.Date(bal.getDate().getTime()));
				// The cases fall through, so idx 3 binds parameters 6, 5 and 4, idx 2 binds 5 and
				// 4, and idx 1 binds 4. For the code 8703231990, that is "870323", "8703" and
				// "87".
				switch (idx) {
			    	case 3:
			    		p.setString(6, nomenclatureCode.substring(0, 6)); 
			    	case 2:
			    		p.setString(5, nomenclatureCode.substring(0, 4)); 
			    	case 1:
			    		p.setString(4, nomenclatureCode.substring(0, 2));
			    }
				p.setString( 4+idx, nomenclatureCode );
				// The LIKE pattern takes the parameter after the prefixes, for example index 7
				// when idx is 3, and matches every code that starts with the full code.
				p.setString( 4+idx, nomenclatureCode + "%" );

				System.out.println(p.toString());
				System.out.println(p);
				ResultSet set = p.executeQuery();
				while (set.next()) {
					// Each returned row appends "name," to the shared requirement string. Rows
					// from all nineteen queries accumulate together.
					requirement += set.getString(1) + ",";
					waresKind.add(set.getString(2));
				}
				p.close();
				con.commit();
			} catch (SQLException e) {
				e.printStackTrace();
				throw new UJSException("Невозможно выполнить SQL операцию.", e);
			}finally{
				try {
					if(con != null && !con.isClosed()){
						con.commit();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		// The whole accumulated string is kept, including the comma after the last name.
		String requirements = requirement.substring(0, requirement.length());
		bal.setWareKind(waresKind);
		bal.setRequirements(requirements);
		return bal;
	}

}
