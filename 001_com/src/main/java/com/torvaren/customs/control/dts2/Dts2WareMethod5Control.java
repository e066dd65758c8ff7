/*
 * Checks the method-5 valuation columns of one goods item in a DTS-2 declaration and returns the
 * collected errors. Columns 11 through 16 are only required to be filled, with 14 and 15 also
 * needing their place fields. Column 17a must then equal the sum of the column 11–16 amounts,
 * lettered sub-fields included. Column 17b must equal 17a converted at the declaration's USD rate
 * to two decimal places.
 */
package com.torvaren.customs.control.dts2;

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

/**
 * 5 метод о товаре ДТС2
 */
public class Dts2WareMethod5Control extends AbstractControl {
	@Override
	public List<ControlError> validate(Map<String, Object> ctx, Type t, Instance ware) {
		
		// Used only to read the USD exchange rate for column 17b.
		Instance decl = Util.get(ware, "declaration");
		
		// Графа 11
		validateRequiredFields(ware, "Графа 11", "ДТС-2.Т-М5-11.1", "m5g11");
		
		// Графа 12
		validateRequiredFields(ware, "Графа 12", "ДТС-2.Т-М5-12.1", "m5g12");
		
		// Графа 13
		validateRequiredFields(ware, "Графа 13", "ДТС-2.Т-М5-13.1", "m5g13");
		
		// Графа 14
		validateRequiredFields(ware, "Графа 14", "ДТС-2.Т-М5-14.1", "m5g14", "m5g14place");
		
		// Графа 15
		validateRequiredFields(ware, "Графа 15", "ДТС-2.Т-М5-15.1", "m5g15", "m5g15place");
		
		// Графа 16
		validateRequiredFields(ware, "Графа 16", "ДТС-2.Т-М5-16.1", "m5g16");
		
		// Графа 17а
		if (validateRequiredField("Поле \"ТАМОЖЕННАЯ СТОИМОСТЬ ОЦЕНИВАЕМЫХ ТОВАРОВ (итого по графам с 11 по 16) в НАЦИОНАЛЬНОЙ ВАЛЮТЕ\" должно быть заполнено.", 
				ware, "Графа 17а", "ДТС-2.Т-М5-17а.1", "m5customsRubCost")) {
			
			Double m5customsRubCost = Util.get(ware, "m5customsRubCost");
			
			// The total includes the lettered sub-fields of columns 11 and 12, which are not
			// checked as required above.
			String[] fieldsToVerifyM5g17Sum = {
					"m5g11",
					"m5g11a",
					"m5g11b",
					"m5g12",
					"m5g12a",
					"m5g12b",
					"m5g12v",
					"m5g12g",
					"m5g13",
					"m5g14",
					"m5g15",
					"m5g16"
			};
			
			BigDecimal sum = SumProcedures.getSumOfDoubleFields(ware, fieldsToVerifyM5g17Sum);
			
			// The comparison is exact after unboxing, so 17a = 1500.00 against a computed 1500.01
			// is an error, registered with the computed value attached.
			if (m5customsRubCost != sum.doubleValue()) {
				
				StringBuilder msg = new StringBuilder();
				
				msg.append("Графа 17а. Значение в поле \"ТАМОЖЕННАЯ СТОИМОСТЬ ОЦЕНИВАЕМЫХ ТОВАРОВ (итого по графам с 11 по 16) в НАЦИОНАЛЬНОЙ ВАЛЮТЕ\" (=")
				.append(Format.cc(m5customsRubCost))
				.append(") отличается от вычисленного значения суммы значений граф с 11 по 16 (= ")
				.append(Format.cc(sum.doubleValue())).append(").");
				
				registerError(msg.toString(), "m5customsRubCost", "ДТС-2.Т-М5-17а.2", sum.doubleValue());
				
			}
			
		}
		
		// Графа 17б
		if (validateRequiredField("Поле \"ТАМОЖЕННАЯ СТОИМОСТЬ ОЦЕНИВАЕМЫХ ТОВАРОВ (итого по графам с 11 по 16) в НАЦИОНАЛЬНОЙ ВАЛЮТЕ\" должно быть заполнено.", 
				ware, "Графа 17б", "ДТС-2.Т-М5-17б.1", "m5customsContractCost")
				&& ! IsEmptyProcedures.isEmptyOrNull(ware, "m5customsRubCost")
				&& ! IsEmptyProcedures.isEmptyOrNull(decl, "currencyExchangeUSD.currency")
				) {
			
			// Reached only when 17b is filled and both 17a and the USD rate are present; if 17b is
			// empty, only its required error is registered.
			Double m5customsContractCost = Util.get(ware, "m5customsContractCost");
			
			BigDecimal currencyExchangeUSD = Util.getBigDecimal(decl, "currencyExchangeUSD.currency");
			
			// Example: 17a = 7500 at a rate of 75 gives 100.00; 1000 at 3 gives 333.33 after
			// half-up rounding to two places.
			BigDecimal sum = Util.getBigDecimal(ware, "m5customsRubCost")
					.divide(currencyExchangeUSD, 2, BigDecimal.ROUND_HALF_UP);
			
			if (m5customsContractCost != sum.doubleValue()) {
				
				StringBuilder msg = new StringBuilder();
				
				msg.append("Графа 17б. Значение в поле \"ТАМОЖЕННАЯ СТОИМОСТЬ ОЦЕНИВАЕМЫХ ТОВАРОВ (итого по графам с 11 по 16) в ДОЛЛАРАХ США\" (= ")
				.append(Format.cc(m5customsContractCost))
				.append(") отличается от значения в графе 17а, пересчитанного в доллары США по курсу 1:")
				.append(Format.c(currencyExchangeUSD.doubleValue()))
				.append(" (= ")
				.append(Format.cc(sum.doubleValue())).append(").");
				
				registerError(msg.toString(), "m5customsContractCost", "ДТС-2.Т-М5-17б.2", sum.doubleValue());
				
			}
			
		}
		
		return errors();
		
	}
}
