/*
 * Checks question boxes 7 to 9 of a declaration instance and the detail rows attached to them.
 * validate tests each required answer in turn, applies the 7(а)-driven rules to 7(б) and 7(в),
 * then calls one row checker per detail list. All four checkers share one pattern: open a named
 * section, set each row's sortIndex as the section index, require its Details field, then close
 * the section. Errors are keyed to the *_tmp_1 field names and returned through errors() at the
 * end.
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
    public List<ControlError> validate(Map<String, Object> context, Type type, Instance decl) {

        // An unanswered 7(а) yields only this error, and the 7(б)/7(в) consistency rules below are
        // skipped in that case.
        if (IsEmptyProcedures.isEmptyOrNull(decl, "question7a")) {
            registerError("Графа 7(а) должна быть заполнена.", "question7a_tmp_1", "ДТС-1.7.1");
        } else {
            // Only Boolean.TRUE counts as yes. Any other non-empty value, such as FALSE, takes the
            // else branch.
            if (Boolean.TRUE.equals(Util.get(decl, "question7a"))) {
                // On yes, only 7(б) is required; 7(в) is not checked here.
                if (IsEmptyProcedures.isEmptyOrNull(decl, "question7b")) {
                    registerError("Графа 7(б) должна быть заполнена, т.к. в графе 7(а) выбрано \"ДА\".", "question7b_tmp_1", "ДТС-1.7.2");
                }
            } else {
                // On no, both 7(б) and 7(в) must be empty, and each filled one gets its own error.
                if (!IsEmptyProcedures.isEmptyOrNull(decl, "question7b")) {
                    registerError("Графа 7(б) не должна быть заполнена, т.к. в графе 7(а) выбрано \"НЕТ\".", "question7b_tmp_1", "ДТС-1.7.3");
                }
                if (!IsEmptyProcedures.isEmptyOrNull(decl, "question7c")) {
                    registerError("Графа 7(в) не должна быть заполнена, т.к. в графе 7(а) выбрано \"НЕТ\".", "question7c_tmp_1", "ДТС-1.7.4");
                }
            }
        }
        // The detail rows are checked whatever 7(а) says, so rows present under a no answer are
        // still validated for Details.
        validateQuestion7cDetails(decl);

        // 8(а) and 8(б) are checked independently, so if both are missing, two errors are
        // registered.
        if (IsEmptyProcedures.isEmptyOrNull(decl, "question8a")) {
            registerError("Графа 8(а) должна быть заполнена.", "question8a_tmp_1", "ДТС-1.8.1");
        }
        if (IsEmptyProcedures.isEmptyOrNull(decl, "question8b")) {
            registerError("Графа 8(б) должна быть заполнена.", "question8b_tmp_1", "ДТС-1.8.2");
        }

        validateQuestion8Details(decl);

        if (IsEmptyProcedures.isEmptyOrNull(decl, "question9a")) {
            registerError("Графа 9(а) должна быть заполнена.", "question9a_tmp_1", "ДТС-1.9.1");
        }
        validateQuestion9aDetails(decl);

        if (IsEmptyProcedures.isEmptyOrNull(decl, "question9b")) {
            registerError("Графа 9(б) должна быть заполнена.", "question9b_tmp_1", "ДТС-1.9.2");
        }
        validateQuestion9bDetails(decl);

        return errors();
    }

    /**
     * A null list skips the whole section. A row without sortIndex is logged as a warning and
     * numbered 0, so several such rows all share index 0.
     */
    private void validateQuestion7cDetails(Instance decl) {
        Collection<Instance> docs = Util.getCollection(decl, "Dcc17cDetails");
        if (docs != null) {
            beginSection("Dcc17cDetails", " Подробности графы 7в - Строка № ");
            for (Instance doc : docs) {
                Short index = (Short) Util.get(doc, "sortIndex");
                if (index == null) {
                    LOG.warn("Index in Dcc17cDetails is null");
                    index = 0;
                }
                setIndexForSection("Dcc17cDetails", index.shortValue());
                validateRequiredFields(doc, "", "ДТС-1.7в-П.1", "Details");
            }
            endSection("Dcc17cDetails");
        }
    }

    /**
     * Same pattern as the 7в rows, applied to the 8 list under its own rule code.
     */
    private void validateQuestion8Details(Instance decl) {
        Collection<Instance> docs = Util.getCollection(decl, "Dcc18Details");
        if (docs != null) {
            beginSection("Dcc18Details", " Подробности графы 8 - Строка № ");
            for (Instance doc : docs) {
                Short index = (Short) Util.get(doc, "sortIndex");
                if (index == null) {
                    LOG.warn("Index in Dcc18Details is null");
                    index = 0;
                }
                setIndexForSection("Dcc18Details", index.shortValue());
                validateRequiredFields(doc, "", "ДТС-1.8-П.1", "Details");
            }
            endSection("Dcc18Details");
        }
    }

    private void validateQuestion9aDetails(Instance decl) {
        Collection<Instance> docs = Util.getCollection(decl, "Dcc19aDetails");
        if (docs != null) {
            beginSection("Dcc19aDetails", " Подробности графы 9а - Строка № ");
            for (Instance doc : docs) {
                Short index = (Short) Util.get(doc, "sortIndex");
                if (index == null) {
                    LOG.warn("Index in Dcc19aDetails is null");
                    index = 0;
                }
                setIndexForSection("Dcc19aDetails", index.shortValue());
                validateRequiredFields(doc, "", "ДТС-1.9а-П.1", "Details");
            }
            endSection("Dcc19aDetails");
        }
    }

    /**
     * This is the last of the four row checkers. None of them calls a common helper, so a change
     * to the shared pattern must be repeated in each copy.
     */
    private void validateQuestion9bDetails(Instance decl) {
        Collection<Instance> docs = Util.getCollection(decl, "Dcc19bDetails");
        if (docs != null) {
            beginSection("Dcc19bDetails", " Подробности графы 9б - Строка № ");
            for (Instance doc : docs) {
                Short index = (Short) Util.get(doc, "sortIndex");
                if (index == null) {
                    LOG.warn("Index in Dcc19bDetails is null");
                    index = 0;
                }
                setIndexForSection("Dcc19bDetails", index.shortValue());
                validateRequiredFields(doc, "", "ДТС-1.9б-П.1", "Details");
            }
            endSection("Dcc19bDetails");
        }
    }


}
