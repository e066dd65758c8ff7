/*
 * Imports border-transport rows by mapping G213, G214 and G211 onto code, name and
 * borderTransport, and G212 onto the dotted path country.code, none with a cast object. execute
 * sets name, path and context and registers these mappings before calling select.
 */
package com.torvaren.customs.activity.imports.fccp;

import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class FccpBorderTransportTableImport extends TableImport {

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
		addFieldImport("G213",  new FieldImport("G213", "code", null));
		addFieldImport("G214",  new FieldImport("G214", "name", null));
		addFieldImport("G211",  new FieldImport("G211", "borderTransport", null));
		addFieldImport("G212",  new FieldImport("G212", "country.code",null));
	}

}
