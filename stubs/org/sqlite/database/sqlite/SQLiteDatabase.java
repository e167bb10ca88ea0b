/*
 * Stand-in for the org.sqlite.database Android SQLite bindings (sqlite.org's "SQLite Android
 * Bindings"), which no package registry serves. The classes of this package hand the work on to
 * android.database.sqlite, which Robolectric runs with a real SQLite through its native runtime.
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.SQLException;

/**
 * Wraps an android.database.sqlite.SQLiteDatabase. Queries return this package's SQLiteCursor,
 * and errors of the delegate are rethrown as org.sqlite.database.SQLException or SQLiteException
 * with the same message.
 *
 * Custom functions: Android dropped its hidden addCustomFunction (its callback also returned
 * nothing), but API 30+ has the public setCustomScalarFunction(String, UnaryOperator<String>),
 * which Robolectric's native SQLite mode (its default) registers with sqlite3_create_function.
 * addCustomFunction uses it, so only one-argument functions are possible: a SQL NULL argument
 * arrives as null, a null result gives SQL NULL, and an exception in the callback fails the
 * statement with SQLiteException. The registration belongs to this connection, so a reopened
 * database needs it again (DB.open does that). Robolectric's legacy SQLite mode has no such
 * native method and would leave the function unregistered.
 */
public class SQLiteDatabase
{
    /**
     * A scalar SQL function written in Java, registered with addCustomFunction.
     */
    public interface CustomFunction
    {
        String callback(String[] args);
    }

    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private final android.database.sqlite.SQLiteDatabase mDatabase;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database)
    {
        mDatabase = database;
    }

    android.database.sqlite.SQLiteDatabase delegate()
    {
        return mDatabase;
    }

    /**
     * Registers function under name for this connection. Only numArgs == 1 is supported (see the
     * class comment); any other count throws IllegalArgumentException.
     */
    public void addCustomFunction(String name, int numArgs, final CustomFunction function)
    {
        if (numArgs != 1)
            throw new IllegalArgumentException("only one-argument custom functions are supported, got " + numArgs + " for " + name);
        try
        {
            mDatabase.setCustomScalarFunction(name, (String arg) -> function.callback(new String[]{arg}));
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public void beginTransaction()
    {
        try
        {
            mDatabase.beginTransaction();
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public SQLiteStatement compileStatement(String sql)
    {
        try
        {
            return new SQLiteStatement(mDatabase.compileStatement(sql));
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        try
        {
            return mDatabase.delete(table, whereClause, whereArgs);
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public void endTransaction()
    {
        try
        {
            mDatabase.endTransaction();
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public void execSQL(String sql)
    {
        try
        {
            mDatabase.execSQL(sql);
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public void execSQL(String sql, Object[] bindArgs)
    {
        try
        {
            mDatabase.execSQL(sql, bindArgs);
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public boolean inTransaction()
    {
        return mDatabase.inTransaction();
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm)
    {
        try
        {
            return mDatabase.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public SQLiteCursor query(String table, String[] columns, String selection, String[] selectionArgs,
                              String groupBy, String having, String orderBy)
    {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public SQLiteCursor query(String table, String[] columns, String selection, String[] selectionArgs,
                              String groupBy, String having, String orderBy, String limit)
    {
        try
        {
            return new SQLiteCursor(mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public SQLiteCursor rawQuery(String sql, String[] selectionArgs)
    {
        try
        {
            return new SQLiteCursor(mDatabase.rawQuery(sql, selectionArgs));
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public void setTransactionSuccessful()
    {
        try
        {
            mDatabase.setTransactionSuccessful();
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        try
        {
            return mDatabase.update(table, values, whereClause, whereArgs);
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }
}
