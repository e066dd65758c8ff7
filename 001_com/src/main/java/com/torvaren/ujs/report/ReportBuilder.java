/*
 * Creates a Report from a text template, read line by line from the directory stored in the cache
 * under REPORT_TXT. With empty set, each line is replaced by the same number of spaces, keeping
 * the template's shape. The page size is set only after every line has been read.
 */
package com.torvaren.ujs.report;

import com.torvaren.customs.util.CacheManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.configurator.Instance;

public class ReportBuilder {
	private static Logger log = Logger.getLogger(ReportBuilder.class);

	public static Report createReport(String pattern, Instance instance) throws IOException {
		return createReport(pattern,instance,false);
	}
	
	public static Report createReport(String pattern, Instance instance, boolean empty) throws IOException {
		Report report = new Report();
		report.setInstance(instance);
		BufferedReader in = new BufferedReader(new FileReader(CacheManager.getValue(CacheManager.KEYS.REPORT_TXT)+"/"+pattern));
		try {
		String s = "";
		while ((s = in.readLine()) != null){
			if (!empty){
				report.addLine(s);		
			}else{
				report.addLine(getBlankString(s.length()));
			}
		}
		report.setPageHeightAndWidth();
		} finally {
			in.close();
		}
		log.debug("Report created for path " + pattern);
		return report;
	}
	
	static String getBlankString(int length){
		StringBuffer buffer = new StringBuffer(length);
		// The pre-decrement appends exactly length spaces; zero or a negative length gives an
		// empty string.
		while(--length>=0)
			buffer.append(" ");
		return buffer.toString();
	}
}
