/*
 * Holds the progress of an update in static fields shared by every caller in the class loader, and
 * serves the current state and message to HTTP clients as a small XML document. Code elsewhere
 * sets the state and text through the static setters while the update runs, and each request reads
 * them back at that moment.
 */
package com.torvaren.customs.update;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/**
 * сервлет для  возвращения состояния в формате xml
 *        <status state="1"><![CDATA[text]]></status>
 */
public class UpdateStatus extends HttpServlet {
    private static Logger log = Logger.getLogger(UpdateStatus.class.getName());

    public static final short WORKING = 0;
    public static final short FINISHED = 1;

    /**
     * Starts empty and WORKING, so a request before any setter runs yields state 0 with an empty
     * CDATA section.
     */
    private static String status = "";
    private static short state = WORKING;
    private static int major = 1;
    private static int minor = 0;

    public static String getStatus() {
        return status;
    }

    public static void setStatus(String st) {
        UpdateStatus.status = st;
    }

    public static short getState() {
        return state;
    }

    public static void setState(short state) {
        UpdateStatus.state = state;
    }

    public static int getMajor() {
        return major;
    }

    public static void setMajor(int major) {
        UpdateStatus.major = major;
    }

    public static int getMinor() {
        return minor;
    }

    public static void setMinor(int minor) {
        UpdateStatus.minor = minor;
    }

    public void service(ServletRequest req, ServletResponse res) throws ServletException,
            java.io.IOException {
        res.setContentType("application/xml");
        res.setCharacterEncoding("UTF-8");
        // Builds the whole reply as one string: state 1 with text Done gives <status
        // state="1"><![CDATA[Done]]></status> after the XML declaration.
        String tmp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status state=\"" + getState()
                + "\"><![CDATA[" + getStatus() + "]]></status>";

        log.debug(tmp);
        OutputStream out = res.getOutputStream();
        // An explicit UTF-8 writer keeps the bytes in line with both the declared encoding and the
        // response character encoding.
        OutputStreamWriter wr = new OutputStreamWriter(out, "UTF-8");
        wr.write(tmp);
        wr.flush();
        wr.close();
    }

}
