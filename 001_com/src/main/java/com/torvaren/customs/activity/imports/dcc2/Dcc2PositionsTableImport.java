/*
 * Maps position rows to position attributes. GG1 and GG2 fill the number and currency code as
 * read, GG5 and GG4 become doubles, and GG3 goes through the currency-ratio conversion. execute
 * sets name, path and context, then defines the fields and selects. Dcc2WareTableImport drives
 * this importer through the DTC2_gg table, once for each ware.
 */
package com.torvaren.customs.activity.imports.dcc2;

import com.torvaren.customs.activity.imports.CastCurrencyRatio;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class Dcc2PositionsTableImport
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

  private void define() {
    addFieldImport("GG1",
                   new FieldImport("GG1", "positionNumber", null));
    addFieldImport("GG2",
                   new FieldImport("GG2", "currency.code", null));
    addFieldImport("GG5",
                   new FieldImport("GG5", "currencySum", new CastToDouble()));
    addFieldImport("GG3",
                   new FieldImport("GG3", "currencyRatio", new CastCurrencyRatio()));
    addFieldImport("GG4",
                   new FieldImport("GG4", "currencyRate", new CastToDouble()));
  }
}
