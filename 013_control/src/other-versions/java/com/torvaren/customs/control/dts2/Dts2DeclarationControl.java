/*
 * Checks a DTS-2 customs value declaration, replacing the Dcc1DeclarationControl flow: validate
 * runs only validateDeclarationPart and returns the accumulated errors(). That method checks some
 * declaration fields itself: the electronic document sign, the box 6 cost method, the box 7
 * reasons and the wares. It hands delivery terms, invoices, preceding and reason documents, the
 * filled person and each ware to dedicated Dts2 controls, whose errors are appended to the same
 * list. It also calls the inherited identity-card, currency and exchange-rate checks. Each message
 * carries a rule code, and reasons and wares are checked inside named sections so that messages
 * show the item number.
 */
package com.torvaren.customs.control.dts2;

import com.torvaren.customs.control.dcc1.Dcc1DeclarationControl;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

public class Dts2DeclarationControl extends Dcc1DeclarationControl
{
	private static final Logger LOG = Logger.getLogger(Dts2DeclarationControl.class);
	
	@Override
	public List<ControlError> validate(final Map<String, Object> model, final Type dtm, final Instance decl)
	{
		validateDeclarationPart(decl, model, dtm);
		
		return errors();
	}
	
	@Override
	protected void validateDeclarationPart(final Instance decl, final Map<String, Object> model, final Type dtm)
	{
		// The declaration date is read once and passed to the date-dependent checks further down.
		final Date declDate = (Date)Util.get(decl, "declarationDate");
		
		validateRequiredField(decl, "", "", "ElectronicDocumentSign");
		validateSubjects(model, dtm, decl);
		validateDeliveryTerms(model, dtm, decl);
		validateInvoiceDocuments(decl, model, dtm);
		validatePrecedingDocuments(decl, model, dtm);
		
		// The box 6 checks run only when the required-field check reports costMethod.code as
		// filled. The code must be "*" or one of 2 to 6. For "6", the base method is required and
		// must be 1 to 5; for any other accepted code it must be empty. For example, main method 4
		// with base method 3 registers ДТС-2.6.5.
		if (validateRequiredField(decl, "Графа 6", "ДТС-2.6.1", "costMethod.code"))
		{
			if (!EqualsProcedures.isExistsAtLeastOneValue(decl, "costMethod.code", new String[]{"*", "2", "3", "4", "5", "6"}))
			{
				registerError("Графа 6. Поле \"Номер основного метода\" может содержать только значения из диапазона 2 - 6 или \"*\".", 
						"costMethod.code", "ДТС-2.6.2");
			}
			else if ("6".equals(Util.get(decl, "costMethod.code")))
			{
				// Because of short-circuiting, an empty base method produces only the
				// required-field error, not a range error as well.
				if (validateRequiredField(decl, "Графа 6", "ДТС-2.6.3", "costBaseMethod.code") &&
				    !EqualsProcedures.isExistsAtLeastOneValue(decl, "costBaseMethod.code", new String[]{"1", "2", "3", "4", "5"}))
				{
					registerError("Графа 6. Поле \"Номер базового метода\" может содержать только значения из диапазона 1 - 5.", 
							"costBaseMethod.code", "ДТС-2.6.4");
				}
			}
			else // если основной метод <> 6
			{
				validateEmptyFields(decl, "Графа 6", "ДТС-2.6.5", "costBaseMethod.code");
			}
		}
		
		validateReasons(decl, model, dtm);
		validateReasonDocuments(decl, model, dtm);
		validateFilledPerson(model, dtm, decl);
		validatefillerIdentityCard(decl, model, dtm, declDate);
		validateDealCurrency(decl, model, dtm, declDate);
		validateIndirectCurrency(decl, model, dtm, declDate);
		validateUSDExchangeRate(decl, model, dtm, declDate);
		validateWares(decl, model, dtm);
	}

	private void validateDeliveryTerms(final Map<String, Object> model, final Type dtm, final Instance decl)
	{
		errors().addAll(new Dts2DeliveryTermsControl().validate(model, dtm, decl));
	}
	
	private void validateInvoiceDocuments(final Instance decl, final Map<String, Object> model, final Type dtm)
	{
		errors().addAll(new Dts2InvoiceDocumentsControl().validate(model, dtm, decl));
	}

	private void validatePrecedingDocuments(final Instance decl, final Map<String, Object> model, final Type dtm)
	{
		errors().addAll(new Dts2PrecedingDocumentsControl().validate(model, dtm, decl));
	}
	
	private void validateReasons(final Instance decl, final Map<String, Object> model, final Type dtm)
	{
		// Missing or empty reasons produce a warning rather than an error.
		final Collection<Instance> reasons = (Collection<Instance>)Util.getCollection(decl, "reasons");
		if (reasons == null || reasons.isEmpty())
		{
			registerWarning("Графа 7. Причины, по которым предшествующие методы определения таможенной стоимости неприменимы, должны быть заполнены.", 
					"reasons", "ДТС-2.7");
		}
		else
		{
			beginSection("reasons", "Графа 7 - Причина № ");			
			
			for (final Instance reason : reasons)
			{
				// sortIndex is read as a Short; when it is null this is logged and the section
				// index falls back to 0.
				final Short index = (Short)Util.get(reason, "sortIndex");
				if (index == null)
				{
					LOG.warn("Index in reasons is null");
				}
				
				setIndexForSection("reasons", (index == null) ? 0 : index);
							
				validateRequiredFields(reason, "", "ДТС-2.7.1", "reason.costMethod", "reason.name");
				
				// The range check skips empty values, so an empty method is reported only by
				// ДТС-2.7.1.
				if (!IsEmptyProcedures.isEmptyOrNull(reason, "reason.costMethod") && !EqualsProcedures.isExistsAtLeastOneValue(reason, "reason.costMethod", new String[]{"1", "2", "3", "4", "5"}))
				{
					registerError("Поле \"Номер метода\" может содержать только значения из диапазона 1 - 5.", 
							"reason.costMethod", "ДТС-2.7.2");
				}
			}
			
			endSection("reasons");

		}		
	}
	
	private void validateReasonDocuments(final Instance decl, final Map<String, Object> model, final Type dtm)
	{
		errors().addAll(new Dts2ReasonDocumentsControl().validate(model, dtm, decl));		
	}

	/**
	 * This replaces the inherited filled-person check with Dts2FilledPersonControl.
	 */
	@Override
	protected void validateFilledPerson(final Map<String, Object> model, final Type dtm, final Instance decl)
	{
		errors().addAll(new Dts2FilledPersonControl().validate(model, dtm, decl));
	}
	
	private void validateWares(final Instance decl, final Map<String, Object> model, final Type dtm)
	{
		// After the empty-wares error the method carries on, so an empty non-null collection still
		// opens and closes the section.
		if (Util.getCollectionSize(decl, "wares") == 0)
		{
			registerError("В декларацию не добавлен ни один товар.", 
					"wares", "ДТС-2.Т.0");
		}
		
		final Collection<Instance> wares = Util.getCollection(decl, "wares");
		if (wares != null)
		{			
			beginSection("wares", "Товар № ");			
			
			for (final Instance ware : wares)
			{
				// The index is parsed with no fallback: Integer.valueOf throws
				// NumberFormatException on a non-numeric value, and nothing in this method catches
				// it.
				final Integer wareIndex = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
							
				setIndexForSection("wares", wareIndex);
				
				validateWarePart(ware, model, dtm);
			}
			
			endSection("wares");

		}
	}
	
	/**
	 * Each ware gets a new Dts2WareControl that shares nameResolver(), and its errors are added to
	 * this control's list.
	 */
	private void validateWarePart(final Instance ware, final Map<String, Object> model, final Type dtm)
	{
		errors().addAll(new Dts2WareControl().validate(nameResolver(), model, dtm, ware));
	}

}
