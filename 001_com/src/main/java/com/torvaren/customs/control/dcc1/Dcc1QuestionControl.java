/*
 * Checks graphs 7, 8 and 9 of a declaration's question block, registering errors and one warning
 * through the AbstractControl base and returning the accumulated list. validate first checks the
 * top-level answers, where 7(b) and 7(c) depend on the yes/no value of 7(a). After each graph it
 * calls a helper that walks that graph's detail collection. Each helper follows the same fixed
 * order: open a section with a row caption, set the section index from every row's sortIndex
 * before checking that row, then close the section.
 */
package com.torvaren.customs.control.dcc1;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

public class Dcc1QuestionControl extends AbstractControl {
    private static final Logger LOG = Logger.getLogger(Dcc1QuestionControl.class);

	@Override
    public List<ControlError> validate(Map<String, Object> customProcedures, Type type, Instance rootInstance) {

        //Graph 7
        if (IsEmptyProcedures.isEmptyOrNull(rootInstance, "question7a")) //Graph7a
        {
            registerError("Графа 7(а) должна быть заполнена.", "question7a_tmp_1", "ДТС-1.7.1");
        } else {
            // Boolean.TRUE.equals is false for null or any non-Boolean value, so a filled 7(a)
            // that is not exactly TRUE takes the "No" branch below.
            if (Boolean.TRUE.equals(Util.get(rootInstance, "question7a")))  //Graph7a = Да
            {
                if (IsEmptyProcedures.isEmptyOrNull(rootInstance, "question7b"))  //     Graph7b
                {
                    registerError("Графа 7(б) должна быть заполнена, т.к. в графе 7(а) выбрано \"ДА\".", "question7b_tmp_1",
                            "ДТС-1.7.2");
                }
            } else  //Graph7a = Нет
            {
                // On "No", 7(b) and 7(c) are each checked separately, so both errors can be
                // registered for one declaration.
                if (!IsEmptyProcedures.isEmptyOrNull(rootInstance, "question7b"))  //     Graph7b
                {
                    registerError("Графа 7(б) не должна быть заполнена, т.к. в графе 7(а) выбрано \"НЕТ\".",
                            "question7b_tmp_1", "ДТС-1.7.3");
                }
                if (!IsEmptyProcedures.isEmptyOrNull(rootInstance, "question7c"))  //     Graph7c
                {
                    registerError("Графа 7(в) не должна быть заполнена, т.к. в графе 7(а) выбрано \"НЕТ\".",
                            "question7c_tmp_1", "ДТС-1.7.4");
                }
            }
        }
        // Runs whatever the outcome of the 7(a) checks above, so detail rows are validated even
        // when graph 7 already has errors.
        validateQuestion7cDetails(rootInstance);

        //Graph 8
        if (IsEmptyProcedures.isEmptyOrNull(rootInstance, "question8a")) {
            registerError("Графа 8(а) должна быть заполнена.", "question8a_tmp_1", "ДТС-1.8.1");
        }
        if (IsEmptyProcedures.isEmptyOrNull(rootInstance, "question8b")) {
            registerError("Графа 8(б) должна быть заполнена.", "question8b_tmp_1", "ДТС-1.8.2");
        }
        // Graph 8 has no dependency between 8(a) and 8(b); both are required on their own before
        // the detail rows are checked.
        validateQuestion8Details(rootInstance);

        //Graph 9
        if (IsEmptyProcedures.isEmptyOrNull(rootInstance, "question9a")) {
            registerError("Графа 9(а) должна быть заполнена.", "question9a_tmp_1", "ДТС-1.9.1");
        } else {
            // A "Yes" in 9(a) only raises a warning pointing to document codes 14010 or 14020, not
            // an error.
            if (Boolean.TRUE.equals(Util.get(rootInstance, "question9a"))) {
                registerWarning("Обратите внимание. В графе 9а заполнено значение \"Да\", возможно, необходимо указать документ под кодом 14010 или 14020", "question9a_tmp_1", "ДТС-1.9.1");
            }
        }
        validateQuestion9aDetails(rootInstance);
        if (IsEmptyProcedures.isEmptyOrNull(rootInstance, "question9b")) {
            registerError("Графа 9(б) должна быть заполнена.", "question9b_tmp_1", "ДТС-1.9.2");
        }
        validateQuestion9bDetails(rootInstance);

        // Returns everything registered by the graph checks and all four detail helpers in this
        // one call.
        return errors();
    }

    // Graph 7c details
    private void validateQuestion7cDetails(Instance rootInstance) {
        Collection<Instance> beans = Util.getCollection(rootInstance, "Dcc17cDetails");
        // A null collection skips the section entirely, while an empty collection still opens and
        // closes it with no rows.
        if (beans == null)
            return;
        beginSection("Dcc17cDetails", " Подробности графы 7в - Строка № ");
        for (Instance instance : beans) {
            // The value is cast to Short; a row without sortIndex is logged and validated under
            // index 0, so several such rows share that index.
            Short index = (Short) Util.get(instance, "sortIndex");
            if (index == null) {
                LOG.warn("Index in Dcc17cDetails is null");
                index = 0;
            }
            setIndexForSection("Dcc17cDetails", index);
            // The empty prefix and the rule code are passed on, and only the "Details" field of
            // the row is required.
            validateRequiredFields(instance, "", "ДТС-1.7в-П.1", "Details");
        }
        endSection("Dcc17cDetails");
    }


    // Graph 8 details
    private void validateQuestion8Details(Instance rootInstance) {
        // Same pattern as the graph 7c helper, for the graph 8 detail collection and its own rule
        // code.
        Collection<Instance> beans = Util.getCollection(rootInstance, "Dcc18Details");
        if (beans == null)
            return;
        beginSection("Dcc18Details", " Подробности графы 8 - Строка № ");
        for (Instance instance : beans) {
            Short index = (Short) Util.get(instance, "sortIndex");
            if (index == null) {
                LOG.warn("Index in Dcc18Details is null");
                index = 0;
            }
            setIndexForSection("Dcc18Details", index);
            validateRequiredFields(instance, "", "ДТС-1.8-П.1", "Details");
        }
        endSection("Dcc18Details");
    }

    // Graph 9a details
    private void validateQuestion9aDetails(Instance rootInstance) {
        // Same pattern, for the graph 9a detail rows.
        Collection<Instance> beans = Util.getCollection(rootInstance, "Dcc19aDetails");
        if (beans == null)
            return;
        beginSection("Dcc19aDetails", " Подробности графы 9а - Строка № ");
        for (Instance instance : beans) {
            Short index = (Short) Util.get(instance, "sortIndex");
            if (index == null) {
                LOG.warn("Index in Dcc19aDetails is null");
                index = 0;
            }
            setIndexForSection("Dcc19aDetails", index);
            validateRequiredFields(instance, "", "ДТС-1.9а-П.1", "Details");
        }
        endSection("Dcc19aDetails");
    }

    // Graph 9b details
    private void validateQuestion9bDetails(Instance rootInstance) {
        // Same pattern, for the graph 9b detail rows.
        Collection<Instance> beans = Util.getCollection(rootInstance, "Dcc19bDetails");
        if (beans == null)
            return;
        beginSection("Dcc19bDetails", " Подробности графы 9б - Строка № ");
        for (Instance instance : beans) {
            Short index = (Short) Util.get(instance, "sortIndex");
            if (index == null) {
                LOG.warn("Index in Dcc19bDetails is null");
                index = 0;
            }
            setIndexForSection("Dcc19bDetails", index);
            validateRequiredFields(instance, "", "ДТС-1.9б-П.1", "Details");
        }
        endSection("Dcc19bDetails");
    }
}
