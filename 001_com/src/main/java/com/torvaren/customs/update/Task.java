/*
 * An update step run through start, which can fail with UpdateException.
 */
package com.torvaren.customs.update;

public abstract interface Task {
	public abstract void start() throws UpdateException;
}
