package com.torvaren.customs.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.EnumMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Application-wide values: the program's folders, the report switches and the compiled report
 * blanks. It is filled once at startup by init.
 * <p>
 * ROOT_PATH is the deployed application (its document root) and WEB_INF its WEB-INF folder, which
 * holds the templates that ship with the program and are updated with it: WEB-INF/templates (report
 * blanks) and WEB-INF/templates/txt (text blanks and their mappings). The other folders lie under
 * the program's home folder, the system property customs.home (the working directory by default):
 * updates and temp (unpacked imports). The fonts of the PDF blanks are the DejaVu fonts of the
 * system (fontconfig's default fonts on Debian).
 */
public class CacheManager {

	public enum KEYS {
		ROOT_PATH, WEB_INF, UPDATES, TEMP_DIR_DBF, REPORT_TXT, JASPER_REPORT_TEMPL_DIR,
		JASPER_REPORT_CLASS_PATH, COMPILER_KEEP_JAVA_FILE, CACHE_REPORT, SERIALIZE_REPORT,
		ARIAL_PATH, COURBD_PATH, LUCIDA_PATH, REPORT_COMMON, REPORT_COMMON_BIG, EDCD_REPORT_COMMON
	}

	private static final String FONTS = "/usr/share/fonts/truetype/dejavu";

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
		VALUES.put(KEYS.JASPER_REPORT_TEMPL_DIR, webInf + "/templates");
		VALUES.put(KEYS.REPORT_TXT, webInf + "/templates/txt");
		VALUES.put(KEYS.ARIAL_PATH, FONTS + "/DejaVuSans.ttf");
		VALUES.put(KEYS.COURBD_PATH, FONTS + "/DejaVuSansMono-Bold.ttf");
		VALUES.put(KEYS.LUCIDA_PATH, FONTS + "/DejaVuSansMono.ttf");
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
	 * The class path the report compiler needs: WEB-INF/classes and the folders and jars of the
	 * program's class loaders (WEB-INF/lib in a deployed war).
	 */
	private static String classPath(String webInf) {
		StringBuilder path = new StringBuilder(webInf).append("/classes");
		for (ClassLoader loader = CacheManager.class.getClassLoader(); loader != null; loader = loader.getParent()) {
			if (loader instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) loader).getURLs()) {
					if ("file".equals(url.getProtocol())) {
						path.append(File.pathSeparator).append(url.getPath());
					}
				}
			}
		}
		return path.toString();
	}
}
