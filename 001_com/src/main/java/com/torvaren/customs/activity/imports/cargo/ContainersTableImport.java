/*
 * Maps a single column, G316_NK, onto the number attribute with no cast. execute sets name, path
 * and context, registers that mapping and then runs select.
 */
package com.torvaren.customs.activity.imports.cargo;

import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class ContainersTableImport extends TableImport {

	@Override
	public void execute(Context ctx, String name, String path) throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
	}

	private void define() {
		addFieldImport("G316_NK", new FieldImport("G316_NK", "number", null));
	}
}
