/*
 * Checks that a package/pallet instance has three fields filled (the package info code, the
 * package quantity and the package kind code) and returns the errors those checks registered.
 */
package com.torvaren.customs.control.epiauto;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class EpiPackagePalletControl extends AbstractControl {

  @Override
  public List<ControlError> validate(Map<String, Object> typeMap, Type type,
      Instance packagePallet) {

    // The kind is checked through the nested path packageKindCode.code, so it is the code inside
    // the kind that must be present, not just the kind object.
    validateRequiredFields(packagePallet, "", "",
        "packageInfoCode",
        "packageQuantity",
        "packageKindCode.code");
    return errors();
  }

}
