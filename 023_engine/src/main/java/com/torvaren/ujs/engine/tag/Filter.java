package com.torvaren.ujs.engine.tag;

import com.torvaren.customs.util.Parameters;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.collection.PageableCollection;
import org.configurator.collection.PageableIterator;

/**
 * A list found by example. The example is the instance of {@link #getFilter()}, a form whose
 * prefix is the name of the filter; the filter prefix names the query (see
 * PredictableType.filterByExample) and the mapping holds its further arguments. A pageable list
 * is walked a page at a time by hasNextOnPage and nextOnPage.
 */
public class Filter extends CollectionForm {

	private final Form filter;

	private final String description;

	private String filterPrefix;

	private final Map<String, Object> mapping = new HashMap<String, Object>();

	private boolean system;

	public Filter(String name, Instance example, PageableCollection<Instance> collection, Type type,
			String description, String filterPrefix) {
		super(collection, type);
		this.filter = new Form(type, example, name);
		this.description = description;
		this.filterPrefix = filterPrefix;
	}

	/**
	 * The form of the example.
	 */
	public Form getFilter() {
		return filter;
	}

	public String getFilterPrefix() {
		return filterPrefix;
	}

	public void setFilterPrefix(String filterPrefix) {
		this.filterPrefix = filterPrefix;
	}

	/**
	 * The further arguments of the query; the map itself, so it can be changed.
	 */
	public Map<String, Object> getMapping() {
		return mapping;
	}

	/**
	 * Marks the list as a system classifier, as opposed to one of the user.
	 */
	public void setSystem(boolean system) {
		this.system = system;
	}

	/**
	 * Sets the list found; the cursor starts again.
	 */
	public void setCollection(Collection<Instance> collection) {
		this.collection = collection;
		this.iterator = null;
	}

	/**
	 * Copies the parameters onto the example.
	 */
	@Override
	public void update(Parameters param) {
		filter.update(param);
	}

	/**
	 * Whether the current page has a further element; a list that is not pageable is one page.
	 */
	public boolean hasNextOnPage() {
		Iterator<Instance> it = getIterator();
		return it instanceof PageableIterator ? ((PageableIterator<Instance>) it).hasNextOnPage() : it.hasNext();
	}

	public Instance nextOnPage() {
		Iterator<Instance> it = getIterator();
		Instance in = it instanceof PageableIterator ? ((PageableIterator<Instance>) it).nextOnPage() : it.next();
		setInstance(in);
		return in;
	}

	/**
	 * The page of the cursor, the first is 0; a list that is not pageable is one page.
	 */
	public int getPage() {
		return iterator instanceof PageableIterator ? ((PageableIterator<Instance>) iterator).page() : 0;
	}

	/**
	 * The number of pages.
	 */
	public int getPageCount() {
		return collection instanceof PageableCollection ? ((PageableCollection<Instance>) collection).getPageSize() : 1;
	}
}
