package com.torvaren.customs.activity.cargo.payments.objects;

import com.torvaren.ujs.engine.tag.Form;

import org.configurator.Instance;

/**
 * Комплекс признаков для тех списков, где отображаются дополнительные признаки.
 */
public class Feature {
	/**
	 * Ссылка на услугу, по которой произведен расчет и проверка
	 */
	private Instance specific = null;

	/**
	 * Платеж с новыми признаками
	 */
	private Instance featurePayment = null;
	/**
	 * Новые признаки освобождения для платежа
	 */
	private Instance feature = null;
	
	/**
	 * Статус платежа.
	 * По умолчанию - приостановлен (с учетом всех признаков).
	 */
	private boolean isSuspended = true;

	/**
	 * Признак общего объекта для всех услуг с одинаковым значением составного ключа
	 */
	private boolean isCommon = false;

    /**
     * A new feature is suspended and not common; it counts in CustomerPayments.sumNotSuspended
     * only after setSuspended(false).
     */
    public Feature(Instance specific, Instance featurePay, Instance feature) {
        this.specific = specific;
        this.featurePayment = featurePay;
        this.feature = feature;
    }

	//getters and setters
	public Instance getFeature() {
		return feature;
	}

	/**
	 * Builds a new form on each call from the feature instance, so feature must be set first.
	 */
	public Form getFeatureForm() {
		return new Form(feature.getType(),feature);
	}

	public void setFeature(Instance feature) {
		this.feature = feature;
	}

	public Instance getFeaturePayment() {
		return featurePayment;
	}

	public void setFeaturePayment(Instance featurePayment) {
		this.featurePayment = featurePayment;
	}

	public Instance getSpecific() {
		return specific;
	}

	public void setSpecific(Instance specific) {
		this.specific = specific;
	}

	public boolean isSuspended() {
		return isSuspended;
	}

	public void setSuspended(boolean isSuspended) {
		this.isSuspended = isSuspended;
	}

	public boolean isCommon() {
		return isCommon;
	}

	public void setCommon(boolean isCommon) {
		this.isCommon = isCommon;
	}
}
