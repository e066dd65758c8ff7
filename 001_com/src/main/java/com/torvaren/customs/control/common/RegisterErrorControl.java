/*
 * Base for controls that build errors through registerError. Message and name pass through a
 * ChainNameResolver, whose sections are opened and closed with beginSection and endSection, and
 * setIndexForSection sets a section's index. The four-argument validate installs a caller's
 * resolver on the instance and then delegates to the subclass's three-argument validate. Each
 * shorter registerError overload fills one default (control type from getControlType, then a null
 * fix, then null name and fix lists) before the longest one builds the error.
 */
package com.torvaren.customs.control.common;

import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.Control;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public abstract class RegisterErrorControl implements Control {
	
	/**
	 * Exposed through errors(), but registerError adds to the list it is given, which need not be
	 * this one.
	 */
	private List<ControlError> errors = new ArrayList<ControlError>();
	private ChainNameResolver nameResolver = new ChainNameResolver();
	
	public List<ControlError> errors() {
		return errors;
	}
	
	public ChainNameResolver nameResolver() {
		return nameResolver;
	}
	
	public void beginSection(String fieldName, String description) {
		nameResolver.addSet(fieldName, description);
	}
	
	public void endSection(String fieldName) {
		nameResolver.delSet(fieldName);
	}
	
	public void endSection() {
		nameResolver.delSet();
	}
	
	public void setIndexForSection(String fieldName, int index) {
		nameResolver.setIndexFor(fieldName, index);
	}
	
	public List<ControlError> validate(ChainNameResolver nameResolver, Map<String, Object> classifiers, Type type, Instance in) {
		// The replacement persists after the call, so later section calls on this instance act on
		// the caller's resolver.
		this.nameResolver = nameResolver;
		return validate(classifiers, type, in);
	}
	
	/**
	 * The resolver used is this parameter, not the field.
	 */
	public void registerError(List<ControlError> errors, String message, String name, String rule, String parent, ChainNameResolver nameResolver) {
		this.registerError(errors, message, name, rule, parent, nameResolver, getControlType());
	}
    
	public void registerError(List<ControlError> errors, String message, String name, String rule, String parent, ChainNameResolver nameResolver, short controlType) {
		this.registerError(errors, message, name, rule, parent, nameResolver, controlType, null);
	}
	
	public void registerError(List<ControlError> errors, String message, String name, String rule, String parent, ChainNameResolver nameResolver, short controlType, Object fix) {
		this.registerError(errors, message, name, rule, parent, nameResolver, controlType, fix, null, null);
	}
	
	public void registerError(List<ControlError> errors, String message, String name, String rule, String parent, ChainNameResolver nameResolver, short controlType, Object fix, String[] listOfNames, Object[] listOfFix) {
		ControlError er = new ControlError();
		
		// Without a resolver, the message and name are stored exactly as given.
		if (nameResolver != null) {
			er.setMessage(nameResolver.resolveDescr(message));
			er.setName(nameResolver.resolveName(name));
		} else {
			er.setMessage(message);
			er.setName(name);
		}
		
		
		er.setRule(rule);
		// Severity and group come from the subclass; control type comes from the argument.
		er.setSeverity(getSeverity());
		
		er.setControlType(controlType);
		er.setGroup(getGroup());
		
		
		er.setParent(parent);
		
		er.setFix(fix);
		
		er.setListOfNames(listOfNames);
		er.setListOfFix(listOfFix);
		
		errors.add(er);
	}
	
}
