package com.torvaren.customs.user.log;

import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.configurator.Instance;

/**
 * Writes the documents made by a conversion into the journal of the users' work (USERLOG, see
 * LogSaver): one row per new document, with the user who converted it. A row that cannot be
 * written is only logged, so the conversion stays made.
 */
public class ConvertDecLogger {

	private static Logger log = Logger.getLogger(ConvertDecLogger.class);

	private static final String EVENT = "CONVERT_DECLARATION";

	public static void log(Collection<Instance> converted, Form user) {
		String nick = user != null ? (String) user.getValue("nick") : "";
		LogSaver saver = new LogSaver();
		for (Instance in : converted) {
			try {
				saver.saveLog(in, nick, EVENT);
			} catch (UJSException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
