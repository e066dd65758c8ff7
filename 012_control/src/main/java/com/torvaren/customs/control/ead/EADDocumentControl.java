package com.torvaren.customs.control.ead;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Checks one uploaded document of an EAD declaration: its kind, number and date, the kind code
 * against the classifier on the declaration date, and that a file is attached.
 */
public class EADDocumentControl extends AbstractControl
{

  @Override
  public List<ControlError> validate(Map<String, Object> context, Type objectType, Instance document)
  {
    validateRequiredFields(document, "", "", "PrDocumentModeCode.code", "docNumber", "docDate", "fileName");

    Date declarationDate = (Date) Util.get(document, "declaration.declarationDate");
    validateClassifierCodeField(context, objectType, declarationDate, document, "", "", "PrDocumentModeCode");
    return errors();
  }
}
