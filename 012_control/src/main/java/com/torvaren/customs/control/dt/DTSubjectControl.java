/*
 * Validates the party boxes of a declaration instance: sender (box 2), recipient (box 8), payer
 * (box 9) and declarant (box 14). validate reads the declaration date once. For each of the first
 * three parties whose attribute exists on the instance type, it runs that party's check unless the
 * matching *DeclarantEqualFlag is true. The declarant is checked whenever its attribute exists.
 * Each party check takes an individual branch when its IdCard.FIO path is filled, else an
 * organisation branch when its name is filled, else it only warns. Findings go through the
 * inherited registerError and registerWarning and come back from errors().
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * The fields it reads are dotted paths resolved by Util.get on the instance. Results are collected
 * by inherited helpers rather than returned from each check.
 */
public class DTSubjectControl extends AbstractControl {
	
	/**
	 * Used only to report email entries that have no sortIndex.
	 */
	private final static Logger LOG = Logger.getLogger(DTSubjectControl.class);
	
	@Override
	public List<ControlError> validate(Map<String, Object> context, Type type, Instance instance) {
		// Read once and shared by every party check. If it is null, each issue-date comparison
		// below is skipped rather than failing.
		Date declarationDate = (Date)Util.get(instance, "declarationDate");
		
		// Util.isAvailable is asked about the instance's own type, not the type parameter, so a
		// party missing from the instance's type is silently not checked.
		if (Util.isAvailable(instance.getType(), "sender")) {
			// A null flag counts as "not equal", so the sender is validated. Only an explicit true
			// skips it. The Boolean cast assumes the stored value is a Boolean.
			if (Util.get(instance, "senderDeclarantEqualFlag") != null) {
				if (!(Boolean)Util.get(instance, "senderDeclarantEqualFlag")) {
					validateSender(context, type, instance, declarationDate);
				}
			} else {
				validateSender(context, type, instance, declarationDate);
			}
        }
        // Same flag logic as the sender, using recipientDeclarantEqualFlag.
        if (Util.isAvailable(instance.getType(), "recipient")) {
        	if (Util.get(instance, "recipientDeclarantEqualFlag") != null) {
        		if (!(Boolean)Util.get(instance, "recipientDeclarantEqualFlag")) {
        			validateRecipient(context, type, instance, declarationDate);
    			}
        	} else {
        		validateRecipient(context, type, instance, declarationDate);
        	}	
        }
        // Same flag logic, using payerDeclarantEqualFlag.
        if (Util.isAvailable(instance.getType(), "payer")) {
        	if (Util.get(instance, "payerDeclarantEqualFlag") != null) {
        		if (!(Boolean)Util.get(instance, "payerDeclarantEqualFlag")) {
        			validatePayer(context, type, instance, declarationDate);
        		}
        	} else {
        		validatePayer(context, type, instance, declarationDate);
        	}
        }
        // The declarant has no equality flag: it is validated whenever the attribute exists, so
        // skipped parties still get their data checked here.
        if (Util.isAvailable(instance.getType(), "declarant")) {
        	validateDeclarant(context, type, instance, declarationDate);
        }
		
		// Returns everything registered by the party checks above in this call.
		return errors();
	}
	
	/**
	 * Box 2 rules. A filled senderIdCard.FIO selects the individual checks. Otherwise a filled
	 * sender.name selects the organisation checks. With both empty, only a warning is raised.
	 */
	private void validateSender(Map<String, Object> context, Type type, Instance instance, Date declarationDate) {				
//		graph 2
		if (!IsEmptyProcedures.isEmptyOrNull(instance, "senderIdCard.FIO")) {
			// Having both an individual FIO and an organisation name is an error (ДТ.2.1). The
			// individual checks still run afterwards.
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "sender.name")) {
				registerError("Графа 2. Поле \"Краткое наименование организации\" должно быть не заполнено, так как заполнено поле \"ФИО физического лица\".", "sender.name", "ДТ.2.1", "");
			}
			validateRequiredFields(instance, "Графа 2 (Физическое лицо)", "ДТ.2-ФЛ.1", "senderIdCardRegCountry.alpha2", "senderIdCardRegCountry.short");
			validateCountryFields(context, type, declarationDate, instance, "Графа 2 (Физическое лицо)", "ДТ.2-ФЛ.2", "senderIdCardRegCountry");
			validateRequiredFields(instance, "Графа 2 (Физическое лицо)", "ДТ.2-ФЛ.3", "senderIdCard.city", "senderIdCard.streetHouse");
			// The identity document number and its issue date are required only when
			// customsProcedure equals "ЭК". For any other value, or null, this is skipped.
			if ("ЭК".equals(Util.get(instance, "customsProcedure"))) {
				validateRequiredFields(instance, "Графа 2 (Физическое лицо)", "ДТ.2-ФЛ.4", "senderIdCard.number", "senderIdCard.dateOfGrant");
			}
			// Raised only when the declaration date is strictly earlier than the issue date. For
			// example, a declaration on day 10 with a document issued on day 12 gives compareTo <
			// 0 and an error. Issue on day 10 gives 0 and passes.
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "senderIdCard.dateOfGrant") && declarationDate != null && declarationDate.compareTo((Date)Util.get(instance, "senderIdCard.dateOfGrant")) < 0) {
				registerError("Графа 2 (Физическое лицо). Дата выдачи документа, удостоверяющего личность, должна быть меньше, чем дата составления декларации.", "senderIdCard.dateOfGrant", "ДТ.2-ФЛ.5");
			}
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "senderIdCard.postalCode")) {
				// Called only after the emptiness check, because validatePostalCode calls length()
				// on the value and would throw on null.
				if (!validatePostalCode(instance, "senderIdCard.postalCode")) {
					registerError("Графа 2 (Физическое лицо). Поле \"Почтовый индекс\" содержит недопустимые символы.", "senderIdCard.postalCode", "ДТ.2-ФЛ.5");
				} 
			}
		}
		else {
			// Organisation branch. The country, city/street, code and branch checks run only when
			// a name is present.
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "sender.name")) {
				validateRequiredFields(instance, "Графа 2", "ДТ.2.3", "senderOrgRegCountryCode.alpha2", "senderOrgRegCountryCode.short");
				validateCountryFields(context, type, declarationDate, instance, "Графа 2", "ДТ.2.4", "senderOrgRegCountryCode");
				validateRequiredFields(instance, "Графа 2", "ДТ.2.5", "sender.city", "sender.streetHouse");
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "sender.code")) {
					// The code is checked only when filled. An empty code produces no error here.
					if (!Util.checkUUID((String)Util.get(instance, "sender.code"))) {
						registerError("Графа 2. УНП должно соответствовать структуре", "sender.code", "ДТ.2.6");
					}
				}    
				// The branch country goes through validateCountryFields every time this branch
				// runs, while the branch code and postal code below are checked only when filled.
				validateCountryFields(context, type, declarationDate, instance, "Графа 2 (Обособленное подразделение)", "ДТ.2-ОП.1", "senderOrgBranchCountry");
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "senderBranch.code")) {
					if (!Util.checkUUID((String)Util.get(instance, "senderBranch.code"))) {
						registerError("Графа 2 (Обособленное подразделение). УНП должно соответствовать структуре", "senderBranch.code", "ДТ.2-ОП.2");
					}
				}
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "sender.postalCode")) {
					if (!validatePostalCode(instance, "sender.postalCode")) {
						registerError("Графа 2. Поле \"Почтовый индекс\" содержит недопустимые символы.", "sender.postalCode", "ДТ.2.5");
					} 
				}
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "senderBranch.postalCode")) {
					if (!validatePostalCode(instance, "senderBranch.postalCode")) {
						registerError("Графа 2 (Обособленное подразделение). Поле \"Почтовый индекс\" содержит недопустимые символы.", "senderBranch.postalCode", "ДТ.2-ОП.5");
					} 
				}
			}
			else {
				// A warning, not an error, so an empty organisation name with no FIO does not by
				// itself add an error entry.
				registerWarning("Графа 2. Обратите внимание: поле \"Краткое наименование организации\" не заполнено.", "sender.name", "ДТ.2.2");
			}			
		}
	}
		
	/**
	 * Box 8 rules, with the same branching as validateSender. The individual document requirement
	 * here depends on procedure "ИМ" instead of "ЭК", and a contractor check runs after the
	 * branches.
	 */
	private void validateRecipient(Map<String, Object> context, Type type, Instance instance, Date declarationDate) {
//		graph 8
		if (!IsEmptyProcedures.isEmptyOrNull(instance, "recipientIdCard.FIO")) {
			// Both FIO and name filled gives error ДТ.8.1. The rest of the individual checks
			// continue.
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "recipient.name")) {
				registerError("Графа 8. Поле \"Краткое наименование организации\" должно быть не заполнено, так как заполнено поле \"ФИО физического лица\".", "recipient.name", "ДТ.8.1", "");
			}
			validateRequiredFields(instance, "Графа 8 (Физическое лицо)", "ДТ.8-ФЛ.1", "recipientIdCardRegCountry.alpha2", "recipientIdCardRegCountry.short");
			validateCountryFields(context, type, declarationDate, instance, "Графа 8 (Физическое лицо)", "ДТ.8-ФЛ.2", "recipientIdCardRegCountry");
			validateRequiredFields(instance, "Графа 8 (Физическое лицо)", "ДТ.8-ФЛ.3", "recipientIdCard.city", "recipientIdCard.streetHouse");
			if ("ИМ".equals(Util.get(instance, "customsProcedure"))) {
				validateRequiredFields(instance, "Графа 8 (Физическое лицо)", "ДТ.8-ФЛ.4", "recipientIdCard.number", "recipientIdCard.dateOfGrant");
			}
			// Same strict date rule as box 2: equal dates pass, and a null declaration date skips
			// the check.
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "recipientIdCard.dateOfGrant") && declarationDate != null && declarationDate.compareTo((Date)Util.get(instance, "recipientIdCard.dateOfGrant")) < 0) {
				registerError("Графа 8 (Физическое лицо). Дата выдачи документа, удостоверяющего личность, должна быть меньше, чем дата составления декларации.", "recipientIdCard.dateOfGrant", "ДТ.8-ФЛ.5");
			}
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "recipientIdCard.postalCode")) {
				if (!validatePostalCode(instance, "recipientIdCard.postalCode")) {
					registerError("Графа 8 (Физическое лицо). Поле \"Почтовый индекс\" содержит недопустимые символы.", "recipientIdCard.postalCode", "ДТ.8-ФЛ.5");
				} 
			}
		}
		else {
			// Organisation branch for box 8, entered only when recipient.name is filled.
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "recipient.name")) {
				validateRequiredFields(instance, "Графа 8", "ДТ.8.3", "recipientOrgRegCountryCode.alpha2", "recipientOrgRegCountryCode.short");
				validateCountryFields(context, type, declarationDate, instance, "Графа 8", "ДТ.8.4", "recipientOrgRegCountryCode");
				validateRequiredFields(instance, "Графа 8", "ДТ.8.5", "recipient.city", "recipient.streetHouse");
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "recipient.code")) {
					if (!Util.checkUUID((String)Util.get(instance, "recipient.code"))) {
						registerError("Графа 8. УНП должно соответствовать структуре", "recipient.code", "ДТ.8.6");
					}
				}
				// The recipient branch country is always validated inside this branch. The branch
				// code and postal code are validated only when present.
				validateCountryFields(context, type, declarationDate, instance, "Графа 8 (Обособленное подразделение)", "ДТ.8-ОП.1", "recipientOrgBranchCountry");
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "recipientBranch.code")) {
					if (!Util.checkUUID((String)Util.get(instance, "recipientBranch.code"))) {
						registerError("Графа 8 (Обособленное подразделение). УНП должно соответствовать структуре", "recipientBranch.code", "ДТ.8-ОП.2");
					}
				}
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "recipient.postalCode")) {
					if (!validatePostalCode(instance, "recipient.postalCode")) {
						registerError("Графа 8. Поле \"Почтовый индекс\" содержит недопустимые символы.", "recipient.postalCode", "ДТ.8.5");
					} 
				}
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "recipientBranch.postalCode")) {
					if (!validatePostalCode(instance, "recipientBranch.postalCode")) {
						registerError("Графа 8 (Обособленное подразделение). Поле \"Почтовый индекс\" содержит недопустимые символы.", "recipientBranch.postalCode", "ДТ.8-ОП.5");
					} 
				}
			}
			else {
				registerWarning("Графа 8. Обратите внимание: поле \"Краткое наименование организации\" не заполнено.", "recipient.name", "ДТ.8.2");
			}
		}
		// Sits outside both branches, so it also runs when only the empty-name warning was raised.
		// A true value adds warning ДТ.8.7. False or empty adds nothing.
		if (!IsEmptyProcedures.isEmptyOrNull(instance, "contractorIndicator")) {
			if ((Boolean)Util.get(instance, "contractorIndicator")) {
				registerWarning("Графа 8. Заполнено поле «КОНТРАГЕНТ».", "contractorIndicator", "ДТ.8.7");
			}
		}
	}
		
	/**
	 * Box 9 rules. Same shape as validateSender, with payer paths and ДТ.9 rule codes, including
	 * the "ЭК" document requirement.
	 */
	private void validatePayer(Map<String, Object> context, Type type, Instance instance, Date declarationDate) {
//		graph 9
		if (!IsEmptyProcedures.isEmptyOrNull(instance, "payerIdCard.FIO")) {
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "payer.name")) {
				registerError("Графа 9. Поле \"Краткое наименование организации\" должно быть не заполнено, так как заполнено поле \"ФИО физического лица\".", "payer.name", "ДТ.9.1", "");
			}
			validateRequiredFields(instance, "Графа 9 (Физическое лицо)", "ДТ.9-ФЛ.1", "payerIdCardRegCountry.alpha2", "payerIdCardRegCountry.short");
			validateCountryFields(context, type, declarationDate, instance, "Графа 9 (Физическое лицо)", "ДТ.9-ФЛ.2", "payerIdCardRegCountry");
			validateRequiredFields(instance, "Графа 9 (Физическое лицо)", "ДТ.9-ФЛ.3", "payerIdCard.city", "payerIdCard.streetHouse");
			if ("ЭК".equals(Util.get(instance, "customsProcedure"))) {
				validateRequiredFields(instance, "Графа 9 (Физическое лицо)", "ДТ.9-ФЛ.4", "payerIdCard.number", "payerIdCard.dateOfGrant");
			}
			// Strictly earlier declaration date than issue date gives an error. Equal dates or a
			// null declaration date pass.
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "payerIdCard.dateOfGrant") && declarationDate != null && declarationDate.compareTo((Date)Util.get(instance, "payerIdCard.dateOfGrant")) < 0) {
				registerError("Графа 9 (Физическое лицо). Дата выдачи документа, удостоверяющего личность, должна быть меньше, чем дата составления декларации.", "payerIdCard.dateOfGrant", "ДТ.9-ФЛ.5");
			}
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "payerIdCard.postalCode")) {
				if (!validatePostalCode(instance, "payerIdCard.postalCode")) {
					registerError("Графа 9 (Физическое лицо). Поле \"Почтовый индекс\" содержит недопустимые символы.", "payerIdCard.postalCode", "ДТ.9-ФЛ.5");
				} 
			}
		}
		else {
			// Organisation branch for box 9, entered only when payer.name is filled.
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "payer.name")) {
				validateRequiredFields(instance, "Графа 9", "ДТ.9.3", "payerOrgRegCountryCode.alpha2", "payerOrgRegCountryCode.short");
				validateCountryFields(context, type, declarationDate, instance, "Графа 9", "ДТ.9.4", "payerOrgRegCountryCode");
				validateRequiredFields(instance, "Графа 9", "ДТ.9.5", "payer.city", "payer.streetHouse");
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "payer.code")) {
					if (!Util.checkUUID((String)Util.get(instance, "payer.code"))) {
						registerError("Графа 9. УНП должно соответствовать структуре", "payer.code", "ДТ.9.6");
					}
				}
				// The payer branch country is always validated here. The branch code and postal
				// code are checked only when filled.
				validateCountryFields(context, type, declarationDate, instance, "Графа 9 (Обособленное подразделение)", "ДТ.9-ОП.1", "payerOrgBranchCountry");
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "payerBranch.code")) {
					if (!Util.checkUUID((String)Util.get(instance, "payerBranch.code"))) {
						registerError("Графа 9 (Обособленное подразделение). УНП должно соответствовать структуре", "payerBranch.code", "ДТ.9-ОП.2");
					}
				}
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "payer.postalCode")) {
					if (!validatePostalCode(instance, "payer.postalCode")) {
						registerError("Графа 9. Поле \"Почтовый индекс\" содержит недопустимые символы.", "payer.postalCode", "ДТ.9.5");
					} 
				}
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "payerBranch.postalCode")) {
					if (!validatePostalCode(instance, "payerBranch.postalCode")) {
						registerError("Графа 9 (Обособленное подразделение). Поле \"Почтовый индекс\" содержит недопустимые символы.", "payerBranch.postalCode", "ДТ.9-ОП.5");
					} 
				}
			}
			else {
				registerWarning("Графа 9. Обратите внимание: поле \"Краткое наименование организации\" не заполнено.", "payer.name", "ДТ.9.2");
			}
		}
	}
		
	/**
	 * Box 14 rules. Same structure as the other parties, plus email list checks. The individual
	 * list is checked in the FIO branch and the organisation list in the name branch, so at most
	 * one list is checked per call.
	 */
	private void validateDeclarant(Map<String, Object> context, Type type, Instance instance, Date declarationDate) {
//		graph 14
		if (!IsEmptyProcedures.isEmptyOrNull(instance, "declarantIdCard.FIO")) {
			// Both FIO and name filled gives error ДТ.14.1. The individual checks still proceed.
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "declarant.name")) {
				registerError("Графа 14. Поле \"Краткое наименование организации\" должно быть не заполнено, так как заполнено поле \"ФИО физического лица\".", "declarant.name", "ДТ.14.1", "");
			}
			validateRequiredFields(instance, "Графа 14 (Физическое лицо)", "ДТ.14-ФЛ.1", "declarantIdCardRegCountry.alpha2", "declarantIdCardRegCountry.short");
			validateCountryFields(context, type, declarationDate, instance, "Графа 14 (Физическое лицо)", "ДТ.14-ФЛ.2", "declarantIdCardRegCountry");
			validateRequiredFields(instance, "Графа 14 (Физическое лицо)", "ДТ.14-ФЛ.3", "declarantIdCard.city", "declarantIdCard.streetHouse");
			// As for sender and payer, the declarant's document number and issue date are required
			// only for procedure "ЭК".
			if ("ЭК".equals(Util.get(instance, "customsProcedure"))) {
				validateRequiredFields(instance, "Графа 14 (Физическое лицо)", "ДТ.14-ФЛ.4", "declarantIdCard.number", "declarantIdCard.dateOfGrant");
			}
			// Strict comparison: an issue date later than the declaration date is an error. The
			// same day passes.
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "declarantIdCard.dateOfGrant") && declarationDate != null && declarationDate.compareTo((Date)Util.get(instance, "declarantIdCard.dateOfGrant")) < 0) {
				registerError("Графа 14 (Физическое лицо). Дата выдачи документа, удостоверяющего личность, должна быть меньше, чем дата составления декларации.", "declarantIdCard.dateOfGrant", "ДТ.14-ФЛ.5");
			}
			// Runs whether or not earlier individual checks failed.
			validateDeclarantIdCardEmails(context, type, instance);
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "declarantIdCard.postalCode")) {
				if (!validatePostalCode(instance, "declarantIdCard.postalCode")) {
					registerError("Графа 14 (Физическое лицо). Поле \"Почтовый индекс\" содержит недопустимые символы.", "declarantIdCard.postalCode", "ДТ.14-ФЛ.5");
				} 
			}
		}
		else {
			// Organisation branch for box 14, entered only when declarant.name is filled.
			if (!IsEmptyProcedures.isEmptyOrNull(instance, "declarant.name")) {
				validateRequiredFields(instance, "Графа 14", "ДТ.14.3", "declarantOrgRegCountryCode.alpha2", "declarantOrgRegCountryCode.short");
				validateCountryFields(context, type, declarationDate, instance, "Графа 14", "ДТ.14.4", "declarantOrgRegCountryCode");
				validateRequiredFields(instance, "Графа 14", "ДТ.14.5", "declarant.city", "declarant.streetHouse");
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "declarant.code")) {
					if (!Util.checkUUID((String)Util.get(instance, "declarant.code"))) {
						registerError("Графа 14. УНП должно соответствовать структуре", "declarant.code", "ДТ.14.6");
					}
				}
				// The declarant branch country is always validated in this branch. The branch code
				// is checked only when filled.
				validateCountryFields(context, type, declarationDate, instance, "Графа 14 (Обособленное подразделение)", "ДТ.14-ОП.1", "declarantOrgBranchCountry");
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "declarantBranch.code")) {
					if (!Util.checkUUID((String)Util.get(instance, "declarantBranch.code"))) {
						registerError("Графа 14 (Обособленное подразделение). УНП должно соответствовать структуре", "declarantBranch.code", "ДТ.14-ОП.2");
					}
				}
				// Validates the organisation's email list. It is reached only in the name branch,
				// so it is skipped when only the warning is raised.
				validateDeclarantEmails(context, type, instance);
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "declarant.postalCode")) {
					if (!validatePostalCode(instance, "declarant.postalCode")) {
						registerError("Графа 14. Поле \"Почтовый индекс\" содержит недопустимые символы.", "declarant.postalCode", "ДТ.14.5");
					} 
				}
				if (!IsEmptyProcedures.isEmptyOrNull(instance, "declarantBranch.postalCode")) {
					if (!validatePostalCode(instance, "declarantBranch.postalCode")) {
						registerError("Графа 14 (Обособленное подразделение). Поле \"Почтовый индекс\" содержит недопустимые символы.", "declarantBranch.postalCode", "ДТ.14-ОП.5");
					} 
				}
			}
			else {
				registerWarning("Графа 14. Обратите внимание: поле \"Краткое наименование организации\" не заполнено.", "declarant.name", "ДТ.14.2");
			}
		}
	}
	
	/**
	 * Opens a section for declarantEmailList, sets the entry's index on it before each entry's
	 * check, and closes it after the loop. Each entry must have a non-empty email (ДТ.14-ЭП.1).
	 */
	private void validateDeclarantEmails(Map<String, Object> context, Type type, Instance instance) {
		Collection<Instance> col = Util.getCollection(instance, "declarantEmailList");
		// A null collection opens no section at all. An empty collection opens and closes one with
		// no entries checked.
		if (col != null) {
			beginSection("declarantEmailList", " Графа 14. Адрес электронной почты № ");
			for (Instance emailInstance : col) {
				// The cast expects sortIndex to be stored as a Short.
				Short sortIndex = (Short)Util.get(emailInstance, "sortIndex");
				if (sortIndex == null) {
					LOG.error("Index in declarantEmailList is null");
					// A missing index is logged and replaced by 0, so the entry is still checked
					// rather than skipped. Several such entries all share index 0.
					sortIndex = 0;
				}
				// Set before the entry's required-field check so that the check runs with this
				// entry's index in place.
				setIndexForSection("declarantEmailList", sortIndex.shortValue());				
				// The empty label leaves the section prefix given to beginSection as the only
				// context for this rule.
				validateRequiredFields(emailInstance, "", "ДТ.14-ЭП.1", "email");							
			}
			// Closed only after every entry has been processed, matching the beginSection above.
			endSection("declarantEmailList");
		}
	}
	
	/**
	 * Same sequence as validateDeclarantEmails, but for declarantIdCardEmailList, with rule
	 * ДТ.14-ФЛ-ЭП.1 and an individual-specific section label.
	 */
	private void validateDeclarantIdCardEmails(Map<String, Object> context, Type type, Instance instance) {
		Collection<Instance> col = Util.getCollection(instance, "declarantIdCardEmailList");
		// A null list skips the section entirely. An empty list just opens and closes it.
		if (col != null) {
			beginSection("declarantIdCardEmailList", " Графа 14 (Физическое лицо). Адрес электронной почты № ");
			for (Instance emailInstance : col) {
				// Expects a Short. A null value is logged and treated as 0 so the entry is still
				// validated.
				Short sortIndex = (Short)Util.get(emailInstance, "sortIndex");
				if (sortIndex == null) {
					LOG.error("Index in declarantEmailList is null");
					sortIndex = 0;
				}
				// Must precede the entry's check so the check runs under this entry's index.
				setIndexForSection("declarantIdCardEmailList", sortIndex.shortValue());				
				validateRequiredFields(emailInstance, "", "ДТ.14-ФЛ-ЭП.1", "email"); 							
			}
			// Ends the section opened above once all entries are done.
			endSection("declarantIdCardEmailList");
		}
	}
	
	// Only Latin letters, digits and '-' are allowed in a postal code.
	private boolean validatePostalCode(Instance instance, String path) {
		// The value must be a non-null String. Every caller checks emptiness first because
		// q.length() throws on null.
		String q = (String)Util.get(instance, path);
		// Scans every character and stops at the first disallowed one. An empty string never
		// enters the loop and is accepted.
		for (int i=0; i < q.length(); i++) {		    
		    // The ranges are ASCII: 97–122 is a–z, 65–90 is A–Z, 48–57 is 0–9, and 45 is '-'. For
		    // example, "AB-12" passes, while "12 34" fails at the space (32).
		    if (!(q.charAt(i) >= 97 && q.charAt(i) <= 122) && !(q.charAt(i) >= 65 && q.charAt(i) <= 90) 
		    		 && !(q.charAt(i) >= 48 && q.charAt(i) <= 57) && !(q.charAt(i) == 45)) {
		        return false;
		    }		    
		}
		// Reached only when every character fell in one of the allowed ranges.
		return true;	
	}		

}
