/*
 * Maps g201, g202 and g205 onto conditionDelivery.code, conditionDelivery.ru and location.
 * FccpTableImport runs it against the declaration's own header table, limited to one DOP_NOMER and
 * NOMER_GTD pair; execute sets name, path and context, registers the mappings, then selects.
 */
package com.torvaren.customs.activity.imports.fccp;

import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class FccpConditionTableImport extends TableImport {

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
		addFieldImport("g201",  new FieldImport("g201", "conditionDelivery.code", null));
		addFieldImport("g202",  new FieldImport("g202", "conditionDelivery.ru", null));
		addFieldImport("g205",  new FieldImport("g205", "location", null));
	}

}
