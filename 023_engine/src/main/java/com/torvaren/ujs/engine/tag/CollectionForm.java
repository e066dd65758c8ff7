package com.torvaren.ujs.engine.tag;

import java.util.Collection;
import java.util.Iterator;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * A cursor over a collection of instances. The instance of the form is the element last
 * returned by next.
 */
public class CollectionForm extends Form {

	protected Collection<Instance> collection;

	protected Iterator<Instance> iterator;

	public CollectionForm(Collection<Instance> collection, Type type) {
		super(type, null);
		this.collection = collection;
	}

	/**
	 * Puts the cursor before the first element.
	 */
	public void init() {
		iterator = collection.iterator();
	}

	public boolean hasNext() {
		return getIterator().hasNext();
	}

	public Instance next() {
		Instance in = getIterator().next();
		setInstance(in);
		return in;
	}

	/**
	 * Removes the element last returned from the collection.
	 */
	public void remove() {
		getIterator().remove();
	}

	public int size() {
		return collection.size();
	}

	public Collection<Instance> getCollection() {
		return collection;
	}

	protected Iterator<Instance> getIterator() {
		if (iterator == null) {
			init();
		}
		return iterator;
	}
}
