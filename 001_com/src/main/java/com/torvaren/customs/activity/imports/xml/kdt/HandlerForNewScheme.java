/*
 * Turns a customs goods declaration XML document, read through SAX start and end callbacks, into a
 * tree of configurator instances rooted at the instance handed to the constructor. startElement
 * first decides whether the tag's text should be captured by checking its name against the table
 * of the section already open. It then raises the boolean flag of any section the tag opens and,
 * for repeated sections, appends a child instance through getMappingSet and makes it current.
 * endElement clears the flags of the closing section, picks a Clazz from the table chosen by the
 * flags still open, and writes curBuf under that Clazz's id with the matching conversion. It then
 * runs per-tag follow-ups such as country lookups, composite registration numbers and removeLast
 * calls. The static tables, the flags, curBuf and currentInstance are the state both callbacks
 * share, so every child pushed at a start needs a matching removeLast at an end.
 */
package com.torvaren.customs.activity.imports.xml.kdt;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;
import java.util.Map;
import org.configurator.Instance;
import java.util.HashMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import java.util.Date;
import com.torvaren.ujs.engine.tag.Format;
import java.util.Collection;
import org.configurator.Type;
import org.configurator.type.PredictableType;

/**
 * The flags, counters and composite buffers belong to one handler and start at their defaults.
 * Only countGoodsDescription, countAddGoodsMeasure and countQuotaMeasure are reset, at the start
 * of each goods item. The tag-to-field tables are static and are filled once, when the class is
 * loaded.
 */
public class HandlerForNewScheme extends Handler {

    /**
     * Set in the constructor when the root instance is a KDTCommonImport or a KDTEDCommonImport.
     * When it is true, a cacdo:TransportMeansItemDetails block gets no child entry, so its vehicle
     * and trailer fields are written on the instance already current. endElement skips the
     * matching removeLast under the same test, which keeps pushes and removals balanced for both
     * kinds of import.
     */
    boolean isKDTIm = false;//Признак импорта КДТ

    /**
     * Raised by gdgdc:GoodsDeclaration and lowered when that tag closes. Tags resolve through
     * mapDeclaration only while it is up and none of these is open: declarant, shipment, the four
     * signatory blocks, the declaration-level change block, the release block or the declaration
     * id block.
     */
    boolean isDeclaration = false;//Признак Общий документ

    /**
     * True inside cacdo:CustomsDeclarationIdDetails. Both callbacks test it right after the
     * declaration-level case and before any subject or shipment flag, so its tags resolve through
     * mapCustomsDeclarationId. Its three parts are also joined into customsDeclarationId.
     */
    boolean isCustomsDeclarationId = false;

    //Адресдекларанта
    boolean isDeclarantAddress = false;//Признак Адресдекларанта
    boolean isDeclarantIdCardAddress = false;

    //Контактноелицо
    boolean isContacts = false;//Признак Контактноелицо

    /**
     * While it is true, the goods-shipment branches of both callbacks apply. In the flag-setting
     * and flag-clearing chains an open sender, recipient or payer comes first, so shipment-level
     * starts and ends are only recognised once that subject has closed. Closing
     * cacdo:GDGoodsShipmentDetails lowers it and calls removeLast.
     */
    boolean isGoodsShipment = false;//Признак Общая часть
    boolean isDepartureCountry = false;//Признак Страна отправления
    boolean isDestinationCountry = false;//Признак Страна назначения
    boolean isTradeCountry = false;//Признак Страна торговли
    boolean isDeliveryTerms = false;//Признак Условия поставки
    boolean isInvoiceValue = false;//Валюта инвойса

    /**
     * Set by getAttribute to whether any attribute of the starting tag had a "tag@attribute" entry
     * in the table passed in. The write stage of endElement uses it up. The first mapped tag
     * without a date pattern that ends while it is up writes every value in mapAttr before its own
     * text, then clears both this flag and mapAttr.
     */
    boolean haveAttribute = false;//Признак наличия атрибутов

    boolean isSenderIdCardAddress = false;
    //Адрес отправителя
    boolean isSenderAddress = false;//Признак Адрес отправителя
    /**
     * Per-subject identity-card flags for sender, recipient and payer, raised like the
     * declarant's. Each one is raised by ccdo:IdentityDocV3Details under its own subject and makes
     * document fields resolve through that subject's IdCard table. All four are cleared together
     * when any identity document closes.
     */
    boolean isSenderIdCard = false;

    boolean isRecipientIdCardAddress = false;
    //Адресполучателя
    boolean isRecipientAddress = false;//Признак Адресполучателя
    boolean isRecipientIdCard = false;

    boolean isPayerIdCardAddress = false;
    //Адресплательщика
    boolean isPayerAddress = false;//Признак Адресплательщика
    boolean isPayerIdCard = false;

    /**
     * isCustomCost and isTotalCost are one-shot flags, raised when a shipment-level tag from
     * mapCustomCost or mapTotalAmount starts outside a goods item. The lookup in endElement uses
     * the table once and lowers the flag at once, so each flag covers only the next end event that
     * reaches that branch.
     */
    boolean isCustomCost = false;//признак "Текущая таможенная стоимость:"
    boolean isTotalCost = false;

    boolean isCustomsValueAmount = false;//Признак таможенной стоимости
    boolean isTotalCustomsValueAmount = false;//Признак итоговой Тмс

    /**
     * The same one-shot pattern for casdo:CustomsValuePreviousAmount. Its start branch reads no
     * attributes, because mapCustomCostPrevious holds no "@" key.
     */
    boolean isCustomCostPrevious = false;

    boolean isOriginCountry = false;//Признак Страна происхождения

    //Свойства сделки
    boolean isTransactionNature = false;//Признак Свойства сделки

    /**
     * Opens the consignment block. Inside it the flags for border transport, arrival/departure and
     * border customs office choose the table. mapGDCConsignment itself only knows
     * casdo:ContainerIndicator, and the lookup of an open sub-block replaces it.
     */
    boolean isGDCConsignment = false;//Признак Общие данные по партии

    /**
     * isBorderTransport and isArrivalDeparture tell which outer block a transport means item
     * belongs to. For non-KDT imports that choice names the child collection:
     * DTBorderTransportMeans or DTDATransportMeans. isTransportMeans is raised for the item under
     * either block.
     */
    boolean isBorderTransport = false;
    boolean isTransportMeans = false;

    boolean isArrivalDeparture = false;

    boolean isBorderCustomsOffice = false;

    //Сведенияо месте нахожденияДокументов и товара
    boolean isGoodsLocation = false;

    /**
     * True from the start to the end of cacdo:GDGoodsItemDetails, while a ware child from the
     * "wares" collection is current. Several shipment-level branches test !isGDCGoodsItem, so that
     * tags reused at item level go to the item tables instead. Examples are casdo:CAValueAmount,
     * cacdo:DeliveryTermsDetails and cacdo:OriginCountryDetails.
     */
    boolean isGDCGoodsItem = false;

    /**
     * Up only between the start and end of a second or later item-level
     * casdo:GoodsDescriptionText, while that tag's DTWareDescription child is current. The
     * follow-up step of endElement lowers it and calls removeLast right after the text is written.
     */
    boolean isGoodsDescription = false;//Признак Описание товара
    boolean isGoodsMeasure = false;
    boolean isAddGoodsMeasure = false;//Признак Единица измерения
    /**
     * Incremented at each cacdo:AddGoodsMeasureDetails outside a quota reminder, and set back to 0
     * when a goods item starts. getMapByNumber turns 1, 2 and 3 into the quantity, excise and duty
     * tables, and any other count into the first table.
     */
    short countAddGoodsMeasure = 0;//количество доп.единиц измерения
    /**
     * Reset for each goods item. The first item-level description outside a group or processing
     * product keeps its text on the ware. The second and each later one gets a DTWareDescription
     * child; for example, three descriptions give one ware text and children with sortIndex 1 and
     * 2.
     */
    short countGoodsDescription = 0;//количество описаний
    /**
     * isGoodsItemGroup pushes a DTWareGroupInformation child. isCommodityGroupItem pushes nothing:
     * it only switches lookup to the description, manufacturer and group measure tables, and stops
     * casdo:GoodsMeasure inside it from counting as the item's main measure.
     */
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
    /**
     * CIM flags. The CIM block itself pushes nothing. Its list and range sub-blocks each push a
     * child (DTCIMList, DTCIMRange), which receives the identifier fields and is matched by
     * removeLast when the sub-block closes.
     */
    boolean isCIM = false; // Признак Общие данные Средства идентификации транспорта
    boolean isCIMList = false; //Признак Общие данные Средства идентификации транспорта Перечисление
    boolean isCIMRange = false; //Признак Общие данные Средства идентификации транспорта Диапазон
    /**
     * Flag-only outer block for marking data. Inside it the common marking, marking list, marking
     * range and customs aggregated code each push their own child. Its lookup starts from
     * mapIdentificationMeansDetails, and the table of each open sub-block replaces it.
     */
    boolean isIdentificatonMeansDetails = false; //ИДСредстваИдентификацииТранспорта

    boolean isCommonMarking = false; // Признак Общие характеристики маркировки
    boolean isMarkingList = false; //Признак Общие данные Средства идентификации маркировки Перечисление
    boolean isMarkingRange = false; //Признак Общие данные Средства идентификации маркировки Диапазон
    /**
     * Inside a marking range, these tell whether casdo:IdentificationMeansKindCode and a following
     * data unit belong to the range's first item or its last. They are only raised while
     * isMarkingRange is true, and each is lowered when its own item tag closes.
     */
    boolean isFirstMarkingRange = false;
    boolean isLastMarkingRange = false;
    /**
     * Raised when a cacdo:IdentificationMeansDataUnitDetails opens under a marking list or one end
     * of a range. Each marks a pushed child (KDTMarkingIdDetailsFromList, ...FromRangeFirst or
     * ...FromRangeLast), and removeLast runs when the same data unit closes. While one is up, any
     * tag inside gets a buffer.
     */
    boolean isMarkingIdDetailsFromList = false;
    boolean isMarkingIdDetailsFromRangeFirst = false;
    boolean isMarkingIdDetailsFromRangeLast = false;
    /**
     * Raised when casdo:IdentifacationMeansCustomsId starts, together with a
     * KDTCustomsAggregatedCode child. The follow-up step for the same tag's end lowers it and
     * calls removeLast after the text is written.
     */
    boolean isCustomsAggregatedCode = false; // Код многооборотности товаров


    /**
     * From here the goods item sub-block flags mark a block as open or closed. The ones tied to
     * children push them in startElement. endElement matches each push with removeLast, either in
     * its flag-clearing chain or in its follow-up step.
     */
    boolean isPeriodDate = false;
    boolean isPipelineGoods = false;
    boolean isGoodsItemProcessing = false;
    boolean isRateOfYieldText = false;
    boolean isGoodsIdentificationMethodText = false;
    boolean isGoodsSubstituteText = false;
    /**
     * Processing sub-block flags. isProcessingSubject comes with a DTProcessingOrg child, and the
     * identity card and address inside it are flags only, so they resolve onto that child. The
     * processing document, place and place address are flags only and write on the instance that
     * is current.
     */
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

    /**
     * The quota reminder and preceding goods flags keep casdo:GoodsMeasure inside those blocks
     * from being read as the item's main measure, since every measure table reuses that tag. Only
     * the quota flag also stops an additional measure block from being counted.
     */
    boolean isQuotaMeasureReminder = false;
    boolean isPrecedingDoc = false;
    boolean isPrecedingGoods = false;
    boolean isPresentedDoc = false;
    boolean isPresentedDocDetails = false;
    boolean isPresentedLicensedGoods = false;

    /**
     * isCustomsPayment comes with a "payments" child for each block. isEffectiveCustomsRate is a
     * flag only; while it is up, the rate table replaces the payment table. The control and
     * traceability measure flags are flags only too and use their own measure tables.
     */
    boolean isCustomsPayment = false;//Таможенные платежи
    boolean isEffectiveCustomsRate = false;//Действующие ставки
    boolean isGoodsControlMeasure = false;//Меры государственного контроля
    boolean isGoodsTraceabilityMeasure = false;
    boolean isGDCChangeWare = false;

    //Сведоплате
    boolean isGDCFactPayment = false;//Признак Сведоплате
    private String factPaymentCurrencyCode;//Код валюты при уплате таможенных платежей
    /**
     * Each holds the currencyCode attribute of the last casdo:CAPaymentNAmount, or of the last
     * casdo:PreviousCAPaymentNAmount, that started while a fact payment block was open. endElement
     * copies them to currency.code and beforeCurrency.code right after the amounts, and sets both
     * to null when the block closes.
     */
    private String factPaymentBeforeCurrencyCode;
    /**
     * Raised with a KDTPaymentDocument child. While it is up, the payment document table replaces
     * the fact payment table in the end lookup, including for casdo:CAPaymentNAmount, which both
     * tables know.
     */
    boolean isGDCPaymentDoc = false;
    //Сведенияооплатеотлагаемой
    boolean isDefferedPayment = false;//Признак Сведенияооплатеотлагаемой

    /**
     * First signatory group. Representative and person blocks are recognised only outside subjects
     * and the goods shipment. Signing, communication and power of attorney count only while the
     * person block is open, and the communication block pushes a DTDTContactPhoneList child.
     */
    boolean isSignatoryRepresentative = false;
    boolean isSignatoryPerson = false;//Признак Лицо
    boolean isSigning = false;//Признак Основания полномочий
    boolean isSigningCommunication = false;
    boolean isPowerOfAttorney = false;//Признак Доверенность

    /**
     * Second signatory group, built the same way with the GDC tables, and with the
     * KDTContactListFiller collection for its communication child.
     */
    boolean isGDCSignatoryRepresentative = false;
    boolean isGDCSignatoryPerson = false;//Признак Лицо
    boolean isGDCSigning = false;//Признак Основания полномочий
    boolean isGDCSigningCommunication = false;
    boolean isGDCPowerOfAttorney = false;//Признак Доверенность

    /**
     * Declaration-level change block, raised only outside the goods shipment. Inside it every tag
     * gets a buffer, and mapGDCChange picks the ones that are written.
     */
    boolean isGDCChange = false;

    /**
     * Release block flag. Every tag inside it gets a buffer. The three mapGoodsReleaseId tags are
     * also joined into goodsReleaseId.
     */
    boolean isGoodsReleaseId = false;
    /**
     * Builds the release registration number from the three children of
     * cacdo:GoodsReleaseIdDetails. endElement also hands this buffer itself to curBuf, so regNumC
     * receives the text built so far rather than just the last tag's text.
     */
    StringBuffer goodsReleaseId = new StringBuffer("");
    /**
     * Holds the formatted event date followed by "/" until casdo:ReleaseId appends it to
     * goodsReleaseId. It is created non-null and is only appended to in this class.
     */
    StringBuffer goodsReleaseIdDate = new StringBuffer("");
    /**
     * Raised when cacdo:RegisterDocumentIdDetails opens under the declarant, the sender or the
     * recipient, in that order of flags. Each routes the block's fields to the matching
     * registration-number table. A payer has no such flag, so its registration tags fall through
     * to mapPayer.
     */
    boolean isUeo = false;
    boolean isProcessingOperation = false;
    boolean isUeoSender = false;
    boolean isUeoRecipient = false;
    /**
     * True inside cacdo:DTMDocDetails nested in a preceding document. While it is set, the four
     * tags that target dtmRegnumber are joined through setAdd instead of each replacing the stored
     * value.
     */
    boolean isDtmDocDetails = false;
    /**
     * Builds the "office/date/number" value written to CorrectionRegNum. endElement appends each
     * part as its tag closes and hands the buffer to curBuf for the office code and the document
     * number.
     */
    StringBuffer customsDeclarationId = new StringBuffer("");
    //Хранение значений
    Map<Clazz, StringBuffer> mapAttr;


    /**
     * Last parsed casdo:ProcessingProductKindCode. It starts at 1 and keeps its value between
     * product blocks. getProcessingMapByNumber uses it to choose the product table; kinds 2 and 3
     * also push a DTProcessingWaste or DTProcessingHeels child that is matched with removeLast
     * when the product closes.
     */
    int processingKindCode = 1;
    /**
     * 1-based index of the quota reminder block being read within the current goods item. Any
     * value other than 2 selects the first quota table.
     */
    int countQuotaMeasure = 1;
    /**
     * Name of the collection that the next ccdo:CommunicationDetails child is added to. Opening a
     * subject sets that subject's list. An open branch switches it to the branch list when the
     * communication block starts. The two signatory person blocks set their own lists.
     */
    String contactListName;


    /**
     * Registers the root instance as both decl and currentInstance and adds it to nodes, so
     * children created later by getMappingSet hang below it. The declarationDate set here to the
     * current date stays unless csdo:EDocDateTime is read, because that tag's mapDeclaration entry
     * writes the same field.
     */
    public HandlerForNewScheme(Context ctx, Instance instance) {
        super(ctx, instance);

        this.decl = instance;
        this.currentInstance = instance;
        nodes.add(this.currentInstance);
        currentInstance.store();

        if (Util.instanceOf(instance, "KDTCommonImport") || Util.instanceOf(instance, "KDTEDCommonImport")) {
            isKDTIm = true;
        }

        this.ctx = ctx;

        Util.set(this.currentInstance, Util.getCurrentDate(), "declarationDate");
    }
	/**
	 * Set when cacdo:PaymentSheduleDetails opens inside a deferred payment block. It is cleared
	 * only when cacdo:DefferedPaymentDetails closes, so for the rest of that block both buffer
	 * starts and end lookups use mapPaymentScheduled instead of mapDefferedPayment.
	 */
	boolean isPaymentScheduled;
	/**
	 * Open while cacdo:PaymentGuaranteeDetails is read. Its DTGuarantee child is current and
	 * receives the mapPaymentGuarantee fields, and removeLast runs when the block closes.
	 */
	boolean isPaymentGuarantee;
	
	private static Map<String, Clazz> mapDeclaration = new HashMap<String, Clazz>();
	/**
	 * The tables from here on map a qualified tag name, or "tag@attribute" for an attribute, to a
	 * Clazz. The Clazz gives the target field path (id), the conversion class and an optional date
	 * pattern. They are static, shared by every handler, and filled by the static block after
	 * endElement.
	 */
	private static Map<String, Clazz> mapRegisterDocumentIdDetailsSender;
	private static Map<String, Clazz> mapRegisterDocumentIdDetailsRecipient;
	private static Map<String, Clazz> mapCustomsDeclarationId; 
	private static Map<String, Clazz> mapDeclarant;
	private static Map<String, Clazz> mapDeclarantIdCard;
	private static Map<String, Clazz> mapDeclarantAddress;

	/**
	 * Runs in two passes that read the flags at different moments. The first pass uses the flags
	 * as they stand before this tag, so a section's own start tag is matched against the enclosing
	 * section's table. The second pass then raises the flags of any section this tag opens.
	 * Swapping the passes would make a section tag look itself up in its own table.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) throws SAXException {
		
		// start a text buffer for elements that the open section maps
		if(isDeclaration && !isDeclarant &&!isGoodsShipment && !isSignatoryRepresentative && !isSignatoryPerson &&
				!isGDCSignatoryRepresentative && !isGDCSignatoryPerson && !isGDCChange && !isGoodsReleaseId &&
				!isCustomsDeclarationId) {
			// A buffer is started only for names the declaration table maps, and only when none of
			// the listed sections is open. endElement uses exactly the same condition before
			// looking in mapDeclaration, so the two must change together.
			if (mapDeclaration.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if(isCustomsDeclarationId) {
			// All three registration-number parts open a buffer here. endElement reads curBuf for
			// each of them while building customsDeclarationId, so they need a buffer from this
			// start.
			if (mapCustomsDeclarationId.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if(isDeclarant) {
			// Inside the declarant block, a tag gets a buffer if any declarant table knows it.
			// Which table supplies the field is decided only at the end, through isAddress,
			// isDeclarantIdCard, isBranch, isContacts and isUeo.
			if (mapDeclarant.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapDeclarantIdCard.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapDeclarantAddress.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapDeclarantIdCardAddress.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapDeclarantBranch.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapDeclarantContacts.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (mapRegisterDocumentId.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isGoodsShipment) {
			// Within the shipment, sub-blocks are tested in a fixed order and the first open flag
			// wins. A tag that the winning block's table does not know gets no new buffer, even if
			// a later block's table would know it.
			if (isDepartureCountry) {
				if (mapDepartureCountry.containsKey(qualifiedName)) {
					curBuf =  new StringBuffer();
				}
			} else if (isDestinationCountry) {
				if (mapDestinationCountry.containsKey(qualifiedName)) {
					curBuf =  new StringBuffer();
				}
			} else if (isTradeCountry) {
				if (mapTradeCountry.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isDeliveryTerms && !isGDCGoodsItem) {
				if (mapDeliveryTerms.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isInvoiceValue) {
				if (mapInvoiceValue.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapInvoiceValue, qualifiedName);
				}
			} else if (isSender) {
				// Sender, recipient and payer open buffers for tags that any of their tables know,
				// as the declarant branch does. The sender and recipient also check their
				// registration-number tables; the payer has none.
				if (mapSender.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderIdCard.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderBranch.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapSenderContacts.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRegisterDocumentIdDetailsSender.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isRecipient) {
				if (mapRecipient.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipientIdCard.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipientAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipientIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipientBranch.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapRecipientContacts.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}  else if (mapRegisterDocumentIdDetailsRecipient.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isPayer) {
				if (mapPayer.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapPayerIdCard.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapPayerAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapPayerIdCardAddress.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapPayerBranch.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapPayerContacts.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (mapCustomCost.containsKey(qualifiedName) && !isGDCGoodsItem) {
				// The shipment's customs value is recognised only outside a goods item, since the
				// same casdo:CAValueAmount tag inside an item belongs to mapGDCGoodsItem. Its
				// currencyCode attribute, and the scaleNumber attribute of casdo:ExchangeRate, are
				// kept in mapAttr. isCustomCost makes endElement use mapCustomCost.
				curBuf = new StringBuffer();
				mapAttr = getAttribute(atts, mapCustomCost, qualifiedName);
				isCustomCost = true;
			} else if (mapTotalAmount.containsKey(qualifiedName) && !isGDCGoodsItem) {
				// Each value tag raises its own one-shot flag, so the end lookup can choose the
				// table from the flag alone. Example: casdo:TotalAmount with a currencyCode
				// attribute sets isTotalCost and keeps the code for currencyTotalAmount.alpha3.
				curBuf = new StringBuffer();
				mapAttr = getAttribute(atts, mapTotalAmount, qualifiedName);
				isTotalCost = true;
			} else  if (mapCustomsValueAmount.containsKey(qualifiedName) && !isGDCGoodsItem) {
				curBuf = new StringBuffer();
				mapAttr = getAttribute(atts, mapCustomsValueAmount, qualifiedName);
				isCustomsValueAmount = true;
			} else  if (mapTotalCustomsValueAmount.containsKey(qualifiedName) && !isGDCGoodsItem) {
				curBuf = new StringBuffer();
				mapAttr = getAttribute(atts, mapTotalCustomsValueAmount, qualifiedName);
				isTotalCustomsValueAmount = true;
			} else  if (mapCustomCostPrevious.containsKey(qualifiedName) && !isGDCGoodsItem) {
				curBuf = new StringBuffer();
				isCustomCostPrevious = true;
			} else if (isOriginCountry && !isGDCGoodsItem) {
				if (mapOriginCountry.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isTransactionNature) {
				if (mapTransactionNature.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isGDCConsignment) {
				// The consignment table comes first. After it come border transport and
				// arrival/departure, each of which switches to mapTransportMeans once a transport
				// means item is open inside it. Registration ids there carry countryCode
				// attributes, which go to the nationality fields.
				if (mapGDCConsignment.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (isBorderTransport) {
					if (mapBorderTransport.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isTransportMeans && mapTransportMeans.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapTransportMeans, qualifiedName);
					}
				} else if (isArrivalDeparture) {
					if (mapArrivalDeparture.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isTransportMeans && mapTransportMeans.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapTransportMeans, qualifiedName);
					}
				} else if (isBorderCustomsOffice && mapBorderCustomsOffice.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isGoodsLocation) {
				// Goods location tags are buffered for the DTWareLocation child pushed when the
				// block started.
				if (mapGoodsLocation.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isGDCGoodsItem) {
				// Item fields are tried first, then the measure tables. The main goods measure is
				// taken only when no other block that reuses casdo:GoodsMeasure is open: commodity
				// group, quota reminder, preceding goods, additional measure, control measure or
				// traceability measure.
				if (mapGDCGoodsItem.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (mapGoodsMeasure.containsKey(qualifiedName) && !isCommodityGroupItem && !isQuotaMeasureReminder 
																	 && !isPrecedingGoods && !isAddGoodsMeasure &&
																	 !isGoodsControlMeasure && !isGoodsTraceabilityMeasure) {
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, mapGoodsMeasure, qualifiedName);
				} else if (mapManufacturerDetails.containsKey(qualifiedName)) {
					// A manufacturer tag is recognised by name anywhere in the goods item and
					// raises isManufacturerDetails. The end lookup reads that flag only inside a
					// commodity group item.
					curBuf = new StringBuffer();
					isManufacturerDetails = true;
				} else if (isAddGoodsMeasure && getMapByNumber().containsKey(qualifiedName)) {
					// getMapByNumber chooses the table by countAddGoodsMeasure, which the second
					// pass already raised when the enclosing cacdo:AddGoodsMeasureDetails started.
					// So the first block's children use table 1 and the second block's use table
					// 2.
					curBuf = new StringBuffer();
					mapAttr = getAttribute(atts, getMapByNumber(), qualifiedName);
				} else if (isGoodsItemGroup) {
					// In a goods item group, the group's own description table is tried first.
					// Next comes commodity description, only inside a commodity group item, then
					// the group measure. The group measure's start raises isGoodsGroupMeasure,
					// which stays up until the commodity group item closes, and keeps its unit
					// code attribute.
					if (mapGoodsItemGroup.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isCommodityGroupItem && mapCommodityDescription.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapGoodsGroupMeasure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						isGoodsGroupMeasure = true;
						mapAttr = getAttribute(atts, mapGoodsGroupMeasure, qualifiedName);
					}
				} else if (isDTAutomobile) {
					// Automobile and vehicle model tags are both accepted while the automobile
					// block is open. At the end, isVehicleModel decides which table supplies the
					// field.
					if (mapDTAutomobile.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapVehicleModel.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isIPObjectRegistryId) {
					if (mapIPObjectRegistryId.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isCargoPackagePallet) {
					if (mapCargoPackagePallet.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isContainerList) {
					if (mapContainerList.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isExciseStamp) {
					if (mapExciseStamp.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isCIM) {
					// A CIM block accepts tags from its own table, its list table and its range
					// table alike. At the end, the open sub-block decides which table writes the
					// field.
					if (mapCIM.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapCIMList.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapCIMRange.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isIdentificatonMeansDetails) {
					// Identification means: outer table, then common marking, then list or range.
					// In a list or range, any tag under an open data unit gets a buffer, and the
					// end lookup keeps only the tags known to mapMarkingIdDetails.
					if (mapIdentificationMeansDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (mapCommonMarking.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isMarkingList) {
						if (mapMarkingList.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						} else if (isMarkingIdDetailsFromList) {
							curBuf = new StringBuffer();
						}
					} else if (isMarkingRange) {
						// A range splits into its first and last item. The kind code and data unit
						// tags inside each are buffered separately, so the end lookup can send
						// them to the first or last fields.
						if (isFirstMarkingRange) {
							if (mapMarkingRangeFirst.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else if (isMarkingIdDetailsFromRangeFirst) {
								curBuf = new StringBuffer();
							}
						} else if (isLastMarkingRange) {
							if (mapMarkingRangeLast.containsKey(qualifiedName)) {
								curBuf = new StringBuffer();
							} else if (isMarkingIdDetailsFromRangeLast) {
								curBuf = new StringBuffer();
							}
						}
					} else if (mapCustomsAggregatedCode.containsKey(qualifiedName)) {
						// The customs aggregated code tag is buffered here only when neither a
						// marking list nor a range is open, because those branches come before it.
						curBuf = new StringBuffer();
					}
				} else if (isPeriodDate) {
					if (mapPeriodDate.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isPipelineGoods) {
					if (mapPipelineGoods.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isGoodsItemProcessing) {
					// Processing sub-blocks are tried in order. Once a processing product is open,
					// every tag inside it gets a buffer, because the product table is only chosen
					// at the end, from processingKindCode.
					if (mapGoodsItemProcessing.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingSubject && mapProcessingSubject.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}  else if (isProcessingDocument && mapProcessingDocument.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingSubject && mapProcessingSubject.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingSubjectIdCard && mapProcessingSubjectIdCard.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingSubjectAddress && mapProcessingSubjectAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingPlace && mapProcessingPlace.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingPlace && mapProcessingPlaceAddress.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isProcessingProduct) {
						curBuf = new StringBuffer();
					}
				} else if (isDeliveryTermsWare) {
					if (mapDeliveryTermsWare.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isOriginCountryWare) {
						if (mapOriginCountryWare.containsKey(qualifiedName)) {
							curBuf = new StringBuffer();
						}
				}  else if (isPreferenceCountryWare) {
					if (mapPreferenceOriginCountryWare.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isPreference) {
					if (mapPreference.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isCustomsProcedure) {
					if (mapCustomsProcedure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isQuotaMeasureReminder) {
					// The quota table follows countQuotaMeasure, which rises only when a reminder
					// closes. The first reminder of an item therefore uses table 1 and the second
					// uses table 2. The unit code attribute is kept in mapAttr.
					if (getQuotaMapByNumber(countQuotaMeasure).containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, getQuotaMapByNumber(countQuotaMeasure), qualifiedName);
					}
				} else if (isPrecedingDoc) {
					// Preceding goods reuse casdo:GoodsMeasure, so they are taken only when the
					// document table does not know the tag. Their unit code attribute is kept for
					// SupplMeasureUnitQualifier.code.
					if (mapPrecedingDoc.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isPrecedingGoods && mapPrecedingGoods.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapPrecedingGoods, qualifiedName);
					}
				} else if (isPresentedDoc) {
					// A presented document's own fields are taken only while neither its
					// document-presenting nor its licensed-goods sub-block is open, because those
					// reuse tags such as csdo:DocCreationDate and casdo:ConsignmentItemOrdinal.
					if (mapPresentedDoc.containsKey(qualifiedName) && !isPresentedDocDetails && !isPresentedLicensedGoods) {
						curBuf = new StringBuffer();
					} else if (isPresentedDocDetails &&  mapDocumentPresenting.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					} else if (isPresentedLicensedGoods && mapPresentedLicensedGoodsDetails.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isCustomsPayment) {
					// Payment fields and the effective rate share csdo:UnifiedCurrencyN3Code, so
					// the payment table is skipped while a rate block is open. The payment
					// amount's currencyCode attribute is kept for PaymentCurrencyCode.code.
					if (!isEffectiveCustomsRate && mapGoodsItemPayment.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapGoodsItemPayment, qualifiedName);
					} else if (isEffectiveCustomsRate && mapEffectiveCustomsRate.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
					}
				} else if (isGoodsControlMeasure) {
					// Control and traceability measures each have their own table, with quantity,
					// unit code attribute and abbreviation, so their casdo:GoodsMeasure never
					// lands in the item's main measure.
					if (mapGoodsControlMeasure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapGoodsControlMeasure, qualifiedName);
					}
				} else if (isGoodsTraceabilityMeasure) {
					if (mapGoodsTraceabilityMeasure.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapGoodsTraceabilityMeasure, qualifiedName);
					}
				} else if (isGDCChangeWare) {
					if (mapGDCChangeWare.containsKey(qualifiedName)) {
						curBuf = new StringBuffer();
						mapAttr = getAttribute(atts, mapGDCChangeWare, qualifiedName);
					}
				}
			} else if (isGDCFactPayment) {
				// The fact payment and the payment document both map casdo:CAPaymentNAmount. The
				// fact table is tested first, but a buffer is opened either way, and the end
				// lookup decides which field is written.
				if (mapGDCFactPayment.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				} else if (isGDCPaymentDoc && mapGDCPaymentDoc.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isDefferedPayment) {
				if (mapDefferedPayment.containsKey(qualifiedName) && !isPaymentScheduled) {
					curBuf = new StringBuffer();
				} else if (isPaymentScheduled && mapPaymentScheduled.containsKey(qualifiedName)) {
					curBuf = new StringBuffer();
				}
			} else if (isPaymentGuarantee && mapPaymentGuarantee.containsKey(qualifiedName)) {
					// A payment guarantee is tested only when no shipment-level block before it in
					// the chain matched. Only its own tags get a buffer.
					curBuf = new StringBuffer();
			}
		} else if (isSignatoryRepresentative ) {
			// The representative block has no sub-blocks, so one table covers all of its tags.
			if (mapSignatoryRepresentative.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isSignatoryPerson) {
			// For the buffer, it does not matter which of the person's tables matches. csdo:DocId
			// and csdo:DocCreationDate belong to both the person and the power of attorney, and
			// the end lookup decides the field.
			if (mapSignatoryPerson.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isSigning && mapSigning.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isSigningCommunication && mapSigningCommunication.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isPowerOfAttorney && mapPowerOfAttorney.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isGDCSignatoryRepresentative) {
			if (mapGDCSignatoryRepresentative.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isGDCSignatoryPerson){
			if (mapGDCSignatoryPerson.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isGDCSigning && mapGDCSigning.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isGDCSigningCommunication && mapGDCSigningCommunication.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			} else if (isGDCPowerOfAttorney && mapGDCPowerOfAttorney.containsKey(qualifiedName)) {
				curBuf = new StringBuffer();
			}
		} else if (isGDCChange) {
			// Inside these two blocks every tag gets a buffer. The end lookup writes only the
			// names present in mapGDCChange or mapGoodsReleaseId.
			curBuf = new StringBuffer();
		} else if (isGoodsReleaseId) {
			curBuf = new StringBuffer();
		}
		
		// mark the section opened by this element
		if(qualifiedName.equals("gdgdc:GoodsDeclaration")) {
			isDeclaration = true;
		}
		if(qualifiedName.equals("cacdo:DeclarantDetails")) {
			isDeclarant = true;
			// The declarant's contacts go to this list unless a branch is open when the
			// communication block starts.
			contactListName = "KDTContactListDeclarant";
		}
		if(qualifiedName.equals("cacdo:GDGoodsShipmentDetails")) {
			isGoodsShipment = true;
		}
		
		// The rest is one chain: the declaration id block, then subject blocks, then the goods
		// shipment, then the signatory, change and release blocks. A tag is recognised only by the
		// first context whose condition holds.
		if(qualifiedName.equals("cacdo:CustomsDeclarationIdDetails")) {
			isCustomsDeclarationId = true;
		} else if(isDeclarant || isSender || isRecipient || isPayer) {
			if(qualifiedName.equals("csdo:SubjectName")) {
				if(isDeclarant) {
					isDeclarantIdCardAddress = true;
				} else if(isSender) {
					isSenderIdCardAddress = true;
				} else if(isRecipient) {
					isRecipientIdCardAddress = true;
				} else if(isPayer) {
					isPayerIdCardAddress = true;
				}
			}
			// When csdo:SubjectBriefName appears under a subject, that subject's organisation
			// address flag is raised. At the end, address fields go to the organisation address
			// table if the flag is set, and to the identity-card address table otherwise. The flag
			// is not lowered when the subject closes.
			if(qualifiedName.equals("csdo:SubjectBriefName")) {
				if(isDeclarant) {
					isDeclarantAddress = true;
				} else if(isSender) {
					isSenderAddress = true;
				} else if(isRecipient) {
					isRecipientAddress = true;
				} else if(isPayer) {
					isPayerAddress = true;
				}
			}
			
			// The identity documents of all four subjects share ccdo:IdentityDocV3Details. Only
			// the open subject's flag is raised, and its close clears all four.
			if(qualifiedName.equals("ccdo:IdentityDocV3Details")) {
				if(isDeclarant) {
					isDeclarantIdCard = true;
				} else if(isSender) {
					isSenderIdCard = true;
				}else if(isRecipient) {
					isRecipientIdCard = true;
				} else if(isPayer) {
					isPayerIdCard = true;
				}
			}
			
			// A branch takes its address fields from the branch table, which holds the address
			// tags itself, so isAddress is not raised inside a branch.
			if(qualifiedName.equals("ccdo:SubjectAddressDetails") && (isDeclarant || isSender || isRecipient || isPayer) && !isBranch) {
				isAddress = true;
			}
			
			// Registration blocks under the declarant, sender and recipient each get their own
			// flag. A payer's registration block raises nothing.
			if(isDeclarant && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isUeo = true;
			}
			
			if(isSender && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isUeoSender = true;
			}
			
			if(isRecipient && qualifiedName.equals("cacdo:RegisterDocumentIdDetails")) {
				isUeoRecipient = true;
			}
			
			// isBranch stays up until cacdo:SubjectBranchDetails closes. Until then the subject's
			// fields resolve through the branch table, and its contacts go to the branch contact
			// list.
			if(qualifiedName.equals("cacdo:SubjectBranchDetails") && (isDeclarant || isSender || isRecipient || isPayer)) {
				isBranch = true;
			}
			
			if(qualifiedName.equals("ccdo:CommunicationDetails")) {
				isContacts = true;
				// The branch list name replaces the subject's list name only for a communication
				// block that starts inside a branch.
				if (isBranch) {
					if(isDeclarant) {
						contactListName = "KDTContactListBranchDeclarant";
					} else if (isSender) {
						contactListName = "KDTContactListBranchSender";
					} else if (isRecipient) {
						contactListName = "KDTContactListBranchRecipient";
					} else if (isPayer) {
						contactListName = "KDTContactListBranchPayer";
					}
				}
				// Each communication block becomes a new child in the chosen list and stays
				// current until ccdo:CommunicationDetails closes, where it is stored and
				// removeLast runs. A declarant with two communication blocks gets children with
				// sortIndex 1 and 2 in KDTContactListDeclarant.
				getMappingSet(contactListName);
			}
			
		} else if(isGoodsShipment) {
			// Second pass for the goods shipment. Tags that appear at both shipment and item level
			// are guarded by !isGDCGoodsItem in their first branch, so later, unguarded branches
			// catch the item-level case. For example, cacdo:DeliveryTermsDetails raises
			// isDeliveryTerms outside an item and isDeliveryTermsWare inside one.
			if(qualifiedName.equals("cacdo:DepartureCountryDetails")) {
				isDepartureCountry = true;
			} else if(qualifiedName.equals("cacdo:DestinationCountryDetails")) {
				isDestinationCountry = true;
			} else if(qualifiedName.equals("cacdo:TradeCountryDetails")) {
				isTradeCountry = true;
			} else if(qualifiedName.equals("cacdo:DeliveryTermsDetails") && !isGDCGoodsItem) {
				isDeliveryTerms = true;
			} else if(qualifiedName.equals("cacdo:InvoiceValueDetails")) {
				isInvoiceValue = true;
			} else if(qualifiedName.equals("cacdo:ConsignorDetails")) {
				// Opening a consignor, consignee or settlement subject also chooses its contact
				// list. The subject's close in endElement clears all four subject flags at once.
				isSender = true;
				contactListName = "KDTContactListSender";
			} else if(qualifiedName.equals("cacdo:ConsigneeDetails")) {
				isRecipient = true;
				contactListName = "KDTContactListRecipient";
			} else if(qualifiedName.equals("cacdo:FinancialSettlementSubjectDetails")) {
				isPayer = true;
				contactListName = "KDTContactListPayer";
			} else  if(qualifiedName.equals("cacdo:OriginCountryDetails") && !isGDCGoodsItem) {
				isOriginCountry = true;
			} else if(qualifiedName.equals("cacdo:TransactionNatureDetails")) {
				isTransactionNature = true;
			} else if(qualifiedName.equals("cacdo:GDConsignmentDetails")) {
				isGDCConsignment = true;
			} else if(qualifiedName.equals("cacdo:BorderTransportDetails")) {
				isBorderTransport = true;
			} else if(qualifiedName.equals("cacdo:TransportMeansItemDetails")) {
				isTransportMeans = true;
				// For KDT imports no child is created, so the vehicle and trailer fields land on
				// the current instance. The matching removeLast in endElement is skipped under the
				// same condition.
				if(!isKDTIm && isBorderTransport) {
					getMappingSet("DTBorderTransportMeans");
				} else if (!isKDTIm && isArrivalDeparture) {
					getMappingSet("DTDATransportMeans");
				}
			} else if(qualifiedName.equals("cacdo:ArrivalDepartureTransportDetails")) {
				isArrivalDeparture = true;
			} else if(qualifiedName.equals("cacdo:BorderCustomsOfficeDetails")) {
				isBorderCustomsOffice = true;
				getMappingSet("DTBorderCustomsOffice");
			} else if(qualifiedName.equals("cacdo:GoodsLocationDetails")) {
				isGoodsLocation = true;
				getMappingSet("DTWareLocation");
			} else if(qualifiedName.equals("cacdo:GDGoodsItemDetails")) {
				// A new ware child is pushed for each goods item and numbered through the counter
				// goodsQuantity, which is incremented before use. wareIndex therefore counts items
				// across the whole document. The three per-item counters are reset here, before
				// any of the item's tags are read.
				isGDCGoodsItem = true;
				countGoodsDescription = 0;
				countAddGoodsMeasure = 0;
				countQuotaMeasure = 1;
				getMappingSet("wares");
				set(Short.class, Integer.toString(++goodsQuantity), "wareIndex");
			} else if(isGDCGoodsItem && qualifiedName.equals("casdo:GoodsDescriptionText") && !isGoodsItemGroup && !isProcessingProduct) {
				// Descriptions inside a goods group or a processing product are not counted. The
				// first counted description keeps the ware's own description, and only the second
				// and later ones push a DTWareDescription child.
				countGoodsDescription++;
				if(countGoodsDescription > 1) {
					isGoodsDescription = true;
					getMappingSet("DTWareDescription");					
				}
			} else if(qualifiedName.equals("cacdo:GoodsMeasureDetails") && !isCommodityGroupItem && !isPrecedingGoods) {
				// The main goods measure is not recognised inside a commodity group item or in
				// preceding goods, which have their own measure tables.
				isGoodsMeasure = true;
			} else if(qualifiedName.equals("cacdo:AddGoodsMeasureDetails") && !isQuotaMeasureReminder) {
				isAddGoodsMeasure = true;
				countAddGoodsMeasure++;
			} else if(qualifiedName.equals("cacdo:GoodsItemGroupDetails")) {
				// Goods item groups push DTWareGroupInformation, and the group's description then
				// lands on that child.
				isGoodsItemGroup = true;
				getMappingSet("DTWareGroupInformation");
			} else if(qualifiedName.equals("cacdo:CommodityGroupItemDetails")) {
				isCommodityGroupItem = true;
			} else if (qualifiedName.equals("cacdo:ManufacturerDetails")) {
				isManufacturerDetails = true;
			} else if (qualifiedName.equals("cacdo:DTAutomobileDetails")) {
				// The automobile block pushes DTAutoInfo. Its vehicle model sub-block raises a
				// flag only, so the model fields are written on the same child.
				isDTAutomobile = true;
				getMappingSet("DTAutoInfo");
			} else if (qualifiedName.equals("cacdo:VehicleModelDetails")) {
				isVehicleModel = true;
			} else if	(qualifiedName.equals("cacdo:IPObjectRegistryIdDetails")) {
				isIPObjectRegistryId = true;
				getMappingSet("DTWareIPO");
			} else if (qualifiedName.equals("cacdo:CargoPackagePalletDetails")) {
				// Pallet fields are written on the current item, while container numbers go to a
				// DTContainerNumber child pushed for each container list block.
				isCargoPackagePallet = true;
			} else if (qualifiedName.equals("cacdo:ContainerListDetails")) {
				isContainerList = true;
				getMappingSet("DTContainerNumber");
			} else if (qualifiedName.equals("cacdo:ExciseStampDetails")) {
				isExciseStamp = true;
			} else if (qualifiedName.equals("cacdo:CIMDetails")) {
				// The CIM block pushes nothing itself; its list and range sub-blocks each push
				// their own child.
				isCIM = true;
			} else if (qualifiedName.equals("cacdo:CIMListDetails")) {
				isCIMList = true;
				getMappingSet("DTCIMList");
			} else if (qualifiedName.equals("cacdo:CIMRangeDetails")) {
				isCIMRange = true;
				getMappingSet("DTCIMRange");
			} else if (qualifiedName.equals("cacdo:DTIdentificationMeansDetails")) {
				isIdentificatonMeansDetails = true;
			} else if (qualifiedName.equals("cacdo:IdentificationMeansDetails")) {
				// Common marking and marking range push children. A range's first and last items
				// raise flags only, and only their data units push children named after the end
				// they belong to.
				isCommonMarking = true;
				getMappingSet("KDTCommonMarking");
			} else if (qualifiedName.equals("cacdo:IdentificationMeansRangeDetails")) {
				isMarkingRange = true;
				getMappingSet("KDTMarkingRange");
			} else if (isMarkingRange) {
				// While a marking range is open, this branch takes every tag not matched before
				// it. The list, data unit, aggregated code and all later checks in the chain are
				// therefore not reached inside a range.
				if (qualifiedName.equals("cacdo:FirstIdentificationMeansItemDetails")) {
					isFirstMarkingRange = true;
				} else if (qualifiedName.equals("cacdo:LastIdentificationMeansItemDetails")) {
					isLastMarkingRange = true;
				} else if (qualifiedName.equals("cacdo:IdentificationMeansDataUnitDetails")) {
					if (isFirstMarkingRange) {
						isMarkingIdDetailsFromRangeFirst = true;
						getMappingSet("KDTMarkingIdDetailsFromRangeFirst");
					} else if (isLastMarkingRange) {
						isMarkingIdDetailsFromRangeLast = true;
						getMappingSet("KDTMarkingIdDetailsFromRangeLast");
					}
				}
			} else if (qualifiedName.equals("cacdo:IdentificationMeansItemDetails")) {
				// Outside a range, a marking list item pushes KDTMarkingList and its data unit
				// pushes KDTMarkingIdDetailsFromList. A data unit with no open list raises
				// nothing.
				isMarkingList = true;
				getMappingSet("KDTMarkingList");
			} else if (qualifiedName.equals("cacdo:IdentificationMeansDataUnitDetails")) {
				if (isMarkingList) {
					isMarkingIdDetailsFromList = true;
					getMappingSet("KDTMarkingIdDetailsFromList");
				}
			} else if (qualifiedName.equals("casdo:IdentifacationMeansCustomsId")) {
				// The aggregated code tag pushes its own child. removeLast runs in the follow-up
				// step of endElement, once its text is written.
				isCustomsAggregatedCode = true;
				getMappingSet("KDTCustomsAggregatedCode");
			} else if (qualifiedName.equals("cacdo:PeriodDateDetails")) {
				isPeriodDate = true;
			} else if (qualifiedName.equals("cacdo:PipelineGoodsDetails")) {
				isPipelineGoods = true;
			} else if (qualifiedName.equals("cacdo:GoodsItemProcessingDetails")) {
				isGoodsItemProcessing = true;
			} else if (qualifiedName.equals("casdo:RateOfYieldText")) {
				// Each of these three texts pushes a child. The child receives the text through
				// mapGoodsItemProcessing, and removeLast runs in endElement's follow-up step after
				// the write.
				getMappingSet("DTRateOutputWare");
			} else if (qualifiedName.equals("casdo:GoodsIdentificationMethodText")) {
				getMappingSet("DTWareIdMethod");
			} else if (qualifiedName.equals("casdo:GoodsSubstituteText")) {
				getMappingSet("DTSubstitute");
			} else if (qualifiedName.equals("cacdo:ProcessingOperationDetails")) {
				// A processing operation pushes a child without raising a flag. Its name and
				// method text come from mapGoodsItemProcessing, and removeLast runs in the
				// follow-up step when the block closes.
				getMappingSet("DTProcessingOperations");
			} else if (qualifiedName.equals("cacdo:ProcessingSubjectDetails")) {
				// The processing subject's child takes the subject fields. Its identity card and
				// address below are recognised only while the subject is open.
				isProcessingSubject = true;
				getMappingSet("DTProcessingOrg");
			} else if (qualifiedName.equals("cacdo:ProcessingDocumentDetails")) {
				isProcessingDocument = true;
			} else if (isProcessingSubject && qualifiedName.equals("ccdo:IdentityDocV3Details")) {
				// Identity card and address tags are told apart by whether a processing subject or
				// a processing place is open. Both use ccdo:SubjectAddressDetails, and the subject
				// check comes first.
				isProcessingSubjectIdCard = true;
			} else if (isProcessingSubject && qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				isProcessingSubjectAddress = true;
			} else if (qualifiedName.equals("cacdo:ProcessingPlaceDetails")) {
				isProcessingPlace = true;
			} else if (isProcessingPlace && qualifiedName.equals("ccdo:SubjectAddressDetails")) {
				isProcessingPlaceAddress = true;
			} else if (qualifiedName.equals("cacdo:ProcessingProductDetails")) {
				isProcessingProduct = true;
			} else  if (qualifiedName.equals("cacdo:DeliveryTermsDetails")) {
				// Reached only inside a goods item, because the shipment-level case is taken by
				// the guarded branch earlier in the chain. The same holds for the origin country
				// branch below.
				isDeliveryTermsWare = true;
			} else if (qualifiedName.equals("cacdo:OriginCountryDetails")) {
				isOriginCountryWare = true;
			} else if (qualifiedName.equals("cacdo:PrefOriginCountryDetails")) {
				isPreferenceCountryWare = true;
			} else if (qualifiedName.equals("cacdo:PreferenceDetails")) {
				isPreference = true;
			} else if (qualifiedName.equals("cacdo:CustomsProcedureDetails")) {
				isCustomsProcedure = true;
			} else if (qualifiedName.equals("cacdo:QuotaMeasureReminderDetails")) {
				// A quota reminder pushes nothing. Its fields go onto the current item through the
				// numbered quota table.
				isQuotaMeasureReminder = true;
			} else if (qualifiedName.equals("cacdo:PrecedingDocDetails")) {
				isPrecedingDoc = true;
				// Preceding documents push DTPrecedingDocument. A DTM document inside raises
				// isDtmDocDetails, so the registration number parts are joined, and preceding
				// goods switch to their own measure table.
				getMappingSet("DTPrecedingDocument");
			} else if (isPrecedingDoc && qualifiedName.equals("cacdo:DTMDocDetails")) {
				isDtmDocDetails = true;
			} else if (qualifiedName.equals("cacdo:PrecedingGoodsDetails")) {
				isPrecedingGoods = true;
			} else if (qualifiedName.equals("cacdo:PresentedDocDetails")) {
				isPresentedDoc = true;
				// Presented documents push DTPresentedDocument. The document-presenting and
				// licensed-goods sub-blocks raise flags only and write on that child.
				getMappingSet("DTPresentedDocument");
			} else if (isPresentedDoc && qualifiedName.equals("cacdo:DocumentPresentingDetails")) {
				isPresentedDocDetails = true;
			} else if (isPresentedDoc && qualifiedName.equals("cacdo:LicensedGoodsDetails")) {
				isPresentedLicensedGoods = true;
			} else if (qualifiedName.equals("cacdo:CustomsPaymentDetails")) {
				isCustomsPayment = true;
				// Each customs payment block adds a child to payments. casdo:CAPaymentNAmount
				// inside it also keeps its currencyCode attribute, through the first pass.
				getMappingSet("payments");
			} else if (qualifiedName.equals("cacdo:EffectiveCustomsRateDetails")) {
				// Flag only: the effective rate fields land on the current payments child.
				isEffectiveCustomsRate = true;
			}  else if (qualifiedName.equals("cacdo:GoodsControlMeasureDetails")) {
				isGoodsControlMeasure = true;
			} else if (qualifiedName.equals("cacdo:GoodsTraceabilityMeasureDetails")) {
				isGoodsTraceabilityMeasure = true;
			} else if (qualifiedName.equals("cacdo:GDCChangeDetails")) {
				isGDCChangeWare = true;
			} else if (qualifiedName.equals("cacdo:GDCFactPaymentDetails")) {
				isGDCFactPayment = true;
				// Fact payments push a calculationDetalis child. The currency codes of the two
				// amounts are read from their attributes in the branches below and written after
				// the amounts themselves, in endElement.
				getMappingSet("calculationDetalis");
			} else if (isGDCFactPayment && qualifiedName.equals("casdo:CAPaymentNAmount")) {
				// This branch checks only isGDCFactPayment, so it fires for any
				// casdo:CAPaymentNAmount while a fact payment block is open, including one inside
				// a payment document. Such a document's currency then replaces the stored code.
				factPaymentCurrencyCode = atts.getValue("currencyCode");
			} else if (isGDCFactPayment && qualifiedName.equals("casdo:PreviousCAPaymentNAmount")) {
				factPaymentBeforeCurrencyCode = atts.getValue("currencyCode");
			} else if (qualifiedName.equals("cacdo:GDCPaymentDocDetails")) {
				isGDCPaymentDoc = true;
				// The payment document, deferred payment and guarantee blocks each push their own
				// child. The payment schedule under a deferred payment raises a flag only.
				getMappingSet("KDTPaymentDocument");
			} else if (qualifiedName.equals("cacdo:DefferedPaymentDetails")) {
				isDefferedPayment = true;
				getMappingSet("DTDelayPayments");
			} else if (isDefferedPayment && qualifiedName.equals("cacdo:PaymentSheduleDetails")) {
				isPaymentScheduled = true;
			} else if (qualifiedName.equals("cacdo:PaymentGuaranteeDetails")) {
				isPaymentGuarantee = true;
				getMappingSet("DTGuarantee");
			}
			
		}  else if (qualifiedName.equals("cacdo:SignatoryRepresentativeDetails")) {
			// Signatory, top-level change and release blocks are recognised only when no subject
			// and no goods shipment is open. Signing, communication and power-of-attorney tags
			// count only while their person block is open.
			isSignatoryRepresentative = true;
		} else if (qualifiedName.equals("cacdo:SignatoryPersonV2Details")) {
			isSignatoryPerson = true;
		} else if (qualifiedName.equals("cacdo:SigningDetails") && isSignatoryPerson) {
			isSigning = true;
		} else if (qualifiedName.equals("ccdo:CommunicationDetails") && isSignatoryPerson) {
			isSigningCommunication = true;
			// The two signatory person blocks use different contact list names, so their
			// communication children go to separate collections.
			contactListName = "DTDTContactPhoneList";
			getMappingSet(contactListName);
		} else if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails") && isSignatoryPerson) {
			isPowerOfAttorney = true;
		} else if (qualifiedName.equals("cacdo:GDCSignatoryRepresentativeDetails")) {
			isGDCSignatoryRepresentative = true;
		} else if (qualifiedName.equals("cacdo:GDCSignatoryPersonDetails")) {
			isGDCSignatoryPerson = true;
		} else if (qualifiedName.equals("cacdo:SigningDetails") && isGDCSignatoryPerson) {
			isGDCSigning = true;
		} else if (qualifiedName.equals("ccdo:CommunicationDetails") && isGDCSignatoryPerson) {
			isGDCSigningCommunication = true;
			contactListName = "KDTContactListFiller";
			getMappingSet(contactListName);
		} else if (qualifiedName.equals("cacdo:PowerOfAttorneyDetails") && isGDCSignatoryPerson) {
			isGDCPowerOfAttorney = true;
		} else if (qualifiedName.equals("cacdo:GDCChangeDetails") && !isGoodsShipment) {
			// cacdo:GDCChangeDetails outside a shipment is the declaration-level change. The
			// item-level one raises isGDCChangeWare in the shipment chain.
			isGDCChange = true;
		} else if (qualifiedName.equals("cacdo:GoodsReleaseIdDetails")) {
			isGoodsReleaseId = true;
		}
	}
	static {
		// Static initialisers run in textual order. This runs after the field initialiser of
		// mapDeclaration and before the later static block, so the map filled there is the one
		// created here.
		mapDeclaration = new HashMap<String, Handler.Clazz>();
	}

	/**
	 * Runs in four stages. First it clears the flags of the section this tag closes and calls
	 * removeLast where getMappingSet pushed a child. Then it resolves the tag to a Clazz from the
	 * tables of the sections still open and writes curBuf to the current instance. Last it runs
	 * tag-specific follow-ups. Because flags are cleared first, a section's own end tag is looked
	 * up in the enclosing section's table, as startElement did.
	 */
	@Override
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		// Stays null when no table of the open sections maps the tag. Nothing is written then, and
		// curBuf is left as it was.
		Handler.Clazz clazz = null;
		if (qName.equals("gdgdc:GoodsDeclaration")) {
			isDeclaration = false;
		} else if (qName.equals("cacdo:CustomsDeclarationIdDetails")) {
			isCustomsDeclarationId = false;
		} else if (isDeclarant || isSender || isRecipient || isPayer) {
			// While a subject is open, only subject-level closes are recognised here.
			// Shipment-level closes wait until the subject itself has closed.
			if (qName.equals("ccdo:IdentityDocV3Details")) {
				isDeclarantIdCard = false;
				isSenderIdCard = false;
				isRecipientIdCard = false;
				isPayerIdCard = false;
			} else if (qName.equals("ccdo:SubjectAddressDetails")) {
				// Address closes lower only isAddress. The subject's organisation address flag
				// stays as it was.
				isAddress = false;
			} else if (isDeclarant && qName.equals("cacdo:RegisterDocumentIdDetails")) {
                isUeo = false;
            } else if (isSender && qName.equals("cacdo:RegisterDocumentIdDetails")) {
                isUeoSender = false;
            } else if (isRecipient && qName.equals("cacdo:RegisterDocumentIdDetails")) {
                isUeoRecipient = false;
            } else if (qName.equals("ccdo:CommunicationDetails")) {
				isContacts = false;
				// The contact child is stored and matched with removeLast here, pairing with the
				// getMappingSet done when the communication block started.
				currentInstance.store();
				removeLast();
			} else if (qName.equals("cacdo:SubjectBranchDetails")) {
				isBranch = false;
			} else if (qName.equals("cacdo:DeclarantDetails") || qName.equals("cacdo:ConsignorDetails") || qName.equals("cacdo:ConsigneeDetails") || qName.equals("cacdo:FinancialSettlementSubjectDetails")) {
				// Whichever of the four subject tags closes, all four subject flags are cleared
				// together.
				isDeclarant = false;
				isSender = false;
				isRecipient = false;
				isPayer = false;
			}
		} else if (isGoodsShipment) {
			if (qName.equals("cacdo:GDGoodsShipmentDetails")) {
				isGoodsShipment = false;
				removeLast();
			} else if (qName.equals("cacdo:DepartureCountryDetails")) {
				isDepartureCountry = false;
			} else if (qName.equals("cacdo:DestinationCountryDetails")) {
				isDestinationCountry = false;
			} else if (qName.equals("cacdo:TradeCountryDetails")) {
				isTradeCountry = false;
			} else if (qName.equals("cacdo:DeliveryTermsDetails") && !isGDCGoodsItem) {
				isDeliveryTerms = false;
			} else if (qName.equals("cacdo:InvoiceValueDetails")) {
				isInvoiceValue = false;
			} else if (qName.equals("cacdo:OriginCountryDetails") && !isGDCGoodsItem) {
				isOriginCountry = false;	
			} else if (qName.equals("cacdo:TransactionNatureDetails")) {
				isTransactionNature = false;
			} else if (qName.equals("cacdo:GDConsignmentDetails")) {
				isGDCConsignment = false;
			} else if (qName.equals("cacdo:BorderTransportDetails")) {
				isBorderTransport = false;
			} else if (qName.equals("cacdo:TransportMeansItemDetails")) {
				isTransportMeans = false;
                // Pairs with the getMappingSet done at the item's start. For KDT imports nothing
                // was pushed, so nothing is removed.
                if(!isKDTIm) {
                    removeLast();
                }
			} else if (qName.equals("cacdo:ArrivalDepartureTransportDetails")) {
				isArrivalDeparture = false;
			} else if (qName.equals("cacdo:BorderCustomsOfficeDetails")) {
				isBorderCustomsOffice = false;
				// The border customs office and goods location closes each match the child pushed
				// when their block started.
				removeLast();
			} else if (qName.equals("cacdo:GoodsLocationDetails")) {
				isGoodsLocation = false;
				removeLast();
			} else if (qName.equals("cacdo:GDGoodsItemDetails")) {
				isGDCGoodsItem = false;
				// Matches the ware child pushed when the item started. The per-item counters are
				// reset only when the next item starts.
				removeLast();
			} else if (qName.equals("cacdo:GoodsMeasureDetails")) {
				isGoodsMeasure = false;
			} else if (qName.equals("cacdo:AddGoodsMeasureDetails") && !isQuotaMeasureReminder) {
				// An additional measure nested in a quota reminder leaves isAddGoodsMeasure alone,
				// as the start side does.
				isAddGoodsMeasure = false;
			} else if (qName.equals("cacdo:GoodsItemGroupDetails")) {
				isGoodsItemGroup = false;
				removeLast();
			} else if (qName.equals("cacdo:CommodityGroupItemDetails")) {
				isCommodityGroupItem = false;
				// Closing a commodity group item also clears isGoodsGroupMeasure, which the first
				// pass raised when the group's casdo:GoodsMeasure started.
				isGoodsGroupMeasure = false;
			} else if (qName.equals("cacdo:ManufacturerDetails")) {
				isManufacturerDetails = false;
			} else if (qName.equals("cacdo:DTAutomobileDetails")) {
				isDTAutomobile = false;
				// The automobile, IPO, container list, CIM list and range, common marking and
				// marking range closes each match the child pushed when they started.
				removeLast();
			} else if (qName.equals("cacdo:VehicleModelDetails")) {
				isVehicleModel = false;
			} else if (qName.equals("cacdo:IPObjectRegistryIdDetails")) {
				isIPObjectRegistryId = false;
				removeLast();
			} else if (qName.equals("cacdo:CargoPackagePalletDetails")) {
				isCargoPackagePallet = false;
			} else if (qName.equals("cacdo:ContainerListDetails")) {
				isContainerList = false;
				removeLast();
			} else if (qName.equals("cacdo:ExciseStampDetails")) {
				isExciseStamp = false;
			} else if (qName.equals("cacdo:CIMDetails")) {
				isCIM = false;
			} else if (qName.equals("cacdo:CIMListDetails")) {
				isCIMList = false;
				removeLast();
			} else if (qName.equals("cacdo:CIMRangeDetails")) {
				isCIMRange = false;
				removeLast();
			} else if (qName.equals("cacdo:DTIdentificationMeansDetails")) {
				isIdentificatonMeansDetails = false;
			} else if (qName.equals("cacdo:IdentificationMeansDetails")) {
				isCommonMarking = false;
				removeLast();
			} else if (qName.equals("cacdo:IdentificationMeansRangeDetails")) {
				isMarkingRange = false;
				removeLast();
			} else if (isMarkingRange) {
				// Inside a range, closes of the first item, the last item and data units are
				// handled here. This branch comes before the list checks below, as in
				// startElement.
				if (qName.equals("cacdo:FirstIdentificationMeansItemDetails")) {
					isFirstMarkingRange = false;
				} else if (qName.equals("cacdo:LastIdentificationMeansItemDetails")) {
					isLastMarkingRange= false;
				} else if (qName.equals("cacdo:IdentificationMeansDataUnitDetails")) {
					if (isFirstMarkingRange) {
						// Matches whichever range child is open: the first item's data unit child
						// while the first item is open, otherwise the last item's.
						isMarkingIdDetailsFromRangeFirst = false;
						removeLast();
					} else if (isLastMarkingRange) {
						isMarkingIdDetailsFromRangeLast = false;
						removeLast();
					}
				}		
			} else if (qName.equals("cacdo:IdentificationMeansItemDetails")) {
				isMarkingList = false;
				removeLast();
			} else if (qName.equals("cacdo:IdentificationMeansDataUnitDetails")) {
				if (isMarkingList) {
					// A data unit closing with no open list calls no removeLast, because its start
					// pushed nothing.
					isMarkingIdDetailsFromList = false;
					removeLast();
				}
			} else if (qName.equals("cacdo:PeriodDateDetails")) {
				isPeriodDate = false;
			} else if (qName.equals("cacdo:PipelineGoodsDetails")) {
				isPipelineGoods = false;
			} else if (qName.equals("cacdo:GoodsItemProcessingDetails")) {
				isGoodsItemProcessing = false;
			} else if (qName.equals("cacdo:ProcessingDocumentDetails")) {
				isProcessingDocument = false;
			} else if (qName.equals("cacdo:ProcessingSubjectDetails")) {
				isProcessingSubject = false;	
			} else if (isProcessingSubject && qName.equals("ccdo:IdentityDocV3Details")) {
				isProcessingSubjectIdCard = false;
			} else if (isProcessingSubject && qName.equals("ccdo:SubjectAddressDetails")) {
				isProcessingSubjectAddress = false;
			} else if (qName.equals("cacdo:ProcessingPlaceDetails")) {
				isProcessingPlace = false;
			} else if (isProcessingPlace && qName.equals("ccdo:SubjectAddressDetails")) {
				isProcessingPlaceAddress = false;
			} else if (qName.equals("cacdo:ProcessingProductDetails")) {
				isProcessingProduct = false;
				// Only kinds 2 and 3 pushed a child when the kind code ended, so only they call
				// removeLast here. For kind 1 the description child is pushed and matched around
				// the description tag itself.
				if(processingKindCode == 2 || processingKindCode == 3) {
					removeLast();
				}
			} else if (qName.equals("cacdo:DeliveryTermsDetails")) {
				isDeliveryTermsWare = false;
			} else if (qName.equals("cacdo:OriginCountryDetails")) {
				isOriginCountryWare = false;
			} else if (qName.equals("cacdo:PrefOriginCountryDetails")) {
				isPreferenceCountryWare = false;
			} else if (qName.equals("cacdo:PreferenceDetails")) {
				isPreference = false;
			} else if (qName.equals("cacdo:CustomsProcedureDetails")) {
				isCustomsProcedure = false;
			} else if (qName.equals("cacdo:QuotaMeasureReminderDetails")) {
				isQuotaMeasureReminder = false;
				// Each reminder block uses the next numbered map at getQuotaMapByNumber. The
				// counter starts at 1 for each goods item.
				countQuotaMeasure++;
			} else if (isPrecedingDoc && qName.equals("cacdo:DTMDocDetails")) {
				// The DTM flag is lowered before the preceding document closes, so later parts of
				// the document are written normally.
				isDtmDocDetails = false;
			} else if (qName.equals("cacdo:PrecedingDocDetails")) {
				isPrecedingDoc = false;
				// Matches DTPrecedingDocument, and the presented document and payments closes
				// below match their own children.
				removeLast();
			} else if (qName.equals("cacdo:PrecedingGoodsDetails")) {
				isPrecedingGoods = false;
			} else if (qName.equals("cacdo:PresentedDocDetails")) {
				isPresentedDoc = false;
				removeLast();
			} else if (isPresentedDoc && qName.equals("cacdo:DocumentPresentingDetails")) {
				isPresentedDocDetails = false;
			}else if (isPresentedDoc && qName.equals("cacdo:LicensedGoodsDetails")) {
				isPresentedLicensedGoods = false;
			} else if (qName.equals("cacdo:CustomsPaymentDetails")) {
				isCustomsPayment = false;
				removeLast();
			} else if (qName.equals("cacdo:EffectiveCustomsRateDetails")) {
				isEffectiveCustomsRate = false;
			} else if (qName.equals("cacdo:GoodsControlMeasureDetails")) {
				isGoodsControlMeasure = false;
			} else if (qName.equals("cacdo:GoodsTraceabilityMeasureDetails")) {
				isGoodsTraceabilityMeasure = false;
			} else if (qName.equals("cacdo:GDCChangeDetails")) {
				isGDCChangeWare = false;
			} else if (qName.equals("cacdo:GDCFactPaymentDetails")) {
				isGDCFactPayment = false;
                // Both codes are cleared with the block, so a later fact payment whose amounts
                // lack the attribute does not reuse them.
                factPaymentCurrencyCode = null;
                factPaymentBeforeCurrencyCode = null;
				removeLast();
			} else if (qName.equals("cacdo:GDCPaymentDocDetails")) {
				isGDCPaymentDoc = false;
				removeLast();
			} else if (qName.equals("cacdo:DefferedPaymentDetails")) {
				isDefferedPayment = false;
				// The schedule flag is cleared only here, with its deferred payment block.
				isPaymentScheduled = false;
				removeLast();
			} else if (qName.equals("cacdo:PaymentGuaranteeDetails")) {
				isPaymentGuarantee = false;
				removeLast();
			}
		} else if (qName.equals("cacdo:SignatoryRepresentativeDetails")) {
			isSignatoryRepresentative = false;
		} else if (qName.equals("cacdo:SignatoryPersonV2Details")) {
			isSignatoryPerson = false;
		} else if (qName.equals("cacdo:SigningDetails") && isSignatoryPerson) {
			isSigning = false;
		} else if (qName.equals("ccdo:CommunicationDetails") && isSignatoryPerson) {
			isSigningCommunication = false;
			// Both signatory communication closes call removeLast to match the contact child
			// pushed when the block started.
			removeLast();
		} else if (qName.equals("cacdo:PowerOfAttorneyDetails") && isSignatoryPerson) {
			isPowerOfAttorney = false;
		} else if (qName.equals("cacdo:GDCSignatoryRepresentativeDetails")) {
			isGDCSignatoryRepresentative = false;
		} else if (qName.equals("cacdo:GDCSignatoryPersonDetails")) {
			isGDCSignatoryPerson = false;
		} else if (qName.equals("cacdo:SigningDetails") && isGDCSignatoryPerson) {
			isGDCSigning = false;
		} else if (qName.equals("ccdo:CommunicationDetails") && isGDCSignatoryPerson) {
			isGDCSigningCommunication = false;
			removeLast();
		} else if (qName.equals("cacdo:PowerOfAttorneyDetails") && isGDCSignatoryPerson) {
			isGDCPowerOfAttorney = false;
		} else if (qName.equals("cacdo:GDCChangeDetails") && !isGoodsShipment) {
			isGDCChange = false;
		} else if (qName.equals("cacdo:GoodsReleaseIdDetails")) {
			isGoodsReleaseId = false;
		}
		// Resolution stage. The declaration table is used only when no other top-level block is
		// open; otherwise the first open block in a fixed order wins. This condition matches the
		// first test in startElement.
		if (isDeclaration && !isDeclarant && !isGoodsShipment && !isSignatoryRepresentative && !isSignatoryPerson && !isGDCSignatoryRepresentative && !isGDCSignatoryPerson && !isGDCChange && !isGoodsReleaseId  &&!isCustomsDeclarationId) {
			clazz = mapDeclaration.get(qName);
		}else if (isCustomsDeclarationId) {
            clazz = mapCustomsDeclarationId.get(qName);
            // The three parts of the declaration id are chained into customsDeclarationId. For the
            // office code and the document number, curBuf is swapped for that shared buffer, so
            // CorrectionRegNum receives the text built so far. The date keeps its own text for
            // DTdeclarationDate. Example: office code 07 and number 0123 give "07/", the
            // xmlDateToString result, then "/0123".
            if("csdo:CustomsOfficeCode".equals(qName)) {
                customsDeclarationId.append(curBuf.toString());
                curBuf = customsDeclarationId;
            } else if("csdo:DocCreationDate".equals(qName)) {
                customsDeclarationId.append("/").append(xmlDateToString(curBuf.toString()));
            } else if("casdo:CustomsDocumentId".equals(qName)) {
                customsDeclarationId.append("/").append(curBuf.toString());
                curBuf = customsDeclarationId;
            }
		} else if (isDeclarant) {
			if (isAddress) {
				// Inside the declarant, the address, identity card, branch, contacts and
				// registration flags are tested in that order. A branch sends its contacts through
				// the contact table and everything else through the branch table.
				clazz = isDeclarantAddress ? mapDeclarantAddress.get(qName) : mapDeclarantIdCardAddress.get(qName);
			} else if (isDeclarantIdCard) {
				clazz = mapDeclarantIdCard.get(qName);
			} else if (isBranch) {
				if (isContacts) {
					clazz = mapDeclarantContacts.get(qName);
				} else {
					clazz = mapDeclarantBranch.get(qName);
				}
			} else if (isContacts) {
				clazz = mapDeclarantContacts.get(qName);
			} else if (isUeo) {
				clazz = mapRegisterDocumentId.get(qName);
			} else {
				// Tags outside every sub-block of the declarant resolve through mapDeclarant, for
				// example csdo:TaxpayerId to declarant.code.
				clazz = mapDeclarant.get(qName);
			}
		} else if (isGoodsShipment) {
			if (isDepartureCountry) {
				clazz = mapDepartureCountry.get(qName);
			} else if (isDestinationCountry) {
				clazz = mapDestinationCountry.get(qName);
			} else if (isTradeCountry) {
				clazz = mapTradeCountry.get(qName);
			} else if (isDeliveryTerms && !isGDCGoodsItem) {
				clazz = mapDeliveryTerms.get(qName);
			} else if (isInvoiceValue) {
				clazz = mapInvoiceValue.get(qName);
			} else if (isSender) {
				if (isAddress) {
					clazz = isSenderAddress ? mapSenderAddress.get(qName) : mapSenderIdCardAddress.get(qName);
				} else if (isSenderIdCard) {
					clazz = mapSenderIdCard.get(qName);
				} else if (isBranch) {
					if (isContacts) {
						// All contact tables map the same three tags to code, name and contact.
						// Using the declarant's table for branch contacts therefore gives the same
						// fields.
						clazz = mapDeclarantContacts.get(qName);
					} else {
						clazz = mapSenderBranch.get(qName);
					}
				} else if (isContacts) {
					clazz = mapSenderContacts.get(qName);
				} else if (isUeoSender) {
                    // Sender and recipient registration blocks write through their own
                    // registration tables. The payer branch below has no such case.
                    clazz = mapRegisterDocumentIdDetailsSender.get(qName);
                } else {
					clazz = mapSender.get(qName);
				}
			} else if (isRecipient) {
				if (isAddress) {
					clazz = isRecipientAddress ? mapRecipientAddress.get(qName) : mapRecipientIdCardAddress.get(qName);
				} else if (isRecipientIdCard) {
					clazz = mapRecipientIdCard.get(qName);
				} else if (isBranch) {
					if (isContacts) {
						clazz = mapDeclarantContacts.get(qName);
					} else {
						clazz = mapRecipientBranch.get(qName);
					}
				} else if (isContacts) {
					clazz = mapRecipientContacts.get(qName);
				} else if (isUeoRecipient) {
                    clazz = mapRegisterDocumentIdDetailsRecipient.get(qName);
                } else {
					clazz = mapRecipient.get(qName);
				}
			} else if (isPayer) {
				if (isAddress) {
					clazz = isPayerAddress ? mapPayerAddress.get(qName) : mapPayerIdCardAddress.get(qName);
				} else if (isPayerIdCard) {
					clazz = mapPayerIdCard.get(qName);
				} else if (isBranch) {
					if (isContacts) {
						clazz = mapDeclarantContacts.get(qName);
					} else {
						clazz = mapPayerBranch.get(qName);
					}
				} else if (isContacts) {
					clazz = mapPayerContacts.get(qName);
				} else {
					clazz = mapPayer.get(qName);
				}
			} else if (isCustomCost) {
				// Each one-shot value flag is lowered as soon as it has chosen its table, so the
				// next tag goes back to the normal chain.
				clazz = mapCustomCost.get(qName);
				isCustomCost = false;
			} else if (isTotalCost) {
				clazz = mapTotalAmount.get(qName);
				isTotalCost = false;
			} else if (isCustomsValueAmount) {
				clazz = mapCustomsValueAmount.get(qName);
				isCustomsValueAmount = false;
			} else if (isTotalCustomsValueAmount) {
				clazz = mapTotalCustomsValueAmount.get(qName);
				isTotalCustomsValueAmount = false;
			} else if (isCustomCostPrevious) {
				clazz = mapCustomCostPrevious.get(qName);
				isCustomCostPrevious = false;
			} else if (isOriginCountry && !isGDCGoodsItem) {
				clazz = mapOriginCountry.get(qName);
			} else if (isTransactionNature) {
				clazz = mapTransactionNature.get(qName);
			} else if (isGDCConsignment) {
				clazz = mapGDCConsignment.get(qName);
				// A nested block's table replaces the outer lookup even when it does not know the
				// tag. While a transport means item is open, only mapTransportMeans is consulted.
				if (isBorderTransport) {
					clazz = mapBorderTransport.get(qName);
					if (isTransportMeans) {
						clazz = mapTransportMeans.get(qName);
					}
				} else if (isArrivalDeparture) {
					clazz = mapArrivalDeparture.get(qName);
					if (isTransportMeans) {
						clazz = mapTransportMeans.get(qName);
					}
				} else if (isBorderCustomsOffice) {
					clazz = mapBorderCustomsOffice.get(qName);
				}
			} else if (isGoodsLocation) {
				clazz = mapGoodsLocation.get(qName);
			} else if (isGDCGoodsItem) {
				clazz = mapGDCGoodsItem.get(qName);
				// Item lookup starts from the item table and is replaced by the table of the first
				// open sub-block. A tag known only to the item table is therefore dropped while
				// such a sub-block is open.
				if (isGoodsMeasure) {
					clazz = mapGoodsMeasure.get(qName);
				} else if (isAddGoodsMeasure) {
					// The additional measure table follows the same countAddGoodsMeasure used when
					// the buffer was opened, so start and end agree on the table.
					clazz = getMapByNumber().get(qName);
				} else if (isGoodsItemGroup && !isCommodityGroupItem) {
					clazz = mapGoodsItemGroup.get(qName);
				} else if (isCommodityGroupItem) {
					clazz = mapCommodityDescription.get(qName);
					// Inside a commodity group item, the manufacturer and group measure tables
					// replace the description table when their flags are up. The group measure
					// check runs last, so it wins if both flags are up.
					if (isManufacturerDetails) {
						clazz = mapManufacturerDetails.get(qName);
					}
					if (isGoodsGroupMeasure) {
						clazz = mapGoodsGroupMeasure.get(qName);
					}
				} else if (isDTAutomobile) {
					clazz = mapDTAutomobile.get(qName);
					if (isVehicleModel) {
						clazz = mapVehicleModel.get(qName);
					}
				} else if (isIPObjectRegistryId) {
					clazz = mapIPObjectRegistryId.get(qName);
				} else if (isCargoPackagePallet) {
					clazz = mapCargoPackagePallet.get(qName);
				} else if (isContainerList) {
					clazz = mapContainerList.get(qName);
				} else if (isExciseStamp) {
					clazz = mapExciseStamp.get(qName);
				} else if (isCIM) {
					clazz = mapCIM.get(qName);
					if (isCIMList) {
						clazz = mapCIMList.get(qName);
					} else if (isCIMRange) {
						clazz = mapCIMRange.get(qName);
					}
				} else if (isIdentificatonMeansDetails) {
					// Identification lookup nests from the outer table down to the data unit. The
					// deepest open level replaces each outer result.
					clazz = mapIdentificationMeansDetails.get(qName);
					if (isCommonMarking) {
						clazz = mapCommonMarking.get(qName);
						if (isMarkingList) {
							clazz = mapMarkingList.get(qName);
							if (isMarkingIdDetailsFromList) {
								clazz = mapMarkingIdDetails.get(qName);
							}
						} else if (isMarkingRange) {
							if (isFirstMarkingRange) {
								clazz = mapMarkingRangeFirst.get(qName);
								if (isMarkingIdDetailsFromRangeFirst) {
									clazz = mapMarkingIdDetails.get(qName);
								}
							} else if (isLastMarkingRange) {
								clazz = mapMarkingRangeLast.get(qName);
								if (isMarkingIdDetailsFromRangeLast) {
									clazz = mapMarkingIdDetails.get(qName);
								}
							}
						}
					}
					// The aggregated code tag is looked up in its own table whenever the
					// identification means block is open, after the marking tables and whatever
					// they returned.
					if (mapCustomsAggregatedCode.containsKey(qName)) {
						clazz = mapCustomsAggregatedCode.get(qName);
					}
				} else if (isPeriodDate) {
					clazz = mapPeriodDate.get(qName);
				} else if (isPipelineGoods) {
					clazz = mapPipelineGoods.get(qName);
				} else if (isGoodsItemProcessing) {
					clazz = mapGoodsItemProcessing.get(qName);
					
					// The processing document comes first, then the subject itself (but not its
					// card or address), then the card, the address, the place and the product.
					if (isProcessingDocument) {
						clazz = mapProcessingDocument.get(qName);
					} else if (isProcessingSubject && !isProcessingSubjectIdCard && !isProcessingSubjectAddress) {
						clazz = mapProcessingSubject.get(qName);
					} else if (isProcessingSubjectIdCard) {
						clazz = mapProcessingSubjectIdCard.get(qName);
					} else if (isProcessingSubjectAddress) {
						clazz = mapProcessingSubjectAddress.get(qName);
					} else if (isProcessingPlace) {
						clazz = mapProcessingPlace.get(qName);
						if (isProcessingPlaceAddress) {
							clazz = mapProcessingPlaceAddress.get(qName);
						}
					} else if (isProcessingProduct) {
						// The kind code must come before the product's other tags, because its
						// text selects the table, and for 2 or 3 a new child, used by every later
						// tag of the product. Example: kind code 2 pushes DTProcessingWaste, and a
						// later casdo:GoodsMeasure writes wareQuantity there. parseInt throws on a
						// non-numeric code.
						if("casdo:ProcessingProductKindCode".equals(qName)) {
							processingKindCode = Integer.parseInt(curBuf.toString());
							if(processingKindCode == 2) {
								getMappingSet("DTProcessingWaste");
							} else if(processingKindCode == 3) {
								getMappingSet("DTProcessingHeels");
							}
						}
						// For kind 1, a description child is pushed just before the write below,
						// so the text lands in DTProcessingWareDescription. The follow-up step of
						// this same call runs removeLast.
						if(processingKindCode == 1 && "casdo:GoodsDescriptionText".equals(qName)) {
							getMappingSet("DTProcessingWareDescription");
						}
						// Looked up even for the kind code tag itself; no product table holds that
						// name, so it is not written.
						clazz = getProcessingMapByNumber(processingKindCode).get(qName);
					}
				} else if (isDeliveryTermsWare) {
					clazz = mapDeliveryTermsWare.get(qName);
				}  else if (isOriginCountryWare) {
					clazz = mapOriginCountryWare.get(qName);
				}  else if (isPreferenceCountryWare) {
					clazz = mapPreferenceOriginCountryWare.get(qName);
				} else if (isPreference) {
					clazz = mapPreference.get(qName);
				} else if (isCustomsProcedure) {
					clazz = mapCustomsProcedure.get(qName);
				} else if (isQuotaMeasureReminder) {
					clazz = getQuotaMapByNumber(countQuotaMeasure).get(qName);
				} else if (isPrecedingDoc) {
					clazz = mapPrecedingDoc.get(qName);
					// The preceding goods table replaces the document table. The dtmRegnumber
					// entries are separate Clazz objects, which the write stage tells apart by
					// identity.
					if (isPrecedingGoods) {
						clazz = mapPrecedingGoods.get(qName);
					}
				} else if (isPresentedDoc) {
					clazz = mapPresentedDoc.get(qName);
					// The document-presenting and licensed-goods tables replace the document table
					// while their sub-block is open. Both reuse tags such as csdo:DocCreationDate
					// and casdo:ConsignmentItemOrdinal.
					if (isPresentedDocDetails) {
						clazz = mapDocumentPresenting.get(qName);
					} else if(isPresentedLicensedGoods){
						clazz = mapPresentedLicensedGoodsDetails.get(qName);
					}
				} else if (isCustomsPayment) {
					clazz = mapGoodsItemPayment.get(qName);
					// Inside an effective rate block, csdo:UnifiedCurrencyN3Code goes to the
					// rate's currency.code instead of the payment's TaxBaseCurrencyCode.code.
					if (isEffectiveCustomsRate) {
						clazz = mapEffectiveCustomsRate.get(qName);
					}
				} else if (isGoodsControlMeasure) {
					clazz = mapGoodsControlMeasure.get(qName);
				} else if (isGoodsTraceabilityMeasure) {
					clazz = mapGoodsTraceabilityMeasure.get(qName);
				} else if (isGDCChangeWare) {
					clazz = mapGDCChangeWare.get(qName);
				} 
			} else if (isGDCFactPayment) {
				clazz = mapGDCFactPayment.get(qName);
				// The payment document table replaces the fact payment table, so
				// casdo:CAPaymentNAmount writes the document's sum on the KDTPaymentDocument
				// child.
				if (isGDCPaymentDoc) {
					clazz = mapGDCPaymentDoc.get(qName);
				}
			} else if (isDefferedPayment) {
				clazz = mapDefferedPayment.get(qName);
				// Once a schedule is open, csdo:EndDate writes DelayDocumentDate instead of the
				// block's DelayDate.
				if (isPaymentScheduled) {
					clazz = mapPaymentScheduled.get(qName);
				}
			} else if (isPaymentGuarantee) {
				clazz = mapPaymentGuarantee.get(qName);
			}
		} else if (isSignatoryRepresentative) {
			clazz = mapSignatoryRepresentative.get(qName);
		} else if (isSignatoryPerson) {
			clazz = mapSignatoryPerson.get(qName);
			
			// Communication outranks signing, so contact tags go to the contact child even when a
			// signing block is also open. Power of attorney is used only when neither is open.
			if (isSigning && !isSigningCommunication) {
				clazz = mapSigning.get(qName);
			} else if (isSigningCommunication) {
				clazz = mapSigningCommunication.get(qName);
			} else if (isPowerOfAttorney) {
				clazz = mapPowerOfAttorney.get(qName);
			} 
		} else if (isGDCSignatoryRepresentative) {
			clazz = mapGDCSignatoryRepresentative.get(qName);
		} else if (isGDCSignatoryPerson) {
			clazz = mapGDCSignatoryPerson.get(qName);
			
			// Same order for the GDC signatory person.
			if (isGDCSigning && !isGDCSigningCommunication) {
				clazz = mapGDCSigning.get(qName);
			} else if (isGDCSigningCommunication) {
				clazz = mapGDCSigningCommunication.get(qName);
			} else if (isGDCPowerOfAttorney) {
				clazz = mapGDCPowerOfAttorney.get(qName);
			} 
		} else if (isGDCChange) {
			clazz = mapGDCChange.get(qName);
		} else if (isGoodsReleaseId) {
			// Release tags resolve through mapGoodsReleaseId. The office code and the release id
			// both target regNumC, and the event date targets dateC.
			clazz = mapGoodsReleaseId.get(qName);
			// The release id is the office code, "/", the event date as ddMMyy and "/" kept in
			// goodsReleaseIdDate, then the release id text. Both the office code and the release
			// id hand the shared buffer to their field, and the office code must come first.
			if("csdo:CustomsOfficeCode".equals(qName)) {
                goodsReleaseId.append(curBuf.toString()).append("/");
                curBuf = goodsReleaseId;
            } else if("csdo:EventDate".equals(qName)) {
                goodsReleaseIdDate.append(xmlDateToString(curBuf.toString())).append("/");
            } else if("casdo:ReleaseId".equals(qName)) {
                goodsReleaseId.append(goodsReleaseIdDate.toString()).append(curBuf.toString());
                curBuf = goodsReleaseId;
            }
		}		
		if (clazz != null) {
			// Write stage. A String field with no pending attributes is set as it is, with two
			// special cases. A field with a date pattern goes through the four-argument set.
			// Pending attributes are written before the field itself. Anything else is passed with
			// its class to Format.b through the class-based set.
			if (clazz.clazz.getName().equals(String.class.getName()) && !haveAttribute) {
                // the preference document id is split into a code and two further parts
                if(isPresentedDoc && clazz.id.equals("prefDocId")) {
                    // Example: "ABCDEF" gives code "ABC", prefDocId1 "DE" and prefDocId "F".
                    // "ABCD" gives "ABC", "D" and null. Any length other than 6 leaves prefDocId
                    // null.
                    int len = curBuf.length();
                    Util.set(currentInstance, curBuf.substring(0, len > 2 ? 3 : len), "PreferenciiDocID.code");
                    Util.set(currentInstance, len > 3 ? curBuf.substring(3, len > 4 ? 5 : len) : null, "prefDocId1");
                    Util.set(currentInstance, len == 6 ? curBuf.substring(5) : null, "prefDocId");
				} else if(isDtmDocDetails) {
						// Inside a DTM document, the four dtmRegnumber parts are appended through
						// setAdd, each Clazz matched by identity in mapPrecedingDoc. The order is
						// office code plus "/", the date as ddMMyy plus "/", the document id, then
						// the first two characters of the transport mode code, which setAdd moves
						// in front of the document id.
						if (clazz == mapPrecedingDoc.get("csdo:CustomsOfficeCode")) {
							setAdd(curBuf.toString() + "/", clazz.id);
						} else if (clazz == mapPrecedingDoc.get("csdo:DocCreationDate")) {
							String date = curBuf.toString();
							// Takes characters 8-9, 5-6 and 2-3 of a yyyy-MM-dd value, so it
							// becomes ddMMyy followed by "/". It needs at least 10 characters.
							String newDate = date.substring(8, 10) + date.substring(5, 7) + date.substring(2, 4) + "/";
							setAdd(newDate, clazz.id);
						} else if (clazz ==  mapPrecedingDoc.get("casdo:CustomsDocumentId")) {
							setAdd(curBuf.toString(), clazz.id);
						} else if (clazz ==  mapPrecedingDoc.get("csdo:UnifiedTransportModeCode")) {
							// substring(0,2) needs at least two characters in the transport mode
							// code.
							setAdd(curBuf.toString().substring(0,2), clazz.id);
						}
                } else {
                    set(curBuf.toString(), clazz.id);
                }
            } else if (clazz.pattern != null){
				set(clazz.clazz, curBuf.toString(), clazz.id, clazz.pattern);
			} else if (haveAttribute) {
				// Attribute values are written first, each converted for its own Clazz. Example:
				// casdo:ExchangeRate with scaleNumber 2 writes currencyRatio 100, then writes the
				// rate to currencyExchange.currency.
				for (Clazz clazzAttribute : mapAttr.keySet()) {
					set(clazzAttribute.clazz, mapAttr.get(clazzAttribute).toString(), clazzAttribute.id);
				}
				// Clearing both here stops the captured attributes from being written again for a
				// later tag.
				mapAttr = null;
				haveAttribute = false;
				set(clazz.clazz, curBuf.toString(), clazz.id);
			} else {
				set(clazz.clazz, curBuf.toString(), clazz.id);
			}
			// curBuf is dropped only after a successful lookup. An unmatched tag leaves the buffer
			// in place for the next end event.
			curBuf = null;
		}

		if (qName.equals("gdgdc:GoodsDeclaration")) {
			// Follow-up stage, one branch per tag. At the declaration's close, country and
			// currency fields collected across the document are completed from their alpha codes.
			// These calls read paths on currentInstance, so they rely on the root being current
			// again at that point.
			setCountryDigitCodeShortName("declarantOrgRegCountryCode");
			setCountryDigitCodeShortName("declarantOrgBranchCountry");
            setCountryDigitCodeShortName("declarantIdCardRegCountry");

            setCountryDigitCodeShortName("DispatchCountry");
			setCountryDigitCodeShortName("DestinationCountry");
            setCountryDigitCodeShortName("fillerIdentityCardCountry");
            setCountryDigitCodeShortName("DTfillerIdentityCardCountry");
            setCountryDigitCode("TradeCountry");

            setCountryDigitCodeShortName("senderUnifiedCountry");
			setCountryDigitCodeShortName("recipientUnifiedCountry");

            setCountryDigitCodeShortName("senderOrgRegCountryCode");
            setCountryDigitCodeShortName("senderOrgBranchCountry");
            setCountryDigitCodeShortName("senderIdCardRegCountry");
            setCountryDigitCodeShortName("recipientOrgRegCountryCode");
            setCountryDigitCodeShortName("recipientOrgBranchCountry");
            setCountryDigitCodeShortName("recipientIdCardRegCountry");
            setCountryDigitCodeShortName("payerOrgRegCountryCode");
            setCountryDigitCodeShortName("payerOrgBranchCountry");
            setCountryDigitCodeShortName("payerIdCardRegCountry");

            // Transport nationalities, the trade country and customsCountry go through
            // setCountryDigitCode, rather than the lookup in this class that also fills .short.
            setCountryDigitCode("DATransportNationality");
            setCountryDigitCode("BorderTransportNationality");

            setCountryDigitCode("customsCountry");

            // The three alpha3 currency paths, written from currencyCode attributes, are completed
            // here by setCurrencyDigitCode.
            setCurrencyDigitCode("currency");
            setCurrencyDigitCode("currencyTotalAmount");
            setCurrencyDigitCode("currencyTotalCustomCost");

            // The declarant's registration country was written as declarantUeoCountry.alpha2
            // inside the registration block.
            setCountryDigitCodeShortName("declarantUeoCountry");
        } else if (isTransportMeans && qName.equals("csdo:TransportMeansRegId")) {
            // Each transport and trailer id close completes its nationality. The nationality's
            // alpha2 was written from the countryCode attribute just before, in the write stage.
            setCountryDigitCode("transportMeansNationality");
		} else if (isTransportMeans && qName.equals("casdo:FirstTrailerRegId")) {
            setCountryDigitCode("transportMeansNationalityFirst");
		} else if (isTransportMeans && qName.equals("casdo:SecondTrailerRegId")) {
            setCountryDigitCode("transportMeansNationalitySecond");
		} else if (qName.equals("cacdo:OriginCountryDetails")) {
			// Origin country: at item level the code goes through setCountryDigitCode for country,
			// and at shipment level the short-name lookup fills originCountry.
			if (isGDCGoodsItem) {
                setCountryDigitCode("country");
			} else {
                setCountryDigitCodeShortName("originCountry");
			}
		} else if (qName.equals("cacdo:PreferenceDetails")) {
            // preferenceCountry.alpha2 is written by the preferential origin block and completed
            // when the preference block closes.
            setCountryDigitCodeShortName("preferenceCountry");
		} else if (isGoodsDescription) {
			// Runs removeLast for the DTWareDescription child pushed for a second or later
			// description, right after its text was written to it.
			isGoodsDescription = false;
			removeLast();
		} else if (isCustomsAggregatedCode) {
			isCustomsAggregatedCode = false;
			removeLast();
		} else if ("cacdo:ProcessingOperationDetails".equals(qName)) {
			// Processing operation and processing subject closes call removeLast for the
			// DTProcessingOperations and DTProcessingOrg children pushed when they started. The
			// subject's flags were already cleared in the first stage.
			removeLast();
		} else if ("cacdo:ProcessingSubjectDetails".equals(qName)) {
			removeLast();
		} else if (qName.equals("csdo:UnifiedCountryCode") && isIPObjectRegistryId) {
            // Completed right after the IPO country tag's own text is written, while the DTWareIPO
            // child is still current.
            setCountryDigitCodeShortName("ipoCountryCode");
		} else if (qName.equals("cacdo:GoodsItemProcessingDetails")) {
            // When the whole processing block closes, both processing countries are completed. The
            // org country is also completed earlier, as soon as its address country tag ends.
            setCountryDigitCodeShortName("ProcessingOrgCountryCode");
            setCountryDigitCodeShortName("ProcessingPlCountry");
		} else if (qName.equals("csdo:UnifiedCountryCode") && isProcessingSubjectAddress) {
            setCountryDigitCodeShortName("ProcessingOrgCountryCode");
		} else if (qName.equals("cacdo:LicensedGoodsDetails")) {
            // Completes the presented document's country, written from csdo:UnifiedCountryCode
            // through mapPresentedDoc, when its licensed-goods sub-block closes.
            setCountryDigitCode("countryCode");
		} else if (qName.equals("casdo:RateOfYieldText") || qName.equals("casdo:GoodsIdentificationMethodText") || qName.equals("casdo:GoodsSubstituteText")) {
        	// Calls removeLast for the child pushed for each of these three texts, after the text
        	// was written to it.
        	removeLast();
		} else if (processingKindCode == 1 && "casdo:GoodsDescriptionText".equals(qName) && isProcessingProduct) {
            // Calls removeLast for the DTProcessingWareDescription child pushed in the lookup
            // stage of this same call.
            removeLast();
		}else if (isGoodsReleaseId && goodsReleaseIdDate != null && qName.equals("csdo:EventDate")) {
            // goodsReleaseIdDate is created non-null, so this branch fires for each event date in
            // the release block. It copies the dateC value just written into DTdeclarationDate.
            if(Util.get(currentInstance, "dateC") != null) {
				Util.set(currentInstance, Util.get(currentInstance, "dateC"), "DTdeclarationDate");
			}

		} else if(isGDCFactPayment && qName.equals("casdo:CAPaymentNAmount") && factPaymentCurrencyCode!= null) {
			// The currency code kept when the amount started is written only after the amount,
			// onto the same current instance.
			Util.set(currentInstance, factPaymentCurrencyCode, "currency.code");
		} else if(isGDCFactPayment && qName.equals("casdo:PreviousCAPaymentNAmount") && factPaymentBeforeCurrencyCode!= null) {
			Util.set(currentInstance, factPaymentBeforeCurrencyCode, "beforeCurrency.code");
		}
		// Every end event, matched or not, ends by storing the instance that is current after any
		// removeLast calls above.
		currentInstance.store();
	}

	/**
	 * Appends obj to the string already stored at id, or starts with obj when nothing is stored,
	 * and stores the result through Util.truncate. A two-character obj is instead placed right
	 * after the last "/". If there is no "/", it goes to the front.
	 */
	protected void setAdd(String obj, String id) {
        String s = Util.get(currentInstance, id) == null ? obj : Util.get(currentInstance, id) + obj;

        // a two-character value is moved in front of the part that follows the last "/"
        if (obj.length() == 2) {
            // Example: with "AB/CD/4567" stored and obj "31", s is "AB/CD/456731". The part up to
            // the last slash is "AB/CD/", and the result is "AB/CD/314567".
            StringBuilder builder = new StringBuilder(s.substring(0, s.lastIndexOf("/")+1));
            builder.append(obj).append(s.substring(s.lastIndexOf("/")+1, s.length() - 2));
            Util.set(currentInstance, Util.truncate(currentInstance, builder.toString(), id), id);
        }
        else {
            Util.set(currentInstance, Util.truncate(currentInstance, s, id), id);
        }
    }
    /**
     * Remaining tag tables. They are declared here and filled in the static block below, which
     * runs when the class is loaded.
     */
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
    /**
     * The three additional measure tables, chosen by getMapByNumber, write quantity,
     * exciseQuantity and dueQuantity together with their unit code and abbreviation.
     */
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
    /**
     * Product tables indexed by processingKindCode. Kind 1 writes processingCode and
     * processingWareQuantity; kinds 2 and 3 write nomenclature and wareQuantity on their pushed
     * child.
     */
    private static Map<String, Clazz> mapProcessingProduct1; /*Обрабатываемый товар*/
    private static Map<String, Clazz> mapProcessingProduct2;
    private static Map<String, Clazz> mapProcessingProduct3;
    private static Map<String, Clazz> mapDeliveryTermsWare; /*Условия поставки (ИНКОТЕРМС) по товару*/
    private static Map<String, Clazz> mapOriginCountryWare; /*Код страны происхождения 34 графа*/
    private static Map<String, Clazz> mapPreference; /*Преференции 36 графа*/
    private static Map<String, Clazz> mapCustomsProcedure; /*Таможенная процедура*/
    /**
     * Quota tables: the first reminder of an item fills quotaQuantity, and the second fills
     * quotaQuantity2.
     */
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

    static {
    // Fills every table. Keys containing "@" name an attribute of the tag before the "@" and are
    // read only through getAttribute. Entries with a class are converted for that class, and
    // entries with a pattern go through the dated set overload.
    mapDeclaration.put("csdo:EDocDateTime", new Clazz("declarationDate", Date.class, "yyyy-MM-dd"));              //ДТ.ДатаУчетаПодачи
    mapDeclaration.put("csdo:ObjectOrdinal", new Clazz("kdtNumber", Short.class));                                  //ДТ.НомерДТ
    mapDeclaration.put("casdo:DeclarationFeatureCode", new Clazz("DeclarationKind.code"));                          //ДТ.КодВидДекларатацииПоПорядкуЗаполнения
    mapDeclaration.put("casdo:CustomsProcedureCode", new Clazz("CustomsMode.code"));                                //ДТ.РежимЭкономическийМоментВозникновения
    mapDeclaration.put("casdo:LoadingListsQuantity", new Clazz("specificationCount", Short.class));                 //ДТ.КоличествоСпецификацийЧисло
    mapDeclaration.put("casdo:LoadingListsPageQuantity", new Clazz("specListCount", Short.class));                  //ДТ.КоличествоЛистовСпецификаций
    mapDeclaration.put("casdo:CargoQuantity", new Clazz("placeCount", Integer.class));                              //ДТ.СведенияПоРаспределению
    mapDeclaration.put("casdo:InternalDocId", new Clazz("outNumber"));                                              //ДТ.НомерВнутреннийТабельИлиСъемХранения
    mapDeclaration.put("casdo:EDocIndicatorCode", new Clazz("ElectronicDocumentSign"));                             //ДТ.ВидДокумента

    // The sender and recipient registration tables write a foreign registration number and a
    // country alpha2, which is completed at the declaration's close.
    mapRegisterDocumentIdDetailsSender = new HashMap<>();
    mapRegisterDocumentIdDetailsSender.put("csdo:UnifiedCountryCode", new Clazz("senderUnifiedCountry.alpha2"));		//ДТ.Отправитель.УИНО.КодЦифровыйСтраны
    mapRegisterDocumentIdDetailsSender.put("casdo:RegistrationNumberId", new Clazz("senderRegNumberForeignUEO"));		//ДТ.Отправитель.УИНО.РегистрационныйНомер

    mapRegisterDocumentIdDetailsRecipient = new HashMap<>();
    mapRegisterDocumentIdDetailsRecipient.put("csdo:UnifiedCountryCode", new Clazz("recipientUnifiedCountry.alpha2"));					//ДТ.Получатель.УИНО.КодЦифровыйСтраны
    mapRegisterDocumentIdDetailsRecipient.put("casdo:RegistrationNumberId", new Clazz("recipientRegNumberForeignUEO"));					//ДТ.Получатель.УИНО.РегистрационныйНомер

    mapCustomsDeclarationId = new HashMap<>();
    // The office code and document id entries both target CorrectionRegNum. endElement feeds them
    // the joined buffer, so the later write holds the full number, while the date entry writes
    // DTdeclarationDate from its own text.
    mapCustomsDeclarationId.put("csdo:CustomsOfficeCode", new Clazz("CorrectionRegNum"));                              //ДТ.РегистрационныйНомерИЕ.ТаможенныйОрганКод
    mapCustomsDeclarationId.put("csdo:DocCreationDate", new Clazz("DTdeclarationDate", Date.class, "yyyy-MM-dd"));    //ДТ.РегистрационныйНомерИЕ.ДатаСоздания
    mapCustomsDeclarationId.put("casdo:CustomsDocumentId", new Clazz("CorrectionRegNum"));                              //ДТ.РегистрационныйНомерИЕ.НомерДокумента

    mapDeclarant = new HashMap<>();
    // csdo:SubjectName goes to the identity-card FIO and csdo:SubjectBriefName to the organisation
    // name. SubjectBriefName also raises the organisation address flag in startElement.
    mapDeclarant.put("csdo:SubjectName", new Clazz("declarantIdCard.FIO"));						//ДТ.Декларант.Наименование 
    mapDeclarant.put("csdo:SubjectBriefName", new Clazz("declarant.name"));						//ДТ.Декларант.СокращенноеНаименование 
    mapDeclarant.put("csdo:TaxpayerId", new Clazz("declarant.code"));							//ДТ.Декларант.НомерНалогоплательщика
    mapDeclarant.put("casdo:PersonId", new Clazz("declarantIdCard.numberRB"));					//ДТ.Декларант.ИдентификационныйНомерЛица 

    mapDeclarantIdCard = new HashMap<>();
    mapDeclarantIdCard.put("csdo:DocKindName", new Clazz("declarantIdentityCard.name"));						//ДТ.Декларант.ДоверясейЛицо.ВидДокументаНаименование
    mapDeclarantIdCard.put("csdo:IdentityDocKindCode", new Clazz("declarantIdentityCard.code"));				//ДТ.Декларант.ДоверясейЛицо.ВидДокументаКод
    mapDeclarantIdCard.put("csdo:DocId", new Clazz("declarantIdCard.number"));									//ДТ.Декларант.ДоверясейЛицо.НомерДокумента
    mapDeclarantIdCard.put("csdo:DocCreationDate", new Clazz("declarantIdCard.dateOfGrant", Date.class, "yyyy-MM-dd"));       //ДТ.Декларант.ДоверясейЛицо.ДатаВыдачи

    mapDeclarantAddress = new HashMap<>();
    // Each subject has two address tables: the organisation address, chosen when the subject had a
    // csdo:SubjectBriefName, and the identity-card address. Both write their country to an alpha2
    // path that is completed at the declaration's close.
    mapDeclarantAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantOrgRegCountryCode.alpha2"));	//ДТ.Декларант.Адрес.КодЦифровыйСтраны
    mapDeclarantAddress.put("csdo:RegionName", new Clazz("declarant.region"));									//ДТ.Декларант.Адрес.Регион
    mapDeclarantAddress.put("csdo:DistrictName", new Clazz("declarant.district"));								//ДТ.Декларант.Адрес.Район
    mapDeclarantAddress.put("csdo:CityName", new Clazz("declarant.city"));										//ДТ.Декларант.Адрес.НаселенныйПункт
    mapDeclarantAddress.put("csdo:StreetName", new Clazz("declarant.streetHouse"));								//ДТ.Декларант.Адрес.Улица
    mapDeclarantAddress.put("csdo:BuildingNumberId", new Clazz("declarant.house"));								//ДТ.Декларант.Адрес.НомерДома
    mapDeclarantAddress.put("csdo:RoomNumberId", new Clazz("declarant.room"));									//ДТ.Декларант.Адрес.НомерПомещения
    mapDeclarantAddress.put("csdo:PostCode", new Clazz("declarant.postalCode"));								//ДТ.Декларант.Адрес.ПочтовыйИндекс

    mapDeclarantIdCardAddress = new HashMap<>();
    mapDeclarantIdCardAddress.put("csdo:UnifiedCountryCode", new Clazz("declarantIdCardRegCountry.alpha2"));	//ДТ.Декларант.ДоверясейЛицо.Адрес.КодЦифровыйСтраны
    mapDeclarantIdCardAddress.put("csdo:RegionName", new Clazz("declarantIdCard.region"));						//ДТ.Декларант.ДоверясейЛицо.Адрес.Регион
    mapDeclarantIdCardAddress.put("csdo:DistrictName", new Clazz("declarantIdCard.district"));						//ДТ.Декларант.ДоверясейЛицо.Адрес.Район
    mapDeclarantIdCardAddress.put("csdo:CityName", new Clazz("declarantIdCard.city"));							//ДТ.Декларант.ДоверясейЛицо.Адрес.НаселенныйПункт
    mapDeclarantIdCardAddress.put("csdo:StreetName", new Clazz("declarantIdCard.streetHouse"));					//ДТ.Декларант.ДоверясейЛицо.Адрес.Улица
    mapDeclarantIdCardAddress.put("csdo:BuildingNumberId", new Clazz("declarantIdCard.house"));					//ДТ.Декларант.ДоверясейЛицо.Адрес.НомерДома
    mapDeclarantIdCardAddress.put("csdo:RoomNumberId", new Clazz("declarantIdCard.room"));						//ДТ.Декларант.ДоверясейЛицо.Адрес.НомерПомещения
    mapDeclarantIdCardAddress.put("csdo:PostCode", new Clazz("declarantIdCard.postalCode"));					//ДТ.Декларант.ДоверясейЛицо.Адрес.ПочтовыйИндекс

    mapDeclarantBranch = new HashMap<>();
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
    // Contact ids are relative (code, name, contact), because they are written on the contact
    // child that is current at the time.
    mapDeclarantContacts.put("csdo:CommunicationChannelCode", new Clazz("code"));               //ДТ.Декларант.Коммуникация.Кайал КодВидаКоммуникации
    mapDeclarantContacts.put("csdo:CommunicationChannelName", new Clazz("name"));               //ДТ.Декларант.Коммуникация.Кайал КодВидаКоммуникации з НаимВида
    mapDeclarantContacts.put("csdo:CommunicationChannelId", new Clazz("contact"));              //ДТ.Декларант.Коммуникация.Кайал ИдКоммуникации

    mapRegisterDocumentId = new HashMap<>();
    mapRegisterDocumentId.put("csdo:UnifiedCountryCode", new Clazz("declarantUeoCountry.alpha2"));		//ДТ.РегистрационныйНомерУЭО.КодЦифровыйСтраны 
    mapRegisterDocumentId.put("casdo:RegistrationNumberId", new Clazz("declarantRegistrationNumber.licenseNumber"));		//ДТ.РегистрационныйНомерУЭО.РегистрационныйНомер 				

    mapDepartureCountry = new HashMap<>();
    // Country tables store alpha2 and the short name as read. At the declaration's close, code and
    // short are completed from the classifier for DispatchCountry and DestinationCountry, while
    // TradeCountry goes through setCountryDigitCode.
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
    mapSender.put("casdo:EqualIndicator", new Clazz("senderDeclarantEqualFlag", Boolean.class));				//ДТ.Отправитель.ПризнакСовпадения 
    mapSender.put("casdo:ExchangePostOfficeCode", new Clazz("sender.postalCode"));								//ДТ.Отправитель.КодВедомственногоПочтовогоОтделения 

    mapSenderIdCard = new HashMap<>();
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
    mapCustomCost.put("casdo:CAValueAmount", new Clazz("totalCost", Double.class));								//ДТ.СтоимостьТаможенная
    // The currencyCode attribute goes to currency.alpha3, which setCurrencyDigitCode("currency")
    // completes at the end of the declaration.
    mapCustomCost.put("casdo:CAValueAmount@currencyCode", new Clazz("currency.alpha3"));

    mapCustomCost.put("casdo:ExchangeRate", new Clazz("currencyExchange.currency", Double.class));					//ДТ.СтоимостьТаможенная
    // getAttribute stores scaleNumber as a power of ten, so 3 becomes 1000.
    mapCustomCost.put("casdo:ExchangeRate@scaleNumber", new Clazz("currencyRatio", Integer.class));

    mapTotalAmount = new HashMap<>();
    mapTotalAmount.put("casdo:TotalAmount", new Clazz("totalAmount", Double.class));					//ДТ.ОбщаяСуммаСудаПеревозчика
    mapTotalAmount.put("casdo:TotalAmount@currencyCode", new Clazz("currencyTotalAmount.alpha3"));

    mapCustomsValueAmount = new HashMap<>();
    mapCustomsValueAmount.put("casdo:CustomsValueAmount", new Clazz("customCost", Double.class));					//ДТ.СтоимостьТаможеннаяГруз
    mapCustomsValueAmount.put("casdo:CustomsValueAmount@currencyCode", new Clazz("CustCostCurrencyCode.alpha3"));	//ДТ.СтоимостьТаможеннаяГруз

    mapTotalCustomsValueAmount = new HashMap<>();
    mapTotalCustomsValueAmount.put("casdo:TotalCustomsValueAmount", new Clazz("totalCustomCost", Double.class));						//ДТ.СтоимостьТаможеннаяГрузОбщая
    mapTotalCustomsValueAmount.put("casdo:TotalCustomsValueAmount@currencyCode", new Clazz("currencyTotalCustomCost.alpha3"));			//ДТ.СтоимостьТаможеннаяГрузОбщая

    mapCustomCostPrevious = new HashMap<>();
    mapCustomCostPrevious.put("casdo:CustomsValuePreviousAmount", new Clazz("dtCustomCost", Double.class));					//ДТ.СтоимостьТаможеннаяПредыдущая

    mapOriginCountry = new HashMap<>();
    mapOriginCountry.put("casdo:ShortCountryName", new Clazz("originCountry.short"));					//ДТ.СтранаПроисхожденияПартии
    mapOriginCountry.put("casdo:CACountryCode", new Clazz("originCountry.alpha2"));						//ДТ.СтранаПроисхожденияПартии

    mapTransactionNature = new HashMap<>();
    mapTransactionNature.put("casdo:TransactionNatureCode", new Clazz("dealOperation.code"));			//ДТ.ЭкономическийХарактерСделки
    mapTransactionNature.put("casdo:TransactionFeatureCode", new Clazz("DealFeature.code"));				//ДТ.ЭкономическийХарактерСделки

    mapGDCConsignment = new HashMap<>();
    mapGDCConsignment.put("casdo:ContainerIndicator", new Clazz("containerIndicator", Boolean.class));	//ДТ.Партия

    mapBorderTransport = new HashMap<>();
    // Border and arrival transport map the same three tags. The open block's flag decides which
    // set of fields is written.
    mapBorderTransport.put("csdo:UnifiedTransportModeCode", new Clazz("BorderTransport.code"));			//ДТ.ТранспортнаяГраница
    mapBorderTransport.put("casdo:RegistrationNationalityCode", new Clazz("BorderTransportNationality.alpha2"));				//ДТ.ТранспортнаяГраница
    mapBorderTransport.put("casdo:TransportMeansQuantity", new Clazz("borderTransportMeansQuantity", Integer.class));			//ДТ.ТранспортнаяГраница

    mapTransportMeans = new HashMap<>();
    mapTransportMeans.put("csdo:TransportMeansRegId", new Clazz("transportRecord.transportIdentifier"));	//ДТ.ТранспортноеСредство
    // The nationality of the vehicle and of each trailer comes from the countryCode attribute of
    // its registration id.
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
    mapBorderCustomsOffice.put("csdo:CustomsOfficeCode", new Clazz("customsOffice.code"));					//ДТ.ТаможняГраницы
    mapBorderCustomsOffice.put("csdo:UnifiedCountryCode", new Clazz("DATransportNationality.alpha2"));		//ДТ.ТаможняГраницы

    mapGoodsLocation = new HashMap<>();
    mapGoodsLocation.put("casdo:GoodsLocationCode", new Clazz("informationType.code"));						//ДТ.МестоНахожденияТоваров
    mapGoodsLocation.put("csdo:CustomsOfficeCode", new Clazz("customsOffice.code"));						//ДТ.МестоНахожденияТоваров
    mapGoodsLocation.put("casdo:PlaceName", new Clazz("locationName"));										//ДТ.МестоНахожденияТоваров
    mapGoodsLocation.put("casdo:CustomsControlZoneId", new Clazz("location.licenseNumber"));						//ДТ.МестоНахожденияТоваров

    mapGDCGoodsItem = new HashMap<>();
    // cargoWareIndex comes from the document, while wareIndex is assigned from the handler's
    // counter when the item starts.
    mapGDCGoodsItem.put("casdo:ConsignmentItemOrdinal", new Clazz("cargoWareIndex", Short.class));		//ДТ.Товар
    mapGDCGoodsItem.put("csdo:CommodityCode", new Clazz("nomenclature.code"));							//ДТ.Товар
    // The first item description lands here. Later descriptions go to DTWareDescription children,
    // and this same entry fills them, because their lookup also starts from this table.
    mapGDCGoodsItem.put("casdo:GoodsDescriptionText", new Clazz("description"));						//ДТ.Товар
    mapGDCGoodsItem.put("csdo:UnifiedGrossMassMeasure", new Clazz("grossWeight", Double.class));		//ДТ.Товар
    mapGDCGoodsItem.put("csdo:UnifiedNetMassMeasure", new Clazz("netWeight", Double.class));			//ДТ.Товар
    mapGDCGoodsItem.put("casdo:CIMSignCode", new Clazz("CIMSign"));										//ДТ.Товар
    mapGDCGoodsItem.put("casdo:GoodsProhibitionFreeCode", new Clazz("additionalSign"));					//ДТ.Товар
    mapGDCGoodsItem.put("casdo:IPOCode", new Clazz("intellectPropertySign"));								//ДТ.Товар
    mapGDCGoodsItem.put("casdo:GoodsFeatureCode", new Clazz("wareFeatures"));								//ДТ.Товар
    mapGDCGoodsItem.put("casdo:CommodityAddCode", new Clazz("additionalCode.code_tnved_4"));				//ДТ.Товар
    mapGDCGoodsItem.put("casdo:CleanNetMassMeasure", new Clazz("netWeightNoPack", Double.class));		//ДТ.Товар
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
    // Main measure: the quantity goes to unitAmount, and the unit code comes from the
    // measurementUnitCode attribute.
    mapGoodsMeasure.put("casdo:GoodsMeasure", new Clazz("unitAmount", Double.class));						//ДТ.Товар.ЕдиницаИзмеренияЦены
    mapGoodsMeasure.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("unitAdd.code"));						//ДТ.Товар.ЕдиницаИзмеренияЦены
    mapGoodsMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("unitAdd.short"));						//ДТ.Товар.ЕдиницаИзмеренияЦены

    mapAddGoodsMeasure1 = new HashMap<>();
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
    mapGoodsItemGroup.put("casdo:GoodsDescriptionText", new Clazz("description"));						//ДТ.Товар.ГоловнойТоварУпРазмещения ОписаниеТовара

    mapCommodityDescription = new HashMap<>();
    mapCommodityDescription.put("casdo:TradeMarkName", new Clazz("tradeMark"));							//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("csdo:ProductMarkName", new Clazz("goodsMark"));						//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("csdo:ProductModelName", new Clazz("goodsModel"));						//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("csdo:ProductId", new Clazz("goodsMarking"));							//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("csdo:ProductSortName", new Clazz("goodsSort"));						//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("casdo:StandardName", new Clazz("goodsStandard"));						//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("csdo:ProductInstanceId", new Clazz("serialNumber"));					//ДТ.Товар.ОписаниеТовара
    mapCommodityDescription.put("csdo:ManufactureDate", new Clazz("dateIssue", Date.class, "yyyy-MM-dd"));							//ДТ.Товар.ОписаниеТовара

    mapManufacturerDetails = new HashMap<>();
    mapManufacturerDetails.put("csdo:SubjectBriefName", new Clazz("manufacturer"));						//ДТ.Товар.СведенияПроизводителе

    mapGoodsGroupMeasure = new HashMap<>();
    // The group measure writes goodsQuantity with its unit, on the group child that is current.
    mapGoodsGroupMeasure.put("casdo:GoodsMeasure", new Clazz("goodsQuantity", Double.class));					//ДТ.Товар.ТоварВКонтейнере
    mapGoodsGroupMeasure.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("MeasureUnitQualifierName.code"));	//ДТ.Товар.ТоварВКонтейнере :=mUQR
    mapGoodsGroupMeasure.put("casdo:MeasureUnitAbbreviationCode", new Clazz("MeasureUnitQualifierName.short"));	//ДТ.Товар.ТоварВКонтейнере :=mUQR

    mapDTAutomobile = new HashMap<>();
    mapDTAutomobile.put("csdo:VehicleId", new Clazz("vin"));													//ДТ.Товар.ТСЭлектротехническаяУСЗИНомер
    mapDTAutomobile.put("csdo:VehicleChassisId", new Clazz("chassisNumber"));									//ДТ.Товар.ТСЭлектротехническаяУСЗИНомер
    mapDTAutomobile.put("csdo:ManufactureDate", new Clazz("yearBuiltSTR1", Date.class, "yyyy-MM-dd"));						//ДТ.Товар.ТСЭлектротехническаяУСЗИНомер
    mapDTAutomobile.put("casdo:EngineVolumeMeasure", new Clazz("EngineVolumeQuanity", Integer.class));			//ДТ.Товар.ТСЭлектротехническаяУСЗИНомер

    mapVehicleModel = new HashMap<>();
    mapVehicleModel.put("csdo:VehicleMakeName", new Clazz("originalModel"));									//ДТ.Товар.AUTOPATRANSPORTTSMarkaModelNAMETS
    mapVehicleModel.put("casdo:VehicleModelName", new Clazz("model"));											//ДТ.Товар.AUTOPATRANSPORTTSMarkaModelNAMETS
    mapVehicleModel.put("csdo:VehicleMakeCode", new Clazz("MarkiTSCode.code"));									//ДТ.Товар.AUTOPATRANSPORTTSMarkaModelNAMETS

    mapIPObjectRegistryId = new HashMap<>();
    mapIPObjectRegistryId.put("casdo:RegistryOwnerCode", new Clazz("ipoRegistryType"));							//ДТ.Товар.ОбъектИнтеллектуальнойСобственностиРегистрационныйНомер
    mapIPObjectRegistryId.put("csdo:UnifiedCountryCode", new Clazz("ipoCountryCode.alpha2"));					//ДТ.Товар.ОбъектИнтеллектуальнойСобственностиРегистрационныйНомер
    mapIPObjectRegistryId.put("casdo:IPObjectId", new Clazz("ipoRegistrationNumber"));							//ДТ.Товар.ОбъектИнтеллектуальнойСобственностиРегистрационныйНомер

    mapCargoPackagePallet = new HashMap<>();
    mapCargoPackagePallet.put("casdo:CargoQuantity", new Clazz("pakageQuantity", Integer.class));				//ДТ.МестоАдрес.КоличествоПерсональных
    mapCargoPackagePallet.put("casdo:CargoKindName", new Clazz("rBCargoKind"));									//ДТ.МестоАдрес.КоличествоПерсональных

    mapContainerList = new HashMap<>();
    mapContainerList.put("casdo:ContainerId", new Clazz("containerIdentificaror"));								//ДТ.ПеречислениеКонтейнеров
    mapExciseStamp = new HashMap<>();
    mapExciseStamp.put("casdo:ExciseStampQuantity", new Clazz("exciseCount", Double.class));					//ДТ.МестаАкцизнаяМаркеровКоличество

    mapCIM = new HashMap<>();
    mapCIM.put("casdo:CIMMarkingCode", new Clazz("CIMMarkingFlag"));											//ДТ.ИдентификацияМеста КИЗ
    mapCIM.put("casdo:CIMQuantity", new Clazz("CIMQuantity", Integer.class));									//ДТ.ИдентификацияМеста КИЗ

    mapCIMList = new HashMap<>();
    mapCIMList.put("casdo:VisualIdentifierCIMId", new Clazz("CIMID"));											//ДТ.ИдентификацияМеста.ВизуальныйИдентификаторСредстваИдентификации КИЗ
    mapCIMRange = new HashMap<>();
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
    mapMarkingRangeFirst.put("casdo:IdentificationMeansKindCode", new Clazz("firstIdentificationKindCode"));			//ДТ.ИдентификацияМеста Нумерация До
    mapMarkingRangeLast = new HashMap<>();
    mapMarkingRangeLast.put("casdo:IdentificationMeansKindCode", new Clazz("lastIdentificationKindCode"));			//ДТ.ИдентификацияМеста Нумерация От
    mapMarkingIdDetails = new HashMap<>();
    // Shared by the marking list and both ends of a range. The child that is current decides where
    // the values land.
    mapMarkingIdDetails.put("casdo:AIId", new Clazz("digitalId"));												//ДТ.ИдентификацияМеста СведенияИКоды
    mapMarkingIdDetails.put("casdo:IdentifacationMeansUnitCharacterValueId", new Clazz("blockValue"));			//ДТ.ИдентификацияМеста СведенияИКоды
    mapCustomsAggregatedCode = new HashMap<>();
    mapCustomsAggregatedCode.put("casdo:IdentifacationMeansCustomsId", new Clazz("aggregatedCode"));				//ДТ.ИдентификацияМеста СведенияИКоды.УпаковочнаяЕдиница ТаможненныйАгрегированнВидидентификационных

    mapPeriodDate = new HashMap<>();
    mapPeriodDate.put("csdo:StartDate", new Clazz("DelivTimeDate", Date.class, "yyyy-MM-dd"));            //ДТ.СведенияПоставляемойПартии
    mapPeriodDate.put("csdo:EndDate", new Clazz("DelivTimeENDDate", Date.class, "yyyy-MM-dd"));            //ДТ.СведенияПоставляемойПартии

    mapPipelineGoods = new HashMap<>();
    mapPipelineGoods.put("casdo:PlaceName", new Clazz("OilField"));											//ДТ.СведенияПерекачкиГруза

    mapGoodsItemProcessing = new HashMap<>();
    // These texts are written into the children pushed when they started (DTRateOutputWare,
    // DTWareIdMethod, DTSubstitute), and the operation name and method go to the
    // DTProcessingOperations child.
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
    mapProcessingProduct1.put("csdo:CommodityCode", new Clazz("processingCode.code"));										//ДТ.СведенияПереработкиТовара.ПредварительныйПродуктПереработки
    mapProcessingProduct1.put("casdo:GoodsDescriptionText", new Clazz("description"));								//ДТ.СведенияПереработкиТовара.ПредварительныйПродуктПереработки
    mapProcessingProduct1.put("casdo:GoodsMeasure", new Clazz("processingWareQuantity", Double.class));				//ДТ.СведенияПереработкиТовара.ПредварительныйПродуктПереработки
    mapProcessingProduct1.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("MeasureUnitQualifierCode.code"));					//ДТ.СведенияПереработкиТовара.ПредварительныйПродуктПереработки
    mapProcessingProduct1.put("casdo:MeasureUnitAbbreviationCode", new Clazz("MeasureUnitQualifierCode.short"));					//ДТ.СведенияПереработкиТовара.ПредварительныйПродуктПереработки

    mapProcessingProduct2 = new HashMap<>();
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
    mapPreference.put("casdo:CustomsClearanceChargesPrefCode", new Clazz("privilege1.code"));						//ДТ.ВозможнаяПреференция
    mapPreference.put("casdo:CustomsDutyPrefCode", new Clazz("privilege2.code"));									//ДТ.ВозможнаяПреференция
    mapPreference.put("casdo:ExcisePrefCode", new Clazz("privilege3.code"));										//ДТ.ВозможнаяПреференция
    mapPreference.put("casdo:VATPrefCode", new Clazz("privilege4.code"));											//ДТ.ВозможнаяПреференция

    mapCustomsProcedure = new HashMap<>();
    mapCustomsProcedure.put("casdo:CustomsProcedureCode", new Clazz("MainCustomsModeCode.code"));					//ДТ.ТаможенныйРежим
    mapCustomsProcedure.put("casdo:PreviousCustomsProcedureModeCode", new Clazz("PrecedingCustomsModeCode.code"));	//ДТ.ТаможенныйРежим
    mapCustomsProcedure.put("casdo:GoodsMoveFeatureCode", new Clazz("WareTransferFeature.code"));					//ДТ.ТаможенныйРежим

    mapQuotaMeasureReminder1 = new HashMap<>();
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
    // Four tags share the dtmRegnumber target. Inside a DTM document they are joined by setAdd;
    // elsewhere each write replaces the value before it.
    mapPrecedingDoc.put("csdo:CustomsOfficeCode", new Clazz("dtmRegnumber"));										//ДТ.ПредыдущийДокумент СвТрМаркеров
    mapPrecedingDoc.put("csdo:DocCreationDate", new Clazz("dtmRegnumber"));											//ДТ.ПредыдущийДокумент СвТрМаркеров

    mapPrecedingDoc.put("casdo:CustomsDocumentId", new Clazz("dtmRegnumber"));										//ДТ.ПредыдущийДокумент
    mapPrecedingDoc.put("csdo:UnifiedTransportModeCode", new Clazz("dtmRegnumber"));									//ДТ.ПредыдущийДокумент

    mapPrecedingGoods = new HashMap<>();
    mapPrecedingGoods.put("csdo:UnifiedNetMassMeasure", new Clazz("netWeightQuantity", Double.class));			//ДТ.ПредыдущийДокумент.ПозицииПоУМ
    mapPrecedingGoods.put("casdo:GoodsMeasure", new Clazz("goodsQuantity", Double.class));						//ДТ.ПредыдущийДокумент.ПозицииПоУМ
    mapPrecedingGoods.put("casdo:GoodsMeasure@measurementUnitCode", new Clazz("SupplMeasureUnitQualifier.code"));					//ДТ.ПредыдущийДокумент.ПозицииПоУМ
    mapPrecedingGoods.put("casdo:MeasureUnitAbbreviationCode", new Clazz("SupplMeasureUnitQualifier.short"));						//ДТ.ПредыдущийДокумент.ПозицииПоУМ

    mapPresentedDoc = new HashMap<>();
    mapPresentedDoc.put("csdo:DocKindCode", new Clazz("PrDocumentModeCode.code"));									//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:DocName", new Clazz("prDocumentName"));										//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:DocId", new Clazz("prDocumentNumber"));										//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:DocCreationDate", new Clazz("prDocumentDate", Date.class, "yyyy-MM-dd"));									//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:DocStartDate", new Clazz("prDocumentDateOn", Date.class, "yyyy-MM-dd"));										//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:DocValidityDate", new Clazz("prDocumentDateOff", Date.class, "yyyy-MM-dd"));									//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("csdo:UnifiedCountryCode", new Clazz("countryCode.alpha2"));								//ДТ.ПредставленныеДокументы
    mapPresentedDoc.put("casdo:CustomsTaxModeCode", new Clazz("customsPaymentModeCodeType.code"));
    mapPresentedDoc.put("csdo:EventDate", new Clazz("temporaryImportDate", Date.class, "yyyy-MM-dd"));
    mapPresentedDoc.put("casdo:ConsignmentItemOrdinal", new Clazz("prGoodsItemOrdinal", Integer.class));
    mapPresentedDoc.put("casdo:TemporaryImportKindCode", new Clazz("temporaryImportCode", Integer.class));
    // While a presented document is open, the write stage splits prefDocId into three fields.
    mapPresentedDoc.put("casdo:DocAddInfoCode", new Clazz("prefDocId"));
    mapPresentedDoc.put("csdo:CustomsOfficeCode", new Clazz("customsOffice.code"));
    mapPresentedDoc.put("casdo:CAValueAmount", new Clazz("processingGoodsCost", Double.class));						//ДТ.ПредставленныеДокументы

    mapPresentedDoc.put("casdo:LicenseAnnexOrdinal", new Clazz("appNumber", Integer.class));						//ДТ.ПредставленныеДокументы ДоверенныеЛицаПредполагаемыеЛичности

    mapPresentedLicensedGoodsDetails = new HashMap<>();
    mapPresentedLicensedGoodsDetails.put("casdo:ConsignmentItemOrdinal", new Clazz("goodsNumericLic", Integer.class)); 		//ДТ.ПредставленныеДокументы СведенияЛицензируемыхТоваров

    mapDocumentPresenting = new HashMap<>();
    mapDocumentPresenting.put("casdo:DocPresentKindCode", new Clazz("providingIndicationMark", Integer.class)); 		//ДТ.ПредставленныеДокументы
    mapDocumentPresenting.put("casdo:DocPresentDate", new Clazz("presentingLackingDate", Date.class, "yyyy-MM-dd")); 				//ДТ.ПредставленныеДокументы
    mapDocumentPresenting.put("casdo:PrecedingDocId", new Clazz("custDocRegNumber")); 				//ДТ.ПредставленныеДокументы
    mapDocumentPresenting.put("csdo:DocCreationDate", new Clazz("custDocRegNumberDate", Date.class, "yyyy-MM-dd")); 				//ДТ.ПредставленныеДокументы

    mapGoodsItemPayment = new HashMap<>();
    mapGoodsItemPayment.put("casdo:CustomsTaxModeCode", new Clazz("mode.code"));									//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("casdo:TaxBaseMeasure", new Clazz("basis", Double.class));							//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("csdo:UnifiedCurrencyN3Code", new Clazz("TaxBaseCurrencyCode.code"));				//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("csdo:UnifiedMeasurementUnitCode", new Clazz("rateTNVEDQualifierCode.code"));		//ДТ.Товар.Платеж :=rTQC
    mapGoodsItemPayment.put("casdo:DutyTaxFeeRateDate", new Clazz("rateUseDate", Date.class, "yyyy-MM-dd"));								//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("casdo:CustomsTaxPaymentFeatureCode", new Clazz("featureCode.code"));								//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("casdo:CAPaymentNAmount", new Clazz("paymentSum", Double.class));										//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("casdo:CAPaymentNAmount@currencyCode", new Clazz("PaymentCurrencyCode.code"));
    // Both the reference item ordinal and the reference line id fill lineNumber, so whichever of
    // the two ends later is the one kept.
    mapGoodsItemPayment.put("casdo:ReferenceConsignmentItemOrdinal", new Clazz("lineNumber", Integer.class));							//ДТ.Товар.Платеж
    mapGoodsItemPayment.put("casdo:ReferenceLineId", new Clazz("lineNumber", Integer.class));							//ДТ.Товар.Платеж

    mapEffectiveCustomsRate = new HashMap<>();
    mapEffectiveCustomsRate.put("casdo:DutyTaxFeeRateKindCode", new Clazz("unit"));								//ДТ.Товар.ДействующаяСтавкаТаможенныхПлатежей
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
    // The declaration-level and item-level change tables map the same tags to the same ids. Which
    // one applies depends on whether the change block sits inside the goods shipment.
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
    // Fact payment amounts: sum, beforeSum and changedSum. The currency codes of the first two
    // come from their attributes in startElement, not through this table.
    mapGDCFactPayment.put("casdo:CustomsTaxModeCode", new Clazz("payment.code"));									//ДТ.ФактическиУплаченныеПлатежи
    mapGDCFactPayment.put("casdo:CAPaymentNAmount", new Clazz("sum", Double.class));												//ДТ.ФактическиУплаченныеПлатежи
    mapGDCFactPayment.put("casdo:PreviousCAPaymentNAmount", new Clazz("beforeSum", Double.class));									//ДТ.ФактическиУплаченныеПлатежи
    mapGDCFactPayment.put("casdo:DifferenceCAPaymentNAmount", new Clazz("changedSum", Double.class));								//ДТ.ФактическиУплаченныеПлатежи

    mapGDCPaymentDoc = new HashMap<>();
    mapGDCPaymentDoc.put("csdo:DocId", new Clazz("numberDoc"));												//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("csdo:DocCreationDate", new Clazz("docDate", Date.class, "yyyy-MM-dd"));											//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("csdo:TaxpayerId", new Clazz("unp.code"));											//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("casdo:PersonId", new Clazz("idNumberFL"));										//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("casdo:PaymentDate", new Clazz("paymentDate", Date.class, "yyyy-MM-dd"));											//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("casdo:CustomsTaxPaymentMethodCode", new Clazz("mode.code"));							//ДТ.СведенияПлатежногоДокумента
    mapGDCPaymentDoc.put("casdo:CAPaymentNAmount", new Clazz("sum", Double.class));											//ДТ.СведенияПлатежногоДокумента

    mapDefferedPayment = new HashMap<>();
    mapDefferedPayment.put("casdo:CustomsTaxModeCode", new Clazz("PaymentMode.code"));								//ДТ.ОтсроченныйОтрочка
    mapDefferedPayment.put("csdo:EndDate", new Clazz("DelayDate", Date.class, "yyyy-MM-dd"));												//ДТ.ОтсроченныйОтрочка

    mapPaymentScheduled = new HashMap<>();
    // stageNumber is only read inside a payment schedule.
    mapPaymentScheduled.put("csdo:ObjectOrdinal", new Clazz("stageNumber", Integer.class));
    mapPaymentScheduled.put("csdo:EndDate", new Clazz("DelayDocumentDate", Date.class, "yyyy-MM-dd"));										//ДТ.СведенияОПлатежах сведенияОсрочкеПлатежа

    mapPaymentGuarantee = new HashMap<>();
    mapPaymentGuarantee.put("casdo:PaymentGuaranteeMethodCode", new Clazz("PaymentWay.code"));						//ДТ.СпособОбеспеченияЗатрат
    mapPaymentGuarantee.put("casdo:GuaranteeAmount", new Clazz("guaranteeAmount", Double.class));			//ДТ.СпособОбеспеченияЗатрат
    mapPaymentGuarantee.put("csdo:DocId", new Clazz("guaranteeDocumentNumber"));								//ДТ.СпособОбеспеченияЗатрат
    mapPaymentGuarantee.put("csdo:DocCreationDate", new Clazz("guaranteeDocumentDate", Date.class, "yyyy-MM-dd"));					//ДТ.СпособОбеспеченияЗатрат
    mapPaymentGuarantee.put("csdo:TaxpayerId", new Clazz("guaranteeUNP"));				//ДТ.СпособОбеспеченияЗатрат
    mapPaymentGuarantee.put("csdo:BankId", new Clazz("bank.code"));						//ДТ.СпособОбеспеченияЗатрат

    mapSignatoryRepresentative = new HashMap<>();
    // The two signatory groups write DTfiller and filler fields respectively, with the same tag
    // set.
    mapSignatoryRepresentative.put("casdo:RegistrationNumberId", new Clazz("DTfillerDTCertificateNumber.licenseNumber"));					//ДТ.ЗаполнеДТЧерезПредставителя
    mapSignatoryRepresentative.put("csdo:DocId", new Clazz("DTfillerDTContractNumber"));						//ДТ.ЗаполнеДТЧерезПредставителя СведенияОДоговоре
    mapSignatoryRepresentative.put("csdo:DocCreationDate", new Clazz("DTfillerDTContractDate", Date.class, "yyyy-MM-dd"));					//ДТ.ЗаполнеДТЧерезПредставителя СведенияОДоговоре

    mapSignatoryPerson = new HashMap<>();
    mapSignatoryPerson.put("csdo:DocId", new Clazz("DTfiller.number"));											//ДТ.ЗаполнилФизЛицо
    mapSignatoryPerson.put("csdo:DocCreationDate", new Clazz("DTfiller.dateOfGrant", Date.class, "yyyy-MM-dd"));										//ДТ.ЗаполнилФизЛицо
    mapSignatoryPerson.put("casdo:QualificationCertificateId", new Clazz("DTfiller.certificateNumber"));		//ДТ.ЗаполнилФизЛицо
    mapSignatoryPerson.put("csdo:IdentityDocKindCode", new Clazz("DTfillerIdentityCard.code"));								//ДТ.ЗаполнилФизЛицо
    mapSignatoryPerson.put("csdo:UnifiedCountryCode", new Clazz("DTfillerIdentityCardCountry.alpha2"));								//ДТ.ЗаполнилФизЛицо
    mapSignatoryPerson.put("csdo:DocValidityDate", new Clazz("DTfiller.dateOfGrantOff", Date.class, "yyyy-MM-dd"));									//ДТ.ЗаполнилФизЛицо

    mapSigning = new HashMap<>();
    mapSigning.put("csdo:FirstName", new Clazz("DTfiller.name"));
    mapSigning.put("csdo:MiddleName", new Clazz("DTfiller.middleName"));
    mapSigning.put("csdo:LastName", new Clazz("DTfiller.surname"));
    mapSigning.put("csdo:PositionName", new Clazz("DTfiller.position"));

    mapSigningCommunication = new HashMap<>();
    mapSigningCommunication.put("csdo:CommunicationChannelCode", new Clazz("code"));                            // ДТ.ЗаполнилФизЛицо КодвидаКоммуникации
    mapSigningCommunication.put("csdo:CommunicationChannelName", new Clazz("name"));                            // ДТ.ЗаполнилФизЛицо КодвидаКоммуникациии НаимВида
    mapSigningCommunication.put("csdo:CommunicationChannelId", new Clazz("contact"));                           // ДТ.ЗаполнилФизЛицо КодвидаКоммуникации ИдКоммуникации

    mapPowerOfAttorney = new HashMap<>();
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
    // The event date writes dateC. The office code and the release id share regNumC, which the
    // write stage feeds from the growing goodsReleaseId buffer.
    mapGoodsReleaseId.put("csdo:EventDate", new Clazz("dateC", Date.class, "yyyy-MM-dd"));		//ДТ.ВыпускРегистрационныйНомер
    mapGoodsReleaseId.put("csdo:CustomsOfficeCode", new Clazz("regNumC"));                      //ДТ.ВыпускРегистрационныйНомер
    mapGoodsReleaseId.put("casdo:ReleaseId", new Clazz("regNumC"));                          //ДТ.ВыпускРегистрационныйНомер

    }

	/**
	 * Stores the text without conversion. It is used only for String fields with no pending
	 * attributes.
	 */
	private void set(String obj, String id) {
		Util.set(currentInstance, obj, id);
	}
	
	/**
	 * Passes clazz and the text to Format.b and stores the result. It is used for typed fields and
	 * for sortIndex and wareIndex as Short.
	 */
	private void set(Class clazz, String obj, String id) {
		Util.set(currentInstance, Format.b(clazz, obj), id);
	}
	
	/**
	 * Reads the value at path p of instance i as a collection. Callers add children to it
	 * directly, so p must name a collection-valued attribute.
	 */
	public Collection<Instance> getCollection(Instance i, String p){
		return (Collection<Instance>) Util.get(i, p);
	}
	
	/**
	 * Returns the instance that is current right now, which changes as children are pushed and
	 * matched by removeLast.
	 */
	public Instance getInstance(){
		return currentInstance;
	}
	
	/**
	 * Builds a map from each matching "elementName@attribute" Clazz to the attribute's value,
	 * skipping attributes that have no entry, and sets haveAttribute to whether anything matched.
	 * A scaleNumber value is turned into a power of ten first.
	 */
	private Map<Clazz, StringBuffer> getAttribute(Attributes atts,
			Map<String, Clazz> map, String elementName) {
		Map<Clazz, StringBuffer> result = null;
		Clazz clazzAttribute = null;
		StringBuffer curBufAttr = null;
		// With null atts the method returns null without touching haveAttribute, so the flag keeps
		// its earlier value.
		if (atts != null) {
			result = new HashMap<Clazz, StringBuffer>();
			for (int i = 0; i < atts.getLength(); i++) {
				String qualifiedName = atts.getQName(i);
				// Attribute keys are built as "tagName@attributeQName", for example
				// "casdo:CAValueAmount@currencyCode".
				clazzAttribute = map.get(elementName + "@" + qualifiedName);
				if ("scaleNumber".equals(qualifiedName) && clazzAttribute != null) {
					curBufAttr = getGradeAttribute(clazzAttribute, atts,
							qualifiedName);
				} else {
					curBufAttr = clazzAttribute != null ? new StringBuffer("")
							.append(atts.getValue(qualifiedName)) : null;
				}
				if (clazzAttribute != null) {
					result.put(clazzAttribute, curBufAttr);
				}
			}
			haveAttribute = result.size() > 0;
			return result;
		}
		return result;

	}
	
	/**
	 * Adds a new child of the attribute's declared type to the current instance's setName
	 * collection and makes it current. It adds the child to nodes, numbers it with sortIndex equal
	 * to the collection size after adding, and stores it. A collection already holding two entries
	 * gives the new child sortIndex 3.
	 */
	private void getMappingSet(String setName){
		// The collection has to be read before currentInstance is replaced. After that the child
		// is current, and sortIndex is written on the child.
		Collection<Instance> col = getCollection(currentInstance, setName);
		currentInstance = Util.getAttributeType(currentInstance.getType(), setName).newInstance();
		nodes.add(currentInstance);
		col.add(currentInstance);
		set (Short.class, new StringBuilder().append(col.size()).toString(),"sortIndex" );
		currentInstance.store();
	}
	
	/**
	 * Returns 10 to the power of the attribute's integer value, rounded, as text: "0" gives "1"
	 * and "2" gives "100". A non-numeric value makes parseInt throw.
	 */
	private StringBuffer getGradeAttribute(Clazz clazzAttribute,
			Attributes atts, String qualifiedName) {
		StringBuffer sb = new StringBuffer("")
				.append((int) Math.round(Math.pow(10, Integer.parseInt(atts
						.getValue(qualifiedName)))));
		return sb;
	}
	
	/**
	 * Looks up the CountryTSClassifier entry whose alpha2 equals prop.alpha2, with onDate and
	 * offDate both set to now, through the OnOff example filter. Only when exactly one entry comes
	 * back are its code and short written to prop.code and prop.short. No match or several matches
	 * leave both as they were.
	 */
	private void setCountryDigitCodeShortName(String prop){
		Type type = ctx.getTypeFactory().getType("CountryTSClassifier");
		Instance ex = type.newInstance();
		String alpha2 = (String) Util.get(currentInstance,prop + ".alpha2");
		Util.set(ex, alpha2, "alpha2");
		Util.set(ex, Util.getCurrentDate(), "onDate");
		Util.set(ex, Util.getCurrentDate(), "offDate");
		PredictableType oracleType = (PredictableType) type;
		Collection<Instance> col = oracleType.filterByExample("OnOff", ex).getInstances();
		if(col.size() == 1){
			String code = (String) Util.get(col.iterator().next(), "code");
			String shortName =  (String) Util.get(col.iterator().next(), "short");
			Util.set(currentInstance, code, prop + ".code");
			Util.set(currentInstance, shortName, prop + ".short");
		}
	}
	
	/**
	 * Maps countAddGoodsMeasure to a table. A count of 0 or above 3 falls back to the first table,
	 * so a fourth block writes the same quantity fields as the first.
	 */
	private Map<String, Clazz> getMapByNumber(){
		switch(countAddGoodsMeasure){
		case 1:
			return mapAddGoodsMeasure1;
		case 2:
			return mapAddGoodsMeasure2;
		case 3:
			return mapAddGoodsMeasure3;
		default:
			return mapAddGoodsMeasure1;
		}
	}
	
	/**
	 * Kind codes other than 2 and 3 use the first product table.
	 */
	private Map<String, Clazz> getProcessingMapByNumber(int count){
		switch(count){
		case 1:
			return mapProcessingProduct1;
		case 2:
			return mapProcessingProduct2;
		case 3:
			return mapProcessingProduct3;
		default:
			return mapProcessingProduct1;
		}
	}
	
	/**
	 * Any count other than 2 uses the first quota table.
	 */
	private Map<String, Clazz> getQuotaMapByNumber(int count){
		switch(count){
		case 1:
			return mapQuotaMeasureReminder1;
		case 2:
			return mapQuotaMeasureReminder2;
		default:
			return mapQuotaMeasureReminder1;
		}
	}
	
	private void setGoodsDescription(String setMappingName){
		String s = (String) Util.get(currentInstance, "description");
		if(null != s){
			while (s.contains("  ")) s = s.replaceAll("  ", " ");
			if(s.length() > 233){
				Util.set(currentInstance, s.substring(0,233), "description");
				s = s.substring(233);
				while (s.length() > 0) {
					Collection<Instance> col = getCollection(currentInstance, setMappingName);
					Instance in = Util.getAttributeType(currentInstance.getType(), setMappingName).newInstance();
					col.add(in);
					if (s.length() > 250) {
						Util.set(in, s.substring(0, 250), "description");
						s = s.substring(250);
					} else {
						Util.set(in, s, "description");
						s = "";
					}
					Util.set(in, (short) col.size(), "sortIndex");
					in.store();
				}		
				return;
			}
			Util.set(currentInstance, s, "description");
		}
	}
}
