/*
 * Implements CalendarHelper on the Android CalendarContract provider. addEvent writes a booked
 * activity as an event with reminders and tags it with two private extended properties, one whose
 * value is the licence id plus account and one holding the event's uuid. getEventsForSync finds
 * events through the first tag, deletes both tags of events that are gone or began over three
 * months ago, and returns the rest. Event and tag writes use sync-adapter URIs for the given
 * account, while removeEvent deletes through the plain events URI.
 */
package se.talmevia.calendar;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import se.talmevia.calendar.CalendarHelperWrapper.Reminder;
import se.talmevia.util.Pair;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarHelperPostICS implements CalendarHelper {

    /**
     * Column order matters: the cursor is read by these indices.
     */
    private static final String[] EVENT_PROJECTION = new String[] { Calendars._ID, // 0
            Calendars.ACCOUNT_NAME, // 1
            Calendars.CALENDAR_DISPLAY_NAME, // 2
            Calendars.OWNER_ACCOUNT, // 3
            Calendars.CALENDAR_ACCESS_LEVEL // 4
    };

    @Override
    public List<Pair<Long, String>> getWritableCalendars(Context context) {
        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Calendars.CONTENT_URI;

            // Only calendars of Google accounts are listed.
            String selection = "((account_type = ?))";

            String[] selectionArgs = new String[] { "com.google" };
            // Submit the query and get a Cursor object back.
            cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);

            List<Pair<Long, String>> result = new ArrayList<Pair<Long, String>>();
            // A null cursor from the provider gives an empty list.
            if (cur == null)
                return result;
            while (cur.moveToNext()) {
                long calID = 0;
                String displayName = null;
                String accountName = null;
                String ownerName = null;
                Integer permissionLevel = null;

                // Get the field values
                calID = cur.getLong(0);
                displayName = cur.getString(2);
                accountName = cur.getString(1);
                ownerName = cur.getString(3);
                permissionLevel = cur.getInt(4);

                // Keeps calendars with access level above CAL_ACCESS_RESPOND. The one whose account
                // name equals its owner is inserted at index 0, so callers can take the first entry
                // as the default.
                if (permissionLevel > Calendars.CAL_ACCESS_RESPOND) {// only calendars we are allowed to
                    // write to; the primary one goes first
                    boolean primary = accountName.equals(ownerName);
                    // Each primary is inserted at the front, so with several the last one read
                    // ends first: A primary, B, C primary gives C, A, B.
                    if (primary)
                        result.add(0, new Pair<Long, String>(calID, displayName));
                    else
                        result.add(new Pair<Long, String>(calID, displayName));
                }
            }

            return result;
        } catch (SecurityException e) {
            // A missing calendar permission looks the same as having no calendars.
            return new ArrayList<Pair<Long, String>>();
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    @Override
    public Long addEvent(Context context, CalendarEvent event, Long calendarId, List<Reminder> reminders,
            String account, String accountType) {

        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();

            // Stored as given; CalendarContract reads DTSTART and DTEND as UTC milliseconds, with
            // the device's default timezone as the event timezone.
            values.put(Events.DTSTART, event.getStart());
            values.put(Events.DTEND, event.getEnd());
            values.put(Events.TITLE, event.getName());
            values.put(Events.EVENT_LOCATION, event.getLocation());
            values.put(Events.CALENDAR_ID, calendarId);
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // reminders must not be null; an empty list inserts the event with no alarm.
            values.put(Events.HAS_ALARM, reminders.size() > 0);
            // Marks the event as having extended properties, since the two tags are added after
            // the insert.
            values.put(Events.HAS_EXTENDED_PROPERTIES, 1);
            values.put(Events.STATUS, Events.STATUS_CONFIRMED); // confirmed booking/event
            values.put(Events.SELF_ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED); // accepted
            // The custom app URI and package columns exist from API 16, so older devices skip
            // them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                values.put(Events.CUSTOM_APP_URI, "groupactivity://booked");
                values.put(Events.CUSTOM_APP_PACKAGE, context.getPackageName());
            }

            // Inserted as the account's sync adapter; a null URI means the insert failed, and then
            // no tags or reminders are written and null is returned.
            Uri uri = cr.insert(addSyncAdapterParams(Events.CONTENT_URI, account, accountType), values);
            Long eventId = null;
            if (uri != null) {
                Uri uriForExtended = addSyncAdapterParams(CalendarContract.ExtendedProperties.CONTENT_URI, account, accountType);
                // The new row id is the last path segment of the returned URI.
                eventId = Long.parseLong(uri.getLastPathSegment());
                ContentValues tagValues = new ContentValues();
                tagValues.put("event_id", eventId);
                tagValues.put("name", "private:brp-cal-sync");
                // This tag is what getEventsForSync later searches for to find the app's events.
                tagValues.put("value", context.getString(R.string.licenceid) + account);
                cr.insert(uriForExtended, tagValues);

                ContentValues uuidValues = new ContentValues();
                uuidValues.put("event_id", eventId);
                uuidValues.put("name", "private:brp-cal-sync-id");
                // Stores getUuid, which is the name|start key when the event has no uuid, so reads
                // get back the same identity.
                uuidValues.put("value", event.getUuid());
                cr.insert(uriForExtended, uuidValues);

                // One alert row per reminder, inserted without sync-adapter parameters.
                for (Reminder r : reminders) {
                    ContentValues reminderValues = new ContentValues();
                    reminderValues.put(Reminders.EVENT_ID, eventId);
                    reminderValues.put(CalendarContract.Reminders.METHOD, Reminders.METHOD_ALERT);
                    reminderValues.put(Reminders.MINUTES, r.getMinutes());
                    cr.insert(Reminders.CONTENT_URI, reminderValues);
                }

                // Clears any attendee rows the new event has, leaving it without guests.
                cr.delete(Attendees.CONTENT_URI, Attendees.EVENT_ID + " = ?", new String[] { eventId + "" });
                Log.d("brpdebug-cal", "inserted into calendar: id " + eventId);
            }
            return eventId;
        } catch (SecurityException e) {
            // Without calendar permission no event is added and null is returned.
            return null;
        }
    }

    @Override
    public boolean removeEvent(Context context, Long eventId, String account, String accountType) {
        // Not a sync-adapter URI, so for a synced calendar the provider may only flag the row as
        // deleted; the extended-property tags stay until getEventsForSync cleans them.
        Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
        int rows = context.getContentResolver().delete(deleteUri, null, null);
        // True when the provider reported at least one affected row.
        boolean result = rows > 0;
        Log.d("brpdebug-cal", "deleted from calendar: " + rows);
        return result;
    }

    @Override
    public List<CalendarEvent> getEventsForSync(Context context, long calendarId, String account, String accountType) {
        final List<CalendarEvent> result = new ArrayList<CalendarEvent>();
        Cursor propCursor = null;
        Cursor uuidCursor = null;
        Cursor cursor = null;
        final Calendar cal = Calendar.getInstance();
        // Cutoff three months before now; events starting at or before it count as old.
        cal.add(Calendar.MONTH, -3);
        try {
            ContentResolver cr = context.getContentResolver();
            // Each row here is one tagged event whose tag value equals Utils.getSyncString.
            propCursor = cr.query(CalendarContract.ExtendedProperties.CONTENT_URI, new String[] { "event_id", "_id" },
                    "name = ? and value = ?", new String[] { "private:brp-cal-sync", Utils.getSyncString(context) }, null);
            // No tags gives an empty list, unlike a failure, which gives null.
            if (propCursor == null || !propCursor.moveToFirst())
                return result;

            do {
                Long eventId = propCursor.getLong(0);
                Long propId = propCursor.getLong(1);
                String uuid = null;
                Long syncPropId = null;

                // Each cursor is closed before being replaced, so at most one of each kind is
                // open; finally closes the last ones.
                if (uuidCursor != null)
                    uuidCursor.close();
                uuidCursor = cr.query(CalendarContract.ExtendedProperties.CONTENT_URI, new String[] { "value", "_id" },
                        "event_id = ?  and name= ?", new String[] { eventId + "", "private:brp-cal-sync-id" }, null);
                // Without the uuid tag, uuid stays null and CalendarEvent falls back to
                // name|start.
                if (uuidCursor != null && uuidCursor.moveToFirst()) {
                    uuid = uuidCursor.getString(0);
                    syncPropId = uuidCursor.getLong(1);
                }

                final Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
                if (cursor != null)
                    cursor.close();
                // Finds the event only if it still exists, is not flagged deleted and starts after
                // the cutoff.
                cursor = cr.query(
                        eventUri,
                        new String[] { Events._ID, Events.TITLE, Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND, Events.STATUS,
                                Events.SELF_ATTENDEE_STATUS, Events.HAS_ATTENDEE_DATA, Events.HAS_EXTENDED_PROPERTIES },
                        Events.DTSTART + " > ? and " + Events.DELETED + " = 0", new String[] { "" + cal.getTimeInMillis() }, null);

                // Otherwise both tags are deleted as sync adapter, so the event is not matched
                // again.
                if (cursor == null || !cursor.moveToFirst()) {
                    Log.d("brpdebug-cal", "Cleaning sync connection from old events");
                    Uri uri = addSyncAdapterParams(CalendarContract.ExtendedProperties.CONTENT_URI, account, accountType);
                    cr.delete(ContentUris.withAppendedId(uri, propId), null, null);
                    if (syncPropId != null)
                        cr.delete(ContentUris.withAppendedId(uri, syncPropId), null, null);
                } else {
                    // Reads columns 0 to 4 by the projection's order.
                    result.add(new CalendarEvent(cursor.getLong(0), cursor.getString(1), cursor.getString(2), uuid,
                            cursor.getLong(3), cursor.getLong(4)));
                }

            } while (propCursor.moveToNext());
        } catch (Exception e) {
            // A list read in part would have the sync add or remove the wrong events.
            Log.d("brpdebug-cal", "Could not read the events to sync", e);
            return null;
        } finally {
            if (propCursor != null)
                propCursor.close();
            if (cursor != null)
                cursor.close();
            if (uuidCursor != null)
                uuidCursor.close();
        }

        return result;
    }

    /**
     * Adds the caller-is-sync-adapter flag together with the account name and type, which the
     * provider expects alongside that flag.
     */
    private Uri addSyncAdapterParams(Uri uri, String account, String accountType) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account).appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
                .build();
    }
}
