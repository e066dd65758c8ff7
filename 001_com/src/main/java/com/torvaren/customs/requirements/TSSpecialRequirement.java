package com.torvaren.customs.requirements;

/**
 * One special requirement to the description of a ware in box 31: its name and the text of the
 * requirement.
 */
public class TSSpecialRequirement {

	private final String name;

	private final String requirement;

	public TSSpecialRequirement(String name, String requirement) {
		this.name = name;
		this.requirement = requirement;
	}

	public String getRequirement() {
		return requirement;
	}
}
