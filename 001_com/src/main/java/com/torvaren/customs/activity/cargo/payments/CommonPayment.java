/*
 * Holds the working state of one payment calculation, on top of the declaration that Determinant
 * wraps. It keeps the chosen common sub-payment, feature and payment type, and the collections
 * they are picked from. It also keeps currency and unit records looked up by code, the customer's
 * payments and the current ware position. PaymentUtil.computeSubstractions reads the customer
 * payments from here. It reports each problem it finds by appending a Message to the messages list
 * instead of throwing.
 */
package com.torvaren.customs.activity.cargo.payments;

import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.tariff.PaymentTranslator;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.CollectionForm;
import com.torvaren.ujs.engine.tag.Form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.configurator.Instance;
import org.configurator.Type;

public class CommonPayment extends Determinant implements PaymentConstants, PaymentTranslator 
{
	private Instance commonSubPaymentType = null;
	private Instance commonFeature = null;
	private Instance commonPaymentType = null;
	/**
	 * The three collections start empty, not null, so the add methods and
	 * getCommonSubCollectionForm work before any setter; each setter stores the caller's
	 * collection itself, so later adds go into that collection.
	 */
	private Collection<Instance> commonSubs = new LinkedList<Instance>();
	private Collection<Instance> commonFeatures = new LinkedList<Instance>();
	private Collection<Instance> commonPaymentTypes = new LinkedList<Instance>();
	private List<Instance> currency = new ArrayList<Instance>();
	private List<Instance> unit = new ArrayList<Instance>();
	
	private CustomerPayments customerPayments = null;
	
	private int wareIndex = -1;
	private int wareSize = -1;
	/**
	 * Collects notices in the order they are raised; getMessages returns this live list, which
	 * PaymentUtil appends to directly.
	 */
	private List<Message> messages = new LinkedList();
	private String paymentTypeName = "Payment";
	
	public CommonPayment(Instance dec) {
		super(dec);
	}

	public Instance getCommonSubDuties() {
		return commonSubPaymentType;
	}
	
	/**
	 * Builds a form only for the single selected sub-payment; callers get null until
	 * setCommonSubDuties has been given an instance.
	 */
	public Form getCommonSubDutiesForm() {
		if (commonSubPaymentType != null)
			return new Form(commonSubPaymentType.getType(), commonSubPaymentType);
		return null;
	}
	
	public void setCommonSubDuties(Instance commonSub) {
		this.commonSubPaymentType = commonSub;
	}
	
	public Instance getCommonFeature() {
		return commonFeature;
	}
	
	public void setCommonFeature(Instance common) {
		this.commonFeature = common;
	}

	public Collection<Instance> getCommonFeatures() {
		return commonFeatures;
	}
	
	public void setCommonFeatures(Collection<Instance> c) {
		this.commonFeatures = c;
	}

	public Collection<Instance> getCommonSubs() {
		return commonSubs;
	}
	
	public void setCommonSubs(Collection<Instance> c) {
		this.commonSubs = c;
	}
	
	public void addCommonFeature(Instance feature) {
		commonFeatures.add(feature);
	}
	
	public void addCommonSub(Instance sub) {
		commonSubs.add(sub);
	}
	
	/**
	 * The form is typed by the first sub's type; with no subs the type stays null.
	 */
	public CollectionForm getCommonSubCollectionForm() {
		Type type = null;
		if (commonSubs.size() > 0)
			type = commonSubs.iterator().next().getType();
		return new CollectionForm(commonSubs, type);
	}

	public CustomerPayments getCustomerPayments() {
		return customerPayments;
	}

	public void setCustomerPayments(CustomerPayments customerPayments) {
		this.customerPayments = customerPayments;
	}

	public int getWareIndex() {
		return wareIndex;
	}

	public void setWareIndex(int wareIndex) {
		this.wareIndex = wareIndex;
	}

	public int getWareSize() {
		return wareSize;
	}

	public void setWareSize(int wareSize) {
		this.wareSize = wareSize;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void addMessage(Message mess) {
		this.messages.add(mess);
	}

	public String getPaymentTypeName() {
		return paymentTypeName;
	}

	public void setPaymentTypeName(String paymentTypeName) {
		this.paymentTypeName = paymentTypeName;
	}

	public Collection<Instance> getCommonPaymentTypes() {
		return commonPaymentTypes;
	}

	public void setCommonPaymentTypes(Collection<Instance> commonPaymentTypes) {
		this.commonPaymentTypes = commonPaymentTypes;
	}

	public Instance getCommonPaymentType() {
		return commonPaymentType;
	}

	public void setCommonPaymentType(Instance commonPaymentType) {
		this.commonPaymentType = commonPaymentType;
	}
	
	public void addCurrency(Instance cur) {
		currency.add(cur);
	}
	
	/**
	 * Linear search over the added currencies that returns the first whose code attribute equals
	 * the argument, or null; every added currency needs a non-null code, since equals is called on
	 * it.
	 */
	public Instance findCurrency(String code) {
		for(Iterator iterator = currency.iterator(); iterator.hasNext();) {
			Instance c = (Instance) iterator.next();
			String cc = (String) Util.get(c, "code");
			if (cc.equals(code))
				return c;
		}
		return null;
	}
	
	public Instance findUnit(String code) {
		for(Iterator iterator = unit.iterator(); iterator.hasNext();) {
			Instance c = (Instance) iterator.next();
			String cc = (String) Util.get(c, "code");
			if (cc.equals(code))
				return c;
		}
		return null;
	}
	
	public void addUnit(Instance un) {
		unit.add(un);
	}

	/**
	 * Matches the sub's paymentTypeCode against each payment type's code and returns the first
	 * equal one, or null. For example, a sub with paymentTypeCode 10 picks the type whose code is
	 * 10. The sub must carry a code, since equals is called on it.
	 */
	public Instance findPaymentType(Instance sub) {
		Iterator<Instance> it = commonPaymentTypes.iterator();
		String code = (String) Util.get(sub, "paymentTypeCode");
		while (it.hasNext()) {
			Instance in = it.next();
			if (code.equals(Util.get(in, "code")))
				return in;
		}
		return null;
	}

}
