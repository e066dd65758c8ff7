/*
 * Checks each position of a ДТС-1 ware: required fields, the currency against its classifier, the
 * declared unit count against the count the rate is quoted for, and the declared exchange rate
 * against the rate classifier on the declaration date. Positions are numbered from 1 in iteration
 * order inside the "positions" section, so each warning is tagged with its row. Every finding is
 * accumulated in the base class and returned by errors().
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

/**
 * Класс контроля позиций документа ДТС-1.
 *
 */
public class Dcc1PositionControl extends AbstractControl {
    /**
     * When the ware has no positions collection, no section is opened, no position check runs, and
     * errors() is returned as it stands.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> map, Type type, Instance ware) {
        Instance decl = Util.get(ware, "declaration");
        // The declaration date drives every date-dependent step below: the classifier check, the
        // lookup of the quoted unit count and the rate lookup.
        Date declDate = Util.get(decl, "declarationDate");

        Collection<Instance> positions = Util.getCollection(ware, "positions");

        if (positions != null) {
            beginSection("positions", " Графа * - Строка № ");
            int positionIndex = 1;
            for (Instance position : positions) {
                // The row number is set before any check so that every warning for this position
                // names its row; it counts from 1 in collection order, not from positionNumber.
                setIndexForSection("positions", positionIndex++);

                // ДТС-1.*.1 - validateReqColl
                validateRequiredFields(position,
                        "",
                        "ДТС-1.*.1",
                        "positionNumber",
                        "currencySum",
                        "currency.alpha3",
                        "currencyExchange.currency",
                        "currencyRatio"
                );

                // ДТС-1.*.2 - validateClassiffierCode
                validateCurrencyFields(map, type, declDate, position,
                        "",
                        "ДТС-1.*.2",
                        "currency"
                );

                // ДТС-1.*.3 - ДТС-1.*.5 - validateCurrecyExchengeValue
                if (!IsEmptyProcedures.isEmptyOrNull(position, "currency.alpha3")) {
                    // Checks 3 to 5 run only when the alpha-3 code is filled; the unit-count
                    // lookup uses this code, while the rate lookup below uses currency.code.
                    String currencyCode = Util.get(position, "currency.alpha3");

                    // ДТС-1.*.3 - checkCurrecyQuentity
                    if (!IsEmptyProcedures.isEmptyOrNull(position, "currencyRatio")) {
                        Integer currencyQuantity = Util.get(position, "currencyRatio");
                        int exchangeQuantity = CurrencyUtil.getCurrencyExchangeQuantityByAlphaCode(currencyCode, declDate);
                        // currencyQuantity is unboxed here, and the emptiness check above keeps it
                        // from being null. Example: a declared 1 for a currency quoted per 100
                        // units raises a warning that passes 100.
                        if (exchangeQuantity != currencyQuantity) {
                            registerWarning(
                                    "Для валюты с кодом " + currencyCode + " \"Количество единиц валюты\" равно " +
                                            Format.c(currencyQuantity) + ". НБ РБ указывает курс для данной валюты в количестве " +
                                            Format.c(exchangeQuantity) + " ед.",
                                    "currencyRatio",
                                    "ДТС-1.*.3",
                                    exchangeQuantity
                            );
                        }
                    }

                    // ДТС-1.*.4 - ДТС-1.*.5 checkCurrecyCurrencySum
                    if (!IsEmptyProcedures.isEmptyOrNull(position, "currencyExchange.currency")) {
                        String code = Util.get(position, "currency.code");
                        Double currency = Util.get(position, "currencyExchange.currency");

                        // Looks up the rate entry by the currency code on the declaration date; a
                        // null result means the classifier holds no rate then, which produces the
                        // ДТС-1.*.5 warning instead.
                        Instance ex = ClassifierProcedures.getCurrencyExchangeByCode(map, type, declDate, code);
                        if (ex != null) {
                            Double rate = Util.get(ex, "currency");
                            // Exact double comparison with no rounding tolerance: a declared 2.35
                            // against a classifier 2.35 passes, but 2.349 against 2.35 warns.
                            if (currency != rate.doubleValue()) {
                                registerWarning("Для валюты \"" + Format.c(Util.get(ex, "name")) + "\" курс валюты " +
                                                Format.c(currency) + " не совпадает с курсом " + Format.c(Util.get(ex, "currency")) +
                                                " из справочника на дату регистрации ДТ " + Format.c(declDate) + ".",
                                        "currencyExchange.currency",
                                        "ДТС-1.*.4",
                                        rate
                                );
                            }
                        } else {
                            registerWarning("Не заполнен курс валюты \"" + Format.c(Util.get(position, "currency.alpha3")) +
                                            "\" в справочнике курсов валют на дату регистрации ДТ.",
                                    "currencyExchange.currency",
                                    "ДТС-1.*.5"
                            );
                        }
                    }
                }
            }
            // Reached only when positions is non-null, so it always pairs with the beginSection
            // call above.
            endSection("positions");
        }

        return errors();
    }
}
