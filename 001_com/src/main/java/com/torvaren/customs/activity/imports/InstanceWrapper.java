/*
 * Pairs an Instance with two separate lookups from field name to FieldImport, one for ordinary
 * fields and one for main fields. Adding under an existing name replaces the earlier entry,
 * looking up an unknown name returns null, and keys are case-sensitive.
 */
package com.torvaren.customs.activity.imports;

import java.util.HashMap;
import java.util.Map;

import org.configurator.Instance;

public	class InstanceWrapper {

	private Instance instance = null;

	private Map<String, FieldImport> fields = new HashMap<String, FieldImport>();

	private Map<String, FieldImport> mainFields = new HashMap<String, FieldImport>();

	public Instance getInstance() {
		return instance;
	}

	public void setInstance(Instance instance) {
		this.instance = instance;
	}

	public void addField(String name, FieldImport fi) {
		fields.put(name, fi);
	}

	public FieldImport getFieldImport(String name) {
		return fields.get(name);
	}

	public void addMainField(String name, FieldImport fi) {
		mainFields.put(name, fi);
	}

	public FieldImport getMainFieldImport(String name) {
		return mainFields.get(name);
	}
}
