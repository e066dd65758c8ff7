package com.torvaren.customs.util;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Application-wide values: the program's folders, the report switches and the compiled report
 * blanks. It is filled once at startup by init.
 * <p>
 * ROOT_PATH is the deployed application (its document root) and WEB_INF its WEB-INF folder. The
 * other folders lie under the program's home folder, the system property customs.home (the
 * working directory by default): updates, temp (unpacked imports), templates (report blanks,
 * report mappings in templates/txt) and fonts.
 */
public class CacheManager {

	public enum KEYS {
		ROOT_PATH, WEB_INF, UPDATES, TEMP_DIR_DBF, REPORT_TXT, JASPER_REPORT_TEMPL_DIR,
		JASPER_REPORT_CLASS_PATH, COMPILER_KEEP_JAVA_FILE, CACHE_REPORT, SERIALIZE_REPORT,
		ARIAL_PATH, COURBD_PATH, LUCIDA_PATH, REPORT_COMMON, REPORT_COMMON_BIG, EDCD_REPORT_COMMON
	}

	private static final Map<KEYS, Object> VALUES = new EnumMap<KEYS, Object>(KEYS.class);

	/**
	 * The program's home folder: system property customs.home, else the working directory.
	 */
	static String getHome() {
		return System.getProperty("customs.home", System.getProperty("user.dir"));
	}

	public static synchronized void init(ServletContext context) {
		String root = context.getRealPath("/");
		String webInf = root + "/WEB-INF";
		String home = getHome();
		VALUES.put(KEYS.ROOT_PATH, root);
		VALUES.put(KEYS.WEB_INF, webInf);
		VALUES.put(KEYS.UPDATES, home + "/updates");
		VALUES.put(KEYS.TEMP_DIR_DBF, home + "/temp");
		VALUES.put(KEYS.JASPER_REPORT_TEMPL_DIR, home + "/templates");
		VALUES.put(KEYS.REPORT_TXT, home + "/templates/txt");
		VALUES.put(KEYS.ARIAL_PATH, home + "/fonts/arial.ttf");
		VALUES.put(KEYS.COURBD_PATH, home + "/fonts/courbd.ttf");
		VALUES.put(KEYS.LUCIDA_PATH, home + "/fonts/lucon.ttf");
		VALUES.put(KEYS.JASPER_REPORT_CLASS_PATH, classPath(webInf));
		VALUES.put(KEYS.COMPILER_KEEP_JAVA_FILE, Boolean.FALSE);
		VALUES.put(KEYS.CACHE_REPORT, Boolean.TRUE);
		VALUES.put(KEYS.SERIALIZE_REPORT, Boolean.FALSE);
	}

	public static synchronized Object getValue(KEYS key) {
		return VALUES.get(key);
	}

	public static synchronized void setValue(KEYS key, Object value) {
		VALUES.put(key, value);
	}

	/**
	 * The class path the report compiler needs: WEB-INF/classes and the jars of WEB-INF/lib.
	 */
	private static String classPath(String webInf) {
		StringBuilder path = new StringBuilder(webInf).append("/classes");
		File[] jars = new File(webInf, "lib").listFiles();
		if (jars != null) {
			for (File jar : jars) {
				path.append(File.pathSeparator).append(jar.getPath());
			}
		}
		return path.toString();
	}
}
