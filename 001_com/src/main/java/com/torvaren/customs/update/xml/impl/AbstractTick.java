/*
 * Base for update steps that track their progress in a saved TicksLog record. store creates and
 * saves that record with state READY, and load reattaches an existing one by tickId. Subclasses
 * move the record through working, commit and uncommit, and each of these saves it at once;
 * isCompleted and isWorking read the state back.
 */
package com.torvaren.customs.update.xml.impl;

import com.torvaren.customs.update.xml.Tick;
import com.torvaren.customs.util.Util;

import java.util.Collection;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public abstract class AbstractTick implements Tick {
	/**
	 * Saved log record for this tick. It is null until store or load supplies one, and commit,
	 * working and uncommit need it set.
	 */
	private Instance instance = null;

	private String id = null;

	private String value = null;

	private String type = null;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String toString() {
		return new StringBuilder().append("id=").append(this.id).append("; ").append("value=").append(this.value).append("; ").append("type=").append(this.type)
				.toString();
	}

	/**
	 * The record is created only on the first call, so a second call resets the same record to
	 * READY under the given transaction instead of adding a new one.
	 */
	public void store(TypeFactory fac, Instance in) {
		if (this.instance == null) {
			Type type = fac.getType("TicksLog");
			this.instance = type.newInstance();
		}
		Util.set(this.instance, getId(), "tickId");
		Util.set(this.instance, new Short(READY), "state");
		Util.set(this.instance, in, "transactionID");

		this.instance.store();
	}

	public Instance getInstance() {
		return this.instance;
	}

	public void setInstance(Instance instance) {
		this.instance = instance;
	}

	/**
	 * Both state checks return false when no record is attached, so a tick that was never stored
	 * counts as neither completed nor working.
	 */
	public boolean isCompleted() {
		if (this.instance == null)
			return false;
		short state = ((Short) Util.get(this.instance, "state")).shortValue();
		if (state == COMPLETED) {
			return true;
		}
		return false;
	}

	public boolean isWorking() {
		if (this.instance == null) {
			return false;
		}
		short state = ((Short) Util.get(this.instance, "state")).shortValue();
		if (state == WORKING) {
			return true;
		}
		return false;
	}

	/**
	 * Attaches the first record whose tickId equals this id; with no match the current record is
	 * kept. The id must be set before this is called.
	 */
	public void load(Collection<Instance> col) {
		for (Instance in : col) {
			if (this.id.equals(Util.get(in, "tickId"))) {
				setInstance(in);
				break;
			}
		}
	}

	protected void commit() {
		Util.set(this.instance, new Short(COMPLETED), "state");
		this.instance.store();
	}

	protected void working() {
		Util.set(this.instance, new Short(WORKING), "state");
		this.instance.store();
	}

	protected void uncommit() {
		Util.set(this.instance, new Short(READY), "state");
		this.instance.store();
	}
}
