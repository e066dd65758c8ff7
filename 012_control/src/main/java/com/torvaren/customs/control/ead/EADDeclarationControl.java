/*
 * Validates an EAD declaration. It checks required header fields, rejects a slash in the outgoing
 * number and requires at least one document. It then runs each document through EADDocumentControl
 * under a numbered section and caps the total attached file size, and validate returns the
 * collected errors.
 */
package com.torvaren.customs.control.ead;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;

public class EADDeclarationControl extends AbstractControl
{

  @Override
  public List<ControlError> validate(Map<String, Object> context, Type objectType, Instance object)
  {
    // The required-field check runs for any value other than "2", including a missing one, since
    // null never equals "2".
    String isRequirement = (String) Util.get(object, "isRequirement");
    if(!"2".equals(isRequirement)){
      validateRequiredFields(object, "", "", "sender.name", "regNumA", "typeDecl.shortName");
    }

    if (!Util.isEmptyOrNull(object,"outNumber")) {
      if (Util.get(object, "outNumber").toString().contains("/")) {
        registerError("Символ \"/\" не допустим в графе Исходящий номер регистрации документа", "outNumber", "");
      }
    }

    validateDocuments(object, context, objectType);
	validateSizeDoc(object);
    return errors();
  }

  private void validateDocuments(Instance decl, Map<String, Object> context, Type objectType)
  {
    if (Util.getCollectionSize(decl, "documents") == 0)
    {
      registerError("Сведения о загружаемых документах должны быть заполнены.", "documents.jump", "");
    } else {
      Collection<Instance> documents = Util.getCollection(decl, "documents");
      if (documents != null) {
        // Documents are numbered from 1 in iteration order, so errors in the second document carry
        // index 2.
        Integer sortIndex = Integer.valueOf(1);
        beginSection("documents", "Загружаемых документ № ");
        for (Instance document : documents) {
          setIndexForSection("documents", sortIndex);
          sortIndex = Integer.valueOf(sortIndex.intValue() + 1);
          validateDoc(document, context, objectType);
        }
        endSection("documents");
      }
    }
  }

  private void validateDoc(Instance document, Map<String, Object> context, Type objectType)
  {
    // The nested control gets this control's name resolver, and its errors are appended to this
    // control's list.
    errors().addAll(new EADDocumentControl().validate(this.nameResolver(), context, objectType, document));
  }

    private void validateSizeDoc(Instance object)
    {
        Collection<Instance> documents = Util.getCollection(object, "documents");
        if (documents != null && documents.size() > 0) {
            Long size = 0L;
            for (Instance doc : documents)
            {
                // A document without fileSize adds nothing to the total.
                Long fileSize = (Long) Util.get(doc, "fileSize");
                if (fileSize != null)
                    size += fileSize;
            }

            // 15728640 is 15 × 1024 × 1024 bytes, so a total of exactly that passes and one byte
            // more fails.
            if (size > 15728640)
                registerError("Суммарный размер прикрепленных файлов превышает 15 МБ", "", "");

        }
    }
}
