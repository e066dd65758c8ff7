/*
 * Checks one ware of a consignment: description, invoice cost and currency code are required. A
 * missing weight and amount, an amount in an unexpected unit, or a currency outside the seven
 * listed codes only raises warnings. Each presented document is then checked by
 * PDPresentedDocumentsControl inside a "PDPresentedDocument" section, and the collected errors are
 * returned.
 */
package com.torvaren.customs.control.pd;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class PDWareControl extends AbstractControl {

	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver,  Type types, Instance pdWare) {

		/** Обязательные поля товара */
		validateRequiredFields(pdWare, "", "",

				// Описание товара
				"description");

		// Должен быть заполнен вес или количество товара
		if (Util.get(pdWare, "netWeight") == null) {
			// The warning is raised only when netWeight is also null, so either field alone is
			// enough.
			if (Util.get(pdWare, "unitAmount") == null) {
				registerWarning("Обратите внимание: должно быть заполнено по крайней мере одно из полей - \"Вес\" или \"Количество товара\".", "unitAmount", "");
			}
		}

		// Если указано количество товара, единица измерения должна быть КГ или ШТ
		if (Util.get(pdWare, "unitAmount") != null) {
			// A missing unitAdd.short also warns, because null equals none of "КГ", "Л" and "ШТ".
			if (!"КГ".equals(Util.get(pdWare, "unitAdd.short")) && !"Л".equals(Util.get(pdWare, "unitAdd.short")) && !"ШТ".equals(Util.get(pdWare, "unitAdd.short"))) {
				// For example, unitAmount 5 with unitAdd.short "ШТ" passes, while "М" raises this
				// warning.
				registerWarning("Графа 4. Обратите внимание: количество товара должно быть указано в литрах или штуках.", "unitAdd.short", "");
			}
		}

		/** Стоимость товара и код валюты */

		validateRequiredFields(pdWare, "", "",
				"invoiceCost", "currency.alpha3");

		// A null code skips this warning; the comparison is case-sensitive, so "usd" warns while
		// "USD" does not.
		if (Util.get(pdWare, "currency.alpha3") != null) {
			if (!"USD".equals(Util.get(pdWare, "currency.alpha3"))
					&& !"EUR".equals(Util.get(pdWare, "currency.alpha3"))
					&& !"AMD".equals(Util.get(pdWare, "currency.alpha3"))
					&& !"BYN".equals(Util.get(pdWare, "currency.alpha3"))
					&& !"KZT".equals(Util.get(pdWare, "currency.alpha3"))
					&& !"KGS".equals(Util.get(pdWare, "currency.alpha3"))
					&& !"RUB".equals(Util.get(pdWare, "currency.alpha3"))) {
				registerWarning("Обратите внимение: поле \"Код валюты\" должно сожержать значение валюты государства-члена, евро или доллары США.", "currency.alpha3", "");
			}
		}

		// Runs even when the required fields above are missing.
		validatePresentedDoc(pdWare, nameResolver, types);

		return errors();
	}

	/** Представленные документы */
	private void validatePresentedDoc(Instance pdWare, Map<String, Object> nameResolver, Type types) {
		Collection<Instance> collection = (Collection<Instance>) Util.get(pdWare, "PDPresentedDocument");

		/**
		 * Для каждой записи коллекции "PDPresentedDocument" выполняем проверки в классе PDPresentedDocumentsControl
		 */
		if (collection != null) {
			beginSection("PDPresentedDocument", "Представленный документ № ");
			try {
				for (Instance instance : collection) {
					String sortIndex = Format.c(Util.get(instance, "sortIndex"));
					// Only an empty sortIndex maps to 0 here; for example, "2" gives index 2.
					Integer index = sortIndex.isEmpty() ? null : Integer.valueOf(sortIndex);
					if (index == null) {
						index = 0;
					}
					setIndexForSection("PDPresentedDocument", index);

					validateDoc(instance, nameResolver, types);

				}
			} finally {
				// Placed in finally so the section is closed even if a document check throws.
				endSection();
			}
		}
	}

	private void validateDoc(Instance pdPresentedDocument, Map<String, Object> nameResolver, Type types) {
		// Each document gets its own PDPresentedDocumentsControl, and its errors are appended to
		// this ware's list, which validate returns to the consignment control.
		errors().addAll(new PDPresentedDocumentsControl().validate(nameResolver(), nameResolver, types, pdPresentedDocument));
	}
}
