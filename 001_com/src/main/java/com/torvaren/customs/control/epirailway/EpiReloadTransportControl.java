package com.torvaren.customs.control.epirailway;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Validates one transport record. Type code, registration country and identifier are required, and
 * type code 20 must leave the registration country empty.
 */
public class EpiReloadTransportControl extends AbstractControl {
	@Override
	public List<ControlError> validate(Map<String, Object> cache, Type type, Instance transport) {
		// Обязательные поля: Код вида ТС, код страны регистрации ТС, Идентификатор транспортного средства 
		validateRequiredFields(transport, "", "", "type.code", "country.alpha2", "transportDetails.transportIdentifier");
		
		// Код вида ТС = 20 - не заполняется "Код страны регистрации"
		if ("20".equals(Util.get(transport, "type.code")) && Util.get(transport, "country.alpha2") != null)
			registerError("Поле \"Код страны регистрации\" не должно быть заполнено.", "country.alpha2", "");
		
		return errors();
	}
}
