/*
 * Turns one configurator Instance into the XML text of a Conformited goods declaration, built with
 * a shared JAXB ObjectFactory. getXml stores a Properties set and wraps the Instance in an
 * XMLContext. buildXML then runs initDT, which copies header, party, country, currency and
 * transport values into dt, attaches lists made by the create methods, and serialises dt through
 * the inherited toXmlString. Every value passes through a getter helper that returns null unless
 * the Properties contain its gating key and the context holds a value, so the Properties work as a
 * list of fields to emit. Collection builders return null for a null or empty collection, and also
 * as soon as one entry fails every checkOneNotNull test.
 */
package com.torvaren.customs.converter.xml.dt;

import com.torvaren.customs.converter.xml.electron.AbstractBuilder;
import com.torvaren.customs.utils.xml.XMLContext;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.bind.JAXBException;
import javax.xml.datatype.XMLGregorianCalendar;

import org.configurator.Instance;

import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.CalculationDetails;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.Conformited;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.Contacts;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTAutoInfo;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTBorderCustomsOffice;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTBorderTransportMeans;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTCimList;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTCimRange;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTContainerNumber;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTCustomPaymentsCalculation;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTDelayPayments;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTGuarantee;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTPrecedingDocument;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTPresentedDocument;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTProcessingHeels;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTProcessingWareDescription;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTProcessingWaste;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTRateOutputWare;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTSubstitute;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTWare;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTWareDescriptionTable;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTWareGoupInformation;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTWareIdMethod;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTWareIpo;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTWareLocation;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.ObjectFactory;
import ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.TDDATransportMeans;

	/**
	 * The builder's state is the result text, the dt being filled, and the prop and context fields
	 * that getXml assigns. initDT dereferences prop for every gate, so prop and context must be
	 * set before buildXML is called, as getXml does; otherwise the first prop.containsKey call
	 * throws NullPointerException. One builder owns one dt, so reusing it for a second Instance
	 * calls the same setters again on that same object.
	 */
	public class DTAllXMLBuilder extends AbstractBuilder {

    /**
     * Passes the Instance to AbstractBuilder only; prop and context stay null until getXml assigns
     * them.
     */
    public DTAllXMLBuilder (Instance in){
    	super(in);
    }
    
    /**
     * Also forwards only the Instance to the superclass. The Properties argument is not stored, so
     * gating uses whatever Properties getXml receives later.
     */
    public DTAllXMLBuilder (Instance in, Properties prop){
    	super(in);
    }
    
    /**
     * Holds the text from the last getXml call. It starts as the literal "nuller", which getXml
     * returns unchanged if buildXML throws on the first call; a later failing call on the same
     * builder returns the earlier text instead.
     */
    public String result = "nuller";
    
    /**
     * One ObjectFactory shared by every builder instance; it creates the root, each nested row
     * object and the element wrapper passed to toXmlString.
     */
    private static final ObjectFactory factory = new ObjectFactory();
    /**
     * Root declaration object, created with the builder and filled in place by initDT. buildXML
     * wraps this same instance, so a value stays set until a later run calls its setter again.
     */
    private Conformited dt = factory.createConformitedType();
    /**
     * Keys that enable output. Each helper checks prop.containsKey before it reads, and each
     * create call in initDT and createDTWare runs only under its group key. Only the presence of a
     * key is tested here; the values stored under the keys are never read.
     */
    private Properties prop;
    /**
     * Context over the whole Instance. initDT and the create methods that take no context
     * parameter read from it; the methods that take one read from the ware entry they are given.
     */
    private XMLContext context;
    
       
	/**
	 * Static entry point: it creates a fresh builder, runs getXml with the given Properties and
	 * encodes the text as UTF-8 bytes. getXml catches build failures, so a failed build still
	 * returns bytes, those of "nuller", and does not throw at this step.
	 */
	public static byte[] build(Instance ins, Properties prop) throws UnsupportedEncodingException, JAXBException {
		DTAllXMLBuilder builder = new DTAllXMLBuilder(ins);
    	return builder.getXml(ins, prop).getBytes("UTF-8");
    }

    /**
     * Fills dt through initDT and only then creates the conformity element around it and
     * serialises it with the inherited toXmlString. The order matters because the wrapper is made
     * from the dt as it stands at that moment. This method relies on prop and context having been
     * set by getXml.
     */
    @Override
    public String buildXML() throws UnsupportedEncodingException, JAXBException {
        initDT();
    	return toXmlString(factory.createСonformity(dt));
    }
    
    /**
     * Stores prop and a new XMLContext for the given Instance in the fields, then builds.
     * JAXBException and UnsupportedEncodingException are caught and their stack traces printed to
     * standard error, so callers get the previous result text, not an exception. The Instance read
     * here is the one passed to this method; the one given to the constructor only reaches the
     * superclass.
     */
    public String getXml(Instance in, Properties prop) {
    	this.prop = prop;
    	this.context = new XMLContext(in);
    	try {
        	result = buildXML();		
    	} catch (JAXBException e2) {
    		e2.printStackTrace();
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    	return result;
    }
    
    /**
     * Copies the declaration-level values from context into dt, section by section, then attaches
     * lists from the create methods. Each scalar setter is called on every run and receives null
     * when its key is missing from prop or the value is missing from the context. A list is
     * attached only when its group key is in prop; even then the create method may return null,
     * and that null is what gets set.
     */
    private void initDT() {
    	//Данные из шапки  
    	dt.setUniqueKey(getStringField("uniqueKey"));
    	// Most scalars use the one-argument getStringField, where one string serves as both the
    	// prop gate and the context path. For example, CorrectionKind is copied only when prop
    	// contains "CorrectionKind" and the context's string for that path is non-null.
    	dt.setCorrectionRegNum(getStringField("CorrectionRegNum"));
    	dt.setCorrectionKind(getStringField("CorrectionKind"));
    	// Setter names follow dt, not the source paths: the path outNumber feeds
    	// FillerDTRegNumDoc. When tracing where an output field comes from, search by the string
    	// argument rather than by the setter name.
    	dt.setFillerDTRegNumDoc(getStringField("outNumber"));
    	// getDateField returns the context's XMLGregorianCalendar for the path and uses the same
    	// gate rule as the string fields. A date missing in the Instance becomes null, not a
    	// default date.
    	dt.setFillerDTExecutionDate(getDateField("declarationDate"));
    	dt.setRegNumberA(getStringField("regNumA"));
    	dt.setRegNumberC(getStringField("regNumC"));
    	dt.setInspLNP(getStringField("inspLNP"));
    	dt.setDateC(getDateField("dateC"));
    	dt.setCustomsProcedure(getStringField("customsProcedure"));						     	
    	// Dotted strings are passed whole, both as the prop key and as the path given to the
    	// context, so the prop entry must match "CustomsMode.code" exactly, dot included.
    	dt.setCustomsModeCode(getStringField("CustomsMode.code"));
    	dt.setElectronicDocumentSign(getStringField("ElectronicDocumentSign"));
    	dt.setDeclarationKindCode(getStringField("DeclarationKind.code"));
    	dt.setDocUsageCode(getStringField("docUsageCode"));    	    	    	
    	dt.setDealNatureCode(getStringField("dealOperation.code"));
    	dt.setDealFeatureCode(getStringField("DealFeature.code"));
    	// Two-argument form: prop must contain "ware.deliveryTerms.code", but the value is read
    	// from "deliveryTerms.code". Enabling this field therefore means adding the first string
    	// to prop; adding the path alone does nothing.
    	dt.setDeliveryTermsCode(getStringField("ware.deliveryTerms.code", "deliveryTerms.code"));    	
    	// Same split for the RB delivery terms: the gate is ware.deliveryTermsRB.code and the path
    	// read is deliveryTermsRB.code.
    	dt.setDeliveryTermsRBCode(getStringField("ware.deliveryTermsRB.code", "deliveryTermsRB.code"));
    	dt.setDeliveryPlace(getStringField("deliveryPlace"));      	
    	
    	//Лицо, перемещающее товары
    	dt.setIsG2EqualsG14(getStringField("senderDeclarantEqualFlag"));    	
    	// Each country reference yields three outputs, alpha2, short and code. Each has its own
    	// gate, so any subset of the three can be emitted.
    	dt.setSenderOrgRegCountryCode(getStringField("senderOrgRegCountryCode.alpha2"));
    	dt.setSenderOrgRegCountryShort(getStringField("senderOrgRegCountryCode.short"));
    	dt.setSenderOrgRegCountryDigit(getStringField("senderOrgRegCountryCode.code"));   
    	// The sender's code path fills the UNP setter; the name and address parts that follow are
    	// separate paths under sender.
    	dt.setSenderOrgUNP(getStringField("sender.code"));  	
    	dt.setSenderOrgName(getStringField("sender.name"));
    	dt.setSenderOrgPostalCode(getStringField("sender.postalCode"));
    	dt.setSenderOrgRegion(getStringField("sender.region"));
    	dt.setSenderOrgCity(getStringField("sender.city"));
    	dt.setSenderOrgStreetHouse(getStringField("sender.streetHouse"));
    	dt.setSenderOrgHouse(getStringField("sender.house"));
    	dt.setSenderOrgRoomNumber(getStringField("sender.room"));
    	// Sender contacts are attached only when prop contains the key spelled "contancts".
    	// createContacts checks that key again and reads the DTContactListSender collection from
    	// the top-level context.
    	if (prop.containsKey("contancts")) dt.setSenderContacts(createContacts("DTContactListSender"));    	

    	//Лицо, которому перемещаются товары
    	dt.setIsG8EqualsG14(getStringField("recipientDeclarantEqualFlag"));  
    	dt.setRcvrOrgRegCountryCode(getStringField("recipientOrgRegCountryCode.alpha2"));
    	dt.setRcvrOrgRegCountryShort(getStringField("recipientOrgRegCountryCode.short"));
    	dt.setRcvrOrgRegCountryDigit(getStringField("recipientOrgRegCountryCode.code"));   
    	dt.setRcvrOrgUNP(getStringField("recipient.code"));
    	// RcvrOrgUNP is first set from recipient.code and then overwritten when getStringField for
    	// recipient.uniqueNumber is non-null. If both are gated and present, the uniqueNumber
    	// value wins. If the uniqueNumber key is not in prop, the recipient.code value stays. The
    	// overriding value is looked up a second time for the setter.
    	if (getStringField("recipient.uniqueNumber") != null) dt.setRcvrOrgUNP(getStringField("recipient.uniqueNumber"));
    	dt.setRcvrOrgName(getStringField("recipient.name"));
    	dt.setRcvrOrgPostalCode(getStringField("recipient.postalCode"));
    	dt.setRcvrOrgRegion(getStringField("recipient.region"));
    	dt.setRcvrOrgCity(getStringField("recipient.city"));
    	dt.setRcvrOrgStreetHouse(getStringField("recipient.streetHouse"));
    	dt.setRcvrOrgHouse(getStringField("recipient.house"));
    	dt.setRcvrOrgRoomNumber(getStringField("recipient.room"));
    	// Recipient contacts use the same "contancts" gate with the DTContactListRecipient
    	// collection.
    	if (prop.containsKey("contancts")) dt.setRcvrContacts(createContacts("DTContactListRecipient"));
    	
    	//Декларант
    	dt.setDeclarantOrgRegCountryCode(getStringField("declarantOrgRegCountryCode.alpha2"));
    	dt.setDeclarantOrgRegCountryShort(getStringField("declarantOrgRegCountryCode.short"));
    	dt.setDeclarantOrgRegCountryDigit(getStringField("declarantOrgRegCountryCode.code"));  
    	// The declarant's code path fills DeclarantOrgUNP, as the code paths do for the sender and
    	// recipient above.
    	dt.setDeclarantOrgUNP(getStringField("declarant.code")); 
    	dt.setDeclarantOrgName(getStringField("declarant.name"));
    	// Only the licenseNumber of declarantRegistrationNumber is copied.
    	dt.setDeclarantRegistrationNumber(getStringField("declarantRegistrationNumber.licenseNumber"));
    	// The Ueo country comes from its own reference, declarantUeoCountry, separate from the
    	// declarant's registration country set just above.
    	dt.setDeclarantUeoCountryDigit(getStringField("declarantUeoCountry.code"));
    	dt.setDeclarantUeoCountryShort(getStringField("declarantUeoCountry.short"));
    	dt.setDeclarantUeoCountryCode(getStringField("declarantUeoCountry.alpha2"));
    	dt.setDeclarantOrgPostalCode(getStringField("declarant.postalCode"));
    	dt.setDeclarantOrgRegion(getStringField("declarant.region"));
    	dt.setDeclarantOrgCity(getStringField("declarant.city"));
    	dt.setDeclarantOrgStreetHouse(getStringField("declarant.streetHouse"));
    	dt.setDeclarantOrgHouse(getStringField("declarant.house"));    	
    	dt.setDeclarantOrgRoomNumber(getStringField("declarant.room"));
    	// Declarant contacts come from DTContactListDeclarant under the same contacts gate.
    	if (prop.containsKey("contancts")) dt.setDeclarantContacts(createContacts("DTContactListDeclarant"));
    	
    	//Плательщик
    	dt.setIsG9EqualsG14(getBool("payerDeclarantEqualFlag"));    	
    	// The payer flag set just above comes from getBool, whereas the G2 and G8 flags earlier
    	// come from getStringField. It is passed on as the String.valueOf text of the context's
    	// boolean value, or null.
    	dt.setPayerOrgRegCountryCode(getStringField("payerOrgRegCountryCode.alpha2"));
    	dt.setPayerOrgRegCountryShort(getStringField("payerOrgRegCountryCode.short"));
    	dt.setPayerOrgRegCountryDigit(getStringField("payerOrgRegCountryCode.code"));
    	dt.setPayerOrgUNP(getStringField("payer.code"));   
    	dt.setPayerOrgName(getStringField("payer.name"));
    	dt.setPayerOrgPostalCode(getStringField("payer.postalCode"));
    	dt.setPayerOrgRegion(getStringField("payer.region"));
    	dt.setPayerOrgCity(getStringField("payer.city"));
    	dt.setPayerOrgStreetHouse(getStringField("payer.streetHouse"));
    	dt.setPayerOrgHouse(getStringField("payer.house"));
    	dt.setPayerOrgRoomNumber(getStringField("payer.room"));   
    	// Payer contacts come from DTContactListPayer under the same contacts gate.
    	if (prop.containsKey("contancts")) dt.setPayerContacts(createContacts("DTContactListPayer"));
    	
    	//Заполняющий декларацию
    	dt.setFillerIdentityCardCountryCode(getStringField("fillerIdentityCardCountry.alpha2"));    	
    	dt.setFillerIdentityCardCountryShort(getStringField("fillerIdentityCardCountry.short"));
    	dt.setFillerIdentityCardCountryDigit(getStringField("fillerIdentityCardCountry.code"));
    	dt.setFillerDTIdCardCode(getStringField("fillerIdentityCard.code"));
    	dt.setFillerDTIdCardNumber(getStringField("filler.number"));
    	// Issue and expiry dates of the filler's identity card come from filler.dateOfGrant and
    	// filler.dateOfGrantOff. Each has its own gate, so one can be emitted without the other.
    	dt.setFillerDTIdCardDate(getDateField("filler.dateOfGrant"));
    	dt.setFillerDTIdCardDateOff(getDateField("filler.dateOfGrantOff"));
    	dt.setFillerDTSurname(getStringField("filler.surname"));
    	dt.setFillerDTName(getStringField("filler.name"));
    	dt.setFillerDTMiddleName(getStringField("filler.middleName"));
    	dt.setFillerDTPost(getStringField("filler.position"));
    	// attorney is a top-level path, not one under filler, although it is set inside the filler
    	// section.
    	dt.setAttorney(getStringField("attorney"));
    	dt.setFillerDTPrDocNumber(getStringField("filler.prDocNumber"));
    	dt.setFillerDTPrDocDate(getDateField("filler.prDocDate"));    	
    	dt.setFillerDTPrDocDateOff(getDateField("filler.prDocDateOff"));
    	dt.setFillerCertNumber(getStringField("filler.certificateNumber"));
    	// Filler contacts come from DTContactListFiller; this is the last of the five party
    	// contact lists.
    	if (prop.containsKey("contancts")) dt.setFillerContacts(createContacts("DTContactListFiller"));
    	
    	//Данные из контракта
    	dt.setFillerDTContractNumber(getStringField("fillerDTContractNumber"));
    	// The contract number and date are top-level paths. The certificate number takes only the
    	// licenseNumber of fillerDTCertificateNumber.
    	dt.setFillerDTContractDate(getDateField("fillerDTContractDate"));    	
    	dt.setFillerDTCertificateNumber(getStringField("fillerDTCertificateNumber.licenseNumber"));
    	    	
    	// Trade country gets alpha2 and code from TradeCountry, while TradeCountryCode3 takes the
    	// code of a different reference, TradeCountryRegion.
    	dt.setTradeCountryCode(getStringField("TradeCountry.alpha2"));
    	dt.setTradeCountryDigit(getStringField("TradeCountry.code"));
    	dt.setTradeCountryCode3(getStringField("TradeCountryRegion.code"));
    	dt.setDispatchCountryShort(getStringField("DispatchCountry.short"));
    	dt.setDispatchCountryCode(getStringField("DispatchCountry.alpha2"));
    	dt.setDispatchCountryDigit(getStringField("DispatchCountry.code"));
    	dt.setDestinationCountryCode(getStringField("DestinationCountry.alpha2"));
    	dt.setDestinationCountryShort(getStringField("DestinationCountry.short"));
    	dt.setDestinationCountryDigit(getStringField("DestinationCountry.code"));
    	dt.setOriginCountryShort(getStringField("originCountry.short"));
    	dt.setOriginCountryCode(getStringField("originCountry.alpha2"));
    	dt.setOriginCountryDigit(getStringField("originCountry.code"));     	
    	
    	//Валюта контракта
    	dt.setContractCurrencyCodeDigit(getStringField("currency.code"));
    	dt.setContractCurrencyCode(getStringField("currency.alpha3"));
    	// getBigDecimal returns String.valueOf of the BigDecimal, so scale and notation are kept.
    	// 1500.00 is written as "1500.00", and a value with negative scale, such as 1.5E3, is
    	// written as "1.5E+3".
    	dt.setTotalInvoiceAmount(getBigDecimal("totalCost"));
    	
    	// The total amount and its currency come from the currencyTotalAmount reference, separate
    	// from the contract currency above.
    	dt.setCurrencyTotalAmount(getBigDecimal("totalAmount"));
    	dt.setTotalAmountCodeDigit(getStringField("currencyTotalAmount.code"));
    	dt.setTotalAmountCode(getStringField("currencyTotalAmount.alpha3"));    	
    	// currencyRatio is written as plain integer text from a BigInteger; a ratio of 100 becomes
    	// "100".
    	dt.setCurrencyQuantity(getIntegerField("currencyRatio")); 
    	
    	dt.setContractCurrencyRate(getIntegerField("currencyExchange.currency"));    	
    	
    	//Валюта ТС
    	dt.setCurrencyCode(getBigDecimal("customCost"));    	
    	// Alpha code of the customs-value currency: the gate is currencyTotalCustomCost.alpha3 and
    	// the path read is CustCostCurrencyCode.alpha3. The same gate key also controls
    	// TotalCustomCostCode a few lines below, which reads the currencyTotalCustomCost.alpha3
    	// path itself, so one prop entry enables both.
    	dt.setCurrencyCodeAlpha(getStringField("currencyTotalCustomCost.alpha3","CustCostCurrencyCode.alpha3"));

    	
    	// The declaration-level anotherCorrections is gated on its own path. createDTWare reads
    	// the same path for each ware, but under the separate gate ware.anotherCorrections.
    	dt.setAnotherCorrections(getBigDecimal("anotherCorrections"));
    	dt.setTotalCustomCostCodeDigit(getStringField("currencyTotalCustomCost.code"));
    	dt.setTotalCustomCostCode(getStringField("currencyTotalCustomCost.alpha3"));
    	
    	// The rate date, plus three rates taken from the currency field of separate exchange
    	// references for USD, EUR, and EUR on the declaration date, each as decimal text.
    	dt.setApplyRateDate(getDateField("applyRateDate"));
    	dt.setCurrencyUSD2(getBigDecimal("currencyExchangeUSD.currency"));
    	dt.setCurrencyEUR2(getBigDecimal("currencyExchangeEUR.currency"));
    	dt.setCurrencyEUROnDeclDate2(getBigDecimal("currencyExchangeEUROnDeclDate.currency"));
    	
    	//Сведения о таможне передачи товаров от таможни отправления к таможне назначения
    	if (prop.containsKey("borderCustoms")) dt.setDtBorderCustomsOffice(createDTBorderCustomsOffice());
    	    	    	
    	//Местонахождение товара
    	if (prop.containsKey("wareLocation")) dt.setDtWareLocation(createDTWareLocation());    	    	    	
    	
    	//Сведения о транспортном средстве при убытии с таможенной территории ЕАЭС
    	//Транспортное средство при убытии с таможенной территории ЕАЭС
    	dt.setDATransportNationalityCode(getStringField("DATransportNationality.alpha2"));
    	// Departure transport nationality gets alpha2 and code from DATransportNationality. The
    	// vehicle count and the vehicle list follow.
    	dt.setDATransportNationalityDigit(getStringField("DATransportNationality.code"));
    	
    	//Количество транспортных средств при убытии с таможенной территории ЕАЭС товара
    	dt.setTransportMeansQuantity(getIntegerField("transportMeansQuantity"));
    	
    	//Транспортные средства при убытии с таможенной территории ЕАЭС товара
    	if (prop.containsKey("transportMeansNatilonality")) dt.setTdDATransportMeans(createTDDATransportMeans());
    	
    	//Сведения о транспортном средстве в момент увоза товара на таможенную территорию ЕАЭС
    	//Вид транспортного средства, в котором ввозится товар на таможенную территорию ЕАЭС
    	dt.setBorderTransportCode(getStringField("BorderTransport.code"));    	
    	// Border transport: the kind code comes from BorderTransport and the nationality codes
    	// from BorderTransportNationality. The per-vehicle list comes later from
    	// createDTBorderTransportMeans.
    	dt.setBorderTransportNationalityCode(getStringField("BorderTransportNationality.alpha2"));    	
    	dt.setBorderTransportNationalityDigit(getStringField("BorderTransportNationality.code"));
    	
    	//Количество транспортных средств на границе
    	dt.setBorderTransportMeansQuantity(getIntegerField("borderTransportMeansQuantity"));
    	
    	//Принадлежность транспортных средств на границе
    	if (prop.containsKey("borderTransportMeans")) dt.setDtBorderTransportMeans(createDTBorderTransportMeans());
    	    	
    	// The specification counts use the one-key getShortField, which writes the full
    	// BigInteger; only the two-argument overload on the top-level context narrows to short.
    	dt.setSpecificationCount(getShortField("specificationCount"));
    	dt.setSpecListCount(getShortField("specListCount"));
    	
    	//Сведения о товарах
    	//Общие данные
    	dt.setPlaceCount(getIntegerField("placeCount"));
    	
    	// The container indicator is gated on "ContainerIndicator" but read from
    	// "containerIndicator". The two differ only in the case of the first letter, and
    	// Properties keys are case-sensitive. After this come the ware, delay, guarantee and
    	// calculation lists, each attached only under its own group key.
    	dt.setContainerIndicator(getBool("ContainerIndicator","containerIndicator"));
    	
    	//Информация по товарам
    	if (prop.containsKey("ware")) dt.setDtWare(createDTWare());
    	
    	//Сведения об отсрочках и рассрочках платежей
    	if (prop.containsKey("delayPayments")) dt.setDtDelayPayments(createDTDelayPayments());
    	
    	//Сведения о документах, подтверждающих уплату таможенных платежей
    	if (prop.containsKey("guarantee")) dt.setDtGuarantee(createDTGuarantee());

    	//Детальная информация о расчетах сумм таможенных пошлин, налогов
    	if (prop.containsKey("calculationDetails")) dt.setCalculationDetails(createCalculationDetails());
    }
    
    /**
     * Integer helper on the top-level context. It asks for the BigInteger twice, once for the null
     * test and once for the value, and returns its decimal text. It returns null when the key is
     * not in prop or the value is null; a value of 7 gives "7".
     */
    private String getIntegerField(String key) {
        if (prop.containsKey(key) && context.getBigInteger(key) != null) {
        	BigInteger g = context.getBigInteger(key);	        	
        	return String.valueOf(g);
        }
        return null;
    }
    
    /**
     * Same rule against a given context. The parameter hides the field, so the value is read from
     * that entry, while prop is still the builder's. Row builders use it for counts such as
     * numberDays.
     */
    private String getIntegerField(String key, XMLContext context) {
        if (prop.containsKey(key) && context.getBigInteger(key) != null) {
        	BigInteger g = context.getBigInteger(key);	        	
        	return String.valueOf(g);
        }
        return null;
    }
    
    /**
     * Split form on the top-level context: key only gates, and value is the path whose BigInteger
     * is formatted.
     */
    private String getIntegerField( String key,String value ){
        if ( prop.containsKey( key ) && context.getBigInteger( value) != null) {
        	BigInteger g = context.getBigInteger( value );
        	return String.valueOf(g);
        }
        return null;
    }
    
    /**
     * Split form on a given context. createDTPrecedingDocument uses it to gate on
     * precedingDocumentID while reading sortIndex.
     */
    private String getIntegerField( String key,String value, XMLContext context){
        if ( prop.containsKey( key ) && context.getBigInteger( value) != null) {
        	BigInteger g = context.getBigInteger( value );
        	return String.valueOf(g);
        }
        return null;
    }
    
    /**
     * Date helper on the top-level context: it returns the context's XMLGregorianCalendar for key
     * when key is in prop and the date is non-null, and null otherwise.
     */
    private XMLGregorianCalendar getDateField( String key ){
        if ( prop.containsKey( key ) && context.getXMLDate( key) != null ) {
        	return context.getXMLDate( key );	
        }
        return null;
    }
    
    /**
     * Date helper on a given context, with one string as both gate and path; the row builders use
     * it for document and payment dates.
     */
    private XMLGregorianCalendar getDateField( String key, XMLContext context ){
        if ( prop.containsKey( key ) && context.getXMLDate( key) != null ) {
        	return context.getXMLDate( key );	
        }
        return null;
    }
    
    /**
     * Split date form on the top-level context: key gates and value is the date path.
     */
    private XMLGregorianCalendar getDateField( String key, String value){
        if ( prop.containsKey( key ) && context.getXMLDate( value) != null ) {
        	return context.getXMLDate( value );	
        }
        return null;
    }
    
    /**
     * Split date form on a given context.
     */
    private XMLGregorianCalendar getDateField( String key, String value, XMLContext context){
        if ( prop.containsKey( key ) && context.getXMLDate( value) != null ) {
        	return context.getXMLDate( value );	
        }
        return null;
    }
    
    /**
     * Boolean helper: it returns null unless key is in prop and the context's boolean for it is
     * non-null, and otherwise the String.valueOf text of that value.
     */
    private String getBool(String key){
        return prop.containsKey(key) && context.getBoolean(key) != null ? String.valueOf(context.getBoolean(key)) : null;
    }
    
    /**
     * Split boolean form: key gates and value is the path read, as used for the container
     * indicator.
     */
    private String getBool(String key,String value){
        return prop.containsKey(key) && context.getBoolean(value) != null ? String.valueOf(context.getBoolean(value)) : null;
    }
   
    /**
     * Decimal helper on the top-level context. It returns String.valueOf of the BigDecimal, the
     * same text getBigDecimal gives for the same arguments; scale is kept, so 2.50 gives "2.50".
     */
    private String getDoubleField( String key ){
        if ( prop.containsKey( key ) && context.getBigDecimal( key)  != null) {
        	BigDecimal g = context.getBigDecimal( key );	        	
        	return String.valueOf(g);
        }
        return null;
    }
    
    /**
     * Decimal helper on a given context; it supplies the weights, costs and quantities of ware
     * rows, each as BigDecimal text.
     */
    private String getDoubleField( String key, XMLContext context ){
        if ( prop.containsKey( key ) && context.getBigDecimal( key)  != null) {
        	BigDecimal g = context.getBigDecimal( key );	        	
        	return String.valueOf(g);
        }
        return null;
    }
    
    /**
     * Split decimal form on the top-level context: key gates and value is the path read.
     */
    private String getDoubleField( String key, String value ){
        if ( prop.containsKey( key ) && context.getBigDecimal( value) != null) {
        	BigDecimal g = context.getBigDecimal( value );
        	return String.valueOf(g);
        }
        return null;
    }
    
    /**
     * Split decimal form on a given context. For example, the ware customs cost is gated on
     * ware.customCost and read from customCost.
     */
    private String getDoubleField( String key,String value, XMLContext context ){
        if ( prop.containsKey( key ) && context.getBigDecimal( value) != null) {
        	BigDecimal g = context.getBigDecimal( value );
        	return String.valueOf(g);
        }
        return null;
    }
    
    /**
     * Ternary decimal helper on the top-level context. Only a null value is filtered, so a zero
     * amount is still returned as text, for example "0" or "0.00" depending on its scale.
     */
    private String getBigDecimal(String key) {
        return prop.containsKey(key) && context.getBigDecimal(key) != null ? String.valueOf(context.getBigDecimal(key)) : null;	    	
    }  
    
    /**
     * Split ternary decimal form on the top-level context.
     */
    private String getBigDecimal( String key,String value ){
        return prop.containsKey( key ) && context.getBigDecimal( value ) != null ? String.valueOf(context.getBigDecimal( value )) : null;
    }
    
    /**
     * Ternary decimal form on a given context; presented-document and preceding-document rows use
     * it.
     */
    private String getBigDecimal(String key, XMLContext context) {
        return prop.containsKey(key) && context.getBigDecimal(key) != null ? String.valueOf(context.getBigDecimal(key)) : null;	    	
    }
 
    /**
     * Split ternary decimal form on a given context; group rows use it for goodsQuantity.
     */
    private String getBigDecimal( String key,String value, XMLContext context ){
        return prop.containsKey( key ) && context.getBigDecimal( value ) != null ? String.valueOf(context.getBigDecimal( value )) : null;
    }
    
    /**
     * Short helper on the top-level context with no narrowing: the whole BigInteger is formatted,
     * so 70000 gives "70000".
     */
    private String getShortField(String key) {
        if (prop.containsKey(key) && context.getBigInteger(key) != null) {
        	BigInteger g = context.getBigInteger(key);
        	return String.valueOf(g);
        }
        return null;
    }
    
    /**
     * Short helper on a given context, also without narrowing.
     */
    private String getShortField(String key, XMLContext context) {
        if (prop.containsKey(key) && context.getBigInteger(key) != null) {
        	BigInteger g = context.getBigInteger(key);
        	return String.valueOf(g);
        }
        return null;
    }

    /**
     * Split short form on the top-level context. It alone narrows with shortValue, keeping the low
     * 16 bits, so 40000 becomes "-25536".
     */
    private String getShortField(String key,String value){
        if ( prop.containsKey( key ) && context.getBigInteger( value ) != null ) {
        	BigInteger g = context.getBigInteger( value );
        	return String.valueOf(g.shortValue());
        }
        return null;
    }
    
    /**
     * Split short form on a given context, without narrowing. createDTWare uses it for the ware
     * number, so a wareIndex of 40000 stays "40000".
     */
    private String getShortField(String key,String value, XMLContext context){
        if ( prop.containsKey( key ) && context.getBigInteger( value ) != null ) {
        	BigInteger g = context.getBigInteger( value );
        	return String.valueOf(g);
        }
        return null;
    }
    
    /**
     * String helper on the top-level context: the context's string for key, or null when key is
     * absent from prop or the value is null. An empty string from the context is passed through
     * unchanged.
     */
    private String getStringField(String key){
        return (prop.containsKey(key) && context.getString(key) != null) ? context.getString(key) : null;
    }
    
    /**
     * String helper on a given context, used for most row fields; prop is still the builder's
     * field.
     */
    private String getStringField(String key, XMLContext context){
        return (prop.containsKey(key) && context.getString(key) != null) ? context.getString(key) : null;
    }
    
    /**
     * Split string form on the top-level context: key gates and value is the path, as with the
     * delivery terms in initDT.
     */
    private String getStringField(String key, String value){
        return (prop.containsKey(key) && context.getString(value) != null) ? context.getString(value) : null;
    }
    
    /**
     * Split string form on a given context. Row builders use it with prefixed gates such as
     * processingHeels.description.
     */
    private String getStringField(String key, String value, XMLContext context){
        return (prop.containsKey(key) && context.getString(value) != null) ? context.getString(value) : null;
    }
	
    //ДЕТАЛЬНАЯ ИНФОРМАЦИЯ О РАСЧЕТАХ СУММ ТАМОЖЕННЫХ ПОШЛИН, НАЛОГОВ
    public ArrayList<CalculationDetails> createCalculationDetails() {    	
    	// Reads the calculationDetalis collection from the top-level context (spelled that way
    	// here, while the group key in initDT is calculationDetails). It returns null when the
    	// collection is null or has size zero, so a missing list and an empty list both end up as
    	// null in dt.
    	if(context.getCollection("calculationDetalis") != null && context.getCollectionSize("calculationDetalis") != 0) {
    		ArrayList<CalculationDetails>  calculationDetailsList = new ArrayList<CalculationDetails>();
    		// Each entry gets its own XMLContext and is read through the context overloads, so the
    		// values come from the entry and not from the declaration.
    		for (Instance temp : context.getCollection("calculationDetalis")) {
    			XMLContext tempContext = new XMLContext(temp);
    			// An entry is kept if checkOneNotNull is true for at least one listed path. If all
    			// eight are false, the method returns null at once and discards the entries
    			// already built: with rows 1 and 2 filled and row 3 blank, no list is produced at
    			// all.
    			if(tempContext.checkOneNotNull("payment.code") || tempContext.checkOneNotNull("sum") ||    				   
    				tempContext.checkOneNotNull("currency.code") ||
    				tempContext.checkOneNotNull("unp.code") ||
    				tempContext.checkOneNotNull("numberDoc") ||    				   
    				tempContext.checkOneNotNull("docDate") ||
    				tempContext.checkOneNotNull("mode.code") ||    				   
    				tempContext.checkOneNotNull("paymentDate")
    			) {
    				
						// Passing the test does not require any gate key. When prop lacks every
						// key used below, the row is still added, with null in each field.
						CalculationDetails calculationDetails = factory.createCalculationDetails();
						calculationDetails.setPaymentCode(getStringField("payment.code",tempContext));
						calculationDetails.setSuma(getDoubleField("sum",tempContext));
						// Currency and mode use split gates prefixed with calculationDetails.,
						// reading the bare paths currency.code and mode.code inside the entry.
						calculationDetails.setCurrencyCode(getStringField("calculationDetails.currency.code", "currency.code",tempContext));    						
						calculationDetails.setUnpcode(getStringField("unp.code",tempContext));
						calculationDetails.setNumberDoc(getStringField("numberDoc",tempContext));
						calculationDetails.setDocDate(getDateField("docDate",tempContext));
						calculationDetails.setModeCode(getStringField("calculationDetails.mode.code", "mode.code",tempContext)); 
						calculationDetails.setPaymentDate(getDateField("paymentDate",tempContext));
						// The list keeps the collection's order, since entries are appended as
						// they are iterated.
						calculationDetailsList.add(calculationDetails);				        							
    			}  else return null;
    		}
    		// Reached only when every entry passed, so the list has one object per collection
    		// entry.
    		return calculationDetailsList;    	
	    }
    return null;    	
    }
    
    //Сведения о документах, подтверждающих уплату таможенных платежей
    public ArrayList<DTGuarantee> createDTGuarantee() {    	
    	// Guarantee rows from DTGuarantee on the top-level context, with the same null-or-empty
    	// guard and all-or-nothing rule as the calculation details.
    	if(context.getCollection("DTGuarantee") != null && context.getCollectionSize("DTGuarantee") != 0) {
    		ArrayList<DTGuarantee>  dTGuaranteeList = new ArrayList<DTGuarantee>();
    		for (Instance temp : context.getCollection("DTGuarantee")) {
    			XMLContext tempContext = new XMLContext(temp);
    			// Six paths decide whether a row counts; any one of them being present is enough.
    			if(tempContext.checkOneNotNull("PaymentWay.code") || tempContext.checkOneNotNull("guaranteeAmount") ||
   				tempContext.checkOneNotNull("guaranteeDocumentNumber") ||    				   
   				tempContext.checkOneNotNull("guaranteeDocumentDate") ||
   				tempContext.checkOneNotNull("guaranteeUNP") ||    				   
   				tempContext.checkOneNotNull("bank.code")
    			) {
    		    	DTGuarantee dTGuarantee = factory.createDTGuarantee();
    		    	dTGuarantee.setPaymentWayCode(getStringField("PaymentWay.code",tempContext));
    		    	// The amount comes through getDoubleField as decimal text; the other fields
    		    	// are strings, except the document date.
    		    	dTGuarantee.setGuaranteeAmount(getDoubleField("guaranteeAmount",tempContext));
    		    	dTGuarantee.setGuaranteeDocumentNumber(getStringField("guaranteeDocumentNumber",tempContext));
    		    	dTGuarantee.setGuaranteeDocumentDate(getDateField("guaranteeDocumentDate",tempContext));
    		    	dTGuarantee.setGuaranteeUNP(getStringField("guaranteeUNP",tempContext));
    		    	dTGuarantee.setBankCode(getStringField("bank.code",tempContext));
    		    	dTGuaranteeList.add(dTGuarantee);    				
    			}  else return null;
    		}
    		// Returned only when no entry failed the test.
    		return dTGuaranteeList;    	
	    }
    return null;    	
    }   
    
    //Сведения об отсрочках и рассрочках платежей
    public ArrayList<DTDelayPayments> createDTDelayPayments() {    	
    	// Delay rows from DTDelayPayments on the top-level context; each entry is tested on two
    	// paths, the payment mode code and the delay date.
    	if(context.getCollection("DTDelayPayments") != null && context.getCollectionSize("DTDelayPayments") != 0) {
    		ArrayList<DTDelayPayments>  dTDelayPaymentsList = new ArrayList<DTDelayPayments>();
    		for (Instance temp : context.getCollection("DTDelayPayments")) {
    			XMLContext tempContext = new XMLContext(temp);
    			// An entry with neither value makes the whole method return null, even if earlier
    			// entries were complete.
    			if(tempContext.checkOneNotNull("PaymentMode.code") || tempContext.checkOneNotNull("DelayDate") 
    			) {
    		    	DTDelayPayments dTDelayPayments = factory.createDTDelayPayments();
    		    	dTDelayPayments.setPaymentModeCode(getStringField("PaymentMode.code",tempContext)); 
    		    	// The delay date is copied as an XMLGregorianCalendar under the gate
    		    	// DelayDate.
    		    	dTDelayPayments.setDelayDate(getDateField("DelayDate",tempContext));
    		    	dTDelayPaymentsList.add(dTDelayPayments);    				
    			}  else return null;
    		}
    		return dTDelayPaymentsList;    	
	    }
    return null;    	
    }    

    //Принадлежность транспортных средств на границе
    //ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTBorderTransportMeans            
    public ArrayList<DTBorderTransportMeans> createDTBorderTransportMeans() {    	
    	// Vehicles at the border, from DTBorderTransportMeans on the top-level context; initDT
    	// calls this only under borderTransportMeans.
    	if(context.getCollection("DTBorderTransportMeans") != null && context.getCollectionSize("DTBorderTransportMeans") != 0) {
    		ArrayList<DTBorderTransportMeans> dTBorderTransportMeansList = new ArrayList<DTBorderTransportMeans>();
    		for (Instance temp : context.getCollection("DTBorderTransportMeans")) {
    			XMLContext tempContext = new XMLContext(temp);
    			// Four paths qualify an entry: VIN, transport identifier, or either nationality
    			// code.
    			if(tempContext.checkOneNotNull("transportRecord.vin") ||
    					tempContext.checkOneNotNull("transportRecord.transportIdentifier") ||
    					tempContext.checkOneNotNull("transportMeansNationality.alpha2") ||
    					tempContext.checkOneNotNull("transportMeansNationality.code")) {
    		    	DTBorderTransportMeans dTBorderTransportMeans = factory.createDTBorderTransportMeans();
    		    	dTBorderTransportMeans.setVIN(getStringField("transportRecord.vin",tempContext));
    		    	dTBorderTransportMeans.setTransportIdentifier(getStringField("transportRecord.transportIdentifier",tempContext));    		    	
    		    	// The nationality codes use gates prefixed with
    		    	// borderTransportNationalityCountry., while VIN and identifier are gated on
    		    	// their bare paths.
    		    	dTBorderTransportMeans.setTransportMeansCountryCode(getStringField("borderTransportNationalityCountry.transportMeansNationality.alpha2", "transportMeansNationality.alpha2", tempContext));    		    	
    		    	dTBorderTransportMeans.setTransportMeansCode(getStringField("borderTransportNationalityCountry.transportMeansNationality.code", "transportMeansNationality.code", tempContext));
    		    	dTBorderTransportMeansList.add(dTBorderTransportMeans);    				
    			}  else return null;
    		}
    		return dTBorderTransportMeansList;    	
	    }
    return null;    	
    }
        
    //Транспортные средства при убытии с таможенной территории ЕАЭС товара			           
    public ArrayList<TDDATransportMeans> createTDDATransportMeans() {
    	// Departure vehicles from DTDATransportMeans on the top-level context; initDT calls this
    	// only under the key transportMeansNatilonality.
    	if(context.getCollection("DTDATransportMeans") != null && context.getCollectionSize("DTDATransportMeans") != 0) {
    		ArrayList<TDDATransportMeans> tDDATransportMeansList = new ArrayList<TDDATransportMeans>();
    		for (Instance temp : context.getCollection("DTDATransportMeans")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("transportRecord.vin") ||
    					tempContext.checkOneNotNull("transportRecord.transportIdentifier") ||
    					tempContext.checkOneNotNull("transportMeansNationality.alpha2") ||
    					tempContext.checkOneNotNull("transportMeansNationality.code")
    			) {
    		    	TDDATransportMeans tDDATransportMeans = factory.createTDDATransportMeans();
    		    	// All four fields here use split gates: VIN and identifier under
    		    	// transportNationality., and the nationality codes under
    		    	// transportMeansNatilonality., each reading the bare path inside the entry.
    		    	tDDATransportMeans.setVIN(getStringField("transportNationality.transportRecord.vin", "transportRecord.vin", tempContext));
    		    	tDDATransportMeans.setTransportIdentifier(getStringField("transportNationality.transportRecord.transportIdentifier", "transportRecord.transportIdentifier",tempContext));
    		    	tDDATransportMeans.setTransportMeansCountryCode(getStringField("transportMeansNatilonality.transportMeansNationality.alpha2", "transportMeansNationality.alpha2", tempContext));
    		    	tDDATransportMeans.setTransportMeansCode(getStringField("transportMeansNatilonality.transportMeansNationality.code", "transportMeansNationality.code", tempContext));
    		    	tDDATransportMeansList.add(tDDATransportMeans);    				
    			} else return null;
    		}
    		// Only fully qualifying collections reach this point.
    		return tDDATransportMeansList;    	
	    }
    	return null;  
    }
    
    // Местонахождение товара
    // ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTWareLocation
    public ArrayList<DTWareLocation> createDTWareLocation() {    	
    	// Goods locations from DTWareLocation on the top-level context; thirteen paths are tested,
    	// and any one present qualifies the entry.
    	if(context.getCollection("DTWareLocation") != null && context.getCollectionSize("DTWareLocation") != 0) {
    		ArrayList<DTWareLocation> dTWareLocationList = new ArrayList<DTWareLocation>();
    		for (Instance temp : context.getCollection("DTWareLocation")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("informationType.code") ||
    					tempContext.checkOneNotNull("location.licenseNumber") ||
    					tempContext.checkOneNotNull("customsOffice.code") ||
    					tempContext.checkOneNotNull("customsCountryCode.alpha2") ||
    					tempContext.checkOneNotNull("customsCountryCode.code") ||
    					tempContext.checkOneNotNull("country.alpha2") ||
    					tempContext.checkOneNotNull("country.short") ||
    					tempContext.checkOneNotNull("country.code") ||
    					tempContext.checkOneNotNull("region") ||
    					tempContext.checkOneNotNull("city") ||
    					tempContext.checkOneNotNull("streetHouse") ||
    					tempContext.checkOneNotNull("house") ||
    					tempContext.checkOneNotNull("room")   					
    			) {
    		    	DTWareLocation dTWareLocation = factory.createDTWareLocation();
    		    	dTWareLocation.setInformationTypeCode(getStringField("informationType.code",tempContext));    		    	
    		    	// The licenseNumber of location fills CustomsNumberZone.
    		    	dTWareLocation.setCustomsNumberZone(getStringField("location.licenseNumber",tempContext));
    		    	// The office code is gated on wareLocation.customsOffice.code and the country
    		    	// values on wareLocationCountry.country.*, while the customs country and
    		    	// address parts use their bare paths as gates.
    		    	dTWareLocation.setCustomsOfficeCode(getStringField("wareLocation.customsOffice.code","customsOffice.code", tempContext));    		    	
    		    	dTWareLocation.setCustomsCountryCode(getStringField("customsCountryCode.alpha2", tempContext));    		    	
    		    	dTWareLocation.setCustomsCountryCodeDigit(getStringField("customsCountryCode.code", tempContext));
    		    	dTWareLocation.setWareLocationCountryCode(getStringField("wareLocationCountry.country.alpha2","country.alpha2", tempContext));    		    	
    		    	dTWareLocation.setWareLocationCountryShort(getStringField("wareLocationCountry.country.short", "country.short",tempContext));    		    	
    		    	dTWareLocation.setWareLocationCountryDigit(getStringField("wareLocationCountry.country.code", "country.code",tempContext));    		    	
    		    	dTWareLocation.setRegion(getStringField("region", tempContext));
    		    	dTWareLocation.setCity(getStringField("city", tempContext));
    		    	dTWareLocation.setStreetHouse(getStringField("streetHouse", tempContext));
    		    	dTWareLocation.setHouse(getStringField("house", tempContext));
    		    	dTWareLocation.setRoomNumber(getStringField("room",tempContext));
    		    	// Each qualifying location is appended in collection order.
    		    	dTWareLocationList.add(dTWareLocation);    				
    			}  else return null;
    		}
    		return dTWareLocationList;    	
	    }
    	return null;  
    } 
    
    //СВЕДЕНИЯ О КОНТАКТНЫХ ЛИЦАХ
    public ArrayList<Contacts> createContacts(String contacts) {   	
    	// Builds contact rows from the collection named by the argument, which initDT passes for
    	// each party. Besides the null-or-empty test, the guard requires the "contancts" key
    	// again, so a direct call without it returns null.
    	if(context.getCollection(contacts) != null && context.getCollectionSize(contacts) != 0 && prop.containsKey("contancts")) {
    		ArrayList<Contacts> dTContacts = new ArrayList<Contacts>();
    		for (Instance temp : context.getCollection(contacts)) {
    			XMLContext tempContext = new XMLContext(temp);
    			// An entry qualifies with any of code, contact or name. The setters then run only
    			// under the keys contact.code, contact.contact and contact.name, which differ from
    			// the entry paths they read.
    			if (tempContext.checkOneNotNull("code") || tempContext.checkOneNotNull("contact") || tempContext.checkOneNotNull("name")) {
    				Contacts dtContacts = factory.createContacts();
    				if (prop.containsKey("contact.code")) dtContacts.setCode(tempContext.getString("code"));
    				if (prop.containsKey("contact.contact")) dtContacts.setContact(tempContext.getString("contact"));
    				// The entry's name value is stored with setPhone.
    				if (prop.containsKey("contact.name")) dtContacts.setPhone(tempContext.getString("name"));
    				// After setting, code, contact and phone must all be non-null and non-empty;
    				// one incomplete entry makes the method return null for that whole party. If
    				// contact.name is not in prop, setPhone is not called, and the check then
    				// depends on the fresh object's phone.
    				if (dtContacts.getCode() == null || dtContacts.getCode().isEmpty() || dtContacts.getContact() == null || dtContacts.getContact().isEmpty() || dtContacts.getPhone() == null || dtContacts.getPhone().isEmpty()) {
    					return null;
    				}
    				dTContacts.add(dtContacts);
    			} else return null;
    		}
    		// Returned only when every entry passed both checks.
    		return dTContacts;    	
	    }
    	return null;  
    } 
    
    // Сведения о таможне передачи товаров от таможни отправления к таможне назначения
    public ArrayList<DTBorderCustomsOffice> createDTBorderCustomsOffice() {    	
    	// Transfer customs offices from DTBorderCustomsOffice on the top-level context; the office
    	// code or either country code qualifies an entry.
    	if(context.getCollection("DTBorderCustomsOffice") != null && context.getCollectionSize("DTBorderCustomsOffice") != 0) {
    		ArrayList<DTBorderCustomsOffice> dTBorderCustomsOfficeList = new ArrayList<DTBorderCustomsOffice>();
    		for (Instance temp : context.getCollection("DTBorderCustomsOffice")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("customsOffice.code") || tempContext.checkOneNotNull("customsCountry.alpha2") ||
    					tempContext.checkOneNotNull("customsCountry.code") 
    			) {
    		    	DTBorderCustomsOffice dTBorderCustomsOffice = factory.createDTBorderCustomsOffice();
    		    	// The office code is gated on borderCustoms.customsOffice.code. initDT's outer
    		    	// gate is borderCustoms, so both keys are needed to emit the code.
    		    	dTBorderCustomsOffice.setCustomsOfficeCode(getStringField("borderCustoms.customsOffice.code","customsOffice.code",tempContext));
    		    	dTBorderCustomsOffice.setCustomsCountryDigit(getStringField("customsCountry.code",tempContext));
    		    	dTBorderCustomsOffice.setCustomsCountryCode(getStringField("customsCountry.alpha2",tempContext));
    		    	dTBorderCustomsOfficeList.add(dTBorderCustomsOffice);    				
    			}  else return null;
    		}
    		return dTBorderCustomsOfficeList;    	
	    }
    	return null;  
    }  
    
    //Сведения о товаре
    //Информация по товарам
    public ArrayList<DTWare> createDTWare() {
		// Builds one DTWare per entry of the wares collection on the top-level context. No null or
		// size guard precedes the loop; when the loop runs zero times, the empty list is returned,
		// not null.
		ArrayList<DTWare> goods = new ArrayList<DTWare>();
		for(Instance ins : context.getCollection("wares")){
			 XMLContext localContext = new XMLContext(ins);
			 // The DTWare is created before the test, so a rejected entry's object is dropped
			 // together with the list when the method returns null.
			 DTWare good = factory.createDTWare();

			 				 	//Данные из шапки
			 				 	if (localContext.checkOneNotNull("wareIndex") ||
			 				 	localContext.checkOneNotNull("wareFeatures") ||
			 				 	localContext.checkOneNotNull("country.alpha2") ||
			 				 	localContext.checkOneNotNull("country.code") ||			 				 	
			 				 	localContext.checkOneNotNull("MainCustomsModeCode.code") ||
			 				 	localContext.checkOneNotNull("PrecedingCustomsModeCode.code") ||			 				 	
			 				 	localContext.checkOneNotNull("WareTransferFeature.code") ||
			 				 	localContext.checkOneNotNull("processingCode.code") ||
			 				 	localContext.checkOneNotNull("additionalSign") ||
			 				 	localContext.checkOneNotNull("intellectPropertySign") ||
			 				 	localContext.checkOneNotNull("licenseKindCode") ||
			 				 	localContext.checkOneNotNull("CIMSign") ||			 				 	

			 				 	//Данные из графы 31
			 				 	localContext.checkOneNotNull("CIMMarkingFlag") ||
			 				 	localContext.checkOneNotNull("CIMQuantity") ||
			 				 	localContext.checkOneNotNull("pakageQuantity") ||
			 				 	localContext.checkOneNotNull("rBCargoKind") ||
			 				 	localContext.checkOneNotNull("exciseCount") ||
			 				 	
			 				 	//Дополнительная единица измерения
			 				 	localContext.checkOneNotNull("unitAmount") ||
			 				 	localContext.checkOneNotNull("unitAdd.code") ||
			 				 	localContext.checkOneNotNull("unitAdd.short") ||
			 				 	
			 				 	//Количественный показатель товара в основных единицах измерения
			 				 	//(данные заполняются, если в классификаторе единиц измерения для
			 				 	//данной товарной позиции указаны единицы измерения)
			 				 	
			 				 	//Количественный показатель товара в основных единицах измерения
			 				 	localContext.checkOneNotNull("quantity") ||
			 				 	
			 				 	//Основная единица измерения
			 				 	localContext.checkOneNotNull("unit.code") ||
			 				 	localContext.checkOneNotNull("unit.short") ||
			 				 	
			 				 	//вычисляемое значение Основная единица измерения
			 				 	//Количественный показатель товара в единицах измерения
			 				 	//отнесения к акцизам
			 				 	localContext.checkOneNotNull("exciseQuantity") ||
			 				 	
			 				 	//Единица измерения товара, отнесенного к акцизам
			 				 	localContext.checkOneNotNull("unitExcise.code") ||
			 				 	localContext.checkOneNotNull("unitExcise.short") ||

			 				 	//Количественный показатель товара в единицах измерения отнесения к пошлинам
			 				 	localContext.checkOneNotNull("dueQuantity") ||
			 				 	
			 				 	//Единица измерения товара, отнесенного к пошлинам
			 				 	localContext.checkOneNotNull("unitDue.code") ||
			 				 	localContext.checkOneNotNull("unitDue.short") ||
			 				 	//Количественный показатель товара в единицах измерения отнесения к ставкам таможенного тарифа
			 				 	localContext.checkOneNotNull("STZQuantity") ||
			 				 	
			 				 	//Единица измерения товара, отнесенного к ставкам таможенного тарифа
			 				 	localContext.checkOneNotNull("unitSTZ.code") ||
			 				 	localContext.checkOneNotNull("unitSTZ.short") ||

			 				 	localContext.checkOneNotNull("grossWeight") ||
			 				 	localContext.checkOneNotNull("netWeight") ||
			 				 	localContext.checkOneNotNull("netWeightNoPack") ||
			 				 	localContext.checkOneNotNull("totalGrossWeight") ||
			 				 	localContext.checkOneNotNull("totalNetWeight") ||
			 				 	localContext.checkOneNotNull("invoiceCost") ||
			 				 	localContext.checkOneNotNull("customCost") ||
			 				 	localContext.checkOneNotNull("statisticCost") ||
			 				 	
			 				 	//код льготы ввозной таможенной пошлины
			 				 	localContext.checkOneNotNull("privilege1.code") ||
			 				 	
			 				 	//код льготы таможенного сбора
			 				 	localContext.checkOneNotNull("privilege2.code") ||
			 				 	
			 				 	//код льготы акциза
			 				 	localContext.checkOneNotNull("privilege3.code") ||
			 				 	
			 				 	//код льготы НДС
			 				 	localContext.checkOneNotNull("privilege4.code") ||
			 				 	
			 				 	localContext.checkOneNotNull("preferenceCountry.code") ||
			 				 	localContext.checkOneNotNull("preferenceCountry.alpha2") ||
			 				 	localContext.checkOneNotNull("preferenceCountry.short") ||
			 				 	localContext.checkOneNotNull("anotherCorrections") ||
			 				 	localContext.checkOneNotNull("currencyTotalStatisticCost.code") ||
			 				 	localContext.checkOneNotNull("currencyTotalStatisticCost.alpha3") ||
			 				 	localContext.checkOneNotNull("totalStatisticCost") ||
			 				 	localContext.checkOneNotNull("quotaQuantity") ||
			 				 	localContext.checkOneNotNull("QuotaMeasureUnitQualifierCode.code") ||
			 				 	localContext.checkOneNotNull("QuotaMeasureUnitQualifierCode.short") ||
			 				 	localContext.checkOneNotNull("quotaQuantity2") ||			 				 	
			 				 	localContext.checkOneNotNull("QuotaMeasureUnitQualifierCode2.code") ||
			 				 	localContext.checkOneNotNull("QuotaMeasureUnitQualifierCode2.short") ||
			 				 	localContext.checkOneNotNull("TransferPlace") ||					 				 	
   				 			 	localContext.checkOneNotNull("DelivTimeDate") ||
   				 			 	localContext.checkOneNotNull("DelivTimeENDDate") ||
   				 			 	localContext.checkOneNotNull("OilField") ||
   				 			 	localContext.checkOneNotNull("processingDocNumber") ||
   				 			 	localContext.checkOneNotNull("processingDocDate") ||
   				 			 	localContext.checkOneNotNull("nomenclature.code") ||
   				 			 	localContext.checkOneNotNull("processingWareQuantity") ||			 				 	
   				 			 	localContext.checkOneNotNull("QuotaMeasureUnitQualifierCode.code") ||
   				 			 	localContext.checkOneNotNull("QuotaMeasureUnitQualifierCode.short") ||
   				 			 	localContext.checkOneNotNull("processingPlace") ||					 				 	
   				 			 	localContext.checkOneNotNull("ProcessingPlCountry.code") ||
   				 			 	localContext.checkOneNotNull("ProcessingPlCountry.alpha2") ||
   				 			 	localContext.checkOneNotNull("ProcessingPlCountry.short") ||			 				
   				 			 	localContext.checkOneNotNull("prcPlPostalCode") ||
   				 			 	localContext.checkOneNotNull("prcPlRegion") ||
   				 			 	localContext.checkOneNotNull("prcPlCity") ||
   				 			 	localContext.checkOneNotNull("prcPlStreetHouse") ||
   				 			 	localContext.checkOneNotNull("prcPlHouse") ||
   				 			 	localContext.checkOneNotNull("prcPlRoomNumber") ||
   				 			 	localContext.checkOneNotNull("PrcOrgLanguage.alpha2") ||
   				 			 	localContext.checkOneNotNull("processingOrg.code") ||
   				 			 	localContext.checkOneNotNull("processingOrg.name") ||
   				 			 	localContext.checkOneNotNull("ProcessingOrgCountryCode.code") ||			 				 	
   				 			 	localContext.checkOneNotNull("ProcessingOrgCountryCode.alpha2") ||
   				 			 	localContext.checkOneNotNull("ProcessingOrgCountryCode.short") ||
   				 			 	localContext.checkOneNotNull("processingOrg.postalCode") ||
   				 			 	localContext.checkOneNotNull("processingOrg.region") ||
   				 			 	localContext.checkOneNotNull("processingOrg.city") ||
   				 			 	localContext.checkOneNotNull("processingOrg.streetHouse") ||
   				 			 	localContext.checkOneNotNull("processingOrg.house") ||
   				 			 	localContext.checkOneNotNull("processingOrg.room") ||
   				 			 	localContext.checkOneNotNull("PrcOrgIdCardCode.code") ||
   				 			 	localContext.checkOneNotNull("processingOrgIdCard.number") ||
   				 			 	localContext.checkOneNotNull("processingOrgIdCard.dateOfGrant") ||
   				 			 	localContext.checkOneNotNull("processingOrgIdCard.FIO") ||
   				 			 	localContext.checkOneNotNull("processingOrgIdCard.numberRB") ||			 				 	
   				 			 	localContext.checkOneNotNull("deliveryTerms.code") ||
   				 			 	localContext.checkOneNotNull("deliveryTermsRB.code") ||
   				 			 	localContext.checkOneNotNull("deliveryPlace") ||			 				 	
   				 			 	localContext.checkOneNotNull("exactData.code") ||
   				 			 	localContext.checkOneNotNull("exactData.name") ||
   				 			 	localContext.checkOneNotNull("investmentCountry.alpha2") ||
   				 			 	localContext.checkOneNotNull("investmentProjectSeqId") ||
   				 			 	localContext.checkOneNotNull("investmentProjectYear") ||
   				 			 	localContext.checkOneNotNull("investmentGoodsListKindCode") ||			 				 	
   				 			 	localContext.checkOneNotNull("investmentProjectGoodsSeqId") || 	
   				 			 	localContext.checkOneNotNull("printMarkings")   				 			 	
			 	){
        		 	
			 		// Reached when at least one of the long list of paths above is present;
			 		// otherwise the method returns null for all wares. The ware number is gated on
			 		// wareNum, read from wareIndex, and written without short narrowing.
			 		good.setWareNum(getShortField("wareNum", "wareIndex", localContext));
			 		good.setWareFeature(getStringField("wareFeatures", localContext));
			 		// Origin country values are gated on originCountry.country.code and .alpha2
			 		// but read from country.code and country.alpha2 in the ware.
			 		good.setWareOriginCountryDigCode(getStringField("originCountry.country.code","country.code", localContext));
			 		good.setWareOriginCountryCode(getStringField("originCountry.country.alpha2","country.alpha2", localContext));	
			 		good.setMainCustomsModeCode(getStringField("MainCustomsModeCode.code", localContext));
			 		good.setPrecedingCustomsModeCode(getStringField("PrecedingCustomsModeCode.code", localContext));	
			 		good.setWareTransferFeatureCode(getStringField("WareTransferFeature.code", localContext));	
			 		good.setTNVEDCode(getStringField("processingCode.code", localContext));			 		
			 		good.setAdditionalSign(getStringField("additionalSign", localContext));
			 		good.setIntellectPropertySign(getStringField("intellectPropertySign", localContext));
			 		good.setLicenseKindCode(getStringField("licenseKindCode", localContext));
			 		good.setCIMSign(getStringField("CIMSign", localContext));
			 		// The description, group and IPO tables are built from collections inside this
			 		// ware's context, each only under its own group key.
			 		if (prop.containsKey("wareDescription")) good.setDtWareDescription(createDTWareDescriptionTable(localContext));    				
			 		if (prop.containsKey("wareGroupInformation")) good.setDtWareGroupInformation(createDTWareGoupInformation(localContext));
			 		if (prop.containsKey("wareIpo")) good.setDtWreipo(createDTWareIpo(localContext));			 		
			 		
			        //Данные из графы 31
			 		good.setCIMMarkingFlag(getStringField("CIMMarkingFlag", localContext));
			 		// The CIM count is written as integer text from the ware.
			 		good.setCIMQuantity(getIntegerField("CIMQuantity", localContext));
			 		// The CIM list, CIM range and container tables also come from collections in
			 		// the ware's own context.
			 		if (prop.containsKey("cimList")) good.setDtCIMlist(createDTCimList(localContext));
			 		if (prop.containsKey("cimRange")) good.setDtCIMrange(createDTCimRange(localContext));
			 		if (prop.containsKey("container")) good.setDtContainerNumber(createDTContainerNumber(localContext));
			 		good.setPakageQuantity(getIntegerField("pakageQuantity", localContext));
			 		good.setRBCargoKind(getStringField("rBCargoKind", localContext));
			 		good.setExciseCount(getDoubleField("exciseCount", localContext));			 		
			 		//Дополнительная единица измерения 
			 		good.setSuplWareQuantity(getDoubleField("unitAmount", localContext));
			 		// The supplementary unit code and short name come from the unitAdd reference,
			 		// each gated separately.
			 		good.setSuplMeasureUnitQualifierCode(getStringField("unitAdd.code", localContext));
			 		good.setSuplMeasureUnitQualifierName(getStringField("unitAdd.short", localContext));
			 		
			 		//Количественный показатель товара в основных единицах измерения (данные заполняются, 
			 		//если в классификаторе единиц измерения для данной товарной позиции указаны единицы измерения)
			 		
			 		//Количественный показатель товара в основных единицах измерения
			 		good.setQuantity(getDoubleField("quantity", localContext));
			 		
			 		//Основная единица измерения
			 		good.setUnitMeasureUnitQualifierCode(getStringField("unit.code", localContext));
			 		// The main unit short name is read from unit.short, alongside the unit code
			 		// above.
			 		good.setUnitShort(getStringField("unit.short", localContext));
			 		
			 		//вычисляемое значение Основная единица измерения
			 		//Количественный показатель товара в единицах измерения отнесения к акцизам
			 		good.setExciseQuantity(getDoubleField("exciseQuantity", localContext));
			 		
			 		//Единица измерения товара, отнесенного к акцизам
			 		good.setExciseMeasureUnitQualifierCode(getStringField("unitExcise.code", localContext));
			 		// The excise unit name comes from unitExcise.short.
			 		good.setUnitExciseShort(getStringField("unitExcise.short", localContext));
			 		
			 		//Количественный показатель товара в единицах измерения отнесения к пошлинам
			 		good.setExciseQuantity2(getDoubleField("dueQuantity", localContext));
			 		
			 		//Единица измерения товара, отнесенного к пошлинам
			 		good.setExciseMeasureUnitQualifierCode2(getStringField("unitDue.code", localContext));
			 		// The duty unit, set through the second excise setters, comes from unitDue.
			 		good.setUnitExciseShort2(getStringField("unitDue.short", localContext));
			 		
			 		//Количественный показатель товара в единицах измерения отнесения к ставкам таможенного тарифа
			 		good.setSTZQuantity(getDoubleField("STZQuantity", localContext));
			 		
			 		//Единица измерения товара, отнесенного к ставкам таможенного тарифа
			 		good.setSTZMeasureUnitQualifierCode(getStringField("unitSTZ.code", localContext));
			 		// The tariff-rate unit comes from unitSTZ.
			 		good.setUnitSTZShort(getStringField("unitSTZ.short", localContext));
			 		
			 		// Five weight fields follow, each an independent decimal read gated on its own
			 		// path; no totals are computed from them here.
			 		good.setGrossWeightQuantity(getDoubleField("grossWeight", localContext));
			 		good.setNetWeightQuantity(getDoubleField("netWeight", localContext));
			 		good.setNetWeightQuantity2(getDoubleField("netWeightNoPack", localContext));
			 		good.setTotalGrossWeight(getDoubleField("totalGrossWeight", localContext));
			 		good.setTotalNetWeight(getDoubleField("totalNetWeight", localContext));
			 		// The preceding and presented document tables are read from collections in the
			 		// ware's context.
			 		if (prop.containsKey("precedingDocument")) good.setDtPrecedingDocument(createDTPrecedingDocument(localContext));
			 		if (prop.containsKey("presentedDocument")) good.setDtPresentedDocument(createDTPresentedDocument(localContext));			 		
			 		good.setInvoicedCost(getDoubleField("invoiceCost", localContext));
			 		// The customs cost is gated on ware.customCost and read from customCost in the
			 		// ware; the declaration-level customCost gate used in initDT is a separate
			 		// key.
			 		good.setCustomsCost(getDoubleField("ware.customCost", "customCost", localContext));
			 		good.setStatisticalCost(getDoubleField("statisticCost", localContext));
			 		
			 		//код льготы ввозной таможенной пошлины
			 		good.setCustomsTax(getStringField("privilege1.code", localContext));
			 		
			 		//код льготы таможенного сбора
			 		good.setCustomsDuty(getStringField("privilege2.code", localContext));
			 		
			 		//код льготы акциза
			 		good.setExcise(getStringField("privilege3.code", localContext));
			 		
			 		//код льготы НДС
			 		good.setRate(getStringField("privilege4.code", localContext));
			 		
			 		// The preference country gets code, alpha2 and short from preferenceCountry.
			 		good.setPreferenceCountryDigitCode(getStringField("preferenceCountry.code", localContext));
			 		good.setPreferenceCountryCode(getStringField("preferenceCountry.alpha2", localContext));
			 		good.setPreferenceCountryShort(getStringField("preferenceCountry.short", localContext));
			 		// Per-ware corrections use the gate ware.anotherCorrections and the path
			 		// anotherCorrections; the declaration's own anotherCorrections gate does not
			 		// enable this field.
			 		good.setAnotherCorrections2(getDoubleField("ware.anotherCorrections", "anotherCorrections", localContext));
			 		good.setTotalStatisticCostCodeDigit(getStringField("currencyTotalStatisticCost.code", localContext));
			 		good.setTotalStatisticCostCode(getStringField("currencyTotalStatisticCost.alpha3", localContext));
			 		// Gate and path are the same string, so this call behaves like the one-key
			 		// decimal helper.
			 		good.setTotalStatisticCost(getDoubleField("totalStatisticCost", "totalStatisticCost", localContext));			 		
			 		// Payment calculations come from the ware's payments collection under the
			 		// group key customPaymentsCalcultaion.
			 		if (prop.containsKey("customPaymentsCalcultaion")) good.setDtCustomPaymentsCalculation(createDTCustomPaymentsCalculation(localContext));
			 		good.setQuotaQuantity(getDoubleField("quotaQuantity", localContext));
			 		good.setQuotaMeasureUnitQualifierCode(getStringField("QuotaMeasureUnitQualifierCode.code", localContext));
			 		good.setQuotaMeasurementName(getStringField("QuotaMeasureUnitQualifierCode.short", localContext));
			 		good.setQuotaQuantity2(getDoubleField("quotaQuantity2", localContext));
			 		// The second quota unit is gated on the first unit's keys,
			 		// QuotaMeasureUnitQualifierCode.code and .short, while reading the Code2
			 		// paths. Enabling the first quota unit therefore enables the second as well.
			 		good.setQuotaMeasureUnitQualifierCode2(getStringField("QuotaMeasureUnitQualifierCode.code","QuotaMeasureUnitQualifierCode2.code", localContext));
			 		good.setQuotaMeasurementName2(getStringField("QuotaMeasureUnitQualifierCode.short", "QuotaMeasureUnitQualifierCode2.short", localContext));	 		
			 		// Vehicle details come from the ware's DTAutoInfo collection, under autoInfo.
			 		if (prop.containsKey("autoInfo")) good.setDtAutoInfo(createDTAutoInfo(localContext));    				 		
			 		good.setTransferPlace(getStringField("TransferPlace", localContext));
			 		good.setDeliveryTime(getDateField("DelivTimeDate", localContext));
			 		good.setDeliveryTimeEND(getDateField("DelivTimeENDDate", localContext));	
			 		good.setOilField(getStringField("OilField", localContext));
			 		good.setProcessingDocNumber(getStringField("processingDocNumber", localContext));	
			 		good.setProcessingDocDate(getDateField("processingDocDate", localContext));
			 		// The nomenclature is gated on ware.nomenclature.code and read from
			 		// nomenclature.code.
			 		good.setNomenclature(getStringField("ware.nomenclature.code","nomenclature.code",localContext));
			 		good.setProcessingWareQuantity(getDoubleField("processingWareQuantity", localContext));
			 		// The unit of the processing quantity reads the same
			 		// QuotaMeasureUnitQualifierCode paths and gates as the quota unit set earlier,
			 		// so both fields carry the same values.
			 		good.setMeasureUnitQualifierCode(getStringField("QuotaMeasureUnitQualifierCode.code", localContext));
			 		good.setMeasureUnitQualifierName(getStringField("QuotaMeasureUnitQualifierCode.short", localContext));
			 		good.setProcessingPlace(getStringField("processingPlace", localContext));
			 		good.setPrcPlCountryDigit(getStringField("ProcessingPlCountry.code", localContext));
			 		good.setPrcPlCountryCode(getStringField("ProcessingPlCountry.alpha2", localContext));
			 		good.setPrcPlCountryShort(getStringField("ProcessingPlCountry.short", localContext));
			 		good.setPrcOrgPostalCode(getStringField("prcPlPostalCode", localContext));
			 		good.setPrcOrgRegion(getStringField("prcPlRegion", localContext));
			 		good.setPrcOrgCity(getStringField("prcPlCity", localContext));
			 		good.setPrcOrgStreetHouse(getStringField("prcPlStreetHouse", localContext));
			 		good.setPrcOrgHouse(getStringField("prcPlHouse", localContext));
			 		good.setPrcOrgRoomNumber(getStringField("prcPlRoomNumber", localContext));
			 		good.setLanguageCUESADCode(getStringField("PrcOrgLanguage.alpha2", localContext));
			 		good.setPrcOrgUNP(getStringField("processingOrg.code", localContext));
			 		good.setPrcOrgShortName(getStringField("processingOrg.name", localContext));
			 		good.setPrcOrgCountryDigit(getStringField("ProcessingOrgCountryCode.code", localContext));
			 		good.setPrcOrgCountryCode(getStringField("ProcessingOrgCountryCode.alpha2", localContext));
			 		good.setPrcOrgCountryShort(getStringField("ProcessingOrgCountryCode.short", localContext));
			 		good.setPrcPlPostalCode(getStringField("processingOrg.postalCode", localContext));
			 		good.setPrcPlRegion(getStringField("processingOrg.region", localContext));
			 		good.setPrcPlCity(getStringField("processingOrg.city", localContext));
			 		good.setPrcPlStreetHouse(getStringField("processingOrg.streetHouse", localContext));
			 		good.setPrcPlHouse(getStringField("processingOrg.house", localContext));
			 		good.setPrcPlRoomNumber(getStringField("processingOrg.room", localContext));
			 		good.setPrcOrgIdCardCode(getStringField("PrcOrgIdCardCode.code", localContext));
			 		// Output rates come from the ware's DTRateOutputWare collection, under
			 		// rateOutputWare.
			 		if (prop.containsKey("rateOutputWare")) good.setDtRateOutputWare(createDTRateOutputWare(localContext));    				 		
			 		good.setPrcOrgIdCardNumber(getStringField("processingOrgIdCard.number", localContext));
			 		good.setPrcOrgIdCardDate(getDateField("processingOrgIdCard.dateOfGrant", localContext));
			 		good.setProcessingFIOFL(getStringField("processingOrgIdCard.FIO", localContext));
			 		good.setPrcOrgRBIdNumber(getStringField("processingOrgIdCard.numberRB", localContext));
			 		// Delivery terms per ware are gated on delivery.deliveryTerms.code and
			 		// delivery.deliveryTermsRB.code, and read the same paths that initDT reads at
			 		// declaration level under its ware.* gates.
			 		good.setDeliveryTermsCode2(getStringField("delivery.deliveryTerms.code","deliveryTerms.code",localContext));
			 		good.setDeliveryTermsRBCode2(getStringField("delivery.deliveryTermsRB.code","deliveryTermsRB.code", localContext));
			 		// The ware delivery place is gated on ware.deliveryPlace; the
			 		// declaration-level field uses deliveryPlace as its own gate.
			 		good.setDeliveryPlace2(getStringField("ware.deliveryPlace","deliveryPlace",localContext));
			 		good.setExactNomenclCode(getStringField("exactData.code", localContext));
			 		good.setExactName(getStringField("exactData.name", localContext));
			 		good.setInvestmentCountryDigCode(getStringField("investmentCountry.alpha2", localContext));
			 		good.setInvestmentProjectSeqId(getStringField("investmentProjectSeqId", localContext));
			 		good.setInvestmentProjectYear(getStringField("investmentProjectYear", localContext));
			 		good.setInvestmentGoodsListKindCode(getStringField("investmentGoodsListKindCode", localContext));
			 		good.setInvestmentProjectGoodsSeqId(getStringField("investmentProjectGoodsSeqId", localContext));
			 		good.setPrintMarkings(getStringField("printMarkings", localContext));		 		
			 		// The ware is added only after all its fields and tables are set; the list
			 		// keeps the order of the wares collection.
			 		goods.add(good);
			 				 	}
			 				 	else return null;	
			 			}
			 			// Reached when every ware qualified.
			 			return goods;
            }    
        
    //Информация по товару
    public ArrayList<DTWareIdMethod> createDTWareIdMethod() {    	
    	// Identification-method rows from DTWareIdMethod. This method takes no context parameter,
    	// so it reads the top-level context, not a ware's. Each entry needs idMethodType.
    	if(context.getCollection("DTWareIdMethod") != null && context.getCollectionSize("DTWareIdMethod") != 0) {
    		ArrayList<DTWareIdMethod> dTWareIdMethodList = new ArrayList<DTWareIdMethod>();
    		for (Instance temp : context.getCollection("DTWareIdMethod")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("idMethodType")) {
    				DTWareIdMethod dTWareIdMethod = factory.createDTWareIdMethod();
    				// idMethodType is both the test path and the gate.
    				dTWareIdMethod.setIdMethodType(getStringField("idMethodType", tempContext));
    				dTWareIdMethodList.add(dTWareIdMethod);    				
    			}  else return null;
    		}
    		return dTWareIdMethodList;    	
	    }
    	return null;  
    }
        
    //Продукция, полученная в результате переработки   
    //ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTProcessingHeels
    
    public ArrayList<DTProcessingHeels> createDTProcessingHeels () {    	
    	// Processed-product rows from DTProcessingHeels on the top-level context; any of five
    	// paths qualifies an entry.
    	if(context.getCollection("DTProcessingHeels") != null && context.getCollectionSize("DTProcessingHeels") != 0) {
    		ArrayList<DTProcessingHeels> dTProcessingHeelsList = new ArrayList<DTProcessingHeels>();
    		for (Instance temp : context.getCollection("DTProcessingHeels")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("nomenclature.code") || tempContext.checkOneNotNull("description") ||
    				tempContext.checkOneNotNull("wareQuantity") || tempContext.checkOneNotNull("MeasureUnitQualifierCode.code") ||
    				tempContext.checkOneNotNull("MeasureUnitQualifierCode.short")) {
    				DTProcessingHeels dTProcessingHeels = factory.createDTProcessingHeels();
    				// Every field uses a split gate prefixed with processingHeels., reading the
    				// bare path. wareQuantity is copied as a string, not through the decimal
    				// helper.
    				dTProcessingHeels.setCode(getStringField("processingHeels.nomenclature.code","nomenclature.code",tempContext));
    				dTProcessingHeels.setDescription(getStringField("processingHeels.description","description",tempContext));
    				dTProcessingHeels.setWareQuantity(getStringField("processingHeels.wareQuantity","wareQuantity",tempContext));
    				dTProcessingHeels.setMeasureUnitQualifierCode(getStringField("processingHeels.MeasureUnitQualifierCode.code","MeasureUnitQualifierCode.code",tempContext));
    				dTProcessingHeels.setMeasureUnitQualifierName(getStringField("processingHeels.MeasureUnitQualifierCode.short","MeasureUnitQualifierCode.short",tempContext));    				
    				dTProcessingHeelsList.add(dTProcessingHeels);    				
    			}  else return null;
    		}
    		// Returned only if every heels entry passed the test.
    		return dTProcessingHeelsList;    	
	    }
    	return null;      	
    }
    
    //Отходы, полученные в результате переработки
	//ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTProcessingWaste
    
    public ArrayList<DTProcessingWaste> createDTProcessingWaste () {    	
    	// Waste rows from DTProcessingWaste on the top-level context, tested on the same five
    	// paths as the heels rows.
    	if(context.getCollection("DTProcessingWaste") != null && context.getCollectionSize("DTProcessingWaste") != 0) {
    		ArrayList<DTProcessingWaste> dTProcessingWasteList = new ArrayList<DTProcessingWaste>();
    		for (Instance temp : context.getCollection("DTProcessingWaste")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("nomenclature.code") || tempContext.checkOneNotNull("description") ||
    				tempContext.checkOneNotNull("wareQuantity") || tempContext.checkOneNotNull("MeasureUnitQualifierCode.code") ||
    				tempContext.checkOneNotNull("MeasureUnitQualifierCode.short")){
    				DTProcessingWaste dTProcessingWaste = factory.createDTProcessingWaste();
    				// Gates here carry the processingWaste. prefix, so the waste and heels fields
    				// are enabled independently although they read identical paths.
    				dTProcessingWaste.setCode(getStringField("processingWaste.nomenclature.code","nomenclature.code",tempContext));
    				dTProcessingWaste.setDescription(getStringField("processingWaste.description","description",tempContext));
    				dTProcessingWaste.setWareQuantity(getStringField("processingWaste.wareQuantity","wareQuantity",tempContext));
    				dTProcessingWaste.setMeasureUnitQualifierCode(getStringField("processingWaste.MeasureUnitQualifierCode.code","MeasureUnitQualifierCode.code",tempContext));
    				dTProcessingWaste.setMeasureUnitQualifierName(getStringField("processingWaste.MeasureUnitQualifierCode.short","MeasureUnitQualifierCode.short",tempContext));    				
    				dTProcessingWasteList.add(dTProcessingWaste);    				
    			}  else return null;
    		}
    		return dTProcessingWasteList;    	
	    }
    	return null;      	
    }
    
    //Заменитель
    //ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTSubstitute
    
    public ArrayList<DTSubstitute> createDTSubstitute () {    	
    	// Substitute rows from DTSubstitute on the top-level context; an entry needs Substitute,
    	// which is also its gate.
    	if(context.getCollection("DTSubstitute") != null && context.getCollectionSize("DTSubstitute") != 0) {
    		ArrayList<DTSubstitute> dTSubstituteList = new ArrayList<DTSubstitute>();
    		for (Instance temp : context.getCollection("DTSubstitute")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("Substitute")){
    				DTSubstitute dTSubstitute = factory.createDTSubstitute();
    				dTSubstitute.setSubstitute(getStringField("Substitute",tempContext));
    				dTSubstituteList.add(dTSubstitute);
    			}  else return null;
    		}
    		return dTSubstituteList;    	
	    }
    	return null;      	
    }    
      
    //Описание товара
    //ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTProcessingWareDescription
    
    public ArrayList<DTProcessingWareDescription> createDTProcessingWareDescription () {    	
    	// Description rows from DTProcessingWareDescription on the top-level context, gated on the
    	// bare key description, unlike the prefixed description gates of the ware tables.
    	if(context.getCollection("DTProcessingWareDescription") != null && context.getCollectionSize("DTProcessingWareDescription") != 0) {
    		ArrayList<DTProcessingWareDescription> dTProcessingWareDescriptionList = new ArrayList<DTProcessingWareDescription>();
    		for (Instance temp : context.getCollection("DTProcessingWareDescription")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("description")){
    				DTProcessingWareDescription dTProcessingWareDescription = factory.createDTProcessingWareDescription();
    				dTProcessingWareDescription.setDescription(getStringField("description",tempContext));
    				dTProcessingWareDescriptionList.add(dTProcessingWareDescription);
    			}  else return null;
    		}
    		return dTProcessingWareDescriptionList;    	
	    }
    	return null;      	
    }
    
    //Ставка вывозной таможенной пошлины
    public ArrayList<DTRateOutputWare> createDTRateOutputWare ( XMLContext context ) {    	
    	// The ware's context is passed as a parameter that hides the field, so DTRateOutputWare is
    	// looked up inside the ware. An entry needs outputRate.
    	if(context.getCollection("DTRateOutputWare") != null && context.getCollectionSize("DTRateOutputWare") != 0) {
    		ArrayList<DTRateOutputWare> dTRateOutputWareList = new ArrayList<DTRateOutputWare>();
    		for (Instance temp : context.getCollection("DTRateOutputWare")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("outputRate")) {
    				DTRateOutputWare dTRateOutputWare = factory.createDTRateOutputWare();
    				dTRateOutputWare.setOutputRate(getStringField("outputRate",tempContext));
    				dTRateOutputWareList.add(dTRateOutputWare);    				
    			}  else return null;
    		}
    		return dTRateOutputWareList;    	
	    }
    	return null;  
    }  
    
    //ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTAutoInfo
    
    public ArrayList<DTAutoInfo> createDTAutoInfo( XMLContext context ) {    	
    	// Vehicle rows from the ware's DTAutoInfo; any of six paths qualifies an entry.
    	if(context.getCollection("DTAutoInfo") != null && context.getCollectionSize("DTAutoInfo") != 0) {
    		ArrayList<DTAutoInfo> dTAutoInfoList = new ArrayList<DTAutoInfo>();
    		for (Instance temp : context.getCollection("DTAutoInfo")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("model") || tempContext.checkOneNotNull("originalModel") ||
    				tempContext.checkOneNotNull("yearBuiltSTR1") || tempContext.checkOneNotNull("vin") ||
    				tempContext.checkOneNotNull("chassisNumber") || tempContext.checkOneNotNull("bodyNumber")) {
    				DTAutoInfo dTAutoInfo = factory.createDTAutoInfo();
    				dTAutoInfo.setModel(getStringField("model",tempContext));
    				dTAutoInfo.setOriginalModel(getStringField("originalModel",tempContext));
    				// yearBuiltSTR1 is read with the date helper, so it is carried as an
    				// XMLGregorianCalendar from the context's date conversion.
    				dTAutoInfo.setYEARBUILTSTR1(getDateField("yearBuiltSTR1",tempContext));
    				dTAutoInfo.setVin(getStringField("vin",tempContext));
    				dTAutoInfo.setChassisNumber(getStringField("chassisNumber",tempContext));
    				dTAutoInfo.setBodyNumber(getStringField("bodyNumber",tempContext));
    				dTAutoInfoList.add(dTAutoInfo);    				
    			} else return null;  
    		}
    		return dTAutoInfoList;    	
	    }  
    	return null;
    }
  
    //ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTCustomPaymentsCalculation
     
    public ArrayList<DTCustomPaymentsCalculation> createDTCustomPaymentsCalculation( XMLContext context ){    	
    	// Payment rows from the ware's payments collection; thirteen paths are tested, and any one
    	// present qualifies the entry.
    	if(context.getCollection("payments") != null && context.getCollectionSize("payments") != 0) {
    		ArrayList<DTCustomPaymentsCalculation> dTCustomPaymentsCalculationList = new ArrayList<DTCustomPaymentsCalculation>();
    		for (Instance temp : context.getCollection("payments")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("currency.code") || tempContext.checkOneNotNull("mode.code") ||
    				tempContext.checkOneNotNull("basis") || tempContext.checkOneNotNull("rate")||
    				tempContext.checkOneNotNull("unit") || tempContext.checkOneNotNull("paymentSum") ||
    				tempContext.checkOneNotNull("PaymentCurrencyCode.code") || tempContext.checkOneNotNull("featureCode.code") ||
    				tempContext.checkOneNotNull("rateUseDate") || tempContext.checkOneNotNull("numberDays") ||
    				tempContext.checkOneNotNull("numberStages") || tempContext.checkOneNotNull("numberMonths") ||
    				tempContext.checkOneNotNull("lineNumber")) {
    				DTCustomPaymentsCalculation dTCustomPaymentsCalculation = factory.createDTCustomPaymentsCalculation();
    				// The currency is gated on customPaymentsCalcultaion.currency.code. A few
    				// lines down, the rate is gated on rate2 but read from rate.
    				dTCustomPaymentsCalculation.setCurrencyCode(getStringField("customPaymentsCalcultaion.currency.code","currency.code",tempContext));
    				dTCustomPaymentsCalculation.setMode(getStringField("mode.code",tempContext));
    				dTCustomPaymentsCalculation.setBasis(getDoubleField("basis",tempContext));
    				dTCustomPaymentsCalculation.setRate2(getDoubleField("rate2","rate",tempContext));
    				dTCustomPaymentsCalculation.setUnit(getStringField("unit",tempContext));
    				dTCustomPaymentsCalculation.setPaymentSum(getDoubleField("paymentSum",tempContext));
    				dTCustomPaymentsCalculation.setPaymentCurrencyCode(getStringField("PaymentCurrencyCode.code",tempContext));
    				dTCustomPaymentsCalculation.setCode(getStringField("featureCode.code",tempContext));
    				dTCustomPaymentsCalculation.setRateUseDate(getDateField("rateUseDate",tempContext));
    				// The day, stage, month and line counts are written as integer text through
    				// getIntegerField.
    				dTCustomPaymentsCalculation.setNumberDays(getIntegerField("numberDays",tempContext));
    				dTCustomPaymentsCalculation.setNumberStages(getIntegerField("numberStages",tempContext));
    				dTCustomPaymentsCalculation.setNumberMonths(getIntegerField("numberMonths",tempContext));
    				dTCustomPaymentsCalculation.setLineNumber(getIntegerField("lineNumber",tempContext));
    				dTCustomPaymentsCalculationList.add(dTCustomPaymentsCalculation);    				
    			} else return null;  
    		}
    		return dTCustomPaymentsCalculationList;    	
	    }  
    	return null;
    }
    
    //Общие сведения о представленных документах
    //ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTPresentedDocument
    
    public ArrayList<DTPresentedDocument> createDTPresentedDocument( XMLContext context ){   	
    	// Presented-document rows from the ware's DTPresentedDocument; 24 paths are tested, and
    	// any one present qualifies the entry.
    	if(context.getCollection("DTPresentedDocument") != null && context.getCollectionSize("DTPresentedDocument") != 0) {
    		ArrayList<DTPresentedDocument> dTPresentedDocumentList = new ArrayList<DTPresentedDocument>();
    		for (Instance temp : context.getCollection("DTPresentedDocument")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("PrDocumentModeCode.code") || tempContext.checkOneNotNull("prDocumentNumber") ||
    				tempContext.checkOneNotNull("prDocumentDate") || tempContext.checkOneNotNull("providingIndicationMark") ||
    				tempContext.checkOneNotNull("prDocumentName") || tempContext.checkOneNotNull("custDocRegNumber") ||
    				tempContext.checkOneNotNull("custDocRegNumberDate") || tempContext.checkOneNotNull("prDocumentDateOn") ||
    				tempContext.checkOneNotNull("prDocumentDateOff") || tempContext.checkOneNotNull("presentingLackingDate") ||
    				tempContext.checkOneNotNull("temporaryImportDate") || tempContext.checkOneNotNull("temporaryImportCode") ||
    				tempContext.checkOneNotNull("customsPaymentModeCodeType.code") || tempContext.checkOneNotNull("countryCode.code") ||
    				tempContext.checkOneNotNull("countryCode.alpha2") || tempContext.checkOneNotNull("customsOffice.code") ||
    				tempContext.checkOneNotNull("appNumber") || tempContext.checkOneNotNull("goodsNumericLic") ||
    				tempContext.checkOneNotNull("prefCountryCode.code") || tempContext.checkOneNotNull("prefCountryCode.alpha2") ||
    				tempContext.checkOneNotNull("PreferenciiDocID.code") || tempContext.checkOneNotNull("prefDocId1")||
    				tempContext.checkOneNotNull("prefDocId") || tempContext.checkOneNotNull("processingGoodsCost")) {
    				DTPresentedDocument dTPresentedDocument = factory.createDTPresentedDocument();
    				dTPresentedDocument.setPrDocumentModeCode(getStringField("PrDocumentModeCode.code",tempContext));
    				dTPresentedDocument.setPrDocumentNumber(getStringField("prDocumentNumber",tempContext));
    				dTPresentedDocument.setPrDocumentDate(getDateField("prDocumentDate",tempContext));
    				// providingIndicationMark goes through the decimal helper and is emitted as
    				// decimal text.
    				dTPresentedDocument.setProvidingIndicationMark(getBigDecimal("providingIndicationMark",tempContext));
    				dTPresentedDocument.setPrDocumentName(getStringField("prDocumentName",tempContext));
    				dTPresentedDocument.setCustDocRegNumber(getStringField("custDocRegNumber",tempContext));
    				dTPresentedDocument.setCustDocRegNumberDate(getDateField("custDocRegNumberDate",tempContext));
    				dTPresentedDocument.setPrDocumentDateOn(getDateField("prDocumentDateOn",tempContext));
    				dTPresentedDocument.setPrDocumentDateOff(getDateField("prDocumentDateOff",tempContext));
    				dTPresentedDocument.setPresentingLackingDate(getDateField("presentingLackingDate",tempContext));
    				dTPresentedDocument.setTemporaryImportDate(getDateField("temporaryImportDate",tempContext));
    				dTPresentedDocument.setTemporaryImportCode(getIntegerField("temporaryImportCode",tempContext));
    				dTPresentedDocument.setCustomsPaymentModeCodeType(getStringField("customsPaymentModeCodeType.code",tempContext));
    				dTPresentedDocument.setCountryCode(getStringField("countryCode.alpha2",tempContext));
    				dTPresentedDocument.setCountryCodeDigit(getStringField("countryCode.code",tempContext));
    				// The customs office is gated on presentedDocument.customsOffice.code and read
    				// from customsOffice.code.
    				dTPresentedDocument.setCustomsCode(getStringField("presentedDocument.customsOffice.code","customsOffice.code",tempContext));
    				dTPresentedDocument.setAppNumber(getIntegerField("appNumber",tempContext));
    				dTPresentedDocument.setGoodsNumericLic(getIntegerField("goodsNumericLic",tempContext));
    				dTPresentedDocument.setPrefCountryCodeDigit(getStringField("prefCountryCode.code",tempContext));
    				dTPresentedDocument.setPrefCountryCode(getStringField("prefCountryCode.alpha2",tempContext));
    				// PreferenciiDocID.code fills PrefDocId2, next to the separate prefDocId1 and
    				// prefDocId paths.
    				dTPresentedDocument.setPrefDocId2(getStringField("PreferenciiDocID.code",tempContext));
    				dTPresentedDocument.setPrefDocId1(getStringField("prefDocId1",tempContext));
    				dTPresentedDocument.setPrefDocId(getStringField("prefDocId",tempContext));
    				dTPresentedDocument.setProcessingGoodsCost(getDoubleField("processingGoodsCost",tempContext));
    				dTPresentedDocumentList.add(dTPresentedDocument);    				
    			} else return null;
    		}
    		return dTPresentedDocumentList;    	
	    }   
    	return null;
    }
        
    //Сведения о ранее представленных документах
    //ru.customs.information.customsdocuments.eecr.goodsdeclaration._1_0.dtall.DTPrecedingDocument
       
    public ArrayList<DTPrecedingDocument> createDTPrecedingDocument( XMLContext context ){    	
    	// Preceding-document rows from the ware's DTPrecedingDocument; 18 paths are tested, and
    	// any one present qualifies the entry.
    	if(context.getCollection("DTPrecedingDocument") != null && context.getCollectionSize("DTPrecedingDocument") != 0) {
    		ArrayList<DTPrecedingDocument> dTPrecedingDocumentList = new ArrayList<DTPrecedingDocument>();
    		for (Instance temp : context.getCollection("DTPrecedingDocument")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("modeCode.code") || tempContext.checkOneNotNull("precedingDocumentName") ||
    				tempContext.checkOneNotNull("sortIndex") || tempContext.checkOneNotNull("netWeightQuantity") ||
    				tempContext.checkOneNotNull("goodsQuantity") || tempContext.checkOneNotNull("SupplMeasureUnitQualifier.code") ||
    				tempContext.checkOneNotNull("SupplMeasureUnitQualifier.short") || tempContext.checkOneNotNull("basisQuantity") ||
    				tempContext.checkOneNotNull("BasisMeasureUnitQualifier.code") || tempContext.checkOneNotNull("dutyRate") ||
    				tempContext.checkOneNotNull("DutyCurrency.code") || tempContext.checkOneNotNull("exciseRate") ||
    				tempContext.checkOneNotNull("ExciseCurrency.code") || tempContext.checkOneNotNull("ExciseMode.code") ||
    				tempContext.checkOneNotNull("taxRate") || tempContext.checkOneNotNull("dutyRatePercent") ||
    				tempContext.checkOneNotNull("rawApplicationDate") || tempContext.checkOneNotNull("RawCurrency.currency")) {
    				DTPrecedingDocument dTPrecedingDocument = factory.createDTPrecedingDocument();
    				dTPrecedingDocument.setModeCode(getStringField("modeCode.code",tempContext));
    				dTPrecedingDocument.setPrecedingDocumentName(getStringField("precedingDocumentName",tempContext));
    				// The document ID is gated on precedingDocumentID and read from sortIndex as
    				// integer text, so the entry's sortIndex value becomes its ID.
    				dTPrecedingDocument.setPrecedingDocumentID(getIntegerField("precedingDocumentID","sortIndex",tempContext));
    				dTPrecedingDocument.setNetWeightQuantityPrecedingDocument(getBigDecimal("netWeightQuantity",tempContext));
    				// goodsQuantity uses the gate precedingDocument.goodsQuantity, separate from
    				// wareGroupInformation.goodsQuantity used for group rows.
    				dTPrecedingDocument.setGoodsQuantity(getDoubleField("precedingDocument.goodsQuantity","goodsQuantity",tempContext));    				
    				dTPrecedingDocument.setMeasureUnitQualifierCode(getStringField("SupplMeasureUnitQualifier.code",tempContext));
    				dTPrecedingDocument.setMeasureUnitQualifierName(getStringField("SupplMeasureUnitQualifier.short",tempContext));    				    				
    				dTPrecedingDocument.setCustomCost(getDoubleField("basisQuantity",tempContext));
    				dTPrecedingDocument.setBasisMeasureUnitQualifierCode(getStringField("BasisMeasureUnitQualifier.code",tempContext));
    				dTPrecedingDocument.setDutyRate(getDoubleField("dutyRate",tempContext));
    				dTPrecedingDocument.setDutyCurrencyCode(getStringField("DutyCurrency.code",tempContext));
    				dTPrecedingDocument.setExciseRate(getDoubleField("exciseRate",tempContext));
    				dTPrecedingDocument.setExciseCurrencyCode(getStringField("ExciseCurrency.code",tempContext));
    				dTPrecedingDocument.setExciseModeCode(getStringField("ExciseMode.code",tempContext));
    				dTPrecedingDocument.setTaxRate(getDoubleField("taxRate",tempContext));
    				dTPrecedingDocument.setDutyRatePercent(getDoubleField("dutyRatePercent",tempContext));
    				dTPrecedingDocument.setRawApplicationDate(getDateField("rawApplicationDate",tempContext));
    				// RawCurrency.currency fills CurrencyRate as decimal text.
    				dTPrecedingDocument.setCurrencyRate(getDoubleField("RawCurrency.currency",tempContext));
    				dTPrecedingDocumentList.add(dTPrecedingDocument);    				
    			} else return null;
    		}
    		return dTPrecedingDocumentList;    	
	    }   
    	return null;
    }
    
    //Сведения о контейнере	   
    public ArrayList<DTContainerNumber> createDTContainerNumber( XMLContext context ){    	
    	// Container rows from the ware's DTContainerNumber; each entry needs
    	// containerIdentificaror.
    	if(context.getCollection("DTContainerNumber") != null && context.getCollectionSize("DTContainerNumber") != 0) {
    		ArrayList<DTContainerNumber> dTContainerNumberList = new ArrayList<DTContainerNumber>();
    		for (Instance temp : context.getCollection("DTContainerNumber")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("containerIdentificaror")) {
    				DTContainerNumber dTContainerNumber = factory.createDTContainerNumber();
	    			dTContainerNumber.setContainerIdentificaror(getStringField("containerIdentificaror",tempContext));
    				dTContainerNumberList.add(dTContainerNumber);    				
    			} else return null;
    		}
    		return dTContainerNumberList;    	
	    }   
    	return null;
    }

    //Сведения об уникальном идентификационном номере единицы товара 
    public ArrayList<DTCimRange> createDTCimRange( XMLContext context ){
        // The list is allocated before the guard, but a null or empty DTCIMRange collection still
        // yields null, not this empty list.
        ArrayList<DTCimRange> cims = new ArrayList<DTCimRange>();
        if(context.getCollection("DTCIMRange") != null && context.getCollectionSize("DTCIMRange") != 0) {
    		for (Instance temp : context.getCollection("DTCIMRange")) {
    			XMLContext tempContext = new XMLContext(temp);
    			// A range entry needs a first or a last CIM ID; either one may be present alone.
    			if(tempContext.checkOneNotNull("firstCIMID") || tempContext.checkOneNotNull("lastCIMID")) {
    				DTCimRange cim = factory.createDTCimRange();
    				cim.setFirstCIMID(getStringField("firstCIMID",tempContext));
    				cim.setLastCIMID(getStringField("lastCIMID",tempContext));
    				cims.add(cim);
    			} else return null;
    		}
            return cims;	    	
	    }    	
        return null;
    }    
    
    /**
     * Description table from the ware's DTWareDescription; entries need description, which is read
     * under the gate wareDescription.description.
     */
    public ArrayList<DTWareDescriptionTable> createDTWareDescriptionTable( XMLContext context ){
        ArrayList<DTWareDescriptionTable> goods = new ArrayList<DTWareDescriptionTable>();
        // good stays null until the first qualifying entry and afterwards refers to the most
        // recently created one.
        DTWareDescriptionTable good = null;
        if(context.getCollection("DTWareDescription") != null && context.getCollectionSize("DTWareDescription") != 0) {
    		for (Instance temp : context.getCollection("DTWareDescription")) {
    			XMLContext tempContext = new XMLContext(temp);            
    			if(tempContext.checkOneNotNull("description")) {
    				good = factory.createDTWareDescriptionTable();                
    				good.setDescription(getStringField("wareDescription.description", "description", tempContext));
    				goods.add(good);
                }else return null;	    	
	    	} 
            // After the loop, the list is returned only if the last created entry is non-null and
            // its isValid() is true; isValid is not called on the earlier entries here.
            if(good != null && good.isValid()){
                return goods;
            }
    	}
    	return null;    
    }
 
    /**
     * CIM ID list from the ware's DTCIMList; each entry needs CIMID, which is also its gate.
     */
    public ArrayList<DTCimList> createDTCimList( XMLContext context ){   	
    	if(context.getCollection("DTCIMList") != null && context.getCollectionSize("DTCIMList") != 0) {
    		ArrayList<DTCimList> goods = new ArrayList<DTCimList>();
    		for (Instance temp : context.getCollection("DTCIMList")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("CIMID")) {
    				DTCimList cim = factory.createDTCimList();
    				cim.setCIMID(getStringField("CIMID",tempContext));
    				goods.add(cim);    				
    			}  else return null;
    		}
    		return goods;    	
	    }   
    	return null;
    }
    
    /**
     * Group rows from the ware's DTWareGroupInformation; the long test accepts an entry that has
     * any of the listed paths.
     */
    public ArrayList<DTWareGoupInformation> createDTWareGoupInformation( XMLContext context ){    	
    	if(context.getCollection("DTWareGroupInformation") != null && context.getCollectionSize("DTWareGroupInformation") != 0) {
    		ArrayList<DTWareGoupInformation> dTWareGoupInformationList = new ArrayList<DTWareGoupInformation>();
    		for (Instance temp : context.getCollection("DTWareGroupInformation")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("description") || tempContext.checkOneNotNull("positionNumber") ||
    				tempContext.checkOneNotNull("manufacturer") || tempContext.checkOneNotNull("tradeMark") ||
    				tempContext.checkOneNotNull("goodsMark") || tempContext.checkOneNotNull("goodsModel") ||
    				tempContext.checkOneNotNull("goodsMarking") || tempContext.checkOneNotNull("goodsStandard") ||
    				tempContext.checkOneNotNull("serialNumber") || tempContext.checkOneNotNull("goodsSort") ||
    				tempContext.checkOneNotNull("dateIssue") || tempContext.checkOneNotNull("goodsQuantity") ||
    				tempContext.checkOneNotNull("allowanceLengthQuantity") || tempContext.checkOneNotNull("allowanceLengthUnit.short") ||
    				tempContext.checkOneNotNull("allowanceLengthUnit.code") || tempContext.checkOneNotNull("allowanceWidthQuantity") ||
    				tempContext.checkOneNotNull("allowanceWidthUnit.short") || tempContext.checkOneNotNull("allowanceWidthUnit.code") ||
    				tempContext.checkOneNotNull("allowanceHeightQuantity") || tempContext.checkOneNotNull("allowanceHeightUnit.short") ||
    				tempContext.checkOneNotNull("allowanceHeightUnit.code") || tempContext.checkOneNotNull("deviationLengthQuantity") ||
    				tempContext.checkOneNotNull("deviationLengthUnit.short") || tempContext.checkOneNotNull("deviationLengthUnit.code") ||
    				tempContext.checkOneNotNull("deviationWidthQuantity") || tempContext.checkOneNotNull("deviationWidthUnit.short") ||
    				tempContext.checkOneNotNull("deviationHeightUnit.short") || tempContext.checkOneNotNull("deviationHeightQuantity") ||
    				tempContext.checkOneNotNull("deviationHeightUnit.short") || tempContext.checkOneNotNull("deviationHeightUnit.code") ||
    				tempContext.checkOneNotNull("diameterMinRangeQuantity") || tempContext.checkOneNotNull("diameterMinRangeUnit.short") ||
    				tempContext.checkOneNotNull("diameterMinRangeUnit.code") || tempContext.checkOneNotNull("diameterMaxRangeQuantity") ||
    				tempContext.checkOneNotNull("diameterMaxRangeUnit.short") || tempContext.checkOneNotNull("diameterMaxRangeUnit.code") ||
    				tempContext.checkOneNotNull("contractVolumeQuantity") || tempContext.checkOneNotNull("contractVolumeUnit.short") ||
    				tempContext.checkOneNotNull("contractVolumeUnit.code") || tempContext.checkOneNotNull("factVolumeQuantity") ||
    				tempContext.checkOneNotNull("factVolumeUnit.short") || tempContext.checkOneNotNull("factVolumeUnit.code") ||
    				tempContext.checkOneNotNull("MeasureUnitQualifierName.code") || tempContext.checkOneNotNull("MeasureUnitQualifierName.short")) {
    				DTWareGoupInformation dTWareGoupInformation = factory.createDTWareGoupInformation();
    				// Description and goodsQuantity use gates prefixed with wareGroupInformation.;
    				// every other field gates on its bare path.
    				dTWareGoupInformation.setDescription(getStringField("wareGroupInformation.description","description",tempContext));
    				dTWareGoupInformation.setPositionNumber(getIntegerField("positionNumber",tempContext));
    				dTWareGoupInformation.setManufacturer(getStringField("manufacturer",tempContext));
    				dTWareGoupInformation.setTradeMark(getStringField("tradeMark",tempContext));
    				dTWareGoupInformation.setGoodsMark(getStringField("goodsMark",tempContext));
    				dTWareGoupInformation.setGoodsModel(getStringField("goodsModel",tempContext));    				
    				dTWareGoupInformation.setGoodsMarking(getStringField("goodsMarking",tempContext));
    				dTWareGoupInformation.setGoodsStandard(getStringField("goodsStandard",tempContext));
    				dTWareGoupInformation.setSerialNumber(getStringField("serialNumber",tempContext));    				
    				dTWareGoupInformation.setGoodsSort(getStringField("goodsSort",tempContext));
    				dTWareGoupInformation.setDateIssue(getDateField("dateIssue",tempContext));
    				dTWareGoupInformation.setGoodsQuantity(getBigDecimal("wareGroupInformation.goodsQuantity","goodsQuantity",tempContext));
    				// Dimension quantities go through getBigDecimal, so their text keeps the scale
    				// delivered by the context.
    				dTWareGoupInformation.setAllowanceLengthQuantity(getBigDecimal("allowanceLengthQuantity",tempContext));
    				dTWareGoupInformation.setAllowanceLengthUnitShort(getStringField("allowanceLengthUnit.short",tempContext));
    				dTWareGoupInformation.setAllowanceLengthUnitCode(getStringField("allowanceLengthUnit.code",tempContext));
    				dTWareGoupInformation.setAllowanceWidthQuantity(getBigDecimal("allowanceWidthQuantity",tempContext));
    				dTWareGoupInformation.setAllowanceWidthUnitShort(getStringField("allowanceWidthUnit.short",tempContext));    				
    				dTWareGoupInformation.setAllowanceWidthUnitCode(getStringField("allowanceWidthUnit.code",tempContext));
    				dTWareGoupInformation.setAllowanceHeightQuantity(getBigDecimal("allowanceHeightQuantity",tempContext));
    				dTWareGoupInformation.setAllowanceHeightUnitShort(getStringField("allowanceHeightUnit.short",tempContext));    				
    				dTWareGoupInformation.setAllowanceHeightUnitCode(getStringField("allowanceHeightUnit.code",tempContext));
    				dTWareGoupInformation.setDeviationLengthQuantity(getBigDecimal("deviationLengthQuantity",tempContext));
    				dTWareGoupInformation.setDeviationLengthUnitShort(getStringField("deviationLengthUnit.short",tempContext));    				
    				dTWareGoupInformation.setDeviationLengthUnitCode(getStringField("deviationLengthUnit.code",tempContext));    				
    				dTWareGoupInformation.setDeviationWidthQuantity(getBigDecimal("deviationWidthQuantity",tempContext));
    				dTWareGoupInformation.setDeviationWidthUnitShort(getStringField("deviationWidthUnit.short",tempContext));
    				dTWareGoupInformation.setDeviationWidthUnitCode(getStringField("deviationWidthUnit.code",tempContext));				
    				dTWareGoupInformation.setDeviationHeightQuantity(getBigDecimal("deviationHeightQuantity",tempContext));
    				dTWareGoupInformation.setDeviationHeightUnitShort(getStringField("deviationHeightUnit.short",tempContext));
    				dTWareGoupInformation.setDeviationHeightUnitCode(getStringField("deviationHeightUnit.code",tempContext));				
    				dTWareGoupInformation.setDiameterMinRangeQuantity(getBigDecimal("diameterMinRangeQuantity",tempContext));
    				dTWareGoupInformation.setDiameterMaxRangeQuantity(getBigDecimal("diameterMaxRangeQuantity",tempContext));    				 
    				dTWareGoupInformation.setContractVolumeQuantity(getBigDecimal("contractVolumeQuantity",tempContext));
    				dTWareGoupInformation.setContractVolumeUnitShort(getStringField("contractVolumeUnit.short",tempContext));
    				dTWareGoupInformation.setContractVolumeUnitCode(getStringField("contractVolumeUnit.code",tempContext));    				
    				dTWareGoupInformation.setFactVolumeQuantity(getBigDecimal("factVolumeQuantity",tempContext));    				
    				dTWareGoupInformation.setFactVolumeUnitShort(getStringField("factVolumeUnit.short",tempContext));
    				dTWareGoupInformation.setFactVolumeUnitCode(getStringField("factVolumeUnit.code",tempContext));    				
    				// MeasureUnitQualifierName.code fills the code setter and
    				// MeasureUnitQualifierName.short fills the name setter.
    				dTWareGoupInformation.setMeasureUnitQualifierCode(getStringField("MeasureUnitQualifierName.code",tempContext));
    				dTWareGoupInformation.setMeasureUnitQualifierName(getStringField("MeasureUnitQualifierName.short",tempContext));    				
    				dTWareGoupInformationList.add(dTWareGoupInformation);    				
    			}  else return null;
    		}
    		return dTWareGoupInformationList;    	
	    }   
    	return null;
    }
    
    /**
     * IPO rows from the ware's DTWareIPO; any of five paths qualifies an entry.
     */
    public ArrayList<DTWareIpo> createDTWareIpo (XMLContext context) {    	
    	if(context.getCollection("DTWareIPO") != null && context.getCollectionSize("DTWareIPO") != 0) {
    		ArrayList<DTWareIpo> dTWareIpoList = new ArrayList<DTWareIpo>();
    		for (Instance temp : context.getCollection("DTWareIPO")) {
    			XMLContext tempContext = new XMLContext(temp);
    			if(tempContext.checkOneNotNull("ipoRegistryType") || tempContext.checkOneNotNull("ipoCountryCode.code") ||
    				tempContext.checkOneNotNull("ipoCountryCode.alpha2") || tempContext.checkOneNotNull("ipoCountryCode.short") ||
    				tempContext.checkOneNotNull("ipoRegistrationNumber")) {
    				DTWareIpo dTWareIpo = factory.createDTWareIpo();
    				// Each IPO field is gated on the same bare path it reads.
    				dTWareIpo.setRegistryType(getStringField("ipoRegistryType",tempContext));
    				dTWareIpo.setCountryCodeDigit(getStringField("ipoCountryCode.code",tempContext));
    				dTWareIpo.setCountryCode(getStringField("ipoCountryCode.alpha2",tempContext));
    				dTWareIpo.setCountryCodeShort(getStringField("ipoCountryCode.short",tempContext));
    				dTWareIpo.setRegistrationNumber(getStringField("ipoRegistrationNumber",tempContext));
    				dTWareIpoList.add(dTWareIpo);    				
    			}  else return null;
    		}
    		return dTWareIpoList;    	
	    }   
    	return null;
    }
}
