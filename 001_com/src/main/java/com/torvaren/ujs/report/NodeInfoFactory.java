/*
 * Builds the info object for an area or external element and attaches the info of its parent
 * element.
 */
package com.torvaren.ujs.report;

import org.w3c.dom.Node;

/**
 * creates NodeInfo
 *
 */
public class NodeInfoFactory {

	public static INodeInfo getTagInfo(Node node){
		INodeInfo info = getConcrete(node);
		if (node.getParentNode() != null) {
			info.setParent(getConcrete(node.getParentNode()));
		}
		return info;
	}
	
	private static INodeInfo getConcrete(Node node) {
		INodeInfo info = null;
		// Any other element name yields null. A parent of another kind is therefore stored as a
		// null parent.
		if ("area".equalsIgnoreCase(node.getNodeName())) {
			info = AreaNodeInfo.getTagInfo(node);
		}
		if("external".equalsIgnoreCase(node.getNodeName())){
			info = ExternalNodeInfo.getTagInfo(node);
		}
		return info;
	}
	
	
}
