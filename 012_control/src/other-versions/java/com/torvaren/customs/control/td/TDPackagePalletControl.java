/*
 * Checks a ware instance for required package fields through the base control's helper and returns
 * the errors the base class holds, ignoring the side-effect map and type.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class TDPackagePalletControl extends AbstractControl {


	@Override
	public List<ControlError> validate(Map<String, Object> sideEffect,
			Type type, Instance ware) {

		// The field paths are checked in the order listed.
		validateRequiredFields(ware,
				"", 
				"", 
				"packageQuantity",
				"packageKindCode.code"
		);

		return errors();
	}
}
