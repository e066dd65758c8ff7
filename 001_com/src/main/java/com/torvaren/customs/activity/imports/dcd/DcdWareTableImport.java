/*
 * Imports the wares of one declaration and, through executeCollection, the rows attached to each
 * ware. DcdTableImport calls execute through its own selectCollection, which sets the key
 * condition, and then calls executeCollection. execute fills the wrappers that executeCollection
 * walks, so it runs first. For each ware, executeCollection stores the ware and loads additional
 * documents, documents and payments from dkd_G40, dkd_G44 and dkd_G47.
 */
package com.torvaren.customs.activity.imports.dcd;

import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.InstanceWrapper;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import org.configurator.Instance;

public class DcdWareTableImport extends TableImport {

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
	 * Each ware is stored before its children are loaded. The declaration key and the ware's
	 * wareIndex go to every child query. A ware with no wareIndex throws NullPointerException at
	 * index.shortValue(). Payments are passed with store false and are stored later by
	 * DcdTableImport.addPayment.
	 */
	public void executeCollection() throws ImportException {
		for(InstanceWrapper wrapper : getWrappers()){
			wrapper.getInstance().store();
			FieldImport dopField = wrapper.getFieldImport("DOP_NOMER");
			Object dop = dopField.getValue();
			FieldImport nomerField = wrapper.getFieldImport("NOMER_GTD");
			Object nomer = nomerField.getValue();
			Short index = (Short) Util.get(wrapper.getInstance(), "wareIndex");
			Instance instance = wrapper.getInstance();
			//Дополнительные документы
			selectCollection(new DcdAdditionalDocumentsTableImport(), instance, "addDoc", "dkd_G40", dop.toString(), nomer.toString(), index.shortValue(), true);
			//документы
			selectCollection(new DcdDocumentsTableImport(), instance, "documents", "dkd_G44", dop.toString(), nomer.toString(), index.shortValue(), true);
			//платежи
			//Платежи уже не сохраняем, это делается далее
			selectCollection(new DcdPaymentsTableImport(), instance, "payments", "dkd_G47", dop.toString(), nomer.toString(), index.shortValue(), false);
		}
	}
	
	/**
	 * Maps ware columns to attributes. wareIndex, cast through CastDoubleToShort, is the value
	 * executeCollection reads back to key each ware's child rows.
	 */
	private void define(){
		addFieldImport("G32", new FieldImport("g32", "wareIndex", new CastDoubleToShort()));
		addFieldImport("G33", new FieldImport("G33", "nomenclature.code", null));
		addFieldImport("G312", new FieldImport("G312", "nomenclature.longName", null));
		addFieldImport("G313", new FieldImport("G313", "markingsValue1", null));
		addFieldImport("G311", new FieldImport("G311", "placeAmount", null));
		addFieldImport("G318", new FieldImport("G318", "placeKind", null));
		addFieldImport("G316A", new FieldImport("G316A", "containerName", null));
		addFieldImport("G316", new FieldImport("G316", "containerValue1", null));
		addFieldImport("G315B", new FieldImport("G315B", "quantity", new CastToDouble()));
		addFieldImport("G317B", new FieldImport("G317B", "unit.short", null));
		addFieldImport("G315A", new FieldImport("G315A", "dueQuantity", new CastToDouble()));
		addFieldImport("G317A", new FieldImport("G317A", "unitDue.short", null));
		addFieldImport("G35", new FieldImport("G35", "grossWeight", new CastToDouble()));
		addFieldImport("G38", new FieldImport("G38", "netWeight", new CastToDouble()));
		addFieldImport("G41", new FieldImport("G41", "unitAmount", new CastToDouble()));
		addFieldImport("G41B", new FieldImport("G41B", "unitAdd.short", null));
		addFieldImport("G41A", new FieldImport("G41A", "unitAdd.code", null));
		addFieldImport("G42", new FieldImport("G42", "invoiceCost", new CastToDouble()));
		addFieldImport("G451", new FieldImport("G451", "customCost", new CastToDouble()));
		addFieldImport("G46", new FieldImport("G46", "statisticCost", new CastToDouble()));
	}
}
