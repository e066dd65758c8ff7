/*
 * Holds the settings of one "external" element of a report template. getTagInfo reads them from
 * the element's attributes and supplies defaults for any that are absent. Start and length stay as
 * strings, so parsing them is left to the code that reads them, and the parent link is set later
 * by NodeInfoFactory.
 */
package com.torvaren.ujs.report;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * information about node external 
 *
 */
public class ExternalNodeInfo extends NodeInfo{
	
	private String path;
	private String length;
	private String delete;
	private String start;
	/**
	 * Stays true unless an isTurn attribute is present; Boolean.valueOf makes any text other than
	 * "true" false.
	 */
	private Boolean isTurn = true;
	private String condition;
	private String group;
	
	private ExternalNodeInfo(){
	}
	
	public static ExternalNodeInfo getTagInfo(Node node) {
		ExternalNodeInfo info = new ExternalNodeInfo();
		NamedNodeMap attributes = node.getAttributes();
		Node startNode = attributes.getNamedItem("start");
		String start = "0";
		if (startNode != null) {
			start = startNode.getNodeValue();
		}
		Node item = attributes.getNamedItem("name");
		String name = null;
		if (item != null) {
			name = item.getNodeValue();
		}
		item = attributes.getNamedItem("isTurn");
		if (item != null) {
			info.setIsTurn(Boolean.valueOf(item.getNodeValue()));
		}
		item = attributes.getNamedItem("path");
		// Null when the element has no path attribute.
		String path = null;
		if (item != null) {
			path = item.getNodeValue();
		}
		item = attributes.getNamedItem("length");
		// Defaults to the text "0".
		String length = "0";
		if (item != null) {
			length = item.getNodeValue();
		}
		item = attributes.getNamedItem("delete");
		// Null when the element has no delete attribute.
		String delete = null;
		if (item != null) {
			delete = item.getNodeValue();
		}
		item = attributes.getNamedItem("condition");
		if(item!=null){
				// Condition and isTurn go straight onto info, while the other values are set after
				// all attributes are read.
				info.setCondition(item.getNodeValue());
		}
		item = attributes.getNamedItem("group");
		// Defaults to an empty string rather than null.
		String group = "";
		if (item != null) {
			group = item.getNodeValue();
		}
		info.setDelete(delete);
		info.setLength(length);
		info.setName(name);
		info.setPath(path);
		info.setStart(start);
		info.setHasChilds(node.hasChildNodes());
		info.setGroup(group);
		
		return info;
	}
	
	/**
	 * @return the delete
	 */
	public String getDelete() {
		return delete;
	}

	/**
	 * @param delete
	 *            the delete to set
	 */
	public void setDelete(String delete) {
		this.delete = delete;
	}

	/**
	 * @return the length
	 */
	public String getLength() {
		return length;
	}

	/**
	 * @param length
	 *            the length to set
	 */
	public void setLength(String length) {
		this.length = length;
	}
	
	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * @return the start
	 */
	public String getStart() {
		return start;
	}

	/**
	 * @param start
	 *            the start to set
	 */
	public void setStart(String start) {
		this.start = start;
	}

	public Boolean getIsTurn() {
		return isTurn;
	}

	public void setIsTurn(Boolean isTurn) {
		this.isTurn = isTurn;
	}

	/**
	 * @param condition the condition to set
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * @return the condition
	 */
	public String getCondition() {
		return condition;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getGroup() {
		return group;
	}	
}
