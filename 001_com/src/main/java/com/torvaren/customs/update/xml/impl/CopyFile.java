/*
 * Update step that copies one file from the unpacked update package into the application root,
 * keeping a copy of any file it replaces so rollback can put it back. Paths are built from the
 * cached UPDATES and ROOT_PATH values plus the configuration's unpack folder. backup, rollback and
 * execute each first check with isInsideRoot that the target stays under the root. update runs
 * backup, marks the tick working, runs execute and then commits.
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

public class CopyFile extends AbstractCommand {
	private static Logger log = Logger.getLogger(CopyFile.class.getName());

	public CopyFile() {
		setType("copy-file");
	}

	public void init() {
	}

	private String to = null;

	public String getTo() {
		return this.to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * Saves the current target before it is overwritten. For example, with updates "/u", root
	 * "/srv/app", unzippedTo "pkg1", id "t7", to "web/js" and file "a.js", /srv/app/web/js/a.js is
	 * saved as /u/pkg1_backup/t7/ROOT/web/js/a.js.
	 */
	protected void backup(Configuration config) throws UpdateException {
		log.info(new StringBuilder().append("Backup COPY-FILE Tick : ").append(getId()).toString());
		String updates = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
		String docBase = (String) CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
		String unzippedTo = config.getUnzippedTo();
		if (!isInsideRoot(docBase, new StringBuilder().append(docBase).append("/").append(getTo()).append("/").append(getFileName()).toString())) {
			throw new UpdateException(new StringBuilder().append("Недопустимый путь назначения ").append(getTo()).append("/").append(getFileName()).toString());
		}

		// The per-tick backup folder is created even when there is nothing to save.
		File f = new File(new StringBuilder().append(updates).append("/").append(unzippedTo).append("_backup/").append(getId()).toString());
		f.mkdirs();

		File toFile = new File(new StringBuilder().append(docBase).append("/").append(getTo()).append("/").append(getFileName()).toString());
		// A missing target means the file is new, so no backup is written and rollback later finds
		// nothing to restore.
		if (toFile.exists()) {
			File backupDir = new File(new StringBuilder().append(updates).append("/").append(unzippedTo).append("_backup/").append(getId()).append("/ROOT/")
					.append(getTo()).toString());
			backupDir.mkdirs();
			try {
				Util.copyFile(toFile.getAbsolutePath(), new StringBuilder().append(updates).append("/").append(unzippedTo).append("_backup/").append(getId())
						.append("/ROOT/").append(getTo()).append("/").append(getFileName()).toString());
			} catch (IOException e) {
				e.printStackTrace();
				throw new UpdateException(new StringBuilder().append("Невозможно скопировать файл ").append(toFile.getAbsolutePath()).append(" в директорию ")
						.append(backupDir.getAbsolutePath()).toString(), e);
			}
		}
	}

	/**
	 * The state is reset to READY before restoring, so it stays reset even if the copy back fails.
	 */
	public void rollback(Configuration config) throws RollbackException {
		log.info(new StringBuilder().append("Rollback COPY-FILE Tick : ").append(getId()).toString());
		uncommit();
		String updates = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
		String docBase = (String) CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
		String unzippedTo = config.getUnzippedTo();
		if (!isInsideRoot(docBase, new StringBuilder().append(docBase).append("/").append(getTo()).append("/").append(getFileName()).toString())) {
			throw new RollbackException(new StringBuilder().append("Недопустимый путь назначения ").append(getTo()).append("/").append(getFileName()).toString());
		}
		File backupFile = new File(new StringBuilder().append(updates).append("/").append(unzippedTo).append("_backup/").append(getId()).append("/ROOT/")
				.append(getTo()).append("/").append(getFileName()).toString());
		// Restores only when backup actually saved a file.
		if (backupFile.exists())
			try {
				Util.copyFile(backupFile.getAbsolutePath(), new StringBuilder().append(docBase).append("/").append(getTo()).append("/").append(getFileName())
						.toString());
			} catch (IOException e) {
				e.printStackTrace();
				throw new RollbackException(new StringBuilder().append("Невозможно восстановить файл. ").append(backupFile.getAbsolutePath()).toString());
			}
	}

	/**
	 * Completed ticks are skipped, so rerunning the package does not copy again. backup runs
	 * before the WORKING mark, so a failed backup leaves the tick READY; a failed execute leaves
	 * it WORKING and commit is not reached. Always returns null.
	 */
	public Task update(Configuration conf) throws UpdateException {
		if (isCompleted()) {
			return null;
		}
		log.info(new StringBuilder().append("Start COPY-FILE Tick : ").append(getId()).toString());
		backup(conf);
		working();
		execute(conf);
		commit();
		return null;
	}

	/**
	 * Copies updates/unzippedTo/ROOT/from/fileName to root/to/fileName, creating the target folder
	 * first; a missing source is reported as an UpdateException.
	 */
	private void execute(Configuration config) throws UpdateException {
		String updates = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
		String docBase = (String) CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
		if (!isInsideRoot(docBase, new StringBuilder().append(docBase).append("/").append(getTo()).append("/").append(getFileName()).toString())) {
			throw new UpdateException(new StringBuilder().append("Недопустимый путь назначения ").append(getTo()).append("/").append(getFileName()).toString());
		}

		File fromFile = new File(new StringBuilder().append(updates).append("/").append(config.getUnzippedTo()).append("/ROOT/").append(getFrom()).append("/")
				.append(getFileName()).toString());
		if (!fromFile.exists()) {
			throw new UpdateException(new StringBuilder().append("Файл заявленный в обновлении не найден. ").append(fromFile.getAbsolutePath()).toString());
		}

		File toDir = new File(new StringBuilder().append(docBase).append("/").append(getTo()).toString());
		toDir.mkdirs();
		try {
			Util.copyFile(fromFile.getAbsolutePath(), new StringBuilder().append(docBase).append("/").append(getTo()).append("/").append(getFileName())
					.toString());
		} catch (IOException e) {
			e.printStackTrace();
			throw new UpdateException(new StringBuilder().append("Невозможно скопировать файл ").append(fromFile.getAbsolutePath()).append(" в директорию ")
					.append(docBase).append("/").append(getTo()).toString(), e);
		}
	}

	/**
	 * Canonicalizes both paths, which resolves ".." and links, and appends a separator to each so
	 * a sibling folder with a shared prefix does not pass. With root /srv/app, the path
	 * /srv/app/../app2/f becomes /srv/app2/f/, which does not start with /srv/app/ and is
	 * rejected; /srv/app/web/f is accepted. An IOException counts as outside.
	 */
	private static boolean isInsideRoot(String root, String path) {
		try {
			String base = new File(new StringBuilder().append(root).append("/").toString()).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = new StringBuilder().append(base).append(File.separator).toString();
			}
			return new StringBuilder().append(target).append(File.separator).toString().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Renders the tick as an element named by its type, with a tickID attribute and file-name,
	 * from and to children, one per line.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(new StringBuilder().append("<").append(getType()).append(" ").toString());
		sb.append("tickID=\"");
		sb.append(new StringBuilder().append(getId()).append("\">").toString());
		sb.append(NEWLINE);
		sb.append("<file-name>");
		sb.append(getFileName());
		sb.append("</file-name>");
		sb.append(NEWLINE);
		sb.append("<from>");
		sb.append(getFrom());
		sb.append("</from>");
		sb.append(NEWLINE);
		sb.append("<to>");
		sb.append(getTo());
		sb.append("</to>");
		sb.append(NEWLINE);
		sb.append(new StringBuilder().append("</").append(getType()).append(">").toString());
		sb.append(NEWLINE);

		return sb.toString();
	}
}
