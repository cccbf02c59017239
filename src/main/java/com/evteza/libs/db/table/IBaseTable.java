/*
 * Declares what each table class supplies to its SqliteHelper: a name, creation SQL, a table
 * version, alter statements for moving from one version to a target, and hooks named for before
 * and after that alter.
 */
package com.evteza.libs.db.table;

import android.database.sqlite.SQLiteDatabase;

import com.evteza.libs.db.helper.SqliteHelper;

public interface IBaseTable {
    static final String[] ID_PROJECTION = new String[]{
            "_id",
    };

    public SqliteHelper getHelper();

    public String tableName();

    public String createTableSQL();

    public String[] getAlterSQL(int from, int target);

    public int tableVersion();

    public void beforeTableAlter(int from, int target, SQLiteDatabase sdb);

    public void afterTableAlter(int from, int target, SQLiteDatabase sdb);
}
