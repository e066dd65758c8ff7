package com.torvaren.ujs.engine.error;

import java.util.Set;

/**
 * Which errors to keep: the enabled severities, control types and groups.
 */
public class TemplateControlError {

	private Set<Short> severity;
	private Set<Short> controlType;
	private Set<Short> group;

	public TemplateControlError() {
	}

	public Set<Short> getSeverity() {
		return severity;
	}

	public void setSeverity(Set<Short> severity) {
		this.severity = severity;
	}

	public Set<Short> getControlType() {
		return controlType;
	}

	public void setControlType(Set<Short> controlType) {
		this.controlType = controlType;
	}

	public void setGroup(Set<Short> group) {
		this.group = group;
	}
}
