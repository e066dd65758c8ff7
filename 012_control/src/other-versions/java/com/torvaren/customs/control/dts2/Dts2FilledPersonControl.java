/*
 * Checks the filler (declarant person) part of a DTS-2 form held in an Instance and returns the
 * accumulated errors and warnings. First come required-field checks on the person, phones and
 * identity document, then a minimum document-number length check and the power-of-attorney
 * number/date pairing. Last come date checks against the form's CurrencyDate. Those date checks
 * run only when CurrencyDate is set, so a form without it gets only the field-level checks. Phone
 * problems are registered inside a "phones" section indexed by each phone's sortIndex.
 */
package com.torvaren.customs.control.dts2;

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

public class Dts2FilledPersonControl extends AbstractControl {
    private static final Logger LOG = Logger.getLogger(Dts2FilledPersonControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> nameResolver,
                                       Type typeResolver, Instance in) {

        // CurrencyDate is treated as the date the form was filled in. Every date comparison below
        // is made against it, and a null value skips all of them.
        Date declarationDate = (Date) Util.get(in, "CurrencyDate");

        validateRequiredFields(in, "Графа 10", "ДТС-2.10.1", "declarationDate", "outNumber",
                "filler.surname", "filler.name", "filler.position");
        // Phone checks run between the two required-field groups, so their errors are registered
        // in that order.
        validatePhones(nameResolver, typeResolver, in);

        validateRequiredFields(
                in,
                "Графа 10. Документ, удостоверяющий личность", "ДТС-2.10-УЛ.1",
                "fillerIdentityCard.name", "filler.number", "filler.dateOfGrant");

        // The value is cast to String, so filler.number must hold a String whenever it is
        // non-empty. A length of 8, such as "12345678", is rejected, and a length of 9 passes.
        if (!IsEmptyProcedures.isEmptyOrNull(in, "filler.number")
                && ((String) Util.get(in, "filler.number")).length() < 9) {
            registerError(
                    new StringBuilder("Графа 10. Документ, удостоверяющий личность. ")
                            .append("Поле \"Номер документа\" не может содержать значение длиной ")
                            .append("меньше 9 символов.").toString(), "filler.number",
                    "ДТС-2.10-УЛ.2");
        }

        // Pairs the power-of-attorney number with its date, reporting under its own rule code
        // whatever validateLinkedFields finds about the pair.
        validateLinkedFields(in, "Графа 10. Доверенность", "ДТС-2.10.4",
                "filler.prDocNumber",
                "filler.prDocDate");

        if (declarationDate != null) {

            // Only a warning, not an error. If today is later than the fill-in date, the user is
            // told, but validation continues.
            if (Util.getCurrentDate().after(declarationDate)) {

                registerWarning(new StringBuilder("Графа 10. Обратите внимание. ")
                        .append("Текущая дата (").append(Format.c(Util.getCurrentDate()))
                        .append(") больше, чем дата заполнения ДТС (")
                        .append(Format.c(declarationDate)).append(").")
                        .toString(), "CurrencyDate", "ДТС-2.10.5");

            }

            if (!IsEmptyProcedures.isEmptyOrNull(in, "filler.dateOfGrant")) {

                // The grant date must be strictly earlier. A document granted on the same day as
                // the fill-in date still fails, because before() is false for equal dates.
                if (!((Date)Util.get(in, "filler.dateOfGrant")).before(declarationDate)) {

                    registerError(new StringBuilder("Графа 10. Документ, удостоверяющий личность. ")
                            .append("Дата выдачи документа (")
                            .append(Format.c((Date) Util.get(in, "filler.dateOfGrant")))
                            .append(") должна быть меньше, чем дата заполнения ДТС (")
                            .append(Format.c(declarationDate)).append(").").toString(),
                            "filler.dateOfGrant", "ДТС-2.10.6");
                }
            }

            if (!IsEmptyProcedures.isEmptyOrNull(in, "filler.prDocDate")) {
                // Unlike the identity document, an equal date passes here. Only a date strictly
                // after the fill-in date fails, so the power of attorney may be issued on the same
                // day.
                if (((Date)Util.get(in, "filler.prDocDate")).after(declarationDate)) {

                    registerError(new StringBuilder("Графа 10. Доверенность. ")
                            .append("Дата выдачи документа, удостоверяющего полномочия (")
                            .append(Format.c((Date) Util.get(in, "filler.prDocDate")))
                            .append("), должна быть меньше либо равна дате заполнения ДТС (")
                            .append(Format.c(declarationDate)).append(").")
                            .toString(), "filler.prDocDate", "ДТС-2.10.7");
                }
            }

            if (!IsEmptyProcedures.isEmptyOrNull(in, "filler.prDocDateOff")) {

                // The expiry date must be strictly later. An expiry equal to the fill-in date
                // fails, because after() is false for equal dates.
                if (!((Date)Util.get(in, "filler.prDocDateOff")).after(declarationDate)) {

                    registerError(new StringBuilder("Графа 10. Доверенность. ")
                            .append("Срок действия документа, удостоверяющего полномочия (")
                            .append(Format.c((Date) Util.get(in, "filler.prDocDateOff")))
                            .append("), должен быть больше, чем дата заполнения ДТС (")
                            .append(Format.c(declarationDate)).append(").")
                            .toString(), "filler.prDocDateOff", "ДТС-2.10.8");

                }
            }
        }

        return errors();
    }

    /**
     * Проверка телефонов
     *
     * @param nameResolver
     *            sorted names
     * @param typeResolver
     *            type resolver
     * @param in
     *            instance
     */
    private void validatePhones(final Map<String, Object> nameResolver,
                                final Type typeResolver, final Instance in) {
        // A missing phones collection ends the method before a section is opened, so beginSection
        // and endSection are always called as a pair.
        final Collection<Instance> phones = Util.getCollection(in, "phones");
        if (phones == null) {
            return;
        }
        beginSection("phones", " Графа 10. Телефон № ");
        Short index;
        for (Instance phone : phones) {
            // sortIndex labels each phone's errors. A null index is logged and replaced with 0
            // rather than stopping the loop.
            index = (Short) Util.get(phone, "sortIndex");
            if (index == null) {
                LOG.error("Index in phones is null");
                index = 0;
            }
            setIndexForSection("phones", index);
            // The section title already carries the box and phone number, so an empty heading is
            // passed here.
            validateRequiredFields(phone, "", "ДТС-2.10-ТФ.2", "phone");
        }
        endSection("phones");
    }
}
