/*
 * Update step that runs an Extra implementation loaded by class name. update creates a fresh Extra
 * and has it back up; it then marks the tick working, executes the Extra and marks the tick
 * completed, returning the Extra's Task. rollback resets the tick to READY and asks the existing
 * or a newly loaded Extra to restore.
 */
package com.torvaren.customs.update.xml.impl;

import com.torvaren.customs.update.Configuration;
import com.torvaren.customs.update.Extra;
import com.torvaren.customs.update.RollbackException;
import com.torvaren.customs.update.Task;
import com.torvaren.customs.update.UpdateException;

import org.apache.log4j.Logger;

public class Clazz extends AbstractTick {
	private static Logger log = Logger.getLogger(Clazz.class.getName());

	private Extra extra = null;

	public Clazz() {
		setType("class");
	}

	/**
	 * Only checks that the named class loads and can be instantiated; the created object is
	 * discarded, and any failure becomes an IllegalArgumentException.
	 */
	public void init() {
		try {
			Class clazz = Class.forName(getValue());
			clazz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException(new StringBuilder().append("Невозможно загрузить класс ").append(getValue()).toString(), e);
		}
	}

	public void rollback(Configuration conf) throws RollbackException {
		log.info(new StringBuilder().append("Rollback CLASS Tick : ").append(getId()).toString());
		uncommit();
		// When update has not run on this object, for example for a tick reattached through load,
		// the Extra is created here before restoring.
		if (this.extra == null) {
			try {
				Class clazz = Class.forName(getValue());
				this.extra = ((Extra) clazz.newInstance());
			} catch (Exception e) {
				e.printStackTrace();
				throw new RollbackException(new StringBuilder().append("Невозможно загрузить класс ").append(getValue()).toString(), e);
			}
		}
		this.extra.restore(conf);
	}

	/**
	 * A completed tick is skipped and returns null. If backup fails the state stays unchanged, and
	 * if execute fails the record stays WORKING because commit is not reached.
	 */
	public Task update(Configuration conf) throws UpdateException {
		if (isCompleted()) {
			return null;
		}
		log.info(new StringBuilder().append("Start CLASS Tick : ").append(getId()).toString());
		try {
			Class clazz = Class.forName(getValue());
			this.extra = ((Extra) clazz.newInstance());
		} catch (Exception e) {
			e.printStackTrace();
			throw new UpdateException(new StringBuilder().append("Невозможно загрузить класс ").append(getValue()).toString(), e);
		}
		this.extra.backup(conf);
		working();
		Task task = this.extra.execute(conf);
		commit();
		return task;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("<class ");
		sb.append("tickID=\"");
		sb.append(new StringBuilder().append(getId()).append("\">").toString());
		sb.append(getValue());
		sb.append("</class>");
		sb.append(NEWLINE);

		return sb.toString();
	}

	/**
	 * Setting the value validates it at once through init, so an unknown class name is rejected as
	 * soon as the tick is configured.
	 */
	public void setValue(String value) {
		super.setValue(value);
		init();
	}
}
