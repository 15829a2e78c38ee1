package com.fenvetor.virginia;

import android.content.ContentProvider;

/**
 * Each thread gets its own inTransaction value, which reads null until that thread sets it.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * A threadlocal holding a Boolean flag for the current thread.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
