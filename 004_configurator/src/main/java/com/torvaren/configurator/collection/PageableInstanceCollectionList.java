/*
 * Pages through a list already held in memory, handing out subList views of pageSize elements. The
 * total size starts as the caller's count, or the list's size after setFullList, and it drives the
 * page count. Removals through the iterator go through the view into the full list and lower the
 * total. Page size defaults to the session's JDBC fetch size. Apart from remove(Object), the
 * Collection lookup and change methods return false, or do nothing for clear.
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

/**
 * Implements a pageable collection of instances backed by a list
 *
 */
public class PageableInstanceCollectionList implements PageableCollection<Instance>, Serializable {

	/**
	 * Same paging as the query-backed iterator, but a page is a subList view of fullList, so
	 * changing page only recomputes the window.
	 */
	private class PageableCollectionListIterator implements PageableIterator<Instance> {
		private int page = 0;
		private int cursor = 0;
		private List<Instance> list;

		public PageableCollectionListIterator() {
			this.list = list();
		}

		@Override
		public Iterator<Instance> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			return cursor < list.size() ? true : hasNextPage();
		}

		@Override
		public Instance next() {
			if (cursor < list.size()) {
				return this.list.get(this.cursor++);
			}
			if (nextPage()) {
				return next();
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			// Removing through the subList view also removes the element from fullList, so
			// totalSize drops by one to keep the page count in step. The cursor steps back so the
			// following element is returned next.
			this.list.remove(--this.cursor);
			totalSize--;
		}

		@Override
		public void remove(int index) {
			this.list.remove(index);
			totalSize--;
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
			if (fullList == null || index < 0 || index >= getPageSize()) {
				return false;
			}

			this.cursor = 0;
			this.page = index;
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
			// page + 1 is checked against the page count: with 3 pages, page 2 has no next page.
			if (fullList == null || this.page + 1 >= getPageSize()) {
				return false;
			}

			this.cursor = 0;
			this.page++;
			this.list = list();
			return true;
		}

		@Override
		public boolean reloadPage() {
			if (fullList == null) {
				return false;
			}

			// Clamps to the last page after removals lower the count, e.g. page 3 becomes 2 when
			// 21 rows at 10 per page leave 3 pages.
			this.page = this.page > (getPageSize() - 1) ? (getPageSize() - 1) : this.page;
			this.cursor = 0;
			this.list = list();

			return true;
		}

		private boolean hasNextPage() {
			if (page + 1 < getPageSize()) {
				return true;
			}
			return false;
		}

		@Override
		public boolean previousPage() {
			if (fullList == null || this.page == 0) {
				return false;
			}

			this.cursor = 0;
			this.page--;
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
			if (fullList == null || size() == 0) {
				return EMPTY_LIST;
			} else {
				// The window ends at the next page's start but not past totalSize: page 2 of 25
				// rows at 10 per page gives toIndex 30, clamped to 25, so subList(20, 25).
				int toIndex = (page + 1) * pageSize;
				if (toIndex > totalSize) {
					toIndex = totalSize;
				}
				// The view writes through to fullList. A structural change made to fullList any
				// other way leaves this view undefined until the page is reloaded.
				return fullList.subList(page * pageSize, toIndex);
			}
		}
	}

	private static final List<Instance> EMPTY_LIST = new ArrayList<Instance>(0);
	/**
	 * setFullList resets totalSize to this list's size, while the two-argument constructor takes
	 * the count as given.
	 */
	private List<Instance> fullList;
	private int pageSize;
	private int totalSize;

	public PageableInstanceCollectionList() {
		this.pageSize = 0;
		this.totalSize = 0;
		this.fullList = null;
	}

	public PageableInstanceCollectionList(int queryTotalSize, List<Instance> list) {
		this.fullList = list;
		this.totalSize = queryTotalSize;
		this.pageSize = SessionContext.getSettings().getJdbcFetchSize();
	}
	
	public void setFullList(List<Instance> list) {
		this.fullList = list;
		this.totalSize = list.size();
	}

	public void setPageSize(int queryPageSize) {
		this.pageSize = queryPageSize;
	}

	@Override
	public int getPageSize() {
		if (pageSize == 0) {
			return 0;
		}
		return (totalSize % pageSize) == 0 ? totalSize / pageSize : 1 + (totalSize
				/ pageSize);
	}

	@Override
	public int size() {
		return this.totalSize;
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
	public PageableCollectionListIterator iterator() {
		return new PageableCollectionListIterator();
	}

	@Override
	public Instance[] toArray() {
		// A fresh iterator starts at page 0, so only the first page is returned.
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

		// Looks only in page 0's view. A match there is also removed from fullList and totalSize
		// follows, while elements on later pages give false.
		if (this.iterator().list.remove(o)) {
			this.totalSize--;
			return true;
		}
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
