package com.torvaren.customs.control.epiauto;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Checks a new transport of a cargo operation: its identifier, registration country and type
 * code must be filled. EpiAutoCargoOperationControl runs it for each new transport.
 */
public class EpiAutoCargoTransportControl extends AbstractControl {

	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver, Type declType, Instance transport) {
		// обязательные поля Код вида ТС, идентификатор транспортного средства и код страны регистрации
		validateRequiredFields(transport, "", "", "transportDetails.transportIdentifier",
				"country.alpha2", "type.code");
		return errors();
	}
}
