/*
 * Abstract ContentProvider base holding a per-thread Boolean flag through ThreadLocal.
 */
package com.mivorio.dev137436.app236898;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
