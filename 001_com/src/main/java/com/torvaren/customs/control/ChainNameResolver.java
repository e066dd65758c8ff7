package com.torvaren.customs.control;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Names the errors found inside nested collections. Each open set names a collection (e.g.
 * "wares") with the label of its elements (e.g. "Товар №") and the number of the element being
 * checked. With the sets "wares" at 3 and "payments" at 2 open, the field "code" resolves to
 * "wares[3].payments[2].code" and a message gets the prefix "Товар №3 Графа 47 - Платеж № 2. ".
 * A set whose number is not set yet adds its name without a number and no label.
 */
public class ChainNameResolver {

	/**
	 * Open sets, the outermost first.
	 */
	private final LinkedList<Link> chain = new LinkedList<Link>();

	public void addSet(String name, String description) {
		chain.add(new Link(name, description));
	}

	/**
	 * Closes the last open set with this name.
	 */
	public void delSet(String name) {
		Link link = find(name);
		if (link != null) {
			chain.remove(link);
		}
	}

	/**
	 * Closes the set opened last.
	 */
	public void delSet() {
		if (!chain.isEmpty()) {
			chain.removeLast();
		}
	}

	/**
	 * Sets the number of the current element of the last open set with this name. A name that is
	 * not open is ignored.
	 */
	public void setIndexFor(String name, int index) {
		Link link = find(name);
		if (link != null) {
			link.index = Integer.valueOf(index);
		}
	}

	public String resolveName(String name) {
		StringBuilder b = new StringBuilder();
		for (Link link : chain) {
			b.append(link.name);
			if (link.index != null) {
				b.append('[').append(link.index).append(']');
			}
			b.append('.');
		}
		return b.append(name).toString();
	}

	public String resolveDescr(String message) {
		StringBuilder b = new StringBuilder();
		for (Link link : chain) {
			if (link.index != null) {
				b.append(link.description).append(link.index);
			}
		}
		String prefix = b.toString().trim();
		if (prefix.length() == 0) {
			return message;
		}
		return prefix + ". " + message;
	}

	private Link find(String name) {
		for (Iterator<Link> it = chain.descendingIterator(); it.hasNext();) {
			Link link = it.next();
			if (link.name.equals(name)) {
				return link;
			}
		}
		return null;
	}

	private static class Link {

		private final String name;

		private final String description;

		private Integer index;

		Link(String name, String description) {
			this.name = name;
			this.description = description;
		}
	}
}
