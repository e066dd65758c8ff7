/*
 * Turns the raw nsi_notarif item list of an update payload into a release grouped by notarif list.
 * buildRelease makes three passes. The first groups items that are not deleted by list code and
 * then by NotarifIndex, skipping lists that a database query reports as foreign. The second
 * reclassifies or drops each group by how many items it holds, and the third flattens, filters,
 * sorts and strips each list while counting inserts, updates and deletes. The input table is
 * changed in place and returned, or null comes back when nothing remains.
 */
package com.torvaren.customs.activity.nsi.release;

import com.torvaren.customs.activity.nsi.release.index.NotarifIndex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class NotarifRelease extends UpdateRelease {

    @Override
    public JSONObject buildRelease(JSONObject table, Session session) throws ParseException {

        // Without an nsi_notarif section there is nothing to release, so the caller gets null
        // instead of the table.
        if (table.get("nsi_notarif") == null) {
            return null;
        }

        JSONObject nsiNotarif = (JSONObject) table.get("nsi_notarif");
        JSONArray items = (JSONArray)nsiNotarif.get("items");
        // The outer map keeps lists in the order their first item appears. The inner map groups
        // items with an equal NotarifIndex; the later passes expect the update_before,
        // update_after and insert items of one change to share a group.
        Map<String, Map<NotarifIndex, List<JSONObject>>> notarifListMap = new LinkedHashMap<>();
        Set<String> nomenclatureCodes = new HashSet<>();

        for (int i = 0; i < items.size(); i ++) {
            JSONObject item = (JSONObject) items.get(i);

            String updateType = (String) item.get("update_type");
            // Deleted items are left out entirely, so every delete in the output comes from an
            // update_before item that is reclassified below.
            if ("delete".equals(updateType)) {
                continue;
            }

            // The code is recorded before the foreign-list check, so descriptions are also fetched
            // for items of lists that are skipped.
            nomenclatureCodes.add((String) item.get("nomenclaturecode"));

            NotarifIndex index = new NotarifIndex(item);
            String notarifListCode = (String) item.get("notariflistcode");

            // The query runs once for each remaining item, and every item of a list reported as
            // foreign is skipped.
            if (checkForeignNotarifList(notarifListCode, session)) {
                continue;
            }

            if (!notarifListMap.containsKey(notarifListCode)) {
                Map<NotarifIndex, List<JSONObject>> indexMap = new HashMap<>();
                List<JSONObject> notarifs = new ArrayList<>();
                notarifs.add(item);
                indexMap.put(index, notarifs);
                notarifListMap.put(notarifListCode, indexMap);
            } else {
                Map<NotarifIndex, List<JSONObject>> indexMap = notarifListMap.get(notarifListCode);
                if (indexMap.containsKey(index)) {
                    List<JSONObject> notarifs = indexMap.get(index);
                    notarifs.add(item);

                    // the stored key collects the update types of all grouped items
                    NotarifIndex realIndex = null;
                    // The new index is equal to the stored key but is a different object, so the
                    // stored key is found by a scan in order to update its own types.
                    for (Map.Entry<NotarifIndex, List<JSONObject>> n : indexMap.entrySet()) {
                        if (n.getKey().equals(index)) {
                            realIndex = n.getKey();
                            break;
                        }
                    }

                    realIndex.getTypes().add((String) item.get("update_type"));
                } else {
                    List<JSONObject> notarifs = new ArrayList<>();
                    notarifs.add(item);
                    indexMap.put(index, notarifs);
                }
            }
        }

        // A map from nomenclature code to description, read later when each output element gets
        // its tnVedDescription.
        Map<String, String> joinedTnVedDescription = getJoinedTnVedDescription(nomenclatureCodes);

        for (Map<NotarifIndex, List<JSONObject>> indexes : notarifListMap.values()) {
            // Groups to drop from this list after all groups are classified, because removing
            // entries inside the entry loop would disturb the iteration.
            List<List<JSONObject>> onlyBasisOffChangeList = new ArrayList<>();

            for (Map.Entry<NotarifIndex, List<JSONObject>> index : indexes.entrySet()) {
                List<JSONObject> notarifs = index.getValue();

                // A lone half of an update is shown as a plain change: update_before becomes
                // delete and update_after becomes insert, while a lone insert stays as it is.
                if (notarifs.size() == 1) {
                    JSONObject notarif = notarifs.get(0);
                    String updateType = (String) notarif.get("update_type");

                    if ("update_before".equals(updateType)) {
                        notarif.put("update_type", "delete");
                    } else if ("update_after".equals(updateType)) {
                        notarif.put("update_type", "insert");
                    }
                } else if (notarifs.size() == 2) {
                    JSONObject updateBefore = null;
                    JSONObject updateAfter = null;

                    for (JSONObject item : notarifs) {
                        String updateType = (String) item.get("update_type");
                        if ("update_before".equals(updateType)) {
                            updateBefore = item;
                        } else if ("update_after".equals(updateType)) {
                            updateAfter = item;
                        }
                    }

                    if (updateBefore == null || updateAfter == null) {
                        continue;
                    }

                    // When ondate, offdate and longname all match, the pair differs only in other
                    // fields, so the whole group is dropped from the release.
                    if (updateBefore.get("ondate").equals(updateAfter.get("ondate"))
                            && updateBefore.get("offdate").equals(updateAfter.get("offdate"))
                            && ((String)updateBefore.get("longname")).equals(updateAfter.get("longname"))) {
                        onlyBasisOffChangeList.add(notarifs);
                    }
                } else if (notarifs.size() == 3) {
                    JSONObject updateBefore = null;
                    JSONObject updateAfter = null;
                    JSONObject insert = null;

                    for (JSONObject item : notarifs) {
                        String updateType = (String) item.get("update_type");
                        if ("update_before".equals(updateType)) {
                            updateBefore = item;
                        } else if ("update_after".equals(updateType)) {
                            updateAfter = item;
                        } else if ("insert".equals(updateType)) {
                            insert = item;
                        }
                    }

                    if (updateBefore == null || updateAfter == null || insert == null) {
                        continue;
                    }

                    // One day is added to both dates, which in effect leaves their comparison
                    // unchanged, so the test holds when the update_after offdate and the insert
                    // ondate parse to the same time.
                    Calendar calendar = Calendar.getInstance();
                    String offDateString = (String) updateAfter.get("offdate");
                    String onDateString = (String) insert.get("ondate");

                    calendar.setTime(formatter.parse(offDateString));
                    calendar.add(Calendar.DATE, 1);
                    Date offDate = calendar.getTime();

                    calendar.setTime(formatter.parse(onDateString));
                    calendar.add(Calendar.DATE, 1);
                    Date onDate = calendar.getTime();

                    // When the two dates differ, all three items stay in the group unchanged.
                    if (offDate.compareTo(onDate) == 0) {
                        // If the follow-on insert keeps the name, the group is dropped. Otherwise
                        // the old update_after and the insert are recast as a new before/after
                        // pair that carries the old code, and the original update_before is
                        // discarded.
                        if (((String)insert.get("longname")).equals(updateAfter.get("longname"))) {
                            onlyBasisOffChangeList.add(notarifs);
                        } else {
                            notarifs.clear();
                            updateAfter.put("update_type", "update_before");
                            insert.put("update_type", "update_after");
                            insert.put("code",updateAfter.get("code"));
                            notarifs.add(updateAfter);
                            notarifs.add(insert);
                        }
                    }
                }
            }

            // removeAll on values() matches lists by element equality and removes their entries
            // from the backing map.
            indexes.values().removeAll(onlyBasisOffChangeList);
            for (Map.Entry<NotarifIndex, List<JSONObject>> index : indexes.entrySet()) {
                if (index == null || index.getValue().isEmpty()) {
                    indexes.remove(index);
                }
            }
        }

        // Running totals over all lists, written out at the end as updated_records_count.
        Long deleteCount = 0L;
        Long insertCount = 0L;
        Long updateCount = 0L;

        JSONArray notarifListArray = new JSONArray();

        for (Map.Entry<String, Map<NotarifIndex, List<JSONObject>>> entry : notarifListMap.entrySet()) {
            // A list whose groups were all dropped produces no output entry.
            if (entry.getValue().values().size() ==0) {
                continue;
            }
            JSONObject notarifList = new JSONObject();

            // The list description comes from the first item of the first group, before that field
            // is stripped below.
            String notarifListDescription = (String) entry.getValue().values().iterator().next().get(0).get("notarifListDescription");
            notarifList.put("description", notarifListDescription);

            Map<NotarifIndex, List<JSONObject>> indexes = entry.getValue();
            JSONArray notarifs = new JSONArray();

            List<JSONObject> commonList = new ArrayList<>();

            for (List<JSONObject> index : indexes.values()) {
                for (JSONObject object : index) {
                    commonList.add(object);
                }
            }

            // The flattened items pass through deleteExpired before sorting, and a list that is
            // empty afterwards produces no entry.
            deleteExpired(commonList);

            if (commonList.size() == 0) {
                continue;
            }

            // Sorting happens before code and the other internal fields are removed in the next
            // loop.
            Collections.sort(commonList, getTnVedComparator());

            for (JSONObject element : commonList) {
                element.remove("code");
                element.remove("basison");
                element.remove("basisoff");
                element.remove("ext_id");
                element.remove("id");
                element.remove("notarifListDescription");
                element.remove("notariflistcode");
                // The description is looked up by nomenclature code, so a code missing from the
                // map yields a null tnVedDescription.
                element.put("tnVedDescription", joinedTnVedDescription.get(element.get("nomenclaturecode")));

                Date offDate = formatter.parse((String) element.get("offdate"));

                // The deprecated Date constructor counts years from 1900 and months from zero; any
                // offdate after that far-future cutoff is written out as null.
                if (offDate.after(new Date(2050 - 1900, Calendar.FEBRUARY, 1))) {
                    element.put("offdate", null);
                }
            }

            for (JSONObject notarif : commonList) {
                notarifs.add(notarif);
                // Each element is counted once by its final type: an update pair adds one update
                // through its update_after, and its update_before adds nothing.
                String updateType = (String) notarif.get("update_type");
                if ("delete".equals(updateType)) {
                    deleteCount ++;
                } else if ("update_after".equals(updateType)) {
                    updateCount ++;
                } else if ("insert".equals(updateType)) {
                    insertCount ++;
                }
            }
            if (notarifs.size() > 0) {
                notarifList.put("notarifs", notarifs);
                notarifListArray.add(notarifList);
            }
        }

        // Nothing survived the passes, so null is returned instead of an empty release.
        if (notarifListArray.size() == 0) {
            return null;
        }

        // The counts are written in the order insert, update, delete.
        JSONArray updatedRecordsCount = new JSONArray();
        updatedRecordsCount.add(insertCount);
        updatedRecordsCount.add(updateCount);
        updatedRecordsCount.add(deleteCount);

        // The grouped lists replace the raw items inside the same nsi_notarif object, so the
        // caller's table is changed in place.
        nsiNotarif.put("items", notarifListArray);
        nsiNotarif.put("updated_records_count", updatedRecordsCount);

        table.put("nsi_notarif" ,nsiNotarif);

        return table;
    }

    /**
     * Reports whether the list code has an active row, meaning offdate is null or not yet passed,
     * with a country code other than 'by'. The connection comes from the Hibernate session.
     */
    private boolean checkForeignNotarifList(String code, Session session) {
        String query = "SELECT COUNT(*) FROM NOTARIFFLIST WHERE code = ? and (offdate >= current_timestamp OR offdate IS NULL) AND country_code is not null and country_code <> 'by'";
        Connection con = null;
        int count = 0;
        try {
            con = session.connection();
            try (PreparedStatement p = con.prepareStatement(query)) {
                p.setString(1, code);
                try (ResultSet rs = p.executeQuery()) {
                    if (rs.next()) {
                        count = rs.getInt(1);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is only printed and leaves count at zero, so the list is then treated as
            // not foreign and its items are kept.
            e.printStackTrace();
        }

        return count > 0 ? true : false;
    }

}
