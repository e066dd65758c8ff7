package com.torvaren.customs.util;

import java.util.Arrays;

/**
 * Composite map key: two keys are equal when all their parts are equal (nulls included).
 */
public class UKey {

	private final Object[] parts;

	public UKey(Object... parts) {
		this.parts = parts;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UKey && Arrays.equals(parts, ((UKey) other).parts);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(parts);
	}

	@Override
	public String toString() {
		return Arrays.toString(parts);
	}
}
