package com.torvaren.customs.update.xml.impl;

/**
 * A tick that works on a file of the update: the file's name and the folder it lies in (relative
 * to the update's ROOT for a copy, to the program's root for a delete).
 */
public abstract class AbstractCommand extends AbstractTick {
	private String from = null;

	private String fileName = null;

	public String getFrom() {
		return this.from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
