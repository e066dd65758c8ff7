/*
 * Checks the method-4 valuation columns of one goods item in a DTS-2 declaration and returns the
 * errors gathered along the way. Columns are checked in form order. Required values and
 * unit-of-measure entries come first. Then three arithmetic checks follow, each feeding the next:
 * column 16 as the sum of columns 12–15, column 18a as (11 − 16) × 17 rounded to two places, and
 * column 18b as 18a divided by the declaration's USD rate. Each mismatch is registered with the
 * recomputed value attached.
 */
package com.torvaren.customs.control.dts2;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль граф методов оценки о товаре ДТС2 (4 метод)
 */
public class Dts2WareMethod4Control extends AbstractControl {
	@Override
	public List<ControlError> validate(Map<String, Object> ctx, Type t, Instance ware) {
		
		// The parent declaration supplies both the date for the unit-of-measure checks and the USD
		// exchange rate for column 18b.
		Instance decl = Util.get(ware, "declaration");
		
		Date declDate = Util.get(decl, "declarationDate");
		
		// Графа 11
		validateRequiredField(ware, "Графа 11", "ДТС-2.Т-М4-11.1", "m4g11");
		
		// The unit of column 11 is optional, so its details are checked only when a unit code is
		// present; column 17's unit, by contrast, is required.
		if (! IsEmptyProcedures.isEmptyOrNull(ware, "m4g11unit.code")) {
			validateMeasureUnitFields(ctx, t, declDate, ware, 
					"Графа 11", "ДТС-2.Т-М4-11.1", "m4g11unit");
		}
		
		// Графа 16
		String[] fieldsToVerifyM4g16Sum = {
			"m4g12", // Графа 12
			"m4g13", // Графа 13
			"m4g14", // Графа 14
			"m4g15"  // Графа 15
		};
		
		validateLinkedFields(ware, "", "ДТС-2.Т-М4-Б.1", fieldsToVerifyM4g16Sum);
		
		// Short-circuit evaluation makes column 16 required only when at least one of columns
		// 12–15 has a value; with all four empty, neither the required error nor the sum check is
		// produced.
		if (IsEmptyProcedures.isAtLeastOneFieldNotEmpty(ware, fieldsToVerifyM4g16Sum) 
				&& validateRequiredField(ware, "Графа 16", "ДТС-2.Т-М4-16.1", "m4g16")) {
			
			Double m4g16 = Util.get(ware, "m4g16");
			BigDecimal sum = SumProcedures.getSumOfDoubleFields(ware, fieldsToVerifyM4g16Sum);
			
			// The Double is unboxed and compared exactly with the sum, so 100.0 + 50.5 = 150.5
			// passes, while any difference, however small, is registered.
			if (m4g16 != sum.doubleValue()) {
				
				StringBuilder msg = new StringBuilder();
				
				msg.append("Графа 16. Значение в поле \"Итого Б в национальной валюте (по графам с 12 по 15)\" (=")
				.append(Format.cc(m4g16)).append(") отличается от вычисленного значения суммы значений граф с 12 по 15 (=")
				.append(Format.cc(sum.doubleValue())).append(").");
				
				registerError(msg.toString(), "m4g16", "ДТС-2.Т-М4-16.2", sum.doubleValue());
				
			}
			
		}
		
		// Графа 17
		validateRequiredFields(ware, "Графа 17", "ДТС-2.Т-М4-17.1", "m4g17", "m4g17unit.code", "m4g17unit.short");
		// Runs even when the required check above failed, because that check's result is not used
		// as a guard.
		validateMeasureUnitFields(ctx, t, declDate, ware, "Графа 17", "ДТС-2.Т-М4-17.2", "m4g17unit");
		
		// Графа 18а
		if (validateRequiredField("Поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (11 - 16) x 17 в НАЦИОНАЛЬНОЙ ВАЛЮТЕ\" должно быть заполнено.", 
					ware, "Графа 18а", "ДТС-2.Т-М4-18а.1", "m4customsRubCost")) {
			
			Double m4customsRubCost = Util.get(ware, "m4customsRubCost");
			
			// Example: column 11 = 1000, column 16 = 200 and column 17 = 1.5 give (1000 − 200) ×
			// 1.5 = 1200.00 after half-up rounding to two places.
			BigDecimal sum = Util.getBigDecimal(ware, "m4g11")
					.subtract(Util.getBigDecimal(ware, "m4g16"))
					.multiply(Util.getBigDecimal(ware, "m4g17"))
					.setScale(2, BigDecimal.ROUND_HALF_UP);
					
			
			if (m4customsRubCost != sum.doubleValue()) {
				
				StringBuilder msg = new StringBuilder();
				
				msg.append("Графа 18а. Значение в поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (11 - 16) x 17 в НАЦИОНАЛЬНОЙ ВАЛЮТЕ\" (=")
				.append(Format.cc(m4customsRubCost))
				.append(") отличается от вычисленного значения (гр.11 - гр.16) * гр.17 (= ")
				.append(Format.cc(sum.doubleValue())).append(").");
				
				registerError(msg.toString(), "m4customsRubCost", "ДТС-2.Т-М4-18а.2", sum.doubleValue());
				
			}
			
		}
		
		// Графа 18б
		if (validateRequiredField("Поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (11 - 16) x 17 в НАЦИОНАЛЬНОЙ ВАЛЮТЕ\" должно быть заполнено.", 
				ware, "Графа 18б", "ДТС-2.Т-М4-18б.1", "m4customsContractCost")
				&& ! IsEmptyProcedures.isEmptyOrNull(ware, "m4customsRubCost")
				&& ! IsEmptyProcedures.isEmptyOrNull(decl, "currencyExchangeUSD.currency")
				) {
			
			// Reached only when column 18b is filled and both 18a and the USD rate are present; a
			// missing 18a or rate skips this check without an error.
			Double m4customsContractCost = Util.get(ware, "m4customsContractCost");
			
			BigDecimal currencyExchangeUSD = Util.getBigDecimal(decl, "currencyExchangeUSD.currency");
			
			// Example: 18a = 1200 at a rate of 75 gives 16.00; 1000 at 3 gives 333.33 with half-up
			// rounding.
			BigDecimal sum = Util.getBigDecimal(ware, "m4customsRubCost")
					.divide(currencyExchangeUSD, 2, BigDecimal.ROUND_HALF_UP);
			
			if (m4customsContractCost != sum.doubleValue()) {
				
				StringBuilder msg = new StringBuilder();
				
				msg.append("Графа 18б. Значение в поле \"ЗАЯВЛЕННАЯ ТАМОЖЕННАЯ СТОИМОСТЬ (11 - 16) x 17 в ДОЛЛАРАХ США\" (= ")
				.append(Format.cc(m4customsContractCost))
				.append(") отличается от значения в графе 18а, пересчитанного в доллары США по курсу 1:")
				.append(Format.c(currencyExchangeUSD.doubleValue()))
				.append(" (= ")
				.append(Format.cc(sum.doubleValue())).append(").");
				
				registerError(msg.toString(), "m4customsContractCost", "ДТС-2.Т-М4-18б.2", sum.doubleValue());
				
			}
			
		}
		
		return errors();
		
	}
}
