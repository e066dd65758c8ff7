/*
 * Imports the position rows of one ware: position number, currency code, currency sum, ratio and
 * rate. execute sets name, path and context and registers the mappings before select runs.
 * Dcc1WareTableImport calls it through selectCollection once per ware, with the DTC1_gg table as
 * the name. The ratio goes through CastCurrencyRatio, while sum and rate are read as Double.
 */
package com.torvaren.customs.activity.imports.dcc1;

import com.torvaren.customs.activity.imports.CastCurrencyRatio;
import com.torvaren.customs.activity.imports.CastToDouble;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class Dcc1PositionsTableImport extends TableImport{

    public void execute(Context context, String positionsName, String path) throws ImportException {
        setName(positionsName);
        setPath(path);
        setContext(context);
        define();
        select();
    }
    
    private void define() {
        addFieldImport("GG1", new FieldImport("GG1", "positionNumber", null));
        addFieldImport("GG2", new FieldImport("GG2", "currency.code", null));
        addFieldImport("GG5", new FieldImport("GG5", "currencySum", new CastToDouble()));
        addFieldImport("GG3", new FieldImport("GG3", "currencyRatio", new CastCurrencyRatio()));
        addFieldImport("GG4", new FieldImport("GG4", "currencyRate", new CastToDouble()));
    }

}
