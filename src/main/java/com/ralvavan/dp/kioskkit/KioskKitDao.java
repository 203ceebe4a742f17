/*
 * Generic SQLite table access for one model type. Each object is stored whole as Gson JSON, and
 * copies of chosen fields, read by reflection, are stored beside it as columns. The columns serve
 * only WHERE and ORDER BY clauses, and every read rebuilds objects from the json column. toSql
 * converts values the same way when they are written and when they are compared, so filters match
 * the stored form. Batch writes and updateAll run inside one transaction, and a write replaces any
 * row with the same id.
 */
package com.ralvavan.dp.kioskkit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores one model type in a table: each object as JSON, plus the fields it is queried on as
 * columns named like the fields. Every value goes into the SQL as a parameter.
 *
 * @param <T> the model type, which has a String field "id"
 */
public class KioskKitDao<T> {

    private final SQLiteOpenHelper _helper;
    private final String _table;
    private final Class<T> _type;
    /**
     * These names are both the table's columns and the fields of T read by reflection in values(),
     * so each must be a field declared on T itself.
     */
    private final String[] _columns;
    private final Gson _gson = new Gson();

    KioskKitDao(SQLiteOpenHelper helper, String table, Class<T> type, String... columns) {
        _helper = helper;
        _table = table;
        _type = type;
        _columns = columns;
    }

    void createTable(SQLiteDatabase db) {
        // With table "title" and column "name" this produces "CREATE TABLE title (id TEXT PRIMARY
        // KEY, name NUMERIC, json TEXT)". NUMERIC affinity stores numeric-looking text as numbers
        // and applies numeric affinity to text parameters compared with these columns, so date
        // strings in milliseconds and "1"/"0" flags compare as numbers.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + _table + " (id TEXT PRIMARY KEY");
        for (String column : _columns) {
            sql.append(", ").append(column).append(" NUMERIC");
        }
        db.execSQL(sql.append(", json TEXT)").toString());
    }

    public List<T> fetchAll() {
        // No filter, order or limit, so the row order is whatever SQLite returns.
        return select(null, null, null, -1);
    }

    public List<T> queryEqual(String column, Object value) {
        // A null value becomes an IS NULL test in where().
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put(column, value);
        return query(equalCond, null, true, -1);
    }

    /**
     * @param limit -1 for no limit
     */
    public List<T> query(HashMap<String, Object> equalCond, String orderByColumn, boolean ascending, long limit) {
        // where() appends one argument per placeholder to this same list, in the same order, so
        // both must stay paired.
        List<String> args = new ArrayList<String>();
        return select(where(equalCond, " AND ", "=", args), args, order(orderByColumn, ascending), limit);
    }

    public List<T> query(String column, List<Object> inValues, String orderByColumn, boolean ascending, Long limit) {
        HashMap<String, Boolean> orderBy = new HashMap<String, Boolean>();
        orderBy.put(orderByColumn, ascending);
        return query(column, inValues, orderBy, limit);
    }

    /**
     * @param limit null for no limit
     */
    public List<T> query(String column, List<Object> inValues, HashMap<String, Boolean> orderByColumnAndAscending, Long limit) {
        List<String> args = new ArrayList<String>();
        // Builds one placeholder per value, for example "?, ?, ?" for three values, with each
        // value's string added to args in the same order.
        StringBuilder in = new StringBuilder();
        for (Object value : inValues) {
            in.append(in.length() == 0 ? "?" : ", ?");
            args.add(toSql(value));
        }
        StringBuilder orderBy = new StringBuilder();
        // The map is a HashMap, so with several columns the ORDER BY priority follows hash order,
        // not insertion order.
        for (Map.Entry<String, Boolean> entry : orderByColumnAndAscending.entrySet()) {
            orderBy.append(orderBy.length() == 0 ? "" : ", ").append(order(entry.getKey(), entry.getValue()));
        }
        // A null limit becomes -1, which select() turns into no LIMIT clause.
        return select(column + " IN (" + in + ")", args, orderBy.toString(), limit == null ? -1 : limit);
    }

    public List<T> queryBetween(String column, Date from, Date to, String orderByColumn, boolean ascending, long limit) {
        List<String> args = new ArrayList<String>();
        // Both dates become milliseconds strings, and BETWEEN includes both ends.
        args.add(toSql(from));
        args.add(toSql(to));
        return select(column + " BETWEEN ? AND ?", args, order(orderByColumn, ascending), limit);
    }

    /**
     * @return the number of rows equal to every value of andEquals and different from every value
     *         of andNotEquals (which may be null)
     */
    public long countQuery(HashMap<String, Object> andEquals, HashMap<String, Object> andNotEquals) {
        List<String> args = new ArrayList<String>();
        // The equality arguments are appended before the not-equal ones, matching the order in
        // which the two fragments are joined below.
        String where = where(andEquals, " AND ", "=", args);
        String whereNot = where(andNotEquals, " AND ", "!=", args);
        // If either side is missing the other is used alone, and if both are missing there is no
        // WHERE and every row is counted. For example, {acquired: true} with {titleId: null} gives
        // "acquired = ? AND titleId IS NOT NULL" with the single argument "1".
        if (where == null || whereNot == null) {
            where = where == null ? whereNot : where;
        } else {
            where = where + " AND " + whereNot;
        }
        Cursor cursor = _helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + _table
                + (where != null ? " WHERE " + where : ""), args.toArray(new String[0]));
        try {
            // COUNT(*) always yields exactly one row, so the result of moveToFirst is not checked.
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    public void createOrUpdate(T item) {
        // CONFLICT_REPLACE deletes any row with the same id and inserts the new one, so every
        // column and the json are rewritten from the item.
        _helper.getWritableDatabase().insertWithOnConflict(_table, null, values(item), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes every item in one transaction, running the trigger (may be null) on each item and
     * the row stored under its id first.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void createOrUpdate(List<T> items, Trigger trigger) {
        // SQLiteOpenHelper hands back the same database object on each call, so the nested
        // createOrUpdate and queryEqual calls run inside this transaction and see earlier writes
        // from the same batch.
        SQLiteDatabase db = _helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (T item : items) {
                if (trigger != null) {
                    // The stored row is read before the write so the trigger can copy values from
                    // it; KeepOldReadValuesTrigger uses this to keep the read flag and read date.
                    List<T> stored = queryEqual("id", field(item, "id"));
                    trigger.beforeUpdate(item, stored.isEmpty() ? null : stored.get(0));
                }
                createOrUpdate(item);
            }
            // If any item throws, this line is skipped and endTransaction rolls back the whole
            // batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the number of rows deleted
     */
    public int delete(String column, Object value) {
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put(column, value);
        List<String> args = new ArrayList<String>();
        // A null value deletes rows where the column IS NULL, because where() adds no argument for
        // it.
        return _helper.getWritableDatabase().delete(_table, where(equalCond, " AND ", "=", args), args.toArray(new String[0]));
    }

    public int deleteBeginWith(String column, String prefix) {
        // Any % or _ inside the prefix also acts as a wildcard, and SQLite's LIKE ignores ASCII
        // case by default.
        return _helper.getWritableDatabase().delete(_table, column + " LIKE ?", new String[] { prefix + "%" });
    }

    /**
     * Sets newValues on every row where any one of orCondEquals holds.
     *
     * @return the number of rows changed
     */
    public int updateAll(HashMap<String, Object> newValues, HashMap<String, Object> orCondEquals) {
        List<String> args = new ArrayList<String>();
        // The conditions are joined with OR, so {titleId: "a", sku: "b"} selects rows matching
        // either one; null or empty conditions select every row.
        List<T> items = select(where(orCondEquals, " OR ", "=", args), args, null, -1);
        SQLiteDatabase db = _helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (T item : items) {
                for (Map.Entry<String, Object> value : newValues.entrySet()) {
                    // Field.set throws if the value's type does not fit the field.
                    setField(item, value.getKey(), value.getValue());
                }
                createOrUpdate(item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Each selected item was rewritten, so this equals the number of rows changed.
        return items.size();
    }

    private List<T> select(String where, List<String> args, String orderBy, long limit) {
        // Only the json column is read back; a negative limit means no LIMIT clause.
        Cursor cursor = _helper.getReadableDatabase().query(_table, new String[] { "json" }, where,
                args != null ? args.toArray(new String[0]) : null, null, null,
                orderBy == null || orderBy.length() == 0 ? null : orderBy, limit < 0 ? null : String.valueOf(limit));
        List<T> result = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                result.add(_gson.fromJson(cursor.getString(0), _type));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * @return the conditions joined, null when there are none; a null value tests for NULL
     */
    private static String where(HashMap<String, Object> conditions, String join, String operator, List<String> args) {
        if (conditions == null || conditions.isEmpty()) {
            return null;
        }
        StringBuilder where = new StringBuilder();
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            where.append(where.length() == 0 ? "" : join).append(condition.getKey());
            if (condition.getValue() == null) {
                where.append(operator.equals("=") ? " IS NULL" : " IS NOT NULL");
            } else {
                where.append(' ').append(operator).append(" ?");
                args.add(toSql(condition.getValue()));
            }
        }
        return where.toString();
    }

    private static String order(String column, boolean ascending) {
        // A null column yields null, which select() treats as no ORDER BY.
        return column == null ? null : column + (ascending ? " ASC" : " DESC");
    }

    private static String toSql(Object value) {
        if (value instanceof Boolean) {
            // Booleans become "1" or "0", Dates become epoch milliseconds (one second after the
            // epoch is "1000"), ProductKind becomes its enum name such as "Subscription", and
            // anything else becomes String.valueOf.
            return ((Boolean) value) ? "1" : "0";
        } else if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        } else if (value instanceof ProductKind) {
            return ((ProductKind) value).getProductKind();
        }
        return String.valueOf(value);
    }

    private ContentValues values(T item) {
        ContentValues values = new ContentValues();
        // The cast requires T's id field to be a String; any other type throws ClassCastException.
        values.put("id", (String) field(item, "id"));
        for (String column : _columns) {
            Object value = field(item, column);
            if (value == null) {
                // Null fields stay NULL, so they match the IS NULL tests that where() builds.
                values.putNull(column);
            } else {
                values.put(column, toSql(value));
            }
        }
        // The json holds every field and is the only thing read back.
        values.put("json", _gson.toJson(item));
        return values;
    }

    private Object field(T item, String name) {
        try {
            // getDeclaredField sees only fields declared on T, not inherited ones; a missing name
            // is rethrown as IllegalArgumentException naming the column and table.
            Field field = _type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No column " + name + " in " + _table, e);
        }
    }

    private void setField(T item, String name, Object value) {
        try {
            Field field = _type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(item, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No column " + name + " in " + _table, e);
        }
    }
}
