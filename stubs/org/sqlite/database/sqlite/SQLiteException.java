/*
 * Stand-in for the org.sqlite.database Android SQLite bindings (sqlite.org's "SQLite Android
 * Bindings"), which no package registry serves. The classes of this package hand the work on to
 * android.database.sqlite, which Robolectric runs with a real SQLite through its native runtime.
 */
package org.sqlite.database.sqlite;

import org.sqlite.database.SQLException;

/**
 * Thrown in place of android.database.sqlite.SQLiteException (and its subclasses such as
 * SQLiteConstraintException), with the same message, so "duplicate column name" or "no such
 * table" checks on getMessage() keep working.
 */
public class SQLiteException extends SQLException
{
    public SQLiteException()
    {
    }

    public SQLiteException(String error)
    {
        super(error);
    }

    public SQLiteException(String error, Throwable cause)
    {
        super(error, cause);
    }

    /**
     * Turns an exception of android.database into the matching one of this package. The message
     * is kept and the original is the cause.
     */
    static SQLException translate(android.database.SQLException exception)
    {
        if (exception instanceof android.database.sqlite.SQLiteException)
            return new SQLiteException(exception.getMessage(), exception);
        return new SQLException(exception.getMessage(), exception);
    }
}
