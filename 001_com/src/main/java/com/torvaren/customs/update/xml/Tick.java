package com.torvaren.customs.update.xml;

import com.torvaren.customs.update.Configuration;
import com.torvaren.customs.update.RollbackException;
import com.torvaren.customs.update.Task;
import com.torvaren.customs.update.UpdateException;

import java.util.Collection;

import org.configurator.Instance;
import org.configurator.TypeFactory;

public interface Tick {
    static final String NEWLINE = System.getProperty("line.separator");
    static final String CLASS = "class";
    static final String SQL = "sql";
    static final String COPY_FILE = "copy-file";
    static final String COPY_FOLDER = "copy-folder";
    static final String DELETE_FILE = "delete-file";
    static final String DELETE_FOLDER = "delete-folder";
    static final String RESTART = "restart";
    static final String UPDATE_CLASSIFIER = "update-classifier";
    static final String SUSPEND_COPY = "suspend-copy";
    // some keys for entity
    static final String ENTITY_NAME = "TicksLog";
    static final String TICK_ID = "tickId";
    static final String STATE = "state";
    static final String TRANSACTION = "transactionID";

    //states
    static final short READY = 0;
    static final short WORKING = 1;
    static final short COMPLETED = 2;

    /**
     * return the unique ID of the tick
     *
     * @return String - id of the tick
     */
    String getId();

    /**
     * sets the unique ID
     *
     * @param id - id of the tick
     */
    void setId(String id);

    /**
     * returns the value of the tick
     *
     * @return String - value of the tick
     */
    String getValue();

    /**
     * sets the value of the tick
     *
     * @param value
     */
    void setValue(String value);

    /**
     * returns the type of the tick
     *
     * @return String - type of the tick
     */
    String getType();

    /**
     * sets the type of the tick
     *
     * @param type
     */
    void setType(String type);

    void store(TypeFactory factory, Instance parent);

    Instance getInstance();

    boolean isCompleted();

    boolean isWorking();

    void rollback(Configuration config) throws RollbackException;

    void load(Collection<Instance> instances);

    Task update(Configuration config) throws UpdateException;

    void init();
}
