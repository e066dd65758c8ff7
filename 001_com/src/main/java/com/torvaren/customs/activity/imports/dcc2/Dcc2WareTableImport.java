/*
 * Imports the wares of a declaration and, for each ware, its positions. execute configures the
 * importer and selects rows using the mapping from define. executeCollection must then be called
 * on the loaded wrappers to store each ware and pull its positions from the DTC2_gg table, keyed
 * by the ware's DOP_NOMER, NOMER_GTD and wareIndex. Dcc2TableImport runs execute through its
 * selectCollection and calls executeCollection afterwards.
 */
package com.torvaren.customs.activity.imports.dcc2;

import com.torvaren.customs.activity.imports.CastCurrencyRatio;
import com.torvaren.customs.activity.imports.CastDoubleToInteger;
import com.torvaren.customs.activity.imports.CastDoubleToShort;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.InstanceWrapper;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import org.configurator.Instance;

public class Dcc2WareTableImport
    extends TableImport
{
  public void execute(Context ctx, String name, String path)
      throws ImportException
  {
    setName(name);
    setPath(path);
    setContext(ctx);
    define();
    select();
  }

  /**
   * Each ware is stored before its positions are requested. The request passes table DTC2_gg, the
   * ware's two document numbers read from its own field imports, its wareIndex as a short, and a
   * store flag of true.
   */
  public void executeCollection()throws ImportException{
    for (InstanceWrapper objW : getWrappers()) {
      objW.getInstance().store();
      FieldImport fi = objW.getFieldImport("DOP_NOMER");
      Object refNum = fi.getValue();
        FieldImport fin = objW.getFieldImport("NOMER_GTD");
        Object nGTD = fin.getValue();
      // wareIndex is read back as a Short, which relies on define converting G32 with
      // CastDoubleToShort. shortValue() unboxes it below, so a null index throws there.
      Short refOrder = (Short) Util.get(objW.getInstance(), "wareIndex");
      Instance in = objW.getInstance();

        selectCollection(new Dcc2PositionsTableImport(), in, "positions",
                    "DTC2_gg", refNum.toString(), nGTD.toString(), refOrder.shortValue(), true);
    }

  }

  /**
   * Maps ware columns to attributes with numeric conversions. Amounts become doubles, counts and
   * correction figures become integers, the two ware numbers become shorts, and the currency ratio
   * goes through CastCurrencyRatio. Codes are kept as read.
   */
  private void define() {
    addFieldImport("G32", new FieldImport("g32", "wareIndex",
                                          new CastDoubleToShort()));
    addFieldImport("G32_GTD", new FieldImport("G32_GTD", "wareCargoNumber",
                                          new CastDoubleToShort()));
    addFieldImport("G33", new FieldImport("G33", "nomenclature.code", null));

    addFieldImport("G221", new FieldImport("G221", "currency.code", null));
    addFieldImport("g23a",
                   new FieldImport("g23a", "currencyRatio", new CastCurrencyRatio()));
    addFieldImport("g23", new FieldImport("g23", "currencyRate.currency",
                                          new CastToDouble()));
    addFieldImport("GA11AA", new FieldImport("GA11AA", "dealCost", new CastToDouble()));
    addFieldImport("GA11AB", new FieldImport("GA11AB", "dealCostRub", new CastToDouble()));
    addFieldImport("GA11B",
        new FieldImport("GA11B", "totalWareCost", new CastToDouble()));
    addFieldImport("GA11B1",
        new FieldImport("GA11B1", "countBatchB", new CastDoubleToInteger()));
    addFieldImport("GA11V",
        new FieldImport("GA11V", "totalWareCost", new CastToDouble()));
    addFieldImport("GA11V1",
        new FieldImport("GA11V1", "countBatchV", new CastDoubleToInteger()));

    // The GB12 to GB14 corrections are converted to integers, unlike the GV cost components below,
    // which stay doubles.
    addFieldImport("GB12",
        new FieldImport("GB12", "correctionBatch", new CastDoubleToInteger()));
    addFieldImport("GB13",
        new FieldImport("GB13", "correctionCommercialService", new CastDoubleToInteger()));
    addFieldImport("GB14",
        new FieldImport("GB14", "totalCorrection", new CastDoubleToInteger()));
    addFieldImport("GB15",
        new FieldImport("GB15", "sumDealCost", new CastToDouble()));
    addFieldImport("GV16", new FieldImport("GV16","sumTransportation", new CastToDouble()));
    addFieldImport("GV17", new FieldImport("GV17", "shipmentCost", new CastToDouble()));
    addFieldImport("GV18", new FieldImport("GV18", "insuranceCost", new CastToDouble()));
    addFieldImport("GV19", new FieldImport("GV19", "commission", new CastToDouble()));
    addFieldImport("GV20", new FieldImport("GV20", "benefit", new CastToDouble()));
    addFieldImport("GV21", new FieldImport("GV21", "additionalCost", new CastToDouble()));
    addFieldImport("GV22", new FieldImport("GV22", "dutyPayments", new CastToDouble()));
    addFieldImport("GV23", new FieldImport("GV23", "otherOutlay", new CastToDouble()));
    addFieldImport("GV24", new FieldImport("GV24", "totalVCost", new CastToDouble()));
    addFieldImport("G25A", new FieldImport("G25A", "customsCostRub", new CastToDouble()));
    addFieldImport("G25B_KD", new FieldImport("G25B_KD", "currencyV", new CastToDouble()));
    addFieldImport("G25B", new FieldImport("G25B", "customsCostCurrency", new CastToDouble()));


  }
}
