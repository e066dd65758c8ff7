/*
 * Implements a "restart" tick that holds child ticks. update commits the tick and returns a new
 * RestartTask that carries those children, which CustomsUpdate.update passes back to its caller
 * and so stops the run. rollback rolls back each child in list order, then uncommits itself.
 * addTick gives id-less children ids derived from this tick's id.
 */
package com.torvaren.customs.update.xml.impl;

import com.torvaren.customs.update.Configuration;
import com.torvaren.customs.update.RestartTask;
import com.torvaren.customs.update.RollbackException;
import com.torvaren.customs.update.Task;
import com.torvaren.customs.update.UpdateException;
import com.torvaren.customs.update.xml.Tick;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Restart extends AbstractTick
{
  private static Logger log = Logger.getLogger(Restart.class.getName());
  private RestartTask ini = null;
  private List<Tick> ticks = new LinkedList<Tick>();

  public Restart(boolean isInit) {
    setType("restart");
    // Passing true runs init, which sets ini to a RestartTask with no configuration.
    if (isInit)
      init();
  }

  public List<Tick> getTicks()
  {
    return this.ticks;
  }

  public void setTicks(List<Tick> ticks) {
    this.ticks = ticks;
  }

  /**
   * The part of this tick's id after the first dot becomes the prefix: "tick.7" gives children
   * "tick.7.0", "tick.7.1". An id with no dot is kept whole, because indexOf returns -1. With no
   * id at all, the current time in milliseconds is used.
   */
  public void addTick(Tick tick) {
    if (tick.getId() == null) {
      String id = getId();
      if (id == null) {
        id = System.currentTimeMillis() + "";
      } else {
        int ind = id.indexOf(".");
        id = id.substring(ind + 1);
      }
      tick.setId("tick." + id + "." + this.ticks.size());
    }
    this.ticks.add(tick);
  }

  public void init()
  {
    this.ini = new RestartTask(null);
  }

  public void rollback(Configuration conf) throws RollbackException {
    // Children are rolled back front to back, and each one whatever its state, unlike the reverse,
    // state-filtered walk in CustomsUpdate.rollback.
    for (Tick tick : this.ticks) {
      tick.rollback(conf);
    }
    uncommit();
  }

  public Task update(Configuration conf) throws UpdateException {
    if (isCompleted()) {
      return null;
    }
    log.info("Start RESTART Tick : " + getId());

    Task task = null;
    task = new RestartTask(conf);
    ((RestartTask)task).setTicks(this.ticks);

    // Committing before the task is returned makes a resumed run take the isCompleted branch and
    // return null.
    commit();

    return task;
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<restart ");
    sb.append("tickID=\"");
    sb.append(getId() + "\">");
    sb.append(Tick.NEWLINE);
    for (Tick t : this.ticks) {
      sb.append(t.toString());
      sb.append("\n");
    }
    sb.append("</restart>");
    sb.append(NEWLINE);

    return sb.toString();
  }
}
