/*
 * Runs as the account's sync adapter. It downloads the user's activity bookings as an iCalendar
 * feed and compares them with the events this app added earlier to the selected calendar. It adds
 * the missing events, deletes those no longer in the feed, and then broadcasts a summary of the
 * counts. syncCalendar drives the steps: it gets a token from preferences or by signing in,
 * fetches and parses the feed, reads the calendar through CalendarHelperWrapper, and splits the
 * events with calcChanges. A local database records each added event's UID per user.
 */
package se.talmevia.calendar;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.db.BRPSQLiteDatabaseHelper;
import se.talmevia.domain.Person;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {

  CalendarSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
    syncCalendar(account, syncResult);

    // The broadcast is sent after every run, early returns included, with counts from syncResult,
    // such as added: 2 unchanged: 1 removed: 0.
    Intent i = new Intent("BRP_INTENT_SYNC_FINISHED");
    i.putExtra("stats", "Last run: " + SimpleDateFormat.getDateTimeInstance().format(new Date()) +
            ", added: " + syncResult.stats.numInserts +
            " unchanged: " + syncResult.stats.numSkippedEntries +
            " removed: " + syncResult.stats.numDeletes);
    getContext().sendBroadcast(i);
  }

  private void syncCalendar(Account account, SyncResult syncResult) {
    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

    // Stops without touching the calendar when the calendar preference still has its default -1 or
    // no user details are stored.
    if (settings.getString("calendar", "-1").equals("-1") || !Utils.hasUserDetails(getContext())) {
      return;
    }

    InputStream is = null;
    // A stored token is reused as it is; only when none is stored is a new one fetched and saved.
    String token = getSetting("token", null);
    if (token == null) {
      token = fetchToken();
    } else {
      Log.d("BRP_CAL_SYNC", "Existing token found");
    }

    if (token == null) {
      Log.d("BRP_CAL_SYNC", "Could not get token!");
      // Counted as an authentication failure in the sync result.
      syncResult.stats.numAuthExceptions++;
      return;
    }

    BRPSQLiteDatabaseHelper brpSQLiteDatabaseHelper = new BRPSQLiteDatabaseHelper(getContext());
    SQLiteDatabase sqLiteDatabase = null;
    try {
      sqLiteDatabase = brpSQLiteDatabaseHelper.getWritableDatabase();

      String url = getContext().getString(R.string.url);

      url = Utils.removeEndingSlash(url);

      // The token goes into the query string, after any trailing slash of the configured base URL
      // has been removed.
      url += "/api/ver2/activitybookings.ics?authtoken=" + token;

      URL u = new URL(url);
      URLConnection conn = u.openConnection();
      // The connect and read timeouts are each 5000 ms, so a stalled server raises an IOException
      // that the catch below handles.
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(5000);
      is = conn.getInputStream();

      // Time zones in the feed are resolved through a TimeZoneRegistryImpl built from the
      // adapter's context.
      CalendarBuilder builder = new CalendarBuilder(new TimeZoneRegistryImpl(getContext()));
      Calendar cal = builder.build(is);
      List<CalendarEvent> entriesFromServer = new ArrayList<CalendarEvent>();
      // Only VEvent components become entries; each needs a start and end, while a missing UID,
      // summary or location is allowed.
      for (Object o : cal.getComponents()) {
        if (o instanceof VEvent) {
          VEvent component = (VEvent) o;
          String uuid = null;
          if (component.getUid() != null) {
            uuid = component.getUid().getValue();
          }
          // Id 0 is given to feed events; in this class only removal reads an id, and only events
          // read from the calendar are removed.
          entriesFromServer.add(new CalendarEvent(0l,
                  component.getSummary() != null ? component.getSummary().getValue() : null,
                  component.getLocation() != null ? component.getLocation().getValue() : null,
                  uuid, component.getStartDate().getDate().getTime(),
                  component.getEndDate().getDate().getTime()));
        }
      }
      List<CalendarEvent> entriesFromCalendar = CalendarHelperWrapper.getEventsForSync(getContext(), account);
      if (entriesFromCalendar == null) {
        // The calendar could not be read, so nothing is added or removed this time.
        syncResult.databaseError = true;
        return;
      }

      List<CalendarEvent> toadd = new ArrayList<CalendarEvent>();
      List<CalendarEvent> toRemove = new ArrayList<CalendarEvent>();
      List<CalendarEvent> unchanged = new ArrayList<CalendarEvent>();

      // numEntries counts both lists together: 3 feed events and 2 calendar events give 5.
      syncResult.stats.numEntries = entriesFromCalendar.size() + entriesFromServer.size();
      calcChanges(entriesFromServer, entriesFromCalendar, toadd, toRemove, unchanged);
      for (CalendarEvent calEntry : toadd) {
        String userName = Utils.getUsername(getContext());
        // The database check keys on UID and user name, so an event already added for this user is
        // counted as skipped, even if it is no longer in the calendar.
        if (! brpSQLiteDatabaseHelper.eventSynced(sqLiteDatabase, calEntry.getUuid(), userName)) {
          if (CalendarHelperWrapper.addEvent(getContext(), calEntry, account)) {
            syncResult.stats.numInserts++;
            // Recorded only after a successful add, so a failed add is tried again on the next
            // sync.
            brpSQLiteDatabaseHelper.storeEventSynced(sqLiteDatabase, calEntry.getUuid(),
                    userName, calEntry.getStart());
          } else {
            syncResult.stats.numIoExceptions++;
          }
        } else {
          syncResult.stats.numSkippedEntries++;
        }
      }
  
      Log.d("BRP_CAL_SYNC", toRemove.size() + "");
      for (CalendarEvent calEntry : toRemove) {
        // Events read from the calendar carry their provider id, which removeEvent needs.
        if(CalendarHelperWrapper.removeEvent(getContext(), calEntry, account)) {
          syncResult.stats.numDeletes++;
        }
      }
    } catch (IOException e) {
      syncResult.stats.numIoExceptions++;
      Log.d("BRP_CAL_SYNC", "Could not fetch ical", e);
    } catch (ParserException e) {
      syncResult.stats.numParseExceptions++;
      Log.d("BRP_CAL_SYNC", "Could not parse ical", e);
    } finally {
      // cleanUp runs in every case and receives null if getWritableDatabase threw.
      brpSQLiteDatabaseHelper.cleanUp(sqLiteDatabase);
      if (is != null) {
        try {
          is.close();
        } catch (IOException e1) {
          // ignore
        }
      }
      Log.d("BRP_CAL_SYNC", syncResult.toDebugString());
    }

  }

  /**
   * Splits the events using CalendarEvent's equals and hashCode. Feed events absent from the
   * calendar go to toadd, calendar events absent from the feed go to toRemove, and events in both
   * go to unchanged. Feed {A, B} and calendar {B, C} give toadd A, toRemove C and unchanged B.
   * Duplicates stay in toadd and toRemove but collapse in unchanged, because it is built from a
   * set.
   */
  private void calcChanges(List<CalendarEvent> entriesFromServer,
                           List<CalendarEvent> entriesFromCalendar,
                           List<CalendarEvent> toadd, List<CalendarEvent> toRemove,
                           List<CalendarEvent> unchanged) {
    List<CalendarEvent> onlyOnServer = new ArrayList<CalendarEvent>(entriesFromServer);
    onlyOnServer.removeAll(entriesFromCalendar);

    List<CalendarEvent> onlyInCalendar = new ArrayList<CalendarEvent>(entriesFromCalendar);
    onlyInCalendar.removeAll(entriesFromServer);

    Set<CalendarEvent> inBoth = new HashSet<CalendarEvent>(entriesFromServer);
    inBoth.retainAll(entriesFromCalendar);

    toadd.addAll(onlyOnServer);
    toRemove.addAll(onlyInCalendar);
    unchanged.addAll(inBoth);
  }

  @Override
  public void onSyncCanceled() {
    super.onSyncCanceled();
  }

  private String getSetting(final String key, final String defaultvalue) {
    return Utils.getPreference(getContext(), key, defaultvalue);
  }

  /**
   * Signs in with the stored user details. When the returned person has a non-empty token, it
   * saves the token under the token preference and returns it; otherwise it returns null,
   * including when the server cannot be reached.
   */
  private String fetchToken() {
    String token = null;
    Context context = getContext();

    if (Utils.hasUserDetails(context)) {
      String serverUrl = context.getString(R.string.url);
      try {
        Person person = Person.authenticate(serverUrl, context, true);
        if (person != null && Utils.notEmpty(person.getToken())) {
          Log.d("BRP_CAL_SYNC", "New token received");

          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
          editor.putString("token", person.getToken());
          editor.apply();
          token = person.getToken();
        }
      } catch (NoConnectionToServerException e) {
        Log.d("BRP_CAL_SYNC", "auth", e);
      }
    }
    return token;
  }
}
