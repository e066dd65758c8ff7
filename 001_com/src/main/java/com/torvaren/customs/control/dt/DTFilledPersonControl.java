/*
 * Runs box 54 checks on a customs declaration. These cover the required filler fields, the
 * filler's contact list, the identity document, the power of attorney and the customs
 * representative details, then date ordering against declarationDate and the representative's
 * unique code. validate runs the checks in a fixed order, registers errors and one warning into
 * the inherited control state, and returns errors() at the end. The contact list is checked by
 * validatePhones, which opens its own row section and requires a TE contact. The date comparisons
 * run only when declarationDate is present.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.StringUtil;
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

/**
 * Формализованно-логический контроль графы 54 таможенной декларации
 */
public class DTFilledPersonControl extends AbstractControl {

    /**
     * Класс, обеспечивающий вывод в файл журнала
     */
    private static final Logger LOG = Logger.getLogger(DTFilledPersonControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance decl) {
        // Read once up front. The date block below is skipped when it is null, while the same
        // field is also listed among the required fields checked next.
        Date declarationDate = Util.get(decl, "declarationDate");

        // ДТ.54.1. Графы 54 "Заполнитель таможенной декларации" и "Место и дата" обязательны  к заполнению.
        validateRequiredFields(decl, 
                "Графа 54", "ДТ.54.1",
                "declarationDate",
                "outNumber",
                "filler.surname", "filler.name", "filler.position");
        
        // Реквизит "Контакт" обязателен для заполнения.
        validatePhones(context, type, decl);
        
        // Заполнение реквизитов "Документ, удостоверяющий личность" обязательно.
        validateRequiredFields(decl,
                "Графа 54. Документ, удостоверяющий личность", "ДТ.54-УЛ.1",
                "filler.number", "filler.dateOfGrant", "filler.dateOfGrantOff", "fillerIdentityCardCountry.alpha2", "fillerIdentityCardCountry.short");
        
        // Номер документа должен быть не короче 9 символов.
        if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.number") && ((String) Util.get(decl, "filler.number")).length() < 9) {
            // Length counts the characters of the stored string, so "12345678" (8) fails and
            // "123456789" (9) passes. An empty or missing number skips this check and is left to
            // the required-fields check above.
            registerError("Графа 54. Документ, удостоверяющий личность. Поле \"Номер документа\" не может содержать значение длиной меньше 9 символов.", 
                    "filler.number", "ДТ.54-УЛ.2");
        }
        
        // ДТ.54.4. Заполнение реквизитов "Доверенность" обязательно.
        validateRequiredFields(decl,
                "Графа 54. Доверенность", "ДТ.54.4",
                "filler.prDocNumber", "filler.prDocDate");

        // ДТ.54.5. Реквизиты "Таможенный представитель" проверяются как связанные.
        validateLinkedFields(decl,
                "Графа 54. Таможенный представитель", "ДТ.54.5",
                "fillerDTContractNumber",
                "fillerDTContractDate",
                "filler.certificateNumber",
                "fillerDTCertificateNumber.licenseNumber");

        // Проверка дат графы 54 относительно даты декларации.
        if (declarationDate != null) {
            // The comparison uses after, so a current moment equal to declarationDate gives no
            // warning. This is registered as a warning, not an error.
            if (Util.getCurrentDate().after(declarationDate)) {
                registerWarning("Графа 54. Обратите внимание. Текущая дата ("
                        + Format.c(Util.getCurrentDate())
                        + ") больше, чем дата представления декларации в таможенный орган ("
                        + Format.c(declarationDate) + ").",
                        "declarationDate", "ДТ.54.5");
            }
           
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.dateOfGrant")) {
                // before is strict, so an issue date equal to declarationDate is rejected as well
                // as a later one.
                if (!((Date) Util.get(decl, "filler.dateOfGrant")).before(declarationDate)) {
                    registerError("Графа 54. Документ, удостоверяющий личность. Дата выдачи документа ("
                            + Format.c((Date) Util.get(decl, "filler.dateOfGrant")) + ") должна быть меньше, чем дата представления декларации в таможенный орган ("
                            + Format.c(declarationDate) + ").",
                            "filler.dateOfGrant", "ДТ.54.6");
                }
            }
            
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDate")) {
                // Only a later date fails here, so a power of attorney dated the same as
                // declarationDate is accepted, unlike the identity document above.
                if (((Date) Util.get(decl, "filler.prDocDate")).after(declarationDate)) {
                    registerError("Графа 54. Доверенность. Дата выдачи документа, удостоверяющего полномочия ("
                            + Format.c((Date) Util.get(decl, "filler.prDocDate")) + "), должна быть меньше либо равна дате составления декларации ("
                            + Format.c(declarationDate) + ").",
                            "filler.prDocDate", "ДТ.54.7");
                }
            }
            
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDateOff")) {
                // The expiry must be strictly after declarationDate, and an expiry equal to it
                // fails. A missing expiry is not checked at all, because prDocDateOff is not among
                // the required fields.
                if (!((Date) Util.get(decl, "filler.prDocDateOff")).after(declarationDate)) {
                    registerError("Графа 54. Доверенность. Срок действия документа, удостоверяющего полномочия ("
                            + Format.c((Date) Util.get(decl, "filler.prDocDateOff")) + "), должен быть больше, чем дата составления декларации ("
                            + Format.c(declarationDate) + ").",
                            "filler.prDocDateOff", "ДТ.54.8");
                }
            }
            

            if (!IsEmptyProcedures.isEmptyOrNull(decl, "fillerDTContractDate")) {
                // This is strict like the identity document check: the contract date must come
                // before declarationDate, and equality fails.
                if (!((Date) Util.get(decl, "fillerDTContractDate")).before(declarationDate)) {
                    registerError("Графа 54. Таможенный представитель. Дата выдачи договора с таможенным представителем ("
                            + Format.c((Date) Util.get(decl, "fillerDTContractDate")) + ") должна быть меньше, чем дата представления декларации в таможенный орган ("
                            + Format.c(declarationDate) + ").",
                            "fillerDTContractDate", "ДТ.54.9");
                }
            }
        }

        // ДТ.54.10. УНП таможенного представителя проверяется на соответствие структуре.
        if (!Util.isEmptyOrNull(decl, "fillerDTCertificateNumber.uniqueCode") && !Util.checkUUID((String) Util.get(decl, "fillerDTCertificateNumber.uniqueCode"))) {
            // This runs whether or not declarationDate is present. An empty code is skipped, and a
            // present one fails whenever Util.checkUUID returns false.
            registerError("Графа 54. Таможенный представитель. УНП должно соответствовать структуре", "fillerDTCertificateNumber.uniqueCode", "ДТ.54.10");
        }

        return errors();
    }

    /**
     * Box 54 contact rows come from DTContactListFiller, the same collection DTContactsControl
     * checks for phone format. Here the rules are about presence: the list must have rows, each
     * row needs a contact value, and at least one row must have code TE.
     */
    private void validatePhones(Map<String, Object> context, Type type, Instance decl) {
        @SuppressWarnings("unchecked")
        Collection<Instance> phones = Util.getCollection(decl, "DTContactListFiller");
        // A null list and an empty list are treated the same, and both lead to the ДТ.54-ТФ.1
        // error in the else branch.
        if (phones != null && phones.size() != 0) {
            // Среди контактов обязательно должен быть указан телефон (TE).
            Boolean isCodeTE = false;
            beginSection("DTContactListFiller", " Графа 54. Контакт № ");
            for (Instance phone : phones) {
                Short index = Util.get(phone, "sortIndex");
                String codeContact = Util.get(phone, "code");
                // Once a TE row is found, the flag stays true. This check runs before the index
                // fallback, so a row with no sortIndex still counts.
                if (!isCodeTE && !StringUtil.isNullOrEmpty(codeContact) && "TE".equals(codeContact)) {
                    isCodeTE = true;
                }
                // A missing sortIndex is logged at error level and mapped to 0, so the row's
                // errors still get a position.
                if (index == null) {
                    LOG.error("Index in DTContactListFiller is null");
                    index = 0;
                }
                setIndexForSection("DTContactListFiller", index);
                // A row with code TE but no contact value fails here yet still satisfies the TE
                // requirement checked after the loop.
                validateRequiredFields(phone, "", "ДТ.54-ТФ.2", "contact");
            }
            // The section is closed before the TE check, so the ДТ.54-ТФ.3 error is registered
            // outside the row section, against the collection as a whole.
            endSection("DTContactListFiller");
            if (!isCodeTE) {
                registerError("Графа 54. В реквизите \"Контакт\" обязательно должен быть указан телефон (TE).", "DTContactListFiller", "ДТ.54-ТФ.3");
            }
        } else {
            registerError("Графа 54. Реквизит \"Контакт\" должен быть заполнен.", "DTContactListFiller", "ДТ.54-ТФ.1");
        }
    }
}
