package com.torvaren.customs.control.vdt;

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

public class VDTPrecedingDocumentsControl extends AbstractControl {
	
	private static final Logger LOG = Logger.getLogger(VDTPrecedingDocumentsControl.class);
	
	@Override
	public List<ControlError> validate(Map<String, Object> execParam, Type type, Instance ware) {

		Instance decl = (Instance)Util.get(ware, "declaration");
		Date declDate = (Date)Util.get(decl, "declarationDate");
		
		validatePrecedingDocumentsPart(execParam, type, ware, decl, declDate);

		return errors();		
	}



	protected void validatePrecedingDocumentsPart(Map<String, Object> execParam,
			Type type, Instance ware, Instance decl, Date declDate) {
		
		Collection<Instance> precedDocsList = Util.getCollection(ware, "VDTPrecedingDoc");
		//проверка 2.0 "Раздел 11. Предшествующий документ" не должен быть пустым.
        if (IsEmptyProcedures.isEmptySet(ware, "VDTPrecedingDoc"))
        {
        	// An empty list reports this one error and opens no section, so no per-document checks
        	// run.
        	registerError(Util.getSimpleDescription(ware,"VDTPrecedingDoc") + " раздел не может быть пустым.", "VDTPrecedingDoc", "");
        }
        else{
        
        beginSection("VDTPrecedingDoc", " Графа 11 - Предшествующий документ № ");//Начало раздела VDTPrecedingDoc, установка номера заголовка
        {
            for (Instance precedingDocument: precedDocsList)
            { 
                Short sortIndex = (Short) Util.get(precedingDocument, "sortIndex");
                if (sortIndex == null) {
                	LOG.warn("Index in VDTPrecedingDoc is null");
                	// A missing sortIndex falls back to 0 after a warning, so the loop still runs
                	// and every document is still checked.
                	sortIndex = 0;
                }
                // The index is set before the document is validated, so that document's errors
                // carry its number in the section title.
                setIndexForSection("VDTPrecedingDoc", sortIndex);// вызываем для того, чтобы номер через точку добавлялся в название раздела
                validatePrecedingDocument(execParam, type, precedingDocument, declDate);
            }
        }
        // Closes the section opened above, only on the non-empty path.
        endSection("VDTPrecedingDoc");
        }
	}

	/**
     * Проверка заполнения реквизитов предшествующего документа:
	 *
     *        код вида документа обязателен;
     *        для кодов вида документа «09013», «09035» - код таможенного органа, дата регистрации
     *        и номер документа;
     *        для кода вида документа «10060» - номер электронной ПИ.
     * @param execParam
     * @param type
     * @param precedingDocument
     * @param declDate
     */
	private void validatePrecedingDocument(Map<String, Object> execParam,
			Type type, Instance precedingDocument, Date declDate) {
        // The code-specific checks run only when the document kind code is filled; a missing code
        // reports only ВДТ.11.3.
        if (validateRequiredField(precedingDocument, "", "ВДТ.11.3", "docKindCode.code"))
        {
            if (Util.isExistsAtLeastOneValue(precedingDocument, "docKindCode.code", 
            		new String[] {"09013", "09035"}))
            {
                validateRequiredField(precedingDocument, "", "ВДТ.11.4", "regNumCustomsCode");
                validateRequiredField(precedingDocument, "", "ВДТ.11.5", "regNumDate");
                validateRequiredField(precedingDocument, "", "ВДТ.11.6", "regNumDocId");
            }
            else
            {
            	//для кода вида документа «10060» заполняется реквизит номер электронной ПИ
                if (Util.isEquals(precedingDocument, "docKindCode.code", "10060"))
                    validateRequiredField(precedingDocument, "", "ВДТ.11.6", "EPIId");
            }
        }
    }

}
