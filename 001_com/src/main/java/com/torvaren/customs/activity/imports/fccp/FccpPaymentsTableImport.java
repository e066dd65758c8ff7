/*
 * Imports a ware's payment rows from KTCG47. execute sets name, path and context, registers eight
 * mappings, then calls select. FccpWareTableImport fills each ware's payments collection with
 * these rows, and FccpTableImport.addPayment later adds every such payment to the declaration's
 * payments and stores it.
 */
package com.torvaren.customs.activity.imports.fccp;

import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class FccpPaymentsTableImport extends TableImport {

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
		addFieldImport("G471",  new FieldImport("G471", "mode.code", null));
		// G472, G473, G474, G47P and G47I go through CastToDouble; the other three mappings have
		// no cast object.
		addFieldImport("G472",  new FieldImport("G472", "basis", new CastToDouble()));
		addFieldImport("G473",  new FieldImport("G473", "rate", new CastToDouble()));
		addFieldImport("G4731",  new FieldImport("G4731", "unit", null));
		addFieldImport("G474",  new FieldImport("G474", "paymentSum", new CastToDouble()));
		addFieldImport("G475",  new FieldImport("G475", "featureCode.code", null));
		addFieldImport("G47P",  new FieldImport("G47P", "beforeSum", new CastToDouble()));
		addFieldImport("G47I",  new FieldImport("G47I", "subtraction", new CastToDouble()));
	}

}
