package com.torvaren.customs.activity.td.xmlreport;

/*
 * Internal representation of field in td declaration: the same tree node as in the st report.
*/
public class Element extends com.torvaren.customs.activity.st.xmlreport.Element {

	public Element() {}

	public Element(String description, String name, boolean checked, String index) {
		super(description, name, checked, index);
	}
}
