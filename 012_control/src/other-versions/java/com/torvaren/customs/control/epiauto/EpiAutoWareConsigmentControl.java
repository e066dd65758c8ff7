/*
 * Validates one goods consignment of a declaration and returns the collected messages. It checks
 * required fields in titled groups, runs the per-ware control on each ware inside a "wares"
 * section, and for the declaration's first consignment alone also checks declarant, carrier and
 * carrier representative details. It then totals places, gross weight, invoice cost and customs
 * cost over the wares and compares them with the consignment's own values, warning when the wares
 * do not share one currency.
 */
package com.torvaren.customs.control.epiauto;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль блока товарных партий.
 */
public class EpiAutoWareConsigmentControl extends AbstractControl {
    
    @Override
    public List<ControlError> validate(Map<String, Object> attributes, Type type, Instance wareConsigment) {
        validateRequiredFields(wareConsigment, "", "", "transportDocument.code", "customDocRegNumber", "transportDocumentDate", "placeQuantity", "totalCost", "currency.alpha3");
        validateRequiredFields(wareConsigment, "Страна отправления", "", "departureCountry.alpha2");
        validateRequiredFields(wareConsigment, "Страна назначения", "", "destinationCountry.alpha2");
        validateRequiredFields(wareConsigment, "Получатель", "", "recipient.name", "recipient.city", "recipientCountry.alpha2");
        validateRequiredFields(wareConsigment, "Отправитель", "", "sender.name", "sender.city", "senderCountry.alpha2");
        // Ware messages are collected before the consignment-level ones below.
        validateWares(wareConsigment, attributes, type);
        
        Instance decl = (Instance) Util.get(wareConsigment, "declaration");
        
        Collection<Instance> waresConsigment = (Collection) Util.get(decl, "wareConsignment");
        Instance firstWareConsigment = waresConsigment.iterator().next();
        
        // Declarant, carrier and representative checks run only when this consignment equals the
        // first element of the declaration's wareConsignment collection.
        if (firstWareConsigment.equals(wareConsigment)) {
            validateRequiredFields(wareConsigment, "Декларант", "", "declarant.name", "declarant.city", "declarantCountry.alpha2");
            
            Boolean equalFlag = (Boolean) Util.get(wareConsigment, "carrierDeclarantEqualFlag");
            // A missing flag counts as false, so carrier fields are required unless the flag is
            // true.
            if (equalFlag == null || !equalFlag) {
                validateRequiredFields(wareConsigment, "Перевозчик", "", "carrier.name", "carrier.city", "carrierCountry.alpha2");
            }
            
            Collection<Instance> waresMainConsigment = Util.getCollection(decl, "wareMainConsignment");
            Iterator iterator = waresMainConsigment.iterator();
            // Only the first main consignment's transport kind is consulted; codes 30, 31 and 32
            // require the representative's grant date, and an empty collection skips the check.
            if(iterator.hasNext()){
                Instance ware = (Instance)iterator.next();
                if("30".equals(Util.get(ware, "transitTransportKind.code")) || 
                        "31".equals(Util.get(ware, "transitTransportKind.code")) || 
                        "32".equals(Util.get(ware, "transitTransportKind.code"))){
                    validateRequiredFields(wareConsigment, "Представитель перевозчика", "", "representative.dateOfGrant");
                }
            }
            
            
        }
        
        // Sums are built in BigDecimal from each Double's string form, so 0.1 and 0.2 add to
        // exactly 0.3 rather than 0.30000000000000004, keeping the equality checks below from
        // failing on rounding.
        BigDecimal weigth = new BigDecimal(0);
        BigDecimal invoiceCost = new BigDecimal(0);
        BigDecimal customCost = new BigDecimal(0);
        int countPlaces = 0;
        String currecyCode = null;
        // Turns true for good once a ware lacks a currency or differs from the first one seen; for
        // USD, USD, EUR it turns true at the third ware.
        boolean differentCurrency = false;

        
        Collection<Instance> wares = (Collection) Util.get(wareConsigment, "wares");
        if(wares!=null){
            for(Instance ware : wares){
                // Null quantities, weights and costs are skipped, so such a ware adds nothing to
                // the totals.
                if (Util.get(ware, "placeQuantity") != null) {
                    countPlaces = countPlaces + ((Integer) Util.get(ware, "placeQuantity")).intValue();
                }
                
                if(Util.get(ware, "grossWeight") != null){
                    weigth = weigth.add(new BigDecimal(((Double)Util.get(ware, "grossWeight")).toString()));
                }
                
                if(Util.get(ware, "invoiceCost") != null){
                    invoiceCost = invoiceCost.add(new BigDecimal(((Double)Util.get(ware, "invoiceCost")).toString()));
                }
                
                if(Util.get(ware, "customCost") != null){
                    customCost = customCost.add(new BigDecimal(((Double)Util.get(ware, "customCost")).toString()));
                }
                
                if(!differentCurrency){
                    if(currecyCode == null){
                        if(Util.get(ware, "currencyCode.alpha3") != null){
                            currecyCode = (String)Util.get(ware, "currencyCode.alpha3");
                        }else{
                            differentCurrency = true;
                        }
                    }else {
                        if(!currecyCode.equals(Util.get(ware, "currencyCode.alpha3"))){
                            differentCurrency = true;
                        }
                    }
                }
            }
        }
        
        if(differentCurrency){
            registerWarning("Не проведен расчет в преобладающую валюту.",
                "currency.code",
                "");
        }
        
        // Equality is exact on the double value, so the header total must match the summed invoice
        // costs to the last digit; the sum is passed as the last argument.
        if(Util.get(wareConsigment, "totalCost") != null && !((Double)Util.get(wareConsigment, "totalCost")).equals(invoiceCost.doubleValue())){
            registerError("Общая стоимость товаров ( = "+Util.get(wareConsigment, "totalCost")
                + ") не равна сумме стоимостей по каждому товару ( = "+invoiceCost+").",
                "totalCost",
                "", invoiceCost.doubleValue());
        }
        
        if(Util.get(wareConsigment, "customCost") != null && !((Double)Util.get(wareConsigment, "customCost")).equals(customCost.doubleValue())){
            registerError("Общая стоимость товаров (BYN) ( = "+Util.get(wareConsigment, "customCost")
                + ") не равна сумме стоимостей по каждому товару (BYN) ( = "+customCost+").",
                "customCost",
                "", customCost.doubleValue());
        }
        
        // Example: wares with 3 and 2 places give 5, so a header value of 4 is an error.
        if((Util.get(wareConsigment, "placeQuantity") != null) && (((Integer)Util.get(wareConsigment, "placeQuantity")) != countPlaces)){
            registerError("Количество грузовых мест ( = "+Util.get(wareConsigment, "placeQuantity")
                + ") не равно общему количеству грузовых мест ( = "+countPlaces+").",
                "placeQuantity",
                "", countPlaces);
        }
        
        // Gross weight only has a lower bound: the header may exceed the wares' sum but not fall
        // below it.
        if((Util.get(wareConsigment, "grossWeight") != null) && ((Double)Util.get(wareConsigment, "grossWeight") < weigth.doubleValue())){
            registerError("Значение \"Общий вес брутто, кг\" ( = "+Util.get(wareConsigment, "grossWeight")
                + ") не может быть меньше суммы \"Вес брутто, кг\" по каждому товару ( = "+weigth+").",
                "grossWeight",
                "", weigth.doubleValue());
        }
        return errors();
    }
    
    private void validateWares(Instance wareConsigment, Map<String, Object> attributes, Type type) {
        // Zero wares is reported, but the loop below still runs whenever a collection exists.
        if (Util.getCollectionSize(wareConsigment, "wares") == 0) {
            registerError("Сведения о товарах должны быть заполнены", "wares", "");
        }
        Collection<Instance> wares = (Collection) Util.get(wareConsigment, "wares");
        if (wares != null) {
            // try/finally ends the section even if a ware check throws, for example
            // NumberFormatException from a non-numeric wareIndex.
            beginSection("wares", "Товар № ");
            try {
                for (Instance ware : wares) {
                    Object wareIndex = Util.get(ware, "wareIndex");
                    // A missing wareIndex becomes 0, so such wares share section index 0.
                    Integer relIndex = wareIndex == null ? null : Integer.valueOf(Format.c(wareIndex));
                    if (relIndex == null){
                       relIndex = 0; 
                    }
                    setIndexForSection("wares", relIndex);
                    validateWare(ware, attributes, type);
                }
            } finally {
                endSection("wares");
            }
        }
    }
    
    private void validateWare(Instance ware, Map<String, Object> attributes, Type type) {
        // Runs a new EpiAutoWareControl with this control's name resolver and appends its messages
        // into the list from errors(), which validate later returns.
        errors().addAll(new EpiAutoWareControl().validate(nameResolver(), attributes, type, ware));
    }
    
}
