/*
 * Runs warning-level checks over a statistical declaration (STDeclaration) or a single ware
 * (STWare) and collects ControlError entries. validate sends a declaration through the
 * declaration-wide checks first and then through the per-ware checks; each ware in turn goes
 * through its presented-document checks, and a lone ware skips the declaration checks. All steps
 * share one ChainNameResolver, whose ware and document indexes are set as the loops advance so
 * each error is tied to a position. They also share the parameters map, through which the
 * declaration checks pass a required liability month to the ware checks. Some ware checks query
 * reference tables over the session's JDBC connection, and the excise check writes its findings
 * back onto the ware so that a later pass with the same code and date can reuse them instead of
 * querying.
 */
package com.torvaren.customs.control.st;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.customs.common.payments.DefineDirection;
import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.common.CommonControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.DatesProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * A control of type 1 and severity 1 whose validate builds a fresh error list on each call. Apart
 * from the parameters map, the only writes it makes are the excise fields set on wares by
 * setSignOfExcise.
 */
public class StWarningServ1Control extends CommonControl {
	/**
	 * Receives the SQL text, the ware index of each special-duty lookup, and any SQL failures.
	 */
	private static final Logger log = Logger.getLogger(StWarningServ1Control.class);
	@Override
	public short getControlType() {
		return 1;
    }

    @Override
    public short getSeverity() {
    	return 1;
    }

	@Override
	public List<ControlError> validate(Map<String, Object> parameters, Type type, Instance inst) {
		// Every check appends to this list and a failed rule throws nothing, so an empty list
		// means no warnings were raised.
		List<ControlError> listWithErrors = new ArrayList<ControlError>();
		
        ChainNameResolver nameResolver = new ChainNameResolver();
		
        Collection<Instance> wares = null;
        // For a declaration the declaration checks run first, so any requiredLiabilityMonth they
        // put into parameters is already present when the ware checks read it. An instance of
        // neither type leaves wares null, and validateWarePart then does nothing, so the result is
        // empty.
        if (Util.instanceOf(inst, "STDeclaration")) {
        	validateDeclarationPart(inst, listWithErrors, parameters, type, nameResolver);
        // The ware naming set is added only after the declaration checks have run, so those checks
        // are registered without it.
        nameResolver.addSet("wares", "Товар №");
        wares = (Collection<Instance>) Util.get(inst, "wares");
        }
        else if (Util.instanceOf(inst, "STWare")){
        	// A single ware is wrapped in a one-element list so the same per-ware path applies.
        	// Its declaration is still reached through its declaration reference, but the
        	// declaration-wide checks are not run.
        	wares = new ArrayList<Instance>();
        	wares.add(inst);
        }
        
        validateWarePart(wares, listWithErrors, parameters, type, nameResolver);
        
        return listWithErrors;	
	}
	
	private void validateDeclarationPart (Instance decl, List<ControlError> errors, Map<String, Object> parameters, Type type, ChainNameResolver nameResolver) {
		// A missing declaration date counts as today's date; this local is used only by the BYR
		// rule further down.
		Date declarationDate = (Date)Util.get(decl, "declarationDate");
        if (declarationDate == null) {
        	declarationDate = Util.getCurrentDate();
        }
        
        // Товары имеют разные коды валюты
        Collection<Instance> wares = (Collection<Instance>)Util.get(decl, "wares");
        // Without a wares collection both currency checks are skipped, but the later declarant,
        // correction, office and registration-number rules still run.
        if (wares != null) {
        	boolean sameCurrencyInWares = true;
        	boolean currencyFilledInAllWares = true;
        	String wareCode = null;
        	String wareAlpha3 = null;
        	
        	// The first ware's code and alpha3 become the reference, and any later ware that
        	// differs clears sameCurrencyInWares. The loop stops at the first ware missing either
        	// value, and only a missing alpha3 suppresses the mixed-currency warning. Example:
        	// wares in RUB, RUB, USD give the warning. A ware with a code but no alpha3 stops the
        	// loop with no warning. A ware with an alpha3 but no code stops it and still warns.
        	for (Instance ware : wares) {
        		if (IsEmptyProcedures.isEmptyOrNull(ware, "currencyCode.code") || IsEmptyProcedures.isEmptyOrNull(ware, "currencyCode.alpha3")) {
        			sameCurrencyInWares = false;
        			if (IsEmptyProcedures.isEmptyOrNull(ware, "currencyCode.alpha3")) {
        				currencyFilledInAllWares = false;
        			}
        			break;
        		}
        		if (wareCode == null) {
        			wareCode = (String)Util.get(ware, "currencyCode.code");
        		}
        		if (wareAlpha3 == null) {
        			wareAlpha3 = (String)Util.get(ware, "currencyCode.alpha3");
        		}
        		if (!(wareCode.equals(Util.get(ware, "currencyCode.code")) && wareAlpha3.equals(Util.get(ware, "currencyCode.alpha3")))){
        			sameCurrencyInWares = false;
        		}
        	}
        	// This is registered at severity 1, below the severity 2 passed by most rules in this
        	// class.
        	if (currencyFilledInAllWares && !sameCurrencyInWares) {
        		registerError(errors, "Обратите внимание, в товарах стоимость указана в разных валютах.", "currency.alpha3", "stJava1", null, nameResolver, (short) 1);
        	}
        	
        	String declCode;
        	String declAlpha3;
        	
        	// The comparison with the declaration's own currency needs both its code and alpha3;
        	// if either is empty, nothing is compared.
        	if (IsEmptyProcedures.isEmptyOrNull(decl, "currency.code") || IsEmptyProcedures.isEmptyOrNull(decl, "currency.alpha3")) {
        		// Не проверяем, если не заполнено одно из полей
        	}
        	else {
        		declCode = (String)Util.get(decl, "currency.code");
        		declAlpha3 = (String)Util.get(decl, "currency.alpha3");
        		// The comparison runs only when every ware carried the same currency, so wareCode
        		// and wareAlpha3 then hold that shared value. The wares' alpha3 and code, with the
        		// currency.code field name, travel with the error.
        		if (sameCurrencyInWares && wareCode != null && wareAlpha3 != null) {
        			if (!wareCode.equals(declCode) || !wareAlpha3.equals(declAlpha3)) {
        				registerError(errors, new StringBuilder("В графе 8 указано, что код валюты фактурной стоимости ").append(declAlpha3).append(", хотя в товарах код валюты фактурной стоимости всюду равен ").append(wareAlpha3).append(".").toString(),"currency.alpha3", "stJava2", null, nameResolver, (short) 2, wareAlpha3, new String[] {"currency.code"}, new Object[] {wareCode});
        			}
        		}
        	}
        }
        // Applies only to an original declaration (no CorrectionKind) dated on or after
        // 01.07.2016, with a missing date counted as today. Example: an original with no date and
        // alpha3 BYR is flagged, and BYN is passed with the error.
        if (IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionKind") && !declarationDate.before(Util.getDate("01.07.2016")) && "BYR".equals(Util.get(decl, "currency.alpha3"))) {
        	registerError(errors, "В графе 8 c 01.07.2016г. для белорусского рубля должен указываться код BYN.", "currency.alpha3", "stJava2", null, nameResolver, (short) 2, "BYN");
        }
        
        // Не заполнено совсем Наименование организациии и ФИО физ. лица
		if(IsEmptyProcedures.isEmptyOrNull(decl, "declarant.name") && IsEmptyProcedures.isEmptyOrNull(decl, "declarant.fioFL")){
			registerError(errors, "Графа 23. Поле \"Наименование организации\" для юр. лица либо поле \"ФИО физ. лица\" (если декларантом является физ. лицо) должно быть заполнено.", "declarant.name",  "stJava3", null, nameResolver, (short) 2);
		}
		// Заполнены и Наименование организации и ФИО физ. лица одновременно
		else if(!IsEmptyProcedures.isEmptyOrNull(decl, "declarant.name") && !IsEmptyProcedures.isEmptyOrNull(decl, "declarant.fioFL")){
			registerError(errors, "Графа 23. Должно быть заполнено одно из полей: либо \"Наименование организации\" для юр. лица, либо поле \"ФИО физ. лица\" (если декларантом является физ. лицо).", "declarant.name",  "stJava4", null, nameResolver, (short) 2);
		}
		
		// Runs only for customs mode ПД with a wares collection. The liability dates of all wares
		// must fall in one calendar month, and if any ware lacks the date the whole check is
		// dropped.
		if (wares != null && EqualsProcedures.isEquals(decl, "customsModeCode", "ПД")) {
        	Boolean sameMonth = true;
        	Boolean needToCheckLiabilityMonth = true;
        	// For an original declaration with a declaration date the required month comes from that
        	// date. Otherwise it is the month of the first ware's liability date.
        	Boolean compareToDeclDate = IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionKind") && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate");
        	// The value -1 marks "not yet set". Calendar months run from 0 for January to 11 for
        	// December.
        	int userMonth = -1;
        	int month = -1;
        	
        	Calendar cal = Calendar.getInstance();
        	
        	// Derives the month required by the declaration date. When the date falls in the first
        	// seven days of a month, the previous month is taken instead, with January wrapping to
        	// December. Example: 5 March gives index 1 (February), 5 January gives 11, and 8 March
        	// keeps 2.
        	if (!IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {
        		cal.setTime((Date)Util.get(decl, "declarationDate"));
        		month = cal.get(Calendar.MONTH);
        		if (cal.get(Calendar.DAY_OF_MONTH) <= 7) {
        			month = ((month - 1) == -1) ? 11 : (month - 1);
        		}
        	}
        	
        	// userMonth is taken from the first dated ware, and any later ware in another month
        	// clears sameMonth. The Calendar used for the declaration month is reused here, after
        	// that month has already been read from it.
        	for (Instance w : wares) {
        		if (IsEmptyProcedures.isEmptyOrNull(w, "liabilityDate")) {
        			// если средь товаров хотя бы один без даты — то проверку не проводим
        			needToCheckLiabilityMonth = false;
        			break;
        		}
        		cal.setTime((Date)Util.get(w, "liabilityDate"));
        		if (userMonth == -1) {
        			userMonth = cal.get(Calendar.MONTH);
        		}
        		
        		if (cal.get(Calendar.MONTH) != userMonth) {
        			sameMonth = false;
        		}
        	}
        	
        	// Both the message and the stored month use the declaration-derived month for an
        	// original with a date; otherwise they use the first ware's month.
        	if (!sameMonth && needToCheckLiabilityMonth) {
        		// запоминаем требуемый месяц даты отгрузки/поступления для проверки товаров
        		registerError(errors, new StringBuilder("Дата отгрузки/поступления (графа 9) во всех товарах должна быть указана в пределах одного месяца: ").
        		        append(DatesProcedures.getMonthName(compareToDeclDate ? month : userMonth)).
        		        append(".").
        		        toString(), "wares.jump", "stJava5", null, nameResolver, (short) 2);
        		// validateWarePart reads this key and flags each dated ware whose month differs.
        		// Nothing in this class removes the key from the map.
        		parameters.put("requiredLiabilityMonth", compareToDeclDate ? month : userMonth);
        	}
        }
		//Поле "Тип корректируемой декларации" (графа 1-1) заполнено, но поле "Код основания аннулирования" (графа 1-4) или 
		//поле "Код основания корректировки" (графа 1-4) не заполнено. 
        if(!IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionKind")){
			// АН requires a cancellation base code that matches its classifier, and КС requires a
			// correction base code that matches its classifier. Any other non-empty correction
			// kind needs neither.
			if (EqualsProcedures.isEquals(decl, "CorrectionKind", "АН")) {
				if (IsEmptyProcedures.isEmptyOrNull(decl, "cancellationBase.code") || !ClassifierProcedures.isValidCodeInCommonCancellationBaseClassifier(parameters, decl, type, "cancellationBase.code")) {
					registerError(errors, "Поле \"Код основания аннулирования\" (графа 1-4) должно быть заполнено и соответствовать классификатору.", "cancellationBase.code",  "stJava6", null, nameResolver, (short) 2);
					}
			} else if (EqualsProcedures.isEquals(decl, "CorrectionKind", "КС")) {
				if (IsEmptyProcedures.isEmptyOrNull(decl, "correctionBase.code") || !ClassifierProcedures.isValidCodeInCommonCorrectionBaseClassifier(parameters, decl, type, "correctionBase.code")) {
					registerError(errors, "Поле \"Код корректировки\" (графа 1-4) должно быть заполнено и соответствовать классификатору.", "correctionBase.code",  "stJava7", null, nameResolver, (short) 2);
					}
			}
		}
		
		// Код таможенного органа (графа 2-3) не заполнен или не соответствует классификатору таможенных органов Республики Беларусь
		if (IsEmptyProcedures.isEmptyOrNull(decl, "senderCustomsOffice.code") || !ClassifierProcedures.isValidCodeStartInBelarusCustomsClassifier(parameters, decl, type, "senderCustomsOffice.code")){
			// An empty office code is flagged without consulting the classifier; otherwise the
			// code's start is checked against the Belarus customs office classifier.
			registerError(errors, "Поле \"Код таможенного органа\" (графа 2-3) должно быть заполнено и соответствовать классификатору.", "senderCustomsOffice.code", "stJava8", null, nameResolver, (short) 2);
		}
		
		//Регистрационный номер корректируемого документа не удовлетворяет структуре. Ошибка на 1 символе: должен быть код, состоящий из 5 символов и являющийся кодом ПТО. 
				if (!IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionRegNum") && 
						!ClassifierProcedures.isValidCodeStartInBelarusBorderCustomsClassifier(parameters, decl, type, "CorrectionRegNum")				) {
					// A number outside the border office classifier is flagged when it is shorter
					// than five characters, when characters at indexes 2 to 4 differ from the
					// fixed string, or when its start fails the customs office classifier. The
					// length test comes first in the ||, so substring(2,5) is reached only on
					// strings of five or more characters.
					if (((String)Util.get(decl, "CorrectionRegNum")).length()<5 || !"555".equals(((String)Util.get(decl, "CorrectionRegNum")).substring(2,5)) || 
							!ClassifierProcedures.isValidCodeStartInBelarusCustomsClassifier(parameters, decl, type, "CorrectionRegNum")) {
						registerError(errors, "Регистрационный номер корректируемого документа не удовлетворяет структуре. " +
								"Ошибка на 1 символе: должен быть код, состоящий из 5 символов и являющийся кодом ПТО.", "CorrectionRegNum",  "stJava9", null, nameResolver, (short) 2);
					}
				}
				
		// A ПД declaration needs two or more wares. Exactly one ware is flagged, while an empty or
		// absent collection is not.
		if (EqualsProcedures.isEquals(decl, "customsModeCode", "ПД")) {
			Collection col = (Collection) Util.get(decl, "wares");
			if (col != null && col.size() == 1) {
				registerError(errors, "Количество товаров в периодической декларации должно быть не менее 2-х.", "wares",  "stJava10", null, nameResolver, (short) 2);
			}
		}
	}
	
	/**
	 * Checks one ware's presented documents: date and number rules per document, duplicates, and,
	 * after the loop, the documents required for Kazakhstan-to-Belarus flows. It is called from
	 * validateWarePart with the ware's index already set in nameResolver.
	 */
	private void validateDocumentPart (Instance ware, List<ControlError> errors, Map<String, Object> parameters, Type type, ChainNameResolver nameResolver) {
		Collection<Instance> docs = (Collection<Instance>)Util.get(ware, "DTPresentedDocument");
		// Duplicate index keyed by document code, then number, then a set of formatted dates. A
		// document repeats an earlier one only when all three match, with a missing number or date
		// counted as an empty string.
		HashMap<String, HashMap<String, HashSet<String>>> uniqueDocs = new HashMap<String, HashMap<String, HashSet<String>>>();
		// These flags are set while the documents are scanned and read only after the loop, by the
		// country rules.
		boolean doc04142Exists = false;
		boolean doc06011Exists = false;
		boolean doc08900Exists = false;
		
		if (docs != null) {
			nameResolver.addSet("DTPresentedDocument", " Документ № ");
			// The finally block removes the document naming set whatever happens inside the loop,
			// so the resolver leaves this method without it.
			try {
				for (Instance doc : docs) {
					Short index = (Short)Util.get(doc, "sortIndex");
					if (index == null) {
						log.error("Index is null in DTPresentedDocument");
						// индекс может быть не проставлен — не падаем, берём 0
						index = 0;
					}
					// Errors registered in this iteration are attributed to this document's
					// sortIndex, or to 0 when the index is missing.
					nameResolver.setIndexFor("DTPresentedDocument", index);
					
					// При заполненном значении поля вида входящего документа
					//графы 22-1 контролировать в том числе наличие документа 04142, если товар ранее ввезен в Республику Казахстан с территории государства-члена ЕАЭС;
					//графы 22-1 контролировать в том числе наличие документа 08900, если товар ранее ввезен в Республику Казахстан с территории государства, не являющегося государством - членом ЕАЭС.
					if (!IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code")) {
						if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "04142")) {
							doc04142Exists = true;
						}
						else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "06011")) {
							doc06011Exists = true;
						}
						else if (EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "08900")) {
							doc08900Exists = true;
							}
						}
					Instance decl = (Instance)Util.get(ware, "declaration");
					// The check needs both the declaration date and the document date. A gap of
					// more than five years is flagged, and a gap of exactly five passes.
					if (!IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
						//Разность между датой выдачи документа и датой заполнения декларации более 5 лет 
							if (DatesProcedures.getYearsCountBetweenTwoDates(decl, "declarationDate", doc, "prDocumentDate") > 5L) {
                        registerError(errors, "Разность между датой выдачи документа и датой заполнения декларации более 5 лет.", "prDocumentDate", "stJava11", null, nameResolver);
							}
						}
						/* Если указан документ с кодом 03012 и документ с кодом 03011,
						 * дата документа 03012 не должна быть меньше даты документа 03011.*/
						if(EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03012") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")){
							// This 03012 is compared with every dated 03011 of the same ware. One
							// error is registered for each 03011 dated later, so several errors
							// can come from one document.
							for(Instance ins : docs){
								if (	EqualsProcedures.isEquals(ins, "PrDocumentModeCode.code", "03011") && !IsEmptyProcedures.isEmptyOrNull(ins, "prDocumentDate")){
									Date date03011 = (Date)Util.get(ins, "prDocumentDate"),
										 date03012 = (Date)Util.get(doc, "prDocumentDate");
									if(date03012.before(date03011)){
										registerError(errors, new StringBuilder("Дата документа с кодом 03012 (")
										                .append(Format.c(date03012, "dd.MM.yyyy"))
										                .append(") должна быть больше даты документа с кодом 03011 (")
										                .append(Format.c(date03011, "dd.MM.yyyy"))
										                .append(").")
										                .toString(), "prDocumentDate", "stJava12", null, nameResolver, (short) 2);
									}
								}
							}
						}
						/*Номер документа должен содержать информацию, отличную от символа пробел и фразы "РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ".*/
						if(!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")){
							String number = (String)Util.get(doc, "prDocumentNumber");
							// The number is trimmed before both comparisons, so an all-space
							// number and the phrase padded with spaces are both flagged.
							if("".equals(number.trim()) || 
									"РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ".equals(number.trim())
									){
					            registerError(errors, "Поле номер документа должно содержать информацию, отличную от символа пробел и фразы \"РЕГИСТРАЦИЯ СДЕЛКИ НЕ ТРЕБУЕТСЯ\".", "prDocumentNumber", "stJava13", null, nameResolver, (short) 2);
							}
						}
					// A missing code, number or date becomes an empty string so it can serve as a
					// map key. Documents without a code are left out of the duplicate check
					// entirely.
					String code = (Util.get(doc, "PrDocumentModeCode.code") == null) ? "" : (String)Util.get(doc, "PrDocumentModeCode.code"); 
					String number = (Util.get(doc, "prDocumentNumber") == null) ? "" : (String)Util.get(doc, "prDocumentNumber");
					String date = (Util.get(doc, "prDocumentDate") == null) ? "" : Format.c((Date)Util.get(doc, "prDocumentDate"), "dd.MM.yyyy");
					if (!"".equals(code)) {
						if (uniqueDocs.containsKey(code)) {
							if (uniqueDocs.get(code).containsKey(number)) {
								// Example: two documents with the same code and number and no
								// date. The second finds the empty date already stored and is
								// flagged. A third with that code and number but with a date is
								// added to the set and is not flagged.
								if (uniqueDocs.get(code).get(number).contains(date)) {
									// найдены совпадения, добавляем ошибку на весь товар
									registerError(errors, new StringBuilder("Позиция содержит повторяющийся документ с кодом ").
									        append(code).
									        append("".equals(number) ? "" : new StringBuilder(", номером ").append(number).toString()).
									        append("".equals(date) ? "" : new StringBuilder(" и датой ").append(date).toString()).
									        append(".").
									        toString(), "PrDocumentModeCode.code", "stJava14", null, nameResolver, (short) 1);
								}
								else {
									// The first occurrence of a code/number/date combination is
									// only recorded; only later matches produce the severity 1
									// error.
									uniqueDocs.get(code).get(number).add(date);
								}
							}
							else {
								HashSet<String> hsd = new HashSet<String>();
								hsd.add(date);
								uniqueDocs.get(code).put(number, hsd);
							}
						}
						else {
							HashSet<String> hsd = new HashSet<String>();
							hsd.add(date);
							HashMap<String, HashSet<String>> hmnd = new HashMap<String, HashSet<String>>();
							hmnd.put(number, hsd);
							uniqueDocs.put(code, hmnd);
						}
					}
				}
			}
			finally {
				nameResolver.delSet("DTPresentedDocument");
			}
		}
		
		// Dispatch from KZ to destination BY requires both 04142 and 08900. Each missing code
		// gives its own error at severity 1, so a ware with neither gets two errors.
		if (EqualsProcedures.isEquals(ware, "DispatchCountry.alpha2", "KZ") && EqualsProcedures.isEquals(ware, "DestinationCountry.alpha2", "BY")) {
			if (!doc04142Exists) {
				registerError(errors, "Графа 22. Если товар ранее ввезен в Республику Казахстан с территории государства, являющегося членом Евразийского экономического союза," +
						" должен быть указан документ с кодом 04142.", "DTPresentedDocument.jump", "stJava100", null, nameResolver, (short) 1);
			}
			if (!doc08900Exists) {
				registerError(errors, "Графа 22. Если товар ранее ввезен в Республику Казахстан с территории государства, не являющегося государством - членом Евразийского экономического союза," +
						" должен быть указан документ с кодом 08900.", "DTPresentedDocument.jump", "stJava102", null, nameResolver, (short) 1);
				}
			}
		// Origin country KZ with destination BY requires a 06011 document. The error is registered
		// through the overload without an explicit severity.
		if (EqualsProcedures.isEquals(ware, "country.alpha2", "KZ") && EqualsProcedures.isEquals(ware, "DestinationCountry.alpha2", "BY") && !doc06011Exists) {
				registerError(errors, "Графа 22. Должен быть указан документ с кодом 06011.", "DTPresentedDocument.jump", "stJava101", null, nameResolver);
			}
	}
	
	/**
	 * Runs every per-ware rule in order for each ware: nomenclature, dates, excise, documents,
	 * weights, currency and countries. It ends each ware with validateDocumentPart. Nothing is
	 * checked when wares is null.
	 */
	private void validateWarePart (Collection<Instance> wares, List<ControlError> errors, Map<String, Object> parameters, Type type, ChainNameResolver nameResolver) {
		if (wares != null) {
			// Caches the special-duty document name per nomenclature code for this call only, so
			// repeated codes across wares query once.
			HashMap<String, String> docMap = new HashMap<String, String>();
			for (Instance ware : wares) {
            	// The ware index is read in its text form through Format.c, parsed, and set as
            	// this ware's position in the resolver.
            	Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
            	nameResolver.setIndexFor("wares", wareIndex);
            	
            	Instance decl = (Instance)Util.get(ware, "declaration");
            	
            // Each ware reads its own declaration. As in the declaration checks, a missing date
            // defaults to today for the BYR rule.
            Date declarationDate = (Date)Util.get(decl, "declarationDate");
            if (declarationDate == null) {
            	declarationDate = Util.getCurrentDate();
            }
            
            	//код тов не соответствует формату ТН ВЭД ЕАЭС
            	if (!ClassifierProcedures.isValidCodeInNomenclatureClassifier(parameters, ware, type, "nomenclature.code", Util.get(ware, "liabilityDate"))) {
            		registerError(errors, "Код товара (графа 16) должен быть заполнен и соответствовать классификатору.", "nomenclature.code", "stJava15", null, nameResolver, (short) 2);
				}else{
	            	Instance nomenclature = ClassifierProcedures.getValidNomenclatureByCode(parameters, type, (String)Util.get(ware, "nomenclature.code"), (Date)Util.get(ware, "liabilityDate"));
					String desc = (String)Util.get(nomenclature, "longName");
					if("В ТН ВЭД ОТСУТСТВУЕТ".equals(desc)) {
	            		registerError(errors, "Код товара (графа 16) отсутствует в ТН ВЭД.", "nomenclature.code", "stJava15", null, nameResolver, (short) 2);
					}
				}
            	
				String[] valuescustomsModeCode = {"ПД"};
				// Applies only to originals outside mode ПД with both dates set. Example: a
				// difference of 10 days gives stJava17 at severity 2, 8 or 9 days give stJava18
				// without an explicit severity, and 7 days or fewer give nothing.
				if (!EqualsProcedures.isExistsAtLeastOneValue(decl, "customsModeCode", valuescustomsModeCode) && IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionKind") && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate") && !IsEmptyProcedures.isEmptyOrNull(ware, "liabilityDate")) {
					if (DatesProcedures.getDaysCountBetweenTwoDates(decl, "declarationDate", ware, "liabilityDate") > 9L) {
						registerError(errors, "Обратите внимание. Разность между датой отгрузки/ поступления (графа 9) и датой регистрации СД должна быть не более 7 рабочих дней.", "liabilityDate", "stJava17", null, nameResolver, (short) 2);
					}
					else if (DatesProcedures.getDaysCountBetweenTwoDates(decl, "declarationDate", ware, "liabilityDate") > 7L) {
						registerError(errors, "Обратите внимание. Разность между датой отгрузки/ поступления (графа 9) и датой регистрации СД должна быть не более 7 дней.", "liabilityDate", "stJava18", null, nameResolver);
					}
				}
            	
            	//код тов содержит менее 10 знаков
            	if (!IsEmptyProcedures.isEmptyOrNull(ware, "nomenclature.code") && ((String)Util.get(ware, "nomenclature.code")).length() < 10) {
            		registerError(errors, "Обратите внимание. Код товара содержит меньше 10 знаков.", "nomenclature.code", "stJava19", null, nameResolver);
            	}
            	
            	//графа 9: указан месяц, отличный от требуемого
            	Integer requiredLiabilityMonth = (Integer)parameters.get("requiredLiabilityMonth");
            	// The key is present only when the declaration's ПД month check failed. Every
            	// dated ware outside that month is then flagged, in addition to the single
            	// declaration-level error.
            	if (requiredLiabilityMonth != null) {
            		if (!IsEmptyProcedures.isEmptyOrNull(ware, "liabilityDate")) {
            			Calendar cal = Calendar.getInstance();
            			cal.setTime((Date)Util.get(ware, "liabilityDate"));
            			if (cal.get(Calendar.MONTH) != requiredLiabilityMonth) {
            				registerError(errors, new StringBuilder("Графа 9. В поле \"Отгрузка/поступление\" должен быть указан месяц ").
            				        append(DatesProcedures.getMonthName(requiredLiabilityMonth)).
            				        append(".").
        				        toString(), "liabilityDate", "stJava20", null, nameResolver, (short) 2);
            			}
            		}
            	}
            	
            	/*
					Для импортных товаров: если по коду товара найден документ, требующий заявлять процедуру выпуска
					для внутреннего потребления с уплатой спец. пошлины, выводится предупреждение с названием документа.
				 */
            	boolean isIm = DefineDirection.isImport(decl.getType(), decl);
            	
            	// The special-duty lookup for imports needs both the nomenclature code and a
            	// declaration date.
            	if (isIm && !IsEmptyProcedures.isEmptyOrNull(ware, "nomenclature.code") && !IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {//если установлена дата декларации
            		String wareCode = (String)Util.get(ware, "nomenclature.code");
            		Date declDate = (Date)Util.get(decl, "declarationDate");
            		String docName = "";
            		// A cached empty name, including one left by a failed query, is reused, so the
            		// query is not retried for that code within this call.
            		if (docMap.containsKey(wareCode)) {
						docName = docMap.get(wareCode);
					}
            		else {
        				// The query has five placeholders: 1 and 2 are the PaymentsType validity
        				// window, 3 is the nomenclature code, and 4 and 5 are the SubNomenclature
        				// window. The loop below binds the declaration date to every slot except
        				// 3.
        				String sql = new StringBuilder("select d.name from Document as d inner join SubNomenclature as sub inner join PaymentsType as pt on pt.code=sub.paymentTypeCode") +
						        " on sub.basisOn=d.number where" +
						        " pt.paymentCode='2840' and pt.onDate<=? and (pt.offDate>=? or pt.offDate is null) and sub.nomenclatureCode=?" +
						        " and sub.onDate<=? and (sub.offDate>=? or sub.offDate is null)" ;	
        				log.info(sql);
        				log.info(new StringBuilder("ware: ").append((Object) Util.get(ware, "wareIndex")).toString());
       					try {
							Connection connection = SessionContext.getSession().connection();
							PreparedStatement p = connection.prepareStatement(sql);
       						for (int i=1;i<6;i++) {
       							if (i == 3) {
       								p.setString(i, wareCode);
       							} else {
									p.setDate(i, new java.sql.Date(declDate.getTime()));
       							}
							}
       						ResultSet resultSet = p.executeQuery();
       						// Only the first row's name is used, even if several documents match.
       						if (resultSet.next()) {
       							docName = resultSet.getString("name");
							}
       						p.close();
       					} catch (SQLException e) {
       						log.error(e.getMessage(), e);
       						log.info("Невозможно выполнить SQL операцию.");
       					}
       					docMap.put(wareCode, docName);
            		}
					// A non-empty document name becomes a warning that quotes it; an empty name
					// raises nothing.
					if (docName != null && !"".equals(docName)) {
						registerError(errors, new StringBuilder("Обратите внимание. В соответствии с \"").
						        append(docName).append("\" необходимо заявлять процедуру выпуска для внутреннего потребления с уплатой спец. пошлины.").
						        toString(), "nomenclature.code", "stJava21", null, nameResolver);
					}
            	}
            	
            	// Excise status for imports. When any cached excise field is empty, or was stored
            	// for another code or liability date, setSignOfExcise queries again and rewrites
            	// the fields. Otherwise the stored sign is reused and only compared with
            	// exciseCount.
            	if (isIm && !IsEmptyProcedures.isEmptyOrNull(ware, "nomenclature.code")) {
            		String result = null;
            		Date dateLiability = (Date) Util.get(ware, "liabilityDate");
            		// A ware without a liability date falls back to the _global_date_ value from
            		// parameters.
            		if (dateLiability == null) {
						dateLiability = (Date) parameters.get("_global_date_");
					}
            		if (IsEmptyProcedures.isEmptyOrNull(ware, "signOfExciseGoods") ||
            			IsEmptyProcedures.isEmptyOrNull(ware, "nomenclatureExciseGoods") ||
            			IsEmptyProcedures.isEmptyOrNull(ware, "dateOfExciseGoods")) {
            			result = setSignOfExcise(ware, (String)Util.get(ware, "nomenclature.code"), dateLiability, true);
					} else {
						// Example: the stored code equals the ware's code, the stored date equals
						// the liability date, the sign is true and exciseCount is empty, so the
						// count-required message is set. With a sign of false and a filled count,
						// the must-be-empty message is set instead.
						if (Util.get(ware, "nomenclature.code").equals(Util.get(ware, "nomenclatureExciseGoods")) &&
								dateLiability.equals(Util.get(ware, "dateOfExciseGoods"))) {
							if (Util.get(ware, "signOfExciseGoods").equals(true) && IsEmptyProcedures.isEmptyOrNull(ware, "exciseCount")) {
								result = "Обратите внимание. Для подакцизного товара количество акцизных марок должно быть заполнено.";
	            			} else {
	            				if (Util.get(ware, "signOfExciseGoods").equals(false) && !IsEmptyProcedures.isEmptyOrNull(ware, "exciseCount")) {
	            					result = "Обратите внимание.Поле количество акцизных марок должно быть не заполнено.";
								}
	            			}
						} else {
							result = setSignOfExcise(ware, (String)Util.get(ware, "nomenclature.code"), dateLiability, true);
						}
					}
            		if (result != null) {
            			registerError(errors, result, "exciseCount", "stJava39", null, nameResolver);
            		}
            	}
            	
				//Поле "Тип корректируемой декларации" (графа 1-1) заполнено, но поле "Код корректировки" (графа 13) не заполнено. 
				if(!IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionKind") && EqualsProcedures.isEquals(decl, "CorrectionKind", "КС") && (IsEmptyProcedures.isEmptyOrNull(ware, "correctionBase.code") || !ClassifierProcedures.isValidCodeInCommonCorrectionBaseClassifier(parameters, ware, type, "correctionBase.code"))){
		            registerError(errors, "Поле \"Код корректировки\" (графа 13) должно быть заполнено и соответствовать классификатору.", "correctionBase.code", "stJava22", null, nameResolver, (short) 2);}
				
	        	//в графе 22 документ с кодом 02... не должен быть датирован позже даты отгрузки/поступления (графа 9)
				if(!IsEmptyProcedures.isEmptyOrNull(ware, "liabilityDate")){
					Collection<Instance> docs = (Collection<Instance>)Util.get(ware, "DTPresentedDocument");
					if ((docs != null)){
						for (Instance doc : docs) {
							if (!IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentModeCode.code") && !IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate") ) {
								String codeDoc = (String)Util.get(doc, "PrDocumentModeCode.code");
								// Document codes starting with 02 are checked here. The first such
								// document dated after the liability date gives one error and ends
								// the scan, so each ware gets at most one stJava23.
								if(codeDoc.startsWith("02")){
									Date dateDoc = (Date)Util.get(doc, "prDocumentDate"),
											dateWare = (Date)Util.get(ware, "liabilityDate");
									if(dateWare.before(dateDoc)){
											registerError(errors, new StringBuilder("Дата отгрузки/поступления должна быть не меньше, чем дата документа под кодом ").append(codeDoc).append(" в графе 22!").toString(), "liabilityDate", "stJava23", null, nameResolver, (short) 2);
											break;}
								}
							}
						}
					}
				}
				
				
				/*не является целым числом в допустимом диапазоне*/
				if(!IsEmptyProcedures.isEmptyOrNull(ware, "exciseCount") && IsEmptyProcedures.isNotIntegerOrNotInRange(ware, "exciseCount", 0, false, 99999999, true) ){
					registerError(errors, "Графа 9-2. Поле должно содержать целое значение, больше нуля, но меньше либо равно 99999999.", "exciseCount", "stJava24", null, nameResolver, (short) 2);
				}
				
				
				/*Если в графе 20-1 код единиц измерения 715 "пара (2)" или 796 "штук", то количество в доп. ед. должно быть целым положительным числом.*/
				/*Если в графе 20-1 установлен код единиц измерения, отличный от 715 "пара (2)" и 796 "штук", 
				 * введенное значение должно быть положительным и содержать не более 2 символов после запятой.*/
				if(!IsEmptyProcedures.isEmptyOrNull(ware, "unitAmount")){
					String[]units = {"715", "796"};
					// For units 715 and 796, the amount is flagged when lessThenOrNotNumber
					// reports it below 1 or not a number.
					if(EqualsProcedures.isExistsAtLeastOneValue(ware, "unitAdd.code", units)){
						if(IsEmptyProcedures.lessThenOrNotNumber(ware, "unitAmount", 1)){
							registerError(errors, "Графа 20-1. К-во в доп. ед. измерения должно содержать целое положительное значение для единицы измерения пары или штуки.", "unitAmount", "stJava25", null, nameResolver, (short) 2);
						}
					}else{
						// For other units, the scale of the BigDecimal parsed from the Format.c
						// text gives the digits after the point when that text is plain decimal.
						// Example: 2.5 has scale 1 and passes, 1.234 has scale 3 and is flagged,
						// and 0 or a negative value is flagged whatever its scale.
						Double d  =(Double) Util.get(ware, "unitAmount");
						int numOfDigits = new BigDecimal(Format.c(d)).scale();
						if(d<=(double)0 || numOfDigits>2 ){
							registerError(errors, "Графа 20-1. К-во в доп. ед. измерения должно содержать положительное значение,"
									+ " с точностью не более 2-х знаков после запятой.", "unitAmount", "stJava26", null, nameResolver, (short) 2);
						}
					}
				}
				
				//Если вес меньше 1 г, то значение должно содержать не более 6 знаков после запятой,
				//иначе — не более 3 знаков после запятой (вес нетто, вес нетто без упаковки, вес брутто).
								
				String[] fields = {"netWeight", "netWeightNoPack", "grossWeight"};
				String[] names = {"18 (Вес нетто)", "18 (Вес нетто без упаковки)", "19"};
				// Each filled positive weight is checked separately, using the same index into
				// fields and names. Example: 12.3456 is at least 0.001 with scale 4, so stJava27
				// is raised; 0.0005 has scale 4, below the limit of 6, so it passes. Zero or
				// negative weights are skipped.
				for (int i = 0; i < fields.length; i++) {
					if (!IsEmptyProcedures.isEmptyOrNull(ware, fields[i])) {
						Double d  = (Double)Util.get(ware, fields[i]);
						if (d != null && d > 0.0) {
							int numOfDigits = new BigDecimal(Format.c(d)).scale();
							if(d >= 0.001 && numOfDigits>3){
								registerError(errors, new StringBuilder("Графа ").
						                        append(names[i]).
						                        append(". В случае, если вес больше грамма, значение должно содержать не более 3-х знаков после запятой.").
						                        toString(), fields[i], "stJava27", null, nameResolver, (short) 2);
							}
							if(d < 0.001 && numOfDigits > 6){
								registerError(errors, new StringBuilder("Графа ").
						                		               	  append(names[i]).
						                                          append(". Значение должно содержать не больше 6-ти знаков после запятой").
						                                          toString(), fields[i], "stJava28", null, nameResolver, (short) 2);
							}
						}
					}
				}
				
				// The same BYR rule as the declaration's box 8, applied here to the ware's own
				// currency.
				if(IsEmptyProcedures.isEmptyOrNull(decl, "CorrectionKind") && !declarationDate.before(Util.getDate("01.07.2016")) && "BYR".equals(Util.get(ware, "currencyCode.alpha3"))) {
		        	registerError(errors, "В графе 21 c 01.07.2016г. для белорусского рубля должен указываться код BYN.", "currencyCode.alpha3", "stJava2", null, nameResolver, (short) 2, "BYN");
		        }
				
				/*Графа 22. В товаре декларации отсутствует документ с кодом 03031*/
				/*Графа 22. Для кода документа 03012 должен быть указан предшествующий документ с кодом 03011.*/
				/*Графа 22. Должен быть указан документ из раздела 2 «Транспортные (перевозочные) документы» (кроме 02024, 02025) или раздела  4 (коммерческие документы).*/
				/*Графа 22. Для импортной СД должен быть указан документ из раздела 3 (кроме документа 03031).*/
				if (!IsEmptyProcedures.isEmptySet(ware, "DTPresentedDocument")) {
					Collection<Instance> docs = (Collection<Instance>)Util.get(ware, "DTPresentedDocument");
					boolean exists03031 = false;
					boolean exists03012 = false;
					boolean exists03011 = false;
					boolean exists02 = false;					
					boolean exists04 = false;
					boolean exists03 = false;
					for(Instance doc : docs){
						String code = (String)Util.get(doc, "PrDocumentModeCode.code");
						if (code != null) {
							if ("03031".equals(code)) {
								exists03031 = true;
							}
							if ("03012".equals(code)) {
								exists03012 = true;
							}
							if ("03011".equals(code)) {
								exists03011 = true;
							}
							if (code.startsWith("02") && !"02024".equals(code) && !"02025".equals(code)) {
								exists02 = true;
							}
							if (code.startsWith("04")) {
								exists04 = true;
							}
							if (code.startsWith("03") && !"03031".equals(code)) {
								exists03 = true;
							}
						}
					}
						// Example: documents 03012 and 04001 only give stJava29 for the missing
						// 03031 and stJava30 for the missing 03011. For an import they also give
						// stJava33, since 03012 is the only section 3 code present.
						if (!exists03031) {
							registerError(errors, "Графа 22. Должен быть указан документ с кодом 03031.", "DTPresentedDocument", "stJava29", null, nameResolver, (short) 2);
						}
						if (exists03012 && !exists03011) {
							registerError(errors, "Графа 22. Для кода документа 03012 должен быть указан предшествующий документ с кодом 03011.", "DTPresentedDocument", "stJava30", null, nameResolver, (short) 2);
						}
						if (!exists02 && !exists04) {
							registerError(errors, "Графа 22. Должен быть указан документ из раздела 2 «Транспортные (перевозочные) документы» (кроме 02024, 02025) или раздела  4 " +
									"(коммерческие документы).", "DTPresentedDocument", "stJava31", null, nameResolver, (short) 2);
					}
						if (isIm && !exists03) {
							registerError(errors, "Графа 22. Для импортной СД должен быть указан документ из раздела 3 (кроме документа 03031).", "DTPresentedDocument", "stJava33", null, nameResolver, (short) 2);
						}
					}
				
				/*Графа 10. Для экспортной статистики страна отправления должна быть Беларусь.*/
				/*Графа 17. Для экспортной статистики страна назначения должна быть Армения, Казахстан, Кыргызстан или Россия.*/
				if (!isIm) {
					if (!IsEmptyProcedures.isEmptyOrNull(ware, "DispatchCountry.alpha2") && !EqualsProcedures.isEquals(ware, "DispatchCountry.alpha2", "BY")) {
			            registerError(errors, "Графа 10. Для экспортной статистики страна отправления должна быть Беларусь.", "DispatchCountry.alpha2", "stJava35", null, nameResolver);
					}
					if (!IsEmptyProcedures.isEmptyOrNull(ware, "DestinationCountry.alpha2") && !EqualsProcedures.isExistsAtLeastOneValue(ware, "DestinationCountry.alpha2", new String[] {"RU", "KZ", "AM", "KG"})) {
						registerError(errors, "Графа 17. Для экспортной статистики страна назначения должна быть Армения, Казахстан, Кыргызстан или Россия.", "DestinationCountry.alpha2", "stJava36", null, nameResolver);
					}
				}
				else {
					if (!IsEmptyProcedures.isEmptyOrNull(ware, "DispatchCountry.alpha2") && !EqualsProcedures.isExistsAtLeastOneValue(ware, "DispatchCountry.alpha2", new String[] {"RU", "KZ", "AM", "KG"})) {
						registerError(errors, "Графа 10. Для импортной статистики страна отправления должна быть Армения, Казахстан, Кыргызстан или Россия.", "DispatchCountry.alpha2", "stJava37", null, nameResolver);
					}
					if (!IsEmptyProcedures.isEmptyOrNull(ware, "DestinationCountry.alpha2") && !EqualsProcedures.isEquals(ware, "DestinationCountry.alpha2", "BY")) {
						registerError(errors, "Графа 17. Для импортной статистики страна назначения должна быть Беларусь.", "DestinationCountry.alpha2", "stJava38", null, nameResolver);
					}
				}
				
				// Document checks run last for each ware, while the resolver still holds this
				// ware's index.
				validateDocumentPart(ware, errors, parameters, type, nameResolver);
			}
		}
	}
	
	/**
	 * Decides whether the nomenclature code is excisable on the liability date by checking for any
	 * matching payment row. It stores the sign, code and date on the ware and saves it, and it
	 * returns a warning text or null when exciseCount agrees with the sign.
	 */
	private String setSignOfExcise (Instance in, String code, Date dateLiability, boolean direction) {
		String res = null;
		String tmp = new StringBuilder(
		        "select distinct(unitcode) from PaymentsType AS pt INNER JOIN SubNomenclature AS sub ON sub.paymentTypeCode = pt.code where ").
		        append(makeSubNomenclatureConditions()).
		        toString();
		log.info("Define SubNomenclaturesII");
		log.info(tmp);
		Connection connection = SessionContext.getSession().connection();
		try {
			PreparedStatement ps = connection.prepareStatement(tmp);
			// Parameters 1 to 4 are the PaymentsType and SubNomenclature validity windows built by
			// makeOnOff, all bound to the liability date. Parameter 5 is the nomenclature code,
			// and 6 is the direction flag, which both callers pass as true.
			for (int i = 0; i < 4; i++) {
				ps.setDate(i + 1, new java.sql.Date(dateLiability.getTime()));
			}
			ps.setString(5, code);
			ps.setBoolean(6, direction);
			ResultSet rs = ps.executeQuery();
			// Any row marks the ware as excisable. In both branches the code and date are stored
			// beside the sign, and validateWarePart compares them on a later pass to skip this
			// query.
			if (rs.next()) {
				Util.set(in, true, "signOfExciseGoods");
				Util.set(in, code, "nomenclatureExciseGoods");
				Util.set(in, dateLiability, "dateOfExciseGoods");
				if (IsEmptyProcedures.isEmptyOrNull(in, "exciseCount")) {
					res = "Обратите внимание. Для подакцизного товара количество акцизных марок должно быть заполнено.";
				}
			} else {
				Util.set(in, false, "signOfExciseGoods");
				Util.set(in, code, "nomenclatureExciseGoods");
				Util.set(in, dateLiability, "dateOfExciseGoods");
				if (!IsEmptyProcedures.isEmptyOrNull(in, "exciseCount")) {
					res = "Обратите внимание. Количество акцизных марок должно быть не заполнено.";
				}
			}
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			log.info("Невозможно выполнить SQL операцию.");
		}
		finally {
			// The session connection is committed when still open, whether the query succeeded or
			// failed. An error from the commit is only logged.
			try {
				if (connection != null && !connection.isClosed()) {
					connection.commit();
				}
			}
			catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
		// Saves the ware with the fields set above. After a failed query those fields keep their
		// earlier values.
		in.store();
		return res;
	}
	
	/**
	 * Builds the WHERE clause for setSignOfExcise. It uses the two validity windows, payment type
	 * 3, the nomenclature code, a direction that matches or is null, and excludes specificType 5.
	 * The order of placeholders must match the bind order in setSignOfExcise.
	 */
	private String makeSubNomenclatureConditions() {
		StringBuffer s = new StringBuffer();
		s.append(makeOnOff(new String[] {"pt", "sub"}));
		s.append(" and pt.paymentType=3");
		s.append(" and sub.nomenclatureCode=? and (pt.direction=? or pt.direction is null) and sub.specificType<>5 ");
        return s.toString();
    }

	/**
	 * Joins one validity window per prefix with "and". For {"pt", "sub"} it yields the pt window,
	 * then the sub window, with four placeholders in all.
	 */
	private String makeOnOff(String[] pr) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < pr.length; i++) {
			s.append(makeOnOff(pr[i]));
			if (pr.length - 1 != i) {
				s.append(" and ");
			}
		}
		return s.toString();
	}

	/**
	 * For prefix pt this yields pt.onDate<=? and (pt.offDate>=? or pt.offDate is null). It adds
	 * two placeholders, so a row with no end date counts as valid from its start onward.
	 */
	private String makeOnOff(String prefix) {
        return new StringBuilder(String.valueOf(prefix)).
                append(".onDate<=? and (").
                append(prefix).
                append(".offDate>=? or ").
                append(prefix).
                append(".offDate is null)").
                toString();
	}
}
