/*
 * Checks one cash or traveller's-cheque entry by requiring its total amount, its currency alpha-3
 * code and its cacheIndicator value, then returns the errors the shared base control has
 * collected.
 */
package com.torvaren.customs.control.pd;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

//Приложения - Наличные денежные средства и дорожные чеки
public class PDMoneyDetailsControl extends AbstractControl {

  /**
   * {@inheritDoc}
   *
   * @return список ошибок
   */
  @Override
  public List<ControlError> validate(Map<String, Object> nameResolver, Type goodsDeclarationType, Instance money) {

    validateRequiredFields(money, "", "",
      "totalAmount", "currency.alpha3", "cacheIndicator");
    return errors();
  }
}
