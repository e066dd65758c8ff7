/*
 * Shared report markers and line counts. PAGE_BREAK followed by MBLANK starts the separator line
 * written after each order report.
 */
package com.torvaren.ujs.report;

public interface IReportConstants {
	
	public final String PAGE_BREAK = "$$$$$$$$$$";
	public final String MBLANK = "mblank";
	public final String DBLANK = "dblank";
	public final String TURN = "turn";
	public final String EMPTY = "empty";
	public final String ADDITION = "addition";
	public final int ADDITION_EXTRA_LINES = 4;
	public final int TABLE_EXTRA_LINES = 0;
}
