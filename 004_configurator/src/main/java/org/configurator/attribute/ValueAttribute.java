package org.configurator.attribute;

import org.configurator.Attribute;

public interface ValueAttribute<V> extends Attribute<V> {

	/** Maximum length of a text value, 0 when unlimited. */
	int getLength();
}
