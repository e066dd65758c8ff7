package com.torvaren.customs.controls.json;

import com.torvaren.ujs.engine.tag.Format;
import com.sdicons.json.model.JSONArray;
import com.sdicons.json.model.JSONDecimal;
import com.sdicons.json.model.JSONInteger;
import com.sdicons.json.model.JSONNull;
import com.sdicons.json.model.JSONObject;
import com.sdicons.json.model.JSONString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * One group of form values sent back by a field control. Each value names a form field, its
 * description and the value to put into it. The index numbers the variant the value belongs to:
 * values with the same index form one row, and a group with several rows lets the user pick one.
 * Values keep the order in which they were added, because client scripts may read them by
 * position.
 */
public class Choice {

	private final List<Value> values = new ArrayList<Value>();

	/**
	 * @param name        path of the form field, e.g. "unit.code"
	 * @param description label of the field
	 * @param value       new value: a number goes out as a JSON number, null as JSON null, anything
	 *                    else as text through Format.c
	 * @param index       variant (row) the value belongs to
	 */
	public void add(String name, String description, Object value, int index) {
		values.add(new Value(name, description, value, index));
	}

	public List<Value> getValues() {
		return values;
	}

	public void removeAllChoises() {
		values.clear();
	}

	/**
	 * Renders the group as an array of {name, description, value, index} objects.
	 */
	JSONArray toJSONArray() {
		JSONArray array = new JSONArray();
		for (Value v : values) {
			JSONObject obj = new JSONObject();
			obj.getValue().put("name", new JSONString(v.name));
			obj.getValue().put("description", new JSONString(v.description));
			if (v.value == null) {
				obj.getValue().put("value", JSONNull.NULL);
			} else if (v.value instanceof Number) {
				obj.getValue().put("value", new JSONDecimal(new BigDecimal(v.value.toString())));
			} else {
				obj.getValue().put("value", new JSONString(Format.c(v.value)));
			}
			obj.getValue().put("index", new JSONInteger(BigInteger.valueOf(v.index)));
			array.getValue().add(obj);
		}
		return array;
	}

	/**
	 * One form value of the group.
	 */
	public static class Value {

		private final String name;

		private final String description;

		private final Object value;

		private final int index;

		Value(String name, String description, Object value, int index) {
			this.name = name;
			this.description = description;
			this.value = value;
			this.index = index;
		}
	}
}
