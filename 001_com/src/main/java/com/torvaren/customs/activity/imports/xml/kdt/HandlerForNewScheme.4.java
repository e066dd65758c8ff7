package com.torvaren.customs.activity.imports.xml.kdt;

import com.torvaren.customs.util.Util;
import java.util.HashMap;
import java.util.Map;

public class HandlerForNewScheme extends Handler {

	/**
	 * Appends obj to the value held under id in currentInstance; when nothing is stored yet
	 * (null), obj alone becomes the new value.
	 */
	protected void setAdd(String obj, String id) {
        String s = Util.get(currentInstance, id) == null ? obj : Util.get(currentInstance, id) + obj;

        // a two-character value is moved in front of the part that follows the last "/"
        if (obj.length() == 2) {
            // When s has no "/", lastIndexOf gives -1, so the prefix is empty and obj goes to the
            // very front. Example: "123XY" becomes "XY123". On a first write (s equals obj), the
            // result is obj itself.
            StringBuilder builder = new StringBuilder(s.substring(0, s.lastIndexOf("/")+1));
            // The middle part runs from just after the last "/" to the start of the appended obj.
            // For "AB/123XY" that is substring(3, 6) = "123".
            builder.append(obj).append(s.substring(s.lastIndexOf("/")+1, s.length() - 2));
            // Reordering is done before Util.truncate, so truncate receives the final string and
            // not the raw concatenation.
            Util.set(currentInstance, Util.truncate(currentInstance, builder.toString(), id), id);
        }
        else {
            Util.set(currentInstance, Util.truncate(currentInstance, s, id), id);
        }
    }
	
	
	/**
	 * Static, so a single map is shared by every instance of this class. It is the only map here
	 * with an initializer.
	 */
	private static Map<String, Clazz> mapDeclaration = new HashMap<>(); /*Декларация  - CustomsDeclarationNew*/
    
    /**
     * These maps have no initializer and hold null until something assigns them.
     */
    private static Map<String, Clazz> mapRegisterDocumentIdDetailsSender;
    private static Map<String, Clazz> mapRegisterDocumentIdDetailsRecipient;

    private static Map<String, Clazz> mapCustomsDeclarationId; /*Номер декларации*/
    private static Map<String, Clazz> mapDeclarant; /*Декларант*/
    private static Map<String, Clazz> mapDeclarantIdCard;
    private static Map<String, Clazz> mapDeclarantAddress;
    private static Map<String, Clazz> mapDeclarantIdCardAddress;
    private static Map<String, Clazz> mapDeclarantBranch;
    private static Map<String, Clazz> mapDeclarantContacts;
    private static Map<String, Clazz> mapRegisterDocumentId; /*Регистрационный номер заявителя*/
    private static Map<String, Clazz> mapDepartureCountry; /*Код страны отправления*/
    private static Map<String, Clazz> mapDestinationCountry; /*Страна назначения*/
    private static Map<String, Clazz> mapTradeCountry; /*Страна торговли*/
    private static Map<String, Clazz> mapDeliveryTerms; /*Условия поставки (ИНКОТЕРМС)*/
    private static Map<String, Clazz> mapInvoiceValue; /*Стоимость товаров по счету-инвойсу 22 графа*/
    private static Map<String, Clazz> mapSender; /*Отправитель 2 графа*/
    private static Map<String, Clazz> mapSenderIdCard; /*Документ отправителя 2 графа*/
    private static Map<String, Clazz> mapSenderAddress; /*Адрес отправителя 2 графа*/
    private static Map<String, Clazz> mapSenderIdCardAddress; /*Документ адреса отправителя*/
    private static Map<String, Clazz> mapSenderBranch; /*Филиал/представительство отправителя 2 графа*/
    private static Map<String, Clazz> mapSenderContacts; /*Контакты отправителя 2 графа*/
    private static Map<String, Clazz> mapRecipient; /*Получатель груза*/
    private static Map<String, Clazz> mapRecipientIdCard; /*Документ получателя груза*/
    private static Map<String, Clazz> mapRecipientAddress; /*Адрес получателя груза*/
    private static Map<String, Clazz> mapRecipientIdCardAddress; /*Документ адреса получателя груза*/
    private static Map<String, Clazz> mapRecipientBranch; /*Филиал/представительство получателя*/
    private static Map<String, Clazz> mapRecipientContacts; /*Контакты получателя груза*/
    private static Map<String, Clazz> mapPayer; /*Плательщик 9 графа*/
    private static Map<String, Clazz> mapPayerIdCard; /*Документ плательщика 9 графа*/
    private static Map<String, Clazz> mapPayerAddress; /*Адрес плательщика 9 графа*/
    private static Map<String, Clazz> mapPayerIdCardAddress; /*Документ адреса плательщика*/
    private static Map<String, Clazz> mapPayerBranch; /*Филиал/представительство плательщика 9 графа*/
    private static Map<String, Clazz> mapPayerContacts; /*Контакты плательщика 9 графа*/
    private static Map<String, Clazz> mapCustomCost; /*Таможенная стоимость*/
    private static Map<String, Clazz> mapTotalAmount;
    private static Map<String, Clazz> mapCustomsValueAmount; /*Таможенная стоимость*/
    private static Map<String, Clazz> mapTotalCustomsValueAmount;
    private static Map<String, Clazz> mapCustomCostPrevious; /*Таможенная стоимость, исчисленная ранее*/
    private static Map<String, Clazz> mapOriginCountry; /*Страна происхождения*/
    private static Map<String, Clazz> mapTransactionNature; /*Характер сделки 24 графа*/
    private static Map<String, Clazz> mapGDCConsignment; /*Дополнительные сведения о грузе*/
    private static Map<String, Clazz> mapBorderTransport; /*Транспортное средство на границе 21 графа*/
    private static Map<String, Clazz> mapTransportMeans; /*Транспортное средство на границе*/
    private static Map<String, Clazz> mapArrivalDeparture; /*Код вида транспорта на границе 25 графа*/
    private static Map<String, Clazz> mapBorderCustomsOffice; /*Код таможенного органа на границе 29 графа*/
    private static Map<String, Clazz> mapGoodsLocation; /*Информация о местонахождении товаров 30 графа*/
    private static Map<String, Clazz> mapGDCGoodsItem; /*Товары*/
    private static Map<String, Clazz> mapPreferenceOriginCountryWare;
    private static Map<String, Clazz> mapGoodsMeasure;
    private static Map<String, Clazz> mapAddGoodsMeasure1;
    private static Map<String, Clazz> mapAddGoodsMeasure2;
    private static Map<String, Clazz> mapAddGoodsMeasure3;
    private static Map<String, Clazz> mapGoodsItemGroup;
    private static Map<String, Clazz> mapCommodityDescription;
    private static Map<String, Clazz> mapManufacturerDetails;
    private static Map<String, Clazz> mapGoodsGroupMeasure;
    private static Map<String, Clazz> mapDTAutomobile;
    private static Map<String, Clazz> mapVehicleModel;
    private static Map<String, Clazz> mapIPObjectRegistryId;
    private static Map<String, Clazz> mapCargoPackagePallet;
    private static Map<String, Clazz> mapContainerList;
    private static Map<String, Clazz> mapExciseStamp;
    private static Map<String, Clazz> mapCIM; /*Сведения о разделе учета перемещения*/
    private static Map<String, Clazz> mapCIMList;
    private static Map<String, Clazz> mapCIMRange; /*диапазон*/
    private static Map<String, Clazz> mapIdentificationMeansDetails; /*перечень средств идентификации*/
    private static Map<String, Clazz> mapCommonMarking; /*Маркировка и номера грузовых мест 31 графа*/
    private static Map<String, Clazz> mapMarkingList; /*список сведений об идентификации по маркировке*/
    private static Map<String, Clazz> mapMarkingRangeFirst; /*Диапазон*/
    private static Map<String, Clazz> mapMarkingRangeLast;
    private static Map<String, Clazz> mapMarkingIdDetails; /*перечень средств идентификации*/
    private static Map<String, Clazz> mapCustomsAggregatedCode;
    private static Map<String, Clazz> mapPeriodDate; /*Период освобождения от НДС*/
    private static Map<String, Clazz> mapPipelineGoods; /*Сведения о трубопроводном транспорте*/
    private static Map<String, Clazz> mapGoodsItemProcessing; /*Обработка*/
    private static Map<String, Clazz> mapProcessingDocument; /*Таможенная декларация или документ на границе*/
    private static Map<String, Clazz> mapProcessingSubject; /*Обрабатывающее лицо*/
    private static Map<String, Clazz> mapProcessingSubjectIdCard; /*Документ обрабатывающего лица*/
    private static Map<String, Clazz> mapProcessingSubjectAddress; /*Адрес обрабатывающего лица*/
    private static Map<String, Clazz> mapProcessingPlace; /*Место обработки*/
    private static Map<String, Clazz> mapProcessingPlaceAddress;
    private static Map<String, Clazz> mapProcessingProduct1; /*Обрабатываемый товар*/
    private static Map<String, Clazz> mapProcessingProduct2;
    private static Map<String, Clazz> mapProcessingProduct3;
    private static Map<String, Clazz> mapDeliveryTermsWare; /*Условия поставки (ИНКОТЕРМС) по товару*/
    private static Map<String, Clazz> mapOriginCountryWare; /*Код страны происхождения 34 графа*/
    private static Map<String, Clazz> mapPreference; /*Преференции 36 графа*/
    private static Map<String, Clazz> mapCustomsProcedure; /*Таможенная процедура*/
    private static Map<String, Clazz> mapQuotaMeasureReminder1;
    private static Map<String, Clazz> mapQuotaMeasureReminder2;
    private static Map<String, Clazz> mapPrecedingDoc; /*Предшествующий документ*/
    private static Map<String, Clazz> mapPrecedingGoods; /*Предшествующий товар*/
    private static Map<String, Clazz> mapPresentedDoc; /*Представляемые при декларировании документы*/
    private static Map<String, Clazz> mapPresentedLicensedGoodsDetails; /*Сведения о лицензируемом товаре*/
    private static Map<String, Clazz> mapDocumentPresenting; /*В случае, когда документ не прилагается*/
    private static Map<String, Clazz> mapGoodsItemPayment; /*Сведения о платежах*/
    private static Map<String, Clazz> mapEffectiveCustomsRate; /*Таможенная ставка 47 графа - сведения обложения*/
    private static Map<String, Clazz> mapGoodsControlMeasure; /*Меры нетарифного регулирования*/
    private static Map<String, Clazz> mapGoodsTraceabilityMeasure; /*Обязательный прослеживаемый товар*/
    private static Map<String, Clazz> mapGDCChangeWare; /*Изменение данных товара*/
    private static Map<String, Clazz> mapGDCFactPayment; /*Факт уплаты платежей*/
    private static Map<String, Clazz> mapGDCPaymentDoc; /*Документ уплаты*/
    private static Map<String, Clazz> mapDefferedPayment; /*Вид отсрочки по сроку*/
    private static Map<String, Clazz> mapPaymentScheduled;
    private static Map<String, Clazz> mapPaymentGuarantee; /*Сведения по об обеспечении платежа*/
    private static Map<String, Clazz> mapSignatoryRepresentative; /*Представитель*/
    private static Map<String, Clazz> mapSignatoryPerson; /*Физическое лицо*/
    private static Map<String, Clazz> mapSigning; /*Основание*/
    private static Map<String, Clazz> mapSigningCommunication; /*Контактные данные*/
    private static Map<String, Clazz> mapPowerOfAttorney; /*СВЕДЕНИЯ О ДОВЕРЕННОСТИ*/
    private static Map<String, Clazz> mapGDCSignatoryRepresentative; /*ДЕКЛАРАНТ*/
    private static Map<String, Clazz> mapGDCSignatoryPerson;
    private static Map<String, Clazz> mapGDCSigning;
    private static Map<String, Clazz> mapGDCSigningCommunication;
    private static Map<String, Clazz> mapGDCPowerOfAttorney;
    private static Map<String, Clazz> mapGDCChange; /*Данные изменения сведений о товаре*/
    private static Map<String, Clazz> mapGoodsReleaseId;
}
