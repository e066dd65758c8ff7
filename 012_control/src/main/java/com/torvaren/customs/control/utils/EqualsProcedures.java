package com.torvaren.customs.control.utils;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Iterator;

import org.configurator.Instance;

/**
 * Класс с методами, проверки на соответствие полей инстанса заданным значениям
 * 
 */
public class EqualsProcedures {

    /**
     * A null field or a null expected value never matches. The comparison is against the text
     * Format.c produces for the field, not the raw object, so non-string fields match by their
     * formatted form.
     */
    public static boolean isEquals(Instance in, String mappingFieldToVerify, String valueToCompare) {
        Object value = Util.get(in, mappingFieldToVerify);
        if (value != null && valueToCompare != null && valueToCompare.equals(Format.c(value))) {
            return true;
        }
        return false;
    }

    public static boolean startsWith(Instance in, String mappingFieldToVerify, String start) {
        // A null prefix always gives false. An empty prefix matches any value, because
        // String.startsWith("") is true.
        if (start != null) {
            String inValue = Format.c(Util.get(in, mappingFieldToVerify));
            if (inValue.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверяет, существует ли хотя бы одно совпадение между полем и набором заданных значений. <br>
     * 
     * @param in
     *            - проверяемый инстанс
     * @param mappingFieldInSet
     *            - проверяемое поле инстанса
     * @param valuesToFind
     *            - список строковых значений для проверки
     * @return true, если значение поля совпадает хотя бы с одним значением из списка, иначе false
     */
    public static boolean isExistsAtLeastOneValue(Instance in, String mappingFieldInSet,
            String[] valuesToFind) {
        // An empty array gives false, and so does an array holding only nulls, because isEquals
        // rejects a null expected value. The loop stops at the first match.
        for (String valueToFind : valuesToFind) {
            if (isEquals(in, mappingFieldInSet, valueToFind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверяет, существует ли хотя бы одно совпадение между полем в элементе коллекции и набором заданных значений. <br>
     * 
     * @param in
     *            - проверяемый инстанс
     * @param mappingFieldInSet
     *            - проверяемое поле внутри элемента списке, например, (set.field)
     * @param mappingSetName
     *            - название проверяемой коллекции внутри инстанса, например, (set)
     * @param valuesToFind
     *            - список строковых значений для проверки
     * @return true, если хотя бы одно значение из коллекции в списке или false этого значения не содержится
     */
    public static boolean isExistsAtLeastOneValueInSet(Instance in, String mappingFieldInSet,
            String mappingSetName, String[] valuesToFind) {
        // A missing collection gives false, and so does an empty one, since the loop then never
        // runs.
        Collection set = (Collection) Util.get(in, mappingSetName);
        if (set == null) {
            return false;
        }
        Iterator setIter = set.iterator();
        while (setIter.hasNext()) {
            // Every element must be an Instance, or the cast throws ClassCastException.
            Instance inEl = (Instance) setIter.next();
            for (String valueToFind : valuesToFind) {
                // One matching element is enough; the scan stops there.
                if (isEquals(inEl, mappingFieldInSet, valueToFind)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Проверяет соответствие всех значений внутри проверяемой коллекции одному из возможных заданных значений. Если в
     * коллекции хотя бы одно неподходящее значение, возвращается false
     * 
     * @param in
     * @param mappingFieldInSet
     * @param mappingSetName
     * @param valuesToFind
     * @return true, если все элементы коллекции не пустые и имеют одно из допустимых значений, либо false, если хотя бы
     *         один из элементов коллекции не содержит одно из допустимых значений или если коллекция не содержит ни
     *         одного значения.
     */
    public static boolean isAllEqualsAtLeastOneValueInSet(Instance in, String mappingFieldInSet,
            String mappingSetName, String[] valuesToFind) {
        Collection set = (Collection) Util.get(in, mappingSetName);
        // An empty collection is rejected explicitly. Without this check the loop would not run
        // and the method would return true for "all of nothing".
        if (set == null || set.size() == 0) {
            return false;
        }
        Iterator setIter = set.iterator();
        while (setIter.hasNext()) {
            Instance inEl = (Instance) setIter.next();
            boolean isEquals = false;
            for (String valueToFind : valuesToFind) {
                if (isEquals(inEl, mappingFieldInSet, valueToFind)) {
                    isEquals = true;
                    break;
                }
            }
            // An element whose field is null matches no value, so it fails the whole check.
            if (!isEquals) {
                return false;
            }
        }
        return true;
    }

    /**
     * Рассматривает основную и предыдущую таможенные процедуры всех товаров в декларации на предмет соответствия
     * основной процедуре mainCustomsModeCode и предыдущей процедуре precedingCustomsModeCode
     * 
     * @param decl
     * @param mainCustomsModeCode
     * @param precedingCustomsModeCode
     * @return true - если хотя бы у одного товара основная и предыдущая таможенные процедуры равны mainCustomsModeCode и
     *         precedingCustomsModeCode соответственно, иначе - false
     */
    public static boolean isEqualsMainPrecedingProc(Instance decl, String mainCustomsModeCode,
            String precedingCustomsModeCode) {
        Collection goodInstances = Util.getCollection(decl, "wares");
        if (goodInstances != null) {
            Iterator iterator = goodInstances.iterator();
            while (iterator.hasNext()) {
                Instance ware = (Instance) iterator.next();
                // Both codes are read as String, so a non-string value at these paths throws
                // ClassCastException.
                String procedure1 = (String) Util.get(ware, "MainCustomsModeCode.code");
                String procedure2 = (String) Util.get(ware, "PrecedingCustomsModeCode.code");
                // A ware missing either code is skipped, not counted as a mismatch. Null arguments
                // never match, because String.equals(null) is false.
                if (procedure1 != null && procedure2 != null) {
                    if (procedure1.equals(mainCustomsModeCode) && procedure2.equals(precedingCustomsModeCode)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
