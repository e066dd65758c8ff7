/*
 * Validates a personal customs declaration by running its checks in a fixed order and collecting
 * errors in the inherited list that validate returns. When the name resolver holds a pdApplication
 * key, only the attached-application rules run. Otherwise it checks the header, the declarant's
 * identity and address, the application, the birth date and the countries. It then checks the ware
 * consignments and transport, and the money, negotiable instruments and route points as well when
 * goodsCategoryCode1 is true. Each repeated group is wrapped in a named section whose 1-based
 * index is set before each item, and each item goes to a fresh nested control whose errors are
 * appended here.
 */
package com.torvaren.customs.control.pd;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Класс контроля ЭД "Таможенная декларация физического лица" .
 *
 */
public class PDDeclarationControl extends AbstractControl {

  /**
   * Контролирует данные полученного экземпляра ЭД.
   *
   * @param nameResolver Map.
   * @param goodsDeclarationType Type.
   * @param goodsDeclaration Instance.
   *
   * @return List of ControlError.
   */
  @Override
  public List<ControlError> validate(Map<String, Object> nameResolver, Type goodsDeclarationType, Instance goodsDeclaration) {
    // All checking happens in validateDeclarationPart; the list returned here is the one that the
    // nested controls' results were appended to.
    validateDeclarationPart(goodsDeclaration, nameResolver, goodsDeclarationType);

    return errors();
  }

  /**
   * Контролирует общие атрибуты таможенной декларации.
   * @param online Instance, e-document online,
   * @param nameResolver name resolver.
   * @param goodsDeclarationType goodsDeclarationType
   */
  private void validateDeclarationPart(Instance online, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    // A pdApplication key switches to application-only checking: no section is opened and none of
    // the declaration-level checks below run.
    if (nameResolver.containsKey("pdApplication")) {
      validateApp(online, nameResolver, goodsDeclarationType);
    } else {
      validateRequiredFields(online, "", "",
        "declarationDate", "movingMethodCode");

      // Purpose code "5" in either purpose field demands moving method "1". For example, purpose
      // "5" with method "2" registers an error on movingMethodCode, while method "1", or any other
      // purpose, passes.
      if ("5".equals(Util.get(online, "transferPurposeCode"))
              || "5".equals(Util.get(online, "transportTransferPurposeCode"))) {
        if (!"1".equals(Util.get(online, "movingMethodCode"))) {
          registerError("Поле \"Цель перемещения товара\" должно содержать значение \"Сопровождаемый багаж\".",
                  "movingMethodCode", "");
        }
      }

      // Identity-card fields are passed with the "Графа 1" label and the registration address with
      // its own label, so each group's required-field errors carry a different label.
      validateRequiredFields(online, "Графа 1", "",
          "declarantIdCard.name", "declarantIdCard.surname", "declarantIdentityCardCountry.alpha2", "declarantIdentityCard.code", "declarantIdCard.number");

      validateRequiredFields(online, "Графа 1. Адрес регистрации", "",
                      "declarantIdCardRegCountry.alpha2", "declarantIdCard.city");

      // Runs whatever the goods category; the nested application control itself registers nothing
      // unless goodsCategoryCode1 is true.
      validateApplication(online, nameResolver, goodsDeclarationType);

      // The null test guards the Boolean unboxing; a missing or false goodsCategoryCode1 leaves
      // the birth date optional.
      if (Util.get(online, "goodsCategoryCode1") != null && ((Boolean) Util.get(online, "goodsCategoryCode1"))) {
        validateRequiredField(online, "Графа1", "", "declarantBirthDate");
      }

      // Moving method "1" makes both the destination and the departure country required.
      if ("1".equals(Util.get(online, "movingMethodCode"))) {
        validateRequiredFields(online, "", "", "destinationCountry.alpha2", "departureCountry.alpha2");
      }

      // Consignments and transport are itemized whatever the goods category; a missing collection
      // is skipped.
      validateWareConsigment(online, nameResolver, goodsDeclarationType);
      validateTransport(online, nameResolver, goodsDeclarationType);

      // Money, instrument and route lists are checked item by item only under the same
      // goodsCategoryCode1 condition that the application control uses to demand them.
      if (Util.get(online, "goodsCategoryCode1") != null && ((Boolean) Util.get(online, "goodsCategoryCode1"))) {
        validateMoney(online, nameResolver, goodsDeclarationType);
        validateNegotiableInstrument(online, nameResolver, goodsDeclarationType);
        validateRoutePoint(online, nameResolver, goodsDeclarationType);
      }
    }
  }

  /**
   * Контролирует приложения таможенной декларации.
   * @param online Instance, e-document online,
   * @param nameResolver name resolver.
   * @param goodsDeclarationType goodsDeclarationType
   */
  private void validateApplication(Instance online, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    // Errors raised between beginSection and endSection fall in the pdApplication section; ending
    // it keeps later checks out of that section.
    beginSection("pdApplication", "Приложение");
    validateApp(online, nameResolver, goodsDeclarationType);
    endSection("pdApplication");
  }

  /**
   * Subvalidator for validating attached application.
   */
  private class PDApplicationControl extends AbstractControl {

    /**
     * Контролирует данные полученного экземпляра ЭД.
     *
     * @param nameResolver Map.
     * @param applicationType Type.
     * @param application Instance.
     *
     * @return List of ControlError.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> nameResolver, Type applicationType, Instance application) {
      // Every rule below applies only when goodsCategoryCode1 is true; otherwise nothing is
      // registered.
      if (Util.get(application, "goodsCategoryCode1") != null && ((Boolean) Util.get(application, "goodsCategoryCode1"))) {
        // The visa document number and date are required, checked through the application-specific
        // variant of the required-field helper.
        validateRequiredFieldsForApplication(application, "Графа1", "", "visaDocNumber", "visaDocDate");

        // At least one money or instrument entry is needed; when both collections have size 0, the
        // error is anchored at moneyDetails.jump.
        if (Util.getCollectionSize(application, "moneyDetails") == 0
            && Util.getCollectionSize(application, "negotiableInstrumentDetails") == 0) {
            registerErrorForApplication("Графа2. Должен быть заполнен один из элементов \"Наличные денежные средства и дорожные чеки\" или \"Денежные инструменты\".",
                    "moneyDetails.jump", "");
        }

        // At least one of the nine source flags must be true; when all are null or false, the
        // error is anchored at the first flag.
        if (isNullOrFalse(application, "moneySourceCode1")
                && isNullOrFalse(application, "moneySourceCode2")
                && isNullOrFalse(application, "moneySourceCode3")
                && isNullOrFalse(application, "moneySourceCode4")
                && isNullOrFalse(application, "moneySourceCode5")
                && isNullOrFalse(application, "moneySourceCode6")
                && isNullOrFalse(application, "moneySourceCode7")
                && isNullOrFalse(application, "moneySourceCode8")
                && isNullOrFalse(application, "moneySourceCode9")) {
            registerErrorForApplication("Графа4. Сведения об источниках происхождения денежных средств должны быть заполнены.",
                    "moneySourceCode1", "");
        }

        // Source flag 9 additionally requires the free-text moneySourceDescription.
        if (Util.get(application, "moneySourceCode9") != null && ((Boolean) Util.get(application, "moneySourceCode9"))) {
          validateRequiredFieldsForApplication(application, "", "", "moneySourceDescription");
        }

        // The five usage flags follow the same rule; usage flag 5 then demands
        // moneyUsageDescription.
        if (isNullOrFalse(application, "moneyUsageCode1")
            && isNullOrFalse(application, "moneyUsageCode2")
            && isNullOrFalse(application, "moneyUsageCode3")
            && isNullOrFalse(application, "moneyUsageCode4")
          && isNullOrFalse(application, "moneyUsageCode5")) {
            registerErrorForApplication("Графа 5. Сведения о целях использования денежных средств должны быть заполнены.",
                    "moneyUsageCode1", "");
        }

        if (Util.get(application, "moneyUsageCode5") != null && ((Boolean) Util.get(application, "moneyUsageCode5"))) {
          validateRequiredFieldsForApplication(application, "", "", "moneyUsageDescription");
        }

        // The allowed-code test runs only when the required check on transport.code returns true.
        if (validateRequiredFieldForApplication(application, "Графа 6", "", "transport.code")) {
          String transportCode = (String) Util.get(application, "transport.code");
          // Only 10, 20, 30, 40 and 99 are accepted. For example, "15" registers an error, while
          // "99" is accepted but then requires transportationDescription.
          if (!"10".equals(transportCode) && !"20".equals(transportCode) && !"30".equals(transportCode)
                  && !"40".equals(transportCode) && !"99".equals(transportCode)) {
            registerErrorForApplication("Значение поля \"Код вида транспорта, на котором декларант прибыл/убывает на территорию таможенного союза / с территории таможенного союза\" содержит недопустимое значение.",
                    "transport.code", "");
          }
          if ("99".equals(transportCode)) {
            validateRequiredFieldForApplication(application, "", "", "transportationDescription");
          }

        }

        // Size 0 or 1 registers the error and size 2 passes, so a route needs at least two points.
        if (Util.getCollectionSize(application, "routePointDetails") < 2) {
            registerErrorForApplication("Графа 6. Сведения о маршруте и способе перевозки наличных денежных средств и (или) денежных инструментов должны содержать не менее 2 записей.",
                    "routePointDetails.jump", "");
        }
      }

      return errors();
    }
  }

  /**
   * Treats a missing flag like false: null gives true, Boolean true gives false and Boolean false
   * gives true. A present value is expected to be a Boolean.
   */
  private boolean isNullOrFalse(Instance online, String fieldName) {
    if (Util.get(online, fieldName) == null) {
      return true;
    }
    if ((Boolean) Util.get(online, fieldName)) {
      return false;
    }
    return true;
  }

  /**
   * Контролирует Приложения таможенной декларации.
   * @param online Instance, e-document online,
   * @param nameResolver name resolver.
   * @param goodsDeclarationType goodsDeclarationType
   */
  private void validateApp(Instance online, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    // Each call creates a new inner control with the declaration as the instance to check, passing
    // this control's nameResolver() result ahead of the caller's map. The errors it returns are
    // appended to this control's list.
    errors().addAll(new PDApplicationControl().validate(nameResolver(), nameResolver, goodsDeclarationType, online));
  }

  /**
   * Контролирует товарные партии таможенной декларации.
   * @param online Instance, e-document online,
   * @param nameResolver name resolver.
   * @param goodsDeclarationType goodsDeclarationType
   */
  private void validateWareConsigment(Instance online, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    // A null collection opens no section, while an empty one opens and closes it with no items.
    Collection<Instance> wareConsignments = Util.getCollection(online, "wareConsignment");
    if (wareConsignments != null) {
      // Numbering starts at 1 and is set before each item is validated, so the second
      // consignment's errors carry index 2.
      Integer i = 1;
      beginSection("wareConsignment", "Товарная партия № ");
      for (Instance wareConsigment : wareConsignments) {
        setIndexForSection("wareConsignment", i);
        i++;
        validateWareConsignmentPart(wareConsigment, nameResolver, goodsDeclarationType);
      }
      endSection("wareConsignment");
    }
  }

  /**
   * Контролирует транспортные средства таможенной декларации.
   * @param online Instance, e-document online,
   * @param nameResolver name resolver.
   * @param goodsDeclarationType goodsDeclarationType
   */
  private void validateTransport(Instance online, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    // Uses the same section and 1-based numbering pattern as the consignments, with the index set
    // before each transport item is validated.
    Collection<Instance> transportDetails = Util.getCollection(online, "transportDetails");
    if (transportDetails != null) {
      Integer i = 1;
      beginSection("transportDetails", "Транспортное средство № ");
      for (Instance transport : transportDetails) {
        setIndexForSection("transportDetails", i);
        i++;
        validateTransportDetailsPart(transport, nameResolver, goodsDeclarationType);
      }
      endSection("transportDetails");
    }
  }

  /**
   * Контролирует наличные денежные средства и дорожные чеки таможенной декларации.
   * @param online Instance, e-document online,
   * @param nameResolver name resolver.
   * @param goodsDeclarationType goodsDeclarationType
   */
  private void validateMoney(Instance online, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    // Reached only when goodsCategoryCode1 is true; each cash entry is numbered from 1 within the
    // moneyDetails section.
    Collection<Instance> moneyDetailss = Util.getCollection(online, "moneyDetails");
    if (moneyDetailss != null) {
      Integer i = 1;
      beginSection("moneyDetails", "Приложение - Наличные денежные средства и дорожные чеки № ");
      for (Instance money : moneyDetailss) {
        setIndexForSection("moneyDetails", i);
        i++;
        validateMoneyDetails(money, nameResolver, goodsDeclarationType);
      }
      endSection("moneyDetails");
    }
  }

  /**
   * Контролирует денежные инструменты таможенной декларации.
   * @param online Instance, e-document online,
   * @param nameResolver name resolver.
   * @param goodsDeclarationType goodsDeclarationType
   */
  private void validateNegotiableInstrument(Instance online, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    // Reached only when goodsCategoryCode1 is true; each instrument entry is numbered from 1
    // within its own section.
    Collection<Instance> negotiableInstrumentDetails = Util.getCollection(online, "negotiableInstrumentDetails");
    if (negotiableInstrumentDetails != null) {
      Integer i = 1;
      beginSection("negotiableInstrumentDetails", "Приложение - Денежные инструменты № ");
      for (Instance money : negotiableInstrumentDetails) {
        setIndexForSection("negotiableInstrumentDetails", i);
        i++;
        validateInstrumentDetails(money, nameResolver, goodsDeclarationType);
      }
      endSection("negotiableInstrumentDetails");
    }
  }

  /**
   * Контролирует сведения о маршруте таможенной декларации.
   * @param online Instance, e-document online,
   * @param nameResolver name resolver.
   * @param goodsDeclarationType goodsDeclarationType
   */
  private void validateRoutePoint(Instance online, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    // Reached only when goodsCategoryCode1 is true; the application control separately demands
    // that this list has at least two entries.
    Collection<Instance> routePointDetailss = Util.getCollection(online, "routePointDetails");
    if (routePointDetailss != null) {
      Integer i = 1;
      beginSection("routePointDetails", "Приложение - Сведения о маршруте и способе перевозки наличных денежных средств и"
              + " (или) денежных инструментов № ");
      for (Instance money : routePointDetailss) {
        setIndexForSection("routePointDetails", i);
        i++;
        validateRoutePointDetails(money, nameResolver, goodsDeclarationType);
      }
      endSection("routePointDetails");
    }
  }

  /**
   * A fresh control is created for each consignment, and the errors it returns are appended to
   * this control's list.
   */
  private void validateWareConsignmentPart(Instance wareConsignment, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    errors().addAll(new PDWareConsignmentControl().validate(nameResolver(),
      nameResolver, goodsDeclarationType, wareConsignment));
  }

  private void validateTransportDetailsPart(Instance transport, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    errors().addAll(new PDTransportControl().validate(nameResolver(),
      nameResolver, goodsDeclarationType, transport));
  }

  /**
   * Checks a single money entry with PDMoneyDetailsControl; the parameter named transport holds
   * that entry, not a vehicle.
   */
  private void validateMoneyDetails(Instance transport, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    errors().addAll(new PDMoneyDetailsControl().validate(nameResolver(),
      nameResolver, goodsDeclarationType, transport));
  }

  /**
   * Checks a single instrument entry with PDNegotiableInstrumentControl, so either cost with
   * currency or a quantity is enforced per entry.
   */
  private void validateInstrumentDetails(Instance transport, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    errors().addAll(new PDNegotiableInstrumentControl().validate(nameResolver(),
      nameResolver, goodsDeclarationType, transport));
  }

  /**
   * Checks a single route point with PDRoutePointDetailsControl, which requires that point's
   * country alpha-2 code.
   */
  private void validateRoutePointDetails(Instance transport, Map<String, Object> nameResolver, Type goodsDeclarationType) {
    errors().addAll(new PDRoutePointDetailsControl().validate(nameResolver(),
      nameResolver, goodsDeclarationType, transport));
  }
}
