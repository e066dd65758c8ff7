/*
 * Imports foreign subjects by reusing the base subject import: its store loop fills instances of
 * the type named here from only the first two CSV columns, name then address, and keys them by
 * name in the inherited insertion-ordered map. Once all rows are read, the overridden
 * createCustomsCSV makes a timestamped temporary folder, zips it into a sibling folder with a _zip
 * suffix and passes that folder to ClassifierLoader together with the JDBC connection of the
 * Hibernate session kept in the HTTP session.
 */
package com.torvaren.customs.csv.imports;

import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.UKey;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.util.ZipUtil;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Format;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.configurator.Instance;
import org.hibernate.Session;

public class ImportForeignSubjects extends ImportSubjects {

    private static final String[] FIELDS = new String[]{"name", "address"};

    public ImportForeignSubjects(HttpServletRequest req, Context ctxArg, CSVParser parserArg) {
        super(req, ctxArg, parserArg);
    }

    protected void createCustomsCSV() throws Exception {
        // The millisecond timestamp gives each run its own folder, and the zip folder name is
        // built from the same path, so both stay paired.
        String tempDir = (String) CacheManager.getValue(CacheManager.KEYS.TEMP_DIR_DBF) + "/" + System.currentTimeMillis();
        File file = new File(tempDir);
        file.mkdirs();
        file = new File(tempDir + "/ForeignSubject");
        PrintWriter outputStream = new PrintWriter(new FileWriter(file));

        int i = 1;
        Collection<Instance> cols = getMap().values();
        for (Instance in : cols) {
            Object[] state = new Object[15];
            state[0] = new Long(i++);
            state[1] = new Long(141);
            state[2] = Util.get(in, "name");
            state[3] = Format.b(Date.class, "01.04.2004");
            state[4] = null;
            state[5] = false;
            state[6] = Util.get(in, "address");
            state[7] = Util.getCurrentDateTime();
        }
        outputStream.close();
        new File(tempDir + "_zip").mkdirs();
        ZipUtil.zipDir(tempDir + "_zip/tables.zip", tempDir);
        // A Hibernate session must already be stored under hibernate_session; otherwise session is
        // null and the connection() call throws.
        Session session = (Session) getRequest().getSession().getAttribute("hibernate_session");
        ClassifierLoader.load(getServletContext(), session.connection(), tempDir + "_zip");
    }

    protected String getTypeName() {
        return "ForeignSubjectClassifier";
    }

    protected String[] getFields() {
        return FIELDS;
    }

    protected UKey createKey(Instance in) {
        return new UKey(Util.get(in, "name"));
    }
}
