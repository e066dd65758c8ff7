/*
 * Stand-in for the DANS DBF library (nl.knaw.dans.common:dans-dbf-lib), which no registry serves:
 * the few members the CsvJdbc driver (org.relique.jdbc.dbf.DbfReader) reaches by reflection to
 * read dBase tables (a connection "jdbc:relique:csv:DIR?fileExtension=.DBF" reads DIR/NAME.DBF as
 * the table NAME). It reads dBase III/IV files: the header, the field descriptors and the fixed
 * length records; memo fields, kept in a file of their own, are read as their block number.
 */
package nl.knaw.dans.common.dbflib;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dBase table (.DBF file), read whole on open. Its texts are decoded in the given charset or,
 * without one, in the code page its header's language driver byte names (Cp1251 for the Russian
 * Windows drivers, otherwise the DOS code page Cp866).
 */
public class Table {

	private final File file;

	private final String charsetName;

	private ByteBuffer data;

	private Charset charset;

	private int headerLength;

	private int recordLength;

	private int recordCount;

	private final List<Field> fields = new ArrayList<Field>();

	private final Map<String, Field> byName = new LinkedHashMap<String, Field>();

	public Table(File file) {
		this(file, null);
	}

	public Table(File file, String charsetName) {
		this.file = file;
		this.charsetName = charsetName;
	}

	public void open() throws IOException {
		data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		recordCount = data.getInt(4);
		headerLength = data.getShort(8) & 0xFFFF;
		recordLength = data.getShort(10) & 0xFFFF;
		int driver = data.get(29) & 0xFF;
		charset = Charset.forName(charsetName != null ? charsetName : driver == 0xC9 || driver == 0x57 ? "Cp1251" : "Cp866");
		fields.clear();
		byName.clear();
		for (int at = 32; at + 32 <= headerLength && data.get(at) != 0x0D; at += 32) {
			int end = 0;
			while (end < 11 && data.get(at + end) != 0) {
				end++;
			}
			String name = new String(data.array(), at, end, charset).trim().toUpperCase();
			Field field = new Field(name, Type.of((char) data.get(at + 11)), data.get(at + 16) & 0xFF);
			fields.add(field);
			byName.put(name, field);
		}
	}

	public List<Field> getFields() {
		return Collections.unmodifiableList(fields);
	}

	public int getRecordCount() {
		return recordCount;
	}

	/** The record at index (0-based); its first byte, the deletion mark, is skipped. */
	public Record getRecordAt(int index) {
		if (index < 0 || index >= recordCount) {
			throw new IndexOutOfBoundsException("No record " + index + " in " + file.getName());
		}
		int at = headerLength + index * recordLength + 1;
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Field field : fields) {
			values.put(field.getName(), new String(data.array(), at, field.getLength(), charset));
			at += field.getLength();
		}
		return new Record(byName, values);
	}

	public void close() {
		data = null;
	}
}
