/*
 * Picks one calendar helper when the class loads and routes the app's calendar calls to it, adding
 * the selected-calendar lookup and the reminder preferences. If android.provider.CalendarContract
 * can be loaded, CalendarHelperPostICS is used; otherwise CalendarHelperPreICS is used. Interval
 * and Reminder turn the reminder choices into minutes for the helper.
 */
package se.talmevia.calendar;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.talmevia.ui.ReminderPreference;
import se.talmevia.util.Pair;
import se.talmevia.util.Utils;

public class CalendarHelperWrapper {

  /**
   * Set only by the static block below and shared by every call.
   */
  private static CalendarHelper helper;

  static {
    try {
      Class.forName("android.provider.CalendarContract");
      helper = new CalendarHelperPostICS();
    } catch (ClassNotFoundException e) {
      Log.d("brpdebug-cal", "no calendar api using fallback");
      helper = new CalendarHelperPreICS();
    }
  }

  /**
   * Maps each writable calendar's id, as a decimal string, to its display name. A LinkedHashMap
   * keeps the helper's order, and the pair (7, Work) becomes key 7 with value Work. A
   * SecurityException gives an empty map; other exceptions propagate to the caller.
   */
  public static Map<String, String> getWritableCalendars(Context context) {
    Map<String, String> calendarsCollection;
    try {
      List<Pair<Long, String>> result = helper.getWritableCalendars(context);
      calendarsCollection = new LinkedHashMap<String, String>();
      for (Pair<Long, String> calendarInfo : result) {
        calendarsCollection.put("" + calendarInfo.first, calendarInfo.second);
      }
    } catch (SecurityException e) {
      // No permission to read the calendars
      calendarsCollection = new HashMap<String, String>();
    }
    return calendarsCollection;
  }

  /**
   * Adds a calendar entry at the selected calendar.
   */
  public static boolean addEvent(Context context, CalendarEvent calendarEvent, Account account) {

    boolean result = false;
    long calID = Utils.getCalendar(context);
    // A negative id means no calendar is selected; then nothing is written and false is returned.
    if (calID >= 0) {
      Reminder reminder1 = ReminderPreference.getReminderFromPreference(context, "reminder1");
      Reminder reminder2 = ReminderPreference.getReminderFromPreference(context, "reminder2");
      List<Reminder> reminders = new ArrayList<Reminder>();
      // A preference that yields no reminder returns null and is skipped, so zero, one or two
      // reminders are passed on.
      if (reminder1 != null) {
        reminders.add(reminder1);
      }
      if (reminder2 != null) {
        reminders.add(reminder2);
      }
      Long calEventId = helper.addEvent(context, calendarEvent, calID, reminders, account.name, account.type);
      // Success means only that the helper returned an event id.
      result = calEventId != null;
    }
    return result;
  }

  /**
   * Deletes the given calendar entry, if it has an id.
   */
  public static boolean removeEvent(Context context, CalendarEvent calendarEvent, Account account) {
    boolean success = false;
    if(calendarEvent.getId() != null) {
      success = helper.removeEvent(context, calendarEvent.getId(), account.name, account.type);
    }
    return success;
  }

  public enum Interval {
    MINUTE(1),
    HOUR(60),
    DAY(60 * 24),
    WEEK(60 * 24 * 7);

    /**
     * The number of minutes in one unit: 1, 60, 1440 or 10080.
     */
    private final int multiplier;

    Interval(int multiplier) {
      this.multiplier = multiplier;
    }

    public int getMultiplier() {
      return multiplier;
    }
  }

  public enum Reminder {

    ONEMINUTE(Interval.MINUTE, 1),
    FIVEMINUTES(Interval.MINUTE, 5),
    TENMINUTES(Interval.MINUTE, 10),
    FIFTEENMINUTES(Interval.MINUTE, 15),
    TWENTYMINUTES(Interval.MINUTE, 20),
    TWENTYFIVEMINUTES(Interval.MINUTE, 25),
    THIRTYMINUTES(Interval.MINUTE, 30),
    FORTYFIVEMINUTES(Interval.MINUTE, 45),
    ONEHOUR(Interval.HOUR, 1),
    TWOHOURS(Interval.HOUR, 2),
    THREEHOURS(Interval.HOUR, 3),
    TWELVEHOURS(Interval.HOUR, 12),
    ONEDAY(Interval.DAY, 1),
    TWODAYS(Interval.DAY, 2),
    ONEWEEK(Interval.WEEK, 1);

    private final Interval interval;

    private final Integer amount;

    Reminder(Interval interval, Integer amount) {
      this.interval = interval;
      this.amount = amount;
    }

    /**
     * Converts to minutes as amount times the interval's multiplier: TWELVEHOURS is 12 * 60 = 720,
     * and ONEWEEK is 1 * 10080 = 10080.
     */
    public Integer getMinutes() {
      return this.amount * this.interval.getMultiplier();
    }
  }

  /**
   * Returns an empty list when no calendar is selected, and null when the calendar could not be
   * read.
   */
  public static List<CalendarEvent> getEventsForSync(Context context, Account account) {
    long calID = Utils.getCalendar(context);
    return calID < 0 ?
            new ArrayList<CalendarEvent>() :
            helper.getEventsForSync(context, calID, account.name,
                    account.type);
  }
}
