package com.torvaren.customs.activity.imports.xml.kdt;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Lookup tables for one declaration document, one table per XML context. Each key is an element
 * name written with its namespace prefix, as "csdo:Name" or "casdo:Name". A key of the form
 * "element@attr" addresses an attribute of that element. Each value is a Clazz built from a target
 * name, plus a Java type for non-text targets and a pattern for dates. Many element names occur in
 * several tables with different targets, so an element is resolved by the table chosen for its
 * context, not by its name alone. HashMap keeps no insertion order, so the order of the put calls
 * carries no meaning.
 */
public class HandlerForNewScheme extends Handler {

    /**
     * This is the only table created in its declaration; all the others are assigned inside the
     * static block. Java runs static field initializers and static blocks in textual order, so
     * this HashMap exists before the block's first put on it. Without this initializer that put
     * would throw NullPointerException while the class is being loaded.
     */
    private static Map<String, Handler.Clazz> mapDeclaration = new HashMap<>();                         //ДТ
    private static Map<String, Handler.Clazz> mapRegisterDocumentIdDetailsSender;                       //ДТ.Отправитель.УИНО
    private static Map<String, Handler.Clazz> mapRegisterDocumentIdDetailsRecipient;                     //ДТ.Получатель.УИНО
    private static Map<String, Handler.Clazz> mapCustomsDeclarationId;                                   //ДТ.РегистрационныйНомерИЕ
    private static Map<String, Handler.Clazz> mapDeclarant;                                              //ДТ.Декларант
    private static Map<String, Handler.Clazz> mapDeclarantIdCard;                                        //ДТ.Декларант.ДоверясейЛицо
    private static Map<String, Handler.Clazz> mapDeclarantAddress;                                       //ДТ.Декларант.Адрес
    private static Map<String, Handler.Clazz> mapDeclarantIdCardAddress;                                 //ДТ.Декларант.ДоверясейЛицо.Адрес
    private static Map<String, Handler.Clazz> mapDeclarantBranch;                                        //ДТ.Декларант.Филиал
    private static Map<String, Handler.Clazz> mapDeclarantContacts;                                      //ДТ.Декларант.ДоверясейЛицо.КоммуникационныйКанал
    private static Map<String, Handler.Clazz> mapRegisterDocumentId;                                     //ДТ.РегистрационныйНомерУЭО
    private static Map<String, Handler.Clazz> mapDepartureCountry;                                       //ДТ.СтранаОтправления
    private static Map<String, Handler.Clazz> mapDestinationCountry;                                     //ДТ.СтранаНазначения
    private static Map<String, Handler.Clazz> mapTradeCountry;                                           //ДТ.СтранаТорговая
    private static Map<String, Handler.Clazz> mapDeliveryTerms;                                          //ДТ.УсловиеПоставки
    private static Map<String, Handler.Clazz> mapInvoiceValue;                                          //ДТ.СтоимостьПоСчетуМал
    private static Map<String, Handler.Clazz> mapSender;                                                 //ДТ.Отправитель
    private static Map<String, Handler.Clazz> mapSenderIdCard;                                           //ДТ.Отправитель.ДоверясейЛицо
    private static Map<String, Handler.Clazz> mapSenderAddress;                                          //ДТ.Отправитель.Адрес
    private static Map<String, Handler.Clazz> mapSenderIdCardAddress;                                    //ДТ.Отправитель.ДоверясейЛицо.Адрес
    private static Map<String, Handler.Clazz> mapSenderBranch;                                           //ДТ.Отправитель.Филиал
    private static Map<String, Handler.Clazz> mapSenderContacts;                                         //ДТ.Отправитель.ДоверясейЛицо.КоммуникационныйКанал
    private static Map<String, Handler.Clazz> mapRecipient;                                              //ДТ.Получатель
    private static Map<String, Handler.Clazz> mapRecipientIdCard;                                        //ДТ.Получатель.ДоверясейЛицо
    private static Map<String, Handler.Clazz> mapRecipientAddress;                                       //ДТ.Получатель.Адрес
    private static Map<String, Handler.Clazz> mapRecipientIdCardAddress;                                 //ДТ.Получатель.ДоверясейЛицо.Адрес
    private static Map<String, Handler.Clazz> mapRecipientBranch;                                        //ДТ.Получатель.Филиал
    private static Map<String, Handler.Clazz> mapRecipientContacts;                                      //ДТ.Получатель.ДоверясейЛицо.КоммуникационныйКанал
    private static Map<String, Handler.Clazz> mapPayer;                                                  //ДТ.Плательщик
    private static Map<String, Handler.Clazz> mapPayerIdCard;                                            //ДТ.Плательщик.ДоверясейЛицо
    private static Map<String, Handler.Clazz> mapPayerAddress;                                           //ДТ.Плательщик.Адрес
    private static Map<String, Handler.Clazz> mapPayerIdCardAddress;                                     //ДТ.Плательщик.ДоверясейЛицо.Адрес
    private static Map<String, Handler.Clazz> mapPayerBranch;                                            //ДТ.Плательщик.Филиал
    private static Map<String, Handler.Clazz> mapPayerContacts;                                          //ДТ.Плательщик.ДоверясейЛицо.КоммуникационныйКанал
    private static Map<String, Handler.Clazz> mapCustomCost;                                             //ДТ.СтоимостьТаможенная
    private static Map<String, Handler.Clazz> mapTotalAmount;                                            //ДТ.ОбщаяСуммаСудаПеревозчика
    private static Map<String, Handler.Clazz> mapCustomsValueAmount;                                    //ДТ.СтоимостьТаможеннаяГруз
    private static Map<String, Handler.Clazz> mapTotalCustomsValueAmount;                               //ДТ.СтоимостьТаможеннаяГрузОбщая
    private static Map<String, Handler.Clazz> mapCustomCostPrevious;                                    //ДТ.СтоимостьТаможеннаяПредыдущая
    private static Map<String, Handler.Clazz> mapOriginCountry;                                          //ДТ.СтранаПроисхожденияПартии
    private static Map<String, Handler.Clazz> mapTransactionNature;                                      //ДТ.ЭкономическийХарактерСделки
    private static Map<String, Handler.Clazz> mapGDCConsignment;                                        //ДТ.Партия
    private static Map<String, Handler.Clazz> mapBorderTransport;                                        //ДТ.ТранспортнаяГраница
    private static Map<String, Handler.Clazz> mapTransportMeans;                                         //ДТ.ТранспортноеСредство
    private static Map<String, Handler.Clazz> mapArrivalDeparture;                                       //ДТ.ТранспортОтправленияПрибытия
    private static Map<String, Handler.Clazz> mapBorderCustomsOffice;                                    //ДТ.ТаможняГраницы
    private static Map<String, Handler.Clazz> mapGoodsLocation;                                          //ДТ.МестоНахожденияТоваров
    private static Map<String, Handler.Clazz> mapGDCGoodsItem;                                           //ДТ.Товар
    private static Map<String, Handler.Clazz> mapPreferenceOriginCountryWare;                            //ДТ.Товар.ВозможнаяПреференция.СтранаПроисхожденияТовара
    private static Map<String, Handler.Clazz> mapGoodsMeasure;                                           //ДТ.Товар.ЕдиницаИзмеренияЦены
    private static Map<String, Handler.Clazz> mapAddGoodsMeasure1;                                       //ДТ.Товар.ДополнительноеКоличество
    private static Map<String, Handler.Clazz> mapAddGoodsMeasure2;                                       //ДТ.Товар.ДополнительноеКоличествоАкцизное
    private static Map<String, Handler.Clazz> mapAddGoodsMeasure3;                                       //ДТ.Товар.ДополнительноеКоличествоКПошлине
    private static Map<String, Handler.Clazz> mapGoodsItemGroup;                                         //ДТ.Товар.ГоловнойТоварУпРазмещения
    private static Map<String, Handler.Clazz> mapCommodityDescription;                                   //ДТ.Товар.ОписаниеТовара
    private static Map<String, Handler.Clazz> mapManufacturerDetails;                                    //ДТ.Товар.СведенияПроизводителе
    private static Map<String, Handler.Clazz> mapGoodsGroupMeasure;                                      //ДТ.Товар.ТоварВКонтейнере
    private static Map<String, Handler.Clazz> mapDTAutomobile;                                           //ДТ.Товар.ТСЭлектротехническаяУСЗИНомер
    private static Map<String, Handler.Clazz> mapVehicleModel;                                           //ДТ.Товар.AUTOPATRANSPORTTSMarkaModelNAMETS
    private static Map<String, Handler.Clazz> mapIPObjectRegistryId;                                     //ДТ.Товар.ОбъектИнтеллектуальнойСобственностиРегистрационныйНомер
    private static Map<String, Handler.Clazz> mapCargoPackagePallet;                                     //ДТ.МестоАдрес
    private static Map<String, Handler.Clazz> mapContainerList;                                          //ДТ.ПеречислениеКонтейнеров
    private static Map<String, Handler.Clazz> mapExciseStamp;                                            //ДТ.МестаАкцизнаяМаркеровКоличество
    private static Map<String, Handler.Clazz> mapCIM;                                                    //ДТ.ИдентификацияМеста КИЗ
    private static Map<String, Handler.Clazz> mapCIMList;                                                //ДТ.ИдентификацияМеста.ВизуальныйИдентификаторСредстваИдентификации КИЗ
    private static Map<String, Handler.Clazz> mapCIMRange;                                                //ДТ.ИдентификацияМеста.ВизуальныйИдентификаторСредстваИдентификациНумерация КИЗ
    private static Map<String, Handler.Clazz> mapIdentificationMeansDetails;                              //ДТ.ИдентификацияМеста СредстваИдентификации
    private static Map<String, Handler.Clazz> mapCommonMarking;                                          //ДТ.ИдентификацияМеста ОбщееКоличество
    private static Map<String, Handler.Clazz> mapMarkingList;                                            //ДТ.ИдентификацияМеста Перечисление

    static {
    // This block runs once, when the class is initialised, and the JVM finishes it before any
    // thread can use the tables. HashMap.put replaces the earlier value for an equal key, so a
    // second put with a key already in the same table keeps only the later target. Keys are
    // compared as whole strings: "csdo:EDocDateTime" is not found under "EDocDateTime", or under
    // the same local name with another prefix. Every date target uses "yyyy-MM-dd": four-digit
    // year, two-digit month and two-digit day, with no time part. Uppercase MM is month; lowercase
    // mm would mean minutes.
    mapDeclaration.put("csdo:EDocDateTime", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));              //ДТ.ДатаУчетаПодачи
    // Short target, so only values from -32768 to 32767 fit; 40000 does not. In
    // mapPaymentScheduled the same element csdo:ObjectOrdinal goes to an Integer, so its range
    // depends on the table.
    mapDeclaration.put("csdo:ObjectOrdinal", new Clazz("kdtNumber", Short.class));                                  //ДТ.НомерДТ
    // Dotted targets pair a holder name with a property name. The leading capital in
    // DeclarationKind and CustomsMode is part of the name as used.
    mapDeclaration.put("casdo:DeclarationFeatureCode", new Clazz("DeclarationKind.code"));                          //ДТ.КодВидДекларатацииПоПорядкуЗаполнения
    mapDeclaration.put("casdo:CustomsProcedureCode", new Clazz("CustomsMode.code"));                                //ДТ.РежимЭкономическийМоментВозникновения
    // Both specification counts are Short and share the 32767 upper limit.
    mapDeclaration.put("casdo:LoadingListsQuantity", new Clazz("specificationCount", Short.class));                 //ДТ.КоличествоСпецификацийЧисло
    mapDeclaration.put("casdo:LoadingListsPageQuantity", new Clazz("specListCount", Short.class));                  //ДТ.КоличествоЛистовСпецификаций
    // Integer target, up to 2147483647. casdo:CargoQuantity is Integer in mapCargoPackagePallet as
    // well.
    mapDeclaration.put("casdo:CargoQuantity", new Clazz("placeCount", Integer.class));                              //ДТ.СведенияПоРаспределению
    mapDeclaration.put("casdo:InternalDocId", new Clazz("outNumber"));                                              //ДТ.НомерВнутреннийТабельИлиСъемХранения
    mapDeclaration.put("casdo:EDocIndicatorCode", new Clazz("ElectronicDocumentSign"));                             //ДТ.ВидДокумента

    // Each remaining table follows the same order: assign a new HashMap first, then put into it. A
    // put placed above its table's assignment would meet a null field.
    mapRegisterDocumentIdDetailsSender = new HashMap<>();
    // The sender and recipient registration tables have the same two keys and differ only in
    // target prefix.
    mapRegisterDocumentIdDetailsSender.put("csdo:UnifiedCountryCode", new Clazz("senderUnifiedCountry.alpha2"));		//ДТ.Отправитель.УИНО.КодЦифровыйСтраны
    mapRegisterDocumentIdDetailsSender.put("casdo:RegistrationNumberId", new Clazz("senderRegNumberForeignUEO"));		//ДТ.Отправитель.УИНО.РегистрационныйНомер

    mapRegisterDocumentIdDetailsRecipient = new HashMap<>();
    mapRegisterDocumentIdDetailsRecipient.put("csdo:UnifiedCountryCode", new Clazz("recipientUnifiedCountry.alpha2"));					//ДТ.Получатель.УИНО.КодЦифровыйСтраны
    mapRegisterDocumentIdDetailsRecipient.put("casdo:RegistrationNumberId", new Clazz("recipientRegNumberForeignUEO"));					//ДТ.Получатель.УИНО.РегистрационныйНомер

    mapCustomsDeclarationId = new HashMap<>();
    mapCustomsDeclarationId.put("csdo:CustomsOfficeCode", new Clazz("CorrectionRegNum"));                              //ДТ.РегистрационныйНомерИЕ.ТаможенныйОрганКод
    mapCustomsDeclarationId.put("csdo:DocCreationDate", new Clazz("DTdeclarationDate", Date.class, "yyyy-MM-dd"));    //ДТ.РегистрационныйНомерИЕ.ДатаСоздания
    mapCustomsDeclarationId.put("casdo:CustomsDocumentId", new Clazz("CorrectionRegNum"));                              //ДТ.РегистрационныйНомерИЕ.НомерДокумента

    mapDeclarant = new HashMap<>();
    // The full name goes to the id-card holder (declarantIdCard.FIO), while the brief name goes to
    // declarant itself. The sender, recipient, payer and processing-subject tables split the two
    // names the same way.
    mapDeclarant.put("csdo:SubjectName", new Clazz("declarantIdCard.FIO"));						//ДТ.Декларант.Наименование 
    mapDeclarant.put("csdo:SubjectBriefName", new Clazz("declarant.name"));						//ДТ.Декларант.СокращенноеНаименование 
    mapDeclarant.put("csdo:TaxpayerId", new Clazz("declarant.code"));							//ДТ.Декларант.НомерНалогоплательщика
    // casdo:PersonId lands on the id-card holder as numberRB, beside the document number that
    // mapDeclarantIdCard sets.
    mapDeclarant.put("casdo:PersonId", new Clazz("declarantIdCard.numberRB"));					//ДТ.Декларант.ИдентификационныйНомерЛица 

    mapDeclarantIdCard = new HashMap<>();
    // Kind name and kind code go to declarantIdentityCard; document number and date go to
    // declarantIdCard. These are two distinct holders with similar names, and renaming one to the
    // other would merge them.
    mapDeclarantIdCard.put("csdo:DocKindName", new Clazz("declarantIdentityCard.name"));						//ДТ.Декларант.ДоверясейЛицо.ВидДокументаНаименование
    mapDeclarantIdCard.put("csdo:IdentityDocKindCode", new Clazz("declarantIdentityCard.code"));				//ДТ.Декларант.ДоверясейЛицо.ВидДокументаКод
    mapDeclarantIdCard.put("csdo:DocId", new Clazz("declarantIdCard.number"));									//ДТ.Декларант.ДоверясейЛицо.НомерДокумента
    mapDeclarantIdCard.put("csdo:DocCreationDate", new Clazz("declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));       //ДТ.Декларант.ДоверясейЛицо.ДатаВыдачи

    mapDeclarantAddress = new HashMap<>();
    // The address country goes to its own holder, declarantOrgRegCountryCode, while the other
    // address parts go to declarant.
    mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgRegCountryCode.alpha2"));	//ДТ.Декларант.Адрес.КодЦифровыйСтраны
    mapDeclarantAddress.put("csdo:RegionName", new Clazz("declarant.region"));									//ДТ.Декларант.Адрес.Регион
    mapDeclarantAddress.put("csdo:DistrictName", new Clazz("declarant.district"));								//ДТ.Декларант.Адрес.Район
    mapDeclarantAddress.put("csdo:CityName", new Clazz("declarant.city"));										//ДТ.Декларант.Адрес.НаселенныйПункт
    // StreetName fills streetHouse, yet building and room numbers still have their own targets,
    // house and room.
    mapDeclarantAddress.put("csdo:StreetName", new Clazz("declarant.streetHouse"));								//ДТ.Декларант.Адрес.Улица
    mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz("declarant.house"));								//ДТ.Декларант.Адрес.НомерДома
    mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz("declarant.room"));									//ДТ.Декларант.Адрес.НомерПомещения
    mapDeclarantAddress.put("csdo:PostCode", new Clazz("declarant.postalCode"));								//ДТ.Декларант.Адрес.ПочтовыйИндекс

    mapDeclarantIdCardAddress = new HashMap<>();
    // This table has the same eight keys as mapDeclarantAddress; only the targets move to
    // declarantIdCard and declarantIdCardRegCountry.
    mapDeclarantIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantIdCardRegCountry.alpha2"));	//ДТ.Декларант.ДоверясейЛицо.Адрес.КодЦифровыйСтраны
    mapDeclarantIdCardAddress.put("csdo:RegionName", new Clazz("declarantIdCard.region"));						//ДТ.Декларант.ДоверясейЛицо.Адрес.Регион
    mapDeclarantIdCardAddress.put("csdo:DistrictName", new Clazz("declarantIdCard.district"));						//ДТ.Декларант.ДоверясейЛицо.Адрес.Район
    mapDeclarantIdCardAddress.put("csdo:CityName", new Clazz("declarantIdCard.city"));							//ДТ.Декларант.ДоверясейЛицо.Адрес.НаселенныйПункт
    mapDeclarantIdCardAddress.put("csdo:StreetName", new Clazz("declarantIdCard.streetHouse"));					//ДТ.Декларант.ДоверясейЛицо.Адрес.Улица
    mapDeclarantIdCardAddress.put("csdo:BuildingNumberId", new Clazz("declarantIdCard.house"));					//ДТ.Декларант.ДоверясейЛицо.Адрес.НомерДома
    mapDeclarantIdCardAddress.put("csdo:RoomNumberId", new Clazz("declarantIdCard.room"));						//ДТ.Декларант.ДоверясейЛицо.Адрес.НомерПомещения
    mapDeclarantIdCardAddress.put("csdo:PostCode", new Clazz("declarantIdCard.postalCode"));					//ДТ.Декларант.ДоверясейЛицо.Адрес.ПочтовыйИндекс

    mapDeclarantBranch = new HashMap<>();
    // Branch identity and branch address share this one table, whereas the declarant's own address
    // has a separate table. So branch name, tax id and address elements are all resolved here.
    mapDeclarantBranch.put("csdo:SubjectBriefName", new Clazz("declarantBranch.name"));							//ДТ.Декларант.Филиал.СокращенноеНаименование
    mapDeclarantBranch.put("csdo:TaxpayerId", new Clazz("declarantBranch.code"));								//ДТ.Декларант.Филиал.НомерНалогоплательщика
    mapDeclarantBranch.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgBranchCountry.alpha2"));			//ДТ.Декларант.Филиал.Адрес.КодЦифровыйСтраны
    mapDeclarantBranch.put("csdo:RegionName", new Clazz("declarantBranch.region"));								//ДТ.Декларант.Филиал.Адрес.Регион
    mapDeclarantBranch.put("csdo:DistrictName", new Clazz("declarantBranch.district"));							//ДТ.Декларант.Филиал.Адрес.Район
    mapDeclarantBranch.put("csdo:CityName", new Clazz("declarantBranch.city"));									//ДТ.Декларант.Филиал.Адрес.НаселенныйПункт
    mapDeclarantBranch.put("csdo:StreetName", new Clazz("declarantBranch.streetHouse"));						//ДТ.Декларант.Филиал.Адрес.Улица
    mapDeclarantBranch.put("csdo:BuildingNumberId", new Clazz("declarantBranch.house"));						//ДТ.Декларант.Филиал.Адрес.НомерДома
    mapDeclarantBranch.put("csdo:RoomNumberId", new Clazz("declarantBranch.room"));								//ДТ.Декларант.Филиал.Адрес.НомерПомещения
    mapDeclarantBranch.put("csdo:PostCode", new Clazz("declarantBranch.postalCode"));							//ДТ.Декларант.Филиал.Адрес.ПочтовыйИндекс

    mapDeclarantContacts = new HashMap<>();
    // These targets carry no owner prefix, unlike the neighbouring tables. The same
    // code/name/contact triple repeats for sender, recipient, payer and both signing contexts, so
    // the target names alone do not tell whose contact a value belongs to.
    mapDeclarantContacts.put("csdo:CommunicationChannelCode", new Clazz("code"));               //ДТ.Декларант.Коммуникация.Кайал КодВидаКоммуникации
    mapDeclarantContacts.put("csdo:CommunicationChannelName", new Clazz("name"));               //ДТ.Декларант.Коммуникация.Кайал КодВидаКоммуникации з НаимВида
    mapDeclarantContacts.put("csdo:CommunicationChannelId", new Clazz("contact"));              //ДТ.Декларант.Коммуникация.Кайал ИдКоммуникации

    mapRegisterDocumentId = new HashMap<>();
    // casdo:RegistrationNumberId goes to declarantRegistrationNumber.licenseNumber here. In the
    // sender and recipient registration tables it goes to senderRegNumberForeignUEO and
    // recipientRegNumberForeignUEO.
    mapRegisterDocumentId.put("csdo:UnifiedCountryCode", new Clazz("declarantUeoCountry.alpha2"));		//ДТ.РегистрационныйНомерУЭО.КодЦифровыйСтраны 
    mapRegisterDocumentId.put("casdo:RegistrationNumberId", new Clazz("declarantRegistrationNumber.licenseNumber"));		//ДТ.РегистрационныйНомерУЭО.РегистрационныйНомер 				

    mapDepartureCountry = new HashMap<>();
    // Country tables give the country code to an alpha2 property and the territory code to a
    // separate ...Region holder.
    mapDepartureCountry.put("casdo:CACountryCode", new Clazz("DispatchCountry.alpha2"));				    //ДТ.СтранаОтправления.КодЦифровыйСтраны 
    mapDepartureCountry.put("casdo:ShortCountryName", new Clazz("DispatchCountry.short"));				    //ДТ.СтранаОтправления.СтрокаРбКода 
    mapDepartureCountry.put("csdo:TerritoryCode", new Clazz("DispatchCountryRegion.code"));				    //ДТ.СтранаОтправления.КодРегион 

    mapDestinationCountry = new HashMap<>();
    mapDestinationCountry.put("casdo:CACountryCode", new Clazz("DestinationCountry.alpha2"));			    //ДТ.СтранаНазначения.КодЦифровыйСтраны 
    mapDestinationCountry.put("casdo:ShortCountryName", new Clazz("DestinationCountry.short"));			    //ДТ.СтранаНазначения.СтрокаРбКода 
    mapDestinationCountry.put("csdo:TerritoryCode", new Clazz("DestinationCountryRegion.code"));		    //ДТ.СтранаНазначения.КодРегион 

    mapTradeCountry = new HashMap<>();
    mapTradeCountry.put("casdo:CACountryCode", new Clazz("TradeCountry.alpha2"));						    //ДТ.СтранаТорговая.КодЦифровыйСтраны 
    mapTradeCountry.put("csdo:TerritoryCode", new Clazz("TradeCountryRegion.code"));					    //ДТ.СтранаТорговая.КодРегион 

    mapDeliveryTerms = new HashMap<>();
    // This table has the same three keys and targets as mapDeliveryTermsWare. They are separate
    // HashMap objects, so an edit to one is not seen through the other.
    mapDeliveryTerms.put("casdo:DeliveryTermsCode", new Clazz("deliveryTerms.code"));						//ДТ.УсловиеПоставки.КодУсловийПоставки 
    mapDeliveryTerms.put("casdo:PlaceName", new Clazz("deliveryPlace"));									//ДТ.УсловиеПоставки.ПеречислениеНаименование 
    mapDeliveryTerms.put("casdo:DeliveryKindCode", new Clazz("deliveryTermsRB.code"));						//ДТ.УсловиеПоставки.КодВидаПоставки 

    mapInvoiceValue = new HashMap<>();

    mapSender = new HashMap<>();
    mapSender.put("csdo:SubjectName", new Clazz("senderIdCard.FIO"));											//ДТ.Отправитель.Наименование 
    mapSender.put("csdo:SubjectBriefName", new Clazz("sender.name"));											//ДТ.Отправитель.СокращенноеНаименование 
    mapSender.put("csdo:TaxpayerId", new Clazz("sender.uniqueNumber"));											//ДТ.Отправитель.УНП
    mapSender.put("csdo:TaxpayerId", new Clazz("sender.code"));													//ДТ.Отправитель.НомерНалогоплательщика 
    mapSender.put("casdo:PersonId", new Clazz("senderIdCard.numberRB"));										//ДТ.Отправитель.ИдентификационныйНомерЛица 
    // EqualIndicator is read as Boolean into a sender-specific flag. The recipient and payer
    // tables do the same into their own flags.
    mapSender.put("casdo:EqualIndicator", new Clazz("senderDeclarantEqualFlag", Boolean.class));				//ДТ.Отправитель.ПризнакСовпадения 
    // This element and csdo:PostCode in mapSenderAddress both name sender.postalCode as their
    // target.
    mapSender.put("casdo:ExchangePostOfficeCode", new Clazz("sender.postalCode"));								//ДТ.Отправитель.КодВедомственногоПочтовогоОтделения 

    mapSenderIdCard = new HashMap<>();
    // The sender id card uses the same split as the declarant: kind name and code go to
    // senderIdentityCard, number and date go to senderIdCard.
    mapSenderIdCard.put("csdo:DocKindName", new Clazz("senderIdentityCard.name"));						//ДТ.Отправитель.ДоверясейЛицо.ВидДокументаНаименование 
    mapSenderIdCard.put("csdo:IdentityDocKindCode", new Clazz("senderIdentityCard.code"));				//ДТ.Отправитель.ДоверясейЛицо.ВидДокументаКод 
    mapSenderIdCard.put("csdo:DocId", new Clazz("senderIdCard.number"));									//ДТ.Отправитель.ДоверясейЛицо.НомерДокумента 
    mapSenderIdCard.put("csdo:DocCreationDate", new Clazz("senderIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));						//ДТ.Отправитель.ДоверясейЛицо.ДатаВыдачи 

    mapSenderAddress = new HashMap<>();
    mapSenderAddress.put("csdo:UnifiedCountryCode", new Clazz("senderOrgRegCountryCode.alpha2"));			//ДТ.Отправитель.Адрес.КодЦифровыйСтраны 
    mapSenderAddress.put("csdo:RegionName", new Clazz("sender.region"));									//ДТ.Отправитель.Адрес.Регион 
    mapSenderAddress.put("csdo:DistrictName", new Clazz("sender.district"));								//ДТ.Отправитель.Адрес.Район 
    mapSenderAddress.put("csdo:CityName", new Clazz("sender.city"));										//ДТ.Отправитель.Адрес.НаселенныйПункт 
    mapSenderAddress.put("csdo:StreetName", new Clazz("sender.streetHouse"));								//ДТ.Отправитель.Адрес.Улица 
    mapSenderAddress.put("csdo:BuildingNumberId", new Clazz("sender.house"));								//ДТ.Отправитель.Адрес.НомерДома 
    mapSenderAddress.put("csdo:RoomNumberId", new Clazz("sender.room"));									//ДТ.Отправитель.Адрес.НомерПомещения 
    mapSenderAddress.put("csdo:PostCode", new Clazz("sender.postalCode"));									//ДТ.Отправитель.Адрес.ПочтовыйИндекс 

    mapSenderIdCardAddress = new HashMap<>();
    mapSenderIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("senderIdCardRegCountry.alpha2"));		//ДТ.Отправитель.ДоверясейЛицо.Адрес.КодЦифровыйСтраны 
    mapSenderIdCardAddress.put("csdo:RegionName", new Clazz("senderIdCard.region"));						//ДТ.Отправитель.ДоверясейЛицо.Адрес.Регион 
    mapSenderIdCardAddress.put("csdo:DistrictName", new Clazz("senderIdCard.district"));					//ДТ.Отправитель.ДоверясейЛицо.Адрес.Район 
    mapSenderIdCardAddress.put("csdo:CityName", new Clazz("senderIdCard.city"));							//ДТ.Отправитель.ДоверясейЛицо.Адрес.НаселенныйПункт 
    mapSenderIdCardAddress.put("csdo:StreetName", new Clazz("senderIdCard.streetHouse"));					//ДТ.Отправитель.ДоверясейЛицо.Адрес.Улица 

    mapSenderIdCardAddress.put("csdo:BuildingNumberId", new Clazz("senderIdCard.house"));					//ДТ.Отправитель.ДоверясейЛицо.Адрес.НомерДома 
    mapSenderIdCardAddress.put("csdo:RoomNumberId", new Clazz("senderIdCard.room"));						//ДТ.Отправитель.ДоверясейЛицо.Адрес.НомерПомещения 
    mapSenderIdCardAddress.put("csdo:PostCode", new Clazz("senderIdCard.postalCode"));						//ДТ.Отправитель.ДоверясейЛицо.Адрес.ПочтовыйИндекс 

    mapSenderBranch = new HashMap<>();
    mapSenderBranch.put("csdo:SubjectBriefName", new Clazz("senderBranch.name"));							//ДТ.Отправитель.Филиал.СокращенноеНаименование 
    // The sender branch's TaxpayerId fills uniqueNumber, while the declarant, recipient and payer
    // branches fill code.
    mapSenderBranch.put("csdo:TaxpayerId", new Clazz("senderBranch.uniqueNumber"));							//ДТ.Отправитель.Филиал.УНП
    mapSenderBranch.put("csdo:UnifiedCountryCode", new Clazz("senderOrgBranchCountry.alpha2"));			//ДТ.Отправитель.Филиал.Адрес.КодЦифровыйСтраны 
    mapSenderBranch.put("csdo:RegionName", new Clazz("senderBranch.region"));								//ДТ.Отправитель.Филиал.Адрес.Регион 
    mapSenderBranch.put("csdo:DistrictName", new Clazz("senderBranch.district"));							//ДТ.Отправитель.Филиал.Адрес.Район 
    mapSenderBranch.put("csdo:CityName", new Clazz("senderBranch.city"));									//ДТ.Отправитель.Филиал.Адрес.НаселенныйПункт 
    mapSenderBranch.put("csdo:StreetName", new Clazz("senderBranch.streetHouse"));							//ДТ.Отправитель.Филиал.Адрес.Улица 
    mapSenderBranch.put("csdo:BuildingNumberId", new Clazz("senderBranch.house"));							//ДТ.Отправитель.Филиал.Адрес.НомерДома 
    mapSenderBranch.put("csdo:RoomNumberId", new Clazz("senderBranch.room"));								//ДТ.Отправитель.Филиал.Адрес.НомерПомещения 
    mapSenderBranch.put("csdo:PostCode", new Clazz("senderBranch.postalCode"));								//ДТ.Отправитель.Филиал.Адрес.ПочтовыйИндекс 

    mapSenderContacts = new HashMap<>();
    mapSenderContacts.put("csdo:CommunicationChannelCode", new Clazz("code"));               //ДТ.Отправитель.Коммуникация.Кайал КодВидаКоммуникации
    mapSenderContacts.put("csdo:CommunicationChannelName", new Clazz("name"));               //ДТ.Отправитель.Коммуникация.Кайал КодВидаКоммуникации з НаимВида
    mapSenderContacts.put("csdo:CommunicationChannelId", new Clazz("contact"));              //ДТ.Отправитель.Коммуникация.Кайал ИдКоммуникации

    mapRecipient = new HashMap<>();
    // Same shape as mapSender, with recipient and recipientIdCard targets.
    mapRecipient.put("csdo:SubjectName", new Clazz("recipientIdCard.FIO"));												//ДТ.Получатель.Наименование 
    mapRecipient.put("csdo:SubjectBriefName", new Clazz("recipient.name"));												//ДТ.Получатель.СокращенноеНаименование 
    mapRecipient.put("csdo:TaxpayerId", new Clazz("recipient.code"));													//ДТ.Получатель.НомерНалогоплательщика 
    mapRecipient.put("casdo:PersonId", new Clazz("recipientIdCard.numberRB"));											//ДТ.Получатель.ИдентификационныйНомерЛица 
    mapRecipient.put("casdo:EqualIndicator", new Clazz("recipientDeclarantEqualFlag", Boolean.class));					//ДТ.Получатель.ПризнакСовпадения 
    mapRecipient.put("casdo:ExchangePostOfficeCode", new Clazz("recipient.postalCode"));								//ДТ.Получатель.КодВедомственногоПочтовогоОтделения 

    mapRecipientIdCard = new HashMap<>();
    mapRecipientIdCard.put("csdo:DocKindName", new Clazz("recipientIdentityCard.name"));								//ДТ.Получатель.ДоверясейЛицо.ВидДокументаНаименование 
    mapRecipientIdCard.put("csdo:IdentityDocKindCode", new Clazz("recipientIdentityCard.code"));						//ДТ.Получатель.ДоверясейЛицо.ВидДокументаКод 
    mapRecipientIdCard.put("csdo:DocId", new Clazz("recipientIdCard.number"));											//ДТ.Получатель.ДоверясейЛицо.НомерДокумента 
    mapRecipientIdCard.put("csdo:DocCreationDate", new Clazz("recipientIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));					//ДТ.Получатель.ДоверясейЛицо.ДатаВыдачи 

    mapRecipientAddress = new HashMap<>();
    mapRecipientAddress.put("csdo:UnifiedCountryCode", new Clazz("recipientOrgRegCountryCode.alpha2"));	//ДТ.Получатель.Адрес.КодЦифровыйСтраны 
    mapRecipientAddress.put("csdo:RegionName", new Clazz("recipient.region"));									//ДТ.Получатель.Адрес.Регион 
    mapRecipientAddress.put("csdo:DistrictName", new Clazz("recipient.district"));								//ДТ.Получатель.Адрес.Район 
    mapRecipientAddress.put("csdo:CityName", new Clazz("recipient.city"));										//ДТ.Получатель.Адрес.НаселенныйПункт 
    mapRecipientAddress.put("csdo:StreetName", new Clazz("recipient.streetHouse"));								//ДТ.Получатель.Адрес.Улица 
    mapRecipientAddress.put("csdo:BuildingNumberId", new Clazz("recipient.house"));								//ДТ.Получатель.Адрес.НомерДома 
    mapRecipientAddress.put("csdo:RoomNumberId", new Clazz("recipient.room"));									//ДТ.Получатель.Адрес.НомерПомещения 
    mapRecipientAddress.put("csdo:PostCode", new Clazz("recipient.postalCode"));								//ДТ.Получатель.Адрес.ПочтовыйИндекс 

    mapRecipientIdCardAddress = new HashMap<>();
    mapRecipientIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("recipientIdCardRegCountry.alpha2"));	//ДТ.Получатель.ДоверясейЛицо.Адрес.КодЦифровыйСтраны 
    mapRecipientIdCardAddress.put("csdo:RegionName", new Clazz("recipientIdCard.region"));						//ДТ.Получатель.ДоверясейЛицо.Адрес.Регион 
    mapRecipientIdCardAddress.put("csdo:DistrictName", new Clazz("recipientIdCard.district"));					//ДТ.Получатель.ДоверясейЛицо.Адрес.Район 
    mapRecipientIdCardAddress.put("csdo:CityName", new Clazz("recipientIdCard.city"));							//ДТ.Получатель.ДоверясейЛицо.Адрес.НаселенныйПункт 
    mapRecipientIdCardAddress.put("csdo:StreetName", new Clazz("recipientIdCard.streetHouse"));					//ДТ.Получатель.ДоверясейЛицо.Адрес.Улица 
    mapRecipientIdCardAddress.put("csdo:BuildingNumberId", new Clazz("recipientIdCard.house"));					//ДТ.Получатель.ДоверясейЛицо.Адрес.НомерДома 
    mapRecipientIdCardAddress.put("csdo:RoomNumberId", new Clazz("recipientIdCard.room"));						//ДТ.Получатель.ДоверясейЛицо.Адрес.НомерПомещения 
    mapRecipientIdCardAddress.put("csdo:PostCode", new Clazz("recipientIdCard.postalCode"));					//ДТ.Получатель.ДоверясейЛицо.Адрес.ПочтовыйИндекс 

    mapRecipientBranch = new HashMap<>();
    mapRecipientBranch.put("csdo:SubjectBriefName", new Clazz("recipientBranch.name"));							//ДТ.Получатель.Филиал.СокращенноеНаименование 
    mapRecipientBranch.put("csdo:TaxpayerId", new Clazz("recipientBranch.code"));									//ДТ.Получатель.Филиал.НомерНалогоплательщика 
    mapRecipientBranch.put("csdo:UnifiedCountryCode", new Clazz("recipientOrgBranchCountry.alpha2"));			//ДТ.Получатель.Филиал.Адрес.КодЦифровыйСтраны 
    mapRecipientBranch.put("csdo:RegionName", new Clazz("recipientBranch.region"));								//ДТ.Получатель.Филиал.Адрес.Регион 
    mapRecipientBranch.put("csdo:DistrictName", new Clazz("recipientBranch.district"));							//ДТ.Получатель.Филиал.Адрес.Район 
    mapRecipientBranch.put("csdo:CityName", new Clazz("recipientBranch.city"));									//ДТ.Получатель.Филиал.Адрес.НаселенныйПункт 
    mapRecipientBranch.put("csdo:StreetName", new Clazz("recipientBranch.streetHouse"));						//ДТ.Получатель.Филиал.Адрес.Улица 
    mapRecipientBranch.put("csdo:BuildingNumberId", new Clazz("recipientBranch.house"));							//ДТ.Получатель.Филиал.Адрес.НомерДома 
    mapRecipientBranch.put("csdo:RoomNumberId", new Clazz("recipientBranch.room"));								//ДТ.Получатель.Филиал.Адрес.НомерПомещения 
    mapRecipientBranch.put("csdo:PostCode", new Clazz("recipientBranch.postalCode"));							//ДТ.Получатель.Филиал.Адрес.ПочтовыйИндекс 

    mapRecipientContacts = new HashMap<>();
    mapRecipientContacts.put("csdo:CommunicationChannelCode", new Clazz("code"));                   //ДТ.Получатель.Коммуникация.Кайал КодВидаКоммуникации
    mapRecipientContacts.put("csdo:CommunicationChannelName", new Clazz("name"));                   //ДТ.Получатель.Коммуникация.Кайал КодВидаКоммуникации з НаимВида
    mapRecipientContacts.put("csdo:CommunicationChannelId", new Clazz("contact"));                  //ДТ.Получатель.Коммуникация.Кайал ИдКоммуникации

    mapPayer = new HashMap<>();
    mapPayer.put("csdo:SubjectName", new Clazz("payerIdCard.FIO"));							//ДТ.Плательщик.Наименование 
    mapPayer.put("csdo:SubjectBriefName", new Clazz("payer.name"));							//ДТ.Плательщик.СокращенноеНаименование 
    mapPayer.put("csdo:TaxpayerId", new Clazz("payer.code"));								//ДТ.Плательщик.НомерНалогоплательщика 
    mapPayer.put("casdo:PersonId", new Clazz("payerIdCard.numberRB"));						//ДТ.Плательщик.ИдентификационныйНомерЛица 
    mapPayer.put("casdo:EqualIndicator", new Clazz("payerDeclarantEqualFlag", Boolean.class)); //ДТ.Плательщик.ПризнакСовпадения 
    mapPayer.put("casdo:ExchangePostOfficeCode", new Clazz("payer.postalCode"));			//ДТ.Плательщик.КодВедомственногоПочтовогоОтделения 

    mapPayerIdCard = new HashMap<>();
    mapPayerIdCard.put("csdo:DocKindName", new Clazz("payerIdentityCard.name"));						//ДТ.Плательщик.ДоверясейЛицо.ВидДокументаНаименование 
    // Same four keys as the other id-card tables, listed in a different order, which has no effect
    // on the map.
    mapPayerIdCard.put("csdo:DocId", new Clazz("payerIdCard.number"));									//ДТ.Плательщик.ДоверясейЛицо.НомерДокумента 
    mapPayerIdCard.put("csdo:IdentityDocKindCode", new Clazz("payerIdentityCard.code"));				//ДТ.Плательщик.ДоверясейЛицо.ВидДокументаКод 
    mapPayerIdCard.put("csdo:DocCreationDate", new Clazz("payerIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));						//ДТ.Плательщик.ДоверясейЛицо.ДатаВыдачи 

    mapPayerAddress = new HashMap<>();
    mapPayerAddress.put("csdo:UnifiedCountryCode", new Clazz("payerOrgRegCountryCode.alpha2"));			//ДТ.Плательщик.Адрес.КодЦифровыйСтраны 
    mapPayerAddress.put("csdo:RegionName", new Clazz("payer.region"));									//ДТ.Плательщик.Адрес.Регион 
    mapPayerAddress.put("csdo:DistrictName", new Clazz("payer.district"));								//ДТ.Плательщик.Адрес.Район 
    mapPayerAddress.put("csdo:CityName", new Clazz("payer.city"));										//ДТ.Плательщик.Адрес.НаселенныйПункт 
    mapPayerAddress.put("csdo:StreetName", new Clazz("payer.streetHouse"));								//ДТ.Плательщик.Адрес.Улица 
    mapPayerAddress.put("csdo:BuildingNumberId", new Clazz("payer.house"));								//ДТ.Плательщик.Адрес.НомерДома 
    mapPayerAddress.put("csdo:RoomNumberId", new Clazz("payer.room"));									//ДТ.Плательщик.Адрес.НомерПомещения 
    mapPayerAddress.put("csdo:PostCode", new Clazz("payer.postalCode"));								//ДТ.Плательщик.Адрес.ПочтовыйИндекс 

    mapPayerIdCardAddress = new HashMap<>();
    mapPayerIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("payerIdCardRegCountry.alpha2"));		//ДТ.Плательщик.ДоверясейЛицо.Адрес.КодЦифровыйСтраны 
    mapPayerIdCardAddress.put("csdo:RegionName", new Clazz("payerIdCard.region"));							//ДТ.Плательщик.ДоверясейЛицо.Адрес.Регион 
    mapPayerIdCardAddress.put("csdo:DistrictName", new Clazz("payerIdCard.district"));						//ДТ.Плательщик.ДоверясейЛицо.Адрес.Район 
    mapPayerIdCardAddress.put("csdo:CityName", new Clazz("payerIdCard.city"));								//ДТ.Плательщик.ДоверясейЛицо.Адрес.НаселенныйПункт 
    mapPayerIdCardAddress.put("csdo:StreetName", new Clazz("payerIdCard.streetHouse"));						//ДТ.Плательщик.ДоверясейЛицо.Адрес.Улица 
    mapPayerIdCardAddress.put("csdo:BuildingNumberId", new Clazz("payerIdCard.house"));						//ДТ.Плательщик.ДоверясейЛицо.Адрес.НомерДома 
    mapPayerIdCardAddress.put("csdo:RoomNumberId", new Clazz("payerIdCard.room"));							//ДТ.Плательщик.ДоверясейЛицо.Адрес.НомерПомещения 
    mapPayerIdCardAddress.put("csdo:PostCode", new Clazz("payerIdCard.postalCode"));						//ДТ.Плательщик.ДоверясейЛицо.Адрес.ПочтовыйИндекс 

    mapPayerBranch = new HashMap<>();
    mapPayerBranch.put("csdo:SubjectBriefName", new Clazz("payerBranch.name"));							//ДТ.Плательщик.Филиал.СокращенноеНаименование 
    mapPayerBranch.put("csdo:TaxpayerId", new Clazz("payerBranch.code"));									//ДТ.Плательщик.Филиал.НомерНалогоплательщика 
    mapPayerBranch.put("csdo:UnifiedCountryCode", new Clazz("payerOrgBranchCountry.alpha2"));			//ДТ.Плательщик.Филиал.Адрес.КодЦифровыйСтраны 
    mapPayerBranch.put("csdo:RegionName", new Clazz("payerBranch.region"));								//ДТ.Плательщик.Филиал.Адрес.Регион 
    mapPayerBranch.put("csdo:DistrictName", new Clazz("payerBranch.district"));							//ДТ.Плательщик.Филиал.Адрес.Район 
    mapPayerBranch.put("csdo:CityName", new Clazz("payerBranch.city"));									//ДТ.Плательщик.Филиал.Адрес.НаселенныйПункт 
    mapPayerBranch.put("csdo:StreetName", new Clazz("payerBranch.streetHouse"));							//ДТ.Плательщик.Филиал.Адрес.Улица 
    mapPayerBranch.put("csdo:BuildingNumberId", new Clazz("payerBranch.house"));							//ДТ.Плательщик.Филиал.Адрес.НомерДома 
    mapPayerBranch.put("csdo:RoomNumberId", new Clazz("payerBranch.room"));								//ДТ.Плательщик.Филиал.Адрес.НомерПомещения 
    mapPayerBranch.put("csdo:PostCode", new Clazz("payerBranch.postalCode"));								//ДТ.Плательщик.Филиал.Адрес.ПочтовыйИндекс 

    mapPayerContacts = new HashMap<>();
    mapPayerContacts.put("csdo:CommunicationChannelCode", new Clazz("code"));               //ДТ.Плательщик.Коммуникация.Кайал КодВидаКоммуникации
    mapPayerContacts.put("csdo:CommunicationChannelName", new Clazz("name"));               //ДТ.Плательщик.Коммуникация.Кайал КодВидаКоммуникации з НаимВида
    mapPayerContacts.put("csdo:CommunicationChannelId", new Clazz("contact"));              //ДТ.Плательщик.Коммуникация.Кайал ИдКоммуникации

    mapCustomCost = new HashMap<>();
    // Amounts are Double, a binary floating type. A decimal like 0.1 is not stored exactly, so a
    // sum of many amounts can differ from the decimal total in the last places.
    mapCustomCost.put("casdo:CAValueAmount", new Clazz("totalCost", Double.class));								//ДТ.СтоимостьТаможенная
    // The attribute entry sends the currency to a separate holder, currency.alpha3, so one element
    // fills two targets: amount and currency.
    mapCustomCost.put("casdo:CAValueAmount@currencyCode", new Clazz("currency.alpha3"));

    // The exchange rate is a Double in currencyExchange.currency. Its scaleNumber attribute is an
    // Integer in currencyRatio.
    mapCustomCost.put("casdo:ExchangeRate", new Clazz("currencyExchange.currency", Double.class));					//ДТ.СтоимостьТаможенная
    mapCustomCost.put("casdo:ExchangeRate@scaleNumber", new Clazz("currencyRatio", Integer.class));

    mapTotalAmount = new HashMap<>();
    // Same amount-plus-currency shape as above. Each amount table keeps its own currency holder:
    // currency, currencyTotalAmount, CustCostCurrencyCode and currencyTotalCustomCost.
    mapTotalAmount.put("casdo:TotalAmount", new Clazz("totalAmount", Double.class));					//ДТ.ОбщаяСуммаСудаПеревозчика
    mapTotalAmount.put("casdo:TotalAmount@currencyCode", new Clazz("currencyTotalAmount.alpha3"));

    mapCustomsValueAmount = new HashMap<>();
    mapCustomsValueAmount.put("casdo:CustomsValueAmount", new Clazz("customCost", Double.class));					//ДТ.СтоимостьТаможеннаяГруз
    mapCustomsValueAmount.put("casdo:CustomsValueAmount@currencyCode", new Clazz("CustCostCurrencyCode.alpha3"));	//ДТ.СтоимостьТаможеннаяГруз

    mapTotalCustomsValueAmount = new HashMap<>();
    mapTotalCustomsValueAmount.put("casdo:TotalCustomsValueAmount", new Clazz("totalCustomCost", Double.class));						//ДТ.СтоимостьТаможеннаяГрузОбщая
    mapTotalCustomsValueAmount.put("casdo:TotalCustomsValueAmount@currencyCode", new Clazz("currencyTotalCustomCost.alpha3"));			//ДТ.СтоимостьТаможеннаяГрузОбщая

    mapCustomCostPrevious = new HashMap<>();
    // At declaration level the previous value goes to dtCustomCost; inside a goods item the same
    // element goes to correctCustomCost.
    mapCustomCostPrevious.put("casdo:CustomsValuePreviousAmount", new Clazz("dtCustomCost", Double.class));					//ДТ.СтоимостьТаможеннаяПредыдущая

    mapOriginCountry = new HashMap<>();
    mapOriginCountry.put("casdo:ShortCountryName", new Clazz("originCountry.short"));					//ДТ.СтранаПроисхожденияПартии
    mapOriginCountry.put("casdo:CACountryCode", new Clazz("originCountry.alpha2"));						//ДТ.СтранаПроисхожденияПартии

    mapTransactionNature = new HashMap<>();
    mapTransactionNature.put("casdo:TransactionNatureCode", new Clazz("dealOperation.code"));			//ДТ.ЭкономическийХарактерСделки
    mapTransactionNature.put("casdo:TransactionFeatureCode", new Clazz("DealFeature.code"));				//ДТ.ЭкономическийХарактерСделки

    mapGDCConsignment = new HashMap<>();
    // Boolean target.
    mapGDCConsignment.put("casdo:ContainerIndicator", new Clazz("containerIndicator", Boolean.class));	//ДТ.Партия

    mapBorderTransport = new HashMap<>();
    mapBorderTransport.put("csdo:UnifiedTransportModeCode", new Clazz("BorderTransport.code"));			//ДТ.ТранспортнаяГраница
    // Same three keys as mapArrivalDeparture, with BorderTransport prefixes instead of
    // DATransport.
    mapBorderTransport.put("casdo:RegistrationNationalityCode", new Clazz("BorderTransportNationality.alpha2"));				//ДТ.ТранспортнаяГраница
    // The means count is Integer, as in mapArrivalDeparture.
    mapBorderTransport.put("casdo:TransportMeansQuantity", new Clazz("borderTransportMeansQuantity", Integer.class));			//ДТ.ТранспортнаяГраница

    mapTransportMeans = new HashMap<>();
    // Each registration id has a countryCode attribute. The vehicle and up to two trailers each
    // get their own pair of holders: transportRecord and transportMeansNationality, then the First
    // and Second variants.
    mapTransportMeans.put("csdo:TransportMeansRegId", new Clazz("transportRecord.transportIdentifier"));	//ДТ.ТранспортноеСредство
    mapTransportMeans.put("csdo:TransportMeansRegId@countryCode", new Clazz("transportMeansNationality.alpha2"));				//ДТ.ТранспортноеСредство

    mapTransportMeans.put("csdo:VehicleId", new Clazz("transportRecord.vin"));								//ДТ.ТранспортноеСредство
    mapTransportMeans.put("casdo:FirstTrailerRegId", new Clazz("transportRecordFirst.transportIdentifier"));//ДТ.ТранспортноеСредство
    mapTransportMeans.put("casdo:FirstTrailerRegId@countryCode", new Clazz("transportMeansNationalityFirst.alpha2"));//ДТ.ТранспортноеСредство
    mapTransportMeans.put("casdo:SecondTrailerRegId", new Clazz("transportRecordSecond.transportIdentifier"));//ДТ.ТранспортноеСредство
    mapTransportMeans.put("casdo:SecondTrailerRegId@countryCode", new Clazz("transportMeansNationalitySecond.alpha2"));//ДТ.ТранспортноеСредство

    mapArrivalDeparture = new HashMap<>();
    mapArrivalDeparture.put("csdo:UnifiedTransportModeCode", new Clazz("DATransport.code"));				//ДТ.ТранспортОтправленияПрибытия
    mapArrivalDeparture.put("casdo:RegistrationNationalityCode", new Clazz("DATransportNationality.alpha2"));					//ДТ.ТранспортОтправленияПрибытия
    mapArrivalDeparture.put("casdo:TransportMeansQuantity", new Clazz("transportMeansQuantity", Integer.class));				//ДТ.ТранспортОтправленияПрибытия

    mapBorderCustomsOffice = new HashMap<>();
    // csdo:CustomsOfficeCode goes to customsOffice.code here, in mapGoodsLocation and in
    // mapPresentedDoc.
    mapBorderCustomsOffice.put("csdo:CustomsOfficeCode", new Clazz("customsOffice.code"));					//ДТ.ТаможняГраницы
    mapBorderCustomsOffice.put("csdo:UnifiedCountryCode", new Clazz("DATransportNationality.alpha2"));		//ДТ.ТаможняГраницы

    mapGoodsLocation = new HashMap<>();
    mapGoodsLocation.put("casdo:GoodsLocationCode", new Clazz("informationType.code"));						//ДТ.МестоНахожденияТоваров
    mapGoodsLocation.put("csdo:CustomsOfficeCode", new Clazz("customsOffice.code"));						//ДТ.МестоНахожденияТоваров
    mapGoodsLocation.put("casdo:PlaceName", new Clazz("locationName"));										//ДТ.МестоНахожденияТоваров
    mapGoodsLocation.put("casdo:CustomsControlZoneId", new Clazz("location.licenseNumber"));						//ДТ.МестоНахожденияТоваров

    mapGDCGoodsItem = new HashMap<>();
    // casdo:ConsignmentItemOrdinal is Short here, Integer in mapPresentedDoc and
    // mapPresentedLicensedGoodsDetails, and has no type in mapPrecedingDoc.
    mapGDCGoodsItem.put("casdo:ConsignmentItemOrdinal", new Clazz("cargoWareIndex", Short.class));		//ДТ.Товар
    mapGDCGoodsItem.put("csdo:CommodityCode", new Clazz("nomenclature.code"));							//ДТ.Товар
    mapGDCGoodsItem.put("casdo:GoodsDescriptionText", new Clazz("description"));						//ДТ.Товар
    // Gross mass, net mass and net mass without packaging are all Double.
    mapGDCGoodsItem.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeight", Double.class));		//ДТ.Товар
    mapGDCGoodsItem.put("csdo:UnifiedNetMassMeasure", new Clazz("netWeight", Double.class));			//ДТ.Товар
    mapGDCGoodsItem.put("casdo:CIMSignCode", new Clazz("CIMSign"));										//ДТ.Товар
    mapGDCGoodsItem.put("casdo:GoodsProhibitionFreeCode", new Clazz("additionalSign"));					//ДТ.Товар
    mapGDCGoodsItem.put("casdo:IPOCode", new Clazz("intellectPropertySign"));								//ДТ.Товар
    mapGDCGoodsItem.put("casdo:GoodsFeatureCode", new Clazz("wareFeatures"));								//ДТ.Товар
    // The target holder and property are used exactly as written.
    mapGDCGoodsItem.put("casdo:CommodityAddCode", new Clazz("additionalCode.code_tnved_4"));				//ДТ.Товар
    mapGDCGoodsItem.put("casdo:CleanNetMassMeasure", new Clazz("netWeightNoPack", Double.class));		//ДТ.Товар
    // At goods level CAValueAmount goes to invoiceCost, while at declaration level the same
    // element goes to totalCost. casdo:CustomsValueAmount below goes to customCost, the same
    // target name as in mapCustomsValueAmount, so only the table tells declaration and item apart.
    mapGDCGoodsItem.put("casdo:CAValueAmount", new Clazz("invoiceCost", Double.class));					//ДТ.Товар
    mapGDCGoodsItem.put("casdo:LicenseGoodsKindCode", new Clazz("licenseKindCode"));						//ДТ.Товар
    mapGDCGoodsItem.put("casdo:CustomsValueAmount", new Clazz("customCost", Double.class));				//ДТ.Товар
    mapGDCGoodsItem.put("casdo:CustomsValuePreviousAmount", new Clazz("correctCustomCost", Double.class));//ДТ.Товар
    mapGDCGoodsItem.put("casdo:StatisticValueAmount", new Clazz("statisticCost", Double.class));			//ДТ.Товар
    mapGDCGoodsItem.put("casdo:ValuationMethodCode", new Clazz("costMethod.code"));							//ДТ.Товар
    mapGDCGoodsItem.put("casdo:GoodsTraceabilityCode", new Clazz("goodsTraceabilityCode"));						//ДТ.Товар

    mapPreferenceOriginCountryWare = new HashMap<>();
    mapPreferenceOriginCountryWare.put("casdo:CACountryCode", new Clazz("preferenceCountry.alpha2"));			//ДТ.Товар.ВозможнаяПреференция СтранаПроисхожденияТовара

    mapGoodsMeasure = new HashMap<>();
    // The measure tables share three keys: the quantity element, its measurementUnitCode attribute
    // and the abbreviation element. The quantity is Double; code and abbreviation go to .code and
    // .short of one unit holder, unitAdd here.
    mapGoodsMeasure.put("casdo:GoodsMeasure", new Clazz("unitAmount", Double.class));						//ДТ.Товар.ЕдиницаИзмеренияЦены
    mapGoodsMeasure.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitAdd.code"));						//ДТ.Товар.ЕдиницаИзмеренияЦены
    mapGoodsMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitAdd.short"));						//ДТ.Товар.ЕдиницаИзмеренияЦены

    mapAddGoodsMeasure1 = new HashMap<>();
    // Same keys as mapGoodsMeasure. Only the holders differ: quantity/unit,
    // exciseQuantity/unitExcise and dueQuantity/unitDue across the three additional tables.
    mapAddGoodsMeasure1.put("casdo:GoodsMeasure", new Clazz("quantity", Double.class));						//ДТ.Товар.ДополнительноеКоличество
    mapAddGoodsMeasure1.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unit.code"));						//ДТ.Товар.ДополнительноеКоличество
    mapAddGoodsMeasure1.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unit.short"));							//ДТ.Товар.ДополнительноеКоличество

    mapAddGoodsMeasure2 = new HashMap<>();
    mapAddGoodsMeasure2.put("casdo:GoodsMeasure", new Clazz("exciseQuantity", Double.class));						//ДТ.Товар.ДополнительноеКоличествоАкцизное
    mapAddGoodsMeasure2.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitExcise.code"));						//ДТ.Товар.ДополнительноеКоличествоАкцизное
    mapAddGoodsMeasure2.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitExcise.short"));							//ДТ.Товар.ДополнительноеКоличествоАкцизное

    mapAddGoodsMeasure3 = new HashMap<>();
    mapAddGoodsMeasure3.put("casdo:GoodsMeasure", new Clazz("dueQuantity", Double.class));						//ДТ.Товар.ДополнительноеКоличествоКПошлине
    mapAddGoodsMeasure3.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitDue.code"));						//ДТ.Товар.ДополнительноеКоличествоКПошлине
    mapAddGoodsMeasure3.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitDue.short"));							//ДТ.Товар.ДополнительноеКоличествоКПошлине

    mapGoodsItemGroup = new HashMap<>();
    // casdo:GoodsDescriptionText also targets description in mapGDCGoodsItem and in all three
    // processing product tables.
    mapGoodsItemGroup.put("casdo:GoodsDescriptionText", new Clazz("description"));						//ДТ.Товар.ГоловнойТоварУпРазмещения ОписаниеТовара

    mapCommodityDescription = new HashMap<>();
    mapCommodityDescription.put("casdo:TradeMarkName", new Clazz("tradeMark"));							//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("csdo:ProductMarkName", new Clazz("goodsMark"));						//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("csdo:ProductModelName", new Clazz("goodsModel"));						//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("csdo:ProductId", new Clazz("goodsMarking"));							//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("csdo:ProductSortName", new Clazz("goodsSort"));						//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("casdo:StandardName", new Clazz("goodsStandard"));						//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("csdo:ProductInstanceId", new Clazz("serialNumber"));					//ДТ.Товар.ОписаниеТовара
    // Manufacture date is a full Date with the shared pattern.
    mapCommodityDescription.put("csdo:ManufactureDate", new Clazz("dateIssue", Date.class, "yyyy-MM-dd"));							//ДТ.Товар.ОписаниеТовара

    mapManufacturerDetails = new HashMap<>();
    mapManufacturerDetails.put("csdo:SubjectBriefName", new Clazz("manufacturer"));						//ДТ.Товар.СведенияПроизводителе

    mapGoodsGroupMeasure = new HashMap<>();
    mapGoodsGroupMeasure.put("casdo:GoodsMeasure", new Clazz("goodsQuantity", Double.class));					//ДТ.Товар.ТоварВКонтейнере
    mapGoodsGroupMeasure.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("MeasureUnitQualifierName.code"));	//ДТ.Товар.ТоварВКонтейнере :=mUQR
    mapGoodsGroupMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("MeasureUnitQualifierName.short"));	//ДТ.Товар.ТоварВКонтейнере :=mUQR

    mapDTAutomobile = new HashMap<>();
    // VehicleId goes to vin here and to transportRecord.vin in mapTransportMeans.
    mapDTAutomobile.put("csdo:VehicleId", new Clazz("vin"));													//ДТ.Товар.ТСЭлектротехническаяУСЗИНомер
    mapDTAutomobile.put("csdo:VehicleChassisId", new Clazz("chassisNumber"));									//ДТ.Товар.ТСЭлектротехническаяУСЗИНомер
    // ManufactureDate fills yearBuiltSTR1 as a full Date using yyyy-MM-dd, the same pattern as
    // dateIssue in mapCommodityDescription.
    mapDTAutomobile.put("csdo:ManufactureDate", new Clazz("yearBuiltSTR1", Date.class, "yyyy-MM-dd"));						//ДТ.Товар.ТСЭлектротехническаяУСЗИНомер
    // Integer target: whole numbers up to 2147483647.
    mapDTAutomobile.put("casdo:EngineVolumeMeasure", new Clazz("EngineVolumeQuanity", Integer.class));			//ДТ.Товар.ТСЭлектротехническаяУСЗИНомер

    mapVehicleModel = new HashMap<>();
    // VehicleMakeName goes to originalModel and VehicleModelName goes to model.
    mapVehicleModel.put("csdo:VehicleMakeName", new Clazz("originalModel"));									//ДТ.Товар.AUTOPATRANSPORTTSMarkaModelNAMETS
    mapVehicleModel.put("casdo:VehicleModelName", new Clazz("model"));											//ДТ.Товар.AUTOPATRANSPORTTSMarkaModelNAMETS
    mapVehicleModel.put("csdo:VehicleMakeCode", new Clazz("MarkiTSCode.code"));									//ДТ.Товар.AUTOPATRANSPORTTSMarkaModelNAMETS

    mapIPObjectRegistryId = new HashMap<>();
    mapIPObjectRegistryId.put("casdo:RegistryOwnerCode", new Clazz("ipoRegistryType"));							//ДТ.Товар.ОбъектИнтеллектуальнойСобственностиРегистрационныйНомер
    mapIPObjectRegistryId.put("csdo:UnifiedCountryCode", new Clazz("ipoCountryCode.alpha2"));					//ДТ.Товар.ОбъектИнтеллектуальнойСобственностиРегистрационныйНомер
    mapIPObjectRegistryId.put("casdo:IPObjectId", new Clazz("ipoRegistrationNumber"));							//ДТ.Товар.ОбъектИнтеллектуальнойСобственностиРегистрационныйНомер

    mapCargoPackagePallet = new HashMap<>();
    // The package count is Integer.
    mapCargoPackagePallet.put("casdo:CargoQuantity", new Clazz("pakageQuantity", Integer.class));				//ДТ.МестоАдрес.КоличествоПерсональных
    mapCargoPackagePallet.put("casdo:CargoKindName", new Clazz("rBCargoKind"));									//ДТ.МестоАдрес.КоличествоПерсональных

    mapContainerList = new HashMap<>();
    mapContainerList.put("casdo:ContainerId", new Clazz("containerIdentificaror"));								//ДТ.ПеречислениеКонтейнеров
    mapExciseStamp = new HashMap<>();
    // The excise stamp count is Double, not a whole-number type.
    mapExciseStamp.put("casdo:ExciseStampQuantity", new Clazz("exciseCount", Double.class));					//ДТ.МестаАкцизнаяМаркеровКоличество

    mapCIM = new HashMap<>();
    // Same two keys as mapIdentificationMeansDetails, with CIM targets instead of commonMarking
    // targets.
    mapCIM.put("casdo:CIMMarkingCode", new Clazz("CIMMarkingFlag"));											//ДТ.ИдентификацияМеста КИЗ
    mapCIM.put("casdo:CIMQuantity", new Clazz("CIMQuantity", Integer.class));									//ДТ.ИдентификацияМеста КИЗ

    mapCIMList = new HashMap<>();
    mapCIMList.put("casdo:VisualIdentifierCIMId", new Clazz("CIMID"));											//ДТ.ИдентификацияМеста.ВизуальныйИдентификаторСредстваИдентификации КИЗ
    mapCIMRange = new HashMap<>();
    // The first and last identifiers of a range go to separate targets; these tables do not check
    // that first comes before last.
    mapCIMRange.put("casdo:FirstVisualIdentifierCIMId", new Clazz("firstCIMID"));								//ДТ.ИдентификацияМеста.ВизуальныйИдентификаторСредстваИдентификациНумерация КИЗ
    mapCIMRange.put("casdo:LastVisualIdentifierCIMId", new Clazz("lastCIMID"));									//ДТ.ИдентификацияМеста.ВизуальныйИдентификаторСредстваИдентификациНумерация КИЗ

    mapIdentificationMeansDetails = new HashMap<>();
    mapIdentificationMeansDetails.put("casdo:CIMMarkingCode", new Clazz("commonMarkingCode"));								//ДТ.ИдентификацияМеста СредстваИдентификации
    mapIdentificationMeansDetails.put("casdo:CIMQuantity", new Clazz("commonMarkingQuantity", Integer.class));				//ДТ.ИдентификацияМеста СредстваИдентификации

    mapCommonMarking = new HashMap<>();
    mapCommonMarking.put("casdo:AggregationKindCode", new Clazz("aggregationCode"));						//ДТ.ИдентификацияМеста ОбщееКоличество

    mapMarkingList = new HashMap<>();
    mapMarkingList.put("casdo:IdentificationMeansKindCode", new Clazz("identificationKindCode"));			//ДТ.ИдентификацияМеста Перечисление
    mapMarkingRangeFirst = new HashMap<>();
    // mapMarkingList, mapMarkingRangeFirst and mapMarkingRangeLast share the one key
    // casdo:IdentificationMeansKindCode. Which of the three targets it fills depends only on the
    // table in use.
    mapMarkingRangeFirst.put("casdo:IdentificationMeansKindCode", new Clazz("firstIdentificationKindCode"));			//ДТ.ИдентификацияМеста Нумерация До
    mapMarkingRangeLast = new HashMap<>();
    mapMarkingRangeLast.put("casdo:IdentificationMeansKindCode", new Clazz("lastIdentificationKindCode"));			//ДТ.ИдентификацияМеста Нумерация От
    mapMarkingIdDetails = new HashMap<>();
    mapMarkingIdDetails.put("casdo:AIId", new Clazz("digitalId"));												//ДТ.ИдентификацияМеста СведенияИКоды
    // Keys must match element names character for character, so the spelling in these keys stays
    // exactly as written.
    mapMarkingIdDetails.put("casdo:IdentifacationMeansUnitCharacterValueId", new Clazz("blockValue"));			//ДТ.ИдентификацияМеста СведенияИКоды
    mapCustomsAggregatedCode = new HashMap<>();
    mapCustomsAggregatedCode.put("casdo:IdentifacationMeansCustomsId", new Clazz("aggregatedCode"));				//ДТ.ИдентификацияМеста СведенияИКоды.УпаковочнаяЕдиница ТаможненныйАгрегированнВидидентификационных

    mapPeriodDate = new HashMap<>();
    // Start and end dates of one period. These tables do not check that the end follows the start.
    mapPeriodDate.put("csdo:StartDate", new Clazz("DelivTimeDate", Date.class, "yyyy-MM-dd"));            //ДТ.СведенияПоставляемойПартии
    mapPeriodDate.put("csdo:EndDate", new Clazz("DelivTimeENDDate", Date.class, "yyyy-MM-dd"));            //ДТ.СведенияПоставляемойПартии

    mapPipelineGoods = new HashMap<>();
    mapPipelineGoods.put("casdo:PlaceName", new Clazz("OilField"));											//ДТ.СведенияПерекачкиГруза

    mapGoodsItemProcessing = new HashMap<>();
    mapGoodsItemProcessing.put("casdo:RateOfYieldText", new Clazz("outputRate"));									//ДТ.СведенияПереработкиТовара
    mapGoodsItemProcessing.put("casdo:GoodsIdentificationMethodText", new Clazz("idMethodType"));					//ДТ.СведениепереработкиТовара
    mapGoodsItemProcessing.put("casdo:GoodsSubstituteText", new Clazz("Substitute"));					//ДТ.СведенияПереработкиТовара
    mapGoodsItemProcessing.put("casdo:ProcessingOperationName", new Clazz("name"));					//ДТ.СведенияПереработкиТовара
    mapGoodsItemProcessing.put("casdo:ProcessingOperationMethodText", new Clazz("description"));					//ДТ.СведенияПереработкиТовара

    mapProcessingDocument = new HashMap<>();
    mapProcessingDocument.put("csdo:DocId", new Clazz("processingDocNumber"));										//ДТ.СведенияПереработкиТовара.СведенияДоговора
    mapProcessingDocument.put("csdo:DocCreationDate", new Clazz("processingDocDate", Date.class, "yyyy-MM-dd"));						//ДТ.СведенияПереработкиТовара.СведенияДоговора

    mapProcessingSubject = new HashMap<>();
    mapProcessingSubject.put("csdo:SubjectName", new Clazz("processingOrgIdCard.FIO"));						//ДТ.СведенияПереработкиТовара.ЮрЛицо.Наименование
    mapProcessingSubject.put("csdo:SubjectBriefName", new Clazz("processingOrg.name"));						//ДТ.СведенияПереработкиТовара.ЮрЛицо.СокращенноеНаименование
    mapProcessingSubject.put("csdo:TaxpayerId", new Clazz("processingOrg.code"));								//ДТ.СведенияПереработкиТовара.ЮрЛицо.НомерНалогоплательщика
    mapProcessingSubject.put("casdo:PersonId", new Clazz("processingOrgIdCard.numberRB"));						//ДТ.СведенияПереработкиТовара.ЮрЛицо.ИдентификационныйНомерЛица

    mapProcessingSubjectIdCard = new HashMap<>();
    mapProcessingSubjectIdCard.put("csdo:DocId", new Clazz("processingOrgIdCard.number"));							//ДТ.СведенияПереработкиТовара.ЮрЛицо.ДоверясейЛицо.НомерДокумента
    mapProcessingSubjectIdCard.put("csdo:DocCreationDate", new Clazz("processingOrgIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));		//ДТ.СведенияПереработкиТовара.ЮрЛицо.ДоверясейЛицо.ДатаВыдачи

    mapProcessingSubjectAddress = new HashMap<>();
    mapProcessingSubjectAddress.put("csdo:UnifiedCountryCode", new Clazz("ProcessingOrgCountryCode.alpha2"));		//ДТ.СведенияПереработкиТовара.ЮрЛицо.Адрес.КодЦифровыйСтраны
    mapProcessingSubjectAddress.put("csdo:RegionName", new Clazz("processingOrg.region"));							//ДТ.СведенияПереработкиТовара.ЮрЛицо.Адрес.Регион
    mapProcessingSubjectAddress.put("csdo:CityName", new Clazz("processingOrg.city"));								//ДТ.СведенияПереработкиТовара.ЮрЛицо.Адрес.НаселенныйПункт
    mapProcessingSubjectAddress.put("csdo:StreetName", new Clazz("processingOrg.streetHouse"));						//ДТ.СведенияПереработкиТовара.ЮрЛицо.Адрес.Улица
    mapProcessingSubjectAddress.put("csdo:BuildingNumberId", new Clazz("processingOrg.house"));						//ДТ.СведенияПереработкиТовара.ЮрЛицо.Адрес.НомерДома
    mapProcessingSubjectAddress.put("csdo:RoomNumberId", new Clazz("processingOrg.room"));							//ДТ.СведенияПереработкиТовара.ЮрЛицо.Адрес.НомерПомещения
    mapProcessingSubjectAddress.put("csdo:PostCode", new Clazz("processingOrg.postalCode"));							//ДТ.СведенияПереработкиТовара.ЮрЛицо.Адрес.ПочтовыйИндекс

    mapProcessingPlace = new HashMap<>();
    mapProcessingPlace.put("casdo:PlaceName", new Clazz("processingPlace"));										//ДТ.СведенияПереработкиТовара.МестоПереработки

    mapProcessingPlaceAddress = new HashMap<>();
    mapProcessingPlaceAddress.put("csdo:UnifiedCountryCode", new Clazz("ProcessingPlCountry.alpha2"));				//ДТ.СведенияПереработкиТовара.МестоПереработки.КодЦифровыйСтраны
    mapProcessingPlaceAddress.put("csdo:RegionName", new Clazz("prcPlRegion"));										//ДТ.СведенияПереработкиТовара.МестоПереработки.Регион
    mapProcessingPlaceAddress.put("csdo:CityName", new Clazz("prcPlCity"));											//ДТ.СведенияПереработкиТовара.МестоПереработки.НаселенныйПункт
    mapProcessingPlaceAddress.put("csdo:StreetName", new Clazz("prcPlStreetHouse"));									//ДТ.СведенияПереработкиТовара.МестоПереработки.Улица
    mapProcessingPlaceAddress.put("csdo:BuildingNumberId", new Clazz("prcPlHouse"));								//ДТ.СведенияПереработкиТовара.МестоПереработки.НомерДома
    mapProcessingPlaceAddress.put("csdo:RoomNumberId", new Clazz("prcPlRoomNumber"));								//ДТ.СведенияПереработкиТовара.МестоПереработки.НомерПомещения
    mapProcessingPlaceAddress.put("csdo:PostCode", new Clazz("prcPlPostalCode"));									//ДТ.СведенияПереработкиТовара.МестоПереработки.ПочтовыйИндекс

    mapProcessingProduct1 = new HashMap<>();
    // The preliminary product uses processingCode.code and processingWareQuantity. The
    // intermediate and final product tables use nomenclature.code and wareQuantity. All three
    // share the MeasureUnitQualifierCode holder.
    mapProcessingProduct1.put("csdo:CommodityCode", new Clazz("processingCode.code"));										//ДТ.СведенияПереработкиТовара.ПредварительныйПродуктПереработки
    mapProcessingProduct1.put("casdo:GoodsDescriptionText", new Clazz("description"));								//ДТ.СведенияПереработкиТовара.ПредварительныйПродуктПереработки
    mapProcessingProduct1.put("casdo:GoodsMeasure", new Clazz("processingWareQuantity", Double.class));				//ДТ.СведенияПереработкиТовара.ПредварительныйПродуктПереработки
    mapProcessingProduct1.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("MeasureUnitQualifierCode.code"));					//ДТ.СведенияПереработкиТовара.ПредварительныйПродуктПереработки
    mapProcessingProduct1.put("casdo:MeasureUnitAbbreviationCode", new Clazz("MeasureUnitQualifierCode.short"));					//ДТ.СведенияПереработкиТовара.ПредварительныйПродуктПереработки

    mapProcessingProduct2 = new HashMap<>();
    // mapProcessingProduct2 and mapProcessingProduct3 hold identical pairs and differ only in
    // which context feeds them.
    mapProcessingProduct2.put("csdo:CommodityCode", new Clazz("nomenclature.code"));									//ДТ.СведенияПереработкиТовара.ПромежПродуктПереработки
    mapProcessingProduct2.put("casdo:GoodsDescriptionText", new Clazz("description"));								//ДТ.СведенияПереработкиТовара.ПромежПродуктПереработки
    mapProcessingProduct2.put("casdo:GoodsMeasure", new Clazz("wareQuantity", Double.class));						//ДТ.СведенияПереработкиТовара.ПромежПродуктПереработки
    mapProcessingProduct2.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("MeasureUnitQualifierCode.code"));						//ДТ.СведенияПереработкиТовара.ПромежПродуктПереработки
    mapProcessingProduct2.put("casdo:MeasureUnitAbbreviationCode", new Clazz("MeasureUnitQualifierCode.short"));						//ДТ.СведенияПереработкиТовара.ПромежПродуктПереработки

    mapProcessingProduct3 = new HashMap<>();
    mapProcessingProduct3.put("csdo:CommodityCode", new Clazz("nomenclature.code"));									//ДТ.СведенияПереработкиТовара.ИтоговыйПродуктПереработки
    mapProcessingProduct3.put("casdo:GoodsDescriptionText", new Clazz("description"));								//ДТ.СведенияПереработкиТовара.ИтоговыйПродуктПереработки
    mapProcessingProduct3.put("casdo:GoodsMeasure", new Clazz("wareQuantity", Double.class));						//ДТ.СведенияПереработкиТовара.ИтоговыйПродуктПереработки
    mapProcessingProduct3.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("MeasureUnitQualifierCode.code"));						//ДТ.СведенияПереработкиТовара.ИтоговыйПродуктПереработки
    mapProcessingProduct3.put("casdo:MeasureUnitAbbreviationCode", new Clazz("MeasureUnitQualifierCode.short"));						//ДТ.СведенияПереработкиТовара.ИтоговыйПродуктПереработки

    mapDeliveryTermsWare = new HashMap<>();
    mapDeliveryTermsWare.put("casdo:DeliveryTermsCode", new Clazz("deliveryTerms.code"));							//ДТ.СведенияПоставляемойПартии.УсловиеПоставки.Товар
    mapDeliveryTermsWare.put("casdo:PlaceName", new Clazz("deliveryPlace"));										//ДТ.СведенияПоставляемойПартии.УсловиеПоставки.Товар
    mapDeliveryTermsWare.put("casdo:DeliveryKindCode", new Clazz("deliveryTermsRB.code"));							//ДТ.СведенияПоставляемойПартии.УсловиеПоставки.Товар

    mapOriginCountryWare = new HashMap<>();
    mapOriginCountryWare.put("casdo:CACountryCode", new Clazz("country.alpha2"));									//ДТ.СведенияПоставляемойПартии.СтранаПроисхожденияТовара.КодЦифровыйСтраны

    mapPreference = new HashMap<>();
    // The four preference codes go one each to the holders privilege1 to privilege4.
    mapPreference.put("casdo:CustomsClearanceChargesPrefCode", new Clazz("privilege1.code"));						//ДТ.ВозможнаяПреференция
    mapPreference.put("casdo:CustomsDutyPrefCode", new Clazz("privilege2.code"));									//ДТ.ВозможнаяПреференция
    mapPreference.put("casdo:ExcisePrefCode", new Clazz("privilege3.code"));										//ДТ.ВозможнаяПреференция
    mapPreference.put("casdo:VATPrefCode", new Clazz("privilege4.code"));											//ДТ.ВозможнаяПреференция

    mapCustomsProcedure = new HashMap<>();
    // The previous procedure code goes to PrecedingCustomsModeCode, the main code to
    // MainCustomsModeCode.
    mapCustomsProcedure.put("casdo:CustomsProcedureCode", new Clazz("MainCustomsModeCode.code"));					//ДТ.ТаможенныйРежим
    mapCustomsProcedure.put("casdo:PreviousCustomsProcedureModeCode", new Clazz("PrecedingCustomsModeCode.code"));	//ДТ.ТаможенныйРежим
    mapCustomsProcedure.put("casdo:GoodsMoveFeatureCode", new Clazz("WareTransferFeature.code"));					//ДТ.ТаможенныйРежим

    mapQuotaMeasureReminder1 = new HashMap<>();
    // The two quota tables have the same keys; the second table's targets end in 2.
    mapQuotaMeasureReminder1.put("casdo:GoodsMeasure", new Clazz("quotaQuantity", Double.class));							//ДТ.ОстатокЕдиницыИзмеренияКвоты
    mapQuotaMeasureReminder1.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("QuotaMeasureUnitQualifierCode.code"));				//ДТ.ОстатокЕдиницыИзмеренияКвоты
    mapQuotaMeasureReminder1.put("casdo:MeasureUnitAbbreviationCode", new Clazz("QuotaMeasureUnitQualifierCode.short"));					//ДТ.ОстатокЕдиницыИзмеренияКвоты

    mapQuotaMeasureReminder2 = new HashMap<>();
    mapQuotaMeasureReminder2.put("casdo:GoodsMeasure", new Clazz("quotaQuantity2", Double.class));							//ДТ.ОстатокЕдиницыИзмеренияКвоты
    mapQuotaMeasureReminder2.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("QuotaMeasureUnitQualifierCode2.code"));				//ДТ.ОстатокЕдиницыИзмеренияКвоты
    mapQuotaMeasureReminder2.put("casdo:MeasureUnitAbbreviationCode", new Clazz("QuotaMeasureUnitQualifierCode2.short"));				//ДТ.ОстатокЕдиницыИзмеренияКвоты

    mapPrecedingDoc = new HashMap<>();
    mapPrecedingDoc.put("casdo:LineId", new Clazz("precedingDocumentNumber"));										//ДТ.ПредыдущийДокумент
    mapPrecedingDoc.put("csdo:DocKindCode", new Clazz("modeCode.code"));									        	//ДТ.ПредыдущийДокумент
    mapPrecedingDoc.put("csdo:DocName", new Clazz("precedingDocumentName"));													//ДТ.ПредыдущийДокумент
    mapPrecedingDoc.put("casdo:ConsignmentItemOrdinal", new Clazz("precedingDocumentWareNumber"));			//ДТ.ПредыдущийДокумент НомерТовара
    mapPrecedingDoc.put("csdo:CustomsOfficeCode", new Clazz("dtmRegnumber"));										//ДТ.ПредыдущийДокумент СвТрМаркеров
    mapPrecedingDoc.put("csdo:DocCreationDate", new Clazz("dtmRegnumber"));											//ДТ.ПредыдущийДокумент СвТрМаркеров

    mapPrecedingDoc.put("casdo:CustomsDocumentId", new Clazz("dtmRegnumber"));										//ДТ.ПредыдущийДокумент
    mapPrecedingDoc.put("csdo:UnifiedTransportModeCode", new Clazz("dtmRegnumber"));									//ДТ.ПредыдущийДокумент

    mapPrecedingGoods = new HashMap<>();
    // Net mass and quantity of the preceding goods are Double.
    mapPrecedingGoods.put("csdo:UnifiedNetMassMeasure", new Clazz("netWeightQuantity", Double.class));			//ДТ.ПредыдущийДокумент.ПозицииПоУМ
    mapPrecedingGoods.put("casdo:GoodsMeasure", new Clazz("goodsQuantity", Double.class));						//ДТ.ПредыдущийДокумент.ПозицииПоУМ
    mapPrecedingGoods.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("SupplMeasureUnitQualifier.code"));					//ДТ.ПредыдущийДокумент.ПозицииПоУМ
    mapPrecedingGoods.put("casdo:MeasureUnitAbbreviationCode", new Clazz("SupplMeasureUnitQualifier.short"));						//ДТ.ПредыдущийДокумент.ПозицииПоУМ

    mapPresentedDoc = new HashMap<>();
    // All three presented-document dates share the yyyy-MM-dd pattern.
    mapPresentedDoc.put("csdo:DocKindCode", new Clazz("PrDocumentModeCode.code"));									//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:DocName", new Clazz("prDocumentName"));										//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:DocId", new Clazz("prDocumentNumber"));										//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:DocCreationDate", new Clazz("prDocumentDate", Date.class, "yyyy-MM-dd"));									//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:DocStartDate", new Clazz("prDocumentDateOn", Date.class, "yyyy-MM-dd"));										//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:DocValidityDate", new Clazz("prDocumentDateOff", Date.class, "yyyy-MM-dd"));									//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:UnifiedCountryCode", new Clazz("countryCode.alpha2"));								//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("casdo:CustomsTaxModeCode", new Clazz("customsPaymentModeCodeType.code"));
    mapPresentedDoc.put("csdo:EventDate", new Clazz("temporaryImportDate", Date.class, "yyyy-MM-dd"));
    // The goods ordinal and temporary import kind code are both Integer.
    mapPresentedDoc.put("casdo:ConsignmentItemOrdinal", new Clazz("prGoodsItemOrdinal", Integer.class));
    mapPresentedDoc.put("casdo:TemporaryImportKindCode", new Clazz("temporaryImportCode", Integer.class));
    mapPresentedDoc.put("casdo:DocAddInfoCode", new Clazz("prefDocId"));
    mapPresentedDoc.put("csdo:CustomsOfficeCode", new Clazz("customsOffice.code"));
    mapPresentedDoc.put("casdo:CAValueAmount", new Clazz("processingGoodsCost", Double.class));						//ДТ.ПредставленныеДокументы

    // Integer target.
    mapPresentedDoc.put("casdo:LicenseAnnexOrdinal", new Clazz("appNumber", Integer.class));						//ДТ.ПредставленныеДокументы ДоверенныеЛицаПредполагаемыеЛичности

    mapPresentedLicensedGoodsDetails = new HashMap<>();
    mapPresentedLicensedGoodsDetails.put("casdo:ConsignmentItemOrdinal", new Clazz("goodsNumericLic", Integer.class)); 		//ДТ.ПредставленныеДокументы СведенияЛицензируемыхТоваров

    mapDocumentPresenting = new HashMap<>();
    // Integer target.
    mapDocumentPresenting.put("casdo:DocPresentKindCode", new Clazz("providingIndicationMark", Integer.class)); 		//ДТ.ПредставленныеДокументы
    mapDocumentPresenting.put("casdo:DocPresentDate", new Clazz("presentingLackingDate", Integer.class)); 				//ДТ.ПредставленныеДокументы
    mapDocumentPresenting.put("casdo:PrecedingDocId", new Clazz("custDocRegNumber")); 				//ДТ.ПредставленныеДокументы
    mapDocumentPresenting.put("csdo:DocCreationDate", new Clazz("custDocRegNumberDate", Date.class, "yyyy-MM-dd")); 				//ДТ.ПредставленныеДокументы

    mapGoodsItemPayment = new HashMap<>();
    // The target mode.code here is also used by mapGDCPaymentDoc, but it is fed there by
    // casdo:CustomsTaxPaymentMethodCode.
    mapGoodsItemPayment.put("casdo:CustomsTaxModeCode", new Clazz("mode.code"));									//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("casdo:TaxBaseMeasure", new Clazz("basis", Double.class));							//ДТ.Товар.Платеж
    // csdo:UnifiedCurrencyN3Code goes to a .code property here and in mapEffectiveCustomsRate,
    // whereas the currencyCode attributes in the declaration-level amount tables go to .alpha3.
    mapGoodsItemPayment.put("csdo:UnifiedCurrencyN3Code", new Clazz("TaxBaseCurrencyCode.code"));				//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("csdo:UnifiedMeasurementUnitCode", new Clazz("rateTNVEDQualifierCode.code"));		//ДТ.Товар.Платеж :=rTQC
    mapGoodsItemPayment.put("casdo:DutyTaxFeeRateDate", new Clazz("rateUseDate", Date.class, "yyyy-MM-dd"));								//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("casdo:CustomsTaxPaymentFeatureCode", new Clazz("featureCode.code"));								//ДТ.Товар.Платеж
    // The payment sum is Double.
    mapGoodsItemPayment.put("casdo:CAPaymentNAmount", new Clazz("paymentSum", Double.class));										//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("casdo:CAPaymentNAmount@currencyCode", new Clazz("PaymentCurrencyCode.code"));
    mapGoodsItemPayment.put("casdo:ReferenceConsignmentItemOrdinal", new Clazz("lineNumber", Integer.class));							//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("casdo:ReferenceLineId", new Clazz("lineNumber", Integer.class));							//ДТ.Товар.Платеж

    mapEffectiveCustomsRate = new HashMap<>();
    mapEffectiveCustomsRate.put("casdo:DutyTaxFeeRateKindCode", new Clazz("unit"));								//ДТ.Товар.ДействующаяСтавкаТаможенныхПлатежей
    // The rate is Double; the day, stage and month counts below are Integer.
    mapEffectiveCustomsRate.put("casdo:DutyTaxFeeRateValue", new Clazz("rate", Double.class));									//ДТ.Товар.ДействующаяСтавкаТаможенныхПлатежей
    mapEffectiveCustomsRate.put("csdo:UnifiedCurrencyN3Code", new Clazz("currency.code"));										//ДТ.Товар.ДействующаяСтавкаТаможенныхПлатежей
    mapEffectiveCustomsRate.put("csdo:DayQuantity", new Clazz("numberDays", Integer.class));										//ДТ.Товар.ДействующаяСтавкаТаможенныхПлатежей
    mapEffectiveCustomsRate.put("casdo:StageQuantity", new Clazz("numberStages", Integer.class));						//ДТ.Товар.ДействующаяСтавкаТаможенныхПлатежей
    mapEffectiveCustomsRate.put("csdo:MonthQuantity", new Clazz("numberMonths", Integer.class));								//ДТ.Товар.ДействующаяСтавкаТаможенныхПлатежей

    mapGoodsControlMeasure = new HashMap<>();
    mapGoodsControlMeasure.put("casdo:GoodsMeasure", new Clazz("STZQuantity", Double.class));									//ДТ.Товар.ЕдиницаИзмеренияСельскохозяйственныйТоварСТЗ
    mapGoodsControlMeasure.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitSTZ.code"));									//ДТ.Товар.ЕдиницаИзмеренияСельскохозяйственныйТоварСТЗ
    mapGoodsControlMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitSTZ.short"));							//ДТ.Товар.ЕдиницаИзмеренияСельскохозяйственныйТоварСТЗ

    mapGoodsTraceabilityMeasure = new HashMap<>();
    mapGoodsTraceabilityMeasure.put("casdo:GoodsMeasure", new Clazz("traceabilityQuantity", Double.class));									//ДТ.Товар.ЕдиницаИзмеренияПослеживаемыйТовар
    mapGoodsTraceabilityMeasure.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitTraceability.code"));									//ДТ.Товар.ЕдиницаИзмеренияПослеживаемыйТовар
    mapGoodsTraceabilityMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitTraceability.short"));							//ДТ.Товар.ЕдиницаИзмеренияПослеживаемыйТовар

    mapGDCChange = new HashMap<>();
    // Same eight keys and targets as mapGDCChangeWare, but in a separate HashMap object.
    mapGDCChange.put("casdo:StageChangeCode", new Clazz("correction.code"));		  								//ДТ.НеобходимостьКорректировки
    mapGDCChange.put("casdo:ReasonChangeCode", new Clazz("correctionCause.code"));									//ДТ.НеобходимостьКорректировки
    mapGDCChange.put("casdo:QuantityChangeCode", new Clazz("correctionReason1.code"));								//ДТ.НеобходимостьКорректировки
    mapGDCChange.put("casdo:CountryChangeCode", new Clazz("correctionReason2.code"));								//ДТ.НеобходимостьКорректировки
    mapGDCChange.put("casdo:TNVEDChangeCode", new Clazz("correctionReason3.code"));								//ДТ.НеобходимостьКорректировки
    mapGDCChange.put("casdo:CustomsCostChangeCode", new Clazz("correctionReason4.code"));							//ДТ.НеобходимостьКорректировки
    mapGDCChange.put("casdo:CustomsPaymentChangeCode", new Clazz("correctionReason5.code"));						//ДТ.НеобходимостьКорректировки
    mapGDCChange.put("casdo:OtherChangeCode", new Clazz("correctionReason6.code"));								//ДТ.НеобходимостьКорректировки

    mapGDCChangeWare = new HashMap<>();
    mapGDCChangeWare.put("casdo:StageChangeCode", new Clazz("correction.code"));									//ДТ.НеобходимостьКорректировкиТовара
    mapGDCChangeWare.put("casdo:ReasonChangeCode", new Clazz("correctionCause.code"));									//ДТ.НеобходимостьКорректировкиТовара
    mapGDCChangeWare.put("casdo:QuantityChangeCode", new Clazz("correctionReason1.code"));							//ДТ.НеобходимостьКорректировкиТовара
    mapGDCChangeWare.put("casdo:CountryChangeCode", new Clazz("correctionReason2.code"));							//ДТ.НеобходимостьКорректировкиТовара
    mapGDCChangeWare.put("casdo:TNVEDChangeCode", new Clazz("correctionReason3.code"));							//ДТ.НеобходимостьКорректировкиТовара
    mapGDCChangeWare.put("casdo:CustomsCostChangeCode", new Clazz("correctionReason4.code"));							//ДТ.НеобходимостьКорректировкиТовара
    mapGDCChangeWare.put("casdo:CustomsPaymentChangeCode", new Clazz("correctionReason5.code"));						//ДТ.НеобходимостьКорректировкиТовара
    mapGDCChangeWare.put("casdo:OtherChangeCode", new Clazz("correctionReason6.code"));								//ДТ.НеобходимостьКорректировкиТовара

    mapGDCFactPayment = new HashMap<>();
    mapGDCFactPayment.put("casdo:CustomsTaxModeCode", new Clazz("payment.code"));									//ДТ.ФактическиУплаченныеПлатежи
    // These entries only map values; nothing here computes changedSum from the other two. With
    // 150.0 now and 100.0 before, the 50.0 comes from the document's own difference element.
    mapGDCFactPayment.put("casdo:CAPaymentNAmount", new Clazz("sum", Double.class));												//ДТ.ФактическиУплаченныеПлатежи
    mapGDCFactPayment.put("casdo:PreviousCAPaymentNAmount", new Clazz("beforeSum", Double.class));									//ДТ.ФактическиУплаченныеПлатежи
    mapGDCFactPayment.put("casdo:DifferenceCAPaymentNAmount", new Clazz("changedSum", Double.class));								//ДТ.ФактическиУплаченныеПлатежи

    mapGDCPaymentDoc = new HashMap<>();
    // Payment document dates use yyyy-MM-dd; the sum is Double.
    mapGDCPaymentDoc.put("csdo:DocId", new Clazz("numberDoc"));												//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("csdo:DocCreationDate", new Clazz("docDate", Date.class, "yyyy-MM-dd"));											//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("csdo:TaxpayerId", new Clazz("unp.code"));											//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("casdo:PersonId", new Clazz("idNumberFL"));										//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("casdo:PaymentDate", new Clazz("paymentDate", Date.class, "yyyy-MM-dd"));											//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("casdo:CustomsTaxPaymentMethodCode", new Clazz("mode.code"));							//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("casdo:CAPaymentNAmount", new Clazz("sum", Double.class));											//ДТ.СведенияПлатежногоДокумента

    mapDefferedPayment = new HashMap<>();
    // csdo:EndDate goes to DelayDate here and to DelayDocumentDate in mapPaymentScheduled.
    mapDefferedPayment.put("casdo:CustomsTaxModeCode", new Clazz("PaymentMode.code"));								//ДТ.ОтсроченныйОтрочка
    mapDefferedPayment.put("csdo:EndDate", new Clazz("DelayDate", Date.class, "yyyy-MM-dd"));												//ДТ.ОтсроченныйОтрочка

    mapPaymentScheduled = new HashMap<>();
    // Stage number is Integer.
    mapPaymentScheduled.put("csdo:ObjectOrdinal", new Clazz("stageNumber", Integer.class));
    mapPaymentScheduled.put("csdo:EndDate", new Clazz("DelayDocumentDate", Date.class, "yyyy-MM-dd"));										//ДТ.СведенияОПлатежах сведенияОсрочкеПлатежа

    mapPaymentGuarantee = new HashMap<>();
    mapPaymentGuarantee.put("casdo:PaymentGuaranteeMethodCode", new Clazz("PaymentWay.code"));						//ДТ.СпособОбеспеченияЗатрат
    // The guarantee amount is Double; the bank id goes to bank.code.
    mapPaymentGuarantee.put("casdo:GuaranteeAmount", new Clazz("guaranteeAmount", Double.class));			//ДТ.СпособОбеспеченияЗатрат
    mapPaymentGuarantee.put("csdo:DocId", new Clazz("guaranteeDocumentNumber"));								//ДТ.СпособОбеспеченияЗатрат
    mapPaymentGuarantee.put("csdo:DocCreationDate", new Clazz("guaranteeDocumentDate", Date.class, "yyyy-MM-dd"));					//ДТ.СпособОбеспеченияЗатрат
    mapPaymentGuarantee.put("csdo:TaxpayerId", new Clazz("guaranteeUNP"));				//ДТ.СпособОбеспеченияЗатрат
    mapPaymentGuarantee.put("csdo:BankId", new Clazz("bank.code"));						//ДТ.СпособОбеспеченияЗатрат

    mapSignatoryRepresentative = new HashMap<>();
    // Same three keys as mapGDCSignatoryRepresentative; targets here start with DTfiller, there
    // with filler.
    mapSignatoryRepresentative.put("casdo:RegistrationNumberId", new Clazz("DTfillerDTCertificateNumber.licenseNumber"));					//ДТ.ЗаполнеДТЧерезПредставителя
    mapSignatoryRepresentative.put("csdo:DocId", new Clazz("DTfillerDTContractNumber"));						//ДТ.ЗаполнеДТЧерезПредставителя СведенияОДоговоре
    mapSignatoryRepresentative.put("csdo:DocCreationDate", new Clazz("DTfillerDTContractDate", Date.class, "yyyy-MM-dd"));					//ДТ.ЗаполнеДТЧерезПредставителя СведенияОДоговоре

    mapSignatoryPerson = new HashMap<>();
    // Same six keys as mapGDCSignatoryPerson in a different order; targets here use DTfiller where
    // that table uses filler.
    mapSignatoryPerson.put("csdo:DocId", new Clazz("DTfiller.number"));											//ДТ.ЗаполнилФизЛицо
    mapSignatoryPerson.put("csdo:DocCreationDate", new Clazz("DTfiller.dateOfGrant", Date.class, "yyyy-MM-dd"));										//ДТ.ЗаполнилФизЛицо
    mapSignatoryPerson.put("casdo:QualificationCertificateId", new Clazz("DTfiller.certificateNumber"));		//ДТ.ЗаполнилФизЛицо
    mapSignatoryPerson.put("csdo:IdentityDocKindCode", new Clazz("DTfillerIdentityCard.code"));								//ДТ.ЗаполнилФизЛицо
    mapSignatoryPerson.put("csdo:UnifiedCountryCode", new Clazz("DTfillerIdentityCardCountry.alpha2"));								//ДТ.ЗаполнилФизЛицо
    mapSignatoryPerson.put("csdo:DocValidityDate", new Clazz("DTfiller.dateOfGrantOff", Date.class, "yyyy-MM-dd"));									//ДТ.ЗаполнилФизЛицо

    mapSigning = new HashMap<>();
    // First name, middle name, surname and position go to DTfiller; mapGDCSigning does the same
    // for filler.
    mapSigning.put("csdo:FirstName", new Clazz("DTfiller.name"));
    mapSigning.put("csdo:MiddleName", new Clazz("DTfiller.middleName"));
    mapSigning.put("csdo:LastName", new Clazz("DTfiller.surname"));
    mapSigning.put("csdo:PositionName", new Clazz("DTfiller.position"));

    mapSigningCommunication = new HashMap<>();
    // The code/name/contact triple again, without an owner prefix.
    mapSigningCommunication.put("csdo:CommunicationChannelCode", new Clazz("code"));                            // ДТ.ЗаполнилФизЛицо КодвидаКоммуникации
    mapSigningCommunication.put("csdo:CommunicationChannelName", new Clazz("name"));                            // ДТ.ЗаполнилФизЛицо КодвидаКоммуникациии НаимВида
    mapSigningCommunication.put("csdo:CommunicationChannelId", new Clazz("contact"));                           // ДТ.ЗаполнилФизЛицо КодвидаКоммуникации ИдКоммуникации

    mapPowerOfAttorney = new HashMap<>();
    // Power-of-attorney number and dates go to DTfiller; mapGDCPowerOfAttorney uses filler.
    mapPowerOfAttorney.put("csdo:DocId", new Clazz("DTfiller.prDocNumber"));										//ДТ.ЗаполнилФизЛицо ДоверенностьЗаполнение
    mapPowerOfAttorney.put("csdo:DocCreationDate", new Clazz("DTfiller.prDocDate", Date.class, "yyyy-MM-dd"));									//ДТ.ЗаполнилФизЛицо ДоверенностьЗаполнение
    mapPowerOfAttorney.put("csdo:DocValidityDate", new Clazz("DTfiller.prDocDateOff", Date.class, "yyyy-MM-dd"));								//ДТ.ЗаполнилФизЛицо ДоверенностьЗаполнение

    mapGDCSignatoryRepresentative = new HashMap<>();
    mapGDCSignatoryRepresentative.put("casdo:RegistrationNumberId", new Clazz("fillerDTCertificateNumber.licenseNumber"));					//ДТ.ЗаполнеДТЧерезПредставителя
    mapGDCSignatoryRepresentative.put("csdo:DocId", new Clazz("fillerDTContractNumber"));						//ДТ.ЗаполнеДТЧерезПредставителя СведенияОДоговоре
    mapGDCSignatoryRepresentative.put("csdo:DocCreationDate", new Clazz("fillerDTContractDate", Date.class, "yyyy-MM-dd"));					//ДТ.ЗаполнеДТЧерезПредставителя СведенияОДоговоре

    mapGDCSignatoryPerson = new HashMap<>();
    mapGDCSignatoryPerson.put("csdo:DocId", new Clazz("filler.number"));										//ДТ.Заполнил ФизЛицо
    mapGDCSignatoryPerson.put("csdo:DocCreationDate", new Clazz("filler.dateOfGrant", Date.class, "yyyy-MM-dd"));										//ДТ.Заполнил ФизЛицо
    mapGDCSignatoryPerson.put("csdo:DocValidityDate", new Clazz("filler.dateOfGrantOff", Date.class, "yyyy-MM-dd"));										//ДТ.Заполнил ФизЛицо
    mapGDCSignatoryPerson.put("casdo:QualificationCertificateId", new Clazz("filler.certificateNumber"));		//ДТ.Заполнил ФизЛицо
    mapGDCSignatoryPerson.put("csdo:IdentityDocKindCode", new Clazz("fillerIdentityCard.code"));								//ДТ.Заполнил ФизЛицо
    mapGDCSignatoryPerson.put("csdo:UnifiedCountryCode", new Clazz("fillerIdentityCardCountry.alpha2"));								//ДТ.Заполнил ФизЛицо

    mapGDCSigning = new HashMap<>();
    mapGDCSigning.put("csdo:FirstName", new Clazz("filler.name"));
    mapGDCSigning.put("csdo:MiddleName", new Clazz("filler.middleName"));
    mapGDCSigning.put("csdo:LastName", new Clazz("filler.surname"));
    mapGDCSigning.put("csdo:PositionName", new Clazz("filler.position"));

    mapGDCSigningCommunication = new HashMap<>();
    mapGDCSigningCommunication.put("csdo:CommunicationChannelCode", new Clazz("code"));                             // ДТ.ЗаполнилФизЛицо КодвидаКоммуникации
    mapGDCSigningCommunication.put("csdo:CommunicationChannelName", new Clazz("name"));                              // ДТ.ЗаполнилФизЛицо КодвидаКоммуникациии НаимВида
    mapGDCSigningCommunication.put("csdo:CommunicationChannelId", new Clazz("contact"));                              // ДТ.ЗаполнилФизЛицо ИдКоммуникации

    mapGDCPowerOfAttorney = new HashMap<>();
    mapGDCPowerOfAttorney.put("csdo:DocId", new Clazz("filler.prDocNumber"));										//ДТ.Заполнил ФизЛицо Доверенность Заполнение
    mapGDCPowerOfAttorney.put("csdo:DocCreationDate", new Clazz("filler.prDocDate", Date.class, "yyyy-MM-dd"));									//ДТ.Заполнил ФизЛицо Доверенность Заполнение
    mapGDCPowerOfAttorney.put("csdo:DocValidityDate", new Clazz("filler.prDocDateOff", Date.class, "yyyy-MM-dd"));

    mapGoodsReleaseId = new HashMap<>();
    // The release event date is a Date with the shared pattern.
    mapGoodsReleaseId.put("csdo:EventDate", new Clazz("dateC", Date.class, "yyyy-MM-dd"));		//ДТ.ВыпускРегистрационныйНомер
    mapGoodsReleaseId.put("csdo:CustomsOfficeCode", new Clazz("regNumC"));                      //ДТ.ВыпускРегистрационныйНомер
    mapGoodsReleaseId.put("casdo:ReleaseId", new Clazz("regNumC"));                          //ДТ.ВыпускРегистрационныйНомер

    }

}
