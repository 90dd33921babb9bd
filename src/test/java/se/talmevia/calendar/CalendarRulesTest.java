/*
 * Robolectric tests of two rules. CalendarEvent equality and its hash code follow the uid when
 * both events have one, and otherwise title and start. ReminderPreference reads a stored reminder
 * as a "checked;position" string, or uses a default when nothing is stored.
 */
package se.talmevia.calendar;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.talmevia.calendar.CalendarHelperWrapper.Reminder;
import se.talmevia.ui.ReminderPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    @Test
    public void eventsMatchByUidWhenBothHaveOneElseByNameAndStart() {
        CalendarEvent server = new CalendarEvent(0L, "Yoga", "City", "booking-1", 1000, 2000);
        // Same uid gives equality even though id, title, location and times all differ.
        assertEquals(server, new CalendarEvent(7L, "Yoga moved", "Harbour", "booking-1", 5000, 6000));
        // Different uids give inequality even though every other field matches.
        assertNotEquals(server, new CalendarEvent(7L, "Yoga", "City", "booking-2", 1000, 2000));
        assertEquals(server, new CalendarEvent(7L, "Yoga", "City", null, 1000, 2000));
        // Without a uid on one side, a start of 1001 against 1000 is enough to differ.
        assertNotEquals(server, new CalendarEvent(7L, "Yoga", "City", null, 1001, 2000));
        // equal events share a hash code, so hash sets find them
        assertEquals(server.hashCode(), new CalendarEvent(7L, "Yoga moved", "Harbour", "booking-1", 5000, 6000).hashCode());
        // Finding the uid-less event in a HashSet needs hashCode and equals to agree for it.
        assertTrue(new HashSet<>(List.of(server)).contains(new CalendarEvent(7L, "Yoga", "City", null, 1000, 2000)));
    }

    @Test
    public void reminderSettingsReadAsCheckedAndPosition() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing stored yet, so reminder1 falls back to ONEMINUTE.
        assertEquals(Reminder.ONEMINUTE, ReminderPreference.getReminderFromPreference(context, "reminder1"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("reminder1", "0;4").putString("reminder2", "1;13").commit();
        // The first field 0 means unchecked, so position 4 is ignored and no reminder results.
        assertNull(ReminderPreference.getReminderFromPreference(context, "reminder1"));
        // Checked, and position 13 maps to TWODAYS.
        assertEquals(Reminder.TWODAYS, ReminderPreference.getReminderFromPreference(context, "reminder2"));
        // Two days is 2 × 24 × 60 = 2880 minutes.
        assertEquals(2880, (int) Reminder.TWODAYS.getMinutes());
    }
}
