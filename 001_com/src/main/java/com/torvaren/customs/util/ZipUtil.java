/*
 * Unpacks a zip archive into a folder, and packs a folder tree into a zip archive. Unpacking walks
 * the entries, checks that each target lies under the folder, creates folders as needed and
 * streams each file through copy. Packing recurses through the folder with add, naming each entry
 * by its path relative to the start folder.
 */
package com.torvaren.customs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Unpacks the archive into the folder, keeping the archive's folders.
	 */
	public static void uncompress(String zipFile, String dir) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				File file = new File(dir, entry.getName());
				// Canonical paths resolve ".." parts, so the check compares real locations. The
				// separator added to the base stops a sibling passing for the folder: with base
				// /data/out, entry "../out2/a" gives /data/out2/a, which starts with /data/out but
				// not with /data/out/.
				String base = new File(dir).getCanonicalPath();
				String path = file.getCanonicalPath();
				if (!path.equals(base) && !path.startsWith(base + File.separator)) {
					throw new IOException("Entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Needed because an archive may hold a file without a separate entry for its
				// folder.
				file.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					copy(in, new FileOutputStream(file));
				} finally {
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Packs the content of the folder (subfolders included) into the archive.
	 */
	public static void zipDir(String zipFile, String dir) {
		File file = new File(zipFile);
		// A bare file name has no parent, so there is nothing to create.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
			try {
				add(out, new File(dir), "");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Entry names join folders with "/" whatever the platform separator, so file c.txt in a/b
	 * becomes a/b/c.txt, and each folder gets its own entry ending in "/". If the path is not a
	 * listable folder, listFiles returns null and nothing is added.
	 */
	private static void add(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				out.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
				out.closeEntry();
				add(out, file, prefix + file.getName() + "/");
			} else {
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					in.transferTo(out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			in.transferTo(out);
		} finally {
			out.close();
		}
	}
}
