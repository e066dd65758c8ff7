package com.torvaren.customs.tariff.control;

import java.util.ArrayList;
import java.util.Collection;

import org.configurator.Instance;

/**
 * Measurement units (UnitClassifier records) that the tariff of a nomenclature code asks for:
 * the units of the duties, of the excises, and all units, those of the other payments and the
 * additional units of the code included.
 */
public class UnitsObject {

	private final Collection<Instance> dutyUnit = new ArrayList<Instance>();

	private final Collection<Instance> exciseUnit = new ArrayList<Instance>();

	private final Collection<Instance> allUnit = new ArrayList<Instance>();

	public Collection<Instance> getDutyUnit() {
		return dutyUnit;
	}

	public Collection<Instance> getExciseUnit() {
		return exciseUnit;
	}

	public Collection<Instance> getAllUnit() {
		return allUnit;
	}
}
