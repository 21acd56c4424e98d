/*
 * Turns a database description into SQL. A subclass supplies a DbInfo from getDbInfo(), initDb
 * builds the Db helper over it, and SQLiteOpenHelper calls onCreate or onUpgrade when the database
 * is first opened. A new install runs the full table and index lists. An older file runs each
 * upgrade step in turn, from its version up to the current one. Names and column texts are pasted
 * into the SQL as they are, so each must be a valid SQL fragment.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velsadex.slib.db.SDbQuery;

import java.util.Map;

/**
 * Base of a data controller: opens the SQLite database that getDbInfo() describes, creates its
 * tables and indexes, and runs the upgrade steps from each older version.
 */
public abstract class SDCBase {
    /**
     * One CREATE TABLE statement; columns is the text that goes inside the parentheses, such as
     * column definitions separated by commas.
     */
    public static class TableEntry {
        final String name;
        final String columns;
        /**
         * "!" in an upgrade step drops the table first, so it is made anew.
         */
        final String flag;

        public TableEntry(String name, String columns) {
            // An empty flag only creates the table when it is not already there, so existing rows
            // are kept.
            this(name, columns, "");
        }

        public TableEntry(String name, String columns, String flag) {
            this.name = name;
            this.columns = columns;
            this.flag = flag;
        }
    }

    /**
     * One CREATE INDEX statement on table, over the columns text placed inside the parentheses.
     */
    public static class IndexEntry {
        final String name;
        final String table;
        final String columns;

        public IndexEntry(String name, String table, String columns) {
            this.name = name;
            this.table = table;
            this.columns = columns;
        }
    }

    /**
     * tableUpgrades[i] and indexUpgrades[i] are the steps from version i + 1 to version i + 2.
     */
    public static class DbInfo {
        final String name;
        final int version;
        final TableEntry[] tables;
        final IndexEntry[] indexes;
        final TableEntry[][] tableUpgrades;
        final IndexEntry[][] indexUpgrades;

        public DbInfo(String name, int version, TableEntry[] tables, IndexEntry[] indexes,
                      TableEntry[][] tableUpgrades, IndexEntry[][] indexUpgrades) {
            this.name = name;
            this.version = version;
            this.tables = tables;
            this.indexes = indexes;
            this.tableUpgrades = tableUpgrades;
            this.indexUpgrades = indexUpgrades;
        }
    }

    /**
     * An inner class, so each Db holds its SDCBase. The database file is not opened here; the
     * first getWritableDatabase call opens it and runs onCreate or onUpgrade.
     */
    public class Db extends SQLiteOpenHelper {
        private final DbInfo mInfo;

        Db(Context context, DbInfo info) {
            super(context, info.name, null, info.version);
            mInfo = info;
        }

        public SDbQuery table(String name) {
            // Each call builds a new SDbQuery, while getWritableDatabase hands back the same open
            // connection after the first open.
            return new SDbQuery(getWritableDatabase(), name);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            create(db, mInfo.tables, mInfo.indexes);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Step v applies index v - 1, the move from version v to v + 1. Example: a file at
            // version 2 opened at version 4 runs steps 1 and 2. A step past the end of either
            // array passes null, so that half is skipped.
            for (int v = oldVersion; v < newVersion; v++) {
                create(db, v - 1 < mInfo.tableUpgrades.length ? mInfo.tableUpgrades[v - 1] : null,
                        v - 1 < mInfo.indexUpgrades.length ? mInfo.indexUpgrades[v - 1] : null);
            }
        }

        /**
         * Tables go before indexes so an index can refer to a table made in the same step. IF NOT
         * EXISTS lets a step name a table or index that is already there without failing.
         */
        private void create(SQLiteDatabase db, TableEntry[] tables, IndexEntry[] indexes) {
            if (tables != null) {
                for (TableEntry table : tables) {
                    // The drop runs before the create, so the table is rebuilt with the new
                    // columns and its old rows are lost.
                    if ("!".equals(table.flag)) db.execSQL("DROP TABLE IF EXISTS " + table.name);
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table.name + " (" + table.columns + ")");
                }
            }
            if (indexes != null) {
                for (IndexEntry index : indexes) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS " + index.name + " ON " + index.table + " (" + index.columns + ")");
                }
            }
        }
    }

    /**
     * Null until initDb runs, so subclasses must call initDb before using it.
     */
    protected Db mDb;

    protected abstract DbInfo getDbInfo();

    protected void initDb(Context context) {
        // Only the application context is kept, so the helper does not hold a shorter-lived
        // context such as an Activity.
        mDb = new Db(context.getApplicationContext(), getDbInfo());
    }

    /**
     * A missing row or column gives null.
     */
    protected static String mapGet(Map<String, String> map, String key) {
        return map == null ? null : map.get(key);
    }
}
