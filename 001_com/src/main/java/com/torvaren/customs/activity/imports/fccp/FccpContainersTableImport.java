/*
 * Imports container rows with one mapping, G316_NK onto number without a cast object.
 * FccpWareTableImport runs it on KTCG316 for each ware, and execute sets name, path and context,
 * defines, then selects.
 */
package com.torvaren.customs.activity.imports.fccp;

import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class FccpContainersTableImport extends TableImport {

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
		addFieldImport("G316_NK",  new FieldImport("G316_NK", "number", null));
	}

}
