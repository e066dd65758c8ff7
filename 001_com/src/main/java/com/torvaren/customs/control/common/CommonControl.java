/*
 * Shared base for the common controls, fixing their group at 0.
 */
package com.torvaren.customs.control.common;

public abstract class CommonControl extends RegisterErrorControl {
	
	public short getGroup() {
        return 0;        
    }
	
}
