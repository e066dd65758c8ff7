/*
 * Validates a ware consignment and then each of its wares. Teenager identity fields become
 * required when the declaration counts minor persons, and the identity card is checked. The wares
 * collection is then walked inside a "wares" section, and each ware goes to a new PDWareControl
 * whose results are added to this control's list before errors() is returned.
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
    @Override
    public List<ControlError> validate(final Map<String, Object> nameResolver, final Type type, final Instance wareConsignment) {
        Instance declaration = (Instance) Util.get(wareConsignment, "declaration");
        Integer countMinorPerson = (Integer) Util.get(declaration, "minorPersonQuantity");

        // A null or zero count of minor persons skips the teenager fields; a count of 1 makes all
        // three required.
        if (countMinorPerson != null && countMinorPerson > 0) {
            this.validateRequiredFields(wareConsignment, "", "", "teenagerIdentityCardCountry.code", "teenagerIdentityCard.code", "teenagerDocDate");
        }

        validateIdentityCard(wareConsignment, "teenagerIdentityCard");

        validateWares(wareConsignment, nameResolver, type);

        return this.errors();
    }

    private void validateWares(Instance wareConsigment, Map<String, Object> nameResolver, Type type) {
        // A size of zero registers an error; the loop below still runs whenever the collection
        // object is non-null.
        if (Util.getCollectionSize(wareConsigment, "wares") == 0) {
            this.registerError("Сведения о товарах должны быть заполнены", "wares", "");
        }

        Collection<Instance> wares = (Collection<Instance>) Util.get(wareConsigment, "wares");
        if (wares != null) {
            this.beginSection("wares", "Товар № ");
            try {
                for (Instance ware : wares) {
                    Integer index;
                    try {
                        // A wareIndex that cannot be parsed falls back to 0, and that value is set
                        // as the section index before the ware is validated.
                        index = Integer.valueOf(Format.c(Util.get(ware, "wareIndex")));
                    } catch (NumberFormatException e) {
                        index = null;
                    }
                    if (index == null) {
                        index = 0;
                    }
                    this.setIndexForSection("wares", index);
                    validateWare(ware, nameResolver, type);
                }
            } finally {
                this.endSection("wares");
            }
        }

    }

    private void validateWare(Instance ware, Map<String, Object> nameResolver, Type type) {
        // Each ware gets a fresh PDWareControl, and its returned errors are appended here.
        this.errors().addAll(new PDWareControl().validate(this.nameResolver(), nameResolver, type, ware));
    }

}
