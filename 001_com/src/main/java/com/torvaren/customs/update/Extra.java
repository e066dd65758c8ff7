/*
 * Three operations on a Configuration: backup, execute producing a Task, and restore.
 */
package com.torvaren.customs.update;

public interface Extra {
    void backup(Configuration conf);
    Task execute(Configuration conf) throws UpdateException;
    void restore(Configuration conf);
}
