/*
 * Stand-in for the org.sqlite.database Android SQLite bindings (sqlite.org's "SQLite Android
 * Bindings"), which no package registry serves. The classes of this package hand the work on to
 * android.database.sqlite, which Robolectric runs with a real SQLite through its native runtime.
 */
package org.sqlite.database.sqlite;

import android.database.SQLException;

/**
 * Wraps an android.database.sqlite.SQLiteStatement, from SQLiteDatabase.compileStatement.
 */
public class SQLiteStatement
{
    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement)
    {
        mStatement = statement;
    }

    public void close()
    {
        mStatement.close();
    }

    /**
     * Value of the first column of the first row. No row throws SQLiteDoneException in Android,
     * which arrives here as SQLiteException.
     */
    public long simpleQueryForLong()
    {
        try
        {
            return mStatement.simpleQueryForLong();
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }
}
