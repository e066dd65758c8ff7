/*
 * Validates box 29 (entry/exit customs offices) of a declaration and returns the base class's
 * accumulated errors. With procedure "ЭК" and mode code "10", an empty office collection produces
 * only warning ДТ.29.6. Otherwise it is error ДТ.29.1, but only when the type offers the field,
 * the mode is not "96" and no border transport code is "71" or "72". Each office entry is then
 * checked inside a section numbered by its sortIndex: country, then office code, each first for
 * presence and then against its classifier.
 */
package com.torvaren.customs.control.dt;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

/**
 * Заполнение графы 29.
 */
public class DTBorderCustomsOfficeControl extends AbstractControl {


    private static final Logger LOG = Logger.getLogger(DTBorderCustomsOfficeControl.class);

    @Override
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance declaration) {

        // Read once and passed to every classifier check below; it is not null-checked here.
        Date declarationDate = (Date) Util.get(declaration, "declarationDate");

        if (EqualsProcedures.isEquals(declaration, "customsProcedure", "ЭК")
                && EqualsProcedures.isEquals(declaration, "CustomsMode.code", "10")) {

            if (Util.getCollectionSize(declaration, "DTBorderCustomsOffice") == 0) {
                registerWarning(
                        "Графа 29. Обратите внимание. Графа не заполняется при декларировании товаров, помещаемых под" +
                                " таможенную процедуру экспорта, убытие которых будет осуществляться с территории Республики Беларусь." +
                                " Графа должна быть заполнена при убытии не с территории Республики Беларусь.",
                        "DTBorderCustomsOffice", "ДТ.29.6");
            }
        } else {
            // All four conditions must hold for ДТ.29.1, so a declaration with mode "96" never
            // gets this error however empty box 29 is.
            if (Util.isAvailable(type, "DTBorderCustomsOffice") && !"96".equals(Util.get(declaration, "CustomsMode.code")) &&
                    (!EqualsProcedures.isExistsAtLeastOneValue(declaration, "BorderTransport.code", new String[]{"71", "72"})) &&
                    (Util.getCollectionSize(declaration, "DTBorderCustomsOffice") == 0)) {
                registerError("Графа 29 \"Органы въезда/выезда\" должна быть заполнена.", "DTBorderCustomsOffice", "ДТ.29.1");
            }

        }


        Collection<Instance> col = Util.getCollection(declaration, "DTBorderCustomsOffice");
        // A null collection skips the section entirely, so beginSection and endSection are only
        // ever called as a pair.
        if (col != null) {
            beginSection("DTBorderCustomsOffice", " Графа 29 - Органы въезда/выезда № ");
            for (Instance office : col) {
                Short index = (Short) Util.get(office, "sortIndex");
                // A missing sortIndex falls back to 0, so several unindexed entries are reported
                // under the same section number.
                if (null == index) {
                    LOG.warn("Index in DTBorderCustomsOffice is null");
                    index = 0;
                }
                setIndexForSection("DTBorderCustomsOffice", index);
                // The classifier check runs only when validateRequiredField returns true, so an
                // empty country is not also reported as an invalid code.
                if (validateRequiredField(office, "", "ДТ.29.2", "customsCountry.alpha2")) {
                    validateCountryFields(context, type, declarationDate, office, "", "ДТ.29.3", "customsCountry");
                }

                if (validateRequiredField(office, "", "ДТ.29.4", "customsOffice.code")) {
                    validateClassifierCodeField(context, type, declarationDate, office, "", "ДТ.29.5", "customsOffice");
                }
            }

            endSection("DTBorderCustomsOffice");
        }


        return errors();
    }


}
