/*
 * Checks one presented document and registers warnings only, one each when its number or its date
 * is absent, then returns the list from errors().
 */
package com.torvaren.customs.control.pd;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Класс контроля Presented Documents.
 *
 */
public class PDPresentedDocumentsControl extends AbstractControl {

  /**
   * {@inheritDoc}
   *
   * @return список ошибок
   */
  @Override
  public List<ControlError> validate(Map<String, Object> nameResolver, Type goodsDeclarationType, Instance doc) {

    // The two checks are independent, so a document missing both its number and its date gets two
    // warnings.
    if (Util.get(doc, "prDocumentNumber") == null) {
      registerWarning("Обратите внимание: поле \"Номер документа\" не заполнено.", "prDocumentNumber", "");
    }

    if (Util.get(doc, "prDocumentDate") == null) {
      registerWarning("Обратите внимание: поле \"Дата документа\" не заполнено.", "prDocumentDate", "");
    }

    return errors();
  }
}
