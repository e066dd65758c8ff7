package com.torvaren.customs.common.payments;

import com.torvaren.customs.util.Util;

import org.configurator.Instance;

/**
 * Helpers shared by the payment calculations of the declaration kinds.
 */
public class PaymentUtils {

	/**
	 * Whether the declaration holds surcharge rows (the "surcharges" that SurchargeUtil fills for a
	 * deferred payment). The calculation then keeps its existing rows instead of rebuilding them.
	 * A declaration kind without surcharges gives false.
	 */
	public static boolean hasSurcharges(Instance dec) {
		if (dec == null || !Util.isAvailable(dec.getType(), "surcharges")) {
			return false;
		}
		return Util.getCollectionSize(dec, "surcharges") > 0;
	}
}
