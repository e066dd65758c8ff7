/*
 * Struts activity that installs a chosen update on a background thread and answers at once with
 * the current status. process copies the request's Context, response, parameters, local port and
 * address, and servlet context into fields. It marks UpdateStatus as working, starts itself on a
 * new thread and writes the status XML. In run, that thread opens its own Hibernate session and
 * calls update, which loads the UpdatesLog row named by iid, sets block_flag, unzips the archive,
 * parses update.xml and applies it. run starts the returned Task after commit. The thread reads
 * the fields set in process, so they must be assigned before start.
 */
package com.torvaren.customs.update;

import com.torvaren.configurator.context.SessionContext;
import com.torvaren.configurator.context.SingleSessionContext;
import com.torvaren.customs.update.xml.impl.CustomsUpdate;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.Dispatcher;
import com.torvaren.ujs.engine.UJSException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class InstallUpdate extends AbstractUpdate implements Activity, Runnable {
    /**
     * The request's Context. update reads its type factory, not the SingleSessionContext local to
     * run, which shadows this name.
     */
    private Context ctx = null;
    private HttpServletResponse response = null;
    private Instance in = null;
    private Parameters param = null;
    private int port;
    private String host;
    /**
     * Carries the block_flag attribute during an install; it is cleared in update and again in
     * run's finally.
     */
    ServletContext srvCtx = null;

    public void process (Context ctx, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, Parameters param) throws Exception {
        this.ctx = ctx;
        this.response = response;
        this.param = param;
        // Read here, as the request is recycled once the response is complete.
        port = request.getLocalPort();
        host = request.getLocalAddr();
        srvCtx = request.getSession().getServletContext();

        UpdateStatus.setStatus("Идет обновление приложения. Это может занять несколько минут ...");
        UpdateStatus.setState(UpdateStatus.WORKING);

        // The thread may change the status before makeResponse reads it, so the reply can show
        // either message.
        new Thread(this).start();

        makeResponse();
    }

    /**
     * Uses its own session and transaction. Any Exception or Error rolls back and puts the message
     * into the status. The session is always closed, and the updating flag and block_flag are
     * always cleared, so a failed install does not leave the server blocked.
     */
    public void run() {
        SingleSessionContext ctx = new SingleSessionContext();
        org.hibernate.Session session = ctx.createSession (null, null);
        SessionContext.setJdbcBatchSize(1000);
        SessionContext.setSecondLevelCacheEnabled(false);
        Transaction tran = session.beginTransaction();

        Task task = null;
        try {
            Dispatcher.setUpdating(true);

            task = update(ctx, session);

            Dispatcher.setUpdating(false);

            // The commit comes before the task starts, so if update or commit throws, the task is
            // never started.
            if (tran.isActive()) tran.commit();

            if (task != null) task.start();
		} catch (Exception e) {
			e.printStackTrace();
            // The status keeps the exception message plus a restart prompt; a null message shows
            // as null.
            UpdateStatus.setStatus(e.getMessage() + ". Перезапустите серверное приложение.");
            if (tran != null && tran.isActive()) tran.rollback();
		} catch (Error e) {
			e.printStackTrace();
            UpdateStatus.setStatus(e.getMessage() + ". Перезапустите серверное приложение.");
            if (tran != null && tran.isActive()) tran.rollback();
		} finally {
            session.close();
            ctx.destroy();
            Dispatcher.setUpdating(false);
            srvCtx.removeAttribute("block_flag");
        }
    }

    private Task update (SessionContext context, Session session) throws UJSException, UpdateException {
        // A missing or non-numeric iid, such as abc, makes parseLong throw, and it is rethrown as
        // UJSException without the cause.
        String id = param.getParameterValue("iid");
        long idz = 0;
        try {
            idz = Long.parseLong(id);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            throw new UJSException("ID обновления задан в некорректной форме.");
        }

        TypeFactory fac = ctx.getTypeFactory();
        Type type = fac.getType("UpdatesLog");
        in = type.getInstance(new Long(idz));

        // This check comes before block_flag is set, so a bad id never sets the flag.
        if (in == null) throw new UJSException ("Обновление не найдено. ID=" + id);

        srvCtx.setAttribute("block_flag", "true");

        Dispatcher.setUpdating(true);

        getConfiguration().setPort(port);
        getConfiguration().setHost(host);
        getConfiguration().setTypeFactory(ctx.getTypeFactory());
        getConfiguration().setSession(session);
        getConfiguration().setContext(context);

        // The Configuration is filled before unzip, which adds the archive and directory names
        // that parse needs next.
        unzip(in, getConfiguration());

        String updates = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
        CustomsUpdate up = AbstractUpdate.parse(updates + "/" + getConfiguration().getUnzippedTo());
        up.load(in);
        Task task = up.update(getConfiguration());

        Dispatcher.setUpdating(false);

        srvCtx.removeAttribute("block_flag");

        return task;
    }

    private void makeResponse() throws IOException {
        response.setContentType("application/xml");
        response.setCharacterEncoding("UTF-8");
        OutputStream out = response.getOutputStream();
        OutputStreamWriter wr = new OutputStreamWriter(out, "UTF-8");
        // The status text is wrapped in CDATA, so markup such as the update link is not parsed as
        // XML.
        wr.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status><![CDATA[" + UpdateStatus.getStatus() + "]]></status>");
        wr.flush();
    }
}
