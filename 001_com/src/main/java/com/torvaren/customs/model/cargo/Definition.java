package com.torvaren.customs.model.cargo;

import com.torvaren.customs.util.Util;

import java.util.HashSet;
import java.util.Set;

import org.configurator.Type;

/**
 * Payment groups of a declaration type: 0 customs fees, 1 duty, 2 excise, 3 tax, 4 special duty,
 * 5 warranty, 6 special duty 2.
 */
public class Definition {

	/**
	 * Declaration types without customs fees (group 0): the payment initializer computes no fees
	 * for them either.
	 */
	private static final String[] WITHOUT_FEES = { "TDDeclaration", "EpiDeclaration", "DTEDEx10", "DTEDEx31",
			"DTEDIm94" };

	/**
	 * The groups that apply to a declaration of the type: the given groups (those offered or found
	 * for the ware), the tax group, which falls back to the general rate when the tariff gives
	 * none, and the customs fees unless the type has none. The fees group is dropped for such a
	 * type even when it is given.
	 */
	public static Set define(Type type, Set groups) {
		Set<Integer> result = new HashSet<Integer>(groups);
		result.add(Integer.valueOf(3));
		if (hasFees(type)) {
			result.add(Integer.valueOf(0));
		} else {
			result.remove(Integer.valueOf(0));
		}
		return result;
	}

	private static boolean hasFees(Type type) {
		for (String name : WITHOUT_FEES) {
			if (Util.instanceOfImpl(type, name)) {
				return false;
			}
		}
		return true;
	}
}
