/*
 * Recomputes the cost columns of a ware valued by method 2 or 3, and registers an error with the
 * computed value attached wherever a filled total differs from its recomputation. Columns 13 and
 * 15 are sums of 12a-d and 14a-d, 16 is 11 - 13 + 15, 18a scales 16 by 17b / 17a, and 18b converts
 * 18a to US dollars at the declaration's rate. The checks chain on the totals as entered, not as
 * recomputed: 16 reads the stored 13 and 15, and 18b reads the stored 18a.
 */
package com.torvaren.customs.control.dts2;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class Dts2WareMethod2Or3Control extends AbstractControl {


    @Override
    public List<ControlError> validate(Map<String, Object> typeCache, Type type, Instance ware) {

        // The ware's declaration supplies the date, used for the unit checks and the currency
        // scale, and also the USD exchange rate for column 18b.
        Instance decl = (Instance)Util.get(ware, "declaration");
        Date declDate = (Date)Util.get(decl, "declarationDate");

        validateRequiredField(ware, "Графа 11", "ДТС-2.Т-М2-11.1", "m2g11");

        String[] fieldsToVerifyM2g13Sum = {"m2g12a", "m2g12b", "m2g12v", "m2g12g", "m2g12d"};
        // Column 13 is required only when at least one of 12a-d is filled; when all of them are
        // empty, neither its presence nor its sum is checked.
        if (IsEmptyProcedures.isAtLeastOneFieldNotEmpty(ware, fieldsToVerifyM2g13Sum)) {
            if (validateRequiredField(ware, "Графа 13", "ДТС-2.Т-М2-13.1", "m2g13")) {
                Double m2g13 = (Double) Util.get(ware, "m2g13");
                BigDecimal sum = SumProcedures.getSumOfDoubleFields(ware, fieldsToVerifyM2g13Sum);

                // The Double is unboxed and compared exactly with the double value of the
                // BigDecimal sum. For example, 12a = 100.00 and 12b = 50.50 give 150.5, so 13 must
                // hold exactly 150.5.
                if (m2g13 != sum.doubleValue()) {
                    registerError("Графа 13. Значение в поле \"Итого 12 в национальной валюте\" (=" + Format.cc(m2g13) +
                            ") отличается от вычисленного значения суммы значений граф 12а-д (=" + Format.cc(sum.doubleValue()) + ").", "m2g13", "ДТС-2.Т-М2-13.2", sum.doubleValue());
                }
            }
        }

        String[] fieldsToVerifyM2g15Sum = {"m2g14a", "m2g14b", "m2g14v", "m2g14g", "m2g14d"};
        // The same rule as for column 13, applied to 14a-d and column 15.
        if (IsEmptyProcedures.isAtLeastOneFieldNotEmpty(ware, fieldsToVerifyM2g15Sum)) {
            if (validateRequiredField(ware, "Графа 15", "ДТС-2.Т-М2-15.1", "m2g15")) {
                Double m2g15 = (Double) Util.get(ware, "m2g15");
                BigDecimal sum = SumProcedures.getSumOfDoubleFields(ware, fieldsToVerifyM2g15Sum);

                if (m2g15 != sum.doubleValue()) {
                    registerError("Графа 15. Значение в поле \"Итого 14 в национальной валюте\" (=" + Format.cc(m2g15) +
                            ") отличается от вычисленного значения суммы значений граф 14а-д (=" + Format.cc(sum.doubleValue()) + ").", "m2g15", "ДТС-2.Т-М2-15.2", sum.doubleValue());
                }
            }
        }

        if (validateRequiredField(ware, "Графа 16", "ДТС-2.Т-М2-16.1", "m2g16")) {
            Double m2g16 = (Double) Util.get(ware, "m2g16");

            // For example, 11 = 1000, 13 = 150.5 and 15 = 20 give 869.5 for column 16.
            BigDecimal sum = Util.getBigDecimal(ware, "m2g11").subtract(Util.getBigDecimal(ware, "m2g13")).add(Util.getBigDecimal(ware, "m2g15"));

            if (m2g16 != sum.doubleValue()) {
                registerError("Графа 16. Значение в поле \"Стоимость сделки с учетом корректировок в национальной валюте 11 - 13 + 15\" (= " +
                        Format.cc(m2g16) + ") отличается от вычисленного значения гр.11 - гр.13 + гр.15 (=" + Format.cc(sum.doubleValue()) + ").", "m2g16", "ДТС-2.Т-М2-16.2", sum.doubleValue());
            }
        }

        // 17a 17б
        validateLinkedFields(ware, "Графа 17а", "ДТС-2.Т-М2-17а.1", "m2g17a", "m2g17aUnit.code", "m2g17aUnit.short");
        // Each quantity in 17a and 17b is checked together with its unit code and short name. The
        // unit is then checked as a measure-unit field using the type cache and the declaration
        // date.
        validateMeasureUnitFields(typeCache, type, declDate, ware, "Графа 17а", "ДТС-2.Т-М2-17а.2", "m2g17aUnit");
        validateLinkedFields(ware, "Графа 17б", "ДТС-2.Т-М2-17б.1", "m2g17b", "m2g17bUnit.code", "m2g17bUnit.short");
        validateMeasureUnitFields(typeCache, type, declDate, ware, "Графа 17б", "ДТС-2.Т-М2-17б.2", "m2g17bUnit");

        // 18а
        if (validateRequiredField("Поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (16 * 17б / 17а) или (16) в НАЦИОНАЛЬНОЙ ВАЛЮТЕ\" должно быть заполнено.", ware, "Графа 18а", "ДТС-2.Т-М2-18а.1", "m2customsRubCost")) {
            Double m2customsRubCost = (Double) Util.get(ware, "m2customsRubCost");

            BigDecimal sum = Util.getBigDecimal(ware, "m2g16");

            BigDecimal m2g17a = Util.getBigDecimal(ware, "m2g17a");


            // When 17a is empty or zero, the scaling is skipped and 18a must equal 16, the "(16)"
            // alternative in the message. Otherwise, for example, 16 = 869.5, 17b = 2 and 17a = 4
            // give 434.75, rounded half-up to the default currency scale for the declaration date.
            if (!MathUtil.isNullOrZero(m2g17a)) {
                sum = sum.multiply(Util.getBigDecimal(ware, "m2g17b")).divide(m2g17a, CurrencyUtil.getDefaultCurrencyScale(declDate), BigDecimal.ROUND_HALF_UP);
            }

            if (m2customsRubCost != sum.doubleValue()) {
                registerError("Графа 18а. Значение в поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (16 * 17б / 17а) или (16) в НАЦИОНАЛЬНОЙ ВАЛЮТЕ\" (=" +
                        Format.cc(m2customsRubCost) + ") отличается от вычисленного значения гр.16 * гр.17б / гр.17а (= " + Format.cc(sum.doubleValue()) + ").", "m2customsRubCost", "ДТС-2.Т-М2-18а.2", sum.doubleValue());
            }
        }

        // 18б
        if (validateRequiredField("Поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (16 * 17б / 17а) или (16) в ДОЛЛАРАХ США\" должно быть заполнено.", ware, "Графа 18б", "ДТС-2.Т-М2-18б.1", "m2customsContractCost")) {
            // The dollar value is recomputed only when both 18a and the declaration's USD rate are
            // present; otherwise only its presence is checked. For example, 18a = 434.75 at a rate
            // of 72.5 gives 5.99655..., which rounds half-up to two places as 6.00.
            if (!IsEmptyProcedures.isEmptyOrNull(ware, "m2customsRubCost") && !IsEmptyProcedures.isEmptyOrNull(decl, "currencyExchangeUSD.currency")) {
                Double m2customsContractCost = (Double) Util.get(ware, "m2customsContractCost");
                BigDecimal currencyExchangeUSD = Util.getBigDecimal(decl, "currencyExchangeUSD.currency");
                BigDecimal sum = Util.getBigDecimal(ware, "m2customsRubCost").divide(currencyExchangeUSD, 2, BigDecimal.ROUND_HALF_UP);

                if (m2customsContractCost != sum.doubleValue()) {
                    registerError("Графа 18б. Значение в поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (16 * 17б / 17а) или (16) в ДОЛЛАРАХ США\" (= " +
                            Format.cc(m2customsContractCost) + ") отличается от значения в графе 18а, пересчитанного в доллары США по курсу 1:" + Format.c(currencyExchangeUSD.doubleValue()) +
                            " (= " + Format.cc(sum.doubleValue()) + ").", "m2customsContractCost", "ДТС-2.Т-М2-18б.2", sum.doubleValue());
                }
            }
        }

        // Returns the accumulated list, which the calling ware control appends to its own.
        return errors();
    }

}
