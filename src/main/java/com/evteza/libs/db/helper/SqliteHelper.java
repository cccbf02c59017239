/*
 * Creates and upgrades a database from a list of table classes that subclasses supply. Each table
 * class is made through its Context constructor. On create, each table's CREATE statement runs in
 * list order. On upgrade, each table in turn gets its before hook, its alter statements and its
 * after hook.
 */
package com.evteza.libs.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evteza.libs.db.table.IBaseTable;

/**
 * Opens a database whose tables are the IBaseTable classes listed by getTables(): creates them,
 * and on upgrade runs each table's alter steps between its two hooks.
 */
public abstract class SqliteHelper extends SQLiteOpenHelper {
    private final Context mContext;

    public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    public abstract Class<?>[] getTables();

    public abstract int getDBVersion();

    /**
     * The class must have a public constructor taking a Context and must implement IBaseTable;
     * otherwise the failure becomes an IllegalStateException. A fresh instance is made on each
     * call.
     */
    private IBaseTable table(Class<?> clz) {
        try {
            return (IBaseTable) clz.getConstructor(Context.class).newInstance(mContext);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create table " + clz.getName(), e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> clz : getTables()) {
            db.execSQL(table(clz).createTableSQL());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<?> clz : getTables()) {
            IBaseTable t = table(clz);
            // The hooks and statements of one table all finish before the next table starts.
            t.beforeTableAlter(oldVersion, newVersion, db);
            String[] sqls = t.getAlterSQL(oldVersion, newVersion);
            // A null array means the table has no statements for this upgrade; both hooks still
            // run.
            if (sqls != null) {
                for (String sql : sqls) {
                    db.execSQL(sql);
                }
            }
            t.afterTableAlter(oldVersion, newVersion, db);
        }
    }
}
