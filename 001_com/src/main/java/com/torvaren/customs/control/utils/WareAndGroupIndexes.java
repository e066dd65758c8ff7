/*
 * Mutable pair of a ware index (Integer) and a group index (Short), set by the constructor and
 * changeable through setters; both are boxed, so either may be null.
 */
package com.torvaren.customs.control.utils;

public class WareAndGroupIndexes {
    private Integer wareIndex;
    private Short groupIndex;

    public WareAndGroupIndexes(Integer wareIndex, Short groupIndex) {
        this.wareIndex = wareIndex;
        this.groupIndex = groupIndex;
    }

    public void setWareIndex(Integer wareIndex) {
        this.wareIndex = wareIndex;
    }

    public Integer getWareIndex() {
        return wareIndex;
    }

    public void setGroupIndex(Short groupIndex) {
        this.groupIndex = groupIndex;
    }

    public Short getGroupIndex() {
        return groupIndex;
    }
}
