/*
 * Picks the duty sub-nomenclature for a payment type with a native SQL query over the
 * nomenclature, subnomenclature and paymentstype tables. init takes the first two characters of
 * each ware's nomenclature code and keeps rows valid on the declaration date, or on the current
 * date when that date is absent. It returns the highest-factor match; when one is found, it also
 * loads the feature classifier named by the payment's feature code, which getFeature then returns.
 */
package com.torvaren.customs.activity.cargo.payments.initializer;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Util;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.TypeFactory;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

/**
 * Подбирает субноменклатуру пошлины по группам кодов товаров
 */
public class DutiesInitializer extends Util implements PaymentConstants{
	/**
	 * logger
	 */
	private static Logger log = Logger.getLogger(DutiesInitializer.class);
	/**
	 * сессия
	 */
	private Session session = null;
    /**
     * фабрика
     */
    private TypeFactory fac = null;
    /**
	 * текущий платеж
	 */
	private Instance payment=null;
	private Collection<Instance> wares = null;
	private Instance feature=null;
	private Instance dec=null;
	/**
	 * 
	 * @param session
	 * @param fac
	 * @param dec
	 */
	public DutiesInitializer(Session session,TypeFactory fac,Instance dec,Instance payment){
		super();
		this.session = session;
		this.fac = fac;
		this.payment = payment;
		this.dec = dec;
		this.wares = (Collection)get(dec,"wares");
	}
	/**
	 * 
	 * @param session
	 * @param fac
	 * @param wares
	 */
	public DutiesInitializer(Session session,TypeFactory fac,Collection<Instance> wares,Instance payment){
		super();
		this.session = session;
		this.fac = fac;
		this.payment = payment;
		// The declaration, whose date the lookups use, is the first ware's.
		this.dec = wares.isEmpty() ? null : (Instance)get(wares.iterator().next(),"declaration");
		this.wares = wares;
	}
	/**
	 * Первые два знака кода номенклатуры каждого товара
	 * @return
	 */
	private Collection<String> defineCurrentGroups(){
		List<String> list = new LinkedList<String>();
		for(Iterator<Instance> it=wares.iterator();it.hasNext();){
			Instance ware = it.next();
			String code = (String)get(ware,"nomenclature.code");
			// Null codes and codes shorter than two characters are skipped. Duplicates stay: codes
			// 8703… and 8708… both add "87", which an SQL IN list tolerates.
			if(code!=null) if(code.length()>1) list.add(code.substring(0,2));
		}
		return list;
	}
	/**
	 * 
	 * @return
	 */
	public Instance init(){
		String sql="select s.id from nomenclature n, subnomenclature s, paymentstype p where n.code=s.nomenclatureCode and p.code=s.paymentTypeCode and p.paymentType=1 and p.direction is null and ";
		sql+=makeOnOff(new String[]{"n","s","p"});
		sql+=" and p.id=? and n.code in (:gr_codes) order by s.factor desc";
		log.info(sql);
		SQLQuery q = session.createSQLQuery(sql);
		Date d = (Date)get(dec,"declarationDate");
		if(d==null) d = getCurrentDate();
		// makeOnOff puts two date placeholders per alias, so the three aliases give six date
		// parameters at indexes 0..5, and the payment id follows at index 6; changing the alias
		// list shifts that index.
		for(int i=0;i<6;i++) q.setDate(i,new java.sql.Date(d.getTime()));
		q.setLong(6,payment.id());
		Collection<String> col = defineCurrentGroups();
		// With no usable codes no query runs, null is returned and feature keeps its earlier
		// value.
		if(col.size()==0) return null;
		q.setParameterList("gr_codes",col);
		List list = q.list();
		if(list.size()>0){
			// Rows are ordered by factor descending, so the first id is the highest-factor match;
			// the cast expects the native query to return the id as BigInteger.
			BigInteger b= (BigInteger)list.get(0);
            Long l = new Long(b.longValue());
            Instance sub=fac.getType("SubNomenclatureClassifier").getInstance(l);  
            findFeature();
            return sub;
		}
		return null;
	}

	private void findFeature(){
		String code = (String)get(payment,"feature");
		Date globalDate=(Date)get(dec,"declarationDate");
		if(globalDate==null) globalDate=getCurrentDate();
		// The classifier is looked up by the payment's feature code, with the same date the query
		// used passed as both date arguments.
		feature = getInstance(fac,"Feature1Classifier",code,globalDate,globalDate);
	}
	/**
	 * 
	 * @return
	 */
	public Instance getFeature(){
		// Null until init finds a sub-nomenclature.
		return feature;
	}
	/**
	 * 
	 * @param prefix
	 * @return
	 */
	private String makeOnOff(String prefix){
		// For prefix "n" the result is "n.onDate<=? and (n.offDate>=? or n.offDate is null)": a
		// row counts as valid from its on-date, with a later or open off-date.
		StringBuffer s = new StringBuffer();
		s.append(prefix);
		s.append(".onDate<=? and (");
		s.append(prefix);
		s.append(".offDate>=? or ");
		s.append(prefix);
		s.append(".offDate is null)");
		return s.toString(); 
	}
	/**
	 * 
	 * @param pr
	 * @return
	 */
	private String makeOnOff(String[] pr){
		StringBuffer s = new StringBuffer();
		for(int i=0;i<pr.length;i++){
			s.append(makeOnOff(pr[i]));
			// No " and " follows the last alias.
			if(pr.length-1!=i) s.append(" and ");
		}
		return s.toString(); 
	}
	
	


}
