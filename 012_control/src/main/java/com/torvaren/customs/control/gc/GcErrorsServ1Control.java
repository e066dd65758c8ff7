/*
 * Checks a guarantee certificate record against field, classifier, structure and date rules,
 * collecting every failure as a ControlError instead of stopping at the first one. validate runs
 * the top-level checks in a fixed order, then hands the same errors list and ChainNameResolver to
 * helper methods. Party checks descend through validateSubject, then validateOrganization or
 * validateIdentityCard, then validateAddress and validateCountry; each level extends a field-path
 * prefix and a message prefix. For the two document lists, the resolver is given a set name and
 * each item's sortIndex before that item's errors are registered, and the set is removed in a
 * finally block.
 */
package com.torvaren.customs.control.gc;

import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.StructureError;
import com.torvaren.customs.control.utils.StructureProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * <p>Контрольные соотношения версии 1 на ошибки</p> 
 */
public class GcErrorsServ1Control extends CommonControl {
	/**
	 * Used only to log list items whose sortIndex is missing.
	 */
	private final static Logger LOG = Logger.getLogger(GcErrorsServ1Control.class);
	
	/**
	 * Fixed value returned to the control framework; it does not depend on the record being
	 * checked.
	 */
	@Override
	public final short getControlType() {
		return 2;
	}

	/**
	 * Fixed value returned to the control framework; it does not depend on the record being
	 * checked.
	 */
	@Override
	public final short getSeverity() {
		return 1;
	}

	@Override
	public final List<ControlError> validate(Map<String, Object> cache, Type type, Instance in) {
		List<ControlError> errors = new ArrayList<ControlError>();
		// A new resolver is created for each call and passed to every registerError. The two
		// document-list helpers add and remove their sets before returning, so top-level fields
		// are registered with no list context.
		ChainNameResolver nameResolver = new ChainNameResolver();
		// This date is the reference for later date checks: grant dates and power-of-attorney
		// dates are compared against it here and in validateIdentityCard.
		Date documentDate = (Date) Util.get(in, "documentDateTime");

		// At most one of these two errors is reported, because the classifier lookup runs only
		// when a code is present.
		if(IsEmptyProcedures.isEmptyOrNull(in, "paymentWay.code")){
			registerError(errors, 
				"Поле \"Код способа обеспечения\" должно быть заполнено", 
				"paymentWay.code", "gcJava1", null, nameResolver);
		} else if(!ClassifierProcedures.isValidCodeInClassifier(cache, type, in, "paymentWay", null)){
			registerError(errors, "Поле \"Код способа обеспечения\" должно соответствовать классификатору."
					, "paymentWay.code", "gcJava2", null, nameResolver);
		}
		// Поле «Регистрационный номер документа, обеспечивающего уплату» должно быть заполнено
		// для способов обеспечения 02, 03, 04
		if(IsEmptyProcedures.isEmptyOrNull(in, "guaranteeCertificate.bankGuarantee")){
			// The number is required only for payment ways 02, 03 and 04. For any other code, or
			// an empty code, a missing number is not reported.
			if(EqualsProcedures.isExistsAtLeastOneValue(in, "paymentWay.code", new String[]{"02", "03", "04"})){
				registerError(errors, 
					"Поле \"Регистрационный номер документа, обеспечивающего уплату\" должно быть заполнено", 
					"guaranteeCertificate.bankGuarantee", "gcJava3", null, nameResolver);
			}
		} else {
			// Проверка структуры регистрационного номера
			StructureError structureError = StructureProcedures.checkStructure(cache, in, "guaranteeCertificate.bankGuarantee", 
					"customs2", "/", "digit", "/", "ddSimple", "mmSimple", "yySimple", "/", "number5"
					);
			// 4-й символ номера должен соответствовать способу обеспечения: 04 - '1', 02 - '2', 03 - '3'
			if(structureError == null){
				// The fourth character is read only after checkStructure returned no error, so
				// this relies on that structure to guarantee the string is long enough.
				String num = (String) Util.get(in, "guaranteeCertificate.bankGuarantee");
				char symbolOnFourPosition = num.charAt(3);
				String paymentWayCodeString = (String) Util.get(in, "paymentWay.code");
				// Each clause pairs one payment way with its required digit. For example, code
				// "03" with '1' at index 3 makes the third clause true and reports an error. Any
				// code other than 02, 03 or 04 makes all three clauses false.
				if(("04".equals(paymentWayCodeString) && symbolOnFourPosition != '1') 
						|| ("02".equals(paymentWayCodeString) && symbolOnFourPosition != '2')
						|| ("03".equals(paymentWayCodeString) && symbolOnFourPosition != '3')){
					registerError(errors, 
						"Поле \"Регистрационный номер документа, обеспечивающего уплату\" содержит недопустимое значение в 4-м символе", 
						"guaranteeCertificate.bankGuarantee", "dtJava5", null, nameResolver);
				}
			} else {
				// The text of the structure error itself becomes the message.
				registerError(errors, structureError.getError(),
						"guaranteeCertificate.bankGuarantee", "dtJava4", null, nameResolver);

			}
			// дата - третья часть номера (разделитель '/') в формате ddMMyy
			String bankGuarantee = (String) Util.get(in, "guaranteeCertificate.bankGuarantee");
			// This extraction runs whether or not the structure check passed. The third
			// '/'-separated segment is taken: for "a/b/150324/c", array[2] is "150324", which is
			// parsed as 15 March 2024.
			String[] array = bankGuarantee.split("/");
			SimpleDateFormat sdf1 = null;
			try{
				sdf1 = new SimpleDateFormat("ddMMyy");
				// Fewer than three segments throws ArrayIndexOutOfBoundsException, and unparsable
				// text throws ParseException; the catch below handles both. SimpleDateFormat is
				// lenient by default, so a day such as 32 rolls over into the next month instead
				// of failing.
				Date date = sdf1.parse(array[2]);
				new SimpleDateFormat("dd.MM.yyyy").format(date);
			} catch (Exception e){
				registerError(errors, "Невозможно извлечь дату.", "guaranteeCertificate.bankGuarantee", "gcJava2", null, nameResolver);
			}
		}
		// Поле «Сумма» должно быть заполнено
		if(IsEmptyProcedures.isEmptyOrNull(in, "invoiceCost")){
			registerError(errors, "Сумма обеспечения по данному сертификату. " +
					"Поле \"Сумма\" должно быть заполнено", 
				"invoiceCost", "gcJava6", null, nameResolver);
		} else {
			// The cast assumes the attribute holds a Double; the value is unboxed for the
			// comparison.
			double invoiceCost = (Double) Util.get(in, "invoiceCost");
			// Сумма обеспечения по данному сертификату более 100 000
			if(invoiceCost > 100000){
				// This is a notice, not a missing-value error. It fires only above 100000, so
				// exactly 100000 passes. The currency letters are appended only when filled. This
				// is the only call that passes an extra short argument of 1.
				registerError(errors, "Обратите внимание: \"Сумма обеспечения по данному сертификату\" составляет " + 
					Format.cc(invoiceCost) +
					(!IsEmptyProcedures.isEmptyOrNull(in, "currency.alpha3") ? 
							(" " + Util.get(in, "currency.alpha3")) : ""), 
					"invoiceCost", "gcJava52", null, nameResolver, (short) 1);
			}
		}
		// Cleared when either currency code fails its own check. That blocks the pairing check
		// below, so a mismatch is not reported on top of an individual failure.
		boolean alpha3CurrencyValid = true;
		// Поле «Код валюты (буквенный)» должно быть заполнено и соответствовать классификатору
		if(IsEmptyProcedures.isEmptyOrNull(in, "currency.alpha3")
				|| !ClassifierProcedures.isValidAlpha3InCurrencyClassifier(cache, in, in.getType(), "currency.alpha3", null)){
			alpha3CurrencyValid = false;
			registerError(errors, "Сумма обеспечения по данному сертификату. Поле \"Код валюты (буквенный)\" " +
					"должно быть заполнено и соответствовать классификатору.",
				"currency.alpha3", "gcJava7", null, nameResolver);
		}
		// Поле «Код валюты (цифровой)» должно соответствовать классификатору
		if(!IsEmptyProcedures.isEmptyOrNull(in, "currency.code") 
				&& !ClassifierProcedures.isValidCodeInCurrencyClassifier(cache, in, in.getType(), "currency.code", null)){
			// The numeric code is optional: an empty value reaches neither this error nor the
			// pairing check.
			alpha3CurrencyValid = false;
			registerError(errors, "Сумма обеспечения по данному сертификату. Поле \"Код валюты (цифровой)\"  " +
					"должно быть заполнено и соответствовать классификатору.",
				"currency.code", "gcJava8", null, nameResolver);
		}
		// если буквенный и цифровой код заполнены корректно, то проводится их сравнение по классификатору
		if(alpha3CurrencyValid
				&& !IsEmptyProcedures.isEmptyOrNull(in, "currency.code")
				&& !IsEmptyProcedures.isEmptyOrNull(in, "currency.alpha3")
				&& !ClassifierProcedures.isValidCodeAndAlpha3InCurrencyClassifier(cache, in, in.getType(), "currency.code", "currency.alpha3", null)){
			// Runs only when both codes are filled and both passed their own checks. The error is
			// attached to currency.code.
			registerError(errors, "Сумма обеспечения по данному сертификату. " +
					"Поля \"Код валюты\" должны соответствовать классификатору.",
				"currency.code", "gcJava9", null, nameResolver);
		}
		// Номер предшествующего сертификата проверяется по структуре
		if(!IsEmptyProcedures.isEmptyOrNull(in, "precedingCertificateNumber")){
			// The preceding certificate number is optional and is checked against a different
			// structure pattern from the bank guarantee number.
			StructureError structureError = StructureProcedures.checkStructure(cache, in, "precedingCertificateNumber", 
					"112", "customs5", "/", "ddSimple", "mmSimple", "yySimple", "/", "number5");
			if(structureError != null){
				registerError(errors, structureError.getError(),
						"precedingCertificateNumber", "gcJava10", null, nameResolver);
			}
		}
		
		/**
		 * Лицо, предоставившее обеспечение уплаты
		 */
		validateSubject(in, "ensurePerson", true, "Лицо, предоставившее обеспечение уплаты. ", 
			errors, cache, type, nameResolver);
		/**
		 * Декларант
		 */
		validateSubject(in, "declarant", true, "Декларант. ", 
			errors, cache, type, nameResolver);
		/**
		 * Таможенный орган отправления
		 */
		if(IsEmptyProcedures.isEmptyOrNull(in, "departureCustomsOffice.code")){
			// As with the payment way, the classifier lookup runs only for a filled code, so at
			// most one of the two errors appears.
			registerError(errors, "Таможенный орган отправления. " +
					"Поле \"Код таможенного органа\" должно быть заполнено",
				"departureCustomsOffice.code", "gcJava11", null, nameResolver);
		} else if(!ClassifierProcedures.isValidCodeInCommonBorderCustomsClassifier(cache, in, type, "departureCustomsOffice.code")){
			registerError(errors, "Таможенный орган отправления. " +
					"Поле \"Код таможенного органа\" должно соответствовать классификатору.",
				"departureCustomsOffice.code", "gcJava12", null, nameResolver);
		}
		// The three helpers run after all top-level checks and append to the same list; only
		// validateFilledPerson is given documentDate.
		validateEnsuringDocuments(in, errors, cache, type, nameResolver);
		validateProducedDocuments(in, errors, cache, type, nameResolver);
		validateFilledPerson(in, errors, cache, type, nameResolver, documentDate);
		
		return errors;
	}
	
	/**
	 * ЮЛ или ФЛ
	 */
	private void validateSubject(Instance in, String prefix, boolean required, String comments,
			List<ControlError> errors, Map<String, Object> cache, Type type, ChainNameResolver nameResolver){
		// The identity-card path is built by plain concatenation, with no dot: prefix "declarant"
		// gives "declarantIdentityCard.FIO". The error needs both fields empty and required true,
		// and both callers in validate pass true.
		if(IsEmptyProcedures.isEmptyOrNull(in, prefix + ".name") && IsEmptyProcedures.isEmptyOrNull(in, prefix + "IdentityCard.FIO")
				&& required){
			registerError(errors, comments + "Должно быть заполнено поле \"Наименование организации\" либо поле \"Фамилия, имя, отчество\"", prefix + ".name", 
					"gcJava13", null, nameResolver);
		}
		// The organization name takes precedence. If both a name and an FIO are filled, only the
		// organization branch runs and the identity-card fields are not checked.
		if(!IsEmptyProcedures.isEmptyOrNull(in, prefix + ".name")){
			validateOrganization(in, prefix, required, comments, errors, cache, type, nameResolver);
		} else if(!IsEmptyProcedures.isEmptyOrNull(in, prefix + "IdentityCard.FIO")){
			// The prefix becomes, for example, "ensurePersonIdentityCard", and the message prefix
			// is extended so these errors read as concerning an individual.
			validateIdentityCard(in, prefix + "IdentityCard", required, comments + "Физическое лицо. ", 
					errors, cache, type, nameResolver);
		}
	}
	
	/**
	 * Документ, удостоверяющий личность физического лица, и его адрес
	 */
	private void validateIdentityCard(Instance in, String prefix, boolean required, String comments,
			List<ControlError> errors, Map<String, Object> cache, Type type, ChainNameResolver nameResolver){
		// Read again from the instance rather than passed in, so it is the same value validate
		// holds.
		Date documentDate = (Date) Util.get(in, "documentDateTime");
		// ФИО содержит только пробелы
		if(((String) Util.get(in, prefix + ".FIO")).matches("\\s+")){
			registerError(errors, comments + "Поле \"Фамилия, имя, отчество\" " +
					"содержит некорректное значение",
				prefix + ".FIO", "gcJava14", null, nameResolver);
		}
		// наименование документа не указано
		if(IsEmptyProcedures.isEmptyOrNull(in, prefix + "Type.name")){
			// Missing fields are reported only when required. When filled, a value made only of
			// whitespace is reported instead.
			if(required){
				registerError(errors, comments + "Поле \"Наименование документа\" " +
						"должно быть заполнено.",
					prefix + "Type.name", "gcJava1", null, nameResolver);
			}
		} else if(((String) Util.get(in, prefix + "Type.name")).matches("\\s+")){
			// наименование документа содержит только пробелы
			registerError(errors, comments + "Поле \"Наименование документа\" " +
					"содержит некорректное значение",
				prefix + "Type.name", "gcJava15", null, nameResolver);
		}
		// серия документа содержит только пробелы
		if(!IsEmptyProcedures.isEmptyOrNull(in, prefix + ".series")){
			if(((String) Util.get(in, prefix + ".series")).matches("\\s+")){
				registerError(errors, comments + "Поле \"Серия документа\" " +
						"содержит некорректное значение",
					prefix + ".series", "gcJava16", null, nameResolver);
			}
		}
		// номер документа не указан
		if(IsEmptyProcedures.isEmptyOrNull(in, prefix + ".number")){
			if(required){
				registerError(errors, comments + "Поле \"Номер документа\" " +
						"должно быть заполнено.",
					prefix + ".number", "gcJava17", null, nameResolver);
			}
		} else if(((String) Util.get(in, prefix + ".number")).matches("\\s+")){
			// номер документа содержит только пробелы
			registerError(errors, comments + "Поле \"Номер документа\" " +
					"содержит некорректное значение",
				prefix + ".number", "gcJava18", null, nameResolver);
		}
		// дата выдачи документа не указана
		if(IsEmptyProcedures.isEmptyOrNull(in, prefix + ".dateOfGrant")){
			if(required){
				registerError(errors, comments + "Поле \"Дата выдачи документа\" " +
						"должно быть заполнено.",
					prefix + ".dateOfGrant", "gcJava19", null, nameResolver);
			}
		} else {
			// дата выдачи документа не может быть позже даты формирования документа
			Date prDocDate = (Date) Util.get(in, prefix + ".dateOfGrant");
			// after is strict, so a grant date equal to the document date passes.
			if(prDocDate.after(documentDate)){
				registerError(errors, comments + "Поле \"Дата выдачи документа\" " +
						"должно быть меньше либо равно значения поля \"Дата и время формирования документа\"",
					prefix + ".dateOfGrant", "gcJava20", null, nameResolver);
			}
		}
		// личный номер проверяется по формату
		if(!IsEmptyProcedures.isEmptyOrNull(in, prefix + ".numberRB")){
			// The value must be exactly 14 characters: seven digits, one uppercase Latin letter,
			// three digits, Latin "PB", one digit. "1234567A123PB1" matches. Cyrillic letters that
			// look the same as P and B do not match, which is what the message warns about.
			if(!((String) Util.get(in, prefix + ".numberRB")).matches("\\d{7}[A-Z]\\d{3}PB\\d")){
				registerError(errors, comments + "Поле \"Личный номер\" содержит некорректное значение. " +
						"Убедитесь, что введенное значение не содержит кириллических символов",
					prefix + ".numberRB", "gcJava21", null, nameResolver);
			}
		}
		
		// Address fields are read under the identity-card prefix, for example
		// "declarantIdentityCard.city".
		validateAddress(in, prefix, required, comments, errors, cache, type, nameResolver);
	}
	
	/**
	 * Called only when prefix + ".name" is filled, so the cast and matches below see a non-null
	 * string.
	 */
	private void validateOrganization(Instance in, String prefix, boolean required, String comments,
			List<ControlError> errors, Map<String, Object> cache, Type type, ChainNameResolver nameResolver){
		// ЮЛ
		if(((String) Util.get(in, prefix + ".name")).matches("\\s+")){
		// наименование организации содержит только пробелы
			registerError(errors, comments + "Поле \"Наименование организации\" " +
					"содержит некорректное значение",
				prefix + ".name", "gcJava22", null, nameResolver);
		}
		if(!IsEmptyProcedures.isEmptyOrNull(in, prefix + ".code")){
			// The code is optional. When filled, it must pass Util.checkUUID, otherwise a
			// structure error is reported.
			if(!Util.checkUUID((String) Util.get(in, prefix + ".code"))){
				// УНП не соответствует структуре
				registerError(errors, comments + "Поле \"УНП\" должно содержать значение, соответствующее структуре УНП",
					prefix + ".code", "gcJava23", null, nameResolver);
			}
		}
		
		validateAddress(in, prefix, required, comments, errors, cache, type, nameResolver);
	}
	
	/**
	 * Postal code and region are optional and checked only for whitespace. City and street are
	 * required only when required is true. Country checks are delegated to validateCountry.
	 */
	private void validateAddress(Instance in, String prefix, boolean required, String comments,
			List<ControlError> errors, Map<String, Object> cache, Type type, ChainNameResolver nameResolver){
		// почтовый индекс содержит только пробелы
		if(!IsEmptyProcedures.isEmptyOrNull(in, prefix + ".postalCode")){
			if(((String) Util.get(in, prefix + ".postalCode")).matches("\\s+")){
				registerError(errors, comments + "Поле \"Почтовый индекс\" " +
						"содержит некорректное значение",
					prefix + ".postalCode", "gcJava24", null, nameResolver);
			}
		}
		
		// The country path is also concatenated without a dot: "declarant" becomes
		// "declarantRegCountry.alpha2".
		validateCountry(in, prefix + "RegCountry", required, comments, errors, cache, type, nameResolver);

		// регион содержит только пробелы
		if(!IsEmptyProcedures.isEmptyOrNull(in, prefix + ".region")){
			if(((String) Util.get(in, prefix + ".region")).matches("\\s+")){
				registerError(errors, comments + "Поле \"Наименование региона\" " +
						"содержит некорректное значение",
					prefix + ".region", "gcJava25", null, nameResolver);
			}
		}

		// Empty and whitespace-only values produce different error codes, and the empty case is
		// silent when required is false.
		if(IsEmptyProcedures.isEmptyOrNull(in, prefix + ".city")){
	      	if(required){
				// населенный пункт не указан
				registerError(errors, comments + "Поле \"Населенный пункт\" " +
						"должно быть заполнено.",
					prefix + ".city", "gcJava26", null, nameResolver);
			}
		} else if(((String) Util.get(in, prefix + ".city")).matches("\\s+")){
			// населенный пункт содержит только пробелы
			registerError(errors, comments + "Поле \"Населенный пункт\" " +
					"содержит некорректное значение",
				prefix + ".city", "gcJava27", null, nameResolver);
		}

		// Same pattern as the city: a missing value is reported only when required, and a
		// whitespace-only value is always reported.
		if(IsEmptyProcedures.isEmptyOrNull(in, prefix + ".streetHouse")){
	      	if(required){
				// улица и дом не указаны
				registerError(errors, comments + "Поле \"Улица и дом\" " +
					"должно быть заполнено.",
					prefix + ".streetHouse", "gcJava28", null, nameResolver);
			}
		} else if(((String) Util.get(in, prefix + ".streetHouse")).matches("\\s+")){
			// улица и дом содержат только пробелы
			registerError(errors, comments + "Поле \"Улица и дом\" " +
					"содержит некорректное значение",
				prefix + ".streetHouse", "gcJava29", null, nameResolver);
		}
	}
	
	/**
	 * Follows the same scheme as the currency checks in validate. The flag named
	 * invoiceCurrencyValid here tracks the two country codes, and the pairing check runs only if
	 * neither failed.
	 */
	private void validateCountry(Instance in, String prefix, boolean required, String comments,
			List<ControlError> errors, Map<String, Object> cache, Type type, ChainNameResolver nameResolver){
		boolean invoiceCurrencyValid = true;
		// - поле «Буквенный код страны» (alpha2) не должно быть пустым
		if(IsEmptyProcedures.isEmptyOrNull(in, prefix + ".alpha2")){
			if(required){
				registerError(errors, comments + "Поле \"Буквенный код страны\" " +
						"должно быть заполнено.",
					prefix + ".alpha2", "gcJava30", null, nameResolver);
			}
		// - поле «Буквенный код страны» (alpha2) должно существовать в классификаторе
		} else if(!ClassifierProcedures.isValidAlpha2InCountryTSClassifier(cache, in, type, prefix + ".alpha2", null)){
			// Only a classifier failure clears the flag. An empty alpha2 already skips the pairing
			// check through its own emptiness test.
			invoiceCurrencyValid = false;
			registerError(errors, comments + "Поле \"Буквенный код страны\" " +
					"должно соответствовать классификатору.",
				prefix + ".alpha2", "gcJava31", null, nameResolver);
		}
		
		// The numeric country code is optional; when empty it gets no error and no pairing check.
		if(!IsEmptyProcedures.isEmptyOrNull(in, prefix + ".code")){
			// - поле «Цифровой код страны» (code) должно существовать в классификаторе
			if(!ClassifierProcedures.isValidCodeInCountryTSClassifier(cache, in, type, prefix + ".code", null)){
				invoiceCurrencyValid = false;
				registerError(errors, comments + "Поле \"Цифровой код страны\" " +
						"должно соответствовать классификатору.",
					prefix + ".code", "gcJava32", null, nameResolver);
			}
		}

		// - поле «Буквенный код страны» (alpha2) и поле «Цифровой код страны» (code) должны соответствовать друг другу по классификатору.
			// Поля сравниваются, только если в предыдущих проверках не обнаружилось ошибок
		if(invoiceCurrencyValid
				&& !IsEmptyProcedures.isEmptyOrNull(in, prefix + ".code") 
				&& !IsEmptyProcedures.isEmptyOrNull(in, prefix + ".alpha2")
				&& !ClassifierProcedures.isValidCodeAndAlpha2InCountryTSClassifier(cache, in, type, prefix + ".code", 
					prefix + ".alpha2", null)){
			// The pairing error is attached to the numeric code's path.
			registerError(errors, comments + "Поля \"Код страны\" (буквенный и цифровой) " +
					"должно соответствовать классификатору.",
				prefix + ".code", "gcJava33", null, nameResolver);
		}
	}
	
	/**
	 * Массив должен быть заполнен  - «Документ, подтверждающий обеспечение (ТПО/ТР)»
	 */
	private void validateEnsuringDocuments(Instance in, 
			List<ControlError> errors, Map<String, Object> cache, Type type, ChainNameResolver nameResolver){
		// Unchecked cast: the attribute is assumed to hold a collection of Instance items.
		Collection<Instance> ensuringDocument = (Collection<Instance>) Util.get(in, "ensuringDocument");
		// Null and empty are treated the same. At least one document is mandatory, and the error
		// is attached to the list itself.
		if(ensuringDocument == null || ensuringDocument.isEmpty()){
			registerError(errors, 
				"Должен быть указан хотя бы один документ, подтверждающий обеспечение (ТПО/ТР)", 
				"ensuringDocument", "gcJava37", null, nameResolver);
		} else {
			// The set is registered once before the loop. Per-item errors use paths relative to
			// the item, such as "guaranteeCertificate.documentReference", and the resolver
			// supplies the list context.
			nameResolver.addSet("ensuringDocument", 
					"Документ, подтверждающий обеспечение (ТПО/ТР) № ");
			try {
				for (Instance singleEnsuringDocument : ensuringDocument) {
					// A missing sortIndex is logged and replaced by 0, so the item is still
					// checked rather than skipped.
					Short sortIndex = (Short) Util.get(singleEnsuringDocument, "sortIndex");
					if(sortIndex == null){
						LOG.error("Index in ensuringDocument is null");
						sortIndex = 0;
					}
					// Must run before this item's registerError calls so they use this item's
					// index rather than the previous one's.
					nameResolver.setIndexFor("ensuringDocument", sortIndex);
					// Поле «Реквизиты документа» должно быть заполнено
					if(IsEmptyProcedures.isEmptyOrNull(singleEnsuringDocument, "guaranteeCertificate.documentReference")){
						registerError(errors, 
							"Поле \"Реквизиты документа\" должно быть заполнено", 
							"guaranteeCertificate.documentReference", "gcJava34", null, nameResolver);
					} else {
						// реквизиты документа содержат только пробелы
						String documentReference = (String) Util.get(singleEnsuringDocument, "guaranteeCertificate.documentReference");
						// Reached only for a non-empty reference.
						if(documentReference.matches("\\s+")){
							registerError(errors, "Поле \"Реквизиты документа\" содержит некорректное значение", 
									"guaranteeCertificate.documentReference", "gcJava35", null, nameResolver);
						}
					}
					// «Дата документа» должна быть заполнена
					if(IsEmptyProcedures.isEmptyOrNull(singleEnsuringDocument, "guaranteeCertificate.docDate")){
						// The date is checked only for presence, not against documentDate.
						registerError(errors, 
							"Поле \"Дата документа\" должно быть заполнено", 
							"guaranteeCertificate.docDate", "gcJava36", null, nameResolver);
					}
				}
			} finally {
				// In finally, so the set is removed even if a check throws; later top-level errors
				// then carry no list context.
				nameResolver.delSet("ensuringDocument");
			}
		}
	}

	/**
	 * Unlike ensuringDocument, this list is optional: null or empty registers no error and skips
	 * everything.
	 */
	private void validateProducedDocuments(Instance in, 
			List<ControlError> errors, Map<String, Object> cache, Type type, ChainNameResolver nameResolver){
		Collection<Instance> producedDocument = (Collection<Instance>) Util.get(in, "producedDocument");
		if(producedDocument != null && !producedDocument.isEmpty()){
			// Same resolver protocol as validateEnsuringDocuments: add the set, set the index for
			// each item, delete the set in finally.
			nameResolver.addSet("producedDocument", "Представленный документ № ");
			try {
				for(Instance singleProducedDocument : producedDocument){
					// Same fallback as above: a null sortIndex is logged and replaced by 0.
					Short sortIndex = (Short) Util.get(singleProducedDocument, "sortIndex");
					if(sortIndex == null){
						LOG.error("Index in producedDocument is null");
						sortIndex = 0;
					}
					nameResolver.setIndexFor("producedDocument", sortIndex);
					// если поле заполнено  то проверка:
					if(!IsEmptyProcedures.isEmptyOrNull(singleProducedDocument, "documentReference")){
						String documentReference = (String)Util.get(singleProducedDocument, "documentReference");
						// реквизиты документа содержат только пробельные символы
						if(documentReference.matches("\\s+")){
							registerError(errors, "Поле \"Реквизиты документа\" содержит некорректное значение", 
									"documentReference", "gcJava39", null, nameResolver);
						}
					}
					// The document code is mandatory for each item. The classifier lookup runs
					// only when it is present, so at most one of the two errors is reported per
					// item.
					if(IsEmptyProcedures.isEmptyOrNull(singleProducedDocument, "documentKind.code")){
						registerError(errors, "Поле \"Код документа\" должно быть заполнено", 
								"documentKind.code", "gcJava40", null, nameResolver);
					} else {
						// The item instance, not the certificate, is passed, so the lookup reads
						// "documentKind" from the item.
						if(!ClassifierProcedures.isValidCodeInClassifier(cache, type, singleProducedDocument, "documentKind", null)){
							registerError(errors, "Поле \"Код документа\" должно соответствовать классикатору", 
									"documentKind.code", "gcJava41", null, nameResolver);
						}					
					}
				}
			} finally {
				nameResolver.delSet("producedDocument");
			}
		}
	}
	
	/**
	 * Surname and name are required and must not be blank. Middle name and post are optional and
	 * checked only for whitespace. The authority-document checks run last.
	 */
	private void validateFilledPerson(Instance in, 
			List<ControlError> errors, Map<String, Object> cache, Type type, ChainNameResolver nameResolver,
			Date documentDate){
		// Фамилия должна быть заполнена и не состоять только из пробелов
		if(IsEmptyProcedures.isEmptyOrNull(in, "filledPerson.surname")){
			// Empty and whitespace-only surnames get different error codes, and only one of them
			// can fire.
			registerError(errors, "Сведения о лице, сформировавшем сертификат. " + 
					"Поле \"Фамилия\" должно быть заполнено",
				"filledPerson.surname", "gcJava42", null, nameResolver);
		} else if(((String) Util.get(in, "filledPerson.surname")).matches("\\s+")){
			registerError(errors, "Сведения о лице, сформировавшем сертификат. " + 
					"Поле \"Фамилия\" содержит некорректное значение",
				"filledPerson.surname", "gcJava43", null, nameResolver);
		}
		if(IsEmptyProcedures.isEmptyOrNull(in, "filledPerson.name")){
			registerError(errors, "Сведения о лице, сформировавшем сертификат. " + 
					"Поле \"Имя\" должно быть заполнено",
				"filledPerson.name", "gcJava44", null, nameResolver);
		} else if(((String) Util.get(in, "filledPerson.name")).matches("\\s+")){
			registerError(errors, "Сведения о лице, сформировавшем сертификат. " + 
					"Поле \"Имя\" содержит некорректное значение",
				"filledPerson.name", "gcJava45", null, nameResolver);
		}
		// The && short-circuits, so the cast runs only on a filled value.
		if(!IsEmptyProcedures.isEmptyOrNull(in, "filledPerson.middleName") 
				&& ((String) Util.get(in, "filledPerson.middleName")).matches("\\s+")){
			registerError(errors, "Сведения о лице, сформировавшем сертификат. " + 
					"Поле \"Отчество\" содержит некорректное значение",
				"filledPerson.middleName", "gcJava46", null, nameResolver);
		}
		if(!IsEmptyProcedures.isEmptyOrNull(in, "filledPerson.post") 
				&& ((String) Util.get(in, "filledPerson.post")).matches("\\s+")){
			registerError(errors, "Сведения о лице, сформировавшем сертификат. " + 
					"Поле \"Должность\" содержит некорректное значение",
				"filledPerson.post", "gcJava47", null, nameResolver);
		}		
		validateAuthoritesDocument(in, errors, cache, type, nameResolver, documentDate);
	}
	
	/**
	 * Cross-field rule for the four authority-document fields, followed by a whitespace check on
	 * the name and checks of both dates against documentDate.
	 */
	private void validateAuthoritesDocument(Instance in, List<ControlError> errors, Map<String, Object> cache, Type type,
			ChainNameResolver nameResolver, Date documentDate){
		// As the comment below states, element 0 is a filled field and the rest are fields that
		// must then be filled. null means nothing to report.
		String[] notFilledFields = IsEmptyProcedures.getRequiredFields(in,
			"filledPerson.prDocName", "filledPerson.prDocNumber", "filledPerson.prDocDate", "filledPerson.prDocDateOff");
		
		// первый элемент - заполненное поле, остальные - поля, которые при этом должны быть заполнены
		if(notFilledFields != null) {
			// Starts at 1 because element 0 is the filled field that triggered the rule. For
			// example, {prDocNumber, prDocName, prDocDate} yields two errors, each naming
			// prDocNumber as the reason.
			for (int i = 1; i < notFilledFields.length; i++) {
				// Field names in the message come from the attribute descriptions on the
				// instance's type, and each error is attached to the missing field's path.
				registerError(errors, 
						"Поле \"" + Util.getSimpleDescription(in.getType().getAttribute(notFilledFields[i])) + 
						"\" должно быть заполнено, поскольку заполнено " +
						"поле \"" + Util.getSimpleDescription(in.getType().getAttribute(notFilledFields[0])) + "\".",
					notFilledFields[i], "gcJava48", null, nameResolver);
			}
		}
		
		if(!IsEmptyProcedures.isEmptyOrNull(in, "filledPerson.prDocName") 
				&& ((String) Util.get(in, "filledPerson.prDocName")).matches("\\s+")){
			registerError(errors, "Сведения о документе, удостоверяющем полномочия. " + 
					"Поле \"Наименование документа\" содержит некорректное значение",
				"filledPerson.prDocName", "gcJava49", null, nameResolver);
		}
		if(!IsEmptyProcedures.isEmptyOrNull(in, "filledPerson.prDocDate")){
			Date prDocDate = (Date) Util.get(in, "filledPerson.prDocDate");
			// Strict comparison: an issue date equal to the document date passes.
			if(prDocDate.after(documentDate)){
				registerError(errors, "Сведения о документе, удостоверяющем полномочия. " + 
						"Поле \"Дата выдачи\" должно быть меньше либо равно значения поля \"Дата и время формирования документа\"",
					"filledPerson.prDocDate", "gcJava50", null, nameResolver);
			}
		}
		if(!IsEmptyProcedures.isEmptyOrNull(in, "filledPerson.prDocDateOff")){
			Date prDocDateOff = (Date) Util.get(in, "filledPerson.prDocDateOff");
			// before is strict, so an end date equal to the document date passes; only an end date
			// earlier than it is reported.
			if(prDocDateOff.before(documentDate)){
				registerError(errors, "Сведения о документе, удостоверяющем полномочия. " + 
						"Поле \"Дата окончания полномочий\" должно быть меньше либо равно значения поля \"Дата и время формирования документа\"",
					"filledPerson.prDocDateOff", "gcJava51", null, nameResolver);
			}
		}
	}
}
