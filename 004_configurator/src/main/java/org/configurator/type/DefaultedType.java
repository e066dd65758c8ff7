package org.configurator.type;

import org.configurator.Type;

/**
 * A type whose new instances copy a default row of a defaulted super type.
 */
public interface DefaultedType extends Type {
}
