/*
 * Sets the error group to 1 for every logical control subclass.
 */
package com.torvaren.customs.control.common;

public abstract class LogicalControl extends RegisterErrorControl {

	@Override
	public short getGroup() {
		return 1;
	}
}
