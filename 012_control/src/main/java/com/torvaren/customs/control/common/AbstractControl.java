package com.torvaren.customs.control.common;

import com.torvaren.customs.control.ChainNameResolver;
import com.torvaren.customs.control.Control;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.StructureError;
import com.torvaren.customs.control.utils.StructureProcedures;
import com.torvaren.customs.util.MathUtil;
import com.torvaren.customs.util.StringUtil;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.type.PredictableType;

/**
 * Базовая часть реализации контроля.
 */

public abstract class AbstractControl implements Control {
    /**
     * Регулярное выражение для проверки допустимых символов (латиница и цифры) с дополнительным разрешением пробелов
     */
    private final String REGEXPENG = "^[a-zA-Z\\d\\s]+$";
    /**
     * Accepts Latin letters, the Cyrillic letters а–я and А–Я plus ё and Ё, digits, whitespace,
     * dot, comma and hyphen. The error message for it names only letters and digits.
     */
    private final String REGEXP = "^[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\\.\\,\\-\\d\\s]+$";
    /**
     * Префикс сообщений об ошибках по полям приложения к декларации
     */
    private static final String APPLICATION = "Приложение";
    /**
     * Наименование кода ТН ВЭД, отсутствующего в ТН ВЭД
     */
    private static final String MISSING_IN_NOMENCLATURE = "В ТН ВЭД ОТСУТСТВУЕТ";
    /**
     * Коллекция ошибок по контролю
     */
    private final List<ControlError> errors = new ArrayList<>();
    /**
     * Сервис преобразования имен полей
     */
    private ChainNameResolver nameResolver = new ChainNameResolver();

    @Override
    public short getGroup() {
        // Stamped on every registered entry; override in a subclass to place its entries in
        // another group.
        return 0;
    }

    @Override
    public short getControlType() {
        // Not read by the registration methods in this class. The control type of each entry is
        // chosen by the register* method used.
        return 2;
    }

    @Override
    public short getSeverity() {
        // Read on every registration, so all entries of one control carry this severity whatever
        // their control type.
        return 1;
    }

    @Override
    public List<ControlError> errors() {
        // Returns the live list rather than a copy. Nothing in this class clears it, so repeated
        // validate calls on one instance keep appending.
        return errors;
    }

    @Override
    public ChainNameResolver nameResolver() {
        return nameResolver;
    }

    @Override
    public void beginSection(String fieldName, String description) {
        // The section stays on the shared resolver until ended, and every later registration is
        // resolved against it. Begin and end calls should be paired.
        nameResolver.addSet(fieldName, description);
    }

    @Override
    public void endSection(String fieldName) {
        nameResolver.delSet(fieldName);
    }

    @Override
    public void endSection() {
        nameResolver.delSet();
    }

    @Override
    public void setIndexForSection(String fieldName, int index) {
        nameResolver.setIndexFor(fieldName, index);
    }

    /**
     * Регистрация формальной ошибки контроля. Устанавливается в зависимости от метода getSeverity важность ошибки и группа
     * контроля getGroup
     *
     * @param message описание ошибки контроля
     * @param name    имя поля, вызвавшего ошибку
     * @param rule    описание правила для данной проверки
     */
    public void registerError(String message, String name, String rule) {
        registerError(message, name, rule, null);
    }

    /**
     * Регистрация формальной ошибки контроля. Устанавливается в зависимости от метода getSeverity важность ошибки и группа
     * контроля getGroup
     *
     * @param message описание ошибки контроля
     * @param name    имя поля, вызвавшего ошибку
     * @param rule    описание правила для данной проверки
     * @param fix     параметр для корректировки ошибки
     */
    public void registerError(String message, String name, String rule, Object fix) {
        registerError(message, name, rule, fix, null, null);
    }

    /**
     * Регистрация формальной ошибки контроля. Устанавливается в зависимости от метода getSeverity важность ошибки и группа
     * контроля getGroup
     *
     * @param message     описание ошибки контроля
     * @param name        имя поля, вызвавшего ошибку
     * @param rule        описание правила для данной проверки
     * @param fix         параметр для корректировки ошибки
     * @param listOfNames список путей для полей, на которые укзывает сообщение
     * @param listOfFix   список значений поле, находящихся по указанным в listOfNames путям
     */
    public void registerError(String message, String name, String rule, Object fix, String[] listOfNames, Object[] listOfFix) {
        // Control type 2 marks a formal error; registerWarning passes 1 and registerInfo passes 0.
        registerError(message, name, rule, (short) 2, fix, listOfNames, listOfFix);
    }

    /**
     * Регистрация предупредительной ошибки контроля. Устанавливается в зависимости от метода getSeverity важность ошибки и
     * группа контроля getGroup
     *
     * @param message описание ошибки контроля
     * @param name    имя поля, вызвавшего ошибку
     * @param rule    описание правила для данной проверки
     */
    public void registerWarning(String message, String name, String rule) {
        registerWarning(message, name, rule, null);
    }

    /**
     * Регистрация предупредительной ошибки контроля. Устанавливается в зависимости от метода getSeverity важность ошибки и
     * группа контроля getGroup
     *
     * @param message описание ошибки контроля
     * @param name    имя поля, вызвавшего ошибку
     * @param rule    описание правила для данной проверки
     * @param fix     параметр для корректировки ошибки
     */
    public void registerWarning(String message, String name, String rule, Object fix) {
        registerWarning(message, name, rule, fix, null, null);
    }

    /**
     * Регистрация предупредительной ошибки контроля. Устанавливается в зависимости от метода getSeverity важность ошибки и
     * группа контроля getGroup
     *
     * @param message     описание ошибки контроля
     * @param name        имя поля, вызвавшего ошибку
     * @param rule        описание правила для данной проверки
     * @param fix         параметр для корректировки ошибки
     * @param listOfNames список путей для полей, на которые укзывает сообщение
     * @param listOfFix   список значений поле, находящихся по указанным в listOfNames путям
     */
    public void registerWarning(String message, String name, String rule, Object fix, String[] listOfNames, Object[] listOfFix) {
        registerError(message, name, rule, (short) 1, fix, listOfNames, listOfFix);
    }

    /**
     * Регистрация информационной ошибки контроля. Устанавливается в зависимости от метода getSeverity важность ошибки и
     * группа контроля getGroup
     *
     * @param message описание ошибки контроля
     * @param name    имя поля, вызвавшего ошибку
     * @param rule    описание правила для данной проверки
     */
    public void registerInfo(String message, String name, String rule) {
        registerInfo(message, name, rule, null);
    }

    /**
     * Регистрация информационной ошибки контроля. Устанавливается в зависимости от метода getSeverity важность ошибки и
     * группа контроля getGroup
     *
     * @param message описание ошибки контроля
     * @param name    имя поля, вызвавшего ошибку
     * @param rule    описание правила для данной проверки
     * @param fix     параметр для корректировки ошибки
     */
    public void registerInfo(String message, String name, String rule, Object fix) {
        registerInfo(message, name, rule, fix, null, null);
    }

    /**
     * Регистрация информационной ошибки контроля. Устанавливается в зависимости от метода getSeverity важность ошибки и
     * группа контроля getGroup
     *
     * @param message     описание ошибки контроля
     * @param name        имя поля, вызвавшего ошибку
     * @param rule        описание правила для данной проверки
     * @param fix         параметр для корректировки ошибки
     * @param listOfNames список путей для полей, на которые укзывает сообщение
     * @param listOfFix   список значений поле, находящихся по указанным в listOfNames путям
     */
    public void registerInfo(String message, String name, String rule, Object fix, String[] listOfNames, Object[] listOfFix) {
        registerError(message, name, rule, (short) 0, fix, listOfNames, listOfFix);
    }

    /**
     * Компановка кода ошибки
     *
     * @param message     описание ошибки контроля
     * @param name        имя поля, вызвавшего ошибку
     * @param rule        описание правила для данной проверки
     * @param controlType тип контроля
     * @param fix         параметр для корректировки ошибки
     * @param listOfNames список путей для полей, на которые укзывает сообщение
     * @param listOfFix   список значений поле, находящихся по указанным в listOfNames путям
     */
    private void registerError(String message, String name, String rule, short controlType, Object fix, String[] listOfNames, Object[] listOfFix) {
        ControlError er = new ControlError();
        // Message and field name are both passed through the current resolver. A section must be
        // opened before registering for its description and name mapping to apply to the entry.
        er.setMessage(nameResolver.resolveDescr(message));
        er.setName(nameResolver.resolveName(name));
        er.setRule(rule);
        // Severity and group come from the overridable getters at each call. The control type
        // comes from the argument, so one control can emit errors, warnings and info entries that
        // share the same severity.
        er.setSeverity(getSeverity());
        er.setControlType(controlType);
        er.setGroup(getGroup());
        er.setFix(fix);
        er.setListOfNames(listOfNames);
        er.setListOfFix(listOfFix);
        errors.add(er);
    }

    /**
     * Проверка обязательности заполнения поля. В случае если оно не заполнено, вызывается метод registerError(String,
     * String, String).
     *
     * @param in                  инстанс, чьи поля проверяются на обязательность заполнения
     * @param sectionName         имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                правило проверки
     * @param mappingFieldName    путь до проверяемого поля
     * @return true, in содержит данное поле не null, иначе - возвращает false
     */
    public boolean validateRequiredField(Instance in, String sectionName, String rule, String mappingFieldName) {
        // An unavailable field returns false without an entry, the same result as an empty field
        // that did get an error.
        if (!Util.isAvailable(in.getType(), mappingFieldName)) return false;
        if (!IsEmptyProcedures.isEmptyOrNull(in, mappingFieldName)) return true;
        // A null or empty section name gives no prefix; "Графа 41" gives "Графа 41. ".
        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        registerError(
                messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingFieldName) + "\" должно быть заполнено.",
                mappingFieldName, rule);
        return false;
    }

    /**
     * Проверка обязательности заполнения поля. В случае если оно не заполнено, вызывается метод registerError(String,
     * String, String).
     *
     * @param message             сообщение об ошибке
     * @param in                  инстанс, чьи поля проверяются на обязательность заполнения
     * @param sectionName         имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                правило проверки
     * @param mappingFieldName    путь до проверяемого поля
     * @return true, in содержит данное поле не null, иначе - возвращает false
     */
    public boolean validateRequiredField(String message, Instance in, String sectionName, String rule, String mappingFieldName) {
        // Same flow as the overload above, but the caller's message replaces the generated "must
        // be filled" text; the section prefix is still added.
        if (!Util.isAvailable(in.getType(), mappingFieldName)) return false;
        if (!IsEmptyProcedures.isEmptyOrNull(in, mappingFieldName)) return true;
        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        registerError(
                messagePrefix + message,
                mappingFieldName, rule);
        return false;
    }

    /**
     * Проверка обязательности заполнения полей. В случае если оно не заполнено, вызывается метод registerError(String,
     * String, String).
     *
     * @param in                     инстанс, чьи поля проверяются на обязательность заполнения
     * @param sectionName            имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                  правило проверки
     * @param mappingFieldNames      пути до проверяемых полей
     */
    public void validateRequiredFields(Instance in, String sectionName, String rule, String... mappingFieldNames) {
        String[] fields = IsEmptyProcedures.getEmptyFields(in, mappingFieldNames);
        // A null or empty result means every listed field is filled; nothing is registered.
        if (fields == null || fields.length == 0) {
            return;
        }
        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        for (int i = 0; i < fields.length; i++) {
            registerError(
                    messagePrefix + "Поле \"" + Util.getSimpleDescription(in, fields[i]) + "\" должно быть заполнено.",
                    fields[i], rule);
        }
    }
    /**
     * Проверка не заполнины полей. В случае если оно заполнено, вызывается метод registerWarning(String,
     * String, String).
     *
     * @param in                     инстанс, чьи поля проверяются на обязательность заполнения
     * @param sectionName            имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                  правило проверки
     * @param mappingFieldNames      пути до проверяемых полей
     */
    public void validateEmptyFields(Instance in, String sectionName, String rule, String... mappingFieldNames) {
        // Non-empty fields here break the rule. They are reported as warnings, not errors, with an
        // empty string passed as the fix.
        String[] fields = IsEmptyProcedures.getNonEmptyFields(in, mappingFieldNames);
        if (fields == null || fields.length == 0) {
            return;
        }
        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        for (int i = 0; i < fields.length; i++) {
            registerWarning(
                    messagePrefix + "Поле \"" + Util.getSimpleDescription(in, fields[i]) + "\" должно быть не заполнено.",
                    fields[i], rule, "");
        }
    }

    /**
     * Проверка заполнины сопутствующих друг другу полей. В случае если какое-то поле не заполнено, вызывается метод registerError(String,
     * String, String).
     *
     * @param in                     инстанс, чьи поля проверяются на обязательность заполнения
     * @param sectionName            имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                   правило проверки
     * @param mappingFieldNames      пути до проверяемых полей
     * @return false если хотя бы одно из полей является пустым, иначе true
     */
    public boolean validateLinkedFields(Instance in, String sectionName, String rule, String... mappingFieldNames) {
        String[] fields = IsEmptyProcedures.getRequiredFields(in, mappingFieldNames);
        // With no result there is nothing to report and the linked fields count as consistent.
        if (fields == null || fields.length == 0) {
            return true;
        }
        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        // Starts at 1 because fields[0] is the filled field named in each message as the reason
        // the others are required. Entries from index 1 on are the companions that get an error
        // each. A result with exactly one entry registers nothing but still returns false.
        for (int i = 1; i < fields.length; i++) {
            registerError(
                    messagePrefix + "Поле \"" + Util.getSimpleDescription(in, fields[i]) + "\" должно быть заполнено, поскольку заполнено поле \"" + Util.getSimpleDescription(in, fields[0]) + "\".",
                    fields[i], rule);
        }
        return false;
    }
    /**
     * Проверка на наличие поля и валидность значение поля code для поля, которое в свою очередь отвечает структуре значения классификатора
     *
     * @param classifiers Список классификаторов, объединяемые в один список.
     * @param type        тип, определяющий набор полей записи, приходящей в функцию в параметре in
     * @param date        дата, на которую должен быть актуален код в выбираемой записи справочника
     * @param in          анализируемая запись
     * @param sectionName имя секции, на которую проинформирует строка ошибки контроля
     * @param rule        правило проверки
     * @param mappingFieldName путь классификатора, хранящийся в записи в параметре in
     */
    public boolean validateClassifierCodeField(Map<String, Object> classifiers, Type type, Date date, Instance in, String sectionName, String rule, String mappingFieldName) {
        // An empty code returns false without an entry. Only a filled code that the classifier
        // rejects is reported.
        if (IsEmptyProcedures.isEmptyOrNull(in, mappingFieldName + ".code")) {
            return false;
        }
        // Validity is judged by ClassifierProcedures for the given date; a code valid on another
        // date may still fail.
        if (ClassifierProcedures.isValidCodeInClassifier(classifiers, type, in, mappingFieldName, date)) {
            return true;
        }
        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        registerError(
                messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingFieldName + ".code") + "\" должно соответствовать классификатору.",
                mappingFieldName + ".code", rule);
        return false;
    }

    /**
     * Проверка на наличие полей, код страны и краткое имя страны в справочнике соответствуют друг другу. В случае несоответствия вызывается метод registerError(String,
     * String, String).
     *
     * @param classifiers     Список классификаторов, объединяемые в один список.
     * @param type            тип, определяющий набор полей записи, приходящей в функцию в параметре in
     * @param date            дата, на которую должен быть актуален код в выбираемой записи справочника
     * @param in              инстанс, чьи поля проверяются на сопоставимость
     * @param sectionName     имя секции, на которую проинформирует строка ошибки контроля
     * @param rule           правило проверки
     * @param mappingComponentName путь до проверяемого поля
     */
    public void validateCountryFields(Map<String, Object> classifiers, Type type, Date date, Instance in, String sectionName, String rule, String mappingComponentName) {
        // The whole check runs only when alpha2 is filled. A missing alpha2 registers nothing even
        // when short or code are filled.
        if (!IsEmptyProcedures.isEmptyOrNull(in, mappingComponentName + ".alpha2")) {
            Instance country = (Instance) ClassifierProcedures.getValidCountryTSClassifierByAlpha2(classifiers, in, type, mappingComponentName + ".alpha2", date);
            String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
            if (country == null) {
                registerError(
                        messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingComponentName + ".alpha2") + "\" должно соответствовать классификатору.",
                        mappingComponentName + ".alpha2", rule);
            } else {
                // short and code are compared with the classifier record only when filled. Each
                // mismatch gets its own entry, so one record can yield two errors.
                if (!IsEmptyProcedures.isEmptyOrNull(in, mappingComponentName + ".short")) {
                    if (!Util.get(country, "short").equals(Util.get(in, mappingComponentName + ".short"))) {
                        registerError(
                                messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingComponentName + ".short") + "\" должно соответствовать буквенному коду страны.",
                                mappingComponentName + ".short", rule);
                    }
                }
                if (!IsEmptyProcedures.isEmptyOrNull(in, mappingComponentName + ".code")) {
                    if (!Util.get(country, "code").equals(Util.get(in, mappingComponentName + ".code"))) {
                        registerError(
                                messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingComponentName + ".code") + "\" должно соответствовать буквенному коду страны.",
                                mappingComponentName + ".code", rule);
                    }
                }
            }
        }
    }

    /**
     * Проверка на наличие полей, символьный код валюты и код валюты в справочнике соответствуют друг другу. В случае несоответствия вызывается метод registerError(String,
     * String, String).
     *
     * @param classifiers     Список классификаторов, объединяемые в один список.
     * @param type            тип, определяющий набор полей записи, приходящей в функцию в параметре in
     * @param date            дата, на которую должен быть актуален код в выбираемой записи справочника
     * @param in              инстанс, чьи поля проверяются на сопоставимость
     * @param sectionName     имя секции, на которую проинформирует строка ошибки контроля
     * @param rule           правило проверки
     * @param mappingComponentName путь до проверяемого поля
     */
    public void validateCurrencyFields(Map<String, Object> classifiers, Type type, Date date, Instance in, String sectionName, String rule, String mappingComponentName) {
        // Runs only when alpha3 is filled; the numeric code is checked against the record found by
        // alpha3, never the reverse.
        if (!IsEmptyProcedures.isEmptyOrNull(in, mappingComponentName + ".alpha3")) {
            Instance currency = ClassifierProcedures.getCurrencyClassifierByAlpha3(classifiers, in, type, mappingComponentName + ".alpha3", date);
            String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
            if (currency == null) {
                registerError(
                        messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingComponentName + ".alpha3") + "\" должно соответствовать классификатору.",
                        mappingComponentName + ".alpha3", rule);
            } else {
                if (!IsEmptyProcedures.isEmptyOrNull(in, mappingComponentName + ".code")) {
                    if (!Util.get(currency, "code").equals(Util.get(in, mappingComponentName + ".code"))) {
                        registerError(
                                messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingComponentName + ".code") + "\" должно соответствовать буквенному коду валюты.",
                                mappingComponentName + ".code", rule);
                    }
                }
            }
        }
    }

    /**
     * Проверка на наличие полей, код единицы измерения и сокращенное наименование единицы измерения в справочнике соответствуют друг другу. В случае несоответствия вызывается метод registerError(String,
     * String, String).
     *
     * @param classifiers     Список классификаторов, объединяемые в один список.
     * @param type            тип, определяющий набор полей записи, приходящей в функцию в параметре in
     * @param date            дата, на которую должен быть актуален код в выбираемой записи справочника
     * @param in              инстанс, чьи поля проверяются на сопоставимость
     * @param sectionName     имя секции, на которую проинформирует строка ошибки контроля
     * @param rule           правило проверки
     * @param mappingComponentName путь до проверяемого поля
     */
    public void validateMeasureUnitFields(Map<String, Object> classifiers, Type type, Date date, Instance in, String sectionName, String rule, String mappingComponentName) {
        // The code is the lookup key here; short is compared only once the code resolved to a
        // record for the date.
        if (!IsEmptyProcedures.isEmptyOrNull(in, mappingComponentName + ".code")) {
            Instance unit = ClassifierProcedures.getValidMeasureUnitByCode(classifiers, in, type, mappingComponentName + ".code", date);
            String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
            if (unit == null) {
                registerError(
                        messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingComponentName + ".code") + "\" должно соответствовать классификатору.",
                        mappingComponentName + ".code", rule);
            } else {
                if (!IsEmptyProcedures.isEmptyOrNull(in, mappingComponentName + ".short")) {
                    if (!Util.get(unit, "short").equals(Util.get(in, mappingComponentName + ".short"))) {
                        registerError(
                                messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingComponentName + ".short") + "\" должно соответствовать коду единицы измерения.",
                                mappingComponentName + ".short", rule);
                    }
                }
            }
        }
    }

    /**
     * Проверка на наличие полей, код и название таможни в справочнике соответствуют друг другу. В случае несоответствия вызывается метод registerError(String,
     * String, String).
     *
     * @param classifiers     Список классификаторов, объединяемые в один список.
     * @param type            тип, определяющий набор полей записи, приходящей в функцию в параметре in
     * @param date            дата, на которую должен быть актуален код в выбираемой записи справочника
     * @param in              инстанс, чьи поля проверяются на сопоставимость
     * @param sectionName     имя секции, на которую проинформирует строка ошибки контроля
     * @param rule           правило проверки
     * @param mappingComponentName путь до проверяемого поля
     */
    public void validateCommonBorderCustomsFields(Map<String, Object> classifiers, Type type, Date date, Instance in, String sectionName, String rule, String mappingComponentName) {
        // Control type 2, so classifier mismatches are reported as errors. The overload below lets
        // the caller downgrade them.
        validateCommonBorderCustomsFields(classifiers, type, date, in, sectionName, rule, mappingComponentName, (short) 2);
    }

    /**
     * Проверка на наличие полей, код и название таможни в справочнике соответствуют друг другу. В случае несоответствия вызывается метод registerError
     * с указанным типом контроля.
     *
     * @param classifiers     Список классификаторов, объединяемые в один список.
     * @param type            тип, определяющий набор полей записи, приходящей в функцию в параметре in
     * @param date            дата, на которую должен быть актуален код в выбираемой записи справочника
     * @param in              инстанс, чьи поля проверяются на сопоставимость
     * @param sectionName     имя секции, на которую проинформирует строка ошибки контроля
     * @param rule           правило проверки
     * @param mappingComponentName путь до проверяемого поля
     */
    public void validateCommonBorderCustomsFields(Map<String, Object> classifiers, Type type, Date date, Instance in, String sectionName, String rule, String mappingComponentName, short controlType) {
        // The control type is passed straight to the private registerError, bypassing the error,
        // warning and info wrappers. Any short value is stored as given.
        if (!IsEmptyProcedures.isEmptyOrNull(in, mappingComponentName + ".code")) {
            Instance customs = (Instance) ClassifierProcedures.getValidCommonBorderClassifierByCode(classifiers, in, type, mappingComponentName + ".code", date);
            String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
            if (customs == null) {
                registerError(
                        messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingComponentName + ".code") + "\" должно соответствовать классификатору.",
                        mappingComponentName + ".code", rule, controlType, null, null, null);
            } else {
                if (!IsEmptyProcedures.isEmptyOrNull(in, mappingComponentName + ".name")) {
                    if (!Util.get(customs, "name").equals(Util.get(in, mappingComponentName + ".name"))) {
                        registerError(
                                messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingComponentName + ".name") + "\" должно соответствовать коду ПТО.",
                                mappingComponentName + ".name", rule, controlType, null, null, null);
                    }
                }
            }
        }
    }

    /**
     * Обработка ошибок для ограничения десятичных знаков в весе
     *
     * @param in                  анализируемый инстанс
     * @param sectionName         имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                правило проверки
     * @param mappingFieldName    путь до проверяемого поля
     * @return true, если не обнаружено нарушений, false - если есть обнаруженные ошибки
     */
    public boolean validateWeightFieldScale(Instance in, String sectionName, String rule, String mappingFieldName) {
        if (!Util.isAvailable(in.getType(), mappingFieldName)) return false;
        // An unavailable or empty field returns false without registering anything. Callers cannot
        // tell this apart from a failed scale check by the result alone.
        if (IsEmptyProcedures.isEmptyOrNull(in, mappingFieldName)) return false;
        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        // The stored value must be a Double; any other type fails this cast with
        // ClassCastException.
        Double weight = (Double) Util.get(in, mappingFieldName);
        // ограничения по весу
        if (weight != null && weight > 0) {
            int numOfDigits = MathUtil.getScale(weight);
            // первый уровень - если вес выше тысячной доли - нельзя больше 3 знаков после запятой
            if (weight >= 0.001 && numOfDigits > 3) {
                // Same string-based rounding as for measure units. A weight of 1.23456 has 5
                // decimal places and is offered as 1.235; the suggested correction is the rounded
                // value.
                Double newWeight = new BigDecimal(weight.toString()).setScale(3, RoundingMode.HALF_UP).doubleValue();
                registerError(
                        messagePrefix + "Значение поля \"" + Util.getSimpleDescription(in, mappingFieldName) + "\" должно содержать не более 3-х знаков после запятой в случае, если вес больше 1 грамма.",
                        mappingFieldName, rule, newWeight);
                return false;
            } else if (weight < 0.001 && numOfDigits > 6) {
                // если вес меньше тысячной доли, нельзя больше 6 знаков после запятой
                registerError(
                        messagePrefix + "Значение поля \"" + Util.getSimpleDescription(in, mappingFieldName) + "\" должно содержать не больше 6-ти знаков после запятой в случае, если вес меньше 1 грамма.",
                        mappingFieldName, rule);
                return false;
            }
        }
        return true;
    }

    /**
     * Обработка ошибок для ограничения десятичных знаков в доп единицах измерения
     * (поля unitAmount, quantity, exciseQuantity, dueQuantity, STZQuantity, goodsMeasure).
     * Для VDTWare ошибки относятся к графе 18, иначе к графе 41.
     * @param in                  анализируемый инстанс
     */
    public void validateMeasureUnitFieldScale(Instance in) {
        // ошибку выдаем в зависимости от объекта
        String rule = "ДТ.41.8";
        String sectionName = "Графа 41";
        // VDTWare entries report under "Графа 18" with rule ВДТ.18.8, everything else under "Графа
        // 41" with ДТ.41.8. The prefix here is therefore never empty.
        if (Util.instanceOf(in, "VDTWare")) {
            rule = "ВДТ.18.8";
            sectionName = "Графа 18";
        }
        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        // проверяются доп единицы измерения
        String[] additionalMeasureFields = IsEmptyProcedures.getNonEmptyFields(in, "unitAmount", "quantity", "exciseQuantity", "dueQuantity", "STZQuantity", "goodsMeasure");
        // Every non-empty field is checked and reported separately; there is no early return,
        // unlike the weight check.
        for (String mappingFieldName : additionalMeasureFields) {
            Double amount = (Double) Util.get(in, mappingFieldName);
            // Zero, negative and null amounts are not checked. The two conditions below cover
            // disjoint ranges, so a field gets at most one entry.
            if (amount != null && amount > 0) {
                int numOfDigits = MathUtil.getScale(amount);
                // первый уровень - если значение выше сотых долей - нельзя больше 2 знаков после запятой
                if (amount >= 0.01 && numOfDigits > 2) {
                    // The BigDecimal is built from the Double's string form, so rounding uses the
                    // printed digits. For 2.675 the text "2.675" rounds HALF_UP to 2.68 and is
                    // offered as the fix. The raw binary value lies just below 2.675 and would
                    // round to 2.67.
                    Double newWeight = new BigDecimal(amount.toString()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    registerError(
                            messagePrefix + "Значение поля \"" + Util.getSimpleDescription(in, mappingFieldName) + "\" должно содержать не более 2-х знаков после запятой в случае, если в поле указано значение больше 0.01.",
                            mappingFieldName, rule, newWeight);
                }

                if (amount < 0.01 && numOfDigits > 6) {
                    // если значение меньше сотой доли, нельзя больше 6 знаков после запятой
                    registerError(
                            messagePrefix + "Значение поля \"" + Util.getSimpleDescription(in, mappingFieldName) + "\" должно содержать не больше 6-ти знаков после запятой в случае, если в поле указано значение меньше 0.01.",
                            mappingFieldName, rule);
                }
            }
        }

    }

    /**
     * Функциональный контроль поля.
     *
     * @param in                  анализируемый инстанс
     * @param sectionName         имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                правило проверки
     * @param mappingFieldName    путь до проверяемого поля
     * @param structureFunctions  операции для функционального контроля поля
     * @return true - не обнаружены нарушения, false - в случае формальных ошибок
     */
    public boolean validateFieldStructure(Map<String, Object> classifiers, Instance in, String sectionName, String rule, String mappingFieldName, String... structureFunctions) {
        // An empty field returns false without an entry, the same result as a structure violation.
        if (IsEmptyProcedures.isEmptyOrNull(in, mappingFieldName)) return false;
        StructureError error = StructureProcedures.checkStructure(classifiers, in, mappingFieldName, structureFunctions);
        if (error == null) return true;

        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        // The text comes from the StructureError returned by StructureProcedures, with only the
        // section prefix added.
        registerError(
                messagePrefix + error.getError(),
                mappingFieldName, rule);

        return false;
    }

    /**
     * Проверка на равенство значения поля заданному значению
     *
     * @param in                  инстанс, чьи поля проверяются на обязательность заполнения
     * @param sectionName         имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                правило проверки
     * @param mappingFieldName    путь до проверяемого поля
     * @param value               значение, которое поле может содержать
     * @return true - поле содержит данное значение, false - поле содержит другое значение
     */
    public boolean validateRequiredFieldValue(Instance in, String sectionName, String rule, String mappingFieldName, String value) {
        // No emptiness check comes first, so an empty field is judged by EqualsProcedures.isEquals
        // alone. The expected value is offered as the fix.
        if (EqualsProcedures.isEquals(in, mappingFieldName, value)) return true;

        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        registerError(
                messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingFieldName) + "\" должно содержать значение " + value + ".",
                mappingFieldName, rule, value);

        return false;
    }

    /**
     * Проверка значения поля
     *
     * @param in                  инстанс, чьи поля проверяются на обязательность заполнения
     * @param sectionName         имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                правило проверки
     * @param mappingFieldName    путь до проверяемого поля
     * @param values              список значений, которое поле может содержать
     * @return true - поле содержит данное значение, false - поле содержит другое значение
     */
    public boolean validateFieldValue(Instance in, String sectionName, String rule, String mappingFieldName, String... values) {
        // An empty field returns false without an entry; only a filled field with an unlisted
        // value is reported.
        if (IsEmptyProcedures.isEmptyOrNull(in, mappingFieldName)) return false;
        if (EqualsProcedures.isExistsAtLeastOneValue(in, mappingFieldName, values)) return true;

        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        registerError(
                messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingFieldName) + "\" должно содержать значение " + StringUtil.join(", ", values) + ".",
                mappingFieldName, rule);
        return false;
    }

    /**
     * Функциональный контроль допустимых символов поля. Разрешены только символы латинского алфавита и цифры
     *
     * @param in                  анализируемый инстанс
     * @param sectionName         имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                правило проверки
     * @param mappingFieldName    путь до проверяемого поля
     * @return true - не обнаружены нарушения, false - в случае формальных ошибок
     */
    public boolean validateFiledLatinSymbols(Instance in, String sectionName, String rule, String mappingFieldName) {
        // Unlike most checks here, an empty field counts as passing and returns true.
        if (IsEmptyProcedures.isEmptyOrNull(in, mappingFieldName)) return true;
        // The stored value must be a String for this cast.
        if (comparePatternString(REGEXPENG, (String) Util.get(in, mappingFieldName))) return true;

        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        registerError(
                messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingFieldName) + "\" содержит недопустимые символы. Разрешены только символы из латинского алфавита и цифры.",
                mappingFieldName, rule);
        return false;
    }

    /**
     * Функциональный контроль допустимых символов графы. Разрешены только символы латинского алфавита и цифры
     *
     * @param in                  анализируемый инстанс
     * @param sectionName         имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                правило проверки
     * @param mappingFieldNames   список полей, которые нужно проверить, пути до них
     */
    public void validateGraphLatinSymbols(Instance in, String sectionName, String rule, String... mappingFieldNames) {
        String[] fields = IsEmptyProcedures.getNonEmptyFields(in, mappingFieldNames);
        if (fields == null || fields.length == 0) {
            return;
        }
        // Each non-matching field gets its own entry. The prefix is built only when a field fails.
        for (int i = 0; i < fields.length; i++) {
            if (!comparePatternString(REGEXPENG, (String) Util.get(in, fields[i]))) {
                String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
                registerError(
                        messagePrefix + "Поле \"" + Util.getSimpleDescription(in, fields[i]) + "\" содержит недопустимые символы. Разрешены только символы из латинского алфавита и цифры.",
                        fields[i], rule);
            }
        }
    }

    /**
     * Функциональный контроль допустимых символов поля. Разрешены только символы кириллицы, латинского алфавита и цифры
     *
     * @param in                  анализируемый инстанс
     * @param sectionName         имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                правило проверки
     * @param mappingFieldName    путь до проверяемого поля
     * @return true - не обнаружены нарушения, false - в случае формальных ошибок
     */
    public boolean validateFiledSymbols(Instance in, String sectionName, String rule, String mappingFieldName) {
        // An empty field passes and returns true, as in the Latin-only check.
        if (IsEmptyProcedures.isEmptyOrNull(in, mappingFieldName)) return true;
        if (comparePatternString(REGEXP, (String) Util.get(in, mappingFieldName))) return true;

        String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
        registerError(
                messagePrefix + "Поле \"" + Util.getSimpleDescription(in, mappingFieldName) + "\" содержит недопустимые символы. Разрешены только символы кириллицы, латинского алфавита и цифры.",
                mappingFieldName, rule);
        return false;
    }

    /**
     * Функциональный контроль допустимых символов графы. Разрешены только символы кириллицы, латинского алфавита и цифры
     *
     * @param in                  анализируемый инстанс
     * @param sectionName         имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                правило проверки
     * @param mappingFieldNames   список полей, которые нужно проверить, пути до них
     */
    public void validateGraphSymbols(Instance in, String sectionName, String rule, String... mappingFieldNames) {
        String[] fields = IsEmptyProcedures.getNonEmptyFields(in, mappingFieldNames);
        if (fields == null || fields.length == 0) {
            return;
        }

        // Each non-matching field is reported separately against the wider Cyrillic and Latin
        // pattern.
        for (int i = 0; i < fields.length; i++) {
            if (!comparePatternString(REGEXP, (String) Util.get(in, fields[i]))) {
                String messagePrefix = sectionName != null && !"".equals(sectionName) ? sectionName + ". " : "";
                registerError(
                        messagePrefix + "Поле \"" + Util.getSimpleDescription(in, fields[i]) + "\" содержит недопустимые символы. Разрешены только символы кириллицы, латинского алфавита и цифры.",
                        fields[i], rule);
            }
        }
    }

    /**
     * Проверка соответствия строки регулярному выражению
     *
     * @param regExp     регулярное выражение
     * @param strToCompare сравниваемая строка
     * @return false при несоответствии
     */
    public boolean comparePatternString(String regExp, String strToCompare) {
        // The pattern is compiled on every call; nothing is cached between calls.
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(strToCompare);
        // matches() requires the whole string to fit, so the ^ and $ anchors add nothing. A null
        // string makes Pattern.matcher throw NullPointerException.
        if (matcher.matches()) {
            return true;
        }
        return false;
    }

    /**
     * Валидация номера паспорта в зависимости от документа удостоверяющего личность.
     *
     * @param in                запись для проверки
     * @param sectionName       название секции к которой относится проверка
     * @param rule              правило проверки
     * @param mappingFieldName  поле в котоорое записывается номер паспорта
     * @param mappingFieldNameDocCode  поле в которое записывается код документа (если 03 то нужно проверять иначе - не нужно)
     * @return результат проверки латинских символов при коде документа 03, иначе true
     */
    public boolean validatePasportNumber(Instance in, String sectionName, String rule, String mappingFieldName, String mappingFieldNameDocCode) {
        // The Latin-only rule applies only when the document code equals "03"; any other code, or
        // none, passes with true.
        if( Util.isEquals(in, mappingFieldNameDocCode, "03") ) {
            return validateFiledLatinSymbols(in, sectionName, rule, mappingFieldName);
        } else {
            return true;
        }
    }

    /**
     * Регистрация формальной ошибки контроля по полю приложения к декларации. Сообщение получает префикс "Приложение. ".
     *
     * @param message описание ошибки контроля
     * @param name    имя поля, вызвавшего ошибку
     * @param rule    описание правила для данной проверки
     */
    public void registerErrorForApplication(String message, String name, String rule) {
        registerError(APPLICATION + ". " + message, name, rule);
    }

    /**
     * Проверка обязательности заполнения поля приложения к декларации. Как validateRequiredField(Instance, String,
     * String, String), сообщение получает префикс "Приложение. ".
     *
     * @param in                  инстанс, чьи поля проверяются на обязательность заполнения
     * @param sectionName         имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                правило проверки
     * @param mappingFieldName    путь до проверяемого поля
     * @return true, in содержит данное поле не null, иначе - возвращает false
     */
    public boolean validateRequiredFieldForApplication(Instance in, String sectionName, String rule, String mappingFieldName) {
        return validateRequiredField(in, getApplicationSectionName(sectionName), rule, mappingFieldName);
    }

    /**
     * Проверка обязательности заполнения полей приложения к декларации. Как validateRequiredFields(Instance, String,
     * String, String...), сообщения получают префикс "Приложение. ".
     *
     * @param in                     инстанс, чьи поля проверяются на обязательность заполнения
     * @param sectionName            имя секции, на которую проинформирует строка ошибки контроля
     * @param rule                   правило проверки
     * @param mappingFieldNames      пути до проверяемых полей
     */
    public void validateRequiredFieldsForApplication(Instance in, String sectionName, String rule, String... mappingFieldNames) {
        validateRequiredFields(in, getApplicationSectionName(sectionName), rule, mappingFieldNames);
    }

    /**
     * Имя секции приложения: "Приложение" или "Приложение. " и имя секции.
     */
    private String getApplicationSectionName(String sectionName) {
        return sectionName != null && !"".equals(sectionName) ? APPLICATION + ". " + sectionName : APPLICATION;
    }

    /**
     * Проверка кода вида документа, удостоверяющего личность, по классификатору на текущую дату.
     *
     * @param in                   запись для проверки
     * @param mappingComponentName путь до документа, удостоверяющего личность (например "declarantIdentityCard")
     */
    public void validateIdentityCard(Instance in, String mappingComponentName) {
        validateIdentityCard(in, mappingComponentName, Util.getCurrentDate());
    }

    /**
     * Проверка кода вида документа, удостоверяющего личность, заполнившего декларацию (fillerIdentityCard) по
     * классификатору на дату декларации.
     *
     * @param decl       декларация
     * @param parameters параметры контроля
     * @param type       тип декларации
     * @param declDate   дата декларации
     */
    protected void validatefillerIdentityCard(Instance decl, Map<String, Object> parameters, Type type, Date declDate) {
        validateIdentityCard(decl, "fillerIdentityCard", declDate);
    }

    /**
     * Ищет в классификаторе записи с кодом документа, действующие на дату; если таких нет, регистрирует ошибку по полю
     * code. Незаполненный код не проверяется.
     */
    private void validateIdentityCard(Instance in, String mappingComponentName, Date date) {
        if (IsEmptyProcedures.isEmptyOrNull(in, mappingComponentName + ".code")) {
            return;
        }
        Instance identityCard = (Instance) Util.get(in, mappingComponentName);
        ComponentAttribute identityCardAttr = (ComponentAttribute) in.getType().getAttribute(mappingComponentName);
        // Пример для поиска - новая запись типа справочника, чтобы не менять поле декларации
        identityCard = Util.copy(identityCard, identityCardAttr.getBasisType().newInstance());
        Util.set(identityCard, date, "onDate");
        Util.set(identityCard, date, "offDate");

        PredictableType identityCardCt = (PredictableType) identityCard.getType();
        identityCardCt.setPageSize(10);

        Collection<Instance> identityCardCol = identityCardCt.filterByExample("Equals", identityCard).getInstances();
        if (identityCardCol.size() == 0) {
            registerError("Поле \"" + Util.getSimpleDescription(in, mappingComponentName + ".code") + "\": такого значения в классификаторе не найдено.",
                    mappingComponentName + ".code", "");
        }
    }

    /**
     * Проверка, что код ТН ВЭД не помечен в классификаторе как отсутствующий в ТН ВЭД (наименование "В ТН ВЭД
     * ОТСУТСТВУЕТ") на текущую дату.
     *
     * @param nomenclatureCode код товара по ТН ВЭД
     * @return false, если код помечен как отсутствующий, иначе (в том числе для пустого или не найденного кода) true
     */
    public boolean validateMissingCode(String nomenclatureCode) {
        if (nomenclatureCode == null || "".equals(nomenclatureCode)) {
            return true;
        }
        Date date = Util.getCurrentDate();
        PredictableType nomenclatureCt = (PredictableType) TypeFactory.newInstance().getType("NomenclatureClassifier");
        Instance ex = nomenclatureCt.newInstance();
        Util.set(ex, nomenclatureCode, "code");
        Util.set(ex, date, "onDate");
        Util.set(ex, date, "offDate");
        for (Instance nomenclature : nomenclatureCt.filterByExample("OnOffEquals", ex).getInstances()) {
            if (MISSING_IN_NOMENCLATURE.equals(Util.get(nomenclature, "longName"))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<ControlError> validate(ChainNameResolver nameResolver, Map<String, Object> classifiers, Type type, Instance in) {
        // Replaces the resolver the instance was created with. Sections the caller opened before
        // this call then shape every message and name registered during validation. The section
        // methods on this object also act on the caller's resolver from here on.
        this.nameResolver = nameResolver;
        return validate(classifiers, type, in);
    }


    /**
     * Subclasses put their checks here. By the time it runs through the overload above, the
     * resolver field already holds the caller's resolver.
     */
    public abstract List<ControlError> validate(Map<String, Object> classifiers, Type type, Instance in);
}
