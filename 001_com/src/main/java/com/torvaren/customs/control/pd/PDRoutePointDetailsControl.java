package com.torvaren.customs.control.pd;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

//Приложения - Сведения о маршруте и способе перевозки наличных денежных средств и (или) денежных инструментов.
public class PDRoutePointDetailsControl extends AbstractControl {

  /**
   * {@inheritDoc}
   *
   * @return список ошибок
   */
  @Override
  public List<ControlError> validate(Map<String, Object> nameResolver, Type goodsDeclarationType, Instance money) {

    // Only the country is required per point. The rule of at least two points is enforced by the
    // application check.
    validateRequiredField(money, "", "", "country.alpha2");

    return errors();
  }
}
