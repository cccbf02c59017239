/*
 * Supplies one shared SqliteHelper for the basic database, with SettingTable as its only table and
 * version 2. get creates the instance lazily under the class lock, so repeated calls return the
 * same object.
 */
package com.evteza.libs.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evteza.libs.db.table.SettingTable;

public class BasicDbHelper extends SqliteHelper {
    private static volatile SqliteHelper instance;
    private static final String DB_NAME = "basic.db";
    private static final int DB_VERSION = 2;
    private static final Class<?>[] TABLES = new Class<?>[]{
            SettingTable.class
    };

    public synchronized static SqliteHelper get(Context context) {
        if (instance == null) {
            instance = new BasicDbHelper(context, DB_NAME, null, DB_VERSION);
        }
        return instance;
    }

    public BasicDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The name and factory arguments are ignored: the file is always basic.db with no cursor
        // factory, and only the version is passed through.
        super(context, DB_NAME, null, version);
    }

    @Override
    public Class<?>[] getTables() {
        return TABLES;
    }

    @Override
    public int getDBVersion() {
        return DB_VERSION;
    }
}
