/*
 * Checks the guarantee rows (box 52) of a declaration and reports problems through the inherited
 * AbstractControl helpers. It reads the declaration date and walks the DTGuarantee collection
 * inside a DTGuarantee section. For each row it sets the row index before running the
 * required-field, PaymentWay classifier and UNP-format checks. Everything registered along the way
 * is returned by errors().
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль гарантии c графы 52
 */
public class DTGuaranteeControl extends AbstractControl {

  private static final Logger LOG = Logger.getLogger(DTGuaranteeControl.class);

  @Override
  @SuppressWarnings("unchecked")
  public List<ControlError> validate(Map<String, Object> parameters, Type type, Instance decl) {

    Date declarationDate = (Date) Util.get(decl, "declarationDate");

    Collection<Instance> col = (Collection<Instance>) Util.get(decl, "DTGuarantee");
    // With no DTGuarantee collection, no section is opened and only errors registered earlier are
    // returned.
    if (col != null) {

      beginSection("DTGuarantee", " Графа 52 - Гарантия - Строка № ");
      for (Instance in : col) {
        Short index = (Short) Util.get(in, "sortIndex");
        // A row without sortIndex is still checked; it is logged and reported under index 0.
        if (index == null) {
          LOG.warn("Index in DTGuarantee is null");
          index = 0;
        }
        setIndexForSection("DTGuarantee", index);

        // The classifier check runs only when PaymentWay.code is present, so an empty code yields
        // the single ДТ.52.1 error rather than a second ДТ.52.2 one.
        if (validateRequiredField(in, "", "ДТ.52.1", "PaymentWay.code")) {
          validateClassifierCodeField(parameters, type, declarationDate, in, "", "ДТ.52.2", "PaymentWay");
        }

        validateRequiredFields(in, "", "ДТ.52.3", "guaranteeAmount", "guaranteeDocumentNumber");

        // UNP is optional: an empty value passes, and a filled one must satisfy Util.checkUUID or
        // ДТ.52.4 is registered.
        if (!IsEmptyProcedures.isEmptyOrNull(in, "guaranteeUNP")
            && !Util.checkUUID((String) Util.get(in, "guaranteeUNP"))) {
          registerError("Поле УНП должно соответствовать структуре.", "guaranteeUNP", "ДТ.52.4");
        }
      }
      endSection("DTGuarantee");
    }

    return errors();
  }

}
