/*
 * A payment that does nothing: it is built without a sub-nomenclature or payment type and adds no
 * records. compute returns the inherited list as it stands, computeSum has no effect, and its
 * feature, prefix, group and type are null or zero.
 */
package com.torvaren.customs.activity.cargo.payments.determinats;

import com.torvaren.customs.activity.cargo.payments.objects.CustomerPayments;
import com.torvaren.customs.activity.cargo.payments.objects.Feature;

import java.util.List;

import org.configurator.Instance;
import org.configurator.TypeFactory;

public class EmptyPayment extends AbstractPayment {

	public EmptyPayment(TypeFactory fac, CustomerPayments pay) {
		super(fac, pay, null, null);
	}

	@Override
	public List<Instance> compute() {
		return getPayments();
	}

	@Override
	public void computeSum() {
	}

	@Override
	public Feature getFeature() {
		return null;
	}

	@Override
	public String getPrefix() {
		return null;
	}

	@Override
	public short getGroupPayment() {
		return 0;
	}

	@Override
	public short getSpecificType() {
		return 0;
	}

}
