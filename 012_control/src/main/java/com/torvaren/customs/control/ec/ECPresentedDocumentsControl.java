package com.torvaren.customs.control.ec;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Проверка документа раздела "Дополнительная информация/Представленные документы" товара ЭГ:
 * обязательные поля и код вида документа по классификатору.
 */
public class ECPresentedDocumentsControl extends AbstractControl {

	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver, Type type, Instance doc) {
		validateRequiredFields(doc, "", "", "PrDocumentModeCode.code", "prDocumentNumber", "prDocumentDate");
		// The code is checked against the classifier on the global date of the request.
		validateClassifierCodeField(nameResolver, type, null, doc, "", "", "PrDocumentModeCode");
		return errors();
	}
}
