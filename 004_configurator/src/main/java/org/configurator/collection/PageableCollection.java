package org.configurator.collection;

import java.util.Collection;

public interface PageableCollection<T> extends Collection<T> {

	PageableIterator<T> iterator();

	/** The number of pages. */
	int getPageSize();
}
