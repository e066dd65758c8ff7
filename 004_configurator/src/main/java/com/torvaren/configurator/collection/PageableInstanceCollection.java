/*
 * Pages through the results of a Hibernate query whose row count the caller has already taken. The
 * collection holds the query, a page size (the session's JDBC fetch size unless set) and the total
 * count. Each iterator moves the query's first-result offset to page × pageSize and runs it again
 * to load one page into memory. Page limits come from the total count, not from the rows returned.
 * The Collection lookup and change methods return false, or do nothing for clear.
 */
package com.torvaren.configurator.collection;

import com.torvaren.configurator.context.SessionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.configurator.Instance;
import org.configurator.collection.PageableCollection;
import org.configurator.collection.PageableIterator;
import org.hibernate.Query;

/**
 * Implements a pageable collection of instances backed by a query
 *
 */
public class PageableInstanceCollection implements PageableCollection<Instance>, Serializable {

	/**
	 * Walks one page at a time: list holds the loaded page, cursor indexes into it, and page is
	 * the zero-based page number.
	 */
	private class PageableCollectionIterator implements PageableIterator<Instance> {
		private int page = 0;
		private int cursor = 0;
		private List<Instance> list;

		public PageableCollectionIterator() {
			// Sets the page window on the query before the first load. Without a query the page is
			// the empty list.
			if (query != null) {
				query.setMaxResults(pageSize);
				query.setFirstResult(0);
			}
			this.list = list();
		}

		@Override
		public Iterator<Instance> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			// Past the end of the loaded page, this reports whether another page exists by count,
			// without loading it.
			return cursor < list.size() ? true : hasNextPage();
		}

		@Override
		public Instance next() {
			if (cursor < list.size()) {
				return this.list.get(this.cursor++);
			}
			// Loads the next page and retries, so plain iteration crosses page boundaries. It
			// throws only once there is no next page.
			if (nextPage()) {
				return next();
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			// Removes the last returned element from the in-memory page only, and steps the cursor
			// back so the element after it comes next. The total size and the query results stay
			// as they were.
			this.list.remove(--this.cursor);
		}

		@Override
		public void remove(int index) {
			this.list.remove(index);
		}

		@Override
		public int page() {
			return this.page;
		}

		@Override
		public int cursor() {
			return this.cursor;
		}

		@Override
		public boolean moveToPage(int index) {
			if (this.page == index) {
				return true;
			}
			// The index is a page number, checked against the page count that getPageSize returns.
			if (query == null || index < 0 || index >= getPageSize()) {
				return false;
			}

			this.cursor = 0;
			this.page = index;
			// Example: page 2 with pageSize 10 starts at row 20.
			query.setFirstResult(this.page * pageSize);
			this.list = list();
			return true;
		}

		@Override
		public boolean move(int index) {

			if (index < 0 || index >= pageSize) {
				return false;
			}

			this.cursor = index;
			return true;
		}

		@Override
		public boolean nextPage() {
			if (query == null || !hasNextPage()) {
				return false;
			}

			this.cursor = 0;
			this.page++;
			query.setFirstResult(this.page * pageSize);
			this.list = list();
			return true;
		}

		@Override
		public boolean reloadPage() {
			if (query == null) {
				return false;
			}

			// Clamps the page to the last one after the total shrinks, e.g. page 4 becomes 2 for
			// 25 rows at 10 per page.
			this.page = this.page > (getPageSize() - 1) ? (getPageSize() - 1) : this.page;
			this.cursor = 0;
			query.setFirstResult(this.page * pageSize);
			this.list = list();
			return true;
		}

		private boolean hasNextPage() {
			// getPageSize gives the page count, so with 3 pages this is true for pages 0 and 1.
			if (page + 1 < getPageSize()) {
				return true;
			}
			return false;
		}

		@Override
		public boolean previousPage() {
			if (query == null || this.page == 0) {
				return false;
			}

			this.cursor = 0;
			this.page--;
			query.setFirstResult(this.page * pageSize);
			this.list = list();
			return true;
		}

		@Override
		public boolean hasNextOnPage() {
			return cursor < list.size() ? true : false;
		}

		@Override
		public Instance nextOnPage() {	
			return this.list.get(this.cursor++);
		}

		private List list() {
			// Does not run the query at all when the total count is 0.
			return query == null || size() == 0 ? EMPTY_LIST : query.list();
		}
	}

	/**
	 * Shared by every iterator that has no rows to show.
	 */
	private static final List<Instance> EMPTY_LIST = new ArrayList<Instance>(0);
	private final Query query;
	/**
	 * Rows per page. At 0, getPageSize reports no pages.
	 */
	private int pageSize;
	/**
	 * Count supplied by the caller. It drives the page count and hasNext, independent of what the
	 * query returns.
	 */
	private int totalSize;

	public PageableInstanceCollection() {
		this.pageSize = 0;
		this.totalSize = 0;
		this.query = null;
	}

	public PageableInstanceCollection(Query pageableQuery, int queryTotalSize) {
		this.query = pageableQuery;
		this.totalSize = queryTotalSize;
		this.pageSize = SessionContext.getSettings().getJdbcFetchSize();
	}

	public void setPageSize(int queryPageSize) {
		this.pageSize = queryPageSize;
	}

	@Override
	public int getPageSize() {
		if (pageSize == 0) {
			return 0;
		}
		// Page count, rounded up: 25 rows at 10 per page gives 25 % 10 = 5, so 1 + 2 = 3.
		return (totalSize % pageSize) == 0 ? totalSize / pageSize : 1 + (totalSize / pageSize);
	}

	@Override
	public int size() {
		return this.totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
	
	@Override
	public boolean isEmpty() {
		if (totalSize > 0) {
			return false;
		}
		return true;

	}

	@Override
	public boolean contains(Object o) {
		// Not implemented operation
		return false;
	}
	
	@Override
	public PageableCollectionIterator iterator() {
		return new PageableCollectionIterator();
	}

	@Override
	public Instance[] toArray() {
		// A fresh iterator loads only page 0, so the array holds at most pageSize rows.
		return this.iterator().list.toArray(new Instance[0]);
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return this.iterator().list.toArray(a);
	}

	@Override
	public boolean add(Instance o) {
		// Not implemented operation
		return false;
	}

	@Override
	public boolean remove(Object o) {
		if (o == null || !(o instanceof Instance)) {
			return false;
		}

		// Not implemented operation: the rows come from the query, and taking one out of a page
		// read for this call would leave the collection as it is.
		return false;
	}

	@Override
	public boolean containsAll(Collection c) {
		// Not implemented operation
		return false;
	}

	@Override
	public boolean addAll(Collection c) {
		// Not implemented operation
		return false;
	}

	@Override
	public boolean removeAll(Collection c) {
		// Not implemented operation
		return false;
	}

	@Override
	public boolean retainAll(Collection c) {
		// Not implemented operation
		return false;
	}

	@Override
	public void clear() {
		// Not implemented operation
	}
}
