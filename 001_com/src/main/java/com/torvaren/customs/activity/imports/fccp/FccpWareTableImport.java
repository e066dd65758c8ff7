/*
 * Imports the wares of one declaration and then each ware's nested tables. execute sets name, path
 * and context, registers the column mappings and runs the inherited select; FccpTableImport then
 * calls executeCollection on the same object. For every ware wrapper, executeCollection stores the
 * instance, reads DOP_NOMER, NOMER_GTD and wareIndex, and hands them to the inherited
 * selectCollection to fill six collections from tables KTCG40, KTCG44, KTCG47, KTCGB, KTCG313 and
 * KTCG316.
 */
package com.torvaren.customs.activity.imports.fccp;

import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.InstanceWrapper;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import org.configurator.Instance;

public class FccpWareTableImport extends TableImport {

	@Override
	public void execute(Context ctx, String name, String path)
			throws ImportException {
		setName(name);
		setPath(path);
		setContext(ctx);
		define();
		select();
	}

	/**
	 * Walks the wrappers produced by select, so it runs only after execute; each ware is stored
	 * before its nested tables are read.
	 */
	public void executeCollection() throws ImportException {
		for (InstanceWrapper wr : getWrappers()) {
			wr.getInstance().store();

			FieldImport fid = wr.getFieldImport("DOP_NOMER");
			Object dop = fid.getValue();

			FieldImport fin = wr.getFieldImport("NOMER_GTD");
			Object nomer = fin.getValue();

			// wareIndex comes from column g32 through CastDoubleToShort and goes with the two
			// identifiers to every nested read; toString is called on dop and nomer, so a null
			// value throws NullPointerException.
			Short index = Util.get(wr.getInstance(), "wareIndex");

			// Вложенные таблицы товара
			Instance in = wr.getInstance();
			selectCollection(new FccpAdditionalDocumentsTableImport(), in,
					"addDoc", "KTCG40", dop.toString(), nomer.toString(),
					index, true);
			selectCollection(new FccpDocumentsTableImport(), in, "documents",
					"KTCG44", dop.toString(), nomer.toString(), index, true);
			// Payments, markings and containers get false as the last argument, the other three
			// true; FccpTableImport.addPayment later stores every instance in a ware's payments
			// collection.
			selectCollection(new FccpPaymentsTableImport(), in, "payments",
					"KTCG47", dop.toString(), nomer.toString(), index, false);
			selectCollection(new FccpCalculationDetailsTableImport(), in,
					"calculationDetalis", "KTCGB", dop.toString(),
					nomer.toString(), index, true);
			selectCollection(new FccpMarkingsTableImport(), in, "markings",
					"KTCG313", dop.toString(), nomer.toString(), index, false);
			selectCollection(new FccpContainersTableImport(), in, "containers",
					"KTCG316", dop.toString(), nomer.toString(), index, false);
		}
	}

	private void define() {
		// The key is G32 while the column passed to FieldImport is g32; every other key in this
		// method equals its column name.
		addFieldImport("G32",
				new FieldImport("g32", "wareIndex", new CastDoubleToShort()));
		addFieldImport(
				"G32_GTD",
				new FieldImport("G32_GTD", "cargoWareIndex",
						new CastDoubleToShort()));
		addFieldImport("G33", new FieldImport("G33", "nomenclature.code", null));
		addFieldImport("G312", new FieldImport("G312", "description", null));
		addFieldImport("G314", new FieldImport("G314", "liabilityDate", null));
		addFieldImport("G311", new FieldImport("G311", "placeAmount", null));
		addFieldImport(
				"G318",
				new FieldImport("G318", "placeKind",
						null));
		addFieldImport("G315B",	new FieldImport("G315B", "quantity", new CastToDouble()));
		addFieldImport("G317B", new FieldImport("G317B", "unit.short", null));
		
		addFieldImport("G315A",	new FieldImport("G315A", "dueQuantity", new CastToDouble()));
		addFieldImport("G317A",	new FieldImport("G317A", "unitDue.short", null));
		addFieldImport("G34", new FieldImport("G34", "country.code", null));
		addFieldImport("G35", new FieldImport("G35", "grossWeight",
				new CastToDouble()));
		addFieldImport("G38", new FieldImport("G38", "netWeight",
				new CastToDouble()));
		addFieldImport("G361",
				new FieldImport("G361", "privilege1.code", null));
		addFieldImport("G362",
				new FieldImport("G362", "privilege2.code", null));
		addFieldImport("G363",
				new FieldImport("G363", "privilege3.code", null));
		addFieldImport("G364",
				new FieldImport("G364", "privilege4.code", null));
		addFieldImport("G41", new FieldImport("G41", "unitAmount",
				new CastToDouble()));
		// unitAdd receives both a short form from G41B and a code from G41A.
		addFieldImport("G41B",
				new FieldImport("G41B", "unitAdd.short", null));
		addFieldImport("G41A",
				new FieldImport("G41A", "unitAdd.code", null));	
		addFieldImport("G42", new FieldImport("G42", "invoiceCost",
				new CastToDouble()));
		addFieldImport(
				"G43",
				new FieldImport("G43", "costMethod.code",
						null));
		addFieldImport("G451", new FieldImport("G451", "correctCustomCost",
				new CastToDouble()));
		addFieldImport("G451GTD", new FieldImport("G451GTD","customCost", new CastToDouble()));
		addFieldImport("G46", new FieldImport("G46", "statisticCost",new CastToDouble()));
		addFieldImport("G47SUM",	new FieldImport("G47SUM", "extraChargeRUB", new CastToDouble()));
		addFieldImport("G47DSUM",	new FieldImport("G47DSUM", "extraChargeUSD", new CastToDouble()));
		addFieldImport("G371",
				new FieldImport("G371", "currRegime.code", null));
		addFieldImport("G372",
				new FieldImport("G372", "prevRegime.code", null));
	}

}
