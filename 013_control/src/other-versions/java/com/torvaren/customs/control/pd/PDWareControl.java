/*
 * Checks one ware. The description is required, and at least one of netWeight or unitAmount must
 * be present. When an amount is given, its unit must be КГ, Л or ШТ. Invoice cost and currency are
 * required, and the currency must be one of seven listed codes. It then runs
 * PDPresentedDocumentsControl on each presented document inside a numbered naming section. All
 * findings go to the inherited errors() list, which is returned.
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
    public List<ControlError> validate(Map<String, Object> transaction, Type type, Instance ware) {
        validateRequiredFields(ware, "", "description");
        // The warning fires only when both fields are null; either one alone passes.
        if (Util.get(ware, "netWeight") == null && Util.get(ware, "unitAmount") == null)
            registerWarning("Обратите внимание: должно быть заполнено по крайней мере одно из полей - \"Вес\" или \"Количество товара\".", "unitAmount", "");
        // A quantity with any unit code other than the three listed gives a warning; with no
        // quantity, the unit is not checked.
        if (Util.get(ware, "unitAmount") != null && !"КГ".equals(Util.get(ware, "unitAdd.short")) && !"Л".equals(Util.get(ware, "unitAdd.short")) && !"ШТ".equals(Util.get(ware, "unitAdd.short")))
            registerWarning("Графа 4. Обратите внимание: количество товара должно быть указано в литрах или штуках.", "unitAdd.short", "");
        validateRequiredFields(ware, "", "", "invoiceCost", "currency.alpha3");
        // Only a present code is compared: "CNY" triggers the warning, while "RUB" or "EUR" do
        // not.
        if (Util.get(ware, "currency.alpha3") != null && !"USD".equals(Util.get(ware, "currency.alpha3")) && !"EUR".equals(Util.get(ware, "currency.alpha3")) && !"AMD".equals(Util.get(ware, "currency.alpha3")) && !"BYN".equals(Util.get(ware, "currency.alpha3"))
                && !"KZT".equals(Util.get(ware, "currency.alpha3")) && !"KGS".equals(Util.get(ware, "currency.alpha3")) && !"RUB".equals(Util.get(ware, "currency.alpha3"))) {
            registerWarning("Обратите внимение: поле \"Код валюты\" должно сожержать значение валюты государства-члена, евро или доллары США.", "currency.alpha3", "");
        }
        validatePresentedDoc(ware, transaction, type);

        return errors();
    }

    private void validatePresentedDoc(Instance ware, Map<String, Object> transaction, Type type) {
        Collection<Instance> PDPresentedDocument = (Collection<Instance>) Util.get(ware, "PDPresentedDocument");
        if (PDPresentedDocument != null) {
            beginSection("PDPresentedDocument", "Представленный документ № ");

            try {
                for (Instance doc : PDPresentedDocument) {
                    String sortIndex = Format.c(Util.get(doc, "sortIndex"));
                    // A null or empty sortIndex gives index 0. A non-numeric one throws
                    // NumberFormatException, which is not caught here.
                    Integer relIndex = sortIndex == null || sortIndex.isEmpty() ? null : Integer.valueOf(sortIndex);
                    if (relIndex == null)
                        relIndex = 0;
                    setIndexForSection("PDPresentedDocument", relIndex);

                    validateDoc(doc, transaction, type);
                }
            } finally {
                endSection();
            }
        }
    }

    private void validateDoc(Instance ware, Map<String, Object> transaction, Type type) {
        // Receives each presented-document instance together with the shared nameResolver, so the
        // document number set above appears in its messages.
        errors().addAll(new PDPresentedDocumentsControl().validate(nameResolver(), transaction, type, ware));
    }
}
