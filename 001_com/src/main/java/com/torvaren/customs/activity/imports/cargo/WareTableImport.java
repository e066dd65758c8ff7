/*
 * Imports the ware rows of a cargo declaration and then, ware by ware, the child tables attached
 * to each. execute sets the table name, path and context, registers the column-to-attribute
 * mappings and runs select. executeCollection has to run after that, because it walks the wrappers
 * that select produced. For each ware it stores the instance, reads the DOP_NOMER and NOMER_GTD
 * key values and the ware index, and uses them to fill five child collections from their own
 * tables.
 */
package com.torvaren.customs.activity.imports.cargo;

import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.InstanceWrapper;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import org.configurator.Instance;

public class WareTableImport extends TableImport {

    public void execute(Context context, String wareName, String path) throws ImportException {
        setName(wareName);
        setPath(path);
        setContext(context);
        define();
        select();
    }

    /**
     * Must be called after execute, and with no selected wrappers the loop does nothing. If either
     * key value is null, the toString calls below throw NullPointerException.
     */
    public void executeCollection() throws ImportException{
        for (InstanceWrapper wr : getWrappers()) {
            // Each ware is stored before any of its child collections are selected.
            wr.getInstance().store();
            
            FieldImport fid = wr.getFieldImport("DOP_NOMER");
            Object dop = fid.getValue();
            FieldImport fin = wr.getFieldImport("NOMER_GTD");
            Object nomer = fin.getValue();
            
            // wareIndex holds a Short because define converts column G32 with CastDoubleToShort,
            // so this cast matches that conversion.
            Short index = (Short) Util.get(wr.getInstance(), "wareIndex");
            Instance in = wr.getInstance();
            
            // Each call passes the child importer, the collection attribute on the ware, the
            // source table, the two key values and the ware index. The final flag is true for
            // additional documents and documents and false for payments, markings and containers.
            selectCollection(new AdditionalDocumentsTableImport(), in, "addDoc", "G40", dop.toString(), nomer.toString(), index, true);
            selectCollection(new DocumentsTableImport(), in, "documents", "G44", dop.toString(), nomer.toString(), index, true);
            selectCollection(new PaymentsTableImport(), in, "payments", "G47", dop.toString(), nomer.toString(), index, false);
            selectCollection(new MarkingsTableImport(), in, "markings", "G313", dop.toString(), nomer.toString(), index, false);
            selectCollection(new ContainersTableImport(), in, "containers", "G316", dop.toString(), nomer.toString(), index, false);
        }
    }
    
    /**
     * Maps each source column to an attribute path. A dotted path such as unit.short targets an
     * attribute of a referenced object, and a non-null cast converts the raw value first, for
     * example CastToDouble for quantities, weights and costs, or CastDateToDate for G314.
     */
    private void define() {
        addFieldImport("G311", new FieldImport("G311", "placeAmount", null));
        addFieldImport("G312", new FieldImport("G312", "description", null));
        addFieldImport("G314", new FieldImport("G314", "liabilityDate", new CastDateToDate()));
        addFieldImport("G315B", new FieldImport("G315B", "quantity", new CastToDouble()));
        addFieldImport("G315B1", new FieldImport("G315B1", "exciseQuantity", new CastToDouble()));
        addFieldImport("G315A", new FieldImport("G315A", "dueQuantity", new CastToDouble()));
        addFieldImport("G317B", new FieldImport("G317B", "unit.short", null));
        addFieldImport("G317B1", new FieldImport("G317B1", "unitExcise.short", null));
        addFieldImport("G317A", new FieldImport("G317A", "unitDue.short", null));
        addFieldImport("G316A", new FieldImport("G316A", "containerName", null));
        addFieldImport("G318", new FieldImport("G318", "placeKind", null));
        addFieldImport("G319", new FieldImport("G319", "volume.code", null));
        addFieldImport("G33", new FieldImport("G33", "nomenclature.code", null));
        addFieldImport("G32", new FieldImport("g32", "wareIndex", new CastDoubleToShort()));
        addFieldImport("G34", new FieldImport("G34", "country.code", null));
        addFieldImport("G35", new FieldImport("G35", "grossWeight", new CastToDouble()));
        addFieldImport("G38", new FieldImport("G38", "netWeight", new CastToDouble()));
        addFieldImport("G38A", new FieldImport("G38A", "netWeightNoPack", new CastToDouble()));
        addFieldImport("G361", new FieldImport("G361", "privilege1.code", null));
        addFieldImport("G362", new FieldImport("G362", "privilege2.code", null));
        addFieldImport("G363", new FieldImport("G363", "privilege3.code", null));
        addFieldImport("G364", new FieldImport("G364", "privilege4.code", null));
        addFieldImport("G41", new FieldImport("G41", "unitAmount", new CastToDouble()));
        addFieldImport("G41A", new FieldImport("G41A", "unitAdd.code", null));
        addFieldImport("G41B", new FieldImport("G41B", "unitAdd.short", null));
        addFieldImport("G42", new FieldImport("G42", "invoiceCost", new CastToDouble()));
        addFieldImport("G46", new FieldImport("G46", "statisticCost", new CastToDouble()));
        addFieldImport("G43", new FieldImport("G43", "costMethod.code", null));
        addFieldImport("G45", new FieldImport("G45", "customCost", new CastToDouble()));
    }

}
