/*
 * Checks one negotiable-instrument entry: its name, subject and event date are required, and the
 * entry must state either its value or its count.
 */
package com.torvaren.customs.control.pd;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

//Приложения - Денежные инструменты.
public class PDNegotiableInstrumentControl extends AbstractControl {

  /**
   * {@inheritDoc}
   *
   * @return список ошибок
   */
  @Override
  public List<ControlError> validate(Map<String, Object> nameResolver, Type goodsDeclarationType, Instance money) {
    validateRequiredFields(money, "", "",
            "instrumentName", "subjectName", "eventDate");
    // Either cost together with currency, or itemQuantity, must be present: a cost without a
    // currency and with no quantity fails, while a quantity alone passes.
    if (Util.get(money, "cost") == null || Util.get(money, "currency.alpha3") == null) {
      if (Util.get(money, "itemQuantity") == null) {
        // The single error is anchored at the cost field, even when the currency is what is
        // missing.
        registerError("Должен быть заполнен один из элементов \"Стоимость и код валюты\" или \"Количество денежных инструментов\".",
                "cost", "");
      }
    }
    return errors();
  }

}
