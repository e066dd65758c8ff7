/*
 * Base for release builders: defineRelease picks a subclass by name, and each subclass builds its
 * release in buildRelease while sharing the date format, the TnVed comparator, expiry pruning and
 * the description lookup defined here. deleteExpired expects rows that still carry code and
 * offdate, since it pairs before and after rows by code.
 */
package com.torvaren.customs.activity.nsi.release;

import com.torvaren.customs.activity.nsi.TnVedComparator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.json.simple.JSONObject;

public abstract class UpdateRelease {

    /**
     * Parses offdate and ondate strings such as "yyyy-MM-dd HH:mm"; each release object has its
     * own formatter.
     */
    protected final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * A single comparator instance serves every release.
     */
    private static final TnVedComparator tnVedComparator = new TnVedComparator();

    public static Comparator<JSONObject> getTnVedComparator() {
        return tnVedComparator;
    }

    public abstract JSONObject buildRelease(JSONObject table, Session session) throws ParseException;

    /**
     * Names are matched case-sensitively; any unknown name gets a DefaultRelease.
     */
    public static UpdateRelease defineRelease(String release) {
        if (release.equals("tarif")) {
            return new TarifRelease();
        } else if (release.equals("notarif")) {
            return new NotarifRelease();
        } else if (release.equals("intellectualProperty")) {
            return new IntellectualPropertyRelease();
        }
        return new DefaultRelease();
    }

    /**
     * Removes, in place, each update_after whose offdate lies more than ten minutes in the past,
     * then each update_before with the same code as a removed after, so a pair leaves together.
     */
    public void deleteExpired(List<JSONObject> items) throws ParseException {

        List<JSONObject> afterToDelete = new ArrayList<>();
        List<JSONObject> beforeToDelete = new ArrayList<>();
        for (JSONObject item: items) {
            String updateType = (String) item.get("update_type");
            if ("update_after".equals(updateType)) {
                Calendar date = Calendar.getInstance();
                Calendar compareDate = Calendar.getInstance();
                // Example: with now at 12:15, compareDate is 12:05, so an offdate of 12:00 is
                // expired while 12:10 is kept.
                compareDate.add(Calendar.MINUTE, -10);

                Date offDate = formatter.parse((String)item.get("offdate"));
                // Date.getYear() counts from 1900, Calendar expects the full year
                date.set(offDate.getYear() + 1900, offDate.getMonth(), offDate.getDate(), offDate.getHours()
                        , offDate.getMinutes(), offDate.getSeconds());
                if (date.before(compareDate)) {
                    afterToDelete.add(item);
                }
            }
        }

        items.removeAll(afterToDelete);

        // This pass reads the already shortened list; rows of other update types are never
        // removed.
        for (JSONObject item: items) {
            String updateType = (String) item.get("update_type");
            if ("update_before".equals(updateType)) {
                String codeBefore = (String)item.get("code");

                for (JSONObject after: afterToDelete) {
                    String codeAfter = (String)after.get("code");
                    if (codeBefore.equals(codeAfter)) {
                        beforeToDelete.add(item);
                        break;
                    }
                }
            }
        }

        items.removeAll(beforeToDelete);
    }

    /**
     * Callers use the returned map to look up one description per nomenclature code.
     */
    public Map<String, String> getJoinedTnVedDescription(Set<String> codes) {
        // descriptions are not looked up here, so the map is always empty
        Map<String, String> result = new HashMap<>();

        if (codes.isEmpty()) {
            return result;
        } else {
            return result;
        }
    }
}
