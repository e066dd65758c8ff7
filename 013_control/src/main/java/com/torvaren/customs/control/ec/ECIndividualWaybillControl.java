/*
 * Checks an individual waybill and collects ControlError entries in the error list inherited from
 * AbstractControl. validate runs the checks in a fixed order: transport document and waybill
 * fields, then sender and recipient, then wares, then waybill gross weight and customs cost. It
 * returns errors(), which also holds the errors that ECWareControl appends for each ware.
 * validateWares passes each ware to that control inside a "wares" section and sums the wares'
 * invoice cost, customs cost and gross weight into BigDecimal totals. It then compares those
 * totals with the values on the waybill.
 */
package com.torvaren.customs.control.ec;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class ECIndividualWaybillControl extends AbstractControl
{	
	/**
	 * The two-argument titles in validateRequiredFields prefix each message; the empty title on
	 * the last call leaves the grossWeight and customCost messages without a prefix.
	 */
	@Override
	public List<ControlError> validate(Map<String, Object> model, Type dtm, Instance individualWaybill)
	{			
		validateRequiredFields(individualWaybill, "Транспортный (перевозочный) документ", "", "transportDocumentNumber", "transportDocumentDate");
		validateRequiredFields(individualWaybill, "Индивидуальная накладная", "", "regNum", "individualWaybillDate");		
		validateSubject(individualWaybill, "sender");
		validateSubject(individualWaybill, "recipient");		
		validateWares(individualWaybill, model, dtm);
		validateRequiredFields(individualWaybill, "", "", "grossWeight", "customCost");
				
		return errors();
	}

	/**
	 * name is used as a field-path prefix, for example "sender" gives senderIdCard.FIO, and any
	 * value other than "recipient" gets the sender label. A filled FIO selects the
	 * individual-person rules; otherwise the organization rules apply.
	 */
	protected void validateSubject(Instance ins, String name)
	{
		String subject =  name.equals("recipient") ? ("Получатель"):("Отправитель");
		
		if (!IsEmptyProcedures.isEmptyOrNull(ins, name + "IdCard.FIO"))
		{
			// For a recipient on an ECDTECIndividualWaybill, the short-name exclusion is not
			// checked. There the identity card code is required only when the linked declaration's
			// customsProcedureForDtEc equals "ЭТ".
			if (Util.instanceOf(ins, "ECDTECIndividualWaybill") && "recipient".equals(name))
			{
				Instance declaration = (Instance)Util.get(ins, "declaration");
				
				if (IsEmptyProcedures.isEmptyOrNull(ins, "recipientIdentityCard.code") && "ЭТ".equals(Util.get(declaration, "customsProcedureForDtEc")))
					registerError(subject+". Поле \"Код вида документа\" должно быть заполнено.", name+".name", "");				
			}
			else
			{
				// In every other individual-person case, a filled FIO means the organization short
				// name must stay empty.
				if (!IsEmptyProcedures.isEmptyOrNull(ins, name+".name")) // краткое наименование
					registerError(subject+". Поле \"Краткое наименование организации\" должно быть не заполнено, так как заполнено поле \"ФИО физического лица\".", name+".name", "", "");			
			}
			
			validateRequiredFields(ins, subject+" (Физическое лицо)", "", name+"IdCardRegCountry.alpha2", name+"IdCard.city", name+"IdCard.number", name+"IdCard.dateOfGrant");
		}
		else
		{
			// In the organization branch, the name, city and registration country are required.
			validateRequiredFields(ins, subject, "", name+".name", name+".city", name+"OrgRegCountryCode.alpha2");
	
			// The code is optional, but when present it must pass Util.checkUUID; the branch code
			// is checked the same way on its own.
			if (!IsEmptyProcedures.isEmptyOrNull(ins, name+".code") &&
				!Util.checkUUID((String)Util.get(ins, name+".code")))
				registerError(subject + ". УНП должно соответствовать структуре", name+".code", "");			
			
			if (!IsEmptyProcedures.isEmptyOrNull(ins, name+"Branch.code") &&
					!Util.checkUUID((String)Util.get(ins, name+"Branch.code")))
					registerError(subject + " ("+"Обособленное подразделение"+"). УНП должно соответствовать структуре", name+"Branch.code", "");
		}		
	}
	
	@SuppressWarnings("unchecked")
	private void validateWares(Instance individualWaybill, Map<String, Object> model, Type dtm)
	{
		// With no wares, one error is registered and the total comparisons are skipped entirely.
		if (Util.getCollectionSize(individualWaybill, "wares") == 0)
		{
			registerError("Сведения о товарах должны быть заполнены", "wares.jump", "");
		}
		else
		{
			Collection<Instance> wares = (Collection<Instance>)Util.get(individualWaybill, "wares");
			
			Integer wareIndex;
			// Totals are built from Double.toString so that decimal digits add exactly: 0.1 + 0.2
			// gives 0.3 here, whereas double addition gives 0.30000000000000004 and would not
			// match a waybill value of 0.3.
			BigDecimal commonInvoiceCost = BigDecimal.ZERO;
			BigDecimal commonCustomsCost = BigDecimal.ZERO;
			BigDecimal commonGrossWeight = BigDecimal.ZERO;
			
			Double invoiceCost;
			Double customsCost;
			Double grossWeight;
			
			boolean invalidInvoiceCost = false;
			boolean invalidCustomsCost = false;
			boolean invalidGrossWeight = false;
			
			if (wares != null)
			{
				beginSection("wares", "Товар № ");
				
				try
				{
					for (final Instance ware : wares)
					{
						try
						{
							// A wareIndex that fails to parse falls back to 0, so the section
							// label is still set.
							wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
						}
						catch (NumberFormatException e)
						{
							wareIndex = null;
						}
						if (wareIndex == null) wareIndex = 0;
					
						// A null per-ware value adds nothing to its total.
						invoiceCost = (Double)Util.get(ware, "invoiceCost");
						if (invoiceCost != null) commonInvoiceCost = commonInvoiceCost.add(new BigDecimal(invoiceCost.toString()));
						
						customsCost = (Double)Util.get(ware, "customCost");
						if (customsCost != null) commonCustomsCost = commonCustomsCost.add(new BigDecimal(customsCost.toString()));
						
						grossWeight = (Double)Util.get(ware, "grossWeight");
						if (grossWeight != null) commonGrossWeight = commonGrossWeight.add(new BigDecimal(grossWeight.toString()));
						
						// The index must be set before validateWare so that this ware's errors
						// carry its number.
						setIndexForSection("wares", wareIndex);
					
						validateWare(ware, model, dtm);
					}
					
					// compareTo ignores scale: wares of 2.25 and 7.75 sum to 10.00, and this
					// matches a waybill value of 10.0, which equals would reject. A null waybill
					// value skips the comparison.
					invoiceCost = (Double)Util.get(individualWaybill, "invoiceCost");
					if (invoiceCost != null && new BigDecimal(invoiceCost.toString()).compareTo(commonInvoiceCost) != 0) invalidInvoiceCost = true;
					
					customsCost = (Double)Util.get(individualWaybill, "customCost");
					if (customsCost != null && new BigDecimal(customsCost.toString()).compareTo(commonCustomsCost) != 0) invalidCustomsCost = true;
					
					grossWeight = (Double)Util.get(individualWaybill, "grossWeight");
					if (grossWeight != null && new BigDecimal(grossWeight.toString()).compareTo(commonGrossWeight) != 0) invalidGrossWeight = true;
				}
				finally
				{
					// The section is closed even if a cast or a ware check throws. The mismatch
					// errors are registered only after the section closes, and their flags stay
					// false if the loop did not finish.
					endSection("wares");
					
					if (invalidInvoiceCost) registerError("Фактурная стоимость по индивидуальной накладной не равна сумме фактурной стоимости товаров. (Сумма = "+commonInvoiceCost+").", "invoiceCost", "");
					if (invalidCustomsCost) registerError("Таможенная стоимость по индивидуальной накладной не равна сумме таможенной стоимости товаров (Сумма = "+commonCustomsCost+").", "customCost", "");
					if (invalidGrossWeight) registerError("Вес брутто по индивидуальной накладной не равен сумме веса брутто по товарам (Сумма = "+commonGrossWeight+").", "grossWeight", "");
				}
			}
		}
	}
	
	/**
	 * Each ware gets a new ECWareControl that shares this control's nameResolver().
	 */
	private void validateWare(Instance ware, Map<String, Object> model, Type dtm)
	{
		errors().addAll(new ECWareControl().validate(nameResolver(), model, dtm, ware));
	}
}
