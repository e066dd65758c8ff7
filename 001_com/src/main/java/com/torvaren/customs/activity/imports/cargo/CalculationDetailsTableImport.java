/*
 * Imports calculation detail rows. execute records the name, path and context, registers ten
 * column mappings, then calls select. Most columns land on nested code paths such as payment.code,
 * currency.code, mode.code, payer.code and bank.code. GB1 is cast to a double for sum, and GB5 and
 * GB6 pass through the date cast into docDate and acceptDate.
 */
package com.torvaren.customs.activity.imports.cargo;

import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class CalculationDetailsTableImport extends TableImport {

	@Override
	public void execute(Context ctx, String name, String path) throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
	}

	private void define() {
		addFieldImport("GB", new FieldImport("GB", "payment.code", null));
		addFieldImport("GB1", new FieldImport("GB1", "sum", new CastToDouble()));
		addFieldImport("GB3", new FieldImport("GB3", "currency.code", null));
		addFieldImport("GB4", new FieldImport("GB4", "numberDoc", null));
		addFieldImport("GB5", new FieldImport("GB5", "docDate", new CastDateToDate()));
		addFieldImport("GB2", new FieldImport("GB2", "mode.code", null));
		addFieldImport("GB_UNN", new FieldImport("GB_UNN", "payer.code", null));
		// GB_RC goes straight to accountCode, while the neighbouring GB_MFO fills the code of a
		// nested bank object.
		addFieldImport("GB_RC", new FieldImport("GB_RC", "accountCode", null));
		addFieldImport("GB_MFO", new FieldImport("GB_MFO", "bank.code", null));
		addFieldImport("GB6", new FieldImport("GB6", "acceptDate", new CastDateToDate()));
	}
}
