/*
 * Holds one device-calendar event and its sync identity: the stored uuid, or when that is null a
 * key of name and start joined by a bar. equals compares stored uuids only when both events have
 * one and otherwise compares the computed keys, so an event with a uuid can equal one without.
 */
package se.talmevia.calendar;

public class CalendarEvent {

    private final Long id;
    private String name;
    private String location;
    private String uuid;
    private long start, end;

    public CalendarEvent(Long id, String name, String location, String uuid, long start, long end) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.uuid = uuid;
        this.start = start;
        this.end = end;
    }

    public Long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getLocation() {
        return this.location;
    }

    public String getUuid() {
        return uuid == null ? getComputedUuid() : uuid;
    }

    public String getComputedUuid() {
        // Example: name Yoga starting at 1000 gives Yoga|1000; a null name gives null|1000.
        return name + "|" + start;
    }

    public long getStart() {
        return this.start;
    }

    public long getEnd() {
        return this.end;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CalendarEvent that = (CalendarEvent) o;
        if (uuid != null && that.uuid != null)
            return uuid.equals(that.uuid);

        return getComputedUuid().equals(that.getComputedUuid());
    }

    @Override
    public int hashCode() {
        // Equal events may differ in uuid, in name and in start (see equals), so every event has
        // the same hash code.
        return 0;
    }
}
