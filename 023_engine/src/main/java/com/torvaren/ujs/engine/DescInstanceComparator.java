package com.torvaren.ujs.engine;

import org.configurator.Instance;

/**
 * The reverse order of {@link AscInstanceComparator}: an empty value sorts after any other.
 */
public class DescInstanceComparator extends AscInstanceComparator {

	public DescInstanceComparator(String... paths) {
		super(paths);
	}

	@Override
	public int compare(Instance in1, Instance in2) {
		return super.compare(in2, in1);
	}
}
