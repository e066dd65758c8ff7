/*
 * Shared steps for installing an update package. unzip reads the archive name and target directory
 * from an Instance's fileName and unzippedTo fields, checks that both stay under the updates root,
 * unpacks the archive there and records both names in the Configuration. parse then reads
 * update.xml from that directory into a CustomsUpdate through a SAX handler. Callers run unzip
 * first and give parse the updates root joined with Configuration.getUnzippedTo(). I/O and parse
 * failures are rethrown as UJSException.
 */
package com.torvaren.customs.update;

import com.torvaren.customs.update.xml.UpdateHandler;
import com.torvaren.customs.update.xml.impl.CustomsUpdate;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.util.ZipUtil;
import com.torvaren.ujs.engine.UJSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.configurator.Instance;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class AbstractUpdate {
    private static final String UPDATE_XML = "update.xml";
    /**
     * Per-instance settings handed to the update steps; it is replaced only through
     * setConfiguration.
     */
    private Configuration configuration = new Configuration();

    protected static CustomsUpdate parse(String dir) throws UJSException {
        try {
            XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            UpdateHandler up = new UpdateHandler();
            reader.setContentHandler(up);
            // The stream is opened only after the reader is configured, and the finally closes it
            // even when parse throws.
            FileInputStream in = new FileInputStream(dir + "/" + UPDATE_XML);
            try {
                reader.parse(new InputSource(in));
            } finally {
                in.close();
            }
            // The result is whatever the handler built from the document's events; nothing further
            // is checked here.
            return up.getUpdate();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new UJSException("Файл конфигурации обновления " + UPDATE_XML + " не найден в архиве. " +
                    "Каталог " + dir, e);
        } catch (SAXException e) {
            e.printStackTrace();
            throw new UJSException("Невозможно распознать файл конфигурации обновления " + UPDATE_XML,  e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new UJSException("Невозможно распознать файл конфигурации обновления " + UPDATE_XML,  e);
        }
    }

    protected static void unzip(Instance in, Configuration conf) throws UJSException {
        String updates = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
        String fileName = (String) Util.get(in, "fileName");
        String unzipDir = (String) Util.get(in, "unzippedTo");
        // The name is resolved through inside, so a value such as ../x that lands outside the
        // updates root is rejected before any file is touched.
        File f = inside(updates, fileName);
        // This path is kept for the error messages, because f is reassigned to the target
        // directory below.
        String abs = f.getAbsolutePath();
        if (!f.exists()) {
            throw new UJSException("Файл обновления не найден." + abs);
        }
        f = inside(updates, unzipDir);
        f.mkdirs();
        // Relative names are stored, not absolute paths, and they are set before unpacking, so
        // they remain even if uncompress fails.
        conf.setUnzippedTo(unzipDir);
        conf.setFileName(fileName);
        String unzippedTo = f.getAbsolutePath();
        try {
            ZipUtil.uncompress(updates + "/" + fileName, unzippedTo);
        } catch (IOException e) {
            e.printStackTrace();
            throw new UJSException("Невозможно разархивировать файл " + abs + " в директорию " + unzippedTo, e);
        }
    }

    private static File inside(String base, String name) throws UJSException {
        File f = new File(base + "/" + name);
        try {
            String root = new File(base).getCanonicalPath();
            String path = f.getCanonicalPath();
            // The trailing separator stops a sibling such as /data/updates2 from counting as
            // inside /data/updates. For example, base /data/updates with name ../etc/x resolves to
            // /data/etc/x, fails both checks and throws.
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            if (!path.equals(root) && !path.startsWith(prefix)) {
                throw new UJSException("Недопустимый путь к файлу обновления: " + name);
            }
        } catch (IOException e) {
            throw new UJSException("Недопустимый путь к файлу обновления: " + name, e);
        }
        return f;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
