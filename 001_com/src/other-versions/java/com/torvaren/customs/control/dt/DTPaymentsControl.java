/*
 * Checks a ware's box 47 payments against the declaration fetched from the ware. It may first warn
 * (ДТ.47.1) that payments were not calculated. When the payment collection exists and the guard
 * below holds, each payment is checked in turn: required fields, classifier codes as of
 * applyRateDate, fee 1010 placement, an EUR-based recomputation of fee 1010 for older
 * declarations, and basis against customs cost for percentage payments. When the guard fails, it
 * registers warning ДТ.47.10 instead.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Графа 47 (payment)
 */
public class DTPaymentsControl extends AbstractControl {
  private static final Logger LOG = Logger.getLogger(DTPaymentsControl.class);

  private static final int WEIGHT_SCALE = 6;
  private static final int COST_SCALE = 2;
  /**
   * Decimal places the EUR exchange rate is rounded to before it is multiplied by the fee rate.
   */
  private static final int CURRENCY_SCALE = 4;

  @Override
  public List<ControlError> validate(Map<String, Object> parameters, Type type, Instance ware) {
    Instance decl = (Instance) Util.get(ware, "declaration");
    Date applyRateDate = (Date) Util.get(decl, "applyRateDate");

    // The warning needs a ware type that defines payments and a collection with no elements,
    // combined with the wareIndex and privilege-code test that follows.
    if (Util.isAvailable(ware.getType(), "payments") && Util.getCollectionSize(ware, "payments") == 0
        && (((Short) Util.get(ware, "wareIndex") == 1)
            && !"--".equals(Util.get(ware, "privilege1.code")) || !"--".equals(Util.get(ware, "privilege2.code"))
            || !"-".equals(Util.get(ware, "privilege3.code")) || !"--".equals(Util.get(ware, "privilege4.code")))) {
      registerWarning("Графа 47. Не рассчитаны платежи.", "payments", "ДТ.47.1");
    }

    Collection<Instance> payments = Util.getCollection(ware, "payments");
    if (payments != null) {
      Date declarationDate = (Date) Util.get(decl, "declarationDate");

      // The section checks run when any of these holds: the collection is empty, the declaration
      // date is missing or before the fixed cutoff, or any privilege code differs from the dash
      // value it is compared with ("-" for privilege3, "--" for the rest).
      if (payments.size() <= 0 || declarationDate == null
          || Util.getDate("08.01.2019").after(declarationDate)
          || !"--".equals(Util.get(ware, "privilege1.code")) || !"--".equals(Util.get(ware, "privilege2.code"))
          || !"-".equals(Util.get(ware, "privilege3.code")) || !"--".equals(Util.get(ware, "privilege4.code"))) {

        beginSection("payments", " Графа 47 - Платеж №");
        for (Instance payment : payments) {
          Short index = (Short) Util.get(payment, "sortIndex");
          if (index == null) {
            LOG.warn("Index in payments is null");
            index = 0;
          }
          setIndexForSection("payments", index);

          validateRequiredFields(payment, "", "ДТ.47.2", "mode.code", "PaymentCurrencyCode.code", "featureCode.code");

          validateClassifierCodeField(parameters, type, applyRateDate, payment, "", "ДТ.47.3", "mode");
          validateClassifierCodeField(parameters, type, applyRateDate, payment, "", "ДТ.47.4", "PaymentCurrencyCode");
          validateClassifierCodeField(parameters, type, applyRateDate, payment, "", "ДТ.47.5", "featureCode");

          // wareIndex is formatted to text and parsed back into an Integer for the comparisons
          // below.
          Integer wareIndex = Integer.valueOf(Format.c((Object) Util.get(ware, "wareIndex")));

          // Fee code 1010 is allowed only on the first ware; on ware 2 or later it yields ДТ.47.6.
          if (wareIndex > 1 && EqualsProcedures.isEquals(payment, "mode.code", "1010")) {
            registerError("Платеж с кодом 1010 должен находиться в первом товаре.", "mode.code", "ДТ.47.6");
          }

          if (wareIndex == 1 && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")
              && !IsEmptyProcedures.isEmptyOrNull(decl, "currencyExchangeEUR.currency")) {
            String[] valuesFeatureCode = { "УН", "УР", "РП", "ОП" };

            // The recomputation applies to fee 1010 unless its feature code is one of the listed
            // values.
            if (EqualsProcedures.isEquals(payment, "mode.code", "1010")
                && !EqualsProcedures.isExistsAtLeastOneValue(payment, "featureCode.code", valuesFeatureCode)) {

              // The payment's rateUseDate takes precedence; otherwise the declaration date is
              // used, which the guard above has checked is not empty.
              Date declDate = (Date) Util.get(payment, "rateUseDate");
              if (declDate == null) {
                declDate = (Date) Util.get(decl, "declarationDate");
              }
              if (declDate.before(Util.getDate("01.01.2018"))) {
                // Looks up the EUR rate ("978", the ISO 4217 numeric code for the euro) on the
                // chosen date.
                BigDecimal currency = ClassifierProcedures.getCurrencyExchangeRateOnDate(parameters, type, declDate,
                    "978");

                Double paymentSum = (Double) Util.get(payment, "paymentSum");
                Double rate = (Double) Util.get(payment, "rate");

                // A missing EUR rate gives ДТ.47.7; with a rate present but paymentSum or rate
                // null, nothing is checked.
                if (currency == null) {
                  registerError(new StringBuilder(
                      "В справочнике курсов валют отсутсвует курс для валюты EUR на дату ")
                          .append(Format.c(declDate, "dd.MM.yyyy")).toString(),
                      "paymentSum", "ДТ.47.7");
                } else if (paymentSum != null && rate != null) {

                  // Worked example: fee rate 5 and EUR rate 2.34567 give 2.3457 × 5 = 11.7285,
                  // which is 11.73 when the default currency scale is 2. A paymentSum of 11.73
                  // passes, while 11.72 raises ДТ.47.8 with 11.73 attached.
                  BigDecimal sum = BigDecimal.valueOf(paymentSum)
                      .setScale(CurrencyUtil.getDefaultCurrencyScale(decl), BigDecimal.ROUND_HALF_UP);
                  BigDecimal calcSum = BigDecimal.valueOf(rate)
                      .multiply(currency.setScale(CURRENCY_SCALE, BigDecimal.ROUND_HALF_UP))
                      .setScale(CurrencyUtil.getDefaultCurrencyScale(decl), BigDecimal.ROUND_HALF_UP);

                  if (sum.compareTo(calcSum) != 0) {
                    registerError(new StringBuilder("Сумма сбора ")
                        .append(Format.c(paymentSum)).append(" в графе 47 не равна ставке сбора (")
                        .append(Format.c(rate)).append("), умноженной на курс евро (")
                        .append(Format.c(Double.valueOf(currency.doubleValue())))
                        .append(") на дату ")
                        .append(Format.c(declDate, "dd.MM.yyyy"))
                        .append(" = ")
                        .append(Format.cc(Double.valueOf(calcSum.doubleValue())))
                        .toString(),
                        "paymentSum",
                        "ДТ.47.8", Double.valueOf(calcSum.doubleValue()));
                  }
                }
              }
            }
          }

          // The basis check needs a customs cost on the ware and a percentage payment with a
          // basis. It also needs no day, stage, month or line-number detail on the payment.
          if (!IsEmptyProcedures.isEmptyOrNull(ware, "customCost")
              && !IsEmptyProcedures.isEmptyOrNull(payment, "basis") && "%".equals(Util.get(payment, "unit"))
              && IsEmptyProcedures.isEmptyOrNull(payment, "numberDays")
              && IsEmptyProcedures.isEmptyOrNull(payment, "numberStages")
              && IsEmptyProcedures.isEmptyOrNull(payment, "numberMonths")
              && IsEmptyProcedures.isEmptyOrNull(payment, "lineNumber")) {

            String modeCode = (String) Util.get(payment, "mode.code");

            // Only mode codes starting with 2 or 3 and ending in 0 qualify, e.g. "2010" but not
            // "2011".
            if (modeCode != null && (modeCode.startsWith("2") || modeCode.startsWith("3")) && modeCode.endsWith("0")) {
              // Both doubles go through the same BigDecimal conversion, so equal inputs compare
              // equal; a difference is only a warning (ДТ.47.9).
              BigDecimal basis = new BigDecimal(((Double) Util.get(payment, "basis")).doubleValue());
              BigDecimal customCost = new BigDecimal(((Double) Util.get(ware, "customCost")).doubleValue());
              if (basis.compareTo(customCost) != 0)
                registerWarning(new StringBuilder("Для платежа с кодом ")
                    .append(modeCode)
                    .append(" основа начисления в графе 47 (")
                    .append(Format.cc(Double.valueOf(basis.doubleValue())))
                    .append(") отличается от таможенной стоимости в графе 45 (")
                    .append(Format.cc(Double.valueOf(customCost.doubleValue())))
                    .append(").")
                    .toString(), "basis", "ДТ.47.9");
            }
          }
        }
        endSection("payments");
      } else {
        registerWarning("Графа 47. Для указанной преференции платежи не рассчитываются.", "payments", "ДТ.47.10");
      }

    }
    // Returns everything registered during this call, including the section checks.
    return errors();
  }

}
