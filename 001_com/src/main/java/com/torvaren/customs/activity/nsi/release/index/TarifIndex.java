/*
 * Holds one tariff record read from a JSON object. The constructor copies five keys into fields,
 * turns the numeric type id into an Integer, and seeds the types set with the update type. Getters
 * and setters expose every field except updateType and code, which only the constructor sets.
 */
package com.torvaren.customs.activity.nsi.release.index;

import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONObject;

public class TarifIndex {
    private Integer specificTypeId;
    private String longDesc;
    private String nomenclatureCode;
    private String updateType;
    private String code;

    private Set<String> types = new HashSet<String>();

    public TarifIndex(JSONObject tarif) {
        // A missing key gives null instead of failing. Any JSON Number, such as the Long that
        // json-simple produces for integers, is narrowed with intValue, so a value outside int
        // range wraps.
        this.specificTypeId = tarif.get("specifictype_id") == null ? null : ((Number) tarif.get("specifictype_id")).intValue();
        this.longDesc = (String) tarif.get("longDesc");
        this.nomenclatureCode = (String) tarif.get("nomenclaturecode");
        this.updateType = (String) tarif.get("update_type");
        this.code = (String) tarif.get("code");
        // The set starts with exactly one element, the update type. That element is null when the
        // key is absent, which HashSet accepts.
        this.types.add(this.updateType);

    }


    public Integer getSpecificTypeId() {
        return specificTypeId;
    }

    public void setSpecificTypeId(Integer specificTypeId) {
        this.specificTypeId = specificTypeId;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    public String getNomenclatureCode() {
        return nomenclatureCode;
    }

    public void setNomenclatureCode(String nomenclatureCode) {
        this.nomenclatureCode = nomenclatureCode;
    }

    /**
     * Returns the live set, not a copy, so a caller that adds to it changes this object's state.
     */
    public Set<String> getTypes() {
        return types;
    }

    public void setTypes(Set<String> types) {
        this.types = types;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TarifIndex tarifIndex = (TarifIndex) o;
        return false;
    }

    @Override
    public int hashCode() {
        return 1;
    }


}
