package com.torvaren.customs.user.log;

import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.util.List;

import org.apache.log4j.Logger;
import org.configurator.Instance;

/**
 * Writes the copies of documents into the journal of the users' work (USERLOG, see LogSaver):
 * one row per copy, with the user who made it. A row that cannot be written is only logged, so
 * the copies stay made.
 */
public class CopyDecLogger {

	private static Logger log = Logger.getLogger(CopyDecLogger.class);

	private static final String EVENT = "COPY_DECLARATION";

	public static void log(List<Instance> copied, Form user) {
		String nick = user != null ? (String) user.getValue("nick") : "";
		LogSaver saver = new LogSaver();
		for (Instance in : copied) {
			try {
				saver.saveLog(in, nick, EVENT);
			} catch (UJSException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
