/*
 * Checks the carrier part of column 50 "Principal" on an Instance and returns the errors collected
 * by the base class. validate picks one branch. A filled person name (carrierIdCard.FIO) leads to
 * the identity-card checks. Otherwise a filled carrier.name leads to the organisation checks, and
 * if both are empty only a warning is raised. Driver checks then run whenever either name is
 * present. The findings go to the inherited registerError and registerWarning, and validate
 * finally returns errors().
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.configurator.Instance;
import org.configurator.Type;

public class TDCarrierControl extends AbstractControl {

    @Override
    public List<ControlError> validate(Map<String, Object> ctx, Type type, Instance in) {
    	// The person branch wins over the organisation branch. If both names are filled, the
    	// organisation checks are skipped and validateCarrierIdCard flags carrier.name instead.
    	if (IsEmptyProcedures.isEmptyOrNull(in, "carrierIdCard.FIO")) {
    		if (IsEmptyProcedures.isEmptyOrNull(in, "carrier.name")) {
    			registerWarning(
    					"Обратите внимание! Графа 50 \"Принципал\". Перевозчик. " +
    					"Поле \"Наименование\" не заполнено.", "carrier.name", "ТД.50.10");
    		} else {
    			this.validateCarrierOrganization(in, ctx, type);
    		}
    	} else {
    		this.validateCarrierIdCard(in, ctx, type);
    	}
    	
    	// When both names are empty, the only finding is the warning above and the driver is not
    	// checked.
    	if (!IsEmptyProcedures.isEmptyOrNull(in, "carrier.name")
    			|| !IsEmptyProcedures.isEmptyOrNull(in, "carrierIdCard.FIO")) {
    		this.validateCarrierDriver(in, ctx, type);
    	}
    	
        return errors();
    }
    
    private void validateCarrierDriver(Instance in, Map<String, Object> ctx, Type type) {
    	String[] typesOfEPI = { "TDImEPI", "TDTrEPI", "TDTrNoTsEPI" };
    	List<String> typesNameList = new ArrayList<String>(Arrays.asList(typesOfEPI));
    	// isEPI depends only on the instance type name being one of the three listed. It decides
    	// whether driverIdentityCard.code is required and whether the classifier check at the end
    	// runs.
    	boolean isEPI = typesNameList.contains(in.getType().getName());
    	
    	// Driver fields become required only for border transport codes 30, 31 or 32. The EPI
    	// variant also requires the identity document code.
    	if (EqualsProcedures.isExistsAtLeastOneValue(in, "BorderTransport.code", new String[] { "30", "31", "32" })) {
    		if (isEPI) {
    			this.validateRequiredFields(in, "Графа 50 \"Принципал\". Информация о водителе", "ТД.50.32",
    					"driver.surname", "driver.name", "driver.number", "driver.dateOfGrant",
    					"driverIdentityCard.code", "driverRegCountry.alpha2");
    		} else {
    			this.validateRequiredFields(in, "Графа 50 \"Принципал\". Информация о водителе", "ТД.50.32",
    					"driver.surname", "driver.name", "driver.number", "driver.dateOfGrant",
    					"driverRegCountry.alpha2");
    		}
    	}
    	
    	if (!IsEmptyProcedures.isEmptyOrNull(in, "driver.number")) {
    		String code = (String) Util.get(in, "driver.number");
            
            // A short number does not stop the character check below, so one value can raise both
            // ТД.50.33 and ТД.50.34.
            if (code.length() < 6) {
                this.registerError("Графа 50 \"Принципал\". Информация о водителе. " +
                        "Номер паспорта водителя должен содержать не менее 6 символов",
                        "driver.number", "ТД.50.33");
            }
            
            // A latin/digit run that differs from the whole number means other characters are present
            Pattern pattern = Pattern.compile("[a-zA-Z0-9]+");
            Matcher matcher = pattern.matcher(code);
            // flag is already true when the whole string is not purely latin letters and digits.
            // For example, "AB12-34" fails matches(), and find() then returns "AB12", which also
            // differs from the whole string. For "AB1234", the single match equals the code, so
            // flag stays false.
            boolean flag = !pattern.matcher(code).matches();
            
            while (matcher.find()) {
                if (!code.equals(matcher.group())) {
                    flag = true;
                }
            }
            
            if (flag) {
                this.registerError("Графа 50 \"Принципал\". Информация о водителе." +
                    " В номере паспорта водителя содержатся недопустимые символы.", "driver.number", "ТД.50.34");
            }
    	}
    	
    	// The classifier check applies only to the EPI types, while the country check below
    	// applies to every type.
    	if (isEPI) {
        	this.validateClassifierCodeField(ctx, type, null, in, "Графа 50 \"Принципал\". " +
        			"Информация о водителе", "ТД.50.28", "driverIdentityCard");
        }
        
        this.validateCountryFields(ctx, type, null, in, "Графа 50 \"Принципал\". Информация о водителе",
        	"ТД.50.29", "driverRegCountry");
    }
    
    private void validateCarrierIdCard(Instance in, Map<String, Object> ctx, Type type) {
    	if (!IsEmptyProcedures.isEmptyOrNull(in, "carrier.name")) {
	    	this.registerError("Графа 50 \"Принципал\". Перевозчик. " +
					"Поле \"Наименование\" должно быть не заполнено, так как заполено поле \"ФИО\" физического лица.", 
					"carrier.name", "ТД.50.10");
    	} else {
    		// The passport-number check runs only when the name conflict above was not reported.
    		this.validatePasportNumber(in, "Графа 50 \"Принципал\". Перевозчик (физическое лицо)",
                    "ТД.50.35", "carrierIdCard.number", "carrierIdentityCard.code");
    	}
    	
    	this.validateRequiredFields(in, "Графа 50 \"Принципал\". Перевозчик (физическое лицо)", "ТД.50.20",
    		"carrierIdCard.number", "carrierIdCard.dateOfGrant", "carrierIdCardRegCountry.alpha2", 
    		"carrierIdCardRegCountry.short", "carrierIdCard.city", "carrierIdCard.streetHouse");
    	
    	this.validateCountryFields(ctx, type, null, in,
    		"Графа 50 \"Принципал\". Перевозчик (физическое лицо)", "ТД.50.21", "carrierIdCardRegCountry");
    	
        // The date check is skipped if either date is missing. The document date must be strictly
        // earlier than the declaration date, so equal dates raise ТД.50.22.
        Date dateOfGrant    = (Date) Util.get(in, "carrierIdCard.dateOfGrant");
        Date declarationDate = (Date) Util.get(in, "declarationDate");
        
        if (dateOfGrant != null && declarationDate != null) {
            if (!dateOfGrant.before(declarationDate)) {
                this.registerError("Графа 50 \"Принципал\". Перевозчик (физическое лицо). " +
                        "Значение в поле \"Дата документа\" должно быть меньше даты заполнения декларации",
                        "carrierIdCard.dateOfGrant", "ТД.50.22");
            }
        }
        
        if (!IsEmptyProcedures.isEmptyOrNull(in, "carrierIdCard.numberRB")) {
            String numberRB = (String) Util.get(in, "carrierIdCard.numberRB");
            // Any length other than exactly 14 is an error, whether it is shorter or longer.
            if (numberRB.length() != 14) {
                this.registerError("Графа 50 \"Принципал\". Перевозчик (физическое лицо). " +
                        "Поле \"Личный номер\" заполняется только для граждан РБ и должно содержать 14 символов", 
                        "carrierIdCard.numberRB", "ТД.50.23");
            }
        }
        
        // The emptiness test comes first because validatePostalCode reads the string's length
        // directly.
        if (!IsEmptyProcedures.isEmptyOrNull(in, "carrierIdCard.postalCode")) {
        	if (!this.validatePostalCode(in, "carrierIdCard.postalCode")) {
                this.registerError("Графа 50 \"Принципал\". Перевозчик (физическое лицо). " +
                        "Поле \"Почтовый индекс\" содержит недопустимые символы.",
                        "carrierIdCard.postalCode", "ТД.50.5");
        	}
        }
    }
    
    private void validateCarrierOrganization(Instance in, Map<String, Object> ctx, Type type) {
        // Organisation address and country fields are required whenever this branch runs, that is,
        // when the person name is empty and carrier.name is filled.
        this.validateRequiredFields(in, "Графа 50 \"Принципал\". Перевозчик", "ТД.50.11", 
        	"carrierOrgRegCountryCode.alpha2", "carrierOrgRegCountryCode.short", "carrier.city", "carrier.streetHouse");
        
        // The structure check only runs on a non-empty code, so a missing code is not reported
        // here.
        if (!IsEmptyProcedures.isEmptyOrNull(in, "carrier.code") 
        		&& !Util.checkUUID((String) Util.get(in, "carrier.code"))) {
            this.registerError(
            		"Графа 50 \"Принципал\". Перевозчик. Поле \"УНП\" должно соответствовать структуре УНП.",
                    "carrier.code", "ТД.50.12");
        }        
        
        this.validateCountryFields(ctx, type, null, in,
            "Графа 50 \"Принципал\". Перевозчик", "ТД.50.13", "carrierOrgRegCountryCode");
        
        if (!IsEmptyProcedures.isEmptyOrNull(in, "carrier.postalCode")
        		&& !validatePostalCode(in, "carrier.postalCode")) {
	        this.registerError(
	        		"Графа 50 \"Принципал\". Поле \"Почтовый индекс\" содержит недопустимые символы.",
	        		"carrier.postalCode", "ТД.2.5");
        }        
    }
    
    // Allows only latin letters, digits and '-'
    private boolean validatePostalCode(Instance in, String value) {
    	String q = (String) Util.get(in, value);
		// The numeric bounds are ASCII ranges: 97–122 is a–z, 65–90 is A–Z, 48–57 is 0–9, and 45
		// is '-'. For example, "220-05" passes, while "220 05" fails at the space (32).
		for (int i = 0; i < q.length(); i++) {
			if ((q.charAt(i) < 97 || q.charAt(i) > 122)
					&& (q.charAt(i) < 65 || q.charAt(i) > 90)
					&& (q.charAt(i) < 48 || q.charAt(i) > 57)
					&& q.charAt(i) != 45) {
				return false;
			}
		}
		
		// An empty string would pass because the loop never runs, but both callers only call this
		// method for non-empty values.
		return true;
    }

}
