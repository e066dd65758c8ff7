package com.torvaren.customs.common.payments;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.TypeFactory;

/**
 * The PSM summary row (payment 9200) of the EPI calculation for a whole declaration: the payments
 * summed are those of the declaration itself, and the number of PSM wares is given as a count.
 */
public class ComputeBPSM extends com.torvaren.customs.activity.epi.payments.activity.ComputeBPSM {

	public ComputeBPSM(TypeFactory fac, Instance decl, Collection<Instance> cal, Double eur, Double usd) {
		super(fac, decl, decl, cal, eur, usd);
	}

	/**
	 * At most psmWaresSize payments are summed; the EPI calculation reads only the size of its PSM
	 * ware list.
	 */
	public Collection<Instance> compute(Map<String, String> choices, String wareIndex, int psmWaresSize) {
		return compute(choices, wareIndex, Collections.<Instance>nCopies(psmWaresSize, null));
	}
}
