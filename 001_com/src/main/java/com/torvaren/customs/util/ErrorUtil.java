package com.torvaren.customs.util;

import java.util.ArrayList;
import java.util.List;

import org.configurator.Instance;

/**
 * Reads the name of a control error, such as "wares[3].payments[2].currency.code" (see
 * ChainNameResolver): each indexed step names a collection and the number of its element (its
 * wareIndex or sortIndex, else its position from 1), the rest is the field of the last element.
 */
public class ErrorUtil {

	/**
	 * The field part of the error name: "currency.code" above.
	 */
	public static String getFieldForInstance(Instance in, String name) {
		int end = name.lastIndexOf("].");
		return end < 0 ? name : name.substring(end + 2);
	}

	/**
	 * The instance and the elements named on the way: [declaration, ware 3, payment 2] above.
	 */
	public static List<Instance> getInstanceSequence(Instance in, String name) {
		List<Instance> sequence = new ArrayList<Instance>();
		sequence.add(in);
		Instance current = in;
		int start = 0;
		int open;
		while ((open = name.indexOf('[', start)) >= 0) {
			int close = name.indexOf(']', open);
			String path = name.substring(start, open);
			int index = Integer.parseInt(name.substring(open + 1, close));
			current = element(Util.getCollection(current, path), index);
			sequence.add(current);
			start = close + 2;
		}
		return sequence;
	}

	private static Instance element(Iterable<Instance> col, int index) {
		Instance byPosition = null;
		int position = 0;
		for (Instance in : col) {
			position++;
			Object number = Util.isAvailable(in.getType(), "wareIndex") ? Util.get(in, "wareIndex")
					: Util.isAvailable(in.getType(), "sortIndex") ? Util.get(in, "sortIndex") : null;
			if (number instanceof Number && ((Number) number).intValue() == index) {
				return in;
			}
			if (position == index) {
				byPosition = in;
			}
		}
		return byPosition;
	}
}
