/*
 * Checks one ware's customs-value figures for valuation method 1 and reports any problems as
 * errors. Required-field checks come first, then each declared total is compared with a sum
 * rebuilt from its component fields: A from 11a and 11b, B from the cost fields, V from three
 * deduction fields, 25a as A + B − V, and 25b as 25a converted at the declaration's USD rate.
 * Problems go through the inherited registerError, and errors() hands back everything collected
 * during this call.
 */
package com.torvaren.customs.control.dcc1;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class Dcc1WareMethod1Control extends AbstractControl {

    @Override
    public List<ControlError> validate(Map<String, Object> customerNature, Type entryType, Instance ware) {
        // The parent declaration is read only for its USD exchange rate in the 25b check.
        Instance declaration = (Instance) Util.get(ware, "declaration");

        validateRequiredField(ware, "Графа 11", "ДТС-1.11.1", "invoiceCost");

        validateRequiredField("Поле \"Цена, фактически уплаченная или подлежащая уплате за товары в НАЦИОНАЛЬНОЙ ВАЛЮТЕ (№11а)\" должно быть заполнено", ware, "Графа 11", "ДТС-1.11.2", "contractCost");

        // The sum check for total A runs only when this required-field call returns true.
        boolean isDoneFirstValidation = validateRequiredField(ware, "Графа 12", "ДТС-1.12.1.", "totalRubCost");
        if (isDoneFirstValidation) {
            Double f12 = (Double) Util.get(ware, "totalRubCost");
            BigDecimal f12Calc = SumProcedures.getSumOfDoubleFields(ware, "contractCost", "indirectCost");
            // Values are compared exactly as doubles with no tolerance, so 100.00 declared against
            // a computed 100.01 is reported.
            if (f12.doubleValue() != f12Calc.doubleValue()) {
                // The computed sum is passed with the field name and rule code, alongside the
                // message that shows both values.
                registerError("Графа 12. Значение в поле \"Итого А в национальной валюте\" (= " + Format.cc(Double.valueOf(f12.doubleValue())) + ") отличается от вычисленной суммы значений граф 11а и 11б (= " + Format.cc(Double.valueOf(f12Calc.doubleValue())) + ").",
                        "totalRubCost", "ДТС-1.12.2", Double.valueOf(f12Calc.doubleValue()));
            }
        }

        // A delivery point becomes required only when a transportation cost is filled in.
        if (!IsEmptyProcedures.isEmptyOrNull(ware, "transportationCost")) {
            validateRequiredField(ware, "Графа 17", "ДТС-1.17.1", "deliveryPoint");
        }

        // Total B is optional; when it is empty, its sum check is skipped entirely.
        if (!IsEmptyProcedures.isEmptyOrNull(ware, "totalBCost")) {
            Double f20 = (Double) Util.get(ware, "totalBCost");
            BigDecimal f20Calc = SumProcedures.getSumOfDoubleFields(ware, "commissionCost", "containerCost", "stuffCost", "equipmentCost", "spendCost", "engineerCost", "licenseCost", "resale", "shipmentCost", "transportationCost", "insuranceCost");
            if (f20.doubleValue() != f20Calc.doubleValue()) {
                registerError("Графа 20. Значение в поле \"Итого Б в национальной валюте\" (= " + Format.cc(Double.valueOf(f20.doubleValue())) + ") отличается от вычисленной суммы значений граф с 13 по 18 (= " + Format.cc(Double.valueOf(f20Calc.doubleValue())) + ").",
                        "totalBCost", "ДТС-1.20.1", Double.valueOf(f20Calc.doubleValue()));
            }
        }

        // Total V is checked the same way but sums only the three deduction fields.
        if (!IsEmptyProcedures.isEmptyOrNull(ware, "totalVCost")) {
            Double f24 = (Double) Util.get(ware, "totalVCost");
            BigDecimal f24Calc = SumProcedures.getSumOfDoubleFields(ware, "montageCost", "deliveryRBCost", "dutyCustomsCost");
            if (f24.doubleValue() != f24Calc.doubleValue()) {
                registerError("Графа 24. Значение в поле \"Итого В в национальной валюте\" (= " + Format.cc(Double.valueOf(f24.doubleValue())) + ") отличается от вычисленной суммы значений граф с 21 по 23 (= " + Format.cc(Double.valueOf(f24Calc.doubleValue())) + ").",
                        "totalVCost", "ДТС-1.24.1", Double.valueOf(f24Calc.doubleValue()));
            }
        }

        // The empty third argument means no column label is passed; the column is named in the
        // message itself.
        boolean isDoneSecondValidation = validateRequiredField("Графа 25а. Поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (А + Б - В) в НАЦИОНАЛЬНОЙ ВАЛЮТЕ\" должно быть заполнено.", ware, "", "ДТС-1.25а.1", "customsRubCost");
        if (isDoneSecondValidation) {
            Double f25aCalc = (Double) Util.get(ware, "customsRubCost");
            // The rule recomputes A + B − V from the three declared totals, not from their
            // component fields.
            BigDecimal f25a = Util.getBigDecimal(ware, "totalRubCost").add(Util.getBigDecimal(ware, "totalBCost")).subtract(Util.getBigDecimal(ware, "totalVCost"));
            if (f25aCalc.doubleValue() != f25a.doubleValue()) {
                registerError("Графа 25а. Значение в поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (А + Б - В) в НАЦИОНАЛЬНОЙ ВАЛЮТЕ\" (= " + Format.cc(Double.valueOf(f25aCalc.doubleValue())) + ") отличается от вычисленного значение гр.А + гр.Б - гр.В (= " + Format.cc(Double.valueOf(f25a.doubleValue())) + ").",
                        "customsRubCost", "ДТС-1.25а.2", Double.valueOf(f25a.doubleValue()));
            }
        }

        boolean isDoneThirdValidation = validateRequiredField("Графа 25б. Поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (А + Б - В) в ДОЛЛАРАХ США\" должно быть заполнено.", ware, "", "ДТС-1.25б.1", "customsContractCost");
        // Both the national-currency value and the USD rate must be present, so the division has
        // both operands.
        if (isDoneThirdValidation
                && !IsEmptyProcedures.isEmptyOrNull(ware, "customsRubCost")
                && !IsEmptyProcedures.isEmptyOrNull(declaration, "currencyExchangeUSD.currency")) {
            Double f25bCalc = (Double) Util.get(ware, "customsContractCost");
            BigDecimal currencyRate = Util.getBigDecimal(declaration, "currencyExchangeUSD.currency");
            // The result is rounded to two decimals half-up, so 1000 at a rate of 3 gives 333.33,
            // and the declared USD value must match that rounded figure exactly.
            BigDecimal f25b = Util.getBigDecimal(ware, "customsRubCost").divide(currencyRate, 2, BigDecimal.ROUND_HALF_UP);
            if (f25bCalc.doubleValue() != f25b.doubleValue()) {
                registerError("Графа 25а. Поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (А + Б - В) в ДОЛЛАРАХ США\" (= " + Format.cc(Double.valueOf(f25bCalc.doubleValue()))
                        + ") отличается от значения в графе 25а, пересчитанного в доллары США по курсу 1:" + Format.c(Double.valueOf(currencyRate.doubleValue())) + " (= " + Format.cc(Double.valueOf(f25b.doubleValue())) + ").",
                        "customsContractCost", "ДТС-1.25б.2", Double.valueOf(f25b.doubleValue()));
            }
        }

        // Returns every error registered by the checks above.
        return errors();
    }
}
