/*
 * Checks one ware consignment for filled-in and consistent fields, adding an error through
 * registerError for each failed check and returning the collected list from errors() once all
 * checks have run. validate works through the sender (Графа 2), the recipient (Графа 8), the
 * transport document, the departure and destination countries (Графа 15 and 17) and the totals in
 * Графа 22 and Графа 6. It then passes the consignment to validateDeliveryCustoms for Графа 53.
 * Postal codes are screened locally by validatePostalCode. The passport, required-field, country
 * and classifier checks are inherited from AbstractControl. Both totals are compared with sums
 * over the "wares" set of the declaration instance that the consignment points to.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.SumProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class TDWareConsigmentControl extends AbstractControl {

	/**
	 * Number of decimal places that both sides of each comparison are rounded to, half-up, before
	 * compareTo. The place-quantity check in Графа 6 also uses it, even though its values are
	 * whole numbers.
	 */
	private static final int COST_SCALE= 2;
	
	/**
	 * No check stops the others: each failure is registered, and the method continues, so one call
	 * can report several errors, including more than one for the same field.
	 */
	@Override
	public List<ControlError> validate(Map<String, Object> map, Type type, Instance wareConsignment){
        //Графа 2. Отправитель
        //Физическое лицо
        if(IsEmptyProcedures.isEmptyOrNull(wareConsignment, "sender.name")) {
        	// The passport check for a natural-person sender runs only when the organization name
        	// is empty.
        	validatePasportNumber(wareConsignment, "Графа 2 (Физическое лицо)", "ТД.2.1", "senderIdCard.number", "senderIdentityCard.code");
        }

        //Организация
        if(IsEmptyProcedures.isEmptyOrNull(wareConsignment, "sender.name") && IsEmptyProcedures.isEmptyOrNull(wareConsignment, "senderBranch.name") && 
			   IsEmptyProcedures.isEmptyOrNull(wareConsignment, "senderIdCard.FIO")){
            // The error is raised only when all three name sources are empty. A name for the
            // organization, the branch or the person is enough on its own.
            registerError("Графа 2 (Отправитель). Поле \"Наименование\" должно быть заполнено.", "sender.name", "ТД.2.3");
        }
        //Графа 2-ФЛ5
        if(!IsEmptyProcedures.isEmptyOrNull(wareConsignment, "senderIdCard.postalCode") && !validatePostalCode(wareConsignment, "senderIdCard.postalCode")){
            // validatePostalCode is called only after isEmptyOrNull has reported the path as
            // non-empty. The same guard is used for every postal code below.
            registerError("Графа 2 (Физическое лицо). Поле \"Почтовый индекс\" содержит недопустимые символы.", "senderIdCard.postalCode", "ТД.2-ФЛ.5");
        }
        //Графа 2.5
        if(!IsEmptyProcedures.isEmptyOrNull(wareConsignment, "sender.postalCode") && !validatePostalCode(wareConsignment, "sender.postalCode")){
            registerError("Графа 2. Поле \"Почтовый индекс\" содержит недопустимые символы.", "sender.postalCode", "ТД.2.5");
        }
        //Графа 2-ОП5
        if(!IsEmptyProcedures.isEmptyOrNull(wareConsignment, "senderBranch.postalCode") && !validatePostalCode(wareConsignment, "senderBranch.postalCode")){
            registerError("Графа 2 (Обособленное подразделение). Поле \"Почтовый индекс\" содержит недопустимые символы.", "senderBranch.postalCode", "ТД.2-ОП.5");
        }
        //Код страны отправителя
        if(IsEmptyProcedures.isEmptyOrNull(wareConsignment, "senderOrgRegCountryCode.code")){
            // This shares the code ТД.2.1 with the sender passport check above.
            registerError("Графа 2 \"Отправитель\". Поле \"Код страны\" должно быть заполнено.", "senderOrgRegCountryCode.code", "ТД.2.1");
        }
		
        //Графа 8 Получатель
        //Физическое лицо
        if(IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipient.name")){
            validatePasportNumber(wareConsignment, "Графа 8 (Физическое лицо)", "ТД.8.1", "recipientIdCard.number","recipientIdentityCard.code");
        }
		
        //Графа 8-ФЛ5
        if(!IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipientIdCard.postalCode") && !validatePostalCode(wareConsignment, "recipientIdCard.postalCode")) {
            registerError("Графа 8 (Физическое лицо). " +
                    "Поле \"Почтовый индекс\" содержит недопустимые символы.", "recipientIdCard.postalCode", "ТД.8-ФЛ.5");
        }

        //Организация

        //Графа 8.5
        if(!IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipient.postalCode") && !validatePostalCode(wareConsignment, "recipient.postalCode")){
            registerError("Графа 8. Поле \"Почтовый индекс\" содержит недопустимые символы.", "recipient.postalCode", "ТД.8.5");
        }

        //Графа 8-ОП5
        if(!IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipientBranch.postalCode") && !validatePostalCode(wareConsignment, "recipientBranch.postalCode")){
            registerError("Графа 8 (Обособленное подразделение). Поле \"Почтовый индекс\" содержит недопустимые символы.", "recipientBranch.postalCode", "ТД.8-ОП.5");
        }

        //Графа 8.1
        if(IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipientOrgRegCountryCode.code") && IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipientOrgBranchCountry.code")){
            // Either the registration country or the branch country satisfies this check. The
            // error is attached to the registration-country path.
            registerError("Графа 8 (Получатель). Поле \"Страна регистрации\" должно быть заполнено.", "recipientOrgRegCountryCode.code", "ТД.8.1");
        }

        //Графа 8.3
        if(IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipient.name") && IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipientBranch.name") &&
           IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipientIdCard.FIO")){
            registerError("Графа 8 (Получатель). Поле \"Наименование\" должно быть заполнено.", "recipient.name", "ТД.8.3");
        }

        //Недопустимые коды транспортного документа
        if("02024".equals(Util.get(wareConsignment, "transportDocument.code")) || "02025".equals(Util.get(wareConsignment, "transportDocument.code"))){
            // The value is read twice and compared exactly, so only the two literal codes are
            // rejected. The error carries an empty check code.
            registerError("Код транспортного (перевозочного) документа не должен содержать значение 02024 или 02025.", "transportDocument.code", "");
        }

        //Графа 15 Страна отправления
        validateRequiredFields(wareConsignment, "Графа 15", "ТД.15.1", "departureCountry.alpha2", "departureCountry.short");
        validateCountryFields(map, type, null, wareConsignment, "Графа 15", "ТД.15.2", "departureCountry");
        //Графа 17 Страна назначения
        validateRequiredFields(wareConsignment, "Графа 17", "ТД.17.1", "destinationCountry.alpha2", "destinationCountry.short");
        validateCountryFields(map, type, null, wareConsignment, "Графа 17", "ТД.17.2", "destinationCountry");
        
        //Транспортный (перевозочный документ)
        validateRequiredFields(wareConsignment, "Транспортный (перевозочный документ)", "ТД.17.1", "transportDocument.code", "customDocRegNumber","transportDocumentDate");
        
        // The parent declaration supplies the customs mode used in the taxpayer-identifier checks
        // and the "wares" set used for the sums further down.
        Instance declInst = (Instance)Util.get(wareConsignment, "declaration");
        String docUsageCode = (String) Util.get(declInst, "docUsageCode");
        String customsModeCodeMPO = (String) Util.get(declInst, "customsModeCodeMPO");
        // The taxpayer-identifier checks run only when customsModeCodeMPO is not "МП". Each one
        // fires when the country code occurs as a substring of the fixed comma-separated list and
        // none of the three identifier fields is filled.
        if(!"МП".equals(customsModeCodeMPO)) {
            //Графа 2
            if(!IsEmptyProcedures.isEmptyOrNull(wareConsignment, "senderOrgRegCountryCode.code") &&
                    "112,643,398,051,417".contains(Util.get(wareConsignment, "senderOrgRegCountryCode.code").toString()) &&
                    IsEmptyProcedures.isEmptyOrNull(wareConsignment, "sender.code") &&
                    IsEmptyProcedures.isEmptyOrNull(wareConsignment, "sender.uniqueNumber") &&
                    IsEmptyProcedures.isEmptyOrNull(wareConsignment, "senderIdCard.number")) {
                registerError("Графа 2. Должен быть указан Идентификатор налогоплательщика.", "senderOrgRegCountryCode.code", "ТД.50.1");
            }
            //Графа 8
            if(!IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipientOrgRegCountryCode.code") &&
                    "112,643,398,051,417".contains(Util.get(wareConsignment, "recipientOrgRegCountryCode.code").toString()) &&
                    IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipient.code") &&
                    IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipient.uniqueNumber") &&
                    IsEmptyProcedures.isEmptyOrNull(wareConsignment, "recipientIdCard.number")) {
                registerError("Графа 8. Должен быть указан Идентификатор налогоплательщика.", "recipientOrgRegCountryCode.code", "ТД.50.1");
            }
        }
        //22 Графа 22 Стоимость
        if(validateRequiredField(wareConsignment, "Графа 22", "ТД.22.3", "totalCost")){
            // Example: if the wares sum to 15.007, rounding half-up at scale 2 gives 15.01. A
            // totalCost of 15.01 then compares equal, while 15.00 registers ТД.22.4.
            BigDecimal invoiceCostSum = SumProcedures.getSumOfDoubleFieldsInSet(declInst, "wares", "invoiceCost").setScale(COST_SCALE, BigDecimal.ROUND_HALF_UP);
            Double fact = (Double)Util.get(wareConsignment,"totalCost");
            // Null is checked first because BigDecimal.valueOf(fact) would throw on it. The double
            // is converted through its shortest decimal form, so 0.1 stays 0.1 rather than its
            // inexact binary expansion. Both sides are rounded half-up to COST_SCALE, and compareTo
            // ignores any remaining scale difference.
            if(fact==null || (invoiceCostSum.compareTo(BigDecimal.valueOf(fact).setScale(COST_SCALE, BigDecimal.ROUND_HALF_UP)) != 0)) {
                // Format.cc receives fact, which may be null here. The computed sum is passed as
                // the last argument after the field path and the check code.
                registerError("Графа 22 \"Валюта и общая сумма по счету\". Значение общей фактурной стоимости ( = "+Format.cc(fact)+") не равно значению суммы фактурных стоимостей по каждому товару ( = " + Format.cc(invoiceCostSum.doubleValue())+").",
                        "totalCost", "ТД.22.4", invoiceCostSum.doubleValue());
            }
        }
        //22 Графа 22 Валюта
        validateRequiredField(wareConsignment, "Графа 22", "ТД.22.3", "currency.alpha3");
        //6 Графа 6  Количество мест
        BigDecimal pakageQuantitySum = SumProcedures.getSumOfIntegerFieldsInSet(declInst, "wares", "pakageQuantity").setScale(COST_SCALE, BigDecimal.ROUND_HALF_UP);
        Integer fact = (Integer) Util.get(wareConsignment,"placeQuantity");
        // Example: wares with pakageQuantity 3 and 4 sum to 7.00, and a placeQuantity of 7 becomes
        // 7.00, so no error is raised. A missing placeQuantity is always reported.
        if(fact==null || (pakageQuantitySum.compareTo(new BigDecimal(fact).setScale(COST_SCALE, BigDecimal.ROUND_HALF_UP)) != 0)) {
            // The error reuses the code ТД.22.4 and passes the sum truncated by intValue as its
            // last argument.
            registerError("Графа 6. Значение общего количества мест ( = " + fact + ") не равно значению суммы грузовых мест по каждому товару ( = " + Format.cc(pakageQuantitySum.doubleValue())+").",
                    "placeQuantity", "ТД.22.4", pakageQuantitySum.intValue());
        }

        // The Графа 53 checks add to the same error list before it is returned.
        validateDeliveryCustoms(wareConsignment, map, type);
		
		// The returned list includes every error registered by the checks above, including those
		// added in validateDeliveryCustoms.
		return errors();
	}


    /**
     * Runs three checks under codes built as "ТД.53." plus a suffix. Suffix 1 requires the office
     * code and name and the country code and alpha2. Suffix 2 checks the office against its
     * classifier. Suffix 3 checks the delivery country.
     */
    private void validateDeliveryCustoms(Instance instance, Map<String, Object> map, Type type){


        String DOC_NAME = "Графа 53 \"Таможенные учреждения назначения\"";
        String DOC_CODE = "ТД.53" + ".";

        //Таможенные учреждения назначения
        validateRequiredFields(instance, DOC_NAME, DOC_CODE + "1",
                "deliveryCustomsOffice.code", "deliveryCustomsOffice.name",
                "deliveryCustomsCountry.code", "deliveryCustomsCountry.alpha2");

        validateClassifierCodeField(map, type, null,
                instance, DOC_NAME, DOC_CODE + "2",
                "deliveryCustomsOffice");

        validateCountryFields(map, type, null, instance, DOC_NAME, DOC_CODE + "3",
                "deliveryCustomsCountry");

    }

    /**
     * Accepts only ASCII letters, ASCII digits and the hyphen. The first character outside that
     * set returns false, and a string with no characters returns true.
     */
    private boolean validatePostalCode(Instance instance, String postalCodePath) {
        String postalCode = (String)Util.get(instance, postalCodePath);
        // Cyrillic letters, spaces and other punctuation all fail this check, because each test
        // compares plain char ranges.
        for(int i=0; i<postalCode.length(); i++){
            if(!((postalCode.charAt(i)>='a' && postalCode.charAt(i)<='z') || (postalCode.charAt(i)>='A' && postalCode.charAt(i)<='Z') || (postalCode.charAt(i)>='0' && postalCode.charAt(i)<='9') || postalCode.charAt(i)=='-')){
                return false;
            }
        }
        return true;
    }

}
