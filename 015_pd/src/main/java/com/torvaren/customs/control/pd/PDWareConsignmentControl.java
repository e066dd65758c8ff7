/*
 * Checks a ware consignment: when the linked declaration reports one or more minors, the minor's
 * identity-document fields become required. Then the identity card is checked, and each ware is
 * handed to PDWareControl inside a "wares" section. All errors are gathered into this control's
 * list, which validate returns.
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

public class PDWareConsignmentControl extends AbstractControl {
	public PDWareConsignmentControl() {
		super();
	}

	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver, Type types, Instance wareConsignment) {
		// Инстанс декларанта
		Instance declaration = (Instance) Util.get(wareConsignment, "declaration");

		// Поле Декларанта. Количество несовершеннолетних
		Integer minorPersonQuantity = (Integer) Util.get(declaration, "minorPersonQuantity");
		//Проверка на null и количество >0
		if (minorPersonQuantity != null && minorPersonQuantity > 0 ) {
			// With minorPersonQuantity null or 0 these three fields stay optional; for example, a
			// value of 2 makes all three required.
			validateRequiredFields(wareConsignment, "", "",
					"teenagerIdentityCardCountry.code", // Страна выдачи документа, удостоверяющего личность несовершеннолетнего
					"teenagerIdentityCard.code", // Вид документа, удостоверяющего личность несовершеннолетнего
					"teenagerDocDate"); // Дата выдачи документа, удостоверяющего личность несовершеннолетнего
		}

		// Runs for every consignment, whether or not minors were declared, before any ware is
		// checked.
		validateIdentityCard(wareConsignment, "teenagerIdentityCard");
		validateWares(wareConsignment, nameResolver, types);
		return errors();
	}

	/**
	 * Список перемещаемых товаров должен содержать хотя бы один товар.
	 */
	private void validateWares(Instance wareConsigment, Map<String, Object> nameResolver, Type types) {
		// A size of 0 registers an error on "wares", but the per-ware loop below is still guarded
		// separately by its own null check.
		if (Util.getCollectionSize(wareConsigment, "wares") == 0) {
			registerError("Сведения о товарах должны быть заполнены", "wares", "");
		}

		Collection<Instance> collection = (Collection<Instance>) Util.get(wareConsigment, "wares");

		/**
		 * Для каждой записи коллекции "wares" выполняем проверки в классе PDWareControl
		 */
		if (collection != null) {
			beginSection("wares", "Товар № ");
			try {
				for (Instance instance : collection) {
					Integer index;
					try {
						// Integer.valueOf never returns null, so index is null only after a
						// NumberFormatException; for example, wareIndex "3" gives 3 and "abc"
						// gives 0.
						index = Integer.valueOf(Format.c(Util.get(instance, "wareIndex")));
					} catch (NumberFormatException e) {
						index = null;
					}
					if (index == null) {
						index = 0;
					}
					setIndexForSection("wares", index);

					validateWare(instance, nameResolver, types);
				}
			} finally {
				// Placed in finally so the "wares" section is closed even when a ware check
				// throws.
				endSection("wares");
			}
		}
	}

	private void validateWare(Instance wararconsigment, Map<String, Object> nameResolver, Type types) {
			// A fresh PDWareControl per ware keeps that ware's errors separate until they are
			// appended to this control's list.
			errors().addAll(new PDWareControl().validate(nameResolver(), nameResolver, types, wararconsigment));
	}
}
