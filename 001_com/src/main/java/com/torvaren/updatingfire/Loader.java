package com.torvaren.updatingfire;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads the classifier archives (*.zip) of a folder into the database. Each file in an archive is
 * a table named like the file; each line of it is a row, its values separated by tabs in the
 * order of the table's columns, an empty value standing for NULL. The rows are added to the
 * table on the loader's connection; the caller commits.
 */
public class Loader {

	private final Connection con;

	private final String path;

	Loader(Connection con, String path) {
		this.con = con;
		this.path = path;
	}

	public void download() throws Exception {
		File[] archives = new File(path).listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isFile() && f.getName().toUpperCase().endsWith(".ZIP");
			}
		});
		if (archives == null) {
			return;
		}
		for (File archive : archives) {
			ZipFile zip = new ZipFile(archive);
			try {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					if (!entry.isDirectory()) {
						String name = entry.getName();
						load(name.substring(name.lastIndexOf('/') + 1), new BufferedReader(
								new InputStreamReader(zip.getInputStream(entry), "UTF-8")));
					}
				}
			} finally {
				zip.close();
			}
		}
	}

	private void load(String table, BufferedReader rows) throws Exception {
		PreparedStatement st = null;
		try {
			for (String line = rows.readLine(); line != null; line = rows.readLine()) {
				if (line.length() == 0) {
					continue;
				}
				String[] values = line.split("\t", -1);
				if (st == null) {
					StringBuilder sql = new StringBuilder("insert into ").append(table).append(" values (?");
					for (int i = 1; i < values.length; i++) {
						sql.append(", ?");
					}
					st = con.prepareStatement(sql.append(")").toString());
				}
				for (int i = 0; i < values.length; i++) {
					st.setString(i + 1, values[i].length() == 0 ? null : values[i]);
				}
				st.executeUpdate();
			}
		} finally {
			rows.close();
			if (st != null) {
				st.close();
			}
		}
	}
}
