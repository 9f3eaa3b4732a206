/*
 * Subclasses set mDBPath in setDBPath. getDB keeps the open handle while the path is unchanged,
 * and otherwise closes it and opens the new path read-only. lock and unlock wrap a one-permit
 * semaphore, so only one holder uses the database at a time.
 */
package com.ralnono.common.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.concurrent.Semaphore;

/**
 * Opens the read-only SQLite file at mDBPath, and opens it again when the path has changed.
 * Callers hold lock() around their use of the database.
 */
public abstract class BaseDBHelper {
	protected String mDBPath;

	private SQLiteDatabase db;
	private String openPath;
	private final Semaphore semaphore = new Semaphore(1);

	public abstract void setDBPath();

	public void lock() throws InterruptedException {
		semaphore.acquire();
	}

	public void unlock() {
		semaphore.release();
	}

	/**
	 * @return the database at mDBPath, or null when it cannot be opened
	 */
	public SQLiteDatabase getDB() {
		if (db != null && db.isOpen() && mDBPath != null && mDBPath.equals(openPath)) {
			return db;
		}
		if (db != null) {
			db.close();
			db = null;
		}
		try {
			// When opening fails, db stays null and openPath keeps its old value, so the next call
			// tries again.
			db = SQLiteDatabase.openDatabase(mDBPath, null, SQLiteDatabase.OPEN_READONLY);
			openPath = mDBPath;
		} catch (SQLiteException e) {
			db = null;
		}
		return db;
	}
}
