/*
 * Imports a ware's marking rows from KTCG313, as FccpWareTableImport calls it. execute sets name,
 * path and context, registers four mappings, then calls the inherited select.
 */
package com.torvaren.customs.activity.imports.fccp;

import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class FccpMarkingsTableImport extends TableImport {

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
		addFieldImport("G31_NT",  new FieldImport("G31_NT", "name", null));
		addFieldImport("G31_MT",  new FieldImport("G31_MT", "description", null));
		// Only G31_KT has a cast object, CastDoubleToShort; G31_EI fills the dotted path
		// unit.short without one.
		addFieldImport("G31_KT",  new FieldImport("G31_KT", "quantity", new CastDoubleToShort()));
		addFieldImport("G31_EI",  new FieldImport("G31_EI", "unit.short",null));
	}

}
