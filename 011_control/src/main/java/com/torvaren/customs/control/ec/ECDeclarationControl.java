/*
 * Validates a declaration instance by checking required and linked header fields, delegating
 * subject checks to ECSubjectControl, checking the filler's identity document against a classifier
 * as of the declaration date, and checking each individual waybill. validate calls
 * validateDeclarationPart, which runs these steps in that order and collects every finding in the
 * inherited error list. Errors returned by ECSubjectControl and ECIndividualWaybillControl are
 * appended to that same list. Per-waybill checks run inside a named section whose index is set for
 * each waybill, so their errors can be tied to a numbered waybill.
 */
package com.torvaren.customs.control.ec;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.CurrencyUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class ECDeclarationControl extends AbstractControl {

	/**
	 * Returns the errors accumulated by registerError and errors().addAll during this run, not
	 * just those of one step.
	 */
	@Override
	public List<ControlError> validate(Map<String, Object> parameters,
			Type type, Instance instance) {
		validateDeclarationPart(instance, parameters, type);
		return errors();
	}
	
	private void validateDeclarationPart(Instance decl, Map<String, Object> parameters,
			Type type) {		
		Date declarationDate = (Date) Util.get(decl, "declarationDate");	
		
		// The subtype flags overlap: a KECDTDeclaration is both a DT and a correction, so it needs
		// ElectronicDocumentSign, kecNumber and CorrectionRegNum.
		boolean isDt = Util.instanceOf(decl, "ECDTDeclaration") || Util.instanceOf(decl, "KECDTDeclaration");
		boolean isCoorection = Util.instanceOf(decl, "KECPTDDeclaration") || Util.instanceOf(decl, "KECDTDeclaration");
		boolean isDtEc = Util.instanceOf(decl, "ECDTECDeclaration");
		
		validateRequiredField(decl, "", "", "declarationDate");
		// DT variants require ElectronicDocumentSign instead of customsProcedure, and
		// ECDTECDeclaration requires neither.
		if (isDt) {
			validateRequiredField(decl, "", "", "ElectronicDocumentSign");
		} else if (!isDtEc) {
			validateRequiredField(decl, "", "", "customsProcedure");
		}
		if (isCoorection) {
			validateRequiredField(decl, "", "", "kecNumber");
			validateRequiredField(decl, "", "Рег. номер корректируемого документа должно быть заполнено", "CorrectionRegNum");
		}
		
		validateRequiredFields(decl, "", "", "currencyExchangeUSD.currency",
				"currencyExchangeEUR.currency", "customCost", "grossWeight");
		if (!isDtEc) {
			validateRequiredFields(decl, "", "", "DeclarationKind.code");
		}
		
		// Графа 54
		validateRequiredFields(decl, "Графа 54", "", "filler.surname", "filler.name",
				"filler.position");
		validateRequiredFields(decl, "Графа 54. Документ, удостоверяющий личность", "ДТ.54-УЛ.1",
				"filler.number", "filler.dateOfGrant");
		if (!isDtEc) {
			validateRequiredFields(decl, "Графа 54. Документ, удостоверяющий личность", "ДТ.54-УЛ.1",
					"filler.dateOfGrantOff");
		}
		validateRequiredFields(decl, "Графа 54. Доверенность", "ДТ.54.4",
				"filler.prDocNumber", "filler.prDocDate",
				"fillerIdentityCardCountry.alpha2", "fillerIdentityCardCountry.short");
		
		validateLinkedFields(decl, "Таможенный представитель", "",
				"fillerDTContractNumber", "fillerDTContractDate",
				"filler.certificateNumber", "fillerDTCertificateNumber.licenseNumber");

		validateSubjects(parameters, type, decl);
		
		validatefillerIdentityCard(decl, parameters, type, declarationDate);
		validateIndividualWaybill(decl, parameters, type);
	}

	private void validateSubjects(Map<String, Object> parameters, 
			Type type, Instance decl) {
		errors().addAll(new ECSubjectControl().validate(parameters, type, decl));		
	}	
	
	private void validateIndividualWaybill(Instance decl, Map<String, Object> parameters, 
			Type type) {
		// An empty or missing collection registers one error and skips every per-waybill check,
		// including the mixed-value and total comparisons below.
		if (Util.getCollectionSize(decl, "individualWaybill") == 0) {
			registerError("Сведения об индивидуальных накладных должны быть заполнены.",
					"individualWaybill.jump", "");			
		} else {			
			Collection<Instance> individualWaybill = Util.getCollection(decl, "individualWaybill");
			if (individualWaybill != null) {
				Double currency = (Double)Util.get(decl, "currencyExchangeEUR.currency");
				boolean less200Euro = false;
				boolean more200Euro = false;
				boolean isDt = Util.instanceOf(decl, "ECDTDeclaration") || Util.instanceOf(decl, "KECDTDeclaration");
				Integer sortIndex = 1;
				
				beginSection("individualWaybill", "Индивидуальная накладная № ");
				for (Instance waybill : individualWaybill) {
					new ECSubjectControl().validateSubject(waybill, "sender");
					new ECSubjectControl().validateSubject(waybill, "recipient");
					
					BigDecimal costInEuro = new BigDecimal(0);
					// The euro value is customCost divided by the EUR rate, rounded half-up at the
					// declaration's default currency scale. For example, 15000 at a rate of 90
					// gives 166.67 at scale 2, which falls in the lower group. A missing or zero
					// rate skips classification, so the mixed-value error cannot be raised.
					if (isDt && currency != null && currency.doubleValue() != 0.0) {
						// A waybill without customCost keeps costInEuro at zero and is therefore
						// counted in the group at or below 200.
						Double customCost  = (Double)Util.get(waybill, "customCost");	
						
						if (customCost != null) {
							// Building the BigDecimal from the Double's string keeps its short
							// decimal form instead of the full binary expansion.
							costInEuro = costInEuro.add(new BigDecimal(customCost + ""));
							costInEuro = costInEuro.divide(new BigDecimal(currency + ""), CurrencyUtil.getDefaultCurrencyScale(decl), BigDecimal.ROUND_HALF_UP);
						}
						
						// Exactly 200 euro counts as the lower group.
						if (costInEuro.compareTo(new BigDecimal(200)) <= 0) {
							less200Euro = true;
						} else {
							more200Euro = true;
						} 
					}
					
					// The index is one-based and is set before the waybill control runs, so the
					// errors it produces carry this waybill's number.
					setIndexForSection("individualWaybill", sortIndex);
					sortIndex = sortIndex + 1;
					
					validateWaybills(waybill, parameters, type);
				}
				
				endSection("individualWaybill");
							
				// The error is raised only when at least one waybill is at or below 200 and at
				// least one is above it.
				if (isDt && less200Euro && more200Euro) {
					registerError("В одной ДТЭГ не могут быть заявлены сведения об индивидуальных накладных, суммарная стоимость товаров которых "
									+ "менее 200 евро, а также индивидуальных накладных , "
									+ "суммарная стоимость которых превышает 200 евро.",
							"individualWaybill.jump", "");	
				}
				
				// Only ECDTECDeclaration compares the declaration totals with the waybill sums.
				if (Util.instanceOf(decl, "ECDTECDeclaration")) {
					validateWeightAndCost(decl, individualWaybill);
				}
			}
		}
	}
	
	private void validateWaybills(Instance individualWaybill, Map<String, Object> parameters,
			Type type) {
		// The waybill control receives this control's nameResolver and returns its own error list,
		// which is merged here.
		errors().addAll(new ECIndividualWaybillControl().validate(this.nameResolver(), parameters, type, individualWaybill));
	}	
	
	/**
	 * Takes a copy of the declaration's identity card as a fresh instance of the attribute's basis
	 * type and sets onDate and offDate on that copy to the declaration date. It then asks the
	 * classifier for entries equal to that example. Only emptiness of the result is checked; the
	 * page size of 10 just bounds the fetched page.
	 */
	protected void validatefillerIdentityCard(Instance decl, Map<String, Object> parameters,
			Type type, Date declDate) {
		Instance fillerIdentityCard = (Instance) Util.get(decl, "fillerIdentityCard");
		ComponentAttribute fillerIdentityCardAttr = (ComponentAttribute) decl.getType().getAttribute("fillerIdentityCard");
		fillerIdentityCard = Util.copy(fillerIdentityCard, fillerIdentityCardAttr.getBasisType().newInstance());
		Util.set(fillerIdentityCard, declDate, "onDate");
		Util.set(fillerIdentityCard, declDate, "offDate");	
	    
		PredictableType fillerIdentityCardCt = (PredictableType) fillerIdentityCard.getType();
		fillerIdentityCardCt.setPageSize(10);
		
		PageableCollection<Instance> nomenclatureCol = (PageableCollection<Instance>) fillerIdentityCardCt.filterByExample("Equals", fillerIdentityCard).getInstances();
		if (nomenclatureCol.size() == 0) {
			registerError("Поле \"Код вида документа\": такого значения в классификаторе не найдено.",
					"fillerIdentityCard.code", "");
		}
	}
	
	/**
	 * Sums customCost and grossWeight over all waybills, skipping null values, and compares each
	 * sum with the declaration's own value.
	 */
	private void validateWeightAndCost(Instance decl, Collection<Instance> individualWaybills) {	
		boolean invalidCustomsCost = false;
		boolean invalidGrossWeight = false;
		
		if (individualWaybills != null && individualWaybills.size() > 0) {
			BigDecimal commonCustomsCost = BigDecimal.ZERO;
			BigDecimal commonGrossWeight = BigDecimal.ZERO;
			
			for (Instance individualWaybill : individualWaybills) {
				Double customsCost = (Double)Util.get(individualWaybill, "customCost");
				if (customsCost != null) {
					commonCustomsCost = commonCustomsCost.add(new BigDecimal(customsCost.toString()));
				}
				
				Double grossWeight = (Double)Util.get(individualWaybill, "grossWeight");
				if (grossWeight != null) {
					commonGrossWeight = commonGrossWeight.add(new BigDecimal(grossWeight.toString()));
				}
			}
			
			Double customsCostFromDecl = (Double)Util.get(decl, "customCost");
			if (customsCostFromDecl != null) {
				//Сравнение таможенной стоимости с суммой по индивидуальным накладным
				if (new BigDecimal(customsCostFromDecl.toString()).compareTo(commonCustomsCost) != 0) {
					invalidCustomsCost = true;
				}
			}
			
			Double grossWeightFromDecl = (Double)Util.get(decl, "grossWeight");
			// A missing declaration value skips its comparison, leaving the flag false.
			if (grossWeightFromDecl != null) {
				//Сравнение веса брутто с суммой по индивидуальным накладным
				if (new BigDecimal(grossWeightFromDecl.toString()).compareTo(commonGrossWeight) != 0) {
					invalidGrossWeight = true;
				}
			}
			
			// The message includes both the declared value and the computed sum, so the user sees
			// the difference.
			if (invalidCustomsCost) {
				registerError("Таможенная стоимость по общей накладной(" 
						+ customsCostFromDecl + " ) не равна сумме таможенной стоимости по товарам (Сумма = " 
						+ commonCustomsCost + ") в индивидуальных накладных.", "customCost", "");
			}
			if (invalidGrossWeight) {
				registerError("Вес брутто по общей накладной(" 
						+ grossWeightFromDecl + " ) не равен сумме веса брутто по товарам (Сумма = " 
						+ commonGrossWeight +  ") в индивидуальных накладных.", "grossWeight", "");
			}
		}
	}
}
