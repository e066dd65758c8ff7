/*
 * Deletes a whole folder, given by getValue() relative to ROOT_PATH; the parent's from and
 * fileName fields are not used. Backup copies the tree to UPDATES/unzippedTo_backup/id/ROOT/value,
 * execute deletes it, and rollback recreates the folder and copies the saved tree back. The class
 * replaces the parent's backup, rollback and update, and has its own private execute and isInside,
 * because private methods of DeleteFile cannot be reached from here.
 */
package com.torvaren.customs.update.xml.impl;

import com.torvaren.customs.update.Configuration;
import com.torvaren.customs.update.RollbackException;
import com.torvaren.customs.update.Task;
import com.torvaren.customs.update.UpdateException;
import com.torvaren.customs.update.xml.Tick;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DeleteFolder extends DeleteFile
  implements Tick
{
  private static Logger log = Logger.getLogger(DeleteFolder.class.getName());

  public DeleteFolder()
  {
    setType("delete-folder");
  }

  /**
   * This duplicates DeleteFile's check, because that one is private to the parent.
   */
  private static boolean isInside(String base, File f) {
    try {
      String b = new File(base).getCanonicalPath();
      String p = f.getCanonicalPath();
      return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  protected void backup(Configuration config) throws UpdateException {
    log.info("Backup DELETE-FOLDER Tick : " + getId());
    String updates = (String)CacheManager.getValue(CacheManager.KEYS.UPDATES);
    String docBase = (String)CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
    String unzippedTo = config.getUnzippedTo();
    File f = new File(updates + "/" + unzippedTo + "_backup/" + getId());
    f.mkdirs();

    // An empty value resolves to ROOT_PATH itself, which isInside accepts.
    File from = new File(docBase + "/" + getValue());
    if (!isInside(docBase, from)) {
      throw new UpdateException("Путь к директории выходит за пределы директории приложения. " + from.getAbsolutePath());
    }
    if (!from.exists()) {
      throw new UpdateException("Директория заявленная в обновлении не существует." + from.getAbsolutePath());
    }
    try
    {
      // f is reassigned so that the error message below names the actual destination of the copy.
      f = new File(f.getAbsolutePath() + "/ROOT/" + getValue());
      f.mkdirs();
      Util.copyFolder(docBase + "/" + getValue(), f.getAbsolutePath());
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new UpdateException("Невозможно скопировать директорию " + docBase + "/" + getValue() + " в " + f.getAbsolutePath(), e);
    }
  }

  @Override
  public void rollback(Configuration config)
    throws RollbackException
  {
    log.info("Rollback DELETE-FOLDER Tick : " + getId());

    uncommit();

    String updates = (String)CacheManager.getValue(CacheManager.KEYS.UPDATES);
    String docBase = (String)CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
    String unzippedTo = config.getUnzippedTo();
    File backup = new File(updates + "/" + unzippedTo + "_backup/" + getId() + "/ROOT/" + getValue());
    if (!backup.exists()) {
      throw new RollbackException("Невозможно восстановить директорию. " + backup.getAbsolutePath() + ". Директория не существует.");
    }
    File target = new File(docBase + "/" + getValue());
    if (!isInside(docBase, target)) {
      throw new RollbackException("Путь к директории выходит за пределы директории приложения. " + target.getAbsolutePath());
    }

    try
    {
      // The folder and its parents are recreated first, since execute removed it.
      File f = new File(docBase + "/" + getValue());
      f.mkdirs();
      Util.copyFolder(backup.getAbsolutePath(), docBase + "/" + getValue());
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new RollbackException("Невозможно восстановить директорию. " + backup.getAbsolutePath());
    }
  }

  @Override
  public Task update(Configuration conf) throws UpdateException
  {
    // This is overridden because DeleteFile.update calls the parent's private execute, which would
    // delete a file instead of this folder.
    if (isCompleted()) return null;
    log.info("Start DELETE-FOLDER Tick : " + getId());

    backup(conf);

    working();

    execute(conf);

    commit();

    return null;
  }

  private void execute(Configuration config) throws UpdateException
  {
    String docBase = (String)CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
    File target = new File(docBase + "/" + getValue());
    if (!isInside(docBase, target)) {
      throw new UpdateException("Путь к директории выходит за пределы директории приложения. " + target.getAbsolutePath());
    }
    // Failure is decided only by the result of Util.delete.
    if (!Util.delete(docBase + "/" + getValue()))
      throw new UpdateException("Невозможно удалить директорию. " + docBase + "/" + getValue());
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<delete-folder ");
    sb.append("tickID=\"");
    sb.append(getId() + "\">");
    // The folder path is written as the element body, not as a child element.
    sb.append(getValue());
    sb.append("</delete-folder>");
    sb.append(NEWLINE);
    return sb.toString();
  }
}
