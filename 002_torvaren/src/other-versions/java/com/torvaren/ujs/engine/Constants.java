/*
 * Gathers string keys, command codes, client-code lists, client version values, web-service
 * settings and package-name arrays as fields of one interface, so any class can read them
 * statically or by implementing it. Almost every field is a literal and so a compile-time constant
 * that the Java compiler copies into each class that uses it; after such a value changes, those
 * classes must be recompiled too. NCES_REST_WS_URL is the exception, since it is computed by
 * calling Util when the interface is initialized, so loading these constants also loads Util. The
 * client lists share one format: a string of numeric codes, each framed by '-' on both sides.
 */
package com.torvaren.ujs.engine;

import com.torvaren.customs.util.Util;

public interface Constants {

    /**
     * Interface fields are implicitly public, static and final, so the modifiers written on each
     * field change nothing.
     */
    public final static String CREATE_SUBCONTEXT = "csc";

    public final static String CONTEXT_ID = "cid";

    public final static String INSTANCE_ID = "iid";

    /**
     * The value "wid" does not echo the field name, so when tracing where this key is read or
     * written, search for the value as well as the field.
     */
    public final static String INTERCEPTOR_ID = "wid";

    /**
     * This holds only a two-character prefix, unlike its neighbours, which are whole key strings.
     */
    public final static String CONTEXT_PREFIX = "s_";

    public final static String CONTEXT_PARAMETERS = "_context_parameters_";

    public final static String CONTEXT_SAME = "same";

    public final static String DELETE_SET_ID_NAME = "deleteSetIdName";

    /**
     * The value "wind" is unrelated in spelling to WARE_NUM and differs from both INDEX ("index")
     * and ITEM_INDEX ("itemIndex"); each is a separate key.
     */
    public final static String WARE_NUM = "wind";

    // Для взаимодействия с механизмом КОМАНД
    public final static String COMMAND = "cmd";

    public final static String SAVE = "save";

    public final static String ASYN_SAVE = "asave";

    public final static String EDIT = "edit";

    public final static String UPDATE = "update";

    public final static String NEXT = "next";

    /**
     * These command values are lowercase, while CREATE_DECLARATION and the other operation markers
     * further down are uppercase. String.equals is case-sensitive, so "create" and "CREATE" never
     * match each other.
     */
    public final static String CREATE = "create";

    /**
     * The value is the short form "val", so text searches for "validate" will not find where it is
     * used.
     */
    public final static String VALIDATE = "val";

    public final static String REPORT = "report";

    // Для взаимодействия с рабочей областью API
    public final static String SIMPLE = "simple";

    public final static String GLOBAL_INSTANCE = "global_instance";

    public final static String GLOBAL_INSTANCE_DESC = "global_instance_desc";

    public final static String OPERATION = "op";

    public final static String NONE_OPERATIONAL = "none";

    public final static String LIST = "list";

    public final static String DATAUSER = "dataUser";

    public final static String DATA = "data";

    public final static String PARAMETER = "param";

    // Для взаимодействия с механизмом окончания контекстов
    public final static String TYPE = "typeName";

    public final static String TYPE_WARE = "typeWare";

    public final static String TYPE_WARE_CONSIGNMENT = "typeWareConsignment";

    public final static String TYPE_INDIVIDUAL_WAYBILL = "typeIndividualWaybill";

    public final static String CURRENT_NAME = "currentName";

    public final static String TYPE_CHILD = "typeChild";

    public final static String PATH = "path";

    public final static String ATTRIBUTE_NAME = "attrName";

    public final static String ITEM_INDEX = "itemIndex";

    // Специфика сервера
    public final static String PREFIX = "prefix";

    /**
     * The value is "clazz", not "class".
     */
    public final static String CLASS = "clazz";

    public final static String BLANK_TYPE = "blank_type";

    public final static String TASK = "_task_";

    public final static String IS_4053 = "is4053";

    /**
     * LEVEL and CONTEXT share the "_ctx" ending but are distinct keys, and their values do not
     * follow their field names.
     */
    public final static String LEVEL = "_level_ctx";

    public final static String CONTEXT = "_current_ctx";

    public final static String USER = "_user";

    public final static String BUILD = "_build_";

    public final static String FORM = "_form";

    public final static String TYPE_FACTORY = "_type_factory";

    public final static String ERRORS = "_control_errors_";

    public final static String PAYMENTS = "_payments_";

    public final static String CUSTOMS_UPDATE = "_custom_update_";

    public final static String INITIALIZER = "_initializer_";

    public final static String TYPES_TO_CONVERT = "_types_to_convert_";

    public final static String CORRECTION_INFO = "_correction_info_";

    public final static String TYPES_TO_XMLREPORT = "_types_to_xmlreport_";

    /**
     * This value is plain camelCase, unlike the underscore-framed keys around it; keys must be
     * spelled exactly as written.
     */
    public final static String IS_DT_STAT_COST_FILLED = "isDTStatisticCostFilled";

    public final static String SETTINGS_VALUE = "_settings_value_";

    public final static String NOMENCLATURE = "_nomenclature_";

    /**
     * The value repeats the field name in uppercase, so it differs from the mixed-case keys around
     * it.
     */
    public final static String FILTER_PAGE_SIZE = "FILTER_PAGE_SIZE";

    public final static String JUST_VIEWED_CONF = "_just_viewed_configuration_";

    // Для возможности просмотра свойств у атрибутов через намерения
    public final static String FIELD = "field";

    public final static String ID = "id";

    public final static String VALUE = "value";

    public final static String INDEX = "index";

    public final static String SYNCH_AFTER_LOAD = "synch";

    public final static String ADDITIONAL_COMMAND = "addCommand";

    public final static String COMMON_DEC_DATE = "declarationDate";

    // Просмотр Стат. стоимости
    public final static String SHOW_ALL_BTN_VISIBLE = "showAllBtnVisible";

    public final static String IS_CURRENCY_PAGE = "isCurrencyPage";

    public final static String SHOW = "show";

    // Для CSV-выгрузки
    public final static String FAKE = "fake";

    public final static String TOP = "top";

    public final static String CHARSET = "Charset";

    // Для CSV-загрузки
    public final static String CLASS_CONTROL = "classControl";

    public final static String SYNCHRONIZE = "synchronize";

    public final static String ERROR_MANAGER = "error_manager";

    public final static String CONVERT_FOCUS_TYPE = "convertFocusType";

    // Для журнала отправки пакетов объявления о соответствии
    public final static String SHOW_ALL_BTN = "showAllBtn";

    public final static String FILTER_ON_APPLY_RATE_DATE = "filterOnApplyRateDate";

    public final static String FILTER_ON_SELECTED_DATE = "filterOnSelectedDate";

    public final static String FILTER_ON_VDT_OR_DECLARATION_DATE = "filterOnVdtOrDeclarationDate";

    // Для ИП (ОПВДТЭ)
    public final static String EXPLANATION = "explanation";

    /**
     * Framing every code with '-' on both ends lets a substring search for "-" + code + "-" match
     * whole codes only. Example: VDT_IMPORT_CSV_CLIENTS below holds both 92923121 and 192923121. A
     * search for the bare "92923121" also hits inside "192923121", while "-92923121-" matches only
     * the shorter code.
     */
    public final static String PIA_CLIENTS = "-600048566-101561144-600390798-";

    //Клиенты, которые могут использовать импорт по кнопке CSV в VDTDeclaration и для которых отображается только одна кнопка при работе с этим видом деклараций
    public final static String VDT_IMPORT_CSV_CLIENTS = "-101561144-400046213-690020901-600046788-100343982-200318441-191084893-590700251-100006988-600125834-400003551-600005572-200676553-190282391-300598484-400024166-101129399-192532549-600003222-290459104-101166407-200652036-811003078-590618989-800009185-101166407-400031289-400010873-200048573-300228365-100320487-690372369-100349860-190153542-600233642-700117487-700075556-100211261-100122846-290418353-400069905-790260260-690655159-101326441-700116054-200020262-191006598-100185185-790224401-600048566-691846376-100025811-100049068-692108766-400234911-600394829-300219408-690655942-100373962-190704144-692108766-692108766-190859074-690617312-690628946-100063724-100088732-92923121-192200332-692173979-290475740-809000765-692196359-600024620-692215524-590723106-193179893-192923121-391592494-391957753-100065331-190351367-192003422-";

    //Клиенты, для которых доступно преобразование VDTDeclaration в DTDeclaration
    public final static String VDT_CONVERT_TO_DT_CLIENTS = "-101561144-690020901-100343982-700068923-600024620-300059047-700008856-300053207-200168345-200318441-200037600-500839315-300082076-700123720-200548397-191084893-200030514-500040691-590700251-100006988-600125834-600073968-400003551-200007250-690604286-200219483-600005572-190282391-300598484-500013879-400024166-300084770-500052124-809000553-101129399-192532549-300003144-600003222-600031529-100088732-290459104-101166407-600143054-200100328-200034522-101439397-400010873-600143054-200652036-500047627-400047886-300125187-600075003-590618989-800009185-101166407-500021638-400031289-700016217-100055049-400025915-300228365-100320487-500036524-100349860-190153542-600233642-100534485-600017855-590586728-700117487-700075556-400052406-400074854-790282162-100076993-400021353-100076993-100211261-100122846-290418353-400069905-500218629-790260260-400069522-500218629-500046539-390401182-690655159-101326441-700116054-200020262-191006598-100185185-100135676-790224401-400078768-600048566-691846376-490419789-100025811-100965157-100049068-690652001-400234911-600394829-390296838-400046213-192039638-391123917-500053876-500232200-600038906-100373962-100128525-191122683-190704144-190859074-400063552-700008856-400046213-810000071-191788976-690628946-390285498-100010198-600124825-100007096-92923121-193519044-192200332-590118065-790863487-101172947-100065331-200649294-290475740-809000765-200676553-600187932-500365545-191184235-600038919-811003078-590723106-300237279-193179893-300064950-192923121-691838721-100063724-193793876-691575751-190351367-";

    //Клиенты, для которых доступна проверка на наличие прав интеллектуальной собственности
    public final static String INTELLECTUAL_PROPERTY_VERIFY = "-101561144-191432546-690617312-500036524-100320487-200676553-600048566-700008856-191126117-200195035-691575751-100049068-193256748-100201152-691838721-101028606-390285498-810001302-100349064-193647731-191760042-800015656-590723106-190414469-190867430-600466742-290610287-391913628-290480207-190465237-193793876-400022972-";

    //Клиенты, которые могут использовать импорт по кнопке CSV в ECDeclaration и для которых отображается только одна кнопка при работе с этим видом деклараций
    public final static String EC_IMPORT_CSV_CLIENTS = "-100155350-101561144-192169455-690664113-100349064-290475740-101015738-100346861-800015656-100036095-193179893-391957753-592001665-";

    //Клиенты, для которых включена функция преобразования ФЛК ЭПИ при конвертировании в ЭПИ
    public final static String TD_CONVERT_TO_EPI_CLIENTS = "-101561144-800000320-590999029-191126117-193256748-691838721-192785032-101544137-800001646-291756905-192129897-590802780-100349064-192625419-290610287-690705949-591028972-190816555-";
    /**
     * To add a code, append its digits followed by '-' after the final dash, so the string still
     * starts and ends with '-'. Without the end dashes, a dash-framed search could not find the
     * first or last code.
     */
    public final static String TD_CONVERT_TO_EPI_RW_CLIENTS = "-191184235-101561144-200269015-300985791-";

    //Клиенты, для которых доступно преобразование DTDeclaration в VDTDeclaration
    public final static String DT_CONVERT_TO_VDT_CLIENT = "-101561144-600046788-391123917-790260260-690668083-690660279-101326441-600017855-100010198-100007096-193519044-590118065-101172947-192003422-691846376-590586728-300084770-290475740-193256748-690628946-192200332-100320487-190282391-590723106-390390118-193179893-192923121-391592494-190783089-193645621-600124825-691575751-191084893-190351367-101439397-";

    //Клиенты, которые могут использовать импорт CSV в Dts2Declaration
    public final static String DTS2_IMPORT_CSV_CLIENTS = "-101561144-";

    //Коды ТН ВЭД для ФЛК
    public final static String TNVED_FLK_RS = "-870121101-870121901-870122101-870122901-870123101-870123901-870124101-870124901-870129101-870129901-";

    /**
     * A single-code list keeps the same framing, so the same lookup works whether a list holds one
     * code or many.
     */
    public final static String ONLY_FOR_BTS = "-101561144-";
    /**
     * This holds two codes in the same dash format; their order does not affect a substring
     * search.
     */
    public final static String ONLY_FOR_WB = "-193630204-101561144-";
    
    //Клиенты которые могут заполнять промежуточные ДТ
    public final static String ONLY_FOR_BELKALII = "-192050251-";

    ////////////////////////////////////////////

    public final static String EXPIRED_CONTRACT_CLIENTS = "-290702454-291506854-690608437-791011476-191686674-291447439-290258587-391334811-590201276-290307439-690033757-290971806-591190451-192227675-691305625-100878073-800009011-191115586-690370473-808000821-691872271-291075243-192659700-192532549-100811754-290672663-690660279-191757734-191218537-591522106-800000560-790716586-590817161-808000451-191772616-400052757-192233378-691711692-100023847-192813627-390644339-391134943-691389732-191306290-191681922-192675114-291018915-100002713-590999641-192121309-192345801-290307439-800014328-";

    /**
     * ONLY_FOR_BTS, DTS2_IMPORT_CSV_CLIENTS, EPI_SEARCH_CLIENTS and
     * CONFORMITY_DECLARATION_CLASSIFIER each hold one and the same single code, yet they are
     * separate fields. Opening one feature to another client means editing only that feature's
     * string.
     */
    public final static String EPI_SEARCH_CLIENTS = "-101561144-";

    //Клиенты, для которых доступен просмотр всех запросов в ПР
    public final static String PR_VIEW_ALL_REQUESTS_CLIENTS = "-101561144-690705949-101544137-591008450-290293171-691846376-100349064-591039358-291546808-192129897-590723106-591004468-591028972-591022124-192003422-190351367-";

    //Клиенты, для которых запускается джоб синхронизации запросов и корзины ПР
    public final static String REQUESTS_UPDATE_JOB_CLIENTS = "-101544137-";

    //Клиенты, для которых запускается джоб экспорта запросов в файл
    public final static String REQUEST_EXPORT_TO_FILE_JOB_CLIENT = "-100005713-";

    //Клиенты, для которых доступен классификатор Объявлений о соответствии
    public final static String CONFORMITY_DECLARATION_CLASSIFIER = "-101561144-";
	
	/**
	 * This is kept apart from ALLOWED_CLIENT_VERSIONS, which lists values in an array. Both hold
	 * "2.31" here, so changing one without the other makes them disagree.
	 */
	public final static String CLIENT_VERSION = "2.31";

    /**
     * final fixes only the array reference, and element writes are not prevented. The same holds
     * for every array field in this interface, and a change made through one reader is seen by all
     * others in the JVM.
     */
    public final static String[] ALLOWED_CLIENT_VERSIONS = new String[]{"2.31"};

    //Клиенты, для которых выводится дополнительный бланк в ТД
    public final static String TD_CONVERT_TO_SO_CLIENT = "-101561144-191126117-590802780-190941276-291346358-691838721-193256748-192785032-591028347-100346861-192129897-591004468-100349064-192625419-591039358-291546808-";

    //Клиенты, переведенные на новые классификаторы
    public final static String TD_NEW_CONVERT_TO_SO_CLIENT = "-101561144-192785032-100346861-590802780-591004468-191126117-100349064-590999455-192625419-591039358-291546808-";

    //Клиенты, у которых доступна загрузка информации о пломбах
    public final static String TD_LOAD_SEAL_INFO_CLIENT = "-101561144-191184235-200269015-";

    //Клиенты с разрешенным классификатором документов сертификата обеспечения
    public final static String GUARANTEE_CERTIFICATE_DOC_CLASSIFIER = "-101561144-192129897-";

    //Клиенты с возможностью поиска в УПД по номеру СФ
    public final static String INVOICE_NUMBER_SEARCH = "-690655901-101561144-";

    //Тестовый клиент для проверки версии клиента с урезанной функциональностью
    public final static String CUT_VERSION_CLIENT = "-111111111-";

    //Клиенты, у которых доступна опция формирования XML-отчета для ЭТД
    public final static String XML_REPORT_CLIENT = "-101561144-500022116-200030514-191006598-200034522-800009568-600048566-200676553-290418353-590118065-290475740-193256748-590777353-590910042-590831869-100281103-191184235-100297103-812003205-291756905-100346861-193647731-200007197-812001297-691700916-190730144-810001302-700075556-200166526-590723106-192542699-100261801-400031289-100343982-193179893-190414469-290610287-391913628-400083186-191759142-191174460-100349860-790282162-291856783-592001665-191757734-691313517-691949368-192785032-193630204-691838721-100349064-190565472-190816555-101028606-790624352-500365545-";

	/**
	 * This uses the same dash-framed format as the other client lists. A code that appears in
	 * several lists gains each of those features separately.
	 */
	public final static String GC_NCES_REPORT_CLIENT = "-591008450-101561144-191126117-192129897-590999029-590999455-591004468-100349064-591022124-591028347-591000250-590802780-192625419-192785032-690705949-591035457-291546808-591039358-";

    //Клиенты, у которых доступен функционал загрузки курсов валют из XML
    public final static String LOAD_CURRENCY_FROM_XML_CLIENT = "-690655901-";

    //Клиент для проверки ПСМ 1374
    public final static String CALCULATION_PSM_1374 = "-192180158-101561144-";

    //Клиенты с доступом к промежуточному хранению ВДТ
    public final static String VDT_BUFFER = "-101561144-700008856-700116054-691575751-190351367-";

    //============================================================================================================================

    public final static String NCES_WS_URL = "http://portal.gov.by:8080/BTS_ECD_SOFTBOX/SoftBoxService";
    //Адрес веб-сервиса "Электронный кабинет декларанта"
    public final static String NCES_REST_WS_URL = Util.isAvailableOlyForBTS()?
            "http://ws.vendor.example:7020/gsec-proxy/ServiceISZL/ecd/v2" :
            "http://ws.vendor.example:7020/gsec-proxy/ServiceISZL/ecd/v2";

    //Токен авторизации на веб-сервисе "Электронный кабинет декларанта"
    public final static String NCES_AUTHORIZATION_TOKEN = "YOUR_NCES_AUTHORIZATION_TOKEN";

    public final static String WEBDECLARANT_AUTHORIZATION_TOKEN = "YOUR_WEBDECLARANT_AUTHORIZATION_TOKEN";

    //============================================================================================================================

    //Пакеты, недоступные администратору
    public final static String[] INVISIBLE_PACKAGE_NAME_ADMIN = new String[] {"Журнал переданных ЭТД", "Платежки", "Архив"};

    //Для задач, наследуемых от GendeclTaskDeclaration, типы наследников не нужны!!!
    public final static String[] INVISIBLE_PACKAGE_TYPE_ADMIN = new String[] {"DTDeclaration", "KDTDec", "TDDeclaration", "Dcc1Declaration", "Dts2Declaration", "KDTTs", "TDTSDeclaration", "STDeclaration", "DTUS", "GuaranteeCertificate", "VDTDeclaration", "EpiDeclaration", "ECDeclaration"};

    /**
     * These entries are lowercase words, while the package arrays around it hold display names and
     * type names. Each array is a separate list that must be edited on its own.
     */
    public final static String[] VISIBLE_PROPERTY_ADMIN = new String[] {"connection", "performance", "proxy"};

    //============================================================================================================================

    //Пакеты, недоступные клиенту с урезанной функциональностью
    public final static String[] INVISIBLE_PACKAGE_TYPE_CUT_VERSION = new String[] {"DTDeclaration", "KDTDec", "TDCommonEPI", "TDCommonExport", "TDEDCommonExport", "Dcc1Declaration", "Dts2Declaration", "KDTTs", "TDTSDeclaration", "STDeclaration", "DTUS", "GuaranteeCertificate", "VDTDeclaration", "EpiRailwayDeclaration", "ECDeclaration"};

    /**
     * The cut-version arrays do not depend on the administrator ones. The type list adds
     * TDCommonEPI, TDCommonExport, TDEDCommonExport and EpiRailwayDeclaration and leaves out
     * TDDeclaration and EpiDeclaration. The name list has "Выгрузка данных" where the
     * administrator list has "Архив".
     */
    public final static String[] INVISIBLE_PACKAGE_NAME_CUT_VERSION = new String[] {"Журнал переданных ЭТД", "Платежки", "Выгрузка данных"};

    //============================================================================================================================

    public final static String PRINT = "PRINT";

    /**
     * PRINT, UNLOAD_XML, IMPORT_CSV and ADMIN_EXPORT_XML each hold a value equal to their own
     * field name in uppercase.
     */
    public final static String UNLOAD_XML = "UNLOAD_XML";

    public final static String IMPORT_CSV = "IMPORT_CSV";

    public final static String ADMIN_EXPORT_XML = "ADMIN_EXPORT_XML";

    //============================================================================================================================

    //признак операции создания декларации в Журнале переданных ЭТД
    public final static String CREATE_DECLARATION = "CREATE";

    //признак операции удаления декларации в Журнале переданных ЭТД
    public final static String DELETE_DECLARATION = "DELETE";

    //признак операции копирования декларации в Журнале переданных ЭТД
    public final static String COPY_DECLARATION = "COPY";

    //признак операции конвертации декларации в Журнале переданных ЭТД
    public final static String CONVERT_DECLARATION = "CONVERT";

    //признак операции загрузки декларации из XML в Журнале переданных ЭТД
    public final static String LOAD_XML = "LOAD_XML";

    /**
     * TO_TRASH and IS_TRASH differ only in their verb prefix ("toTrash", "isTrash"), so they are
     * easy to swap by mistake.
     */
    public final static String TO_TRASH = "toTrash";

    public final static String IS_TRASH = "isTrash";

    /**
     * This key is plural and camelCase; exact spelling and case matter wherever it is compared.
     */
    public final static String REQUEST_STATUSES = "requestStatuses";

    public final static String LOGIN = "login";

    public final static String PASSWORD = "password";

    /**
     * The value "ncesguid" is all lowercase, unlike the camelCase keys, so a lookup written as
     * "ncesGuid" would not match.
     */
    public final static String NCES_GUID = "ncesguid";
}
