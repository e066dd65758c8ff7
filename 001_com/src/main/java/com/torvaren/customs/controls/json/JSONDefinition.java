package com.torvaren.customs.controls.json;

import com.sdicons.json.model.JSONArray;
import com.sdicons.json.model.JSONBoolean;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a field control (see com.torvaren.customs.controls.Control): groups of values for the
 * form, messages for the user, scripts the client runs before and after applying the values, and
 * whether the value must be picked through the classifier filter because it was not unique.
 * Synchronize1 merges the answers of several controls through the getters, so they return the
 * live lists.
 */
public class JSONDefinition {

	private List<Choice> choices = new ArrayList<Choice>();

	private List<String> messages = new ArrayList<String>();

	private List<String> runBefore = new ArrayList<String>();

	private List<String> runAfter = new ArrayList<String>();

	private boolean needFilter = false;

	public void addChoice(Choice choice) {
		choices.add(choice);
	}

	public void addMessage(String message) {
		messages.add(message);
	}

	public void addRunBefore(String script) {
		runBefore.add(script);
	}

	public void addRunAfter(String script) {
		runAfter.add(script);
	}

	public List<Choice> getChoices() {
		return choices;
	}

	public List<String> getMessages() {
		return messages;
	}

	public List<String> getRunBefore() {
		return runBefore;
	}

	public void setRunBefore(List<String> runBefore) {
		this.runBefore = runBefore;
	}

	public List<String> getRunAfter() {
		return runAfter;
	}

	public boolean isNeedFilter() {
		return needFilter;
	}

	public void setNeedFilter(boolean needFilter) {
		this.needFilter = needFilter;
	}

	/**
	 * Renders the answer as {choices: [[{name, description, value, index}, ...], ...],
	 * messages: [...], runBefore: [...], runAfter: [...], needFilter: true|false}.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();
		for (Choice choice : choices) {
			array.getValue().add(choice.toJSONArray());
		}
		obj.getValue().put("choices", array);
		obj.getValue().put("messages", toJSONArray(messages));
		obj.getValue().put("runBefore", toJSONArray(runBefore));
		obj.getValue().put("runAfter", toJSONArray(runAfter));
		obj.getValue().put("needFilter", needFilter ? JSONBoolean.TRUE : JSONBoolean.FALSE);
		return obj;
	}

	private static JSONArray toJSONArray(List<String> list) {
		JSONArray array = new JSONArray();
		for (String s : list) {
			array.getValue().add(new JSONString(s));
		}
		return array;
	}
}
