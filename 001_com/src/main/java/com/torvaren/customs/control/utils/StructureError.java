/*
 * Plain mutable holder for three values of a structure error: the error text, an int index and the
 * expected text. The constructor sets all three, and each has a getter and a setter with no
 * checks.
 */
package com.torvaren.customs.control.utils;

public class StructureError {
	private String error = null;
	private int index = 0;
	private String expected = null;
	
	public StructureError(String error, int index, String expected) {
		this.error = error;
		this.index = index;
		this.expected = expected;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setExpected(String expected) {
		this.expected = expected;
	}

	public String getExpected() {
		return expected;
	}
}
