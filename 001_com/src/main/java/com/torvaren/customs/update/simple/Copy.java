/*
 * Applies the server part of an unpacked update by extracting tomcat/tomcat.zip from the update's
 * unpacked folder into the bin folder two levels above the root path. Backup and restore only log
 * a warning and change nothing.
 */
package com.torvaren.customs.update.simple;

import com.torvaren.customs.update.Configuration;
import com.torvaren.customs.update.Extra;
import com.torvaren.customs.update.Task;
import com.torvaren.customs.update.UpdateException;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.ZipUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class Copy implements Extra {
    private static Logger log = Logger.getLogger(Copy.class);

    public Copy() {
    }

    public void backup(Configuration config) {
        log.warn("Copy.backup was not implemented");
    }

    public Task execute(Configuration config) throws UpdateException {
        StringBuffer sb = new StringBuffer();
        sb.append((String) CacheManager.getValue(CacheManager.KEYS.ROOT_PATH));
        // The target stays relative to the root path; the two parent steps are resolved by the
        // file system when extracting.
        sb.append("/../../bin/");
        String updates = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
        String to = sb.toString();
        String from = updates + "/" + config.getUnzippedTo() + "/tomcat/tomcat.zip";
        File zip = new File(from);
        // A missing archive stops the update before anything is extracted.
        if (!zip.exists())
            throw new UpdateException("Не найден файл " + from + " необходимый для обновления.");
        try {
            ZipUtil.uncompress(from, to);
        } catch (IOException e) {
            log.error("Ошибка распаковки " + from, e);
            // The IOException is wrapped so callers only deal with UpdateException, and the
            // cause's message is kept in the text.
            throw new UpdateException("Ошибка распаковки " + from + ": " + e.getMessage());
        }
        return null;
    }

    public void restore(Configuration config) {
        log.warn("Copy.restore was not implemented");
    }
}
