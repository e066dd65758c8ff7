/*
 * Checks the phone format of contact rows in a customs declaration's five contact lists: sender,
 * recipient, declarant, payer and the box 54 filler. validate walks each list that is present and
 * non-empty, wraps it in a section keyed by the collection name, and hands the rows to
 * validateContact. validateContact sets each row's index and registers an error for any contact
 * with code TE whose value does not fit the phone pattern. Errors accumulate in the inherited
 * control state and are returned together by errors() once all five lists are done.
 */
package com.torvaren.customs.control.dt;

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
 * Формализованно-логический контроль контактов таможенной декларации
 */
public class DTContactsControl extends AbstractControl {

    /**
     * Класс, обеспечивающий вывод в файл журнала
     */
    private static final Logger LOG = Logger.getLogger(DTContactsControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance in) {

        // A list that is null or empty is skipped entirely, so no section is opened and no error
        // is raised for a missing list. Each block repeats the same begin, validate, end order so
        // that rows are indexed within the right collection.
        if (Util.getCollection(in, "DTContactListSender") != null && Util.getCollection(in, "DTContactListSender").size() != 0) {
            Collection<Instance> contacts = Util.getCollection(in, "DTContactListSender");
            beginSection("DTContactListSender", "Контакт отправителя №: ");
            validateContact(in, "DTContactListSender", contacts, "Контанты отправителя должны быть заполнены");
            endSection("DTContactListSender");
        }
        if (Util.getCollection(in, "DTContactListRecipient") != null && Util.getCollection(in, "DTContactListRecipient").size() != 0) {
            Collection<Instance> contacts = Util.getCollection(in, "DTContactListRecipient");
            beginSection("DTContactListRecipient", "Контакт получателя №: ");
            validateContact(in, "DTContactListRecipient", contacts, "Контанты получателя должны быть заполнены");
            endSection("DTContactListRecipient");
        }
        if (Util.getCollection(in, "DTContactListDeclarant") != null && Util.getCollection(in, "DTContactListDeclarant").size() != 0) {
            Collection<Instance> contacts = Util.getCollection(in, "DTContactListDeclarant");
            beginSection("DTContactListDeclarant", "Контакт декларанта №: ");
            validateContact(in, "DTContactListDeclarant", contacts, "Контанты декларанта должны быть заполнены");
            endSection("DTContactListDeclarant");
        }
        if (Util.getCollection(in, "DTContactListPayer") != null && Util.getCollection(in, "DTContactListPayer").size() != 0) {
            Collection<Instance> contacts = Util.getCollection(in, "DTContactListPayer");
            beginSection("DTContactListPayer", "Контакт плательщика №: ");
            validateContact(in, "DTContactListPayer", contacts, "Контанты плательщика должны быть заполнены");
            endSection("DTContactListPayer");
        }
        if (Util.getCollection(in, "DTContactListFiller") != null && Util.getCollection(in, "DTContactListFiller").size() != 0) {
            Collection<Instance> contacts = Util.getCollection(in, "DTContactListFiller");
            beginSection("DTContactListFiller", "Контакт графа54 №: ");
            validateContact(in, "DTContactListFiller", contacts, "Контанты заполнителя должны быть заполнены");
            endSection("DTContactListFiller");
        }

        // Returns everything registered across all five sections in one list.
        return errors();
    }

    /**
     * Rows are processed in collection order. The caller must already have opened the section for
     * collectionName, because each row here only updates the index before it is checked.
     */
    protected void validateContact(Instance instance, String collectionName, Collection<Instance> contacts, String errorMessageText) {

        for (Instance contact : contacts) {
            // A row without sortIndex is logged and treated as index 0, so its errors are still
            // reported but cannot be told apart from a real row 0.
            Short index = (Short) Util.get(contact, "sortIndex");
            if (index == null) {
                LOG.warn("Index in " + collectionName + " is null");
                index = 0;
            }
            setIndexForSection(collectionName, index);

            // Если код контакта равен «TE», проверяется формат значения в графе «Контакт».
            if (Util.get(contact, "code") != null & Util.get(contact, "contact") != null) {
                String code = (String) Util.get(contact, "code");
                // Only rows whose code is exactly TE are format-checked. Other codes, and rows
                // missing either code or contact, pass without an error.
                if (code.equals("TE")) {

                    // код страны +999 99 9999999 (номер телефона)
                    String pattern = "\\+?\\d{3}\\s\\d{2}\\s\\d{4}.+?";
                    String number = (String) Util.get(contact, "contact");
                    if (!number.matches(pattern)) {
                        // The error is tied to the contact field of the current row and uses rule
                        // code dt rather than a numbered rule.
                        registerError("Неверный формат номера телефона или телефакса", "contact", "dt");
                    }
                }
            }
        }
    }
}
