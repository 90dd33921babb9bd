/*
 * Drives the settings screen, checking that switching the calendar on makes one sync account for
 * the stored user. It also checks that the account syncs automatically and once an hour, that a
 * reminder choice is stored, and that a manual sync disables its button until a finished-sync
 * broadcast arrives. A second test starts without the calendar permissions: the tick asks for
 * them, an empty answer leaves the option off, and a granted answer creates the account and fills
 * the calendar list.
 */
package se.talmevia.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import se.talmevia.AppTestSupport;
import se.talmevia.calendar.CalendarHelperWrapper;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesTest extends AppTestSupport {

    @Test
    public void turningTheCalendarOnCreatesTheSyncAccountAndSetsTheSync() throws Exception {
        storeUser("anna@example.com", "anna-pass");
        // Granting both calendar permissions up front lets the checkbox click go straight to the
        // account set-up instead of the permission request that the second test expects.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        BaseActivity activity = start();
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
        Preferences settings = buildActivity(Preferences.class, next).setup().get();

        List<CharSequence> calendars = Arrays.asList(((ListPreference) settings.findPreference("calendar")).getEntries());
        assertTrue(calendars.contains("Personal"));
        CalendarPreference useCalendar = (CalendarPreference) settings.findPreference("useCalendar");
        // The preference's row view is built directly, with no view to reuse, so its checkbox can
        // be clicked without the list laying it out.
        View view = useCalendar.getView(null, settings.getListView());
        view.findViewById(R.id.calendar_preference_checkbox).performClick();

        String authority = settings.getString(R.string.authority);
        // One click must leave exactly one account of the app's type, named after the stored
        // email; a second account would fail the length check.
        Account[] accounts = AccountManager.get(settings).getAccountsByType(settings.getString(R.string.accountType));
        assertEquals(1, accounts.length);
        assertEquals("anna@example.com", accounts[0].name);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], authority));
        List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(accounts[0], authority);
        // PeriodicSync.period is in seconds, so 60 * 60 means one sync an hour; only the first
        // periodic sync is checked.
        assertEquals(60 * 60, periodic.get(0).period);

        View reminder = ((ReminderPreference) settings.findPreference("reminder1")).getView(null, settings.getListView());
        reminder.findViewById(R.id.reminder_preference_checkbox).performClick();
        ((Spinner) reminder.findViewById(R.id.reminder_preference_spinner)).setSelection(8); // 1 hour
        // The stored value is waited for rather than asserted at once, and the expected string
        // ends with the spinner position 8 picked above.
        waitUntil("the reminder", () -> "1;8".equals(Utils.getPreference(settings, "reminder1", "")));
        assertEquals(CalendarHelperWrapper.Reminder.ONEHOUR, ReminderPreference.getReminderFromPreference(settings, "reminder1"));

        View syncNow = view.findViewById(R.id.calendar_preference_button);
        syncNow.performClick();
        // The button turns disabled as soon as it is clicked, and the shadow resolver must hold at
        // least one sync request for this account and authority.
        assertFalse(syncNow.isEnabled());
        assertTrue(shadowOf(settings.getContentResolver()).getStatus(accounts[0], authority).syncRequests > 0);
        // Only after a broadcast with this action and a stats extra does the button turn enabled
        // again.
        settings.sendBroadcast(new Intent("BRP_INTENT_SYNC_FINISHED").putExtra("stats", "done"));
        waitUntil("the sync button", syncNow::isEnabled);
    }

    @Test
    public void theCalendarPermissionIsAskedForAndTheAccountMadeOnceGranted() throws Exception {
        storeUser("anna@example.com", "anna-pass");
        // Built directly and without granted permissions, so the checkbox click must lead to a
        // permission request instead of an account.
        Preferences settings = buildActivity(Preferences.class).setup().get();
        CalendarPreference useCalendar = (CalendarPreference) settings.findPreference("useCalendar");
        useCalendar.getView(null, settings.getListView()).findViewById(R.id.calendar_preference_checkbox).performClick();

        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), Arrays.asList(asked));
        String accountType = settings.getString(R.string.accountType);
        // No account exists yet; it is made only once a granted result comes back.
        assertEquals(0, AccountManager.get(settings).getAccountsByType(accountType).length);
        // a dialog closed without an answer grants nothing
        settings.onRequestPermissionsResult(17, asked, new int[0]);
        // The lookup defaults to true, so this passes only if the empty answer actually stored the
        // option as off.
        assertFalse(Utils.getPreference(settings, "useCalendar", true));

        // The permissions are granted in the shadow application before the second result, so any
        // check of held permissions agrees with the GRANTED codes passed in.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(asked);
        settings.onRequestPermissionsResult(17, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Account[] accounts = AccountManager.get(settings).getAccountsByType(accountType);
        assertEquals(1, accounts.length);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], settings.getString(R.string.authority)));
        // The calendar list is filled after the grant without the screen being started again.
        assertTrue(Arrays.asList(((ListPreference) settings.findPreference("calendar")).getEntries()).contains("Personal"));
    }
}
