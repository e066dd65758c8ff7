/*
 * Checks one transit transport record: the transport identifier, registration country code and
 * transport type code must all be filled in, and the errors gathered by the inherited register are
 * returned.
 */
package com.torvaren.customs.control.epirailway;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class EpiTransitTransportControl extends AbstractControl {
	@Override
	public List<ControlError> validate(Map<String, Object> cache, Type type, Instance transport) {
		// обязательные поля Код вида ТС, идентификатор транспортного средства и код страны регистрации
		validateRequiredFields(transport, "", "", "transportDetails.transportIdentifier",
				"country.alpha2", "type.code");
		return errors();
	}
}
