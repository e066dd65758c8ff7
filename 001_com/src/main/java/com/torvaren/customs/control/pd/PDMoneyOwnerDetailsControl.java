/*
 * Validates the registration country and the total currency amount of a money owner's details as
 * classifier codes, both checked against the date of the declaration that owns the details.
 */
package com.torvaren.customs.control.pd;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class PDMoneyOwnerDetailsControl extends AbstractControl {

  @Override
  public List<ControlError> validate(Map<String, Object> typeMap, Type type, Instance moneyOwnerDetails) {
    // The date comes from the parent declaration, reached through the details' declaration field.
    // When it is missing, the current date is used, so both classifier checks still get a
    // reference date.
    Date declarationDate = (Date) Util.get((Instance) Util.get(moneyOwnerDetails, "declaration"),
        "declarationDate");
    if (declarationDate == null) {
      declarationDate = new Date();
    }

    validateClassifierCodeField(typeMap, type, declarationDate, moneyOwnerDetails, "", "", "subjectRegCountry");
    validateClassifierCodeField(typeMap, type, declarationDate, moneyOwnerDetails, "", "", "currencyTotalAmount");
    return errors();
  }

}
