/*
 * Stand-in for the org.sqlite.database Android SQLite bindings (sqlite.org's "SQLite Android
 * Bindings"), which no package registry serves. The classes of this package hand the work on to
 * android.database.sqlite, which Robolectric runs with a real SQLite through its native runtime.
 */
package org.sqlite.database.sqlite;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.SQLException;

/**
 * Cursor over the rows of an android.database Cursor. It extends AbstractCursor, as the bindings'
 * cursor does, because callers keep it in AbstractCursor variables. Column lookup by name is
 * AbstractCursor's (case-insensitive, first match).
 *
 * The by-name getters give their default when the column is missing from the result or its value
 * is NULL: the given one for the two-argument forms, 0 for getInt, getLong and getDouble with one
 * argument.
 */
public class SQLiteCursor extends AbstractCursor
{
    private final Cursor mCursor;

    public SQLiteCursor(Cursor cursor)
    {
        mCursor = cursor;
    }

    @Override
    public void close()
    {
        super.close();
        mCursor.close();
    }

    @Override
    public byte[] getBlob(int column)
    {
        return mCursor.getBlob(column);
    }

    @Override
    public String[] getColumnNames()
    {
        return mCursor.getColumnNames();
    }

    @Override
    public int getCount()
    {
        try
        {
            return mCursor.getCount();
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }

    @Override
    public double getDouble(int column)
    {
        return mCursor.getDouble(column);
    }

    public double getDouble(String column)
    {
        int index = getColumnIndex(column);
        return (index < 0 || isNull(index)) ? 0 : getDouble(index);
    }

    public Double getDouble(String column, Double defaultValue)
    {
        int index = getColumnIndex(column);
        return (index < 0 || isNull(index)) ? defaultValue : Double.valueOf(getDouble(index));
    }

    @Override
    public float getFloat(int column)
    {
        return mCursor.getFloat(column);
    }

    @Override
    public int getInt(int column)
    {
        return mCursor.getInt(column);
    }

    public int getInt(String column)
    {
        int index = getColumnIndex(column);
        return (index < 0 || isNull(index)) ? 0 : getInt(index);
    }

    public Integer getInt(String column, Integer defaultValue)
    {
        int index = getColumnIndex(column);
        return (index < 0 || isNull(index)) ? defaultValue : Integer.valueOf(getInt(index));
    }

    @Override
    public long getLong(int column)
    {
        return mCursor.getLong(column);
    }

    public long getLong(String column)
    {
        int index = getColumnIndex(column);
        return (index < 0 || isNull(index)) ? 0 : getLong(index);
    }

    @Override
    public short getShort(int column)
    {
        return mCursor.getShort(column);
    }

    @Override
    public String getString(int column)
    {
        return mCursor.getString(column);
    }

    public String getString(int column, String defaultValue)
    {
        return (column < 0 || column >= getColumnCount() || isNull(column)) ? defaultValue : getString(column);
    }

    public String getString(String column, String defaultValue)
    {
        return getString(getColumnIndex(column), defaultValue);
    }

    @Override
    public int getType(int column)
    {
        return mCursor.getType(column);
    }

    @Override
    public boolean isNull(int column)
    {
        return mCursor.isNull(column);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition)
    {
        try
        {
            return mCursor.moveToPosition(newPosition);
        } catch (SQLException exception)
        {
            throw SQLiteException.translate(exception);
        }
    }
}
