/*
 * Settings screen that ties the useCalendar checkbox to whether the system syncs the app's account
 * automatically for the app's authority. Preference changes create the account when it is missing,
 * schedule its periodic sync, switch automatic sync, or ask for calendar permission; the
 * permission result for request code 17 completes or reverts that switch. The change listener and
 * the sync-finished receiver are registered in onResume and unregistered in onPause, so the two
 * calls must stay paired. The calendar list is filled from the writable calendars, and every
 * change refreshes the changed preference's summary.
 */
package se.talmevia.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;

import se.talmevia.calendar.CalendarHelperWrapper;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Created anew in each onResume and unregistered in the onPause that follows.
     */
    private BroadcastReceiver receiver;
    /**
     * Cast to ListPreference by loadCalendars, so the "calendar" key must stay a list preference.
     */
    private Preference calendarPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_activity);
        Toolbar actionbar = (Toolbar) findViewById(R.id.toolbar);
        actionbar.setTitle(getText(R.string.settings));
        actionbar.setNavigationIcon(R.drawable.back);
        actionbar.setNavigationContentDescription(R.string.back);
        actionbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The stored flag is overwritten with the real sync adapter state before the preferences
        // are inflated, so the checkbox reflects the system setting.
        boolean useCalendar = getSyncAdapterState();
        prefs.edit().putBoolean("useCalendar", useCalendar).apply();

        addPreferencesFromResource(R.xml.preferences);

        calendarPref = findPreference("calendar");

        // Set summaries on all existing preferences
        for (String key : prefs.getAll().keySet()) {
            Preference p = findPreference(key);
            initSummary(p);
        }
    }

    private boolean getSyncAdapterState() {
        Account account = Utils.getAccount(this);
        // No account means sync is reported as off.
        return (account != null) && ContentResolver.getSyncAutomatically(account, getString(R.string.authority));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without user details the calendar switch stays disabled, since no account could be made
        // for it.
        findPreference("useCalendar").setEnabled(Utils.hasUserDetails(this));
        // Setup a listener
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Register a receiver
        receiver = new Receiver();
        registerReceiver(receiver, new IntentFilter("BRP_INTENT_SYNC_FINISHED"));

        // Without calendar permission the list keeps whatever entries the XML resource defines.
        if (Utils.hasCalendarPermission(this)) {
            loadCalendars();
            initSummary(findPreference("calendar"));
        }
    }

    private void loadCalendars() {
        if (calendarPref != null) {
            Map<String, String> writableCalendars = CalendarHelperWrapper.getWritableCalendars(this);
            // A null or empty map leaves one choice, "none", stored as "-1".
            if ((writableCalendars == null) || (writableCalendars.size() <= 0)) {
                ((ListPreference) calendarPref).setEntries(new CharSequence[]{getText(R.string.none)});
                ((ListPreference) calendarPref).setEntryValues(new CharSequence[]{"-1"});
            } else {
                // Display names come from the map values and stored ids from its keys; both lists
                // are taken from the same map so each name lines up with its id, and index 0 of
                // both is the "none"/"-1" pair.
                ArrayList<String> keys = new ArrayList<>(writableCalendars.values());
                keys.add(0, getString(R.string.none)); // option for no calendar

                ((ListPreference) calendarPref).setEntries(keys.toArray(new CharSequence[keys.size()]));
                ArrayList<String> values = new ArrayList<>(writableCalendars.keySet());
                values.add(0, "-1");
                ((ListPreference) calendarPref).setEntryValues(values.toArray(new CharSequence[values.size()]));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Unregister the receiver
        unregisterReceiver(receiver);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "syncInterval": {
                // Returns null when no username is stored, and then no sync is scheduled.
                Account account = getAccountCreateIfMissing();

                if (account != null) {
                    // update sync interval
                    updateSyncInterval(account);
                }
                break;
            }
            case "calendar": {
                // get the new value from the UI
                String newCalendar = ((ListPreference) findPreference("calendar")).getValue();
                // store it directly in SharedPreferences
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("calendar", newCalendar).apply();
                break;
            }
            case "useCalendar":
                // The calendar warning is shown only the first time the feature is turned on with
                // permission already granted; the flag keeps it from showing again.
                Boolean hasUsedCalendar = sharedPreferences.getBoolean("hasUsedCalendar", false);
                Boolean useCalendar = sharedPreferences.getBoolean(key, false);
                if (useCalendar) {
                    if (Utils.hasCalendarPermission(this)) {
                        // show a warning once before enabling the feature
                        if (!hasUsedCalendar) {
                            DialogHelper.showAlert(this, getText(R.string.calendarWarning));
                            sharedPreferences.edit().putBoolean("hasUsedCalendar", true).apply();
                        }
                        setSyncAdapterActive(true);
                    } else {
                        // need permission first
                        Utils.askForCalendarPermission(this);
                    }
                } else {
                    setSyncAdapterActive(false);
                }
                break;
        }

        // Runs for every key, including ones the switch does not handle, so each change updates
        // its own summary.
        Preference p = findPreference(key);
        initSummary(p);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Only request code 17 is handled here; other codes are ignored.
        if (requestCode == 17) {
            // An empty result, from a dialog closed without an answer, grants nothing; otherwise
            // every permission asked for must be granted.
            boolean granted = grantResults.length > 0;
            // Any single denial clears the flag, e.g. results of granted and denied give false.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            if (granted) {
                // see if this is the first time this is used
                Boolean hasUsedCalendar = prefs.getBoolean("hasUsedCalendar", false);
                if (!hasUsedCalendar) {
                    DialogHelper.showAlert(this, getText(R.string.calendarWarning));
                    prefs.edit().putBoolean("hasUsedCalendar", true).apply();
                }

                // With false, an account is created only if none exists yet, before loadCalendars
                // fills the list and automatic sync is switched on.
                updateSyncAccount(false);
                loadCalendars();
                setSyncAdapterActive(true);
            } else {
                // turn off the useCalendar setting
                prefs.edit().putBoolean("useCalendar", false).apply();
                CheckBoxPreference useCalendar = (CheckBoxPreference) findPreference("useCalendar");
                if (useCalendar != null) {
                    useCalendar.setChecked(false);
                }
            }

        }
    }

    /**
     * May still return null when createAccount finds no username.
     */
    private Account getAccountCreateIfMissing() {
        Account account = Utils.getAccount(this);
        if (account == null) {
            account = createAccount();
        }
        return account;
    }

    private Account createAccount() {
        Account account = null;
        String username = Utils.getUsername(this);
        // The account is named after the username, has no password, and gets its periodic sync
        // scheduled straight away.
        if (!Utils.isEmpty(username)) {
            // create the account
            account = new Account(username, getString(R.string.accountType));
            AccountManager manager = AccountManager.get(this);
            manager.addAccountExplicitly(account, null, null);
            updateSyncInterval(account);
        }
        return account;
    }

    private void updateSyncInterval(Account account) {
        // get the interval from the default preferences
        String syncIntervalString = PreferenceManager.getDefaultSharedPreferences(this).getString("syncInterval", getString(R.string.defaultSyncInterval));
        // A value such as "30" becomes a period of 1800 seconds below; a non-numeric stored value
        // throws NumberFormatException.
        int syncInterval = Integer.parseInt(syncIntervalString);
        // update the sync
        ContentResolver.addPeriodicSync(account, getString(R.string.authority), Bundle.EMPTY, syncInterval * 60); // seconds, not minutes
    }

    /**
     * Does nothing when no account exists and none can be created.
     */
    private void setSyncAdapterActive(boolean active) {
        Account account = getAccountCreateIfMissing();
        if (account != null) {
            String authority = getString(R.string.authority);
            // enabling/disabling
            ContentResolver.setSyncAutomatically(account, authority, active);
        }
    }

    /**
     * Categories are walked recursively so that nested preferences also get summaries.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(pCat.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    private void updatePrefSummary(Preference p) {
        if (p != null) {
            String key = p.getKey();
            if (p instanceof EditTextPreference) {
                String text = ((EditTextPreference) p).getText();
                if ("password".equals(key)) {
                    // Passwords are never shown; an empty one gives an empty summary, any other
                    // gives a fixed mask.
                    p.setSummary((text.length() == 0) ? "" : "******");
                } else {
                    if (text != null) {
                        p.setSummary(text);
                    }
                }
            } else if (p instanceof ListPreference) {
                CharSequence text = ((ListPreference) p).getEntry();
                // A list with no chosen entry shows "none" rather than a blank summary.
                if ((text == null) || text.equals("")) {
                    text = getText(R.string.none);
                }
                p.setSummary(text);
            }
        }
    }

    /**
     * Passing true replaces an existing account with a new one; passing false only creates an
     * account when none exists.
     */
    private void updateSyncAccount(boolean userHasChanged) {
        Account oldAccount = Utils.getAccount(this);
        if (oldAccount != null) {
            if (userHasChanged) {
                AccountManager.get(this).removeAccount(oldAccount, null, null);
                createAccount();
            }
        } else {
            createAccount();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Navigates up and still returns the superclass result.
            NavUtils.navigateUpFromSameTask(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Disables the sync button until the receiver sees the sync-finished broadcast and enables it
     * again.
     */
    public void syncNow(View view) {
        CalendarPreference prefView = (CalendarPreference) findPreference("useCalendar");
        prefView.setButtonEnabled(false);
        Utils.requestSync(this);
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BRP_INTENT_SYNC_FINISHED")) {
                Log.d("brpdebug", intent.getStringExtra("stats"));
                ((CalendarPreference) findPreference("useCalendar")).setButtonEnabled(true);
            }
        }
    }
}
