/*
 * Builds an update package in memory and drives the server's upload and install of it. copyFile
 * and sql append tick elements to one transaction, numbered from a shared counter, and record
 * collects classifier rows as tab-separated lines. zip assembles update.xml, the files and, only
 * when records exist, database/update.mdb. id, state and install look the package up in UpdatesLog
 * by major and minor, so they work only after that version is uploaded.
 */
package com.torvaren.customs.update;

import com.torvaren.customs.Client;
import com.torvaren.customs.Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An update package as the vendor ships it: update.xml with one transaction, the files it copies
 * under ROOT/, and the classifier changes in database/update.mdb.
 */
public class UpdatePackage {

	private final int major;
	private final int minor;
	/**
	 * Tick elements in the order they were added; count gives each tick its number: tick.0, tick.1
	 * and so on.
	 */
	private final StringBuilder ticks = new StringBuilder();
	/**
	 * Zip entry names mapped to contents, kept in the order of the copyFile calls; a repeated path
	 * replaces the earlier content.
	 */
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/**
	 * One line per record: the type, then field names and values, all separated by tabs.
	 */
	private final StringBuilder records = new StringBuilder();
	private int count = 0;

	public UpdatePackage(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/** Copies the file into the folder of the program's root. */
	public UpdatePackage copyFile(String folder, String name, byte[] content) {
		// The archive holds the file under ROOT/folder/name, and the tick names that folder as
		// both source and target.
		files.put("ROOT/" + folder + "/" + name, content);
		ticks.append("<copy-file tickID=\"tick.").append(count++).append("\"><file-name>").append(name)
			.append("</file-name><from>").append(folder).append("</from><to>").append(folder).append("</to></copy-file>\n");
		return this;
	}

	public UpdatePackage sql(String sql) {
		ticks.append("<sql tickID=\"tick.").append(count++).append("\"><![CDATA[").append(sql).append("]]></sql>\n");
		return this;
	}

	/** Adds a record of a classifier: its type and its fields (name, value, name, value ...). */
	public UpdatePackage record(String type, String... fields) {
		records.append(type);
		for (String field : fields) {
			// Fields must come in name/value pairs and must not contain tabs or newlines, because
			// mdb splits on those characters.
			records.append('\t').append(field);
		}
		records.append('\n');
		return this;
	}

	public String version() {
		return major + "." + minor;
	}

	/** Uploads the package (uploadUpdate) under the name update-VERSION.zip. */
	public String upload(Client client) throws Exception {
		return client.upload("uploadUpdate", "fileName", "update-" + version() + ".zip", zip());
	}

	/** The id of the package's UpdatesLog row. */
	public long id() throws Exception {
		// get(0) throws if no row exists yet for this version.
		return ((Number) Database.rows("select id from UpdatesLog where major = ? and minor = ?", major, minor).get(0)[0]).longValue();
	}

	/** Installs the uploaded package (installUpdate) and waits until it is installed (state 5). */
	public void install(Client client) throws Exception {
		client.call("installUpdate", "iid", String.valueOf(id()));
		// Polls every 100 ms for at most 600 rounds, about a minute, and returns quietly if state
		// 5 never arrives.
		for (int i = 0; i < 600 && state() != 5; i++) {
			Thread.sleep(100);
		}
	}

	public int state() throws Exception {
		return ((Number) Database.rows("select state from UpdatesLog where id = ?", id()).get(0)[0]).intValue();
	}

	public byte[] zip() throws Exception {
		// The classifier step takes the number after the last tick without advancing count: after
		// one copyFile and one sql it is tick.2.
		String database = records.length() == 0 ? ""
			: "<class tickID=\"tick." + count + "\">com.torvaren.customs.update.UpdateClassifier</class>\n";
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<customs-update>\n<update-version><name>Update "
			+ version() + "</name><description>Test update</description><major>" + major + "</major><minor>" + minor
			+ "</minor><version>" + version() + "</version><date>2026-12-01</date></update-version>\n"
			+ "<transaction id=\"transaction.main\">\n" + ticks + database + "</transaction>\n</customs-update>\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			add(zip, "update.xml", xml.getBytes(StandardCharsets.UTF_8));
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				add(zip, file.getKey(), file.getValue());
			}
			if (records.length() > 0) {
				add(zip, "database/update.mdb", mdb());
			}
		}
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream zip, String name, byte[] content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
		zip.closeEntry();
	}

	/** The Access database of the records: table name (id, classifier, operation), table delta. */
	private byte[] mdb() throws Exception {
		File file = File.createTempFile("update", ".mdb");
		// Only the file name is kept, so UCanAccess creates a fresh Access 2000 database at that
		// path.
		file.delete();
		try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + file + ";newdatabaseversion=V2000")) {
			Statement st = c.createStatement();
			st.execute("create table name (id integer, classifier varchar(100), operation integer)");
			st.execute("create table delta (classifier integer, fieldName varchar(100), fieldValue varchar(255), fieldValueOld varchar(255))");
			PreparedStatement name = c.prepareStatement("insert into name values (?, ?, 1)");
			PreparedStatement delta = c.prepareStatement("insert into delta values (?, ?, ?, null)");
			int id = 0;
			for (String line : records.toString().split("\n")) {
				String[] record = line.split("\t");
				// Record ids start at 1 in the order the records were added, and each delta row
				// points to its record by that id.
				name.setInt(1, ++id);
				name.setString(2, record[0]);
				name.executeUpdate();
				for (int i = 1; i < record.length; i += 2) {
					delta.setInt(1, id);
					delta.setString(2, record[i]);
					delta.setString(3, record[i + 1]);
					delta.executeUpdate();
				}
			}
		}
		// The connection is already closed when the file is read, and the file is deleted even if
		// the read fails.
		try {
			return Files.readAllBytes(file.toPath());
		} finally {
			file.delete();
		}
	}
}
