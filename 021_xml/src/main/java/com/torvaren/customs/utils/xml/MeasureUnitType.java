package com.torvaren.customs.utils.xml;

/**
 * Kind of a measure unit of a ware: the quantity for a specific duty rate, for the excise, or
 * under control (the remaining one).
 */
public enum MeasureUnitType {
	SPECIFIC,
	EXCISE,
	CONTROLLED
}
