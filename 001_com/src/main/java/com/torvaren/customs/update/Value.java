package com.torvaren.customs.update;

import java.util.HashMap;

/**
 * One record of the database update (update.mdb): the id of the record, the name of the type it
 * changes, the operation (2 deletes) and the values of its fields by field name.
 */
public class Value extends HashMap<String, String> {
    private int id = 0;
    private String name = null;
    private int operation = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }
}
