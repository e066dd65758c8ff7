package com.torvaren.ujs.engine.error;

/**
 * One validation message. The name is the path of the field, the parent the path of the
 * enclosing component. Control type 0 is information, 1 a warning and 2 an error; group 0 is
 * common and 1 logical. A fix is the value that corrects the field, or the values for the fields
 * in the list of names.
 */
public class ControlError {

	private String name;
	private String message;
	private String rule;
	private String parent;
	private short severity;
	private short controlType;
	private short group;
	private Object fix;
	private String[] listOfNames;
	private Object[] listOfFix;

	public ControlError() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The code of the rule that the field breaks (e.g. "ДТ.5.1"), empty or null for some controls.
	 */
	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public short getSeverity() {
		return severity;
	}

	public void setSeverity(short severity) {
		this.severity = severity;
	}

	public short getControlType() {
		return controlType;
	}

	public void setControlType(short controlType) {
		this.controlType = controlType;
	}

	public void setGroup(short group) {
		this.group = group;
	}

	public Object getFix() {
		return fix;
	}

	public void setFix(Object fix) {
		this.fix = fix;
	}

	public String[] getListOfNames() {
		return listOfNames;
	}

	public void setListOfNames(String[] listOfNames) {
		this.listOfNames = listOfNames;
	}

	public Object[] getListOfFix() {
		return listOfFix;
	}

	public void setListOfFix(Object[] listOfFix) {
		this.listOfFix = listOfFix;
	}
}
