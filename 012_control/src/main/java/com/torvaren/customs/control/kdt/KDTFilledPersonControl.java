/*
 * Checks the filler section of two declaration forms held in one Instance: unprefixed fields for
 * the first form and "DT"-prefixed fields for the second. validate runs the first-form check and
 * then the second-form check, and returns errors(). Both checks report through registerError and
 * registerWarning, which are inherited from AbstractControl. Each check covers groups of required
 * or linked fields, the length of the identity document number, and the order of document dates
 * against that form's declaration date. It also covers the representative's unique code and
 * licence, and a contact list that must contain a "TE" entry. Contact lists are walked between
 * beginSection and endSection, and setIndexForSection receives each contact's sortIndex before
 * that contact's fields are checked.
 */
package com.torvaren.customs.control.kdt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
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
 * Контроль сведений о лице, заполнившем декларацию (графа 54 КДТ и ДТ)
 */
public class KDTFilledPersonControl extends AbstractControl {

    /**
     * Used only to record a contact whose sortIndex is missing, in both contact checks.
     */
    private static final Logger LOG = Logger.getLogger(KDTFilledPersonControl.class);

    /**
     * Both form checks always run one after the other, so the returned list can hold findings from
     * both forms; nothing stops at the first error.
     */
    @Override
    public List<ControlError> validate(final Map<String, Object> dictionaries, final Type type, final Instance decl) {
        // Runs the first form's checks, whose date comparisons use declarationDate.
        validateFilledPerson(dictionaries, type, decl);
        // Runs the second form's checks, whose date comparisons use DTdeclarationDate.
        validateFilledPersonFromDT(dictionaries, type, decl);
        return errors();
    }

    /**
     * Валидация данных с графы 54
     */
    private void validateFilledPerson(final Map<String, Object> dictionaries, final Type type, final Instance decl) {
        // Read once and reused by every date comparison below; when it is null, the whole date
        // block is skipped.
        Date declarationDate = (Date) Util.get(decl, "declarationDate");
        validateRequiredFields(decl, "Графа 54", "КДТ.54.1",
                "declarationDate",
                "outNumber",
                "filler.surname",
                "filler.name",
                "filler.position");

        // The first form's contacts are always checked, whereas the second form checks its
        // contacts only when a DT surname is present.
        validatePhones(dictionaries, type, decl);

        //документ, удостоверяющий личность
        validateRequiredFields(decl, "Графа 54. Документ, удостоверяющий личность", "КДТ.54-УЛ.1",
                "filler.number",
                "filler.dateOfGrant",
                "filler.dateOfGrantOff"
        );
        // The emptiness test comes first, so the String cast and length() are reached only when
        // isEmptyOrNull reports a value. For example, an 8-character number fails with
        // КДТ.54-УЛ.2, while a 9-character number passes; no upper bound is checked.
        if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.number") && ((String) Util.get(decl, "filler.number")).length() < 9) {
            registerError("Графа 54. Документ, удостоверяющий личность. Поле \"Номер документа\" не может содержать значение длиной меньше 9"
                    + " символов.",
                    "filler.number", "КДТ.54-УЛ.2");
        }

        //доверенность
        validateRequiredFields(decl, "Графа 54. Доверенность", "КДТ.54.4",
                "filler.prDocNumber",
                "filler.prDocDate");

        //таможенный представитель

        validateLinkedFields(decl, "Графа 54. Таможенный представитель", "КДТ.54.5",
                "fillerDTContractNumber",
                "fillerDTContractDate",
                "filler.certificateNumber",
                "fillerDTCertificateNumber.licenseNumber");

        // Every ordering check below needs the declaration date, so none of them runs when it is
        // null.
        if (declarationDate != null) {


            // Registers only a warning, not an error, using Util's current date. It fires when
            // today is later than the declaration date, for example a declaration dated the 10th
            // that is checked on the 11th.
            if (Util.getCurrentDate().after(declarationDate)) {
                registerWarning("Графа 54. Обратите внимание. Текущая дата (" + Format.c(Util.
                        getCurrentDate())
                        + ") больше, чем дата представления декларации в таможенный орган " + "("
                        + Format.c(declarationDate) + ").", "declarationDate",
                        "КДТ.54.5");
            }
            // Strict rule: before() is false for equal Date values, so an issue date equal to the
            // declaration date is rejected with КДТ.54.6.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.dateOfGrant")) {
                if (!((Date) Util.get(decl, "filler.dateOfGrant")).before(declarationDate)) {
                    registerError("Графа 54. Документ, удостоверяющий личность. Дата выдачи документа ("
                            + Format.c((Date) Util.get(decl, "filler.dateOfGrant")) + ")"
                            + " должна быть меньше, чем дата представления декларации в таможенный орган "
                            + "(" + Format.c(declarationDate) + ").",
                            "filler.dateOfGrant", "КДТ.54.6");
                }
            }

            // Unlike the identity document, prDocDate may equal the declaration date; only a later
            // date is an error.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDate")) {
                if (((Date) Util.get(decl, "filler.prDocDate")).after(declarationDate)) {
                    registerError("Графа 54. Доверенность. Дата выдачи документа, удостоверяющего "
                            + "полномочия (" + Format.c((Date) Util.get(decl, "filler.prDocDate")) + ")"
                            + ", должна быть меньше либо равна дате составления КДТ "
                            + "(" + Format.c(declarationDate) + ").",
                            "filler.prDocDate", "КДТ.54.7");
                }
            }
            // The end date must be strictly later, so an end date equal to the declaration date
            // fails КДТ.54.8.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDateOff")) {
                if (!((Date) Util.get(decl, "filler.prDocDateOff")).after(declarationDate)) {
                    registerError("Графа 54. Доверенность. Дата окончания документа, удостоверяющего "
                            + "полномочия (" + Format.c((Date) Util.get(decl, "filler.prDocDateOff")) + ")"
                            + ", должна быть больше, чем дата составления КДТ "
                            + "(" + Format.c(declarationDate) + ").",
                            "filler.prDocDateOff", "КДТ.54.8");
                }
            }
            // Same strict rule as the identity document: the contract date must come before the
            // declaration date, and equality fails.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "fillerDTContractDate")) {
                if (!((Date) Util.get(decl, "fillerDTContractDate")).before(declarationDate)) {
                    registerError("Графа 54. Таможенный представитель. Дата выдачи договора с таможенным представителем ("
                            + Format.c((Date) Util.get(decl, "fillerDTContractDate")) + ")"
                            + " должна быть меньше, чем дата представления декларации в таможенный орган "
                            + "(" + Format.c(declarationDate) + ").",
                            "fillerDTContractDate", "КДТ.54.9");
                }
            }
        }

        // Runs whether or not declarationDate is set. The licence lookup below is not gated on the
        // structure test, so it still runs when the code fails checkUUID.
        if (!Util.isEmptyOrNull(decl, "fillerDTCertificateNumber.uniqueCode")) {
            if(!Util.checkUUID((String)Util.get(decl, "fillerDTCertificateNumber.uniqueCode"))) {
                registerError("Графа 54. Таможенный представитель. УНП должно соответствовать структуре",
                        "fillerDTCertificateNumber.uniqueCode",
                        "КДТ.54.10");
            }          
            // The licence is matched against the unique code in the agent classifier taken from
            // dictionaries, but only when a licence number is present.
            if(!Util.isEmptyOrNull(decl, "fillerDTCertificateNumber.licenseNumber")) {
                if(!ClassifierProcedures.isValidCodeAndLicenseNumberInAgentClassifier(dictionaries, decl, type, "fillerDTCertificateNumber.uniqueCode", "fillerDTCertificateNumber.licenseNumber", null)) {
                    registerError("Графа 54. Таможенный представитель. Номер лицензии таможенного представителя "
                        + Util.get(decl, "fillerDTCertificateNumber.licenseNumber") + " не соответствует УНП "
                        + Util.get(decl, "fillerDTCertificateNumber.uniqueCode") + ".",
                        "fillerDTCertificateNumber.licenseNumber",
                        "КДТ.54.11");
                }
            }
        }
    }
    /**
     * Валидация данных с графы 54 в ДТ
     */
    private void validateFilledPersonFromDT(final Map<String, Object> dictionaries, final Type type, final Instance decl) {
        // The second form's own declaration date, independent of the first form's; it governs only
        // the DT date checks below.
        Date declarationDate = (Date) Util.get(decl, "DTdeclarationDate");

        // For the filler, the identity document and prDoc, the DT groups use validateLinkedFields
        // where the first form uses validateRequiredFields.
        validateLinkedFields(decl, "Графа 54 (ДТ)", "ДТ.54.1",
                "DTfiller.surname",
                "DTfiller.name",
                "DTfiller.position");
        // The second form's contact list is checked only when a DT surname is given, so a second
        // form without a surname produces no contact errors at all.
        if (!StringUtil.isNullOrEmpty((String) Util.get(decl, "DTfiller.surname"))) {
            validatePhonesFromDT(dictionaries, type, decl);
        }

        // Документ, удостоверяющий личность
        validateLinkedFields(decl, "Графа 54 (ДТ). Документ, удостоверяющий личность", "ДТ.54-УЛ.1",
                "DTfiller.number",
                "DTfiller.dateOfGrant");
        // Same 9-character minimum as the first form, reported under ДТ.54-УЛ.2.
        if (!IsEmptyProcedures.isEmptyOrNull(decl, "DTfiller.number") && ((String) Util.get(decl, "DTfiller.number")).length() < 9) {
            registerError("Графа 54. Документ, удостоверяющий личность. Поле \"Номер документа\" не может содержать значение длиной меньше 9"
                    + " символов.",
                    "DTfiller.number", "ДТ.54-УЛ.2");
        }

      

        //Доверенность
        validateLinkedFields(decl, "Графа 54 (ДТ). Доверенность", "ДТ.54.4",
                "DTfiller.prDocNumber",
                "DTfiller.prDocDate");


        //таможенный представитель
        validateLinkedFields(decl, "Графа 54 (ДТ). Таможенный представитель", "ДТ.54.5",
                "DTfillerDTContractNumber",
                "DTfillerDTContractDate",
                "DTfiller.certificateNumber",
                "DTfillerDTCertificateNumber.licenseNumber");

        // Unlike the first form, there is no current-date warning here; only the document dates
        // are ordered against DTdeclarationDate.
        if (declarationDate != null) {
            //документ, удостоверяющий личность
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "DTfiller.dateOfGrant")) {
                // дата выдачи документа (документ, удостоверяющий личность) должна быть меньше,
                // чем дата составления декларации
                if (!((Date) Util.get(decl, "DTfiller.dateOfGrant")).before(declarationDate)) {
                    registerError("Графа 54 (ДТ). Документ, удостоверяющий личность. Дата выдачи документа ("
                            + Format.c((Date) Util.get(decl, "DTfiller.dateOfGrant")) + ")"
                            + " должна быть меньше, чем дата представления декларации в таможенный орган "
                            + "(" + Format.c(declarationDate) + ").",
                            "DTfiller.dateOfGrant", "ДТ.54.6");
                }
            }
            //доверенность
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "DTfiller.prDocDate")) {
                // Stricter than the first form: an issue date equal to the declaration date also
                // fails here, because before() is false for equal values.
                if (!((Date) Util.get(decl, "DTfiller.prDocDate")).before(declarationDate)) {
                    registerError("Графа 54 (ДТ). Доверенность. Дата выдачи документа, удостоверяющего "
                            + "полномочия (" + Format.c((Date) Util.get(decl, "DTfiller.prDocDate")) + ")"
                            + ", должна быть меньше, чем дата представления декларации в таможенный орган "
                            + "(" + Format.c(declarationDate) + ").",
                            "DTfiller.prDocDate", "ДТ.54.7");
                }
            }
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "DTfiller.prDocDateOff")) {
                // The operands are reversed compared with the first form, so an end date equal to
                // the declaration date passes here; only an earlier end date fails ДТ.54.8.
                if (declarationDate.after((Date) Util.get(decl, "DTfiller.prDocDateOff"))) {
                    registerError("Графа 54 (ДТ). Доверенность. Дата окончания документа, удостоверяющего "
                            + "полномочия (" + Format.c((Date) Util.get(decl, "DTfiller.prDocDateOff")) + ")"
                            + ", должна быть не меньше, чем дата представления декларации в таможенный орган "
                            + "(" + Format.c(declarationDate) + ").",
                            "DTfiller.prDocDateOff", "ДТ.54.8");
                }
            }
            // The contract date must come strictly before the declaration date, as in the first
            // form.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "DTfillerDTContractDate")) {
                if (!((Date) Util.get(decl, "DTfillerDTContractDate")).before(declarationDate)) {
                    registerError("Графа 54 (ДТ). Таможенный представитель. Дата выдачи договора с таможенным представителем ("
                            + Format.c((Date) Util.get(decl, "DTfillerDTContractDate")) + ")"
                            + " должна быть меньше, чем дата представления декларации в таможенный орган "
                            + "(" + Format.c(declarationDate) + ").",
                            "DTfillerDTContractDate", "ДТ.54.9");
                }
            }
        }
  
        // Applies the first form's unique-code and licence checks to the DT-prefixed fields, again
        // independent of the declaration date.
        if (!Util.isEmptyOrNull(decl, "DTfillerDTCertificateNumber.uniqueCode")) {
            if(!Util.checkUUID((String)Util.get(decl, "DTfillerDTCertificateNumber.uniqueCode"))) {
                registerError("Графа 54 (ДТ). Таможенный представитель. УНП должно соответствовать структуре",
                        "DTfillerDTCertificateNumber.uniqueCode",
                        "ДТ.54.10");
            }          
            if(!Util.isEmptyOrNull(decl, "DTfillerDTCertificateNumber.licenseNumber")) {
                if(!ClassifierProcedures.isValidCodeAndLicenseNumberInAgentClassifier(dictionaries, decl, type, "DTfillerDTCertificateNumber.uniqueCode", "DTfillerDTCertificateNumber.licenseNumber", null)) {
                    registerError("Графа 54 (ДТ). Таможенный представитель. Номер лицензии таможенного представителя "
                        + Util.get(decl, "DTfillerDTCertificateNumber.licenseNumber") + " не соответствует УНП "
                        + Util.get(decl, "DTfillerDTCertificateNumber.uniqueCode") + ".",
                        "DTfillerDTCertificateNumber.licenseNumber",
                        "ДТ.54.11");
                }
            }
        }
    }
    /**
     * Валидация телефонов
     */
    private void validatePhones(final Map<String, Object> dictionaries, final Type type, final Instance decl) {
        // Null and empty collections are treated alike and produce one error; individual contacts
        // are inspected only when at least one exists.
        Collection<Instance> phones = Util.getCollection(decl, "KDTContactListFiller");
        if (phones == null || phones.size() == 0) {
            registerError("Графа 54. Реквизит \"Контакт\" должен быть заполнен.",
                    "KDTContactListFiller", "КДТ.54-ТФ.1");
        } else {
            // Opens a section keyed by the collection name; setIndexForSection and the per-contact
            // checks must run between this call and endSection.
            beginSection("KDTContactListFiller", " Графа 54."
                    + " Контакт № ");
            // Becomes true once any contact has code "TE" and then stays true. For example, codes
            // "EM" and "TE" pass, while "EM" and "FX" alone produce КДТ.54-ТФ.3.
            Boolean isCodeTE = false;
            for (Instance phone : phones) {

                Short index = (Short) Util.get(phone, "sortIndex");
                String codeContact = (String) Util.get(phone, "code");
                // The !isCodeTE guard only skips the repeated test after a match;
                // "TE".equals(codeContact) alone would already reject a null code.
                if(!isCodeTE && !StringUtil.isNullOrEmpty(codeContact) && "TE".equals(codeContact)) {
                    isCodeTE = true;
                }
                // A missing sortIndex is logged and replaced with 0 so setIndexForSection still
                // receives a value; several such contacts then share index 0.
                if (index == null) {
                    LOG.error("Index in KDTContactListFiller is null");
                    index = 0;
                }

                // Must be called before this contact's field check so that the check runs under
                // this contact's index.
                setIndexForSection("KDTContactListFiller", index);
                // Each contact must carry a contact value, checked under КДТ.54-ТФ.2 with an empty
                // prefix.
                validateRequiredFields(phone, "", "КДТ.54-ТФ.2",
                        "contact");
            }
            // The section is closed before the TE check, so that error is registered outside the
            // per-contact section.
            endSection("KDTContactListFiller");
            if (!isCodeTE) {
                registerError("Графа 54. В реквизите \"Контакт\" обязательно"
                        + " должен быть указан телефон (TE).",
                        "KDTContactListFiller", "КДТ.54-ТФ.3");
            }
        }
    }

    /**
     * Валидация телефонов в ДТ
     */
    private void validatePhonesFromDT(final Map<String, Object> dictionaries, final Type type, final Instance decl) {
        // Follows the same flow as validatePhones over DTDTContactPhoneList, with its own error
        // codes; it is called only when a DT surname exists.
        Collection<Instance> phones = Util.getCollection(decl, "DTDTContactPhoneList");
        if (phones == null || phones.size() == 0) {
            registerError("Графа 54 (ДТ). Реквизит \"Контакт\" должен быть заполнен.",
                    "DTDTContactPhoneList", "КДТ.54-ТФ.4");
        } else {
            beginSection("DTDTContactPhoneList", " Графа 54"
                    + " (ДТ). Контакт  № ");
            Boolean isCodeTE = false;
            for (Instance phone : phones) {
                // A null sortIndex is handled as in the first form: it is logged and replaced with
                // 0.
                Short index = (Short) Util.get(phone, "sortIndex");
                String codeContact = (String) Util.get(phone, "code");
                if(!isCodeTE && !StringUtil.isNullOrEmpty(codeContact) && "TE".equals(codeContact)) {
                    isCodeTE = true;
                }
                if (index == null) {
                    LOG.error("Index in DTDTContactPhoneList is null");
                    index = 0;
                }
                // Sets the index before checking this contact, so the check runs under that
                // contact's sortIndex.
                setIndexForSection("DTDTContactPhoneList", index);
                validateRequiredFields(phone, "", "ДТ.54-ТФ.5",
                        "contact");
            }
            // Closed before the TE check, as in validatePhones.
            endSection("DTDTContactPhoneList");
            // Fires when no contact in the DT list has code "TE"; the list was already known to be
            // non-empty.
            if (!isCodeTE) {
                registerError("Графа 54 (ДТ). В реквизите \"Контакт\" обязательно"
                        + " должен быть указан телефон (TE).",
                        "DTDTContactPhoneList", "КДТ.54-ТФ.6");
            }
        }
    }
}
