/*
 * Abstract content provider base that holds a per-thread transaction flag, each thread seeing its
 * own value.
 */
package net.mivorio.dev459376.app639929;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
