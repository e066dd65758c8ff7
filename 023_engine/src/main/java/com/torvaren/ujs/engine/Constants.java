/*
 * Holds the engine's shared string constants: short keys and command tokens, dash-delimited lists
 * of client identifiers, arrays of package names and types, and two service URLs. Most values are
 * compile-time constants that the compiler copies into every class that uses them. The two NCES
 * URL fields are the exception: they call System.getProperty, so they are computed once, when the
 * interface is first initialized. After that, changing the system property has no effect on them.
 */
package com.torvaren.ujs.engine;

import com.torvaren.customs.util.Util;

/**
 * Fields of an interface are implicitly public, static and final, so the written modifiers add
 * nothing. A class that implements this interface can use every name without qualifying it.
 */
public interface Constants {
	/**
	 * Short literal values such as "csc", "cid" and "iid" are used as keys. Any two of these keys
	 * that share one map or request must keep distinct strings, or one entry would overwrite the
	 * other.
	 */
	public static final String CREATE_SUBCONTEXT = "csc";
    public static final String CONTEXT_ID = "cid";
    public static final String INSTANCE_ID = "iid";
    public static final String INTERCEPTOR_ID = "wid";
    public static final String CONTEXT_PREFIX = "s_";
    public static final String CONTEXT_PARAMETERS = "_context_parameters_";
    public static final String CONTEXT_SAME = "same";
    
    
    public static final String DELETE_SET_ID_NAME = "deleteSetIdName";

    /**
     * Номер накладной
     */
    public static final String WARE_NUM = "wind";
    /**
     * COMMAND is a key, and the constants below it are candidate values for it. Renaming a field
     * changes nothing at run time, but changing its literal changes the string that every user
     * compares against.
     */
    public static final String COMMAND = "cmd";
    public static final String SAVE = "save";
    public static final String ASYN_SAVE = "asave";
    public static final String EDIT = "edit";
    public static final String UPDATE = "update";
    public static final String NEXT = "next";
    public static final String CREATE = "create";
    public static final String VALIDATE = "val";
    public static final String REPORT = "report";
    public static final String SIMPLE = "simple";
    
    public static final String GLOBAL_INSTANCE = "global_instance";
  	public static final String GLOBAL_INSTANCE_DESC = "global_instance_desc";
    public static final String OPERATION = "op";
    public static final String NONE_OPERATIONAL = "none";
    public static final String LIST = "list";
    public static final String DATAUSER = "dataUser";
    public static final String DATA = "data";
    public static final String PARAMETER = "param";
    public static final String TYPE = "typeName";
    public static final String TYPE_WARE = "typeWare";
    public static final String TYPE_WARE_CONSIGNMENT = "typeWareConsignment";
    public static final String TYPE_INDIVIDUAL_WAYBILL = "typeIndividualWaybill";
    public static final String CURRENT_NAME = "currentName"; 
    public static final String TYPE_CHILD = "typeChild";
    public static final String PATH = "path";
    public static final String ATTRIBUTE_NAME = "attrName";
    public static final String ITEM_INDEX = "itemIndex";
    public static final String PREFIX = "prefix";
    public static final String CLASS = "clazz";
    public static final String BLANK_TYPE = "blank_type";
    public static final String TASK = "_task_";
    public static final String IS_4053 = "is4053";
    
    /**
     * These keys are wrapped in underscores. Because they are constant strings inlined at compile
     * time, a class compiled against an old value keeps the old text until that class is
     * recompiled too.
     */
    public static final String LEVEL = "_level_ctx";
    public static final String CONTEXT = "_current_ctx";
    public static final String USER = "_user";
    public static final String BUILD = "_build_";
    public static final String FORM = "_form";
    public static final String TYPE_FACTORY = "_type_factory";
    public static final String ERRORS = "_control_errors_";
    public static final String PAYMENTS = "_payments_";
    public static final String CUSTOMS_UPDATE = "_custom_update_";
    public static final String INITIALIZER = "_initializer_";
    public static final String TYPES_TO_CONVERT = "_types_to_convert_";
    public static final String CORRECTION_INFO = "_correction_info_"; //Идентификатор первой декларации при формировании коррт.декл
    public static final String TYPES_TO_XMLREPORT = "_types_to_xmlreport_";
    public static final String IS_DT_STAT_COST_FILLED = "isDTStatisticCostFilled";
    public static final String SETTINGS_VALUE = "_settings_value_";
    public static final String NOMENCLATURE = "_nomenclature_";
    public static final String FILTER_PAGE_SIZE = "FILTER_PAGE_SIZE";//restore saved from operation filter pageSize to new operation
    public static final String JUST_VIEWED_CONF = "_just_viewed_configuration_";      
    
    public static final String FIELD = "field";
    public static final String ID = "id";
    public static final String VALUE = "value";
    public static final String INDEX = "index";
    public static final String SYNCH_AFTER_LOAD = "synch";
    public static final String ADDITIONAL_COMMAND = "addCommand";
    public static final String COMMON_DEC_DATE = "declarationDate";
    public static final String SHOW_ALL_BTN_VISIBLE = "showAllBtnVisible";
    public static final String IS_CURRENCY_PAGE = "isCurrencyPage";
    public static final String SHOW = "show";
    public static final String FAKE = "fake";
    public static final String TOP = "top";
    public static final String CHARSET = "Charset";
    public static final String CLASS_CONTROL = "classControl";
    public static final String SYNCHRONIZE = "synchronize";
    public static final String ERROR_MANAGER = "error_manager";
    public static final String CONVERT_FOCUS_TYPE = "convertFocusType";
    public static final String SHOW_ALL_BTN = "showAllBtn";
    
    public static final String FILTER_ON_APPLY_RATE_DATE = "filterOnApplyRateDate";
    public static final String FILTER_ON_SELECTED_DATE = "filterOnSelectedDate";
    public static final String FILTER_ON_VDT_OR_DECLARATION_DATE = "filterOnVdtOrDeclarationDate";
    
    public static final String EXPLANATION = "explanation";
    
    /**
     * Identifier lists in this file follow one format: nine-digit entries joined by dashes, with a
     * dash at both ends. That lets an exact entry be found by searching for "-" + id + "-". For
     * example, "-700008856-" is found in VDT_BUFFER, while "-8856-" is not, even though "8856"
     * occurs inside it.
     */
    public static final String PIA_CLIENTS = "-600048566-101561144-600390798-";
    // Клиенты которые заходят под Импорт CSV в DT
    final public static String VDT_IMPORT_CSV_CLIENTS = "-101561144-400046213-690020901-600046788-100343982-200318441-191084893-590700251-100006988-600125834-400003551-600005572-200676553-190282391-300598484-400024166-101129399-192532549-600003222-290459104-101166407-200652036-811003078-590618989-800009185-101166407-400031289-400010873-200048573-300228365-100320487-690372369-100349860-190153542-600233642-700117487-700075556-100211261-100122846-290418353-400069905-790260260-690655159-101326441-700116054-200020262-191006598-100185185-790224401-600048566-691846376-100025811-100049068-692108766-400234911-600394829-300219408-690655942-100373962-190704144-692108766-692108766-190859074-690617312-690628946-100063724-100088732-92923121-192200332-692173979-290475740-809000765-692196359-600024620-692215524-590723106-193179893-192923121-391592494-391957753-100065331-190351367-";
    
    /**
     * Same dash-delimited format as above. This list overlaps heavily with VDT_IMPORT_CSV_CLIENTS,
     * but each string is searched on its own, so adding an entry to one does not add it to the
     * other.
     */
    final public static String VDT_CONVERT_TO_DT_CLIENTS = "-101561144-690020901-100343982-700068923-600024620-300059047-700008856-300053207-200168345-200318441-200037600-500839315-300082076-700123720-200548397-191084893-200030514-500040691-590700251-100006988-600125834-600073968-400003551-200007250-690604286-200219483-600005572-190282391-300598484-500013879-400024166-300084770-500052124-809000553-101129399-192532549-300003144-600003222-600031529-100088732-290459104-101166407-600143054-200100328-200034522-101439397-400010873-600143054-200652036-500047627-400047886-300125187-600075003-590618989-800009185-101166407-500021638-400031289-700016217-100055049-400025915-300228365-100320487-500036524-100349860-190153542-600233642-100534485-600017855-590586728-700117487-700075556-400052406-400074854-790282162-100076993-400021353-100076993-100211261-100122846-290418353-400069905-500218629-790260260-400069522-500218629-500046539-390401182-690655159-101326441-700116054-200020262-191006598-100185185-100135676-790224401-400078768-600048566-691846376-490419789-100025811-100965157-100049068-690652001-400234911-600394829-390296838-400046213-192039638-391123917-500053876-500232200-600038906-100373962-100128525-191122683-190704144-190859074-400063552-700008856-400046213-810000071-191788976-690628946-390285498-100010198-600124825-100007096-92923121-193519044-192200332-590118065-790863487-101172947-100065331-200649294-290475740-809000765-200676553-600187932-500365545-191184235-600038919-811003078-590723106-300237279-193179893-300064950-192923121-691838721-100063724-193793876-691575751-690655942-190351367-";
    
    /**
     * Same dash-delimited format, holding thirty-two entries.
     */
    final public static String INTELLECTUAL_PROPERTY_VERIFY = "-101561144-191432546-690617312-500036524-100320487-200676553-600048566-700008856-191126117-200195035-691575751-100049068-193256748-100201152-691838721-101028606-390285498-810001302-100349064-193647731-191760042-800015656-590723106-190414469-190867430-600466742-290610287-391913628-290480207-190465237-193793876-400022972-";
    
    // Клиенты которые заходят под Импорт CSV в EC
    final public static String EC_IMPORT_CSV_CLIENTS = "-100155350-101561144-192169455-690664113-100349064-290475740-101015738-100346861-800015656-100036095-193179893-391957753-592001665-";

    // Клиенты которые могут конвертировать обычную ТД в ЭПИ
    final public static String TD_CONVERT_TO_EPI_CLIENTS = "-101561144-800000320-590999029-191126117-193256748-691838721-192785032-101544137-800001646-291756905-192129897-590802780-100349064-192625419-290610287-690705949-591028972-190816555-";
    
    final public static String TD_CONVERT_TO_EPI_RW_CLIENTS = "-191184235-101561144-200269015-300985791-";
    
    /**
     * Same dash-delimited format. This list holds the clients for the reverse direction of
     * VDT_CONVERT_TO_DT_CLIENTS and is kept as a separate list.
     */
    final public static String DT_CONVERT_TO_VDT_CLIENT = "-101561144-600046788-391123917-790260260-690668083-690660279-101326441-600017855-100010198-100007096-193519044-590118065-101172947-192003422-691846376-590586728-300084770-290475740-193256748-690628946-192200332-100320487-190282391-590723106-390390118-193179893-192923121-391592494-190783089-193645621-600124825-691575751-191084893-190351367-";
    
    /**
     * Holds a single entry. The surrounding dashes still matter, because they stop a search from
     * matching a longer entry that merely contains this one.
     */
    final public static String DTS2_IMPORT_CSV_CLIENTS = "-101561144-";
    
    /**
     * Uses the same dash format, but its ten entries are nine-digit codes rather than client
     * identifiers.
     */
    final public static String TNVED_FLK_RS = "-870121101-870121901-870122101-870122901-870123101-870123901-870124101-870124901-870129101-870129901-";
    
    final public static String ONLY_FOR_BTS = "-101561144-";
    
    /**
     * Two entries, each bounded by dashes.
     */
    final public static String ONLY_FOR_WB = "-193630204-101561144-";
    
    final public static String ONLY_FOR_BELKALII = "-192050251-";
    
    /**
     * A dash-delimited list like the others. One entry appears twice, which does not change the
     * result of a membership search.
     */
    final public static String EXPIRED_CONTRACT_CLIENTS = "-290702454-291506854-690608437-791011476-191686674-291447439-290258587-391334811-590201276-290307439-690033757-290971806-591190451-192227675-691305625-100878073-800009011-191115586-690370473-808000821-691872271-291075243-192659700-192532549-100811754-290672663-690660279-191757734-191218537-591522106-800000560-790716586-590817161-808000451-191772616-400052757-192233378-691711692-100023847-192813627-390644339-391134943-691389732-191306290-191681922-192675114-291018915-100002713-590999641-192121309-192345801-290307439-800014328-";
    
    final public static String EPI_SEARCH_CLIENTS = "-101561144-";
    
    /**
     * Built by joining literals, so the result is still a compile-time constant. Each piece ends
     * with a dash so the joined string keeps the "-id-" pattern. The closing empty literal adds
     * nothing, so a new entry can be added as another "id-" line just above it.
     */
    final public static String PR_VIEW_ALL_REQUESTS_CLIENTS =
    		"-"
    		+"101561144-"
    		+"690705949-"
    		+"101544137-"
    		+"591008450-"
    		+"290293171-"
    		+"691846376-"
    		+"100349064-"
    		+"591039358-"
    		+"291546808-"
    		+"192129897-"
    		+"590723106-"
    		+"591004468-"
    		+"591028972-"
    		+"591022124-"
    		+"";
    
    /**
     * These two strings each hold a single entry, in the same format as the lists above.
     */
    final public static String REQUESTS_UPDATE_JOB_CLIENTS = "-101544137-";
    final public static String REQUEST_EXPORT_TO_FILE_JOB_CLIENT = "-100005713-";
    
    final public static String CONFORMITY_DECLARATION_CLASSIFIER = "-101561144-";
    
    /**
     * CLIENT_VERSION and the one entry of ALLOWED_CLIENT_VERSIONS are the same string, "2.31".
     */
    public static final String CLIENT_VERSION = "2.31";
    
    /**
     * final fixes only the array reference. The element is an ordinary slot inside the array.
     */
    public static final String[] ALLOWED_CLIENT_VERSIONS = {"2.31"};
    
    /**
     * Joined the same way as PR_VIEW_ALL_REQUESTS_CLIENTS. The leading "-" piece supplies the
     * opening dash, and each later piece closes its own entry.
     */
    final public static String TD_CONVERT_TO_SO_CLIENT =
    		"-"
    	  +"101561144-"
         + "191126117-"
         + "590802780-"
         + "190941276-"
         + "291346358-"
         + "691838721-"
         + "193256748-"
         + "192785032-"
         + "591028347-"
         + "100346861-"
         + "192129897-"
         + "591004468-"
		 + "100349064-"
		 + "192625419-"
		 + "591039358-"
		 + "291546808-"
         + "";
    
    /**
     * Many entries here also appear in TD_CONVERT_TO_SO_CLIENT, but 590999455 appears only in this
     * list. The two lists are checked independently.
     */
    final public static String TD_NEW_CONVERT_TO_SO_CLIENT = 
    		"-"
    	  + "101561144-"
    	  + "192785032-"
		  + "100346861-"
		  + "590802780-"
		  + "591004468-"
		  + "191126117-"
		  + "100349064-"
		  + "590999455-"
		  + "192625419-"
		  + "591039358-"
		  + "291546808-"
		  + "";
    
    final public static String TD_LOAD_SEAL_INFO_CLIENT="-101561144-191184235-200269015-";
    final public static String GUARANTEE_CERTIFICATE_DOC_CLASSIFIER = "-101561144-192129897-";
    
    public static final String INVOICE_NUMBER_SEARCH = "-690655901-101561144-";
    
    /**
     * A single dash-wrapped entry in the same format as the other lists.
     */
    public static final String CUT_VERSION_CLIENT = "-111111111-";
    
    /**
     * Several entries sit on each joined line, and every line ends with a dash. A line added here
     * must also end with "-" so that the next line's first entry stays separated.
     */
    final public static String XML_REPORT_CLIENT = 
    		"-101561144-500022116-200030514-191006598-"
    			+"200034522-800009568-600048566-200676553-"
    			+"290418353-590118065-290475740-193256748-"
    			+"590777353-590910042-590831869-100281103-191184235-"
    			+"100297103-812003205-291756905-100346861-"
    			+"193647731-200007197-812001297-691700916-"
    			+"190730144-810001302-700075556-200166526-590723106-"
    			+"192542699-100261801-400031289-100343982-"
    			+"193179893-190414469-290610287-391913628-"
    			+"400083186-191759142-191174460-100349860-"
    			+"790282162-291856783-592001665-191757734-"
    			+"691313517-691949368-192785032-193630204-"
    			+"691838721-100349064-190565472-190816555-"
    			+"101028606-790624352-500365545-"
    			+"";
    
    /**
     * The first literal opens the list and already holds three entries. The later pieces add one
     * entry each, and the final empty literal closes the list.
     */
    final public static String GC_NCES_REPORT_CLIENT = 
    		"-591008450-101561144-191126117-"
    		+"192129897-"
    		+"590999029-"
    		+"590999455-"
    		+"591004468-"
    		+"100349064-"
    		+"591022124-"
    		+"591028347-"
    		+"591000250-"
    		+"590802780-"
    		+"192625419-"
    		+"192785032-"
    		+"690705949-"
    		+"591035457-"
    		+"291546808-"
    		+"591039358-"
    		+"";
    
    final public static String LOAD_CURRENCY_FROM_XML_CLIENT = "-690655901-";
    
    final public static String CALCULATION_PSM_1374= "-192180158-101561144-";
    
    /**
     * Five entries in the same dash-delimited format.
     */
    final public static String VDT_BUFFER = "-101561144-700008856-700116054-691575751-190351367-";
   /**
    * Not a constant expression, so this value is read from the customs.nces.ws.url system property
    * during interface initialization. If the property is unset, the localhost default shown here
    * is used.
    */
   final public String NCES_WS_URL = System.getProperty("customs.nces.ws.url", "http://localhost:18080/stubs/nces/SoftBoxService");
   /**
    * Util.isAvailableOlyForBTS() runs during interface initialization. Both branches read
    * customs.nces.url with the same localhost default, so the result is the same either way.
    */
   final public String NCES_REST_WS_URL = Util.isAvailableOlyForBTS() ?
		   System.getProperty("customs.nces.url", "http://localhost:18080/stubs/nces/ecd/v2") :
			   System.getProperty("customs.nces.url", "http://localhost:18080/stubs/nces/ecd/v2") ;
   
   /**
    * These two fields are fixed string literals. Unlike the URLs above, they are not read from
    * system properties.
    */
   final public String NCES_AUTHORIZATION_TOKEN = "<NCES_AUTHORIZATION_TOKEN>";
   final public String WEBDECLARANT_AUTHORIZATION_TOKEN = "<WEBDECLARANT_AUTHORIZATION_TOKEN>";
   
   
   /**
    * Package names listed here are matched by their exact Cyrillic text, so any change in spelling
    * or spacing stops the match.
    */
   final public static String[] INVISIBLE_PACKAGE_NAME_ADMIN = { 
	   "Журнал переданных ЭТД",
	   "Платежки",
	   "Архив"
   };
   
   /**
    * Holds thirteen type names. Eleven of them also appear in INVISIBLE_PACKAGE_TYPE_CUT_VERSION.
    * TDDeclaration and EpiDeclaration appear only in this array.
    */
   final public static String[] INVISIBLE_PACKAGE_TYPE_ADMIN = { 
	   "DTDeclaration", 
	   "KDTDec", 
	   "TDDeclaration", 
	   "Dcc1Declaration", 
	   "Dts2Declaration", 
	   "KDTTs", 
	   "TDTSDeclaration",
	   "STDeclaration", 
	   "DTUS",
	   "GuaranteeCertificate",
	   "VDTDeclaration",
	   "EpiDeclaration",
	   "ECDeclaration"
   };
   
   /**
    * Unlike the neighbouring arrays, this one lists names that are meant to be visible. It holds
    * three property group names.
    */
   final public static String[] VISIBLE_PROPERTY_ADMIN = { 
	   "connection",
	   "performance",
	   "proxy"
   };
   
   /**
    * Holds fifteen type names. Compared with the admin array, it adds TDCommonEPI, TDCommonExport,
    * TDEDCommonExport and EpiRailwayDeclaration, and drops TDDeclaration and EpiDeclaration.
    */
   final public static String[] INVISIBLE_PACKAGE_TYPE_CUT_VERSION = { 
	   "DTDeclaration", 
	   "KDTDec",
	   "TDCommonEPI",
	   "TDCommonExport",
	   "TDEDCommonExport",
	   "Dcc1Declaration", 
	   "Dts2Declaration", 
	   "KDTTs", 
	   "TDTSDeclaration",
	   "STDeclaration", 
	   "DTUS",
	   "GuaranteeCertificate",
	   "VDTDeclaration",
	   "EpiRailwayDeclaration",
	   "ECDeclaration"
   };
   
   /**
    * Shares its first two names with INVISIBLE_PACKAGE_NAME_ADMIN but has a different third entry.
    */
   final public static String[] INVISIBLE_PACKAGE_NAME_CUT_VERSION = { 
   	   "Журнал переданных ЭТД",
   	   "Платежки",
   	   "Выгрузка данных"
   };
   
   /**
    * Upper-case action names. CREATE_DECLARATION holds "CREATE", while CREATE holds "create";
    * String.equals is case-sensitive, so the two never compare equal.
    */
   final public static String PRINT = "PRINT";
   final public static String UNLOAD_XML = "UNLOAD_XML";
   final public static String IMPORT_CSV = "IMPORT_CSV";
   final public static String ADMIN_EXPORT_XML = "ADMIN_EXPORT_XML";
   final public static String CREATE_DECLARATION = "CREATE";
   final public static String DELETE_DECLARATION = "DELETE";
   final public static String COPY_DECLARATION = "COPY";
   final public static String CONVERT_DECLARATION = "CONVERT";
   final public static String LOAD_XML = "LOAD_XML";
   
   /**
    * Lower-case keys for request or form values. TO_TRASH and IS_TRASH differ only in their
    * prefix, so the exact literal decides which one matches.
    */
   public static final String TO_TRASH = "toTrash";
   public static final String IS_TRASH = "isTrash";
   public static final String REQUEST_STATUSES = "requestStatuses";
   public static final String LOGIN = "login";
   public static final String PASSWORD = "password";
   public static final String NCES_GUID = "ncesguid";
    
}
