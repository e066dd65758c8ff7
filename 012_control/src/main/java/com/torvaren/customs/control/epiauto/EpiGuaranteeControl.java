/*
 * Validates one guarantee instance of a declaration and reports problems under the rule code
 * ТД.52.8. It checks the fields that the measure code requires. It reads the document usage code
 * from the first main consignment of the linked ware consignment. It then checks that the
 * guarantee presence code and the no-guarantee cause code agree with each other and with that
 * usage code, and that number and dateDoc appear together.
 */
package com.torvaren.customs.control.epiauto;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class EpiGuaranteeControl extends AbstractControl {

  @Override
  public List<ControlError> validate(final Map<String, Object> ctx, final Type type, final Instance guar) {
    // Measure codes 01 to 04 require both certificate and cost.
    if ("01".equals(Util.get(guar, "measure.code")) || "02".equals(Util.get(guar, "measure.code")) || "03".equals(Util.get(guar, "measure.code")) || "04".equals(Util.get(guar, "measure.code"))) {
      validateRequiredFields(guar, "", "", "certificate", "cost");
    }
    String docUsageCode = null;
    final Instance declaration = (Instance) Util.get(guar, "wareConsignment");
    final Collection<Instance> wareMainConsignmentCollection = Util.getCollection(declaration, "wareMainConsignment");
    // Only the first element of the collection is read; if the collection is null or empty,
    // docUsageCode stays null and the МДП check below cannot fire.
    if (wareMainConsignmentCollection != null && wareMainConsignmentCollection.size() > 0) {
      final Instance wareMainConsignment = wareMainConsignmentCollection.iterator().next();
      docUsageCode = (String) Util.get(wareMainConsignment, "docUsageCode");
    }
    final String guaranteePresentCode = (String) Util.get(guar, "guaranteePresentCode");
    final String noGuaranteeCauseCode = (String) Util.get(guar, "noGuaranteeCauseCode.code");

    // Null and the empty string are both treated as a missing code.
    if ("".equals(guaranteePresentCode) || null == guaranteePresentCode) {
      registerError(
          "Поле \"Код предоставления обеспечения \" должен быть заполнен.", "guaranteePresentCode",
          "ТД.52.8");
    }
    // For example, docUsageCode МДП with guaranteePresentCode 1 or a missing code registers this
    // error.
    if ("МДП".equals(docUsageCode) && !"2".equals(guaranteePresentCode)) {
      registerError(
          "Поле \"Код предоставления обеспечения \" должен содержать значение 2 для Книжки МДП.", "guaranteePresentCode",
          "ТД.52.8");
    }
    // Code 2 requires a cause code; for any other value, including a missing one, a present cause
    // code registers an error.
    if ("2".equals(guaranteePresentCode)) {
      if (noGuaranteeCauseCode == null) {
        registerError(
            "Поле \"Код основания непредоставления обеспечения\" должен быть заполнен для кода предоставления обеспечения 2.", "noGuaranteeCauseCode.code",
            "ТД.52.8");
      }
    } else if ("1".equals(guaranteePresentCode)) {
      if (noGuaranteeCauseCode != null) {
        registerError(
            "Поле \"Код основания непредоставления обеспечения\" должен быть заполнен для кода предоставления обеспечения 1.", "noGuaranteeCauseCode.code",
            "ТД.52.8");
      }
    } else {
      if (noGuaranteeCauseCode != null) {
        registerError(
            "Поле \"Код основания непредоставления обеспечения\" должен быть заполнен для кода предоставления обеспечения 2.", "noGuaranteeCauseCode.code",
            "ТД.52.8");
      }
    }
    // Number and dateDoc each make the other required, so a guarantee passes only with both set or
    // neither.
    if (!IsEmptyProcedures.isEmptyOrNull(guar, "number")) {
      validateRequiredFields(guar, "", "", "dateDoc");
    }
    if (!IsEmptyProcedures.isEmptyOrNull(guar, "dateDoc")) {
      validateRequiredFields(guar, "", "", "number");
    }
    // Measure codes 07 and 08 require registrationNumber.
    if ("07".equals(Util.get(guar, "measure.code")) || "08".equals(Util.get(guar, "measure.code"))) {
      validateRequiredFields(guar, "", "", "registrationNumber");
    }
    return errors();

  }
}
