/*
 * Imports delivery condition rows by mapping four columns, none of them cast. g201 and g202 fill
 * the code and ru attributes of conditionDelivery, g205 fills location, and g206 fills
 * supplyWare.code. execute sets name, path and context, defines the mappings, then selects.
 */
package com.torvaren.customs.activity.imports.cargo;

import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class ConditionTableImport extends TableImport {

	@Override
	public void execute(Context ctx, String name, String path) throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
	}

	private void define() {
		addFieldImport("g201", new FieldImport("g201", "conditionDelivery.code", null));
		addFieldImport("g202", new FieldImport("g202", "conditionDelivery.ru", null));
		addFieldImport("g205", new FieldImport("g205", "location", null));
		addFieldImport("g206", new FieldImport("g206", "supplyWare.code", null));
	}
}
