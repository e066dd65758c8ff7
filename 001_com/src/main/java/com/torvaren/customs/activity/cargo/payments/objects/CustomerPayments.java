/*
 * Keeps the client-side payment state for one ware. It inherits the row lists and payment type
 * lists from Payments, and adds a Payment object, a current Feature and a Feature list for each
 * kind. It also holds two-flag condition arrays, exchange rates and a set of allowed payment type
 * codes. The is*Specified checks read the ware through Util.get and test the codes 0 to 3 in
 * validPaymentTypes. isSimple combines those checks with the inherited row counts, the Feature
 * lists, the default-paid flags and the condition arrays. Nothing is cached, so the ware, the
 * allowed codes and the conditions must be filled before isSimple is asked.
 */
package com.torvaren.customs.activity.cargo.payments.objects;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.configurator.Instance;

/**
 * Платежи на ТО. Формирование сумм издержек на клиенте тремя списками: Пошлины, Акцизы, Налоги.
 */
public class CustomerPayments extends Payments implements PaymentConstants {

	/**
	 * Exchange rates start at 1 rather than null, so a caller that reads a rate before it is set
	 * gets 1; the setters accept any Double, null included.
	 */
	private Double usd	= new Double(1);
	private Double eur	= new Double(1);
	/**
	 * Rate for the declaration date, kept apart from eur and also defaulting to 1; it is reached
	 * only through its own getter and setter at the end of the class.
	 */
	private Double eurOnDeclDate	= new Double(1);

	/**
	 * Stays null until setDutiesCost is called; nothing in this class computes it.
	 */
	private Double dutiesCost		= null;

	/**
	 * Кол-во на складе
	 */
	private Short			cargoWareAmount		= null;			

	/**
	 * Ware the payments belong to. getWareForm, getDeclaration, isDutiesSpecified and is4021 all
	 * read properties from it, and the first two return null when it is null.
	 */
	private Instance ware						= null;

	/**
	 * One Payment per kind. isSimple passes duty and excise to isExOnly, which treats a null
	 * Payment as not exemption-only, so leaving them unset does not by itself make the payments
	 * non-simple.
	 */
	private Payment duties						= null;
	private Payment duty							= null;
	private Payment excise						= null;
	private Payment taxCost						= null;
	private Payment specialInstance				= null;
	private Payment specialInstance2			= null;
	private Payment warrantyInstance			= null;

	/**
	 * Feature chosen for each kind; it is stored and returned only through accessors and is
	 * separate from the feature lists below.
	 */
	private Feature currentDutyFeature			= null;
	private Feature currentExciseFeature		= null;
	private Feature currentTaxFeature			= null;
	private Feature currentSpecialFeature		= null;
	private Feature currentSpecial2Feature		= null;
	private Feature currentWarrantyFeature		= null;

	/**
	 * Feature lists per kind, filled by the addFeature* methods. A setCollectionFeature* call
	 * swaps in the caller's collection, so later additions go into that object. isSimple counts
	 * unsuspended entries only in the duty, excise, tax and warranty lists; the two special lists
	 * are not counted.
	 */
	private Collection<Feature> featureDuty		= new ArrayList<Feature>();;
	private Collection<Feature> featureExcise 	= new ArrayList<Feature>();;
	private Collection<Feature> featureTax		= new ArrayList<Feature>();;
	private Collection<Feature> featureSpecial	= new ArrayList<Feature>();;
	private Collection<Feature> featureSpecial2	= new ArrayList<Feature>();;
	private Collection<Feature> featureWarranty	= new ArrayList<Feature>();;

	/**
	 * Two flags per kind. isSimple reads index 1 of the duty, excise and tax arrays through
	 * Boolean.TRUE.equals, so the initial null entries count as false. An array passed to a setter
	 * must hold at least two elements, since index 1 is read.
	 */
	private Boolean[] conditionDuties		= new Boolean[2];
	private Boolean[] conditionDuty			= new Boolean[2];
	private Boolean[] conditionExcise		= new Boolean[2];
	private Boolean[] conditionTax			= new Boolean[2];

	/**
	 * Text values per kind that are only stored and returned here.
	 */
	private String featureAlphaDuties;
	private String featureAlphaDuty;
	private String featureAlphaExcise;
	private String featureAlphaTax;

	private String paymentTypeName = "Payment";

	/**
	 * Raw set of allowed payment type codes: Integer 0 for duties, 1 for duty, 2 for excise and 3
	 * for tax. Matching uses Integer.equals, so a Short or Long with the same value is not found;
	 * the set must hold Integer objects.
	 */
	private Set validPaymentTypes				= new HashSet();

	/**
	 * < указанных оплат
	 */
	private int lessAdvancedCount 				= 0;							

	private UpdateState updateState;

	/**
	 * Применять ли значение по умолчанию для специального сбора
	 */
	private boolean isSpecialPaidDefault		= true;

	/**
	 * Применять ли значение по умолчанию для специального сбора 2
	 */
	private boolean isSpecial2PaidDefault			= true;


	/**
	 * Only the ware is taken here; payments, features, rates and allowed codes are filled
	 * afterwards through setters and add methods.
	 */
	public CustomerPayments(Instance ware) {
		super();
		this.ware = ware;
	}

	//duty, excise...
	public Payment getDuties() {
		return duties;
	}

	public void setDuties(Payment duties) {
		this.duties = duties;
	}

	public Payment getDuty() {
		return duty;
	}

	public void setDuty(Payment duty) {
		this.duty = duty;
	}

	public Payment getExcise() {
		return excise;
	}

	public void setExcise(Payment excise) {
		this.excise = excise;
	}

	public Payment getTax() {
		return taxCost;
	}

	public Payment getSpecial() {
		return specialInstance;
	}

	public void setSpecial(Payment specialInstance) {
		this.specialInstance = specialInstance;
	}

	public Payment getSpecial2() {
		return specialInstance2;
	}

	public void setSpecial2(Payment specialInstance2) {
		this.specialInstance2 = specialInstance2;
	}

	public Payment getWarranty() {
		return warrantyInstance;
	}

	public void setWarranty(Payment warrantyInstance) {
		this.warrantyInstance = warrantyInstance;
	}

	public void setTax(Payment taxCost) {
		this.taxCost = taxCost;
	}

	//  features
	public Collection<Feature> getCollectionFeatureDuty() {
		return featureDuty;
	}

	public void setCollectionFeatureDuty(Collection<Feature> featureDuty) {
		this.featureDuty = featureDuty;
	}

	public Collection<Feature> getCollectionFeatureExcise() {
		return featureExcise;
	}

	public void setCollectionFeatureExcise(Collection<Feature> featureExcise) {
		this.featureExcise = featureExcise;
	}

	public Collection<Feature> getCollectionFeatureTax() {
		return featureTax;
	}

	public void setCollectionFeatureTax(Collection<Feature> featureTax) {
		this.featureTax = featureTax;
	}
    
    public Collection<Feature> getCollectionFeatureSpecial() {
        return featureSpecial;
    }

    public void setCollectionFeatureSpecial(Collection<Feature> featureSp) {
        this.featureSpecial = featureSp;
    }
    
    public Collection<Feature> getCollectionFeatureSpecial2() {
        return featureSpecial2;
    }

    public void setCollectionFeatureSpecial2(Collection<Feature> featureSp2) {
        this.featureSpecial2 = featureSp2;
    }

    public Collection<Feature> getCollectionFeatureWarranty() {
        return featureWarranty;
    }

    public void setCollectionFeatureWarranty(Collection<Feature> featureWr) {
        this.featureWarranty = featureWr;
    }

    public void addFeatureDuty(Feature in) {
		featureDuty.add(in);
	}

	public void addFeatureExcise(Feature in) {
		featureExcise.add(in);
	}

	public void addFeatureTax(Feature in) {
		featureTax.add(in);
	}
    
    public void addFeatureSpecial(Feature in) {
        featureSpecial.add(in);
    }

    public void addFeatureSpecial2(Feature in) {
        featureSpecial2.add(in);
    }

    public void addFeatureWarranty(Feature in) {
        featureWarranty.add(in);
    }

	public Feature getCurrentDutyFeature() {
		return currentDutyFeature;
	}

	public void setCurrentDutyFeature(Feature currentDutyFeature) {
		this.currentDutyFeature = currentDutyFeature;
	}

	public Feature getCurrentExciseFeature() {
		return currentExciseFeature;
	}

	public void setCurrentExciseFeature(Feature currentExciseFeature) {
		this.currentExciseFeature = currentExciseFeature;
	}

	public Feature getCurrentSpecialFeature() {
		return currentSpecialFeature;
	}

	public void setCurrentSpecialFeature(Feature currentSpecialFeature) {
		this.currentSpecialFeature = currentSpecialFeature;
	}

	public Feature getCurrentSpecial2Feature() {
		return currentSpecial2Feature;
	}

	public void setCurrentSpecial2Feature(Feature currentSpecial2Feature) {
		this.currentSpecial2Feature = currentSpecial2Feature;
	}

	public Feature getCurrentTaxFeature() {
		return currentTaxFeature;
	}

	public void setCurrentTaxFeature(Feature currentTaxFeature) {
		this.currentTaxFeature = currentTaxFeature;
	}

	public Feature getCurrentWarrantyFeature() {
		return currentWarrantyFeature;
	}

	public void setCurrentWarrantyFeature(Feature currentWarrantyFeature) {
		this.currentWarrantyFeature = currentWarrantyFeature;
	}

	//EUR,USD...
	public Double getEur()	{
		return eur;
	}

	public void setEur(Double eur)	{
		this.eur = eur;
	}

	public Double getUsd() {
		return usd;
	}

	public void setUsd(Double usd) {
		this.usd = usd;
	}

	//WARE related getters
	public Instance getWare() {
		return ware;
	}

	public void setWare(Instance ware) {
		this.ware = ware;
	}

	/**
	 * Builds a new Form on each call from the ware's own type, under the name "ware"; returns null
	 * when no ware is set.
	 */
	public Form getWareForm() {
		Form form = null;
		if (this.ware != null) {
			form = new Form(this.ware.getType(), this.ware, "ware" );
		}
		return form;
	}

	//Condition getters/setters
	public Boolean[] getConditionDuties() {
		return conditionDuties;
	}

	public void setConditionDuties(Boolean[] conditionDuties) {
		this.conditionDuties = conditionDuties;
	}

	public Boolean[] getConditionDuty() {
		return conditionDuty;
	}

	public void setConditionDuty(Boolean[] conditionDuty) {
		this.conditionDuty = conditionDuty;
	}

	public Boolean[] getConditionExcise() {
		return conditionExcise;
	}

	public void setConditionExcise(Boolean[] conditionExcise) {
		this.conditionExcise = conditionExcise;
	}

	public Boolean[] getConditionTax() {
		return conditionTax;
	}

	public void setConditionTax(Boolean[] conditionTax) {
		this.conditionTax = conditionTax;
	}

	public String getPaymentTypeName() {
		return paymentTypeName;
	}

	public void setPaymentTypeName(String paymentTypeName) {
		this.paymentTypeName = paymentTypeName;
	}

	public Short getCargoWareAmount() {
		return cargoWareAmount;
	}

	public void setCargoWareAmount(Short cargoWareAmount) {
		this.cargoWareAmount = cargoWareAmount;
	}

	public Double getDutiesCost() {
		return dutiesCost;
	}

	public void setDutiesCost(Double dutiesCost) {
		this.dutiesCost = dutiesCost;
	}

	/**
	 * Проверка, 	специфицирована ли таможенная пошлина,
	 * 				тип платежа=Таможенная пошлина, товар полностью выпускается
	 */
	public boolean isDutiesSpecified() {
		// wareIndex is read as a Short. Duties count as specified only for ware index 1 with code
		// 0 allowed, so a missing index or any other number gives false.
		Short ind = (Short)Util.get(ware, "wareIndex");
		if ((ind != null) && (ind.shortValue() == 1) && validPaymentTypes.contains(new Integer(0))) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isDutySpecified() {
		// Duty is specified when there is at least one inherited duty row and code 1 is allowed;
		// the excise check below follows the same rule with code 2.
		Collection<Instance> col = getCollectionDuty();
		if ((col != null) && (col.size() > 0) && validPaymentTypes.contains(new Integer(1))) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isExciseSpecified() {
		Collection<Instance> col = getCollectionExcise();
		if ((col != null) && (col.size() > 0) && validPaymentTypes.contains(new Integer(2))) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isTaxSpecified() {
		// The declaration comes from the ware. Without a ware or a declaration, isImport is false
		// and only the tax rows can make the result true.
		Instance dec = getDeclaration();
		boolean isImport = (dec != null) && DefineDirection.isImport(dec.getType(), dec);
		Collection<Instance> col = getCollectionTax();
		// Unlike duty and excise, tax rows alone are enough: one tax row gives true even when code
		// 3 is not allowed. Without rows, both an import declaration and code 3 are needed.
		if (((col != null) && (col.size() > 0)) || (isImport && validPaymentTypes.contains(new Integer(3)))) {
			return true;
		}
		else {
			return false;
		}
	}

	public Set getValidPaymentTypes() {
		return validPaymentTypes;
	}

	/**
	 * Stores the caller's set itself, so later changes to that set change what the is*Specified
	 * checks see.
	 */
	public void setValidPaymentTypes(Set validPaymentTypes) {
		this.validPaymentTypes = validPaymentTypes;
	}

	/**
	 * Кол-во авансированных платежей
	 */
	public void setLessAdvancedCount(int lessAdvancedCount) {
		this.lessAdvancedCount = lessAdvancedCount;
	}

	public int getLessAdvancedCount() {
		return lessAdvancedCount;
	}

	/**
	 * Получить ТД, указанную в ТО
	 * @return ТД, если она специфицирована, иначе {@code null}
	 */
	public Instance getDeclaration() {
		// Null when there is no ware or the ware has no declaration value; the cast expects the
		// property to hold an Instance.
		Instance declaration = null;
		if (ware != null) {
			declaration = (Instance) Util.get(ware, "declaration");
		}
		return declaration;
	}



	public String getFeatureAlphaDuties() {
		return featureAlphaDuties;
	}

	public void setFeatureAlphaDuties(String featureAlphaDuties) {
		this.featureAlphaDuties = featureAlphaDuties;
	}

	public UpdateState getUpdateState() {
		return updateState;
	}

	public void setUpdateState(UpdateState updateState) {
		this.updateState = updateState;
	}

	/**
	 * Простые ли платежи (без нескольких строк, компонентов и особых условий)
	 * @return {@code true}, если платежи простые
	 */
	public boolean isSimple() {
		// Any one condition below makes the payments not simple, and the thresholds differ by
		// kind. Duty, excise and warranty need more than one row or more than one unsuspended
		// feature. A single tax, special or special2 row is enough, and so is clearing either
		// default-paid flag. For example, two duty rows give false, while one duty row plus one
		// unsuspended duty feature gives true if nothing else holds. The last three checks count
		// only when index 1 of the matching condition array is TRUE.
		if (		//если по строкам пошлин указаны платежи
            	((getCollectionDuty() != null) && (getCollectionDuty().size() > 1)) ||
                //или компоненты - более одного не приостановлены
            	((featureDuty != null) && (sumNotSuspended(featureDuty) > 1)) ||
                //если по строкам акцизов указаны платежи
            	((getCollectionExcise() != null) && (getCollectionExcise().size() > 1)) ||
                //или компоненты - более одного не приостановлены
            	((featureExcise != null) && (sumNotSuspended(featureExcise) > 1)) ||
                //если по строкам налогов указаны платежи
            	((getCollectionTax() != null) &&
            	(getCollectionTax().size() != 0)) ||
                //или компоненты - более одного не приостановлены
            	((featureTax != null) && (sumNotSuspended(featureTax) > 1)) ||
                //если по строкам специальных видов сбора
                ((getCollectionSpecial() != null) &&
                    (getCollectionSpecial().size() != 0)) ||
                    
                    isSpecialPaidDefault==false ||
                    
				//если по строкам специальных видов сбора 2
				((getCollectionSpecial2() != null) &&
					(getCollectionSpecial2().size() != 0)) ||

						isSpecial2PaidDefault == false ||
                
                //если по строкам взносов на страхование указаны платежи
                ((getCollectionWarranty() != null) && (getCollectionWarranty().size() > 1)) ||
                //или компоненты - более одного не приостановлены
                ((featureWarranty != null) && (sumNotSuspended(featureWarranty) > 1)) ||
                //если пошлина или акциз заданы только освобождением (кроме режима 40/21)
            	(!is4021() && (isExOnly(getDuty()) || isExOnly(getExcise()))) ||
            	//если таможенные пошлины специфицированы
            	(Boolean.TRUE.equals(getConditionDuty()[1]) && isDutySpecified()) ||
            	//если акцизы специфицированы
            	(Boolean.TRUE.equals(getConditionExcise()[1]) && isExciseSpecified()) ||
            	//если НДС специфицирован
            	(Boolean.TRUE.equals(getConditionTax()[1]) && isTaxSpecified())
            )
		{
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Counts the features whose isSuspended is false. With three features of which one is
	 * suspended, the result is 2; an empty collection gives 0.
	 */
	private int sumNotSuspended(Collection <Feature> col) {
		int ind = 0;
		for (Feature f : col) {
			ind += (f.isSuspended())?0:1;
		}
		return ind;
	}

	/**
	 * Заданы ли платежи только освобождением
	 * @param payment платеж
	 * @return {@code true}, если нет платежа без освобождения с суммой больше нуля или нулевой ставкой
	 */
	private boolean isExOnly(Payment payment){
		// A missing Payment is never exemption-only, so a null duty or excise drops out of the
		// isSimple test.
		if (payment == null) {
			return false;
		}
		// Walks the payment instances until it finds one that is not exemption-only. Reaching the
		// end, including on an empty list, returns true.
		Iterator iterator = payment.getPayments().iterator();
		Boolean ex;
		Double paymentSum;
		Double rate;
		do {
			if (!iterator.hasNext()) {
				return true;
			}
			Instance p = (Instance) iterator.next();
			ex = (Boolean)Util.get(p,"exemption");
			paymentSum = (Double)Util.get(p,"paymentSum");
			rate = (Double)Util.get(p,"rate");
		} while(ex || !(paymentSum > 0) && (rate == null || rate.doubleValue() != 0));
		return false;
	}

	private boolean is4021() {
		// True only when the main customs mode code is "40" and the preceding mode code is "21";
		// in that case isSimple skips the exemption-only test.
		if (Util.isEquals(ware, "MainCustomsModeCode.code", "40")&&
				Util.isEquals(ware, "PrecedingCustomsModeCode.code", "21")) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Нет ли освобождения у первого платежа пошлины и акциза
	 */
	private boolean dutyOrExcizeAndTaxSuspended() {
		if (getDuty()!=null) {
			Form f = getDuty().getPaymentForm(0);
			if (f.getBoolean("exemption")) {
				return false;
			}
		}
		if (getExcise()!=null) {
			Form f = getExcise().getPaymentForm(0);
			if (f.getBoolean("exemption")) {
				return false;
			}
		}
		return true;
	}

	public String getFeatureAlphaDuty() {
		return featureAlphaDuty;
	}

	public void setFeatureAlphaDuty(String featureAlphaDuty) {
		this.featureAlphaDuty = featureAlphaDuty;
	}

	public String getFeatureAlphaExcise() {
		return featureAlphaExcise;
	}

	public void setFeatureAlphaExcise(String featureAlphaExcise) {
		this.featureAlphaExcise = featureAlphaExcise;
	}

	public String getFeatureAlphaTax() {
		return featureAlphaTax;
	}

	public void setFeatureAlphaTax(String featureAlphaTax) {
		this.featureAlphaTax = featureAlphaTax;
	}

    public void setSpecialPaidDefault(boolean isSpecialPaidDefault) {
        this.isSpecialPaidDefault = isSpecialPaidDefault;
    }

    public boolean isSpecialPaidDefault() {
        return isSpecialPaidDefault;
    }

	public void setSpecial2PaidDefault(boolean isSpecial2PaidDefault) {
		this.isSpecial2PaidDefault = isSpecial2PaidDefault;
	}

	public boolean isSpecial2PaidDefault() {
		return isSpecial2PaidDefault;
	}

	public void setEurOnDeclDate(Double eurOnDeclDate) {
		this.eurOnDeclDate = eurOnDeclDate;
	}

	public Double getEurOnDeclDate() {
		return eurOnDeclDate;
	}
}
