/*
 * Imports shipping transport rows from the named table, mapping two number columns and a country
 * code onto each instance. execute sets name, path and context and registers the mappings with
 * define before select reads the rows.
 */
package com.torvaren.customs.activity.imports.cargo;

import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class ShippingTransportTableImport extends TableImport{

    public void execute(Context context, String wareName, String path) throws ImportException {
        setName(wareName);
        setPath(path);
        setContext(context);
        define();
        select();
    }
    
    private void define(){
        addFieldImport("G181A", new FieldImport("G181A", "number1", null));
        addFieldImport("G181B", new FieldImport("G181B", "number2", null));
        addFieldImport("G182", new FieldImport("G182", "country.code", null));
    }
    
}
