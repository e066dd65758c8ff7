/*
 * Checks the declarant's own contact list, requiring a communication-type code and a number on
 * every entry. validate skips everything when NNCContactListDeclarant is absent or empty.
 * Otherwise it brackets the walk in beginSection and endSection. validateContact points the
 * section index at each contact's sortIndex before registering that contact's missing-field
 * errors, which errors() then returns.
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
 * Контактная подсекция
 */
public class NncControlContacts extends AbstractControl {
    private static final Logger LOG = Logger.getLogger(NncControlContacts.class);

    @Override
    public List<ControlError> validate(Map<String, Object> currentState, Type type, Instance in) {
        // An absent or empty collection returns errors() before any section is opened.
        if (Util.getCollection(in, "NNCContactListDeclarant") == null || Util.getCollection(in, "NNCContactListDeclarant").size() == 0) {
            return errors();
        }
        Collection<Instance> contacts = Util.getCollection(in, "NNCContactListDeclarant");
        // The same collection name keys the section for beginSection, setIndexForSection and
        // endSection.
        beginSection("NNCContactListDeclarant", "Контакты");
        validateContact(in, "NNCContactListDeclarant", contacts, "Контантные реквизиты");
        endSection("NNCContactListDeclarant");
        return errors();
    }

    protected void validateContact(Instance instance, String collectionName, Collection<Instance> contacts, String errorMessageText) {
        for (Instance contact : contacts) {
            // sortIndex must be a Short or null for this cast. A null value is logged as a warning
            // and replaced by 0.
            Short index = (Short) Util.get(contact, "sortIndex");
            if (index == null) {
                LOG.warn("Index in " + collectionName + " is null");
                index = 0;
            }
            // The index is updated before the checks, so errors registered below follow this
            // contact's position.
            setIndexForSection(collectionName, index);
            // Each missing field registers its own error. A contact lacking both code and contact
            // produces two errors.
            if (Util.get(contact, "code") == null) {
                registerError("Поле «Код вида связи» должно быть заполнено.", "code", "nnc");
            }
            if (Util.get(contact, "contact") == null) {
                registerError("Поле «Номер» должно быть заполнено.", "contact", "nnc");
            }
        }
    }

}
