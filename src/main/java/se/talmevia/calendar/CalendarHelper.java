package se.talmevia.calendar;

import android.content.Context;

import java.util.List;

import se.talmevia.calendar.CalendarHelperWrapper.Reminder;
import se.talmevia.util.Pair;

/**
 * Access to the device calendar. account and accountType name the sync-adapter account used when
 * writing.
 */
public interface CalendarHelper {

    public List<Pair<Long, String>> getWritableCalendars(Context context);

    /**
     * Returns the new event's id, or null when it could not be inserted.
     */
    public Long addEvent(Context context, CalendarEvent event, Long calendarId, List<Reminder> reminders,
            String account, String accountType);

    /**
     * Remove the event from the calendar, but connection to groupactivity is
     * still there
     */
    public boolean removeEvent(Context context, Long eventId, String account, String accountType);

    /**
     * Returns events this app previously tagged in the calendar, dropping the tags of events that
     * are gone or old; null when the calendar could not be read.
     */
    public List<CalendarEvent> getEventsForSync(Context context, long calendarId, String account, String accountType);
}
