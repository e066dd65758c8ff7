package org.configurator.collection;

import java.util.Iterator;

/**
 * Walks query results one page at a time.
 */
public interface PageableIterator<T> extends Iterator<T>, Iterable<T> {

	int page();

	int cursor();

	boolean moveToPage(int page);

	boolean move(int index);

	boolean nextPage();

	boolean previousPage();

	boolean reloadPage();

	boolean hasNextOnPage();

	T nextOnPage();

	void remove(int index);
}
