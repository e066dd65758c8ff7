/*
 * importInstance() lists the directory, turns each mapped file into a TableImport through
 * defineDeclaration, opens one CSV-driver JDBC connection over the directory with .DBF as the file
 * extension, and runs each import on it, gathering the instances they produce. The overload that
 * takes an Instance runs a single import into that given instance instead. The name-to-class table
 * is static and shared, and each created TableImport gets its table name through setName before
 * execute. Connections are opened per call and closed in finally.
 */
package com.torvaren.customs.activity.imports;

import com.torvaren.ujs.engine.Context;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.configurator.Instance;

/**
 * Reads the dBase files in one directory through a JDBC driver for them and runs a TableImport
 * for each file whose base name is a key in mapping. It is also its own filter, accepting only
 * non-directory .DBF files.
 */
public	class Importer implements FileFilter{
	private static Logger log = Logger.getLogger(Importer.class);
	
	private Context ctx = null;
	
	private String path = null;

	/**
	 * Keys are upper-case file names without extension, since defineDeclaration upper-cases names
	 * before the lookup; a lower-case key would never match. Several declaration tables share one
	 * import class, which tells them apart by the name set on it.
	 */
	private static Map<String,String> mapping = new HashMap<String,String>();
	
	static {
		mapping.put("DECL","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		mapping.put("DECL02","com.torvaren.customs.activity.imports.cargo.CargoTableImport");	
		mapping.put("DECL03","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		mapping.put("DECL04","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		mapping.put("DECL06","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		mapping.put("DECL07","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		mapping.put("DECL09","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		mapping.put("DECL0M","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		mapping.put("DECL0X","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		mapping.put("DECL0Z","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		mapping.put("DECL1C","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		mapping.put("DECL2C","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		mapping.put("DECL0R","com.torvaren.customs.activity.imports.cargo.CargoTableImport");
		
		mapping.put("DKD_DECL","com.torvaren.customs.activity.imports.dcd.DcdTableImport");
		mapping.put("DTC1","com.torvaren.customs.activity.imports.dcc1.Dcc1TableImport");
		mapping.put("DTC2","com.torvaren.customs.activity.imports.dcc2.Dcc2TableImport");
		
		mapping.put("KTC1","com.torvaren.customs.activity.imports.fccp.FccpTableImport");
		
		mapping.put("Y002TS2","com.torvaren.customs.activity.imports.utilization.UtilizationTableImport");

	}
	
	public Importer(Context ctx, String path) {
		this.ctx = ctx;
		this.path = path;
	}
	
	/**
	 * Returns a fixed ODBC-style driver name; the connections in this class are opened through the
	 * CSV JDBC driver.
	 */
	public String getDriverName() {
		return "{Microsoft dBase Driver (*.dbf)}";
	}
	
	public Collection<Instance> importInstance() throws ImportException {
		Connection con = null;
		Collection<Instance> col = new LinkedList<Instance>();
		try {
			// Files are resolved and import classes created before the driver loads, so an unknown
			// class fails before any connection is opened.
			List<TableImport> list = defineDeclaration();
			// Loading the class registers the driver with DriverManager, which the connection URL
			// on the next line relies on.
			Class.forName("org.relique.jdbc.csv.CsvDriver");
			con = DriverManager.getConnection("jdbc:relique:csv:" + this.path + "?fileExtension=.DBF");
			// All imports share one connection and run in the order listFiles returned the files,
			// an order File does not fix.
			for (TableImport im : list) {
				im.setConnection(con);
				im.execute(this.ctx, im.getName(), path);
				col.addAll(im.getInstances());
			}

		} catch (Exception ex) {
			// Any failure, even in a single table, stops the remaining imports and discards the
			// instances already gathered; it leaves as an ImportException.
			log.error("Невозможно импортировать декларацию.", ex);

			throw new ImportException("Невозможно импортировать декларацию.", ex);
		} finally {
			// Errors while closing are swallowed so they cannot replace the exception thrown
			// above.
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (Exception ex) {
			}

		}
		return col;
	}

	/**
	 * Runs only when the directory holds exactly one mapped .DBF file; with none or several it
	 * returns without doing anything or throwing. The given instance reaches the import inside a
	 * single InstanceWrapper, and nothing is returned.
	 */
	public void importInstance(Instance in) throws ImportException {
		Connection con = null;

		try {
			List<TableImport> list = defineDeclaration();

			if (list.size() == 1) {
				TableImport im = list.get(0);

				Class.forName("org.relique.jdbc.csv.CsvDriver");
				con = DriverManager.getConnection("jdbc:relique:csv:" + this.path + "?fileExtension=.DBF");
				im.setConnection(con);

				List<InstanceWrapper> wrappers = new LinkedList<InstanceWrapper>();
				InstanceWrapper wr = new InstanceWrapper();
				wr.setInstance(in);
				wrappers.add(wr);
				im.setWrappers(wrappers);
				im.execute(ctx, im.getName(), path);
			}

		} catch (Exception ex) {
			log.error("Невозможно импортировать декларацию.", ex);

			throw new ImportException("Невозможно импортировать декларацию.", ex);
		} finally {
			try {
				if (con != null && !con.isClosed()) {
					con.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Builds an unconnected TableImport for each .DBF file whose base name is a key in mapping,
	 * skipping other files. If path is not a readable directory, listFiles returns null and the
	 * list comes back empty.
	 */
	private List<TableImport> defineDeclaration() throws ImportException {
		List<TableImport> all = new LinkedList<TableImport>();

		File dir = new File(path);
		File[] list = dir.listFiles(this);

		if (list != null) {
			for (File f : list) {
				
				String name = f.getName().toUpperCase();
				// Cuts at the first ".DBF", so "decl02.dbf" becomes "DECL02"; accept ensures the
				// suffix is present, so indexOf is never -1 here.
				name = name.substring(0, name.indexOf(".DBF"));
				String clazz = mapping.get(name);
				
				if (clazz != null) {
					try {
						// Each class needs a public no-argument constructor; a failure to load or
						// create one stops the scan with ImportException.
						TableImport ti = (TableImport) Class.forName(clazz).newInstance();
						ti.setName(name);
						all.add(ti);
					} catch (Exception ex) {
						throw new ImportException("Невозможно импортировать декларацию.", ex);
					}
				}
			}
		}

		return all;
	}

	/**
	 * Accepts files, not directories, whose names end in .DBF in any letter case, such as
	 * "decl.dbf".
	 */
	public boolean accept(File pathname) {
		if (pathname.isDirectory()) {
			return false;
		}
		String name = pathname.getName().toUpperCase();
		if (name.endsWith(".DBF")) {
			return true;
		}
		return false;
	}
}
