/*
 * Validates one ware instance and returns the accumulated errors. validate takes the declaration
 * date from the ware's consignment and declaration. It then checks required fields and allowed
 * values, and looks up three codes in classifiers bounded by that date. Preceding and additional
 * documents are passed one by one to their own controls inside a named section. Before each
 * document's check, the section index is set from that document's sortIndex. The child controls'
 * errors are appended to this control's list, which validate returns at the end.
 */
package com.torvaren.customs.control.epirailway;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.attribute.ComponentAttribute;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class EpiWareControl extends AbstractControl{

	@Override
	public List<ControlError> validate(Map<String, Object> nameResolver,
	    Type attributedType, Instance attributed) {
	  // The declaration date is reached through the ware's consignment and that consignment's
	  // declaration. It is the reference date for the nomenclature check and for every classifier
	  // lookup below.
	  Instance wareConsigment = (Instance)Util.get(attributed, "wareConsignment");
	  Instance decl = (Instance)Util.get(wareConsigment, "declaration");
    Date validationDate = (Date) Util.get(decl, "declarationDate");
    validateRequiredFields(attributed, "", "", "description", "grossWeight", "packaging",
        "placeQuantity", "packageInfoCode", "countPackages", "pakageCode.code",
        "invoiceCost");
    validateNomenclature(nameResolver, attributedType, validationDate, attributed, "", "nomenclature.code", "nomenclature");
    // The warning fires only when the code is exactly 8 characters long, e.g. "84713000". A
    // missing code or one of any other length produces no warning here.
    if (Util.get(attributed, "nomenclature.code") != null
        && ((String) Util.get(attributed, "nomenclature.code")).length()==8) {
      registerWarning(
          "Обратите внимание! Не рекомендуется вносить код ТН ВЭД на уровне 8-и знаков, т.к. в данном случае ПО таможенных органов будет ориентироваться на 6 знаков. Возможно несовпадение сумм обеспечения.",
          "nomenclature.code", "");
    }
    // Only an unset flag or true passes. A stored false is reported, so the field must either be
    // left empty or hold true.
    if (IsEmptyProcedures.isEmptyOrNull(attributed, "isMilitaryProducts") == false
        && (Boolean) Util.get(attributed, "isMilitaryProducts") == false) {
      registerError(
          "Поле \"Продукт военного назначения\" должно содержать значение \"1\", если товар относится к продукции военного назначения, иначе не должен быть заполнен.",
          "isMilitaryProducts", "");
    }

    validatePrecedingDoc(attributed, nameResolver, attributedType);

    // The empty-collection error is registered here, separately from the per-document checks that
    // validateadditionalDoc runs at the end.
    if (IsEmptyProcedures.isEmptySet(attributed, "additionalDocuments")) {
      registerError(
          "Дополнительная информация/Представляемые документы. Должно быть указано не менее одного документа.",
          "additionalDocuments", "");
    }

    // An empty packaging value fails, and so does any string other than "0", "1" or "2". For
    // example, "3" or "01" is reported.
    if (IsEmptyProcedures.isEmptyOrNull(attributed, "packaging")
        || (!"0".equals(Util.get(attributed, "packaging"))
            && !"1".equals(Util.get(attributed, "packaging"))
            && !"2".equals(Util.get(attributed, "packaging")))) {
      registerError(
          "Поле \"Код вида информации об упаковке\" должно содержать одно из значений 0,1,2",
          "packaging", "");
    }

    // Look up the nomenclature code in the classifier valid on the declaration date
    Instance curr = (Instance) Util.get(attributed, "nomenclature");
    // The search example is the instance returned by Util.copy into a fresh instance of the
    // attribute's basis type. The dates set next are set on that returned instance.
    ComponentAttribute attr = (ComponentAttribute) attributed.getType().getAttribute("nomenclature");
    curr = Util.copy(curr, attr.getBasisType().newInstance());
    // Both date bounds get the same declaration date before the example is passed to the "OnOff"
    // filter.
    Util.set(curr, validationDate, "onDate");
    Util.set(curr, validationDate, "offDate");
    PredictableType ct = (PredictableType) curr.getType();
    // The page size limits the fetched page to 10 entries. Only emptiness is tested, so any
    // positive count passes.
    ct.setPageSize(10);
    PageableCollection<Instance> col = (PageableCollection<Instance>) ct.filterByExample("OnOff", curr).getInstances();
    if (col.size() == 0) {
      registerError(
          "Поле \"Код товара по ТН ВЭД ЕАЭС\": такого значения в классификаторе не найдено.",
          "nomenclature.code", "");
    }
    
    // Same lookup pattern as for the nomenclature, applied to the package kind. No match is
    // reported against pakageCode.code.
    Instance pakageCode = (Instance) Util.get(attributed, "pakageCode");
    ComponentAttribute pakageCodeAttr = (ComponentAttribute) attributed.getType().getAttribute("pakageCode");
    pakageCode = Util.copy(pakageCode, pakageCodeAttr.getBasisType().newInstance());
    Util.set(pakageCode, validationDate, "onDate");
    Util.set(pakageCode, validationDate, "offDate");
    PredictableType pakageCodeCt = (PredictableType) pakageCode.getType();
    pakageCodeCt.setPageSize(10);
    PageableCollection<Instance> pakageCodeCol = (PageableCollection<Instance>) pakageCodeCt.filterByExample("OnOff", pakageCode).getInstances();
    if (pakageCodeCol.size() == 0) {
      registerError(
          "Поле \"Код вида упаковки / груза\": такого значения в классификаторе не найдено.",
          "pakageCode.code", "");
    }
    
    // Same lookup pattern again for the additional unit of measure. No match is reported against
    // unitAdd.code.
    Instance unitAdd = (Instance) Util.get(attributed, "unitAdd");
    ComponentAttribute unitAddAttr = (ComponentAttribute) attributed.getType().getAttribute("unitAdd");
    unitAdd = Util.copy(unitAdd, unitAddAttr.getBasisType().newInstance());
    Util.set(unitAdd, validationDate, "onDate");
    Util.set(unitAdd, validationDate, "offDate");
    PredictableType unitAddCt = (PredictableType) unitAdd.getType();
    unitAddCt.setPageSize(10);
    PageableCollection<Instance> unitAddCol = (PageableCollection<Instance>) unitAddCt.filterByExample("OnOff", unitAdd).getInstances();
    if (unitAddCol.size() == 0) {
      registerError(
          "Поле \"Код дополнительной единицы измерения\": такого значения в классификаторе не найдено.",
          "unitAdd.code", "");
    }

	  validateadditionalDoc(attributed, nameResolver, attributedType);
    return errors();
	}

  /**
   * The classifier-code check runs only when validateRequiredField returns true. Both calls
   * receive the simple description of the classifierName attribute, obtained through
   * getDescription.
   */
  private void validateNomenclature(Map<String, Object> nameResolver,
      Type attributedType, Date validationDate, Instance attributed, String rule,
      String requareFiled, String classifierName) {
    if (validateRequiredField(attributed,
        getDescription(attributed, classifierName), rule, requareFiled)) {
      validateClassifierCodeField(nameResolver, attributedType, validationDate,
          attributed, getDescription(attributed, classifierName), rule,
          classifierName);
    }
    
  }

  private String getDescription(Instance in, String mappingFiled) {
    return Util.getSimpleDescription(in, mappingFiled);
  }

	/**
	 * Here decl is the ware, attributes is the name-resolver map from validate, and attributed is
	 * the Type. All preceding documents share one "precedingDocuments" section. Its index is moved
	 * to each document's sortIndex before that document's child check runs. A null collection
	 * opens no section at all.
	 */
	private void validatePrecedingDoc(Instance decl, Map<String, Object> attributes,
	    Type attributed) {
	  Collection<Instance> document = (Collection<Instance>) Util.get(decl,
        "precedingDocuments");
    if (document != null) {
      beginSection("precedingDocuments", "Предшествующий документ № ");
      try {
        for (Instance doc : document) {
          // A document whose sortIndex is not a decimal integer is numbered 0.
          Integer relIndex;
          try {
            relIndex = Integer.valueOf(Format.c(Util.get(doc, "sortIndex")));
          } catch (NumberFormatException e) {
            relIndex = null;
          }
          if(relIndex==null){
            relIndex=0;
          }
          setIndexForSection("precedingDocuments", relIndex);
          validatePrecDoc(doc, attributes, attributed);
        }
      } finally {
        // endSection sits in finally, so the section opened above is closed even if a child
        // control throws.
        endSection();
      }
    }
	  
	}

	/**
	 * A new EpiPrecedingDocumentControl is built per document. Its errors are appended to this
	 * control's own list, so validate's final errors() call returns them together with the
	 * ware-level errors.
	 */
	private void validatePrecDoc(Instance ware,
	    Map<String, Object> attributes, Type attributed) {
		errors()
        .addAll(new EpiPrecedingDocumentControl().validate(this.nameResolver(), attributes, attributed,
            ware));

	}
	
	 /**
	  * Mirrors validatePrecedingDoc for additionalDocuments. A null collection skips the loop,
	  * while an empty one has already been reported in validate.
	  */
	 private void validateadditionalDoc(Instance decl, Map<String, Object> attributes,
	     Type attributed) {
	   Collection<Instance> document = (Collection<Instance>) Util.get(decl,
	       "additionalDocuments");
	   if (document != null) {
	     beginSection("additionalDocuments",
	         "Дополнительная информация/Представляемые документы № ");
	     try {
	       for (Instance doc : document) {
	         Integer relIndex;
	         try {
	           // As for preceding documents, a sortIndex that does not parse as an integer falls
	           // back to index 0.
	           relIndex = Integer.valueOf(Format.c(Util.get(doc, "sortIndex")));
	         } catch (NumberFormatException e) {
	           relIndex = null;
	         }
	         if(relIndex==null){
	           relIndex=0;
	         }
	         setIndexForSection("additionalDocuments", relIndex);
	         validateAdditDoc(doc, attributes, attributed);
	       }
	     } finally {
	       // Closing in finally keeps sections balanced if EpiAdditionalDocumentsControl throws.
	       endSection();
	     }
	   }
	 }
	 
	 /**
	  * Errors from EpiAdditionalDocumentsControl join this control's list the same way as in
	  * validatePrecDoc.
	  */
	 private void validateAdditDoc(Instance ware,
	     Map<String, Object> attributes, Type attributed) {
	   errors()
	   .addAll(new EpiAdditionalDocumentsControl().validate(this.nameResolver(), attributes, attributed,
	       ware));

	   }

}
