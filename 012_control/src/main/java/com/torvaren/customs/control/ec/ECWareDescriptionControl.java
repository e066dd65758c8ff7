/*
 * Checks one name entry of an EC ware. It registers an error when the description is not filled,
 * and it returns the errors collected.
 */
package com.torvaren.customs.control.ec;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Проверка записи раздела "Сведения о наименовании товара" товара ЭГ.
 */
public class ECWareDescriptionControl extends AbstractControl {

	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver, Type type, Instance descr) {
		validateRequiredFields(descr, "", "", "description");
		return errors();
	}
}
