/*
 * Validates one railway consignment record and collects every problem into the shared error list
 * that validate returns. It first checks required fields, country and currency codes, and the
 * allowed code values on the consignment itself. It then walks the wares once to add up places,
 * gross weight and invoice cost and to check the currency, and compares those sums with the
 * declared totals. It looks up the transit transport kind in its classifier as of the declaration
 * date. Finally it opens a section per nested collection and runs a separate control on each
 * transport, cargo operation, ware and guarantee, appending their errors to the same list.
 */
package com.torvaren.customs.control.epirailway;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.epiauto.EpiGuaranteeControl;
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
import org.configurator.attribute.ComponentAttribute;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class EpiWareConsigmentControl extends AbstractControl {

    @Override
    public List<ControlError> validate(Map<String, Object> context, Type actionType, Instance wareConsigment) {
        // The declaration date is used as the date for the country and currency classifier checks
        // below.
        Instance decl = (Instance) Util.get(wareConsigment, "declaration");
        Date declarationDate = (Date) Util.get(decl, "declarationDate");

        validateRequiredFields(wareConsigment, "Транспортный (перевозочный) документ", "", "transportDocument.code", "transportDocumentDate", "customDocRegNumber");


        validateRequiredFields(wareConsigment, "Страна отправления", "", "departureCountry.alpha2");
        validateRequiredFields(wareConsigment, "Страна назначения", "", "destinationCountry.alpha2");
        validateCountryFields(context, actionType, declarationDate, wareConsigment, "Страна отправления", "", "departureCountry");
        validateCountryFields(context, actionType, declarationDate, wareConsigment, "Страна назначения", "", "destinationCountry");

        validateRequiredFields(wareConsigment, "Общая стоимость товаров", "", "currency.alpha3");
        validateClassifierCodeField(context, actionType, declarationDate, wareConsigment, "Общая стоимость товаров", "", "currency");

        validateRequiredFields(wareConsigment, "Общая стоимость товаров", "", "totalCost");


        validateRequiredFields(wareConsigment, "Отправитель", "", "sender.name", "sender.city", "senderCountry.alpha2");
        validateRequiredFields(wareConsigment, "Получатель", "", "recipient.name", "recipient.city", "recipientCountry.alpha2");
        validateRequiredFields(wareConsigment, "Декларант", "", "declarant.name", "declarant.city", "declarantCountry.alpha2");


        Boolean equalFlag = (Boolean) Util.get(wareConsigment, "carrierDeclarantEqualFlag");
        // A missing flag counts as false, so carrier details are required unless the flag is
        // explicitly true.
        if (equalFlag == null || !equalFlag) {
            validateRequiredFields(wareConsigment, "Перевозчик", "", "carrier.name", "carrier.city", "carrierCountry.alpha2");
        }

        //Проверка поля «Тип таможенной декларации»
        if (!IsEmptyProcedures.isEmptyOrNull(wareConsigment, "declarationKindCode") && !Util.get(wareConsigment, "declarationKindCode").equals("ТТ")) {
            registerError("Тип таможенной декларации. Поле \"Тип декларации\" должно содержать значение \"ТТ\" иначе не заполнено.", "declarationKindCode", "");
        }

        //Проверка поля «Цель предоставления предварительной информации»
        if (IsEmptyProcedures.isEmptyOrNull(wareConsigment, "procedureCode") || (!"ТР".equals(Util.get(wareConsigment, "procedureCode")) && !"ИМ".equals(Util.get(wareConsigment, "procedureCode")) && !"ТС".equals(Util.get(wareConsigment, "procedureCode")))) {
            registerError("Поле \"Цель предоставления предварительной информации\" должно содержать одно из значений \"ТР\", \"ИМ\", \"ТС\".", "procedureCode", "");
        }

        //Проверка поля «Кода предназначения товаров»
        if (!IsEmptyProcedures.isEmptyOrNull(wareConsigment, "goodsFeatureCode") && !Util.get(wareConsigment, "goodsFeatureCode").equals("МПО") && !Util.get(wareConsigment, "goodsFeatureCode").equals("ФЛ")) {
            registerError("Тип таможенной декларации. Поле \"Код предназначения товаров\" должно содержать значение \"МПО\", \"ФЛ\" иначе не заполнено.", "goodsFeatureCode", "");
        }

        //Проверка транспортных средств при транзите
        if (IsEmptyProcedures.isEmptyOrNull(wareConsigment, "transitTransportEqualIndicator") || !(Boolean) Util.get(wareConsigment, "transitTransportEqualIndicator")) {
            validateRequiredFields(wareConsigment, "Транспортные средства при транзите", "", "transitTransportKind.code");
            // Transport details are demanded only once a transport kind code is present, so an
            // empty code yields just the required-field error from the line above.
            if (!IsEmptyProcedures.isEmptyOrNull(wareConsigment, "transitTransportKind.code") && IsEmptyProcedures.isEmptySet(wareConsigment, "transportDetails")) {
                registerError("Отсутствует информация о транспортном средстве (транспортных средствах) при транзите.", "TransportDetails.jump", "");
            }
        }

        //Проверка товарной части не менее 1 товара
        if (IsEmptyProcedures.isEmptySet(wareConsigment, "wares")) {
            registerError("Товарная партия должна содеражать не менее одного товара.", "wares", "");
        }


        validateRequiredFields(wareConsigment, "Таможенный орган и пункт назначения", "", "customOffice.code");


        validateRequiredFields(wareConsigment, "", "", "documentPageQuantity", "documentsQuantity", "currency.alpha3",
                                     "placeQuantity");

        validateRequiredFields(wareConsigment, "Сведения об уполномоченном экономическом операторе", "", "registrationDocCountry.alpha2");


        // Running totals over the wares; they stay at zero when the wares collection is null, so
        // any non-zero declared total then fails the comparisons below.
        BigDecimal invoiceCost = new BigDecimal(0);
        String currecyCode = null;
        boolean differentCurrency = false;
        BigDecimal weigth = new BigDecimal(0);
        int countPlaces = 0;
        int countWares = 0;


        Collection<Instance> wares = (Collection<Instance>) Util.get(wareConsigment, "wares");
        if (wares != null) {
            for (Instance ware : wares) {

                //count places
                if (Util.get(ware, "placeQuantity") != null) {
                    // Per-ware place counts are summed as ints; wares without a place quantity add
                    // nothing.
                    countPlaces += (Integer) Util.get(ware, "placeQuantity");
                }

                //count weight
                if (Util.get(ware, "grossWeight") != null) {
                    // Going through Double.toString keeps the decimal value as written, so 0.1 +
                    // 0.2 sums to exactly 0.3 instead of 0.30000000000000004.
                    weigth = weigth.add(new BigDecimal(((Double) Util.get(ware, "grossWeight")).toString()));
                }

                //count cost
                if (Util.get(ware, "invoiceCost") != null) {
                    invoiceCost = invoiceCost.add(new BigDecimal(((Double) Util.get(ware, "invoiceCost")).toString()));
                }

                // count diff currency;
                if(!differentCurrency) {
                    if(currecyCode == null) {
                        if (Util.get(ware, "currencyCode.alpha3") != null) {
                            currecyCode = (String) Util.get(ware, "currencyCode.alpha3");
                        } else {
                            differentCurrency = true;
                        }
                    } else if(!currecyCode.equals(Util.get(ware, "currencyCode.alpha3"))){
                       differentCurrency = true;
                    }
                }


                countWares++;

            }
        }

        // Mixed or missing ware currencies produce only a warning, not an error.
        if(differentCurrency){
            registerWarning("Не проведен расчет в преобладающую валюту.","currency.code","");
        }
        // The declared total must equal the summed cost exactly as doubles, with no tolerance; the
        // computed sum is passed as the last argument.
        if (Util.get(wareConsigment, "totalCost") != null && !((Double) Util.get(wareConsigment, "totalCost")).equals(invoiceCost.doubleValue())) {
            registerError("Общая стоимость товаров ( = " + Util.get(wareConsigment, "totalCost") + ") не равна сумме стоимостей по каждому товару ( = " + invoiceCost + ").", "totalCost", "", invoiceCost.doubleValue());
        }

        // Declared places must match the ware sum exactly, e.g. wares with 3 and 2 places require
        // a declared value of 5.
        if (Util.get(wareConsigment, "placeQuantity") != null && ((Integer) Util.get(wareConsigment, "placeQuantity")).intValue() != countPlaces) {
            registerError("Количество грузовых мест ( = " + Util.get(wareConsigment, "placeQuantity") + ") не равно общему количеству грузовых мест ( = " + countPlaces + ").", "placeQuantity", "", countPlaces);
        }


        // Only a declared gross weight below the ware sum is an error; a larger declared weight,
        // for example one that includes packaging, passes.
        if (Util.get(wareConsigment, "grossWeight") != null && (Double) Util.get(wareConsigment, "grossWeight") < weigth.doubleValue()) {
            registerError("Значение \"Общий вес брутто, кг\" ( = " + Util.get(wareConsigment, "grossWeight") + ") не может быть меньше суммы \"Вес брутто, кг\" по каждому товару ( = " + weigth + ").", "grossWeight", "", weigth.doubleValue());

        }


        // countWares counts every ware in the collection, including wares whose place, weight or
        // cost fields were empty.
        if (Util.get(wareConsigment, "goodsQuantity") != null && ((Integer) Util.get(wareConsigment, "goodsQuantity")).intValue() != countWares) {
            registerError("Количество товаров ( = " + Util.get(wareConsigment, "goodsQuantity") + ") не равно общему количеству товаров ( = " + countWares + ").", "goodsQuantity", "", countWares);

        }


        Date validationDate = (Date) Util.get(decl, "declarationDate");

        // Builds a fresh instance of the attribute's classifier type from the current transport
        // kind, so that the date fields set next don't change the consignment's own value.
        Instance curr = (Instance) Util.get(wareConsigment, "transitTransportKind");
        ComponentAttribute attr = (ComponentAttribute) wareConsigment.getType().getAttribute("transitTransportKind");
        curr = Util.copy(curr, attr.getBasisType().newInstance());
        // Setting both onDate and offDate to the declaration date makes the "OnOff"
        // filter-by-example search for a classifier entry valid on that date; the page size only
        // limits how many rows are fetched.
        Util.set(curr, validationDate, "onDate");
        Util.set(curr, validationDate, "offDate");
        PredictableType ct = (PredictableType) curr.getType();
        ct.setPageSize(10);
        PageableCollection<Instance> col = (PageableCollection<Instance>) ct.filterByExample("OnOff", curr).getInstances();
        // This lookup runs even when the transit transport indicator made the kind optional; an
        // empty result means no valid entry was found for that date.
        if (col.size() == 0) {
            registerError("Поле \"Код вида транспорта\": такого значения в классификаторе не найдено.","transitTransportKind.code","");
        }


        // These calls run after all consignment-level checks, so nested errors are appended after
        // the top-level ones in the same list.
        validateTransit(wareConsigment, context, actionType);
        validateReload(wareConsigment, context, actionType);
        validateWares(wareConsigment, context, actionType);
        validateGuarantee(wareConsigment, context, actionType);

        return errors();
    }


    /**
     * Opens the transport section with a numbered label, sets the item index before each nested
     * check, and always closes the section.
     */
    private void validateTransit(Instance decl, Map<String, Object> context, Type actionType) {

        Collection<Instance> transport = (Collection<Instance>) Util.get(decl, "transportDetails");
        if (transport != null) {
            beginSection("transportDetails", "Транспортные средства при транзите. Транспортное средство № ");

            try {
                for (Instance tr : transport) {

                    // The index is parsed from the text Format.c returns; if that text is not a
                    // number, Integer.valueOf throws NumberFormatException.
                    Integer relIndex = Integer.valueOf(Format.c(Util.get(tr, "sortIndex")));
                    if (relIndex == null) {
                        relIndex = 0;
                    }
                    setIndexForSection("transportDetails", relIndex);

                    validateTransitTransport(tr, context, actionType);
                }
            } finally {
                endSection("transportDetails");
            }
        }
    }

    /**
     * Same section pattern as validateTransit, applied to the cargoOperation collection and
     * numbered by sortIndex.
     */
    private void validateReload(Instance decl, Map<String, Object> context, Type actionType) {
        Collection<Instance> reload = (Collection<Instance>) Util.get(decl, "cargoOperation");
        if (reload != null) {
            beginSection("cargoOperation", "Грузовые операции. Перегрузка № ");

            try {
                for (Instance rel : reload) {

                    Integer relIndex = Integer.valueOf(Format.c(Util.get(rel, "sortIndex")));
                    if (relIndex == null) {
                        relIndex = 0;
                    }
                    setIndexForSection("cargoOperation", relIndex);

                    validateReloadTransport(rel, context, actionType);
                }
            } finally {
                endSection("cargoOperation");
            }
        }
    }

    /**
     * Unlike the other sections, wares are numbered by wareIndex rather than sortIndex.
     */
    private void validateWares(Instance wareConsigment, Map<String, Object> context, Type actionType) {

        Collection<Instance> wares = (Collection<Instance>) Util.get(wareConsigment, "wares");
        if (wares != null) {
            beginSection("wares", "Товар № ");

            try {
                for (Instance ware : wares) {

                    Integer relIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
                    if (relIndex == null) {
                        relIndex = 0;
                    }
                    setIndexForSection("wares", relIndex);

                    validateWare(ware, context, actionType);
                }
            } finally {
                endSection("wares");
            }
        }
    }

    private void validateGuarantee(Instance decl, Map<String, Object> context, Type actionType) {

        // An empty or missing guarantee list is an error on its own, separate from the
        // per-guarantee checks that follow.
        if (Util.getCollectionSize(decl, "guarantees") == 0) {
            registerError("Сведения о гарантии должны быть заполнены.", "guarantees", "");
        }
        Collection<Instance> guarantees = Util.getCollection(decl, "guarantees");
        if (guarantees != null) {
            // There is no try/finally here, so the guarantees section is closed only when every
            // nested check returns normally.
            beginSection("guarantees", "Гарантия для ТД № ");

            for (Instance guarantee : guarantees) {

                Integer wareIndex = Integer.valueOf(Format.c(Util.get(guarantee, "sortIndex")));
                setIndexForSection("guarantees", wareIndex);
                validateGuar(guarantee, context, actionType);

            }

            endSection("guarantees");
        }
    }


    /**
     * Each call creates a new nested control, passes this control's nameResolver(), and appends
     * the returned errors to this control's own list.
     */
    private void validateTransitTransport(Instance transport, Map<String, Object> context, Type actionType) {

        EpiTransitTransportControl transportControl = new EpiTransitTransportControl();
        errors().addAll(transportControl.validate(nameResolver(), context, actionType, transport));
    }

    private void validateReloadTransport(Instance reload, Map<String, Object> context, Type actionType) {
        EpiReloadControl reloadControl = new EpiReloadControl();
        errors().addAll(reloadControl.validate(nameResolver(), context, actionType, reload));
    }

    private void validateWare(Instance ware, Map<String, Object> context, Type actionType) {
        EpiWareControl wareControl = new EpiWareControl();
        errors().addAll(wareControl.validate(nameResolver(), context, actionType, ware));
    }

    /**
     * The parameter receives a single guarantee instance from validateGuarantee, not the whole
     * consignment.
     */
    private void validateGuar(Instance wareConsigment, Map<String, Object> context, Type actionType) {
        EpiGuaranteeControl guaranteeControl = new EpiGuaranteeControl();
        errors().addAll(guaranteeControl.validate(nameResolver(), context, actionType, wareConsigment));
    }
}
