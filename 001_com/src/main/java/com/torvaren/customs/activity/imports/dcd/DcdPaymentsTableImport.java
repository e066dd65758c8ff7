/*
 * Imports payment rows from dkd_G47 for one ware: seven columns fill mode, basis, rate, unit,
 * payment sum, feature code and payment date, with the three numeric ones cast to double.
 * DcdWareTableImport adds the rows to the ware without storing them. DcdTableImport.addPayment
 * later copies each row into the declaration's payments and stores it. execute registers the
 * mappings before select.
 */
package com.torvaren.customs.activity.imports.dcd;

import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class DcdPaymentsTableImport extends TableImport {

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
		addFieldImport("G471", new FieldImport("G471", "mode.code", null));
		addFieldImport("G472", new FieldImport("G472", "basis", new CastToDouble()));
		addFieldImport("G473", new FieldImport("G473", "rate", new CastToDouble()));
		addFieldImport("G4731", new FieldImport("G4731", "unit", null));
		addFieldImport("G474", new FieldImport("G474", "paymentSum", new CastToDouble()));
		addFieldImport("G475", new FieldImport("G475", "featureCode.code", null));
		addFieldImport("G482", new FieldImport("G482", "paymentDate481", new CastDateToDate()));
	}

}
