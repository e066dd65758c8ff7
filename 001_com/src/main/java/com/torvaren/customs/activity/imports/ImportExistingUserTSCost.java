/*
 * Imports a CSV file the user uploaded earlier and left in the session. It takes the FileItem out
 * of the session, decodes it as Cp1251 text with ';' as the separator, and passes it to
 * ImportUserTSCost.store(true).
 */
package com.torvaren.customs.activity.imports;

import com.torvaren.customs.csv.imports.CSVParser;
import com.torvaren.customs.csv.imports.ImportUserTSCost;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.UJSException;

import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.struts.action.ActionMapping;

public class ImportExistingUserTSCost implements Activity {
	
	@Override
	public void process(Context context, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		
				
		FileItem item = (FileItem) context.getSessionObject("UserTSCostFileName");
		// Removed before the null check, so the upload is used up even if the import later fails,
		// and a retry needs a new upload.
		context.removeSessionObject("UserTSCostFileName");
		
		if (item == null)
			throw new UJSException("Файл для импортирования не определен.");
		
		// удаляем атрибут неудачной загрузки предыдущего файла
		context.removeSessionObject("filesNotLoaded");
		
		// Cp1251 has to match the encoding the CSV was written in, or Cyrillic text is misread.
		InputStreamReader reader = new InputStreamReader(item.getInputStream(), "Cp1251");
		try {
			CSVParser parser = new CSVParser(reader, ';');
			ImportUserTSCost importer = new ImportUserTSCost(context, parser);
			importer.store(true);
		} finally {
			// Closing the reader in finally also closes the upload's input stream, whether or not
			// store throws.
			reader.close();
		}
	}
}
