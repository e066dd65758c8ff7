/*
 * Validates a package/pallet entry. The package kind code is always required, while the package
 * quantity rule depends on the packageAvailabilityCode of the ware the entry belongs to.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class TDPackagePalletControl extends AbstractControl {

  @Override
  public List<ControlError> validate(Map<String, Object> typeMap, Type type, Instance packagePallet) {
    validateRequiredFields(packagePallet, "", "",
        "packageKindCode.code");

    // The ware's availability code decides the quantity rule, not any field of the entry itself.
    Instance ware = (Instance) Util.get(packagePallet, "ware");
    String packageAvailabilityCode = (String) Util.get(ware, "packageAvailabilityCode");
    // Any availability code other than "1", including a missing one, forbids a filled package
    // quantity; code "1" requires it.
    if (!"1".equals(packageAvailabilityCode)) {
      if (!Util.isEmptyOrNull(packagePallet, "packageQuantity")) {
        // This error names the TDPackagePalletDetails element rather than the packageQuantity
        // field.
        registerError("Количество упаковок не должен быть заполнен.", "TDPackagePalletDetails", "");
      }
    } else {
      validateRequiredFields(packagePallet, "", "",
          "packageQuantity");
    }
    return errors();
  }

}
