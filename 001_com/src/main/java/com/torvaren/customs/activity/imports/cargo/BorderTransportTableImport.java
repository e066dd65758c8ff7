/*
 * Imports border transport rows using four column mappings, none of which has a cast. G213, G214
 * and G211 fill code, name and borderTransport, and G212 fills the nested country.code path. The
 * mappings are registered after name, path and context are set and before select runs.
 */
package com.torvaren.customs.activity.imports.cargo;

import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class BorderTransportTableImport extends TableImport {

	@Override
	public void execute(Context ctx, String name, String path) throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
	}

	private void define() {
		addFieldImport("G213", new FieldImport("G213", "code", null));
		addFieldImport("G214", new FieldImport("G214", "name", null));
		addFieldImport("G211", new FieldImport("G211", "borderTransport", null));
		addFieldImport("G212", new FieldImport("G212", "country.code", null));
	}
}
