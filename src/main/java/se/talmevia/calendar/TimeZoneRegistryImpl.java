package se.talmevia.calendar;

import android.content.Context;

/**
 * Time zones for parsing the bookings calendar: ical4j's own zone definitions, which it reads from
 * its jar, so the context needs no assets of its own.
 */
public class TimeZoneRegistryImpl extends net.fortuna.ical4j.model.TimeZoneRegistryImpl {

    public TimeZoneRegistryImpl(Context context) {
        // Only ical4j's default setup runs; the context is not used.
        super();
    }
}
