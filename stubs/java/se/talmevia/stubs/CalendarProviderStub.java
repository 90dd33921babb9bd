/*
 * Stand-in for the device calendar (the CalendarContract provider, authority com.android.calendar),
 * which cannot be had on this machine. Runs and tests register it with
 * Robolectric.setupContentProvider. It keeps the calendars, events, extendedproperties, reminders
 * and attendees tables, with the columns the app reads and writes, in an SQLite database in memory,
 * and starts with one writable Google calendar. Deleting an event deletes its reminders,
 * properties and attendees with it.
 */
package se.talmevia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProviderStub extends ContentProvider {

    private static final List<String> TABLES =
            Arrays.asList("calendars", "events", "extendedproperties", "reminders", "attendees");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                        + " calendar_displayName TEXT, ownerAccount TEXT, calendar_access_level INTEGER)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER REFERENCES calendars(_id),"
                        + " title TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
                        + " hasAlarm INTEGER DEFAULT 0, hasExtendedProperties INTEGER DEFAULT 0, eventStatus INTEGER,"
                        + " selfAttendeeStatus INTEGER, hasAttendeeData INTEGER DEFAULT 0, customAppUri TEXT,"
                        + " customAppPackage TEXT, deleted INTEGER DEFAULT 0, allDay INTEGER DEFAULT 0,"
                        + " visibility INTEGER, transparency INTEGER)");
                String child = " (_id INTEGER PRIMARY KEY, event_id INTEGER REFERENCES events(_id) ON DELETE CASCADE, ";
                db.execSQL("CREATE TABLE extendedproperties" + child + "name TEXT, value TEXT)");
                db.execSQL("CREATE TABLE reminders" + child + "method INTEGER, minutes INTEGER)");
                db.execSQL("CREATE TABLE attendees" + child + "attendeeName TEXT, attendeeEmail TEXT)");
                ContentValues calendar = new ContentValues();
                calendar.put("account_name", "owner@example.com");
                calendar.put("account_type", "com.google");
                calendar.put("calendar_displayName", "Personal");
                calendar.put("ownerAccount", "owner@example.com");
                calendar.put("calendar_access_level", 700);
                db.insert("calendars", null, calendar);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown calendar uri " + uri);
        }
        return table;
    }

    /** Adds the row id of a content://com.android.calendar/table/id uri to the selection. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(ContentUris.parseId(uri)));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    /**
     * Inserts the values exactly as given; the device calendar provider checks an event row first
     * and refuses one without calendar_id, dtstart or eventTimezone, while this stub accepts any
     * row that SQLite takes and gives null only when the insert fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(
                new Uri.Builder().scheme("content").authority(uri.getAuthority()).appendPath(table(uri)).build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    /**
     * Always null in this stub, unlike the device calendar provider, which answers a MIME type for
     * the content uris it serves.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
