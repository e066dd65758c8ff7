/*
 * Checks an individual waybill: required fields for the transport document, the waybill itself and
 * the totals, the sender and recipient details, and each ware. validateSubject runs once with the
 * "sender" prefix and once with "recipient", building every field path by joining that prefix to a
 * suffix. validateWares opens a "wares" section and labels each ware by its wareIndex. It then
 * hands each ware to ECWareControl and appends that control's errors to the list that errors()
 * returns.
 */
package com.torvaren.customs.control.ec;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class ECIndividualWaybillControl extends AbstractControl {

	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver, Type type, Instance individualWaybill) {
		//Блок "Транспортный (перевозочный) документ"
		validateRequiredFields(individualWaybill, "Транспортный (перевозочный) документ", "", "transportDocumentNumber", "transportDocumentDate");
		validateRequiredFields(individualWaybill, "Индивидуальная накладная", "", "regNum", "individualWaybillDate");
		//Реквизиты отправителя
		validateSubject(individualWaybill, "sender");
		//Реквизиты получателя
		validateSubject(individualWaybill, "recipient");
		//Сведения о товарах
		validateWares(individualWaybill, nameResolver, type);
		//Итоговая стоимость
		validateRequiredFields(individualWaybill, "", "", "grossWeight", "customCost");
		return errors();
	}
	
	/**
	 * Производит проверку реквизитов отправителя или получателя.
	 * @param ins накладная.
	 * @param name источник данных.
	 */
	protected void validateSubject(Instance ins, String name){
		// Only "recipient" gets the recipient label; any other prefix, including "sender", is
		// reported as the sender.
		String subject = name.equals("recipient") ? "Получатель" : "Отправитель";
		// A filled person's name selects the individual-person rules, and the organisation name
		// must then be empty; otherwise the organisation rules apply.
		if(!IsEmptyProcedures.isEmptyOrNull(ins, name + "IdCard.FIO")){
			if(!IsEmptyProcedures.isEmptyOrNull(ins, name + ".name")){
				registerError(subject + ". Поле \"Краткое наименование организации\" должно быть не заполнено, так как заполнено поле \"ФИО физического лица\".", name + ".name", "", "");
			}	
			validateRequiredFields(ins, subject + " (Физическое лицо)", "", name + "IdCardRegCountry.alpha2", name + "IdCard.city", name + "IdCard.number", name + "IdCard.dateOfGrant");
		}else{
			validateRequiredFields(ins, subject, "", name + ".name", name + ".city", name + "OrgRegCountryCode.alpha2");
			// A code is checked against Util.checkUUID only when it is filled, so an empty code
			// never raises this error.
			if(!IsEmptyProcedures.isEmptyOrNull(ins, name + ".code") && !Util.checkUUID((String) Util.get(ins, name + ".code"))){
				registerError(subject + ". УНП должно соответствовать структуре", name + ".code", "");
			}	
			if(!IsEmptyProcedures.isEmptyOrNull(ins, name + "Branch.code") && !Util.checkUUID((String) Util.get(ins, name + "Branch.code"))){
				registerError(subject + " (Обособленное подразделение). УНП должно соответствовать структуре", name + "Branch.code", "");
			}
		}
	}
	
	/**
	 * Выполняет проверку раздела "Сведения о товарах".
	 * @param individualWaybill накладная, в которой выполняется проверка.
	 * @param nameResolver описание выражений.
	 * @param type тип проверяемого документа.
	 */
	private void validateWares(Instance individualWaybill, Map<String, Object> nameResolver, Type type) {
		// A missing or empty collection gives one error aimed at "wares.jump" and skips the
		// per-ware checks.
		if (Util.getCollectionSize(individualWaybill, "wares") == 0) {
			registerError("Сведения о товарах должны быть заполнены", "wares.jump", "");
		} else {
			Collection<Instance> wares = Util.get(individualWaybill, "wares");
			if (wares != null) {
				beginSection("wares", "Товар № ");
				try {
					for (Instance ware : wares) {
						// A null wareIndex falls back to 0, so several unindexed wares all show as
						// index 0 in messages.
						Integer relIndex = Format.c(Util.get(ware, "wareIndex"));
						if (relIndex == null) {
							relIndex = 0;
						}
						setIndexForSection("wares", relIndex);
						validateWare(ware, nameResolver, type);
					}
				} finally {
					// The finally block closes the section even if a ware check throws, so later
					// errors are not filed under "wares".
					endSection("wares");
				}
			}
		}
	}
	
	/**
	 * Выполняет проверку конкретного товара.
	 * @param ware товар, в котором выполняется проверка.
	 * @param nameResolver описание выражений.
	 * @param type тип проверяемого документа.
	 */
	private void validateWare(Instance ware, Map<String, Object> nameResolver, Type type) {
		// A new ECWareControl is built for each ware, so one ware's errors never carry over into
		// the next ware's list.
		errors().addAll(new ECWareControl().validate(nameResolver(), nameResolver, type, ware));
	}	
}
