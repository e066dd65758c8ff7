/*
 * Forwards a document revocation to the HTTP gateway: process reads the xml, ncesGuid and
 * requestId parameters, and revoke POSTs the XML in UTF-8 to /revoke/{requestId}, passing the guid
 * as the UserId header. The servlet response gets the gateway's body on a non-200 status, or a
 * small errId/errDescr JSON otherwise.
 */
package com.torvaren.customs.request.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;

public class RevokeDocumentService implements Activity {

    private static Logger LOGGER = Logger.getLogger(RevokeDocumentService.class);

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        String xml = param.getParameterValue("xml");
        String ncesGuid = param.getParameterValue("ncesGuid");
        // parseLong fails on a missing or non-numeric id before any connection is opened.
        Long requestId = Long.parseLong(param.getParameterValue("requestId"));
        revoke(xml, ncesGuid, requestId, response);
    }

    public void revoke(String xml, String ncesGuid, Long requestId, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("windows-1251");
        HttpURLConnection connection = null;
        // errId is written unquoted and errDescr quoted; String.format(json, 0, "") gives
        // {"errId":0,"errDescr":""}.
        String json = "{\"errId\":%s,\"errDescr\":\"%s\"}";
        try {
            StringBuilder url = new StringBuilder("http://apimgw.zenvilio.by:8277/ServiceISZL/ecd/v1").append("/revoke/")
                                                                                                  .append(requestId);
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestProperty("Content-Type", "application/xml");
            connection.setRequestProperty("Authorization", "Bearer YOUR_API_TOKEN");
            connection.setRequestProperty("UserId", ncesGuid);
            connection.setRequestProperty("isBTS", "true");
            connection.setRequestMethod("POST");
            connection.setReadTimeout(2 * 60000);
            connection.setConnectTimeout(2 * 60000);
            // Required before getOutputStream so the POST can carry the XML body.
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(xml);
            osw.flush();
            osw.close();
            os.close();

            // The connection is already open once the output stream was taken, so connect does no
            // further work here.
            connection.connect();

            int httpStatus = connection.getResponseCode();

            // On an error status the gateway's body is passed to the client unchanged, not wrapped
            // in the JSON template.
            if (httpStatus != 200) {
                String responseBody = Util.getResponseBody(connection, true);
                LOGGER.error("Error revoke document by rest NCES. " + responseBody);
                response.getOutputStream().write(responseBody.getBytes());
            } else {
                response.getOutputStream().write(String.format(json, 0, "").getBytes());
            }

        }catch (Exception e){
            LOGGER.error("Error revoke document by rest NCES", e);
            // Backslashes are escaped before quotes so the added backslashes are not doubled
            // again; a"b\c becomes a\"b\\c.
            response.getOutputStream().write(String.format(json, -100, e.toString().replace("\\", "\\\\").replace("\"", "\\\"")).getBytes());
            return;
        }finally {
            // Runs on every path, including the return inside the catch.
            if(connection != null) connection.disconnect();
        }
    }
}
