/*
 * Holds the state of one payment update in plain mutable fields. It has nullable Long ids for
 * duty, excise, tax, two special kinds and warranty, and nullable feature ids for duty, excise and
 * tax. It also has six boolean flags. It has no logic of its own: every setter overwrites its
 * field without checks, and every getter returns the field as it stands.
 */
package com.torvaren.customs.activity.cargo.payments.objects;

public class UpdateState {

	/**
	 * The ids start as null rather than zero, so an id that was never set can be told apart from
	 * any real value; each getter returns null until its setter runs.
	 */
	private Long dutyId = null;
	private Long exciseId = null;
	private Long taxId = null;
	private Long specialId = null;
	private Long special2Id = null;
	private Long warrantyId = null;
	
	private Long dutyFeatureId = null;
	private Long exciseFeatureId = null;
	private Long taxFeatureId = null;
	
	/**
	 * Both paid flags start false, so a fresh object reports neither special kind as paid.
	 */
	private boolean isSpecialPaid = false;

	private boolean isSpecial2Paid = false;

	/**
	 * All four base flags start true, so a fresh object answers true from isBase, isBase2,
	 * isBaseDuty and isBaseExcise until a setter passes false.
	 */
	private boolean isBase = true;
	private boolean isBase2 = true;
	private boolean isBaseDuty = true;
	private boolean isBaseExcise = true;
	
	public Long getDutyFeatureId() {
		return dutyFeatureId;
	}

	public void setDutyFeatureId(Long dutyFeatureId) {
		this.dutyFeatureId = dutyFeatureId;
	}

	public Long getDutyId() {
		return dutyId;
	}

	public void setDutyId(Long dutyId) {
		this.dutyId = dutyId;
	}

	public Long getExciseFeatureId() {
		return exciseFeatureId;
	}

	public void setExciseFeatureId(Long exciseFeatureId) {
		this.exciseFeatureId = exciseFeatureId;
	}

	public Long getExciseId() {
		return exciseId;
	}

	public void setExciseId(Long exciseId) {
		this.exciseId = exciseId;
	}

	public Long getSpecialId() {
		return specialId;
	}

	public void setSpecialId(Long specialId) {
		this.specialId = specialId;
	}

	public Long getSpecial2Id() {
		return special2Id;
	}

	public void setSpecial2Id(Long special2Id) {
		this.special2Id = special2Id;
	}

	public Long getTaxFeatureId() {
		return taxFeatureId;
	}

	public void setTaxFeatureId(Long taxFeatureId) {
		this.taxFeatureId = taxFeatureId;
	}

	public Long getTaxId() {
		return taxId;
	}

	public void setTaxId(Long taxId) {
		this.taxId = taxId;
	}

	public Long getWarrantyId() {
		return warrantyId;
	}

	public void setWarrantyId(Long warrantyId) {
		this.warrantyId = warrantyId;
	}

	public void setSpecialPaid(boolean isSpecialPaid) {
		this.isSpecialPaid = isSpecialPaid;
	}

	public boolean isSpecialPaid() {
		return isSpecialPaid;
	}

	public void setSpecial2Paid(boolean isSpecial2Paid) {
		this.isSpecial2Paid = isSpecial2Paid;
	}

	public boolean isSpecial2Paid() {
		return isSpecial2Paid;
	}

	public void setBase(boolean isBase) {
		this.isBase = isBase;
	}

	public boolean isBase() {
		return isBase;
	}

	public void setBase2(boolean isBase2) {
		this.isBase2 = isBase2;
	}

	public boolean isBase2() {
		return isBase2;
	}

	public void setBaseDuty(boolean isBaseDuty) {
		this.isBaseDuty = isBaseDuty;
	}

	public boolean isBaseDuty() {
		return isBaseDuty;
	}

	public void setBaseExcise(boolean isBaseExcise) {
		this.isBaseExcise = isBaseExcise;
	}

	public boolean isBaseExcise() {
		return isBaseExcise;
	}

}
