package com.torvaren.customs.update;

import com.torvaren.customs.update.xml.impl.CustomsUpdate;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.util.ZipUtil;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

/**
 * Операция Загрузка обновления.
 */
public class UploadUpdate extends AbstractUpdate implements Activity {

	/**
	 * Имя параметра с загружаемым файлом.
	 */
	private static final String FILE_NAME = "fileName";

	/**
	 * Загрузка обновления.
	 * 
	 * @param ctx
	 *            контекст.
	 * @param mapping
	 *            маппинг.
	 * @param request
	 *            запрос.
	 * @param response
	 *            ответ.
	 * @param param
	 *            параметры.
	 * @throws Exception
	 *             ошибка.
	 */
	public void process(final Context ctx, final ActionMapping mapping, final HttpServletRequest request,
			final HttpServletResponse response, final Parameters param) throws Exception {

		String updateDir = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
		FileItem item = (FileItem) param.get(FILE_NAME);
		// Strips any client-side path and renames on a clash, so an existing file is not
		// overwritten.
		String name = parseName(updateDir, item.getName());

		File dir = new File(updateDir);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		// The archive is saved before extraction. rollback removes it together with the extraction
		// directory.
		item.write(new File(updateDir + "/" + name));
		// The millisecond suffix gives each upload its own extraction directory.
		String prefix = name + "_" + System.currentTimeMillis();
		CustomsUpdate update = null;
		try {
			// разархивируем
			ZipUtil.uncompress(updateDir + "/" + name, updateDir + "/" + prefix);
			// парсим запись в структуру
			update = parse(updateDir + "/" + prefix);
		} catch (Exception e) {
			// удаляем загруженный файл и директорию с обновлением
			rollback(updateDir, name, prefix);
			// Cleans up first, then rethrows so the caller sees the parse failure.
			throw e;
		}
		// The version is known only after parsing, so the duplicate check runs after extraction.
		if (!verify(ctx, update)) {
			// удаляем загруженный файл и директорию с обновлением
			rollback(updateDir, name, prefix);
			// A rejected upload returns normally. The message for the user is left in the session
			// under "_control_errors_".
			return;
		}

		update.store(ctx.getTypeFactory(), name, prefix, request.getLocalAddr(), request.getLocalPort());
	}

	/**
	 * Проверяет, не загружено ли уже обновление этой версии.
	 * 
	 * @param ctx
	 *            контекст.
	 * @param update
	 *            обновление.
	 * @return успешность проверки.
	 */
	private boolean verify(final Context ctx, final CustomsUpdate update) {

		Type type = ctx.getTypeFactory().getType("UpdatesLog");
		Instance curr = type.newInstance();
		Util.set(curr, new Short("5"), "state");
		Util.set(curr, new Integer(update.getVersion().getMajor()), "major");
		Util.set(curr, new Integer(update.getVersion().getMinor()), "minor");
		PredictableType predictable = (PredictableType) curr.getType();
		// Only whether any match exists matters, so one row is enough.
		predictable.setPageSize(1);
		PageableCollection<Instance> col = (PageableCollection<Instance>) predictable.filterByExample("Update", curr)
				.getInstances();
		if (col.size() > 0) {
			Instance existing = col.iterator().next();
			List<String> list = new ArrayList<String>();
			short state = (Short) Util.get(existing, "state");
			String statusText = "уже установлено.";
			// A stored state below 5 is reported as loaded. Any other state is reported as
			// installed.
			if (state < 5) {
				statusText = "уже загружено.";
			}
			list.add("Невозможно загрузить. Обновление, версии " + Util.get(existing, "version") + ", " + statusText);
			ctx.putSessionObject("_control_errors_", list);
			return false;
		}
		return true;
	}

	/**
	 * Проверяет наличие файла в директории и при совпадении добавляет к имени метку времени.
	 * 
	 * @param dir
	 *            директория.
	 * @param name
	 *            наименование.
	 * @return имя файла.
	 */
	private String check(final String dir, final String name) {

		File file = new File(dir + "/" + name);
		if (file.exists()) {
			// The name is checked only once. The prefixed name, for example "<millis>_upd.zip", is
			// not checked again.
			return System.currentTimeMillis() + "_" + name;
		}
		return name;
	}

	/**
	 * Получает имя файла без пути.
	 * 
	 * @param dir
	 *            директория.
	 * @param name
	 *            наименование.
	 * @return имя файла.
	 */
	private String parseName(final String dir, final String name) {

		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (idx == -1) {
			return check(dir, name);
		} else {
			return check(dir, name.substring(idx + 1));
		}
	}

	/**
	 * Удаляет загруженный файл и директорию с обновлением.
	 * 
	 * @param updateDir
	 *            директория обновления.
	 * @param name
	 *            наименование обновления.
	 * @param prefix
	 *            префикс.
	 */
	private void rollback(final String updateDir, final String name, final String prefix) {

		Util.delete(updateDir + "/" + name);
		Util.delete(updateDir + "/" + prefix);
	}
}
