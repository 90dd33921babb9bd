/*
 * Runs the sync adapter's onPerformSync directly against the booking server and the calendar
 * provider set up by the base class. It then reads the events and reminders tables back to check
 * titles, locations, reminder minutes and the insert and delete counts in SyncResult. One test
 * swaps the server for a fixed iCalendar reply on the same port. Another writes and reads events
 * with CalendarHelperPreICS under the older "calendar" authority.
 */
package se.talmevia.calendar;

import android.accounts.Account;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.talmevia.AppTestSupport;
import se.talmevia.calendar.CalendarHelperWrapper.Reminder;
import se.talmevia.stubs.CalendarProviderStub;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarSyncTest extends AppTestSupport {

    private static final String ANNA = "anna@example.com";

    /**
     * Rows come back ordered by _id, that is, in insertion order. Every value is read as a string,
     * so numbers compare as text such as "15".
     */
    private static List<String> column(String table, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = context().getContentResolver().query(Uri.parse("content://com.android.calendar/" + table),
                new String[]{column}, selection, args, "_id")) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private static SyncResult sync(CalendarSyncService service, Account account) {
        SyncResult result = new SyncResult();
        // The call runs synchronously on the test thread, with empty extras and a null provider
        // client. The counts land in the SyncResult passed in.
        service.syncAdapter.onPerformSync(account, new Bundle(), "com.android.calendar", null, result);
        return result;
    }

    @Test
    public void syncAddsBookedClassesWithRemindersAndRemovesCancelledOnes() throws Exception {
        storeUser(ANNA, "anna-pass");
        // the calendar chosen in the settings, reminders 15 minutes and 1 hour before
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("calendar", "1")
                .putString("reminder1", "1;3").putString("reminder2", "1;8").commit();
        // Ids come from the server's own listing, so the test does not depend on them.
        int spinning = activityId(day(1), "Spinning", 1);
        int pilates = activityId(day(2), "Pilates", 2);
        // Booked on the server directly, as another device would. The booking id is kept so this
        // booking can be cancelled later.
        int booking = http("POST", "/api/ver2/activitybookings.json?apichannel=1&type=ordinary&activityid=" + spinning,
                ANNA, "anna-pass").getJSONObject("activitybooking").getInt("id");
        http("POST", "/api/ver2/activitybookings.json?apichannel=1&type=ordinary&activityid=" + pilates, ANNA, "anna-pass");
        Account account = new Account(ANNA, context().getString(R.string.accountType));
        CalendarSyncService service = Robolectric.setupService(CalendarSyncService.class);

        // Two bookings give two inserts. Tomorrow's Spinning gets the lower _id, so it is listed
        // first.
        assertEquals(2, sync(service, account).stats.numInserts);
        assertEquals(List.of("Spinning", "Pilates"), column("events", "title", null));
        assertEquals(List.of("Talmevia City", "Talmevia Harbour"), column("events", "eventLocation", null));
        String firstEvent = column("events", "_id", null).get(0);
        assertEquals(List.of("15", "60"), column("reminders", "minutes", "event_id = ?", firstEvent));
        List<Intent> broadcasts = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast must be the one signalling that the sync finished.
        assertEquals("BRP_INTENT_SYNC_FINISHED", broadcasts.get(broadcasts.size() - 1).getAction());

        http("DELETE", "/api/ver2/activitybookings/" + booking + ".json?apichannel=1&type=ordinary", ANNA, "anna-pass");
        SyncResult second = sync(service, account);
        // The still-booked Pilates is matched to its existing event, so the second sync deletes
        // one event and inserts none.
        assertEquals(1, second.stats.numDeletes);
        assertEquals(0, second.stats.numInserts);
        assertEquals(List.of("Pilates"), column("events", "title", null));
        // The deleted event's reminders are gone too.
        assertTrue(column("reminders", "minutes", "event_id = ?", firstEvent).isEmpty());
    }

    @Test
    public void aBookingWithoutSummaryOrLocationIsStillSynced() throws Exception {
        storeUser(ANNA, "anna-pass");
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("calendar", "1")
                .putString("token", "token-1").commit();
        // Frees the port so the fixed reply below can bind it. Every request the sync makes then
        // gets this one-event calendar.
        server.stop();
        // The VEVENT has a UID, a stamp, a start and an end but no SUMMARY or LOCATION. The
        // trailing empty string ends the last line with CRLF.
        HttpServer feed = reply(18231, 200, String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//test//EN",
                "BEGIN:VEVENT", "UID:booking-1@test", "DTSTAMP:20261201T080000Z", "DTSTART:20261214T070000Z",
                "DTEND:20261214T075500Z", "END:VEVENT", "END:VCALENDAR", ""));
        try {
            Account account = new Account(ANNA, context().getString(R.string.accountType));
            assertEquals(1, sync(Robolectric.setupService(CalendarSyncService.class), account).stats.numInserts);
            assertEquals(1, column("events", "_id", null).size());
        } finally {
            // stop(0) closes the server at once. Being in finally, it frees the port even when an
            // assertion fails.
            feed.stop(0);
        }
    }

    @Test
    public void theOlderCalendarHelperFindsEachEventItAddedOnce() {
        // the older provider's authority, which the helper asks first
        Robolectric.setupContentProvider(CalendarProviderStub.class, "calendar");
        storeUser(ANNA, "anna-pass");
        String type = context().getString(R.string.accountType);
        CalendarHelperPreICS helper = new CalendarHelperPreICS();
        CalendarEvent plain = new CalendarEvent(null, "Yoga", "Talmevia City", "booking-1@stubs", 1000, 2000);
        CalendarEvent reminded = new CalendarEvent(null, "Pilates", "Talmevia Harbour", "booking-2@stubs", 3000, 4000);
        // The id returned here is checked against the one read back below.
        Long plainId = helper.addEvent(context(), plain, 1L, List.of(), ANNA, type);
        helper.addEvent(context(), reminded, 1L, List.of(Reminder.FIFTEENMINUTES, Reminder.ONEHOUR), ANNA, type);

        List<CalendarEvent> found = helper.getEventsForSync(context(), 1, ANNA, type);
        // Both events come back once each, in the order they were added, even though the second
        // has two reminders.
        assertEquals(List.of(plain, reminded), found);
        assertEquals(plainId, found.get(0).getId());
        assertEquals("Talmevia City", found.get(0).getLocation());
        // The location and end are read back as written, not just the uid.
        assertEquals(2000, found.get(0).getEnd());
    }
}
