/*
 * Validates one customs transit declaration instance by running a fixed sequence of field checks
 * and recording errors and warnings through the inherited register methods. validate calls
 * validateDeclarationPart, which reads the declaration date once and passes it to the currency and
 * classifier lookups. Transport, filler, carrier, guarantee, ware and reload checks go to separate
 * control classes, and their results are appended to the same errors() list. Loops over wares,
 * contacts and reloads run between beginSection and endSection, with setIndexForSection per item,
 * so each message carries the item's number. The parameters map supplies the user settings under
 * "userValues" and the servlet request under "REQUEST".
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.configurator.Instance;
import org.configurator.Type;

/**
 * Findings from the checks here and from the nested controls end up in the one list returned by
 * errors().
 */
public class TDDeclarationControl extends AbstractControl {
	
	private static final int WEIGHT_SCALE = 6;
	/**
	 * Both header-versus-wares cost comparisons round to two places HALF_UP. A wares sum of 99.996
	 * and a header of 100.0 both become 100.00 and count as equal.
	 */
	private static final int COST_SCALE = 2;
	private static final int CURRENCY_SCALE = 4;

	/**
	 * Runs every declaration check and returns the accumulated list, which includes the errors
	 * appended by the nested controls.
	 */
	@Override
	public List<ControlError> validate(Map<String, Object> parameters, Type type, Instance in) {

		validateDeclarationPart(in, parameters, type);

		return errors();
	}

    @SuppressWarnings("unchecked")
    private void validateDeclarationPart(Instance in, Map<String, Object> parameters, Type type) {
    	
    	// The same date is used for the border office check, the expected currency quantity and
    	// both currency classifier lookups.
    	Date declDate = (Date)Util.get(in, "declarationDate");

		// The classifier code is checked only when the required movement code is present, so an
		// empty field produces one error rather than two.
		if ( validateRequiredField(in, "", "ТД.0.1", "Movement.code") )
			validateClassifierCodeField(parameters, type, null, in, "", "ТД.0.2", "Movement");
		
		validateCommonBorderCustomsFields(parameters, type, declDate, in, "", "ТД.0.3", "customsOffice", (short)1);
		
		// The surname check only warns. It compares case-insensitively and is skipped when the
		// user settings have no "Фамилия" entry.
		if (!IsEmptyProcedures.isEmptyOrNull(in, "filler.surname")){
			HashMap<String, String> userValues = (HashMap<String, String>)parameters.get("userValues");
			String userSurname = userValues.get("Фамилия");
			String declSurname = (String)Util.get(in, "filler.surname");
			if (userSurname != null && !declSurname.equalsIgnoreCase(userSurname)){
				registerWarning("Обратите внимание. Графа 50. Сведения в поле \"Фамилия\" (" + declSurname+") не совпадают со сведениями указанными в разделе  \"Настройки пользователя\"(" + userSurname+")", "filler.surname", "ТД.1.1");
			}
		}		
		
		// Instances whose name contains "Mpo" are exempt. Any other instance fails only when the
		// field is non-empty and holds something other than exactly "ФЛ".
		if (!in.getName().contains("Mpo") && !IsEmptyProcedures.isEmptyOrNull(in, "customsModeCodeMPO") && !"ФЛ".equals(Util.get(in, "customsModeCodeMPO")))
			registerError("Подраздел 2 графы 1 должен быть не заполнен или содержать значение \"ФЛ\".", "customsModeCodeMPO", "ТД.1.1");
		
		// Outside the three EPI instance types, the electronic document sign must be one of the
		// two listed values. An empty sign fails too.
		if ( !Util.instanceOf(in, "TDImEPI") && !Util.instanceOf(in, "TDTrEPI") && !Util.instanceOf(in, "TDTrNoTsEPI") ){
			if (IsEmptyProcedures.isEmptyOrNull(in, "ElectronicDocumentSign") 
					|| (!"ЭД".equals(Util.get(in, "ElectronicDocumentSign")) && !"ОО".equals(Util.get(in, "ElectronicDocumentSign")))){
				registerError("Элемент должен содержать значение \"ЭД\", если ТД формируется в виде электронного документа, в остальных случаях \"ОО\".", "ElectronicDocumentSign", "КДТ.1.2");
			}
		}
		
		// An empty organisation name means the sender is treated as an individual, so the identity
		// document number is checked instead.
		if ( IsEmptyProcedures.isEmptyOrNull(in, "sender.name") ){
			
			validatePasportNumber(in, "Графа 2 (Физическое лицо)", "ТД.2.1", "senderIdCard.number", "senderIdentityCard.code");
		}
		
		// Each postal code is validated only when filled, because validatePostalCode reads the
		// value without a null guard.
		if ( !IsEmptyProcedures.isEmptyOrNull(in, "senderIdCard.postalCode") && !validatePostalCode(in, "senderIdCard.postalCode") )			
			registerError("Графа 2 (Физическое лицо). Поле \"Почтовый индекс\" содержит недопустимые символы.", "senderIdCard.postalCode", "ТД.2-ФЛ.5");
		
		if ( !IsEmptyProcedures.isEmptyOrNull(in, "sender.postalCode") && !validatePostalCode(in, "sender.postalCode") )			
			registerError("Графа 2. Поле \"Почтовый индекс\" содержит недопустимые символы.", "sender.postalCode", "ТД.2.5");
		
		if ( !IsEmptyProcedures.isEmptyOrNull(in, "senderBranch.postalCode") && !validatePostalCode(in, "senderBranch.postalCode") )  			
			registerError("Графа 2 (Обособленное подразделение). Поле \"Почтовый индекс\" содержит недопустимые символы.", "senderBranch.postalCode", "ТД.2-ОП.5");
		
		// кол-во товаров
		int waresCount = Util.getCollectionSize(in, "wares");
  		// A declaration whose wares collection has size 0 gets an error attached to the wareAmount
  		// field.
  		if(waresCount == 0)
 			registerError("Графа 5. Декларация должна содержать не менее одного товара.", "wareAmount", "ТД.5.1");
 		
 		// Графа 6 - Количество мест
		if ( validateRequiredField( in, "Графа 6", "ТД.6.1", "placeCount") ){
			
			// The package counts of all wares are summed as a BigDecimal and compared with the
			// header count. With placeCount 5, a sum of 7 gives an error carrying 7 as the
			// expected value, a sum of 3 gives a warning, and a sum of 5 passes.
			BigDecimal pakageQuantitySum = SumProcedures.getSumOfIntegerFieldsInSet(in, "wares", "pakageQuantity");
			BigDecimal placeCount = new BigDecimal((Integer)Util.get(in, "placeCount"));
	
			if ( pakageQuantitySum.compareTo(placeCount) > 0 )
				registerError("Количество мест (Графа 6) ( = " + Format.c(placeCount) + ") должно быть не меньше, чем сумма грузовых мест в товарах (графа 31) ( = " + Format.c(pakageQuantitySum) + ").", "placeCount", "ТД.6.2", pakageQuantitySum.intValue());
			
			else if ( pakageQuantitySum.compareTo(placeCount) != 0 )
				registerWarning("Количество мест (Графа 6) ( = " + Format.c(placeCount) + ") не равно сумме грузовых мест в товарах ( = " + Format.c(pakageQuantitySum) + ").", "placeCount", "ТД.6.3", pakageQuantitySum.intValue());
		} 
		 		
		// Графа 8 - Получатель
		
		if ( IsEmptyProcedures.isEmptyOrNull(in, "recipient.name") ){
			
			validatePasportNumber(in, "Графа 8 (Физическое лицо)", "ТД.8.1", "recipientIdCard.number", "recipientIdentityCard.code");
		}
		
		if ( !IsEmptyProcedures.isEmptyOrNull(in, "recipientIdCard.postalCode") && !validatePostalCode(in, "recipientIdCard.postalCode") )			
			registerError("Графа 8 (Физическое лицо). Поле \"Почтовый индекс\" содержит недопустимые символы.", "recipientIdCard.postalCode", "ТД.8-ФЛ.5");
		
		if ( !IsEmptyProcedures.isEmptyOrNull(in, "recipient.postalCode") && !validatePostalCode(in, "recipient.postalCode") )			
			registerError("Графа 8. Поле \"Почтовый индекс\" содержит недопустимые символы.", "recipient.postalCode", "ТД.8.5");
		
		if ( !IsEmptyProcedures.isEmptyOrNull(in, "recipientBranch.postalCode") && !validatePostalCode(in, "recipientBranch.postalCode") )  			
			registerError("Графа 8 (Обособленное подразделение). Поле \"Почтовый индекс\" содержит недопустимые символы.", "recipientBranch.postalCode", "ТД.8-ОП.5");
		
		// Filling either the registration country or the branch country is enough.
		if ( IsEmptyProcedures.isEmptyOrNull(in, "recipientOrgRegCountryCode.code") && IsEmptyProcedures.isEmptyOrNull(in, "recipientOrgBranchCountry.code") )
			registerError("Графа 8 (Получатель). Поле \"Страна регистрации\" должно быть заполнено.", "recipientOrgRegCountryCode.code", "ТД.8.1");
		
		// Filling any one of the organisation name, the branch name or the individual's full name
		// satisfies the check.
		if ( IsEmptyProcedures.isEmptyOrNull(in, "recipient.name") && IsEmptyProcedures.isEmptyOrNull(in, "recipientBranch.name") && IsEmptyProcedures.isEmptyOrNull(in, "recipientIdCard.FIO") )
			registerError("Графа 8 (Получатель). Поле \"Наименование\" должно быть заполнено.", "recipient.name", "ТД.8.3");
		
		// сумма по всем товарам

		if (!IsEmptyProcedures.isEmptyOrNull(in, "customCost")){
			// new BigDecimal(double) keeps the exact binary value, so both sides are rounded to
			// COST_SCALE before compareTo. For example, wares of 10.004 and 20.003 sum to 30.007,
			// which rounds to 30.01 and matches a header of 30.01.
			BigDecimal customCostSum = SumProcedures.getSumOfDoubleFieldsInSet(in, "wares", "customCost").setScale(COST_SCALE, RoundingMode.HALF_UP);
			Double customCost = (Double)Util.get(in, "customCost");		
			if ( customCost == null || customCostSum.compareTo(new BigDecimal(customCost.doubleValue()).setScale(COST_SCALE, RoundingMode.HALF_UP)) != 0 )
				registerError("Значение общей таможенной стоимости ( = " + Format.cc(customCost) + ") не равно значению суммы таможенных стоимостей по каждому товару ( = " + Format.cc(customCostSum.doubleValue()) + ").", "customCost", "ТД.12.2", customCostSum.doubleValue());
		}
		
		// валидация графы 15
		validateRequiredFields(in, "Графа 15", "ТД.15.1", "DispatchCountry.alpha2", "DispatchCountry.short");
		validateCountryFields(parameters, type, null, in, "Графа 15", "ТД.15.2", "DispatchCountry");
		
		// валидация графы 17
		validateRequiredFields(in, "Графа 17", "ТД.17.1", "DestinationCountry.alpha2", "DestinationCountry.short");
		validateCountryFields(parameters, type, null, in, "Графа 17", "ТД.17.2", "DestinationCountry");
		
		// Transport errors are appended at this point, so they sit between the column 17 and
		// column 22 findings in the result list.
		validateTransportPart(in, parameters, type);
		
		// валидация графы 22
		validateRequiredFields(in, "Графа 22", "ТД.22.1", "currency.alpha3");
			
		validateCurrencyFields(parameters, type, null, in, "Графа 22", "ТД.22.2", "currency");
			
		// The invoice total follows the same rounding rule as the customs cost: the wares'
		// invoiceCost sum and totalCost are both rounded to two places before comparing.
		if ( validateRequiredField(in, "Графа 22", "ТД.22.3", "totalCost") ){
				
			BigDecimal invoiceCostSum = SumProcedures.getSumOfDoubleFieldsInSet(in, "wares", "invoiceCost").setScale(COST_SCALE, RoundingMode.HALF_UP);
			Double totalCost = (Double)Util.get(in, "totalCost");
			if ( totalCost == null || invoiceCostSum.compareTo(new BigDecimal(totalCost.doubleValue()).setScale(COST_SCALE, RoundingMode.HALF_UP)) != 0 )
				registerError("Графа 22 \"Валюта и общая сумма по счету\". Значение общей фактурной стоимости ( = " + Format.cc(totalCost) + ") не равно значению суммы фактурных стоимостей по каждому товару ( = " + Format.cc(invoiceCostSum.doubleValue()) + ").", "totalCost", "ТД.22.4", invoiceCostSum.doubleValue());
		}
		
		// Графа 23
		if ( IsEmptyProcedures.isEmptyOrNull(in, "currencyRatio") || (Integer)Util.get(in, "currencyRatio") <= 0 )
			registerWarning("Графа 23. Поле \"Количество валюты\" должно быть заполнено для расчета платежей и принимать значение больше 0.", "currencyRatio", "ТД.23.1");
		else{
			if(!IsEmptyProcedures.isEmptyOrNull(in, "currency.alpha3")){
				String currencyCode = (String)Util.get(in, "currency.alpha3");
				Integer currencyQuantity = (Integer)Util.get(in, "currencyRatio");
				int exchangeQuantity = CurrencyUtil.getCurrencyExchangeQuantityByAlphaCode(currencyCode, declDate);
				// Unboxes currencyQuantity, so values are compared rather than references. A
				// declared quantity of 1 against an official quantity of 100 warns and carries
				// 100.
				if (exchangeQuantity != currencyQuantity){
					registerWarning("Графа 23. Для валюты с кодом " + currencyCode + " значение поля \"Количество валюты\" равно " + Format.c(currencyQuantity) + ". "+ 
							"НБ РБ указывает курс для данной валюты в количестве " + Format.c(exchangeQuantity) + " ед.", "currencyRatio", "ТД.23.2", exchangeQuantity);			
				}
			}
		}

		// проверка графа 23: Курс валюты
		if ( IsEmptyProcedures.isEmptyOrNull(in, "currencyExchange.currency") )
			registerWarning("Графа 23. Поле \"Курс валюты\" должно быть заполнено для расчета платежей.", "currencyExchange.currency", "ТД.23.3");
		else {
			// The rate lookup needs the classifier's own code, so the currency is first resolved
			// by its alpha-3 code on the declaration date. If no classifier entry is found, no
			// rate warning is raised.
			Instance currency = ClassifierProcedures.getCurrencyClassifierByAlpha3(parameters, in, type, "currency.alpha3", declDate);
			if (currency != null){
				Object exchangeRate = ClassifierProcedures.getCurrencyExchangeRateOnDate(parameters, type, declDate, (String)Util.get(currency, "code"));
				if (exchangeRate == null) registerWarning("Не заполнен курс " + Format.c(Util.get(in, "currency.alpha3")) + " в справочнике курсов валют на дату cоставления ТД.", "currencyExchange.currency", "ТД.23.4");
			}
		}
		
		// Графа 31
		validateWares(in, parameters, type);
		
		// A guarantee with measure 07 takes precedence over 08. With 07, only a BY declarant must
		// have a code. With 08, a declarant from a filled non-BY country needs a foreign unique
		// number, and every other declarant needs a code.
		if ( EqualsProcedures.isExistsAtLeastOneValueInSet(in, "measure.code", "TDGuarantee", new String[]{"07"}) ){
			if (EqualsProcedures.isEquals(in, "declarantOrgRegCountryCode.alpha2", "BY")){
				validateRequiredField(in, "Графа 50 \"Принципал\"", "ТД.50.37", "declarant.code");
			} 
		}else if ( EqualsProcedures.isExistsAtLeastOneValueInSet(in, "measure.code", "TDGuarantee", new String[]{"08"}) ){
			if (!IsEmptyProcedures.isEmptyOrNull(in, "declarantOrgRegCountryCode.alpha2") && !EqualsProcedures.isEquals(in, "declarantOrgRegCountryCode.alpha2", "BY")){
				if(validateRequiredField(in, "Графа 50 \"Принципал\"", "ТД.50.39", "declarantForeign.uniqueNumber")){
					String uniqueNumber = (String)Util.get(in, "declarantForeign.uniqueNumber");
					// Length is measured after trimming, so " ABC1234567 " has length 10 and
					// passes.
					if(uniqueNumber.trim().length() < 10 || uniqueNumber.trim().length() > 12)
						registerError("Графа 50 \"Принципал\". Поле \"Уникальный номер\" должно содержать от 10 до 12 символов.", "declarantForeign.uniqueNumber", "ТД.50.40");
				}
			}else{
				validateRequiredField(in, "Графа 50 \"Принципал\"", "ТД.50.38", "declarant.code");
			}
		}		
		
		// Графа 50
		
		if ( IsEmptyProcedures.isEmptyOrNull(in, "declarantOrgRegCountryCode.code") )
			registerError("Графа 50 \"Принципал\". Поле \"Код страны\" должно быть заполнено.", "declarantOrgRegCountryCode.code", "ТД.50.1");
		
		if ( IsEmptyProcedures.isEmptyOrNull(in, "senderOrgRegCountryCode.code") )
			registerError("Графа 2 \"Отправитель\". Поле \"Код страны\" должно быть заполнено.", "senderOrgRegCountryCode.code", "ТД.2.1");
		
		// With no filler contract number, the declarant code must match, as checked by
		// Util.equalsUUIDvsString, the request taken from the "REQUEST" parameter. A missing code
		// warns as well.
		if( IsEmptyProcedures.isEmptyOrNull(in, "fillerContractNumber")){
			String declarantCode = (String) Util.get(in, "declarant.code");
			if ( declarantCode == null || !Util.equalsUUIDvsString((HttpServletRequest)parameters.get("REQUEST"), declarantCode))
				registerWarning("Несоответствие лица представляющего декларацию, с лицом, указанным в качестве декларанта таможенной процедуры таможенного транзита, либо являющимся таможенным представителем и (или) ассоциацией международных автомобильных перевозчиков.", "declarant.code", "ТД.50.41");
		}
		
		if ( IsEmptyProcedures.isEmptyOrNull(in, "declarant.name") ){
			
			validatePasportNumber(in, "Графа 50 \"Принципал\" (физическое лицо)", "ТД.50.36", "declarantIdCard.number", "declarantIdentityCard.code");
		}
		
		if ( !IsEmptyProcedures.isEmptyOrNull(in, "declarantIdCard.postalCode") && !validatePostalCode(in, "declarantIdCard.postalCode") )			
			registerError("Графа 50 \"Принципал\" (физическое лицо) . Поле \"Почтовый индекс\" содержит недопустимые символы.", "declarantIdCard.postalCode", "ТД.50-ФЛ.36");
		
		if ( !IsEmptyProcedures.isEmptyOrNull(in, "declarant.postalCode") &&  !validatePostalCode(in, "declarant.postalCode") )			
			registerError("Графа 50 \"Принципал\"  . Поле \"Почтовый индекс\" содержит недопустимые символы.", "declarant.postalCode", "ТД.50.36");
		
		if ( !IsEmptyProcedures.isEmptyOrNull(in, "declarantBranch.postalCode") && !validatePostalCode(in, "declarantBranch.postalCode") )  			
			registerError("Графа 50 \"Принципал\" (Обособленное подразделение) . Поле \"Почтовый индекс\" содержит недопустимые символы.", "declarantBranch.postalCode", "ТД.50-ОП.36");
		
		if ( !IsEmptyProcedures.isEmptyOrNull(in, "driver.number") && IsEmptyProcedures.isEmptyOrNull(in, "driverIdentityCard.code"))
			registerWarning("Обратите внимание! В разделе \"Информация о водителе\" сведения в поле \"Код вида документа\" должны быть заполнены, так как заполнено поле \"Номер\".", "driverIdentityCard.code", "");
				
		// Contacts are validated inside their own section so that each format error is numbered by
		// the contact's sortIndex.
		if(Util.getCollection(in, "TDContactListDeclarant") == null || Util.getCollection(in, "TDContactListDeclarant").size() == 0 ){
			registerError("Графа 50 \"Принципал\". Контактные реквизиты должны быть заполнены.", "TDContactListDeclarant", "ТД.50.10");
		}else {
			Collection<Instance> contacts = Util.getCollection(in,"TDContactListDeclarant");
			beginSection("TDContactListDeclarant", "Контакт графа50 №: ");
			validateContact(in, "TDContactListDeclarant", contacts, "Контанты заполнителя должны быть заполнены");
			endSection("TDContactListDeclarant");
		}
		
		validateFilledPerson(in, parameters, type);
		
		// A contract number in column 50 requires a presented document with mode code 11002 on
		// some ware. Otherwise only a warning is raised.
		if( !IsEmptyProcedures.isEmptyOrNull(in, "fillerContractNumber") && !checkCode44graph(in, "11002")){
			registerWarning("Графа 44. Должен быть указан договор с таможенными представителем под кодом 11002, так как договор заявлен в гр.50.", "fillerContractNumber", "ТД.50");
		}
		
		if( !IsEmptyProcedures.isEmptyOrNull(in, "fillerContractNumber") && !"ОО".equals(Util.get(in, "ElectronicDocumentSign"))){
			registerWarning("Графа 1. Признак электронного документа должен содержать значение ОО, так как " +
					" договор с таможенным представителем заявлен в гр.50.", "ElectronicDocumentSign", "ТД.1");
		}
		
		validateCarrier(in, parameters, type);
		
		validateGuaranteePart(in, parameters, type);
		// Set when the first guarantee with measure code 07 is found. Combined with the absence of
		// a document under code 11005, it triggers the forwarder warning.
		Boolean countMeasureCode_07 = false;
		
		Collection<Instance> docsGuarantee = (Collection<Instance>)Util.get(in, "TDGuarantee");
		if ( docsGuarantee != null && !docsGuarantee.isEmpty()){
			for ( Instance docGuarantee : docsGuarantee){
				if ( EqualsProcedures.isEquals(docGuarantee, "measure.code", "07")){
					countMeasureCode_07 = true;
					break;
				}
				
			}
			
		}
		if (!checkCode44graph(in, "11005") && countMeasureCode_07){
			registerWarning("Обратите внимание. Гр. 44. Если декларантом ТПТТ выступает экспедитор, то должен быть заявлен договор транспортной экспедиции под кодом 11005", "", "ТД.52");
		}
		
		// Графа 53
		validateDeliveryCustoms(in, parameters, type);
		
		// The operator country is required only when an operator registry document number is
		// filled.
		if ( IsEmptyProcedures.isEmptyOrNull(in, "deliveryOperatorCountry.code") && !IsEmptyProcedures.isEmptyOrNull(in, "deliveryOperatorRegistryDocNumber") )
			registerError("Графа 53 \"Орган и страна назначения\". Поле \"Страна\" должно быть заполнено.", "deliveryOperatorCountry.code", "");
		
		// Compares the two office codes with equals, and only when both are present. A mismatch
		// produces only a warning.
		if (!IsEmptyProcedures.isEmptyOrNull(in, "destinationCustomsOffice.code") && !IsEmptyProcedures.isEmptyOrNull(in, "deliveryCustomsOffice.code"))
			if (!Util.get(in, "destinationCustomsOffice.code").equals(Util.get(in, "deliveryCustomsOffice.code")))
				registerWarning("Обратите внимание! Графа D. \"Таможенный орган назначения\" " + Util.get(in, "destinationCustomsOffice.code") + 
						" не совпадает с кодом ПТО " + Util.get(in, "deliveryCustomsOffice.code") + " из графы 53 \"Таможенные учреждения назначения\".", "destinationCustomsOffice.code", "ТД.D.1");
		
		// Filling the registry document number always produces this reminder, whatever the other
		// fields hold.
		if (!IsEmptyProcedures.isEmptyOrNull(in, "deliveryOperatorRegistryDocNumber"))
			registerWarning( "Обратите внимание: Сведения об УЭО заполняются только в том случае," +
					" если товар следует в ЗТК УЭО", "deliveryOperatorRegistryDocNumber", "ТД.D.1");

		// валидация таблицы "Перегрузка"
		validateReload(in, parameters, type);
		
		// Spaces are stripped first, so any remaining whitespace such as a tab or newline, or any
		// semicolon, fails. "A1; B2" becomes "A1;B2" and fails, while "A1, B2" becomes "A1,B2" and
		// passes.
		if (Util.get(in, "sealNumber") != null){
			try {
				if (((String)Util.get(in, "sealNumber")).replaceAll(" ", "").matches("(?s).*[;\\s].*")) {
					registerError("Номера пломб должны быть внесены через \",\".", "sealNumber","" );
				}
			}catch(Exception e) {
				registerError("Номера пломб должны быть внесены через \",\".", "sealNumber","" );
			}

		}
		
    }

	@SuppressWarnings("unchecked")
	private void validateTransportPart(Instance in, Map<String, Object> parameters, Type type) {
		
		// Each delegate is a fresh control whose returned list is appended wholesale to this
		// control's errors.
		errors().addAll(new TDTransportControl().validate(parameters, type, in));
	}
	
	@SuppressWarnings("unchecked")
	private void validateFilledPerson(Instance in, Map<String, Object> parameters, Type type) {
		
		errors().addAll(new TDFilledPersonControl().validate(parameters, type, in));
	}
    
	@SuppressWarnings("unchecked")
	private void validateCarrier(Instance in, Map<String, Object> parameters, Type type) {
    	
	    errors().addAll(new TDCarrierControl().validate(parameters, type, in));
	}
	
	@SuppressWarnings("unchecked")
	private void validateGuaranteePart(Instance in, Map<String, Object> parameters, Type type) {
    	
	    errors().addAll(new TDGuaranteeControl().validate(parameters, type, in));
	}
	
	// Валидация графы 53 
    private void validateDeliveryCustoms(Instance in, Map<String, Object> parameters, Type type) {
    	
		// All four delivery office and country fields are required. The classifier and country
		// checks run after this whether or not the required check found gaps.
		validateRequiredFields(in, "Графа 53 \"Таможенные учреждения назначения\"", "ТД.53.1", "deliveryCustomsOffice.code", "deliveryCustomsOffice.name", "deliveryCustomsCountry.code", "deliveryCustomsCountry.alpha2");
			
		validateClassifierCodeField(parameters, type, null, in, "Графа 53 \"Таможенные учреждения назначения\"", "ТД.53.2", "deliveryCustomsOffice");
		validateCountryFields(parameters, type, null, in, "Графа 53 \"Таможенные учреждения назначения\"", "ТД.53.3", "deliveryCustomsCountry");
	}
    
    
	@SuppressWarnings("unchecked")
	// валидация товаров
	private void validateWares(Instance in, Map<String, Object> parameters, Type type) {
		Collection<Instance> wares = (Collection<Instance>) Util.get(in, "wares");
		if (wares != null) {
			beginSection("wares", "Товар № ");
			try {
				for (Instance ware : wares) {
					// The ware index is read through Format.c and parsed as an integer. A
					// non-numeric index throws NumberFormatException, and the finally block still
					// closes the section.
					Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
					setIndexForSection("wares", wareIndex);
					validateWarePart(ware, parameters, type);
				}
			} finally {
				endSection("wares");
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private void validateReload(Instance in, Map<String, Object> parameters, Type type) {
		Collection<Instance> reload = (Collection<Instance>) Util.get(in, "TDReloadTransport");
		if (reload != null) {
			beginSection("TDReloadTransport", "Перегрузка № ");
			try {
				for (Instance rel : reload) {
					// A reload without a readable sortIndex is numbered 0; the section is closed in
					// finally whatever the loop throws.
					Integer relIndex;
					try {
						relIndex = Integer.valueOf(Format.c(Util.get(rel, "sortIndex")));
					} catch (NumberFormatException e) {
						relIndex = null;
					}
					if(relIndex == null)
					{
						relIndex = 0;
					}
					setIndexForSection("TDReloadTransport", relIndex);
					validateReloadTransport(rel, parameters, type);
				}
			} finally {
				endSection("TDReloadTransport");
			}
		}
		
	}

	@SuppressWarnings({ "unchecked" })
	private void validateReloadTransport(Instance reload, Map<String, Object> parameters, Type type) {	

		// The nested reload control receives nameResolver(), as the ware control does, so its
		// messages can resolve field names in the current section context.
		errors().addAll(new TDReloadControl().validate(nameResolver(), parameters, type, reload));
	}
	
	@SuppressWarnings({ "unchecked" })
	private void validateWarePart(Instance ware, Map<String, Object> parameters, Type type) {
		
		errors().addAll(new TDWareControl().validate(nameResolver(), parameters, type, ware));		
	}    

    
    /**
     * Accepts only ASCII letters, digits and hyphens. "220-004" passes, while "220 004" fails on
     * the space. An empty string passes because the loop never runs.
     */
    private boolean validatePostalCode(Instance in, String value) {		
		
    	String q = (String)Util.get(in, value);
		for (int i=0; i<q.length(); i++) {
			if (((q.charAt(i)>='a' && q.charAt(i)<='z') || 
			(q.charAt(i)>='A' && q.charAt(i)<='Z') ||  
			(q.charAt(i)>='0' && q.charAt(i)<='9') ||
			(q.charAt(i)=='-'))==false)
				return false;
		}
		return true;
	}

    /**
     * The sortIndex of each contact becomes its section index, defaulting to 0 when absent. Only
     * TE and FX contacts with both code and value set are format-checked.
     */
    protected void validateContact(Instance instance, String collectionName, Collection<Instance> contacts, String errorMessageText) {
		String pattern;
		String number;
		Short index;
		String code;

		for (Instance contact : contacts) {
			index = (Short) Util.get(contact, "sortIndex");
			if (index == null){
				index = (short)0;
			}
			setIndexForSection(collectionName, index);

			// The non-short-circuit & evaluates both lookups, but the result is the same as with
			// &&.
			boolean r = (Util.get(contact, "code") != null & Util.get(contact, "contact") != null);
			if (r) {
				code = (String) Util.get(contact, "code");
				if (code.equals("TE") || code.equals("FX")){
					// Requires an optional plus sign, three digits, a space, two digits, a space,
					// four digits and at least one more character. "+375 29 1234567" matches,
					// while "+375 29 1234" fails because nothing follows the four digits.
					pattern = "\\+?\\d{3}\\s\\d{2}\\s\\d{4}.+?";
					number = (String) Util.get(contact, "contact");
					if (!number.matches(pattern)){
						registerError("Неверный формат номера телефона или телефакса", "contact", "td");
					}						
				}
			}
		}

	}
    
    /**
     * Scans the presented documents of every ware and returns true at the first document whose
     * mode code equals code. With no wares collection, it returns false.
     */
    @SuppressWarnings("unchecked")
    private boolean checkCode44graph(Instance in, String code){
    	String docModeCode = ""; 
    	
		Collection<Instance> wares = (Collection<Instance>) Util.get(in, "wares");
		
			if (wares != null) {
				Collection<Instance> docs;
				for (Instance ware : wares) {
					docs = (Collection<Instance>) Util.get(ware, "TDPresentedDocument");
					for (Instance doc : docs) {
						docModeCode = (String) Util.get(doc, "PrDocumentModeCode.code");
						if (code.equals(docModeCode)) {
							return true;
						}
					}
				}
			}

		return false;
	}
    
}
