/*
 * Accumulates the text lines of one printed page and remembers the ware number of the last report
 * placed on it.
 */
package com.torvaren.ujs.report;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class Page {
	
	private List<String> lines = new ArrayList<String>();
	/**
	 * Starts at 0, so the first report with a nonzero ware gets a label.
	 */
	private int ware = 0;
		
	public int getSize(){
		return lines.size();
	}
	
	public void addReport(Report r){
		// When a report for a different ware arrives, a row of asterisks as wide as the page
		// separates it from earlier lines, then a ware label line follows. An empty page gets only
		// the label.
		if (r.getWare()!=ware){
			if (lines.size() > 0){
				String s = ""; 
				while (s.length()<r.getPageWidth()){
					s +="*";
				}
				lines.add(s);
			}
			lines.add(" ТОВАР № " + r.getWare());
			ware= r.getWare();
		}
		lines.addAll(r.getLines());
	}
	
	public void addLine(String line){
		lines.add(line);
	}
	
	public void addLine(int i, String line){
		lines.add(i, line);
	}
	
	public void append(PrintWriter writer) {
		for (String line : lines) {
			writer.println(line);
		}
	}

	public void setWare(int ware) {
		this.ware = ware;
	}

	public int getWare() {
		return ware;
	}
}
