package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Checks box 52 (guarantees) of a declaration. Errors and warnings accumulate through the base
 * class and are returned together at the end.
 */
public class TDGuaranteeControl extends AbstractControl {

  private static final Logger LOG = Logger.getLogger(TDGuaranteeControl.class);

  @Override
  public List<ControlError> validate(Map<String, Object> context, final Type type,
                             final Instance declaration) {
    // A missing or empty guarantee list gives one ТД.52.1 error and opens no section. For document
    // type 01 outside "ЭК" transit, the count stays 0, so ТД.52.2 is also raised below.
    Collection<Instance> tdGuarantees = (Collection<Instance>) Util.get(declaration, "TDGuarantee");
    int countMDPguarantee = 0;
    if (tdGuarantees == null || tdGuarantees.isEmpty()) {
      registerError("Графа 52 \"Гарантия\" должна быть заполнена.",
          "TDGuarantee", "ТД.52.1");
    } else {
      beginSection("TDGuarantee", " Графа 52. Гарантия № ");
      try {
        for (Instance tdGuarantee : tdGuarantees) {
          // A missing sortIndex is logged and treated as 0 so the message can still carry an
          // index. Several such guarantees then share index 0.
          Short sortIndex = (Short) Util.get(tdGuarantee, "sortIndex");
          if (sortIndex == null) {
            LOG.error("Index in TDGuarantee is null");
            sortIndex = 0;
          }
          setIndexForSection("TDGuarantee", sortIndex);
          if (IsEmptyProcedures.isEmptyOrNull(tdGuarantee, "measure.code")) {
            registerError("Графа 52. Поле \"Код меры\" должно быть заполнено",
                "measure.code", "ТД.52.1");
          }
        /*
             Если Код типа документа Графы 1 = "01" и Код транзита не "ЭК", заполняется обязательно ровно один из кодов меры = "01 (Обеспечение уплаты таможенных пошлин, налогов и специальных, антидемпинговых, компенсационных пошлин денежными средствами)","07 (Перевозка товаров в соответствии с требованиями таможенного транзита под гарантию уполномоченным экономическим оператором)","08 (Перевозка товаров в соответствии с требованиями таможенного транзита под гарантию таможенного перевозчика)"
             Для кода меры = "01 (Обеспечение уплаты таможенных пошлин, налогов и специальных, антидемпинговых, компенсационных пошлин денежными средствами)" заполняется обязательно графа 52.3 "Сумма финансовых гарантий"
             Для кода меры = "07 (Перевозка товаров в соответствии с требованиями таможенного транзита под гарантию уполномоченным экономическим оператором)" или " 08 (Перевозка товаров в соответствии с требованиями таможенного транзита под гарантию таможенного перевозчика)" заполняется обязательно  графа 52.4 " Номер УЭО" / "Номер таможенного перевозчика"        */
          if ("01".equals(Util.get(declaration, "dtType.code"))
              && !"ЭК".equals(Util.get(declaration, "TransitDirectionCode"))) {
            // Counts guarantees with measure 01, 07 or 08. The check after the loop needs exactly
            // one, so two such guarantees fail as well as none.
            if ("01".equals(Util.get(tdGuarantee, "measure.code")) || "07".equals(Util.get(tdGuarantee, "measure.code")) || "08".equals(Util.get(tdGuarantee, "measure.code")))
              countMDPguarantee++;
            // ТД.52.2
            // ТД.52.3
            if ("01".equals(Util.get(tdGuarantee, "measure.code")) &&
                IsEmptyProcedures.isEmptyOrNull(tdGuarantee, "guaranteeAmount")) {
              registerError("Для МДП c 16.04.2012г. должна быть указана сумма фин. гарантий" +
                  " под кодом 01 (Обеспечение уплаты таможенных пошлин ... денежными средствами).",
                  "guaranteeAmount", "ТД.52.3");
            }
            // ТД.52.4, ТД.52.2
            if (("07".equals(Util.get(tdGuarantee, "measure.code")) ||
                "08".equals(Util.get(tdGuarantee, "measure.code"))) &&
                IsEmptyProcedures.isEmptyOrNull(tdGuarantee, "DocNumber")) {
              registerError("Для МДП c 16.04.2012г. " +
                  "должен быть указан номер в реестре УЭО под кодом 07" +
                  " или номер в реестре таможенных перевозчиков под кодом 08.",
                  "DocNumber", "ТД.52.4");
            }
          }

          // Unlike the block above, this runs for every document type and transit code.
          if (EqualsProcedures.isEquals(tdGuarantee, "measure.code", "07")) {
            // проверить что номер УЭО присутствует в реестре уполномоченных экономических операторов
            if (Util.get(tdGuarantee, "DocNumber") != null) {
              // Only the part before the first "/" is checked: two uppercase Latin letters, e.g.
              // "BY/…". Any other prefix gives only a warning, and the registry is not consulted.
              String[] numbersParts = Util.get(tdGuarantee, "DocNumber").toString().split("/");
              if (numbersParts[0].length() == 2 && Pattern.matches("[A-Z][A-Z]", numbersParts[0])) {
                // The lookup uses the whole DocNumber, not just the prefix.
                Instance ueo = ClassifierProcedures.getValidSubjectLicensedClassifier(context, "UeoClassifier", (String) Util.get(tdGuarantee, "DocNumber"), null); //строка длина 2 и только буквенные значения
                if (ueo == null) {
                  registerError("Указанный номер не найден в Реестре УЭО РБ.", "DocNumber", "ТД.52.5");
                } else {
                  // The UNP match is enforced only when the declarant is registered in BY and has
                  // a code.
                  if (EqualsProcedures.isEquals(declaration, "declarantOrgRegCountryCode.alpha2", "BY")) {
                    if (!IsEmptyProcedures.isEmptyOrNull(declaration, "declarant.code")) {
                      if (!EqualsProcedures.isEquals(ueo, "uniqueCode", (String) Util.get(declaration, "declarant.code"))) {
                        registerError("УНП из реестра УЭО РБ не совпадает с УНП декларанта.", "DocNumber", "ТД.52.6");
                      }
                    }
                  }
                }
              } else
                registerWarning("Для заявленного кода меры \"07\" значение в поле \"Номер документа\" не удовлетворяет структуре", "DocNumber", "ТД.52.5");
            } else
              registerError("Номер документа должен быть заполнен", "DocNumber", "ТД.52.6");
          }

          // No structure check here. DocNumber goes to the carrier registry lookup as is, even
          // when empty.
          if (EqualsProcedures.isEquals(tdGuarantee, "measure.code", "08")) {
              // проверить что номер таможенного перевозчика присутствует в реестре таможенных перевозчиков
              Instance tp = ClassifierProcedures.getValidSubjectLicensedClassifier(context, "FerryManClassifier", (String) Util.get(tdGuarantee, "DocNumber"), null);
              if (tp == null) {
                registerError("Указанный номер не найден в реестре таможенных перевозчиков РБ.", "DocNumber", "ТД.52.7");
              } else {
                if (EqualsProcedures.isEquals(declaration, "declarantOrgRegCountryCode.alpha2", "BY")) {
                  if (!IsEmptyProcedures.isEmptyOrNull(declaration, "declarant.code")) {
                    if (!EqualsProcedures.isEquals(tp, "uniqueCode", (String) Util.get(declaration, "declarant.code"))) {
                      registerError("УНП из реестра таможенных перевозчиков РБ не совпадает с УНП декларанта.", "DocNumber", "ТД.52.8");
                    }
                  }
                }
              }
          }

          if (EqualsProcedures.isEquals(tdGuarantee, "measure.code", "03")) {
            // The number must follow the parts in order: "112", a customs code, "/", a
            // day-month-year date, "/", then a sequence number.
            validateFieldStructure(context, tdGuarantee, "", "ТД.52.9", "DocNumber", "112", "customs5", "/", "ddSimple", "mmSimple", "yySimple", "/", "number5");
          }


        }

      } finally {
        // Closes the section even if a check throws, so later messages are not attributed to box
        // 52.
        endSection("TDGuarantee");
      }
    }
    // Evaluated even when the list was empty, after the section is closed.
    if ("01".equals(Util.get(declaration, "dtType.code")) && !"ЭК".equals(Util.get(declaration, "TransitDirectionCode")) && countMDPguarantee != 1)
      registerError("Графа 52 \"Гарантия\". Для МДП c 16.04.2012г. должен быть указан код меры обеспечения 01 (Обеспечение уплаты таможенных пошлин ... денежными средствами), 07 (Перевозка ... уполномоченным экономическим оператором) или 08 (Перевозка товаров ... таможенным перевозчиком).", "TDGuarantee", "ТД.52.2");

    return errors();
  }
}
