/*
 * Rebuilds a CustomerPayments aggregate from saved payment instances grouped by kind into six
 * lists (duties, duty, excise, tax, special, warranty). After construction, restore() runs one
 * pass per kind. Each saved instance is wrapped in a Payment subclass chosen from the specificType
 * of its "sub" nomenclature. Composite kinds also wrap the instance in an embedded Duty1 or Duty2,
 * chosen by the instance's own specificType. Each wrapper is handed to pay through its setter. For
 * every kind except duties, the current feature is set by matching a saved instance's feature id
 * against pay's matching feature collection. The special and warranty passes end by wrapping the
 * payment stored in pay in a Special or Warranty object.
 */
package com.torvaren.customs.activity.cargo.payments.initializer;

import com.torvaren.customs.activity.cargo.payments.CommonPayment;
import com.torvaren.customs.activity.cargo.payments.PaymentConstants;
import com.torvaren.customs.activity.cargo.payments.determinats.Duties1;
import com.torvaren.customs.activity.cargo.payments.determinats.Duty1;
import com.torvaren.customs.activity.cargo.payments.determinats.Duty2;
import com.torvaren.customs.activity.cargo.payments.determinats.Duty3;
import com.torvaren.customs.activity.cargo.payments.determinats.Duty4;
import com.torvaren.customs.activity.cargo.payments.determinats.Duty6;
import com.torvaren.customs.activity.cargo.payments.determinats.Excise1;
import com.torvaren.customs.activity.cargo.payments.determinats.Excise2;
import com.torvaren.customs.activity.cargo.payments.determinats.Special;
import com.torvaren.customs.activity.cargo.payments.determinats.Tax1;
import com.torvaren.customs.activity.cargo.payments.determinats.Warranty;
import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;
import com.torvaren.customs.activity.cargo.payments.objects.Payment;
import com.torvaren.customs.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;

/**
 * Восстановление таможенных платежей из сохранённых экземпляров
 */
public class Restore extends Util implements PaymentConstants {

	/**
	 * Saved payment instances per kind; the constructor replaces these initial empty lists with
	 * the ones passed in, so each pass iterates over the caller's lists.
	 */
	private List<Instance> duties = new ArrayList<Instance>();
	private List<Instance> duty = new ArrayList<Instance>();
	private List<Instance> excise = new ArrayList<Instance>();
	private List<Instance> tax = new ArrayList<Instance>();
	private List<Instance> warranty = new ArrayList<Instance>();
	private List<Instance> special = new ArrayList<Instance>();
	/**
	 * Aggregate that every pass writes into through its setters and from which the feature
	 * collections are read.
	 */
	private CustomerPayments pay = null;
	private TypeFactory fac = null;//application type factory
	private Instance dec = null;
	private Instance ware = null; 
	private CommonPayment common = null; 

	/**
	 * Конструктор
	 * @param pay collection of payments
	 * @param fac application type factory
	 * @param dec entity Declaration
	 * @param ware entity Ware
	 * @param duties collection of all payments Duties
	 * @param duty collection of all payments Duty
	 * @param excise collection of all payments Excise
	 * @param tax collection of all payments Tax
	 * @param special collection of all payments Special
	 * @param warranty collection of all payments Warranty
	 * @param common common payment data
	 */
	public Restore(CustomerPayments pay, TypeFactory fac, Instance dec, Instance ware,	List<Instance> duties, 
			List<Instance> duty, List<Instance> excise,	List<Instance> tax, List<Instance> special, List<Instance> warranty, 
			CommonPayment common) {

		// References are stored as given; the passes only read these lists and never add to or
		// remove from them.
		this.duties = duties;
		this.duty = duty;
		this.excise = excise;
		this.tax = tax;
		this.special = special;
		this.warranty = warranty;
		this.pay = pay;
		this.fac = fac;
		this.dec = dec;
		this.ware = ware;
		this.common = common;
	}

	/**
	 * Восстановление
	 */
	public void restore() {
		// Each pass handles one kind on its own; restoreSpecial and restoreWarranty read back what
		// their own loop stored in pay, so their wrapping steps must follow their loops.
		restoreDuties();
		restoreDuty();
		restoreExcise();
		restoreTax();
		restoreSpecial();
		restoreWarranty();
	}

	/**
	 * Восстановление платежей Duties
	 */
	private void restoreDuties() {
		for(int i = 0; i < duties.size(); i++){
			Instance p = duties.get(i);
			// Duties instances are not dispatched on specificType: each one gets its own Duties1
			// built from its sub nomenclature and feature instance, without the ware.
			Duties1 d = new Duties1(fac, pay, dec, get(p, "sub"), get(p, "feature"), null);	
			d.addSimplePayment(p);
			pay.setDuties(d);
		}
	}

	/**
	 * Восстановление платежей Duty
	 */
	private void restoreDuty() {
		// Shared across iterations so that every type-4 instance in the list is added to one
		// Duty4, built with the sub nomenclature of the first such instance.
		Duty4 d4 = null;
		for(int i = 0; i < duty.size(); i++){
			Instance p = duty.get(i);
			Instance sub = get(p, "sub");
			Short sh = (Short)get(sub, "specificType");
			Payment d = null;
			// The sub nomenclature's specificType picks the wrapper: 1 and 2 are single payments,
			// while 3, 4 and 6 are composites whose embedded part is picked by the instance's own
			// specificType. Any other value leaves d null.
			switch (sh) {
				case 1:
					d = new Duty1(fac, pay, dec, ware, sub, null);	
					d.addSimplePayment(p);
					break;
				case 2:
					d = new Duty2(fac, pay, dec, ware, sub, null);	
					d.addSimplePayment(p);
					break;				
				case 3:
					d = new Duty3(fac, pay, dec, ware, sub, null);	
					// For a type-3 composite the instance goes into both the embedded Duty1 or
					// Duty2 and the composite; for other inner values neither receives it, and the
					// embedded payment is set to null.
					Short st = (Short)get(p, "specificType");
					Payment ep = null;
					switch (st) {
						case 1:
							ep = new Duty1(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);	
							break;
						case 2:
							ep = new Duty2(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);
							break;
						default:
							break;	
					}
					((Duty3)d).setEmbeddedPayment1(ep);	
					break;
				case 4:
					if(d4 == null)
						d4 = new Duty4(fac, pay, dec, ware, sub, null);	
					st = (Short)get(p, "specificType");
					ep = null;
					d = d4;
					// The inner type picks the slot: 1 fills embedded payment 1 and 2 fills
					// embedded payment 2, so one Duty4 can collect both parts from separate
					// instances. Every matched instance is also added to the Duty4 itself.
					switch (st) {
						case 1:
							ep = new Duty1(fac, pay, dec, ware, sub, null);	
							d4.setEmbeddedPayment1(ep);
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);	
							break;
						case 2:
							ep = new Duty2(fac, pay, dec, ware, sub, null);	
							d4.setEmbeddedPayment2(ep);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);
							break;
						default:
							break;							
					}
					break;
				case 6:
					d = new Duty6(fac, pay, dec, ware, sub, null);	
					st = (Short)get(p, "specificType");
					ep = null;
					switch (st) {
						case 1:
							ep = new Duty1(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);	
							break;
						case 2:
							ep = new Duty2(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);
							break;
						default:
							break;	
					}
					((Duty6)d).setEmbeddedPayment1(ep);	
					break;					
				default:
					break;	
			}
			// The current feature is the entry of pay's duty feature collection whose id equals
			// this instance's feature id, or null when none matches.
			pay.setCurrentDutyFeature(this.findFeature(pay.getCollectionFeatureDuty(), get(p, "feature")));
			pay.setDuty(d);
		}
	}

	/**
	 * Восстановление платежей Excise
	 */
	private void restoreExcise() {
		for(int i = 0; i < excise.size(); i++){
			Instance p = excise.get(i);
			Instance sub = get(p, "sub");
			Short sh = (Short)get(sub, "specificType");
			Payment d = null;
			// Only types 1 and 2 are handled, and Excise2 also receives the common payment data;
			// for other values addSimplePayment is skipped and setExcise receives null.
			switch (sh) {
				case 1:
					d = new Excise1(fac, pay, dec, ware, sub, null, null);	
					break;
				case 2:
					d = new Excise2(fac, pay, dec, ware, sub, null, null, common);	
					break;
				default:
					break;	
			}
			if(d != null)
				d.addSimplePayment(p);
			// The feature lookup runs even when no excise wrapper was built.
			pay.setCurrentExciseFeature(this.findFeature(pay.getCollectionFeatureExcise(), get(p, "feature")));
			pay.setExcise(d);
		}
	}

	/**
	 * Восстановление платежей Tax
	 */
	private void restoreTax() {
		for(int i = 0; i < tax.size(); i++){
			Instance p = tax.get(i);
			// Tax always uses Tax1, whatever the specificType.
			Tax1 d = new Tax1(fac, pay, dec, ware, get(p, "sub"), null);
			d.addSimplePayment(p);
			pay.setCurrentTaxFeature(this.findFeature(pay.getCollectionFeatureTax(), get(p, "feature")));
			pay.setTax(d);
		}
	}

	/**
	 * Восстановление платежей Special
	 */
	private void restoreSpecial() {
		// Repeats the duty dispatch with the Duty classes; the result is wrapped in a Special
		// object after the loop.
		Duty4 d4 = null;
		for(int i = 0; i < special.size(); i++){
			Instance p = special.get(i);
			Instance sub = get(p, "sub");
			Short sh = (Short)get(sub, "specificType");
			Payment d = null;
			switch (sh) {
				case 1:
					d = new Duty1(fac, pay, dec, ware, sub, null);	
					d.addSimplePayment(p);
					break;
				case 2:
					d = new Duty2(fac, pay, dec, ware, sub, null);	
					d.addSimplePayment(p);
					break;				
				case 3:
					d = new Duty3(fac, pay, dec, ware, sub, null);	
					Short st = (Short)get(p, "specificType");
					Payment ep = null;
					switch (st) {
						case 1:
							ep = new Duty1(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);	
							break;
						case 2:
							ep = new Duty2(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);
							break;
						default:
							break;	
					}
					((Duty3)d).setEmbeddedPayment1(ep);	
					break;
				case 4:
					if(d4 == null)
						d4 = new Duty4(fac, pay, dec, ware, sub, null);	
					st = (Short)get(p, "specificType");
					ep = null;
					d = d4;
					switch (st) {
						case 1:
							ep = new Duty1(fac, pay, dec, ware, sub, null);	
							d4.setEmbeddedPayment1(ep);
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);	
							break;
						case 2:
							ep = new Duty2(fac, pay, dec, ware, sub, null);	
							d4.setEmbeddedPayment2(ep);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);
							break;
						default:
							break;							
					}
					break;
				case 6:
					d = new Duty6(fac, pay, dec, ware, sub, null);	
					st = (Short)get(p, "specificType");
					ep = null;
					switch (st) {
						case 1:
							ep = new Duty1(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);	
							break;
						case 2:
							ep = new Duty2(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);
							break;
						default:
							break;	
					}
					((Duty6)d).setEmbeddedPayment1(ep);	
					break;					
				default:
					break;	
			}
			// Called for every instance; the wrapping step below uses whatever getSpecial returns
			// after the loop.
			pay.setSpecial(d);
		}
		// The wrapper copies every simple payment of the restored payment, keeps that payment as
		// embedded payment 1, and takes its specificType from the payment's sub nomenclature.
		if (special.size() > 0){
			Payment d = pay.getSpecial();
			Special sp = new Special(fac, pay, dec, ware, d.getSubNomenclature(), null, common);
			for(int i = 0; i < d.getPayments().size(); i++){
				sp.addSimplePayment(d.getPayments().get(i));
			}
			sp.setEmbeddedPayment1(d);
			Short type = (Short)get(d.getSubNomenclature(), "specificType");
			sp.setSpecificType(type);
			// The current special feature comes from the first payment copied into the wrapper.
			pay.setCurrentSpecialFeature(this.findFeature(pay.getCollectionFeatureSpecial(), get(sp.getPayments().get(0), "feature")));
			pay.setSpecial(sp);
		}
	}

	/**
	 * Восстановление платежей Warranty
	 */
	private void restoreWarranty() {
		// Same dispatch as restoreSpecial, but the result is wrapped in a Warranty object, which
		// is built without the common payment data.
		Duty4 d4 = null;
		for(int i = 0; i < warranty.size(); i++){
			Instance p = warranty.get(i);
			Instance sub = get(p, "sub");
			Short sh = (Short)get(sub, "specificType");
			Payment d = null;
			switch (sh) {
				case 1:
					d = new Duty1(fac, pay, dec, ware, sub, null);	
					d.addSimplePayment(p);
					break;
				case 2:
					d = new Duty2(fac, pay, dec, ware, sub, null);	
					d.addSimplePayment(p);
					break;				
				case 3:
					d = new Duty3(fac, pay, dec, ware, sub, null);	
					Short st = (Short)get(p, "specificType");
					Payment ep = null;
					switch (st) {
						case 1:
							ep = new Duty1(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);	
							break;
						case 2:
							ep = new Duty2(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);
							break;
						default:
							break;	
					}
					((Duty3)d).setEmbeddedPayment1(ep);	
					break;
				case 4:
					if(d4 == null)
						d4 = new Duty4(fac, pay, dec, ware, sub, null);	
					st = (Short)get(p, "specificType");
					ep = null;
					d = d4;
					switch (st) {
						case 1:
							ep = new Duty1(fac, pay, dec, ware, sub, null);	
							d4.setEmbeddedPayment1(ep);
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);	
							break;
						case 2:
							ep = new Duty2(fac, pay, dec, ware, sub, null);	
							d4.setEmbeddedPayment2(ep);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);
							break;
						default:
							break;							
					}
					break;
				case 6:
					d = new Duty6(fac, pay, dec, ware, sub, null);	
					st = (Short)get(p, "specificType");
					ep = null;
					switch (st) {
						case 1:
							ep = new Duty1(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);	
							break;
						case 2:
							ep = new Duty2(fac, pay, dec, ware, sub, null);	
							ep.addSimplePayment(p);	
							d.addSimplePayment(p);
							break;
						default:
							break;	
					}
					((Duty6)d).setEmbeddedPayment1(ep);	
					break;					
				default:
					break;	
			}
			pay.setWarranty(d);
		}
		if (warranty.size() > 0){
			Payment d = pay.getWarranty();
			Warranty war = new Warranty(fac, pay, dec, ware, d.getSubNomenclature(), null);
			for(int i = 0; i < d.getPayments().size(); i++){
				war.addSimplePayment(d.getPayments().get(i));
			}
			war.setEmbeddedPayment1(d);
			Short type = (Short)get(d.getSubNomenclature(), "specificType");
			war.setSpecificType(type);
			// As for Special, the current warranty feature is looked up from the first payment
			// copied into the wrapper.
			pay.setCurrentWarrantyFeature(this.findFeature(pay.getCollectionFeatureWarranty(), get(war.getPayments().get(0), "feature")));
			pay.setWarranty(war);
		}
	}

	// поиск фактора с тем же идентификатором, что и у заданного экземпляра
	private Feature findFeature(Collection<Feature> col, Instance feature){
		// Linear scan comparing ids with equals; returns the first match, or null if the
		// collection holds none.
		Iterator<Feature> it = col.iterator();
		while (it.hasNext()){
			Feature f = it.next();
			if(f.getFeature().id().equals(feature.id()))
				return f;
		}
		return null;
	}
}
