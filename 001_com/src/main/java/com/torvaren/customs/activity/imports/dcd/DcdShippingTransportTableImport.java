/*
 * Imports vehicle rows from dkd_G18, mapping G181A, G181B and G182 to number1, number2 and
 * country.code. DcdTableImport then sets transportType to 0 on each instance and stores it. The
 * mappings are registered before select.
 */
package com.torvaren.customs.activity.imports.dcd;

import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class DcdShippingTransportTableImport extends TableImport {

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
		addFieldImport("G181A", new FieldImport("G181A", "number1", null));
		addFieldImport("G181B", new FieldImport("G181B", "number2", null));
		addFieldImport("G182", new FieldImport("G182", "country.code", null));
	}
}
