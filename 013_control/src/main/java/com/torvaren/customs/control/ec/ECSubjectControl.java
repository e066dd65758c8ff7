package com.torvaren.customs.control.ec;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Checks the sender and the recipient of an EC declaration or of one of its individual waybills
 * with the subject rules of ECIndividualWaybillControl.validateSubject.
 */
public class ECSubjectControl extends ECIndividualWaybillControl
{
	@Override
	public List<ControlError> validate(Map<String, Object> model, Type dtm, Instance decl)
	{
		// Only the subjects the declaration type has are checked.
		if (Util.isAvailable(decl.getType(), "sender")) validateSubject(decl, "sender");
		if (Util.isAvailable(decl.getType(), "recipient")) validateSubject(decl, "recipient");

		return errors();
	}
}
