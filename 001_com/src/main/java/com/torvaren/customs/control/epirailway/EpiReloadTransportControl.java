package com.torvaren.customs.control.epirailway;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Validates one transport record. Type code and identifier are required; registration country is required
 * for every type code except 20, which must leave the registration country empty.
 */
public class EpiReloadTransportControl extends AbstractControl {
	@Override
	public List<ControlError> validate(Map<String, Object> cache, Type type, Instance transport) {
		// Обязательные поля: Код вида ТС, код страны регистрации ТС (кроме вида ТС 20), Идентификатор транспортного средства 
		validateRequiredFields(transport, "", "", "type.code", "transportDetails.transportIdentifier");
		if (!"20".equals(Util.get(transport, "type.code")))
			validateRequiredFields(transport, "", "", "country.alpha2");
		
		// Код вида ТС = 20 - не заполняется "Код страны регистрации"
		if ("20".equals(Util.get(transport, "type.code")) && Util.get(transport, "country.alpha2") != null)
			registerError("Поле \"Код страны регистрации\" не должно быть заполнено.", "country.alpha2", "");
		
		return errors();
	}
}
