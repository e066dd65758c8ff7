package com.torvaren.customs.activity.imports.utilization;

import com.torvaren.customs.activity.imports.Importer;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.util.ZipUtil;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.TypeFactory;

/**
 * Импор из DBF (сохранение из DBF -> в БД).
 */
public class ImportDBF implements Activity {

    private final Logger log = Logger.getLogger(getClass());
	private static final String FILE_NAME = "fileName";
	private Instance dec;
	private TypeFactory fac;
	private Date globalDate;

	/**
	 * Обрабатывает запрос.
	 * <p>
	 * В данном методе извлекается загруженный архив из переданных параметров.
	 * Для архива создается временная директория, куда он копируется и
	 * распаковывается, после чего архив удаляется. Затем выполняется импорт
	 * в экземпляр формы. Если в процессе импорта возникает ошибка, то она
	 * записывается в лог.
	 * 
	 * @param ctx
	 *            ctx контекст
	 * @param mapping
	 *            mapping мапинг
	 * @param request
	 *            request запрос
	 * @param response
	 *            response ответ
	 * @param param
	 *            param параметры
	 * @throws Exception
	 *             ошибка при импорте
	 * @see com.torvaren.ujs.engine.Activity#process(com.torvaren.ujs.engine.Context,
	 *      org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse,
	 *      com.torvaren.customs.util.Parameters)
	 */
	@Override
	public void process(Context ctx, ActionMapping mapping,
						HttpServletRequest request, HttpServletResponse response,
						Parameters param) throws Exception 
	{
		// The import writes into the instance of the form kept in the session under "_form".
		Form form = (Form) ctx.getParent().getSessionObject("_form");
		dec = form.getInstance();
		fac = ctx.getTypeFactory();
		globalDate = Util.getGlobalDate(request);
		
		FileItem item = (FileItem) param.get(FILE_NAME);
		// Each request gets its own subdirectory named by the current time in milliseconds.
		String tmpDirPath = (String) CacheManager.getValue(CacheManager.KEYS.TEMP_DIR_DBF) + "/" + System.currentTimeMillis();
		
		// Only the last path segment of the client-supplied name is used, so any directories the
		// browser sent are dropped.
		String name = baseName(item.getName());

		File tmpDir = new File(tmpDirPath);
		if (!tmpDir.isDirectory())
		{
			tmpDir.mkdirs();
		}

		File tmpFile = new File(tmpDirPath + "/" + name);
		// Canonicalising rejects names such as ".." that would resolve outside the temporary
		// directory. The check runs before anything is written.
		File tmpParent = tmpFile.getCanonicalFile().getParentFile();
		if (tmpParent == null || !tmpParent.equals(tmpDir.getCanonicalFile()))
		{
			throw new IOException("Invalid file name: " + name);
		}
		item.write(tmpFile);
		
		//
		// распаковываем .zip
		//
		
		ZipUtil.uncompress(tmpDirPath + "/" + name, tmpDirPath);
		
		//
		// удаляем .zip
		//
		
		tmpFile.delete();

		// Import failures are logged and not rethrown, so the request still completes normally.
		try{
			Importer importer = new Importer(ctx, tmpDirPath);
			importer.importInstance(dec);
			
		} catch(Exception e) {
            log.error(e.getMessage(), e);
			Util.delete(tmpDirPath);
		}
	}

	/**
	 * Returns the text after the last '/' or '\', whichever comes later. For example
	 * "C:\data\decl.zip" gives "decl.zip", a name without separators is returned unchanged, and
	 * null stays null.
	 */
	private static String baseName(String name)
	{
		if (name == null)
		{
			return null;
		}
		int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(i + 1);
	}
}
