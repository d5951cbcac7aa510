// Stand-in for the outside com.android.dataframework library (no registry serves it), written from the app's
// calls: one SQLite database (android.database.sqlite) whose tables come from the app's res/xml/tables.xml.
package com.android.dataframework;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataFramework {

    private static DataFramework instance;

    /** Table name to its fields (name to type "text", "int" or "real"), in schema order. */
    private final Map<String, Map<String, String>> tables = new LinkedHashMap<String, Map<String, String>>();
    private SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public static synchronized DataFramework getInstance() {
        if (instance == null) {
            instance = new DataFramework();
        }
        return instance;
    }

    /**
     * Opens the database described by the xml resource "tables" of the given package, creating its tables
     * the first time. Opening an already open database keeps it as it is.
     */
    public synchronized void open(Context context, String packageName) throws Exception {
        if (db != null && db.isOpen()) {
            return;
        }
        int schemaId = context.getResources().getIdentifier("tables", "xml", packageName);
        if (schemaId == 0) {
            throw new Exception("No xml resource 'tables' in " + packageName);
        }
        String name = packageName;
        int version = 1;
        tables.clear();
        XmlResourceParser parser = context.getResources().getXml(schemaId);
        try {
            Map<String, String> fields = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("database")) {
                    if (parser.getAttributeValue(null, "name") != null) name = parser.getAttributeValue(null, "name");
                    version = parser.getAttributeIntValue(null, "version", version);
                } else if (parser.getName().equals("table")) {
                    fields = new LinkedHashMap<String, String>();
                    tables.put(parser.getAttributeValue(null, "name"), fields);
                } else if (parser.getName().equals("field") && fields != null) {
                    fields.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "type"));
                }
            }
        } finally {
            parser.close();
        }

        helper = new SQLiteOpenHelper(context.getApplicationContext(), name + ".db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE " + table.getKey() + " (_id INTEGER PRIMARY KEY");
                    for (Map.Entry<String, String> field : table.getValue().entrySet()) {
                        sql.append(", ").append(field.getKey()).append(' ').append(sqlType(field.getValue()));
                    }
                    database.execSQL(sql.append(')').toString());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                // The tables hold copies of downloaded data: a new schema starts them again empty.
                for (String table : tables.keySet()) {
                    database.execSQL("DROP TABLE IF EXISTS " + table);
                }
                onCreate(database);
            }
        };
        db = helper.getWritableDatabase();
    }

    private static String sqlType(String type) {
        if ("int".equals(type)) return "INTEGER";
        if ("real".equals(type)) return "REAL";
        return "TEXT";
    }

    public synchronized void close() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        db = null;
    }

    public SQLiteDatabase getDB() {
        return db;
    }

    /** The fields of a table in the schema, or null for a table it does not hold. */
    Map<String, String> getFields(String table) {
        return tables.get(table);
    }

    public void emptyTable(String table) {
        db.delete(table, null, null);
    }

    /** The rows of a table that match the where clause (null for all), in the given order (null for any). */
    public List<Entity> getEntityList(String table, String where, String orderBy) {
        return query(table, where, orderBy, null);
    }

    /** The first row of a table that matches the where clause, or null if none does. */
    public Entity getTopEntity(String table, String where, String orderBy) {
        List<Entity> list = query(table, where, orderBy, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Entity> query(String table, String where, String orderBy, String limit) {
        List<Entity> list = new ArrayList<Entity>();
        Cursor cursor = db.query(table, null, where, null, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                list.add(new Entity(table, cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
