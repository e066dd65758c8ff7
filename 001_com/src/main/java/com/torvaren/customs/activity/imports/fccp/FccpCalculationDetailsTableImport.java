/*
 * Imports calculation-detail rows, which FccpWareTableImport reads from KTCGB into a ware's
 * calculationDetalis collection. execute sets name, path and context, lets define register six
 * mappings, then calls the inherited select.
 */
package com.torvaren.customs.activity.imports.fccp;

import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class FccpCalculationDetailsTableImport extends TableImport {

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
		// GBN, GB3 and GB2 target dotted code paths; only GB1 (CastToDouble) and GB5
		// (CastDateToDate) carry a cast object.
		addFieldImport("GBN",  new FieldImport("GBN", "payment.code", null));
		addFieldImport("GB1",  new FieldImport("GB1", "sum", new CastToDouble()));
		addFieldImport("GB3",  new FieldImport("GB3", "currency.code", null));
		addFieldImport("GB4",  new FieldImport("GB4", "numberDoc", null));
		addFieldImport("GB5",  new FieldImport("GB5", "docDate", new CastDateToDate()));
		addFieldImport("GB2",  new FieldImport("GB2", "mode.code", null));
	}

}
