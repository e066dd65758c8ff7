/*
 * Checks section 11 ("preceding document") of a VDT entity and returns the errors collected by the
 * inherited AbstractControl helpers. validate reads the parent declaration and its date, then
 * validatePrecedingDocumentsPart rejects an empty VDTPrecedingDoc set or opens a section and
 * checks each document under its own index. Which fields are required depends on the document kind
 * code and on the declaration's goods category.
 */
package com.torvaren.customs.control.vdt;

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
 * Класс осуществляет контроль секции 11 "Предшествующий документ" ВДТ.
 */
public class VDTPrecedingDocumentsControl extends AbstractControl {

	private static final Logger LOG = Logger.getLogger(VDTPrecedingDocumentsControl.class);

	@Override
	public List<ControlError> validate(Map<String, Object> requestFilter,
			Type entityType, Instance entityInstance) {

		// The declaration is fetched here because the per-document checks read its goodsCategory.
		Instance parentInstance = Util.get(entityInstance, "declaration");
		Date declarationDate = Util.get(parentInstance, "declarationDate");
		// This call only registers errors; the return line below collects everything it
		// registered.
		validatePrecedingDocumentsPart(requestFilter, entityType, entityInstance,parentInstance, declarationDate);
		return errors();
	}


	/**
	 * Подпроцедура контроля секции, содержащей документы
	 * @param requestFilter
	 * @param entityType
	 * @param entityInstance
	 * @param declaration
	 * @param declarationDate
	 */
	protected void validatePrecedingDocumentsPart(Map<String, Object> requestFilter, Type entityType, Instance entityInstance, Instance declaration, Date declarationDate) {
		Collection<Instance> precedingDocuments = Util.getCollection(entityInstance, "VDTPrecedingDoc");

		// An empty set gets a single error and an early return, before beginSection, so no section
		// is opened and no document is visited.
		if (IsEmptyProcedures.isEmptySet(entityInstance, "VDTPrecedingDoc")) {
			registerError(Util.getSimpleDescription(entityInstance, "VDTPrecedingDoc") + " раздел не может быть пустым.", "VDTPrecedingDoc", "");
			return;
		}
		// Every error registered until endSection is attributed to this section, at the index set
		// for the current document.
		beginSection("VDTPrecedingDoc", " Графа 11 - Предшествующий документ № ");

		for (Instance precedingDocument : precedingDocuments) {
			//Номер контролируемой секции в записи для использования при регистрации ошибок
			Short sortIndex = Util.get(precedingDocument, "sortIndex");
			// A missing sortIndex is logged and treated as 0, so its errors are still registered,
			// under index 0.
			if (sortIndex == null) {
				LOG.warn("Index in VDTPrecedingDoc is null");
				sortIndex = 0;
			}
			setIndexForSection("VDTPrecedingDoc", sortIndex);

			validatePrecedingDocument(requestFilter, entityType, precedingDocument, declarationDate, declaration);
		}
		// Closes the section opened above; it is reached only when the set is non-empty.
		endSection("VDTPrecedingDoc");
	}

	/**
	 * Проверка секции, содержащей документы
	 *
	 * @param requestFilter
	 * @param entityType
	 * @param precedingDocument
	 * @param declarationDate
	 * @param declaration
	 */
	private void validatePrecedingDocument(Map<String, Object> requestFilter, Type entityType, Instance precedingDocument,
			Date declarationDate, Instance declaration) {
		/**
		 * Код документа обязателен для заполнения
		 */
		boolean isFilledDocKindcode = validateRequiredField(precedingDocument, "", "ВДТ.11.3", "docKindCode.code");
		// The code-dependent checks run only when the kind code is filled, so a missing code
		// yields just the ВДТ.11.3 error.
		if(isFilledDocKindcode){
			// Codes 09013 and 09035 require customs code, date and document id, while code 10060
			// requires only EPIId. Any other code requires none of these.
			if (Util.isExistsAtLeastOneValue(precedingDocument,"docKindCode.code",new String[] {"09013","09035"})) {
				/**
				 * Номер заполняется при заполнении кода документа - 09013 или 09035
				 */
				validateRequiredField(precedingDocument, "", "ВДТ.11.4", "regNumCustomsCode");
				validateRequiredField(precedingDocument, "", "ВДТ.11.5", "regNumDate");
				validateRequiredField(precedingDocument, "", "ВДТ.11.6", "regNumDocId");
			} else if(Util.isEquals(precedingDocument,"docKindCode.code","10060")){
				validateRequiredField(precedingDocument, "", "ВДТ.11.6", "EPIId");
			}
		}

		// For goods category "02" the item ordinal is required, and a filled ordinal also needs
		// quantity or net mass.
		if("02".equals(Util.get(declaration, "goodsCategory"))){
			/**
			 * Порядковый номер (номер) позиции товара
			 */
			validateRequiredField(precedingDocument, "", "ВДТ.11.4", "consignmentItemOrdinal");

			/**
			 * При заполненном номере товара должны быть указаны вес или количество товара
			 */
			if(!IsEmptyProcedures.isEmptyOrNull(precedingDocument, "consignmentItemOrdinal")
					&& IsEmptyProcedures.isEmptyOrNull(precedingDocument, "itemQuantity")
					&& IsEmptyProcedures.isEmptyOrNull(precedingDocument, "unifiedNetMassMeasure")){


				registerError("Заполнено поле \"Номер товара\", Должны быть указаны значения веса или количества товара.",
						"VDTPrecedingDoc", "itemQuantity");
			}
		}

		// Quantity and net mass are mutually exclusive in every category. If both are filled, the
		// error is registered against itemQuantity.
		if(!IsEmptyProcedures.isEmptyOrNull(precedingDocument, "itemQuantity")
				&& !IsEmptyProcedures.isEmptyOrNull(precedingDocument, "unifiedNetMassMeasure")) {


			registerError("Заполнено поле \"Вес нетто\", поле \"Количество товара\" не должно быть заполнено.",
					"VDTPrecedingDoc", "itemQuantity");
		}

	}

}
