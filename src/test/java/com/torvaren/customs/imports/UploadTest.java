package com.torvaren.customs.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * The upload to "import" routes a file by its name; a ZIP bundle is unpacked and each of
 * its files routed the same way.
 */
public class UploadTest {

	private static final File TEMP = new File(System.getProperty("customs.home", "target/home"), "temp");

	@Test
	public void bundleIsUnpackedAndItsDeclarationsImported() throws Exception {
		String dt = new String(XmlImportTest.read("dt_old_dt.xml"), StandardCharsets.UTF_8).replace("DT-OLD-3", "ZIP-1");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("zip_dt.xml"));
			zip.write(dt.getBytes(StandardCharsets.UTF_8));
			// a file of no known kind is left out
			zip.putNextEntry(new ZipEntry("readme.txt"));
			zip.write("notes".getBytes(StandardCharsets.UTF_8));
		}
		Client client = Client.admin();
		client.upload("import", "fileName", "bundle.zip", bytes.toByteArray());
		assertEquals(200, client.status());
		assertEquals("DTEx10 2", XmlImportTest.rows("select t.name, count(w.id) from AbstractDTDeclaration d, Instance i, Type t, "
			+ "DTWare w where d.id = i.id and i.type = t.id and w.declaration = d.id and d.outNumber = 'ZIP-1' group by t.name"));
		// the archive and the folder it was unpacked to are removed after the import
		String[] left = TEMP.list((dir, name) -> name.contains("bundle.zip"));
		assertEquals(0, left == null ? 0 : left.length);
	}

	@Test
	public void brokenBundleIsRemovedAndAMissingFileRefused() throws Exception {
		Client client = Client.admin();
		client.upload("import", "fileName", "broken.zip", "no zip".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, client.status());
		String[] left = TEMP.list((dir, name) -> name.startsWith("broken.zip"));
		assertEquals(0, left == null ? 0 : left.length);

		String answer = client.call("import");
		assertEquals(500, client.status());
		assertTrue(answer, answer.contains("UJSException"));
	}
}
