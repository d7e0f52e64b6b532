/*
 * Abstract content provider base that holds one per-thread transaction flag.
 */
package com.mivorio.dev102374.app201319;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
