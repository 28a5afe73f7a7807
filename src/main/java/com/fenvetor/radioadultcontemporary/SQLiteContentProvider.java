/*
 * Abstract content provider base that keeps one Boolean flag per thread.
 */
package com.fenvetor.radioadultcontemporary;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
