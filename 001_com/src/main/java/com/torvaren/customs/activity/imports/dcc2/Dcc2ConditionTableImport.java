/*
 * Defines how delivery-condition rows are read. Columns g201, g202 and g205 go unconverted to
 * conditionDelivery.code, conditionDelivery.ru and location. execute sets name, path and context
 * first, then defines these fields and selects the rows.
 */
package com.torvaren.customs.activity.imports.dcc2;

import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class Dcc2ConditionTableImport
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
    addFieldImport("g201",
                   new FieldImport("g201", "conditionDelivery.code", null));
    addFieldImport("g202",
                   new FieldImport("g202", "conditionDelivery.ru", null));
    addFieldImport("g205",
                   new FieldImport("g205", "location", null));
  }
}
