/*
 * Imports marking rows using four column mappings registered before select. G31_NT goes to name
 * and G31_MT to description. G31_EI fills the short attribute of a nested unit, and G31_KT fills
 * quantity after the double-to-short cast.
 */
package com.torvaren.customs.activity.imports.cargo;

import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class MarkingsTableImport extends TableImport {

	@Override
	public void execute(Context ctx, String name, String path) throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
	}

	private void define() {
		addFieldImport("G31_NT", new FieldImport("G31_NT", "name", null));
		addFieldImport("G31_MT", new FieldImport("G31_MT", "description", null));
		addFieldImport("G31_KT", new FieldImport("G31_KT", "quantity", new CastDoubleToShort()));
		addFieldImport("G31_EI", new FieldImport("G31_EI", "unit.short", null));
	}
}
