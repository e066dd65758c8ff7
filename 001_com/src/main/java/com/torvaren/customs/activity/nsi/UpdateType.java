package com.torvaren.customs.activity.nsi;

/**
 * Kinds of an NSI update, with the text shown for each.
 */
public enum UpdateType {
    PLANNED("Плановое");

    private final String description;

    UpdateType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
