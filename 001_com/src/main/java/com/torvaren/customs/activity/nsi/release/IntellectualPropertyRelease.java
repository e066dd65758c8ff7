/*
 * Release builder that passes the table through unchanged, returning the same JSON object without
 * using the session.
 */
package com.torvaren.customs.activity.nsi.release;

import org.hibernate.Session;
import org.json.simple.JSONObject;

public class IntellectualPropertyRelease extends UpdateRelease{

    @Override
    public JSONObject buildRelease(JSONObject table, Session session) {
        return table;
    }
}
