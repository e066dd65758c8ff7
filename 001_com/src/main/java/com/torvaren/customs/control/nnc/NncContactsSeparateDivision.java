/*
 * Checks the contacts of the declarant's separate division, requiring each entry to have both a
 * communication-type code and a number. validate returns immediately if the
 * NNCContactListDeclarantBranch collection is missing or empty. Otherwise it opens a section, then
 * validateContactBranch goes through every contact. For each one it sets the section index from
 * the contact's sortIndex before registering that contact's errors. Finally it closes the section
 * and returns the accumulated errors().
 */
package com.torvaren.customs.control.nnc;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контакты обособленного подразделения
 */
public class NncContactsSeparateDivision extends AbstractControl {
    private static final Logger LOG = Logger.getLogger(NncContactsSeparateDivision.class);

    @Override
    public List<ControlError> validate(Map<String, Object> currentState, Type type, Instance in) {
        // With no contacts, the method returns before beginSection, so no section is opened or
        // closed.
        if (Util.getCollection(in, "NNCContactListDeclarantBranch") == null || Util.getCollection(in, "NNCContactListDeclarantBranch").size() == 0) {
            return errors();
        }
        Collection<Instance> contacts = Util.getCollection(in, "NNCContactListDeclarantBranch");
        // The collection name is the key for beginSection, setIndexForSection and endSection, so
        // all three calls refer to the same section.
        beginSection("NNCContactListDeclarantBranch", "Обособленное подразделение");
        validateContactBranch(in, "NNCContactListDeclarantBranch", contacts, "Контантные реквизиты");
        endSection("NNCContactListDeclarantBranch");
        return errors();
    }

    protected void validateContactBranch(Instance instance, String collectionName, Collection<Instance> contacts, String errorMessageText) {
        for (Instance contact : contacts) {
            // The cast requires sortIndex to be a Short or null. A contact without sortIndex is
            // logged and treated as index 0.
            Short index = (Short) Util.get(contact, "sortIndex");
            if (index == null) {
                LOG.warn("Index in " + collectionName + " is null");
                index = 0;
            }
            // The index is set before this contact's checks run, so any error registered below
            // follows this contact's position.
            setIndexForSection(collectionName, index);
            // The two checks are independent. A contact missing both code and contact registers
            // two errors.
            if (Util.get(contact, "code") == null) {
                registerError("Поле «Код вида связи» должно быть заполнено.", "code", "nnc");
            }
            if (Util.get(contact, "contact") == null) {
                registerError("Поле «Номер» должно быть заполнено.", "contact", "nnc");
            }
        }
    }
}
