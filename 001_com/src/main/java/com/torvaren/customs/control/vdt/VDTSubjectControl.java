/*
 * Checks the declarant, sender and recipient sections of a declaration (Графа 2, 7 and 8) and
 * returns what the AbstractControl registration helpers have collected. validate first asks
 * Util.isAvailable whether the declaration type has each section. It skips the sender or recipient
 * when that subject's equal-to-declarant flag is true. Each subject method then takes one of three
 * paths, decided by which fields are filled: a natural person with an identity card, a separate
 * branch, or the organization itself. Along that path it applies required, must-be-empty, country,
 * classifier, UNP-structure and contact checks, building field paths by joining the prefix fields
 * with suffixes.
 */
package com.torvaren.customs.control.vdt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Контроль сведений о заявителе, отправителе и получателе
 */
public class VDTSubjectControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(VDTSubjectControl.class);

    private final String[] latinsKirrilsFieldsSubject = { ".name", ".code", ".region", ".city", ".street", ".house",
                ".room" };

    private final String[] latinsKirrilsFieldsFL = { ".series", ".number", ".FIO", ".numberRB", ".region", ".city",
                ".street", ".house", ".room" };

    /**
     * Subject prefixes: for example, sender + "OrgRegCountry.alpha2" gives the path
     * "senderOrgRegCountry.alpha2" read in validateSender.
     */
    private final String sender = "sender";

    private final String declarant = "declarant";

    private final String recipient = "recipient";

    /**
     * Identity-card prefixes: a subject is treated as a natural person as soon as any of .FIO,
     * .series or .number under its prefix is non-empty.
     */
    private final String senderFL = "senderIdCard";

    private final String declarantFL = "declarantIdCard";

    private final String recipientFL = "recipientIdCard";

    /**
     * Branch prefixes: a filled branch name (and, for the sender, a filled branch code as well)
     * moves the organization checks onto the branch path.
     */
    private final String senderBranch = "senderBranch";

    private final String declarantBranch = "declarantBranch";

    private final String recipientBranch = "recipientBranch";

    @Override
    public List<ControlError> validate(Map<String, Object> map, Type type, Instance decl) {

        // May be null; the identity-document date checks then skip themselves because each one
        // tests validationDate != null.
        Date validationDate = (Date) Util.get(decl, "declarationDate");

        // A section that the declaration type does not have is not validated at all.
        if (Util.isAvailable(decl.getType(), declarant)) {
            validateDeclarant(map, type, decl, validationDate); // Графа 2
        }
        // Three cases: flag null runs validateSender, flag false runs it, flag true skips the
        // sender section.
        if (Util.isAvailable(decl.getType(), sender)) {
            // Флаг равенства отправтеля = декларанту
            if (Util.get(decl, "senderDeclarantEqualFlag") != null) {
                // Util.get is called again and the result is unboxed as Boolean; the null test
                // above is what keeps this unboxing from throwing.
                if (!(Boolean) Util.get(decl, "senderDeclarantEqualFlag")) {
                    validateSender(map, type, decl, validationDate);
                } // Графа 7
            } else {
                validateSender(map, type, decl, validationDate);
            }
        }
        // Same three-case rule as the sender, here using recipientDeclarantEqualFlag.
        if (Util.isAvailable(decl.getType(), recipient)) {
            // Флаг равенства получателя декларанту
            if (Util.get(decl, "recipientDeclarantEqualFlag") != null) {
                if (!(Boolean) Util.get(decl, "recipientDeclarantEqualFlag")) {
                    validateRecipient(map, type, decl, validationDate); // Графа 8
                }
            } else {
                validateRecipient(map, type, decl, validationDate); // Графа 8
            }
        }
        // Returns every error and info registered by the section methods during this call.
        return errors();
    }

    /**
     * Графа 2. Сведения о заявителе.
     */

    private void validateDeclarant(Map<String, Object> map, Type type, Instance decl, Date validationDate) {
        // errTextGraphBranch and errTextGraphFL prefix the messages on the branch and
        // natural-person paths; sectionName covers the organization fields and the contacts.
        String sectionName = "Графа 2";
        String errTextGraphBranch = "Графа 2 (Обособленное подразделение)";
        String errTextGraphFL = "Графа 2 (Физическое лицо)";
        // The natural-person path is chosen when any one of FIO, series or number is filled; the
        // branch/organization split below applies only when all three are empty.
        if ((IsEmptyProcedures.isEmptyOrNull(decl, declarantFL + ".FIO"))
                    && (IsEmptyProcedures.isEmptyOrNull(decl, declarantFL + ".series"))
                    && (IsEmptyProcedures.isEmptyOrNull(decl, declarantFL + ".number"))) {

            // во вкладке ФЛ ничего нет, а обособленное подразделение заполнено
            if (!IsEmptyProcedures.isEmptyOrNull(decl, declarantBranch + ".name")) {
                // Only an informational notice; the branch fields are then checked, followed by
                // the parent organization's registration country and code.
                registerInfo(
                            "Обратите внимание: Графа 2. В XML файл будут выгружены данные об Обособленном подразделении.",
                            declarantBranch + ".name", "ВДТ.2-ОП.0");

                // The branch country needs both the alpha2 code and the short name.
                validateRequiredFields(decl, errTextGraphBranch, "ВДТ.2-ОП.2",
                            declarant + "OrgBranchCountry.alpha2",
                            declarant + "OrgBranchCountry.short");

                // Checks the branch country code against the classifier data passed in map and
                // type, as of validationDate.
                validateCountryFields(map, type, validationDate, decl, errTextGraphBranch, "ВДТ.2-ОП.3", declarant
                            + "BranchCountryCode");

                // For a branch in BY, a code is required and its structure is checked; for any
                // other country the branch code must stay empty.
                if (EqualsProcedures.isEquals(decl, declarant + "OrgBranchCountry.alpha2", "BY")) {
                    // The structure check through Util.checkUUID runs only when
                    // validateRequiredField returns true for the code.
                    if (validateRequiredField(decl, errTextGraphBranch, "ВДТ.2-ОП.4", declarantBranch + ".code")) {
                        if (!Util.checkUUID((String) Util.get(decl, declarantBranch + ".code")))
                            registerError("Графа 2 (Обособленное подразделение). УНП "
                                        + "должен соответствовать структуре", declarantBranch + ".code", "ВДТ.2-ОП.3");
                    }
                } else
                    validateEmptyFields(decl, errTextGraphBranch, "ВДТ.2-ОП.5", declarantBranch + ".code");

                // Every entry of the branch contact set must have its contact field filled.
                validateContact(decl, "VDTContactListDeclarantBranch", sectionName + " Контакты", "ВДТ.2-КТ.2",
                            "contact");

                // The parent organization's registration country is still required on the branch
                // path.
                validateRequiredFields(decl, sectionName, "ВДТ.2-ОП.2", declarant + "OrgRegCountry.alpha2", declarant
                            + "OrgRegCountry.short");

                validateCountryFields(map, type, validationDate, decl, sectionName, "ВДТ.2-ОП.6", declarant + "OrgRegCountry");

                // The same BY rule applies to the organization code: required and
                // structure-checked in BY, required empty elsewhere.
                if (EqualsProcedures.isEquals(decl, declarant + "OrgRegCountry.alpha2", "BY")) {
                    if (validateRequiredField(decl, sectionName, "ВДТ.2.8", declarant + ".code")) {
                        if (!Util.checkUUID((String) Util.get(decl, declarant + ".code")))
                            registerError("Графа 2. УНП должен соответствовать структуре", declarant + ".code", "ВДТ.2.9");
                    }
                } else {
                    // должно быть пусто
                    validateEmptyFields(decl, sectionName, "ВДТ.2.10", declarant + ".code");
                }
            } else {
                // Organization path: neither identity-card fields nor a branch name are filled, so
                // the organization's country, name, code and contacts carry the section.
                validateRequiredFields(decl, sectionName, "ВДТ.2.3", declarant + "OrgRegCountry.alpha2", declarant
                            + "OrgRegCountry.short");

                validateCountryFields(map, type, validationDate, decl, sectionName, "ВДТ.2.4", declarant + "OrgRegCountry");

                // The organization name is required only on this path; the branch path does not
                // check declarant.name.
                validateRequiredFields(decl, sectionName, "ВДТ.2.5", declarant + ".name");

                if (EqualsProcedures.isEquals(decl, declarant + "OrgRegCountry.alpha2", "BY")) {
                    if (validateRequiredField(decl, sectionName, "ВДТ.2.8", declarant + ".code")) {
                        if (!Util.checkUUID((String) Util.get(decl, declarant + ".code")))
                            registerError("Графа 2. УНП должен соответствовать структуре", declarant + ".code", "ВДТ.2.9");
                    }
                } else {
                    // должно быть пусто
                    validateEmptyFields(decl, sectionName, "ВДТ.2.10", declarant + ".code");
                }
                // Contacts of the organization itself, not the branch contact set.
                validateContact(decl, "VDTContactListDeclarant", sectionName + " Контакты", "ВДТ.2-КТ.1", "contact");
            }

        } else {
            // On the natural-person path, a filled organization name conflicts with the
            // identity-card data and is reported as an error, but the remaining checks still run.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, declarant + ".name")) {
                registerError(
                            "Графа 2. Информация о заявителе должна быть заполнена на вкладке физического лица, так как заполнены взаимозаменяющие поля \"Физического лица\".",
                            declarant + ".name", "ВДТ.2-ФЛ.2", "");
            }

            // The identity document type is checked against the classifier; its code is required
            // separately on the next line.
            validateClassifierCodeField(map, type, validationDate, decl, errTextGraphFL, "ВДТ.2-ФЛ.3",
                        declarant + "IdentityCard");

            validateRequiredFields(decl, errTextGraphFL, "ВДТ.2-ФЛ.6", declarant + "IdentityCard.code");
            // The natural person's registration country is checked for presence and then against
            // the classifier.
            validateRequiredFields(decl, errTextGraphFL, "ВДТ.2-ФЛ.4", declarantFL + "RegCountry.alpha2",
                        declarantFL + "RegCountry.short");
            validateCountryFields(map, type, validationDate, decl, errTextGraphFL, "ВДТ.2-ФЛ.5", declarantFL
                        + "RegCountry");

            // поля документа удостоверяющего личность
            validateRequiredFields(decl, errTextGraphFL, "ВДТ.2-ФЛ.7", declarantFL + ".series", declarantFL
                        + ".number", declarantFL + ".FIO", declarantFL + ".numberRB");

            // Дата выдачи документа, удостоверяющего личность, не может быть
            // позже даты составления декларации
            if (!IsEmptyProcedures.isEmptyOrNull(decl, declarantFL + ".dateOfGrant") && validationDate != null)
                if (validationDate.compareTo((Date) Util.get(decl, declarantFL + ".dateOfGrant")) < 0)
                    registerError(
                                "Графа 2 (Физическое лицо). Дата документа, удостоверяющего личность, должна быть меньше либо равна дате составления декларации.",
                                declarantFL + ".dateOfGrant", "ВДТ.2-ФЛ.8");

            // The natural-person path reuses the organization's contact set and rule ВДТ.2-КТ.1.
            validateContact(decl, "VDTContactListDeclarant", sectionName + " Контакты", "ВДТ.2-КТ.1", "contact");
        }
    }

    /**
     * Графа 7. Сведения об отправителе.
     */
    private void validateSender(Map<String, Object> map, Type type, Instance decl, Date validationDate) {
        // Same natural-person trigger as in Графа 2: any one of FIO, series or number.
        if (IsEmptyProcedures.isEmptyOrNull(decl, senderFL + ".FIO")
                    && IsEmptyProcedures.isEmptyOrNull(decl, senderFL + ".series")
                    && IsEmptyProcedures.isEmptyOrNull(decl, senderFL + ".number")) {

            // Unlike Графа 2 and 8, the organization path here requires both the branch name and
            // the branch code to be empty, so a branch code alone already selects the branch path.
            if (IsEmptyProcedures.isEmptyOrNull(decl, senderBranch + ".name")
                        && IsEmptyProcedures.isEmptyOrNull(decl, senderBranch + ".code")) {

                // Organization path, in the same order as Графа 2: country presence, classifier,
                // name, code, contacts.
                validateRequiredFields(decl, "Графа 7", "ВДТ.7.3", sender + "OrgRegCountry.alpha2", sender
                            + "OrgRegCountry.short");
                validateCountryFields(map, type, validationDate, decl, "Графа 7", "ВДТ.7.4", sender + "OrgRegCountry");

                validateRequiredFields(decl, "Графа 7", "ВДТ.7.5", sender + ".name");
                // Example: alpha2 "BY" with an empty code registers ВДТ.7.8 and skips the
                // structure check; another country with a filled code registers ВДТ.7.10.
                if (EqualsProcedures.isEquals(decl, sender + "OrgRegCountry.alpha2", "BY")) {
                    if (validateRequiredField(decl, "Графа 7", "ВДТ.7.8", sender + ".code")) {
                        if (!Util.checkUUID((String) Util.get(decl, sender + ".code")))
                            registerError("Графа 7. УНП должен соответствовать структуре", sender + ".code", "ВДТ.7.9");
                    }
                } else {
                    // должно быть пусто
                    validateEmptyFields(decl, "Графа 7", "ВДТ.7.10", sender + ".code");
                }
                validateContact(decl, "VDTContactListSender", "Графа 7 Контакты", "ВДТ.7-КТ.1", "contact");
            } else {
                // Registered against senderBranch.name even when only the branch code was filled.
                registerInfo(
                            "Обратите внимание: Графа 7. В XML файл будут выгружены данные об Обособленном подразделении.",
                            senderBranch + ".name", "ВДТ.7-ОП.0");
                // Branch country presence comes first, then the classifier check on
                // senderBranchCountryCode.
                validateRequiredFields(decl, "Графа 7 (Обособленное подразделение)", "ВДТ.7-ОП.2", sender
                            + "OrgBranchCountry.alpha2", sender + "OrgBranchCountry.short");
                // проверка страны
                validateCountryFields(map, type, validationDate, decl, "Графа 7 (Обособленное подразделение)",
                            "ВДТ.7-ОП.3", sender + "BranchCountryCode");

                // The literal path "senderOrgBranchCountry.alpha2" is the same as sender +
                // "OrgBranchCountry.alpha2".
                if (EqualsProcedures.isEquals(decl, "senderOrgBranchCountry.alpha2", "BY")) {
                    if (validateRequiredField(decl, "Графа 7 (Обособленное подразделение)", "ВДТ.7-ОП.4", senderBranch
                                + ".code")) {

                        // Reached only when validateRequiredField returned true for the branch
                        // code.
                        if (!Util.checkUUID((String) Util.get(decl, senderBranch + ".code")))
                            registerError("Графа 7 (Обособленное подразделение). УНП должен соответствовать структуре",
                                        senderBranch + ".code", "ВДТ.7-ОП.3");
                    }
                } else {
                    // должно быть пусто
                    validateEmptyFields(decl, "Графа 7 (Обособленное подразделение)", "ВДТ.7-ОП.5", senderBranch
                                + ".code");
                }
                // Branch contacts use their own set and rule ВДТ.7-КТ.2.
                validateContact(decl, "VDTContactListSenderBranch", "Графа 7 Контакты", "ВДТ.7-КТ.2", "contact");

                // проверка на страну регистрации отправителя
                validateRequiredFields(decl, "Графа 7", "ВДТ.7-ОП.2", sender + "OrgRegCountry.alpha2",
                            sender + "OrgRegCountry.short");
                // The parent organization's country and code are checked after the branch, under
                // the same BY rule; this path checks neither the organization name nor its
                // contacts.
                validateCountryFields(map, type, validationDate, decl, "Графа 7", "ВДТ.7-ОП.6", sender + "OrgRegCountry");

                if (EqualsProcedures.isEquals(decl, sender + "OrgRegCountry.alpha2", "BY")) {
                    if (validateRequiredField(decl, "Графа 7", "ВДТ.7.8", sender + ".code")) {
                        if (!Util.checkUUID((String) Util.get(decl, sender + ".code")))
                            registerError("Графа 7. УНП должен соответствовать структуре", sender + ".code", "ВДТ.7.9");
                    }
                } else {
                    // должно быть пусто
                    validateEmptyFields(decl, "Графа 7", "ВДТ.7.10", sender + ".code");
                }
            }
        } else {
            // The conflict between an organization name and a filled identity card is reported but
            // does not stop the checks that follow.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, sender + ".name")) {
                registerError(
                            "Графа 7. Информация об отправителе должна быть заполнена на вкладке физического лица, так как заполнены взаимозаменяющие поля \"Физического лица\".",
                            sender + ".name", "ВДТ.7-ФЛ.2", "");
            }
            // ВДТ.7-ФЛ.3
            validateClassifierCodeField(map, type, validationDate, decl, "Графа 7 (Физическое лицо)", "ВДТ.7-ФЛ.3",
                        sender + "IdentityCard");

            // Here the country checks come before the identity-card code requirement, the reverse
            // of the order in Графа 2.
            validateRequiredFields(decl, "Графа 7 (Физическое лицо)", "ВДТ.7-ФЛ.4", senderFL + "RegCountry.alpha2",
                        senderFL + "RegCountry.short");

            validateCountryFields(map, type, validationDate, decl, "Графа 7 (Физическое лицо)", "ВДТ.7-ФЛ.5", senderFL
                        + "RegCountry");

            // ВДТ.7-ФЛ.6
            validateRequiredFields(decl, "Графа 7 (Физическое лицо)", "ВДТ.7-ФЛ.6", sender + "IdentityCard.code");

            // ВДТ.7-ФЛ.7
            validateRequiredFields(decl, "Графа 7 (Физическое лицо)", "ВДТ.7-ФЛ.7", senderFL + ".series", senderFL
                        + ".number", senderFL + ".FIO", senderFL + ".numberRB");

            // ВДТ.7-ФЛ.8
            if (!IsEmptyProcedures.isEmptyOrNull(decl, senderFL + ".dateOfGrant") && validationDate != null)
                if (validationDate.compareTo((Date) Util.get(decl, senderFL + ".dateOfGrant")) < 0)
                    registerError(
                                "Графа 7 (Физическое лицо). Дата документа, удостоверяющего личность, должна быть меньше либо равна дате составления декларации.",
                                senderFL + ".dateOfGrant", "ВДТ.7-ФЛ.8");
            // контакты
            validateContact(decl, "VDTContactListSender", "Графа 7 Контакты", "ВДТ.7-КТ.3", "contact");
        }
    }

    /**
     * Графа 8. Сведения о получателе.
     */
    private void validateRecipient(Map<String, Object> map, Type type, Instance decl, Date validationDate) {
        // Recipient has no separate natural-person message variable; the natural-person checks
        // pass literal text.
        String sectionName = "Графа 8";
        String errTextGraphBranch = sectionName + " (Обособленное подразделение)";
        // Natural-person trigger, as in the other sections.
        if (IsEmptyProcedures.isEmptyOrNull(decl, recipientFL + ".FIO")
                    && IsEmptyProcedures.isEmptyOrNull(decl, recipientFL + ".series")
                    && IsEmptyProcedures.isEmptyOrNull(decl, recipientFL + ".number")) {

            // во вкладке ФЛ ничего нет, а обособленное подразделение заполнено
            if (!IsEmptyProcedures.isEmptyOrNull(decl, recipientBranch + ".name")) {

                // As in Графа 2, the branch path is chosen by the branch name alone.
                registerInfo(
                            "Обратите внимание: Графа 8. В XML файл будут выгружены данные об Обособленном подразделении.",
                            recipientBranch + ".name", "ВДТ.8-ОП.0");
                validateRequiredFields(decl, errTextGraphBranch, "ВДТ.8-ОП.2", recipient + "OrgBranchCountry.alpha2",
                            recipient + "OrgBranchCountry.short");
                // проверка страны
                validateCountryFields(map, type, validationDate, decl, errTextGraphBranch, "ВДТ.8-ОП.3", recipient
                            + "BranchCountryCode");

                // Branch code in BY: required and structure-checked; in any other country it must
                // be empty.
                if (EqualsProcedures.isEquals(decl, recipient + "OrgBranchCountry.alpha2", "BY")) {
                    if (validateRequiredField(decl, errTextGraphBranch, "ВДТ.8-ОП.4", recipientBranch + ".code")) {
                        if (!Util.checkUUID((String) Util.get(decl, recipientBranch + ".code")))
                            registerError("Графа 8 (Обособленное подразделение). УНП должен соответствовать структуре",
                                        recipientBranch + ".code", "ВДТ.8-ОП.3");
                    }
                } else {
                    // должно быть пусто
                    validateEmptyFields(decl, errTextGraphBranch, "ВДТ.8-ОП.5", recipientBranch + ".code");
                }
                // Branch contact set, checked under rule ВДТ.8-КТ.2.
                validateContact(decl, "VDTContactListRecipientBranch", sectionName + " Контакты", "ВДТ.8-КТ.2", "contact");

                // The organization's country and code follow the branch checks, as in the other
                // sections.
                validateRequiredFields(decl, "Графа 8", "ВДТ.8-ОП.2", recipient + "OrgRegCountry.alpha2",
                            recipient + "OrgRegCountry.short");
                validateCountryFields(map, type, validationDate, decl, "Графа 8", "ВДТ.8-ОП.6", recipient + "OrgRegCountry");

                if (EqualsProcedures.isEquals(decl, recipient + "OrgRegCountry.alpha2", "BY")) {
                    if (validateRequiredField(decl, "Графа 8", "ВДТ.8.8", recipient + ".code")) {
                        if (!Util.checkUUID((String) Util.get(decl, recipient + ".code")))
                            registerError("Графа 8. УНП должен соответствовать структуре", recipient + ".code", "ВДТ.8.9");
                    }
                } else {
                    // должно быть пусто
                    validateEmptyFields(decl, "Графа 8", "ВДТ.8.10", recipient + ".code");
                }
            } else {
                // Organization path, taken when neither identity-card fields nor a branch name are
                // filled.
                validateRequiredFields(decl, "Графа 8", "ВДТ.8.3", recipient + "OrgRegCountry.alpha2",
                            recipient + "OrgRegCountry.short");
                validateCountryFields(map, type, validationDate, decl, "Графа 8", "ВДТ.8.4", recipient + "OrgRegCountry");

                // The recipient name is required only on the organization path.
                validateRequiredFields(decl, "Графа 8", "ВДТ.8.5", recipient + ".name");
                if (EqualsProcedures.isEquals(decl, recipient + "OrgRegCountry.alpha2", "BY")) {
                    if (validateRequiredField(decl, "Графа 8", "ВДТ.8.8", recipient + ".code")) {
                        if (!Util.checkUUID((String) Util.get(decl, recipient + ".code")))
                            registerError("Графа 8. УНП должен соответствовать структуре", recipient + ".code", "ВДТ.8.9");
                    }
                } else {
                    // должно быть пусто
                    validateEmptyFields(decl, "Графа 8", "ВДТ.8.10", recipient + ".code");
                }
                validateContact(decl, "VDTContactListRecipient", sectionName + " Контакты", "ВДТ.8-КТ.1", "contact");
            }
        } else {
            // Organization name filled together with identity-card data: registered as an error,
            // and checking continues.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, recipient + ".name")) {
                registerError(
                            "Графа 8. Информация о получателе должна быть заполнена на вкладке физического лица, так как заполнены взаимозаменяющие поля \"Физического лица\".",
                            recipient + ".name", "ВДТ.8-ФЛ.2", "");
            }

            // The identity document type is checked against the classifier, then its code is
            // required.
            validateClassifierCodeField(map, type, validationDate, decl, "Графа 8 (Физическое лицо)", "ВДТ.8-ФЛ.3",
                        recipient + "IdentityCard");
            validateRequiredFields(decl, "Графа 8 (Физическое лицо)", "ВДТ.8-ФЛ.6", recipient + "IdentityCard.code");
            validateRequiredFields(decl, "Графа 8 (Физическое лицо)", "ВДТ.8-ФЛ.4", recipientFL + "RegCountry.alpha2",
                        recipientFL + "RegCountry.short");
            validateCountryFields(map, type, validationDate, decl, "Графа 8 (Физическое лицо)", "ВДТ.8-ФЛ.5", recipientFL
                        + "RegCountry");

            validateRequiredFields(decl, "Графа 8 (Физическое лицо)", "ВДТ.8-ФЛ.7", recipientFL + ".series", recipientFL
                        + ".number", recipientFL + ".FIO", recipientFL + ".numberRB");

            // The error fires when validationDate.compareTo(dateOfGrant) is negative, that is,
            // when the grant date is later than the declaration date. A grant date one day after
            // the declaration date fails, equal dates give 0 and pass, and a null declaration date
            // skips the test.
            if (!IsEmptyProcedures.isEmptyOrNull(decl, recipientFL + ".dateOfGrant") && validationDate != null)
                if (validationDate.compareTo((Date) Util.get(decl, recipientFL + ".dateOfGrant")) < 0)
                    registerError(
                                "Графа 8 (Физическое лицо). Дата документа, удостоверяющего личность, должна быть меньше либо равна дате составления декларации.",
                                recipientFL + ".dateOfGrant", "ВДТ.8-ФЛ.8");

            // Rule ВДТ.8-КТ.3 is checked against the same contact set as the organization path.
            validateContact(decl, "VDTContactListRecipient", sectionName + " Контакты", "ВДТ.8-КТ.3", "contact");
        }
    }

    /**
     * Checks every Instance in the named collection of in for a filled requareFiled field,
     * registering findings under sectionName and rule; an empty set produces no findings.
     */
    private void validateContact(Instance in, String mappingSetName, String sectionName, String rule, String requareFiled) {
        // The isEmptySet test guards the loop, so Util.getCollection is read only for a non-empty
        // set.
        if (!IsEmptyProcedures.isEmptySet(in, mappingSetName)) {
            Collection<Instance> сontacts = Util.getCollection(in, mappingSetName);
            Iterator iter = сontacts.iterator();
            // The raw Iterator requires the cast to Instance on each element.
            while (iter.hasNext()) {
                Instance сontact = (Instance) iter.next();
                // One call per contact, so each contact is checked on its own; the boolean result
                // is not used here.
                validateRequiredField(сontact, sectionName, rule, requareFiled);
            }
        } else
            return;
    }

}
