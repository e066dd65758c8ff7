/*
 * Release builder that produces no release: buildRelease returns null whatever table and session
 * it gets.
 */
package com.torvaren.customs.activity.nsi.release;

import org.hibernate.Session;
import org.json.simple.JSONObject;

public class DefaultRelease extends UpdateRelease {

    @Override
    public JSONObject buildRelease(JSONObject table, Session session) {
        return null;
    }
}
