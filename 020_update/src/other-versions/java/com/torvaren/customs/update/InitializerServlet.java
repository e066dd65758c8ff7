/*
 * Bootstraps the web application and reports to clients whether it can take work. On startup it
 * sets up the cache and logging, starts a Spy and may run RequestsUpdateJob, which depends on a
 * value in the SettingsValue table. Each request gets a one-element XML reply whose status code
 * and tag reflect whether the Dispatcher is updating or restarting. Two private helpers read
 * UpdatesLog records by state: one runs a pending update and one records the installed version.
 * Both report through the shared static UpdateStatus.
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

public class InitializerServlet extends HttpServlet
{
  private Logger log;
  
  @Override
  public void init()
  {
    // Must run first, because the log4j configuration path below is built from the cached WEB_INF
    // value.
    CacheManager.init(getServletContext());

    PropertyConfigurator.configure(CacheManager.getValue(CacheManager.KEYS.WEB_INF) + "/classes/log4j.properties");

    // Obtained only after log4j has been configured, so the logger uses those settings.
    log = Logger.getLogger(getClass()); 

    Spy spy = new Spy(getServletContext());
    spy.start();

    if (requestsUpdateJobAvaiable()) {
      RequestsUpdateJob.run();
    }
  }

  private Task update(SessionContext context, Session session)
    throws UJSException, UpdateException
  {
    TypeFactory fac = TypeFactory.newInstance();
    Type type = fac.getType("UpdatesLog");

    Instance in = type.newInstance();

    // Builds an example record with state 4; the "Updating" filter then matches rows in that
    // state.
    Util.set(in, new Short((short)4), "state");

    PredictableType ct = (PredictableType)type;
    Collection<Instance> col = ct.filterByExample("Updating", in).getInstances();

    // Only the first match is used. With no match, the code after this block sets a status link to
    // the current-update page, sets state 1 and returns null.
    if (col.size() > 0) {
      in = (Instance)col.iterator().next();

      Configuration conf = new Configuration();

      int port = ((Integer)Util.get(in, "port")).intValue();
      String host = (String)Util.get(in, "host");

      conf.setPort(port);
      conf.setHost(host);
      conf.setTypeFactory(fac);
      conf.setSession(session);
      conf.setContext(context);

      AbstractUpdate.unzip(in, conf);

      String updates = (String)CacheManager.getValue(CacheManager.KEYS.UPDATES);
      // The update descriptor is parsed from the UPDATES directory plus the folder the archive was
      // unzipped into.
      CustomsUpdate up = AbstractUpdate.parse(updates + "/" + conf.getUnzippedTo());
      up.load(in);
      log.info("Start update ...");
      Task task = up.update(conf);

      // The state is read again after the update, and the version is published only if it is now
      // 5. For example, a record reaching state 5 with major 2 and minor 3 sets UpdateStatus to
      // 2.3.
      short state = ((Short)Util.get(in, "state")).shortValue();
      if (state == 5) {
        int major = ((Integer)Util.get(in, "major")).intValue();
        int minor = ((Integer)Util.get(in, "minor")).intValue();

        UpdateStatus.setMajor(major);
        UpdateStatus.setMinor(minor);
      }

      return task;
    }

    UpdateStatus.setStatus("<a href=\"general.do?cmd=availableUpdates&cid=s_manageUpdates&op=currentUpdate\">Проверьте статус обновления ...</a>");
    UpdateStatus.setState((short)1);
    return null;
  }

  private void findCurrentVersion()
  {
    TypeFactory fac = TypeFactory.newInstance();
    Type type = fac.getType("UpdatesLog");

    Instance curr = type.newInstance();

    // Starts at version 1.0 and keeps it if no state-5 "Current" record exists.
    int major = 1;
    int minor = 0;
    short state = 5;

    Util.set(curr, new Short(state), "state");

    PredictableType ct = (PredictableType)curr.getType();

    ct.setPageSize(-1);

    Collection<Instance> col = ct.filterByExample("Current", curr).getInstances();

    if (col.size() > 0) {
      Instance in = (Instance)col.iterator().next();

      major = ((Integer)Util.get(in, "major")).intValue();
      minor = ((Integer)Util.get(in, "minor")).intValue();
    }

    // UpdateStatus is overwritten only while it still holds 1.0. With a record of 2.3 it becomes
    // 2.3, but a version such as 2.4 that was already set stays unchanged.
    if ((UpdateStatus.getMajor() == 1) && (UpdateStatus.getMinor() == 0)) {
      UpdateStatus.setMajor(major);
      UpdateStatus.setMinor(minor);
    }
  }

  @SuppressWarnings("deprecation")
  protected void service(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    boolean isCont = (Dispatcher.isUpdating()) || (Dispatcher.isRestarting());

    // Status 100 with a status tag while updating or restarting, otherwise 200 with a ready-to-go
    // tag.
    if (isCont)
      res.setStatus(100); 
    else
      res.setStatus(200);

    res.setContentType("application/xml");
    res.setCharacterEncoding("UTF-8");

    OutputStream out = res.getOutputStream();

    OutputStreamWriter wr = new OutputStreamWriter(out, "UTF-8");
    wr.write(
      new StringBuilder().
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").
        append(!isCont ? "ready-to-go" : "status").
        append("/>").
       toString());

    wr.flush();
  }

  // The requests job runs only when the "UUID" setting matches the expected value
  @SuppressWarnings("unchecked")
  private boolean requestsUpdateJobAvaiable() {
    SingleSessionContext ctx = new SingleSessionContext();

    Session session = ctx.createSession(null, null);
    Transaction tran = null;
    String UNP;
    try {
    
    // These calls change settings on the shared session factory, not just on this session.
    SessionContext.getSessionFactory().getSettings().setJdbcBatchSize(100);
    SessionContext.getSessionFactory().getSettings().setSecondLevelCacheEnabled(false);

    tran = session.beginTransaction();
    TypeFactory fac = TypeFactory.newInstance();
    PredictableType type = (PredictableType) fac.getType("SettingsValue");

    Instance val = type.newInstance();

    Util.set(val, "UUID", "name");

    Collection<Instance> col = type.filterByExample("UserName", val).getInstances();

    // An empty result makes next() throw NoSuchElementException. The finally block still rolls
    // back and closes the session.
    Instance settings = col.iterator().next();
    
    UNP = (String) Util.get(settings, "value");

    if (tran.isActive()){
      tran.commit();
    }
    } finally {
      // Only a transaction left active by an exception before the commit is rolled back here.
      if (tran != null && tran.isActive()) {
        tran.rollback();
      }
      session.close();
    }

    // True when the stored value occurs within the literal.
    if("-101544137-".contains(UNP))
      return true;
    else
      return false;
  }
}
