/*
 * Imports delivery-condition rows from the named table, mapping the condition code, its ru text
 * and the location onto each instance. execute sets name, path and context and registers the
 * mappings with define; only then does it call select.
 */
package com.torvaren.customs.activity.imports.dcc1;

import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.ujs.engine.Context;

public class Dcc1ConditionTableImport extends TableImport{

    public void execute(Context context, String conditionName, String path) throws ImportException {
        setName(conditionName);
        setPath(path);
        setContext(context);
        define();
        select();
    }
    
    private void define(){
        addFieldImport("g201", new FieldImport("g201", "conditionDelivery.code", null));
        addFieldImport("g202", new FieldImport("g202", "conditionDelivery.ru", null));
        addFieldImport("g205", new FieldImport("g205", "location", null));
    }

}
