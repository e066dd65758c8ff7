package com.torvaren.ujs.engine;

import com.torvaren.customs.util.Util;

import java.util.Comparator;

import org.configurator.Instance;

/**
 * Orders instances by the values at the given attribute paths, the first path first. An empty
 * value sorts before any other. Values that are not Comparable count as equal.
 */
public class AscInstanceComparator implements Comparator<Instance> {

	private final String[] paths;

	public AscInstanceComparator(String... paths) {
		this.paths = paths;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Instance in1, Instance in2) {
		for (String path : paths) {
			Object v1 = Util.get(in1, path);
			Object v2 = Util.get(in2, path);
			int ret;
			if (v1 == null || v2 == null) {
				ret = v1 == null ? (v2 == null ? 0 : -1) : 1;
			} else if (v1 instanceof Comparable) {
				ret = ((Comparable) v1).compareTo(v2);
			} else {
				ret = 0;
			}
			if (ret != 0) {
				return ret;
			}
		}
		return 0;
	}
}
