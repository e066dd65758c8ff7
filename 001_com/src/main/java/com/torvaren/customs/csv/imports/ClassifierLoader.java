/*
 * Downloads classifier data from a directory through an UpdatingFactory loader and then empties
 * that directory, while the block_flag servlet-context attribute and the Dispatcher updating state
 * are set; the finally block resets both even when loading throws.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Dispatcher;
import com.torvaren.updatingfire.Loader;
import com.torvaren.updatingfire.UpdatingFactory;

import java.sql.Connection;

import javax.servlet.ServletContext;

public class ClassifierLoader {

	public static void load(ServletContext srvCtx, Connection con, String path)
			throws Exception {
		srvCtx.setAttribute("block_flag", "true");
		try {
			Dispatcher.setUpdating(true);
			Loader loader = UpdatingFactory
					.getLoader(con, path);
			loader.download();
			Util.clearDir(path);
		} finally {
			Dispatcher.setUpdating(false);
			srvCtx.removeAttribute("block_flag");
		}
	}
}
