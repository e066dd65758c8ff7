/*
 * Implements the "delete-file" command, which removes the file at ROOT_PATH/from/fileName. update
 * returns at once when the tick is already completed; otherwise it copies the file into the
 * update's backup area, marks itself working, deletes the file and commits. rollback uncommits and
 * copies the saved file back. Backup and rollback both build the path
 * UPDATES/unzippedTo_backup/id/ROOT/from/fileName, so the id, from and file name must stay the
 * same between the two calls. Every target path is checked with isInside against ROOT_PATH before
 * it is touched.
 */
package com.torvaren.customs.update.xml.impl;

import com.torvaren.customs.update.Configuration;
import com.torvaren.customs.update.RollbackException;
import com.torvaren.customs.update.Task;
import com.torvaren.customs.update.UpdateException;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DeleteFile extends AbstractCommand
{
  private static Logger log = Logger.getLogger(DeleteFile.class.getName());

  public DeleteFile()
  {
    setType("delete-file");
  }

  public void init() {
  }

  /**
   * Compares canonical paths, so ".." segments are resolved. With base /srv/app, the path
   * /srv/app/../etc/x becomes /srv/etc/x and is rejected. The separator suffix keeps /srv/app2
   * from matching /srv/app. An IOException counts as outside.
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

  protected void backup(Configuration config) throws UpdateException {
    log.info("Backup DELTE-FILE Tick : " + getId());
    String updates = (String)CacheManager.getValue(CacheManager.KEYS.UPDATES);
    String docBase = (String)CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
    String unzippedTo = config.getUnzippedTo();
    File f = new File(updates + "/" + unzippedTo + "_backup/" + getId());
    f.mkdirs();

    File toFile = new File(docBase + "/" + getFrom() + "/" + getFileName());
    if (!isInside(docBase, toFile)) {
      throw new UpdateException("Путь к файлу выходит за пределы директории приложения. " + toFile.getAbsolutePath());
    }
    // A missing file fails here, before working() is called, so no deletion is attempted.
    if (!toFile.exists()) {
      throw new UpdateException("Файл заявленный в обновлении для удаления не существует. " + toFile.getAbsolutePath());
    }

    File backupDir = new File(updates + "/" + unzippedTo + "_backup/" + getId() + "/ROOT/" + getFrom());
    backupDir.mkdirs();
    try {
      Util.copyFile(toFile.getAbsolutePath(), updates + "/" + unzippedTo + "_backup/" + getId() + "/ROOT/" + getFrom() + "/" + getFileName());
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new UpdateException("Невозможно скопировать файл " + toFile.getAbsolutePath() + " в директорию " + backupDir.getAbsolutePath(), e);
    }
  }

  public void rollback(Configuration config)
    throws RollbackException
  {
    log.info("Rollback DELTE-FILE Tick : " + getId());

    // The tick is uncommitted first, so this happens even if the restore copy below throws.
    uncommit();

    String updates = (String)CacheManager.getValue(CacheManager.KEYS.UPDATES);
    String docBase = (String)CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
    String unzippedTo = config.getUnzippedTo();
    File backupFile = new File(updates + "/" + unzippedTo + "_backup/" + getId() + "/ROOT/" + getFrom() + "/" + getFileName());
    // Without the saved copy nothing can be restored, and the rollback is reported as failed.
    if (!backupFile.exists()) {
      throw new RollbackException("Невозможно восстановить файл. " + backupFile.getAbsolutePath() + ". Файл не существует.");
    }
    File target = new File(docBase + "/" + getFrom() + "/" + getFileName());
    if (!isInside(docBase, target)) {
      throw new RollbackException("Путь к файлу выходит за пределы директории приложения. " + target.getAbsolutePath());
    }

    try
    {
      Util.copyFile(backupFile.getAbsolutePath(), docBase + "/" + getFrom() + "/" + getFileName());
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new RollbackException("Невозможно восстановить файл. " + backupFile.getAbsolutePath());
    }
  }

  public Task update(Configuration conf) throws UpdateException
  {
    if (isCompleted())
      return null;
    log.info("Start DELTE-FILE Tick : " + getId());

    // Backup runs before working(), so a failed backup leaves the tick neither working nor
    // committed, and CustomsUpdate.rollback skips it.
    backup(conf);

    working();

    execute(conf);

    commit();

    return null;
  }

  private void execute(Configuration config)
    throws UpdateException
  {
    String docBase = (String)CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
    // The checks are repeated here because the file may have changed since the backup.
    File toFile = new File(docBase + "/" + getFrom() + "/" + getFileName());
    if (!isInside(docBase, toFile)) {
      throw new UpdateException("Путь к файлу выходит за пределы директории приложения. " + toFile.getAbsolutePath());
    }
    if (!toFile.exists()) {
      throw new UpdateException("Файл заявленный в обновлении для удаления не существует.");
    }
    // File.delete reports failure by returning false rather than throwing, so the result must be
    // checked.
    if (!toFile.delete())
      throw new UpdateException("Невозможно удалить файл. " + toFile.getAbsolutePath());
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // The element holds tickID, file-name and from, the fields the command's other steps read.
    sb.append("<delete-file ");
    sb.append("tickID=\"");
    sb.append(getId() + "\">");
    sb.append(NEWLINE);
    sb.append("<file-name>");
    sb.append(getFileName());
    sb.append("</file-name>");
    sb.append(NEWLINE);

    sb.append("<from>");
    sb.append(getFrom());
    sb.append("</from>");
    sb.append(NEWLINE);

    sb.append("</delete-file>");
    sb.append(NEWLINE);
    return sb.toString();
  }
}
