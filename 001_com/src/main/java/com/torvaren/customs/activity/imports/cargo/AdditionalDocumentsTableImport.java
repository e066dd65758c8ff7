/*
 * Maps two source columns onto attributes of the imported instances: G40ND goes to accessNumber as
 * read, and G40NT goes to wareNumber after a double-to-short cast. execute stores the name, path
 * and context, registers both mappings, then runs select.
 */
package com.torvaren.customs.activity.imports.cargo;

import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class AdditionalDocumentsTableImport extends TableImport {

	@Override
	public void execute(Context ctx, String name, String path) throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
	}

	private void define() {
		addFieldImport("G40ND", new FieldImport("G40ND", "accessNumber", null));
		addFieldImport("G40NT", new FieldImport("G40NT", "wareNumber", new CastDoubleToShort()));
	}
}
