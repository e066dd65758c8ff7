/*
 * Servlet that boots the application at startup and answers status probes. init sets up
 * CacheManager, configures log4j from WEB-INF/classes and starts a Spy. It then reads the UNP
 * setting and calls run on each job class whose check accepts it. service answers every request
 * with a one-element XML document that tells whether the dispatcher is updating or restarting. The
 * private update and findCurrentVersion methods work on UpdatesLog rows as InstallUpdate and
 * AvailableUpdates do, setting the version and status in UpdateStatus.
 */
package com.torvaren.customs.update;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.loader.Spy;
import com.torvaren.customs.update.xml.impl.CustomsUpdate;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Dispatcher;
import com.torvaren.ujs.engine.UJSException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.configurator.type.PredictableType;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class InitializerServlet extends HttpServlet {
    private Logger log;

    public void init() {
        // This call must come first, because the log4j path below is read from the cache it fills.
        CacheManager.init(this.getServletContext());
        PropertyConfigurator.configure(CacheManager.getValue(CacheManager.KEYS.WEB_INF) + "/classes/log4j.properties");

        log = Logger.getLogger(this.getClass());

        Spy spy = new Spy(this.getServletContext());
        spy.start();

        // The UNP is read once, in a session of its own, from the SettingsValue row named UUID.
        // Without that row, next() throws and init fails.
        String UNP = readUNP();
        // Each check passes only when the UNP occurs inside its constant string; otherwise that
        // job's run is not called.
        if (requestsUpdateJobAvailable(UNP)) RequestsUpdateJob.run();
        if (requestExportToFileAvailable(UNP)) RequestExportToFileJob.run();
    }


    private Task update (SessionContext context, Session session) throws UJSException, UpdateException {
        TypeFactory fac = TypeFactory.newInstance();
        Type type = fac.getType("UpdatesLog");
        Instance in = type.newInstance();
        Util.set(in, new Short(Short.parseShort("4")), "state");
        PredictableType ct = (PredictableType) type;
        // Takes the first state 4 row matched by the Updating filter; if there is none, there is
        // nothing to install.
        Collection<Instance> col = ct.filterByExample("Updating", in).getInstances();

        if (col.size() > 0) {
            in = col.iterator().next();

            Configuration conf = new Configuration();
            int port = (Integer) Util.get(in, "port");
            String host = (String) Util.get(in, "host");
            conf.setPort(port);
            conf.setHost(host);
            conf.setTypeFactory(fac);
            conf.setSession(session);
            conf.setContext(context);

            // unzip must run before parse, since it stores the directory name that parse is given.
            AbstractUpdate.unzip(in, conf);

            String updates = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
            CustomsUpdate up = AbstractUpdate.parse(updates + "/" + conf.getUnzippedTo());
            up.load(in);
            log.info("Start update ...");
            Task task = up.update(conf);

            // The state is read after up.update runs, so the version is recorded only when the row
            // then equals CustomsUpdate.UPDATED.
            short state = (Short) Util.get(in, "state");
            if (state == CustomsUpdate.UPDATED) {
                int major = (Integer) Util.get(in, "major");
                int minor = (Integer) Util.get(in, "minor");
                UpdateStatus.setMajor(major);
                UpdateStatus.setMinor(minor);
            }

            return task;
        } else {
            // With no pending row, the status links to the update page, the state becomes FINISHED
            // and the caller gets a null Task.
            UpdateStatus.setStatus("<a href=\"general.do?cmd=availableUpdates&cid=s_manageUpdates&op=currentUpdate\">Проверьте статус обновления ...</a>");
            UpdateStatus.setState(UpdateStatus.FINISHED);
            return null;
        }
    }

    private void findCurrentVersion() {
        TypeFactory fac = TypeFactory.newInstance();
        Type type = fac.getType("UpdatesLog");
        Instance curr = type.newInstance();
        int major = 1, minor = 0;
        Util.set(curr, new Short(Short.parseShort("5")), "state");
        PredictableType ct = (PredictableType) curr.getType();
        ct.setPageSize(-1);
        Collection<Instance> col = ct.filterByExample("Current", curr).getInstances();
        if (col.size() > 0) {
            Instance in = col.iterator().next();
            major = (Integer) Util.get(in, "major");
            minor = (Integer) Util.get(in, "minor");
        }

        // The found version is written only while UpdateStatus still holds 1.0. For example, if it
        // already holds 2.4, a current row of 2.3 is ignored.
        if (UpdateStatus.getMajor() == 1 && UpdateStatus.getMinor() == 0) {
            UpdateStatus.setMajor(major);
            UpdateStatus.setMinor(minor);
        }
    }

    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Updating or restarting gives HTTP 100 and a status element; otherwise the reply is 200
        // and ready-to-go.
        boolean isCont = Dispatcher.isUpdating() || Dispatcher.isRestarting();
        if (isCont) res.setStatus(100); else res.setStatus(200);
        res.setContentType("application/xml");
        res.setCharacterEncoding("UTF-8");
        OutputStream out = res.getOutputStream();
        OutputStreamWriter wr = new OutputStreamWriter(out, "UTF-8");
        wr.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + (isCont ? "status":"ready-to-go") + "/>");
        wr.flush();
    }

    private String readUNP() {
        SingleSessionContext ctx = new SingleSessionContext();
        org.hibernate.Session session = ctx.createSession (null, null);
        Transaction tran = null;
        try {
            // The batch size and the second-level cache flag are set through static SessionContext
            // setters before the transaction begins.
            SessionContext.setJdbcBatchSize(100);
            SessionContext.setSecondLevelCacheEnabled(false);
            tran = session.beginTransaction();

            TypeFactory fac = TypeFactory.newInstance();
            PredictableType type = (PredictableType) fac.getType("SettingsValue");
            Instance val = type.newInstance();
            Util.set(val, "UUID", "name");
            Instance settings = type.filterByExample("UserName", val).getInstances().iterator().next();
            String UNP = (String) Util.get(settings, "value");

            // After a successful commit, the finally finds no active transaction and only closes
            // the session and destroys the context.
            if (tran.isActive()) tran.commit();
            return UNP;
        } finally {
            // The transaction is still active here only when something above threw, for example
            // when no UUID row exists.
            if (tran != null && tran.isActive()) tran.rollback();
            session.close();
            ctx.destroy();
        }
    }

    private boolean requestsUpdateJobAvailable(String UNP) {
        if ("-101544137-".contains(UNP)) return true;

        return false;
    }

    private boolean requestExportToFileAvailable(String UNP) {
        if ("-100005713-".contains(UNP)) return true;

        return false;
    }
}
