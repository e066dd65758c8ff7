/*
 * A CopyFile variant typed suspend-copy, with empty working, commit and uncommit steps.
 */
package com.torvaren.customs.update.xml.impl;

public class SuspendCopy extends CopyFile {
	public SuspendCopy(){
		setType("suspend-copy");
	}
	protected void working() {
	
	}
	
	protected void uncommit() {
	
	}
	
	protected void commit() {
	
	}

}
