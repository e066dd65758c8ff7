package com.torvaren.customs.activity.imports.xml.dt;

import com.torvaren.customs.util.Util;
import java.util.HashMap;
import java.util.Map;

/**
 * Обработчик тега для новой схемы
 */
public class HandlerForNewScheme extends Handler {

    /**
     * Adds value to the field named by id on currentInstance, and stores the result through
     * Util.truncate. If the field holds nothing yet, value alone is used. A two-character value
     * gets special handling.
     */
    protected void setAdd(String value, String id) {

        // Значение дописывается к текущему; двухсимвольный код переносится сразу после последнего "/"
        String old = Util.get(currentInstance, id) == null ? value : Util.get(currentInstance, id) + value;

        // Only a value of exactly two characters is moved. A value of any other length stays at
        // the end of the combined string.
        if (value.length() == 2) {
            // Keeps everything up to and including the last "/" of the combined string. If there
            // is no "/", lastIndexOf gives -1, the prefix is empty and the value ends up at the
            // very front, so "123" plus "XY" gives "XY123".
            StringBuilder sb = new StringBuilder(old.substring(0, old.lastIndexOf("/") + 1));
            // The combined string always ends with value, so dropping its last two characters
            // removes that trailing copy and the value appears only once. For example, stored
            // "AB/123" and value "XY" give old "AB/123XY" with the last "/" at index 2, and the
            // result is "AB/" + "XY" + "123" = "AB/XY123".
            sb.append(value).append(old.substring(old.lastIndexOf("/") + 1, old.length() - 2));
            Util.set(currentInstance, Util.truncate(currentInstance, sb.toString(), id), id);
        } else {
            // A plain append, so stored "AB/" and value "123" give "AB/123".
            Util.set(currentInstance, Util.truncate(currentInstance, old, id), id);
        }
    }

    // Регистрационный номер документа и сведения об отправителе и получателе
    private static Map<String, Clazz> mapRegisterDocumentIdDetailsSender = new HashMap<>();
    private static Map<String, Clazz> mapRegisterDocumentIdDetailsRecipient;

    // Декларация
    private static Map<String, Clazz> mapDeclaration;

    // Декларант
    private static Map<String, Clazz> mapDeclarant;

    private static Map<String, Clazz> mapDeclarantIdCard;
    private static Map<String, Clazz> mapDeclarantAddress;
    private static Map<String, Clazz> mapDeclarantIdCardAddress;
    private static Map<String, Clazz> mapDeclarantBranch;
    private static Map<String, Clazz> mapDeclarantContacts;

    // Регистрационный номер документа
    private static Map<String, Clazz> mapRegisterDocumentId;


    // Страна отправления
    private static Map<String, Clazz> mapDepartureCountry;

    private static Map<String, Clazz> mapDepartureCountryUtilization;

    // Страна назначения
    private static Map<String, Clazz> mapDestinationCountry;

    // Торговая страна
    private static Map<String, Clazz> mapTradeCountry;

    // Условия поставки
    private static Map<String, Clazz> mapDeliveryTerms;

    // Фактурная стоимость
    private static Map<String, Clazz> mapInvoiceValue;

    // Отправитель
    private static Map<String, Clazz> mapSender;

    private static Map<String, Clazz> mapSenderIdCard;
    private static Map<String, Clazz> mapSenderAddress;
    private static Map<String, Clazz> mapSenderIdCardAddress;
    private static Map<String, Clazz> mapSenderBranch;
    private static Map<String, Clazz> mapSenderContacts;

    // Получатель
    private static Map<String, Clazz> mapRecipient;

    private static Map<String, Clazz> mapRecipientIdCard;
    private static Map<String, Clazz> mapRecipientAddress;
    private static Map<String, Clazz> mapRecipientIdCardAddress;
    private static Map<String, Clazz> mapRecipientBranch;
    private static Map<String, Clazz> mapRecipientContacts;

    // Плательщик
    private static Map<String, Clazz> mapPayer;

    private static Map<String, Clazz> mapPayerIdCard;
    private static Map<String, Clazz> mapPayerAddress;
    private static Map<String, Clazz> mapPayerIdCardAddress;
    private static Map<String, Clazz> mapPayerBranch;
    private static Map<String, Clazz> mapPayerContacts;

    // Расходы
    private static Map<String, Clazz> mapCustomCost;

    // Общая сумма
    private static Map<String, Clazz> mapTotalAmount;

    // Таможенная стоимость
    private static Map<String, Clazz> mapCustomsValueAmount;

    // Общая таможенная стоимость
    private static Map<String, Clazz> mapTotalCustomsValueAmount;

    // Страна происхождения
    private static Map<String, Clazz> mapOriginCountry;

    // Характер сделки
    private static Map<String, Clazz> mapTransactionNature;

    private static Map<String, Clazz> mapDeclarationConsignment;

    // Сведения о пограничном транспортном средстве
    private static Map<String, Clazz> mapBorderTransport;

    // Транспортные средства
    private static Map<String, Clazz> mapTransportMeans;

    // Места прибытия-убытия
    private static Map<String, Clazz> mapArrivalDeparture;

    // Таможня на границе
    private static Map<String, Clazz> mapBorderCustomsOffice;

    // Местонахождение товаров
    private static Map<String, Clazz> mapGoodsLocation;

    private static Map<String, Clazz> mapGoodsLocationAddress;

    // Товар
    private static Map<String, Clazz> mapDeclarationGoodsItem;

    private static Map<String, Clazz> mapDeclarationGoodsItemUs;

    // Единицы измерения
    private static Map<String, Clazz> mapGoodsMeasure;
    private static Map<String, Clazz> mapAddGoodsMeasure1;
    private static Map<String, Clazz> mapAddGoodsMeasure2;
    private static Map<String, Clazz> mapAddGoodsMeasure3;
    private static Map<String, Clazz> mapAddGoodsMeasure4;
    private static Map<String, Clazz> mapEngineMaxPowerMeasure1;
    private static Map<String, Clazz> mapEngineMaxPowerMeasure2;

    private static Map<String, Clazz> mapGoodsItemGroup;

    private static Map<String, Clazz> mapCommodityDescription;

    private static Map<String, Clazz> mapManufacturerDetails;

    private static Map<String, Clazz> mapCommodityDescriptionUs;

    private static Map<String, Clazz> mapGoodsGroupMeasure;

    // ДТ на автомобиль
    private static Map<String, Clazz> mapDTAutomobile;

    // ДТ на автомобиль
    private static Map<String, Clazz> mapDTAutomobileUs;

    // Модель и маркировка на автомобиль
    private static Map<String, Clazz> mapVehicleModel;

    // Модель и маркировка на автомобиль
    private static Map<String, Clazz> mapVehicleModelUs;

    private static Map<String, Clazz> mapIPObjectRegistryId;

    private static Map<String, Clazz> mapCargoPackagePallet;

    private static Map<String, Clazz> mapContainerList;

    private static Map<String, Clazz> mapExciseStamp;

    private static Map<String, Clazz> mapCIM;

    private static Map<String, Clazz> mapCIMList;

    private static Map<String, Clazz> mapCIMRange;

    private static Map<String, Clazz> mapIdentificationMeansDetails;

    private static Map<String, Clazz> mapCommonMarking;

    private static Map<String, Clazz> mapMarkingList;

    // Диапазон
    private static Map<String, Clazz> mapMarkingRangeFirst;

    private static Map<String, Clazz> mapMarkingRangeLast;

    private static Map<String, Clazz> mapMarkingIdDetails;

    private static Map<String, Clazz> mapCustomsAggregatedCode;

    private static Map<String, Clazz> mapPeriodDate;

    // Сведения о товаре, перемещаемом по трубопроводу
    private static Map<String, Clazz> mapPipelineGoods;

    private static Map<String, Clazz> mapGoodsItemProcessing;

    private static Map<String, Clazz> mapProcessingDocument;

    private static Map<String, Clazz> mapProcessingSubject;

    private static Map<String, Clazz> mapProcessingSubjectIdCard;

    private static Map<String, Clazz> mapProcessingSubjectAddress;

    private static Map<String, Clazz> mapProcessingPlace;

    private static Map<String, Clazz> mapProcessingPlaceAddress;

    // Продукция переработки
    private static Map<String, Clazz> mapProcessingProduct2;

    private static Map<String, Clazz> mapProcessingProduct3;

    private static Map<String, Clazz> mapDeliveryTermsWare;

    private static Map<String, Clazz> mapPreferenceOriginCountryWare;

    private static Map<String, Clazz> mapOriginCountryWare;

    private static Map<String, Clazz> mapPreference;
    
    // Таможенные процедуры
    private static Map<String, Clazz> mapCustomsProcedure;

    private static Map<String, Clazz> mapQuotaMeasureReminder1;
    
    private static Map<String, Clazz> mapQuotaMeasureReminder2;
    
    // Предшествующие документы
    private static Map<String, Clazz> mapPrecedingDoc;

    private static Map<String, Clazz> mapPrecedingDTMDocDetails;

    private static Map<String, Clazz> mapPrecedingGoods;

    // Представляемые документы
    private static Map<String, Clazz> mapPresentedDoc;

    private static Map<String, Clazz> mapPresentedLicensedGoodsDetails;

    private static Map<String, Clazz> mapDocumentPresenting;

    // Сведения о таможенных платежах
    private static Map<String, Clazz> mapGoodsItemPayment;

    private static Map<String, Clazz> mapEffectiveCustomsRate;

    // Мера нетарифного регулирования
    private static Map<String, Clazz> mapGoodsControlMeasure;

    // Мера прослеживаемости
    private static Map<String, Clazz> mapGoodsTraceabilityMeasure;

    // Сведения об уплате
    private static Map<String, Clazz> mapFactPayment;

    private static Map<String, Clazz> mapPaymentDoc;

    // Отложенный платеж
    private static Map<String, Clazz> mapDefferedPayment;

    private static Map<String, Clazz> mapPaymentScheduled;

    private static Map<String, Clazz> mapPaymentGuarantee;

    private static Map<String, Clazz> mapSignatoryRepresentative;

    private static Map<String, Clazz> mapSignatoryPerson;

    private static Map<String, Clazz> mapSigning;

    private static Map<String, Clazz> mapSigningCommunication;

    private static Map<String, Clazz> mapPowerOfAttorney;

    private static Map<String, Clazz> mapWoodDescription;

    private static Map<String, Clazz> mapAllowanceDetails;

    private static Map<String, Clazz> mapDeviationDetails;

    private static Map<String, Clazz> mapDiameterRangeDetails;

    private static Map<String, Clazz> mapDiameterRangeDetails2;

}
