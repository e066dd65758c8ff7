/*
 * Validates the preceding-documents part of one goods item in a correction declaration. It
 * resolves the rate date and hands it to the inherited validatePrecedingDocumentsPart, then
 * returns the accumulated errors.
 */
package com.torvaren.customs.control.kdt;

import com.torvaren.customs.control.dt.DTPrecedingDocumentsControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class KDTPrecedingDocumentsControl extends DTPrecedingDocumentsControl {

	@Override
	public List<ControlError> validate(Map<String, Object> map, Type type, Instance ware) {
		Instance decl = (Instance) Util.get(ware, "declaration");
		Date declarationDate = (Date) Util.get(decl, "declarationDate");
		Date applyRateDate = (Date) Util.get(decl, "applyRateDate");
		if (applyRateDate == null) {
			applyRateDate = (Date) Util.get(decl, "DTdeclarationDate");
		}
		if (applyRateDate == null) {
			// The fallback order is applyRateDate, then DTdeclarationDate, then declarationDate,
			// the same as in the payment checks.
			applyRateDate = declarationDate;
		}
		validatePrecedingDocumentsPart(map, type, ware, decl, applyRateDate);
		return errors();
	}

}
