// Stand-in for the outside com.android.dataframework library (no registry serves it), written from the app's
// calls: one row of a DataFramework table, read and written through android.database.sqlite.
package com.android.dataframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.LinkedHashMap;
import java.util.Map;

public class Entity {

    private final String table;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    /** Row id once the row is in the table, else null. */
    private Long id;
    /** Row id to give the row when it is first saved, else null. */
    private Long forceId;

    public Entity(String table) {
        this.table = table;
    }

    Entity(String table, Cursor cursor) {
        this.table = table;
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            Object value;
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER: value = cursor.getLong(i); break;
                case Cursor.FIELD_TYPE_FLOAT: value = cursor.getDouble(i); break;
                case Cursor.FIELD_TYPE_NULL: value = null; break;
                default: value = cursor.getString(i); break;
            }
            if (column.equals("_id")) {
                id = (Long) value;
            } else {
                values.put(column, value);
            }
        }
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
    }

    public void setForceId(long forceId) {
        this.forceId = forceId;
    }

    public long getId() {
        return id != null ? id : -1;
    }

    /** True if the field belongs to this entity's table in the schema. */
    public boolean isAttribute(String name) {
        Map<String, String> fields = DataFramework.getInstance().getFields(table);
        return fields != null && fields.containsKey(name);
    }

    /** Inserts the row the first time (with the forced id if one was set), updates it afterwards. */
    public boolean save() {
        ContentValues row = new ContentValues();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value == null) row.putNull(entry.getKey());
            else if (value instanceof Double) row.put(entry.getKey(), (Double) value);
            else if (value instanceof Number) row.put(entry.getKey(), ((Number) value).longValue());
            else row.put(entry.getKey(), value.toString());
        }
        if (id == null) {
            if (forceId != null) row.put("_id", forceId);
            long rowId = DataFramework.getInstance().getDB().insert(table, null, row);
            if (rowId == -1) return false;
            id = rowId;
            return true;
        }
        return DataFramework.getInstance().getDB().update(table, row, "_id = ?", new String[] {String.valueOf(id)}) == 1;
    }

    public void delete() {
        if (id != null) {
            DataFramework.getInstance().getDB().delete(table, "_id = ?", new String[] {String.valueOf(id)});
            id = null;
        }
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value != null ? value.toString() : null;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object value = values.get(name);
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.parseLong(value.toString().trim());
    }

    public double getDouble(String name) {
        Object value = values.get(name);
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).doubleValue();
        return Double.parseDouble(value.toString().trim());
    }
}
