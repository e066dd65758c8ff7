/*
 * Holds the update-version element of update.xml and writes it back as XML text through toString,
 * one tag per line, ending each tag line with Tick.NEWLINE.
 */
package com.torvaren.customs.update.xml.impl;

import com.torvaren.customs.update.xml.Tick;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The update-version element of update.xml: the update's name, description, version text, its
 * major and minor numbers and its date.
 */
public class Version {
	private String name = null;

	private String description = null;

	private String version = null;

	/**
	 * Major and minor stay 0 until set, and toString then writes them as 0.
	 */
	private int major = 0;

	private int minor = 0;

	/**
	 * Null means no date tag is written.
	 */
	private Date date = null;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getMajor() {
		return this.major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return this.minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public Date getDate() {
		return this.date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Writes the tags in a fixed order: name, description, major, minor, version, then the
	 * optional date.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<update-version>");
		sb.append(Tick.NEWLINE);
		sb.append("<name>").append(this.name).append("</name>");
		sb.append(Tick.NEWLINE);
		sb.append("<description>").append(this.description).append("</description>");
		sb.append(Tick.NEWLINE);
		sb.append("<major>").append(this.major).append("</major>");
		sb.append(Tick.NEWLINE);
		sb.append("<minor>").append(this.minor).append("</minor>");
		sb.append(Tick.NEWLINE);
		sb.append("<version>").append(this.version).append("</version>");
		sb.append(Tick.NEWLINE);
		// With no date the date tag is left out entirely, not written empty.
		if (this.date != null) {
			// The date is written as a four-digit year, month and day joined by hyphens. A new
			// formatter is made on each call because SimpleDateFormat is not thread-safe.
			sb.append("<date>").append(new SimpleDateFormat("yyyy-MM-dd").format(this.date)).append("</date>");
			sb.append(Tick.NEWLINE);
		}
		sb.append("</update-version>");
		return sb.toString();
	}
}
