package com.torvaren.customs.update.util;

import com.torvaren.customs.update.Value;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.tag.Form;

import org.configurator.Instance;

/**
 * Applies the records of a database update to instances.
 */
public class Builder {

    /**
     * Sets the fields of the record on the instance; their text is converted to the attributes'
     * classes as a form does with request parameters.
     */
    public static void copyInstance(Instance in, Value v) {
        Parameters param = new Parameters();
        param.putAll(v);
        new Form(in.getType(), in).update(param);
    }
}
