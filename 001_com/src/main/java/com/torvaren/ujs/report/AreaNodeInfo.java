/*
 * Holds the layout settings of one "area" element of a report XML template. getTagInfo reads them
 * once from the element's attributes: x, y, cols, rows and property are required, and every other
 * attribute falls back to a default when it is absent. The getters then expose the values, and the
 * parent link is set afterwards by NodeInfoFactory.
 */
package com.torvaren.ujs.report;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AreaNodeInfo extends NodeInfo {
	/**
	 * Read from the "enum" attribute; false by default.
	 */
	private Boolean num;
	/**
	 * The "property" attribute split on commas.
	 */
	private String properties[];
	/**
	 * Defaults to a newline when the element has no delimiter attribute.
	 */
	private String delimiter;
	private String align;
	private Boolean expand;
	/**
	 * Kept as text; defaults to "0".
	 */
	private String start = "0";
	/**
	 * Zero-based column, converted from the one-based attribute.
	 */
	private int x;
	private int y;
	private int cols;
	private int rows;
	private Boolean turn;
	private String condition;
	private String pattern;
	private boolean pack;
	/**
	 * Stays null unless the element has a substring attribute.
	 */
	private int[] substring;
	private boolean skipDelimiterIfEmpty;
	/**
	 * Defaults to 1 when the attribute is absent.
	 */
	private int columns = 1;
	private int caption;
	/**
	 * Starts as "false", but getTagInfo overwrites it with null when the element has no hasTurn
	 * attribute.
	 */
	private String hasTurn = "false";
	
	/**
	 * Private, so instances are created only through getTagInfo.
	 */
	private AreaNodeInfo(){
	}
	
	public static AreaNodeInfo getTagInfo(Node node) {
		AreaNodeInfo info = new AreaNodeInfo();
		NamedNodeMap attributes = node.getAttributes();
		// Converts one-based attributes to zero-based: x="5" gives 4. A missing required attribute
		// makes getNamedItem return null and the call throws, and non-numeric text throws
		// NumberFormatException.
		int x = Integer.valueOf(attributes.getNamedItem("x").getNodeValue()) - 1;
		int y = Integer.valueOf(attributes.getNamedItem("y").getNodeValue()) - 1;
		int cols = Integer.valueOf(attributes.getNamedItem("cols").getNodeValue());
		int rows = Integer.valueOf(attributes.getNamedItem("rows").getNodeValue());
		Boolean num = false;
		Node item = attributes.getNamedItem("enum");
		if (item != null) {
			// Boolean.valueOf gives true only for "true" in any letter case; any other text gives
			// false.
			num = Boolean.valueOf(item.getNodeValue());
		}
		Boolean turn = false;
		item = attributes.getNamedItem("turn");
		if (item != null) {
			turn = Boolean.valueOf(item.getNodeValue());
		}
		item = attributes.getNamedItem("condition");
		if(item!=null) {
			info.setCondition(item.getNodeValue());
		}
		item = attributes.getNamedItem("pattern");
		if(item!=null) {
			info.setPattern(item.getNodeValue());
		}
		String property = attributes.getNamedItem("property").getNodeValue();
		// For example, "name,code" gives two properties. The parts are not trimmed, so spaces
		// around commas are kept.
		String[] properties = property.split(",");
		String delimiter = "\n";
		item = attributes.getNamedItem("delimiter");
		if(item!=null) {
			delimiter = item.getNodeValue();
		}
		boolean skipIfEmpty = false;
		item = attributes.getNamedItem("skipIfEmpty");
		if(item!=null) {
			// Uses the same rule as Boolean.valueOf: only "true", ignoring case, gives true.
			skipIfEmpty  = new Boolean(item.getNodeValue());
		}
		
		String align = "center";
		item = attributes.getNamedItem("align");
		if (item != null) {
			align = item.getNodeValue();
		}
		Node expandNode = attributes.getNamedItem("expand");
		Boolean expand = false;
		if (expandNode != null) {
			expand = Boolean.valueOf(expandNode.getNodeValue());
		}
		Node startNode = attributes.getNamedItem("start");
		String start = "0";
		if (startNode != null) {
			start = startNode.getNodeValue();
		}
		Node nameNode = attributes.getNamedItem("name");
		String name = null;
		if (nameNode != null) {
			name = nameNode.getNodeValue();
		}
		item = attributes.getNamedItem("pack");
		boolean pack = false;
		if(item!=null) {
			pack = Boolean.parseBoolean(item.getNodeValue());
		}
		item = attributes.getNamedItem("substring");
		// For example, "0,10" gives {0, 10}. The value needs two comma-separated integers, or
		// parsing throws.
		int[] substr = new int[2];
		if(item!=null) {
			String[] strings = item.getNodeValue().split(",");
			substr[0]= Integer.parseInt(strings[0]);
			substr[1]= Integer.parseInt(strings[1]);
			info.setSubstring(substr);
		}
		item = attributes.getNamedItem("columns");
		int columns = 1;
		if(item!=null) {
			columns = Integer.valueOf(item.getNodeValue());
		}
		item = attributes.getNamedItem("caption");
		int caption = 0;
		if(item!=null) {
			caption = Integer.valueOf(item.getNodeValue());
		}
		item = attributes.getNamedItem("hasTurn");
		// Null rather than the field's "false" when the attribute is absent.
		String hasTurn = null;
		if(item!=null) {
			hasTurn = item.getNodeValue();
		}
		info.setAlign(align);
		info.setCols(cols);
		info.setDelimiter(delimiter);
		info.setSkipDelimiterIfEmpty(skipIfEmpty);
		info.setEnum(num);
		info.setExpand(expand);
		info.setName(name);
		info.setProperties(properties);
		info.setRows(rows);
		info.setStart(start);
		info.setX(x);
		info.setY(y);		
		info.setTurn(turn);
		// DOM hasChildNodes also counts text nodes, so whitespace inside the element makes this
		// true.
		info.setHasChilds(node.hasChildNodes());
		info.setPack(pack);
		info.setColumns(columns);
		info.setCaption(caption);
		info.setHasTurn(hasTurn);
		return info;
	}

	/**
	 * @return the align
	 */
	public String getAlign() {
		return align;
	}

	/**
	 * @param align
	 *            the align to set
	 */
	public void setAlign(String align) {
		this.align = align;
	}

	/**
	 * @return the delimiter
	 */
	public String getDelimiter() {
		return delimiter;
	}

	/**
	 * @param delimiter
	 *            the delimiter to set
	 */
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public void setSkipDelimiterIfEmpty(boolean skipDelimiterIfEmpty) {
		this.skipDelimiterIfEmpty = skipDelimiterIfEmpty;
	}

	public boolean isSkipDelimiterIfEmpty() {
		return skipDelimiterIfEmpty;
	}

	/**
	 * @return the expand
	 */
	public Boolean getExpand() {
		return expand;
	}

	/**
	 * @param expand
	 *            the expand to set
	 */
	public void setExpand(Boolean expand) {
		this.expand = expand;
	}



	/**
	 * @return the num
	 */
	public Boolean getEnum() {
		return num;
	}

	/**
	 * @param num the num to set
	 */
	public void setEnum(Boolean num) {
		this.num = num;
	}

	/**
	 * @return the properties
	 */
	public String[] getProperties() {
		return properties;
	}

	/**
	 * @param properties
	 *            the property to set
	 */
	public void setProperties(String[] properties) {
		this.properties = properties;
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

	/**
	 * @return the x
	 */
	public int getX() {
		return x;
	}

	/**
	 * @param x
	 *            the x to set
	 */
	public void setX(int x) {
		this.x = x;
	}

	/**
	 * @return the y
	 */
	public int getY() {
		return y;
	}

	/**
	 * @param y
	 *            the y to set
	 */
	public void setY(int y) {
		this.y = y;
	}

	/**
	 * @return the rows
	 */
	public int getRows() {
		return rows;
	}

	/**
	 * @param rows
	 *            the rows to set
	 */
	public void setRows(int rows) {
		this.rows = rows;
	}

	/**
	 * @return the cols
	 */
	public int getCols() {
		return cols;
	}

	/**
	 * @param cols
	 *            the cols to set
	 */
	public void setCols(int cols) {
		this.cols = cols;
	}
	
	/**
	 * @return the turn
	 */
	public Boolean getTurn() {
		return turn;
	}

	/**
	 * @param turn
	 *            the turn to set
	 */
	public void setTurn(Boolean turn) {
		this.turn = turn;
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

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String datePattern) {
		this.pattern = datePattern;
	}

	public void setPack(boolean pack) {
		this.pack = pack;
	}

	public boolean isPack() {
		return pack;
	}

	public int[] getSubstring() {
		// Null when the element had no substring attribute.
		return substring;
	}

	public void setSubstring(int[] substring) {
		this.substring = substring;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public int getColumns() {
		return columns;
	}

	public void setCaption(int caption) {
		this.caption = caption;
	}

	public int getCaption() {
		return caption;
	}
	
	public void setHasTurn(String addition){
		this.hasTurn = addition;
	}
	
	public String getHasTurn(){
		// May return null; see the hasTurn field.
		return hasTurn;
	}
}
