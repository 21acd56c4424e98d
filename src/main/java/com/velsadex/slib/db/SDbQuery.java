/*
 * A small fluent query builder over one SQLite table. where() and orderBy() accumulate state in
 * the builder. get(), first() and value() then select rows as column-to-text maps, and count(),
 * max() and sum() run one aggregate. update() and delete() reuse the same where conditions and
 * arguments. The builder is not reset after a call, so later calls keep all earlier conditions.
 */
package com.velsadex.slib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query builder over one table. Table, column and operator names come from the caller's code;
 * every value is bound as a parameter.
 */
public class SDbQuery {
    /**
     * The column and direction are pasted into the SQL as they stand, for example ("name", "ASC").
     */
    public static class OrderClause {
        final String column;
        final String direction;

        public OrderClause(String column, String direction) {
            this.column = column;
            this.direction = direction;
        }
    }

    private final SQLiteDatabase mDb;
    private final String mTable;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();
    private final List<OrderClause> mOrderBy = new ArrayList<>();
    private boolean mDistinct = false;

    public SDbQuery(SQLiteDatabase db, String table) {
        mDb = db;
        mTable = table;
    }

    public SDbQuery where(String column, String operator, String value) {
        // For example, where("a", "=", "1").where("b", ">", "2") builds " WHERE a = ? AND b > ?"
        // with the arguments ["1", "2"].
        mWhere.append(mWhere.length() == 0 ? " WHERE " : " AND ")
                .append(column).append(' ').append(operator).append(" ?");
        mArgs.add(value);
        return this;
    }

    public SDbQuery orderBy(String column, String direction) {
        mOrderBy.add(new OrderClause(column, direction));
        return this;
    }

    public SDbQuery orderBy(List<OrderClause> orderBy) {
        // Appended after any earlier clauses, so the sort keys apply in the order they were added.
        mOrderBy.addAll(orderBy);
        return this;
    }

    public SDbQuery distinct() {
        // It affects select() and count() only. max() and sum() ignore it.
        mDistinct = true;
        return this;
    }

    public List<HashMap<String, String>> get() {
        return select("*", "");
    }

    public HashMap<String, String> first() {
        // LIMIT 1 comes after ORDER BY, so with sort keys set this returns the top row of the
        // sorted result.
        List<HashMap<String, String>> rows = select("*", " LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public String value(String column) {
        HashMap<String, String> row = first();
        // Null both when no row matches and when the row has no such column.
        return row == null ? null : row.get(column);
    }

    public int count(String column) {
        return aggregate("COUNT(" + (mDistinct ? "DISTINCT " : "") + column + ")");
    }

    public int max(String column) {
        return aggregate("MAX(" + column + ")");
    }

    public int sum(String column) {
        return aggregate("SUM(" + column + ")");
    }

    /**
     * Returns the new row id as text, or null when the insert failed.
     */
    public String insert(Map<String, String> row) {
        // SQLiteDatabase.insert returns -1 on failure, which is turned into null here.
        long id = mDb.insert(mTable, null, toValues(row));
        return id < 0 ? null : String.valueOf(id);
    }

    public void insert(List<? extends Map<String, String>> rows) {
        // The batch runs as one transaction. If an exception escapes, endTransaction runs without
        // setTransactionSuccessful and rolls everything back.
        mDb.beginTransaction();
        try {
            for (Map<String, String> row : rows) mDb.insert(mTable, null, toValues(row));
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public int update(Map<String, String> row) {
        // With no where() set, the where clause is null and every row in the table is updated.
        // delete() below treats an empty builder the same way.
        return mDb.update(mTable, toValues(row), whereClause(), whereArgs());
    }

    public int delete() {
        return mDb.delete(mTable, whereClause(), whereArgs());
    }

    private List<HashMap<String, String>> select(String columns, String limit) {
        List<HashMap<String, String>> rows = new ArrayList<>();
        // The query has the form SELECT [DISTINCT] columns FROM table, then the WHERE text, then
        // the ORDER BY text, then the limit. Only the values in mArgs are bound.
        try (Cursor cursor = mDb.rawQuery("SELECT " + (mDistinct ? "DISTINCT " : "") + columns
                + " FROM " + mTable + mWhere + orderClause() + limit, whereArgs())) {
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every column is read as text, so numbers come back as their string form.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private int aggregate(String expression) {
        // ORDER BY is left out here, since an aggregate has a single row.
        try (Cursor cursor = mDb.rawQuery("SELECT " + expression + " FROM " + mTable + mWhere, whereArgs())) {
            // A cursor with no row gives 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private String orderClause() {
        StringBuilder sb = new StringBuilder();
        for (OrderClause clause : mOrderBy) {
            // For example, ("a","ASC") then ("b","DESC") give " ORDER BY a ASC, b DESC".
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(clause.column).append(' ').append(clause.direction);
        }
        return sb.toString();
    }

    private String whereClause() {
        // update() and delete() want the clause without its keyword, so the leading " WHERE " is
        // cut off: " WHERE a = ?" becomes "a = ?".
        return mWhere.length() == 0 ? null : mWhere.substring(" WHERE ".length());
    }

    private String[] whereArgs() {
        // An empty array when no where() was set.
        return mArgs.toArray(new String[0]);
    }

    private static ContentValues toValues(Map<String, String> row) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : row.entrySet()) values.put(entry.getKey(), entry.getValue());
        return values;
    }
}
