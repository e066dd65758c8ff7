/*
 * Common contract for parsed template element info: its name, the info of its parent element, and
 * whether the element has child nodes.
 */
package com.torvaren.ujs.report;

/**
 * base interface for node info
 *
 */
public interface INodeInfo {
	
	public String getName();
	public void setName(String name);
	
	public INodeInfo getParent();
	public void setParent(INodeInfo parent);
	
	public Boolean hasChilds();
	public void setHasChilds(Boolean is);
	
}
