/*
 * Validates box 54, the details of the person who filled in the declaration, and returns the
 * errors and warnings gathered by the base control. It first checks required and linked fields. It
 * then checks the contact list through validatePhones, which works inside its own section keyed by
 * each contact's sortIndex. The date rules compare the filler's identity document, power of
 * attorney and representative contract dates with declarationDate, and they run only when that
 * date is set. The representative's unique code is checked last, whether or not the date is
 * present.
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
 * Сведения о лице, заполнившем декларацию
 */
public class DTFilledPersonControl extends AbstractControl {

    private final static Logger LOG = Logger.getLogger(DTFilledPersonControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> arguments, Type declType, Instance declCard) {
        // Read once here; every date comparison below uses it, and the whole group is skipped when
        // it is null.
        Date declarationDate = (Date) Util.get(declCard, "declarationDate");

        validateRequiredFields(declCard, "Графа 54", "ДТ.54.1", "declarationDate", "outNumber", "filler.surname", "filler.name", "filler.position");

        validatePhones(arguments, declType, declCard);


        validateRequiredFields(declCard, "Графа 54. Документ, удостоверяющий личность", "ДТ.54-УЛ.1", "filler.number", "filler.dateOfGrant", "filler.dateOfGrantOff");

        // The length check runs only when the number is filled, so an empty number is reported
        // only by ДТ.54-УЛ.1. For example, "12345678" (8 characters) raises ДТ.54-УЛ.2, while
        // "123456789" does not.
        if (!IsEmptyProcedures.isEmptyOrNull(declCard, "filler.number") && ((String) Util.get(declCard, "filler.number")).length() < 9 ) {
            registerError("Графа 54. Документ, удостоверяющий личность. Поле \"Номер документа\" не может содержать значение длиной меньше 9 символов.", "filler.number", "ДТ.54-УЛ.2");
        }

        validateRequiredFields(declCard, "Графа 54. Доверенность", "ДТ.54.4", "filler.prDocNumber", "filler.prDocDate");

        validateLinkedFields(declCard, "Графа 54. Таможенный представитель", "ДТ.54.5", "fillerDTContractNumber", "fillerDTContractDate", "filler.certificateNumber", "fillerDTCertificateNumber.licenseNumber");


        if (declarationDate != null) {
            // This is only a warning: it fires when the current date is later than declarationDate
            // and does not stop the checks that follow.
            if (Util.getCurrentDate().after(declarationDate)) {
                registerWarning("Графа 54. Обратите внимание. Текущая дата (" + Format.c(Util.getCurrentDate()) + ") больше, чем дата предоставления декларации в таможенный орган (" + Format.c(declarationDate) + ").",
                        "declarationDate", "ДТ.54.5");
            }

            // The grant date must be strictly earlier: a grant date equal to declarationDate
            // fails, because before returns false for equal dates.
            if (!IsEmptyProcedures.isEmptyOrNull(declCard, "filler.dateOfGrant") && !((Date) Util.get(declCard, "filler.dateOfGrant")).before(declarationDate)) {
                registerError("Графа 54. Документ, удостоверяющий личность. Дата выдачи документа (" + Format.c((Date) Util.get(declCard, "filler.dateOfGrant")) + ") должна быть меньше, чем дата предоставления декларации в таможенный орган (" + Format.c(declarationDate) + ").", "filler.dateOfGrant", "ДТ.54.6");
            }

            // Unlike the grant date, the power of attorney date may equal declarationDate; only a
            // strictly later date is an error.
            if (!IsEmptyProcedures.isEmptyOrNull(declCard, "filler.prDocDate") &&  ((Date) Util.get(declCard, "filler.prDocDate")).after(declarationDate)) {
                registerError("Графа 54. Доверенность. Дата выдачи документа, удостоверяющего полномочия (" + Format.c((Date) Util.get(declCard, "filler.prDocDate")) + "), должна быть меньше либо равна дате составления декларации (" + Format.c(declarationDate) + ").", "filler.prDocDate", "ДТ.54.7");
            }

            // The expiry must be strictly later; an expiry falling on declarationDate itself
            // fails, because after returns false for equal dates.
            if (!IsEmptyProcedures.isEmptyOrNull(declCard, "filler.prDocDateOff") && !((Date) Util.get(declCard, "filler.prDocDateOff")).after(declarationDate)) {
                registerError("Графа 54. Доверенность. Срок действия документа, удостоверяющего полномочия (" + Format.c((Date) Util.get(declCard, "filler.prDocDateOff")) + "), должен быть больше, чем дата составления декларации (" + Format.c(declarationDate) + ").", "filler.prDocDateOff", "ДТ.54.8");
            }

            // The same strict rule as for the identity document applies: a contract dated on
            // declarationDate is an error.
            if (!IsEmptyProcedures.isEmptyOrNull(declCard, "fillerDTContractDate") && !((Date) Util.get(declCard, "fillerDTContractDate")).before(declarationDate)) {
                registerError("Графа 54. Таможенный представитель. Дата выдачи договора с таможенным представителем (" + Format.c((Date) Util.get(declCard, "fillerDTContractDate")) + ") должна быть меньше, чем дата предоставления декларации в таможенный орган (" + Format.c(declarationDate) + ").", "fillerDTContractDate", "ДТ.54.9");
            }


        }

        // This check sits outside the declarationDate block, so a malformed unique code is
        // reported even when the declaration date is missing.
        if (!Util.isEmptyOrNull(declCard, "fillerDTCertificateNumber.uniqueCode") && !Util.checkUUID((String) Util.get(declCard, "fillerDTCertificateNumber.uniqueCode"))) {
            registerError("Графа 54. Таможенный представитель. УНП должно соответствовать структуре", "fillerDTCertificateNumber.uniqueCode", "ДТ.54.10");
        }

        return errors();
    }

    /**
     * Reports ДТ.54-ТФ.1 and opens no section when the contact list is null or empty. Otherwise
     * each contact must carry a contact value, and at least one must have the code "TE".
     */
    private void validatePhones(Map<String, Object> arguments, Type declType, Instance declCard) {
        Collection<Instance> phones = Util.getCollection(declCard, "DTContactListFiller");
        if (phones != null && phones.size() != 0) {
            beginSection("DTContactListFiller", " Графа 54. Контакт № ");

            // Becomes true once any contact's code equals "TE"; after that, later rows skip the
            // comparison.
            Boolean isCodeTE = false;

            for (Instance phone : phones) {
                Short index = (Short) Util.get(phone, "sortIndex");
                String codeContact = (String) Util.get(phone, "code");

                if(!isCodeTE && !StringUtil.isNullOrEmpty(codeContact) && "TE".equals(codeContact)){
                    isCodeTE = true;
                }

                // A missing sortIndex is logged and set to 0, so the section still gets an index
                // and shortValue() does not throw on null.
                if (index == null){
                    LOG.error("Index in DTContactListFiller is null");
                    index = 0;
                }

                setIndexForSection("DTContactListFiller", index.shortValue());

                validateRequiredFields(phone, "", "ДТ.54-ТФ.2", "contact");
            }
            endSection("DTContactListFiller");

            // Registered after the section is closed, against the DTContactListFiller field as a
            // whole rather than a numbered contact row.
            if(!isCodeTE){
                registerError("Графа 54. В реквизите \"Контакт\" обязательно должен быть указан телефон (TE).",
                        "DTContactListFiller", "ДТ.54-ТФ.3");
            }
        } else {
            registerError("Графа 54. Реквизит \"Контакт\" должен быть заполнен.", "DTContactListFiller", "ДТ.54-ТФ.1");
        }
    }
}
