/*
 * Checks the exchange rates entered in a customs declaration instance against the currency
 * exchange rate classifier, recording info and warning messages through the inherited register
 * methods. It first notes empty USD, euro and euro-on-filing-date rate fields. It then compares
 * the euro-on-filing-date rate with the classifier rate for the declaration date. If an apply-rate
 * date is filled, the euro and USD rates are compared on that date. Otherwise they are compared on
 * the declaration date, and the rates for the expense lines and for each ware's customs value
 * correction are checked against the classifier entry for their currency code. Every classifier
 * lookup goes through ClassifierProcedures with the context and type passed to validate.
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
 * Checks the declaration's currency exchange rates against the exchange rate classifier.
 */
public class DTExchangeRatesControl extends AbstractControl {

    /**
     * Each check is independent and only adds messages, so one call can report several codes, even
     * on the same field; nothing returns early.
     */
    @Override
    public List<ControlError> validate(Map<String,Object> context, Type dt, Instance dtInst) {

        // Read once and reused as the lookup date for every check that falls back to the
        // declaration date; the euro and USD comparisons test it for null first, while the expense
        // and ware lookups pass it on unchanged.
        Date declarationDate = (Date)Util.get(dtInst, "declarationDate");

        // Поле "Курс доллара США" не заполнено
        if (Util.isAvailable(dtInst.getType(), "currencyExchangeUSD.currency") &&
                IsEmptyProcedures.isEmptyOrNull(dtInst, "currencyExchangeUSD.currency"))
            registerInfo("Обратите внимание: поле \"Курс доллара США\" не заполнено." , "currencyExchangeUSD.currency","ДТ.КВ.1");

        // Поле "Курс ЕВРО" не заполнено
        if (Util.isAvailable(dtInst.getType(), "currencyExchangeEUR.currency") &&
                IsEmptyProcedures.isEmptyOrNull(dtInst, "currencyExchangeEUR.currency"))
            registerInfo("Обратите внимание: поле \"Курс ЕВРО\" не заполнено." , "currencyExchangeEUR.currency","ДТ.КВ.2");

        // Поле "Курс ЕВРО на дату подачи" не заполнено
        if (Util.isAvailable(dtInst.getType(), "currencyExchangeEUROnDeclDate.currency") &&
                IsEmptyProcedures.isEmptyOrNull(dtInst, "currencyExchangeEUROnDeclDate.currency"))
            registerInfo("Обратите внимание: поле \"Курс ЕВРО на дату подачи\" не заполнено." ,
                    "currencyExchangeEUROnDeclDate.currency","ДТ.КВ.3");


        // Runs whether or not an apply-rate date is set, so this field is always compared at the
        // declaration date; it reuses codes ДТ.КВ.4 and ДТ.КВ.5, which the euro field checks below
        // also use.
        if((declarationDate != null) && !IsEmptyProcedures.isEmptyOrNull(dtInst, "currencyExchangeEUROnDeclDate.currency")){


            // 978 is the ISO 4217 numeric code for the euro, matching the messages; 840, used
            // below for the dollar checks, is the US dollar.
            BigDecimal erExchangeRateS = ClassifierProcedures
                    .getCurrencyExchangeRateOnDate(context, dt,
                            declarationDate, "978" );

            // Null means the classifier has no euro rate for the date, which is reported as a
            // missing reference, not a mismatch. Otherwise the declared Double becomes a
            // BigDecimal via BigDecimal.valueOf, and compareTo ignores scale: a classifier value
            // of 92.5000 against a declared 92.5 gives 0 and no warning, while 92.5001 against
            // 92.5 warns. The cast assumes the field holds a Double.
            if(erExchangeRateS == null){
                registerWarning("Не заполнен курс евро в справочнике курсов валют на дату подачи ДТ.", "currencyExchangeEUROnDeclDate.currency", "ДТ.КВ.4");
            }else if (erExchangeRateS.compareTo(BigDecimal.valueOf(((Double) Util.get(dtInst, "currencyExchangeEUROnDeclDate.currency")).doubleValue())) != 0) {
                registerWarning("Курс евро не соответствует курсу этой валюты в справочнике курсов валют на дату подачи ДТ.", "currencyExchangeEUROnDeclDate.currency", "ДТ.КВ.5");
            }
        }

        // With an apply-rate date, euro and USD are checked at that date, and the expense and ware
        // checks in the else branch do not run at all.
        if (!Util.isEmptyOrNull(dtInst, "applyRateDate")){

            // Cast assumes the field holds a java.util.Date; only non-emptiness was tested above.
            Date applyRateDate = (Date) Util.get (dtInst, "applyRateDate");

            if (!IsEmptyProcedures.isEmptyOrNull(dtInst, "currencyExchangeEUR.currency")){

                // Same euro comparison as for the filing-date field, keyed by the apply-rate date
                // and attached to the euro field.
                BigDecimal exchangeRateS = ClassifierProcedures.getCurrencyExchangeRateOnDate(context, dt,
                        applyRateDate, "978");

                if(exchangeRateS == null){
                    registerWarning("Не заполнен курс евро в справочнике курсов валют на дату применения ставки.", "currencyExchangeEUR.currency", "ДТ.КВ.4");
                }else if (exchangeRateS.compareTo(BigDecimal.valueOf(((Double) Util.get(dtInst, "currencyExchangeEUR.currency")).doubleValue())) != 0){
                    registerWarning("Курс евро не соответствует курсу этой валюты в справочнике курсов валют на дату применения ставки.", "currencyExchangeEUR.currency", "ДТ.КВ.5");
                }
            }

            if (!IsEmptyProcedures.isEmptyOrNull(dtInst, "currencyExchangeUSD.currency")) {
                BigDecimal exchangeRateUSDS;

                // The dollar checks use their own codes, ДТ.КВ.6 for a missing classifier rate and
                // ДТ.КВ.7 for a mismatch, in both branches.
                exchangeRateUSDS = ClassifierProcedures.getCurrencyExchangeRateOnDate(context, dt,
                            applyRateDate, "840");

                if( exchangeRateUSDS == null )
                    registerWarning("Не заполнен курс доллара в справочнике курсов валют на дату применения ставки.", "currencyExchangeUSD.currency", "ДТ.КВ.6");
                else if( exchangeRateUSDS.compareTo( BigDecimal.valueOf( ((Double)Util.get(dtInst, "currencyExchangeUSD.currency")).doubleValue()) ) != 0 ) {
                    registerWarning("Курс доллара не соответствует курсу этой валюты в справочнике курсов валют на дату применения ставки.","currencyExchangeUSD.currency", "ДТ.КВ.7");
                }

            }
        } else {

            // Without an apply-rate date, the declaration date is the lookup date; if it is null,
            // these euro and USD checks are skipped without any message.
            if((declarationDate != null) && !IsEmptyProcedures.isEmptyOrNull(dtInst, "currencyExchangeEUR.currency")){

                BigDecimal erExchangeRateS = ClassifierProcedures.getCurrencyExchangeRateOnDate(context, dt,
                        declarationDate, "978");

                if(erExchangeRateS == null){
                    registerWarning("Не заполнен курс евро в справочнике курсов валют на дату регистрации ДТ.", "currencyExchangeEUR.currency", "ДТ.КВ.4");
                }else if (erExchangeRateS.compareTo(BigDecimal.valueOf(((Double) Util.get(dtInst, "currencyExchangeEUR.currency")).doubleValue())) != 0) {
                    registerWarning("Курс евро не соответствует курсу этой валюты в справочнике курсов валют на дату регистрации ДТ.",
                            "currencyExchangeEUR.currency", "ДТ.КВ.5");
                }
            }

            if((declarationDate != null) && !IsEmptyProcedures.isEmptyOrNull(dtInst, "currencyExchangeUSD.currency")){

                BigDecimal erExchangeRateUSD = ClassifierProcedures.getCurrencyExchangeRateOnDate(context, dt,
                        declarationDate, "840");

                if(erExchangeRateUSD == null){
                    registerWarning("Не заполнен курс доллара в справочнике курсов валют на дату регистрации ДТ.", "currencyExchangeUSD.currency", "ДТ.КВ.6");
                }else if (erExchangeRateUSD.compareTo(BigDecimal.valueOf(((Double) Util.get(dtInst, "currencyExchangeUSD.currency")).doubleValue())) != 0) {
                    registerWarning("Курс доллара не соответствует курсу этой валюты в справочнике курсов валют на дату регистрации ДТ.",
                            "currencyExchangeUSD.currency", "ДТ.КВ.7");
                }
            }

            // An expense check runs only when both its currency code and its rate are filled; the
            // classifier entry for that code is then fetched for the declaration date.
            if(!IsEmptyProcedures.isEmptyOrNull(dtInst, "transportationCostCurrency.code") && !IsEmptyProcedures.isEmptyOrNull(dtInst, "transportationCostCurrencyRate.currency")){
                String transportationCostCurrency = (String)Util.get(dtInst, "transportationCostCurrency.code");
                Double transportationCostCurrencyRate = (Double)Util.get(dtInst, "transportationCostCurrencyRate.currency");
                // Unlike the euro and USD checks, a null classifier entry produces no message
                // here; only a found entry whose rate differs is reported.
                Instance currencyExchange = ClassifierProcedures.getCurrencyExchangeByCode(context, dt,
                        declarationDate, transportationCostCurrency);
                if(currencyExchange != null){
                    // Exact double inequality: 92.5 and 92.50 are the same double and match, but
                    // 92.5 against 92.5001 warns. The classifier entry's currency attribute must
                    // be a Double for the cast to succeed.
                    if(((Double)Util.get(currencyExchange, "currency")).doubleValue() != transportationCostCurrencyRate.doubleValue()){
                        // The text names the classifier currency and includes the declared rate,
                        // the classifier rate and the declaration date, each rendered through
                        // Format.c.
                        registerWarning("Расходы (Транспортные расходы для графы 45). Для валюты \""+Format.c(Util.get(currencyExchange, "name"))+"\" курс валюты " + Format.c(transportationCostCurrencyRate) + " не совпадает с курсом " + Format.c(Util.get(currencyExchange, "currency")) + " из справочника на дату подачи декларации "+Format.c(declarationDate)+".",
                                "transportationCostCurrencyRate.currency", "ДТ.КВ.8");
                    }
                }
            }

            // Same pattern as the transport expense check, with its own field pair; codes ДТ.КВ.8
            // to ДТ.КВ.13 map one-to-one onto the six expense pairs.
            if(!IsEmptyProcedures.isEmptyOrNull(dtInst, "load45CostCurrency.code") && !IsEmptyProcedures.isEmptyOrNull(dtInst, "load45CostCurrencyRate.currency")){
                String load45CostCurrency = (String)Util.get(dtInst, "load45CostCurrency.code");
                Double load45Rate = (Double)Util.get(dtInst, "load45CostCurrencyRate.currency");
                Instance currencyExchange = ClassifierProcedures.getCurrencyExchangeByCode(context, dt, declarationDate, load45CostCurrency);
                if(currencyExchange != null){
                    if(((Double)Util.get(currencyExchange, "currency")).doubleValue() != load45Rate.doubleValue()){
                        registerWarning("Расходы (Расходы на погрузку и разгрузку для графы 45). Для валюты \""+Format.c(Util.get(currencyExchange, "name"))+"\" курс валюты "+Format.c(load45Rate)+" не совпадает с курсом " + Format.c(Util.get(currencyExchange, "currency")) + " из справочника на дату подачи декларации "+Format.c(declarationDate)+".",
                                "load45CostCurrencyRate.currency", "ДТ.КВ.9");
                    }
                }
            }

            // Insurance expense for 45, code ДТ.КВ.10; it compares the same way, so an absent
            // classifier entry stays silent.
            if(!IsEmptyProcedures.isEmptyOrNull(dtInst, "insuranceCostCurrency.code") && !IsEmptyProcedures.isEmptyOrNull(dtInst, "insuranceCostCurrencyRate.currency")){
                String insuranceCostCurrency = (String)Util.get(dtInst, "insuranceCostCurrency.code");
                Double insuranceCostCurrencyRate = (Double)Util.get(dtInst, "insuranceCostCurrencyRate.currency");
                Instance currencyExchange = ClassifierProcedures.getCurrencyExchangeByCode(context, dt, declarationDate, insuranceCostCurrency);
                if(currencyExchange != null){
                    if(((Double)Util.get(currencyExchange, "currency")).doubleValue() != insuranceCostCurrencyRate.doubleValue()){
                        registerWarning("Расходы (Страховые расходы для графы 45). Для валюты \""+Format.c(Util.get(currencyExchange, "name"))+"\" курс валюты "+Format.c(insuranceCostCurrencyRate)+" не совпадает с курсом "+Format.c(Util.get(currencyExchange, "currency"))+" из справочника на дату подачи декларации "+Format.c(declarationDate)+".",
                                "insuranceCostCurrencyRate.currency", "ДТ.КВ.10");
                    }
                }
            }

            // The 46 variants of the transport, loading and insurance expenses repeat the 45
            // checks with their own fields and codes ДТ.КВ.11 to ДТ.КВ.13.
            if(!IsEmptyProcedures.isEmptyOrNull(dtInst, "transportation46CostCurrency.code") && !IsEmptyProcedures.isEmptyOrNull(dtInst, "transportation46CostCurrencyRate.currency")){
                String transportation46CostCurrency = (String)Util.get(dtInst, "transportation46CostCurrency.code");
                Double transportation46Rate = (Double)Util.get(dtInst, "transportation46CostCurrencyRate.currency");
                Instance currencyExchange = ClassifierProcedures.getCurrencyExchangeByCode(context, dt, declarationDate, transportation46CostCurrency);
                if(currencyExchange != null){
                    if(((Double)Util.get(currencyExchange, "currency")).doubleValue() != transportation46Rate.doubleValue()){
                        registerWarning("Расходы (Транспортные расходы для графы 46). Для валюты \""+Format.c(Util.get(currencyExchange, "name"))+"\" курс валюты "+Format.c(transportation46Rate)+" не совпадает с курсом "+Format.c(Util.get(currencyExchange, "currency"))+" из справочника на дату подачи декларации "+Format.c(declarationDate)+".",
                                "transportation46CostCurrencyRate.currency", "ДТ.КВ.11");
                    }
                }
            }

            if(!IsEmptyProcedures.isEmptyOrNull(dtInst, "load46CostCurrency.code") && !IsEmptyProcedures.isEmptyOrNull(dtInst, "load46CostCurrencyRate.currency")){
                String load46CostCurrency = (String)Util.get(dtInst, "load46CostCurrency.code");
                Double load46Rate = (Double)Util.get(dtInst, "load46CostCurrencyRate.currency");
                Instance currencyExchange = ClassifierProcedures.getCurrencyExchangeByCode(context, dt, declarationDate, load46CostCurrency);
                if(currencyExchange != null){
                    if(((Double)Util.get(currencyExchange, "currency")).doubleValue() != load46Rate.doubleValue()){
                        registerWarning("Расходы (Расходы на погрузку и разгрузку для графы 46). Для валюты \""+Format.c(Util.get(currencyExchange, "name"))+"\" курс валюты "+Format.c(load46Rate)+" не совпадает с курсом "+Format.c(Util.get(currencyExchange, "currency"))+" из справочника на дату подачи декларации "+Format.c(declarationDate)+".",
                                "load46CostCurrencyRate.currency", "ДТ.КВ.12");
                    }
                }
            }

            if(!IsEmptyProcedures.isEmptyOrNull(dtInst, "insurance46CostCurrency.code") && !IsEmptyProcedures.isEmptyOrNull(dtInst, "insurance46CostCurrencyRate.currency")){
                String insurance46CostCurrency = (String)Util.get(dtInst, "insurance46CostCurrency.code");
                Double insurance46Rate = (Double)Util.get(dtInst, "insurance46CostCurrencyRate.currency");
                Instance currencyExchange = ClassifierProcedures.getCurrencyExchangeByCode(context, dt, declarationDate, insurance46CostCurrency);
                if(currencyExchange != null){
                    if(((Double)Util.get(currencyExchange, "currency")).doubleValue() != insurance46Rate.doubleValue()){
                        registerWarning("Расходы (Страховые расходы для графы 46). Для валюты \""+Format.c(Util.get(currencyExchange, "name"))+"\" курс валюты "+Format.c(insurance46Rate)+" не совпадает с курсом "+Format.c(Util.get(currencyExchange, "currency"))+" из справочника на дату подачи декларации "+Format.c(declarationDate)+".",
                                "insurance46CostCurrencyRate.currency", "ДТ.КВ.13");
                    }
                }
            }

            // Each ware's customs value correction rate is checked like an expense line; a null
            // collection skips the loop, and an empty one does nothing.
            Collection<Instance> wares = Util.getCollection(dtInst, "wares");
            if(wares != null){
                // j holds the current ware's parsed wareIndex, or null if it is missing or not an
                // integer, in which case the message shows the raw wareIndex instead. Wares that
                // fail the filter never update j.
                Integer j = 0;
                for(Instance i : wares){
                    if(!IsEmptyProcedures.isEmptyOrNull(i, "corCurrency.code") && !IsEmptyProcedures.isEmptyOrNull(i, "corCurrencyExchange.currency")){
                        try{
                            // Format.c turns wareIndex into text before parsing, so "3" gives 3;
                            // any parse failure is caught here, so it never stops the loop.
                            j = Integer.valueOf(Format.c(Util.get (i, "wareIndex")));
                        } catch (Exception e){ j = null; }
                        String corCurrency = (String)Util.get(i, "corCurrency.code");
                        Double currencyExchange = (Double)Util.get(i, "corCurrencyExchange.currency");
                        // One classifier lookup per qualifying ware, always at the declaration
                        // date, keyed by that ware's correction currency code.
                        Instance currencyExchangeFromClassifier = ClassifierProcedures.getCurrencyExchangeByCode(context, dt, declarationDate, corCurrency);
                        if(currencyExchangeFromClassifier != null){
                            // Every ware mismatch uses code ДТ.КВ.14 and the same field path, so
                            // the ware number in the text is what tells the messages apart.
                            if(((Double)Util.get(currencyExchangeFromClassifier, "currency")).doubleValue() != currencyExchange.doubleValue()){
                                registerWarning("Форма корректировки таможенной стоимости. Для валюты \""+Format.c(Util.get(currencyExchangeFromClassifier, "name"))+"\" товара №"+(j != null ? j : Format.c(Util.get(i, "wareIndex")))+
                                        " курс валюты "+Format.c(currencyExchange)+" не совпадает с курсом "+Format.c(Util.get(currencyExchangeFromClassifier, "currency"))+" из справочника на дату подачи декларации "+Format.c(declarationDate)+".",
                                        "corCurrencyExchange.currency", "ДТ.КВ.14");

                            }
                        }
                    }
                }
            }
        }


        // The result comes from the inherited errors(); every applicable check above has already
        // run by this point.
        return errors();
    }

}
