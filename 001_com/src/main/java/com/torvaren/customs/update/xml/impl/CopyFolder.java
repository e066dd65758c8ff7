/*
 * Update step that copies a whole folder from the unpacked update package into the application
 * root. It reuses the from and to settings of the file step but replaces backup, rollback and
 * update. backup saves only those existing root files whose relative paths also occur in the
 * package folder, execute copies the package folder over the target, and rollback copies the saved
 * files back. Each of these methods checks the target with its own isInsideRoot before touching
 * the disk.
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

public class CopyFolder extends CopyFile implements Tick {
	private static final Logger LOG = Logger.getLogger(CopyFolder.class.getName());

	public CopyFolder() {
		setType("copy-folder");
	}

	/**
	 * Fails before copying when the package folder is missing, although the empty per-tick backup
	 * folder has already been made.
	 */
	protected void backup(Configuration config) throws UpdateException {
		LOG.info(new StringBuilder().append("Backup COPY-FOLDER Tick : ").append(getId()).toString());
		String updates = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
		String docBase = (String) CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
		String unzippedTo = config.getUnzippedTo();
		if (!isInsideRoot(docBase, new StringBuilder().append(docBase).append("/").append(getTo()).toString())) {
			throw new UpdateException(new StringBuilder().append("Недопустимый путь назначения ").append(getTo()).toString());
		}
		File file = new File(new StringBuilder().append(updates).append("/").append(unzippedTo).append("_backup/").append(getId()).toString());
		file.mkdirs();

		File from = new File(new StringBuilder().append(updates).append("/").append(unzippedTo).append("/ROOT/").append(getFrom()).toString());
		if (!from.exists()) {
			throw new UpdateException(new StringBuilder().append("Директория заявленная в обновлении не существует.").append(from.getAbsolutePath()).toString());
		}
		try {
			// Walks the package folder, takes each matching file from root/to and writes it under
			// _backup/id/ROOT/to, so the backup mirrors only the paths the update will overwrite.
			copyFolder(from.getAbsolutePath(), new StringBuilder().append(docBase).append("/").append(getTo()).toString(), new StringBuilder().append(updates)
					.append("/").append(unzippedTo).append("_backup/").append(getId()).append("/ROOT/").append(getTo()).toString());
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new UpdateException(
					new StringBuilder().append("Невозможно скопировать директорию ").append(docBase).append("/").append(getTo()).append(" в ").append(updates)
							.append("/").append(unzippedTo).append("_backup").append("/ROOT/").append(getTo()).toString(),
					ex);
		}
	}

	/**
	 * Resets the state to READY. Then, if a backup exists, it walks the package folder again and
	 * copies each saved file from the backup back to root/to. Files the update added that have no
	 * saved counterpart are not touched.
	 */
	public void rollback(Configuration config) throws RollbackException {
		LOG.info(new StringBuilder().append("Rollback COPY-FOLDER Tick : ").append(getId()).toString());
		uncommit();
		String updates = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
		String docBase = (String) CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
		String unzippedTo = config.getUnzippedTo();
		if (!isInsideRoot(docBase, new StringBuilder().append(docBase).append("/").append(getTo()).toString())) {
			throw new RollbackException(new StringBuilder().append("Недопустимый путь назначения ").append(getTo()).toString());
		}

		File backup = new File(new StringBuilder().append(updates).append("/").append(unzippedTo).append("_backup/").append(getId()).append("/ROOT/")
				.append(getTo()).toString());
		if (backup.exists())
			try {
				copyFolder(new StringBuilder().append(updates).append("/").append(unzippedTo).append("/ROOT/").append(getFrom()).toString(),
						backup.getAbsolutePath(), new StringBuilder().append(docBase).append("/").append(getTo()).toString());
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new RollbackException(new StringBuilder().append("Невозможно восстановить директорию. ").append(backup.getAbsolutePath()).toString());
			}
	}

	/**
	 * Overridden because the file step's update calls that class's private execute. This version
	 * routes to the folder copy, keeping the same backup, WORKING, execute and commit order and
	 * the null result.
	 */
	public Task update(Configuration conf) throws UpdateException {
		if (isCompleted()) {
			return null;
		}
		LOG.info(new StringBuilder().append("Start COPY-FOLDER Tick : ").append(getId()).toString());
		backup(conf);
		working();
		execute(conf);
		commit();
		return null;
	}

	/**
	 * Copies the whole package folder updates/unzippedTo/ROOT/from into root/to through
	 * Util.copyFolder, after the same root check.
	 */
	private void execute(Configuration config) throws UpdateException {
		String updates = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
		String docBase = (String) CacheManager.getValue(CacheManager.KEYS.ROOT_PATH);
		if (!isInsideRoot(docBase, new StringBuilder().append(docBase).append("/").append(getTo()).toString())) {
			throw new UpdateException(new StringBuilder().append("Недопустимый путь назначения ").append(getTo()).toString());
		}
		try {
			Util.copyFolder(new StringBuilder().append(updates).append("/").append(config.getUnzippedTo()).append("/ROOT/").append(getFrom()).toString(),
					new StringBuilder().append(docBase).append("/").append(getTo()).toString());
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new UpdateException(new StringBuilder().append("Невозможно скопировать директорию ").append(updates).append("/")
					.append(config.getUnzippedTo()).append("/ROOT/").append(getFrom()).append(" в ").append(docBase).append("/").append(getTo()).toString(),
					ex);
		}
	}

	/**
	 * Same check as the file step: the canonical target plus a separator must start with the
	 * canonical root plus a separator, and an IOException means outside.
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
	 * Lists the names in sourceDir and looks up the same name under from. Matching subfolders
	 * recurse with all three paths extended; any other existing entry in from is copied to dest,
	 * whose folder is created on demand. Names found only in from are ignored. Example: the
	 * package lib holds a.jar and sub/b.jar, and the root lib holds a.jar, c.jar and sub/b.jar;
	 * backup copies a.jar and sub/b.jar and leaves c.jar.
	 */
	private void copyFolder(String sourceDir, String from, String dest) throws IOException {
		File source = new File(sourceDir);
		String[] any = source.list();
		// A source that cannot be listed as a folder gives null, and nothing is copied.
		if (any != null)
			for (String name : any) {
				File sf = new File(new StringBuilder().append(sourceDir).append("/").append(name).toString());
				File ff = new File(new StringBuilder().append(from).append("/").append(name).toString());
				if ((sf.isDirectory()) && (ff.exists()) && (ff.isDirectory())) {
					copyFolder(new StringBuilder().append(sourceDir).append("/").append(name).toString(),
							new StringBuilder().append(from).append("/").append(name).toString(),
							new StringBuilder().append(dest).append("/").append(name).toString());
				} else if (ff.exists()) {
					sf = new File(dest);
					if (!sf.exists()) {
						sf.mkdirs();
					}
					Util.copyFile(new StringBuilder().append(from).append("/").append(name).toString(),
							new StringBuilder().append(dest).append("/").append(name).toString());
				}
			}
	}

	/**
	 * Renders a copy-folder element with tickID and only from and to children, since this step
	 * uses no file name.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("<copy-folder ");
		sb.append("tickID=\"");
		sb.append(new StringBuilder().append(getId()).append("\">").toString());
		sb.append(NEWLINE);
		sb.append("<from>");
		sb.append(getFrom());
		sb.append("</from>");
		sb.append(NEWLINE);
		sb.append("<to>");
		sb.append(getTo());
		sb.append("</to>");
		sb.append(NEWLINE);
		sb.append("</copy-folder>");
		sb.append(NEWLINE);

		return sb.toString();
	}
}
