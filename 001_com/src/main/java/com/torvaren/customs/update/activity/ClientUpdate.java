/*
 * Sends a client installer that is newer than the version the caller reports. It lists the files
 * ending in exe in the update folder under the root path and sorts the names. It then picks the
 * first whose version suffix compares greater than the request's version parameter and streams it
 * back as update.exe. When the folder cannot be listed or no file is newer, nothing is written to
 * the response.
 */
package com.torvaren.customs.update.activity;

import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;

public class ClientUpdate implements Activity {
    private Logger log = Logger.getLogger(this.getClass());

    public void process(Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        String path = CacheManager.getValue(CacheManager.KEYS.ROOT_PATH).toString() + File.separatorChar + "update";
        File file = new File(path);
        String[] files = file.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith("exe");
            }
        });


        // list returns null when the folder does not exist or cannot be read, which skips the
        // whole download.
        if (files != null) {
            // Sorting is by string, so the chosen file is the first newer one in name order, not
            // necessarily the highest version.
            Arrays.sort(files);

            file = getActualVersion(files, param.getParameterValue("version"));

            if (file == null) return;

            response.setHeader("Content-Length", new Long(file.length()).toString());
        	response.setHeader("Content-Disposition", 
        			"inline;filename=\"" + "update.exe" + "\"");
        	response.setHeader("Content-Type", "application/octet-stream");
        	response.setHeader("Connection", "keep-alive");
            // The file stream is closed in the finally block even if copying fails; the response
            // stream is flushed, not closed.
            FileInputStream is = new FileInputStream(file.getPath());
            try {
        	OutputStream out = response.getOutputStream();
        	byte[] ba = new byte[512];
            int count = 0;
            while (-1 != ( count=is.read(ba))) {
            	out.write(ba,0,count);
            }
            out.flush();
            } finally {
            is.close();
            }
            response.flushBuffer();

        }
    }

    private File getActualVersion(String[] files, String version) {
        for(String file: files) {
            String tmp;
            // The version is the text between the last underscore and the last dot, so
            // client_2.10.exe gives 2.10. With no underscore the index is -1 and the name is used
            // from its start.
            int idx = file.lastIndexOf('_');
            tmp = file.substring(idx+1);
            idx = tmp.lastIndexOf('.');
            tmp = tmp.substring(0, idx);    //actual version
            if (compareVersions(tmp, version) > 0){
                log.info("Update client to version " + tmp);
                return new File(CacheManager.getValue(CacheManager.KEYS.ROOT_PATH).toString()
                        + File.separatorChar + "update" + File.separatorChar +  file);
            }
        }
        //nothing to update
        return null;
    }

    // Compares dot-separated versions part by part, numeric parts as numbers, so 10 is newer
    // than 9 and 2.100 newer than 2.99.
    private static int compareVersions(String a, String b) {
        // A missing part counts as an empty string, which compares below any digits, so 2 is older
        // than 2.0. For 2.10 against 2.9, the 2s are equal, then 10 and 9 compare as numbers,
        // giving a positive result.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "", q = i < y.length ? y[i] : "";
            int d = p.matches("\\d+") && q.matches("\\d+")
                    ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
            if (d != 0) return d;
        }
        return 0;
    }
}
