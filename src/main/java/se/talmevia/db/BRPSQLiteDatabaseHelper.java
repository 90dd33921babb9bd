/*
 * Keeps a local SQLite database named "talmevia" at schema version 11 with three tables: one
 * records which calendar events were synced for which user, one caches named objects keyed by
 * class name and id, and one links those objects to business-unit ids. storeObjects replaces every
 * cached row of one class inside a background transaction. getObjects reads those rows back in
 * value order and rebuilds instances by reflection, and getCount counts them. The three static
 * methods each open their own helper and close the database through cleanUp, while eventSynced and
 * storeEventSynced work on a database the caller supplies.
 */
package se.talmevia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.talmevia.domain.Identifiable;
import se.talmevia.domain.IdentifiableWithUnit;
import se.talmevia.util.Utils;

public class BRPSQLiteDatabaseHelper extends SQLiteOpenHelper {

    public BRPSQLiteDatabaseHelper(Context context) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade with the stored old
        // number the next time the database is opened.
        super(context, "talmevia", null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists groupactivitycalendarevent ( _id TEXT, user TEXT,time INTEGER,PRIMARY KEY (_id, user));");
        // ON CONFLICT REPLACE makes a second insert with the same class and id overwrite the
        // earlier row instead of failing.
        db.execSQL("create table if not exists objects ( _id INTEGER, class TEXT, value TEXT, PRIMARY KEY (class, _id) ON CONFLICT REPLACE);");
        // The class name is part of the key so that equal ids from different classes stay apart; a
        // repeated full triple replaces the existing row.
        db.execSQL("create table if not exists filterobject_businessunit ( filterobject INTEGER, class TEXT, businessunit INTEGER, PRIMARY KEY (class, filterobject, businessunit) ON CONFLICT REPLACE);");
        db.execSQL("CREATE INDEX IF NOT EXISTS objects_ID_CLASS ON objects (_id, class)");
        db.execSQL("CREATE INDEX IF NOT EXISTS filterobject_businessunit_OBJECT_CLASS ON filterobject_businessunit (filterobject, class)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are cumulative rather than exclusive: from version 5 all three run, and from
        // version 10 only the index block runs.
        if (oldVersion < 6) {
            db.execSQL("drop table if exists groupactivitycalendarevent");
        }
        // Everything below version 10 loses its cached objects, links and history, and onCreate
        // also rebuilds the event table dropped above. For example, oldVersion 5 drops all tables,
        // recreates them, and then the index statements below do nothing because of IF NOT EXISTS.
        if (oldVersion < 10) {
            db.execSQL("drop table if exists objects");
            db.execSQL("drop table if exists filterobject_businessunit");
            db.execSQL("drop table if exists history");
            onCreate(db);
        }
        if (oldVersion < 11) {
            db.execSQL("CREATE INDEX IF NOT EXISTS objects_ID_CLASS ON objects (_id, class)");
            db.execSQL("CREATE INDEX IF NOT EXISTS filterobject_businessunit_OBJECT_CLASS ON filterobject_businessunit (filterobject, class)");
        }
    }

    /**
     * The result is true when at least one row matches this id and user, and false when none does
     * or when the query throws. Only the cursor is closed here, since cleanUp(cursor) passes a
     * null database.
     */
    public boolean eventSynced(SQLiteDatabase db, String id, String user) {
        boolean synced = false;
        String query = "SELECT count(*) FROM groupactivitycalendarevent WHERE _id = ? AND user = ?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{id, user});
            if (cursor.moveToFirst()) {
                synced = cursor.getInt(0) > 0;
            }
        } catch (Exception e) {
        } finally {
            cleanUp(cursor);
        }
        return synced;
    }

    /**
     * This is a plain insert; (_id, user) is the primary key with no conflict clause, so a
     * repeated pair is rejected and SQLiteDatabase.insert returns -1 instead of throwing.
     */
    public void storeEventSynced(SQLiteDatabase db, String id, String user, Long time) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("user", user);
        values.put("time", time);
        db.insert("groupactivitycalendarevent", null, values);
    }

    public static void storeObjects(final Context context, final List<? extends Identifiable> objects) {
        // The work runs on a background executor, so this method returns before anything is
        // written.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A null or empty list writes nothing and keeps the previously cached rows.
                if (!Utils.isEmpty(objects)) {
                    // Only the first element's class decides which rows are deleted, while each
                    // inserted row stores its own class name.
                    Class clazz = objects.get(0).getClass();
                    BRPSQLiteDatabaseHelper databaseHelper = new BRPSQLiteDatabaseHelper(context);
                    SQLiteDatabase db = null;
                    try {
                        db = databaseHelper.getWritableDatabase();
                        // The deletes and inserts form one transaction, and unless
                        // setTransactionSuccessful is reached, endTransaction in cleanUp rolls it
                        // back so the old rows survive.
                        db.beginTransaction();
                        db.delete(
                                "objects",
                                "class = ?",
                                new String[]{clazz.getName()}
                        );
                        db.delete(
                                "filterobject_businessunit",
                                "class = ?",
                                new String[]{clazz.getName()}
                        );
                        ContentValues values;
                        for (Identifiable identifiable : objects) {
                            values = new ContentValues();
                            values.put("_id", identifiable.getId());
                            values.put("class", identifiable.getClass().getName());
                            values.put("value", identifiable.getName());
                            db.insert("objects", null, values);
                            if (identifiable instanceof IdentifiableWithUnit) {
                                // Each unit id gets one link row; for example, object 7 with units
                                // [1, 3] gives the rows (7, class, 1) and (7, class, 3).
                                for (Integer businessUnitId : ((IdentifiableWithUnit) identifiable).getUnits()) {
                                    values = new ContentValues();
                                    values.put("filterobject", identifiable.getId());
                                    values.put("class", identifiable.getClass().getName());
                                    values.put("businessunit", businessUnitId);
                                    db.insert("filterobject_businessunit", null, values);
                                }
                            }
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception e) {

                    } finally {
                        databaseHelper.cleanUp(db);
                    }
                }
            }
        });
    }

    /**
     * Runs synchronously on the calling thread and counts the object rows stored under the class's
     * fully qualified name.
     */
    public static long getCount(Context context, Class<?> clazz) {
        BRPSQLiteDatabaseHelper databaseHelper = new BRPSQLiteDatabaseHelper(context);
        SQLiteDatabase db = null;
        try {
            db = databaseHelper.getReadableDatabase();
            return DatabaseUtils.queryNumEntries(
                    db,
                    "objects",
                    "class = ?",
                    new String[]{clazz.getName()}
            );
        } finally {
            databaseHelper.cleanUp(db);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Identifiable> ArrayList<T> getObjects(Context context, Class<T> clazz) {
        // LinkedHashMap keeps the order in which ids are first seen, and that order follows ORDER
        // BY value.
        Map<Integer, T> map = new LinkedHashMap<>();
        // This is true when clazz is IdentifiableWithUnit or any subtype of it, and it selects the
        // joined query.
        boolean hasUnit = IdentifiableWithUnit.class.isAssignableFrom(clazz);
        String query;
        if (hasUnit) {
            // The left join yields one row per object and unit pair, and objects without links
            // still appear.
            query = "SELECT _id, value, businessunit " +
                    "FROM objects " +
                    "LEFT OUTER JOIN filterobject_businessunit ON " +
                    "_id = filterobject_businessunit.filterobject AND objects.class = filterobject_businessunit.class " +
                    "WHERE objects.class = ? " +
                    " ORDER BY value";
        } else {
            query = "SELECT _id, value " +
                    "FROM objects " +
                    "WHERE class = ? " +
                    " ORDER BY value";
        }
        BRPSQLiteDatabaseHelper databaseHelper = new BRPSQLiteDatabaseHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = databaseHelper.getReadableDatabase();
            cursor = db.rawQuery(query, new String[]{clazz.getName()});
            if (cursor != null && cursor.moveToFirst()) {
                // One row per object and unit; rows of the same object are merged
                do {
                    try {
                        T object;
                        int id = cursor.getInt(0);
                        // For example, the rows (7, "Gym", 1) and (7, "Gym", 3) create object 7
                        // once and then add 3 to it, giving units [1, 3].
                        if (map.containsKey(id)) {
                            object = map.get(id);
                        } else {
                            // newInstance needs an accessible no-argument constructor, and any row
                            // that fails here or below is skipped by the inner catch.
                            object = clazz.newInstance();
                            object.setId(id);
                            object.setName(cursor.getString(1));
                            map.put(id, object);
                        }
                        if (hasUnit) {
                            IdentifiableWithUnit objectWithUnits = (IdentifiableWithUnit) object;
                            if (objectWithUnits.getUnits() == null) {
                                objectWithUnits.setUnits(new ArrayList<Integer>());
                            }
                            objectWithUnits.getUnits().add(cursor.getInt(2));
                        }
                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            databaseHelper.cleanUp(db, cursor);
        }
        // The result is an empty list when there are no rows or when opening or querying fails.
        return new ArrayList<>(map.values());
    }

    public void cleanUp(SQLiteDatabase db) {
        cleanUp(db, null);
    }

    public void cleanUp(Cursor cursor) {
        cleanUp(null, cursor);
    }

    /**
     * Each step sits in its own try so that one failure does not stop the others, and the
     * transaction is ended before the database is closed.
     */
    public void cleanUp(SQLiteDatabase db, Cursor cursor) {
        try {
            if (db != null) {
                db.endTransaction();
            }
        } catch (Exception e) {
        }
        try {
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
        }
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
    }

}
