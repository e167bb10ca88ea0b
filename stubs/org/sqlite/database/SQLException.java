/*
 * Stand-in for the org.sqlite.database Android SQLite bindings (sqlite.org's "SQLite Android
 * Bindings"), which no package registry serves. The classes of this package hand the work on to
 * android.database.sqlite, which Robolectric runs with a real SQLite through its native runtime.
 */
package org.sqlite.database;

/**
 * Base error of the bindings. The stand-in throws it in place of android.database.SQLException,
 * with the same message.
 */
public class SQLException extends RuntimeException
{
    public SQLException()
    {
    }

    public SQLException(String error)
    {
        super(error);
    }

    public SQLException(String error, Throwable cause)
    {
        super(error, cause);
    }
}
