package com.torvaren.customs.activity.imports.xml.kdt;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import java.util.Map;

import org.configurator.Instance;

/**
 * Handler for the new scheme. Every boolean field here is a flag that starts false.
 */
public class HandlerForNewScheme extends Handler {

    /**
     * True only when the constructor finds a KDTCommonImport or KDTEDCommonImport instance.
     */
    boolean isKDTIm = false;//Признак импорта КДТ

    boolean isDeclaration = false;//Признак Общий документ

    boolean isCustomsDeclarationId = false;

    //Адресдекларанта
    boolean isDeclarantAddress = false;//Признак Адресдекларанта
    boolean isDeclarantIdCardAddress = false;

    //Контактноелицо
    boolean isContacts = false;//Признак Контактноелицо

    boolean isGoodsShipment = false;//Признак Общая часть
    boolean isDepartureCountry = false;//Признак Страна отправления
    boolean isDestinationCountry = false;//Признак Страна назначения
    boolean isTradeCountry = false;//Признак Страна торговли
    boolean isDeliveryTerms = false;//Признак Условия поставки
    boolean isInvoiceValue = false;//Валюта инвойса

    boolean haveAttribute = false;//Признак наличия атрибутов

    boolean isSenderIdCardAddress = false;
    //Адрес отправителя
    boolean isSenderAddress = false;//Признак Адрес отправителя
    boolean isSenderIdCard = false;

    boolean isRecipientIdCardAddress = false;
    //Адресполучателя
    boolean isRecipientAddress = false;//Признак Адресполучателя
    boolean isRecipientIdCard = false;

    boolean isPayerIdCardAddress = false;
    //Адресплательщика
    boolean isPayerAddress = false;//Признак Адресплательщика
    boolean isPayerIdCard = false;

    boolean isCustomCost = false;//признак "Текущая таможенная стоимость:"
    boolean isTotalCost = false;

    boolean isCustomsValueAmount = false;//Признак таможенной стоимости
    boolean isTotalCustomsValueAmount = false;//Признак итоговой Тмс

    boolean isCustomCostPrevious = false;

    boolean isOriginCountry = false;//Признак Страна происхождения

    //Свойства сделки
    boolean isTransactionNature = false;//Признак Свойства сделки

    boolean isGDCConsignment = false;//Признак Общие данные по партии

    boolean isBorderTransport = false;
    boolean isTransportMeans = false;

    boolean isArrivalDeparture = false;

    boolean isBorderCustomsOffice = false;

    //Сведенияо месте нахожденияДокументов и товара
    boolean isGoodsLocation = false;

    boolean isGDCGoodsItem = false;

    boolean isGoodsDescription = false;//Признак Описание товара
    boolean isGoodsMeasure = false;
    boolean isAddGoodsMeasure = false;//Признак Единица измерения
    /**
     * These counters are short, so they hold at most 32767; one more increment wraps to a negative
     * value.
     */
    short countAddGoodsMeasure = 0;//количество доп.единиц измерения
    short countGoodsDescription = 0;//количество описаний
    boolean isCommodityGroupItem = false;
    boolean isGoodsItemGroup = false;
    boolean isGoodsGroupMeasure = false;
    boolean isManufacturerDetails = false;
    boolean isDTAutomobile = false;//Признак Данные по разделу автомобиль
    boolean isVehicleModel = false;//Признак Модель автомобиля

    boolean isIPObjectRegistryId = false;//ИДобъектаинтеллкуальнойсобственности
    boolean isCargoPackagePallet = false;//Признак для добавления данных паллета в контейнеры
    boolean isContainerList = false;
    boolean isExciseStamp = false;//Признак для добавления дополнительной информации марки акцизной
    boolean isCIM = false; // Признак Общие данные Средства идентификации транспорта
    boolean isCIMList = false; //Признак Общие данные Средства идентификации транспорта Перечисление
    boolean isCIMRange = false; //Признак Общие данные Средства идентификации транспорта Диапазон
    boolean isIdentificatonMeansDetails = false; //ИДСредстваИдентификацииТранспорта

    boolean isCommonMarking = false; // Признак Общие характеристики маркировки
    boolean isMarkingList = false; //Признак Общие данные Средства идентификации маркировки Перечисление
    boolean isMarkingRange = false; //Признак Общие данные Средства идентификации маркировки Диапазон
    boolean isFirstMarkingRange = false;
    boolean isLastMarkingRange = false;
    boolean isMarkingIdDetailsFromList = false;
    boolean isMarkingIdDetailsFromRangeFirst = false;
    boolean isMarkingIdDetailsFromRangeLast = false;
    boolean isCustomsAggregatedCode = false; // Код многооборотности товаров


    boolean isPeriodDate = false;
    boolean isPipelineGoods = false;
    boolean isGoodsItemProcessing = false;
    boolean isRateOfYieldText = false;
    boolean isGoodsIdentificationMethodText = false;
    boolean isGoodsSubstituteText = false;
    boolean isProcessingDocument = false;
    boolean isProcessingSubject = false;
    boolean isProcessingSubjectIdCard = false;
    boolean isProcessingSubjectAddress = false;
    boolean isProcessingPlace = false;
    boolean isProcessingPlaceAddress = false;
    boolean isProcessingProduct = false;
    boolean isDeliveryTermsWare = false;
    boolean isOriginCountryWare = false;
    boolean isPreferenceCountryWare = false;
    boolean isPreference = false;


    boolean isCustomsProcedure = false;//Признак Код процедуры и его атрибуты

    boolean isQuotaMeasureReminder = false;
    boolean isPrecedingDoc = false;
    boolean isPrecedingGoods = false;
    boolean isPresentedDoc = false;
    boolean isPresentedDocDetails = false;
    boolean isPresentedLicensedGoods = false;

    boolean isCustomsPayment = false;//Таможенные платежи
    boolean isEffectiveCustomsRate = false;//Действующие ставки
    boolean isGoodsControlMeasure = false;//Меры государственного контроля
    boolean isGoodsTraceabilityMeasure = false;
    boolean isGDCChangeWare = false;

    //Сведоплате
    boolean isGDCFactPayment = false;//Признак Сведоплате
    /**
     * Both currency codes are null until assigned, since neither has an initialiser nor is set by
     * the constructor.
     */
    private String factPaymentCurrencyCode;//Код валюты при уплате таможенных платежей
    private String factPaymentBeforeCurrencyCode;
    boolean isGDCPaymentDoc = false;
    //Сведенияооплатеотлагаемой
    boolean isDefferedPayment = false;//Признак Сведенияооплатеотлагаемой

    boolean isSignatoryRepresentative = false;
    boolean isSignatoryPerson = false;//Признак Лицо
    boolean isSigning = false;//Признак Основания полномочий
    boolean isSigningCommunication = false;
    boolean isPowerOfAttorney = false;//Признак Доверенность

    boolean isGDCSignatoryRepresentative = false;
    boolean isGDCSignatoryPerson = false;//Признак Лицо
    boolean isGDCSigning = false;//Признак Основания полномочий
    boolean isGDCSigningCommunication = false;
    boolean isGDCPowerOfAttorney = false;//Признак Доверенность

    boolean isGDCChange = false;

    boolean isGoodsReleaseId = false;
    /**
     * The buffers start empty rather than null.
     */
    StringBuffer goodsReleaseId = new StringBuffer("");
    StringBuffer goodsReleaseIdDate = new StringBuffer("");
    boolean isUeo = false;
    boolean isProcessingOperation = false;
    boolean isUeoSender = false;
    boolean isUeoRecipient = false;
    boolean isDtmDocDetails = false;
    StringBuffer customsDeclarationId = new StringBuffer("");
    //Хранение значений
    Map<Clazz, StringBuffer> mapAttr;


    /**
     * Unlike the flags and the short counters, these two counters start at 1, not 0.
     */
    int processingKindCode = 1;
    int countQuotaMeasure = 1;
    String contactListName;


    /**
     * Makes the given instance both the declaration root and the current instance, and puts it
     * first in nodes, so the root is on the node list before any element is handled.
     */
    public HandlerForNewScheme(Context ctx, Instance instance) {
        super(ctx, instance);

        this.decl = instance;
        this.currentInstance = instance;
        nodes.add(this.currentInstance);
        // store() runs before declarationDate is set, so the date below is written to an instance
        // that has already been stored.
        currentInstance.store();

        // Only the KDTCommonImport and KDTEDCommonImport types set isKDTIm; any other instance
        // type leaves it false.
        if (Util.instanceOf(instance, "KDTCommonImport") || Util.instanceOf(instance, "KDTEDCommonImport")) {
            isKDTIm = true;
        }

        // ctx is assigned here as well as being passed to the super constructor.
        this.ctx = ctx;

        // declarationDate always comes from the current date at construction, not from the
        // imported document.
        Util.set(this.currentInstance, Util.getCurrentDate(), "declarationDate");
    }
}
