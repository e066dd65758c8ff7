/*
 * Holds three string values, mark, claz and category, each with a plain getter and setter that
 * store and return the value as given, null included, with no checks.
 */
package com.torvaren.customs.activity.brand;

public class Brand {
    
    private String mark;
    
    private String claz;
    
    private String category;
    
    public void setMark(String mark) {
        this.mark = mark;
    }
    
    public String getMark() {
        return mark;
    }
    
    public void setClaz(String claz) {
        this.claz = claz;
    }
    
    public String getClaz() {
        return claz;
    }
    
    public void setCategory(String category) {
        this.category = category;
    }
    
    public String getCategory() {
        return category;
    }
}
