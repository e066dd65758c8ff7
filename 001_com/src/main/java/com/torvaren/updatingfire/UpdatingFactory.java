package com.torvaren.updatingfire;

import java.sql.Connection;

/**
 * Makes the loaders of classifier archives.
 */
public class UpdatingFactory {

	/**
	 * A loader of the archives in the folder path into the database of the connection.
	 */
	public static Loader getLoader(Connection con, String path) {
		return new Loader(con, path);
	}
}
