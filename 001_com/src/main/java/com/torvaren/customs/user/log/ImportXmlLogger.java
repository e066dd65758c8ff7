package com.torvaren.customs.user.log;

import com.torvaren.ujs.engine.UJSException;
import com.torvaren.ujs.engine.tag.Form;

import org.apache.log4j.Logger;
import org.configurator.Instance;

/**
 * Writes a declaration imported from XML to the journal of the specialists' work (USERLOG, see
 * LogSaver), as an "importXML" event of the user. A failure to write it does not stop the import.
 */
public class ImportXmlLogger {
	private static final Logger log = Logger.getLogger(ImportXmlLogger.class);

	public static void log(Instance declaration, Form user) {
		try {
			new LogSaver().saveLog(declaration, user != null ? (String) user.getValue("nick") : "", "importXML");
		} catch (UJSException e) {
			log.error(e.getMessage(), e);
		}
	}
}
