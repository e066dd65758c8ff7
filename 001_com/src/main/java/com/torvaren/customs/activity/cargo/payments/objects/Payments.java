/*
 * Holds the rows shown for each payment kind (duty, excise, transit excise, tax, special, special2
 * and warranty), each with a list of payment type instances beside it. The addSub* methods append
 * a row and its payment type together, keeping both lists of a kind the same length and order. The
 * setters replace one list without touching its partner. getCollectionForm* wraps a row list for
 * display, and findPaymentType searches the payment type lists by code. CustomerPayments extends
 * this class and reads the row lists in its checks.
 */
package com.torvaren.customs.activity.cargo.payments.objects;

import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.CollectionForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.configurator.Instance;

/**
 * Содержимое блока Платежи на ТО. Является контейнером для CollectionForm'ов,
 * содержимое которых соответствует вкладкам на блоке.
 */
public class Payments implements PaymentConstants {

	/**
	 * Row lists per kind. Each starts empty rather than null, so the getters and form builders can
	 * be called before anything is added.
	 */
	private Collection<Instance> cusDuty = new ArrayList<Instance>();
	private Collection<Instance> exciseDuty = new ArrayList<Instance>();
	private Collection<Instance> transitExciseDuty = new ArrayList<Instance>();
	private Collection<Instance> tax = new ArrayList<Instance>();
	private Collection<Instance> special = new ArrayList<Instance>();
	private Collection<Instance> special2 = new ArrayList<Instance>();
	private Collection<Instance> warranty = new ArrayList<Instance>();
    
	/**
	 * Payment type lists, one for each row list above; an entry belongs to the row at the same
	 * position in the list it was added with.
	 */
	private Collection<Instance> cusPayDuty = new ArrayList<Instance>();
	private Collection<Instance> excisePayDuty = new ArrayList<Instance>();
	private Collection<Instance> transitExcisePayDuty = new ArrayList<Instance>();
	private Collection<Instance> taxPay = new ArrayList<Instance>();   
	private Collection<Instance> specialPay = new ArrayList<Instance>();  
	private Collection<Instance> specialPay2 = new ArrayList<Instance>();
	private Collection<Instance> warrantyPay = new ArrayList<Instance>();

	//
	// Getters
	//
	public CollectionForm getCollectionFormDuty() {
		// Builds the form with the type of the first row, so every row in the list is expected to
		// share that type. An empty list gives null rather than an empty form, and each form
		// getter below follows the same pattern.
		Iterator<Instance> it = cusDuty.iterator();
		if (it.hasNext()) {
			return new CollectionForm(cusDuty, it.next().getType());
		}
		else {
			return null;
		}
	}

	public CollectionForm getCollectionFormExcise() {
		Iterator<Instance> it = exciseDuty.iterator();
		if (it.hasNext()) {
			return new CollectionForm(exciseDuty, it.next().getType());
		}
		else {
			return null;
		}
	}

	public CollectionForm getCollectionFormTransitExcise() {
		Iterator<Instance> it = transitExciseDuty.iterator();
		if (it.hasNext()) {
			return new CollectionForm(transitExciseDuty, it.next().getType());
		}
		else {
			return null;
		}
	}

	public CollectionForm getCollectionFormTax() {
		Iterator<Instance> it = tax.iterator();
		if (it.hasNext()) {
			return new CollectionForm(tax, it.next().getType());
		}
		else {
			return null;
		}
	}
	
	public CollectionForm getCollectionFormSpecial() {
		Iterator<Instance> it = special.iterator();
		if (it.hasNext()) {
			return new CollectionForm(special, it.next().getType());
		}
		else {
			return null;
		}
	}

	public CollectionForm getCollectionFormSpecial2() {
		Iterator<Instance> it = special2.iterator();
		if (it.hasNext()) {
			return new CollectionForm(special2, it.next().getType());
		}
		else {
			return null;
		}
	}

	public CollectionForm getCollectionFormWarranty() {
		Iterator<Instance> it = warranty.iterator();
		if (it.hasNext()) {
			return new CollectionForm(warranty, it.next().getType());
		}
		else {
			return null;
		}
	}
    
	/**
	 * Appends the row and its payment type in one step; adding to only one of the lists would
	 * leave the two out of step.
	 */
	public void addSubDuty(Instance in, Instance pay) {
		cusDuty.add(in);
		cusPayDuty.add(pay);
	}
    
    public void addSubExcise(Instance in, Instance pay) {
  		exciseDuty.add(in);
  		excisePayDuty.add(pay);
  	}
    
    public void addSubTransitExcise(Instance in, Instance pay) {
  		transitExciseDuty.add(in);
  		transitExcisePayDuty.add(pay);
  	}
    
    public void addSubTax(Instance in, Instance pay) {
  		tax.add(in);
    		taxPay.add(pay);
  	}
    
    public void addSubSpecial(Instance in, Instance pay) {
        special.add(in);
          specialPay.add(pay);
    }

    public void addSubSpecial2(Instance in, Instance pay) {
  	  special2.add(in);
  	  specialPay2.add(pay);
    }

    public void addSubWarranty(Instance in, Instance pay) {
        warranty.add(in);
          warrantyPay.add(pay);
    }
    
	public Collection<Instance> getCollectionDuty() {
		return cusDuty;
	}

	public Collection<Instance> getCollectionExcise() {
		return exciseDuty;
	}

	public Collection<Instance> getColleciontTransitExcise() {
		return transitExciseDuty;
	}

	public Collection<Instance> getCollectionSpecial() {
		return special;
	}

	public Collection<Instance> getCollectionSpecial2() {
		return special2;
	}

	public Collection<Instance> getCollectionTax() {
		return tax;
	}

	public Collection<Instance> getCollectionWarranty() {
		return warranty;
	}


	//setters
	public void setCollectionDuty(Collection<Instance> cusDuty) {
		// Replaces the row list only; the payment type list for the same kind keeps its old
		// contents.
		this.cusDuty = cusDuty;
	}

	public void setCollectionExcise(Collection<Instance> exciseDuty) {
		this.exciseDuty = exciseDuty;
	}

	public void setCollectionTransitExcise(Collection<Instance> transitExciseDuty) {
		this.transitExciseDuty = transitExciseDuty;
	}

	public void setCollectionSpecial(Collection<Instance> special) {
		this.special = special;
	}
    
	public void setCollectionSpecial2(Collection<Instance> special2) {
		this.special2 = special2;
	}
    
	public void setCollectionTax(Collection<Instance> tax) {
		this.tax = tax;
	}
    
	public void setCollectionWarranty(Collection<Instance> warranty) {
		this.warranty = warranty;
	}
    
	/**
	 * Returns the live list, so callers that change it also change what findPaymentType searches.
	 */
	public Collection<Instance> getCollectionPaymentTypeDuty() {
		return cusPayDuty;
	}
    
	public Collection<Instance> getCollectionPaymentTypeExcise() {
		return excisePayDuty;
	}
    
	public Collection<Instance> getCollectionPaymentTypeSpecial() {
		return specialPay;
	}

	public Collection<Instance> getCollectionPaymentTypeSpecial2() {
		return specialPay2;
	}
    
	public Collection<Instance> getCollectionPaymentTypeTax() {
		return taxPay;
	}
    
	public Collection<Instance> getCollectionPaymentTypeWarranty() {
		return warrantyPay;
	}

    //setters
    public void setCollectionPaymentTypeDuty(Collection<Instance> cusDuty) {
		// Replaces the payment type list only; the duty row list is left as it was.
		this.cusPayDuty = cusDuty;
	}

	public void setCollectionPaymentTypeExcise(Collection<Instance> exciseDuty) {
		excisePayDuty = exciseDuty;
	}
    
	public void setCollectionPaymentTypeSpecial(Collection<Instance> special) {
		this.specialPay = special;
	}
    
	public void setCollectionPaymentTypeSpecial2(Collection<Instance> special2) {
		this.specialPay2 = special2;
	}
    
	public void setCollectionPaymentTypeTax(Collection<Instance> tax) {
		this.taxPay = tax;
	}
    
	public void setCollectionPaymentTypeWarranty(Collection<Instance> warranty) {
		this.warrantyPay = warranty;
	}
    
	/**
	 * Поиск типа платежа по коду типа платежа подноменклатуры
	 * @param sub	Подноменклатура
	 * @param type Тип
	 * @return Тип платежа
	 */
	public Instance findPaymentType(Instance sub, int type) {
		// Maps the type number to a payment type list: 2 duty, 3 excise, 4 tax, 5 special, 6
		// special2, 9 warranty. Any other number leaves the iterator null, and the method returns
		// null.
		Iterator<Instance> it = null;
		if (type == 2) {
			it = cusPayDuty.iterator();
		}
		else if (type == 3) {
			it = excisePayDuty.iterator();
		}
		else if (type == 4) {
			it = taxPay.iterator();
		}
		else if (type == 5) {
			it = specialPay.iterator();
		}
		else if (type == 6) {
			it = specialPay2.iterator();
		}
		else if (type == 9) {
			it = warrantyPay.iterator();
		}
		if (it != null) {
			// Compares the subnomenclature's paymentTypeCode with each payment type's code and
			// returns the first match, or null if none matches. For example, with code "X" and
			// payment types coded "A", "X", "X", the second entry is returned.
			String code = (String)Util.get(sub, "paymentTypeCode");
			Instance in;
			while (it.hasNext()) {
				in = it.next();
				if (code.equals(Util.get(in, "code"))) {
					return in;
				}
			}
		}
		return null;
	}
	
}
