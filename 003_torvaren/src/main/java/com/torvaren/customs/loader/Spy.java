/*
 * Polls a classifier directory every five minutes on its own thread and, when it holds at least
 * one zip file, runs a load through a `Loader` inside one Hibernate transaction. During a load,
 * the servlet context attribute "block_flag" and the `Dispatcher` updating flag are set; both are
 * cleared in `finally` on every path. The directory is emptied only after the load returns without
 * throwing.
 */
package com.torvaren.customs.loader;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Dispatcher;
import com.torvaren.updatingfire.Loader;
import com.torvaren.updatingfire.UpdatingFactory;

import java.io.File;
import java.io.FileFilter;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class Spy
        extends Thread implements FileFilter {

    private Logger log;
    /**
     * Assigned once in the static initializer, so later changes to the cached root path are not
     * seen by this class.
     */
    public static final String PATH;
    public final ServletContext srvCtx;

    public Spy(final ServletContext ctx) {

        log = Logger.getLogger(getClass());
        srvCtx = ctx;
    }

    public boolean accept(final File pathname) {

        // Matches regular files whose name ends in ".zip" in any letter case; for example,
        // "data.Zip" is accepted, but a directory named "x.zip" is not.
        if (pathname.isFile() && pathname.getName().toUpperCase().endsWith(".ZIP"))
            return true;
        else
            return false;
    }

    @Override public void run() {

        while (true) {
            final File dir = new File(PATH);
            if (dir.exists() && dir.listFiles(this).length > 0) {
                log.info("Loading classifier");
                load();
            }
            try {
                // 300000 ms is 5 minutes. An interrupt is logged and polling stops.
                sleep(300000);
            } catch (final InterruptedException e) {
                log.error(e);
                return;
            }
        }
    }

    private void load() {

        // Set before the session is opened and removed in `finally`, so it stays present for the
        // whole load, including a failed one.
        srvCtx.setAttribute("block_flag", "true");
        final SingleSessionContext ctx = new SingleSessionContext();
        Session session = null;
        Transaction tran = null;

        try {
            session = ctx.createSession(null, null);
            // These are static settings on `SessionContext`, and this method does not restore them
            // afterwards.
            SessionContext.setJdbcBatchSize(100);
            SessionContext.setSecondLevelCacheEnabled(false);
            tran = session.beginTransaction();
            Dispatcher.setUpdating(true);
            final Loader loader = UpdatingFactory.getLoader(session.connection(), PATH);
            loader.download();
            if (tran.isActive())
                tran.commit();
            // Reached only when the load did not throw; after a failure the zip files stay in
            // place and the next poll tries them again.
            Util.clearDir(PATH);
        } catch (final Exception e) {
            log.error(e.getMessage(), e);
            if (tran != null && tran.isActive())
                tran.rollback();
        } catch (final Error e) {
            log.error(e.getMessage(), e);
            if (tran != null && tran.isActive())
                tran.rollback();
        } finally {
            if (session != null)
                session.close();
            ctx.destroy();
            Dispatcher.setUpdating(false);
            srvCtx.removeAttribute("block_flag");
        }
    }

    static {
        // The path climbs two levels from the cached root; for a root of "/srv/app/web" it becomes
        // "/srv/app/web/../../classifier/".
        PATH = (String) CacheManager.getValue(CacheManager.KEYS.ROOT_PATH) + "/../../classifier/";
    }
}
