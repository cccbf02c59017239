/*
 * Stores settings as text values keyed by a (group, key) pair in the table opened through
 * BasicDbHelper. getAll copies every row into a map, update changes an existing row, and add
 * inserts a new one. The UNIQUE constraint on (grp, key) means each pair has at most one row.
 */
package com.evteza.libs.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evteza.libs.db.helper.BasicDbHelper;
import com.evteza.libs.db.helper.SqliteHelper;

import java.util.Map;

/**
 * Settings rows keyed by group and key, in basic.db.
 */
public class SettingTable implements IBaseTable {
    private static final String TABLE = "setting";
    private final Context mContext;

    public SettingTable(Context context) {
        mContext = context;
    }

    @Override
    public SqliteHelper getHelper() {
        return BasicDbHelper.get(mContext);
    }

    @Override
    public String tableName() {
        return TABLE;
    }

    @Override
    public String createTableSQL() {
        // UNIQUE (grp, key) makes a second insert for the same pair fail, so add then returns
        // false.
        return "CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " grp TEXT NOT NULL, key TEXT NOT NULL, value TEXT, UNIQUE (grp, key))";
    }

    @Override
    public String[] getAlterSQL(int from, int target) {
        // The alter step is the create statement with IF NOT EXISTS: on upgrade it only creates
        // the table when it is missing, and leaves existing rows alone.
        return new String[]{createTableSQL()};
    }

    @Override
    public int tableVersion() {
        return 2;
    }

    @Override
    public void beforeTableAlter(int from, int target, SQLiteDatabase sdb) {
    }

    @Override
    public void afterTableAlter(int from, int target, SQLiteDatabase sdb) {
    }

    /**
     * Loads every row into out under group + "_" + key.
     */
    public void getAll(Map<String, String> out) {
        Cursor c = getHelper().getReadableDatabase().query(TABLE, new String[]{"grp", "key", "value"},
                null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                // Rows whose value is null are skipped, so such a key reads the same as a missing
                // one.
                String value = c.getString(2);
                if (value != null) {
                    // Group "light" and key "color" are stored in the map as "light_color".
                    out.put(c.getString(0) + "_" + c.getString(1), value);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Returns false when no row has this pair; it never creates the row, so only add can do that.
     */
    public boolean update(String group, String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        return getHelper().getWritableDatabase().update(TABLE, cv, "grp = ? AND key = ?",
                new String[]{group, key}) > 0;
    }

    public boolean add(String group, String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("grp", group);
        cv.put("key", key);
        cv.put("value", value);
        // insert returns -1 on failure, including a duplicate (grp, key), which gives false here.
        return getHelper().getWritableDatabase().insert(TABLE, null, cv) != -1;
    }
}
