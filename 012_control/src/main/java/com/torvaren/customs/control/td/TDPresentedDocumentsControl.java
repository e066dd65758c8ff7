/*
 * Checks the list of presented documents attached to a goods item and returns the errors and
 * warnings it registers. Each document gets field checks inside a section opened by beginSection,
 * with its sortIndex as the position. These checks cover the mode code, number and date presence,
 * the number's structure, date order against the declaration and against other documents, TIR
 * fields and a customs-office code. While looping, the code counts some mode codes, and after the
 * section closes it emits summary warnings from those counts. Messages go through the inherited
 * registerError/registerWarning and are collected by errors().
 */
package com.torvaren.customs.control.td;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.ClassifierProcedures;
import com.torvaren.customs.control.utils.DatesProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
import com.torvaren.customs.control.utils.StructureError;
import com.torvaren.customs.control.utils.StructureProcedures;
import com.torvaren.customs.control.utils.TDNoTariffProcedures;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;
import com.torvaren.ujs.engine.tag.Format;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;

public class TDPresentedDocumentsControl extends AbstractControl
{
    private static final Logger LOG = Logger.getLogger(TDPresentedDocumentsControl.class);
  
    /**
     * Returns whatever errors() holds after the checks. A null or empty document collection skips
     * all per-document work and yields only the ТД.44.0 warning.
     */
    public List<ControlError> validate(Map<String, Object> params, Type type, Instance ware)
    {
    	Collection<Instance> docs = (Collection<Instance>)Util.get(ware, "TDPresentedDocument");
    	// The flag and counters below are filled inside the loop and read only after the section
    	// ends, to produce the summary warnings.
    	String docModeCode = "";
    	boolean doc01206Exists = false;
    	int doc03011Count = 0;
    	int doc02015Count = 0;
    	int doc02024Count = 0;
    	
    	if (docs != null && docs.size() > 0)
    	{
    		// Every message registered until endSection is attributed to the current document of
    		// this section. The finally block guarantees the section is closed even if a check
    		// throws.
    		beginSection("TDPresentedDocument", " Графа 44. Документ № ");
    		try {
	    		// The declaration is read once and shared by the date comparisons for every
	    		// document.
	    		Instance decl = (Instance)Util.get(ware, "declaration");
	    		
	    		for (final Instance doc : docs) {
	    			
	    			Short index = (Short)Util.get(doc, "sortIndex");
                    // A missing sortIndex is replaced by 0 and logged, so messages can still be
                    // placed in the section instead of failing.
                    if (index == null)
                    {
                        index = 0;
                        LOG.error("Index in TDPresentedDocument is null");
                    }
                    setIndexForSection("TDPresentedDocument", index);
	    			
                    // All remaining checks, and the code counting, run only when the mode code is
                    // filled and passes the classifier check. A document with a bad code is
                    // therefore not counted below.
                    if ( validateRequiredField(doc, "", "ТД.44.1", "PrDocumentModeCode.code") ) {
                    	if(validateClassifierCodeField(params, type, null, doc, "", "ТД.44.2", "PrDocumentModeCode")) {
                    		
		    			docModeCode = (String)Util.get(doc, "PrDocumentModeCode.code");
		    			//Запоминаем соответствующие коды документов для дальнейшей проверки
		    			if ("01206".equals(docModeCode) ) 
		            		doc01206Exists = true;
		            	else if ("03011".equals(docModeCode) )
		            		doc03011Count++;
		            	else if ("02015".equals(docModeCode) )
		            		doc02015Count++;
		            	else if ("02024".equals(docModeCode) )
		            		doc02024Count++;
		            	
		            	// Codes starting with "10" need no number. Because this is an else-if, the
		            	// 01206 structure check runs only when that document's number is filled.
		            	if (!docModeCode.startsWith("10") && IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentNumber")) {
		            		registerError("Для документа с кодом " + docModeCode + " поле Номер документа должно быть заполнено.", "prDocumentNumber","ТД.44.3");
		            	}else if ("01206".equals(docModeCode)) {
		            		StructureError err = null;
		            	
				        	// The number is matched against the token sequence in order, with "."
				        	// tokens as separators. A non-null StructureError means it did not
				        	// fit, and its text becomes the ТД.44.4 message.
				        	err = StructureProcedures.checkStructure(params, doc, "prDocumentNumber",
		            					"countryTS", ".",
				                        "X", "X", ".",
				                        "X", "X", ".",
				                        "X", "X", ".",
				                        "X", "X", "X", ".",
				                        "anyE", ".",
				                        "X", "X", "X", "X", "X", "X", ".",
				                        "X", "X", ".",
				                        "X", "X");
				        	
		            		if(err != null) {
		            			registerError(err.getError(), "prDocumentNumber","ТД.44.4");
		            		}
		            	}
		            	
		            	// A date is required except for codes starting with "08" or "10" and the
		            	// four codes listed.
		            	if (!docModeCode.startsWith("08") &&
		            		!docModeCode.startsWith("10") &&
		            		!"01092".equals(docModeCode) &&
		            		!"03031".equals(docModeCode) &&
		            		!"02024".equals(docModeCode) &&
		            		!"02025".equals(docModeCode) && 
		            		IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) { 
		            		registerError("Для документа с кодом " + docModeCode + " поле Дата документа должно быть заполнено.", "prDocumentDate","ТД.44.5");
		            	}
		            	// before() is strict, so a document dated the same day as the declaration
		            	// passes. Code 02024 is exempt from this warning but not from the
		            	// five-year check below.
		            	if (!"02024".equals(docModeCode) &&
		            		!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate") &&
		            		!IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate")) {
		            		Date prDocumentDate = (Date)Util.get(doc, "prDocumentDate");
			           		Date declarationDate = (Date)Util.get(decl, "declarationDate");
			           		if (declarationDate.before(prDocumentDate)) { 
								registerWarning("Дата документа (" + Format.c(prDocumentDate, "dd.MM.yyyy") + ") больше, чем дата составления ТД (" + Format.c(declarationDate, "dd.MM.yyyy") + ").",
			           						  "prDocumentDate", "ТД.44.6");
			           		}
		            	}
		            	
		            	if (!IsEmptyProcedures.isEmptyOrNull(decl, "declarationDate") &&
		            		!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate") &&
		            		DatesProcedures.getYearsCountBetweenTwoDates(decl, "declarationDate", doc, "prDocumentDate") > 5) {
		            		registerWarning("Разность между датой выдачи документа и датой заполнения декларации более 5 лет.",
		            					   "prDocumentDate", "ТД.44.7");
		            	}
		            	
		            	// A 03012 document is compared with every document coded 03011, read
		            	// directly without the classifier check. With two earlier-dated 03011
		            	// documents, two ТД.44.8 errors are raised. Equal dates pass.
		            	if ("03012".equals(docModeCode) &&
		            		!IsEmptyProcedures.isEmptyOrNull(doc, "prDocumentDate")) {
		            		
		            		for (final Instance ins : docs) {
		            			if ("03011".equals(Util.get(ins, "PrDocumentModeCode.code")) &&
		            				!IsEmptyProcedures.isEmptyOrNull(ins, "prDocumentDate")) {
		            				
		            				Date date03011 = (Date)Util.get(ins, "prDocumentDate");
		            				Date date03012 = (Date)Util.get(doc, "prDocumentDate");
		            				if (date03012.before(date03011)) {
		            					registerError("Дата документа с кодом 03012 (" + Format.c(date03012, "dd.MM.yyyy") + ") должна быть больше даты документа с кодом 03011 (" + Format.c(date03011, "dd.MM.yyyy") + ").",
		            								  "prDocumentDate", "ТД.44.8");
		            			
		            				}
		            			}
		            		}
		            	}
		            	
		            	// Both TIR fields share the rule code ТД.44.9, so the field name is what
		            	// tells the two messages apart.
		            	if ("02024".equals(docModeCode)) {
		            		if (IsEmptyProcedures.isEmptyOrNull(doc, "tirPageNumber")) {
		            			registerError("Для документа с кодом 02024 поле Номер листа книжки МДП должно быть заполнено.", 
		            						  "tirPageNumber", "ТД.44.9");
		            		}
		            		if (IsEmptyProcedures.isEmptyOrNull(doc, "tirHolderID")) {
		            			registerError("Для документа с кодом 02024 поле ИН держателя книжки МДП должно быть заполнено.", 
										      "tirHolderID", "ТД.44.9");
		            		}
		            	}
		            	
		            	// The customs office is optional; it is checked against the classifier
		            	// only when its code is filled.
		            	if (!IsEmptyProcedures.isEmptyOrNull(doc, "customsPTO1.code") &&
		            			!ClassifierProcedures.isValidCodeInClassifier(params, type, doc, "customsPTO1", null)) {
		            			registerError("Поле Код таможенного органа, зарегистрировавшего документ должно соответствовать классификатору.",
									      		  "customsPTO1.code", "ТД.44.10");
		            	}
                    }
	    			}
	    		}
    		} finally {
    		  endSection("TDPresentedDocument");
    		}
    		// The missing-01206 warning appears only if the goods are judged phytosanitary for the
    		// date passed in params under "_global_date_".
    		if (!doc01206Exists) {
    			if (TDNoTariffProcedures.isPhyto(ware, (Date) params.get("_global_date_"))) {
	    			registerWarning("Графа 44 - Не указан документ под кодом 01206 (фитосанитарный сертификат).", "TDPresentedDocument", "ТД.44.21");
	    		}
    		}
    		// Each of 03011, 02015 and 02024 is allowed once. Each repeated code gets its own
    		// warning under the shared rule ТД.44.22.
    		if (doc03011Count > 1) {
    			registerWarning("Графа 44 - Указано несколько документов с кодом 03011.", "TDPresentedDocument", "ТД.44.22");
    		}
    		if (doc02015Count > 1) {
    			registerWarning("Графа 44 - Указано несколько документов с кодом 02015.", "TDPresentedDocument", "ТД.44.22");
    		}
    		if (doc02024Count > 1) {
    			registerWarning("Графа 44 - Указано несколько документов с кодом 02024.", "TDPresentedDocument", "ТД.44.22");
    		}
    	} else {
    		registerWarning("В графу 44 \"Представленные документы\" не внесен ни один документ.", "TDPresentedDocument", "ТД.44.0");
    	}
    	
    	return errors();
    }

}
