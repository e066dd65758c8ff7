/*
 * Imports rows whose G211 and G212 columns become borderTransport and country.code. DcdTableImport
 * runs it against the declaration's own table to fill the borderTransport collection. execute sets
 * name, path and context, then registers the mappings before select.
 */
package com.torvaren.customs.activity.imports.dcd;

import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class DcdBorderTransportTableImport extends TableImport{

	@Override
	public void execute(Context ctx, String name, String path)
			throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
	}

	private void define(){
		addFieldImport("G211", new FieldImport("G211", "borderTransport", null));
		addFieldImport("G212", new FieldImport("G212", "country.code", null));
	}

}
