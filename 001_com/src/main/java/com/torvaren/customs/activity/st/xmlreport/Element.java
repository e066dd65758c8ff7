/*
 * Holds a tree of selectable declaration fields, renders it as HTML table rows of checkboxes and
 * maps the submitted checkbox values back to field names. Each node carries a description shown to
 * the user, a field name, an initial checked state and an index string that becomes the checkbox
 * value. showAll walks the tree depth-first into a caller-supplied StringBuilder.
 * getElementsNameByIndex takes the index values submitted from those checkboxes and collects the
 * names of the matching nodes.
 */
package com.torvaren.customs.activity.st.xmlreport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/*
 * Internal representation of field in st declaration
*/
public class Element {

	protected String description;
	protected String name;
	protected boolean checked;
	protected String index;
	/**
	 * Set to true by showAll when the element is rendered as a group; leaf checkboxes print this
	 * flag as their name attribute.
	 */
	protected boolean isParent = false;
	
	/**
	 * Children in display order; an element with any children is rendered as a group header rather
	 * than a selectable leaf.
	 */
	protected List<Element> components = new ArrayList<Element>();

	public Element() {}

	public Element(String description, String name, boolean checked, String index) {
		this.description = description;
		this.name = name;
		this.checked = checked;
		this.index = index;
	}

	public boolean hasChild() {
		if (components.size() > 0) {
			return true;
		}
		return false;
	}

	public void add(Element element) {
		components.add(element);
	}
	
	/**
	 * Renders the children but not this element, appending to out and returning the whole builder
	 * content, including anything already in it. A group child gets a header row whose checkbox
	 * name is its child count and whose value is its index, followed by its own children
	 * recursively.
	 */
	public String showAll(StringBuilder out) {
		ListIterator<Element> iterator = components.listIterator();
		Element parent = null;

		while (iterator.hasNext()) {
			parent = iterator.next();

			if (parent.hasChild()) {
				parent.isParent = true;
				int size = parent.components.size();
				// An unchecked element gets the attribute unchecked="true" in place of
				// checked="true".
				out.append("<tr align = \"center\" topmargin=\"10\"><td><p> </p></td><td><p> </p></td>" +
						"<td colspan=\"3\"><p><b>"
						+ parent.description + "</b>" + "<input id=\"wind\" name=\""
						+ size + "\" " + "value=\"" + parent.index+ "\"" 
						+ " type=\"checkbox\" " + (parent.checked ? "" : "un") + "checked=\"true\""
						+" onclick=\"_toggleCheckboxParent(" + parent.index + "," + size + ")\"></td>" 
						+ "<td><p> </p></td>" + "</tr>");
				
				parent.showAll(out);

			} else {
				// up to three leaf elements are rendered in one table row
				out.append("<tr>");
				
				out.append("<td>" + "<input id=\"wind\" name=" 
				+ parent.isParent
				+ " value=\"" + parent.index + "\" type=\"checkbox\" " + (parent.checked ? "" : "un") + "checked=\"true\""
				+" onclick=\"_toggleCheckboxChild(" + parent.index + ")\"" + "></td>"
				+ "<td>&nbsp;&nbsp;&nbsp;&nbsp;" + parent.description + " "
						+ "</td>");
		
				// When a following sibling is a group, the iterator steps back so the outer loop
				// renders that group as a header row; e.g. leaves A and B followed by group G give
				// one row holding A and B, then G's header.
				if ((iterator.hasNext())) {
					parent = iterator.next();
					
					if (!parent.hasChild() ) {
						out.append("<td>" + "<input id=\"wind\" name=" 
							+ parent.isParent
							+ " value=\"" + parent.index + "\" type=\"checkbox\" " + (parent.checked ? "" : "un") + "checked=\"true\""
							+" onclick=\"_toggleCheckboxChild(" + parent.index + ")\"" + ">"
							+ "</td><td>&nbsp;&nbsp;&nbsp;&nbsp;" + parent.description + "</td>");
						
						if ((iterator.hasNext())) {
							parent = iterator.next();
							
							if (!parent.hasChild() ) {
								out.append("<td>" + "<input id=\"wind\" name=" 
										+ parent.isParent
										+ " value=\"" + parent.index + "\" type=\"checkbox\" " + (parent.checked ? "" : "un") + "checked=\"true\""
										+" onclick=\"_toggleCheckboxChild(" + parent.index + ")\"" + ">"
										+ "</td><td>&nbsp;&nbsp;&nbsp;&nbsp;" + parent.description + "</td>");
							} else {
								iterator.previous();
							}
						}
					} else {
						iterator.previous();
					}
				}
				out.append("</tr>");		
			}
		}
		return out.toString();
	}
	
	/**
	 * Walks the children depth-first (not this element) and adds the name of every descendant
	 * whose index is in indexes. It recurses into groups whether or not the group itself matched,
	 * and duplicate names collapse in the names set.
	 */
	public void getElementsNameByIndex(final Set<String> indexes, Set<String>names) {
		Iterator<Element> iterator = components.iterator();
		
		while (iterator.hasNext()) {
			Element elem = iterator.next();

			if (indexes.contains(elem.index)) {
				names.add(elem.name);
			}

			if (elem.hasChild()) {
				elem.getElementsNameByIndex(indexes, names);
			}
		}
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	

}
