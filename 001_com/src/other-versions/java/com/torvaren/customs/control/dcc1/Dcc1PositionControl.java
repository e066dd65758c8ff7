/*
 * Checks the currency rows of a DCC-1 position. For each row in "positions" it requires the
 * number, sum, currency code, rate and unit quantity, and checks the currency against reference
 * data. It then warns when the entered unit quantity differs from the quantity CurrencyUtil
 * returns for the date. It also warns when the entered rate differs from the rate in the reference
 * exchange table, or when that table has no entry. The date for all lookups is the
 * "declarationDate" of the parent declaration, reached through the position's "declaration" link.
 */
package com.torvaren.customs.control.dcc1;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class Dcc1PositionControl extends AbstractControl {

    @Override
    public List<ControlError> validate(Map<String, Object> reference, Type type, Instance position) {
        Instance declaration = (Instance) Util.get(position, "declaration");
        // This date is shared by the currency check, the quantity lookup and the exchange-table
        // lookup, so all three use the same day.
        Date declarationDate = (Date) Util.get(declaration, "declarationDate");
        @SuppressWarnings("unchecked")
        Collection<Instance> positions = (Collection<Instance>) Util.getCollection(position, "positions");
        if (positions != null) {
            String sectionName = "positions";
            String sectionMessagePart = " Графа * - Строка № ";
            beginSection(sectionName, sectionMessagePart);
            // Rows are numbered by their order in the collection, starting at 1; no stored
            // sortIndex is used. The third row is therefore reported as row 3.
            int index = 1;
            for (Instance pos : positions) {
                setIndexForSection(sectionName, index++);
                String fields = "";
                validateRequiredFields(pos, fields, "ДТС-1.*.1", "positionNumber", "currencySum",
                        "currency.alpha3", "currencyExchange.currency", "currencyRatio");
                validateCurrencyFields(reference, type, declarationDate, pos, fields, "ДТС-1.*.2",
                        "currency");

                // Both comparisons below need a currency code; without one, only the
                // required-field errors above apply to the row.
                if (!IsEmptyProcedures.isEmptyOrNull(pos, "currency.alpha3")) {
                    // значение не пустое, можно проверить
                    String currencyCode = (String) Util.get(pos, "currency.alpha3");
                    if (!IsEmptyProcedures.isEmptyOrNull(pos, "currencyRatio")) {
                        Integer currencyQuantity = (Integer) Util.get(pos, "currencyRatio");
                        int exchangeQuantity = CurrencyUtil.getCurrencyExchangeQuantityByAlphaCode(currencyCode,
                                declarationDate);
                        // For example, if the row holds 1 but the lookup returns 100 for that
                        // code, warning ДТС-1.*.3 is registered with 100 passed as the expected
                        // value.
                        if (exchangeQuantity != currencyQuantity.intValue()) {
                            registerWarning(
                                    "Для валюты с кодом " + currencyCode + " \"Количество единиц валюты\" равно "
                                            + Format.c(currencyQuantity) + ". НБ РБ указывает курс для данной валюты в"
                                            + " количестве " + Format.c(Integer.valueOf(exchangeQuantity)) + " ед.",
                                    "currencyRatio", "ДТС-1.*.3", Integer.valueOf(exchangeQuantity));
                        }
                    }

                    if (!IsEmptyProcedures.isEmptyOrNull(pos, "currencyExchange.currency")) {
                        // The exchange entry is found by the currency's "code" field for the
                        // declaration date, while the check above tested "alpha3".
                        String currencyCode2 = (String) Util.get(pos, "currency.code");
                        Double curRatio = (Double) Util.get(pos, "currencyExchange.currency");
                        Instance ex = ClassifierProcedures.getCurrencyExchangeByCode(reference, type,
                                declarationDate, currencyCode2);

                        if (ex != null) {
                            Double realRatio = (Double) Util.get(ex, "currency");
                            // The rates are compared exactly as doubles, so 2.5 entered against
                            // 2.5001 in the table raises ДТС-1.*.4, with the table rate passed
                            // along as the expected value.
                            if (curRatio.doubleValue() != realRatio.doubleValue()) {
                                registerWarning("Для валюты \"" + Format.c((Object) Util.get(ex, "name"))
                                        + "\" курс валюты " + Format.c(curRatio)
                                        + " не совпадает с курсом " + Format.c((Object) Util.get(ex, "currency"))
                                        + " из справочника на дату регистрации ДТ "
                                        + Format.c(declarationDate) + ".", "currencyExchange.currency", "ДТС-1.*.4",
                                        realRatio);
                            }
                        } else {
                            // With no table entry for the date, the rate cannot be compared, so
                            // this separate warning names the row's alpha3 code instead.
                            registerWarning("Не заполнен курс валюты \""
                                    + Format.c((Object) Util.get(pos, "currency.alpha3"))
                                    + "\" в справочнике курсов валют на дату регистрации ДТ.",
                                    "currencyExchange.currency", "ДТС-1.*.5");
                        }
                    }

                }
            }
            // Reached only when the list was non-null, matching the beginSection above.
            endSection(sectionName);
        }
        // Returns the errors and warnings gathered across all rows; a null "positions" collection
        // returns only what was registered before, which here is nothing.
        return errors();
    }

}
