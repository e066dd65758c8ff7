/*
 * Imports a ware's document rows, read by FccpWareTableImport from KTCG44: G44KD fills reg.code,
 * G44ND fills number, and G44DD fills date through CastDateToDate. execute sets name, path and
 * context and registers these mappings before calling select.
 */
package com.torvaren.customs.activity.imports.fccp;

import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class FccpDocumentsTableImport extends TableImport {

	@Override
	public void execute(Context ctx, String name, String path)
			throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
	}

	private void define() {
		addFieldImport("G44KD",  new FieldImport("G44KD", "reg.code", null));
		addFieldImport("G44ND",  new FieldImport("G44ND", "number", null));
		addFieldImport("G44DD",  new FieldImport("G44DD", "date", new CastDateToDate()));
	}

}
