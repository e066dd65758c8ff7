/*
 * Holds one parsed update, made of a Version and an ordered list of Transactions, and keeps its
 * progress in an "UpdatesLog" row. toString renders it back to XML, store writes the row and its
 * transactions, and load binds a stored row to the transactions already parsed. update backs up
 * the application root, marks the row UPDATING and runs the transactions in list order; if any of
 * them throws, rollback undoes them and returns a RestartTask. The row must be bound through
 * store, load or setInstance before update or rollback, since both read and write its state field.
 */
package com.torvaren.customs.update.xml.impl;

import com.torvaren.customs.update.Configuration;
import com.torvaren.customs.update.RestartTask;
import com.torvaren.customs.update.RollbackException;
import com.torvaren.customs.update.Task;
import com.torvaren.customs.update.UpdateException;
import com.torvaren.customs.update.UpdateStatus;
import com.torvaren.customs.update.xml.Tick;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.util.ZipUtil;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

public class CustomsUpdate
{
  private static Logger log = Logger.getLogger(CustomsUpdate.class.getName());
  public static final String ENTITY_NAME = "UpdatesLog";
  public static final String NAME = "name";
  public static final String DESCRIPTION = "description";
  public static final String VERSION = "version";
  public static final String MAJOR = "major";
  public static final String MINOR = "minor";
  public static final String DATE = "updateDate";
  public static final String FILE_NAME = "fileName";
  public static final String UNZIPPED_TO = "unzippedTo";
  public static final String STATE = "state";
  public static final String PORT = "port";
  public static final String HOST = "host";
  public static final String TRANSACTIONS = "transactions";
  public static final String REASON = "reason";
  /**
   * These codes are stored in the "state" field of the UpdatesLog rows, and AvailableUpdates and
   * InitializerServlet look rows up by the numbers 4 and 5, so their values must not change.
   */
  public static final short POSTPONED = 0;
  public static final short READY = 1;
  public static final short PARTIALLY_UPDATED = 2;
  public static final short REJECTED = 3;
  public static final short UPDATING = 4;
  public static final short UPDATED = 5;
  private Instance instance = null;
  private Version version = null;
  /**
   * Kept in insertion order: update runs transactions front to back and rollback walks them back
   * to front.
   */
  private List<Transaction> transactions = new LinkedList<Transaction>();

  public List<Transaction> getTransactions() {
    return this.transactions;
  }

  public void setTransactions(List<Transaction> transactions) {
    this.transactions = transactions;
  }

  /**
   * An id-less transaction gets an id from the count before adding, so the third one added without
   * an id becomes "transaction.2".
   */
  public void addTransaction(Transaction tr) {
    if (tr.getId() == null) {
      tr.setId("transaction." + this.transactions.size());
    }
    this.transactions.add(tr);
  }

  public Version getVersion() {
    return this.version;
  }

  public void setVersion(Version version) {
    this.version = version;
  }

  public Instance getInstance() {
    return this.instance;
  }

  public void setInstance(Instance instance) {
    this.instance = instance;
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    sb.append(Tick.NEWLINE);
    sb.append("<customs-update>");
    sb.append(Tick.NEWLINE);
    // The version must be set before rendering, because its XML opens the document.
    sb.append(this.version.toString());
    sb.append(Tick.NEWLINE);
    for (Transaction t : this.transactions) {
      sb.append(t.toString());
      sb.append(Tick.NEWLINE);
    }
    sb.append("</customs-update>");
    return sb.toString();
  }

  /**
   * The row is created from the "UpdatesLog" type only on first use; calling store again
   * overwrites the same row and sets its state back to READY.
   */
  public void store(TypeFactory fac, String fileUpdate, String unzippedTo, String host, int port) {
    if (this.instance == null) {
      Type type = fac.getType("UpdatesLog");
      this.instance = type.newInstance();
    }

    Util.set(this.instance, this.version.getName(), "name");
    Util.set(this.instance, this.version.getDescription(), "description");

    Util.set(this.instance, this.version.getVersion(), "version");
    Util.set(this.instance, new Integer(this.version.getMajor()), "major");
    Util.set(this.instance, new Integer(this.version.getMinor()), "minor");

    Util.set(this.instance, this.version.getDate(), "updateDate");

    Util.set(this.instance, fileUpdate, "fileName");
    Util.set(this.instance, unzippedTo, "unzippedTo");
    Util.set(this.instance, new Short(READY), "state");

    Util.set(this.instance, host, "host");
    Util.set(this.instance, new Integer(port), "port");
    // The row is stored before the loop so that each transaction can store itself against an
    // existing parent row.
    this.instance.store();

    for (Transaction t : this.transactions) {
      t.store(fac, this.instance);

      Collection col = (Collection)Util.get(this.instance, "transactions");
      col.add(t.getInstance());
    }
  }

  /**
   * Only transactions already in the list are matched against the row's "transactions" collection,
   * so the list must be filled before this call.
   */
  public void load(Instance in) {
    setInstance(in);

    Collection col = (Collection)Util.get(in, "transactions");
    for (Transaction t : this.transactions) {
      t.load(col);
    }
  }

  private void commit() {
    Util.set(this.instance, new Short(UPDATED), "state");
    this.instance.store();
  }

  public Task update(Configuration conf) throws UpdateException {
    // The state field must already hold a Short, as store writes it; a missing value fails on
    // unboxing here.
    short state = ((Short)Util.get(this.instance, "state")).shortValue();
    UpdateStatus.setState(UpdateStatus.WORKING);
    if (state != UPDATED) {
      log.info("Install new update ...");
      // Only a row still in READY is archived, so a run resumed from UPDATING does not archive the
      // half-updated tree over the first archive.
      if (state == READY)
      {
        backup(conf);
      }
      UpdateStatus.setStatus("Идет обновление приложения. Это может занять несколько минут ...");
      // The row is stored as UPDATING before any transaction runs, so an interrupted run stays on
      // record as unfinished.
      Util.set(this.instance, new Short(UPDATING), "state");
      this.instance.store();
      try
      {
        for (Transaction t : this.transactions) {
          Task task = t.update(conf);
          // Returning a task here skips commit, which leaves the row in UPDATING and the status
          // WORKING; a later call sees a state other than UPDATED and runs the list again.
          if (task != null)
            return task;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        Util.set(this.instance, e.getMessage(), "reason");
        this.instance.store();

        UpdateStatus.setStatus(e.getMessage() + ". Обновление не установлено.");
        try {
          return rollback(conf);
        } catch (RollbackException r) {
          r.printStackTrace();

          throw new UpdateException(r);
        }
      }
      catch (Error e)
      {
        e.printStackTrace();
        Util.set(this.instance, e.getMessage(), "reason");
        this.instance.store();

        UpdateStatus.setStatus(e.getMessage() + ". Обновление не установлено.");
        try {
          return rollback(conf);
        } catch (RollbackException r) {
          r.printStackTrace();

          throw new UpdateException(r);
        }
      }
      // This point is reached only when every transaction returned null.
      commit();
      UpdateStatus.setStatus("Обновление установлено ...");
      UpdateStatus.setState(UpdateStatus.FINISHED);
    }
    return null;
  }

  private void backup(Configuration conf) {
    log.info("Backup database ...");
    UpdateStatus.setStatus("Идёт создание резервной копии ...");
    // The archive is named after the previous minor version: with major 3 and minor 5 it is
    // ROOT_PATH/../CustomsOldVersions/3.4/customs.zip.
    String up = (String)CacheManager.getValue(CacheManager.KEYS.ROOT_PATH) + "/../CustomsOldVersions/" + getVersion().getMajor() + "." + (getVersion().getMinor() - 1);
    File f = new File(up);
    f.mkdirs();

    ZipUtil.zipDir(f.getAbsolutePath() + "/customs.zip", (String)CacheManager.getValue(CacheManager.KEYS.ROOT_PATH));
  }

  private void restore(Configuration conf)
  {
    log.info("Restore database ...");
  }

  public Task rollback(Configuration conf) throws RollbackException
  {
    // A single committed transaction makes the outcome PARTIALLY_UPDATED rather than REJECTED.
    boolean isAnyCommited = false;
    for (Transaction t : this.transactions) {
      isAnyCommited = isAnyCommited || t.isCommited();
    }
    short state = isAnyCommited ? PARTIALLY_UPDATED : REJECTED;
    Util.set(this.instance, new Short(state), "state");
    this.instance.store();
    // transactions are rolled back in reverse order
    for (int i = this.transactions.size() - 1; i >= 0; i--) {
      // Transactions that never started are skipped; a working one is included because its step
      // may have half-run.
      if ((this.transactions.get(i).isCommited()) || (this.transactions.get(i).isWorking())) {
        this.transactions.get(i).rollback(conf);
      }
    }

    if (!isAnyCommited) {
      restore(conf);
    }

    Task task = null;
    // A new RestartTask is returned whichever state was recorded.
    task = new RestartTask(conf);

    return task;
  }
}
