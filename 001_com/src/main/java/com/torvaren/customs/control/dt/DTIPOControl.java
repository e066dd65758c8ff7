/*
 * Checks a ware's intellectual property entries in DTWareIPO and reports problems through the
 * inherited AbstractControl helpers. Inside a DTWareIPO section, each entry gets its index from
 * sortIndex, or 0 when that is missing, and is handed to the private per-entry overload. That
 * overload registers into the same shared state that errors() returns.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Таблица IPO для АДТ.
 */
public class DTIPOControl extends AbstractControl {

  @Override
  public List<ControlError> validate(Map<String, Object> parameters, Type type, Instance ware) {

    Collection<Instance> IPOs = Util.getCollection(ware, "DTWareIPO");
    if (IPOs != null) {
      beginSection("DTWareIPO", "Объект интеллектуальной собственности № ");
      for (Instance ipo : IPOs) {
        Short index = (Short) Util.get(ipo, "sortIndex");
        // A missing sortIndex is not logged here; the entry is silently reported under index 0.
        if (index == null) {
          index = 0;
        }
        setIndexForSection("DTWareIPO", index);
        validate(ipo);
      }
      endSection("DTWareIPO");
    }

    return errors();
  }

  /**
   * Registers its error with an empty control code, unlike the other checks, which carry codes.
   */
  private void validate(Instance ipo) {

    String registryType = null;
    if (Util.get(ipo, "ipoRegistryType") != null) {
      registryType = (String) Util.get(ipo, "ipoRegistryType");
    }
    // Only the exact strings "1" and "2" pass; null, empty or any other value such as "3" produces
    // one error.
    if (!"1".equals(registryType) && !"2".equals(registryType)) {
      registerError(
          "Значение поля \"Тип реестра\" должно принимать одно из следующих: \"1\", \"2\".", "ipoRegistryType", "");
    }

  }
}
