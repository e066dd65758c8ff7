/*
 * Checks the exchange rates entered in a customs declaration against a currency rate reference
 * reached through ClassifierProcedures. Each finding goes through registerInfo or registerWarning,
 * and validate returns whatever errors() holds at the end. Empty rate fields produce info
 * messages. Rates that are missing from the reference, or that differ from it, produce warnings.
 * Which date is used for the lookup depends on applyRateDate: when it is empty, the declaration
 * date is used and the cost-currency and per-ware rates are also checked; when it is set, only the
 * EUR and USD rates are compared, at that date.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль курсов валют
 */
public class DTExchangeRatesControl extends AbstractControl {
    /**
     * Reads every field through Util.get by dotted path, so the declaration's Instance tree must
     * hold a Date under "declarationDate" and Double values under the rate paths. A value of
     * another type would throw ClassCastException from the casts below rather than produce a
     * message. The queryParameters and root arguments are only passed through to the reference
     * lookups.
     */
    @Override
    public List<ControlError> validate(Map<String, Object> queryParameters, Type root, Instance declaration) {

        // Can be null; every lookup that uses it in the first part is guarded by a null check, so
        // an undated declaration skips those comparisons without any message.
        Date declarationDate = (Date) Util.get(declaration, "declarationDate");

        // Checking isAvailable on the declaration type first means the empty-field info is raised
        // only for declaration types that define the field. It is an info message, so it does not
        // stop the later checks, which test emptiness again before comparing.
        if (Util.isAvailable(declaration.getType(),"currencyExchangeUSD.currency") &&
                IsEmptyProcedures.isEmptyOrNull(declaration, "currencyExchangeUSD.currency")) {
            registerInfo("Обратите внимание: поле \"Курс доллара США\" не заполнено.",
                    "currencyExchangeUSD.currency", "ДТ.КВ.1");
        }
        if (Util.isAvailable(declaration.getType(),"currencyExchangeEUR.currency") &&
                IsEmptyProcedures.isEmptyOrNull(declaration, "currencyExchangeEUR.currency")) {
            registerInfo("Обратите внимание: поле \"Курс ЕВРО\" не заполнено.",
                    "currencyExchangeEUR.currency", "ДТ.КВ.2");
        }
        if (Util.isAvailable(declaration.getType(),"currencyExchangeEUROnDeclDate.currency") &&
                IsEmptyProcedures.isEmptyOrNull(declaration, "currencyExchangeEUROnDeclDate.currency")) {
            registerInfo("Обратите внимание: поле \"Курс ЕВРО на дату подачи\" не заполнено.",
                    "currencyExchangeEUROnDeclDate.currency", "ДТ.КВ.3");
        }
        // This on-submission-date check runs whether or not applyRateDate is set, and it always
        // uses declarationDate. So with applyRateDate present, the EUR reference rate can be
        // looked up twice, on two dates, for two different fields.
        if (declarationDate != null && !IsEmptyProcedures.isEmptyOrNull(declaration, "currencyExchangeEUROnDeclDate.currency")) {
            // A null result means the reference has no rate for that code on that date. That case
            // is reported as ДТ.КВ.4 and the comparison is skipped.
            BigDecimal euroDecl = ClassifierProcedures.getCurrencyExchangeRateOnDate(
                    queryParameters, root, declarationDate, "978");
            if (euroDecl == null) {
                registerWarning("Не заполнен курс евро в справочнике курсов валют на дату подачи ДТ.",
                        "currencyExchangeEUROnDeclDate.currency", "ДТ.КВ.4");
            } else {
                // compareTo ignores scale, so a reference value of 90.50 and an entered 90.5
                // compare equal. BigDecimal.valueOf goes through Double.toString and yields 90.5,
                // and compareTo returns 0 where equals would not. An entered 90.51 gives a
                // non-zero result and a ДТ.КВ.5 warning.
                if ((euroDecl.compareTo(BigDecimal.valueOf((Double) Util.get(declaration,
                        "currencyExchangeEUROnDeclDate.currency")))) != 0) {
                    registerWarning("Курс евро не соответствует курсу этой валюты в справочнике курсов валют на дату подачи ДТ.",
                            "currencyExchangeEUROnDeclDate.currency", "ДТ.КВ.5");
                }
            }
        }

        // Chooses which date the rates are judged by. When applyRateDate is empty, everything up
        // to the else uses declarationDate. When it is set, only the EUR and USD rates are
        // compared at applyRateDate, and the cost and ware checks do not run at all.
        if(Util.isEmptyOrNull(declaration, "applyRateDate")) {
            // Same lookup and comparison as the on-submission check, but against the
            // currencyExchangeEUR field. It reuses the codes ДТ.КВ.4 and ДТ.КВ.5, with a message
            // that names the registration date; the field path in the warning tells the two apart.
            if (declarationDate != null && !IsEmptyProcedures.isEmptyOrNull(declaration, "currencyExchangeEUR.currency")) {
                BigDecimal euroDecl = ClassifierProcedures.getCurrencyExchangeRateOnDate(
                        queryParameters, root, declarationDate, "978");
                if (euroDecl == null) {
                    registerWarning("Не заполнен курс евро в справочнике курсов валют на дату регистрации ДТ.",
                            "currencyExchangeEUR.currency", "ДТ.КВ.4");
                } else {
                    if ((euroDecl.compareTo(BigDecimal.valueOf((Double) Util.get(declaration,
                            "currencyExchangeEUR.currency")))) != 0) {
                        registerWarning("Курс евро не соответствует курсу этой валюты в справочнике курсов валют на дату регистрации ДТ.",
                                "currencyExchangeEUR.currency", "ДТ.КВ.5");
                    }
                }
            }

            // USD counterpart of the EUR check, using reference code "840". A missing reference
            // rate is ДТ.КВ.6 and a mismatch is ДТ.КВ.7.
            if (declarationDate != null && !IsEmptyProcedures.isEmptyOrNull(declaration, "currencyExchangeUSD.currency")) {
                BigDecimal usdDecl = ClassifierProcedures.getCurrencyExchangeRateOnDate(
                        queryParameters, root, declarationDate, "840");
                if (usdDecl == null) {
                    registerWarning("Не заполнен курс доллара в справочнике курсов валют на дату регистрации ДТ.",
                            "currencyExchangeUSD.currency", "ДТ.КВ.6");
                } else {
                    if ((usdDecl.compareTo(BigDecimal.valueOf((Double) Util.get(declaration,
                            "currencyExchangeUSD.currency")))) != 0) {
                        registerWarning("Курс доллара не соответствует курсу этой валюты в справочнике курсов валют на дату регистрации ДТ.",
                                "currencyExchangeUSD.currency", "ДТ.КВ.7");
                    }
                }
            }

            // Each cost block runs only when both the currency code and its rate are filled, so a
            // rate without a currency, or the reverse, is silently skipped. The six blocks differ
            // only in field paths, message text and code (ДТ.КВ.8 to ДТ.КВ.13).
            if (!IsEmptyProcedures.isEmptyOrNull(declaration, "transportationCostCurrency.code") &&
                    !IsEmptyProcedures.isEmptyOrNull(declaration, "transportationCostCurrencyRate.currency")) {
                String transportationCostCurrency = (String) Util.get(declaration, "transportationCostCurrency.code");
                Double transportationCurrencyExchange = (Double) Util.get(declaration, "transportationCostCurrencyRate.currency");
                // Unlike the EUR/USD lookup, this returns the whole reference entry, whose
                // "currency" holds the rate and "name" the display name. It is looked up by the
                // currency code taken from the declaration, on declarationDate. This call is not
                // guarded by the declarationDate null check.
                Instance exchange = ClassifierProcedures.getCurrencyExchangeByCode(queryParameters, root, declarationDate, transportationCostCurrency);
                // A null entry means the currency is not found for that date, and no warning is
                // raised, unlike the missing-rate warnings for EUR and USD. The comparison is
                // exact double inequality, so 90.1 against 90.1000001 warns, while 90.10 and 90.1
                // parse to the same double and do not. The reference "currency" must be a non-null
                // Double for the unboxing to succeed.
                if (exchange != null && ((Double) Util.get(exchange, "currency")).doubleValue() != transportationCurrencyExchange.doubleValue()) {
                    // The warning text quotes both the entered and the reference rate, each
                    // formatted by Format.c, together with the declaration date. This lets the
                    // user see the difference without opening the reference.
                    registerWarning("Расходы (Транспортные расходы для графы 45). " +
                                    "Для валюты \"" + Format.c(Util.get(exchange, "name")) + "\" " +
                                    "курс валюты " + Format.c(transportationCurrencyExchange) + " не совпадает " +
                                    "с курсом " + Format.c(Util.get(exchange, "currency")) + " " +
                                    "из справочника на дату подачи декларации " + Format.c(declarationDate) + ".",
                            "transportationCostCurrencyRate.currency", "ДТ.КВ.8");
                }
            }

            // Loading and unloading costs for box 45. The pattern is the same as for transport,
            // reported as ДТ.КВ.9.
            if (!IsEmptyProcedures.isEmptyOrNull(declaration, "load45CostCurrency.code") &&
                    !IsEmptyProcedures.isEmptyOrNull(declaration, "load45CostCurrencyRate.currency")) {
                String load45CostCurrency = (String) Util.get(declaration, "load45CostCurrency.code");
                Double load45CurrencyExchange = (Double) Util.get(declaration, "load45CostCurrencyRate.currency");
                Instance exchange45 = ClassifierProcedures.getCurrencyExchangeByCode(queryParameters, root, declarationDate, load45CostCurrency);
                if (exchange45 != null && ((Double) Util.get(exchange45, "currency")).doubleValue() != load45CurrencyExchange.doubleValue()) {
                    registerWarning("Расходы (Расходы на погрузку и разгрузку для графы 45). " +
                                    "Для валюты \"" + Format.c(Util.get(exchange45, "name")) + "\" " +
                                    "курс валюты " + Format.c(load45CurrencyExchange) + " не совпадает " +
                                    "с курсом " + Format.c(Util.get(exchange45, "currency")) + " " +
                                    "из справочника на дату подачи декларации " + Format.c(declarationDate) + ".",
                            "load45CostCurrencyRate.currency", "ДТ.КВ.9");
                }
            }

            // Insurance costs for box 45, reported as ДТ.КВ.10.
            if (!IsEmptyProcedures.isEmptyOrNull(declaration, "insuranceCostCurrency.code") &&
                    !IsEmptyProcedures.isEmptyOrNull(declaration, "insuranceCostCurrencyRate.currency")) {
                String insurance45Currency = (String) Util.get(declaration, "insuranceCostCurrency.code");
                Double insurance45CurrencyExchange = (Double) Util.get(declaration, "insuranceCostCurrencyRate.currency");
                Instance ins45 = ClassifierProcedures.getCurrencyExchangeByCode(queryParameters, root, declarationDate, insurance45Currency);
                if (ins45 != null && ((Double) Util.get(ins45, "currency")).doubleValue() != insurance45CurrencyExchange.doubleValue()) {
                    registerWarning("Расходы (Страховые расходы для графы 45). " +
                                    "Для валюты \"" + Format.c(Util.get(ins45, "name")) + "\" " +
                                    "курс валюты " + Format.c(insurance45CurrencyExchange) + " не совпадает " +
                                    "с курсом " + Format.c(Util.get(ins45, "currency")) + " " +
                                    "из справочника на дату подачи декларации " + Format.c(declarationDate) + ".",
                            "insuranceCostCurrencyRate.currency", "ДТ.КВ.10");
                }
            }

            // Box 46 repeats the three box 45 checks; transport costs here are reported as
            // ДТ.КВ.11.
            if (!IsEmptyProcedures.isEmptyOrNull(declaration, "transportation46CostCurrency.code") &&
                    !IsEmptyProcedures.isEmptyOrNull(declaration, "transportation46CostCurrencyRate.currency")) {
                String transportation46Currency = (String) Util.get(declaration, "transportation46CostCurrency.code");
                Double transportation46CurrencyExchange = (Double) Util.get(declaration, "transportation46CostCurrencyRate.currency");
                Instance exchange46 = ClassifierProcedures.getCurrencyExchangeByCode(queryParameters, root, declarationDate, transportation46Currency);
                if (exchange46 != null && ((Double) Util.get(exchange46, "currency")).doubleValue() != transportation46CurrencyExchange.doubleValue()) {
                    registerWarning("Расходы (Транспортные расходы для графы 46). " +
                                    "Для валюты \"" + Format.c(Util.get(exchange46, "name")) + "\" " +
                                    "курс валюты " + Format.c(transportation46CurrencyExchange) + " не совпадает " +
                                    "с курсом " + Format.c(Util.get(exchange46, "currency")) + " " +
                                    "из справочника на дату подачи декларации " + Format.c(declarationDate) + ".",
                            "transportation46CostCurrencyRate.currency", "ДТ.КВ.11");
                }
            }

            // Loading and unloading costs for box 46, ДТ.КВ.12. The local name ins46 is scoped to
            // this block, so the next block can declare its own.
            if (!IsEmptyProcedures.isEmptyOrNull(declaration, "load46CostCurrency.code") &&
                    !IsEmptyProcedures.isEmptyOrNull(declaration, "load46CostCurrencyRate.currency")) {
                String load46Currency = (String) Util.get(declaration, "load46CostCurrency.code");
                Double load46CurrencyExchange = (Double) Util.get(declaration, "load46CostCurrencyRate.currency");
                Instance ins46 = ClassifierProcedures.getCurrencyExchangeByCode(queryParameters, root, declarationDate, load46Currency);
                if (ins46 != null && ((Double) Util.get(ins46, "currency")).doubleValue() != load46CurrencyExchange.doubleValue()) {
                    registerWarning("Расходы (Расходы на погрузку и разгрузку для графы 46). " +
                                    "Для валюты \"" + Format.c(Util.get(ins46, "name")) + "\" " +
                                    "курс валюты " + Format.c(load46CurrencyExchange) + " не совпадает " +
                                    "с курсом " + Format.c(Util.get(ins46, "currency")) + " " +
                                    "из справочника на дату подачи декларации " + Format.c(declarationDate) + ".",
                            "load46CostCurrencyRate.currency", "ДТ.КВ.12");
                }
            }

            // Insurance costs for box 46, ДТ.КВ.13, the last of the declaration-level cost checks.
            if (!IsEmptyProcedures.isEmptyOrNull(declaration, "insurance46CostCurrency.code") &&
                    !IsEmptyProcedures.isEmptyOrNull(declaration, "insurance46CostCurrencyRate.currency")) {
                String insurance46Currency = (String) Util.get(declaration, "insurance46CostCurrency.code");
                Double insurance46CurrencyExchange = (Double) Util.get(declaration, "insurance46CostCurrencyRate.currency");
                Instance ins46 = ClassifierProcedures.getCurrencyExchangeByCode(queryParameters, root, declarationDate, insurance46Currency);
                if (ins46 != null && ((Double) Util.get(ins46, "currency")).doubleValue() != insurance46CurrencyExchange.doubleValue()) {
                    registerWarning("Расходы (Страховые расходы для графы 46). " +
                                    "Для валюты \"" + Format.c(Util.get(ins46, "name")) + "\" " +
                                    "курс валюты " + Format.c(insurance46CurrencyExchange) + " не совпадает " +
                                    "с курсом " + Format.c(Util.get(ins46, "currency")) + " " +
                                    "из справочника на дату подачи декларации " + Format.c(declarationDate) + ".",
                            "insurance46CostCurrencyRate.currency", "ДТ.КВ.13");
                }
            }

            // A null collection skips the ware checks. Each ware is checked on its own, so several
            // wares can each raise a ДТ.КВ.14 warning on the same field path, told apart only by
            // the ware number in the message.
            Collection<Instance> wares = Util.getCollection(declaration, "wares");
            if (wares != null) {
                // Declared outside the loop but assigned before each use, either the parsed index
                // or null. A value from one ware never reaches another ware's message.
                Integer wareIndex = 0;
                for (Instance ware : wares) {
                    if (!IsEmptyProcedures.isEmptyOrNull(ware, "corCurrency.code") &&
                            !IsEmptyProcedures.isEmptyOrNull(ware, "corCurrencyExchange.currency")) {
                        try {
                            // If a ware's index does not parse, wareIndex is null and the message
                            // shows the raw index. It is read only for wares that pass the currency
                            // filter.
                            wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
                        } catch (Exception ignored) {
                            wareIndex = null;
                        }
                        String corCurrencyCode = (String) Util.get(ware, "corCurrency.code");
                        Double corCurrencyExchange = (Double) Util.get(ware, "corCurrencyExchange.currency");
                        // Same by-code lookup as the cost checks, on declarationDate. A ware whose
                        // correction currency is not found is skipped without a warning.
                        Instance exchange = ClassifierProcedures.getCurrencyExchangeByCode(queryParameters, root,
                                declarationDate, corCurrencyCode);
                        if (exchange != null && ((Double) Util.get(exchange, "currency")).doubleValue() != corCurrencyExchange.doubleValue()) {
                            // Prefers the parsed integer, so an index stored as text such as "007"
                            // shows as 7. An unparsable index is printed as Format.c renders the
                            // raw value.
                            registerWarning("Форма корректировки таможенной стоимости. " +
                                            "Для валюты \"" + Format.c(Util.get(exchange, "name")) + "\" " +
                                            "товара №" + (wareIndex != null ? wareIndex : Format.c(Util.get(ware, "wareIndex"))) + " " +
                                            "курс валюты " + Format.c(corCurrencyExchange) + " не совпадает " +
                                            "с курсом " + Format.c(Util.get(exchange, "currency")) + " " +
                                            "из справочника на дату подачи декларации " + Format.c(declarationDate) + ".",
                                    "corCurrencyExchange.currency", "ДТ.КВ.14");
                        }
                    }
                }
            }
        } else {
            // This branch is reached only when applyRateDate is non-empty, so no null guard on the
            // date follows here, unlike the declarationDate checks.
            Date applyRateDate = (Date) Util.get(declaration,"applyRateDate");
            // Same EUR lookup and comparison as in the first branch, but on applyRateDate. Its
            // messages name the rate-application date and keep the codes ДТ.КВ.4 and ДТ.КВ.5.
            if(!IsEmptyProcedures.isEmptyOrNull(declaration, "currencyExchangeEUR.currency")) {
                BigDecimal euroDecl = ClassifierProcedures.getCurrencyExchangeRateOnDate(
                        queryParameters, root, applyRateDate, "978");
                if (euroDecl == null) {
                    registerWarning("Не заполнен курс евро в справочнике курсов валют на дату применения ставки.",
                            "currencyExchangeEUR.currency", "ДТ.КВ.4");
                } else {
                    if ((euroDecl.compareTo(BigDecimal.valueOf((Double) Util.get(declaration,
                            "currencyExchangeEUR.currency")))) != 0) {
                        registerWarning("Курс евро не соответствует курсу этой валюты в справочнике курсов валют на дату применения ставки.",
                                "currencyExchangeEUR.currency", "ДТ.КВ.5");
                    }
                }
            }
            // USD counterpart at applyRateDate, with codes ДТ.КВ.6 and ДТ.КВ.7. No cost or ware
            // rates are compared in this branch.
            if(!IsEmptyProcedures.isEmptyOrNull(declaration, "currencyExchangeUSD.currency")) {
                BigDecimal usdDecl = ClassifierProcedures.getCurrencyExchangeRateOnDate(
                        queryParameters, root, applyRateDate, "840");
                if (usdDecl == null) {
                    registerWarning("Не заполнен курс доллара в справочнике курсов валют на дату применения ставки.",
                            "currencyExchangeUSD.currency", "ДТ.КВ.6");
                } else {
                    if ((usdDecl.compareTo(BigDecimal.valueOf((Double) Util.get(declaration,
                            "currencyExchangeUSD.currency")))) != 0) {
                        registerWarning("Курс доллара не соответствует курсу этой валюты в справочнике курсов валют на дату применения ставки.",
                                "currencyExchangeUSD.currency", "ДТ.КВ.7");
                    }
                }
            }
        }

        // Returns what the register calls collected during this run, which includes both info and
        // warning entries. An empty result means every applicable check passed or was skipped.
        return errors();
    }
}
