/*
 * Final step of an update: applies each configured Tick, marks the dispatcher as restarting, posts
 * a user-visible status and then ends the JVM so the application can be started again.
 */
package com.torvaren.customs.update;

import com.torvaren.customs.update.xml.Tick;
import com.torvaren.ujs.engine.Dispatcher;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class RestartTask implements Task {

	private static Logger log = Logger.getLogger(RestartTask.class.getName());
	private Configuration conf = null;
	private List<Tick> ticks = new LinkedList<Tick>();

	public RestartTask(final Configuration conf) {
		this.conf = conf;
	}
	public List<Tick> getTicks() {
		return ticks;
	}
	public void setTicks(final List<Tick> ticks) {
		this.ticks = ticks;
	}
	/**
	 * Ticks are applied in list order; an UpdateException from any of them stops the step before
	 * the restart flag is set. An interrupt only shortens the one-second pause before exit.
	 */
	public void start() throws UpdateException {
		for (final Tick t : ticks) {
			t.update(conf);
		}
		Dispatcher.setRestarting(true);
		log.info("Start RESTART Task");
		UpdateStatus.setStatus("Идет перезагрузка приложения. Это может занять несколько минут ...");
		try {
			Thread.currentThread().sleep(1000);
		} catch (final Exception e) {
		}
		System.exit(99);
	}
}
