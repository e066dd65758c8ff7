/*
 * Holds two final item references as a pair whose equals and hashCode combine both items.
 */
package com.torvaren.customs.util;

/**
 * A pair, equal to another pair with equal items.
 */
public class Tuple<A, B> {

	private final A item1;

	private final B item2;

	public Tuple(A item1, B item2) {
		this.item1 = item1;
		this.item2 = item2;
	}

	public A getItem1() {
		return item1;
	}

	public B getItem2() {
		return item2;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Tuple)) {
			return false;
		}
		Tuple<?, ?> t = (Tuple<?, ?>) other;
		return (item1 == null ? t.item1 == null : item1.equals(t.item1))
				&& (item2 == null ? t.item2 == null : item2.equals(t.item2));
	}

	@Override
	public int hashCode() {
		// Null counts as 0; hashes 2 and 5 give 2 * 31 + 5 = 67, while the swapped pair gives 157.
		return (item1 == null ? 0 : item1.hashCode()) * 31 + (item2 == null ? 0 : item2.hashCode());
	}
}
