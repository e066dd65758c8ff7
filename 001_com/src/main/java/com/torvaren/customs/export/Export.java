package com.torvaren.customs.export;

import java.io.Serializable;
import java.util.Collection;

import org.configurator.Instance;

/**
 * Documents exported to a file (.acd): the Java serialization of this object. Importing the file
 * stores each of its instances as a new one.
 */
public class Export implements Serializable {

	private static final long serialVersionUID = 1L;

	private Collection<Instance> instances;

	public Collection<Instance> getInstances() {
		return instances;
	}
}
