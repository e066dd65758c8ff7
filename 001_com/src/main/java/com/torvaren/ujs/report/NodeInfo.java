/*
 * Base holder for the name, parent link and has-children flag that area and external element info
 * share.
 */
package com.torvaren.ujs.report;

/**
 * base class for info of tag 
 *
 */
public class NodeInfo implements INodeInfo {
	
	private String name;
	private INodeInfo parent;
	private boolean childs;
	
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public INodeInfo getParent(){
		return parent;
	}
	
	@Override
	public void setParent(INodeInfo parent){
		this.parent = parent;
	}

	@Override
	public Boolean hasChilds() {
		// Returns the primitive flag boxed, so it reads false until set. Passing null to
		// setHasChilds throws on unboxing.
		return childs;
	}
	
	@Override
	public void setHasChilds(Boolean childs) {
		this.childs = childs;
	}

}
