/*
 * Decides whether a ware's stored payments must be recalculated, returning true at the first
 * mismatch found. isRestore sorts the ware's stored payments by groupPayment into the six lists
 * given to the constructor. analizePayments then compares them with the CommonPayment's current
 * CustomerPayments: the duties group against the common sub-duty factor, and the other groups
 * against the current sub-nomenclatures and their non-suspended features. The lists are the
 * caller's own objects, so the caller sees the grouping after the call.
 */
package com.torvaren.customs.activity.cargo.payments.initializer;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.configurator.Instance;

/**
 * Анализирует сохраненные платежи товара<br>
 * и определяет, нужно ли их пересчитывать
 */
public class Analizer extends Util implements PaymentConstants{
	private List<Instance> duties = new ArrayList<Instance>();
	private List<Instance> duty = new ArrayList<Instance >();
	private List<Instance> excise = new ArrayList<Instance >();
	private List<Instance> tax = new ArrayList<Instance >();
	private List<Instance> warranty = new ArrayList<Instance >();
	private List<Instance> special = new ArrayList<Instance >();
	private Instance ware = null;
	private CustomerPayments pay = null;
	private CommonPayment common = null;
	/**
	 * Payment type numbers selected for calculation, held as Integer values and looked up with new
	 * Integer(n); 0 is tested together with the duties group.
	 */
	private Set types = new HashSet();
	private boolean isFirstWare=false;

	public Analizer(CommonPayment common,Instance ware, Set types,List<Instance> duties,List<Instance> duty,List<Instance> excise,List<Instance> tax,List<Instance> special,List<Instance> warranty) {
		super();
		this.duties = duties;
		this.duty = duty;
		this.excise = excise;
		this.tax = tax;
		this.special = special;
		this.warranty = warranty;
		this.ware = ware;
		this.pay = common.getCustomerPayments();
		this.common = common;
		this.types = types;
		// The cast expects wareIndex as a Short; only the ware with index 1 counts as the first
		// ware.
		this.isFirstWare = ((Short)Util.get(ware,"wareIndex")).shortValue()==1;
	} 
	/**
	 * Раскладывает платежи товара по группам и анализирует их
	 * @return true, если платежи нужно пересчитать
	 */
	public boolean isRestore(){
		Collection<Instance> payments = (Collection)get(ware,"payments");
		if(payments!=null){
			for(Instance p:payments){
				Short gr = (Short)get(p,"groupPayment");
				// A payment with no group forces recalculation at once; group values outside 0..5
				// are skipped without effect.
				if(gr==null) return true;
				else{
					switch(gr){
					case 0:
						duties.add(p);
						break;
					case 1:
						duty.add(p);
						break;
					case 2:
						excise.add(p);
						break;
					case 3:
						tax.add(p);
						break;
					case 4:
						special.add(p);
						break;
					case 5:
						warranty.add(p);
						break;
					}
				}
			}
		}
		return analizePayments();
	}

	private boolean analizePayments(){
		if(analizeDuties()) return true;
		//первый по позиции
		Instance payment = null;
		// The first payment is taken from the groups in the order duty, excise, tax, warranty,
		// special, and its sub must carry the ware's current nomenclature code.
		if(duty.size()>0) payment = duty.get(0);
		else if(excise.size()>0) payment = excise.get(0);
		else if(tax.size()>0) payment = tax.get(0);
		else if(warranty.size()>0) payment = warranty.get(0);
		else if(special.size()>0) payment = special.get(0);
		if(payment==null) return true;
		Instance sub = (Instance)get(payment,"sub");
		if(sub==null) return true;
		//верификация
		String code = (String)get(sub,"nomenclatureCode");
		String nCode = (String)get(ware,"nomenclature.code");
		if(!code.equals(nCode)) return true;
		// The numbers passed are the type numbers checked in types: 1 duty, 2 excise, 5 warranty,
		// 4 special. Tax goes through analyzeTax because its stored sub may be absent.
		if(analyzePayments(duty,pay.getCollectionDuty(),pay.getCollectionFeatureDuty(),1)) return true;
		if(analyzePayments(excise,pay.getCollectionExcise(),pay.getCollectionFeatureExcise(),2)) return true;
		if(analyzeTax(tax,pay.getCollectionTax(),pay.getCollectionFeatureTax())) return true;
		if(analyzePayments(warranty,pay.getCollectionWarranty(),pay.getCollectionFeatureWarranty(),5)) return true;
		if(analyzePayments(special,pay.getCollectionSpecial(),pay.getCollectionFeatureSpecial(),4)) return true;
		return false;
	}

	/**
	 * Duties (group 0) are expected only on the first ware and only when type 0 is selected. With
	 * stored duties, any other case, a missing value, or a first rate (Double) unequal to the
	 * common sub-duty factor (Float, widened to double) gives true. Without stored duties the
	 * result is true only for type 0 on the first ware; for example, types {0} with wareIndex 1
	 * gives true.
	 */
	private boolean analizeDuties(){
		if(duties.size()>0){
			//в любом  случае извлечена первая
			if(!types.contains(new Integer(0))) return true;
			if(!isFirstWare) return true;
			Instance in = duties.get(0);
			Double d1 = (Double)get(in,"rate");
			Instance sub = common.getCommonSubDuties();
			Float d2 = (Float)get(sub,"factor");
			if((d1==null||d2==null)||(d1.doubleValue()!=d2.floatValue())) return true;
		}
		else{
			if(!types.contains(new Integer(0))) return false;
			if(!isFirstWare) return false;
			return true;
		}
		return false;
	}    

	/**
	 * True when a group is empty although current subs exist and its type is selected, or when a
	 * stored payment's sub or feature is no longer current. An empty group whose type is
	 * unselected passes.
	 */
	private boolean analyzePayments(List<Instance> list,Collection<Instance> subs,Collection<Feature> fe,int type){ 
		if(list.size()==0&&(subs.size()>0&&types.contains(new Integer(type)))) return true;
		for(int i=0;i<list.size();i++){
			Instance p = list.get(i);
			Instance sub = (Instance)get(p,"sub");
			if(!contains(subs,sub)) return true;
			Instance f = (Instance)get(p,"feature");
			if(!containsFeature(fe,f)) return true;
		}
		return false;
	} 
	
	/** 
	 * 
	 * @param list
	 * @param subs
	 * @param fe
	 * @return
	 */
	private boolean analyzeTax(List<Instance> list,Collection<Instance> subs,Collection<Feature> fe){
		for(int i=0;i<list.size();i++){
			Instance p = list.get(i);
			Instance sub = (Instance)get(p,"sub");
			if(sub!=null) if(!contains(subs,sub)) return true;
			Instance f = (Instance)get(p,"feature");
			if(!containsFeature(fe,f)) return true;
		}
		return false;		
	}
	/**    
	 * 
	 * @param list
	 * @param in
	 * @return
	 */
	private boolean contains(Collection<Instance> list,Instance in){
		// A null instance is never contained, so a stored payment without a sub fails
		// analyzePayments; matching is by id only.
		if(in==null) return false;
		for(Iterator it=list.iterator();it.hasNext();){
			Instance tmp = (Instance)it.next();
			if(tmp.id().equals(in.id())) return true;
		}
		return false;
	}
	/**
	 * 
	 * @param list
	 * @param in
	 * @return
	 */
	private boolean containsFeature(Collection<Feature> list,Instance in){
		if(in==null) return false;
		for(Iterator it=list.iterator();it.hasNext();){
			Feature tmp = (Feature)it.next();
			// Suspended features are ignored, so a stored feature that is now suspended forces
			// recalculation.
			if(!tmp.isSuspended()){ 
				if(tmp.getFeature().id().equals(in.id())) return true;
			}
		}
		return false;
	}
	

}
