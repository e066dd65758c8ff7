/*
 * Checks the filled-person box (Графа 10(б)) of a declaration instance: the filler's required
 * fields, each phone row, the identity document and its number length, the power-of-attorney
 * fields, and date ordering against CurrencyDate. validate calls the inherited registration
 * helpers in a fixed sequence and returns errors() at the end. validatePhones wraps its row checks
 * in a begin/end section pair, with the row index set before each check.
 */
package com.torvaren.customs.control.dcc1;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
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

public class Dcc1FilledPersonControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(Dcc1FilledPersonControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance decl) {
        // Read once up front. Every date rule below is skipped when it is null, while the
        // required-field checks still run.
        Date declarationDate = (Date) Util.get(decl, "CurrencyDate");

        validateRequiredFields(decl, "Графа 10(б)", "ДТС-1.10б.1",
                "declarationDate",
                "outNumber",
                "filler.surname",
                "filler.name",
                "filler.position"
        );
        validatePhones(context, type, decl);
        // The identity-document fields are checked as their own group under a separate rule code,
        // apart from the filler's name and position.
        validateRequiredFields(decl, "Графа 10(б). Документ, удостоверяющий личность", "ДТС-1.10б-УЛ.1", "fillerIdentityCard.name",
                "filler.number",
                "filler.dateOfGrant"
        );
        // This runs only when a number is present, so an empty number gets just the required-field
        // error and not this one too. For example, "12345678" (8 chars) fails and "123456789"
        // passes. The value is cast to String.
        if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.number") && ((String) Util.get(decl, "filler.number")).length() < 9) {
            registerError("Графа 10(б). Документ, удостоверяющий личность. Поле \"Номер документа\" не может содержать значение длиной меньше 9 символов.",
                    "filler.number", "ДТС-1.10б-УЛ.2");
        }

        validateLinkedFields(decl, "Графа 10(б). Доверенность", "ДТС-1.10б.4",
                "filler.prDocNumber",
                "filler.prDocDate"
        );
        if (declarationDate != null) {
            // This is only a warning. A declaration dated yesterday, checked today, triggers it
            // but registers no error.
            if (Util.getCurrentDate().after(declarationDate)) {
                registerWarning("Графа 10(б). Обратите внимание. Текущая дата (" + Format.c(Util.getCurrentDate()) + ") больше, чем дата заполнения ДТС (" + Format.c(declarationDate) + ").",
                        "CurrencyDate", "ДТС-1.10б.5");
            }
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.dateOfGrant")) {
                // The rule is strict: a grant date equal to the declaration date is rejected,
                // because !before covers both equal and later dates.
                if (!((Date) Util.get(decl, "filler.dateOfGrant")).before(declarationDate)) {
                    registerError("Графа 10(б). Документ, удостоверяющий личность. Дата выдачи документа (" + Format.c((Date) Util.get(decl, "filler.dateOfGrant")) + ") должна быть меньше, чем дата заполнения ДТС (" + Format.c(declarationDate) + ").",
                            "filler.dateOfGrant", "ДТС-1.10б.6");
                }
            }
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDate")) {
                // Unlike the grant date, an equal date is allowed here; only a later date fails.
                if (((Date) Util.get(decl, "filler.prDocDate")).after(declarationDate)) {
                    registerError("Графа 10(б). Доверенность. Дата выдачи документа, удостоверяющего полномочия (" + Format.c((Date) Util.get(decl, "filler.prDocDate")) + "), должна быть меньше либо равна дате заполнения ДТС (" + Format.c(declarationDate) + ").",
                            "filler.prDocDate", "ДТС-1.10б.7");
                }
            }
            if (!IsEmptyProcedures.isEmptyOrNull(decl, "filler.prDocDateOff")) {
                // The expiry must be strictly later, so expiring on the declaration day itself is
                // an error.
                if (!((Date) Util.get(decl, "filler.prDocDateOff")).after(declarationDate)) {
                    registerError("Графа 10(б). Доверенность. Дата окончания документа, удостоверяющего полномочия (" + Format.c((Date) Util.get(decl, "filler.prDocDateOff")) + "), должна быть больше, чем дата заполнения ДТС (" + Format.c(declarationDate) + ").",
                            "filler.prDocDateOff", "ДТС-1.10б.8");
                }
            }
        }
        return errors();
    }


    /**
     * Does nothing when the phone list is null, and an empty list opens and closes the section
     * with no rows checked. Each row's sortIndex is set as the section index before its
     * required-field check. A missing sortIndex is logged and replaced by 0.
     */
    private void validatePhones(Map<String, Object> context, Type type, Instance decl) {
        Collection<Instance> phones = Util.getCollection(decl, "Dcc1FillerPhoneList");
        if (phones != null) {
            beginSection("Dcc1FillerPhoneList", " Графа 10(б). Телефон № ");
            for (Instance phone : phones) {
                Short index = (Short) Util.get(phone, "sortIndex");
                if (index == null) {
                    LOG.error("Index in DTContactPhoneList is null");
                    index = 0;
                }
                setIndexForSection("Dcc1FillerPhoneList", index.shortValue());
                validateRequiredFields(phone, "", "ДТС-1.10б-ТФ.2", "phone");
            }
            endSection("Dcc1FillerPhoneList");
        }
    }


}
