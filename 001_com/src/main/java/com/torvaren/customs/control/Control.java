package com.torvaren.customs.control;

import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * A validation control. Validate runs the controls named in the "control" annotation of a type;
 * they are created by class name, so they need a public no-argument constructor. A control can run
 * other controls inside one of its sections by passing its name resolver to them.
 */
public interface Control {

	/**
	 * Group stamped on every error: 0 common, 1 logical.
	 */
	short getGroup();

	/**
	 * Control type of the errors: 0 info, 1 warning, 2 formal error.
	 */
	short getControlType();

	short getSeverity();

	/**
	 * The errors registered so far.
	 */
	List<ControlError> errors();

	/**
	 * The resolver that turns field paths and messages into their full form inside the open
	 * sections.
	 */
	ChainNameResolver nameResolver();

	/**
	 * Opens a section for the collection fieldName; description is put before the messages of its
	 * elements.
	 */
	void beginSection(String fieldName, String description);

	void endSection(String fieldName);

	/**
	 * Closes the section opened last.
	 */
	void endSection();

	/**
	 * Sets the number of the element of the section that is being checked.
	 */
	void setIndexForSection(String fieldName, int index);

	/**
	 * Validates with the caller's resolver, so the errors are named inside the caller's open
	 * sections.
	 */
	List<ControlError> validate(ChainNameResolver nameResolver, Map<String, Object> classifiers, Type type, Instance in);

	List<ControlError> validate(Map<String, Object> classifiers, Type type, Instance in);
}
