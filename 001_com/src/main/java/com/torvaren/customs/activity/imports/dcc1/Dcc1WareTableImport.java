/*
 * Imports the wares of a declaration and then each ware's positions. execute reads the ware rows
 * with the column mappings from define. executeCollection must follow it: it stores each ware and
 * selects that ware's positions from the DTC1_gg table by the DOP_NOMER and NOMER_GTD values and
 * the ware index. Dcc1TableImport calls both, in that order, for every declaration.
 */
package com.torvaren.customs.activity.imports.dcc1;

import com.torvaren.customs.activity.imports.CastCurrencyRatio;
import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.InstanceWrapper;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import org.configurator.Instance;

public class Dcc1WareTableImport extends TableImport {

    public void execute(Context context, String wareName, String path) throws ImportException {
        setName(wareName);
        setPath(path);
        setContext(context);
        define();
        select();
    }

    /**
     * Does nothing when no wares were selected. A null key value makes the toString calls below
     * throw NullPointerException.
     */
    public void executeCollection() throws ImportException {
        for (InstanceWrapper wr : getWrappers()) {
            // Each ware is stored before its positions are selected.
            wr.getInstance().store();

            FieldImport fid = wr.getFieldImport("DOP_NOMER");
            Object dop = fid.getValue();
            FieldImport fin = wr.getFieldImport("NOMER_GTD");
            Object nomer = fin.getValue();
            // The cast matches define, where G32 is converted with CastDoubleToShort.
            Short index = (Short) Util.get(wr.getInstance(), "wareIndex");
            Instance in = wr.getInstance();

            // Positions are matched to this ware through its index as well as the two declaration
            // keys.
            selectCollection(new Dcc1PositionsTableImport(), in, "positions", "DTC1_gg", dop.toString(), nomer
                    .toString(), index, true);
        }
    }

    private void define() {
        addFieldImport("G32", new FieldImport("g32", "wareIndex", new CastDoubleToShort()));
        // Two indexes are kept, wareIndex from G32 and wareCargoNumber from G32_GTD, and both are
        // converted to Short.
        addFieldImport("G32_GTD", new FieldImport("G32_GTD", "wareCargoNumber", new CastDoubleToShort()));
        addFieldImport("G33", new FieldImport("G33", "nomenclature.code", null));

        addFieldImport("G221", new FieldImport("G221", "currency.code", null));
        // The currency ratio has its own cast, while the rate in g23 becomes a Double written to
        // the currency attribute of currencyRate.
        addFieldImport("g23a", new FieldImport("g23a", "currencyRatio", new CastCurrencyRatio()));
        addFieldImport("g23", new FieldImport("g23", "currencyRate.currency", new CastToDouble()));

        addFieldImport("G42", new FieldImport("G42", "invoiceCost", new CastToDouble()));

        // The amount columns are grouped by prefix GA, GB and GV, each group with its own total
        // (totalRubCost, totalBCost, totalVCost). All of them are read through CastToDouble except
        // GB17 deliveryPoint, which is taken as it is.
        addFieldImport("GA11A", new FieldImport("GA11A", "contractCost", new CastToDouble()));
        addFieldImport("GA11B", new FieldImport("GA11B", "indirectCost", new CastToDouble()));
        addFieldImport("GA12", new FieldImport("GA12", "totalRubCost", new CastToDouble()));

        addFieldImport("GB13A", new FieldImport("GB13A", "commissionCost", new CastToDouble()));
        addFieldImport("GB13B", new FieldImport("GB13B", "containerCost", new CastToDouble()));
        addFieldImport("GB14A", new FieldImport("GB14A", "stuffCost", new CastToDouble()));
        addFieldImport("GB14B", new FieldImport("GB14B", "equipmentCost", new CastToDouble()));
        addFieldImport("GB14V", new FieldImport("GB14V", "spendCost", new CastToDouble()));
        addFieldImport("GB14G", new FieldImport("GB14G", "engineerCost", new CastToDouble()));
        addFieldImport("GB15", new FieldImport("GB15", "licenseCost", new CastToDouble()));
        addFieldImport("GB16", new FieldImport("GB16", "resale", new CastToDouble()));
        addFieldImport("GB17", new FieldImport("GB17", "deliveryPoint", null));
        addFieldImport("GB17A", new FieldImport("GB17A", "transportationCost", new CastToDouble()));
        addFieldImport("GB17B", new FieldImport("GB17B", "shipmentCost", new CastToDouble()));
        addFieldImport("GB17V", new FieldImport("GB17V", "insuranceCost", new CastToDouble()));
        addFieldImport("GB18", new FieldImport("GB18", "totalBCost", new CastToDouble()));

        addFieldImport("GV19", new FieldImport("GV19", "montageCost", new CastToDouble()));
        addFieldImport("GV20", new FieldImport("GV20", "deliveryRBCost", new CastToDouble()));
        addFieldImport("GV21", new FieldImport("GV21", "dutyCustomsCost", new CastToDouble()));
        addFieldImport("GV22", new FieldImport("GV22", "totalVCost", new CastToDouble()));

        addFieldImport("G23AT", new FieldImport("G23AT", "customsRubCost", new CastToDouble()));
        addFieldImport("G23BT_KD", new FieldImport("G23BT_KD", "currencyExchange", new CastToDouble()));
        addFieldImport("G23BT", new FieldImport("G23BT", "customsContractCost", new CastToDouble()));
    }

}
