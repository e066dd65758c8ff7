/*
 * Imports rows whose G40ND and G40NT columns fill accessNumber and wareNumber, the second through
 * CastDoubleToShort. DcdWareTableImport reads them from dkd_G40 for each ware and stores each row.
 * execute records name, path and context, then registers the mappings before select reads rows.
 */
package com.torvaren.customs.activity.imports.dcd;

import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class DcdAdditionalDocumentsTableImport extends TableImport {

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
		addFieldImport("G40ND", new FieldImport("G40ND", "accessNumber", null));
		addFieldImport("G40NT", new FieldImport("G40NT", "wareNumber", new CastDoubleToShort()));
	}

}
