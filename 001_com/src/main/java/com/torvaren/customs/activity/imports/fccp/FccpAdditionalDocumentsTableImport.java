/*
 * Maps columns G40ND and G40NT of each imported row onto accessNumber and wareNumber, the second
 * through CastDoubleToShort. execute stores name, path and context, then define registers both
 * mappings before the inherited select runs; FccpWareTableImport runs this import on table KTCG40.
 */
package com.torvaren.customs.activity.imports.fccp;

import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class FccpAdditionalDocumentsTableImport extends TableImport {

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
		addFieldImport("G40ND",  new FieldImport("G40ND", "accessNumber", null));
		addFieldImport("G40NT",  new FieldImport("G40NT", "wareNumber", new CastDoubleToShort()));
	}

}
