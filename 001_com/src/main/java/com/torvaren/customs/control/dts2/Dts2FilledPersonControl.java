/*
 * Checks box 10 of a DTS-2 declaration, which holds the person who filled it in, and returns the
 * errors and the one warning it registers through the base control. Required-field and
 * linked-field checks run first. Each phone entry is then checked inside an indexed section, and
 * the filler's document number length is checked. Last, the dates of the identity document and the
 * power of attorney are compared with the date read from "CurrencyDate". All of these date
 * comparisons are skipped when that date is absent.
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

/**
 * Класс Dts2FilledPersonControl содержит в себе процедуры, которые проверяют поля
 * графы 10 ДТС-2 (лицо, заполнившее декларацию)
 */
public class Dts2FilledPersonControl extends AbstractControl {

    /**
     * Used only to log a phone entry that has no sortIndex.
     */
    private static final Logger LOG = Logger.getLogger(Dts2FilledPersonControl.class);

    /**
     * Наложение контролей на определенную структуру данных
     *
     * @param node      - проверяемая декларация
     * @return - список ошибок для объекта
     */
    @Override
    public List<ControlError> validate(Map<String, Object> dataMap, Type root, Instance node) {
         // The reference date for every comparison below comes from the "CurrencyDate" field; a
         // null value here disables all of them.
         Date declarationDate = (Date) Util.get(node, "CurrencyDate");
        //RequiredFields (customs=DTS-2.10.1)
        validateRequiredFields(node, "Графа 10", "ДТС-2.10.1", "declarationDate",
                "outNumber", "filler.surname", "filler.name", "filler.position");

        // Phones are checked between the two required-field groups, so their messages are
        // registered in that order.
        validatePhones(dataMap, root, node);

        //RequiredFields (customs=DTS-2.10-UL.1)
        validateRequiredFields(node, "Графа 10. Документ, удостоверяющий личность", "ДТС-2.10-УЛ.1",
                "fillerIdentityCard.name", "filler.number", "filler.dateOfGrant",
                "fillerIdentityCardCountry.alpha2", "fillerIdentityCardCountry.short");

        // The emptiness check guards the String cast and length call below, which assume the value
        // is a String. A number of 8 characters such as "12345678" is rejected, while 9 or more
        // characters pass.
        if (!IsEmptyProcedures.isEmptyOrNull(node, "filler.number")) {
            if (((String) Util.get(node, "filler.number")).length() < 9) {
                //ObjectFieldLen (customs=DTS-2.10-UL.2)
                registerError("Графа 10. Документ, удостоверяющий личность. Поле \"Номер документа\" не " +
                        "может содержать значение длиной меньше 9 символов.", "filler.number","ДТС-2.10-УЛ.2");
            }
        }

        //LinkedFields (customs=DTS-2.10.4)
        validateLinkedFields(node, "Графа 10. Доверенность", "ДТС-2.10.4",
                "filler.prDocNumber", "filler.prDocDate");

        if (declarationDate != null) {
            // This registers only a warning, not an error. Any current date later than the
            // currency date, even by a day, triggers it, and the message shows both dates.
            if (Util.getCurrentDate().after(declarationDate)) {
                //BasicDateGT (customs=DTS-2.10.5)
                registerWarning(
                        new StringBuilder("Графа 10. Обратите внимание. Текущая дата (")
                                .append(Format.c(Util.getCurrentDate())).append(") больше, чем дата применения курсов валют (")
                                .append(Format.c(declarationDate)).append(").")
                                .toString(), "CurrencyDate", "ДТС-2.10.5");
            }

            if (!IsEmptyProcedures.isEmptyOrNull(node, "filler.dateOfGrant")) {
                // The issue date must be strictly before the reference date. Because the test is
                // !before, a document issued at the same moment as the reference date is also
                // reported.
                if (!((Date) Util.get(node, "filler.dateOfGrant")).before(declarationDate)) {
                    //BasicDateCriterially (customs=DTS-2.10.6)
                    registerError(
                            new StringBuilder("Графа 10. Документ, удостоверяющий личность. Дата выдачи документа (")
                                    .append(Format.c((Date) Util.get(node, "filler.dateOfGrant")))
                                    .append(") должна быть меньше, чем дата заполнения ДТС (")
                                    .append(Format.c(declarationDate)).append(").").toString(),"filler.dateOfGrant",
                            "ДТС-2.10.6");
                }
            }

            if (!IsEmptyProcedures.isEmptyOrNull(node, "filler.prDocDate")) {
                // Equality is allowed here: only a power-of-attorney date later than the reference
                // date is an error.
                if (((Date) Util.get(node, "filler.prDocDate")).after(declarationDate)) {

                    //BasicDateGT (customs=DTS-2.10.7)
                    registerError(
                            new StringBuilder("Графа 10. Доверенность. Дата выдачи документа, удостоверяющего полномочия (")
                                    .append(Format.c((Date) Util.get(node, "filler.prDocDate")))
                                    .append("), должна быть меньше либо равна дате заполнения ДТС (")
                                    .append(Format.c(declarationDate)).append(").").toString(), "filler.prDocDate", "ДТС-2.10.7");

                }
            }

            if (!IsEmptyProcedures.isEmptyOrNull(node, "filler.prDocDateOff")) {
                // The expiry date must be strictly after the reference date. Equal dates fail,
                // because !after is true for them.
                if (!((Date) Util.get(node, "filler.prDocDateOff")).after(declarationDate)) {

                    //BasicDateGT (customs=DTS-2.10.8)
                    registerError(
                            new StringBuilder("Графа 10. Доверенность. Срок действия документа, удостоверяющего полномочия (")
                                    .append(Format.c((Date) Util.get(node, "filler.prDocDateOff")))
                                    .append("), должен быть больше, чем дата заполнения ДТС (")
                                    .append(Format.c(declarationDate)).append(").").toString(), "filler.prDocDateOff", "ДТС-2.10.8");
                }
            }
        }

        return errors();
    }

    /**
     * Opens the "phones" section only when the collection is present. For each entry it sets the
     * section index from the entry's sortIndex before that entry's required-field check, then
     * closes the section after the loop.
     */
    private void validatePhones(Map<String, Object> dataMap, Type root, Instance node) {
        Collection<Instance> additionalSheets = Util.getCollection(node, "phones");
        if (additionalSheets != null) {
            beginSection("phones", " Графа 10. Телефон № ");
            for (Instance sheet : additionalSheets) {
                short index;
                Short sortIndex = (Short) Util.get(sheet, "sortIndex");
                // A missing sortIndex is logged and replaced by 0, so all such entries share index
                // 0.
                if (sortIndex != null) {
                    index = sortIndex;
                } else {
                    LOG.error("Index in phones is null");
                    index = 0;
                }
                setIndexForSection("phones", index);
                //RequiredFields (customs=DTS-2.10-Tf.2)
                validateRequiredFields(sheet, "", "ДТС-2.10-ТФ.2", "phone");

            }
            endSection("phones");
        }
    }
}
