package org.configurator.type;

import org.configurator.Type;

/**
 * The type of a component inside an entity.
 */
public interface ComponentType extends Type {
}
