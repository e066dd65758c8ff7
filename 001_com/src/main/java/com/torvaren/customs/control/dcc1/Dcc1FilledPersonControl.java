/*
 * Checks box 10(б) of a DCC-1 declaration, the person who filled it in. It first checks required
 * name and position fields, then each phone entry, then the identity-document fields and the
 * document number's length, then the power-of-attorney fields. The date checks run only when the
 * currency date is set; they compare today's date, the document issue date and the
 * power-of-attorney dates against that reference date. Each finding goes through inherited
 * AbstractControl helpers, and validate returns them together from errors(). Phone entries are
 * checked inside a named section, so their messages are tied to each entry's sortIndex.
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
    public List<ControlError> validate(Map<String, Object> reference, Type type, Instance declaration) {
        // The reference date for every comparison below comes from the "CurrencyDate" field; when
        // it is null, the whole date block near the end is skipped.
        Date declarationDate = (Date) Util.get(declaration, "CurrencyDate");
        validateRequiredFields(declaration, "Графа 10(б)", "ДТС-1.10б.1",
                "declarationDate", "outNumber", "filler.surname", "filler.name", "filler.position");
        // Each phone entry is checked in its own indexed section; see validatePhones.
        validatePhones(reference, type, declaration);
        validateRequiredFields(declaration, "Графа 10(б). Документ, удостоверяющий личность", "ДТС-1.10б-УЛ.1",
                "fillerIdentityCard.name", "filler.number", "filler.dateOfGrant",
                "fillerIdentityCardCountry.alpha2", "fillerIdentityCardCountry.short");
        // The length rule runs only when a number is present, so a missing number produces just
        // the required-field error above. A 7-character number is reported under ДТС-1.10б-УЛ.2,
        // while a 9-character one passes.
        if (!IsEmptyProcedures.isEmptyOrNull(declaration, "filler.number")) {
            String number = (String) Util.get(declaration, "filler.number");
            if (number.length() < 9) {
                registerError("Графа 10(б). Документ, удостоверяющий личность. Поле \"Номер документа\" не может содержать значение"
                        + " длиной меньше 9 символов.", "filler.number", "ДТС-1.10б-УЛ.2");
            }
        }
        validateLinkedFields(declaration, "Графа 10(б). Доверенность", "ДТС-1.10б.4",
                "filler.prDocNumber", "filler.prDocDate");

        if (declarationDate != null) {
            // This is only a warning. Because after is strict, an equal date gives no warning; a
            // currency date of yesterday does.
            if (Util.getCurrentDate().after(declarationDate)) {
                registerWarning("Графа 10(б). Обратите внимание. Текущая дата (" + Format.c(Util.getCurrentDate())
                                + ") больше,  чем дата применения курсов валют (" + Format.c(declarationDate) + ").",
                        "CurrencyDate", "ДТС-1.10б.5");
            }
            if (!IsEmptyProcedures.isEmptyOrNull(declaration, "filler.dateOfGrant")) {
                Date dateOfGrant = (Date) Util.get(declaration, "filler.dateOfGrant");
                // The issue date must be strictly earlier than the reference date: an issue date
                // equal to it is reported, because before returns false for equal values.
                if (!dateOfGrant.before(declarationDate)) {
                    registerError("Графа 10(б). Документ, удостоверяющий личность. Дата выдачи документа ("
                            + Format.c((Date) Util.get(declaration, "filler.dateOfGrant"))
                            + ") должна быть меньше, чем дата заполнения ДТС ("
                            + Format.c(declarationDate) + ").", "filler.dateOfGrant", "ДТС-1.10б.6");
                }
            }
            if (!IsEmptyProcedures.isEmptyOrNull(declaration, "filler.prDocDate")) {
                Date prDocDate = (Date) Util.get(declaration, "filler.prDocDate");
                // An issue date equal to the reference date is accepted here; only a later one is
                // reported.
                if (prDocDate.after(declarationDate)) {
                    registerError("Графа 10(б). Доверенность. Дата выдачи документа, удостоверяющего полномочия ("
                            + Format.c((Date) Util.get(declaration, "filler.prDocDate"))
                            + "), должна быть меньше либо равна дате заполнения ДТС ("
                            + Format.c(declarationDate) + ").", "filler.prDocDate", "ДТС-1.10б.7");
                }
            }
            if (!IsEmptyProcedures.isEmptyOrNull(declaration, "filler.prDocDateOff")) {
                Date prDocDateOff = (Date) Util.get(declaration, "filler.prDocDateOff");
                // The expiry must be strictly later, so an expiry falling on the reference date
                // itself is reported.
                if (!prDocDateOff.after(declarationDate)) {
                    registerError("Графа 10(б). Доверенность. Дата окончания документа, удостоверяющего полномочия ("
                            + Format.c((Date) Util.get(declaration, "filler.prDocDateOff"))
                            + "), должна быть больше, чем дата заполнения ДТС ("
                            + Format.c(declarationDate) + ").", "filler.prDocDateOff", "ДТС-1.10б.8");
                }
            }

        }

        // Returns every error and warning registered by the calls above, in one list.
        return errors();
    }

    /**
     * Opens the phone section, sets each entry's sortIndex as the section index so that the
     * required-phone check is tied to that entry, and closes the section afterwards. A null
     * collection opens no section at all. The reference and type parameters are not read here.
     */
    private void validatePhones(Map<String, Object> reference, Type type, Instance dts) {
        @SuppressWarnings("unchecked")
        Collection<Instance> dtsContactPhones = Util.getCollection(dts, "Dcc1FillerPhoneList");

        int index;
        if (dtsContactPhones != null) {
            String sectionName = "Dcc1FillerPhoneList";
            String sectionMessagePart = " Графа 10(б). Телефон № ";
            beginSection(sectionName, sectionMessagePart);
            String fields = "";
            for (Instance dtsContactPhone : dtsContactPhones) {
                Short sortIndex = (Short) Util.get(dtsContactPhone, "sortIndex");
                // A missing sortIndex is logged and treated as 0, so every such entry is reported
                // under index 0.
                if (sortIndex == null) {
                    LOG.error("Index in DTContactPhoneList is null");
                    sortIndex = 0;
                }
                index = sortIndex.intValue();
                setIndexForSection(sectionName, index);
                validateRequiredFields(dtsContactPhone, fields, "ДТС-1.10б-ТФ.2", "phone");
            }
            // Called only inside the null check, so it always closes the section opened above.
            endSection(sectionName);
        }
    }
}
