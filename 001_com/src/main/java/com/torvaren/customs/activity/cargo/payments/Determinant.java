package com.torvaren.customs.activity.cargo.payments;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Form;

import org.configurator.Instance;

/**
 * Wraps the declaration instance and reads or writes its fields by property path.
 */
public class Determinant extends Util implements PaymentConstants
{
	private Instance dec = null;

	public Determinant(Instance dec) {
		this.dec = dec;
	}

	public Integer getInstallmentStage() {
		return (Integer) value("installmentStage");
	}

	public void setInstallmentStage(Integer value) {
		set(dec, value, "installmentStage");
	}

	/**
	 * A missing rate reads as 0, so callers cannot tell an unset rate from a zero one.
	 */
	public Double getEur() {
		Double eur = (Double) get(dec, "currencyExchangeEUR.currency"); 
		if (eur == null)
			eur = new Double(0);
		return eur;
	}

	public void setEur(Double eur) {
		set(dec, eur, "currencyExchangeEUR.currency"); 
	}
	
	public Double getUsd() {
		Double usd = (Double) get(dec, "currencyExchangeUSD.currency"); 
		if (usd == null)
			usd = new Double(0);
		return usd;
	}

	public void setUsd(Double usd) {
		set(dec, usd, "currencyExchangeUSD.currency"); 
	}

	public Double getEurOnDeclDate() {
		Double eurOnDeclDate = (Double) value("currencyExchangeEUROnDeclDate.currency"); 
		if (eurOnDeclDate == null)
			eurOnDeclDate = new Double(0);
		return eurOnDeclDate;
	}

	public void setEurOnDeclDate(Double eurOnDeclDate) {
		set(dec, eurOnDeclDate, "currencyExchangeEUROnDeclDate.currency"); 
	}

	/**
	 * A missing cost reads as 0.
	 */
	public Double getDutiesCost() {
		Double c = (Double) value("dutiesCost");
		if (c == null)
			c = new Double(0);
		return c;		
	}

	/**
	 * A missing ware amount reads as 0.
	 */
	public Short getCargoWareAmount() {
		Short c = (Short) value("cargoWareAmount");
		if (c == null)
			c = new Short("0");
		return c;		
	}

	/**
	 * The value at the path, null when the declaration's kind has no such attribute: the engine
	 * serves every kind, and not every kind has an installment stage, a duty cost or an EUR rate
	 * on the declaration date.
	 */
	private Object value(String path) {
		return isAvailable(dec.getType(), path) ? get(dec, path) : null;
	}

	public Form getDeclarationForm() {
		return new Form(dec.getType(), dec, "declaration");
	}
}
