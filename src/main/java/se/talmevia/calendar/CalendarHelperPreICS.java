/*
 * Reads and writes the device calendar through the calendar content provider's table URIs, for
 * systems where CalendarHelperWrapper cannot load CalendarContract. Every method first resolves a
 * base URI with getBaseUri. getBaseUri probes two provider authorities and keeps the first that
 * answers in a static field shared by all instances. While neither authority answers, the methods
 * return an empty list, null or false. addEvent tags each inserted event with two extended
 * properties, a sync marker and the event's UID, and getEventsForSync finds events by that marker
 * and reads the UID back, so both methods must use the same names and marker value.
 */
package se.talmevia.calendar;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.talmevia.util.Pair;
import se.talmevia.util.Utils;

@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
public class CalendarHelperPreICS implements CalendarHelper {

  /**
   * Stays null until a probe succeeds; once set it is never cleared, so later calls skip the probe
   * queries.
   */
  private static Uri baseUri = null;
  
  /**
   * Returns writable calendars as (id, display name) pairs and drops rows with a null sync
   * account. A calendar whose sync account equals its owner account is inserted at index 0, so
   * owned calendars come first, in reverse cursor order: rows A (owned), B, C (owned) give C, A,
   * B.
   */
  @Override
  public List<Pair<Long, String>> getWritableCalendars(Context context) {
    String[] projection = new String[]{"_id",
            "displayName",
            "_sync_account",
            "ownerAccount",
            "access_level"};
    String path = "calendars";
    Cursor cursor = null;
    List<Pair<Long, String>> result = new ArrayList<Pair<Long, String>>();
    // With no reachable provider, the empty list is returned without any query.
    if (getBaseUri(context) == null) {
      return result;
    }
    try {
      cursor = context.getContentResolver().query(
              getBaseUri(context).buildUpon().appendPath(path).build(),
              projection,
              null, null, null);

      if (cursor != null && cursor.moveToFirst()) {
        // The column indexes are looked up once, before the loop, since every row has the same
        // layout.
        int idIdx = cursor.getColumnIndex("_id");
        int nameIdx = cursor.getColumnIndex("displayName");
        int syncIdx = cursor.getColumnIndex("_sync_account");
        int ownIdx = cursor.getColumnIndex("ownerAccount");
        int levelIdx = cursor.getColumnIndex("access_level");
        do {
          Long calID = cursor.getLong(idIdx);
          String displayName = cursor.getString(nameIdx);
          String syncAccountName = cursor.getString(syncIdx);
          String ownerName = cursor.getString(ownIdx);
          Integer level = cursor.getInt(levelIdx);
          /*
         * If access level > 300 we know that we can write to the calendar.
         */
          if (syncAccountName != null && level > 300) {
            boolean ownerAccount = syncAccountName.equals(ownerName);
            if (ownerAccount) {
              result.add(0, new Pair<Long, String>(calID, displayName));
            } else {
              result.add(new Pair<Long, String>(calID, displayName));
            }
          }
        } while (cursor.moveToNext());
      } else {
        Log.i("brpdebug-cal", "No Calendars");
      }
    } finally {
      // The cursor is closed in finally, so an exception from the query or a getter still releases
      // it.
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Inserts the event row first. Only if that insert returns a URI does it add two extended
   * properties and one reminder row per reminder, all keyed by the new event id. Returns that id,
   * or null when no provider is reachable or the insert failed.
   */
  @Override
  public Long addEvent(Context context, CalendarEvent calendarEvent, Long calendarId,
                             List<CalendarHelperWrapper.Reminder> reminders, String accountName, String accountType) {
    ContentValues values = new ContentValues();
    values.put("calendar_id", calendarId);
    values.put("title", calendarEvent.getName());
    values.put("eventLocation", calendarEvent.getLocation());
    values.put("dtstart", Long.valueOf(calendarEvent.getStart()));
    values.put("dtend", Long.valueOf(calendarEvent.getEnd()));
    values.put("allDay", 0);
    values.put("eventStatus", 1);
    values.put("visibility", 0);
    values.put("transparency", 0);
    // hasAlarm is 1 exactly when at least one reminder row is written below: two reminders give 1
    // and none gives 0.
    values.put("hasAlarm", reminders.size() > 0 ? 1 : 0);
    if (getBaseUri(context) == null) {
      return null;
    }
    Uri eventsUri = getBaseUri(context).buildUpon().appendPath("events").build();
    Uri inserValuesUri = context.getContentResolver().insert(eventsUri, values);
    Long calEventId = null;
    if (inserValuesUri != null) {
      // The provider returns the new row's URI, and its last path segment is the id: a URI ending
      // in events/42 gives 42.
      calEventId = Long.parseLong(inserValuesUri.getLastPathSegment());
      // Both extended properties are inserted once per event, whatever the number of reminders.
      Uri uri = getBaseUri(context).buildUpon().appendPath("extendedproperties").build();
      ContentValues extendedPropertyValues = new ContentValues();
      extendedPropertyValues.put("event_id", calEventId);
      // This name and the value from Utils.getSyncString are the exact pair getEventsForSync
      // filters on; changing either means events added earlier are no longer found by later syncs.
      extendedPropertyValues.put("name", "brp-cal-sync");
      extendedPropertyValues.put("value",
              Utils.getSyncString(context));
      context.getContentResolver().insert(uri, extendedPropertyValues);

      extendedPropertyValues = new ContentValues();
      extendedPropertyValues.put("event_id", calEventId);
      // Stores the event's UID, which getEventsForSync reads back into the CalendarEvent it
      // returns.
      extendedPropertyValues.put("name", "brp-cal-sync-id");
      extendedPropertyValues.put("value",
              calendarEvent.getUuid());
      context.getContentResolver().insert(uri, extendedPropertyValues);

      // Each reminder becomes one row whose minutes come from Reminder.getMinutes, so ONEHOUR
      // writes 60.
      for (CalendarHelperWrapper.Reminder reminder : reminders) {
        ContentValues reminderValues = new ContentValues();
        reminderValues.put("event_id", calEventId);
        reminderValues.put("method", 1);
        reminderValues.put("minutes", reminder.getMinutes());
        Uri reminderUri = getBaseUri(context)
                .buildUpon()
                .appendPath("reminders")
                .build();
        context.getContentResolver().insert(reminderUri, reminderValues);
      }
    }
    return calEventId;
  }
  
  /**
   * Deletes the event row by id and returns true only if the provider reports at least one deleted
   * row; an id that no longer exists gives false.
   */
  @Override
  public boolean removeEvent(Context context, Long entryId,
                                   String accountName, String accountType) {
    if (getBaseUri(context) == null) {
      return false;
    }

    Uri eventsUri = getBaseUri(context).buildUpon().appendPath("events").build();

    Uri updateUri = ContentUris.withAppendedId(eventsUri, entryId);

    int iNumRowsDeleted = 0;
    iNumRowsDeleted = context.getContentResolver().delete(updateUri, null, null);
    Log.i("brpdebug-cal", "Deleted " + iNumRowsDeleted + " calendar entry.");
    return iNumRowsDeleted > 0;
  }

  /**
   * Builds the list from three queries. The marker rows give the event ids, then for each id one
   * query reads the stored UID and another reads the event row. An id whose event row is gone is
   * skipped, and a missing UID is left null. Returns null, not an empty list, when no provider is
   * reachable or any query throws, so callers can tell a failure from an empty calendar.
   */
  @Override
  public List<CalendarEvent> getEventsForSync(Context context, long calendarId,
        String accountName, String accountType) {
    List<CalendarEvent> result = new ArrayList<CalendarEvent>();
    if (getBaseUri(context) == null) {
      return null;
    }

    Cursor cursor = null, value = null, event = null;
    try {
      cursor = context.getContentResolver().query(
              getBaseUri(context).buildUpon().appendPath("extendedproperties").build(),
              new String[]{"event_id"},
              "name = ? and value = ?",
              new String[]{"brp-cal-sync", Utils.getSyncString(context)},
              null);
      if (cursor != null && cursor.moveToFirst()) {
        do {
          // Column 0 is event_id, the only column in the projection.
          Long eventId = cursor.getLong(0);

          String uid = null;

          // The cursors of the previous pass are closed before being reused; the last ones are
          // closed in the finally block.
          if (value != null) {
            value.close();
          }
          value = context.getContentResolver().query(
                  getBaseUri(context).buildUpon().appendPath("extendedproperties").build(),
                  new String[]{"value"},
                  "event_id = ? and name = ?",
                  new String[]{eventId + "", "brp-cal-sync-id"},
                  null);
          if (value != null && value.moveToFirst()) {
            uid = value.getString(0);
          }

          if (event != null) {
            event.close();
          }
          event = context.getContentResolver().query(
                  ContentUris.withAppendedId(
                          getBaseUri(context).buildUpon().appendPath("events").build(), eventId),

                  new String[]{
                          "_id",
                          "title",
                          "eventLocation",
                          "dtstart",
                          "dtend"
                  },
                  null, null, null);
          if (event != null && event.moveToFirst()) {
            // Columns are read by their position in the projection: _id, title, eventLocation,
            // dtstart, dtend.
            result.add(new CalendarEvent(Long.valueOf(event.getLong(0)),
                    event.getString(1), event.getString(2), uid,
                    event.getLong(3), event.getLong(4)));
          }
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      // A list read in part would have the sync add or remove the wrong events.
      Log.d("brpdebug-cal", "Could not read the events to sync", e);
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (event != null) {
        event.close();
      }
      if (value != null) {
        value.close();
      }
    }
    return result;
  }

  /**
   * Tries the older authority first, then the newer one; returns null if neither answers a query,
   * and in that case the next call tries again. Callers then read and write nothing.
   */
  private Uri getBaseUri(Context context) {
    if (baseUri != null) {
      return baseUri;
    } else {
      baseUri = null;
      Uri calendars = Uri.parse("content://calendar/calendars");
      Cursor managedCursor = null;
      try {
        // A query that throws is treated like one that returns null, and this authority is taken
        // as absent.
        managedCursor = context.getContentResolver().query(calendars, null, null, null, null);
      } catch (Exception e) {
        // nothing to do here
      }
      if (managedCursor != null) {
        // The authority root is stored rather than the calendars URI, so callers can append
        // calendars, events, extendedproperties or reminders to it.
        baseUri = Uri.parse("content://calendar/");
        managedCursor.close();
      } else {
        calendars = Uri.parse("content://com.android.calendar/calendars");
        try {
          managedCursor = context.getContentResolver().query(calendars, null, null, null, null);
        } catch (Exception e) {
          // nothing to do here
        }
        if (managedCursor != null) {
          baseUri = Uri.parse("content://com.android.calendar/");
          managedCursor.close();
        }
      }
      return baseUri;
    }
  }
}
