/*
 * Checks each box 40 preceding-document entry attached to a ware and registers errors for missing
 * fields, a ware number of "0", a document date later than the declaration date, or a document
 * number under seven characters. The entries are walked inside a section opened by beginSection,
 * and setIndexForSection is called for each entry before its checks run, so the errors it
 * registers fall under that entry's sortIndex. After the section ends, the list from errors() is
 * returned.
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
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

public class TDPrecedingDocumentsControl extends AbstractControl {

  private static final Logger LOG = Logger.getLogger(TDPrecedingDocumentsControl.class);

  @Override
  public List<ControlError> validate(Map<String, Object> context, final Type type,
                             final Instance ware) {
    Collection<Instance> tdPrecedingDocuments = (Collection<Instance>) Util.get(ware, "TDPrecedingDocument");
    Instance declarationNomenclature = (Instance) Util.get(ware, "declaration");
    Date declarationDate = (Date) Util.get(declarationNomenclature, "declarationDate");

    // A null collection skips every check and opens no section. An empty collection opens and
    // closes the section without registering anything.
    if (tdPrecedingDocuments != null) {
      beginSection("TDPrecedingDocument", " Графа 40. Предшествующий документ № ");
      try {
        for (Instance tdPrecedingDocument : tdPrecedingDocuments) {
          Short sortIndex = (Short) Util.get(tdPrecedingDocument, "sortIndex");
          // A missing sortIndex is logged and replaced by 0, so the section still gets an index
          // before the checks run.
          if (sortIndex == null) {
            LOG.error("Index in TDPrecedingDocument is null");
            sortIndex = 0;
          }
          setIndexForSection("TDPrecedingDocument", sortIndex);
        // проверка на заполнение
          validateRequiredFields(tdPrecedingDocument, "", "ТД.40.1", "precedingDocumentNumber", "precedingDocumentWareNumber");
          // kind.code is required only when the ware's type name does not contain "EPI".
          if (!ware.getType().toString().contains("EPI")) {
              validateRequiredField(tdPrecedingDocument, "", "", "kind.code");
          }
          // ТД.40.5
          if (Util.get(tdPrecedingDocument, "precedingDocumentWareNumber") != null && Util.get(tdPrecedingDocument, "precedingDocumentWareNumber").toString().equals("0"))
            registerError("Поле  \"Номер товара в предшествующем документе\" должно содержать значение, отличное от \"0\"",
                    "precedingDocumentWareNumber", "ТД.40.5");

          // проверка на больше чем дата декларации
          if (!IsEmptyProcedures.isEmptyOrNull(tdPrecedingDocument, "precedingDocumentDate")) {
            // ТД.40.2
            Date precedingDocumentDate = (Date) Util.get(tdPrecedingDocument, "precedingDocumentDate");
            // The check is skipped when either date is null. Only a strictly later date fails, so
            // a preceding document dated the same moment passes.
            if (precedingDocumentDate !=null && declarationDate != null && precedingDocumentDate.after(declarationDate))
              registerError("Дата предшествующего документа больше, чем дата составления декларации.",
                  "precedingDocumentDate", "ТД.40.2");
          }
          // The length is taken from toString(): "123456" (6 characters) fails, while "1234567"
          // passes.
          if (Util.get(tdPrecedingDocument, "precedingDocumentNumber") != null && Util.get(tdPrecedingDocument, "precedingDocumentNumber").toString().length() < 7)
            registerError("Поле \"Регистрационный номер документа / номер документа при транзите\" должно содержать не менее 7 символов.",
                    "precedingDocumentNumber", "ТД.40.2");

        }
      } finally {
        // Placed in finally so the section is closed even if a check throws.
        endSection("TDPrecedingDocument");
      }
    }
    return errors();
  }
}
