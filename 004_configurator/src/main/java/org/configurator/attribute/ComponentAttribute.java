/*
 * An attribute whose value is an Instance; it exposes the component's basis type and its nested
 * attributes.
 */
package org.configurator.attribute;

import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

public interface ComponentAttribute extends Attribute<Instance> {

	Type getBasisType();

	Attribute[] getAttributes();
}
