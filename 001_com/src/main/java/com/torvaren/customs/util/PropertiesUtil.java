package com.torvaren.customs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Named property sets, kept as files properties/NAME.properties in the program's home folder
 * (see CacheManager): the view settings of each user (by nick) and the report field choices.
 */
public class PropertiesUtil {

	/**
	 * The stored set, empty when there is none yet.
	 */
	public static Properties load(String name) {
		Properties prop = new Properties();
		File file = file(name);
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					prop.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + file, e);
			}
		}
		return prop;
	}

	public static void update(Properties prop, String name) {
		File file = file(name);
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				prop.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}

	private static File file(String name) {
		return new File(CacheManager.getHome() + "/properties", name + ".properties");
	}
}
