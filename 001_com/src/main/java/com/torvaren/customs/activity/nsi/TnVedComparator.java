/*
 * Orders JSON update items by nomenclaturecode and, among items with the same code, by update
 * type, then by ondate or by the code field.
 */
package com.torvaren.customs.activity.nsi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.simple.JSONObject;

public class TnVedComparator implements Comparator<JSONObject> {

    /**
     * Used by compareByDate to parse ondate values; one instance is shared by every comparison.
     */
    protected static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public int compare(JSONObject o1, JSONObject o2) {
        if (((String)o1.get("nomenclaturecode")).compareTo((String)o2.get("nomenclaturecode")) == 0) {
            String updateType1 = (String) o1.get("update_type");
            String updateType2 = (String) o2.get("update_type");

            // Two items of the same type that does not start with "update", such as two inserts,
            // are ordered by ondate.
            if (updateType1.equals(updateType2) && !updateType1.startsWith("update")) {
                return compareByDate(o1, o2);
            } else if (updateType1.equals("delete") || updateType2.equals("insert")) {
                return -1;
            } else if (updateType1.equals("insert") || updateType2.equals("delete")) {
                return 1;
            } else {
                return ((String) o1.get("code")).compareTo((String) o2.get("code"));
            }
        }
        return ((String)o1.get("nomenclaturecode")).compareTo((String)o2.get("nomenclaturecode"));
    }

    /**
     * A parse failure only prints the trace, leaving that date null before the comparison.
     */
    private static int compareByDate(JSONObject o1, JSONObject o2) {
        Date onDate1 = null;
        Date onDate2 = null;
        try {
            onDate1 = formatter.parse((String) o1.get("ondate"));
            onDate2 = formatter.parse((String) o2.get("ondate"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return onDate1.compareTo(onDate2);
    }
}
