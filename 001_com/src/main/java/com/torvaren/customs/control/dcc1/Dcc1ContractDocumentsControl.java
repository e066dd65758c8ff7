/*
 * Validates the contract documents of box 5 of a declaration. It registers an error when none are
 * listed, then checks each document's required fields and mode code and compares each 03012 date
 * with every 03011 date. A section is opened before the loop and closed after it, and each
 * document's sortIndex places its errors within that section. Errors build up through the
 * inherited registration methods and are returned by errors().
 */
package com.torvaren.customs.control.dcc1;

import com.torvaren.customs.control.common.AbstractControl;
import com.torvaren.customs.control.utils.EqualsProcedures;
import com.torvaren.customs.control.utils.IsEmptyProcedures;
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

public class Dcc1ContractDocumentsControl extends AbstractControl {
	private static final Logger LOG = Logger.getLogger(Dcc1ContractDocumentsControl.class);

	@Override
	public List<ControlError> validate(Map<String, Object> element, Type type, Instance decl) {
		Date declDate = (Date)Util.get(decl, "declarationDate");
		// The missing-document error is registered before the section opens, so it is not tied to
		// any document index.
		if(Util.getCollectionSize(decl, "Dcc1InvoiceDocuments1") == 0)
			registerError("Графа 5. Должен быть указан хотя бы один номер и дата контракта.", "Dcc1InvoiceDocuments1", "ДТС-1.5.0");
		Collection<Instance> docs = Util.getCollection(decl, "Dcc1InvoiceDocuments1");
		if(docs != null) {
			beginSection("Dcc1InvoiceDocuments1", " Графа 5 - Документ № ");
			for(Instance doc : docs) {
				Short index = (Short)Util.get(doc, "sortIndex");
				{
					// A missing sortIndex falls back to 0, so that document's errors are reported
					// at position 0 and the loop continues.
					if(index == null) {
						LOG.warn("Index in Dcc1InvoiceDocuments1 is null");
						index = 0;
					}
					setIndexForSection("Dcc1InvoiceDocuments1", index);

					validateRequiredFields(doc, "", "ДТС-1.5.1",
							"PrDocumentModeCode.code", "PrDocumentNumber", "PrDocumentDate");
					
					validateClassifierCodeField(element, type, declDate, doc, "", "ДТС-1.5.2", "PrDocumentModeCode");

					// a 03012 document must not be dated before any 03011 document
					if(EqualsProcedures.isEquals(doc, "PrDocumentModeCode.code", "03012") && !IsEmptyProcedures.isEmptyOrNull(doc, "PrDocumentDate"))
						for(Instance ins : docs)
							if(EqualsProcedures.isEquals(ins, "PrDocumentModeCode.code", "03011") && !IsEmptyProcedures.isEmptyOrNull(ins, "PrDocumentDate")) {
								Date date03011 = (Date)Util.get(ins, "PrDocumentDate");
								Date date03012 = (Date)Util.get(doc, "PrDocumentDate");
								// before() is strict, so equal dates pass; each 03011 document is
								// compared separately, so 03011 dates 01.03 and 10.03 with a 03012
								// date of 05.03 register one error.
								if(date03012.before(date03011))
									registerError(new StringBuilder("Дата документа с кодом 03012 (")
												.append(Format.c(date03012, "dd.MM.yyyy"))
												.append(") должна быть больше даты документа с кодом 03011 (")
												.append(Format.c(date03011, "dd.MM.yyyy"))
												.append(").").toString(), "PrDocumentDate", "dcc1Java1");
							}
				}
			}
			// Closes the section begun before the loop, matching that call.
			endSection("Dcc1InvoiceDocuments1");
		}
		return errors();
	}

}
