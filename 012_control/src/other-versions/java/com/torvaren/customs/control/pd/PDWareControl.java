/*
 * Validates one ware. The description is required, a weight or an amount must be present, and the
 * unit of the amount is limited. Invoice cost and currency are required, with the currency limited
 * to seven codes. Each presented document is then walked inside a "PDPresentedDocument" section,
 * indexed by its sortIndex, and handed to a new PDPresentedDocumentsControl whose results join
 * this control's errors.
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
    public List<ControlError> validate(final Map<String, Object> nameResolver, final Type type, final Instance ware) {

        this.validateRequiredFields(ware, "", "", "description");
        // Warns only when both fields are null; either one alone, e.g. a weight with no amount, is
        // enough.
        if (Util.get(ware, "netWeight") == null && Util.get(ware, "unitAmount") == null) {
            this.registerWarning("Обратите внимание: должно быть заполнено по крайней мере одно из полей - \"Вес\" или \"Количество товара\".", "unitAmount", "");
        }
        // The unit is checked only when unitAmount is set. Any unit short name other than "КГ",
        // "Л" or "ШТ" warns.
        if (Util.get(ware, "unitAmount") != null && !"КГ".equals(Util.get(ware, "unitAdd.short")) && !"Л".equals(Util.get(ware, "unitAdd.short")) && !"ШТ".equals(Util.get(ware, "unitAdd.short"))) {
            this.registerWarning("Графа 4. Обратите внимание: количество товара должно быть указано в литрах или штуках.", "unitAdd.short", "");
        }

        this.validateRequiredFields(ware, "", "", "invoiceCost", "currency.alpha3");
        // The same seven-code list as the transport check; a missing currency was already caught
        // by the required check, so only a present value is compared.
        if (Util.get(ware, "currency.alpha3") != null) {
            Object currencyValue = Util.get(ware, "currency.alpha3");
            if (!"USD".equals(currencyValue) && !"EUR".equals(currencyValue) && !"AMD".equals(currencyValue) && !"BYN".equals(currencyValue) && !"KZT".equals(currencyValue) && !"KGS".equals(currencyValue) && !"RUB".equals(currencyValue)) {
                this.registerWarning("Обратите внимение: поле \"Код валюты\" должно сожержать значение валюты государства-члена, евро или доллары США.", "currency.alpha3", "");
            }
        }

        validatePresentedDoc(ware, nameResolver, type);

        return errors();
    }

    private void validatePresentedDoc(Instance ware, final Map<String, Object> nameResolver, final Type type) {
        Collection<Instance> document = (Collection<Instance>) Util.get(ware, "PDPresentedDocument");
        // A ware without a presented-document collection is skipped with no section opened.
        if (document != null) {
            this.beginSection("PDPresentedDocument", "Представленный документ № ");

            try {
                for (Instance doc : document) {
                    Integer index;
                    try {
                        // An unparseable sortIndex falls back to 0 before it is set as the section
                        // index.
                        index = Integer.valueOf(Format.c(Util.get(doc, "sortIndex")));
                    } catch (NumberFormatException e) {
                        index = null;
                    }
                    if (index == null) {
                        index = 0;
                    }
                    this.setIndexForSection("PDPresentedDocument", index);
                    validateDoc(doc, nameResolver, type);
                }
            } finally {
                // Closing in finally keeps the section balanced even when a document's validation
                // throws.
                this.endSection();
            }
        }
    }

    private void validateDoc(Instance ware, final Map<String, Object> nameResolver, final Type type) {
        // The parameter named ware here receives one presented document from the loop above.
        this.errors().addAll(new PDPresentedDocumentsControl().validate(this.nameResolver(), nameResolver, type, ware));
    }

}
