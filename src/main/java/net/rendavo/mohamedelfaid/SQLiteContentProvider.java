package net.rendavo.mohamedelfaid;

import android.content.ContentProvider;

/**
 * A base content provider backed by a SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	/**
	 * Holds a separate value per thread. A thread that never set it reads null.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
