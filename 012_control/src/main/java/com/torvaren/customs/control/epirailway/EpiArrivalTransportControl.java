package com.torvaren.customs.control.epirailway;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Checks a transport of arrival of a railway declaration: its identifier and type code must be
 * filled. EpiDeclarationControl runs it for each transport of transportDetails.
 */
public class EpiArrivalTransportControl extends AbstractControl {

	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver, Type type, Instance transport) {
		// обязательные поля идентификатор транспортного средства и код вида ТС
		validateRequiredFields(transport, "", "", "transportDetails.transportIdentifier",
				"transportType.code");
		return errors();
	}
}
