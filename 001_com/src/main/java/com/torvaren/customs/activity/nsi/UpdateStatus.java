/*
 * Names the five status values an update entry can carry.
 */
package com.torvaren.customs.activity.nsi;

public enum UpdateStatus {
    PRESENTED,
    CHECKED,
    UPDATED,
    IN_PROGRESS,
    ERROR
}
