/*
 * Checks the box 47 payment lines of one goods item in a correction declaration and reports
 * warnings and errors through the inherited registration methods. validate first resolves the date
 * used for classifier lookups. It then warns when payments are expected but absent. Finally it
 * either walks each visible payment inside a "payments" section, applying rules 47.2 to 47.7, or
 * warns that the preference shown means no payments are calculated. The messages registered along
 * the way are returned by errors().
 */
package com.torvaren.customs.control.kdt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.DateUtil;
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

public class KDTPaymentsControl extends AbstractControl {
    private static final Logger LOG = Logger.getLogger(KDTPaymentsControl.class);

	@Override
	public List<ControlError> validate(Map<String, Object> map, Type type, Instance ware) {
		Instance decl = (Instance) Util.get(ware, "declaration");
		Date declarationDate = (Date) Util.get(decl, "declarationDate");
		// The rate date falls back from applyRateDate to DTdeclarationDate to declarationDate, and
		// stays null only when all three are missing.
		Date applyRateDate = (Date) Util.get(decl, "applyRateDate");
		if (applyRateDate == null) {
			applyRateDate = (Date) Util.get(decl, "DTdeclarationDate");
		}
		if (applyRateDate == null) {
			applyRateDate = declarationDate;
		}

		// Графа 47. Не рассчитаны платежи.
		if ((!IsEmptyProcedures.isEmptyOrNull(ware, "cargoWareIndex") && ((Short) Util.get(ware, "cargoWareIndex")).shortValue() == 1 && !"--".equals(Util.get(ware, "privilege1.code")))
				|| !("--".equals(Util.get(ware, "privilege2.code")) && "-".equals(Util.get(ware, "privilege3.code")) && "--".equals(Util.get(ware, "privilege4.code")))) {
			// Reached when the item has cargoWareIndex 1 with privilege1 other than "--", or when
			// privilege2 to privilege4 are not all at their plain markers "--", "-", "--"; for
			// example, privilege3 "1" alone triggers this check.
			if (Util.getCollectionSize(ware, "payments") == 0) {
				registerWarning("Графа 47. Не рассчитаны платежи. (Информация по товарам заполняется только в случае, если изменяются и (или) дополняются сведения о товарах." + " Графа 47 в этом случае должна быть заполнена. Если данные в товарах не изменяются, товары не должны присутствовать в КДТ.)",
						"payments", "КДТ.47.1");
			}
		}

		Collection<Instance> payments = Util.getCollection(ware, "payments");
		if (payments != null) {
			Date dateDT = (Date) Util.get(decl, "DTdeclarationDate");
			// The else warning is given only when there is at least one payment, a DT date on or
			// after the fixed cutoff, and all four privilege codes at their plain markers; an
			// empty list enters the section, but the loop then does nothing.
			if (payments.size() <= 0 || dateDT == null || Util.getDate("08.01.2019").after(dateDT)
					|| !"--".equals(Util.get(ware, "privilege1.code")) || !"--".equals(Util.get(ware, "privilege2.code")) || !"-".equals(Util.get(ware, "privilege3.code"))
					|| !"--".equals(Util.get(ware, "privilege4.code"))) {

				beginSection("payments", " Графа 47 - Платеж № ");

				for (Instance payment : payments) {
					if (Boolean.TRUE.equals(Util.get(payment, "isHidden"))) {
						continue;
					}

					Short index = (Short)Util.get(payment, "sortIndex");
					// A missing sortIndex is logged and replaced by 0, because the shortValue call
					// below would otherwise throw on null.
					if (index == null) {
					    LOG.warn("Index in payments is null");
					    index = (short)0;
					}
					// Each payment's sortIndex becomes the current section index before its rules
					// run, within the beginSection and endSection pair around the loop.
					setIndexForSection("payments", index.shortValue());

					// 47.2
					validateRequiredFields(payment, "", "КДТ.47.2", "mode.code", "featureCode.code", "PaymentCurrencyCode.code");
					// 47.3
					validateClassifierCodeField(map, type, applyRateDate, payment, "", "КДТ.47.3", "mode");
					// 47.4
					validateClassifierCodeField(map, type, applyRateDate, payment, "", "КДТ.47.4", "PaymentCurrencyCode");
					// 47.5
					validateClassifierCodeField(map, type, applyRateDate, payment, "", "КДТ.47.5", "featureCode");
					// 47.6
					if (!IsEmptyProcedures.isEmptyOrNull(ware, "customCost") && !IsEmptyProcedures.isEmptyOrNull(payment, "basis") && "%".equals(Util.get(payment, "unit"))
							&& IsEmptyProcedures.isEmptyOrNull(payment, "numberDays") && IsEmptyProcedures.isEmptyOrNull(payment, "numberStages") && IsEmptyProcedures.isEmptyOrNull(payment, "numberMonths") && IsEmptyProcedures.isEmptyOrNull(payment, "lineNumber")) {
						String modeCode = (String) Util.get(payment, "mode.code");
						// Only mode codes starting with 2 or 3 and ending in 0 are compared:
						// "2010" qualifies, while "2011" and "1010" do not.
						if (modeCode != null && (modeCode.startsWith("2") || modeCode.startsWith("3")) && modeCode.endsWith("0")) {
							// Both values are built from their exact double form, so compareTo
							// flags any difference at all; a basis of 100.0 against a customs
							// value of 100.01 warns.
							BigDecimal basis = new BigDecimal(((Double) Util.get(payment, "basis")).doubleValue());
							BigDecimal customCost = new BigDecimal(((Double) Util.get(ware, "customCost")).doubleValue());
							if (basis.compareTo(customCost) != 0) {
								registerWarning("Для платежа с кодом " + modeCode + " основа начисления в графе 47 (" + Format.cc(Double.valueOf(basis.doubleValue())) + ") отличается от таможенной стоимости в графе 45 ("
										+ Format.cc(Double.valueOf(customCost.doubleValue())) + ").", "basis", "КДТ.47.6");
							}
						}
					}
					// 47.7
					if ("ИМ".equals(Util.get(decl, "customsProcedure")) && !IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionRegNum")) {
						// The registration date is taken from the correction number; when it
						// cannot be derived, rule 47.7 is skipped for this payment, and an empty
						// currency field is also left to rule 47.2.
						Date regDate = DateUtil.getDateFromRegNumber((String) Util.get(decl, "CorrectionRegNum"));
						if (regDate != null) {
							String defaultCurrencyCode = CurrencyUtil.getDefaultCurrencyCode(regDate);
							if (!IsEmptyProcedures.isEmptyOrNull(payment, "PaymentCurrencyCode.code")) {
								String currencyCode = (String) Util.get(payment, "PaymentCurrencyCode.code");
								if (!defaultCurrencyCode.equals(currencyCode)) {
									registerError("Поле \"Валюта\" должно содержать значение \"" + defaultCurrencyCode + "\".", "PaymentCurrencyCode.code", "КДТ.47.7");
								}
							}
						}
					}
				}
				endSection("payments");

			} else {
				registerWarning("Графа 47. Для указанной преференции платежи не рассчитываются.", "payments", "КДТ.47.6");
			}
		}

		return errors();
	}
}
