package com.torvaren.customs.activity.nsi.release.index;

import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * Groups the rows of one non-tariff list that concern the same ware code (its before, after and
 * inserted rows) and collects their update types.
 */
public class NotarifIndex {
    private String nomenclatureCode;

    private Set<String> types = new HashSet<String>();

    public NotarifIndex(JSONObject notarif) {
        this.nomenclatureCode = (String) notarif.get("nomenclaturecode");
        this.types.add((String) notarif.get("update_type"));
    }

    public Set<String> getTypes() {
        return types;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotarifIndex notarifIndex = (NotarifIndex) o;
        return nomenclatureCode == null ? notarifIndex.nomenclatureCode == null : nomenclatureCode.equals(notarifIndex.nomenclatureCode);
    }

    @Override
    public int hashCode() {
        return nomenclatureCode == null ? 0 : nomenclatureCode.hashCode();
    }
}
