package com.torvaren.customs.report.util;

/**
 * One sheet of a printed blank as TXTReportParser splits it: the text of its face (right side)
 * and of its reverse (back), null while not set.
 */
public class Page {

	private String rightSide;
	private String back;

	public String getRightSide() {
		return rightSide;
	}

	public void setRightSide(String rightSide) {
		this.rightSide = rightSide;
	}

	public String getBack() {
		return back;
	}

	public void setBack(String back) {
		this.back = back;
	}

	/**
	 * The face followed by the reverse, when there is one.
	 */
	public String toString() {
		return back == null ? rightSide : rightSide + back;
	}
}
