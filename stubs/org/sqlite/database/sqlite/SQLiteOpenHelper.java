/*
 * Stand-in for the org.sqlite.database Android SQLite bindings (sqlite.org's "SQLite Android
 * Bindings"), which no package registry serves. The classes of this package hand the work on to
 * android.database.sqlite, which Robolectric runs with a real SQLite through its native runtime.
 */
package org.sqlite.database.sqlite;

import android.content.Context;
import android.database.SQLException;

/**
 * Opens the database through an android.database.sqlite.SQLiteOpenHelper and passes its
 * onCreate and onUpgrade calls on with the stand-in SQLiteDatabase. The name goes through
 * Context.getDatabasePath, so an absolute path (as DB.open gets for export files) is used as it
 * is and a bare name lands in the app's databases directory. Downgrades fail as in Android.
 */
public abstract class SQLiteOpenHelper
{
    private final android.database.sqlite.SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version)
    {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db)
            {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion)
            {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    /**
     * One stand-in per underlying database, so onCreate and getWritableDatabase hand out the same
     * object.
     */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db)
    {
        if (mDatabase == null || mDatabase.delegate() != db)
            mDatabase = new SQLiteDatabase(db);
        return mDatabase;
    }

    public void close()
    {
        mHelper.close();
        synchronized (this)
        {
            mDatabase = null;
        }
    }

    public SQLiteDatabase getReadableDatabase()
    {
        try
        {
            return wrap(mHelper.getReadableDatabase());
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public SQLiteDatabase getWritableDatabase()
    {
        try
        {
            return wrap(mHelper.getWritableDatabase());
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
