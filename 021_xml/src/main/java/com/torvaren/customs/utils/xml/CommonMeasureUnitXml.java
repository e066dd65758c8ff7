package com.torvaren.customs.utils.xml;

import java.math.BigDecimal;

/**
 * A quantity of a ware in one measure unit, as the XML documents carry it: the quantity, the
 * unit's digit and letter codes, and the kind of the unit.
 */
public class CommonMeasureUnitXml {

	private BigDecimal quantity;

	private String digitCode;

	private String letterCode;

	private MeasureUnitType measureUnitType;

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public String getDigitCode() {
		return digitCode;
	}

	public void setDigitCode(String digitCode) {
		this.digitCode = digitCode;
	}

	public String getLetterCode() {
		return letterCode;
	}

	public void setLetterCode(String letterCode) {
		this.letterCode = letterCode;
	}

	public MeasureUnitType getMeasureUnitType() {
		return measureUnitType;
	}

	public void setMeasureUnitType(MeasureUnitType measureUnitType) {
		this.measureUnitType = measureUnitType;
	}
}
