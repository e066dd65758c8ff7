/*
 * Checks one ware instance and returns the errors collected in this control's error list. It first
 * checks required fields, the ware number range, the nomenclature classifier code and the main and
 * base cost-method codes. It then hands the ware to a method-specific child control chosen from
 * those two codes. Position checks and additional-info rows run afterwards for every ware,
 * whatever method was chosen. Child controls get this control's name resolver and the same type
 * cache and type, and their error lists are appended to this one's.
 */
package com.torvaren.customs.control.dts2;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.dcc1.Dcc1PositionControl;
import com.torvaren.customs.control.dcc1.Dcc1WareMethod1Control;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

public class Dts2WareControl extends AbstractControl {

    private static final Logger LOG = Logger.getLogger(Dts2WareControl.class);


    @Override
    public List<ControlError> validate(Map<String, Object> typeCache, Type ddts2Type, Instance ware) {

        // The declaration date read here is passed to the nomenclature classifier check along with
        // the type cache.
        Instance decl = (Instance)Util.get(ware, "declaration");
        Date declDate = (Date)Util.get(decl, "declarationDate");

        validateRequiredFields(ware, "", "ДТС-2.Т.1", "wareCargoNumber", "nomenclature.code");

        // wareCargoNumber
        if (!IsEmptyProcedures.isEmptyOrNull(ware, "wareCargoNumber")) {
            // The Short is unboxed for the comparison, so 0 or 1000 register the error while 1 and
            // 999 pass. The emptiness check above keeps a null away from the unboxing.
            Short wareCargoNumber = (Short) Util.get(ware, "wareCargoNumber");
            if (wareCargoNumber < 1 || wareCargoNumber > 999) {
                registerError("Поле \"Номер товара в ДТ\" должно содержать целое число от 1 до 999.", "wareCargoNumber", "ДТС-2.Т.2");
            }
        }


        validateClassifierCodeField(typeCache, ddts2Type, declDate, ware, "", "ДТС-2.Т.3", "nomenclature");

        // Method codes are compared as strings. Main code 6 requires a base method code from 1 to
        // 5, and any other accepted main code requires the base code to stay empty.
        if (validateRequiredField(ware, "", "ДТС-2.Т.4", "costMethod.code")) {
            if (!EqualsProcedures.isExistsAtLeastOneValue(ware, "costMethod.code", new String[]{"2", "3", "4", "5", "6"})) {
                registerError("Поле \"Номер основного метода\" может содержать только значения из диапазона 2 - 6.", "costMethod.code", "ДТС-2.Т.5");
            } else {
                if ("6".equals(Util.get(ware, "costMethod.code"))) {
                    if (validateRequiredField(ware, "", "ДТС-2.Т.6", "costBaseMethod.code")) {
                        if (!EqualsProcedures.isExistsAtLeastOneValue(ware, "costBaseMethod.code", new String[]{"1", "2", "3", "4", "5"})) {
                            registerError("Поле \"Номер базового метода\" может содержать только значения из диапазона 1 - 5.", "costBaseMethod.code", "ДТС-2.Т.6");
                        }
                    }
                } else {
                    validateEmptyFields(ware, "", "ДТС-2.Т.7", "costBaseMethod.code");
                }
            }
        }

        // The dispatch re-reads the raw codes, so it runs even when the checks above registered
        // errors. For example, main code "1" fails the 2-6 rule and matches no branch, so no
        // method-specific control runs, while main "6" with base "4" goes to the method 4 control.
        String costMethod = (String)Util.get(ware, "costMethod.code");
        String costBaseMethod = (String)Util.get(ware, "costBaseMethod.code");

        if ("1".equals(costBaseMethod) && "6".equals(costMethod)) {
            validateMethod6BaseOnMethod1(ware, typeCache, ddts2Type);
            // Only the path for method 6 on base 1 also checks the additional-data rows of column
            // 11b.
            validateADetails(ware);
        } else if ("2".equals(costMethod) || "3".equals(costMethod) || (("2".equals(costBaseMethod) || "3".equals(costBaseMethod)) && "6".equals(costMethod))) {
            validateMethod2Or3OrMethod6BasedOn2Or3(ware, typeCache, ddts2Type);
        } else if ("4".equals(costMethod) || ("6".equals(costMethod) && "4".equals(costBaseMethod))) {
            validateMethod4OrMethod6BasedOn4(ware, typeCache, ddts2Type);
        } else if ("5".equals(costMethod) || ("6".equals(costMethod) && "5".equals(costBaseMethod))) {
            validateMethod5OrMethod6BasedOn5(ware, typeCache, ddts2Type);
        }

        validatePositions(ware, typeCache, ddts2Type);

        validateAddInfo(ware);

        return errors();
    }


    /**
     * Reuses the method 1 ware control; its errors are appended to, not swapped for, what this
     * control has already registered.
     */
    private void validateMethod6BaseOnMethod1(Instance ware, Map<String, Object> typeCache, Type ddts2Type) {
        errors().addAll(new Dcc1WareMethod1Control().validate(nameResolver(), typeCache, ddts2Type, ware));
    }


    private void validateADetails(Instance ware) {
        Collection<Instance> docs = Util.getCollection(ware, "wareGAInfo");

        if (docs != null) {
            // The section is opened before the loop and closed after it. Each row sets the section
            // index before its required-field check, so that check runs with that row's index set.
            beginSection("wareGAInfo", " Графа 11б - Строка № ");
            for (Instance doc : docs) {
                Short index = (Short) Util.get(doc, "sortIndex");

                // A missing sortIndex is logged and treated as 0, so the row is still checked
                // rather than skipped.
                if (index == null) {
                    LOG.warn("Index in wareGAInfo is null");
                    index = (short)0;
                }

                setIndexForSection("wareGAInfo", index);
                validateRequiredField("Поле \"Доп. данные\" должно быть заполнено.", doc, "", "ДТС-1.11б-ДИ.1", "description");
            }
            endSection("wareGAInfo");
        }
    }


    private void validateMethod2Or3OrMethod6BasedOn2Or3(Instance ware, Map<String, Object> typeCache, Type ddts2Type) {
        errors().addAll(new Dts2WareMethod2Or3Control().validate(nameResolver(), typeCache, ddts2Type, ware));
    }


    private void validateMethod4OrMethod6BasedOn4(Instance ware, Map<String, Object> typeCache, Type ddts2Type) {
        errors().addAll(new Dts2WareMethod4Control().validate(nameResolver(), typeCache, ddts2Type, ware));
    }


    private void validateMethod5OrMethod6BasedOn5(Instance ware, Map<String, Object> typeCache, Type ddts2Type) {
        errors().addAll(new Dts2WareMethod5Control().validate(nameResolver(), typeCache, ddts2Type, ware));
    }


    /**
     * Public, unlike the other delegates, and called for every ware regardless of the cost method.
     */
    public void validatePositions(Instance ware, Map<String, Object> typeCache, Type ddts2Type) {
        errors().addAll(new Dcc1PositionControl().validate(nameResolver(), typeCache, ddts2Type, ware));
    }


    private void validateAddInfo(Instance ware) {
        Collection<Instance> docs = Util.getCollection(ware, "wareAddInfo");

        if (docs != null) {
            beginSection("wareAddInfo", " Дополнительные данные - Строка № ");
            for (Instance doc : docs) {
                Short index = (Short) Util.get(doc, "sortIndex");

                if (index == null) {
                    LOG.warn("Index in wareAddInfo is null");
                    index = (short)0;
                }

                setIndexForSection("wareAddInfo", index);
                // Each additional-info row must have both its position number and its text filled;
                // a null index falls back to 0 as in the 11b rows.
                validateRequiredFields(doc, "", "ДТС-2.ДД.1", "PositionNumber", "AdditionalInformation");
            }
            endSection("wareAddInfo");
        }

    }

}
