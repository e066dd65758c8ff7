/*
 * Turns the raw nsi_tarif change rows of a table into a release grouped by payment type.
 * buildRelease first puts each non-delete row in a bucket by payment type code and then by
 * TarifIndex, so rows that TarifIndex treats as equal share one list. Each list is then
 * reconciled: lone before or after rows become deletes or inserts, pairs and triples whose rate
 * values did not change are dropped, and an after row plus an insert that continues it become one
 * update pair. The surviving rows go through the inherited deleteExpired, are sorted with the
 * shared TnVed comparator, stripped of internal fields and counted, then written back into
 * nsi_tarif with the insert, update and delete counts.
 */
package com.torvaren.customs.activity.nsi.release;

import com.torvaren.customs.activity.nsi.release.index.TarifIndex;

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
import java.util.Objects;
import java.util.Set;

import org.hibernate.Session;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TarifRelease extends UpdateRelease {

    /** The value fields of a rate that a release compares; dates and codes are not among them. */
    private static final String[] RATE_FIELDS = {"unitcode", "currencycode", "percentvalue", "factor",
            "longDesc", "specifictype_2_id", "unitcode_2", "currencycode_2", "percentvalue_2", "factor_2",
            "specifictype_1_2_id"};

    /** True when the two rows hold the same value (or both none) in every field of RATE_FIELDS. */
    private static boolean sameRate(JSONObject one, JSONObject other) {
        for (String field : RATE_FIELDS) {
            // A field missing from a row reads as null, so missing on both rows or null on both
            // counts as equal.
            if (!Objects.equals(one.get(field), other.get(field))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mutates the item objects and the passed table in place; returns the same table, or null when
     * it has no nsi_tarif or nothing survives reconciliation.
     */
    public JSONObject buildRelease(JSONObject table, Session session) throws ParseException {
        if (table.get("nsi_tarif") == null) return null;

        JSONObject nsiTarif = (JSONObject) table.get("nsi_tarif");

        JSONArray items = (JSONArray) nsiTarif.get("items");
        // The LinkedHashMap keeps payment types in the order they first appear in items, which
        // sets the order of the output lists; the inner HashMap has no order, but rows are sorted
        // later.
        Map<String, Map<TarifIndex, List<JSONObject>>> paymentTypeMap = new LinkedHashMap<>();
        Set<String> nomenclatureCodes = new HashSet<>();

        for (int i = 0; i < items.size(); i++) {
            JSONObject item = (JSONObject) items.get(i);
            String updateType = (String) item.get("update_type");
            // Incoming delete rows are dropped here, so every delete in the result comes from an
            // unpaired update_before converted below.
            if ("delete".equals(updateType)) continue;
            nomenclatureCodes.add((String) item.get("nomenclaturecode"));

            // TarifIndex equality decides which rows share a bucket; rows of different payment
            // types never share one, even when their indices are equal.
            final TarifIndex index = new TarifIndex(item);

            String paymentTypeCode = (String) item.get("paymenttypecode");

            if (!paymentTypeMap.containsKey(paymentTypeCode)) {

                Map<TarifIndex, List<JSONObject>> indexMap = new HashMap<>();
                List<JSONObject> tarifs = new ArrayList<>();
                tarifs.add(item);
                indexMap.put(index, tarifs);
                paymentTypeMap.put(paymentTypeCode, indexMap);
            } else {
                Map<TarifIndex, List<JSONObject>> indexMap = paymentTypeMap.get(paymentTypeCode);
                if (!indexMap.containsKey(index)) {
                    List<JSONObject> tarifs = new ArrayList<>();
                    tarifs.add(item);
                    indexMap.put(index, tarifs);
                } else {
                    List<JSONObject> tarifs = indexMap.get(index);
                    tarifs.add(item);

                    // record the update type on the key already stored in the map
                    TarifIndex realIndex = null;
                    // The lookup key is a new object, but the HashMap keeps the first key put, so
                    // the type is recorded on that stored instance, found by scanning for the
                    // equal key; containsKey was true, so the scan always finds it.
                    for (Map.Entry<TarifIndex, List<JSONObject>> n : indexMap.entrySet()) {
                        if (n.getKey().equals(index)) {
                            realIndex = n.getKey();
                            break;
                        }
                    }
                    realIndex.getTypes().add((String) item.get("update_type"));
                }
            }
        }

        // Codes collected above are turned into a description per nomenclature code, used when the
        // rows are stripped.
        Map<String, String> joinedTnVedDescription = getJoinedTnVedDescription(nomenclatureCodes);

        for (Map<TarifIndex, List<JSONObject>> indexes : paymentTypeMap.values()) {
            // Buckets to drop are collected here and removed after the loop, not while iterating
            // the entry set.
            List<List<JSONObject>> onlyBasisOffChangeList = new ArrayList<>();

            for (Map.Entry<TarifIndex, List<JSONObject>> index : indexes.entrySet()) {

                List<JSONObject> tarifs = index.getValue();
                // For example, a lone update_before with no matching update_after becomes a
                // delete, a lone update_after becomes an insert, and a lone insert stays as it is.
                if (tarifs.size() == 1) {
                    JSONObject tarif = tarifs.get(0);
                    String updateType = (String) tarif.get("update_type");
                    if ("update_before".equals(updateType)) {
                        tarif.put("update_type", "delete");
                    } else if ("update_after".equals(updateType)) {
                        tarif.put("update_type", "insert");
                    }
                } else if (tarifs.size() == 2) {
                    JSONObject updateBefore = null;
                    JSONObject updateAfter = null;
                    for (JSONObject item: tarifs) {
                        String updateType = (String) item.get("update_type");
                        if ("update_before".equals(updateType)) {
                            updateBefore = item;
                        } else if ("update_after".equals(updateType)) {
                            updateAfter = item;
                        }
                    }

                    // Only a complete before/after pair is checked; two rows of any other kinds
                    // stay unchanged.
                    if (updateBefore != null && updateAfter != null) {
                        if (sameRate(updateBefore, updateAfter)) {

                            onlyBasisOffChangeList.add(tarifs);
                        }
                    }
                } else if (tarifs.size() == 3) {
                    JSONObject updateBefore = null;
                    JSONObject updateAfter = null;
                    JSONObject insert = null;
                    for (JSONObject item: tarifs) {
                        String updateType = (String) item.get("update_type");
                        if ("update_before".equals(updateType)) {
                            updateBefore = item;
                            continue;
                        } else if ("update_after".equals(updateType)) {
                            updateAfter = item;
                            continue;
                        } else if ("insert".equals(updateType)) {
                            insert = item;
                        }
                    }

                    // A triple is reconciled only when it holds one row of each kind; otherwise it
                    // passes through untouched.
                    if (updateBefore != null && updateAfter != null && insert != null) {
                        Calendar calendar = Calendar.getInstance();
                        String offDateString = (String) updateAfter.get("offdate");
                        String onDateString = (String) insert.get("ondate");
                        // Both dates are moved forward one day by the same Calendar, so they
                        // compare equal when the after row's offdate and the insert's ondate are
                        // the same minute.
                        calendar.setTime(formatter.parse(offDateString));
                        calendar.add(Calendar.DATE, 1);
                        Date offDate = calendar.getTime();
                        calendar.setTime(formatter.parse(onDateString));
                        calendar.add(Calendar.DATE, 1);
                        Date onDate = calendar.getTime();

                        if (offDate.compareTo(onDate) == 0) {
                            if (sameRate(insert, updateAfter)) {
                                // Identical rate values mean only dates or basis moved, so the
                                // whole triple, including the before row, is dropped.
                                onlyBasisOffChangeList.add(tarifs);
                            } else {
                                // The old before row is discarded: the after row becomes the new
                                // before and the insert becomes the new after, taking the after's
                                // code so deleteExpired can pair them by code.
                                tarifs.clear();

                                updateAfter.put("update_type", "update_before");
                                insert.put("update_type", "update_after");
                                insert.put("code", updateAfter.get("code"));

                                tarifs.add(updateAfter);
                                tarifs.add(insert);
                            }
                        }
                    }
                }
            }

            // Removes each entry whose list equals one collected above; List equality compares
            // contents.
            indexes.values().removeAll(onlyBasisOffChangeList);

            for (Map.Entry<TarifIndex, List<JSONObject>> index : indexes.entrySet()) {
                if (index != null) {
                    List<JSONObject> indexTarifs = index.getValue();
                    if (indexTarifs.isEmpty()) indexes.remove(index);
                } else {
                    indexes.remove(index);
                }
            }
        }

        // The counters run across all payment types and feed updated_records_count.
        Long deleteCount = 0L;
        Long insertCount = 0L;
        Long updateCount = 0L;

        JSONArray tarifListArray = new JSONArray();
        for (Map.Entry<String, Map<TarifIndex, List<JSONObject>>> entry : paymentTypeMap.entrySet()) {
            // Payment types whose buckets were all removed get no list in the output.
            if (entry.getValue().values().size() == 0) {
                continue;
            }
            JSONObject tarifList = new JSONObject();
            // The description comes from the first row of whichever bucket the map yields first.
            String tarifListDescription = (String) entry.getValue().values().iterator().next().get(0).get("paymentTypeDescription");

            tarifList.put("description", tarifListDescription);

            Map<TarifIndex, List<JSONObject>> indexes = entry.getValue();
            JSONArray tarifs = new JSONArray();
            List<JSONObject> commonList = new ArrayList<>();

            for (List<JSONObject> index: indexes.values()) {
                for (JSONObject object: index) {
                    commonList.add(object);
                }
            }

            // This must run before the strip loop below, because it pairs rows by their code
            // field.
            deleteExpired(commonList);

            // A payment type left empty after expiry pruning is left out of the output entirely.
            if (commonList.size() == 0) continue;
            Collections.sort(commonList, getTnVedComparator());

            // Removes identifiers and every numeric rate field, leaving among others
            // nomenclaturecode, ondate, offdate, update_type and longDesc.
            for (JSONObject element: commonList) {
                element.remove("code");
                element.remove("paymentTypeDescription");
                element.remove("ext_id");
                element.remove("id");
                element.remove("paymentcode");
                element.remove("paymenttypecode");
                element.remove("specifictype_id");
                element.remove("factor");
                element.remove("percentvalue");
                element.remove("unitcode");
                element.remove("currencycode");
                element.remove("basison");
                element.remove("basisoff");
                element.remove("specifictype_2_id");
                element.remove("unitcode_2");
                element.remove("currencycode_2");
                element.remove("percentvalue_2");
                element.remove("factor_2");
                element.remove("specifictype_1_2_id");
                // The description is looked up by nomenclature code; a code missing from the map
                // puts null.
                element.put("tnVedDescription", joinedTnVedDescription.get(element.get("nomenclaturecode")));
                Date offDate = formatter.parse((String) element.get("offdate"));
                // The deprecated constructor takes years since 1900 and a zero-based month, so
                // month argument 1 is the second month; offdates after it go out as null.
                Date date2050 = new Date(2050 - 1900, 1, 1);
                if (offDate.after(date2050)) {
                    element.put("offdate", null);
                }

            }

            // Only update_after rows count as updates, so a before/after pair counts once;
            // update_before rows are not counted.
            for (JSONObject element: commonList) {
                tarifs.add(element);
                String updateType = (String) element.get("update_type");
                if ("delete".equals(updateType)) {
                    deleteCount++;
                } else if ("update_after".equals(updateType)) {
                    updateCount++;
                } else if ("insert".equals(updateType)) {
                    insertCount++;
                }
            }

            if (tarifs.size() > 0) {
                tarifList.put("tarifs", tarifs);
                tarifListArray.add(tarifList);
            }
        }

        // Returning null signals that the table has nothing to release.
        if (tarifListArray.size() == 0) return null;

        // Counts go out in the order insert, update, delete.
        JSONArray updatedRecordsCount = new JSONArray();
        updatedRecordsCount.add(insertCount);
        updatedRecordsCount.add(updateCount);
        updatedRecordsCount.add(deleteCount);

        // Only items and updated_records_count are replaced; other keys of nsi_tarif stay as they
        // were.
        nsiTarif.put("items", tarifListArray);
        nsiTarif.put("updated_records_count", updatedRecordsCount);
        table.put("nsi_tarif", nsiTarif);
        return table;
    }
}
