/*
 * Hosts the app's main screen: a left navigation drawer, a right filter drawer and one main
 * fragment (booking schedule, my bookings or info) swapped into R.id.main_fragment_holder. On
 * first start in a process it checks the API URL on loader id 0, falling back to a URL from
 * WorldApi. It then verifies stored credentials on loader id 1 with VerifyUserLookupLoader, or
 * shows a login dialog, and startLoading picks and refreshes the main fragment. API settings,
 * credentials, login state and slot-display flags are static fields that other classes read
 * through static getters. Filter selections are cached in fields, mirrored to default
 * SharedPreferences as ';'-joined id lists, and pushed into the current BookFragment by the
 * selection setters.
 */
package se.talmevia.ui;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import se.talmevia.api.ApiLoaderResult;
import se.talmevia.api.WorldApi;
import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.api.json.UnauthorizedException;
import se.talmevia.domain.BusinessUnit;
import se.talmevia.domain.GroupActivity;
import se.talmevia.domain.Person;
import se.talmevia.ui.fragment.BookFragment;
import se.talmevia.ui.fragment.FilterFragment;
import se.talmevia.ui.fragment.InfoFragment;
import se.talmevia.ui.fragment.MyBookingsFragment;
import se.talmevia.ui.task.VerifyUserLookupLoader;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

/**
 * Acts as the navigation drawer's item listener and as a menu item click listener; onMenuItemClick
 * forwards to onOptionsItemSelected, which hands every item to the drawer toggle.
 */
public class BaseActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, MenuItem.OnMenuItemClickListener {

    /**
     * Static, so they outlive this activity instance and can be read from other classes through
     * getApiUrl, getApiKey, getCompanyId, getUsername and getPassword; onCreate reloads them each
     * time.
     */
    private static String apiUrl, apiKey, companyId, username, password;
    /**
     * When already true, onStart skips the URL check and the server verification, so a recreated
     * activity in the same process does not log in again; it is also saved to and restored from
     * the instance state bundle.
     */
    private static boolean loggedIn = false;
    /**
     * This field and the selected-id lists below are loaded from preferences on the first get;
     * null means not read yet.
     */
    private ArrayList<Integer> businessUnitIds;
    private ArrayList<BusinessUnit> businessUnits;
    private ArrayList<Integer> selectedBusinessUnitIds;
    private ArrayList<Integer> selectedProductIds;
    private ArrayList<Integer> selectedResourceIds;
    private static boolean showAvailableSlots;
    private static boolean showTotalSlots;
    /**
     * Set false by showServerError when no network is available; onPause then finishes the
     * activity.
     */
    private boolean internetConnection = true;
    /**
     * Drops changeDay calls that arrive while one is still running; reset in a finally block.
     */
    private boolean handlingClick;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The fragment in main_fragment_holder, or null until one is created or recovered by
     * updateCurrentFragment; refreshes, filter updates and day changes are routed by checking its
     * type.
     */
    private Fragment currentFragment;
    /**
     * -1 means no day recorded; getFragment passes the day to a new BookFragment only when it is
     * set.
     */
    private int lastViewedDay = -1;
    /**
     * When true, the next startLoading shows My bookings instead of the schedule and then clears
     * the flag.
     */
    private boolean startWithBooked = false;
    /**
     * Time of the last server-error alert, used to throttle showServerError.
     */
    private DateTime lastShowError = null;

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GroupActivity.setTimeFormat(this);
        apiUrl = getString(R.string.url);
        // With the trailing slash dropped, paths such as /api/ver2/... can be appended directly.
        apiUrl = Utils.removeEndingSlash(apiUrl);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Display settings come from default preferences, with false for each flag and 7 bookable
        // days when a key is missing.
        setShowAvailableSlots(prefs.getBoolean("showavailableslots", false));
        BookFragment.setShowResourceNamesRoom(prefs.getBoolean("showresourcenameslokal", false));
        BookFragment.setShowResourceNamesPerson(prefs.getBoolean("showresourcenamespersonal", false));
        BookFragment.setBookableDays(prefs.getInt("numberofdaysahead", 7));
        setShowTotalSlots(prefs.getBoolean("showtotalslots", false));

        // API-settings
        apiKey = getString(R.string.apikey);
        companyId = getString(R.string.companyid);

        // If both are non-empty, checkApiUrl's callback verifies them with the server instead of
        // showing the login dialog.
        username = Utils.getUsername(BaseActivity.this);
        password = Utils.getPassword(BaseActivity.this);

        setTitle(R.string.mnuMain);
        // Must run before any findViewById below.
        setContentView(R.layout.base);

        // create a Toolbar to replace the ActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mNavigationView = (NavigationView) findViewById(R.id.navigation);
        mNavigationView.setNavigationItemSelectedListener(this);
        startWithBooked = false;
        // Opened from a link carrying customAppUri, so startLoading will show My bookings first.
        if (getIntent() != null && getIntent().hasExtra("customAppUri")) {
            startWithBooked = true;
            // Handled once; a later restart looks only at links that arrive after this one.
            getIntent().removeExtra("customAppUri");
        }
        // The left drawer is navigation and the right drawer (R.id.filter) is the filter panel.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_right, Gravity.RIGHT);
            // Keeps the two drawers exclusive and switches the toolbar between the hamburger
            // indicator and an up arrow while the filter drawer is open.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    // Closing the filter drawer restores the hamburger that onDrawerOpened
                    // replaced with the up arrow.
                    if (view.getId() == R.id.filter) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                    }
                    // Any drawer close or open counts as using the menu, so onStart stops
                    // auto-opening the navigation drawer.
                    saveMenuUsed();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // When a drag begins, the hamburger is restored whichever drawer is moving,
                    // and syncState redraws it.
                    if(newState == DrawerLayout.STATE_DRAGGING) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                        syncState();
                    }
                }

                @SuppressLint("RtlHardcoded") public void onDrawerOpened(View drawerView) {
                    if (drawerView.getId() == R.id.filter) {
                        setDrawerIndicatorEnabled(false);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }
                    super.onDrawerOpened(drawerView);
                    // Only one drawer stays open: opening one closes the other without animation.
                    if ((drawerView.getId() == R.id.navigation) && mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        mDrawerLayout.closeDrawer(Gravity.RIGHT, false);
                    } else if ((drawerView.getId() == R.id.filter) && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT, false);
                    }
                    saveMenuUsed();
                }

                @Override
                public boolean onOptionsItemSelected(MenuItem item) {
                    // Handles only the filter item and the home button; any other item, or null,
                    // returns false.
                    boolean handled = false;
                    if(item != null && item.getItemId() == R.id.mnuFilter) {
                        handled = true;
                        toggle(Gravity.RIGHT);
                    } else if(item != null && item.getItemId() == android.R.id.home){
                        handled = true;
                        toggle(Gravity.LEFT);
                    }
                    return handled;
                }

                // Closes the opposite drawer first, then flips the requested one. Example:
                // toggle(Gravity.RIGHT) closes LEFT, restores the hamburger, then opens RIGHT if
                // it is not visible or closes it if it is.
                public void toggle(int gravity) {
                    mDrawerLayout.closeDrawer((gravity == Gravity.RIGHT) ? Gravity.LEFT : Gravity.RIGHT);
                    if(gravity == Gravity.RIGHT) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                    }
                    if (mDrawerLayout.isDrawerVisible(gravity)) {
                        mDrawerLayout.closeDrawer(gravity);
                    } else {
                        mDrawerLayout.openDrawer(gravity);
                    }
                }
            };
            // While the up arrow shows (filter open), tapping it closes the filter drawer and
            // brings back the hamburger.
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                }
            });
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
        // Brings the indicator in line with the drawer state after setup.
        mDrawerToggle.syncState();
    }

    /**
     * Writes menuUsed only once; after that menuHasNotBeenUsed is false and no more writes happen.
     */
    private void saveMenuUsed() {
        if(menuHasNotBeenUsed()) {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit();
            prefs.putBoolean("menuUsed", true);
            prefs.apply();
        }
    }

    /**
     * Reports connectivity only by whether an active network exists, not whether the server is
     * reachable.
     */
    public boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link that reaches the running app is handled in onRestart.
        setIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // this if is needed for when we get a custom uri from the outside IF the app is already working
        if (getIntent() != null && getIntent().hasExtra("customAppUri")) {
            // Removed so a later restart does not switch to My bookings again.
            getIntent().removeExtra("customAppUri");
            // The loading that follows a start keeps My bookings rather than the schedule.
            startWithBooked = true;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Switches straight to My bookings and checks it in the drawer; the CURRENT_FRAGMENT
            // tag lets changeDay find it by tag.
            Fragment newFragment = getFragment(R.id.drawer_my_bookings);
            mNavigationView.setCheckedItem(R.id.drawer_my_bookings);
            currentFragment = newFragment;
            transaction.replace(R.id.main_fragment_holder, newFragment, CURRENT_FRAGMENT);
            // commit throws IllegalStateException after state has been saved; the activity then
            // finishes instead of continuing without its fragment.
            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                Log.e("brpdebug", "Error commiting fragment transaction", e);
                finish();
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onStart() {
        super.onStart();
        // Not logged in: run the URL check, which leads on to login and loading. Logged in: only
        // update the login item's title and enable My bookings.
        if (!loggedIn) {
            checkApiUrl();
        } else {
            updateLoginLogoutText();
            mNavigationView.getMenu().findItem(R.id.drawer_my_bookings).setEnabled(true);
        }
        // Opens the navigation drawer on every start until the user has once opened or closed a
        // drawer.
        if(menuHasNotBeenUsed()){
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recovers currentFragment after recreation, when the FragmentManager has restored
        // fragments but the field is null.
        updateCurrentFragment();
        MenuItem item = getLoginLogoutMenuItem();
        // findItem gives null when the menu has no login/logout item, hence the check.
        if(item != null){
            item.setEnabled(true);
        }
    }

    /**
     * Picks the first restored fragment that is not the FilterFragment, because the filter panel
     * lives in the same fragment manager. Does nothing if currentFragment is already set or no
     * fragments exist.
     */
    private void updateCurrentFragment() {
        if (currentFragment == null && (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0)) {
            for (Fragment currentActiveFragment : getSupportFragmentManager().getFragments()) {
                if(currentActiveFragment instanceof FilterFragment){
                    continue;
                }
                currentFragment = currentActiveFragment;
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the day, title, API URL and login flag for restoreState.
     */
    public void saveState(final Bundle outState) {
        outState.putInt("lastViewedDay", lastViewedDay);
        outState.putCharSequence("title", this.getTitle());
        outState.putString("apiurl", apiUrl);
        outState.putBoolean("loggedIn", loggedIn);
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            if (mNavigationView != null) {
                mNavigationView.setCheckedItem(savedState.getInt("adapterSelectedPosition"));
            }
            this.setTitle(savedState.getCharSequence("title"));
            lastViewedDay = savedState.getInt("lastViewedDay");
            // The saved URL fills apiUrl only if it is null, so a value set in onCreate is kept.
            if (apiUrl == null) {
                apiUrl = savedState.getString("apiurl");
            }
            // A missing key counts as logged out.
            loggedIn = savedState.getBoolean("loggedIn", false);
        }
    }

    /**
     * Total of selected filter entries; e.g. 2 units, 1 product and 0 resources gives 3.
     */
    public int getFilterCount() {
        return getSelectedBusinessUnitIds().size() + getSelectedProductIds().size() + getSelectedResourceIds().size();
    }

    /**
     * Reads a ';'-joined id list from preferences, with an empty string for a missing key, and
     * parses it with Utils.getIdsFromString.
     */
    private ArrayList<Integer> getList(String preference){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String listString = prefs.getString(preference, "");
        return Utils.getIdsFromString(listString);
    }

    /**
     * Stores the list joined with ';', the format getList reads back; apply writes asynchronously.
     */
    private void putList(String preference, List<Integer> list){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString(preference, Utils.join(list, ";")).apply();
    }

    /**
     * Reads preferences only on the first call and caches the list; changes must go through the
     * setter to keep field and preferences in step.
     */
    public ArrayList<Integer> getBusinessUnitIds() {
        if (businessUnitIds == null) {
            businessUnitIds = getList("businessUnitIds");
        }
        return businessUnitIds;
    }

    /**
     * Checks the previous list before overwriting: if it was empty and a BookFragment is shown,
     * this is the first set of units, so group activities are loaded once with true.
     */
    public void setBusinessUnitIds(ArrayList<Integer> businessUnitIds) {
        boolean wasEmptyBefore = Utils.isEmpty(getBusinessUnitIds());
        putList("businessUnitIds", businessUnitIds);
        this.businessUnitIds = businessUnitIds;
        if(wasEmptyBefore && currentFragment instanceof BookFragment) {
            //load the first time - after that refresh in startLoading
            ((BookFragment) currentFragment).loadGroupActivities(true);
        }
    }

    public ArrayList<Integer> getSelectedBusinessUnitIds() {
        if (selectedBusinessUnitIds == null) {
            selectedBusinessUnitIds = getList("selectedBusinessUnitIds");
        }
        return selectedBusinessUnitIds;
    }

    public void setSelectedBusinessUnitIds(ArrayList<Integer> selectedBusinessUnitIds) {
        // newSelection holds incoming ids not selected before. Example: old [1], new [1, 2] gives
        // newSelection [2], and with old size 1 the schedule refreshes. An empty new list also
        // refreshes. Going from [] to [1], or from [1, 2] to [1], only updates the filter.
        ArrayList<Integer> newSelection = new ArrayList<Integer>(selectedBusinessUnitIds);
        newSelection.removeAll(this.selectedBusinessUnitIds);
        boolean refresh = selectedBusinessUnitIds.size() == 0;
        boolean moreThanOneItemSelected = this.selectedBusinessUnitIds.size() > 0 && newSelection.size() > 0;
        this.selectedBusinessUnitIds = selectedBusinessUnitIds;
        putList("selectedBusinessUnitIds", selectedBusinessUnitIds);
        if(currentFragment instanceof BookFragment) {
            BookFragment bf = ((BookFragment) currentFragment);
            bf.updateFilter(selectedBusinessUnitIds, selectedProductIds, selectedResourceIds);
            //refresh if we selected more than one business unit
            if(refresh || moreThanOneItemSelected) {
                bf.refresh();
            }
        }
    }

    public ArrayList<Integer> getSelectedProductIds() {
        if (selectedProductIds == null) {
            selectedProductIds = getList("selectedProductIds");
        }
        return selectedProductIds;
    }

    /**
     * Unlike business units, product changes only update the filter and never refresh.
     */
    public void setSelectedProductIds(ArrayList<Integer> selectedProductIds) {
        this.selectedProductIds = selectedProductIds;
        putList("selectedProductIds", selectedProductIds);
        if(currentFragment instanceof BookFragment) {
            BookFragment bf = ((BookFragment) currentFragment);
            bf.updateFilter(selectedBusinessUnitIds, selectedProductIds, selectedResourceIds);
        }
    }

    public ArrayList<Integer> getSelectedResourceIds() {
        if (selectedResourceIds == null) {
            selectedResourceIds = getList("selectedResourceIds");
        }
        return selectedResourceIds;
    }

    /**
     * Like products, resource changes only update the filter.
     */
    public void setSelectedResourceIds(ArrayList<Integer> selectedResourceIds) {
        this.selectedResourceIds = selectedResourceIds;
        putList("selectedResourceIds", selectedResourceIds);
        if(currentFragment instanceof BookFragment) {
            BookFragment bf = ((BookFragment) currentFragment);
            bf.updateFilter(selectedBusinessUnitIds, selectedProductIds, selectedResourceIds);
        }
    }

    /**
     * Static flags set from preferences in onCreate and read without an activity reference.
     */
    public static boolean showAvailableSlots() {
        return showAvailableSlots;
    }

    public static void setShowAvailableSlots(boolean showAvailableSlots) {
        BaseActivity.showAvailableSlots = showAvailableSlots;
    }

    public static void setShowTotalSlots(boolean showTotalSlots) {
        BaseActivity.showTotalSlots = showTotalSlots;
    }

    public static boolean showTotalSlots() {
        return showTotalSlots;
    }

    /**
     * Builds a new fragment for a drawer item and sets the matching title; an unknown id returns
     * null, which onNavigationItemSelected treats as nothing to show.
     */
    private Fragment getFragment(int itemId) {
        Fragment fragment = null;
        Bundle args = null;
        if (itemId == R.id.drawer_book) {
            args = new Bundle();
            if (lastViewedDay != -1) {
                args.putInt("lastViewedDay", lastViewedDay);
            }
            // BookFragment gets the full unit list and all three selections as arguments, loading
            // them from preferences if not cached.
            args.putIntegerArrayList("businessUnitIds", getBusinessUnitIds());
            args.putIntegerArrayList("selectedBusinessUnitIds", getSelectedBusinessUnitIds());
            args.putIntegerArrayList("selectedProductIds", getSelectedProductIds());
            args.putIntegerArrayList("selectedResourceIds", getSelectedResourceIds());
            fragment = new BookFragment();
            fragment.setArguments(args);
            setTitle(R.string.mnuMain);
        } else if (itemId == R.id.drawer_my_bookings) {
            fragment = new MyBookingsFragment();
            setTitle(R.string.mnuMyBookings);
        } else if (itemId == R.id.drawer_info) {
            // InfoFragment gets only the first business unit id, under the key businessUnitIds,
            // read from the field rather than the getter; with no units its arguments stay null.
            if(Utils.notEmpty(businessUnitIds)){
                args = new Bundle();
                args.putInt("businessUnitIds", (businessUnitIds.get(0)));
            }
            fragment = new InfoFragment();
            fragment.setArguments(args);
            setTitle(R.string.mnuInfo);
        }
        return fragment;
    }

    private boolean menuHasNotBeenUsed(){
        // True until saveMenuUsed stores menuUsed.
        return !Utils.getPreference(BaseActivity.this, "menuUsed", false);
    }

    public static String getApiUrl() {
        return apiUrl;
    }

    /**
     * Package-private; checkApiUrl calls it when the fallback URL passes the test.
     */
    void setApiUrl(String apiUrl) {
        BaseActivity.apiUrl = apiUrl;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only request code 17. With exactly two results, any denial turns off the
        // useCalendar preference; with any other count ok stays true and nothing changes.
        if (requestCode == 17) {
            boolean ok = true;
            if (grantResults.length == 2) {
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        ok = false;
                    }
                }
            }
            if (!ok) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("useCalendar", false).apply();
            }
        }
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getCompanyId() {
        return companyId;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates nothing, so this activity adds no items to the toolbar menu.
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item goes to the toggle subclass above, which handles the filter item and home.
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    /**
     * Forwards a day change to the BookFragment, looking it up by the CURRENT_FRAGMENT tag if the
     * field is null.
     */
    public void changeDay(int daysToAdd) {
        if (!handlingClick) {
            try {
                handlingClick = true;
                if (currentFragment == null) {
                    currentFragment = getSupportFragmentManager().findFragmentByTag(CURRENT_FRAGMENT);
                }
                if (currentFragment instanceof BookFragment) {
                    ((BookFragment) currentFragment).changeDay(daysToAdd);
                }
            } finally {
                handlingClick = false;
            }
        }
    }

    /**
     * Uses loader id 0; restartLoader replaces any earlier loader with that id, and forceLoad at
     * the end starts the AsyncTaskLoader's background work.
     */
    public void checkApiUrl() {
        Loader l = getLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                return new AsyncTaskLoader<Boolean>(BaseActivity.this) {

                    // Requests resourcetypes.json with the API key and counts HTTP 200 as
                    // reachable. An exception, a timeout (5 s to connect, 6 s to read) or any
                    // status that is neither 200 nor 3xx gives false.
                    private boolean testApiUrl(String url) {
                        int responseCode;
                        boolean ok = true;
                        HttpURLConnection urlConnection = null;
                        try {
                            // setFollowRedirects is static and affects every HttpURLConnection in
                            // the process.
                            HttpURLConnection.setFollowRedirects(true);
                            URL u = new URL(url + "/api/ver2/resourcetypes.json?apikey=" + getApiKey());
                            urlConnection = (HttpURLConnection) u.openConnection();
                            urlConnection.setConnectTimeout(5000);
                            urlConnection.setReadTimeout(6000);
                            responseCode = urlConnection.getResponseCode();
                            // On 3xx, ok stays true and apiUrl becomes the connection's URL with
                            // everything from /api/ver2/ on stripped, so only the base before
                            // /api/ver2 remains.
                            if (responseCode >= 300 && responseCode < 400) {
                                apiUrl = urlConnection.getURL().toString().replaceAll("/api/ver2/.*", "");
                            } else {
                                ok = responseCode == HttpURLConnection.HTTP_OK;
                            }
                        } catch (Exception ignored) {
                            ok = false;
                        } finally {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                        return ok;
                    }

                    @Override
                    public Boolean loadInBackground() {
                        Boolean result = false;
                        String licenseId = getString(R.string.licenceid);
                        // A licence id of "-1" skips all network checks and reports success.
                        if (licenseId.equals("-1")) {
                            result = true;
                        } else {
                            String urlFromConfig = getApiUrl();
                            // Strips one trailing slash before paths are appended.
                            if (urlFromConfig.endsWith("/")) {
                                urlFromConfig = urlFromConfig.substring(0, urlFromConfig.length() - 1);
                            }
                            boolean testedBrpCentralUrl = false;
                            String urlFromBrpCentral = null;
                            // With no stored webUrl preference, the WorldApi settings are fetched
                            // up front; the flag stops a second fetch below.
                            String currentUrl = Utils.getPreference(BaseActivity.this, "webUrl", "");
                            if (Utils.isEmpty(currentUrl)) {
                                urlFromBrpCentral = WorldApi.getSettingsFromWorld(BaseActivity.this, licenseId);
                                testedBrpCentralUrl = true;
                            }

                            // If the configured URL answers it is kept, though a redirect may have
                            // changed apiUrl inside testApiUrl.
                            boolean configOk = testApiUrl(urlFromConfig);

                            if (configOk) {
                                result = true;
                            } else {
                                if (!testedBrpCentralUrl) {
                                    urlFromBrpCentral = WorldApi.getSettingsFromWorld(BaseActivity.this, licenseId);
                                }
                                // The fallback becomes apiUrl only after it passes the same test;
                                // a null fallback leaves the result false.
                                if (urlFromBrpCentral != null && testApiUrl(urlFromBrpCentral)) {
                                    result = true;
                                    BaseActivity.this.setApiUrl(urlFromBrpCentral);
                                }
                            }
                        }
                        return result;
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean ok) {
                // No dialogs or fragment commits once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                // A failed check shows the error but goes on: the filter panel is still installed
                // and login still attempted.
                if (!ok) {
                    showServerError();
                }
                // Each check puts a new FilterFragment into the right drawer.
                FilterFragment filterFragment = new FilterFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.filter, filterFragment).commit();

                // With stored credentials, verify them on loader id 1 and show the dialog's
                // progress indicator if it is open; otherwise load the main fragment and ask for
                // login.
                if (!Utils.isEmpty(username) && !Utils.isEmpty(password)) {
                    if (loginDialog != null && loginDialog.isShowing()) {
                        loginDialog.findViewById(R.id.login_progress).setVisibility(View.VISIBLE);
                    }
                    initCheckPersonCallback();
                    getLoaderManager().restartLoader(1, null, checkPersonCallback);
                } else {
                    startLoading();
                    showLogin(null);
                }
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {

            }
        });
        l.forceLoad();
    }

    /**
     * Non-null while a login dialog exists; dismiss and cancel both reset it, so showLogin can
     * build a new one.
     */
    private AlertDialog loginDialog;
    /**
     * Runs after a successful dialog login in place of startLoading.
     */
    private Runnable doAfterLogin;

    @SuppressLint("RtlHardcoded")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Close all drawers
        mDrawerLayout.closeDrawers();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Settings opens a separate activity and leaves the main fragment as it is.
        if (item.getItemId() == R.id.drawer_settings) {
            Intent i = new Intent(BaseActivity.this, Preferences.class);
            startActivity(i);
        } else {
            if (item.getItemId() == R.id.drawer_loginlogout) {
                // The same item logs in when no credentials are held and logs out otherwise.
                if (userDetailsEmpty()){
                    showLogin(null);
                } else {
                    // Logout clears the static and stored credentials and disables My bookings.
                    loggedIn = false;
                    username = "";
                    password = "";
                    storeUserDetails(username, password);
                    item.setTitle(getText(R.string.logIn));
                    DialogHelper.showToast(BaseActivity.this, getText(R.string.loggedOut));
                    mNavigationView.getMenu().findItem(R.id.drawer_my_bookings).setEnabled(false);
                    // Away from My bookings, the BookFragment's booked state is cleared and the
                    // method returns without swapping fragments; on My bookings, a new schedule
                    // replaces it.
                    if(!(currentFragment instanceof MyBookingsFragment)){
                        clearBooked();
                        return true;
                    } else {
                        currentFragment = getFragment(R.id.drawer_book);
                        mNavigationView.setCheckedItem(R.id.drawer_book);
                    }
                }
            } else {
                currentFragment = getFragment(item.getItemId());
            }
            if (currentFragment != null) {
                // The filter drawer can be swiped open only while the schedule is shown.
                int lockMode = currentFragment instanceof BookFragment ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
                mDrawerLayout.setDrawerLockMode(lockMode, Gravity.RIGHT);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Replaced without the CURRENT_FRAGMENT tag that startLoading and onRestart use.
                transaction.replace(R.id.main_fragment_holder, currentFragment);
                transaction.commit();
            }
        }
        return true;
    }

    private void clearBooked(){
        if (currentFragment instanceof BookFragment) {
            ((BookFragment) currentFragment).clearBooked();
        }
    }

    /**
     * Held only in memory, unlike the id lists, which are stored in preferences.
     */
    public void setBusinessUnits(ArrayList<BusinessUnit> businessUnits) {
        this.businessUnits = businessUnits;
    }

    public ArrayList<BusinessUnit> getBusinessUnits() {
        return businessUnits;
    }

    /**
     * Builds and shows a login dialog unless one is already showing; doAfter is kept for after a
     * successful login.
     */
    public void showLogin(final Runnable doAfter) {
        if (loginDialog == null || !loginDialog.isShowing()) {
            final View v = getLayoutInflater().inflate(R.layout.login, null);
            loginDialog = new AlertDialog.Builder(BaseActivity.this).setView(v).create();
            loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loginDialog = null;
                }
            });
            loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    loginDialog = null;
                }
            });
            v.findViewById(R.id.btn_cancel_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.cancel();
                }
            });

            // The forgot-password link is made visible only if webUrl parses as a URL: a URL
            // ending in mesh gets /sendPasswordShow.action, any other /#/login. A value that fails
            // to parse throws, and the link is left as it was.
            String url = Utils.getPreference(BaseActivity.this, "webUrl", "");
            if(Utils.notEmpty(url)) {
                try {
                    new URL(url);
                    String innerUrl;
                    if(url.endsWith("mesh")) {
                        innerUrl = url + "/sendPasswordShow.action";
                    } else {
                        innerUrl = url + "/#/login";
                    }
                    View forogtPassword = v.findViewById(R.id.link_forgot_password);
                    if(forogtPassword != null) {
                        forogtPassword.setVisibility(View.VISIBLE);
                        forogtPassword.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(innerUrl));
                                startActivity(browserIntent);
                            }
                        });
                    }
                } catch (Exception ex){
                    //not an url
                }
            }
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View ignore) {
                    EditText emailInput = (EditText) v.findViewById(R.id.input_email);
                    EditText passwordInput = (EditText) v.findViewById(R.id.input_password);

                    String username = emailInput.getText().toString();
                    String password = passwordInput.getText().toString();

                    boolean hasErrors = false;

                    // Both fields are checked and focus goes to the first empty one; e.g. with
                    // both empty, both get errors and the email field is focused.
                    if (Utils.isEmpty(username)) {
                        emailInput.setError(getString(R.string.mustSupply));
                        emailInput.requestFocus();
                        hasErrors = true;
                    }
                    if (Utils.isEmpty(password)) {
                        passwordInput.setError(getString(R.string.mustSupply));
                        if (!hasErrors) {
                            passwordInput.requestFocus();
                        }
                        hasErrors = true;
                    }

                    // Credentials are stored before the server checks them;
                    // verifyUserLookUpListTaskFinished resets the static fields to empty if the
                    // check fails.
                    if(!hasErrors){
                        BaseActivity.username = username;
                        BaseActivity.password = password;
                        storeUserDetails(BaseActivity.username, BaseActivity.password);

                        doAfterLogin = doAfter;
                        initCheckPersonCallback();
                        getLoaderManager().restartLoader(1, null, checkPersonCallback);
                    }

                }
            };

            View loginButton = v.findViewById(R.id.btn_login);
            loginButton.setOnClickListener(listener);
            EditText passwordInput = (EditText) v.findViewById(R.id.input_password);
            passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the keyboard submits like the login button; returning false leaves
                    // the default handling in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE) { // IME-specific code for done button
                        listener.onClick(null);
                    }
                    return false;
                }
            });
            loginDialog.show();
        }

    }

    private LoaderManager.LoaderCallbacks<ApiLoaderResult<Person>> checkPersonCallback;
    /**
     * Created once and reused for every restartLoader(1, ...) call, from checkApiUrl and from the
     * login dialog.
     */
    private void initCheckPersonCallback() {
        if(checkPersonCallback == null) {
            checkPersonCallback = new LoaderManager.LoaderCallbacks<ApiLoaderResult<Person>>() {
                public Loader<ApiLoaderResult<Person>> onCreateLoader(int id, Bundle args) {
                    return new VerifyUserLookupLoader(BaseActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<ApiLoaderResult<Person>> loader, ApiLoaderResult<Person> result) {
                    // When finishing, an open dialog is dismissed and no state changes.
                    if(isFinishing()) {
                        if(loginDialog != null && loginDialog.isShowing()) {
                            loginDialog.dismiss();
                        }
                    } else {
                        boolean authError = false;
                        boolean error = false;
                        // UnauthorizedException sets authError and NoConnectionToServerException
                        // sets error; any other exception sets neither.
                        if (result.getExeption() != null) {
                            if (result.getExeption() instanceof UnauthorizedException) {
                                authError = true;
                            }
                            if (result.getExeption() instanceof NoConnectionToServerException) {
                                error = true;
                            }
                        }
                        verifyUserLookUpListTaskFinished(result.getData(), authError, error);
                    }
                }

                @Override
                public void onLoaderReset(Loader<ApiLoaderResult<Person>> loader) {
                    Log.d("brpdebug", "stuff");
                }
            };
        }
    }

    /**
     * synchronized, with a two-second window: a call within two seconds of the last alert shows
     * nothing. With no network the alert says so, and internetConnection goes false, which makes
     * onPause finish the activity.
     */
    public synchronized void showServerError(){
        // show the alert at most once every two seconds
        if(lastShowError == null || lastShowError.plusSeconds(2).isBeforeNow()) {
            lastShowError = DateTime.now();
            if (!isNetworkAvailable(this)) {
                DialogHelper.showAlert(this, getText(R.string.noInternetConnection));
                internetConnection = false;
            } else {
                DialogHelper.showAlert(this, getText(R.string.serverError));
            }
        }

    }

    /**
     * A null user means verification failed: login state and static credentials are reset and the
     * message depends on whether the dialog is open and which error occurred. A non-null user is
     * marked logged in and My bookings is enabled. startLoading runs unless a dialog login had a
     * doAfterLogin action.
     */
    private void verifyUserLookUpListTaskFinished(Person user, boolean authError, boolean error) {
        boolean doStartLoading = true;
        if(user == null){
            doAfterLogin = null;
            loggedIn = false;
            EditText userNameInput;
            username = "";
            password = "";
            if(loginDialog != null && loginDialog.isShowing()){
                loginDialog.findViewById(R.id.login_progress).setVisibility(View.INVISIBLE);
                userNameInput = (EditText) loginDialog.findViewById(R.id.input_email);
                username = "";
                password = "";
                if(userNameInput != null) {
                    // Inside the dialog: with error, no network shows no-internet, authError
                    // erases stored credentials and shows the config error, and otherwise it shows
                    // the server error; without error it shows the config error and keeps stored
                    // credentials.
                    if(error) {
                        if(!isNetworkAvailable(this)){
                            userNameInput.setError(getText(R.string.noInternetConnection));
                            updateLoginLogoutText();
                        } else if(authError){
                            storeUserDetails(null, null);
                            userNameInput.setError(getText(R.string.configError));
                        } else {
                            userNameInput.setError(getText(R.string.serverError));
                            updateLoginLogoutText();
                        }
                    } else {
                        userNameInput.setError(getText(R.string.configError));
                    }
                    userNameInput.requestFocus();
                }
            } else if(!authError && error){
                showServerError();
                updateLoginLogoutText();
            } else if(authError || !error){
                storeUserDetails(null, null);
                DialogHelper.showAlert(BaseActivity.this, getText(R.string.configError));
            }
        } else {
            loggedIn = true;
            if(loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
                // The action replaces startLoading for this login and runs once.
                if(doAfterLogin != null) {
                    doStartLoading = false;
                    doAfterLogin.run();
                    doAfterLogin = null;
                }
                DialogHelper.showToast(BaseActivity.this, getText(R.string.loggedIn));
            } else {
                // Outside the dialog no pending action is kept.
                doAfterLogin = null;
            }
            updateLoginLogoutText();
            mNavigationView.getMenu().findItem(R.id.drawer_my_bookings).setEnabled(true);
        }
        if(doStartLoading) {
            startLoading();
        }
    }

    private void updateLoginLogoutText() {
        MenuItem nav_loginlogout = getLoginLogoutMenuItem();
        // The title follows stored credentials through Utils.hasUserDetails, not the loggedIn
        // flag.
        if (Utils.hasUserDetails(this)) {
            nav_loginlogout.setTitle(R.string.logOut);
        } else {
            nav_loginlogout.setTitle(R.string.logIn);
        }
    }

    private MenuItem getLoginLogoutMenuItem(){
        // Looks the navigation view up on each call rather than using mNavigationView.
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation);
        Menu menu = navigationView.getMenu();
        return menu.findItem(R.id.drawer_loginlogout);
    }

    /**
     * A null value passed to putString removes that key, so storeUserDetails(null, null) deletes
     * both entries.
     */
    private void storeUserDetails(String username, String password){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
        prefs.edit()
                .putString("username", username)
                .putString("password", password)
                .apply();
    }

    /**
     * Tag for the main fragment, used by changeDay's lookup.
     */
    private static final String CURRENT_FRAGMENT = "currentFragment";

    /**
     * A shown schedule is just refreshed. Otherwise My bookings is refreshed if shown, and the
     * main fragment is then replaced anyway: by My bookings when startWithBooked is set (and the
     * flag cleared), or by a new schedule.
     */
    private void startLoading() {
        if (currentFragment instanceof BookFragment) {
            ((BookFragment) currentFragment).refresh();
        } else {
            if (currentFragment instanceof MyBookingsFragment) {
                ((MyBookingsFragment) currentFragment).refresh();
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment newFragment;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (startWithBooked) {
                newFragment = getFragment(R.id.drawer_my_bookings);
                mNavigationView.setCheckedItem(R.id.drawer_my_bookings);
                startWithBooked = false;
            } else {
                newFragment = getFragment(R.id.drawer_book);
            }
            currentFragment = newFragment;
            transaction.replace(R.id.main_fragment_holder, newFragment, CURRENT_FRAGMENT);
            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                Log.e("brpdebug", "Error commiting fragment transaction", e);
                finish();
            }
        }


    }

    public static String getUsername() {
        return username;
    }

    public static String getPassword() {
        return password;
    }

    /**
     * True if either credential is empty by Utils.isEmpty.
     */
    public static boolean userDetailsEmpty(){
        return Utils.isEmpty(username) || Utils.isEmpty(password);
    }

    public void setLastViewedDay(int lastViewedDay) {
        this.lastViewedDay = lastViewedDay;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After a no-network alert, the activity finishes once it goes into the background.
        if (!internetConnection && !isFinishing()) {
            finish();
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onBackPressed() {
        // Back closes any open drawer first and goes back only when both are closed.
        if(mDrawerLayout.isDrawerOpen(Gravity.LEFT) || mDrawerLayout.isDrawerOpen(Gravity.RIGHT)){
            mDrawerLayout.closeDrawers();
        }
        else {
            super.onBackPressed();
        }
    }
}
