/*
 * Requests changes made since the NSI_UPDATE_DATE value in the session settings and turns the
 * reply into one list of update records per group. process sends the request, follows a single 301
 * by hand, and passes any 200 body to getGroupsFromJson. It also passes the Hibernate session
 * stored in the HTTP session. For every table entry, getGroupsFromJson calls a release builder
 * chosen by the group's release name and records the result in an NsiUpdateListDto.
 */
package com.torvaren.customs.activity;

import com.torvaren.customs.activity.nsi.NsiUpdateListDto;
import com.torvaren.customs.activity.nsi.release.UpdateRelease;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RefreshNsi implements Activity {
	
	@Override
	public void process(Context ctx, ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response, Parameters param) throws Exception {
		
		// The settings map and the Hibernate session must already be HTTP session attributes. The
		// date is appended to the query as it is.
		Map<String, String> settingsMap = (Map<String, String>) request.getSession(). getAttribute("_settings_value_");
		
		String lastNsiUpdateDate = settingsMap.get("NSI_UPDATE_DATE");
		Session session = (Session)request.getSession(). getAttribute("hibernate_session");
		
		HttpURLConnection connection = null;
		
		try {
			// The base address comes from the customs.nsi.url system property, with a local
			// default.
			StringBuilder url = new StringBuilder(System.getProperty("customs.nsi.url", "http://localhost:18080/stubs/nsi/api/updater/api/lastUpdate")).append("?date=").append(lastNsiUpdateDate);
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setRequestProperty("Authorization", "Bearer <API_TOKEN>");
			connection.setRequestMethod("GET");
			// Connect and read timeouts are 120000 ms, two minutes each.
			connection.setConnectTimeout(120000);
			connection.setReadTimeout(120000);
			connection.connect();	
			int httpStatus = connection.getResponseCode();
			
			String updateString = null;
			
			if (httpStatus == 200) {
				// Every backslash is removed from the body before parsing.
				updateString = Util.getResponseBody(connection, false).replace("\\", "");
				getGroupsFromJson(updateString, session);
			}
			else if (httpStatus == 301) {
				// Only one redirect hop is handled. The new connection gets the same header and
				// timeouts, and any status other than 200 only reads the error body.
				String newUrl = connection.getHeaderField("Location");
				connection = (HttpURLConnection) new URL(newUrl).openConnection();
				connection.setRequestProperty("Authorization", "Bearer <API_TOKEN>");
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(120000);
				connection.setReadTimeout(120000);
				httpStatus = connection.getResponseCode();
				if (httpStatus == 200) {
					updateString = Util.getResponseBody(connection, false).replace("\\", "");
					getGroupsFromJson(updateString, session);
				}
				else {
					updateString = Util.getResponseBody(connection, true);
				}
			}
			else {
				updateString = Util.getResponseBody(connection, true);
			}
			
		}
		catch (Exception e) {
			throw e;
		}		
		
	
	}

	
	/**
	 * Expects a JSON array of groups, each with "tables", "group_name", "release_name" and a
	 * numeric "hidden" field, and returns one list per group in input order.
	 */
	public List<List<NsiUpdateListDto> > getGroupsFromJson(String json, Session session) throws ParseException, java.text.ParseException {
		 
		JSONParser parser = new JSONParser();
		JSONArray groups = (JSONArray) parser.parse(json);
			
		List<List<NsiUpdateListDto>> groupsList = new ArrayList<List<NsiUpdateListDto>>();
			
		for (int i = 0; i < groups.size(); i++) {
			JSONObject group = (JSONObject) groups.get(i);
			JSONArray tables = (JSONArray) group.get("tables");
			String groupName = (String) group.get("group_name");
			String releaseName = (String) group.get("release_name");
			List<NsiUpdateListDto> updateLists = new ArrayList<NsiUpdateListDto>();
			Short hidden = ((Number)group.get("hidden")).shortValue();
			boolean emptyRelease = true;
			
			for (int j = 0; j < tables.size(); j++) {
				JSONObject item = (JSONObject) tables.get(j);
				// The first key of each table entry leads to the table object. json-simple objects
				// are hash maps, so when there are several keys, which one comes first is not
				// fixed.
				JSONObject table = (JSONObject) item.get(item.keySet().iterator().next());
				JSONObject tableDescription = (JSONObject) table.get("table_description"); 
				String tableName = (String) tableDescription.get("table_name");
				String updateJson = item.toString();
				String updatedRecordsCount = null;
				
				// A non-null release marks the group as non-empty and supplies
				// updated_records_count under the same key. A null release leaves the count and
				// the release text null.
				JSONObject release = UpdateRelease.defineRelease(releaseName).buildRelease(item, session);
				if (release != null) {
					emptyRelease = false;
					updatedRecordsCount = ((JSONObject)release.get(item.keySet().iterator().next())).get("updated_records_count").toString();
				}
				
				//create NsiUpdateListDto
				NsiUpdateListDto updateList = new NsiUpdateListDto(updateJson, tableName, updatedRecordsCount, groupName, hidden, release == null ? null : release.toString());
				updateLists.add(updateList);
			}
			
			// A visible group in which no table produced a release is hidden as a whole: hidden 0
			// with two null releases gives both DTOs hidden 1.
			if (hidden == 0 && emptyRelease) {
				 for (NsiUpdateListDto updateList:updateLists) {
					 updateList.setHidden((short)1); 
				 }
			}
			groupsList.add(updateLists);
		}
		  
		  return groupsList;
    }
	
}
