package com.torvaren.ujs.engine;

import com.torvaren.customs.util.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * What {@link Dispatcher#initialize} found in the request: the commands (values of the "cmd"
 * parameter, each the name of a Struts forward) and the request parameters.
 */
public class EngineInfo {

	private final List<String> commands = new ArrayList<String>();

	private Parameters parameters;

	public EngineInfo() {
	}

	public List<String> getCommands() {
		return commands;
	}

	public Parameters getParameters() {
		return parameters;
	}

	void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}
}
