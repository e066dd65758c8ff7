/*
 * One-way conversion from a value of type T to type V, applied to imported field values.
 */
package com.torvaren.customs.activity.imports;

public	interface Cast<T,V> {
	public V cast(T value);
}
