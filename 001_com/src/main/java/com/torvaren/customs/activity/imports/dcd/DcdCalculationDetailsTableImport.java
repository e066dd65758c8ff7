/*
 * Imports calculation rows: six columns fill payment, sum, currency, document number, document
 * date and mode attributes, with GB1 cast to double and GB5 through CastDateToDate. DcdTableImport
 * reads these from dkd_GB for each declaration and stores every row into calculationDetalis.
 * execute records name, path and context and registers the mappings in define before select reads
 * them.
 */
package com.torvaren.customs.activity.imports.dcd;

import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class DcdCalculationDetailsTableImport extends TableImport {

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
		addFieldImport("GBN", new FieldImport("GBN", "payment.code", null));
		addFieldImport("GB1", new FieldImport("GB1", "sum", new CastToDouble()));
		addFieldImport("GB3", new FieldImport("GB3", "currency.code", null));
		addFieldImport("GB4", new FieldImport("GB4", "numberDoc", null));
		addFieldImport("GB5", new FieldImport("GB5", "docDate", new CastDateToDate()));
		addFieldImport("GB2", new FieldImport("GB2", "mode.code", null));
	}
}
