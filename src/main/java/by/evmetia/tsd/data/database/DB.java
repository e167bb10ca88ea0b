/*
 * Keeps one SQLite database, loaded through a bundled native library, behind a process-wide
 * singleton. getInstance(Context) builds the object. open() creates or opens the file and
 * registers the _lower and _upper SQL functions, and getDatabase() hands out the handle. The
 * static transaction helpers reach the database through getInstance(), so they need
 * getInstance(Context) and open() to have run first. createDatabase() has each DAO build its table
 * in a fixed order, while createTableOut() builds the dok, pos and lots tables column by column so
 * that it can run again on an existing file. inserFromAttachedDatabase copies rows between two
 * tables through the columns they share.
 */
package by.evmetia.tsd.data.database;

import android.content.Context;
import android.text.TextUtils;

import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.AssortmentDao;
import by.evmetia.tsd.data.database.dao.BatchDao;
import by.evmetia.tsd.data.database.dao.CategoryDao;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.LotDao;
import by.evmetia.tsd.data.database.dao.OrderDao;
import by.evmetia.tsd.data.database.dao.OsuLotDao;
import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.data.database.dao.UnitLoadDao;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.global.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public class DB
{
    /**
     * Pairs a success flag with an error message; createDatabase returns the first failing DAO
     * result unchanged, or (true, null) when all tables are built.
     */
    public static class ExecResult
    {
        public boolean result;
        public String errorMessage;

        public ExecResult(boolean result, String errorMessage)
        {
            this.result = result;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Set only by getInstance(Context); until then the no-argument getInstance returns null, and
     * so do the static transaction helpers that call it.
     */
    private static DB sInstance = null;

    public synchronized static DB getInstance()
    {
        return sInstance;
    }

    /**
     * Escapes quotes first, then splits on commas and wraps each piece in single quotes, e.g.
     * "a,b'c" becomes "a,b''c", then ["a","b''c"], then 'a','b''c' for an SQL IN list. An empty
     * input gives ''.
     */
    public static String join(String valueSet)
    {
        String[] valueArray = TextUtils.split(escapedString(valueSet), ",");
        return "'" + TextUtils.join("','", valueArray) + "'";
    }

    /**
     * Stores the application context rather than the given one, so the singleton does not hold on
     * to the caller's context.
     */
    public synchronized static DB getInstance(Context context)
    {
        if (sInstance == null)
            sInstance = new DB(context.getApplicationContext());

        return sInstance;
    }

    /**
     * Escapes the elements in place, so the caller's array is changed, e.g. ["x","o'k"] becomes
     * 'x','o''k' and the array now holds "o''k".
     */
    public static String join(String[] valueSet)
    {
        for (int i = 0; i < valueSet.length; i++)
            valueSet[i] = escapedString(valueSet[i]);
        return "'" + TextUtils.join("','", valueSet) + "'";
    }

    /**
     * Declares schema version 3 but leaves onCreate and onUpgrade empty, so the tables come only
     * from createDatabase and createTableOut.
     */
    private class DBHelper extends SQLiteOpenHelper
    {
        public DBHelper(Context context, String name)
        {
            super(context, name, null, 3);

            // Uses the platform API to create the file in the app's database directory if it is
            // missing, then closes that handle at once.
            context.openOrCreateDatabase(name, 0, null).close();
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }

    private Context mContext = null;
    private SQLiteDatabase mDatabase;
    private DBHelper mDBHelper;

    /**
     * Lowercases the single argument; both null and empty input give an empty string.
     */
    private final SQLiteDatabase.CustomFunction mLowerFnc = (String[] strings) -> {
        String result = strings[0];
        return !TextUtils.isEmpty(result) ? result.toLowerCase() : "";
    };

    /**
     * Unlike _lower, a null or empty argument is returned unchanged, so NULL stays NULL.
     */
    private final SQLiteDatabase.CustomFunction mUpperFnc = (String[] strings) -> {
        String result = strings[0];
        return !TextUtils.isEmpty(result) ? result.toUpperCase() : result;
    };

    public DB(Context context)
    {
        mContext = context;
        // The org.sqlite classes depend on this native library, so it is loaded before any
        // database can be opened.
        System.loadLibrary("sqliteX");
    }

    /**
     * Only SQLException is caught. A "duplicate column name" error counts as success, which lets
     * ALTER TABLE ADD COLUMN be repeated on a file that already has the column. Any other error
     * becomes Result.Error with the exception text.
     */
    private Result _execSQL(String query)
    {

        try
        {
            mDatabase.execSQL(query);
        } catch (SQLException exception)
        {
            String errorMessage = exception.getMessage();
            if ((errorMessage != null) && (errorMessage.toLowerCase().contains("duplicate column name")))
                return new Result.Success();
            else
                return new Result.Error(exception.toString());
        }
        return new Result.Success();
    }

    /**
     * Pair each call with commitTransaction or endTransaction. Under SQLiteDatabase rules,
     * endTransaction without setTransactionSuccessful rolls the work back.
     */
    public static void beginTransaction()
    {
        DB.getInstance().getDatabase().beginTransaction();
    }

    public static void commitTransaction()
    {
        DB.getInstance().getDatabase().setTransactionSuccessful();
        DB.getInstance().getDatabase().endTransaction();
    }

    public static void endTransaction()
    {
        DB.getInstance().getDatabase().endTransaction();
    }

    /**
     * Doubles every single quote so the value can sit inside an SQL literal, e.g. it's becomes
     * it''s; strings without quotes are copied as they are. A null value throws at indexOf.
     */
    public static String escapedString(String value)
    {
        StringBuilder sb = new StringBuilder();

        if (value.indexOf('\'') != -1)
        {
            int length = value.length();
            for (int i = 0; i<length; i++)
            {
                char c = value.charAt(i);
                if (c == '\'')
                    sb.append('\'');
                sb.append(c);
            }
        }
        else
            sb.append(value);
        return sb.toString();
    }

    public static boolean inTransaction()
    {
        return DB.getInstance().getDatabase().inTransaction();
    }

    public static void setTransactionSuccessful()
    {
        DB.getInstance().getDatabase().setTransactionSuccessful();
    }

    public void close()
    {
         if (mDBHelper != null)
             mDBHelper.close();
    }

    /**
     * Each DAO builds its table in a fixed order, and the method stops at the first failure, so
     * later tables are not attempted.
     */
    public ExecResult createDatabase()
    {
        ExecResult result;

        GoodsDao goodsDao = new GoodsDao();
        result = goodsDao.createTable();

        if (!result.result)
            return result;

        AnaDao anaDao = new AnaDao();
        result = anaDao.createTable();

        if (!result.result)
            return result;

        VanDao vanDao = new VanDao();
        result = vanDao.createTable();

        if (!result.result)
            return result;

        VopDao vopDao = new VopDao();
        result = vopDao.createTable();

        if (!result.result)
            return result;

        DocumentDao documentDao = new DocumentDao();
        result = documentDao.createTable();

        if (!result.result)
            return result;

        DocumentDetailDao documentDetailDao = new DocumentDetailDao();
        result = documentDetailDao.createTable();

        if (!result.result)
            return result;

        OrderDao orderDao = new OrderDao();
        result = orderDao.createTable();

        if (!result.result)
            return result;

        AssortmentDao assortmentDao = new AssortmentDao();
        result = assortmentDao.createTable();

        if (!result.result)
            return result;

        BatchDao batchDao = new BatchDao();
        result = batchDao.createTable();

        if (!result.result)
            return result;

        LotDao lotDao = new LotDao();
        result = lotDao.createTable();

        if (!result.result)
            return result;

        ScannedLotDao scannedLotDao = new ScannedLotDao();
        result = scannedLotDao.createTable();

        if (!result.result)
            return result;

        OsuLotDao osuLotDao = new OsuLotDao();
        result = osuLotDao.createTable();

        if (!result.result)
            return result;

        CategoryDao categoryDao = new CategoryDao();
        result = categoryDao.createTable();

        if (!result.result)
            return result;

        UnitLoadDao unitLoadDao = new UnitLoadDao();
        result = unitLoadDao.createTable();

        if (!result.result)
            return result;

        // Runs only after every table exists, so old documents are deleted from a table that is
        // known to exist.
        new DocumentDao().deleteOldDocuments();

        return new ExecResult(true, null);
    }

    /**
     * Each table starts with one column and gains the rest through ALTER TABLE. On an older file
     * the missing columns get added and the existing ones pass through the duplicate-column rule
     * in _execSQL. Any other error stops the work and is returned, leaving the tables built so far
     * in place.
     */
    public Result createTableOut()
    {
        Result result;

        result = _execSQL("CREATE TABLE IF NOT EXISTS dok (dv TEXT DEFAULT(''));");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE dok ADD COLUMN num TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE dok ADD COLUMN vop TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE dok ADD COLUMN ana1 TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE dok ADD COLUMN ana2 TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE dok ADD COLUMN ana3 TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE dok ADD COLUMN prim TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE dok ADD COLUMN zakaz TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("CREATE TABLE IF NOT EXISTS pos (id INTEGER);");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN dv TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN barcode TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN quant REAL DEFAULT(0);");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN extraquant REAL DEFAULT(0);");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN price REAL DEFAULT(0);");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN npp INTEGER DEFAULT(0);");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN comment TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN image TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN date1 TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN date2 TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN field1 TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN field2 TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN ana1 TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN ana2 TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN field3 TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN batch TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE pos ADD COLUMN mark TEXT DEFAULT('');");
        if (result.hasError())
            return result;

        // lots links idlot to iddetail, the only column here added without a default.
        result = _execSQL("CREATE TABLE IF NOT EXISTS lots (idlot TEXT);");
        if (result.hasError())
            return result;

        result = _execSQL("ALTER TABLE lots ADD COLUMN iddetail INTEGER;");
        if (result.hasError())
            return result;

        return new Result.Success();
    }

    /**
     * Closes the helper when the object is collected, in case close() was never called.
     */
    @Override
    protected void finalize()
    {
        close();
    }

    public SQLiteDatabase getDatabase()
    {
        return mDatabase;
    }

    /**
     * A SELECT with WHERE 0 returns no rows but still reports column names, which is how each
     * table's shape is read. Both name lists are lowercased and intersected. For example, dest
     * (id, Name, qty) and src (ID, name, price) give id,name, which runs "insert into dest
     * (id,name) select id,name from src". The same list is used on both sides, so the order of the
     * intersection does not matter.
     */
    public long inserFromAttachedDatabase(String destTableName, String srcTableName)
    {
        SQLiteCursor cursor = (SQLiteCursor) mDatabase.rawQuery(String.format("SELECT * FROM %s WHERE 0", destTableName), null);
        String[] srcColumnNames = cursor.getColumnNames();
        cursor.close();

        // Although the array is named srcColumnNames, at this point it holds the destination
        // table's columns.
        List<String> destColumnNames = new ArrayList<>(Arrays.asList(srcColumnNames));
        for (int i = 0; i < destColumnNames.size(); i++)
            destColumnNames.set(i, destColumnNames.get(i).toLowerCase());

        cursor = (SQLiteCursor) mDatabase.rawQuery(String.format("SELECT * FROM %s WHERE 0", srcTableName), null);
        srcColumnNames = cursor.getColumnNames();
        cursor.close();

        List<String> srcColumnNames1 = new ArrayList<>(Arrays.asList(srcColumnNames));
        for (int i = 0; i < srcColumnNames1.size(); i++)
            srcColumnNames1.set(i, srcColumnNames1.get(i).toLowerCase());

        String selectedColumns = TextUtils.join(",", ListUtils.intersection(destColumnNames, srcColumnNames1));

        mDatabase.execSQL(String.format("insert into %s (%s) select %s from %s", destTableName, selectedColumns, selectedColumns, srcTableName));
        // changes() reports the rows touched by the last statement, which here is the number of
        // rows inserted.
        return mDatabase.compileStatement("SELECT changes()").simpleQueryForLong();
    }

    /**
     * Appends .db when it is missing, so "stock" opens stock.db. An SQLiteException returns an
     * error before the custom functions are registered.
     */
    public Result open(String databaseName)
    {
        try
        {
            String databaseFullName;

            if (!databaseName.endsWith(".db"))
                databaseFullName = databaseName + ".db";
            else
                databaseFullName = databaseName;

            mDBHelper = new DBHelper(mContext, databaseFullName);
            mDatabase = mDBHelper.getWritableDatabase();
        } catch (SQLiteException exception)
        {
            return new Result.Error(exception.getMessage());
        }

        // _lower and _upper take exactly one argument and can be used in SQL on this connection
        // only after open succeeds.
        mDatabase.addCustomFunction("_lower", 1, mLowerFnc);
        mDatabase.addCustomFunction("_upper", 1, mUpperFnc);

        return new Result.Success();
    }
}
