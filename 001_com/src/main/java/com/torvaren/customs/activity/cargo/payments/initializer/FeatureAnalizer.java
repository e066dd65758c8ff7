/*
 * Chooses the current duty, excise and tax features of a ware in CustomerPayments and sets which
 * features are suspended, changing both pay and the shared UpdateState in place. analizeFeatures
 * runs the duty, excise and tax steps in that order. The duty and tax steps each reset the current
 * feature, find the feature named by the chosen payment type and set the suspended flags of fixed
 * feature codes. They then prefer the active feature that matches the saved id and otherwise fall
 * back in a fixed order.
 */
package com.torvaren.customs.activity.cargo.payments.initializer;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.activity.cargo.payments.objects.UpdateState;
import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.util.Util;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.configurator.Instance;
import org.configurator.TypeFactory;

public class FeatureAnalizer extends Util implements PaymentConstants{
	private CustomerPayments pay = null;
	private Instance ware = null;
	private Instance declaration = null;
	/**
	 * выбранные платежи и признаки на текущем шаге операции
	 */
	private UpdateState state = new UpdateState();
	private TypeFactory fac=null;		
	private Date currentDate=null;
	/**
	 * 
	 * @param pay
	 * @param state
	 * @param dec
	 * @param ware
	 */
	public FeatureAnalizer(TypeFactory fac,CustomerPayments pay,UpdateState state,Instance dec,Instance ware,Date currentDate){
		this.pay = pay;
		this.ware = ware;
		this.state = state;
		this.fac = fac;
		this.currentDate=currentDate;
		this.declaration = dec;
	}
	/**
	 * <strong>analizeFeatures</strong>
	 */
	public void analizeFeatures(){
		analizeDutyFeatures();
		// Excise only takes the feature with the saved excise feature id; when none matches, the
		// current excise feature stays unchanged and no flag is touched.
		Feature f = findFeature(pay.getCollectionFeatureExcise(),state.getExciseFeatureId());
		if(f!=null) pay.setCurrentExciseFeature(f);
		analizeTaxFeatures();
	}

	private void analizeTaxFeatures(){
		pay.setCurrentTaxFeature(null);
		Instance in=null;
		String fc=null;
		// Without a selected tax, fc stays null, so only the fixed codes 0 and 2 and the saved id
		// decide.
		if(state.getTaxId()!=null){
			in = findInstance(pay.getCollectionTax(),pay.getCollectionPaymentTypeTax(),state.getTaxId());
	    	fc = (String)get(in,"feature");
		}
		Feature ptf=null;
		// For the two tax codes tested in verifyTenPercent, the payment feature is code 2 whatever
		// the payment type's own feature is.
		if(verifyTenPercent()){
			ptf = findFeature(pay.getCollectionFeatureTax(),"2" );
			if(ptf!=null){ 
				//приостановленный признак платежа становится текущим
				if(ptf.isSuspended()){ 
					pay.setCurrentTaxFeature(ptf);
					state.setTaxFeatureId(ptf.getFeature().id());
				}
				ptf.setSuspended(false);
			}
		}
		else{
			if(fc!=null){ 
				ptf = findFeature(pay.getCollectionFeatureTax(),fc);
				if(ptf!=null){ 
					//приостановленный признак платежа становится текущим
					if(ptf.isSuspended()){ 
						pay.setCurrentTaxFeature(ptf);
						state.setTaxFeatureId(ptf.getFeature().id());
					}
					ptf.setSuspended(false);
				}
			}
		}
		Feature f2 = findFeature(pay.getCollectionFeatureTax(),"2" );
		if(f2!=null){ 
			if(verifyTenPercent()) f2.setSuspended(false);
			else f2.setSuspended(true);
		}
		Feature f0 = findFeature(pay.getCollectionFeatureTax(),"0" );
		f0.setSuspended(false);
		Feature tmp = findFeature(pay.getCollectionFeatureTax(),state.getTaxFeatureId());
		Long tmpId = tmp==null?null:tmp.getFeature().id();
		//region
		if(!f0.isSuspended()&&f0.getFeature().id().equals(tmpId)) pay.setCurrentTaxFeature(f0);
		if(f2!=null&&!f2.isSuspended()&&f2.getFeature().id().equals(tmpId)) pay.setCurrentTaxFeature(f2);
		if(ptf!=null&&!ptf.isSuspended()&&ptf.getFeature().id().equals(tmpId)) pay.setCurrentTaxFeature(ptf);
		//приостанавливаем все, кроме общих и признака платежа
		for(Iterator<Feature> it=pay.getCollectionFeatureTax().iterator();it.hasNext();){
			Feature fe = it.next();
			if(!fe.isCommon()) fe.setSuspended(true);
			if(ptf!=null){
				if(ptf.getFeature().id().equals(fe.getFeature().id())) fe.setSuspended(false);
			}
		}
		// When nothing matched, the fallback is feature 2 if it is still active after the loop,
		// then the saved feature if active, else feature 0.
		if(pay.getCurrentTaxFeature()==null){
			if(f2!=null&&!f2.isSuspended())  pay.setCurrentTaxFeature(f2);
			else{ 
				if(tmp!=null&&!tmp.isSuspended())  pay.setCurrentTaxFeature(tmp);
				else  pay.setCurrentTaxFeature(f0);
			}
		}
		//endregion
	}


	/**
	 * <strong>analizeDutyFeatures</strong>
	 */
	private void analizeDutyFeatures(){
		pay.setCurrentDutyFeature(null);  
		// Uses the payment type paired with the selected duty sub, or the first one when the id is
		// null or unmatched.
		Instance in = findInstance(pay.getCollectionDuty(),pay.getCollectionPaymentTypeDuty(),state.getDutyId()); 
		String fc = (String)get(in,"feature");  
		Feature ptf=null;
		if(fc!=null){
			ptf = findFeature(pay.getCollectionFeatureDuty(),fc );
			if(ptf!=null){ 
				//приостановленный признак платежа становится текущим
				if(ptf.isSuspended()){ 
					pay.setCurrentDutyFeature(ptf);
					state.setDutyFeatureId(ptf.getFeature().id());
				}
				ptf.setSuspended(false);
			}
		}
		Feature f3 = findFeature(pay.getCollectionFeatureDuty(),"3" );
		String country = (String)Util.get(ware,"country.code");
    	// Feature 3 is suspended here, so after the loop below it is active only when it is the
    	// payment feature itself; the fallback picks it only then, and only for a non-empty
    	// country other than 000.
    	if(f3!=null)  f3.setSuspended(true);
		Feature f2 = findFeature(pay.getCollectionFeatureDuty(),"2" );  
		if(f2!=null) f2.setSuspended(false);
		Feature f6 = findFeature(pay.getCollectionFeatureDuty(),"6" );
		if(f6!=null){ 
			// Feature 6 is active only when verifyZeroPercent holds for the payment feature code.
			if(verifyZeroPercent(fc)) f6.setSuspended(false);
			else f6.setSuspended(true);
		}
		Feature f0 = findFeature(pay.getCollectionFeatureDuty(),"0" );
		f0.setSuspended(false);
		Feature tmp = findFeature(pay.getCollectionFeatureDuty(),state.getDutyFeatureId() );
		Long tmpId = tmp==null?null:tmp.getFeature().id();
		//region
		if(!f0.isSuspended()&&f0.getFeature().id().equals(tmpId)) pay.setCurrentDutyFeature(f0);
		if(f3!=null&&!f3.isSuspended()&&f3.getFeature().id().equals(tmpId)) pay.setCurrentDutyFeature(f3);
		String privilegeCode = (String)get(ware,"privilege2.code");
		// Feature 2 becomes current only when the ware's privilege2 code is ГГ, both here and in
		// the fallback.
		if(f2!=null&&!f2.isSuspended()&&f2.getFeature().id().equals(tmpId)&&"ГГ".equals(privilegeCode)) pay.setCurrentDutyFeature(f2);
		if(f6!=null&&!f6.isSuspended()&&f6.getFeature().id().equals(tmpId)) pay.setCurrentDutyFeature(f6);
		if(ptf!=null&&!ptf.isSuspended()&&ptf.getFeature().id().equals(tmpId)) pay.setCurrentDutyFeature(ptf);
		//приостанавливаем все, кроме общих и признака платежа
		for(Iterator<Feature> it=pay.getCollectionFeatureDuty().iterator();it.hasNext();){
			Feature f = it.next();
			if(!f.isCommon()) f.setSuspended(true);
			if(ptf!=null){
				if(ptf.getFeature().id().equals(f.getFeature().id())) f.setSuspended(false);
			}
		}
		if(pay.getCurrentDutyFeature()==null){
			//3, если страна указана и не равна 000
			//2, если ГГ
			//6, если ставка нулевая
			//иначе сохраненный признак или 0
			if(f3!=null&&!f3.isSuspended()&&country!=null&&country.length()!=0&&!country.equals("000"))  pay.setCurrentDutyFeature(f3);
			else{ 
				if(f2!=null&&!f2.isSuspended()&&"ГГ".equals(privilegeCode))  pay.setCurrentDutyFeature(f2);
				else{ 
					if(f6!=null&&!f6.isSuspended())  pay.setCurrentDutyFeature(f6);
					else{
						if(tmp!=null&&!tmp.isSuspended())  pay.setCurrentDutyFeature(tmp);
						else  pay.setCurrentDutyFeature(f0);
					}
				}
			}
		}
		//endregion
	}
    /**
     * Нулевая процентная ставка пошлины при импорте с признаком 6
     * @param fc
     * @return
     */
    private boolean verifyZeroPercent(String fc){
    	// Takes the selected duty sub, or the first when no duty id is set. The result is true
    	// only for specificType 1, an import per DefineDirection.isImport, payment feature code 6
    	// and a percentValue of exactly 0.
    	Instance tmp = findInstance(pay.getCollectionDuty(),state.getDutyId());
    	Short st = (Short)Util.get(tmp,"specificType");
   		if(st!=null&&st.shortValue()==1){
   			if(DefineDirection.isImport(declaration.getType(),declaration)&&"6".equals(fc)){
   				Float pv = (Float)Util.get(tmp,"percentValue");
   				if(pv!=null) return pv.floatValue()==0;
   			}
   		} 
    	return false;
    }

	private boolean verifyTenPercent(){
		// The selected tax sub's paymentTypeCode is compared with two fixed codes.
		if(state.getTaxId()==null) return false;
    	Instance tmp = findInstance(pay.getCollectionTax(),state.getTaxId()  );
    	String code = (String)Util.get(tmp,"paymentTypeCode");
    	if("77153".equals(code)||"92320".equals(code)) return true;
    	return false;
	}
	/**
	 * 
	 * @param f
	 */
	private boolean verifyCountry(Feature f){
		// True only for feature code 2 with a non-zero lessAdvancedCount and a ware country listed
		// on currentDate under condition code 014 or 016.
		if(pay.getLessAdvancedCount()==0) return false;
		Instance fe = f.getFeature();
		String code = (String)Util.get(fe,"code");
		if(!"2".equals(code)) return false;
		String countryCode = (String)Util.get(ware,"country.code");
		if(countryCode==null) return false;
		Instance in = fac.getType("CountryConditionClassifier").newInstance();
		Collection<Instance> col = Util.findByCodeOnOffFK(in,currentDate,"conditionCode","014","Condition");
		for(Iterator<Instance> it=col.iterator();it.hasNext();){
			Instance country = it.next();
			if(countryCode.equals(Util.get(country,"countryCode"))) return true;
		}
		col = Util.findByCodeOnOffFK(in,currentDate,"conditionCode","016","Condition");
		for(Iterator<Instance> it=col.iterator();it.hasNext();){
			Instance country = it.next();
			if(countryCode.equals(Util.get(country,"countryCode"))) return true;
		}
		return false;
	}
	
	//FEATURE & PLATEJ
	/**
     * 
     * @param col
     * @param code
     * @return
     */
    private Feature findFeature(Collection<Feature> col,String code){
    	for(Iterator it=col.iterator();it.hasNext();){
    		Feature f = (Feature)it.next();
    		String c = (String)Util.get(f.getFeature(),"code");
    		// The first feature with this classifier code wins; code must not be null.
    		if(code.equals(c)) return f;
    	}
    	return null;
    }
    /**
     * 
     * @param sub
     * @param pt
     * @param id
     * @return
     */
	private Instance findInstance(Collection<Instance> sub,Collection<Instance> pt,Long id){ 
    	// Subs and payment types are walked in step, so the payment type at the matching sub's
    	// position is returned. For subs with ids 5 and 7 and id 7, the second payment type is
    	// returned. A null or unmatched id gives the first payment type, or null when the list is
    	// empty.
    	if(id==null){ 
    		if(sub.size()>0) return pt.iterator().next();
    		else return null;
    	}
    	else{ 
    		for(Iterator<Instance> it=pt.iterator(),iterator=sub.iterator();iterator.hasNext();){
    			Instance in = iterator.next();
    			Instance p = it.next();
    			if(in.id().equals(id)) return p; 
    		}
    		if(pt.size()>0) return pt.iterator().next();
    		else return null;
    	}
    }
	/**
     * 
     * @param col
     * @param id
     * @return
     */
    private Instance findInstance(Collection<Instance> col,Long id){
    	// A null id gives the first element; an unmatched id gives null.
    	if(id==null){ 
    		if(col.size()>0) return col.iterator().next();
    		else return null;
    	}
    	else{ 
    		for(Iterator it=col.iterator();it.hasNext();){
    			Instance in = (Instance)it.next();
    			if(id.equals(in.id())) return in; 
    		}
    		return null;
    	}
    }
    /**
     * 
     * @param col
     * @param id
     * @return
     */
	private Feature findFeature(Collection<Feature> col,Long id){
		for(Iterator<Feature> it=col.iterator();it.hasNext();){
			Feature f = it.next();
			// A null id matches nothing, since equals(null) is false.
			if(f.getFeature().id().equals(id)) return f;
		}
		return null;	}

	private boolean verifyZeroCountry(Feature f){
		String countryCode = (String)Util.get(ware,"country.code");
		// A missing, empty or 000 country passes for any feature. Otherwise only feature code 3
		// passes, and only when the country is listed under condition code 014 on currentDate.
		if(countryCode==null||countryCode.length()==0||countryCode.equals("000")) return true; 
		Instance fe = f.getFeature();
		String code = (String)Util.get(fe,"code");
		if(!"3".equals(code)) return false;
		Instance in = fac.getType("CountryConditionClassifier").newInstance();
		Collection<Instance> col = Util.findByCodeOnOffFK(in,currentDate,"conditionCode","014","Condition");
		for(Iterator<Instance> it=col.iterator();it.hasNext();){
			Instance country = it.next();
			if(countryCode.equals(Util.get(country,"countryCode"))) return true;
		}
		return false;
	}

}
